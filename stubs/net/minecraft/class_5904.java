package net.minecraft;

/**
 * Stand-in for Minecraft's title packet (class_5904).
 */
public record class_5904(class_2561 comp_2281) {
}
