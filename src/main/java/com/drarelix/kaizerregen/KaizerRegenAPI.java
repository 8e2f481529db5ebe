/*
 * Static entry point for other plugins. init stores the plugin instance, and each call then
 * delegates through it to RestoreManager or LiveDirtyMap. Before init, every method returns a
 * neutral value: a future of null, false, 0 or null.
 */
package com.drarelix.kaizerregen;

import java.util.concurrent.CompletableFuture;

public class KaizerRegenAPI {
    private static KaizerRegen pluginInstance;

    public static void init(KaizerRegen plugin) {
        pluginInstance = plugin;
    }

    public record RestoreResult(String arenaName, int dirtyBlockCount, long elapsedMs, FillMode fillMode,
                                boolean success) {
    }

    public static CompletableFuture<RestoreResult> forceRestore(String arenaName, FillMode mode) {
        if (pluginInstance == null) return CompletableFuture.completedFuture(null);
        ArenaRegion arena = pluginInstance.getArena(arenaName);
        // An unknown arena yields an already completed failure result rather than null; only a
        // missing plugin instance produces a null result.
        if (arena == null)
            return CompletableFuture.completedFuture(new RestoreResult(arenaName, 0, 0, null, false));

        return pluginInstance.getRestoreManager().triggerRestore(arena, mode);
    }

    public static boolean abortRestore(String arenaName) {
        if (pluginInstance == null) return false;
        return pluginInstance.getRestoreManager().abortRestore(arenaName);
    }

    public static boolean isRestoring(String arenaName) {
        if (pluginInstance == null) return false;
        return pluginInstance.getRestoreManager().isRestoring(arenaName);
    }

    public static int getDirtyCount(String arenaName) {
        if (pluginInstance == null) return 0;
        return pluginInstance.getLiveDirtyMap().getDirtyCount(arenaName);
    }

    public static TickMonitor getTpsMonitor() {
        if (pluginInstance == null) return null;
        return pluginInstance.getTickMonitor();
    }
}
