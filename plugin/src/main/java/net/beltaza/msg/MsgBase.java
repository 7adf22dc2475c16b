package net.beltaza.msg;

import net.beltaza.msg.lib.SKModule;
import net.beltaza.msg.lib.config.ConfigFile;
import net.beltaza.msg.lib.platform.Startup;

/**
 * Loads settings.yml and the prefix before start(). A failing start() disables the plugin.
 */
public abstract class MsgBase extends SKModule {

    private ConfigFile config;
    private String prefix = "";

    protected abstract void start() throws Exception;
    protected void stop() {}

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "chat-colors");
        // The prefix is read once, not on every message.
        prefix = config.yaml().getString("prefix", "");

        // Any exception from start() disables the plugin. Startup.melde is reached only after a
        // complete start.
        try {
            start();
            Startup.melde(this);
        } catch (Exception hochfahrfehler) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            hochfahrfehler.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /** The loaded configuration. */
    protected ConfigFile config() {
        return config;
    }

    /** Re-reads the prefix after the configuration was reloaded. */
    protected void reloadPrefix() {
        prefix = config.yaml().getString("prefix", "");
    }

    /** The prefix shared by all messages of this plugin. */
    protected String prefix() {
        return prefix;
    }
}
