/*
 * Shows a scrolling list of calendar events linked to a date picker, and loads more events while
 * the user drags toward either end of the list. Three publisher handlers are subscribed in onStart
 * and removed in onStop: one refreshes the adapter, one resets it after a filter change, and one
 * scrolls to an event found for a picked date. A date click increments mRequestId and passes it to
 * the calendar's findEvent. A cursor message is acted on only when its pump argument equals
 * mRequestId, so an outdated lookup is ignored. Views are looked up through getCachedView, whose
 * cache is cleared when the view is destroyed.
 */
package net.syronix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.HashMap;

import net.syronix.resources.ViewIds;
import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarItem;
import net.syronix.model.Publisher;
import net.syronix.tools.Format;
import net.syronix.ui.EventActionListener;
import net.syronix.ui.EventsAdapter;
import net.syronix.ui.controls.DatePickerView;

public final class EventsListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnTouchListener,
        DatePickerView.OnExpandListener, DatePickerView.OnDateClickListener,
        DatePickerView.OnPickerScrollListener {
    /**
     * Built in onCreateView from the attached activity and handed to the list in onViewCreated, so
     * it exists before any list callback can use it.
     */
    private EventsAdapter mAdapter;
    /**
     * Null when the host activity does not implement EventActionListener, and again after detach,
     * so each use is null-checked.
     */
    private EventActionListener mCallbacks;
    /**
     * While true, updateScrollState returns at once, so no loading happens until
     * onScrollStateChanged reports a non-idle state.
     */
    private boolean isScrollIdle = true;
    /**
     * Incremented by each date click and each filter reset; any cursor reply carrying an older
     * value is dropped in scrollToCursorItem.
     */
    private int mRequestId;
    private Activity mContext;
    private final Publisher.PublishHandler eventsHandler = new Publisher.PublishHandler() {
        @Override
        public void Callback(int pump, int id, Object data) {
            refreshAdapter();
        }
    };
    /**
     * A filter change resets the whole list and also invalidates any pending date lookup.
     */
    private final Publisher.PublishHandler filterHandler = new Publisher.PublishHandler() {
        @Override
        public void Callback(int pump, int id, Object data) {
            resetAdapter();
        }
    };
    /**
     * Receives the result of a date lookup; pump and id are passed through unchanged for the
     * staleness check.
     */
    private final Publisher.PublishHandler cursorHandler = new Publisher.PublishHandler() {
        @Override
        public void Callback(int pump, int id, Object data) {
            scrollToCursorItem(pump, id);
        }
    };

    static {
        new Companion();
    }

    public EventsListFragment() {
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The activity is kept even when it lacks the callbacks, because onAttach runs before
        // onCreateView and the adapter needs it as its context there.
        if (context instanceof EventActionListener) {
            mCallbacks = (EventActionListener) context;
        }
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The filter item is added in code; its id is the one onOptionsItemSelected matches to
        // open the filter settings.
        MenuItem menuItem = menu.add(Menu.FIRST, R.id.menu_filter, 0, R.string.filter_settings);
        menuItem.setIcon(R.drawable.ic_action_filter);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setNavigationVisible(false);
        // Without this call the fragment's onCreateOptionsMenu is not invoked and the filter item
        // never appears.
        setHasOptionsMenu(true);
        setTitleRes(R.string.events);
        View view = inflater.inflate(R.layout.fragment_events_list, container, false);
        mAdapter = new EventsAdapter(mContext);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_filter) {
            return super.onOptionsItemSelected(item);
        } else {
            if (mCallbacks != null) {
                mCallbacks.showFilterSettings();
            }
            // The filter item is reported as handled even when no callbacks are attached.
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // A null adapter view gives no item, and rows holding anything other than a CalendarItem
        // are ignored.
        Object item = adapterView != null ? adapterView.getItemAtPosition(position) : null;
        if (item instanceof CalendarItem) {
            if (mCallbacks != null) {
                mCallbacks.onEventSelected((CalendarItem) item);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // More events are requested first, then the picker follows whatever row is now first
        // visible.
        updateScrollState(firstVisibleItem, visibleItemCount, totalItemCount);
        syncPickerToFirstItem();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        isScrollIdle = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The raw scroll state is also forwarded to the adapter.
        mAdapter.setScrollState(scrollState);
    }

    private void refreshAdapter() {
        mAdapter.notifyDataSetChanged();
        updatePlaceholder();
    }

    private void resetAdapter() {
        // Bumping the id first makes any in-flight cursor reply stale before the list is rebuilt.
        mRequestId++;
        mAdapter.notifyDataSetInvalidated();
        ((ListView) getCachedView(ViewIds.events_list)).smoothScrollBy(0, 0);
        ((ListView) getCachedView(ViewIds.events_list)).setSelection(0);
        updatePlaceholder();
    }

    // Loads earlier events when the list reaches its top and later ones at its end.
    private void updateScrollState(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (isScrollIdle)
            return;
        Calendar calendar = Calendar.Companion.getInstance();
        boolean atTop = (firstVisibleItem == 0);
        // For example, first 10, visible 5, total 15 gives 15 == 15, so later events are
        // requested; when every row fits on screen, both atTop and atEnd hold.
        boolean atEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
        if (atTop) {
            // The pixel offset of the first child is kept so setSelectionFromTop can put row pos
            // at the same height, keeping the list from jumping when rows are inserted above;
            // nothing moves when pos is 0 or less.
            int top = 0;
            if (((ListView) getCachedView(ViewIds.events_list)).getChildCount() > 0) {
                View child = ((ListView) getCachedView(ViewIds.events_list)).getChildAt(0);
                top = (int) child.getY();
            }
            int pos = calendar.requestBack(8);
            if (pos > 0) {
                mAdapter.notifyDataSetChanged();
                ((ListView) getCachedView(ViewIds.events_list)).setSelectionFromTop(pos, top);
            }
        }
        if (atEnd) {
            calendar.requestFront(8);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void syncPickerToFirstItem() {
        // An empty adapter returns early, leaving the picker where it is.
        if (mAdapter.getCount() <= 0) {
            return;
        }
        int position = ((ListView) getCachedView(ViewIds.events_list)).getFirstVisiblePosition();
        // Only a CalendarItem at the first visible row moves the picker; both its shown time and
        // its selected date are set to that item's time.
        if (mAdapter.getItem(position) instanceof CalendarItem) {
            CalendarItem item = (CalendarItem) mAdapter.getItem(position);
            if (item == null) {
                return;
            }
            ((DatePickerView) getCachedView(ViewIds.date_picker)).setTime(item.time);
            ((DatePickerView) getCachedView(ViewIds.date_picker)).setSelection(item.time);
        }
    }

    private void scrollToCursorItem(int pump, int id) {
        // A negative id or a pump that differs from the current request id ends the method without
        // touching the list.
        if (id < 0 || pump != mRequestId) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        // If the adapter has no item for the id, nothing scrolls; otherwise the picker shows the
        // item's time and the list selects its position.
        CalendarItem calendarItem = mAdapter.findItem(id);
        if (calendarItem == null) {
            return;
        }
        ((DatePickerView) getCachedView(ViewIds.date_picker)).setTime(calendarItem.time);
        ((ListView) getCachedView(ViewIds.events_list)).smoothScrollBy(0, 0);
        int position = mAdapter.findPosition(id);
        ((ListView) getCachedView(ViewIds.events_list)).setSelection(position);
    }

    @Override
    public void onPickerScrolled(DatePickerView view) {
        updateMonthTitle(view);
    }

    @Override
    public void onDateClick(DatePickerView view, long selected) {
        // The id is incremented before findEvent so the reply can be matched against it in
        // scrollToCursorItem.
        mRequestId++;
        Calendar.Companion.getInstance().findEvent(mRequestId, selected);
    }

    private void updateMonthTitle(DatePickerView view) {
        int month = view.getMonth();
        int year = view.getYear();
        // The title is the picker's month and year, formatted separately and combined through the
        // month_year_format string.
        String title = getString(R.string.month_year_format, Format.Companion.month(month),
                Format.Companion.year(year));
        setTitle(title);
    }

    private void updatePlaceholder() {
        boolean hasEvents = Calendar.Companion.getInstance().hasEvents();
        // With no rows: the placeholder image is shown if the calendar has events, otherwise the
        // loader; the content frame is hidden. With rows, only the content frame is visible.
        if (mAdapter.getCount() <= 0) {
            ((ImageView) getCachedView(ViewIds.placeholder)).setVisibility(
                    hasEvents ? View.VISIBLE : View.INVISIBLE);
            ((ProgressBar) getCachedView(ViewIds.loader)).setVisibility(
                    hasEvents ? View.INVISIBLE : View.VISIBLE);
            ((FrameLayout) getCachedView(ViewIds.content)).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) getCachedView(ViewIds.placeholder)).setVisibility(View.INVISIBLE);
            ((ProgressBar) getCachedView(ViewIds.loader)).setVisibility(View.INVISIBLE);
            ((FrameLayout) getCachedView(ViewIds.content)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are set here rather than in onCreateView because getCachedView needs getView,
        // which is non-null only after onCreateView has returned.
        super.onViewCreated(view, savedInstanceState);
        ((ListView) getCachedView(ViewIds.events_list)).setAdapter(mAdapter);
        ((ListView) getCachedView(ViewIds.events_list)).setOnItemClickListener(this);
        ((ListView) getCachedView(ViewIds.events_list)).setOnScrollListener(this);
        ((ListView) getCachedView(ViewIds.events_list)).setOnTouchListener(this);
        ((DatePickerView) getCachedView(ViewIds.date_picker)).setOnClickListener(this);
        ((DatePickerView) getCachedView(ViewIds.date_picker)).setOnExpandListener(this);
        ((DatePickerView) getCachedView(ViewIds.date_picker)).setOnScrollListener(this);
        // Sets the picker from the first visible row as soon as the list is attached.
        syncPickerToFirstItem();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handlers are only subscribed between onStart and onStop, so the adapter and placeholder
        // are refreshed right after subscribing to pick up changes made meanwhile.
        Publisher.subscribe(Publisher.PUMP_CALENDAR_EVENTS, eventsHandler);
        Publisher.subscribe(Publisher.PUMP_CALENDAR_FILTER, filterHandler);
        Publisher.subscribe(Publisher.PUMP_CALENDAR_CURSOR, cursorHandler);
        mAdapter.notifyDataSetChanged();
        updatePlaceholder();
        updateMonthTitle((DatePickerView) getCachedView(ViewIds.date_picker));
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_EVENTS, eventsHandler);
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_FILTER, filterHandler);
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CURSOR, cursorHandler);
    }

    @Override
    public void onPickerExpanded(DatePickerView view) {
        updateMonthTitle(view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A null event is passed on unhandled.
        if (event == null) {
            return false;
        }
        int first = ((ListView) getCachedView(ViewIds.events_list)).getFirstVisiblePosition();
        int last = ((ListView) getCachedView(ViewIds.events_list)).getLastVisiblePosition();
        // This is last minus first plus one. For example, first 3 and last 7 give 5.
        int count = last - first + 1;

        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Only drag moves trigger loading; returning false leaves the touch to the list's own
        // scrolling.
        if (actionCode == MotionEvent.ACTION_MOVE) {
            updateScrollState(first, count, mAdapter.getCount());
        }
        return false;
    }



    /**
     * Maps a view id to its found view; created on first lookup.
     */
    private HashMap viewCache4;

    /**
     * Returns null while no view exists. A null findViewById result is stored, but since a null
     * get counts as a miss, that id is searched again on the next call.
     */
    public View getCachedView(int viewId) {
        View v;
        if (viewCache4 == null) viewCache4 = new HashMap();
        if ((v = (View) viewCache4.get(viewId)) == null) {
            v = getView();
            if (v == null) return null;
            v = v.findViewById(viewId);
            viewCache4.put(viewId, v);
        }
        return v;
    }

    @Override
    public void clearViewCache() {
        if (viewCache4 != null) viewCache4.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing keeps a recreated view from being served stale views from the destroyed
        // hierarchy.
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
