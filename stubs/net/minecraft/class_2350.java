package net.minecraft;

/**
 * Stand-in for Minecraft's direction (class_2350): up, the face the host reports for an attacked
 * block.
 */
public enum class_2350 {
    field_11036
}
