/*
 * Classifies the five-second rolling TPS from a TickMonitor into one of four actions, using
 * thresholds from the kaizer-arena config section, so callers can decide whether fill work runs
 * this tick. The thresholds sit in non-final fields so that loadConfig can be called again on
 * reload without rebuilding the guard.
 */
package com.drarelix.kaizerregen;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** Evaluates TPS to decide whether fill work should run this tick. */
public class TpsBudgetGuard {

    private final TickMonitor monitor;
    private final Logger logger;

    private double emergencyThreshold;
    private double pauseThreshold;
    private double idleTrigger;
    private double burstIdleFloor;
    private boolean logTpsPauses;

    public TpsBudgetGuard(TickMonitor monitor, Logger logger, FileConfiguration config) {
        this.monitor = monitor;
        this.logger = logger;
        loadConfig(config);
    }

    public void loadConfig(FileConfiguration config) {
        this.emergencyThreshold = config.getDouble("kaizer-arena.tps-emergency-threshold", 15.0);
        this.pauseThreshold = config.getDouble("kaizer-arena.tps-pause-threshold", 18.0);
        this.idleTrigger = config.getDouble("kaizer-arena.tps-idle-trigger", 19.5);
        this.burstIdleFloor = config.getDouble("kaizer-arena.tps-burst-idle-floor", 19.5);
        this.logTpsPauses = config.getBoolean("kaizer-arena.log-tps-pauses", false);
    }

    public enum Action {
        EMERGENCY_PAUSE,
        SOFT_PAUSE,
        HIGH_IDLE,
        NORMAL
    }

    /**
     * Checks run from most to least severe and the first match wins. With the defaults, 14.9 gives
     * EMERGENCY_PAUSE, 16.0 gives SOFT_PAUSE, and 19.6 gives HIGH_IDLE only if the last tick left
     * more than 30 ms free (exactly 30 gives NORMAL).
     */
    public Action evaluate() {
        double tps = monitor.getRollingTps5s();
        if (tps < emergencyThreshold) {
            return Action.EMERGENCY_PAUSE;
        }
        if (tps < pauseThreshold) {
            if (logTpsPauses) {
                logger.fine("TPS too low (" + String.format("%.2f", tps) + "), deferring fill tick.");
            }
            return Action.SOFT_PAUSE;
        }
        if (tps >= burstIdleFloor && monitor.getLastTickFreeMs() > 30) {
            // High TPS and plenty of spare time in the last tick.
            return Action.HIGH_IDLE;
        }
        return Action.NORMAL;
    }

    /**
     * Reads idleTrigger, which is separate from burstIdleFloor although both default to 19.5, and
     * ignores free tick time.
     */
    public boolean canTriggerIdleWindow() {
        return monitor.getRollingTps5s() >= idleTrigger;
    }
}
