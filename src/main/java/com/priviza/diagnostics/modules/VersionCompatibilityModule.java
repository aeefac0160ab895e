/*
 * Adapts the version compatibility service to the engine's module contract. A config flag gates
 * it, and analyze runs the check on the common fork-join pool, returning its issues as a future.
 * Its COMPATIBILITY category places it in quick and full scans alongside the STABILITY modules.
 */
package com.priviza.diagnostics.modules;

import com.priviza.api.DiagnosticModule;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.services.VersionCompatibilityService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Diagnostic module for server version compatibility checking.
 *
 * <p>Wraps {@link VersionCompatibilityService} to provide version
 * compatibility checking through the standard {@link DiagnosticModule} interface.
 */
public final class VersionCompatibilityModule implements DiagnosticModule {

    private final VersionCompatibilityService compatService;
    private final PluginConfig config;

    public VersionCompatibilityModule(
            final VersionCompatibilityService compatService,
            final PluginConfig config
    ) {
        this.compatService = Objects.requireNonNull(compatService, "compatService");
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public String getId() {
        return "version-compatibility";
    }

    @Override
    public String getDisplayName() {
        return "Version Compatibility Checker";
    }

    @Override
    public boolean isEnabled() {
        return config.isVersionCompatibilityEnabled();
    }

    @Override
    public CompletableFuture<List<DiagnosticIssue>> analyze() {
        // Any exception from the check fails the returned future. The engine logs it and treats
        // the module as having found no issues, so one failing check does not stop the scan.
        return CompletableFuture.supplyAsync(compatService::checkCompatibility);
    }

    @Override
    public Category getCategory() {
        return Category.COMPATIBILITY;
    }
}
