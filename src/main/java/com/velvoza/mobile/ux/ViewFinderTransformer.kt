/*
 * Builds a CameraX Preview bound to a TextureView and keeps the view's transform matrix matched to
 * display rotation and to both sizes. Three sources feed one applyTransform routine: new preview
 * output, view layout changes, and display rotation events from DisplayManager. applyTransform
 * compares their values with the last stored rotation and sizes, skips work when nothing changed,
 * and otherwise rebuilds a rotate-then-scale matrix. The view is held weakly, so every callback
 * stops quietly once it has been collected. Only createPreview constructs an instance, and the
 * caller receives just the Preview.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import java.lang.ref.WeakReference

internal class ViewFinderTransformer private constructor(config: PreviewConfig, viewFinderRef: WeakReference<TextureView>)
{
    /**
     * Reacts only to the display the view finder was on at construction, reusing the stored sizes
     * so that only the rotation can differ.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(p0: Int) {}
        override fun onDisplayRemoved(p0: Int) {}

        override fun onDisplayChanged(changedDisplayId: Int) {
            val viewFinder = viewFinderRef.get() ?: return

            if (changedDisplayId == displayId) {
                val currentRotation = rotationToDegrees(displayManager.getDisplay(changedDisplayId))
                applyTransform(viewFinder, currentRotation, previewSize, viewFinderSize)
            }
        }
    }
    /**
     * These fields hold the last values applied, and applyTransform compares against them to skip
     * redundant work; zero sizes mean no valid value has been seen yet.
     */
    private var previewRotation = 0
    private var viewFinderRotation: Int? = null
    private var previewSize = Size(0, 0)
    private var viewFinderSize = Size(0, 0)
    private var displayId = -1
    val preview: Preview
    private lateinit var displayManager: DisplayManager

    init {
        // Make sure that the view finder reference is valid
        val viewFinder = viewFinderRef.get() ?: throw IllegalArgumentException("Invalid reference to view finder used")
        // Keep an initial reference of the display id and rotation
        displayId = viewFinder.display.displayId
        viewFinderRotation = rotationToDegrees(viewFinder.display) ?: 0

        preview = Preview(config)

        preview.setOnPreviewOutputUpdateListener { output ->
            // Stop if the view finder is gone
            val view = viewFinderRef.get() ?: return@setOnPreviewOutputUpdateListener
            Log.d(TAG, "Preview output changed. Size: ${output.textureSize}. Rotation: ${output.rotationDegrees}")

            // Re-add the view finder at index 0 and attach the new surface texture
            val parent = view.parent as ViewGroup
            parent.removeView(view)
            parent.addView(view, 0)
            view.setSurfaceTexture(output.surfaceTexture)

            // Correct preview output to account for display rotation
            previewRotation = output.rotationDegrees
            val currentRotation = rotationToDegrees(view.display)
            applyTransform(view, currentRotation, output.textureSize, viewFinderSize)
        }

        // Only the new bounds are used; the stored preview size stays, so a transform results only
        // once preview output has arrived.
        viewFinder.addOnLayoutChangeListener { v, left, top, right, bottom, _, _, _, _ ->
            val size = Size(right - left, bottom - top)
            Log.d(TAG, "View finder layout changed. Size: $size")

            val currentRotation = rotationToDegrees((v as TextureView).display)
            applyTransform(v, currentRotation, previewSize, size)
        }

        // Every time the view finder is attach to window,
        // register the display listener as well
        displayManager = viewFinder.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Registering at once covers the view attached now, and the attach listener pairs later
        // registrations with unregistration on detach.
        displayManager.registerDisplayListener(displayListener, null)
        viewFinder.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(p0: View) {
                displayManager.registerDisplayListener(displayListener, null)
            }
            override fun onViewDetachedFromWindow(p0: View) {
                displayManager.unregisterDisplayListener(displayListener)
            }
        })
    }

    // Handle view finder rotation property changes
    private fun applyTransform(viewFinder: TextureView?,
                               currentRotation: Int?,
                               newPreviewSize: Size,
                               newViewFinderSize: Size)
    {
        // The checks run in a fixed order: unchanged inputs exit early, a null rotation exits
        // without storing anything, and the rotation is stored before the sizes are checked. Each
        // size is stored only if it is non-zero, and the matrix is built only once both sizes are
        // valid.
        if (viewFinder == null) { return }
        // Handle properties changes
        if (viewFinderRotation == currentRotation &&
            previewSize == newPreviewSize &&
            viewFinderSize == newViewFinderSize)
        { return}
        val newViewFinderRotation = currentRotation ?: return
        // Save the new rotation to avoid recompute matrix with same rotation
        viewFinderRotation = newViewFinderRotation
        // Sizes must be known before the matrix can be computed
        if (newPreviewSize.width == 0 || newPreviewSize.height == 0) { return }

        previewSize = newPreviewSize
        if (newViewFinderSize.width == 0 || newViewFinderSize.height == 0) { return }
        viewFinderSize = newViewFinderSize
        // Calculate transformation matrix taking into accounting rotation changes  
        val matrix = Matrix()

        Log.d(TAG, "Applying output transformation.\n"
                + "View finder size: $viewFinderSize.\n"
                + "Preview output size: $previewSize\n"
                + "View finder rotation: $viewFinderRotation\n"
                + "Preview output rotation: $previewRotation")

        val centerX = viewFinderSize.width / 2f
        val centerY = viewFinderSize.height / 2f
        matrix.postRotate(-viewFinderRotation!!.toFloat(), centerX, centerY)

        // The scale target keeps the long view side and derives the other from the preview aspect.
        // For a 1080x1920 view and 640x480 preview, the ratio is 0.75, so scaleY is 1920 and
        // scaleX is 1440, giving factors 1.333 and 1.0.
        val ratio = previewSize.height.toFloat() / previewSize.width
        var scaleX: Int
        var scaleY: Int
        if (viewFinderSize.width > viewFinderSize.height) {
            scaleY = viewFinderSize.width
            scaleX = Math.round(viewFinderSize.width * ratio)
        } else {
            scaleY = viewFinderSize.height
            scaleX = Math.round(viewFinderSize.height * ratio)
        }
        val factorX = scaleX / viewFinderSize.width.toFloat()
        val factorY = scaleY / viewFinderSize.height.toFloat()

        // Finally apply transformation
        matrix.preScale(factorX, factorY, centerX, centerY)
        viewFinder.setTransform(matrix)
    }
    companion object
    {
        private val TAG = ViewFinderTransformer::class.java.simpleName

        // Maps Surface rotation constants to degrees; an unknown rotation or a null display yields
        // null, which makes applyTransform return.
        fun rotationToDegrees(display: Display?): Int? {
            return when (display?.rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> null
            }
        }

        // Create preview with the view to apply transform
        fun createPreview(config: PreviewConfig, viewFinder: TextureView): Preview
        {
            // The Preview is returned while the transformer survives only through the listeners it
            // registered on the view and the preview.
            return ViewFinderTransformer(config, WeakReference(viewFinder)).preview
        }
    }

}
