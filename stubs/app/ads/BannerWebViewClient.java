package ads;

import android.webkit.WebViewClient;

import net.syronix.finteza.banner.FintezaBannerView;

/** Stand-in for the ad SDK's banner page client (an ad service, not rebuilt). */
public class BannerWebViewClient extends WebViewClient {
    public BannerWebViewClient(FintezaBannerView view, BannerController controller) {
    }
}
