package net.minecraft;

/**
 * Stand-in for Minecraft's game message packet (class_7439): a system message, shown in the
 * action bar when overlay is set.
 */
public record class_7439(class_2561 comp_763, boolean comp_906) {
}
