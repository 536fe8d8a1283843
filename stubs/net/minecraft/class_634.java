package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * Stand-in for Minecraft's client network handler (class_634): the packets that carry text. The
 * action bar and the title are kept as the HUD's last ones; a game message goes to Fabric's
 * receive events.
 */
public class class_634 {
    private class_2561 overlayMessage;
    private class_2561 title;

    public void method_34076(class_5894 packet) {
        overlayMessage = packet.comp_2279();
    }

    public void method_34083(class_5904 packet) {
        title = packet.comp_2281();
    }

    public void method_43596(class_7439 packet) {
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(packet.comp_763(), packet.comp_906())) {
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.comp_763(), packet.comp_906());
        }
    }
}
