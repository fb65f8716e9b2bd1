/*
 * Plays back one camera's recording limited to an investigation's start and end times, optionally
 * with a recordings timeline and a live picture-in-picture view. onCreate reads the range, the
 * starting time and the playing direction from the intent, picks a seek type and moves an
 * out-of-range starting time into the range; fetchStreamInfo then sends these values as stream
 * request parameters. Each frame goes through handleFrame, which pauses and seeks back when a
 * timestamp leaves the range and otherwise moves the timeline marker. Stream status codes reach
 * PlaybackEventListener, installed in onResume, which handles three codes itself and passes the
 * rest to the callback it replaced. reopenWithState relaunches this activity for a neighbouring
 * camera with the same range and the current time.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvoza.mobile.R;
import com.velvoza.mobile.RecordingTimeline;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single camera playback activity for investigations.
 */
public class InvestigationCameraPreviewActivity extends PlaybackActivity {
	/**
	 * Sent as the InvestigationId stream parameter and with audio playback; an absent extra leaves
	 * it null, which fetchStreamInfo sends as an empty string.
	 */
	private String investigationId;
	/**
	 * The range bounds are in the same units as frame timestamps, because handleFrame compares
	 * them directly; both default to 0 when the extra is absent.
	 */
	private long cameraStartTime;
	private long cameraEndTime;
	private boolean showRecords;
	private boolean showLivePiP;

	private LinearLayout recordsLayout;
	private View recordsMarker;

	/**
	 * These flags record that a boundary seek was already issued, so a run of out-of-range frames
	 * shows the toast and seeks only once; reaching the opposite side clears the other flag and
	 * shows the no-recordings toast instead.
	 */
	private boolean startReached = false;
	private boolean endReached = false;
	/**
	 * True while the requested start time lay inside the range and the first status 55 has not
	 * been handled yet; it decides whether that status retries with a seek or reports no
	 * recordings.
	 */
	private boolean timeInRange = false;
	/**
	 * Its sign is the direction the previous screen was playing in (see reopenWithState); 0 when
	 * it was not playing.
	 */
	private int playbackDirection = 0;
	private long updateTime = 0;
	private String seekType = "Time";

	/**
	 * The callback that was installed before onResume replaced it; PlaybackEventListener forwards
	 * the statuses it does not handle to it.
	 */
	private AbstractVideoActivity.StreamCallback playbackListener = null;
	/**
	 * Set on the UI thread by status 53 or 54 and consumed, then reset to 0, by the last runnable
	 * in onStreamStatus; 0 means nothing pending.
	 */
	private long pendingMarkerTime = 0;
	/**
	 * Limits the no-recordings toast for status 55 to one showing.
	 */
	private boolean noRecordingsShown = false;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent bundle = getIntent();
		getSupportActionBar().setTitle(bundle.getStringExtra("CameraName"));

		investigationId = bundle.getStringExtra("InvestigationId");
		cameraStartTime = bundle.getLongExtra("CameraStartTime", 0);
		cameraEndTime = bundle.getLongExtra("CameraEndTime", 0);
		showRecords = bundle.getBooleanExtra("CameraShowRecords", false);
		showLivePiP = bundle.getBooleanExtra("CameraShowLivePiP", false);
		updateTime = bundle.getLongExtra("CameraUpdateTime", 0);
		playbackDirection = bundle.getIntExtra("CameraPlayback", 0);

		// A range of nonzero length with a known direction asks for the nearest frame on that
		// side, e.g. direction -1 gives TimeOrBefore; otherwise the seek is an exact Time.
		seekType = cameraStartTime != cameraEndTime && playbackDirection != 0 ? (playbackDirection < 0 ? "TimeOrBefore" : "TimeOrAfter") : "Time";
		timeInRange = true;

