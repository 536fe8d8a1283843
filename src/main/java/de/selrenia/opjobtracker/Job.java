/*
 * Lists the tracked jobs, each with a display label, the name expected in server text and a colour
 * int whose top byte is 0xFF, and maps action-bar text back to a job.
 */
package de.selrenia.opjobtracker;

import java.util.Locale;

public enum Job {
    MINER("Miner", "Minenarbeiter", 0xFF9EA7B3),
    HOLZFAELLER("Holzfäller", "Holzfäller", 0xFF4CAF50),
    GRAEBER("Gräber", "Gräber", 0xFFFF9800),
    JAEGER("Jäger", "Jäger", 0xFFE64A6B),
    FISCHER("Fischer", "Fischer", 0xFF26C6DA),
    FARMER("Farmer", "Farmer", 0xFFB9E769),
    BUILDER("Builder", "Builder", 0xFFFFC857);

    public final String displayName;
    public final String serverName;
    public final int color;

    Job(String displayName, String serverName, int color) {
        this.displayName = displayName;
        this.serverName = serverName;
        this.color = color;
    }

    /**
     * Does a case-insensitive substring match in declaration order, where the first hit wins. If
     * none hits, ae spellings such as "holzfaeller" are tried. Returns null when nothing matches;
     * a null input throws NullPointerException.
     */
    public static Job fromActionbar(String plain) {
        String lower = plain.toLowerCase(Locale.ROOT);
        for (Job j : values()) {
            if (lower.contains(j.serverName.toLowerCase(Locale.ROOT))) return j;
        }
        if (lower.contains("holzfaeller")) return HOLZFAELLER;
        if (lower.contains("graeber")) return GRAEBER;
        if (lower.contains("jaeger")) return JAEGER;
        return null;
    }
}
