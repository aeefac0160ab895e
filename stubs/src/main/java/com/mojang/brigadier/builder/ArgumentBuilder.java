// Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.ArgumentBuilder).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Builds a command node and its children.
 *
 * @param <S> the source type
 * @param <T> the builder's own type
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<CommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    /** @return this builder */
    protected abstract T getThis();

    /** @return the node */
    public abstract CommandNode<S> build();

    /**
     * @param argument a node that may follow this one
     * @return this builder
     */
    public T then(final ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return getThis();
    }

    /**
     * @param predicate who may use the node
     * @return this builder
     */
    public T requires(final Predicate<S> predicate) {
        this.requirement = predicate;
        return getThis();
    }

    /**
     * @param runs what the node runs when the line ends on it
     * @return this builder
     */
    public T executes(final Command<S> runs) {
        this.command = runs;
        return getThis();
    }

    /** @return who may use the node */
    protected Predicate<S> getRequirement() {
        return requirement;
    }

    /** @return what the node runs */
    protected Command<S> getCommand() {
        return command;
    }

    /**
     * @param node the built node
     * @param <N>  its type
     * @return the node, with the children added
     */
    protected <N extends CommandNode<S>> N withChildren(final N node) {
        children.forEach(node::addChild);
        return node;
    }
}
