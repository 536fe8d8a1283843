/*
 * Casts untyped key and client objects to their Minecraft types to poll class_304.method_1436 and
 * to hand new JobTrackerScreen or HudEditScreen instances to method_1507.
 */
package de.selrenia.opjobtracker.integration;

import de.selrenia.opjobtracker.client.HudEditScreen;
import de.selrenia.opjobtracker.client.JobTrackerScreen;

import net.minecraft.class_304;
import net.minecraft.class_310;

public class DirectUiBridge {
    public static boolean wasPressed(Object key) {
        return ((class_304) key).method_1436();
    }

    public static void openScreen(Object client) {
        ((class_310) client).method_1507(new JobTrackerScreen());
    }

    /**
     * Unlike openScreen, this uses the instance from class_310.method_1551 rather than a passed
     * client.
     */
    public static void openHudEditor() {
        class_310.method_1551().method_1507(new HudEditScreen());
    }
}
