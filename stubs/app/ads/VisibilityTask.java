package ads;

/** Stand-in for the ad SDK's impression report (an ad service, not rebuilt): there is nothing to report. */
public class VisibilityTask implements Runnable {
    public VisibilityTask(BannerController controller, BannerAd ad) {
    }

    @Override
    public void run() {
    }
}
