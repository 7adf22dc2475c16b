/*
 * Sets a player's social spy state: after three checks it works out the wanted state and stores it
 * in MsgStore under the player's UUID, then confirms it with a message key. The on/off words and
 * the completions come from ToggleCommand's static helpers, so both commands accept the same
 * arguments.
 */
package net.beltaza.msg;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Turns social spy on or off for the player; with no argument it flips the
 * current state.
 */
public final class SpyCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;
    private final MsgStore store;

    SpyCommand(MsgPlugin plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and other non-players only get players-only, and true is returned so no
        // usage text is shown.
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }
        Settings settings = plugin.settings();
        if (!settings.spyEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permSpy)) {
            return true;
        }

        // An unknown word also gives null, so an argument such as maybe flips the state just like
        // no argument does.
        Boolean requested = ToggleCommand.onOff(args);
        boolean spying = requested != null ? requested : !store.spying(player.getUniqueId());
        store.setSpying(player.getUniqueId(), spying);
        plugin.say(sender, spying ? "spy-enabled" : "spy-disabled");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return ToggleCommand.onOffCompletions(args);
    }
}
