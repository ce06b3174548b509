/*
 * Exercises how ServerManager orders its servers by ping, moves a server marked bad to the end,
 * and replaces a server that is added again. ServerManager.INSTANCE is a shared singleton, so
 * before each test the list stored under "Chat.Servers" in CalendarPreferences is emptied and
 * every run starts with no servers.
 */
package net.syronix.model;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.CalendarPreferences;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {
    @Before
    public void clearServers() {
        CalendarPreferences.INSTANCE.init(RuntimeEnvironment.getApplication());
        CalendarPreferences.INSTANCE.putObject("Chat.Servers", new Vector<Server>());
    }

    /**
     * Joins the server ids in list order, so "231" means server 2 first, then 3, then 1.
     */
    private static String ids() {
        StringBuilder ids = new StringBuilder();
        for (Server server : ServerManager.INSTANCE.getServers()) {
            ids.append(server.getId());
        }
        return ids.toString();
    }

    @Test
    public void sortByPingPutsTheFastestFirstAndBadServersMoveLast() {
        ServerManager manager = ServerManager.INSTANCE;
        manager.addServer(new Server(1, 300));
        manager.addServer(new Server(2, 20));
        manager.addServer(new Server(3, 20));
        manager.sortByPing();
        // The pings are 300, 20 and 20: servers 2 and 3 tie at 20 and keep their insertion order,
        // ahead of server 1 at 300.
        assertEquals("231", ids());

        manager.markServerAsBad(new Server(2, 0));
        // Server 2 is found although the ping passed here (0) differs from its stored 20, and it
        // moves to the end without a re-sort.
        assertEquals("312", ids());
        // equal pings keep their order after a sort, so the bad server stays behind its twin
        manager.sortByPing();
        assertEquals("321", ids());
        // a rescan stores a server's new ping in place of its old entry
        manager.addServer(new Server(1, 10));
        manager.sortByPing();
        // Server 1 now pings 10, below the 20 of servers 3 and 2, so it leads, and the list still
        // holds three ids, not four.
        assertEquals("132", ids());
        assertEquals("msg3.chat.example:443", manager.getAddress(3));
        assertEquals("msg1.chat.example:443", manager.getAddress(0));
    }
}
