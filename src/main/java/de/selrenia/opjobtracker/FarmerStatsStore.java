/*
 * Keeps farmer resource totals for the active profile in memory as hourly buckets, plus a separate
 * running total for the current session. Every public method is synchronized on the class and
 * first calls ensureProfile, which follows the profile reported by TrackerEngine. A profile change
 * flushes the old data and loads the new profile's file. add fills buckets and sets dirty, tick
 * writes at most every five seconds, and aggregate and dayHours sum buckets by calendar period in
 * the system time zone.
 */
package de.selrenia.opjobtracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Datensparsamer Speicher für Farmer-Ressourcen pro Profil und Stunde.
 *
 * <p>Es werden keine rohen Event-Historien gespeichert, sondern kompakte Stundensummen.
 */
public final class FarmerStatsStore {
    /**
     * Both values head every file, and load ignores a file whose header differs from them.
     */
    private static final int MAGIC = 0x4F504652; private static final int VERSION = 1;
    /**
     * Keys are epoch milliseconds floor-divided by 3,600,000. Each value array is indexed by
     * FarmerType ordinal.
     */
    private static UUID uuid; private static final Map<Long,long[]> hourly = new HashMap<>();
    /**
     * sessionStart is -1 while no profile is active.
     */
    private static long sessionStart = -1L; private static long[] session = new long[FarmerType.values().length];
    /**
     * dirty is set by add and cleared only by a successful flush. lastSave starts at 0, so the
     * first tick after an add can write at once.
     */
    private static boolean dirty; private static long lastSave;
    private FarmerStatsStore() {}

    public static synchronized void ensureProfile() {
        ProfileData profile = TrackerEngine.current();
        UUID current = profile == null ? null : profile.uuid;
        // flush runs before uuid is replaced, so pending buckets are written to the previous
        // profile's file.
        if (!Objects.equals(uuid, current)) { flush(); uuid = current; hourly.clear(); session = new long[FarmerType.values().length];
            sessionStart = profile == null ? -1L : profile.sessionStartedAt; if (uuid != null) load(); return; }
        // A new session on the same profile resets only the session counter, and the hourly
        // history stays.
        if (profile != null && sessionStart != profile.sessionStartedAt) { sessionStart = profile.sessionStartedAt; session = new long[FarmerType.values().length]; }
    }

    public static synchronized void add(FarmerType type, long amount, long timestamp) {
        // Zero or negative amounts are dropped, and nothing is counted while no profile is active.
        if (type == null || amount <= 0) return; ensureProfile(); if (uuid == null) return;
        // floorDiv puts negative times in the earlier hour, so -1 ms gives hour -1 rather than 0.
        long hour = Math.floorDiv(timestamp, 3_600_000L);
        hourly.computeIfAbsent(hour, ignored -> new long[FarmerType.values().length])[type.ordinal()] += amount;
        ProfileData profile = TrackerEngine.current();
        if (profile != null) {
            // The session counter uses the same reset rule as ensureProfile.
            if (sessionStart != profile.sessionStartedAt) { sessionStart = profile.sessionStartedAt; session = new long[FarmerType.values().length]; }
            session[type.ordinal()] += amount;
        }
        dirty = true;
    }

