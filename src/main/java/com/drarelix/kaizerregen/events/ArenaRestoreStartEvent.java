/*
 * Cancellable Bukkit event carrying an arena, its fill mode and a dirty block count; whoever fires
 * it can read isCancelled after dispatch to learn whether a listener vetoed the restore.
 */
package com.drarelix.kaizerregen.events;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.FillMode;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaRestoreStartEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaRegion arena;
    private final FillMode fillMode;
    /**
     * Passed in by the caller and only reported back to listeners.
     */
    private final int dirtyBlockCount;
    /**
     * Starts false, and each setCancelled call overwrites it, so the last listener to set it
     * decides the outcome.
     */
    private boolean cancelled;

    public ArenaRestoreStartEvent(ArenaRegion arena, FillMode fillMode, int dirtyBlockCount) {
        this.arena = arena;
        this.fillMode = fillMode;
        this.dirtyBlockCount = dirtyBlockCount;
    }

    public ArenaRegion getArena() { return arena; }
    public FillMode getFillMode() { return fillMode; }
    public int getDirtyBlockCount() { return dirtyBlockCount; }

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
