/*
 * Watches the entities the player attacks on the client and tries to credit each Jaeger job payout
 * to one of them. initialize registers reflective proxies on Fabric attack, client-tick and
 * entity-unload events, which feed onAttack, onTick and onUnload. Each watched entity gets a
 * Watch, which finish later moves into recentlyFinished. onHunterPayout matches a payout to a
 * single eligible candidate at once; otherwise it queues a PendingReward that resolvePending
 * settles once candidates and rewards pair up one to one. Interaction hitboxes get a species label
 * from the model stems of nearby item displays. All state is static, held in plain collections
 * without locking.
 */
package de.selrenia.opjobtracker;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Local diagnostic probe that watches attacked entities, detects ModelEngine-like item-display
 * body parts near custom hitboxes and matches Jaeger payouts to recently attacked entities.
 * Decisions are written to a local log file when diagnostic logging is enabled.
 */
public final class MobProbe {
    /**
     * A live watch is finished as EXPIRED_ALIVE by onTick once this many milliseconds have passed
     * since its last hit. Every new hit resets that clock.
     */
    private static final long WATCH_MS = 20_000L;
    /**
     * Only feeds the recent_hit flag in the line that finish logs; matching decisions use the
     * reward windows instead.
     */
    private static final long RECENT_HIT_MS = 10_000L;
    /**
     * Default window between an entity's last hit and a payout for that entity to count as a
     * candidate. It also limits which finished watches are kept in recentlyFinished.
     */
    private static final long REWARD_MATCH_MS = 4_500L;
    /**
     * Cap on live watches. At the cap, onAttack finishes the watch with the earliest firstHit as
     * CAPACITY, and sweep capture stops adding neighbours.
     */
    private static final int MAX_WATCHED = 192;
    /**
     * Bound on recentlyFinished; when it is exceeded, the oldest finished watches are dropped from
     * the front.
     */
    private static final int MAX_RECENT = 192;
    /**
     * Before each write, record moves a log larger than this to mob_probe.previous.log, replacing
     * any earlier copy, and starts a fresh file.
     */
    private static final long MAX_LOG_BYTES = 1_000_000L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS");

    /**
     * Keyed by object identity, so each entity object gets its own watch even if two objects
     * compare equal. Entries are removed only by finish.
     */
    private static final IdentityHashMap<Object, Watch> watched = new IdentityHashMap<>();
    /**
     * Finished watches that can still receive a payout, in the order they finished.
     * eligibleCandidates prunes entries whose reward window has passed, and a world change clears
     * the whole deque.
     */
    private static final ArrayDeque<Watch> recentlyFinished = new ArrayDeque<>();
    /**
     * Per-class cache of public no-argument methods by name, filled lazily by invoke. Names that
     * fail to resolve are not cached and are looked up again on the next call.
     */
    private static final Map<Class<?>, Map<String, Method>> methods = new HashMap<>();
    private static final Path LOG = Paths.get("config", "opjobtracker", "mob_probe.log");
    /**
     * Read once when the class loads: either the JVM system property or the marker file turns on
     * record. Without either, record writes nothing.
     */
    private static final boolean DIAGNOSTIC_LOGGING = Boolean.getBoolean("opjobtracker.mobprobe.log")
            || Files.isRegularFile(Paths.get("config", "opjobtracker", "mob_probe.logging"));

    /**
     * Kill counts for the current profile session, keyed as "CUSTOM:label" or "VANILLA:label" and
     * kept in first-seen order. ensureTallySession clears them.
     */
    private static final Map<String, Integer> sessionKillsPerMob = new LinkedHashMap<>();
    private static int sessionCustomKills;
    private static int sessionVanillaKills;
    private static int sessionUnassignedRewards;
    private static UUID tallyProfile;
    /**
     * Starts at Long.MIN_VALUE, so the first call to ensureTallySession always sees a change and
     * resets. That holds even with no profile, because then the session start reads as -1.
     */
    private static long tallySessionStart = Long.MIN_VALUE;

    /**
     * An identical payout that arrives within this many milliseconds of a counted match, with no
     * new candidate, is logged as a repeat and not counted as unassigned.
     */
    private static final long REPEATED_REWARD_MS = 200L;
    /**
     * expirePending gives up on a batch once this long has passed since the last pending payout,
     * or once the oldest pending payout is older than the maximum age.
     */
    private static final long BATCH_WAIT_MS = 3_600L;
    /**
     * Maximum age of the oldest pending payout before the batch is dropped. It rises to 20 seconds
     * when every pending candidate is an Enderman.
     */
    private static final long BATCH_MAX_AGE_MS = 12_000L;
    /**
     * Safety cap on queued payouts. A payout arriving at the cap is counted as unassigned and not
     * queued.
     */
    private static final int MAX_PENDING_REWARDS = 256;
    /**
     * Largest allowed spread between the earliest and latest lastHit among the candidates of one
     * batch. Example: hits at 1000 ms and 8000 ms span 7000 ms, so the batch keeps waiting.
     */
    private static final long BATCH_ATTACK_SPAN_MS = 6_500L;
    /**
     * Most new sweep neighbours added per hit. The Enderman limit below applies when the directly
     * hit entity is an Enderman.
     */
    private static final int MAX_SWEEP_NEIGHBORS = 8;
    private static final int MAX_ENDERMAN_SWEEP_NEIGHBORS = 96;
    /**
     * For Endermen this replaces both the default reward window and the batch attack span.
     */
    private static final long ENDERMAN_REWARD_MATCH_MS = 12_000L;

    /**
     * Resets the session tallies whenever the active profile or its session start differs from
     * what was last seen. onHunterPayout calls it first, so the counters always belong to the
     * session being credited. Example: switching to another profile clears the per-mob counts and
     * all three totals before the next payout is counted.
     */
    private static void ensureTallySession() {
        ProfileData data = TrackerEngine.current();
        UUID uuid = data == null ? null : data.uuid;
        long sessionStart = data == null ? -1L : data.sessionStartedAt;
        if (!Objects.equals(uuid, tallyProfile) || sessionStart != tallySessionStart) {
            sessionKillsPerMob.clear();
            sessionCustomKills = 0;
            sessionVanillaKills = 0;
            sessionUnassignedRewards = 0;
            tallyProfile = uuid;
            tallySessionStart = sessionStart;
        }
    }

    /** A Jaeger payout waiting to be matched to its candidate entities. */
    private static final class PendingReward {
        /**
         * The payout as received. Its money, xp and level are compared for equality in
         * resolvePending and remembered after a batch match.
         */
        final JobPayout payout;
        /**
         * Arrival time of the payout. In expirePending, the first entry's value measures the age
         * of the whole batch.
         */
        final long at;
        /**
         * Candidates eligible when the payout arrived. resolvePending pools these across all
         * pending rewards, skipping those already matched.
         */
        final ArrayList<Watch> candidates;
        final long attackSequence;

        PendingReward(JobPayout payout, long at, List<Watch> candidates, long attackSequence) {
            this.payout = payout;
            this.at = at;
            // Copied so that later changes to the caller's list cannot alter the candidates stored
            // with this reward.
            this.candidates = new ArrayList<>(candidates);
            this.attackSequence = attackSequence;
        }
    }
    /**
     * Pending payouts in arrival order. The first entry sets the batch age, the last supplies the
     * values kept for repeat detection, and any match, expiry or world change clears the whole
     * list.
     */
    private static final ArrayList<PendingReward> pendingRewards = new ArrayList<>();
    /**
     * Time of the most recent queued payout. Both the 3.6 second quiet period and the 1.2 second
     * grace for surplus candidates in resolvePending are measured from it.
     */
    private static long lastPendingPayoutAt;
    /**
     * Incremented once per attack that passes the filters in onAttack, and stamped on every watch
     * created or refreshed by that attack.
     */
    private static long attackSerial;
    /**
     * True only right after a payout was counted as a kill. Together with the three values below,
     * it lets onHunterPayout drop an identical payout that follows within REPEATED_REWARD_MS.
     */
    private static boolean lastRewardWasMatched;
    private static long lastMatchedRewardAt;
    private static double lastMatchedMoney;
    private static double lastMatchedXp;
    private static int lastMatchedLevel;
    /**
     * The last world seen by an attack or tick, compared by identity. When it changes, every watch
     * is finished as WORLD_CHANGED.
     */
    private static Object observedWorld;
    /**
     * Counts client ticks; onTick does its work only on every fourth one.
     */
    private static int tick;
    private static boolean initialized;
    private static boolean enabled;

    private MobProbe() {}

