/*
 * Bootstrap is the static entry point the client calls into. initializeCore sets up tracker
 * storage and HUD settings under a resolved config directory, then registers a shutdown save.
 * onEndClientTick runs each client tick: it refreshes the account, ticks TrackerEngine and
 * ResourceTracker, and consumes pending key presses. The overlay and chat hooks pass text to
 * TrackerEngine and update diagnostic counters and previews, which the getters expose.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectAccountBridge;
import de.selrenia.opjobtracker.integration.DirectUiBridge;

import java.nio.file.Files;
import java.nio.file.Path;

public final class Bootstrap {

    /**
     * Kept as an opaque Object and only ever handed to DirectUiBridge.wasPressed, so this class
     * needs no binding type.
     */
    private static Object keyBinding;
    private static Object resetSessionKeyBinding;
    private static volatile boolean coreStarted;

    /**
     * Diagnostic values read through the getters below; volatile so a reader on another thread
     * sees the latest written value.
     */
    private static volatile long overlayPacketsSeen;
    private static volatile long payoutsRecognized;
    private static volatile long fisherSalesRecognized;
    private static volatile String lastOverlayPreview = "";
    private static volatile String lastJobLikeRejected = "";

    private Bootstrap() {
    }

    /**
     * Synchronized together with the coreStarted flag, so initialization runs at most once per JVM
     * even if several callers race.
     */
    public static synchronized void initializeCore() {
        if (coreStarted) {
            return;
        }
        // The flag is set before the work is attempted, so a failed initialization is not retried
        // by later calls.
        coreStarted = true;

        try {
            Path configDir = resolveConfigDir();
            TrackerEngine.initialize(configDir);
            HudSettings.init(configDir);
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] KRITISCH: Datenspeicher konnte nicht initialisiert werden.");
            error.printStackTrace();
            // Returning here also skips the shutdown hook, so no save is scheduled when storage
            // could not be set up.
            return;
        }

        try {
            // On JVM exit this thread runs TrackerEngine.shutdown; failing to register it is only
            // logged and does not undo initialization.
            Runtime.getRuntime().addShutdownHook(
                    new Thread(TrackerEngine::shutdown, "OPJobTracker-Save"));
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] Shutdown-Hook konnte nicht registriert werden: " + error.getMessage());
        }

        System.out.println("[OPJobTracker] v1.0.2 Core initialisiert.");
    }

    /**
     * Tries three locations in order: APPDATA/.minecraft/config, then
     * home/AppData/Roaming/.minecraft/config if that .minecraft folder exists, then
     * home/.minecraft/config. Example: with APPDATA unset, home "/home/a" and no Roaming folder,
     * the result is "/home/a/.minecraft/config".
     */
    private static Path resolveConfigDir() throws Exception {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData)
                    .resolve(".minecraft")
                    .resolve("config");
        }

        // Falls back to the working directory "." when user.home is not set.
        String home = System.getProperty("user.home", ".");
        Path likelyRoaming = Path.of(home)
                .resolve("AppData")
                .resolve("Roaming")
                .resolve(".minecraft")
                .resolve("config");

        // getParent() is the .minecraft folder, so this checks for .minecraft itself under
        // Roaming, not just Roaming.
        if (Files.isDirectory(likelyRoaming.getParent())) {
            return likelyRoaming;
        }

        return Path.of(home)
                .resolve(".minecraft")
                .resolve("config");
    }

    public static void setKeyBinding(Object binding) {
        keyBinding = binding;
        System.out.println("[OPJobTracker] Öffnen-Taste registriert.");
    }

    public static void setResetSessionKeyBinding(Object binding) {
        resetSessionKeyBinding = binding;
        System.out.println("[OPJobTracker] Session-Reset-Taste registriert.");
    }

    /**
     * updateAccount runs first so TrackerEngine.tick works against the current session's account.
     * Both tickers get the same timestamp. Any error is logged and swallowed, so one failing tick
     * does not stop later ticks.
     */
    public static void onEndClientTick(Object client) {
        try {
            updateAccount(client);
            long now = System.currentTimeMillis();
            TrackerEngine.tick(now);
            ResourceTracker.tick(client, now);

            if (keyBinding != null) {
                // The loop consumes every press queued since the last tick, and each one triggers
                // its action once.
                while (DirectUiBridge.wasPressed(keyBinding)) {
                    DirectUiBridge.openScreen(client);
                }
            }

            if (resetSessionKeyBinding != null) {
                while (DirectUiBridge.wasPressed(resetSessionKeyBinding)) {
                    TrackerEngine.resetSession();
                }
            }
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] Tickfehler:");
            error.printStackTrace();
        }
    }

    /**
     * Blank messages return early and are not counted. A message rejected by TrackerEngine is kept
     * as a preview only if it contains job-like keywords, which helps diagnose payout texts the
     * parser missed.
     */
    public static void onOverlayPacketMessage(String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        overlayPacketsSeen++;
        lastOverlayPreview = preview(message);

        if (TrackerEngine.onActionbar(message)) {
            payoutsRecognized++;
            return;
        }

        if (looksJobLike(message)) {
            lastJobLikeRejected = preview(message);
        }
    }

    public static void onGameChatMessage(String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        if (TrackerEngine.onChatMessage(message)) {
            fisherSalesRecognized++;
        }
    }

    public static long overlayPacketsSeen() {
        return overlayPacketsSeen;
    }

    public static long payoutsRecognized() {
        return payoutsRecognized;
    }

    public static long fisherSalesRecognized() {
        return fisherSalesRecognized;
    }

    public static String lastOverlayPreview() {
        return lastOverlayPreview;
    }

    public static String lastJobLikeRejected() {
        return lastJobLikeRejected;
    }

    /**
     * Rough keyword test used only for the rejection preview; it has no effect on what is tracked.
     */
    private static boolean looksJobLike(String message) {
        return message.contains("$")
                || message.contains("Level")
                || message.contains("Minenarbeiter")
                || message.contains("Holzfäller")
                || message.contains("Gräber")
                || message.contains("Jäger")
                || message.contains("Fischer")
                || message.contains("Farmer")
                || message.contains("Builder");
    }

    /**
     * Line breaks become spaces and the text is trimmed. Anything over 110 chars is cut to 107
     * plus "...", so a 150-char message becomes exactly 110 chars.
     */
    private static String preview(String message) {
        String cleaned = message.replace('\n', ' ').replace('\r', ' ').trim();
        if (cleaned.length() <= 110) {
            return cleaned;
        }
        return cleaned.substring(0, 107) + "...";
    }

    /**
     * Errors are caught here separately, so a failed session read is logged while
     * TrackerEngine.tick and the key handling in the same tick still run.
     */
    private static void updateAccount(Object client) {
        try {
            java.util.UUID uuid = DirectAccountBridge.getSessionUuid(client);
            String name = DirectAccountBridge.getSessionUsername(client);
            TrackerEngine.ensureAccount(uuid, name);
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] Account-Session konnte nicht gelesen werden:");
            error.printStackTrace();
        }
    }
}
