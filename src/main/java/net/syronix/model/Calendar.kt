/*
 * Wraps a native economic-calendar engine as a process-wide singleton and keeps its settings in
 * CalendarPreferences. The native library is loaded by initialize; the instance getter then
 * creates the object and passes it storage folders, the time zone's raw offset and a content
 * language. Settings such as time zone, importance mask, disabled countries and language are saved
 * to preferences and then pushed to native code. Work that may need data or a connection is
 * wrapped in Command objects on the dispatcher. A lambda can queue itself again when the native
 * call returns a retry or no-data code. mTimeZone is shared by the time helpers, which need it for
 * midnight and month boundaries.
 */
package net.syronix.model

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.syronix.mql5.SocketChatEngine
import app.analytics.CalendarPreferences
import common.DeviceInfo
import app.calendar.DateFormatter
import app.calendar.RegionCodes
import app.calendar.StoragePaths

class Calendar private constructor() {
    companion object {
        /**
         * Bit flags that combine with or: LOW|HIGH gives 10, and IMPORTANCE_ALL_MASK is 15.
         */
        const val IMPORTANCE_NONE_MASK = 0
        const val IMPORTANCE_HOLIDAY_MASK = 1
        const val IMPORTANCE_LOW_MASK = 2
        const val IMPORTANCE_MID_MASK = 4
        const val IMPORTANCE_HIGH_MASK = 8
        const val IMPORTANCE_ALL_MASK = IMPORTANCE_HOLIDAY_MASK or IMPORTANCE_LOW_MASK or IMPORTANCE_MID_MASK or IMPORTANCE_HIGH_MASK

        /**
         * States are ordered, so syncAlerts treats both STATE_NO_CONNECT and STATE_OLD_CLIENT as
         * below STATE_CONNECTED.
         */
        const val STATE_NO_CONNECT = 0
        const val STATE_OLD_CLIENT = 1
        const val STATE_CONNECTED = 2
        const val STATE_AUTHORIZED = 3

        /**
         * Native result codes: RET_NO_DATA means newer data is missing and RET_NO_DATA_BACK means
         * older data is missing, and each leads to a month request.
         */
        const val RET_FALSE = 0
        const val RET_OK = 1
        const val RET_NO_DATA = -1
        const val RET_NO_DATA_BACK = -2
        const val RET_FAIL = -3

        private var sInstance: Calendar? = null

        private val sSync = Any()

        /**
         * Creates the object lazily under sSync, so concurrent first callers share one object. The
         * language and folders are read before construction, and the result of baseInitialize is
         * not checked. The native library must already be loaded through initialize.
         */
        val instance: Calendar
            get() {
                synchronized(sSync) {
                    if (sInstance == null) {
                        val language = contentLanguage
                        val dir = StoragePaths.getCalendarDir()
                        val cacheDir = StoragePaths.getCalendarCacheDir()
                        sInstance = Calendar()
                        sInstance?.baseInitialize(dir, cacheDir, language)
                    }
                    return sInstance!!
                }
            }

        /**
         * The zone does not change timeInMillis, so this is the current epoch time in
         * milliseconds.
         */
        fun gmtTicks(): Long {
            return java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT+0")).timeInMillis
        }

        /**
         * Returns false instead of throwing when the library is missing, so callers must check the
         * result before using native methods.
         */
        fun initialize(context: Context): Boolean {
            return try {
                System.loadLibrary("nativeCalendar")
                initializeNative(context)
            } catch (err: UnsatisfiedLinkError) {
                Log.e("Calendar", "Can't load native library.", err)
                false
            }
        }

        private external fun initializeNative(context: Context): Boolean

        /**
         * Uses the saved language's iso2 unless it is System, in which case the device's default
         * language is used.
         */
        private val contentLanguage: String
            get() {
                val language = CalendarPreferences.INSTANCE.getLanguage()
                return if (language != Calendar.Language.System) {
                    language.iso2
                } else {
                    Locale.getDefault().language
                }
            }

        /**
         * Uses the singleton getter, so calling this creates the instance if none exists yet.
         */
        fun setLanguage(value: Calendar.Language) {
            instance.setLanguage(value)
        }
    }

