package com.drarelix.kaizerregen;

import java.util.List;

import org.bukkit.block.data.BlockData;

/**
 * Holds a loaded snapshot: the arena, the palette in file order, and the packed block entries in
 * file order.
 */
public class SnapshotView {

    private final ArenaRegion arena;
    private final List<BlockData> palette;
    private final long[] blocks;

    public SnapshotView(ArenaRegion arena, List<BlockData> palette, long[] blocks) {
        this.arena = arena;
        this.palette = palette;
        this.blocks = blocks;
    }

    public ArenaRegion getArena() {
        return arena;
    }

    public List<BlockData> getPalette() {
        return palette;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public long[] getBlocks() {
        return blocks;
    }

    public int getBlockCount() {
        return blocks.length;
    }
}
