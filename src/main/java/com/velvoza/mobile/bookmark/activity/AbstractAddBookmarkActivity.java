/*
 * Base screen for entering a camera bookmark. It inflates a layout chosen by the subclass, wires
 * three time rows (start, event and end), a headline field, a description field and a loading
 * overlay, and leaves the actual save to the subclass's saveBookmark. Tapping a time row opens
 * BookmarkEditTimesActivity through a launcher registered at construction. That editor's result
 * writes the times back into the rows and raises timesUpdated, which onPause clears again. The
 * save menu item checks that the headline is not empty before calling saveBookmark, and
 * showLoading and hideLoading toggle a cancelable flag that decides whether Back closes the
 * screen.
 */
package com.velvoza.mobile.bookmark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.bookmark.BookmarkEditText;
import com.velvoza.mobile.bookmark.BookmarkTimeView;
import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.mobile.ux.LocalizedActivity;

import java.util.TimeZone;

import bookmarks.BookmarkRepository;

import helpers.ActionBarHelper;

import widgets.ButtonLabelFactory;

import session.PasswordChangeSession;

public abstract class AbstractAddBookmarkActivity extends LocalizedActivity implements TextWatcher {

    /**
     * When false, Back presses are swallowed. showLoading sets this from its argument and
     * hideLoading resets it to true, so only a non-cancelable load blocks Back; the toolbar home
     * item still finishes regardless.
     */
    private boolean cancelable;
    private ActionBar supportBar;
    /**
     * Layout resource handed to setContentView in onCreate; it stays 0 unless a subclass calls
     * setLayoutId before super.onCreate.
     */
    private int layoutId;

    /**
     * Milliseconds written by the subclass through setPreTime and setPostTime; this class only
     * stores and returns them.
     */
    private long preTime;
    private long postTime;

    /*
      Views
     */
    private LinearLayout timeViewsHolder;
    private LinearLayout loadingContainer;
    private TextView cancelLoadingButton;
    private BookmarkEditText descriptionEditText;
    private TextView headlineErrorView;

    private BookmarkEditText headlineEditText;

    private BookmarkTimeView startTimeView;
    private BookmarkTimeView eventTimeView;
    private BookmarkTimeView endTimeView;
    /**
     * Created in onCreate with this activity, so it is null before that.
     */
    private BookmarkRepository bookmarkApi;

    /*
      Info Vars
     */
    private String cameraId;
    private String cameraName;

    private TimeZone timeZone;
    private String openedFromScreen;
    /**
     * True only between an edit-times result with code 117 and the next onPause. Subclasses read
     * it in onResume to tell a return from the time editor apart from an ordinary resume.
     */
    private boolean timesUpdated;

    /*
      Edit Time Activity stuff
     */
    private final ActivityResultLauncher<Intent> editTimesLauncher;

