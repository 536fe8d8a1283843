/*
 * Draws a per-session ore counter block beneath the main job HUD and tells the HUD how much extra
 * height to reserve for it. Both extraHeight and render read the aggregate from ResourceStatsStore
 * keyed by the current tracker's session start, and both walk the selected types in enum order,
 * skipping types with no drops, so the reserved height tracks what gets drawn. Fortune counts come
 * straight from the aggregate's oreDrops map, while silk counts are summed from oreSilk over every
 * ore block that legacyForOre maps to the drop type. baseHudHeight recomputes the main HUD's
 * height from HudSettings so the block starts just below it.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.Locale;

public final class OreHudOverlay {
    /**
     * Colours are ARGB with full alpha.
     */
    private static final int ACCENT = 0xFFFFC400;
    private static final int TEXT = 0xFFF2F2F2;
    private static final int VALUE = 0xFF72D8E8;
    private static final int MUTED = 0xFF9DA1A8;
    /**
     * German grouping uses dots, so 12345 is shown as "12.345".
     */
    private static final NumberFormat INT = NumberFormat.getIntegerInstance(Locale.GERMANY);

    private OreHudOverlay() {}

    public static int adjustHeight(int baseHeight) {
        return baseHeight + extraHeight();
    }

    /**
     * Example: one type with both counts and one with fortune only gives rows = (11 + 20) + (11 +
     * 10) = 52, returned as 20 + 52 + 3 = 75.
     */
    public static int extraHeight() {
        if (!OreHudSettings.enabled() || TrackerEngine.current() == null) return 0;
        EnumSet<OreDropType> selected = OreHudSettings.selectedTypes();
        if (selected.isEmpty()) return 0;

        ResourceAggregate aggregate = ResourceStatsStore.sessionAggregate(TrackerEngine.current().sessionStartedAt);
        int rows = 0;
        for (OreDropType type : OreDropType.values()) {
            if (!selected.contains(type)) continue;
            long fortune = fortuneValue(aggregate, type);
            long silk = silkValue(aggregate, type);
            if (fortune <= 0 && silk <= 0) continue;
            rows += 11; // Ressourcenname.
            // One 10-pixel line for each non-zero count, so a type takes 11, 21 or 31 pixels.
            rows += ((fortune > 0 ? 1 : 0) + (silk > 0 ? 1 : 0)) * 10; // G: und B:
        }
        // With no visible row the block is not drawn at all, so no height is reserved; otherwise a
        // fixed 20 covers the separator and title and 3 more pad the bottom.
        return rows <= 0 ? 0 : 20 + rows + 3;
    }

    /** Zeichnet die Erz-Zaehler der Session unterhalb des HUDs, durch eine Linie abgetrennt. */
    public static void render(Object context, int left, int top) {
        if (context == null || TrackerEngine.current() == null || !OreHudSettings.enabled()) return;
        EnumSet<OreDropType> selected = OreHudSettings.selectedTypes();
        if (selected.isEmpty()) return;

        ResourceAggregate aggregate = ResourceStatsStore.sessionAggregate(TrackerEngine.current().sessionStartedAt);
        // This pre-scan keeps the separator and title from being drawn when no row would follow,
        // matching extraHeight returning 0 in that case.
        boolean has = false;
        for (OreDropType type : OreDropType.values()) {
            if (selected.contains(type) && (fortuneValue(aggregate, type) > 0 || silkValue(aggregate, type) > 0)) {
                has = true;
                break;
            }
        }
        if (!has) return;

        int y = top + baseHudHeight();
        // One-pixel, semi-transparent grey line across the HUD's inner width.
        DirectRenderBridge.fill(context, left + 7, y + 2, left + 153, y + 3, 0x55777777);
        DirectRenderBridge.drawText(context, "Erze (Session)", left + 7, y + 7, ACCENT);
        y += 18;

        for (OreDropType type : OreDropType.values()) {
            if (!selected.contains(type)) continue;
            long fortune = fortuneValue(aggregate, type);
            long silk = silkValue(aggregate, type);
            if (fortune <= 0 && silk <= 0) continue;

            // Type name at the left margin; its G: and B: lines are indented to left + 18.
            DirectRenderBridge.drawText(context, compactLabel(type), left + 7, y, TEXT);
            y += 10;
            if (fortune > 0) {
                DirectRenderBridge.drawText(context, "G: " + INT.format(fortune), left + 18, y, VALUE);
                y += 10;
            }
            if (silk > 0) {
                DirectRenderBridge.drawText(context, "B: " + INT.format(silk), left + 18, y, MUTED);
                y += 10;
            }
            // The extra pixel makes each name row 11 high, the value extraHeight adds per type.
            y += 1;
        }
    }

    /**
     * Returns 0 for a null aggregate, null type or a type with no recorded drops.
     */
    static long fortuneValue(ResourceAggregate aggregate, OreDropType type) {
        if (aggregate == null || type == null) return 0;
        Long value = aggregate.oreDrops.get(type);
        return value == null ? 0 : value;
    }

    /**
     * Adds up the silk counts of every ore block whose legacy drop type equals the requested one,
     * so if two block variants both map to the type, their counts add together.
     */
    static long silkValue(ResourceAggregate aggregate, OreDropType type) {
        if (aggregate == null || type == null) return 0;
        long value = 0;
        for (OreType oreType : OreType.values()) {
            if (OreDropType.legacyForOre(oreType) != type) continue;
            Long silk = aggregate.oreSilk.get(oreType);
            if (silk != null) value += silk;
        }
        return value;
    }

    static long sessionValue(ResourceAggregate aggregate, OreDropType type) {
        return fortuneValue(aggregate, type) + silkValue(aggregate, type);
    }

    /**
     * Mirrors the main HUD layout: 8 top, 13 for the job row, 11 per section title and per line, 6
     * between sections once anything is above, and 4 padding. Example: job plus session money
     * gives 8 + 13 + 11 + 11 + 4 = 47, while time alone gives 8 + 11 + 4 = 23, raised to the
     * minimum 38.
     */
    private static int baseHudHeight() {
        int height = 8;
        if (HudSettings.showJob() || HudSettings.showLevel() || HudSettings.showProgress()) height += 13;
        boolean session = HudSettings.showSessionMoney() || HudSettings.showSessionXp();
        boolean average = HudSettings.showAverageMoney() || HudSettings.showAverageXp();
        if (session) {
            height += 11;
            if (HudSettings.showSessionMoney()) height += 11;
            if (HudSettings.showSessionXp()) height += 11;
        }
        if (average) {
            if (height > 8) height += 6;
            height += 11;
            if (HudSettings.showAverageMoney()) height += 11;
            if (HudSettings.showAverageXp()) height += 11;
        }
        if (HudSettings.showTime()) {
            if (height > 8) height += 6;
            height += 11;
        }
        return Math.max(38, height + 4);
    }

    /**
     * Returns short German names for the HUD; null gives "?" and any unlisted constant falls back
     * to its enum name.
     */
    public static String compactLabel(OreDropType type) {
        if (type == null) return "?";
        if (type == OreDropType.COAL) return "Kohle";
        if (type == OreDropType.RAW_IRON) return "Eisen";
        if (type == OreDropType.RAW_COPPER) return "Kupfer";
        if (type == OreDropType.RAW_GOLD) return "Gold";
        if (type == OreDropType.REDSTONE) return "Redstone";
        if (type == OreDropType.LAPIS_LAZULI) return "Lapis";
        if (type == OreDropType.DIAMOND) return "Diamant";
        if (type == OreDropType.EMERALD) return "Smaragd";
        if (type == OreDropType.QUARTZ) return "Quarz";
        if (type == OreDropType.GOLD_NUGGET) return "Nethergold";
        if (type == OreDropType.GILDED_BLACKSTONE) return "Gold-Schwarzst.";
        if (type == OreDropType.ANCIENT_DEBRIS) return "Antiker Schrott";
        return type.name();
    }
}
