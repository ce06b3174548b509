/*
 * Supplies the rows of a home-screen collection widget listing calendar events. onCreate and
 * onDataSetChanged load the event array from the shared Calendar instance; getCount, getItemId and
 * getViewAt then read that array. getViewAt binds title, time, importance, actual, forecast,
 * previous and country flag into a widget_item row with a fill-in intent holding the event id.
 */
package widget.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarItem;
import net.syronix.model.Journal;
import net.syronix.ui.controls.ValueView;
import net.syronix.widget.WidgetProvider;

import kotlin.jvm.internal.Intrinsics;

import app.calendar.CountryFlags;
import app.calendar.DateFormatter;

public final class CalendarWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private Calendar calendar;
    /**
     * Starts empty so the count is zero before the first load; each load replaces the array by
     * assignment.
     */
    private CalendarItem[] events;

    public CalendarWidgetFactory(Context context) {
        Intrinsics.checkNotNullParameter(context, "mContext");
        // The widget's layouts are light whatever the night mode, so its value colours are too.
        Configuration light = new Configuration(context.getResources().getConfiguration());
        // Only the night bits are cleared and set to NIGHT_NO, so the UI mode type is kept; a
        // night-mode desk configuration keeps its desk type but resolves day resources.
        light.uiMode = (light.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        this.context = context.createConfigurationContext(light);
        this.events = new CalendarItem[0];
    }

    private final void bindItem(RemoteViews views, CalendarItem item) {
        Resources resources = this.context.getResources();
        views.setTextViewText(R.id.title, item.title);
        DateFormatter dateFormatter = DateFormatter.INSTANCE;
        views.setTextViewText(R.id.time, dateFormatter.formatTime(item.time));
        long time = item.time;
        // Time text: a zero time, time mode 2 or noTime gives the unknown-time string; mode 3
        // wraps the formatted time in the tentative-time string; mode 1 shows the date instead;
        // any other mode shows the time.
        if (time != 0) {
            byte timeMode = item.timeMode;
            if (timeMode != 2 && !item.noTime) {
                if (timeMode == 3) {
                    views.setTextViewText(R.id.time, resources.getString(R.string.tent_time, dateFormatter.formatTime(time)));
                } else if (timeMode == 1) {
                    views.setTextViewText(R.id.time, dateFormatter.formatDate(time));
                } else {
                    views.setTextViewText(R.id.time, dateFormatter.formatTime(time));
                }
            } else {
                views.setTextViewText(R.id.time, resources.getString(R.string.unknown_time));
            }
        } else {
            views.setTextViewText(R.id.time, resources.getString(R.string.unknown_time));
        }
        views.setImageViewResource(R.id.importance_hint, importanceColor(item.importance));
        bindActual(views, R.id.actual_num, item);
        bindForecast(views, R.id.forecast_num, item);
        bindPrevious(views, R.id.previous_num, item);
        views.setImageViewResource(R.id.country_flag, CountryFlags.INSTANCE.getFlagResource(item.country));
    }

    /**
     * Importance 1, 2 and 3 map to the low, mid and high colours; any other value, such as 0 or
     * -1, gets eventNone.
     */
    private final int importanceColor(byte importance) {
        if (importance == 1) {
            return R.color.eventLow;
        }
        if (importance == 2) {
            return R.color.eventMid;
        }
        return importance == 3 ? R.color.eventHigh : R.color.eventNone;
    }

    /**
     * A missing actual shows a dash; otherwise the text is coloured by impact 0, 1 or 2, and any
     * other impact keeps the layout's default colour.
     */
    private final void bindActual(RemoteViews views, int id, CalendarItem item) {
        Resources resources = this.context.getResources();
        if (item.noActual()) {
            bindDash(views, id);
            return;
        }
        views.setTextViewText(id, item.actualStr());
        byte impact = item.impact;
        if (impact == 0) {
            views.setTextColor(id, resources.getColor(R.color.impactUnknown));
        } else if (impact == 1) {
            views.setTextColor(id, resources.getColor(R.color.impactPositive));
        } else if (impact == 2) {
            views.setTextColor(id, resources.getColor(R.color.impactNegative));
        }
    }

    /**
     * Shared placeholder for an absent value: the dash text in the gray dash colour.
     */
    private final void bindDash(RemoteViews views, int id) {
        Resources resources = this.context.getResources();
        views.setTextViewText(id, ValueView.companion.getDash());
        views.setTextColor(id, resources.getColor(R.color.grayDash));
    }

    /**
     * Forecast and previous values are never coloured by impact; they use the impactUnknown colour
     * or the dash.
     */
    private final void bindForecast(RemoteViews views, int id, CalendarItem item) {
        Resources resources = this.context.getResources();
        if (item.noForecast()) {
            bindDash(views, id);
            return;
        }
        views.setTextViewText(id, item.forecastStr());
        views.setTextColor(id, resources.getColor(R.color.impactUnknown));
    }

    private final void bindPrevious(RemoteViews views, int id, CalendarItem item) {
        Resources resources = this.context.getResources();
        if (item.noPrevious()) {
            bindDash(views, id);
            return;
        }
        views.setTextViewText(id, item.previousStr());
        views.setTextColor(id, resources.getColor(R.color.impactUnknown));
    }

    /**
     * Keeps the Calendar instance until onDestroy and swaps in its current widget events.
     */
    private final void loadEvents() {
        Calendar instance = Calendar.Companion.getInstance();
        this.calendar = instance;
        this.events = instance.getWidgetEvents();
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public int getCount() {
        return this.events.length;
    }

    /**
     * Positions past the end of the array fall back to the position itself as id, so no index
     * error is thrown.
     */
    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public long getItemId(int position) {
        // The row id is the event's id, so a row keeps its id when a reload moves the event.
        return position < this.events.length ? this.events[position].id : position;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_item);
        // A position past the end yields the bare layout instead of an index error.
        if (position >= this.events.length) {
            return remoteViews;
        }
        CalendarItem calendarItem = this.events[position];
        bindItem(remoteViews, calendarItem);
        // The fill-in intent only adds the item id; the host merges it into the collection's
        // pending-intent template when the row is tapped.
        Intent intent = new Intent();
        intent.putExtra(WidgetProvider.EXTRA_ITEM_ID, calendarItem.id);
        remoteViews.setOnClickFillInIntent(R.id.widget_item_content, intent);
        return remoteViews;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public int getViewTypeCount() {
        return 1;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public boolean hasStableIds() {
        // Stable ids are declared because getItemId returns event ids for in-range rows.
        return true;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public void onCreate() {
        loadEvents();
        Journal.add("Widget", "Service started, events count=" + this.events.length);
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public void onDataSetChanged() {
        // Runs on each widget data refresh; reloading replaces the array that the count and row
        // methods read.
        loadEvents();
        Journal.add("Widget", "Service updated, events count=" + this.events.length);
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public void onDestroy() {
        // Only the Calendar reference is dropped; the events array stays as last loaded.
        this.calendar = null;
    }
}
