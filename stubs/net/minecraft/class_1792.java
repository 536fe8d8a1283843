package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's item (class_1792): one object an id, as in the game's registry; its
 * text is the id.
 */
public class class_1792 {
    private static final Map<class_2960, class_1792> ITEMS = new HashMap<>();

    private final class_2960 id;

    private class_1792(class_2960 id) {
        this.id = id;
    }

    /** Host side: the item with this id. */
    public static class_1792 of(class_2960 id) {
        return ITEMS.computeIfAbsent(id, class_1792::new);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
