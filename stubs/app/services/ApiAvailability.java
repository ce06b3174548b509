package services;

import android.content.Context;

/** Stand-in for Play services' availability check (an outside service, not rebuilt): always "not available". */
public final class ApiAvailability {
    public static final int SERVICE_MISSING = 1;
    private static final ApiAvailability INSTANCE = new ApiAvailability();

    public static ApiAvailability getInstance() {
        return INSTANCE;
    }

    public int checkAvailability(Context context) {
        // Every call answers SERVICE_MISSING and never looks at the context, whereas the Play
        // services availability check reports SUCCESS on a device with current Play services
        // installed.
        return SERVICE_MISSING;
    }
}
