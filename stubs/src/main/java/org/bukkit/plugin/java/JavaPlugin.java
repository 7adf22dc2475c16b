// Stand-in for the Bukkit API (not the real server).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;

    /** Set by the loader before the plugin is enabled. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        // This stub uses a plain Logger, where Bukkit gives a PluginLogger that prefixes the
        // plugin name.
        this.logger = Logger.getLogger(description.getName());
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }

    @Override public final boolean isEnabled() { return enabled; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public Logger getLogger() { return logger; }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final Server getServer() { return server; }

    /** A file bundled with the plugin, or null. */
    @Override
    public InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    /** This plugin's command of that name from its plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Unlike Bukkit, the name is not lowercased, and no lookup of <plugin>:<name> is tried as
        // a fallback.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
