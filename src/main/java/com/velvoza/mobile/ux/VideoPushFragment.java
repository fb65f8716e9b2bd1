/*
 * Runs the video push screen: it shows a CameraX preview and, while a push is active, encodes each
 * analyzed camera frame as JPEG and posts it over an HTTP or HTTPS transport under a video id
 * obtained from the application. Starting a push runs startVideoPush, then requestStream on a
 * worker thread, then startStreaming, which sets the streaming flag that FrameAnalyzer and
 * handleFrame check before sending each frame. Stopping clears that flag, closes the transport,
 * and releases the server channel on another thread. The fields streaming, videoId,
 * streamConnection and jpegQuality are shared between the UI thread, worker threads and the single
 * analyzer thread. The camera is bound after a permission check in onResume and unbound in
 * onPause, which also stops the push; LocationTracker fixes ride along in each frame, and a
 * connectivity handler stops streaming on disconnect and restarts it on reconnect.
 */
package com.velvoza.mobile.ux;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.AudioPushIcon;
import com.velvoza.mobile.R;
import com.velvoza.mobile.upload.UploadTask;
import com.velvoza.mobile.network.VideoStream;
import com.velvoza.mobile.preferences.Preference;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.HttpTransport;
import com.velvoza.xpmobilesdk.communication.HttpsTransport;
import com.velvoza.xpmobilesdk.communication.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class VideoPushFragment extends Fragment {
	private static final String TAG = "aj";
	
	/**
	 * Starting and highest JPEG quality; QualityAdapter steps it down by 5 to no lower than 19
	 * (89, 84, ... 24, 19) and back up by 5 to no higher than 89.
	 */
	private final int defaultJpegQuality = 89;
	/**
	 * Ordered from largest to smallest; the index saved under the CameraResolution preference
	 * selects an entry, and bindCamera falls back to index 3 (640x480) for any out-of-range index.
	 */
	private static final Size[] resolutions = {
			new Size(1920, 1080),
			new Size(1280, 720),
			new Size(800, 600),
			new Size(640, 480)
	};
			
	private MainApplication app = null; 											// Current application
	
	private AppCompatActivity activity = null; 													// Current Activity
	private TextureView cameraPreview = null; 										// Camera preview
	private FrameLayout previewPage = null; 										// Streaming page
	private Button videoPushButton = null; 											// Start video push button
	private View bookmarkView = null; 												// Bookmark view
	/**
	 * Written from the UI, worker and analyzer threads; handleFrame drops every frame while it is
	 * false, and only startStreaming sets it to true, and only when a videoId is present.
	 */
	private boolean streaming = false; 												// Streaming on/off, used to notify video stream loop
	/**
	 * 36-byte block written at the start of every frame buffer, ahead of any location data and the
	 * JPEG bytes.
	 */
	private byte[] frameHeader = new byte[36];										// Frame header
	private int frameCount = 0;														// Count current frame
    /**
     * Holds the bytes of the frame being sent; it is cleared after each send and by stopStreaming
     * and unbindCamera.
     */
    private byte[] lastFrame;														// Binary buffer with last frame
	private boolean adaptiveQuality;												// Try to adapt quality to current connection quality
	private QualityAdapter qualityAdapter;											// Quality adapter
	private int jpegQuality = defaultJpegQuality;									// Frame quality
	/**
	 * The user-level push state, kept separate from streaming: a disconnect clears streaming but
	 * leaves this true, which lets the reconnection handler call requestStream again.
	 */
	private boolean pushActive = false; 											// Is push active
	/**
	 * Null means requestStream must ask the server for a new id; it is cleared when a push stops,
	 * on a refused or reset connection, and after repeated bad requests, while a plain disconnect
	 * keeps it so the same id is reused.
	 */
	private String videoId = null; 													// Allocated video id 
	private VideoStream videoStream = null; 										// Video stream manager
	private MainApplication.ConnectionSession session = null; 						// Connection session
    private Transport streamConnection = null; 										// Video stream Transport
    private TextView fpsView = null;												// View with current FPS
    private FpsCounter fpsCounter = null;											// FPS counter
    private double lastFps = 0;														// Last FPS refreshed on screen
    private ImageView locationIcon = null;
    private LocationTracker locationTracker = null;								// GPS and Network location tracker
    private boolean showLocation;
    private AudioPushIcon audioIcon=null;
    
    private AppCompatImageButton pushStateButton=null;

    private AppCompatImageButton switchCameraButton=null; 						// Switch camera icon, shown only when the device has dual cameras (front & back)
	private boolean locationEnabled;											// Location is enabled for this stream by the server
	/**
	 * Reset to 0 by every requestStream call, so it counts Bad Request replies since the last
	 * stream request.
	 */
	private int badRequestCount = 0;											// Bad Request from server occurrence count
	private ConnectionBannerManager networkMonitor;
	/**
	 * Keeps onResume from issuing a second permission request while the system dialog is open;
	 * onRequestPermissionsResult clears it.
	 */
	private boolean permissionRequested = false;								// Camera And Location Permissions are requested/not requested

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment requires an AppCompatActivity host, because the cast fails for any other
		// activity type.
		activity = (AppCompatActivity) getActivity();
		app = (MainApplication) activity.getApplication();
		session = app.getSession();
		pushActive = false;
		
		setHasOptionsMenu(true);
		// When keep-alive is configured the screen stays on for the whole fragment, and
		// stopVideoPush leaves the flag set in that case.
		if (app.isKeepAlive())
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		networkMonitor = ConnectionBannerManager.getInstance(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Installs the layout's toolbar as the action bar so the title and up button below apply
        // to it.
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.action_bar));

		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getString(R.string.tab_videoPush));

        locationIcon = (ImageView)activity.findViewById(R.id.location_icon);
		videoPushButton = (Button) activity.findViewById(R.id.button_videoPush);
		pushStateButton = activity.findViewById(R.id.button_videoPushImageView);
		switchCameraButton = activity.findViewById(R.id.button_switch_camera);
		pushStateButton.setImageResource(R.drawable.ic_vpush_stop_state);

			cameraPreview = activity.findViewById(R.id.camera_preview);//TextureView

		audioIcon=(AudioPushIcon) activity.findViewById(R.id.btnAudioPush);
		// fpsView is looked up only when logging is enabled and stays null otherwise, so every
		// later use checks it for null.
		if (Logger.isEnabled()) {
			fpsView = (TextView) activity.findViewById(R.id.fpsView);
			fpsView.setText("");
		}

		// Add switch camera icon when the device has dual cameras (front & back)
		if(hasFrontAndBackCamera()) {
			switchCameraButton.setVisibility(View.VISIBLE);
			switchCameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Unbinds the camera, flips the FrontCamera preference, then recreates the
					// fragment so that startCamera reads the new facing during the new fragment's
					// onResume.
					unbindCamera();
					SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
					boolean cameraFacing = prefs.getBoolean("FrontCamera", false);
					if (cameraFacing) 
						prefs.edit().putBoolean("FrontCamera", false).commit();
					else
						prefs.edit().putBoolean("FrontCamera", true).commit();
					if (VideoPushFragment.this.activity instanceof VideoPushActivity)
						((VideoPushActivity) VideoPushFragment.this.activity).replaceVideoFragment();
					else { // the main screen's section: the same swap in its container
						// The container id is read before removal; commitNow removes this fragment
						// synchronously, so it is gone before the replacement is added to the same
						// container.
						int container = getId();
						androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
						manager.beginTransaction().remove(VideoPushFragment.this).commitNow();
						manager.beginTransaction().add(container, new VideoPushFragment()).commit();
					}
				}
			});
		}

		//audioPush
		if (app!=null && app.getSession()!=null && !app.getSession().supportsVideoPushAudio()) {
			audioIcon.setVisibility(View.INVISIBLE);
			audioIcon.setClickable(false);
		}
		previewPage = (FrameLayout) activity.findViewById(R.id.camera_preview_page);

		audioIcon.setOnClickListener(v -> onMicIconClicked(v));
	}
	
	private void onMicIconClicked(View v) {
		// The icon's pressed state picks the branch; audio starts or stops right away only while a
		// push is active, and otherwise restoreButtons starts it once a stream is set up, if the
		// icon is then pressed.
		if (!v.isPressed()) {
			((AudioPushIcon) v).showActiveIcon();
			Toast mToast = DialogUtils.makeToast(getContext(), getString(R.string.msg_microphone_on), Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			mToast.show();
			AudioPushIcon.showToast = false;
			if (pushActive)
				audioIcon.startStreaming();
		} else {
			((AudioPushIcon) v).showInactiveIcon();
			Toast mToast = DialogUtils.makeToast(getContext(), getString(R.string.msg_microphone_off), Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			mToast.show();
			if (pushActive) {
				if (audioIcon.isRecording())
					audioIcon.stopStreaming();
			}
		}
	}
	
	private boolean hasFrontAndBackCamera() {
		// Returns true only when both lens directions report a camera; if camera info is
		// unavailable the switch button stays hidden.
		boolean frontCameraAvailable = false;
		boolean backCameraAvailable = false;
		try {
			frontCameraAvailable = androidx.camera.core.CameraX.hasCameraWithLensFacing(androidx.camera.core.CameraX.LensFacing.FRONT);
			backCameraAvailable = androidx.camera.core.CameraX.hasCameraWithLensFacing(androidx.camera.core.CameraX.LensFacing.BACK);
			return  frontCameraAvailable && backCameraAvailable ? true : false;
		} catch (androidx.camera.core.CameraInfoUnavailableException e) {
			return false;
		}
	}

    @Override
    public void onDestroy() {
        // Resets the static flag that toggleVideoPush sets, so a later screen does not inherit
        // centered toasts.
        AudioPushIcon.toastCentered=false;
        super.onDestroy();
    }

	protected void startVideoPush() { //When Video Push icon is tapped
		Logger.debug(TAG, "Start Video push");
		// pushActive is set before requestStream starts its thread, so a reconnection message that
		// arrives during the request already sees an active push.
		pushActive = true;
		videoPushButton.setVisibility(View.GONE);
		// The switch camera button is hidden and disabled for the whole push, so the lens cannot
		// change while frames are being sent.
		switchCameraButton.setVisibility(View.INVISIBLE);
		switchCameraButton.setEnabled(false);
		pushStateButton.setVisibility(View.VISIBLE);

		if (fpsView != null)
			fpsView.setVisibility(View.VISIBLE);

		// Disable auto-lock and keep display on
		setHasOptionsMenu(false);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		previewPage.setBackgroundResource(R.drawable.tiled_background);

		// A new counter with a 5000 ms window is created for each push, and startStreaming resets
		// it again when frames begin.
		fpsCounter = new FpsCounter(5000);
		requestStream();
	}

    /**
     * Called from the stop icon, onPause, onStop and showError, so it must work when no stream was
     * ever set up; every step tolerates a null transport or a null videoId.
     */
    protected void stopVideoPush() { //When tapped Stop icon
    	Logger.debug(TAG, "Stop Video push");
		pushActive = false;
		videoPushButton.setVisibility(View.VISIBLE);
		videoPushButton.setEnabled(true);
		switchCameraButton.setVisibility(View.VISIBLE);
		switchCameraButton.setEnabled(true);
		pushStateButton.setVisibility(View.GONE);

		if (fpsView != null)
			fpsView.setVisibility(View.GONE);

		// Enable auto-lock
		setHasOptionsMenu(true);
		// The screen-on flag is cleared only when keep-alive is off, which matches the flag set in
		// onCreate.
		if (!app.isKeepAlive()) {
			activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		stopStreaming();
		//Stop Audio push
		if(audioIcon.isPressed())
			audioIcon.stopStreaming();
		// Stopping the server channel runs on its own thread so the network call stays off the UI
		// thread. videoId is cleared before the thread starts, so a new push requests a new id.
		final String stopVideoId = videoId;
		videoId = null;
		new Thread("Stop video push stream") {
    		public void run() {
    			Logger.info(TAG, "########## Stop video push ##########");
    			// Stop VideoPush channel from server
    			app.stopVideoChannel(stopVideoId);
    		}
    	}.start();
    }

	public void toggleVideoPush() {
		// Toasts from the audio icon are shown only if the microphone was not already pressed when
		// the push toggles.
		AudioPushIcon.showToast = !audioIcon.isPressed();
		AudioPushIcon.toastCentered = true;
		if (! pushActive) 
			startVideoPush();
		else
			stopVideoPush();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns no view when there is no parent container to inflate into.
		if (container == null) {
			return null;
		}

		return inflater.inflate(R.layout.upstream_page, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		networkMonitor.resume(getActivity());
		
		// Device doesn't have any camera
		if (getAvailableCameras() == 0) {
			Logger.debug(TAG, "No cameras found.");
			activity.finish();
			return;
		}

		SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
		if (session != null) {
			Logger.debug(TAG, "session.hasVideoPushLocation(): " + session.supportsVideoPushLocation());
		}
		Logger.debug(TAG, "set location pref: " + prefs.getBoolean("VideoPushLocation", false));
		// Location is shown only when all of these hold: location is enabled in settings, the
		// VideoPushLocation preference is set, a session exists, and the server supports push
		// location.
		this.showLocation = SettingsActivity.isLocationEnabled(activity) && prefs.getBoolean("VideoPushLocation", false) 
								&& (session != null) && session.supportsVideoPushLocation(); // 'VideoPushLocation' param from SharedPreferences
		if (this.showLocation) {
			// Show Location icon
			if (locationIcon != null) {
				locationIcon.setVisibility(View.VISIBLE);
			}	
			// Create Location provider
			if (locationTracker == null) {
				// The tracker is created once and reused across resumes; requestStream starts it
				// only for a stream whose server reply allows location.
				locationTracker = new LocationTracker(activity);
			}
		} else {
			// Hide Location icon
			if (locationIcon != null) {
				if (locationIcon.getVisibility() == View.VISIBLE)
					locationIcon.setVisibility(View.GONE);
			}
		}
		

		// Registered here and removed in onPause, so connectivity messages reach this fragment
		// only while it is resumed.
		ConnectivityStateReceiver.addHandler(connectivityHandler);
		
		// Check camera permission once the preview is attached: bindCamera reads its display
		cameraPreview.post(this::checkPermissionsLater);


		
		FragmentActivity fragmentActivity = getActivity();
	    if (fragmentActivity instanceof MainSpinnerActivity) {
	      ((MainSpinnerActivity) fragmentActivity).resumeConnectivity();
	    } else {
	      if (fragmentActivity instanceof VideoPushActivity) {
	        VideoPushActivity act = (VideoPushActivity) fragmentActivity;
	        act.clearCurrentActivity();
	      }
	    }
	}
	
	/**
	 * Target of the post in onResume, which runs it after the preview view is attached.
	 */
	private void checkPermissionsLater() {
		checkPermissionsAndStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.info(TAG, "onPause(), " + pushActive);

		// The camera is unbound before the push stops, so the analyzer stops feeding handleFrame
		// while the transport is being closed.
		unbindCamera();
		
		if (locationTracker != null)
			locationTracker.stopLocationUpdates();
		networkMonitor.pause();
		// Stop VideoPush channel from server
		stopVideoPush();
		
		ConnectivityStateReceiver.removeHandler(connectivityHandler);

		FragmentActivity fragmentActivity = getActivity();
	    if (fragmentActivity instanceof MainSpinnerActivity) {
	      ((MainSpinnerActivity) fragmentActivity).pauseConnectivity();
	    } else if (fragmentActivity instanceof VideoPushActivity) {
	    	VideoPushActivity act = (VideoPushActivity) fragmentActivity;
	    	act.startVideo();
	      }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Logger.warn(TAG, "onStop(), " + pushActive);
		// onPause has already called stopVideoPush, so pushActive is normally false here and this
		// call normally does nothing.
		if(pushActive)
			stopVideoPush();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.videopush_menu, menu);
		// The bookmark item is always removed, and footage upload is removed when the session does
		// not support footage.
		menu.removeItem(R.id.bookmark);
		if (session != null) {
			if (!session.supportsFootages()) {
				menu.removeItem(R.id.item_upload_footage);
			}
		}
	}

	// Open 'Settings' screen
	private void openSettings() {
		Intent settingsIntent = new Intent();
		settingsIntent.setClass(getActivity(), SettingsActivity.class);
		// Tells SettingsActivity which preference group to open, using the Preference class's
		// simple name as the extra key.
		settingsIntent.putExtra(Preference.class.getSimpleName(), "VideoPush");
		startActivity(settingsIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_settings_page:
			openSettings();
			break;
		case R.id.bookmark:
			// Display and handle bookmark view
			Logger.info(TAG, "Bookmark clicked...");
			// Toggles the bookmark panel; showing it hides the FPS text and forces the keyboard
			// open, and sending hides the panel again and creates a bookmark on the current
			// videoId.
			bookmarkView = previewPage.findViewById(R.id.videoPush_Bookmark);
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			if (!bookmarkView.isShown()) {
				if (fpsView != null)
					fpsView.setVisibility(View.GONE);
				bookmarkView.setVisibility(View.VISIBLE);
				final EditText bookmarkText = (EditText) bookmarkView.findViewById(R.id.videoPush_BookmarkText);
				if (bookmarkText != null) {
					bookmarkText.setFocusable(true);
					bookmarkText.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}

				Button sendButton = (Button) bookmarkView.findViewById(R.id.button_videoPushSend);
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Create bookmark
						String text = bookmarkText.getText().toString();
						bookmarkText.setText(null);
						bookmarkView.setVisibility(View.GONE);
						imm.hideSoftInputFromWindow(bookmarkView.getApplicationWindowToken(), 0);
						// The result chooses between the success and the error toast.
						boolean result = app.createBookmark(videoId, text);
						Toast mToast = DialogUtils.makeToastFromResource(getContext(), (result) ? R.string.videopush_bookmark_set :
							R.string.videopush_bookmark_error, Toast.LENGTH_SHORT);
						mToast.show();
						if (fpsView != null)
							fpsView.setVisibility(View.VISIBLE);
					}
				});
			} else {
				bookmarkView.setVisibility(View.GONE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				if (fpsView != null)
					fpsView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.item_upload_footage:
			// Open system file chooser
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // Request code 123 is the one onActivityResult matches to start an UploadTask.
            startActivityForResult(intent, 123);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Get selected footage file and upload it to server, in a new worker thread
		if(resultCode == android.app.Activity.RESULT_OK){ 
			// Only a successful result for request 123 that carries a URI starts an upload;
			// UploadTask.start runs the upload on its own worker thread.
			if (requestCode == 123) {
				if (data != null && data.getData() != null) {
					Uri selectedfile= data.getData();
					UploadTask uplTask = new UploadTask(getActivity(), selectedfile);
					uplTask.start();
				}
			}
		}
	}
	
	// Display error and stop stream
	private void showErrorAsync(final String msgError) {
		// Worker and analyzer threads report errors through here, because showError changes views
		// and must run on the UI thread.
		activity.runOnUiThread(() -> showError(msgError));
	}

	private void showError(final String msgError) {
		// An error ends the whole push, not just the stream, so the user has to start it again.
		stopVideoPush();
    	DialogUtils.makeToast(activity, msgError, Toast.LENGTH_LONG).show();
	}

	private void requestStream() {
		// Cleared before the thread starts, so the Bad Request count in handleFrame restarts from
		// 0 with each new request.
		badRequestCount = 0;
		Logger.verbose(TAG, "===---===000===---===000===---===000===---===");
    	new Thread("Request video push stream") {
    		private void disableButtons() {
    			videoPushButton.setEnabled(false);
    			pushStateButton.setEnabled(false);
    		}
    		
    		private void restoreButtons() {
    			videoPushButton.setEnabled(true);
    			pushStateButton.setEnabled(true);
				if(audioIcon!=null)
				if(audioIcon.isPressed())
					audioIcon.startStreaming();
			}
    		
    		private void startLocationTracking() {
    			locationTracker.startLocationUpdates();
    		}
    		
			public void run() {
				boolean requestSuccess = true;
				try {
					// Buttons stay disabled for the whole request; restoreButtons, enableButtons
					// or stopVideoPush re-enable them depending on how the request ends.
					activity.runOnUiThread(() -> disableButtons());
					// An existing id is reused, as on reconnection after a disconnect that kept
					// videoId, so only a new transport is built; a new id is requested only when
					// videoId is null.
					if (videoId == null) {
						HashMap vProps = app.requestVideoStream(null, null, null, "Upload", true, null); // Request video
						Logger.debug(TAG, "vProps: " + vProps);
						// A null reply or any reply with ErrorCode counts as a failed id request.
						if (vProps == null || vProps.containsKey("ErrorCode")) {
							// Requesting VideoPush Id failed 
							Logger.error(TAG, "Problem while requesting video push ID.");
							if (vProps != null) {
								Object object = vProps.get("ErrorCode");				
						        // Error code 12 is treated as a stale connection: the stream is
						        // stopped, the buttons are re-enabled, and a reconnect is
						        // triggered, while pushActive stays true so the reconnection
						        // message calls requestStream again.
						        if ((object != null) && (((Integer) object).intValue() == 12)) {
						        	// Wrong Connection ID error, just need to wait for reconnection
						        	Logger.debug(TAG, "Wrong connection ID. Stop stream and wait for reconnection.");
						        	stopStreaming();
						        	activity.runOnUiThread(() -> enableButtons());
						        	ConnectivityStateReceiver.triggerReconnect();
						            return ;
						        }
							}
							// Any other failure goes through showError, which stops the push.
							showErrorAsync(getString(R.string.videopush_error_2));
							return ;
						} else {
							Logger.debug(TAG, "vProps.keySet(): " + vProps.keySet());
							Logger.debug(TAG, "vProps.values(): " + vProps.values());
							videoId = (String) vProps.get("VideoId");
							// Location data is sent only when the server replies with exactly
							// "Yes" for VideoPushLocation.
							if ("Yes".equals(vProps.get("VideoPushLocation")))
								locationEnabled = true;
							else
								locationEnabled = false;
						}
					}
					if (videoId == null) {
						Logger.error(TAG, "No valid video push ID from server.");
						showErrorAsync(getString(R.string.videopush_error_2));
						requestSuccess = false;
					} else {
						// Create Video Stream and Transport
						videoStream = new VideoStream(videoId);
						try {
							// For example, alias "xp" and id "abc" give the path "/xp/Video/abc/".
							String postCommand = "/" + app.getServerAlias() + "/Video/" + videoId + "/";
							if (!session.isSecureConnection()) {
								streamConnection = new HttpTransport<>(session.getServerHost(), session.getServerPort(), postCommand);
							} else {
								streamConnection = new HttpsTransport(session.getServerHost(), session.getServerPort(), postCommand, app.getTrustManager());
							}
							//start location
							if (locationTracker != null && locationEnabled && showLocation) {
								activity.runOnUiThread(() -> startLocationTracking());
							}
							
							startStreaming();
							requestSuccess = true;
						} catch (IOException ex) {
							Logger.error(TAG, "Error creating stream for " + videoId + ", " + ex.getMessage() + ".");
							showErrorAsync(getString(R.string.videopush_error_1));
							requestSuccess = false;
						}
					}
				} finally {
					// Enable buttons and audio once the stream is set up
					if (requestSuccess && videoId != null) {
						// The audio icon is tied to the same video id as the frames.
						audioIcon.setSpeakerID(videoId);
						activity.runOnUiThread(() -> restoreButtons());
					}
				}
			}
    	}.start();
    }		

	/**
	 * Created with the no-argument Handler constructor during field setup, so messages are handled
	 * on the Looper of the thread that builds the fragment.
	 */
	private Handler connectivityHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: // Disconnected
				Logger.info(TAG, "Network disconnected, stop stream.");
				// Only the transport is stopped; pushActive and videoId are kept so that a
				// reconnection can resume with the same id.
				if (streaming) {
					// Stop video stream, will re-connect after
					Logger.debug(TAG, "Stop stream.");
					stopStreaming();
				}
				break;
			case 1003: // Reconnected
				Logger.info(TAG, "Reconnected.");
				// Restarts only if the user is still pushing and frames are not already flowing.
				if (pushActive && !streaming)
					requestStream();
				break;

			default:
				break;
			}
			// On reconnection an active push restarts streaming through requestStream.
			super.handleMessage(msg);
		}
	};

	private void startStreaming() { //It gets called when start video push icon is tapped
		Logger.info(TAG, "########## Start video push ##########");
		// FPS is measured from the moment frames start to flow, not from when the push was tapped.
		if(fpsCounter!=null)
			fpsCounter.reset();
		// Without an id the flag stays false and handleFrame keeps dropping frames, but the
		// buttons are still enabled.
		if (videoId != null)
			streaming = true;
		activity.runOnUiThread(() -> enableButtons());
	}
	
	private void enableButtons() {
		videoPushButton.setEnabled(true);
		pushStateButton.setEnabled(true);
	}
	
	/**
	 * Called from the UI, worker and analyzer threads; it leaves pushActive and videoId unchanged,
	 * so a reconnection can resume the push.
	 */
	protected void stopStreaming() {
		streaming = false;
		lastFrame = null;
		if (locationTracker != null)
			locationTracker.stopLocationUpdates();
		try {
			if (streamConnection != null)
				streamConnection.close();
		} catch (IOException e) {
			// A failed close is only logged, and the flag and frame buffer have already been
			// cleared.
			Logger.warn(TAG, "Cannot close the stream connection", e);
		}
	}
	
	// Start camera preview and frame analysis
	@SuppressLint("RestrictedApi")
	private void startCamera() {
		SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
		// The lens defaults to the back camera unless the switch button has stored FrontCamera as
		// true.
		boolean cameraFacing = prefs.getBoolean("FrontCamera", false);
		androidx.camera.core.CameraX.LensFacing cameraSelector = androidx.camera.core.CameraX.LensFacing.BACK;
		if (cameraFacing) 
			cameraSelector = androidx.camera.core.CameraX.LensFacing.FRONT;
		// Yields -1 when the stored string is not in the quality array, and bindCamera then falls
		// back to 640x480.
		int cameraResolution = java.util.Arrays.asList(getResources().getStringArray(R.array.VideoPushQualitySettingsHD)).indexOf(prefs.getString("CameraResolution", "auto"));
		
		// Any earlier binding is removed before binding again, so a repeated resume does not bind
		// the use cases twice.
		androidx.camera.core.CameraX.unbindAll();
		qualityAdapter = new QualityAdapter();
		qualityAdapter.owner = this;
		bindCamera(cameraSelector, cameraResolution);
	}
	
	/**
	 * Converts a YUV_420_888 image into an NV21 array: the full Y plane, then interleaved V and U
	 * bytes at quarter resolution; for 640x480 that is 307200 Y bytes plus 153600 VU bytes, 460800
	 * in all.
	 */
	private  static byte[] toNv21(ImageProxy image) {
	    int w = image.getWidth();
	    int h = image.getHeight();
	    // Y plane followed by interleaved VU
	    byte[] nv21 = new byte[w * h + (w * h / 4) * 2];
	    ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
	    ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
	    ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

	    int rowStride = image.getPlanes()[0].getRowStride();
	    int pos = 0;

	    // When rows carry no padding, the Y plane is copied in one bulk read; otherwise each row
	    // of w bytes is copied and the padding in each row is skipped.
	    if (rowStride == w) { // likely
	        yBuffer.get(nv21, 0, w * h);
	        pos = w * h;
	    } else {
	        // Starting one stride before 0 makes the first increment land on row 0.
	        int yBufferPos = -rowStride; // not an actual position
	        for (; pos<w*h; pos += w) {
	            yBufferPos += rowStride;
	            yBuffer.position(yBufferPos);
	            yBuffer.get(nv21, pos, w);
	        }
	    }

	    rowStride = image.getPlanes()[2].getRowStride();
	    int pixelStride = image.getPlanes()[2].getPixelStride();

	    // Tests whether the V and U buffers share memory by writing 0 and then 255 into vBuffer[1]
	    // and checking that uBuffer[0] follows; the saved byte is put back whether or not they
	    // share it.
	    if (pixelStride == 2 && rowStride == w && uBuffer.get(0) == vBuffer.get(1)) {
	        // maybe V an U planes overlap as per NV21, which means vBuffer[1] is alias of uBuffer[0]
	        byte savePixel = vBuffer.get(1);
	        vBuffer.put(1, (byte)0);
	        if (uBuffer.get(0) == 0) {
	            vBuffer.put(1, (byte)255);
	            if (uBuffer.get(0) == 255) {
	                vBuffer.put(1, savePixel);
	                // In the aliased case vBuffer already holds interleaved VU bytes, so they are
	                // copied in bulk instead of through the per-pixel loop.
	                vBuffer.get(nv21, pos, 1);
	                // The first V byte plus w*h/2 - 1 bytes from the U buffer give w*h/2 bytes,
	                // the full interleaved chroma block.
	                uBuffer.get(nv21, pos + 1, w*h/2 - 1);
	                return nv21;
	            }
	        }
	        vBuffer.put(1, savePixel);
	    }

	    // other optimizations could check if (pixelStride == 1) or (pixelStride == 2),
	    // but performance gain would be less significant

	    for (int row=0; row<h/2; row++) {
	        for (int col=0; col<w/2; col++) {
	            // One chroma sample per 2x2 pixel block, using plane 2's strides for both U and V;
	            // for example row 1, col 3 with pixelStride 2 and rowStride 640 reads index 646.
	            int vuPos = col*pixelStride + row*rowStride;
	            nv21[pos++] = vBuffer.get(vuPos);
	            nv21[pos++] = uBuffer.get(vuPos);
	        }
	    }
	    return nv21;
	}
	
	// Process frame and prepare it for upstream
	private void handleFrame(ImageProxy image) {
		// Runs on the analyzer's single thread for each image; frames that arrive before the
		// stream is set up, or after it stops, are dropped.
		if (!streaming || videoId == null) return;

		// The buffer holds the frame header, then any location bytes, then the JPEG data, and is
		// sent as one body.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			outputStream.write(frameHeader);
			if (videoStream != null) {
				if (videoStream != null && videoStream.locationData != null)
				// Enrich video frame with location info
				if( videoStream.locationData.getLength() != 0)
					outputStream.write(videoStream.locationData.toByteArray());
			}
		} catch (IOException e) {
			Logger.warn(TAG, "Cannot write frame header, skipping this frame!", e);
			return;
		}


		// Initialize bytes for frame
		byte[] bytes;

    	// For JPEG just write data to outputStream...
		if (image.getFormat() == ImageFormat.JPEG) {
			// JPEG images are copied as they are; YUV images are compressed at the current
			// jpegQuality, which QualityAdapter may have lowered.
			bytes = new byte[image.getPlanes()[0].getBuffer().limit()];
    		image.getPlanes()[0].getBuffer().get(bytes);
    		

        	try {
				outputStream.write(bytes);
			} catch (IOException e) {
				Logger.warn(TAG, "Cannot write image bytes, skipping this frame!", e);
				e.printStackTrace();
				return;
			}
    	// ... and for YUV convert data to jpeg and write it
		} else if (image.getFormat() == ImageFormat.YUV_420_888) {
			bytes = toNv21(image);
			
			YuvImage surface = new YuvImage(bytes, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
			surface.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), jpegQuality, outputStream);
		} else {
			Logger.error(TAG, "Unsupported image format: " + image.getFormat());
			return;
    	}

		if (videoStream != null) {
        	lastFrame = outputStream.toByteArray();
        	frameCount ++;
        	// The frame number counts across pushes, because frameCount is never reset.
        	videoStream.addFrame(lastFrame, frameCount, System.currentTimeMillis());

        	// A nonzero send result stops streaming only when the monitor reports the device
        	// offline; otherwise this frame is lost and the next frame tries again.
        	if (streamConnection.send(lastFrame) != 0) {
        		if(!networkMonitor.isOnlineAndConnected())
					stopStreaming();
			} else {
				try {
        			// Reading the response surfaces server and connection errors as exceptions,
        			// which the catch below sorts by message text.
        			streamConnection.getInputStream();
            		if (fpsCounter != null) {
            			// FPS, and with it quality adaptation, is updated only after a send that
            			// succeeded.
            			double fps = fpsCounter.computeFps();
            			if (adaptiveQuality) {
							qualityAdapter.adjustQuality(fps);
            			}
            			// fpsView exists only when logging is enabled, which this test also
            			// checks.
            			if ((lastFps != fps) && Logger.isEnabled()) {
                            // Update FpsView
							activity.runOnUiThread(() -> updateFps(fps));
            			}
            			lastFps = fps;
            		}
	            } catch (Exception ex) {
	            	// String.valueOf turns a null message into "null", so the contains checks
	            	// below never see null.
	            	String msgError = String.valueOf(ex.getMessage());
					Logger.verbose(TAG, msgError);
	            	if (streaming) {
		            	// A refused or reset connection drops the id and ends the push with a
		            	// network error.
		            	if ((msgError.contains("Connection refused")) ||
								(msgError.contains("Connection reset"))) {
		            		// Stop upstream
		            		videoId = null;
		            		stopStreaming();
		            		showErrorAsync(getContext().getString(R.string.audioStreamErrorNetwork));
		            	} else if (msgError.contains("400, Bad Request.")) {
	            			badRequestCount++;
		            		// Only the seventh Bad Request since the last requestStream triggers a
		            		// new id request, and that request resets the count to 0.
		            		if (badRequestCount == 7) {
			            		// After 7 Bad Request errors, request a new connection id
					            	videoId = null;
					            	Logger.warn(TAG, "Continuos Bad Request response, request new stream.");
					            	requestStream();
		            		}
		            	} else {
		            		// Unexpected error
		            		// Stop upstream and ask for Connection Id again
			            	ex.printStackTrace();
			            	// Any other error drops the id and requests a new stream right away,
			            	// while the push stays active.
			            	videoId = null;
			            	Logger.warn(TAG, "Connection to host rejected, request new one.");
			            	requestStream();
		            	}
	            	}
	            }
        	}
            lastFrame = null;

        } else 
        	stopStreaming();
	}
	
	private void updateFps(double fps) {
		// Two decimal places; for example 12.5 shows as "FPS: 12.50".
		fpsView.setText("FPS: " + new DecimalFormat("#.00").format(fps).toString());
	}

	// Bind videoCamera for surface, selector and resolution config
	private void bindCamera(androidx.camera.core.CameraX.LensFacing cameraSelector, int cameraResolution) {
		// Preview and analysis share the lens, the display rotation and the target size, so the
		// frames sent match what is on screen.
		Size res = resolutions[3]; // Default: VGA
		if ((cameraResolution >= 0) && (cameraResolution < getResolutions().length))
			res = getResolutions()[cameraResolution];
		
		PreviewConfig config = new PreviewConfig.Builder()
			    .setLensFacing(cameraSelector)
			    .setTargetRotation(cameraPreview.getDisplay().getRotation())
			    .setTargetResolution(res)
			    .build();
		Preview preview = ViewFinderTransformer.Companion.createPreview(config, cameraPreview);

		ImageAnalysisConfig imageAnalysisConfig = new ImageAnalysisConfig.Builder()
				.setLensFacing(cameraSelector)
				.setTargetRotation(cameraPreview.getDisplay().getRotation())
				.setTargetResolution(res).setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE).build();

		ImageAnalysis imageAnalysis = new ImageAnalysis(imageAnalysisConfig);
		// A single-thread executor makes handleFrame process frames one after another.
		imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), new FrameAnalyzer());

		// Binding to this fragment's lifecycle lets CameraX stop the camera with the fragment;
		// unbindCamera also unbinds it explicitly on pause.
		androidx.camera.core.CameraX.bindToLifecycle(this, preview, imageAnalysis);
	}

	private void checkPermissionsAndStart() {
		// Without a connected channel the camera is never started; only a standalone
		// VideoPushActivity host is closed.
		if (!app.isChannelConnected()) {
		  if (getActivity() != null) {
			  if (getActivity() instanceof VideoPushActivity ) {
				    Activity topActivity = getActivity();
			  		topActivity.finish();
			  }
		  }
		  return;
		}

		String[] permissions = null;
		if (Build.VERSION.SDK_INT >= 23) {
			// Camera and both location permissions are always required; audio is required only
			// when the session supports audio push.
			if (!(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
					&& androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& (session.supportsVideoPushAudio() && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED || !session.supportsVideoPushAudio()))
					) {
				// Permission is not granted
				if (!permissionRequested) {
					permissionRequested = true; // requesting permissions
					List<String> requestList = new ArrayList<>();
					// Only permissions that are still denied go into the request, so already
					// granted ones are not asked again.
					if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
						requestList.add(Manifest.permission.CAMERA);
					}
					if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_DENIED) {
						requestList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					}
					if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_DENIED) {
						requestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
					}
					if ((session.supportsVideoPushAudio() && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
						requestList.add(Manifest.permission.RECORD_AUDIO);
					}
					permissions = requestList.toArray(new String[requestList.size()]);

					// Request code 124 matches the case in onRequestPermissionsResult.
					requestPermissions(permissions, 124);
				}
			} else
				startCamera();
			
		} else // no ask required
			startCamera();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 124: {
			boolean finishActivity = false;
				// Rechecks the real permission state instead of reading grantResults; if anything
				// required is still missing, the activity finishes with result code 100.
				if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED
						|| androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| (session.supportsVideoPushAudio() && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
					finishActivity = true;
				}				
			if (finishActivity) {
				getActivity().setResult(100);
				getActivity().finish();
			} else {
				startCamera();
			}
			// Cleared after every result, so a later resume can ask again.
			permissionRequested = false; // reset
		}
		break;
		}
	}
	
	  /**
	   * Determine which cameras are available
	   * @return bit mask of the available cameras: 1 for back, 2 for front
	   */
	  public static int getAvailableCameras() {
	    	// Both lenses give 3, back only gives 1, front only gives 2; onResume only tests for
	    	// 0.
	    	int cameraMask;

			try {
				androidx.camera.core.CameraX.getCameraWithLensFacing(androidx.camera.core.CameraX.LensFacing.BACK);
				cameraMask = 1;
			} catch (androidx.camera.core.CameraInfoUnavailableException e) {
				Logger.debug(TAG, "Back camera not available");
				cameraMask = 0;
			}

			try {
				androidx.camera.core.CameraX.getCameraWithLensFacing(androidx.camera.core.CameraX.LensFacing.FRONT);
				cameraMask |= 2;
			} catch (androidx.camera.core.CameraInfoUnavailableException e) {
				Logger.debug(TAG, "Front camera not available");
			}

	    	return cameraMask;
	  }

	/**
	 * Shared by bindCamera, which maps the CameraResolution preference index to a size through it.
	 */
	public static Size[] getResolutions() { return resolutions; }
	
	/**
	 * Adjusts the owner's JPEG quality from the measured frame rate; between 3 and 4 FPS the
	 * quality does not change.
	 */
	private class QualityAdapter {
		VideoPushFragment owner;

		public void adjustQuality(double fps) {
			if (fps < 3) {
				// Lowers the quality by 5 only while it is above 19, so it never goes below 19.
				if (owner.jpegQuality > 19)
					owner.jpegQuality -= 5;
			}

			if (fps >= 4) {
				if (owner.jpegQuality < defaultJpegQuality)
					owner.jpegQuality += 5;
			}
		}
	}



	/**
	 * Measures frames per second over a sliding window of the most recent timestamps.
	 */
	private class FpsCounter {
		private long windowMillis = 0;
		private LinkedList<Long> timestamps = new LinkedList<Long>();
		private long startTime = 0;

		public FpsCounter(long windowSize) {
			windowMillis = windowSize;
			reset();
		}

		private void reset() {
			startTime = SystemClock.elapsedRealtime();
			timestamps.clear();
			// Also clears the outer lastFps, so the first computed value after a reset always
			// counts as a change.
			lastFps = 0;
		}
		
		/**
		 * Divides the count of timestamps inside the window by the elapsed time, capped at the
		 * window; for example, 20 frames 2000 ms after reset give 10.0, and later 50 stamps over
		 * the capped 5000 ms also give 10.0.
		 */
		public double computeFps() {
			long fpsTime = recordTimestamp(); // recordTimestamp
			timestamps.add(fpsTime);
			fpsTime = fpsTime - startTime;
			if (fpsTime > windowMillis) {
				fpsTime = windowMillis;
			}

			return (double) timestamps.size() / fpsTime * 1000.0;
		}

		public long recordTimestamp() {
			long now = SystemClock.elapsedRealtime();
			// Drops timestamps older than the window before the new one is added.
			while ((timestamps.size() > 0) && (now - timestamps.getFirst() > windowMillis)) {
				timestamps.removeFirst();
			}
			return now;
		}
	}

	private class FrameAnalyzer implements ImageAnalysis.Analyzer {
		@Override
		public void analyze(ImageProxy imageProxy,
							   int rotationDegrees) {
			// Forwards every analyzed image to handleFrame on the analyzer thread.
			handleFrame(imageProxy);
		}
	}
	
	private void unbindCamera() {
		lastFrame = null;
		// Clearing the adapter here is safe because startCamera creates a new one before
		// rebinding.
		qualityAdapter = null;
		androidx.camera.core.CameraX.unbindAll();
	}

    /**
     * Listens to the GPS and network providers, keeps the best recent fix, and writes it into the
     * current VideoStream's location data so handleFrame attaches it to frames.
     */
    public class LocationTracker implements LocationListener {
		/**
		 * Readings more than 30 seconds newer always replace the current fix, and readings more
		 * than 30 seconds older never do.
		 */
		private final int locationTimeoutMs = 30 * 1000;  // Millisec in 30 sec
		private LocationManager locationManager = null;
		private Location lastLocation = null;
		private boolean hasFix = false;
		private int providerMask = 0;
		private boolean networkAvailable = true;
		private boolean gpsAvailable = true;

		public LocationTracker(Activity ownerActivity) {
			// The LocationManager comes from the fragment's activity field.
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		}

		@SuppressLint("MissingPermission")
		public void startLocationUpdates() {
			if (locationManager != null) {
				boolean gpsLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean networkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				Logger.verbose(TAG, "Location providers: GPS[" + gpsLocation + "], Net[" + networkLocation + "]");
				if (networkLocation) {
					// Each enabled provider is registered with a 3000 ms minimum interval and a 0
					// m minimum distance.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
				}
				if (gpsLocation) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
				}
				networkAvailable = networkLocation;
				gpsAvailable = gpsLocation;
				
				if ((gpsAvailable || networkAvailable)) {
					updateLocationIcon(true);
					// GPS contributes 1 and network 6, so both give 7; onLocationChanged passes
					// this mask to a new LocationInfo.
					providerMask = (gpsLocation ? 1 : 0) | (networkLocation ? 6 : 0);
				} else {
					// With neither provider enabled, the icon shows not-available and the mask
					// keeps its earlier value.
					locationIcon.setImageResource(R.drawable.icon_location_na);
				}
			}
		}
		
		/**
		 * Removes the listener and clears the fix and the stream's location data, so frames sent
		 * afterwards carry no location.
		 */
		public void stopLocationUpdates() {
			if (locationManager != null)
				locationManager.removeUpdates(this);
			hasFix = false;
			lastLocation = null;
			if (videoStream != null)
				videoStream.locationData = null;
			// Update location icon
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateLocationIcon(false);
				}
			});
			Logger.verbose(TAG, "Location stopped.");
		}

		/** Determines whether one Location reading is better than the current Location fix
		 * @param location  The new Location that you want to evaluate
		 */
		private boolean isBetterLocation(Location location) {
			// A new location is always better than no location
			if (lastLocation == null) {
				return true;
			}

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - lastLocation.getTime();
			if (timeDelta > locationTimeoutMs) {
				return true;
			} else if (timeDelta < -locationTimeoutMs) {
				return false;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());

			// For example, with an old accuracy of 20 m, a reading 5 s newer at 60 m (delta 40) is
			// taken, and one at 80 m (delta 60) is not; a more accurate reading within 30 s is
			// always taken, even if it is older.
			if (accuracyDelta < 0) {
				return true;
			} else if ((timeDelta > 0) && (accuracyDelta < 50)) {
				return true;
			}
			return false;
		}
		
		/**
		 * Searching starts the animated icon and reuses it if it is already showing; otherwise the
		 * animation stops and the icon shows connected or plain, depending on whether a fix
		 * exists.
		 */
		private void updateLocationIcon(boolean searching) {
			if (locationIcon == null)
				return ;
			Drawable drawable = locationIcon.getDrawable();
			AnimationDrawable locationAnimation = null;
			if (drawable instanceof AnimationDrawable) {
				locationAnimation = (AnimationDrawable)drawable;
			}
			if (searching) {
				if (locationAnimation == null) {
					locationIcon.setImageResource(R.drawable.icon_location_animation);
					locationAnimation = (AnimationDrawable) locationIcon.getDrawable();
				}
				locationAnimation.start();
			} else {
				if (locationAnimation != null)
					locationAnimation.stop();
				if (hasFix)
					locationIcon.setImageResource(R.drawable.icon_location_connected);
				else 
					locationIcon.setImageResource(R.drawable.icon_location);
			}
		}
		
		public void onProviderDisabled(String provider) {
			Logger.verbose(TAG, "[LocationService] Provider disabled: " + provider);
	    }

	    public void onProviderEnabled(String provider) {
	    	Logger.verbose(TAG, "[LocationService] Provider enabled: " + provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.verbose(TAG, "[LocationService] onStatusChanged: " + status + ", provider: " + provider);
			// If not available, stop providers and update icon as n/a
			switch (status) {
			// A provider coming back restarts updates only while there is still no fix.
			case LocationProvider.AVAILABLE :
				if (provider.equals(LocationManager.NETWORK_PROVIDER))
					networkAvailable = true;
				else if (provider.equals(LocationManager.GPS_PROVIDER))
					gpsAvailable = true;
				
				if (!hasFix) {
					startLocationUpdates();
				}
				break;
			default :
				// Any status other than AVAILABLE marks that provider as down, and location stops
				// only when both are down.
				if (provider != null) {
					if (provider.equals(LocationManager.NETWORK_PROVIDER))
						networkAvailable = false;
					else if (provider.equals(LocationManager.GPS_PROVIDER))
						gpsAvailable = false;

					// If both providers are not available, then display 'n/a'
					if (!gpsAvailable && !networkAvailable) {
						// Stop both providers and update icon (Location not available)
						stopLocationUpdates();
						locationIcon.setImageResource(R.drawable.icon_location_na);
					}
				}
				break;
			}
		}
		
	    public void onLocationChanged(Location location) {
			Logger.verbose(TAG, "Received Location: " + location);
			// The first reading switches the icon from searching to connected.
			if (!hasFix) {
				hasFix = true;
				updateLocationIcon(false);
			}
			if (isBetterLocation(location)) {
				Logger.info(TAG, "Set new location data.");
				// The fix is kept even with no VideoStream, so later readings are compared against
				// it.
				lastLocation = location;
				if (videoStream == null) {
					return ;
				}
				if (videoStream.locationData == null) {
					// Location data is created on the first usable fix with the provider mask from
					// startLocationUpdates.
					videoStream.locationData = videoStream.new LocationInfo(0, providerMask);
				}
				videoStream.locationData.setLocation(location.getLongitude(), location.getLatitude(), location.getAccuracy());  // Set location
				// Speed, altitude and bearing are set only when the reading carries them.
				if (location.hasSpeed())
					videoStream.locationData.setSpeed(location.getSpeed());  // Set speed
				if (location.hasAltitude())
					videoStream.locationData.setAltitude(location.getAltitude(), location.getAccuracy());  // Set altitude and accuracy
				if (location.hasBearing())
					videoStream.locationData.setBearing((double) location.getBearing());  // Set bearing
			}
	    }
	}
}
