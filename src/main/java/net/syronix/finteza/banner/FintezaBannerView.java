/*
 * Shows one ad banner inside a FrameLayout, either as a bitmap in an ImageView or as a page in a
 * WebView, and drives its refresh and rotation. BannerController holds the zone, website, rotation
 * period, load state and a background HandlerThread. RefreshTask, RotateTask and VisibilityTask
 * are posted to that thread's handler. Load results arrive through the BannerListener callbacks
 * and are applied on the UI thread. Window visibility changes either pause the controller or
 * restart its thread and rotate a stale banner.
 */
package net.syronix.finteza.banner;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resources.BannerAttrs;

import ads.BannerAd;
import ads.BannerController;
import ads.BannerListener;
import ads.BannerWebViewClient;
import ads.ImageLayoutListener;
import ads.OnLoadListener;
import ads.RefreshTask;
import ads.RotateTask;
import ads.ScrollListener;
import ads.VisibilityTask;

public class FintezaBannerView extends FrameLayout implements BannerListener {
    public final BannerController controller;
    public ImageView imageView;
    public WebView webView;

    // 1 while the window is hidden, 2 while it is shown
    public int visibilityState = 1;

    /**
     * Takes zone and website directly; with a null attribute set, the rotation period stays
     * whatever BannerController starts with.
     */
    public FintezaBannerView(Context context, String website, String zoneId) {
        super(context);
        controller = new BannerController(context, website, zoneId);
        initAttributes(null, controller);
    }

