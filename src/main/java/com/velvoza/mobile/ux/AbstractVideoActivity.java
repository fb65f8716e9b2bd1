/*
 * Base activity that shows a camera's video full screen. It asks the app for a live or playback
 * stream on a background thread, registers itself as the frame callback of the returned video
 * channel, decodes frames that are neither Segmented nor H264 with BitmapFactory, and draws them
 * along with a date and time readout. onResume shows a loading overlay, and handler message 2
 * removes it; both the stream response and the first frame send that message, and if no videoId
 * was obtained it dims the view and shows an error text. streamRequested and pullThread together
 * allow one stream request at a time, and stopVideoStream clears both so a new request can be
 * made. Subclasses must set layoutId before onCreate, set menuId before the options menu is built,
 * and implement onClick.
 */
package com.velvoza.mobile.ux;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.ConnectionStatusUpdater;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.mobile.widget.PlaceholderHolder;
import com.velvoza.xpmobilesdk.callbacks.MessageCallback;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract because View.OnClickListener.onClick is not defined here, so each concrete subclass
 * supplies it. Frames arrive through MessageCallback.onMessage once handleStreamResponse has
 * registered this activity on the video channel, and onLayoutChange tracks the size of the content
 * view.
 */
public abstract class AbstractVideoActivity extends PermissionAlertActivity implements View.OnClickListener,
    View.OnLayoutChangeListener, MessageCallback {


  private static final String TAG = "AbstractVideoActivity";

  /**
   * Set in onCreate and then used as the support action bar and as the target of the show and hide
   * slide animations.
   */
  private Toolbar toolbar;

  /**
   * Taken from the "VideoId" entry of the stream response and passed to every pause, resume, stop
   * and region call. While it is null, handler message 2 treats the stream as failed.
   */
  protected String videoId = null;
  /**
   * Read again from the app on each request thread. A pull thread starts only when this is set and
   * the response protocol is "TCP". It is also passed as the isPreview argument of
   * fetchStreamInfo.
   */
  protected boolean isTcp = false;
  /**
   * Selects the "Live" or "Playback" mime type in requestStreamInfo. It must be true for the local
   * direct stream path to be taken.
   */
  protected boolean isLive = true;
  protected TextView timeView = null;
  protected TextView dateView = null;
  /**
   * Receives status 1 when the channel is attached, 2 when the app has no channel for the videoId,
   * and 3 when there is no stream info or no VideoId.
   */
  protected StreamCallback callback = null;
  /**
   * Reused for each decoded frame in onMessage. The UI runnable reads the frameBitmap field when
   * it runs, so it draws whichever bitmap is the latest at that moment.
   */
  private ByteArrayInputStream frameStream = null;
  private Bitmap frameBitmap = null;
  private boolean errorShown = false;
  /**
   * Serves as a busy flag for menu actions rather than guarding data. It is acquired only through
   * acquireMenuLock and released in onResume, at the end of saveScreenshot and when a dialog is
   * cancelled.
   */
  private ReentrantLock menuLock = new ReentrantLock();
  protected boolean cameraReady = false;
  protected boolean videoReady = false;
  /**
   * Starts true so that onLayoutChange cannot request a stream before the first onResume. onPause
   * sets it and onResume clears it.
   */
  private boolean paused = true;
  /**
   * When a frame arrives for a camera id that this tracker is still updating, onMessage stops the
   * update.
   */
  protected ConnectionStatusUpdater selectionTracker;
  /**
   * Set by handleStreamResponse and cleared by stopVideoStream. While it is null,
   * onConfigurationChanged makes the next request ask for a full frame.
   */
  protected CameraVideoStream videoChannel = null;
  /**
   * A non-null value blocks requestVideoStream. Only stopVideoStream stops the thread and clears
   * this field.
   */
  private PullThread pullThread = null;
  /**
   * Shared by the format calls in updateTimeDisplay. The code never reads the field position it
   * returns.
   */
  private FieldPosition fieldPosition = new FieldPosition(0);
  protected CustomImageView videoView = null;
  protected boolean requestSent = false;
  /**
   * Static so the direction outlives the activity that slid out. animateSlideOut writes 1 for a
   * left exit and 2 for a right exit, and animateSlideIn reads it and resets it to 0.
   */
  static public int slideDirection = 0;
    /**
     * videoType comes from each frame and becomes "" when a frame carries none. videoPath is the
     * server name, then the connection id, then "/Video/", and is built only when the session and
     * the connection id are present.
     */
    protected String videoType, videoPath;

  /** List variables **/
  protected PlaceholderHolder placeholderHolder = null;
  protected ImageView motionIndicatorView = null;
  protected ImageView recordingIndicatorView = null;
  /**
   * Copied from the intent. buildCameraBundle passes cameraCount on to the next activity
   * unchanged.
   */
  protected int cameraCount, cameraCurrent;

  /** Intent variables **/
  protected String cameraName = null;
  protected String cameraId = null;
  /**
   * When the extra is missing or 0, the default is 1920x1200. With digital zoom this size is sent
   * as DestWidth and DestHeight, and it also sets the video viewport.
   */
  protected int cameraWidth = 0;
  protected int cameraHeight = 0;
  /**
   * Both stay 0 until the first onLayoutChange, and hasDisplaySize checks exactly that.
   */
  protected int displayWidth, displayHeight;

  /** Controller variables **/
  protected int layoutId = 0;
  /**
   * Must hold a menu resource before the options menu is created, because onCreateOptionsMenu
   * inflates it directly.
   */
  protected int menuId = 0;
  /**
   * Written on the request thread and read by the handler on the UI thread. The keys read here are
   * VideoId, Protocol, OriginalSize and ErrorCode.
   */
  protected HashMap<String, Object> streamInfo = null;
  /**
   * Copied into each request first, so the keys computed afterwards (DestWidth, SrcTop and the
   * rest) overwrite any entry with the same name.
   */
  protected HashMap<String, String> requestParams = null;
  /**
   * Cleared in onDestroy. A stream response that arrives after that stops the video instead of
   * attaching to it.
   */
  protected boolean active = true;
  /**
   * Forwarded by buildCameraBundle only when true, so the flag stays set on every activity opened
   * from this one.
   */
  protected boolean doNotKeepActivity = false;
  protected ActionBar actionBar = null;
  protected SpinnerAdapter spinnerAdapter = null;
  /**
   * When true, the request ignores the last frame's header and asks for the whole display size
   * with no source rectangle.
   */
  protected boolean needsFullFrame = false;
  /**
   * Loading overlay: onResume shows it and disables controls, and handler message 2 hides it.
   */
  private View donutLayer = null;
  protected TextView errorView = null;

  /**
   * Sent with ", " in front of it, so the client string in the request reads ", ava".
   */
  protected String clientName = "ava";

  /** UTC Time **/
  protected TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
  /**
   * Milliseconds added to a server timestamp before it is formatted in UTC, which turns the result
   * into local wall time.
   */
  protected long timezoneOffset = 0;
  /**
   * Starts at 0, so the first real timestamp is more than 5 seconds away from it and triggers a
   * computation.
   */
  private long lastTimeMillis = 0; // last timestamp used to compute timezoneOffset

  /** Flag indicating if this activity was invoked from search camera **/
  private boolean invokedFromSearch = false;

  /**
   * volatile because the UI thread sets and reads it (requestVideoStream, onLayoutChange) while
   * the request thread can clear it in handleStreamResponse.
   */
  protected volatile boolean streamRequested = false;

  /** While set, PlaybackActivity's requestVideoStream requests nothing. */
  protected boolean streamRequestsDisabled = false;

  /**
   * Counting window for the received-frames rate. receivedFpsText resets both values once more
   * than 3 seconds have passed.
   */
  private long frameCount = 0, fpsStartTime = System.currentTimeMillis();

    /**
     * Loaded from the app setting in onCreate. When false, scheduleAutoHide posts nothing.
     */
    protected boolean autoHideEnabled = true;
    /**
     * toggleToolbar reads this to choose between showing and hiding the toolbar.
     */
    protected boolean toolbarHidden = false;

    /**
     * Built with the no-argument constructor on the UI thread, so messages sent from background
     * threads are handled on the UI thread. It is registered with ConnectivityStateReceiver only
     * between onResume and onPause. What 1 does: hides the toolbar after the delay set by
     * scheduleAutoHide.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideToolbar();
                    break;

                case 2:
                    // For that subclass the overlay stays up until both cameraReady and videoReady
                    // are true. This message only arrives after videoReady is set, so cameraReady
                    // decides.
                    if (AbstractVideoActivity.this instanceof InvestigationCameraPreviewActivity) {
                        if (!(cameraReady && videoReady)) {
                            break;
                        }
                    }
                    if (donutLayer != null) {
                        donutLayer.setVisibility(View.GONE);
                        setControlsEnabled(true);
                    }
                    // A null videoId means no stream was attached. The view is dimmed to alpha 64
                    // of 255, and the text is chosen from ErrorCode. For example, ErrorCode 25
                    // gives msg_insufficient_rights, 2000 gives the stream error text, and any
                    // other code or a null streamInfo gives camera not available.
                    if (videoId == null) {
                        videoView.setAlpha(64);

                        if (errorView != null) {
                            setControlsEnabled(false);
                            int id = R.string.error_text_camera_not_available;
                            if (streamInfo != null) {
                                Integer errorCode = (Integer) streamInfo.get("ErrorCode");
                                if (errorCode != null) {
                                    switch (errorCode) {
                                        case 2000:
                                            id = R.string.error_text_stream_error;
                                            break;
                                        case 25:
                                            id = R.string.msg_insufficient_rights;
                                            break;
                                    }
                                }
                            }
                            errorView.setText(
                                    getString(id));
                            errorView.setVisibility(View.VISIBLE);
                            errorView.bringToFront();
                        }
                    }
                    break;

                // Calls the onConnectionLost hook, then requests the stream again. That request
                // does nothing while a pull thread exists or a request is still marked. Then it
                // calls the onVideoReady hook.
                case 1003:
                    onConnectionLost();
                    requestVideoStream();
                    onVideoReady();
                    break;

                // Stops the stream and then lets the subclass react through onStreamStopped.
                case 1000:
                    stopVideoStream();
                    onStreamStopped();
                    break;
            }
            super.handleMessage(msg);
        }
    };

  /**
   * Hook for subclasses, empty here, run before the stream is requested again on message 1003.
   */
  protected void onConnectionLost() {
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // layoutId must already name a layout that contains R.id.action_bar. Otherwise the lookup
    // below returns null and the call to setDisplayHomeAsUpEnabled fails.
    setContentView(layoutId);

    toolbar = findViewById(R.id.action_bar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    autoHideEnabled = getMainApp().isPlaybackAutoHide();

    // Must run before setTitle so cameraName is filled in.
    readIntentExtras();

    actionBar.setTitle(cameraName);

    // Every size change of the content view goes through onLayoutChange. On first launch the size
    // is still 0 in onStart, so the first stream request normally comes from there after onResume
    // has cleared paused.
    getWindow().findViewById(android.R.id.content).addOnLayoutChangeListener(this);

    if (getMainApp().isKeepAlive()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    errorView = (TextView) findViewById(R.id.fs_item_text);

        donutLayer = findViewById(R.id.donut_layer);

      /** Checks if this activity was invoked from search and gets value **/
    Bundle extras = getIntent().getExtras();
    // Kept only so buildCameraBundle can pass it on to the next camera.
    if (extras != null) {
        invokedFromSearch = extras.getBoolean("InvokedFromSearch", false);
    }

        if (getMainApp() != null) {
            // videoPath stays null unless the session, its server name and the connection id are
            // all present.
            if (getMainApp().getSession() != null && getMainApp().getSession().getServerName() != null && getMainApp().getConnectionId() != null) {
                videoPath = new StringBuilder(getMainApp().getSession().getServerName()).append(getMainApp().getConnectionId()).append("/Video/").toString();
            }
        }
  }

  /**
   * Handles communication with API to get parameters for video stream
   *
   * @return Stream information
   */
  protected HashMap<String, Object> fetchStreamInfo(String cameraId, String authKey,
      HashMap<String, String> params, String mimeType, boolean isPreview, String clientName) {
    // Runs on the request thread, so an override must not touch views directly.
    return getMainApp().requestVideoStream(cameraId, authKey, params, mimeType, isPreview, clientName);
  }

  /**
   * Requests the video stream on a background thread
   */
  protected void requestVideoStream() {
    // Allows one request at a time. After a successful response streamRequested stays true, so
    // later calls do nothing until stopVideoStream or a response without VideoId clears it.
    if (pullThread == null && !streamRequested) {
      streamRequested = true;
      new Thread("Request video stream") {
        public void run() {
          isTcp = getMainApp().isTcpEnabled();

          HashMap<String, String> params = new HashMap<String, String>();
          if (requestParams != null && !requestParams.isEmpty()) {
            params.putAll(requestParams);
          }

            // Restores full opacity, undoing the dimming that message 2 applies after a failed
            // request.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.setAlpha(255);
                }
            });

         // If the session can deliver unscaled images, the request says so with ResizeAvailable.
         // Otherwise the zoom is reset on the UI thread.
         if (getMainApp().getSession() != null && getMainApp().getSession().supportsNoScaledImages()) {
          params.put("ResizeAvailable", "Yes");
         } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              videoView.resetZoom();
            }
          });
         }

          // With digital zoom on, the request asks for the camera's full size, 1920x1200 by
          // default, instead of the display size.
          if (videoView.getDigitalZoom()) {
            params.put("DestWidth", Integer.toString(cameraWidth));
            params.put("DestHeight", Integer.toString(cameraHeight));
          } else {
                    // Otherwise the display size is the default. If the last frame was unscaled
                    // (scale 1.0), that frame's size is used instead. For example, a 640x360 frame
                    // header on a 1080x1920 display sends DestWidth 640 and DestHeight 360. The
                    // source rectangle is sent in both cases.
                    int destinationWidth = displayWidth;
                    int destinationHeight = displayHeight;
                    FrameMessage2.FrameHeader imageHeader = videoView.getImageHeader();

                    if (!needsFullFrame && imageHeader != null) {
                        if (imageHeader.getScale() == 1.0f) {
                            destinationWidth = imageHeader.getWidth();
                            destinationHeight = imageHeader.getHeight();
                        }

                        params.put("SrcTop", Integer.toString(imageHeader.getSrcTop()));
                        params.put("SrcLeft", Integer.toString(imageHeader.getSrcLeft()));
                        params.put("SrcRight", Integer.toString(imageHeader.getSrcRight()));
                        params.put("SrcBottom", Integer.toString(imageHeader.getSrcBottom()));

                        Logger.debug(TAG, "Requesting video image: " + imageHeader.toString());
                    }

                    params.put("DestWidth", Integer.toString(destinationWidth));
                    params.put("DestHeight", Integer.toString(destinationHeight));
                    params.put("UserInitiatedDownsampling", getMainApp().isDownsamplingActive() ? "Yes" : "No");
                }

          // Without a session nothing is sent and streamRequested stays set.
          if (getMainApp().getSession() != null) {
            /** Request local server stream **/
            if (getMainApp().getSession().supportsDirectStreamingLive() && getMainApp().isDebugBuild() && !requestSent && isLive) {
              requestLocalStream();
            } else {
              requestStream(params);
            }
          }
        }
      }.start();
    }
  }

  /**
   * Handles local server stream request
   */
  private void requestLocalStream() {
    // The direct stream's info goes through the same handling as a server response.
    streamInfo = getMainApp().startDirectStreaming(cameraId);
    handleStreamResponse();
  }

  /**
   * Handles stream request
   *
   * @param params additional request parameters
   */
  public void requestStream(HashMap<String, String> params) {
    /** Request server stream **/
    streamInfo = requestStreamInfo(params);
    // After the first server request this stays true. onStart and the OriginalSize check both read
    // it.
    if (!requestSent) {
      requestSent = true;
    }
    handleStreamResponse();
  }

  /**
   * Handles stream response data and attaches to the video channel
   */
  private void handleStreamResponse() {
    // Runs on the request thread. Views are changed only through runOnUiThread or the handler.
    try {
      // With no info, status 3 is reported and streamRequested stays set, so this path does not
      // retry by itself.
      if (streamInfo == null) {
        if (callback != null) {
          callback.onStreamStatus(3);
        }
      } else {
        videoId = (String) streamInfo.get("VideoId");
        if (videoId == null) {
          if (callback != null) {
            callback.onStreamStatus(3);
          }
          // Cleared so a later layout change, connection message or onStart can request the stream
          // again.
          streamRequested = false;
        } else {
          if (active) {
            // A direct-streaming session that sent OriginalSize "Yes" resets the zoom on the UI
            // thread.
            if (getMainApp().getSession() != null && getMainApp().getSession().supportsDirectStreamingLive() && requestSent) {
              Object field = streamInfo.get("OriginalSize");
              if (field != null && ((String) field).equals("Yes")) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    videoView.resetZoom();
                  }
                });
              }
            }

            if ((videoChannel = getMainApp().getVideoChannel(videoId)) == null) {
              Log.e(TAG, "Video Thread has not been created!!!");
              if (callback != null) {
                callback.onStreamStatus(2);
              }
            } else {
              Logger.debug(TAG, "DIRECT ACCESS TO THE VIDEOCHANNEL THREAD!");
              // From here on, frames for this video are delivered to onMessage.
              videoChannel.setMessageCallback(this);
              String protocol = (String) streamInfo.get("Protocol");
              // Pulling requires both the TCP setting and a "TCP" protocol in the response. With
              // any other combination no pull thread starts.
              if (isTcp && "TCP".equals(protocol)) {
                pullThread = new PullThread();
                pullThread.start();
              }
              if (callback != null) {
                callback.onStreamStatus(1);
              }
            }
          } else {
            getMainApp().stopVideo(videoId);
          }
        }
      }
    } finally {
      // Runs on every path, including exceptions, so the overlay is always hidden and any error
      // text is shown.
      videoReady = true;
      handler.sendEmptyMessage(2);
    }
  }

  /**
   * Requests stream information for the current camera
   */
  private HashMap<String, Object> requestStreamInfo(HashMap<String, String> params) {
    // No auth key is sent. isTcp goes in the isPreview slot.
    String mimeType = isLive ? "Live" : "Playback";
    return fetchStreamInfo(cameraId, null,
        params, mimeType, isTcp,
        new StringBuilder().append(", ").append(clientName).toString());
  }

  @Override
  protected void onStart() {
    // The previous activity can hand over a snapshot through buildCameraBundle. It is shown here
    // as a placeholder until frames arrive, then cleared so it is used only once.
    Bitmap thumb = getMainApp().getSnapshot();
    if (thumb != null) {
      try {
        if ((getMainApp().getSession() != null && !getMainApp().getSession().supportsDirectStreamingLive()) || requestSent || !getMainApp().isDebugBuild()) {
          videoView.setImageBitmap(thumb);
        }
        videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      } catch (Throwable e) {
      }
      getMainApp().setSnapshot(null);
    }
    // A request is made only when online and the display size is known.
    if (getConnectionWatcher().isOnlineAndConnected()) {
      if (hasDisplaySize()) {
        requestVideoStream();
      }
    }
    super.onStart();
  }

  public void onPause() {
    super.onPause();
    // Stops onLayoutChange from requesting the stream while the activity is in the background.
    paused = true;
    Log.d(TAG, "onPause() " + videoId);
    this.overridePendingTransition(R.anim.fadein, R.anim.anim_fade_out);

    // Runs on its own thread so the UI thread does not wait for pauseVideo.
    new Thread("Pause video stream") {
      public void run() {
        getMainApp().pauseVideo(videoId);
      }
    }.start();

    // Connectivity messages 1003 and 1000 stop until onResume registers the handler again.
    ConnectivityStateReceiver.removeHandler(handler);
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;
    ConnectivityStateReceiver.addHandler(handler);
    // Releases any lock a menu action took before it left this activity, even if that action never
    // opened a new activity.
    releaseMenuLock();

    /** Make sure we stay in full screen **/
    applyFullscreen(
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

    // The overlay stays up, with controls disabled, until handler message 2.
    if (donutLayer != null) {
      donutLayer.setVisibility(View.VISIBLE);
      setControlsEnabled(false);
    }

    if (getConnectionWatcher().isOnlineAndConnected()) {
      if (getMainApp() != null) {
        new Thread("Resume video stream") {
          public void run() {
            // Runs even if videoId is still null, for example when no stream has been attached
            // yet.
            getMainApp().resumeVideo(videoId);
          }
        }.start();
      }
    } else {
      getConnectionWatcher().showConnectionLostDialog();
    }
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "onStop() " + videoId);
    super.onStop();
    // Stops first, then removes the cache directory named after videoId.
    stopVideoStream();
    deleteCachedFiles();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopVideoStream();
    // Set after the stop, so a response still in flight sees the flag and calls stopVideo instead
    // of attaching.
    active = false;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    applyFullscreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Logger.debug(TAG, "onConfigurationChanged");
    // No channel yet means the frame header may be stale, so the next request asks for the full
    // frame.
    if (videoChannel == null) {
      needsFullFrame = true;
    }

    applyFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

    super.onConfigurationChanged(newConfig);
  }

  @SuppressWarnings("deprecation")
  void applyFullscreen(boolean isFullscreen) {
    View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(isFullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);

      if(isFullscreen) {
          applyWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      }
      else {
          // Each branch adds one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the
          // other, so the window never holds both.
          applyWindowFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

  }

    /**
     * Adds the flags in the first argument and clears those in the second.
     */
    private void applyWindowFlags(int flagsToAdd, int flagsToClear) {
        getWindow().addFlags(flagsToAdd);
        getWindow().clearFlags(flagsToClear);
    }

  /**
   * Updates display width and height:
   * - If the width and height have changed,
   * - If the video view is visible, it adapts the video frame
   * according to the new size,
   * - Requests the video stream if none has been requested yet.
   */
  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Acts only when the size really changes. For example, a rotation from 1080x1920 to 1920x1080
    // updates both fields and the viewport. A layout pass that keeps the size does nothing.
    if (displayWidth != right - left || displayHeight != bottom - top) {
      displayWidth = right - left;
      displayHeight = bottom - top;
      Logger.debug(TAG, "onLayoutChange , displayWidth = " + displayWidth + " displayHeight="
          + displayHeight);
      /** In case an image is present **/
      if (videoView.getVisibility() == View.VISIBLE) {
        videoView.setViewport(cameraWidth, cameraHeight, displayWidth, displayHeight);
      }

      // Requests only when online, not already requested and not paused. onResume and onStart
      // cover the other cases.
      if (connectionWatcher.isOnlineAndConnected() && !streamRequested && !paused) {
        requestVideoStream();
      }
    }
  }

  /**
   * True once onLayoutChange has recorded a non-zero width and height.
   */
  protected boolean hasDisplaySize() {
    boolean hasSize = false;
    hasSize = displayWidth != 0 && displayHeight != 0;
    return hasSize;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(menuId, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        "Milestone".equals("moi");
        finish();
        break;
      // The screenshot action holds the menu lock while it runs, so a second tap during a save
      // returns at once.
      case R.id.item_screenshot:
        takeScreenshot();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Acquires a flag to allow one activity menu option to execute at a time.
   *
   */
  protected boolean acquireMenuLock() {
    Logger.debug(TAG, "AB Menu action isLocked: " + menuLock.isLocked() + ".");
    // The isLocked check matters because tryLock called by the thread that holds a ReentrantLock
    // succeeds again. Without the check, a second action on the UI thread would get through.
    if (!menuLock.isLocked()) {
      return menuLock.tryLock();
    } else {
      return false;
    }
  }

  /**
   * Flag is normally released onResume(), even if selection fails to start new
   * activity.
   */
  protected void releaseMenuLock() {
    // unlock throws IllegalMonitorStateException when another thread holds the lock. The catch
    // turns that into a silent no-op.
    try {
      if (menuLock.isLocked()) {
        Logger.debug(TAG, "AB Menu action release lock.");
        menuLock.unlock();
      }
    } catch (Exception e) {
    }
  }

  public void changeStreamParams(final int top, final int left, final int right,
      final int bottom, final int width, final int height) {
    Logger.debug(TAG, "changeVideoStream called");
    new Thread("Change image parameters") {
      public void run() {
        // Runs off the UI thread. The values reach sendVideoRegion in the order they were given,
        // with the videoId current when the thread runs.
        getMainApp().sendVideoRegion(videoId, top, left, right, bottom, width, height);
      }
    }.start();
  }

  /** Tells the service to stop the current video thread **/
  protected void stopVideoStream() {
    // Cleared first so requestVideoStream can request again. It also requires pullThread to be
    // null, which is set below.
    streamRequested = false;
    // stopVideo reads videoId when the thread runs, not when it is created.
    new Thread("Stop video stream " + videoId) {
      public void run() {
        try {
          getMainApp().stopVideo(videoId);
        } catch (Exception e) {
          Log.w(TAG, "Exception while stopping video", e);
        }
      }
    }.start();

    videoChannel = null;

    // The pull loop sees the cleared flag within one 300 ms wait. Clearing the field lets
    // requestVideoStream run again.
    if (pullThread != null) {
      pullThread.stopPulling();
      pullThread = null;
    }
  }

  protected void readIntentExtras() {
    Bundle extras = getIntent().getExtras();
    /** Intent extras **/
    if (extras != null) {
      cameraName = extras.getString("CameraName");
      cameraId = extras.getString("CameraId");
      // Bundle.getInt gives 0 for a missing key, so both a missing and a zero size fall back to
      // 1920x1200.
      cameraWidth = extras.getInt("CameraWidth") != 0 ? extras.getInt("CameraWidth") : 1920;
      cameraHeight = extras.getInt("CameraHeight") != 0 ? extras.getInt("CameraHeight") : 1200;
      cameraCount = extras.getInt("CameraCount");
      cameraCurrent = extras.getInt("CameraCurrent");
      doNotKeepActivity = extras.getBoolean("DoNotKeepCurrentActivity");
    }
  }

    protected Bundle buildCameraBundle(boolean deleteCurrent, int currentCamera) {
        Bundle bundle;
        // Builds the extras for opening the camera at currentCamera, in the same keys that
        // readIntentExtras reads.
        Command.ResultItem cameraItem = getMainApp().getCameraAt(currentCamera);

            bundle = new Bundle();
            bundle.putString("CameraName", cameraItem.getName());
            bundle.putString("CameraId", cameraItem.getId());
            bundle.putInt("CameraWidth", cameraItem.getWidth());
            bundle.putInt("CameraHeight", cameraItem.getHeight());
            bundle.putInt("CameraCount", cameraCount);
            bundle.putInt("CameraCurrent", currentCamera);
            bundle.putBoolean("InvokedFromSearch", invokedFromSearch);
            if (doNotKeepActivity) {
                    bundle.putBoolean("DoNotKeepCurrentActivity", true);
            }

        // When the current activity is kept, its thumbnail becomes the snapshot that the next
        // activity's onStart shows first.
        if (!deleteCurrent) {
            Bitmap bitmap = videoView.getThumbnail();
            getMainApp().setSnapshot(bitmap);
        }

        return bundle;
    }

  @Override
  public void onMessage(final FrameMessage2 frame) {
    /** Segmented and H264 frames are not decoded here **/
    setVideoType(frame.getVideoType());
    // Segmented and H264 frames go elsewhere. Other types (Transcoded JPEG among them) are decoded
    // here with BitmapFactory, and empty frames are skipped.
    if (!"Segmented".equals(videoType) && !"H264".equals(videoType)) {
      // Empty frames are not decoded, but they still update videoType, the tracker and the overlay
      // below.
      if (frame.getDataLength() > 0) {
        // Closes the previous stream before opening a new one, in case an earlier pass did not
        // close it.
        if (frameStream != null) {
          try {
            frameStream.close();
          } catch (IOException e) {
          }
        }
        // Limited to getDataLength bytes, so any unused tail of the data buffer is not decoded.
        frameStream = new ByteArrayInputStream(frame.getData(), 0, frame.getDataLength());
        try {

          frameBitmap = BitmapFactory.decodeStream(frameStream);
          runOnUiThread(new Runnable() {
            public void run() {
              // MATRIX scaling is set once real frames arrive, replacing the FIT_CENTER used for
              // the snapshot in onStart.
              if (videoView.getScaleType() != ImageView.ScaleType.MATRIX) {
                videoView.setScaleType(ImageView.ScaleType.MATRIX);
              }

              if (frame.getStatistics() != null) {
                videoView.setStatistics(frame.getStatistics() + receivedFpsText());
              }
              videoView.setFrame(frameBitmap, frame.header);
              if (errorShown && errorView != null) {
                errorView.setVisibility(View.GONE);
              }
              updateTimeDisplay(frame.getTimestamp());
            }
          });
        } catch (OutOfMemoryError e) {
          if (!errorShown) {
            runOnUiThread(new Runnable() {
              public void run() {
                if (errorView != null) {
                  errorView.setText("OutOfMemoryError");
                  errorView.setTextColor(Color.WHITE);
                  errorView.setBackgroundResource(R.drawable.rounded_edges);
                  errorView.setPadding(12, 12, 12, 12);
                  errorView.setVisibility(View.VISIBLE);
                  errorView.bringToFront();
                }
              }
            });
          }
          // After an OutOfMemoryError the calling thread waits 1.5 seconds on this activity's
          // monitor before it handles more frames.
          synchronized (this) {
            try {
              wait(1500);
            } catch (InterruptedException e1) {
            }
          }
        } finally {
          // The stream is closed and cleared after every decode, whether it succeeded or failed.
          if (frameStream != null) {
            try {
              frameStream.close();
            } catch (Exception e) {
            }
            frameStream = null;
          }
        }
      }
    }

    /** Clears the progress wheel of the camera item **/
    if (frame.cameraId != null) {
      if (selectionTracker != null) {
        if (selectionTracker.isUpdating(frame.cameraId)) {
          selectionTracker.stopUpdating(frame.cameraId);
        }
      }
    }

    // Sent only while the overlay is visible. Once message 2 hides it, later frames send nothing.
    if (donutLayer != null && donutLayer.getVisibility() == View.VISIBLE) {
      videoReady = true;
      handler.sendEmptyMessage(2);
    }
  }

  protected void updateTimeDisplay(long serverTimeMillis) {
    // A zero timestamp or a missing timeView skips formatting. In PlaybackActivity it reports
    // controls as disabled.
    if (timeView != null && serverTimeMillis != 0) {
      updateTimezoneOffset(serverTimeMillis);
      StringBuffer sb = new StringBuffer();
      // The offset is added, then the result is formatted as UTC. For example, an offset of
      // 3600000 ms turns a server time of 12:00:00 UTC into a displayed 13:00:00.
      Date date = new Date(serverTimeMillis + timezoneOffset);
      DateFormat df = android.text.format.DateFormat.getMediumDateFormat(this);
      df.setTimeZone(utcTimeZone);
      sb = df.format(date, sb, fieldPosition);

      // With a dateView the date goes there and timeView gets only the time. Otherwise timeView
      // shows the date, " - " and the time.
      if (dateView != null) {
        dateView.setText(sb.toString());
        sb = new StringBuffer();
      } else {
        sb.append(" - ");
      }
      DateFormat timeFormat = DateFormat.getTimeInstance();
      timeFormat.setTimeZone(utcTimeZone);
      sb = timeFormat.format(date, sb, fieldPosition);
      timeView.setText(sb.toString());
    } else {
      if (this instanceof PlaybackActivity) {
        setControlsEnabled(false);
      }
    }
  }

    protected void takeScreenshot()
    {
       // The menu item calls this. Subclasses can override it to change what a screenshot does.
       saveScreenshot();
    }


  /** Method used to take a screenshot from any current device view **/
  protected void saveScreenshot() {
    OutputStream outputStream = null;
    View rootView = null;
    Bitmap localbitmap;
    String folder_name = File.separator + getString(R.string.folder_name) + File.separator;
    Date date = new Date();
    // The file name is the local date and time, so two saves within the same second share a name.
    String mPath = folder_name + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(date) + ".jpg";
    // If another menu action holds the lock, the method returns before the try block, so the
    // finally block does not release a lock it never took.
    if (!acquireMenuLock()) {
      return;
    }
    try {
      // The file goes under the external storage root, in a folder named by R.string.folder_name,
      // created if it is missing.
      String filePath = Environment.getExternalStorageDirectory().toString();
      File fileFolder = new File(filePath, folder_name);
      if (!fileFolder.exists()) {
          fileFolder.mkdirs();
      }
      File imageFile = new File(filePath, mPath);
      imageFile.createNewFile();
      outputStream = new FileOutputStream(imageFile);
      rootView = videoView.getRootView();
      // The drawing cache is needed for getDrawingCache to return a bitmap of the whole window.
      // The finally block turns it off again.
      rootView.setDrawingCacheEnabled(true);
      if ((localbitmap = rootView.getDrawingCache()) != null) {
        // Saved as a JPEG at quality 59. The bitmap is recycled once written, and the success
        // toast shows the file path.
        localbitmap.compress(Bitmap.CompressFormat.JPEG, 59, outputStream);
        outputStream.flush();
        outputStream.close();
        outputStream = null;
        localbitmap.recycle();
        DialogUtils.makeToast(this, getString(R.string.save_screenshot, imageFile.getPath()), Toast.LENGTH_LONG).show();
      }
    } catch (Exception localException)
    {
      // Any exception, including a failed mkdirs or an unwritable file, shows a single error
      // toast.
      DialogUtils.makeToastFromResource(this, R.string.error_screenshot, Toast.LENGTH_LONG).show();
    } finally {
      if (rootView != null) {
        rootView.setDrawingCacheEnabled(false);
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException localIOException) {
        }
      }
      releaseMenuLock();
    }
  }

  /** Dialog **/
  protected class CancelListener implements DialogInterface.OnCancelListener {
    /**
     * Releases the menu lock when a dialog opened by a menu action is cancelled, so the next
     * action can run.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
      releaseMenuLock();
    }
  }

  protected void scheduleAutoHide() {
      if (autoHideEnabled) {
          // Removing the pending message first means only the latest call counts. For example,
          // calls at 0 s and 3 s hide the toolbar at 8 s.
          handler.removeMessages(1);
          handler.sendEmptyMessageDelayed(1, 5000);
      }
  }

    void showToolbar() {
        Animation slide = AnimationUtils.loadAnimation(this, R.anim.autohide_push_down_in);

        // The bar is shown before the slide starts, so the animation runs on a visible toolbar.
        getSupportActionBar().show();
        toolbar.startAnimation(slide);
    }

    void hideToolbar() {
        Animation slide = AnimationUtils.loadAnimation(this, R.anim.autohide_push_up_out);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.clearAnimation();
                // The bar is hidden only after the slide ends, so the animation can be seen before
                // the bar disappears.
                getSupportActionBar().hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toolbar.startAnimation(slide);
    }

  /** Returns the received frames per second text **/
  private String receivedFpsText() {
    StringBuffer offset = new StringBuffer();
    frameCount++;

    // The rate is frames counted since the window began, divided by the elapsed seconds. For
    // example, 45 frames after 3000 ms gives "RFPS 15.00".
    long currentElapsed = System.currentTimeMillis() - fpsStartTime;
    double fpsCount = frameCount * 1000.0 / currentElapsed;
    DecimalFormat df = new DecimalFormat("#.00");
    offset.append(" RFPS ");
    offset.append(df.format(fpsCount));
    // The window resets only after it has been formatted, once more than 3 seconds have passed, so
    // each reading covers up to about 3 seconds.
    if (currentElapsed > (1000 * 3)) {
      fpsStartTime = System.currentTimeMillis();
      frameCount = 0;
    }
    return offset.toString();
  }

    public void toggleToolbar() {
        if (toolbarHidden) {
            showToolbar();
        }
        else {
            hideToolbar();
        }
    }

  /** update timezone offset every x milliseconds **/
  protected void updateTimezoneOffset(long serverTimeMillis) {
    /** Only update when the timestamp moved by at least 5 seconds **/
    if (Math.abs(serverTimeMillis - lastTimeMillis) < 5000) {
      return;
    }
    // Updated only when the offset is recomputed, so the 5 second threshold is measured from the
    // last computation.
    lastTimeMillis = serverTimeMillis;

    Calendar timestamp = GregorianCalendar.getInstance();
    timestamp.setTimeInMillis(serverTimeMillis);

    // Uses the device's default time zone, evaluated at the start of the timestamp's day (millis
    // argument 0), with year, month and day taken in that same zone.
    TimeZone timeZone = TimeZone.getDefault();
    /** Calculate offset to local time with DST rules **/
    int serverOffset = timeZone.getOffset(
        GregorianCalendar.AD,
        timestamp.get(Calendar.YEAR),
        timestamp.get(Calendar.MONTH),
        timestamp.get(Calendar.DAY_OF_MONTH),
        timestamp.get(Calendar.DAY_OF_WEEK),
        0);
    timezoneOffset = serverOffset;
    /** Make sure time period is updated **/
    RecentHistoryDialog.RecordHistoryItem.setTimeZone(timeZone);
  }

  /**
   * Here it only reports and changes no view. Enabling is refused (returns false) while the
   * overlay is visible, and disabling always returns true.
   */
  boolean setControlsEnabled(boolean enabled) {
    if (enabled) {
      return !(donutLayer != null && donutLayer.getVisibility() == View.VISIBLE);
    } else {
      return true;
    }
  }

  private void deleteCachedFiles() {
    ContextWrapper cw = new ContextWrapper(this);
    // The directory is the app files directory plus videoId.
    String directoryPath =  new StringBuilder(cw.getFilesDir().getAbsolutePath())
        .append(File.separator).append(videoId).toString();
    File directory = new File(directoryPath);
    // The non-empty videoId check keeps this from deleting the files directory itself, which an
    // empty id would name. A null id gives a path ending in "null", which is also skipped.
    if (directory.isDirectory() && videoId != null && !videoId.isEmpty()) {
      // Any file still present is logged as an error and then deleted. Only that one level is
      // deleted.
      for (File currentFile : directory.listFiles()) {
        Logger.error(TAG, "Directory " + directory.getAbsolutePath() +
            " is not empty !!! Contains file " + currentFile.getAbsolutePath());
        currentFile.delete();
      }
      if (!directory.delete()) {
        Logger.error(TAG, "Could not delete directory " + directory.getAbsolutePath());
      }
    }
  }

  protected void setVideoType(String str) {
    if (str != null) {
      // A new non-null type refreshes visibility. The same type again does nothing.
      if (!str.equals(videoType)) {
        videoType = str;
        refreshVideoVisibility();
      }
    } else if (videoType != null && !videoType.isEmpty() || videoType == null) {
      videoType = "";
      refreshVideoVisibility();
    }
  }

  protected void refreshVideoVisibility() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Any non-empty type other than "Transcoded" hides the image view and shows the
        // placeholder. An empty or "Transcoded" type shows the image view.
        if (videoType != null && !videoType.isEmpty() && !videoType.equals("Transcoded")) {
          videoView.setVisibility(View.GONE);
          if (placeholderHolder != null) {
            placeholderHolder.getView().setVisibility(View.VISIBLE);
          }
        } else {
          videoView.setVisibility(View.VISIBLE);
          if (placeholderHolder != null) {
            placeholderHolder.getView().setVisibility(View.GONE);
          }
        }
        // A slow-connection message is cleared whenever visibility is refreshed. Other error texts
        // stay.
        if (errorView != null && getString(R.string.error_slow_connection).equals(errorView
            .getText())) {
          errorView.setVisibility(View.GONE);
        }
      }
    });
  }

  /** Slides the view in from the side opposite to where the previous one left **/
  protected void animateSlideIn(final CustomImageView view) {
    // A value of 2, set by a right exit, slides in from the left, and 1 slides in from the right.
    // Either way the direction is used up. Any other value gives no animation.
    if (slideDirection == 2) {
      view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
      slideDirection = 0;
    } else if (slideDirection == 1) {
      view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
      slideDirection = 0;
    }
  }

  protected void animateSlideOut(final CustomImageView imageView, boolean isLeft) {
    Animation slideOutAnimation;
    if (isLeft) {
      slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
      slideDirection = 1;
    } else {
      slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
      slideDirection = 2;
    }
    slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Hidden at the end so the view does not reappear where it started.
        imageView.setVisibility(View.GONE);
      }
    });
    imageView.startAnimation(slideOutAnimation);
  }

  protected void showLiveView() {
  }

  protected void hideLiveView() {
  }

  /**
   * Determines the next camera index, wrapping around at both ends.
   *
   * @param forward true to move to the following camera, false to the preceding one
   * @param current Indicates the current camera index
   * @param size Indicates the total number of cameras
   * @return next in line
   */
  public int nextCameraIndex(boolean forward, int current, int size) {
    // The index wraps at both ends. For example, with size 5, forward from 4 gives 0 and backward
    // from 0 gives 4.
    current = forward ? (current == size - 1 ? 0: current + 1)
        : (current == 0 ? size - 1: current - 1);
    return current;
  }

  /**
   * Callbacks
   */

  protected void onVideoReady() {
  }

  /**
   * Hook for subclasses, empty here, run after stopVideoStream on message 1000.
   */
  protected void onStreamStopped() {
  }

  /**
   * Requests frames itself while both running and isTcp are true, then waits 300 ms on its own
   * monitor before the next request.
   */
  private class PullThread extends Thread {
    private boolean running = true;

    private PullThread() {
      // The name holds the videoId that was current when the thread was created.
      setName("Thread for pull video frames of " + videoId + ".");
    }

    public void run() {
      while (running) {
        if (isTcp) {
          getMainApp().requestFrame(videoId, 0, 0, 0, true);

          try {
            synchronized (this) {
              wait(300);
            }
          } catch (InterruptedException e) {
          }
        }
      }
    }

    /**
     * The loop sees the cleared flag at its next check, at the latest after the current 300 ms
     * wait.
     */
    public void stopPulling() {
      running = false;
    }
  }

  /**
   * handleStreamResponse sends 1 when attached, 2 when the app has no channel for the id, and 3
   * when there is no info or no VideoId.
   */
  protected interface StreamCallback {
    public void onStreamStatus(int i);
  }
}
