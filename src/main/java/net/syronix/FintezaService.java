/*
 * Bound service that holds the analytics state shared by the connection setup and PollTask:
 * settings, encrypted storage, transport, a scheduler and the event queue. These fields stay null
 * until FintezaServiceConnection fills them. LocalBinder hands out this instance directly, so only
 * an in-process bind can use it.
 */
package net.syronix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import config.Settings;

import util.SecureStorage;

import transport.Transport;

public class FintezaService extends Service
{
    /**
     * Millisecond timestamp written both by flushQueue and by the once-a-minute network refresh in
     * PollTask.sync.
     */
    public long lastSyncTime;

    public LinkedBlockingQueue queue;

    public Settings settings;

    public SecureStorage storage;

    public Transport transport;

    public ScheduledExecutorService scheduler;

    public final PollTask pollTask = new PollTask(this);

    public final LocalBinder binder = new LocalBinder();

    @Override
    public final IBinder onBind(Intent intent)
    {
        return this.binder;
    }

    public final class LocalBinder extends Binder
    {
        public FintezaService getService()
        {
            return FintezaService.this;
        }
    }
}
