package net.minecraft;

import java.util.Arrays;

/**
 * Stand-in for Minecraft's player inventory (class_1661): 36 slots, the first the selected hotbar
 * slot. Items arrive onto stacks of the same item and name first, then into empty slots, up to 64
 * a stack.
 */
public class class_1661 {
    private static final int MAX_COUNT = 64;

    private final class_1799[] slots = new class_1799[36];

    public class_1661() {
        Arrays.fill(slots, class_1799.field_8037);
    }

    public int method_5439() {
        return slots.length;
    }

    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    /** Host side: the stack in the selected hotbar slot. */
    public void setMainHand(class_1799 stack) {
        slots[0] = stack;
    }

    /** Host side: items arrive; what finds no room is lost. */
    public void give(class_1792 item, int count, String name) {
        while (count > 0) {
            int slot = slotFor(item, name);
            if (slot < 0) {
                return;
            }
            if (slots[slot].count == 0) {
                slots[slot] = new class_1799(item, 0, name, class_9304.NONE);
            }
            int added = Math.min(count, MAX_COUNT - slots[slot].count);
            slots[slot].count += added;
            count -= added;
        }
    }

    /** Host side: items of the item leave, from the first slot on, whatever their name. */
    public void take(class_1792 item, int count) {
        for (int slot = 0; slot < slots.length && count > 0; slot++) {
            class_1799 stack = slots[slot];
            if (stack.count == 0 || stack.method_7909() != item) {
                continue;
            }
            int taken = Math.min(count, stack.count);
            stack.count -= taken;
            count -= taken;
            if (stack.count == 0) {
                slots[slot] = class_1799.field_8037;
            }
        }
    }

    private int slotFor(class_1792 item, String name) {
        int empty = -1;
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot].stacksWith(item, name) && slots[slot].count < MAX_COUNT) {
                return slot;
            }
            if (empty < 0 && slots[slot].count == 0) {
                empty = slot;
            }
        }
        return empty;
    }
}
