/*
 * Keeps per-profile hourly counters of produced shard goods, stores them as a gzip file under the
 * profile's directory and queries them by calendar period. Every public method first calls
 * ensureProfile, which swaps the in-memory map to the data of the current TrackerEngine profile.
 * record adds to an hour bucket and rewrites the whole file, while count and total only read the
 * map. The public methods are synchronized on the class, guarding the shared static map.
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
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ShardProductStore {
    public enum Type {
        STONE_PLATES("Steinplatten"), WOOD_BUNDLES("Holzbündel"), DIGGER_MIX("Gräbergemisch");

        public final String label;

        Type(String label) {
            this.label = label;
        }
    }

    private static final int MAGIC = 0x53485244; // SHRD
    private static final int VERSION = 1;
    /**
     * Caps stored hour buckets at 175,680 (twenty 366-day years); record drops the oldest buckets
     * beyond it, and load rejects files that claim more.
     */
    private static final int MAX_HOURS = 24 * 366 * 20;

    private static UUID loadedUuid;
    /**
     * Maps the hour index since the epoch (millis / 3,600,000) to one counter per Type, indexed by
     * ordinal; TreeMap ordering lets trimming drop the oldest hours first.
     */
    private static final TreeMap<Long, long[]> hourly = new TreeMap<>();

    private ShardProductStore() {
    }

    public static synchronized void record(Type type, long count, long timestampMillis) {
        if (type == null || count <= 0) {
            return;
        }
        ensureProfile();
        // Without an active profile there is no file to write to, so the event is dropped.
        if (loadedUuid == null) {
            return;
        }
        // floorDiv puts timestamps before the epoch in the earlier hour instead of rounding toward
        // zero.
        long hour = Math.floorDiv(timestampMillis, 3_600_000L);
        long[] row = hourly.computeIfAbsent(hour, ignored -> new long[Type.values().length]);
        row[type.ordinal()] += count;
        while (hourly.size() > MAX_HOURS) {
            hourly.pollFirstEntry();
        }
        save();
        System.out.println("[OPJobTracker][Shardhändler] +" + count + " " + type.label);
    }

    public static synchronized long count(Type type, Period period, long nowMillis) {
        if (type == null || period == null) {
            return 0;
        }
        ensureProfile();
        long sum = 0;
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone);
        // Scans every stored hour, converting each bucket's start into the system zone and adding
        // the Type's column when included accepts it.
        for (var entry : hourly.entrySet()) {
            ZonedDateTime time = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (included(period, time, now)) {
                sum += entry.getValue()[type.ordinal()];
            }
        }
        return sum;
    }

    public static synchronized long total(Type type) {
        if (type == null) return 0;
        ensureProfile();
        long sum = 0;
        for (long[] row : hourly.values()) sum += row[type.ordinal()];
        return sum;
    }

    private static boolean included(Period period, ZonedDateTime value, ZonedDateTime now) {
        return switch (period) {
            case ALL -> true;
            case HOUR -> value.truncatedTo(ChronoUnit.HOURS).equals(now.truncatedTo(ChronoUnit.HOURS));
            case DAY -> value.toLocalDate().equals(now.toLocalDate());
            case WEEK -> {
                LocalDate today = now.toLocalDate();
                LocalDate date = value.toLocalDate();
                // Weeks start on Monday: subtracting day-of-week minus one moves any date to its
                // Monday, so a Wednesday (3) goes back two days, and two dates share a week when
                // their Mondays match.
                LocalDate week = today.minusDays(today.getDayOfWeek().getValue() - 1L);
                yield date.minusDays(date.getDayOfWeek().getValue() - 1L).equals(week);
            }
            case MONTH -> YearMonth.from(value).equals(YearMonth.from(now));
            case YEAR -> value.getYear() == now.getYear();
        };
    }

    private static void ensureProfile() {
        ProfileData current = TrackerEngine.current();
        UUID uuid = current == null ? null : current.uuid;
        // The map is reloaded only when the profile id changes; a switch to no profile leaves it
        // empty.
        if (Objects.equals(uuid, loadedUuid)) return;
        loadedUuid = uuid;
        hourly.clear();
        if (uuid != null) {
            load();
        }
    }

    private static Path file() throws Exception {
        // The base directory is read from ProfileStore's private static baseDir field. Null is
        // returned when that field is unset or no profile is loaded, and the per-profile folder is
        // created on demand.
        Field f = ProfileStore.class.getDeclaredField("baseDir");
        f.setAccessible(true);
        Path base = (Path) f.get(null);
        if (base == null || loadedUuid == null) return null;
        Path dir = base.resolve(loadedUuid.toString());
        Files.createDirectories(dir);
        return dir.resolve("shard_products.dat.gz");
    }

    private static void load() {
        try {
            Path target = file();
            if (target == null || !Files.isRegularFile(target)) return;
            // File layout: magic, version and row count, then for each row the hour followed by
            // one long per Type in ordinal order, matching save.
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(target), 32768), 32768))) {
                if (in.readInt() != MAGIC) throw new IOException("Ungültige Shardhändler-Datei");
                int version = in.readInt();
                if (version != VERSION) throw new IOException("Unbekannte Shardhändler-Version: " + version);
                int rows = in.readInt();
                if (rows < 0 || rows > MAX_HOURS) throw new IOException("Ungültige Shardhändler-Eintragszahl: " + rows);
                for (int i = 0; i < rows; i++) {
                    long hour = in.readLong();
                    long[] row = new long[Type.values().length];
                    for (int j = 0; j < row.length; j++) row[j] = in.readLong();
                    hourly.put(hour, row);
                }
            }
        } catch (Exception ex) {
            System.err.println("[OPJobTracker][Shardhändler] Laden fehlgeschlagen: " + ex.getMessage());
            // A corrupt or partial file leaves no half-loaded rows; the profile starts empty and
            // the next save overwrites the file.
            hourly.clear();
        }
    }

    private static void save() {
        try {
            Path target = file();
            if (target == null) return;
            // Writing to a sibling .tmp file and then moving it over the target keeps the
            // previously saved file intact if writing fails midway.
            Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 32768)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(hourly.size());
                for (var entry : hourly.entrySet()) {
                    out.writeLong(entry.getKey());
                    long[] row = entry.getValue();
                    for (long value : row) out.writeLong(value);
                }
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            System.err.println("[OPJobTracker][Shardhändler] Speichern fehlgeschlagen: " + ex.getMessage());
        }
    }
}
