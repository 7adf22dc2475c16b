package net.beltaza.msg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltaza.msg.lib.platform.Scheduler;
import net.beltaza.msg.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Highlights mentions of visible recipients in chat messages via the {@link MentionMatcher} and pings the mentioned
 * players once the line has gone through.
 *
 * <p>The highlight and the ping plan are made at {@link EventPriority#NORMAL}; the pings are sent at
 * {@link EventPriority#MONITOR}, only to players still among the final recipients, not ignoring the sender (unless
 * the sender is {@link MessageService#protectedFromIgnore protected}) and past the per-pair cooldown.</p>
 */
final class ChatMentions implements Listener {

    /** One mentioned player of a message; {@code self} marks the sender mentioning themselves. */
    private record Ping(Player target, boolean self) {
    }

    /**
     * The AFK reflection handle is cached against the SKAfk instance it came from and is looked up
     * again whenever a different instance is found.
     */
    private final MsgPlugin plugin;
    private final MsgStore store;

    /** Per-message ping plans built at {@link EventPriority#NORMAL} and consumed at {@link EventPriority#MONITOR},
     *  matched by the event instance. */
    private final Map<AsyncPlayerChatEvent, List<Ping>> pending = new ConcurrentHashMap<>();

    /** When {@code sender} last pinged {@code target} - mentions are rate-limited per pair. */
    private final Map<UUID, Map<UUID, Long>> lastPing = new ConcurrentHashMap<>();

    /**
     * Cached reflection target; a change of plugin instance invalidates afkState, so both are
     * replaced together.
     */
    private volatile Plugin afkPlugin;
    private volatile Method afkState;
    private final AtomicBoolean warnedAfk = new AtomicBoolean();

    ChatMentions(MsgPlugin plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** NORMAL: skip recipients the sender cannot see, highlight the mentioned names, and stash the ping plan. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        if (!settings.mentionsEnabled) return;
        Player sender = event.getPlayer();
        if (!plugin.allowed(sender, settings.permMention)) return;

        // Keyed by exact player name in recipient order; the sender is always kept so a
        // self-mention still highlights.
        Map<String, Player> mentionable = new LinkedHashMap<>();
        for (Player recipient : event.getRecipients()) {
            if (recipient.equals(sender) || sender.canSee(recipient)) {
                mentionable.put(recipient.getName(), recipient);
            }
        }

        String original = event.getMessage();
        List<MentionMatcher.Hit> hits = MentionMatcher.find(original, mentionable.keySet(), settings.mentionRules);
        if (hits.isEmpty()) return;

        // The part of the chat format in front of the message, whose colors carry on after each highlight.
        String format = event.getFormat();
        // Without a {@code %2$s} placeholder the prefix is empty, and only codes inside the
        // message itself are carried past a highlight.
        int placeholder = format == null ? -1 : format.indexOf("%2$s");
        String chatPrefix = placeholder < 0 ? "" : format.substring(0, placeholder);

        String markup = Text.chat(settings.mentionFormat);
        String plainMarkup = Text.chat(settings.mentionFormatPlain);
        event.setMessage(MentionMatcher.highlight(original, hits, chatPrefix, markup, plainMarkup));

        List<Ping> pings = new ArrayList<>();
        Set<UUID> planned = new HashSet<>();
        for (MentionMatcher.Hit hit : hits) {
            Player target = mentionable.get(hit.name());
            // A player mentioned several times in one line gets a single ping.
            if (target == null || !planned.add(target.getUniqueId())) continue;
            pings.add(new Ping(target, target.equals(sender)));
        }
        // Only stored when there is at least one hit, so lines without mentions never occupy the
        // map.
        pending.put(event, pings);
    }

    /** MONITOR: ping the mentioned players that still receive the line. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChatDone(AsyncPlayerChatEvent event) {
        // Removed before the cancel check, because MONITOR also runs for cancelled events;
        // otherwise a cancelled line would leave its plan behind.
        List<Ping> pings = pending.remove(event);
        if (pings == null || event.isCancelled()) return;

        Settings settings = plugin.settings();
        UUID sender = event.getPlayer().getUniqueId();
        // Senders protected from ignores still ping players who ignore them.
        boolean overrideIgnore = MessageService.protectedFromIgnore(event.getPlayer(), settings);
        Set<Player> recipients = event.getRecipients();
        long now = System.currentTimeMillis();

        int notified = 0;
        for (Ping ping : pings) {
            // Self-mentions are skipped without using up mentionMaxPings; further entries are
            // still walked but skipped once the cap is reached.
            if (ping.self() || notified >= settings.mentionMaxPings) continue;
            Player target = ping.target();
            UUID targetId = target.getUniqueId();
            // Only players still among the final recipients are pinged.
            if (!recipients.contains(target)) continue;
            // Players ignoring the sender keep the line without the ping.
            if (settings.ignoreEnabled && !overrideIgnore && store.ignores(targetId, sender)) continue;
            // Checked last, so a ping blocked for another reason never starts or renews the pair's
            // cooldown.
            if (!cooledDown(sender, targetId, now, settings.mentionCooldownMillis)) continue;
            // Counts toward the cap even when the target has mentions off; the cooldown was
            // already recorded as well.
            notified++;

            if (!store.mentionsOff(targetId)) ping(target, event.getPlayer().getName());
            // The AFK notice goes to the sender and does not depend on the target's own mentions
            // setting.
            if (settings.mentionAfkNotice && afk(target)) {
                // The chat event is async, so the reply is run on the sender's own scheduler.
                final Player who = event.getPlayer();
                Scheduler.atEntity(plugin, who, () ->
                        plugin.say(who, "mention-afk", Map.of("player", target.getName())));
            }
        }
    }

    /** Shows the mention action bar and plays the mention sound, on the player's own scheduler. */
    void ping(Player player, String sender) {
        Scheduler.atEntity(plugin, player, () -> {
            // The task runs later, and the player may have quit by then.
            if (!player.isOnline()) return;
            String text = plugin.text("mention-actionbar", "");
            // An empty action-bar text disables only the bar; the sound still plays.
            if (!text.isEmpty()) Text.actionBar(player, Text.apply(text, Map.of("player", sender)));
            plugin.settings().sounds.play(player, "mention");
        });
    }

    /** Rate-limits pings per sender and target pair; a cooldown of zero or less turns the limit off. */
    private boolean cooledDown(UUID sender, UUID target, long now, long cooldownMillis) {
        if (cooldownMillis <= 0L) return true;
        Map<UUID, Long> bySender = lastPing.computeIfAbsent(sender, ignored -> new ConcurrentHashMap<>());
        Long last = bySender.get(target);
        if (last != null && now - last < cooldownMillis) return false;
        // Stored only when the ping goes out: with 5000 ms, a ping at t=0 blocks t=3000 and allows
        // t=5000.
        bySender.put(target, now);
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Clears the player both as sender and as target of every remaining pair.
        lastPing.remove(id);
        for (Map<UUID, Long> bySender : lastPing.values()) bySender.remove(id);
    }

    /**
     * Asks SKAfk by reflection whether a player is away. If SKAfk cannot be asked, warns once and answers
     * {@code false}.
     */
    boolean afk(Player player) {
        Plugin afk = plugin.getServer().getPluginManager().getPlugin("SKAfk");
        if (afk == null || !afk.isEnabled()) return false;
        try {
            Method state = afkState;
            if (afkPlugin != afk || state == null) {
                state = afk.getClass().getDeclaredMethod("state", UUID.class);
                state.setAccessible(true);
                afkState = state;
                afkPlugin = afk;
            }
            // Any non-null state counts as away.
            return state.invoke(afk, player.getUniqueId()) != null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Warns at most once per listener instance, however many lookups fail.
            if (warnedAfk.compareAndSet(false, true)) {
                plugin.getLogger().warning("mentions.afk-notice: this SKAfk version cannot be asked who is away ("
                        + failure + ") - the AFK notice stays off.");
            }
            return false;
        }
    }

    /** Number of ping plans still waiting for their MONITOR pass. */
    int pendingCount() {
        return pending.size();
    }
}
