/*
 * Places every dirty block in one synchronous call from startNow after securing the whole arena,
 * then finishes. Queues larger than 500 blocks are instead handed to a LayerFillScheduler on a
 * timer, and the arena's fill mode is switched to LAYER_BY_LAYER.
 */
package com.drarelix.kaizerregen.schedulers;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.ChunkForceLoadManager;
import com.drarelix.kaizerregen.DirtyBlockQueue;
import com.drarelix.kaizerregen.FillMode;
import com.drarelix.kaizerregen.PlayerSafetyManager;
import com.drarelix.kaizerregen.SnapshotView;
import com.drarelix.kaizerregen.TpsBudgetGuard;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class InstantFillScheduler extends FillScheduler {

    public InstantFillScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
    }

    @Override
    public void startNow() {
        this.startTime = System.currentTimeMillis();
        // Exactly 500 blocks still take the instant path; 501 fall back.
        if (queue.getTotalSize() > 500) {
            logger.warning("[KaizerRegen] " + arena.getName() + " has " + queue.getTotalSize() + " dirty blocks. INSTANT mode is restricted to <500 blocks. Falling back to LAYER_BY_LAYER.");
            // Stored on the arena, so getStatus and the completion event report LAYER_BY_LAYER
            // from here on.
            arena.setFillMode(FillMode.LAYER_BY_LAYER);
            // Delay 0, period layerDelayTicks or 20 ticks. This scheduler does not call finish on
            // this path; it takes the fallback's task, so abort stops the fallback.
            LayerFillScheduler fallback = new LayerFillScheduler(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
            fallback.start(0, arena.getLayerDelayTicks() != null ? arena.getLayerDelayTicks() : 20);
            this.task = fallback.task;
            return;
        }

        // Secure the entire arena once before batch-writing
        safetyManager.secureEntireArena(arena);

        // All blocks go in during one call with no TPS check; the 500-block cap above bounds this.
        while(!queue.isEmpty()) {
            placeBlock(queue.poll());
        }

        // Runs on the caller's thread, so completion is reported before startNow returns.
        finish();
    }

    @Override
    protected void doWork(TpsBudgetGuard.Action tpsAction) {
        // No-op, everything happens in startNow
    }
}
