/*
 * Counts crop harvests on the client by pairing a click on a mature plant with a later visible
 * change of that block's state. Clicks come from Fabric attack and use callbacks registered
 * through dynamic proxies in register(), or from tick's polling of the attack and use keys; both
 * paths call onAttack, which uses capture to create pending Samples around the clicked block. tick
 * must run every client tick: monitor detects state changes and commits confirmed samples to
 * FarmerStatsStore, and sampleTarget records mature states under the crosshair in recent, so a
 * click that arrives after the block has already changed can still match. All game access goes
 * through reflection over lists of candidate names, and all observation state is static and is
 * cleared when the world object changes or disappears.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FarmerTracker {

    private FarmerTracker() {}

    /** Welt-Blockposition. */
    private record Pos(int x, int y, int z) {}

    /**
     * Eine Block-Interaktion. Sie gilt als bestätigt, sobald sich ihr Ankerblock
     * (Zentrum bzw. bei hohen Pflanzen dieselbe Säule) sichtbar verändert.
     */
    private static final class Attack {
        /**
         * Shared by every Sample this click created, so confirming it through one anchor block
         * lets all of those samples be committed.
         */
        final Pos center;
        final boolean tall;
        final boolean bothDirections;
        /**
         * Set by capture or monitor once a sample at an anchor position changes; monitor commits
         * an observed sample only if at least one of its attacks has this flag.
         */
        boolean confirmed;
        Attack(Pos center, boolean tall, boolean bothDirections) {
            this.center = center;
            this.tall = tall;
            this.bothDirections = bothDirections;
        }
        /**
         * The center is always an anchor; for tall plants, any block in the same x/z column is
         * too. Example: cane clicked at y=64 accepts y=70 but not y=63, because only vines
         * (bothDirections) accept blocks below the center.
         */
        boolean isAnchor(Pos p) {
            return center.equals(p) || (tall && p.x == center.x && p.z == center.z
                    && (bothDirections || p.y >= center.y));
        }
    }

    /**
     * One watched block: attacks holds each click whose capture area included it, until is the
     * expiry deadline checked by monitor, and observed marks that the block has changed since it
     * was captured.
     */
    private static final class Sample {
        final Pos pos;
        final FarmerType type;
        final Set<Attack> attacks = new HashSet<>();
        long until;
        boolean observed;
        Sample(Pos pos, FarmerType type, long until) {
            this.pos = pos;
            this.type = type;
            this.until = until;
        }
    }

    /**
     * Keyed by position, so each block has at most one sample; capture replaces it when it is
     * already observed or has a different type.
     */
    private static final Map<Pos, Sample> pending = new HashMap<>();
    /** Reife Zustände, die nicht sofort geerntet wurden, aber seit Kurzem sichtbar waren. */
    private record Recent(String state, FarmerType type, long sampledAt) {}
    /**
     * Iteration follows first insertion, because put on an existing key keeps its place; the size
     * trim in tick relies on this to drop the earliest-inserted positions.
     */
    private static final Map<Pos, Recent> recent = new LinkedHashMap<>();
    /**
     * Commit time per position; capture skips a block for 900 ms after it was counted, and tick
     * purges older entries.
     */
    private static final Map<Pos, Long> lastHarvest = new HashMap<>();
    /**
     * Window in which a remembered mature state may stand in for the live state, both in onAttack
     * and in capture.
     */
    private static final long RECENT_MS = 1400L;
    /** Wie lange eine Beobachtung auf eine Blockänderung wartet. */
    private static final long WATCH_MS = 3200L;
    /**
     * These counters only feed the debug summary and the diagnostic lines.
     */
    private static long worldTicks;
    private static long sampledTargets;
    private static long stateFailures;
    private static long rejectedInputs;
    private static long lostNoProfile;
    private static long lastInputLogAt;
    private static long lastNoProfileLogAt;
    private static long lastMissingWorldAt;
    private static long ticksWithoutWorld;
    /**
     * Identity of the world seen in the last tick; onAttack drops callbacks that carry any other
     * world object.
     */
    private static Object lastWorld;
    private static Pos lastCapturePos;
    private static long lastCaptureAt;
    /** Die Umgebung des Blickziels wird höchstens alle 250 ms neu gelesen. */
    private static Pos lastNeighbourhoodCenter;
    private static long lastNeighbourhoodAt;
    private static final long NEIGHBOURHOOD_SAMPLE_MS = 250L;

    // Reflection-Caches je Klasse.
    private static final ClassValue<Map<String, Optional<Field>>> FIELD_CACHE =
            new ClassValue<>() {
                @Override protected Map<String, Optional<Field>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final ClassValue<Map<String, Optional<Method>>> METHOD_CACHE =
            new ClassValue<>() {
                @Override protected Map<String, Optional<Method>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private static boolean registered;
    /**
     * Cached getBlockState method and block position constructor for accessorWorldClass; state()
     * resolves them again whenever the world class changes or clearObservation resets them.
     */
    private static Class<?> accessorWorldClass;
    private static Method blockStateGetter;
    private static Constructor<?> blockPosConstructor;
    private static long callbacks, accepted, observed, committed, fallbacks;
    private static long lastDiagnosticAt, lastErrorAt;
    private static String lastFailure = "";
    private static long lastSummaryAt;
    /**
     * Key states from the previous poll, used to tell a new press from a held key.
     */
    private static boolean prevAttackPressed, prevUsePressed;

    /**
     * Einmalige, fail-safe Hook-Registrierung über die Fabric-API-Events
     * AttackBlockCallback und UseBlockCallback. Alle Klassennamen sind Strings
     * und werden per Reflection geladen.
     */
    public static synchronized void register() {
        // registered is set even when both registrations fail, so a failed hook is not retried on
        // later calls.
        if (registered) return;
        boolean attack = registerCallback(
                "net.fabricmc.fabric.api.event.player.AttackBlockCallback", false);
        boolean use = registerCallback(
                "net.fabricmc.fabric.api.event.player.UseBlockCallback", true);
        registered = true;
        System.out.println("[OPJobTracker/Farmer] Hooks: links=" + attack
                + ", rechts=" + use + ", Tastatur-Fallback=aktiv; Zählung ohne Job-Auszahlungs-Sperre.");
    }

    /**
     * Loads the callback interface, reads its static EVENT field and registers a proxy listener
     * through Event.register; any failure is logged and reported as false.
     */
    private static boolean registerCallback(String name, boolean useAction) {
        try {
            Class<?> iface = Class.forName(name);
            Object event = iface.getField("EVENT").get(null);
            Object listener = Proxy.newProxyInstance(
                    iface.getClassLoader(), new Class<?>[]{iface},
                    (proxy, method, args) -> {
                        // The proxy answers Object methods itself, so the event's listener storage
                        // can print, hash and compare it by identity.
                        if (method.getDeclaringClass() == Object.class) {
                            if (method.getName().equals("toString")) return "OPJobTrackerFarmer";
                            if (method.getName().equals("hashCode"))
                                return System.identityHashCode(proxy);
                            if (method.getName().equals("equals"))
                                return proxy == args[0];
                        }
                        if (method.getName().equals("interact") && args != null) {
                            try {
                                // attack: (player, world, hand, blockPos, direction)
                                // use:    (player, world, hand, blockHitResult)
                                Object world = args.length > 1 ? args[1] : null;
                                // Use callbacks carry a hit result, whose block position is read
                                // by getBlockPos; attack callbacks pass the position directly as
                                // the fourth argument.
                                Object pos = useAction
                                        ? (args.length > 3
                                        ? invokeNoArg(args[3], "getBlockPos", "method_17777")
                                        : null)
                                        : (args.length > 3 ? args[3] : null);
                                if (world != null && pos != null) {
                                    onAttack(world, pos, System.currentTimeMillis());
                                }
                            } catch (Throwable t) {
                                warn("Interaktions-Hook: " + t);
                            }
                        }
                        // Each call, whether interact or not, returns the value
                        // SafeActionResult.pass gives for the method's declared return type.
                        return SafeActionResult.pass(method.getReturnType());
                    });
            Class<?> eventType = Class.forName(
                    "net.fabricmc.fabric.api.event.Event");
            // Checks the type before the reflective register call, so an unexpected implementation
            // fails with a clear message.
            if (!eventType.isInstance(event)) {
                throw new IllegalStateException("Unexpected Fabric Event implementation: "
                        + event.getClass().getName());
            }
            eventType.getMethod("register", Object.class).invoke(event, listener);
            return true;
        } catch (Throwable t) {
            warn("Registrierung von " + name + " fehlgeschlagen: " + t);
            return false;
        }
    }

    /** Client-Tick: verarbeitet Beobachtungen, Tastatureingaben und das Blickziel. */
    public static void tick(Object client) {
        long now = System.currentTimeMillis();
        try {
            FarmerStatsStore.tick();
            // The candidate field names are tried in order; the first readable field wins.
            Object world = client == null ? null : field(client, "level", "world", "clientWorld", "field_1687");
            if (world == null) {
                // The pickup matcher keeps ticking without a world and receives null for it.
                FarmerPickupMatcher.tick(client, null, now);
                // Beobachtungen sind weltgebunden. Ohne Weltkontext wird
                // niemals aus einem älteren/fremden Zustand gutgeschrieben.
                clearObservation();
                lastWorld = null;
                ticksWithoutWorld++;
                if (Boolean.getBoolean("opjobtracker.farmer.debug") && now - lastMissingWorldAt >= 30_000L) {
                    lastMissingWorldAt = now;
                    System.out.println("[OPJobTracker/Farmer] WARTE AUF WELT: Tick aktiv, Client="
                            + (client == null ? "null" : client.getClass().getName())
                            + ", Ticks ohne Welt=" + ticksWithoutWorld);
                }
                return;
            }
            synchronized (FarmerTracker.class) {
                // A new world identity wipes pending samples, remembered states and reflection
                // caches, so nothing captured in one world is ever committed in another.
                if (lastWorld != world) {
                    clearObservation();
                    lastWorld = world;
                }
                ticksWithoutWorld = 0;
                worldTicks++;
                if (worldTicks == 1L) {
                    System.out.println("[OPJobTracker/Farmer] Client-Welt erkannt: "
                            + world.getClass().getName()
                            + ", Farmer-Tick aktiv.");
                }
                // monitor runs before this tick's new input and target sampling, so samples
                // captured now are checked for changes first on the next tick unless capture
                // already saw the change.
                monitor(world, now);
                FarmerPickupMatcher.tick(client, world, now);
                pollInput(client, world, now);
                sampleTarget(client, world, now);
                // Expires remembered mature states after 1400 ms and harvest locks after 900 ms.
                recent.entrySet().removeIf(e -> now - e.getValue().sampledAt() > RECENT_MS);
                lastHarvest.entrySet().removeIf(e -> now - e.getValue() > 900L);
                // A hard size limit: above 180 entries, the earliest-inserted entries are removed
                // until 150 remain, so 200 entries lose 50.
                if (recent.size() > 180) {
                    Iterator<Pos> it = recent.keySet().iterator();
                    while (recent.size() > 150 && it.hasNext()) {
                        it.next();
                        it.remove();
                    }
                }
                if (Boolean.getBoolean("opjobtracker.farmer.debug")
                        && now - lastSummaryAt >= 300_000L) {
                    lastSummaryAt = now;
                    System.out.println("[OPJobTracker/Farmer] LIVE-STATUS: Ticks=" + worldTicks
                            + ", Klicks=" + callbacks
                            + ", Pflanzenklicks=" + accepted
                            + ", Zielpflanzen=" + sampledTargets
                            + ", geänderte Blöcke=" + observed
                            + ", gespeichert=" + committed
                            + ", ohne Profil=" + lostNoProfile
                            + ", Lesefehler=" + stateFailures
                            + ", fremde/ungeeignete Klicks=" + rejectedInputs
                            + ", Tasten-Fallback=" + fallbacks
                            + (lastFailure.isEmpty() ? "" : ", letzter Hinweis=" + lastFailure));
                }
            }
        } catch (Throwable t) {
            warn("Tick: " + t);
        }
    }

    /** Merkt reife Pflanzen im Blickziel und in dessen Umgebung vor. */
    private static void sampleTarget(Object client, Object world, long now) {
        // Nothing is sampled while a screen is open.
        if (field(client, "screen", "currentScreen", "field_1755") != null) return;
        Object hit = field(client, "hitResult", "crosshairTarget", "field_1765");
        Object blockPos = invokeNoArg(hit, "getBlockPos", "method_17777");
        // center is null when the crosshair target yields no readable block position.
        Pos center = pos(blockPos);
        if (center == null) return;
        String state = stateText(world, center);
        FarmerType type = FarmerType.fromStateText(state);
        if (type == null || !type.isMature(state)) return;
        sampledTargets++;
        recent.put(center, new Recent(state, type, now));
        // The target itself is refreshed every tick, but its surroundings are read again only
        // after 250 ms or when the target moves.
        if (center.equals(lastNeighbourhoodCenter)
                && now - lastNeighbourhoodAt < NEIGHBOURHOOD_SAMPLE_MS) return;
        lastNeighbourhoodCenter = center;
        lastNeighbourhoodAt = now;
        // Vines scan 16 blocks up and down, bamboo, sugar cane and kelp scan 2 down and 18 up, and
        // all other types scan the 8 horizontal neighbours on the same layer.
        if (type == FarmerType.VINE) {
            for (int y = -16; y <= 16; y++) {
                if (y != 0) remember(world, new Pos(center.x, center.y + y, center.z), now);
            }
        } else if (type == FarmerType.BAMBOO || type == FarmerType.SUGAR_CANE
                || type == FarmerType.KELP) {
            for (int y = -2; y <= 18; y++) {
                if (y != 0) remember(world, new Pos(center.x, center.y + y, center.z), now);
            }
        } else {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    remember(world, new Pos(center.x + dx, center.y, center.z + dz), now);
                }
            }
        }
    }

    /**
     * Stores only mature states; an immature reading leaves any earlier entry in place.
     */
    private static void remember(Object world, Pos p, long now) {
        String state = stateText(world, p);
        FarmerType type = FarmerType.fromStateText(state);
        if (type != null && type.isMature(state)) recent.put(p, new Recent(state, type, now));
    }

    /**
     * Tastatur-Fallback. Polling erkennt den Tastendruck-Übergang und prüft danach
     * ausschließlich den tatsächlichen Blick des Spielers. Es wird kein Klick
     * gesendet oder verändert.
     */
    private static void pollInput(Object client, Object world, long now) {
        // Resetting the previous key states here means a key still held when the screen closes
        // counts as a new press.
        if (field(client, "screen", "currentScreen", "field_1755") != null) {
            prevAttackPressed = false;
            prevUsePressed = false;
            return;
        }
        Object options = field(client, "options", "field_1690");
        if (options == null) return;
        Object attack = field(options, "keyAttack", "attackKey", "field_1886");
        Object use = field(options, "keyUse", "useKey", "field_1904");
        boolean attackDown = Boolean.TRUE.equals(invokeNoArg(attack, "isDown", "isPressed", "method_1434"));
        boolean useDown = Boolean.TRUE.equals(invokeNoArg(use, "isDown", "isPressed", "method_1434"));
        boolean edge = (attackDown && !prevAttackPressed) || (useDown && !prevUsePressed);
        prevAttackPressed = attackDown;
        prevUsePressed = useDown;
        // Without a held key, the edge has already been recorded and there is nothing else to do.
        if (!attackDown && !useDown) return;
        // Neuer Tastendruck zählt sofort; gehaltene Tasten höchstens alle 300 ms.
        if (!edge && now - lastCaptureAt < 300L) return;
        Object hit = field(client, "hitResult", "crosshairTarget", "field_1765");
        Object blockPos = invokeNoArg(hit, "getBlockPos", "method_17777");
        if (blockPos == null) return;
        // fallbacks counts only polls that onAttack accepted, measured by the change in accepted.
        long before = accepted;
        onAttack(world, blockPos, now);
        if (accepted > before) fallbacks++;
    }

    /**
     * Synchronized on the class, the same lock tick holds around its work, so hook callbacks and
     * polling never touch the shared maps concurrently.
     */
    private static synchronized void onAttack(Object world, Object blockPos, long now) {
        // Counts every call, including ones rejected below.
        callbacks++;
        try {
            Pos center = pos(blockPos);
            if (world == null || center == null) return;
            // Ein Callback kann kurz nach einem Weltwechsel aus der alten Welt
            // noch eintreffen; fremde Blickziele dürfen nie gezählt werden.
            if (lastWorld != null && lastWorld != world) return;
            // Maßgeblich ist der echte Blockzustand am geklickten Block; ein
            // frisch vorgemerkter reifer Zustand dient als Ersatz.
            String current = stateText(world, center);
            FarmerType centerType = FarmerType.fromStateText(current);
            // If the live block is not mature, a fresh remembered entry supplies the type.
            // Example: wheat harvested 300 ms ago reads as air now, but recent still holds its
            // mature state.
            if (centerType == null || !centerType.isMature(current)) {
                Recent last = recent.get(center);
                if (last != null && now - last.sampledAt() <= RECENT_MS) centerType = last.type();
            }
            // Types with a nonnegative matureAge need either a mature live state or a fresh
            // remembered mature state of the same type; types with a negative matureAge pass once
            // they are recognized.
            if (centerType == null
                    || centerType.matureAge >= 0 && !centerType.isMature(current) && !recentMature(center, centerType, now)) {
                rejectedInputs++;
                if (Boolean.getBoolean("opjobtracker.farmer.debug")
                        && now - lastInputLogAt > 8_000L) {
                    lastInputLogAt = now;
                    System.out.println("[OPJobTracker/Farmer] Klick ohne erkennbar reifes Ziel: "
                            + center + ", Weltzustand='" + shorten(current)
                            + "', vorheriger Zustand='"
                            + (recent.containsKey(center)
                                    ? shorten(recent.get(center).state())
                                    : "keiner") + "'");
                }
                return;
            }
            // Kurzes Entprellen verhindert doppelte Handlungszuordnung.
            if (center.equals(lastCapturePos) && now - lastCaptureAt < 85 && pending.containsKey(center)) {
                return;
            }
            // lastCaptureAt is also the reference for pollInput's 300 ms limit on held keys.
            lastCapturePos = center;
            lastCaptureAt = now;
            capture(world, center, centerType, now);
            accepted++;
            if (Boolean.getBoolean("opjobtracker.farmer.debug")
                    && now - lastDiagnosticAt > 5_000L) {
                lastDiagnosticAt = now;
                System.out.println("[OPJobTracker/Farmer] Pflanzenaktion erkannt: "
                        + centerType + " bei " + center
                        + " (aktuell=" + shorten(current) + ", vorgemerkt="
                        + recent.containsKey(center) + ", Beobachtungen="
                        + pending.size() + ")");
            }
        } catch (Throwable t) {
            warn("Capture: " + t);
        }
    }

    /**
     * Limits logged block states to 120 characters.
     */
    private static String shorten(String s) {
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    /** Prüft, ob an der Position kürzlich ein reifer Zustand desselben Typs vorgemerkt wurde. */
    private static boolean recentMature(Pos center, FarmerType type, long now) {
        Recent r = recent.get(center);
        return r != null && r.type() == type && now - r.sampledAt() <= RECENT_MS;
    }

    private static void capture(Object world, Pos center, FarmerType type, long now) {
        boolean multiColumn = type == FarmerType.BAMBOO || type == FarmerType.SUGAR_CANE || type == FarmerType.KELP || type == FarmerType.VINE;
        // Vines get 33 layers, which is 297 block reads; other tall types get 23 layers, which is
        // 207 reads; all other types read just the 3x3 layer of the clicked block.
        int downY = type == FarmerType.VINE ? -16 : (multiColumn ? -4 : 0);
        int upY = type == FarmerType.VINE ? 16 : (multiColumn ? 18 : 0);
        Attack attack = new Attack(center, multiColumn, type == FarmerType.VINE);
        // 3x3-Schicht um den Block; bei Bambus, Zuckerrohr, Seetang und Ranken
        // zusätzlich senkrecht. Jede reife Pflanze darin wird beobachtet.
        for (int y = downY; y <= upY; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Pos p = new Pos(center.x + dx, center.y + y, center.z + dz);
                    String state = stateText(world, p);
                    FarmerType sampledType = FarmerType.fromStateText(state);
                    // An immature or unreadable live state is replaced by a fresh remembered
                    // mature state; otherwise the position is skipped.
                    if (sampledType == null || !sampledType.isMature(state)) {
                        // Sonst zählt nur ein frisch vorgemerkter reifer Zustand.
                        Recent last = recent.get(p);
                        if (last == null || now - last.sampledAt() > RECENT_MS
                                || !last.type().isMature(last.state())) continue;
                        sampledType = last.type();
                    }
                    FarmerType observedType = FarmerType.fromStateText(state);
                    // If the live block no longer matches the sampled type or is no longer mature,
                    // the change has already happened. Example: remembered mature carrots, live
                    // air, so observedType is null and the sample is marked observed at once.
                    boolean harvestedNow = sampledType != observedType || !sampledType.isMature(state);
                    // Kurz nach einer gespeicherten Ernte wird derselbe Block nicht erneut beobachtet.
                    if (lastHarvest.containsKey(p)
                            && now - lastHarvest.get(p).longValue() < 900L) continue;
                    Sample sample = pending.get(p);
                    // Eine bereits verbrauchte oder andersartige Beobachtung wird ersetzt.
                    if (sample == null || sample.type != sampledType || sample.observed) {
                        sample = new Sample(p, sampledType, now + WATCH_MS);
                        pending.put(p, sample);
                    }
                    // Each new click on the area pushes the deadline back to WATCH_MS from now.
                    sample.until = Math.max(sample.until, now + WATCH_MS);
                    sample.attacks.add(attack);
                    if (harvestedNow) {
                        sample.observed = true;
                        observed++;
                        if (attack.isAnchor(p)) attack.confirmed = true;
                    }
                }
            }
        }
    }

    /**
     * Works in two passes: the first drops expired samples and marks changed blocks, and the
     * second commits observed samples that have a confirmed attack.
     */
    private static void monitor(Object world, long now) {
        for (Iterator<Map.Entry<Pos, Sample>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Sample sample = it.next().getValue();
            // Expired samples are removed even if they were observed, so an observed sample
            // without a confirmed attack is lost after WATCH_MS.
            if (now > sample.until) {
                it.remove();
                continue;
            }
            if (sample.observed) continue;
            String current = stateText(world, sample.pos);
            // An empty text means the read failed, and a failed read is never taken as a change.
            if (current.isEmpty()) continue;
            FarmerType currentType = FarmerType.fromStateText(current);
            // For types with a negative matureAge, only a change of the recognized type counts as
            // a change.
            boolean changed = currentType != sample.type
                    || (sample.type.matureAge >= 0 && !sample.type.isMature(current));
            if (changed) {
                sample.observed = true;
                observed++;
                for (Attack attack : sample.attacks) if (attack.isAnchor(sample.pos)) attack.confirmed = true;
            }
        }
        for (Iterator<Map.Entry<Pos, Sample>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Sample sample = it.next().getValue();
            if (sample.observed) {
                // Gezählt wird nur, wenn mindestens eine zugehörige Handlung bestätigt ist.
                boolean confirmed = false;
                for (Attack attack : sample.attacks) if (attack.confirmed) { confirmed = true; break; }
                // Unconfirmed observed samples stay pending until they expire, so a later click
                // that confirms one of their anchors can still commit them.
                if (!confirmed) continue;
                // Without a current profile the harvest is counted as lost and the sample is still
                // removed below, so it is never committed later.
                if (TrackerEngine.current() == null) {
                    lostNoProfile++;
                    if (now - lastNoProfileLogAt > 5_000L) {
                        lastNoProfileLogAt = now;
                        warn("Farmer-Ernte erkannt, aber noch kein Spielerprofil geladen (UUID fehlt)");
                    }
                } else {
                    FarmerStatsStore.add(sample.type, 1L, now);
                    FarmerPickupMatcher.onHarvest(sample.type, now);
                    committed++;
                    // Recording the harvest time and forgetting the remembered mature state stop
                    // capture from watching this block again right after the commit.
                    lastHarvest.put(sample.pos, now);
                    recent.remove(sample.pos);
                    if (Boolean.getBoolean("opjobtracker.farmer.debug")
                            && (committed <= 3 || committed % 25 == 0)) {
                        System.out.println("[OPJobTracker/Farmer] ERNTE gespeichert: "
                                + sample.type + ", gesamt seit Start=" + committed);
                    }
                }
                it.remove();
            }
        }
    }

    /**
     * Besides the observation maps, this resets the world accessor cache so the next state read
     * resolves the getter again.
     */
    private static void clearObservation() {
        pending.clear();
        recent.clear();
        lastHarvest.clear();
        lastCapturePos = null;
        lastCaptureAt = 0;
        prevAttackPressed = false;
        prevUsePressed = false;
        accessorWorldClass = null;
        blockStateGetter = null;
        blockPosConstructor = null;
        lastNeighbourhoodCenter = null;
        lastNeighbourhoodAt = 0;
    }

    /**
     * Returns an empty string when the state cannot be read, and counts that as a read failure.
     */
    private static String stateText(Object world, Pos p) {
        Object state = state(world, p);
        if (state == null) {
            stateFailures++;
            return "";
        }
        String value = String.valueOf(state);
        // Die toString-Ausgabe enthält nicht immer einen erkennbaren Blocknamen
        // oder das age-Property; beides wird bei Bedarf ergänzt.
        if (FarmerType.fromStateText(value) == null) {
            Object block = invokeNoArg(state, "getBlock", "method_26204");
            if (block != null) value = block + " " + value;
        }
        // The age property is looked up by name among the state's entries and appended in the form
        // age=value.
        if (!value.contains("age=") && !value.contains("age:")) {
            Object entries = invokeNoArg(state, "getEntries", "method_11656");
            if (entries instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    Object prop = e.getKey();
                    if ("age".equals(String.valueOf(invokeNoArg(prop, "getName", "method_11899")))) {
                        value += " age=" + e.getValue();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Finds a public one-argument getBlockState method whose parameter type has an (int, int, int)
     * constructor, and caches both per world class.
     */
    private static Object state(Object world, Pos p) {
        try {
            if (world == null) return null;
            Class<?> type = world.getClass();
            if (type != accessorWorldClass) {
                accessorWorldClass = type;
                blockStateGetter = null;
                blockPosConstructor = null;
                for (Method method : type.getMethods()) {
                    if ((method.getName().equals("getBlockState") || method.getName().equals("method_8320"))
                            && method.getParameterCount() == 1) {
                        try {
                            Constructor<?> ctor = method.getParameterTypes()[0].getConstructor(int.class, int.class, int.class);
                            method.setAccessible(true);
                            blockStateGetter = method;
                            blockPosConstructor = ctor;
                            break;
                        } catch (ReflectiveOperationException ignored) {
                        }
                    }
                }
                // Warns only when the world class changes, because the lookup runs only then.
                if (blockStateGetter == null) warn("Welt-BlockState-Getter fehlt: " + type.getName());
            }
            if (blockStateGetter == null) return null;
            // A new position object is built for each read.
            return blockStateGetter.invoke(world, blockPosConstructor.newInstance(p.x, p.y, p.z));
        } catch (Throwable t) {
            warn("BlockState-Lesezugriff: " + t);
            return null;
        }
    }

    /**
     * Returns null if any of the three coordinates cannot be read as a number.
     */
    private static Pos pos(Object blockPos) {
        if (blockPos == null) return null;
        Integer x = intNoArg(blockPos, "getX", "method_10263");
        Integer y = intNoArg(blockPos, "getY", "method_10264");
        Integer z = intNoArg(blockPos, "getZ", "method_10260");
        return x == null || y == null || z == null ? null : new Pos(x, y, z);
    }

    private static Integer intNoArg(Object target, String... names) {
        return invokeNoArg(target, names) instanceof Number number ? number.intValue() : null;
    }

    /**
     * Tries public no-argument methods under each name in turn and returns the first successful
     * result, so a method that returns null gives the same result as a missing method.
     */
    private static Object invokeNoArg(Object target, String... names) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        Map<String, Optional<Method>> methods = METHOD_CACHE.get(type);
        for (String name : names) {
            Optional<Method> method = methods.computeIfAbsent(name, n -> {
                try {
                    Method m = type.getMethod(n);
                    m.setAccessible(true);
                    return Optional.of(m);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return Optional.empty();
                }
            });
            if (method.isPresent()) {
                try {
                    return method.get().invoke(target);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Nächsten Namen versuchen.
                }
            }
        }
        return null;
    }

    /**
     * Searches the class and then its superclasses for a declared field of each name, so private
     * fields are found; the first field that can be read is returned.
     */
    private static Object field(Object target, String... names) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        Map<String, Optional<Field>> fields = FIELD_CACHE.get(type);
        for (String name : names) {
            Optional<Field> field = fields.computeIfAbsent(name, n -> {
                for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                    try {
                        Field f = current.getDeclaredField(n);
                        f.setAccessible(true);
                        return Optional.of(f);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Oberklassen durchsuchen.
                    }
                }
                return Optional.empty();
            });
            if (field.isPresent()) {
                try {
                    return field.get().get(target);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Nächsten Namen versuchen.
                }
            }
        }
        return null;
    }

    /**
     * lastFailure is always updated, but output is limited to one message every 20 seconds;
     * messages in between survive only as lastFailure in the debug summary.
     */
    private static void warn(String message) {
        lastFailure = message;
        long now = System.currentTimeMillis();
        if (now - lastErrorAt < 20_000L) return;
        lastErrorAt = now;
        System.err.println("[OPJobTracker/Farmer] " + message);
    }
}
