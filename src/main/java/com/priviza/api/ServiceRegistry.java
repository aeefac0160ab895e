package com.priviza.api;

import java.util.Optional;

/**
 * Registry for service lookup and dependency injection.
 */
public interface ServiceRegistry {

    /**
     * Registers a service instance under the given type.
     * 
     * @param type    the interface/class type
     * @param service the implementation
     * @param <T>     service type
     */
    <T> void register(Class<T> type, T service);

    /**
     * Retrieves a service by type.
     * 
     * @param type the interface/class type
     * @param <T>  service type
     * @return the service instance
     */
    <T> T get(Class<T> type);

    /**
     * Retrieves a service or empty if not registered.
     */
    <T> Optional<T> getOptional(Class<T> type);

    /**
     * Checks if a service type is registered.
     */
    <T> boolean has(Class<T> type);

    /**
     * Unregisters all services and clears state.
     * Called during shutdown.
     */
    void unregisterAll();
}
