package de.selrenia.opjobtracker;

import java.util.Locale;

/**
 * Erkennt den Titel, den der Server bei einem Jobschatz zeigt.
 */
public final class JobTreasureParser {
    private static final String TITLE_TOKEN = "JOBSCHATZ GEFUNDEN";

    private JobTreasureParser() {}

    /**
     * True when the title holds JOBSCHATZ GEFUNDEN in any case, after § codes are stripped and
     * non-breaking spaces and line breaks are folded into single spaces. Null gives false.
     */
    public static boolean matchesTitle(String rawTitle) {
        if (rawTitle == null) return false;
        return normalize(rawTitle).toUpperCase(Locale.ROOT).contains(TITLE_TOKEN);
    }

    private static String normalize(String value) {
        return value.replaceAll("§[0-9A-FK-ORa-fk-or]", "").replace('\u00a0', ' ').replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }
}
