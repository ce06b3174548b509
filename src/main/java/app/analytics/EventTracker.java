/*
 * Passes an event name straight to the analytics SDK's static sendEvent, adding nothing.
 */
package app.analytics;

/**
 * Hands the app's tracked actions to the analytics SDK.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void sendEvent(String name) {
        Finteza.sendEvent(name);
    }
}
