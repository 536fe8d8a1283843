/*
 * Static helpers that let code holding untyped Object references draw, measure and read click data
 * by casting them to the concrete Minecraft types; each call is one cast and one delegate.
 * pushTransform and popTransform must be paired.
 */
package de.selrenia.opjobtracker.integration;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

public class DirectRenderBridge {
    public static int width(Object screen) {
        return ((class_437) screen).field_22789;
    }

    public static int height(Object screen) {
        return ((class_437) screen).field_22790;
    }

    public static void fill(Object context, int x1, int y1, int x2, int y2, int color) {
        ((class_332) context).method_25294(x1, y1, x2, y2, color);
    }

    public static void drawText(Object context, String text, int x, int y, int color) {
        ((class_332) context).method_27535(class_310.method_1551().field_1772, class_2561.method_43470(text), x, y, color);
    }

    public static int contextWidth(Object context) {
        return ((class_332) context).method_51421();
    }

    public static int contextHeight(Object context) {
        return ((class_332) context).method_51443();
    }

    public static double clickX(Object click) {
        return ((class_11909) click).comp_4798();
    }

    public static double clickY(Object click) {
        return ((class_11909) click).comp_4799();
    }

    public static int clickButton(Object click) {
        return ((class_11909) click).method_74245();
    }

    /**
     * Translates and then scales, so content drawn at (0,0) lands at (x, y) and each unit spans
     * scale pixels; at scale 2, a box 10 wide is drawn 20 wide.
     */
    public static void pushTransform(Object context, float x, float y, float scale) {
        Matrix3x2fStack matrices = ((class_332) context).method_51448();
        matrices.pushMatrix();
        matrices.translate(x, y);
        matrices.scale(scale, scale);
    }

    public static void popTransform(Object context) {
        ((class_332) context).method_51448().popMatrix();
    }
}
