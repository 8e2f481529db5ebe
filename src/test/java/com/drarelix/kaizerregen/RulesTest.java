/*
 * Checks the units the restore jobs rely on, apart from the server: the sort orders of the
 * dirty-block queue, the 12-bit packing of positions and palette index, the snapshot file round
 * trip, and the TPS readings and guard actions. Tick timing is faked by calling the monitor's
 * start and end hooks around a sleep.
 */
package com.drarelix.kaizerregen;

import static com.drarelix.kaizerregen.util.BlockPosUtil.pack;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.drarelix.kaizerregen.util.BlockPosUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the restore jobs rest on: queue orders, packing, snapshot files and the TPS readings. */
class RulesTest {
    @TempDir
    Path dir;

    /**
     * Arguments are x, y, z and palette index: A is x17 y1 z0, B x3 y0 z20, C x2 y0 z1, D x20 y0
     * z0.
     */
    static final long A = pack(17, 1, 0, 0), B = pack(3, 0, 20, 0), C = pack(2, 0, 1, 0), D = pack(20, 0, 0, 0);

    static List<Long> drain(DirtyBlockQueue queue) {
        List<Long> order = new ArrayList<>();
        while (!queue.isEmpty()) order.add(queue.poll());
        return order;
    }

    static DirtyBlockQueue queue() {
        DirtyBlockQueue queue = new DirtyBlockQueue(1);
        for (long packed : new long[]{A, B, C, D}) queue.add(packed);
        return queue;
    }

    @Test
    void queueOrdersByLayerAndColumnByColumnDistanceAndByRings() {
        DirtyBlockQueue layers = queue();
        layers.sortByYAndChunk();
        // Layer y 0 comes first, with A on y 1 last; within y 0 the columns run C (0,0), B (0,1),
        // D (1,0).
        assertEquals(List.of(C, B, D, A), drain(layers));
        // The total keeps counting everything added even after the queue is drained.
        assertEquals(4, layers.getTotalSize());
        DirtyBlockQueue columns = queue();
        columns.sortByChunkDistance(1, 0);
        // D and A share column (1,0), which is distance zero; C's column (0,0) comes next and B's
        // (0,1) last.
        assertEquals(List.of(D, A, C, B), drain(columns));
        DirtyBlockQueue rings = queue();
        rings.sortByYAndWaveDistance(2, 1);
        // On y 0, C stands on the center; D is 18 in x and 1 in z away, B 1 in x and 19 in z, so D
        // comes first; A on y 1 follows.
        assertEquals(List.of(C, D, B, A), drain(rings));
    }

    @Test
    void packingKeepsTwelveBitsEach() {
        // 4095 is the largest 12-bit value, so each field is at its maximum.
        long packed = pack(4095, 4095, 1, 4095);
        assertEquals(4095, BlockPosUtil.getXRel(packed));
        assertEquals(4095, BlockPosUtil.getYRel(packed));
        assertEquals(1, BlockPosUtil.getZRel(packed));
        assertEquals(4095, BlockPosUtil.getPaletteIndex(packed));
        // Four 12-bit fields use 48 bits, so the top 16 stay zero.
        assertEquals(0, packed >>> 48);
        // -1 keeps only its low 12 bits, which reads back as 4095.
        assertEquals(4095, BlockPosUtil.getXRel(pack(-1, 0, 0, 0)));
    }

    @Test
    void snapshotFileRoundTrip() throws Exception {
        SnapshotEngine engine = new SnapshotEngine(dir.toFile());
        ArenaRegion arena = new ArenaRegion("r", "world", 1, 1, 1, 0, 0, 0);
        List<BlockData> palette = List.of(Bukkit.createBlockData(Material.AIR), Bukkit.createBlockData("oak_stairs[facing=north]"));
        // Both blocks point at palette index 1, the stairs, whose block state must survive the
        // round trip.
        long[] blocks = {pack(0, 0, 1, 1), pack(1, 1, 0, 1)};
        engine.saveSnapshot(arena, blocks, palette);
        SnapshotView view = engine.loadSnapshot(arena);
        assertEquals(palette, view.getPalette());
        assertArrayEquals(blocks, view.getBlocks());
        assertTrue(Files.readString(dir.resolve("snapshots/r.meta.json")).contains("\"blockCount\": 2"));
        engine.deleteSnapshot(arena);
        // After deletion, loading gives null rather than an empty view.
        assertNull(engine.loadSnapshot(arena));
    }

    /**
     * Simulates one server tick that lasts about the given number of milliseconds.
     */
    static void tickOf(TickMonitor monitor, long ms) throws InterruptedException {
        monitor.onTickStart(null);
        Thread.sleep(ms);
        monitor.onTickEnd(null);
    }

    @Test
    void budgetGuardActionsFollowTheRollingTps() throws Exception {
        TickMonitor monitor = new TickMonitor();
        // The configuration is empty, so the guard applies its own default thresholds.
        TpsBudgetGuard guard = new TpsBudgetGuard(monitor, Logger.getLogger("test"), new YamlConfiguration());
        // Each tick adds to the rolling window, so every evaluation reflects all the ticks so far,
        // not just the last one.
        tickOf(monitor, 0);
        assertEquals(TpsBudgetGuard.Action.HIGH_IDLE, guard.evaluate());
        tickOf(monitor, 25);
        assertEquals(TpsBudgetGuard.Action.NORMAL, guard.evaluate());
        assertTrue(guard.canTriggerIdleWindow());
        tickOf(monitor, 150);
        assertEquals(TpsBudgetGuard.Action.SOFT_PAUSE, guard.evaluate());
        tickOf(monitor, 200);
        assertEquals(TpsBudgetGuard.Action.EMERGENCY_PAUSE, guard.evaluate());
        assertFalse(guard.canTriggerIdleWindow());
    }

    @Test
    void fiveSecondWindowForgetsWhatTheTwentySecondOneKeeps() throws Exception {
        TickMonitor monitor = new TickMonitor();
        // One tick of 5.1 seconds, followed by 100 instant ticks, falls outside the 5-second
        // window but stays inside the 20-second one.
        tickOf(monitor, 5100);
        for (int i = 0; i < 100; i++) tickOf(monitor, 0);
        assertEquals(20.0, monitor.getRollingTps5s());
        assertTrue(monitor.getRollingTps20s() < 20.0);
    }
}
