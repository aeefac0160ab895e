/*
 * Renders a ScanReport as one self-contained HTML page and writes it as UTF-8. export builds the
 * page in a StringBuilder in a fixed order: a head with an inline stylesheet and a header showing
 * the grade, then cards for the four area scores, a bar of severity counts, an optional
 * performance section, the issue list and a footer with the scan duration. Colors come from CSS
 * variables, and each issue picks its border and tag color through class names built from its
 * severity name. Free text from issues passes through escapeHtml before it is added to the page.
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
 * Exports a scan report as a styled, human-readable HTML page with an inline dark theme.
 */
public final class HtmlReportExporter implements ReportExporter {

    /**
     * Format key without a dot, while getFileExtension includes the dot.
     */
    @Override
    public String getFormat() { return "html"; }

    @Override
    public String getFileExtension() { return ".html"; }

    /**
     * Everything before the final write only builds a string, so an exception while rendering
     * leaves no file behind; IOException comes from the write itself.
     */
    @Override
    public void export(ScanReport report, Path outputPath) throws IOException {
        // The grade is derived from overallScore and used twice: to pick the badge color and as
        // the badge text.
        HealthScore score = report.healthScore();
        // Maps the letter to the value of the --grade CSS variable; for example an overall score
        // of 82 grades B and gives #95E66B, and F or any other letter falls to the default red.
        String gradeColor = switch (score.grade()) {
            case "A" -> "#4ECDC4";
            case "B" -> "#95E66B";
            case "C" -> "#FFE66D";
            case "D" -> "#FF9F43";
            default -> "#FF6B6B";
        };

        // Holds the whole page so that disk is touched only once, at the end.
        var html = new StringBuilder();
        // String.formatted uses the default locale, and the eight placeholders take their
        // arguments strictly in order: title timestamp, grade color, scan type, timestamp again,
        // server version, plugin count, grade letter and overall score. Adding a placeholder or a
        // literal percent sign to this block means adjusting the argument list or doubling the
        // sign.
        html.append("""
                <!DOCTYPE html>
                <html lang="en">
                <head>
                    <meta charset="UTF-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <title>PriviZa Report — %s</title>
                    <style>
                        :root {
                            --bg: #0f0f14;
                            --surface: #1a1a24;
                            --surface2: #232334;
                            --text: #e4e4ef;
                            --text-dim: #8888a0;
                            --accent: #4ECDC4;
                            --critical: #FF3333;
                            --high: #FF6B6B;
                            --medium: #FFE66D;
                            --low: #4ECDC4;
                            --info: #AAAAAA;
                            --grade: %s;
                        }
                        * { margin: 0; padding: 0; box-sizing: border-box; }
                        body {
                            font-family: 'Segoe UI', 'Inter', system-ui, sans-serif;
                            background: var(--bg);
                            color: var(--text);
                            line-height: 1.6;
                            padding: 2rem;
                        }
                        .container { max-width: 900px; margin: 0 auto; }
                        .header {
                            text-align: center;
                            padding: 2rem 0;
                            border-bottom: 1px solid var(--surface2);
                            margin-bottom: 2rem;
                        }
                        .header h1 {
                            font-size: 2rem;
                            background: linear-gradient(135deg, #FF6B6B, #4ECDC4);
                            -webkit-background-clip: text;
                            -webkit-text-fill-color: transparent;
                            margin-bottom: 0.5rem;
                        }
                        .header .meta { color: var(--text-dim); font-size: 0.9rem; }
                        .grade-badge {
                            display: inline-block;
                            font-size: 3rem;
                            font-weight: 900;
                            color: var(--grade);
                            border: 3px solid var(--grade);
                            border-radius: 12px;
                            padding: 0.25rem 1rem;
                            margin: 1rem 0;
                        }
                        .score-grid {
                            display: grid;
                            grid-template-columns: repeat(auto-fit, minmax(180px, 1fr));
                            gap: 1rem;
                            margin: 1.5rem 0;
                        }
                        .score-card {
                            background: var(--surface);
                            border-radius: 10px;
                            padding: 1.25rem;
                            text-align: center;
                        }
                        .score-card .label { color: var(--text-dim); font-size: 0.85rem; }
                        .score-card .value { font-size: 2rem; font-weight: 700; }
                        .issues-section { margin-top: 2rem; }
                        .issues-section h2 {
                            font-size: 1.3rem;
                            margin-bottom: 1rem;
                            color: var(--accent);
                        }
                        .issue {
                            background: var(--surface);
                            border-radius: 10px;
                            padding: 1.25rem;
                            margin-bottom: 0.75rem;
                            border-left: 4px solid var(--info);
                        }
                        .issue.severity-CRITICAL { border-left-color: var(--critical); }
                        .issue.severity-HIGH { border-left-color: var(--high); }
                        .issue.severity-MEDIUM { border-left-color: var(--medium); }
                        .issue.severity-LOW { border-left-color: var(--low); }
                        .issue .severity-tag {
                            font-weight: 700;
                            font-size: 0.75rem;
                            text-transform: uppercase;
                            padding: 2px 8px;
                            border-radius: 4px;
                            display: inline-block;
                            margin-bottom: 0.5rem;
                        }
                        .issue .severity-tag.CRITICAL { background: var(--critical); color: #fff; }
                        .issue .severity-tag.HIGH { background: var(--high); color: #fff; }
                        .issue .severity-tag.MEDIUM { background: var(--medium); color: #000; }
                        .issue .severity-tag.LOW { background: var(--low); color: #000; }
                        .issue .severity-tag.INFO { background: var(--info); color: #000; }
                        .issue .desc { font-weight: 600; margin-bottom: 0.5rem; }
                        .issue .detail { color: var(--text-dim); font-size: 0.9rem; margin-top: 0.25rem; }
                        .issue .fix { color: #95E66B; font-size: 0.9rem; margin-top: 0.25rem; }
                        .footer {
                            text-align: center;
                            padding: 2rem 0;
                            color: var(--text-dim);
                            font-size: 0.8rem;
                            border-top: 1px solid var(--surface2);
                            margin-top: 2rem;
                        }
                        .summary-bar {
                            display: flex;
                            gap: 1rem;
                            justify-content: center;
                            flex-wrap: wrap;
                            margin: 1rem 0;
                        }
                        .summary-item {
                            padding: 0.25rem 0.75rem;
                            border-radius: 6px;
                            background: var(--surface);
                            font-size: 0.85rem;
                        }
                    </style>
                </head>
                <body>
                <div class="container">
                    <div class="header">
                        <h1>⚕ PriviZa Report</h1>
                        <div class="meta">
                            %s scan · %s · Server %s · %d plugins
                        </div>
                        <div class="grade-badge">%s</div>
                        <div style="font-size:1.2rem;color:var(--text-dim)">%d / 100</div>
                    </div>
                """.formatted(
                TimeUtil.formatTimestamp(report.timestamp()),
                gradeColor,
                report.scanType(),
                TimeUtil.formatTimestamp(report.timestamp()),
                report.serverVersion(),
                report.pluginCount(),
                score.grade(),
                score.overallScore()));

        // Score cards
        html.append("""
                    <div class="score-grid">
                        <div class="score-card">
                            <div class="label">Stability</div>
                            <div class="value">%d</div>
                        </div>
                        <div class="score-card">
                            <div class="label">Performance</div>
                            <div class="value">%d</div>
                        </div>
                        <div class="score-card">
                            <div class="label">Compatibility</div>
                            <div class="value">%d</div>
                        </div>
                        <div class="score-card">
                            <div class="label">Security</div>
                            <div class="value">%d</div>
                        </div>
                    </div>
                """.formatted(
                score.stabilityScore(), score.performanceScore(),
                score.compatibilityScore(), score.securityScore()));

        // Summary bar
        html.append("""
                    <div class="summary-bar">
                        <div class="summary-item" style="color:var(--critical)">%d Critical</div>
                        <div class="summary-item" style="color:var(--high)">%d High</div>
                        <div class="summary-item" style="color:var(--medium)">%d Medium</div>
                        <div class="summary-item" style="color:var(--low)">%d Low</div>
                        <div class="summary-item" style="color:var(--info)">%d Info</div>
                    </div>
                """.formatted(score.criticalCount(), score.highCount(),
                score.mediumCount(), score.lowCount(), score.infoCount()));

        // Performance
        PerformanceSnapshot snap = report.performanceSnapshot();
        // The report constructor does not require a snapshot, so this section is left out entirely
        // when it is null.
        if (snap != null) {
            // %.1f prints each TPS value with one decimal, e.g. 19.97 as 20.0, using the default
            // locale's decimal separator; memory values are whole megabytes.
            html.append("""
                    <div class="issues-section">
                        <h2>Performance Snapshot</h2>
                        <div class="summary-bar">
                            <div class="summary-item">TPS: %.1f / %.1f / %.1f</div>
                            <div class="summary-item">Memory: %d / %d MB</div>
                            <div class="summary-item">Entities: %d</div>
                            <div class="summary-item">Chunks: %d</div>
                            <div class="summary-item">Players: %d</div>
                        </div>
                    </div>
                """.formatted(
                    snap.tps1m(), snap.tps5m(), snap.tps15m(),
                    snap.memoryUsedMb(), snap.memoryMaxMb(),
                    snap.totalEntityCount(), snap.totalChunkCount(),
                    snap.playerCount()));
        }

        // Issues
        html.append("    <div class=\"issues-section\">\n");
        // The heading count is the size of the same list rendered below.
        html.append("        <h2>Issues (").append(report.issues().size()).append(")</h2>\n");

        // An empty list still gets one issue box with a success message, so the section never
        // renders empty.
        if (report.issues().isEmpty()) {
            html.append("    <div class=\"issue\">\n");
            html.append("        <div class=\"desc\" style=\"color:#95E66B\">✓ No issues detected! Server looks healthy.</div>\n");
            html.append("    </div>\n");
        } else {
            // Issues are written in list order; nothing here sorts or groups them by severity.
            for (DiagnosticIssue issue : report.issues()) {
                // The class severity-NAME pairs with the .issue.severity-* rules, so CRITICAL gets
                // a red left border; a name without a matching rule keeps the default border from
                // .issue, which uses the info color.
                html.append("        <div class=\"issue severity-").append(issue.severity().name()).append("\">\n");
                // The tag also uses the raw enum name as a class, matching the .severity-tag.*
                // rules; enum constant names are Java identifiers, so they carry no markup
                // characters and are not escaped.
                html.append("            <span class=\"severity-tag ").append(issue.severity().name()).append("\">");
                html.append(issue.severity().name()).append("</span>\n");
                // Description, plugins, impact and recommendation are free text, so each is
                // escaped before it is added to the markup.
                html.append("            <div class=\"desc\">").append(escapeHtml(issue.description())).append("</div>\n");
                // Names are joined with a comma and space before escaping, e.g. [A, B] becomes "A,
                // B"; the line is skipped for an empty list.
                if (!issue.affectedPlugins().isEmpty()) {
                    html.append("            <div class=\"detail\">Affected: ");
                    html.append(escapeHtml(String.join(", ", issue.affectedPlugins()))).append("</div>\n");
                }
                // The record leaves impact nullable, so both null and empty mean the Impact line
                // is omitted.
                if (issue.impact() != null && !issue.impact().isEmpty()) {
                    html.append("            <div class=\"detail\">Impact: ");
                    html.append(escapeHtml(issue.impact())).append("</div>\n");
                }
                // Same rule as for impact: a null or empty recommendation produces no Fix line.
                if (issue.recommendation() != null && !issue.recommendation().isEmpty()) {
                    html.append("            <div class=\"fix\">✦ Fix: ");
                    html.append(escapeHtml(issue.recommendation())).append("</div>\n");
                }
                // Appended rather than formatted, so the literal percent sign needs no escaping;
                // 85 renders as "Confidence: 85%".
                html.append("            <div class=\"detail\">Confidence: ").append(issue.confidencePercent()).append("%</div>\n");
                // Closes the per-issue div opened with the severity class.
                html.append("        </div>\n");
            }
        }

        // Closes the issues-section div opened before the heading, for both the empty and
        // non-empty branches.
        html.append("    </div>\n");

        // Footer
        html.append("""
                    <div class="footer">
                        Report generated by PriviZa · Scan duration: %s
                    </div>
                </div>
                </body>
                </html>
                """.formatted(TimeUtil.formatMillis(report.scanDurationMs())));

        // Files.writeString with no options creates the file or truncates an existing one; a
        // missing parent directory makes it throw IOException.
        Files.writeString(outputPath, html.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Replaces & first so the ampersands introduced by the later replacements are not escaped
     * again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null yields an empty string.
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
