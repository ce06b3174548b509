/*
 * Runnable that runs one sync pass on the PollTask carried by the given ConnectCallback.
 */
package net.syronix;

public final class ConnectRetryTask
    implements Runnable
{
    public final ConnectCallback callback;

    public ConnectRetryTask(ConnectCallback connectCallback)
    {
        this.callback = connectCallback;
    }

    @Override
    public final void run()
    {
        this.callback.pollTask.sync();
    }
}
