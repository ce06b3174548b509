/*
 * Only onEvent must be implemented; the other event and pause hooks do nothing unless overridden.
 */
package app.ads;

public abstract class AdViewCallbacks {

    public abstract void onEvent(AdLoadError error);

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void pause() {
    }
}
