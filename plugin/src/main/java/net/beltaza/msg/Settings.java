/*
 * Every field is final and set once by the single constructor, so a changed config only takes
 * effect when a new Settings is built; callers such as the commands read the current instance
 * through plugin.settings(). Each key is read with a default, numbers are clamped with Math.max or
 * Math.min, and permission nodes are trimmed. The sounds section goes to Sounds.read with the same
 * logger, and the mention thresholds are packed into a MentionMatcher.Rules. The one check across
 * fields is the closing warning when both message formats are empty.
 */
package net.beltaza.msg;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The layer between config.yml and the rest of the plugin. Values are read
 * here with their defaults and their ranges made safe, and durations given in
 * seconds in the config are turned into milliseconds.
 */
final class Settings {

    /**
     * Defaults to an empty string and is not trimmed.
     */
    final String prefix;
    /** The name shown for the console. */
    final String consoleName;
    /**
     * Default true for console and false for messaging oneself.
     */
    final boolean allowConsole, allowSelfMessage;
    /** Whether a fragment of a name resolves to that player. */
    final boolean matchPartialNames;
    final int maxLength;
    final boolean cutInsteadOfRefusing;
    /**
     * Read as a double so fractional seconds survive: 1.5 becomes 1500 ms, a negative value is
     * raised to 0 before the multiply, and the cast truncates, so 0.0004 becomes 0.
     */
    final long cooldownMillis;
    final boolean useDisplayNames, logToConsole;

    final boolean replyAfterSending, replyAfterReceiving;
    /**
     * Read with getLong rather than getDouble, unlike cooldownMillis.
     */
    final long replyExpireMillis;
    final boolean replyClearOnQuit;

    final boolean toggleEnabled, toggleBlocksSending, toggleInformSender;
    final boolean ignoreEnabled;
    /**
     * At least 0, default 100.
     */
    final int ignoreMaxEntries;
    final boolean ignoreAllowBypassHolders, ignoreFakeConfirmation;
    final boolean ignoreBlocksSendingToIgnored, ignoreAffectsChat;

    final boolean spyEnabled, spySkipOwn, spyRemember;
    final boolean colorsEnabled;
    final boolean chatFormatEnabled;
    /** Raw, with its {@code &} color codes not yet translated. */
    final String chatFormat;

    final boolean filterEnabled;
    /** false means a matched message is refused; true means only the matched word is covered. */
    final boolean filterMask;
    /**
     * Kept as a String, and its length is not checked here.
     */
    final String filterMaskCharacter;
    final boolean filterInsideWords, filterLogToConsole;
    /**
     * Not trimmed, unlike the nodes in the permissions section.
     */
    final String filterBypassPermission;
    /** As listed in the config. */
    final List<String> filterWordList;
    /** {@link #filterWordList} joined with spaces. */
    final String filterWords;

    final boolean floodEnabled;
    /**
     * Stays in whole seconds, with no conversion to milliseconds.
     */
    final int floodCooldownSeconds;
    final boolean floodBlockRepeats;
    /**
     * Clamped in the constructor: repeat seconds at least 0, minimum length at least 1, and
     * percent between 1 and 100.
     */
    final int floodRepeatSeconds, floodCapsMinLength, floodCapsPercent;
    final boolean floodCapsLowercase;
    final String floodBypassPermission;

    final boolean mentionsEnabled;
    final MentionMatcher.Rules mentionRules;
    final String mentionFormat, mentionFormatPlain;
    /**
     * Default 10 seconds, which becomes 10000 ms.
     */
    final long mentionCooldownMillis;
    final int mentionMaxPings;
    final boolean mentionAfkNotice;

    /**
     * All permission nodes in this group are trimmed when read.
     */
    final String permMention, permMentionToggle;
    final String permUse, permReply, permToggle;
    final String permIgnore, permSpy;
    final String permBypassToggle, permBypassIgnore, permBypassCooldown, permColors;
    final String permAdmin;

