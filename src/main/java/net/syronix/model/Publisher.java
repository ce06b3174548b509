/*
 * A static publish/subscribe bus that posts events to the Android main looper and hands them to
 * subscribers registered under an integer id. Every publish overload goes through sendMessage.
 * sendMessage drops a call whose what, arg1, arg2 and obj reference all match the last message
 * still waiting in the queue. On the main thread, handleMessage clears that record and then calls
 * each live subscriber for the id, in subscription order, while holding _sLock. Subscribers are
 * held only by WeakReference, so the caller must keep its own strong reference or the subscription
 * silently stops firing.
 */
package net.syronix.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Publisher {
    /**
     * Bound to the main looper when the class loads, so callbacks always run on the UI thread
     * whatever thread called publish.
     */
    private static final PublishMessageHandler _sHandler = new PublishMessageHandler();
    /**
     * The last message queued and not yet handled. It is guarded by the class monitor through the
     * static synchronized methods, not by _sLock.
     */
    private static Message _sLast = null;
    /**
     * Guarded by _sLock. An id that has no subscribers has no key in the map.
     */
    private static final Map<Integer, List<WeakReference<PublishHandler>>> _sHandlers = new HashMap<>();
    private static final Object _sLock = new Object();

    // Pumping
    public static int PUMP_CALENDAR_EVENTS = 2001;
    public static int PUMP_CALENDAR_CHART = 2002;
    public static int PUMP_CALENDAR_CURSOR = 2003;
    public static int PUMP_CALENDAR_FILTER = 2004;
    public static int PUMP_CALENDAR_ALERTS = 2005;
    public static int PUMP_CALENDAR_ALERTS_TIMINGS = 2006;
    public static int PUMP_COUNTRIES_RECEIVED = 2007;

    public interface PublishHandler {
        /**
         * Runs on the main thread while _sLock is held, so a slow callback blocks subscribe and
         * unsubscribe on other threads.
         */
        void Callback(int arg1, int arg2, Object params);
    }

    private static void pumpMessage(int what, int arg1, int arg2, Object params) {
        sendMessage(what, arg1, arg2, params);
    }

    static void clearSentMessage(Message sentMessage) {
        clearLast(sentMessage);
    }

    static void dispatchToHandlers(int what, int arg1, int arg2, Object obj) {
        notifyHandlers(what, arg1, arg2, obj);
    }

    /**
     * Clears the record only if the handled message is the one recorded. If a newer message was
     * sent meanwhile, _sLast keeps pointing at it.
     */
    private static synchronized void clearLast(Message message) {
        if (_sLast == message) {
            _sLast = null;
        }
    }

    private static void notifyHandlers(int id, int arg1, int arg2, Object params) {
        synchronized (_sLock) {
            List<WeakReference<PublishHandler>> list = _sHandlers.get(id);
            if (list != null) {
                // size() is reread on each pass. Monitors are reentrant, so a callback on this
                // thread may call subscribe without blocking.
                for (int i = 0; i < list.size(); i++) {
                    WeakReference<PublishHandler> weakRef = list.get(i);
                    if (weakRef != null) {
                        PublishHandler handler = weakRef.get();
                        if (handler != null) {
                            // Callbacks get arg1 and arg2 but never the id.
                            // A handler on several ids cannot tell them apart from the arguments
                            // alone.
                            handler.Callback(arg1, arg2, params);
                        }
                    }
                }
            }
        }
    }

    public static void publish(int id, int arg1, int arg2, Object params) {
        pumpMessage(id, arg1, arg2, params);
    }

    private static synchronized void sendMessage(int what, int arg1, int arg2, Object params) {
        // obj is compared by reference. For example, publish(2001, 1, 0) twice before the first is
        // handled queues one message; after it is handled, _sLast is null and the next identical
        // call is queued again.
        if (_sLast != null && _sLast.what == what && _sLast.arg1 == arg1 && _sLast.arg2 == arg2 && _sLast.obj == params) {
            return;
        }
        Message msg = Message.obtain(_sHandler, what, arg1, arg2, params);
        // Handler.sendMessage returns false when the looper is quitting. In that case the message
        // is not recorded.
        if (_sHandler.sendMessage(msg)) {
            _sLast = msg;
        }
    }

    public static void subscribe(int id, PublishHandler handler) {
        if (handler == null) {
            return;
        }
        synchronized (_sLock) {
            List<WeakReference<PublishHandler>> list;
            if (_sHandlers.containsKey(id)) {
                list = _sHandlers.get(id);
            } else {
                list = new ArrayList<>();
                _sHandlers.put(id, list);
            }
            if (list != null) {
                // The same handler can be added more than once, and it is then called once per
                // entry.
                list.add(new WeakReference<>(handler));
            }
        }
    }

    public static void unsubscribe(int id, PublishHandler handler) {
        synchronized (_sLock) {
            List<WeakReference<PublishHandler>> list = _sHandlers.get(id);
            if (list != null) {
                // Walks backwards so removals do not shift entries not yet visited. It drops
                // cleared references it passes and stops at the first match from the end, so only
                // the most recently added copy is removed.
                for (int i = list.size() - 1; i >= 0; i--) {
                    PublishHandler registered = list.get(i).get();
                    if (registered == null) {
                        list.remove(i);
                    } else if (registered == handler) {
                        list.remove(i);
                        break;
                    }
                }
                // Removing the empty list keeps the map free of ids with no subscribers.
                if (list.size() == 0) {
                    _sHandlers.remove(id);
                }
            }
        }
    }

    public static void publish(int id, int arg1, int arg2) {
        pumpMessage(id, arg1, arg2, null);
    }

    public static void publish(int id) {
        pumpMessage(id, 0, 0, null);
    }

    private static class PublishMessageHandler extends Handler {
        PublishMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Clearing before dispatch means a callback that republishes the same values gets
            // queued rather than dropped.
            clearSentMessage(msg);
            dispatchToHandlers(msg.what, msg.arg1, msg.arg2, msg.obj);
            super.handleMessage(msg);
        }
    }
}
