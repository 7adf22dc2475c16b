package net.beltaza.msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds mentions of the given names in a chat line and highlights them. Names written with {@code @} always count;
 * plain names count only when the rules allow them, and a fuzzy guess is only made behind an explicit {@code @}.
 *
 * <p>Pure and server-free: works on strings only.</p>
 */
final class MentionMatcher {

    /** Which mention forms count: plain names and fuzzy {@code @} guesses, each with a minimum length. */
    record Rules(boolean plainNames, int plainMinLength, boolean fuzzy, int fuzzyMinLength) {
    }

    /** One mention found in the text; {@code at} tells whether it was written with {@code @}. */
    record Hit(int start, int end, String name, boolean at) {
    }

    /**
     * A token is an optional {@code @} plus a name-shaped word. It must not follow a name character, {@code @} or
     * {@code §} - except directly after a color or format code - and the word must not continue past it.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:(?<![A-Za-z0-9_@§])|(?<=§[0-9a-fk-orxA-FK-ORX]))(@?)([A-Za-z0-9_]{2,16})(?![A-Za-z0-9_])");

    private MentionMatcher() {
    }

    /** Finds mentions of {@code names} in {@code text}. Empty when the text or the names are empty. */
    static List<Hit> find(String text, Collection<String> names, Rules rules) {
        List<Hit> hits = new ArrayList<>();
        if (text == null || text.isEmpty() || names.isEmpty()) return hits;

        // Keys are lowercased with Locale.ROOT so matching ignores case; names differing only in
        // case collapse to the last one.
        Map<String, String> exact = new HashMap<>();
        // Names starting with a non-name character, keyed by the rest of the name.
        Map<String, String> leadless = new HashMap<>();
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            exact.put(name.toLowerCase(Locale.ROOT), name);
            // Example: a name "*ab1" is also keyed as "ab1"; a single-character name has no rest
            // and is skipped.
            if (name.length() > 1 && !isNameChar(name.charAt(0))) {
                // When two such names share the rest, the first one keeps the key.
                leadless.putIfAbsent(name.substring(1).toLowerCase(Locale.ROOT), name);
            }
        }
        // The fuzzy guess looks at both spellings.
        Map<String, String> spellings = new HashMap<>(exact);
        leadless.forEach(spellings::putIfAbsent);

