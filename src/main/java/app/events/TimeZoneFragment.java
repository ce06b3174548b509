/*
 * Lists time zones the user can pick for the calendar. The first row stands for the device's
 * system zone, and the remaining rows are available zones sorted by current offset, then by
 * English name. onViewCreated runs setupContent, which calls loadTimeZones to fill the shared
 * items list and selectedIndex before setupRecyclerView hands that same list to the adapter and
 * scrolls to the chosen row. Tapping a row stores its zone in the Calendar instance, records in
 * CalendarPreferences whether it differs from the system zone, and navigates back. The binding
 * must be set in onCreateView before any getBinding call.
 */
package app.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.CalendarPreferences;
import app.calendar.DateFormatter;

import kotlin.text.Regex;

import databinding.SelectTimeZoneBinding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;

public final class TimeZoneFragment extends ToolbarFragment {
    private final int titleRes = R.string.select_time_zone;
    private final int layoutRes = R.layout.fragment_select_time_zone;
    /**
     * Shared by reference with the adapter through setItems, so loadTimeZones must finish before
     * the list is shown.
     */
    private final List items = new ArrayList();
    /**
     * Index in items of the row to scroll to; it stays 0, the system row, unless a changed zone is
     * found.
     */
    private int selectedIndex;
    private TimeZoneAdapter adapter;
    public SelectTimeZoneBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        SelectTimeZoneBinding inflated = SelectTimeZoneBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(...)");
        // getBinding throws until this runs, so it must precede every view access.
        setBinding(inflated);
        LinearLayout root = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        setupContent();
    }

    /**
     * The order matters: items and selectedIndex are computed before the recycler view reads them.
     */
    private final void setupContent() {
        setTitleRes(this.titleRes, R.drawable.action_bar_background_other);
        loadTimeZones();
        setupRecyclerView();
    }

    private final void setupRecyclerView() {
        this.adapter = new TimeZoneAdapter();
        // The listener must be set before any holder is created, because onCreateViewHolder throws
        // without it.
        this.adapter.setListener(item -> onZoneSelected(this, (TimeZoneItem) item));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBinding().list.getContext());
        getBinding().list.setLayoutManager(layoutManager);

        TimeZoneAdapter timeZoneAdapter2 = null;
        RecyclerView recyclerView = getBinding().list;

        TimeZoneAdapter timeZoneAdapter3 = this.adapter;
        if (timeZoneAdapter3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            timeZoneAdapter3 = null;
        }
        recyclerView.setAdapter(timeZoneAdapter3);

        TimeZoneAdapter timeZoneAdapter4 = this.adapter;
        if (timeZoneAdapter4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        } else {
            timeZoneAdapter2 = timeZoneAdapter4;
        }
        timeZoneAdapter2.setItems(this.items);
        // The list scrolls so the checked zone is in view when the screen opens.
        getBinding().list.scrollToPosition(this.selectedIndex);

        int orientation = layoutManager.getOrientation();
        DividerItemDecoration decoration = new DividerItemDecoration(getBinding().list.getContext(), orientation);
        getBinding().list.addItemDecoration(decoration);
    }

    /**
     * Returns Unit so the method can serve as the adapter's Function1 listener.
     */
    private static final Unit onZoneSelected(TimeZoneFragment fragment, TimeZoneItem entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        fragment.applyTimeZone(entity);
        return Unit.INSTANCE;
    }

    // Lists zones sorted by current offset, skipping repeated names and bare GMT offset names.
    private final void loadTimeZones() {
        // A view made again after the back stack fills the list anew.
        this.items.clear();
        this.selectedIndex = 0;
        // The zone the calendar currently uses; a row is matched against it only when the user has
        // changed it away from the system zone.
        TimeZone activeTimeZone = Calendar.Companion.getInstance().timeZone();
        Date currentDate = new Date();
        // Used with matches, which requires the whole title to fit, so only bare names such as
        // GMT+05:30 are dropped.
        Regex offsetPattern = new Regex("GMT[+-]{1}[0-9]{2}:[0-9]{2}");
        String[] ids = TimeZone.getAvailableIDs();
        Intrinsics.checkNotNull(ids);
        // After sorting, zones with the same offset and name sit together, so comparing with the
        // previous kept title removes repeats.
        ArraysKt.sortWith(ids, new TimeZoneComparator());
        boolean timeZoneChanged = CalendarPreferences.INSTANCE.isTimeZoneChanged();
        TimeZone systemTimeZone = TimeZone.getDefault();
        String deviceTZOffset = DateFormatter.INSTANCE.getTimeZoneName();
        Intrinsics.checkNotNull(systemTimeZone);
        String systemTitle = getResources().getString(R.string.system_language);
        Intrinsics.checkNotNullExpressionValue(systemTitle, "getString(...)");
        // The system row is checked when the zone was never changed, and is flagged system so that
        // choosing it resets the changed preference.
        TimeZoneItem systemItem = new TimeZoneItem(systemTimeZone, systemTitle, deviceTZOffset, !timeZoneChanged, true);
        this.items.add(systemItem);
        Intrinsics.checkNotNull(ids);
        String lastTitle = null;
        for (String zoneId : ids) {
            TimeZone timezone = TimeZone.getTimeZone(zoneId);
            // The long name follows the zone's daylight state right now, so a zone in summer time
            // shows its daylight name.
            boolean insideDaylight = timezone.inDaylightTime(currentDate);
            String title = timezone.getDisplayName(insideDaylight, TimeZone.LONG, Locale.getDefault());
            // lastTitle only advances when a row is added, so a skipped GMT-style title does not
            // affect the repeat check.
            if (lastTitle == null || !lastTitle.equals(title)) {
                Intrinsics.checkNotNull(title);
                if (!offsetPattern.matches(title)) {
                    String abbrTitle = timezone.getDisplayName(insideDaylight, TimeZone.SHORT, Locale.getDefault());
                    Intrinsics.checkNotNullExpressionValue(abbrTitle, "getDisplayName(...)");
                    // If the active zone's entry is dropped as a repeat, no row is checked and the
                    // list stays at the top.
                    boolean selected = Intrinsics.areEqual(zoneId, activeTimeZone.getID()) && timeZoneChanged;
                    if (selected) {
                        // Taken before the add, so this is the new row's index; for example, with
                        // the system row and 10 zones already listed, it is 11.
                        this.selectedIndex = this.items.size();
                    }
                    Intrinsics.checkNotNull(timezone);
                    TimeZoneItem zoneItem = new TimeZoneItem(timezone, title, abbrTitle, selected, false);
                    this.items.add(zoneItem);
                    lastTitle = title;
                }
            }
        }
    }

    private final void applyTimeZone(TimeZoneItem item) {
        // The system row carries TimeZone.getDefault() from load time, and choosing it clears the
        // changed flag.
        Calendar.Companion.getInstance().setTimeZone(item.getTimeZone());
        CalendarPreferences.INSTANCE.setTimeZoneChanged(!item.isSystem());
        navigateBack();
    }

    /**
     * Offset in effect now; for example, a raw offset of 3600000 ms with 3600000 ms of daylight
     * savings gives 7200000 in summer.
     */
    private final int computeOffset(TimeZone timeZone) {
        int rawOffsetMillis = timeZone.getRawOffset();
        int dstMillis = 0;
        if (timeZone.inDaylightTime(new Date())) {
            dstMillis = timeZone.getDSTSavings();
        }
        return rawOffsetMillis + dstMillis;
    }

    /**
     * Throws through Intrinsics while the binding is unset, so the null return is never reached.
     */
    public final SelectTimeZoneBinding getBinding() {
        SelectTimeZoneBinding selectTimeZoneBinding = this.binding;
        if (selectTimeZoneBinding != null) {
            return selectTimeZoneBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final void setBinding(SelectTimeZoneBinding selectTimeZoneBinding) {
        Intrinsics.checkNotNullParameter(selectTimeZoneBinding, "<set-?>");
        this.binding = selectTimeZoneBinding;
    }

    /**
     * An inner class because it needs the fragment's computeOffset.
     */
    private final class TimeZoneComparator implements Comparator<String> {
        @Override
        public final int compare(String first, String second) {
            return compareZones(first, second);
        }

        public TimeZoneComparator() {
        }

        /**
         * Orders by current offset, then by English standard-time long name; for example, two
         * zones at +1 hour are ordered alphabetically.
         */
        public int compareZones(String leftId, String rightId) {
            TimeZone left = TimeZone.getTimeZone(leftId);
            TimeZone right = TimeZone.getTimeZone(rightId);
            int leftOffset = TimeZoneFragment.this.computeOffset(left);
            int rightOffset = TimeZoneFragment.this.computeOffset(right);
            if (leftOffset < rightOffset) {
                return -1;
            }
            if (leftOffset > rightOffset) {
                return 1;
            }
            Locale locale = Locale.ENGLISH;
            String leftTitle = left.getDisplayName(false, TimeZone.LONG, locale);
            String rightTitle = right.getDisplayName(false, TimeZone.LONG, locale);
            Intrinsics.checkNotNull(rightTitle);
            return leftTitle.compareTo(rightTitle);
        }
    }

    private final class TimeZoneAdapter extends RecyclerView.Adapter {
        private List items;
        private Function1 listener;
        private final int itemLayoutRes = R.layout.record_time_zone_view;

        public TimeZoneAdapter() {
        }

        /**
         * The list is stored without copying, so later changes to the fragment's items show after
         * a notify.
         */
        public final void setItems(List items) {
            Intrinsics.checkNotNullParameter(items, "items");
            this.items = items;
            notifyDataSetChanged();
        }

        public final void setListener(Function1 listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            List list = this.items;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("items");
                list = null;
            }
            return list.size();
        }

        @Override
        public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(this.itemLayoutRes, parent, false);
            Intrinsics.checkNotNull(view);
            Function1 listener2 = this.listener;
            if (listener2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("listener");
                listener2 = null;
            }
            return new TimeZoneViewHolder(view, listener2);
        }

        public void bindItem(TimeZoneViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            View itemView = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            List list = this.items;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("items");
                list = null;
            }
            holder.bind(itemView, (TimeZoneItem) list.get(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TimeZoneViewHolder) holder, position);
        }

        public final class TimeZoneViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView descriptionView;
            private ImageView checkView;
            private final Function1 listener;

            private static final void onItemClick(TimeZoneViewHolder holder, TimeZoneItem item, View view) {
                holder.listener.invoke(item);
            }

            /**
             * Views are looked up on every bind, and the click listener is replaced so it always
             * carries the item now bound.
             */
            public final void bind(View view, TimeZoneItem item) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(item, "item");
                View findView = view.findViewById(R.id.title);
                Intrinsics.checkNotNullExpressionValue(findView, "findViewById(...)");
                this.titleView = (TextView) findView;
                View findView2 = view.findViewById(R.id.description);
                Intrinsics.checkNotNullExpressionValue(findView2, "findViewById(...)");
                this.descriptionView = (TextView) findView2;
                View findView3 = view.findViewById(R.id.check);
                Intrinsics.checkNotNullExpressionValue(findView3, "findViewById(...)");
                this.checkView = (ImageView) findView3;
                TextView textView = this.titleView;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("title");
                    textView = null;
                }
                textView.setText(item.getTitle());
                TextView textView2 = this.descriptionView;
                if (textView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("description");
                    textView2 = null;
                }
                textView2.setText(item.getDescription());
                ImageView imageView = this.checkView;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("check");
                    imageView = null;
                }
                // Only the selected row shows the check mark; selection is fixed when the items
                // are built.
                imageView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                view.setOnClickListener(v -> {
                    onItemClick(this, item, v);
                });
            }

            public TimeZoneViewHolder(View view, Function1 listener) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "itemView");
                Intrinsics.checkNotNullParameter(listener, "listener");
                this.listener = listener;
            }
        }
    }

    /**
     * Immutable row data; a changed selection needs the list rebuilt by loadTimeZones.
     */
    private final class TimeZoneItem {
        private final TimeZone timeZone;
        private final String title;
        private final String description;
        private final boolean selected;
        private final boolean system;
        public TimeZoneItem(TimeZone timeZone, String title, String description, boolean selected, boolean system) {
            Intrinsics.checkNotNullParameter(timeZone, "timeZone");
            Intrinsics.checkNotNullParameter(title, "title");
            Intrinsics.checkNotNullParameter(description, "description");
            this.timeZone = timeZone;
            this.title = title;
            this.description = description;
            this.selected = selected;
            this.system = system;
        }

        public final String getDescription() {
            return this.description;
        }

        public final TimeZone getTimeZone() {
            return this.timeZone;
        }

        public final String getTitle() {
            return this.title;
        }

        public final boolean isSystem() {
            return this.system;
        }

        public final boolean isSelected() {
            return this.selected;
        }
    }
}
