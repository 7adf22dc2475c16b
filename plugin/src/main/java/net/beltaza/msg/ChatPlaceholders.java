package net.beltaza.msg;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * Expands PlaceholderAPI placeholders for a player.
 */
final class ChatPlaceholders {

    /**
     * Static helper only; never instantiated.
     */
    private ChatPlaceholders() {
    }

    /** Every {@code %placeholder%} in {@code rendered}, resolved for {@code sender}. */
    static String expand(Player sender, String rendered) {
        return PlaceholderAPI.setPlaceholders(sender, rendered);
    }
}
