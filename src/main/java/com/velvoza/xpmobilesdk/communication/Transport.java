/*
 * Defines a push channel: callers send one packet at a time and check the int result (0 means
 * sent), read the reply to the latest packet from getInputStream, and finish with close.
 */
package com.velvoza.xpmobilesdk.communication;

import java.io.IOException;
import java.io.InputStream;

/**
 * A channel that posts packets of a pushed stream (audio, video upload) and exposes the reply.
 */
public interface Transport {
    /** Sends one packet; returns 0 on success, else an error code. */
    int send(byte[] data);

    /** The reply to the last packet sent. */
    InputStream getInputStream() throws IOException;

    void close() throws IOException;
}
