package ads;

/** Stand-in for the ad SDK's banner listener (an ad service, not rebuilt). */
public interface BannerListener {
    void onFailure(String message);

    void onBannerLoaded(BannerAd bannerAd);
}
