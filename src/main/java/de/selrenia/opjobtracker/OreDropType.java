/*
 * Lists the ore drop items the tracker can count, each with a German label and its item id.
 * fromItemId finds a type by scanning all constants for that exact id, and returns null for a null
 * or unknown id. legacyForOre maps a mined ore block type to the drop it stands for. The order of
 * the constants also sets the order of the ore buttons in the HUD editor.
 */
package de.selrenia.opjobtracker;

public enum OreDropType
{
    COAL("Kohle", "minecraft:coal"),
    RAW_IRON("Roheisen", "minecraft:raw_iron"),
    RAW_COPPER("Rohkupfer", "minecraft:raw_copper"),
    RAW_GOLD("Rohgold", "minecraft:raw_gold"),
    REDSTONE("Redstone", "minecraft:redstone"),
    LAPIS_LAZULI("Lapislazuli", "minecraft:lapis_lazuli"),
    DIAMOND("Diamanten", "minecraft:diamond"),
    EMERALD("Smaragde", "minecraft:emerald"),
    QUARTZ("Netherquarz", "minecraft:quartz"),
    GOLD_NUGGET("Goldnuggets", "minecraft:gold_nugget"),
    GILDED_BLACKSTONE("Golddurchzogener Schwarzstein", "minecraft:gilded_blackstone"),
    ANCIENT_DEBRIS("Antiker Schrott", "minecraft:ancient_debris");

    public final String label;
    public final String itemId;

    OreDropType(String label, String itemId)
    {
        this.label = label;
        this.itemId = itemId;
    }

    public static OreDropType fromItemId(String itemId)
    {
        if (itemId == null)
        {
            return null;
        }

        for (OreDropType type : values())
        {
            if (type.itemId.equals(itemId))
            {
                return type;
            }
        }

        return null;
    }

    /**
     * A switch expression on an enum with no default must cover every constant, so adding a
     * constant to OreType fails to compile until a case for it is added here.
     */
    public static OreDropType legacyForOre(OreType ore)
    {
        if (ore == null)
        {
            return null;
        }

        return switch (ore)
        {
            case COAL_ORE, DEEPSLATE_COAL_ORE -> COAL;
            case IRON_ORE, DEEPSLATE_IRON_ORE -> RAW_IRON;
            case COPPER_ORE, DEEPSLATE_COPPER_ORE -> RAW_COPPER;
            case GOLD_ORE, DEEPSLATE_GOLD_ORE -> RAW_GOLD;
            case REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE -> REDSTONE;
            case LAPIS_ORE, DEEPSLATE_LAPIS_ORE -> LAPIS_LAZULI;
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> DIAMOND;
            case EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> EMERALD;
            case NETHER_QUARTZ -> QUARTZ;
            // Both map to gold nuggets, so the GILDED_BLACKSTONE drop type is never returned by
            // this method.
            case NETHER_GOLD, GILDED_BLACKSTONE -> GOLD_NUGGET;
            case ANCIENT_DEBRIS -> ANCIENT_DEBRIS;
        };
    }
}