    public FintezaBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        controller = new BannerController(context);
        initAttributes(attributeSet, controller);
    }

    public FintezaBannerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        controller = new BannerController(context);
        initAttributes(attributeSet, controller);
    }

    /**
     * Must run before refresh or any posted task, since it creates the HandlerThread and the
     * handler they use. The XML rotation attribute is in seconds: 30 gives 30000 ms, while 0 or a
     * missing value gives 600000 ms.
     */
    public final void initAttributes(AttributeSet attributeSet, BannerController controller) {
        if (attributeSet != null) {
            TypedArray styled = this.getContext().obtainStyledAttributes(
                    attributeSet, BannerAttrs.STYLEABLE
            );
            final String zoneId = styled.getString(BannerAttrs.ZONE_ID);
            final String website = styled.getString(BannerAttrs.WEBSITE);
            controller.zoneId = zoneId;
            controller.website = website;
            final int rotationTime = styled.getInt(BannerAttrs.ROTATION_TIME, 0);
            controller.rotationMillis = rotationTime > 0 ? rotationTime * 1000 : 600000L;
        }
        controller.bannerView = this;
        controller.thread = new HandlerThread("BannerThread");
        controller.thread.start();
        controller.handler = new Handler(controller.thread.getLooper());
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Acts only on transitions: showing needs visibilityState 1 and hiding needs 2, so repeated
     * calls with the same visibility do nothing. Nothing happens at all while controller.state is
     * 1. On showing in state 3 or 4 with a positive rotation period, a new thread and handler
     * start, and a RotateTask is posted only if more than rotationMillis has passed since
     * lastShownTime. Example: with 600000 ms, a banner last shown 660000 ms ago rotates; one shown
     * 300000 ms ago only gets the thread restarted.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        int state = controller.state;
        if (state == 1) {
            return;
        }

        boolean shown = visibility == VISIBLE && visibilityState == 1;
        boolean hidden = visibility != VISIBLE && visibilityState == 2;
        if (shown) {
            visibilityState = 2;
            controller.attached = true;

            if (state == 4 || state == 3) {
                if (controller.rotationMillis > 0) {
                    boolean timeToUpdate = System.currentTimeMillis()
                            - controller.lastShownTime > controller.rotationMillis;

                    controller.thread = new HandlerThread("BannerThread");
                    controller.thread.start();
                    Handler handler = new Handler(controller.thread.getLooper());
                    controller.handler = handler;
                    if (!timeToUpdate) {
                        return;
                    }
                    // Re-reads controller.state instead of the copy taken on entry.
                    if (controller.state != 4 && controller.state != 3) {
                        return;
                    }
                    RotateTask rotateTask = new RotateTask(controller);
                    handler.post(rotateTask);
                }
            }
        } else if (hidden) {
            controller.attached = false;
            visibilityState = 1;
            controller.pause();
        }
    }

    /**
     * Treats view as visible only when isShown is true and its global visible rect overlaps the
     * screen rect built from display metrics. Example: a rect of (0, 2000, 1080, 2200) on a 1080
     * by 1920 screen does not overlap, so false is returned and nothing is posted. When visible, a
     * VisibilityTask is posted on the controller of bannerView, which can be a different view from
     * view.
     */
    public static boolean postIfVisible(FintezaBannerView bannerView, FintezaBannerView view, BannerAd ad) {
        boolean visible = view != null && view.isShown();
        if (visible) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            Rect screenArea = new Rect(0, 0, width, height);
            visible = rect.intersect(screenArea);
        }
        if (visible) {
            BannerController controller = bannerView.controller;
            VisibilityTask visibilityTask = new VisibilityTask(controller, ad);
            controller.handler.post(visibilityTask);
            return true;
        }
        return false;
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Returns null until a WebView banner has been created.
     */
    public WebSettings getSettings() {
        return webView != null ? webView.getSettings() : null;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }

    /**
     * State 1 makes window visibility changes a no-op and lets setRotationTime apply again;
     * refresh moves it to 2.
     */
    @Override
    public void onFailure(String message) {
        controller.state = 1;
    }

    /**
     * post runs loadBanner on the UI thread, where view changes must happen, whichever thread
     * delivers this callback.
     */
    @Override
    public void onBannerLoaded(BannerAd bannerAd) {
        this.post(() -> loadBanner(bannerAd));
    }

    /**
     * isHtml takes precedence: an ad flagged as both image and HTML goes to the WebView path with
     * pageUrl. Ads that are neither load imageUrl straight into a WebView. lastShownTime is
     * stamped when loading starts, not when content arrives, and it feeds the rotation check in
     * onWindowVisibilityChanged.
     */
    private void loadBanner(BannerAd bannerAd) {
        String imageUrl = bannerAd.getImageUrl();
        boolean htmlCode = bannerAd.isHtml();
        if (bannerAd.isImage() && !htmlCode) { // image
            this.removeAllViews();
            imageView = new ImageView(this.getContext());
            addView(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            startImageLoad(bannerAd);
        } else if (htmlCode) { // html
            webView = new WebView(this.getContext());
            String url = bannerAd.pageUrl;
            this.removeAllViews();
            WebView webview = webView;
            BannerController bannerController = controller;
            // JavaScript and DOM storage are on for the page; wide viewport with overview mode
            // fits the page to the view width.
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setBuiltInZoomControls(false);
            webview.setWebViewClient(new BannerWebViewClient(this, bannerController));
            this.addView(webView);
            webView.loadUrl(url);
        } else {
            this.setOnTouchListener(null);
            webView = new WebView(this.getContext());
            this.removeAllViews();
            WebView webview = webView;
            BannerController bannerController = controller;
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setBuiltInZoomControls(false);
            webview.setWebViewClient(new BannerWebViewClient(this, bannerController));
            this.addView(webView);
            webView.loadUrl(imageUrl);
        }
        controller.lastShownTime = System.currentTimeMillis();
    }

    /**
     * Loading starts only when both the image URL and the click link are non-null; otherwise the
     * ImageView stays empty. Each call creates its own single-thread executor, shut down after
     * its load.
     */
    public final void startImageLoad(BannerAd bannerAd) {
        String imageUrl = bannerAd.getImageUrl();
        String refLink = bannerAd.getLink();
        if (imageUrl != null && refLink != null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> loadImageAsync(imageUrl, refLink, bannerAd));
            // The worker ends once this load is done.
            executor.shutdown();
        }
    }

    /**
     * Runs on the executor thread, and try-with-resources closes the stream. An IOException ends
     * the load silently and leaves the ImageView empty. A stream that cannot be decoded yields a
     * null bitmap, which showImage ignores.
     */
    private void loadImageAsync(String imageUrl, String refLink, BannerAd bannerAd) {
        try (InputStream inputStream = new URL(imageUrl).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            // The ImageView may only be touched on the main thread, so the result is posted to the
            // main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> showImage(bitmap, refLink, bannerAd));
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Each successful load also registers one more layout listener and one more scroll listener on
     * the view tree observer, both given the ad.
     */
    private void showImage(Bitmap bitmap, String refLink, BannerAd bannerAd) {
        if (bitmap != null) {
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener((view) -> openLink(refLink, view));
            imageView.requestLayout();
            getViewTreeObserver().addOnGlobalLayoutListener(new ImageLayoutListener(this, bannerAd));
            getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(this, bannerAd));
            setScaledLayoutParams(bannerAd);
        }
    }

    /**
     * Height is the ad height times its scale, truncated: height 50 at scale 2.75 gives 137 px.
     * getLayoutParams must be non-null, so the view needs a parent or preset params.
     */
    private void setScaledLayoutParams(BannerAd bannerAd) {
        int size = (int) (bannerAd.height * bannerAd.scale);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = size;
        setLayoutParams(params);
    }

    private void openLink(String link, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        getContext().startActivity(intent);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
    }

    public void restoreState(Bundle bundle) {
        if (webView != null) {
            webView.restoreState(bundle);
        }
    }

    public void saveState(Bundle bundle) {
        if (webView != null) {
            webView.saveState(bundle);
        }
    }

    /**
     * Any state other than 1 is kept as it is; the RefreshTask runs on the controller thread.
     */
    public void refresh() {
        int state = controller.state;
        if (state == 1) {
            controller.state = 2;
        }
        RefreshTask refreshTask = new RefreshTask(controller);
        controller.handler.post(refreshTask);
    }

    /**
     * Ignored unless controller.state is 1. The multiplication uses long arithmetic: 45 gives
     * 45000 ms, while 0 gives 0, which makes onWindowVisibilityChanged skip rotation.
     */
    public void setRotationTime(long seconds) {
        int state = controller.state;
        if (state == 1) {
            controller.rotationMillis = seconds * 1000L;
        }
    }

    public void setWebsite(String website) {
        controller.website = website;
    }

    public void setZoneId(String zoneId) {
        controller.zoneId = zoneId;
    }
}
