package net.minecraft;

import java.util.Objects;

/**
 * Stand-in for Minecraft's item stack (class_1799): an item, its count, a custom name or none (then
 * the item's id is its name) and its enchantments. The empty stack has a count of 0.
 */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.of(class_2960.method_60655("minecraft", "air")), 0, null, class_9304.NONE);

    private final class_1792 item;
    private final String customName;
    private final class_9304 enchantments;
    int count;

    /** Host side: a stack of the item. */
    public class_1799(class_1792 item, int count, String customName, class_9304 enchantments) {
        this.item = item;
        this.count = count;
        this.customName = customName;
        this.enchantments = enchantments;
    }

    public int method_7947() {
        return count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public class_2561 method_7964() {
        return class_2561.method_43470(customName != null ? customName : item.toString());
    }

    public class_9304 method_58657() {
        return enchantments;
    }

    /** Whether items of this item and name go onto this stack. */
    boolean stacksWith(class_1792 other, String name) {
        return count > 0 && item == other && Objects.equals(customName, name) && enchantments == class_9304.NONE;
    }
}
