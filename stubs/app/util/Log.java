package util;

/** Stand-in for the analytics SDK's log (an outside service, not rebuilt). */
public final class Log {
    private Log() {
    }

    public static void error(String message) {
        android.util.Log.e("Finteza", String.valueOf(message));
    }
}
