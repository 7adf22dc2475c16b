// Stand-in for the Bukkit API (not the real server): one concrete class in place of the interface.
// It loads plugins from their plugin.yml, enables and disables them, and calls their event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the plugin of a jar, from the plugin.yml inside it. */
    public Plugin loadPlugin(File file) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(file + " holds no plugin.yml");
        try (InputStream in = yml.openStream()) {
            return loadPlugin(loader, new PluginDescriptionFile(in));
        }
    }

    /** Stand-in: loads the plugin that the description names from the class loader, with its commands and permissions. */
    public synchronized Plugin loadPlugin(ClassLoader loader, PluginDescriptionFile description) {
        JavaPlugin plugin = JavaPluginLoader.load(server, loader, description);
        plugins.put(description.getName(), plugin);
        // Commands and permissions are set up at load here; Bukkit sets them up when the plugin is
        // enabled.
        description.getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            command.setUsage(values.get("usage") == null ? "" : String.valueOf(values.get("usage")));
            Object aliases = values.get("aliases");
            if (aliases instanceof List<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            server.registerCommand(command);
        });
        for (Permission permission : description.getPermissions()) addPermission(permission);
        return plugin;
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        HandlerList.unregisterAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(List.of(getPlugins()));
        Collections.reverse(all);
        for (Plugin plugin : all) disablePlugin(plugin);
    }

    /** Each public or declared method marked @EventHandler, whose one parameter is an event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which refuses listeners of a disabled plugin, this stub registers them
        // whatever the plugin's state.
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        for (Method method : listener.getClass().getDeclaredMethods()) if (!methods.contains(method)) methods.add(method);
        for (Method method : methods) {
            if (method.getAnnotation(EventHandler.class) == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            try {
                ((HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null))
                        .register(listener, plugin, method);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(method + " listens to an event without getHandlerList()", e);
            }
        }
    }

    public void callEvent(Event event) {
        // No thread checks and no lock: handlers run on the caller's thread, where Bukkit rejects
        // a synchronous event fired off the main thread.
        event.getHandlers().call(event);
    }

    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) throw new IllegalArgumentException("The permission " + key + " is already defined.");
        permissions.put(key, permission);
    }
}
