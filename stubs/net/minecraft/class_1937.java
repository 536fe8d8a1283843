package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's world (class_1937): the block states set at positions, air everywhere
 * else.
 */
public class class_1937 {
    private static final class_2680 AIR = class_2248.of(class_2960.method_60655("minecraft", "air")).method_9564();

    private final Map<class_2338, class_2680> blocks = new HashMap<>();

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    /** Host side: sets the block at the position; air clears it. */
    public void setBlock(class_2338 pos, class_2680 state) {
        if (state == AIR) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }
}
