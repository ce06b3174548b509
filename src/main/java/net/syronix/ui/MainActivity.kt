/*
 * Hosts the app's single main screen: a toolbar, a side drawer and a bottom navigation bar around
 * one content frame, where showFragment swaps in each screen and decides whether it goes on the
 * back stack. Tab selections, drawer clicks, incoming intents and the CalendarListener and
 * ActionModeHost callbacks all end in showFragment or in system intents for copying, sharing,
 * opening links and adding calendar entries. onStart starts the shared calendar dispatcher and
 * subscribes the alert and widget listeners, and onStop undoes all three. The state field records
 * whether instance state has been saved, so fragment transactions and back navigation are skipped
 * until onResume or a restore. Adding to the system calendar can wait for a permission:
 * setPendingCalendarEvent stores the pair, and a granted result replays it.
 */
package net.syronix.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.calendar.AlertNotifier
import app.calendar.AppAction
import app.calendar.CalendarAlertsListener
import app.calendar.MarketLauncher
import databinding.MainBinding
import app.drawer.CalendarDrawerAdapter
import app.events.AlertsFragment
import app.events.EventDetailsFragment
import app.events.EventsFragment
import app.events.FilterSettingsFragment
import app.events.SettingsFragment
import app.events.StyleInjectFragment
import app.events.ThemeFragment
import app.events.TimeZoneFragment
import app.feed.ActionModeHost
import app.feed.CalendarListener
import app.feed.InsetsDrawable
import legal.DisclaimerDialog
import legal.DisclaimerPolicy
import net.syronix.economiccalendar.R
import net.syronix.model.Alert
import net.syronix.model.Calendar
import net.syronix.model.CalendarAlert
import net.syronix.model.CalendarDescription
import net.syronix.model.CalendarItem
import net.syronix.model.Journal
import app.analytics.CalendarPreferences
import app.analytics.LocaleUpdater
import web.UrlLocalizer
import widget.calendar.CalendarPumpSubscriber
import java.util.Locale

