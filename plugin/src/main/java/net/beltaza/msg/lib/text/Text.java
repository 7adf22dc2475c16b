package net.beltaza.msg.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Chat text: {@code &} codes and {@code &#RRGGBB} into the {@code §} form clients show,
 * placeholders, and clickable lines and the action bar where the server has chat components.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fA-Fk-orK-OR])");
    /** Every code of either form: §x hex sequences, &#RRGGBB and single codes. */
    private static final Pattern ANY = Pattern.compile(
            "(?i)[§&]x(?:[§&][0-9a-f]){6}|&#[0-9a-f]{6}|[§&][0-9a-fk-or]");

    private static volatile Boolean reich;

    private Text() {}

    /** {@code &a} becomes {@code §a}, {@code &#71F521} becomes {@code §x§7§1§f§5§2§1}. */
    public static String chat(String s) {
        if (s == null) return "";
        Matcher hex = HEX.matcher(s);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder legacy = new StringBuilder("§x");
            for (char c : hex.group(1).toLowerCase(Locale.ROOT).toCharArray()) legacy.append('§').append(c);
            hex.appendReplacement(out, legacy.toString());
        }
        hex.appendTail(out);
        Matcher code = CODE.matcher(out);
        StringBuilder done = new StringBuilder();
        while (code.find()) code.appendReplacement(done, "§" + code.group(1).toLowerCase(Locale.ROOT));
        return code.appendTail(done).toString();
    }

    /** Replaces each {@code %key%} with its value. */
    public static String apply(String s, Map<String, String> placeholders) {
        String out = s;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /** The text without colour and format codes of either form, as the console log wants it. */
    public static String strip(String s) {
        return s == null ? "" : ANY.matcher(s).replaceAll("");
    }

    /** The § form of a hex colour written as {@code &#RRGGBB}. */
    public static String toLegacy(String hex) {
        return chat(hex);
    }

    /**
     * Sends {@code line} that runs {@code command} when clicked and shows {@code hover} when
     * pointed at; either may be null. Without chat components the plain line is sent.
     */
    public static void sendClickable(Player player, String line, String command, String hover) {
        if (!reich()) {
            player.sendMessage(chat(line));
            return;
        }
        BaseComponent[] parts = TextComponent.fromLegacyText(chat(line));
        for (BaseComponent part : parts) {
            if (command != null) part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
            if (hover != null) {
                part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new net.md_5.bungee.api.chat.hover.content.Text(chat(hover))));
            }
        }
        player.spigot().sendMessage(parts);
    }

    /** Shows {@code text} above the hotbar; nothing without chat components. */
    public static void actionBar(Player player, String text) {
        if (reich()) player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }

    /** Whether the server offers chat components: Player.spigot() with the bungeecord chat classes. */
    public static boolean reich() {
        Boolean known = reich;
        if (known == null) {
            try {
                Class.forName("net.md_5.bungee.api.chat.TextComponent");
                Player.class.getMethod("spigot");
                known = true;
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
                known = false;
            }
            reich = known;
        }
        return known;
    }
}
