package config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the analytics SDK's settings (an outside service, not rebuilt): the values its callers read. */
public class Settings {
    public final Context context;
    public final Map<String, String> params = new HashMap<>();
    /** Milliseconds between two polls of the analytics service. */
    public long interval = 2000L;
    public boolean enabled = true;
    public String sessionId = UUID.randomUUID().toString();
    public String referrer = "";

    public Settings(Context context) {
        this.context = context;
    }
}
