package ads;

/**
 * Stand-in for the ad SDK's banner request (an ad service, not rebuilt), without a network: it
 * answers with a plain HTML banner, the page https://<website>/<zoneId> of the requesting banner.
 */
public class RefreshTask implements Runnable {
    private final BannerController controller;

    public RefreshTask(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.bannerView.onBannerLoaded(new BannerAd("https://" + controller.website + "/" + controller.zoneId));
    }
}
