/*
 * Adapts the dependency service to the engine's module contract. A config flag gates it, and
 * analyze runs the dependency check on the common fork-join pool, returning its issues as a
 * future. STABILITY places it in quick and full scans. Its id contains neither "conflict" nor
 * "duplicate", so the conflicts scan skips it.
 */
package com.priviza.diagnostics.modules;

import com.priviza.api.DiagnosticModule;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.services.DependencyService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Diagnostic module for plugin dependency validation.
 *
 * <p>Wraps {@link DependencyService} to provide dependency checking
 * through the standard {@link DiagnosticModule} interface.
 */
public final class DependencyCheckerModule implements DiagnosticModule {

    private final DependencyService dependencyService;
    private final PluginConfig config;

    public DependencyCheckerModule(
            final DependencyService dependencyService,
            final PluginConfig config
    ) {
        this.dependencyService = Objects.requireNonNull(dependencyService, "dependencyService");
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public String getId() {
        return "dependency-checker";
    }

    @Override
    public String getDisplayName() {
        return "Dependency Checker";
    }

    @Override
    public boolean isEnabled() {
        // Read on every call, so the engine's per-scan module filter sees the flag as it stands
        // when that scan starts.
        return config.isDependencyCheckerEnabled();
    }

    @Override
    public CompletableFuture<List<DiagnosticIssue>> analyze() {
        return CompletableFuture.supplyAsync(dependencyService::checkDependencies);
    }

    @Override
    public Category getCategory() {
        return Category.STABILITY;
    }
}
