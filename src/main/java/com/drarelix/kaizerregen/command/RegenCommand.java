/*
 * Handles the /arena command and its tab completion. Every call first passes a permission check,
 * then the first argument picks a handler. Each handler validates its arguments, looks the arena
 * up through the plugin, and hands the real work to the plugin, its restore manager or its live
 * dirty map. Handlers return false for a missing argument or an unknown arena, which lets Bukkit
 * print the command's usage text. Other outcomes reply directly and return true.
 */
package com.drarelix.kaizerregen.command;

import com.drarelix.kaizerregen.ArenaRegion;
import com.drarelix.kaizerregen.FillMode;
import com.drarelix.kaizerregen.KaizerRegen;
import com.drarelix.kaizerregen.util.AdventureUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RegenCommand implements CommandExecutor, TabCompleter {

    private final KaizerRegen plugin;

    public RegenCommand(KaizerRegen plugin) {
        this.plugin = plugin;
    }

    /**
     * The permission check comes before the usage hint, so a sender without kaizerregen.admin
     * never sees the subcommand list.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kaizerregen.admin")) {
            sender.sendMessage(AdventureUtil.error("You don't have permission."));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(AdventureUtil.info("Usage: /arena <create|save|delete|setmode|setdelay|reload|restore|test|diff|abort|status|reset|list|info|tps|clean|pos1|pos2>"));
            return true;
        }

        // Only the subcommand is lowercased. Arena names are passed on exactly as typed.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "create": return handleCreate(sender, args);
            case "save": return handleSave(sender, args);
            case "delete": return handleDelete(sender, args);
            case "setmode": return handleSetMode(sender, args);
            case "setdelay": return handleSetDelay(sender, args);
            case "reload":
                plugin.reloadAllConfigs();
                sender.sendMessage(AdventureUtil.success("Configs reloaded."));
                return true;
            case "restore": return handleRestore(sender, args);
            case "test": return handleTest(sender, args);
            case "diff": return handleDiff(sender, args);
            case "abort": return handleAbort(sender, args);
            case "status": return handleStatus(sender, args);
            // Abort runs first and sends its own reply, so a reset of an idle arena shows "Not
            // restoring." Its boolean is then ignored and the restore is triggered regardless.
            case "reset":
                handleAbort(sender, args);
                return handleRestore(sender, args);
            case "list": return handleList(sender);
            case "info": return handleInfo(sender, args);
            case "tps": return handleTps(sender);
            case "clean": return handleClean(sender, args);
            case "pos1": return handlePos(sender, 1);
            case "pos2": return handlePos(sender, 2);
            default:
                sender.sendMessage(AdventureUtil.error("Unknown subcommand."));
                return true;
        }
    }

    /**
     * Runs the duplicate-name check before asking the plugin to build the arena from the player's
     * stored selection, so an existing arena is never passed to handleCreateSelection.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(AdventureUtil.error("Only players can create arenas."));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(AdventureUtil.info("Usage: /arena create <name>"));
            return true;
        }
        String name = args[1];
        if (plugin.getArena(name) != null) {
            sender.sendMessage(AdventureUtil.error("Arena already exists."));
            return true;
        }
        if (plugin.handleCreateSelection(player, name)) {
            sender.sendMessage(AdventureUtil.success("Arena " + name + " created from selection."));
        } else {
            sender.sendMessage(AdventureUtil.error("Failed to create. Do you have a WorldEdit selection?"));
        }
        return true;
    }

    private boolean handleSave(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(AdventureUtil.info("Usage: /arena save <name>"));
            return true;
        }
        ArenaRegion arena = plugin.getArena(args[1]);
        if (arena == null) {
            sender.sendMessage(AdventureUtil.error("Arena not found."));
            return true;
        }
        // No reply is sent here, because the sender is handed to saveSnapshotAsync.
        plugin.saveSnapshotAsync(arena, sender);
        return true;
    }

    /**
     * An unknown name gets no reply at all, and the method still returns true, so Bukkit prints no
     * usage text either.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        String name = args[1];
        if (plugin.getArena(name) != null) {
            plugin.deleteArena(name);
            sender.sendMessage(AdventureUtil.success("Arena " + name + " deleted."));
        }
        return true;
    }

    private boolean handleRestore(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        ArenaRegion arena = plugin.getArena(args[1]);
        if (arena == null) return false;

        FillMode mode = null;
        // Mode is only read when exactly three arguments are given. Without it null is passed to
        // triggerRestore as is; a name that is not a FillMode gets the error reply, as setmode does.
        if (args.length == 3) {
            try { mode = FillMode.valueOf(args[2].toUpperCase()); } catch (Exception e) {
                sender.sendMessage(AdventureUtil.error("Invalid mode."));
                return true;
            }
        }

        sender.sendMessage(AdventureUtil.info("Triggering restore for " + arena.getName() + "..."));
        // Only a successful result produces a reply. A result whose success() is false finishes
        // silently.
        plugin.getRestoreManager().triggerRestore(arena, mode)
            .thenAccept(res -> {
                if (res.success()) {
                    sender.sendMessage(AdventureUtil.success("Restore finished."));
                }
            });
        return true;
    }

    /**
     * The returned future is not observed, so the reply goes out straight away and the dry run's
     * outcome appears only where the restore manager reports it.
     */
    private boolean handleTest(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        ArenaRegion arena = plugin.getArena(args[1]);
        if (arena == null) return false;
        plugin.getRestoreManager().triggerRestore(arena, FillMode.ASYNC_PREVIEW);
        sender.sendMessage(AdventureUtil.info("Running dry-run... check console."));
        return true;
    }

    /**
     * Prints the 5s and 20s rolling TPS and the last tick's free milliseconds, then one line for
     * each arena that is currently restoring.
     */
    private boolean handleTps(CommandSender sender) {
        double tps5 = plugin.getTickMonitor().getRollingTps5s();
        double tps20 = plugin.getTickMonitor().getRollingTps20s();
        long idleMs = plugin.getTickMonitor().getLastTickFreeMs();
        sender.sendMessage(AdventureUtil.info(String.format("TPS (5s): %.2f | TPS (20s): %.2f | Idle: %dms", tps5, tps20, idleMs)));
        
        // Arena names are collected first; each one is then checked with isRestoring before its
        // scheduler is fetched.
        for (String name : plugin.getArenas().stream().map(ArenaRegion::getName).toList()) {
            if (plugin.getRestoreManager().isRestoring(name)) {
                sender.sendMessage(AdventureUtil.info("Active: " + name + " - " + plugin.getRestoreManager().getActiveScheduler(name).getStatus()));
            }
        }
        return true;
    }

    /**
     * Uses the name as typed and does not check that the arena exists, so any name that is not
     * restoring gets the same reply.
     */
    private boolean handleStatus(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        String name = args[1];
        if (plugin.getRestoreManager().isRestoring(name)) {
            sender.sendMessage(AdventureUtil.info(plugin.getRestoreManager().getActiveScheduler(name).getStatus()));
        } else {
            sender.sendMessage(AdventureUtil.info("Arena is not currently restoring."));
        }
        return true;
    }

    private boolean handleAbort(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        String name = args[1];
        if (plugin.getRestoreManager().abortRestore(name)) {
            sender.sendMessage(AdventureUtil.success("Restore aborted."));
        } else {
            sender.sendMessage(AdventureUtil.error("Not restoring."));
        }
        return true;
    }

    /**
     * Clears the dirty map entry for whatever name was typed, without an arena lookup, and always
     * reports success.
     */
    private boolean handleClean(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        String name = args[1];
        plugin.getLiveDirtyMap().clear(name);
        sender.sendMessage(AdventureUtil.success("Wiped LiveDirtyMap for " + name + "."));
        return true;
    }

    /**
     * The count line comes first, then one line per arena with its live dirty-block count.
     */
    private boolean handleList(CommandSender sender) {
        sender.sendMessage(AdventureUtil.info("Arenas: " + plugin.getArenas().size()));
        for (ArenaRegion a : plugin.getArenas()) {
            sender.sendMessage(AdventureUtil.info("- " + a.getName() + " (Dirty: " + plugin.getLiveDirtyMap().getDirtyCount(a.getName()) + ")"));
        }
        return true;
    }

    /**
     * Bounds are shown as the min corner "to" the max corner.
     */
    private boolean handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        ArenaRegion a = plugin.getArena(args[1]);
        if (a == null) return false;
        sender.sendMessage(AdventureUtil.info("Arena: " + a.getName()));
        sender.sendMessage(AdventureUtil.info("Bounds: " + a.getMinX() + "," + a.getMinY() + "," + a.getMinZ() + " to " + a.getMaxX() + "," + a.getMaxY() + "," + a.getMaxZ()));
        sender.sendMessage(AdventureUtil.info("Mode: " + a.getFillMode()));
        return true;
    }

    /**
     * The mode name is uppercased before valueOf, so "async_preview" resolves to ASYNC_PREVIEW.
     * The arena is persisted only after the mode is set, and any exception from either step gets
     * the same "Invalid mode." reply.
     */
    private boolean handleSetMode(CommandSender sender, String[] args) {
        if (args.length < 3) return false;
        ArenaRegion a = plugin.getArena(args[1]);
        if (a == null) return false;
        try {
            FillMode mode = FillMode.valueOf(args[2].toUpperCase());
            a.setFillMode(mode);
            plugin.saveArenaToConfig(a);
            sender.sendMessage(AdventureUtil.success("Set mode to " + mode.name()));
        } catch (Exception e) {
            sender.sendMessage(AdventureUtil.error("Invalid mode."));
        }
        return true;
    }

    /**
     * One parsed value sets both the layer delay and the chunk delay. For example, "/arena
     * setdelay a 5" makes both 5 and then saves the arena. Text that is not a whole number changes
     * nothing.
     */
    private boolean handleSetDelay(CommandSender sender, String[] args) {
        if (args.length < 3) return false;
        ArenaRegion a = plugin.getArena(args[1]);
        if (a == null) return false;
        try {
            int delay = Integer.parseInt(args[2]);
            a.setLayerDelayTicks(delay);
            a.setChunkDelayTicks(delay);
            plugin.saveArenaToConfig(a);
            sender.sendMessage(AdventureUtil.success("Set delays to " + delay));
        } catch (NumberFormatException e) {
            sender.sendMessage(AdventureUtil.error("Invalid number."));
        }
        return true;
    }

    /**
     * Reports only the live dirty map's count for the arena; the saved snapshot is not compared.
     */
    private boolean handleDiff(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        ArenaRegion a = plugin.getArena(args[1]);
        if (a == null) return false;
        int dirty = plugin.getLiveDirtyMap().getDirtyCount(a.getName());
        sender.sendMessage(AdventureUtil.info("Arena " + a.getName() + " has " + dirty + " dirty blocks tracked live."));
        return true;
    }

    /**
     * Stores the player's current location as position 1 or 2 through the plugin. A non-player
     * sender gets an error, not a usage message.
     */
    private boolean handlePos(CommandSender sender, int posNum) {
        if (sender instanceof Player player) {
            if (posNum == 1) {
                plugin.setPos1(player, player.getLocation());
                sender.sendMessage(AdventureUtil.success("Pos1 set."));
            } else {
                plugin.setPos2(player, player.getLocation());
                sender.sendMessage(AdventureUtil.success("Pos2 set."));
            }
            return true;
        }
        sender.sendMessage(AdventureUtil.error("Only players can use this."));
        return true;
    }

    /**
     * Completion depends on the argument position. The first argument completes subcommands by
     * prefix, the second completes arena names for the subcommands that take one, and the third is
     * completed only for setmode.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Arrays.asList("create", "save", "delete", "setmode", "setdelay", "reload", "restore", "test", "diff", "abort", "status", "reset", "list", "info", "tps", "clean", "pos1", "pos2").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // create, reload, list, tps, pos1 and pos2 are absent here because they take no
            // existing arena name. Names are matched case-insensitively.
            if (Arrays.asList("save", "delete", "setmode", "setdelay", "restore", "test", "diff", "abort", "status", "reset", "info", "clean").contains(sub)) {
                return plugin.getArenas().stream().map(ArenaRegion::getName).filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
        }
        // Restore also accepts a mode as its third argument but gets no completion for it. Every
        // other case falls through to an empty list.
        if (args.length == 3 && args[0].equalsIgnoreCase("setmode")) {
            return Arrays.stream(FillMode.values()).map(Enum::name).filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase())).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
