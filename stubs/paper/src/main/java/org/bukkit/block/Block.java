// Stand-in for Bukkit's Block: one position in a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return getBlockData().getMaterial(); }
    public BlockData getBlockData() { return world.getData(x, y, z); }
    /**
     * applyPhysics is ignored and no neighbours update, unlike Bukkit.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
