/*
 * Checks how Publisher delivers across threads: a worker thread publishes three messages to one
 * subscribed handler, then the test drains the main looper and reads what the handler recorded.
 * The handler is subscribed through a static call, so it is unsubscribed in a finally block.
 * Otherwise a failing assertion would leave it registered for later tests.
 */
package net.syronix.model;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PublisherTest {
    @Test
    public void deliversOnTheMainLooperAndDropsAQueuedDuplicate() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each call appends "arg1/arg2/onMain", so "7/1/true" means arguments 7 and 1 arrived on
        // the main looper.
        Publisher.PublishHandler handler = (arg1, arg2, params) ->
                calls.add(arg1 + "/" + arg2 + "/" + (Looper.myLooper() == Looper.getMainLooper()));
        Publisher.subscribe(Publisher.PUMP_CALENDAR_CURSOR, handler);
        try {
            Thread worker = new Thread(() -> {
                Publisher.publish(Publisher.PUMP_CALENDAR_CURSOR, 7, 1);
                Publisher.publish(Publisher.PUMP_CALENDAR_CURSOR, 7, 1);
                Publisher.publish(Publisher.PUMP_CALENDAR_CURSOR, 7, 2);
            });
            worker.start();
            worker.join();
            // No calls yet after join, so publish from the worker only queues work for the main
            // looper and never runs the handler on the worker thread.
            assertEquals(0, calls.size());

            ShadowLooper.idleMainLooper();
            // The second (7, 1) was published while an identical one was still queued, so only two
            // calls remain: 7/1, then 7/2, in publish order.
            assertEquals(List.of("7/1/true", "7/2/true"), calls);

            // once delivered, the same message is sent again
            Publisher.publish(Publisher.PUMP_CALENDAR_CURSOR, 7, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(3, calls.size());
        } finally {
            Publisher.unsubscribe(Publisher.PUMP_CALENDAR_CURSOR, handler);
        }
    }
}
