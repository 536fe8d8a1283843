/*
 * Names the two block kinds counted as special, each with a display label and a namespaced block
 * id, and maps free text to a kind by case-insensitive substring match.
 */
package de.selrenia.opjobtracker;

import java.util.Locale;

public enum SpecialBlockType {
    SPAWNER("Spawner", "minecraft:spawner"),
    REINFORCED_DEEPSLATE("Verstärkter Tiefenschiefer", "minecraft:reinforced_deepslate");

    public final String label;
    public final String blockId;
    SpecialBlockType(String label, String blockId) { this.label=label; this.blockId=blockId; }

    public static SpecialBlockType fromText(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        // Checked in declaration order, so the first id contained in the text wins.
        for (SpecialBlockType type : values()) if (lower.contains(type.blockId)) return type;
        return null;
    }
}
