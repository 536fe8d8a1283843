/*
 * Keeps per-profile hourly counts of extra fishing items in memory and persists them to a gzip
 * file in the profile's directory. Every public method first calls ensureProfile, which compares
 * the current profile UUID with the loaded one, saves pending changes for the old profile and
 * reloads. add increments a per-hour array indexed by item ordinal, and aggregate sums the buckets
 * that fall in a calendar period. tick saves dirty data at most once per FLUSH_INTERVAL, while
 * flush saves at once. All state is static and guarded by the class lock.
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
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class VanillaFishingExtraStore {
    /**
     * Header marker that load checks before anything else; a mismatch rejects the whole file.
     */
    private static final int MAGIC = 0x4F504645; // OPFE
    private static final int VERSION = 1;
    /**
     * Caps the buckets kept in memory and accepted from a file; at one bucket per hour, 100,000
     * buckets span a little over eleven years.
     */
    private static final int MAX_BUCKETS = 100_000;
    /**
     * Minimum gap in milliseconds between automatic saves from tick.
     */
    private static final long FLUSH_INTERVAL = 5000L;
    /**
     * Profile whose data hourly currently holds; while it is null, add records nothing.
     */
    private static UUID loadedUuid;
    /**
     * Maps hours since the epoch to counts indexed by ExtraFishingItem ordinal; sorted keys let
     * pruning drop the oldest hours first.
     */
    private static final TreeMap<Long, long[]> hourly = new TreeMap<>();
    /**
     * Set by add, and cleared only by a successful save or a profile switch.
     */
    private static boolean dirty;
    private static long lastFlush;

    private VanillaFishingExtraStore() {}

    public static synchronized void add(ExtraFishingItem item, long amount, long timeMillis) {
        if (item == null || amount <= 0) return;
        ensureProfile();
        if (loadedUuid == null) return;
        // Integer division gives whole UTC hours since the epoch, e.g. 7,250,000 ms becomes hour
        // 2.
        long hour = timeMillis / 3_600_000L;
        // New buckets are sized to the current number of item types.
        long[] bucket = hourly.computeIfAbsent(hour, ignored -> new long[ExtraFishingItem.values().length]);
        bucket[item.ordinal()] += amount;
        while (hourly.size() > MAX_BUCKETS) hourly.pollFirstEntry();
        dirty = true;
    }

    public static synchronized EnumMap<ExtraFishingItem, Long> aggregate(Period period, long now) {
        ensureProfile();
        EnumMap<ExtraFishingItem, Long> result = new EnumMap<>(ExtraFishingItem.class);
        // Seeding every item with zero gives the result all keys and keeps the addition below from
        // reading null.
        for (ExtraFishingItem item : ExtraFishingItem.values()) result.put(item, 0L);
        for (var entry : hourly.entrySet()) {
            // Turns the key back into the bucket's start time in milliseconds for the period test.
            long bucketTime = entry.getKey() * 3_600_000L;
            if (!included(period, bucketTime, now)) continue;
            long[] values = entry.getValue();
            for (ExtraFishingItem item : ExtraFishingItem.values()) {
                if (item.ordinal() < values.length) {
                    result.put(item, result.get(item) + values[item.ordinal()]);
                }
            }
        }
        return result;
    }

    public static synchronized void tick() {
        ensureProfile();
        long now = System.currentTimeMillis();
        // With lastFlush at 10,000, a tick at 14,999 skips and one at 15,000 saves.
        if (dirty && now - lastFlush >= FLUSH_INTERVAL) save();
    }

    public static synchronized void flush() {
        ensureProfile();
        if (dirty) save();
    }

    private static void ensureProfile() {
        ProfileData data = TrackerEngine.current();
        UUID uuid = data == null ? null : data.uuid;
        // The same UUID, including null to null, means the loaded data already fits.
        if (Objects.equals(uuid, loadedUuid)) return;
        // This must run before loadedUuid changes, because file() builds the path from loadedUuid;
        // otherwise the old profile's data would be written into the new profile's file.
        if (dirty && loadedUuid != null) save();
        loadedUuid = uuid;
        hourly.clear();
        dirty = false;
        // Resetting lastFlush delays the new profile's first automatic save by FLUSH_INTERVAL.
        lastFlush = System.currentTimeMillis();
        if (uuid != null) load();
    }

    private static boolean included(Period period, long bucketTimeMillis, long now) {
        if (period == Period.ALL) return true;
        // Periods follow the system time zone, while bucket keys are UTC hours.
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime bucket = Instant.ofEpochMilli(bucketTimeMillis).atZone(zone);
        ZonedDateTime current = Instant.ofEpochMilli(now).atZone(zone);
        // Year plus day of year pins one calendar day, and the hour then picks the same clock
        // hour.
        if (period == Period.HOUR) {
            return bucket.getYear() == current.getYear()
                    && bucket.getDayOfYear() == current.getDayOfYear()
                    && bucket.getHour() == current.getHour();
        }
        if (period == Period.DAY) return bucket.toLocalDate().equals(current.toLocalDate());
        if (period == Period.WEEK) {
            // Weeks start on Monday: if now is a Wednesday, weekStart is two days earlier and
            // dates through the next Sunday match.
            LocalDate weekStart = current.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate date = bucket.toLocalDate();
            return !date.isBefore(weekStart) && date.isBefore(weekStart.plusDays(7));
        }
        if (period == Period.MONTH) {
            return bucket.getYear() == current.getYear() && bucket.getMonthValue() == current.getMonthValue();
        }
        if (period == Period.YEAR) return bucket.getYear() == current.getYear();
        // Any other period value, including null, counts as included.
        return true;
    }

    /**
     * Returns null when no base directory or profile is set, and callers then skip reading or
     * writing; it also creates the profile directory.
     */
    private static Path file() throws Exception {
        // The profile base directory is private in ProfileStore, so it is read reflectively.
        Field field = ProfileStore.class.getDeclaredField("baseDir");
        field.setAccessible(true);
        Path base = (Path) field.get(null);
        if (base == null || loadedUuid == null) return null;
        Path dir = base.resolve(loadedUuid.toString());
        Files.createDirectories(dir);
        return dir.resolve("fishing_extra.dat.gz");
    }

    private static void load() {
        try {
            Path path = file();
            // A missing file leaves hourly empty, as for a fresh profile.
            if (path == null || !Files.isRegularFile(path)) return;
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                    new BufferedInputStream(Files.newInputStream(path), 16384), 16384))) {
                if (in.readInt() != MAGIC) throw new IOException("Ungültige Fischer-Extra-Datei");
                int version = in.readInt();
                if (version != VERSION) throw new IOException("Nicht unterstützte Fischer-Extra-Version " + version);
                int width = in.readInt();
                int count = in.readInt();
                // Rejects corrupt headers before count drives any allocation or reads.
                if (width < 0 || width > 100 || count < 0 || count > MAX_BUCKETS) {
                    throw new IOException("Ungültige Fischer-Extra-Daten");
                }
                int currentWidth = ExtraFishingItem.values().length;
                for (int i = 0; i < count; i++) {
                    long hour = in.readLong();
                    // Arrays take the current item count, so columns a file lacks stay zero.
                    long[] values = new long[currentWidth];
                    for (int col = 0; col < width; col++) {
                        long value = in.readLong();
                        // Extra columns from a file with more item types are still read to keep
                        // the stream aligned and are then discarded; with width 5 and 4 current
                        // items, column 4 is dropped.
                        if (col < currentWidth) values[col] = value;
                    }
                    hourly.put(hour, values);
                }
            }
        } catch (Exception e) {
            System.err.println("[OPJobTracker][Fischer-Vanilla] Laden fehlgeschlagen: " + e.getMessage());
            // No partly read data stays in memory, so the store starts empty for this profile.
            hourly.clear();
        }
    }

    private static void save() {
        try {
            Path path = file();
            if (path == null) return;
            // Writing to a sibling file first means an interrupted write never truncates the
            // existing data file.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(
                            temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 16384), 16384))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                // The current item count is written as the width that load compares with its own.
                out.writeInt(ExtraFishingItem.values().length);
                out.writeInt(hourly.size());
                for (Map.Entry<Long, long[]> entry : hourly.entrySet()) {
                    out.writeLong(entry.getKey());
                    long[] values = entry.getValue();
                    for (ExtraFishingItem item : ExtraFishingItem.values()) {
                        out.writeLong(item.ordinal() < values.length ? values[item.ordinal()] : 0L);
                    }
                }
            }
            try {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // Reset only on success, so after a failed save dirty stays set and later tick or
            // flush calls try again.
            dirty = false;
            lastFlush = System.currentTimeMillis();
        } catch (Exception e) {
            System.err.println("[OPJobTracker][Fischer-Vanilla] Speichern fehlgeschlagen: " + e.getMessage());
        }
    }
}
