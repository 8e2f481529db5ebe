// Stand-in for Bukkit's HandlerList: the handlers registered for one event class, in priority order.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    /** Host side: one @EventHandler method of a registered listener. */
    public record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {}

    private final List<Registration> registrations = new ArrayList<>();

    public HandlerList() {}

    public synchronized void register(Registration registration) {
        registrations.add(registration);
        registrations.sort(Comparator.comparing(r -> r.handler().priority()));
    }

    public synchronized void unregister(Plugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    public synchronized List<Registration> getRegistrations() {
        return new ArrayList<>(registrations);
    }
}
