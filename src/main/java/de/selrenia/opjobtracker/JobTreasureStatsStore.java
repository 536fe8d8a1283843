/*
 * Keeps a per-profile count of job treasures, grouped into hour buckets of epoch time, plus a
 * counter for the current session and the time of the latest treasure. All of this lives in static
 * state that every synchronized method shares. The call order is init, then load for a profile
 * UUID, then add and the query methods, with tick called regularly and close at the end. Changes
 * only set a dirty flag, and flush writes the whole state as a gzip binary file, skipping the
 * write when less than ten seconds have passed since the last one unless it is forced.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public final class JobTreasureStatsStore
{
    /**
     * Written as the first two ints of every file, and load rejects a file where either differs,
     * so changing either value makes existing files load as empty.
     */
    private static final int MAGIC = 0x4F504A54; // OPJT
    private static final int VERSION = 1;
    /**
     * Minimum gap in milliseconds between two unforced writes triggered by tick.
     */
    private static final long SNAPSHOT_INTERVAL = 10_000L;

    private static Path profilesDir;
    private static UUID currentUuid;
    // hour bucket (epoch millis / 1h) -> treasure count
    private static final Map<Long, Long> hourly = new HashMap<>();
    /**
     * The session counter belongs to this start time; any call that brings in a different start
     * time sets the counter back to zero.
     */
    private static long sessionStartedAt;
    private static long sessionCount;
    private static long lastTreasureAt;
    /**
     * Set by every change and cleared only after a successful write, so a failed write is retried
     * on a later flush.
     */
    private static boolean dirty;
    private static long lastSnapshot;

    private JobTreasureStatsStore()
    {
    }

    /**
     * Must run before load, because file() resolves against this directory; an IOException here is
     * rethrown unchecked.
     */
    public static synchronized void init(Path configDir)
    {
        profilesDir = configDir.resolve("opjobtracker").resolve("profiles");
        try
        {
            Files.createDirectories(profilesDir);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void load(UUID uuid, long sessionStart)
    {
        // Runs while currentUuid still names the previous profile, so that profile's unsaved
        // changes are written before its state is cleared.
        flush(true);
        currentUuid = uuid;
        hourly.clear();
        sessionStartedAt = 0L;
        sessionCount = 0L;
        lastTreasureAt = 0L;
        dirty = false;
        if (uuid == null)
        {
            return;
        }

        Path file = file();
        if (Files.isRegularFile(file))
        {
            try (InputStream raw = Files.newInputStream(file); DataInputStream in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(raw, 32 * 1024), 32 * 1024)))
            {
                if (in.readInt() != MAGIC)
                {
                    throw new IOException("Ungültige Jobschatz-Statistik");
                }
                if (in.readInt() != VERSION)
                {
                    throw new IOException("Nicht unterstützte Jobschatz-Version");
                }
                int entries = in.readInt();
                // Guards against a corrupt count before the loop reads that many 16-byte pairs.
                if (entries < 0 || entries > 10_000_000)
                {
                    throw new IOException("Ungültige Bucket-Anzahl: " + entries);
                }
                for (int i = 0; i < entries; i++)
                {
                    long bucket = in.readLong();
                    long count = in.readLong();
                    // Buckets with zero or negative counts are dropped, so every stored value
                    // stays positive.
                    if (count > 0L)
                    {
                        hourly.put(bucket, count);
                    }
                }
                sessionStartedAt = in.readLong();
                sessionCount = Math.max(0L, in.readLong());
                lastTreasureAt = Math.max(0L, in.readLong());
            }
            catch (Exception e)
            {
                System.err.println("[OPJobTracker] Jobschatz-Statistik konnte nicht geladen werden: " + e.getMessage());
                hourly.clear();
                sessionStartedAt = 0L;
                sessionCount = 0L;
                lastTreasureAt = 0L;
            }
        }

        // A stored session count survives a restart only when the saved start time equals
        // sessionStart; otherwise it resets to zero and the state is marked dirty.
        ensureSession(sessionStart);
        // Starts the ten-second wait, so the first unforced flush after loading is delayed.
        lastSnapshot = System.currentTimeMillis();
    }

    /**
     * Example: a treasure at 7,200,000 ms falls in bucket 2. Calls are ignored when no profile is
     * loaded or the timestamp is not positive.
     */
    public static synchronized void add(long treasureAtMillis, long sessionStartMillis)
    {
        if (currentUuid == null || treasureAtMillis <= 0L)
        {
            return;
        }
        long bucket = Math.floorDiv(treasureAtMillis, 3_600_000L);
        hourly.put(bucket, hourly.getOrDefault(bucket, 0L) + 1L);
        lastTreasureAt = Math.max(lastTreasureAt, treasureAtMillis);
        // Switches to the new session first, so the increment below goes to the session this
        // treasure belongs to.
        ensureSession(sessionStartMillis);
        if (sessionStartMillis > 0L)
        {
            sessionCount++;
        }
        dirty = true;
    }

    /**
     * Saves at once instead of waiting for tick, so the reset is on disk immediately.
     */
    public static synchronized void resetSession(long sessionStartMillis)
    {
        sessionStartedAt = Math.max(0L, sessionStartMillis);
        sessionCount = 0L;
        dirty = true;
        flush(true);
    }

    /**
     * Negative start times are clamped to 0, and 0 means there is no session.
     */
    public static synchronized void ensureSession(long sessionStartMillis)
    {
        long clean = Math.max(0L, sessionStartMillis);
        if (sessionStartedAt == clean)
        {
            return;
        }
        sessionStartedAt = clean;
        sessionCount = 0L;
        dirty = true;
    }

    public static synchronized long sessionCount(long sessionStartMillis)
    {
        ensureSession(sessionStartMillis);
        // With no session start, this reports 0.
        return sessionStartMillis > 0L ? sessionCount : 0L;
    }

    /**
     * Each bucket is judged by the local date and time of its first instant in the system time
     * zone.
     */
    public static synchronized long count(Period period, long nowMillis)
    {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone);
        long total = 0L;
        for (Map.Entry<Long, Long> entry : hourly.entrySet())
        {
            ZonedDateTime bucket = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (included(period, bucket, now))
            {
                total += entry.getValue();
            }
        }
        return total;
    }

    public static synchronized long countForDay(LocalDate day)
    {
        if (day == null)
        {
            return 0L;
        }
        long total = 0L;
        ZoneId zone = ZoneId.systemDefault();
        for (Map.Entry<Long, Long> entry : hourly.entrySet())
        {
            ZonedDateTime bucket = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (bucket.toLocalDate().equals(day))
            {
                total += entry.getValue();
            }
        }
        return total;
    }

    /**
     * Adds each bucket into the slot for its local start hour, so on a daylight-saving change two
     * buckets can share a slot or a slot can stay empty.
     */
    public static synchronized long[] hoursForDay(LocalDate day)
    {
        long[] result = new long[24];
        if (day == null)
        {
            return result;
        }

        ZoneId zone = ZoneId.systemDefault();
        for (Map.Entry<Long, Long> entry : hourly.entrySet())
        {
            ZonedDateTime bucket = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (bucket.toLocalDate().equals(day))
            {
                result[bucket.getHour()] += entry.getValue();
            }
        }

        return result;
    }

    public static synchronized long total()
    {
        long total = 0L;
        for (Long value : hourly.values())
        {
            total += value;
        }
        return total;
    }

    public static synchronized long lastTreasureAt()
    {
        return lastTreasureAt;
    }

    public static synchronized void tick()
    {
        flush(false);
    }

    /**
     * Saves first, then drops all state, so add and flush do nothing until the next load.
     */
    public static synchronized void close()
    {
        flush(true);
        currentUuid = null;
        hourly.clear();
        sessionStartedAt = 0L;
        sessionCount = 0L;
        lastTreasureAt = 0L;
        dirty = false;
    }

    /**
     * Overwrites the whole file with every bucket each time. A forced call skips only the
     * ten-second check, not the checks for a missing profile or unchanged data.
     */
    public static synchronized void flush(boolean force)
    {
        if (currentUuid == null || !dirty)
        {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - lastSnapshot < SNAPSHOT_INTERVAL)
        {
            return;
        }

        Path file = file();
        // The data is written to a sibling temporary file and moved over the real file only once
        // the stream has closed, so a failed write leaves the previous file intact.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try
        {
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), 32 * 1024), 32 * 1024)))
            {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                // Writes the buckets in ascending order, so the output does not depend on the hash
                // map's iteration order.
                ArrayList<Long> buckets = new ArrayList<>(hourly.keySet());
                Collections.sort(buckets);
                out.writeInt(buckets.size());
                for (Long bucket : buckets)
                {
                    out.writeLong(bucket);
                    out.writeLong(hourly.getOrDefault(bucket, 0L));
                }
                out.writeLong(sessionStartedAt);
                out.writeLong(sessionCount);
                out.writeLong(lastTreasureAt);
            }
            moveReplace(tmp, file);
            dirty = false;
            lastSnapshot = now;
        }
        catch (Exception e)
        {
            System.err.println("[OPJobTracker] Jobschatz-Statistik konnte nicht gespeichert werden: " + e.getMessage());
            try
            {
                Files.deleteIfExists(tmp);
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Gives profiles/<uuid>/job_treasures.dat.gz, or null when init or load has not set a
     * directory and profile.
     */
    private static Path file()
    {
        if (profilesDir == null || currentUuid == null)
        {
            return null;
        }
        return profilesDir.resolve(currentUuid.toString()).resolve("job_treasures.dat.gz");
    }

    /**
     * WEEK runs from Monday to the following Monday, exclusive. If now is a Wednesday, that is
     * Monday two days before through Sunday. A period not handled here counts nothing.
     */
    private static boolean included(Period period, ZonedDateTime value, ZonedDateTime now)
    {
        if (period == Period.ALL)
        {
            return true;
        }

        if (period == Period.HOUR)
        {
            return value.getYear() == now.getYear()
                    && value.getDayOfYear() == now.getDayOfYear()
                    && value.getHour() == now.getHour();
        }

        if (period == Period.DAY)
        {
            return value.toLocalDate().equals(now.toLocalDate());
        }

        if (period == Period.WEEK)
        {
            LocalDate monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate date = value.toLocalDate();
            return !date.isBefore(monday) && date.isBefore(monday.plusDays(7));
        }

        if (period == Period.MONTH)
        {
            return value.getYear() == now.getYear() && value.getMonthValue() == now.getMonthValue();
        }

        if (period == Period.YEAR)
        {
            return value.getYear() == now.getYear();
        }

        return false;
    }

    /**
     * Tries an atomic replace first and falls back to a plain replace when the file system does
     * not support atomic moves.
     */
    private static void moveReplace(Path source, Path target) throws IOException
    {
        try
        {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ignored)
        {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
