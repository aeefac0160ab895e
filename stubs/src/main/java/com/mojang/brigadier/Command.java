// Stand-in for Mojang's Brigadier (com.mojang.brigadier.Command).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/**
 * What a command node runs.
 *
 * @param <S> the source type
 */
@FunctionalInterface
public interface Command<S> {

    /**
     * @param context the parsed command
     * @return a result, 1 for success
     */
    int run(CommandContext<S> context);
}