    /**
     * Without a sounds section this holds no cues, so every play call stays silent.
     */
    final Sounds sounds;
    final String formatToSender, formatToReceiver, formatSpy;
    final String receiverHover, receiverClick, receiverActionBar;
    final List<String> suggestMessage, suggestReply;

    /**
     * Taken as written, with no clamp, unlike the other numbers.
     */
    final int saveIntervalSeconds;

    Settings(YamlConfiguration config, Logger logger) {
        prefix = config.getString("prefix", "");
        consoleName = config.getString("delivery.console-name", "Console");
        allowConsole = config.getBoolean("delivery.allow-console", true);
        allowSelfMessage = config.getBoolean("delivery.allow-self-message", false);
        matchPartialNames = config.getBoolean("delivery.match-partial-names", false);
        // A negative value such as -5 becomes 0; the default is 200.
        maxLength = Math.max(0, config.getInt("delivery.max-length", 200));
        cutInsteadOfRefusing = config.getBoolean("delivery.cut-instead-of-refusing", false);
        cooldownMillis = (long) (Math.max(0, config.getDouble("delivery.cooldown-seconds", 0)) * 1000);
        useDisplayNames = config.getBoolean("delivery.use-display-names", false);
        logToConsole = config.getBoolean("delivery.log-to-console", true);

        replyAfterSending = config.getBoolean("reply.target-after-sending", true);
        replyAfterReceiving = config.getBoolean("reply.target-after-receiving", true);
        // Clamping happens before the multiply, and 1000L keeps the arithmetic in long, so 30
        // becomes 30000 and -10 becomes 0.
        replyExpireMillis = Math.max(0, config.getLong("reply.expire-seconds", 0)) * 1000L;
        replyClearOnQuit = config.getBoolean("reply.clear-on-quit", true);

        toggleEnabled = config.getBoolean("toggle.enabled", true);
        toggleBlocksSending = config.getBoolean("toggle.blocks-sending", true);
        toggleInformSender = config.getBoolean("toggle.inform-sender", true);

        ignoreEnabled = config.getBoolean("ignore.enabled", true);
        ignoreMaxEntries = Math.max(0, config.getInt("ignore.max-entries", 100));
        ignoreAllowBypassHolders = config.getBoolean("ignore.allow-ignoring-bypass-holders", false);
        ignoreFakeConfirmation = config.getBoolean("ignore.fake-confirmation", true);
        ignoreBlocksSendingToIgnored = config.getBoolean("ignore.blocks-sending-to-ignored", true);
        ignoreAffectsChat = config.getBoolean("ignore.affects-chat", true);

        spyEnabled = config.getBoolean("social-spy.enabled", true);
        spySkipOwn = config.getBoolean("social-spy.skip-own-conversations", true);
        spyRemember = config.getBoolean("social-spy.remember", true);

        colorsEnabled = config.getBoolean("message-colors.enabled", true);

        chatFormatEnabled = config.getBoolean("chat-format.enabled", true);
        chatFormat = config.getString("chat-format.format",
                "%prefix%&f%player% &#71F521> &f%message%");

        filterEnabled = config.getBoolean("chat-filter.enabled", false);
        // Only the word mask in any case, such as Mask, gives true; block, a typo or any other
        // text gives false. Calling equalsIgnoreCase on the literal also makes a null result give
        // false instead of throwing.
        filterMask = "mask".equalsIgnoreCase(config.getString("chat-filter.mode", "block"));
        filterMaskCharacter = config.getString("chat-filter.mask-character", "*");
        filterInsideWords = config.getBoolean("chat-filter.match-inside-words", false);
        filterLogToConsole = config.getBoolean("chat-filter.log-to-console", true);
        filterBypassPermission = config.getString("chat-filter.bypass-permission",
                "skmsg.bypass.filter");
        filterWordList = config.getStringList("chat-filter.words");
        // Words are joined in list order, so a list of a and b gives "a b".
        filterWords = String.join(" ", filterWordList);

        floodEnabled = config.getBoolean("chat-flood.enabled", false);
        floodCooldownSeconds = Math.max(0, config.getInt("chat-flood.cooldown-seconds", 2));
        floodBlockRepeats = config.getBoolean("chat-flood.block-repeats", true);
        floodRepeatSeconds = Math.max(0, config.getInt("chat-flood.repeat-seconds", 30));
        floodCapsMinLength = Math.max(1, config.getInt("chat-flood.caps.min-length", 8));
        // Math.max runs first, then Math.min: 150 becomes 100, and 0 or any negative becomes 1.
        floodCapsPercent = Math.min(100, Math.max(1, config.getInt("chat-flood.caps.percent", 70)));
        floodCapsLowercase = config.getBoolean("chat-flood.caps.lowercase", true);
        floodBypassPermission = config.getString("chat-flood.bypass-permission",
                "skmsg.bypass.flood");

        mentionsEnabled = config.getBoolean("mentions.enabled", true);
        // Minimum lengths are floored so very short names cannot match.
        mentionRules = new MentionMatcher.Rules(
                config.getBoolean("mentions.plain-names", true),
                Math.max(3, config.getInt("mentions.plain-min-length", 4)),
                config.getBoolean("mentions.fuzzy.enabled", true),
                Math.max(4, config.getInt("mentions.fuzzy.min-length", 5)));
        mentionFormat = config.getString("mentions.highlight", "&e@%name%");
        mentionFormatPlain = config.getString("mentions.highlight-plain", "&e%name%");
        // The same conversion as cooldownMillis, so the default 10 becomes 10000 ms and 2.5
        // becomes 2500.
        mentionCooldownMillis = (long) (Math.max(0, config.getDouble("mentions.cooldown-seconds", 10)) * 1000);
        mentionMaxPings = Math.max(1, config.getInt("mentions.max-pings-per-message", 3));
        mentionAfkNotice = config.getBoolean("mentions.afk-notice", true);

        // trim drops stray spaces, so " skmsg.use " is compared as skmsg.use.
        permMention = config.getString("permissions.mention", "skmsg.mention").trim();
        permMentionToggle = config.getString("permissions.mention-toggle", "skmsg.mention.toggle").trim();
        permUse = config.getString("permissions.use", "skmsg.use").trim();
        permReply = config.getString("permissions.reply", "skmsg.reply").trim();
        permToggle = config.getString("permissions.toggle", "skmsg.toggle").trim();
        permIgnore = config.getString("permissions.ignore", "skmsg.ignore").trim();
        permSpy = config.getString("permissions.spy", "skmsg.spy").trim();
        permBypassToggle = config.getString("permissions.bypass-toggle", "skmsg.bypass.toggle").trim();
        permBypassIgnore = config.getString("permissions.bypass-ignore", "skmsg.bypass.ignore").trim();
        permBypassCooldown = config.getString("permissions.bypass-cooldown", "skmsg.bypass.cooldown").trim();
        permColors = config.getString("permissions.colors", "skmsg.colors").trim();
        permAdmin = config.getString("permissions.admin", "skmsg.admin").trim();

        // The same logger receives one warning for each sound line that fails to parse.
        sounds = Sounds.read(config.getConfigurationSection("sounds"), logger);

        formatToSender = config.getString("formats.to-sender", "");
        formatToReceiver = config.getString("formats.to-receiver", "");
        formatSpy = config.getString("formats.social-spy", "");
        receiverHover = config.getString("formats.receiver-hover", "");
        // Only the click value is trimmed; hover and action bar text keep their spacing.
        receiverClick = config.getString("formats.receiver-click", "").trim();
        receiverActionBar = config.getString("formats.receiver-action-bar", "");
        suggestMessage = config.getStringList("tab-suggestions.message");
        suggestReply = config.getStringList("tab-suggestions.reply");

        saveIntervalSeconds = config.getInt("data.save-interval-seconds", 300);

        // The warning fires only when both formats are empty; if just one is empty, nothing is
        // logged.
        if (formatToSender.isEmpty() && formatToReceiver.isEmpty()) {
            logger.warning("formats.to-sender and formats.to-receiver are both empty "
                    + "- private messages will not be visible to anyone.");
        }
    }
}
