/*
 * Runs restores through commands and the API and checks block states, the status text and results.
 * The tests cover tracked and full-snapshot restores, how the fill mode is chosen, each mode's
 * pace and repeatability, aborts, the dry run, and API futures. Arenas span y 64 to 65 as set up
 * by the shared helper.
 */
package com.drarelix.kaizerregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.drarelix.kaizerregen.events.ArenaRestoreStartEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 8-18 and 26: restores in each mode, the dry run, status and abort, and the API. */
class RestoreJobsTest extends StandInTest {

    @Test
    void restorePutsBackTrackedChangesOrScansTheSnapshot() {
        arena("a", 0, 0, 4, 4);
        // The snapshot records air at 3,65,3, so dirt placed there later is cleared back to air.
        run("setblock 3 65 3 air", "arena save a");
        tick(3);
        for (int i = 0; i < 2; i++) {
            run("break Alex 1 64 1", "place Alex 3 65 3 dirt", "arena restore a");
            assertTrue(tick(3).contains("Restore finished."));
            assertEquals("minecraft:stone", block(1, 64, 1));
            assertEquals("minecraft:air", block(3, 65, 3));
            // Only tracked positions are touched, and an unchanged block stays stone.
            assertEquals("minecraft:stone", block(0, 64, 0));
            assertTrue(run("arena diff a").contains("has 0 dirty"));
        }
        // Nothing tracked: every snapshot block is queued, so a block where the snapshot had air stays.
        run("setblock 1 64 1 air", "setblock 3 65 3 dirt", "arena restore a");
        tick(3);
        assertEquals("minecraft:stone", block(1, 64, 1));
        assertEquals("minecraft:dirt", block(3, 65, 3));
        // Alex stands at 0,100,0, so arena b is one block with no snapshot saved.
        String out = run("execute as Alex run arena pos1", "execute as Alex run arena pos2", "execute as Alex run arena create b", "arena restore b");
        assertTrue((out + tick(2)).contains("No snapshot found for arena b"));
    }

