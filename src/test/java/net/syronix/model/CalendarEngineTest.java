/*
 * Drives the Calendar singleton end to end against the local CalendarServer that CalendarRig
 * brings up: connection, month-by-month loading, filters, lookups, descriptions, charts, time-zone
 * math and failure handling. Most results arrive asynchronously, so a test either subscribes
 * recorder to one Publisher channel or polls a condition through CalendarRig.waitFor, which pumps
 * the main looper. Expected values come from the server's own releases query over the same range,
 * so the assertions follow whatever data the server loads. The Calendar outlives each test, so
 * filters, time zone, subscriptions and server state changed here are put back in finally blocks.
 */
package net.syronix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.RegionCodes;
import calendarserver.CalendarServer;
import net.syronix.mql5.SocketChatEngine;

/** The calendar engine with the server stand-in, through Calendar and its CommandDispatcher. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEngineTest {
    /**
     * Milliseconds in a day; ranges below are whole-day offsets from dayStart or monthStart.
     */
    private static final long DAY = 86400000L;

    private final List<int[]> published = new ArrayList<>();
    /**
     * Keeps each publication's two integer arguments and ignores params; JUnit builds a new
     * instance per test, so published starts empty in every test.
     */
    private final Publisher.PublishHandler recorder = (arg1, arg2, params) -> published.add(new int[]{arg1, arg2});

    /**
     * Copies the feed by index from 0 to eventsTotal - 1, which is what the current filters leave
     * visible.
     */
    private static List<CalendarItem> feed(Calendar calendar) {
        List<CalendarItem> items = new ArrayList<>();
        for (int i = 0; i < calendar.eventsTotal(); i++) items.add(calendar.event(i));
        return items;
    }

    /**
     * Waits until at least one event is loaded so callers can index the feed.
     */
    private static Calendar loadedCalendar() throws Exception {
        Calendar calendar = CalendarRig.calendar();
        CalendarRig.waitFor("the first month", () -> calendar.eventsTotal() > 0);
        return calendar;
    }

    @Test
    public void dispatcherConnectsAndLoadsTheStandInsEventsFromToday() throws Exception {
        Calendar calendar = loadedCalendar();
        CalendarRig.waitFor("the connection", () -> calendar.connectionState() == Calendar.STATE_CONNECTED);
        assertFalse(ServerManager.INSTANCE.getServers().isEmpty());

        Publisher.subscribe(Publisher.PUMP_CALENDAR_EVENTS, recorder);
        // Anchoring the feed at today's start is followed by an events publication, which the test
        // waits for before reading the feed.
        calendar.nativeSetZero(calendar.dayStart());
        CalendarRig.waitFor("the events pump", () -> !published.isEmpty());
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_EVENTS, recorder);
        List<CalendarItem> feed = feed(calendar);
        CalendarItem last = feed.get(feed.size() - 1);
        // The server is asked for everything from today up to just after the last loaded event,
        // the +1 making that time inclusive, and the feed must match it one to one in order.
        List<CalendarServer.Release> expected = CalendarRig.server().releases(calendar.dayStart(), last.time + 1);
        assertEquals(expected.size(), feed.size());
        for (int i = 0; i < feed.size(); i++) {
            CalendarServer.Release release = expected.get(i);
            CalendarItem item = feed.get(i);
            assertEquals(release.id, item.id);
            assertEquals(release.time, item.time);
            assertEquals(release.actual, item.actual);
            assertEquals(release.forecast, item.forecast);
            assertEquals(release.previous, item.previous);
            assertEquals(release.indicator.title, item.title);
        }
        // the first load reaches the end of next month
        assertTrue(last.time >= calendar.monthStart() + 32 * DAY);
        // Indices below 0 or at the size return null rather than throwing.
        assertNull(calendar.event(-1));
        assertNull(calendar.event(feed.size()));
    }

    @Test
    public void scrollingPastTheLoadedRangeLoadsTheNeighbouringMonths() throws Exception {
        Calendar calendar = loadedCalendar();
        long monthStart = calendar.monthStart();
        // to the top: the events before today, then the month before
        CalendarRig.waitFor("older events", () -> {
            calendar.requestBack(8);
            return calendar.event(0).time < monthStart;
        });
        // A positive eventsBackAddIn confirms rows were prepended at the front of the feed.
        assertTrue(calendar.eventsBackAddIn() > 0);
        int total = calendar.eventsTotal();
        CalendarRig.waitFor("newer events", () -> {
            calendar.requestFront(8);
            // Two months span at most 62 days, so an event past month start plus 70 days means at
            // least one more month was appended.
            return calendar.event(calendar.eventsTotal() - 1).time > monthStart + 70 * DAY;
        });
        assertTrue(calendar.eventsTotal() > total);
        List<CalendarItem> feed = feed(calendar);
        // Prepended and appended pages must join in time order; equal times are allowed.
        for (int i = 1; i < feed.size(); i++) assertTrue(feed.get(i - 1).time <= feed.get(i).time);
    }

    @Test
    public void importanceAndCountryMasksHideEventsAndPublishTheFilter() throws Exception {
        Calendar calendar = loadedCalendar();
        Publisher.subscribe(Publisher.PUMP_CALENDAR_FILTER, recorder);
        try {
            // Each filter change produces one filter publication; the waits count them so every
            // check reads the feed after its change is applied.
            calendar.setImportanceMask(Calendar.IMPORTANCE_HIGH_MASK);
            CalendarRig.waitFor("the filter pump", () -> !published.isEmpty());
            assertTrue(calendar.eventsTotal() > 0);
            for (CalendarItem item : feed(calendar)) assertEquals(CalendarItem.IMPORTANCE_HIGH, item.importance);

            calendar.setImportanceMask(Calendar.IMPORTANCE_ALL_MASK);
            CalendarRig.waitFor("the second filter pump", () -> published.size() >= 2);
            // A disabled country's events are hidden while the importance mask is back to all.
            calendar.setDisabledCountries(List.of(RegionCodes.Region.US.id));
            CalendarRig.waitFor("the third filter pump", () -> published.size() >= 3);
            assertTrue(calendar.eventsTotal() > 0);
            for (CalendarItem item : feed(calendar)) assertTrue(item.country != RegionCodes.Region.US.id);
            assertEquals(RegionCodes.Region.US.id, calendar.getDisabledCountries()[0]);

            // A zero mask hides every event while loaded data stays: eventsTotal is 0 yet
            // hasEvents is true.
            calendar.setImportanceMask(0);
            assertEquals(0, calendar.eventsTotal());
            assertTrue(calendar.hasEvents());
        } finally {
            calendar.setImportanceMask(Calendar.IMPORTANCE_ALL_MASK);
            calendar.setDisabledCountries(List.of());
            Publisher.unsubscribe(Publisher.PUMP_CALENDAR_FILTER, recorder);
        }
        // With the masks reset, US events show again, so the filters hid them rather than dropped
        // them.
        assertTrue(feed(calendar).stream().anyMatch(item -> item.country == RegionCodes.Region.US.id));
    }

    @Test
    public void findEventPublishesTheCursorOfTheDaysFirstEvent() throws Exception {
        Calendar calendar = loadedCalendar();
        Publisher.subscribe(Publisher.PUMP_CALENDAR_CURSOR, recorder);
        try {
            long day = calendar.dayStart() + 20 * DAY;
            // The first argument comes back as the cursor publication's first value; the second
            // value is the feed index of the first event on or after the given day.
            calendar.findEvent(77, day);
            CalendarRig.waitFor("the cursor", () -> !published.isEmpty());
            assertEquals(77, published.get(0)[0]);
            CalendarItem found = calendar.event(published.get(0)[1]);
            // The expected event is the server's first release in the 40 days from that day.
            assertEquals(CalendarRig.server().releases(day, day + 40 * DAY).get(0).id, found.id);
        } finally {
            Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CURSOR, recorder);
        }
    }

    @Test
    public void descriptionsWebUrlCountriesAndChartHistory() throws Exception {
        Calendar calendar = loadedCalendar();
        // Takes the first loaded release with parent id 101; its description is looked up by that
        // parent id.
        CalendarItem payrolls = feed(calendar).stream().filter(item -> item.parentId == 101).findFirst().get();
        CalendarDescription description = calendar.descriptionById(payrolls.parentId);
        assertEquals("Nonfarm Payrolls", description.title);
        assertEquals("Bureau of Labor Statistics", description.source);
        assertEquals(CalendarDescription.TYPE_INDICATOR, description.type);
        assertTrue(calendar.eventDescription(payrolls.parentId).startsWith("<p>Nonfarm Payrolls"));
        // An unknown description id yields an object whose id is 0, not null.
        assertEquals(0L, calendar.descriptionById(12345).id);
        // The web URL follows the default locale's language, so the locale is set to English
        // before comparing.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("https://calendar.vendor.example/en/economic-calendar/united-states/nonfarm-payrolls",
                calendar.eventWebUrl(payrolls));

        // The country list arrives asynchronously and reads null until then.
        CalendarRig.waitFor("the countries", () -> calendar.getCountries() != null);
        CalendarCountry[] countries = calendar.getCountries();
        assertTrue(List.of(countries).stream().anyMatch(c -> c.country_id == 999 && c.currency_code.equals("EUR")));

        Publisher.subscribe(Publisher.PUMP_CALENDAR_CHART, recorder);
        try {
            List<CalendarPoint> points = calendar.loadChart(payrolls.id, payrolls.parentId);
            // An empty first answer means the chart was not ready; the chart publication signals
            // it, and the second call returns the points.
            if (points.isEmpty()) {
                CalendarRig.waitFor("the chart pump", () -> !published.isEmpty());
                points = calendar.loadChart(payrolls.id, payrolls.parentId);
            }
            assertEquals(36, points.size());
            CalendarPoint newest = points.get(points.size() - 1);
            assertTrue(newest.getTime() <= System.currentTimeMillis());
            // Each point's previous value is the actual of the point before it, checked on the
            // newest pair.
            assertEquals(points.get(points.size() - 2).getActual(), newest.getPrevious());
        } finally {
            Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CHART, recorder);
        }
    }

    @Test
    public void nextAndPreviousReleaseOfTheSameIndicator() throws Exception {
        Calendar calendar = loadedCalendar();
        List<CalendarItem> claims = new ArrayList<>();
        // Collects the loaded releases with parent id 103 in feed order, which is time order.
        for (CalendarItem item : feed(calendar)) if (item.parentId == 103) claims.add(item);
        assertTrue(claims.size() >= 3);
        // Neighbours are found by event id within a parent id: from the second release, next is
        // the third and previous the first.
        assertEquals(claims.get(2).id, calendar.nextEvent(claims.get(1).id, 103).id);
        assertEquals(claims.get(0).id, calendar.prevEvent(claims.get(1).id, 103).id);
        assertEquals(claims.get(1).id, calendar.eventById(claims.get(1).id).id);
        // Id 0 matches no event and returns null.
        assertNull(calendar.eventById(0));
    }

    @Test
    public void dayAndMonthStartAreLocalMidnightsInEveryZone() throws Exception {
        Calendar calendar = loadedCalendar();
        java.util.TimeZone before = calendar.timeZone();
        try {
            // between them these zones cover every hour of the day on both sides of UTC
            for (String zone : new String[]{"Pacific/Kiritimati", "Etc/GMT+12", "Etc/GMT-7"}) {
                // setTimeZone changes the zone dayStart and monthStart are computed in; the old
                // zone is restored in finally because the Calendar is shared.
                calendar.setTimeZone(java.util.TimeZone.getTimeZone(zone));
                long now = System.currentTimeMillis();
                long dayStart = calendar.dayStart();
                // dayStart must be the latest local midnight: not after now and less than a day
                // before it.
                assertTrue(zone, dayStart <= now && dayStart > now - DAY);
                java.util.Calendar local = java.util.Calendar.getInstance(calendar.timeZone());
                local.setTimeInMillis(dayStart);
                assertEquals(zone, 0, local.get(java.util.Calendar.HOUR_OF_DAY));
                local.setTimeInMillis(calendar.monthStart());
                assertEquals(zone, 1, local.get(java.util.Calendar.DAY_OF_MONTH));
                // The month start is local midnight on day 1 and never after today's start.
                assertTrue(zone, calendar.monthStart() <= dayStart);
            }
        } finally {
            calendar.setTimeZone(before);
        }
    }

    @Test
    public void theServersCertificateMustNameTheHostDialled() throws Exception {
        CalendarRig.server();
        // Dialling a name the server's certificate holds returns a socket; dialling the bare IP
        // address returns null, since that address is not a name the certificate holds.
        Socket named = Socket.connect("msg1.chat.example:443");
        assertNotNull(named);
        named.close();
        assertNull(Socket.connect("127.0.0.1:443"));
    }

    @Test
    public void aStopDuringTheDispatchersStartEndsIt() throws Exception {
        Calendar calendar = CalendarRig.calendar();
        CommandDispatcher dispatcher = calendar.getDispatcher();
        // Stop, start, stop in quick succession makes the second stop land while the start is
        // under way; the test passes only once no thread named CalendarDispatcher remains.
        dispatcher.stopDispatcher();
        dispatcher.startDispatcher(RuntimeEnvironment.getApplication());
        dispatcher.stopDispatcher();
        CalendarRig.waitFor("the dispatcher's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("CalendarDispatcher")));
    }

    @Test
    public void withTheServerStoppedNothingConnectsAndNothingCrashes() throws Exception {
        Calendar calendar = loadedCalendar();
        // stopServer clears the rig's server, and server() in finally starts a new one so later
        // tests find it running.
        CalendarRig.stopServer();
        try {
            calendar.disconnect();
            // A failed connect returns 0 and leaves the state at STATE_NO_CONNECT.
            assertEquals(0, calendar.connect("msg1.chat.example:443"));
            assertEquals(Calendar.STATE_NO_CONNECT, calendar.connectionState());
            // An unreachable host's ping is reported as a value of at least Integer.MAX_VALUE
            // instead of an error.
            assertTrue(SocketChatEngine.pingToServer("msg2.chat.example:443") >= Integer.MAX_VALUE);
            // getWidgetEvents still returns a non-null result while offline.
            assertNotNull(calendar.getWidgetEvents());
        } finally {
            CalendarRig.server();
        }
        // The engine reconnects by itself once the server is back, within the 20-second wait.
        CalendarRig.waitFor("the reconnect", () -> calendar.connectionState() == Calendar.STATE_CONNECTED);
    }
}
