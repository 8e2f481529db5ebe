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

/**
 * Each run places every queued block of one chunk, then returns until the next tick.
 */
public class ChunkFillScheduler extends FillScheduler {

    public ChunkFillScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
        
        // Order restoration by distance from the center of the arena region
        // sort chunks by distance
        // The centre is expressed as a relative chunk index to match the queue's relative
        // positions, e.g. minX 100 and centerX 164 give 64 >> 4 = 4.
        int centX = (arena.getCenterX() - arena.getMinX()) >> 4;
        int centZ = (arena.getCenterZ() - arena.getMinZ()) >> 4;
        queue.sortByChunkDistance(centX, centZ);
    }

    @Override
    protected void doWork(TpsBudgetGuard.Action tpsAction) {
        // Guard needed because peek is called below.
        if (queue.isEmpty()) return;

        // Get current chunk coordinates to process
        long nextBlock = queue.peek();
        int currentCx = BlockPosUtil.getXRel(nextBlock) >> 4;
        int currentCz = BlockPosUtil.getZRel(nextBlock) >> 4;
        
        // markChunkComplete takes world chunk coordinates, so the arena's min chunk is added back.
        // secureChunk takes the column itself, which counts from the arena's min corner.
        int worldCx = (arena.getMinX() >> 4) + currentCx;
        int worldCz = (arena.getMinZ() >> 4) + currentCz;

        // 1. Secure this chunk
        safetyManager.secureChunk(arena, currentCx, currentCz);

        // 2. Process all blocks in this chunk
        while(!queue.isEmpty()) {
            // Relies on the distance sort keeping one chunk's blocks contiguous. Otherwise a chunk
            // would be split across several runs.
            long packed = queue.peek();
            int cx = BlockPosUtil.getXRel(packed) >> 4;
            int cz = BlockPosUtil.getZRel(packed) >> 4;
            if (cx != currentCx || cz != currentCz) {
                break; // Done with this chunk
            }
            placeBlock(queue.poll());
        }

        // 3. Mark chunk complete
        markChunkComplete(worldCx, worldCz);
    }
}
