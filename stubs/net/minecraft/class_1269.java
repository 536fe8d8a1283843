package net.minecraft;

/**
 * Stand-in for Minecraft's action result (class_1269): PASS, which lets the next listener and the
 * game go on.
 */
public final class class_1269 {
    public static final class_1269 field_5811 = new class_1269();

    private class_1269() {
    }
}
