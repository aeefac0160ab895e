package com.priviza.report;

import com.priviza.models.ScanReport;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Interface for exporting scan reports to different formats.
 * Each implementation handles a specific output format (JSON, HTML, etc.).
 */
public interface ReportExporter {

    /**
     * Returns the format identifier for this exporter (e.g., "json", "html").
     */
    String getFormat();

    /**
     * Returns the file extension for this format (e.g., ".json", ".html").
     */
    String getFileExtension();

    /**
     * Exports a scan report to the specified path.
     *
     * @param report the scan report to export
     * @param outputPath the target file path
     * @throws IOException if the file cannot be written
     */
    void export(ScanReport report, Path outputPath) throws IOException;
}
