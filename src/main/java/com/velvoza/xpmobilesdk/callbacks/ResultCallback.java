/*
 * Listener with two entry points: onResult takes the Command from a request/response exchange, and
 * onRequest takes an id, type, channel list and stream string.
 */
package com.velvoza.xpmobilesdk.callbacks;

import com.velvoza.xpmobilesdk.communication.Command;

import java.util.List;

/**
 * This interface is used to send the command objects which appeared upon performing request/response actions 
 */
public interface ResultCallback
{
	/**
	 * Method provides a callback for the command objects received.
	 */
    void onResult(Command cmd);

    void onRequest(String id, String type, List<String> channels, String stream);
}
