package com.priviza.util;

/**
 * Argument checks that fail fast with a message naming the argument.
 */
public final class Preconditions {

    private Preconditions() {
        // This throws even when the constructor is called reflectively.
        throw new AssertionError("No instances");
    }

    /**
     * @param reference the value to check
     * @param name      its name for the message
     * @param <T>       its type
     * @return the value
     * @throws NullPointerException if the value is null
     */
    public static <T> T checkNotNull(final T reference, final String name) {
        // The checked value is returned, so the check can wrap an assignment.
        if (reference == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return reference;
    }

    /**
     * @param expression the condition that must hold
     * @param message    the message if it does not
     * @throws IllegalArgumentException if the condition is false
     */
    public static void checkArgument(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param value the value to check
     * @param name  its name for the message
     * @throws IllegalArgumentException if the value is zero or negative
     */
    public static void checkPositive(final int value, final String name) {
        // Zero is rejected as well as negatives.
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, got: " + value);
        }
    }
}
