package com.priviza.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * {@link Cache} whose entries expire a fixed number of seconds after they were put.
 * An expired entry is never returned; {@link #cleanup()} removes the expired entries.
 */
public final class ExpiringCache<K, V> implements Cache<K, V> {

    private final long lifetimeMillis;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    private record Entry<V>(V value, long expiresAt) {
        boolean isExpired(long now) {
            // At exactly expiresAt an entry already counts as expired.
            return now >= expiresAt;
        }
    }

    /**
     * Creates a cache whose entries live for the given number of seconds.
     *
     * @param seconds lifetime of each entry
     */
    public ExpiringCache(int seconds) {
        // The product is computed as a long, so a large seconds value cannot overflow int. For
        // example, 3_000_000 seconds becomes 3_000_000_000 ms. With zero seconds, an entry is
        // stale on its next read.
        this.lifetimeMillis = seconds * 1000L;
    }

    @Override
    public void put(K key, V value) {
        entries.put(key, new Entry<>(value, System.currentTimeMillis() + lifetimeMillis));
    }

    @Override
    public Optional<V> get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            // The two-argument remove deletes only this stale entry. A newer entry that another
            // thread put under the same key in the meantime stays.
            entries.remove(key, entry);
            return Optional.empty();
        }
        // A null value reads as absent, so getOrCompute calls the supplier again for it.
        return Optional.ofNullable(entry.value());
    }

    @Override
    public V getOrCompute(K key, Supplier<V> supplier) {
        // The get and the put are separate steps. Concurrent callers for one key may each run the
        // supplier, and the last put wins.
        return get(key).orElseGet(() -> {
            V value = supplier.get();
            put(key, value);
            return value;
        });
    }

    @Override
    public void invalidate(K key) {
        entries.remove(key);
    }

    @Override
    public void invalidateAll() {
        entries.clear();
    }

    @Override
    public int size() {
        return entries.size();
    }

    /**
     * Removes every expired entry.
     *
     * @return the number of entries removed
     */
    public int cleanup() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Map.Entry<K, Entry<V>> entry : entries.entrySet()) {
            // The conditional remove counts only entries this call removed, not ones replaced or
            // removed meanwhile.
            if (entry.getValue().isExpired(now) && entries.remove(entry.getKey(), entry.getValue())) {
                removed++;
            }
        }
        return removed;
    }
}
