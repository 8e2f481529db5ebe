// Stand-in for WorldEdit's BukkitAdapter: converts between Bukkit's and WorldEdit's worlds.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static org.bukkit.World adapt(World world) { return Bukkit.getWorld(world.getName()); }

    public static World adapt(org.bukkit.World world) { return world::getName; }
}