    /**
     * Read from preferences at construction; after that only setTimeZone changes it.
     */
    private var mTimeZone = CalendarPreferences.INSTANCE.timeZone;
    /**
     * Null until loadCountries finishes, and read and written only under countriesLock.
     */
    private var countries: Array<CalendarCountry>? = null
    private val countriesLock = Any()

    /**
     * Each access returns a new java.util.Calendar in the current zone.
     */
    val calendarInstance: java.util.Calendar
        get() = java.util.Calendar.getInstance(timeZone())

    fun timeZoneDaylightOffset(): Int {
        return timeZoneDaylightOffset(mTimeZone)
    }

    /**
     * For a zone with a raw offset of 3,600,000 that is in daylight time with 3,600,000 savings,
     * the result is 7,200,000.
     */
    private fun timeZoneDaylightOffset(zone: TimeZone): Int {
        var offset = zone.rawOffset
        if (zone.inDaylightTime(Date()))
            offset += zone.dstSavings

        return offset
    }

    /**
     * With nothing saved, all importance levels are enabled.
     */
    fun getImportanceMask(): Int {
        return CalendarPreferences.INSTANCE.getInt("IMPORTANCE_MASK", Calendar.IMPORTANCE_ALL_MASK)
    }

    /**
     * Saves first so the mask survives a restart, then applies it to the native filter.
     */
    fun setImportanceMask(mask: Int) {
        CalendarPreferences.INSTANCE.putInt("IMPORTANCE_MASK", mask)
        nativeImportanceMask(mask)
    }

    /**
     * Runs the queued native work; each Command gets a lambda plus the flag that loadEvents passes
     * as needNetwork.
     */
    val dispatcher = CommandDispatcher(this)

    private external fun baseInitialize(calendarDir: String?, cacheDir: String?, rawOffset: Long, lang: String): Boolean

    /**
     * Passes only the raw offset, so daylight saving is not included in the initial shift.
     */
    fun baseInitialize(calendarDir: String?, cacheDir: String?, lang: String): Boolean {
        return baseInitialize(calendarDir, cacheDir, mTimeZone.rawOffset.toLong(), lang)
    }

    external fun connect(address: String): Int
    external fun disconnect()
    external fun connectionState(): Int

    /**
     * Collects device and OS data and hands it to SocketChatEngine.
     */
    fun prepareClientInfo(context: Context) {
        val release = Build.VERSION.RELEASE
        // Берём только основной номер версии Android
        val version = if (release.contains("."))
            // A release of "8.1.0" gives 8 and "13" gives 13; a release that is not numeric makes
            // toInt throw.
            release.substring(0, release.indexOf('.')).toInt()
        else
            release.toInt()
        val sdk = Build.VERSION.SDK_INT
        val uniq = DeviceInfo.getUniq(context)
        // A missing device id is sent as 0.
        val uniqId = if (TextUtils.isEmpty(uniq)) 0L else uniq.toLong()
        SocketChatEngine.nativeSetClientInfo(0L, 89, version, sdk, uniqId, 7, 5)
    }

    /**
     * Adds the zone's offset, including daylight saving, to UTC now; at a +3h zone this is now +
     * 10,800,000.
     */
    fun currentTimeMillis(): Long {
        return System.currentTimeMillis() + timeZoneDaylightOffset(mTimeZone)
    }

    /**
     * Midnight of today in mTimeZone, as epoch milliseconds.
     */
    fun dayStart(): Long {
        val instance = java.util.Calendar.getInstance(mTimeZone)
        instance.timeInMillis = System.currentTimeMillis()
        instance[java.util.Calendar.HOUR_OF_DAY] = 0
        instance[java.util.Calendar.MINUTE] = 0
        instance[java.util.Calendar.SECOND] = 0
        instance[java.util.Calendar.MILLISECOND] = 0
        return instance.timeInMillis
    }

