/*
 * Single-method listener that receives each incoming message already parsed into a FrameMessage2.
 */
package com.velvoza.xpmobilesdk.callbacks;

import com.velvoza.xpmobilesdk.communication.FrameMessage2;

/**
 * This API sends received messages
 * @param frame - parsed message object
 */
public interface MessageCallback {
    public void onMessage(FrameMessage2 frame);
}
