/*
 * Exercises the plug-in's lifecycle and its arena command through console lines, reading back
 * printed text, the data folder and block states. The tests cover the files written at start, the
 * abort on stop, permissions and usage, building arenas from corners or a WorldEdit selection,
 * snapshot counts, dirty tracking, settings that persist across reload and restart, and tab
 * completion.
 */
package com.drarelix.kaizerregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 1-7 and 19-21: start and stop, the commands, and the arena settings. */
class CommandJobsTest extends StandInTest {

    Path data() {
        return dir.resolve("plugins/KaizerRegen");
    }

    @Test
    void startWritesDefaultsAndStopAbortsRestores() {
        // Calling run with no lines just returns what startup printed.
        assertTrue(run().contains("KaizerRegen v2 Enabled."));
        assertTrue(Files.exists(data().resolve("config.yml")) && Files.exists(data().resolve("arenas.yml")));
        arena("a", 0, 0, 20, 20);
        run("fill 0 64 0 20 65 20 dirt", "arena restore a LAYER_BY_LAYER");
        tick(2);
        // Stopping mid-restore disables the plug-in; later ticks leave the upper layer dirt, so
        // the restore does not continue.
        server.stop();
        assertTrue(run().contains("KaizerRegen v2 Disabled."));
        assertFalse(KaizerRegenAPI.isRestoring("a"));
        tick(40);
        assertEquals("minecraft:dirt", block(0, 65, 0));
    }

    @Test
    void permissionUsageAndUnknownSubcommand() {
        run("join Bob 0 64 0");
        // Bob joined without op, so he lacks the permission.
        assertTrue(run("execute as Bob run arena").contains("You don't have permission."));
        // A bare arena and a delete with no arena name both print usage, while an unknown word
        // prints its own message.
        String out = run("arena", "arena foo", "arena delete");
        assertTrue(out.contains("Usage: /arena <create|save"));
        assertTrue(out.contains("Unknown subcommand."));
        assertTrue(out.contains("/arena <create|save|delete|setmode|setdelay|reload|restore|test|diff|abort|status|reset|list|info|tps|clean|pos1|pos2> [arena] [value]"));
    }

    @Test
    void cornersOnlyForPlayers() {
        String out = run("join Alex 0 64 0", "op Alex", "execute as Alex run arena pos1", "execute as Alex run arena pos2", "arena pos1");
        assertTrue(out.contains("[to Alex] [KaizerRegen] Pos1 set.") && out.contains("[to Alex] [KaizerRegen] Pos2 set."));
        assertTrue(out.contains("[to console] [KaizerRegen] Only players can use this."));
    }

    @Test
    void createFromCornersInAnyOrder() throws Exception {
        run("join Alex 0 64 0", "op Alex");
        // No corners are set yet, so creation fails.
        assertTrue(run("execute as Alex run arena create a").contains("Failed to create."));
        // pos1 is the larger corner here; the saved bounds below come out sorted.
        run("tp Alex 10 70 -5", "execute as Alex run arena pos1", "tp Alex 2 64 3", "execute as Alex run arena pos2");
        assertTrue(run("execute as Alex run arena create a").contains("Arena a created from selection."));
        String yml = Files.readString(data().resolve("arenas.yml"));
        for (String bound : new String[]{"minX: 2", "minY: 64", "minZ: -5", "maxX: 10", "maxY: 70", "maxZ: 3"}) {
            assertTrue(yml.contains(bound), bound);
        }
        assertTrue(run("execute as Alex run arena create a").contains("Arena already exists."));
        // pos1 stays in the overworld while pos2 is taken in the nether.
        run("execute as Alex run arena pos1", "tp Alex 0 64 0 world_nether", "execute as Alex run arena pos2");
        assertTrue(run("execute as Alex run arena create b").contains("Selection must be in the same world."));
        assertTrue(run("arena create c").contains("Only players can create arenas."));
    }

    @Test
    void worldEditSelectionWinsOverCorners() throws Exception {
        // The server is restarted with the WorldEdit jar on the class path.
        server.stop();
        start(true);
        // Both plug-in corners sit at 0,64,0, while the WorldEdit selection spans 3,64,1 to
        // 8,70,8, and that selection is what the arena gets.
        run("join Alex 0 64 0", "op Alex", "execute as Alex run arena pos1", "execute as Alex run arena pos2",
                "tp Alex 8 70 8", "execute as Alex run //pos1", "tp Alex 3 64 1", "execute as Alex run //pos2");
        assertTrue(run("execute as Alex run arena create a", "arena info a").contains("Bounds: 3,64,1 to 8,70,8"));
    }

