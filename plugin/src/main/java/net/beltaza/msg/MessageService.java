/*
 * Carries a private message from one sender to one target and keeps the state around it in
 * concurrent maps: reply partners, cooldown stamps and unread counts. send runs its refusal checks
 * in a fixed order, cleans the text, confirms to the sender, hands the line to deliver, then
 * records reply partners and the cooldown and passes a copy to spies and the log. findTarget and
 * resolve turn a typed name or a remembered partner back into a recipient. The join and quit
 * handlers keep the stored names and the maps current.
 */
package net.beltaza.msg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.beltaza.msg.lib.platform.Scheduler;
import net.beltaza.msg.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class MessageService implements Listener {

    /**
     * Identity key for the console; it cannot clash with a player key, which is a UUID string and
     * has no '#'.
     */
    private static final String CONSOLE_ID = "#console";
    /**
     * A hex colour is "&#" plus exactly six hex digits; a style code is '&' plus a colour digit or
     * letter, or k-o or r, in either case.
     */
    private static final Pattern HEX_CODE = Pattern.compile("&#[0-9a-fA-F]{6}");
    private static final Pattern STYLE_CODE = Pattern.compile("&[0-9a-fA-Fk-orK-OR]");

    private final MsgPlugin plugin;
    private final MsgStore store;

    /**
     * Keyed by the identity of the one who will reply; the value holds the partner's identity, the
     * partner's name as shown in messages (colour codes included) and the time it was stored in
     * milliseconds.
     */
    private final Map<String, ReplyTarget> replyTargets = new ConcurrentHashMap<>();
    /**
     * Time of the last counted message per identity; written only when a cooldown applies to that
     * sender.
     */
    private final Map<String, Long> lastSent = new ConcurrentHashMap<>();
    /**
     * Messages delivered to each player since that player last sent one or quit.
     */
    private final Map<UUID, Integer> unread = new ConcurrentHashMap<>();

    record ReplyTarget(String id, String name, long stamp) {}

    MessageService(MsgPlugin plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Returns true once the message passes every check, even when it is silenced and the target
     * gets nothing; each refusal is reported through plugin.deny and returns false.
     */
    boolean send(CommandSender sender, CommandSender target, String message) {
        Settings s = plugin.settings();
        // Compared by identity, so the console messaging the console also counts as messaging
        // oneself.
        if (identity(sender).equals(identity(target)) && !s.allowSelfMessage) {
            plugin.deny(sender, "cannot-message-self");
            return false;
        }
        // A player's own toggle stops them sending only when toggleBlocksSending is also set.
        if (s.toggleEnabled && s.toggleBlocksSending && sender instanceof Player p && store.messagesBlocked(p.getUniqueId())) {
            plugin.deny(sender, "own-messages-disabled");
            return false;
        }
        // When toggleInformSender is off, the target's toggle does not refuse: the sender sees a
        // normal send while the message is silenced.
        boolean blockedByTarget = s.toggleEnabled && target instanceof Player tp
                && store.messagesBlocked(tp.getUniqueId())
                && !plugin.allowed(sender, s.permBypassToggle);
        if (blockedByTarget && s.toggleInformSender) {
            plugin.deny(sender, "target-disabled", Map.of("player", stripCodes(target.getName())));
            return false;
        }
        // The sender ignoring the target refuses the send, unless the target is protected from
        // ignore.
        if (s.ignoreEnabled && s.ignoreBlocksSendingToIgnored
                && sender instanceof Player sp && target instanceof Player tp
                && !protectedFromIgnore(tp, s) && store.ignores(sp.getUniqueId(), tp.getUniqueId())) {
            plugin.deny(sender, "ignore-cannot-message", Map.of("player", stripCodes(target.getName())));
            return false;
        }
        // The reverse case, the target ignoring the sender, silences instead of refusing.
        boolean ignored = ignoredBy(sender, target, s);
        boolean silenced = blockedByTarget || ignored;

        // Length is measured after trimming; with maxLength 100 and 130 characters, the text is
        // cut to its first 100 or refused with max "100".
        String text = message.trim();
        if (s.maxLength > 0 && text.length() > s.maxLength) {
            if (s.cutInsteadOfRefusing) {
                text = text.substring(0, s.maxLength);
            } else {
                plugin.deny(sender, "too-long", Map.of("max", String.valueOf(s.maxLength)));
                return false;
            }
        }
        text = filterColours(sender, text);
        // Checked after colour filtering, so a message made only of codes from a sender without
        // colour rights is refused here.
        if (text.isBlank()) {
            plugin.deny(sender, "empty-message");
            return false;
        }

        // The cooldown is checked only after the text has passed. The wait is rounded up to whole
        // seconds: 1500 ms gives "2", 1000 ms gives "1".
        long wait = cooldownLeft(sender, s);
        if (wait > 0) {
            plugin.deny(sender, "cooldown", Map.of("seconds", String.valueOf((wait + 999) / 1000)));
            return false;
        }

        String sn = nameOf(sender, s);
        String rn = nameOf(target, s);

        // An ignored sender gets the confirmation only with ignoreFakeConfirmation; a message
        // silenced by the target's toggle alone is still confirmed.
        if (!ignored || s.ignoreFakeConfirmation) {
            String senderLine = compose(s.formatToSender, sn, rn, text);
            if (!senderLine.isEmpty()) {
                sender.sendMessage(Text.chat(senderLine));
            }
            s.sounds.play(sender, "sent");
        }
        // Sending a message resets the sender's own unread count.
        if (sender instanceof Player p) {
            unread.remove(p.getUniqueId());
        }
        // A silenced message is not delivered, and the target's reply partner is left unchanged.
        if (!silenced) {
            deliver(target, s, sn, rn, text);
            if (s.replyAfterReceiving) {
                remember(target, sender, sn);
            }
        }
        // The sender's reply partner is set even when the message was silenced.
        if (s.replyAfterSending) {
            remember(sender, target, rn);
        }

        // The stamp is written only after a successful send, and never for holders of the cooldown
        // bypass.
        if (s.cooldownMillis > 0 && !plugin.allowed(sender, s.permBypassCooldown)) {
            lastSent.put(identity(sender), System.currentTimeMillis());
        }

        // Spies and the console log also see silenced messages.
        spyAndLog(sender, target, sn, rn, text, s);
        return true;
    }

    /** Delivers to one recipient - chat line (clickable when hover or click is set), action bar and receive sound. */
    private void deliver(CommandSender receiver, Settings s, String sn, String rn, String text) {
        // All three formats go through compose and so carry the prefix; an empty format yields ""
        // and that part is skipped. The click command gets only the sender and receiver
        // placeholders.
        String line = compose(s.formatToReceiver, sn, rn, text);
        String hover = compose(s.receiverHover, sn, rn, text);
        String bar = compose(s.receiverActionBar, sn, rn, text);
        String cmd = s.receiverClick.isEmpty() ? "" : Text.apply(s.receiverClick, Map.of("sender", sn, "receiver", rn));

        if (receiver instanceof Player rp) {
            // Runs through Scheduler.atEntity for that player, and online is checked again inside
            // because the player may quit before it runs.
            Scheduler.atEntity(plugin, rp, () -> {
                if (!rp.isOnline()) return;
                if (!line.isEmpty()) {
                    // Plain chat when there is neither a hover nor a click; otherwise the missing
                    // one is passed as null.
                    if (hover.isEmpty() && cmd.isEmpty()) {
                        rp.sendMessage(Text.chat(line));
                    } else {
                        Text.sendClickable(rp, line, cmd.isEmpty() ? null : cmd, hover.isEmpty() ? null : hover);
                    }
                }
                if (!bar.isEmpty() && Text.reich()) {
                    Text.actionBar(rp, bar);
                }
                s.sounds.play(rp, "received");
            });
            // Counted when the delivery is scheduled, not when it is shown.
            unread.merge(rp.getUniqueId(), 1, Integer::sum);
            return;
        }
        // A non-player receiver gets only the chat line: no hover, click, action bar, sound or
        // unread count.
        if (!line.isEmpty()) {
            receiver.sendMessage(Text.chat(line));
        }
    }

    /**
     * Tries the exact name first, then a partial match through Bukkit.getPlayer when
     * matchPartialNames is set. A player the sender cannot see gives null, just as an offline one
     * would.
     */
    Player findTarget(CommandSender sender, String name) {
        Player exact = Bukkit.getPlayerExact(name);
        if (exact == null && plugin.settings().matchPartialNames) {
            exact = Bukkit.getPlayer(name);
        }
        if (exact == null) return null;
        return visibleTo(sender, exact) ? exact : null;
    }

    private static boolean visibleTo(CommandSender sender, Player target) {
        // The console sees everyone, and a player always counts as seeing himself.
        return !(sender instanceof Player sp) || sp.canSee(target) || sp.equals(target);
    }

    /**
     * True only when both are players, the target ignores the sender, and the sender is not
     * protected.
     */
    private boolean ignoredBy(CommandSender sender, CommandSender target, Settings settings) {
        if (!settings.ignoreEnabled) return false;
        if (!(target instanceof Player tp) || !(sender instanceof Player sp)) return false;
        if (protectedFromIgnore(sp, settings)) return false;
        return store.ignores(tp.getUniqueId(), sp.getUniqueId());
    }

    /** True when ignore must not act on this sender - a holder of the ignore-bypass permission, unless holders may be ignored. */
    static boolean protectedFromIgnore(CommandSender sender, Settings settings) {
        // No one is protected when ignoreAllowBypassHolders is set or when the bypass permission
        // is empty.
        return !settings.ignoreAllowBypassHolders && !settings.permBypassIgnore.isEmpty()
                && sender.hasPermission(settings.permBypassIgnore);
    }

    // --- reply memory

    private void remember(CommandSender me, CommandSender partner, String partnerNameText) {
        replyTargets.put(identity(me), new ReplyTarget(identity(partner), partnerNameText, System.currentTimeMillis()));
    }

    ReplyTarget replyTarget(CommandSender sender) {
        ReplyTarget rt = replyTargets.get(identity(sender));
        if (rt == null) return null;
        // Expiry is checked lazily on read. With replyExpireMillis 300000 and a stamp 400000 ms
        // old, the entry is removed and null returned; 0 or less keeps entries until they are
        // replaced or cleared.
        long expiry = plugin.settings().replyExpireMillis;
        if (expiry > 0 && System.currentTimeMillis() - rt.stamp() > expiry) {
            replyTargets.remove(identity(sender));
            return null;
        }
        return rt;
    }

    /** The last partner's name without colour codes, or "" when none is remembered. */
    String lastPartnerName(UUID uuid) {
        // uuid.toString() matches the identity key that remember stores for a player.
        ReplyTarget rt = replyTargets.get(uuid.toString());
        return rt == null ? "" : stripCodes(rt.name());
    }

    int unreadCount(UUID uuid) {
        return unread.getOrDefault(uuid, 0);
    }

    /** The last partner as a ready-to-use target, or null when offline, hidden or console is not allowed. */
    CommandSender resolve(ReplyTarget rt, CommandSender sender) {
        // A console partner resolves only while allowConsole is on.
        if (CONSOLE_ID.equals(rt.id())) {
            return plugin.settings().allowConsole ? Bukkit.getConsoleSender() : null;
        }
        Player p;
        try {
            // An id that is not a valid UUID yields null instead of an exception.
            p = Bukkit.getPlayer(UUID.fromString(rt.id()));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return (p != null && visibleTo(sender, p)) ? p : null;
    }

    // --- housekeeping

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        store.rememberName(e.getPlayer().getUniqueId(), e.getPlayer().getName());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        String id = e.getPlayer().getUniqueId().toString();
        // Quitting clears the cooldown and unread count. The reply partner is kept unless
        // replyClearOnQuit is set, so the player can still reply after rejoining until it expires.
        lastSent.remove(id);
        unread.remove(e.getPlayer().getUniqueId());
        if (plugin.settings().replyClearOnQuit) {
            replyTargets.remove(id);
        }
    }

    // --- formatting & output

    private String compose(String format, String sender, String receiver, String message) {
        // An empty result means "send nothing" to every caller. The message is inserted after
        // Text.apply, so the player's text never passes through it, and every %message% is
        // replaced.
        if (format == null || format.isEmpty()) return "";
        String line = Text.apply(plugin.settings().prefix + format, Map.of("sender", sender, "receiver", receiver));
        return line.replace("%message%", message);
    }

    private String nameOf(CommandSender sender, Settings settings) {
        if (sender instanceof Player p) {
            // The console and other non-players all use the configured consoleName.
            return settings.useDisplayNames ? p.getDisplayName() : p.getName();
        }
        return settings.consoleName;
    }

    private String filterColours(CommandSender sender, String message) {
        Settings s = plugin.settings();
        // Section signs are turned into '&' first, so raw codes are filtered the same way as typed
        // ones; codes are stripped when colours are off or the sender lacks the colour permission.
        String text = message.replace('§', '&');
        if (!s.colorsEnabled || !plugin.allowed(sender, s.permColors)) {
            text = stripCodes(text);
        }
        return text;
    }

    static String stripCodes(String text) {
        String out = text.replace('§', '&');
        // Repeated until nothing changes, since removing one code can join its neighbours into a
        // new one ("&&cc" leaves "&c").
        for (String before = null; !out.equals(before); ) {
            before = out;
            out = HEX_CODE.matcher(out).replaceAll("");
            out = STYLE_CODE.matcher(out).replaceAll("");
        }
        return out;
    }

    private void spyAndLog(CommandSender sender, CommandSender target, String sn, String rn, String text, Settings s) {
        // Nothing is built when there is no spy format, or when both spying and console logging
        // are off.
        if (s.formatSpy.isEmpty() || (!s.spyEnabled && !s.logToConsole)) return;
        String line = compose(s.formatSpy, sn, rn, text);
        if (s.spyEnabled) {
            // Rendered once and shared by every watcher.
            String rendered = Text.chat(line);
            String senderId = identity(sender);
            String targetId = identity(target);
            for (Player watcher : Bukkit.getOnlinePlayers()) {
                if (!store.spying(watcher.getUniqueId())) continue;
                if (!plugin.allowed(watcher, s.permSpy)) continue;
                String watcherId = watcher.getUniqueId().toString();
                // With spySkipOwn, a watcher who is the sender or the target is not sent the copy
                // of their own conversation.
                if (s.spySkipOwn && (watcherId.equals(senderId) || watcherId.equals(targetId))) continue;
                Scheduler.atEntity(plugin, watcher, () -> {
                    if (watcher.isOnline()) watcher.sendMessage(rendered);
                });
            }
        }
        if (s.logToConsole) {
            // The log gets the unrendered line with Text.strip applied.
            plugin.getLogger().info(Text.strip(line));
        }
    }

    // --- cooldown

    private long cooldownLeft(CommandSender sender, Settings s) {
        // Time left in milliseconds: with a 3000 ms cooldown and the last message 1200 ms ago,
        // 1800 is returned.
        if (s.cooldownMillis <= 0 || plugin.allowed(sender, s.permBypassCooldown)) {
            return 0L;
        }
        Long last = lastSent.get(identity(sender));
        if (last == null) return 0L;
        long elapsed = System.currentTimeMillis() - last;
        return elapsed >= s.cooldownMillis ? 0L : s.cooldownMillis - elapsed;
    }

    private static String identity(CommandSender sender) {
        // A player's key is the UUID string; every non-player sender shares the console key.
        return sender instanceof Player p ? p.getUniqueId().toString() : CONSOLE_ID;
    }
}
