/*
 * Image view whose zoom, pan and frame state lives in an ImageViewZoomHelper built in the
 * constructor. Most public methods, and touch events, are forwarded to that helper. It can overlay
 * a statistics string on the image and render itself to a bitmap, either at full size or as a
 * thumbnail 64 pixels wide. setHiresThumbnail crops a higher-resolution still to the current
 * frame's crop area and hands it to the helper.
 */
package com.velvoza.mobile.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import com.velvoza.xpmobilesdk.communication.FrameMessage2.FrameHeader;

public class CustomImageView extends AppCompatImageView implements View.OnTouchListener {
    private ImageViewZoomHelper zoomHelper;
    private String statistics;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initZoom(context);
    }

    public void initZoom(Context context) {

        // With MATRIX scale type the image is not fitted automatically; its placement comes from
        // the image matrix.
        setScaleType(ScaleType.MATRIX);
        zoomHelper = new ImageViewZoomHelper(this);

        // The helper is initialized only once.
        if (!zoomHelper.isInitialized()) {
           zoomHelper.init(context);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The field is read once into a local, so the null check and the drawing see the same
        // value even if setStatistics runs in between.
        String stats = statistics;

        if (stats != null) {
            Paint p = new Paint();
            int canvasHeight = getHeight();

            p.setColor(Color.GREEN);
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);
            p.setTextSize(30);
            // Drawn 3 pixels from the left with its baseline 30 pixels above the bottom edge; on a
            // 480-pixel-tall view that baseline is at y 450.
            canvas.drawText(stats,3,canvasHeight-30,p);
        }
    }

    public Bitmap getImage() {
        this.setDrawingCacheEnabled(true);
        this.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.layout(0, 0, zoomHelper.getViewHeight(), zoomHelper.getViewWidth());

        this.buildDrawingCache();
        Bitmap b = this.getDrawingCache();

        // The drawing cache can be null, in which case the view draws itself onto a new ARGB_8888
        // bitmap instead.
        if (b == null) {
           b = Bitmap
                    .createBitmap(zoomHelper.getViewHeight(), zoomHelper.getViewWidth(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            this.layout(0, 0, zoomHelper.getViewHeight(), zoomHelper.getViewWidth());

            this.draw(c);
        } else {
            // The cache bitmap is copied before being recycled, because the cache is destroyed
            // below; the caller owns the copy.
            Bitmap bitm = Bitmap.createBitmap(b);
            b.recycle();
            b = bitm;
        }
        this.setDrawingCacheEnabled(false);
        this.destroyDrawingCache();

        return b;
    }

    public Bitmap getThumbnail() {
        this.setScaleType(ScaleType.FIT_CENTER);
        this.setDrawingCacheEnabled(true);

        int originalWidth = this.getWidth();
        int originalHeight = this.getHeight();

        int destWidth = 64;
        // Height keeps the aspect ratio: a 640x480 view gives 64x48. A view with width 0 makes
        // this division throw ArithmeticException.
        int destHeight = originalHeight * 64 / originalWidth;

        this.layout(0, 0, destWidth, destHeight);
        this.buildDrawingCache();
        Bitmap b = this.getDrawingCache();

        if (b == null) {
            b = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            this.draw(c);
        } else {
            Bitmap bitm = Bitmap.createBitmap(b);
            b.recycle();
            b = bitm;
        }
        this.setDrawingCacheEnabled(false);
        this.destroyDrawingCache();
        // Restores the original bounds and MATRIX scale type so the live view is left as it was.
        this.layout(0, 0, originalWidth, originalHeight);
        this.setScaleType(ScaleType.MATRIX);

        return b;
    }

    public void resetZoom() {
        zoomHelper.enableDigitalZoom();
    }

    public boolean getDigitalZoom()
    {
        return zoomHelper.isDigitalZoom();
    }

    public FrameMessage2.FrameHeader getImageHeader() {
        return zoomHelper.getFrameHeader();
    }

    public void setViewport(int top, int left, int bottom, int right) {
        zoomHelper.layoutImage(top, left, bottom, right);
    }

    public void setStatistics(String str) {
        statistics = str;
    }

    public void setFrame(Bitmap bitmap, FrameHeader header) {
        zoomHelper.setBitmapWithHeader(bitmap, header);
    }

    public void setVideoActivity(AbstractVideoActivity act) {
        zoomHelper.setActivity(act);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return zoomHelper.onTouch(view,event);
    }

    public ImageViewZoomHelper getZoomHelper() {
        return this.zoomHelper;
    }

    public void setAdditionalScale(float v) {
        zoomHelper.setScale(v);
    }

    public float getAdditionalScale() {
       return zoomHelper.getScale();
    }

    public void setHiresThumbnail(Bitmap bmp) {
        // With no frame header yet, the still is ignored.
        FrameHeader header = zoomHelper.frameHeader;

        if (header == null) {
            return;
        }

        // One factor from the widths scales all crop values on both axes. Example: a 1920-wide
        // still over a source width of 960 gives 2, so crop left 100 and right 500 become left 200
        // and width 800.
        float scaleX = (float)bmp.getWidth() / (float)header.getSourceWidth();

        int cropAreaLeft = (int) (header.getCropLeft() * scaleX);
        int cropAreaTop = (int) (header.getCropTop() * scaleX);
        int cropAreaWidth = (int) ((header.getCropRight() - header.getCropLeft()) * scaleX);
        int cropAreaHeight = (int) ((header.getCropBottom() - header.getCropTop()) * scaleX);

        // Clamps the crop rectangle so it stays inside the still.
        if (cropAreaTop + cropAreaHeight > bmp.getHeight()) {
            cropAreaHeight = bmp.getHeight() - cropAreaTop;
        }

        if (cropAreaLeft + cropAreaWidth > bmp.getWidth()) {
            cropAreaWidth = bmp.getWidth() - cropAreaLeft;
        }

        // A sub-bitmap is made only when the crop is smaller than the whole still; otherwise the
        // still is used as is.
        if (cropAreaLeft > 0 || cropAreaTop > 0 || cropAreaWidth < bmp.getWidth() || cropAreaHeight < bmp.getHeight()) {
            bmp = Bitmap.createBitmap(bmp, cropAreaLeft, cropAreaTop, cropAreaWidth, cropAreaHeight);
        }

        // Scales down to the frame's size without filtering only when the crop is larger in both
        // dimensions.
        if (cropAreaWidth > header.getWidth() && cropAreaHeight > header.getHeight()) {
            Bitmap sc = Bitmap.createScaledBitmap(bmp, header.getWidth(), header.getHeight(), false);

            zoomHelper.setBitmap(sc);
        } else {
            zoomHelper.setBitmap(bmp);
        }
    }
}
