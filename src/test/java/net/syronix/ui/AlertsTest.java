/*
 * Drives the Alerts tab, the alarm set for the next alert and the notifications AlertsReceiver
 * posts, all through a MainActivity started by AppRig. Alerts come either from the same alert
 * dialog the details screen uses (setAlert) or straight from the Alert store with a chosen
 * creation time (dueAlert). alarmFires calls the receiver by hand to act as the alarm going off.
 * Alert.getInstance() is shared by every test, so the @After step empties it as well as closing
 * the activities.
 */
package net.syronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.CalendarPreferences;
import app.events.AlertsFragment;
import app.events.EventDetailsFragment;
import app.widget.AlertItemView;
import net.syronix.economiccalendar.R;
import net.syronix.model.Alert;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarAlert;
import net.syronix.model.CalendarItem;
import net.syronix.tools.AlertsReceiver;

/** The Alerts tab, the alarm for the next alert and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * One minute in milliseconds; event times here are epoch milliseconds compared with
     * System.currentTimeMillis().
     */
    private static final long MINUTE = 60000L;

    @After
    public void closeActivities() {
        AppRig.closeAll();
        // Deleting the alert at position 0 until total() reaches zero empties the shared store,
        // whatever order it keeps the alerts in.
        Alert store = Alert.getInstance();
        while (store.total() > 0) store.delAlert(new long[]{store.alertByPosition(0).eventId});
    }

    /** Two coming feed events with a release before them, so the alert bell is offered. */
    private static CalendarItem[] twoComingEvents(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        CalendarItem[] events = new CalendarItem[2];
        int found = 0;
        // Stops at the first two matches; if fewer exist, the remaining slots stay null and the
        // caller fails when it uses them.
        for (int i = 0; found < 2 && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Events more than 70 minutes ahead keep the largest offset used here (row 5, which
            // the alarm test shows is 60 minutes) in the future; only rows whose isExact() holds
            // are taken.
            if (item instanceof CalendarItem && ((CalendarItem) item).time > System.currentTimeMillis() + 70 * MINUTE
                    && ((CalendarItem) item).isExact()) {
                events[found++] = (CalendarItem) item;
            }
        }
        return events;
    }

    /** Sets the alert offsets through the alert dialog, as the details screen opens it. */
    private static void setAlert(MainActivity activity, CalendarItem event, int... offsets) {
        // Opens the dialog as the details screen does, passing the indicator description looked up
        // by the event's parentId.
        activity.showAlertDialog(event, Calendar.Companion.getInstance().descriptionById(event.parentId));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each click toggles the offset row at that index: row 3 reads "30 min before", row 5 puts
        // the alarm 60 minutes before the event, and row 0 at the event time.
        for (int offset : offsets) dialog.getListView().performItemClick(null, offset, offset);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click can post work to the main looper, so it is drained before the caller
        // reads the store or the alarms.
        ShadowLooper.idleMainLooper();
    }

    /** An alert that was set ten minutes ago for an event two minutes ahead, 5 minutes before it: due now. */
    private static CalendarItem dueAlert(CalendarItem event) {
        long now = System.currentTimeMillis();
        // The event time is now + 2 min and the offset is 5 minutes, so the trigger is now - 3
        // min, already past. The creation time now - 10 min lies before that trigger, which is
        // what lets one firing count it as due.
        CalendarAlert alert = new CalendarAlert(event.id, event.parentId, event.country, now + 2 * MINUTE,
                CalendarAlert.MINUTES5, CalendarAlert.MINUTES5, false, "", event.title, event.importance,
                event.previous, event.previousRv, event.forecast, event.unit, event.multiply, event.digits);
        // addAlert must accept the alert; otherwise the test stops here rather than at a confusing
        // notification count.
        assertTrue(Alert.getInstance().addAlert(alert, now - 10 * MINUTE));
        return event;
    }

    private static void alarmFires() {
        Context context = RuntimeEnvironment.getApplication();
        // An explicit intent to AlertsReceiver, handled synchronously, plays the part of the
        // scheduled alarm firing.
        new AlertsReceiver().onReceive(context, new Intent(context, AlertsReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alertsShowInTheTabWithTheirOffsetsAndDeleteInActionMode() throws Exception {
        MainActivity activity = AppRig.start();
        CalendarItem[] events = twoComingEvents(activity);
        // The first event gets offset row 3 and the second gets rows 0 and 5, so the tab holds two
        // alerts, one of them with two offsets.
        setAlert(activity, events[0], 3);
        setAlert(activity, events[1], 0, 5);

        activity.selectBottomTab(R.id.tab_alerts);
        AlertsFragment tab = (AlertsFragment) AppRig.shown(activity);
        ListView list = tab.requireView().findViewById(R.id.list);
        // Row 0 shows the first event's single offset, row 3, as "30 min before".
        assertEquals("30 min before", ((TextView) ((AlertItemView) list.getAdapter().getView(0, null, list))
                .findViewById(R.id.alert).findViewById(R.id.value_title)).getText().toString());
        assertEquals(events[1].title, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
        MenuItem delete = activity.binding.toolbar.getMenu().findItem(R.id.menu_delete_alerts);
        assertTrue(delete.isVisible());

        // delete both in the action mode
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_alerts));
        // With the delete action mode active, rows 0 and 1 are both selected before the delete
        // action runs.
        for (int row = 0; row < 2; row++) list.performItemClick(null, row, row);
        tab.onActionItemClicked(null, new RoboMenuItem(R.id.menu_delete_alerts));
        // The action mode callback is ended by hand; the toolbar's delete item must then be hidden
        // because no alerts remain.
        tab.onDestroyActionMode(null);
        assertEquals(0, Alert.getInstance().total());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(tab.requireView().findViewById(R.id.empty_view).isShown());
        assertFalse(delete.isVisible());
    }

    @Test
    public void eachRowShowsItsOwnAlertInActionMode() throws Exception {
        MainActivity activity = AppRig.start();
        ListView feed = activity.findViewById(R.id.list);
        long now = System.currentTimeMillis();
        // Adds alerts until seven exist or the feed runs out, skipping header rows and events less
        // than 70 minutes ahead; fewer than seven matches fail the count check below.
        for (int i = 0; Alert.getInstance().total() < 7 && i < feed.getAdapter().getCount(); i++) {
            Object item = feed.getAdapter().getItem(i);
            if (!(item instanceof CalendarItem) || ((CalendarItem) item).time < now + 70 * MINUTE) continue;
            CalendarItem event = (CalendarItem) item;
            // Created directly in the store, not through the dialog, with creation time now.
            Alert.getInstance().addAlert(new CalendarAlert(event.id, event.parentId, event.country, event.time,
                    CalendarAlert.MINUTES5, 0, false, "", event.title, event.importance, event.previous,
                    event.previousRv, event.forecast, event.unit, event.multiply, event.digits), now);
        }
        activity.selectBottomTab(R.id.tab_alerts);
        AlertsFragment tab = (AlertsFragment) AppRig.shown(activity);
        ListView list = tab.requireView().findViewById(R.id.list);
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_alerts));
        // Entering the delete action mode must not change the number of rows.
        assertEquals(7, list.getAdapter().getCount());
        // Row i must be the very alert at store position i, so the list and the store agree on
        // order and no row shows another row's alert.
        for (int row = 0; row < 7; row++) assertEquals(Alert.getInstance().alertByPosition(row), list.getAdapter().getItem(row));
    }

    @Test
    public void theAlarmIsSetForTheEarliestTriggerAndAgainAfterABoot() throws Exception {
        MainActivity activity = AppRig.start();
        CalendarItem[] events = twoComingEvents(activity);
        // events[1] gets offset row 0 and events[0] gets row 5, so the two alerts have different
        // triggers.
        setAlert(activity, events[1], 0);
        setAlert(activity, events[0], 5);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The expected trigger is the earlier of events[0].time - 60 min and events[1].time. The
        // 1000 ms tolerance absorbs the clock time that passes between scheduling and this check.
        assertEquals(Math.min(events[0].time - 60 * MINUTE, events[1].time), alarm.getTriggerAtMs(), 1000);
        // The alarm's PendingIntent targets AlertsReceiver, the same receiver alarmFires calls.
        assertEquals(AlertsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarmManager.cancel(alarm.operation);
        assertNull(alarms.peekNextScheduledAlarm());
        Context context = RuntimeEnvironment.getApplication();
        // After the alarm is cancelled, a boot intent sent to the receiver must schedule it again
        // for the same trigger.
        new AlertsReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void aDueAlertPostsANotificationWhoseTapOpensItsEventAndNoneWithPushOff() throws Exception {
        MainActivity activity = AppRig.start();
        CalendarItem[] events = twoComingEvents(activity);
        // Both alerts are due at once, so a single firing must post two notifications.
        dueAlert(events[0]);
        dueAlert(events[1]);
        alarmFires();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("net.syronix.economiccalendar.ui.SHOW_EVENT_ACTION", tap.getAction());
            // The notifications may come in either order, so each is matched to its event by the
            // id in its tap intent.
            CalendarItem event = tap.getLongExtra("EXTRA_EVENT_ID", 0) == events[0].id ? events[0] : events[1];
            assertEquals(event.id, tap.getLongExtra("EXTRA_EVENT_ID", 0));
            assertTrue(shadowOf(notification).getContentTitle().toString().endsWith(event.title));
        }
        long secondId = shadowOf(shadowOf(notifications).getAllNotifications().get(1).contentIntent).getSavedIntent()
                .getLongExtra("EXTRA_EVENT_ID", 0);
        long firstId = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent()
                .getLongExtra("EXTRA_EVENT_ID", 0);
        // Different ids show that the two tap intents were not merged into one carrying the same
        // extras.
        assertFalse(firstId == secondId);

        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Delivering the tap intent to the running activity must open the details screen for that
        // event.
        activity.onNewIntent(tap);
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        assertEquals(firstId, screen.requireArguments().getLong("EVENT_ID"));

        // with push notifications off, a due alert posts nothing
        notifications.cancelAll();
        CalendarPreferences.INSTANCE.setPushEnabled(false);
        // The earlier alert for events[0] is removed so that dueAlert's assertion that addAlert
        // succeeds still holds.
        Alert.getInstance().delAlert(new long[]{events[0].id});
        dueAlert(events[0]);
        alarmFires();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // With push off the alert stays in the store, so only the notification was skipped.
        assertNotNull(Alert.getInstance().alertById(events[0].id));
    }
}
