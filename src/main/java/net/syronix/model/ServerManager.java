/*
 * Keeps the chat server list stored as a Vector under one preferences key and derives each
 * server's address from its id. Each change reads a fresh copy through getServers, edits it, and
 * writes the whole list back through updateServers. All of this happens under one static lock, so
 * read-modify-write sequences from different threads do not interleave. The lock is reentrant, so
 * the nested getServers and updateServers calls do not block.
 */
package net.syronix.model;

import java.util.Collections;
import java.util.Vector;

import app.analytics.CalendarPreferences;

public final class ServerManager {
    private static final Object lock = new Object();
    private static final String KEY_CHAT_SERVERS = "Chat.Servers";
    public static final ServerManager INSTANCE = new ServerManager();

    private ServerManager() {

    }

    /**
     * Replaces the whole stored list and returns the store's success flag.
     */
    private boolean updateServers(Vector<Server> serverList) {
        synchronized (lock) {
            return CalendarPreferences.INSTANCE.putObject(KEY_CHAT_SERVERS, serverList);
        }
    }

    /**
     * An entry with the same id is replaced, so a rescan keeps one entry per server. Returns the
     * result of the store.
     */
    public boolean addServer(Server srv) {
        synchronized (lock) {
            ServerManager mgr = ServerManager.INSTANCE;
            Vector<Server> list = mgr.getServers();
            // For example, with stored ids [1, 2, 3], adding server 2 gives [1, 3, 2]. The new
            // entry goes to the end until the list is sorted.
            list.removeIf(old -> old.getId() == srv.getId());
            list.add(srv);
            return mgr.updateServers(list);
        }
    }

    public String getAddress(int serverId) {
        // Ids of zero or below map to the first host. For example, id 3 gives
        // "msg3.chat.example:443".
        if (serverId <= 0) {
            return "msg1.chat.example:443";
        }
        return "msg" + serverId + ".chat.example:443";
    }

    public Vector<Server> getServers() {
        Vector<Server> result = new Vector<>();
        synchronized (lock) {
            // A missing key yields an empty vector. Elements that are not Server objects are
            // skipped.
            Vector<?> list = (Vector<?>) CalendarPreferences.INSTANCE.getObject(KEY_CHAT_SERVERS);
            if (list == null) {
                return result;
            }
            for (int i = 0, s = list.size(); i < s; i++) {
                Object o = list.get(i);
                Server srv = (o instanceof Server) ? (Server) o : null;
                if (srv != null) {
                    result.add(srv);
                }
            }
        }
        return result;
    }

    public boolean markServerAsBad(Server srv) {
        synchronized (lock) {
            Vector<Server> list = ServerManager.INSTANCE.getServers();
            // Only the first match is moved, and the loop breaks right after changing the list.
            // For example, [1, 2, 3] with 1 marked bad gives [2, 3, 1].
            for (int i = 0, size = list.size(); i < size; i++) {
                Server server = list.get(i);
                if (server != null && server.getId() == srv.getId()) {
                    // move the bad server to the end of the list
                    list.remove(i);
                    list.add(server);
                    break;
                }
            }
            return ServerManager.INSTANCE.updateServers(list);
        }
    }

    public boolean sortByPing() {
        synchronized (lock) {
            ServerManager mgr = ServerManager.INSTANCE;
            Vector<Server> servers = mgr.getServers();
            // Sorts by ascending ping. Collections.sort is stable, so servers with equal pings
            // keep their stored order.
            Collections.sort(servers, (srv1, srv2) -> {
                if (srv1.getPing() > srv2.getPing())
                    return 1;
                if (srv1.getPing() < srv2.getPing())
                    return -1;
                return 0;
            });
            return mgr.updateServers(servers);
        }
    }
}
