/*
 * Counts extra fishing items by comparing inventory snapshots tick by tick and relating each gain
 * to reeling in the bobber. A gain on the reel tick, or within 1400 ms after it, is stored at
 * once. A gain while the bobber is out is held as pending and committed at the next reel if it is
 * still inside the window. Gains while a screen is open, or within 800 ms after it closes, are
 * ignored. All state is static, guarded by the synchronized tick, and reset whenever the active
 * profile changes.
 */
package de.selrenia.opjobtracker;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class ExtraFishingTracker {
    /**
     * Maximum gap in milliseconds between a reel and a gain, in either direction, for the gain to
     * count as a catch.
     */
    private static final long FISH_CATCH_WINDOW = 1400L;
    private static final long CONTAINER_GRACE = 800L;

    private ExtraFishingTracker() {
    }

    /**
     * Profile the baseline belongs to; a change triggers a full reset in ensureProfile.
     */
    private static UUID profileUuid;
    private static Map<String, Integer> lastInventory = new HashMap<>();
    private static boolean initialized;
    private static boolean previousBobber;
    private static long lastReelAt;
    private static long containerGraceUntil;

    /**
     * Pending gain for one item: amount sums all gains seen while the bobber was out, and at holds
     * the time of the latest one.
     */
    private static final class Pending {
        long amount;
        long at;
    }

    private static final EnumMap<ExtraFishingItem, Pending> pending =
            new EnumMap<>(ExtraFishingItem.class);

    public static synchronized void tick(Object client) {
        try {
            ensureProfile();
            if (profileUuid == null || client == null) {
                return;
            }

            long now = System.currentTimeMillis();
            RuntimeProbe.Snapshot snapshot = RuntimeProbe.snapshot(client, true);
            if (snapshot == null) {
                return;
            }

            // The first snapshot with a non-empty inventory becomes the baseline without counting
            // anything, so existing items are never reported as catches. While the inventory reads
            // empty, only the bobber state is recorded.
            if (!initialized) {
                if (!snapshot.inventory().isEmpty()) {
                    lastInventory = new HashMap<>(snapshot.inventory());
                    initialized = true;
                }
                previousBobber = snapshot.fishingBobber();
                return;
            }

            // The grace deadline keeps moving forward on every tick a screen is open, so it ends
            // 800 ms after the last open tick.
            if (snapshot.screenOpen()) {
                containerGraceUntil = now + CONTAINER_GRACE;
            }

            Map<String, Integer> gained = positiveDelta(lastInventory, snapshot.inventory());
            boolean containerClosedLongEnough =
                    !snapshot.screenOpen() && now >= containerGraceUntil;

            // A reel is detected when the bobber was present on the previous tick and is gone now.
            boolean reeledNow = previousBobber && !snapshot.fishingBobber();
            if (reeledNow) {
                lastReelAt = now;
                // Pending gains are committed before this tick's gains are processed. New gains on
                // the same tick are then counted directly, because reeledNow is true.
                commitPending(now);
            }

            if (containerClosedLongEnough && !gained.isEmpty()) {
                process(gained, snapshot, now, reeledNow);
            }

            expire(now);

            VanillaFishingExtraStore.tick();

            // The baseline advances even when gains were skipped, so gains ignored during the
            // screen grace period are dropped, not deferred.
            lastInventory = new HashMap<>(snapshot.inventory());
            previousBobber = snapshot.fishingBobber();

        } catch (Throwable error) {
            System.err.println("[OPJobTracker][Fischer-Vanilla] Tickfehler: " + error.getMessage());
        }
    }

    /**
     * Example: with a reel at t=1000, a gain at t=2300 counts (1300 <= 1400), but a gain at t=2500
     * does not. The later gain becomes pending only if the bobber was out on the previous or
     * current tick; otherwise it is discarded.
     */
    private static void process(Map<String, Integer> gained, RuntimeProbe.Snapshot snapshot, long now, boolean reeledNow) {
        for (Map.Entry<String, Integer> entry : gained.entrySet()) {
            ExtraFishingItem item = ExtraFishingItem.fromItemId(entry.getKey());
            int amount = entry.getValue() == null ? 0 : entry.getValue();
            if (item == null || amount <= 0) {
                continue;
            }

            // Nur Zugänge beim oder kurz nach dem Einholen werden direkt gezählt.
            boolean returnDrop = reeledNow
                    || (lastReelAt > 0L && now - lastReelAt <= FISH_CATCH_WINDOW);
            if (!returnDrop) {
                // Zugänge bei ausgeworfener Angel werden bis zum Einholen vorgemerkt.
                if (previousBobber || snapshot.fishingBobber()) {
                    Pending current = pending.computeIfAbsent(item, ignored -> new Pending());
                    current.amount += amount;
                    current.at = now;
                }
                continue;
            }

            VanillaFishingExtraStore.add(item, amount, now);
            System.out.println("[OPJobTracker][Fischer-Vanilla] +" + amount + " " + item.label);
        }
    }

    /**
     * Only entries whose latest gain lies within the window before this reel are stored. The map
     * is cleared afterwards either way, so pending gains never carry over to the next cast.
     */
    private static void commitPending(long now) {
        for (Map.Entry<ExtraFishingItem, Pending> entry : pending.entrySet()) {
            Pending value = entry.getValue();
            if (value.amount > 0L && now - value.at <= FISH_CATCH_WINDOW) {
                VanillaFishingExtraStore.add(entry.getKey(), value.amount, now);
                System.out.println("[OPJobTracker][Fischer-Vanilla] +" + value.amount + " " + entry.getKey().label + " (vorgemerkt)");
            }
        }
        pending.clear();
    }

    /**
     * Drops pending entries older than the window, so a gain cannot be committed by a much later
     * reel.
     */
    private static void expire(long now) {
        pending.entrySet().removeIf(entry -> now - entry.getValue().at > FISH_CATCH_WINDOW);
    }

    /**
     * Returns only the increases per item id. For example, stick going from 3 to 5 yields 2, a
     * newly appearing item yields its full count, and decreases or removed items yield nothing.
     */
    private static Map<String, Integer> positiveDelta(Map<String, Integer> previous, Map<String, Integer> current) {
        HashMap<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            int now = entry.getValue() == null ? 0 : entry.getValue();
            int before = previous.getOrDefault(entry.getKey(), 0);
            if (now > before) {
                result.put(entry.getKey(), now - before);
            }
        }
        return result;
    }

    /**
     * The store is flushed before the switch, so data gathered under the old profile is written
     * before tracking restarts from a fresh baseline.
     */
    private static void ensureProfile() {
        ProfileData current = TrackerEngine.current();
        UUID uuid = current == null ? null : current.uuid;
        if (Objects.equals(uuid, profileUuid)) {
            return;
        }
        VanillaFishingExtraStore.flush();
        profileUuid = uuid;
        lastInventory = new HashMap<>();
        initialized = false;
        previousBobber = false;
        lastReelAt = 0L;
        containerGraceUntil = 0L;
        pending.clear();
    }
}
