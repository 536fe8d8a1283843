/*
 * Lists non-fish items that vanilla fishing can yield, each with a German display label and a
 * namespaced item id. The ids let inventory entries be matched back to an item.
 */
package de.selrenia.opjobtracker;

public enum ExtraFishingItem {
    LILY_PAD("Seerosenblatt", "minecraft:lily_pad"),
    LEATHER("Leder", "minecraft:leather"),
    STICK("Stock", "minecraft:stick"),
    TRIPWIRE_HOOK("Haken", "minecraft:tripwire_hook"),
    ROTTEN_FLESH("Verrottetes Fleisch", "minecraft:rotten_flesh"),
    STRING("Faden", "minecraft:string"),
    BOWL("Schüssel", "minecraft:bowl"),
    BONE("Knochen", "minecraft:bone"),
    LEATHER_BOOTS("Lederstiefel", "minecraft:leather_boots"),
    INK_SAC("Tintenbeutel", "minecraft:ink_sac"),
    FISHING_ROD("Angel", "minecraft:fishing_rod"),
    WATER_BOTTLE("Wasserflasche", "minecraft:potion");

    public final String label;
    public final String itemId;

    ExtraFishingItem(String label, String itemId) {
        this.label = label;
        this.itemId = itemId;
    }

    /**
     * Linear scan that compares only the id string, so every "minecraft:potion" entry maps to
     * WATER_BOTTLE. Both a null id and an unknown id return null.
     */
    public static ExtraFishingItem fromItemId(String itemId) {
        if (itemId == null) {
            return null;
        }

        for (ExtraFishingItem item : values()) {
            if (item.itemId.equals(itemId)) {
                return item;
            }
        }

        return null;
    }
}
