package net.minecraft;

/**
 * Stand-in for Minecraft's input utilities (class_3675): the kinds of key code, a key or a mouse
 * button.
 */
public class class_3675 {
    public enum class_307 {
        field_1668,
        field_1672
    }
}
