package util;

import android.content.Context;
import android.net.ConnectivityManager;

/** Stand-in for the analytics SDK's network type lookup (an outside service, not rebuilt). */
public final class NetworkInfo {
    private NetworkInfo() {
    }

    public static String name(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        return active == null ? "none" : active.getTypeName().toLowerCase();
    }
}
