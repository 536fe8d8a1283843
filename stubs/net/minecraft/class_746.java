package net.minecraft;

/**
 * Stand-in for Minecraft's client player (class_746): the player this client plays.
 */
public class class_746 extends class_1657 {
}
