/*
 * Connection listener that carries a PollTask so that ConnectRetryTask can later reach its sync.
 */
package net.syronix;

import connect.ConnectListener;

public final class ConnectCallback
    implements ConnectListener
{
    public final PollTask pollTask;

    public ConnectCallback(PollTask pollTask)
    {
        this.pollTask = pollTask;
    }
}
