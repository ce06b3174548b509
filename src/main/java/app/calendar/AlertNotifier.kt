/*
 * Turns due calendar alerts into Android notifications and keeps one wake-up alarm set for the
 * next pending alert. checkAlerts takes the alerts Alert reports as due at Calendar.gmtTicks(),
 * posts each through showAlert and postNotification, then calls scheduleNextAlert.
 * scheduleNextAlert converts the next alert time from the gmtTicks clock to wall-clock time and
 * sets an RTC_WAKEUP alarm that broadcasts to AlertsReceiver. addAlert reschedules only when Alert
 * accepts the new alert. Checking and scheduling run inside `lock`, so a check and a reschedule
 * from different threads do not interleave.
 */
package app.calendar

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import java.util.Random

import net.syronix.economiccalendar.R
import net.syronix.model.Alert
import net.syronix.model.Calendar
import net.syronix.model.CalendarAlert
import net.syronix.model.Journal
import net.syronix.tools.AlertsReceiver
import net.syronix.ui.MainActivity

private const val MS_IN_DAY = 86400000L
private const val MS_IN_MINUTE = 60000
private const val ALERT_TAG = "Alert"
private const val ALERT_CHANNEL_ID = "Alerts"
private const val SHOW_EVENT_ACTION = "net.syronix.economiccalendar.ui.SHOW_EVENT_ACTION"
private const val EVENT_ID_EXTRA = "EXTRA_EVENT_ID"

class AlertNotifier {
    /**
     * The same thread re-enters this monitor (checkAlerts → scheduleNextAlert → scheduleAlarm);
     * JVM monitors are reentrant, so the nesting can't deadlock.
     */
    private val lock = Any()

    /**
     * FLAG_ACTIVITY_SINGLE_TOP lets a MainActivity already at the top receive this intent rather
     * than a second copy being started.
     */
    private fun createEventIntent(context: Context, eventId: Long): Intent {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.action = SHOW_EVENT_ACTION
        intent.putExtra(EVENT_ID_EXTRA, eventId)
        return intent
    }

    private fun showAlert(context: Context, alert: CalendarAlert) {
        val tz = Calendar.instance.timeZoneDaylightOffset()
        // The `!!` throws if Calendar has no description for the alert's parent id. The
        // description's title replaces alert.title only when its id is nonzero and its title is
        // non-empty.
        val description = Calendar.instance.descriptionById(alert.parentId)!!

        var title = alert.title
        if (description.id != 0L && description.title.isNotEmpty()) {
            title = description.title
        }

        val resources = context.resources
        // Both are whole days since the epoch, but only the event time is shifted by the daylight
        // offset. Example: tz 0, eventTiming 129,600,000 gives day 1; a current time of
        // 100,000,000 is also day 1, so the "today" text is used.
        val day = (tz + alert.eventTiming) / MS_IN_DAY
        val today = Calendar.instance.currentTimeMillis() / MS_IN_DAY
        val countryName = RegionCodes.countryName(alert.country)
        val alertTitle = resources.getString(R.string.alert_title_format, countryName, title)
        // Same day gives the time only, the next day the "tomorrow" text, and any other day, past
        // ones included, the full date and time.
        val alertText =
            if (day == today) {
                val time = DateFormatter.formatTime(alert.eventTiming)
                resources.getString(R.string.alert_message_format_today, time)
            } else if (day == today + 1) {
                val time = DateFormatter.formatTime(alert.eventTiming)
                resources.getString(R.string.alert_message_format_tomorrow, time)
            } else {
                val dateTime = DateFormatter.formatDateTime(alert.eventTiming)
                resources.getString(R.string.alert_message_format_at, dateTime)
            }
        postNotification(context, alertTitle, alertText, alert.eventId)
    }

