// Stand-in for Bukkit's World: blocks held in memory, all air until set, and force-loaded chunks.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public class World {
    private static final BlockData AIR = new BlockData(Material.AIR, "");
    private final String name;
    private final Server server;
    private final Map<List<Integer>, BlockData> blocks = new ConcurrentHashMap<>();
    private final Set<List<Integer>> forceLoaded = ConcurrentHashMap.newKeySet();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    public void setChunkForceLoaded(int x, int z, boolean forced) {
        if (forced) forceLoaded.add(List.of(x, z)); else forceLoaded.remove(List.of(x, z));
    }

    public boolean isChunkForceLoaded(int x, int z) { return forceLoaded.contains(List.of(x, z)); }

    /** Host side: the force-loaded chunks as "(x, z)", sorted. */
    public Set<String> getForceLoadedChunks() {
        // Bukkit returns Chunk objects here; this returns sorted text.
        return forceLoaded.stream().map(c -> "(" + c.get(0) + ", " + c.get(1) + ")").collect(Collectors.toCollection(TreeSet::new));
    }

    /** Host side: what Block reads and writes. */
    public BlockData getData(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), AIR); }

    public void setData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) blocks.remove(List.of(x, y, z)); else blocks.put(List.of(x, y, z), data);
    }

    @Override
    public String toString() { return name; }
}
