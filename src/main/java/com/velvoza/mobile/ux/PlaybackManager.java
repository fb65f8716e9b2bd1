package com.velvoza.mobile.ux;

import com.velvoza.mobile.MainApplication;

/**
 * Video playback switches of the current server connection: whether live video may come as
 * H.264 through ExoPlayer (the server offers direct streaming for live video), and the user's
 * auto-hide setting for playback controls.
 */
public class PlaybackManager {
    private final MainApplication.ConnectionSession connection;

    private PlaybackManager(MainApplication.ConnectionSession connection) {
        this.connection = connection;
    }

    private static MainApplication app() {
        return (MainApplication) MainApplication.getAppContext();
    }

    /** Null while the app holds no server connection. */
    public static PlaybackManager getSession() {
        MainApplication.ConnectionSession connection = app().getSession();
        return connection != null ? new PlaybackManager(connection) : null;
    }

    public static boolean isActive() {
        return getSession() != null;
    }

    public static boolean isAutoHideEnabled() {
        return app().isPlaybackAutoHide();
    }

    public boolean isEnabled() {
        return connection.supportsDirectStreamingLive();
    }
}
