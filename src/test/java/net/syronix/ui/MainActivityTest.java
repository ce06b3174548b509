/*
 * Starts MainActivity through AppRig and checks the first screen, the one-time disclaimer,
 * navigation by bottom tabs and drawer rows, the date picker, loading the previous month by
 * pulling the list down, and going back from the details and filter screens. start() also stores
 * Calendar.Companion.getInstance() in a field, so tests can compare list rows with the calendar's
 * own events and its day and month bounds.
 */
package net.syronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.events.AlertsFragment;
import app.events.EventDetailsFragment;
import app.events.EventsFragment;
import app.events.FilterSettingsFragment;
import app.events.SettingsFragment;
import app.events.StyleInjectFragment;
import app.views.EventItemView;
import calendarserver.CalendarServer;
import legal.DisclaimerPolicy;
import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarRig;
import net.syronix.ui.controls.DatePickerView;

/** The app's start, its main window with every screen it reaches, and the Events feed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void closeActivities() {
        AppRig.closeAll();
    }

    /**
     * Set by start(); it stays null in a test that starts the activity another way.
     */
    private Calendar calendar;

    private MainActivity start() throws Exception {
        calendar = Calendar.Companion.getInstance();
        return AppRig.start();
    }

    private static Fragment shown(MainActivity activity) {
        return AppRig.shown(activity);
    }

    @Test
    public void startShowsTheEventsTabWithTheStandInsEventsFromToday() throws Exception {
        MainActivity activity = start();
        assertEquals("Events", activity.binding.toolbar.getTitle().toString());
        assertTrue(shown(activity) instanceof EventsFragment);
        assertEquals(View.VISIBLE, activity.binding.bottomNav.getVisibility());

        ListView list = activity.findViewById(R.id.list);
        CalendarItem first = (CalendarItem) list.getAdapter().getItem(0);
        // The first release the server lists in the 40 days from the start of today must be the
        // feed's first row.
        CalendarServer.Release expected = CalendarRig.server().releases(calendar.dayStart(), calendar.dayStart() + 40 * 86400000L).get(0);
        assertEquals(expected.id, first.id);
        EventItemView row = (EventItemView) list.getChildAt(0);
        assertEquals(expected.indicator.title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The first row shows a date header, and the no-events view stays invisible because rows
        // exist.
        assertEquals(View.VISIBLE, row.findViewById(R.id.date_header).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_events_view).getVisibility());
    }

    @Test
    public void theDisclaimerShowsOnTheFirstStartOnly() throws Exception {
        MainActivity first = start();
        DialogFragment disclaimer = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("Disclaimer");
        assertNotNull(disclaimer);
        ((AlertDialog) disclaimer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DisclaimerPolicy.isRequired());

        MainActivity second = AppRig.build(null).get();
        ShadowLooper.idleMainLooper();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("Disclaimer"));
    }

    @Test
    public void eachBottomTabAndDrawerRowOpensItsScreen() throws Exception {
        MainActivity activity = start();
        // Each tab id pairs with the screen class at the same index, and the last tab returns to
        // Events.
        int[] tabs = {R.id.tab_alerts, R.id.tab_trade, R.id.tab_settings, R.id.tab_calendar};
        Class<?>[] screens = {AlertsFragment.class, StyleInjectFragment.class, SettingsFragment.class, EventsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.selectBottomTab(tabs[i]);
            assertEquals(screens[i], shown(activity).getClass());
        }

        // the drawer's rows sit below its header: Events, Alerts, Trade, Traders Community, Settings
        ListView drawer = activity.binding.drawerList;
        // Positions 2, 3, 5 and 1 open screens; row 4 is tried separately below because it starts
        // an ACTION_VIEW intent instead of showing a fragment.
        int[] rows = {2, 3, 5, 1};
        Class<?>[] drawerScreens = {AlertsFragment.class, StyleInjectFragment.class, SettingsFragment.class, EventsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            drawer.performItemClick(null, rows[i], drawer.getAdapter().getItemId(rows[i]));
            assertEquals(drawerScreens[i], shown(activity).getClass());
        }
        drawer.performItemClick(null, 4, drawer.getAdapter().getItemId(4));
        Intent community = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertTrue(community.getDataString(), community.getDataString().startsWith("https://www.community.example/en/auth_register"));
    }

    @Test
    public void tappingADayInTheDatePickerMovesTheListToThatDaysFirstEvent() throws Exception {
        MainActivity activity = start();
        DatePickerView picker = activity.findViewById(R.id.date_picker);
        ListView list = activity.findViewById(R.id.list);
        // getDayMillisAt is private, so it is reached by reflection to read the day start at cell
        // (6, 0).
        Method dayAt = DatePickerView.class.getDeclaredMethod("getDayMillisAt", int.class, int.class);
        dayAt.setAccessible(true);
        long day = (long) dayAt.invoke(picker, 6, 0);
        // 13/14 of the width is the middle of the seventh of seven columns, and 5 px below the top
        // padding lies in the first row, so the touch hits cell (6, 0).
        float x = picker.getPaddingLeft() + picker.getWidth() * 13f / 14f;
        float y = picker.getPaddingTop() + 5f;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        CalendarItem expected = null;
        // The expected event is the calendar's first event at or after that day's start, found by
        // scanning in calendar order.
        for (int i = 0; expected == null && i < calendar.eventsTotal(); i++) {
            if (calendar.event(i).time >= day) expected = calendar.event(i);
        }
        long id = expected.id;
        // The list may move over several frames, so the wait compares the first visible row's id
        // until it matches.
        CalendarRig.waitFor("the list at the tapped day", () ->
                ((CalendarItem) list.getAdapter().getItem(list.getFirstVisiblePosition())).id == id);
    }

    @Test
    public void scrollingToTheTopBringsThePreviousMonth() throws Exception {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);
        long monthStart = calendar.monthStart();
        CalendarRig.waitFor("the previous month at the top", () -> {
            // a drag down, as a finger pulls the list towards its top
            long now = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f;
            // Six moves of 60 px take the finger from y = 50 to y = 410, a downward drag; it is
            // repeated on each check until the top row lies before monthStart.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
            for (int step = 1; step <= 6; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, 50 + step * 60, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 410, 0));
            return ((CalendarItem) list.getAdapter().getItem(0)).time < monthStart;
        });
        // every event of the feed's window in exactly one row, in time order
        int event = 0;
        // Header rows are skipped, while the event counter walks calendar.event(0 to total - 1) in
        // step with the list, so any duplicate, gap or reordering fails.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            Object item = list.getAdapter().getItem(row);
            if (item instanceof CalendarItem) {
                assertEquals("row " + row, calendar.event(event++).id, ((CalendarItem) item).id);
            }
        }
        assertEquals(calendar.eventsTotal(), event);
    }

    @Test
    public void backFromAnEventsDetailsTheFilterIconAndTheRowsStillOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);
        // Row 0 is tapped by adapter position and must open the details screen.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertTrue(shown(activity) instanceof EventDetailsFragment);
        activity.navigateBack();
        assertTrue(shown(activity) instanceof EventsFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        assertTrue(shown(activity) instanceof FilterSettingsFragment);
        activity.navigateBack();
        // The list is looked up again from the shown fragment, because coming back from the filter
        // screen may have built a new view.
        list = shown(activity).requireView().findViewById(R.id.list);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertTrue(shown(activity) instanceof EventDetailsFragment);
    }
}
