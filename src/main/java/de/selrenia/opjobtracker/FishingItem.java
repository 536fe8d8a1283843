/*
 * Maps vanilla Minecraft items caught while fishing to German display labels; fromItemId finds an
 * entry by exact item ID and returns null for null or unknown IDs.
 */
package de.selrenia.opjobtracker;

public enum FishingItem {
    NAME_TAG("Namensschild", "minecraft:name_tag"),
    NAUTILUS_SHELL("Nautilusschale", "minecraft:nautilus_shell"),
    SALMON("Lachs", "minecraft:salmon"),
    COD("Kabeljau", "minecraft:cod"),
    TROPICAL_FISH("Tropenfisch", "minecraft:tropical_fish"),
    PUFFERFISH("Kugelfisch", "minecraft:pufferfish");

    public final String label;
    public final String itemId;

    FishingItem(String label, String itemId) {
        this.label = label;
        this.itemId = itemId;
    }

    public static FishingItem fromItemId(String itemId) {
        if (itemId == null) return null;
        for (FishingItem value : values()) {
            if (value.itemId.equals(itemId)) return value;
        }
        return null;
    }
}
