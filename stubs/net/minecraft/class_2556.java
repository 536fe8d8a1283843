package net.minecraft;

/**
 * Stand-in for Minecraft's message type (class_2556) with the parameters of a chat message: the
 * sender's name.
 */
public class class_2556 {
    public record class_7602(class_2561 name) {
    }
}
