package net.minecraft;

import java.awt.Font;

/**
 * Stand-in for Minecraft's text renderer (class_327): the font the draw context paints text with,
 * 9 pixels high.
 */
public class class_327 {
    final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 9);
}
