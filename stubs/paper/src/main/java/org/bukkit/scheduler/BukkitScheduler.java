// Stand-in for Bukkit's scheduler: main-thread tasks run by tick, asynchronous ones on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    /** Tasks handed in from any thread; the main thread takes them in at its next tick. */
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    /** A delay below one tick runs at the next tick; a period of zero or less runs once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, period);
        t.nextTick = currentTick + Math.max(1, delay);
        incoming.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(plugin, task, -1);
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                if (!t.isCancelled()) task.run();
            } catch (Throwable e) {
                Logger.getLogger(plugin.getName()).log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", e);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return t;
    }

    /** Host side: one tick of the main thread. */
    public void mainThreadHeartbeat() {
        currentTick++;
        for (BukkitTask t; (t = incoming.poll()) != null; ) tasks.add(t);
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (!t.isCancelled() && t.nextTick <= currentTick) {
                try {
                    t.runnable.run();
                } catch (Throwable e) {
                    Logger.getLogger(t.owner.getName()).log(Level.WARNING, "Task for " + t.owner.getName() + " generated an exception", e);
                }
                if (t.period > 0) t.nextTick = currentTick + t.period; else t.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Host side: cancels every task of the plug-in. */
    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : new ArrayList<>(tasks)) if (t.owner == plugin) t.cancel();
        incoming.forEach(t -> { if (t.owner == plugin) t.cancel(); });
    }

    /** Host side: waits until no asynchronous task is running, so a driven tick sees their hand-offs. */
    public void awaitAsync() {
        while (asyncRunning.get() > 0) Thread.onSpinWait();
    }
}
