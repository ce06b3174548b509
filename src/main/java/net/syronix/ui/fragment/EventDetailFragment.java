/*
 * Shows the detail screen for one calendar event and its description record, both looked up by ids
 * taken from the fragment arguments. onViewCreated fills the title, country, source, sector and
 * description text, then opens the first tab. onStart subscribes to chart publications and loads
 * chart data, which feeds two chart views, a history table and the release-detail panels. The
 * previous and next events are worked out against the current time, and they decide whether an
 * alert item appears in the options menu. Alert, share, copy and calendar actions are passed to
 * the host activity's EventActionListener when one is attached, and views are looked up once and
 * kept in a map that is cleared when the view is destroyed.
 */
package net.syronix.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.TimeZone;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarDescription;
import net.syronix.model.CalendarItem;
import net.syronix.model.Publisher;
import net.syronix.res.ViewIds;
import net.syronix.tools.CountryFlags;
import net.syronix.tools.DateFormatter;
import net.syronix.ui.EventActionListener;
import net.syronix.ui.controls.ChartView;
import net.syronix.ui.controls.EventsHistoryTable;
import net.syronix.ui.controls.IndicatorReleaseDetail;
import net.syronix.ui.controls.SegmentedControl;

/**
 * As a Publisher.PublishHandler it reloads the chart whenever PUMP_CALENDAR_CHART is published,
 * but only between onStart and onStop, the span in which it is subscribed.
 */
public final class EventDetailFragment extends BaseFragment implements Publisher.PublishHandler {
    static {
        new Companion();
    }

    /**
     * Used by the popup listener built in showSharePopup; it returns handleShareMenuItem's result,
     * which is true only when both the event and the description are set.
     */
    public static final boolean dispatchMenuItem(EventDetailFragment eventDetailFragment, MenuItem item) {
        return eventDetailFragment.handleShareMenuItem(item);
    }

    /**
     * Used by the click listener that onViewCreated puts on the source text.
     */
    public static final void openSource(EventDetailFragment eventDetailFragment) {
        eventDetailFragment.openInBrowser();
    }

    /**
     * Used by tabClickListener to switch the visible tab.
     */
    public static final void selectTab(EventDetailFragment eventDetailFragment, int index) {
        eventDetailFragment.showTab(index);
    }

    /**
     * The event being shown, or null when EVENT_ID did not resolve; in that case the title comes
     * from the description instead.
     */
    private CalendarItem event;
    /**
     * The event's description record. Its type drives the layout: type 1 turns on the indicator
     * content, charts and legend, and type 0 turns on the plain event content.
     */
    private CalendarDescription description;
    /**
     * Created lazily by findCachedView and emptied by clearViewCache when the view is destroyed.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * Starts as an empty CalendarItem rather than null, so onCreateOptionsMenu and
     * onOptionsItemSelected can read id without a null check. An id of 0 is treated as no event.
     */
    private CalendarItem previousEvent = new CalendarItem();
    private CalendarItem nextEvent = new CalendarItem();
    /**
     * Holds the last non-null array from loadChart and stays empty until a load succeeds.
     */
    private long[] chartData = new long[0];
    /**
     * Stays -1 until the first showTab call, which always stores a value from 0 to 2.
     */
    private int tabIndex = -1;

    /**
     * Maps the three tab views to indices 0 (overview), 1 (chart) and 2 (history); clicks from any
     * other id are ignored.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View it) {
            switch (it.getId()) {
                case R.id.tab_overview:
                    EventDetailFragment.selectTab(EventDetailFragment.this, 0);
                    break;
                case R.id.tab_chart:
                    EventDetailFragment.selectTab(EventDetailFragment.this, 1);
                    break;
                case R.id.tab_history:
                    EventDetailFragment.selectTab(EventDetailFragment.this, 2);
                    break;
            }
        }
    };
    /**
     * Set in onAttach only when the host activity implements EventActionListener, and cleared in
     * onDetach. Every action checks it for null, so without a listener those actions do nothing.
     */
    private EventActionListener listener;

