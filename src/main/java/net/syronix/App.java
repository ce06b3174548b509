/*
 * Starts the app process: initializes the calendar model and exits with code -1 when that fails.
 * Then it starts the analytics SDK with a fixed user id and activates it, and sets up calendar
 * preferences and storage paths.
 */
package net.syronix;

import android.app.Application;

import app.analytics.CalendarPreferences;
import app.analytics.Finteza;
import app.calendar.StoragePaths;

import net.syronix.model.Calendar;

public final class App extends Application
{
    @Override
    public final void onCreate()
    {
        super.onCreate();
        if (!Calendar.Companion.initialize(this))
        {
            System.exit(-1);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }

        Finteza.initialize(this, "FINTEZA_APP_KEY", "www.vendor.example", "Tradays Android");
        final String sdkUserId = "Tradays";
        Finteza.setUserId(sdkUserId);

        Finteza.activate();
        CalendarPreferences.INSTANCE.init(this);
        StoragePaths.init(this);
    }
}
