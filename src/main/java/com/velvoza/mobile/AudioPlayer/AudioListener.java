/*
 * A callback for audio player errors; implementations must expect calls off the main thread.
 */
package com.velvoza.mobile.AudioPlayer;

/**
 * Receives the errors of an audio player (ExoPlayerAudio). Called from worker and timer threads.
 */
public interface AudioListener {
    void onAudioError(String message);
}
