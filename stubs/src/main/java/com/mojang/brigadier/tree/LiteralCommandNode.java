// Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.LiteralCommandNode).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

/**
 * A node that stands for one word.
 *
 * @param <S> the source type
 */
public final class LiteralCommandNode<S> extends CommandNode<S> {

    /**
     * @param literal     the word
     * @param requirement who may use the node
     * @param command     what it runs, or null
     */
    public LiteralCommandNode(final String literal, final Predicate<S> requirement, final Command<S> command) {
        super(literal, null, requirement, command, null);
    }
}
