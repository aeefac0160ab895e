/*
 * Adapts the conflict detection service to the engine's module contract. A config flag gates it,
 * and analyze runs the detection off the calling thread, returning its issues as a future. Its
 * STABILITY category places it in quick and full scans. Its id contains "conflict", so the
 * engine's conflicts scan also picks it.
 */
package com.priviza.diagnostics.modules;

import com.priviza.api.DiagnosticModule;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.services.ConflictDetectionService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Diagnostic module for plugin conflicts.
 *
 * <p>Wraps {@link ConflictDetectionService} to provide conflict
 * detection through the standard {@link DiagnosticModule} interface.
 */
public final class ConflictDetectorModule implements DiagnosticModule {

    private final ConflictDetectionService conflictService;
    private final PluginConfig config;

    public ConflictDetectorModule(
            final ConflictDetectionService conflictService,
            final PluginConfig config
    ) {
        this.conflictService = Objects.requireNonNull(conflictService, "conflictService");
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public String getId() {
        return "conflict-detector";
    }

    @Override
    public String getDisplayName() {
        return "Plugin Conflict Detector";
    }

    @Override
    public boolean isEnabled() {
        return config.isPluginConflictsEnabled();
    }

    @Override
    public CompletableFuture<List<DiagnosticIssue>> analyze() {
        // With no executor given, supplyAsync runs on the common fork-join pool. An exception from
        // the detection fails the future, and the engine turns that into an empty issue list.
        return CompletableFuture.supplyAsync(conflictService::detectConflicts);
    }

    @Override
    public Category getCategory() {
        return Category.STABILITY;
    }
}
