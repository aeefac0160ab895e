package com.priviza.diagnostics;

import com.priviza.api.DiagnosticModule;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.models.ScanReport;
import com.priviza.services.CacheService;
import com.priviza.services.HealthScoreService;
import com.priviza.services.PerformanceService;
import com.priviza.util.TaskScheduler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Core diagnostic engine that orchestrates scan execution.
 *
 * <p>The engine manages module execution, cooldowns, caching,
 * and result aggregation. Module work runs asynchronously; the
 * performance snapshot is taken on the main thread.
 *
 * <p>Thread safety: The engine limits the number of simultaneous
 * scans to the configured maximum. Per-initiator cooldowns are tracked
 * independently.
 */
public final class DiagnosticEngine {

    /**
     * Injected collaborators; all are required non-null at construction.
     */
    private final PluginConfig config;
    private final HealthScoreService healthScoreService;
    private final CacheService cacheService;
    private final TaskScheduler taskScheduler;
    private final PerformanceService performanceService;
    private final Logger logger;

    /**
     * Modules run in registration order, and that order also breaks ties when issues are sorted.
     * Duplicates are not rejected, so a module registered twice runs twice per scan.
     */
    private final List<DiagnosticModule> modules = new ArrayList<>();
    /**
     * Counts scans that passed the limit check and have not yet finished their async body.
     */
    private final AtomicInteger activeScans = new AtomicInteger(0);

    /** Per-initiator scan cooldowns (initiator → timestamp). */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public DiagnosticEngine(
            PluginConfig config,
            HealthScoreService healthScoreService,
            CacheService cacheService,
            TaskScheduler taskScheduler,
            PerformanceService performanceService,
            Logger logger
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.healthScoreService = Objects.requireNonNull(healthScoreService, "healthScoreService");
        this.cacheService = Objects.requireNonNull(cacheService, "cacheService");
        this.taskScheduler = Objects.requireNonNull(taskScheduler, "taskScheduler");
        this.performanceService = Objects.requireNonNull(performanceService, "performanceService");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Registers a diagnostic module with the engine.
     *
     * @param module The module to register
     */
    public void registerModule(final DiagnosticModule module) {
        this.modules.add(Objects.requireNonNull(module, "module"));
        logger.info("Registered diagnostic module: " + module.getDisplayName()
                + " [" + module.getId() + "]");
    }

    /**
     * Checks if the initiator is on cooldown.
     *
     * @param initiatedBy The player name, "CONSOLE" or "STARTUP"
     * @return Remaining cooldown in seconds, or 0 if no cooldown
     */
    public int getRemainingCooldown(final String initiatedBy) {
        // These initiators are exempt even though runScan still records a timestamp for them.
        if ("CONSOLE".equals(initiatedBy) || "STARTUP".equals(initiatedBy)) {
            return 0;
        }

        // initiatedBy must be non-null: ConcurrentHashMap.get(null) throws NullPointerException.
        final Long lastScan = cooldowns.get(initiatedBy);
        if (lastScan == null) {
            return 0;
        }

        // Elapsed time is truncated to whole seconds. With a 30s cooldown and a scan 12.9s ago,
        // elapsed is 12 and 18 is returned.
        final long elapsed = (System.currentTimeMillis() - lastScan) / 1000;
        final int cooldownSec = config.getCooldown();

        return elapsed >= cooldownSec ? 0 : (int) (cooldownSec - elapsed);
    }

    /**
     * Runs a server scan with the specified type.
     *
     * <p>Steps:
     * <ol>
     *   <li>Validate cooldown and concurrent guard</li>
     *   <li>Capture performance snapshot (main thread)</li>
     *   <li>Run all enabled analysis modules (async)</li>
     *   <li>Calculate health score</li>
     *   <li>Build and cache the report</li>
     * </ol>
     *
     * @param scanType    The type of scan (quick/full/performance/conflicts/lag)
     * @param initiatedBy The player or "CONSOLE"
     * @return A CompletableFuture with the completed scan report
     */
    public CompletableFuture<ScanReport> runScan(final String scanType, final String initiatedBy) {
        // Check cooldown
        final int remaining = getRemainingCooldown(initiatedBy);
        if (remaining > 0) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("On cooldown. Try again in " + remaining + " seconds.")
            );
        }

