/*
 * Keeps one player's job payouts and fisher minigame sales in three views: all-time per-job
 * totals, hourly buckets, and a session view that only takes events stamped at or after
 * sessionStartedAt. The historical and live entry points both feed the same private accumulators,
 * so replayed and live events change the same state. Active time is the gap between consecutive
 * payouts of the same job, counted only when it is within the inactivity limit. A session clock
 * runs between resume and pause calls and adds each run to a stored sum. The aggregate methods add
 * up the hourly buckets that fall in a calendar period of the system default zone.
 */
package de.selrenia.opjobtracker;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ProfileData {
    public final UUID uuid;
    public String username;
    public boolean hudEnabled = true;
    /**
     * Used as the gap limit after being raised to at least 10 seconds.
     */
    public int inactivitySeconds = 90;
    public long createdAt = System.currentTimeMillis();
    public long lastSeen = createdAt;
    // 0 while the session is waiting to be started.
    public long sessionStartedAt = System.currentTimeMillis();
    /**
     * Holds the time of finished clock runs; a running span adds now minus sessionRunStartedAt on
     * top.
     */
    public long sessionElapsedStoredMillis;
    /**
     * 0 means the session clock is paused; a positive value is the epoch millis at which the
     * current run began.
     */
    private long sessionRunStartedAt = System.currentTimeMillis();
    public final EnumMap<Job, SessionTotals> sessionJobs = new EnumMap<>(Job.class);
    public Job sessionCurrentJob;
    /**
     * Also lets sessionActiveMillis extend the current job's active time between payouts.
     */
    public long sessionLastActivity;
    public long sessionLastDataAt;

    public final EnumMap<Job, JobTotals> jobs = new EnumMap<>(Job.class);
    /**
     * Keys are floorDiv(epoch millis, 3,600,000), so 7,300,000 ms falls in hour 2; floorDiv puts
     * negative timestamps in the earlier hour rather than rounding toward zero.
     */
    public final Map<Long, EnumMap<Job, Bucket>> hourly = new HashMap<>();
    public final FisherTotals fisherMinigameTotal = new FisherTotals();
    public final FisherTotals fisherMinigameSession = new FisherTotals();
    public final Map<Long, FisherBucket> fisherMinigameHourly = new HashMap<>();
    /**
     * All-time counterparts of sessionCurrentJob and sessionLastActivity; the session reset
     * methods never touch them.
     */
    private Job allTimeCurrentJob;
    private long allTimeLastActivity;

    /**
     * Fills every Job with zeroed totals, so apply and session can look up any Job constant
     * without a null check.
     */
    public ProfileData(final UUID uuid, final String username) {
        this.uuid = uuid;
        this.username = username;
        for (final var job : Job.values()) {
            jobs.put(job, new JobTotals());
            sessionJobs.put(job, new SessionTotals());
        }
    }

    public void applyHistorical(final JobPayout payout) {
        apply(payout);
    }

    public void applyLive(final JobPayout payout) {
        apply(payout);
    }

    public void applyHistorical(final FisherSale sale) {
        applyFisherSale(sale);
    }

    public void applyLive(final FisherSale sale) {
        applyFisherSale(sale);
    }

    /**
     * A null sale is ignored; otherwise the sale always reaches the total and its hour bucket, and
     * reaches the session only when its timestamp passes the session start check.
     */
    private void applyFisherSale(final FisherSale sale) {
        if (sale == null) return;
        final var now = sale.timestamp();
        fisherMinigameTotal.add(sale);
        fisherMinigameHourly.computeIfAbsent(Math.floorDiv(now, 3_600_000L), k -> new FisherBucket()).add(sale);
        if (now >= sessionStartedAt) {
            fisherMinigameSession.add(sale);
            sessionLastDataAt = Math.max(sessionLastDataAt, now);
        }
        lastSeen = Math.max(lastSeen, now);
    }

    private void apply(final JobPayout payout) {
        final var now = payout.timestamp();
        // With 90 seconds the limit is 90,000 ms; a setting of 5 is raised to 10,000 ms.
        final var limit = Math.max(10, inactivitySeconds) * 1000L;
        // Time since the previous payout counts as active only for the same job and within the inactivity limit.
        long all = 0;
        // For example, a previous payout of the same job at 1,000,000 and this one at 1,030,000
        // add 30,000. A switch of job, a negative (out-of-order) gap or a gap over the limit adds
        // 0. The first payout adds nothing because there is no earlier activity.
        if (allTimeCurrentJob == payout.job() && allTimeLastActivity > 0) {
            final var delta = now - allTimeLastActivity;
            if (delta >= 0 && delta <= limit) all = delta;
        }
        // Moved forward even when the gap was rejected, so the next gap is measured from this
        // payout.
        allTimeCurrentJob = payout.job();
        allTimeLastActivity = now;

        final var total = jobs.get(payout.job());
        total.money += payout.money();
        total.xp += payout.xp();
        total.activeMillis += all;
        total.payouts++;
        // Level and progress are overwritten, not summed, so the last payout applied wins even if
        // it is older.
        total.level = payout.level();
        total.progress = payout.progress();
        total.lastPayout = now;

        final var hour = Math.floorDiv(now, 3_600_000L);
        // Creates the hour's job map and the job's bucket on first use.
        final var bucket = hourly.computeIfAbsent(hour, k -> new EnumMap<>(Job.class)).computeIfAbsent(payout.job(), k -> new Bucket());
        bucket.money += payout.money();
        bucket.xp += payout.xp();
        bucket.activeMillis += all;
        bucket.payouts++;

        if (now >= sessionStartedAt) {
            long sessionDelta = 0;
            if (sessionCurrentJob == payout.job() && sessionLastActivity > 0) {
                final var delta = now - sessionLastActivity;
                if (delta >= 0 && delta <= limit) sessionDelta = delta;
            }
            final var s = sessionJobs.get(payout.job());
            s.money += payout.money();
            s.xp += payout.xp();
            s.activeMillis += sessionDelta;
            s.payouts++;
            s.level = payout.level();
            s.progress = payout.progress();
            s.lastPayout = now;
            sessionCurrentJob = payout.job();
            sessionLastActivity = now;
            sessionLastDataAt = Math.max(sessionLastDataAt, now);
        }
        // lastSeen only moves forward, so an older historical event cannot pull it back.
        lastSeen = Math.max(lastSeen, now);
    }

    public void finishHistoricalReplay() {
    }

    public void tick(final long now) {
    }

    /**
     * Starts a run only for a started session whose clock is paused; Math.max(1, now) keeps 0 free
     * as the paused marker.
     */
    public void resumeSessionClock(final long now) {
        if (sessionStartedAt > 0 && sessionRunStartedAt <= 0) sessionRunStartedAt = Math.max(1L, now);
    }

    /**
     * Adds the running span to the stored sum and marks the clock paused, so a second call adds
     * nothing.
     */
    public void pauseSessionClock(final long now) {
        if (sessionRunStartedAt > 0) {
            final var delta = now - sessionRunStartedAt;
            if (delta > 0) sessionElapsedStoredMillis += delta;
            sessionRunStartedAt = 0L;
        }
    }

    /**
     * With a stored 60,000, a run started at 100,000 and now at 130,000, the result is 90,000; a
     * session waiting to start reports 0.
     */
    public long sessionElapsedMillis(final long now) {
        if (sessionStartedAt <= 0) return 0L;
        long elapsed = Math.max(0L, sessionElapsedStoredMillis);
        if (sessionRunStartedAt > 0) {
            final var delta = now - sessionRunStartedAt;
            if (delta > 0) elapsed += delta;
        }
        return elapsed;
    }

    public void closeLive() {
        pauseSessionClock(System.currentTimeMillis());
    }

    /**
     * Starts a fresh running session at now and clears every per-job session total and the fisher
     * session totals.
     */
    public void resetSession(final long now) {
        sessionStartedAt = Math.max(1L, now);
        sessionElapsedStoredMillis = 0L;
        sessionRunStartedAt = Math.max(1L, now);
        sessionCurrentJob = null;
        sessionLastActivity = 0L;
        sessionLastDataAt = 0L;
        for (final var s : sessionJobs.values()) s.clear();
        fisherMinigameSession.clear();
    }

    /**
     * Leaves the session waiting with its clock stopped; startSession is the only method here that
     * leaves this state without a reset.
     */
    public void resetSessionWaiting() {
        sessionStartedAt = 0L;
        sessionElapsedStoredMillis = 0L;
        sessionRunStartedAt = 0L;
        sessionCurrentJob = null;
        sessionLastActivity = 0L;
        sessionLastDataAt = 0L;
        for (final var s : sessionJobs.values()) s.clear();
        fisherMinigameSession.clear();
    }

    /**
     * Does nothing for a session that has already started. Unlike the reset methods, it keeps the
     * per-job session totals and the fisher session totals.
     */
    public void startSession(final long now) {
        if (sessionStartedAt > 0) return;
        sessionStartedAt = Math.max(1L, now);
        sessionElapsedStoredMillis = 0L;
        sessionRunStartedAt = Math.max(1L, now);
        sessionCurrentJob = null;
        sessionLastActivity = 0L;
        sessionLastDataAt = 0L;
    }

    public boolean sessionWaitingForJob() {
        return sessionStartedAt <= 0;
    }

    public SessionTotals session(final Job job) {
        return sessionJobs.get(job);
    }

    /**
     * Adds the still-open gap of the current job when it is within the limit, so active time grows
     * between payouts. With last activity at 50,000 and a 90,000 limit, now at 80,000 adds 30,000,
     * but now at 150,000 adds 0: past the limit the open gap is dropped, not capped.
     */
    public long sessionActiveMillis(final Job job, final long now) {
        final var s = sessionJobs.get(job);
        if (s == null) return 0L;
        long value = s.activeMillis;
        if (job == sessionCurrentJob && sessionLastActivity > 0) {
            final var delta = now - sessionLastActivity;
            if (delta >= 0 && delta <= Math.max(10, inactivitySeconds) * 1000L) value += delta;
        }
        return value;
    }

    public long sessionTotalActiveMillis(final long now) {
        long total = 0L;
        for (final Job job : Job.values()) total += sessionActiveMillis(job, now);
        return total;
    }

    public double sessionTotalMoney() {
        double total = 0.0;
        for (final var s : sessionJobs.values()) total += s.money;
        return total;
    }

    public double sessionTotalXp() {
        double total = 0.0;
        for (final var s : sessionJobs.values()) total += s.xp;
        return total;
    }

    public long sessionTotalPayouts() {
        return sessionJobs.values().stream().mapToLong(x -> x.payouts).sum();
    }

    /**
     * Turns each hour key back into the instant at which that hour starts and keeps the buckets
     * that included accepts.
     */
    public FisherAggregate aggregateFisher(final Period period, final long now) {
        final var aggregate = new FisherAggregate();
        final var zone = ZoneId.systemDefault();
        final var current = Instant.ofEpochMilli(now).atZone(zone);
        for (final var entry : fisherMinigameHourly.entrySet()) {
            final var time = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (!included(period, time, current)) continue;
            final var v = entry.getValue();
            aggregate.catches += v.catches;
            aggregate.shards += v.shards;
            aggregate.money += v.money;
            aggregate.sales += v.sales;
        }
        return aggregate;
    }

    /**
     * Pre-fills every Job, so jobs with no bucket in the period come back as zeros, not missing.
     */
    public EnumMap<Job, Aggregate> aggregate(final Period period, final long now) {
        final var result = new EnumMap<Job, Aggregate>(Job.class);
        for (final var job : Job.values()) result.put(job, new Aggregate());
        final var zone = ZoneId.systemDefault();
        final var current = Instant.ofEpochMilli(now).atZone(zone);
        for (final var entry : hourly.entrySet()) {
            final var time = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (!included(period, time, current)) continue;
            for (final var value : entry.getValue().entrySet()) {
                final var acc = result.get(value.getKey());
                acc.money += value.getValue().money;
                acc.xp += value.getValue().xp;
                acc.activeMillis += value.getValue().activeMillis;
                acc.payouts += value.getValue().payouts;
            }
        }
        return result;
    }

    /**
     * Compares calendar fields in the shared zone. HOUR needs the same year, day of year and hour.
     * WEEK spans Monday of now's week, inclusive, to the next Monday, exclusive.
     */
    private static boolean included(final Period period, final ZonedDateTime time, final ZonedDateTime now) {
        return switch (period) {
            case HOUR -> time.getYear() == now.getYear() && time.getDayOfYear() == now.getDayOfYear() && time.getHour() == now.getHour();
            case DAY -> time.toLocalDate().equals(now.toLocalDate());
            case WEEK -> {
                final var start = now.toLocalDate().with(DayOfWeek.MONDAY);
                final var end = start.plusDays(7);
                final var date = time.toLocalDate();
                yield !date.isBefore(start) && date.isBefore(end);
            }
            case MONTH -> time.getYear() == now.getYear() && time.getMonthValue() == now.getMonthValue();
            case YEAR -> time.getYear() == now.getYear();
            case ALL -> true;
        };
    }

    /**
     * All-time totals per job; level and progress reflect the latest payout applied.
     */
    public static final class JobTotals {
        public double money;
        public double xp;
        public long activeMillis;
        public long payouts;
        public int level;
        public double progress;
        public long lastPayout;
    }

    /**
     * The session counterpart of JobTotals; clear zeroes it when a session is reset.
     */
    public static final class SessionTotals {
        public double money;
        public double xp;
        public long activeMillis;
        public long payouts;
        public int level;
        public double progress;
        public long lastPayout;

        void clear() {
            money = 0;
            xp = 0;
            activeMillis = 0;
            payouts = 0;
            level = 0;
            progress = 0;
            lastPayout = 0;
        }
    }

    /**
     * One job's sums within one hour; it keeps no level or progress.
     */
    public static final class Bucket {
        public double money;
        public double xp;
        public long activeMillis;
        public long payouts;
    }

    /**
     * Fisher sums for all time or for the session; lastSale keeps the newest timestamp seen,
     * whatever the order of the sales.
     */
    public static final class FisherTotals {
        public long catches;
        public long shards;
        public double money;
        public long sales;
        public long lastSale;

        void add(final FisherSale sale) {
            catches += sale.catches();
            shards += sale.shards();
            money += sale.money();
            sales++;
            lastSale = Math.max(lastSale, sale.timestamp());
        }

        void clear() {
            catches = 0;
            shards = 0;
            money = 0;
            sales = 0;
            lastSale = 0;
        }

        /**
         * Returns 0 when there are no catches instead of dividing by zero.
         */
        public double moneyPerCatch() {
            return catches <= 0 ? 0.0 : money / catches;
        }

        public double shardsPerCatch() {
            return catches <= 0 ? 0.0 : (double) shards / catches;
        }
    }

    /**
     * Hourly fisher sums without a last-sale time.
     */
    public static final class FisherBucket {
        public long catches;
        public long shards;
        public double money;
        public long sales;

        void add(final FisherSale sale) {
            catches += sale.catches();
            shards += sale.shards();
            money += sale.money();
            sales++;
        }
    }

    /**
     * Fisher sums added up over a period by aggregateFisher.
     */
    public static final class FisherAggregate {
        public long catches;
        public long shards;
        public double money;
        public long sales;

        public double moneyPerCatch() {
            return catches <= 0 ? 0.0 : money / catches;
        }

        public double shardsPerCatch() {
            return catches <= 0 ? 0.0 : (double) shards / catches;
        }
    }

    public static final class Aggregate {
        public double money;
        public double xp;
        public long activeMillis;
        public long payouts;

        /**
         * 500 money over 1,800,000 active ms gives 500 × 3,600,000 / 1,800,000 = 1000 per hour; no
         * active time gives 0.
         */
        public double moneyPerHour() {
            return activeMillis <= 0 ? 0.0 : money * 3_600_000.0 / activeMillis;
        }

        public double xpPerHour() {
            return activeMillis <= 0 ? 0.0 : xp * 3_600_000.0 / activeMillis;
        }
    }
}
