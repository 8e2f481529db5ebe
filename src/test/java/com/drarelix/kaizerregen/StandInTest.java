package com.drarelix.kaizerregen;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Runs the plug-in on the stand-in server, as its console would, and reads back what is printed. */
abstract class StandInTest {
    @TempDir
    Path dir;
    Server server;
    Console console;

    @BeforeEach
    void start() throws Exception {
        start(false);
    }

    void start(boolean withWorldEdit) throws Exception {
        server = new Server(new PrintStream(OutputStream.nullOutputStream()));
        List<URL> jars = new ArrayList<>(List.of(KaizerRegen.class.getProtectionDomain().getCodeSource().getLocation()));
        if (withWorldEdit) jars.add(WorldEditPlugin.class.getProtectionDomain().getCodeSource().getLocation());
        server.start(dir.resolve("plugins").toFile(), jars);
        console = new Console(server);
    }

    void restart() throws Exception {
        server.stop();
        start(false);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs console lines; returns what was printed since the last read. */
    String run(String... lines) {
        for (String line : lines) console.run(line);
        return String.join("\n", server.takeOutput());
    }

    String tick(int ticks) {
        server.ticks(ticks);
        return run();
    }

    /**
     * Alex (op) selects x1..x2, y 64..65, z1..z2 with pos1/pos2 and creates the arena; it is filled
     * with stone and its snapshot saved. Alex then stands above it.
     */
    void arena(String name, int x1, int z1, int x2, int z2) {
        if (server.getPlayer("Alex") == null) run("join Alex 0 100 0", "op Alex");
        run("tp Alex " + x1 + " 64 " + z1, "execute as Alex run arena pos1", "tp Alex " + x2 + " 65 " + z2,
                "execute as Alex run arena pos2", "execute as Alex run arena create " + name, "tp Alex 0 100 0",
                "fill " + x1 + " 64 " + z1 + " " + x2 + " 65 " + z2 + " stone", "arena save " + name);
        tick(3);
    }

    /** Replaces text in the plug-in's config.yml. */
    void configure(String from, String to) throws Exception {
        Path config = dir.resolve("plugins/KaizerRegen/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    String block(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getBlockData().getAsString();
    }

    KaizerRegen plugin() {
        return (KaizerRegen) server.getPluginManager().getPlugin("KaizerRegen");
    }
}
