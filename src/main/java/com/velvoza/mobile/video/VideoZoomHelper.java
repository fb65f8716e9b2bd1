/*
 * Keeps a requested crop of the remote video source (viewRect, in source pixels) and the pixel
 * size to draw it at, and previews zoom and pan locally until frames for that crop arrive. zoomBy,
 * panBy and zoomToCenter resize or move viewRect, and applyViewport sends the display size and
 * crop corners to the activity given to setActivity. Each incoming bitmap goes through setBitmap:
 * a frame whose header rect matches viewRect is drawn plainly, otherwise the shared Matrix
 * stretches and shifts it so its region lands where viewRect puts it. Every entry point taking a
 * header first calls updateSourceSize, which creates viewRect and the pan points from it.
 */
package com.velvoza.mobile.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

public class VideoZoomHelper
{
	/**
	 * Counts consecutive onGesture calls whose vertical distance is at least the horizontal one;
	 * -1 means the viewport was already sent for this run.
	 */
	private int gestureCount = 0;

	/**
	 * Pan distance in source pixels, either a whole pan or one animation step of it.
	 */
	private class Displacement
	{
		public double dx = 0.0;
		public double dy = 0.0;

		public Displacement()
		{
		}

		public Displacement(double dx, double dy)
		{
			this.dx = dx;
			this.dy = dy;
		}
	}

	/**
	 * Picks which limit isAtLimit tests: tcPortrait the width limit, tcLandscape the height limit.
	 */
	private enum Orientation
	{
		tcPortrait,
		tcLandscape;
	}

	private int sourceWidth = 0;
	private int sourceHeight = 0;

	/**
	 * One twentieth of the source size; scaleRect never lets a side fall below it.
	 */
	private int minDisplayWidth = 0;
	private int minDisplayHeight = 0;

	/**
	 * Pixel size the crop is requested and drawn at; zero until setVideoSize or the first header
	 * sets it.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * While true zoomBy does nothing; setVideoSize sets it and applyBitmap clears it when no
	 * relayout is needed.
	 */
	private boolean laidOut = false;

	/**
	 * Source-pixel width (height) of a crop that has videoAspect and spans the full source height
	 * (width).
	 */
	private double limitWidth = 0.0;
	private double limitHeight = 0.0;

	private double tolerance = 0.0;

	/**
	 * videoAspect comes from the view size in setVideoSize; viewAspect from the icon size there or
	 * the source size in updateSourceSize.
	 */
	private double videoAspect;
	private double viewAspect;

	private boolean firstFrame = true;

	/**
	 * viewRect is the requested crop in source pixels; baseRect the source region of the last
	 * frame drawn.
	 */
	private Rect viewRect;
	private Rect baseRect;

	Matrix matrix = new Matrix();

	/**
	 * Center of viewRect in source pixels, kept in step by applyPan.
	 */
	private Point panAnchor;
	/**
	 * Step that refreshPan moves viewRect by toward targetPoint.
	 */
	private Displacement panOffset = new Displacement();

	public int animationSteps = 10;

	private CustomImageView imageView = null;

	/**
	 * Last focus point in view pixels; targetPoint is that point mapped into source pixels.
	 */
	public Point lastPoint = new Point(0, 0);
	private Point targetPoint = new Point(0, 0);

	public VideoZoomHelper(final CustomImageView imageView)
	{
		this.imageView = imageView;
	}

	/**
	 * Values within tolerance count as equal, e.g. with tolerance 0.002, 0.5625 and 0.5630 give 0.
	 */
	private int compare(double x1, double x2)
	{
		if (Math.abs(x1 - x2) <= tolerance)
		{
			return 0;
		}

		if (x1 > x2)
		{
			return 1;
		}

		return -1;
	}

	/**
	 * True when viewAspect exceeds videoAspect beyond tolerance; isViewTaller is the reverse, and
	 * both are false when they match.
	 */
	private boolean isViewWider()
	{
		return 1 == compare(viewAspect, videoAspect);
	}

	private boolean isViewTaller()
	{
		return -1 == compare(viewAspect, videoAspect);
	}

