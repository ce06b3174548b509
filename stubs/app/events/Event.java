package events;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics SDK's event (an outside service, not rebuilt). */
public class Event {
    public final Map<String, String> params = new HashMap<>();
    public String sessionId;
    public ResponseHandler callback;

    @Override
    public String toString() {
        return getClass().getSimpleName() + params;
    }
}
