/*
 * Turns per-tick inventory snapshots into fishing and ore statistics by diffing each snapshot
 * against the previous one and attributing each gain to a catch or a mined ore. tick resolves the
 * client's player and world by reflection and drops all farm state when either changes. It then
 * feeds a RuntimeProbe snapshot to processSnapshot, which records attack times and ore hints,
 * skips gains while a screen is open or shortly after, and routes the rest to the fishing and ore
 * paths. Ore gains are committed at once after a miner payout has confirmed the farm world; before
 * that they wait in a deferred list that noteMinerPayout flushes and expire ages out. All state is
 * static, and every public or package entry point is synchronized on the class.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ResourceTracker {
    /**
     * Milliseconds after the last attack during which ore gains are treated as mining; checked by
     * miningActive.
     */
    private static final long MINING_ACTIVITY_WINDOW = 5000L;
    /**
     * How long an unconfirmed ore delta may wait for a payout before it is counted as
     * rejectedOreNoFarm.
     */
    private static final long ORE_DEFER_WINDOW = 8000L;
    /**
     * Lifetime of an ore hint, and also the span during which an existing hint blocks a newer one
     * of the same type.
     */
    private static final long ORE_HINT_WINDOW = 7_500L;
    /**
     * Gains within this many milliseconds of a reel-in count as catches; pending fish older than
     * this are dropped.
     */
    private static final long FISH_CATCH_WINDOW = 1400L;
    /**
     * After a screen closes, gains are ignored for this long, so items moved out of a container
     * are not counted as earned.
     */
    private static final long CONTAINER_GRACE = 800L;

    /**
     * Item id to total count from the previous snapshot; every assignment is a fresh copy, so
     * later snapshots cannot change it.
     */
    private static Map<String, Integer> lastInventory = new HashMap<>();
    /**
     * False until a non-empty inventory has been seen; until then snapshots only seed the
     * baseline, so the first full inventory is never read as a gain.
     */
    private static boolean inventoryInitialized;
    /**
     * Per ore type, the time and Silk Touch state of the hint that a matching gain will consume.
     */
    private static final EnumMap<OreType, OreHint> oreHintAt = new EnumMap<>(OreType.class);
    /**
     * Ore gains that had a hint but arrived before the farm world was confirmed.
     */
    private static final ArrayList<DeferredOreDelta> deferredOre = new ArrayList<>();
    /**
     * Fish gained while the bobber was out, waiting for the reel-in that confirms them.
     */
    private static final EnumMap<FishingItem, PendingFish> pendingFish = new EnumMap<>(FishingItem.class);
    private static boolean previousFishingBobber;
    private static long lastFishingReelAt;
    private static long lastMinerPayoutAt;
    private static boolean farmWorldConfirmed;
    private static Object lastPlayerContext;
    private static Object lastWorldContext;
    private static boolean runtimeContextSeen;
    private static long lastAttackAt;
    private static long containerGraceUntil;

    /**
     * Diagnostic counters in item units, read through diagnostics and zeroed only by resetRuntime.
     */
    private static long acceptedOreItems;
    private static long rejectedOreNoMining;
    private static long rejectedOreNoFarm;
    private static long unresolvedGoldNuggets;

    private ResourceTracker() {}

    /**
     * Clears everything including the counters; clearFarmWorldContext resets the same tracking
     * state but keeps the counters and the remembered player and world.
     */
    public static synchronized void resetRuntime() {
        lastInventory = new HashMap<>();
        inventoryInitialized = false;
        oreHintAt.clear(); deferredOre.clear(); pendingFish.clear();
        previousFishingBobber = false; lastFishingReelAt = 0;
        lastMinerPayoutAt = 0; farmWorldConfirmed = false; lastAttackAt = 0;
        containerGraceUntil = 0; lastPlayerContext = null; lastWorldContext = null; runtimeContextSeen = false;
        acceptedOreItems = rejectedOreNoMining = rejectedOreNoFarm = unresolvedGoldNuggets = 0;
    }

    public static synchronized void noteMinerPayout(long at) {
        // Taking the max keeps an older, out-of-order payout time from moving the last payout
        // backwards.
        lastMinerPayoutAt = Math.max(lastMinerPayoutAt, at);
        // A payout confirms the farm world. Commit the ore deltas that were deferred while it
        // was still unconfirmed.
        farmWorldConfirmed = true;
        processDeferredOres(at);
    }

    /**
     * The context check runs first so a world or player switch wipes the old baseline before the
     * new inventory is diffed against it.
     */
    public static synchronized void tick(Object client, long now) {
        updateRuntimeContext(client);
        SpecialBlockBreakBridge.tick(client, now);
        processSnapshot(RuntimeProbe.snapshot(client, true), now);
        ResourceStatsStore.tick();
    }

    /**
     * Example: previous {a:3}, current {a:5, b:1}, no screen open, gives gains {a:2, b:1}; both
     * paths see every gain and each ignores ids it does not recognise.
     */
    static synchronized void processSnapshot(RuntimeProbe.Snapshot snapshot, long now) {
        if (snapshot == null) return;
        if (snapshot.attackDown()) lastAttackAt = now;
        rememberOreHints(snapshot, now);

        // The baseline waits for a non-empty inventory because a failed probe returns an empty
        // one, and diffing against that would count the whole inventory as gained.
        if (!inventoryInitialized) {
            if (!snapshot.inventory().isEmpty()) {
                lastInventory = new HashMap<>(snapshot.inventory());
                inventoryInitialized = true;
            }
            previousFishingBobber = snapshot.fishingBobber();
            return;
        }

        // Each tick with a screen open pushes the grace end forward; the baseline below is still
        // updated, so items moved during that time never count later either.
        if (snapshot.screenOpen()) containerGraceUntil = now + CONTAINER_GRACE;
        Map<String, Integer> gained = positiveDelta(lastInventory, snapshot.inventory());
        boolean processGains = !snapshot.screenOpen() && now >= containerGraceUntil;
        // A reel-in is the tick where the bobber was present last time and is gone now; fish
        // buffered before it are committed at once.
        boolean reeled = previousFishingBobber && !snapshot.fishingBobber();
        if (reeled) {
            lastFishingReelAt = now;
            commitPendingFish(now);
        }

        if (processGains && !gained.isEmpty()) {
            processFishing(gained, snapshot, now, reeled);
            processOres(gained, now);
        }

        // Expiry runs every tick, even when gains are skipped.
        expire(now);
        lastInventory = new HashMap<>(snapshot.inventory());
        previousFishingBobber = snapshot.fishingBobber();
    }

    /**
     * Hints are recorded only while attack is held, since RuntimeProbe scans blocks only then.
     */
    private static void rememberOreHints(RuntimeProbe.Snapshot snapshot, long now) {
        if (!snapshot.attackDown()) return;

        // Prefer the block actually under the crosshair. Otherwise a multi-block Fortune drop can
        // deplete one vein in range and then steal the dropped items from another vein also in range.
        if (snapshot.targetOreHint() != null) {
            // The crosshair hint is stamped 250 ms ahead, so newestHint prefers it over nearby
            // hints from the same tick, and because it is stored first, a same-type nearby hint in
            // this tick is blocked by it.
            rememberOreHintIfAbsent(snapshot.targetOreHint(), now + 250L, snapshot.silkTouch(), now);
        }
        // Keep only older same-ore hints alive. A fresh attack into a second vein may not replace the
        // hint already waiting from the first vein while that vein's drop is still in flight.
        for (OreType type : snapshot.nearbyOreHints()) rememberOreHintIfAbsent(type, now, snapshot.silkTouch(), now);
    }

    /**
     * Stores a hint only if none of that type exists or the existing one is older than
     * ORE_HINT_WINDOW at now; at differs from now only for the crosshair hint.
     */
    private static void rememberOreHintIfAbsent(OreType type, long at, boolean silkTouch, long now) {
        if (type == null) return;
        OreHint existing = oreHintAt.get(type);
        if (existing != null && now - existing.at <= ORE_HINT_WINDOW) return;
        oreHintAt.put(type, new OreHint(at, silkTouch));
    }

    /**
     * A fish gain counts at once on the reel tick or within FISH_CATCH_WINDOW after the last reel;
     * otherwise it is buffered if the bobber was out on either tick, and ignored if not. Example:
     * reel at 10000 and gain at 11000 gives 1000, within 1400, so it counts.
     */
    private static void processFishing(
            Map<String, Integer> gained,
            RuntimeProbe.Snapshot snapshot,
            long at,
            boolean reeled) {
        for (Map.Entry<String, Integer> e : gained.entrySet()) {
            FishingItem fish = FishingItem.fromItemId(e.getKey());
            int amount = e.getValue();
            if (fish == null || amount <= 0) continue;
            if (reeled || (lastFishingReelAt > 0 && at - lastFishingReelAt <= FISH_CATCH_WINDOW)) {
                ResourceStatsStore.addFishing(fish, amount, at);
            } else if (previousFishingBobber || snapshot.fishingBobber()) {
                // The hook may disappear in the same tick the stack is added. Buffer briefly and
                // count it only once the line is reeled in.
                PendingFish pending = pendingFish.computeIfAbsent(fish, ignored -> new PendingFish());
                pending.amount += amount;
                pending.at = at;
            }
        }
    }

    /**
     * Commits buffered amounts no older than FISH_CATCH_WINDOW at the reel time and clears the
     * buffer either way, so each buffered stack is counted at most once.
     */
    private static void commitPendingFish(long now) {
        for (Map.Entry<FishingItem, PendingFish> e : pendingFish.entrySet()) {
            PendingFish pending = e.getValue();
            if (pending.amount > 0 && now - pending.at <= FISH_CATCH_WINDOW) {
                ResourceStatsStore.addFishing(e.getKey(), pending.amount, now);
            }
        }
        pendingFish.clear();
    }

    private static void processOres(Map<String, Integer> gained, long now) {
        // Ore gains count only shortly after an attack; the confirmed farm world keeps
        // ore deltas from elsewhere out.
        if (!miningActive(now)) {
            for (Map.Entry<String, Integer> e : gained.entrySet()) {
                if (isOreOutput(e.getKey())) rejectedOreNoMining += Math.max(0, e.getValue());
            }
            return;
        }

        // Each gain must resolve to an ore type and match a live hint of that type before it can
        // be committed or deferred.
        for (Map.Entry<String, Integer> e : gained.entrySet()) {
            int amount = e.getValue();
            if (amount <= 0) continue;
            OreResolved output = resolveOreOutput(e.getKey(), now);
            if (output == null) continue;
            if (output.type == null) {
                // No recent hint names the source ore. Do not invent the type from an old hint.
                unresolvedGoldNuggets += amount;
                continue;
            }

            // A recent hint of the same ore type proves where the output came from.
            if (!recentHint(output.type, now)) {
                rejectedOreNoMining += amount;
                continue;
            }
            // Consuming the hint means a second gain of the same type needs a new attack hint, so
            // one attack cannot credit a later, unrelated drop.
            oreHintAt.remove(output.type);
            if (farmActive(now)) {
                commitOre(output.type, amount, output.silk, output.drop, now);
            } else {
                // Held with its gain time; noteMinerPayout commits it, or expire rejects it after
                // ORE_DEFER_WINDOW.
                deferredOre.add(new DeferredOreDelta(output.type, amount, now, output.silk, output.drop));
            }
        }
    }

    /**
     * Used only to count rejected ore-like gains when no attack is recent; it checks the item id
     * alone, without hints.
     */
    private static boolean isOreOutput(String itemId) {
        if (OreType.fromSilkItemId(itemId) != null) return true;
        return !OreType.fromFortuneDropId(itemId).isEmpty();
    }

    /**
     * Returns null for non-ore items, and a result with a null type when a drop could come from
     * several ores but none of them has a live hint; the drop type is set only for non-silk
     * results.
     */
    private static OreResolved resolveOreOutput(String itemId, long now) {
        OreType silkOre = OreType.fromSilkItemId(itemId);
        if (silkOre != null) {
            // Silk Touch yields the block itself. Gilded Blackstone and Ancient Debris can drop
            // their block form without it, so for those the hint decides.
            boolean silk = blockFormMeansSilk(silkOre) || hintWasSilk(silkOre, now);
            return new OreResolved(silkOre, silk, silk ? null : OreDropType.fromItemId(itemId));
        }

        List<OreType> fortuneCandidates = OreType.fromFortuneDropId(itemId);
        if (fortuneCandidates.isEmpty()) return null;
        OreType type = newestHint(fortuneCandidates, now);
        return new OreResolved(type, false, OreDropType.fromItemId(itemId));
    }

    private static boolean blockFormMeansSilk(OreType type) {
        return type != OreType.GILDED_BLACKSTONE && type != OreType.ANCIENT_DEBRIS;
    }

    private static boolean hintWasSilk(OreType type, long now) {
        OreHint hint = oreHintAt.get(type);
        return hint != null && now - hint.at <= ORE_HINT_WINDOW && hint.silkTouch;
    }

    /**
     * Picks the candidate with the newest live hint; ties keep the earlier candidate because the
     * comparison is strict. Example: A hinted at 1000, B at 1200, now 2000, gives B.
     */
    private static OreType newestHint(List<OreType> candidates, long now) {
        OreType best = null;
        long bestTime = Long.MIN_VALUE;
        for (OreType candidate : candidates) {
            OreHint hint = oreHintAt.get(candidate);
            long at = hint == null ? Long.MIN_VALUE : hint.at;
            if (at != Long.MIN_VALUE && now - at <= ORE_HINT_WINDOW && at > bestTime) {
                best = candidate;
                bestTime = at;
            }
        }
        return best;
    }

    private static boolean recentHint(OreType type, long now) {
        OreHint hint = oreHintAt.get(type);
        long at = hint == null ? Long.MIN_VALUE : hint.at;
        return at != Long.MIN_VALUE && now - at <= ORE_HINT_WINDOW;
    }

    /**
     * Called from noteMinerPayout after the farm world is confirmed; empties the list in one pass,
     * rejecting deltas older than ORE_DEFER_WINDOW at the payout time.
     */
    private static void processDeferredOres(long now) {
        Iterator<DeferredOreDelta> iterator = deferredOre.iterator();
        while (iterator.hasNext()) {
            DeferredOreDelta delta = iterator.next();
            if (now - delta.at > ORE_DEFER_WINDOW) {
                rejectedOreNoFarm += delta.amount;
                iterator.remove();
                continue;
            }
            // A payout arrived after this delta; commit it with its original time.
            commitOre(delta.type, delta.amount, delta.silk, delta.drop, delta.at);
            iterator.remove();
        }
    }

    /**
     * Silk gains go only to the silk total; other gains go to the ore's fortune total and, when a
     * drop type was resolved, also to that drop's total.
     */
    private static void commitOre(OreType type, long amount, boolean silk, OreDropType drop, long at) {
        if (type == null || amount <= 0) return;
        if (silk) {
            ResourceStatsStore.addOreSilk(type, amount, at);
        } else {
            ResourceStatsStore.addOreFortune(type, amount, at);
            if (drop != null) ResourceStatsStore.addOreDrop(drop, amount, at);
        }
        acceptedOreItems += amount;
    }

    private static boolean farmActive(long now) {
        return farmWorldConfirmed;
    }

    /**
     * Player and world are compared by identity with the last tick; a new object, or either
     * becoming null, wipes farm state, so ore needs a fresh payout before it is committed again.
     * The first call only records them.
     */
    private static void updateRuntimeContext(Object client) {
        Object player = contextField(client, "player", "field_1724");
        Object world = contextField(client, "level", "world", "field_1687");
        boolean hasContext = player != null && world != null;
        if (!runtimeContextSeen) {
            runtimeContextSeen = true;
            lastPlayerContext = player;
            lastWorldContext = world;
            // Without a player and a world there is no farm context to keep.
            if (!hasContext) clearFarmWorldContext();
            return;
        }

        boolean contextChanged = player != lastPlayerContext || world != lastWorldContext;
        if (!hasContext || contextChanged) clearFarmWorldContext();
        lastPlayerContext = player;
        lastWorldContext = world;
    }

    /**
     * Keeps the diagnostic counters; clearing the baseline makes the next snapshot re-seed it
     * instead of being diffed against the old world's inventory.
     */
    private static void clearFarmWorldContext() {
        farmWorldConfirmed = false;
        lastMinerPayoutAt = 0;
        lastAttackAt = 0;
        containerGraceUntil = 0;
        previousFishingBobber = false;
        lastFishingReelAt = 0;
        oreHintAt.clear();
        deferredOre.clear();
        pendingFish.clear();
        lastInventory = new HashMap<>();
        inventoryInitialized = false;
    }

    /**
     * Tries each name in order through the class and its superclasses; the first field found and
     * read returns its value, even null, and any failure moves on to the superclass.
     */
    private static Object contextField(Object target, String... names) {
        if (target == null || names == null) return null;
        for (String name : names) {
            if (name == null || name.isBlank()) continue;
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * A lastAttackAt of 0 means no attack since the last reset, and a now before the attack also
     * fails. Example: attack at 20000 keeps mining active through 25000.
     */
    private static boolean miningActive(long now) {
        return lastAttackAt > 0 && now >= lastAttackAt && now - lastAttackAt <= MINING_ACTIVITY_WINDOW;
    }

    /**
     * Only increases are kept, so using or dropping items never yields a negative gain; an id
     * absent before counts from zero.
     */
    private static Map<String, Integer> positiveDelta(Map<String, Integer> previous, Map<String, Integer> current) {
        HashMap<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Integer> e : current.entrySet()) {
            int delta = e.getValue() - previous.getOrDefault(e.getKey(), 0);
            if (delta > 0) result.put(e.getKey(), delta);
        }
        return result;
    }

    /**
     * Deferred ore expiring here counts as rejectedOreNoFarm; expired hints and pending fish are
     * discarded without counting.
     */
    private static void expire(long now) {
        oreHintAt.entrySet().removeIf(e -> now - e.getValue().at > ORE_HINT_WINDOW);
        Iterator<DeferredOreDelta> iterator = deferredOre.iterator();
        while (iterator.hasNext()) {
            DeferredOreDelta delta = iterator.next();
            if (now - delta.at > ORE_DEFER_WINDOW) {
                rejectedOreNoFarm += delta.amount;
                iterator.remove();
            }
        }
        pendingFish.entrySet().removeIf(e -> now - e.getValue().at > FISH_CATCH_WINDOW);
    }

    static synchronized Diagnostics diagnostics() {
        return new Diagnostics(
                acceptedOreItems,
                rejectedOreNoMining,
                rejectedOreNoFarm,
                unresolvedGoldNuggets);
    }

    record Diagnostics(long acceptedOreItems, long rejectedNoMining, long rejectedNoFarm, long unresolvedGoldNuggets) {}

    /**
     * at may lie 250 ms ahead of its tick for crosshair hints.
     */
    private static final class OreHint {
        final long at;
        final boolean silkTouch;
        OreHint(long at, boolean silkTouch) {
            this.at = at;
            this.silkTouch = silkTouch;
        }
    }

    private static final class DeferredOreDelta {
        final OreType type;
        final int amount;
        final long at;
        final boolean silk;
        final OreDropType drop;
        DeferredOreDelta(OreType type, int amount, long at, boolean silk, OreDropType drop) {
            this.type = type;
            this.amount = amount;
            this.at = at;
            this.silk = silk;
            this.drop = drop;
        }
    }

    /**
     * amount accumulates across ticks while at holds the latest addition, so each new stack
     * restarts the catch window.
     */
    private static final class PendingFish {
        long amount;
        long at;
    }

    /**
     * A null type means the source ore could not be resolved; drop is null for silk results.
     */
    private record OreResolved(OreType type, boolean silk, OreDropType drop) {}
}
