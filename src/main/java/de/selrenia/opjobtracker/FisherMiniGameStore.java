/*
 * Parses chat lines from the fishing mini-game into catch entries and keeps them per player
 * profile in a gzip file under that profile's directory. inspectTrustedGame normalizes a line and
 * tries the sized pattern, then the unsized one. It canonicalizes size and rarity, drops repeats
 * and Vanilla catches, appends an Entry and rewrites the whole file. aggregate filters the same
 * in-memory list by calendar period and returns counts sorted for display. Both public entry
 * points call ensureProfile first, which reloads the list whenever the current profile's UUID
 * changes, and the shared static state is used only inside synchronized methods.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Log of catches from the fishing mini-game; overlay (action bar) messages are ignored.
 * Each accepted catch stores the fish plus its size and rarity.
 */
public final class FisherMiniGameStore {
    /**
     * Header that save writes first and load checks first; a file starting with any other value is
     * rejected.
     */
    private static final int MAGIC = 0x4F50464D; // OPFM
    /**
     * Format version; load rejects any other value instead of trying to read it.
     */
    private static final int VERSION = 1;
    /**
     * Cap on stored catches: inspectTrustedGame drops the oldest entry past it, and load rejects a
     * file whose count exceeds it.
     */
    private static final int MAX_ENTRIES = 200_000;
    /**
     * Matches the whole line, allowing any prefix before the server tag, and captures fish name,
     * size word and rarity word; case-insensitive, so 'KLEIN' or 'klein' is accepted and
     * canonicalized later.
     */
    private static final Pattern CATCH_WITH_SIZE = Pattern.compile(
            ".*OPSUCHT\\s*»\\s*Du hast\\s+(.+?)\\s+in der Gr(?:\u00f6\u00dfe|oe\u00dfe|osse|oesse)\\s+(Klein|Mittel|Groß|Gross|Riesig)\\s+und der Seltenheit\\s+([^\\s.]+)\\s+gefangen\\.?$",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    /**
     * Fallback for catch messages without a size; parseNormalized tries it only after the sized
     * pattern fails, and the entry then gets an empty size.
     */
    private static final Pattern CATCH_WITHOUT_SIZE = Pattern.compile(
            ".*OPSUCHT\\s*»\\s*Du hast\\s+(.+?)\\s+in der Seltenheit\\s+([^\\s.]+)\\s+gefangen\\.?$",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    /**
     * One stored catch; size is empty when the message had none, and timestamp is the local clock
     * in epoch milliseconds when it was recorded.
     */
    public static final class Entry {
        public final long timestamp;
        public final String fish;
        public final String size;
        public final String rarity;
        Entry(long timestamp, String fish, String size, String rarity) {
            this.timestamp = timestamp;
            this.fish = fish;
            this.size = size;
            this.rarity = rarity;
        }
    }

    /**
     * Result of aggregate: the maps are already in display order, total counts every entry in the
     * period, and last is the entry with the greatest timestamp or null if none matched.
     */
    public static final class Aggregate {
        public long total;
        public final LinkedHashMap<String, Long> fish = new LinkedHashMap<>();
        public final LinkedHashMap<String, Long> sizes = new LinkedHashMap<>();
        public final LinkedHashMap<String, Long> rarities = new LinkedHashMap<>();
        public Entry last;
        /**
         * Returns the first key, which sortInto made the most frequent fish, or '-' when nothing
         * was counted.
         */
        public String topFish() { return fish.isEmpty() ? "-" : fish.keySet().iterator().next(); }
    }

    /**
     * Profile whose catches are in entries; null means no profile is active or the last load
     * failed.
     */
    private static UUID loadedUuid;
    private static final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Last accepted normalized line and its arrival time, used to ignore the same message repeated
     * within one second.
     */
    private static String lastRaw = "";
    private static long lastRawAt;

    private FisherMiniGameStore() {}

    /** Records only mini-game catch messages; overlay messages and all other lines are ignored. */
    public static synchronized void inspectTrustedGame(String raw, boolean overlay) {
        if (overlay || raw == null || raw.isBlank()) return;
        String normalized = normalize(raw);
        ParsedCatch parsed = parseNormalized(normalized);
        if (parsed == null) return;
        String fish = parsed.fish;
        String size = parsed.size;
        String rarity = parsed.rarity;
        if (fish.isBlank() || rarity.isBlank()) return;
        // Vanilla catches are parsed but never stored.
        if ("VANILLA".equals(fold(rarity))) return;

        // A profile switch here clears lastRaw, so the duplicate check never compares against a
        // line from another profile.
        ensureProfile();
        long now = System.currentTimeMillis();
        // Example: the same line at t and t+400 ms is counted once, but at t+1000 ms it counts
        // again. lastRaw is updated even when no profile is loaded below.
        if (normalized.equals(lastRaw) && now - lastRawAt < 1_000L) return;
        lastRaw = normalized;
        lastRawAt = now;
        // Ohne aktives Profil wird nichts aufgezeichnet.
        if (loadedUuid == null) return;

        entries.add(new Entry(now, fish, size, rarity));
        // Entries arrive in time order, so removing index 0 drops the oldest and keeps the list at
        // the cap.
        if (entries.size() > MAX_ENTRIES) entries.remove(0);
        // The full list is rewritten on every accepted catch.
        save();
        System.out.println("[OPJobTracker][Fischer-Minigame] +1 " + fish + " | " + size + " | " + rarity);
    }

    /**
     * Counts entries in the calendar period that contains now; entries with a blank size count
     * toward total but are left out of sizes.
     */
    public static synchronized Aggregate aggregate(Period period, long now) {
        ensureProfile();
        Aggregate result = new Aggregate();
        HashMap<String, Long> fish = new HashMap<>();
        HashMap<String, Long> sizes = new HashMap<>();
        HashMap<String, Long> rarities = new HashMap<>();
        for (Entry entry : entries) {
            if (!included(period, entry.timestamp, now)) continue;
            result.total++;
            fish.merge(entry.fish, 1L, Long::sum);
            if (!entry.size.isBlank()) sizes.merge(entry.size, 1L, Long::sum);
            rarities.merge(entry.rarity, 1L, Long::sum);
            // Keeps the newest entry by timestamp rather than the last one in list order.
            if (result.last == null || entry.timestamp > result.last.timestamp) result.last = entry;
        }
        sortInto(fish, result.fish);
        // Known sizes and rarities come first in this fixed game order, then any other labels by
        // count.
        sortIntoOrdered(sizes, result.sizes, List.of("Klein", "Mittel", "Groß", "Riesig"));
        sortIntoOrdered(rarities, result.rarities,
                List.of("Häufig", "Episch", "Legendär", "Spektakulär", "Sensation", "Schatz"));
        return result;
    }

    /**
     * Applies the same parsing and Vanilla filter as inspectTrustedGame without touching stored
     * state; the entry gets timestamp 0.
     */
    static Entry parseForTest(String raw) {
        if (raw == null) return null;
        ParsedCatch parsed = parseNormalized(normalize(raw));
        return parsed == null || "VANILLA".equals(fold(parsed.rarity))
                ? null : new Entry(0L, parsed.fish, parsed.size, parsed.rarity);
    }

    /**
     * Returns null when neither pattern matches the whole line.
     */
    private static ParsedCatch parseNormalized(String message) {
        Matcher sized = CATCH_WITH_SIZE.matcher(message);
        if (sized.matches()) {
            return new ParsedCatch(cleanLabel(sized.group(1)), canonicalSize(sized.group(2)),
                    canonicalRarity(sized.group(3)));
        }
        Matcher withoutSize = CATCH_WITHOUT_SIZE.matcher(message);
        if (withoutSize.matches()) {
            return new ParsedCatch(cleanLabel(withoutSize.group(1)), "", canonicalRarity(withoutSize.group(2)));
        }
        return null;
    }

    private static final class ParsedCatch {
        final String fish;
        final String size;
        final String rarity;
        ParsedCatch(String fish, String size, String rarity) {
            this.fish = fish;
            this.size = size;
            this.rarity = rarity;
        }
    }

    /**
     * Sorts by count descending, with ties by name ignoring case, and inserts in that order; e.g.
     * {Lachs=3, Hai=5, Kabeljau=3} becomes Hai, Kabeljau, Lachs.
     */
    private static void sortInto(Map<String, Long> source, LinkedHashMap<String, Long> target) {
        source.entrySet().stream().sorted((a, b) -> {
            int c = Long.compare(b.getValue(), a.getValue()); return c != 0 ? c : a.getKey().compareToIgnoreCase(b.getKey());
        }).forEach(e -> target.put(e.getKey(), e.getValue()));
    }
    /**
     * Each listed key is removed from source as it is placed, so sortInto afterwards sees only
     * labels outside the fixed order; this changes the caller's map.
     */
    private static void sortIntoOrdered(Map<String, Long> source, LinkedHashMap<String, Long> target, List<String> order) {
        for (String key : order) { Long value = source.remove(key); if (value != null && value > 0L) target.put(key, value); }
        sortInto(source, target);
    }

    /**
     * Compares folded forms, so 'Groß', 'GROSS' and 'gross' all become 'Groß'; any other value is
     * kept as cleaned original text.
     */
    private static String canonicalSize(String value) {
        String f = fold(value);
        if (f.equals("KLEIN")) return "Klein";
        if (f.equals("MITTEL")) return "Mittel";
        if (f.equals("GROSS")) return "Groß";
        if (f.equals("RIESIG")) return "Riesig";
        return cleanLabel(value);
    }
    /**
     * Accepts umlaut, 'ae' and plain-vowel spellings alike, so 'Legendär', 'Legendaer' and
     * 'Legendar' all map to 'Legendär'.
     */
    private static String canonicalRarity(String value) {
        String f = fold(value);
        if (f.equals("HAEUFIG") || f.equals("HAUFIG")) return "Häufig";
        if (f.equals("EPISCH")) return "Episch";
        if (f.equals("LEGENDAER") || f.equals("LEGENDAR")) return "Legendär";
        if (f.equals("SPEKTAKULAER") || f.equals("SPEKTAKULAR")) return "Spektakulär";
        if (f.equals("SENSATION")) return "Sensation";
        if (f.equals("SCHATZ")) return "Schatz";
        if (f.equals("VANILLA")) return "Vanilla";
        return cleanLabel(value);
    }
    /**
     * Strips section-sign formatting codes and collapses whitespace; null becomes an empty string.
     */
    private static String cleanLabel(String value) { return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "").replaceAll("\\s+", " ").trim(); }
    /**
     * Java's \s does not match a non-breaking space, so NBSPs left by cleanLabel become plain
     * spaces and whitespace is collapsed again.
     */
    private static String normalize(String raw) { return cleanLabel(raw).replace('\u00A0', ' ').replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim(); }
    /**
     * Builds a comparison key: upper case in the root locale, umlauts and ß spelled out, then
     * everything except A-Z and digits removed, e.g. 'Spektakulär' becomes 'SPEKTAKULAER'.
     */
    private static String fold(String value) { return (value == null ? "" : value).toUpperCase(Locale.ROOT).replace("Ä", "AE").replace("Ö", "OE").replace("Ü", "UE").replace("\u00df", "SS").replaceAll("[^A-Z0-9]", ""); }

    /**
     * Compares calendar fields in the system time zone rather than using a rolling window: HOUR
     * means the same hour of the same day, and WEEK means the Monday-to-Sunday week containing
     * now.
     */
    private static boolean included(Period period, long timestamp, long now) {
        if (period == Period.ALL) return true;
        ZoneId zone = ZoneId.systemDefault();
        var value = Instant.ofEpochMilli(timestamp).atZone(zone); var current = Instant.ofEpochMilli(now).atZone(zone);
        if (period == Period.HOUR) return value.getYear() == current.getYear() && value.getDayOfYear() == current.getDayOfYear() && value.getHour() == current.getHour();
        if (period == Period.DAY) return value.toLocalDate().equals(current.toLocalDate());
        // Example: if now is a Wednesday, start is that week's Monday, and Monday through Sunday
        // are included but the Sunday before is not.
        if (period == Period.WEEK) { var start = current.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); var day = value.toLocalDate(); return !day.isBefore(start) && day.isBefore(start.plusDays(7)); }
        if (period == Period.MONTH) return value.getYear() == current.getYear() && value.getMonthValue() == current.getMonthValue();
        if (period == Period.YEAR) return value.getYear() == current.getYear();
        return true;
    }

