/*
 * Counts breaks of spawners and reinforced deepslate by the local player, reaching every game
 * object through reflection by field and method name. Two sources feed one map of watched
 * positions. One is a Fabric AttackBlockCallback proxy registered in initialize. The other is
 * tick, which samples the block under the crosshair while the attack key is held. Each tick then
 * rereads every watched position; when the block there is no longer the same special type and an
 * own attack was seen shortly before, one break is recorded in ResourceStatsStore. All shared
 * state is static and is only touched from methods synchronized on this class.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class SpecialBlockBreakBridge {
    /**
     * A break counts only if the last own attack was at most this long before the tick that
     * notices the change; for example, an attack at 10 000 ms and a change seen at 14 000 ms gives
     * 4 000 ≤ 5 000, so it is counted.
     */
    private static final long OWN_BREAK_GRACE_MS = 5000L;
    /**
     * A watched block not seen for longer than this is dropped without counting; last seen at 1
     * 000 ms with now at 13 001 ms gives 12 001 > 12 000, so it is removed.
     */
    private static final long WATCH_EXPIRY_MS = 12_000L;

    /**
     * Plain coordinates used as the map key, so equal positions match no matter which position
     * object they came from.
     */
    private record PosKey(int x, int y, int z) {}
    /**
     * Per-position tracking record; its type is fixed at creation, and a different special type at
     * the same key replaces the record instead of updating it.
     */
    private static final class WatchedBlock {
        final SpecialBlockType type;
        final PosKey pos;
        final long firstSeenAt;
        long lastSeenAt;
        long lastOwnAttackAt;
        boolean ownAttackSeen;
        int ownAttackSamples;
        WatchedBlock(SpecialBlockType type, PosKey pos, long firstSeenAt){this.type=type;this.pos=pos;this.firstSeenAt=firstSeenAt;this.lastSeenAt=firstSeenAt;}
    }

    /**
     * Cleared whenever the world or player object changes, so entries never carry over into
     * another world.
     */
    private static final Map<PosKey, WatchedBlock> watched = new HashMap<>();
    /**
     * World and player seen on the previous tick, compared by reference to detect a switch.
     */
    private static Object lastWorld;
    private static Object lastPlayer;
    /**
     * Set only after a successful register call, so a failed attempt is retried on the next
     * initialize.
     */
    private static boolean attackCallbackRegistered;
    private static Object attackCallbackProxy;

    private SpecialBlockBreakBridge(){}

    /**
     * Resets all tracking before registering, so a repeated call starts from an empty map while
     * the callback is still added at most once.
     */
    public static synchronized void initialize() {
        watched.clear();
        lastWorld = null;
        lastPlayer = null;
        registerAttackCallback();
        System.out.println("[OPJobTracker] Sonderblock-Tracking: Fabric AttackBlockCallback + Blockzustands-Erkennung aktiv.");
    }

    private static synchronized void registerAttackCallback() {
        if (attackCallbackRegistered) return;
        try {
            Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.event.player.AttackBlockCallback");
            Object event = callbackClass.getField("EVENT").get(null);
            if (event == null) return;
            // For interact, the proxy takes the second and fourth arguments as world and block
            // position and answers with the pass result built for the method's declared return
            // type.
            attackCallbackProxy = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, (proxy, method, args) -> {
                String name = method.getName();
                if ("interact".equals(name) && args != null && args.length>=4) {
                    onDirectAttack(args[1], args[3], System.currentTimeMillis());
                    return passResult(method.getReturnType());
                }
                // A proxy also routes the Object methods through this handler, so they are
                // answered here; equals holds only for the proxy itself.
                if ("toString".equals(name)) return "OPJobTracker-AttackBlockCallback";
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("equals".equals(name)) return proxy == (args == null || args.length==0 ? null : args[0]);
                return null;
            });
            // The listener's register method is not known statically, so it is looked up by name
            // with exactly one parameter.
            Method register = method(event.getClass(), new String[]{"register"}, 1);
            if (register == null) throw new NoSuchMethodException("Event.register(listener)");
            register.setAccessible(true);
            register.invoke(event, attackCallbackProxy);
            attackCallbackRegistered = true;
            System.out.println("[OPJobTracker] Fabric Block-Angriffs-Callback registriert.");
        } catch (Throwable t) {
            System.err.println("[OPJobTracker] Block-Angriffs-Callback nicht verfügbar, Tick-Fallback aktiv: " + t.getMessage());
        }
    }

    private static Object passResult(Class<?> resultClass) { return SafeActionResult.pass(resultClass); }

    /**
     * Runs for each attack-callback event and marks the position as attacked before tick has
     * sampled it, so a block broken at once still has its attack time.
     */
    private static synchronized void onDirectAttack(Object world, Object blockPos, long now) {
        if (world == null || blockPos == null) return;
        Object state = blockState(world, blockPos);
        SpecialBlockType type = specialType(state);
        if (type == null) return;
        PosKey key = posKey(blockPos);
        if (key == null) return;
        WatchedBlock wb = watched.get(key);
        // An unknown position or a changed type starts a fresh record, which resets firstSeenAt
        // and the attack fields.
        if (wb == null || wb.type != type) { wb = new WatchedBlock(type, key, now); watched.put(key, wb); }
        wb.lastSeenAt = now; wb.ownAttackSeen = true; wb.lastOwnAttackAt = now; wb.ownAttackSamples++;
    }

    /**
     * The crosshair target is sampled first and the watched entries are swept afterwards, so a
     * block targeted this tick is refreshed before its expiry test.
     */
    public static synchronized void tick(Object client, long now) {
        try {
            Object player = field(client, "player", "field_1724");
            Object world = field(client, "level", "world", "field_1687");
            // Without a player or world nothing can be tracked, so all state is dropped.
            if (player == null || world == null) { clearContext(); return; }
            if (world != lastWorld || player != lastPlayer) { watched.clear(); lastWorld = world; lastPlayer = player; }
            boolean guiOpen = screenOpen(client);
            // While a screen is open, the attack key is ignored and no crosshair sample is taken.
            boolean ownAttackActive = !guiOpen && attackDown(client);
            if (!guiOpen) {
                Object hit = field(client, "hitResult", "crosshairTarget", "field_1765");
                Object pos = invokeNoArg(hit, "getBlockPos", "method_17777");
                if (pos != null) {
                    SpecialBlockType type = specialType(blockState(world, pos));
                    if (type != null) {
                        PosKey key = posKey(pos);
                        if (key != null) {
                            WatchedBlock wb = watched.get(key);
                            if (wb == null || wb.type != type) { wb = new WatchedBlock(type, key, now); watched.put(key, wb); }
                            wb.lastSeenAt = now;
                            // Merely looking at the block keeps it watched; only a held attack key
                            // marks it as an own attack.
                            if (ownAttackActive) { wb.ownAttackSeen = true; wb.lastOwnAttackAt = now; wb.ownAttackSamples++; }
                        }
                    }
                }
            }
            Iterator<Map.Entry<PosKey, WatchedBlock>> it = watched.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PosKey, WatchedBlock> entry = it.next();
                WatchedBlock wb = entry.getValue();
                // Whichever of lastSeenAt and firstSeenAt is newer decides expiry.
                if (now - Math.max(wb.lastSeenAt, wb.firstSeenAt) > WATCH_EXPIRY_MS) { it.remove(); continue; }
                Object pos = makeBlockPos(world, wb.pos);
                // If no position object can be built, the entry stays and is retried until it
                // expires.
                if (pos == null) continue;
                SpecialBlockType stillType = specialType(blockState(world, pos));
                if (stillType == wb.type) {
                    // Holding attack on a watched block that is still present refreshes its attack
                    // time, which is the only attack source when the callback is not registered.
                    if (ownAttackActive && isCurrentHitPosition(client, wb.pos)) {
                        wb.ownAttackSeen = true; wb.lastOwnAttackAt = now; wb.ownAttackSamples++;
                    }
                    continue;
                }
                // The block changed: it is counted only after a recent own attack, otherwise it is
                // simply forgotten.
                if (wb.ownAttackSeen && now - wb.lastOwnAttackAt <= OWN_BREAK_GRACE_MS) {
                    ResourceStatsStore.addSpecialBlock(wb.type, 1L, now);
                    System.out.println("[OPJobTracker] Sonderblock gezählt: " + wb.type.label + " @ " + entry.getKey() + " (Delay=" + Math.max(0L, now - wb.lastOwnAttackAt) + "ms)");
                }
                // Removed either way, so one block change is counted at most once.
                it.remove();
            }
        } catch (Throwable t) {
            System.err.println("[OPJobTracker] Sonderblock-Tracking Fehler: " + t.getMessage());
        }
    }

    /**
     * Compares the watched key with the position under the crosshair; a missing target or any
     * failure yields false.
     */
    private static boolean isCurrentHitPosition(Object client, PosKey key) {
        try {
            Object hit = field(client, "hitResult", "crosshairTarget", "field_1765");
            Object pos = invokeNoArg(hit, "getBlockPos", "method_17777");
            PosKey current = posKey(pos);
            return key != null && key.equals(current);
        } catch (Throwable t) { return false; }
    }

    private static void clearContext() { watched.clear(); lastWorld = null; lastPlayer = null; }

    /**
     * Tries in order the text of the value itself, the text of its getBlock result, then a
     * lowercase substring check on both; a missing block becomes the text null, which matches
     * nothing.
     */
    private static SpecialBlockType specialType(Object stateOrBlock) {
        if (stateOrBlock == null) return null;
        SpecialBlockType direct = SpecialBlockType.fromText(String.valueOf(stateOrBlock));
        if (direct != null) return direct;
        Object block = invokeNoArg(stateOrBlock, "getBlock", "method_26204");
        direct = SpecialBlockType.fromText(String.valueOf(block));
        if (direct != null) return direct;
        String stateText = (String.valueOf(stateOrBlock) + " " + String.valueOf(block)).toLowerCase(Locale.ROOT);
        if (stateText.contains("reinforced_deepslate") || stateText.contains("reinforced deepslate")) return SpecialBlockType.REINFORCED_DEEPSLATE;
        if (stateText.contains("spawner")) return SpecialBlockType.SPAWNER;
        return null;
    }

    private static Object blockState(Object world, Object pos) {
        if (world == null || pos == null) return null;
        // Looks up the world's block-state getter under either name with one parameter and invokes
        // it; any failure returns null.
        Method m = method(world.getClass(), new String[]{"getBlockState", "method_8320"}, 1);
        if (m == null) return null;
        try { m.setAccessible(true); return m.invoke(world, pos); } catch (Throwable ignored) { return null; }
    }

    private static PosKey posKey(Object pos) {
        if (pos == null) return null;
        Integer x = intNoArg(pos, "getX", "method_10263");
        Integer y = intNoArg(pos, "getY", "method_10264");
        Integer z = intNoArg(pos, "getZ", "method_10260");
        // Null if any coordinate cannot be read as a number.
        return x == null || y == null || z == null ? null : new PosKey(x, y, z);
    }

    private static Object makeBlockPos(Object world, PosKey key) {
        if (world == null || key == null) return null;
        Method method = method(world.getClass(), new String[]{"getBlockState", "method_8320"}, 1);
        if (method == null) return null;
        // The position class is taken from the getter's parameter type and then built through its
        // three-int constructor.
        Class<?> posClass = method.getParameterTypes()[0];
        try { Constructor<?> c = posClass.getDeclaredConstructor(int.class, int.class, int.class); c.setAccessible(true); return c.newInstance(key.x, key.y, key.z); } catch (Throwable ignored) { return null; }
    }

    private static boolean attackDown(Object client) {
        try {
            Object options = field(client, "options", "field_1690");
            Object attackKey = field(options, "keyAttack", "attackKey", "field_1886");
            Object down = invokeNoArg(attackKey, "isDown", "isPressed", "method_1434");
            // Only an actual Boolean true counts as pressed.
            return down instanceof Boolean b && b;
        } catch (Throwable ignored) { return false; }
    }

    private static boolean screenOpen(Object client) { return field(client, "screen", "currentScreen", "field_1755") != null; }
    /**
     * Any Number is narrowed with intValue; other results give null.
     */
    private static Integer intNoArg(Object target, String... names) { Object o = invokeNoArg(target, names); return o instanceof Number n ? n.intValue() : null; }
    private static Object invokeNoArg(Object target, String... names) {
        if (target == null) return null;
        Method method = method(target.getClass(), names, 0); if (method == null) return null;
        try { method.setAccessible(true); return method.invoke(target); } catch (Throwable ignored) { return null; }
    }
    /**
     * Names are tried in order, and for each name the class chain is searched before its
     * interfaces; the first method with that name and parameter count wins, whatever its parameter
     * types.
     */
    private static Method method(Class<?> type, String[] names, int params) {
        if (type == null) return null;
        for (String name : names) {
            for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
                for (Method m : cur.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount()==params) return m;
                }
            }
            Method interfaceMethod = interfaceMethod(type, name, params);
            if (interfaceMethod != null) return interfaceMethod;
        }
        return null;
    }

    /**
     * Walks the interfaces of every class in the chain depth-first, including inherited
     * superinterfaces.
     */
    private static Method interfaceMethod(Class<?> type, String name, int params) {
        if (type == null) return null;
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            for (Class<?> iface : cur.getInterfaces()) {
                Method m = interfaceMethodRecursive(iface, name, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static Method interfaceMethodRecursive(Class<?> iface, String name, int params) {
        for (Method m : iface.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount()==params) return m;
        }
        for (Class<?> parent : iface.getInterfaces()) {
            Method m = interfaceMethodRecursive(parent, name, params);
            if (m != null) return m;
        }
        return null;
    }
    /**
     * Each name is searched up the class chain in turn; a field that exists but holds null ends
     * the search with null.
     */
    private static Object field(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> cur = target.getClass(); cur != null; cur = cur.getSuperclass()) {
                try { Field f = cur.getDeclaredField(name); f.setAccessible(true); return f.get(target); } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
