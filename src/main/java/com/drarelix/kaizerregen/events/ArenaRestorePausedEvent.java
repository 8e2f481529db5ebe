package com.drarelix.kaizerregen.events;

import com.drarelix.kaizerregen.ArenaRegion;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when Regen emergency-pauses a restore due to critically low TPS.
 */
public class ArenaRestorePausedEvent extends Event {

    /**
     * Static and shared, because Bukkit looks handlers up per event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaRegion arena;
    /**
     * FillScheduler only ever passes EMERGENCY_TPS_LOW.
     */
    private final String reason;

    public ArenaRestorePausedEvent(ArenaRegion arena, String reason) {
        this.arena = arena;
        this.reason = reason;
    }

    public ArenaRegion getArena() {
        return arena;
    }

    /** Reason code for the pause. */
    public String getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
