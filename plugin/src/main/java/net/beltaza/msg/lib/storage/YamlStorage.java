package net.beltaza.msg.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All records in one YAML file, namespace → key → fields, held in memory and written whole on
 * each flush. Synchronized, so the save thread and the server thread may both use it.
 */
final class YamlStorage implements Storage {

    private final File file;
    private final Map<String, Map<String, Map<String, String>>> data = new LinkedHashMap<>();

    YamlStorage(File file) {
        this.file = file;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String namespace : yml.getKeys(false)) {
            ConfigurationSection records = yml.getConfigurationSection(namespace);
            if (records == null) continue;
            for (String key : records.getKeys(false)) {
                ConfigurationSection record = records.getConfigurationSection(key);
                if (record == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (String field : record.getKeys(false)) fields.put(field, record.getString(field));
                data.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, fields);
            }
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        data.getOrDefault(namespace, Map.of()).forEach((key, fields) -> out.put(key, new LinkedHashMap<>(fields)));
        return out;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        return new LinkedHashMap<>(data.getOrDefault(namespace, Map.of()).getOrDefault(key, Map.of()));
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        data.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(fields));
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        Map<String, Map<String, String>> records = data.get(namespace);
        if (records != null) records.remove(key);
    }

    /** Writes a temporary file beside the real one and moves it over, so a crash leaves one or the other. */
    @Override
    public synchronized void flush() {
        YamlConfiguration yml = new YamlConfiguration();
        data.forEach((namespace, records) -> records.forEach((key, fields) -> {
            if (!fields.isEmpty()) yml.set(namespace + "." + key, fields);
        }));
        File temp = new File(file.getPath() + ".tmp");
        try {
            yml.save(temp);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /** Nothing to release: the file is only open while flush() writes it. */
    @Override
    public void close() {
    }
}
