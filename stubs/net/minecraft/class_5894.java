package net.minecraft;

/**
 * Stand-in for Minecraft's action bar packet (class_5894).
 */
public record class_5894(class_2561 comp_2279) {
}
