/*
 * Tests SqliteStorage against a real SQLite file in a temporary folder. One test starts the
 * storage twice on the same file and inspects the schema over a separate JDBC connection. The
 * other saves reports out of order and reads them back newest first up to a limit. initialize must
 * complete before the storage is used, and close is called after each use.
 */
package com.priviza;

import static com.priviza.TestData.issue;
import static com.priviza.TestData.report;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priviza.api.DiagnosticModule.Category;
import com.priviza.api.Severity;
import com.priviza.models.ScanReport;
import com.priviza.storage.SqliteStorage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SQLite storage: its migration, and reports saved and read back. */
class SqliteStorageTest {

    private static final Logger LOGGER = Logger.getLogger("SqliteStorageTest");

    @TempDir
    Path folder;

    /**
     * Opens its own connection, apart from the storage's, and returns the first column of each row
     * as a string.
     */
    private static List<String> column(final Path database, final String query) throws Exception {
        final List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             ResultSet rows = connection.createStatement().executeQuery(query)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    @Test
    void theMigrationIsAppliedOnceAndASecondStartChangesNothing() throws Exception {
        final Path database = folder.resolve("data.db");
        // Starting twice on one file shows the migration is not applied again: a single version
        // row of 1 remains.
        for (int start = 0; start < 2; start++) {
            final SqliteStorage storage = new SqliteStorage(database, LOGGER);
            storage.initialize().join();
            storage.close();
        }
        assertEquals(List.of("1"), column(database, "SELECT version FROM schema_version"));
        // SQLite's internal tables and the version table are excluded, so only the storage's two
        // data tables are compared, ordered by name.
        assertEquals(List.of("performance_snapshots", "scan_reports"), column(database,
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'schema_version' ORDER BY name"));
    }

    @Test
    void reportsReadBackWholeNewestFirstUpToTheLimit() {
        final SqliteStorage storage = new SqliteStorage(folder.resolve("data.db"), LOGGER);
        storage.initialize().join();
        try {
            // The nanosecond fraction has to survive storage, because the reports read back are
            // compared as whole objects with the ones saved.
            final Instant at = Instant.parse("2026-03-04T05:06:07.123456789Z");
            final ScanReport oldest = report("full", at, List.of());
            final ScanReport middle = report("quick", at.plusSeconds(60), List.of());
            final ScanReport newest = report("lag", at.plusSeconds(120),
                    List.of(issue(Severity.CRITICAL, Category.PERFORMANCE, "TPS is low")));
            // Saving out of order means the newest-first order can only come from the timestamps,
            // not from the order of insertion.
            for (final ScanReport report : List.of(middle, newest, oldest)) {
                storage.saveReport(report).join();
            }
            // A limit of 2 drops the oldest report.
            assertEquals(List.of(newest, middle), storage.getReports(2).join());
        } finally {
            storage.close();
        }
    }
}