class MainActivity : AppCompatActivity(), CalendarListener, FragmentManager.OnBackStackChangedListener,
    AdapterView.OnItemClickListener, ActionModeHost {
    /**
     * Public and lateinit: it is assigned in onCreate, so no member may touch it before that runs.
     */
    lateinit var binding: MainBinding
    /**
     * One notifier is shared by alertsListener and by the Apply button of showAlertDialog, so
     * alerts saved from the dialog go through the same instance the listener uses.
     */
    private val alertManager = AlertNotifier()
    private val alertsListener = CalendarAlertsListener(this, alertManager)
    private val widgetSubscriber = CalendarPumpSubscriber(this)
    private lateinit var drawerAdapter: CalendarDrawerAdapter
    /**
     * Holds the event for a calendar insert that is waiting on a permission result. It is used
     * only together with pendingDescription, and both are cleared after a successful insert.
     */
    private var pendingEvent: CalendarItem? = null
    private var pendingDescription: CalendarDescription? = null
    /**
     * Set to SAVED in onSaveInstanceState and back to RESTORED in onResume or
     * onRestoreInstanceState. While it is SAVED, showFragment and handleBackNavigation do nothing.
     */
    private var state: LifecycleState = LifecycleState.CREATED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the stored night mode before the layout is inflated. When no preference is
        // stored, the default -1 is AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.
        AppCompatDelegate.setDefaultNightMode(CalendarPreferences.INSTANCE.getInt("SETTINGS_THEME", -1))
        state = LifecycleState.CREATED
        binding = MainBinding.inflate(layoutInflater)
        // Status bar colouring is installed on the window before the content view is set.
        applyStatusBarColor(window)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        val toolbarDrawable = AppCompatResources.getDrawable(this, R.drawable.action_bar_background_other)
        binding.toolbar.background = toolbarDrawable

        // set initial fragment
        binding.toolbar.setTitle(R.string.events)
        // The adapter must exist before the first showFragment call below, because showFragment
        // calls drawerAdapter.onFragmentChanged.
        drawerAdapter = CalendarDrawerAdapter(this.applicationContext)
        supportFragmentManager.addOnBackStackChangedListener(this)
        binding.toolbar.setNavigationOnClickListener { navigateBack() }
        // The start screen is the events list, with no back stack entry.
        showFragment(EventsFragment::class.java, null, false)

        // configure side menu
        binding.drawerList.adapter = drawerAdapter
        // Clicks are dispatched by item id, not position, so the header row shifting positions
        // does not change which page a row opens.
        binding.drawerList.addHeaderView(createDrawerHeader())
        binding.drawerList.onItemClickListener = this

        // configure bottom navigation
        intent?.let { handleIntent(it) }
        // Each tab opens its screen as a root with backstack = false, which clears any pushed
        // screens. Returning true makes the tapped tab the selected one.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.tab_calendar -> { showFragment(EventsFragment::class.java, null, false); true }
                R.id.tab_settings -> { showFragment(SettingsFragment::class.java, null, false); true }
                R.id.tab_trade    -> { showFragment(StyleInjectFragment::class.java, null, false); true }
                R.id.tab_alerts   -> { showFragment(AlertsFragment::class.java, null, false); true }
                else -> false
            }
        }

        // Runs last, after the first screen and any intent have been handled.
        showDisclaimerIfNeeded()
    }

    /**
     * The locale is read from resources.configuration, not from newConfig. When no locale can be
     * found, the method returns before updating Calendar.Language.systemLocale or the resources.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val configuration = resources.configuration
        val locale = getCurrentLocale(configuration) ?: return
        Calendar.Language.systemLocale = locale
        val localeUpdater = LocaleUpdater()
        localeUpdater.updateLocale(resources)
    }

    /**
     * The intent is handled before super, so a SHOW_EVENT_ACTION intent opens event details on an
     * activity that is already running.
     */
    override fun onNewIntent(intent: Intent?) {
        intent?.let { handleIntent(it) }
        super.onNewIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CALENDAR_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Insertion runs only when setPendingCalendarEvent stored both parts and the first
            // result is granted. On denial the pending pair is kept.
            pendingEvent?.let {
                pendingDescription?.let { description ->
                    addToCalendar(it, description)
                    pendingEvent = null
                    pendingDescription = null
                }
            }
        }
    }

    /**
     * Together with onResume, this ends the SAVED state so fragment transactions are allowed
     * again.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        state = LifecycleState.RESTORED
    }

    override fun onResume() {
        super.onResume()
        state = LifecycleState.RESTORED
    }

    /**
     * From here on, fragment transactions would come after state was saved, so showFragment and
     * handleBackNavigation return early.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        state = LifecycleState.SAVED
    }

    /**
     * Each step here is paired with one in onStop: the dispatcher is started and stopped, and both
     * listeners are subscribed and unsubscribed, so they are active only while the activity is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        Calendar.instance.dispatcher.startDispatcher(this)
        alertsListener.subscribe()
        widgetSubscriber.subscribe()
        val localeUpdater = LocaleUpdater()
        localeUpdater.updateLocale(resources)
        AppAction.RunStart.track()
    }

    override fun onStop() {
        super.onStop()
        Calendar.instance.dispatcher.stopDispatcher()
        alertsListener.unsubscribe()
        widgetSubscriber.unsubscribe()
    }

    /**
     * At the root (no entries), the navigation icon is the menu and the bottom bar is shown, which
     * matches handleBackNavigation opening the drawer at the root. On a pushed screen, the icon is
     * an arrow and the bottom bar is hidden.
     */
    override fun onBackStackChanged() {
        val manager = supportFragmentManager
        if (manager.backStackEntryCount < 1) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_action_menu)
            binding.bottomNav.visibility = View.VISIBLE
        } else {
            binding.toolbar.setNavigationIcon(R.drawable.ic_action_arrow)
            binding.bottomNav.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Compared with requestCode in onRequestPermissionsResult; a result with any other code is
         * ignored.
         */
        private const val CALENDAR_PERMISSION = 238940
    }

    enum class LifecycleState {
        CREATED,
        SAVED,
        RESTORED,
    }

    /**
     * Drawer pages map onto bottom tabs. Setting the selected tab runs the bottom navigation
     * listener from onCreate, so the drawer and the tabs share one path to showFragment. The
     * drawer is closed after every click, including ids that match no page.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (id.toInt()) {
            R.id.page_calendar -> selectBottomTab(R.id.tab_calendar)
            R.id.page_alerts -> selectBottomTab(R.id.tab_alerts)
            R.id.page_trade -> selectBottomTab(R.id.tab_trade)
            R.id.page_settings -> selectBottomTab(R.id.tab_settings)
            R.id.page_traders_community -> openTradersCommunity()
            else -> {}
        }
        binding.drawerLayout.closeDrawers()
    }

    /**
     * The clip's label is the event title and its text is the event's web URL from
     * Calendar.instance.
     */
    override fun copyEventLink(event: CalendarItem, desc: CalendarDescription) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(event.title, eventWebUrl(event)))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).show()
    }


    /**
     * Builds a multi-choice dialog of alert offsets, pre-checked from any alert already stored for
     * event.id. The values array is shared by the checkbox callback and the Apply button, so Apply
     * sees the user's latest choices.
     */
    override fun showAlertDialog(event: CalendarItem, desc: CalendarDescription) = with(AlertDialog.Builder(this)) {
        val offsets = arrayOf(
            getString(R.string.alert_0min),
            getString(R.string.alert_5min),
            getString(R.string.alert_15min),
            getString(R.string.alert_30min),
            getString(R.string.alert_45min),
            getString(R.string.alert_60min)
        )
        val values = booleanArrayOf(false, false, false, false, false, false, false)
        val alert = Alert.getInstance().alertById(event.id)
        if (alert !== null) {
            values[0] = alert.hasM0()
            values[1] = alert.hasM5()
            values[2] = alert.hasM15()
            values[3] = alert.hasM30()
            values[4] = alert.hasM45()
            values[5] = alert.hasM60()
        }
        setMultiChoiceItems(offsets, values) { _: DialogInterface?, which: Int, isChecked: Boolean ->
            values[which] = isChecked
        }
        setCancelable(true)
        setTitle(R.string.alert_dialog_title)
        // Each checked offset sets one bit, index i giving bit 1 shl i. For example, ticking 0 min
        // and 15 min gives 0x01 or 0x04 = 5, and ticking only 60 min gives 0x20 = 32.
        setPositiveButton(R.string.apply) { _: DialogInterface?, _: Int ->
            var code = 0
            if (values[0]) {
                code = code or 0x01
            }
            if (values[1]) {
                code = code or 0x02
            }
            if (values[2]) {
                code = code or 0x04
            }
            if (values[3]) {
                code = code or 0x08
            }
            if (values[4]) {
                code = code or 0x10
            }
            if (values[5]) {
                code = code or 0x20
            }
            // An alert is saved when one already existed, even if every box was cleared and code
            // is 0, or when at least one box is checked. Opening the dialog for a new event and
            // pressing Apply with nothing ticked stores nothing.
            if (alert != null || code > 0) {
                val newAlert = CalendarAlert(
                    event.id,
                    event.parentId,
                    event.country,
                    event.time,
                    code, code, false,
                    desc.source,
                    event.title,
                    event.importance,
                    event.previous,
                    event.previousRv,
                    event.forecast,
                    event.unit,
                    event.multiply,
                    event.digits
                )
                alertManager.addAlert(applicationContext, newAlert)
            }
        }
        create()
    }.show()

    override fun showTimeZones() = showFragment(TimeZoneFragment::class.java, null, true)


    /**
     * Opens the calendar app's event editor with prefilled extras rather than inserting directly.
     * Begin and end are both event.time, so the entry has zero length, and times are given in the
     * GMT0 zone. An empty titleFull falls back to event.title.
     */
    override fun addToCalendar(event: CalendarItem, desc: CalendarDescription) {
        val intent = Intent(Intent.ACTION_EDIT).apply {
                data = Events.CONTENT_URI
                putExtra(Events.ALL_DAY, event.isAllDay)
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.time)
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.time)
                putExtra(Events.EVENT_TIMEZONE, "GMT0")
                putExtra(Events.TITLE, desc.titleFull.ifEmpty { event.title })
                putExtra(Events.EVENT_COLOR, event.getImportanceColor(resources, false))
            }
        startActivity(intent)
    }

    fun showThemes() {
        showFragment(ThemeFragment::class.java, null, true)
    }

    /**
     * Returns without sharing unless the description belongs to the event, meaning event.parentId
     * equals desc.id. The chooser is shown with no title.
     */
    override fun shareEventLink(event: CalendarItem, desc: CalendarDescription) {
        if (event.parentId != desc.id) {
            return
        }
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, eventWebUrl(event))
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    override fun showFilterSettings() = showFragment(FilterSettingsFragment::class.java, null, true)

    /**
     * descriptionById must return a description for the event's parent, or the !! operator throws.
     * Events whose description type is 2 open nothing and are not tracked.
     */
    override fun openEventDetails(event: CalendarItem) {
        if (Calendar.instance.descriptionById(event.parentId)!!.type == 2) {
            return
        }
        AppAction.ViewEvent.track()
        showEventDetails(event.id, event.parentId)
    }

    private fun eventWebUrl(event: CalendarItem) = Calendar.instance.eventWebUrl(event)

    override fun setToolbarHidden(hidden: Boolean) {
        binding.toolbar.visibility = if (hidden) View.GONE else View.VISIBLE
        // The drawer is locked closed, so it cannot be swiped open while the toolbar is hidden.
        if (hidden) {
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    override fun setProgressVisible(visible: Boolean) {
        binding.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setBottomNavVisible(visible: Boolean) {
        binding.bottomNav.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A null or 0 backgroundRes leaves the current toolbar background in place; only the title
     * changes.
     */
    override fun setToolbarTitle(title: String, backgroundRes: Int?) {
        binding.toolbar.setTitle(title)
        if (backgroundRes != null && backgroundRes != 0) {
            binding.toolbar.background = ContextCompat.getDrawable(this, backgroundRes)
        }
    }

    /**
     * Wired to the toolbar's navigation button in onCreate.
     */
    override fun navigateBack() {
        handleBackNavigation()
    }

    /**
     * A second call replaces any pair still waiting, so only the latest request is inserted when
     * permission arrives.
     */
    override fun setPendingCalendarEvent(event: CalendarItem, desc: CalendarDescription) {
        this.pendingEvent = event
        this.pendingDescription = desc
    }

    /**
     * On Android 15 and later, the colour is painted as the decor view background by an
     * InsetsDrawable built from each insets dispatch. The insets are returned unconsumed, so child
     * views still receive them. Older versions set window.statusBarColor directly.
     */
    private fun applyStatusBarColor(window: Window) {
        val statusBarColor: Int = ContextCompat.getColor(this, R.color.status_bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                view.background = InsetsDrawable(insets, statusBarColor)
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = statusBarColor
        }
    }

    /**
     * The tag check keeps a second disclaimer from opening when the fragment manager has already
     * restored one, for example after recreation.
     */
    private fun showDisclaimerIfNeeded() {
        if (supportFragmentManager.findFragmentByTag("Disclaimer") != null) {
            return
        }
        if (DisclaimerPolicy.isRequired()) {
            DisclaimerDialog().show(supportFragmentManager, "Disclaimer")
        }
    }

    private fun createDrawerHeader() =
        View.inflate(this, R.layout.side_menu_header, null)

    /**
     * On API 24 and later, the first locale in the list is used, or null when the list is empty.
     * Older versions use the single deprecated locale field.
     */
    private fun getCurrentLocale(configuration: Configuration): Locale? {
        var locale: Locale? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!configuration.locales.isEmpty) {
                locale = configuration.locales[0]
            }
        } else {
            locale = configuration.locale
        }
        return locale
    }

    /**
     * Does nothing after state is saved, because popping the back stack then is not allowed. At
     * the root, the back control opens the drawer; otherwise it pops one entry.
     */
    private fun handleBackNavigation() {
        if (state == LifecycleState.SAVED) {
            return
        }
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount == 0) {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        } else {
            fragmentManager.popBackStack()
        }
    }

    /**
     * Only the SHOW_EVENT_ACTION action is handled. A missing EXTRA_EVENT_ID reads as 0 and is
     * looked up like any other id. An unknown id opens nothing.
     */
    private fun handleIntent(intent: Intent) {
        if (intent.action != "net.syronix.economiccalendar.ui.SHOW_EVENT_ACTION") {
            return
        }
        val eventId = intent.getLongExtra("EXTRA_EVENT_ID", 0)
        val event = Calendar.instance.eventById(eventId)
        if (event == null) {
            return
        }
        openEventDetails(event)
    }

    override fun openMt4() = MarketLauncher.INSTANCE.openMt4(this)

    override fun openMt5() = MarketLauncher.INSTANCE.openMt5(this)

    /**
     * The URL template is localized with the two-letter code of the language stored in preferences
     * before it is opened.
     */
    private fun openTradersCommunity() {
        AppAction.Community.track()
        val lang = CalendarPreferences.INSTANCE.language.iso2
        openUrl(
            this,
            UrlLocalizer.localize("https://www.community.example/[lang:en|ru|de|es|pt|ja|zh]/auth_register?utm_source=tradays.android&utm_medium=traders.community&utm_term=traders.community&utm_content=register&utm_campaign=install.tradays", lang)
        )
    }

    /**
     * A URL that no app can handle is dropped silently. A SecurityException is written to the
     * Journal instead of crashing.
     */
    private fun openUrl(context: Context, url: String) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // no activity can open the url
        } catch (ex: SecurityException) {
            Journal.add("Terminal", "unable to start activity: ${ex.message}")
        }
    }

    /**
     * Public, so callers outside the activity can switch tabs; it goes through the same listener
     * as a tap.
     */
    fun selectBottomTab(tabId: Int) {
        binding.bottomNav.selectedItemId = tabId
    }

    /**
     * The ids reach EventDetailsFragment under the EVENT_ID and PARENT_ID argument keys.
     */
    private fun showEventDetails(eventId: Long, parentId: Long) {
        val bundle = Bundle().apply {
            putLong("EVENT_ID", eventId)
            putLong("PARENT_ID", parentId)
        }
        showFragment(EventDetailsFragment::class.java, bundle, true)
    }

    private fun showFragment(cls: Class<out Fragment>, args: Bundle?, backstack: Boolean) {
        if (state == LifecycleState.SAVED) {
            return
        }
        val tag = cls.name
        val manager = supportFragmentManager
        // If an entry tagged with this class is already on the back stack, the entries above it
        // are popped and it is shown again, so no second instance is created. A screen opened with
        // arguments pops that entry too and is made anew with them. Only screens opened with
        // backstack = true carry this tag.
        if (manager.popBackStackImmediate(tag, if (args == null) 0 else FragmentManager.POP_BACK_STACK_INCLUSIVE) && args == null) {
            return
        }
        // Every screen class passed in needs a public no-argument constructor; otherwise this
        // reflective call throws.
        val fragment = cls.getConstructor().newInstance()
        fragment.arguments = args
        // The drawer adapter is told which screen class is now shown, both for new screens and for
        // screens reached through the drawer.
        drawerAdapter.onFragmentChanged(cls)
        val transaction = manager.beginTransaction()
        // A root screen first queues a pop for every existing entry, so it replaces the whole
        // stack. These pops, like the commit, run later in the order they were queued.
        if (!backstack) {
            repeat(manager.backStackEntryCount) { manager.popBackStack() }
        }
        transaction.replace(R.id.content_frame, fragment)
        if (backstack) {
            // The entry is named with the class name, which is what lets a later
            // popBackStackImmediate with the same tag find it.
            transaction.addToBackStack(tag)
        }
        transaction.commit()
        // Updates the toolbar and bottom bar right away. Because the pops and the commit are
        // asynchronous, the registered listener runs the same update again once the back stack
        // count actually changes.
        onBackStackChanged()
    }
}
