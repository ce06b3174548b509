/*
 * Shows a two-group expandable list of calendar filters: four importance rows backed by a bit mask
 * and one row per country backed by a list of disabled country ids, both held by the shared
 * Calendar instance. The fragment inflates the binding in onCreateView, then attaches a
 * FilterAdapter in onViewCreated and expands every group. Tapping a row or a group's select-all
 * button changes the Calendar state, then runs ImportanceSyncer. The adapter listens on Publisher
 * for filter changes, which redraw it, and for received countries, which load them if they were
 * missing. onDestroyView releases the filter subscription.
 */
package app.events;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.calendar.CountryFlags;
import app.calendar.RegionCodes;

import databinding.FilterSettingsBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarCountry;
import net.syronix.model.CalendarItem;
import net.syronix.model.Publisher;

import widget.calendar.ImportanceSyncer;

public final class FilterSettingsFragment extends ToolbarFragment {
	private FilterSettingsBinding binding;

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(inflater, "inflater");
		// The title is set before inflating, so the toolbar is updated even while the view is
		// being built.
		setTitleRes(R.string.filter_settings, R.drawable.action_bar_background_other);

		FilterSettingsBinding b = FilterSettingsBinding.inflate(inflater, container, false);
		Intrinsics.checkNotNullExpressionValue(b, "inflate(...)");
		this.binding = b;
		if (b == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			b = null;
		}
		return b.getRoot();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(view, "view");
		super.onViewCreated(view, savedInstanceState);

