/*
 * Home-screen widget whose list rows come from WidgetService through a remote adapter. Each update
 * installs a broadcast click template aimed back at this provider. onReceive turns such a click
 * into a launch of MainActivity carrying the event id. It passes every intent, clicks included, on
 * to the base class.
 */
package net.syronix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import net.syronix.economiccalendar.R;
import net.syronix.model.Journal;
import net.syronix.ui.MainActivity;

import java.util.Objects;

public final class WidgetProvider extends AppWidgetProvider {

    public static final Companion Companion = new Companion();
    public static final String ACTION_CLICK = "net.syronix.economiccalendar.widget.CLICK_ROW_ACTION";
    public static final String EXTRA_ITEM_ID = "com.example.android.stackwidget.EXTRA_ITEM";


    private int getPendingIntentFlags() {
        // From API 31, Android requires every PendingIntent to state its mutability explicitly. A
        // collection's click template must be mutable, or each row's fill-in extras are dropped.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Journal.add("Widget", "update widgets");
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), ACTION_CLICK)) {
            // The id comes from the clicked row's fill-in extras; it is 0 when that extra is
            // absent.
            long eventId = intent.getLongExtra(EXTRA_ITEM_ID, 0L);
            Intent eventIntent = new Intent(context, MainActivity.class);
            eventIntent.setAction("net.syronix.economiccalendar.ui.SHOW_EVENT_ACTION");
            // NEW_TASK is needed because a receiver context has no task of its own; SINGLE_TOP
            // reuses MainActivity if it is already on top.
            eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            eventIntent.putExtra("EXTRA_EVENT_ID", eventId);
            context.startActivity(eventIntent);
        }
        // The base class dispatches the standard widget broadcasts, such as the update that
        // reaches onUpdate.
        super.onReceive(context, intent);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        // Intent equality ignores extras, so putting the whole intent, widget id included, into
        // its data URI makes each widget's adapter intent distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        remoteViews.setRemoteAdapter(appWidgetId, R.id.widget_list, intent);
        remoteViews.setEmptyView(R.id.widget_list, R.id.empty_view);
        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.setAction(ACTION_CLICK);
        clickIntent.putExtra("appWidgetId", appWidgetId);
        // Request code 0 and the same action make every widget share one PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps the latest widget id in it. onReceive does not read that id.
        remoteViews.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 0, clickIntent, getPendingIntentFlags()));
        // Asks the list's factory to reload its data before the new views are pushed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