    fun timeZone(): TimeZone {
        return mTimeZone
    }

    private external fun nativeSetTimeZone(timeZoneShiftMs: Long)

    /**
     * The order matters: the zone is stored before dayStart and monthStart read it, so the native
     * zero point and the reloaded month use the new zone.
     */
    fun setTimeZone(timezone: TimeZone) {
        mTimeZone = timezone
        CalendarPreferences.INSTANCE.setTimeZoneId(timezone.id)
        nativeSetTimeZone(timezone.rawOffset.toLong())
        DateFormatter.updateFormats()
        nativeSetZero(dayStart())
        requestMonth(monthStart(), 1)
    }

    external fun nativeSetZero(timestamp: Long)

    /**
     * Midnight of the first day of the current month in mTimeZone.
     */
    fun monthStart(): Long {
        val instance = java.util.Calendar.getInstance(mTimeZone)
        instance.timeInMillis = System.currentTimeMillis()
        instance[java.util.Calendar.DAY_OF_MONTH] = instance.getActualMinimum(java.util.Calendar.DAY_OF_MONTH)
        instance[java.util.Calendar.HOUR_OF_DAY] = 0
        instance[java.util.Calendar.MINUTE] = 0
        instance[java.util.Calendar.SECOND] = 0
        instance[java.util.Calendar.MILLISECOND] = 0
        return instance.timeInMillis
    }

    private external fun nativeLoadEvents(fromDate: Long, toDate: Long): Int

    /**
     * Other result codes end the chain, and nothing is queued again.
     */
    private fun loadEvents(fromDate: Long, toDate: Long, needNetwork: Boolean) {
        dispatcher.add(Command({
            val code = nativeLoadEvents(fromDate, toDate)
            // RET_FALSE queues the same range again with needNetwork set. RET_NO_DATA moves on
            // to the month after toDate.
            when (code) {
                RET_FALSE -> loadEvents(fromDate, toDate, true)
                RET_NO_DATA -> requestMonth(toDate, 1)
            }
        }, needNetwork))
    }

