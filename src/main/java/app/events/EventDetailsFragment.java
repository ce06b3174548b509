/*
 * Shows one economic calendar event or description: a header with title, date and importance,
 * country, sector, HTML description text, a link to the event's web page and a banner. For
 * descriptions of type 1 it also shows overview, chart and history tabs. onViewCreated looks up
 * the event and description by the ids in the arguments, fills the views, binds the prev/next
 * navigator and opens tab 0. Between onStart and onStop it is subscribed to chart publications,
 * and each one reloads the chart points and rebinds the navigator and chart views. Share,
 * calendar-export and alert actions are forwarded to the host activity when it implements
 * CalendarListener.
 */
package app.events;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.calendar.CountryFlags;
import app.calendar.DateFormatter;
import app.feed.CalendarListener;

import databinding.EventBinding;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;

import net.syronix.economiccalendar.R;
import net.syronix.finteza.banner.FintezaBannerView;
import net.syronix.model.CalendarDescription;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarPoint;
import net.syronix.model.Publisher;

/**
 * Implements Publisher.PublishHandler so that Callback receives the chart publications subscribed
 * to in onStart.
 */
public final class EventDetailsFragment extends ToolbarFragment implements Publisher.PublishHandler {
    public static final Companion Companion = new Companion();

    /**
     * Null when eventById finds no event. The header then shows the description title, and
     * refreshChart and bindNavigator return early.
     */
    private @Nullable CalendarItem selectedEvent;
    private @Nullable CalendarDescription description;
    /**
     * prevEvent and nextEvent start as empty items and are replaced by updateNavigation. The menu
     * code treats a nextEvent id of 0 as no upcoming event.
     */
    private CalendarItem prevEvent = new CalendarItem();
    private CalendarItem nextEvent = new CalendarItem();
    /**
     * Holds the last non-empty point list loaded by refreshChart. It stays empty until the first
     * load that returns points.
     */
    private List chartPoints = CollectionsKt.emptyList();
    private final long refreshIntervalMs = 60000;
    /**
     * Stays -1 until onViewCreated calls selectTab(0). After that, selectTab keeps it within 0..2.
     */
    private int selectedTab = -1;

    private @Nullable CalendarListener listener;
    private EventBinding binding;

    /**
     * One listener is shared by all three tab views; onTabClick tells them apart by view id.
     */
    private final View.OnClickListener tabClickListener =
            view -> onTabClick(view);

    /**
     * The item is put on whichever side of "now" it falls. For example, an event released an hour
     * ago becomes prevEvent, and the model is asked for the following release as nextEvent. A
     * future event becomes nextEvent, and the preceding release is looked up. A missing neighbour
     * becomes an empty item.
     */
    private void updateNavigation(CalendarItem item) {
        // getTimeInMillis is epoch milliseconds, so the time zone chosen here does not change the
        // comparison.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        if (item.time < cal.getTimeInMillis()) {
            prevEvent = item;
            CalendarItem ci = net.syronix.model.Calendar.Companion.getInstance()
                    .nextEvent(item.id, item.parentId);
            if (ci != null)
                nextEvent = ci;
            else
                nextEvent = new CalendarItem();
        } else {
            nextEvent = item;
            CalendarItem ci = net.syronix.model.Calendar.Companion.getInstance()
                    .prevEvent(item.id, item.parentId);
            if (ci != null)
                prevEvent = ci;
            else
                prevEvent = new CalendarItem();
        }

        // Rebuilds the options menu, because whether the alert item appears depends on the new
        // nextEvent.
        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    /**
     * Only descriptions of type 1 have a chart. If the model returns no points, the views keep
     * whatever they showed before.
     */
    private void refreshChart() {
        final CalendarItem item = selectedEvent;
        if (item == null || description == null || description.type != 1)
            return;

        List<CalendarPoint> points = net.syronix.model.Calendar.Companion.getInstance()
                .loadChart(item.id, item.parentId);
        if (points.isEmpty())
            return;
        chartPoints = points;

        // The navigator is rebound on every refresh because the newly loaded data may change which
        // releases are prev and next.
        bindNavigator();
        // The overview view is passed 24 as its count, while the chart and history views get the
        // full number of points.
        binding.overviewView.setData(points, item, 24);
        binding.chartView.setData(points, item, chartPoints.size());
        binding.historyView.populate(points, item, chartPoints.size());
    }

