/*
 * Forwards the client to ExtraFishingTracker.tick and prints any Throwable to stderr instead of
 * letting it reach the caller.
 */
package de.selrenia.opjobtracker;

public final class ExtraFishingTickHook {
    private ExtraFishingTickHook() {}

    public static void tick(Object minecraftClient) {
        try {
            ExtraFishingTracker.tick(minecraftClient);
        } catch (Throwable throwable) {
            System.err.println("[OPJobTracker] Extra-Fischer-Tickfehler: " + throwable);
        }
    }
}
