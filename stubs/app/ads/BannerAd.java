package ads;

/** Stand-in for the ad SDK's banner (an ad service, not rebuilt): a plain HTML banner, its page URL. */
public class BannerAd {
    public String pageUrl;
    public int height;
    public float scale = 1f;
    private String imageUrl;
    private String link;
    private boolean html;

    public BannerAd(String pageUrl) {
        this.pageUrl = pageUrl;
        this.html = true;
    }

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
