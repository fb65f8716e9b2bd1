package timelinelisteners;

/** Swipe listener type of BaseTimeline's setOnSwipeListener (which keeps none). */
public interface OnSwipeListener {
}
