/*
 * Fans one message out to the fisher mini-game hook and two stores, then reports a job treasure
 * when the message equals a fixed line. Each step has its own try block, so a failure in one is
 * only logged and the later steps still run.
 */
package de.selrenia.opjobtracker;

public final class TrustedGameBridge {
    private static final String TREASURE_LINE = "OPSUCHT » Du hast einen Jobschatz erhalten!";

    private TrustedGameBridge() {}

    public static void inspect(String text) {
        FisherMiniGameHook.inspect(text);
        if (text == null || text.isBlank()) return;
        try {
            JobTreasureRewardStore.inspectTrustedGame(text, false);
        } catch (Throwable throwable) {
            System.err.println("[OPJobTracker][Jobschatz-Belohnung] Systemchat-Prüfung fehlgeschlagen: " + throwable);
        }
        try {
            ShardTradeStore.inspectTrustedGame(text, false);
        } catch (Throwable throwable) {
            System.err.println("[OPJobTracker][Shardhandel] Systemchat-Prüfung fehlgeschlagen: " + throwable);
        }
        if (TREASURE_LINE.equalsIgnoreCase(normalize(text))) {
            try {
                TrackerEngine.onJobTreasureTitle("JOBSCHATZ GEFUNDEN");
            } catch (Throwable throwable) {
                System.err.println("[OPJobTracker][Jobschatz] Systemchat-Erkennung fehlgeschlagen: " + throwable);
            }
        }
    }

    private static String normalize(String value) {
        if (value == null) return "";
        // Strips § plus one format code, turns no-break spaces and line breaks into spaces and
        // collapses whitespace runs, so "§aOPSUCHT »\n Du hast…" becomes "OPSUCHT » Du hast…".
        return value.replaceAll("§[0-9A-FK-ORa-fk-or]", "").replace('\u00a0', ' ').replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }
}
