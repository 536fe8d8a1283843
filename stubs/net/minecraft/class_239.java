package net.minecraft;

/**
 * Stand-in for Minecraft's hit result (class_239): what the crosshair points at.
 */
public abstract class class_239 {
}
