/*
 * A class_437 subclass for the main tracker view that passes setup, drawing and clicks to UiBridge
 * and reports its init and each render to DeferredScreenOpener.
 */
package de.selrenia.opjobtracker.client;

import de.selrenia.opjobtracker.UiBridge;
import de.selrenia.opjobtracker.integration.DeferredScreenOpener;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class JobTrackerScreen extends class_437 {
    public JobTrackerScreen() {
        super(class_2561.method_43470("OP Job Tracker"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // super.method_25426 runs first, then UiBridge sets up the view, and only after that is
        // DeferredScreenOpener marked.
        UiBridge.onInit(this);
        DeferredScreenOpener.markInit(this);
    }

    public void method_25394(class_332 drawContext, int mouseX, int mouseY, float tickDelta) {
        UiBridge.render(this, drawContext, mouseX, mouseY, tickDelta);
        // Marked after UiBridge has drawn, so each mark follows a finished render call.
        DeferredScreenOpener.markRendered(this);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        return UiBridge.mouseClicked(this, click, doubled);
    }

    public boolean method_25421() {
        return false;
    }
}
