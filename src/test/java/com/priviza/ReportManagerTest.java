/*
 * Tests ReportManager on its own: it is built on a reports folder with a retention limit, and
 * TestData reports are exported and then read back from disk. The cases cover refusing a format,
 * naming files, deleting the oldest files past the limit, and the content each of the txt, json
 * and html exporters writes, including HTML escaping and the text for a report with no issues.
 */
package com.priviza;

import static com.priviza.TestData.issue;
import static com.priviza.TestData.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priviza.api.DiagnosticModule.Category;
import com.priviza.api.Severity;
import com.priviza.models.ScanReport;
import com.priviza.report.ReportManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export formats, file names, retention, and what each exporter writes. */
class ReportManagerTest {

    /**
     * A fixed instant keeps the expected file names and json timestamp predictable.
     */
    private static final Instant AT = Instant.parse("2026-03-04T05:06:07Z");

    @TempDir
    Path folder;

    private ReportManager manager(final int maxReports) {
        return new ReportManager(folder.resolve("reports"), maxReports, Logger.getLogger("ReportManagerTest"));
    }

    @Test
    void anUnsupportedFormatIsRefusedAndWritesNothing() {
        // The refusal message lists the accepted formats.
        final IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> manager(5).exportReport(report("full", AT, List.of()), "pdf"));
        assertTrue(refused.getMessage().contains("Available: [txt, json, html]"));
        // The reports folder is not even created, so the format is checked before anything is
        // written.
        assertFalse(Files.exists(folder.resolve("reports")));
    }

    @Test
    void theFileIsNamedByTimestampAndScanType() throws Exception {
        // The format is accepted in upper case, and the file extension still comes out as html.
        final Path path = manager(5).exportReport(report("lag", AT, List.of()), "HTML");
        // The stamp uses the system time zone, so the expected name is computed the same way
        // rather than written out.
        final String stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss").withZone(ZoneId.systemDefault()).format(AT);
        assertEquals(folder.resolve("reports").resolve("report_" + stamp + "_lag.html"), path);
    }

    @Test
    void onlyTheNewestMaxReportsAreKept() throws Exception {
        final ReportManager manager = manager(2);
        final Path oldest = manager.exportReport(report("full", AT, List.of()), "txt");
        // The pauses make sure the three files are written at distinct moments.
        Thread.sleep(20);
        final Path middle = manager.exportReport(report("full", AT.plusSeconds(1), List.of()), "txt");
        Thread.sleep(20);
        final Path newest = manager.exportReport(report("full", AT.plusSeconds(2), List.of()), "txt");
        try (Stream<Path> files = Files.list(folder.resolve("reports"))) {
            // Names start with the timestamp, so sorting by name puts them oldest first. With a
            // limit of 2, only the last two remain.
            assertEquals(List.of(middle, newest), files.sorted().toList());
        }
        assertFalse(Files.exists(oldest));
    }

    @Test
    void eachExporterWritesTheIssuesAndHtmlEscapesThem() throws Exception {
        // The markup and ampersands in the description, and the "Alpha & Beta" affected list from
        // TestData, are what test the escaping.
        final ScanReport withIssue = report("full", AT,
                List.of(issue(Severity.HIGH, Category.STABILITY, "Lag <script>alert(1)</script> & more")));
        final ReportManager manager = manager(10);

        final String text = Files.readString(manager.exportReport(withIssue, "txt"));
        assertTrue(text.contains("1. [HIGH] Lag <script>alert(1)</script> & more"));
        assertTrue(text.contains("Affected: Alpha & Beta"));
        // TestData's overall score of 80 is shown as grade B.
        assertTrue(text.contains("Overall:        80/100 (Grade B)"));

        final JsonObject json = JsonParser.parseString(Files.readString(manager.exportReport(withIssue, "json"))).getAsJsonObject();
        assertEquals("Lag <script>alert(1)</script> & more",
                json.getAsJsonArray("issues").get(0).getAsJsonObject().get("description").getAsString());
        // The json timestamp is the instant's ISO-8601 text.
        assertEquals(AT.toString(), json.get("timestamp").getAsString());

        final String html = Files.readString(manager.exportReport(withIssue, "html"));
        assertTrue(html.contains("Lag &lt;script&gt;alert(1)&lt;/script&gt; &amp; more"));
        assertTrue(html.contains("Affected: Alpha &amp; Beta"));
        // No raw script tag may remain anywhere in the html.
        assertFalse(html.contains("<script>"));
    }

    @Test
    void eachExporterSaysWhenThereAreNoIssues() throws Exception {
        final ScanReport healthy = report("quick", AT, List.of());
        final ReportManager manager = manager(10);
        assertTrue(Files.readString(manager.exportReport(healthy, "txt")).contains("No issues found! Server looks healthy."));
        assertEquals(0, JsonParser.parseString(Files.readString(manager.exportReport(healthy, "json")))
                .getAsJsonObject().getAsJsonArray("issues").size());
        assertTrue(Files.readString(manager.exportReport(healthy, "html")).contains("No issues detected! Server looks healthy."));
    }
}
