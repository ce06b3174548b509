/*
 * Lists time zones ordered by current UTC offset and then English name, keeping one id for each
 * run of equal localized display names. Tapping a zone stores it on the shared Calendar and
 * refreshes the host. onViewCreated attaches the adapter, preselects the calendar's current zone
 * and registers the fragment as the click listener. The companion's ZONE_ORDER supplies the sort
 * order, the filtered id list and the offsets used for matching.
 */
package net.syronix.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.syronix.resources.ViewIds
import net.syronix.economiccalendar.R
import net.syronix.model.Calendar

class SelectTimeZoneFragment : BaseFragment(), AdapterView.OnItemClickListener {
    private var viewCache6: HashMap<Int, View?>? = null

    /**
     * Also moves the list selection itself; onViewCreated then applies the returned index a second
     * time.
     */
    private fun findCurrentZoneIndex(adapter: TimeZoneAdapter): Int {
        val zone = Calendar.getInstance().timeZone()
        val currentZoneId = zone.id
        // exact id match first
        for (zoneIndex in 0 until adapter.count) {
            val zoneId = adapter.getItem(zoneIndex) as String
            if (zoneId == currentZoneId) {
                (getCachedView(ViewIds.time_zones_list) as ListView).setSelection(zoneIndex)
                return zoneIndex
            }
        }
        // otherwise the first zone with the same current offset
        for (zoneIndex in 0 until adapter.count) {
            val zoneId = adapter.getItem(zoneIndex) as String
            val dateTimeZone = TimeZone.getTimeZone(zoneId)
            // Offsets include daylight saving as of now, so a match can change with the season.
            val offset = ZONE_ORDER.getOffset(dateTimeZone)
            if (offset == ZONE_ORDER.getOffset(zone)) {
                (getCachedView(ViewIds.time_zones_list) as ListView).setSelection(zoneIndex)
                return zoneIndex
            }
        }
        // With no match, or an empty list, the first row is used.
        return 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitleRes(R.string.select_time_zone)
        return inflater.inflate(R.layout.fragment_select_time_zone, container, false)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent == null) {
            return
        }
        val adapter = parent.adapter
        val zoneId = adapter.getItem(position) as String
        val zone = TimeZone.getTimeZone(zoneId)
        val calendar = Calendar.getInstance()
        // The zone is set on the shared Calendar instance, and refreshHost then lets the host
        // redraw with it.
        calendar.setTimeZone(zone)
        refreshHost()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = TimeZoneAdapter()
        (getCachedView(ViewIds.time_zones_list) as ListView).setAdapter(adapter)
        (getCachedView(ViewIds.time_zones_list) as ListView).setSelection(findCurrentZoneIndex(adapter))
        (getCachedView(ViewIds.time_zones_list) as ListView).onItemClickListener = this
    }

    fun getCachedView(viewId: Int): View? {
        if (viewCache6 == null) {
            viewCache6 = HashMap()
        }
        var view = viewCache6!![viewId]
        if (view == null) {
            val v = this.view ?: return null
            view = v.findViewById(viewId)
            viewCache6!![viewId] = view
        }
        return view
    }

    public override fun clearViewCache() {
        viewCache6?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private class TimeZoneAdapter : BaseAdapter() {
        /**
         * Built once per adapter, which sorts every available id and reads its display names.
         */
        private val zoneIds: Array<String> = ZONE_ORDER.getDistinctZoneIds()
        override fun getCount(): Int {
            return zoneIds.size
        }

        override fun getItem(position: Int): Any {
            return zoneIds[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView
            if (rowView == null) {
                rowView = View.inflate(parent.context, R.layout.record_time_zone_view, null)
            }
            val zoneId: String = zoneIds[position]
            val zone = TimeZone.getTimeZone(zoneId)
            val date = Date()
            // Names are chosen by whether the zone is in daylight saving right now.
            val daylightSaving = zone.inDaylightTime(date)
            val zoneTitle =
                StringBuilder(zone.getDisplayName(daylightSaving, TimeZone.LONG, Locale.getDefault()))
            // Only the first character is uppercased.
            zoneTitle.setCharAt(0, zoneTitle.get(0).uppercaseChar())
            val title = rowView!!.findViewById<TextView>(ViewIds.title)
            title.text = zoneTitle.toString()
            val hint = rowView.findViewById<TextView>(ViewIds.hint)
            hint.text = zone.getDisplayName(daylightSaving, TimeZone.SHORT, Locale.getDefault())
            return rowView
        }
    }

    class TimeZoneComparator : Comparator<String> {
        /**
         * filters distinct time zone ids.
         */
        fun getDistinctZoneIds(): Array<String> {
            val ids = TimeZone.getAvailableIDs()
            Arrays.sort(ids, ZONE_ORDER)
            // Matches generic offset names such as GMT+05:30, and zones with such names are
            // dropped.
            val gmtPattern = Regex("GMT[+-]{1}[0-9]{2}:[0-9]{2}")
            var i = 0
            var lastName: String? = ""
            for (id in ids.indices) {
                val zone = TimeZone.getTimeZone(ids[id])
                val daylightSaving = zone.inDaylightTime(Date())
                val zoneTitle = zone.getDisplayName(daylightSaving, TimeZone.LONG, Locale.getDefault())
                if (gmtPattern.containsMatchIn(zoneTitle)) {
                    continue
                }
                // Each id is written to slot i, but i advances only on a new name, so a later name
                // overwrites a duplicate; e.g. names A, A, B keep the first A and then B, two ids
                // in all.
                ids[i] = ids[id]
                // Only adjacent equal names are merged, and adjacency comes from ZONE_ORDER's
                // sort.
                if (zoneTitle != lastName) {
                    i++
                    lastName = zoneTitle
                }
            }
            // The slots past i hold leftovers, including a trailing duplicate, and are cut off.
            return Arrays.copyOf(ids, i)
        }

        fun getOffset(timeZone: TimeZone): Int {
            val daylightSaving = timeZone.inDaylightTime(Date())
            // Milliseconds: the raw offset plus the daylight saving amount when that is in effect
            // now, e.g. 3600000 + 3600000 for a zone one hour ahead while in daylight time.
            return timeZone.rawOffset + if (daylightSaving) timeZone.dstSavings else 0
        }

        override fun compare(t1: String, t2: String): Int {
            val zone1 = TimeZone.getTimeZone(t1)
            val zone2 = TimeZone.getTimeZone(t2)
            val offset1 = getOffset(zone1)
            val offset2 = getOffset(zone2)
            if (offset1 < offset2) {
                return -1
            } else {
                if (offset1 > offset2) {
                    return 1
                }
            }
            // Ties are broken by English standard-time names, so the order does not depend on the
            // device locale.
            val zone1Name = zone1.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH)
            val zone2Name = zone2.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH)
            return zone1Name.compareTo(zone2Name)
        }
    }

    companion object {
        /**
         * Shared by the adapter and findCurrentZoneIndex; TimeZoneComparator keeps no fields.
         */
        val ZONE_ORDER = TimeZoneComparator()
    }
}
