/*
 * Formats times for display with SimpleDateFormat instances built for the current locale and the
 * calendar's time zone. setLocale stores the locale and calls updateFormats, which recreates every
 * formatter, sets each to Calendar.instance.timeZone(), rebuilds the localized weekday
 * abbreviations and the number format. The init block runs this once with the default locale, so
 * the lateinit fields are set before any format call. The formatters keep the time zone read at
 * the last updateFormats call.
 */
package app.calendar

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import net.syronix.model.Calendar

object DateFormatter {
    private lateinit var dateFormat: SimpleDateFormat
    private lateinit var dateTimeFormat: SimpleDateFormat
    private lateinit var timeFormat: SimpleDateFormat
    private lateinit var monthYearFormat: SimpleDateFormat
    private lateinit var longDateTimeFormat: SimpleDateFormat
    private lateinit var longDateFormat: SimpleDateFormat
    private lateinit var decimalFormat: DecimalFormat
    private val timeZonePattern = "ZZZZ"
    /**
     * Matches names such as "GMT+03:00": one sign, then two-digit hours and minutes.
     */
    private val gmtPattern = Regex("GMT[+-]{1}[0-9]{2}:[0-9]{2}")
    private var locale = Locale.getDefault()
    /**
     * Index 0 is Sunday; updateFormats overwrites these in place with the locale's short names.
     */
    private val weekdayNames =
        arrayOf(
            "Su", "Mo", "Tu", "We",
            "Th", "Fr", "Sa"
        )

    init {
        setLocale(Locale.getDefault())
    }

    /**
     * Valid indices are 0..6; any other index throws.
     */
    fun weekdayName(index: Int): String = weekdayNames[index]

    fun formatDate(time: Long): String = dateFormat.format(Date(time))

    fun formatDateTime(time: Long): String = dateTimeFormat.format(Date(time))

    fun formatLongDate(
        timestamp: Long,
        dateOnly: Boolean
    ): String =
        if (dateOnly) longDateFormat.format(Date(timestamp)) else longDateTimeFormat.format(Date(timestamp))

    fun formatMonthYear(time: Long): String = monthYearFormat.format(Date(time))

    fun formatTime(time: Long): String = timeFormat.format(Date(time))

    /**
     * Uses the device's default zone and locale, not the calendar's time zone or `locale`. The
     * short name reflects whether daylight time is in effect now, and a GMT-offset name is
     * returned as is.
     */
    fun getTimeZoneName(): String {
        val tz = TimeZone.getDefault()
        val text = tz.getDisplayName(tz.inDaylightTime(Date()), TimeZone.SHORT, Locale.getDefault())
        if (gmtPattern.matches(text)) return text

        val now = System.currentTimeMillis()
        return SimpleDateFormat(timeZonePattern, Locale.getDefault()).format(now)
    }

    fun updateFormats() {
        val tz = Calendar.instance.timeZone()

        dateFormat = SimpleDateFormat("d MMM yyyy", locale)
        dateTimeFormat = SimpleDateFormat("d.M.yyyy HH:mm", locale)
        timeFormat = SimpleDateFormat("HH:mm", locale)
        monthYearFormat = SimpleDateFormat("MM.yyyy", locale)
        longDateTimeFormat = SimpleDateFormat("HH:mm, d MMMM yyyy", locale)
        longDateFormat = SimpleDateFormat("d MMMM yyyy", locale)

        dateFormat.timeZone = tz
        dateTimeFormat.timeZone = tz
        timeFormat.timeZone = tz
        monthYearFormat.timeZone = tz
        longDateTimeFormat.timeZone = tz
        longDateFormat.timeZone = tz

        // Day 3 of the epoch is a Sunday, so days 3..9 give Sunday..Saturday
        val shortDayFormat = SimpleDateFormat("E", locale)
        shortDayFormat.timeZone = TimeZone.getTimeZone("UTC")
        for (i in weekdayNames.indices) {
            // Example: i = 0 gives epoch day 3, which is 259,200,000 ms, formatted in UTC as the
            // locale's name for Sunday.
            val epochDay = i + 3
            weekdayNames[i] = shortDayFormat.format(Date(epochDay * 24L * 60 * 60 * 1000))
        }

        decimalFormat = NumberFormat.getInstance(locale) as DecimalFormat
    }

    fun formatNumber(value: Int): String = decimalFormat.format(value)

    fun setLocale(locale: Locale) {
        this.locale = locale
        updateFormats()
    }
}
