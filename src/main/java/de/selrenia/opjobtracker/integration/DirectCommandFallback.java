/*
 * Intercepts the client command opjobtracker, with or without a leading slash and in any letter
 * case, cancels sending it and schedules the tracker screen to open.
 */
package de.selrenia.opjobtracker.integration;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public final class DirectCommandFallback implements ClientSendMessageEvents.AllowCommand {
    @Override
    public boolean allowSendCommandMessage(String command) {
        String normalized = command == null ? "" : command.trim();
        if (normalized.startsWith("/")) normalized = normalized.substring(1);
        // Only an exact match counts, so "opjobtracker help" is sent on unchanged.
        if (normalized.equalsIgnoreCase("opjobtracker")) {
            System.out.println("[OPJobTracker] Client-Command-Fallback abgefangen: /opjobtracker");
            DeferredScreenOpener.request("command-fallback");
            return false;
        }
        return true;
    }
}
