// Stand-in for the Bukkit API, not the real one: what a plug-in asks of its server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Entity getEntity(UUID id);

    String getVersion();
}
