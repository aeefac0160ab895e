/*
 * Declares a generic key-value cache contract: put, Optional lookup, supplier-based lookup,
 * invalidating one or all entries, and size.
 */
package com.priviza.cache;

import java.util.Optional;
import java.util.function.Supplier;

/** Interface for a generic key-value cache. */
public interface Cache<K, V> {
    void put(K key, V value);
    Optional<V> get(K key);
    V getOrCompute(K key, Supplier<V> supplier);
    void invalidate(K key);
    void invalidateAll();
    int size();
}
