/*
 * Shared setup for the calendar engine tests: one CalendarServer for the whole run, started lazily
 * on port 443 with keystore and data paths from system properties, and the Calendar singleton
 * restarted for each test. calendar() must run before a test touches the engine; it mounts
 * storage, sets an ANDROID_ID, restores the server list, flushes the Publisher, then stops and
 * restarts the dispatcher. waitFor is the common polling loop, and newProcess drops the singleton
 * so the next getInstance builds a new engine.
 */
package net.syronix.model;

import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import calendarserver.CalendarServer;

/** The calendar server stand-in, started once for the test run, and the calendar as App starts it. */
public final class CalendarRig {
    /**
     * Null until first needed and again after stopServer; read and written only under the class
     * lock through the synchronized methods.
     */
    private static CalendarServer server;
    /**
     * Becomes true on the first calendar() call and stays true for the rest of the run.
     */
    private static boolean scanned;

    private CalendarRig() {
    }

    public static synchronized CalendarServer server() throws Exception {
        // The first caller starts the server and later callers reuse it, so every test shares one
        // listener.
        if (server == null) {
            server = CalendarServer.start(443, Path.of(System.getProperty("calendar.server.keystore")), "changeit",
                    Path.of(System.getProperty("calendar.server.data")));
        }
        return server;
    }

    public static synchronized void stopServer() throws Exception {
        // Requires a started server; the field is cleared so the next server() call starts a new
        // one.
        server.stop();
        server = null;
    }

    /** Starts the server and the calendar's dispatcher, as MainActivity.onStop and onStart do. */
    public static Calendar calendar() throws Exception {
        server();
        // A device has its external storage mounted; Robolectric's host reports it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID, which the analytics' connect keeps; Robolectric's host reports none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a6c2e81d4b057");
        // Each test has new preferences while the calendar lives on; its scanner scans once a day,
        // so later tests get the server list that the first scan stored.
        if (scanned && ServerManager.INSTANCE.getServers().isEmpty()) {
            for (int id = 1; id <= 3; id++) ServerManager.INSTANCE.addServer(new Server(id, id));
        }
        scanned = true;
        // Robolectric drops the messages a test leaves queued; a fresh message stops Publisher from
        // taking a dropped one for a queued twin of the next publish.
        Publisher.publish(0);
        // Idling the looper delivers that message now, before the dispatcher restarts.
        ShadowLooper.idleMainLooper();
        Calendar calendar = Calendar.Companion.getInstance();
        // As when the app comes back: stopped by the last test, started again, the feed from today.
        calendar.getDispatcher().stopDispatcher();
        calendar.getDispatcher().startDispatcher(app);
        return calendar;
    }

    /** A new start of the process: the calendar and its engine start again from the calendar folder. */
    public static Calendar newProcess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Calendar.Companion.getInstance().getDispatcher().stopDispatcher();
        // Clearing the private static sInstance by reflection makes getInstance construct a new
        // Calendar; the old dispatcher is stopped first so it is not left running beside the new
        // one.
        Field instance = Calendar.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Calendar.Companion.getInstance();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The looper is idled before each check, so posted work runs before the condition is first
        // tested; after 20 seconds the test fails naming what was awaited.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