		Context context = requireContext();
		Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
		// The constructor subscribes to Publisher and loads countries, so each created view gets a
		// fresh adapter with its own subscription, released in onDestroyView.
		FilterAdapter adapter = new FilterAdapter(context);
		FilterSettingsBinding b = this.binding;
		FilterSettingsBinding filterSettingsBinding;
		if (b == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			filterSettingsBinding = null;
		} else {
			filterSettingsBinding = b;
		}
		filterSettingsBinding.list.setAdapter(adapter);
		FilterSettingsBinding b2 = this.binding;
		if (b2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			b2 = null;
		}
		// Child clicks go to the adapter through handleChildClick, which consumes every click.
		b2.list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> handleChildClick(adapter, parent, v, groupPosition, childPosition, id));
		// Both groups start expanded; getGroupCount is fixed at 2, so indexes 0 and 1 are
		// expanded.
		int groupCount = adapter.getGroupCount();
		for (int index = 0; index < groupCount; index++) {
			FilterSettingsBinding b3 = this.binding;
			if (b3 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				b3 = null;
			}
			b3.list.expandGroup(index);
		}
	}

	@Override
	public void onDestroyView() {
		// The adapter's filter handler goes with its view; the next view's adapter subscribes anew.
		FilterAdapter adapter = (FilterAdapter) this.binding.list.getExpandableListAdapter();
		// Only the filter handler is released here; the countries handler is released by
		// loadCountries once countries are available.
		Publisher.unsubscribe(Publisher.PUMP_CALENDAR_FILTER, adapter.filterHandler);
		super.onDestroyView();
	}

	/**
	 * Rows hold no state of their own: each bind reads the importance mask and the disabled
	 * countries from Calendar, so a plain notifyDataSetChanged redraws the current filter. Group 0
	 * is importance and group 1 is countries.
	 */
	static final class FilterAdapter extends BaseExpandableListAdapter {

		private final Context context;

		/**
		 * Kept as a field so the same handler reference can be passed to unsubscribe.
		 */
		private final Publisher.PublishHandler filterHandler;

		private final Publisher.PublishHandler countriesHandler;

		private final Calendar calendar;
		/**
		 * Empty until loadCountries finds countries, so the country group shows no rows in the
		 * meantime.
		 */
		private CalendarCountry[] countries;
		/**
		 * Order matches the row positions that ImportanceBits maps to mask bits.
		 */
		private final Integer[] importanceLabels;
		public static final ImportanceBits importanceBits = new ImportanceBits();

		// Row 0 (high importance) is bit 3 of the mask, row 3 (holidays) is bit 0.
		public static final class ImportanceBits {
			private ImportanceBits() {
			}

			/**
			 * Positions 0 to 3 give 8, 4, 2 and 1, which together make 15, the full mask used by
			 * toggleAllImportance; for example, position 2 gives 1 << 1 = 2.
			 */
			public final int bitFor(int position) {
				return 1 << (3 - position);
			}

			public final boolean isBitSet(int mask, int position) {
				return (mask & bitFor(position)) != 0;
			}
		}

		public FilterAdapter(Context context) {
			super();
			Intrinsics.checkNotNullParameter(context, "context");
			this.context = context;
			this.countries = new CalendarCountry[0];
			this.filterHandler = (arg1, arg2, data) -> {
				onFilterChanged(this, arg1, arg2, data);
			};
			this.countriesHandler = (arg1, arg2, data) -> {
				onCountriesReceived(this, arg1, arg2, data);
			};
			// The calendar field is assigned after this subscription, so onFilterChanged only
			// notifies the list and never reads calendar itself.
			Publisher.subscribe(Publisher.PUMP_CALENDAR_FILTER, this.filterHandler);
			this.calendar = Calendar.Companion.getInstance();
			this.importanceLabels = new Integer[]{
					R.string.importance_high,
					R.string.importance_mid,
					R.string.importance_low,
					R.string.importance_holiday
			};
			// Subscribing before the first load means that, if Calendar has no countries yet, a
			// later publication calls loadCountries(true); if countries are already there,
			// loadCountries drops this subscription at once.
			Publisher.subscribe(Publisher.PUMP_COUNTRIES_RECEIVED, countriesHandler);
			// No notify is needed here because the adapter is not yet attached to a list.
			loadCountries(false);
		}

		private static final void onFilterChanged(FilterAdapter adapter, int arg1, int arg2, Object data) {
			adapter.notifyDataSetChanged();
		}

		private static final void onCountriesReceived(FilterAdapter adapter, int arg1, int arg2, Object data) {
			adapter.loadCountries(true);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Rows are bound by position, so placeholder objects are returned for children and
			// groups, and ids are not stable.
			return new Object();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Intrinsics.checkNotNull(parent);
			Context context = parent.getContext();
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, R.layout.record_settings_checkbox, null);
			}
			view.findViewById(R.id.hint_box).setVisibility(View.GONE);
			view.findViewById(R.id.navigate_icon).setVisibility(View.GONE);
			view.findViewById(R.id.left_graphics).setVisibility(View.VISIBLE);
			if (groupPosition == 0) {
				Intrinsics.checkNotNull(view);
				return bindImportanceRow(view, childPosition);
			} else if (groupPosition == 1) {
				Intrinsics.checkNotNull(view);
				return bindCountryRow(view, childPosition);
			} else {
				Intrinsics.checkNotNull(view);
				return view;
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group other than 0 reports the country count; only groups 0 and 1 exist.
			return groupPosition == 0 ? this.importanceLabels.length : this.countries.length;
		}

		private final View bindImportanceRow(View view, int position) {
			TextView title = view.findViewById(R.id.title);
			// A row is checked when its bit is set in the current mask.
			title.setText(this.importanceLabels[position].intValue());
			int mask = this.calendar.getImportanceMask();
			CheckBox check = view.findViewById(R.id.check);
			check.setChecked(importanceBits.isBitSet(mask, position));
			// Maps the row to a CalendarItem importance level; holidays get no tint.
			int importance = position != 0 ? position != 1 ? position != 2 ? 0 : 1 : 2 : 3;
			ImageView leftGraphics = view.findViewById(R.id.left_graphics);
			// Country rows set an image here, so it is cleared and only the tinted back_mark
			// background is shown.
			leftGraphics.setImageDrawable(null);
			leftGraphics.setBackgroundResource(R.drawable.back_mark);
			// Row 3 maps to 0, and its tint is cleared so a recycled view does not keep an earlier
			// row's colour; for example, row 0 maps to level 3.
			if (importance != 0) {
				leftGraphics.setBackgroundTintList(ColorStateList.valueOf(CalendarItem.getImportanceColor(view.getResources(), (byte)importance, false)));
			} else {
				leftGraphics.setBackgroundTintList(null);
			}
			return view;
		}

		private final View bindCountryRow(View view, int position) {
			CalendarCountry country = this.countries[position];
			TextView title = view.findViewById(R.id.title);
			// country_code holds the localized name written by loadCountries, not the raw code.
			title.setText(country.country_code);
			int[] disabledCountries = this.calendar.getDisabledCountries();
			CheckBox check = view.findViewById(R.id.check);
			// A checked box means the country is enabled: it is unchecked only when its id is in
			// the disabled list.
			check.setChecked(!ArraysKt.contains(disabledCountries, country.country_id));
			ImageView leftGraphics = view.findViewById(R.id.left_graphics);
			leftGraphics.setImageResource(CountryFlags.INSTANCE.getFlagResource(country.country_id));
			// The importance rows' back_mark background and tint are removed so only the flag
			// shows.
			leftGraphics.setBackground(null);
			leftGraphics.setBackgroundTintList(null);
			return view;
		}

		public final Context getContext() {
			return this.context;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return new Object();
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				Intrinsics.checkNotNull(parent);
				view = View.inflate(parent.getContext(), R.layout.record_list_title, null);
			}
			// Header views are recycled too, so the select-all listener is set again on each bind
			// to match the group.
			Button selectAll = view.findViewById(R.id.select_all);
			if (groupPosition == 0) {
				TextView title = view.findViewById(R.id.title);
				title.setText(R.string.importance_alt);
				selectAll.setVisibility(View.VISIBLE);
				selectAll.setOnClickListener(v -> {
					onImportanceSelectAll(this, v);
				});
			} else if (groupPosition == 1) {
				TextView title2 = view.findViewById(R.id.title);
				title2.setText(R.string.country_alt);
				selectAll.setVisibility(View.VISIBLE);
				selectAll.setOnClickListener(v -> {
					onCountrySelectAll(this, v);
				});
			}
			Intrinsics.checkNotNull(view);
			return view;
		}
		private static final void onImportanceSelectAll(FilterAdapter adapter, View it) {
			adapter.toggleAllImportance();
		}
		private static final void onCountrySelectAll(FilterAdapter adapter, View it) {
			adapter.toggleAllCountries();
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Clicks in any group other than 0 or 1 are ignored.
		 */
		public final void onChildClicked(int groupPosition, int childPosition) {
			if (groupPosition == 0) {
				toggleImportance(childPosition);
			} else if (groupPosition == 1) {
				toggleCountry(childPosition);
			}
		}

		/**
		 * Flips one bit and saves it; for example, mask 15 at position 1 clears bit 4, leaving 11.
		 * No notifyDataSetChanged is called here; the list refreshes when PUMP_CALENDAR_FILTER is
		 * published.
		 */
		public final void toggleImportance(int position) {
			int mask = this.calendar.getImportanceMask();
			int bit = importanceBits.bitFor(position);
			mask = (mask & bit) == 0 ? (mask | bit) : (mask & ~bit);
			this.calendar.setImportanceMask(mask);
			new ImportanceSyncer().sync(this.context);
		}

		public final void toggleAllImportance() {
			// Only a full mask of 15 is cleared to 0; any partial mask, such as 7, becomes 15.
			if (this.calendar.getImportanceMask() == 15) {
				this.calendar.setImportanceMask(0);
			} else {
				this.calendar.setImportanceMask(15);
			}
			new ImportanceSyncer().sync(this.context);
		}

		/**
		 * When Calendar has no countries yet, the current array and the countries subscription are
		 * kept. The notify still runs if requested.
		 */
		private final void loadCountries(boolean notifyAfterLoad) {
			CalendarCountry[] list = this.calendar.getCountries();
			if (list != null) {
				// Replaces country names with the system's localized display names.
				var localizer = new Object() {
					private final HashMap countryNames = new HashMap();
					private final int euId;
					private final int worldId;
					{
						String[] isoCountries = Locale.getISOCountries();
						Intrinsics.checkNotNullExpressionValue(isoCountries, "getISOCountries(...)");
						for (String code : isoCountries) {
							Locale locale = new Locale("", code);
							this.countryNames.put(locale.getCountry(), locale.getDisplayCountry());
						}
						this.euId = RegionCodes.Region.EU.id;
						this.worldId = RegionCodes.Region.WW.id;
					}

					public final CalendarCountry localize(CalendarCountry item) {
						Intrinsics.checkNotNullParameter(item, "item");
						int countryId = item.country_id;
						// The EU and world regions take string resources; other countries are
						// looked up by alpha code. If there is no match, the existing country_code
						// is kept, so localizing twice leaves a name unchanged.
						String replacement = countryId == this.euId ?
								FilterAdapter.this.getContext().getString(R.string.country_eu) :
								countryId == this.worldId ?
										FilterAdapter.this.getContext().getString(R.string.all_world) :
										(String) this.countryNames.get(item.country_alpha_code);
						if (replacement == null) {
							replacement = item.country_code;
						}
						item.country_code = replacement;
						return item;
					}
				};
				Collection collection = new ArrayList(list.length);
				for (CalendarCountry item : list) {
					collection.add(localizer.localize(item));
				}
				List countryList = (List) collection;
				// This sorts by the localized names, because localize has already overwritten
				// country_code.
				countryList = CollectionsKt.sortedWith(countryList, new CountryNameComparator());
				// The list is made mutable because moveWorldToEnd removes and re-adds an element.
				countryList = CollectionsKt.toMutableList(countryList);
				countryList = moveWorldToEnd(countryList);
				this.countries = (CalendarCountry[])countryList.toArray(new CalendarCountry[0]);
				// Once countries are loaded, later publications no longer reload them.
				Publisher.unsubscribe(Publisher.PUMP_COUNTRIES_RECEIVED, this.countriesHandler);
			}
			if (notifyAfterLoad) {
				notifyDataSetChanged();
			}
		}
		/**
		 * Finds the first entry with the world id and moves it to the end; for example, [A, WW, B]
		 * becomes [A, B, WW]. Without such an entry, the list is returned unchanged.
		 */
		private static final List moveWorldToEnd(List countries) {
			Iterator iterator = countries.iterator();
			Object maybeWorld;
			do {
				if (!iterator.hasNext()) {
					maybeWorld = null;
					break;
				}
				maybeWorld = iterator.next();
			} while (((CalendarCountry) maybeWorld).country_id != RegionCodes.Region.WW.id);
			CalendarCountry world = (CalendarCountry) maybeWorld;
			if (world != null) {
				int index = countries.indexOf(world);
				countries.remove(index);
				countries.add(world);
			}
			return countries;
		}

		public final void toggleCountry(int position) {
			// Toggles membership of this country's id; for example, disabled [5] with id 5 becomes
			// [], and with id 7 becomes [5, 7].
			List countryIds = ArraysKt.toMutableList(this.calendar.getDisabledCountries());
			int countryId = this.countries[position].country_id;
			if (countryIds.contains(countryId)) {
				countryIds.remove(Integer.valueOf(countryId));
			} else {
				countryIds.add(Integer.valueOf(countryId));
			}
			this.calendar.setDisabledCountries(countryIds);
			new ImportanceSyncer().sync(this.context);
		}

		public final void toggleAllCountries() {
			int[] disabled = this.calendar.getDisabledCountries();
			// Only when no country is disabled are all loaded countries disabled; any non-empty
			// disabled list is cleared. With no countries loaded, the first branch stores an empty
			// list.
			if (disabled.length == 0) {
				CalendarCountry[] countries = this.countries;
				ArrayList ids = new ArrayList(countries.length);
				for (CalendarCountry item : countries) {
					int id = item.country_id;
					ids.add(id);
				}
				this.calendar.setDisabledCountries(ids);
			} else {
				this.calendar.setDisabledCountries(CollectionsKt.emptyList());
			}
			new ImportanceSyncer().sync(this.context);
		}
	}

	/**
	 * Returning true marks the click as handled by the list.
	 */
	private static final boolean handleChildClick(FilterAdapter adapter, ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		adapter.onChildClicked(groupPosition, childPosition);
		return true;
	}
}
