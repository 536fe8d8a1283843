/*
 * Draws the fishing and ore dashboards with fill and text calls forwarded to DirectRenderBridge.
 * Each render call reads the selected period from a static field of UiBridge through reflection,
 * fetches a ResourceAggregate for that period and time from ResourceStatsStore, and draws a row of
 * summary cards. It then draws a list panel below the cards. The ore view sizes its panel from the
 * counts of positive entries and then fills it with two column groups, silk-touch blocks on the
 * left and drops on the right. The only shared state is the cached reflective field.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ResourceDashboardRenderer {
    private static final int PANEL = 0xE821252C;
    private static final int PANEL_ALT = 0xD82B3039;
    private static final int TEXT = 0xFFF2F4F7;
    private static final int MUTED = 0xFF9CA6B5;
    private static final int ACCENT = 0xFFFFA726;
    private static final int GREEN = 0xFF66BB6A;
    private static final int SILK = 0xFF81BFF6;
    /**
     * German grouping, so 12345 is shown as "12.345".
     */
    private static final NumberFormat INT = NumberFormat.getIntegerInstance(Locale.GERMANY);
    /**
     * Looked up lazily on first use and reused; stays null and is retried on the next call if the
     * lookup fails.
     */
    private static Field periodField;

    private ResourceDashboardRenderer() {
    }

    static void renderFishing(Object ctx, int w, int h, long now, boolean hasPeriodNavigator) {
        Period period = currentPeriod();
        ResourceAggregate aggregate = ResourceStatsStore.aggregate(period, now);
        // Content starts lower when a period navigator occupies the top area.
        int y = hasPeriodNavigator ? 128 : 106;
        long total = aggregate.fishingTotal();
        // Strict comparison keeps the first item in enum order on ties and leaves top null when
        // every count is zero, which shows "-".
        FishingItem top = null;
        long topValue = 0L;
        for (FishingItem item : FishingItem.values()) {
            long value = aggregate.fishing.getOrDefault(item, 0L);
            if (value > topValue) {
                topValue = value;
                top = item;
            }
        }

        int gap = 8;
        // Three cards share the width minus 18 px margins and two gaps, but never narrower than
        // 150; at w=500, (500-36-16)/3 = 149 becomes 150.
        int cardW = Math.max(150, (w - 36 - gap * 2) / 3);
        card(ctx, 18, y, cardW, 45, "Zeitraum", period.label, ACCENT);
        card(ctx, 18 + cardW + gap, y, cardW, 45, "Eigene F\u00e4nge", fmt(total), Job.FISCHER.color);
        card(ctx, 18 + (cardW + gap) * 2, y, cardW, 45, "H\u00e4ufigster Fang", top == null ? "-" : top.label, TEXT);

        int listTop = y + 55;
        // 34 px header plus 31 px per item, clipped to 24 px above the bottom.
        fill(ctx, 18, listTop, w - 18, Math.min(h - 24, listTop + 34 + FishingItem.values().length * 31), PANEL);
        text(ctx, "Fischer-Items", 28, listTop + 9, TEXT);
        // Starting at 1 avoids dividing by zero when all counts are zero.
        long max = 1;
        for (long value : aggregate.fishing.values()) max = Math.max(max, value);
        int rowY = listTop + 31;
        int labelX = 30;
        int amountX = Math.min(190, Math.max(145, w / 5));
        int barW = Math.max(100, w - amountX - 90 - 36);
        for (FishingItem item : FishingItem.values()) {
            long value = aggregate.fishing.getOrDefault(item, 0L);
            text(ctx, item.label, labelX, rowY + 4, Job.FISCHER.color);
            fill(ctx, amountX, rowY + 2, amountX + barW, rowY + 16, 0xFF343A44);
            // Any positive count gets at least 2 px; with barW 300, value 5 and max 100, the bar
            // is 15 px wide.
            int fillW = value <= 0 ? 0 : Math.max(2, (int) Math.round(barW * (value / (double) max)));
            if (fillW > 0) fill(ctx, amountX, rowY + 2, amountX + fillW, rowY + 16, Job.FISCHER.color);
            text(ctx, fmt(value), amountX + barW + 10, rowY + 4, value > 0 ? TEXT : MUTED);
            rowY += 31;
        }
    }

    static void renderOres(Object ctx, int w, int h, long now, boolean hasPeriodNavigator) {
        Period period = currentPeriod();
        ResourceAggregate aggregate = ResourceStatsStore.aggregate(period, now);
        int y = hasPeriodNavigator ? 128 : 106;

        long silkTotal = aggregate.oreSilkTotal();
        long dropTotal = aggregate.oreDropTotal();

        int gap = 8;
        // Four cards here, the last one replaced by the special-block card.
        int cardW = Math.max(125, (w - 36 - gap * 3) / 4);
        int cardH = 58;
        card(ctx, 18, y, cardW, cardH, "Zeitraum", period.label, ACCENT);
        card(ctx, 18 + cardW + gap, y, cardW, cardH, "Behutsamkeit", fmt(silkTotal), SILK);
        card(ctx, 18 + (cardW + gap) * 2, y, cardW, cardH, "Normal / Gl\u00fcck", fmt(dropTotal), GREEN);
        specialCard(ctx, 18 + (cardW + gap) * 3, y, cardW, cardH, aggregate);

        int listTop = y + cardH + 10;
        int rowHeight = 22;
        int maxRows = Math.max(4, (h - listTop - 64) / rowHeight);
        int silkCount = positiveSilkCount(aggregate);
        int dropCount = positiveDropCount(aggregate);
        // A group switches to two columns above 10 silk entries or 12 drop entries.
        int silkColumns = listColumns(silkCount, 10);
        int dropColumns = listColumns(dropCount, 12);
        // The panel needs as many rows as the taller group; 15 drops in 2 columns need 8 rows.
        // Using at least 1 keeps room for the "Keine" placeholder line.
        int neededRows = Math.max(1, Math.max(divCeil(Math.max(1, silkCount), silkColumns), divCeil(Math.max(1, dropCount), dropColumns)));
        // 38 px for headings plus rows of 22 px and 10 px padding, clipped to 24 px above the
        // bottom.
        int panelBottom = Math.min(h - 24, listTop + 38 + neededRows * rowHeight + 10);
        fill(ctx, 18, listTop, w - 18, panelBottom, PANEL);

        renderOreSplitDetails(ctx, aggregate, 28, listTop + 8, w - 28, panelBottom - 6, rowHeight);
    }

    /**
     * Lists only entries with a positive count, so the counts must match positiveSilkCount and
     * positiveDropCount used for the panel height.
     */
    static void renderOreSplitDetails(Object ctx, ResourceAggregate aggregate, int left, int top, int right, int bottom, int rowHeight) {
        List<OreType> silk = new ArrayList<>();
        for (OreType type : OreType.values()) if (aggregate.oreSilk.getOrDefault(type, 0L) > 0L) silk.add(type);
        List<OreDropType> drops = new ArrayList<>();
        for (OreDropType type : OreDropType.values()) if (aggregate.oreDrops.getOrDefault(type, 0L) > 0L) drops.add(type);

        int maxRows = Math.max(1, (bottom - top - 24) / Math.max(1, rowHeight));
        int silkColumns = listColumns(silk.size(), 10);
        int dropColumns = listColumns(drops.size(), 12);
        int totalColumns = silkColumns + dropColumns;
        int colGap = 18;
        // All columns share the width after the gaps, with a floor of 115 px; for 444 px and two
        // columns each gets (444-18)/2 = 213.
        int colW = Math.max(115, (Math.max(1, right - left) - colGap * (totalColumns - 1)) / totalColumns);

        int silkWidth = silkColumns * colW + (silkColumns - 1) * colGap;
        int dropStart = left + silkWidth + colGap;
        int dropWidth = dropColumns * colW + (dropColumns - 1) * colGap;

        centeredText(ctx, "Behutsamkeit \u00b7 Erzbl\u00f6cke", left, left + silkWidth, top, SILK);
        centeredText(ctx, "Normal/Gl\u00fcck \u00b7 Drops", dropStart, Math.min(right, dropStart + dropWidth), top, GREEN);

        int splitX = left + silkWidth + colGap / 2;
        // A 1 px divider sits in the middle of the gap between the groups and is drawn only if it
        // lands inside the bounds.
        if (splitX > left && splitX < right) fill(ctx, splitX, top, splitX + 1, bottom, 0x403F4650);

        drawSilkEntries(ctx, aggregate, silk, left, top + 20, silkColumns, colW, colGap, rowHeight);
        drawDropEntries(ctx, aggregate, drops, dropStart, top + 20, dropColumns, colW, colGap, rowHeight);
    }

    private static void drawSilkEntries(Object ctx, ResourceAggregate aggregate, List<OreType> rows, int left, int top, int columns, int colW, int colGap, int rowHeight) {
        if (rows.isEmpty()) {
            text(ctx, "Keine Erzbl\u00f6cke", left, top, MUTED);
            return;
        }
        // Entries fill column by column; 13 entries in 2 columns give 7 per column, so index 7
        // starts the second column.
        int perColumn = divCeil(rows.size(), columns);
        for (int index = 0; index < rows.size(); index++) {
            int column = index / perColumn;
            int row = index % perColumn;
            int x = left + column * (colW + colGap);
            int y = top + row * rowHeight;
            OreType type = rows.get(index);
            long value = aggregate.oreSilk.getOrDefault(type, 0L);
            drawNameValue(ctx, type.label, value, x, y, colW, SILK);
        }
    }

    private static void drawDropEntries(Object ctx, ResourceAggregate aggregate, List<OreDropType> rows, int left, int top, int columns, int colW, int colGap, int rowHeight) {
        if (rows.isEmpty()) {
            text(ctx, "Keine Drops", left, top, MUTED);
            return;
        }
        int perColumn = divCeil(rows.size(), columns);
        for (int index = 0; index < rows.size(); index++) {
            int column = index / perColumn;
            int row = index % perColumn;
            int x = left + column * (colW + colGap);
            int y = top + row * rowHeight;
            OreDropType type = rows.get(index);
            long value = aggregate.oreDrops.getOrDefault(type, 0L);
            drawNameValue(ctx, type.label, value, x, y, colW, GREEN);
        }
    }

    private static void drawNameValue(Object ctx, String name, long value, int x, int y, int width, int valueColor) {
        String valueText = fmt(value);
        text(ctx, name, x, y, TEXT);
        // The value starts at width minus width/4 clamped to 58..72; at width 213, 53 becomes 58,
        // so the value is drawn at x+155.
        int valueRight = x + Math.max(0, width - Math.min(72, Math.max(58, width / 4)));
        text(ctx, valueText, valueRight, y, valueColor);
    }

    private static int positiveSilkCount(ResourceAggregate aggregate) {
        int count = 0;
        for (OreType type : OreType.values()) if (aggregate.oreSilk.getOrDefault(type, 0L) > 0L) count++;
        return count;
    }

    private static int positiveDropCount(ResourceAggregate aggregate) {
        int count = 0;
        for (OreDropType type : OreDropType.values()) if (aggregate.oreDrops.getOrDefault(type, 0L) > 0L) count++;
        return count;
    }

    /**
     * The parameter is the threshold for a second column; never more than two columns, and an
     * empty list still gets one.
     */
    private static int listColumns(int count, int maxRows) {
        if (count <= 0) return 1;
        return count > maxRows ? 2 : 1;
    }

    /**
     * Ceiling division with the divisor raised to at least 1 and a result of at least 1;
     * divCeil(0, 2) returns 1.
     */
    private static int divCeil(int value, int divisor) {
        return Math.max(1, (value + Math.max(1, divisor) - 1) / Math.max(1, divisor));
    }

    private static void centeredText(Object ctx, String text, int left, int right, int y, int color) {
        // Width is estimated at 6 px per character, not measured; text wider than the range starts
        // at left.
        int textWidth = text.length() * 6;
        int x = left + Math.max(0, (right - left - textWidth) / 2);
        text(ctx, text, x, y, color);
    }

    /**
     * Any reflection failure or a value that is not a Period falls back to Period.DAY.
     */
    private static Period currentPeriod() {
        try {
            if (periodField == null) {
                periodField = UiBridge.class.getDeclaredField("period");
                periodField.setAccessible(true);
            }
            Object value = periodField.get(null);
            if (value instanceof Period) return (Period) value;
        } catch (Throwable ignored) {
        }
        return Period.DAY;
    }

    /**
     * Uses the same split into groups of 56; 112 shows "(entspricht 2 Rahmen)" and 130 shows "2
     * Rahmen + 18/56".
     */
    private static void specialCard(Object ctx, int x, int y, int w, int h, ResourceAggregate aggregate) {
        long spawner = aggregate.special(SpecialBlockType.SPAWNER);
        long deepslate = aggregate.special(SpecialBlockType.REINFORCED_DEEPSLATE);
        long frames = deepslate / 56L;
        long remainder = deepslate % 56L;
        fill(ctx, x, y, x + w, y + h, PANEL_ALT);
        text(ctx, "Sonderbl\u00f6cke", x + 10, y + 7, MUTED);
        text(ctx, "Spawner: " + fmt(spawner), x + 10, y + 20, TEXT);
        text(ctx, "Verst. Tiefenschiefer: " + fmt(deepslate), x + 10, y + 33, SILK);
        text(ctx, remainder == 0 ? "(entspricht " + frames + " Rahmen)" : "(entspricht " + frames + " Rahmen + " + remainder + "/56)", x + 10, y + 46, ACCENT);
    }

    private static void card(Object ctx, int x, int y, int w, int h, String label, String value, int valueColor) {
        fill(ctx, x, y, x + w, y + h, PANEL_ALT);
        text(ctx, label, x + 10, y + 8, MUTED);
        text(ctx, value, x + 10, y + 25, valueColor);
    }

    private static String fmt(long value) {
        return INT.format(value);
    }

    /**
     * Takes two corner points, not a width and height, so callers pass x + w and y + h.
     */
    private static void fill(Object ctx, int x1, int y1, int x2, int y2, int color) {
        DirectRenderBridge.fill(ctx, x1, y1, x2, y2, color);
    }

    private static void text(Object ctx, String s, int x, int y, int color) {
        DirectRenderBridge.drawText(ctx, s, x, y, color);
    }
}
