package com.priviza.services;

import com.priviza.cache.ExpiringCache;
import com.priviza.config.PluginConfig;
import com.priviza.models.ScanReport;

import java.util.Objects;
import java.util.Optional;

/**
 * Service providing a centralized cache for scan results and expensive computations.
 * Built on top of {@link ExpiringCache} using the configured cache duration.
 */
public final class CacheService {

    /**
     * Scan results are kept apart from general values so invalidateScanResults can clear them
     * alone.
     */
    private final ExpiringCache<String, ScanReport> scanResultCache;
    private final ExpiringCache<String, Object> generalCache;

    public CacheService(PluginConfig config) {
        Objects.requireNonNull(config, "config");
        // The duration is read once here, so later config changes do not affect these caches.
        this.scanResultCache = new ExpiringCache<>(config.getCacheDuration());
        this.generalCache = new ExpiringCache<>(config.getCacheDuration());
    }

    /**
     * Caches a scan result.
     *
     * @param key the cache key
     * @param report the scan report
     */
    public void cacheScanResult(String key, ScanReport report) {
        scanResultCache.put(key, report);
    }

    /**
     * Retrieves a cached scan result.
     *
     * @param key the cache key
     * @return the cached report, or empty if expired/missing
     */
    public Optional<ScanReport> getCachedScanResult(String key) {
        return scanResultCache.get(key);
    }

    /**
     * Caches a general value.
     *
     * @param key the cache key
     * @param value the value
     */
    public void put(String key, Object value) {
        generalCache.put(key, value);
    }

    /**
     * Retrieves a cached general value and casts it.
     *
     * @param key the cache key
     * @param type the expected type
     * @param <T> the value type
     * @return the cached value, or empty
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(String key, Class<T> type) {
        // Values of another type come back as empty rather than causing a ClassCastException. The
        // unchecked cast is only reached after isInstance passes.
        return generalCache.get(key)
                .filter(type::isInstance)
                .map(v -> (T) v);
    }

    /**
     * Invalidates all scan result caches.
     */
    public void invalidateScanResults() {
        scanResultCache.invalidateAll();
    }

    /**
     * Invalidates all caches.
     */
    public void invalidateAll() {
        scanResultCache.invalidateAll();
        generalCache.invalidateAll();
    }

    /**
     * Performs cleanup of expired entries across all caches.
     *
     * @return total number of entries removed
     */
    public int cleanup() {
        // Returns the sum of entries removed from both caches.
        return scanResultCache.cleanup() + generalCache.cleanup();
    }
}
