package net.minecraft;

/**
 * Stand-in for Minecraft's player (class_1657): the inventory, the stack in the main hand (the
 * selected hotbar slot) and the fishing bobber while the line is out.
 */
public class class_1657 {
    public class_1536 field_7513;

    private final class_1661 inventory = new class_1661();

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1799 method_6047() {
        return inventory.method_5438(0);
    }
}
