/*
 * Scrolls a row of banner text items steadily to the right like a ticker, and slides the whole
 * strip in from, or out to, one own height below its place. showBanner reads the BannerData held
 * by the application and builds one item per banner that has text. It then appends filler copies
 * wide enough to cover the screen and starts a chain of linear animations, each moving the row by
 * one item's width. saveBannerState stores the row's X, current item and target X in that same
 * BannerData and stops the chain, so a later showBanner resumes where it left off. While the strip
 * is shown, the first non-banner child of the activity content gets a 68 dp bottom margin.
 */
package com.velvoza.mobile.ux;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.banner.Banner;

import java.util.List;

/**
 * Children run left to right: first the original items, at indices 0 to getChildCount() -
 * loopCount - 1, then loopCount filler copies. The row starts at X = -contentWidth and moves right
 * one item at a time toward X = 0.
 */
public class BannerScrollView extends LinearLayout {
    private static final String LOG_TAG = BannerScrollView.class.getSimpleName();

    /**
     * Brush for the separator line that draw puts at each item's left edge; initPaint gives it a 3
     * dp stroke once.
     */
    private Paint paint;

    /**
     * Child index of the item being revealed. It counts down from the last original item to 0 and
     * then wraps.
     */
    private int currentIndex = 0;
    /**
     * Sum of the measured widths of the original items, without fillers; it is also the distance
     * the row travels in one full cycle.
     */
    private int contentWidth;
    /**
     * Number of filler copies appended after the original items.
     */
    private int loopCount;
    /**
     * Set when the running animator is cancelled, so the onAnimationEnd that follows the cancel
     * does not start the next item. That onAnimationEnd clears it again.
     */
    private boolean animationCancelled = false;
    /**
     * Absolute X that the current animation moves the row to.
     */
    private float itemEndPoint;
    /**
     * Full-width scroll time in milliseconds for each child, indexed like the children.
     */
    private long[] itemDurations;
    /**
     * Time left for the current item, scaled by how much of its width is still to travel.
     */
    private long remainingDuration;

    private ObjectAnimator scrollAnimator;

    public BannerScrollView(Context context) {
        super(context);
        paint = new Paint();
        initView();
    }

