/*
 * Holds the loaded profile of one account and routes game input into it: actionbar payouts,
 * fisher-sale chat messages and job-treasure titles are parsed, applied live and appended to
 * ProfileStore. initialize must run first to set up the stores. ensureAccount then swaps profiles,
 * closing the previous account's stores before loading the new ones, and shutdown closes
 * everything. Session state is kept in step across ProfileData, ResourceStatsStore and
 * JobTreasureStatsStore on every manual, mode-driven or idle reset. All public methods are
 * synchronized on the class.
 */
package de.selrenia.opjobtracker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public final class TrackerEngine {
    /**
     * Null until ensureAccount loads a profile and again after shutdown; every handler returns
     * early while it is null.
     */
    private static ProfileData current;
    private static UUID currentUuid;
    private static long lastSessionResetAt;
    private static long lastAutoResetCheckAt;
    /**
     * Time of the last counted job-treasure title; it starts at 0, so the first title always
     * passes the repeat window.
     */
    private static long lastJobTreasureMessageAt;

    private TrackerEngine() {}

    public static synchronized void initialize(Path configDir) { ProfileStore.init(configDir); ResourceStatsStore.init(configDir); JobTreasureStatsStore.init(configDir); SpecialBlockBreakBridge.initialize(); }

    public static synchronized void ensureAccount(UUID uuid, String name) {
        if (uuid == null) {
            // Ohne UUID wird eine Offline-UUID aus dem Spielernamen abgeleitet.
            if (name == null || name.isBlank()) return;
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        // For the same account again, only a changed, non-blank name is stored and the meta marked
        // dirty; the stores are not reloaded.
        if (Objects.equals(uuid, currentUuid)) {
            if (current != null && name != null && !name.isBlank() && !name.equals(current.username)) { current.username = name; current.lastSeen = System.currentTimeMillis(); ProfileStore.markMetaDirty(); }
            return;
        }
        // The previous account's stores are closed before the new account's data is loaded.
        if (current != null) { ProfileStore.close(current); ResourceStatsStore.close(); JobTreasureStatsStore.close(); }
        currentUuid = uuid;
        current = ProfileStore.load(uuid, name == null ? "Unbekannt" : name);
        ResourceStatsStore.load(uuid);
        JobTreasureStatsStore.load(uuid, current.sessionStartedAt);
        ResourceTracker.resetRuntime();
        // With onLoad true, a session already idle past the limit is reset right at login.
        maybeAutoResetSession(System.currentTimeMillis(), true);
        // In start-on-job mode, a fresh session with no payouts and no data is put into waiting,
        // so it starts with the first job payout instead of at login.
        if (HudSettings.sessionStartOnJob() && current.sessionTotalPayouts() == 0L && current.sessionLastDataAt <= 0L && !current.sessionWaitingForJob()) {
            current.resetSessionWaiting(); ResourceStatsStore.resetSession(0L); JobTreasureStatsStore.resetSession(0L); ProfileStore.markMetaDirty(); ProfileStore.markStatsDirty(); ProfileStore.flush(current, true);
        }
        System.out.println("[OPJobTracker] Profil geladen: " + current.username + " (" + currentUuid + ")");
    }

    public static synchronized void onPayout(JobPayout payout) {
        if (current == null || payout == null) return;
        // The first payout ends the wait: the session starts at the payout's own timestamp, and
        // both stat stores restart from that start before the payout is applied.
        if (HudSettings.sessionStartOnJob() && current.sessionWaitingForJob()) {
            current.startSession(payout.timestamp());
            ResourceStatsStore.resetSession(current.sessionStartedAt);
            JobTreasureStatsStore.resetSession(current.sessionStartedAt);
            ProfileStore.markMetaDirty();
            ProfileStore.markStatsDirty();
        }
        current.applyLive(payout);
        ProfileStore.append(payout);
    }


    public static synchronized boolean onActionbar(String rawText) {
        if (current == null || rawText == null) return false;
        long now = System.currentTimeMillis();
        JobPayout payout = OpsuchtParser.parse(rawText, now);
        if (payout == null) return false;
        onPayout(payout);
        // Miner payouts are also reported to ResourceTracker with the parse time.
        if (payout.job() == Job.MINER) ResourceTracker.noteMinerPayout(now);
        return true;
    }

    public static synchronized boolean onJobTreasureTitle(String rawTitle) {
        if (current == null || rawTitle == null || !JobTreasureParser.matchesTitle(rawTitle)) return false;
        long now = System.currentTimeMillis();
        // Wiederholte Titel innerhalb von 3 Sekunden werden nicht erneut gezählt.
        if (now - lastJobTreasureMessageAt < 3_000L) return false;
        lastJobTreasureMessageAt = now;
        JobTreasureStatsStore.add(now, current.sessionStartedAt);
        // A forced flush, so each counted title is persisted at once.
        JobTreasureStatsStore.flush(true);
        System.out.println("[OPJobTracker] Jobschatz-Titel erkannt und gezählt.");
        return true;
    }

    public static synchronized boolean onChatMessage(String rawMessage) {
        if (current == null || rawMessage == null) return false;
        FisherSale sale = FisherSaleParser.parse(rawMessage, System.currentTimeMillis());
        if (sale == null) return false;
        current.applyLive(sale);
        ProfileStore.append(sale);
        return true;
    }

    public static synchronized void tick(long now) {
        if (current == null) return;
        // Auto-reset is checked at most once per second: after a check at 5 000 ms, a tick at 5
        // 999 skips it and one at 6 000 runs it.
        if (now - lastAutoResetCheckAt >= 1_000L) { lastAutoResetCheckAt = now; maybeAutoResetSession(now, false); }
        current.tick(now);
        current.lastSeen = now;
        // Non-forced here, unlike the forced flushes that follow resets.
        ProfileStore.flush(current, false);
        JobTreasureStatsStore.tick();
    }

    public static synchronized ProfileData current() { return current; }
    public static synchronized void toggleHud() { if (current == null) return; current.hudEnabled = !current.hudEnabled; ProfileStore.markMetaDirty(); ProfileStore.flush(current, true); }

    /**
     * Passt die Session an einen geänderten Session-Startmodus an.
     * Beim Wechsel auf "Beim Job starten" wird eine Session ohne Auszahlungen auf Warten gesetzt.
     * Beim Wechsel zurück wird eine wartende Session sofort gestartet.
     */
    public static synchronized void onSessionStartModeChanged() {
        if (current == null) return;
        long now = System.currentTimeMillis();
        if (HudSettings.sessionStartOnJob()) {
            // Only a session without payouts is switched to waiting; one that has already earned
            // keeps running.
            if (current.sessionTotalPayouts() == 0L) {
                current.resetSessionWaiting();
                ResourceStatsStore.resetSession(0L);
                JobTreasureStatsStore.resetSession(0L);
            }
        } else if (current.sessionWaitingForJob()) {
            current.resetSession(now);
            ResourceStatsStore.resetSession(current.sessionStartedAt);
            JobTreasureStatsStore.resetSession(current.sessionStartedAt);
        }
        // Flushed even when neither branch changed anything.
        ProfileStore.markMetaDirty();
        ProfileStore.markStatsDirty();
        ProfileStore.flush(current, true);
    }

    public static synchronized void resetSession() {
        if (current == null) return;
        long now = System.currentTimeMillis();
        // In start-on-job mode, a manual reset waits for the next payout instead of starting now.
        if (HudSettings.sessionStartOnJob()) current.resetSessionWaiting();
        else current.resetSession(now);
        ResourceStatsStore.resetSession(current.sessionStartedAt);
        JobTreasureStatsStore.resetSession(current.sessionStartedAt);
        // Exposed through lastSessionResetAt; auto-resets update it too.
        lastSessionResetAt = now;
        ProfileStore.markMetaDirty();
        ProfileStore.markStatsDirty();
        ProfileStore.flush(current, true);
        System.out.println("[OPJobTracker] Session manuell zurückgesetzt" + (current.sessionWaitingForJob() ? " und wartet auf den ersten Job." : "."));
    }

    /**
     * Returns false while waiting, when the limit is 0 or negative, with no data yet, or when now
     * lies before the last data. For example, with a limit of 10 800 000 ms, last data at 1 000
     * 000 and now at 11 800 000, the gap equals the limit and the session resets.
     */
    static boolean shouldAutoResetSession(ProfileData data, long now) {
        if (data == null || data.sessionWaitingForJob()) return false;
        long limitMs = HudSettings.sessionAutoResetMillis();
        if (limitMs <= 0L) return false;
        long last = data.sessionLastDataAt;
        if (last <= 0L) return false;
        return now >= last && now - last >= limitMs;
    }

    private static void maybeAutoResetSession(long now, boolean onLoad) {
        if (!shouldAutoResetSession(current, now)) return;
        // Read before the reset, so the logged idle time measures from the data that triggered it;
        // 10 800 000 ms idle logs 180 minutes.
        long oldLastData = current.sessionLastDataAt;
        int hours = HudSettings.sessionAutoResetHours();
        if (HudSettings.sessionStartOnJob()) current.resetSessionWaiting();
        else current.resetSession(now);
        ResourceStatsStore.resetSession(current.sessionStartedAt);
        JobTreasureStatsStore.resetSession(current.sessionStartedAt);
        lastSessionResetAt = now;
        ProfileStore.markMetaDirty();
        ProfileStore.markStatsDirty();
        ProfileStore.flush(current, true);
        long minutes = Math.max(0L, (now - oldLastData) / 60_000L);
        System.out.println("[OPJobTracker] Session automatisch zurückgesetzt nach " + minutes + " Minuten ohne Daten" + (onLoad ? " (beim Start)." : ".") + " Grenze=" + hours + "h");
    }
    public static synchronized long lastSessionResetAt() { return lastSessionResetAt; }
    /**
     * Clears the throttle timers so the next account's checks and titles are not held back;
     * lastSessionResetAt is kept.
     */
    public static synchronized void shutdown() { if (current != null) ProfileStore.close(current); ResourceStatsStore.close(); JobTreasureStatsStore.close(); VanillaFishingExtraStore.flush(); ResourceTracker.resetRuntime(); current = null; currentUuid = null; lastAutoResetCheckAt = 0L; lastJobTreasureMessageAt = 0L; }
}