    /**
     * Loads the span from timeRef to the end of the next month (inc 1) or of the previous month
     * (inc -1). Any other inc, or a zero timeRef, is ignored.
     */
    fun requestMonth(timeRef: Long, inc: Int) {
        if (timeRef == 0L) return
        if (inc != 1 && inc != -1) return

        val instance = java.util.Calendar.getInstance(mTimeZone)
        instance.timeInMillis = timeRef

        // Первая граница диапазона - опорная дата
        val fromDate = instance.timeInMillis

        // timeRef on 15 March with inc 1 ends on 30 April; with inc -1 it ends on the last day of
        // February. The time of day from timeRef is kept in both cases.
        if (inc > 0) {
            // Вторая граница - конец следующего месяца
            instance[java.util.Calendar.DAY_OF_MONTH] = instance.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) // конец текущего месяца
            instance.add(java.util.Calendar.DAY_OF_MONTH, 1) // переключаемся на следующий
            instance[java.util.Calendar.DAY_OF_MONTH] = instance.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) // конец следующего месяца
        } else if (inc < 0) {
            // Вторая граница - конец прошлого месяца
            instance[java.util.Calendar.DAY_OF_MONTH] = instance.getActualMinimum(java.util.Calendar.DAY_OF_MONTH) // начало текущего месяца
            instance.add(java.util.Calendar.DAY_OF_MONTH, -1) // переключаемся на прошлый
            instance[java.util.Calendar.DAY_OF_MONTH] = instance.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) // конец прошлого месяца
        }
        val toDate = instance.timeInMillis

        val fromDateStr = Date(Math.min(fromDate, toDate)).toString()
        val toDateStr = Date(Math.max(fromDate, toDate)).toString()
        Journal.add("Calendar", "request items from $fromDateStr to $toDateStr")

        // loadEvents always gets the earlier bound first.
        if (fromDate < toDate)
            this.loadEvents(fromDate, toDate, false) // от текущего к новому
        else
            this.loadEvents(toDate, fromDate, false) // от нового к текущему
    }

    /**
     * Returns the native count. On RET_NO_DATA it requests the month before the oldest loaded
     * point and returns 0, while other negative codes pass through.
     */
    fun requestBack(count: Int): Int {
        var ret = nativeRequestBack(count)
        if (ret == RET_NO_DATA) {
            ret = 0
            requestMonth(nativeIterator(false), -1)
        }
        return ret
    }

    /**
     * Does the same as requestBack toward newer events, starting from the newest loaded point.
     */
    fun requestFront(count: Int): Int {
        var ret = nativeRequestFront(count)
        if (ret == RET_NO_DATA) {
            requestMonth(nativeIterator(true), 1)
            ret = 0
        }
        return ret
    }

    private external fun nativeRequestBack(count: Int): Int
    private external fun nativeRequestFront(count: Int): Int

    external fun hasEvents(): Boolean

    private external fun nativeIterator(next: Boolean): Long

    external fun eventsTotal(): Int

    external fun eventsBackAddIn(): Int

    external fun event(pos: Int): CalendarItem

    external fun eventById(id: Long): CalendarItem

    external fun nextEvent(eventId: Long, parentId: Long): CalendarItem

    external fun prevEvent(eventId: Long, parentId: Long): CalendarItem

    /**
     * Publishes the cursor position once native search finds it. On missing data it requests the
     * matching month and then queues itself again, repeating until a position or RET_FAIL comes
     * back. Other negative codes also retry without a month request.
     */
    fun findEvent(requestId: Int, time: Long) {
        val pos = nativeFindEvent(time)
        if (pos >= 0) {
            Publisher.publish(
                    Publisher.PUMP_CALENDAR_CURSOR,
                    requestId,
                    pos)
            return
        }
        // Начали искать, а данных не хватает - обработаем
        when (pos) {
            RET_NO_DATA -> requestMonth(nativeIterator(true), 1) // нет новых данных
            RET_NO_DATA_BACK -> requestMonth(nativeIterator(false), -1) // нет старых данных
            RET_FAIL -> return
        }
        dispatcher.add(Command(
                { this.findEvent(requestId, time) },
                false))
    }

    private external fun nativeFindEvent(time: Long): Int

    external fun eventDescription(id: Long): String

    external fun descriptionById(id: Long): CalendarDescription?

    private external fun nativeEventWebUrl(id: Long): String

    /**
     * Treats the lowercased native URL as a format string, filling in a language code and then a
     * country code. Device languages outside the listed ones, such as Arabic or Turkish, fall back
     * to "en".
     */
    fun eventWebUrl(ev: CalendarItem): String {
        val url = nativeEventWebUrl(ev.id).lowercase()
        val country = RegionCodes.countryCode(ev.country)
        val language = Locale.getDefault().language
        val lang = when (language) {
            Language.English.iso2 -> "en"
            Language.Russian.iso2 -> "ru"
            Language.Spanish.iso2 -> "es"
            Language.Portuguese.iso2 -> "pt"
            Language.Chinese.iso2 -> "zh"
            // Japan's iso2 is "jp", so the match uses its locale language "ja".
            Language.Japan.getLocale().language -> "ja"
            Language.German.iso2 -> "de"
            else -> "en"
        }
        return String.format(url, lang, country).replace(" ", "-")
    }

    /**
     * Returns cached points when present. Otherwise it queues a network load and returns an empty
     * list, so the chart only shows up on a later call. A failed load queues loadChart again,
     * which checks the cache once more.
     */
    fun loadChart(eventId:Long, parentId:Long): List<CalendarPoint> {
        val points = this.chartGet(parentId)
        if (points.isNullOrEmpty()) {
            dispatcher.add(
                    Command({
                                if (!nativeLoadChart(eventId, parentId))
                                    this.loadChart(eventId, parentId)
                            },
                            true)
                          )
            return emptyList()
        }

        return points
    }

    /**
     * The native call fills out, and 0 means success.
     */
    fun loadCountries() {
        var out = ArrayList<CalendarCountry>()
        val ret = nativeLoadCountries(out)
        Journal.add("Chat", if (ret == 0) String.format("successfull received %d countries", out.size) else String.format("error while receiving countries (code=%d)", ret))
        // The array is replaced and PUMP_COUNTRIES_RECEIVED is published even on error, with
        // whatever entries were filled.
        synchronized(countriesLock) { countries = out.toTypedArray() }

        Publisher.publish(Publisher.PUMP_COUNTRIES_RECEIVED)
    }

    fun getCountries(): Array<CalendarCountry>? {
        synchronized(countriesLock) {
            return countries
        }
    }

    /**
     * If the stored value is missing or not an IntArray, the cast throws and an empty array is
     * returned.
     */
    fun getDisabledCountries(): IntArray {
        try{
            return CalendarPreferences.INSTANCE.getObject("COUNTRIES.DISABLE") as IntArray
        }
        catch (e: RuntimeException){
            return intArrayOf()
        }
    }

    /**
     * Saves the ids, then applies them as the native country mask.
     */
    fun setDisabledCountries(disabled: List<Int>) {
        val disabledIds = disabled.toIntArray()
        CalendarPreferences.INSTANCE.putObject("COUNTRIES.DISABLE", disabledIds)
        nativeCountriesMask(disabledIds)
    }

    /**
     * Queues itself again while native returns RET_NO_DATA.
     */
    fun setLanguage(lang: Language) {
        dispatcher.add(Command({
            if (nativeSetLanguage(lang.iso2) == RET_NO_DATA)
                setLanguage(lang)
        }, false))
    }

    private external fun nativeSetLanguage(lang: String): Int

    /**
     * This overload needs the network.
     */
    fun syncAlerts() {
        syncAlerts(true)
    }

    /**
     * A retry always sets needNetwork to true.
     */
    fun syncAlerts(needNetwork: Boolean) {
        dispatcher.add(Command({
            // Без подключения откладываем синхронизацию
            if (connectionState() < STATE_CONNECTED)
                syncAlerts(true)
            else
                nativeSyncAlerts(gmtTicks())
        }, needNetwork))
    }

    private external fun nativeSyncAlerts(gmtTime: Long): Boolean

    external fun nativeCountriesMask(ids: IntArray)
    private external fun nativeLoadCountries(countries: List<CalendarCountry>): Int
    private external fun chartGet(parentId: Long): List<CalendarPoint>?
    external fun nativeLoadChart(eventId: Long, parentId: Long): Boolean
    external fun nativeImportanceMask(mask: Int)

    /**
     * Uses UTC now and maps a null native result to an empty array.
     */
    fun getWidgetEvents(): Array<CalendarItem> {
        return nativeWidgetEvents(System.currentTimeMillis()) ?: arrayOf()
    }

    private external fun nativeWidgetEvents(timeMs: Long): Array<CalendarItem>?

    enum class Language constructor(val iso2:String, localeValue: Locale?){
        // System has an empty iso2 and no locale, so getLocale and contentLanguage fall back to
        // the device.
        System("", null),
        English("en", Locale.ENGLISH),
        Russian("ru", Locale("ru")),
        German("de", Locale.GERMAN),
        Spanish("es", Locale("es")),
        Portuguese("pt", Locale("pt")),
        Japan("jp", Locale.JAPANESE),
        Chinese("zh", Locale.CHINESE),
        Arabic("ar", Locale("ar")),
        Turkish("tr", Locale("TR"))
        ;

        // Only System has a null localeValue, so only System returns systemLocale.
        fun getLocale(): Locale {
            return localeValue ?: systemLocale
        }

        companion object {
            /**
             * Captured when the companion first loads; a later change to the device locale shows
             * up only if this is reassigned.
             */
            var systemLocale: Locale = Locale.getDefault()
        }

        private val localeValue: Locale? = localeValue
    }
}
