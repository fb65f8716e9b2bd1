/*
 * Lets the rows of a ListView be dragged sideways and dismissed, as a touch listener set by its
 * owner. A down on a row the callbacks accept starts velocity tracking, and a mostly horizontal
 * move past the touch slop turns into a swipe that moves and fades the row. On up, enough distance
 * or a fast enough fling in the same direction slides the row out; otherwise it animates back.
 * Each slide-out is queued in pendingDismisses, and when the last running dismiss animation ends,
 * all queued positions go to onDismiss in descending order. During a gesture the drawer is locked
 * open and swipe-to-refresh is disabled, so the list's context must be a MainSpinnerActivity.
 */
package com.velvoza.mobile.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeToDismissTouchListener implements View.OnTouchListener {
    private int viewWidth = 1;
    // 1 and not 0 to prevent dividing by zero

    private List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Counts dismisses whose animations are still running. It is raised when a slide-out starts
     * and lowered when the follow-up animation in animateDismiss ends, and the queue is flushed at
     * zero.
     */
    private int pendingAnimations = 0;
    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationTime;
    private SwipeRefreshLayout refreshLayout;

    // Fixed properties
    private ListView listView;
    /**
     * Asked on each down whether a row may be swiped, and told the positions once all pending
     * dismisses finish.
     */
    private DismissCallbacks callbacks;

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipeOffset;
    private VelocityTracker velocityTracker;
    /**
     * Set to INVALID_POSITION after each gesture and after a flush, so an up with no valid row
     * starts no dismiss.
     */
    private int downPosition;
    private View downView;
    private boolean paused;

    public interface DismissCallbacks {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when the user has indicated they she would like to dismiss one or more list item positions.
         *
         * @param listView                The originating {@link android.widget.ListView}.
         * @param reverseSortedPositions An array of positions to dismiss, sorted in descending
         *                               order for convenience.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView The list view whose items should be dismissable.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     *          dismiss one or more list items.
     */
    public SwipeToDismissTouchListener(ListView listView, DismissCallbacks callbacks, SwipeRefreshLayout refreshLayout) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());

        this.refreshLayout = refreshLayout;
        touchSlop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum, so a short flick needs a high speed
        // to count as a dismiss.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        motionEvent.getPointerId(motionEvent.getActionIndex());

        // The width is read lazily while it is still below 2, since the list may not be laid out
        // when the listener is built. It stays 1 until then.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }

                // Locking the drawer open stops it from taking horizontal drags during the
                // gesture. Up and cancel unlock it.
                if(((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }

                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);

                // Raw screen coordinates minus the list's screen position give list coordinates,
                // which are matched against each visible child's hit rect.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // Velocity is tracked only for rows the callbacks allow. With no tracker,
                    // later move, up and cancel events ignore the gesture.
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }

                // The down is never consumed, so the list still gets it for taps and scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if(((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker == null) {
                    break;
                }

                if (downView != null && swiping) {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationTime)
                            .setListener(null);
                }

                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;

                break;
            }

            case MotionEvent.ACTION_UP: {
                if(((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                // A tracker exists only when downView was set and dismissable, so downView is
                // non-null from here on.
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityY);
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance wins first: more than a sixth of the width, in integer division,
                // dismisses. For example, width 1080 needs more than 180 px.
                if (Math.abs(deltaX) > viewWidth / 6 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // A fling must lie between the minimum and maximum speeds, be more horizontal
                    // than vertical, and point the same way as the drag. For example, deltaX -50
                    // with velocityX -3000 dismisses to the left.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // dismiss
                    final View dismissView = downView;
                    // The position and view are copied into finals so later gestures cannot change
                    // what the end listener dismisses.
                    final int downPosition = this.downPosition;
                    // The count is raised before the slide-out starts, so a flush triggered by
                    // another row's animation ending waits for this one too.
                    ++pendingAnimations;
                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateDismiss(dismissView, downPosition);
                                }
                            });
                } else {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationTime)
                            .setListener(null);
                }


                // A near-stationary tap, under 4 px sideways, on the swipe text or undo arrow is
                // passed on as a click and the gesture state is reset. downX and downY are left
                // alone, because the next down overwrites them.
                if ((Math.abs(deltaX)<4f) && ((view.getId() == R.id.textForSwipe) ||( view.getId() == R.id.undoArrow))){
                    view.performClick();
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downView = null;
                    downPosition = ListView.INVALID_POSITION;
                    swiping = false;
                    break;
                }

                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (velocityTracker == null || paused) {
                    break;
                }

                // Swipe-to-refresh is disabled while a tracked gesture moves. The check at the end
                // of this method turns it back on when the list is at the top.
                refreshLayout.setEnabled(false);

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts when horizontal travel reaches the slop and vertical travel is at
                // most half of it. With slop 16, deltaX 20 and deltaY 9 qualify, since 9 is at
                // most 10.
                if (Math.abs(deltaX) >= touchSlop && Math.abs(deltaY) <= Math.abs(deltaX) / 2) {
                    swiping = true;
                    // The row's offset subtracts the slop, so it starts moving from 0 instead of
                    // jumping by the slop distance.
                    swipeOffset = deltaX > 0 ? touchSlop : -touchSlop;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list is sent a cancel built from this event, so it drops its own press
                    // and scroll handling once the swipe takes over.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipeOffset);
                    // Alpha falls twice as fast as the drag, clamped to 0..1. With width 1080, a
                    // drag of 270 px gives 0.5 and 540 px gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Moves are consumed only while swiping; other moves go on to the list.
                    return true;
                }

                break;
            }
        }

        // The refresh layout is re-enabled when the list is empty or its first child's top is at
        // 0.
        if (listView.getChildCount() == 0 || ((listView.getChildAt(0).getTop() == 0))) {
            refreshLayout.setEnabled(true);
        }
        return false;
    }

    class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        @Override
        public int compareTo(PendingDismiss other) {
            // Sort by descending position
            return comparePosition((PendingDismiss)other);
        }

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public int comparePosition(PendingDismiss other) {
            // Subtracting this position from the other's sorts higher positions first. For
            // example, 2 compared with 5 gives 3, so 2 sorts after 5. Positions are non-negative,
            // so the subtraction cannot overflow.
            return other.position - position;
        }
    }

    private void animateDismiss(final View dismissView, final int dismissPosition) {
        ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // The animator runs for animationTime, and its update listener leaves the row's height
        // alone. Its end is where the queued dismisses are flushed.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the animation that brings the count to zero flushes the queue. Earlier ones
                // just decrement it.
                --pendingAnimations;
                if (pendingAnimations == 0) {
                    // No active animations, process all pending dismisses.
                    // Sort by descending position
                    Collections.sort(pendingDismisses);

                    // After the descending sort, index 0 holds the highest position. For example,
                    // positions 2 and 5 become 5 and 2.
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callbacks.onDismiss(listView, dismissPositions);

                    // Reset downPosition to avoid MotionEvent.ACTION_UP trying to start a dismiss
                    // when the dismissed View actually was under the pointer.
                    downPosition = ListView.INVALID_POSITION;

                    // Reset views presentation
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        // The dismissed views are restored to full alpha, no offset and the height
                        // measured in this call, so they show normally when the list reuses them.
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        lp.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    long time = SystemClock.uptimeMillis();
                    // A synthetic cancel is sent through the list to clear any touch state left
                    // from the dismissed rows.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);

                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            }
        });

        // The entry is queued before the animation starts, so it is present when the end listener
        // flushes.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}
