// Stand-in for the Paper server's API (io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent).
package io.papermc.paper.plugin.lifecycle.event.registrar;

/**
 * An event that hands out a registrar.
 *
 * @param <R> the registrar's type
 */
public interface ReloadableRegistrarEvent<R> {

    /** @return the registrar */
    R registrar();
}
