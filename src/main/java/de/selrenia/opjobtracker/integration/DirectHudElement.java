/*
 * HUD element whose render passes only the draw context to UiBridge.renderHud and ignores the tick
 * counter.
 */
package de.selrenia.opjobtracker.integration;

import de.selrenia.opjobtracker.UiBridge;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public class DirectHudElement implements HudElement {
    public void render(class_332 context, class_9779 tickCounter) {
        UiBridge.renderHud(context);
    }
}
