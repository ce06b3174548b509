/*
 * Wires up the bound FintezaService once binding completes. It hands the service the SDK's
 * settings, new encrypted storage, a two-thread scheduler and a transport. It then moves the SDK's
 * pending events into the service queue and starts PollTask at a fixed delay.
 */
package net.syronix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.analytics.Finteza;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import config.Settings;

import util.SecureStorage;

import transport.Transport;

public final class FintezaServiceConnection
    implements ServiceConnection
{
    public final Finteza sdk;

    public FintezaServiceConnection(Finteza sdk)
    {
        this.sdk = sdk;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        // The cast only succeeds for a LocalBinder from this process; any other binder throws
        // ClassCastException.
        FintezaService.LocalBinder binder = (FintezaService.LocalBinder) iBinder;

        // Finteza service configuration
        Finteza finteza = this.sdk;
        FintezaService service = binder.getService();
        finteza.service = service;

        Settings settings = finteza.config;
        LinkedBlockingQueue pendingEvents = finteza.pendingEvents;

        service.settings = settings;
        service.storage = new SecureStorage(service);

        service.scheduler = Executors.newScheduledThreadPool(2);

        // Transport is built after storage because it takes the storage as an argument.
        service.transport = new Transport(service, settings, service.storage);

        // The queue is copied before polling is scheduled, because the first run has zero initial
        // delay and may flush it at once.
        service.queue = new LinkedBlockingQueue(pendingEvents);
        pendingEvents.clear();

        // settings.interval must be positive, or scheduleWithFixedDelay throws
        // IllegalArgumentException.
        service.scheduler.scheduleWithFixedDelay(
                service.pollTask,
                0L,
                settings.interval,
                TimeUnit.MILLISECONDS);

        this.sdk.state = 3;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
    }
}
