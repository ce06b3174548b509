/*
 * Starts MainActivity under Robolectric and keeps every controller it creates in a static list, so
 * tests can close them all in an @After step. launch calls CalendarRig.calendar() first, builds
 * the activity through its lifecycle with setup(), and then waits until the Events list has child
 * views. shown drains the main looper before it reads the fragment, so pending transactions have
 * been applied.
 */
package net.syronix.ui;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarRig;

/** The app started as Android starts it, over the calendar server stand-in. */
final class AppRig {
    private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();

    private AppRig() {
    }

    /** MainActivity after App, once the Events feed shows rows. */
    static MainActivity start() throws Exception {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() throws Exception {
        CalendarRig.calendar();
        ActivityController<MainActivity> controller = build(null);
        ListView list = controller.get().findViewById(R.id.list);
        // Child views are checked, not adapter items, so the wait ends only once rows have been
        // laid out.
        CalendarRig.waitFor("the feed's rows", () -> list.getChildCount() > 0);
        return controller;
    }

    /** MainActivity started by the intent (the launcher's when null), closed again by closeAll. */
    static ActivityController<MainActivity> build(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so views and the first
        // fragment exist when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        LAUNCHED.add(controller);
        return controller;
    }

    /** Ends the activities a test started, as leaving the app does. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : LAUNCHED) {
            controller.close();
        }
        LAUNCHED.clear();
    }

    /** The screen in the main window's content frame. */
    static Fragment shown(MainActivity activity) {
        // Fragment commits are posted to the main looper; without idling, findFragmentById could
        // return the screen from before a pending switch.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
