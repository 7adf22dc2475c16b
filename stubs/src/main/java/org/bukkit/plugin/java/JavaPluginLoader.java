// Stand-in for the Bukkit API (not the real server): creates and switches plugins.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {}

    /** The main class of the description, created with its data folder plugins/<name>. */
    public static JavaPlugin load(Server server, ClassLoader loader, PluginDescriptionFile description) {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Bukkit's loader throws InvalidPluginException here instead.
            throw new IllegalArgumentException("Cannot load " + description.getMain(), e);
        }
        // Bukkit puts the data folder beside the jar instead.
        plugin.init(server, description, new File(new File(server.getWorldContainer(), "plugins"), description.getName()), loader);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
