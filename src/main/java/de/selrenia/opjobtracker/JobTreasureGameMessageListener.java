/*
 * Hooks the Fabric client message events at client start. Both game-message events normalize
 * whitespace and feed each message to the treasure, shard and fisher stores. A message that
 * mentions a treasure is logged, and a treasure counts only when a non-overlay message equals the
 * exact server line. Chat events go through the same treasure filter but only log; they never
 * reach a store or the tracker.
 */
package de.selrenia.opjobtracker;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/**
 * Diagnose-Helfer für OPSucht-Jobschätze.
 * Er erzeugt keine eigenen Funde: bestätigt werden nur echte Client-GAME-Events.
 * ALLOW_CHAT wird absichtlich nicht gezählt, damit normale Spielerchats nie als Schatz erkannt werden.
 */
public final class JobTreasureGameMessageListener implements ClientModInitializer {
    /**
     * Compared against the whole normalized, uppercased message, so extra words or a different
     * prefix do not count.
     */
    private static final String SERVER_CHAT = "OPSUCHT » DU HAST EINEN JOBSCHATZ ERHALTEN!";
    private static final String TRUSTED_TITLE_TOKEN = "JOBSCHATZ GEFUNDEN";

    @Override
    public void onInitializeClient() {
        // Returning true lets the message through, since this handler only inspects it. ALLOW_GAME
        // and GAME both call inspectTrustedGame, so a message raised through both events reaches
        // the stores twice.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            inspectTrustedGame("ALLOW_GAME", message, overlay);
            return true;
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> inspectTrustedGame("GAME", message, overlay));

        // Bewusst nur Diagnose. Chat kann von Spielern nachgebaut werden und wird daher nie gezählt.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receivedAt) -> {
            inspectChat("ALLOW_CHAT", message, signedMessage, sender, params, receivedAt);
            return true;
        });
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receivedAt) ->
                inspectChat("CHAT", message, signedMessage, sender, params, receivedAt));

        System.out.println("[OPJobTracker] Jobschatz-/Belohnungs-Erkennung aktiv.");
    }

    private static void inspectTrustedGame(String source, class_2561 message, boolean overlay) {
        if (message == null) return;
        String raw = message.getString();
        String normalized = normalize(raw);
        // The stores receive every game message, before the treasure filter below.
        JobTreasureRewardStore.inspectTrustedGame(normalized, overlay);
        ShardTradeStore.inspectTrustedGame(normalized, overlay);
        FisherMiniGameStore.inspectTrustedGame(normalized, overlay);
        String upper = normalized.toUpperCase(Locale.ROOT);
        if (!isTreasureCandidate(upper)) return;
        System.out.println("[OPJobTracker][Jobschatz-DIAG] " + source + " overlay=" + overlay + " -> \"" + normalized + "\"");
        // Overlay messages are excluded, so an action-bar line with the same text never counts.
        if (!overlay && SERVER_CHAT.equals(upper)) {
            // Passes the fixed title token rather than the message text; the returned flag is only
            // logged.
            boolean countedByCurrentRules = TrackerEngine.onJobTreasureTitle(TRUSTED_TITLE_TOKEN);
            System.out.println("[OPJobTracker][Jobschatz] exakte Servermeldung via " + source + " erkannt; counted=" + countedByCurrentRules);
        }
    }

    private static void inspectChat(String source, class_2561 message, class_7471 signedMessage, GameProfile sender,
                                    class_2556.class_7602 params, Instant receivedAt) {
        if (message == null) return;
        String normalized = normalize(message.getString());
        if (!isTreasureCandidate(normalized.toUpperCase(Locale.ROOT))) return;
        System.out.println("[OPJobTracker][Jobschatz-DIAG] " + source
                + " PLAYER_CHAT_ONLY noCount=true signed=" + (signedMessage != null)
                + " sender=" + sender
                + " params=" + params
                + " received=" + receivedAt
                + " -> \"" + normalized + "\"");
    }

    private static boolean isTreasureCandidate(String upper) {
        // Any text containing SCHATZ passes, which already covers every JOBSCHATZ match.
        return upper.contains("JOBSCHATZ") || upper.contains("SCHATZ");
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        // Non-breaking spaces and line breaks become spaces, runs of whitespace collapse to one,
        // and the ends are trimmed, so "DU", two spaces and "HAST" become "DU HAST". This is what
        // lets SERVER_CHAT match exactly.
        return raw.replace('\u00A0', ' ').replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }
}
