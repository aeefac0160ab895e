// Stand-in for the Paper server's API (io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType).
package io.papermc.paper.plugin.lifecycle.event.types;

/**
 * A kind of lifecycle event.
 *
 * @param <E> the event's type
 */
public final class LifecycleEventType<E> {

    private final String name;

    LifecycleEventType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
