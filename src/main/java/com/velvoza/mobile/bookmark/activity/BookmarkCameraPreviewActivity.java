/*
 * Shows camera video limited to one bookmark's time span. onCreate reads the bookmark id, start
 * time and playing state from the intent, onStart loads the bookmark on a background thread, and
 * applyBookmark then sets the title, time range and timeline on the UI thread. Until that bookmark
 * arrives, the ready flag keeps refresh, status polling, timeline range and zoom, sequence changes
 * and analytics from running. Seeks are clamped into the bookmark range, and a PlaybackListener
 * created in onResume forwards most events to the previous listener while restoring the initial
 * playing state once.
 */
package com.velvoza.mobile.bookmark.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;

import com.velvoza.mobile.R;
import com.velvoza.mobile.investigations.InvestigationCameraPreviewActivity;
import com.velvoza.mobile.timeline.base.PinchVideoTimeline;
import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.mobile.ux.AnalyticsTracker;

import bookmarks.BookmarkInfo;

import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

import markers.MarkerEvent;
import markers.MarkerEvent2;

public class BookmarkCameraPreviewActivity extends InvestigationCameraPreviewActivity {

    /**
     * Read from the BookmarkId extra; onCreate finishes the activity when it is null or empty, so
     * the later load always has a non-empty id.
     */
    private String bookmarkId;
    /**
     * Set only in applyBookmark with a non-null bookmark; clampTimeToBookmark, setBookmarkMarkers
     * and reportPlaybackParams dereference it, which is why those paths run only after ready is
     * true.
     */
    private BookmarkInfo bookmarkItem;
    /**
     * Becomes true once the bookmark has been applied and is never reset; it gates the overridden
     * refresh, status, range, zoom, sequence and analytics methods.
     */
    private boolean ready;
    /**
     * Zero means nothing to restore; PlaybackListener clears it to zero after restoring it on
     * event 1.
     */
    private double playingState;

    // Keeps the current time when it lies inside the bookmark, otherwise starts at the bookmark time.
    private void clampTimeToBookmark() {
        // For a bookmark spanning 1000..5000 with time 3000, a playbackTime of 7000 becomes 3000
        // while 2500 stays; 0 (no Time extra) is always replaced.
        if (playbackTime != 0 &&
                playbackTime >= bookmarkItem.getBeginTime() &&
                playbackTime <= bookmarkItem.getEndTime()) {
            return;
        }

        playbackTime = bookmarkItem.getTime();
    }

    private void loadBookmarkAsync() {
        // The repository lookup runs off the main thread, and its result is handed back through
        // runOnUiThread so the UI is changed on the UI thread.
        new Thread(() -> loadBookmarkInBackground(this)).start();
    }

    private static void loadBookmarkInBackground(BookmarkCameraPreviewActivity activity) {
        // A missing repository yields null, which applyBookmark treats like a failed load and
        // finishes the activity.
        BookmarkInfo bookmark = activity.bookmarkRepository != null
                ? activity.bookmarkRepository.getBookmark(activity.bookmarkId)
                : null;

        activity.runOnUiThread(() -> applyBookmarkOnUi(activity, bookmark));
    }

    private static void applyBookmarkOnUi(BookmarkCameraPreviewActivity activity, BookmarkInfo bookmark) {
        activity.applyBookmark(bookmark);
    }

    private void applyBookmark(BookmarkInfo bookmark) {
        // The bookmark could not be loaded: close with result code 113.
        if (bookmark == null) {
            setResult(113);
            finish();
            return;
        }

        bookmarkItem = bookmark;

        if (actionBar != null) {
            actionBar.E(bookmark.getName());
        }

        timeRangeStart = bookmark.getBeginTime();
        timeRangeEnd = bookmark.getEndTime();

        // ready must be set before the following calls, since applyTimelineRange,
        // applyTimelineZoom and refresh do nothing while it is false.
        ready = true;

        initTimeline();
        applyTimelineRange();
        applyTimelineZoom();

        // Clamping comes after the timeline setup, so the time then pushed to the timeline lies
        // inside the bookmark span even when the intent time did not.
        clampTimeToBookmark();

        if (timeline != null) {
            timeline.setTime(playbackTime, false);
        }

        refresh();
        updateControls(true);
    }

    /**
     * Posted from resetTimeline so the bookmark range is applied again after the base reset.
     */
    private static void restoreTimeRangeOnUi(BookmarkCameraPreviewActivity activity) {
        activity.applyTimelineRange();
    }

    /**
     * Replaces the timeline markers with a single bookmark marker at the bookmark's time, keyed by
     * the bookmark id.
     */
    private void setBookmarkMarkers() {
        PinchVideoTimeline timeline = this.timeline;
        if (timeline == null) {
            return;
        }

        String bookmarkId = this.bookmarkId;
        long bookmarkTime = bookmarkItem.getTime();

        MarkerEvent2.Kind.Bookmark kind = new MarkerEvent2.Kind.Bookmark();
        timeline.setMarkerEvents(
                CollectionsKt.listOf(new MarkerEvent(bookmarkId, bookmarkTime, kind))
        );
    }

    /**
     * Chains to the listener returned by getPreviousListener for every event except 57, which it
     * handles alone.
     */
    public final class PlaybackListener implements AbstractVideoActivity.InternalEventListener {

