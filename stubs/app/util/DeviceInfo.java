package util;

import android.content.Context;
import android.provider.Settings;

/** Stand-in for the analytics SDK's device info (an outside service, not rebuilt). */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
