package transport;

import events.ResponseHandler;

/** Stand-in for the analytics SDK's retry policy (an outside service, not rebuilt): runs its task once the request is sent. */
public class RetryOnFailure extends ResponseHandler {
    private final Runnable task;

    public RetryOnFailure(Transport transport, Runnable task) {
        this.task = task;
    }

    @Override
    public void onSent() {
        task.run();
    }
}
