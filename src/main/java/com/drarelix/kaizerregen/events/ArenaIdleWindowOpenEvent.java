/*
 * Bukkit event carrying one arena region, with the static handler list that Bukkit's event system
 * reaches through getHandlerList and getHandlers.
 */
package com.drarelix.kaizerregen.events;

import com.drarelix.kaizerregen.ArenaRegion;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when the server enters a safe TPS window for arena refresh work.
 */
public class ArenaIdleWindowOpenEvent extends Event {

    /**
     * One list is shared by every instance, so listeners registered for this event type see every
     * firing.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaRegion arena;

    public ArenaIdleWindowOpenEvent(ArenaRegion arena) {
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
