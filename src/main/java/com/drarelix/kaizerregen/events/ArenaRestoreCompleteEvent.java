/*
 * Bukkit event announcing that an arena restore finished, carrying the arena, a block count,
 * elapsed milliseconds and the fill mode; FillScheduler.finish fires it after cleanup.
 */
package com.drarelix.kaizerregen.events;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.FillMode;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaRestoreCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaRegion arena;
    /**
     * FillScheduler.finish passes totalBlocks, the queue size captured when the scheduler was
     * built, not a count of blocks placed.
     */
    private final int dirtyBlockCount;
    /**
     * Measured from startTime to finish, so it includes any time spent paused.
     */
    private final long elapsedMs;
    private final FillMode fillMode;

    public ArenaRestoreCompleteEvent(ArenaRegion arena, int dirtyBlockCount, long elapsedMs, FillMode fillMode) {
        this.arena = arena;
        this.dirtyBlockCount = dirtyBlockCount;
        this.elapsedMs = elapsedMs;
        this.fillMode = fillMode;
    }

    public ArenaRegion getArena() { return arena; }
    public int getDirtyBlockCount() { return dirtyBlockCount; }
    public long getElapsedMs() { return elapsedMs; }
    public FillMode getFillMode() { return fillMode; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
