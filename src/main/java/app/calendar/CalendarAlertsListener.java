/*
 * Reschedules the next calendar alert whenever Publisher publishes on the alert-timings channel.
 * subscribe registers this listener and unsubscribe removes it. While registered, each Callback
 * ignores its action, id and object and calls scheduleNextAlert with the stored context.
 */
package app.calendar;

import android.content.Context;

import net.syronix.model.Publisher;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarAlertsListener implements Publisher.PublishHandler {
    private final Context context;
    private final AlertNotifier alertManager;

    public CalendarAlertsListener(Context context, AlertNotifier alertManager) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(alertManager, "alertManager");
        this.context = context;
        this.alertManager = alertManager;
    }

    @Override
    public void Callback(int action, int id, Object object) {
        alertManager.scheduleNextAlert(context);
    }

    public final void subscribe() {
        Publisher.subscribe(Publisher.PUMP_CALENDAR_ALERTS_TIMINGS, this);
    }

    public final void unsubscribe() {
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_ALERTS_TIMINGS, this);
    }
}
