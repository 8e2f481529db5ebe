/*
 * Keeps a named cuboid in one world with optional per-arena restore overrides. The constructor
 * sorts the two corners into min and max, so the containment checks and the center getters can
 * assume min ≤ max on every axis.
 */
package com.drarelix.kaizerregen;

import org.bukkit.Location;

/**
 * A named cuboid in one world, bounds inclusive. The per-arena settings are null until set, so
 * callers fall back to the config.
 */
public class ArenaRegion {
    private final String name;
    private final String worldName;
    private final int minX, minY, minZ;
    private final int maxX, maxY, maxZ;

    private FillMode fillMode;
    private Integer layerDelayTicks;
    private Integer chunkDelayTicks;
    private Integer dripBlocksPerTick;

    /**
     * The two corners may come in any order, e.g. a player's pos1 may be the larger one.
     */
    public ArenaRegion(String name, String worldName, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.name = name;
        this.worldName = worldName;
        // Each axis is sorted on its own, e.g. corners (10,70,-5) and (2,64,3) give min (2,64,-5)
        // and max (10,70,3).
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public String getName() { return name; }
    public String getWorldName() { return worldName; }
    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }
    /**
     * Integer division truncates toward zero, so min -5 and max 0 give -2, not -3.
     */
    public int getCenterX() { return (minX + maxX) / 2; }
    public int getCenterZ() { return (minZ + maxZ) / 2; }

    public boolean contains(Location loc) {
        // A location whose world is unloaded or missing counts as outside, and worlds are matched
        // by name only.
        return loc.getWorld() != null && loc.getWorld().getName().equals(worldName)
                && contains(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Both ends are inclusive, so a region with minX equal to maxX is still one block wide.
     */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public FillMode getFillMode() { return fillMode; }
    public void setFillMode(FillMode fillMode) { this.fillMode = fillMode; }
    public Integer getLayerDelayTicks() { return layerDelayTicks; }
    public void setLayerDelayTicks(Integer layerDelayTicks) { this.layerDelayTicks = layerDelayTicks; }
    public Integer getChunkDelayTicks() { return chunkDelayTicks; }
    public void setChunkDelayTicks(Integer chunkDelayTicks) { this.chunkDelayTicks = chunkDelayTicks; }
    public Integer getDripBlocksPerTick() { return dripBlocksPerTick; }
    public void setDripBlocksPerTick(Integer dripBlocksPerTick) { this.dripBlocksPerTick = dripBlocksPerTick; }
}
