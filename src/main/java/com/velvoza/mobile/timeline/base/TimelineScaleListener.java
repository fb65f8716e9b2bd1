/*
 * Each scale event rescales the timeline in place, cancels a pending tap and redraws.
 */
package com.velvoza.mobile.timeline.base;

import android.view.ScaleGestureDetector;

/** Pinch on a timeline: spreading the fingers shows fewer time units per inch (zooms in). */
final class TimelineScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final BaseTimeline timeline;

    TimelineScaleListener(BaseTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        BaseTimeline.setTapPending(timeline, false);
        // For example, 60 units per inch with factor 1.25 gives 48. Returning true below makes the
        // next factor relative to this step.
        timeline.setTimelineUnits(timeline.getUpi$Mobile_Android_MilestoneRelease() / detector.getScaleFactor());
        timeline.invalidate();
        return true;
    }
}
