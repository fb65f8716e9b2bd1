package com.velvoza.mobile.AudioPlayer;

/**
 * Common interface for audio player controller
 */
public interface PlayerControl {

    void stop();
    /**
     * In ExoPlayerAudio, 0 plays both sources, 1 primary only, 2 secondary only and 3 no audio.
     * Any other value uses primary, or secondary when primary is null.
     */
    void setStreamMode(int streamMode);
    void setBusyListener(BusyListener listener);
    void setSecondarySource(AudioSource secondarySource);
    void restartWithSources(final AudioSource primarySource, final AudioSource secondarySource);
    void playVideo(String primaryCameraId, String secondaryCameraId);
    void resume();
    void setPrimarySource(AudioSource primarySource);
    void release();
    void cancel();
    boolean isIdle();

    /**
     * Callback for communicating that player is busy performing operation
     */
    interface BusyListener {
        void onBusyChanged(boolean isBusy);
    }
}
