/*
 * Draws the fishing tab of the dashboard. Three summary cards sit on top, a left panel lists
 * vanilla and extra fishing items, and a right panel shows mini-game sales, money, sizes,
 * rarities, the last catch and per-fish counts. All figures come from stores aggregated for the
 * period read from UiBridge, falling back to DAY. Every shape and string is drawn through
 * DirectRenderBridge.fill and drawText, with colors in ARGB form.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FisherDashboardRenderer {
    /**
     * ARGB colors; the top byte is alpha, so the panel colors are slightly translucent while text
     * colors are opaque.
     */
    private static final int PANEL = 0xE820222C;
    private static final int PANEL_ALT = 0xD8282B36;
    private static final int TEXT = 0xFFF2F2F2;
    private static final int MUTED = 0xFF9C9CA5;
    private static final int ACCENT = 0xFFFFA726;
    private static final int GREEN = 0xFF4CAF50;

    /**
     * German formatting: 1234567 renders as "1.234.567", and MONEY always shows two decimals, as
     * in "1.234,50".
     */
    private static final NumberFormat INT = NumberFormat.getIntegerInstance(Locale.GERMANY);
    private static final NumberFormat MONEY = NumberFormat.getNumberInstance(Locale.GERMANY);
    static {
        MONEY.setMinimumFractionDigits(2);
        MONEY.setMaximumFractionDigits(2);
    }
    /**
     * Resolved on first use by currentPeriod and reused afterwards.
     */
    private static Field periodField;

    private FisherDashboardRenderer() {
    }

    /**
     * hasPeriodNavigator moves all content down 22 px (128 instead of 106) to leave room for the
     * navigator. When no profile is active, an empty FisherAggregate stands in, so the mini-game
     * text shows zeros.
     */
    static void renderFishing(Object graphics, int screenWidth, int screenHeight, long now, boolean hasPeriodNavigator) {
        Period period = currentPeriod();
        ResourceAggregate resources = ResourceStatsStore.aggregate(period, now);
        EnumMap<ExtraFishingItem, Long> extraFish = VanillaFishingExtraStore.aggregate(period, now);
        FisherMiniGameStore.Aggregate minigame = FisherMiniGameStore.aggregate(period, now);
        ProfileData profile = TrackerEngine.current();
        ProfileData.FisherAggregate fisher = profile == null
                ? new ProfileData.FisherAggregate()
                : profile.aggregateFisher(period, now);

        // Only items with a positive count get a row, and only those add to the vanilla total
        // shown on the card.
        ArrayList<Row> vanillaRows = new ArrayList<>();
        long vanillaTotal = 0L;
        for (FishingItem fishingItem : FishingItem.values()) {
            long amount = resources.fishing.getOrDefault(fishingItem, 0L);
            if (amount > 0L) {
                vanillaRows.add(new Row(fishingItem.label, amount));
                vanillaTotal += amount;
            }
        }
        for (ExtraFishingItem extraItem : ExtraFishingItem.values()) {
            long amount = extraFish.getOrDefault(extraItem, 0L);
            if (amount > 0L) {
                vanillaRows.add(new Row(extraItem.label, amount));
                vanillaTotal += amount;
            }
        }
        // Sorted by count descending, with ties broken by label ignoring case, so index 0 is the
        // most frequent catch shown as the top item.
        vanillaRows.sort((first, second) -> {
            int byAmount = Long.compare(second.value, first.value);
            return byAmount != 0 ? byAmount : first.label.compareToIgnoreCase(second.label);
        });
        String topVanilla = vanillaRows.isEmpty() ? "-" : vanillaRows.get(0).label;

        int top = hasPeriodNavigator ? 128 : 106;
        int gap = 8;
        // Three cards and two gaps share the width minus 18 px margins on both sides, with a
        // minimum of 140. Example: screenWidth 480 gives (480 - 36 - 16) / 3 = 142.
        int cardWidth = Math.max(140, (screenWidth - 36 - gap * 2) / 3);
        card(graphics, 18, top, cardWidth, 45, "Zeitraum", period.label, ACCENT);
        card(graphics, 18 + cardWidth + gap, top, cardWidth, 45, "Vanilla-Fänge", fmt(vanillaTotal), Job.FISCHER.color);
        card(graphics, 18 + (cardWidth + gap) * 2, top, cardWidth, 45, "Mini-Game-Fänge", fmt(minigame.total), 0xFFE91E63);

        int contentY = top + 55;
        // The panels reach 22 px above the screen bottom, but are never shorter than 180 px.
        int panelBottom = Math.max(contentY + 180, screenHeight - 22);
        // The left panel takes 46% of the usable width (minimum 280) and the right panel takes the
        // rest (minimum 300). Example: width 800 gives left 351, rightX 377 and right width 405.
        int leftWidth = Math.max(280, (int) ((screenWidth - 36) * 0.46));
        int rightX = 18 + leftWidth + gap;
        int rightWidth = Math.max(300, screenWidth - 18 - rightX);
        panel(graphics, 18, contentY, leftWidth, panelBottom - contentY, "Vanilla");
        text(graphics, "Häufigster Fang: " + topVanilla, 30, contentY + 27, ACCENT);
        text(graphics, "Nur tatsächlich gefangene Items mit mindestens 1x werden angezeigt.", 30, contentY + 42, MUTED);
        drawVanillaRows(graphics, vanillaRows, 30, contentY + 62, leftWidth - 24, panelBottom - (contentY + 68));

        panel(graphics, rightX, contentY, rightWidth, panelBottom - contentY, "Mini-Game");
        int innerX = rightX + 12;
        int y = contentY + 27;
        text(graphics, "Verkauft: " + fmt(fisher.catches) + "  ·  OPShards: " + fmt(fisher.shards), innerX, y, fisher.catches > 0 ? Job.FISCHER.color : MUTED);
        y += 15;
        text(graphics, "Geld: " + money(fisher.money) + "$  ·  Ø/Fang: " + money(fisher.moneyPerCatch()) + "$ / " + decimals(fisher.shardsPerCatch()) + " Shards", innerX, y, MUTED);
        y += 18;
        // Converts the panel width into a character budget at about 6 px per char, with a minimum
        // of 22.
        int wrapChars = Math.max(22, (rightWidth - 28) / 6);
        y = drawWrappedMap(graphics, "Größen: ", minigame.sizes, innerX, y, wrapChars, TEXT) + 3;
        y = drawWrappedMap(graphics, "Seltenheit: ", minigame.rarities, innerX, y, wrapChars, TEXT) + 5;
        // The last-catch line appears only when there is one and the screen is at least 430 px
        // tall; the size part is left out if blank.
        if (screenHeight >= 430 && minigame.last != null) {
            String suffix = minigame.last.size.isBlank() ? "" : " · " + minigame.last.size;
            text(graphics, "Letzter Fang: " + minigame.last.fish + suffix + " · " + minigame.last.rarity, innerX, y, 0xFFFFD54F);
            y += 17;
        }
        text(graphics, "Fänge", innerX, y, ACCENT);
        y += 14;
        drawFishRows(graphics, minigame.fish, innerX, y, rightWidth - 24, panelBottom - y - 6);
    }

    /**
     * Rows are 15 px tall. When more rows exist than fit the height, they spill into a second
     * column, with rowsPerColumn = ceil(n / columns) capped at the fit. Example: 25 rows in 150 px
     * gives maxRows 10, two columns, 20 rows shown and "+5 weitere" below.
     */
    private static void drawVanillaRows(Object graphics, List<Row> rows, int x, int y, int width, int height) {
        if (rows.isEmpty()) {
            text(graphics, "Noch keine Vanilla-Fänge in diesem Zeitraum.", x, y, MUTED);
            return;
        }
        int lineHeight = 15;
        int maxRows = Math.max(1, height / lineHeight);
        int columns = rows.size() > maxRows ? 2 : 1;
        int rowsPerColumn = Math.min(maxRows, (rows.size() + columns - 1) / columns);
        int columnWidth = width / columns;
        int shown = Math.min(rows.size(), rowsPerColumn * columns);
        for (int index = 0; index < shown; index++) {
            int column = index / rowsPerColumn;
            int row = index % rowsPerColumn;
            Row item = rows.get(index);
            int columnX = x + column * columnWidth;
            // The count column sits 58 px from the column's right edge, but never closer than 90
            // px to its left edge.
            int numberX = columnX + Math.max(90, columnWidth - 58);
            text(graphics, item.label, columnX, y + row * lineHeight, TEXT);
            text(graphics, fmt(item.value) + "x", numberX, y + row * lineHeight, item.value > 0 ? Job.FISCHER.color : MUTED);
        }
        if (shown < rows.size()) {
            text(graphics, "+" + (rows.size() - shown) + " weitere", x, y + rowsPerColumn * lineHeight, MUTED);
        }
    }

    /**
     * Uses the same column layout as drawVanillaRows with 17 px rows, in the map's iteration
     * order. Names are shortened to fit between the column start and the count.
     */
    private static void drawFishRows(Object graphics, LinkedHashMap<String, Long> fish, int x, int y, int width, int height) {
        if (fish.isEmpty()) {
            text(graphics, "Noch keine Mini-Game-Fänge in diesem Zeitraum.", x, y, MUTED);
            return;
        }
        ArrayList<Map.Entry<String, Long>> rows = new ArrayList<>(fish.entrySet());
        int lineHeight = 17;
        int maxRows = Math.max(1, height / lineHeight);
        int columns = rows.size() > maxRows ? 2 : 1;
        int rowsPerColumn = Math.min(maxRows, (rows.size() + columns - 1) / columns);
        int columnWidth = width / columns;
        int shown = Math.min(rows.size(), rowsPerColumn * columns);
        int nameLimit = Math.max(10, (columnWidth - 54) / 6);
        for (int index = 0; index < shown; index++) {
            int column = index / rowsPerColumn;
            int row = index % rowsPerColumn;
            Map.Entry<String, Long> item = rows.get(index);
            int columnX = x + column * columnWidth;
            int numberX = columnX + Math.max(90, columnWidth - 54);
            text(graphics, shorten(item.getKey(), nameLimit), columnX, y + row * lineHeight, TEXT);
            text(graphics, fmt(item.getValue()) + "x", numberX, y + row * lineHeight, 0xFFE91E63);
        }
        if (shown < rows.size()) {
            text(graphics, "+" + (rows.size() - shown) + " weitere Fänge", x, y + rowsPerColumn * lineHeight, MUTED);
        }
    }

    /**
     * Joins "key count" entries with " · " and starts a new 14 px line once the next entry would
     * exceed maxChars. An entry longer than the budget still gets its own line. Entries with a
     * count of zero or less are skipped, so if all are skipped only the prefix is drawn. Returns
     * the y just below the last line.
     */
    private static int drawWrappedMap(Object graphics, String prefix, Map<String, Long> values, int x, int y, int maxChars, int color) {
        if (values.isEmpty()) {
            text(graphics, prefix + "-", x, y, MUTED);
            return y + 14;
        }
        StringBuilder current = new StringBuilder(prefix);
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            if (entry.getValue() <= 0L) {
                continue;
            }
            String value = entry.getKey() + " " + fmt(entry.getValue());
            // A separator is added only after the first entry on a line, which is the text past
            // the prefix.
            String separator = current.length() > prefix.length() ? " · " : "";
            if (current.length() + separator.length() + value.length() > maxChars && current.length() > prefix.length()) {
                text(graphics, current.toString(), x, y, color);
                y += 14;
                // Continuation lines carry no prefix. Clearing it also makes the length checks
                // compare against zero from here on.
                prefix = "";
                current = new StringBuilder();
                separator = "";
            }
            current.append(separator).append(value);
        }
        if (current.length() > 0) {
            text(graphics, current.toString(), x, y, color);
            y += 14;
        }
        return y;
    }

    /**
     * Keeps maxChars - 1 chars plus an ellipsis, so the result is exactly maxChars long, and at
     * least one char is kept. A null value gives an empty string.
     */
    private static String shorten(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxChars) {
            return value;
        }
        return value.substring(0, Math.max(1, maxChars - 1)) + "…";
    }

    private static void panel(Object graphics, int x, int y, int width, int height, String title) {
        fill(graphics, x, y, x + width, y + height, PANEL);
        text(graphics, title, x + 10, y + 8, ACCENT);
        fill(graphics, x + 10, y + 22, x + width - 10, y + 23, 0x553F424E);
    }

    private static void card(Object graphics, int x, int y, int width, int height, String label, String value, int color) {
        fill(graphics, x, y, x + width, y + height, PANEL_ALT);
        text(graphics, label, x + 10, y + 8, MUTED);
        text(graphics, value, x + 10, y + 25, color);
    }

    /**
     * Reads UiBridge's static period field by reflection. Any failure, or a value that is not a
     * Period, falls back to DAY.
     */
    private static Period currentPeriod() {
        try {
            if (periodField == null) {
                periodField = UiBridge.class.getDeclaredField("period");
                periodField.setAccessible(true);
            }
            Object value = periodField.get(null);
            if (value instanceof Period) {
                return (Period) value;
            }
        } catch (Throwable ignored) {
        }
        return Period.DAY;
    }

    private static String fmt(long value) {
        return INT.format(value);
    }

    private static String money(double value) {
        return MONEY.format(value);
    }

    /**
     * Uses the same two-decimal format as money.
     */
    private static String decimals(double value) {
        return MONEY.format(value);
    }

    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        DirectRenderBridge.fill(graphics, x1, y1, x2, y2, color);
    }

    private static void text(Object graphics, String value, int x, int y, int color) {
        DirectRenderBridge.drawText(graphics, value, x, y, color);
    }

    private static final class Row {
        final String label;
        final long value;

        Row(String label, long value) {
            this.label = label;
            this.value = value;
        }
    }
}