    /**
     * Reloads only when the active UUID differs from loadedUuid; after a failed load, loadedUuid
     * is null, so the next call with the same profile reads the file again.
     */
    private static void ensureProfile() {
        ProfileData profile = TrackerEngine.current(); UUID current = profile == null ? null : profile.uuid;
        if (Objects.equals(current, loadedUuid)) return;
        loadedUuid = current; entries.clear(); lastRaw = ""; lastRawAt = 0L;
        if (current != null) load();
    }

    /**
     * Reads ProfileStore's private static baseDir by reflection and returns the gzip file inside a
     * per-UUID directory, creating that directory; returns null when the base or the UUID is
     * missing.
     */
    private static Path file() throws Exception {
        Field field = ProfileStore.class.getDeclaredField("baseDir"); field.setAccessible(true);
        Path base = (Path) field.get(null); if (base == null || loadedUuid == null) return null;
        Path dir = base.resolve(loadedUuid.toString()); Files.createDirectories(dir); return dir.resolve("fisher_minigame_catches.dat.gz");
    }

    /**
     * Any read error clears the list, so a partly read file leaves no entries, and leaves the
     * profile unloaded: the next call reads the file again, and no catch is saved over it
     * meanwhile. Magic, version and count are checked first.
     */
    private static void load() {
        try {
            Path source = file(); if (source == null || !Files.isRegularFile(source)) return;
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(source), 32_768), 32_768))) {
                if (in.readInt() != MAGIC) throw new IOException("Ungültige Fischer-Minigame-Datei");
                int version = in.readInt(); if (version != VERSION) throw new IOException("Nicht unterstützte Fischer-Minigame-Version " + version);
                // Checked before the loop so a corrupt count cannot start an oversized read.
                int count = in.readInt(); if (count < 0 || count > MAX_ENTRIES) throw new IOException("Ungültige Anzahl " + count);
                // Field order must match save: timestamp, fish, size, rarity.
                for (int i = 0; i < count; i++) entries.add(new Entry(in.readLong(), in.readUTF(), in.readUTF(), in.readUTF()));
            }
        } catch (Exception error) { System.err.println("[OPJobTracker][Fischer-Minigame] Laden fehlgeschlagen: " + error.getMessage()); entries.clear(); loadedUuid = null; }
    }

    /**
     * Writes a sibling .tmp file and then moves it over the target, so a failed write leaves the
     * old file in place; errors are only logged, and the in-memory list is kept.
     */
    private static void save() {
        try {
            Path target = file(); if (target == null) return;
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 32_768), 32_768))) {
                out.writeInt(MAGIC); out.writeInt(VERSION); out.writeInt(entries.size());
                for (Entry e : entries) { out.writeLong(e.timestamp); out.writeUTF(e.fish); out.writeUTF(e.size); out.writeUTF(e.rarity); }
            }
            // Falls back to a plain replacing move where the file system cannot move atomically.
            try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception error) { System.err.println("[OPJobTracker][Fischer-Minigame] Speichern fehlgeschlagen: " + error.getMessage()); }
    }
}
