/*
 * Checks what the plug-in does without a command, as seen by a listener recording the events it
 * fires. The covered behaviours are the TPS pause and resume, the idle window, lifting survival
 * players out of a layer being filled, chunk force-loading, and a start cancelled by a listener.
 * Each test registers the recorder only when it needs the event order, and the assertions compare
 * the recorded class names.
 */
package com.drarelix.kaizerregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.drarelix.kaizerregen.events.ArenaIdleWindowOpenEvent;
import com.drarelix.kaizerregen.events.ArenaRestoreCompleteEvent;
import com.drarelix.kaizerregen.events.ArenaRestorePausedEvent;
import com.drarelix.kaizerregen.events.ArenaRestoreResumedEvent;
import com.drarelix.kaizerregen.events.ArenaRestoreStartEvent;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Jobs 22-25 and 27: what runs by itself, seen through a listener plug-in's events. */
class AutomaticJobsTest extends StandInTest {
    /**
     * Simple class names in firing order, reset per test because JUnit makes a new instance for
     * each test method.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Read on every start event, so setting it mid-test affects only later starts.
     */
    boolean cancelStarts;

    public class Recorder implements Listener {
        @EventHandler
        public void onStart(ArenaRestoreStartEvent e) {
            // The event is recorded even when cancelled, so a refused start still shows up in the
            // list.
            e.setCancelled(cancelStarts);
            record(e);
        }

        @EventHandler
        public void onComplete(ArenaRestoreCompleteEvent e) { record(e); }

        @EventHandler
        public void onPause(ArenaRestorePausedEvent e) { record(e); }

        @EventHandler
        public void onResume(ArenaRestoreResumedEvent e) { record(e); }

        @EventHandler
        public void onIdle(ArenaIdleWindowOpenEvent e) { record(e); }

        void record(Event e) { events.add(e.getClass().getSimpleName()); }
    }

    /**
     * Each call registers another recorder, so calling it twice would record every event twice.
     */
    void listen() {
        server.getPluginManager().registerEvents(new Recorder(), plugin());
    }

    @Test
    void tpsGuardPausesBelowEmergencyAndResumes() {
        arena("a", 0, 0, 20, 20);
        listen();
        run("fill 0 64 0 20 65 20 dirt", "arena restore a SLOW_DRIP", "lag 200");
        String out = tick(4);
        assertTrue(out.contains("EMERGENCY PAUSE: TPS critically low. Suspending restore for a"));
        String paused = run("arena status a");
        assertTrue(paused.contains("Paused: true"));
        // While paused, two more ticks leave the status text unchanged, which shows nothing was
        // placed.
        tick(2);
        assertEquals(paused, run("arena status a"));
        run("lag 0");
        assertTrue(tick(40).contains("RESUMED: TPS stabilized."));
        assertTrue(run("arena status a").contains("Paused: false"));
        // No complete event appears because the drip restore of 882 blocks (21 × 21 × 2) is still
        // running.
        assertEquals(List.of("ArenaRestoreStartEvent", "ArenaRestorePausedEvent", "ArenaRestoreResumedEvent"), events);
    }

    @Test
    void idleWindowOpensAfterCalmWithFewPlayersInside() throws Exception {
        // Polling every tick and a one-second calm period let the test reach the window quickly.
        configure("idle-poll-ticks: 40", "idle-poll-ticks: 1");
        configure("idle-activity-calm-seconds: 30", "idle-activity-calm-seconds: 1");
        run("arena reload");
        arena("a", 0, 0, 4, 4);
        listen();
        // The break is the activity that starts the calm timer, and Bob is inside the arena while
        // Alex stands at y 100, above it.
        run("break Alex 1 64 1", "join Bob 2 64 2");
        tick(5);
        assertEquals("minecraft:air", block(1, 64, 1));
        run("join Cid 3 64 3");
        // Calm is measured in wall-clock time, so the test sleeps just past the one second.
        Thread.sleep(1100);
        tick(5);
        assertEquals("minecraft:air", block(1, 64, 1));
        // With Bob and Cid inside, the window stayed shut; once only Cid is inside, it opens and
        // the broken block is restored.
        run("tp Bob 50 64 50");
        assertTrue(tick(5).contains("Idle Window opened for a"));
        assertEquals("minecraft:stone", block(1, 64, 1));
        assertEquals("ArenaIdleWindowOpenEvent", events.get(0));
    }

