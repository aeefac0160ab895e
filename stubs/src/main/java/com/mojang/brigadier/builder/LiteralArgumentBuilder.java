// Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.LiteralArgumentBuilder).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * Builds a node that stands for one word.
 *
 * @param <S> the source type
 */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(final String literal) {
        this.literal = literal;
    }

    /**
     * @param name the word
     * @param <S>  the source type
     * @return the builder
     */
    public static <S> LiteralArgumentBuilder<S> literal(final String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        return withChildren(new LiteralCommandNode<>(literal, getRequirement(), getCommand()));
    }
}
