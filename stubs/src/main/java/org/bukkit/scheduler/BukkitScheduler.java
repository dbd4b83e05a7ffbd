// Stand-in for the Bukkit API, not the real one: runs tasks on the server's main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task on the next tick. */
    void runTask(JavaPlugin plugin, Runnable task);

    /** Runs the task after delay ticks, then every period ticks. */
    void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