    /**
     * Runs its body only once. The probe stays enabled unless the system property is "false" or
     * the disable marker file exists. When disabled, no hooks are installed, so attacks, ticks and
     * unloads never reach the probe, and onHunterPayout returns immediately.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        enabled = !"false".equalsIgnoreCase(System.getProperty("opjobtracker.mobprobe", "true"));
        if (Files.exists(Paths.get("config", "opjobtracker", "mob_probe.disabled"))) enabled = false;
        if (!enabled) {
            System.out.println("[OPJobTracker/MobProbe] Deaktiviert (mob_probe.disabled oder JVM-Option).");
            return;
        }

        // Installs the three hooks one after another and reports true or false for each in the
        // status line. A failed hook is logged as HOOK_FAILED, and the other hooks are still
        // tried.
        String status = "MobProbe 1.0.8; attack=" + hook("net.fabricmc.fabric.api.event.player.AttackEntityCallback", "EVENT",
                "net.fabricmc.fabric.api.event.player.AttackEntityCallback", "attack") +
                ", tick=" + hook("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents", "END_CLIENT_TICK",
                "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents$EndTick", "tick") +
                ", unload=" + hook("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents", "ENTITY_UNLOAD",
                "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents$Unload", "unload");
        record("START", status);
        System.out.println("[OPJobTracker/MobProbe] " + status + (DIAGNOSTIC_LOGGING ? "; Diagnose-Log aktiviert" : "; Diagnose-Log aus"));
    }

    /**
     * Resolves the event holder and the listener interface by name without initializing them,
     * reads the static event field, and registers a dynamic proxy through Event.register. For the
     * attack hook, the proxy must return the PASS constant of interact's return type, so that
     * other listeners and normal attack handling go ahead. Tick and unload listeners get a null
     * result. Any failure leaves that hook uninstalled and returns false.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean hook(String hostName, String field, String interfaceName, String kind) {
        try {
            ClassLoader loader = MobProbe.class.getClassLoader();
            Class host = Class.forName(hostName, false, loader);
            Class iface = Class.forName(interfaceName, false, loader);
            if (!iface.isInterface()) throw new IllegalStateException("Not an interface: " + interfaceName);
            Object event = host.getField(field).get(null);
            Object resolvedPass = null;
            if (kind.equals("attack")) {
                Method interact = Arrays.stream(iface.getMethods())
                        .filter(candidate -> candidate.getName().equals("interact")).findFirst().orElseThrow();
                try {
                    // PASS is read from the return type of the interact method instead of a fixed
                    // class. If it cannot be found, the attack hook is not installed at all,
                    // because returning a wrong value would change how attacks are handled.
                    resolvedPass = interact.getReturnType().getField("PASS").get(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot resolve PASS; attack hook not installed", e);
                }
                if (resolvedPass == null) throw new IllegalStateException("PASS is null");
            }
            final Object pass = resolvedPass;
            // toString, hashCode and equals are answered inside the proxy, so that the event
            // system can store and compare the listener without calling the probe handlers.
            Object proxy = Proxy.newProxyInstance(loader, new Class[]{iface}, (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("toString")) return "OPJobTrackerMobProbe(" + kind + ")";
                    if (method.getName().equals("hashCode")) return System.identityHashCode(p);
                    if (method.getName().equals("equals")) return p == args[0];
                }
                try {
                    switch (kind) {
                        // The attack callback passes the player first, the world second and the
                        // attacked entity fourth. onAttack receives them reordered as target,
                        // world, player.
                        case "attack" -> { if (args != null && args.length >= 4) onAttack(args[3], args[1], args[0]); return pass; }
                        case "tick" -> { if (args != null && args.length > 0) onTick(args[0]); return pass; }
                        case "unload" -> { if (args != null && args.length > 0) onUnload(args[0]); return pass; }
                        default -> { return pass; }
                    }
                } catch (Throwable second) { warnOnce(kind, second); return pass; }
            });
            Class eventClass = Class.forName("net.fabricmc.fabric.api.event.Event", false, loader);
            if (!eventClass.isInstance(event)) throw new IllegalStateException("Unexpected Event implementation: " + event.getClass().getName());
            eventClass.getMethod("register", Object.class).invoke(event, proxy);
            return true;
        } catch (Throwable t) {
            record("HOOK_FAILED", kind + " " + t.getClass().getSimpleName() + ": " + safe(t.getMessage()));
            return false;
        }
    }

    /**
     * Keys made of phase plus exception class name, so each distinct error is logged only once per
     * run.
     */
    private static final Set<String> warned = new HashSet<>();
    /**
     * Model stems whose display parts have already been dumped. The dump happens on the first
     * sighting of a stem, or always in verbose mode.
     */
    private static final Set<String> documentedModels = new HashSet<>();
    private static final boolean VERBOSE = Boolean.getBoolean("opjobtracker.mobprobe.verbose");
    /**
     * Fingerprints of unresolved display samples already logged, capped at 64 so this set cannot
     * grow without limit.
     */
    private static final Set<String> rawModelSamples = new HashSet<>();

    private static void warnOnce(String phase, Throwable t) {
        if (warned.add(phase + t.getClass().getName())) record("ERROR", phase + " " + t.getClass().getSimpleName() + " " + safe(t.getMessage()));
    }

    /**
     * Skips players, found by class name or type, and targets already dead or at zero health.
     * Otherwise it either refreshes an existing watch or creates a new one with a full identity
     * line. Each accepted attack bumps attackSerial and then checks nearby entities as sweep
     * targets.
     */
    private static void onAttack(Object target, Object world, Object player) {
        if (target == null || world == null) return;
        String className = target.getClass().getName();
        if (className.contains("Player") || className.contains("player")) return;
        String type = safe(invoke(target, "getType", "method_5864"));
        if (type.toLowerCase(Locale.ROOT).contains("player")) return;
        Boolean alive = bool(invoke(target, "isAlive", "method_5805"));
        Double health = number(invoke(target, "getHealth", "method_6032"));
        if (Boolean.FALSE.equals(alive) || (health != null && health <= 0.0)) {
            // Attacks on entities that are already dead are logged but not watched.
            record("POST_MORTEM_ATTACK_IGNORED", "type=" + type + " entity_id=" + safe(invoke(target, "getId", "method_5628")));
            return;
        }
        long now = System.currentTimeMillis();
        attackSerial++;
        // On a world change, every watch is finished as WORLD_CHANGED, which finish keeps out of
        // recentlyFinished. Both queues are then cleared, so hits from the old world cannot be
        // matched to a payout in the new one.
        if (observedWorld != null && observedWorld != world) {
            for (Watch old : new ArrayList<>(watched.values())) finish(old, "WORLD_CHANGED", now);
            recentlyFinished.clear();
            pendingRewards.clear();
        }
        observedWorld = world;
        // A repeated hit moves lastHit forward, which restarts both the expiry clock and the
        // reward window for this entity.
        Watch existing = watched.get(target);
        if (existing != null) {
            existing.hits++;
            existing.lastHit = now;
            existing.attackSequence = attackSerial;
            // A later direct hit proves this entity was targeted again; it is no longer sweep-only.
            existing.sweepCandidate = false;
            captureSweepNeighbors(target, world, player, now);
            return;
        }
        // Eviction finishes the watch as CAPACITY. Unlike WORLD_CHANGED and EXPIRED_ALIVE, that
        // reason still lets a recently hit entity enter recentlyFinished and receive a payout.
        if (watched.size() >= MAX_WATCHED) {
            Watch oldest = watched.values().stream().min(Comparator.comparingLong(w -> w.firstHit)).orElse(null);
            if (oldest != null) finish(oldest, "CAPACITY", now);
        }
        String name = text(invoke(target, "getName", "method_5477"));
        String display = text(invoke(target, "getDisplayName", "method_5476"));
        String custom = text(invoke(target, "getCustomName", "method_5797"));
        String uuid = safe(invoke(target, "getUUID", "getUuid", "method_5667"));
        String entityId = safe(invoke(target, "getId", "method_5628"));
        // The catalog label is taken from the first non-blank of custom name, name and display
        // name. Example: a custom name "Wilder Löwe" normalizes to "wilderlowe", which contains
        // "lowe", so the label is Löwe.
        String identity = "catalog=" + safe(catalog(!custom.isBlank() ? custom : !name.isBlank() ? name : display)) +
                " name=" + safe(name) + " custom=" + safe(custom) + " display=" + safe(display) +
                " type=" + type + " class=" + safe(className) + " uuid=" + uuid + " entity_id=" + entityId;
        Watch watch = new Watch(target, world, now, identity);
        watch.attackSequence = attackSerial;
        // The alive and health readings become the baseline that onTick compares against to detect
        // a change from alive to not alive.
        watch.lastAlive = bool(invoke(target, "isAlive", "method_5805"));
        watch.lastHealth = number(invoke(target, "getHealth", "method_6032"));
        watched.put(target, watch);
        record("ATTACK", identity + " hp=" + safe(watch.lastHealth) + " alive=" + safe(watch.lastAlive));
        // Interaction entities are treated as custom hitboxes, and nearby item displays are
        // inspected to find which model belongs to them.
        if (type.toLowerCase(Locale.ROOT).contains("interaction") || className.endsWith(".Interaction")) {
            diagnoseInteraction(target, world, watch);
        }

        // Runs for new watches; the existing-watch branch above makes the same call, so every
        // accepted hit is checked for sweep neighbours.
        captureSweepNeighbors(target, world, player, now);
    }

    /** With a sword in hand, watches living neighbours of the hit entity as possible sweep targets. */
    private static void captureSweepNeighbors(Object target, Object world, Object player, long now) {
        // Only sword swings can hit several entities at once, so without a sword no neighbours are
        // considered.
        if (!isSwordHeld(player)) return;
        // The target's bounding box is grown by two blocks in every direction before querying
        // entities inside it.
        Object inflated = expandBox(invoke(target, "getBoundingBox", "method_5829"), 2.0);
        if (inflated == null) return;
        Object raw = nearbyEntities(world, target, inflated);
        if (!(raw instanceof Iterable<?> entities)) return;
        int added = 0;
        int alreadyWatched = 0;
        int ignoredHelpers = 0;
        int limit = isEndermanEntity(target) ? MAX_ENDERMAN_SWEEP_NEIGHBORS : MAX_SWEEP_NEIGHBORS;
        StringBuilder ids = new StringBuilder();
        for (Object candidate : entities) {
            if (candidate == null || candidate == target) continue;
            String candidateType = safe(invoke(candidate, "getType", "method_5864")).toLowerCase(Locale.ROOT);
            // Players and helper entities such as displays, items, orbs, armor stands, effect
            // clouds and any type whose id contains bat are skipped by substring match on type.
            // They are counted only for the log.
            if (candidate.getClass().getName().toLowerCase(Locale.ROOT).contains("player") || candidateType.contains("player")
                    || candidateType.contains("bat") || candidateType.contains("display") || candidateType.contains("area_effect_cloud")
                    || candidateType.contains("experience_orb")
                    || candidateType.contains("item") || candidateType.contains("armor_stand")) {
                ignoredHelpers++;
                continue;
            }
            boolean interaction = isInteraction(candidate);
            Double health = number(invoke(candidate, "getHealth", "method_6032"));
            // Ordinary neighbours need a known positive health and must not report themselves as
            // dead. Interaction entities are kept whatever their health reads.
            if (!interaction && (health == null || health <= 0.0 || Boolean.FALSE.equals(bool(invoke(candidate, "isAlive", "method_5805"))))) continue;
            Watch existing = watched.get(candidate);
            if (existing != null) {
                // Refresh sweep-only evidence; entities hit directly are left untouched.
                if (existing.sweepCandidate && !existing.hunterRewardMatched) {
                    existing.sweepAt = now;
                    existing.lastHit = now;
                }
                alreadyWatched++;
                continue;
            }
            // Stops adding once the per-hit limit or the global watch cap is reached. Neighbours
            // after that point are neither added nor counted.
            if (added >= limit || watched.size() >= MAX_WATCHED) break;
            String name = text(invoke(candidate, "getName", "method_5477"));
            String identity = "catalog=UNKNOWN name=" + safe(name) + " type=" + candidateType + " entity_id=" + entityIdOf(candidate) + " source=SWEEP_NEARBY";
            Watch sweep = new Watch(candidate, world, now, identity);
            sweep.sweepCandidate = true;
            sweep.hits = 0;
            sweep.sweepAt = now;
            sweep.attackSequence = attackSerial;
            sweep.lastHealth = health;
            sweep.lastAlive = bool(invoke(candidate, "isAlive", "method_5805"));
            if (interaction) {
                diagnoseInteraction(candidate, world, sweep);
                // An Interaction only counts as a sweep target when its model proxy resolves.
                if ("UNKNOWN".equals(sweep.proxyCatalog)) continue;
            }
            watched.put(candidate, sweep);
            added++;
            // The target list stops growing at about 180 characters, so very large sweeps log only
            // the first few ids.
            if (ids.length() < 180) { if (ids.length() > 0) ids.append(','); ids.append(entityIdOf(candidate)).append(':').append(interaction ? sweep.proxyCatalog : name); }
        }
        if (added > 0) {
            record("SWEEP_NEARBY_CANDIDATES", "primary_id=" + entityIdOf(target) + " possible_targets=" + added +
                    " already_watched=" + alreadyWatched + " ignored_helpers=" + ignoredHelpers + " targets=" + ids + " evidence=PROXIMITY_ONLY own_kill=NOT_PROVEN");
        }
    }

