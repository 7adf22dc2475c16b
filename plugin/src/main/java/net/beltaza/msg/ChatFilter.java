package net.beltaza.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Blocks or masks banned words in public chat.
 *
 * <p>Messages are folded before matching - case first, then leetspeak - so
 * simple respellings are caught too. Each substitution replaces one character
 * with one character, so match offsets in the folded text are used directly on
 * the original by {@link #replaceFolded(String, java.util.regex.Pattern, String)}.
 *
 * <p>The patterns are rebuilt only when the relevant settings keys change,
 * not on every chat message.
 */
final class ChatFilter implements Listener {

    private final MsgPlugin plugin;

    /**
     * Stays empty until the first chat event triggers a rebuild.
     */
    private volatile List<Pattern> patterns = new ArrayList<>();
    private volatile String lastSignature = "";

    ChatFilter(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    private static String fold(String input) {
        // Lowercased one character at a time: String.toLowerCase may lengthen the text (a dotted
        // capital I becomes two characters), which would shift the offsets used on the original.
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        String text = new String(chars);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // prev and next are read from the lowercased input, not from what has been folded so
            // far.
            char prev = i > 0 ? text.charAt(i - 1) : ' ';
            char next = i + 1 < text.length() ? text.charAt(i + 1) : ' ';
            // Symbols fold only when a letter or digit follows. For example, "@pple" becomes
            // "apple", while a lone "@" stays.
            boolean beside = Character.isLetterOrDigit(next);
            // Digits need a letter on either side. "h3llo" becomes "hello", but "300" is left as
            // it is.
            boolean among = Character.isLetter(prev) || Character.isLetter(next);
            switch (c) {
                case '@' -> out.append(beside ? 'a' : c);
                case '$' -> out.append(beside ? 's' : c);
                case '!', '|' -> out.append(beside ? 'i' : c);
                // Digits only stand for letters when a letter is next to them.
                case '0' -> out.append(among ? 'o' : c);
                case '3' -> out.append(among ? 'e' : c);
                case '4' -> out.append(among ? 'a' : c);
                case '1' -> out.append(among ? 'i' : c);
                case '5' -> out.append(among ? 's' : c);
                case '7' -> out.append(among ? 't' : c);
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private void rebuild(Settings settings) {
        // Only the word list and the inside-words switch decide whether the patterns are
        // recompiled.
        String signature = settings.filterWords + "|" + settings.filterInsideWords;
        if (signature.equals(lastSignature)) return;
        List<Pattern> built = new ArrayList<>();
        for (String word : settings.filterWordList) {
            // Banned words are folded the same way as messages, so a configured "h3ll" also
            // matches a typed "hell".
            String folded = fold(word).trim();
            if (folded.isEmpty()) continue;
            // Quoted so that regex characters in a word are matched literally.
            String body = Pattern.quote(folded);
            built.add(Pattern.compile(settings.filterInsideWords
                    ? body
                    : "(?<![\\p{L}\\p{N}])" + body + "(?![\\p{L}\\p{N}])"));
        }
        patterns = built;
        lastSignature = signature;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        if (!settings.filterEnabled) return;

        Player player = event.getPlayer();
        if (!settings.filterBypassPermission.isEmpty()
                && player.hasPermission(settings.filterBypassPermission)) return;

        rebuild(settings);
        // Read once, so a rebuild on another thread cannot swap the list in the middle of the
        // scan.
        List<Pattern> patterns = this.patterns;
        if (patterns.isEmpty()) return;

        String original = event.getMessage();
        String folded = fold(original);

        // The first hit is the word reported to the player.
        String hit = null;
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(folded);
            if (matcher.find()) {
                // Offsets found in the folded text are applied to the original, which relies on
                // folding keeping the length unchanged.
                hit = original.substring(matcher.start(), matcher.end());
                break;
            }
        }
        if (hit == null) return;

        if (settings.filterLogToConsole) {
            plugin.getLogger().info("Chat filter: " + player.getName() + " -> " + original);
        }
        Map<String, String> ph = Map.of("word", hit, "player", player.getName());

        if (settings.filterMask) {
            // Every pattern is masked, not only the first hit.
            String masked = original;
            for (Pattern pattern : patterns) {
                masked = replaceFolded(masked, pattern, settings.filterMaskCharacter);
            }
            event.setMessage(masked);
            plugin.say(player, "filter-masked", ph);
            return;
        }

        event.setCancelled(true);
        plugin.say(player, "filter-blocked", ph);
    }

    private String replaceFolded(String original, Pattern pattern, String mask) {
        // Folded again on each pass, because an earlier pattern's masking may have changed the
        // text.
        Matcher matcher = pattern.matcher(fold(original));
        StringBuilder sb = new StringBuilder(original);
        while (matcher.find()) {
            for (int i = matcher.start(); i < matcher.end(); i++) {
                // Only the first character of the mask setting is used. An empty setting falls
                // back to '*'.
                sb.setCharAt(i, mask.isEmpty() ? '*' : mask.charAt(0));
            }
        }
        return sb.toString();
    }
}
