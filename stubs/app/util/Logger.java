package util;

/** Stand-in for the analytics SDK's public logger (an outside service, not rebuilt). */
public final class Logger {
    private Logger() {
    }

    public static void warn(String message) {
        android.util.Log.w("Finteza", message);
    }
}
