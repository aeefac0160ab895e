// Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException).
package com.mojang.brigadier.exceptions;

/**
 * A command line that does not parse.
 */
public final class CommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public CommandSyntaxException(final String message) {
        super(message);
    }
}
