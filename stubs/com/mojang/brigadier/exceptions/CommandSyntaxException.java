package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandSyntaxException. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier builds this exception from an exception type and a message, not from a plain
     * string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
