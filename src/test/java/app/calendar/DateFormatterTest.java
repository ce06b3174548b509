/*
 * Checks that DateFormatter, set to the US locale, names weekday index 0 Sunday and index 6
 * Saturday while the JVM's default zone lies west of UTC.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {
    @Test
    public void weekdayNamesStartOnSundayWestOfUtcToo() {
        TimeZone before = TimeZone.getDefault();
        try {
            // New York is behind UTC, the case the test name calls out; the finally block puts the
            // previous default zone back so later tests keep theirs.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            DateFormatter.INSTANCE.setLocale(Locale.US);
            assertEquals("Sun", DateFormatter.INSTANCE.weekdayName(0));
            assertEquals("Sat", DateFormatter.INSTANCE.weekdayName(6));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
