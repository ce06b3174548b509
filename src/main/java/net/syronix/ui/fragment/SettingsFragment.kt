package net.syronix.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import net.syronix.AppSettings
import net.syronix.common.BuildInfo
import net.syronix.common.ViewIds
import net.syronix.economiccalendar.R
import net.syronix.model.Calendar
import net.syronix.model.Journal
import net.syronix.model.Publisher
import net.syronix.tools.Tools
import net.syronix.ui.MainActivity
import net.syronix.ui.MainNavigation
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class SettingsFragment : BaseFragment(), AdapterView.OnItemClickListener, View.OnTouchListener {

    /**
     * The pending long-press task. It is non-null only between a touch-down and either its cancel
     * on touch-up or its own run, so repeated down events schedule at most one task.
     */
    private var vibrateTask: VibrateTask? = null
    /**
     * Kept in a field so onItemClick can redraw the list after each action.
     */
    private val adapter = SettingsAdapter()

    private inner class SettingsAdapter: BaseAdapter(), Publisher.PublishHandler {
        // A recycled view gets a new click listener each time, which replaces the previous one.
        // The license button acts only when the host activity implements MainNavigation.
        private fun getCopyrightView(convertView: View?, group: ViewGroup?): View {
            val context = group!!.context
            val view = convertView ?: View.inflate(context, R.layout.record_copyright, null)
            val button = view.findViewById<TextView>(ViewIds.license_button)
            button.setOnClickListener {
                val activity = activity
                if (activity is MainNavigation) {
                    activity.openLicense()
                }
            }

            return view
        }
        // convertView may be a recycled row that showed another setting. So the check box,
        // navigation icon and hint box are all hidden first, and each branch shows again only what
        // it needs.
        private fun getItemView(i: Int, convertView: View?, group: ViewGroup?): View {
            val calendar = Calendar.getInstance()
            val context = group!!.context
            val view = convertView ?: View.inflate(context, R.layout.record_settings_checkbox, null)

            val title = view.findViewById<TextView>(R.id.title)
            val subtitle = view.findViewById<TextView>(R.id.hint)
            val hintBox = view.findViewById<ViewGroup>(R.id.hint_box)

            val check = view.findViewById<CheckBox>(R.id.check)
            val navigate = view.findViewById<View>(R.id.navigate_icon)
            navigate.visibility = View.GONE
            check.visibility = View.GONE
            hintBox.visibility = View.GONE

            when (i) {
                0 -> {
                    title.setText(R.string.time_zone)
                    val timezone = calendar.timeZone()
                    // Passing inDaylightTime for the current moment makes the short daylight name
                    // appear while daylight time is in effect.
                    subtitle.text = timezone.getDisplayName(timezone.inDaylightTime(Date()), TimeZone.SHORT, Locale.getDefault())
                    hintBox.visibility = View.VISIBLE
                }
                1 -> {
                    title.setText(R.string.language)
                    val language = AppSettings.getLanguage()
                    // The System entry has no single language name, so a string resource is shown
                    // instead.
                    if (language == Calendar.Language.System) {
                        subtitle.setText(R.string.system_language)
                    }
                    else {
                        subtitle.text = language.locale.displayLanguage
                    }
                    hintBox.visibility = View.VISIBLE
                }
                2 -> {
                    title.setText(R.string.push_notifications)
                    subtitle.text = ""
                    check.visibility = View.VISIBLE
                    // The box shows the stored flag. After a tap toggles the flag, the
                    // notifyDataSetChanged call in onItemClick redraws it.
                    check.isChecked = AppSettings.isPushEnabled()
                }
                3 -> {
                    title.setText(R.string.community)
                    subtitle.text = null
                    navigate.visibility = View.VISIBLE
                }
                4 -> {
                    title.setText(R.string.mt4_platform)
                    subtitle.text = null
                    navigate.visibility = View.VISIBLE
                }
                5 -> {
                    title.setText(R.string.mt5_platform)
                    subtitle.text = null
                    navigate.visibility = View.VISIBLE
                }
                6 -> {
                    title.setText(R.string.rate)
                    subtitle.text = null
                    navigate.visibility = View.VISIBLE
                }
            }

            return view
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 7) 1 else 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return if (getItemViewType(position) == 0) {
                getItemView(position, convertView, parent)
            }
            else {
                getCopyrightView(convertView, parent)
            }
        }

        override fun getItem(position: Int): Any {
            // Rows are built from their position alone, so the item object carries no data.
            return Any()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return 8
        }

        // command, arg and params are ignored; any published change simply redraws every row.
        override fun Callback(command: Int, arg: Int, params: Any?) {
            notifyDataSetChanged()
        }
    }

    /**
     * Tracks the visit, then opens the forum page in the device language if it is supported, and
     * in English otherwise. If the browser cannot be started, the failure is only logged.
     */
    private fun openWebsite() {
        Tools.Community.track()
        val language = Locale.getDefault()?.let { getSupportedLanguage(it) } ?: "en"
        val uri = Uri.parse("https://www.forum.example/$language")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        catch (e: RuntimeException) {
            Journal.add("Android", "Unable to start activity: " + e.message)
        }
    }

    private fun openCalendarScreen() {
        val activity = activity
        if (activity is MainNavigation) {
            activity.openCalendar()
        }
    }

    private fun openJournalScreen() {
        val activity = activity
        if (activity is MainNavigation) {
            activity.openJournal()
        }
    }

    /**
     * Opens the store page for this package. If no app handles market links, the
     * ActivityNotFoundException is logged and otherwise ignored.
     */
    private fun rateApp() {
        val uri = Uri.parse("market://details?id=" + activity.packageName)
        try {
            Tools.Rate.track()
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        catch (e: ActivityNotFoundException) {
            Journal.add("Android", "Unable to open market application")
        }
    }

    /**
     * Builds the choices from every Calendar.Language except the first, which is treated as the
     * System entry. Each name is shown in the selected language's locale with its first letter in
     * upper case. The names are sorted by title, and the System entry is then put back at the top.
     */
    private fun showLanguageDialog() {
        val activity = activity
        val selected = AppSettings.getLanguage()
        val sysLocale = selected.locale
        val languages = Calendar.Language.values()
        val items = ArrayList<LanguageItem>()
        run {
            val len = languages.size
            for (i in 1 until len) {
                val locale = languages[i].locale
                val firstLetter = locale.getDisplayLanguage(sysLocale).toCharArray()
                firstLetter[0] = Character.toUpperCase(firstLetter[0])
                items.add(LanguageItem(languages[i], String(firstLetter)))
            }
        }
        if (items.size > 1) {
            items.sortWith(TitleComparator())
        }
        items.add(0, LanguageItem(languages[0], activity.getString(R.string.system_language)))
        // The index is counted on the final list. With the System entry at 0, a language sorted
        // third among the others gets index 3.
        var selectedItem = 0
        for (i in items) {
            if (i.language == selected) {
                break
            }
            selectedItem++
        }
        val dialog = AlertDialog.Builder(activity)
        dialog.setSingleChoiceItems(items.map { it.title }.toTypedArray(), selectedItem) { dialog, which ->
            val item = items[which]
            val language = item.language
            AppSettings.setLanguage(language, resources)
            dialog.dismiss()

            // The fragment's activity is finished and a new MainActivity is started, so the saved
            // language is applied as the screens are rebuilt.
            this@SettingsFragment.activity.finish()

            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
        dialog.setNegativeButton(R.string.cancel, null)
        val alert = dialog.create()
        alert.show()
    }

    /**
     * Returns the locale's language code if it is one of the listed codes, and the first listed
     * code otherwise. For example, a German locale ("de") yields "en", and a Japanese one yields
     * "ja".
     */
    private fun getSupportedLanguage(locale: Locale): String {
        val languages = arrayOf("en", "zh", "ru", "pt", "es", "ja")
        for (i in languages) {
            if (i == locale.language) {
                return i
            }
        }
        return languages[0]
    }

    private fun openSettingsScreen() {
        val activity = activity
        if (activity is MainNavigation) {
            activity.openSettings()
        }
    }

    /**
     * Flips the stored flag; the row's check box catches up when onItemClick redraws the adapter.
     */
    private fun togglePushNotifications() {
        AppSettings.setPushEnabled(!AppSettings.isPushEnabled())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitleRes(R.string.settings)

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // ListView counts the header as position 0, so subtracting one gives the adapter row. A
        // tap on the header becomes -1 and matches no branch.
        when (position - 1) { // skip scrolling header
            0 -> openSettingsScreen()
            1 -> showLanguageDialog()
            2 -> togglePushNotifications()
            3 -> openWebsite()
            4 -> openCalendarScreen()
            5 -> openJournalScreen()
            6 -> rateApp()
        }

        // Every row is redrawn after any tap, so a change such as the push flag shows at once.
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns true for each non-null event so the logo keeps getting the gesture through to
     * ACTION_UP. Only the first touch-down schedules the task, and a release before vibrateDelay
     * cancels it.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        if (isTouchAction(event, MotionEvent.ACTION_DOWN)) {
            if (vibrateTask == null) {
                vibrateTask = VibrateTask()
                vibrateTimer.schedule(vibrateTask, vibrateDelay.toLong())
            }
        }
        else if (isTouchAction(event, MotionEvent.ACTION_UP)) {
            vibrateTask?.apply {
                cancel()
                vibrateTask = null
            }
        }
        return true
    }

    private fun isTouchAction(event: MotionEvent, what: Int): Boolean {
        // Masking drops the pointer index bits, so only the primary down and up codes match. Other
        // actions, such as moves, leave the task alone.
        return (event.action and MotionEvent.ACTION_MASK) == what
    }

    private class LanguageItem(val language: Calendar.Language, val title: String)

    /**
     * Casts both values to LanguageItem and compares their titles in String's natural,
     * case-sensitive order.
     */
    private class TitleComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as LanguageItem).title, (o2 as LanguageItem).title)
        }
    }

    /**
     * The header is added before the adapter is set, as older ListView versions require. The logo
     * then gets this fragment as its touch listener for the long press.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header
        val header = View.inflate(view!!.context, R.layout.record_settings_header, null)
        (view.findViewById<ListView>(ViewIds.settings_list)).addHeaderView(header)

        (view.findViewById<ListView>(ViewIds.settings_list)).adapter = this.adapter
        (view.findViewById<ListView>(ViewIds.settings_list)).onItemClickListener = this

        (view.findViewById<ImageView>(ViewIds.logo)).setOnTouchListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs on the Timer's background thread. It vibrates there and posts the toast to the UI
     * thread, and it returns early if the fragment no longer has an activity.
     */
    private inner class VibrateTask: TimerTask() {
        override fun run() {
            val activity = activity ?: return
            // Simple vibrations
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // In Vibrator's pattern format the array alternates off and on durations in
            // milliseconds, which gives three pulses; -1 means the pattern does not repeat.
            vibrator.vibrate(longArrayOf(0, 100, 100, 100, 100, 200), -1)

            activity.runOnUiThread(BuildToastRunnable(activity))
            // Cleared so the next touch-down can schedule a new task.
            vibrateTask = null
        }

        private inner class BuildToastRunnable(private val activity: Activity): Runnable {
            override fun run() {
                val locale = Locale.ENGLISH
                // The English locale keeps the month abbreviation the same whatever the device
                // language.
                val sdf = SimpleDateFormat("dd MMM yyyy", locale)
                val buildDate = sdf.format(BuildInfo.date)
                Toast.makeText(activity, "Tradays 4.19\nBuild 45 ($buildDate)", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * How many milliseconds the logo must be held before VibrateTask runs.
         */
        private var vibrateDelay = 3000
        /**
         * A single Timer thread shared by all instances of this fragment; tasks on it are
         * cancelled one by one.
         */
        private val vibrateTimer = Timer()
    }
}
