package net.beltaza.msg.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin base of the SK modules: a JavaPlugin that can switch itself off.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin, for example after a start that failed. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
