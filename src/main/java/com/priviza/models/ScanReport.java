/*
 * Result of one scan: metadata about the run and server, the health score, the issues found, an
 * optional performance snapshot and the duration in milliseconds.
 */
package com.priviza.models;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record ScanReport(
        String id,
        String scanType,
        Instant timestamp,
        String serverVersion,
        int pluginCount,
        HealthScore healthScore,
        List<DiagnosticIssue> issues,
        PerformanceSnapshot performanceSnapshot,
        long scanDurationMs,
        String initiatedBy
) {
    public ScanReport {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(scanType, "scanType must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        Objects.requireNonNull(serverVersion, "serverVersion must not be null");
        Objects.requireNonNull(healthScore, "healthScore must not be null");
        Objects.requireNonNull(initiatedBy, "initiatedBy must not be null");
        // Issues are copied into a read-only list, with null becoming empty, so exporters can
        // iterate it without null checks.
        issues = issues == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(issues));
    }
}
