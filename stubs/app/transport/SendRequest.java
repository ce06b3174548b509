package transport;

import events.Event;

/** Stand-in for the analytics SDK's request of one event (an outside service, not rebuilt). */
public class SendRequest {
    protected final Transport transport;
    private final Event event;

    public SendRequest(Transport transport, Event event) {
        this.transport = transport;
        this.event = event;
    }

    String describe() {
        return "send " + event;
    }

    void sent() {
    }
}
