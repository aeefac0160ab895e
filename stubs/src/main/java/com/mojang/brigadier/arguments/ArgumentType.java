// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments.ArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * The type of a command argument: parses one word.
 *
 * @param <T> the value type
 */
public interface ArgumentType<T> {

    /**
     * @param word the word typed
     * @return its value
     * @throws CommandSyntaxException if the word is not a value of this type
     */
    T parse(String word) throws CommandSyntaxException;
}
