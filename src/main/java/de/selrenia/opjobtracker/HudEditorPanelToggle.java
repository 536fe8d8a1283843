/*
 * Keeps one static visibility flag for the HUD editor panels, plus a button that flips it.
 * renderButton and handleClick derive the same right-aligned rectangle from the screen width and
 * shared constants, so drawing and hit-testing stay aligned. handleClick divides raw mouse
 * coordinates by uiScale before testing, and bottomPanelY reads the flag to place the panels.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

/**
 * Button in the HUD editor that hides or shows the panels.
 */
public final class HudEditorPanelToggle {

    private static final int BUTTON_W = 132;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_Y = 14;
    private static final int RIGHT_MARGIN = 18;

    private static boolean visible = true;

    private HudEditorPanelToggle() {
    }

    public static boolean visible() {
        return visible;
    }

    /**
     * Visible panels sit 184 above the bottom edge but never above y 58; e.g. height 300 gives
     * 116, and height 200 gives 58.
     */
    public static int bottomPanelY(int screenHeight) {
        // Hidden panels are moved below the screen edge.
        return visible ? Math.max(58, screenHeight - 184) : screenHeight + 40;
    }

    public static void renderButton(Object context, int screenWidth) {
        if (context == null) return;
        // Clamped to RIGHT_MARGIN so the button stays on screen when the width is smaller than the
        // button plus its margins.
        int x = Math.max(RIGHT_MARGIN, screenWidth - RIGHT_MARGIN - BUTTON_W);
        DirectRenderBridge.fill(context, x, BUTTON_Y, x + BUTTON_W, BUTTON_Y + BUTTON_H, 0xD82B3039);
        DirectRenderBridge.drawText(context, visible ? "Fenster ausblenden" : "Fenster anzeigen",
                x + 7, BUTTON_Y + 6, 0xFFF2F4F7);
    }

    public static boolean handleClick(Object mouseButtonEvent, float uiScale, int screenWidth) {
        if (mouseButtonEvent == null || uiScale <= 0F) return false;
        // Only button 0 is handled; other buttons, a null event and non-positive scales return
        // false without toggling.
        if (DirectRenderBridge.clickButton(mouseButtonEvent) != 0) return false;
        double mouseX = DirectRenderBridge.clickX(mouseButtonEvent) / uiScale;
        double mouseY = DirectRenderBridge.clickY(mouseButtonEvent) / uiScale;
        int x = Math.max(RIGHT_MARGIN, screenWidth - RIGHT_MARGIN - BUTTON_W);
        if (mouseX >= x && mouseX < x + BUTTON_W
                && mouseY >= BUTTON_Y && mouseY < BUTTON_Y + BUTTON_H) {
            visible = !visible;
            return true;
        }
        return false;
    }
}
