package com.velvoza.mobile.PushToTalk;

/**
 * AudioStreamSession calls this from its recording thread, passing -2 for send or I/O failures and
 * otherwise the server's result code.
 */
public interface StreamErrorListener {

    /**
     * Called when an error occurs with the stream.
     *
     * @param errorId The ID used to key a localized error message.
     */
    void onError(int errorId);
}
