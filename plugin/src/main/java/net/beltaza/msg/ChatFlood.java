/*
 * Limits public chat per player in three steps, in this order: a cooldown since the last accepted
 * message, a block on repeating that message, and a caps check that either lowercases the message
 * or cancels it. Only a message that gets through all three is remembered per UUID, and that
 * record is dropped when the player quits.
 */
package net.beltaza.msg;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Flood, repeat and caps control for public chat.
 */
final class ChatFlood implements Listener {

    private final MsgPlugin plugin;

    /** One player's last message and when they sent it. */
    private record Last(String text, long at) {}

    /**
     * Concurrent map because asynchronous chat events can read and write it while onQuit removes
     * entries on the server thread.
     */
    private final Map<UUID, Last> recent = new ConcurrentHashMap<>();

    ChatFlood(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this before higher-priority chat listeners, and ignoreCancelled skips
     * events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        if (!settings.floodEnabled) return;

        Player player = event.getPlayer();
        if (!settings.floodBypassPermission.isEmpty()
                && player.hasPermission(settings.floodBypassPermission)) return;

        String message = event.getMessage();
        long now = System.currentTimeMillis();
        Last last = recent.get(player.getUniqueId());

        if (settings.floodCooldownSeconds > 0 && last != null) {
            // Example: a 3 second cooldown, last at 10000 ms and now 11200 ms gives a wait of 1800
            // ms, which is reported as (1800+999)/1000 = 2 seconds.
            long waitMs = last.at() + settings.floodCooldownSeconds * 1000L - now;
            if (waitMs > 0) {
                event.setCancelled(true);
                plugin.say(player, "flood-cooldown",
                        Map.of("seconds", String.valueOf((waitMs + 999) / 1000)));
                return;
            }
        }

        // The comparison ignores case. A repeat window of 0 blocks the same text at any distance
        // in time.
        if (settings.floodBlockRepeats && last != null
                && last.text().equalsIgnoreCase(message)
                && (settings.floodRepeatSeconds == 0
                    || now - last.at() <= settings.floodRepeatSeconds * 1000L)) {
            event.setCancelled(true);
            plugin.say(player, "flood-repeat", Map.of());
            return;
        }

        // Caps are checked last, after the cooldown and repeat checks have passed.
        if (shoutsLikeTheyMeanIt(message, settings)) {
            if (settings.floodCapsLowercase) {
                // The lowered text is what gets stored, so later repeat checks compare against it.
                message = message.toLowerCase(Locale.ROOT);
                event.setMessage(message);
                plugin.say(player, "flood-caps-lowered", Map.of());
            } else {
                event.setCancelled(true);
                plugin.say(player, "flood-caps", Map.of());
                return;
            }
        }

        // Only messages that passed every check are remembered.
        recent.put(player.getUniqueId(), new Last(message, now));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry lets a rejoining player start with no cooldown or repeat history.
        recent.remove(event.getPlayer().getUniqueId());
    }

    // --- the check ---------------------------------------------------------

    private static boolean shoutsLikeTheyMeanIt(String text, Settings settings) {
        // Messages shorter than the minimum length are never treated as shouting.
        if (text.length() < settings.floodCapsMinLength) return false;

        // Example: "OK GO now!" has 7 letters, 4 of them upper case, giving 4*100/7 = 57 after
        // integer division, which falls short of a 60 percent threshold.
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Digits, spaces and punctuation count neither way.
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) upper++;
            }
        }
        // A message with no letters in it cannot shout.
        return letters > 0 && upper * 100 / letters >= settings.floodCapsPercent;
    }
}