    public BannerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        initView();
    }

    private void initView() {
        setId(R.id.bannerScroll);
        // A LinearLayout skips its own drawing by default; turning this off lets the overridden
        // draw run.
        setWillNotDraw(false);
        initPaint();
    }

    /**
     * Method that init paint brush.
     */
    private void initPaint() {
        paint.setStrokeWidth(dpToPx(3));
        paint.setAntiAlias(true);
        paint.setDither(false);
    }

    /**
     * Method that set at what X position scroll animation ends.
     *
     * @param mEndPoint end X position; values of 1 or more mean the end of the current item.
     */
    private void setItemEndPoint(float mEndPoint) {
        // A value of 1 or more means the right edge of the current item: current X plus that
        // item's width, e.g. X -500 with a 200 px item gives -300. Smaller values, such as a
        // restored target, are used as given. The remaining time is then recomputed for the new
        // target.
        this.itemEndPoint = mEndPoint >= 1 ? getX() + getChildAt(currentIndex).getMeasuredWidth() : mEndPoint;
        updateRemainingDuration();
    }

    /**
     * Method that cancel on going scroll animation.
     */
    private void cancelScrollAnimator() {
        if (scrollAnimator != null) {
            // Cancelling fires onAnimationCancel and then onAnimationEnd, which together stop the
            // chain instead of advancing it.
            scrollAnimator.cancel();
        }
    }

    /**
     * Method that start scroll animation
     */
    private void startScrollAnimation() {
        // Moves the view's x property from its current value to itemEndPoint at constant speed
        // over remainingDuration.
        scrollAnimator = ObjectAnimator.ofFloat(BannerScrollView.this, "x", itemEndPoint);
        scrollAnimator.setDuration(remainingDuration);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Goes on to the item on the left. Past index 0 it wraps to the last original item
                // and jumps the row back to -contentWidth. This shows the same picture, because
                // the fillers repeat the banners starting from the first.
                if (!animationCancelled) {
                    currentIndex--;
                    if (currentIndex < 0) {
                        // With 2 original items and 5 fillers, 7 children give index 1.
                        currentIndex = getChildCount() - loopCount - 1;
                        BannerScrollView.this.setX(-contentWidth);
                    }
                    setItemEndPoint(1.00f);
                    scrollAnimator.setDuration(remainingDuration);
                    startScrollAnimation();
                } else {
                    // A cancelled animation also ends; clearing the flag here lets the next
                    // started animation chain normally.
                    animationCancelled = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        scrollAnimator.start();
    }

    /**
     * Method that compute remaining duration for ongoing item animation.
     */
    private void updateRemainingDuration() {
        // The fraction of the item's width still to travel, times the item's full time. For
        // example, 100 px left of a 200 px item that lasts 4000 ms gives 2000 ms.
        float distance = Math.abs(getX() - itemEndPoint);
        float fraction = distance / getChildAt(currentIndex).getMeasuredWidth();
        remainingDuration = (long) (itemDurations[currentIndex] * fraction);
    }

    /**
     * Method that initialize scrolling view with banner items.
     *
     * @param mBanners List of banner items.
     */
    private void populateItems(List<Banner> mBanners) {
        // Rebuilds from scratch so repeated calls do not stack items.
        removeAllViews();
        loopCount = 0;
        contentWidth = 0;
        TextView item;
        for (int i = 0; i < mBanners.size(); i++) {
            item = createItemView(mBanners.get(i));
            // A banner without text yields no item and adds nothing to contentWidth.
            if (item != null) {
                // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural width.
                item.measure(0, 0);
                contentWidth += item.getMeasuredWidth();
                addView(item);
            }
        }
        int width = fillToScreenWidth(mBanners);
        // Puts the originals just off-screen to the left, so the filler copies fill the visible
        // area.
        setX(-contentWidth);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = dpToPx(68);
        // The row must be wide enough for both the originals and the fillers.
        params.width = contentWidth + width;
        setLayoutParams(params);

        // Durations are indexed by child position, fillers included.
        itemDurations = new long[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            BannerItemView bannerItemView = (BannerItemView) getChildAt(i);
            itemDurations[i] = computeItemDuration(bannerItemView.getMeasuredWidth(),
                    bannerItemView.getItemSpeed(), bannerItemView.getRefreshInterval());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            BannerItemView currentView = (BannerItemView) getChildAt(i);
            // createItemView sets each background with setBackgroundColor, which makes it a
            // ColorDrawable. A line in that colour is drawn at the item's left edge before the
            // view and its children draw.
            paint.setColor(((ColorDrawable) currentView.getBackground()).getColor());
            canvas.drawLine(currentView.getX(), currentView.getY(), currentView.getX(), currentView.getHeight(), paint);
        }
        super.draw(canvas);
    }

    /**
     * Method that add as many items as needed to fill width of the screen, to avoid empty gaps.
     *
     * @param mBanners List of banner items.
     * @return total width of the added items.
     */
    private int fillToScreenWidth(List<Banner> mBanners) {
        int sum = 0;
        int index = 0;
        TextView view;
        // Uses the larger screen dimension so the filler still covers the width after rotation.
        int screenWidth = getDisplayBiggerWidthSize();
        // Loops while the sum is at most the screen width. So when any banner has text, at least
        // one item is added and the filler always ends up wider than the screen, cycling through
        // the banners.
        while (screenWidth >= sum && contentWidth > 0) {
            if (index >= mBanners.size())
                index = 0;
            view = createItemView(mBanners.get(index));
            index++;
            // Banners without text are skipped and not counted. The contentWidth > 0 guard means
            // at least one banner yields an item, so the loop ends.
            if (view == null)
                continue;
            view.measure(0, 0);
            sum += view.getMeasuredWidth();
            addView(view);
            loopCount++;
        }
        return sum;
    }

    /**
     * Method that create and initialize banner item textView.
     *
     * @param banner Banner item
     * @return TextView item.
     */
    private TextView createItemView(Banner banner) {
        String title = banner.getText();
        // Null or empty text gives null, which callers treat as no item.
        if (TextUtils.isEmpty(title))
            return null;
        TextView textView = new BannerItemView(getContext());
        ((BannerItemView) textView).setItemSpeed(banner.getSpeed());
        ((BannerItemView) textView).setRefreshInterval(banner.getRefreshInterval());
        textView.setText(title);
        // Text size is given in dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, banner.getTextSize());
        textView.setTextColor(banner.getTextColor());
        textView.setBackgroundColor(banner.getBackgroundColor());
        ((BannerItemView) textView).setIcon(banner.getIcon(), dpToPx(68));
        return textView;
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Truncates toward zero; e.g. 68 dp at density 2.75 gives 187 px.
        return (int) (dp * r.getDisplayMetrics().density);
    }

    private int pxToDp(int px) {
        Resources r = getResources();
        // Truncates toward zero, like dpToPx.
        return (int) (px / r.getDisplayMetrics().density);
    }

    /**
     * Method that compute how long animation of an item should last, using speed and length of message.
     *
     * @param width    item length
     * @param speed    item speed
     * @param interval item refresh interval
     * @return duration in milliseconds.
     */
    private long computeItemDuration(int width, int speed, int interval) {
        int dpWidth = pxToDp(width);
        // Width in dp divided by speed, times the refresh interval. For example, 600 px at density
        // 2 is 300 dp, and speed 10 with interval 50 gives 1500 ms.
        return (long) ((((double) dpWidth) / speed) * interval);
    }

    /**
     * Method that return greater screen dimension size.
     *
     * @return screen size.
     */
    private int getDisplayBiggerWidthSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return Math.max(screenSize.x, screenSize.y);
    }

    /**
     * Shows banner.
     *
     * @param animated indicate if the show action will be done with animation.
     */
    public void showBanner(boolean animated) {
        BannerData bannerData = getBannerData();
        if (bannerData != null) {
            List<Banner> mBanners = bannerData.getItems();
            // A missing or empty list leaves the current items and animation untouched.
            if (mBanners == null || mBanners.isEmpty()) {
                Log.d(LOG_TAG, "No banner items");
                return;
            }
            // Stops the running scroll before its children are replaced; the cancel flag keeps the
            // chain from advancing.
            if (scrollAnimator != null && scrollAnimator.isStarted()) {
                scrollAnimator.cancel();
            }
            populateItems(mBanners);
            // Every banner lacked text.
            if (getChildCount() == 0)
                return;
            float startX = bannerData.getStartX();
            // A start X of 1 or more is the default for no saved position and puts the originals
            // just off-screen to the left. A saved X is restored as is.
            setX(startX >= 1 ? -contentWidth : startX);
            // Index -1 means start from the last original item.
            currentIndex = bannerData.getIndex() == -1 ? getChildCount() - loopCount - 1 : bannerData.getIndex();
            setItemEndPoint(bannerData.getEndPoint());

            if (animated)
                showAnimated();
            else
                showImmediately();
            // Makes room under the content for the 68 dp strip.
            setContentBottomMargin(dpToPx(68));
        }
    }

    public void saveBannerState() {
        // The saved X and target let the next showBanner work out the remaining time for the item
        // that was interrupted.
        BannerData bannerData = getBannerData();
        if (bannerData != null) {
            bannerData.setStartX(getX());
            bannerData.setIndex(currentIndex);
            bannerData.setEndPoint(itemEndPoint);
        }
        cancelScrollAnimator();
    }

    public void hideBanner() {
        if (getVisibility() == View.VISIBLE) {
            // Slides from the current place down by one full own height.
            animateTranslation(0, 1, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Scrolling stops as soon as the slide begins.
                    cancelScrollAnimator();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Takes the strip out of layout and gives the content its space back.
                    setVisibility(View.GONE);
                    setContentBottomMargin(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public void showAnimated() {
        setVisibility(VISIBLE);
        // Scrolling starts at once while the strip slides up into place.
        startScrollAnimation();
        animateTranslation(1, 0, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    private void showImmediately() {
        setVisibility(VISIBLE);
        startScrollAnimation();
    }

    private void animateTranslation(int fromYD, int toYD, Animation.AnimationListener animationListener) {
        // Y values are fractions of the view's own height: 1 to 0 slides up from one height below,
        // 0 to 1 slides down out of place. X does not move.
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromYD,
                Animation.RELATIVE_TO_SELF, toYD);
        ta.setDuration(300);
        ta.getFillAfter();
        ta.setAnimationListener(animationListener);
        startAnimation(ta);
    }

    private void setContentBottomMargin(int margin) {
        // The context must be an Activity here. Nothing changes while the window has no decor view
        // yet.
        View root = ((Activity) getContext()).getWindow().peekDecorView();
        if (root != null) {
            ViewGroup content = (ViewGroup) root.findViewById(android.R.id.content);
            if (content != null) {
                for (int i = 0; i < content.getChildCount(); i++) {
                    View view = content.getChildAt(i);
                    // Only the first child of the content frame that is not a banner gets the
                    // margin, and its layout params must be MarginLayoutParams.
                    if (view != null && !(view instanceof BannerScrollView)) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        lp.bottomMargin = margin;
                        view.setLayoutParams(lp);
                        break;
                    }
                }
            }
        }
    }

    private BannerData getBannerData() {
        // Banner state lives in MainApplication, so it outlasts this view. Outside an Activity
        // there is none, and showBanner and saveBannerState do nothing.
        if (getContext() instanceof Activity) {
            return ((MainApplication) ((Activity) getContext()).getApplication()).getBanner();
        }
        return null;
    }

    /**
     * Banner list plus the saved scroll position, shared through the application.
     */
    public static class BannerData {

        private List<Banner> items;

        /**
         * These defaults are the not-set values showBanner checks: 1 starts off-screen left, -1
         * starts at the last original item, and the end point 1 targets the current item's right
         * edge.
         */
        private float startX = 1;
        private int indexValue = -1;
        private float endPoint = 1;

        public BannerData(List<Banner> items, float startX, int indexValue, float endPoint) {
            this.items = items;
            this.startX = startX;
            this.indexValue = indexValue;
            this.endPoint = endPoint;
        }

        public int getIndex() {
            return indexValue;
        }

        public void setIndex(int indexValue) {
            this.indexValue = indexValue;
        }

        public float getEndPoint() {
            return endPoint;
        }

        public void setEndPoint(float endPoint) {
            this.endPoint = endPoint;
        }

        public List<Banner> getItems() {
            return items;
        }

        public float getStartX() {
            return startX;
        }

        public void setItems(List<Banner> items) {
            this.items = items;
        }

        public void setStartX(float startX) {
            this.startX = startX;
        }

    }
}
