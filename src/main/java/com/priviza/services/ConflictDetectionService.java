/*
 * Turns configured conflict rules into diagnostic issues by checking which of each rule's plugin
 * names are enabled, and adds issues for installed plugins whose names reduce to the same
 * normalized form. detectConflicts drives both passes: rule matching reads the enabled-name set,
 * version details come from per-plugin lookups, and the duplicate pass works on the full scan
 * result. All issues are tagged STABILITY and returned as one unmodifiable list.
 */
package com.priviza.services;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.config.KnownConflictsConfig;
import com.priviza.models.ConflictEntry;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.PluginInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Detects known conflicts between installed plugins based on configured conflict rules.
 * Also flags plugins whose normalized names suggest duplicate installations.
 */
public final class ConflictDetectionService {

    private final PluginScannerService scanner;
    private final KnownConflictsConfig knownConflicts;
    private final Logger logger;

    public ConflictDetectionService(PluginScannerService scanner,
                                    KnownConflictsConfig knownConflicts,
                                    Logger logger) {
        this.scanner = Objects.requireNonNull(scanner, "scanner");
        this.knownConflicts = Objects.requireNonNull(knownConflicts, "knownConflicts");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Detects all known conflicts among installed plugins.
     *
     * @return list of detected conflict issues
     */
    public List<DiagnosticIssue> detectConflicts() {
        // Rule names are lowercased before the exact lookup, so that lookup only hits if the set
        // holds lowercase names.
        Set<String> enabledPlugins = scanner.getEnabledPluginNames();
        List<ConflictEntry> rules = knownConflicts.getAll();
        List<DiagnosticIssue> issues = new ArrayList<>();

        for (ConflictEntry rule : rules) {
            List<String> matchedPlugins = findMatchingPlugins(rule, enabledPlugins);

            // At most one issue is produced per rule, in the order the config returns its rules.
            if (isConflictTriggered(rule, matchedPlugins)) {
                issues.add(createIssue(rule, matchedPlugins));
            }
        }

        // Check for duplicate plugin jars (same plugin under different names)
        issues.addAll(detectDuplicateJars());

        logger.info("Conflict detection found " + issues.size() + " issue(s) from "
                + rules.size() + " rules against " + enabledPlugins.size() + " plugins.");

        // The returned list is a read-only view; callers cannot add to it.
        return Collections.unmodifiableList(issues);
    }

    /**
     * Finds which plugins from a conflict rule are currently enabled.
     */
    private List<String> findMatchingPlugins(ConflictEntry rule, Set<String> enabledPlugins) {
        List<String> matched = new ArrayList<>();

        // Each rule name gets two tests: an exact lowercase lookup, then a comparison with spaces,
        // underscores and hyphens stripped against every enabled name. Example: rule "World-Edit"
        // becomes "worldedit", and enabled "world_edit" strips to the same value, so it matches.
        // The rule's own spelling is what gets recorded.
        for (String rulePlugin : rule.pluginNames()) {
            String normalized = rulePlugin.toLowerCase(Locale.ROOT);
            if (enabledPlugins.contains(normalized)) {
                matched.add(rulePlugin);
            }

            // Also compare with spaces, underscores and hyphens removed
            String noSeparator = normalized.replace(" ", "").replace("_", "").replace("-", "");
            for (String enabled : enabledPlugins) {
                String enabledClean = enabled.replace(" ", "").replace("_", "").replace("-", "");
                // The contains check keeps a rule name from being added twice when the exact
                // lookup already hit or several enabled names strip to the same value.
                if (enabledClean.equals(noSeparator) && !matched.contains(rulePlugin)) {
                    matched.add(rulePlugin);
                }
            }
        }

        return matched;
    }

    /**
     * Checks if a conflict rule is triggered by the given matched plugins.
     */
    private boolean isConflictTriggered(ConflictEntry rule, List<String> matchedPlugins) {
        // A rule with no matches never fires, even if its minimum is zero or less; otherwise, for
        // a rule listing three plugins with a minimum of 2, any two enabled trigger it.
        if (matchedPlugins.isEmpty()) return false;
        return matchedPlugins.size() >= rule.effectiveMinMatch();
    }

    /**
     * Creates a DiagnosticIssue from a triggered conflict rule.
     */
    private DiagnosticIssue createIssue(ConflictEntry rule, List<String> matchedPlugins) {
        // Add version info if available
        List<String> pluginDetails = new ArrayList<>();
        for (String pluginName : matchedPlugins) {
            // Lookup uses the rule's spelling; if no plugin is found the name is listed without a
            // version, otherwise as "Name v1.2".
            Optional<PluginInfo> info = scanner.getPlugin(pluginName);
            if (info.isPresent()) {
                pluginDetails.add(pluginName + " v" + info.get().version());
            } else {
                pluginDetails.add(pluginName);
            }
        }

        return DiagnosticIssue.builder()
                .id(rule.id())
                .severity(rule.severity())
                .description(rule.issue())
                .affectedPlugins(pluginDetails)
                .impact(rule.impact())
                .recommendation(rule.recommendation())
                .confidencePercent(rule.confidence())
                .moduleId("conflict-detector")
                .category(DiagnosticModule.Category.STABILITY)
                .timestamp(Instant.now())
                .build();
    }

    /**
     * Detects duplicate plugin jars (plugins whose names normalize to the same value).
     */
    private List<DiagnosticIssue> detectDuplicateJars() {
        List<DiagnosticIssue> issues = new ArrayList<>();
        // The duplicate pass groups every plugin scanAll returns, with no enabled filter, unlike
        // the rule pass.
        List<PluginInfo> plugins = scanner.scanAll();

        // HashMap iteration order is unspecified, so duplicate issues come out in no fixed order.
        Map<String, List<PluginInfo>> grouped = new HashMap<>();
        for (PluginInfo plugin : plugins) {
            String normalized = normalizePluginName(plugin.name());
            grouped.computeIfAbsent(normalized, k -> new ArrayList<>()).add(plugin);
        }

        for (Map.Entry<String, List<PluginInfo>> entry : grouped.entrySet()) {
            if (entry.getValue().size() > 1) {
                List<String> names = entry.getValue().stream()
                        .map(p -> p.name() + " v" + p.version())
                        .toList();
                // The id uses the uppercased normalized key, so "MyPlugin" and "My_Plugin_Pro"
                // both become "myplugin" and yield DUPLICATE_JAR_MYPLUGIN listing both with
                // versions.
                issues.add(DiagnosticIssue.builder()
                        .id("DUPLICATE_JAR_" + entry.getKey().toUpperCase(Locale.ROOT))
                        .severity(Severity.HIGH)
                        .description("Possible duplicate plugins detected with similar names")
                        .affectedPlugins(names)
                        .impact("Duplicate plugins cause command conflicts, event handler duplication, and wasted resources")
                        .recommendation("Remove the duplicate plugin JAR from the plugins folder")
                        .confidencePercent(80)
                        .moduleId("conflict-detector")
                        .category(DiagnosticModule.Category.STABILITY)
                        .timestamp(Instant.now())
                        .build());
            }
        }

        return issues;
    }

    /**
     * Normalizes a plugin name for duplicate detection.
     */
    private String normalizePluginName(String name) {
        // Separators (whitespace, _, -, +) are stripped first, then one trailing suffix from the
        // list is removed, once: "Foo Pro" becomes "foo", but "foolitepro" only becomes "foolite".
        // A trailing lone "x" counts as a suffix, so "CoreX" groups with "Core".
        return name.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s_\\-+]", "")
                .replaceAll("(plus|pro|premium|free|lite|reloaded|reborn|x)$", "");
    }
}
