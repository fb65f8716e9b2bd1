/*
 * An abstract timeline view that maps time to horizontal pixels using upi, the time spanned by one
 * inch of screen, as durationToPixels divides by it. It routes touches to scale and gesture
 * detectors whose listeners change state through the static accessors. The touch listener brackets
 * each gesture with GestureListener start and end calls. On finger lift it fires onTouchUp if a
 * tap is still pending and settles any pending seek. TimelineHandler delays seeks by 500 ms, and
 * scheduleSeek keeps at most one queued. Subclasses draw and implement onTimeSet, scrollToTime and
 * onTouchUp.
 */
package com.velvoza.mobile.timeline.base;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import timelinelisteners.GestureListener;
import timelinelisteners.OnSwipeListener;
import timelinelisteners.SeekToTimeListener;

public abstract class BaseTimeline extends View {
    private GestureListener gestureListener;
    private boolean loop;
    /**
     * The previous event is kept so it can be replayed as a cancel when a second finger lands.
     */
    private MotionEvent lastEvent;
    private boolean multiTouch;
    private boolean scrolling;
    private boolean seekPending;
    private SeekToTimeListener seekListener;
    private final Paint paint;
    private final RectF rectF;
    private long timelineStartTime;
    private long timelineEndTime;
    /**
     * timeToX places this time at the horizontal centre. realTime is a separate value that is
     * reported to the seek listener and returned by getCurrentTime.
     */
    private long timelineCurrentTime;
    private long realTime;
    private boolean scrollable;
    private final Scroller scroller;
    private boolean tapPending;
    private double upi;
    private double maxUpi;
    private double minUpi;
    private TimelineHandler handler;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public static final class TimelineHandler extends Handler {
        private final long seekDelayMillis = 500;
        private final int msgSeek = 1;

        public TimelineHandler() {
            super(Looper.getMainLooper());
        }

        private boolean postSeek(final Runnable runnable) {
            // Message.obtain with a Runnable sets it as the message callback, so the handler runs
            // it directly. The what code lets hasMessages and removeMessages find it.
            final Message msg = Message.obtain(this, runnable);
            msg.what = msgSeek;
            return sendMessageDelayed(msg, seekDelayMillis);
        }

        private boolean hasPendingSeek() {
            return hasMessages(msgSeek);
        }

        /**
         * A call made while a seek is queued is dropped. For example, calls at 0, 100 and 300 ms
         * yield one seek at about 500 ms, using realTime as it is when the seek runs.
         */
        public void scheduleSeek(final BaseTimeline timeline) {
            if (hasPendingSeek()) {
                return;
            }
            postSeek(() -> TimelineHandler.runSeek(timeline));
        }

        private static void runSeek(final BaseTimeline timeline) {
            if (timeline != null) seekToRealTime(timeline);
        }

        /**
         * The queued seek is removed, but a seek still runs at once. On finger lift, the player
         * therefore seeks immediately instead of waiting for the delay.
         */
        public void cancelSeek(final BaseTimeline timeline) {
            if (hasPendingSeek()) {
                removeMessages(msgSeek);
            }
            if (timeline != null) seekToRealTime(timeline);
        }
    }

    public BaseTimeline(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.paint = new Paint();
        this.rectF = new RectF();
        // Long.MAX_VALUE leaves the end time unbounded until a subclass sets it.
        this.timelineEndTime = Long.MAX_VALUE;
        this.timelineCurrentTime = 50000L;
        this.realTime = 50000L;
        this.scrollable = true;
        // With flywheel true, Scroller adds the velocity of consecutive flings in the same
        // direction.
        this.scroller = new Scroller(getContext(), null, true);
        // handleTouch resets this to true after every lift, so only a false value set through
        // setTapPending during a gesture suppresses onTouchUp.
        this.tapPending = true;
        this.upi = 2400.0d;
        this.maxUpi = 36000.0d;
        this.minUpi = 120.0d;
        this.handler = new TimelineHandler();
        this.scaleDetector = new ScaleGestureDetector(getContext(), new TimelineScaleListener(this));
        setOnTouchListener((view, event) -> handleTouch(view, event));

        GestureDetector gDetector = new GestureDetector(getContext(), new TimelineGestureListener(this));
        // With long press disabled, holding a finger still does not end the scroll gesture in the
        // detector.
        gDetector.setIsLongpressEnabled(false);
        this.gestureDetector = gDetector;
    }

