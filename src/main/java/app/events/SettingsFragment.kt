/*
 * Shows the settings screen as a list with a logo header and eight fixed rows. Each row click runs
 * one action and then redraws all rows, whose text and widgets are read from CalendarPreferences
 * and Calendar every time a row is drawn. Picking a language applies it and restarts MainActivity.
 * Holding the logo schedules a VibrationTask on a shared Timer, which vibrates and then shows the
 * build info. The field pendingVibration is shared by the touch handler, the task itself and
 * onDestroyView.
 */
package app.events

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import app.analytics.CalendarPreferences
import app.analytics.LocaleUpdater
import app.build.BuildInfo
import app.calendar.AppAction
import app.calendar.DateFormatter
import app.databinding.SettingsBinding
import app.feed.ActionModeHost
import net.syronix.economiccalendar.R
import net.syronix.model.Calendar
import net.syronix.model.Journal
import net.syronix.model.Publisher
import net.syronix.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

/**
 * The fragment is both the list's item-click listener and the logo's touch listener, so all user
 * input on this screen reaches it through onItemClick and onTouch.
 */
class SettingsFragment : ToolbarFragment(), AdapterView.OnItemClickListener, View.OnTouchListener {
    /**
     * Holds the task for the press in progress, or null. While it is non-null, another ACTION_DOWN
     * schedules nothing. It is cleared on up or cancel, when the task runs, and when the view is
     * destroyed.
     */
    private var pendingVibration: VibrationTask? = null
    private lateinit var binding: SettingsBinding
    /**
     * Created once with the fragment and reused for each new view; it keeps no row state of its
     * own.
     */
    private val adapter = SettingsAdapter()