    public static synchronized long[] aggregate(Period period, long now) {
        ensureProfile(); long[] result = new long[FarmerType.values().length];
        // Both the current time and each bucket start are read in the system default zone.
        ZonedDateTime today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault());
        for (Map.Entry<Long,long[]> entry : hourly.entrySet()) {
            ZonedDateTime time = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(ZoneId.systemDefault());
            if (!included(period, time, today)) continue; long[] values = entry.getValue();
            // The loop stops at the shorter array, so arrays of a different length cannot cause an
            // index error.
            for (int i = 0; i < result.length && i < values.length; i++) result[i] += values[i];
        }
        return result;
    }

    /**
     * A copy is returned, so callers cannot change the live counter.
     */
    public static synchronized long[] session() { ensureProfile(); return session.clone(); }

    public static synchronized long[][] dayHours(LocalDate day) {
        ensureProfile(); long[][] result = new long[24][FarmerType.values().length];
        ZoneId zone = ZoneId.systemDefault();
        for (Map.Entry<Long,long[]> entry : hourly.entrySet()) {
            ZonedDateTime time = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (!time.toLocalDate().equals(day)) continue; long[] values = entry.getValue();
            // On a daylight-saving day, two buckets can land on the same local hour and add up,
            // while a skipped hour stays zero.
            for (int i = 0; i < values.length && i < result[time.getHour()].length; i++) result[time.getHour()][i] += values[i];
        }
        return result;
    }

    /**
     * Writes are throttled: after an add at t, a tick at t+3s skips, and a tick at t+5s flushes.
     */
    public static synchronized void tick() { ensureProfile(); long now = System.currentTimeMillis(); if (dirty && now - lastSave >= 5_000L) flush(); }

    public static synchronized void flush() {
        if (!dirty || uuid == null) return; Path file = file();
        // The data goes to a .tmp sibling first, so an interrupted write never leaves a partial
        // main file.
        try { Files.createDirectories(file.getParent()); Path temporary = file.resolveSibling(file.getFileName()+".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(temporary))))) {
                // Layout: magic, version and entry count, then for each entry the hour as a long,
                // the array length as an int and the values as longs.
                out.writeInt(MAGIC); out.writeInt(VERSION); out.writeInt(hourly.size());
                for (Map.Entry<Long,long[]> e : hourly.entrySet()) { out.writeLong(e.getKey()); long[] values = e.getValue(); out.writeInt(values.length); for (long value : values) out.writeLong(value); }
            }
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
            // If a write fails, dirty stays true, so the next tick tries again.
            dirty = false; lastSave = System.currentTimeMillis();
        } catch (Throwable error) { System.err.println("[OPJobTracker] Farmer-Speicherfehler: "+error.getMessage()); }
    }

    private static void load() {
        Path file = file(); if (!Files.isRegularFile(file)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            // When the header does not match, hourly stays empty and the profile still counts as
            // loaded.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) return; int count = in.readInt();
            // Arrays stored with more types than FarmerType now has are cut short, and shorter
            // arrays are padded with zeros.
            for (int i = 0; i < count; i++) { long hour = in.readLong(); int length = in.readInt(); long[] values = new long[FarmerType.values().length]; for (int j = 0; j < length; j++) { long value = in.readLong(); if (j < values.length) values[j] = value; } hourly.put(hour, values); }
        // A read error leaves the profile unloaded, so the next call reads the file again and no
        // flush writes over it meanwhile.
        } catch (Throwable error) { System.err.println("[OPJobTracker] Farmer-Daten konnten nicht geladen werden: "+error.getMessage()); uuid = null; }
    }

    private static boolean included(Period period, ZonedDateTime value, ZonedDateTime now) {
        if (period == Period.ALL) return true; if (period == Period.HOUR) return value.getYear()==now.getYear() && value.getDayOfYear()==now.getDayOfYear() && value.getHour()==now.getHour();
        if (period == Period.DAY) return value.toLocalDate().equals(now.toLocalDate());
        // Weeks start on Monday, so a Sunday and the following Monday fall into different weeks.
        if (period == Period.WEEK) { LocalDate monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); return value.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).equals(monday); }
        if (period == Period.MONTH) return value.getYear()==now.getYear() && value.getMonth()==now.getMonth();
        if (period == Period.YEAR) return value.getYear()==now.getYear(); return false;
    }

    private static Path file() {
        // APPDATA is used when it is set and not blank. Otherwise the base is user.home, or "." if
        // that property is missing.
        String app = System.getenv("APPDATA"); Path base = app == null || app.isBlank()
                ? Path.of(System.getProperty("user.home", "."), ".minecraft", "config", "opjobtracker")
                : Path.of(app, ".minecraft", "config", "opjobtracker");
        // uuid must not be null here, and both callers return early when it is.
        return base.resolve("profiles").resolve(uuid.toString()).resolve("farmer_resources.dat.gz");
    }
}