    /**
     * Action 0 is ACTION_DOWN and 1 is ACTION_UP. On lift the order matters: the tap check comes
     * first, then the reset to a pending tap, then the immediate seek, and onGestureEnd comes
     * last. When scrollable is false, only performClick and the default View handling run.
     */
    private final boolean handleTouch(View view, MotionEvent event) {
        if (scrollable) {
            if (event.getAction() == 0) {
                this.scrolling = true;
                GestureListener gestureListener = this.gestureListener;
                if (gestureListener != null) {
                    gestureListener.onGestureStart();
                }
            }
            if (event.getAction() == 1) {
                this.scrolling = false;
                if (this.tapPending) {
                    onTouchUp(event);
                }
                this.tapPending = true;
                if (this.seekPending) {
                    this.handler.cancelSeek(this);
                }
                this.seekPending = false;
                GestureListener gestureListener2 = this.gestureListener;
                if (gestureListener2 != null) {
                    gestureListener2.onGestureEnd();
                }
            }
        }
        view.performClick();
        return super.onTouchEvent(event);
    }

    // Accessors for the gesture listeners of this timeline
    public static final double getMaxUpi(BaseTimeline timeline) {
        return timeline.maxUpi;
    }

    public static final double getMinUpi(BaseTimeline timeline) {
        return timeline.minUpi;
    }

    public static final TimelineHandler getTimelineHandler(BaseTimeline timeline) {
        return timeline.handler;
    }

    public static final void seekToRealTime(BaseTimeline $this) {
        $this.seekPlayer();
    }

    public static final void setSeekPending(BaseTimeline timeline, boolean seekPending) {
        timeline.seekPending = seekPending;
    }

    public static final void setTapPending(BaseTimeline timeline, boolean tapPending) {
        timeline.tapPending = tapPending;
    }

    private final int getInnerWidth() {
        return getWidth() - getPaddingStart() - getPaddingEnd();
    }

    /**
     * When mask contains bit 2, smooth is replaced by false, and time always passes through.
     * Example: mask 2 with smooth true calls scrollToTime(t, false). A non-null last argument
     * throws.
     */
    public static void scrollToTime$default(BaseTimeline timeline, long time, boolean smooth, int mask, Object unused) {
        if (unused != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: scrollToTime");
        }
        timeline.scrollToTime(time, (mask & 2) != 0 ? false : smooth);
    }

    /**
     * Without a listener the seek is silently skipped.
     */
    private final void seekPlayer() {
        SeekToTimeListener seekToTimeListener = this.seekListener;
        if (seekToTimeListener != null) {
            seekToTimeListener.seekTo(this.realTime);
        }
    }


    private final double durationToPixels(long j) {
        // Example: with xdpi 400 and upi 2400, a duration of 6000 gives 6000 * 400 / 2400 = 1000
        // px. The long-times-float product is computed in float before the division.
        return ((j * getContext().getResources().getDisplayMetrics().xdpi) / this.upi);
    }

    /**
     * Returns realTime, not the centred timelineCurrentTime.
     */
    public final long getCurrentTime() {
        return this.realTime;
    }

    public final GestureListener getGestureListener() {
        return this.gestureListener;
    }

    public final boolean getLoop$Mobile_Android_MilestoneRelease() {
        return this.loop;
    }

    public final OnSwipeListener getOnSwipeListener() {
        return null;
    }


    public final Paint getPaint$Mobile_Android_MilestoneRelease() {
        return this.paint;
    }

    public final long getRealTime$Mobile_Android_MilestoneRelease() {
        return this.realTime;
    }

    public final RectF getRectF$Mobile_Android_MilestoneRelease() {
        return this.rectF;
    }

    public final boolean getScrollable$Mobile_Android_MilestoneRelease() {
        return this.scrollable;
    }

    public final Scroller getScroller$Mobile_Android_MilestoneRelease() {
        return this.scroller;
    }

    public final boolean getScrolling$Mobile_Android_MilestoneRelease() {
        return this.scrolling;
    }

