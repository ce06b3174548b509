package events;

import java.util.List;

/** Stand-in for the analytics SDK's batch of events (an outside service, not rebuilt). */
public class EventBatch {
    public final List<Event> events;

    public EventBatch(List<Event> events) {
        this.events = events;
    }
}