    private fun scheduleAlarm(context: Context, time: Long) {
        synchronized(lock) {
            // A negative time schedules nothing, and Long.MAX_VALUE is logged as "no alerts" and
            // schedules nothing.
            if (time < 0) return

            if (time == Long.MAX_VALUE) {
                Journal.add(ALERT_TAG, "no alerts to wait")
                return
            }

            val currentTime = System.currentTimeMillis()
            // A time already past is moved to now, so the alarm fires at once. Example: an alert
            // due 5 minutes ago logs 0 minutes.
            val scheduleTime = if (time < currentTime) currentTime else time

            Journal.add(
                ALERT_TAG,
                "time until next alert: ${(scheduleTime - currentTime) / MS_IN_MINUTE} minutes"
            )
            val intent =
                Intent(context, AlertsReceiver::class.java).apply {
                    `package` = context.packageName
                }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Every call builds an equal intent with request code 0, so getBroadcast yields a
            // matching PendingIntent, and AlarmManager.set replaces the alarm set earlier for it
            // rather than adding one.
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                scheduleTime,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
                )
            )
        }
    }

    private fun postNotification(context: Context, title: String, text: String, eventId: Long) {
        val channelName = context.getString(R.string.alert_channel)
        // FLAG_UPDATE_CURRENT is added below, so an existing PendingIntent with the same request
        // code takes this intent's extras.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
        // One request code per event, so each notification's tap opens its own event.
        val contentIntent = PendingIntent.getActivity(context, eventId.toInt(), createEventIntent(context, eventId), flag or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = Notification.Builder(context)
        val notification =
            builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_event)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .apply {
                    // Channels exist only from Android O; below it, the defaults and priority set
                    // above govern sound, lights and urgency.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setChannelId(ALERT_CHANNEL_ID)
                    }
                }.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(ALERT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        enableLights(true)
                        enableVibration(true)
                    }
            // This runs before every notify; creating a channel whose id already exists does not
            // add a second one.
            notificationManager.createNotificationChannel(channel)

            // The tag is the event id and the id comes from randomNotificationId.
            notificationManager.notify(eventId.toString(), randomNotificationId(), notification)
        } else {
            notificationManager.notify(eventId.toString(), randomNotificationId(), notification)
        }
    }

    /**
     * Ids fall in 0..99. A notify call with the same tag and id replaces the notification already
     * shown, so the tag is the event's id and other events' notifications stay.
     */
    private fun randomNotificationId(): Int = Random().nextInt(100)

    fun scheduleNextAlert(context: Context) {
        synchronized(lock) {
            val gmtTicks = Calendar.gmtTicks()
            // The result is on the gmtTicks clock; a negative result returns before any alarm or
            // sync.
            val nextAlertTime = Alert.getInstance().nextAlertTime(Long.MIN_VALUE)
            if (nextAlertTime < 0) return

            // Adds the gap between wall clock and gmtTicks. Example: gmtTicks 1,000,000, wall
            // 1,003,000, next alert 1,060,000 gives an alarm at 1,063,000, which is 60 s from now.
            val time = nextAlertTime + (System.currentTimeMillis() - gmtTicks)
            scheduleAlarm(context, time)
            Calendar.instance.syncAlerts(false)
        }
    }

    fun checkAlerts(context: Context) {
        synchronized(lock) {
            val alerts = Alert.getInstance().checkAlerts(Calendar.gmtTicks())
            for (alert in alerts) {
                // Null entries are skipped; after the loop the next alarm is set.
                if (alert != null) showAlert(context, alert)
            }
            scheduleNextAlert(context)
        }
    }

    fun addAlert(
        context: Context,
        alert: CalendarAlert
    ) {
        // Takes no lock itself; scheduleNextAlert takes it. That call already runs
        // syncAlerts(false), and syncAlerts() follows with its default argument.
        if (!Alert.getInstance().addAlert(alert, Calendar.gmtTicks())) return
        scheduleNextAlert(context)
        Calendar.instance.syncAlerts()
    }
}
