package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's block (class_2248): one object an id, as in the game's registry, with
 * its one state.
 */
public class class_2248 {
    private static final Map<class_2960, class_2248> BLOCKS = new HashMap<>();

    private final class_2960 id;
    private final class_2680 defaultState = new class_2680(this);

    private class_2248(class_2960 id) {
        this.id = id;
    }

    /** Host side: the block with this id. */
    public static class_2248 of(class_2960 id) {
        return BLOCKS.computeIfAbsent(id, class_2248::new);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
