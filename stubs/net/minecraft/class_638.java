package net.minecraft;

/**
 * Stand-in for Minecraft's client world (class_638): the world the client is in.
 */
public class class_638 extends class_1937 {
}
