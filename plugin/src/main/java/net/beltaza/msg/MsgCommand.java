/*
 * Handles the private-message command: it checks console access and permission, resolves the first
 * argument to a visible online player, joins the rest into the message and hands both to
 * MessageService.send, which does all further checks. Tab completion offers visible player names
 * for the first argument and configured message hints after it.
 */
package net.beltaza.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class MsgCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;
    private final MessageService service;

    MsgCommand(MsgPlugin plugin, MessageService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        // Non-players may use the command only with allowConsole.
        if (!(sender instanceof Player) && !s.allowConsole) {
            plugin.say(sender, "players-only");
            return true;
        }
        if (!plugin.require(sender, s.permUse)) {
            return true;
        }
        if (args.length == 0) {
            plugin.say(sender, "usage-msg");
            return true;
        }

        // A hidden player is reported as not online, the same as an absent one.
        Player target = service.findTarget(sender, args[0]);
        if (target == null) {
            plugin.deny(sender, "player-not-online", Map.of("player", MessageService.stripCodes(args[0])));
            return true;
        }
        String message = join(args, 1);
        // A name with no text after it shows the usage instead of sending.
        if (message.isBlank()) {
            plugin.say(sender, "usage-msg");
            return true;
        }

        service.send(sender, target, message);
        // Always true, so Bukkit never prints the plugin.yml usage; refusals are reported by say
        // and deny.
        return true;
    }

    /**
     * Words from index from onward joined by single spaces: ["Alex", "hi", "there"] from 1 gives
     * "hi there".
     */
    static String join(String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            // Past the name, only the configured message hints are offered.
            return hints(plugin.settings().suggestMessage, args);
        }
        Settings s = plugin.settings();
        // The match ignores case, but completions keep the players' real spelling.
        String prefix = args[0].toLowerCase();
        List<String> matches = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player sp && !sp.canSee(p)) continue;
            if (!s.allowSelfMessage && p.equals(sender)) continue;
            if (p.getName().toLowerCase().startsWith(prefix)) {
                matches.add(p.getName());
            }
        }
        return matches;
    }

    /** The message hints, or nothing once a word is being typed. */
    static List<String> hints(List<String> suggestions, String[] args) {
        // Hints appear only while the last argument is empty, that is, right after a space; the
        // copy returned can be modified.
        if (suggestions == null || suggestions.isEmpty() || args.length == 0
                || !args[args.length - 1].isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(suggestions);
    }
}
