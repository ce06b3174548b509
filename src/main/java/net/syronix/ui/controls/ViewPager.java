/*
 * Horizontally paged container: children sit side by side, each exactly this view's size, shifted
 * left by scrollOffset. A GestureDetector feeds drags into scrollOffset. A fling or a finger lift
 * calls snapToPage, which picks currentPage from scrollOffset and the last fling direction, then
 * posts this view as a Runnable. run() moves scrollOffset toward that page by 2 px per elapsed
 * millisecond and re-posts itself until it arrives, re-laying out each frame. The page listener is
 * held weakly, so this view does not keep it alive.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.activity.result.d_2;

import java.lang.ref.WeakReference;

public final class ViewPager extends FrameLayout implements Runnable {

    /**
     * Page the snap animation heads for; it is set only in snapToPage.
     */
    private int currentPage;

    /**
     * Horizontal scroll in pixels: 0 shows the first child, and i*width shows child i.
     */
    private int scrollOffset;

    private GestureDetector gestureDetector;
    private final ScrollGestureListener gestureListener = new ScrollGestureListener();

    // 1 after a fling with positive velocity, -1 after a fling with negative velocity, 0 otherwise
    private int direction;

    /**
     * Time of the previous animation frame, which run() turns into a step size.
     */
    private long lastFrameTime;

    private WeakReference<OnPageChangeListener> pageListener = new WeakReference<>(null);

    public ViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        int width = getMeasuredWidth();
        // Child i gets left edge i*width - scrollOffset; with width 1000 and offset 1300, child 1
        // starts at -300 and child 2 at 700.
        int x = -scrollOffset;
        for (int i = 0; i < count; i++) {
            getChildAt(i).layout(x, 0, x + width, bottom - top);
            x += width;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec
                                          .makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                  MeasureSpec
                                          .makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // pass the event to the gesture detector
        boolean handled = gestureDetector.onTouchEvent(event);

        // Every finger lift snaps, even after a fling has already snapped. direction is still set
        // then, so the page choice rounds the same way.
        if (action == MotionEvent.ACTION_UP) {
            snapToPage();
        }

        return handled;
    }

    private void snapToPage() {

        final int width = getWidth();

        final int oldPage = currentPage;
        // With width 1000 and offset 1300: direction 1 gives 1300/1000 = page 1, direction -1
        // gives 2300/1000 = page 2, and no fling gives 1800/1000 = page 1, the nearest page.
        switch (direction) {
            case 1:
                currentPage = scrollOffset / width;
                break;

            case -1:
                currentPage = (scrollOffset + width) / width;
                break;

            default:
                currentPage = (scrollOffset + width / 2) / width;
                break;
        }
        if (currentPage < 0) {
            currentPage = 0;
        }

        if (currentPage >= getChildCount()) {
            currentPage = getChildCount() - 1;
        }

        if (oldPage != currentPage) {
            OnPageChangeListener listener = pageListener.get();
            d_2.a(listener);
        }

        // Resetting the frame clock keeps the first run() step from counting time since an older
        // animation.
        lastFrameTime = System.currentTimeMillis();
        post(this);
        requestLayout();
    }

    @Override
    public void run() {
        int targetPos = currentPage * getWidth();
        int maxPos = (getChildCount() - 1) * getWidth();
        if (targetPos > maxPos) {
            targetPos = maxPos;
        }

        final long time = System.currentTimeMillis();
        long timeDelta = time - lastFrameTime;
        // Capping the gap at 1000 ms limits one step to 2000 px after a long stall.
        if (timeDelta > 1000) {
            timeDelta = 1000;
        }
        lastFrameTime = time;
        final int posDelta = (int) (2 * timeDelta);
        // Within one step of the target, the offset lands exactly and re-posting stops. For
        // example, 16 ms gives 32 px, so offset 1020 with target 1000 jumps to 1000.
        if (Math.abs(scrollOffset - targetPos) < posDelta) {
            scrollOffset = targetPos;
            requestLayout();
            return;
        }
        if (scrollOffset < targetPos) {
            scrollOffset += posDelta;
        }
        if (scrollOffset > targetPos) {
            scrollOffset -= posDelta;
        }

        requestLayout();
        post(this);
    }

    public final void setOnPageChangeListener(OnPageChangeListener listener) {
        pageListener = new WeakReference<OnPageChangeListener>(listener);
    }

    private void settle() {
        snapToPage();
    }

    public interface OnPageChangeListener {
    }

    private final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is what lets the detector deliver the scroll and fling events
            // that follow. Clearing direction makes a plain drag round to the nearest page, and a
            // running snap animation is stopped so it does not fight the finger.
            direction = 0;
            removeCallbacks(ViewPager.this);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Positive velocity means the finger moved right, toward earlier pages, so snapToPage
            // rounds the offset down; otherwise it rounds up.
            if (velocityX > 0f) {
                direction = 1;
            } else {
                direction = -1;
            }
            settle();

            return false;
        }

        /**
         * Handles horizontal scroll events
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // ignore mostly vertical scrolls
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                return false;
            }

            // apply the horizontal scroll distance
            scrollOffset += (int) distanceX;
            // distanceX is the previous x minus the current x, so dragging left adds to the offset
            // and reveals later pages. The offset is then clamped to the range 0 to
            // (childCount-1)*width.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            int maxPos = (getChildCount() - 1) * getWidth();
            if (scrollOffset > maxPos) {
                scrollOffset = maxPos;
            }
            requestLayout();

            return true;
        }
    }
}
