// Stand-in for Bukkit's Player: a name, position, game mode, op flag and effects; what it is sent is printed.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;

public class Player implements CommandSender {
    private final UUID uuid;
    private final String name;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private final List<PotionEffect> effects = new ArrayList<>();

    public Player(String name, Location location) {
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }
    @Override
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public List<PotionEffect> getActivePotionEffects() { return effects; }

    public boolean teleport(Location to) {
        this.location = to.clone();
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.removeIf(e -> e.getType() == effect.getType());
        return effects.add(effect);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check here, even for a permission whose default is false, which a
        // Bukkit op would fail; no permission attachments are consulted.
        return op || Bukkit.getPluginManager().isDefaultForNonOps(permission);
    }

    @Override
    public void sendMessage(Component message) { Bukkit.getServer().print("[to " + name + "] " + Bukkit.getServer().plain(message)); }

    @Override
    public void sendActionBar(Component message) { Bukkit.getServer().print("[action bar to " + name + "] " + Bukkit.getServer().plain(message)); }
}
