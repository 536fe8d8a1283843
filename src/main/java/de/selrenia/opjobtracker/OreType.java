/*
 * Lists the ore blocks with a German label, their block IDs and the item IDs they yield as fortune
 * drops, and maps IDs back to types. A block ID resolves to at most one type, the first in
 * declaration order, while a drop item ID can resolve to several, because stone and deepslate
 * variants share drops and nether gold ore and gilded blackstone both yield gold nuggets.
 * fromSilkItemId looks the item ID up among the block IDs.
 */
package de.selrenia.opjobtracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Erzbloecke mit ihren Block-IDs und den Item-IDs ihrer Glueck-Drops. */
public enum OreType {
    COAL_ORE("Kohleerz", set("minecraft:coal_ore"), set("minecraft:coal")),
    DEEPSLATE_COAL_ORE("Tiefenschiefer-Kohleerz", set("minecraft:deepslate_coal_ore"), set("minecraft:coal")),

    IRON_ORE("Eisenerz", set("minecraft:iron_ore"), set("minecraft:raw_iron")),
    DEEPSLATE_IRON_ORE("Tiefenschiefer-Eisenerz", set("minecraft:deepslate_iron_ore"), set("minecraft:raw_iron")),

    COPPER_ORE("Kupfererz", set("minecraft:copper_ore"), set("minecraft:raw_copper")),
    DEEPSLATE_COPPER_ORE("Tiefenschiefer-Kupfererz", set("minecraft:deepslate_copper_ore"), set("minecraft:raw_copper")),

    GOLD_ORE("Golderz", set("minecraft:gold_ore"), set("minecraft:raw_gold")),
    DEEPSLATE_GOLD_ORE("Tiefenschiefer-Golderz", set("minecraft:deepslate_gold_ore"), set("minecraft:raw_gold")),

    REDSTONE_ORE("Redstone-Erz", set("minecraft:redstone_ore"), set("minecraft:redstone")),
    DEEPSLATE_REDSTONE_ORE("Tiefenschiefer-Redstone-Erz", set("minecraft:deepslate_redstone_ore"), set("minecraft:redstone")),

    LAPIS_ORE("Lapislazulierz", set("minecraft:lapis_ore"), set("minecraft:lapis_lazuli")),
    DEEPSLATE_LAPIS_ORE("Tiefenschiefer-Lapislazulierz", set("minecraft:deepslate_lapis_ore"), set("minecraft:lapis_lazuli")),

    DIAMOND_ORE("Diamanterz", set("minecraft:diamond_ore"), set("minecraft:diamond")),
    DEEPSLATE_DIAMOND_ORE("Tiefenschiefer-Diamanterz", set("minecraft:deepslate_diamond_ore"), set("minecraft:diamond")),

    EMERALD_ORE("Smaragderz", set("minecraft:emerald_ore"), set("minecraft:emerald")),
    DEEPSLATE_EMERALD_ORE("Tiefenschiefer-Smaragderz", set("minecraft:deepslate_emerald_ore"), set("minecraft:emerald")),

    NETHER_QUARTZ("Netherquarzerz", set("minecraft:nether_quartz_ore"), set("minecraft:quartz")),
    NETHER_GOLD("Nethergolderz", set("minecraft:nether_gold_ore"), set("minecraft:gold_nugget")),

    GILDED_BLACKSTONE("Golddurchzogener Schwarzstein", set("minecraft:gilded_blackstone"), set("minecraft:gold_nugget")),
    /**
     * With no fortune drop IDs, fromFortuneDropId never returns this type.
     */
    ANCIENT_DEBRIS("Antiker Schrott", set("minecraft:ancient_debris"), set());

    public final String label;
    public final Set<String> blockIds;
    public final Set<String> fortuneDropIds;

    OreType(String label, Set<String> blockIds, Set<String> fortuneDropIds) {
        this.label = label;
        this.blockIds = blockIds;
        this.fortuneDropIds = fortuneDropIds;
    }

    /**
     * Null-safe; null gives false instead of a lookup.
     */
    public boolean isBlock(String id) {
        return id != null && blockIds.contains(id);
    }

    public boolean isFortuneDrop(String id) {
        return id != null && fortuneDropIds.contains(id);
    }

    /**
     * Scans in declaration order and returns the first type listing the ID, or null when none
     * does.
     */
    public static OreType fromBlockId(String id) {
        if (id == null) return null;
        for (OreType type : values()) {
            if (type.blockIds.contains(id)) return type;
        }
        return null;
    }

    public static OreType fromSilkItemId(String id) { return fromBlockId(id); }

    /**
     * Example: "minecraft:raw_iron" gives [IRON_ORE, DEEPSLATE_IRON_ORE]; an unknown ID gives an
     * empty list, and null an immutable empty one.
     */
    public static List<OreType> fromFortuneDropId(String id) {
        if (id == null) return List.of();
        List<OreType> matches = new ArrayList<>();
        for (OreType type : values()) {
            if (type.fortuneDropIds.contains(id)) matches.add(type);
        }
        return matches;
    }

    /**
     * Set.of rejects duplicate or null IDs with an exception while the enum constants are being
     * created.
     */
    private static Set<String> set(String... ids) {
        return ids == null || ids.length == 0 ? Set.of() : Set.of(ids);
    }
}
