// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments.StringArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/**
 * A single word.
 */
public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    /** @return the type of a single word */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    /**
     * @param context the parsed command
     * @param name    the argument's name
     * @return its value
     */
    public static String getString(final CommandContext<?> context, final String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(final String word) {
        // Takes any word. Brigadier's word() stops at characters such as @.
        return word;
    }
}
