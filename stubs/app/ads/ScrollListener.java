package ads;

import android.view.ViewTreeObserver;

import net.syronix.finteza.banner.FintezaBannerView;

/** Stand-in for the ad SDK's impression check on scroll (an ad service, not rebuilt). */
public class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final FintezaBannerView view;
    private final BannerAd ad;

    public ScrollListener(FintezaBannerView view, BannerAd ad) {
        this.view = view;
        this.ad = ad;
    }

    @Override
    public void onScrollChanged() {
        FintezaBannerView.postIfVisible(view, view, ad);
    }
}