    @Test
    void snapshotCountsNonAirBlocks() {
        arena("a", 0, 0, 2, 2);
        // The arena is 3 × 3 × 2 = 18 blocks; one set to air leaves 17 non-air.
        run("setblock 0 64 0 air", "arena save a");
        assertTrue(tick(3).contains("Snapshot saved for a with 17 blocks."));
        assertTrue(Files.exists(data().resolve("snapshots/a.kab")) && Files.exists(data().resolve("snapshots/a.meta.json")));
        assertTrue(run("arena save nope").contains("Arena not found."));
    }

    @Test
    void dirtyTrackingCountsPositionsInsideOnce() {
        arena("a", 0, 0, 4, 4);
        // The repeat break, the place at y 66 above the arena's top, and the block change and
        // explosion at 20,64,20 add nothing. So the 6 come from one break, one place and the
        // explosion at the corner.
        run("break Alex 1 64 1", "break Alex 1 64 1", "place Alex 2 65 2 dirt", "place Alex 2 66 2 dirt",
                "explode 4 64 4 1", "setblock 20 64 20 stone", "explode 20 64 20 1 block");
        assertTrue(run("arena diff a").contains("Arena a has 6 dirty blocks tracked live."));
        assertTrue(run("arena list").contains("- a (Dirty: 6)"));
        run("arena clean a");
        assertTrue(run("arena diff a").contains("has 0 dirty"));
    }

    @Test
    void arenaSettingsSurviveReloadAndRestart() throws Exception {
        arena("a", 0, 0, 2, 2);
        // Modes are matched ignoring case; a bad mode or number is refused without changing the
        // arena.
        String out = run("arena setmode a spiral", "arena setmode a nope", "arena setdelay a x", "arena setdelay a 3");
        assertTrue(out.contains("Set mode to SPIRAL") && out.contains("Invalid mode.") && out.contains("Invalid number."));
        run("arena reload");
        // One setdelay value sets the chunk delay here and the layer delay below.
        assertEquals(3, plugin().getArena("a").getChunkDelayTicks());
        restart();
        assertTrue(run("arena info a").contains("Mode: SPIRAL"));
        // An unknown mode leaves the arena loaded without one.
        Files.writeString(data().resolve("arenas.yml"), Files.readString(data().resolve("arenas.yml")).replace("SPIRAL", "nope"));
        restart();
        // The layer delay survives even though the mode could not be read.
        assertNull(plugin().getArena("a").getFillMode());
        assertEquals(3, plugin().getArena("a").getLayerDelayTicks());
        assertTrue(run("arena delete a").contains("Arena a deleted."));
        // Deleting removes both the snapshot file and the arena's entry in arenas.yml.
        assertFalse(Files.exists(data().resolve("snapshots/a.kab")));
        assertFalse(Files.readString(data().resolve("arenas.yml")).contains("a:"));
        restart();
        assertTrue(run("arena list").contains("Arenas: 0"));
    }

    @Test
    void reloadAppliesEditedConfigAndArenas() throws Exception {
        arena("a", 0, 0, 20, 20);
        // The default mode becomes LAYER_BY_LAYER with a 50-tick delay between layers.
        configure("default-fill-mode: BURST_IDLE", "default-fill-mode: LAYER_BY_LAYER");
        configure("default-layer-delay-ticks: 20", "default-layer-delay-ticks: 50");
        Path arenas = data().resolve("arenas.yml");
        // The appended line is indented to fall under the arena's entry.
        Files.writeString(arenas, Files.readString(arenas) + "    dripBlocksPerTick: 1\n");
        run("arena reload", "break Alex 1 64 1", "break Alex 1 65 1");
        run("arena test a");
        assertTrue(tick(2).contains("estimated fill time ~0.1 seconds"));
        // With no mode given, the config default applies: after 10 ticks layer 64 is back, while
        // layer 65 is still waiting out the 50-tick delay.
        run("arena restore a");
        tick(10);
        assertEquals("minecraft:stone", block(1, 64, 1));
        assertEquals("minecraft:air", block(1, 65, 1));
    }

    @Test
    void tabCompletesSubcommandsArenasAndModes() {
        arena("alpha", 0, 0, 1, 1);
        // Matches follow the usage order: reload, restore, reset.
        assertTrue(run("tab console arena re").contains("Completions: [reload, restore, reset]"));
        assertTrue(run("tab console arena restore a").contains("Completions: [alpha]"));
        // The prefix is matched ignoring case, and the mode is offered in upper case.
        assertTrue(run("tab console arena setmode alpha sp").contains("Completions: [SPIRAL]"));
    }
}
