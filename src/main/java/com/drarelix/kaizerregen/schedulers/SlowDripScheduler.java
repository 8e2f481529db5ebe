/*
 * Adaptive drip restore: each timer run secures the layer of the next block, then places up to a
 * batch of blocks from the queue, which is sorted by Y and chunk. On NORMAL and HIGH_IDLE runs the
 * batch, dripRate, rises by one while the budget guard allows an idle window and drops by two
 * otherwise, kept within minDrip and maxDrip.
 */
package com.drarelix.kaizerregen.schedulers;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.ChunkForceLoadManager;
import com.drarelix.kaizerregen.DirtyBlockQueue;
import com.drarelix.kaizerregen.PlayerSafetyManager;
import com.drarelix.kaizerregen.SnapshotView;
import com.drarelix.kaizerregen.TpsBudgetGuard;
import com.drarelix.kaizerregen.util.BlockPosUtil;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class SlowDripScheduler extends FillScheduler {
    /**
     * Starts at defaultDrip, which is not clamped to minDrip or maxDrip until the first
     * adjustment.
     */
    protected int dripRate;
    protected final int maxDrip;
    protected final int minDrip;

    public SlowDripScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger, int defaultDrip, int maxDrip, int minDrip) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
        this.dripRate = defaultDrip;
        this.maxDrip = maxDrip;
        this.minDrip = minDrip;
        queue.sortByYAndChunk();
    }

    @Override
    protected void doWork(TpsBudgetGuard.Action tpsAction) {
        // Dynamically adjust drip rate based on TPS window
        if (tpsAction == TpsBudgetGuard.Action.HIGH_IDLE || tpsAction == TpsBudgetGuard.Action.NORMAL) {
            if (budgetGuard.canTriggerIdleWindow()) {
                // e.g. dripRate 8 and maxDrip 10 give 9, then 10, then 10 again on idle runs; a
                // non-idle run then drops it to 8.
                dripRate = Math.min(dripRate + 1, maxDrip);
            } else {
                // Never drops below minDrip, e.g. 3 with minDrip 2 gives 2.
                dripRate = Math.max(dripRate - 2, minDrip);
            }
        }

        // Ensure current layer is always secured
        if (!queue.isEmpty()) {
            long nextBlock = queue.peek();
            int currentY = BlockPosUtil.getYRel(nextBlock);
            // Runs every time, even when the front layer is the same as on the last run.
            safetyManager.secureLayer(arena, arena.getMinY() + currentY, arena.getMaxY());
        }

        // Place blocks up to drip rate
        int blocksToPlace = getBatchSize(tpsAction);
        
        // The loop ignores layer boundaries, so one batch can finish a layer and continue into the
        // next.
        for (int i = 0; i < blocksToPlace && !queue.isEmpty(); i++) {
            placeBlock(queue.poll());
        }
    }

    /**
     * Hook that subclasses override to change the batch size per TPS action.
     */
    protected int getBatchSize(TpsBudgetGuard.Action tpsAction) {
        return dripRate;
    }

    @Override
    public String getStatus() {
        // Adds the live drip rate, which changes from run to run.
        return super.getStatus() + ", Current Drip: " + dripRate;
    }
}
