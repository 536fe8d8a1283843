package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/**
 * Stand-in for Brigadier's command: runs with its context and returns its result, 1 for success.
 */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
