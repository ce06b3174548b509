/*
 * Checks how CalendarItem turns its long-encoded values into display text and maps importance to
 * colours and view ids, with Robolectric supplying the app's resources. The item helper fixes
 * every field but unit, multiplier, country, digits and the four values, so each case varies only
 * what affects the text.
 */
package net.syronix.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

import net.syronix.economiccalendar.R;

import app.calendar.RegionCodes;

@RunWith(RobolectricTestRunner.class)
public class CalendarItemTest {
    private static CalendarItem item(byte unit, byte multiply, int country, byte digits, long actual, long forecast, long previous, long previousRv) {
        return new CalendarItem(1L, 2L, "GDP", 0L, false, unit, CalendarItem.IMPORTANCE_HIGH, multiply, country,
                actual, previous, previousRv, forecast, CalendarItem.IMPACT_UNKNOWN, CalendarItem.TIME_MODE_EXACT, digits);
    }

    @Test
    public void valueTextsCarryUnitMultiplierAndDigits() {
        // Values are kept scaled by 1,000,000: 2,500,000 is 2.5 and -300,000 is -0.3, and one
        // digit gives 2.5%, -0.3% and 1.0%.
        CalendarItem percent = item(CalendarItem.UNIT_PERCENT, CalendarItem.MULTIPLY_NO, RegionCodes.Region.US.id, (byte) 1,
                2_500_000L, -300_000L, 1_000_000L, CalendarItem.VAL_NULL);
        assertEquals("2.5%", percent.actualStr());
        assertEquals("-0.3%", percent.forecastStr());
        assertEquals("1.0%", percent.previousStr());

        // The currency symbol follows the item's region, here the euro for EU: 12,345,000 is
        // 12.345, rounded to two digits as 12.35, then B for billions.
        CalendarItem euros = item(CalendarItem.UNIT_CURRENCY, CalendarItem.MULTIPLY_BILLIONS, RegionCodes.Region.EU.id, (byte) 2,
                12_345_000L, 0L, 1_000_000L, 1_500_000L);
        assertEquals("€12.35 B", euros.actualStr());
        assertEquals("€0.00 B", euros.forecastStr());
        // the revised previous value wins over the first one
        assertEquals("€1.50 B", euros.previousStr());

        // The static valueStr formats without an item; with 0 digits 3,000,000 prints as $3 M.
        assertEquals("$3 M", CalendarItem.valueStr(3_000_000L, CalendarItem.UNIT_USD, CalendarItem.MULTIPLY_MILLIONS, 0, (byte) 0));
        // 1,250,000,000 scaled is 1250, printed with a thousands separator as 1,250 K.
        assertEquals("1,250 K", CalendarItem.valueStr(1_250_000_000L, CalendarItem.UNIT_NONE, CalendarItem.MULTIPLY_THOUSANDS, 0, (byte) 0));
        // Three digits keep 7.125 exactly, with T for trillions.
        assertEquals("7.125 T", CalendarItem.valueStr(7_125_000L, CalendarItem.UNIT_NONE, CalendarItem.MULTIPLY_TRILLIONS, 0, (byte) 3));
    }

    @Test
    public void importanceColorsComeFromTheResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // High importance with contrast is compared with a literal colour, the others with colour
        // resources, and an unknown importance such as 9 falls back to eventNone.
        assertEquals(0xFFD32F2F, CalendarItem.getImportanceColor(res, CalendarItem.IMPORTANCE_HIGH, true));
        assertEquals(res.getColor(R.color.eventLow), CalendarItem.getImportanceColor(res, CalendarItem.IMPORTANCE_LOW, false));
        assertEquals(res.getColor(R.color.eventLowContrast), CalendarItem.getImportanceColor(res, CalendarItem.IMPORTANCE_LOW, true));
        assertEquals(res.getColor(R.color.eventNone), CalendarItem.getImportanceColor(res, (byte) 9, false));
        // Importance levels also map to view ids, here the mid-importance one.
        assertEquals(R.id.importance_mid, CalendarItem.getImportanceId(CalendarItem.IMPORTANCE_MID));
    }

    @Test
    public void absentValuesShowADash() {
        // VAL_NULL marks an absent value; all four values are absent here.
        CalendarItem holiday = item(CalendarItem.UNIT_NONE, CalendarItem.MULTIPLY_NO, 0, (byte) 0,
                CalendarItem.VAL_NULL, CalendarItem.VAL_NULL, CalendarItem.VAL_NULL, CalendarItem.VAL_NULL);
        assertEquals(CalendarItem.sEmDash, holiday.actualStr());
        assertEquals(CalendarItem.sEmDash, holiday.forecastStr());
        assertEquals(CalendarItem.sEmDash, holiday.previousStr());
        // The no checks agree with the dash output for every absent value.
        assertEquals(true, holiday.noActual() && holiday.noForecast() && holiday.noPrevious());
    }
}
