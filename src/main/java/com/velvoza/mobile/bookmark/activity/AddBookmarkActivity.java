/*
 * Adds a new bookmark for the camera named in the launching intent. On each resume that is not a
 * return from the time editor, it fetches the camera's bookmark time settings on a background
 * thread and then, on the UI thread, places start and end around the event time. Saving sends the
 * bookmark on another background thread and reports the outcome through the activity result code.
 */
package com.velvoza.mobile.bookmark.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.velvoza.mobile.R;

import java.util.concurrent.TimeUnit;

import bookmarks.BookmarkRepository;
import bookmarks.BookmarkInfo;

public final class AddBookmarkActivity extends AbstractAddBookmarkActivity {
    private BookmarkInfo.TimeSettings bookmarkSettings;

    /**
     * Loading is non-cancelable so neither Back nor the cancel button can close the screen while
     * the request is in flight.
     */
    private final void addBookmark() {
        hideKeyboard();
        showLoading(false);
        Thread thread = new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AddBookmarkActivity.addBookmarkInBackground(AddBookmarkActivity.this);
            }
        });
        thread.start();
    }

    private static final void addBookmarkInBackground(final AddBookmarkActivity addBookmarkActivity) {
        BookmarkRepository bookmarkApi = addBookmarkActivity.getBookmarkApi();
        // A missing repository yields a null result, which handleAddResult treats as a failure.
        final String result = bookmarkApi != null ? bookmarkApi.addBookmark(null, addBookmarkActivity.getCameraId(), addBookmarkActivity.getDescription(), addBookmarkActivity.getHeadline(), Long.valueOf(addBookmarkActivity.getEventTime()), Long.valueOf(addBookmarkActivity.getStartTime()), Long.valueOf(addBookmarkActivity.getEndTime()), null) : null;
        // Result handling touches views, so it is posted back to the UI thread.
        addBookmarkActivity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AddBookmarkActivity.onAddBookmarkResult(addBookmarkActivity, result);
            }
        });
    }

    private static final void onAddBookmarkResult(AddBookmarkActivity addBookmarkActivity, String str) {
        addBookmarkActivity.handleAddResult(str);
    }

    /**
     * This load is cancelable, so Back or the cancel button can abandon it.
     */
    private final void loadBookmarkSettings() {
        showLoading(true);
        Thread thread = new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AddBookmarkActivity.loadSettingsInBackground(AddBookmarkActivity.this);
            }
        });
        thread.start();
    }

    private static final void loadSettingsInBackground(final AddBookmarkActivity addBookmarkActivity) {
        BookmarkRepository bookmarkApi = addBookmarkActivity.getBookmarkApi();
        final BookmarkInfo.TimeSettings settings = bookmarkApi != null ? bookmarkApi.getBookmarkSettings(addBookmarkActivity.getCameraId()) : null;
        addBookmarkActivity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AddBookmarkActivity.onSettingsLoaded(addBookmarkActivity, settings);
            }
        });
    }

    private static final void onSettingsLoaded(AddBookmarkActivity addBookmarkActivity, BookmarkInfo.TimeSettings settings) {
        addBookmarkActivity.handleSettings(settings);
    }

    /**
     * A null or empty id counts as failure: the overlay is removed and a message is shown so the
     * user can retry. Otherwise result code 108 is set and the screen closes.
     */
    private final void handleAddResult(String str) {
        if (str == null || str.length() == 0) {
            hideLoading();
            showMessage(getString(R.string.bookmark_add_failed_message));
        } else {
            setResult(108);
            finish();
        }
    }

    /**
     * Without settings the start and end times cannot be derived, so the screen closes with result
     * code 109.
     */
    private final void handleSettings(BookmarkInfo.TimeSettings settings) {
        if (settings != null) {
            hideLoading();
            this.bookmarkSettings = settings;
            applySettings();
        } else {
            setResult(109);
            finish();
        }
    }

    /**
     * Seconds become milliseconds; start sits pre-time before the event and end sits post-time
     * after it. For example, event 1,000,000 ms with pre 10 s and post 20 s gives start 990,000
     * and end 1,020,000.
     */
    private final void applySettings() {
        BookmarkInfo.TimeSettings settings = this.bookmarkSettings;
        if (settings != null) {
            TimeUnit timeUnit = TimeUnit.SECONDS;

            setPreTime(timeUnit.toMillis(settings.getPreTimeSeconds()));

            BookmarkInfo.TimeSettings settings2 = this.bookmarkSettings;

            setPostTime(timeUnit.toMillis(settings2.getPostTimeSeconds()));
        }
        setStartTime(getEventTime() - getPreTime());
        setEndTime(getEventTime() + getPostTime());
    }

    @Override // com.velvoza.mobile.bookmark.activity.AbstractAddBookmarkActivity
    public void saveBookmark() {
        addBookmark();
    }

    @Override // com.velvoza.mobile.bookmark.activity.AbstractAddBookmarkActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        // Must be set before super.onCreate, which inflates this layout.
        setLayoutId(R.layout.add_bookmark_layout);
        super.onCreate(bundle);
        setCameraId(getIntent().getStringExtra("CameraId"));
        setCameraName(getIntent().getStringExtra("CameraName"));
        // Without a camera id no bookmark can be added, so the screen closes at once.
        if (getCameraId() == null || getCameraId().length() == 0) {
            finish();
            return;
        }

        ActionBar supportBar = getSupportBar();
        if (supportBar != null) {
            supportBar.E(getString(R.string.add_bookmark_screen_title));
        }

        // Event time comes from the Time extra, or 0 when absent; start and end are derived from
        // it once the settings arrive.
        setEventTime(getIntent().getLongExtra("Time", 0L));
    }

    /**
     * Skipped on return from the time editor with new times, because applySettings would recompute
     * start and end from the event time and overwrite the edited values.
     */
    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        if (isTimesUpdated()) {
            return;
        }
        loadBookmarkSettings();
    }
}
