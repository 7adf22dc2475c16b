package net.beltaza.msg;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * %skmsg_...% placeholders for PlaceholderAPI.
 */
final class MsgPlaceholders extends PlaceholderExpansion {

    private final MsgPlugin plugin;

    /**
     * Built only through register(), which returns PlaceholderAPI's answer.
     */
    private MsgPlaceholders(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(MsgPlugin plugin) {
        return new MsgPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() { return "skmsg"; }
    @Override public String getAuthor() { return "Example Dev"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * PlaceholderAPI keeps a persisting expansion registered across its own reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) return "";
        UUID uuid = player.getUniqueId();
        MsgStore store = plugin.store();

        // Parameters match case-insensitively. An unknown one returns null, which PlaceholderAPI
        // treats as an unknown placeholder.
        return switch (params.toLowerCase(Locale.ROOT)) {
            // True while at least one name is ignored and the feature is live.
            case "ignoring" -> String.valueOf(plugin.settings().ignoreEnabled
                    && store.ignoreCount(uuid) > 0);
            // Counts stored ignores even while the ignore feature is off, unlike "ignoring".
            case "ignore_count" -> String.valueOf(store.ignoreCount(uuid));
            // "On" means messages can come in.
            case "messages" -> String.valueOf(!plugin.settings().toggleEnabled
                    || !store.messagesBlocked(uuid));
            case "spy" -> String.valueOf(plugin.settings().spyEnabled && store.spying(uuid));
            // Name of the last conversation partner, "" when none is remembered.
            case "last_partner" -> plugin.service().lastPartnerName(uuid);
            case "unread" -> String.valueOf(plugin.service().unreadCount(uuid));
            // The chosen chat colour; empty when none is chosen.
            case "chatcolor" -> {
                ChatColors.Choice c = plugin.colors().chosen(uuid);
                yield c == null ? "" : c.display();
            }
            default -> null;
        };
    }
}
