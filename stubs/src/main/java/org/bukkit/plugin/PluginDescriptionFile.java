// Stand-in for the Bukkit API (not the real server): what a plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName;
        version = pluginVersion;
        main = mainClass;
    }

    /** Read as plain YAML maps, since permission nodes hold dots. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yml = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        name = (String) yml.get("name");
        // A missing version gives an empty string here; Bukkit rejects a plugin.yml without one.
        version = String.valueOf(yml.getOrDefault("version", ""));
        main = (String) yml.get("main");
        if (name == null || main == null) throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).forEach((command, values) ->
                commands.put(command, values instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        ((Map<String, Object>) yml.getOrDefault("permissions", Map.of())).forEach((node, values) -> {
            Map<String, Object> map = values instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            // An unknown default word gives null, which Permission turns into op, where Bukkit
            // rejects the plugin.yml.
            permissions.add(new Permission(node, String.valueOf(map.getOrDefault("description", "")),
                    PermissionDefault.getByName(String.valueOf(map.getOrDefault("default", "op")))));
        });
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }
}
