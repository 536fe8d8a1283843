package net.minecraft;

import java.util.Map;

/**
 * Stand-in for Minecraft's item enchantments (class_9304): enchantment ids with their levels.
 */
public class class_9304 {
    /** Host side: no enchantments. */
    public static final class_9304 NONE = new class_9304(Map.of());

    private final Map<class_2960, Integer> levels;

    public class_9304(Map<class_2960, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }
}
