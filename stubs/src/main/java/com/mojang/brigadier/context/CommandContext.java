// Stand-in for Mojang's Brigadier (com.mojang.brigadier.context.CommandContext).
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed command: its source and its argument values.
 *
 * @param <S> the source type
 */
public final class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();

    /**
     * @param source who runs the command
     */
    public CommandContext(final S source) {
        this.source = source;
    }

    /** @return who runs the command */
    public S getSource() {
        return source;
    }

    /**
     * @param name  an argument's name
     * @param value its parsed value
     */
    public void putArgument(final String name, final Object value) {
        arguments.put(name, value);
    }

    /**
     * @param name  an argument's name
     * @param clazz its value type
     * @param <V>   its value type
     * @return its value
     */
    public <V> V getArgument(final String name, final Class<V> clazz) {
        final Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A wrong type throws ClassCastException here. Brigadier throws IllegalArgumentException.
        return clazz.cast(value);
    }
}
