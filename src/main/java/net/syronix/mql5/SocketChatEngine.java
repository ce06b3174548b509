/*
 * Declares two static native entry points: one takes an address string and returns a long, the
 * other passes client settings and returns a boolean.
 */
package net.syronix.mql5;

public abstract class SocketChatEngine {
    public native static long pingToServer(final String ipAddress);

    public native static boolean nativeSetClientInfo(
            long updateAction
            , int oldVersionCode
            , int newVersionCode
            , int dayNight
            , long uid
            , int language
            , int needConnect);
}
