/*
 * Zooms a TextureView by combining the gesture matrix from the base class with a separate base
 * matrix on every applyMatrix call. A TextureView has no drawable, so the image size must be set
 * through the setters; until then both sizes are 0.
 */
package com.velvoza.mobile.video;

import android.graphics.Matrix;
import android.view.TextureView;

public class TextureViewZoomHelper extends AbstractZoomHelper {

    private Matrix baseMatrix = new Matrix();
    private Matrix transformMatrix = new Matrix();

    private int width, height;

    public TextureViewZoomHelper(TextureView v){
        view = v;
    }

    @Override
    public void applyMatrix(Matrix m){
        transformMatrix.set(m);
        Matrix transform = new Matrix();
        // setConcat(transformMatrix, baseMatrix) applies the base matrix to a point first and the
        // gesture matrix second.
        transform.setConcat(transformMatrix, baseMatrix);
        ((TextureView)view).setTransform(transform);
        view.invalidate();
    }

    public Matrix getTransformMatrix(){
        return transformMatrix;
    }


    public Matrix getBaseMatrix(){
        return baseMatrix;
    }

    @Override
    public int getImageWidth() {
        // While this is 0, the base class clampTranslate returns early and dragging is not
        // clamped.
        return width;
    }

    @Override
    public int getImageHeight(){
        return height;
    }

    public void setImageWidth(int iW){
        width = iW;
    }

    public void setImageHeight(int iH){
        height = iH;
    }

    public void setBaseMatrix(Matrix m){
        baseMatrix.set(m);
    }

}
