/*
 * Wires the plugin together. start builds the Settings, the store, the colour catalogue and
 * MessageService, registers the chat listeners and the optional placeholders, and binds each
 * command. Later code reads settings through settings() on each use, so reload swaps in a new
 * Settings object and reapplies the store and colour options without rebuilding listeners or
 * commands. stop unregisters the listeners and shuts the store down. The say and deny helpers look
 * up texts under "messages." in the configuration, and deny adds the error sound.
 */
package net.beltaza.msg;

import java.util.Map;

import net.beltaza.msg.lib.platform.Scheduler;
import net.beltaza.msg.lib.storage.StorageFactory;
import net.beltaza.msg.lib.text.Text;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Private messages with reply tracking, social spy and chat colours.
 */
public final class MsgPlugin extends MsgBase {

    /**
     * Volatile, so a Settings object swapped in by reload is seen at once by code running on other
     * threads.
     */
    private volatile Settings settings;
    private MsgStore store;
    private MessageService service;
    private ChatColors colors;
    private ChatIgnoreListener ignoreListener;
    private ChatFormat formatListener;
    private ChatFilter filterListener;
    private ChatFlood floodListener;
    private ChatMentions mentionListener;
    private boolean vault;

    @Override
    protected void start() {
        settings = new Settings(config().yaml(), getLogger());

        // Set from the plugin's presence only, and consulted by rankPrefix.
        vault = getServer().getPluginManager().getPlugin("Vault") != null;
        if (!vault && settings.chatFormatEnabled) {
            getLogger().info("No Vault - the public chat format shows names without a rank prefix.");
        }

        // The store is built by StorageFactory.baue from the storage section and loaded before the
        // spy and autosave options are applied and before any listener or command can read it.
        store = new MsgStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        store.load();
        store.rememberSpies(settings.spyRemember);
        store.startAutoSave(settings.saveIntervalSeconds);

        colors = new ChatColors(this);
        colors.loadCatalogue(config().yaml().getConfigurationSection("chat-colors"));

        // Private messages are the plugin's reason to exist - always on.
        service = new MessageService(this, store);
        // Registered so its join and quit handlers run.
        getServer().getPluginManager().registerEvents(service, this);

        // The public-chat listeners.
        floodListener = new ChatFlood(this);
        filterListener = new ChatFilter(this);
        formatListener = new ChatFormat(this, colors);
        ignoreListener = new ChatIgnoreListener(this, store);
        mentionListener = new ChatMentions(this, store);
        getServer().getPluginManager().registerEvents(floodListener, this);
        getServer().getPluginManager().registerEvents(filterListener, this);
        getServer().getPluginManager().registerEvents(formatListener, this);
        getServer().getPluginManager().registerEvents(ignoreListener, this);
        getServer().getPluginManager().registerEvents(mentionListener, this);

        // %skmsg_...% - effective only when PlaceholderAPI is present.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // When PlaceholderAPI refuses the expansion, only a warning is logged and the plugin
            // keeps running.
            if (MsgPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %" + "skmsg_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Commands are bound last, after the service and store they use exist.
        bind("msg", new MsgCommand(this, service));
        bind("r", new ReplyCommand(this, service));
        bind("msgtoggle", new ToggleCommand(this, store));
        bind("ignore", new IgnoreCommand(this, store, IgnoreCommand.Mode.TOGGLE));
        bind("unignore", new IgnoreCommand(this, store, IgnoreCommand.Mode.REMOVE));
        bind("ignorelist", new IgnoreCommand(this, store, IgnoreCommand.Mode.LIST));
        bind("socialspy", new SpyCommand(this, store));
        bind("chatcolor", new ChatColorCommand(this, colors));
        bind("mentions", new MentionsCommand(this, store));
        bind("skmsg", new AdminCommand(this));

        getLogger().info("Private messages ready"
                + (Scheduler.folia() ? " (Folia)" : "")
                + (settings.mentionsEnabled ? ", chat mentions on" : "") + ".");
    }

    @Override
    protected void stop() {
        // The instanceof check skips listener fields still null after a partial start, and the
        // store has its own null check.
        for (Object l : new Object[]{service, ignoreListener, formatListener, filterListener, floodListener, mentionListener}) {
            if (l instanceof Listener listener) HandlerList.unregisterAll(listener);
        }
        if (store != null) {
            store.shutdown();
        }
    }

    public void reload() {
        // Order matters: the configuration is reloaded before the prefix and Settings read it, and
        // the store options come from the new Settings.
        config().load(true);
        reloadPrefix();
        settings = new Settings(config().yaml(), getLogger());
        store.rememberSpies(settings.spyRemember);
        // Called again so the new save interval takes effect.
        store.startAutoSave(settings.saveIntervalSeconds);
        colors.loadCatalogue(config().yaml().getConfigurationSection("chat-colors"));
    }

    private void bind(String name, CommandExecutor executor) {
        PluginCommand c = getCommand(name);
        // A missing command is only logged; the remaining commands are still bound.
        if (c == null) {
            // Should not happen with a complete plugin.yml - say so instead of silently dying.
            getLogger().warning("Command '" + name + "' is not declared in plugin.yml - it will not work.");
            return;
        }
        c.setExecutor(executor);
        // A tab completer is set only when the executor also implements TabCompleter.
        if (executor instanceof TabCompleter tc) c.setTabCompleter(tc);
    }

    Settings settings() { return settings; }
    MsgStore store() { return store; }
    MessageService service() { return service; }
    ChatColors colors() { return colors; }

    /** The player's rank prefix, or "" without Vault - shared by the public chat format. */
    String rankPrefix(Player player) {
        // VaultChat is called only when Vault is present; otherwise no rank prefix is shown.
        return vault ? VaultChat.prefix(player, getLogger()) : "";
    }

    // --- permission & messaging helpers used by the features

    boolean allowed(CommandSender sender, String permission) {
        // A null or empty permission lets everyone through.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    boolean require(CommandSender sender, String permission) {
        if (allowed(sender, permission)) return true;
        // The no-permission text gets the missing permission as its placeholder.
        deny(sender, "no-permission", Map.of("permission", permission));
        return false;
    }

    void say(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = config().yaml().getString("messages." + key, "");
        // A missing or empty text sends nothing, so a message can be switched off by emptying it
        // in the configuration.
        if (text == null || text.isEmpty()) return;
        sender.sendMessage(Text.chat(Text.apply(settings.prefix + text, placeholders)));
    }

    void say(CommandSender sender, String key) {
        say(sender, key, Map.of());
    }

    String text(String key, String fallback) {
        String s = config().yaml().getString("messages." + key, fallback);
        // The fallback also covers a key that is present but null.
        return s == null ? fallback : s;
    }

    void deny(CommandSender sender, String key, Map<String, String> placeholders) {
        say(sender, key, placeholders);
        // The error sound plays even when the text itself was switched off.
        settings.sounds.play(sender, "error");
    }

    void deny(CommandSender sender, String key) {
        deny(sender, key, Map.of());
    }

    String chatPrefix() {
        // Returns the prefix MsgBase read from "prefix" at enable or in reloadPrefix, not
        // settings.prefix.
        return prefix();
    }
}
