package net.beltaza.msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.msg.lib.platform.Scheduler;
import net.beltaza.msg.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The persisted player data of SKMsg, behind one cache: per-UUID preferences
 * (last known name, messages-blocked and social-spy toggle, sticky chat color,
 * the opt-out of mentions) and ignore lists.
 *
 * <p>Lookups read the cache; mutations write it through immediately and mark
 * the affected UUIDs dirty for the storage backend. The periodic save writes only the
 * dirty UUIDs; a full save writes everything. Storage writes run on a dedicated worker
 * thread unless a save is requested synchronously.
 */
public final class MsgStore {

    // ======================================================================
    //  Backend-Namespaces (stabile IDs - niemals umbenennen).
    // ======================================================================
    private static final String NS_PREFS = "msgprefs";
    /**
     * The namespace and field names are the keys of data already in storage, so renaming any of
     * them orphans existing records.
     */
    private static final String NS_IGNORES = "msgignores";

    // msgprefs-Felder
    private static final String F_NAME = "name";
    private static final String F_BLOCKED = "blocked";
    private static final String F_SPY = "spy";
    private static final String F_COLOR = "color";
    private static final String F_MENTIONS = "mentions";

    /**
     * byName keys are lower-cased with Locale.ROOT so lookups do not depend on the server locale.
     * If two UUIDs share a lower-cased name, the one remembered last wins.
     */
    private final MsgPlugin plugin;
    private final Storage storage;

    // Preferences. names + byName are kept in lock-step by rememberName(); all dirty sets
    // collect UUIDs to write during the next save.
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    private final Set<UUID> blocked = ConcurrentHashMap.newKeySet();
    private final Set<UUID> spying = ConcurrentHashMap.newKeySet();
    private final Set<UUID> mentionsOff = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> colors = new ConcurrentHashMap<>();
    private final Set<UUID> dirtyPrefs = ConcurrentHashMap.newKeySet();

    // Ignore lists, with a refcount instead of a scan over all lists to see if anybody
    // ignores a sender.
    private final Map<UUID, Set<UUID>> ignores = new ConcurrentHashMap<>();
    /**
     * Maps a target to the number of lists holding it. A key is present only while its count is at
     * least 1.
     */
    private final Map<UUID, Integer> ignoredByAnyone = new ConcurrentHashMap<>();
    private final Set<UUID> dirtyIgnores = ConcurrentHashMap.newKeySet();

    // Storage I/O runs on a single background thread - ordering preserved, no concurrent writer.
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SKMsg-Save"));
    /**
     * Set by a failed write and cleared only after a flush succeeds. While set, every save becomes
     * a full save.
     */
    private volatile boolean writeFailed;
    // Whether the social spy flag gets written to storage.
    private volatile boolean persistSpies = true;
    private Scheduler.Task saveTask;

