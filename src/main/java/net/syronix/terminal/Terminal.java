/*
 * Keeps one process-wide reference to the most recently constructed Terminal, guarded by a
 * dedicated lock. Construction runs the parent constructors first: they log device details and
 * initialize the native network layer once. It also creates a main-looper Handler on first use and
 * stores the new object as the instance. getInstance reads that reference under the same lock.
 * destroyInstance shuts down the stored instance's network and clears it.
 */
package net.syronix.terminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.syronix.model.Journal;

public final class Terminal extends TerminalNetwork {
    /**
     * Plain holder whose constructor copies each argument into the matching public field, with no
     * checks.
     */
    public static class UrlSchemeParams {

        public long login;
        public String password;
        public String server;
        public String window;
        public String symbol;
        public String timeFrame;
        public String symbols;

        public UrlSchemeParams(long login, String password, String server, String window, String symbol, String timeFrame, String symbols) {
            this.login = login;
            this.password = password;
            this.server = server;
            this.window = window;
            this.symbol = symbol;
            this.timeFrame = timeFrame;
            this.symbols = symbols;
        }
    }

    private final static int DESTROY_DELAY = 3 * 60 * 1000; // 3 minutes
    private final static long HISTORY_CLEAN_INTERVAL = 24 * 60 * 60 * 1000; // 1 day
    private static int _sInstanceCount;
    private static UrlSchemeParams _sScheme;
    private static Handler _sHandler;
    private static Terminal _sInstance;
    /**
     * Guards every read and write of _sInstance, so a caller never sees a half-replaced reference.
     */
    private static final Object _sInstanceLock = new Object();
    private static final Object _sBaseSync = new Object();

    /**
     * Disconnecting and clearing happen under one lock. Once it returns, getInstance gives null
     * until a new Terminal is built.
     */
    private static void destroyInstance() {
        synchronized (_sInstanceLock) {
            if (_sInstance != null) {
                _sInstance.disconnect();
                _sInstance = null;
            }
        }
    }

    /**
     * Each construction overwrites the stored instance. A previously stored Terminal is not
     * disconnected here, so it keeps whatever network state it had.
     */
    public Terminal(Context context) {
        if (_sHandler == null) {
            _sHandler = new Handler(Looper.getMainLooper());
        }
        synchronized (_sInstanceLock) {
            _sInstance = this;
        }
    }

    /**
     * The flush follows the journal entry so the shutdown record is written out right after
     * networkShutdown finishes.
     */
    private void disconnect() {
        networkShutdown();
        Journal.add("Terminal", "Terminal instance shutdown");
        Journal.flush();
    }

    public static Terminal getInstance() {
        synchronized (_sInstanceLock) {
            return _sInstance;
        }
    }

}
