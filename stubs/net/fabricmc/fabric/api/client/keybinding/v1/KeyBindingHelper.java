package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_304;

/**
 * Stand-in for Fabric API's key binding registry: the bindings the host can press, by their
 * translation key.
 */
public final class KeyBindingHelper {
    private static final Map<String, class_304> BINDINGS = new LinkedHashMap<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.put(binding.method_1431(), binding);
        return binding;
    }

    /** Host side: the registered binding with this translation key, or null. */
    public static class_304 registered(String translationKey) {
        return BINDINGS.get(translationKey);
    }
}
