/*
 * Hooks three packet-handling methods of class_634 at their head and passes the plain string of
 * each packet's text on to the tracker. Overlay packets and game messages whose comp_906 flag is
 * set both go to Bootstrap.onOverlayPacketMessage, other game messages go to
 * Bootstrap.onGameChatMessage, and title packets go to TrackerEngine.onJobTreasureTitle.
 */
package de.selrenia.opjobtracker.mixin.client;

import de.selrenia.opjobtracker.Bootstrap;
import de.selrenia.opjobtracker.TrackerEngine;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5894;
import net.minecraft.class_5904;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class GameMessageMixin {
    /**
     * Order 900 is lower than Mixin's default of 1000, so this injection is applied ahead of
     * default-order injections at the same head.
     */
    @Inject(method = "method_34076", at = @At("HEAD"), cancellable = true, order = 900)
    private void opjobtracker$onOverlayMessage(class_5894 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Nothing is forwarded unless the client instance exists and its method_18854 check
        // returns true.
        if (client == null || !client.method_18854()) return;
        if (packet == null) return;

        class_2561 overlay = packet.comp_2279();
        if (overlay != null) {
            // getString flattens the text component to plain characters, so the handler matches on
            // the text alone.
            Bootstrap.onOverlayPacketMessage(overlay.getString());
        }
    }

    @Inject(method = "method_34083", at = @At("HEAD"), order = 900)
    private void opjobtracker$onTitle(class_5904 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Same guard as the overlay hook, for the same reason.
        if (client == null || !client.method_18854()) return;
        if (packet == null) return;

        class_2561 title = packet.comp_2281();
        if (title != null) {
            TrackerEngine.onJobTreasureTitle(title.getString());
        }
    }

    @Inject(method = "method_43596", at = @At("HEAD"), order = 900)
    private void opjobtracker$onGameMessage(class_7439 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || !client.method_18854()) return;
        if (packet == null) return;

        // Overlay (action bar) game messages go to the same overlay handler as the method_34076
        // hook, so only non-overlay text reaches onGameChatMessage here.
        class_2561 message = packet.comp_763();
        if (message != null) {
            // Here comp_906 picks the route: true sends the text to the overlay handler, false to
            // the chat handler.
            if (packet.comp_906()) {
                Bootstrap.onOverlayPacketMessage(message.getString());
            } else {
                Bootstrap.onGameChatMessage(message.getString());
            }
        }
    }
}
