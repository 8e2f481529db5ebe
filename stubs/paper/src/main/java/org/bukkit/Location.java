// Stand-in for Bukkit's Location: a world and a position.
package org.bukkit;

/**
 * Unlike Bukkit's Location, equals and hashCode are not overridden, so two equal positions compare
 * unequal.
 */
public class Location implements Cloneable {
    private World world;
    private double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public void setY(double y) { this.y = y; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public Location clone() { return new Location(world, x, y, z); }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
