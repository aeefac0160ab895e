package com.priviza.report;

import com.priviza.models.ScanReport;
import com.priviza.util.TimeUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Manages report generation, export format selection, and file retention.
 * Central point for creating exported reports in any supported format.
 */
public final class ReportManager {

    private final Path reportsDirectory;
    private final int maxReports;
    private final Logger logger;
    /**
     * LinkedHashMap keeps registration order, so available formats are listed in the order they
     * were registered.
     */
    private final Map<String, ReportExporter> exporters = new LinkedHashMap<>();

    public ReportManager(Path reportsDirectory, int maxReports, Logger logger) {
        this.reportsDirectory = Objects.requireNonNull(reportsDirectory, "reportsDirectory");
        this.maxReports = maxReports;
        this.logger = Objects.requireNonNull(logger, "logger");

        registerExporter(new TextReportExporter());
        registerExporter(new JsonReportExporter());
        registerExporter(new HtmlReportExporter());
    }

    /**
     * Registers a report exporter for a given format.
     *
     * @param exporter the exporter to register
     */
    public void registerExporter(ReportExporter exporter) {
        // Keys are lower-cased with Locale.ROOT so the lookup in exportReport ignores case.
        // Registering the same format again replaces the earlier exporter.
        exporters.put(exporter.getFormat().toLowerCase(Locale.ROOT), exporter);
    }

    /**
     * Exports a report in the specified format.
     *
     * @param report the scan report
     * @param format the export format (txt, json, html)
     * @return the path to the exported report
     * @throws IOException if export fails
     * @throws IllegalArgumentException if the format is not supported
     */
    public Path exportReport(ScanReport report, String format) throws IOException {
        ReportExporter exporter = exporters.get(format.toLowerCase(Locale.ROOT));
        if (exporter == null) {
            throw new IllegalArgumentException(
                    "Unsupported report format: " + format +
                    ". Available: " + exporters.keySet());
        }

        Files.createDirectories(reportsDirectory);

        // Spaces and colons are removed from the formatted timestamp so it can be part of a file
        // name.
        String timestamp = TimeUtil.formatTimestamp(report.timestamp())
                .replace(" ", "_")
                .replace(":", "");
        // The "report_" prefix is required because listReports, and so retention, only considers
        // files starting with it.
        String filename = "report_" + timestamp + "_" + report.scanType() + exporter.getFileExtension();
        Path outputPath = reportsDirectory.resolve(filename);

        // Cleanup runs only after the export returns, so a failed export leaves existing reports
        // untouched. The new file counts toward the retention limit.
        exporter.export(report, outputPath);
        logger.info("Report saved: " + outputPath);

        // Cleanup old reports
        cleanupOldReports();

        return outputPath;
    }

    /**
     * Lists all existing report files.
     *
     * @return list of report file paths, newest first
     */
    public List<Path> listReports() {
        // A missing directory yields an empty list instead of letting Files.list throw.
        if (!Files.exists(reportsDirectory)) return List.of();

        try (Stream<Path> stream = Files.list(reportsDirectory)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().startsWith("report_"))
                    .sorted(Comparator.comparing((Path p) -> {
                        try {
                            return Files.getLastModifiedTime(p);
                        } catch (IOException e) {
                            // A file whose modification time cannot be read gets null here.
                            // nullsLast then sorts it after every dated file, so cleanup deletes
                            // it before any dated report.
                            return null;
                        }
                    }, Comparator.nullsLast(Comparator.reverseOrder())))
                    .toList();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to list reports", e);
            return List.of();
        }
    }

    /**
     * Returns the available export formats.
     *
     * @return set of supported format names
     */
    public Set<String> getAvailableFormats() {
        // This is a read-only view of the live key set, so formats registered later still appear
        // in it.
        return Collections.unmodifiableSet(exporters.keySet());
    }

    /**
     * Deletes old report files beyond the retention limit.
     */
    private void cleanupOldReports() {
        List<Path> reports = listReports();
        // Keeps the first maxReports entries, which are the newest. For example, with 12 reports
        // and a limit of 10, indices 10 and 11 are deleted. With a limit of 0, the report just
        // written is removed as well.
        if (reports.size() > maxReports) {
            for (int i = maxReports; i < reports.size(); i++) {
                // A failed delete is logged and the loop goes on with the next file.
                try {
                    Files.deleteIfExists(reports.get(i));
                    logger.info("Cleaned up old report: " + reports.get(i).getFileName());
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to delete old report: " + reports.get(i), e);
                }
            }
        }
    }
}
