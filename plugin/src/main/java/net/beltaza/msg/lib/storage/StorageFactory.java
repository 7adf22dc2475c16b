package net.beltaza.msg.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage backend that the {@code storage} section of the settings names.
 */
public final class StorageFactory {

    private static final String DEFAULT_FILE = "data/players.yml";

    private StorageFactory() {}

    /** A YAML file in the data folder: {@code storage.file}, by default data/players.yml. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String file = section == null ? DEFAULT_FILE : section.getString("file", DEFAULT_FILE);
        return new YamlStorage(new File(plugin.getDataFolder(), file));
    }
}
