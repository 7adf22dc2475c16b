package net.beltaza.msg.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * Reports a finished start.
 */
public final class Startup {

    private Startup() {}

    /** One log line with the plugin's name and version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " started.");
    }
}
