/*
 * Starts MainActivity through an ActivityController so the test can pause and resume it, then
 * opens the Trade tab and follows its banner view. The fragment registers one network callback
 * while shown. The test fires onAvailable to load the banner page, and a pause and resume makes
 * the page receive the bundled style sheet as Base64 through a JavaScript URL. The number of
 * callbacks registered before the tab opened is the baseline, and it must return once another tab
 * replaces Trade.
 */
package net.syronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.events.EventsFragment;
import app.events.StyleInjectFragment;
import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarRig;

/** The Trade tab: the trade banner page and its style sheet. */
@RunWith(RobolectricTestRunner.class)
public class TradeTabTest {
    @After
    public void closeActivities() {
        AppRig.closeAll();
    }

    @Test
    public void theTradeTabShowsItsBannerAndWatchesTheNetworkWhileShown() throws Exception {
        ActivityController<MainActivity> controller = AppRig.launch();
        MainActivity activity = controller.get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Baseline count of registered network callbacks, which may already include the app's own.
        int before = shadowOf(connectivity).getNetworkCallbacks().size();

        activity.selectBottomTab(R.id.tab_trade);
        StyleInjectFragment trade = (StyleInjectFragment) AppRig.shown(activity);
        assertEquals("Trade", activity.binding.toolbar.getTitle().toString());
        TradeBannerView banner = trade.requireView().findViewById(R.id.web_view);
        assertEquals("trade_page", banner.controller.zoneId);
        assertEquals("trade.vendor.example", banner.controller.website);
        // The banner rotates every 600000 ms, ten minutes.
        assertEquals(600000L, banner.controller.rotationMillis);
        assertEquals(View.VISIBLE, trade.requireView().findViewById(R.id.placeholder).getVisibility());
        // Showing the tab adds exactly one callback.
        assertEquals(before + 1, shadowOf(connectivity).getNetworkCallbacks().size());

        // the network callback loads the page of zone trade_page; back from the background, it gets the style sheet
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Robolectric reports no network changes on its own, so the test calls each registered
            // callback with the active network.
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // Runs 150 ms of looper time, so work the callback posted with a short delay also runs.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        CalendarRig.waitFor("the trade page", () -> banner.webView != null);
        assertEquals("https://trade.vendor.example/trade_page", shadowOf(banner.webView).getLastLoadedUrl());
        // A pause and resume stands for leaving and returning from the background; afterwards the
        // last loaded URL is the style script, not the page.
        controller.pause().resume();
        assertTrue(shadowOf(banner.webView).getLastLoadedUrl().contains("style.innerHTML = window.atob("));
        // a line break would end the script's quoted string
        assertFalse(shadowOf(banner.webView).getLastLoadedUrl().contains("\n"));
        // registering again reports the current network, which must not reload the page over its style
        WebView page = banner.webView;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        // The controller's handler runs its messages in order, so when this posted countdown runs,
        // everything queued on it before has run too.
        CountDownLatch drained = new CountDownLatch(1);
        banner.controller.handler.post(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // The same WebView, still showing the style script as its last URL, proves the second
        // onAvailable did not reload the page.
        assertSame(page, banner.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("style.innerHTML = window.atob("));

        // the style sheet the page gets is Base64 text, as window.atob reads it
        try (InputStream in = activity.getAssets().open("style.css")) {
            // The asset must decode as Base64 to text starting with a CSS rule, so the file holds
            // the already encoded sheet.
            String css = new String(Base64.decode(in.readAllBytes(), Base64.DEFAULT), StandardCharsets.UTF_8);
            assertTrue(css, css.startsWith("body {"));
        }

        activity.selectBottomTab(R.id.tab_calendar);
        assertTrue(AppRig.shown(activity) instanceof EventsFragment);
        // Leaving the tab unregisters its callback, restoring the baseline count.
        assertEquals(before, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
