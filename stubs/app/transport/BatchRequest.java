package transport;

import events.EventBatch;

/** Stand-in for the analytics SDK's batch request (an outside service, not rebuilt). */
public class BatchRequest extends SendRequest {
    private final EventBatch batch;
    private final String url;

    public BatchRequest(Transport transport, EventBatch batch, String url) {
        super(transport, null);
        this.batch = batch;
        this.url = url;
    }

    @Override
    String describe() {
        return "batch " + url + " " + batch.events;
    }
}