    public final SeekToTimeListener getSeekToTimeListener() {
        return this.seekListener;
    }

    public final long getTimelineCurrentTime$Mobile_Android_MilestoneRelease() {
        return this.timelineCurrentTime;
    }

    public final long getTimelineEndTime$Mobile_Android_MilestoneRelease() {
        return this.timelineEndTime;
    }

    public final long getTimelineStartTime$Mobile_Android_MilestoneRelease() {
        return this.timelineStartTime;
    }

    public final double getUpi$Mobile_Android_MilestoneRelease() {
        return this.upi;
    }

    public final double pixelsToTime(long j) {
        // This is the inverse of durationToPixels. With xdpi 400 and upi 2400, 1000 px gives 2.5
        // inches * 2400 = 6000.
        return ((j / getContext().getResources().getDisplayMetrics().xdpi) * this.upi);
    }

    public abstract void onTimeSet(long time);


    public abstract void scrollToTime(long time, boolean smooth);

    public final double timeToX(long time) {
        // The centre uses integer halving, so an inner width of 1001 gives 500. Example: with
        // width 1000, no padding, upi 2400 and xdpi 400, a time 1200 after timelineCurrentTime
        // lands at 500 + 200 = 700.
        return (getInnerWidth() / 2) + getPaddingLeft() + durationToPixels(time - this.timelineCurrentTime);
    }


    /**
     * The scale detector sees every event. When a second finger lands, the previous single-finger
     * event is replayed as ACTION_CANCEL (3) so the gesture detector drops its scroll. When the
     * view returns to one finger, the event is rewritten to ACTION_DOWN so a fresh gesture starts
     * there. A gesture's first event carries one pointer, so lastEvent is set before any replay.
     * Returning true keeps the remaining events of the gesture coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() != 1) {
            if (!this.multiTouch) {
                GestureDetector gestureDetector = this.gestureDetector;
                MotionEvent motionEvent = this.lastEvent;
                motionEvent.setAction(3);
                gestureDetector.onTouchEvent(motionEvent);
            }
        } else {
            if (this.multiTouch && event.getAction() != 0) {
                GestureDetector gestureDetector2 = this.gestureDetector;
                event.setAction(0);
                gestureDetector2.onTouchEvent(event);
            }
            this.gestureDetector.onTouchEvent(event);
        }
        this.lastEvent = event;
        this.multiTouch = event.getPointerCount() != 1;
        return true;
    }

    public abstract void onTouchUp(MotionEvent event);

    public final void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public final void setLoop$Mobile_Android_MilestoneRelease(boolean z) {
        this.loop = z;
    }

    public final void setOnSwipeListener(OnSwipeListener onSwipeListener) {
    }

    public final void setRealTime$Mobile_Android_MilestoneRelease(long j) {
        this.realTime = j;
    }

    public final void setScrollable$Mobile_Android_MilestoneRelease(boolean z) {
        this.scrollable = z;
    }

    public final void setScrolling$Mobile_Android_MilestoneRelease(boolean z) {
        this.scrolling = z;
    }

    public final void setSeekToTimeListener(SeekToTimeListener seekToTimeListener) {
        this.seekListener = seekToTimeListener;
    }

    public final void setTimelineCurrentTime$Mobile_Android_MilestoneRelease(long time) {
        this.timelineCurrentTime = time;
    }

    public final void setTimelineEndTime$Mobile_Android_MilestoneRelease(long time) {
        this.timelineEndTime = time;
    }

    public final void setTimelineStartTime$Mobile_Android_MilestoneRelease(long time) {
        this.timelineStartTime = time;
    }

    /**
     * Clamps to the range from minUpi to maxUpi. For example, 50000 becomes 36000 and 100 becomes
     * 120.
     */
    protected final void setTimelineUnits(double upi) {
        if (upi > this.maxUpi) {
            upi = this.maxUpi;
        } else if (upi < this.minUpi) {
            upi = this.minUpi;
        }
        this.upi = upi;
    }

    /**
     * Stores the value without the clamp that setTimelineUnits applies.
     */
    public final void setUpi$Mobile_Android_MilestoneRelease(double upi) {
        this.upi = upi;
    }
}
