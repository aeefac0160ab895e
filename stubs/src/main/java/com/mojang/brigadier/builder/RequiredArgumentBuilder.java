// Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.RequiredArgumentBuilder).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Builds an argument node.
 *
 * @param <S> the source type
 * @param <T> the argument's value type
 */
public final class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {

    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestionsProvider;

    private RequiredArgumentBuilder(final String name, final ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param name the argument's name
     * @param type its type
     * @param <S>  the source type
     * @param <T>  its value type
     * @return the builder
     */
    public static <S, T> RequiredArgumentBuilder<S, T> argument(final String name, final ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /**
     * @param provider what suggests the argument's values
     * @return this builder
     */
    public RequiredArgumentBuilder<S, T> suggests(final SuggestionProvider<S> provider) {
        this.suggestionsProvider = provider;
        return this;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        return withChildren(new CommandNode<>(name, type, getRequirement(), getCommand(), suggestionsProvider));
    }
}
