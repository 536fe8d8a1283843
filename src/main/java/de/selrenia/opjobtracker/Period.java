/*
 * Selectable time periods, each carrying a German display label.
 */
package de.selrenia.opjobtracker;

public enum Period {
    HOUR("Stunde"),
    DAY("Tag"),
    WEEK("Woche"),
    MONTH("Monat"),
    YEAR("Jahr"),
    ALL("Gesamt");

    public final String label;

    Period(String label) {
        this.label = label;
    }
}
