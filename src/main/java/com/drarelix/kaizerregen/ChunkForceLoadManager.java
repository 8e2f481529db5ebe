/*
 * Force-loads chunks of a world once each and records their packed keys, so unloadAll can release
 * every chunk it loaded and then forget them.
 */
package com.drarelix.kaizerregen;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.World;

public class ChunkForceLoadManager {
    private final Set<Long> forceLoadedChunks = new HashSet<>();

    public void forceLoad(World world, int cx, int cz) {
        long key = getChunkKey(cx, cz);
        if (!forceLoadedChunks.contains(key)) {
            world.setChunkForceLoaded(cx, cz, true);
            forceLoadedChunks.add(key);
        }
    }

    public void unloadAll(World world) {
        for (long key : forceLoadedChunks) {
            int cx = (int) (key & 0xFFFFFFFFL);
            int cz = (int) (key >> 32);
            world.setChunkForceLoaded(cx, cz, false);
        }
        forceLoadedChunks.clear();
    }

    public static long getChunkKey(int x, int z) {
        // x fills the low 32 bits and z the high 32; e.g. x=-1, z=2 gives 0x2FFFFFFFF, which
        // unloadAll masks and shifts back to -1 and 2.
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }
}
