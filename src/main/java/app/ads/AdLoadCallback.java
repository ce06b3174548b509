/*
 * Load contract: one success method taking untyped data, and one failure method.
 */
package app.ads;

public abstract class AdLoadCallback {
    public abstract void onSuccess(Object data);

    public abstract void onAdFailedToLoad(AdLoadError loadAdError);
}
