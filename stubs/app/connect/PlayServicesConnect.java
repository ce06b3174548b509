package connect;

import android.content.Context;

import client.GoogleClient;

/** Stand-in for the Play services connection (an outside service, not rebuilt). */
public final class PlayServicesConnect {
    public PlayServicesConnect(Context context, GoogleClient client, ConnectListener listener) {
    }
}
