/*
 * Draws a month calendar that collapses to a single week row and expands to a weekday header plus
 * six week rows, and turns touches into taps, paging and resizing. A GestureDetector feeds
 * ScrollGestureListener, which locks each drag to one axis. A vertical drag writes scrollPixels,
 * which onMeasure turns into the view height, and a horizontal drag writes horizontalOffset, which
 * onDraw uses to slide the grid. On release the view posts itself as a Runnable: run applies any
 * paging queued by a fling to dayMillis, then eases height and offset frame by frame until both
 * settle. Drawing, hit-testing and setDayTime all reuse the single calendar field as a cursor, so
 * each one positions it before reading.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import net.syronix.economiccalendar.R;

import app.calendar.DateFormatter;

public final class DatePickerView extends View implements Runnable {
    /**
     * Static, so every instance shares these paints and the bounds buffer; each drawing pass sets
     * colour and typeface before it draws.
     */
    private static final Paint circlePaint = new Paint();
    private static final TextPaint textPaint = new TextPaint();
    private static final Rect textBounds = new Rect();

    /**
     * Midnight of the day the view is centred on; setDayTime keeps month, year and weekOffset
     * derived from it.
     */
    private long dayMillis;
    /**
     * Midnight of the highlighted day, compared for exact equality with each drawn day; it stays 0
     * until setSelection is called.
     */
    private long selectedDayMillis;

    private final ScrollGestureListener gestureListener = new ScrollGestureListener();
    private boolean isSmall;
    private GestureDetector gestureDetector;
    /**
     * True from ACTION_DOWN until a drag axis is chosen; if it is still true on ACTION_UP, the
     * touch counts as a tap and performClick runs.
     */
    private boolean dragging;

    private int month;
    private int year;
    private final Calendar calendar;
    /**
     * Number of week rows between the month's first grid row and the row holding dayMillis.
     */
    private int weekOffset;

    private final int selectedBackgroundColor;
    private final int selectedTextColor;
    private final int currentMonthColor;
    private final int grayTextColor;
    private final int statusBarColor;

    /**
     * Grid cell under the last ACTION_DOWN, read later by performClick.
     */
    private int touchColumn;
    private int touchRow;

    private float itemWidth;
    private float itemHeight;
    private final float maxItemSize;
    private final int visibleWeeks = 6;
    /**
     * Holds -1, 0 or 1. onFling sets it and run consumes it once, paging by a week when collapsed
     * or by a month when expanded.
     */
    private int pendingWeekSteps;
    private int horizontalOffset;
    /**
     * Content height set by a vertical drag or by run, clamped to [itemHeight, 7 * itemHeight]; 0
     * makes onMeasure use the full row count instead.
     */
    private int scrollPixels;
    /**
     * Time of the previous animation frame, so run can scale its step by the elapsed time.
     */
    private long lastFrameTime;

    /**
     * Listeners are held weakly, so the view keeps none of them alive; a listener with no other
     * strong reference can be collected and then silently stops being called.
     */
    private WeakReference onExpandListener;
    private WeakReference onScrollListener;
    private WeakReference onClickListener;

    public interface OnExpandListener {
        void onExpand(DatePickerView view);
    }

    public interface OnScrollListener {
        void onScrolled(DatePickerView view);
    }

    public interface OnDateClickListener {
        void onDateClick(DatePickerView view, long dateMillis);
    }

    public static final class Companion {
        private Companion() {
        }

        public final Calendar getCalendar() {
            return net.syronix.model.Calendar.Companion.getInstance().getCalendarInstance();
        }
    }

    public static final Companion calendarFactory = new Companion();

    private final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * View height when the finger went down; vertical drags resize relative to it.
         */
        private int downHeight;
        // 11 = direction not decided yet, 0 = horizontal, 1 = vertical
        private int gestureAxis;
        /**
         * Distance a drag must exceed before its axis is fixed; it is 0 if no ViewConfiguration is
         * available.
         */
        private final int touchSlop;

        public ScrollGestureListener() {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(DatePickerView.this.getContext());
            this.touchSlop = viewConfiguration != null ? viewConfiguration.getScaledTouchSlop() : 0;
            gestureAxis = 11;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Each new touch starts undecided, so a single gesture is locked to a single axis.
            gestureAxis = 11;
            this.downHeight = DatePickerView.this.getHeight();
            // Returning true claims the gesture, so the later scroll and fling events are
            // delivered.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent event, float velocityX, float velocityY) {
            // Upward or zero vertical velocity collapses and downward velocity expands; run then
            // animates the height toward the matching end.
            if (this.gestureAxis == 1) {
                setAsSmall(velocityY <= 0.0f);
            }
            if (this.gestureAxis == 0) {
                // A leftward fling queues -1 and a rightward one +1; run turns the sign into
                // earlier or later dates according to layout direction.
                if (velocityX < 0.0f) {
                    pendingWeekSteps = -1;
                }
                if (velocityX > 0.0f) {
                    pendingWeekSteps = 1;
                }
            }
            startAnimation();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent event, float distanceX, float distanceY) {
            // Deltas are measured from the down event instead of summing distanceX and distanceY,
            // so the grid tracks the finger's absolute position.
            float deltaX = event.getX() - downEvent.getX();
            float deltaY = event.getY() - downEvent.getY();
            // Horizontal is tested first, so a move that crosses the slop on both axes in the same
            // event becomes horizontal. Fixing an axis also clears dragging, so the release is not
            // treated as a tap.
            if (this.gestureAxis == 11 && Math.abs(deltaX) > this.touchSlop) {
                this.gestureAxis = 0;
                dragging = false;
            }
            if (this.gestureAxis == 11 && Math.abs(deltaY) > this.touchSlop) {
                this.gestureAxis = 1;
                dragging = false;
            }
            if (this.gestureAxis == 1) {
                // Example: itemHeight 100 and a height of 120 at down; dragging down 250 px gives
                // 370, inside [100, 700], while dragging up 300 px gives -180, which is clamped to
                // 100 and collapses the view.
                int height = (int) (this.downHeight + deltaY);
                int minScroll = computeMinScroll();
                int maxScroll = computeMaxScroll();
                if (height < minScroll) {
                    height = minScroll;
                }
                if (height > maxScroll) {
                    height = maxScroll;
                }
                scrollPixels = height;
                // Only the minimum counts as collapsed; any other height counts as expanded, which
                // also changes how getDayMillisAt maps rows.
                setAsSmall(scrollPixels == minScroll);
                // The height comes from onMeasure, which reads scrollPixels, so a layout pass is
                // needed and a redraw alone would not do.
                DatePickerView.this.requestLayout();
            }
            if (this.gestureAxis == 0) {
                horizontalOffset = (int) deltaX;
                DatePickerView.this.invalidate();
            }
            return true;
        }
    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        selectedBackgroundColor = getResources().getColor(R.color.dateSelectedBackground);
        statusBarColor = getResources().getColor(R.color.status_bar);
        // Selected text reuses the status bar colour, which drawWeekdayHeader also uses to fill
        // the background.
        selectedTextColor = statusBarColor;
        currentMonthColor = Color.WHITE;
        grayTextColor = getResources().getColor(R.color.dateGrayText);
        isSmall = true;
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        maxItemSize = getResources().getDimension(R.dimen.calendar_item_size);

        setClickable(true);
        onClickListener = new WeakReference(null);
        onExpandListener = new WeakReference(null);
        onScrollListener = new WeakReference(null);
        circlePaint.setAntiAlias(true);
        calendar = calendarFactory.getCalendar();
        // dayMillis is still 0 here, so setDayTime does not skip, and month, year and weekOffset
        // get initialised.
        setTime(net.syronix.model.Calendar.Companion.getInstance().currentTimeMillis());
    }

    public DatePickerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Calendar.MONTH of dayMillis, so it is 0-based as java.util.Calendar defines it.
     */
    public final int getMonth() {
        return month;
    }

    public final int getYear() {
        return year;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // direction mirrors which side the neighbouring rows are drawn on.
        int direction = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
        Paint paint = textPaint;
        // Text size scales with cell height; for example, 90 px cells give 36 px text.
        paint.setTextSize(this.itemHeight / 2.5f);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        // The header is drawn first because it also fills the whole canvas with the background
        // colour.
        drawWeekdayHeader(canvas);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float transitionProgress = getTransitionProgress();
        // Fully collapsed: only the week containing dayMillis is drawn, plus the previous and next
        // weeks one view width to either side, so a horizontal drag reveals them.
        if (isSmall && transitionProgress <= 0.0d) {
            calendar.setTimeInMillis(dayMillis);
            moveToWeekStart(calendar);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // drawWeek advances the shared calendar by seven days, so the calendar is reset to the
            // week start before each neighbour is drawn.
            long weekStart = calendar.getTimeInMillis();
            // Every week here is coloured against the month of dayMillis, so days of any other
            // month show gray.
            drawWeek(canvas, 0, horizontalOffset, getPaddingTop(), 1.0f, month, year);
            calendar.setTimeInMillis(weekStart);
            // A day of month below 1 is normalised into the previous month when the calendar is
            // lenient, as Calendar is by default; for example, day 3 minus 7 is day -4, five days
            // before the 1st.
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth - 7);
            drawWeek(canvas, 0, (horizontalOffset + (getWidth() * (-direction))), getPaddingTop(), 1.0f, month, year);
            calendar.setTimeInMillis(weekStart);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth + 7);
            drawWeek(canvas, 0, horizontalOffset + (getWidth() * direction), getPaddingTop(), 1.0f, month, year);
            return;
        }
        // Expanded or mid-transition: the grid starts one row below the header.
        int top = (int) (getPaddingTop() + this.itemHeight);
        // Only the month that the slide is revealing is drawn beside the current one. A positive
        // offset exposes the left side, which is the earlier month in left-to-right layouts.
        if (horizontalOffset > 0) {
            drawWeeks(canvas, -direction, (horizontalOffset + (-getWidth())), top);
        }
        if (horizontalOffset < 0) {
            drawWeeks(canvas, direction, horizontalOffset + getWidth(), top);
        }
        drawWeeks(canvas, 0, horizontalOffset, top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The padded width is split into seven equal columns; cells are square with side
        // min(maxItemSize, column width).
        float width = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding) / 7.0f;
        this.itemWidth = width;
        float itemSize = Math.min(this.maxItemSize, width);
        // A change in cell size invalidates the drag height, so it is reset and the height is
        // rebuilt from rows. Example: width 720, no padding and maxItemSize 90 give a column of
        // 102.86 and a cell of 90, so the view is 90 px collapsed and 630 px expanded.
        if (((int) this.itemHeight) != ((int) itemSize)) {
            this.scrollPixels = 0;
        }
        this.itemHeight = itemSize;
        int rows = !this.isSmall ? this.visibleWeeks + 1 : 1;
        // A non-zero scrollPixels from a drag or from animation overrides the row-based height.
        int height = this.scrollPixels;
        if (height == 0) {
            height = (int) (itemSize * rows);
        }
        // The padding is added on top of the content height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The touched cell is recorded on down. In right-to-left layouts the column is mirrored to
        // match the day index used when drawing.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            this.dragging = true;
            // Integer cell indexes; when expanded, row 0 is the weekday header, which
            // getDayMillisAt discounts.
            this.touchColumn = (int) ((event.getX() - getPaddingLeft()) / this.itemWidth);
            this.touchRow = (int) ((event.getY() - getPaddingTop()) / this.itemHeight);
            if (rtl) {
                this.touchColumn = 6 - this.touchColumn;
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            // Every release starts the frame loop, so a partial drag settles to an end height and
            // a zero offset.
            startAnimation();
        }
        boolean handled = this.gestureDetector.onTouchEvent(event);
        // dragging is still true only if no scroll passed the touch slop, so only a tap selects a
        // date.
        if (action == MotionEvent.ACTION_UP && this.dragging) {
            performClick();
        }
        return handled;
    }

    @Override
    public boolean performClick() {
        OnDateClickListener onDateClickListener = (OnDateClickListener) this.onClickListener.get();
        // Uses the cell recorded on ACTION_DOWN; a tap on the header gives 0 and returns false
        // without notifying anyone.
        long dayMillisAt = getDayMillisAt(this.touchColumn, this.touchRow);
        if (dayMillisAt <= 0) {
            return false;
        }
        if (onDateClickListener != null) {
            // The listener is told before the view recentres on the date; the highlighted day does
            // not change here, only through setSelection.
            onDateClickListener.onDateClick(this, dayMillisAt);
        }
        setTime(dayMillisAt);
        return super.performClick();
    }

    @Override
    public void run() {
        int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        boolean keepAnimating = true;
        int direction = layoutDirection == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        this.lastFrameTime = now;
        // The step is 2 px per elapsed millisecond, with elapsed capped at 1000 ms, so a stalled
        // frame moves at most 2000 px; for example, 16 ms gives 32 px.
        int step = (int) ((elapsed > 1000 ? 1000L : elapsed) * 2);
        int minScroll = computeMinScroll();
        int maxScroll = computeMaxScroll();
        // Height moves toward the collapsed minimum or the expanded maximum; resizing stays true
        // until it reaches either end.
        if (this.isSmall) {
            this.scrollPixels -= step;
        } else {
            this.scrollPixels = this.scrollPixels + step;
        }
        int current = this.scrollPixels;
        boolean resizing;
        if (current < minScroll) {
            this.scrollPixels = minScroll;
            resizing = false;
        } else if (current > maxScroll) {
            this.scrollPixels = maxScroll;
            resizing = false;
        } else {
            resizing = true;
        }
        // The offset is limited to one view width either way before paging.
        if (this.horizontalOffset < (-getWidth())) {
            this.horizontalOffset = -getWidth();
        }
        if (this.horizontalOffset > getWidth()) {
            this.horizontalOffset = getWidth();
        }
        int pendingSteps = this.pendingWeekSteps;
        // A queued page moves dayMillis and shifts the offset by one width, so the new content
        // starts where the old slide left off and then eases in. Example: width 1000 and offset
        // -300 after a left fling in a left-to-right layout; the next week or month loads and the
        // offset becomes 700, then shrinks by step each frame.
        if (pendingSteps < 0) {
            if (this.isSmall) {
                setDayTime(this.dayMillis + (direction * 7 * DateUtils.DAY_IN_MILLIS));
            } else {
                // getMonthShiftedMillis lands on the last day of the adjacent month, as traced at
                // shiftMonths.
                setDayTime(getMonthShiftedMillis(this.dayMillis, direction));
            }
            this.horizontalOffset += getWidth();
            this.pendingWeekSteps = 0;
        } else if (pendingSteps > 0) {
            if (this.isSmall) {
                setDayTime(this.dayMillis - (direction * 7 * DateUtils.DAY_IN_MILLIS));
            } else {
                setDayTime(getMonthShiftedMillis(this.dayMillis, -direction));
            }
            this.horizontalOffset -= getWidth();
            this.pendingWeekSteps = 0;
        }
        // Once the offset is within one step it snaps to 0, and the loop then continues only while
        // the height is still changing.
        if (Math.abs(this.horizontalOffset) < step) {
            this.horizontalOffset = 0;
            keepAnimating = resizing;
        }
        int offset = this.horizontalOffset;
        if (offset < 0) {
            this.horizontalOffset = offset + step;
        } else if (offset > 0) {
            this.horizontalOffset = offset - step;
        }
        requestLayout();
        invalidate();
        // post re-queues this Runnable on the UI thread; because the time between calls is
        // measured, the motion speed does not depend on how often it runs.
        if (keepAnimating) {
            post(this);
        }
    }

    public final void setOnClickListener(OnDateClickListener onDateClickListener) {
        this.onClickListener = new WeakReference(onDateClickListener);
    }

    public final void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = new WeakReference(onExpandListener);
    }

    public final void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = new WeakReference(onScrollListener);
    }

    /**
     * Normalises to midnight so drawWeek's exact equality check can match; unlike setTime, it does
     * not move the displayed week or month.
     */
    public final void setSelection(long time) {
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.selectedDayMillis = calendar.getTimeInMillis();
        invalidate();
    }

    /**
     * Moves the view to the day containing time, at midnight, through setDayTime, which does
     * nothing if that day is already shown.
     */
    public final void setTime(long time) {
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setDayTime(calendar.getTimeInMillis());
    }

    /**
     * Maps a grid cell to midnight of its day. When expanded, row 0 is the header and gives 0.
     * When fully collapsed, the row is ignored and the column counts from the week start.
     * Otherwise the first grid row starts weekOffset weeks before the current week; for example,
     * weekOffset 2, touched row 2 (row 1 after the header) and column 3 give week start − 14 + 10
     * days.
     */
    private final long getDayMillisAt(int column, int row) {
        if (!this.isSmall) {
            row--;
        }
        if (row < 0) {
            return 0L;
        }
        float transitionProgress = getTransitionProgress();
        Calendar calendar2 = calendarFactory.getCalendar();
        calendar2.setTimeInMillis(this.dayMillis);
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);
        if (this.isSmall && transitionProgress <= 0.0d) {
            moveToWeekStart(calendar2);
            calendar2.add(Calendar.DAY_OF_YEAR, column);
            return calendar2.getTimeInMillis();
        }
        moveToWeekStart(calendar2);
        calendar2.add(Calendar.DAY_OF_YEAR, this.weekOffset * (-7));
        calendar2.add(Calendar.DAY_OF_YEAR, column + (row * 7));
        return calendar2.getTimeInMillis();
    }

    /**
     * Draws a circle whose diameter is the cell height, centred in the cell, then draws the text
     * centred on it using its measured bounds; the circle paint is transparent for unselected
     * days.
     */
    private final void drawDayCell(Canvas canvas, float x, float y, float width, float height, String dayToDraw) {
        float centerX = x + width / 2;
        float halfHeight = height / 2;
        canvas.drawCircle(centerX, y + halfHeight, halfHeight, circlePaint);
        int length = dayToDraw.length();
        Rect rect = textBounds;
        textPaint.getTextBounds(dayToDraw, 0, length, rect);
        canvas.drawText(dayToDraw, centerX - (rect.width() / 2) - rect.left, (y + height) - ((height - rect.height()) / 2), textPaint);
    }

    /**
     * Draws six week rows of the month that lies monthDelta months from dayMillis, starting at its
     * first grid row. The current week, row weekOffset, is always opaque, and the other rows fade
     * with transitionProgress. Shifting up by (weekOffset + 1) * itemHeight * (1 - progress) puts
     * the current week on the header line when collapsed: at progress 0, row weekOffset lands at
     * top - itemHeight, which is paddingTop.
     */
    private final void drawWeeks(Canvas canvas, int monthDelta, int startX, int top) {
        float transitionProgress = getTransitionProgress();
        this.calendar.setTimeInMillis(this.dayMillis);
        shiftMonths(this.calendar, monthDelta);
        int shownMonth = this.calendar.get(Calendar.MONTH);
        int shownYear = this.calendar.get(Calendar.YEAR);
        alignToMonthStart(this.calendar);
        int weeks = this.visibleWeeks;
        for (int week = 0; week < weeks; week++) {
            float alpha = week == this.weekOffset ? 1.0f : transitionProgress;
            drawWeek(canvas, week, startX, (int) (top - ((this.weekOffset + 1) * this.itemHeight) * (1.0d - transitionProgress)), alpha, shownMonth, shownYear);
        }
    }

    /**
     * Draws seven days starting at the shared calendar's current date and leaves the calendar
     * seven days later, which drawWeeks relies on for the next row.
     */
    private final void drawWeek(Canvas canvas, int row, int startX, int top, float alpha, int shownMonth, int shownYear) {
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int day = 0; day < 7; day++) {
            String numberText = DateFormatter.INSTANCE.formatNumber(this.calendar.get(Calendar.DAY_OF_MONTH));
            // Gray and month text colours take their alpha from the row's fade; only the selected
            // day ignores it.
            int grayColor = Color.argb((int) (alpha * 255), Color.red(this.grayTextColor), Color.green(this.grayTextColor), Color.blue(this.grayTextColor));
            int monthTextColor = Color.argb((int) (alpha * 255), Color.red(this.currentMonthColor), Color.green(this.currentMonthColor), Color.blue(this.currentMonthColor));
            // An exact match works because selectedDayMillis and each drawn day are both at
            // midnight.
            if (this.calendar.getTimeInMillis() == this.selectedDayMillis) {
                circlePaint.setColor(this.selectedBackgroundColor);
                textPaint.setColor(this.selectedTextColor);
                textPaint.setTypeface(Typeface.DEFAULT);
            } else if (this.calendar.get(Calendar.MONTH) != shownMonth || this.calendar.get(Calendar.YEAR) != shownYear) {
                circlePaint.setColor(Color.TRANSPARENT);
                textPaint.setColor(grayColor);
                textPaint.setTypeface(Typeface.DEFAULT);
            } else {
                circlePaint.setColor(Color.TRANSPARENT);
                textPaint.setColor(monthTextColor);
                textPaint.setTypeface(Typeface.DEFAULT);
            }
            // Cells are itemHeight squares centred in itemWidth columns; right-to-left layouts
            // draw day 0 in column 6.
            drawDayCell(canvas, startX + ((this.itemWidth - this.itemHeight) / 2) + getPaddingLeft() + ((rtl ? 6 - day : day) * this.itemWidth), top + (row * this.itemHeight), this.itemHeight, this.itemHeight, numberText);
            this.calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Re-zeroes the time after each day step so every drawn day stays at midnight for the
            // equality test above.
            this.calendar.set(Calendar.HOUR_OF_DAY, 0);
            this.calendar.set(Calendar.MINUTE, 0);
            this.calendar.set(Calendar.SECOND, 0);
            this.calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Fills the whole canvas with the background colour, then draws the seven weekday names in the
     * top row. Their alpha equals transitionProgress, so they are invisible when collapsed and
     * opaque when expanded, and they slide up by the same offset as the week rows.
     */
    private final void drawWeekdayHeader(Canvas canvas) {
        boolean rtl = true;
        if (getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
            rtl = false;
        }
        float transitionProgress = getTransitionProgress();
        int monthTextColor = Color.argb((int) (transitionProgress * 255), Color.red(this.currentMonthColor), Color.green(this.currentMonthColor), Color.blue(this.currentMonthColor));
        textPaint.setColor(monthTextColor);
        canvas.drawColor(this.statusBarColor);
        circlePaint.setColor(Color.TRANSPARENT);
        float top = getPaddingTop();
        for (int day = 0; day < 7; day++) {
            drawDayCell(canvas, ((this.itemWidth - this.itemHeight) / 2) + getPaddingLeft() + ((rtl ? 6 - day : day) * this.itemWidth), top - ((int) ((this.weekOffset + 1) * this.itemHeight * (1.0d - transitionProgress))), this.itemHeight, this.itemHeight, DateFormatter.INSTANCE.weekdayName(day));
        }
    }

    /**
     * Fraction of the way from collapsed to expanded: (content height - itemHeight) / (6 *
     * itemHeight), clamped to [0, 1]. Example: itemHeight 100 and content height 400 give 300 /
     * 600 = 0.5.
     */
    private final float getTransitionProgress() {
        int minScroll = computeMinScroll();
        float height = ((getHeight() - getPaddingTop()) - getPaddingBottom()) - minScroll;
        float range = computeMaxScroll() - minScroll;
        return height / range > 1.0f ? 1.0f : height / range < 0.0f ? 0.0f : height / range;
    }

    /**
     * The header row plus visibleWeeks rows, which is the expanded content height.
     */
    private final int computeMaxScroll() {
        return (int) (this.itemHeight * (this.visibleWeeks + 1));
    }

    /**
     * A single row, which is the collapsed content height.
     */
    private final int computeMinScroll() {
        return (int) this.itemHeight;
    }

    /**
     * Steps back whole weeks from the week containing the date until the week start falls on the
     * 1st or in the previous month, which gives the grid's first row.
     */
    private final void alignToMonthStart(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH);
        moveToWeekStart(calendar);
        while (this.calendar.get(Calendar.MONTH) == month && this.calendar.get(Calendar.DAY_OF_MONTH) > 1) {
            this.calendar.add(Calendar.DAY_OF_YEAR, -7);
        }
    }

    /**
     * Moves to a Sunday: a non-Sunday date is set to Monday of the calendar's week and then
     * stepped back one day.
     */
    private final void moveToWeekStart(Calendar calendar) {
        if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
    }

    /**
     * Notifies the expand listener only when the state actually changes, so repeated calls during
     * a drag fire once per transition.
     */
    private final void setAsSmall(boolean small) {
        if (this.isSmall != small) {
            this.isSmall = small;
            OnExpandListener onExpandListener = (OnExpandListener) this.onExpandListener.get();
            if (onExpandListener != null) {
                onExpandListener.onExpand(this);
            }
        }
    }

    /**
     * Counts weeks back from the date's week to the month's first grid row. Example: a date on the
     * 17th whose week starts on Sunday the 15th steps to the 8th, then to the 1st, so weekOffset
     * is 2; if the week starts in the previous month, weekOffset stays 0.
     */
    private final void setDayTime(long time) {
        if (this.dayMillis == time) {
            return;
        }
        this.dayMillis = time;
        this.calendar.setTimeInMillis(time);
        this.month = this.calendar.get(Calendar.MONTH);
        this.year = this.calendar.get(Calendar.YEAR);
        moveToWeekStart(this.calendar);
        this.weekOffset = 0;
        while (this.calendar.get(Calendar.MONTH) == this.month && this.calendar.get(Calendar.DAY_OF_MONTH) > 1) {
            this.calendar.add(Calendar.DAY_OF_YEAR, -7);
            this.weekOffset++;
        }
        // The scroll listener fires on every change of day, including those from setTime and taps,
        // not only those from swipes.
        OnScrollListener onScrollListener = (OnScrollListener) this.onScrollListener.get();
        if (onScrollListener != null) {
            onScrollListener.onScrolled(this);
        }
        invalidate();
    }

    private final long getMonthShiftedMillis(long time, int months) {
        Calendar calendar2 = calendarFactory.getCalendar();
        calendar2.setTimeInMillis(time);
        shiftMonths(calendar2, months);
        return calendar2.getTimeInMillis();
    }

    /**
     * Moves by whole months and always lands on the last day of the target month, so short months
     * cannot cause overflow. Example: 10 March +1 goes to 31 March, then 1 April, then 30 April;
     * 10 March -1 goes to 1 March and then to the last day of February. Zero months leaves the
     * calendar unchanged.
     */
    private final void shiftMonths(Calendar calendar, int months) {
        int step = 1;
        if (1 <= months) {
            while (true) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                if (step == months) {
                    break;
                } else {
                    step++;
                }
            }
        }
        int backward = -months;
        if (1 <= backward) {
            int backStep = 1;
            while (true) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                if (backStep == backward) {
                    return;
                } else {
                    backStep++;
                }
            }
        }
    }

    /**
     * Resets the frame clock, so the first run step reflects only the time until it executes, then
     * queues run.
     */
    private final void startAnimation() {
        this.lastFrameTime = System.currentTimeMillis();
        post(this);
        requestLayout();
    }
}