        Matcher tokens = TOKEN.matcher(text);
        while (tokens.find()) {
            boolean at = !tokens.group(1).isEmpty();
            String written = tokens.group(2);
            String token = written.toLowerCase(Locale.ROOT);
            int start = tokens.start();

            // A name with a leading non-name character matches when that character is written right before the
            // word - unless a name character comes before it.
            String name = leadless.get(token);
            int nameStart = tokens.start(2);
            if (name != null && !at && nameStart > 0 && text.charAt(nameStart - 1) == name.charAt(0)) {
                // The token is dropped altogether, even when it would match an exact name, e.g.
                // the "ab1" in "x*ab1".
                if (nameStart > 1 && isNameChar(text.charAt(nameStart - 2))) continue;
                start = nameStart - 1; // the lead character is highlighted with the word
                if (start > 0 && text.charAt(start - 1) == '@') { // an @ before the lead counts as well
                    start--;
                    at = true;
                }
            } else {
                // Without its lead character written, a leadless name does not count.
                name = exact.get(token);
            }

            if (name != null) {
                // An @ mention ignores plainNames and plainMinLength; plain names need both.
                if (at || (rules.plainNames() && token.length() >= rules.plainMinLength())) {
                    hits.add(new Hit(start, tokens.end(), name, at));
                }
            } else if (at && rules.fuzzy() && token.length() >= rules.fuzzyMinLength()) {
                // Only an explicit @ earns the single-edit guess.
                String guess = fuzzy(token, spellings, rules.fuzzyMinLength());
                // Starts at the token, @ included, and the hit carries the guessed name rather
                // than what was written.
                if (guess != null) hits.add(new Hit(tokens.start(), tokens.end(), guess, true));
            }
        }
        return hits;
    }

    private static boolean isNameChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * The single guess: a name qualifies if it starts with the token, equals it once underscores are dropped from
     * both, or is exactly one edit away. Exactly one name must qualify, or there is no guess.
     */
    private static String fuzzy(String token, Map<String, String> names, int minLength) {
        String match = null;
        String tokenStripped = token.replace("_", "");
        for (Map.Entry<String, String> entry : names.entrySet()) {
            String candidate = entry.getKey();
            // Short candidates are never guessed, so brief names are not matched by accident.
            if (candidate.length() < minLength) continue;
            boolean qualifies = candidate.startsWith(token)
                    || candidate.replace("_", "").equals(tokenStripped)
                    || (Math.abs(candidate.length() - token.length()) <= 1 && distance(candidate, token) == 1);
            if (!qualifies) continue;
            // One display name reached through both its exact and leadless keys still counts as a
            // single candidate.
            if (match == null || match.equals(entry.getValue())) {
                match = entry.getValue();
            } else {
                return null; // ambiguous, no guess
            }
        }
        return match;
    }

    /** Optimal string alignment distance (with transpositions), cut off at 2. */
    static int distance(String a, String b) {
        int n = a.length();
        int m = b.length();
        // A length gap above 1 means at least two edits, so the table is skipped.
        if (Math.abs(n - m) > 1) return 2;
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) d[i][0] = i;
        for (int j = 0; j <= m; j++) d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            int bestInRow = Integer.MAX_VALUE;
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int value = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2)
                        && a.charAt(i - 2) == b.charAt(j - 1)) {
                    value = Math.min(value, d[i - 2][j - 2] + 1);
                }
                d[i][j] = value;
                bestInRow = Math.min(bestInRow, value);
            }
            if (bestInRow > 1) return 2; // the distance can only stay above 1 from here
        }
        return d[n][m];
    }

    /**
     * Replaces each hit with its formatted form and then restores the colors active at that point, so the rest of
     * the line keeps its look. {@code colorPrefix} is what the chat format puts in front of the message; with no
     * active colors a {@code §r} is appended.
     */
    static String highlight(String text, List<Hit> hits, String colorPrefix, String atFormat, String plainFormat) {
        if (hits.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length() + hits.size() * 16);
        int cursor = 0;
        for (Hit hit : hits) {
            out.append(text, cursor, hit.start());
            // Each hit shows the matched player's name in their own spelling, not the text as
            // typed.
            out.append((hit.at() ? atFormat : plainFormat).replace("%name%", hit.name()));
            // Colors are read from the original text up to the hit, so markup from earlier
            // highlights never leaks in; e.g. prefix "§7" and text "hi §cBob" carry "§c".
            String carried = lastColors(colorPrefix + text.substring(0, hit.start()));
            // §r closes the highlight when nothing is active to restore.
            out.append(carried.isEmpty() ? "§r" : carried);
            cursor = hit.end();
        }
        out.append(text, cursor, text.length());
        return out.toString();
    }

    /**
     * The color and format codes still active at the end of the text: formats accumulate, a new color resets the
     * formats, {@code §r} clears everything, and {@code §x} hex sequences count as colors.
     */
    static String lastColors(String text) {
        String color = "";
        StringBuilder formatting = new StringBuilder();
        // Stops one character early, so a lone § at the end is ignored.
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) != '§') continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (code == 'x' && isHex(text, i)) {
                // §x plus six § digit pairs is 14 characters; i skips the remaining 13.
                color = text.substring(i, i + 14);
                formatting.setLength(0);
                i += 13;
            } else if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                color = "§" + code;
                formatting.setLength(0);
                i++;
            } else if (code >= 'k' && code <= 'o') {
                formatting.append('§').append(code);
                i++;
            } else if (code == 'r') {
                color = "";
                formatting.setLength(0);
                i++;
            }
        }
        return color + formatting;
    }

    private static boolean isHex(String text, int i) {
        // A full hex sequence needs 14 characters from i onward.
        if (i + 14 > text.length()) return false;
        for (int part = 0; part < 6; part++) {
            int pos = i + 2 + part * 2;
            char hex = Character.toLowerCase(text.charAt(pos + 1));
            if (text.charAt(pos) != '§' || !((hex >= '0' && hex <= '9') || (hex >= 'a' && hex <= 'f'))) return false;
        }
        return true;
    }
}
