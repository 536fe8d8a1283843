/*
 * Keeps per-profile resource statistics: hourly history of fishing catches, ore mined with silk
 * touch and with fortune, ore drops and special blocks, plus running totals for the current
 * session. Counts go from the add methods into in-memory hourly maps and one session aggregate.
 * Six dirty flags record which of six gzip files needs rewriting, and flush writes them, throttled
 * unless forced. load must follow init. It reads the files in a fixed order, because drop data can
 * be rebuilt from fortune counts and session files are matched by their start time. All public
 * methods are synchronized on the class, so they share one lock over the static state.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ResourceStatsStore {
    /**
     * Each file begins with a magic value and a version; a mismatch on load rejects the file.
     * Every file kind below has its own magic and version pair.
     */
    private static final int MAGIC = 0x4F505253;
    /**
     * Current layout of the resource history file; version 1 files are still read and migrated in
     * memory.
     */
    private static final int VERSION = 2;
    /**
     * Minimum milliseconds between two unforced flushes that write, so ten seconds.
     */
    private static final long SNAPSHOT_INTERVAL = 10_000L;
    /**
     * Number of ore slots in each of the two ore arrays of a version 1 record; migrateOldOreArray
     * maps the same number of entries.
     */
    private static final int OLD_ORE_COUNT = 12;
    private static final int SESSION_MAGIC = 0x4F505254;
    private static final int SESSION_VERSION = 1;
    private static final int DROP_MAGIC = 0x4F505255;
    private static final int DROP_VERSION = 1;
    private static final int DROP_SESSION_MAGIC = 0x4F505256;
    private static final int DROP_SESSION_VERSION = 1;
    private static final int SPECIAL_MAGIC = 0x4F505257;
    private static final int SPECIAL_VERSION = 1;
    private static final int SPECIAL_SESSION_MAGIC = 0x4F505258;
    private static final int SPECIAL_SESSION_VERSION = 1;
    private static Path profilesDir;
    private static UUID currentUuid;
    /**
     * Resource history keyed by hour number since the epoch, which is the timestamp in
     * milliseconds floor-divided by 3,600,000. Only hours with activity have a bucket.
     */
    private static final Map<Long, ResourceBucket> hourly = new HashMap<>();
    /**
     * Ore drop history under the same hour keys; each array is indexed by OreDropType ordinal.
     */
    private static final Map<Long, long[]> dropHourly = new HashMap<>();
    /**
     * Special block history under the same hour keys; each array is indexed by SpecialBlockType
     * ordinal.
     */
    private static final Map<Long, long[]> specialHourly = new HashMap<>();
    /**
     * Set when hourly changed since its last successful save. Each of the six flags guards exactly
     * one file and is cleared only by that file's save method.
     */
    private static boolean dirty;
    private static boolean dropDirty;
    private static boolean specialDirty;
    /**
     * Time of the last flush that went past the throttle, used to space out unforced flushes.
     */
    private static long lastSnapshot;
    /**
     * Session start that the counts in session belong to; 0 means no session.
     */
    private static long resourceSessionStartedAt;
    /**
     * Running totals for the current session in all five categories, persisted across three
     * session files.
     */
    private static ResourceAggregate session = new ResourceAggregate();
    private static boolean sessionDirty;
    private static boolean dropSessionDirty;
    private static boolean specialSessionDirty;

    private ResourceStatsStore() {
    }

    /**
     * Must run before load, because every file path resolves against profilesDir. A failure to
     * create the directories is rethrown unchecked.
     */
    public static synchronized void init(Path configDir) {
        profilesDir = configDir.resolve("opjobtracker").resolve("profiles");
        try {
            Files.createDirectories(profilesDir);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static synchronized void load(UUID uuid) {
        // Writes pending changes of the previous profile before its state is cleared. flush uses
        // currentUuid to build paths, so it has to run before currentUuid is reassigned.
        flush(true);
        currentUuid = uuid;
        hourly.clear();
        dropHourly.clear();
        specialHourly.clear();
        dirty = false;
        dropDirty = false;
        specialDirty = false;
        resourceSessionStartedAt = 0L;
        session = new ResourceAggregate();
        sessionDirty = false;
        dropSessionDirty = false;
        specialSessionDirty = false;
        // With a null uuid the store stays empty, and the add methods ignore all input because
        // currentUuid is null.
        if (uuid == null) {
            return;
        }
        Path historyFile = file();
        if (Files.isRegularFile(historyFile)) {
            try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                    new BufferedInputStream(Files.newInputStream(historyFile), 32_768),
                    32_768
            ))) {
                int magic = input.readInt();
                if (magic != MAGIC) {
                    throw new IOException("Ungültige Ressourcenstatistik");
                }
                int version = input.readInt();
                int count = input.readInt();
                // Bounds the bucket count so a corrupt header is rejected before the loop starts
                // reading.
                if (count < 0 || count > 10_000_000) {
                    throw new IOException("Ungültige Bucket-Anzahl: " + count);
                }
                if (version == 1) {
                    loadV1(input, count);
                } else if (version == VERSION) {
                    loadV2(input, count);
                } else {
                    throw new IOException("Nicht unterstützte Ressourcenstatistik-Version: " + version);
                }
                // Version 1 data is already converted in memory; setting dirty makes the next
                // flush rewrite the file in version 2 layout.
                if (version == 1) {
                    dirty = true;
                    System.out.println("[OPJobTracker] Ressourcenstatistik v1 -> v2 migriert (alte zusammengefasste Erze bleiben unter der Stein-Variante erhalten).");
                }
            } catch (Exception exception) {
                System.err.println("[OPJobTracker] Ressourcenstatistik konnte nicht geladen werden: " + exception.getMessage());
                hourly.clear();
            }
        }
        // Drop history loads after resource history because its migration reads the hourly fortune
        // counts. The resource session loads before the drop and special sessions because they
        // compare their start with resourceSessionStartedAt, and the drop fallback reads session
        // fortune counts.
        loadDropsOrMigrateLegacy();
        loadSpecialHistory();
        loadSession();
        loadDropSessionOrMigrateLegacy();
        loadSpecialSession();
        // Starts the throttle window now, so the first unforced flush after loading waits a full
        // interval.
        lastSnapshot = System.currentTimeMillis();
    }

    /**
     * A version 1 record is an hour key, one long per FishingItem, then twelve silk longs and
     * twelve fortune longs in the old fixed order.
     */
    private static void loadV1(DataInputStream input, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            long hour = input.readLong();
            ResourceBucket bucket = new ResourceBucket();
            for (FishingItem item : FishingItem.values()) {
                bucket.fishing[item.ordinal()] = input.readLong();
            }
            long[] oldSilk = new long[OLD_ORE_COUNT];
            long[] oldFortune = new long[OLD_ORE_COUNT];
            for (int index = 0; index < OLD_ORE_COUNT; index++) {
                oldSilk[index] = input.readLong();
            }
            for (int index = 0; index < OLD_ORE_COUNT; index++) {
                oldFortune[index] = input.readLong();
            }
            // The old ore arrays are spread into the current OreType-sized arrays of the new
            // bucket.
            migrateOldOreArray(oldSilk, bucket.silk);
            migrateOldOreArray(oldFortune, bucket.fortune);
            hourly.put(hour, bucket);
        }
    }

    /**
     * Index i of old goes to the ordinal of oldMapping[i], for example old[6] = 5 adds 5 at
     * DIAMOND_ORE's ordinal. It adds rather than assigns, so values already in target are kept,
     * and the min bound stops at the shorter of the two arrays.
     */
    private static void migrateOldOreArray(long[] old, long[] target) {
        OreType[] oldMapping = {
                OreType.COAL_ORE,
                OreType.IRON_ORE,
                OreType.COPPER_ORE,
                OreType.GOLD_ORE,
                OreType.REDSTONE_ORE,
                OreType.LAPIS_ORE,
                OreType.DIAMOND_ORE,
                OreType.EMERALD_ORE,
                OreType.NETHER_QUARTZ,
                OreType.NETHER_GOLD,
                OreType.GILDED_BLACKSTONE,
                OreType.ANCIENT_DEBRIS
        };
        for (int index = 0; index < Math.min(old.length, oldMapping.length); index++) {
            target[oldMapping[index].ordinal()] += old[index];
        }
    }

    /**
     * A version 2 record is an hour key, then one long per FishingItem, per OreType for silk and
     * per OreType for fortune. Its width follows the enum counts and order, so changing those
     * constants changes how existing files are read unless VERSION changes too.
     */
    private static void loadV2(DataInputStream input, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            long hour = input.readLong();
            ResourceBucket bucket = new ResourceBucket();
            for (FishingItem item : FishingItem.values()) {
                bucket.fishing[item.ordinal()] = input.readLong();
            }
            for (OreType type : OreType.values()) {
                bucket.silk[type.ordinal()] = input.readLong();
            }
            for (OreType type : OreType.values()) {
                bucket.fortune[type.ordinal()] = input.readLong();
            }
            hourly.put(hour, bucket);
        }
    }

    private static void loadDropsOrMigrateLegacy() {
        Path dropHistory = dropFile();
        // With no drop file, drop history is rebuilt from the fortune counts in hourly. It is
        // marked dirty only when something was rebuilt, so the next flush writes it to its own
        // file.
        if (!Files.isRegularFile(dropHistory)) {
            migrateLegacyDropHistory();
            if (!dropHourly.isEmpty()) {
                dropDirty = true;
            }
            return;
        }
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(dropHistory), 32_768),
                32_768
        ))) {
            if (input.readInt() != DROP_MAGIC) throw new IOException("Ungültige Erz-Drop-Statistik");
            if (input.readInt() != DROP_VERSION) throw new IOException("Nicht unterstützte Erz-Drop-Statistik-Version");
            int count = input.readInt();
            if (count < 0 || count > 10_000_000) throw new IOException("Ungültige Drop-Bucket-Anzahl: " + count);
            for (int index = 0; index < count; index++) {
                long hour = input.readLong();
                // Each record is an hour key followed by one long per OreDropType in ordinal
                // order.
                long[] drops = new long[OreDropType.values().length];
                for (OreDropType type : OreDropType.values()) drops[type.ordinal()] = input.readLong();
                dropHourly.put(hour, drops);
            }
        } catch (Exception exception) {
            System.err.println("[OPJobTracker] Erz-Drop-Statistik konnte nicht geladen werden: " + exception.getMessage());
            dropHourly.clear();
            migrateLegacyDropHistory();
            if (!dropHourly.isEmpty()) dropDirty = true;
        }
    }

    private static void migrateLegacyDropHistory() {
        // Rebuilds the drop history from the fortune counts stored in the resource history.
        for (Map.Entry<Long, ResourceBucket> entry : hourly.entrySet()) {
            long[] drops = new long[OreDropType.values().length];
            // found keeps hours with no positive, mappable fortune count out of dropHourly, so no
            // all-zero drop buckets are created. Ores whose legacyForOre result is null are
            // skipped.
            boolean found = false;
            for (OreType ore : OreType.values()) {
                long legacyFortune = entry.getValue().fortune[ore.ordinal()];
                if (legacyFortune <= 0) continue;
                OreDropType drop = OreDropType.legacyForOre(ore);
                if (drop == null) continue;
                drops[drop.ordinal()] += legacyFortune;
                found = true;
            }
            if (found) dropHourly.put(entry.getKey(), drops);
        }
    }

    /**
     * Adds to the hourly bucket of timestamp, and to the session totals only when the current
     * profile has a session start.
     */
    public static synchronized void addFishing(FishingItem item, long amount, long timestamp) {
        // Returns without effect when no profile is loaded, the item is null or the amount is not
        // positive, so stored counts never decrease.
        if (currentUuid == null || item == null || amount <= 0) return;
        bucket(timestamp).fishing[item.ordinal()] += amount;
        dirty = true;
        // ensureCurrentSession may first empty the session if the profile's start time differs
        // from the one the totals belong to.
        if (ensureCurrentSession()) {
            session.fishing.put(item, session.fishing.get(item) + amount);
            sessionDirty = true;
        }
    }

    /**
     * Same flow as addFishing, for the silk touch ore counts.
     */
    public static synchronized void addOreSilk(OreType type, long amount, long timestamp) {
        if (currentUuid == null || type == null || amount <= 0) return;
        bucket(timestamp).silk[type.ordinal()] += amount;
        dirty = true;
        if (ensureCurrentSession()) {
            session.oreSilk.put(type, session.oreSilk.get(type) + amount);
            sessionDirty = true;
        }
    }

    /**
     * Same flow as addFishing, for the fortune ore counts. These also feed the legacy drop
     * migration on a later load when no drop file exists.
     */
    public static synchronized void addOreFortune(OreType type, long amount, long timestamp) {
        if (currentUuid == null || type == null || amount <= 0) return;
        bucket(timestamp).fortune[type.ordinal()] += amount;
        dirty = true;
        if (ensureCurrentSession()) {
            session.oreFortune.put(type, session.oreFortune.get(type) + amount);
            sessionDirty = true;
        }
    }

    /**
     * Drop counts go to their own hourly map and session flag, so only the drop history and drop
     * session files are rewritten for them.
     */
    public static synchronized void addOreDrop(OreDropType type, long amount, long timestamp) {
        if (currentUuid == null || type == null || amount <= 0) return;
        // For example, timestamp 5,400,000 gives hour 1, and timestamp -1 gives hour -1 because
        // floorDiv rounds toward negative infinity.
        long hour = Math.floorDiv(timestamp, 3_600_000L);
        dropHourly.computeIfAbsent(hour, key -> new long[OreDropType.values().length])[type.ordinal()] += amount;
        dropDirty = true;
        if (ensureCurrentSession()) {
            session.oreDrops.put(type, session.oreDrops.get(type) + amount);
            dropSessionDirty = true;
        }
    }

    /**
     * Same flow as addOreDrop, for special blocks, with its own history map and session flag.
     */
    public static synchronized void addSpecialBlock(SpecialBlockType type, long amount, long timestamp) {
        if (currentUuid == null || type == null || amount <= 0) return;
        long hour = Math.floorDiv(timestamp, 3_600_000L);
        specialHourly.computeIfAbsent(hour, ignored -> new long[SpecialBlockType.values().length])[type.ordinal()] += amount;
        specialDirty = true;
        if (ensureCurrentSession()) {
            session.specialBlocks.put(type, session.specialBlocks.get(type) + amount);
            specialSessionDirty = true;
        }
    }

    /**
     * A non-positive start returns an all-zero aggregate. Otherwise a start that differs from the
     * stored one first empties the session, and only then are the totals read.
     */
    public static synchronized ResourceAggregate sessionAggregate(long startedAt) {
        if (startedAt <= 0) return new ResourceAggregate();
        ensureSession(startedAt);
        // Returns a fresh aggregate built by copyAggregate, not the session object that the add
        // methods keep updating.
        return copyAggregate(session);
    }

    /**
     * Takes the session start from TrackerEngine.current(). It returns false when there is no
     * profile or no positive start, and then the add methods update only the history.
     */
    private static boolean ensureCurrentSession() {
        ProfileData profile = TrackerEngine.current();
        long startedAt = profile == null ? 0L : profile.sessionStartedAt;
        if (startedAt <= 0) return false;
        ensureSession(startedAt);
        return true;
    }

    /**
     * The same start keeps the totals. A new start discards them and marks all three session files
     * dirty, so they are rewritten under the new start.
     */
    private static void ensureSession(long startedAt) {
        if (startedAt <= 0 || resourceSessionStartedAt == startedAt) return;
        resourceSessionStartedAt = startedAt;
        session = new ResourceAggregate();
        sessionDirty = true;
        dropSessionDirty = true;
        specialSessionDirty = true;
    }

    /**
     * Fills every enum key of each category and uses 0 where the source has no entry.
     */
    private static ResourceAggregate copyAggregate(ResourceAggregate source) {
        ResourceAggregate target = new ResourceAggregate();
        for (FishingItem item : FishingItem.values()) {
            target.fishing.put(item, source.fishing.getOrDefault(item, 0L));
        }
        for (OreType type : OreType.values()) {
            target.oreSilk.put(type, source.oreSilk.getOrDefault(type, 0L));
            target.oreFortune.put(type, source.oreFortune.getOrDefault(type, 0L));
        }
        for (OreDropType type : OreDropType.values()) {
            target.oreDrops.put(type, source.oreDrops.getOrDefault(type, 0L));
        }
        for (SpecialBlockType type : SpecialBlockType.values()) {
            target.specialBlocks.put(type, source.specialBlocks.getOrDefault(type, 0L));
        }
        return target;
    }


    /**
     * Creates an empty bucket the first time an hour receives a count.
     */
    private static ResourceBucket bucket(long timestamp) {
        long hour = Math.floorDiv(timestamp, 3_600_000L);
        return hourly.computeIfAbsent(hour, ignored -> new ResourceBucket());
    }

    /**
     * Sums every hourly entry of the three history maps whose hour falls in period relative to
     * nowMillis. Both are converted in the system default zone, so day, week, month and year
     * limits follow local time.
     */
    public static synchronized ResourceAggregate aggregate(Period period, long nowMillis) {
        ResourceAggregate aggregate = new ResourceAggregate();
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone);
        for (var entry : hourly.entrySet()) {
            // Multiplying the key by 3,600,000 gives the start of that hour in milliseconds; for
            // example, key 2 gives 7,200,000.
            if (!included(period, Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone), now)) continue;
            ResourceBucket source = entry.getValue();
            for (FishingItem item : FishingItem.values()) {
                aggregate.fishing.put(item, aggregate.fishing.get(item) + source.fishing[item.ordinal()]);
            }
            for (OreType type : OreType.values()) {
                aggregate.oreSilk.put(type, aggregate.oreSilk.get(type) + source.silk[type.ordinal()]);
                aggregate.oreFortune.put(type, aggregate.oreFortune.get(type) + source.fortune[type.ordinal()]);
            }
        }
        for (var entry : dropHourly.entrySet()) {
            if (!included(period, Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone), now)) continue;
            long[] source = entry.getValue();
            for (OreDropType type : OreDropType.values()) {
                aggregate.oreDrops.put(type, aggregate.oreDrops.get(type) + source[type.ordinal()]);
            }
        }
        for (var entry : specialHourly.entrySet()) {
            if (!included(period, Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone), now)) continue;
            long[] source = entry.getValue();
            for (SpecialBlockType type : SpecialBlockType.values()) {
                aggregate.specialBlocks.put(type, aggregate.specialBlocks.get(type) + source[type.ordinal()]);
            }
        }
        return aggregate;
    }

    /**
     * Compares calendar fields of the entry's hour start with now. HOUR needs the same year, day
     * of year and hour, and MONTH and YEAR compare the matching fields. A period not listed here
     * matches nothing.
     */
    private static boolean included(Period period, ZonedDateTime entry, ZonedDateTime now) {
        if (period == Period.ALL) return true;
        if (period == Period.HOUR) return entry.getYear() == now.getYear() && entry.getDayOfYear() == now.getDayOfYear() && entry.getHour() == now.getHour();
        if (period == Period.DAY) return entry.toLocalDate().equals(now.toLocalDate());
        if (period == Period.WEEK) {
            // The week runs from the Monday on or before now through the following Sunday. If now
            // is a Thursday, monday is three days earlier, and entries from that Monday up to the
            // next Monday, exclusive, count.
            LocalDate monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate date = entry.toLocalDate();
            return !date.isBefore(monday) && date.isBefore(monday.plusDays(7));
        }
        if (period == Period.MONTH) return entry.getYear() == now.getYear() && entry.getMonthValue() == now.getMonthValue();
        if (period == Period.YEAR) return entry.getYear() == now.getYear();
        return false;
    }

    /**
     * Calls an unforced flush, so repeated calls write at most once per SNAPSHOT_INTERVAL.
     */
    public static synchronized void tick() {
        flush(false);
    }

    public static synchronized void flush(boolean force) {
        // Nothing is written when no profile is loaded or when none of the six flags is set.
        if (currentUuid == null || !(dirty || sessionDirty || dropDirty || dropSessionDirty || specialDirty || specialSessionDirty)) return;
        long now = System.currentTimeMillis();
        // For example, with lastSnapshot at 1,000 and now at 8,000 the gap is 7,000, which is
        // below 10,000, so an unforced flush skips.
        if (!force && now - lastSnapshot < SNAPSHOT_INTERVAL) return;
        // Each save clears its own flag only on success, so a failed file is retried on a later
        // flush.
        if (dirty) saveHistory();
        if (dropDirty) saveDropHistory();
        if (specialDirty) saveSpecialHistory();
        if (sessionDirty) saveSession();
        if (dropSessionDirty) saveDropSession();
        if (specialSessionDirty) saveSpecialSession();
        // Updated even when a save failed, so a retry waits for another full interval.
        lastSnapshot = now;
    }

    /**
     * Writes to a .tmp sibling first and moves it over the target only after the stream has
     * closed. A failed write therefore never replaces the previous file.
     */
    private static void saveHistory() {
        Path target = file();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 32_768),
                    32_768
            ))) {
                output.writeInt(MAGIC);
                output.writeInt(VERSION);
                // Keys are written in ascending hour order, although the loader puts them into a
                // map and does not depend on the order.
                ArrayList<Long> keys = new ArrayList<>(hourly.keySet());
                Collections.sort(keys);
                output.writeInt(keys.size());
                for (Long key : keys) {
                    ResourceBucket bucket = hourly.get(key);
                    output.writeLong(key);
                    for (FishingItem item : FishingItem.values()) {
                        output.writeLong(bucket.fishing[item.ordinal()]);
                    }
                    for (OreType type : OreType.values()) {
                        output.writeLong(bucket.silk[type.ordinal()]);
                    }
                    for (OreType type : OreType.values()) {
                        output.writeLong(bucket.fortune[type.ordinal()]);
                    }
                }
            }
            moveReplace(temporary, target);
            dirty = false;
        } catch (IOException exception) {
            // On failure the temporary file is removed and dirty stays set.
            System.err.println("[OPJobTracker] Ressourcenstatistik konnte nicht gespeichert werden: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes the layout that loadDropsOrMigrateLegacy reads: magic, version, count, then an hour
     * key and one long per OreDropType for each hour.
     */
    private static void saveDropHistory() {
        Path target = dropFile();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 32_768),
                    32_768
            ))) {
                output.writeInt(DROP_MAGIC);
                output.writeInt(DROP_VERSION);
                ArrayList<Long> keys = new ArrayList<>(dropHourly.keySet());
                Collections.sort(keys);
                output.writeInt(keys.size());
                for (Long key : keys) {
                    output.writeLong(key);
                    long[] drops = dropHourly.get(key);
                    for (OreDropType type : OreDropType.values()) output.writeLong(drops[type.ordinal()]);
                }
            }
            moveReplace(temporary, target);
            dropDirty = false;
        } catch (IOException exception) {
            System.err.println("[OPJobTracker] Erz-Drop-Statistik konnte nicht gespeichert werden: " + exception.getMessage());
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * Restores the session start and the fishing, silk and fortune totals. It must run before the
     * drop and special session loads, which compare their own start with this one.
     */
    private static void loadSession() {
        Path path = sessionFile();
        if (!Files.isRegularFile(path)) return;
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(path), 16_384),
                16_384
        ))) {
            if (input.readInt() != SESSION_MAGIC) throw new IOException("Ungültige Ressourcen-Session");
            if (input.readInt() != SESSION_VERSION) throw new IOException("Nicht unterstützte Ressourcen-Session-Version");
            resourceSessionStartedAt = input.readLong();
            ResourceAggregate loaded = new ResourceAggregate();
            for (FishingItem item : FishingItem.values()) loaded.fishing.put(item, input.readLong());
            for (OreType type : OreType.values()) loaded.oreSilk.put(type, input.readLong());
            for (OreType type : OreType.values()) loaded.oreFortune.put(type, input.readLong());
            session = loaded;
            sessionDirty = false;
        } catch (Exception exception) {
            System.err.println("[OPJobTracker] Ressourcen-Session konnte nicht geladen werden: " + exception.getMessage());
            resourceSessionStartedAt = 0L;
            session = new ResourceAggregate();
            sessionDirty = false;
        }
    }

    /**
     * Writes the session start followed by one long per FishingItem, per OreType for silk and per
     * OreType for fortune, with 0 for missing keys.
     */
    private static void saveSession() {
        Path target = sessionFile();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 16_384),
                    16_384
            ))) {
                output.writeInt(SESSION_MAGIC);
                output.writeInt(SESSION_VERSION);
                output.writeLong(resourceSessionStartedAt);
                for (FishingItem item : FishingItem.values()) output.writeLong(session.fishing.getOrDefault(item, 0L));
                for (OreType type : OreType.values()) output.writeLong(session.oreSilk.getOrDefault(type, 0L));
                for (OreType type : OreType.values()) output.writeLong(session.oreFortune.getOrDefault(type, 0L));
            }
            moveReplace(temporary, target);
            sessionDirty = false;
        } catch (IOException exception) {
            System.err.println("[OPJobTracker] Ressourcen-Session konnte nicht gespeichert werden: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    private static void loadDropSessionOrMigrateLegacy() {
        Path path = dropSessionFile();
        if (Files.isRegularFile(path)) {
            try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                    new BufferedInputStream(Files.newInputStream(path), 16_384), 16_384))) {
                if (input.readInt() != DROP_SESSION_MAGIC) throw new IOException("Ungültige Erz-Drop-Session");
                if (input.readInt() != DROP_SESSION_VERSION) throw new IOException("Nicht unterstützte Erz-Drop-Session-Version");
                long dropSessionStartedAt = input.readLong();
                // If the resource session had no start, the drop session's start is adopted so its
                // counts are loaded.
                if (resourceSessionStartedAt <= 0) resourceSessionStartedAt = dropSessionStartedAt;
                // Counts are read only when both starts match; otherwise the drop totals stay
                // empty for the current session.
                if (dropSessionStartedAt == resourceSessionStartedAt) {
                    for (OreDropType type : OreDropType.values()) session.oreDrops.put(type, input.readLong());
                }
                // A readable file ends here whether or not its counts were used. Only a missing or
                // unreadable file falls through to the derivation below.
                dropSessionDirty = false;
                return;
            } catch (Exception exception) {
                System.err.println("[OPJobTracker] Erz-Drop-Session konnte nicht geladen werden: " + exception.getMessage());
            }
        }
        // Without a usable drop session file, derive drop counts from the session's fortune counts.
        for (OreType ore : OreType.values()) {
            long legacyFortune = session.oreFortune.getOrDefault(ore, 0L);
            if (legacyFortune <= 0) continue;
            OreDropType drop = OreDropType.legacyForOre(ore);
            if (drop != null) session.oreDrops.put(drop, session.oreDrops.get(drop) + legacyFortune);
        }
        // The file is marked for writing only when the derivation produced counts.
        if (session.oreDropTotal() > 0) dropSessionDirty = true;
    }

    /**
     * Writes the session start and one long per OreDropType, with 0 for missing keys.
     */
    private static void saveDropSession() {
        Path target = dropSessionFile();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 16_384), 16_384))) {
                output.writeInt(DROP_SESSION_MAGIC);
                output.writeInt(DROP_SESSION_VERSION);
                output.writeLong(resourceSessionStartedAt);
                for (OreDropType type : OreDropType.values()) output.writeLong(session.oreDrops.getOrDefault(type, 0L));
            }
            moveReplace(temporary, target);
            dropSessionDirty = false;
        } catch (IOException exception) {
            System.err.println("[OPJobTracker] Erz-Drop-Session konnte nicht gespeichert werden: " + exception.getMessage());
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * A negative start is clamped to 0. The forced flush writes all three session files at once,
     * past the throttle, and does nothing when no profile is loaded.
     */
    public static synchronized void resetSession(long startedAt) {
        resourceSessionStartedAt = Math.max(0, startedAt);
        session = new ResourceAggregate();
        sessionDirty = true;
        dropSessionDirty = true;
        specialSessionDirty = true;
        flush(true);
    }

    /**
     * Unlike drop history there is no older data to rebuild from, so a missing file leaves the map
     * empty and an unreadable one clears it.
     */
    private static void loadSpecialHistory() {
        Path path = specialFile();
        if (!Files.isRegularFile(path)) return;
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(path), 16_384), 16_384))) {
            if (input.readInt() != SPECIAL_MAGIC) throw new IOException("Ungültige Sonderblock-Statistik");
            if (input.readInt() != SPECIAL_VERSION) throw new IOException("Nicht unterstützte Sonderblock-Statistik-Version");
            int count = input.readInt();
            if (count < 0 || count > 10_000_000) throw new IOException("Ungültige Sonderblock-Bucket-Anzahl: " + count);
            for (int index = 0; index < count; index++) {
                long hour = input.readLong();
                long[] values = new long[SpecialBlockType.values().length];
                for (SpecialBlockType type : SpecialBlockType.values()) values[type.ordinal()] = input.readLong();
                specialHourly.put(hour, values);
            }
        } catch (Exception exception) {
            System.err.println("[OPJobTracker] Sonderblock-Statistik konnte nicht geladen werden: " + exception.getMessage());
            specialHourly.clear();
        }
    }

    /**
     * Writes magic, version, count, then an hour key and one long per SpecialBlockType for each
     * hour in ascending order.
     */
    private static void saveSpecialHistory() {
        Path target = specialFile();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 16_384), 16_384))) {
                output.writeInt(SPECIAL_MAGIC);
                output.writeInt(SPECIAL_VERSION);
                ArrayList<Long> keys = new ArrayList<>(specialHourly.keySet());
                Collections.sort(keys);
                output.writeInt(keys.size());
                for (Long key : keys) {
                    output.writeLong(key);
                    long[] values = specialHourly.get(key);
                    for (SpecialBlockType type : SpecialBlockType.values()) output.writeLong(values[type.ordinal()]);
                }
            }
            moveReplace(temporary, target);
            specialDirty = false;
        } catch (IOException exception) {
            System.err.println("[OPJobTracker] Sonderblock-Statistik konnte nicht gespeichert werden: " + exception.getMessage());
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * Uses the same start matching as the drop session. On a mismatch or an error the special
     * block totals stay empty, and the flag keeps its current value.
     */
    private static void loadSpecialSession() {
        Path path = specialSessionFile();
        if (!Files.isRegularFile(path)) return;
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(path), 16_384), 16_384))) {
            if (input.readInt() != SPECIAL_SESSION_MAGIC) throw new IOException("Ungültige Sonderblock-Session");
            if (input.readInt() != SPECIAL_SESSION_VERSION) throw new IOException("Nicht unterstützte Sonderblock-Session-Version");
            long startedAt = input.readLong();
            if (resourceSessionStartedAt <= 0) resourceSessionStartedAt = startedAt;
            if (startedAt == resourceSessionStartedAt) {
                for (SpecialBlockType type : SpecialBlockType.values()) session.specialBlocks.put(type, input.readLong());
            }
            specialSessionDirty = false;
        } catch (Exception exception) {
            System.err.println("[OPJobTracker] Sonderblock-Session konnte nicht geladen werden: " + exception.getMessage());
        }
    }

    /**
     * Writes the session start and one long per SpecialBlockType, with 0 for missing keys.
     */
    private static void saveSpecialSession() {
        Path target = specialSessionFile();
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 16_384), 16_384))) {
                output.writeInt(SPECIAL_SESSION_MAGIC);
                output.writeInt(SPECIAL_SESSION_VERSION);
                output.writeLong(resourceSessionStartedAt);
                for (SpecialBlockType type : SpecialBlockType.values()) output.writeLong(session.specialBlocks.getOrDefault(type, 0L));
            }
            moveReplace(temporary, target);
            specialSessionDirty = false;
        } catch (IOException exception) {
            System.err.println("[OPJobTracker] Sonderblock-Session konnte nicht gespeichert werden: " + exception.getMessage());
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * Uses an atomic replacing move where the file system supports one; otherwise it falls back to
     * a plain replacing move.
     */
    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes everything pending, then resets all state. With currentUuid null, later add calls and
     * flushes do nothing until load is called again.
     */
    public static synchronized void close() {
        flush(true);
        currentUuid = null;
        hourly.clear();
        dropHourly.clear();
        specialHourly.clear();
        dirty = false;
        dropDirty = false;
        specialDirty = false;
        resourceSessionStartedAt = 0L;
        session = new ResourceAggregate();
        sessionDirty = false;
        dropSessionDirty = false;
        specialSessionDirty = false;
    }

    /**
     * Each profile's files live under profilesDir in a folder named by its UUID. init and a
     * non-null currentUuid are required before any of these path helpers is called.
     */
    private static Path file() {
        return profilesDir.resolve(currentUuid.toString()).resolve("resource_statistics.dat.gz");
    }

    private static Path sessionFile() {
        return profilesDir.resolve(currentUuid.toString()).resolve("resource_session.dat.gz");
    }

    private static Path dropFile() {
        return profilesDir.resolve(currentUuid.toString()).resolve("resource_ore_drops.dat.gz");
    }

    private static Path dropSessionFile() {
        return profilesDir.resolve(currentUuid.toString()).resolve("resource_ore_drops_session.dat.gz");
    }

    private static Path specialFile() {
        return profilesDir.resolve(currentUuid.toString()).resolve("resource_special_blocks.dat.gz");
    }

    private static Path specialSessionFile() {
        return profilesDir.resolve(currentUuid.toString()).resolve("resource_special_blocks_session.dat.gz");
    }

    /**
     * One hour's counts. Each array is indexed by enum ordinal and sized by the enum's constant
     * count, which sets the record layout of the history file.
     */
    private static final class ResourceBucket {
        final long[] fishing = new long[FishingItem.values().length];
        final long[] silk = new long[OreType.values().length];
        final long[] fortune = new long[OreType.values().length];
    }
}
