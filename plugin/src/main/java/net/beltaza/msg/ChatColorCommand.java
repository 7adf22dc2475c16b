/*
 * Lets a player list, clear or choose a chat colour. Non-players are refused. With no argument,
 * the player's owned colours are listed as clickable lines. "off", "reset" or "none" clears the
 * stored colour. Any other word is looked up in the ChatColors catalogue, checked against that
 * colour's own permission, stored against the player's UUID and then previewed. Tab completion
 * offers owned ids plus "off".
 */
package net.beltaza.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.msg.lib.text.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ChatColorCommand implements CommandExecutor, TabCompleter {

    private final MsgPlugin plugin;
    private final ChatColors colors;

    ChatColorCommand(MsgPlugin plugin, ChatColors colors) {
        this.plugin = plugin;
        this.colors = colors;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }

        if (args.length == 0) {
            list(player);
            return true;
        }

        // Lowercased so the clear keywords and the lowercase catalogue keys match in any case; the
        // original spelling is kept for the unknown-colour message.
        String wanted = args[0].toLowerCase(Locale.ROOT);
        if (wanted.equals("off") || wanted.equals("reset") || wanted.equals("none")) {
            // A null id clears the colour, since ChatColors.choice(null) returns null and the
            // player then wears no colour.
            plugin.store().setColor(player.getUniqueId(), null);
            plugin.say(player, "color-cleared");
            return true;
        }

        ChatColors.Choice choice = colors.choice(wanted);
        if (choice == null) {
            plugin.deny(player, "color-unknown", Map.of("color", args[0]));
            return true;
        }
        // Owning a colour means holding its permission, and this is checked on every set, not only
        // when listing.
        if (!player.hasPermission(ChatColors.permission(choice.id()))) {
            plugin.deny(player, "color-locked", Map.of("color", choice.display()));
            return true;
        }

        // Only the id is stored, so the colour's legacy code is looked up from the current
        // catalogue each time it is used.
        plugin.store().setColor(player.getUniqueId(), choice.id());
        plugin.say(player, "color-set", Map.of("color", choice.display()));
        // The colour's legacy code is put in front of the preview text, so the player sees it in
        // the new colour.
        player.sendMessage(Text.chat(choice.legacy()
                + plugin.text("color-preview", "This is what your messages look like now.")));
        return true;
    }

    /** One clickable line per colour the player may wear. */
    private void list(Player player) {
        List<ChatColors.Choice> owned = colors.owned(player);
        if (owned.isEmpty()) {
            plugin.say(player, "color-none-owned");
            return;
        }
        plugin.say(player, "color-list-header");

        // Null when nothing is stored or the stored id is no longer in the catalogue, in which
        // case no entry is marked active.
        ChatColors.Choice current = colors.chosen(player.getUniqueId());
        for (ChatColors.Choice choice : owned) {
            boolean active = current != null && current.id().equals(choice.id());
            Map<String, String> ph = Map.of("color", choice.legacy() + choice.display());
            String line = Text.apply(plugin.text(
                    active ? "color-list-entry-active" : "color-list-entry",
                    active ? "  &f> %color%" : "  &8- %color%"), ph);
            String hover = Text.apply(plugin.text("color-hover", "&fClick to use %color%"), ph);
            // Clicking runs /chatcolor with the id, which goes back through onCommand with its
            // permission check.
            Text.sendClickable(player, line, "/chatcolor " + choice.id(), hover);
        }
        player.sendMessage(Text.chat(plugin.text("color-list-footer",
                "&7Use &f/chatcolor off &7to go back to the default.")));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !(sender instanceof Player player)) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (ChatColors.Choice choice : colors.owned(player)) {
            ids.add(choice.id());
        }
        // "off" is always offered, even with no owned colours, but "reset" and "none" are not. For
        // the prefix "o", "off" stays along with any id starting with "o".
        ids.add("off");
        String prefix = args[0].toLowerCase(Locale.ROOT);
        ids.removeIf(id -> !id.startsWith(prefix));
        return ids;
    }
}
