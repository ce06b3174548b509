/*
 * Draws a line chart of calendar points: a gradient-filled area under the actual values with a
 * solid line over it, a dashed forecast line, a dashed grid, value labels down the left and
 * month-year labels along the bottom. setData filters the incoming points, keeps them oldest
 * first, and has updateRange widen and round the vertical range before a redraw. onDraw draws the
 * value axis first, since its label width sets where the plot starts, then the date strip, then
 * the grid and series, all through chartRect, which touch handling later reads to map a finger to
 * a point. Touches move selectedIndex and show a cursor with date and value bubbles. The paints
 * and textBounds are static, so every instance shares them and the drawing steps change their
 * colour and stroke width as they go.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.calendar.DateFormatter;

import kotlin.collections.CollectionsKt;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarPoint;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChartView extends View {
    public static final Companion Companion;

    /**
     * Static, so created once and shared by every ChartView; each constructor configures them
     * again, and draw steps change markerPaint and textPaint colour and stroke partway through a
     * frame.
     */
    private static final Paint markerPaint;
    private static final Paint actualLinePaint;
    private static final Paint areaPaint;
    private static final Paint forecastLinePaint;
    private static final TextPaint textPaint;
    private static final Paint gridPaint;
    /**
     * Scratch rectangle reused for text measurement and, in turn, for each cursor bubble.
     */
    private static final Rect textBounds;

    private final int actualColor;
    private final int forecastColor;
    private final int grayColor;
    private final int gradientTopColor;
    private final int gradientBottomColor;
    private final int lineWidth;
    private final int borderWidth;
    private final int dashHeight;
    private final int dotRadius;
    private final int chartPadding;
    private final int bubblePadding;

    /**
     * Vertical range mapped to the plot's bottom and top edges; after updateRange both ends are
     * multiples of the grid step.
     */
    private long minValue;
    private long maxValue;
    /**
     * Position of the previous touch event, compared with the current one to tell a horizontal
     * drag from a vertical one.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Point under the cursor; starts at 4 from the constructor and is drawn only when it falls
     * inside the current points list.
     */
    private int selectedIndex;
    private boolean cursorVisible;

    /**
     * Formats values for the axis labels and bubbles; until setData supplies it, the value axis
     * and the cursor draw nothing.
     */
    private CalendarItem item;

    /**
     * Only its top and bottom are read, as the vertical extent of the dashed guides under the date
     * labels.
     */
    private Rect gridBounds = new Rect();
    /**
     * Reset three times in each onDraw; it ends as the plot area, which onTouchEvent passes to
     * indexAt.
     */
    private Rect chartRect = new Rect();
    /**
     * Filtered points in chronological order, replaced by setData.
     */
    private List points = CollectionsKt.emptyList();

    /**
     * Shared scratch path, rewound after each drawPath so segments from one drawing step don't
     * carry into the next.
     */
    private final Path path = new Path();

    /**
     * Has no members; the static initializer creates its single instance.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    static {
        // Runs once per class load, so all ChartView instances draw with these same paint objects.
        Companion companion = new Companion(null);
        Companion = companion;

        markerPaint = new Paint();
        actualLinePaint = new Paint();
        areaPaint = new Paint();
        forecastLinePaint = new Paint();
        textPaint = new TextPaint();
        gridPaint = new Paint();
        textBounds = new Rect();
    }

    /**
     * Returns true for every non-null event so the view keeps receiving the whole gesture; only
     * DOWN, MOVE, UP and CANCEL change the cursor, and every branch stores the event position for
     * the next comparison.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // Moves the cursor to the point nearest the finger's x, using the plot rectangle
                // left by the last onDraw.
                this.selectedIndex = indexAt(this.chartRect, event.getX());

                // Compares movement since the previous event: a mostly horizontal move, e.g. from
                // (100, 200) to (110, 203), has |3| < |10| and takes the else branch, which stops
                // the parent from intercepting and scrolling away the scrubbing gesture; a DOWN or
                // a mostly vertical move leaves the parent free to intercept.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || Math.abs(event.getY() - this.lastTouchY) >= Math.abs(event.getX() - this.lastTouchX)) {
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }

                this.cursorVisible = true;
                this.invalidate();
                // Stored after the comparison so the next event measures its delta from this one.
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                this.cursorVisible = false;
                this.invalidate();
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Lifting the finger hides the cursor and hands interception back to the parent.
                this.cursorVisible = false;
                this.getParent().requestDisallowInterceptTouchEvent(false);
                this.invalidate();
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                return true;
            }
            default: {
                this.invalidate();
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                return true;
            }
        }
    }

    /**
     * Requires a non-null list and item; count caps how many of the newest qualifying points are
     * kept.
     */
    public final void setData(List data, CalendarItem item, int count) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(item, "item");
        this.item = item;
        List list = new ArrayList();
        int limit = Math.min(count, data.size());

        // Walks from the end of the data and stops once limit matching points are collected, so 20
        // entries with count 5 keep at most five points. With a count of zero or less, the walk
        // ends at the first point that has an actual value.
        for (int i = data.size() - 1; -1 < i; --i) {
            CalendarPoint point = (CalendarPoint) data.get(i);
            // Long.MIN_VALUE marks a missing value; points without an actual are skipped and never
            // counted, which lets updateRange seed its range from the first point's actual.
            if (point.getActual() == Long.MIN_VALUE) continue;

            // Narrows the quotient to a byte and keeps the point only when it is 0 or 3; an impact
            // revision of 800 gives 3 and is kept, 300 gives 1 and is dropped.
            byte revision = (byte) ((int) (point.getImpactRevision() / 255));

            if (revision == 0 || revision == 3) {
                list.add(point);
            }
            if (list.size() >= limit) break;
        }

        // The walk collected newest first, so reversing restores oldest-first order, which the x
        // positions and the left and right date labels depend on.
        this.points = CollectionsKt.reversed(list);
        this.updateRange();
        this.invalidate();
    }

    /**
     * Delegates with a default style attribute of 0.
     */
    public ChartView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Initial cursor index, used until a touch moves it.
        this.selectedIndex = 4;
        // Writes to the static paints, so creating another ChartView resets the shared stroke
        // widths, text size and colours for every instance.
        this.markerPaint.setAntiAlias(true);
        this.forecastLinePaint.setAntiAlias(true);

        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize((float) this.getResources().getDimensionPixelSize(R.dimen.chart_text_size));
        this.textPaint.setColor(this.getResources().getColor(R.color.chartText));

        this.actualColor = this.getResources().getColor(R.color.chartActual);
        this.forecastColor = this.getResources().getColor(R.color.chartForecast);
        this.grayColor = this.getResources().getColor(R.color.chartGray);

        this.borderWidth = this.getResources().getDimensionPixelSize(R.dimen.chart_border_width);
        this.dashHeight = this.getResources().getDimensionPixelOffset(R.dimen.chart_dash_height);

        this.lineWidth = this.getResources().getDimensionPixelSize(R.dimen.chart_line_width);
        this.dotRadius = this.getResources().getDimensionPixelSize(R.dimen.chart_dot_radius);
        this.bubblePadding = this.getResources().getDimensionPixelSize(R.dimen.bubble_padding);
        this.chartPadding = this.getResources().getDimensionPixelSize(R.dimen.chart_padding);

        // Same colour at two alpha levels, stronger at the top of the area fill and fainter at the
        // bottom.
        this.gradientTopColor = Color.argb(38, 115, 211, 246);
        this.gradientBottomColor = Color.argb(13, 115, 211, 246);

        this.actualLinePaint.setStrokeWidth((float) this.lineWidth);
        this.actualLinePaint.setColor(this.actualColor);
        this.actualLinePaint.setStyle(Paint.Style.STROKE);

        this.areaPaint.setStyle(Paint.Style.FILL);

        this.forecastLinePaint.setStrokeWidth((float) this.lineWidth);
        this.forecastLinePaint.setColor(this.forecastColor);
        this.forecastLinePaint.setStyle(Paint.Style.STROKE);
        // Forecast dashes are lineWidth on and lineWidth off; the grid paint below uses twice that
        // length with a one-pixel stroke.
        this.forecastLinePaint.setPathEffect(new DashPathEffect(new float[]{((float) this.lineWidth) * 1.0F, ((float) this.lineWidth) * 1.0F}, 0.0F));

        this.gridPaint.setColor(this.getResources().getColor(R.color.chartDash));
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1.0F);
        this.gridPaint.setPathEffect(new DashPathEffect(new float[]{((float) this.lineWidth) * 2.0F, ((float) this.lineWidth) * 2.0F}, 0.0F));
    }

    /**
     * Turns text bounds, measured from the baseline origin, into a bubble box. The top is taken as
     * the bottom minus the full text size, so bubble height doesn't vary with glyph shapes, then
     * padding is added once on the left and top and twice on the right and bottom. With bounds
     * left 1, right 51, bottom 3, text size 30 and padding 8, the box becomes left -7, top -35,
     * right 67, bottom 19. Callers then move it with offsetTo.
     */
    private final void measureBubble(final String text, final Rect rect) {
        Paint paint = this.textPaint;
        paint.getTextBounds(text, 0, text.length(), rect);

        int labelTop = (int) (rect.bottom - paint.getTextSize());
        int left = rect.left;
        int padding = this.bubblePadding;

        rect.left = left - padding;
        rect.top = labelTop - padding;
        rect.right += padding * 2;
        rect.bottom += padding * 2;
    }

    /**
     * Spans both the actual and forecast values of every point so neither line leaves the plot,
     * then pads and rounds the ends to the grid step.
     */
    private final void updateRange() {
        if (!this.points.isEmpty()) {
            // Seeded from the first point's actual, which setData never leaves missing.
            this.minValue = ((CalendarPoint) this.points.get(0)).getActual();
            this.maxValue = ((CalendarPoint) this.points.get(0)).getActual();

            for (CalendarPoint point : (List<CalendarPoint>) this.points) {
                if (point.getActual() != Long.MIN_VALUE) {
                    this.minValue = Math.min(this.minValue, point.getActual());
                    this.maxValue = Math.max(this.maxValue, point.getActual());
                }
                if (point.getForecast() != Long.MIN_VALUE) {
                    this.minValue = Math.min(this.minValue, point.getForecast());
                    this.maxValue = Math.max(this.maxValue, point.getForecast());
                }
            }
        } else {
            // With no points the range starts at 0 and the flat-series rule below widens it; after
            // padding and rounding it runs from -2,000,000 to 2,000,000.
            this.maxValue = 0L;
            this.minValue = 0L;
        }

        // A flat series gets one unit on each side, so the scale never divides by a zero span.
        if (this.maxValue == this.minValue) {
            this.maxValue += 1000000L;
            this.minValue -= 1000000L;
        }

        // Traced: values from 120 to 980 give a step of 100 and a pad of 10, then 110 is floored
        // to 100 and 990 ceiled to 1000, so the axis runs 100 to 1000.
        long step = this.gridStep();

        if (step > 0L) {
            // For steps below 10 the pad is zero and only the rounding applies.
            long pad = step / 10L;
            this.maxValue += pad;
            this.minValue -= pad;
            this.minValue = this.floorTo(this.minValue, step);
            this.maxValue = this.ceilTo(this.maxValue, step);
        }
    }

    private final int indexAt(final Rect rect, final float touchX) {
        int count = this.points.size();
        int last = count - 1;
        // Rounds to the nearest index and clamps to 0..last. Point i is drawn at i / count of the
        // width, so with a plot 400 wide starting at x 0 and five points, a touch at 330 gives
        // 5 * 0.825 + 0.5 = 4.625, index 4. With no points the result is -1, which drawCursor
        // rejects.
        float pos = (touchX - rect.left) / (float) rect.width();
        int ret = (int) (count * pos + 0.5);

        if (ret < 0) return 0;
        if (ret > last) return last;
        return ret;
    }

    /**
     * Returns the smallest power of ten not below a tenth of the range, using integer division: a
     * range of 860 gives 86 and so 100, and any range under 20 gives 1.
     */
    private final long gridStep() {
        long delta = (this.maxValue - this.minValue) / 10L;
        long result = 1L;
        while (result < delta) {
            result *= 10L;
        }
        return result;
    }

    /**
     * Layers the chart in a fixed order: gradient area under the actuals, dashed forecast line,
     * solid actual line on top, then the cursor over everything.
     */
    private final void drawSeries(final Canvas canvas, final Rect rect) {
        long min = this.minValue;
        long max = this.maxValue;

        Paint paint = this.areaPaint;
        // Starts the gradient at the highest actual point rather than the plot top, so the full
        // top colour sits where the filled area begins.
        int actualTop = this.topOffset(rect, PointSeries.ACTUAL, min, max);
        paint.setShader(new LinearGradient(0F, rect.top + actualTop, 0F, rect.bottom, this.gradientTopColor, this.gradientBottomColor, Shader.TileMode.REPEAT));
        this.drawSeriesPath(canvas, rect, this.areaPaint, PointSeries.ACTUAL, min, max);

        this.drawSeriesPath(canvas, rect, this.forecastLinePaint, PointSeries.FORECAST, min, max);

        // drawGrid and drawTimeLabels leave markerPaint at a one-pixel black stroke; this restores
        // lineWidth and the actual colour before drawCursor uses it for the dots.
        Paint marker = this.markerPaint;
        marker.setStrokeWidth((float) this.lineWidth);
        marker.setColor(this.actualColor);
        this.drawSeriesPath(canvas, rect, this.actualLinePaint, PointSeries.ACTUAL, min, max);

        if (this.cursorVisible) {
            this.drawCursor(canvas, rect, min, max);
        }
    }

    /**
     * Builds one series as a path. Values map min to the bottom and max to the top, so with top 0,
     * height 200, min 100 and max 1000 a value of 550 lands at y 100. Point i sits at i / count of
     * the width, so five points over 400 pixels land at 0, 80, 160, 240 and 320, and the last
     * never reaches the right edge.
     */
    private final void drawSeriesPath(final Canvas canvas, final Rect rect, final Paint paint, final PointSeries series, final long min, final long max) {
        int w = rect.width();
        int h = rect.height();
        int count = this.points.size();
        int last = count - 1;

        // Non-stroke paints fill the area between the line and the bottom edge.
        boolean isFillMode = paint.getStyle() != Paint.Style.STROKE;
        // Fewer than two points draw nothing.
        if (last <= 0) return;

        this.path.rewind();

        float countFloat = (float) this.points.size();
        // Skips leading points without a value for this series; if none has one, start equals the
        // size and the loop is not entered.
        int start = this.firstIndex(series);

        // Sets the style drawCursor relies on for filled dots; the path here is drawn with the
        // paint argument instead.
        this.markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        float x = 0F;
        float y = 0F;

        if (start <= last) {
            int i = start;
            do {
                CalendarPoint point = (CalendarPoint) this.points.get(i);
                long value = this.valueFor(series, point);

                // The first gap after start ends the series, so values past a missing one are not
                // drawn.
                if (value == Long.MIN_VALUE) break;

                y = (float) (rect.top + ((double) h) * (1.0 - (double) (value - min) / (double) (max - min)));
                x = (float) (rect.left + w * (i / countFloat));

                if (i == start) {
                    if (isFillMode) {
                        // A fill begins at the bottom edge under the first point so the shape
                        // covers the area below the line.
                        this.path.moveTo(x, rect.bottom);
                        this.path.lineTo(x, y);
                    } else {
                        this.path.moveTo(x, y);
                    }
                } else {
                    this.path.lineTo(x, y);
                }

                if (i == last) break;
                i++;
            } while (true);
        }

        if (isFillMode) {
            // Drops back to the bottom under the last drawn point; filling closes the shape from
            // there to the starting corner.
            this.path.lineTo(x, rect.bottom);
        }

        canvas.drawPath(this.path, paint);
        this.path.rewind();
    }

    /**
     * Slides the box sideways to stay inside bounds; if it is wider than bounds, the right-edge
     * check runs last and wins. Corners use dotRadius, and the text is centred horizontally with
     * its baseline 1.5 paddings above the box bottom.
     */
    private final void drawBubble(final Canvas canvas, final Paint paint, final String text, final Rect rect, final Rect bounds) {
        if (rect.left < bounds.left) rect.offset(bounds.left - rect.left, 0);
        if (rect.right > bounds.right) rect.offset(bounds.right - rect.right, 0);

        canvas.drawRoundRect((float) rect.left, (float) rect.top, (float) rect.right, (float) rect.bottom, (float) this.dotRadius, (float) this.dotRadius, paint);

        Paint textPaint = this.textPaint;
        float measured = textPaint.measureText(text);
        float tx = (float) rect.left + (rect.width() - measured) / 2F;
        canvas.drawText(text, tx, (float) rect.bottom - this.bubblePadding * 1.5F, textPaint);
    }

    private final void drawCursor(final Canvas canvas, final Rect rect, final long min, final long max) {
        // White labels for the bubbles; onDraw restores the normal text colour at the start of
        // each frame.
        this.textPaint.setColor(Color.WHITE);
        int w = rect.width();
        int h = rect.height();
        int count = this.points.size();
        int last = count - 1;

        // Needs at least two points and a selected index inside the list; indexAt's -1 for an
        // empty list fails here.
        if (last <= 0 || this.selectedIndex >= this.points.size() || this.selectedIndex < 0) return;

        int index = this.selectedIndex;
        float countFloat = (float) this.points.size();

        long time = ((CalendarPoint) this.points.get(index)).getTime();
        long actual = ((CalendarPoint) this.points.get(index)).getActual();
        long forecast = ((CalendarPoint) this.points.get(index)).getForecast();

        if (actual == Long.MIN_VALUE) return;

        // Same x formula as drawSeriesPath so the cursor sits on the drawn point.
        float x = w * (index / countFloat) + rect.left;
        double actualY = rect.top + ((double) h) * (1.0 - (double) (actual - min) / (double) (max - min));
        // Computed even when the forecast is missing; it is used only after a forecast check.
        double forecastY = rect.top + ((double) h) * (1.0 - (double) (forecast - min) / (double) (max - min));

        CalendarItem item = this.item;
        if (item == null) return;

        Paint p1 = this.markerPaint;
        p1.setColor(this.forecastColor);
        // A missing forecast gets no marker and no bubble.
        if (forecast != Long.MIN_VALUE) canvas.drawCircle(x, (float) forecastY, (float) this.dotRadius, p1);

        p1.setColor(this.actualColor);
        canvas.drawCircle(x, (float) actualY, (float) this.dotRadius, p1);

        Paint linePaint = this.actualLinePaint;
        // actualLinePaint also draws the series line, so its width is thinned for the cursor line
        // and put back afterwards.
        float previousStrokeWidth = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(1.0F);
        p1.setColor(this.actualColor);
        canvas.drawLine(x, (float) rect.top, x, (float) rect.bottom, linePaint);
        linePaint.setStrokeWidth(previousStrokeWidth);

        p1.setColor(this.grayColor);
        String dateText = DateFormatter.INSTANCE.formatDate(time);
        Rect r = textBounds;
        this.measureBubble(dateText, r);
        // Centres the date bubble on the cursor with its bottom chartPadding above the plot
        // bottom; drawBubble then keeps it within the plot width.
        r.offsetTo((int) x - r.width() / 2, rect.bottom - r.height() - this.chartPadding);
        this.drawBubble(canvas, p1, dateText, r, rect);

        p1.setColor(this.actualColor);
        // The two value bubbles go on opposite sides of their dots so they don't overlap when the
        // values are close.
        String actualText = item.valueStr(actual);
        String forecastText = item.valueStr(forecast);

        // The lower of the two values gets its label below the point, the other above.
        if (actual <= forecast && forecast != Long.MIN_VALUE) {
            p1.setColor(this.actualColor);
            Intrinsics.checkNotNull(actualText);
            this.measureBubble(actualText, r);
            // Offsets include the dot radius: with actualY 100, chartPadding 10, dotRadius 6 and a
            // 54-high bubble, below puts its top at 116 and above puts it at 30.
            r.offsetTo((int) x - r.width() / 2, (int) actualY + this.chartPadding + this.dotRadius);
            this.drawBubble(canvas, p1, actualText, r, rect);

            Intrinsics.checkNotNull(forecastText);
            this.measureBubble(forecastText, r);
            p1.setColor(this.forecastColor);
            r.offsetTo((int) x - r.width() / 2, (int) forecastY - r.height() - this.chartPadding - this.dotRadius);
            this.drawBubble(canvas, p1, forecastText, r, rect);
            return;
        }

        // Reached when the forecast is missing or below the actual: the actual label goes above
        // its dot, and the forecast label, if any, below.
        p1.setColor(this.actualColor);
        Intrinsics.checkNotNull(actualText);
        this.measureBubble(actualText, r);
        r.offsetTo((int) x - r.width() / 2, (int) actualY - r.height() - this.chartPadding - this.dotRadius);
        this.drawBubble(canvas, p1, actualText, r, rect);
        if (forecast == Long.MIN_VALUE) return;

        Intrinsics.checkNotNull(forecastText);
        this.measureBubble(forecastText, r);
        p1.setColor(this.forecastColor);
        r.offsetTo((int) x - r.width() / 2, (int) forecastY + this.chartPadding + this.dotRadius);
        this.drawBubble(canvas, p1, forecastText, r, rect);
    }

    /**
     * Draws month-year labels for the first and last points at the strip edges, then fills the
     * space between with drawTimeLabels. The two widths passed on are x offsets from rect.left:
     * free space starts one text size after the left label and ends one text size before the right
     * label. Index bounds 1 and size - 1 keep the edge points from being labelled twice.
     */
    private final void drawTimeAxis(final Canvas canvas, final Rect rect, final Rect outer) {
        Paint paint = this.textPaint;
        float textSize = paint.getTextSize();
        float leftTextWidth = 0.0F;
        float rightTextWidth = 0.0F;

        if (!this.points.isEmpty()) {
            long firstTime = ((CalendarPoint) this.points.get(0)).getTime();
            String leftLabel = DateFormatter.INSTANCE.formatMonthYear(firstTime);

            paint.getTextBounds(leftLabel, 0, leftLabel.length(), textBounds);
            // Baseline at the strip bottom, so the text sits inside the strip.
            canvas.drawText(leftLabel, rect.left, rect.bottom, paint);
            leftTextWidth = textBounds.width() + textSize;
        }

        // With one point only the left label is drawn; the right offset stays 0 and drawTimeLabels
        // gets an empty index range.
        if (this.points.size() >= 2) {
            long lastTime = ((CalendarPoint) CollectionsKt.last(this.points)).getTime();
            String rightLabel = DateFormatter.INSTANCE.formatMonthYear(lastTime);

            paint.getTextBounds(rightLabel, 0, rightLabel.length(), textBounds);
            canvas.drawText(rightLabel, rect.right - textBounds.width(), rect.bottom, paint);
            rightTextWidth = rect.width() - (textBounds.width() + textSize);
        }

        this.drawTimeLabels(canvas, rect, outer, leftTextWidth, rightTextWidth, textSize / 2.0F, 1, this.points.size() - 1);
    }

    /**
     * Five dashed lines at fifths of the height from i = 1, so the top edge gets none and the last
     * lies on the bottom edge; solid black left and bottom axes are drawn over them.
     */
    private final void drawGrid(final Canvas canvas, final Rect rect) {
        int partitions = 5;

        for (int i = 1; i < partitions + 1; i++) {
            float y = (float) (rect.top + (rect.bottom - rect.top) * ((double) i / (float) partitions));

            this.path.moveTo((float) rect.left, y);
            this.path.lineTo((float) rect.right, y);

            canvas.drawPath(this.path, this.gridPaint);
            this.path.rewind();
        }

        // Changes the shared markerPaint; drawSeries sets it back before the cursor uses it.
        Paint p = this.markerPaint;
        p.setStrokeWidth(1.0F);
        p.setColor(Color.BLACK);

        canvas.drawLine((float) rect.left, (float) rect.top, (float) rect.left, (float) rect.bottom, p);
        canvas.drawLine((float) rect.left, (float) rect.bottom, (float) rect.right, (float) rect.bottom, p);
    }

    /**
     * Draws seven labels from maxValue at the top to minValue at the bottom and returns the widest
     * label width plus one text size, which onDraw uses as the plot's left edge. Returns 0 without
     * drawing when no item has been set.
     */
    private final int drawValueAxis(final Canvas canvas, final Rect rect) {
        CalendarItem item = this.item;
        if (item == null) return 0;
        Intrinsics.checkNotNull(item);

        int left = rect.left;
        int top = rect.top;
        int padding = (int) this.textPaint.getTextSize();
        int maxWidth = 0;

        int partitions = 6;
        for (int i = 0; i < partitions + 1; i++) {
            double pos = (double) i / (float) partitions;
            // With a range of 100 to 1000, i = 0 gives 1000, i = 3 gives 550 and i = 6 gives 100.
            long value = (long) (this.minValue + (this.maxValue - this.minValue) * (1.0 - pos));
            String text = item.valueStrCompact(value);

            Paint p = this.textPaint;
            p.getTextBounds(text, 0, text.length(), textBounds);

            // Label slots run from one text height below rect.top down to rect.bottom, and each
            // baseline is raised by half the label height.
            float startY = (float) (textBounds.height() + top);
            float endY = (float) rect.bottom;
            float y = (float) (startY + (endY - startY) * pos);

            maxWidth = Math.max(maxWidth, textBounds.width() + padding);
            canvas.drawText(text, (float) left, y - textBounds.height() / 2, p);
        }

        return maxWidth;
    }

    /**
     * Returns the pixel offset from rect.top of the highest value in the series' first unbroken
     * run, the same points drawSeriesPath draws; 0 when there are no points or no values, which
     * starts the gradient at the plot top.
     */
    private final int topOffset(final Rect rect, final PointSeries series, final long min, final long max) {
        int h = rect.height();

        if (this.points.isEmpty()) return 0;

        int start = this.firstIndex(series);
        int count = this.points.size();
        int topY = Integer.MAX_VALUE;

        for (int i = start; i < count; i++) {
            CalendarPoint point = (CalendarPoint) this.points.get(i);
            long value = this.valueFor(series, point);

            if (value == Long.MIN_VALUE) break;

            double y = (double) h * (1.0 - (double) (value - min) / (double) (max - min));
            if (y < (double) topY) {
                // Truncated to int, so the gradient can start up to a pixel above the true peak.
                topY = (int) y;
            }
        }

        if (topY == Integer.MAX_VALUE) return 0;
        return topY;
    }

    /**
     * Returns the first index holding a value for the series, or the list size when none does, so
     * loops starting there run zero times.
     */
    private final int firstIndex(final PointSeries series) {
        if (this.points.isEmpty()) return 0;

        int count = this.points.size();
        for (int i = 0; i < count; i++) {
            CalendarPoint point = (CalendarPoint) this.points.get(i);
            if (this.valueFor(series, point) != Long.MIN_VALUE) {
                return i;
            }
        }

        return this.points.size();
    }

    /**
     * Callers treat Long.MIN_VALUE from either getter as a missing value.
     */
    private final long valueFor(final PointSeries series, final CalendarPoint point) {
        switch (series) {
            case ACTUAL:
                return point.getActual();
            case FORECAST:
                return point.getForecast();
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    // Places a date label in the middle of the free space and recurses into both halves while labels still fit.
    private final void drawTimeLabels(final Canvas canvas, final Rect rect, final Rect outer, final float labelsLeftWidth, final float labelsRightWidth, final float textHalfWidth, final int start, final int end) {
        // The free space runs from labelsLeftWidth to labelsRightWidth, both measured from
        // rect.left, and its midpoint picks the nearest point index. With width 1000, space 100 to
        // 900 and twelve points: midpoint 500, fraction 0.5, index (int) 6.5 = 6.
        float localX = (labelsLeftWidth + labelsRightWidth) / 2.0F;
        float fraction = localX / rect.width();
        int index = (int) (this.points.size() * fraction + 0.5F);

        // Each recursive call narrows the index range to one side of the label just placed, so
        // recursion ends once no index remains.
        if (index < start || index >= end) return;

        long time = ((CalendarPoint) this.points.get(index)).getTime();
        String label = DateFormatter.INSTANCE.formatMonthYear(time);

        Paint p = this.textPaint;
        p.getTextBounds(label, 0, label.length(), textBounds);

        // Stops when the label plus a half-gap on each side is not narrower than the free space.
        if (textBounds.width() + (textHalfWidth * 2F) >= labelsRightWidth - labelsLeftWidth) return;

        float x = (float) rect.left + localX;
        // Dashed guide across the full grid height, then a short black tick of dashHeight below
        // it.
        this.path.moveTo(x, (float) outer.top);
        this.path.lineTo(x, (float) outer.bottom);
        canvas.drawPath(this.path, this.gridPaint);
        this.path.rewind();

        Paint border = this.markerPaint;
        border.setStrokeWidth(1.0F);
        border.setColor(Color.BLACK);
        canvas.drawLine(x, (float) outer.bottom, x, (float) outer.bottom + (float) this.dashHeight, border);

        // The label is centred on the midpoint of the free space, which can lie up to half a
        // column from the chosen point's own x.
        canvas.drawText(label, (float) rect.left + localX - textBounds.width() / 2, (float) rect.bottom, p);

        // The new edges keep half a text size of clearance around this label for the next labels
        // on either side.
        float newLeft = localX - textBounds.width() / 2 - textHalfWidth;
        float newRight = localX + textBounds.width() / 2 + textHalfWidth;

        this.drawTimeLabels(canvas, rect, outer, labelsLeftWidth, newLeft, textHalfWidth, start, index);
        this.drawTimeLabels(canvas, rect, outer, newRight, labelsRightWidth, textHalfWidth, index + 1, end);
    }

    // Rounds down to a multiple of step.
    private final long floorTo(final long value, final long step) {
        // Java division truncates toward zero, so negatives shift by step - 1 first: floorTo(-15,
        // 10) gives -24 / 10 = -2, so -20, while 15 gives 10.
        long quotient = value / step;
        if (value < 0L) {
            quotient = (value - step + 1L) / step;
        }
        return quotient * step;
    }

    // Rounds up to a multiple of step.
    private final long ceilTo(final long value, final long step) {
        // Mirror of floorTo: ceilTo(15, 10) gives 24 / 10 = 2, so 20, and ceilTo(-15, 10) keeps
        // the truncated -1, so -10.
        long quotient = value / step;
        if (value > 0L) {
            quotient = (value + step - 1L) / step;
        }
        return quotient * step;
    }

    /**
     * Sets chartRect three times, and the order matters: the value axis is drawn first because its
     * returned width sets plotLeft for the other two, and the plot rectangle is set last since
     * touch handling reads chartRect after drawing.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");

        // Restores the label colour that drawCursor changed to white in the previous frame.
        this.textPaint.setColor(this.getResources().getColor(R.color.chartText));

        // Height of the bottom strip holding the date labels and their ticks.
        int bottomLabelHeight = (int) this.textPaint.getTextSize() + this.dashHeight;

        // gridBounds spans the content down to the top of that strip; only its top and bottom are
        // used.
        this.gridBounds.set(this.getLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom() - bottomLabelHeight);
        this.chartRect.set(this.getPaddingLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());

        // The value axis gets the whole content height, bottom strip included, and returns its
        // width.
        int plotLeft = this.drawValueAxis(canvas, this.chartRect) + this.getPaddingLeft();

        // Bottom strip from the plot's left edge, for the date labels; their dashed guides use
        // gridBounds' height.
        this.chartRect.set(plotLeft, this.getHeight() - this.getPaddingBottom() - bottomLabelHeight, this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());
        this.drawTimeAxis(canvas, this.chartRect, this.gridBounds);

        // Plot area; the grid is drawn before the series so the lines sit over it.
        this.chartRect.set(plotLeft, this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom() - bottomLabelHeight);
        this.drawGrid(canvas, this.chartRect);
        this.drawSeries(canvas, this.chartRect);
    }

    /**
     * Selects which value of a point valueFor reads: the actual or the forecast.
     */
    public enum PointSeries {
        ACTUAL,
        FORECAST;

        private static final kotlin.enums.EnumEntries entries =
            kotlin.enums.EnumEntriesKt.enumEntries(PointSeries.values());
    }
}
