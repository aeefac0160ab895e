/*
 * Flags enabled plugins whose declared API version lags the running Minecraft version by enough to
 * matter. It parses the server version once, walks the plugin list from PluginScannerService, and
 * skips disabled plugins and those without an API version. For the rest it compares the major and
 * minor parts to choose severity and confidence. Results come back as a read-only list with at
 * most one issue per plugin.
 */
package com.priviza.services;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.PluginInfo;
import com.priviza.util.VersionUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Analyzes plugin-to-server version compatibility.
 * Detects enabled plugins whose declared API version is outdated.
 */
public final class VersionCompatibilityService {

    private final PluginScannerService scanner;
    private final Logger logger;

    public VersionCompatibilityService(PluginScannerService scanner, Logger logger) {
        this.scanner = Objects.requireNonNull(scanner, "scanner");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Checks for version compatibility issues between plugins and the server.
     *
     * @return list of compatibility issues
     */
    public List<DiagnosticIssue> checkCompatibility() {
        List<DiagnosticIssue> issues = new ArrayList<>();

        String serverVersionStr = Bukkit.getMinecraftVersion();
        VersionUtil.SemanticVersion serverVersion = VersionUtil.SemanticVersion.parse(serverVersionStr);

        // scanAll serves from the scanner's cache when it is filled, so plugins are judged on
        // their enabled state and API version as of the last scan.
        List<PluginInfo> plugins = scanner.scanAll();

        for (PluginInfo plugin : plugins) {
            if (!plugin.enabled()) continue;

            String pluginApiVersionStr = plugin.apiVersion();

            if (pluginApiVersionStr == null || pluginApiVersionStr.isBlank()) continue;

            VersionUtil.SemanticVersion pluginApiVersion = VersionUtil.SemanticVersion.parse(pluginApiVersionStr);

            if (pluginApiVersion.isOlderThan(serverVersion)) {
                // Major and minor differences are taken independently, so minorDiff can be
                // negative when the majors differ: server 2.0 against plugin 1.20 gives majorDiff
                // 1 and minorDiff -20.
                int majorDiff = serverVersion.major() - pluginApiVersion.major();
                int minorDiff = serverVersion.minor() - pluginApiVersion.minor();
                
                // Only warn if there's a significant difference
                if (majorDiff > 0 || minorDiff >= 3) {
                    Severity severity;
                    // A gap in the patch part alone never reaches here; against server 1.20.4, an
                    // API version of 1.18 (minorDiff 2) is skipped, 1.17 (3) is MEDIUM, and 1.15
                    // (5) or any older major is HIGH.
                    if (majorDiff > 0 || minorDiff >= 5) {
                        severity = Severity.HIGH;
                    } else {
                        severity = Severity.MEDIUM;
                    }

                    // Confidence grows by 5 points per minor version from a base of 60 and is
                    // capped at 95: a minorDiff of 3 gives 75, and 7 or more gives 95. A negative
                    // minorDiff from a major gap is clamped to 0, which gives 60.
                    int confidence = Math.min(95, 60 + Math.max(0, minorDiff) * 5);

                    issues.add(DiagnosticIssue.builder()
                            .id("VERSION_OUTDATED_" + plugin.name())
                            .severity(severity)
                            .description(plugin.name() + " targets API version " + pluginApiVersionStr
                                    + " but server is running " + serverVersionStr)
                            .affectedPlugins(List.of(plugin.name() + " v" + plugin.version()))
                            .impact("Plugin may use deprecated or removed APIs, causing errors or broken features")
                            .recommendation("Update " + plugin.name() + " to a version compatible with " + serverVersionStr)
                            .confidencePercent(confidence)
                            .moduleId("version-compatibility")
                            .category(DiagnosticModule.Category.COMPATIBILITY)
                            .timestamp(Instant.now())
                            .build());
                }
            }
        }

        return Collections.unmodifiableList(issues);
    }
}
