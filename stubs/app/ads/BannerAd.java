package ads;

/** Stand-in for the ad SDK's banner (an ad service, not rebuilt); the stand-in loads none. */
public class BannerAd {
    public String pageUrl;
    public int height;
    public float scale = 1f;
    private String imageUrl;
    private String link;
    private boolean html;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public boolean isHtml() {
        return html;
    }

    public boolean isImage() {
        return imageUrl != null;
    }
}
