/*
 * Client entry point for an analytics SDK, kept as one static instance. initialize creates it
 * once; the static helpers fetch it through getInstance, which logs a warning and returns null
 * when it is missing. sendEvent wraps a name in a CustomEvent and hands it to dispatch. dispatch
 * buffers events in pendingEvents while state is 1 or 2, and at state 3 offers them to the bound
 * FintezaService's queue. activate moves state to 2 and binds the service through a
 * FintezaServiceConnection that is given this instance.
 */
package app.analytics;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import config.FintezaConfig;
import events.CustomEvent;
import events.Event;
import net.syronix.FintezaService;
import net.syronix.FintezaServiceConnection;
import util.DeviceInfo;
import util.Logger;

public class Finteza {

    /**
     * Shared by all static calls; volatile, so a thread reading it after initialize sees the
     * constructed object.
     */
    public static volatile Finteza instance;

    public final Context context;
    public final FintezaConfig config;
    /**
     * Filled by dispatch while state is 1 or 2; this class only adds to it.
     */
    public final LinkedBlockingQueue pendingEvents;

    /**
     * Values used here: 1 once initialized, 2 once activate starts binding, 3 when events go
     * straight to service, 1 or 2 buffer into pendingEvents, and any other value drops the event.
     */
    public volatile int state;
    /**
     * Must be non-null whenever state is 3, because dispatch dereferences it without a check.
     */
    public FintezaService service;

    /**
     * Does nothing when the SDK is uninitialized or serviceEnabled is false, leaving state at 1 so
     * events keep buffering. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    public static void activate() {
        Finteza finteza = Finteza.getInstance();
        if (finteza != null) {
            if (finteza.config.serviceEnabled) {
                finteza.state = 2;
                Intent intent = new Intent(finteza.context, FintezaService.class);
                FintezaServiceConnection connection = new FintezaServiceConnection(finteza);
                finteza.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public static void sendEvent(String name) {
        Finteza finteza = Finteza.getInstance();
        if (finteza != null) {
            Event event = new CustomEvent();
            event.params.put("event", name);
            finteza.dispatch(event);
            // The check runs after dispatch, so at state 1 the event has already been buffered;
            // the warning only points at the missing activate call.
            if (getInstance().state == 1)
                Logger.warn(String.format("[%s] cannot send event '%s': call the 'activate' method first", "event", name));
        }
    }

    public static String getDeviceId(Context context) {
        return new DeviceInfo(context).getDeviceId();
    }

    /**
     * A null context only logs a warning. After the first successful call, later calls are
     * ignored, so endpoint, account and key cannot be replaced this way.
     */
    public static void initialize(Context context, String endPoint, String account, String key) {
        if (context == null)
            Logger.warn("Finteza SDK not initialized: first param can't be null");
        else if (instance == null)
            instance = new Finteza(context, new FintezaConfig(context, endPoint, account, key));
    }

    public static void setUserId(String id) {
        Finteza finteza = Finteza.getInstance();
        if (finteza != null)
            finteza.config.userId = id;
    }

    public static void setUserProperty(String name, String value) {
        Finteza finteza = Finteza.getInstance();
        if (finteza != null)
            finteza.config.userProperties.put(name, value);
    }

    public Finteza(Context context, FintezaConfig config) {
        this.context = context;

        this.config = config;

        pendingEvents = new LinkedBlockingQueue();
        // Initialized: events are buffered until activate binds the service.
        state = 1;
    }

    public static Finteza getInstance() {
        if (instance == null)
            Logger.warn("Finteza SDK not initialized: call Finteza.initialize(...) at start of application");
        return instance;
    }

    /**
     * With trackingEnabled false, or with any state other than 1, 2 or 3, the event is dropped
     * without notice.
     */
    public final void dispatch(Event event) {
        if (config.trackingEnabled) {
            if (state == 3) {
                FintezaService service = this.service;
                service.queue.offer(event);
                // start sending only when nothing is scheduled yet
                if (((ScheduledThreadPoolExecutor) service.scheduler).getQueue().isEmpty()) {
                    service.scheduler.execute(service.pollTask);
                }
            } else if (state == 2 || state == 1) {
                pendingEvents.add(event);
            }
        }
    }

    public enum Gender {
        NONE,
        MALE,
        FEMALE
    }
}
