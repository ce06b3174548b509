package client;

import android.content.Context;

import connect.PlayServicesConnect;

/** Stand-in for a Play services client (an outside service, not rebuilt): it never connects. */
public final class GoogleClient {
    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * The connection argument is ignored and no callback ever follows, whereas the Play services
     * client starts connecting when asked and reports the outcome to its listeners.
     */
    public void connect(PlayServicesConnect connection) {
    }

    public static final class Builder {
        public GoogleClient build() {
            return new GoogleClient();
        }
    }
}
