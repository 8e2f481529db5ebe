/*
 * Restores one Y layer per timer run: the constructor sorts the queue by Y and then chunk, and
 * each doWork secures the layer at the front of the queue and places every queued block with that
 * Y before returning.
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

public class LayerFillScheduler extends FillScheduler {

    public LayerFillScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
        // doWork relies on entries with equal Y sitting together; if a Y showed up again later it
        // would be secured and placed as a separate pass.
        queue.sortByYAndChunk();
    }

    @Override
    protected void doWork(TpsBudgetGuard.Action tpsAction) {
        if (queue.isEmpty()) return;

        // Get current layer to process
        long nextBlock = queue.peek();
        // Relative Y of the front entry; secureLayer gets it as world Y up to the arena's max Y,
        // e.g. minY 60 and yRel 3 give 63.
        int currentY = BlockPosUtil.getYRel(nextBlock);
        
        // 1. Secure this layer
        safetyManager.secureLayer(arena, arena.getMinY() + currentY, arena.getMaxY());

        // 2. Process all blocks in this layer
        while(!queue.isEmpty()) {
            long packed = queue.peek();
            // Stops at the first block of another Y and leaves it for the next run; the whole
            // layer is placed whatever the TPS action.
            if (BlockPosUtil.getYRel(packed) != currentY) {
                break; // Done with this layer
            }
            placeBlock(queue.poll());
        }
    }
}
