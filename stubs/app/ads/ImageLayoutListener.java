package ads;

import android.view.ViewTreeObserver;

import net.syronix.finteza.banner.FintezaBannerView;

/** Stand-in for the ad SDK's impression check on layout (an ad service, not rebuilt). */
public class ImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final FintezaBannerView view;
    private final BannerAd ad;

    public ImageLayoutListener(FintezaBannerView view, BannerAd ad) {
        this.view = view;
        this.ad = ad;
    }

    @Override
    public void onGlobalLayout() {
        FintezaBannerView.postIfVisible(view, view, ad);
    }
}
