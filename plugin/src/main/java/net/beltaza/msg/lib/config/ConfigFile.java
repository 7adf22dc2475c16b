package net.beltaza.msg.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plugin's data folder, with the copy bundled in the jar as its defaults.
 */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    /** Sections the owner's file alone decides; remembered across loads, so a reload keeps them too. */
    private final Set<String> eigene = new LinkedHashSet<>();
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Reads the file, copying the bundled one into the data folder first when it is missing. With
     * {@code ergaenzen}, keys the file lacks are taken from the bundled copy, except inside
     * {@code ownSections}, which stay exactly as the owner wrote them.
     */
    public ConfigFile load(boolean ergaenzen, String... ownSections) {
        eigene.addAll(List.of(ownSections));
        File file = new File(plugin.getDataFolder(), name);
        if (!file.isFile()) {
            try (InputStream bundled = plugin.getResource(name)) {
                Files.createDirectories(plugin.getDataFolder().toPath());
                if (bundled != null) Files.copy(bundled, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot write " + file, e);
            }
        }
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        if (ergaenzen) {
            YamlConfiguration defaults = bundled();
            for (String path : defaults.getKeys(true)) {
                if (defaults.isConfigurationSection(path) || loaded.contains(path) || ownSection(path)) continue;
                loaded.set(path, defaults.get(path));
            }
        }
        yaml = loaded;
        return this;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    private boolean ownSection(String path) {
        for (String section : eigene) {
            if (path.equals(section) || path.startsWith(section + ".")) return true;
        }
        return false;
    }

    private YamlConfiguration bundled() {
        try (InputStream in = plugin.getResource(name)) {
            return in == null ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the bundled " + name, e);
        }
    }
}
