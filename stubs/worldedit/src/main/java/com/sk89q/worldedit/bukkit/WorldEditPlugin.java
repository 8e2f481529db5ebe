// Stand-in for WorldEdit's Bukkit plug-in: a session per player, and //pos1 and //pos2 at the player's position.
package com.sk89q.worldedit.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.math.BlockVector3;

public class WorldEditPlugin extends JavaPlugin implements CommandExecutor {
    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("/pos1").setExecutor(this);
        getCommand("/pos2").setExecutor(this);
    }

    public LocalSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new LocalSession());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command must be used by a player."));
            return true;
        }
        int index = command.getName().equals("/pos1") ? 0 : 1;
        // Arguments are ignored and the player's block position is always used, while WorldEdit's
        // //pos1 and //pos2 also accept explicit coordinates.
        Location loc = player.getLocation();
        BlockVector3 corner = BlockVector3.at(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        getSession(player).setCorner(index, BukkitAdapter.adapt(loc.getWorld()), corner);
        player.sendMessage(Component.text((index == 0 ? "First" : "Second") + " position set to " + corner + "."));
        return true;
    }
}