	/**
	 * Slack is about one pixel at the smallest side: view 1080x1920, source 1920x1080, display
	 * 1080x608 give dd 608 and tolerance about 0.00164; a zero side gives exact comparison.
	 */
	private void updateTolerance()
	{
		Integer v = Math.min(viewWidth, sourceWidth);
		Integer h = Math.min(viewHeight, sourceHeight);
		Integer vh = Math.min(v, h);
		Integer dd = Math.min(Math.min(vh, displayWidth), Math.min(vh, displayHeight));

		tolerance = (0 == dd) ? 0 : (1.0f / dd);
	}

	private void updateLimits()
	{
		// Leaves both limits at zero, which scaleRect and isAtLimit read as no limit.
		if (0.0 == videoAspect)
		{
			return;
		}

		// Source 1920x1080 with videoAspect 0.5625 gives limitWidth 607.5 and limitHeight about
		// 3413.
		limitWidth = sourceHeight * videoAspect;
		limitHeight = sourceWidth / videoAspect;
	}

	/**
	 * Fills the view along the axis the aspect test picks and derives the other side from
	 * viewAspect: view 1080 wide with viewAspect 16/9 gives 1080x608; equal aspects leave the size
	 * unchanged.
	 */
	private void fitDisplaySize(double aspect)
	{
		if (isViewWider())
		{
			displayWidth = viewWidth;
			displayHeight = (int) (0.5 + displayWidth / viewAspect);
		}
		else if (isViewTaller())
		{
			displayHeight = viewHeight;
			displayWidth = (int) (0.5 + displayHeight * viewAspect);
		}
	}

	public void setVideoSize(
		int viewWidth, int viewHeight,
		int iconWidth, int iconHeight,
		FrameMessage2.FrameHeader firstFrame)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		// Only the view size is stored, since videoAspect would divide by zero.
		if (0 == this.viewHeight)
		{
			return;
		}

		videoAspect = 1.0 * this.viewWidth / this.viewHeight;
		updateLimits();
		updateTolerance();

