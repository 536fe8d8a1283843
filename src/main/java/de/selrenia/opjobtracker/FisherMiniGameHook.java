/*
 * Skips null or blank text; otherwise hands it to FisherMiniGameStore.inspectTrustedGame with
 * false, and prints any Throwable to stderr instead of rethrowing it.
 */
package de.selrenia.opjobtracker;

public final class FisherMiniGameHook {
    private FisherMiniGameHook() {}

    public static void inspect(String text) {
        if (text == null || text.isBlank()) return;
        try {
            FisherMiniGameStore.inspectTrustedGame(text, false);
        } catch (Throwable throwable) {
            System.err.println("[OPJobTracker] Fischer-MiniGame-Parserfehler: " + throwable);
        }
    }
}
