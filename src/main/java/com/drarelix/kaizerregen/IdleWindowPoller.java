/*
 * Runs a repeating main-thread task that auto-restores arenas once they go quiet. Each pass first
 * asks the TPS guard whether a window may open. It then skips arenas that are already restoring,
 * have no dirty blocks, changed within the calm period, sit in an unloaded world, or hold too many
 * players. For each remaining arena it fires ArenaIdleWindowOpenEvent and calls triggerRestore
 * without a mode. start can be called again to pick up new config.
 */
package com.drarelix.kaizerregen;

import com.drarelix.kaizerregen.events.ArenaIdleWindowOpenEvent;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class IdleWindowPoller {
    private final Plugin plugin;
    private final Collection<ArenaRegion> arenas;
    private final RestoreManager restoreManager;
    private final LiveDirtyMap liveDirtyMap;
    private final TpsBudgetGuard budgetGuard;
    private final Logger logger;

    private BukkitTask task;
    private int pollTicks;
    private int maxPlayers;
    private int calmSeconds;

    public IdleWindowPoller(Plugin plugin, Collection<ArenaRegion> arenas, RestoreManager restoreManager, LiveDirtyMap liveDirtyMap, TpsBudgetGuard budgetGuard, Logger logger) {
        this.plugin = plugin;
        this.arenas = arenas;
        this.restoreManager = restoreManager;
        this.liveDirtyMap = liveDirtyMap;
        this.budgetGuard = budgetGuard;
        this.logger = logger;
    }

    public void start(FileConfiguration config) {
        // Cancelling the old timer first keeps a reload from leaving two tasks polling at once.
        if (task != null) task.cancel();
        this.pollTicks = config.getInt("kaizer-arena.idle-poll-ticks", 40);
        this.maxPlayers = config.getInt("kaizer-arena.idle-player-count-max", 2);
        // Defaults: poll every 40 ticks, allow fewer than 2 players, and wait 30 quiet seconds.
        this.calmSeconds = config.getInt("kaizer-arena.idle-activity-calm-seconds", 30);

        task = new BukkitRunnable() {
            @Override
            public void run() {
                checkWindows();
            }
        }.runTaskTimer(plugin, pollTicks, pollTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void checkWindows() {
        if (!budgetGuard.canTriggerIdleWindow()) return;

        long now = System.currentTimeMillis();
        for (ArenaRegion arena : arenas) {
            if (restoreManager.isRestoring(arena.getName())) continue;
            if (liveDirtyMap.getDirtyCount(arena.getName()) == 0) continue;
            // The window stays shut until the arena has had no tracked change for calmSeconds.
            if (now - liveDirtyMap.getLastChangeMillis(arena.getName()) < calmSeconds * 1000L) continue;

            World world = Bukkit.getWorld(arena.getWorldName());
            if (world == null) continue;

            // Only players whose location lies inside the arena bounds are counted; other players
            // in the same world don't hold the window shut.
            int playersInArena = 0;
            for (Player p : world.getPlayers()) {
                if (!arena.contains(p.getLocation())) continue;
                playersInArena++;
            }

            // With the default limit of 2, one player inside still allows the restore and two
            // players block it.
            if (playersInArena >= maxPlayers) continue;

            // Fewer players than the limit: the idle window opens
            ArenaIdleWindowOpenEvent event = new ArenaIdleWindowOpenEvent(arena);
            // The event's outcome is not read; the restore below starts regardless of what
            // listeners do.
            Bukkit.getPluginManager().callEvent(event);

            logger.info("[KaizerRegen] Idle Window opened for " + arena.getName() + " - starting auto-restore.");
            // The returned future is ignored here; completion is left to RestoreManager.
            restoreManager.triggerRestore(arena, null);
        }
    }
}
