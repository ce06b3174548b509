/*
 * Runnable that calls o() on the view's k field. An IllegalStateException is caught and passed,
 * labelled "BaseAdView.resume", to xf0.c(context).a instead of propagating.
 */
package app.ads;

import com.google.android.gms.internal.ads.xf0;

/**
 * Callback to resume the adView.
 */
final class ResumeTask implements Runnable {
    private final BaseAdView adView;

    ResumeTask(BaseAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        final BaseAdView baseAdView = adView;
        try {
            baseAdView.k.o();
        } catch (IllegalStateException e) {
            xf0.c(baseAdView.getContext()).a(e, "BaseAdView.resume");
        }
    }
}