    @Test
    void survivalPlayersInTheFilledLayerAreLiftedOncePerPass() throws Exception {
        arena("a", 0, 0, 4, 4);
        run("fill 0 64 0 4 65 4 dirt", "join Sam 1 64 1", "join Cat 2 64 2", "gamemode creative Cat", "arena restore a LAYER_BY_LAYER");
        String out = tick(3);
        assertTrue(out.contains("[action bar to Sam] ⬆ Arena rebuilding — stay clear!"));
        // Sam, in survival mode, is lifted and given slow falling; Cat, in creative mode on the
        // same layer, is left where she stands.
        assertTrue(run("player Sam").contains("Sam at world 1.0 69.0 1.0, SURVIVAL, effects [slow_falling 60 ticks"));
        assertTrue(run("player Cat").contains("Cat at world 2.0 64.0 2.0, CREATIVE"));
        // Back inside the filled volume, Sam is not lifted again for the rest of this pass.
        run("tp Sam 1 65 1");
        tick(25);
        assertTrue(run("player Sam").contains("at world 1.0 65.0 1.0"));
        // A column counts from the arena's corner: x 20 is in the first one of an arena from x 8.
        arena("m", 8, 0, 23, 15);
        run("fill 8 64 0 23 65 15 dirt", "tp Sam 20 64 5", "arena restore m CHUNK_BY_CHUNK");
        tick(3);
        assertTrue(run("player Sam").contains("at world 20.0 69.0 5.0"));

        // The edited config is only read at start, hence the restart.
        configure("teleport-players: true", "teleport-players: false");
        restart();
        run("join Sam 1 64 1", "fill 0 64 0 4 65 4 dirt", "arena restore a INSTANT");
        tick(3);
        assertEquals("minecraft:stone", block(1, 64, 1));
        assertTrue(run("player Sam").contains("at world 1.0 64.0 1.0"));
    }

    @Test
    void chunksAreForceLoadedWhileARestoreRuns() {
        arena("a", 0, 0, 20, 20);
        run("fill 0 64 0 20 65 20 dirt", "arena restore a LAYER_BY_LAYER");
        tick(2);
        // An arena from 0 to 20 spans chunk coordinates 0 and 1 on both axes, giving four chunks.
        assertTrue(run("forceload query").contains("Force loaded chunks in world: [(0, 0), (0, 1), (1, 0), (1, 1)]"));
        tick(30);
        assertTrue(run("forceload query").contains("Force loaded chunks in world: []"));
        run("fill 0 64 0 20 65 20 dirt", "arena restore a LAYER_BY_LAYER");
        tick(2);
        // Aborting releases the force-loaded chunks right away, without waiting for ticks.
        run("arena abort a");
        assertTrue(run("forceload query").contains("Force loaded chunks in world: []"));
    }

    @Test
    void cancelledStartPlacesNothingAndLoadsNoChunk() {
        arena("a", 0, 0, 4, 4);
        listen();
        run("break Alex 1 64 1", "arena restore a INSTANT");
        tick(2);
        // An uncancelled INSTANT restore fires start and then complete.
        assertEquals(List.of("ArenaRestoreStartEvent", "ArenaRestoreCompleteEvent"), events);
        cancelStarts = true;
        run("break Alex 1 64 1");
        var result = KaizerRegenAPI.forceRestore("a", FillMode.INSTANT);
        tick(2);
        // The future completes with a failure, the broken block stays air, and no chunk is left
        // force-loaded or restore marked as running.
        assertFalse(result.join().success());
        assertEquals("minecraft:air", block(1, 64, 1));
        assertFalse(server.getWorld("world").isChunkForceLoaded(0, 0));
        assertFalse(KaizerRegenAPI.isRestoring("a"));
    }
}
