/*
 * Reports whether a network is usable: true when an active network is connected or connecting.
 */
package app.calendar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the answer is true, so callers act as if online.
        if (connectivityManager == null)
            return true;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            // Roaming does not affect the result
            activeNetworkInfo.isRoaming();
            return true;
        }
        // A null active network also ends here.
        return false;
    }
}
