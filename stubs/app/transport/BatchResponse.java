package transport;

import events.EventBatch;
import events.ResponseHandler;

/** Stand-in for the analytics SDK's batch response handler (an outside service, not rebuilt). */
public class BatchResponse extends ResponseHandler {
    public final EventBatch batch;

    public BatchResponse(EventBatch batch) {
        this.batch = batch;
    }
}
