/*
 * Lets a player turn mention pings on or off through a per-player flag in MsgStore. Consoles, a
 * disabled mention feature and missing permission are turned away first. ToggleCommand parses the
 * argument and supplies the completions.
 */
package net.beltaza.msg;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /mentions [on|off]} - toggles whether the player is pinged when mentioned.
 */
final class MentionsCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;
    private final MsgStore store;

    MentionsCommand(MsgPlugin plugin, MsgStore store) {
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
        if (!settings.mentionsEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permMentionToggle)) return true;

        // Without on/off the setting flips.
        boolean off = store.mentionsOff(player.getUniqueId());
        Boolean verdict = ToggleCommand.onOff(args);
        // For example, with pings off and no argument, nowOff becomes false; with "off" it is true
        // whatever the current state.
        boolean nowOff = verdict == null ? !off : !verdict;
        store.setMentionsOff(player.getUniqueId(), nowOff);
        plugin.say(sender, nowOff ? "mentions-disabled" : "mentions-enabled");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return ToggleCommand.onOffCompletions(args);
    }
}
