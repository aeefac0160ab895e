/*
 * Tests PriviZa's checks on installed plugins against a known-conflicts.yml written before the
 * server starts, together with descriptors chosen to hit or miss each rule. One plugin is disabled
 * after startup, and the scanner cache is then cleared so the checks see it as disabled. Each test
 * calls one service directly and compares the issues it returns, by id and severity.
 */
package com.priviza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priviza.api.Severity;
import com.priviza.config.KnownConflictsConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.services.ConflictDetectionService;
import com.priviza.services.DependencyService;
import com.priviza.services.PluginScannerService;
import com.priviza.services.VersionCompatibilityService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks on the installed plugins: known conflicts, duplicate jars, dependencies and API versions. */
class PluginChecksTest {

    /**
     * Given Alpha, Beta and Multiverse-Core, with Gamma and Delta absent: all-present and
     * two-of-three fire, while one-missing and three-of-four, which only matches two, do not.
     * loose-names matches despite case, spaces and underscores. bad-severity still fires, and
     * with-disabled fails because Sleeper is disabled.
     */
    private static final String RULES = """
            conflicts:
              - {id: all-present, category: test, plugins: [Alpha, Beta], severity: HIGH, issue: all present}
              - {id: one-missing, category: test, plugins: [Alpha, Gamma], severity: HIGH, issue: one missing}
              - {id: two-of-three, category: test, plugins: [Alpha, Gamma, Beta], min-match: 2, severity: LOW, issue: two of three}
              - {id: three-of-four, category: test, plugins: [Alpha, Beta, Gamma, Delta], min-match: 3, severity: LOW, issue: three of four}
              - {id: loose-names, category: test, plugins: [multiverse core, ALPHA, bet_a], severity: MEDIUM, issue: loose names}
              - {id: bad-severity, category: test, plugins: [Beta], severity: SEVERE, issue: bad severity}
              - {id: with-disabled, category: test, plugins: [Alpha, Sleeper], severity: HIGH, issue: disabled}
              - {category: test, plugins: [Alpha], issue: no id}
              - {id: no-plugins, category: test, issue: no plugins}
            """;

    @TempDir
    static Path folder;
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // The rules file is placed in PriviZa's data folder before startup, so these nine rules
        // are read instead of the five defaults.
        Files.createDirectories(folder.resolve("plugins/PriviZa"));
        Files.writeString(folder.resolve("plugins/PriviZa/known-conflicts.yml"), RULES);
        test = TestServer.start(folder, List.of(
                "name: Alpha\nversion: 1.0", "name: Beta\nversion: 1.0", "name: Multiverse-Core\nversion: 4.3",
                "name: Essentials\nversion: 2.19", "name: EssentialsX\nversion: 2.20",
                "name: Sleeper\nversion: 1.0\ndepend: [Missing]",
                "name: Needy\nversion: 1.0\ndepend: [Vault, Alpha]\nsoftdepend: [PlaceholderAPI, Beta]",
                "name: Api119\nversion: 1.0\napi-version: '1.19'", "name: Api118\nversion: 1.0\napi-version: '1.18'",
                "name: Api117\nversion: 1.0\napi-version: '1.17'", "name: Api116\nversion: 1.0\napi-version: '1.16'",
                "name: OldMajor\nversion: 1.0\napi-version: '0.21'"));
        Bukkit.getPluginManager().disablePlugin(test.plugin("Sleeper"));
        // Clearing the scanner cache makes the later checks see the plugin list as it is after the
        // disable.
        test.service(PluginScannerService.class).invalidateCache();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Collectors.toMap throws on a repeated key, so each issue id may appear only once in a
     * check's result.
     */
    private static Map<String, Severity> bySeverity(final List<DiagnosticIssue> issues) {
        return issues.stream().collect(Collectors.toMap(DiagnosticIssue::id, DiagnosticIssue::severity));
    }

    @Test
    void conflictRulesTriggerOnTheirMatchCountAndDuplicateJarsAreFlagged() {
        assertEquals(7, test.service(KnownConflictsConfig.class).size()); // the rules without id or plugins are skipped
        // SEVERE is not a known Severity, and the bad-severity rule falls back to MEDIUM.
        // Essentials beside EssentialsX yields the duplicate-jar issue.
        assertEquals(Map.of(
                        "all-present", Severity.HIGH,
                        "two-of-three", Severity.LOW,
                        "loose-names", Severity.MEDIUM,
                        "bad-severity", Severity.MEDIUM,
                        "DUPLICATE_JAR_ESSENTIALS", Severity.HIGH),
                bySeverity(test.service(ConflictDetectionService.class).detectConflicts()));
    }

    @Test
    void missingHardDependenciesAreHighSoftOnesLowAndDisabledPluginsAreNotChecked() {
        // Needy's present dependencies, Alpha and Beta, raise nothing. Sleeper's missing
        // dependency is not reported because Sleeper is disabled.
        assertEquals(Map.of(
                        "MISSING_DEPEND_Needy_Vault", Severity.HIGH,
                        "MISSING_SOFTDEPEND_Needy_PlaceholderAPI", Severity.LOW),
                bySeverity(test.service(DependencyService.class).checkDependencies()));
    }

    @Test
    void apiVersionsThreeOrMoreMinorsBehindAreReportedAndBlankOnesSkipped() {
        // Against a 1.21 server, 1.19 is two minors behind and goes unreported. 1.18 and 1.17 are
        // three and four behind and are MEDIUM, 1.16 is five behind and HIGH, and a different
        // major version is HIGH. Plugins without an api-version are skipped.
        assertEquals(Map.of(
                        "VERSION_OUTDATED_Api118", Severity.MEDIUM,
                        "VERSION_OUTDATED_Api117", Severity.MEDIUM,
                        "VERSION_OUTDATED_Api116", Severity.HIGH,
                        "VERSION_OUTDATED_OldMajor", Severity.HIGH),
                bySeverity(test.service(VersionCompatibilityService.class).checkCompatibility()));
    }
}
