/*
 * Moves survival and adventure players up and out of an arena while it is rebuilt. Each move keeps
 * the player's X and Z, applies a short slow fall, and shows an action-bar notice. Every entry
 * point does nothing when the manager is disabled or the arena's world is not loaded. secureLayer
 * lifts each player at most once until clearPassTracker empties its set; secureChunk and
 * secureEntireArena do not consult that set.
 */
package com.drarelix.kaizerregen;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerSafetyManager {

    private final boolean enabled;
    private final int yOffset;
    /**
     * UUIDs already lifted by secureLayer in the current pass; only clearPassTracker empties it.
     */
    private final Set<UUID> perLayerTeleported = new HashSet<>();

    public PlayerSafetyManager(boolean enabled, int yOffset) {
        this.enabled = enabled;
        this.yOffset = yOffset;
    }

    public void clearPassTracker() {
        perLayerTeleported.clear();
    }

    /**
     * Lifts players to a fixed height above the highest changed block rather than just above the
     * layer being filled.
     */
    public void secureLayer(ArenaRegion arena, int targetY, int highestDirtyY) {
        if (!enabled) return;
        World world = Bukkit.getWorld(arena.getWorldName());
        if (world == null) return;

        for (Player p : world.getPlayers()) {
            if (perLayerTeleported.contains(p.getUniqueId()) || 
                p.getGameMode() == GameMode.SPECTATOR || 
                p.getGameMode() == GameMode.CREATIVE) {
                continue;
            }

            Location loc = p.getLocation();
            if (!arena.contains(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
                continue;
            }

            // A player standing at most one block above the layer is lifted: with targetY 64, feet
            // at Y 65 or lower trigger a teleport, Y 66 does not.
            if (loc.getBlockY() <= targetY + 1) {
                teleportPlayerSafely(p, highestDirtyY + yOffset);
                perLayerTeleported.add(p.getUniqueId());
            }
        }
    }

    public void secureChunk(ArenaRegion arena, int cx, int cz) {
        if (!enabled) return;
        World world = Bukkit.getWorld(arena.getWorldName());
        if (world == null) return;

        for (Player p : world.getPlayers()) {
            if (p.getGameMode() == GameMode.SPECTATOR || p.getGameMode() == GameMode.CREATIVE) continue;

            Location loc = p.getLocation();
            // Columns are 16 blocks wide from the arena's min corner, as the fill queue groups
            // them: minX 8 and x 20 give column 0.
            if ((loc.getBlockX() - arena.getMinX()) >> 4 == cx && (loc.getBlockZ() - arena.getMinZ()) >> 4 == cz) {
                // The column test alone matches every height and can match spots beyond the
                // arena's corners, so the full bounds check is still needed.
                if (arena.contains(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
                    teleportPlayerSafely(p, arena.getMaxY() + yOffset);
                }
            }
        }
    }

    /**
     * Lifts every eligible player inside the arena to a height above its top, whatever part is
     * being filled.
     */
    public void secureEntireArena(ArenaRegion arena) {
        if (!enabled) return;
        World world = Bukkit.getWorld(arena.getWorldName());
        if (world == null) return;

        for (Player p : world.getPlayers()) {
            if (p.getGameMode() == GameMode.SPECTATOR || p.getGameMode() == GameMode.CREATIVE) continue;

            Location loc = p.getLocation();
            if (arena.contains(loc)) {
                teleportPlayerSafely(p, arena.getMaxY() + yOffset);
            }
        }
    }

    /**
     * Only Y changes; X, Z and facing come from the player's current location. The slow-fall
     * effect lasts 60 ticks at the lowest level, shows its icon, and hides its particles.
     */
    private void teleportPlayerSafely(Player p, int safeY) {
        Location loc = p.getLocation();
        loc.setY(safeY);
        p.teleport(loc);
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0, false, false, true));
        p.sendActionBar(Component.text("⬆ Arena rebuilding — stay clear!", NamedTextColor.YELLOW));
    }
}
