package transport;

import events.ResponseHandler;

/** Stand-in for the analytics SDK's connect handshake (an outside service, not rebuilt). */
public class ConnectRequest extends SendRequest {
    public ConnectRequest(Transport transport, ResponseHandler listener) {
        super(transport, null);
    }

    @Override
    String describe() {
        return "connect " + transport.settings.params;
    }

    /** Keeps the connection ids the poll task looks for, so later polls don't connect again. */
    @Override
    void sent() {
        util.SecureStorage storage = transport.storage;
        storage.put(storage.context, "uniq", new util.DeviceInfo(storage.context).getDeviceId());
        storage.put(storage.context, "pijsn", storage.crypto.encrypt(transport.settings.sessionId));
    }
}
