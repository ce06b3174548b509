/*
 * Lists user actions reported to analytics. Each constant stores a display label, and track sends
 * only that label through EventTracker.sendEvent.
 */
package app.calendar;

import app.analytics.EventTracker;

public enum AppAction {
    RunStart("Run Start"),
    Rate("Rate App"),
    Community("Open Community"),
    ViewEvent("View Event"),
    GoMT5("Open Platform 5"),
    InstallMT5("Install Platform 5"),
    GoMT4("Open Platform 4"),
    InstallMT4("Install Platform 4");

    private final String label;

    AppAction(String label) {
        this.label = label;
    }

    public final void track() {
        EventTracker.sendEvent(label);
    }
}
