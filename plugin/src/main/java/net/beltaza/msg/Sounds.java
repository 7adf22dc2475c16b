package net.beltaza.msg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The plugin's cues, as the admin wrote them.
 * <p>
 * A cue is one line: {@code key [volume [pitch [category]]]}.
 * <p>
 * {@code volume} defaults to 1, {@code pitch} to 1 (kept between 0.5 and 2)
 * and {@code category} to {@code master}. A line that cannot be parsed is
 * logged and that sound stays silent.
 */
public final class Sounds {

    /**
     * The volume is 0 or more, and the pitch stays between 0.5 and 2.
     */
    private record Cue(String key, float volume, float pitch, SoundCategory category) {}

    /** The parsed cues, keyed by the config key. */
    private final Map<String, Cue> cues;

    private Sounds(Map<String, Cue> cues) {
        this.cues = cues;
    }

    /**
     * Parse the {@code sounds:} section. Keys that are not under it simply have
     * no sound.
     */
    public static Sounds read(ConfigurationSection section, Logger logger) {
        Map<String, Cue> cues = new HashMap<>();
        if (section == null) {
            return new Sounds(cues);
        }
        for (String key : section.getKeys(false)) {
            // A blank line is skipped without a log line, unlike a line that fails to parse.
            String line = section.getString(key, "");
            if (line == null || line.isBlank()) {
                continue;
            }
            Cue cue = parse(line.trim(), key, logger);
            if (cue != null) {
                cues.put(key, cue);
            }
        }
        return new Sounds(cues);
    }

    private static Cue parse(String line, String key, Logger logger) {
        // A trimmed, non-blank line always gives a non-empty first part, and parts after the
        // fourth are ignored. "x 0.8 3 players" gives volume 0.8, pitch 2 and category PLAYERS.
        String[] parts = line.split("\\s+");
        try {
            String sound = parts[0];
            float volume = parts.length > 1 ? Math.max(0, Float.parseFloat(parts[1])) : 1f;
            float pitch = parts.length > 2
                    ? Math.min(2f, Math.max(0.5f, Float.parseFloat(parts[2]))) : 1f;
            // Locale.ROOT keeps the upper-casing independent of the server's locale.
            SoundCategory category = parts.length > 3
                    ? SoundCategory.valueOf(parts[3].toUpperCase(Locale.ROOT))
                    : SoundCategory.MASTER;
            return new Cue(sound, volume, pitch, category);
        } catch (Exception e) {
            logger.warning("sounds." + key + ": '" + line + "' is not a valid sound line ("
                    + e.getMessage() + ") - this sound stays silent.");
            return null;
        }
    }

    /**
     * Play a cue to {@code to}. Silent when the cue is absent, or when the
     * target is not a player.
     */
    public void play(CommandSender to, String key) {
        // The console and other non-player senders get no sound.
        if (!(to instanceof Player player)) {
            return;
        }
        Cue cue = cues.get(key);
        if (cue == null) {
            return;
        }
        player.playSound(player, cue.key(), cue.category(), cue.volume(), cue.pitch());
    }
}