		View btn = findViewById(R.id.button_screenShot);
		btn.setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayout).setEnabled(false);

		// A start time outside the range, such as 0 when the extra is absent, becomes the range
		// start with a TimeOrAfter seek, and timeInRange false makes a later status 55 report no
		// recordings instead of seeking again.
		if (updateTime < cameraStartTime || updateTime > cameraEndTime) {
			updateTime = cameraStartTime;
			seekType = "TimeOrAfter";
			playbackDirection = 0;
			timeInRange = false;
		}

		// check if show records timeline
		if (showRecords) {
			// The handler gets message 2 only after the fetch completes, on every outcome, so that
			// step waits for the recordings query.
			RecordingTimeline.fetchRecordings(getMainApp(), cameraId, investigationId, cameraStartTime, cameraEndTime, new RecordingTimeline.RecordingsListener() {
				@Override
				public void onRecordingsFetched(ErrorInfo error, ArrayList<RecentHistoryDialog.RecordHistoryItem> recordsList) {
					// An error or an empty list skips the timeline; recordsLayout then stays null,
					// which updateRecordMarker, showToolbar and hideToolbar all check.
					if (error == null && recordsList.size() != 0) {
						// create timeline
						final View timeline = RecordingTimeline.createTimelineView(InvestigationCameraPreviewActivity.this, cameraStartTime, cameraEndTime, recordsList);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								cameraReady = true;
								handler.sendEmptyMessage(2);
								timeline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								recordsLayout = (LinearLayout) findViewById(R.id.playbackRecordsSpread);
								recordsLayout.addView(timeline);
								recordsLayout.setVisibility(View.VISIBLE);
							}
						});
					} else {
						cameraReady = true;
						handler.sendEmptyMessage(2);
					}
				}
		    });
			// The marker is looked up here but is only made visible by updateRecordMarker once the
			// timeline is shown.
			recordsMarker = findViewById(R.id.playbackRecordsMarker);
		} else {
			cameraReady = true;
			handler.sendEmptyMessage(2);
		}

		findViewById(R.id.playbackButtons).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the previously installed callback so the statuses PlaybackEventListener does not
		// handle still reach it.
		if (callback != null) {
			playbackListener = callback;
		}
		callback = new PlaybackEventListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing it stops the forwarding of unhandled statuses while paused.
		playbackListener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle home press
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initLiveView(int left, int top, int displayWidth) {
		if (showLivePiP) {
			super.initLiveView(left, top, displayWidth);
		}
	}

	@Override
	public boolean canTurnAudioOn() {
		// Audio is requested only when the controller exists and is idle, tagged with the
		// investigation id; the return tells the caller whether it was requested.
		if (audioController != null && audioController.isIdle()) {
			audioController.playVideo(videoId, investigationId);
			return true;
		}
		return false;
	}
	
	@Override
	protected HashMap<String, Object> fetchStreamInfo(String host, String stream, HashMap<String, String> list, String streamType, boolean previewPlayback, String hosts) {
		// The investigation parameters go into the caller's map before requestVideoStream, so the
		// seek type and time chosen in onCreate decide where the stream opens.
		list.put("InvestigationId", investigationId != null ? investigationId : "");
		list.put("ForcePlaybackFromExport", "Yes");
		list.put("SeekType", seekType);
		list.put("Time", Long.toString(updateTime));

		return getMainApp().requestVideoStream(host, stream, list, streamType, previewPlayback, hosts);
	}

	@Override
	public void onMessage(FrameMessage2 msg) {
		setVideoType(msg.getVideoType());
		handleFrame(msg);
	}

	/**
	 * Frames within 4000 of the range start only move the marker and skip the range checks, e.g.
	 * with start 100000 a frame at 97000 differs by 3000 and counts as in range.
	 */
	public void handleFrame(final FrameMessage2 msg) {
		super.onMessage(msg);
		if (msg != null && msg.getFrameData() != null) {
			long time = msg.getTimestamp();
			if (Math.abs(time - cameraStartTime) < 4000)
			{
				updateRecordMarker(time);
				return;
			}
				
			// Before the range the view is blanked; the first such frame seeks to the start, but
			// if the end had been hit it shows no recordings instead, and playback is paused
			// either way.
			if (time < cameraStartTime) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videoView.setImageResource(android.R.color.transparent);
					}
				});
				if (endReached) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
						}
					});	
					endReached = false;
				} else if (!startReached){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_startReached), Toast.LENGTH_SHORT).show();
							showToolbar();
						}
					});	
					seekTo(5, cameraStartTime);
					startReached = true;
				}
				setPlaybackSpeed(0.0);
				handleStreamResponse();
				return;
			} else if (time > cameraEndTime) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videoView.setImageResource(android.R.color.transparent);
					}
				});
				if (startReached) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
						}
					});	
					startReached = false;
				} else	if (!endReached) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_endReached), Toast.LENGTH_SHORT).show();
							showToolbar();
						}
					});	
					seekTo(6, cameraEndTime);
					endReached = true;
					setPlaybackSpeed(0.0);
					handleStreamResponse();
				}
				return;
			} else {
				// Back in range both boundary flags reset, so the next exit seeks again.
				startReached = false;
				endReached = false;
				timeInRange = false;
			}
			updateRecordMarker(time);
		}
	}

	/*
	 * Updates position of the marker on the record timeline
	 */
	private void updateRecordMarker(final long time) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (showRecords && recordsLayout != null && recordsLayout.getVisibility() == View.VISIBLE) {
					if (recordsMarker.getVisibility() != View.VISIBLE) { 
						recordsMarker.setVisibility(View.VISIBLE);
					}
					// The marker's left edge maps time linearly over the width left after the
					// marker's own width, e.g. range 0 to 1000, time 250, layout 500 and marker 20
					// give x = 0.25 * 480 = 120.
					float fraction = ((float) (time - cameraStartTime) / (float) (cameraEndTime - cameraStartTime));
					float targetX = fraction *  (recordsLayout.getWidth() -  recordsMarker.getWidth());
					
					recordsMarker.setX(targetX);	
				}
			}
		});
	}
	
	@Override
	public void reopenWithState(boolean forward) {
		// With fewer than two cameras there is nothing to switch to.
		if (cameraCount < 2) {
			return;
		}

		int newPos = nextCameraIndex(forward, cameraCurrent, cameraCount);

		animateSlideOut(videoView, forward);
		stopVideoStream();
		// The new instance gets the same range and options plus the current playback time, so it
		// resumes the same moment on the next camera.
		Intent bundle = new Intent(this, InvestigationCameraPreviewActivity.class);
		if (doNotKeepActivity)
			bundle.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		bundle.putExtras(buildCameraBundle(true, newPos));
		bundle.putExtra("InvestigationId", investigationId);
		bundle.putExtra("CameraStartTime", cameraStartTime);
		bundle.putExtra("CameraEndTime", cameraEndTime);
		bundle.putExtra("CameraShowLivePiP", showLivePiP);
		bundle.putExtra("CameraShowRecords", showRecords);
		bundle.putExtra("CameraUpdateTime", currentTime);
		// The direction is ±1 from isPlayingForward() only when isPlaying() returns true.
		// Otherwise it is 0, which makes the next onCreate use an exact "Time" seek.
		bundle.putExtra("CameraPlayback", isPlaying() ? (isPlayingForward() ? 1 : -1) : 0);

		startActivityForResult(bundle, 999);
	}
	
	@Override
	void showToolbar() {
		super.showToolbar();
		// The timeline fades in with the toolbar only when it exists; the listener clears both
		// animations when the fade ends.
		if (!toolbarHidden || recordsLayout == null) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				recordsLayout.clearAnimation();
				recordsMarker.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		recordsLayout.setVisibility(View.VISIBLE);
		recordsMarker.setVisibility(View.VISIBLE);
		recordsLayout.startAnimation(anim);
		recordsMarker.startAnimation(anim);
	}
	
	@Override
	void hideToolbar() {
		super.hideToolbar();
		// The timeline and marker are hidden along with the toolbar when the timeline exists.
		if (!toolbarHidden && recordsLayout != null) {
			recordsLayout.setVisibility(View.GONE);
			recordsMarker.setVisibility(View.GONE);
		}
	}

	/**
	 * Statuses 53, 54 and 55 are handled here and all others are forwarded; afterwards every
	 * status pauses playback, calls handleStreamResponse and posts a runnable that shows the
	 * toolbar.
	 */
	protected class PlaybackEventListener implements AbstractVideoActivity.StreamCallback {
		@Override
		public void onStreamStatus(int status) {
			switch (status) {
			case 54:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_endReached), Toast.LENGTH_SHORT).show();
						// Only the boundary is stored here; because this runnable is posted before
						// the final one in onStreamStatus, that one moves the marker to this
						// value.
						pendingMarkerTime = cameraEndTime;
					}
				});
				break;
			case 53:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_startReached), Toast.LENGTH_SHORT).show();
						pendingMarkerTime = cameraStartTime;
					}
				});
				break;
			case 55:
				// While the requested time was in range, status 55 retries once with a seek at
				// updateTime chosen by direction, setting the matching boundary flag so
				// handleFrame does not seek again; afterwards it shows the no-recordings toast
				// once.
				if (timeInRange) {
					if (playbackDirection > 0) {
						endReached = true;
						seekTo(6, updateTime);
					} else if (playbackDirection < 0) {
						startReached = true;
						seekTo(5, updateTime);
					} else {
						seekTo(4, updateTime);
					}
					timeInRange = false;
				} else if (!noRecordingsShown) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoView.setImageResource(android.R.color.transparent);
							DialogUtils.makeToast(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
							noRecordingsShown = true;
						}
					});				
				}
				break;
			default:
				if (playbackListener != null) {
					playbackListener.onStreamStatus(status);
				}
			}
			setPlaybackSpeed(0.0);
			handleStreamResponse();
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showToolbar();
					if (pendingMarkerTime != 0) {
						updateRecordMarker(pendingMarkerTime);
						pendingMarkerTime = 0;
					}
				}
			});
		}
	}

	/**
	 * No menu items are added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
