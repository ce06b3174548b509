/*
 * Plays the launcher's part for the home-screen widget. addWidget creates a widget through
 * Robolectric's AppWidgetManager shadow and builds WidgetService's RemoteViewsFactory for that
 * widget id. It then applies each RemoteViews row into a real view and serves those views to the
 * widget's ListView through a plain adapter before laying the widget out. The list and rows fields
 * carry this state from addWidget into each test. The tests then compare the rows with Calendar's
 * widget events, or click a row and follow the started intent into MainActivity.
 */
package net.syronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import app.events.EventDetailsFragment;
import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarRig;
import net.syronix.widget.WidgetProvider;
import net.syronix.widget.WidgetService;

/** The home-screen widget, from an AppWidgetManager update; the test plays the launcher's part. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private ListView list;
    /**
     * Applied rows in factory order; the tests take row i to show getWidgetEvents()[i].
     */
    private final List<View> rows = new ArrayList<>();

    @After
    public void closeActivities() {
        AppRig.closeAll();
    }

    /** Adds a widget, then shows the rows its service gives in its list, as the launcher does. */
    private void addWidget() throws Exception {
        Calendar calendar = CalendarRig.calendar();
        // The factory reads its rows from the calendar, so the test waits until events have
        // loaded.
        CalendarRig.waitFor("the events", () -> calendar.eventsTotal() > 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
        View widget = widgets.getViewFor(id);
        list = widget.findViewById(R.id.widget_list);
        // The intent carries the widget's id under EXTRA_APPWIDGET_ID, as the host passes it to
        // the service.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate runs before getCount and getViewAt, the order a host uses.
        factory.onCreate();
        // a collection's rows are marked as such by the launcher's adapter, so their fill-in intents apply
        Method markAsCollectionChild = RemoteViews.class.getMethod("addFlags", int.class);
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            markAsCollectionChild.invoke(row, 2);
            // Each row is applied with the widget's list as parent, so its layout params suit a
            // ListView.
            rows.add(row.apply(RuntimeEnvironment.getApplication(), list));
        }
        // The adapter ignores convertView and returns the prebuilt row, so each position always
        // shows its own view.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        // A fixed 1080 by 1920 measure and layout makes the ListView create child views, which the
        // click test reads with getChildAt.
        widget.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anUpdateListsTheComingEventsWithTheirValues() throws Exception {
        addWidget();
        CalendarItem[] coming = Calendar.Companion.getInstance().getWidgetEvents();
        assertEquals(coming.length, rows.size());
        // The widget lists only coming events, so the first must be later than now.
        assertTrue(coming[0].time > System.currentTimeMillis());
        int grayDash = RuntimeEnvironment.getApplication().getColor(R.color.grayDash);
        boolean sawNoPrevious = false;
        for (int i = 0; i < coming.length; i++) {
            View row = rows.get(i);
            assertEquals(coming[i].title, text(row, R.id.title));
            assertEquals(coming[i].forecastStr(), text(row, R.id.forecast_num));
            assertEquals(coming[i].previousStr(), text(row, R.id.previous_num));
            // Only rows with a forecast but no previous value are colour-checked, and the test
            // needs at least one such row.
            if (coming[i].noPrevious() && !coming[i].noForecast()) {
                // an absent previous value is the grey dash, whatever the forecast
                assertEquals(grayDash, ((TextView) row.findViewById(R.id.previous_num)).getCurrentTextColor());
                sawNoPrevious = true;
            }
        }
        assertTrue(sawNoPrevious);
    }

    @Test
    public void aRowsClickOpensItsEventInTheApp() throws Exception {
        addWidget();
        // The third widget event; the test assumes there are at least three.
        CalendarItem event = Calendar.Companion.getInstance().getWidgetEvents()[2];
        // The row's fill-in intent merges with the list's click template, and the merged intent
        // starts the activity.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The event id travels under EXTRA_EVENT_ID; 0 is the default when the extra is missing.
        assertEquals(event.id, open.getLongExtra("EXTRA_EVENT_ID", 0));

        // Launching MainActivity with that intent must open the details screen with the id as its
        // EVENT_ID argument.
        MainActivity activity = AppRig.build(open).get();
        EventDetailsFragment screen = (EventDetailsFragment) AppRig.shown(activity);
        assertEquals(event.id, screen.requireArguments().getLong("EVENT_ID"));
    }
}