    /**
     * The full title from the description wins when it is non-empty. The header shows only a date
     * for all-day events and a date-time otherwise, with noTime passed along.
     */
    private final void bindEvent(CalendarItem ev) {
        CalendarDescription cd = description;
        TextView titleView = (TextView) findCachedView(ViewIds.title);
        if (cd != null && !TextUtils.isEmpty(cd.titleFull)) {
            titleView.setText(cd.titleFull);
        } else {
            titleView.setText(ev.title);
        }

        if (ev.isAllDay()) {
            setTitle(DateFormatter.INSTANCE.formatDate(ev.time));
        } else {
            setTitle(DateFormatter.INSTANCE.formatDateTime(ev.time, ev.noTime));
        }

        // The importance badge is tinted with getImportanceColor(..., true) before its label is
        // set.
        TextView time = (TextView) findCachedView(ViewIds.event_importance);
        time.setBackgroundTintList(ColorStateList.valueOf(ev.getImportanceColor(getResources(), true)));

        // Importance 1, 2 and 3 map to the low, mid and high labels; any other value, 0 or out of
        // range, shows the none label.
        switch (ev.importance) {
            case 1:
                ((TextView) findCachedView(ViewIds.event_importance)).setText(R.string.importance_low);
                break;
            case 2:
                ((TextView) findCachedView(ViewIds.event_importance)).setText(R.string.importance_mid);
                break;
            case 3:
                ((TextView) findCachedView(ViewIds.event_importance)).setText(R.string.importance_high);
                break;
            default:
                ((TextView) findCachedView(ViewIds.event_importance)).setText(R.string.importance_none);
                break;
        }
    }

    /**
     * Clamps the request into tabIndex, so 5 becomes 2 and -3 becomes 0. Each view's visibility
     * then follows tabIndex: the overview chart shows on tab 0, the main chart on tab 1 and the
     * history table on tab 2.
     */
    private final void showTab(int index) {
        if (index < 0) {
            tabIndex = 0;
        } else if (index > 2) {
            tabIndex = 2;
        } else {
            tabIndex = index;
        }

        ((SegmentedControl) findCachedView(ViewIds.segments)).setSelection(index);

        ChartView chartView = (ChartView) findCachedView(ViewIds.chart_overview);
        chartView.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);