    /**
     * Reads the translation key of the held item, falls back to the stack's key and then to the
     * item's string form, and looks for sword or schwert in it. safe returns "?" for null, so "?"
     * marks a lookup that found nothing.
     */
    private static boolean isSwordHeld(Object player) {
        Object stack = invoke(player, "getMainHandItem", "getMainHandStack", "method_5998");
        if (stack == null) return false;
        Object item = invoke(stack, "getItem", "method_7909");
        String key = safe(invoke(item, "getDescriptionId", "getTranslationKey"));
        if (key.equals("?")) key = safe(invoke(stack, "getDescriptionId", "getTranslationKey"));
        if (key.equals("?")) key = safe(item);
        return key.toLowerCase(Locale.ROOT).contains("sword") || key.toLowerCase(Locale.ROOT).contains("schwert");
    }

    /**
     * Logs the hitbox's context, then gathers up to 32 item displays within 3.5 blocks and groups
     * them by model stem. Only displays whose entity id is below the hitbox id by at most 64 are
     * grouped. The winning group needs at least two parts and has the highest closest id, and it
     * sets proxyModel and proxyCatalog on the watch. Example: hitbox 500 with nm_tiger displays
     * 498 and 497 becomes Tiger, while a display 420 counts as distant and 505 as future.
     */
    private static void diagnoseInteraction(Object target, Object world, Watch watch) {
        Object vehicle = invoke(target, "getVehicle", "method_5854");
        Object passengers = invoke(target, "getPassengers", "method_5865");
        Object tags = invoke(target, "getTags", "getScoreboardTags", "method_5781");
        record("PROXY_CONTEXT", "type=" + safe(invoke(target, "getType", "method_5864")) +
                " uuid=" + safe(invoke(target, "getUUID", "getUuid", "method_5667")) +
                " entity_id=" + safe(invoke(target, "getId", "method_5628")) +
                " pos=" + coords(target) + " tags=" + safe(tags) +
                " vehicle=" + compactEntity(vehicle) + " passengers=" + compactPassengers(passengers));
        try {
            Object box = expandBox(invoke(target, "getBoundingBox", "method_5829"), 3.5);
            if (box == null) { record("PROXY_NEARBY", "unavailable: bounding box or expansion API"); return; }
            Object nearby = nearbyEntities(world, target, box);
            if (!(nearby instanceof Iterable<?> list)) { record("PROXY_NEARBY", "unavailable: world entity query API"); return; }
            ArrayList<Object> items = new ArrayList<>(24);
            ArrayList<Object> interactions = new ArrayList<>(3);
            for (Object item : list) {
                // Players are skipped before classification, so nothing about them enters the
                // diagnostic output.
                if (item == null || item == target || item.getClass().getName().toLowerCase(Locale.ROOT).contains("player")) continue;
                if (isItemDisplay(item)) { if (items.size() < 32) items.add(item); }
                else if (interactions.size() < 3) interactions.add(item);
            }
            int targetId = entityIdOf(target);
            LinkedHashMap<String, ModelGroup> groups = new LinkedHashMap<>();
            int cosmeticParts = 0;
            int nonModelParts = 0;
            int unrelatedModelParts = 0;
            int futureModelParts = 0;
            int farModelParts = 0;
            ArrayList<String> rawModels = new ArrayList<>(4);
            for (Object item : items) {
                String model = modelOf(item);
                // Cosmetic models are counted and excluded first, so pets and hats standing near a
                // hitbox never compete as body parts.
                if (isCosmeticModel(model)) { cosmeticParts++; continue; }
                String stem = modelStem(model);
                if (stem.isEmpty()) {
                    nonModelParts++;
                    // Keep a few structural samples of displays without a usable model id.
                    if (rawModels.size() < 4) rawModels.add(rawModelSummary(item, model));
                    continue;
                }
                // Stems outside the nm_ family are counted for diagnostics.
                if (!stem.startsWith("nm_")) unrelatedModelParts++;
                int displayId = entityIdOf(item);
                // Body parts are treated as spawned shortly before their hitbox and so carry lower
                // entity ids. Parts with a negative id, meaning none was found, or a higher id
                // land in futureModelParts.
                if (targetId >= 0 && displayId >= 0 && displayId < targetId) {
                    // Parts spawned long before the hitbox are not grouped with it.
                    if (targetId - displayId > 64) { farModelParts++; continue; }
                    ModelGroup group = groups.computeIfAbsent(stem, ModelGroup::new);
                    group.count++;
                    group.closestId = Math.max(group.closestId, displayId);
                    if (group.samples.size() < 14) group.samples.add(item);
                } else {
                    futureModelParts++;
                }
            }
            ModelGroup best = null;
            // Groups with a single part are ignored. On equal closest ids the group inserted first
            // wins, because the comparison is strict.
            for (ModelGroup group : groups.values()) if (group.count >= 2 && (best == null || group.closestId > best.closestId)) best = group;
            String resolvedCatalog = "UNKNOWN";
            boolean documentedThisRun = false;
            // proxyModel is set even when the catalog stays UNKNOWN. The watch then counts as
            // custom, resolvePending waits on it, and a single match logs it as an unlisted model.
            if (best != null) {
                String family = modelCatalog(best.stem);
                watch.proxyModel = best.stem;
                watch.proxyCatalog = family;
                // add returns true only the first time a stem is seen, which limits the display
                // dump below to new models.
                documentedThisRun = documentedModels.add(best.stem);
                if (!family.equals("UNKNOWN")) {
                    resolvedCatalog = family;
                    record("PROXY_MODEL_CANDIDATE", "catalog=" + family + " model=" + best.stem +
                            " body_parts=" + best.count + " hitbox_id=" + targetId + " nearest_model_id=" + best.closestId +
                            " source=MODEL_ID_HEURISTIC mapping=" + (VERIFIED_MODELS.contains(best.stem) ? "LOG_CONFIRMED" : "NAME_INFERRED") +
                            " own_kill=NOT_PROVEN");
                } else {
                    record("PROXY_MODEL_DISCOVERED", "model=" + best.stem + " hitbox_id=" + targetId +
                            " body_parts=" + best.count + " classification=UNMAPPED own_kill=NOT_PROVEN");
                }
            }
            if (best == null) {
                record("PROXY_MODEL_UNRESOLVED", "hitbox_id=" + targetId + " groups=" + groups.size() +
                        " unknown_item_models=" + nonModelParts + " future_models=" + futureModelParts +
                        " distant_models=" + farModelParts + " other_modelengine_stems=" + unrelatedModelParts + " own_kill=NOT_PROVEN");
                String sample = rawModels.toString();
                // The fingerprint drops each sample's leading entity id, so the same structure
                // seen at different ids is logged only once.
                String fingerprint = rawModels.stream().map(value -> value.substring(value.indexOf(':') + 1)).toList().toString();
                if (!rawModels.isEmpty() && rawModelSamples.size() < 64 && rawModelSamples.add(fingerprint))
                    record("PROXY_UNRESOLVED_RAW", "hitbox_id=" + targetId + " samples=" + sample);
                if (!groups.isEmpty()) {
                    StringBuilder models = new StringBuilder();
                    for (ModelGroup group : groups.values()) {
                        if (models.length() > 0) models.append(',');
                        models.append(group.stem).append(':').append(group.count);
                        if (models.length() > 120) break;
                    }
                    record("PROXY_WEAK_MODELS", "hitbox_id=" + targetId + " models=" + models);
                }
            }
            record("PROXY_FILTER", "hitbox_id=" + targetId + " catalog=" + resolvedCatalog + " cosmetic_parts_ignored=" + cosmeticParts +
                    " non_model_parts=" + nonModelParts + " scanned_displays=" + items.size());
            // Dumps the first three sample parts on the first sighting of a stem, or all up to
            // fourteen in verbose mode.
            if (best != null && (documentedThisRun || VERBOSE)) {
                int part = 0;
                for (Object item : best.samples) {
                    if (!VERBOSE && part >= 3) break;
                    part++;
                    record("PROXY_DISPLAY", "index=" + part + " " + compactEntity(item) + " " + displayItemInfo(item));
                }
            }
        } catch (Throwable t) { warnOnce("proxy_nearby", t); }
    }

