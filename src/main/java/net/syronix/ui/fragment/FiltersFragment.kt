/*
 * Shows an expandable list with two filter groups, importance levels and countries, whose check
 * boxes read and flip the importance mask and disabled-country list of the shared Calendar
 * instance. The fragment inflates the layout, attaches a FilterAdapter and a click listener that
 * forwards child taps to the adapter, then expands every group. On creation the adapter subscribes
 * to Publisher: PUMP_CALENDAR_FILTER redraws the list, and PUMP_COUNTRIES_RECEIVED reloads
 * countries until they are present. Country rows are localized, sorted by display name and have
 * the world group moved last. onDestroyView reaches the adapter through the cached list view, so
 * it must run before the cache is cleared.
 */
package net.syronix.ui.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import net.syronix.resources.ViewIds
import net.syronix.economiccalendar.R
import net.syronix.model.Calendar
import net.syronix.model.CalendarCountry
import net.syronix.model.CalendarItem
import net.syronix.model.Publisher
import net.syronix.tools.CountryFlags
import net.syronix.tools.CountryGroups

class FiltersFragment : BaseFragment() {
    /**
     * Views by id, filled lazily by getCachedView and emptied by clearViewCache; stays null until
     * the first lookup.
     */
    private var viewCache5: HashMap<Int, View?>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitleRes(R.string.filter_settings)
        return inflater.inflate(R.layout.fragment_filter_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = activity
        val adapter = FilterAdapter(context)
        (getCachedView(ViewIds.settings_list) as ExpandableListView)
            .setAdapter(adapter)
        (getCachedView(ViewIds.settings_list) as ExpandableListView)
            .setOnChildClickListener(FilterClickListener(adapter))
        // all groups start expanded
        for (group in 0 until adapter.groupCount) {
            (getCachedView(ViewIds.settings_list) as ExpandableListView).expandGroup(group)
        }
    }

    /**
     * Looks the id up once in the fragment's root view and caches it; a cached null counts as a
     * miss, so a missing id is searched again on every call, and with no root view null is
     * returned without caching.
     */
    fun getCachedView(viewId: Int): View? {
        if (viewCache5 == null) {
            viewCache5 = HashMap()
        }
        var view = viewCache5!![viewId]
        if (view == null) {
            val v = this.view ?: return null
            view = v.findViewById(viewId)
            viewCache5!![viewId] = view
        }
        return view
    }

    override fun clearViewCache() {
        viewCache5?.clear()
    }