        @Override
        public void onEvent(int i) {
            switch (i) {
                case 1:
                    AbstractVideoActivity.InternalEventListener outerListener = getPreviousListener();
                    if (outerListener != null) {
                        outerListener.onEvent(i);
                    }

                    // Restores the playing state passed in with the start intent once.
                    if (playingState != 0) {
                        applyPlayingState(playingState);
                        playingState = 0;
                        // updatePlayIcon touches views, so it is posted to the UI thread.
                        runOnUiThread(() -> updatePlayIcon(BookmarkCameraPreviewActivity.this));
                    }
                    break;

                case 55:
                    runOnUiThread(() -> redrawTimelineOnJump(BookmarkCameraPreviewActivity.this));

                    AbstractVideoActivity.InternalEventListener nextListener55 = getPreviousListener();
                    if (nextListener55 != null) {
                        nextListener55.onEvent(55);
                    }
                    break;

                case 56:
                    runOnUiThread(() -> redrawTimeline(BookmarkCameraPreviewActivity.this));

                    AbstractVideoActivity.InternalEventListener nextListener56 = getPreviousListener();
                    if (nextListener56 != null) {
                        nextListener56.onEvent(55);
                    }
                    break;

                case 57:
                    // Event 57 is not forwarded: playback is reset and command 4 is sent with the
                    // current frameTime.
                    resetPlayback();
                    sendPlaybackCommand(4, frameTime);
                    break;

                default:
                    AbstractVideoActivity.InternalEventListener passthroughListener = getPreviousListener();
                    if (passthroughListener != null) {
                        passthroughListener.onEvent(i);
                    }
                    break;
            }
        }

        private static void updatePlayIcon(BookmarkCameraPreviewActivity activity) {
            activity.updatePlaybackState(false);
            // Both branches set the same drawable; isPlaying only decides whether the pause or the
            // play button receives it.
            if (activity.isPlaying) {
                activity.pauseButton.setImageResource(R.drawable.ic_pauseplay_selector_playback);
            } else {
                activity.playButton.setImageResource(R.drawable.ic_pauseplay_selector_playback);
            }
        }

        private static void redrawTimeline(BookmarkCameraPreviewActivity activity) {
            PinchVideoTimeline timeline = activity.timeline;
            if (timeline != null) {
                timeline.redraw();
            }
        }

        private static void redrawTimelineOnJump(BookmarkCameraPreviewActivity activity) {
            PinchVideoTimeline timeline = activity.timeline;
            if (timeline != null) {
                timeline.redraw();
            }
        }
    }

    @Override
    protected void reportPlaybackParams() {
        // No analytics before the bookmark is loaded, since bookmarkItem is still null then.
        if (!ready) {
            return;
        }

        // Values are sent as decimal strings, for example Time "3000" with TimeRangeBegin "1000"
        // and TimeRangeEnd "5000".
        HashMap<String, String> params = new HashMap<>();
        params.put("Time", String.valueOf(playbackTime));
        params.put("TimeRangeBegin", String.valueOf(bookmarkItem.getBeginTime()));
        params.put("TimeRangeEnd", String.valueOf(bookmarkItem.getEndTime()));

        AnalyticsTracker tracker = analyticsTracker;
        if (tracker != null) {
            tracker.track(params);
        }
    }

    @Override
    protected void seekTo(long timeMs) {
        long clampedTime = timeMs;

        // coerceIn throws on an inverted range, so seeking is left unclamped then. With range
        // 1000..5000, a seek to 9000 becomes 5000 and a seek to 200 becomes 1000.
        if (timeRangeStart <= timeRangeEnd) {
            clampedTime = RangesKt.coerceIn(timeMs, new LongRange(timeRangeStart, timeRangeEnd));
        }

        super.seekTo(clampedTime);
    }

    @Override
    protected void refreshStatus(boolean forceStatusPoll) {
        if (ready) {
            super.refreshStatus(forceStatusPoll);
        }
    }

    @Override
    protected void resetTimeline() {
        super.resetTimeline();
        runOnUiThread(() -> restoreTimeRangeOnUi(BookmarkCameraPreviewActivity.this));
    }

    @Override
    protected void onSequencesChanged(boolean hasSequences) {
        // Marker placement needs bookmarkItem, so sequence changes before ready, or while loading,
        // are dropped rather than queued.
        if (!ready || isLoading) {
            return;
        }

        super.onSequencesChanged(hasSequences);
        setBookmarkMarkers();
    }

    @Override
    public void refresh() {
        if (ready) {
            super.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing or empty BookmarkId finishes the activity right after super.onCreate, without
        // setting a result.
        bookmarkId = intent != null ? intent.getStringExtra("BookmarkId") : null;

        String id = bookmarkId;
        if (id == null || id.length() == 0) {
            // super.onCreate is still required even when finishing, or Android throws for the
            // missing super call.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        if (bookmarkIcon != null) {
            bookmarkIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_bookmark_no_background,
                            getThemedContext().getTheme()
                    )
            );
        }

        Intent startIntent = getIntent();
        // Defaults of 0 mean no start time and no playing state; clampTimeToBookmark replaces a 0
        // time with the bookmark time.
        playbackTime = startIntent != null ? startIntent.getLongExtra("Time", 0L) : 0L;
        playingState = startIntent != null ? startIntent.getDoubleExtra("PlayingState", 0.0) : 0.0;

        initialized = true;
        setTimelineSeekOnly(false);
        setShowEmptyMessage(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is created on each resume.
        playbackListener = new PlaybackListener();
    }

    @Override
    protected void onStart() {
        // The load starts before super.onStart and its result arrives later on the UI thread, so
        // everything gated by ready stays idle until then; each start triggers a new load.
        loadBookmarkAsync();
        super.onStart();
    }

    @Override
    protected void applyTimelineRange() {
        if (ready) {
            super.applyTimelineRange();
        }
    }

    @Override
    protected void applyTimelineZoom() {
        if (ready) {
            super.applyTimelineZoom();
        }
    }
}
