/*
 * Tests the Alert singleton, which keeps CalendarAlert records in the file StoragePaths names and
 * reads them back on init. The first test adds, reloads, fires and deletes alerts, checking that
 * each reminder offset fires at most once and that nextAlertTime follows the offsets still armed.
 * The second gives Calendar.syncAlerts an alert three hours off its event and waits for the
 * timings publication before checking the stored time and values were replaced. Both begin with
 * CalendarRig.calendar so storage is mounted and the engine is running.
 */
package net.syronix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.calendar.StoragePaths;

/** The engine's alert store, in the file StoragePaths names. */
@RunWith(RobolectricTestRunner.class)
public class AlertStoreTest {
    /**
     * One minute in milliseconds; event times and offsets below are built from it.
     */
    private static final long MINUTE = 60000L;

    /**
     * Builds an alert for the given event, time and mask, passing the mask as both mask arguments;
     * every other field is fixed and only the title is read back.
     */
    private static CalendarAlert alert(long eventId, long time, int mask) {
        return new CalendarAlert(eventId, 101, 840, time, mask, mask, false, "Bureau", "Payrolls", (byte) 3,
                1_000_000L, CalendarItem.VAL_NULL, 2_000_000L, (byte) 0, (byte) 1, (byte) 0);
    }

    @Test
    public void keepsAlertsAcrossAReloadFiresEachOffsetOnceAndDeletes() throws Exception {
        CalendarRig.calendar();
        Alert store = Alert.getInstance();
        String path = StoragePaths.getAlertsFilePath();
        store.init(path);
        // Deleting ids 1 and 2 first drops anything a previous run left in the persisted file, so
        // the counts below start from zero.
        store.delAlert(new long[]{1, 2});
        long now = System.currentTimeMillis();
        long soon = now + 10 * MINUTE;
        long later = now + 120 * MINUTE;
        // 15 minutes before the first event has passed already, so only its 0-minute offset is armed
        assertTrue(store.addAlert(alert(1, soon, CalendarAlert.MINUTES0 | CalendarAlert.MINUTES15), now));
        assertTrue(store.addAlert(alert(2, later, CalendarAlert.MINUTES60), now));

        // Re-reading the file shows both alerts were written; position 0 holds event 1.
        store.init(path);
        assertEquals(2, store.total());
        assertEquals(1, store.alertByPosition(0).eventId);
        assertEquals("Payrolls", store.alertById(2).title);
        // triggerMask is the armed subset, and after the reload it still lacks the past 15-minute
        // offset.
        assertEquals(CalendarAlert.MINUTES0, store.alertById(1).triggerMask);
        // Long.MIN_VALUE as the lower bound asks for the earliest armed trigger of all: event 1 at
        // soon, its offset being 0 minutes.
        assertEquals(soon, store.nextAlertTime(Long.MIN_VALUE));

        // queryAlerts returns the alerts due at the given time: none at now, event 1 at soon, and
        // none on a second query at soon because the fired offset is no longer armed.
        assertEquals(0, store.queryAlerts(now).length);
        CalendarAlert[] due = store.queryAlerts(soon);
        assertEquals(1, due.length);
        assertEquals(1, due[0].eventId);
        assertEquals(0, store.queryAlerts(soon).length);
        // Event 2 remains, armed 60 minutes ahead of its time: now + 120 min - 60 min = now + 60
        // min.
        assertEquals(later - 60 * MINUTE, store.nextAlertTime(Long.MIN_VALUE));

        // a mask of 0 clears an existing alert and is refused for an unknown one
        assertTrue(store.addAlert(alert(1, soon, 0), now));
        assertFalse(store.addAlert(alert(9, soon, 0), now));
        assertNull(store.alertById(1));
        assertTrue(store.delAlert(new long[]{2}));
        // After the deletions and a reload the file holds nothing, and nextAlertTime reports -1
        // for no pending trigger.
        store.init(path);
        assertEquals(0, store.total());
        assertEquals(-1, store.nextAlertTime(Long.MIN_VALUE));
    }

    @Test
    public void syncTakesTheServersTimeAndValuesAndReportsTheTimeChange() throws Exception {
        Calendar calendar = CalendarRig.calendar();
        CalendarRig.waitFor("the first month", () -> calendar.eventsTotal() > 0);
        // The last loaded event supplies an id, time and values that come from the server's data.
        CalendarItem event = calendar.event(calendar.eventsTotal() - 1);
        Alert store = Alert.getInstance();
        store.init(StoragePaths.getAlertsFilePath());
        // The alert is stored three hours before the event's real time with zero values, so a
        // successful sync visibly replaces them.
        long stale = event.time - 3 * 3600000L;
        CalendarAlert old = new CalendarAlert(event.id, event.parentId, event.country, stale, CalendarAlert.MINUTES5,
                CalendarAlert.MINUTES5, false, "", event.title, event.importance, 0L, 0L, 0L, event.unit,
                event.multiply, event.digits);
        assertTrue(store.addAlert(old, System.currentTimeMillis()));
        java.util.List<Integer> timings = new java.util.ArrayList<>();
        // The handler records the first argument of each timings publication; the test reads the
        // store only once one has arrived.
        Publisher.PublishHandler handler = (arg1, arg2, params) -> timings.add(arg1);
        Publisher.subscribe(Publisher.PUMP_CALENDAR_ALERTS_TIMINGS, handler);
        try {
            calendar.syncAlerts();
            CalendarRig.waitFor("the timings pump", () -> !timings.isEmpty());
            CalendarAlert synced = store.alertById(event.id);
            assertEquals(event.time, synced.eventTiming);
            assertEquals(event.forecast, synced.forecast);
            assertEquals(event.previous, synced.previous);
        } finally {
            // Unsubscribing and deleting the alert in finally keep the handler and the alert from
            // reaching later tests even when an assert fails.
            Publisher.unsubscribe(Publisher.PUMP_CALENDAR_ALERTS_TIMINGS, handler);
            store.delAlert(new long[]{event.id});
        }
    }
}
