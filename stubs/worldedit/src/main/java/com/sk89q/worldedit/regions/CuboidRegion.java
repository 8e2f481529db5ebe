// Stand-in for WorldEdit's CuboidRegion: the box between two corners, given in any order.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public class CuboidRegion implements Region {
    private final World world;
    private final BlockVector3 pos1;
    private final BlockVector3 pos2;

    /**
     * Null corners pass here and fail only later, unlike WorldEdit, which rejects them at
     * construction.
     */
    public CuboidRegion(World world, BlockVector3 pos1, BlockVector3 pos2) {
        this.world = world;
        this.pos1 = pos1;
        this.pos2 = pos2;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return BlockVector3.at(Math.min(pos1.x(), pos2.x()), Math.min(pos1.y(), pos2.y()), Math.min(pos1.z(), pos2.z()));
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return BlockVector3.at(Math.max(pos1.x(), pos2.x()), Math.max(pos1.y(), pos2.y()), Math.max(pos1.z(), pos2.z()));
    }

    @Override
    public World getWorld() { return world; }
}
