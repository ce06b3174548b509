/*
 * Tells every widget provider installed by this app's package that its list data changed, so each
 * placed widget reloads the collection bound to R.id.widget_list; sync does nothing more than call
 * update.
 */
package widget.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import net.syronix.economiccalendar.R;

/**
 * Refreshes the list of every home-screen widget of the app after its events or filters changed.
 * With no widget there is nothing to do.
 */
public final class ImportanceSyncer {
    public void sync(Context context) {
        update(context);
    }

    public void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no manager there is no widget to notify, so the method returns before the loop.
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo provider : manager.getInstalledProvidersForPackage(context.getPackageName(), null)) {
            int[] ids = manager.getAppWidgetIds(provider.provider);
            // A provider with no placed widgets is skipped, so the notify call only ever gets a
            // non-empty id array.
            if (ids.length > 0) {
                manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
            }
        }
    }
}
