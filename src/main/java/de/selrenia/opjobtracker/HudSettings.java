/*
 * Holds the HUD layout and display options as process-wide static state, loaded from a hud.json
 * file under the given config directory and rewritten in full after each change. init must run
 * first because it fixes the file path; until then, save only forwards to OreHudSettings. Loading
 * pulls each key out of the raw text with its own regex and clamps or normalizes the value, so
 * keys missing from the file keep their defaults. Every accessor and mutator is synchronized on
 * the class, and most mutators end by calling save, which also saves OreHudSettings.
 */
package de.selrenia.opjobtracker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HudSettings {
    /**
     * SESSION and ACTIVE_JOB are the two values toggleTimeMode flips between; save stores the
     * constant's name as a quoted string.
     */
    public enum TimeMode { SESSION, ACTIVE_JOB }
    /**
     * Each pattern finds the first "key": value pair anywhere in the text, with no regard to JSON
     * nesting. Numeric groups accept only digits, minus signs and dots, so an exponent form such
     * as 1.0E-4 is cut off at the E.
     */
    private static final Pattern X = Pattern.compile("\\\"x\\\"\\s*:\\s*([-0-9.]+)");
    private static final Pattern Y = Pattern.compile("\\\"y\\\"\\s*:\\s*([-0-9.]+)");
    private static final Pattern SCALE = Pattern.compile("\\\"scale\\\"\\s*:\\s*([-0-9.]+)");
    private static final Pattern OPACITY = Pattern.compile("\\\"opacity\\\"\\s*:\\s*([-0-9.]+)");
    /**
     * Integer keys use \d+, so a negative value in the file never matches and the field keeps its
     * current value.
     */
    private static final Pattern HIDE_SECONDS = Pattern.compile("\\\"hideAfterSeconds\\\"\\s*:\\s*(\\d+)");
    /**
     * The value must be a quoted run of capitals and underscores; init drops a name that is not a
     * TimeMode constant.
     */
    private static final Pattern TIME_MODE = Pattern.compile("\\\"timeMode\\\"\\s*:\\s*\\\"([A-Z_]+)\\\"");
    private static final Pattern SESSION_AUTO_RESET_HOURS = Pattern.compile("\\\"sessionAutoResetHours\\\"\\s*:\\s*(\\d+)");
    /**
     * Boolean keys match only lowercase true or false.
     */
    private static final Pattern SESSION_START_ON_JOB = Pattern.compile("\\\"sessionStartOnJob\\\"\\s*:\\s*(true|false)");
    private static final Pattern AVG_REFRESH_STEP = Pattern.compile("\\\"averageRefreshStep\\\"\\s*:\\s*(\\d+)");

    private static final Pattern SHOW_JOB = Pattern.compile("\\\"showJob\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_LEVEL = Pattern.compile("\\\"showLevel\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_PROGRESS = Pattern.compile("\\\"showProgress\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_SESSION_MONEY = Pattern.compile("\\\"showSessionMoney\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_SESSION_XP = Pattern.compile("\\\"showSessionXp\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_AVG_MONEY = Pattern.compile("\\\"showAverageMoney\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_AVG_XP = Pattern.compile("\\\"showAverageXp\\\"\\s*:\\s*(true|false)");
    private static final Pattern SHOW_TIME = Pattern.compile("\\\"showTime\\\"\\s*:\\s*(true|false)");
    /**
     * These defaults serve as the starting state and as the targets of resetAll and resetPosition.
     * x and y are fractions of the free screen space, not pixels.
     */
    private static final double DEFAULT_X = 0.02;
    private static final double DEFAULT_Y = 0.06;
    private static final double DEFAULT_SCALE = 0.9;
    private static final double DEFAULT_OPACITY = 0.55;
    private static final int DEFAULT_HIDE_SECONDS = 30;
    private static final TimeMode DEFAULT_TIME_MODE = TimeMode.SESSION;
    private static final int DEFAULT_AVG_REFRESH_STEP = 0;
    /**
     * Three hours, which sessionAutoResetMillis turns into 10,800,000 ms.
     */
    private static final int DEFAULT_SESSION_AUTO_RESET_HOURS = 3;
    private static final boolean DEFAULT_SESSION_START_ON_JOB = false;
    private static final boolean DEFAULT_SHOW_JOB = true;
    private static final boolean DEFAULT_SHOW_LEVEL = true;
    private static final boolean DEFAULT_SHOW_PROGRESS = true;
    private static final boolean DEFAULT_SHOW_SESSION_MONEY = true;
    private static final boolean DEFAULT_SHOW_SESSION_XP = true;
    private static final boolean DEFAULT_SHOW_AVG_MONEY = true;
    private static final boolean DEFAULT_SHOW_AVG_XP = true;
    private static final boolean DEFAULT_SHOW_TIME = true;

    /**
     * Stays null until init runs; save checks it to decide whether hud.json is written at all.
     */
    private static Path file;
    private static double x = DEFAULT_X;
    private static double y = DEFAULT_Y;
    private static double scale = DEFAULT_SCALE;
    private static double opacity = DEFAULT_OPACITY;
    private static int hideAfterSeconds = DEFAULT_HIDE_SECONDS;
    private static TimeMode timeMode = DEFAULT_TIME_MODE;
    private static int averageRefreshStep = DEFAULT_AVG_REFRESH_STEP;
    private static int sessionAutoResetHours = DEFAULT_SESSION_AUTO_RESET_HOURS;
    private static boolean sessionStartOnJob = DEFAULT_SESSION_START_ON_JOB;
    private static boolean showJob = DEFAULT_SHOW_JOB;
    private static boolean showLevel = DEFAULT_SHOW_LEVEL;
    private static boolean showProgress = DEFAULT_SHOW_PROGRESS;
    private static boolean showSessionMoney = DEFAULT_SHOW_SESSION_MONEY;
    private static boolean showSessionXp = DEFAULT_SHOW_SESSION_XP;
    private static boolean showAverageMoney = DEFAULT_SHOW_AVG_MONEY;
    private static boolean showAverageXp = DEFAULT_SHOW_AVG_XP;
    private static boolean showTime = DEFAULT_SHOW_TIME;

    private HudSettings() {}

    /**
     * Resolves configDir/opjobtracker/hud.json and overlays any values found there. OreHudSettings
     * is initialised first with the same directory, whatever happens with this file.
     */
    public static synchronized void init(Path configDir) {
        OreHudSettings.init(configDir);
        file = configDir.resolve("opjobtracker").resolve("hud.json");
        // One try covers every key, so the first parse failure jumps to the catch: earlier keys
        // stay applied and later ones are left unchanged. For example, "x": 1.2.3 passes the regex
        // but fails parseDouble, and nothing after x loads.
        try {
            // A missing file leaves every field at its current value; nothing is written until
            // some setter calls save.
            if (!Files.exists(file)) return;
            String raw = Files.readString(file, StandardCharsets.UTF_8);
            // Positions clamp to 0..1, scale to 0.60..1.50 and opacity to 0..0.95, the same ranges
            // the setters use; "scale": 2.0 loads as 1.50.
            Matcher m = X.matcher(raw); if (m.find()) x = clamp(Double.parseDouble(m.group(1)), 0.0, 1.0);
            m = Y.matcher(raw); if (m.find()) y = clamp(Double.parseDouble(m.group(1)), 0.0, 1.0);
            m = SCALE.matcher(raw); if (m.find()) scale = clamp(Double.parseDouble(m.group(1)), 0.60, 1.50);
            m = OPACITY.matcher(raw); if (m.find()) opacity = clamp(Double.parseDouble(m.group(1)), 0.0, 0.95);
            // Uses the same normalizer as setHideAfterSeconds: 0 stays 0, 2 becomes 5 and 900
            // becomes 300.
            m = HIDE_SECONDS.matcher(raw); if (m.find()) hideAfterSeconds = normalizeHideSeconds(Integer.parseInt(m.group(1)));
            // valueOf is case-sensitive and throws on an unknown name; that exception is swallowed
            // here so the rest of the file still loads.
            m = TIME_MODE.matcher(raw); if (m.find()) { try { timeMode = TimeMode.valueOf(m.group(1)); } catch (IllegalArgumentException ignored) {} }
            m = AVG_REFRESH_STEP.matcher(raw); if (m.find()) averageRefreshStep = normalizeAverageRefreshStep(Integer.parseInt(m.group(1)));
            // 0 keeps auto-reset off; any other value is held to 1..72 hours.
            m = SESSION_AUTO_RESET_HOURS.matcher(raw); if (m.find()) sessionAutoResetHours = normalizeSessionAutoResetHours(Integer.parseInt(m.group(1)));
            m = SESSION_START_ON_JOB.matcher(raw); if (m.find()) sessionStartOnJob = Boolean.parseBoolean(m.group(1));
            m = SHOW_JOB.matcher(raw); if (m.find()) showJob = Boolean.parseBoolean(m.group(1));
            m = SHOW_LEVEL.matcher(raw); if (m.find()) showLevel = Boolean.parseBoolean(m.group(1));
            m = SHOW_PROGRESS.matcher(raw); if (m.find()) showProgress = Boolean.parseBoolean(m.group(1));
            m = SHOW_SESSION_MONEY.matcher(raw); if (m.find()) showSessionMoney = Boolean.parseBoolean(m.group(1));
            m = SHOW_SESSION_XP.matcher(raw); if (m.find()) showSessionXp = Boolean.parseBoolean(m.group(1));
            m = SHOW_AVG_MONEY.matcher(raw); if (m.find()) showAverageMoney = Boolean.parseBoolean(m.group(1));
            m = SHOW_AVG_XP.matcher(raw); if (m.find()) showAverageXp = Boolean.parseBoolean(m.group(1));
            m = SHOW_TIME.matcher(raw); if (m.find()) showTime = Boolean.parseBoolean(m.group(1));
        } catch (Throwable t) {
            System.err.println("[OPJobTracker] HUD-Einstellungen konnten nicht geladen werden: " + t.getMessage());
        }
    }

    public static synchronized double x() { return x; }
    public static synchronized double y() { return y; }
    public static synchronized double scale() { return scale; }
    public static synchronized double opacity() { return opacity; }
    public static synchronized int hideAfterSeconds() { return hideAfterSeconds; }
    public static synchronized TimeMode timeMode() { return timeMode; }
    public static synchronized int averageRefreshStep() { return averageRefreshStep; }
    public static synchronized int sessionAutoResetHours() { return sessionAutoResetHours; }
    /**
     * 0 or less means off and returns 0; otherwise the result is hours times 3,600,000, so 3 h
     * gives 10,800,000 ms. The long literal keeps the multiplication in long arithmetic.
     */
    public static synchronized long sessionAutoResetMillis() { return sessionAutoResetHours <= 0 ? 0L : sessionAutoResetHours * 3_600_000L; }
    public static synchronized boolean sessionStartOnJob() { return sessionStartOnJob; }
    /**
     * Steps 0..5 map to 0..2500 ms in 500 ms increments; step 3 gives 1500.
     */
    public static synchronized long averageRefreshMillis() { return averageRefreshStep * 500L; }

    public static synchronized boolean showJob() { return showJob; }
    public static synchronized boolean showLevel() { return showLevel; }
    public static synchronized boolean showProgress() { return showProgress; }
    public static synchronized boolean showSessionMoney() { return showSessionMoney; }
    public static synchronized boolean showSessionXp() { return showSessionXp; }
    public static synchronized boolean showAverageMoney() { return showAverageMoney; }
    public static synchronized boolean showAverageXp() { return showAverageXp; }
    public static synchronized boolean showTime() { return showTime; }

    /**
     * Clamped to the same range init applies, so stored and loaded values agree, then written at
     * once.
     */
    public static synchronized void setScale(double value) {
        scale = clamp(value, 0.60, 1.50);
        save();
    }

    public static synchronized void setOpacity(double value) {
        opacity = clamp(value, 0.0, 0.95);
        save();
    }

    public static synchronized void setHideAfterSeconds(int seconds) {
        hideAfterSeconds = normalizeHideSeconds(seconds);
        save();
    }

    /**
     * A null mode falls back to SESSION instead of being stored, because save calls
     * timeMode.name().
     */
    public static synchronized void setTimeMode(TimeMode mode) {
        timeMode = mode == null ? DEFAULT_TIME_MODE : mode;
        save();
    }

    public static synchronized void toggleTimeMode() {
        timeMode = timeMode == TimeMode.SESSION ? TimeMode.ACTIVE_JOB : TimeMode.SESSION;
        save();
    }

    public static synchronized void setAverageRefreshStep(int step) {
        averageRefreshStep = normalizeAverageRefreshStep(step);
        save();
    }

    public static synchronized void setSessionAutoResetHours(int hours) {
        sessionAutoResetHours = normalizeSessionAutoResetHours(hours);
        save();
    }

    public static synchronized void toggleSessionStartOnJob() {
        sessionStartOnJob = !sessionStartOnJob;
        save();
    }

    /**
     * Each toggle flips one visibility flag and persists it immediately.
     */
    public static synchronized void toggleShowJob() { showJob = !showJob; save(); }
    public static synchronized void toggleShowLevel() { showLevel = !showLevel; save(); }
    public static synchronized void toggleShowProgress() { showProgress = !showProgress; save(); }
    public static synchronized void toggleShowSessionMoney() { showSessionMoney = !showSessionMoney; save(); }
    public static synchronized void toggleShowSessionXp() { showSessionXp = !showSessionXp; save(); }
    public static synchronized void toggleShowAverageMoney() { showAverageMoney = !showAverageMoney; save(); }
    public static synchronized void toggleShowAverageXp() { showAverageXp = !showAverageXp; save(); }
    public static synchronized void toggleShowTime() { showTime = !showTime; save(); }

    /**
     * Turns a drag position into fractions of the free area, which is the screen size minus the
     * HUD size. With screenW 1920 and hudW 200, maxX is 1720, so mouseX 860 stores x = 0.5. The
     * floor of 1 avoids dividing by zero or a negative when the HUD fills the screen. Unlike the
     * setters, this method does not call save, so the position reaches the file only on a later
     * save.
     */
    public static synchronized void setFromPixels(double mouseX, double mouseY, int screenW, int screenH, int hudW, int hudH) {
        double maxX = Math.max(1, screenW - hudW);
        double maxY = Math.max(1, screenH - hudH);
        x = clamp(mouseX / maxX, 0.0, 1.0);
        y = clamp(mouseY / maxY, 0.0, 1.0);
    }

    /**
     * Inverse of setFromPixels: the fraction times the free width, rounded. With x 0.5, screenW
     * 1920 and hudW 200 this returns 860; here the floor is 0, so an oversized HUD sits at the
     * edge.
     */
    public static synchronized int pixelX(int screenW, int hudW) { return (int) Math.round(clamp(x, 0.0, 1.0) * Math.max(0, screenW - hudW)); }
    public static synchronized int pixelY(int screenH, int hudH) { return (int) Math.round(clamp(y, 0.0, 1.0) * Math.max(0, screenH - hudH)); }

    /**
     * Restores only the position and leaves every other option as it is.
     */
    public static synchronized void resetPosition() {
        x = DEFAULT_X;
        y = DEFAULT_Y;
        save();
    }

    /**
     * Restores every field to its default, writes hud.json, then resets OreHudSettings too. The
     * file path set by init is kept.
     */
    public static synchronized void resetAll() {
        x = DEFAULT_X;
        y = DEFAULT_Y;
        scale = DEFAULT_SCALE;
        opacity = DEFAULT_OPACITY;
        hideAfterSeconds = DEFAULT_HIDE_SECONDS;
        timeMode = DEFAULT_TIME_MODE;
        averageRefreshStep = DEFAULT_AVG_REFRESH_STEP;
        sessionAutoResetHours = DEFAULT_SESSION_AUTO_RESET_HOURS;
        sessionStartOnJob = DEFAULT_SESSION_START_ON_JOB;
        showJob = DEFAULT_SHOW_JOB;
        showLevel = DEFAULT_SHOW_LEVEL;
        showProgress = DEFAULT_SHOW_PROGRESS;
        showSessionMoney = DEFAULT_SHOW_SESSION_MONEY;
        showSessionXp = DEFAULT_SHOW_SESSION_XP;
        showAverageMoney = DEFAULT_SHOW_AVG_MONEY;
        showAverageXp = DEFAULT_SHOW_AVG_XP;
        showTime = DEFAULT_SHOW_TIME;
        save();
        OreHudSettings.resetAll();
    }

    public static synchronized void save() {
        // Without init there is no path, so only OreHudSettings is saved.
        if (file == null) {
            OreHudSettings.save();
            return;
        }
        try {
            // Creates the opjobtracker folder on the first save.
            Files.createDirectories(file.getParent());
            // Builds the JSON by hand, one key per line, in the form init's patterns read back. x
            // and y go through BigDecimal.toPlainString so small values carry no exponent the
            // numeric pattern would cut short; 1.0E-4 is written as 0.00010.
            String json = "{\n" +
                    "  \"x\": " + java.math.BigDecimal.valueOf(x).toPlainString() + ",\n" +
                    "  \"y\": " + java.math.BigDecimal.valueOf(y).toPlainString() + ",\n" +
                    "  \"scale\": " + scale + ",\n" +
                    "  \"opacity\": " + opacity + ",\n" +
                    "  \"hideAfterSeconds\": " + hideAfterSeconds + ",\n" +
                    "  \"timeMode\": \"" + timeMode.name() + "\",\n" +
                    "  \"averageRefreshStep\": " + averageRefreshStep + ",\n" +
                    "  \"sessionAutoResetHours\": " + sessionAutoResetHours + ",\n" +
                    "  \"sessionStartOnJob\": " + sessionStartOnJob + ",\n" +
                    "  \"showJob\": " + showJob + ",\n" +
                    "  \"showLevel\": " + showLevel + ",\n" +
                    "  \"showProgress\": " + showProgress + ",\n" +
                    "  \"showSessionMoney\": " + showSessionMoney + ",\n" +
                    "  \"showSessionXp\": " + showSessionXp + ",\n" +
                    "  \"showAverageMoney\": " + showAverageMoney + ",\n" +
                    "  \"showAverageXp\": " + showAverageXp + ",\n" +
                    "  \"showTime\": " + showTime + "\n" +
                    "}\n";
            // CREATE with TRUNCATE_EXISTING replaces the whole file, so no text from a longer
            // earlier version is left behind.
            Files.writeString(file, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable t) {
            // Write errors are only printed; execution continues to the OreHudSettings save below.
            System.err.println("[OPJobTracker] HUD-Einstellungen konnten nicht gespeichert werden: " + t.getMessage());
        }
        // Sits outside the try, so ore settings are saved even when writing hud.json fails.
        OreHudSettings.save();
    }

    /**
     * 0 or a negative value means hiding is off and becomes 0; any other value lands in 5..300
     * seconds, so 1 becomes 5.
     */
    private static int normalizeHideSeconds(int seconds) {
        if (seconds <= 0) return 0;
        return Math.max(5, Math.min(300, seconds));
    }

    private static int normalizeAverageRefreshStep(int step) {
        // Clamps to 0..5, the step count that averageRefreshMillis multiplies by 500.
        return Math.max(0, Math.min(5, step));
    }

    private static int normalizeSessionAutoResetHours(int hours) {
        // Same off-or-range scheme as hide seconds: 0 or less gives 0, 100 gives 72, and 1..72
        // pass through.
        return hours <= 0 ? 0 : Math.max(1, Math.min(72, hours));
    }

    /**
     * Applies Math.min then Math.max; with bounds 0.60..1.50, 1.7 gives 1.50 and 0.3 gives 0.60.
     */
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
