/*
 * Exercises the analytics client that application start launches, and a banner view inflated from
 * a layout, under Robolectric. Results arrive asynchronously, so the tests poll through waitFor,
 * which pumps the main looper between checks so posted callbacks run, and read log lines through
 * logged. The first two tests rely on the application having already started the analytics
 * singleton and wait for its state to reach 3 before touching its service.
 */
package net.syronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.Finteza;
import app.calendar.AppAction;
import events.CustomEvent;
import events.Event;
import net.syronix.economiccalendar.R;
import net.syronix.finteza.banner.FintezaBannerView;

/** The analytics path App starts, and a banner row, over their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndBannerTest {
    /**
     * Checks the condition first, then idles the main looper and sleeps 20 ms per round; after 15
     * seconds it fails the test naming what was awaited.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static boolean logged(String text) {
        // True when any message logged under the analytics tag contains the text as a substring.
        return ShadowLog.getLogsForTag("Finteza").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void appStartConnectsTheAnalyticsServiceAndATrackedActionReachesTheTransport() throws Exception {
        // State 3 is what the test waits on as the bound service; the connect log line must then
        // appear before a tracked action can reach the transport.
        waitFor("the bound service", () -> Finteza.instance.state == 3);
        waitFor("the connect request", () -> logged("connect"));
        AppAction.Community.track();
        waitFor("the tracked action in the transport's log", () -> logged("Open Community"));
    }

    @Test
    public void anEventBeforeActivateIsBufferedAndATrackEventBehindAnotherEntryIsSent() throws Exception {
        waitFor("the bound service", () -> Finteza.instance.state == 3);
        // A second client built on the running one's config has not been activated, so a
        // dispatched event is held in its pendingEvents instead of being sent.
        Finteza initialized = new Finteza(RuntimeEnvironment.getApplication(), Finteza.instance.config);
        initialized.dispatch(new CustomEvent());
        assertEquals(1, initialized.pendingEvents.size());

        FintezaService service = Finteza.instance.service;
        Event other = new Event();
        CustomEvent tracked = new CustomEvent();
        // Queue order is a plain Event at the head, then the CustomEvent; after flushQueue the
        // head entry is still queued while the tracked event behind it has been taken out.
        service.queue.offer(other);
        service.queue.offer(tracked);
        service.pollTask.flushQueue(service.queue);
        assertTrue(service.queue.contains(other));
        assertFalse(service.queue.contains(tracked));
        // Removing the leftover entry keeps it out of the shared service queue for later tests.
        service.queue.remove(other);
    }

    @Test
    public void aRefreshedBannerShowsItsPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FintezaBannerView banner = (FintezaBannerView) View.inflate(activity, R.layout.banner_container, null);
        activity.setContentView(banner);
        // Rotation time goes in as seconds and is kept in milliseconds: 60 becomes 60000.
        banner.setRotationTime(60L);
        assertEquals(60000L, banner.controller.rotationMillis);
        banner.refresh();
        // refresh moves the controller to state 2 at once; the WebView arrives later, and once it
        // does it is the banner's first child.
        assertEquals(2, banner.controller.state);
        waitFor("the answer", () -> banner.webView != null);
        assertEquals(banner.webView, banner.getChildAt(0));
    }
}
