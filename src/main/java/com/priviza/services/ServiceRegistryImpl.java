/*
 * Keeps one service object per Class key in a concurrent map. Registering the same type again
 * replaces the earlier service, and lookups cast the stored object back with type.cast.
 */
package com.priviza.services;

import com.priviza.api.ServiceRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map-backed {@link ServiceRegistry}: one instance per registered type.
 */
public final class ServiceRegistryImpl implements ServiceRegistry {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> type, T service) {
        // Both arguments are rejected when null, so a lookup can never find a null value under a
        // registered type.
        services.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(service, "service"));
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if no service is registered under the type
     */
    @Override
    public <T> T get(Class<T> type) {
        return getOptional(type).orElseThrow(() ->
                new IllegalStateException("No service registered for " + type.getName()));
    }

    @Override
    public <T> Optional<T> getOptional(Class<T> type) {
        // Returns empty when nothing is registered under the type.
        return Optional.ofNullable(services.get(type)).map(type::cast);
    }

    @Override
    public <T> boolean has(Class<T> type) {
        // Checks the key only.
        return services.containsKey(type);
    }

    @Override
    public void unregisterAll() {
        services.clear();
    }

    /**
     * Returns the number of registered services.
     */
    public int size() {
        return services.size();
    }
}
