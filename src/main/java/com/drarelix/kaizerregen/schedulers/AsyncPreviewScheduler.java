/*
 * Dry-run fill mode that places no blocks. startNow polls the dirty queue until isEmpty reports
 * true, collecting the distinct Y layers and 16-block columns it sees, logs those counts with a
 * fill-time estimate, then calls finish so cleanup and the completion event still happen. The
 * queue is consumed by the preview. The timer path does nothing, since doWork and placeBlock are
 * empty.
 */
package com.drarelix.kaizerregen.schedulers;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.ChunkForceLoadManager;
import com.drarelix.kaizerregen.DirtyBlockQueue;
import com.drarelix.kaizerregen.PlayerSafetyManager;
import com.drarelix.kaizerregen.SnapshotView;
import com.drarelix.kaizerregen.TpsBudgetGuard;
import com.drarelix.kaizerregen.util.BlockPosUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class AsyncPreviewScheduler extends FillScheduler {

    public AsyncPreviewScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
    }

    @Override
    public void startNow() {
        this.startTime = System.currentTimeMillis();
        // Read-only dry run: report block count + chunk count + estimated seconds, no placement
        int blockCount = queue.getTotalSize();
        // Calculate chunks required
        Set<Integer> layers = new HashSet<>();
        // Keys come from relative coordinates shifted right by 4, so columns are counted from the
        // arena's min corner, e.g. xRel 37 falls in column 2.
        Set<Long> chunks = new HashSet<>();
        while(!queue.isEmpty()) {
            long packed = queue.poll();
            layers.add(BlockPosUtil.getYRel(packed));
            int cx = BlockPosUtil.getXRel(packed) >> 4;
            int cz = BlockPosUtil.getZRel(packed) >> 4;
            chunks.add(ChunkForceLoadManager.getChunkKey(cx, cz));
        }
        // The drip rate is blocks per tick, at 20 ticks a second: 100 blocks at the default drip of
        // 8 take 12.5 ticks, about 0.6 seconds.
        double estimatedSeconds = blockCount / 20.0 / (arena.getDripBlocksPerTick() != null ? arena.getDripBlocksPerTick() : 8);
        logger.info("[KaizerRegen] DRY RUN " + arena.getName() + ": " + blockCount + " blocks across " + 
                chunks.size() + " chunks, " + layers.size() + " layers, estimated fill time ~" + String.format("%.1f", estimatedSeconds) + " seconds at current drip rate.");
        // finish reports totalBlocks from construction, so listeners see the full count even
        // though nothing was placed.
        finish();
    }

    @Override
    protected void doWork(TpsBudgetGuard.Action tpsAction) {
        // No-op, preview handles everything
    }

    @Override
    protected void placeBlock(long packedPos) {
        // No-op
    }
}
