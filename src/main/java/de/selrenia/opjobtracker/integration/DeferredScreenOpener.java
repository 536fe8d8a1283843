/*
 * Opens the job tracker screen two end ticks after a request, then watches for a few ticks whether
 * it stays active. request arms a countdown, and onEndTick creates and sets the screen when the
 * countdown reaches zero. markInit and markRendered record, by identity with the expected screen,
 * when that instance was initialised and first drawn. All state is static, so every instance and
 * caller shares one pending request.
 */
package de.selrenia.opjobtracker.integration;

import de.selrenia.opjobtracker.client.JobTrackerScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class DeferredScreenOpener implements ClientTickEvents.EndTick {
    private static int pendingTicks = -1;
    private static String source = "unknown";
    private static class_437 expectedScreen;
    private static int verifyTicks;
    private static boolean initSeen;
    private static boolean renderSeen;

    public static void request(String origin) {
        source = origin == null ? "unknown" : origin;
        // A value of 1 means the next end tick only counts down to 0 and the tick after that opens
        // the screen; -1 means nothing is pending.
        pendingTicks = 1;
        // Clearing the expected screen also ends any verification still running from an earlier
        // open.
        expectedScreen = null;
        verifyTicks = 0;
        initSeen = false;
        renderSeen = false;
        System.out.println("[OPJobTracker] UI: Öffnen vorgemerkt (" + source + ")");
    }

    public static void markInit(Object screen) {
        if (!initSeen && screen == expectedScreen) {
            initSeen = true;
            System.out.println("[OPJobTracker] UI: JobTrackerScreen.init erreicht");
        }
    }

    public static void markRendered(Object screen) {
        if (!renderSeen && screen == expectedScreen) {
            renderSeen = true;
            System.out.println("[OPJobTracker] UI: JobTrackerScreen erster Render erreicht");
        }
    }

    private static String screenName(class_437 screen) {
        if (screen == null) return "null";
        return screen.getClass().getName();
    }

    @Override
    public void onEndTick(class_310 client) {
        if (pendingTicks > 0) {
            pendingTicks--;
        } else if (pendingTicks == 0) {
            pendingTicks = -1;
            JobTrackerScreen opjtScreen = new JobTrackerScreen();
            expectedScreen = opjtScreen;
            // Verification covers eight ticks, this one included, because the check below runs in
            // the same call.
            verifyTicks = 8;
            class_437 before = GuiBridge.currentScreen(client);
            System.out.println("[OPJobTracker] UI: verzögertes Öffnen (" + source + "), vorher=" + screenName(before));
            GuiBridge.setScreen(client, opjtScreen);
            class_437 after = GuiBridge.currentScreen(client);
            System.out.println("[OPJobTracker] UI: nach setScreen=" + screenName(after) + ", identisch=" + (after == opjtScreen));
        }

        // For a few ticks after opening, check whether the screen is still the active one
        if (verifyTicks > 0 && expectedScreen != null) {
            class_437 current = GuiBridge.currentScreen(client);
            // Compared by identity: any other screen, null included, ends verification and clears
            // the expected screen, so later markInit and markRendered calls no longer match.
            if (current != expectedScreen) {
                System.out.println("[OPJobTracker] UI: Screen wurde wieder ersetzt -> " + screenName(current) + " (init=" + initSeen + ", render=" + renderSeen + ")");
                verifyTicks = 0;
                expectedScreen = null;
            } else {
                verifyTicks--;
                if (verifyTicks == 0) {
                    System.out.println("[OPJobTracker] UI: Screen blieb aktiv (init=" + initSeen + ", render=" + renderSeen + ")");
                    expectedScreen = null;
                }
            }
        }
    }
}
