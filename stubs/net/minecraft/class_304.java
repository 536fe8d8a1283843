package net.minecraft;

/**
 * Stand-in for Minecraft's key binding (class_304): counts the presses the host makes and tells
 * whether the key is held.
 */
public class class_304 {
    private final String translationKey;
    private int timesPressed;
    private boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
    }

    public String method_1431() {
        return translationKey;
    }

    /** Consumes one press. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    /** Host side: the key goes down (one press) or up. */
    public void setPressed(boolean down) {
        if (down) {
            timesPressed++;
        }
        pressed = down;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
