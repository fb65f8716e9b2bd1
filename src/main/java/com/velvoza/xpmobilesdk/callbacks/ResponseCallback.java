/*
 * Single-method listener handed each Command that arrives as a response.
 */
package com.velvoza.xpmobilesdk.callbacks;

import com.velvoza.xpmobilesdk.communication.Command;

/**
 * This interface is used to send the command objects received as responses.
 */
public interface ResponseCallback
{
    public void onCommand(Command cmd);
}
