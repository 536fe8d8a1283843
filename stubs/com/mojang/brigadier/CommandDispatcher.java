package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's dispatcher: registers literal commands and runs an input whose first
 * word names one, with the same case.
 */
public class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String word = input.trim().split("\\s+", 2)[0];
        Command<S> command = commands.get(word);
        if (command == null) {
            throw new CommandSyntaxException("Unknown command: " + word);
        }
        return command.run(new CommandContext<>(source, input));
    }
}
