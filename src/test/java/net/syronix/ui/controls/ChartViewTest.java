/*
 * Checks ChartView's value range for a flat series and its touch selection, reading its private
 * fields through reflection because it exposes neither.
 */
package net.syronix.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarPoint;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
    private static Object field(ChartView chart, String name) throws Exception {
        Field field = ChartView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(chart);
    }

    private static int touch(ChartView chart, float x) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, at y 50, so the view must update selectedIndex on
        // ACTION_DOWN.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        return (int) field(chart, "selectedIndex");
    }

    @Test
    public void aFlatSeriesHasARangeAndATouchSelectsThePointDrawnUnderIt() throws Exception {
        ChartView chart = new ChartView(RuntimeEnvironment.getApplication(), null);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(chart);
        List<CalendarPoint> points = new ArrayList<>();
        // Five points one second apart, all with the same value; an unpadded range would have min
        // equal to max, so the view must widen it on both sides.
        for (int i = 0; i < 5; i++) points.add(new CalendarPoint(i * 1000L, 2_000_000L, 2_000_000L, 2_000_000L, 0L, 0L, 2_000_000L));
        chart.setData(points, new CalendarItem(), 5);
        assertTrue((long) field(chart, "minValue") < 2_000_000L);
        assertTrue((long) field(chart, "maxValue") > 2_000_000L);

        // point i is drawn at i / 5 of a plot 400 wide
        ((Rect) field(chart, "chartRect")).set(0, 0, 400, 200);
        assertEquals(4, touch(chart, 320));
        assertEquals(3, touch(chart, 240));
        assertEquals(1, touch(chart, 80));
    }
}
