/*
 * Plugin entry point that wires the restore modules together, loads arena boxes from arenas.yml,
 * and exposes creation, deletion and snapshot operations to the command and API classes. onEnable
 * builds the modules in dependency order, registers the listeners, then loads arenas and starts
 * the idle poller. Arenas live in a concurrent map keyed by name. Creating, loading and deleting
 * an arena also register or unregister it with LiveDirtyMap. Snapshots read blocks on the main
 * thread and write them off it.
 */
package com.drarelix.kaizerregen;

import com.drarelix.kaizerregen.command.RegenCommand;
import com.drarelix.kaizerregen.hook.WorldEditHook;
import com.drarelix.kaizerregen.util.AdventureUtil;
import com.drarelix.kaizerregen.util.BlockPosUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class KaizerRegen extends JavaPlugin {

    /**
     * IdleWindowPoller and LiveDirtyMap are handed arenas.values(), a live view of this map, so
     * arenas put or removed later show through it without re-wiring.
     */
    private final Map<String, ArenaRegion> arenas = new ConcurrentHashMap<>();
    private TickMonitor tickMonitor;
    private TpsBudgetGuard budgetGuard;
    private LiveDirtyMap liveDirtyMap;
    private SnapshotEngine snapshotEngine;
    private PlayerSafetyManager safetyManager;
    private ChunkForceLoadManager chunkManager;
    private RestoreManager restoreManager;
    private IdleWindowPoller idleWindowPoller;
    private WorldEditHook worldEditHook;
    
    private File arenasFile;
    private FileConfiguration arenasConfig;
    
    // Manual selection corners per player
    private final Map<UUID, Location> pos1Map = new HashMap<>();
    private final Map<UUID, Location> pos2Map = new HashMap<>();

    @Override
    public void onEnable() {
        // saveDefaultConfig writes config.yml only when it is absent, so the reads below see
        // either the user's file or the bundled defaults.
        saveDefaultConfig();
        loadArenasConfig();

        // Hooks
        if (Bukkit.getPluginManager().getPlugin("WorldEdit") != null || Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit") != null) {
            try {
                // Catching Throwable also covers linkage errors raised while loading the hook
                // class. On failure worldEditHook stays null and handleCreateSelection falls back
                // to the stored corners.
                this.worldEditHook = new WorldEditHook();
            } catch (Throwable t) {
                getLogger().warning("WorldEdit found but hook failed to load.");
            }
        }

        // Modules
        snapshotEngine = new SnapshotEngine(getDataFolder());
        // Each module takes the ones built before it, so this order can't be shuffled;
        // RestoreManager needs all of them.
        tickMonitor = new TickMonitor();
        budgetGuard = new TpsBudgetGuard(tickMonitor, getLogger(), getConfig());
        // The arena view is still empty here; arenas arrive later through loadArenasFromConfig,
        // which also calls registerArena for each one.
        liveDirtyMap = new LiveDirtyMap(arenas.values(), getLogger());
        
        boolean tpEnabled = getConfig().getBoolean("kaizer-arena.teleport-players", true);
        int yOffset = getConfig().getInt("kaizer-arena.teleport-y-offset", 4);
        safetyManager = new PlayerSafetyManager(tpEnabled, yOffset);
        chunkManager = new ChunkForceLoadManager();
        restoreManager = new RestoreManager(this, snapshotEngine, liveDirtyMap, safetyManager, budgetGuard, chunkManager, getLogger(), getConfig());
        idleWindowPoller = new IdleWindowPoller(this, arenas.values(), restoreManager, liveDirtyMap, budgetGuard, getLogger());

        // Events
        Bukkit.getPluginManager().registerEvents(tickMonitor, this);
        Bukkit.getPluginManager().registerEvents(liveDirtyMap, this);
        Bukkit.getPluginManager().registerEvents(restoreManager, this);

        // Commands
        getCommand("kaizerregen").setExecutor(new RegenCommand(this));

        // API
        KaizerRegenAPI.init(this);

        // Load Arenas
        loadArenasFromConfig();
        
        // Start Idle Poller
        idleWindowPoller.start(getConfig());

        getLogger().info("KaizerRegen v2 Enabled.");
    }

    @Override
    public void onDisable() {
        // The poller stops first, so no new restore can start while the running ones are aborted
        // below.
        if (idleWindowPoller != null) idleWindowPoller.stop();
        for (String arena : arenas.keySet()) {
            // Every arena gets an abort call whether or not it is restoring, and the result is
            // ignored.
            restoreManager.abortRestore(arena);
        }
        getLogger().info("KaizerRegen v2 Disabled.");
    }

    /**
     * Pushes the reloaded config.yml into the guard, the restore manager and the poller, whose
     * start cancels its old timer. It then rereads arenas.yml from disk and rebuilds the arena map
     * from it.
     */
    public void reloadAllConfigs() {
        reloadConfig();
        budgetGuard.loadConfig(getConfig());
        restoreManager.loadConfig(getConfig());
        idleWindowPoller.start(getConfig());
        loadArenasConfig();
        loadArenasFromConfig();
    }

    private void loadArenasConfig() {
        arenasFile = new File(getDataFolder(), "arenas.yml");
        if (!arenasFile.exists()) {
            // The existence check plus false for replace means a user's arenas.yml is never
            // overwritten by the bundled copy.
            saveResource("arenas.yml", false);
        }
        arenasConfig = YamlConfiguration.loadConfiguration(arenasFile);
    }

    /**
     * Every key under arenas becomes an ArenaRegion built from its stored bounds, plus an optional
     * mode and optional per-arena delays. A missing coordinate reads as 0 and a missing world
     * reads as null.
     */
    private void loadArenasFromConfig() {
        arenas.clear();
        if (arenasConfig.contains("arenas")) {
            ConfigurationSection sec = arenasConfig.getConfigurationSection("arenas");
            // contains is also true when arenas holds a plain value or a list;
            // getConfigurationSection then returns null and loading stops with an empty map.
            if (sec == null) return;
            for (String key : sec.getKeys(false)) {
                String path = "arenas." + key;
                String world = arenasConfig.getString(path + ".world");
                int minX = arenasConfig.getInt(path + ".minX");
                int minY = arenasConfig.getInt(path + ".minY");
                int minZ = arenasConfig.getInt(path + ".minZ");
                int maxX = arenasConfig.getInt(path + ".maxX");
                int maxY = arenasConfig.getInt(path + ".maxY");
                int maxZ = arenasConfig.getInt(path + ".maxZ");
                
                ArenaRegion region = new ArenaRegion(key, world, minX, minY, minZ, maxX, maxY, maxZ);
                if (arenasConfig.contains(path + ".mode")) {
                    // An unknown mode name is warned about and leaves the arena without a mode of
                    // its own, so the config default applies and the other arenas still load.
                    try {
                        region.setFillMode(FillMode.valueOf(arenasConfig.getString(path + ".mode")));
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Unknown mode for arena " + key + " in arenas.yml, using the config default.");
                    }
                }
                // Delay and drip settings are applied only when present; otherwise ArenaRegion's
                // own values stay.
                if (arenasConfig.contains(path + ".layerDelayTicks")) region.setLayerDelayTicks(arenasConfig.getInt(path + ".layerDelayTicks"));
                if (arenasConfig.contains(path + ".chunkDelayTicks")) region.setChunkDelayTicks(arenasConfig.getInt(path + ".chunkDelayTicks"));
                if (arenasConfig.contains(path + ".dripBlocksPerTick")) region.setDripBlocksPerTick(arenasConfig.getInt(path + ".dripBlocksPerTick"));
                arenas.put(key, region);
                // Registering here means dirty tracking covers each loaded arena from the moment
                // the map holds it.
                liveDirtyMap.registerArena(region);
            }
        }
    }

    /**
     * Writes bounds, mode and the two delay settings under arenas.<name>, then saves the whole
     * file. A null mode leaves any earlier mode key in place. dripBlocksPerTick is not written, so
     * whatever the file already holds for it stays. A failed save is only logged, and the
     * in-memory config keeps the change.
     */
    public void saveArenaToConfig(ArenaRegion region) {
        String path = "arenas." + region.getName();
        arenasConfig.set(path + ".world", region.getWorldName());
        arenasConfig.set(path + ".minX", region.getMinX());
        arenasConfig.set(path + ".minY", region.getMinY());
        arenasConfig.set(path + ".minZ", region.getMinZ());
        arenasConfig.set(path + ".maxX", region.getMaxX());
        arenasConfig.set(path + ".maxY", region.getMaxY());
        arenasConfig.set(path + ".maxZ", region.getMaxZ());
        if (region.getFillMode() != null) {
            arenasConfig.set(path + ".mode", region.getFillMode().name());
        }
        arenasConfig.set(path + ".layerDelayTicks", region.getLayerDelayTicks());
        arenasConfig.set(path + ".chunkDelayTicks", region.getChunkDelayTicks());
        try {
            arenasConfig.save(arenasFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save arenas.yml");
        }
    }

    public ArenaRegion getArena(String name) {
        return arenas.get(name);
    }

    public Collection<ArenaRegion> getArenas() {
        return arenas.values();
    }

    /**
     * Does nothing for an unknown name. Otherwise it drops dirty tracking and the snapshot, then
     * removes the arenas.yml section (setting a path to null deletes it) before saving.
     */
    public void deleteArena(String name) {
        ArenaRegion a = arenas.remove(name);
        if (a != null) {
            liveDirtyMap.unregisterArena(name);
            snapshotEngine.deleteSnapshot(a);
            arenasConfig.set("arenas." + name, null);
            try {
                arenasConfig.save(arenasFile);
            } catch (IOException e) {
                getLogger().severe("Failed to save arenas.yml");
            }
        }
    }

    // Uses the WorldEdit selection if available, otherwise the stored pos1/pos2 corners
    public boolean handleCreateSelection(Player player, String name) {
        Location loc1 = null;
        Location loc2 = null;
        
        if (worldEditHook != null && worldEditHook.isEnabled()) {
            // sel holds the two corners at indices 0 and 1; null means there is no usable
            // WorldEdit selection.
            Location[] sel = worldEditHook.getSelection(player);
            if (sel != null) {
                loc1 = sel[0];
                loc2 = sel[1];
            }
        }

        // If either WorldEdit corner is missing, both corners come from the stored positions, so
        // the two never mix sources.
        if (loc1 == null || loc2 == null) {
            loc1 = pos1Map.get(player.getUniqueId());
            loc2 = pos2Map.get(player.getUniqueId());
        }

        if (loc1 != null && loc2 != null) {
            if (!loc1.getWorld().equals(loc2.getWorld())) {
                player.sendMessage(AdventureUtil.error("Selection must be in the same world."));
                return false;
            }
            // The corners go in as given, in any order. The put below replaces any arena already
            // stored under this name.
            ArenaRegion region = new ArenaRegion(name, loc1.getWorld().getName(), loc1.getBlockX(), loc1.getBlockY(), loc1.getBlockZ(), loc2.getBlockX(), loc2.getBlockY(), loc2.getBlockZ());
            arenas.put(name, region);
            liveDirtyMap.registerArena(region);
            saveArenaToConfig(region);
            // Stored corners are cleared only after a successful create, so a failed attempt keeps
            // them for a retry.
            pos1Map.remove(player.getUniqueId());
            pos2Map.remove(player.getUniqueId());
            return true;
        }
        // Reached when a corner is missing. Unlike the different-world case, nothing has been sent
        // to the player yet.
        return false;
    }
    
    /**
     * Each call overwrites that player's earlier corner, and entries persist until a successful
     * create removes them.
     */
    public void setPos1(Player p, Location loc) { pos1Map.put(p.getUniqueId(), loc); }
    public void setPos2(Player p, Location loc) { pos2Map.put(p.getUniqueId(), loc); }

    /**
     * Captures every non-air block of the arena as a packed relative position plus a palette index
     * and hands the sorted list to SnapshotEngine. The work hops threads three times. An async
     * task looks up the world, a main-thread task reads the blocks and builds the palette, and a
     * second async task converts the list and saves it. If the world isn't loaded, the method
     * stops silently after the start message.
     */
    public void saveSnapshotAsync(ArenaRegion arena, CommandSender sender) {
        sender.sendMessage(AdventureUtil.info("Starting snapshot save for " + arena.getName() + " (Async)"));
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                List<BlockData> palette = new ArrayList<>();
                // Air always holds palette index 0, and because air blocks are skipped below, no
                // packed entry refers to it.
                palette.add(Bukkit.createBlockData(Material.AIR)); // idx 0
                List<Long> snapshotBlocks = new ArrayList<>();

                World world = Bukkit.getWorld(arena.getWorldName());
                if (world == null) return;

                // Blocks are read on the main thread; the snapshot is written asynchronously
                Bukkit.getScheduler().runTask(this, () -> {
                    // The bounds are inclusive and all reads happen in one main-thread tick; a
                    // 10×5×10 box reads 500 blocks.
                    for (int x = arena.getMinX(); x <= arena.getMaxX(); x++) {
                        for (int y = arena.getMinY(); y <= arena.getMaxY(); y++) {
                            for (int z = arena.getMinZ(); z <= arena.getMaxZ(); z++) {
                                Block b = world.getBlockAt(x, y, z);
                                if (b.getType().isAir()) continue;
                                
                                BlockData data = b.getBlockData();
                                // indexOf matches BlockData by equals, so blocks with identical
                                // state share one entry. The first distinct state found gets index
                                // 1.
                                int pIdx = palette.indexOf(data);
                                if (pIdx == -1) {
                                    palette.add(data);
                                    pIdx = palette.size() - 1;
                                }
                                
                                // Positions are stored relative to the minimum corner; for
                                // example, world x=105 in an arena with minX=100 packs as 5.
                                int relX = x - arena.getMinX();
                                int relY = y - arena.getMinY();
                                int relZ = z - arena.getMinZ();
                                snapshotBlocks.add(BlockPosUtil.pack(relX, relY, relZ, pIdx));
                            }
                        }
                    }
                    
                    // Sort by the packed position bits, ignoring the palette index
                    snapshotBlocks.sort((a, b) -> {
                        long posA = a & 0xFFFFFFFFFL;
                        long posB = b & 0xFFFFFFFFFL;
                        return Long.compare(posA, posB);
                    });
                    
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        try {
                            // The sorted boxed list is unboxed into the long array that
                            // saveSnapshot takes.
                            long[] prim = new long[snapshotBlocks.size()];
                            for (int i = 0; i < snapshotBlocks.size(); i++) prim[i] = snapshotBlocks.get(i);
                            snapshotEngine.saveSnapshot(arena, prim, palette);
                            // The dirty set is cleared only after saveSnapshot returns without
                            // throwing; on failure it is left as it was.
                            liveDirtyMap.clear(arena.getName());
                            sender.sendMessage(AdventureUtil.success("Snapshot saved for " + arena.getName() + " with " + prim.length + " blocks."));
                        } catch (Exception e) {
                            sender.sendMessage(AdventureUtil.error("Failed to save snapshot."));
                        }
                    });
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public TickMonitor getTickMonitor() { return tickMonitor; }
    public LiveDirtyMap getLiveDirtyMap() { return liveDirtyMap; }
    public RestoreManager getRestoreManager() { return restoreManager; }
}
