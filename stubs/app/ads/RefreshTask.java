package ads;

/** Stand-in for the ad SDK's banner request (an ad service, not rebuilt): it answers "no ad". */
public class RefreshTask implements Runnable {
    private final BannerController controller;

    public RefreshTask(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.bannerView.onFailure("no ad");
    }
}
