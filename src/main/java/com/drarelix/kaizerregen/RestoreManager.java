/*
 * Runs arena restores. triggerRestore loads the snapshot and builds a queue of packed blocks on an
 * asynchronous task, then picks a fill mode. A main-thread step then fires a cancellable start
 * event, force-loads the arena's chunks, builds a FillScheduler, and starts it. activeRestores
 * acts as the per-arena lock: an entry exists from registration until abortRestore or the
 * completion event removes it. pendingResults holds each caller's future until
 * ArenaRestoreCompleteEvent arrives for that arena name, and the handler then completes it with
 * the event's figures.
 */
package com.drarelix.kaizerregen;

import com.drarelix.kaizerregen.events.ArenaRestoreCompleteEvent;
import com.drarelix.kaizerregen.events.ArenaRestoreStartEvent;
import com.drarelix.kaizerregen.schedulers.AsyncPreviewScheduler;
import com.drarelix.kaizerregen.schedulers.BurstIdleScheduler;
import com.drarelix.kaizerregen.schedulers.ChunkFillScheduler;
import com.drarelix.kaizerregen.schedulers.FillScheduler;
import com.drarelix.kaizerregen.schedulers.InstantFillScheduler;
import com.drarelix.kaizerregen.schedulers.LayerFillScheduler;
import com.drarelix.kaizerregen.schedulers.SlowDripScheduler;
import com.drarelix.kaizerregen.schedulers.SpiralFillScheduler;
import com.drarelix.kaizerregen.schedulers.WaveFillScheduler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class RestoreManager implements Listener {

    private final Plugin plugin;
    private final SnapshotEngine snapshotEngine;
    private final LiveDirtyMap liveDirtyMap;
    private final PlayerSafetyManager safetyManager;
    private final TpsBudgetGuard budgetGuard;
    private final ChunkForceLoadManager chunkManager;
    private final Logger logger;
    /**
     * Not final so that loadConfig can swap it; the fill mode, delays and drip rates are read from
     * it each time a restore is set up, so a reload applies to the next restore.
     */
    private FileConfiguration config;

    /**
     * At most one scheduler per arena name; isRestoring, the duplicate-trigger checks and
     * abortRestore all rely on this map.
     */
    private final Map<String, FillScheduler> activeRestores = new ConcurrentHashMap<>();
    /** The future of each started restore, completed when its scheduler fires the complete event. */
    private final Map<String, CompletableFuture<KaizerRegenAPI.RestoreResult>> pendingResults = new ConcurrentHashMap<>();

    public RestoreManager(Plugin plugin, SnapshotEngine snapshotEngine, LiveDirtyMap liveDirtyMap,
                          PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard,
                          ChunkForceLoadManager chunkManager, Logger logger, FileConfiguration config) {
        this.plugin = plugin;
        this.snapshotEngine = snapshotEngine;
        this.liveDirtyMap = liveDirtyMap;
        this.safetyManager = safetyManager;
        this.budgetGuard = budgetGuard;
        this.chunkManager = chunkManager;
        this.logger = logger;
        this.config = config;
    }

    /** Called on reload, since reloadConfig gives a new configuration object. */
    public void loadConfig(FileConfiguration config) {
        this.config = config;
    }

    public boolean isRestoring(String arenaName) {
        return activeRestores.containsKey(arenaName);
    }

    public boolean abortRestore(String arenaName) {
        // Removing the entry first makes isRestoring false before the scheduler is told to stop.
        FillScheduler scheduler = activeRestores.remove(arenaName);
        if (scheduler != null) {
            scheduler.abort();
            return true;
        }
        return false;
    }

    public FillScheduler getActiveScheduler(String arenaName) {
        return activeRestores.get(arenaName);
    }

    /**
     * After the dirty map is cleared, the next trigger finds it empty and queues the whole
     * snapshot.
     */
    public void markRestoreComplete(String arenaName) {
        activeRestores.remove(arenaName);
        liveDirtyMap.clear(arenaName);
    }

    @EventHandler
    public void onRestoreComplete(ArenaRestoreCompleteEvent event) {
        String name = event.getArena().getName();
        // A dry run places nothing, so the arena keeps its tracked dirty blocks.
        if (activeRestores.get(name) instanceof AsyncPreviewScheduler) {
            activeRestores.remove(name);
        } else {
            markRestoreComplete(name);
        }
        // Removing the future makes sure it is completed at most once, even if the event fires
        // twice.
        CompletableFuture<KaizerRegenAPI.RestoreResult> future = pendingResults.remove(name);
        if (future != null) {
            // Reported as a success, using the block count, time and mode carried by the event.
            future.complete(new KaizerRegenAPI.RestoreResult(name, event.getDirtyBlockCount(), event.getElapsedMs(), event.getFillMode(), true));
        }
    }

    /**
     * Early exits complete the future with a failed result and zero blocks. A second trigger while
     * a restore is registered, or before the first one registers, gets such a result and leaves
     * the running restore untouched.
     */
    public CompletableFuture<KaizerRegenAPI.RestoreResult> triggerRestore(ArenaRegion arena, FillMode overrideMode) {
        // Returned right away; it is completed later, either from the asynchronous task or from
        // the main-thread step.
        CompletableFuture<KaizerRegenAPI.RestoreResult> future = new CompletableFuture<>();

        // A quick check on the calling thread; it is repeated on the main thread just before
        // registration.
        if (isRestoring(arena.getName())) {
            future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, false));
            return future;
        }

        // Reading the snapshot and building the queue happen off the main thread; the world and
        // chunk work below happens back on it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                long t0 = System.currentTimeMillis();

                // Phase 1 (Async): Load Snapshot
                SnapshotView snapshot = snapshotEngine.loadSnapshot(arena);
                // A null view means no .kab file exists, which is not an I/O error.
                if (snapshot == null) {
                    logger.warning("No snapshot found for arena " + arena.getName());
                    future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, false));
                    return;
                }

                Map<Long, BlockData> dirtyMap = liveDirtyMap.getDirtyBlocks(arena.getName());
                DirtyBlockQueue queue;

                // The whole-snapshot path is used when nothing is tracked, when the arena is not
                // registered, or when the tracked count has reached the overflow threshold. The
                // world is checked only on this path, and a world that is not loaded gives a
                // failed result.
                if (dirtyMap == null || dirtyMap.isEmpty() || dirtyMap.size() >= LiveDirtyMap.OVERFLOW_THRESHOLD) {
                    queue = new DirtyBlockQueue(snapshot.getBlockCount());
                    World world = Bukkit.getWorld(arena.getWorldName());
                    if (world == null) {
                        future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, false));
                        return;
                    }
                    for (long packed : snapshot.getBlocks()) {
                        queue.add(packed);
                    }
                } else {
                    // Each tracked position is looked up in the snapshot by binary search, so the
                    // snapshot array must be sorted ascending by its low 36 bits. SnapshotEngine
                    // writes it in the order it was given.
                    queue = new DirtyBlockQueue(dirtyMap.size());
                    long[] snapBlocks = snapshot.getBlocks();
                    for (Map.Entry<Long, BlockData> entry : dirtyMap.entrySet()) {
                        long packedPos = entry.getKey();
                        // Only the low 36 bits take part in the comparison; the rest of a snapshot
                        // entry is carried along unchanged when a match is found.
                        long searchPos = packedPos & 0xFFFFFFFFFL;
                        int low = 0;
                        int high = snapBlocks.length - 1;
                        long found = -1;
                        while (low <= high) {
                            // The unsigned shift halves the sum correctly even if low plus high
                            // overflows an int. Example: masked positions 3, 7, 12 searched for 7
                            // give mid 1 and an immediate match.
                            int mid = (low + high) >>> 1;
                            long midVal = snapBlocks[mid];
                            long midPos = midVal & 0xFFFFFFFFFL;
                            if (midPos < searchPos) {
                                low = mid + 1;
                            } else if (midPos > searchPos) {
                                high = mid - 1;
                            } else {
                                found = midVal;
                                break;
                            }
                        }
                        // A match queues the whole snapshot entry; a position with no snapshot
                        // entry is queued as its masked value alone, with its upper bits zero.
                        if (found != -1) {
                            queue.add(found);
                        } else {
                            queue.add(searchPos);
                        }
                    }
                }

                // An empty queue still counts as a success with zero blocks, and tracking is
                // cleared without a scheduler ever being registered.
                if (queue.isEmpty()) {
                    logger.info("[KaizerRegen] Arena " + arena.getName() + " is already clean. Skipping.");
                    liveDirtyMap.clear(arena.getName());
                    future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, true));
                    return;
                }

                // Precedence is caller override, then the arena's own mode, then the config
                // default. The config text must match a FillMode constant name exactly, case
                // included; other text is warned about and read as BURST_IDLE, as a missing key is.
                final FillMode finalMode;
                if (overrideMode != null) {
                    finalMode = overrideMode;
                } else if (arena.getFillMode() != null) {
                    finalMode = arena.getFillMode();
                } else {
                    FillMode configMode;
                    try {
                        configMode = FillMode.valueOf(config.getString("kaizer-arena.default-fill-mode", "BURST_IDLE"));
                    } catch (IllegalArgumentException e) {
                        logger.warning("Unknown kaizer-arena.default-fill-mode in config.yml, using BURST_IDLE.");
                        configMode = FillMode.BURST_IDLE;
                    }
                    finalMode = configMode;
                }

                // The time between t0 and t1 covers loading the snapshot, building the queue and
                // choosing the mode.
                long t1 = System.currentTimeMillis();
                logger.info("[KaizerRegen] Phase 1 completed for " + arena.getName() + " in " + (t1 - t0) + "ms. " + queue.getTotalSize() + " blocks to restore.");

                // Switch to Main Thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Another trigger may have passed the first check before this one got here.
                    // The main thread runs these steps one at a time, so only the first registers.
                    if (isRestoring(arena.getName())) {
                        future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, false));
                        return;
                    }
                    // The size passed to listeners is the queue's total; if a listener cancels,
                    // nothing is force-loaded or registered.
                    ArenaRestoreStartEvent startEvent = new ArenaRestoreStartEvent(arena, finalMode, queue.getTotalSize());
                    Bukkit.getPluginManager().callEvent(startEvent);

                    if (startEvent.isCancelled()) {
                        future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, false));
                        return;
                    }

                    World w = Bukkit.getWorld(arena.getWorldName());
                    if (w != null) {
                        // Chunk indices come from an arithmetic shift, so minX 0 and maxX 40 give
                        // chunks 0 through 2, and minX -1 falls in chunk -1.
                        for (int cx = arena.getMinX() >> 4; cx <= arena.getMaxX() >> 4; cx++) {
                            for (int cz = arena.getMinZ() >> 4; cz <= arena.getMaxZ() >> 4; cz++) {
                                chunkManager.forceLoad(w, cx, cz);
                            }
                        }
                    }

                    FillScheduler scheduler = createScheduler(arena, finalMode, snapshot, queue);
                    // Both maps are filled only after the start event has passed, so a cancelled
                    // restore leaves no lock and no pending future.
                    activeRestores.put(arena.getName(), scheduler);
                    pendingResults.put(arena.getName(), future);

                    // These two modes run at once; every other mode is started with 0 and its tick
                    // interval from getDelayForMode.
                    if (finalMode == FillMode.INSTANT || finalMode == FillMode.ASYNC_PREVIEW) {
                        scheduler.startNow();
                    } else {
                        int delay = getDelayForMode(arena, finalMode);
                        scheduler.start(0L, delay);
                    }
                });

            } catch (IOException e) {
                // Only an IOException from loading the snapshot reaches here; the caller gets a
                // failed result with zero blocks.
                logger.severe("Failed to load snapshot for " + arena.getName());
                e.printStackTrace();
                future.complete(new KaizerRegenAPI.RestoreResult(arena.getName(), 0, 0L, null, false));
            }
        });

        return future;
    }

    /**
     * The arena's own setting wins over the config default: 20 ticks for the layer modes, 5 for
     * the chunk modes, and 1 for every other mode.
     */
    private int getDelayForMode(ArenaRegion arena, FillMode mode) {
        if (mode == FillMode.LAYER_BY_LAYER || mode == FillMode.LAYER_WAVE) {
            return arena.getLayerDelayTicks() != null ? arena.getLayerDelayTicks() : config.getInt("kaizer-arena.default-layer-delay-ticks", 20);
        }
        if (mode == FillMode.CHUNK_BY_CHUNK || mode == FillMode.SPIRAL) {
            return arena.getChunkDelayTicks() != null ? arena.getChunkDelayTicks() : config.getInt("kaizer-arena.default-chunk-delay-ticks", 5);
        }
        if (mode == FillMode.SLOW_DRIP || mode == FillMode.BURST_IDLE) {
            return 1; // Check every tick
        }
        return 1;
    }

    /**
     * Only the base drip rate can be overridden per arena; the minimum, maximum and burst rates
     * always come from the config, using defaults of 2, 20 and 50.
     */
    private FillScheduler createScheduler(ArenaRegion arena, FillMode mode, SnapshotView snapshot, DirtyBlockQueue queue) {
        int defaultDrip = arena.getDripBlocksPerTick() != null ? arena.getDripBlocksPerTick() : config.getInt("kaizer-arena.default-drip-blocks-per-tick", 8);
        int maxDrip = config.getInt("kaizer-arena.default-drip-max", 20);
        int minDrip = config.getInt("kaizer-arena.default-drip-min", 2);
        int burstDrip = config.getInt("kaizer-arena.default-burst-blocks-per-tick", 50);

        switch (mode) {
            case INSTANT:
                return new InstantFillScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            case LAYER_BY_LAYER:
                return new LayerFillScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            case LAYER_WAVE:
                return new WaveFillScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            case CHUNK_BY_CHUNK:
                return new ChunkFillScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            case SPIRAL:
                return new SpiralFillScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            case SLOW_DRIP:
                return new SlowDripScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger, defaultDrip, maxDrip, minDrip);
            case BURST_IDLE:
                return new BurstIdleScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger, defaultDrip, maxDrip, minDrip, burstDrip);
            case ASYNC_PREVIEW:
                return new AsyncPreviewScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            // Any mode not listed above gets the same burst-idle scheduler as BURST_IDLE.
            default:
                return new BurstIdleScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger, defaultDrip, maxDrip, minDrip, burstDrip);
        }
    }
}
