// Stand-in for the Bukkit API, not the real one.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    /** Every @EventHandler method of the listener gets the events of its parameter's type. */
    void registerEvents(Listener listener, JavaPlugin plugin);
}
