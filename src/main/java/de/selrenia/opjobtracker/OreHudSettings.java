/*
 * Holds whether the ore HUD is on and which drop types it shows, loaded from
 * opjobtracker/hud_ores.json under the config directory and rewritten after every change. Every
 * public method is synchronized on the class, so reads and toggles from different threads see one
 * consistent state. The file is read with two regular expressions rather than a JSON parser: the
 * first "enabled" boolean and the first "selected" string of comma-separated enum names. Defaults
 * are off with only DIAMOND selected, and save does nothing until init has set the file path.
 */
package de.selrenia.opjobtracker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OreHudSettings {
    /**
     * Matches "enabled": true or false in any letter case, tolerating whitespace around the colon.
     */
    private static final Pattern ENABLED = Pattern.compile("\\\"enabled\\\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the quoted value up to the next double quote, so names must not contain quotes.
     */
    private static final Pattern SELECTED = Pattern.compile("\\\"selected\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"");
    /**
     * Stays null until init gets a non-null directory.
     */
    private static Path file;
    private static boolean enabled = false;
    /**
     * Shared mutable set; selectedTypes hands out copies only.
     */
    private static final EnumSet<OreDropType> selected = EnumSet.of(OreDropType.DIAMOND);

    private OreHudSettings() {}

    public static synchronized void init(Path configDir) {
        if (configDir == null) return;
        file = configDir.resolve("opjobtracker").resolve("hud_ores.json");
        // Defaults are restored first, so a missing file, missing keys or a read error leave the
        // disabled, diamond-only state.
        enabled = false;
        selected.clear();
        selected.add(OreDropType.DIAMOND);
        if (!Files.exists(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Matcher enabledMatcher = ENABLED.matcher(json);
            // parseBoolean ignores case, matching the case-insensitive pattern.
            if (enabledMatcher.find()) enabled = Boolean.parseBoolean(enabledMatcher.group(1));
            Matcher selectedMatcher = SELECTED.matcher(json);
            // Once the key is found the defaults are dropped: " diamond, coal " yields DIAMOND and
            // COAL, unknown names such as "foo" are skipped, and an empty or all-unknown value
            // leaves nothing selected.
            if (selectedMatcher.find()) {
                selected.clear();
                String value = selectedMatcher.group(1).trim();
                if (!value.isEmpty()) {
                    for (String part : value.split(",")) {
                        try { selected.add(OreDropType.valueOf(part.trim().toUpperCase(Locale.ROOT))); }
                        catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[OPJobTracker] Erz-HUD Einstellungen konnten nicht geladen werden: " + e.getMessage());
        }
    }

    public static synchronized boolean enabled() { return enabled; }
    public static synchronized void toggleEnabled() { enabled = !enabled; save(); }
    public static synchronized boolean selected(OreDropType type) { return selected.contains(type); }
    /**
     * A copy lets callers iterate without holding the lock or changing the stored set.
     */
    public static synchronized EnumSet<OreDropType> selectedTypes() { return selected.clone(); }

    public static synchronized void toggle(OreDropType type) {
        if (type == null) return;
        // remove returns false when the type was absent, so this flips membership.
        if (!selected.remove(type)) selected.add(type);
        save();
    }

    public static synchronized void selectAll() {
        selected.clear();
        for (OreDropType type : OreDropType.values()) selected.add(type);
        save();
    }

    public static synchronized void clearAll() {
        selected.clear();
        save();
    }

    public static synchronized void resetAll() {
        enabled = false;
        selected.clear();
        selected.add(OreDropType.DIAMOND);
        save();
    }

    /**
     * Writes names in enum order, comma-separated without spaces, for example "selected":
     * "COAL,DIAMOND", the same shape init reads back; an empty selection writes an empty string.
     * Errors are only logged, and the in-memory state is kept.
     */
    public static synchronized void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            StringBuilder selectedJson = new StringBuilder();
            for (OreDropType type : OreDropType.values()) {
                if (!selected.contains(type)) continue;
                if (!selectedJson.isEmpty()) selectedJson.append(',');
                selectedJson.append(type.name());
            }
            String json = "{\n"
                    + "  \"enabled\": " + enabled + ",\n"
                    + "  \"selected\": \"" + selectedJson + "\"\n"
                    + "}\n";
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[OPJobTracker] Erz-HUD Einstellungen konnten nicht gespeichert werden: " + e.getMessage());
        }
    }
}
