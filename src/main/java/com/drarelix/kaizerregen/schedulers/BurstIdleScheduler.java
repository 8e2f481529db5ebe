/*
 * Slow-drip variant that uses a fixed batch size, burstDrip, on runs where the TPS guard reports
 * HIGH_IDLE, and otherwise the adaptive drip rate of SlowDripScheduler.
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

public class BurstIdleScheduler extends SlowDripScheduler {
    private final int burstDrip;

    public BurstIdleScheduler(Plugin plugin, ArenaRegion arena, SnapshotView snapshot, DirtyBlockQueue queue, PlayerSafetyManager safetyManager, TpsBudgetGuard budgetGuard, ChunkForceLoadManager chunkManager, Logger logger, int defaultDrip, int maxDrip, int minDrip, int burstDrip) {
        super(plugin, arena, snapshot, queue, safetyManager, budgetGuard, chunkManager, logger, defaultDrip, maxDrip, minDrip);
        this.burstDrip = burstDrip;
    }

    @Override
    protected int getBatchSize(TpsBudgetGuard.Action tpsAction) {
        // SlowDripScheduler.doWork adjusts dripRate before asking for the batch size, so the
        // adaptive rate keeps moving underneath the burst and is used again once the action is no
        // longer HIGH_IDLE.
        if (tpsAction == TpsBudgetGuard.Action.HIGH_IDLE) {
            return burstDrip;
        }
        return super.getBatchSize(tpsAction);
    }
}
