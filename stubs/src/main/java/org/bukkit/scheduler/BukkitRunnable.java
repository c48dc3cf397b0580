// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private volatile boolean cancelled;

    /**
     * Only sets a flag, whereas Bukkit throws if the task was never scheduled.
     */
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        Bukkit.getScheduler().schedule(this, delay, period, true);
    }
}
