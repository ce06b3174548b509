/*
 * ListView adapter that interleaves calendar events from Calendar.instance with banner rows. The
 * first banner sits at firstBanner(), and after it every (bannerInterval + 1)th row is a banner;
 * eventIndex maps a row back to its event by subtracting the banners before it. refresh() recounts
 * events and banners, shifts bannerCounter's keys by the rows added in front and calls
 * notifyDataSetChanged; getCount uses the counts from the last refresh. Event rows show a date
 * header only where the day changes.
 */
package app.feed

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import app.views.EventItemView

import app.calendar.ShiftableMap

import net.syronix.economiccalendar.R
import net.syronix.finteza.banner.FintezaBannerView
import net.syronix.model.BannerItem
import net.syronix.model.Calendar
import net.syronix.model.CalendarItem

private const val MS_IN_DAY = 86400000L

class CalendarFeedAdapter : BaseAdapter() {
    private val calendar = Calendar.instance
    private var eventCount = 0
    private var backAddedCount = 0
    private var bannerCount = 0
    private var reachedNow = false
    private var lastPosition = 0
    private var lastTime: Long = 0
    /**
     * Events between two banners; 0 disables banners.
     */
    private var bannerInterval = 24
    private var offset = 0
    private val bannerCounter = ShiftableMap()
    /**
     * Read once at construction and used for all day comparisons.
     */
    private val timeZoneOffset = calendar.timeZoneDaylightOffset()

    enum class ViewType {
        CALENDAR,
        BANNER
    }

    /**
     * Row of the first banner. offset counts the events added in front since the adapter was
     * created, so each banner stays after the same event: with offset 0 it is bannerInterval, and
     * every bannerInterval events later comes the next.
     */
    private fun firstBanner(): Int = Math.floorMod(offset - 1, bannerInterval) + 1

    /**
     * Example: interval 24, offset 0: rows 24, 49 and 74 are banners.
     */
    private fun isBannerPosition(position: Int): Boolean {
        if (bannerCount == 0) return false
        if (bannerInterval == 0) return false
        return position >= firstBanner() && (position - firstBanner()) % (bannerInterval + 1) == 0
    }

    /**
     * Counts banners at or before position. Example, interval 24, offset 0: position 24 → 1,
     * position 49 → 2, position 30 → 1.
     */
    private fun bannersBefore(position: Int): Int =
        if (position < firstBanner()) {
            0
        } else {
            (position - firstBanner()) / (bannerInterval + 1) + 1
        }

    /**
     * Example: interval 24, offset 0: row 23 is event 23, and row 30 is event 29.
     */
    private fun eventIndex(position: Int): Int =
        when {
            bannerInterval == 0 || position < firstBanner() -> position
            else -> position - bannersBefore(position)
        }

    /**
     * Compares day numbers after shifting both times by timeZoneOffset; a missing previous event
     * counts as the same day.
     */
    private fun isSameDay(
        item: CalendarItem,
        compareTo: CalendarItem?
    ): Boolean =
        if (compareTo == null) {
            true
        } else {
            (compareTo.time + timeZoneOffset) / MS_IN_DAY == (item.time + timeZoneOffset) / MS_IN_DAY
        }

    private fun getBannerView(
        pos: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // parent must be non-null here, or `!!` throws.
        val context = parent!!.context
        var bannerView: FintezaBannerView? = convertView as FintezaBannerView?
        if (bannerView == null) {
            // Only a newly inflated banner is set up; a recycled one keeps its rotation and state.
            bannerView = View.inflate(context, R.layout.banner_container, null) as FintezaBannerView
            bannerView.setRotationTime(60L)
            bannerView.refresh()
            bannerView.onWindowVisibilityChanged(View.VISIBLE)
        }
        lastPosition = pos
        return bannerView
    }

    private fun getEventView(
        pos: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var itemView: EventItemView? = convertView as EventItemView?
        var item: CalendarItem?
        var prevItem: CalendarItem? = null

        if (itemView == null) {
            val context = parent!!.context
            itemView = EventItemView(context)
        }

        val eventIndex = eventIndex(pos)
        item = calendar.event(eventIndex)
        // Throws when the mapped index has no event.
        if (item == null) throw Exception("Bad calendar item (index=$eventIndex)")

        val itemTime = item.time
        prevItem = calendar.event(eventIndex - 1)

        itemView.setData(item)
        // The first event always shows its date.
        if (eventIndex == 0) {
            itemView.showDate(item.time)
        } else if (isSameDay(item, prevItem)) {
            itemView.hideDate()
        } else {
            itemView.showDate(item.time)
        }

        // True when this row's time is not later than the last event row bound.
        reachedNow = itemTime <= lastTime
        if (itemTime != lastTime) lastTime = itemTime
        lastPosition = pos
        return itemView
    }

    private fun getViewType(position: Int): ViewType =
        if (isBannerPosition(position)) ViewType.BANNER else ViewType.CALENDAR

    fun getEvent(index: Int): CalendarItem? = calendar.event(index)

    override fun getCount(): Int = eventCount + bannerCount

    override fun getItem(position: Int): Any? {
        if (isBannerPosition(position)) {
            return BannerItem()
        }
        val index = eventIndex(position)
        return calendar.event(index)
    }

    override fun getItemId(position: Int): Long {
        if (isBannerPosition(position)) {
            // firstBanner() is at least 1, so banner ids are -1 or lower and never clash with each
            // other.
            return -1 * position.toLong()
        }
        val index = eventIndex(position)
        return if (index == 0) 0 else calendar.event(index)?.id ?: 0
    }

    /**
     * CALENDAR is 0 and BANNER 1; with getViewTypeCount the list recycles views only within a
     * type, so the casts in getEventView and getBannerView match.
     */
    override fun getItemViewType(position: Int): Int = getViewType(position).ordinal

    override fun getView(
        pos: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        return when (getViewType(pos)) {
            ViewType.CALENDAR -> getEventView(pos, convertView, parent)
            ViewType.BANNER -> getBannerView(pos, convertView, parent)
        }
    }

    override fun getViewTypeCount(): Int = ViewType.entries.size

    /**
     * Inverse of eventIndex. Example: interval 24, offset 0: event 24 → 25, event 48 → 50, event
     * 60 → 62.
     */
    fun positionOfEvent(index: Int): Int =
        if (index < firstBanner()) index else index + (index - firstBanner()) / bannerInterval + 1

    /**
     * An interval of 0 disables banners, and no recount is done. Example, offset 0: 60 events give
     * 2 banners, after events 23 and 47.
     */
    fun refresh() {
        if (bannerInterval == 0) return

        eventCount = calendar.eventsTotal()
        val prevBackAddedCount = backAddedCount
        backAddedCount = calendar.eventsBackAddIn()
        val prevBannerCount = bannerCount
        // The banners before a next event, were there one: a banner may close the list.
        bannerCount = positionOfEvent(eventCount) - eventCount

        // Rows added in front. Example: back-added events 0 → 10 and banners 2 → 3 give a shift of
        // 11.
        val addedCount = (backAddedCount - prevBackAddedCount) + (bannerCount - prevBannerCount)
        bannerCounter.shiftKeys(addedCount)
        notifyDataSetChanged()
    }

    /**
     * firstBanner() reads offset, so banner rows move at the next position lookup. Example: offset
     * 10, interval 24: floorMod(9, 24) + 1 = 10.
     */
    fun advanceOffset(count: Int) {
        offset += count
    }
}
