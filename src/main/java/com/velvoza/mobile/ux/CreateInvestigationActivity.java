/*
 * Lets the user pick a start and end time on a camera's recorded video, turn that interval into an
 * investigation on the server, and follow its progress. onResume opens a playback stream. Each
 * frame that arrives while fromPending or toPending is set fixes fromTime or toTime from the
 * frame's timestamp. The date dialogs only seek the stream and set those flags, so the interval
 * ends come from frames the stream delivers. Background threads make the server calls and report
 * back through the handler, whose cases run on the UI thread; a progress value of 101 marks a
 * finished investigation.
 */
package com.velvoza.mobile.ux;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.network.ErrorMessages;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.callbacks.CommandCallback;
import com.velvoza.xpmobilesdk.callbacks.MessageCallback;
import com.velvoza.xpmobilesdk.callbacks.ResponseCallback;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import com.velvoza.xpmobilesdk.communication.SearchResult;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

//
// This Activity allows to create investigations
//
public class CreateInvestigationActivity extends BaseActivity implements MessageCallback {
    
    private static final String logTag = CreateInvestigationActivity.class.getSimpleName();

    //
    // Messages that we can send during the processing.
    //
	private final int MSG_HIDE_DONUT = 100;
	private final int MSG_VIDEO_ERROR = 101;
	private final int MSG_START_PROGRESS = 102;
	private final int MSG_REFRESH_STATE = 103;
    private final int MSG_FAILED = 104;
    /**
     * MSG_CONNECTION_LOST and MSG_CONNECTION_RESTORED are handled as connectivity events; the
     * handler can receive them once onResume registers it with ConnectivityStateReceiver.
     */
    private final int MSG_CONNECTION_LOST = 1000;
    private final int MSG_CONNECTION_RESTORED = 1003;

    //
    // Members of this class
    //
	private TextView fromDateView = null;
	private TextView toDateView = null;
	private TextView durationView = null;
	private ProgressBar progressBar = null;
    private Button investigateButton = null;
	private View donutLayer = null;
	private VideoImageView fromImage = null;
	private VideoImageView toImage = null;
	private String videoId = null;
	private long fromTime = 0;
	private long toTime = 0;
	private long durationMillis = 0;
	/**
	 * Both flags start pending, so the first frame with an image sets fromTime and toTime to the
	 * same timestamp and fills both images. A date dialog later re-arms just one of them.
	 */
	private boolean fromPending = true;
	private boolean toPending = true;
	private String cameraName = null;
	private String cameraId = null;
	private String investigationId = null;
	/**
	 * Dates are formatted in UTC after timeZoneOffset is added, so a UTC timestamp prints as
	 * device-local wall time; e.g. with an offset of 3600000, 12:00 UTC shows as 13:00.
	 */
	private TimeZone timeZone = TimeZone.getTimeZone("UTC");
	/**
	 * Shared by both formatters in setDateText; the position it records is not read afterwards.
	 */
	private FieldPosition fieldPosition = new FieldPosition(0);
	/**
	 * Milliseconds of the device zone's offset, refreshed by updateTimeOffset from frame
	 * timestamps; it stays zero until the first frame arrives.
	 */
	private long timeZoneOffset = 0;
	/**
	 * Timestamp of the frame that last recomputed timeZoneOffset; starting at 0 makes the first
	 * real frame recompute it.
	 */
	private long lastTimestamp = 0;
    private TextView errorView = null;
    /**
     * Whether AVI or JPEG exports are allowed. Both start true, are changed only by the stream
     * reply when a seek-time stream is requested, and gate the button only when the session lacks
     * investigation support.
     */
    private boolean exportAvi = true;
    private boolean exportJpeg = true;

    //
    // Used to determine the requested format of the investigation.
    //
    private final String FORMAT_AVI = "Avi";
    /**
     * createExportId gets FORMAT_AVI when the duration is positive and FORMAT_JPEG otherwise.
     */
    private final String FORMAT_PNG = "Png";
    private final String FORMAT_JPEG = "Jpeg";
    private final String FORMAT_DB = "Db";

