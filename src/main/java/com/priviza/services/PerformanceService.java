/*
 * Reads a point-in-time picture of server load and grades it against the thresholds in
 * PerformanceConfig to produce diagnostic issues. takeSnapshot gathers TPS averages, heap usage,
 * per-world entity and chunk counts and the online player count into a PerformanceSnapshot.
 * analyze then runs five checks in a fixed order, each appending at most one issue per subject to
 * a shared list. Every check tests its critical threshold before its warning threshold, so a value
 * past both yields only the critical issue. The pending scheduler task count is read live inside
 * analyze rather than taken from the snapshot, so that check reflects the moment of analysis.
 */
package com.priviza.services;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.config.PerformanceConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.PerformanceSnapshot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Collects performance metrics from the server and turns them
 * into diagnostic issues based on configured thresholds.
 */
public final class PerformanceService {

    /**
     * Source of every threshold used by the analysis methods, read through its getters each time a
     * check runs.
     */
    private final PerformanceConfig config;
    private final Logger logger;

    public PerformanceService(PerformanceConfig config, Logger logger) {
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Takes a performance snapshot of the current server state.
     *
     * @return immutable performance snapshot
     */
    public PerformanceSnapshot takeSnapshot() {
        // Bukkit.getTPS returns recent tick-rate averages, indexed 0, 1 and 2 for one, five and
        // fifteen minutes; the snapshot constructor below falls back to 20.0 for any index the
        // array does not reach.
        double[] tps = Bukkit.getTPS();

        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated heap minus its free part; both are bytes, and integer division by
        // 1024*1024 truncates to whole mebibytes, e.g. 1,610,612,736 bytes becomes 1536.
        long memoryUsed = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long memoryMax = runtime.maxMemory() / (1024 * 1024);

        int totalEntities = 0;
        int totalChunks = 0;
        // A LinkedHashMap keeps worlds in the order Bukkit.getWorlds returns them, and
        // analyzeEntities iterates this map, so per-world issues come out in that same order.
        Map<String, PerformanceSnapshot.WorldData> worldData = new LinkedHashMap<>();

        // Each world adds to the running totals and gets its own WorldData entry; analyzeChunks
        // works from the chunk total, while analyzeEntities works from the per-world entries.
        for (World world : Bukkit.getWorlds()) {
            int entities = world.getEntityCount();
            int chunks = world.getLoadedChunks().length;
            totalEntities += entities;
            totalChunks += chunks;

            worldData.put(world.getName(), new PerformanceSnapshot.WorldData(
                    world.getName(),
                    entities,
                    chunks,
                    chunks // Simplified: total chunks for world
            ));
        }

        // Argument order must match the PerformanceSnapshot constructor: three TPS averages, used
        // and max heap in MB, entity and chunk totals, player count, the per-world map and the
        // capture time.
        return new PerformanceSnapshot(
                tps.length > 0 ? tps[0] : 20.0,  // 1-minute TPS
                tps.length > 1 ? tps[1] : 20.0,  // 5-minute TPS
                tps.length > 2 ? tps[2] : 20.0,  // 15-minute TPS
                memoryUsed,
                memoryMax,
                totalEntities,
                totalChunks,
                Bukkit.getOnlinePlayers().size(),
                worldData,
                Instant.now()
        );
    }

    /**
     * Analyzes a performance snapshot and produces diagnostic issues.
     *
     * @param snapshot the snapshot to analyze
     * @return list of performance-related issues
     */
    public List<DiagnosticIssue> analyze(PerformanceSnapshot snapshot) {
        // Checks append to this one mutable list in the order below, so callers see TPS issues
        // first, then memory, per-world entities, chunks and scheduler tasks.
        List<DiagnosticIssue> issues = new ArrayList<>();

        analyzeTps(snapshot, issues);
        analyzeMemory(snapshot, issues);
        analyzeEntities(snapshot, issues);
        analyzeChunks(snapshot, issues);
        // Unlike the other checks this one takes no snapshot and queries the scheduler directly,
        // so two analyze calls on the same snapshot can differ here.
        analyzeSchedulerTasks(issues);

        // The returned view rejects modification; callers that merge results with other lists need
        // to copy it.
        return Collections.unmodifiableList(issues);
    }

    // ══════════════════════════════════════════════════════════
    //  ANALYSIS MODULES
    // ══════════════════════════════════════════════════════════

    private void analyzeTps(PerformanceSnapshot snapshot, List<DiagnosticIssue> issues) {
        // Only the one-minute average is tested; the five- and fifteen-minute values in the
        // snapshot do not affect any issue.
        double tps = snapshot.tps1m();

        // Comparisons here are strict less-than, so a TPS exactly equal to a threshold passes that
        // tier; e.g. with a warning threshold of 18.0, a TPS of 18.0 raises nothing and 17.9
        // raises the MEDIUM warning unless it is also under the critical threshold.
        if (tps < config.getTpsCritical()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_TPS_CRITICAL")
                    .severity(Severity.CRITICAL)
                    .description(String.format("Server TPS is critically low: %.1f (target: 20.0)", tps))
                    .affectedPlugins(List.of())
                    .impact("Players experience severe lag, block breaking delays, mob AI freezes")
                    .recommendation("Use /doctor lag for detailed analysis. Check entity counts and plugin timings.")
                    .confidencePercent(99)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        } else if (tps < config.getTpsWarning()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_TPS_WARNING")
                    .severity(Severity.MEDIUM)
                    .description(String.format("Server TPS is below normal: %.1f (target: 20.0)", tps))
                    .affectedPlugins(List.of())
                    .impact("Players may notice slight lag in gameplay")
                    .recommendation("Monitor TPS trend. Check for heavy plugins or excessive entities.")
                    .confidencePercent(95)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        }
    }

    private void analyzeMemory(PerformanceSnapshot snapshot, List<DiagnosticIssue> issues) {
        // The percent is computed in double and then truncated toward zero: 3072 of 4096 MB gives
        // 75.0 and then 75, while 3583 of 4096 gives 87.47 and then 87. If memoryMaxMb is zero,
        // the division yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or
        // 0.
        int memPercent = (int) ((double) snapshot.memoryUsedMb() / snapshot.memoryMaxMb() * 100);

        // The memory, entity, chunk and task checks use greater-or-equal, so reaching a threshold
        // exactly already triggers it, unlike the TPS check.
        if (memPercent >= config.getMemoryCriticalPercent()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_MEMORY_CRITICAL")
                    .severity(Severity.CRITICAL)
                    .description(String.format("Memory usage critically high: %dMB/%dMB (%d%%)",
                            snapshot.memoryUsedMb(), snapshot.memoryMaxMb(), memPercent))
                    .affectedPlugins(List.of())
                    .impact("Server may freeze or crash from OutOfMemoryError")
                    .recommendation("Increase server RAM allocation or reduce loaded plugins/worlds")
                    .confidencePercent(98)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        } else if (memPercent >= config.getMemoryWarningPercent()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_MEMORY_WARNING")
                    .severity(Severity.MEDIUM)
                    .description(String.format("Memory usage is high: %dMB/%dMB (%d%%)",
                            snapshot.memoryUsedMb(), snapshot.memoryMaxMb(), memPercent))
                    .affectedPlugins(List.of())
                    .impact("Server may experience GC pauses causing TPS drops")
                    .recommendation("Monitor memory usage trends. Consider increasing RAM if persistent.")
                    .confidencePercent(90)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        }
    }

    private void analyzeEntities(PerformanceSnapshot snapshot, List<DiagnosticIssue> issues) {
        // Entities are judged per world rather than by their total; the world name is appended to
        // the issue id so each world's issue has a distinct id.
        for (var entry : snapshot.worldData().entrySet()) {
            String worldName = entry.getKey();
            int entityCount = entry.getValue().entityCount();

            // A world over the critical entity threshold is reported as HIGH, not CRITICAL; the
            // warning tier is MEDIUM.
            if (entityCount >= config.getEntityCritical()) {
                issues.add(DiagnosticIssue.builder()
                        .id("PERF_ENTITY_CRITICAL_" + worldName)
                        .severity(Severity.HIGH)
                        .description(String.format("World '%s' has %d entities (critical threshold: %d)",
                                worldName, entityCount, config.getEntityCritical()))
                        .affectedPlugins(List.of())
                        .impact("Excessive entities cause significant TPS drops from mob AI and physics")
                        .recommendation("Check for mob farms, item drops, or uncontrolled spawning in " + worldName)
                        .confidencePercent(92)
                        .moduleId("performance")
                        .category(DiagnosticModule.Category.PERFORMANCE)
                        .timestamp(Instant.now())
                        .build());
            } else if (entityCount >= config.getEntityWarning()) {
                issues.add(DiagnosticIssue.builder()
                        .id("PERF_ENTITY_WARNING_" + worldName)
                        .severity(Severity.MEDIUM)
                        .description(String.format("World '%s' has %d entities (warning threshold: %d)",
                                worldName, entityCount, config.getEntityWarning()))
                        .affectedPlugins(List.of())
                        .impact("May contribute to TPS drops as entity count grows")
                        .recommendation("Review entity spawn settings and mob cap limits for " + worldName)
                        .confidencePercent(85)
                        .moduleId("performance")
                        .category(DiagnosticModule.Category.PERFORMANCE)
                        .timestamp(Instant.now())
                        .build());
            }
        }
    }

    private void analyzeChunks(PerformanceSnapshot snapshot, List<DiagnosticIssue> issues) {
        // Chunks are judged on the sum across all worlds, so several moderately loaded worlds can
        // trigger this together.
        if (snapshot.totalChunkCount() >= config.getChunkCritical()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_CHUNKS_CRITICAL")
                    .severity(Severity.HIGH)
                    .description(String.format("Total loaded chunks: %d (critical threshold: %d)",
                            snapshot.totalChunkCount(), config.getChunkCritical()))
                    .affectedPlugins(List.of())
                    .impact("Excessive loaded chunks consume large amounts of memory and CPU")
                    .recommendation("Reduce view distance, limit world border, or check for chunk loader exploits")
                    .confidencePercent(90)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        } else if (snapshot.totalChunkCount() >= config.getChunkWarning()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_CHUNKS_WARNING")
                    .severity(Severity.MEDIUM)
                    .description(String.format("Total loaded chunks: %d (warning threshold: %d)",
                            snapshot.totalChunkCount(), config.getChunkWarning()))
                    .affectedPlugins(List.of())
                    .impact("High chunk count may contribute to memory pressure")
                    .recommendation("Consider reducing server view distance if chunks are high")
                    .confidencePercent(80)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        }
    }

    private void analyzeSchedulerTasks(List<DiagnosticIssue> issues) {
        // getPendingTasks counts the tasks queued on the scheduler at this instant, across all
        // plugins; this count is not stored in the snapshot.
        int pendingTasks = Bukkit.getScheduler().getPendingTasks().size();

        // This is the only check whose warning tier is LOW; its critical tier is HIGH.
        if (pendingTasks >= config.getTaskCritical()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_TASKS_CRITICAL")
                    .severity(Severity.HIGH)
                    .description(String.format("Excessive scheduled tasks: %d (critical: %d)",
                            pendingTasks, config.getTaskCritical()))
                    .affectedPlugins(List.of())
                    .impact("Too many scheduled tasks can clog the tick loop and reduce TPS")
                    .recommendation("Identify plugins scheduling excessive repeating tasks")
                    .confidencePercent(85)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        } else if (pendingTasks >= config.getTaskWarning()) {
            issues.add(DiagnosticIssue.builder()
                    .id("PERF_TASKS_WARNING")
                    .severity(Severity.LOW)
                    .description(String.format("High number of scheduled tasks: %d (warning: %d)",
                            pendingTasks, config.getTaskWarning()))
                    .affectedPlugins(List.of())
                    .impact("May contribute to tick overhead")
                    .recommendation("Review plugin task scheduling for efficiency")
                    .confidencePercent(70)
                    .moduleId("performance")
                    .category(DiagnosticModule.Category.PERFORMANCE)
                    .timestamp(Instant.now())
                    .build());
        }
    }
}
