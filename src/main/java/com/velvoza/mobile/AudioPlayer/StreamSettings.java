/*
 * Fixed buffer durations for the live audio player. There are no setters, so every instance holds
 * 1000, 3000 and 500 ms.
 */
package com.velvoza.mobile.AudioPlayer;

/**
 * Buffer sizes of the audio player, in milliseconds. Kept short because the stream is live.
 */
public class StreamSettings {
    private int minBufferMs = 1000;
    private int maxBufferMs = 3000;
    private int playbackBufferMs = 500;

    public int getMinBufferMs() {
        return minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public int getPlaybackBufferMs() {
        return playbackBufferMs;
    }
}
