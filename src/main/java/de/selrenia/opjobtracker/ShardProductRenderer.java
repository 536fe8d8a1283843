/*
 * Draws three side-by-side count cards for stone plates, wood bundles and digger mix. Each count
 * comes from ShardProductStore for the chosen period, and drawing goes through DirectRenderBridge.
 * Any failure is logged to stderr instead of propagating into the caller's render pass.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

public final class ShardProductRenderer {
    private static final int CARD_BG = 0x66323740;
    private static final int LABEL = 0xFFB8BBC5;
    private static final int ZERO = 0xFF9C9FA8;
    private static final int STONE = 0xFFB8BEC9;
    private static final int WOOD = 0xFF78C56B;
    private static final int MIX = 0xFFE6B43E;

    private ShardProductRenderer() {
    }

    public static void renderOverviewLine(Object ctx, int top, Period period, long nowMillis) {
        try {
            long stone = ShardProductStore.count(ShardProductStore.Type.STONE_PLATES, period, nowMillis);
            long wood = ShardProductStore.count(ShardProductStore.Type.WOOD_BUNDLES, period, nowMillis);
            long mix = ShardProductStore.count(ShardProductStore.Type.DIGGER_MIX, period, nowMillis);
            int width = DirectRenderBridge.contextWidth(ctx);
            int left = 28;
            int right = Math.max(left + 300, width - 28);
            int gap = 8;
            // Cards share the row between 28-pixel margins with two 8-pixel gaps, but the row
            // never shrinks below 300 pixels or a card below 88: width 800 gives (744 - 16) / 3 =
            // 242, placing cards at x 28, 278 and 528, while width 200 still gives 94.
            int cardWidth = Math.max(88, (Math.max(300, right - left) - gap * 2) / 3);
            int y = top + 58;
            int h = 28;

            drawCard(ctx, left, y, cardWidth, h, "Steinplatten", stone, STONE);
            drawCard(ctx, left + cardWidth + gap, y, cardWidth, h, "Holzbündel", wood, WOOD);
            drawCard(ctx, left + (cardWidth + gap) * 2, y, cardWidth, h, "Gräbergemisch", mix, MIX);
        } catch (Throwable t) {
            System.err.println("[OPJobTracker][Shard-UI] " + t);
        }
    }

    private static void drawCard(Object ctx, int x, int y, int width, int height, String label, long value, int accent) {
        DirectRenderBridge.fill(ctx, x, y, x + width, y + height, CARD_BG);
        DirectRenderBridge.fill(ctx, x, y, x + 2, y + height, accent);
        DirectRenderBridge.drawText(ctx, label, x + 8, y + 4, LABEL);
        // The number takes the card's accent colour only when positive; zero falls back to the
        // grey ZERO colour.
        DirectRenderBridge.drawText(ctx, Long.toString(value), x + 8, y + 16, value > 0 ? accent : ZERO);
    }
}