    /**
     * One candidate model near a hitbox: how many parts share the stem, the highest entity id
     * among them, and up to fourteen parts kept for the diagnostic dump.
     */
    private static final class ModelGroup {
        final String stem; int count; int closestId = -1;
        final ArrayList<Object> samples = new ArrayList<>(14);
        ModelGroup(String stem) { this.stem = stem; }
    }

    /**
     * Returns -1 when no numeric id can be read, and callers treat negative ids as unknown.
     */
    private static int entityIdOf(Object entity) { return invoke(entity, "getId", "method_5628") instanceof Number n ? n.intValue() : -1; }

    /**
     * Reads the item model component of the stack a display shows and lowercases it. It returns an
     * empty string when there is no stack or no model.
     */
    private static String modelOf(Object item) {
        Object stack = displayedStack(item);
        Object model = stack == null ? null : readComponent(stack, "ITEM_MODEL");
        return model == null ? "" : safe(model).toLowerCase(Locale.ROOT);
    }

    /**
     * Takes the text between the namespace prefix and the first slash. Example: a model id under
     * that namespace ending in nm_tiger/head gives nm_tiger. Ids without the prefix, blank stems
     * and cosmetic stems all give an empty string.
     */
    private static String modelStem(String model) {
        if (model == null || !model.startsWith("modelengine:")) return "";
        int slash = model.indexOf('/');
        String stem = slash >= 0 ? model.substring("modelengine:".length(), slash) : model.substring("modelengine:".length());
        return stem.isBlank() || isCosmeticStem(stem) ? "" : stem;
    }

    /**
     * Blank stems count as cosmetic, so any caller that skips cosmetics also skips them.
     */
    private static boolean isCosmeticStem(String stem) {
        if (stem == null || stem.isBlank()) return true;
        String value = stem.toLowerCase(Locale.ROOT);
        return value.equals("baby_yoda") || value.equals("internal_fire") || value.startsWith("pet_")
                || value.startsWith("nm_pet_") || value.startsWith("cosmetic_") || value.startsWith("nm_cosmetic_")
                || value.startsWith("internal_") || value.startsWith("furniture_") || value.startsWith("hats_")
                || value.startsWith("hat_") || value.startsWith("mount_") || value.endsWith("_pet") || value.contains("_cosmetic") || value.contains("_pet_");
    }

    /**
     * Uses the unfiltered stem, so cosmetic parts are counted apart from parts that have no usable
     * model at all.
     */
    private static boolean isCosmeticModel(String model) {
        return model != null && model.startsWith("modelengine:") && isCosmeticStem(modelStemRaw(model));
    }

    /**
     * The same extraction as modelStem, without the cosmetic and blank filtering.
     */
    private static String modelStemRaw(String model) {
        if (model == null || !model.startsWith("modelengine:")) return "";
        int slash = model.indexOf('/');
        return slash >= 0 ? model.substring("modelengine:".length(), slash) : model.substring("modelengine:".length());
    }

    /** Short structural diagnostic for a display without a usable model id. */
    private static String rawModelSummary(Object item, String model) {
        // Starts with the entity id and a colon. diagnoseInteraction strips that id when it builds
        // the dedup fingerprint.
        StringBuilder sample = new StringBuilder();
        sample.append(entityIdOf(item)).append(':');
        sample.append(model.isBlank() ? "no_item_model" : safe(model));
        // Only a display without an item model is examined further, recording whether a stack
        // exists, its item and any custom model data.
        if (model.isBlank()) {
            Object stack = displayedStack(item);
            if (stack == null) sample.append("/no_stack");
            else {
                Object customModelData = readComponent(stack, "CUSTOM_MODEL_DATA");
                sample.append("/item=").append(safe(invoke(stack, "getItem", "method_7909")));
                if (customModelData != null) sample.append("/cmd=").append(safe(customModelData));
            }
        }
        return sample.toString();
    }

    /** Model stems whose catalog mapping is reported as LOG_CONFIRMED. */
    private static final Set<String> VERIFIED_MODELS = Set.of("nm_lionness", "nm_alligator", "nm_lion", "nm_tiger", "nm_hippo",
            "nm_lion_baby", "nm_tiger_baby", "nm_hippo_baby", "nm_squirrel_gray", "nm_elephant");

    /**
     * Lowercases the stem, turns hyphens into underscores, strips one known prefix and joins a few
     * two-word names. The first underscore token becomes the family and the rest are suffix
     * tokens. Example: nm_tiger_baby becomes family tiger with a baby token, giving Tigerbaby.
     * nm_squirrel_gray gives Graues Eichhörnchen. Unknown families and pet or cosmetic names give
     * UNKNOWN.
     */
    private static String modelCatalog(String stem) {
        if (stem == null || stem.isBlank() || isCosmeticStem(stem)) return "UNKNOWN";
        String id = stem.toLowerCase(Locale.ROOT).replace('-', '_');
        for (String prefix : new String[]{"nm_", "mob_", "model_", "animal_", "creature_"}) if (id.startsWith(prefix)) { id = id.substring(prefix.length()); break; }
        // Joining these names keeps them in the first token, so wild_boar_baby is read as family
        // wildboar and not as family wild.
        if (id.startsWith("wild_boar")) id = "wildboar" + id.substring("wild_boar".length());
        if (id.startsWith("sea_horse")) id = "seahorse" + id.substring("sea_horse".length());
        if (id.startsWith("hippo_potamus")) id = "hippopotamus" + id.substring("hippo_potamus".length());
        if (id.startsWith("pet_") || id.endsWith("_pet") || id.contains("_cosmetic")) return "UNKNOWN";
        String normalized = id.replace('-', '_');
        String[] parts = normalized.split("_");
        String family = parts[0];
        // The suffix keeps its leading underscore. hasToken's split then yields an empty first
        // token, which matches no tag.
        String suffix = normalized.substring(family.length());
        boolean baby = hasToken(suffix, "baby", "young", "juvenile", "kid", "cub");
        return switch (family) {
            // Baby tokens are checked before sex or colour tokens, so a stem carrying both baby
            // and female resolves to the baby label.
            case "boar", "wildboar", "wildschwein" -> baby ? "Wildschwein Baby" : hasToken(suffix, "male", "boar", "maennlich", "mannlich") ? "Wildschwein männlich" : hasToken(suffix, "female", "sow", "weiblich") ? "Wildschwein weiblich" : "Wildschwein (Variante unbekannt)";
            case "squirrel", "eichhoernchen", "eichhornchen" -> hasToken(suffix, "gray", "grey", "grau") ? "Graues Eichhörnchen" : hasToken(suffix, "red", "rot") ? "Rotes Eichhörnchen" : "Eichhörnchen (Variante unbekannt)";
            case "deer", "stag", "doe", "hirsch" -> baby ? "Hirschbaby" : family.equals("doe") || hasToken(suffix, "female", "doe", "cow", "hind", "kuh") ? "Hirschkuh" : family.equals("stag") || hasToken(suffix, "male", "stag", "buck") ? "Hirsch" : "Hirsch (Variante unbekannt)";
            case "eagle", "adler" -> baby ? "Adler (jung)" : hasToken(suffix, "brown", "braun") ? "Adler (braun)" : "Adler (Variante unbekannt)";
            case "lion", "loewe" -> baby ? "Löwenbaby" : "Löwe";
            case "lionness", "loewin", "lioness" -> "Löwin";
            case "tiger" -> baby ? "Tigerbaby" : "Tiger";
            case "rabbit", "hare", "bunny", "hase" -> hasToken(suffix, "gray", "grey", "grau") ? "Hase (grau)" : hasToken(suffix, "black", "schwarz") ? "Hase (schwarz)" : hasToken(suffix, "white", "weiss", "weis") ? "Hase (weiß)" : "Hase (Variante unbekannt)";
            case "penguin", "pinguin" -> "Pinguin";
            case "alligator" -> "Alligator";
            case "owl", "eule" -> "Eule";
            case "seahorse", "seepferdchen" -> hasToken(suffix, "blue", "blau") ? "Seepferdchen (blau)" : hasToken(suffix, "green", "gruen", "grun") ? "Seepferdchen (grün)" : hasToken(suffix, "red", "rot") ? "Seepferdchen (rot)" : "Seepferdchen (Variante unbekannt)";
            case "budgie", "parakeet", "sittich", "budgerigar" -> hasToken(suffix, "yellow", "gelb") ? "Sittich (gelb)" : hasToken(suffix, "sky", "lightblue", "light", "himmelblau", "cyan") ? "Sittich (himmelblau)" : hasToken(suffix, "green", "gruen", "grun") ? "Sittich (grün gepunktet)" : hasToken(suffix, "blue", "blau") ? "Sittich (blau gepunktet)" : "Sittich (Variante unbekannt)";
            case "elephant", "elefant" -> baby ? "Elefantenbaby" : "Elefant";
            case "hippopotamus", "hippo", "nilpferd" -> baby ? "Nilpferdbaby" : "Nilpferd";
            case "mole", "maulwurf" -> "Maulwurf";
            case "cassowary", "kasuar" -> baby ? "Kasuar (Baby)" : "Kasuar";
            default -> "UNKNOWN";
        };
    }

    /**
     * Matches whole underscore-separated tokens, not substrings. Example: the suffix _gray_male
     * splits into "", gray and male, so gray matches but ray does not.
     */
    private static boolean hasToken(String suffix, String... tokens) {
        if (suffix == null || suffix.isEmpty()) return false;
        for (String part : suffix.split("_")) for (String token : tokens) if (part.equals(token)) return true;
        return false;
    }

    /**
     * Recognises Interaction entities by class name suffix or by the type text.
     */
    private static boolean isInteraction(Object entity) {
        return entity != null && (entity.getClass().getName().endsWith(".Interaction") ||
                safe(invoke(entity, "getType", "method_5864")).toLowerCase(Locale.ROOT).contains("interaction"));
    }

    /**
     * Recognises item display entities by class name or by the type text.
     */
    private static boolean isItemDisplay(Object entity) {
        String name = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("itemdisplay") || name.contains("item_display") ||
                safe(invoke(entity, "getType", "method_5864")).toLowerCase(Locale.ROOT).contains("item_display");
    }

