// Stand-in for Paper's Bukkit class: static access to the one running stand-in server.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static void setServer(Server s) { server = s; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static World getWorld(String name) { return name == null ? null : server.getWorld(name); }

    public static BlockData createBlockData(Material material) {
        // The block gets empty state text here, while Bukkit fills in the material's default
        // states.
        return new BlockData(material, "");
    }

    /** Accepts "minecraft:stone", "stone" and "oak_stairs[facing=north]"; an unknown material throws. */
    public static BlockData createBlockData(String data) {
        String s = data.trim();
        int bracket = s.indexOf('[');
        String id = bracket < 0 ? s : s.substring(0, bracket);
        // The state text is kept as written, unchecked, unlike Bukkit, which parses it and rejects
        // an unknown property.
        String states = bracket < 0 ? "" : s.substring(bracket);
        if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
        Material material;
        try {
            material = Material.valueOf(id.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown block: " + data);
        }
        return new BlockData(material, states);
    }
}
