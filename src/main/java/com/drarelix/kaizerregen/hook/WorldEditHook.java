package com.drarelix.kaizerregen.hook;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads a player's cuboid selection through the WorldEdit 7 API, which FastAsyncWorldEdit provides
 * too. The constructor touches WorldEdit's classes, so it fails when they are missing.
 */
public class WorldEditHook {
    private final WorldEditPlugin worldEdit;

    public WorldEditHook() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (plugin == null) plugin = Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit");
        this.worldEdit = (WorldEditPlugin) plugin;
    }

    public boolean isEnabled() {
        return worldEdit != null && worldEdit.isEnabled();
    }

    /**
     * Returns the min and max corners of the selection in its world, or null when the player has
     * no complete selection.
     */
    public Location[] getSelection(Player player) {
        LocalSession session = worldEdit.getSession(player);
        try {
            Region region = session.getSelection(session.getSelectionWorld());
            World world = BukkitAdapter.adapt(region.getWorld());
            BlockVector3 min = region.getMinimumPoint();
            BlockVector3 max = region.getMaximumPoint();
            return new Location[]{
                    new Location(world, min.getX(), min.getY(), min.getZ()),
                    new Location(world, max.getX(), max.getY(), max.getZ())
            };
        } catch (IncompleteRegionException e) {
            return null;
        }
    }
}
