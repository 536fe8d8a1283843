package net.minecraft;

/**
 * Stand-in for Minecraft's block state (class_2680): its block, and no properties, so its text is
 * the block's.
 */
public class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
