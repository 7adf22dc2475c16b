package net.beltaza.msg;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Turns private messages off and back on.
 * <p>
 * With no argument it flips the current state, and with one it sets it.
 */
public final class ToggleCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;
    private final MsgStore store;

    ToggleCommand(MsgPlugin plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }
        Settings settings = plugin.settings();
        if (!settings.toggleEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permToggle)) {
            return true;
        }

        // This is only used when flipping.
        boolean blocked = store.messagesBlocked(player.getUniqueId());
        Boolean requested = onOff(args);
        // "on" means messages allowed, so the stored flag is the opposite: "off" gives FALSE,
        // which makes shouldBlock true.
        boolean shouldBlock = requested != null ? !requested : !blocked;

        store.setMessagesBlocked(player.getUniqueId(), shouldBlock);
        plugin.say(sender, shouldBlock ? "messages-disabled" : "messages-enabled");
        return true;
    }

    /**
     * Read an argument as an explicit on/off, or {@code null} for "flip it".
     * <p>
     * Shared with {@link SpyCommand}, so the two commands accept exactly the
     * same words.
     */
    static Boolean onOff(String[] args) {
        if (args.length == 0) {
            return null;
        }
        // Only the first argument is read, and any extra ones are ignored.
        return switch (args[0].toLowerCase()) {
            case "on", "true", "yes", "enable", "enabled" -> Boolean.TRUE;
            case "off", "false", "no", "disable", "disabled" -> Boolean.FALSE;
            default -> null; // unknown --> flip, and there is no message for what was typed
        };
    }

    static List<String> onOffCompletions(String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) {
            return List.of();
        }
        List<String> completions = new ArrayList<>(2);
        for (String option : new String[]{"on", "off"}) {
            // Prefix match: "" offers both, "o" offers both, and "of" offers only "off".
            if (option.startsWith(args[0].toLowerCase())) {
                completions.add(option);
            }
        }
        return completions;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return onOffCompletions(args);
    }
}
