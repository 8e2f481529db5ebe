// Stand-in for Bukkit's Command: a name, aliases, usage and permission.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String usage;
    private final String permission;
    private final List<String> aliases;

    protected Command(String name, String usage, String permission, List<String> aliases) {
        this.name = name;
        // A null usage stays null in this stub, whereas Bukkit substitutes "/" plus the name.
        this.usage = usage;
        this.permission = permission;
        this.aliases = aliases;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    public List<String> getAliases() { return aliases; }
}
