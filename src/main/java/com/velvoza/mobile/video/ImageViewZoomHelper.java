/*
 * Connects the zoom logic to an ImageView, which is switched to matrix scaling in init, and takes
 * the image size from its drawable. Each frame goes through setBitmapWithHeader, which stores the
 * header and then either shows the bitmap and refits it (digital), passes it to the
 * VideoZoomHelper (optical) or just shows it. init must run before frames arrive, because it
 * decides digitalZoom and creates zoomController.
 */
package com.velvoza.mobile.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import com.velvoza.xpmobilesdk.communication.FrameMessage2.FrameHeader;

public class ImageViewZoomHelper extends AbstractZoomHelper {

    float scale = 1.0f;

    public ImageViewZoomHelper(ImageView v){
        view = v;
    }

    @Override
    public void init(Context context) {
        ((ImageView)view).setScaleType(ImageView.ScaleType.MATRIX);
        super.init(context);

        if (!digitalZoom) {
            // The cast fails with a ClassCastException unless the ImageView given to the
            // constructor is a CustomImageView.
            zoomController = new VideoZoomHelper((CustomImageView) view);
        }
    }

    @Override
    public void applyMatrix(Matrix m){
        ((ImageView)view).setImageMatrix(m);
    }

    @Override
    public int getImageWidth() {
        Drawable d = ((ImageView)view).getDrawable();
        if (d == null) {
            // Returning -1 with no drawable makes the base class clampTranslate return early and
            // skip clamping.
            return -1;
        }
        imageWidth = d.getIntrinsicWidth();
        return imageWidth;
    }

    @Override
    public int getImageHeight() {
        Drawable d = ((ImageView)view).getDrawable();
        if (d == null) {
            return -1;
        }
        imageHeight = d.getIntrinsicHeight();
        return imageHeight;
    }

    public void setBitmap(Bitmap bm){
        ((ImageView)view).setImageBitmap(bm);
    }

    public void setBitmapWithHeader(Bitmap bm, FrameHeader header){

        ImageView imageView = (ImageView) view;
        // The header is stored first, so the branches below see the new frameHeader; a null header
        // keeps the previous one.
        setImageHeader(header);

        if (bm != null) {
            if (digitalZoom) {
                imageView.setImageBitmap(bm);
                // A header with zero width or height skips the refit, so the previous layout stays
                // in place.
                if (header != null && header.getImageWidth() != 0 && header.getImageHeight() != 0) {
                    imageHeight = header.getImageHeight();
                    imageWidth = header.getImageWidth();

                    layoutImage(imageWidth, imageHeight, viewHeight, viewWidth);
                }
            } else if (zoomController != null) {
                if (frameHeader == null) {
                    // With no header ever received, one is built from the last stored image size
                    // and the bitmap's own size.
                    frameHeader = new FrameMessage2(null).new FrameHeader(imageWidth, imageHeight, bm.getWidth(), bm.getHeight());
                    Log.w("ImageViewZoomHelper", "Received image, without headers. Creating header with imagewidth and imageheight.");
                }
                zoomController.setBitmap(bm, frameHeader);
            } else {
                imageView.setImageBitmap(bm);
            }
        }
    }

    public void setScale(float s){
        scale = s;
    }

    public float getScale(){
        return scale;
    }
}
