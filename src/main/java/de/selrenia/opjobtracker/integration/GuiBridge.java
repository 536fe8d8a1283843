package de.selrenia.opjobtracker.integration;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class GuiBridge {
    private GuiBridge() {}

    /**
     * The client's open screen, null when none is open.
     */
    public static class_437 currentScreen(class_310 client) {
        return client.field_1755;
    }

    public static void setScreen(class_310 client, class_437 screen) {
        client.method_1507(screen);
    }
}
