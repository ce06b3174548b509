/*
 * Drives the Settings tab in Robolectric from a started MainActivity. Each test opens the settings
 * list, taps rows through tapRow, and checks the screen, dialog, stored preference or started
 * intent that results, then reads the Events feed back through feedHas. The tests share
 * process-wide state: the Calendar singleton, CalendarPreferences, the default Locale and
 * AppCompat's night mode. Each test therefore restores what it changed in a finally block, and
 * closeActivities closes every activity after each test. filterHandlers counts live listeners of
 * the filter pump by reading Publisher's private handler map through reflection.
 */
package net.syronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.analytics.CalendarPreferences;
import app.calendar.CountryFlags;
import app.calendar.DateFormatter;
import app.events.EventsFragment;
import app.events.FilterSettingsFragment;
import app.events.SettingsFragment;
import app.events.ThemeFragment;
import app.events.TimeZoneFragment;
import app.views.EventItemView;
import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarRig;
import net.syronix.model.Publisher;
import net.syronix.ui.controls.ValueView;

/** Settings, time zone, theme, language and the filters, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void closeActivities() {
        // Closes every activity AppRig started, so the next test begins with a fresh app.
        AppRig.closeAll();
    }

    private static ListView openSettings(MainActivity activity) {
        // Callers fetch the list again after each navigateBack, because the fragment shown before
        // may have been replaced and its old ListView is then stale.
        activity.selectBottomTab(R.id.tab_settings);
        // AppRig.shown gives the fragment on screen; the cast throws if the tab switch did not
        // leave a SettingsFragment showing.
        SettingsFragment settings = (SettingsFragment) AppRig.shown(activity);
        return settings.requireView().findViewById(R.id.list_view);
    }

    /** Taps settings row n (0 time zone .. 7 rate); the list's header is position 0. */
    private static void tapRow(ListView rows, int n) {
        // Position is n + 1 because the header holds position 0, so row 0 (time zone) is position
        // 1 and row 7 is position 8. Idling the main looper runs posted work, such as fragment
        // transactions and dialog display, before the caller asserts.
        rows.performItemClick(null, n + 1, n);
        ShadowLooper.idleMainLooper();
    }

    /** Whether the Events feed, back on screen, has an event that passes the test. */
    private static boolean feedHas(MainActivity activity, Predicate<CalendarItem> test) {
        EventsFragment events = (EventsFragment) AppRig.shown(activity);
        ListView list = events.requireView().findViewById(R.id.list);
        // Walks the adapter rather than the on-screen children, so events scrolled out of view
        // still count; entries that are not CalendarItem, such as headers, are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CalendarItem && test.test((CalendarItem) item)) return true;
        }
        return false;
    }

    /** The live handlers of the filter pump. */
    private static long filterHandlers() throws Exception {
        // The private static field is looked up by its exact name; getDeclaredField throws
        // NoSuchFieldException if it is renamed.
        Field field = Publisher.class.getDeclaredField("_sHandlers");
        field.setAccessible(true);
        // The field is static, so get takes null; the map is keyed by pump id and holds weak
        // references to handlers.
        List<WeakReference<?>> list = ((Map<Integer, List<WeakReference<?>>>) field.get(null)).get(Publisher.PUMP_CALENDAR_FILTER);
        // Only references whose referent is still alive count, so handlers that have been
        // collected drop out; a pump with no list gives 0.
        return list == null ? 0 : list.stream().filter(handler -> handler.get() != null).count();
    }

    @Test
    public void eachSettingsRowReachesItsScreenOrIntent() throws Exception {
        MainActivity activity = AppRig.start();
        ListView rows = openSettings(activity);
        // The time zone row opens TimeZoneFragment; after navigateBack the list is fetched again
        // before the next tap.
        tapRow(rows, 0);
        assertTrue(AppRig.shown(activity) instanceof TimeZoneFragment);
        activity.navigateBack();
        rows = openSettings(activity);

        tapRow(rows, 1);
        // The language row opens an AlertDialog whose first choice is System; dismissing it keeps
        // the later dialog lookup from finding this one.
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("System", languages.getListView().getAdapter().getItem(0).toString());
        languages.dismiss();

        tapRow(rows, 2);
        assertTrue(AppRig.shown(activity) instanceof ThemeFragment);
        activity.navigateBack();
        rows = openSettings(activity);

        // The push row toggles the stored preference in place instead of opening a screen, so the
        // value is read before the tap and must be inverted after it.
        boolean push = CalendarPreferences.INSTANCE.isPushEnabled();
        tapRow(rows, 3);
        assertEquals(!push, CalendarPreferences.INSTANCE.isPushEnabled());

        String[] expected = {"https://www.community.example/en", "https://download.vendor.example/cdn/mobile/mt4/android",
                "https://download.vendor.example/cdn/mobile/mt5/android", "market://details?id=net.syronix.economiccalendar"};
        // Rows 4 to 7 each start a VIEW intent; row n is checked against expected[n - 4], so row 6
        // uses expected[2]. startsWith lets the app append query text after the prefix.
        for (int n = 4; n <= 7; n++) {
            tapRow(rows, n);
            // getNextStartedActivity removes intents in the order they were started, so each pass
            // reads the intent its own tap produced.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString(), intent.getDataString().startsWith(expected[n - 4]));
        }

        // a press still held when the screen is left ends with it
        View logo = rows.findViewById(R.id.logo);
        // Only ACTION_DOWN is sent, never an up. The 3300 ms sleep runs past the three-second
        // hold, so a hold that outlived the screen would have had time to act before the list is
        // reopened.
        long now = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.selectBottomTab(R.id.tab_calendar);
        ShadowLooper.idleMainLooper();
        Thread.sleep(3300);
        rows = openSettings(activity);

        // holding the logo for three seconds shows the build info
        logo = rows.findViewById(R.id.logo);
        // A new down on the reopened screen's logo, again with no up; the build info appears from
        // a timer and not from this call, so waitFor polls until a toast exists.
        now = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        CalendarRig.waitFor("the build info", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Build 89"));
    }

    @Test
    public void aChosenTimeZoneChangesTheShownTimeOfAFeedRow() throws Exception {
        MainActivity activity = AppRig.start();
        Calendar calendar = Calendar.Companion.getInstance();
        // The singleton's zone outlives this test, so it is saved here and put back in finally.
        TimeZone before = calendar.timeZone();
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        try {
            tapRow(openSettings(activity), 0);
            // Baseline number of zones the picker lists when it is first shown.
            int count = ((RecyclerView) AppRig.shown(activity).requireView().findViewById(R.id.list)).getAdapter().getItemCount();
            // back from a screen opened over it, the picker lists each zone once
            activity.showFilterSettings();
            activity.navigateBack();
            RecyclerView zones = AppRig.shown(activity).requireView().findViewById(R.id.list);
            assertEquals(count, zones.getAdapter().getItemCount());
            // Rows are matched by the zone's long standard-time name in the default locale, the
            // same text the picker's title shows.
            String title = tokyo.getDisplayName(false, TimeZone.LONG, Locale.getDefault());
            View row = null;
            // RecyclerView binds only rows near the screen, so each position is scrolled to and
            // the looper idled before its holder is asked for. The loop stops once the row is
            // found; if no row matches, row stays null and performClick throws.
            for (int i = 0; row == null && i < zones.getAdapter().getItemCount(); i++) {
                zones.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                RecyclerView.ViewHolder holder = zones.findViewHolderForAdapterPosition(i);
                if (holder != null && title.equals(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString())) {
                    row = holder.itemView;
                }
            }
            row.performClick();
            assertTrue(AppRig.shown(activity) instanceof SettingsFragment);
            // Raw offsets are compared rather than zone ids, so any zone with Tokyo's standard
            // offset would pass.
            assertEquals(tokyo.getRawOffset(), calendar.timeZone().getRawOffset());

            activity.selectBottomTab(R.id.tab_calendar);
            assertTrue(AppRig.shown(activity) instanceof EventsFragment);
            ListView list = activity.findViewById(R.id.list);
            // The feed fills asynchronously, so waitFor polls until the list has a child.
            CalendarRig.waitFor("the feed", () -> list.getChildCount() > 0);
            EventItemView first = (EventItemView) list.getChildAt(0);
            CalendarItem item = (CalendarItem) list.getAdapter().getItem(0);
            // Formats the first event's time in Tokyo as HH:mm, so an instant at 00:30 UTC must
            // show as 09:30 in the row's time view.
            SimpleDateFormat tokyoTime = new SimpleDateFormat("HH:mm");
            tokyoTime.setTimeZone(tokyo);
            assertEquals(tokyoTime.format(item.time), ((TextView) first.findViewById(R.id.time)).getText().toString());
        } finally {
            calendar.setTimeZone(before);
        }
    }

    @Test
    public void theThemeChoiceIsStoredAndAppliedThenTheAppRestarts() throws Exception {
        MainActivity activity = AppRig.start();
        tapRow(openSettings(activity), 2);
        RadioButton dark = AppRig.shown(activity).requireView().findViewById(R.id.theme_dark_setter);
        SecurityManager before = System.getSecurityManager();
        // the screen ends the process after starting the app again; the test stops it there
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }
        });
        try {
            dark.performClick();
            // Reached only if the click returned without trying to exit.
            fail("the app did not restart");
        } catch (SecurityException expected) {
            // The screen exits with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        try {
            // The -1 default makes a missing key fail; both the stored value and AppCompat's
            // process default must be MODE_NIGHT_YES.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, CalendarPreferences.INSTANCE.getInt("SETTINGS_THEME", -1));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // The relaunch intent, started before the exit, targets MainActivity.
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            // Night mode is process-wide in AppCompatDelegate, so it is reset to follow-system for
            // later tests.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void theStoredThemeIsAppliedAtStartAndTheDarkFeedIsReadableOnAnOpaqueBackground() throws Exception {
        CalendarRig.calendar();
        // Stored before the app starts, so MainActivity must read and apply it on launch.
        CalendarPreferences.INSTANCE.putInt("SETTINGS_THEME", AppCompatDelegate.MODE_NIGHT_YES);
        try {
            MainActivity activity = AppRig.start();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // The activity's configuration must carry the night bits too, not only AppCompat's
            // default.
            assertEquals(Configuration.UI_MODE_NIGHT_YES,
                    activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
            // The cast expects the toolbar's parent to have a plain ColorDrawable background and
            // throws otherwise.
            int background = ((ColorDrawable) ((View) activity.binding.toolbar.getParent()).getBackground()).getColor();
            // An alpha of 0xFF means fully opaque, so the contrast below is measured against the
            // colour actually seen, not a blend with what lies underneath.
            assertEquals(0xFF, Color.alpha(background));
            ListView list = activity.findViewById(R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                for (int id : new int[] {R.id.forecast, R.id.previous}) {
                    ValueView value = list.getChildAt(i).findViewById(id);
                    if (value == null) continue;
                    // A ratio of at least 4.5:1 is the WCAG AA minimum for normal text; rows
                    // without a forecast or previous view are skipped by the null check.
                    assertTrue(ColorUtils.calculateContrast(value.getValueView().getCurrentTextColor(), background) >= 4.5);
                }
            }
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void aLanguageChoiceIsStoredAndTheActivityRestarts() throws Exception {
        MainActivity activity = AppRig.start();
        // Locale.getDefault is process-wide, so it and DateFormatter's locale are restored in
        // finally.
        Locale before = Locale.getDefault();
        try {
            tapRow(openSettings(activity), 1);
            ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
            int german = -1;
            // If several entries read German, the last one wins.
            for (int i = 0; i < languages.getAdapter().getCount(); i++) {
                if ("German".equals(languages.getAdapter().getItem(i).toString())) german = i;
            }
            // This dialog list has no header, so position and id are both the adapter index.
            languages.performItemClick(null, german, german);
            ShadowLooper.idleMainLooper();
            assertEquals(Calendar.Language.German, CalendarPreferences.INSTANCE.getLanguage());
            // Choosing a language finishes this activity and starts a new MainActivity.
            assertTrue(activity.isFinishing());
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            // The default Locale is switched to German as well as the stored setting.
            assertEquals("de", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(before);
            DateFormatter.INSTANCE.setLocale(before);
        }
    }

    @Test
    public void uncheckingAnImportanceOrACountryHidesItsEventsUntilCheckedAgain() throws Exception {
        MainActivity activity = AppRig.start();
        Calendar calendar = Calendar.Companion.getInstance();
        // Countries load asynchronously, and the filter screen's country rows need them.
        CalendarRig.waitFor("the countries", () -> calendar.getCountries() != null);
        try {
            // the filter screen, from the Events menu: its first importance row is High
            long handlers = filterHandlers();
            activity.showFilterSettings();
            ExpandableListView filters = AppRig.shown(activity).requireView().findViewById(R.id.list);
            assertTrue(AppRig.shown(activity) instanceof FilterSettingsFragment);
            // the holiday row, bound in a recycled High row, keeps no importance colour
            View recycled = filters.getAdapter().getView(1, null, filters);
            // Position 1 is the High row; its view is reused as convertView for position 4, so
            // binding must clear the tint the High row set, and null shows none is left.
            assertNull(filters.getAdapter().getView(4, recycled, filters).findViewById(R.id.left_graphics).getBackgroundTintList());
            // Position 1 with id 0 toggles High, unchecking it.
            filters.performItemClick(null, 1, 0);
            activity.navigateBack();
            // the closed screen's list no longer follows the filter
            ShadowLooper.idleMainLooper();
            assertEquals(handlers, filterHandlers());
            assertFalse(feedHas(activity, item -> item.importance == CalendarItem.IMPORTANCE_HIGH));

            activity.showFilterSettings();
            filters = AppRig.shown(activity).requireView().findViewById(R.id.list);
            // Clicking position 1 again rechecks High.
            filters.performItemClick(null, 1, 0);
            // the countries follow the importance rows and their header; find the United States
            int us = -1;
            // Starts at 6, past the header, the importance rows and the country header. The last
            // row titled United States wins, and us stays -1 if none matches.
            for (int i = 6; i < filters.getAdapter().getCount(); i++) {
                View row = filters.getAdapter().getView(i, null, filters);
                if ("United States".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) us = i;
            }
            filters.performItemClick(null, us, 0);
            activity.navigateBack();
            assertTrue(feedHas(activity, item -> item.importance == CalendarItem.IMPORTANCE_HIGH));
            // High events are back, and events with country 840, the code the United States row
            // controls, are hidden.
            assertFalse(feedHas(activity, item -> item.country == 840));

            activity.showFilterSettings();
            filters = AppRig.shown(activity).requireView().findViewById(R.id.list);
            // The same position clicked again rechecks the country.
            filters.performItemClick(null, us, 0);
            activity.navigateBack();
            assertTrue(feedHas(activity, item -> item.country == 840));

            // the drawer's importance boxes change the same mask, and the feed follows
            ListView drawer = activity.binding.drawerList;
            CheckBox high = null;
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                // Only rows whose drawer_name view is a CheckBox are importance boxes; other
                // drawer rows are skipped.
                if (row.findViewById(R.id.drawer_name) instanceof CheckBox
                        && "High".equals(((CheckBox) row.findViewById(R.id.drawer_name)).getText().toString())) {
                    high = row.findViewById(R.id.drawer_name);
                }
            }
            assertNotNull(high);
            high.performClick();
            ShadowLooper.idleMainLooper();
            // One click clears exactly High's bit from the full mask, and the second click below
            // restores it.
            assertEquals(Calendar.IMPORTANCE_ALL_MASK & ~Calendar.IMPORTANCE_HIGH_MASK, calendar.getImportanceMask());
            assertFalse(feedHas(activity, item -> item.importance == CalendarItem.IMPORTANCE_HIGH));
            high.performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(feedHas(activity, item -> item.importance == CalendarItem.IMPORTANCE_HIGH));
        } finally {
            // Both filters live on the singleton, so they are reset here even when an assertion
            // failed.
            calendar.setImportanceMask(Calendar.IMPORTANCE_ALL_MASK);
            calendar.setDisabledCountries(java.util.List.of());
        }
        // the euro area's localised name, as the details screen shows it
        assertEquals("Euro Area", CountryFlags.INSTANCE.getCountryName(RuntimeEnvironment.getApplication(), 999));
    }
}
