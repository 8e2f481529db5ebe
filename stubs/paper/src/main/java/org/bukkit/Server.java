// Stand-in for a Paper server: the host that holds worlds and players, loads plug-ins, dispatches
// commands, ticks the main thread and prints every message and log line with whom it went to.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;
    private volatile long lagMs;

    /** Becomes the server that Bukkit's statics reach; the worlds world and world_nether exist, empty. */
    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
        for (String name : List.of("world", "world_nether")) worlds.put(name, new World(this, name));
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(trace));
                print("[log " + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (trace.toString().isEmpty() ? "" : "\n" + trace.toString().trim()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    /** Loads the plug-ins from their jars (or class folders), with data folders in pluginsFolder, and enables them. */
    public void start(File pluginsFolder, List<URL> pluginSources) throws Exception {
        pluginManager.loadPlugins(pluginSources, pluginsFolder);
        pluginManager.enablePlugins();
    }

    /** Disables the plug-ins in reverse load order; then their tasks are cancelled. */
    public void stop() {
        List<JavaPlugin> loaded = pluginManager.getPlugins();
        Collections.reverse(loaded);
        loaded.forEach(pluginManager::disablePlugin);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return worlds.get(name); }
    public Collection<Player> getOnlinePlayers() { return players.values(); }
    public Player getPlayer(String name) { return players.get(name); }
    public void addPlayer(Player player) { players.put(player.getName(), player); }
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    /**
     * Runs a command line as the sender. A denied plugin.yml permission gets a refusal; an executor
     * that returns false makes the server send the command's usage with {@code <command>} as the label.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + parts[0]));
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Component.text("You may not use /" + parts[0] + ": permission " + command.getPermission() + " is missing."));
            return true;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                for (String usage : command.getUsage().replace("<command>", parts[0]).split("\n")) {
                    if (!usage.isEmpty()) sender.sendMessage(Component.text(usage));
                }
            }
        } catch (Throwable t) {
            Logger.getLogger(command.getPlugin().getName()).log(java.util.logging.Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
            sender.sendMessage(Component.text("An internal error occurred while running that command."));
        }
        return true;
    }

    /** Completions for a partial line, where a trailing space starts an empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2 || !(command.getExecutor() instanceof TabCompleter completer)) return List.of();
        List<String> result = completer.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    /** One tick of the main thread, with ServerTickStartEvent and ServerTickEndEvent around it. */
    public void tick() {
        pluginManager.callEvent(new ServerTickStartEvent());
        scheduler.mainThreadHeartbeat();
        if (lagMs > 0) {
            try {
                Thread.sleep(lagMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        pluginManager.callEvent(new ServerTickEndEvent());
    }

    /** Drives n ticks at once, each after the running asynchronous tasks have ended. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.awaitAsync();
            tick();
        }
    }

    /** Makes every tick take at least this long; 0 ends it. */
    public void setLag(long ms) { lagMs = ms; }

    public String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    public void print(String line) {
        output.add(line);
        synchronized (out) {
            out.println(line);
        }
    }

    /** The lines printed since the last call. */
    public List<String> takeOutput() {
        synchronized (output) {
            List<String> taken = new ArrayList<>(output);
            output.clear();
            return taken;
        }
    }
}