    private fun openCommunity() {
        AppAction.Community.track()

        // Open the community page
        val language = supportedLanguageCode(Locale.getDefault())
        // The path ends with the code from supportedLanguageCode, so a device language outside the
        // supported set gets the English page.
        val uri = Uri.parse("https://www.community.example/" + language)
        // Any RuntimeException from startActivity is logged to Journal and swallowed, including
        // ActivityNotFoundException when no app handles ACTION_VIEW, so the screen stays open.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: RuntimeException) {
            Journal.add("Android", "Unable to start activity: ${e.message}")
        }
    }

    /**
     * Compares only the language part of the locale, so pt_BR gives "pt" and fr_FR falls back to
     * "en".
     */
    private fun supportedLanguageCode(locale: Locale): String {
        val supportedLanguages = setOf("en", "zh", "es", "ru", "ja", "pt")
        for (language in supportedLanguages) {
            if (language == locale.language) {
                return language
            }
        }

        return "en"
    }

    /**
     * Lists every non-system language under its capitalised name, sorted by title, with the system
     * entry placed first. Picking an entry applies it and restarts MainActivity.
     */
    private fun showLanguageDialog() {
        // Create supported languages list with titles
        val activity = this.activity
        val currentLanguage = CalendarPreferences.INSTANCE.getLanguage()
        // Titles are rendered in the locale of the stored language setting, not in the device
        // locale.
        val applicationLocale = currentLanguage.getLocale()

        val languages = Calendar.Language.values()
        val values = ArrayList<LanguageItem>()
        // Skip 'system' language which is the first element
        for (i in 1..<languages.size) {
            // The index starts at 1 because the code treats the first enum value as the system
            // entry; that entry is added separately below.
            val title = languages[i].getLocale().getDisplayLanguage(applicationLocale)
            val buffer = title.toCharArray()
            // Only the first character is upper-cased, e.g. "español" becomes "Español"; the rest
            // of the title is kept as returned.
            buffer[0] = Character.toUpperCase(title[0])
            values.add(LanguageItem(languages[i], String(buffer)))
        }

        // Sort items
        if (values.size > 1) {
            // Sorting happens before the system entry is inserted, so that entry stays at the top
            // whatever its title.
            values.sortWith(LanguageComparator())
        }

        // Insert the system language as the first item
        values.add(
            0,
            LanguageItem(languages[0], activity!!.getString(R.string.system_language))
        )

        // Finds the dialog row of the stored language. Because the system entry sits at index 0,
        // this index matches the row order. If nothing matches, the loop ends with current equal
        // to values.size.
        var current = 0
        for (item in values) {
            if (item.language == currentLanguage) {
                break
            }
            current++
        }

        val builder = AlertDialog.Builder(activity)
        val titles = values.map { it.title }.toTypedArray()
        // Applies the language, then finishes the host and starts a new MainActivity so every
        // screen is built again with the new locale. The captured activity is used to start it,
        // and choosing the already-checked row also restarts.
        builder.setSingleChoiceItems(titles, current) { di: DialogInterface, i: Int ->
            val localeUpdater = LocaleUpdater()
            localeUpdater.changeLanguage(values[i].language, this.resources)
            di.dismiss()
            this.activity?.let { it.finish() }
            activity.startActivity(
                Intent(
                    activity,
                    net.syronix.ui.MainActivity::class.java
                )
            )
        }

        builder.setNegativeButton(R.string.cancel, null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Pairs a language with its display title; a list index is also the dialog row index.
     */
    private class LanguageItem(l: Calendar.Language, t: String) {
        val language: Calendar.Language = l
        val title: String = t
    }

    private class LanguageComparator : Comparator<LanguageItem> {
        override fun compare(lhs: LanguageItem, rhs: LanguageItem): Int {
            // compareValues on Strings is plain UTF-16 order, not locale collation, so titles in
            // Latin script sort before Cyrillic or CJK ones.
            return compareValues(lhs.title, rhs.title)
        }
    }

    private fun openThemes() {
        // A hard cast: a host other than MainActivity throws ClassCastException here.
        val theActivity = activity as net.syronix.ui.MainActivity
        theActivity.showThemes()
    }

    private fun themeLabel(resources: Resources): String {
        // Any mode other than NO or YES, such as MODE_NIGHT_FOLLOW_SYSTEM, is labelled as the
        // system theme.
        return when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                resources.getString(R.string.settings_theme_light)
            }

            AppCompatDelegate.MODE_NIGHT_YES -> {
                resources.getString(R.string.settings_theme_dark)
            }

            else -> resources.getString(R.string.settings_theme_system)
        }
    }

    private fun isAction(event: MotionEvent, action: Int): Boolean {
        // ACTION_MASK strips the pointer-index bits, so pointer variants compare by their base
        // action.
        return (event.action and MotionEvent.ACTION_MASK) == action
    }

    private fun openMt4Platform() {
        // as? gives null when the host is not an ActionModeHost; the row then does nothing.
        val mt4Activity = activity as? ActionModeHost
        mt4Activity?.openMt4()
    }

    private fun openMt5Platform() {
        val mt5Activity = activity as? ActionModeHost
        mt5Activity?.openMt5()
    }

    private fun openMarketRate() {
        // Open the store to rate the application
        val uri = Uri.parse("market://details?id=${activity?.packageName}")
        try {
            // Rate is tracked before the start attempt, so it is counted even when no store app
            // handles the market: scheme and the catch runs.
            AppAction.Rate.track()
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Journal.add("Android", "Unable to open market application")
        }
    }

    private fun openTimeZoneSettings() {
        val timeZoneActivity = activity as? ActionModeHost
        timeZoneActivity?.showTimeZones()
    }

    private fun toggleNotifications() {
        // Only flips the stored flag. The checkbox shows the new state because onItemClick calls
        // notifyDataSetChanged right after.
        CalendarPreferences.INSTANCE.setPushEnabled(!CalendarPreferences.INSTANCE.isPushEnabled())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitleRes(R.string.settings, R.drawable.action_bar_background_other)
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = SettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header view with an application logo
        val context = view.context
        val logoView = View.inflate(
            context,
            R.layout.record_settings_header,
            null
        )
        // The header occupies list position 0, so every row reaches onItemClick with its adapter
        // position plus one.
        binding.listView.addHeaderView(logoView)

        // Setup list
        binding.listView.adapter = adapter
        binding.listView.onItemClickListener = this

        // Listen long touches on the logo icon to show the build info
        val imageView = logoView.findViewById<ImageView>(R.id.logo)
        // Only the logo gets the touch listener, so the long hold works on that image alone.
        imageView.setOnTouchListener(this)
    }

    override fun onDestroyView() {
        // A press still pending would run after the screen is gone; a new press schedules anew.
        pendingVibration?.cancel()
        pendingVibration = null
        super.onDestroyView()
    }

    override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // Position 0 is the header view
        when (position - 1) {
            0 -> openTimeZoneSettings()
            1 -> showLanguageDialog()
            2 -> openThemes()
            3 -> toggleNotifications()
            4 -> openCommunity()
            5 -> openMt4Platform()
            6 -> openMt5Platform()
            7 -> openMarketRate()
        }
        // Runs after every click so rows redraw with any preference the action changed, such as
        // the notification checkbox.
        adapter.notifyDataSetChanged()
    }

    /**
     * When its Callback is invoked, whatever the identifier, flags or param, all rows are redrawn.
     */
    private inner class SettingsAdapter : BaseAdapter(),
        Publisher.PublishHandler {
        override fun getCount(): Int {
            // Must stay in step with the 0..7 branches in onItemClick and createRowView; adding a
            // row means changing all three.
            return 8
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            // With one view type, any recycled row can be reused at any position, which is why
            // createRowView resets every optional widget.
            return 1
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getItem(position: Int): Any {
            // Rows carry no item data; everything a row shows is read in createRowView.
            return Any()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return createRowView(position, convertView, parent)
        }

        private fun createRowView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val calendar = Calendar.instance
            val context = parent!!.context
            val view = convertView
                ?: View.inflate(
                    context,
                    R.layout.record_settings_checkbox, null
                )

            val title = view.findViewById<TextView>(R.id.title)
            val subTitle = view.findViewById<TextView>(R.id.hint)
            val subTitleBox = view.findViewById<ViewGroup>(R.id.hint_box)
            val checkbox = view.findViewById<CheckBox>(R.id.check)
            val arrow = view.findViewById<View>(R.id.navigate_icon)
            val rightGraphics = view.findViewById<ImageView>(R.id.right_graphics)
            // A recycled view may keep visibility set for another position, so every optional part
            // starts hidden and each branch shows only what it needs.
            arrow.visibility = View.GONE
            checkbox.visibility = View.GONE
            subTitleBox.visibility = View.GONE
            rightGraphics.visibility = View.GONE

            when (position) {
                0 -> {
                    title.setText(R.string.time_zone)

                    var value: String
                    // A user-chosen zone is shown by its short name for the current moment, e.g. a
                    // standard or a daylight abbreviation depending on inDaylightTime. Otherwise
                    // DateFormatter supplies the name.
                    if (CalendarPreferences.INSTANCE.isTimeZoneChanged()) {
                        val timeZone = calendar.timeZone()
                        val daylight = timeZone.inDaylightTime(Date())
                        value = timeZone.getDisplayName(daylight, TimeZone.SHORT, Locale.getDefault())
                    } else {
                        value = DateFormatter.getTimeZoneName()
                    }

                    subTitle.text = value
                    subTitleBox.visibility = View.VISIBLE
                }

                1 -> {
                    title.setText(R.string.language)
                    val currentLanguage = CalendarPreferences.INSTANCE.getLanguage()
                    if (currentLanguage == Calendar.Language.System) {
                        subTitle.setText(R.string.system_language)
                    } else {
                        // getDisplayLanguage() with no argument uses the device default locale,
                        // unlike the dialog, which uses the stored language's locale.
                        subTitle.text = currentLanguage.getLocale().getDisplayLanguage()
                    }
                    subTitleBox.visibility = View.VISIBLE
                }

                2 -> {
                    title.setText(R.string.theme)
                    subTitle.text = themeLabel(this@SettingsFragment.resources)
                    subTitleBox.visibility = View.VISIBLE
                    arrow.visibility = View.VISIBLE
                }

                3 -> {
                    title.setText(R.string.push_notifications)
                    subTitle.text = ""
                    checkbox.visibility = View.VISIBLE
                    // Set on every redraw, so a recycled checkbox never keeps another row's state.
                    checkbox.setChecked(CalendarPreferences.INSTANCE.isPushEnabled())
                }

                4 -> {
                    title.setText(R.string.community)
                    subTitle.text = null
                    arrow.visibility = View.VISIBLE
                }

                5 -> {
                    title.setText(R.string.mt4_platform)
                    subTitle.text = null
                    arrow.visibility = View.VISIBLE
                    rightGraphics.visibility = View.VISIBLE
                    rightGraphics.setImageResource(R.drawable.ic_ads_shield)
                }

                6 -> {
                    title.setText(R.string.mt5_platform)
                    subTitle.text = null
                    arrow.visibility = View.VISIBLE
                    rightGraphics.visibility = View.VISIBLE
                    rightGraphics.setImageResource(R.drawable.ic_ads_shield)
                }

                7 -> {
                    title.setText(R.string.rate)
                    subTitle.text = null
                    arrow.visibility = View.VISIBLE
                }
            }
            return view
        }

        override fun Callback(identifier: Int, flags: Int, param: Any?) {
            // Redraws all eight rows, so a published change shows up in the subtitles.
            notifyDataSetChanged()
        }
    }

    private fun showBuildToast() {
        val date = BuildInfo.buildDate
        // Uses English month abbreviations whatever the device locale.
        val dateText = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date)
        // Only the date comes from BuildInfo; the rest of the message is fixed text.
        val message = "Tradays 4.63\nBuild 89 ($dateText)"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private inner class VibrationTask
        : TimerTask() {
        // Runs on the Timer thread, so the toast is posted back to the UI thread. onDestroyView
        // cancels a task still pending, so none runs once the fragment is detached.
        override fun run() {
            val context = requireContext()
            val vibrator = getVibrator(context)
            // Timings alternate off and on, starting with off: 0 ms wait, then 100 on, 100 off,
            // 100 on, 100 off and 200 on, 600 ms in all. A repeat index of -1 plays it once.
            val pattern = longArrayOf(0, 100, 100, 100, 100, 200)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator!!.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                vibrator!!.vibrate(pattern, -1)
            }

            requireActivity().runOnUiThread(Runnable { showBuildToast() })
            // Cleared so the next press can schedule a new task. This write happens on the Timer
            // thread.
            pendingVibration = null
        }

        private fun getVibrator(context: Context): Vibrator? {
            // From API 31 the default vibrator comes from VibratorManager; older versions use
            // VIBRATOR_SERVICE directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(
                    VibratorManager::class.java
                )
                return manager.defaultVibrator
            }

            return context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        }
    }

    /**
     * Show the complete application version string if the user holds
     * the logo icon for a long time.
     */
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        // Every event is reported as a click on the logo before the press is handled.
        v.performClick()
        if (event == null) {
            return false
        }
        if (isAction(event, MotionEvent.ACTION_DOWN)) {
            // A repeated ACTION_DOWN while a task is pending schedules nothing, so tasks never
            // pile up.
            if (pendingVibration == null) {
                val task = VibrationTask()
                pendingVibration = task
                // The build info appears only if the press is held for 3000 ms without an
                // ACTION_UP or ACTION_CANCEL.
                timer.schedule(task, 3000)
            }
        } else if (isAction(event, MotionEvent.ACTION_UP) || isAction(event, MotionEvent.ACTION_CANCEL)) {
            // Releasing before 3000 ms cancels the task. If it has already run, pendingVibration
            // is null and nothing happens.
            val task = pendingVibration
            if (task != null) {
                task.cancel()
                pendingVibration = null
            }
        }

        // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture,
        // including the UP or CANCEL that cancels the task.
        return true
    }

    companion object {
        /**
         * One Timer thread is shared by all instances of this fragment, and tasks from any
         * instance run one after another on it. Nothing in this class cancels the Timer itself.
         */
        private val timer = Timer()
    }
}