    override fun onDestroyView() {
        // The adapter's filter handler goes with its view; the next view's adapter subscribes anew.
        val list = getCachedView(ViewIds.settings_list) as ExpandableListView
        // The list is fetched here, before clearViewCache empties the cache and while the fragment
        // still holds its view.
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_FILTER, (list.expandableListAdapter as FilterAdapter).notifyHandler)
        super.onDestroyView()
        clearViewCache()
    }

    private class FilterClickListener(private val adapter: FilterAdapter) :
        ExpandableListView.OnChildClickListener {
        override fun onChildClick(
            parent: ExpandableListView?,
            v: View?,
            groupPosition: Int,
            childPosition: Int,
            id: Long
        ): Boolean {
            adapter.onChildSelected(groupPosition, childPosition)
            // Returning true marks the click as handled.
            return true
        }
    }

    /**
     * Backs the two-group list directly from Calendar state: group 0 has the four importance rows
     * and group 1 one row per loaded country. Child and group objects are placeholders, and rows
     * are bound by position alone.
     */
    private class FilterAdapter(private val context: Context) :
        BaseExpandableListAdapter() {
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Every child gets id 0, which the list accepts because hasStableIds returns false.
            return 0L
        }

        /**
         * Stays empty until loadCountries finds countries on the calendar, so group 1 shows no
         * rows until then.
         */
        private var countries: Array<CalendarCountry> = arrayOf<CalendarCountry>()
        /**
         * Public so the fragment can unsubscribe it in onDestroyView; it ignores all published
         * arguments and just redraws.
         */
        val notifyHandler =
            Publisher.PublishHandler { _: Int, _: Int, _: Any? -> notifyDataSetChanged() }
        private val countriesReceivedHandler = Publisher.PublishHandler { _, _, _ ->
            loadCountries(true)
        }

        /**
         * Initializers run in declaration order, so this subscription happens before calendar is
         * assigned; the later init block runs only after calendar and importanceTitles are set,
         * which loadCountries needs.
         */
        init {
            Publisher.subscribe(Publisher.PUMP_CALENDAR_FILTER, notifyHandler)
        }

        private val calendar =
            Calendar.getInstance()
        private val importanceTitles = arrayOf<Int>(
            R.string.importance_high,
            R.string.importance_mid,
            R.string.importance_low,
            R.string.importance_holiday
        )

        init {
            Publisher.subscribe(
                Publisher.PUMP_COUNTRIES_RECEIVED,
                countriesReceivedHandler
            )
            // False because the adapter is still being built and no list is attached yet.
            loadCountries(false)
        }

        fun getContext(): Context {
            return context
        }

        fun toggleImportanceMaskAll() {
            // 15 sets all four importance bits; a full mask is cleared and any partial one becomes
            // full, e.g. 5 becomes 15 and 15 becomes 0.
            if (calendar.importanceMask == 15) {
                calendar.importanceMask = 0
            } else {
                calendar.importanceMask = 15
            }
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return Any()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Rows are recycled, so the hint box and the right icon are hidden again on every
            // bind.
            var rowView = convertView
            if (rowView == null) {
                rowView =
                    View.inflate(parent.context, R.layout.record_settings_checkbox, null)
            }
            val hintBox =
                rowView!!.findViewById<FrameLayout>(ViewIds.hint_box)
            hintBox.visibility = View.GONE
            val graphicsRight =
                rowView.findViewById<ImageView>(ViewIds.navigate_icon)
            graphicsRight.visibility = View.GONE
            val graphicsLeft =
                rowView.findViewById<ImageView>(ViewIds.left_graphics)
            graphicsLeft.visibility = View.VISIBLE
            // Group 0 holds importance rows and group 1 holds country rows; any other group gets
            // the row back unbound.
            if (groupPosition == 0) {
                return bindImportanceRow(
                    rowView,
                    childPosition
                )
            } else if (groupPosition == 1) {
                return bindCountryRow(rowView, childPosition)
            }
            return rowView
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // Any group other than 0 reports the country count.
            if (groupPosition == 0) {
                return importanceTitles.size
            }
            return countries.size
        }

        override fun getGroup(groupPosition: Int): Any {
            return Any()
        }

        override fun getGroupCount(): Int {
            return 2
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            var rowView = convertView
            if (rowView == null) {
                rowView = View.inflate(parent!!.context, R.layout.record_list_title, null)
            }
            // The listener is replaced on every bind because a recycled header may come from the
            // other group.
            val selectAllButton: Button = rowView!!.findViewById(ViewIds.select_all)
            if (groupPosition == 0) {
                val title = rowView.findViewById<TextView>(R.id.title)
                title.setText(R.string.importance_alt)
                selectAllButton.visibility = View.VISIBLE
                selectAllButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        toggleImportanceMaskAll()
                    }
                })
            } else if (groupPosition == 1) {
                val title =
                    rowView.findViewById<TextView>(R.id.title)
                title.setText(R.string.country_alt)
                selectAllButton.visibility = View.VISIBLE
                selectAllButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        toggleAllCountries()
                    }
                })
            }
            return rowView
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        /**
         * When the calendar has no countries yet, the current list and the subscription are both
         * left in place, so a later PUMP_COUNTRIES_RECEIVED publish retries.
         */
        private fun loadCountries(raiseInvalidate: Boolean) {
            val countriesArray =
                calendar.countries
            // countries arrive asynchronously; once present, stop listening for them
            if (countriesArray != null) {
                // Names are localized before sorting, so the order follows the display names; the
                // world group is then moved to the end.
                countries =
                    countriesArray.map { localizeName(it) }.sortedWith(CountryComparator())
                        .toMutableList()
                        .let { WorldToEndMover.moveWorldToEnd(it) }
                        .toTypedArray()
                Publisher.unsubscribe(Publisher.PUMP_COUNTRIES_RECEIVED,
                    countriesReceivedHandler)
            }
            // Only the Publisher path passes true; the call from the constructor runs before the
            // adapter is attached to a list.
            if (raiseInvalidate) {
                notifyDataSetChanged()
            }
        }

        /**
         * Flips one bit, e.g. position 1 maps to bit 4, so a mask of 15 becomes 11 and 11 becomes
         * 15 again.
         */
        fun toggleImportance(importancePosition: Int) {
            var importanceMask = calendar.importanceMask
            val bit = BITS.bit(importancePosition)
            importanceMask =
                if (importanceMask and bit == 0) {
                    importanceMask or bit
                } else {
                    importanceMask and bit.inv()
                }
            calendar.importanceMask = importanceMask
        }

        private fun bindImportanceRow(rowView: View, importancePosition: Int): View {
            val title =
                rowView.findViewById<TextView>(R.id.title)
            title.setText(importanceTitles[importancePosition])
            val importanceMask = calendar.importanceMask
            val checkBox = rowView.findViewById<CheckBox>(ViewIds.check)
            // The box is checked when the row's bit is set in the mask.
            checkBox.isChecked = BITS.isBitSet(
                importanceMask,
                importancePosition
            )
            // importance level whose color tints the mark; 0 leaves it untinted
            val importance =
                if (importancePosition == 0) {
                    3
                } else if (importancePosition == 1) {
                    2
                } else if (importancePosition == 2) {
                    1
                } else {
                    // Position 3, the holiday row, and anything beyond it get 0.
                    0
                }
            val graphics =
                rowView.findViewById<ImageView>(ViewIds.left_graphics)
            // Clearing the image and restoring back_mark undoes the flag that a recycled country
            // row may have left on this view.
            graphics.setImageDrawable(null)
            graphics.setBackgroundResource(R.drawable.back_mark)
            if (importance != 0) {
                val importanceBack =
                    rowView.findViewById<ImageView>(ViewIds.left_graphics)
                importanceBack.backgroundTintList =
                    ColorStateList.valueOf(
                        CalendarItem.getImportanceColor(
                            rowView.resources,
                            importance.toByte(),
                            false
                        )
                    )
            } else {
                // The tint is cleared so a recycled row does not keep another level's color.
                graphics.backgroundTintList = null
            }
            return rowView
        }

        /**
         * If no country is disabled, every loaded country is disabled; if any is, all are enabled
         * again, e.g. 2 of 30 disabled leads to an empty list.
         */
        fun toggleAllCountries() {
            val disabledCount = calendar.disabledCountries.size
            if (disabledCount == 0) {
                // Only the countries loaded into the adapter are used, so with none loaded the
                // disabled list is set empty.
                val ids = countries.map { it.country_id }
                calendar.setDisabledCountries(ids)
            } else {
                calendar.setDisabledCountries(emptyList<Int>())
            }
        }

        private fun bindCountryRow(rowView: View, countryPosition: Int): View {
            val country =
                countries[countryPosition]
            val title = rowView.findViewById<TextView>(R.id.title)
            // After loadCountries, country_code holds the localized display name, not a code.
            title.text = country.country_code

            val countriesExcluded =
                calendar.disabledCountries
            val checkbox: CheckBox = rowView.findViewById(ViewIds.check)
            // A checked box means the country is absent from the disabled list.
            checkbox.isChecked = !countriesExcluded.contains(country.country_id)

            rowView.findViewById<ImageView>(ViewIds.left_graphics)
                .setImageResource(CountryFlags.getFlagResource(country.country_id))
            // The background and tint are removed so a recycled importance row's colored mark does
            // not show behind the flag.
            rowView.findViewById<ImageView>(ViewIds.left_graphics)
                .setBackground(null)
            rowView.findViewById<ImageView>(ViewIds.left_graphics)
                .setBackgroundTintList(null)
            return rowView
        }

        /**
         * A fresh CountryLocalizer, and with it the full ISO name map, is built for every country
         * mapped.
         */
        private fun localizeName(calendarCountry: CalendarCountry): CalendarCountry {
            val countryLocalizer =
                CountryLocalizer(context)
            return countryLocalizer.localizeName(calendarCountry)
        }

        /**
         * Positions in any group other than 0 or 1 are ignored.
         */
        fun onChildSelected(groupPosition: Int, childPosition: Int) {
            if (groupPosition == 0) {
                toggleImportance(childPosition)
            } else if (groupPosition == 1) {
                toggleCountry(childPosition)
            }
        }

        fun toggleCountry(countryPosition: Int) {
            // Edited as a copy and written back as a whole with setDisabledCountries.
            var countriesToExclude: MutableList<Int> =
                calendar.disabledCountries.toMutableList()
            val countryId = countries[countryPosition].country_id
            if (countriesToExclude.contains(countryId)) {
                // Because countryId is an Int element, this removes the value rather than an
                // index, and only its first occurrence.
                countriesToExclude.remove(countryId)
            } else {
                countriesToExclude.add(countryId)
            }
            calendar.setDisabledCountries(countriesToExclude)
        }

        private class CountryComparator : Comparator<CalendarCountry> {
            override fun compare(c1: CalendarCountry, c2: CalendarCountry): Int {
                // compareValues orders a null name before any non-null one.
                return compareValues(c1.country_code, c2.country_code)
            }

        }

        private class CountryLocalizer(private val context: Context) {
            private val countryNames =
                HashMap<String, String>()
            private val countryEUId =
                CountryGroups.CountryGroup.EU.id
            private val countryWorldId =
                CountryGroups.CountryGroup.WW.id

            /**
             * Maps every ISO two-letter region code to its name in the default locale.
             */
            init {
                for (iso2 in Locale.getISOCountries()) {
                    val l = Locale("", iso2)
                    countryNames[l.country] = l.displayCountry
                }
            }

            fun localizeName(calendarCountry: CalendarCountry): CalendarCountry {
                val countryCode = calendarCountry.country_alpha_code
                val englishCountryName: String
                val countryId =
                    calendarCountry.country_id
                // The EU and world group ids take string resources; any other id looks up its
                // alpha code in the map and falls back to the existing country_code when the code
                // is absent.
                englishCountryName = if (countryId == countryEUId) {
                    context.getString(R.string.country_eu)
                } else if (countryId == countryWorldId) {
                    context.getString(R.string.all_world)
                } else {
                    countryNames[countryCode] ?: calendarCountry.country_code
                }
                // The object passed in is changed in place and returned, not copied.
                calendarCountry.country_code = englishCountryName
                return calendarCountry
            }
        }

        private object WorldToEndMover {
            /**
             * Only the first world entry is moved; with no match the list comes back unchanged.
             */
            fun moveWorldToEnd(countries: MutableList<CalendarCountry>): MutableList<CalendarCountry> {
                countries
                    .find { it.country_id == CountryGroups.CountryGroup.WW.id }
                    ?.also {
                        countries.removeAt(countries.indexOf(it))
                        countries.add(it)
                    }
                return countries
            }
        }

        /**
         * Maps an importance position to its bit in the importance mask,
         * position 0 taking the highest of four bits.
         */
        private class ImportanceBits {
            /**
             * Minus binds tighter than shl, so this is 1 shl (3 - position): positions 0 to 3 give
             * 8, 4, 2 and 1.
             */
            fun bit(importancePosition: Int): Int {
                return 1 shl 3 - importancePosition
            }

            fun isBitSet(
                bitMask: Int,
                importancePosition: Int
            ): Boolean {
                val bit = bit(importancePosition)
                // Read as (bitMask and bit) != 0, since the infix and binds tighter than !=.
                return bitMask and bit != 0
            }
        }

        companion object {
            /**
             * One shared instance; ImportanceBits keeps no state.
             */
            private val BITS = ImportanceBits()
        }
    }
}
