// Stand-in for Mojang's Brigadier (com.mojang.brigadier.suggestion.SuggestionsBuilder).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Collects suggestions for a partly typed word.
 */
public final class SuggestionsBuilder {

    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    /**
     * @param remaining the partly typed word
     */
    public SuggestionsBuilder(final String remaining) {
        this.remaining = remaining;
    }

    /** @return the partly typed word */
    public String getRemaining() {
        return remaining;
    }

    /**
     * @param text a suggested word
     * @return this builder
     */
    public SuggestionsBuilder suggest(final String text) {
        // Brigadier drops text equal to getRemaining(). This keeps it.
        suggestions.add(text);
        return this;
    }

    /** @return the suggestions */
    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(suggestions)));
    }
}
