package net.minecraft;

/**
 * Stand-in for Minecraft's render tick counter (class_9779), handed to HUD elements.
 */
public class class_9779 {
}