    @Test
    void modeIsGivenThenArenasThenConfigDefault() throws Exception {
        // A default that is no constant name reads as BURST_IDLE.
        configure("BURST_IDLE", "burst_idle");
        run("arena reload");
        List<FillMode> modes = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onStart(ArenaRestoreStartEvent event) { modes.add(event.getFillMode()); }
        }, plugin());
        arena("a", 0, 0, 4, 4);
        // The setmode line also breaks a block first, but starts no restore, so three modes are
        // recorded from four lines.
        for (String line : new String[]{"arena restore a", "arena setmode a spiral", "arena restore a", "arena restore a slow_drip"}) {
            run("break Alex 1 64 1", line);
            tick(15);
        }
        assertEquals(List.of(FillMode.BURST_IDLE, FillMode.SPIRAL, FillMode.SLOW_DRIP), modes);
    }

    @ParameterizedTest
    @EnumSource(FillMode.class)
    void eachModeRestoresTwiceInARow(FillMode mode) {
        arena("a", 0, 0, 20, 20);
        for (int i = 0; i < 2; i++) {
            run("break Alex 1 64 1", "break Alex 17 65 17", "arena restore a " + mode);
            assertTrue(tick(60).contains("Restore finished."));
            // ASYNC_PREVIEW reports the restore finished but places nothing, so both dirty blocks
            // remain.
            boolean placed = mode != FillMode.ASYNC_PREVIEW;
            assertEquals(placed ? "minecraft:stone" : "minecraft:air", block(17, 65, 17));
            assertTrue(run("arena diff a", "arena status a").contains("has " + (placed ? 0 : 2) + " dirty"));
            assertFalse(KaizerRegenAPI.isRestoring("a"));
        }
    }

    /** After the first fill step of a full scan of 1536 blocks (48 x 16, two layers). */
    @ParameterizedTest
    @CsvSource({"INSTANT,768", "LAYER_BY_LAYER,768", "LAYER_WAVE,1535", "CHUNK_BY_CHUNK,1024", "SPIRAL,1024", "SLOW_DRIP,1527", "BURST_IDLE,1486"})
    void eachModeFillsAtItsPace(FillMode mode, int remaining) {
        arena("a", 0, 0, 47, 15);
        run("fill 0 64 0 47 65 15 dirt", "arena restore a " + mode);
        tick(2);
        assertTrue(run("arena status a").contains("Remaining: " + remaining + "/1536"));
    }

    @Test
    void instantFallbackStopsOnAbort() {
        arena("a", 0, 0, 20, 20);
        run("fill 0 64 0 20 65 20 dirt", "arena restore a INSTANT");
        tick(2);
        // Even INSTANT places this 882-block arena in steps: layer 64 is stone after two ticks,
        // and the abort leaves layer 65 dirt.
        assertEquals("minecraft:stone", block(0, 64, 0));
        assertTrue(run("arena abort a").contains("Restore aborted."));
        tick(40);
        assertEquals("minecraft:dirt", block(0, 65, 0));
    }

    @Test
    void dryRunLogsAndChangesNothing() {
        arena("a", 0, 0, 20, 20);
        run("break Alex 1 64 1", "break Alex 17 65 17");
        assertTrue(run("arena test a").contains("Running dry-run... check console."));
        // Position 1,1 lies in chunk (0,0) and 17,17 in chunk (1,1), on y 64 and 65 respectively.
        assertTrue(tick(2).contains("DRY RUN a: 2 blocks across 2 chunks, 2 layers, estimated fill time ~0.0 seconds"));
        assertEquals("minecraft:air", block(1, 64, 1));
        assertTrue(run("arena diff a", "arena status a").contains("has 2 dirty"));
        assertFalse(KaizerRegenAPI.isRestoring("a"));
    }

    @Test
    void statusResetAbortAndTps() {
        arena("a", 0, 0, 20, 20);
        run("fill 0 64 0 20 65 20 dirt", "arena restore a LAYER_BY_LAYER");
        tick(2);
        String out = run("arena status a", "arena tps");
        // One of the two 441-block layers is done after two ticks.
        assertTrue(out.contains("Remaining: 441/882, Paused: false"));
        assertTrue(out.contains("TPS (5s): 20.00 | TPS (20s): 20.00") && out.contains("Active: a - Mode:"));
        // A block already placed is changed, to show that the reset scans it again.
        run("setblock 0 64 0 dirt");
        // reset restarts without a mode, so the config default BURST_IDLE places 50 blocks a tick.
        assertTrue(run("arena reset a").contains("Restore aborted."));
        tick(2);
        assertEquals("minecraft:stone", block(0, 64, 0));
        // 882 − 50 = 832, and 0,64,0 is stone again.
        assertTrue(run("arena status a").contains("Remaining: 832/882"));
        run("arena abort a");
        tick(40);
        assertEquals("minecraft:dirt", block(0, 65, 0));
        assertTrue(run("arena status a").contains("Arena is not currently restoring."));
    }

    @Test
    void apiForceRestoreCompletesWithTheResult() {
        arena("a", 0, 0, 4, 4);
        run("break Alex 1 64 1");
        var future = KaizerRegenAPI.forceRestore("a", FillMode.INSTANT);
        tick(3);
        KaizerRegenAPI.RestoreResult result = future.getNow(null);
        assertEquals("a", result.arenaName());
        assertEquals(1, result.dirtyBlockCount());
        assertTrue(result.success() && result.elapsedMs() >= 0);
        assertEquals(0, KaizerRegenAPI.getDirtyCount("a"));
        // Of two triggers in one tick, the first runs and the second is refused.
        run("break Alex 1 64 1");
        var kept = KaizerRegenAPI.forceRestore("a", null);
        var refused = KaizerRegenAPI.forceRestore("a", null);
        tick(3);
        assertTrue(kept.getNow(null).success());
        assertFalse(refused.getNow(null).success());
        // join returns without ticking, so the future for an unknown arena is already complete.
        assertFalse(KaizerRegenAPI.forceRestore("nope", null).join().success());
        assertEquals(20.0, KaizerRegenAPI.getTpsMonitor().getRollingTps5s());
    }
}
