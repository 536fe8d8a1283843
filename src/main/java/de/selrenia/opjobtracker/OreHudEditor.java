/*
 * Draws the panel that chooses which ores the HUD shows, and handles clicks on that panel. It
 * draws in a logical coordinate space that is scaled down on small windows. render records the
 * scale, the panel bounds and a hitbox for every button it draws. handleClick then tests clicks
 * against what the last render recorded, so render has to run before handleClick. All of this is
 * static state.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

import java.util.ArrayList;
import java.util.List;

public final class OreHudEditor
{
    /**
     * Colors are ARGB integers, with the alpha channel in the top byte.
     */
    private static final int PANEL = 0xD928292F;
    private static final int BUTTON = 0xD8282A31;
    private static final int ACTIVE = 0xFF3A6B55;
    private static final int TEXT = 0xFFF2F2F2;
    private static final int MUTED = 0xFF9DA1A8;
    private static final int ACCENT = 0xFFFFC400;

    private static float scale = 1.0F;
    private static int logicalW = 960;
    private static int logicalH = 540;
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;

    /**
     * Cleared and rebuilt on every render, so it only holds the buttons drawn in the last frame.
     */
    private static final List<Hitbox> hitboxes = new ArrayList<>();

    private OreHudEditor()
    {
    }

    private enum Action
    {
        ENABLED,
        ALL,
        NONE,
        ORE
    }

    private record Hitbox(int x, int y, int w, int h, Action action, OreDropType ore)
    {
        boolean contains(double mouseX, double mouseY)
        {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    public static void render(Object screen, Object graphics)
    {
        if (screen == null || graphics == null)
        {
            return;
        }

        int width = DirectRenderBridge.width(screen);
        int height = DirectRenderBridge.height(screen);
        scale = adaptiveUiScale(width, height);
        logicalW = logicalSize(width, scale, 960);
        logicalH = logicalSize(height, scale, 540);
        panelW = 214;
        panelH = 230;
        // Anchors the panel 10 units from the right edge but never left of 740. At the minimum
        // logical width of 960, 960 - 214 - 10 = 736, so the panel sits at 740.
        panelX = Math.max(740, logicalW - panelW - 10);
        panelY = 58;
        hitboxes.clear();

        DirectRenderBridge.pushTransform(graphics, 0.0F, 0.0F, scale);
        try
        {
            HudEditorPanelToggle.renderButton(graphics, logicalW);
            // When the panel is hidden, no hitboxes are recorded, and the finally block still
            // restores the transform.
            if (!HudEditorPanelToggle.visible())
            {
                return;
            }

            DirectRenderBridge.fill(graphics, panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
            DirectRenderBridge.drawText(graphics, "ERZE IM HUD", panelX + 10, panelY + 10, ACCENT);
            DirectRenderBridge.drawText(graphics, "Werte der aktuellen Session", panelX + 10, panelY + 23, MUTED);

            button(graphics, panelX + 10, panelY + 38, 92, 18, OreHudSettings.enabled() ? "Erz-HUD: AN" : "Erz-HUD: AUS", OreHudSettings.enabled(), Action.ENABLED, null);
            button(graphics, panelX + 106, panelY + 38, 44, 18, "Alle", false, Action.ALL, null);
            button(graphics, panelX + 154, panelY + 38, 50, 18, "Keine", false, Action.NONE, null);

            OreDropType[] values = OreDropType.values();
            int top = panelY + 66;
            int columnWidth = 96;

            // Lays the buttons out in two columns, 100 units apart, in enum order. The 12 drop
            // types fill 6 rows, so the last row ends at panelY + 66 + 5 × 23 + 18 = panelY + 199,
            // just above the notes drawn at 207.
            for (int i = 0; i < values.length; i++)
            {
                OreDropType value = values[i];
                int column = i % 2;
                int row = i / 2;
                button(graphics, panelX + 10 + column * 100, top + row * 23, columnWidth, 18,
                        OreHudOverlay.compactLabel(value), OreHudSettings.selected(value),
                        Action.ORE, value);
            }

            DirectRenderBridge.drawText(graphics, "Behutsamkeit = Blöcke", panelX + 10, panelY + 207, MUTED);
            DirectRenderBridge.drawText(graphics, "Normal/Glück = echte Drops", panelX + 10, panelY + 219, MUTED);
        }
        finally
        {
            DirectRenderBridge.popTransform(graphics);
        }
    }

    public static boolean handleClick(Object mouseButtonEvent)
    {
        if (mouseButtonEvent == null || scale <= 0.0F)
        {
            return false;
        }

        // The show/hide toggle is checked first, because it stays clickable while the panel is
        // hidden.
        if (HudEditorPanelToggle.handleClick(mouseButtonEvent, scale, logicalW))
        {
            return true;
        }

        if (!HudEditorPanelToggle.visible())
        {
            return false;
        }

        // Only button index 0 is handled here; clicks with any other button pass through.
        if (DirectRenderBridge.clickButton(mouseButtonEvent) != 0)
        {
            return false;
        }

        // Divides by the scale to turn screen coordinates into the logical units that the hitboxes
        // use.
        double mx = DirectRenderBridge.clickX(mouseButtonEvent) / scale;
        double my = DirectRenderBridge.clickY(mouseButtonEvent) / scale;

        for (Hitbox hitbox : hitboxes)
        {
            if (hitbox.contains(mx, my))
            {
                switch (hitbox.action)
                {
                    case ENABLED -> OreHudSettings.toggleEnabled();
                    case ALL -> OreHudSettings.selectAll();
                    case NONE -> OreHudSettings.clearAll();
                    case ORE -> OreHudSettings.toggle(hitbox.ore);
                }
                return true;
            }
        }

        // Clicks on the panel background are consumed so they don't reach the screen beneath;
        // clicks outside the panel return false.
        return mx >= panelX && mx < panelX + panelW && my >= panelY && my < panelY + panelH;
    }

    private static void button(Object graphics, int x, int y, int w, int h, String label, boolean active, Action action, OreDropType ore)
    {
        DirectRenderBridge.fill(graphics, x, y, x + w, y + h, active ? ACTIVE : BUTTON);
        if (active)
        {
            // An active button gets a 2-unit accent strip along its bottom edge.
            DirectRenderBridge.fill(graphics, x, y + h - 2, x + w, y + h, ACCENT);
        }
        DirectRenderBridge.drawText(graphics, label, x + 5, y + 5, TEXT);
        hitboxes.add(new Hitbox(x, y, w, h, action, ore));
    }

    /**
     * Example: a 640×360 window gives min(0.667, 0.667) = 0.667, while 1920×1080 gives 2, which is
     * capped to 1. The scale never goes below 0.25.
     */
    private static float adaptiveUiScale(int w, int h)
    {
        if (w <= 0 || h <= 0)
        {
            return 1.0F;
        }
        float byWidth = w / 960.0F;
        float byHeight = h / 540.0F;
        return Math.max(0.25F, Math.min(1.0F, Math.min(byWidth, byHeight)));
    }

    /**
     * Example: 640 physical units at scale 0.667 give ceil(960) = 960 logical units; the result
     * never falls below the minimum, so the layout always has at least a 960×540 space.
     */
    private static int logicalSize(int physical, float adaptiveScale, int minimum)
    {
        if (physical <= 0 || adaptiveScale <= 0.0F)
        {
            return minimum;
        }
        return Math.max(minimum, (int) Math.ceil(physical / (double) adaptiveScale));
    }
}
