/*
 * Point-in-time server metrics: three TPS averages, memory in megabytes, entity, chunk and player
 * totals, and per-world figures keyed by name.
 */
package com.priviza.models;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record PerformanceSnapshot(
        double tps1m,
        double tps5m,
        double tps15m,
        long memoryUsedMb,
        long memoryMaxMb,
        int totalEntityCount,
        int totalChunkCount,
        int playerCount,
        Map<String, WorldData> worldData,
        Instant timestamp
) {
    public PerformanceSnapshot {
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        // A null map becomes empty; otherwise the entries are copied into a LinkedHashMap, which
        // keeps the source map's iteration order, and wrapped read-only.
        worldData = worldData == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(worldData));
    }

    public record WorldData(String name, int entityCount, int chunkCount, int loadedChunks) {
        public WorldData {
            Objects.requireNonNull(name, "name must not be null");
        }
    }
}
