/*
 * Handles the quick-reply command: it checks that the sender may use it (a player, or the console
 * when settings allow, plus the reply permission) and that a message was given. It then asks
 * MessageService for the sender's reply target, resolves that to a live recipient and sends the
 * joined text.
 */
package net.beltaza.msg;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Quick reply: {@code /r <message>} sends a private message to the sender's last chat partner.
 */
public final class ReplyCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;
    private final MessageService service;

    ReplyCommand(MsgPlugin plugin, MessageService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings settings = plugin.settings();
        if (!(sender instanceof Player) && !settings.allowConsole) {
            plugin.say(sender, "players-only");
            return true;
        }
        if (!plugin.require(sender, settings.permReply)) return true;

        // Every argument from index 0 is the message, so an empty or all-space argument list ends
        // in the usage hint.
        String message = MsgCommand.join(args, 0);
        if (message.isBlank()) {
            plugin.say(sender, "usage-reply");
            return true;
        }

        MessageService.ReplyTarget target = service.replyTarget(sender);
        if (target == null) {
            plugin.deny(sender, "no-reply-target");
            return true;
        }
        // A known target can still resolve to null, which is reported as the player not being
        // online.
        CommandSender recipient = service.resolve(target, sender);
        if (recipient == null) {
            plugin.deny(sender, "player-not-online",
                    Map.of("player", MessageService.stripCodes(target.name())));
            return true;
        }
        service.send(sender, recipient, message);
        // Every path returns true, so Bukkit never prints the command's own usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return MsgCommand.hints(plugin.settings().suggestReply, args);
    }
}
