/*
 * Handles broadcast intents. A boot-completed action is only logged, and then the intent is
 * treated like any alarm. When both intent and context are present, it runs
 * AlertNotifier.checkAlerts if the push preference is enabled and otherwise logs a skip. A missing
 * intent or context is logged as dropped.
 */
package net.syronix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.syronix.model.Journal;

import app.analytics.CalendarPreferences;

import kotlin.jvm.internal.Intrinsics;

import app.calendar.AlertNotifier;

// alarm handler
public final class AlertsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // device reboot status
            if (action != null && Intrinsics.areEqual(action, Intent.ACTION_BOOT_COMPLETED)) {
                Journal.add("Alert", "handle device reboot");
            }
        }

        // after alarm handle
        if ((intent != null) && (context != null)) {
            // proceed only when notifications are enabled
            if (CalendarPreferences.INSTANCE.isPushEnabled()) {
                Journal.add("Alert", "alert triggered");
                AlertNotifier alertNotifier = new AlertNotifier();
                alertNotifier.checkAlerts(context);
            } else
                Journal.add("Alert", "alert skipped - notification are disabled");
        } else {
            Journal.add("Alert", "alert dropped(no intent)");
        }
    }
}
