// Stand-in for Mojang's Brigadier (com.mojang.brigadier.suggestion.SuggestionProvider).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;

import java.util.concurrent.CompletableFuture;

/**
 * Suggests values of an argument.
 *
 * @param <S> the source type
 */
@FunctionalInterface
public interface SuggestionProvider<S> {

    /**
     * @param context the command parsed so far
     * @param builder collects the suggestions
     * @return the suggestions
     */
    CompletableFuture<Suggestions> getSuggestions(CommandContext<S> context, SuggestionsBuilder builder);
}
