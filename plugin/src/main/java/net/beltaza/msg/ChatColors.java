package net.beltaza.msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.msg.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * The chat colours players can wear, and the permission that decides who may
 * wear which.
 *
 * <p>A colour's id is what players type; its configured hex value is what
 * appears in chat.
 */
final class ChatColors {

    /**
     * The whole trimmed value must be six hex digits, with or without a leading #. For example,
     * "#ff8800" and "ff8800" both give group 1 = ff8800.
     */
    private static final Pattern HEX = Pattern.compile("#?([0-9a-fA-F]{6})");

    /** One colour a player may wear, as configured. */
    record Choice(String id, String display, String legacy) {}

    private final MsgPlugin plugin;
    /**
     * Replaced as a whole on each load and not changed afterwards, so chat threads see either the
     * old or the new catalogue.
     */
    private volatile Map<String, Choice> byId = Map.of();

    ChatColors(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads {@code chat-colors} and registers one permission per colour. */
    void loadCatalogue(ConfigurationSection root) {
        Map<String, Choice> loaded = new LinkedHashMap<>();
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(id);
                // Entries that are plain values rather than sections are skipped without a
                // warning.
                if (section == null) continue;
                String raw = section.getString("color", "");
                Matcher hex = raw == null ? null : HEX.matcher(raw.trim());
                if (hex == null || !hex.matches()) {
                    plugin.getLogger().warning("chat-colors." + id
                            + " has no readable colour - skipped.");
                    continue;
                }
                // Ids are stored lowercase. Two ids that differ only in case become one entry, and
                // the later section's values win.
                String key = id.toLowerCase(Locale.ROOT);
                // The display name falls back to the id as written, before lowercasing.
                loaded.put(key, new Choice(key,
                        section.getString("name", id),
                        Text.toLegacy("&#" + hex.group(1))));
            }
        }
        byId = loaded;
        register(loaded.keySet());
    }

    /**
     * Hands each colour a permission of its own.
     *
     * <p>Default FALSE, so nobody wears anything until somebody grants it. A
     * permission that is already registered is left as it is.
     */
    private void register(Set<String> ids) {
        PluginManager pm = Bukkit.getPluginManager();
        for (String id : ids) {
            String node = permission(id);
            // Nothing here removes the node of a colour that was dropped from the config.
            if (pm.getPermission(node) != null) continue;
            pm.addPermission(new Permission(node,
                    "Wear the " + id + " chat colour",
                    PermissionDefault.FALSE));
        }
    }

    static String permission(String id) {
        return "skmsg.color." + id;
    }

    Choice choice(String id) {
        // A null id, such as when no colour is stored, gives null rather than failing.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /** The colour this player is wearing, or null. */
    Choice chosen(UUID uuid) {
        return choice(plugin.store().color(uuid));
    }

    /** The legacy colour a player's messages start with, or an empty string. */
    String legacyOf(UUID uuid) {
        Choice choice = chosen(uuid);
        return choice == null ? "" : choice.legacy();
    }

    /** Every colour this player is allowed to use. */
    List<Choice> owned(Player player) {
        List<Choice> list = new ArrayList<>();
        for (Choice choice : byId.values()) {
            if (player.hasPermission(permission(choice.id()))) list.add(choice);
        }
        return list;
    }
}
