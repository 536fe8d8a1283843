/*
 * Client entry point. It runs the shared core setup and then wires the mod into the client. It
 * registers two key bindings in a common category, two listeners that run at the end of every
 * client tick, a client command, a hook on outgoing commands, and a HUD element. The key bindings
 * are handed to Bootstrap, where other code can read them.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DeferredScreenOpener;
import de.selrenia.opjobtracker.integration.DirectCommandFallback;
import de.selrenia.opjobtracker.integration.DirectCommandListener;
import de.selrenia.opjobtracker.integration.DirectHudElement;
import de.selrenia.opjobtracker.integration.DirectTickListener;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public class OPJobTrackerClient implements ClientModInitializer
{
    @Override
    public void onInitializeClient()
    {
        // This is the same core setup that the common entry point runs.
        Bootstrap.initializeCore();

        // Both key bindings below go into this one category, identified as opjobtracker:general.
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("opjobtracker", "general"));
        // Defaults to J; the translation key supplies the name shown in the controls menu.
        Bootstrap.setKeyBinding(KeyBindingHelper.registerKeyBinding(new class_304(
                "key.opjobtracker.open",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J,
                category
        )));
        // Defaults to K.
        Bootstrap.setResetSessionKeyBinding(KeyBindingHelper.registerKeyBinding(new class_304(
                "key.opjobtracker.reset_session",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_K,
                category
        )));
        ClientTickEvents.END_CLIENT_TICK.register(new DirectTickListener());
        ClientTickEvents.END_CLIENT_TICK.register(new DeferredScreenOpener());
        ClientCommandRegistrationCallback.EVENT.register(new DirectCommandListener());
        // Uses the hook that sees a typed command before it is sent and can stop it.
        ClientSendMessageEvents.ALLOW_COMMAND.register(new DirectCommandFallback());
        // The element is drawn directly after the vanilla miscellaneous overlays layer.
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.MISC_OVERLAYS,
                class_2960.method_60655("opjobtracker", "hud"),
                new DirectHudElement()
        );
    }

}
