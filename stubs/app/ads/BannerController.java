package ads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import net.syronix.finteza.banner.FintezaBannerView;

/**
 * Stand-in for the ad SDK's banner controller (an ad service, not rebuilt): the state the banner
 * view reads and writes. State 1 is idle, 2 loading; 3 and 4 would be a shown banner, which this
 * stand-in never sets: the banner it answers with leaves the state at 2.
 */
public class BannerController {
    public final Context context;
    public String website;
    public String zoneId;
    public long rotationMillis;
    public FintezaBannerView bannerView;
    public HandlerThread thread;
    public Handler handler;
    public volatile int state = 1;
    public boolean attached;
    public long lastShownTime;

    public BannerController(Context context, String website, String zoneId) {
        this.context = context;
        this.website = website;
        this.zoneId = zoneId;
    }

    public BannerController(Context context) {
        this(context, null, null);
    }

    public void pause() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }
}
