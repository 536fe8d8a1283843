/*
 * Reads the game client's state by reflection and packs it into an immutable Snapshot: inventory
 * counts summed by item id, whether attack is held, whether a fishing bobber or screen is present,
 * whether the main-hand item has Silk Touch, and ore blocks at and around the crosshair. Every
 * lookup tries several candidate member names in order and walks the class hierarchy. Found fields
 * and methods are memoised in a shared concurrent cache keyed by class and names. Any failure
 * during a snapshot yields an empty one, whose inventory is empty rather than partial.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RuntimeProbe {
    /**
     * Matches the first namespaced id, a namespace and a path joined by a colon, in lowercased
     * text.
     */
    private static final Pattern ID = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Keys start with F or M to keep fields and methods apart; method keys include the whole name
     * list and the parameter count.
     */
    private static final Map<String, AccessibleObject> CACHE = new ConcurrentHashMap<>();

    private RuntimeProbe() {}

    /**
     * probeHints gates the block scan, which also runs only while attack is held, no screen is
     * open and a world is present, since it reads up to 287 block states.
     */
    static Snapshot snapshot(Object client, boolean probeHints) {
        if (client == null) return Snapshot.empty();
        try {
            Object player = field(client, "field_1724", "player");
            Object world = field(client, "field_1687", "world", "level");
            if (player == null) return Snapshot.empty();

            Map<String, Integer> inventory = inventory(player);
            boolean attackDown = attackDown(client);
            boolean fishingBobber = hasFishingBobber(player);
            // Any non-null screen field counts as open, whatever kind of screen it holds.
            boolean screenOpen = field(client, "field_1755", "currentScreen", "screen") != null;
            boolean silkTouch = hasSilkTouch(player);
            OreHints hints = OreHints.empty();
            if (probeHints && attackDown && !screenOpen && world != null) hints = oreHints(client, world);
            return new Snapshot(inventory, attackDown, fishingBobber, screenOpen, silkTouch,
                    hints.target(), hints.nearby());
        } catch (Throwable ignored) {
            return Snapshot.empty();
        }
    }

    /**
     * The slot count falls back to 46 when size cannot be read and is clamped to 0 through 128.
     * Counts of one id across slots are summed, so 64 and 10 in two slots give 74.
     */
    private static Map<String, Integer> inventory(Object player) throws Exception {
        Object inv = invokeNoArg(player, "method_31548", "getInventory");
        if (inv == null) return Map.of();
        int size = intValue(invokeNoArg(inv, "method_5439", "size", "getContainerSize"), 46);
        size = Math.max(0, Math.min(size, 128));
        HashMap<String, Integer> out = new HashMap<>();
        for (int slot = 0; slot < size; slot++) {
            Object stack = invokeOneInt(inv, slot, "method_5438", "getStack", "getItem");
            if (stack == null) continue;
            // Without getCount, the count comes from the leading digits of the stack's text; text
            // without them gives 0 and the slot is skipped.
            int count = intValue(invokeNoArg(stack, "method_7947", "getCount"), parseLeadingCount(String.valueOf(stack)));
            if (count <= 0) continue;
            String id = stackItemId(stack);
            if (id != null) out.merge(id, count, Integer::sum);
        }
        return out;
    }

    /**
     * Prefers the id in the item's text and falls back to the stack's own text.
     */
    private static String stackItemId(Object stack) {
        try {
            Object item = invokeNoArg(stack, "method_7909", "getItem");
            String id = extractId(String.valueOf(item));
            if (id != null) return id;
        } catch (Throwable ignored) {}
        return extractId(String.valueOf(stack));
    }

    /**
     * Any reflection failure or non-Boolean result reads as not held.
     */
    private static boolean attackDown(Object client) {
        try {
            Object options = field(client, "field_1690", "options");
            if (options == null) return false;
            Object key = field(options, "field_1886", "attackKey", "keyAttack");
            if (key == null) return false;
            Object value = invokeNoArg(key, "method_1434", "isPressed", "isDown");
            return value instanceof Boolean down && down;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * If no named field yields a non-null value, every declared field up the hierarchy whose type
     * name contains a fishing-related fragment is read, and the first non-null one means a bobber
     * is out.
     */
    private static boolean hasFishingBobber(Object player) {
        try {
            if (field(player, "field_7513", "fishHook", "fishingBobber") != null) {
                return true;
            }
        } catch (Throwable ignored) {
            // Fall back to a field-type scan below.
        }
        Class<?> type = player.getClass();
        while (type != null) {
            for (Field fld : type.getDeclaredFields()) {
                String declaredType = fld.getType().getName().toLowerCase(Locale.ROOT);
                if (!declaredType.contains("class_1536")
                        && !declaredType.contains("fishing")
                        && !declaredType.contains("fishhook")
                        && !declaredType.contains("bobber")) {
                    continue;
                }
                try {
                    fld.setAccessible(true);
                    if (fld.get(player) != null) return true;
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Looks for the substring silk_touch first in the enchantment component's text, then in each
     * entry of its inner collection; any failure reads as no Silk Touch.
     */
    private static boolean hasSilkTouch(Object player) {
        try {
            Object tool = invokeNoArg(player, "method_6047", "getMainHandStack", "getMainHandItem");
            if (tool == null) return false;
            Object enchantments = invokeNoArg(tool, "method_58657", "getEnchantments");
            if (enchantments == null) return false;
            if (String.valueOf(enchantments).toLowerCase(Locale.ROOT).contains("silk_touch")) return true;
            Object set = invokeNoArg(enchantments, "method_57534", "getEnchantments");
            if (set instanceof Iterable<?> entries) {
                for (Object entry : entries) {
                    if (String.valueOf(entry).toLowerCase(Locale.ROOT).contains("silk_touch")) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Positions are built with the constructor of getBlockState's parameter type, and every offset
     * within squared distance 18 of the crosshair block is visited. Example: (3,3,0) gives 18 and
     * is kept, (3,3,1) gives 19 and is skipped, leaving 287 of the 343 cube positions.
     */
    private static OreHints oreHints(Object client, Object world) {
        try {
            Object hit = field(client, "field_1765", "crosshairTarget", "hitResult");
            if (hit == null) return OreHints.empty();
            Object pos = invokeNoArg(hit, "method_17777", "getBlockPos");
            if (pos == null) return OreHints.empty();
            int x = intValue(invokeNoArg(pos, "method_10263", "getX"), Integer.MIN_VALUE);
            int y = intValue(invokeNoArg(pos, "method_10264", "getY"), Integer.MIN_VALUE);
            int z = intValue(invokeNoArg(pos, "method_10260", "getZ"), Integer.MIN_VALUE);
            // Integer.MIN_VALUE marks an unreadable coordinate, so a hit without a block position
            // yields no hints.
            if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || z == Integer.MIN_VALUE) return OreHints.empty();
            Method getStateByPos = method(world.getClass(), new String[] { "method_8320", "getBlockState" }, 1);
            if (getStateByPos == null) return OreHints.empty();
            Class<?> blockPosType = getStateByPos.getParameterTypes()[0];
            Constructor<?> ctor = blockPosType.getDeclaredConstructor(int.class, int.class, int.class);
            ctor.setAccessible(true);
            EnumSet<OreType> nearby = EnumSet.noneOf(OreType.class);
            OreType target = null;
            Method getBlock = null;
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        if (dx * dx + dy * dy + dz * dz > 18) continue;
                        Object p = ctor.newInstance(x + dx, y + dy, z + dz);
                        Object state = getStateByPos.invoke(world, p);
                        if (state == null) continue;
                        // getBlock is looked up again only when a state's class is not a subtype
                        // of the class it was found on.
                        if (getBlock == null || !getBlock.getDeclaringClass().isAssignableFrom(state.getClass())) {
                            getBlock = method(state.getClass(), new String[] { "method_26204", "getBlock" }, 0);
                        }
                        if (getBlock == null) continue;
                        Object block = getBlock.invoke(state);
                        OreType type = OreType.fromBlockId(extractId(String.valueOf(block)));
                        if (type != null) {
                            nearby.add(type);
                            // Only the zero offset, the crosshair block itself, sets the target;
                            // it is in nearby too.
                            if (dx == 0 && dy == 0 && dz == 0) target = type;
                        }
                    }
                }
            }
            return new OreHints(target, nearby);
        } catch (Throwable ignored) {
            return OreHints.empty();
        }
    }

    private static String extractId(String text) {
        if (text == null) return null;
        Matcher m = ID.matcher(text.toLowerCase(Locale.ROOT));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Example: text starting with 12 then a space gives 12; a digit run too long for an int gives
     * 0.
     */
    private static int parseLeadingCount(String text) {
        if (text == null) return 0;
        int i = 0;
        while (i < text.length() && Character.isDigit(text.charAt(i))) i++;
        if (i == 0) return 0;
        try {
            return Integer.parseInt(text.substring(0, i));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number n ? n.intValue() : fallback;
    }

    /**
     * A cached Field is reused only if reading it succeeds, otherwise the hierarchy is searched
     * again. Only a missing field moves the search on; access failures propagate. The first name
     * with a field wins even if its value is null.
     */
    private static Object field(Object target, String... names) throws Exception {
        if (target == null) return null;
        Class<?> type = target.getClass();
        for (String name : names) {
            String key = "F|" + type.getName() + "|" + name;
            AccessibleObject cached = CACHE.get(key);
            if (cached instanceof Field f) {
                try { return f.get(target); } catch (Throwable ignored) {}
            }
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    CACHE.put(key, f);
                    return f.get(target);
                } catch (NoSuchFieldException ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns null when no zero-argument method matches; exceptions from the call itself
     * propagate.
     */
    private static Object invokeNoArg(Object target, String... names) throws Exception {
        if (target == null) return null;
        Method m = method(target.getClass(), names, 0);
        return m == null ? null : m.invoke(target);
    }

    /**
     * Requires the single parameter to be exactly int, so same-named overloads taking other types
     * are passed over; the first match is invoked.
     */
    private static Object invokeOneInt(Object target, int arg, String... names) throws Exception {
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals(name) || m.getParameterCount() != 1 || m.getParameterTypes()[0] != int.class) {
                        continue;
                    }
                    m.setAccessible(true);
                    return m.invoke(target, arg);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared method with a matching name and parameter count, without checking
     * parameter types. Only hits are cached, and a failed setAccessible still returns and caches
     * the method.
     */
    private static Method method(Class<?> type, String[] names, int params) {
        String key = "M|" + type.getName() + "|" + String.join("/", names) + "|" + params;
        AccessibleObject cached = CACHE.get(key);
        if (cached instanceof Method method) return method;
        for (String name : names) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == params) {
                        try { m.setAccessible(true); } catch (Throwable ignored) {}
                        CACHE.put(key, m);
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * targetOreHint is null unless the crosshair block is an ore, and nearbyOreHints is empty
     * unless the scan ran.
     */
    record Snapshot(Map<String, Integer> inventory, boolean attackDown, boolean fishingBobber,
                    boolean screenOpen, boolean silkTouch, OreType targetOreHint, Set<OreType> nearbyOreHints) {
        static Snapshot empty() {
            return new Snapshot(Map.of(), false, false, false, false, null, Set.of());
        }
    }

    private record OreHints(OreType target, Set<OreType> nearby) {
        static OreHints empty() { return new OreHints(null, Set.of()); }
    }
}
