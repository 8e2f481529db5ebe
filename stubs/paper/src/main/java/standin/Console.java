// Stand-in host: the console of the stand-in Paper server. Starts the server with the plug-in jars in
// plugins/, reads lines from standard input and runs each on the main thread, which ticks 20 times a
// second. Plain lines are commands as the console; the rest are what a real server's world and players give.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

public class Console {
    private final Server server;
    /** Ticks that a "wait" still holds back the next line, when the console paces the ticks. */
    private int pendingWait;

    public Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out);
        File plugins = new File("plugins");
        List<URL> jars = new ArrayList<>();
        File[] files = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files != null) for (File f : files) jars.add(f.toURI().toURL());
        server.start(plugins, jars);
        server.print("Done. Worlds: world, world_nether. Type commands; \"stop\" stops the server.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // the end of input stops the server below
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        while (true) {
            long start = System.nanoTime();
            String line;
            while (console.pendingWait == 0 && (line = lines.poll()) != null) {
                if (line.trim().equals("stop")) {
                    server.print("Stopping the server");
                    server.stop();
                    System.exit(0);
                }
                console.run(line);
            }
            if (console.pendingWait > 0) console.pendingWait--;
            server.tick();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
    }

    /** Runs one console line on the calling (main) thread. */
    public void run(String line) {
        if (line.isBlank()) return;
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "execute" -> {
                    // Only the form execute as <player> run <command> with a plain online player
                    // name is handled; vanilla execute also takes selectors and other subcommands.
                    if (a.length < 5 || !a[1].equals("as") || !a[3].equals("run")) throw new IllegalArgumentException("execute as <player> run <command>");
                    server.dispatch(player(a[2]), line.substring(line.indexOf(" run ") + 5).trim());
                }
                case "op", "deop" -> {
                    player(a[1]).setOp(a[0].equals("op"));
                    reply(a[0].equals("op") ? "Made " + a[1] + " a server operator" : "Made " + a[1] + " no longer a server operator");
                }
                case "gamemode" -> {
                    player(a[2]).setGameMode(GameMode.valueOf(a[1].toUpperCase()));
                    reply("Set " + a[2] + "'s game mode to " + a[1]);
                }
                case "join", "tp" -> {
                    World world = a.length > 5 ? world(a[5]) : a[0].equals("tp") ? player(a[1]).getWorld() : world("world");
                    Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                    if (a[0].equals("join")) {
                        server.addPlayer(new Player(a[1], to));
                        reply(a[1] + " joined the game at " + to);
                    } else {
                        player(a[1]).teleport(to);
                        reply("Teleported " + a[1] + " to " + to);
                    }
                }
                case "setblock" -> {
                    // Coordinates must be plain integers; vanilla setblock also takes relative ~
                    // and ^ forms.
                    block(world("world"), a, 1).setBlockData(Bukkit.createBlockData(a[4]), true);
                    reply("Changed the block at " + a[1] + ", " + a[2] + ", " + a[3]);
                }
                case "fill" -> {
                    // The box has no size limit here, while vanilla fill refuses boxes over its
                    // block limit; coordinates are plain integers in world "world".
                    BlockData data = Bukkit.createBlockData(a[7]);
                    List<Block> box = box(a);
                    box.forEach(b -> b.setBlockData(data, true));
                    reply("Successfully filled " + box.size() + " block(s)");
                }
                case "break" -> {
                    Player p = player(a[1]);
                    Block b = block(p.getWorld(), a, 2);
                    if (!fire(new BlockBreakEvent(b))) b.setBlockData(Bukkit.createBlockData(Material.AIR), true);
                    reply(a[1] + " broke the block at " + a[2] + ", " + a[3] + ", " + a[4]);
                }
                case "place" -> {
                    Player p = player(a[1]);
                    Block b = block(p.getWorld(), a, 2);
                    BlockData before = b.getBlockData();
                    b.setBlockData(Bukkit.createBlockData(a[5]), true);
                    if (fire(new BlockPlaceEvent(b))) b.setBlockData(before, true);
                    reply(a[1] + " placed " + a[5] + " at " + a[2] + ", " + a[3] + ", " + a[4]);
                }
                case "explode" -> explode(a);
                case "block" -> reply("Block at " + a[1] + ", " + a[2] + ", " + a[3] + ": " + block(world("world"), a, 1).getBlockData().getAsString());
                case "count" -> {
                    Map<String, Integer> counts = new TreeMap<>();
                    box(a).forEach(b -> counts.merge(b.getBlockData().getAsString(), 1, Integer::sum));
                    reply("Blocks: " + counts);
                }
                case "player" -> {
                    Player p = player(a[1]);
                    reply(p.getName() + " at " + p.getLocation() + ", " + p.getGameMode() + (p.isOp() ? ", op" : "") + ", effects " + p.getActivePotionEffects());
                }
                case "forceload" -> {
                    for (String name : List.of("world", "world_nether")) {
                        reply("Force loaded chunks in " + name + ": " + world(name).getForceLoadedChunks());
                    }
                }
                case "tab" -> {
                    CommandSender sender = a[1].equals("console") ? server.getConsoleSender() : player(a[1]);
                    String partial = line.stripLeading().split(" ", 3)[2];
                    reply("Completions: " + server.tabComplete(sender, partial));
                }
                case "lag" -> {
                    server.setLag(Long.parseLong(a[1]));
                    reply("Every tick now takes at least " + a[1] + " ms");
                }
                case "wait" -> pendingWait = Integer.parseInt(a[1]);
                default -> server.dispatch(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            reply("Could not run \"" + line.trim() + "\": " + e.getMessage());
        }
    }

    /** explode x y z radius [block]: an entity explosion, or a block explosion with "block". */
    private void explode(String[] a) {
        World world = world("world");
        int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]), z = Integer.parseInt(a[3]);
        int r = Integer.parseInt(a[4]);
        List<Block> destroyed = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            Block b = world.getBlockAt(x + dx, y + dy, z + dz);
            // Every non-air block whose squared distance from the centre is at most r * r is
            // destroyed, with no blast resistance or ray casting as in a real explosion; for r = 1
            // that is the centre and its six face neighbours.
            if (dx * dx + dy * dy + dz * dz <= r * r && !b.getType().isAir()) destroyed.add(b);
        }
        boolean byBlock = a.length > 5 && a[5].equals("block");
        Event event = byBlock ? new BlockExplodeEvent(world.getBlockAt(x, y, z), destroyed) : new EntityExplodeEvent(destroyed);
        boolean cancelled = fire(event);
        if (!cancelled) destroyed.forEach(b -> b.setBlockData(Bukkit.createBlockData(Material.AIR), true));
        reply((byBlock ? "A block" : "An entity") + " exploded at " + x + ", " + y + ", " + z + (cancelled ? " (cancelled)" : ", destroying " + destroyed.size() + " block(s)"));
    }

    /** Calls the event; true when a listener cancelled it. */
    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        return event instanceof Cancellable c && c.isCancelled();
    }

    private List<Block> box(String[] a) {
        int[] c = Arrays.stream(a, 1, 7).mapToInt(Integer::parseInt).toArray();
        List<Block> blocks = new ArrayList<>();
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) blocks.add(world("world").getBlockAt(x, y, z));
        return blocks;
    }

    private Block block(World world, String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("No world named " + name);
        return w;
    }

    private void reply(String text) { server.getConsoleSender().sendMessage(Component.text(text)); }
}
