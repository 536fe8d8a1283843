/*
 * Detects shard goods being produced by watching the local player's inventory once per client tick
 * and pairing a drop in raw materials with a rise in the matching product. tick captures a
 * Snapshot of product counts, read from stack display names, and raw counts, read from
 * RuntimeProbe's item-ID map, and compares it with the previous one. Changes build up per type in
 * pending entries that expire CORRELATION_TICKS ticks after their last change. Once both sides are
 * seen, the product gain goes to ShardProductStore.record. All state is static and guarded by the
 * synchronized tick.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class ShardProductTracker {
    /**
     * Number of ticks a half-matched pending entry survives after its last change before it is
     * discarded.
     */
    private static final long CORRELATION_TICKS = 60;

    private ShardProductTracker() {
    }

    /**
     * Holds the raw loss and product gain for one type that are not yet paired, plus the tick
     * after which expirePending drops them.
     */
    private static final class Pending {
        long rawItems;
        long products;
        long expiresAtTick;
    }

    /**
     * Inventory state at one tick; screenOpen marks snapshots whose differences must not be
     * compared.
     */
    private record Snapshot(boolean screenOpen, int stoneRaw, int woodRaw, int diggerRaw,
                            int stonePlates, int woodBundles, int diggerMix) {
    }

    private static UUID lastUuid;
    /**
     * Last captured snapshot; it is null after a reset, so the next tick only sets a new baseline.
     */
    private static Snapshot previous;
    /**
     * Advanced early in tick, before the profile checks, and used as the clock for pending expiry.
     */
    private static long tickCounter;
    private static final EnumMap<ShardProductStore.Type, Pending> pending =
            new EnumMap<>(ShardProductStore.Type.class);

    public static synchronized void tick(Object minecraftClient) {
        try {
            ProfileData profile = TrackerEngine.current();
            UUID uuid = profile == null ? null : profile.uuid;
            tickCounter++;
            // A profile change discards the baseline and pending pairs, so inventory differences
            // between accounts are not counted.
            if (!Objects.equals(uuid, lastUuid)) {
                lastUuid = uuid;
                previous = null;
                pending.clear();
            }
            if (uuid == null || minecraftClient == null) {
                previous = null;
                pending.clear();
                return;
            }

            RuntimeProbe.Snapshot probe = RuntimeProbe.snapshot(minecraftClient, false);
            Snapshot current = capture(minecraftClient, probe);
            if (current == null) {
                previous = null;
                pending.clear();
                return;
            }

            expirePending();
            // While a screen is open, items moved by hand would look like production, so the
            // snapshot is stored without comparison and pending pairs are dropped.
            if (probe.screenOpen()) {
                previous = current;
                pending.clear();
                return;
            }

            Snapshot old = previous;
            previous = current;
            // A comparison needs two consecutive no-screen snapshots, so the first tick after a
            // screen closes only becomes the new baseline.
            if (old == null || old.screenOpen()) {
                return;
            }

            // Raw loss is old minus current and product gain is current minus old, so both are
            // positive when materials are used up and goods appear.
            detect(old, current, ShardProductStore.Type.STONE_PLATES,
                    old.stoneRaw - current.stoneRaw, current.stonePlates - old.stonePlates);
            detect(old, current, ShardProductStore.Type.WOOD_BUNDLES,
                    old.woodRaw - current.woodRaw, current.woodBundles - old.woodBundles);
            detect(old, current, ShardProductStore.Type.DIGGER_MIX,
                    old.diggerRaw - current.diggerRaw, current.diggerMix - old.diggerMix);
        } catch (Throwable t) {
            System.err.println("[OPJobTracker][Shard-DIAG] Tickfehler: " + t);
            // Clearing the baseline after an error stops a broken capture from producing a false
            // difference on the next tick.
            previous = null;
        }
    }

    // A product is only recorded once both a raw-material loss and a product gain
    // have been seen for the same type within the correlation window.
    private static void detect(Snapshot old, Snapshot current,
                               ShardProductStore.Type type, int rawLoss, int productGain) {
        // Opposite movements, such as raw gained or products lost, are clamped to zero and
        // ignored.
        int rawDelta = Math.max(0, rawLoss);
        int productDelta = Math.max(0, productGain);
        if (rawDelta <= 0 && productDelta <= 0) {
            return;
        }

        Pending p = pending.computeIfAbsent(type, unused -> new Pending());
        if (rawDelta > 0) {
            // Totals are capped at 73,728 raw items and 128 products, so repeated unmatched
            // changes cannot grow without bound.
            p.rawItems = Math.min(73_728L, p.rawItems + rawDelta);
        }
        if (productDelta > 0) {
            p.products = Math.min(128L, p.products + productDelta);
        }
        // Any new change restarts the window: a raw loss at tick 100 stays pending through tick
        // 160, and expirePending removes it at tick 161 if no product gain arrives.
        p.expiresAtTick = tickCounter + CORRELATION_TICKS;
        System.out.println("[OPJobTracker][Shard-DIAG] " + type.label
                + " rawLoss=" + rawLoss + " productGain=" + productGain
                + " pendingRaw=" + p.rawItems + " pendingProduct=" + p.products);

        if (p.products > 0 && p.rawItems > 0) {
            // Only the pending product total is recorded; the raw count serves just as evidence
            // and is reset along with it.
            long amount = p.products;
            p.products = 0;
            p.rawItems = 0;
            pending.remove(type);
            ShardProductStore.record(type, amount, System.currentTimeMillis());
        }
    }

    private static void expirePending() {
        Iterator<Map.Entry<ShardProductStore.Type, Pending>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ShardProductStore.Type, Pending> entry = iterator.next();
            Pending p = entry.getValue();
            // This runs before detect on each tick, so an entry whose window has just passed
            // cannot pair with a change seen on the same tick.
            if (p == null || tickCounter > p.expiresAtTick) {
                if (p != null && (p.rawItems > 0 || p.products > 0)) {
                    System.out.println("[OPJobTracker][Shard-DIAG] " + entry.getKey().label
                            + " Zuordnung abgelaufen pendingRaw=" + p.rawItems
                            + " pendingProduct=" + p.products);
                }
                iterator.remove();
            }
        }
    }

    private static Snapshot capture(Object minecraftClient, RuntimeProbe.Snapshot probe) throws Exception {
        Object player = field(minecraftClient, "field_1724", "player");
        if (player == null) return null;
        Object inventory = invokeNoArg(player,
                "method_31548", "getInventory");
        if (inventory == null) return null;
        // The slot count falls back to 46 when no size method answers and is clamped to 0..128 to
        // bound the loop.
        int size = intValue(invokeNoArg(inventory, "method_5439", "size", "getContainerSize"), 46);
        size = Math.max(0, Math.min(size, 128));

        int stonePlates = 0;
        int woodBundles = 0;
        int diggerMix = 0;
        for (int i = 0; i < size; i++) {
            Object stack = invokeOneInt(inventory,
                    i, "method_5438", "getStack", "getItem");
            if (stack == null) continue;
            // When the stack has no count method, the leading number of its string form is used,
            // so "12 ..." gives 12.
            int count = intValue(invokeNoArg(stack, "method_7947", "getCount"),
                    parseLeadingCount(String.valueOf(stack)));
            if (count <= 0) continue;
            // Products are matched by folded display name, so colour codes, case and umlaut
            // spelling do not matter; the first matching branch wins for each stack.
            String signature = fold(stackDisplayName(stack));
            if (signature.contains("steinplatten")) {
                stonePlates += count;
            } else if (signature.contains("holzbuendel")) {
                woodBundles += count;
            } else if (signature.contains("graebergemisch")) {
                diggerMix += count;
            }
        }

        Map<String, Integer> inv = probe.inventory();
        int stoneRaw = count(inv, "minecraft:diorite")
                + count(inv, "minecraft:granite")
                + count(inv, "minecraft:andesite");
        int diggerRaw = count(inv, "minecraft:sand")
                + count(inv, "minecraft:red_sand")
                + count(inv, "minecraft:gravel");
        int woodRaw = 0;
        // Every vanilla ID ending in _log, _wood, _stem or _hyphae counts as wood raw material,
        // which covers all such items without a fixed list.
        for (Map.Entry<String, Integer> entry : inv.entrySet()) {
            String itemId = entry.getKey();
            if (itemId == null || !itemId.startsWith("minecraft:")) continue;
            String path = itemId.substring("minecraft:".length());
            if (path.endsWith("_log") || path.endsWith("_wood")
                    || path.endsWith("_stem") || path.endsWith("_hyphae")) {
                woodRaw += Math.max(0, entry.getValue());
            }
        }
        return new Snapshot(probe.screenOpen(), stoneRaw, woodRaw, diggerRaw,
                stonePlates, woodBundles, diggerMix);
    }

    private static int count(Map<String, Integer> inventory, String itemId) {
        return inventory == null ? 0 : Math.max(0, inventory.getOrDefault(itemId, 0));
    }

    private static String stackDisplayName(Object stack) {
        try {
            Object name = invokeNoArg(stack,
                    "method_7964", "getName", "getHoverName");
            if (name != null) {
                Object string = invokeNoArg(name, "method_10851", "getString");
                return string == null ? String.valueOf(name) : String.valueOf(string);
            }
        } catch (Throwable ignored) {
        }
        return String.valueOf(stack);
    }

    private static String fold(String value) {
        if (value == null) return "";
        // § formatting codes are removed first. Umlauts are spelled out before NFD so that ü
        // becomes ue rather than u; for example, "§6Holzbündel" folds to holzbuendel.
        String lower = value.replaceAll("§[0-9A-FK-ORa-fk-or]", "").toLowerCase(Locale.ROOT);
        lower = lower.replace("ä", "ae").replace("ö", "oe")
                .replace("ü", "ue").replace("ß", "ss");
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9]+", "");
    }

    private static Object field(Object target, String... names) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first declared
        // field found under any of the given names, or null.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        return null;
    }

    private static Object invokeNoArg(Object target, String... names) throws Exception {
        if (target == null) return null;
        Method method = method(target.getClass(), names, 0);
        if (method == null) return null;
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Object invokeOneInt(Object target, int argument, String... names)
            throws Exception {
        if (target == null) return null;
        Method method = method(target.getClass(), names, 1);
        if (method == null) return null;
        method.setAccessible(true);
        return method.invoke(target, argument);
    }

    private static Method method(Class<?> type, String[] names, int parameters) {
        // Matches only declared methods with the exact parameter count and searches superclasses
        // too, so non-public methods are found.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != parameters) continue;
                for (String name : names) {
                    if (method.getName().equals(name)) return method;
                }
            }
        }
        return null;
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static int parseLeadingCount(String value) {
        if (value == null) return 0;
        int index = 0;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) index++;
        int start = index;
        while (index < value.length() && Character.isDigit(value.charAt(index))) index++;
        if (index == start) return 0;
        try {
            return Integer.parseInt(value.substring(start, index));
        } catch (Exception ignored) {
            return 0;
        }
    }
}
