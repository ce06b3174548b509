/*
 * Publisher handler that calls ImportanceSyncer.update with its stored context whenever a
 * calendar-events message arrives. subscribe and unsubscribe add and remove this instance on that
 * channel, so calls should be paired.
 */
package widget.calendar;

import android.content.Context;

import net.syronix.model.Publisher;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarPumpSubscriber implements Publisher.PublishHandler {
    private final Context context;
    private final ImportanceSyncer widgetUpdater;

    public CalendarPumpSubscriber(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.widgetUpdater = new ImportanceSyncer();
    }

    @Override // net.syronix.model.Publisher.PublishHandler
    public void Callback(int code, int param, Object data) {
        this.widgetUpdater.update(this.context);
    }

    public final void subscribe() {
        Publisher.subscribe(Publisher.PUMP_CALENDAR_EVENTS, this);
    }

    public final void unsubscribe() {
        Publisher.unsubscribe(Publisher.PUMP_CALENDAR_EVENTS, this);
    }
}
