// Stand-in for the Paper server's API (io.papermc.paper.command.brigadier.Commands): builds and registers Brigadier commands.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * The registrar of the server's commands.
 */
public interface Commands {

    /**
     * @param literal the word
     * @return a builder of a literal node
     */
    static LiteralArgumentBuilder<CommandSourceStack> literal(final String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /**
     * @param name          the argument's name
     * @param argumentType  its type
     * @param <T>           its value type
     * @return a builder of an argument node
     */
    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name, final ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /**
     * Registers a command tree.
     *
     * @param node the root node of the command
     */
    void register(LiteralCommandNode<CommandSourceStack> node);
}