		// With a viewport already set up, redraws the current frame at the new fit and resets the
		// crop to the full source, which also sends it to the activity.
		if (null != viewRect)
		{
			int width = computeZoomWidth(firstFrame);
			int height = computeZoomHeight(firstFrame);
			viewAspect = 1.0 * iconWidth / iconHeight;
			fitDisplaySize(viewAspect);

			applyFrameMatrix(width, height, baseRect, firstFrame);
			resetViewport();
			laidOut = true;
		}
		else
		{
			viewAspect = 1.0 * iconWidth / iconHeight;
			fitDisplaySize(viewAspect);
		}
	}

	/**
	 * Five calls with yDistance >= xDistance take the count to 5, send the viewport once and latch
	 * at -1; a call with a larger xDistance resets to 0 and re-arms it.
	 */
	public void onGesture(float xDistance, float yDistance)
	{
		if (xDistance > yDistance)
		{
			gestureCount = 0;
			return;
		}

		if (gestureCount < 0)
		{
			return;
		}

		++gestureCount;

		if (gestureCount > 4)
		{
			gestureCount = -1;
			applyViewport();
		}
	}

	/**
	 * Both rects become the full source, so isZoomed turns false and shouldRelayout can pass its
	 * rect check.
	 */
	public void resetViewport()
	{
		viewRect = new Rect(0, 0, sourceWidth, sourceHeight);
		baseRect = new Rect(viewRect);
		applyViewport();
	}

	/**
	 * With a 1920-wide source the minimum width 96 and videoAspect 0.5625 give height about 171.
	 */
	private PointF minDisplaySize()
	{
		double width, height;

		if (isViewWider())
		{
			width = 1.0 * minDisplayWidth;
			height = width / videoAspect;
		}
		else
		{
			height = 1.0 * minDisplayHeight;
			width = height * videoAspect;
		}

		return new PointF((float)width, (float)height);
	}

	/**
	 * Returns a new rect at the origin sized width*(1+ratio); applyPan places it later. zoomBy
	 * negates its ratio, so 0.25 there turns width 1920 into 1440.
	 */
	private Rect scaleRect(Rect src, double ratio, int xLimit, int yLimit)
	{
		int width = src.width();
		int height = src.height();

		// compute scaled size
		double nextWidth = width + width * ratio;
		double nextHeight = height + height * ratio;

		// adjust source dimensions so that thay are within source rectangle
		if ((0.0 != limitWidth) && (0.0 != limitHeight))
		{

			// Once growth reaches the limit on the fitted axis the other side snaps (to yLimit
			// here, to limitWidth in the taller case); while the old rect still exceeds the limit
			// the other side follows videoAspect.
			if (isViewWider())
			{
				// at least zoom to lowest edge
				if (nextWidth >= limitWidth)
				{
					nextHeight = yLimit;
				}
				else if (src.width() > limitWidth)
				{
					nextHeight = nextWidth / videoAspect;
				}
			}
			else if (isViewTaller())
			{
				// at least zoom to lowest edge
				if (nextHeight >= limitHeight)
				{
					nextWidth = limitWidth;
				}
				else if (src.height() > limitHeight)
				{
					nextWidth = nextHeight * videoAspect;
				}
			}
		}

		// adjust size to lowest edge
		if (nextWidth > xLimit)
		{
			nextWidth = xLimit;
		}

		if (nextHeight > yLimit)
		{
			nextHeight = yLimit;
		}

		// do not shrink too much
		if ((nextWidth < minDisplayWidth) || (nextHeight < minDisplayHeight))
		{
			PointF pf = minDisplaySize();
			nextWidth = pf.x;
			nextHeight = pf.y;
		}

		// convert to integer with half rounding
		Rect rect = new Rect(0, 0, (int) (0.5 + nextWidth), (int) (0.5 + nextHeight));

		return rect;
	}

	/**
	 * Starts from the full view and shortens one side to viewRect's aspect once the crop is beyond
	 * the limit: view 1080x1920 and viewRect 1920x1080 give 1080x608, capped at the view.
	 */
	private void applyOrientationFit()
	{
		displayWidth = viewWidth;
		displayHeight = viewHeight;

		if (isViewWider() && isAtLimit(Orientation.tcPortrait))
		{
			double a = 1.0 * displayWidth * viewRect.height() / viewRect.width();
			displayHeight = (int) (0.5 + a);

			if (displayHeight > viewHeight)
			{
				displayHeight = viewHeight;
			}
		}
		else if (isViewTaller() && isAtLimit(Orientation.tcLandscape))
		{
			double a = 1.0 * displayHeight * viewRect.width() / viewRect.height();
			displayWidth = (int) (0.5 + a);

			if (displayWidth > viewWidth)
			{
				displayWidth = viewWidth;
			}
		}
	}

	/**
	 * A header scale above 1 enlarges the width, capped at a known view width: 640 at scale 1.5
	 * gives 960, or 720 in a 720-wide view. Null headers and scales up to 1 pass through.
	 */
	private int scaleWidthByZoom(int width, FrameMessage2.FrameHeader firstFrame)
	{
		if (null == firstFrame)
		{
			return width;
		}

		if (!(firstFrame.getScale() <= 1.0f))
		{
			int fixedWidth = (int) (0.5 + (double) width * firstFrame.getScale());

			if ((0 != viewWidth) && (fixedWidth > viewWidth))
			{
				fixedWidth = viewWidth;
			}

			return fixedWidth;
		}

		return width;
	}

	/**
	 * Same rule for heights, capped at viewHeight.
	 */
	private int scaleHeightByZoom(int height, FrameMessage2.FrameHeader firstFrame)
	{
		if (null == firstFrame)
		{
			return height;
		}

		if (!(firstFrame.getScale() <= 1.0f))
		{
			int fixedHeight = (int) (0.5 + (double) height * firstFrame.getScale());

			if ((0 != viewHeight) && (fixedHeight > viewHeight))
			{
				fixedHeight = viewHeight;
			}

			return fixedHeight;
		}

		return height;
	}

	private void updateSourceSize(FrameMessage2.FrameHeader firstFrame)
	{
		if ((sourceWidth != firstFrame.getSourceWidth()) || (sourceHeight != firstFrame.getSourceHeight()))
		{
			sourceWidth = firstFrame.getSourceWidth();
			sourceHeight = firstFrame.getSourceHeight();

			minDisplayWidth = sourceWidth / 20;
			minDisplayHeight = sourceHeight / 20;

			viewAspect = 1.0 * sourceWidth / sourceHeight;

			// The source fields are already updated, so isZoomed compares the existing viewRect
			// with the new size; only a null viewRect or one already that size is replaced.
			if (!isZoomed())
			{
				viewRect = new Rect(0, 0, sourceWidth, sourceHeight);
				baseRect = new Rect(viewRect);
			}

			// Focus and anchor start at the source center; 1920x1080 gives (960,540).
			targetPoint = new Point(sourceWidth >> 1, sourceHeight >> 1);
			panAnchor = new Point(targetPoint);

			if ((0 != viewWidth) && (0 != viewHeight))
			{
				updateLimits();
			}
		}

		if ((0 == displayWidth) || (0 == displayHeight))
		{
			displayWidth = scaleWidthByZoom(firstFrame.getWidth(), firstFrame);
			displayHeight = scaleHeightByZoom(firstFrame.getHeight(), firstFrame);
		}
	}

	/**
	 * One animation step from src to dst: (960,540) to (1160,640) with 10 steps gives (20,10).
	 */
	private Displacement offsetBetween(Point srcPoint, Point dstPoint)
	{
		Displacement d = new Displacement();

		d.dx = (dstPoint.x - srcPoint.x) / (1.0 * animationSteps);
		d.dy = (dstPoint.y - srcPoint.y) / (1.0 * animationSteps);

		return d;
	}

	/**
	 * Null clears the pan step; repeating lastPoint keeps the previous panOffset.
	 */
	private void setFocusPoint(Point point)
	{
		if (null == point)
		{
			panOffset = new Displacement();
			return;
		}

		if (lastPoint.equals(point))
		{
			return;
		}

		lastPoint = new Point(point);

		// Maps through the current crop: viewRect left 480, width 960, display width 1080 and
		// point x 540 give source x 960.
		double ratioX = 1.0 * viewRect.width() / getDisplayWidth();
		double ratioY = 1.0 * viewRect.height() / getDisplayHeight();

		int x = (int) (0.5 + viewRect.left + lastPoint.x * ratioX);
		int y = (int) (0.5 + viewRect.top + lastPoint.y * ratioY);

		Point oldPoint = new Point(targetPoint);
		targetPoint = new Point(x, y);

		// The step starts from the old target, not viewRect's center; syncPanOffset re-bases it
		// after the first move.
		panOffset = offsetBetween(oldPoint, targetPoint);
	}

	/**
	 * Centers viewRect on panAnchor plus the offset, clamps it, then moves the anchor to the
	 * clamped center. The 0.5 bias truncates negatives toward zero, e.g. -2.7 becomes -2.
	 */
	private void applyPan(Displacement offset)
	{
		int w = viewRect.width() >> 1;
		int h = viewRect.height() >> 1;

		int x = panAnchor.x + (int) (0.5 + offset.dx);
		int y = panAnchor.y + (int) (0.5 + offset.dy);

		x = x - w;
		y = y - h;

		Point p = new Point(x, y);

		viewRect.offsetTo(p.x, p.y);
		clampViewport();

		panAnchor.x = viewRect.left + w;
		panAnchor.y = viewRect.top + h;
	}

	/**
	 * When viewRect is pulled back inside the source, panOffset is re-aimed from the new center at
	 * targetPoint.
	 */
	private void clampViewport()
	{
		if (null == viewRect)
		{
			return;
		}

		// adjust view rect if it's outsie source size area
		int left = viewRect.left;
		int top = viewRect.top;

		if (left < 0)
		{
			left = 0;
		}
		else if ((viewRect.width() + left) > getSourceWidth())
		{
			left = getSourceWidth() - viewRect.width();
		}

		if (top < 0)
		{
			top = 0;
		}
		else if ((viewRect.height() + top) > getSourceHeight())
		{
			top = getSourceHeight() - viewRect.height();
		}

		if ((left != viewRect.left) || (top != viewRect.top))
		{
			viewRect.offsetTo(left, top);

			// sync pan position
			int w = viewRect.width() >> 1;
			int h = viewRect.height() >> 1;
			int x = viewRect.left + w;
			int y = viewRect.top + h;
			Point p = new Point(x, y);

			panOffset = offsetBetween(p, targetPoint);
		}
	}

	private void syncPanOffset()
	{
		int w = viewRect.width() >> 1;
		int h = viewRect.height() >> 1;
		int x = viewRect.left + w;
		int y = viewRect.top + h;
		Point p = new Point(x, y);

		// p is a new object, so this reference test is always true and the step is always
		// recomputed.
		if (p != targetPoint)
		{
			panOffset = offsetBetween(p, targetPoint);
		}
	}

	private void refreshPan()
	{
		applyPan(panOffset);
		syncPanOffset();
	}

	/**
	 * Calls videoActivity unchecked, so setActivity must come first.
	 */
	public void applyViewport()
	{
		if (null == viewRect)
		{
			return;
		}

		applyOrientationFit();
		videoActivity.changeStreamParams(getDisplayWidth(), getDisplayHeight(),
			viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
	}

	/**
	 * Toggles between the full source and the crop that fills the view, focused on the view
	 * center.
	 */
	public void zoomToCenter(FrameMessage2.FrameHeader firstFrame)
	{
		if (null == firstFrame)
		{
			return;
		}

		updateSourceSize(firstFrame);

		double ratio = 0.0;
		Point center = new Point(viewWidth >> 1, viewHeight >> 1);

		if (isZoomed())
		{
			// Zoomed: ratio grows the crop back to the full source, e.g. width 960 of 1920 gives
			// ratio -1, doubling it.
			if (isViewWider())
			{
				ratio = 1.0 * (viewRect.width() - sourceWidth) / viewRect.width();
			}
			else if (isViewTaller())
			{
				ratio = 1.0 * (viewRect.height() - sourceHeight) / viewRect.height();
			}
		}
		else
		{
			// Unzoomed: source 1920x1080 with videoAspect 0.5625 gives ratio about 0.684 and a
			// 608x1080 crop.
			if (isViewWider())
			{
				ratio = 1.0 * (1.0 - sourceHeight * videoAspect / sourceWidth);
			}
			else if (isViewTaller())
			{
				ratio = 1.0 * (1.0 - sourceWidth / videoAspect / sourceHeight);
			}
			else
			{
				return;
			}
		}

		zoomBy(ratio, firstFrame, center);
		// zoomBy only updates the local preview; this sends the crop.
		applyViewport();
	}

	public void zoomBy(double ratio, FrameMessage2.FrameHeader firstFrame, Point focusPoint)
	{
		if (null == firstFrame)
		{
			return;
		}

		if (laidOut)
		{
			return;
		}

		// Shares the monitor with setBitmap so their updates of viewRect and the matrix do not
		// interleave.
		synchronized (this)
		{
			updateSourceSize(firstFrame);
			// Focus must be mapped through the old crop before scaleRect replaces it; refreshPan
			// then positions the new rect, whose size applyOrientationFit has already used.
			setFocusPoint(focusPoint);
			updateTolerance();
			viewRect = scaleRect(viewRect, ratio * -1.0, sourceWidth, sourceHeight);
			applyOrientationFit();

			refreshPan();
			// Redraws the last frame's region where the new crop puts it.
			applyRectMatrix(baseRect, firstFrame.getScale());
		}
	}

	public void panBy(float dx, float dy, FrameMessage2.FrameHeader firstFrame)
	{
		if (null == firstFrame)
		{
			return;
		}

		updateSourceSize(firstFrame);

		// Screen to source pixels: dx 54 with viewRect width 960 and display width 1080 moves 48.
		double x = dx * viewRect.width() / displayWidth;
		double y = dy * viewRect.height() / displayHeight;
		Displacement offset = new Displacement(x, y);

		applyPan(offset);
		applyRectMatrix(baseRect, firstFrame.getScale());
	}

	// Set bitmap
	public void setBitmap(Bitmap bitmap, FrameMessage2.FrameHeader firstFrame)
	{
		synchronized (this)
		{
			applyBitmap(bitmap, firstFrame);
		}
	}

	/**
	 * Allows a total edge difference of 1: one edge off by 1 passes, two edges off by 1 each fail.
	 */
	private boolean isNearlySame(Rect one, Rect two)
	{
		if (one.equals(two))
		{
			return true;
		}

		int eps = 1;

		int i = 0;
		i += Math.abs(one.left - two.left);

		if (i > eps)
		{
			return false;
		}

		i += Math.abs(one.top - two.top);

		if (i > eps)
		{
			return false;
		}

		i += Math.abs(one.right - two.right);

		if (i > eps)
		{
			return false;
		}

		i += Math.abs(one.bottom - two.bottom);

		return (i <= eps);
	}

	private void applyBitmap(Bitmap bitmap, FrameMessage2.FrameHeader firstFrame)
	{
		// Region of the source this frame shows, from its header.
		Rect rect = new Rect(firstFrame.getLeft(), firstFrame.getTop(), firstFrame.getRight(), firstFrame.getBottom());
		int width = computeZoomWidth(firstFrame);
		int height = computeZoomHeight(firstFrame);

		// Frame matches the requested crop, or no crop exists yet: draw it unstretched unless a
		// relayout is due.
		if ((null == viewRect) || isNearlySame(viewRect, rect))
		{
			matrix.reset();
	        imageView.setImageBitmap(bitmap);  // must always call

			// First frame: builds viewRect from the header and sends a full-source viewport if the
			// display needs refitting.
			if (null == viewRect)
			{
				updateSourceSize(firstFrame);

				if (shouldRelayout(width, height, firstFrame.getScale()))
				{
					resetViewport();
				}
			}

			baseRect = new Rect(rect);

			if (shouldRelayout(width, height, firstFrame.getScale()))
			{
				applyFrameMatrix(width, height, viewRect, firstFrame);
			}
			else
			{
				laidOut = false;

				if (firstFrame.getScale() > 1.0)
				{
					matrix.setScale(firstFrame.getScale(), firstFrame.getScale());
				}

				centerInView();
				imageView.setImageMatrix(matrix);
			}
		}
		else
		{
			// Frame still shows another region: stretch it onto the crop so the zoom or pan shows
			// before matching frames arrive.
			imageView.setImageBitmap(bitmap);  // must always call

			if (laidOut && shouldRelayout(width, height, firstFrame.getScale()))
			{
				applyFrameMatrix(width, height, rect, firstFrame);
			}
			else
			{
				applyRectMatrix(rect, firstFrame.getScale());
				baseRect = new Rect(rect);
			}
		}
	}

	private void applyFrameMatrix(int width, int height, Rect actualRect, FrameMessage2.FrameHeader firstFrame)
	{
		if ((0 == width) || (0 == height) || (null == viewRect))
		{
			return;
		}

		if (0 == sourceWidth)
		{
			return;
		}

		// if the display size already matches the frame size
		if ((displayWidth == computeZoomWidth(firstFrame)) &&
			(displayHeight == computeZoomHeight(firstFrame)))
		{
			matrix.reset();
			centerInView();
			imageView.setImageMatrix(matrix);
			return;
		}

		// ratio is frame pixels per source pixel: width 640 over a 1920-wide rect gives 1/3, and
		// display 1080 over source 1920 then gives scale 1.6875, so the frame fills 1080 pixels.
		float ratio = 1.0f * width / actualRect.width();
		float scale = 1.0f * displayWidth / sourceWidth / ratio;

		float dx = actualRect.left * ratio;
		float dy = actualRect.top * ratio;

		if (!(firstFrame.getScale() <= 1.0f))
		{
			scale = scale * firstFrame.getScale();
		}

		matrix.setScale(scale, scale);
		// preTranslate applies the offset in bitmap coordinates, before the scale.
		matrix.preTranslate(dx, dy);

		centerInView();
		imageView.setImageMatrix(matrix);
	}

	private void applyRectMatrix(Rect actualRect, float i)
	{
		if (null == actualRect)
		{
			return;
		}

		// A frame 1920 wide at left 0 over viewRect 960 wide at left 480 gives scale 2 and source
		// offset -480.
		float scaleX = 1.0f * actualRect.width() / viewRect.width();
		float scaleY = 1.0f * actualRect.height() / viewRect.height();

		if (isViewWider())
		{
			scaleY = scaleX;
		}
		else if (isViewTaller())
		{
			scaleX = scaleY;
		}

		int dx = actualRect.left - viewRect.left;
		int dy = actualRect.top - viewRect.top;

		float width = displayWidth;
		float height = displayHeight;
		float aspect = 1.0f * actualRect.width() / actualRect.height();

		// Drawn size follows the frame's aspect along the fitted axis, capped at the view; pdx and
		// pdy convert the source offset into it.
		if(isViewWider())
		{
			width = viewWidth;
			height = width / aspect;
			scaleY = scaleX;
		}
		else if(isViewTaller())
		{
			height = viewHeight;
			width = height * aspect;
			scaleX = scaleY;
		}

		if (width > viewWidth)
		{
			width = viewWidth;
		}

		if (height > viewHeight)
		{
			height = viewHeight;
		}

		float pdx = width * dx / actualRect.width();
		float pdy = height * dy / actualRect.height();

		// i is the header scale; above 1 it enlarges the picture and shrinks the pre-scale offset
		// by the same factor.
		if (i > 1.0f)
		{
			scaleX = scaleX * i;
			scaleY = scaleY * i;

			pdx /= i;
			pdy /= i;
		}

		matrix.setScale(scaleX, scaleY);
		matrix.preTranslate(pdx, pdy);

		centerInView();

		imageView.setImageMatrix(matrix);
	}

	private void centerInView()
	{
		// Centers the picture on the short axis with integer halving, e.g. view height 1920 and
		// display 608 shift it down 656.
		if (displayWidth < viewWidth)
		{
			matrix.postTranslate((viewWidth - displayWidth) / 2, 0f);
		}

		if (displayHeight < viewHeight)
		{
			matrix.postTranslate(0f, (viewHeight - displayHeight) / 2);
		}
	}

	public boolean isZoomed()
	{
		if (null == viewRect)
		{
			return false;
		}

		// Only size counts; a moved full-size rect is not zoomed.
		if ((getSourceWidth() != viewRect.width()) ||
			(getSourceHeight() != viewRect.height()))
		{
			return true;
		}

		return false;
	}

	public boolean isAtLimit(Orientation oc)
	{
		if (null == viewRect)
		{
			return false;
		}

		if (Orientation.tcPortrait == oc)
		{
			return ((limitWidth != 0.0) && (viewRect.width() > limitWidth));
		}
		else
		{
			return ((limitHeight != 0.0) && (viewRect.height() > limitHeight));
		}
	}

	/**
	 * i is the header scale; below 2 nothing is near. At 2.5, display 1080x608 is near 1081x607.
	 */
	private boolean isNear(int w, int h, float i)
	{
		if (i < 2.0f)
		{
			return false;
        }

		if((Math.abs(displayWidth - w) < i) && (Math.abs(displayHeight - h) < i))
		{
			return true;
		}

        return false;
    }

	/**
	 * True only for an unzoomed crop matching baseRect whose display differs from w and h on both
	 * sides beyond isNear.
	 */
	private boolean shouldRelayout(int w, int h, float i)
	{
		if ((0 == displayWidth) || (0 == displayHeight))
		{
			return false;
		}

		if (isZoomed())
		{
			return false;
		}

		if (!baseRect.equals(viewRect))
		{
			return false;
		}

		if ((displayWidth != w) && (displayHeight != h))
		{
			if (!isNear(w, h, i))
			{
				return true;
			}
		}

		return false;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getSourceWidth()
	{
		return sourceWidth;
	}

	public int getSourceHeight()
	{
		return sourceHeight;
	}

	private int computeZoomWidth(FrameMessage2.FrameHeader firstFrame)
	{
		return scaleWidthByZoom(firstFrame.getWidth(), firstFrame);
	}

	private int computeZoomHeight(FrameMessage2.FrameHeader firstFrame)
	{
		return scaleHeightByZoom(firstFrame.getHeight(), firstFrame);
	}

	/**
	 * True on the first call only.
	 */
	public boolean consumeFirstFrame()
	{
		if (firstFrame == true)
		{
			firstFrame = false;
			return true;
		}

		return false;
	}


	private AbstractVideoActivity videoActivity;

	public void setActivity(AbstractVideoActivity activity)
	{
		videoActivity = activity;
	}
}
