/*
 * Runs one poll cycle of the analytics service. From stored encrypted values and key material, it
 * decides whether a connect request is needed; if not, it refreshes the network parameter and
 * sends queued track events. run is the scheduled entry point, and flushQueue is shared with
 * QueueFillTask. All of these read and write the same FintezaService fields: queue, settings,
 * transport and lastSyncTime.
 */
package net.syronix;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import client.GoogleClient;

import services.ApiAvailability;

import events.EventBatch;
import events.Event;
import events.ResponseHandler;
import events.TrackEvent;

import config.Settings;

import connect.PlayServicesConnect;

import util.Log;
import util.NetworkInfo;
import util.SecureStorage;

import transport.BatchRequest;
import transport.BatchResponse;
import transport.ConnectRequest;
import transport.RetryOnFailure;
import transport.SendRequest;
import transport.Transport;

public final class PollTask
    implements Runnable
{
    public final FintezaService owner;

    public final FintezaService service;

    public PollTask(FintezaService fintezaService)
    {
        this.owner = fintezaService;
        this.service = fintezaService;
    }

    /**
     * Checks, in order: a pijsn value that decrypts to non-empty text, a non-empty uniq value,
     * then key material. Any failed check enqueues a connect request and returns without flushing.
     * Example: pijsn decrypts, uniq is set, PrefCryptoStorageKey is empty and the keystore has no
     * alias, which leads to a connect.
     */
    public final void sync()
    {
        boolean shouldConnect;

        SecureStorage storage = this.owner.storage;

        String encString = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("pijsn", null);
        if (encString == null)
        {
            shouldConnect = true;
        }
        else
        {
            // A decrypt exception is logged and treated like a missing value.
            try
            {
                shouldConnect = TextUtils.isEmpty(storage.decrypt(encString));
            }
            catch (Exception e)
            {
                Log.error(e.getMessage());
                shouldConnect = true;
            }
        }
        if (!shouldConnect)
        {
            if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(storage.context).getString("uniq", null)))
            {
                shouldConnect = true;
            }
            else
            {
                // The two flags pick one of three outcomes: a stored key means no connect, and
                // having neither key means connect. Only the keystore alias alone triggers the
                // rewrite below.
                boolean noKey = TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(storage.context).getString("PrefCryptoStorageKey", null));
                boolean hasAndroidKey;
                try
                {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    hasAndroidKey = keyStore.containsAlias("fzKeyMaster");
                }
                catch (Exception e)
                {
                    Log.error(e.getMessage());
                    hasAndroidKey = false;
                }
                if (noKey)
                {
                    if (!hasAndroidKey)
                    {
                        shouldConnect = true;
                    }
                    else
                    {
                        // Rewrites the raw uniq and pijsn preferences through storage.crypto,
                        // deletes the keystore alias and calls storage.clear. A failed delete is
                        // only logged, and the pass still continues without a connect.
                        String uniq = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("uniq", null);
                        String encUniq = storage.crypto.encrypt(uniq);
                        storage.put(storage.context, "uniq", encUniq);

                        String pijsn = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("pijsn", null);
                        String encPijsn = storage.crypto.encrypt(pijsn);

                        storage.put(storage.context, "pijsn", encPijsn);
                        try
                        {
                            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            keyStore.load(null);
                            keyStore.deleteEntry("fzKeyMaster");
                        }
                        catch (Exception e)
                        {
                            Log.error(e.getMessage());
                        }
                        storage.clear();
                        shouldConnect = false;
                    }
                }
                else
                {
                    shouldConnect = false;
                }
            }
        }
        if (shouldConnect)
        {
            Transport transport = this.owner.transport;
            // The QueueFillTask is handed to the retry policy, not run here; the queue is left
            // untouched on this pass.
            QueueFillTask queueFillTask = new QueueFillTask(this);
            ResponseHandler listener = new ResponseHandler();
            ConnectRequest connectRequest = new ConnectRequest(transport, listener);
            RetryOnFailure retryPolicy = new RetryOnFailure(transport, queueFillTask);
            transport.enqueue(connectRequest, retryPolicy);
            return;
        }

        // flushQueue also stamps lastSyncTime, so a recent flush skips this refresh too. With a 30
        // s poll interval and events on every pass, the gap never exceeds 60 s and the network
        // value is not refreshed.
        final long now = System.currentTimeMillis();
        if (now - owner.lastSyncTime > 60_000L) // refresh the network type at most once a minute
        {
            owner.lastSyncTime = now;

            Settings settings = owner.settings;
            String network = NetworkInfo.name(settings.context);
            settings.params.put("network", network);
        }

        if (!owner.queue.isEmpty())
        {
            flushQueue(owner.queue);
        }
    }

    /**
     * Returns at once while settings.enabled is false, leaving every event queued. Otherwise it
     * takes every TrackEvent off the queue and leaves other entry types in place. It sends the
     * taken events as one batch or sends only the first, then stamps lastSyncTime even if nothing
     * went out.
     */
    public final void flushQueue(LinkedBlockingQueue eventQueue)
    {
        if (!this.owner.settings.enabled)
        {
            return;
        }

        // The size counts every queued entry, not just TrackEvents, and is read before any
        // removal. With interval 5000 and a queue holding one TrackEvent plus one other entry, the
        // batch path runs with a single event.
        boolean batchAvailable = this.owner.settings.interval > 0L
                && eventQueue.size() > 1;

        // With Integer.MAX_VALUE the size limit is not reached in practice, so every TrackEvent is
        // taken.
        final int batchSize = Integer.MAX_VALUE;

        LinkedList<Event> batch = new LinkedList<>();
        LinkedList logLines = new LinkedList<>();

        // Removing entries during the loop works because the LinkedBlockingQueue iterator is
        // weakly consistent and does not throw ConcurrentModificationException.
        for (Event entry: (LinkedBlockingQueue<Event>) eventQueue)
        {
            if (batch.size() == batchSize)
                break;

            if (entry instanceof TrackEvent)
            {
                // Each match takes its own entry off the queue and stamps it with the current
                // session id.
                eventQueue.remove(entry);
                entry.sessionId = this.owner.settings.sessionId;
                batch.add(entry);
            }
        }

        if (logLines.size() > 0)
        {
            Iterator iterator = logLines.iterator();
            if (iterator.hasNext())
            {
                iterator.next();
                Transport transport = this.owner.transport;
                new SendRequest(transport, null);
                throw null;
            }
        }

        // The batch is sent even when no entry matched, as an EventBatch over the empty list.
        if (batchAvailable)
        {
            EventBatch batchEvent = new EventBatch(batch);

            Transport transport = this.owner.transport;

            BatchRequest sendRequest = new BatchRequest(transport, batchEvent, "https://content.vendor.example/trs");

            BatchResponse responseHandler = new BatchResponse(batchEvent);
            transport.enqueue(sendRequest, responseHandler);
        }
        else
        {
            // Only the head of the collected list is sent, using its own callback as the response
            // handler; when nothing matched, nothing is sent.
            Event firstEvent = batch.poll();
            if (firstEvent != null)
            {
                firstEvent.sessionId = this.owner.settings.sessionId;

                Transport transport = this.owner.transport;

                SendRequest sendRequest = new SendRequest(transport, firstEvent);
                transport.enqueue(sendRequest, firstEvent.callback);
            }
        }

        this.owner.lastSyncTime = System.currentTimeMillis();
    }

    /**
     * Runs on each fixed-delay tick. With an empty referrer and play services available, the tick
     * builds and connects a new client with a ConnectCallback and does not call sync itself. Every
     * other case runs sync directly.
     */
    @Override

    public final void run()
    {
        if (TextUtils.isEmpty(owner.settings.referrer))
        {
            FintezaService context = this.service;
            ConnectCallback callback = new ConnectCallback(this);
            boolean playServicesAvailable = false;
            ApiAvailability apiAvailability = ApiAvailability.getInstance();
            int result = apiAvailability.checkAvailability(context);
            if (result == 0) // 0 means the services are available
            {
                GoogleClient client = GoogleClient.builder(context.getApplicationContext()).build();
                PlayServicesConnect servicesConnect = new PlayServicesConnect(context, client, callback);
                client.connect(servicesConnect);
                playServicesAvailable = true;
            }
            if (!playServicesAvailable) {
                this.sync();
            }
        }
        else {
            this.sync();
        }
    }
}
