/*
 * Keeps one boolean flag in CalendarPreferences: isRequired reads it with a default of false, so a
 * key never set means the disclaimer is still required, and accept sets it to true.
 */
package legal;

import app.analytics.CalendarPreferences;

/**
 * The risk disclaimer is shown at start until the user has accepted it once.
 */
public final class DisclaimerPolicy {
    private static final String KEY_ACCEPTED = "DISCLAIMER.ACCEPTED";

    private DisclaimerPolicy() {
    }

    public static boolean isRequired() {
        return !CalendarPreferences.INSTANCE.getBoolean(KEY_ACCEPTED, false);
    }

    public static void accept() {
        CalendarPreferences.INSTANCE.putBoolean(KEY_ACCEPTED, true);
    }
}
