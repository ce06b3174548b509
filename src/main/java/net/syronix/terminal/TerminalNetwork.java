/*
 * Java side of a native network layer. It keeps the current account and a shutdown flag for each
 * instance. The constructor uses a static flag so that networkInitialize runs only for the first
 * instance in the process. networkShutdown takes the lock, calls the native disconnect and then
 * resets the account and flag. Connection, account, status and server queries go straight to
 * native methods.
 */
package net.syronix.terminal;

import java.util.concurrent.locks.ReentrantLock;

import analytics.UserSettings;

public abstract class TerminalNetwork extends TerminalNative {

    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_AUTHORIZED = 3;
    public static final int STATUS_SYNCHRONIZED = 4;

    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_4G = 3;
    public static final int NETWORK_TYPE_WIFI = 4;

    public static final int CONTEXT_OTP_ENTERED = 2;

    /**
     * Held across networkShutdown so the native disconnect and the field reset happen as one step
     * with respect to other holders.
     */
    private ReentrantLock _mLock = new ReentrantLock();

    private long _mCurrentAccount = 0;
    /**
     * Starts true. In the code shown, only networkShutdown sets it, and it sets it to true again.
     */
    private boolean _mIsShutdown = true;

    private static boolean _mWasInit;

    public TerminalNetwork() {
        // Native network layer is initialized only once per process
        if (!_mWasInit) {
            networkInitialize();
            _mWasInit = true;
        }
    }

    /**
     * Stores the value in decimal string form as the "srvlast" user property.
     */
    private static void networkSetSrvlast(long srvlast) {
        UserSettings.setUserProperty("srvlast", String.valueOf(srvlast));
    }

    /**
     * Returns 0 before any account is recorded and again after networkShutdown.
     */
    public long networkAccountLogin() {
        return _mCurrentAccount;
    }

    /**
     * Delegates to the native String overload with a null host.
     */
    public final boolean networkConnect() {
        return networkConnect(null);
    }

    /**
     * The finally block always releases the lock. The fields are reset only if networkDisconnect
     * returns without throwing.
     */
    public void networkShutdown() {
        _mLock.lock();
        try {
            networkDisconnect();
            _mIsShutdown = true;
            _mCurrentAccount = 0;
        } finally {
            _mLock.unlock();
        }
    }

    // Native methods
    private native void networkInitialize();
    public native String networkLinkId();
    public final native boolean networkConnect(boolean primary);
    public final native boolean networkConnect(String host);
    public final native void networkDisconnect();
    public native boolean networkSetAccount(long account, String server, String password, byte[] sha1Password, boolean investor);
    public final native String networkAccessPointName();
    public final native int networkConnectionStatus();
    public final native String networkServerName();
    public final native String networkAccountName();
    public final native byte[] networkServerHash();


    public static native void networkSetAvailable(boolean isAvailable);
    public static native String networkGid();
    public static native String networkSrvid();
    protected boolean prepareConnection() {return true;}
    private native void networkInnerShutdown();
    protected void shutdownBases() {}
}
