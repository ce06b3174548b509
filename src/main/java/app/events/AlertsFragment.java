/*
 * Shows the stored alerts in a list with one banner row mixed in, or an empty view with its own
 * banner when there are none. Publisher notifications, the end of an action mode and each
 * selection change all go through updateUi, which sets the empty view, the action mode title and
 * the delete menu item, then asks the adapter to recount. The recount in turn switches between the
 * list and the empty view. The delete menu item starts an action mode in which taps toggle alerts
 * in selectedAlerts and the banner row is dropped; its delete action then removes the selected
 * alerts by event id. Outside the action mode a tap opens the alert's event through the host
 * activity, and the Publisher subscriptions made in onStart are dropped in onStop.
 */
package app.events;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.syronix.economiccalendar.R;
import net.syronix.finteza.banner.FintezaBannerView;
import net.syronix.model.Alert;
import net.syronix.model.BannerItem;
import net.syronix.model.CalendarAlert;
import net.syronix.model.CalendarItem;

import app.calendar.ShiftableMap;
import app.databinding.AlertsBinding;
import app.feed.CalendarFeedAdapter;
import app.feed.CalendarListener;
import app.widget.AlertItemView;

public final class AlertsFragment extends ToolbarFragment implements AdapterView.OnItemClickListener, net.syronix.model.Publisher.PublishHandler, ActionMode.Callback {

    /**
     * Non-null while selection mode runs: set in onCreateActionMode and beginSelection, cleared in
     * onDestroyActionMode. The adapter reads it to drop the banner row and to show selection
     * state.
     */
    private ActionMode actionMode;
    /**
     * Holds the CalendarAlert items tapped in action mode. Its size becomes the action mode title,
     * and the event ids of its alerts are what gets deleted. It is cleared when selection begins
     * and when the mode ends.
     */
    private final HashSet selectedAlerts = new HashSet();
    private ShiftableMap analytics;
    private AlertsBinding binding;
    /**
     * Kept from onCreateOptionsMenu so that updateUi and onPrepareActionMode can hide it once no
     * alerts remain.
     */
    private MenuItem deleteMenuItem;

    /**
     * Created in onViewCreated only if alerts exist at that moment; while it is null, updateUi
     * skips the adapter refresh.
     */
    private AlertsAdapter adapter;

    /**
     * Rows are the alerts in order, with one banner row at position bannerPosition when showBanner is
     * 1 and no action mode is active.
     */
    private final class AlertsAdapter extends BaseAdapter {

        private final Alert alerts = Alert.getInstance();
        /**
         * Cached count, refreshed only in notifyDataSetChanged, so getCount matches the last
         * change the list was told about.
         */
        private int alertCount = alerts.total();
        private int bannerPosition = 0;
        /**
         * Kept as 0 or 1 rather than a boolean so getCount can add it directly to the alert count.
         */
        private int showBanner = 1;
        /**
         * Used as the first banner position and as the cap when no rows are visible yet.
         */
        private final int defaultBannerPosition = 3;

        /**
         * Records each newly inflated banner view under the row position it was created for.
         */
        private final HashMap bannerViews;
        private final net.syronix.model.Calendar calendar = net.syronix.model.Calendar.Companion.getInstance();
        private final int timeZoneOffset = calendar.timeZoneDaylightOffset();

        public AlertsAdapter(boolean showBanner) {
            this.showBanner = showBanner ? 1 : 0;
            bannerPosition = defaultBannerPosition;
            bannerViews = new HashMap();
        }

        /**
         * The number of rows one banner takes; toAlertIndex subtracts it for rows past the banner.
         */
        private int bannerRows() {
            return 1;
        }

        /**
         * Counts the rows the list currently shows, e.g. first 5 and last 14 gives 10. Before any
         * child is laid out, the last position is one below the first, so the result is 0.
         */
        private int visibleItemCount() {
            return binding.list.getLastVisiblePosition() - binding.list.getFirstVisiblePosition() + 1;
        }

        /**
         * The returned kind's ordinal is what getItemViewType hands to the list.
         */
        private CalendarFeedAdapter.ViewType itemKindAt(int position) {
            if (isBannerPosition(position)) {
                return CalendarFeedAdapter.ViewType.BANNER;
            }
            return CalendarFeedAdapter.ViewType.CALENDAR;
        }

        private boolean isBannerPosition(int position) {
            // No banner while the action mode is active
            if (actionMode != null) return false;

            if (showBanner == 0) return false;
            if (bannerPosition == 0) return false;

            // A banner row is always at position 1 or later here, since bannerPosition is nonzero.
            return (position == bannerPosition);
        }

        /**
         * Rows after the banner shift back by one. With bannerPosition 3, rows 0 to 2 are alerts 0 to
         * 2, row 3 is the banner and row 4 is alert 3.
         */
        public int toAlertIndex(int position) {
            // With no banner row (action mode, banner off) rows are alerts one to one.
            if (actionMode != null || showBanner == 0 || bannerPosition == 0) return position;
            return position < bannerPosition ? position : position - bannerRows();
        }

