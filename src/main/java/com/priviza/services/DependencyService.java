/*
 * Reports each missing dependency of enabled plugins, taking plugins from the scanner's full scan
 * and testing every hard and soft dependency name, lowercased, against the scanner's enabled-name
 * set. A missing hard dependency becomes a HIGH stability issue at 100% confidence; a missing soft
 * dependency becomes a LOW compatibility issue at 90%. Issues follow scan order, hard before soft
 * for each plugin, and come back as an unmodifiable list.
 */
package com.priviza.services;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.PluginInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Validates plugin dependencies (depend/softdepend) and detects missing requirements.
 * Cross-references each plugin's dependency lists against enabled plugins.
 */
public final class DependencyService {

    private final PluginScannerService scanner;
    private final Logger logger;

    public DependencyService(PluginScannerService scanner, Logger logger) {
        this.scanner = Objects.requireNonNull(scanner, "scanner");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Checks all dependencies for all plugins and returns issues.
     * Missing hard dependencies are reported as HIGH severity.
     * Missing soft dependencies are reported as LOW severity.
     *
     * @return list of dependency-related issues
     */
    public List<DiagnosticIssue> checkDependencies() {
        List<DiagnosticIssue> issues = new ArrayList<>();
        Set<String> enabledPlugins = scanner.getEnabledPluginNames();
        List<PluginInfo> plugins = scanner.scanAll();

        for (PluginInfo plugin : plugins) {
            // Disabled plugins are skipped, so their dependencies are never checked.
            if (!plugin.enabled()) continue;

            // Check hard dependencies
            for (String dep : plugin.dependencies()) {
                // A dependency counts as present only if its lowercased name is in the set from
                // getEnabledPluginNames.
                if (!enabledPlugins.contains(dep.toLowerCase(Locale.ROOT))) {
                    // The id joins plugin and dependency names as written, e.g. plugin "Shop"
                    // needing "Economy" gives MISSING_DEPEND_Shop_Economy; a dependency listed
                    // twice yields two issues with the same id.
                    issues.add(DiagnosticIssue.builder()
                            .id("MISSING_DEPEND_" + plugin.name() + "_" + dep)
                            .severity(Severity.HIGH)
                            .description(plugin.name() + " requires " + dep + " but it is not installed")
                            .affectedPlugins(List.of(plugin.name()))
                            .impact(plugin.name() + " may fail to function correctly or crash without " + dep)
                            .recommendation("Install " + dep + " or remove " + plugin.name() + " if not needed")
                            .confidencePercent(100)
                            .moduleId("dependency-checker")
                            .category(DiagnosticModule.Category.STABILITY)
                            .timestamp(Instant.now())
                            .build());
                }
            }

            // Check soft dependencies
            for (String dep : plugin.softDependencies()) {
                // Soft dependencies use the same membership test; only severity, category,
                // confidence and wording differ.
                if (!enabledPlugins.contains(dep.toLowerCase(Locale.ROOT))) {
                    issues.add(DiagnosticIssue.builder()
                            .id("MISSING_SOFTDEPEND_" + plugin.name() + "_" + dep)
                            .severity(Severity.LOW)
                            .description(plugin.name() + " optionally uses " + dep + " which is not installed")
                            .affectedPlugins(List.of(plugin.name()))
                            .impact("Some features of " + plugin.name() + " may be unavailable without " + dep)
                            .recommendation("Consider installing " + dep + " for full " + plugin.name() + " functionality")
                            .confidencePercent(90)
                            .moduleId("dependency-checker")
                            .category(DiagnosticModule.Category.COMPATIBILITY)
                            .timestamp(Instant.now())
                            .build());
                }
            }
        }

        // Callers receive a read-only view and cannot add issues to it.
        return Collections.unmodifiableList(issues);
    }
}
