/*
 * Listener for incoming messages as text: onString gets only the body, and onStringMessage gets
 * the body together with its parsed FrameMessage2.
 */
package com.velvoza.xpmobilesdk.callbacks;

import com.velvoza.xpmobilesdk.communication.FrameMessage2;

/**
 * This API sends received messages as a string, or with a FrameMessage
 * @param str - String with message body
 * @param frame - parsed message object
 */
public interface StringCallback {
    public void onString(String str);

    public void onStringMessage(String str, FrameMessage2 frame);
}
