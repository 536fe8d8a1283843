package net.minecraft;

/**
 * Stand-in for Minecraft's fishing bobber (class_1536): the hook of a cast line.
 */
public class class_1536 {
}
