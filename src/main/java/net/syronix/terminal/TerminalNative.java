/*
 * On construction, writes a blank separator line and then device, kernel and time-zone lines to
 * the journal, and resets the native time delta to zero.
 */
package net.syronix.terminal;

import android.content.res.AssetManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import net.syronix.model.Journal;

public abstract class TerminalNative {
    // Initialization
    public TerminalNative() {
        Journal.add("Terminal", "");
        Journal.add("Terminal", "Device: " + Build.BRAND + " " + Build.DEVICE + " (" + Build.DISPLAY + ") " + Build.VERSION.RELEASE + "(" + Build.VERSION.CODENAME + ") " + Build.VERSION.SDK_INT + "SDK");
        Journal.add("Terminal", "Kernel: " + System.getProperty("os.version"));

        // The raw offset ignores daylight saving. For example, -19800000 ms gives hours -5 and
        // minutes (-330 % 60) = -30, and Math.abs turns these into "GMT-05:30".
        long timeZoneOffset = TimeZone.getDefault().getRawOffset();
        long hours = timeZoneOffset / (60 * 60 * 1000);
        long minutes = (timeZoneOffset / (60 * 1000)) % 60;
        String locale = "Locale: " +
                String.format(Locale.ENGLISH, "GMT%1c%02d:%02d", timeZoneOffset >= 0 ? '+' : '-', Math.abs(hours), Math.abs(minutes));

        Journal.add("Terminal", locale);
        // Every new instance starts the native side with no Unix time correction.
        setUnixTimeDelta(0);
    }

    protected native void basesCheckDefaults(String exportPath, AssetManager assets);
    protected native void basesSaveCaches();
    public native void setUnixTimeDelta(long unixTimeDelta);
}