    /**
     * Tries the display's render state first and then the stack reference at slot index zero. It
     * returns null when neither path gives a stack.
     */
    private static Object displayedStack(Object display) {
        Object state = invoke(display, "itemRenderState", "getData", "method_49782");
        Object stack = invoke(state, "itemStack", "getItemStack", "comp_1322");
        if (stack != null) return stack;
        Object ref = invokeOne(display, 0, "getSlot", "getStackReference", "method_32318");
        return invoke(ref, "get", "method_32327");
    }

    /**
     * Builds a one-line summary of the displayed stack's item, name and data components for the
     * PROXY_DISPLAY log. Components that cannot be read show as "?".
     */
    private static String displayItemInfo(Object display) {
        Object stack = displayedStack(display);
        if (stack == null) return "stack=unavailable";
        String item = safe(invoke(stack, "getItem", "method_7909"));
        String displayedName = text(invoke(stack, "getHoverName", "getName", "method_7964"));
        Object model = readComponent(stack, "ITEM_MODEL");
        Object customModelData = readComponent(stack, "CUSTOM_MODEL_DATA");
        Object customData = readComponent(stack, "CUSTOM_DATA");
        Object customName = readComponent(stack, "CUSTOM_NAME");
        Object itemName = readComponent(stack, "ITEM_NAME");
        return "stack_item=" + item + " stack_name=" + safe(displayedName) + " item_model=" + safe(model) +
                " custom_model_data=" + safe(customModelData) + " custom_data_present=" + (customData != null) +
                " custom_name=" + safe(textComponent(customName)) + " item_name=" + safe(textComponent(itemName));
    }

    private static String textComponent(Object component) { return component == null ? "" : text(component); }

    /**
     * Caches component type constants by field name; missingDataTypes records names whose lookup
     * failed, so that each failed name is resolved only once.
     */
    private static final Map<String, Object> dataTypes = new HashMap<>();
    private static final Set<String> missingDataTypes = new HashSet<>();
    /**
     * Looks up the named constant on the data components class once, then calls the stack's
     * one-argument get with it. Any reflective or runtime failure marks the name as missing and
     * returns null.
     */
    private static Object readComponent(Object stack, String fieldName) {
        try {
            Object type = dataTypes.get(fieldName);
            if (type == null) {
                if (missingDataTypes.contains(fieldName)) return null;
                type = Class.forName("net.minecraft.core.component.DataComponents", false, MobProbe.class.getClassLoader()).getField(fieldName).get(null);
                if (type == null) { missingDataTypes.add(fieldName); return null; }
                dataTypes.put(fieldName, type);
            }
            return invokeOne(stack, type, "get", "method_57824");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            missingDataTypes.add(fieldName);
            return null;
        }
    }

