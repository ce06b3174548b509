package net.syronix.ui;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarRig;

/** The app started as Android starts it, over the calendar server stand-in. */
final class AppRig {
    private AppRig() {
    }

    /** MainActivity after App, once the Events feed shows rows. */
    static MainActivity start() throws Exception {
        CalendarRig.calendar();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        CalendarRig.waitFor("the feed's rows", () -> list.getChildCount() > 0);
        return activity;
    }

    /** The screen in the main window's content frame. */
    static Fragment shown(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
