package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Stand-in for Minecraft's draw context (class_332): paints fills and text on an image, through
 * the current transform of its matrix stack, and keeps every text it drew with its position.
 */
public class class_332 {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public class_332(BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = matrices.transformPosition(new Vector2f(x1, y1));
        Vector2f b = matrices.transformPosition(new Vector2f(x2, y2));
        graphics.setColor(new Color(color, true));
        graphics.fill(new Rectangle2D.Float(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y)));
    }

    /** Text with its shadow one pixel down and right, in a quarter of the brightness. */
    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        String string = text.getString();
        Vector2f at = matrices.transformPosition(new Vector2f(x, y));
        Vector2f shadow = matrices.transformPosition(new Vector2f(x + 1, y + 1));
        float scale = matrices.transformDirection(new Vector2f(1, 0)).length();
        Font font = renderer.font.deriveFont(renderer.font.getSize2D() * scale);
        graphics.setFont(font);
        float ascent = graphics.getFontMetrics().getAscent();
        graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
        graphics.drawString(string, shadow.x, shadow.y + ascent);
        graphics.setColor(new Color(color, true));
        graphics.drawString(string, at.x, at.y + ascent);
        texts.add(Math.round(at.x) + "," + Math.round(at.y) + " " + string);
    }

    public int method_51421() {
        return image.getWidth();
    }

    public int method_51443() {
        return image.getHeight();
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** Host side: every text drawn, as "x,y text" in window pixels. */
    public List<String> texts() {
        return texts;
    }
}
