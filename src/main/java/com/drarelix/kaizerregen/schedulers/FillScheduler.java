/*
 * Base class for arena restore strategies: it holds the shared state, runs either as a Bukkit
 * repeating task or as one synchronous pass, and gates each run on the TPS budget guard before
 * delegating to a subclass's doWork. run handles emergency pause and resume, skips soft-pause
 * ticks, and calls finish once the queue is empty. finish cancels the task, unloads force-loaded
 * chunks, clears the safety pass tracker and fires the completion event. placeBlock turns a packed
 * relative position plus palette index into a world block write.
 */
package com.drarelix.kaizerregen.schedulers;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.ChunkForceLoadManager;
import com.drarelix.kaizerregen.DirtyBlockQueue;
import com.drarelix.kaizerregen.PlayerSafetyManager;
import com.drarelix.kaizerregen.SnapshotView;
import com.drarelix.kaizerregen.TpsBudgetGuard;
import com.drarelix.kaizerregen.events.ArenaRestoreCompleteEvent;
import com.drarelix.kaizerregen.events.ArenaRestorePausedEvent;
import com.drarelix.kaizerregen.events.ArenaRestoreResumedEvent;
import com.drarelix.kaizerregen.util.BlockPosUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public abstract class FillScheduler implements Runnable {
    protected final Plugin plugin;
    protected final ArenaRegion arena;
    protected final SnapshotView snapshot;
    protected final DirtyBlockQueue queue;
    protected final PlayerSafetyManager safetyManager;
    protected final TpsBudgetGuard budgetGuard;
    protected final ChunkForceLoadManager chunkManager;
    protected final Logger logger;
    
    protected final World world;
    /**
     * Indexed by the palette index packed into each queue entry.
     */
    protected final List<BlockData> palette;
    /**
     * Null until start schedules the timer or InstantFillScheduler takes its fallback's task, so
     * abort and finish check it before cancelling.
     */
    protected BukkitTask task;
    /**
     * Set only together with emergencyPaused.
     */
    protected boolean paused = false;
    /**
     * Latches on the first EMERGENCY_PAUSE so the paused event fires once per pause, and clears
     * only on NORMAL or HIGH_IDLE.
     */
    protected boolean emergencyPaused = false;
    protected long startTime;
    protected int blocksPlaced = 0;
    /**
     * Queue size at construction, reported as the total in getStatus and in the completion event.
     */
    protected int totalBlocks;

    // Track which chunks have been marked complete
    protected final Set<Long> refreshedChunks = new HashSet<>();

    public FillScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        this.plugin = plugin;
        this.arena = arena;
        this.snapshot = snapshot;
        this.queue = queue;
        this.safetyManager = safetyManager;
        this.budgetGuard = budgetGuard;
        this.chunkManager = chunkManager;
        this.logger = logger;
        // Resolved once; if the world is not loaded now it stays null and the first run aborts.
        this.world = Bukkit.getWorld(arena.getWorldName());
        this.palette = snapshot.getPalette();
        this.totalBlocks = queue.getTotalSize();
    }

    public void start(long delay, long period) {
        this.startTime = System.currentTimeMillis();
        // runTaskTimer runs this on the main server thread, where Bukkit block writes belong;
        // delay and period are in ticks.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public void startNow() {
        this.startTime = System.currentTimeMillis();
        // Runs one pass on the caller's thread with no timer, so unless a subclass overrides this
        // only one doWork call happens.
        this.run();
    }

    public void abort() {
        // task is null when nothing was scheduled, in which case only cleanup runs.
        if (task != null) task.cancel();
        cleanup();
    }

    @Override
    public void run() {
        if (world == null) {
            logger.severe("World " + arena.getWorldName() + " not found for arena " + arena.getName() + "!");
            abort();
            return;
        }

        // Evaluated once per run; the single action drives the pause logic and is also handed to
        // doWork for batch sizing.
        TpsBudgetGuard.Action action = budgetGuard.evaluate();

        if (action == TpsBudgetGuard.Action.EMERGENCY_PAUSE) {
            if (!emergencyPaused) {
                emergencyPaused = true;
                paused = true;
                Bukkit.getPluginManager().callEvent(new ArenaRestorePausedEvent(arena, "EMERGENCY_TPS_LOW"));
                logger.warning("[KaizerRegen] EMERGENCY PAUSE: TPS critically low. Suspending restore for " + arena.getName());
            }
            // Paused runs return without work while the timer keeps ticking, so a later run can
            // detect recovery.
            return;
        } else if (emergencyPaused && (action == TpsBudgetGuard.Action.NORMAL || action == TpsBudgetGuard.Action.HIGH_IDLE)) {
            // Resuming falls through to doWork in this same run.
            emergencyPaused = false;
            paused = false;
            Bukkit.getPluginManager().callEvent(new ArenaRestoreResumedEvent(arena));
            logger.info("[KaizerRegen] RESUMED: TPS stabilized. Resuming restore for " + arena.getName());
        } else if (emergencyPaused) {
            // Any other action while emergency-paused, such as SOFT_PAUSE, keeps the pause in
            // place.
            return; // Still emergency paused and TPS hasn't recovered
        }

        if (action == TpsBudgetGuard.Action.SOFT_PAUSE) {
            // A soft pause skips only this run and leaves both pause flags untouched.
            return; // Skip this tick to allow server to catch up
        }

        doWork(action);

        // Check if done
        if (queue.isEmpty()) {
            // Checked after doWork so completion fires in the run that places the last block.
            finish();
        }
    }

    protected abstract void doWork(TpsBudgetGuard.Action tpsAction);

    protected void placeBlock(long packedPos) {
        // Positions are packed relative to the arena's min corner along with a palette index.
        int xRel = BlockPosUtil.getXRel(packedPos);
        int yRel = BlockPosUtil.getYRel(packedPos);
        int zRel = BlockPosUtil.getZRel(packedPos);
        int paletteIdx = BlockPosUtil.getPaletteIndex(packedPos);

        // e.g. minX -50 and xRel 12 give world X -38.
        int worldX = arena.getMinX() + xRel;
        int worldY = arena.getMinY() + yRel;
        int worldZ = arena.getMinZ() + zRel;

        // An index outside the palette makes List.get throw IndexOutOfBoundsException.
        BlockData data = palette.get(paletteIdx);
        
        // Place block
        Block block = world.getBlockAt(worldX, worldY, worldZ);
        block.setBlockData(data, false); // No physics

        blocksPlaced++;
    }

    protected void markChunkComplete(int cx, int cz) {
        long key = ChunkForceLoadManager.getChunkKey(cx, cz);
        // Set.add returns false for a key already present, so each chunk is recorded once.
        if (refreshedChunks.add(key)) {
            // No per-chunk refresh is sent; chunks are unloaded in cleanup.
        }
    }

    protected void finish() {
        if (task != null) task.cancel();
        // Taken before cleanup, so chunk unloading is not part of the elapsed time.
        long elapsed = System.currentTimeMillis() - startTime;
        cleanup();
        // Fired after cleanup, so listeners run once chunks are unloaded and the pass tracker is
        // cleared.
        Bukkit.getPluginManager().callEvent(new ArenaRestoreCompleteEvent(arena, totalBlocks, elapsed, arena.getFillMode()));
    }

    protected void cleanup() {
        chunkManager.unloadAll(world);
        safetyManager.clearPassTracker();
    }

    public String getStatus() {
        // Remaining comes from the queue, the total from construction; Paused is true while either
        // flag is set.
        int remaining = queue.getRemaining();
        return String.format("Mode: %s, Remaining: %d/%d, Paused: %b", arena.getFillMode(), remaining, totalBlocks, paused || emergencyPaused);
    }
}
