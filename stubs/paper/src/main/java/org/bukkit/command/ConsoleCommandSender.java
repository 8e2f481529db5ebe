// Stand-in for Bukkit's console sender: has every permission; its messages go to the console output.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() { return "console"; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) { Bukkit.getServer().print("[to console] " + Bukkit.getServer().plain(message)); }
}
