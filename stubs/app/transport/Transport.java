package transport;

import android.content.Context;

import config.Settings;
import events.ResponseHandler;
import util.SecureStorage;

/**
 * Stand-in for the analytics SDK's network transport (an outside service, not rebuilt). It sends
 * nothing over a network: each request is written to the log under the tag "Finteza" and
 * reported sent.
 */
public class Transport {
    final Settings settings;
    final SecureStorage storage;

    public Transport(Context context, Settings settings, SecureStorage storage) {
        this.settings = settings;
        this.storage = storage;
    }

    public void enqueue(SendRequest request, ResponseHandler handler) {
        android.util.Log.i("Finteza", request.describe());
        request.sent();
        if (handler != null) handler.onSent();
    }
}
