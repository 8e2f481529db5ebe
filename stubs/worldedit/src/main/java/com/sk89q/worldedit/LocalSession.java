// Stand-in for WorldEdit's LocalSession: a player's cuboid selection, two corners in one world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

public class LocalSession {
    private World selectionWorld;
    private final BlockVector3[] corners = new BlockVector3[2];

    /** Host side: what //pos1 (index 0) and //pos2 (index 1) set; a corner in another world starts a new selection. */
    public void setCorner(int index, World world, BlockVector3 corner) {
        if (selectionWorld == null || !selectionWorld.getName().equals(world.getName())) {
            corners[0] = null;
            corners[1] = null;
        }
        selectionWorld = world;
        corners[index] = corner;
    }

    public World getSelectionWorld() { return selectionWorld; }

    public Region getSelection(World world) throws IncompleteRegionException {
        if (world == null || selectionWorld == null || !world.getName().equals(selectionWorld.getName())
                || corners[0] == null || corners[1] == null) {
            throw new IncompleteRegionException();
        }
        return new CuboidRegion(selectionWorld, corners[0], corners[1]);
    }
}
