/*
 * Records, per registered arena, which blocks have changed since they were last cleared. Each
 * change is stored under its position relative to the arena's minimum corner. The MONITOR handlers
 * skip cancelled events and send each affected block to trackBlock. trackBlock tests the block
 * against every arena in the shared collection, but it records the block only for arenas that
 * registerArena has set up. RestoreManager reads these maps from an asynchronous task. It uses
 * only their keys, and it clears an arena's map through clear once a restore completes.
 */
package com.drarelix.kaizerregen;

import com.drarelix.kaizerregen.util.BlockPosUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

public class LiveDirtyMap implements Listener {

    /**
     * Outer key is the arena name. Both levels are concurrent maps because events write them on
     * the main thread while a restore task reads them from another thread.
     */
    private final Map<String, Map<Long, BlockData>> arenaDirtyMaps = new ConcurrentHashMap<>();
    /** Epoch milliseconds of each arena's last tracked change. */
    private final Map<String, Long> lastChangeMillis = new ConcurrentHashMap<>();
    private final Collection<ArenaRegion> arenas;
    private final Logger logger;
    /**
     * Once an arena reaches this many entries, RestoreManager stops using the tracked positions
     * and queues every snapshot block instead.
     */
    public static final int OVERFLOW_THRESHOLD = 50_000;

    public LiveDirtyMap(Collection<ArenaRegion> arenas, Logger logger) {
        this.arenas = arenas;
        this.logger = logger;
    }

    public void registerArena(ArenaRegion arena) {
        // Registering an arena again keeps its existing entries rather than replacing them.
        arenaDirtyMaps.putIfAbsent(arena.getName(), new ConcurrentHashMap<>());
    }

    public void unregisterArena(String name) {
        arenaDirtyMaps.remove(name);
    }

    /**
     * Unknown names are ignored, and a known arena stays registered with an empty map.
     */
    public void clear(String name) {
        Map<Long, BlockData> map = arenaDirtyMaps.get(name);
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Returns the live stored map, so later events still show through it; it is null for an arena
     * that was never registered or has been unregistered.
     */
    public Map<Long, BlockData> getDirtyBlocks(String name) {
        return arenaDirtyMaps.get(name);
    }

    /**
     * Arenas with no recorded change report 0.
     */
    public long getLastChangeMillis(String name) {
        return lastChangeMillis.getOrDefault(name, 0L);
    }

    public int getDirtyCount(String name) {
        Map<Long, BlockData> map = arenaDirtyMaps.get(name);
        return map == null ? 0 : map.size();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        trackBlock(event.getBlock(), event.getBlock().getBlockData());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        trackBlock(event.getBlock(), event.getBlock().getBlockData());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block b : event.blockList()) {
            trackBlock(b, b.getBlockData());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block b : event.blockList()) {
            trackBlock(b, b.getBlockData());
        }
    }

    /**
     * A block inside overlapping arenas is recorded once in each of them. Arenas that contain the
     * block but are not registered are skipped.
     */
    private void trackBlock(Block block, BlockData data) {
        Location loc = block.getLocation();

        for (ArenaRegion arena : arenas) {
            if (arena.contains(loc)) {
                Map<Long, BlockData> dirtyMap = arenaDirtyMaps.get(arena.getName());
                if (dirtyMap != null) {
                    // Offsets start at the arena's minimum corner: a block at x 105 in an arena
                    // whose minX is 100 is packed with x 5.
                    long packedPos = BlockPosUtil.pack(
                        block.getX() - arena.getMinX(),
                        block.getY() - arena.getMinY(),
                        block.getZ() - arena.getMinZ(),
                        0
                    );
                    // A second change at the same spot overwrites the stored data, so the entry
                    // count grows only with distinct positions.
                    dirtyMap.put(packedPos, data);
                    lastChangeMillis.put(arena.getName(), System.currentTimeMillis());
                    
                    // Equality rather than greater-or-equal makes the warning fire once, when the
                    // map first reaches the limit, and fire again only if the map is cleared and
                    // fills up once more.
                    if (dirtyMap.size() == OVERFLOW_THRESHOLD) {
                        logger.warning("Arena '" + arena.getName() + "' has reached " + OVERFLOW_THRESHOLD + " dirty blocks. Overflow threshold reached. Next restore will fallback to full chunk scan.");
                    }
                }
            }
        }
    }
}
