/*
 * Bukkit event naming the arena whose emergency-paused restore resumes; FillScheduler.run fires it
 * when the TPS guard returns NORMAL or HIGH_IDLE after a pause.
 */
package com.drarelix.kaizerregen.events;

import com.drarelix.kaizerregen.ArenaRegion;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when Regen resumes an emergency-paused restore after TPS recovers.
 */
public class ArenaRestoreResumedEvent extends Event {

    /**
     * Shared by every instance, as Bukkit's handler lookup requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaRegion arena;

    public ArenaRestoreResumedEvent(ArenaRegion arena) {
        this.arena = arena;
    }

    public ArenaRegion getArena() {
        return arena;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
