/*
 * Fabric API also has MODIFY_GAME, GAME_CANCELED and CHAT_CANCELED events; this stub keeps only
 * the allow and receive events.
 */
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/**
 * Stand-in for Fabric API's receive events: a message is shown only if every ALLOW listener
 * allows it, and then the others hear of it.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(listeners -> (message, overlay) -> {
        for (AllowGame listener : listeners) {
            if (!listener.allowReceiveGameMessage(message, overlay)) {
                return false;
            }
        }
        return true;
    });
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> {
        for (Game listener : listeners) {
            listener.onReceiveGameMessage(message, overlay);
        }
    });
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> (message, signedMessage, sender, params, receivedAt) -> {
        for (AllowChat listener : listeners) {
            if (!listener.allowReceiveChatMessage(message, signedMessage, sender, params, receivedAt)) {
                return false;
            }
        }
        return true;
    });
    public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signedMessage, sender, params, receivedAt) -> {
        for (Chat listener : listeners) {
            listener.onReceiveChatMessage(message, signedMessage, sender, params, receivedAt);
        }
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender, class_2556.class_7602 params, Instant receivedAt);
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender, class_2556.class_7602 params, Instant receivedAt);
    }
}
