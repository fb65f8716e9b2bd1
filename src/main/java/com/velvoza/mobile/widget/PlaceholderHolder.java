package com.velvoza.mobile.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.ts.H264Reader;
import com.google.android.exoplayer2.extractor.ts.SeiReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shows a camera's H.264 frames in an ExoPlayer PlayerView. Each render() call queues one frame's
 * payload; the player reads the queue as one endless raw H.264 stream, time-stamped on arrival.
 */
public class PlaceholderHolder {
    private final PlayerView playerView;
    private final Renderer renderer;

    public PlaceholderHolder(PlayerView playerView, Activity activity, MediaSourceEventListener loadListener) {
        this.playerView = playerView;
        this.renderer = new Renderer(activity, loadListener);
        playerView.setPlayer(renderer.player);
    }

    public void setListener(Renderer.Listener listener) {
        renderer.listener = listener;
    }

    public View getView() {
        return playerView;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public void resize(int width, int height) {
        View surface = playerView.getVideoSurfaceView();
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        params.width = width;
        params.height = height;
        surface.setLayoutParams(params);
    }

    public void release() {
        playerView.setPlayer(null);
        renderer.release();
    }

    /** May be called from the stream thread. */
    public void render(byte[] payload) {
        renderer.render(payload);
    }

    /**
     * Owns the player. A player error asks the listener to retry the live video another way.
     */
    public static class Renderer implements Player.EventListener {

        public interface Listener {
            void retryLiveVideo();
        }

        private final Activity activity;
        private final MediaSourceEventListener loadListener;
        private final SimpleExoPlayer player;
        private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
        private volatile Listener listener;
        private volatile boolean started = false;
        private volatile boolean released = false;

        Renderer(Activity activity, MediaSourceEventListener loadListener) {
            this.activity = activity;
            this.loadListener = loadListener;
            player = new SimpleExoPlayer.Builder(activity).build();
            player.addListener(this);
        }

        void render(byte[] payload) {
            if (released) {
                return;
            }
            frames.offer(payload);
            if (!started) {
                started = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        MediaSource source = new ProgressiveMediaSource.Factory(
                                () -> new FrameDataSource(),
                                () -> new Extractor[]{new H264StreamExtractor()})
                                .createMediaSource(MediaItem.fromUri(Uri.parse("frames://live")));
                        source.addEventListener(new Handler(Looper.getMainLooper()), loadListener);
                        player.setMediaSource(source);
                        player.setPlayWhenReady(true);
                        player.prepare();
                    }
                });
            }
        }

        void release() {
            released = true;
            frames.clear();
            player.release();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (listener != null) {
                listener.retryLiveVideo();
            }
        }

        /** Hands out the queued frames; blocks the loading thread until one arrives. */
        private class FrameDataSource implements DataSource {
            private Uri uri;
            private byte[] current;
            private int offset;

            @Override
            public void addTransferListener(TransferListener transferListener) {
            }

            @Override
            public long open(DataSpec dataSpec) {
                uri = dataSpec.uri;
                return C.LENGTH_UNSET;
            }

            @Override
            public int read(byte[] target, int targetOffset, int length) throws IOException {
                if (length == 0) {
                    return 0;
                }
                try {
                    while (current == null || offset == current.length) {
                        if (released) {
                            return C.RESULT_END_OF_INPUT;
                        }
                        current = frames.poll(100, TimeUnit.MILLISECONDS);
                        offset = 0;
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                int count = Math.min(length, current.length - offset);
                System.arraycopy(current, offset, target, targetOffset, count);
                offset += count;
                return count;
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() {
            }
        }
    }

    /** Raw (Annex B) H.264 without container; each read is stamped with the time it arrived. */
    private static class H264StreamExtractor implements Extractor {
        private final H264Reader reader = new H264Reader(new SeiReader(Collections.<Format>emptyList()), false, true);
        private final ParsableByteArray buffer = new ParsableByteArray(64 * 1024);
        private final long startMs = SystemClock.elapsedRealtime();

        @Override
        public boolean sniff(ExtractorInput input) {
            return true;
        }

        @Override
        public void init(ExtractorOutput output) {
            reader.createTracks(output, new TsPayloadReader.TrackIdGenerator(0, 1));
            output.endTracks();
            output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            int count = input.read(buffer.getData(), 0, buffer.capacity());
            if (count == C.RESULT_END_OF_INPUT) {
                return RESULT_END_OF_INPUT;
            }
            buffer.setPosition(0);
            buffer.setLimit(count);
            reader.packetStarted((SystemClock.elapsedRealtime() - startMs) * 1000, TsPayloadReader.FLAG_DATA_ALIGNMENT_INDICATOR);
            reader.consume(buffer);
            return RESULT_CONTINUE;
        }

        @Override
        public void seek(long position, long timeUs) {
            reader.seek();
        }

        @Override
        public void release() {
        }
    }
}
