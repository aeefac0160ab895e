// Stand-in for Mojang's Brigadier (com.mojang.brigadier.CommandDispatcher): runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;

/**
 * Holds the registered command trees; walks them word by word.
 *
 * @param <S> the source type
 */
public final class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    /**
     * @param node the root node of a command
     * @return the node
     */
    public LiteralCommandNode<S> register(final LiteralCommandNode<S> node) {
        root.addChild(node);
        return node;
    }

    /**
     * Parses a line and runs the command of the node it ends on.
     *
     * @param input  the line, without its slash
     * @param source who runs it
     * @return the command's result
     * @throws CommandSyntaxException if the line is unknown, incomplete or has a bad argument
     */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        final CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        for (final String word : words(input)) {
            node = node.findChild(word, context);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(CommandNode.UNKNOWN);
        }
        return node.getCommand().run(context);
    }

    /**
     * @param input  a partly typed line
     * @param source who types it
     * @return the words that may complete its last word
     */
    public List<String> suggest(final String input, final S source) {
        final int split = input.lastIndexOf(' ');
        final CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        try {
            for (final String word : words(input.substring(0, split + 1))) {
                node = node.findChild(word, context);
            }
        } catch (final CommandSyntaxException e) {
            return List.of();
        }
        return node.suggest(input.substring(split + 1), context);
    }

    private static List<String> words(final String input) {
        final String trimmed = input.strip();
        // Splits on whitespace, unlike Brigadier, which reads each argument by its type. Quoted
        // text with spaces is never one argument here.
        return trimmed.isEmpty() ? List.of() : List.of(trimmed.split("\\s+"));
    }
}