        // Check concurrent scan limit
        final int maxConcurrent = config.getMaxConcurrentScans();
        // The limit is checked before the cache lookup, so even a cached result is refused while
        // the limit is reached.
        if (activeScans.get() >= maxConcurrent) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Maximum concurrent scans reached (" + maxConcurrent
                            + "). Please wait for a running scan to complete.")
            );
        }

        // Check cache
        final Optional<ScanReport> cached = cacheService.getCachedScanResult(scanType);
        // A cache hit returns before the counter is raised or the cooldown is stamped, so it
        // neither uses a slot nor starts a cooldown.
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached.get());
        }

        // Start scan
        activeScans.incrementAndGet();
        // The cooldown starts when the scan starts, so a scan that later fails still counts
        // against the initiator.
        cooldowns.put(initiatedBy, System.currentTimeMillis());
        final long startTime = System.currentTimeMillis();
        final int timeoutSeconds = config.getTimeout();

        // Step 1: Capture performance snapshot on the main thread
        final CompletableFuture<PerformanceSnapshot> snapshotFuture = new CompletableFuture<>();
        // Module work cannot start until this main-thread task has run and completed the snapshot
        // future.
        taskScheduler.runSync(() -> {
            try {
                final PerformanceSnapshot snap = performanceService.takeSnapshot();
                snapshotFuture.complete(snap);
            } catch (final Exception e) {
                logger.log(Level.WARNING, "Failed to take performance snapshot", e);
                // A failed snapshot does not abort the scan; the report is built with a null
                // snapshot.
                snapshotFuture.complete(null);
            }
        });

        // Step 2: Run all modules asynchronously with timeout protection
        return snapshotFuture.thenCompose(snapshot -> taskScheduler.supplyAsync(() -> {
            // The finally block releases the slot on every exit from this body, including
            // exceptions.
            try {
                final List<DiagnosticModule> activeModules = getActiveModules(scanType);
                logger.info("Starting " + scanType + " scan with " + activeModules.size()
                        + " modules (timeout: " + timeoutSeconds + "s)...");

                // Run all modules and collect their issues
                final List<CompletableFuture<List<DiagnosticIssue>>> moduleFutures = new ArrayList<>();
                for (final DiagnosticModule module : activeModules) {
                    moduleFutures.add(runModuleSafely(module));
                }

                // Wait for all modules with timeout protection
                try {
                    // orTimeout only fails the combined wait; module futures still running are
                    // neither cancelled nor stopped.
                    CompletableFuture.allOf(moduleFutures.toArray(new CompletableFuture[0]))
                            .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
                            .join();
                } catch (final Exception timeoutEx) {
                    // join wraps failures in CompletionException, so the TimeoutException is found
                    // as the cause.
                    if (timeoutEx.getCause() instanceof TimeoutException) {
                        logger.warning("Scan timed out after " + timeoutSeconds
                                + "s \u2014 collecting partial results.");
                    } else {
                        logger.log(Level.WARNING, "Scan modules encountered errors", timeoutEx);
                    }
                }

                // Collect issues from all modules (even partial results)
                final List<DiagnosticIssue> allIssues = new ArrayList<>();
                for (final CompletableFuture<List<DiagnosticIssue>> future : moduleFutures) {
                    try {
                        // Only futures already finished contribute; modules still running after a
                        // timeout are left out of the report.
                        if (future.isDone() && !future.isCompletedExceptionally()) {
                            allIssues.addAll(future.get());
                        }
                    } catch (final Exception e) {
                        logger.log(Level.WARNING, "Module failed during scan", e);
                    }
                }

                // Sort issues by severity
                allIssues.sort(Comparator.comparingInt(i -> i.severity().ordinal()));

                // Calculate health score
                final HealthScore healthScore = healthScoreService.calculate(allIssues);

                final long duration = System.currentTimeMillis() - startTime;

                // Build report
                final ScanReport report = new ScanReport(
                        UUID.randomUUID().toString(),
                        scanType,
                        Instant.now(),
                        Bukkit.getMinecraftVersion(),
                        Bukkit.getPluginManager().getPlugins().length,
                        healthScore,
                        Collections.unmodifiableList(allIssues),
                        snapshot,
                        duration,
                        initiatedBy
                );

                // Cache the result
                cacheService.cacheScanResult(scanType, report);
                // The same report is also stored under "latest" so it can be fetched without
                // knowing the scan type.
                cacheService.cacheScanResult("latest", report);

                logger.info(String.format("Scan '%s' completed in %dms \u2014 %d issues found, score: %d/100",
                        scanType, duration, allIssues.size(), healthScore.overallScore()));

                return report;

            } finally {
                activeScans.decrementAndGet();
            }
        })).exceptionally(throwable -> {
            // Logs, then rethrows so callers still see the failure. Cooldown and limit rejections
            // return earlier and are not logged here.
            logger.log(Level.SEVERE, "Scan failed: " + throwable.getMessage(), throwable);
            throw new CompletionException(throwable);
        });
    }

    /**
     * Runs a single module safely, catching any per-module exceptions.
     *
     * @param module The module to execute
     * @return CompletableFuture with the module's issues (or empty on failure)
     */
    private CompletableFuture<List<DiagnosticIssue>> runModuleSafely(final DiagnosticModule module) {
        try {
            // Failures inside the returned future become an empty list, so module futures do not
            // complete exceptionally.
            return module.analyze()
                    .exceptionally(throwable -> {
                        logger.log(Level.WARNING, "Module '" + module.getId()
                                + "' failed: " + throwable.getMessage(), throwable);
                        return List.of(); // Return empty list on failure
                    });
        } catch (final Exception e) {
            // Also reached when analyze() returns null, since calling exceptionally on it throws
            // NullPointerException.
            logger.log(Level.WARNING, "Module '" + module.getId()
                    + "' threw exception on analyze()", e);
            return CompletableFuture.completedFuture(List.of());
        }
    }

    /**
     * Returns the list of modules to run based on the scan type.
     */
    private List<DiagnosticModule> getActiveModules(final String scanType) {
        // isEnabled is read on every scan, so config changes apply to the next scan.
        return switch (scanType) {
            case "quick" -> modules.stream()
                    .filter(DiagnosticModule::isEnabled)
                    .filter(m -> m.getCategory() == DiagnosticModule.Category.STABILITY
                            || m.getCategory() == DiagnosticModule.Category.COMPATIBILITY)
                    .toList();

            case "conflicts" -> modules.stream()
                    .filter(DiagnosticModule::isEnabled)
                    .filter(m -> m.getId().contains("conflict") || m.getId().contains("duplicate"))
                    .toList();

            case "lag", "performance" -> modules.stream()
                    .filter(DiagnosticModule::isEnabled)
                    .filter(m -> m.getCategory() == DiagnosticModule.Category.PERFORMANCE)
                    .toList();

            // Any unrecognised scan type, not only "full", runs every enabled module.
            default -> // "full"
                    modules.stream()
                            .filter(DiagnosticModule::isEnabled)
                            .toList();
        };
    }

    /**
     * Checks if any scan is currently running.
     *
     * @return true if scans are active
     */
    public boolean isScanning() {
        return activeScans.get() > 0;
    }

    /**
     * Returns the number of currently active scans.
     */
    public int getActiveScanCount() {
        return activeScans.get();
    }

    /**
     * Returns the number of registered modules.
     */
    public int getModuleCount() {
        return modules.size();
    }

    /**
     * Returns an unmodifiable list of registered modules.
     */
    public List<DiagnosticModule> getModules() {
        // This is a read-only view, so modules registered later show up in it.
        return Collections.unmodifiableList(modules);
    }

    /**
     * Clears all cooldowns.
     */
    public void clearCooldowns() {
        cooldowns.clear();
    }
}