    /**
     * Ids other than the three tabs leave the selection unchanged.
     */
    private void onTabClick(View view) {
        Integer viewId = view != null ? view.getId() : null;
        if (viewId == null)
            return;
        if (viewId == R.id.tab_overview)
            selectTab(0);
        else if (viewId == R.id.tab_chart)
            selectTab(1);
        else if (viewId == R.id.tab_history)
            selectTab(2);
    }

    /**
     * Returns false, leaving the click unconsumed, when the event or description is missing.
     * Otherwise it returns true, even for an id it does not handle.
     */
    private boolean onShareMenuItem(MenuItem item) {
        final CalendarItem ev = selectedEvent;
        if (ev == null)
            return false;
        final CalendarDescription desc = description;
        if (desc == null)
            return false;

        switch (item.getItemId()) {
            case R.id.menu_add_to_calendar:
                addToCalendar(ev, desc);
                break;
            case R.id.menu_share_link:
                if (listener != null)
                    listener.shareEventLink(ev, desc);
                break;
            case R.id.menu_share_copy:
                if (listener != null)
                    listener.copyEventLink(ev, desc);
                break;
        }
        return true;
    }

    /**
     * Opens the model's web URL for the event in any app that handles ACTION_VIEW. If no app can
     * handle it, the exception is swallowed and nothing happens.
     */
    private void openEventUrl() {
        CalendarItem item = selectedEvent;
        if (item == null)
            return;

        final String url = net.syronix.model.Calendar.Companion.getInstance().eventWebUrl(item);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
     * request. ActivityCompat sends the result to the activity's permission callback.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU  && !hasNotificationPermission()) {
            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 238942);
        }
    }

    /**
     * Maps sector codes 1 to 12 to label strings. Any other code returns 0, which onViewCreated
     * treats as "hide the sector row".
     */
    private int sectorStringId(int sector) {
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
        }

        return 0;
    }

    /**
     * All-day events show only the date in the toolbar title. Other events get the long form,
     * which also receives the item's noTime flag.
     */
    private void bindEventHeader(CalendarItem item) {
        binding.titleText.setText(item.title);
        if (item.isAllDay())
            setTitleWithBackground(DateFormatter.INSTANCE.formatDate(item.time), R.drawable.action_bar_background_other);
        else
            setTitleWithBackground(DateFormatter.INSTANCE.formatLongDate(item.time, item.noTime), R.drawable.action_bar_background_other);
        binding.importanceText.setBackgroundTintList(ColorStateList.valueOf(item.getImportanceColor(getResources(), true)));
        int importanceTextId;
        // Importance 1, 2 and 3 map to low, mid and high. Any other value is shown as none, but
        // still keeps the tint computed above.
        if (item.importance == 1)
            importanceTextId = R.string.importance_low;
        else if (item.importance == 2)
            importanceTextId = R.string.importance_mid;
        else if (item.importance == 3)
            importanceTextId = R.string.importance_high;
        else
            importanceTextId = R.string.importance_none;
        binding.importanceText.setText(importanceTextId);
    }

    private void onOpenWebClick(View view) {
        openEventUrl();
    }

    /**
     * Exactly one of the overview, chart and history views is visible afterwards. The history tab
     * also hides the description text.
     */
    private void selectTab(int tab) {
        if (tab < 0)
            selectedTab = 0;
        else if (tab > 2)
            selectedTab = 2;
        else
            selectedTab = tab;

        // This receives the argument as given, not the clamped selectedTab.
        binding.tabs.setSelection(tab);

        binding.overviewView.setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
        binding.chartView.setVisibility(selectedTab == 1 ? View.VISIBLE : View.GONE);
        binding.historyView.setVisibility(selectedTab == 2 ? View.VISIBLE : View.GONE);

        binding.descriptionText.setVisibility(selectedTab == 2 ? View.GONE : View.VISIBLE);

        // The chart section exists only for type 1 and is hidden on the history tab; for other
        // types it stays hidden on every tab.
        if (description != null && description.type == 1)
            binding.chartSection.setVisibility(selectedTab == 2 ? View.GONE : View.VISIBLE);
        else
            binding.chartSection.setVisibility(View.GONE);
    }

    /**
     * Requires description to be set whenever selectedEvent is, since descr.type is read without a
     * null check.
     */
    private void bindNavigator() {
        final CalendarItem item = selectedEvent;
        if (item == null)
            return;
        final CalendarDescription descr = description;
        assert descr != null;
        updateNavigation(item);

        // Type 1 descriptions use the chart navigator and others use the event navigator. Only one
        // of the two is visible, and both get the same prev/next pair.
        if (descr.type == 1) {
            binding.chartNavigator.bind(prevEvent, nextEvent);
            binding.eventNavigator.setVisibility(View.GONE);
            binding.chartNavigator.setVisibility(View.VISIBLE);
        } else {
            binding.eventNavigator.bind(prevEvent, nextEvent);
            binding.eventNavigator.setVisibility(View.VISIBLE);
            binding.chartNavigator.setVisibility(View.GONE);
        }
    }

    /**
     * The popup is anchored to the toolbar's share action view. If that view cannot be found in
     * the activity, no menu is shown.
     */
    private void showShareMenu() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        View view = activity.findViewById(R.id.menu_share);
        if (view == null)
            return;
        PopupMenu popupMenu = new PopupMenu(activity, view);
        Menu menu = popupMenu.getMenu();
        // All three items share group 1 and order 0, so they appear in the order added.
        menu.add(1, R.id.menu_share_link, 0, R.string.share_link);
        menu.add(1, R.id.menu_share_copy, 0, R.string.share_copy);
        menu.add(1, R.id.menu_add_to_calendar, 0, R.string.share_add);
        popupMenu.setOnMenuItemClickListener(this::onShareMenuClick);

        popupMenu.show();
    }

    private boolean onShareMenuClick(MenuItem item) {
        return onShareMenuItem(item);
    }

    /**
     * The listener is handed the event as pending before any permission request. If WRITE_CALENDAR
     * is already granted, the export happens at once; otherwise only the request is made here.
     */
    private void addToCalendar(CalendarItem item, CalendarDescription description) {
        if (listener != null)
            listener.setPendingCalendarEvent(item, description);
        final FragmentActivity activity = getActivity();
        assert activity != null;
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_CALENDAR},
                    238940);
        } else {
            exportToCalendar(item, description);
        }
    }

    private void exportToCalendar(CalendarItem item, CalendarDescription description) {
        if (listener != null)
            listener.addToCalendar(item, description);
    }

    /**
     * The bell is offered only when there is a next event with a nonzero id that is exact. Share
     * is always added.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CalendarItem item = nextEvent;
        if (item.id != 0 && item.isExact()) {
            MenuItem mi = menu.add(Menu.FIRST, R.id.menu_alert, Menu.NONE, R.string.alerts);
            mi.setIcon(R.drawable.toolbar_ic_bell);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem mi = menu.add(Menu.FIRST, R.id.menu_share, Menu.NONE, R.string.share);
        mi.setIcon(R.drawable.toolbar_ic_share);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The arguments are ignored: any publication on the subscribed channel simply reloads the
     * chart.
     */
    @Override
    public void Callback(int arg1, int arg2, Object data) {
        refreshChart();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        setTitleRes(R.string.events, R.drawable.action_bar_background_other);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        binding = EventBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every use of listener checks for null, so actions taken after detaching do nothing.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CalendarDescription desc = description;
        switch (item.getItemId()) {
            case R.id.menu_share:
                showShareMenu();
                break;
            case R.id.menu_alert:
                // Needs a real next event and a loaded description. The permission request and the
                // alert dialog are both issued here, without waiting for the permission result.
                if (nextEvent.id == 0 || desc == null)
                    break;

                requestNotificationPermission();
                if (listener != null)
                    listener.showAlertDialog(nextEvent, desc);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Chart publications call back into Callback, which reloads the chart. This subscription
        // is paired with the unsubscribe in onStop, so updates only arrive between the two.
        Publisher.subscribe(Publisher.PUMP_CALENDAR_CHART, this);
        // Loads the chart immediately instead of waiting for the next publication.
        refreshChart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the subscription begun in onStart, so Callback does not reload the chart while the
        // fragment is stopped.
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CHART, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final boolean isRTL = getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        // getLong returns 0 when the key is absent. The ids are null only when there are no
        // arguments at all.
        final Long eventId = getArguments() != null ? getArguments().getLong("EVENT_ID") : null;
        final Long descrId = getArguments() != null ? getArguments().getLong("PARENT_ID") : null;

        final CalendarItem item = net.syronix.model.Calendar.Companion.getInstance().eventById(eventId);
        // descr is used below without a null check, so descriptionById must return a description
        // for descrId.
        final CalendarDescription descr =
                net.syronix.model.Calendar.Companion.getInstance().descriptionById(descrId);

        // Both fields must be set before bindNavigator and selectTab below, because both read
        // them.
        selectedEvent = item;
        description = descr;
        if (item == null) {
            binding.titleText.setText(descr.titleFull);
        } else {
            bindEventHeader(item);
        }

        // Country 0 means the event applies worldwide; the flag drawable is cleared.
        if (descr.country == 0) {
            binding.countryText.setText(R.string.all_world);
            binding.countryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            binding.countryText.setText(CountryFlags.INSTANCE.getCountryName(binding.countryText.getContext(), descr.country));
            // In right-to-left layouts the flag goes on the end side, so it stays next to the
            // start of the text.
            if (isRTL) {
                binding.countryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, CountryFlags.INSTANCE.getFlagResource(descr.country), 0);
            } else {
                binding.countryText.setCompoundDrawablesWithIntrinsicBounds(CountryFlags.INSTANCE.getFlagResource(descr.country), 0, 0, 0);
            }
        }

        binding.sourceText.setText("news.example");
        // Type 1 shows the chart-type row and type 0 the event-type row; other types show neither.
        binding.chartTypeRow.setVisibility(descr.type == 1
                ? View.VISIBLE : View.GONE);
        binding.eventTypeRow.setVisibility(descr.type == 0
                ? View.VISIBLE : View.GONE);

        final int sectorId = sectorStringId(descr.sector);
        if (sectorId == 0) {
            binding.sectorRow.setVisibility(View.GONE);
        } else {
            binding.sectorRow.setVisibility(View.VISIBLE);
            binding.sectorText.setText(sectorId);
        }

        // Tapping the source text opens the event's web page through openEventUrl.
        binding.sourceText.setOnClickListener(this::onOpenWebClick);
        binding.tabOverview.setOnClickListener(tabClickListener);
        binding.tabChart.setOnClickListener(tabClickListener);
        binding.tabHistory.setOnClickListener(tabClickListener);

        if (descr.type == 1)
            binding.chartSection.setVisibility(View.VISIBLE);
        else
            binding.chartSection.setVisibility(View.GONE);
        // The tabs sit above the chart section and stay on every tab, for the types that have them.
        binding.tabs.setVisibility(binding.chartSection.getVisibility());

        // Runs after both fields are set and the chart section visibility is decided; it also
        // triggers updateNavigation's menu refresh.
        bindNavigator();

        final String html = net.syronix.model.Calendar.Companion.getInstance().eventDescription(descr.id);
        // Null or empty HTML yields empty text instead of being passed to Html.fromHtml.
        binding.descriptionText.setText(!TextUtils.isEmpty(html) ? Html.fromHtml(html) : "");

        if (isRTL) {
            binding.descriptionText.setGravity(Gravity.RIGHT);
        } else {
            binding.descriptionText.setGravity(Gravity.LEFT);
        }

        // Starts on the overview tab and applies the tab-dependent visibility of the views and
        // description.
        selectTab(0);

        FintezaBannerView banner = new FintezaBannerView(getActivity(), "YOUR_BANNER_ID", "");
        // Clearing the container first leaves only one banner, even if the view is created again.
        binding.bannerContainer.removeAllViews();
        binding.bannerContainer.addView(banner);
        banner.refresh();
        // About 100 ms after refresh, the banner is told directly that its window became visible.
        banner.postDelayed(
                () -> makeBannerVisible(banner), 100);
    }
    /**
     * Because this is static, the posted lambda captures only the banner, not the fragment.
     */
    private static void makeBannerVisible(FintezaBannerView banner) {
        banner.onWindowVisibilityChanged(View.VISIBLE);
    }

    /**
     * requireContext throws if the fragment is not attached, so callers must run while it is.
     */
    public boolean hasNotificationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that does not implement CalendarListener leaves listener null, so share, export
        // and alert actions do nothing.
        if (context instanceof CalendarListener)
            listener = (CalendarListener) context;
    }

    /**
     * Has only a private constructor and no members; its single instance is the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
