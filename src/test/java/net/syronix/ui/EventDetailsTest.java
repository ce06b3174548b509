/*
 * Opens EventDetailsFragment from a feed row or from a SHOW_EVENT intent and checks its text,
 * chart navigator, history, share popup, alert dialog and add-to-calendar flow. The helpers tap
 * views as a user would and drain the main looper, and AppRig.shown then reads the fragment in the
 * content frame. Some tests begin from CalendarRig.newProcess() and ask CalendarRig.server()
 * directly for releases, to work out which values the screen must show.
 */
package net.syronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.calendar.DateFormatter;
import app.events.EventDetailsFragment;
import app.events.EventsFragment;
import calendarserver.CalendarServer;
import net.syronix.economiccalendar.R;
import net.syronix.model.Alert;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarAlert;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarRig;

/** The event details screen, opened from the feed or an intent, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {
    @After
    public void closeActivities() {
        AppRig.closeAll();
    }

    /**
     * The event id travels in the "EXTRA_EVENT_ID" long extra and reaches the fragment as its
     * "EVENT_ID" argument.
     */
    private static final String SHOW_EVENT = "net.syronix.economiccalendar.ui.SHOW_EVENT_ACTION";

    /** Taps the first feed row of the indicator that has a loaded release before it, and returns its event. */
    private static CalendarItem openFromFeed(MainActivity activity, long parentId) {
        ListView list = activity.findViewById(R.id.list);
        Calendar calendar = Calendar.Companion.getInstance();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            // Only rows whose indicator has a previous event loaded qualify, so the navigator has
            // a previous release to show.
            if (item instanceof CalendarItem && ((CalendarItem) item).parentId == parentId
                    && calendar.prevEvent(((CalendarItem) item).id, parentId) != null) {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                return (CalendarItem) item;
            }
        }
        // Fails the test, naming the indicator id, when no qualifying row is in the loaded feed.
        throw new AssertionError("no row of indicator " + parentId);
    }

    private static String text(EventDetailsFragment screen, int id) {
        return ((TextView) screen.requireView().findViewById(id)).getText().toString();
    }

    /** Taps a row of the share popup: 0 share link, 1 copy link, 2 add to calendar. */
    private static void tapShareRow(EventDetailsFragment screen, int row) {
        select(screen, R.id.menu_share);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a group whose first child is the
        // list; both shapes are handled.
        ListView rows = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        rows.performItemClick(null, row, rows.getAdapter().getItemId(row));
        ShadowLooper.idleMainLooper();
    }

    private static void select(EventDetailsFragment screen, int id) {
        // Menu items are passed straight to the fragment, and the looper is drained so any dialog
        // or popup it posts exists before the caller looks.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTappedFeedRowShowsTheEventsDetailsValuesDescriptionAndChartHistory() throws Exception {
        MainActivity activity = AppRig.start();
        // Indicator 103 is the one the assertions below expect to be titled Initial Jobless
        // Claims.
        CalendarItem claims = openFromFeed(activity, 103);
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        Calendar calendar = Calendar.Companion.getInstance();
        CalendarItem before = calendar.prevEvent(claims.id, 103);

        assertEquals("Initial Jobless Claims", text(screen, R.id.title_text));
        assertEquals("Medium", text(screen, R.id.importance_text));
        assertEquals("United States", text(screen, R.id.country_text));
        assertTrue(text(screen, R.id.description_text).startsWith("The number of people who filed"));
        ViewGroup navigator = screen.requireView().findViewById(R.id.chart_navigator);
        // The navigator pairs this event's forecast with previousStr() of the earlier event of the
        // same indicator.
        assertEquals(claims.forecastStr(), ((TextView) navigator.findViewById(R.id.next_forecast)).getText().toString());
        assertEquals(before.previousStr(), ((TextView) navigator.findViewById(R.id.previous)).getText().toString());

        ViewGroup history = screen.requireView().findViewById(R.id.history_view);
        // The condition idles the looper itself on each check, so posted updates reach the view
        // between checks; both the chart data and the history rows must be present.
        CalendarRig.waitFor("the chart history", () -> {
            ShadowLooper.idleMainLooper();
            return !calendar.loadChart(claims.id, 103).isEmpty() && history.getChildCount() > 0;
        });
    }

    @Test
    public void theHistoryTabKeepsTheTabsAndShowsTheHistory() throws Exception {
        MainActivity activity = AppRig.start();
        openFromFeed(activity, 103);
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        View history = screen.requireView().findViewById(R.id.history_view);
        // Clicking the history tab must keep the tab strip visible, show the history and hide the
        // chart.
        screen.requireView().findViewById(R.id.tab_history).performClick();
        assertTrue(screen.requireView().findViewById(R.id.tabs).isShown());
        assertTrue(history.isShown());
        assertFalse(screen.requireView().findViewById(R.id.chart_view).isShown());
        CalendarRig.waitFor("the history rows", () -> ((ViewGroup) history).getChildCount() > 0);
    }

    @Test
    public void aShowEventIntentOnANewStartOpensAnEventThatAnEarlierStartLoaded() throws Exception {
        CalendarRig.newProcess();
        // The first start loads the indicator; the second start must get its details only from
        // what was loaded here, because the server is stopped in between.
        CalendarItem claims = openFromFeed(AppRig.start(), 103);
        AppRig.closeAll();
        // the app closed, then started by a notification's tap with no server to ask
        CalendarRig.stopServer();
        // The new Calendar's dispatcher is stopped too, so no request can be made and the title
        // and description must come from data the first start kept.
        CalendarRig.newProcess().getDispatcher().stopDispatcher();
        // build is used rather than start, because start waits for feed rows, which may never come
        // with the server stopped.
        MainActivity activity = AppRig.build(new Intent(SHOW_EVENT).putExtra("EXTRA_EVENT_ID", claims.id)).get();
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        assertEquals(claims.id, screen.requireArguments().getLong("EVENT_ID"));
        assertEquals("Initial Jobless Claims", text(screen, R.id.title_text));
        assertTrue(text(screen, R.id.description_text).startsWith("The number of people who filed"));
    }

    @Test
    public void anUpcomingReleasesDetailsShowItsLastReleaseOnceTheHistoryHasLoaded() throws Exception {
        Calendar calendar = CalendarRig.newProcess();
        MainActivity activity = AppRig.start();
        // the indicator released longest ago, before the loaded months, and its next release
        long now = System.currentTimeMillis(), year = 366 * 86400000L;
        // Each put replaces the earlier entry for that type-1 indicator, so the map keeps the last
        // release of the past year that the server lists.
        Map<Long, CalendarServer.Release> lastOf = new HashMap<>();
        for (CalendarServer.Release r : CalendarRig.server().releases(now - year, now)) {
            if (r.indicator.type == 1) lastOf.put(r.indicator.id, r);
        }
        // Picks the indicator whose kept release is earliest, so its last release lies furthest
        // back, before the months the feed loaded.
        CalendarServer.Release last = lastOf.values().stream().min((a, b) -> Long.compare(a.time, b.time)).get();
        // Indicators are compared with ==, so both lists must share indicator objects; the first
        // upcoming release of that indicator is taken.
        CalendarServer.Release next = CalendarRig.server().releases(now, now + year).stream()
                .filter(r -> r.indicator == last.indicator).findFirst().get();
        // Requests the month of the next release, which the feed had not loaded, then waits for
        // that event to appear.
        calendar.requestMonth(next.time, 1);
        CalendarRig.waitFor("the next release", () -> calendar.eventById(next.id) != null);

        activity.onNewIntent(new Intent(SHOW_EVENT).putExtra("EXTRA_EVENT_ID", next.id));
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        ViewGroup navigator = screen.requireView().findViewById(R.id.chart_navigator);
        // The navigator's time shows the last release only once the history reaches back to it,
        // hence the wait.
        CalendarRig.waitFor("the last release", () -> DateFormatter.INSTANCE.formatDateTime(last.time)
                .equals(((TextView) navigator.findViewById(R.id.time)).getText().toString()));
        // Once it does, the top hint must read the "last" string.
        assertEquals(activity.getString(R.string.last), ((TextView) navigator.findViewById(R.id.top_hint)).getText().toString());
    }

    @Test
    public void shareAndCopyCarryTheEventsWebUrl() throws Exception {
        MainActivity activity = AppRig.start();
        // Indicator 101 is the one the calendar test below expects to be titled Nonfarm Payrolls.
        CalendarItem event = openFromFeed(activity, 101);
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        String url = Calendar.Companion.getInstance().eventWebUrl(event);
        // The url is the assertion message, so a failure prints the full value.
        assertTrue(url, url.endsWith("/economic-calendar/united-states/nonfarm-payrolls"));

        tapShareRow(screen, 0);
        // Sharing starts a chooser, and the ACTION_SEND intent being shared is inside its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        tapShareRow(screen, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theAlertDialogsChoiceIsStoredAndShownAgain() throws Exception {
        MainActivity activity = AppRig.start();
        CalendarItem event = openFromFeed(activity, 101);
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        // Deleted first, so the dialog opens with nothing checked whatever an earlier test stored
        // for this event.
        Alert.getInstance().delAlert(new long[]{event.id});

        select(screen, R.id.menu_alert);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView offsets = dialog.getListView();
        // Rows 1 and 3 are toggled, and the stored mask must be MINUTES5 | MINUTES30, so row 1
        // stands for five minutes and row 3 for thirty.
        offsets.performItemClick(null, 1, 1);
        offsets.performItemClick(null, 3, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CalendarAlert stored = Alert.getInstance().alertById(event.id);
        assertEquals(CalendarAlert.MINUTES5 | CalendarAlert.MINUTES30, stored.mask);

        select(screen, R.id.menu_alert);
        ListView again = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Reopening must check exactly the two stored rows and none of the others.
        assertTrue(again.isItemChecked(1) && again.isItemChecked(3));
        assertFalse(again.isItemChecked(0) || again.isItemChecked(2));
        // Removed so the shared store does not carry this alert into other tests.
        Alert.getInstance().delAlert(new long[]{event.id});
    }

    @Test
    public void addToCalendarAsksForThePermissionThenEditsTheEventInTheCalendar() throws Exception {
        MainActivity activity = AppRig.start();
        CalendarItem event = openFromFeed(activity, 101);
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);

        tapShareRow(screen, 2);
        // The permission is requested with code 238940, and the result below is delivered with the
        // same code.
        assertEquals(238940, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // only the permission request so far, no calendar yet
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The result is delivered by hand, with the permission marked as granted.
        activity.onRequestPermissionsResult(238940, new String[]{Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, edit.getData());
        // The calendar entry must begin at the event's time, in epoch milliseconds.
        assertEquals(event.time, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Nonfarm Payrolls", edit.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void aShowEventIntentOpensThatEventAndAnUnknownIdNothing() throws Exception {
        MainActivity activity = AppRig.start();
        // An id with no loaded event must leave the Events screen in place rather than open an
        // empty details screen.
        activity.onNewIntent(new Intent(SHOW_EVENT).putExtra("EXTRA_EVENT_ID", 12345L));
        assertTrue(AppRig.shown(activity) instanceof EventsFragment);

        ListView list = activity.findViewById(R.id.list);
        // Row 0 is cast to CalendarItem, so the feed must begin with an event row.
        CalendarItem event = (CalendarItem) list.getAdapter().getItem(0);
        activity.onNewIntent(new Intent(SHOW_EVENT).putExtra("EXTRA_EVENT_ID", event.id));
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        assertEquals(event.id, screen.requireArguments().getLong("EVENT_ID"));
        assertEquals(event.title, text(screen, R.id.title_text));
    }
}