    //
    // On create of this activity.
    //
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getMainApp().isEmulator()) {
			// FLAG_SECURE keeps the window's video frames out of screenshots and non-secure
			// displays; it is left off on an emulator.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		cameraName = getIntent().getStringExtra("CameraName");
		cameraId = getIntent().getStringExtra("CameraId");
		// The start point comes from the caller's seek time, and toTime begins equal to it, so the
		// interval has zero length until frames arrive.
		fromTime = getIntent().getLongExtra("ExportSeekTime", 0);
		toTime = fromTime;
		
		setContentView(R.layout.create_investigation_layout);

        // Add the action to the ActionBar.
        final androidx.appcompat.widget.Toolbar tb = (androidx.appcompat.widget.Toolbar) findViewById(R.id.action_bar);
        this.setSupportActionBar(tb);

        // Show the Up button. Give the user a way to navigate back up the app hierarchy.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(getString(R.string.investigation_title));

		errorView = (TextView) findViewById(R.id.investigationError);

		durationView = (TextView) findViewById(R.id.titleDuration);
		// Starts at 00:00 because both ends are equal at this point.
		durationView.setText(new StringBuilder(getString(R.string.export_Duration))
				.append(String.format(getResources().getConfiguration().locale, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(0) % TimeUnit.HOURS.toMinutes(1),
						TimeUnit.MILLISECONDS.toSeconds(0) % TimeUnit.MINUTES.toSeconds(1))));

		fromDateView = (TextView) findViewById(R.id.titleFromDate);
		setDateText(fromTime, fromDateView);
		
		toDateView = (TextView) findViewById(R.id.titleToDate);
		setDateText(toTime, toDateView);
		
		final LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		imgParams.gravity = Gravity.CENTER;
		final DisplayMetrics m = new DisplayMetrics();
		WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(m);
		// 4 dp converted to pixels; e.g. at density 2.5 each margin is 10 px.
		final int margins = (int)(4 * m.density);
		imgParams.setMargins(margins, margins, margins, margins);

		fromImage = (VideoImageView) findViewById(R.id.titleFromImage);
		fromImage.setAdjustViewBounds(true);
		fromImage.setViews(this, null, null, null, null);
		fromImage.setLayoutParams(imgParams);

		toImage = (VideoImageView) findViewById(R.id.titleToImage);
		toImage.setAdjustViewBounds(true);
		toImage.setViews(this, null, null, null, null);
		toImage.setLayoutParams(imgParams);

		donutLayer = findViewById(R.id.donut_layer);

		// Shared by the From and To rows. Clicks do nothing while an investigation exists and is
		// unfinished (progress not 101), or while the donut overlay is visible. Otherwise the
		// earlier result is cleared from the UI and the matching date dialog opens.
		OnClickListener timeLayerListener = new OnClickListener() {
			public void onClick(View v) {

				if (investigationId != null) {
					if (progressBar.getProgress() != 101) {
						return; // in progress;
					}
				}

				if (donutLayer == null || donutLayer.getVisibility() == View.GONE) {
					durationView.setText(getString(R.string.export_Duration) + " " + String.format(getResources().getConfiguration().locale, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1),
							TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1)));
					progressBar.setVisibility(View.GONE);
                    investigateButton.setText(R.string.investigation_create);
                    investigationId = null;

					if (v.getId() == R.id.layoutFrom) {
						// The slider labels use the same timeZone as setDateText, since
						// onPrepareDialog has already shifted the time by timeZoneOffset.
						com.googlecode.android.widgets.DateSlider.labeler.Labeler.setTimeZone(timeZone);
						showDialog(DIALOG_FROM);
					} else if (v.getId() == R.id.layoutTo) {
						com.googlecode.android.widgets.DateSlider.labeler.Labeler.setTimeZone(timeZone);
						showDialog(DIALOG_TO);
					}
				}
			}
		};

		// handle From/To Date onClick..
		View fromLayout = findViewById(R.id.layoutFrom);
		fromLayout.setClickable(true);
		fromLayout.setOnClickListener(timeLayerListener);

		View toLayout = findViewById(R.id.layoutTo);
		toLayout.setClickable(true);
		toLayout.setOnClickListener(timeLayerListener);

        investigateButton = (Button) findViewById(R.id.investigateButton);

		if (investigateButton != null) {
            investigateButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.investigateButton) {
                            // The button acts only while the donut overlay is hidden. With no
                            // investigation it creates one; with one, it either opens the finished
                            // result or cancels the running one.
                            if (donutLayer == null || donutLayer.getVisibility() == ViewGroup.GONE) {
                                if (investigationId == null) {
                                    // Now create the investigation.
                                    final String threadName = "Starting investigation...";
                                    // Both creation paths call the server, so they run on a
                                    // separate thread rather than the UI thread.
                                    new Thread(threadName) {
                                        @Override
                                        public void run() {
                                            // Sessions with investigation support use startExport.
                                            // The name is the camera name, " - ", then the current
                                            // local date and time with every ':' replaced by '.'.
                                            if (getMainApp().getSession().supportsInvestigations()) {
                                                // Create an information with the Camera Name and the Date and Time.
                                                final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                                                formatter.setTimeZone(TimeZone.getDefault());
                                                final String data = formatter.format(new Date()).replace(":", ".");
                                                final String info = cameraName + " - " + data;

                                                // Create an investigation of the given camera and time interval
                                                getMainApp().startExport(info, cameraId, fromTime, toTime, new ResponseCallback() {
                                                    @Override
                                                    public void onCommand(Command response) {
                                                        // A non-OK result shows an error. Error code 25
                                                        // shows the no-user-rights message and disables the
                                                        // button, because a retry would get the same answer.
                                                        if (!"OK".equals(response.getResult())) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (errorView != null) {
                                                                        errorView.setVisibility(View.VISIBLE);
                                                                        if (response.getErrorCode() == 25) {
                                                                            errorView.setText(R.string.investigation_error_no_user_rights);
                                                                            investigateButton.setEnabled(false);
                                                                        } else {
                                                                            errorView.setText(R.string.investigation_error_general);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            HashMap<String, String> outParams = response.getOutputParams();
                                                            if (outParams != null) {
                                                                // On success the server's ItemId becomes the
                                                                // investigation id that polling and cancel use.
                                                                investigationId = outParams.get("ItemId");
                                                            }
                                                        }
                                                    }
                                                }, new CommandCallback() {
                                                    // This second callback also shows the general error
                                                    // message.
                                                    @Override
                                                    public void onCommand(Command command) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (errorView != null) {
                                                                    errorView.setVisibility(View.VISIBLE);
                                                                    errorView.setText(R.string.investigation_error_general);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });

                                            } else {
                                                // Create an investigation of the given camera and time interval
                                                investigationId = getMainApp().createExportId(cameraId, durationMillis > 0 ? FORMAT_AVI : FORMAT_JPEG, fromTime, toTime);
                                            }

                                            // In either branch progress starts only if
                                            // investigationId is already set when this check runs.
                                            if (investigationId != null) {
                                                handler.sendEmptyMessage(MSG_START_PROGRESS);
                                            }
                                        }
                                    }.start();

                                } else {
                                    // 101 is the completed marker set by the MSG_FAILED handler.
                                    // The result is then opened through MainSpinnerActivity with
                                    // item 1, clearing the activities above it.
                                    if (progressBar.getProgress() == 101) {
                                        Intent intent = new Intent(getApplicationContext(), MainSpinnerActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("StartupSpinnerItemId", 1);
                                        startActivity(intent);
                                    } else {
                                        // Any other progress means creation is still running, so
                                        // the click cancels it. The UI is reset, pending polls are
                                        // dropped, and prepareExport is called with the id on a
                                        // background thread.
                                        DialogUtils.makeToast(getApplicationContext(), getString(R.string.investigation_canceled), Toast.LENGTH_SHORT).show();
                                        durationView.setText(getString(R.string.export_Duration)
                                                + " " + String.format(getResources().getConfiguration().locale, "%02d:%02d",
                                                TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1)));
                                        errorView.setVisibility(View.GONE);
                                        progressBar.setVisibility(ViewGroup.GONE);
                                        investigateButton.setText(R.string.investigation_create);
                                        handler.removeMessages(MSG_REFRESH_STATE);

                                        // The id is copied before investigationId is cleared
                                        // below, so the thread still gets it.
                                        final String inv = investigationId;
                                        final String threadName = "Delete investigation... " + inv;
                                        new Thread(threadName) {
                                            @Override
                                            public void run() {
                                                getMainApp().prepareExport(inv);
                                            }
                                        }.start();
                                    }
                                    // Cleared in both cases, so the next click creates a new
                                    // investigation.
                                    investigationId = null;
                                }
                            }
                        }
                    }
                }
            );
		}

		// The stored camera thumbnail fills both images until the first frame arrives; any error
		// while setting it is ignored.
		Bitmap cameraThumbnail = getMainApp().loadThumbnail(cameraId);
		if ( cameraThumbnail  != null) {
			try {
				fromImage.setImageBitmap(cameraThumbnail);
				toImage.setImageBitmap(cameraThumbnail);
			} catch (Throwable error) {};
		}

		// Looked up after the listeners are attached; they only read it when clicked, by which
		// time it is set.
		progressBar = (ProgressBar) findViewById(R.id.investigationProgressbar);

		// Applies the spacing for the starting orientation; onConfigurationChanged repeats this on
		// later changes.
		updateOrientationLayout(getResources().getConfiguration().orientation);

	}

    //
    // Creating the menu of the Investigation activity
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds no items of its own; the menu is whatever the base class builds.
        boolean value = super.onCreateOptionsMenu(menu);

        return value;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The Up button finishes the activity, and the item is still passed to the base class
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes this screen.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateOrientationLayout(int newOrientation) {
		// Landscape shows the spacers beside each image and hides the shared one; portrait does
		// the reverse. Any other orientation value leaves visibility unchanged.
		if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.space).setVisibility(View.GONE);
			findViewById(R.id.fromSpace).setVisibility(View.VISIBLE);
			findViewById(R.id.toSpace).setVisibility(View.VISIBLE);
		} else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.space).setVisibility(View.VISIBLE);
			findViewById(R.id.fromSpace).setVisibility(View.GONE);
			findViewById(R.id.toSpace).setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientationLayout(newConfig.orientation);
	}

	/**
	 * Opens one stream at a time: a non-null videoId means one is already open, and
	 * stopVideoStreams clears it so this can run again.
	 */
	private void requestVideoStreams() {
		if (videoId != null) {
			return;
		}

		// Request the video stream for the incoming camera id.
		final String threadName = "Request video streams, create investigation";
		new Thread(threadName) {
			public void run() {
				// The requested stream size is fromImage's current size in pixels.
				final int width = fromImage.getWidth();
				final int height = fromImage.getHeight();

				final String purpose = "Playback";
				final boolean multicast = false;
				final String videoTitle = ", create investigation";
				final HashMap<String, Object> videoInfo;
				// A zero start time requests a scaled stream with no time. Otherwise playback
				// starts at fromTime, and the reply also says which export formats are allowed.
				if (fromTime == 0) {
					videoInfo = getMainApp().requestScaledVideoStream(cameraId, null, width, height, purpose, multicast, videoTitle);
				} else {
					final HashMap<String, String> outputParams = new HashMap<>();
					outputParams.put("DestWidth", Integer.toString(width));
					outputParams.put("DestHeight", Integer.toString(height));
					outputParams.put("Time", Long.toString(fromTime));
					videoInfo = getMainApp().requestVideoStream(cameraId, null, outputParams, purpose, multicast, videoTitle);

					if (videoInfo != null) {
						Boolean aviAvailable = (Boolean) videoInfo.get("ExportAvi");
						if (aviAvailable != null) {
							exportAvi = aviAvailable;
						}

						Boolean jpegAvailable = (Boolean) videoInfo.get("ExportJpeg");
						if (jpegAvailable != null) {
							exportJpeg = jpegAvailable;
						}
					}
				}

				if (videoInfo != null) {
					videoId = (String) videoInfo.get("VideoId");
				}

				// When no channel is found for the id, the error message stops streams. Otherwise
				// this activity receives frames through onMessage and the donut overlay is hidden.
				CameraVideoStream videoStream = getMainApp().getVideoChannel(videoId);
				if (videoStream == null) {
					Logger.error(logTag, "From Video Thread has not been created!!!");
					handler.sendEmptyMessage(MSG_VIDEO_ERROR);
				} else {
					videoStream.addMessageCallback(CreateInvestigationActivity.this);
					handler.sendEmptyMessage(MSG_HIDE_DONUT);
				}
			}
		}.start();
	}
	
	private void stopVideoStreams() {
        try {
            // Clearing the id before the thread starts lets requestVideoStreams open a fresh
            // stream on resume or reconnect.
            final String stoppedId = videoId;
            videoId = null;
            final String threadName = "Stop video streams, create investigation";
            // stopVideo runs on its own thread so onPause and the handler do not block the UI
            // thread on the server call.
            new Thread(threadName) {
                public void run() {
                    if (stoppedId != null) {
                        getMainApp().stopVideo(stoppedId);
                    }
                }
            }.start();
        } catch (final Exception e) {
            Log.w(logTag, "Exception while stopping video", e);
        }

	}

	@Override
	public void onPause() {
		super.onPause();
		// Connectivity events stop reaching the handler while paused; onResume registers it again.
		ConnectivityStateReceiver.unregisterHandler(handler);
		stopVideoStreams();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Usually runs after onPause has already cleared videoId, so the thread it starts does
		// nothing. Pending progress polls are dropped here.
		stopVideoStreams();
		handler.removeMessages(MSG_REFRESH_STATE);
	}

	@Override
	public void onResume() {
		super.onResume();

        // Makes this activity the app's current one.
        if (getMainApp().getCurrentActivity() != this) {
            getMainApp().setCurrentActivity(this);
        }

		Logger.info(logTag, "onResume(): ...");
		ConnectivityStateReceiver.registerHandler(handler);

		// When online: with no investigation the UI returns to its create state, with the donut
		// shown until a stream is open; with one, a poll refreshes its progress.
		if (getConnectionWatcher().isOnlineAndConnected() ) {
			if (investigationId == null) {
				if (donutLayer != null && videoId == null) {
					donutLayer.setVisibility(ViewGroup.VISIBLE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ViewGroup.GONE);
				}
				if (investigateButton != null) {
					investigateButton.setText(R.string.investigation_create);
				}
			} else {
				handler.sendEmptyMessage(MSG_REFRESH_STATE); // Refresh investigation's state
			}
		}
		
		// Called whether or not the device is online; the videoId guard prevents a second stream.
		requestVideoStreams();
	}

	@Override
	public void onMessage(FrameMessage2 message) {
		// Frames with no image data are skipped, so only real pictures set the interval ends.
		if (message == null || message.getImageData() == null || message.getImageSize() <= 0) {
			return; // no image in this frame
		}

        // The offset is updated before either end is set, so the date text uses the offset for
        // this frame's day.
        updateTimeOffset(message.getTimestamp());

        boolean needUpdate = false;

		// Each pending end is taken once from the next frame, and then the flag clears. E.g. after
		// the From dialog seeks, that frame's timestamp becomes fromTime and toTime is kept.
		if (fromPending) {
			fromPending = false;
            fromTime = message.getTimestamp();
			// The date text is posted to the UI thread; the image view is given the frame
			// directly.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDateText(fromTime, fromDateView);
				}
			});
			
			fromImage.onMessage(message);
            needUpdate = true;
		}
        
        if (toPending) {
			toPending = false;
            toTime = message.getTimestamp();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDateText(toTime, toDateView);
				}
			});
			toImage.onMessage(message);
			needUpdate = true;
		}

        // Duration and button state are refreshed only when an end changed.
        if (needUpdate) {
		    updateDurationUi();
        }
	}

    private void updateDurationUi() {
        // Computed from the current ends before the UI update is posted.
        durationMillis = toTime - fromTime;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final boolean value;

                // With investigation support the interval must be at least 4000 ms; e.g. 3999 ms
                // disables the button and shows the minimum-duration message. Without it, zero
                // length needs JPEG export, positive length needs AVI, and negative length
                // disables the button.
                if (getMainApp().getSession().supportsInvestigations()) {
                    if (durationMillis >= 4000) {
                        errorView.setVisibility(View.GONE);
                        value = true;
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(R.string.investigation_min_duration);
                        value = false;
                    }
                } else {
                    if (durationMillis == 0)
                        value = exportJpeg;
                    else if (durationMillis > 0 )
                        value = exportAvi;
                    else
                        value = false;
                }

                investigateButton.setEnabled(value);
                // Shows minutes and seconds, each taken modulo 60, so hours are dropped; e.g.
                // 3725000 ms is 62 min 5 s and displays as 02:05.
                durationView.setText(getString(R.string.export_Duration)
                        + " " + String.format(getResources().getConfiguration().locale, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1)));
            }
        });
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// Runs before each showing of a managed dialog, so the slider opens at the current end
		// rather than the time it was built with.
		if (dialog instanceof com.googlecode.android.widgets.DateSlider.DateTimeSlider) {
			long time = 0;
			if (id == DIALOG_FROM) {
				time = fromTime;
			} else if (id == DIALOG_TO) {
				time = toTime;
			}
			
			com.googlecode.android.widgets.DateSlider.DateTimeSlider d = (com.googlecode.android.widgets.DateSlider.DateTimeSlider) dialog;
			// A UTC calendar with the offset added, matching setDateText, so the slider shows the
			// same wall time as the labels.
			Calendar c = Calendar.getInstance(timeZone);
			c.setTimeInMillis(time + timeZoneOffset);
			d.setTime(c);

	        Display display =  ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        // The dialog width is the shorter screen side, so it fits in either orientation.
	        final int minimumSize = display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight();  
	        d.getWindow().setLayout(minimumSize, WindowManager.LayoutParams.WRAP_CONTENT); 
		}

	}
	
	/**
	 * Ids for showDialog. onCreateDialog builds each slider once, and onPrepareDialog resets its
	 * time before every showing.
	 */
	private final int DIALOG_FROM = 1;
	private final int DIALOG_TO = 2;
	@Override
	protected Dialog onCreateDialog(int id) {

		// The initial time is now, shifted to local wall time; onPrepareDialog replaces it with
		// the chosen end before display.
		Calendar c = Calendar.getInstance(timeZone);
		c.setTimeInMillis(c.getTimeInMillis() + timeZoneOffset);
		if (id == DIALOG_FROM) {
			com.googlecode.android.widgets.DateSlider.DateTimeSlider d = new com.googlecode.android.widgets.DateSlider.DateTimeSlider(this, new com.googlecode.android.widgets.DateSlider.DateSlider.OnDateSetListener() {
				public void onDateSet(com.googlecode.android.widgets.DateSlider.DateSlider slider, Calendar selectedDate) {
					Date d = selectedDate.getTime();
					// Subtracting the offset turns the slider's wall time back into a UTC
					// timestamp. The start is clamped so it is no later than toTime.
					long selectedTime = d.getTime() - timeZoneOffset;

					if (selectedTime > toTime)
						selectedTime = toTime;
                    // fromTime is not set here. The pending flag makes the next frame after the
                    // seek supply it, so it matches a real frame.
                    fromPending = true;
					seekVideo(selectedTime);
				}
			}, c);

			return d;
		} else if (id == DIALOG_TO) {
			com.googlecode.android.widgets.DateSlider.DateTimeSlider d = new com.googlecode.android.widgets.DateSlider.DateTimeSlider(this, new com.googlecode.android.widgets.DateSlider.DateSlider.OnDateSetListener() {
				public void onDateSet(com.googlecode.android.widgets.DateSlider.DateSlider slider, Calendar selectedDate) {
					Date d = selectedDate.getTime();
					long selectedTime = d.getTime() - timeZoneOffset;

					// The end is clamped so it is no earlier than fromTime, then taken from the
					// next frame in the same way.
					if (selectedTime < fromTime)
						selectedTime = fromTime;
                    toPending = true;
					seekVideo(selectedTime);
				}
			}, c);
			
			return d;
		}

		return super.onCreateDialog(id);
	}

    //
    // This handler is used to process incoming Investigation messages.
    //
    private Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // A lost connection shows the donut, stops polling and closes the stream; a
                // restored one reopens the stream and polls again.
                case MSG_CONNECTION_LOST:
                    if (donutLayer != null) {
                        donutLayer.setVisibility(View.VISIBLE);
                    }
                    handler.removeMessages(MSG_REFRESH_STATE);
                    stopVideoStreams();
                    break;

                case MSG_CONNECTION_RESTORED:
                    requestVideoStreams();
                    handler.sendEmptyMessage(MSG_REFRESH_STATE);
                    break;

                // Reached once creation has produced an id. It switches the UI to progress mode
                // with a Cancel button and starts polling.
                case MSG_START_PROGRESS:
                    durationView.setText(getString(R.string.investigation_creating));
                    errorView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    investigateButton.setText(R.string.investigation_cancel);
                    refreshInvestigationState();
                    break;

                // Stream setup failed. stopVideoStreams clears videoId, so the next resume or
                // reconnect tries again.
                case MSG_VIDEO_ERROR:
                {
                    Logger.error(logTag, "Problems while creating videos...");
                    stopVideoStreams();
                }
                break;

                case MSG_HIDE_DONUT:
                {
					if (donutLayer != null) {
						donutLayer.setVisibility(ViewGroup.GONE);
					}
				}
				break;

                case MSG_REFRESH_STATE:
                    refreshInvestigationState();
                    break;

                // Handles both ends of creation. A String obj is the error text of a failed
                // investigation: the UI resets and prepareExport is called with the id on a
                // background thread. No obj means completion, marked by progress 101 so the button
                // opens the result.
                case MSG_FAILED:
                    if (msg.obj != null && msg.obj instanceof String) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        durationView.setText(getString(R.string.investigation_failed));
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText((String) msg.obj);
                        investigateButton.setText(getString(R.string.investigation_create));

                        // Delete the investigation
                        final String inv = investigationId;
                        final String threadName = "Delete investigation... " + inv;
                        new Thread(threadName) {
                            @Override
                            public void run() {
                                getMainApp().prepareExport(inv);
                            }
                        }.start();

                        investigationId = null;

                    } else {
                        // Investigation is done
                        durationView.setText(getString(R.string.investigation_completed));
                        progressBar.setProgress(101);
                        investigateButton.setText(getString(R.string.investigation_open));
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    //
    // Use to refresh the Investigation State.
    //
    private void refreshInvestigationState() {

        // Does nothing when not connected; MSG_CONNECTION_RESTORED starts a new poll later.
        if (ConnectionManager.isConnected()) {
            // Set up the thread that allows to get more information about the given investigation
            final String threadName = "Thread refreshing current investigation state";
            new Thread(threadName) {
                @Override
                public void run() {

                    SearchResult searchResult = null;

                    try {
                        Logger.info(logTag, "Refresh current investigation: " + investigationId);

                        //
                        // The actual refresh of the current Investigation state.
                        //
                        List<SearchResult> res = getMainApp().getExports(investigationId, false);
                        // Only the first result is used. An empty list throws here and, like any
                        // exception in this thread, is caught below, which ends polling.
                        if (res != null) {
                            searchResult = res.get(0);
                        }

                        //
                        // This is an updated Investigation Item..
                        //
                        if (searchResult != null) {
                            // Status 0 to 100 is percent done; 101 is completion, sent as
                            // MSG_FAILED with no obj; a negative value is an error code. Any value
                            // above 101 ends polling without a UI change.
                            final int percentCompleted = searchResult.getStatus();

                            if (percentCompleted >= 0 && percentCompleted <= 100) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(percentCompleted);
                                    }
                                });

                                // Polling repeats every 2400 ms only while a video stream is open.
                                // Stopping streams ends it, and onResume or a reconnect starts it
                                // again.
                                if (videoId != null) {
                                    // Poll again in 2.4 seconds
                                    handler.sendEmptyMessageDelayed(MSG_REFRESH_STATE, 2400);
                                }
                            } else if (percentCompleted == 101) {
                                // Investigation done
                                handler.sendEmptyMessage(MSG_FAILED);
                            } else if (percentCompleted < 0) {
                                // Investigation failed
                                final int res1 = ErrorMessages.getErrorMessageId(percentCompleted);
                                // The negative status is mapped to a string resource, and that
                                // text goes in obj to mark failure.
                                Message msg = new Message();
                                msg.what = MSG_FAILED;
                                msg.obj = getString(res1);
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (final Exception e) {
                        // We will just not ask again.
                    }
                }
            }.start();
        }
    }

	/**
	 * The new position is sent as a Time command with the milliseconds as a decimal string. The
	 * ends change only when frames from the new position reach onMessage.
	 */
	private void seekVideo(final long time) {
		final String value = Long.toString(time);
		Logger.info(logTag, "Seek to time: " + time + " (" + fromTime + ", " + toTime + ")");
		final String threadName = "Seek investigation video " + videoId;
		new Thread(threadName) {
			public void run() {
				getMainApp().sendCommand(videoId, "Time", value);
			}
		}.start();
	}
	
	/**
	 * Formats time plus timeZoneOffset in UTC: the time, a newline, then the locale's medium date.
	 * A null view is skipped.
	 */
	private void setDateText(long time, TextView textView) {
		Date d = new Date(time + timeZoneOffset);
		if (textView != null) {
			StringBuffer buffer = new StringBuffer();
			DateFormat formatter = DateFormat.getTimeInstance();
			formatter.setTimeZone(timeZone);
			buffer = formatter.format(d, buffer, fieldPosition);
			buffer.append("\n");
			formatter = android.text.format.DateFormat.getMediumDateFormat(this);
			formatter.setTimeZone(timeZone);
			formatter.format(d, buffer, fieldPosition);
			textView.setText(buffer); 
		}
	}
	
	private void updateTimeOffset(long filterDate) {
        // The absolute difference counts backward seeks too. E.g. with lastTimestamp 10000, a
        // frame at 14999 is skipped and one at 15000 recomputes.
        if (Math.abs(filterDate - lastTimestamp) < 5000) {
            // recompute the offset at most once per 5 seconds of stream time
            return;
        }
        lastTimestamp = filterDate;
        // The calendar uses the default zone, so year, month and day are the frame's device-local
        // date.
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(filterDate);
        TimeZone tz = TimeZone.getDefault();
        // Era 1 is AD, and the final 0 asks for the offset at local midnight, so the result is the
        // offset in force at the start of that local day.
        timeZoneOffset = tz.getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), 0);
	}
}
