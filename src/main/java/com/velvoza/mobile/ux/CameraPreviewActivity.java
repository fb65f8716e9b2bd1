/*
 * Plays back one camera's recording from a start time given in the launching intent, and warns
 * when paused frames are far from that time. Switching to another camera starts a new instance of
 * this activity with the same start time. The current instance finishes only when activities are
 * not kept.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

/**
 * Activity is responsible for playing back the recording of the camera
 * received, starting from the given start time.
 */
public class CameraPreviewActivity extends PlaybackActivity {

    /**
     * Frames within 2000 ms either side of the start time count as matching; e.g. start 10000
     * accepts timestamps 8000 to 12000.
     */
    private final int TIME_TOLERANCE_MS = 2000;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoHideEnabled = PlaybackManager.isAutoHideEnabled();

        Intent intent = getIntent();

        getSupportActionBar().setTitle(intent.getStringExtra("CameraName"));
        // A missing extra gives 0. Playback position starts at this time.
        startTime = intent.getLongExtra("CameraStartTime", 0);
        currentTime = startTime;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            finish();
            return true;
        }

    }

    @Override
    public void onMessage(FrameMessage2 msg) {
        super.onMessage(msg);

        // The superclass sees every message first; only frames with data are checked here.
        if (msg == null || msg.getFrameData() == null) {
            return;
        }

        // The time check applies only while paused and not stepping frames.
        if (isPlaying() || getFrameStepMode() != null) {
            return;
        }

        if (msg.getTimestamp() > startTime + TIME_TOLERANCE_MS || msg.getTimestamp() < startTime - TIME_TOLERANCE_MS) {
            // The toast and placeholder image touch views, so they are posted with runOnUiThread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogUtils.makeToast(CameraPreviewActivity.this, getString(R.string.playback_NoVideo),
                            Toast.LENGTH_SHORT).show();
                    videoView.setImageResource(R.drawable.alarm_with_cameras_icon);
                    videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });
        }
    }

    @Override
    public void reopenWithState(boolean isForward) {
        // Cameras list has only one item there is no point to do the reopen.
        if (cameraCount < 2) {
            return;
        }

        int nextIndex = nextCameraIndex(isForward, cameraCurrent, cameraCount);

        // The current view slides out and its stream stops before the next camera's activity
        // starts.
        animateSlideOut(videoView, isForward);

        stopVideoStream();

        Intent newIntent = new Intent(CameraPreviewActivity.this, CameraPreviewActivity.class);

        if (doNotKeepActivity) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        newIntent.putExtras(buildCameraBundle(true, nextIndex));
        // Moving backward suppresses the default transition.
        if (!isForward) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // The new instance plays from the same time and keeps the live view visibility.
        newIntent.putExtra("CameraStartTime", startTime);
        newIntent.putExtra("VisibleLiveView", this.liveViewVisible);
        startActivityForResult(newIntent, 999);

        // Activity is closing.
        if (doNotKeepActivity) {
            finish();
        }
    }

}
