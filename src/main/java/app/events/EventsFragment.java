/*
 * Shows the shared Calendar's events in a ListView paired with a DatePickerView and keeps the two
 * in step. onCreateView builds the binding, onViewCreated creates the CalendarFeedAdapter and
 * registers listeners, and onStart subscribes three Publisher handlers whose messages refresh the
 * list, reset it to the top, or jump to a found event. Scrolling or dragging at either end of the
 * list calls requestBack or requestFront on the Calendar and then refreshes the adapter. The first
 * visible event sets the picker's date. Picking a date sends findEvent a fresh request id. The
 * eventsVersion counter and the isIdle flag are the state these paths share.
 */
package app.events;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import app.feed.CalendarFeedAdapter;
import app.feed.CalendarListener;

import databinding.FragmentEventsBinding;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarItem;
import net.syronix.model.Publisher;
import net.syronix.ui.controls.DatePickerView;

/**
 * The fragment implements the list and picker listener interfaces itself, so onViewCreated passes
 * `this` to each setter instead of creating separate listener objects.
 */
public final class EventsFragment extends ToolbarFragment implements
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        View.OnTouchListener,
        DatePickerView.OnDateClickListener,
        DatePickerView.OnExpandListener,
        DatePickerView.OnScrollListener {

    /**
     * The Companion holds no members beyond its constructors, so this instance only exists to be
     * referenced.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Set in onCreateView. Every read goes through a null check that throws an
     * uninitialized-property exception, so touching it before onCreateView fails loudly.
     */
    private FragmentEventsBinding binding;
    /**
     * Created in onViewCreated and bound to the list there. onStart and every handler read it, so
     * those paths depend on onViewCreated having run first; an earlier read throws with the name
     * "mAdapter".
     */
    private CalendarFeedAdapter adapter;
    private LayoutInflater layoutInflater;
    /**
     * Stays null unless the host passed to onAttach implements CalendarListener. Filter and detail
     * requests are then dropped silently.
     */
    private CalendarListener listener;
    // Request id; cursor results carrying another id are ignored.
    private int eventsVersion;
    /**
     * The handlers are kept in final fields so the very same objects go to subscribe in onStart
     * and to unsubscribe in onStop. A new lambda at each call would not be a handler that was
     * registered.
     */
    private final Publisher.PublishHandler eventsHandler = (arg1, arg2, data) -> onEventsPublished(this, arg1, arg2, data);
    private final Publisher.PublishHandler filterHandler = (arg1, arg2, data) -> onFilterPublished(this, arg1, arg2, data);
    private final Publisher.PublishHandler cursorHandler = (arg1, arg2, data) -> onCursorPublished(this, arg1, arg2, data);
    /**
     * Starts true, so no paging happens until the list reports a scroll state other than idle.
     */
    private boolean isIdle = true;

    public EventsFragment() {
    }

    /**
     * The published arguments are ignored. The list is rebuilt from current data without moving
     * the scroll position or bumping eventsVersion.
     */
    private static final void onEventsPublished(EventsFragment fragment, int arg1, int arg2, Object data) {
        fragment.refreshEventList();
    }

    /**
     * A filter change lands here. Unlike an events update, it also moves the list back to its
     * first row.
     */
    private static final void onFilterPublished(EventsFragment fragment, int arg1, int arg2, Object data) {
        fragment.resetListToTop();
    }

    /**
     * The published arg1 carries the request id and arg2 the event index.
     */
    private static final void onCursorPublished(EventsFragment fragment, int version, int position, Object data) {
        fragment.scrollToCursorItem(version, position);
    }

    /**
     * Refreshes the adapter before updateEmptyState, which reads the adapter count and would
     * otherwise judge emptiness from stale data.
     */
    private final void refreshEventList() {
        CalendarFeedAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter = null;
        }
        adapter.refresh();
        updateEmptyState();
    }

    private final void resetListToTop() {
        // Bumping the id makes any cursor result still pending from an earlier date click stale.
        // If a click sent id 5 and the filter then changes to 6, a cursor message carrying 5 is
        // dropped by scrollToCursorItem.
        this.eventsVersion++;
        CalendarFeedAdapter adapter = this.adapter;
        FragmentEventsBinding fragmentEventsBinding = null;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter = null;
        }
        adapter.refresh();
        FragmentEventsBinding fragmentEventsBinding2 = this.binding;
        if (fragmentEventsBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding2 = null;
        }
        // A zero-distance smooth scroll ends any fling still running and reports the idle scroll
        // state. Without it, a running fling could carry the list away again after the jump below.
        fragmentEventsBinding2.list.smoothScrollBy(0, 0);

        FragmentEventsBinding fragmentEventsBinding3 = this.binding;
        if (fragmentEventsBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            fragmentEventsBinding = fragmentEventsBinding3;
        }
        // Row 0 is the first row of the refreshed data.
        fragmentEventsBinding.list.setSelection(0);
        updateEmptyState();
    }

    private final void scrollToCursorItem(int version, int position) {
        // A negative position is treated as no event found. For example, with eventsVersion at 7,
        // a message (6, 12) is ignored and (7, 12) goes ahead.
        if (position < 0 || version != this.eventsVersion) {
            return;
        }
        CalendarFeedAdapter adapter = this.adapter;
        FragmentEventsBinding fragmentEventsBinding4 = null;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter = null;
        }
        // Refreshing first makes getEvent look up the index in the same data the list will show.
        adapter.refresh();
        CalendarFeedAdapter adapter2 = this.adapter;
        if (adapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter2 = null;
        }
        CalendarItem item = adapter2.getEvent(position);
        // With no event at that index, both the picker and the list keep their state.
        if (item == null) {
            return;
        }
        FragmentEventsBinding fragmentEventsBinding = this.binding;
        if (fragmentEventsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding = null;
        }
        // The picker takes the found event's time before the list jumps. A later onScroll then
        // calls syncDateWithList from the new first row.
        fragmentEventsBinding.datePicker.setTime(item.time);
        FragmentEventsBinding fragmentEventsBinding2 = this.binding;
        if (fragmentEventsBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding2 = null;
        }
        fragmentEventsBinding2.list.smoothScrollBy(0, 0);
        CalendarFeedAdapter adapter3 = this.adapter;
        if (adapter3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter3 = null;
        }
        // The published index counts events, while setSelection needs a list row. syncDateWithList
        // shows that not every row is a CalendarItem, so the two numbers can differ.
        int listPosition = adapter3.positionOfEvent(position);
        FragmentEventsBinding fragmentEventsBinding3 = this.binding;
        if (fragmentEventsBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            fragmentEventsBinding4 = fragmentEventsBinding3;
        }
        fragmentEventsBinding4.list.setSelection(listPosition);
    }

    private final void updateEmptyState() {
        // Read before the adapter check, but only used on the empty branch below.
        boolean hasEvents = Calendar.Companion.getInstance().hasEvents();
        CalendarFeedAdapter calendarFeedAdapter = this.adapter;
        FragmentEventsBinding fragmentEventsBinding = null;
        if (calendarFeedAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            calendarFeedAdapter = null;
        }
        // With at least one row, both messages are hidden and the content shown, whatever
        // hasEvents says.
        if (calendarFeedAdapter.getCount() > 0) {
            FragmentEventsBinding fragmentEventsBinding2 = this.binding;
            if (fragmentEventsBinding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                fragmentEventsBinding2 = null;
            }
            fragmentEventsBinding2.noResultsView.setVisibility(View.INVISIBLE);
            FragmentEventsBinding fragmentEventsBinding3 = this.binding;
            if (fragmentEventsBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                fragmentEventsBinding3 = null;
            }
            fragmentEventsBinding3.noEventsView.setVisibility(View.INVISIBLE);
            FragmentEventsBinding fragmentEventsBinding4 = this.binding;
            if (fragmentEventsBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            } else {
                fragmentEventsBinding = fragmentEventsBinding4;
            }
            fragmentEventsBinding.content.setVisibility(View.VISIBLE);
            return;
        }
        FragmentEventsBinding fragmentEventsBinding5 = this.binding;
        if (fragmentEventsBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding5 = null;
        }
        // When the list is empty, the calendar's own hasEvents picks the message: noResultsView if
        // the calendar holds events, noEventsView if it holds none. INVISIBLE rather than GONE,
        // so the views keep their layout space.
        fragmentEventsBinding5.noResultsView.setVisibility(hasEvents ? View.VISIBLE : View.INVISIBLE);
        FragmentEventsBinding fragmentEventsBinding6 = this.binding;
        if (fragmentEventsBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding6 = null;
        }
        fragmentEventsBinding6.noEventsView.setVisibility(hasEvents ? View.INVISIBLE : View.VISIBLE);
        FragmentEventsBinding fragmentEventsBinding7 = this.binding;
        if (fragmentEventsBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            fragmentEventsBinding = fragmentEventsBinding7;
        }
        fragmentEventsBinding.content.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the picker's displayed time and its selection to the time of the first visible row. An
     * empty adapter, or a first row that is not an event, leaves the picker as it was.
     */
    private final void syncDateWithList() {
        CalendarFeedAdapter adapter = this.adapter;
        FragmentEventsBinding fragmentEventsBinding = null;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter = null;
        }
        // Guards getItem from being called on an empty adapter, as happens when onViewCreated
        // calls this right after creating the adapter.
        if (adapter.getCount() <= 0) {
            return;
        }
        FragmentEventsBinding fragmentEventsBinding3 = this.binding;
        if (fragmentEventsBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding3 = null;
        }
        int firstVisiblePosition = fragmentEventsBinding3.list.getFirstVisiblePosition();
        CalendarFeedAdapter adapter2 = this.adapter;
        if (adapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter2 = null;
        }
        // Rows that are not CalendarItem, such as the non-event rows the adapter may insert, are
        // skipped rather than cast.
        if (adapter2.getItem(firstVisiblePosition) instanceof CalendarItem) {
            CalendarFeedAdapter adapter3 = this.adapter;
            if (adapter3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                adapter3 = null;
            }
            CalendarItem item = (CalendarItem) adapter3.getItem(firstVisiblePosition);
            if (item != null) {
                FragmentEventsBinding fragmentEventsBinding4 = this.binding;
                if (fragmentEventsBinding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    fragmentEventsBinding4 = null;
                }
                fragmentEventsBinding4.datePicker.setTime(item.time);
                FragmentEventsBinding fragmentEventsBinding5 = this.binding;
                if (fragmentEventsBinding5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                } else {
                    fragmentEventsBinding = fragmentEventsBinding5;
                }
                // setTime and setSelection are both given the same time, so the picker's shown
                // date and its selected date stay equal.
                fragmentEventsBinding.datePicker.setSelection(item.time);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The menu_events resource supplies the menu_filter item handled in onOptionsItemSelected.
        // The menu only reaches here because onCreate calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_events, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Toolbar state is set on every view creation, so a recreated view shows the same title
        // and hides progress again.
        setProgressVisible(false);
        setTitleRes(R.string.events, R.drawable.action_bar_background_other);
        // attachToRoot is false. The returned root is attached by the fragment framework, not by
        // inflate.
        FragmentEventsBinding fragmentEventsBinding = FragmentEventsBinding.inflate(inflater, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(fragmentEventsBinding, "inflate(...)");
        this.binding = fragmentEventsBinding;
        this.layoutInflater = inflater;
        if (fragmentEventsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding = null;
        }
        LinearLayout root = fragmentEventsBinding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The filter item is reported as consumed even when no listener is attached. Any other
        // item is handed to the superclass.
        if (item.getItemId() == R.id.menu_filter) {
            CalendarListener calendarListener = this.listener;
            if (calendarListener != null) {
                calendarListener.showFilterSettings();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions exist only between onStart and onStop, so messages published while the
        // fragment is stopped are not delivered here.
        Publisher.subscribe(Publisher.PUMP_CALENDAR_EVENTS, this.eventsHandler);
        Publisher.subscribe(Publisher.PUMP_CALENDAR_FILTER, this.filterHandler);
        Publisher.subscribe(Publisher.PUMP_CALENDAR_CURSOR, this.cursorHandler);
        CalendarFeedAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter = null;
        }
        // This refresh catches up on any changes published while the handlers were unsubscribed.
        adapter.refresh();
        updateEmptyState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each call passes the same handler object that was subscribed in onStart.
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_EVENTS, this.eventsHandler);
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_FILTER, this.filterHandler);
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CURSOR, this.cursorHandler);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // A new adapter is made for each new view. With setRetainInstance, the retained fragment
        // still gets a fresh adapter bound to the fresh ListView after recreation.
        this.adapter = new CalendarFeedAdapter();
        FragmentEventsBinding fragmentEventsBinding = this.binding;
        FragmentEventsBinding fragmentEventsBinding8 = null;
        if (fragmentEventsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding = null;
        }
        ListView listView = fragmentEventsBinding.list;
        CalendarFeedAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            adapter = null;
        }
        listView.setAdapter(adapter);
        FragmentEventsBinding fragmentEventsBinding2 = this.binding;
        if (fragmentEventsBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding2 = null;
        }
        // Item clicks, scroll callbacks and touches on the list all come back to this fragment.
        fragmentEventsBinding2.list.setOnItemClickListener(this);
        FragmentEventsBinding fragmentEventsBinding3 = this.binding;
        if (fragmentEventsBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding3 = null;
        }
        fragmentEventsBinding3.list.setOnScrollListener(this);
        FragmentEventsBinding fragmentEventsBinding4 = this.binding;
        if (fragmentEventsBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding4 = null;
        }
        fragmentEventsBinding4.list.setOnTouchListener(this);
        FragmentEventsBinding fragmentEventsBinding5 = this.binding;
        if (fragmentEventsBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding5 = null;
        }
        fragmentEventsBinding5.datePicker.setOnClickListener(this);
        FragmentEventsBinding fragmentEventsBinding6 = this.binding;
        if (fragmentEventsBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding6 = null;
        }
        fragmentEventsBinding6.datePicker.setOnExpandListener(this);
        FragmentEventsBinding fragmentEventsBinding7 = this.binding;
        if (fragmentEventsBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            fragmentEventsBinding8 = fragmentEventsBinding7;
        }
        fragmentEventsBinding8.datePicker.setOnScrollListener(this);
        // Runs once the listeners are set. While the adapter is still empty, it returns without
        // changing the picker.
        syncDateWithList();
    }

    @Override
    public void onDateClick(DatePickerView view, long time) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Each click takes a new id. findEvent gets it, and only a cursor result bearing this
        // latest id is acted on in scrollToCursorItem.
        this.eventsVersion++;
        Calendar.Companion.getInstance().findEvent(this.eventsVersion, time);
    }

    @Override
    public void onExpand(DatePickerView view) {
        Intrinsics.checkNotNullParameter(view, "view");
    }

    @Override
    public void onScrolled(DatePickerView view) {
        Intrinsics.checkNotNullParameter(view, "view");
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The item is read through the AdapterView passed in, so a null view yields no item.
        Object itemAtPosition = adapterView != null ? adapterView.getItemAtPosition(position) : null;
        // Only event rows open details; clicks on other row types are ignored.
        if (itemAtPosition instanceof CalendarItem) {
            CalendarListener calendarListener = this.listener;
            if (calendarListener != null) {
                calendarListener.openEventDetails((CalendarItem) itemAtPosition);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging runs first, so the picker sync reads the first visible row after any rows were
        // prepended and the position was restored.
        handleScrollPaging(firstVisibleItem, visibleItemCount, totalItemCount);
        syncDateWithList();
    }

    // Requests more events when the list is being scrolled to either end.
    private final void handleScrollPaging(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging happens only while the list reports a non-idle scroll state. A zero-distance
        // smoothScrollBy in the reset paths reports idle and so stops it.
        if (this.isIdle) {
            return;
        }
        Calendar calendar = Calendar.Companion.getInstance();
        boolean atStart = firstVisibleItem == 0;
        // The end counts as reached when the visible rows reach the last row. For example, first
        // 12, visible 8 and total 20 gives 12 + 8 = 20. A list that fits on screen, such as first
        // 0, visible 5 and total 5, is at both ends and triggers both requests.
        boolean atEnd = (firstVisibleItem + visibleItemCount) == totalItemCount;
        if (atStart) {
            FragmentEventsBinding binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                binding = null;
            }
            int childCount = binding.list.getChildCount();
            int topOffset = 0;
            if (childCount > 0) {
                FragmentEventsBinding binding2 = this.binding;
                if (binding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    binding2 = null;
                }
                // The first child's Y is read before anything is prepended. It can be negative
                // when that row is partly scrolled off the top, and it becomes the offset for
                // setSelectionFromTop below.
                topOffset = (int) binding2.list.getChildAt(0).getY();
            }
            // The return value is the number of events added at the front. For example, 8 means
            // the old first event is now event 8.
            int prepended = calendar.requestBack(8);
            CalendarFeedAdapter adapter = this.adapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                adapter = null;
            }
            // The adapter's offset is advanced by the prepended count even when that count is
            // zero.
            adapter.advanceOffset(prepended);
            // With nothing prepended, the list is neither refreshed nor repositioned, so the
            // current scroll stays as it is.
            if (prepended > 0) {
                CalendarFeedAdapter adapter2 = this.adapter;
                if (adapter2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    adapter2 = null;
                }
                adapter2.refresh();
                FragmentEventsBinding fragmentEventsBinding = this.binding;
                if (fragmentEventsBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    fragmentEventsBinding = null;
                }
                // Keeps the row that was on top (the old first event, now event `prepended`) at the
                // same pixel offset after rows are added above it, banners among them included.
                fragmentEventsBinding.list.setSelectionFromTop(adapter2.positionOfEvent(prepended), topOffset);
            }
        }
        if (atEnd) {
            // The return value is not used here. The refresh runs whether or not anything was
            // appended.
            calendar.requestFront(8);
            CalendarFeedAdapter adapter3 = this.adapter;
            if (adapter3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                adapter3 = null;
            }
            adapter3.refresh();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The idle scroll state turns paging off in handleScrollPaging.
        this.isIdle = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A null event is let through to the list's own handling unchanged.
        if (event == null) {
            return false;
        }
        FragmentEventsBinding fragmentEventsBinding = this.binding;
        CalendarFeedAdapter calendarFeedAdapter = null;
        if (fragmentEventsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding = null;
        }
        int firstVisiblePosition = fragmentEventsBinding.list.getFirstVisiblePosition();
        FragmentEventsBinding fragmentEventsBinding2 = this.binding;
        if (fragmentEventsBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentEventsBinding2 = null;
        }
        // For example, first position 3 and last position 10 give a visible count of 10 - 3 + 1 =
        // 8.
        int visibleCount = fragmentEventsBinding2.list.getLastVisiblePosition() - firstVisiblePosition + 1;
        // ACTION_MASK masks out the pointer index. A move counts, so a drag also drives the
        // paging check.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            CalendarFeedAdapter adapter = this.adapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            } else {
                calendarFeedAdapter = adapter;
            }
            // The visible count passed here is last minus first position, plus one.
            handleScrollPaging(firstVisiblePosition, visibleCount, calendarFeedAdapter.getCount());
            // Returning false leaves the touch to the ListView, so its own scrolling and clicks
            // still work after the paging check.
            return false;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The host is only stored when it implements CalendarListener. Otherwise listener keeps
        // its previous value.
        if (context instanceof CalendarListener) {
            this.listener = (CalendarListener) context;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call, onCreateOptionsMenu would not be invoked and the filter item would
        // never appear.
        setHasOptionsMenu(true);
        // Keeping the instance across configuration changes preserves eventsVersion, isIdle and
        // listener. onCreateView and onViewCreated still rebuild the binding and the adapter.
        setRetainInstance(true);
    }

    public static final class Companion {

        /**
         * The marker argument is not read; this constructor only delegates to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
