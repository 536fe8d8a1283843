package com.mojang.brigadier.exceptions;

/**
 * Stand-in for Brigadier's syntax error: the input names no known command.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
