// Stand-in for the Bukkit API (not the real server).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    Server getServer();

    InputStream getResource(String filename);
}
