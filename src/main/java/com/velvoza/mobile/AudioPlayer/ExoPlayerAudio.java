/*
 * Plays live audio for one or two sources. A worker thread asks the application for a stream URL,
 * then a SimpleExoPlayer is prepared with that URL as a progressive source on the player's own
 * thread. The shared idle flag gates restartWithSources, startPlayback and closeStream: each runs
 * only when idle is set and clears it until its work ends. restartWithSources first asks the
 * server to stop the current stream, then goes through applySources, resume, startPlayback and
 * fetchStreamUrl. A 5-second timer, restarted on buffering and on repeated load stops, reports a
 * network error to the weakly held AudioListener if nothing cancels it.
 */
package com.velvoza.mobile.AudioPlayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.callbacks.CommandCallback;
import com.velvoza.xpmobilesdk.callbacks.ResponseCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ExoPlayerAudio implements PlayerControl {
    private SimpleExoPlayer player = null;
    private AudioSource primarySource;
    private AudioSource secondarySource;
    private String logTag = "NonSwappableExoPlayerAudioImplementation";
    /**
     * Last URL returned by a fetch. The text after its last "/" is sent as the stream id when
     * stopping the stream.
     */
    private String streamUrl = null;
    private LoadControl playerParams = null;
    /**
     * The adaptive factory goes into the DefaultTrackSelector, and that selector is handed to the
     * player builder.
     */
    private com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
    private TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
    private StreamSettings settings;
    /**
     * Becomes PLAYING on STATE_READY. It is set to STOPPED by restartWithSources, stop, release
     * and showError. While it is PLAYING, the end of loading triggers a restart.
     */
    private PlaybackState playbackState = PlaybackState.NEW;
    private Timer timeoutTimer = null;
    private TimerTask timeoutTask = null;
    /**
     * Held weakly so the listener can be collected. Errors reach it only while it is still alive.
     */
    private WeakReference<AudioListener> listenerRef = null;
    /**
     * Volatile because worker threads, the timer thread and player callbacks all read and write
     * it.
     */
    private volatile boolean idle = true;
    /**
     * Set by cancel so that a fetch still in flight throws away the URL it gets. resume, playVideo
     * and restartWithSources clear it.
     */
    private boolean pauseRequested = false;
    /**
     * Set by showError and cleared at the start of each fetch. It stops a late stream from being
     * prepared after an error.
     */
    private boolean stopRequested = false;
    /**
     * Chooses which source ids fetchStreamUrl requests when a video id is set. The default, 1,
     * requests the primary source only.
     */
    private int streamMode = 1;
    /**
     * Counts how often loading has stopped since the last startPlayback. The second and later
     * stops restart the timeout.
     */
    private int loadingCount = 0;
    /**
     * When videoId is null, fetchStreamUrl requests push audio instead of audio tied to a video.
     */
    private String videoId = null;
    private String videoOptions = null;
    public PlayerControl.BusyListener busyListener;

    private enum PlaybackState {
        NEW,
        PLAYING,
        STOPPED
    }

    /**
     * Null settings fall back to a default StreamSettings. The listener is kept only through a
     * weak reference.
     */
    public ExoPlayerAudio(StreamSettings settings, AudioListener listener) {
        if (settings != null) {
            this.settings = settings;
        }
        else {
            this.settings = new StreamSettings();
        }

        this.listenerRef = new WeakReference<AudioListener>(listener);

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // The order is min buffer, max buffer, buffer before playback, buffer after rebuffer. The
        // min buffer value fills the last slot too.
        loadControlBuilder.setBufferDurationsMs(this.settings.getMinBufferMs(), this.settings.getMaxBufferMs(), this.settings.getPlaybackBufferMs(), this.settings.getMinBufferMs());
        loadControlBuilder.setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
        playerParams = loadControlBuilder.createDefaultLoadControl();
        // The builder fixes the player's application looper at build time (the calling thread's,
        // or the main one). runOnPlayerThread relies on that looper.
        player = new SimpleExoPlayer.Builder(MainApplication.getAppContext()).setTrackSelector(trackSelector).setLoadControl(playerParams).build();

        player.addListener(new Player.EventListener() {

            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Logger.debug(logTag, "onTracksChanged");
            }

            // Once playing has started, loading stopping means the progressive stream ended, so
            // playback restarts with the current sources. For example, after startPlayback the
            // first stop takes loadingCount to 1 with no timer, and the second takes it to 2 and
            // starts one.
            public void onLoadingChanged(boolean isLoading) {
                Logger.debug(logTag, "onLoadingChanged - is loading : " + isLoading);

                if (playbackState == PlaybackState.PLAYING && !isLoading) {
                    restartWithSources(primarySource, secondarySource);
                }

                if (!isLoading) {
                    loadingCount++;
                    if (loadingCount > 1) {
                        startTimeout();
                    }
                }
            }

            // The parameter hides the field of the same name, so the field is reached through
            // ExoPlayerAudio.this.
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Logger.debug(logTag, "onPlayerStateChanged");
                Logger.debug(logTag, "onPlayerStateChanged - playWhenReady: " + playWhenReady);
                Logger.debug(logTag, "onPlayerStateChanged - playbackState: " + playbackState);

                // Keep the timeout running only while buffering
                if (playbackState != Player.STATE_BUFFERING) {
                    cancelTimeout();
                } else {
                    startTimeout();
                }

                if (playbackState == Player.STATE_READY) {
                    ExoPlayerAudio.this.playbackState = PlaybackState.PLAYING;
                }
            }

            public void onRepeatModeChanged(int repeatMode) {
                Logger.debug(logTag, "onRepeatModeChanged");
            }

            public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
                Logger.debug(logTag, "onPlayerError");
            }

            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Logger.debug(logTag, "onPlaybackParametersChanged");
            }
        });
    }

    /**
     * Marking the state STOPPED first keeps onLoadingChanged from starting a second restart. If a
     * request is already in progress (idle false), the call does nothing.
     */
    @Override
    public void restartWithSources(final AudioSource primarySource, final AudioSource secondarySource) {
        Logger.debug(logTag, "updateAudioStream called");
        // The URL is read before the worker starts, so the stream stopped is the one current at
        // the call.
        final String url = streamUrl;
        playbackState = PlaybackState.STOPPED;
        pauseRequested = false;

        if (idle) {
            startTimeout();
            idle = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (url != null) {
                        // For a URL ending "a/b/xyz" the stream id becomes "xyz".
                        String videoId = url.substring(url.lastIndexOf("/") + 1);

                        if (videoId != null && !videoId.isEmpty()) {
                            if (MainApplication.communicationChannel != null) {
                                MainApplication.communicationChannel.stopStream(videoId, new ResponseCallback() {

                                    @Override
                                    public void onCommand(Command c) {
                                        Logger.debug(logTag, "Successfully stopped stream");
                                        // Every branch ends in applySources, whether the stop
                                        // succeeded, failed, or could not be sent, so the new
                                        // sources are always tried.
                                        applySources(primarySource, secondarySource);
                                    }
                                }, new CommandCallback() {

                                    @Override
                                    public void onCommand(Command c) {
                                        if (c != null && c.getErrorString() != null) {
                                            Logger.error(logTag, "Failed at stopping stream:" + c.getErrorString());
                                        }
                                        else {
                                            Logger.error(logTag, "Failed at stopping stream with unknown error");
                                        }

                                        applySources(primarySource, secondarySource);
                                    }
                                });
                            }
                            else {
                                applySources(primarySource, secondarySource);
                            }
                        }
                        else {
                            applySources(primarySource, secondarySource);
                        }
                    }
                    else {
                        applySources(primarySource, secondarySource);
                    }
                }
            }).start();
        }
    }

    /**
     * Order: cancel the timer, ask the server to close the stream, mark STOPPED, then stop the
     * player on its own thread.
     */
    @Override
    public void stop() {
        cancelTimeout();
        closeStream();
        playbackState = PlaybackState.STOPPED;

        stopPlayer();
    }

    @Override
    public void resume() {
        Logger.debug(logTag, "Resume audio called");
        pauseRequested = false;
        startPlayback();
    }

    /**
     * Stores the camera ids so the next fetch asks for video-linked audio. A null primary id
     * reports a network error instead.
     */
    @Override
    public void playVideo(String primaryCameraId, String secondaryCameraId) {
        Logger.debug(logTag, "Resume playback audio called");
        pauseRequested = false;

        if (primaryCameraId != null) {
            videoId = primaryCameraId;
            videoOptions = secondaryCameraId;
            startPlayback();
        }
        else {
            Logger.error(logTag, "Resume playback audio called without video ID!");
            showError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
        }
    }

    /**
     * Setting idle first makes closeStream send its stop request. Unlike stop, the player is
     * released on the calling thread.
     */
    @Override
    public void release() {
        playbackState = PlaybackState.STOPPED;
        idle = true;

        cancelTimeout();
        closeStream();
        player.release();
    }

    /**
     * pauseRequested makes a fetch already under way discard its URL and close that stream.
     */
    @Override
    public void cancel() {
        pauseRequested = true;
        stop();
    }

    @Override
    public boolean isIdle() {
        return idle;
    }

    @Override
    public void setBusyListener(BusyListener listener) {
        this.busyListener = listener;
    }

    @Override
    public void setPrimarySource(AudioSource primarySource) {
        this.primarySource = primarySource;
    }

    @Override
    public void setSecondarySource(AudioSource secondarySource) {
        this.secondarySource = secondarySource;
    }

    @Override
    public void setStreamMode(int mode) {
        streamMode = mode;
    }

    /**
     * Resets idle so that the startPlayback reached through resume can start a new fetch.
     */
    private void applySources(AudioSource primarySource, AudioSource secondarySource) {
        idle = true;
        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
        resume();
    }

    /**
     * The timeout starts first, so a fetch that hangs reports a network error after 5 s. If idle
     * is false, no new fetch starts but the timer keeps running.
     */
    private void startPlayback() {
        startTimeout();

        Logger.debug(logTag, "getAudioStream called");
        loadingCount = 0;

        // With neither source set there is nothing to request, so a generic error is shown.
        if (primarySource == null && secondarySource == null) {
            Logger.error(logTag, "AudioSource not found");
            showError(MainApplication.getAppContext().getString(R.string.audioStreamErrorGeneric));
            return;
        }

        if (idle) {
            idle = false;
            fetchStreamUrl();
        }
    }

    /**
     * The MainApplication requests are made synchronously on this worker thread. Their result
     * decides whether to prepare the player or show an error.
     */
    private void fetchStreamUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Command command = null;
                // Cleared so that an error from a previous run does not block this new stream.
                stopRequested = false;

                if (busyListener != null) {
                    busyListener.onBusyChanged(true);
                }

                if (videoId != null) {
                    switch (streamMode) {

                        // both sources
                        case 0:
                            String [] sources = new String[] {primarySource.getId(), secondarySource.getId()};
                            command = ((MainApplication) MainApplication.getAppContext()).requestAudioForSources(sources, videoId, videoOptions);
                            break;

                        // primary source only
                        case 1:
                            command = ((MainApplication) MainApplication.getAppContext()).requestAudioForSource(primarySource.getId(), videoId, videoOptions);
                            break;

                        // secondary source only
                        case 2:
                            command = ((MainApplication) MainApplication.getAppContext()).requestAudioForSource(secondarySource.getId(), videoId, videoOptions);
                            break;

                        // no audio
                        case 3:
                            if (busyListener != null) {
                                busyListener.onBusyChanged(false);
                            }

                            // Mode 3 (no audio) resets idle before stop, so stop's closeStream
                            // sends a stop request for any previous URL.
                            idle = true;
                            stop();
                            return;

                        default:
                            if (primarySource != null) {
                                command = ((MainApplication) MainApplication.getAppContext()).requestAudioForSource(primarySource.getId(), videoId, videoOptions);
                            }
                            else {
                                command = ((MainApplication) MainApplication.getAppContext()).requestAudioForSource(secondarySource.getId(), videoId, videoOptions);
                            }
                            break;
                    }
                }
                else {
                    if (primarySource != null) {
                        command = ((MainApplication) MainApplication.getAppContext()).requestPushAudio(primarySource.getId());
                    } else {
                        command = ((MainApplication) MainApplication.getAppContext()).requestPushAudio(secondarySource.getId());
                    }
                }

                // Set once the request has returned, whatever its outcome, so a new fetch or close
                // can start.
                idle = true;
                // A result counts as a URL only if it is non-null, non-empty and not the literal
                // "Error".
                if (command != null && command.getResult() != null && !command.getResult().isEmpty() && !command.getResult().equals("Error")) {
                    streamUrl = command.getResult();

                    if (!pauseRequested) {
                        Logger.debug(logTag, streamUrl);
                        // Builds an HTTP source that sends "MP3 Stream App" in the user agent and
                        // parses the URL as a progressive stream.
                        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(MainApplication.getAppContext(), Util.getUserAgent(MainApplication.getAppContext(), "MP3 Stream App"));
                        Uri source = Uri.parse(streamUrl);
                        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(source);

                        if (!stopRequested) {
                            Logger.debug(logTag, "Preparing audio player...");

                            // Preparing is posted to the player's thread because the player may be
                            // used only there.
                            runOnPlayerThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A cancel or an error that came while this waited wins.
                                    if (!pauseRequested && !stopRequested) {
                                        player.setPlayWhenReady(true);
                                        player.prepare(audioSource);
                                        Logger.debug(logTag, "Audio player prepared.");
                                    }
                                }
                            });
                        } else {
                            Logger.debug(logTag, "Stream received but audio has been stopped or error has occurred");
                        }
                    } else {
                        // A cancel arrived during the request, so the new stream is closed and the
                        // flag is cleared for the next play.
                        closeStream();
                        pauseRequested = false;
                    }

                    if (busyListener != null) {
                        busyListener.onBusyChanged(false);
                    }

                    // Returns early so the busy-off call below is not made twice.
                    return;
                } else if (command != null && command.getErrorCode() == 25) {
                    // 25: insufficient rights
                    showError(MainApplication.getAppContext().getString(R.string.msg_insufficient_rights));
                } else {
                    showError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
                }

                if (busyListener != null) {
                    busyListener.onBusyChanged(false);
                }
            }
        }).start();
    }

    /**
     * Runs only when idle, and clears idle until the server answers the stop request either way.
     * With no URL or an empty id, idle is set again at once.
     */
    private void closeStream() {
        Logger.debug(logTag, "closeAudioStream called");
        final String url = streamUrl;

        if (idle) {
            idle = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (url != null) {
                        String videoId = url.substring(url.lastIndexOf("/") + 1);
                        if (videoId != null && !videoId.isEmpty()) {
                            if (MainApplication.communicationChannel != null) {
                                MainApplication.communicationChannel.stopStream(videoId, new ResponseCallback() {

                                    @Override
                                    public void onCommand(Command c) {
                                        idle = true;
                                        Logger.debug(logTag, "Successfully stopped stream");
                                    }
                                }, new CommandCallback() {

                                    @Override
                                    public void onCommand(Command c) {
                                        if (c != null && c.getErrorString() != null) {
                                            idle = true;
                                            Logger.error(logTag, "Failed at stopping stream:" + c.getErrorString());
                                        }
                                        else {
                                            idle = true;
                                            Logger.error(logTag, "Failed at stopping stream with unknown error");
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            idle = true;
                        }
                    }
                    else {
                        idle = true;
                    }
                }
            }).start();
        }
    }

    /**
     * Setting stopRequested makes a fetch that is still running skip preparing the player. The
     * timer is cancelled only when a listener is still alive to receive the message.
     */
    private void showError(String message) {
        playbackState = PlaybackState.STOPPED;
        idle = true;

        stopPlayer();
        if (busyListener != null) {
            busyListener.onBusyChanged(false);
        }

        stopRequested = true;

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onAudioError(message);
            cancelTimeout();
        }
    }

    /**
     * Posted to the player's thread because timer and worker threads call this.
     */
    private void stopPlayer() {
        runOnPlayerThread(new Runnable() {
            @Override
            public void run() {
                player.stop();
            }
        });
    }

    /**
     * The player is used only on its application thread, the one it was made on: a call from a
     * worker or the timer thread is posted there.
     */
    private void runOnPlayerThread(Runnable call) {
        // On the player's thread the call runs at once. From any other thread it is queued and
        // runs later.
        if (Looper.myLooper() == player.getApplicationLooper()) {
            call.run();
        } else {
            new Handler(player.getApplicationLooper()).post(call);
        }
    }

    /**
     * Synchronized with cancelTimeout because player callbacks, workers and the timer thread all
     * call it. Each call replaces the previous timer, so the one deadline is 5000 ms after the
     * latest call.
     */
    private synchronized void startTimeout() {
        cancelTimeout();
        timeoutTask = new TimerTask() {
            public void run() {
                Logger.debug(logTag, "AudioPlayer has stopped");
                showError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
            }
        };

        timeoutTimer = new Timer();
        Logger.debug(logTag, "Starting the timeout timer");
        timeoutTimer.schedule(timeoutTask, 5000L);
    }

    /**
     * Cancels both the Timer and its task, then nulls them, so a repeated call does nothing.
     */
    private synchronized void cancelTimeout() {
        Logger.debug(logTag, "Stopping the timeout timer");

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
}
