package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Stand-in for Fabric API's HUD layers: the vanilla layers draw nothing here, so the attached
 * elements are drawn in the order attached.
 */
public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {
    }

    public static void attachElementAfter(class_2960 afterThis, class_2960 identifier, HudElement element) {
        ELEMENTS.add(element);
    }

    /** Host side: draws every attached element, once a frame. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : ELEMENTS) {
            element.render(context, tickCounter);
        }
    }
}
