/*
 * Starts one TestServer with a one-second cache duration, registers nine Probe modules in its
 * DiagnosticEngine and runs scans against them. Before each test the cache and all cooldowns are
 * cleared, because the engine and server are shared by every test. The probes include one that
 * throws, one that returns a failed future, one that is disabled and one that blocks on a shared
 * latch. Together they let the tests check which issues survive and hold scans open.
 */
package com.priviza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.diagnostics.DiagnosticEngine;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.ScanReport;
import com.priviza.services.CacheService;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Which modules each scan type runs, failing modules, cooldowns, the concurrent-scan limit and the result cache. */
class DiagnosticEngineTest {

    @TempDir
    static Path folder;
    private static TestServer test;
    private static DiagnosticEngine engine;
    /**
     * Volatile so the pool thread running the waiter sees the latch the test thread sets. Null
     * lets the waiter return at once.
     */
    private static volatile CountDownLatch gate;

    /** A module that reports one issue named after it, fails, or waits at the gate. */
    private record Probe(String getId, Category getCategory, boolean isEnabled, String behaviour) implements DiagnosticModule {
        @Override
        public String getDisplayName() {
            return getId;
        }

        @Override
        public CompletableFuture<List<DiagnosticIssue>> analyze() {
            return switch (behaviour) {
                // Throws from analyze itself instead of returning a future, unlike "fails", which
                // returns a future that is already failed.
                case "throws" -> throw new IllegalStateException("probe threw");
                case "fails" -> CompletableFuture.failedFuture(new IllegalStateException("probe failed"));
                // Blocks a pool thread until the gate is counted down, keeping its scan active. An
                // interrupt is re-flagged rather than swallowed.
                case "waits" -> CompletableFuture.supplyAsync(() -> {
                    final CountDownLatch latch = gate;
                    if (latch != null) {
                        try {
                            latch.await();
                        } catch (final InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    return List.of();
                });
                // Any other behaviour, here "reports", gives one LOW issue with id PROBE_<id>, the
                // id the parameterized test collects.
                default -> CompletableFuture.completedFuture(List.of(DiagnosticIssue.builder().id("PROBE_" + getId)
                        .severity(Severity.LOW).description(getId).confidencePercent(50).moduleId(getId)
                        .category(getCategory).timestamp(java.time.Instant.now()).build()));
            };
        }
    }

    @BeforeAll
    static void start() {
        // The final test sleeps 1.1 s to outlast this one-unit cache duration.
        test = TestServer.start(folder, List.of(), "cache-duration: 1");
        engine = test.service(DiagnosticEngine.class);
        engine.registerModule(new Probe("stability", DiagnosticModule.Category.STABILITY, true, "reports"));
        engine.registerModule(new Probe("performance", DiagnosticModule.Category.PERFORMANCE, true, "reports"));
        engine.registerModule(new Probe("compatibility", DiagnosticModule.Category.COMPATIBILITY, true, "reports"));
        engine.registerModule(new Probe("security", DiagnosticModule.Category.SECURITY, true, "reports"));
        engine.registerModule(new Probe("duplicate-finder", DiagnosticModule.Category.SECURITY, true, "reports"));
        // Enabled is false, so PROBE_disabled appears in no expected set.
        engine.registerModule(new Probe("disabled", DiagnosticModule.Category.STABILITY, false, "reports"));
        engine.registerModule(new Probe("thrower", DiagnosticModule.Category.STABILITY, true, "throws"));
        engine.registerModule(new Probe("failer", DiagnosticModule.Category.STABILITY, true, "fails"));
        engine.registerModule(new Probe("waiter", DiagnosticModule.Category.SECURITY, true, "waits"));
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @BeforeEach
    void forgetEarlierScans() {
        // Without these two calls a report or cooldown left by one test would change the outcome
        // of the next.
        test.service(CacheService.class).invalidateAll();
        engine.clearCooldowns();
    }

    /**
     * Only PROBE_ ids are compared, so issues from other modules do not count. The quick and full
     * rows still expect PROBE_stability although the throwing and failing modules share its
     * category, so those failures remove no other module's issues. The full row lists all five
     * enabled reporting probes.
     */
    @ParameterizedTest
    @CsvSource({
        "quick, PROBE_stability PROBE_compatibility",
        "conflicts, PROBE_duplicate-finder",
        "lag, PROBE_performance",
        "performance, PROBE_performance",
        "full, PROBE_stability PROBE_performance PROBE_compatibility PROBE_security PROBE_duplicate-finder"
    })
    void eachScanTypeRunsItsEnabledModulesAndAFailingModuleLosesOnlyItsOwnIssues(final String scanType, final String probes) {
        final ScanReport report = engine.runScan(scanType, "CONSOLE").join();
        assertEquals(Set.of(probes.split(" ")), report.issues().stream().map(DiagnosticIssue::id)
                .filter(id -> id.startsWith("PROBE_")).collect(Collectors.toSet()));
    }

    @Test
    void cooldownHoldsPerInitiatorAndNotForTheConsole() {
        // A quick scan by player-a puts a full scan by the same initiator on cooldown, so the
        // cooldown follows the initiator rather than the scan type. player-b is unaffected, and
        // CONSOLE runs twice in a row with zero remaining cooldown.
        engine.runScan("quick", "player-a").join();
        final CompletionException refused = assertThrows(CompletionException.class, () -> engine.runScan("full", "player-a").join());
        assertTrue(refused.getCause().getMessage().startsWith("On cooldown"));
        engine.runScan("full", "player-b").join();
        engine.runScan("lag", "CONSOLE").join();
        assertEquals(0, engine.getRemainingCooldown("CONSOLE"));
        engine.runScan("conflicts", "CONSOLE").join();
    }

    @Test
    void aScanBeyondTheConcurrentLimitIsRefused() {
        // The gate is set before the scans start, so both full scans block in the waiter and stay
        // active. The third scan comes from a new initiator, so only the limit of two can refuse
        // it.
        gate = new CountDownLatch(1);
        try {
            final CompletableFuture<ScanReport> first = engine.runScan("full", "CONSOLE");
            final CompletableFuture<ScanReport> second = engine.runScan("full", "player-c");
            // Scans start asynchronously, so the test waits until both are counted before trying
            // the third.
            TestServer.await(() -> engine.getActiveScanCount() == 2, "two running scans");
            final CompletionException refused = assertThrows(CompletionException.class, () -> engine.runScan("lag", "player-d").join());
            assertTrue(refused.getCause().getMessage().startsWith("Maximum concurrent scans reached (2)"));
            gate.countDown();
            first.join();
            second.join();
            assertEquals(0, engine.getActiveScanCount());
        } finally {
            gate.countDown();
            gate = null;
        }
    }

    @Test
    void aScanWithinTheCacheDurationReturnsTheCachedReport() throws InterruptedException {
        // The second scan within one second returns the same report id. After the 1.1 s sleep a
        // new report is built. CONSOLE is used to avoid the cooldown.
        final ScanReport first = engine.runScan("full", "CONSOLE").join();
        assertEquals(first.id(), engine.runScan("full", "CONSOLE").join().id());
        Thread.sleep(1100);
        assertNotEquals(first.id(), engine.runScan("full", "CONSOLE").join().id());
    }
}
