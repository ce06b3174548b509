/*
 * Pings the three chat servers on a background thread and records the results through
 * ServerManager. scanAsync starts a scan only when the period has elapsed (unless forced), no scan
 * is running, doze mode is off and a network is available. It then starts a named thread that runs
 * scanServers and clears mScanThread when done. If no server answered while the app is off screen,
 * the scan sets dozeMode and skips recording the scan time, and later calls are refused until
 * setDozeMode(false).
 */
package net.syronix.model;

import android.content.Context;

import java.util.Vector;

import net.syronix.mql5.SocketChatEngine;

import app.analytics.CalendarPreferences;

import app.calendar.NetworkUtils;

public final class ServerScanner {

    /**
     * 86,400,000 ms, which is one day. The int product fits below Integer.MAX_VALUE before it
     * widens to long.
     */
    public static final long SERVERS_SCAN_PERIOD = 1000 * 60 * 60 * 24;
    private volatile Thread mScanThread;
    /**
     * Starts at 0, so the first unforced call passes the period check.
     */
    private volatile long mLastRescan;
    private boolean dozeMode;
    private boolean isOnScreen = true;

    private void scanServers() {
        Journal.add("Chat", "start rescan");
        // Pings servers 1 to 3 and stores each result in place of the server's old entry; the list
        // is then sorted so the lowest ping comes first.
        for (int i = 0; i < 3; i++) {
            long ping = SocketChatEngine.pingToServer(ServerManager.INSTANCE.getAddress(i + 1));
            ServerManager.INSTANCE.addServer(new Server(i + 1, ping));
        }
        ServerManager.INSTANCE.sortByPing();
        Vector<Server> list = ServerManager.INSTANCE.getServers();
        boolean anyReachable = false;
        for (int i = 0, s = list.size(); i < s; i++) {
            Server srv = list.get(i);
            // A ping below Integer.MAX_VALUE counts as a server that answered.
            if (srv.getPing() < Integer.MAX_VALUE)
                anyReachable = true;
        }
        if (!anyReachable && !isOnScreen) {
            dozeMode = true;
            Journal.add("Chat", "rescan canceled[doze]");
            return;
        }
        mLastRescan = System.currentTimeMillis();
        CalendarPreferences.INSTANCE.putLong("Chat.LastScan", mLastRescan);
        Journal.add("Chat", "rescan finished");
    }

    public boolean isOnScreen() {
        return isOnScreen;
    }

    public void setOnScreen(boolean isOnScreen) {
        this.isOnScreen = isOnScreen;
    }

    public boolean getDozeMode() {
        return dozeMode;
    }

    public void setDozeMode(boolean dozeMode) {
        this.dozeMode = dozeMode;
    }

    public boolean scanAsync(boolean force, Context context) {
        if (!force && mLastRescan + SERVERS_SCAN_PERIOD > System.currentTimeMillis())
            return false;
        // force skips only the period check. A running scan or doze mode still refuses the call.
        if (mScanThread != null || dozeMode) {
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        mScanThread = new Thread(() -> {
            scanServers();
            mScanThread = null;
        });
        mScanThread.setName("Chat ping");
        mScanThread.start();
        return true;
    }
}
