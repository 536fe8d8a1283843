/*
 * Registers the client command literal opjobtracker with no arguments; running it executes
 * OpenCommand.
 */
package de.selrenia.opjobtracker.integration;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_7157;

public class DirectCommandListener implements ClientCommandRegistrationCallback {
    public void register(CommandDispatcher dispatcher, class_7157 buildContext) {
        // Each registration creates a fresh OpenCommand as the executes handler.
        dispatcher.register(ClientCommandManager.literal("opjobtracker").executes(new OpenCommand()));
    }
}
