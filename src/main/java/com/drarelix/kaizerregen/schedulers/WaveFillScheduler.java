/*
 * Restores arena blocks in square rings spreading out from the centre, one horizontal layer at a
 * time. The constructor sorts the shared dirty queue by layer and by ring distance from the
 * centre. Each doWork call places only the ring at the head of the queue. It secures the layer
 * when a new one starts, then records the next ring's distance so the following call picks that
 * ring up.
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

public class WaveFillScheduler extends FillScheduler {
    /**
     * Layer and ring now being filled, both relative to the arena minimum; -1 forces the first
     * call to treat its block as a new layer.
     */
    private int currentY = -1;
    private int currentDistance = -1;
    private final int centX;
    private final int centZ;

    public WaveFillScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
        // The centre is made relative so it matches the relative coordinates packed into queue
        // entries.
        this.centX = arena.getCenterX() - arena.getMinX();
        this.centZ = arena.getCenterZ() - arena.getMinZ();
        queue.sortByYAndWaveDistance(centX, centZ);
    }

    @Override
    protected void doWork(TpsBudgetGuard.Action tpsAction) {
        if (queue.isEmpty()) return;

        long nextBlock = queue.peek();
        int y = BlockPosUtil.getYRel(nextBlock);
        int x = BlockPosUtil.getXRel(nextBlock);
        int z = BlockPosUtil.getZRel(nextBlock);
        // Ring distance is the Chebyshev distance: with centre (10,10), a block at (13,8) gives
        // max(3,2) = 3.
        int dist = Math.max(Math.abs(x - centX), Math.abs(z - centZ));

        // Secures from the new layer's absolute Y up to the arena top before any block on it is
        // placed.
        if (this.currentY != y) {
            this.currentY = y;
            this.currentDistance = dist;
            safetyManager.secureLayer(arena, arena.getMinY() + this.currentY, arena.getMaxY());
        }

        while (!queue.isEmpty()) {
            long packed = queue.peek();
            int pY = BlockPosUtil.getYRel(packed);
            int pX = BlockPosUtil.getXRel(packed);
            int pZ = BlockPosUtil.getZRel(packed);
            int pDist = Math.max(Math.abs(pX - centX), Math.abs(pZ - centZ));

            // The sorted queue keeps a ring contiguous, so the first mismatch ends this call's
            // work.
            if (pY != currentY || pDist != currentDistance) {
                break;
            }

            placeBlock(queue.poll());
        }

        // Without this, a later call on the same layer would keep the old distance and stop at
        // once without placing anything.
        if (!queue.isEmpty()) {
            long peeked = queue.peek();
            int nextY = BlockPosUtil.getYRel(peeked);
            if (nextY == this.currentY) {
                int peekX = BlockPosUtil.getXRel(peeked);
                int peekZ = BlockPosUtil.getZRel(peeked);
                this.currentDistance = Math.max(Math.abs(peekX - centX), Math.abs(peekZ - centZ));
            }
        }
    }
}
