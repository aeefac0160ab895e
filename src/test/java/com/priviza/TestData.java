/*
 * Builds issues and scan reports with fixed values for the storage and report tests. Each report
 * has a new random id, carries the given scan type, time and issues, and has an issue count taken
 * from the list size.
 */
package com.priviza;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.models.ScanReport;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Issues and reports built by hand for the tests. */
final class TestData {

    private TestData() {
    }

    static DiagnosticIssue issue(final Severity severity, final DiagnosticModule.Category category, final String description) {
        // The id is made from severity and category. The affected plugin text contains an
        // ampersand, which the html export must escape.
        return DiagnosticIssue.builder().id("TEST_" + severity + "_" + category).severity(severity).description(description)
                .affectedPlugins(List.of("Alpha & Beta")).impact("Some impact").recommendation("Some fix")
                .confidencePercent(75).moduleId("test").category(category).timestamp(Instant.now()).build();
    }

    static ScanReport report(final String scanType, final Instant at, final List<DiagnosticIssue> issues) {
        // The overall score of 80 is what reports print as 80/100, grade B.
        final HealthScore score = new HealthScore(80, 70, 90, 100, 100, 0, issues.size(), 0, 0, 0, at);
        final PerformanceSnapshot snapshot = new PerformanceSnapshot(19.5, 19.8, 20.0, 512, 2048, 40, 120, 2,
                Map.of("world", new PerformanceSnapshot.WorldData("world", 40, 120, 120)), at);
        // The random id makes every report distinct, even when two share a scan type and time.
        return new ScanReport(UUID.randomUUID().toString(), scanType, at, "1.21.4", 3, score, issues, snapshot, 1234, "CONSOLE");
    }
}
