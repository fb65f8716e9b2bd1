/*
 * Reflects a camera stream's status flags in overlay views. An error bit shows a connection-lost
 * text and hides the progress wheel and both icons; otherwise the text is hidden and the two icons
 * follow the paused and stopped bits. Every view change is posted to the activity's UI thread, and
 * any view passed as null is skipped. isStatusChanged lets the caller skip updates whose flags
 * equal the last applied ones.
 */
package com.velvoza.mobile;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

public class ConnectionStatusUpdater {
    private ProgressBar progressView;
    private TextView connectionLostView;
    private ImageView iconOne;
    private ImageView iconTwo;
    /**
     * Starts at 0, so a first status whose flags are 0 reports no change.
     */
    private int lastStatus;
    private Activity activity;

    public ConnectionStatusUpdater(TextView connectionLostView, ImageView iconOne, ImageView iconTwo, ProgressBar progressView, Activity activity) {
        this.connectionLostView = connectionLostView;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.progressView = progressView;
        this.activity = activity;
    }

    public boolean isStatusChanged(final FrameMessage2.Status message) {
        // Reads lastStatus, which is written only inside the posted runnable. Right after
        // updateStatus is called from another thread, it may still hold the previous flags.
        return lastStatus != message.getFlags();
    }

    /**
     * Whether the progress wheel of the camera item is still showing, i.e. no frame has cleared
     * it yet. One updater serves one camera, so the id is only the caller's key.
     */
    public boolean isUpdating(String cameraId) {
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    public void stopUpdating(String cameraId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void updateStatus(final FrameMessage2.Status message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int status = message.getFlags();
                lastStatus = status;

                // Error wins over everything: with the error bit set, the paused and stopped bits
                // are ignored and the progress wheel is hidden as well.
                if ((status & VideoImageView.STATE_ERROR) == VideoImageView.STATE_ERROR) {
                    if (connectionLostView != null) {
                        connectionLostView.setText(activity.getString(R.string.error_text_connection_lost));
                        connectionLostView.setVisibility(View.VISIBLE);
                        connectionLostView.bringToFront();
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (iconOne != null) {
                        iconOne.setVisibility(View.GONE);
                    }
                    if (iconTwo != null) {
                        iconTwo.setVisibility(View.GONE);
                    }
                } else {
                    if (connectionLostView != null) {
                        connectionLostView.setVisibility(View.GONE);
                    }
                    if (iconOne != null) {
                        // The icons are tested independently, so both can show when both bits are
                        // set. The progress wheel is left as it is on this path.
                        if ((status & VideoImageView.STATE_PAUSED) == VideoImageView.STATE_PAUSED) {
                            iconOne.setVisibility(View.VISIBLE);
                        } else {
                            iconOne.setVisibility(View.GONE);
                        }
                    }
                    if (iconTwo != null) {
                        if ((status & VideoImageView.STATE_STOPPED) == VideoImageView.STATE_STOPPED) {
                            iconTwo.setVisibility(View.VISIBLE);
                        } else {
                            iconTwo.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }
}
