/*
 * Runs a performance check for the engine as one task on the main thread: it takes a fresh
 * snapshot, analyzes it and hands the issues back through a future the caller can wait on.
 * PERFORMANCE places it in the lag, performance and full scans but not the quick scan.
 */
package com.priviza.diagnostics.modules;

import com.priviza.api.DiagnosticModule;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.services.PerformanceService;
import com.priviza.util.TaskScheduler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Diagnostic module for server performance analysis.
 *
 * <p>Wraps {@link PerformanceService} to provide performance monitoring
 * through the standard {@link DiagnosticModule} interface.
 *
 * <p>Note: this module dispatches its work to the main thread internally
 * and returns results asynchronously.
 */
public final class PerformanceAnalysisModule implements DiagnosticModule {

    private final PerformanceService performanceService;
    private final TaskScheduler taskScheduler;
    private final PluginConfig config;

    public PerformanceAnalysisModule(
            final PerformanceService performanceService,
            final TaskScheduler taskScheduler,
            final PluginConfig config
    ) {
        this.performanceService = Objects.requireNonNull(performanceService, "performanceService");
        this.taskScheduler = Objects.requireNonNull(taskScheduler, "taskScheduler");
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public String getId() {
        return "performance-analysis";
    }

    @Override
    public String getDisplayName() {
        return "Performance Analyzer";
    }

    @Override
    public boolean isEnabled() {
        return config.isPerformanceAnalysisEnabled();
    }

    @Override
    public CompletableFuture<List<DiagnosticIssue>> analyze() {
        // Completed by hand from the scheduled task, it stays pending until that task runs, so the
        // engine's scan timeout is what bounds the wait.
        final CompletableFuture<List<DiagnosticIssue>> future = new CompletableFuture<>();

        // Snapshot is taken and analyzed in one main-thread task
        taskScheduler.runSync(() -> {
            try {
                // This snapshot is separate from the one the engine captures for the report, and
                // it is taken in the same main-thread task as the analysis.
                final PerformanceSnapshot snapshot = performanceService.takeSnapshot();
                final List<DiagnosticIssue> issues = performanceService.analyze(snapshot);
                future.complete(issues);
            } catch (final Exception e) {
                // Failing the future rather than throwing keeps the error out of the scheduled
                // task. The engine logs it and counts the module as returning no issues.
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    @Override
    public Category getCategory() {
        return Category.PERFORMANCE;
    }
}
