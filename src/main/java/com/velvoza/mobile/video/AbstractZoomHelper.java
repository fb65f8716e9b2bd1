package com.velvoza.mobile.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.mobile.ux.CameraPreviewActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity;
import com.velvoza.mobile.ux.PlaybackActivity;
import com.velvoza.xpmobilesdk.communication.FrameMessage2.FrameHeader;

/**
 * Touch listener for a video view.
 * Provides digital zoom/pan through an image matrix, or optical zoom through a VideoZoomHelper,
 * together with long press, tap, double tap and swipe gestures.
 */

public abstract class AbstractZoomHelper implements View.OnTouchListener {
    protected static final String TAG = "com.velvoza.mobile.video.a";
    /**
     * The m matrix  Hold the new image matrix after transformations.
     */
    protected Matrix matrix = new Matrix();
    /**
     * The m sv matrix Saved image matrix before transformations.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * current touch mode: 0 none, 1 drag, 2 zoom.
     */
    private int touchMode = 0;
    /**
     * coordinates where the touch started.
     */
    private PointF startPoint = new PointF();
    /**
     * current coordinates for this motion event.
     */
    private PointF lastPoint = new PointF();
    /**
     * mid point of touches for this motion event.
     */
    private PointF midPoint = new PointF();
    /**
     * distance between touches at start of pinch.
     */
    private float oldDistance = 1f;

    /**
     * default timeout for long press to occur
     */
    public static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    /**
     * default timeout for double tap to occur
     */
    public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    /**
     * The Constant MAX_SCALE Maximum scale for pinch to zoom function.
     */
    private float maxScale = 15.0f;
    /**
     * Minimum scale for pinch to zoom function, set to the current scale when the matrix is reset
     */
    float minScale = 0.1f;
    /**
     * current scale
     */
    float currentScale;
    /**
     * default scale when image is zoomed to fit the screen
     */
    float defaultScale;
    /**
     * No keep aspect ratio scale
     */
    float stretchedScale;
    /**
     * The m scale delta.
     */
    private float zoomDelta = 1;
    /**
     * The m initialized.  Indicates if the helper is initialized
     */
    private boolean initialized = false;
    /**
     * True if the image is not zoomed in.
     */
    private boolean fitToScreen = true;
    /**
     * The m digital zoom. True for digital zoom, false for optical zoom.
     */
    protected boolean digitalZoom = false;
    /**
     * zoom center for optical zoom
     */
    private Point zoomCenter = null;
    /**
     * image frame header for optical zoom
     */
    protected FrameHeader frameHeader = null;

    /**
     * The View component
     */
    protected View view;
    /**
     * The activity the view is attached to.
     */
    protected AbstractVideoActivity activity;

    protected int viewWidth;
    protected int viewHeight;
    protected int imageWidth;
    protected int imageHeight;
    /**
     * default threshold for swipe left/right gesture in landscape and portrait orientations
     */
    private static int swipeThresholdX = 100, swipeThresholdY = 200;
    /**
     * The Handler for Gesture messages (LongPress, DoubleTap...)
     */
    private GestureHandler gestureHandler = null;
    /**
     * Maximum touch movement still recognized as a tap.
     */
    private static final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();
    /**
     * Matrix values to store get the values of current transformation matrix
     */
    private float[] matrixValues = new float[9];
    /**
     * VideoZoomHelper responsible for the optical zoom effect
     */
    protected VideoZoomHelper zoomController = null;

    /**
     * Sets swipe thresholds from the display size. Example: a 1080 px wide screen gives 216 px in
     * portrait and 108 px in landscape. The thresholds are static, so the latest init sets them
     * for every helper. Other orientations keep the previous values.
     */
    public void init(Context context){

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if ( metrics != null )
        {
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    swipeThresholdX = metrics.widthPixels / 5;
                    swipeThresholdY = metrics.heightPixels / 5;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    swipeThresholdX = metrics.widthPixels / 10;
                    swipeThresholdY = metrics.heightPixels / 5;
            }
        }