    /**
     * The launcher is registered in the constructor because androidx requires
     * registerForActivityResult before the activity reaches STARTED; registering later would
     * throw. cancelable starts true so Back works before any loading begins.
     */
    public AbstractAddBookmarkActivity() {
        TimeZone timeZone = TimeZone.getDefault();
        this.timeZone = timeZone;
        this.cancelable = true;
        ActivityResultLauncher<Intent> registerForActivityResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                AbstractAddBookmarkActivity.onEditTimesResult(AbstractAddBookmarkActivity.this, result);
            }
        });
        this.editTimesLauncher = registerForActivityResult;
    }

    /**
     * True when the headline view is missing, its text is null, or what ab.e_2.c0 returns for that
     * text is null or has length 0. Used both to block saving and to decide when to clear the
     * error.
     */
    private final boolean isHeadlineEmpty() {
        Editable text;
        AppCompatEditText appCompatEditText = this.headlineEditText;
        CharSequence trimmed = (appCompatEditText == null || (text = appCompatEditText.getText()) == null) ? null : ab.e_2.c0(text);
        return trimmed == null || trimmed.length() == 0;
    }

    /**
     * 0 is View.VISIBLE, so this is true only while the message set by showHeadlineError is
     * showing.
     */
    private final boolean isHeadlineErrorVisible() {
        View view = this.headlineErrorView;
        return view != null && view.getVisibility() == 0;
    }

    /**
     * Index 0, 1 or 2 identifies the tapped row and chooses which of start, event or end time goes
     * out as CameraUpdateTime; all three times are sent alongside. For example, tapping the event
     * row sends SelectedIndex 1 and CameraUpdateTime equal to getEventTime(). Any other index
     * returns without launching.
     */
    private final void openEditTimes(int selectedIndex) {
        long playedTime;
        Intent intent = new Intent(this, BookmarkEditTimesActivity.class);
        // Static flag shared with AbstractVideoActivity, cleared before this screen hands control
        // to the editor.
        AbstractVideoActivity.resumePlaybackOnReturn = false;
        intent.putExtra("CameraId", this.cameraId);
        intent.putExtra("CameraName", this.cameraName);
        intent.putExtra("SelectedIndex", selectedIndex);
        if (selectedIndex == 0) {
            playedTime = getStartTime();
        } else if (selectedIndex == 1) {
            playedTime = getEventTime();
        } else if (selectedIndex != 2) {
            return;
        } else {
            playedTime = getEndTime();
        }
        intent.putExtra("StartTime", getStartTime());
        intent.putExtra("EventTime", getEventTime());
        intent.putExtra("EndTime", getEndTime());
        intent.putExtra("CameraUpdateTime", playedTime);
        // The editor's result comes back through onEditTimesResult.
        this.editTimesLauncher.launch(intent);
    }

    /**
     * Installs the layout's action_bar toolbar and then configures the bar through its w and A
     * calls, the latter with the close_white drawable. Each call is skipped if getSupportActionBar
     * returns null.
     */
    private final void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        ActionBar bar = getSupportActionBar();
        this.supportBar = bar;

        if (bar != null) {
            bar.w(true);
        }

        ActionBar actionBar = this.supportBar;

        if (actionBar != null) {
            actionBar.A(R.drawable.close_white);
        }
    }

    /**
     * Both views are optional; if the cancel button is absent, no listener is attached.
     */
    private final void setupLoadingView() {
        this.loadingContainer = (LinearLayout) findViewById(R.id.loading_dlg_with_cancel_container);
        TextView textView = (TextView) findViewById(R.id.cancel_loading_btn);
        this.cancelLoadingButton = textView;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbstractAddBookmarkActivity.onCancelLoadingClicked(AbstractAddBookmarkActivity.this, view);
                }
            });
        }
    }

    /**
     * Drops the pending operation held on MainApplication.instance, then closes the screen without
     * saving.
     */
    private static final void onCancelLoadingClicked(AbstractAddBookmarkActivity abstractAddBookmarkActivity, View view) {
        MainApplication.instance.setPendingOperation(null);
        abstractAddBookmarkActivity.finish();
    }

    /**
     * Each of the three rows gets a label string, a label view id and a click listener. Every step
     * checks for null, so a layout lacking a row just leaves it out, and that row's getter then
     * returns 0.
     */
    private final void setupTimeViews() {
        this.timeViewsHolder = (LinearLayout) findViewById(R.id.bookmark_time_views_holder);
        BookmarkTimeView bookmarkTimeView = (BookmarkTimeView) findViewById(R.id.bookmark_start_time);
        this.startTimeView = bookmarkTimeView;
        if (bookmarkTimeView != null) {
            bookmarkTimeView.setLabel(getString(R.string.bookmark_start_time_label));
        }

        BookmarkTimeView bookmarkTimeView2 = this.startTimeView;
        if (bookmarkTimeView2 != null) {
            bookmarkTimeView2.setLabelId(R.id.label_edit_bookmark_start_time);
        }

        BookmarkTimeView bookmarkTimeView3 = this.startTimeView;

        if (bookmarkTimeView3 != null) {
            bookmarkTimeView3.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbstractAddBookmarkActivity.onStartTimeClicked(AbstractAddBookmarkActivity.this, view);
                }
            });
        }

        BookmarkTimeView bookmarkTimeView4 = (BookmarkTimeView) findViewById(R.id.bookmark_event_time);
        this.eventTimeView = bookmarkTimeView4;
        if (bookmarkTimeView4 != null) {
            bookmarkTimeView4.setLabel(getString(R.string.bookmark_event_time_label));
        }

        BookmarkTimeView bookmarkTimeView5 = this.eventTimeView;
        if (bookmarkTimeView5 != null) {
            bookmarkTimeView5.setLabelId(R.id.label_edit_bookmark_bookmark_time);
        }

        BookmarkTimeView bookmarkTimeView6 = this.eventTimeView;
        if (bookmarkTimeView6 != null) {
            bookmarkTimeView6.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbstractAddBookmarkActivity.onEventTimeClicked(AbstractAddBookmarkActivity.this, view);
                }
            });
        }

        BookmarkTimeView bookmarkTimeView7 = (BookmarkTimeView) findViewById(R.id.bookmark_end_time);
        this.endTimeView = bookmarkTimeView7;

        if (bookmarkTimeView7 != null) {
            bookmarkTimeView7.setLabel(getString(R.string.bookmark_end_time_label));
        }

        BookmarkTimeView bookmarkTimeView8 = this.endTimeView;
        if (bookmarkTimeView8 != null) {
            bookmarkTimeView8.setLabelId(R.id.label_edit_bookmark_end_time);
        }

        BookmarkTimeView bookmarkTimeView9 = this.endTimeView;
        if (bookmarkTimeView9 != null) {
            bookmarkTimeView9.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbstractAddBookmarkActivity.onEndTimeClicked(AbstractAddBookmarkActivity.this, view);
                }
            });
        }
    }

    /**
     * Indices 0, 1 and 2 here must match the branches in openEditTimes, or the wrong time is sent
     * as CameraUpdateTime.
     */
    private static final void onStartTimeClicked(AbstractAddBookmarkActivity abstractAddBookmarkActivity, View view) {
        abstractAddBookmarkActivity.openEditTimes(0);
    }

    private static final void onEventTimeClicked(AbstractAddBookmarkActivity abstractAddBookmarkActivity, View view) {
        abstractAddBookmarkActivity.openEditTimes(1);
    }

    private static final void onEndTimeClicked(AbstractAddBookmarkActivity abstractAddBookmarkActivity, View view) {
        abstractAddBookmarkActivity.openEditTimes(2);
    }

    /**
     * Switches the headline to the red activated background and shows the message.
     * hideHeadlineError restores the selector background and sets the message to GONE (8).
     */
    private final void showHeadlineError() {
        AppCompatEditText appCompatEditText = this.headlineEditText;
        if (appCompatEditText != null) {
            appCompatEditText.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
        }
        View view = this.headlineErrorView;
        if (view != null) {
            view.setVisibility(0);
        }
    }

    /**
     * Only result code 117 is acted on; any other code, including a cancelled editor, leaves the
     * rows as they were. Each time falls back to the row's current value when the returned intent
     * lacks that extra.
     */
    private static final void onEditTimesResult(AbstractAddBookmarkActivity abstractAddBookmarkActivity, ActivityResult activityResult) {
        if (activityResult.getResultCode() == 117) {
            Intent intent2 = activityResult.getData();
            abstractAddBookmarkActivity.setStartTime(intent2 != null ? intent2.getLongExtra("StartTime", abstractAddBookmarkActivity.getStartTime()) : 0L);
            Intent intent3 = activityResult.getData();
            abstractAddBookmarkActivity.setEventTime(intent3 != null ? intent3.getLongExtra("EventTime", abstractAddBookmarkActivity.getEventTime()) : 0L);
            Intent intent4 = activityResult.getData();
            abstractAddBookmarkActivity.setEndTime(intent4 != null ? intent4.getLongExtra("EndTime", abstractAddBookmarkActivity.getEndTime()) : 0L);
            // Android delivers the result before onResume, so a subclass's onResume sees this flag
            // on the way back from the editor.
            abstractAddBookmarkActivity.timesUpdated = true;
        }
    }

    private final void hideHeadlineError() {
        AppCompatEditText appCompatEditText = this.headlineEditText;
        if (appCompatEditText != null) {
            appCompatEditText.setBackgroundResource(R.drawable.milestone_edit_text_selector);
        }
        View view = this.headlineErrorView;
        if (view != null) {
            view.setVisibility(8);
        }
    }

    protected final void hideKeyboard() {
        ActionBarHelper.hideKeyboard(this);
    }

    /**
     * Restores cancelable to true whatever showLoading set, re-enabling Back.
     */
    protected final void hideLoading() {
        this.cancelable = true;
        LinearLayout linearLayout = this.loadingContainer;
        if (linearLayout != null) {
            linearLayout.setVisibility(8);
        }
    }

    /**
     * Shows str as a Snackbar on the content root built by ButtonLabelFactory.makeSnackbar;
     * nothing appears if the factory returns null.
     */
    protected final void showMessage(final String str) {
        Snackbar snackbar = ButtonLabelFactory.makeSnackbar(findViewById(android.R.id.content), str, 0, null, null, 0, 0, 0, 252, null);
        if (snackbar != null) {
            snackbar.a0();
        }
    }

    /**
     * Invoked from the save menu item only after the headline has passed the emptiness check.
     */
    public abstract void saveBookmark();

    protected final void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    protected final void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    protected final void setCameraId(String str) {
        this.cameraId = str;
    }

    protected final void setCameraName(String str) {
        this.cameraName = str;
    }

    protected final void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    protected final void setDescription(String str) {
        BookmarkEditText bookmarkEditText = this.descriptionEditText;
        if (bookmarkEditText != null) {
            bookmarkEditText.setText(str);
        }
    }

    /**
     * The time and text setters write straight into the views and do nothing before onCreate has
     * found them, so subclasses must call them after super.onCreate.
     */
    protected final void setEndTime(long time) {
        BookmarkTimeView bookmarkTimeView = this.endTimeView;
        if (bookmarkTimeView != null) {
            bookmarkTimeView.setTime(time);
        }
    }

    protected final void setEventTime(long time) {
        BookmarkTimeView bookmarkTimeView = this.eventTimeView;
        if (bookmarkTimeView != null) {
            bookmarkTimeView.setTime(time);
        }
    }

    protected final void setHeadline(String str) {
        BookmarkEditText bookmarkEditText = this.headlineEditText;
        if (bookmarkEditText != null) {
            bookmarkEditText.setText(str);
        }
    }

    protected final void setStartTime(long time) {
        BookmarkTimeView bookmarkTimeView = this.startTimeView;
        if (bookmarkTimeView != null) {
            bookmarkTimeView.setTime(time);
        }
    }

    /**
     * With cancelable false, the cancel button is hidden (8 is GONE) and Back is ignored, so the
     * user waits for hideLoading. With true, both the button and Back close the screen.
     */
    protected final void showLoading(boolean cancelable) {
        this.cancelable = cancelable;
        LinearLayout linearLayout = this.loadingContainer;
        if (linearLayout != null) {
            linearLayout.setVisibility(0);
        }
        TextView textView = this.cancelLoadingButton;
        if (cancelable) {
            if (textView != null) {
                textView.setVisibility(0);
                return;
            }
            return;
        }
        if (textView != null) {
            textView.setVisibility(8);
        }
    }

    @Override
    // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        // Clears the error as soon as isHeadlineEmpty turns false; while no error is visible,
        // edits change nothing.
        if (!isHeadlineEmpty() && isHeadlineErrorVisible()) {
            hideHeadlineError();
        }
    }

    @Override
    // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    protected final ActionBar getSupportBar() {
        return this.supportBar;
    }

    protected final long getPostTime() {
        return this.postTime;
    }

    protected final long getPreTime() {
        return this.preTime;
    }

    protected final BookmarkRepository getBookmarkApi() {
        return this.bookmarkApi;
    }

    protected final String getCameraId() {
        return this.cameraId;
    }

    /**
     * Returns null rather than an empty string when the view or its text is missing; callers pass
     * the value on unchanged.
     */
    protected final String getDescription() {
        Editable text;
        AppCompatEditText appCompatEditText = this.descriptionEditText;
        if (appCompatEditText == null || (text = appCompatEditText.getText()) == null) {
            return null;
        }
        return text.toString();
    }

    /**
     * Like the other time getters, this yields 0 when the row is missing from the layout.
     */
    protected final long getEndTime() {
        BookmarkTimeView bookmarkTimeView = this.endTimeView;
        if (bookmarkTimeView != null) {
            return bookmarkTimeView.getTime();
        }
        return 0L;
    }

    protected final long getEventTime() {
        BookmarkTimeView bookmarkTimeView = this.eventTimeView;
        if (bookmarkTimeView != null) {
            return bookmarkTimeView.getTime();
        }
        return 0L;
    }

    protected final String getHeadline() {
        Editable text;
        AppCompatEditText appCompatEditText = this.headlineEditText;
        if (appCompatEditText == null || (text = appCompatEditText.getText()) == null) {
            return null;
        }
        return text.toString();
    }

    protected final long getStartTime() {
        BookmarkTimeView bookmarkTimeView = this.startTimeView;
        if (bookmarkTimeView != null) {
            return bookmarkTimeView.getTime();
        }
        return 0L;
    }

    protected final boolean isTimesUpdated() {
        return this.timesUpdated;
    }

    /**
     * Order matters: setContentView needs the layoutId set by the subclass, and the views must be
     * inflated before the toolbar, time rows and listeners are wired. The activity itself is the
     * headline's TextWatcher.
     */
    @Override
    // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(this.layoutId);
        setupToolbar();
        setupTimeViews();
        setupLoadingView();
        this.bookmarkApi = new BookmarkRepository(this);
        BookmarkEditText bookmarkEditText = (BookmarkEditText) findViewById(R.id.bookmark_headline);
        this.headlineEditText = bookmarkEditText;

        if (bookmarkEditText != null) {
            bookmarkEditText.addTextChangedListener(this);
        }

        this.headlineErrorView = (TextView) findViewById(R.id.bookmark_headline_error_message);
        this.descriptionEditText = (BookmarkEditText) findViewById(R.id.bookmark_description);
        // Screen the bookmark was opened from, passed to PasswordChangeSession on save.
        this.openedFromScreen = getIntent().getStringExtra("OpenedFromScreen");
        // Enabled callback that consumes every Back press and finishes only while cancelable is
        // true.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (AbstractAddBookmarkActivity.this.cancelable) {
                    AbstractAddBookmarkActivity.this.finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.add_edit_bookmark_menu, menu);
        return true;
    }

    /**
     * Home finishes unconditionally, even during a non-cancelable load. The save item shows the
     * headline error on empty input; otherwise it notifies any PasswordChangeSession from the main
     * controller with openedFromScreen, then calls saveBookmark. Every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.item_save_changes) {
                if (isHeadlineEmpty()) {
                    showHeadlineError();
                } else {
                    PasswordChangeSession passwordChangeSession = getMainController().getPasswordChangeSession();
                    if (passwordChangeSession != null) {
                        passwordChangeSession.onBookmarkSaved(this.openedFromScreen);
                    }
                    saveBookmark();
                }
            }
        } else {
            finish();
        }
        return true;
    }

    /**
     * Clearing here means timesUpdated lasts only from an editor result to the next pause. Any
     * later resume that did not come from the editor sees false.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.timesUpdated = false;
    }

    @Override
    // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
