package com.mojang.brigadier.context;

/**
 * Stand-in for Brigadier's command context: the source and the input that ran the command.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

}
