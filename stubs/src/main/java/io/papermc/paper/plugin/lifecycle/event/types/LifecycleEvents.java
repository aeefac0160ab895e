// Stand-in for the Paper server's API (io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/**
 * The lifecycle events.
 */
public final class LifecycleEvents {

    /** Fired when the server's commands are registered: its registrar takes command trees. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");

    private LifecycleEvents() {
        throw new AssertionError("No instances");
    }
}