    public MsgStore(MsgPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // ======================================================================
    //  Preferences - lookups.
    // ======================================================================

    /** Remembers {@code name} for {@code uuid}, marking the preferences dirty only when the name actually changed. */
    public void rememberName(UUID uuid, String name) {
        // name must not be null. An unchanged name returns here without marking anything dirty.
        String prev = names.get(uuid);
        if (name.equals(prev)) return;
        // This is a conditional remove, so it only drops the old key if it still points at this
        // UUID and never unmaps another player who now holds that name.
        if (prev != null) byName.remove(prev.toLowerCase(Locale.ROOT), uuid);
        names.put(uuid, name);
        byName.put(name.toLowerCase(Locale.ROOT), uuid);
        dirtyPrefs.add(uuid);
    }

    /** The remembered UUID for {@code name} (case-insensitive), or {@code null} when unknown. */
    public UUID byName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The last remembered name of {@code uuid}, or the UUID itself when no name is known. */
    public String nameOf(UUID uuid) {
        String name = names.get(uuid);
        // An empty stored name counts as unknown, the same as no name.
        return name == null || name.isEmpty() ? uuid.toString() : name;
    }

    public boolean messagesBlocked(UUID uuid) {
        return blocked.contains(uuid);
    }

    /** Toggles the block; marks the preferences dirty when the state changed. */
    public void setMessagesBlocked(UUID uuid, boolean value) {
        if (value ? blocked.add(uuid) : blocked.remove(uuid)) dirtyPrefs.add(uuid);
    }

    /** Whether this player opted out of mentions. */
    public boolean mentionsOff(UUID uuid) {
        return mentionsOff.contains(uuid);
    }

    /** Toggles the opt-out; marks the preferences dirty when the state changed. */
    public void setMentionsOff(UUID uuid, boolean value) {
        if (value ? mentionsOff.add(uuid) : mentionsOff.remove(uuid)) dirtyPrefs.add(uuid);
    }

    public boolean spying(UUID uuid) {
        return spying.contains(uuid);
    }

    /** Toggles the spy; marks the preferences dirty when the state changed. */
    public void setSpying(UUID uuid, boolean value) {
        if (value ? spying.add(uuid) : spying.remove(uuid)) dirtyPrefs.add(uuid);
    }

    /**
     * Spy persistence on or off. Any change marks every current spy dirty, so the next save
     * writes or drops their stored flag accordingly.
     */
    public void rememberSpies(boolean remember) {
        // A repeated call with the same value changes nothing and marks nothing dirty.
        if (persistSpies == remember) return;
        persistSpies = remember;
        dirtyPrefs.addAll(spying);
    }

    /** The sticky chat color of {@code uuid}, or {@code null}. */
    public String color(UUID uuid) {
        return colors.get(uuid);
    }

    /** Sets the sticky color ({@code null} clears it) and marks the preferences dirty. */
    public void setColor(UUID uuid, String color) {
        // Marks dirty only on a real change. Clearing an absent color, or setting the same color
        // again, leaves the UUID clean.
        String old = color == null ? colors.remove(uuid) : colors.put(uuid, color);
        if (color == null ? old != null : !color.equals(old)) dirtyPrefs.add(uuid);
    }

    // ======================================================================
    //  Ignore lists.
    // ======================================================================

    public boolean ignores(UUID player, UUID target) {
        Set<UUID> set = ignores.get(player);
        return set != null && set.contains(target);
    }

    /** Whether any player has {@code uuid} on their ignore list. */
    public boolean isIgnoredByAnyone(UUID uuid) {
        return ignoredByAnyone.containsKey(uuid);
    }

    public int ignoreCount(UUID player) {
        Set<UUID> set = ignores.get(player);
        return set == null ? 0 : set.size();
    }

    /** The ignored UUIDs in insertion order (oldest first). */
    public List<UUID> ignoreList(UUID player) {
        Set<UUID> set = ignores.get(player);
        return set == null ? List.of() : new ArrayList<>(set);
    }

    /** Adds {@code target} to the ignore list. Returns {@code true} when it was not ignored yet. */
    public boolean addIgnore(UUID player, UUID target) {
        // Copy-on-write: the stored set is never mutated, so readers of ignores() and ignoreList()
        // never see a half-updated set.
        Set<UUID> set = ignores.get(player);
        if (set != null && set.contains(target)) return false;
        Set<UUID> replacement = new LinkedHashSet<>();
        if (set != null) replacement.addAll(set);
        replacement.add(target);
        ignores.put(player, Collections.unmodifiableSet(replacement));
        // This refcount must move in step with the list. Adding the same target twice returns
        // false earlier and does not double count.
        ignoredByAnyone.merge(target, 1, Integer::sum);
        dirtyIgnores.add(player);
        return true;
    }

    /** Removes {@code target} from the ignore list. Returns {@code true} when it was ignored. */
    public boolean removeIgnore(UUID player, UUID target) {
        Set<UUID> set = ignores.get(player);
        if (set == null || !set.contains(target)) return false;
        Set<UUID> replacement = new LinkedHashSet<>(set);
        replacement.remove(target);
        // An empty list is removed entirely, so the next save deletes the stored record instead of
        // writing an empty one.
        if (replacement.isEmpty()) ignores.remove(player);
        else ignores.put(player, Collections.unmodifiableSet(replacement));
        // Returning null removes the key. For example, a count of 1 drops the target, so
        // isIgnoredByAnyone() turns false.
        ignoredByAnyone.computeIfPresent(target, (key, count) -> count <= 1 ? null : count - 1);
        dirtyIgnores.add(player);
        return true;
    }

    // ======================================================================
    //  Loading and saving.
    // ======================================================================

    /**
     * Loads all player data into the cache. Leftover YAML files from older
     * SKMsg versions are carried over first.
     */
    public void load() {
        // Migration runs first so the records it writes are returned by the readAll calls below.
        uebernehmeAlteDateien();
        int bad = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS_PREFS).entrySet()) {
            UUID uuid = parse(entry.getKey());
            if (uuid == null) {
                bad++;
                continue;
            }
            Map<String, String> record = entry.getValue();
            String name = record.get(F_NAME);
            if (name != null && !name.isEmpty()) {
                names.put(uuid, name);
                byName.put(name.toLowerCase(Locale.ROOT), uuid);
            }
            if (Boolean.parseBoolean(record.get(F_BLOCKED))) blocked.add(uuid);
            if (Boolean.parseBoolean(record.get(F_SPY))) spying.add(uuid);
            String color = record.get(F_COLOR);
            if (color != null && !color.isEmpty()) colors.put(uuid, color);
            if ("off".equals(record.get(F_MENTIONS))) mentionsOff.add(uuid);
        }
        // Ignore lists store each row with its position, so the order survives every backend.
        int entries = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS_IGNORES).entrySet()) {
            UUID uuid = parse(entry.getKey());
            if (uuid == null) {
                bad++;
                continue;
            }
            // Reihenfolge numerisch nach Position sortieren - ein lexikographischer Sort
            // wuerde "12" vor "9" einsortieren.
            List<Map.Entry<String, String>> ordered = new ArrayList<>(entry.getValue().entrySet());
            // List.sort is stable, so rows with equal or unreadable positions keep the backend's
            // order. Unreadable positions sort to the end.
            ordered.sort(Comparator.comparingInt(rows -> zahl(rows.getValue())));
            Set<UUID> set = new LinkedHashSet<>();
            for (Map.Entry<String, String> row : ordered) {
                UUID target = parse(row.getKey());
                if (target == null) {
                    bad++;
                    continue;
                }
                set.add(target);
            }
            // A player whose rows were all unreadable gets no entry. This keeps the rule that no
            // empty set is ever stored in ignores.
            if (set.isEmpty()) continue;
            ignores.put(uuid, Collections.unmodifiableSet(set));
            for (UUID target : set) ignoredByAnyone.merge(target, 1, Integer::sum);
            entries += set.size();
        }
        // Everything just read is on disk - nothing is dirty yet.
        dirtyPrefs.clear();
        dirtyIgnores.clear();
        plugin.getLogger().info("Loaded " + names.size() + " known players and " + entries
                + " ignore entries for " + ignores.size() + " of them"
                + (bad > 0 ? " (" + bad + " unreadable entries skipped)" : "") + ".");
    }

    /** The UUID form of {@code text}, or {@code null} when it is not one (a corrupt entry). */
    private static UUID parse(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** {@code text} as int, or "end of list" for corrupt orders. */
    private static int zahl(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException | NullPointerException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Starts the periodic save, enforcing a 30-second floor. */
    public void startAutoSave(int seconds) {
        stopAutoSave();
        // 20 ticks per second. For example, 10 seconds is raised to 30, giving 600 ticks, and 60
        // seconds gives 1200 ticks.
        long ticks = Math.max(30, seconds) * 20L;
        saveTask = Scheduler.timer(plugin, () -> save(false, false), ticks, ticks);
    }

    public void stopAutoSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Hands the dirty UUIDs to the storage worker, or writes them on the calling thread
     * for {@code sync}. With {@code full}, the complete cache gets written instead of the dirty
     * delta.
     */
    public void save(boolean full, boolean sync) {
        // After a failed write the drained dirty entries were never stored; one full save repairs that.
        if (writeFailed) full = true;
        // The quick exit applies only to delta saves. A full save always walks the whole cache.
        if (!full && dirtyPrefs.isEmpty() && dirtyIgnores.isEmpty()) return;
        Map<String, Map<String, String>> prefsChanged = new LinkedHashMap<>();
        List<String> prefsDropped = new ArrayList<>();
        for (UUID uuid : alleBekannten(full, dirtyPrefs, names.keySet(), blocked, spying, colors.keySet(), mentionsOff)) {
            Map<String, String> fields = new LinkedHashMap<>();
            String name = names.get(uuid);
            if (name != null && !name.isEmpty()) fields.put(F_NAME, name);
            if (blocked.contains(uuid)) fields.put(F_BLOCKED, "true");
            // Without persistence the in-memory flags stay untouched, they are just not written.
            if (persistSpies && spying.contains(uuid)) fields.put(F_SPY, "true");
            String color = colors.get(uuid);
            if (color != null && !color.isEmpty()) fields.put(F_COLOR, color);
            if (mentionsOff.contains(uuid)) fields.put(F_MENTIONS, "off");
            // A UUID with nothing left to store, such as a spy-only player while spy persistence
            // is off, gets its record deleted rather than written empty.
            if (fields.isEmpty()) prefsDropped.add(uuid.toString());
            else prefsChanged.put(uuid.toString(), fields);
        }
        Map<String, Map<String, String>> ignoresChanged = new LinkedHashMap<>();
        List<String> ignoresDropped = new ArrayList<>();
        for (UUID uuid : alleBekannten(full, dirtyIgnores, ignores.keySet())) {
            Set<UUID> set = ignores.get(uuid);
            if (set == null || set.isEmpty()) {
                ignoresDropped.add(uuid.toString());
                continue;
            }
            // Eine Zeile je Eintrag; der Wert haelt die Position und damit die Reihenfolge.
            Map<String, String> rows = new LinkedHashMap<>();
            int position = 0;
            // Positions restart at 0 on every write. For example, [A, B, C] becomes A=0, B=1, C=2.
            for (UUID target : set) rows.put(target.toString(), String.valueOf(position++));
            ignoresChanged.put(uuid.toString(), rows);
        }
        if (prefsChanged.isEmpty() && prefsDropped.isEmpty() && ignoresChanged.isEmpty() && ignoresDropped.isEmpty()) return;
        // The Java maps are fresh objects - safe to hand to the storage worker now.
        Runnable task = () -> schreibe(prefsChanged, prefsDropped, ignoresChanged, ignoresDropped);
        // With sync, the write happens before this method returns.
        if (sync) task.run();
        else writer.execute(task);
    }

    /** The UUIDs to write this pass; drains the dirty set. */
    @SafeVarargs
    private Set<UUID> alleBekannten(boolean full, Set<UUID> dirty, Set<UUID>... sources) {
        if (!full) {
            // Einzeln entfernen, damit zwischendurch neu markierte Eintraege nicht verloren gehen.
            Set<UUID> out = new LinkedHashSet<>();
            // Only UUIDs this call actually removed are returned. A UUID marked again after the
            // copy stays dirty for the next pass.
            for (UUID uuid : new ArrayList<>(dirty))
                if (dirty.remove(uuid)) out.add(uuid);
            return out;
        }
        Set<UUID> out = new LinkedHashSet<>();
        for (Set<UUID> source : sources) out.addAll(source);
        // Dirty UUIDs are added as well, because one whose data was all cleared is in no source
        // set but still needs its stored record deleted.
        out.addAll(dirty);
        dirty.clear();
        return out;
    }

    /** Executes the storage write - runs on the {@link #writer} thread (or synchronously at shutdown). */
    private void schreibe(Map<String, Map<String, String>> prefsChanged, List<String> prefsDropped,
                          Map<String, Map<String, String>> ignoresChanged, List<String> ignoresDropped) {
        try {
            // Writes and then deletes, prefs before ignores, followed by a single flush for the
            // whole batch.
            prefsChanged.forEach((uuid, fields) -> storage.write(NS_PREFS, uuid, fields));
            prefsDropped.forEach(uuid -> storage.delete(NS_PREFS, uuid));
            ignoresChanged.forEach((uuid, rows) -> storage.write(NS_IGNORES, uuid, rows));
            ignoresDropped.forEach(uuid -> storage.delete(NS_IGNORES, uuid));
            storage.flush();
            writeFailed = false;
        } catch (RuntimeException ex) {
            // Das nächste Save schreibt alles frisch.
            writeFailed = true;
            // Records to delete are in no cache set, so the full save finds them only as dirty.
            prefsDropped.forEach(uuid -> dirtyPrefs.add(UUID.fromString(uuid)));
            ignoresDropped.forEach(uuid -> dirtyIgnores.add(UUID.fromString(uuid)));
            plugin.getLogger().log(Level.SEVERE, "Could not save SKMsg player data - will retry on the next save", ex);
        }
    }

    /** Drains the worker, saves synchronously and closes the storage. */
    public void shutdown() {
        stopAutoSave();
        // Stopping the timer first prevents a periodic save from queueing after the final one.
        writer.shutdown();
        try {
            // Queued asynchronous writes get up to 10 seconds. After that, the final save runs
            // and the storage is closed regardless.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("SKMsg data save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        // The final save runs once the queued ones are done, so no older snapshot overwrites it
        // and no two threads write at once.
        save(false, true);
        storage.close();
    }

    // ======================================================================
    //  One-time migration of old file data.
    // ======================================================================

    /**
     * Reads the leftover {@code ignores.yml}, {@code toggles.yml} and
     * {@code chat-colors.yml} and writes them into the storage backend. Each handled file gets
     * renamed to {@code *.migrated} - so the move happens once.
     */
    private void uebernehmeAlteDateien() {
        // The flush happens only if something was moved. The files are renamed even when they held
        // no valid records.
        int moved = alteIgnores() + alteToggles() + alteFarben();
        if (moved > 0) {
            storage.flush();
            plugin.getLogger().info("Moved " + moved + " records out of the old data files into the storage backend.");
        }
    }

    /** {@code data/ignores.yml}: UUID -> ordered list of ignored UUIDs. */
    private int alteIgnores() {
        File file = new File(plugin.getDataFolder(), "data/ignores.yml");
        if (!file.isFile()) return 0;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        int players = 0;
        for (String entry : yml.getKeys(false)) {
            // Keys and list entries that are not UUIDs are skipped silently.
            if (parse(entry) == null) continue;
            // Die alte YAML-Liste kennt die Reihenfolge ohne Zahlen - sie wird
            // hier gleich in explizite Positionen übersetzt.
            Map<String, String> rows = new LinkedHashMap<>();
            int position = 0;
            for (String target : yml.getStringList(entry)) {
                if (parse(target) != null) rows.put(target, String.valueOf(position++));
            }
            if (rows.isEmpty()) continue;
            // This writes the whole ignore record for the player, replacing any stored rows under
            // that UUID.
            storage.write(NS_IGNORES, entry, rows);
            players++;
        }
        erledigt(file);
        return players;
    }

    /** {@code data/toggles.yml}: blocked and/or spy lists, UUID strings. */
    private int alteToggles() {
        File file = new File(plugin.getDataFolder(), "data/toggles.yml");
        if (!file.isFile()) return 0;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        Map<String, Map<String, String>> changed = new LinkedHashMap<>();
        for (String entry : yml.getStringList("messages-blocked")) {
            if (parse(entry) == null) continue;
            // A UUID listed under both keys becomes a single record with both flags and is counted
            // once.
            changed.computeIfAbsent(entry, key -> new LinkedHashMap<>()).put(F_BLOCKED, "true");
        }
        for (String entry : yml.getStringList("social-spy")) {
            if (parse(entry) == null) continue;
            changed.computeIfAbsent(entry, key -> new LinkedHashMap<>()).put(F_SPY, "true");
        }
        // Merge into the existing record so its other fields are kept.
        changed.forEach((uuid, fields) -> {
            Map<String, String> existing = storage.read(NS_PREFS, uuid);
            existing.putAll(fields);
            storage.write(NS_PREFS, uuid, existing);
        });
        erledigt(file);
        return changed.size();
    }

    /** {@code data/chat-colors.yml}: the sticky color picks. */
    private int alteFarben() {
        File file = new File(plugin.getDataFolder(), "data/chat-colors.yml");
        if (!file.isFile()) return 0;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file)
                .getConfigurationSection("picked");
        int players = 0;
        if (section != null) {
            for (String entry : section.getKeys(false)) {
                String color = section.getString(entry, "");
                if (parse(entry) == null || color == null || color.isEmpty()) continue;
                Map<String, String> existing = storage.read(NS_PREFS, entry);
                // Migrated colors are stored lower-cased.
                existing.put(F_COLOR, color.toLowerCase(Locale.ROOT));
                storage.write(NS_PREFS, entry, existing);
                players++;
            }
        }
        erledigt(file);
        return players;
    }

    /** Marks a migrated file handled by renaming it - a rerun then does not pick it up anymore. */
    private void erledigt(File file) {
        // If the rename fails, the file is read again on the next start and its records are
        // written once more.
        if (!file.renameTo(new File(file.getParentFile(), file.getName() + ".migrated"))) {
            plugin.getLogger().warning(file.getName() + " konnte nicht umbenannt werden - der Umzug liefe beim naechsten Start noch einmal.");
        }
    }
}
