// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments.IntegerArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A whole number with a minimum.
 */
public final class IntegerArgumentType implements ArgumentType<Integer> {

    private final int minimum;

    private IntegerArgumentType(final int minimum) {
        this.minimum = minimum;
    }

    /**
     * @param min the smallest value allowed
     * @return the type
     */
    public static IntegerArgumentType integer(final int min) {
        return new IntegerArgumentType(min);
    }

    /**
     * @param context the parsed command
     * @param name    the argument's name
     * @return its value
     */
    public static int getInteger(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(final String word) throws CommandSyntaxException {
        final int value;
        try {
            // Integer.parseInt also takes a leading plus sign, which Brigadier's integer reader
            // rejects.
            value = Integer.parseInt(word);
        } catch (final NumberFormatException e) {
            throw new CommandSyntaxException("Expected a whole number, got '" + word + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("The number must be at least " + minimum + ", got " + value);
        }
        return value;
    }
}
