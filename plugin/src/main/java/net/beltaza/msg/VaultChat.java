package net.beltaza.msg;

import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads a player's chat prefix through Vault.
 * <p>
 * Without a registered chat service the prefix is an empty string.
 */
final class VaultChat {

    /**
     * Looked up at most once, and remembered whatever the answer was, so a
     * missing chat service is reported with a single log line.
     */
    private static RegisteredServiceProvider<Chat> service;

    /** Set once the lookup has happened, whether or not it found anything. */
    private static boolean looked;

    private VaultChat() {}

    static String prefix(Player player, Logger logger) {
        if (!looked) {
            // This is set before the lookup, so the lookup is tried once even if it throws. A chat
            // service registered later is never picked up.
            looked = true;
            service = Bukkit.getServicesManager().getRegistration(Chat.class);
            if (service == null) {
                logger.info("Vault is installed but no chat service is registered - "
                        + "chat shows names without a rank prefix.");
            }
        }
        if (service == null) {
            return "";
        }
        try {
            // A null prefix or a provider exception gives "", so chat still renders without a
            // rank.
            String value = service.getProvider().getPlayerPrefix(player);
            return value == null ? "" : value;
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
