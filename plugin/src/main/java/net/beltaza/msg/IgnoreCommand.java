/*
 * Serves three commands with one executor class, picked by the Mode given at construction: toggle
 * an ignore entry, remove one, or list them. onCommand first turns away non-players, a disabled
 * ignore feature and missing permission, then dispatches. Names are resolved through the store and
 * then among exact-name online players. New entries go through add, which applies the protection
 * and size checks. Tab completion follows the same mode split.
 */
package net.beltaza.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /ignore <player>}, {@code /ignore list}, {@code /unignore <player>} and the list command - one executor
 * in three modes.
 */
public final class IgnoreCommand implements CommandExecutor, TabCompleter {

    /** Which of the commands this executor serves. */
    enum Mode {TOGGLE, REMOVE, LIST}

    /**
     * Serves as both the /ignore subcommand keyword and a tab suggestion.
     */
    private static final String LIST_WORD = "list";

    private final MsgPlugin plugin;
    private final MsgStore store;
    private final Mode mode;

    IgnoreCommand(MsgPlugin plugin, MsgStore store, Mode mode) {
        this.plugin = plugin;
        this.store = store;
        this.mode = mode;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }
        Settings settings = plugin.settings();
        if (!settings.ignoreEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        // Every path returns true, so Bukkit never prints the command's usage text; feedback comes
        // only from plugin messages.
        if (!plugin.require(sender, settings.permIgnore)) return true;

        if (mode == Mode.LIST) {
            showList(player, settings);
            return true;
        }
        // /ignore list shows the list - unless a known player is named "list".
        if (mode == Mode.TOGGLE && args.length == 1 && args[0].equalsIgnoreCase(LIST_WORD)
                && resolve(args[0]) == null) {
            showList(player, settings);
            return true;
        }
        // Reached only after the list shortcut, so a bare /ignore or /unignore shows its usage.
        if (args.length == 0) {
            plugin.say(sender, mode == Mode.REMOVE ? "usage-unignore" : "usage-ignore");
            return true;
        }

        // Only the first argument is used; any further arguments are ignored.
        UUID target = resolve(args[0]);
        if (target == null) {
            plugin.deny(sender, "ignore-unknown-player", Map.of("player", MessageService.stripCodes(args[0])));
            return true;
        }
        // Only TOGGLE refuses self; in REMOVE mode one's own name reaches the removal branch
        // below.
        if (mode == Mode.TOGGLE && target.equals(player.getUniqueId())) {
            plugin.deny(sender, "ignore-self");
            return true;
        }

        String targetName = store.nameOf(target);
        // In TOGGLE mode an existing entry is removed, so running /ignore on the same name twice
        // adds it and then removes it again.
        if (mode == Mode.REMOVE || store.ignores(player.getUniqueId(), target)) {
            if (store.removeIgnore(player.getUniqueId(), target)) {
                plugin.say(sender, "ignore-removed", Map.of("player", targetName));
                settings.sounds.play(sender, "ignore-removed");
            } else {
                // /unignore of someone not on the list.
                plugin.deny(sender, "ignore-not-ignored", Map.of("player", targetName));
            }
            return true;
        }

        add(player, target, targetName, settings);
        return true;
    }

    /**
     * Adds an entry after the protection and limit checks, then confirms with a message and a
     * sound.
     */
    private void add(Player player, UUID target, String targetName, Settings settings) {
        // Protected players cannot be ignored.
        Player targetOnline = Bukkit.getPlayer(target);
        // Protection can only be checked on an online player, so an offline target skips this
        // check.
        if (targetOnline != null && MessageService.protectedFromIgnore(targetOnline, settings)) {
            plugin.deny(player, "ignore-protected", Map.of("player", targetName));
            return;
        }
        // A maximum of zero or less means no limit.
        if (settings.ignoreMaxEntries > 0 && store.ignoreCount(player.getUniqueId()) >= settings.ignoreMaxEntries) {
            plugin.deny(player, "ignore-limit", Map.of("max", String.valueOf(settings.ignoreMaxEntries)));
            return;
        }
        store.addIgnore(player.getUniqueId(), target);
        plugin.say(player, "ignore-added", Map.of("player", targetName));
        settings.sounds.play(player, "ignore-added");
    }

    private void showList(Player player, Settings settings) {
        List<UUID> ignored = store.ignoreList(player.getUniqueId());
        if (ignored.isEmpty()) {
            plugin.say(player, "ignore-list-empty");
            return;
        }
        // The header's max placeholder shows the configured number, or the no-limit text when the
        // maximum is zero or less.
        String max = settings.ignoreMaxEntries > 0 ? String.valueOf(settings.ignoreMaxEntries)
                : plugin.text("ignore-list-no-limit", "no limit");
        plugin.say(player, "ignore-list-header", Map.of("count", String.valueOf(ignored.size()), "max", max));
        // Entries are numbered from 1, in the order the store returns them.
        int number = 1;
        for (UUID target : ignored) {
            plugin.say(player, "ignore-list-entry",
                    Map.of("number", String.valueOf(number++), "player", store.nameOf(target)));
        }
    }

    /** Looks the name up in the store first, then among online players. */
    private UUID resolve(String name) {
        // The store can know players who are offline; the online lookup needs the exact name.
        UUID known = store.byName(name);
        if (known != null) return known;
        Player online = Bukkit.getPlayerExact(name);
        return online == null ? null : online.getUniqueId();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // LIST takes no argument, and only the first argument is completed.
        if (mode == Mode.LIST || args.length != 1 || !(sender instanceof Player player)) return List.of();
        String prefix = args[0].toLowerCase();
        List<String> completions = new ArrayList<>();
        // Unignore suggests only names already on the sender's list, matched by case-insensitive
        // prefix.
        if (mode == Mode.REMOVE) {
            for (UUID ignored : store.ignoreList(player.getUniqueId())) {
                String name = store.nameOf(ignored);
                if (name.toLowerCase().startsWith(prefix)) completions.add(name);
            }
            return completions;
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Players hidden from the sender, and the sender themselves, are never suggested.
            if (!player.canSee(other) || other.equals(player)) continue;
            if (other.getName().toLowerCase().startsWith(prefix)) {
                completions.add(other.getName());
            }
        }
        // /ignore list works too, so suggest the word.
        if (LIST_WORD.startsWith(prefix)) completions.add(LIST_WORD);
        return completions;
    }
}
