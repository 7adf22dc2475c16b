package net.beltaza.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Keeps a player's public chat away from anyone who has ignored them.
 *
 * <p>The chat recipient set may be unmodifiable. A failed {@code removeAll}
 * is caught and reported once in the log instead of being swallowed.
 */
final class ChatIgnoreListener implements Listener {

    private final MsgPlugin plugin;
    private final MsgStore store;

    private final AtomicBoolean warnedImmutable = new AtomicBoolean();

    ChatIgnoreListener(MsgPlugin plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Runs after the LOWEST and LOW chat listeners, and skips messages they cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        if (!settings.ignoreEnabled || !settings.ignoreAffectsChat) return;

        Player sender = event.getPlayer();
        // Protected senders reach everyone, even players who ignore them.
        if (MessageService.protectedFromIgnore(sender, settings)) return;

        UUID senderId = sender.getUniqueId();
        // Most chat is from people nobody ignores. Bail before looking at a
        // single recipient.
        if (!store.isIgnoredByAnyone(senderId)) return;

        Set<Player> recipients = event.getRecipients();
        // Removals are collected first, because changing the set while iterating over it can
        // throw.
        List<Player> remove = null;
        for (Player recipient : recipients) {
            UUID recipientId = recipient.getUniqueId();
            // A sender always keeps their own message, even if they somehow ignore themselves.
            if (recipientId.equals(senderId)) continue;
            if (store.ignores(recipientId, senderId)) {
                if (remove == null) remove = new ArrayList<>(4);
                remove.add(recipient);
            }
        }
        if (remove == null) return;

        try {
            recipients.removeAll(remove);
        } catch (UnsupportedOperationException e) {
            if (warnedImmutable.compareAndSet(false, true)) {
                plugin.getLogger().warning("Another plugin supplies a chat recipient list that cannot be"
                        + " changed - ignored players stay visible in chat."
                        + " Private messages are unaffected. Set ignore.affects-chat to false to stop"
                        + " trying.");
            }
        }
    }
}
