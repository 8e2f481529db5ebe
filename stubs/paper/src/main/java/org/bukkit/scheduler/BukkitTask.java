// Stand-in for Bukkit's BukkitTask: a task that runs on the main thread or another thread until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
