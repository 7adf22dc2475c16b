package net.beltaza.msg;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltaza.msg.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Rewrites the public chat line, when the operator has switched it on.
 *
 * <p>The configured format is split at {@code %message%}; the text around it
 * is expanded and the message itself goes in as {@code %2$s}, preceded by the
 * player's chat colour.
 *
 * <p>Disabled, it does not touch the event at all.
 */
final class ChatFormat implements Listener {

    private static final String MESSAGE = "%message%";

    private final MsgPlugin plugin;
    private final ChatColors colors;
    private final AtomicBoolean warnedNoMessage = new AtomicBoolean();

    ChatFormat(MsgPlugin plugin, ChatColors colors) {
        this.plugin = plugin;
        this.colors = colors;
    }

    /**
     * Runs after the LOWEST chat listeners. Events they cancelled never reach here.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        if (!settings.chatFormatEnabled || settings.chatFormat == null
                || settings.chatFormat.isEmpty()) {
            return;
        }

        int at = settings.chatFormat.indexOf(MESSAGE);
        // Without %message% there is nowhere to put what was said, so the format is left alone.
        if (at < 0) {
            // Warned once per instance, although the check runs again on every message.
            if (warnedNoMessage.compareAndSet(false, true)) {
                plugin.getLogger().warning("chat-format.format has no %message% in it"
                        + " - the public chat format is being left alone.");
            }
            return;
        }

        Player player = event.getPlayer();
        Map<String, String> ph = Map.of(
                "prefix", plugin.rankPrefix(player),
                "player", settings.useDisplayNames ? player.getDisplayName() : player.getName());

        // Placeholders are applied first, then PlaceholderAPI, then colour codes. For example,
        // "[%prefix%] %player%: %message%!" splits into the head "[%prefix%] %player%: " and the
        // tail "!".
        String head = Text.chat(expand(player, Text.apply(settings.chatFormat.substring(0, at), ph)));
        String tail = Text.chat(expand(player,
                Text.apply(settings.chatFormat.substring(at + MESSAGE.length()), ph)));

        // %1$s / %2$s are live placeholders, so expanded text around them must
        // not be allowed to steer them.
        String legacy = colors.legacyOf(player.getUniqueId());
        // A % in expanded text, such as "50%" in a rank prefix, becomes %% and prints as text. The
        // name is already in head, so %1$s is not used.
        event.setFormat(escape(head) + legacy + "%2$s" + escape(tail));
    }

    private String expand(Player player, String text) {
        // Checked on every message, so enabling or disabling PlaceholderAPI takes effect without a
        // reload.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return ChatPlaceholders.expand(player, text);
    }

    private static String escape(String text) {
        return text.replace("%", "%%");
    }
}
