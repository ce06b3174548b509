/*
 * Returns a random id string, creating and storing it on the first call so that later calls return
 * the same value.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The device's own id: a positive number made once and kept in the app's preferences.
 */
public final class DeviceInfo {
    private static final String KEY_UNIQ = "DEVICE.UNIQ";

    private DeviceInfo() {
    }

    public static synchronized String getUniq(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mt5_calendar", Context.MODE_PRIVATE);
        String uniq = preferences.getString(KEY_UNIQ, "");
        if (uniq.isEmpty()) {
            // Masking with Long.MAX_VALUE clears the sign bit, so the id lies in 0 to 2^63-1; e.g.
            // -1 becomes 9223372036854775807.
            uniq = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
            preferences.edit().putString(KEY_UNIQ, uniq).commit();
        }
        return uniq;
    }
}
