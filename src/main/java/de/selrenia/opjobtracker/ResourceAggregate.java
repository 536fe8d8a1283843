/*
 * Keeps long counters for one stats period, split into fishing items, ore blocks, ore drops and
 * special blocks, each in its own enum-keyed map, and derives totals from them. The constructor
 * puts a zero under every enum constant, so every total is a plain sum over the map values. The
 * special-block count for reinforced deepslate is also split into whole groups of 56 and a
 * remainder.
 */
package de.selrenia.opjobtracker;

import java.util.EnumMap;

public final class ResourceAggregate {
    public final EnumMap<FishingItem, Long> fishing = new EnumMap<>(FishingItem.class);
    public final EnumMap<OreType, Long> oreSilk = new EnumMap<>(OreType.class);
    public final EnumMap<OreType, Long> oreFortune = new EnumMap<>(OreType.class);
    public final EnumMap<OreDropType, Long> oreDrops = new EnumMap<>(OreDropType.class);
    public final EnumMap<SpecialBlockType, Long> specialBlocks = new EnumMap<>(SpecialBlockType.class);

    public ResourceAggregate() {
        // Pre-filling every constant means the maps never lack a key at the start, so callers that
        // iterate values() see every item, including the zeros.
        for (FishingItem t : FishingItem.values()) fishing.put(t, 0L);
        for (OreType t : OreType.values()) {
            oreSilk.put(t, 0L);
            oreFortune.put(t, 0L);
        }
        for (OreDropType t : OreDropType.values()) oreDrops.put(t, 0L);
        for (SpecialBlockType t : SpecialBlockType.values()) specialBlocks.put(t, 0L);
    }

    public long fishingTotal() {
        long sum = 0;
        for (long value : fishing.values()) sum += value;
        return sum;
    }

    public long oreSilkTotal() {
        long sum = 0;
        for (long value : oreSilk.values()) sum += value;
        return sum;
    }

    public long oreFortuneTotal() {
        // Alias: liefert die Summe aller Drops (siehe oreDropTotal).
        return oreDropTotal();
    }

    public long oreDropTotal() {
        long sum = 0;
        for (long value : oreDrops.values()) sum += value;
        return sum;
    }

    /**
     * getOrDefault still returns 0 if the key was removed from the public map or the type is null.
     */
    public long special(SpecialBlockType type) {
        return specialBlocks.getOrDefault(type, 0L);
    }

    /**
     * Integer division drops the remainder; 130 blocks give 2 here and 18 in
     * ancientCityFrameRemainder.
     */
    public long ancientCityFrames() {
        return special(SpecialBlockType.REINFORCED_DEEPSLATE) / 56L;
    }

    public long ancientCityFrameRemainder() {
        return special(SpecialBlockType.REINFORCED_DEEPSLATE) % 56L;
    }
}
