/*
 * Times every server tick between Paper's tick-start and tick-end events and stores the durations
 * in a 400-slot ring buffer. After each tick it recomputes two TPS estimates, one over the latest
 * 100 ticks and one over all buffered ticks, and the milliseconds left in a 50 ms tick.
 */
package com.drarelix.kaizerregen;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class TickMonitor implements Listener {

    private static final int TICKS_5S = 100;
    private static final int TICKS_20S = 400;

    /**
     * Ring buffer where index is the next slot to write and samples counts filled slots, up to
     * 400.
     */
    private final long[] tickDurations = new long[TICKS_20S]; // nanoseconds
    private int index = 0;
    private int samples = 0;
    private long currentTickStartTime;
    private long lastTickFreeMs;

    private double rollingTps5s = 20.0;
    private double rollingTps20s = 20.0;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTickStart(ServerTickStartEvent event) {
        currentTickStartTime = System.nanoTime();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTickEnd(ServerTickEndEvent event) {
        long durationNs = System.nanoTime() - currentTickStartTime;
        tickDurations[index] = durationNs;
        index = (index + 1) % TICKS_20S;
        if (samples < TICKS_20S) {
            samples++;
        }

        long durationMs = durationNs / 1_000_000L;
        // Integer division truncates, so a 38.9 ms tick counts as 38 and leaves 12 ms; any tick of
        // 50 ms or more leaves 0.
        lastTickFreeMs = Math.max(0L, 50L - durationMs);

        updateAverages();
    }

    private void updateAverages() {
        if (samples == 0) return;

        // 5s average
        int count5s = Math.min(samples, TICKS_5S);
        long sum5s = 0;
        // Steps back count5s slots, wrapping around: with index 5 and 100 samples it starts at 305
        // and reads slots 305 to 399, then 0 to 4.
        int startIndex5s = (index - count5s + TICKS_20S) % TICKS_20S;
        for (int i = 0; i < count5s; i++) {
            sum5s += tickDurations[(startIndex5s + i) % TICKS_20S];
        }
        double avgNs5s = (double) sum5s / count5s;
        // TPS is taken from the average work time, not wall-clock time: a 25 ms average gives 40,
        // which is capped at 20.
        rollingTps5s = Math.min(20.0, 1_000_000_000.0 / avgNs5s);

        // 20s average
        long sum20s = 0;
        // Before the buffer fills, slots 0 to samples-1 hold every sample; after that the loop
        // covers all 400 slots, and order does not matter for a sum.
        for (int i = 0; i < samples; i++) {
            sum20s += tickDurations[i];
        }
        double avgNs20s = (double) sum20s / samples;
        rollingTps20s = Math.min(20.0, 1_000_000_000.0 / avgNs20s);
    }

    public double getRollingTps5s() {
        return rollingTps5s;
    }

    public double getRollingTps20s() {
        return rollingTps20s;
    }

    public long getLastTickFreeMs() {
        return lastTickFreeMs;
    }
}
