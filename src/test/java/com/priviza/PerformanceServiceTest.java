/*
 * Checks PerformanceService.analyze at each default threshold of performance.yml. Every case
 * builds a snapshot in which one metric takes the tested value and the others stay at values below
 * every threshold. The task metric is different: it is set by filling the Bukkit scheduler with
 * real pending tasks rather than through the snapshot. One server is shared by all cases, so
 * anything a case schedules is cancelled before the next case runs.
 */
package com.priviza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priviza.models.DiagnosticIssue;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.services.PerformanceService;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Each threshold of performance.yml (its defaults), just below and at it. */
class PerformanceServiceTest {

    /**
     * The folder is static because the server is started once, in a static method, for the whole
     * class.
     */
    @TempDir
    static Path folder;
    private static TestServer test;

    @BeforeAll
    static void start() {
        test = TestServer.start(folder, List.of());
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @ParameterizedTest
    @CsvSource({
        "tps, 14.9, PERF_TPS_CRITICAL", "tps, 15, PERF_TPS_WARNING", "tps, 17.9, PERF_TPS_WARNING", "tps, 18, ''",
        "memory, 90, PERF_MEMORY_CRITICAL", "memory, 89, PERF_MEMORY_WARNING", "memory, 75, PERF_MEMORY_WARNING", "memory, 74, ''",
        "entities, 3000, PERF_ENTITY_CRITICAL_world", "entities, 2999, PERF_ENTITY_WARNING_world",
        "entities, 1500, PERF_ENTITY_WARNING_world", "entities, 1499, ''",
        "chunks, 10000, PERF_CHUNKS_CRITICAL", "chunks, 9999, PERF_CHUNKS_WARNING", "chunks, 5000, PERF_CHUNKS_WARNING",
        "chunks, 4999, ''",
        "tasks, 200, PERF_TASKS_CRITICAL", "tasks, 199, PERF_TASKS_WARNING", "tasks, 100, PERF_TASKS_WARNING", "tasks, 99, ''"
    })
    void eachThresholdIsCrossedAtItsValue(final String metric, final double value, final String expectedId) {
        final double tps = metric.equals("tps") ? value : 20.0;
        // The maximum passed below is 100, so the used value reads directly as a percentage. For
        // example, 90 used of 100 is 90 percent, which is critical.
        final long memoryUsed = metric.equals("memory") ? (long) value : 10;
        final int entities = metric.equals("entities") ? (int) value : 0;
        final int chunks = metric.equals("chunks") ? (int) value : 0;
        // The same tps goes into all three tps slots. The world entry repeats the entity and chunk
        // counts, which is why entity ids carry the world suffix _world while chunk ids do not.
        final PerformanceSnapshot snapshot = new PerformanceSnapshot(tps, tps, tps, memoryUsed, 100, entities, chunks, 0,
                Map.of("world", new PerformanceSnapshot.WorldData("world", entities, chunks, chunks)), Instant.now());

        // Filling starts from the tasks already pending, so the total reaches the tested value.
        // For example, with 3 already pending, a value of 200 adds 197 tasks.
        final int pending = Bukkit.getScheduler().getPendingTasks().size();
        for (int i = pending; metric.equals("tasks") && i < value; i++) {
            // A delay of a million ticks keeps the filler tasks pending for the whole case.
            Bukkit.getScheduler().runTaskLater(test.plugin("PriviZa"), () -> { }, 1_000_000);
        }
        try {
            final List<String> ids = test.service(PerformanceService.class).analyze(snapshot).stream()
                    .map(DiagnosticIssue::id).toList();
            assertEquals(expectedId.isEmpty() ? List.of() : List.of(expectedId), ids);
        } finally {
            // Every task owned by PriviZa is cancelled, the fillers included, so later cases count
            // from a clean scheduler.
            Bukkit.getScheduler().cancelTasks(test.plugin("PriviZa"));
        }
    }
}