        @Override
        public int getCount() {
            // An empty alert list gives zero rows, so no lone banner row appears. For example, 5
            // alerts with the banner on and no action mode give 6 rows.
            if (alertCount == 0) {
                return 0;
            }
            // The banner is left out while the action mode is active
            return actionMode != null ? alertCount : alertCount + showBanner;
        }

        @Override
        public Object getItem(int position) {
            if (isBannerPosition(position)) {
                // A fresh BannerItem is not a CalendarAlert, so onItemClick ignores taps on the
                // banner row.
                return new BannerItem();
            }
            return alerts.alertByPosition(toAlertIndex(position));
        }

        @Override
        public long getItemId(int position) {
            // Banner ids are negative because bannerPosition is at least 1, so they never equal an
            // alert row's id, which is its non-negative position.
            return isBannerPosition(position) ? -1L * position : position;
        }

        @Override
        public int getItemViewType(int position) {
            return itemKindAt(position).ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isAlertView = itemKindAt(position) == CalendarFeedAdapter.ViewType.CALENDAR;
            boolean isBannerView = itemKindAt(position) == CalendarFeedAdapter.ViewType.BANNER;

            if (isAlertView) {
                AlertItemView itemView;
                // A recycled view is reused only if it is already an AlertItemView; a recycled
                // banner view is replaced.
                if (convertView instanceof AlertItemView) {
                    itemView = (AlertItemView) convertView;
                } else {
                    itemView = new AlertItemView(parent.getContext());
                }
                CalendarAlert alert = alerts.alertByPosition(toAlertIndex(position));
                if (alert != null) {
                    itemView.setData(alert);
                    // The selection look is shown only in action mode, and the checked state comes
                    // from membership in selectedAlerts.
                    itemView.setSelectionState(actionMode != null,
                            selectedAlerts.contains(alert));
                    return itemView;
                }
            } else if (isBannerView) {
                Context ctx = parent != null ? parent.getContext() : null;
                // For a recycled banner, refresh it now, then after 100 ms report it visible
                // again.
                if (convertView != null && convertView instanceof FintezaBannerView) {
                    FintezaBannerView view = (FintezaBannerView) convertView;
                    view.refresh();
                    view.postDelayed(() -> refreshBannerOnShow(view), 100);
                } else {
                    // Inflated without a parent and cast at its root, so banner_container's root
                    // must be a FintezaBannerView. The rotation time is set before the first
                    // refresh.
                    convertView = View.inflate(ctx, R.layout.banner_container, null);
                    if (convertView != null) {
                        FintezaBannerView view = ((FintezaBannerView) convertView);
                        view.setRotationTime(60);
                        view.refresh();
                        bannerViews.put(position, convertView);
                        convertView.postDelayed(() -> refreshBannerOnDelay(view), 100);
                    }
                }
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Recount first, because onAlertsEmpty and onAlertsPresent choose the view from it.
            alertCount = alerts.total();
            if (alertCount == 0) {
                onAlertsEmpty(AlertsFragment.this);
            } else {
                onAlertsPresent(AlertsFragment.this);
            }
            // The banner goes in the middle of the visible rows
            int itemCount = visibleItemCount();
            if (itemCount == 0) {
                // With no rows laid out: 10 alerts gives 10 / 2 = 5, which is at least 3, so the
                // banner goes at 3; 4 alerts gives 2, below 3, so it goes at 4, just after the
                // last alert.
                bannerPosition = (alertCount / 2 >= defaultBannerPosition) ? defaultBannerPosition : alertCount;
            } else {
                // For example, 9 visible rows puts the banner at row 4.
                bannerPosition = itemCount / 2;
            }
            // A single visible row gives 1 / 2 = 0, which would hide the banner, so it moves after
            // the last alert instead.
            if (bannerPosition == 0) {
                bannerPosition = alertCount;
            }
            // This is called last so the list reads the new alertCount and bannerPosition.
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_alerts, menu);
        MenuItem delete = deleteMenuItem = menu.findItem(R.id.menu_delete_alerts);
        // Hidden when there are no alerts, since there is nothing to select for deletion.
        boolean hasAlerts = Alert.getInstance().total() != 0;
        if (delete != null) {
            delete.setVisible(hasAlerts);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The id, subId and obj are ignored; any alert or event notification triggers a full updateUi.
     */
    @Override
    public void Callback(int id, int subId, Object obj) {
        updateUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every other method reaches the views through binding, so it must exist before showList,
        // showEmptyView or updateUi run.
        binding = AlertsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_delete_alerts) {
            beginSelection();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for both alert and event changes; onStop drops both subscriptions.
        net.syronix.model.Publisher.subscribe(net.syronix.model.Publisher.PUMP_CALENDAR_ALERTS, this);
        net.syronix.model.Publisher.subscribe(net.syronix.model.Publisher.PUMP_CALENDAR_EVENTS, this);
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        net.syronix.model.Publisher.unsubscribe(net.syronix.model.Publisher.PUMP_CALENDAR_EVENTS, this);
        net.syronix.model.Publisher.unsubscribe(net.syronix.model.Publisher.PUMP_CALENDAR_ALERTS, this);

        // Finishing the mode leads to onDestroyActionMode, which clears the selection and
        // refreshes the UI.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        setTitleRes(R.string.alerts, R.drawable.action_bar_background_other);

        // The adapter is built only when alerts exist now; an empty start shows the empty view and
        // banner instead.
        if (Alert.getInstance().total() != 0) {
            adapter = new AlertsAdapter(true);
            showList();
        } else {
            showEmptyView();
        }

        analytics = new ShiftableMap();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The array is sized to the selection, e.g. 3 selected alerts give 3 event ids; an empty
        // selection passes an empty array.
        long[] alertIds = new long[selectedAlerts.size()];
        Iterator it = selectedAlerts.iterator();
        int count = 0;
        while (it.hasNext()) {
            CalendarAlert alert = (CalendarAlert)it.next();
            alertIds[count++] = alert.eventId;
        }

        Alert.getInstance().delAlert(alertIds);

        // Finishing the mode runs onDestroyActionMode, which clears selectedAlerts and refreshes
        // the list.
        if (mode != null) {
            mode.finish();
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Stored here so the adapter and updateUi treat the mode as active from its creation.
        actionMode = mode;
        if (menu == null) {
            return false;
        }

        // The only action in the mode, and onActionItemClicked deletes without checking which item
        // was pressed.
        MenuItem delete = menu.add(1, R.id.menu_delete_alerts, 0, R.string.delete);
        delete.setIcon(R.drawable.ic_action_mode_delete);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (mode != null) {
            mode.setTitle(R.string.alerts);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode before updateUi lets the adapter recount with the banner row
        // included again.
        actionMode = null;
        selectedAlerts.clear();

        updateUi();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        Object item = parent != null ? parent.getItemAtPosition(position) : null;

        // In action mode a tap toggles the alert in or out of the selection, and the title count
        // updates; banner rows are not CalendarAlert and are ignored.
        if (actionMode != null) {
            if (item instanceof CalendarAlert) {
                if (selectedAlerts.contains(item)) {
                    selectedAlerts.remove(item);
                } else {
                    selectedAlerts.add(item);
                }
                updateUi();
            }
        } else {
            // Outside action mode, details open only if the activity implements CalendarListener
            // and the calendar still holds the event.
            if (item instanceof CalendarAlert && activity instanceof CalendarListener) {
                CalendarAlert alert = (CalendarAlert) item;
                net.syronix.model.Calendar calendar = net.syronix.model.Calendar.Companion.getInstance();
                CalendarItem event = calendar.eventById(alert.eventId);
                if (event != null) {
                    ((CalendarListener) activity).openEventDetails(event);
                }
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        updateUi();

        boolean hasAlerts = Alert.getInstance().total() != 0;
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(hasAlerts);
        }

        return true;
    }

    private void showList() {
        // The standalone banner is hidden whenever the list shows, because the list has its own
        // banner row.
        binding.banner.setVisibility(View.GONE);
        binding.list.setAdapter(adapter);
        binding.list.setOnItemClickListener(this);
    }

    private void updateUi() {
        boolean hasAlerts = Alert.getInstance().total() != 0;

        if (hasAlerts) {
            binding.emptyView.setVisibility(View.GONE);
        } else {
            binding.emptyView.setVisibility(View.VISIBLE);
        }

        if (actionMode != null) {
            // An empty selection clears the title; otherwise the title shows the count, e.g. "2".
            if (selectedAlerts.size() == 0) {
                actionMode.setTitle(null);
            } else {
                actionMode.setTitle(String.valueOf(selectedAlerts.size()));
            }
        }

        if (adapter != null) {
            // Triggers the adapter's recount, which also switches between the list and the empty
            // view.
            adapter.notifyDataSetChanged();
        }

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(hasAlerts);
        }
    }

    private static void onAlertsPresent(AlertsFragment alertsFragment) {
        alertsFragment.showList();
    }

    private static void onAlertsEmpty(AlertsFragment alertsFragment) {
        alertsFragment.showEmptyView();
    }

    /**
     * Shows and refreshes the standalone banner, then after 100 ms reports it visible so it starts
     * displaying.
     */
    private void showEmptyView() {
        binding.emptyView.setVisibility(View.VISIBLE);
        binding.banner.setVisibility(View.VISIBLE);
        binding.banner.refresh();
        binding.banner.postDelayed(() -> refreshBanner(AlertsFragment.this), 100);
    }

    private static void refreshBanner(AlertsFragment alertsFragment) {
        alertsFragment.binding.banner.onWindowVisibilityChanged(View.VISIBLE);
    }

    private void beginSelection() {
        selectedAlerts.clear();
        // beginActionMode returns null with no host attached, which leaves selection mode off.
        actionMode = beginActionMode(this);
    }

    /**
     * Used for a recycled banner row; refreshBannerOnDelay does the same for a newly inflated one.
     */
    private static void refreshBannerOnShow(FintezaBannerView view) {
        view.onWindowVisibilityChanged(View.VISIBLE);
    }

    private static void refreshBannerOnDelay(FintezaBannerView view) {
        view.onWindowVisibilityChanged(View.VISIBLE);
    }
}
