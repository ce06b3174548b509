package events;

/** Stand-in for the analytics SDK's response listener (an outside service, not rebuilt). */
public class ResponseHandler {
    /** Called by the transport once the request is sent. */
    public void onSent() {
    }
}