    /**
     * Calls the first public one-parameter method, trying the names in order, whose parameter
     * accepts the argument. An int parameter also accepts an Integer. A failing call moves on to
     * the next match, and null comes back if none succeeds or if either input is null.
     */
    private static Object invokeOne(Object target, Object argument, String... names) {
        if (target == null || argument == null) return null;
        for (String name : names) for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
            Class<?> p = method.getParameterTypes()[0];
            if (p.isInstance(argument) || (p == int.class && argument instanceof Integer)) {
                try { return method.invoke(target, argument); } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
        return null;
    }

    /**
     * Formats the entity position as "x,y,z", with "?" for any coordinate that cannot be read.
     */
    private static String coords(Object entity) {
        Object x = invoke(entity, "getX", "method_23317"), y = invoke(entity, "getY", "method_23318"), z = invoke(entity, "getZ", "method_23321");
        return safe(x) + "," + safe(y) + "," + safe(z);
    }

    /**
     * Players are replaced by a placeholder, so no player names end up in the log.
     */
    private static String compactEntity(Object entity) {
        if (entity == null) return "?";
        if (entity.getClass().getName().toLowerCase(Locale.ROOT).contains("player")) return "[player omitted]";
        return "type=" + safe(invoke(entity, "getType", "method_5864")) + " name=" + safe(text(invoke(entity, "getName", "method_5477"))) +
                " custom=" + safe(text(invoke(entity, "getCustomName", "method_5797"))) + " entity_id=" + safe(invoke(entity, "getId", "method_5628"));
    }

    /**
     * Lists at most four passengers; anything that is not iterable is shown as "?".
     */
    private static String compactPassengers(Object value) {
        if (value instanceof Iterable<?> passengers) {
            StringBuilder out = new StringBuilder();
            int count = 0;
            for (Object passenger : passengers) {
                if (count > 0) out.append(",");
                out.append(compactEntity(passenger));
                if (++count >= 4) break;
            }
            return out.toString();
        }
        return "?";
    }

    /**
     * Tries the box's grow method in either its one-argument or its three-argument form with the
     * same amount on every axis. It returns null if neither form works.
     */
    private static Object expandBox(Object box, double amount) {
        if (box == null) return null;
        for (Method method : box.getClass().getMethods()) {
            if (!method.getName().equals("inflate") && !method.getName().equals("expand") && !method.getName().equals("method_1009")) continue;
            try {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == double.class) return method.invoke(box, amount);
                if (method.getParameterCount() == 3 && Arrays.equals(method.getParameterTypes(), new Class<?>[]{double.class, double.class, double.class}))
                    return method.invoke(box, amount, amount, amount);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    /**
     * Looks for a three-parameter entity query taking an excluded entity, a box and a Predicate,
     * and passes a predicate that accepts everything. The raw result is returned, and callers
     * check for Iterable themselves.
     */
    private static Object nearbyEntities(Object world, Object target, Object box) {
        if (world == null) return null;
        for (Method method : world.getClass().getMethods()) {
            if (!method.getName().equals("getEntities") && !method.getName().equals("getOtherEntities") && !method.getName().equals("method_8333")) continue;
            if (method.getParameterCount() != 3) continue;
            Class<?>[] p = method.getParameterTypes();
            if (!p[0].isInstance(target) || !p[1].isInstance(box) || !Predicate.class.isAssignableFrom(p[2])) continue;
            try { return method.invoke(world, target, box, (Predicate<Object>) entity -> true); } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    private static void onTick(Object client) {
        // Work runs only on every fourth client tick to keep the reflective checks cheap.
        if (++tick % 4 != 0) return;
        long now = System.currentTimeMillis();
        // Pending payouts are expired before the empty check, so they still time out when nothing
        // is being watched.
        expirePending(now);
        if (watched.isEmpty()) return;
        // Reads the client's world from a public field if there is one, otherwise from a getter of
        // the same names.
        Object world = fieldOrGetter(client, "world", "level", "field_1687");
        if (world != null && observedWorld != null && world != observedWorld) {
            // A dimension transfer can make entities temporarily unresolvable. Treat it as a
            // world transition, not as a killing blow. Also prevent pre-transfer hits from later
            // being matched to a reward in the new dimension.
            for (Watch old : new ArrayList<>(watched.values())) finish(old, "WORLD_CHANGED", System.currentTimeMillis());
            recentlyFinished.clear();
            pendingRewards.clear();
        }
        if (world != null) observedWorld = world;
        if (watched.isEmpty()) return;
        // now is read again because finishing old watches and logging may have taken time.
        now = System.currentTimeMillis();
        for (Watch watch : new ArrayList<>(watched.values())) {
            // A missing world or a watch from another world finishes that watch as WORLD_CHANGED,
            // which never makes it a reward candidate.
            if (world == null || watch.world != world) { finish(watch, "WORLD_CHANGED", now); continue; }
            Boolean dead = bool(invoke(watch.entity, "isDead", "method_29504"));
            Boolean alive = bool(invoke(watch.entity, "isAlive", "method_5805"));
            Double health = number(invoke(watch.entity, "getHealth", "method_6032"));
            // A health drop on a sweep-only neighbour is remembered as evidence that the sweep
            // reached it.
            if (watch.sweepCandidate && health != null && watch.lastHealth != null && health < watch.lastHealth) watch.sweepDamageObserved = true;
            // Checks run in a fixed order: a death signal first, then a change from alive to not
            // alive, then expiry. The first that applies sets the finish reason.
            if (Boolean.TRUE.equals(dead) || (health != null && health <= 0.0)) { finish(watch, "DEATH_SIGNAL", now); continue; }
            // Only a change away from alive counts. A watch whose last reading was already not
            // alive is skipped here and can expire later.
            if (Boolean.FALSE.equals(alive) && !Boolean.FALSE.equals(watch.lastAlive)) { finish(watch, "NO_LONGER_ALIVE_UNCONFIRMED", now); continue; }
            if (now - watch.lastHit >= WATCH_MS) { finish(watch, "EXPIRED_ALIVE", now); continue; }
            // The baseline is updated only for watches that survived every check this tick.
            watch.lastAlive = alive;
            watch.lastHealth = health;
        }
        resolvePending(now);
    }

    /**
     * An unload of a watched entity finishes it. With a dead flag or zero health the reason is
     * DEATH_SIGNAL_AT_UNLOAD, otherwise UNLOAD_UNCONFIRMED. Pending payouts are resolved right
     * after, since the new finish may complete a batch.
     */
    private static void onUnload(Object entity) {
        Watch watch = watched.get(entity);
        if (watch == null) return;
        long now = System.currentTimeMillis();
        Boolean dead = bool(invoke(entity, "isDead", "method_29504"));
        Double health = number(invoke(entity, "getHealth", "method_6032"));
        finish(watch, Boolean.TRUE.equals(dead) || (health != null && health <= 0.0) ? "DEATH_SIGNAL_AT_UNLOAD" : "UNLOAD_UNCONFIRMED", now);
        resolvePending(now);
    }

    private static void finish(Watch watch, String reason, long now) {
        // remove returns null for a watch that is already finished, which keeps each watch from
        // being finished and logged twice.
        if (watched.remove(watch.entity) == null) return;
        watch.finishedAs = reason;
        // For a sweep-only watch, both DEATH_SIGNAL and DEATH_SIGNAL_AT_UNLOAD mark the death as
        // observed.
        if (watch.sweepCandidate && reason.startsWith("DEATH_SIGNAL")) watch.sweepDeathObserved = true;
        // Only unmatched watches finished inside their reward window go to recentlyFinished. World
        // changes and expiry never qualify.
        if (!watch.hunterRewardMatched && !"WORLD_CHANGED".equals(reason) && !"EXPIRED_ALIVE".equals(reason) && now - watch.lastHit <= rewardWindow(watch)) {
            recentlyFinished.addLast(watch);
            while (recentlyFinished.size() > MAX_RECENT) recentlyFinished.removeFirst();
        }
        Object removalReason = invoke(watch.entity, "getRemovalReason", "method_35049");
        Object removed = invoke(watch.entity, "isDead", "method_29504");
        Object alive = invoke(watch.entity, "isAlive", "method_5805");
        Object health = invoke(watch.entity, "getHealth", "method_6032");
        record(reason, watch.identity + " proxy_model=" + (watch.proxyModel.isEmpty() ? "?" : watch.proxyModel) +
                " proxy_catalog=" + watch.proxyCatalog + " hits=" + watch.hits + " ms_since_hit=" + (now - watch.lastHit) +
                " reason=" + safe(removalReason) + " dead=" + safe(removed) + " alive=" + safe(alive) + " hp=" + safe(health) +
                " recent_hit=" + (now - watch.lastHit <= RECENT_HIT_MS) + " own_kill=NOT_PROVEN");
    }

    /**
     * Counts one kill for the given species and returns the session suffix for the log line, so
     * each match must call it exactly once. Example: a second CUSTOM Tiger gives
     * session_species_kills=2, and session_custom goes up by one.
     */
    private static String appendSessionCount(String classification, String label) {
        String key = classification + ":" + label;
        int perMob = sessionKillsPerMob.merge(key, 1, Integer::sum);
        if ("CUSTOM".equals(classification)) sessionCustomKills++; else sessionVanillaKills++;
        return " session_total=" + (sessionCustomKills + sessionVanillaKills) + " session_custom=" + sessionCustomKills +
                " session_vanilla=" + sessionVanillaKills + " session_unassigned_rewards=" + sessionUnassignedRewards +
                " session_species_kills=" + perMob + " session_species=" + safe(label);
    }

    /**
     * Villagers get a fixed label. Other entities use their name, or the type text when the name
     * is blank.
     */
    private static String vanillaLabel(Watch watch) {
        String type = safe(invoke(watch.entity, "getType", "method_5864")).toLowerCase(Locale.ROOT);
        String className = watch.entity.getClass().getName().toLowerCase(Locale.ROOT);
        if (type.equals("entity.minecraft.villager") || type.equals("minecraft:villager") || className.endsWith(".villager")) return "Dorfbewohner";
        // Prefer the entity's name and fall back to its type.
        String displayName = text(invoke(watch.entity, "getName", "method_5477"));
        return displayName.isBlank() ? safe(invoke(watch.entity, "getType", "method_5864")) : displayName;
    }

    /**
     * Exact comparison of money, xp and level. resolvePending uses it to find rewards it cannot
     * tell apart.
     */
    private static boolean payoutEquals(JobPayout left, JobPayout right) {
        return Double.compare(left.money(), right.money()) == 0 && Double.compare(left.xp(), right.xp()) == 0 && left.level() == right.level();
    }

    /**
     * Always reports the default window, even for Enderman candidates that are matched with the
     * longer one.
     */
    private static String rewardLabel(JobPayout payout) {
        return "money=" + payout.money() + " xp=" + payout.xp() + " level=" + payout.level() + " age_window_ms=" + REWARD_MATCH_MS;
    }

    /**
     * Endermen get the longer window; every other entity uses the default.
     */
    private static long rewardWindow(Watch watch) { return isEndermanEntity(watch.entity) ? ENDERMAN_REWARD_MATCH_MS : REWARD_MATCH_MS; }

    /**
     * Recognises Endermen by the type text or by the class name suffix.
     */
    private static boolean isEndermanEntity(Object entity) {
        if (entity == null) return false;
        String type = safe(invoke(entity, "getType", "method_5864")).toLowerCase(Locale.ROOT);
        return type.equals("entity.minecraft.enderman") || type.equals("minecraft:enderman") ||
                entity.getClass().getName().endsWith(".EnderMan") || entity.getClass().getName().endsWith(".Enderman");
    }

    /**
     * True only when the list is not empty and every watch in it is an Enderman.
     */
    private static boolean allSameEnderman(Iterable<Watch> watches) {
        boolean any = false;
        for (Watch watch : watches) {
            if (!isEndermanEntity(watch.entity)) return false;
            any = true;
        }
        return any;
    }

    /**
     * True only when every pending reward has candidates and all of them are Endermen.
     * expirePending then allows a batch age of 20 seconds.
     */
    private static boolean allPendingAreEndermen() {
        boolean any = false;
        for (PendingReward reward : pendingRewards) {
            if (reward.candidates.isEmpty()) return false;
            for (Watch watch : reward.candidates) {
                if (!isEndermanEntity(watch.entity)) return false;
                any = true;
            }
        }
        return any;
    }

    /** Sweep-only candidates need a death signal, or a resolved proxy unload within the window. */
    private static boolean sweepEligible(Watch watch, long now) {
        // Watches created by a direct hit are always eligible; only sweep-only watches need the
        // extra evidence.
        if (!watch.sweepCandidate) return true;
        if (watch.sweepDeathObserved || watch.finishedAs.startsWith("DEATH_SIGNAL")) return true;
        // Without a death signal, accept a resolved Interaction proxy that unloaded within the
        // reward window of the sweep.
        return isInteraction(watch.entity) && !"UNKNOWN".equals(watch.proxyCatalog) &&
                "UNLOAD_UNCONFIRMED".equals(watch.finishedAs) && now - watch.sweepAt <= rewardWindow(watch);
    }

    /**
     * Drops finished watches whose window has passed, then gathers eligible live watches first and
     * finished ones after. finish removes a watch from watched before queuing it, so no watch
     * appears twice.
     */
    private static ArrayList<Watch> eligibleCandidates(long now) {
        recentlyFinished.removeIf(watch -> now - watch.lastHit > rewardWindow(watch));
        ArrayList<Watch> candidates = new ArrayList<>();
        for (Watch watch : watched.values()) if (canBeRewarded(watch, now)) candidates.add(watch);
        for (Watch watch : recentlyFinished) if (canBeRewarded(watch, now)) candidates.add(watch);
        return candidates;
    }

    /**
     * A watch qualifies only for the profile that was active when it was created, only once, and
     * only within its reward window. The now >= lastHit check rejects clock jumps backwards.
     * Sweep-only Interaction watches also need a resolved catalog. Direct hits on types containing
     * bat qualify only with a proxy model or a death signal.
     */
    private static boolean canBeRewarded(Watch watch, long now) {
        ProfileData data = TrackerEngine.current();
        UUID current = data == null ? null : data.uuid;
        return Objects.equals(watch.ownerProfile, current) && !watch.hunterRewardMatched && now >= watch.lastHit &&
                now - watch.lastHit <= rewardWindow(watch) &&
                (watch.sweepCandidate
                        ? (!"UNKNOWN".equals(watch.proxyCatalog) || !isInteraction(watch.entity))
                        : (!watch.proxyModel.isEmpty() || !safe(invoke(watch.entity, "getType", "method_5864")).toLowerCase(Locale.ROOT).contains("bat") || watch.finishedAs.startsWith("DEATH_SIGNAL")));
    }

    /**
     * Used for batches with identical rewards. There, every candidate must show a death signal or
     * a qualifying unload of an Interaction proxy.
     */
    private static boolean hasPhysicalFinishEvidence(Watch watch, long now) {
        if (watch.sweepDeathObserved || watch.finishedAs.startsWith("DEATH_SIGNAL")) return true;
        // Without a death signal, an unload of a resolved Interaction proxy after the sweep and
        // within the reward window counts as evidence.
        return isInteraction(watch.entity) && !"UNKNOWN".equals(watch.proxyCatalog) &&
                "UNLOAD_UNCONFIRMED".equals(watch.finishedAs) && now >= watch.sweepAt && now - watch.lastHit <= rewardWindow(watch);
    }

    /**
     * Tries to resolve the batch first. If rewards remain, it waits while payouts are still
     * arriving within 3.6 seconds and the oldest is younger than the maximum age. Example: payouts
     * at 0 and 1000 ms, checked at 4700 ms, have been quiet for 3700 ms, so both are logged as
     * unassigned and dropped.
     */
    private static void expirePending(long now) {
        if (pendingRewards.isEmpty()) return;
        resolvePending(now);
        if (pendingRewards.isEmpty()) return;
        long maxAge = allPendingAreEndermen() ? 20_000L : BATCH_MAX_AGE_MS;
        if (now - lastPendingPayoutAt < BATCH_WAIT_MS && now - pendingRewards.get(0).at < maxAge) return;
        StringBuilder ids = new StringBuilder();
        IdentityHashMap<Watch, Boolean> candidates = new IdentityHashMap<>();
        for (PendingReward reward : pendingRewards) for (Watch watch : reward.candidates) candidates.put(watch, Boolean.TRUE);
        for (Watch watch : candidates.keySet()) {
            if (ids.length() > 0) ids.append(',');
            // The target list is cut off at about 220 characters; the candidate count still covers
            // all of them.
            if (ids.length() > 220) break;
            ids.append(entityIdOf(watch.entity)).append(':')
                    .append(watch.proxyModel.isEmpty() ? vanillaLabel(watch) : watch.proxyCatalog)
                    .append(watch.sweepCandidate ? "/sweep" : "/direct");
        }
        int rewards = pendingRewards.size();
        sessionUnassignedRewards += rewards;
        record("JAEGER_SWEEP_BATCH_UNRESOLVED", "rewards=" + rewards + " candidates=" + candidates.size() +
                " targets=" + ids + " reason=INSUFFICIENT_ENTITY_EVIDENCE_OR_REWARD_COUNT session_unassigned_rewards=" + sessionUnassignedRewards);
        pendingRewards.clear();
    }

    /**
     * Settles all pending payouts together only when the candidates pair up one to one with the
     * rewards. Surplus candidates are narrowed to those with physical finish evidence, or for
     * Endermen to the earliest hits. It then checks sweep eligibility, resolved models, the spread
     * of hit times and equal rewards. Any failed check returns early and leaves the batch for a
     * later call.
     */
    private static void resolvePending(long now) {
        if (pendingRewards.isEmpty()) return;
        IdentityHashMap<Watch, Boolean> candidateSet = new IdentityHashMap<>();
        for (PendingReward reward : pendingRewards) for (Watch watch : reward.candidates)
            if (!watch.hunterRewardMatched) candidateSet.put(watch, Boolean.TRUE);

        boolean filteredAlivePool = false;
        // The candidate pool must contain exactly one entity per pending reward.
        if (candidateSet.size() == pendingRewards.size()) {
            // Normal case: every candidate belongs to exactly one payout.
        } else if (candidateSet.size() < pendingRewards.size() || now - lastPendingPayoutAt < 1_200L) {
            return;
        } else {
            // Too many candidates: keep only those with physical finish evidence.
            IdentityHashMap<Watch, Boolean> filtered = new IdentityHashMap<>();
            for (Watch candidate : candidateSet.keySet()) {
                boolean physicalEvidence = candidate.sweepDeathObserved || candidate.finishedAs.startsWith("DEATH_SIGNAL") ||
                        (isInteraction(candidate.entity) && "UNLOAD_UNCONFIRMED".equals(candidate.finishedAs) && !"UNKNOWN".equals(candidate.proxyCatalog));
                if (physicalEvidence) filtered.put(candidate, Boolean.TRUE);
            }
            if (filtered.size() == pendingRewards.size()) {
                candidateSet = filtered;
                filteredAlivePool = true;
            } else if (filtered.size() >= pendingRewards.size() && allSameEnderman(candidateSet.keySet())) {
                // For Endermen only, take the earliest-hit candidates, one per reward.
                ArrayList<Watch> selected = new ArrayList<>(filtered.keySet());
                selected.sort(Comparator.comparingLong((Watch watch) -> watch.lastHit).thenComparingInt(watch -> entityIdOf(watch.entity)));
                IdentityHashMap<Watch, Boolean> exactCount = new IdentityHashMap<>();
                for (int i = 0; i < pendingRewards.size(); i++) exactCount.put(selected.get(i), Boolean.TRUE);
                candidateSet = exactCount;
                filteredAlivePool = true;
            } else {
                return;
            }
        }
        // An empty pool can occur when every reward arrived with no candidates; nothing can be
        // matched then.
        if (candidateSet.size() < 1) return;

        long earliest = Long.MAX_VALUE;
        long latest = Long.MIN_VALUE;
        for (Watch candidate : candidateSet.keySet()) {
            earliest = Math.min(earliest, candidate.lastHit);
            latest = Math.max(latest, candidate.lastHit);
            // A single candidate that is not yet eligible, or whose model is missing or unmapped,
            // makes the whole batch wait.
            if (!sweepEligible(candidate, now)) return;
            // Wait while an Interaction proxy has no resolved model or an unmapped one.
            if (candidate.proxyModel.isBlank() && isInteraction(candidate.entity)) return;
            if (!candidate.proxyModel.isBlank() && "UNKNOWN".equals(candidate.proxyCatalog)) return;
        }
        long span = latest - earliest;
        // Example: two candidates hit 7 seconds apart exceed the 6.5 second span, so the batch
        // waits until expirePending drops it. For Endermen the limit is 12 seconds.
        if (span > (allSameEnderman(candidateSet.keySet()) ? ENDERMAN_REWARD_MATCH_MS : BATCH_ATTACK_SPAN_MS)) return;

        // An unfiltered pool with a single candidate is settled only for an eligible sweep-only
        // watch. That is the case onHunterPayout queued while waiting for a sweep death.
        if (!filteredAlivePool && candidateSet.size() < 2) {
            Watch single = candidateSet.size() == 1 ? candidateSet.keySet().iterator().next() : null;
            if (single == null || !single.sweepCandidate || !sweepEligible(single, now)) return;
        }

        // Equal rewards are resolved only after physical death evidence arrives.
        boolean ambiguous = false;
        // Any two rewards with equal money, xp and level make the batch ambiguous, because the
        // payouts alone cannot tell which entity each one belongs to.
        for (int i = 1; i < pendingRewards.size() && !ambiguous; i++)
            for (int j = 0; j < i; j++) if (payoutEquals(pendingRewards.get(i).payout, pendingRewards.get(j).payout)) { ambiguous = true; break; }
        if (ambiguous) {
            for (Watch candidate : candidateSet.keySet()) if (!hasPhysicalFinishEvidence(candidate, now)) return;
        }

        // Candidates are ordered by last hit and then entity id for logging only. Individual
        // rewards are not paired with entities, which is why xp_per_target is UNASSIGNED.
        ArrayList<Watch> candidates = new ArrayList<>(candidateSet.keySet());
        candidates.sort(Comparator.comparingLong((Watch watch) -> watch.lastHit).thenComparingInt(watch -> entityIdOf(watch.entity)));
        StringBuilder batchValues = new StringBuilder();
        for (PendingReward reward : pendingRewards) {
            if (batchValues.length() > 0) batchValues.append(',');
            batchValues.append(reward.payout.xp());
        }
        int rewards = candidates.size();
        ArrayList<JagerKillStatsStore.Kill> persistentKills = new ArrayList<>();
        for (Watch candidate : candidates) {
            boolean customCandidate = !candidate.proxyModel.isBlank();
            String classification = customCandidate ? "CUSTOM" : "VANILLA";
            persistentKills.add(new JagerKillStatsStore.Kill(classification,
                    classification.equals("CUSTOM") ? candidate.proxyCatalog : vanillaLabel(candidate)));
        }
        // The whole batch is saved once before logging. A failed save is logged, and the watches
        // are still marked as matched.
        if (!JagerKillStatsStore.addBatch(persistentKills, now)) record("JAEGER_HISTORY_SAVE_FAILED", "batch=" + rewards +
                " cause=" + JagerKillStatsStore.lastError());
        for (Watch candidate : candidates) {
            candidate.hunterRewardMatched = true;
            boolean customCandidate = !candidate.proxyModel.isBlank();
            String classification = customCandidate ? "CUSTOM" : "VANILLA";
            String label = classification.equals("CUSTOM") ? candidate.proxyCatalog : vanillaLabel(candidate);
            record("JAEGER_SWEEP_BATCH_MATCH", "entity_id=" + entityIdOf(candidate.entity) +
                    " catalog=" + label + " model=" + (candidate.proxyModel.isBlank() ? "?" : candidate.proxyModel) +
                    " classification=" + classification + " source=" + (candidate.sweepCandidate ? "SWEEP_NEARBY" : "DIRECT_HIT") +
                    " batch_targets=" + rewards + " batch_rewards=" + rewards +
                    " filtered_alive_neighbors=" + filteredAlivePool +
                    " batch_xp_values=" + batchValues + " xp_per_target=UNASSIGNED" +
                    " evidence=JAEGER_ACTIONBAR_PLUS_BATCH own_kill=PROVISIONAL" + appendSessionCount(classification, label));
        }
        // The last reward's values are kept for repeat detection, and the queue is emptied because
        // every payout has now been accounted for.
        PendingReward lastReward = pendingRewards.get(pendingRewards.size() - 1);
        lastRewardWasMatched = true;
        lastMatchedRewardAt = System.currentTimeMillis();
        lastMatchedMoney = lastReward.payout.money();
        lastMatchedXp = lastReward.payout.xp();
        lastMatchedLevel = lastReward.payout.level();
        pendingRewards.clear();
    }

    /** Matches a Jaeger payout to recently attacked entities. */
    public static void onHunterPayout(JobPayout payout) {
        // Only Jaeger payouts are handled, and only while the probe is enabled.
        if (!enabled || payout == null || payout.job() != Job.JAEGER) return;
        try {
            ensureTallySession();
            long now = System.currentTimeMillis();
            // Stale batches are expired first, so that an old queue does not absorb this payout.
            expirePending(now);
            ArrayList<Watch> candidates = eligibleCandidates(now);
            String rewardLabel = rewardLabel(payout);
            // Several candidates, or rewards already pending, are resolved as a batch.
            if (!pendingRewards.isEmpty() || candidates.size() > 1) {
                if (pendingRewards.size() >= MAX_PENDING_REWARDS) {
                    sessionUnassignedRewards++;
                    record("JAEGER_SWEEP_BATCH_CAPACITY", rewardLabel + " max_pending=" + MAX_PENDING_REWARDS +
                            " reason=SAFETY_LIMIT_NOT_ATTRIBUTED session_unassigned_rewards=" + sessionUnassignedRewards);
                    return;
                }
                // The current candidate list is snapshotted with the reward; lastRewardWasMatched
                // is cleared so a queued payout is never taken as a repeat of an earlier match.
                pendingRewards.add(new PendingReward(payout, now, candidates, attackSerial));
                lastPendingPayoutAt = now;
                lastRewardWasMatched = false;
                record("JAEGER_SWEEP_REWARD_PENDING", rewardLabel + " payout_count=" + pendingRewards.size() +
                        " candidate_count=" + candidates.size() + " possible_sweep=" + candidates.stream().anyMatch(watch -> watch.sweepCandidate) +
                        " own_kill=NOT_ASSIGNED_YET");
                resolvePending(now);
                return;
            }
            // With no candidate, the payout is either a quick repeat of the last counted match or
            // an unassigned reward.
            if (candidates.isEmpty()) {
                // Ignore an identical reward repeated shortly after a matched one.
                if (lastRewardWasMatched && lastMatchedRewardAt > 0L && now >= lastMatchedRewardAt &&
                        now - lastMatchedRewardAt <= REPEATED_REWARD_MS && Double.compare(lastMatchedMoney, payout.money()) == 0 &&
                        Double.compare(lastMatchedXp, payout.xp()) == 0 && lastMatchedLevel == payout.level()) {
                    record("JAEGER_REWARD_REPEAT_IGNORED", rewardLabel + " since_previous_match_ms=" + (now - lastMatchedRewardAt) +
                            " reason=IDENTICAL_REWARD_NO_NEW_TARGET session_unassigned_rewards=" + sessionUnassignedRewards);
                    return;
                }
                lastRewardWasMatched = false;
                sessionUnassignedRewards++;
                record("JAEGER_REWARD_UNMATCHED", rewardLabel + " reason=NO_RECENT_ATTACK session_unassigned_rewards=" + sessionUnassignedRewards);
                return;
            }
            // Exactly one candidate remains at this point.
            Watch winner = candidates.get(0);
            // A sweep-only winner without death evidence is queued as a one-reward batch.
            // resolvePending may credit it later, or expirePending drops it.
            if (winner.sweepCandidate && !sweepEligible(winner, now)) {
                pendingRewards.add(new PendingReward(payout, now, candidates, attackSerial));
                lastPendingPayoutAt = now;
                record("JAEGER_SWEEP_REWARD_PENDING", rewardLabel + " payout_count=1 candidate_count=1 reason=WAIT_FOR_SWEEP_DEATH_SIGNAL");
                return;
            }
            winner.hunterRewardMatched = true;
            // The flag is set again only in the two branches that count a kill, so repeat
            // suppression follows only counted matches.
            lastRewardWasMatched = false;
            lastMatchedRewardAt = now;
            lastMatchedMoney = payout.money();
            lastMatchedXp = payout.xp();
            lastMatchedLevel = payout.level();
            String evidence = rewardLabel + " entity_id=" + entityIdOf(winner.entity) + " model=" + (winner.proxyModel.isBlank() ? "?" : winner.proxyModel) +
                            " catalog=" + winner.proxyCatalog + " ms_since_hit=" + (now - winner.lastHit) +
                            " hits=" + winner.hits;
            boolean customCandidate = !winner.proxyModel.isBlank();
            // Four outcomes: a mapped custom model is counted as CUSTOM, an unmapped model and an
            // unresolved Interaction hitbox are counted as unassigned, and anything else is
            // counted as VANILLA.
            if (customCandidate && !"UNKNOWN".equals(winner.proxyCatalog)) {
                if (!JagerKillStatsStore.add("CUSTOM", winner.proxyCatalog, now)) {
                    record("JAEGER_HISTORY_SAVE_FAILED", "custom=" + winner.proxyCatalog + " cause=" + JagerKillStatsStore.lastError());
                }
                lastRewardWasMatched = true;
                record("JAEGER_KILL_REWARD_MATCH", evidence +
                        " classification=CUSTOM evidence=JAEGER_ACTIONBAR_PLUS_HIT own_kill=PROVISIONAL" +
                        appendSessionCount("CUSTOM", winner.proxyCatalog));
            } else if (customCandidate) {
                sessionUnassignedRewards++;
                record("JAEGER_REWARD_UNLISTED_MODEL", evidence +
                        " evidence=JAEGER_ACTIONBAR_PLUS_HIT own_kill=NOT_ASSIGNED session_unassigned_rewards=" + sessionUnassignedRewards);
            } else if (isInteraction(winner.entity)) {
                sessionUnassignedRewards++;
                record("JAEGER_REWARD_UNRESOLVED_CUSTOM", evidence +
                        " classification=CUSTOM_HITBOX_UNRESOLVED evidence=JAEGER_ACTIONBAR_PLUS_HIT own_kill=NOT_ASSIGNED session_unassigned_rewards=" + sessionUnassignedRewards);
            } else {
                String vanillaLabel = vanillaLabel(winner);
                if (!JagerKillStatsStore.add("VANILLA", vanillaLabel, now)) {
                    record("JAEGER_HISTORY_SAVE_FAILED", "vanilla=" + vanillaLabel + " cause=" + JagerKillStatsStore.lastError());
                }
                lastRewardWasMatched = true;
                record("JAEGER_KILL_REWARD_MATCH", evidence +
                        " classification=VANILLA evidence=JAEGER_ACTIONBAR_PLUS_HIT own_kill=PROVISIONAL" +
                        appendSessionCount("VANILLA", vanillaLabel));
            }
        } catch (Throwable t) { warnOnce("hunter_payout", t); }
    }

    /**
     * Returns the label of the first group, in table order, any of whose keywords appears in the
     * normalized text, or UNKNOWN. Blank text contains no keyword and so gives UNKNOWN.
     */
    private static String catalog(String value) {
        for (Object[] entry : MOB_GROUPS) {
            for (String keyword : ((String) entry[1]).split(","))
                if (normalize(value).contains(normalize(keyword))) return (String) entry[0];
        }
        return "UNKNOWN";
    }

    /**
     * Pairs of label and comma-separated keywords. The order matters, because catalog stops at the
     * first group that matches.
     */
    private static final String[][] MOB_GROUPS = {
            {"Adler", "adler"}, {"Alligator", "alligator"}, {"Elefant", "elefant"}, {"Eule", "eule"},
            {"Eichhörnchen", "eichhörnchen,eichhoernchen"}, {"Hase", "hase,hasen"}, {"Hirsch", "hirsch"},
            {"Kasuar", "kasuar"}, {"Löwe", "löwe,loewe,löwin,loewin"}, {"Maulwurf", "maulwurf"},
            {"Nilpferd", "nilpferd"}, {"Pinguin", "pinguin"}, {"Seepferdchen", "seepferdchen"},
            {"Sittich", "sittich,wellensittich"}, {"Tiger", "tiger"}, {"Wildschwein", "wildschwein"}
    };
    /**
     * Lowercases, turns umlauts into plain vowels and ß into s, and removes spaces. Example:
     * "Löwin" becomes "lowin", which contains the keyword "lowin".
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ä', 'a').replace('ö', 'o').replace('ü', 'u').replace('ß', 's').replace(" ", "");
    }

    /**
     * Calls the first no-argument method that resolves under the given names, caching methods per
     * class. A name that fails moves on to the next, but a method that runs and returns null ends
     * the search with null.
     */
    private static Object invoke(Object target, String... names) {
        if (target == null) return null;
        Map<String, Method> cache = methods.computeIfAbsent(target.getClass(), ignored -> new HashMap<>());
        for (String name : names) {
            try {
                Method method = cache.get(name);
                if (method == null) { method = target.getClass().getMethod(name); cache.put(name, method); }
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    /**
     * Tries a public field for every name before trying any getter. A getter that returns null
     * moves on to the next name.
     */
    private static Object fieldOrGetter(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try { return target.getClass().getField(name).get(target); } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        for (String name : names) {
            Object value = invoke(target, name);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Uses the value's getString result when it returns a String, otherwise the value's sanitized
     * string form. null gives an empty string.
     */
    private static String text(Object value) {
        if (value == null) return "";
        Object copy = invoke(value, "getString", "method_10851");
        return copy instanceof String string ? string : safe(value);
    }
    /**
     * Return null for anything of the wrong type, so callers can tell an unknown reading from a
     * real false or zero.
     */
    private static Boolean bool(Object value) { return value instanceof Boolean bool ? bool : null; }
    private static Double number(Object value) { return value instanceof Number number ? number.doubleValue() : null; }
    /**
     * Shows null as "?", replaces line breaks and the pipe character used as the log field
     * separator, and cuts the result to 180 characters.
     */
    private static String safe(Object value) {
        if (value == null) return "?";
        String out = String.valueOf(value).replace('\n', ' ').replace('\r', ' ').replace('|', '/');
        return out.length() > 180 ? out.substring(0, 180) : out;
    }

    /**
     * Does nothing unless diagnostic logging is on. Each call rotates an oversized log, then
     * appends one "time | event | details" line in UTF-8. I/O errors are dropped, so logging can
     * never interrupt the game callbacks.
     */
    private static void record(String event, String details) {
        if (!DIAGNOSTIC_LOGGING) return;
        try {
            Files.createDirectories(LOG.getParent());
            if (Files.exists(LOG) && Files.size(LOG) > MAX_LOG_BYTES) {
                Files.move(LOG, LOG.resolveSibling("mob_probe.previous.log"), StandardCopyOption.REPLACE_EXISTING);
            }
            String line = TIME.format(LocalDateTime.now()) + " | " + event + " | " + details + System.lineSeparator();
            Files.writeString(LOG, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    /**
     * Tracking state for one entity from its first hit or sweep until finish, and afterwards while
     * it waits in recentlyFinished for a payout.
     */
    private static final class Watch {
        final Object entity;
        final Object world;
        /**
         * Time of creation; onAttack evicts the watch with the smallest value when the cap is
         * reached.
         */
        final long firstHit;
        /**
         * Moved forward by direct hits, and for sweep-only watches by later sweeps. Both the
         * expiry and the reward window are measured from it.
         */
        long lastHit;
        int hits;
        Boolean lastAlive;
        Double lastHealth;
        String identity;
        String proxyModel = "";
        String proxyCatalog = "UNKNOWN";
        /**
         * The profile active when the watch was created. canBeRewarded rejects the watch once
         * another profile is current.
         */
        UUID ownerProfile;
        /**
         * True for neighbours added by a sweep and not hit directly. A later direct hit clears it.
         */
        boolean sweepCandidate;
        boolean sweepDamageObserved;
        boolean sweepDeathObserved;
        /**
         * Set when a payout is credited to this watch, which keeps it out of every later candidate
         * pool.
         */
        boolean hunterRewardMatched;
        /**
         * Empty while the watch is live; finish sets it to the reason, which the evidence checks
         * read by prefix.
         */
        String finishedAs = "";
        /**
         * Time of the sweep that added or last refreshed this watch. An unload of an Interaction
         * proxy counts only within the reward window measured from here.
         */
        long sweepAt;
        long attackSequence;
        Watch(Object entity, Object world, long now, String identity) {
            this.entity = entity; this.world = world; this.firstHit = now; this.lastHit = now; this.identity = identity;
            ProfileData profile = TrackerEngine.current(); this.ownerProfile = profile == null ? null : profile.uuid;
            // A direct hit starts the count at one; sweep capture overrides it to zero.
            hits = 1;
        }
    }
}