        ChartView mainChartView = (ChartView) findCachedView(ViewIds.chart_main);
        mainChartView.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);

        EventsHistoryTable historyTable = (EventsHistoryTable) findCachedView(ViewIds.history_table);
        historyTable.setVisibility(tabIndex == 2 ? View.VISIBLE : View.GONE);

        // The description text is hidden only on the history tab.
        TextView eventText = (TextView) findCachedView(ViewIds.event_text);
        eventText.setVisibility(tabIndex == 2 ? View.GONE : View.VISIBLE);

        // The legend shows only for type 1 descriptions, and never on the history tab; for any
        // other type, or a null description, it stays hidden.
        if (description != null && description.type == 1) {
            LinearLayout legend = (LinearLayout) findCachedView(ViewIds.legend);
            legend.setVisibility(tabIndex == 2 ? View.GONE : View.VISIBLE);
        } else {
            LinearLayout legend = (LinearLayout) findCachedView(ViewIds.legend);
            legend.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless both event and description are present and the description type is 1. A
     * null result from the Calendar singleton leaves chartData and all views as they were.
     */
    private final void loadChart() {
        CalendarItem currEvent = event;
        CalendarDescription cd = description;
        if (currEvent == null || cd == null)
            return;
        if (cd.type != 1)
            return;

        long[] data = Calendar.Companion.getInstance().loadChart(currEvent.id, currEvent.parentId);

        if (data != null) {
            chartData = data;

            // The neighbour events and release panels are refreshed each time new chart data
            // arrives, not only when the view is first built.
            updateReleaseDetails();
            ((ChartView) findCachedView(ViewIds.chart_overview)).setData(data, currEvent, 24);
            ((ChartView) findCachedView(ViewIds.chart_main)).setData(data, currEvent, chartData.length);
            ((EventsHistoryTable) findCachedView(ViewIds.history_table)).setData(data, currEvent, chartData.length);
        }
    }

    /**
     * Opens the description's url with an ACTION_VIEW intent; if no installed app handles it, the
     * exception is swallowed and the tap has no effect.
     */
    private final void openInBrowser() {
        CalendarDescription cd = description;
        if (cd == null)
            return;

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(cd.url));
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no app on the device can open the link
        }
    }

    /**
     * Recomputes the neighbour events and shows them in one of two IndicatorReleaseDetail panels,
     * hiding the other. The indicator panel is used for type 1 descriptions and the event panel
     * for all other types. It returns early when no event is set.
     */
    private final void updateReleaseDetails() {
        CalendarItem currEvent = event;

        if (currEvent == null)
            return;

        CalendarDescription fetCountries = description;

        // This also invalidates the options menu, so the alert item is rebuilt from the new
        // nextEvent.
        updateNeighbours(currEvent);

        if (fetCountries.type == 1) {
            ((IndicatorReleaseDetail) findCachedView(ViewIds.indicator_release_detail)).setEvents(previousEvent, nextEvent);

            IndicatorReleaseDetail eventReleaseLayout = (IndicatorReleaseDetail) findCachedView(ViewIds.event_release_detail);
            eventReleaseLayout.setVisibility(View.GONE);

            IndicatorReleaseDetail indicatorReleaseLayout = (IndicatorReleaseDetail) findCachedView(ViewIds.indicator_release_detail);
            indicatorReleaseLayout.setVisibility(View.VISIBLE);
        } else {
            ((IndicatorReleaseDetail) findCachedView(ViewIds.event_release_detail)).setEvents(previousEvent, nextEvent);

            IndicatorReleaseDetail eventReleaseLayout = (IndicatorReleaseDetail) findCachedView(ViewIds.event_release_detail);
            eventReleaseLayout.setVisibility(View.VISIBLE);

            IndicatorReleaseDetail indicatorReleaseLayout = (IndicatorReleaseDetail) findCachedView(ViewIds.indicator_release_detail);
            indicatorReleaseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The popup is anchored to the share action's view in the activity, and the method returns
     * silently when there is no activity or no such view. All three items go in group 1 and are
     * routed through dispatchMenuItem.
     */
    private final void showSharePopup() {
        Activity act = getActivity();
        if (act == null)
            return;

        View anchor = act.findViewById(R.id.menu_share);
        if (anchor == null)
            return;

        PopupMenu menu = new PopupMenu(act, anchor);

        Menu itemList = menu.getMenu();
        itemList.add(1, R.id.menu_share_link, 0, R.string.share_link);
        itemList.add(1, R.id.menu_share_copy, 0, R.string.share_copy);
        itemList.add(1, R.id.menu_add_to_calendar, 0, R.string.share_add);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                return EventDetailFragment.dispatchMenuItem(EventDetailFragment.this, item);
            }
        });
        menu.show();
    }

    /**
     * Calling setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.events);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (context instanceof EventActionListener) {
            listener = (EventActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * EVENT_ID selects the event and PARENT_ID selects the description record. The layout
     * direction is read once and later decides which side the flag sits on and how the description
     * text is aligned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources res = getResources();
        Configuration cf = res.getConfiguration();
        int layoutFlags = cf.getLayoutDirection();
        boolean isRTL = (layoutFlags == View.LAYOUT_DIRECTION_RTL);

        Bundle args = getArguments();
        long eventID = args.getLong("EVENT_ID");
        long countryID = args.getLong("PARENT_ID");

        CalendarItem newEvent = Calendar.Companion.getInstance().eventById(eventID);
        CalendarDescription newCountry = Calendar.Companion.getInstance().descriptionById(countryID);

        event = newEvent;
        description = newCountry;

        // Without an event, the title falls back to the description's full title and bindEvent is
        // skipped, so the header and importance badge keep their layout defaults.
        if (newEvent != null) {
            bindEvent(newEvent);
        } else {
            TextView title = (TextView) findCachedView(ViewIds.title);
            title.setText(newCountry.titleFull);
        }

        // Country 0 stands for the whole world, so its label is the all_world string and any
        // compound drawable is cleared.
        if (newCountry.country == 0) {
            ((TextView) findCachedView(ViewIds.country_name)).setText(R.string.all_world);
            ((TextView) findCachedView(ViewIds.country_name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            TextView countryNameView = (TextView) findCachedView(ViewIds.country_name);

            CountryFlags instance = CountryFlags.instance;
            TextView activeComp = (TextView) findCachedView(ViewIds.country_name);
            Context ctx = activeComp.getContext();

            countryNameView.setText(instance.countryName(ctx, newCountry.country));
            // The arguments of setCompoundDrawablesWithIntrinsicBounds are left, top, right,
            // bottom, so the flag goes to the right in RTL and to the left otherwise, next to
            // where the text begins.
            if (isRTL) {
                ((TextView) findCachedView(ViewIds.country_name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, CountryFlags.instance.flagResId(newCountry.country), 0);
            } else {
                ((TextView) findCachedView(ViewIds.country_name)).setCompoundDrawablesWithIntrinsicBounds(CountryFlags.instance.flagResId(newCountry.country), 0, 0, 0);
            }
        }

        TextView source = (TextView) findCachedView(ViewIds.event_source);
        source.setText(newCountry.source);

        // Type 1 shows the indicator content and type 0 shows the event content; any other type
        // hides both.
        LinearLayout eventContent = (LinearLayout) findCachedView(ViewIds.indicator_content);
        eventContent.setVisibility(newCountry.type == 1 ? View.VISIBLE : View.GONE);

        LinearLayout eventE = (LinearLayout) findCachedView(ViewIds.event_content);
        eventE.setVisibility(newCountry.type == 0 ? View.VISIBLE : View.GONE);

        // sectorResId returns 0 for an unknown sector, and in that case the whole sector row is
        // hidden.
        int category = sectorResId(newCountry.sector);
        if (category == 0) {
            TableRow category_row = (TableRow) findCachedView(ViewIds.sector_row);
            category_row.setVisibility(View.GONE);
        } else {
            TableRow category_row = (TableRow) findCachedView(ViewIds.sector_row);
            category_row.setVisibility(View.VISIBLE);

            ((TextView) findCachedView(ViewIds.event_sector)).setText(category);
        }

        // Tapping the source text opens the description's url through openSource.
        findCachedView(ViewIds.event_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EventDetailFragment.openSource(EventDetailFragment.this);
            }
        });

        findCachedView(ViewIds.tab_overview).setOnClickListener(tabClickListener);
        findCachedView(ViewIds.tab_chart).setOnClickListener(tabClickListener);
        findCachedView(ViewIds.tab_history).setOnClickListener(tabClickListener);

        if (newCountry.type == 1) {
            LinearLayout legend = (LinearLayout) findCachedView(ViewIds.legend);
            legend.setVisibility(View.VISIBLE);
        } else {
            LinearLayout legend = (LinearLayout) findCachedView(ViewIds.legend);
            legend.setVisibility(View.GONE);
        }

        // Runs before any chart data exists so that the neighbour events, and with them the alert
        // menu item, are ready as soon as the view is built.
        updateReleaseDetails();

        // The text is looked up by the description's id and rendered as HTML; an empty or null
        // result shows an empty string.
        String text = Calendar.Companion.getInstance().eventDescription(newCountry.id);
        TextView eventText = (TextView) findCachedView(ViewIds.event_text);
        eventText.setText(!TextUtils.isEmpty(text) ? Html.fromHtml(text) : "");

        if (isRTL) {
            TextView eventText2 = (TextView) findCachedView(ViewIds.event_text);
            eventText2.setGravity(Gravity.RIGHT);
        } else {
            TextView eventText2 = (TextView) findCachedView(ViewIds.event_text);
            eventText2.setGravity(Gravity.LEFT);
        }

        // Called last, so its visibility rules override the legend and text settings made above.
        showTab(0);
    }

    /**
     * Subscribing comes before the first load, and the chart reloads on every start as well as on
     * every later publication.
     */
    @Override
    public void onStart() {
        super.onStart();

        Publisher.subscribe(Publisher.PUMP_CALENDAR_CHART, this);
        loadChart();
    }

    /**
     * Unsubscribing here matches the subscription in onStart, so Callback is not invoked while the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CHART, this);
    }

    /**
     * The alert item is added only when nextEvent has a non-zero id and isExact() is true. Because
     * updateNeighbours invalidates the menu, the item appears or disappears as the neighbour
     * events change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CalendarItem anEvent = nextEvent;

        if (anEvent.id != 0 && anEvent.isExact()) {
            MenuItem alert = menu.add(Menu.FIRST, R.id.menu_alert, 0, R.string.alerts);
            alert.setIcon(R.drawable.ic_action_alarm);
            alert.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem share = menu.add(Menu.FIRST, R.id.menu_share, 0, R.string.share);
        share.setIcon(R.drawable.ic_action_share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The alert item passes nextEvent, not the shown event, to onSetAlert. Both handled ids still
     * fall through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CalendarDescription cd = description;

        switch (item.getItemId()) {
            case R.id.menu_alert:
                CalendarItem alertEvent = nextEvent;
                if (alertEvent.id == 0 || cd == null)
                    break;

                EventActionListener actionListener = listener;
                if (actionListener != null) {
                    actionListener.onSetAlert(alertEvent, cd);
                }
                break;
            case R.id.menu_share:
                showSharePopup();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The message id, lap and payload are ignored; any publication simply reloads the chart.
     */
    @Override
    public void Callback(int msgId, int lap, Object message) {
        loadChart();
    }

    /**
     * event.time is compared with the current epoch milliseconds. A past event becomes
     * previousEvent and its successor is fetched; a current or future event becomes nextEvent and
     * its predecessor is fetched. A missing neighbour is replaced by an empty item with id 0; for
     * example, a past event with no later release leaves nextEvent.id at 0, and then no alert item
     * is shown.
     */
    private final void updateNeighbours(CalendarItem event) {
        java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));

        if (event.time < cal.getTimeInMillis()) {
            previousEvent = event;
            CalendarItem eventTemp = Calendar.Companion.getInstance().nextEvent(event.id, event.parentId);
            if (eventTemp != null) {
                nextEvent = eventTemp;
            } else {
                nextEvent = new CalendarItem();
            }
        } else {
            nextEvent = event;
            CalendarItem eventTemp = Calendar.Companion.getInstance().prevEvent(event.id, event.parentId);
            if (eventTemp != null) {
                previousEvent = eventTemp;
            } else {
                previousEvent = new CalendarItem();
            }
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Passes the event and description to onRequestAlert when a listener is attached.
     */
    private final void requestAlert(CalendarItem aEvent, CalendarDescription cd) {
        EventActionListener actionListener = listener;
        if (actionListener != null) {
            actionListener.onRequestAlert(aEvent, cd);
        }
    }

    /**
     * The listener hears about onAddToCalendar first. Then WRITE_CALENDAR is checked: if it is not
     * granted, permission is requested with the given request code, and if it is granted,
     * requestAlert runs at once. So onRequestAlert is called here only when the permission is
     * already held.
     */
    private final void addToCalendar(CalendarItem aEvent, CalendarDescription cd) {
        EventActionListener actionListener = listener;
        if (actionListener != null) {
            actionListener.onAddToCalendar(aEvent, cd);
        }

        Activity activity = getActivity();
        boolean requested = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED;
        if (requested) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR}, 238940);
        } else {
            requestAlert(aEvent, cd);
        }
    }

    /**
     * Returns true whenever both event and description are set, even for an item id it does not
     * handle. It returns false when either is missing, so the popup treats that click as
     * unhandled.
     */
    private final boolean handleShareMenuItem(MenuItem item) {
        CalendarItem cevent = event;
        CalendarDescription cdescription = description;

        if (cevent != null && cdescription != null) {
            switch (item.getItemId()) {
                case R.id.menu_add_to_calendar:
                    addToCalendar(cevent, cdescription);
                    break;
                case R.id.menu_share_link:
                    EventActionListener ev_listener = listener;
                    if (ev_listener != null) {
                        ev_listener.onShareLink(cevent, cdescription);
                    }
                    break;
                case R.id.menu_share_copy:
                    EventActionListener ev_listener2 = listener;
                    if (ev_listener2 != null) {
                        ev_listener2.onShareCopy(cevent, cdescription);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * Maps sector codes 1 to 12 to their label resources and returns 0 for any other code,
     * including 0 and negative values.
     */
    private final int sectorResId(int sector) {
        switch (sector) {
            case 1:
                return R.string.sector_market;
            case 2:
                return R.string.sector_gdp;
            case 3:
                return R.string.sector_work;
            case 4:
                return R.string.sector_prices;
            case 5:
                return R.string.sector_money;
            case 6:
                return R.string.sector_trade;
            case 7:
                return R.string.sector_government;
            case 8:
                return R.string.sector_business;
            case 9:
                return R.string.sector_consumer;
            case 10:
                return R.string.sector_accommodation;
            case 11:
                return R.string.sector_taxes;
            case 12:
                return R.string.sector_holiday;
            default:
                return 0;
        }
    }

    // Looks up a view of the fragment's layout by id and caches it
    public View findCachedView(int id) {
        // When there is no root view, null is returned and nothing is stored. A stored entry is
        // kept until clearViewCache runs, so the cache must be emptied before a new view hierarchy
        // is used, or views from the old one would be returned.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        HashMap<Integer, View> cache = viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Clearing the cache here keeps views from the destroyed hierarchy from being handed out after
     * the view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {}
    }
}