        Logger.verbose(TAG, "Initialize custom image view...");

        initialized = true;

        view.setClickable(true);
        // check if is digital mode
        Object tag = view.getTag();
        // Only a view tag equal to "digitalZoom" turns digital mode on here. Otherwise the mode
        // stays as it was.
        if (tag != null && "digitalZoom".equals(tag)) {
            digitalZoom = true;
        }

        if(digitalZoom)
        {
            // Starts from a (1,1) translation, the same base that resetMatrix uses.
            matrix.setTranslate(1f, 1f);
            applyMatrix(matrix);
        }

        // handler for gesture messages
        gestureHandler = new GestureHandler();
        // The handler must exist before the listener is attached, because ACTION_UP posts to it.
        view.setOnTouchListener(this);
    }

    /**
     * Clearing zoomController turns off every optical branch that checks it for null.
     */
    public void enableDigitalZoom(){
        digitalZoom = true;
        matrix.setTranslate(1f, 1f);
        applyMatrix(matrix);
        zoomController = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The matrix is saved at touch down so a drag is applied from the gesture start
                // and does not build up across move events.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                lastPoint.set(startPoint);
                touchMode = 1;//this is a drag
                break;
            case MotionEvent.ACTION_UP:
                // These are total offsets from the touch start, not from the previous move.
                final int stdTouchX = (int) Math.abs(startPoint.x - event.getX());
                final int stdTouchY = (int) Math.abs(startPoint.y - event.getY());
                // check if touch event could be a gesture
                if (touchMode == 1 && stdTouchX < TOUCH_SLOP && stdTouchY < TOUCH_SLOP) {
                    // how long touch to call it a gesture
                    final int eventLenth = (int) (event.getEventTime() - event.getDownTime());
                    // A long press is decided only when the finger lifts, from the elapsed time.
                    // Nothing fires while the finger is still held.
                    if (eventLenth >= LONG_PRESS_TIMEOUT) {
                        gestureHandler.sendEmptyMessage(GestureHandler.LONG_PRESS);
                    } else {
                        // A second tap while the delayed single tap is still pending cancels it
                        // and becomes a double tap. A lone tap fires only after
                        // DOUBLE_TAP_TIMEOUT.
                        if (gestureHandler.hasMessages(GestureHandler.AUTO_TAP)) {
                            gestureHandler.removeMessages(GestureHandler.AUTO_TAP);
                            gestureHandler.sendEmptyMessage(GestureHandler.DOUBLE_TAP);
                        } else {
                            gestureHandler.sendEmptyMessageDelayed(GestureHandler.AUTO_TAP, DOUBLE_TAP_TIMEOUT);
                        }
                    }
                    // A tap never also counts as a swipe and never commits the viewport.
                    return true;
                }

                // In optical mode, the viewport is committed when a drag or pinch ends.
                if (!digitalZoom && (2 == touchMode || 1 == touchMode) && zoomController != null)
                {
                    zoomController.applyViewport();
                }

                // A swipe counts only when the image is not zoomed, with one finger, moving more
                // than the horizontal threshold and less than the vertical one. A leftward move
                // (negative x) requests the next item. In digital mode, "not zoomed" is an exact
                // float match with defaultScale.
                if (digitalZoom && currentScale == defaultScale && touchMode == 1 && stdTouchX > swipeThresholdX) {
                    if (stdTouchY < swipeThresholdY) {

                        if (event.getX() - startPoint.x < 0) {
                            swipeVideo(true);
                            return true;
                        } else if (event.getX() - startPoint.x > 0) {
                            swipeVideo(false);
                            return true;
                        }
                    }
                }
                else if (!digitalZoom && (zoomController == null || !zoomController.isZoomed()) && touchMode == 1 && stdTouchX > swipeThresholdX)
                {
                    if (stdTouchY < swipeThresholdY) {

                        if (event.getX() - startPoint.x < 0) {
                            swipeVideo(true);
                            return true;
                        } else if (event.getX() - startPoint.x > 0) {
                            swipeVideo(false);
                            return true;
                        }
                    }
                }

                if (2 == touchMode && !digitalZoom && zoomController != null )
                {
                    zoomController.applyViewport();
                }
                // Ends the gesture, so the next touch must start with ACTION_DOWN.
                touchMode = 0;
                break;
            // A pinch starts only if the fingers are more than 6 px apart. This keeps oldDistance,
            // which is later used as a divisor, away from zero.
            case MotionEvent.ACTION_POINTER_DOWN:

                // calculate distance between two fingers
                oldDistance = spacing(event);
                // if distance is greater than 6
                if (oldDistance > 6) {
                    savedMatrix.set(matrix);

                    midPoint(midPoint, event);
                    touchMode = 2;//this is a zoom
                    lastPoint.set(event.getX(), event.getY());
                    // The optical zoom centre is fixed at the pinch start, in integer view pixels.
                    this.zoomCenter = new Point((int)midPoint.x, (int)midPoint.y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) { // drag
                    // allow Image Panning
                    if (digitalZoom) {
                        // Digital pan restores the saved matrix and applies the total offset from
                        // the start point, so each move replaces the last one.
                        matrix.set(savedMatrix);
                        clampTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else {
                        // Optical pan uses the step since the last move with the sign flipped:
                        // moving the finger left gives a positive dx.
                        float dx = lastPoint.x - event.getX();
                        float dy = lastPoint.y - event.getY();
                        zoomController.panBy(dx, dy, frameHeader);
                        float dz = (float) Math.sqrt(dx * dx + dy * dy);
                        zoomController.onGesture(dz, 1.0f);
                        lastPoint.set(event.getX(), event.getY());
                    }
                } else if (touchMode == 2) {
                    // Pinch to Zoom...
                    float newDistance = spacing(event);
                    // Spacings of 10 px or less are ignored.
                    if (newDistance > 10f) {
                        // Pinch to Zoom was detected...

                        if (digitalZoom) {
                            matrix.set(savedMatrix);
                            // This local shadows the field. The field is refreshed from the matrix
                            // inside clampTranslate.
                            float currentScale = newDistance / oldDistance; // setting the scaling of the matrix
                            fitToScreen = false;

                            matrix.getValues(matrixValues);
                            float savedScale = matrixValues[Matrix.MSCALE_X];
                            // The ratio is clamped so the saved scale times the ratio stays within
                            // [minScale, maxScale]. Example: saved 2, ratio 10 gives 20, which is
                            // above 15, so the ratio becomes 7.5. minScale is the scale from the
                            // last resetMatrix, so a pinch cannot shrink below it.
                            if (savedScale * currentScale > maxScale) {
                                // Set to max scale
                                currentScale = maxScale / savedScale;
                            } else if (savedScale * currentScale < minScale) {
                                // Only scale down to the minimum scale
                                currentScale = minScale / savedScale;
                                fitToScreen = true;
                            }
                            // scale the image around the mid point
                            matrix.postScale(currentScale, currentScale, midPoint.x, midPoint.y);
                            clampTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        }
                        else
                        {
                            // Each step is the relative change since the previous move. Example:
                            // 200 px to 220 px gives dz 0.1. oldDistance is then advanced so steps
                            // do not compound.
                            float dz = newDistance/ oldDistance - 1.0f;
                            zoomController.zoomBy(dz, frameHeader, zoomCenter);
                            zoomController.onGesture(Math.abs(newDistance - oldDistance), 1.0f);
                            oldDistance = newDistance;
                            zoomDelta = dz;

                            fitToScreen = !zoomController.isZoomed();
                        }
                    }
                }

                break;
            // Lifting one finger ends both pinch and drag. The remaining finger does not pan until
            // a new touch starts.
            case MotionEvent.ACTION_POINTER_UP:
                if (2 == touchMode && !digitalZoom && zoomController != null )
                {
                    zoomController.applyViewport();
                }
                touchMode = 0;
                break;
        }

        // In digital mode the matrix is pushed to the view after every event.
        if (digitalZoom) {
            applyMatrix(matrix);
        }

        return true;
    }


    /**
     * The view height parameter comes before the view width.
     */
    public void layoutImage( int width, int height, int vH, int vW) {
        /* compute the scale for pinch to zoom function */

        this.viewWidth = vW ;
        this.viewHeight = vH;

        imageWidth = getImageWidth();
        imageHeight = getImageHeight();

        if (!digitalZoom && zoomController != null) {
            zoomController.setVideoSize(viewHeight, viewWidth, width, height, frameHeader);
        } else {
            // defaultScale is the smaller of the two ratios and stretchedScale the larger.
            // Example: ratios 2.0 and 1.5 give default 1.5 and stretched 2.0.
            float scale1 = (float) viewWidth / (float) imageHeight;
            float scale2 = (float) viewHeight / (float) imageWidth;

            if(scale1 >= scale2) {
                scale1 = (float) viewHeight / (float) imageWidth;
                scale2 = (float) viewWidth / (float) imageHeight;
            }
            defaultScale = scale1;
            stretchedScale = scale2;

            currentScale = defaultScale;
            fitToScreen = true;

            resetMatrix();
        }
    }


    public void setImageHeader(FrameHeader header)
    {
        // A null header is ignored and the previous one is kept.
        if (header != null) {
            frameHeader = header;
            // When consumeFirstFrame returns true and the frame covers the full image from the
            // origin, a zero zoom is posted to the UI thread to line the controller up with that
            // frame.
            if (zoomController != null && zoomController.consumeFirstFrame()) {
                if ( 0 == frameHeader.getRegionY() && 0 == frameHeader.getRegionX()
                        && frameHeader.getRegionWidth() == frameHeader.getFullWidth() && frameHeader.getRegionHeight() == frameHeader.getFullHeight()) {
                    Logger.info(TAG, "***** Synchronize image as initial no zoom! *****");

                    activity.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   zoomController.zoomBy(0.0, frameHeader, zoomCenter);
                                               }
                                           }
                    );
                }
            }
        }
    }

    public FrameHeader getFrameHeader(){
        return frameHeader;
    }

    /**
     * Rebuilds the matrix at currentScale and centres the image, with half the leftover space on
     * each side. minScale becomes currentScale, which sets the floor for later pinches.
     */
    private void resetMatrix() {

        imageWidth = getImageWidth();
        imageHeight = getImageHeight();

        minScale = currentScale;

        matrix.setTranslate(1f, 1f);
        matrix.postScale(currentScale, currentScale, 0, 0);
        float dy = (viewWidth - currentScale * imageHeight) / 2;
        float dx = (viewHeight - currentScale * imageWidth) / 2;
        matrix.postTranslate(dx, dy);

        applyMatrix(matrix);
    }


    /**
     * Limit dragging to edges so that user does not lose the image.
     *
     * @param dx scroll diff along x axis
     * @param dy scroll diff along y axis
     */
    private void clampTranslate(float dx, float dy) {
        RectF viewRect = new RectF(0, 0, viewHeight, viewWidth);
        imageWidth = getImageWidth();
        imageHeight = getImageHeight();
        // With no image (size -1 or 0) the translation is left unchanged.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        matrix.getValues(matrixValues);
        float currentTransY = matrixValues[Matrix.MTRANS_Y];
        float currentTransX = matrixValues[Matrix.MTRANS_X];
        currentScale = matrixValues[Matrix.MSCALE_X];
        // This is the rectangle the image would occupy after applying the offset.
        RectF returned = new RectF(
                currentTransX + dx,
                currentTransY + dy,
                imageWidth * currentScale + (currentTransX + dx),
                imageHeight * currentScale + (currentTransY + dy));


        float bottomdiff = viewRect.bottom - returned.bottom;
        float topdiff = viewRect.top - returned.top;
        float minDeltaY = Math.min(bottomdiff, topdiff);
        float maxDeltaY = Math.max(bottomdiff, topdiff);

        float leftdiff = viewRect.left - returned.left;
        float rightdiff = viewRect.right - returned.right;
        float minDeltaX = Math.min(leftdiff, rightdiff);
        float maxDeltaX = Math.max(leftdiff, rightdiff);

        // An image larger than the view cannot leave a gap at an edge. An image smaller than the
        // view cannot leave it. Example: view height 1000 and an image 1500 tall with its top at
        // 50 give diffs of -50 and -550. dy then gains -50, which puts the top at 0.
        if (minDeltaY > 0) {
            dy += minDeltaY;
        }
        if (maxDeltaY < 0) {
            dy += maxDeltaY;
        }
        if (minDeltaX > 0) {
            dx += minDeltaX;
        }
        if (maxDeltaX < 0) {
            dx += maxDeltaX;
        }
        matrix.postTranslate(dx, dy);

        applyMatrix(matrix);
    }

    /**
     * Determine the space between the first two fingers.
     */
    private float spacing(MotionEvent event) {
        // Requires at least two pointers. It is only called during POINTER_DOWN, or MOVE while in
        // pinch mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public boolean isDigitalZoom() {
        return digitalZoom;
    }


    /**
     * Sets the activity.
     *
     * @param activity the new activity
     */
    public void setActivity(AbstractVideoActivity activity) {
        // A controller created after this call does not get the activity unless this is called
        // again.
        this.activity = activity;
        if (zoomController != null) {
            zoomController.setActivity(activity);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }
    /**
     * Checks if is initialized Returns true if the helper is initialized otherwise false
     *
     * @return true, if is initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    public abstract void applyMatrix(Matrix m);

    public abstract int getImageWidth();

    public abstract int getImageHeight();

    private void swipeVideo(boolean next) {
        Logger.debug(TAG, "swipeVideo left=" + next);

        // Activity types not listed here ignore the swipe.
        if (activity instanceof FullScreenActivity)
            ((FullScreenActivity) activity).switchCamera(next);
        else if (activity instanceof CameraPreviewActivity)
            ((CameraPreviewActivity) activity).reopenWithState(next);
        else if (activity instanceof InvestigationCameraPreviewActivity)
            ((InvestigationCameraPreviewActivity) activity).reopenWithState(next);
        else if (activity instanceof PlaybackActivity)
            ((PlaybackActivity) activity).reopenWithState(next);
    }

    /**
     * The Class GestureHandler -  handles gesture messages
     */
    private class GestureHandler extends Handler {
        /**
         * gesture message identifiers
         */
        static final int LONG_PRESS = 1, AUTO_TAP = 2, DOUBLE_TAP = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LONG_PRESS:
                    view.performLongClick();
                    break;
                case AUTO_TAP:
                    activity.toggleToolbar();
                    break;
                case DOUBLE_TAP:
                    // Double tap switches between the fit scale and the stretched scale, then
                    // resets the matrix and minScale.
                    Logger.debug(TAG, "Double tap ! DigitalZoom=" + digitalZoom + " fullScreen = " + fitToScreen + " defaultScale=" + defaultScale + " strechedScale=" + stretchedScale);

                    if (digitalZoom) {
                        if(currentScale != defaultScale) {
                            currentScale = defaultScale;
                        }else{
                            currentScale = stretchedScale;
                        }
                        resetMatrix();
                    } else if (!digitalZoom && zoomController != null) {
                        zoomController.zoomToCenter(frameHeader);
                    }
                    break;
                default:
                    // Only the three gesture ids are ever posted.
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }
}
