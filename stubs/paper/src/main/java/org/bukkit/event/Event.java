// Stand-in for Bukkit's Event: each event class shares one HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
