package net.minecraft;

/**
 * Stand-in for Minecraft's signed chat message (class_7471): its sender and content.
 */
public record class_7471(java.util.UUID sender, class_2561 content) {
}
