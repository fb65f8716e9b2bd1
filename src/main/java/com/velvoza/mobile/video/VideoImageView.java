/*
 * Receives frame messages as a MessageCallback, decodes each frame's data into a Bitmap on the
 * calling thread and shows it on the UI thread through the parent activity. setViews must be
 * called first: without a parent activity no frame is decoded, and without the overlay status
 * changes are skipped. After each frame is shown, the ready listener is refreshed and, once per
 * view, the picture-in-picture callback gets the frame size. Messages can also be passed on to the
 * parent activity.
 */
package com.velvoza.mobile.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.velvoza.mobile.ConnectionStatusUpdater;
import com.velvoza.mobile.ux.Refreshable;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import com.velvoza.xpmobilesdk.communication.FrameMessage2.FrameHeader;
import com.velvoza.xpmobilesdk.callbacks.MessageCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class VideoImageView extends AppCompatImageView implements MessageCallback {
    public static int STATE_PLAYING = 1;
    public static int STATE_PAUSED = 2;
    public static int STATE_STOPPED = 4;
    public static int STATE_ERROR = 16;
    private static final String TAG = VideoImageView.class.getName();
    private Activity parentActivity = null;
    private ProgressBar progressBar = null;
    private TextView statusTextView = null;
    private ImageView secondaryPictureView = null;
    private ImageView pictureView = null;
    private ConnectionStatusUpdater overlay = null;
    private boolean callParentActivity = false;
    /**
     * Reused for every frame instead of being allocated per message.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Holds a stream only while a frame is being decoded; the finally block closes it and sets it
     * to null.
     */
    private ByteArrayInputStream frameStream = null;
    private Bitmap frameBitmap = null;
    private Refreshable readyListener;
    private SizeChangedListener pipCallback;
    /**
     * Set by the first shown frame and never reset here, so onSizeChanged fires at most once, and
     * not at all if that frame's bitmap was null.
     */
    private boolean pipNotified;

    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViews(Activity activity, ImageView pictureView, ImageView pictureViewLandscape,
                         ProgressBar progressBar, TextView statusTextView) {
        this.parentActivity = activity;
        this.pictureView = pictureView;
        this.secondaryPictureView = pictureViewLandscape;
        this.progressBar = progressBar;
        this.statusTextView = statusTextView;
        // The overlay exists only after setViews, so status updates before that are skipped.
        overlay = new ConnectionStatusUpdater(statusTextView, pictureView, pictureViewLandscape, progressBar,
                activity);
    }

    public void setCallParentActivity(boolean callParentActivity) {
        this.callParentActivity = callParentActivity;
    }

    @Override
    public void onMessage(final FrameMessage2 message) {
        // Segmented frames return here with no decoding, no forwarding and no status update.
        if ("Segmented".equals(message.getFrameType())) {
            return;
        }

        if (message.getDataLength() > 0) {
            // Closes any stream left over from an earlier message.
            if (frameStream != null) {
                try {
                    frameStream.close();
                } catch (IOException ioe) {
                }
            }
            frameStream = new ByteArrayInputStream(message.getData(), 0, message.getDataLength());
            try {
                if (parentActivity != null) {
                    // Decoding runs before the runnable is posted; the runnable reads frameBitmap
                    // when it runs, so it shows whichever frame was decoded last.
                    frameBitmap = BitmapFactory.decodeStream(frameStream);

                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((progressBar != null) && (progressBar.getVisibility() == View.VISIBLE)) {
                                progressBar.setVisibility(View.GONE);
                            }

                            if (message.header != null) {
                                // Size and matrix are changed only in MATRIX scale type.
                                if (getScaleType() == ScaleType.MATRIX) {
                                    float scale = 1;
                                    int viewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    int viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

                                    FrameHeader header = message.header;

                                    // Example: a 320x240 frame with factor 2 gets a 640x480 view
                                    // and a matrix scale of 2; a factor of 1 or less keeps scale 1
                                    // and wrap-content size.
                                    if (header.getScaleFactor() > 1) {
                                        scale = header.getScaleFactor();

                                        viewWidth = (int) (header.getWidth() * scale);
                                        viewHeight = (int) (header.getHeight() * scale);
                                    }
                                    imageMatrix.setScale(scale, scale);

                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth,
                                            viewHeight, Gravity.CENTER);
                                    setLayoutParams(params);
                                    setImageMatrix(imageMatrix);
                                }
                            }

                            setImageBitmap(null);
                            setImageBitmap(frameBitmap);

                            if (readyListener != null) {
                                readyListener.refresh();
                            }

                            if (!pipNotified) {
                                pipNotified = true;

                                if (pipCallback != null && frameBitmap != null) {
                                    pipCallback.onSizeChanged(frameBitmap.getWidth(), frameBitmap.getHeight());
                                }
                            }
                        }
                    });
                }
            } catch (OutOfMemoryError er) {
                // On OutOfMemoryError the frame is dropped and the calling thread waits up to 2
                // seconds on this view before going on.
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {

                    }
                }
            } finally {
                if (frameStream != null) {
                    try {
                        frameStream.close();
                    } catch (Exception e2) {
                    }
                    frameStream = null;
                }
            }
        }
        // Every non-segmented message is passed on, including ones with no data, but only when the
        // flag is set and the activity implements MessageCallback.
        if (callParentActivity && (parentActivity != null) && ((parentActivity instanceof MessageCallback))) {
            final MessageCallback callback = (MessageCallback) parentActivity;
            callback.onMessage(message);
        }
        // The overlay is updated only when isStatusChanged accepts the status.
        if ((message.status != null) && (overlay != null) && (overlay.isStatusChanged(message.status))) {
            overlay.updateStatus(message.status);
        }
    }

    public Bitmap getImage() {
        Bitmap b;

        // Size is read before the cache is built; a view of zero size makes the fallback
        // createBitmap throw IllegalArgumentException.
        int width = getWidth();
        int height = getHeight();

        setDrawingCacheEnabled(true);

        buildDrawingCache();
        b = getDrawingCache();

        if (b == null) {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            draw(c);
        } else {
            // Copied before recycling because the cache is destroyed below; the caller owns the
            // returned bitmap.
            Bitmap bitm = Bitmap.createBitmap(b);
            b.recycle();
            b = bitm;
        }
        setDrawingCacheEnabled(false);
        destroyDrawingCache();
        return b;
    }

    public void setPipCallback(SizeChangedListener pipCallback) {
        this.pipCallback = pipCallback;
    }
}
