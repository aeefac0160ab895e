// Stand-in for the Paper server's API (io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds an owner's handlers of lifecycle events, such as the registration of commands.
 *
 * @param <O> the owner type
 */
public final class LifecycleEventManager<O> {

    private final Map<LifecycleEventType<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();

    /**
     * Registers a handler of an event.
     *
     * @param eventType the event
     * @param handler   the handler
     * @param <E>       the event's type
     */
    public <E> void registerEventHandler(final LifecycleEventType<E> eventType, final Consumer<? super E> handler) {
        handlers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * Host side: hands an event to its handlers.
     *
     * @param eventType the event
     * @param event     the event's value
     * @param <E>       the event's type
     */
    @SuppressWarnings("unchecked")
    public <E> void fire(final LifecycleEventType<E> eventType, final E event) {
        for (final Consumer<?> handler : handlers.getOrDefault(eventType, List.of())) {
            ((Consumer<? super E>) handler).accept(event);
        }
    }
}
