// Stand-in for the Bukkit API, not the real one: the static entry to the running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
