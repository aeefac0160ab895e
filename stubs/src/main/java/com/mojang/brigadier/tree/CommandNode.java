// Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.CommandNode): a node of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A node of a command tree: a literal word, or an argument when it has an argument type.
 *
 * @param <S> the source type
 */
public class CommandNode<S> {

    /** The message of a line that matches no command. */
    public static final String UNKNOWN = "Unknown or incomplete command";

    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /**
     * @param name        the literal word, or the argument's name
     * @param type        the argument's type, null for a literal
     * @param requirement who may use the node
     * @param command     what the node runs when the line ends on it, or null
     * @param suggestions the argument's suggestions, or null
     */
    public CommandNode(final String name, final ArgumentType<?> type, final Predicate<S> requirement,
                       final Command<S> command, final SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    /** @return the literal word or the argument's name */
    public String getName() {
        return name;
    }

    /** @return what the node runs, or null */
    public Command<S> getCommand() {
        return command;
    }

    /**
     * @param child a node that may follow this one
     */
    public void addChild(final CommandNode<S> child) {
        // Brigadier merges a same-named child into the existing one. Here the new node replaces
        // it.
        children.put(child.name, child);
    }

    /**
     * Finds the child that a word stands for: a literal of that word, else an argument that parses it
     * (its value goes into the context). Nodes the source may not use are not there.
     *
     * @param word    the word
     * @param context the command parsed so far
     * @return the child
     * @throws CommandSyntaxException if no child takes the word
     */
    public CommandNode<S> findChild(final String word, final CommandContext<S> context) throws CommandSyntaxException {
        final CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null && literal.requirement.test(context.getSource())) {
            return literal;
        }
        CommandSyntaxException error = new CommandSyntaxException(UNKNOWN);
        for (final CommandNode<S> child : children.values()) {
            if (child.type != null && child.requirement.test(context.getSource())) {
                try {
                    context.putArgument(child.name, child.type.parse(word));
                    return child;
                } catch (final CommandSyntaxException e) {
                    error = e;
                }
            }
        }
        throw error;
    }

    /**
     * @param partial the partly typed next word
     * @param context the command parsed so far
     * @return the words that may follow, starting with the partial word
     */
    public List<String> suggest(final String partial, final CommandContext<S> context) {
        final List<String> result = new ArrayList<>();
        for (final CommandNode<S> child : children.values()) {
            if (!child.requirement.test(context.getSource())) {
                continue;
            }
            if (child.type == null) {
                result.add(child.name);
            } else if (child.suggestions != null) {
                result.addAll(child.suggestions.getSuggestions(context, new SuggestionsBuilder(partial)).join().list());
            }
        }
        final String prefix = partial.toLowerCase(Locale.ROOT);
        // This also drops provider suggestions that do not start with the partial word. Brigadier
        // leaves filtering them to the provider.
        result.removeIf(word -> !word.toLowerCase(Locale.ROOT).startsWith(prefix));
        return result;
    }
}
