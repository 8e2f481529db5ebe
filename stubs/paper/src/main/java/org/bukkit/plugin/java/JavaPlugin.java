// Stand-in for Bukkit's JavaPlugin: plugin.yml, data folder, config.yml, resources, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Map<String, Object> description;
    private File dataFolder;
    private ClassLoader resources;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    /** Host side: called once by the plug-in manager right after construction. */
    @SuppressWarnings("unchecked")
    public final void init(Map<String, Object> description, File dataFolder, ClassLoader resources) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = Logger.getLogger(getName());
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        cmds.forEach((name, props) -> {
            Map<String, Object> p = props == null ? Map.of() : props;
            Object aliases = p.getOrDefault("aliases", List.of());
            commands.put(name, new PluginCommand(name, this, String.valueOf(p.getOrDefault("usage", "")),
                    (String) p.get("permission"), aliases instanceof List<?> l ? (List<String>) l : List.of(String.valueOf(aliases))));
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Host side. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public String getName() { return String.valueOf(description.get("name")); }

    public String getVersion() { return String.valueOf(description.get("version")); }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    /**
     * Looks up the exact name as written in plugin.yml; Bukkit lowercases the name first, also
     * tries the plug-in-name prefix, and returns only a command this plug-in owns.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Host side. */
    public List<PluginCommand> getCommands() { return List.copyOf(commands.values()); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml again into a new configuration object. */
    public void reloadConfig() {
        // Unlike Bukkit, the config.yml inside the jar is not set as defaults here, so a key
        // missing from the file on disk has no default value.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a file from the plug-in's jar into its data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = resources.getResourceAsStream(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            // An existing file without replace is kept silently here, while Bukkit logs a warning
            // in that case.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e.getMessage());
        }
    }
}
