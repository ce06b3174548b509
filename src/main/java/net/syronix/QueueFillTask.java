/*
 * Appends a session-start event and a ping event to the service queue, then flushes it. PollTask
 * hands this task to the connect retry policy.
 */
package net.syronix;

import events.PingEvent;
import events.SessionStartEvent;

public final class QueueFillTask
    implements Runnable
{
    public final PollTask pollTask;

    public QueueFillTask(PollTask pollTask)
    {
        this.pollTask = pollTask;
    }

    @Override
    public final void run()
    {
        this.pollTask.owner.queue.offer(new SessionStartEvent());
        this.pollTask.owner.queue.offer(new PingEvent());

        this.pollTask.flushQueue(this.pollTask.owner.queue);
    }
}
