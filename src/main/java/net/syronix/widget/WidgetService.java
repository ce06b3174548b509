/*
 * Supplies the factory that builds rows for the widget list. Every request gets a new
 * CalendarWidgetFactory on the application context, and the intent, including its widget id, is
 * ignored.
 */
package net.syronix.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import widget.calendar.CalendarWidgetFactory;

public final class WidgetService extends RemoteViewsService {
    @Override // android.widget.RemoteViewsService
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Context applicationContext = getApplicationContext();
        return new CalendarWidgetFactory(applicationContext);
    }
}
