/*
 * Spiral mode takes all behaviour from ChunkFillScheduler: the queue is sorted by chunk distance
 * from the arena centre, and each run secures, fills and marks one chunk.
 */
package com.drarelix.kaizerregen.schedulers;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.ChunkForceLoadManager;
import com.drarelix.kaizerregen.DirtyBlockQueue;
import com.drarelix.kaizerregen.PlayerSafetyManager;
import com.drarelix.kaizerregen.SnapshotView;
import com.drarelix.kaizerregen.TpsBudgetGuard;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class SpiralFillScheduler extends ChunkFillScheduler {
    public SpiralFillScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger) {
        // No ordering of its own is applied, so spiral and chunk modes restore blocks in the same
        // order.
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger);
        // Queue is already sorted by distance by ChunkFillScheduler.
    }
}
