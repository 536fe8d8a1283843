/*
 * A class_437 subclass for moving the HUD that forwards drawing and mouse press, drag and release
 * events to UiBridge's HUD editor methods, returning their boolean results unchanged.
 */
package de.selrenia.opjobtracker.client;

import de.selrenia.opjobtracker.UiBridge;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class HudEditScreen extends class_437 {
    public HudEditScreen() {
        super(class_2561.method_43470("OP Job Tracker - HUD verschieben"));
    }

    public void method_25394(class_332 drawContext, int mouseX, int mouseY, float tickDelta) {
        UiBridge.renderHudEditor(this, drawContext, mouseX, mouseY, tickDelta);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        return UiBridge.hudEditorMouseClicked(click, doubled);
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return UiBridge.hudEditorMouseDragged(click, deltaX, deltaY);
    }

    public boolean method_25406(class_11909 click) {
        return UiBridge.hudEditorMouseReleased(click);
    }

    @Override
    public void method_25419() {
        // UiBridge is told about the close before super.method_25419 runs its own logic.
        UiBridge.onHudEditorClose();
        super.method_25419();
    }

    public boolean method_25421() {
        return false;
    }
}
