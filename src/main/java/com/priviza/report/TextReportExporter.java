/*
 * Builds a plain-text scan report in one StringBuilder and writes it to the given path in a single
 * call. The text runs in a fixed order: a header with scan metadata, the health-score section, a
 * performance section only when a snapshot exists, then either a numbered issue list or a single
 * no-issues line, and a footer. Nothing reaches disk until every section has been built.
 */
package com.priviza.report;

import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.models.ScanReport;
import com.priviza.util.TimeUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Exports scan reports as formatted plain text.
 * Designed for readability in console and file viewers.
 */
public final class TextReportExporter implements ReportExporter {

    @Override
    public String getFormat() {
        return "txt";
    }

    @Override
    public String getFileExtension() {
        return ".txt";
    }

    @Override
    public void export(ScanReport report, Path outputPath) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The health score is used without a null check, so a report must carry one or this method
        // throws before any text is written.
        HealthScore score = report.healthScore();

        sb.append("=".repeat(60)).append('\n');
        sb.append("  PriviZa — Server Diagnostic Report\n");
        sb.append("=".repeat(60)).append('\n');
        sb.append('\n');
        sb.append("  Scan Type:       ").append(report.scanType()).append('\n');
        sb.append("  Date:            ").append(TimeUtil.formatTimestamp(report.timestamp())).append('\n');
        sb.append("  Server Version:  ").append(report.serverVersion()).append('\n');
        sb.append("  Plugins Loaded:  ").append(report.pluginCount()).append('\n');
        sb.append("  Scan Duration:   ").append(TimeUtil.formatMillis(report.scanDurationMs())).append('\n');
        sb.append("  Initiated By:    ").append(report.initiatedBy()).append('\n');
        sb.append('\n');

        // Health Score Section
        sb.append("-".repeat(60)).append('\n');
        sb.append("  HEALTH SCORE\n");
        sb.append("-".repeat(60)).append('\n');
        sb.append("  Overall:        ").append(score.overallScore()).append("/100 (Grade ")
                .append(score.grade()).append(")\n");
        sb.append("  Stability:      ").append(score.stabilityScore()).append("/100\n");
        sb.append("  Performance:    ").append(score.performanceScore()).append("/100\n");
        sb.append("  Compatibility:  ").append(score.compatibilityScore()).append("/100\n");
        sb.append("  Security:       ").append(score.securityScore()).append("/100\n");
        sb.append('\n');
        sb.append("  Issues: ").append(score.criticalCount()).append(" Critical, ");
        sb.append(score.highCount()).append(" High, ");
        sb.append(score.mediumCount()).append(" Medium, ");
        sb.append(score.lowCount()).append(" Low, ");
        sb.append(score.infoCount()).append(" Info\n");
        sb.append('\n');

        // Performance Snapshot
        PerformanceSnapshot snap = report.performanceSnapshot();
        // With no snapshot the whole section, rules and title included, is left out; the other
        // sections still appear.
        if (snap != null) {
            sb.append("-".repeat(60)).append('\n');
            sb.append("  PERFORMANCE SNAPSHOT\n");
            sb.append("-".repeat(60)).append('\n');
            // %.1f rounds each TPS value to one decimal (19.96 prints as 20.0), and String.format
            // uses the default locale, so the decimal mark may be a comma.
            sb.append(String.format("  TPS:       %.1f / %.1f / %.1f  (1m / 5m / 15m)%n",
                    snap.tps1m(), snap.tps5m(), snap.tps15m()));
            // The percentage is integer division guarded against a zero maximum: 3072 used of 4096
            // gives 307200 / 4096 = 75, printed as "75%" because %% emits a literal percent sign;
            // %n emits the platform line separator rather than '\n'.
            sb.append(String.format("  Memory:    %d / %d MB  (%d%%)%n",
                    snap.memoryUsedMb(), snap.memoryMaxMb(),
                    snap.memoryMaxMb() > 0 ? snap.memoryUsedMb() * 100 / snap.memoryMaxMb() : 0));
            sb.append(String.format("  Entities:  %d total%n", snap.totalEntityCount()));
            sb.append(String.format("  Chunks:    %d loaded%n", snap.totalChunkCount()));
            sb.append(String.format("  Players:   %d online%n", snap.playerCount()));
            sb.append('\n');
        }

        // Issues Section
        if (!report.issues().isEmpty()) {
            sb.append("-".repeat(60)).append('\n');
            sb.append("  ISSUES (").append(report.issues().size()).append(")\n");
            sb.append("-".repeat(60)).append('\n');

            // Numbering is 1-based (i + 1), and issues print in the order the report's list holds
            // them.
            for (int i = 0; i < report.issues().size(); i++) {
                DiagnosticIssue issue = report.issues().get(i);
                sb.append('\n');
                sb.append("  ").append(i + 1).append(". [").append(issue.severity().name()).append("] ");
                sb.append(issue.description()).append('\n');

                // affectedPlugins is only tested for emptiness, so it must be non-null; names are
                // joined with ", ".
                if (!issue.affectedPlugins().isEmpty()) {
                    sb.append("     Affected: ")
                            .append(String.join(", ", issue.affectedPlugins())).append('\n');
                }
                // Impact and recommendation lines are skipped when null or empty; the confidence
                // line is always printed.
                if (issue.impact() != null && !issue.impact().isEmpty()) {
                    sb.append("     Impact:   ").append(issue.impact()).append('\n');
                }
                if (issue.recommendation() != null && !issue.recommendation().isEmpty()) {
                    sb.append("     Fix:      ").append(issue.recommendation()).append('\n');
                }
                sb.append("     Confidence: ").append(issue.confidencePercent()).append("%\n");
            }
        } else {
            // An empty issue list gets no ISSUES header, only this line.
            sb.append("  No issues found! Server looks healthy.\n");
        }

        sb.append('\n');
        sb.append("=".repeat(60)).append('\n');
        sb.append("  Report generated by PriviZa\n");
        sb.append("=".repeat(60)).append('\n');

        // Files.writeString with no open options creates the file or truncates an existing one,
        // encoding the text as UTF-8.
        Files.writeString(outputPath, sb.toString(), StandardCharsets.UTF_8);
    }
}
