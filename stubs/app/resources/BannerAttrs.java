package resources;

import net.syronix.economiccalendar.R;

/** Stand-in for the ad SDK's banner attributes (an ad service, not rebuilt), over the app's declare-styleable. */
public final class BannerAttrs {
    public static final int[] STYLEABLE = R.styleable.FintezaBannerView;
    public static final int ZONE_ID = R.styleable.FintezaBannerView_zoneId;
    public static final int WEBSITE = R.styleable.FintezaBannerView_website;
    public static final int ROTATION_TIME = R.styleable.FintezaBannerView_rotationTime;

    private BannerAttrs() {
    }
}
