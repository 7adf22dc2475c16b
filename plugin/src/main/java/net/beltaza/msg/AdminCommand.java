/*
 * Handles the admin command. A sender who passes the plugin's admin permission check and gives
 * "reload" as the first argument, in any case, triggers plugin.reload() and gets a confirmation.
 * Any other input prints a single usage line. Tab completion offers "reload" only for the first
 * argument.
 */
package net.beltaza.msg;

import java.util.List;

import net.beltaza.msg.lib.text.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class AdminCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;

    AdminCommand(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Returning true even when refused keeps Bukkit from printing the command's usage text.
        if (!plugin.require(sender, plugin.settings().permAdmin)) {
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reload();
            plugin.say(sender, "reloaded");
            return true;
        }
        sender.sendMessage(Text.chat(plugin.chatPrefix()
                + "&f/skmsg reload &7- re-reads settings.yml"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty first argument matches, so "reload" is offered before anything is typed; "RE"
        // lowercases to "re" and matches too.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return List.of("reload");
        }
        return List.of();
    }
}
