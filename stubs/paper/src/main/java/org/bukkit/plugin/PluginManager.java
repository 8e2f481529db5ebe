// Stand-in for Bukkit's PluginManager: loads plug-ins as Paper does, registers listeners and calls events.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    /** Permission name to its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<HandlerList> usedLists = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    /** Host side: whether a player who is not op has the permission by its plugin.yml default. */
    public boolean isDefaultForNonOps(String permission) {
        String def = permissionDefaults.get(permission);
        return "true".equals(def) || "not op".equals(def);
    }

    /**
     * Host side: reads plugin.yml from each jar or folder, orders the plug-ins so that each comes after
     * its soft dependencies, and constructs them with data folders under pluginsFolder.
     */
    @SuppressWarnings("unchecked")
    public void loadPlugins(List<URL> sources, File pluginsFolder) throws Exception {
        Map<String, Map<String, Object>> descriptions = new LinkedHashMap<>();
        Map<String, URL> sourceOf = new HashMap<>();
        for (URL source : sources) {
            try (URLClassLoader own = new URLClassLoader(new URL[]{source}, null);
                 InputStream in = own.getResourceAsStream("plugin.yml")) {
                if (in == null) throw new IllegalArgumentException("No plugin.yml in " + source);
                Map<String, Object> yml = new Yaml().load(in);
                descriptions.put(String.valueOf(yml.get("name")), yml);
                sourceOf.put(String.valueOf(yml.get("name")), source);
            }
        }
        List<String> order = new ArrayList<>();
        while (order.size() < descriptions.size()) {
            String next = descriptions.keySet().stream().filter(n -> !order.contains(n))
                    .filter(n -> ((List<String>) descriptions.get(n).getOrDefault("softdepend", List.of())).stream()
                            .allMatch(d -> order.contains(d) || !descriptions.containsKey(d)))
                    .findFirst().orElseGet(() -> descriptions.keySet().stream().filter(n -> !order.contains(n)).findFirst().get());
            order.add(next);
        }
        // One loader for all plug-ins, so that a plug-in sees the classes of those it soft-depends on.
        ClassLoader shared = new URLClassLoader(sources.toArray(new URL[0]), Bukkit.class.getClassLoader());
        for (String name : order) {
            Map<String, Object> yml = descriptions.get(name);
            Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
            perms.forEach((perm, props) -> permissionDefaults.put(perm, String.valueOf(props == null ? "op" : props.getOrDefault("default", "op"))));
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, shared).getDeclaredConstructor().newInstance();
            plugin.init(yml, new File(pluginsFolder, name), new URLClassLoader(new URL[]{sourceOf.get(name)}, null));
            plugins.put(name, plugin);
            plugin.getCommands().forEach(Bukkit.getServer()::registerCommand);
        }
    }

    /** Host side: enables the loaded plug-ins in load order; one that throws is disabled again. */
    public void enablePlugins() {
        for (JavaPlugin plugin : getPlugins()) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                disablePlugin(plugin);
            }
        }
    }

    /** Host side: onDisable, then its tasks are cancelled and its listeners dropped. */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getVersion());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        usedLists.forEach(list -> list.unregister(plugin));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            try {
                HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                list.register(new HandlerList.Registration(plugin, listener, method, handler));
                if (!usedLists.contains(list)) usedLists.add(list);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No static getHandlerList on " + method.getParameterTypes()[0], e);
            }
        }
    }

    /** Calls each handler in priority order; a handler with ignoreCancelled skips a cancelled event. */
    public void callEvent(Event event) {
        for (HandlerList.Registration r : event.getHandlers().getRegistrations()) {
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                Logger.getLogger(r.plugin().getName()).log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
