/*
 * Checks the plugin's rules through a Harness that starts a server with a given settings.yml in a
 * temporary folder, joins players and drives them with chat lines and console commands. Most tests
 * assert on seen(player), which, as the exact-match assertions show, gives a player's messages
 * without colour codes and only what arrived since the previous call. A few tests call the parsers
 * directly (MentionMatcher, Settings, Sounds, Text). Tests that change settings part-way rewrite
 * settings.yml and run skmsg reload, and restart() reads stored data back from disk, so each step
 * depends on the state the step before it left.
 */
package net.beltaza.msg;

import static net.beltaza.msg.Harness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.beltaza.msg.lib.text.Text;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {

    @TempDir
    Path dir;

    @Test
    void sendChecksRunInTheirOrder() {
        // With max-length 10 and a 60 s cooldown, each line below trips one check while the checks
        // before it pass, so the order of the assertions is the order of the checks: self, own
        // toggle, ignoring the target, length, emptiness, then cooldown after the first delivered
        // message.
        try (Harness h = new Harness(dir, "delivery:\n  max-length: 10\n  cooldown-seconds: 60\n")) {
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            p1.chat("/msg p1 me");
            assertTrue(seen(p1).contains("You cannot message yourself."));
            p1.chat("/msgtoggle off");
            p1.chat("/msg p2 hi");
            assertTrue(seen(p1).contains("Your private messages are off"));
            p1.chat("/msgtoggle on");
            p1.chat("/ignore p2");
            p1.chat("/msg p2 hi");
            assertTrue(seen(p1).contains("You ignore p2 - unignore them first."));
            p1.chat("/unignore p2");
            // "this is too long" has 16 characters, over the limit of 10.
            p1.chat("/msg p2 this is too long");
            assertTrue(seen(p1).contains("longer than 10 characters"));
            // "&c&l" is only 4 characters, so it passes the length check, but nothing is left once
            // the codes are removed; emptiness is judged on the text without codes.
            p1.chat("/msg p2 &c&l");
            assertTrue(seen(p1).contains("Your message is empty."));
            // For this player the &c is dropped and the text arrives in the plain §f format; this
            // is also the first delivered message, so it starts the 60 s cooldown that blocks the
            // next line.
            p1.chat("/msg p2 &chi");
            assertTrue(p2.received().get(0).contains("] §fhi [click"));
            p1.chat("/msg p2 again");
            assertTrue(seen(p1).contains("Wait 60s before your next message."));
            p1.setOp(true);
            // Called only to empty p2's messages, so that received().get(0) below is the new
            // message.
            seen(p2);
            // As an operator, p1 gets through inside the 60 s cooldown and keeps the &c colour.
            p1.chat("/msg p2 &cred");
            assertTrue(p2.received().get(0).contains("] §cred [click"));

            Path settings = h.data.resolve("settings.yml");
            // The rewrite leaves out cooldown-seconds, and p1 is still an operator; the padded
            // text comes out trimmed and cut to its first 5 characters, "hello", instead of being
            // refused.
            h.write("settings.yml", "delivery:\n  max-length: 5\n  cut-instead-of-refusing: true\n");
            h.console("skmsg reload");
            p1.chat("/msg p2   hello world ");
            assertTrue(Files.exists(settings) && seen(p1).contains("[me -> p2] hello\n"));
        }
    }

    @Test
    void replyExpiresAndNeedsThePartnerOnline() throws Exception {
        // Expiry is 1 s, so the 1100 ms sleep below is just long enough to outlive it.
        try (Harness h = new Harness(dir, "reply:\n  expire-seconds: 1\n")) {
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            p1.chat("/r hello");
            assertTrue(seen(p1).contains("You have nobody to reply to."));
            p1.chat("/msg p2 hi");
            // After p2 quits, the reply partner is still remembered, so the reply fails with "not
            // online" rather than "nobody to reply to".
            h.server.quit(p2);
            p1.chat("/r still there?");
            assertTrue(seen(p1).contains("p2 is not online."));
            Thread.sleep(1100);
            p1.chat("/r hello");
            assertTrue(seen(p1).contains("You have nobody to reply to."));
        }
    }

    @Test
    void targetsArePartialVisibleOrTheConsole() {
        // With partial names on, "ali" resolves to the online player alice.
        try (Harness h = new Harness(dir, "delivery:\n  match-partial-names: true\n")) {
            Player p1 = h.join("p1");
            Player alice = h.join("alice");
            p1.chat("/msg ali hi");
            assertTrue(seen(alice).contains("[p1 -> me] hi"));
            // Once hidden from p1, alice counts as offline for p1 even under her exact name.
            p1.hidePlayer(alice);
            p1.chat("/msg alice hi");
            assertTrue(seen(p1).contains("alice is not online."));
            h.console("msg p1 from the console");
            assertTrue(seen(p1).contains("[Console -> me] from the console"));
            // The console becomes p1's reply partner; its copy of the reply keeps the colour codes
            // that seen() removes.
            p1.chat("/r back");
            assertTrue(h.console("skmsg").contains("§8[§bMsg§8] §7[§bp1 §7-> §fme§7] §fback"));
            // With allow-console false, the console is treated as offline as a reply target and
            // may not use msg itself.
            h.write("settings.yml", "delivery:\n  allow-console: false\n");
            h.console("skmsg reload");
            p1.chat("/r again");
            assertTrue(seen(p1).contains("Console is not online."));
            assertTrue(h.console("msg p1 hi").contains("§8[§bMsg§8] §cOnly players can use this."));
        }
    }

    @Test
    void ignoreKnowsOfflineNamesKeepsItsLimitAndProtectedPlayers() {
        // With max-entries 1, ignoring the offline "gone" fills the list, so later lines show
        // which checks come before the limit check.
        try (Harness h = new Harness(dir, "ignore:\n  max-entries: 1\n")) {
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            // The player joins once and leaves, so the name is known while offline.
            h.server.quit(h.join("gone"));
            p1.chat("/ignore gone");
            assertTrue(seen(p1).contains("You now ignore gone."));
            p2.setOp(true);
            p1.chat("/ignore p2");
            // An operator is protected, and that refusal is given even though the list is already
            // full.
            assertTrue(seen(p1).contains("p2 cannot be ignored."));
            p2.setOp(false);
            p1.chat("/ignore p2");
            assertTrue(seen(p1).contains("You cannot ignore more than 1 players."));
            p1.chat("/ignore p1");
            // The list is full, yet the self check answers first; the unknown-name check below
            // also comes before the limit.
            assertTrue(seen(p1).contains("You cannot ignore yourself."));
            p1.chat("/ignore nobody");
            assertTrue(seen(p1).contains("Nobody called nobody has been here."));
            p1.chat("/unignore p2");
            assertTrue(seen(p1).contains("You do not ignore p2."));
            p1.chat("/ignore list");
            assertEquals("[Msg] You ignore 1 of 1 players:\n[Msg] 1. gone\n", seen(p1));
            // Ignoring a name already on the list removes it, as the empty list then shows.
            p1.chat("/ignore gone");
            p1.chat("/ignore list");
            assertTrue(seen(p1).contains("You ignore nobody."));
        }
    }

    @Test
    void chatFilterFoldsLeetspeakAndMasksWholeWords() {
        try (Harness h = new Harness(dir, """
                chat-filter:
                  enabled: true
                  mode: mask
                  words: [idiot, h3ll]
                """)) {
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            // ID10T folds to idiot and is masked letter for letter; "hell" matches the listed h3ll
            // because the list is folded too; hello and 300 stay, because as whole words they fold
            // to no listed word.
            p1.chat("you ID10T, what the hell, hello 300");
            assertEquals("p1 > you *****, what the ****, hello 300\n", seen(p2));
            assertTrue(seen(p1).contains("Some words of your message were covered."));
            // With matching inside words, the listed hell is masked inside hello, giving ****o.
            h.write("settings.yml", "chat-filter:\n  enabled: true\n  mode: mask\n  words: [hell]\n  match-inside-words: true\n");
            h.console("skmsg reload");
            p1.chat("hello");
            assertEquals("p1 > ****o\n", seen(p2));
            // An operator's chat is not filtered at all.
            p1.setOp(true);
            p1.chat("hello");
            assertEquals("p1 > hello\n", seen(p2));
        }
    }

    @Test
    void chatFloodBlocksRepeatsAndCaps() {
        // Cooldown 0 keeps the time limit out of the way, so only the repeat and capitals rules
        // act.
        try (Harness h = new Harness(dir, "chat-flood:\n  enabled: true\n  cooldown-seconds: 0\n")) {
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            p1.chat("hello there");
            // Differs from the previous line only in case, so it counts as a repeat and is not
            // sent.
            p1.chat("HELLO THERE");
            assertTrue(seen(p1).contains("Please do not repeat yourself."));
            p1.chat("THIS IS LOUD");
            assertTrue(seen(p1).contains("Your message was sent in lower case."));
            // "OK" is all capitals but goes out unchanged, so a line this short escapes the
            // capitals rule.
            p1.chat("OK");
            assertEquals("p1 > hello there\np1 > this is loud\np1 > OK\n", seen(p2));
            // With lowercase off, a line in capitals is refused instead of lowered, and p2 gets
            // nothing.
            h.write("settings.yml", "chat-flood:\n  enabled: true\n  cooldown-seconds: 0\n  caps:\n    lowercase: false\n");
            h.console("skmsg reload");
            p1.chat("ANOTHER LOUD ONE");
            assertTrue(seen(p1).contains("Please do not write in capitals."));
            assertEquals("", seen(p2));
        }
    }

    @Test
    void mentionMatcherFindsAtPlainAndFuzzyNamesAndRestoresColours() {
        // The fields are, as the Settings test shows, plain matching on, plain minimum length 4,
        // fuzzy matching on, fuzzy minimum length 5; a Hit holds start, end (exclusive), name and
        // whether it had an @.
        MentionMatcher.Rules rules = new MentionMatcher.Rules(true, 4, true, 5);
        List<String> names = List.of("Steve", "Alex", "Bob");
        // "@steve" covers indexes 3 to 9 with its @; "alex" (4 letters, meeting the minimum of 4)
        // is matched bare at 14 to 18.
        assertEquals(List.of(new MentionMatcher.Hit(3, 9, "Steve", true), new MentionMatcher.Hit(14, 18, "Alex", false)),
                MentionMatcher.find("hi @steve and alex", names, rules));
        // A bare "bob" is 3 letters, under the plain minimum of 4, so only "@bob" at 4 to 8
        // counts.
        assertEquals(List.of(new MentionMatcher.Hit(4, 8, "Bob", true)), MentionMatcher.find("bob @bob", names, rules));
        // "stevv" is one letter off Steve and long enough for the fuzzy minimum of 5.
        assertEquals("Steve", MentionMatcher.find("@stevv", names, rules).get(0).name());
        // With plain matching off, the bare "stevv" finds nothing, and "@ste" is not taken as
        // Steve either.
        assertEquals(List.of(), MentionMatcher.find("stevv @ste", names, new MentionMatcher.Rules(false, 4, true, 5)));
        // "alexx" is as close to Alexa as to Alexb, so the tie gives no hit.
        assertEquals(List.of(), MentionMatcher.find("@alexx", List.of("Alexa", "Alexb"), rules));

        String text = "§chi @Bob and @Bob";
        List<MentionMatcher.Hit> hits = MentionMatcher.find(text, names, rules);
        // After each mention the colour in force before it (§c) is written again.
        assertEquals("§chi §e@Bob§c and §e@Bob§c", MentionMatcher.highlight(text, hits, "", "§e@%name%", "§e%name%"));
        // The third argument is the colour state before the text; the hex colour replaces §7, so
        // only it and §l are restored after the mention.
        assertEquals("@Bob§x§1§2§3§4§5§6§l x", MentionMatcher.highlight("@Bob x",
                MentionMatcher.find("@Bob x", names, rules), "§7§x§1§2§3§4§5§6§l", "@%name%", ""));
        // §r clears §l, so the restore after the empty mention format is just §r.
        assertEquals("§r", MentionMatcher.highlight("@Bob", MentionMatcher.find("@Bob", names, rules), "§l§r", "", ""));
    }

    @Test
    void mentionPingsKeepTheirCapCooldownAndSkipIgnorers() {
        // With one ping per message and ignore not applying to chat, an ignorer still sees the
        // line but gets no ping.
        try (Harness h = new Harness(dir, "mentions:\n  max-pings-per-message: 1\nignore:\n  affects-chat: false\n")) {
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            Player p3 = h.join("p3");
            p1.chat("hey @p2 @p3");
            assertTrue(seen(p2).contains("mentioned you"));
            assertFalse(seen(p3).contains("mentioned you"));
            // p2 gets no ping for a second mention straight after the first.
            p1.chat("again @p2");
            assertFalse(seen(p2).contains("mentioned you"));
            p3.chat("/ignore p1");
            seen(p3);
            p1.chat("hey @p3");
            assertEquals("p1 > hey @p3\n", seen(p3));
        }
    }

    @Test
    void storeKeepsIgnoreOrderDropsEmptyRecordsAndForgetsSpiesWhenAsked() throws Exception {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        try (Harness h = new Harness(dir, "social-spy:\n  remember: false\n")) {
            // Ignore entries carry a number; b is stored with 10 and a with 9, and the loaded
            // order a, b is numeric order (as strings "10" sorts before "9"); the not-a-uuid owner
            // is the one unreadable entry.
            h.write("data/players.yml", "msgignores:\n  " + owner + ":\n    " + b + ": '10'\n    " + a + ": '9'\n"
                    + "  not-a-uuid:\n    x: '0'\n");
            h.restart();
            assertTrue(h.log.contains("Loaded 0 known players and 2 ignore entries for 1 of them (1 unreadable entries skipped)."));
            assertEquals(List.of(a, b), h.plugin.store().ignoreList(owner));
            Player p1 = h.join("p1");
            Player p2 = h.join("p2");
            p1.setOp(true);
            // With remember false, spying is not written to disk; ignoring and then unignoring
            // leaves an empty record, which must not be saved either.
            p1.chat("/socialspy on");
            p1.chat("/ignore p2");
            p1.chat("/unignore p2");
            h.restart();
            String saved = Files.readString(h.data.resolve("data/players.yml"));
            assertFalse(saved.contains("spy") || saved.contains(p1.getUniqueId() + ":\n    " + p2.getUniqueId()));
            assertFalse(h.plugin.store().spying(p1.getUniqueId()));
        }
    }

    @Test
    void oldDataFilesMoveIntoStorageOnce() throws Exception {
        UUID one = UUID.randomUUID();
        UUID two = UUID.randomUUID();
        try (Harness h = new Harness(dir, null)) {
            // The ignore list of one holds two and the unreadable "junk", which is dropped during
            // the move.
            h.write("data/ignores.yml", one + ":\n- " + two + "\n- junk\n");
            h.write("data/toggles.yml", "messages-blocked:\n- " + one + "\nsocial-spy:\n- " + one + "\n- " + two + "\n");
            h.write("data/chat-colors.yml", "picked:\n  " + two + ": RED\n");
            // After the move, each old file is kept only under a .migrated name, so a later start
            // does not read it again.
            h.restart();
            MsgStore store = h.plugin.store();
            assertEquals(List.of(two), store.ignoreList(one));
            assertTrue(store.messagesBlocked(one) && store.spying(one) && store.spying(two) && !store.messagesBlocked(two));
            assertEquals("red", store.color(two));
            assertTrue(h.log.contains("Moved 4 records out of the old data files into the storage backend."));
            for (String old : List.of("ignores", "toggles", "chat-colors")) {
                assertTrue(Files.exists(h.data.resolve("data/" + old + ".yml.migrated")), old);
            }
        }
    }

    @Test
    void chatColorsCatalogueReadsHexSkipsBadEntriesAndLocksEachColour() {
        try (Harness h = new Harness(dir, """
                chat-colors:
                  Red: {color: " ff0000 ", name: Crimson}
                  bad: {color: nope}
                  plain: x
                """)) {
            ChatColors colors = h.plugin.colors();
            assertEquals(new ChatColors.Choice("red", "Crimson", "§x§f§f§0§0§0§0"), colors.choice("RED"));
            assertNull(colors.choice("bad"));
            assertNull(colors.choice("plain"));
            assertTrue(h.log.contains("chat-colors.bad has no readable colour - skipped."));
            // Each colour gets a permission that defaults to false, so even an operator owns none
            // until granted it.
            assertEquals(PermissionDefault.FALSE, h.server.getPluginManager().getPermission("skmsg.color.red").getDefault());
            Player op = h.join("op");
            op.setOp(true);
            assertEquals(List.of(), colors.owned(op));
        }
    }

    @Test
    void settingsKeepValuesInRange() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString("""
                delivery: {max-length: -4, cooldown-seconds: 1.5}
                reply: {expire-seconds: 2.5}
                chat-flood: {caps: {min-length: 0, percent: 150}}
                mentions: {plain-min-length: 1, fuzzy: {min-length: 2}, max-pings-per-message: 0}
                permissions: {use: " skmsg.use "}
                """);
        Settings s = new Settings(yml, Logger.getLogger("test"));
        // -4 is raised to 0; the 1.5 s cooldown becomes 1500 ms, but the 2.5 s reply expiry
        // becomes 2000 ms, so only whole seconds count there; caps min-length 0 becomes 1, percent
        // 150 becomes 100, zero pings becomes 1, and the permission is trimmed.
        assertEquals(List.of(0, 1500L, 2000L, 1, 100, 1, " skmsg.use ".trim()),
                List.of(s.maxLength, s.cooldownMillis, s.replyExpireMillis, s.floodCapsMinLength,
                        s.floodCapsPercent, s.mentionMaxPings, s.permUse));
        // Mention minimums of 1 and 2 are raised to 3 and 4.
        assertEquals(new MentionMatcher.Rules(true, 3, true, 4), s.mentionRules);
        yml.loadFromString("chat-flood: {caps: {percent: 0}}");
        assertEquals(1, new Settings(yml, Logger.getLogger("test")).floodCapsPercent);
    }

    @Test
    void soundLinesAreParsedClampedOrRejected() {
        try (Harness h = new Harness(dir, null)) {
            Player p1 = h.join("p1");
            YamlConfiguration yml = new YamlConfiguration();
            // Lines are name, volume, pitch and optional category: a's pitch 3 is lowered to 2.0
            // and its extra word ignored; b's volume -1 becomes 0.0 and pitch 0.1 becomes 0.5 with
            // category MASTER; c has an unreadable number, d an unknown category, and the blank e
            // is skipped without a log line.
            yml.loadFromString("a: x 0.8 3 players extra\nb: y -1 0.1\nc: z loud\nd: w 1 1 nowhere\ne: ' '\n");
            Sounds sounds = Sounds.read(yml, h.plugin.getLogger());
            for (String key : List.of("a", "b", "c", "d", "e")) sounds.play(p1, key);
            assertEquals("(sound) x 0.8 2.0 PLAYERS\n(sound) y 0.0 0.5 MASTER\n", seen(p1));
            assertTrue(h.log.stream().anyMatch(line -> line.startsWith("sounds.c: 'z loud' is not a valid sound line")));
            assertTrue(h.log.stream().anyMatch(line -> line.startsWith("sounds.d: ")));
            assertEquals(2, h.log.stream().filter(line -> line.startsWith("sounds.")).count());
        }
    }

    @Test
    void configFileFillsMissingKeysButKeepsTheOwnersColours() {
        // The file holds only these two keys; missing messages are filled from the defaults, but
        // default colours such as gold are not added beside the owner's chat-colors.
        try (Harness h = new Harness(dir, "messages:\n  reloaded: Done\nchat-colors:\n  red: {color: '#FF0000'}\n")) {
            Player p1 = h.join("p1");
            p1.setOp(true);
            p1.chat("/skmsg reload");
            assertEquals("[Msg] Done\n", seen(p1));
            p1.chat("/msg p1 hi");
            assertTrue(seen(p1).contains("You cannot message yourself."));
            p1.grant("skmsg.color.gold", true);
            p1.chat("/chatcolor gold");
            assertTrue(seen(p1).contains("There is no chat colour called gold."));
            assertTrue(h.plugin.colors().choice("red") != null);
        }
    }

    @Test
    void textTurnsCodesIntoTheClientFormAndBack() {
        // An upper-case &A still works, &#71F521 becomes the §x form in lower case, and the
        // unknown &z is left as typed.
        assertEquals("§aHi §x§7§1§f§5§2§1x &zy", Text.chat("&AHi &#71F521x &zy"));
        // Strips § and & codes, including both hex forms, but leaves the unknown &z.
        assertEquals("ABCD &z", Text.strip("§aA&bB§x§1§2§3§4§5§6C&#123456D &z"));
        // A placeholder with no value in the map stays as typed.
        assertEquals("p1 said %message%", Text.apply("%player% said %message%", Map.of("player", "p1")));
        assertEquals("§x§f§f§a§a§0§0", Text.toLegacy("&#FFAA00"));
    }
}
