/*
 * Turns horizontal drags into timeline scrolling while the timeline allows it. Each drag cancels a
 * pending tap and marks a seek as pending for the handler.
 */
package com.velvoza.mobile.timeline.base;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drag on a timeline: moves the time under the centre line with the finger and queues a seek,
 * which the timeline's handler sends 500 ms later (or at once when the finger lifts).
 */
final class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final BaseTimeline timeline;

    TimelineGestureListener(BaseTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the detector go on to deliver the scroll events.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!timeline.getScrollable$Mobile_Android_MilestoneRelease()) {
            // Returning false leaves the drag unconsumed while the timeline is not scrollable.
            return false;
        }
        BaseTimeline.setTapPending(timeline, false);
        // The axis counts seconds (upi is seconds per inch); scrollToTime takes milliseconds.
        long time = timeline.getCurrentTime() + (long) (timeline.pixelsToTime((long) distanceX) * 1000);
        timeline.scrollToTime(time, true);
        BaseTimeline.setSeekPending(timeline, true);
        BaseTimeline.getTimelineHandler(timeline).scheduleSeek(timeline);
        return true;
    }
}
