/*
 * Shows the alerts held by the Alert singleton in a list and lets the user either open an alert's
 * event or select alerts and delete them together. The delete menu item starts an action mode.
 * While that mode is active, taps add or remove alerts in selectedAlerts, and the action item
 * passes their event ids to delAlert before finishing the mode. updateViews is the one refresh
 * point: it re-reads the count through the adapter, shows or hides the empty placeholder and
 * titles the action mode with the selection size. Publisher subscriptions held between onStart and
 * onStop route data changes into updateViews.
 */
package net.syronix.ui.fragment;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

import net.syronix.c.ViewIds;
import net.syronix.economiccalendar.R;
import net.syronix.model.Alert;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarAlert;
import net.syronix.model.CalendarItem;
import net.syronix.model.Publisher;
import net.syronix.ui.EventActionListener;
import net.syronix.ui.controls.AlertView;

public final class AlertsFragment extends BaseFragment implements AdapterView.OnItemClickListener, Publisher.PublishHandler, ActionMode.Callback {

    /**
     * An inner class rather than a static one, because binding a row reads actionMode and
     * selectedAlerts from this fragment.
     */
    private final AlertsAdapter adapter = new AlertsAdapter();
    /**
     * Membership uses CalendarAlert's equals and hashCode. The set is cleared whenever a delete
     * mode starts or ends.
     */
    private final HashSet<CalendarAlert> selectedAlerts = new HashSet<>();
    /**
     * Non-null only while delete mode is active. It decides what a tap does and whether rows draw
     * selection state.
     */
    private ActionMode actionMode;
    private HashMap<Integer, View> viewCache;

    public AlertsFragment() {
    }

    /**
     * notifyDataSetChanged must come first: the adapter's override refreshes its count from
     * total(), and the placeholder test reads that count. With 3 alerts selected the title becomes
     * "3"; with none it is cleared.
     */
    private void updateViews() {
        adapter.notifyDataSetChanged();
        final TextView empty = (TextView) findCachedView(ViewIds.placeholder);
        empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        if (actionMode != null) {
            if (selectedAlerts.size() == 0) {
                actionMode.setTitle(null);
            } else {
                actionMode.setTitle(String.valueOf(selectedAlerts.size()));
            }
        }
    }

    /**
     * Clearing first means a new mode never inherits earlier picks. actionMode stays null if there
     * is no host to start the mode.
     */
    private void startDeleteMode() {
        selectedAlerts.clear();
        actionMode = startActionMode(this);
    }

    // Publisher

    @Override
    public void Callback(final int cbType, final int period, final Object object) {
        // Any published change, whatever its type, period or payload, triggers a full refresh.
        updateViews();
    }

    // ActionMode.Callback

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        // The clicked item is not inspected, since the mode's only item is the delete entry added
        // in onCreateActionMode. One event id is collected per selected alert.
        final long[] selectedEvents = new long[selectedAlerts.size()];
        int i = 0;
        for (CalendarAlert alert : selectedAlerts) {
            selectedEvents[i++] = alert.eventId;
        }

        Alert.getInstance().delAlert(selectedEvents);
        // Finishing the mode runs onDestroyActionMode, which clears the selection and refreshes
        // the list.
        if (mode != null) {
            mode.finish();
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // Stored here as well, so actionMode is already set when onPrepareActionMode calls
        // updateViews, before startActionMode has returned.
        actionMode = mode;
        if (menu != null) {
            final MenuItem uiItem = menu.add(Menu.FIRST, R.id.menu_delete_alerts, 0, R.string.delete);
            uiItem.setIcon(R.drawable.ic_action_mode_delete);
            uiItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        // Returning false tells the framework not to start the mode.
        return false;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Cleared before updateViews so rows rebind without selection markers.
        actionMode = null;
        selectedAlerts.clear();
        updateViews();
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        updateViews();
        return true;
    }

    // Fragment

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Uses the same id as the action-mode item, which is how onOptionsItemSelected recognises
        // it.
        final MenuItem uiItem = menu.add(Menu.FIRST, R.id.menu_delete_alerts, 0, R.string.delete);
        uiItem.setIcon(R.drawable.ic_action_delete);
        uiItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setTitleRes(R.string.alerts);
        // Without this, onCreateOptionsMenu is not called and the delete entry never appears.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_alerts) {
            startDeleteMode();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Updates published while the fragment is stopped are missed, so the updateViews call
        // below catches up.
        Publisher.subscribe(Publisher.PUMP_CALENDAR_ALERTS, this);
        Publisher.subscribe(Publisher.PUMP_CALENDAR_EVENTS, this);
        updateViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_EVENTS, this);
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_ALERTS, this);
        // Ending the mode on stop keeps a selection from surviving when the user leaves the
        // screen.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is available by the time onViewCreated runs, so the lookup can succeed here.
        final ListView alertsList = (ListView) findCachedView(ViewIds.alerts_list);
        alertsList.setAdapter(adapter);
        alertsList.setOnItemClickListener(this);
    }

    // Views looked up by id are cached until the view hierarchy is destroyed
    public View findCachedView(final int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A failed lookup is stored as null, and get then returns null again, so a missing id is
        // searched afresh on every call.
        if (view == null) {
            final View root = getView();
            // Before the view exists or after it is destroyed, this returns null without caching
            // anything.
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
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy, so they must be dropped before a new
        // view is created.
        clearViewCache();
    }

    // AdapterView.OnItemClickListener

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Activity activity = getActivity();
        // getItemAtPosition goes through the adapter's getItem.
        final Object object = parent != null ? parent.getItemAtPosition(position) : null;
        if (actionMode != null) {
            // In delete mode, taps on anything other than a CalendarAlert are ignored, and a tap
            // on an alert toggles whether it is selected.
            if (!(object instanceof CalendarAlert)) {
                return ;
            }

            if (selectedAlerts.contains(object)) {
                selectedAlerts.remove(object);
            } else {
                selectedAlerts.add((CalendarAlert) object);
            }
            updateViews();
        } else if (object instanceof CalendarAlert && activity instanceof EventActionListener) {
            final CalendarItem eventItem = Calendar.Companion.getInstance().eventById(((CalendarAlert) object).eventId);
            if (eventItem != null) {
                ((EventActionListener) activity).onEventSelected(eventItem);
            }
        }
    }

    private final class AlertsAdapter extends BaseAdapter {

        private final Alert alerts;
        /**
         * Refreshed only in the notify methods, so getCount stays stable between notifications
         * even if total() changes.
         */
        private int count;

        public AlertsAdapter() {
            alerts = Alert.getInstance();
            count = alerts.total();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(final int position) {
            return alerts.alertByPosition(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(final int position, final View recycle, final ViewGroup parent) {
            final AlertView view;
            // A recycled row is reused only when it is an AlertView; otherwise a new one is built.
            if (recycle instanceof AlertView) {
                view = (AlertView) recycle;
            } else {
                view = new AlertView(parent.getContext());
            }

            final CalendarAlert alert = alerts.alertByPosition(position);
            view.setData(alert);
            view.setSelectionState(actionMode != null, selectedAlerts.contains(alert));
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            count = alerts.total();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            count = alerts.total();
            super.notifyDataSetInvalidated();
        }
    }
}
