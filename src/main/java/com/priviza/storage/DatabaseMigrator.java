package com.priviza.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Manages SQL schema migrations for Plugin Doctor.
 * <p>
 * Each migration is an idempotent set of SQL statements
 * that is only applied when the database schema version is lower
 * than the migration's target version. The schema version is
 * tracked in the {@code schema_version} table.
 * </p>
 */
public final class DatabaseMigrator
{
    /** The current latest migration version. */
    private static final int LATEST_VERSION = 1;

    /**
     * Borrowed from the caller and never closed here; SqliteStorage's try-with-resources closes it
     * once migrate() returns.
     */
    private final Connection connection;
    private final Logger logger;

    /**
     * Creates a new migrator for the given database connection.
     *
     * @param connection the database connection to migrate
     * @param logger     the logger for status output
     */
    public DatabaseMigrator(Connection connection, Logger logger)
    {
        this.connection = connection;
        this.logger = logger;
    }

    /**
     * Applies all pending migrations to reach the latest schema version.
     *
     * @throws SQLException if any migration fails
     */
    public void migrate() throws SQLException
    {
        // Ensure the schema version table exists
        createSchemaVersionTable();

        // Read only after the table exists, since the SELECT fails without it. An empty table
        // gives 0, which runs every step below.
        int currentVersion = getCurrentVersion();

        // A database recorded at a higher version than LATEST_VERSION is left as it is, not
        // downgraded.
        if (currentVersion >= LATEST_VERSION)
        {
            logger.info("Database schema is up to date (version " + currentVersion + ").");
            return;
        }

        logger.info("Starting database migration from version " + currentVersion
                + " to " + LATEST_VERSION + "...");

        // Run migrations in order from current version to latest
        if (currentVersion < 1)
        {
            migrateToV1();
            // Written only after migrateToV1 returns, so a failed step records no version and
            // reruns on the next start. Its IF NOT EXISTS clauses let the rerun skip whatever was
            // already created.
            setVersion(1);
        }

        logger.info("Database migration complete. Current version: " + LATEST_VERSION);
    }

    /**
     * Returns the current schema version from the database.
     * If no version record exists, version 0 is assumed (fresh database).
     *
     * @return the current schema version
     * @throws SQLException if reading from the database fails
     */
    public int getCurrentVersion() throws SQLException
    {
        // Takes the highest recorded version, so rows from earlier steps are ignored; rows 1 and 2
        // give 2.
        String sql = "SELECT version FROM schema_version ORDER BY version DESC LIMIT 1";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql))
        {

            if (rs.next())
            {
                return rs.getInt("version");
            }
        }

        return 0;
    }

    /**
     * Creates the {@code schema_version} table if it doesn't exist.
     *
     * @throws SQLException if creation fails
     */
    private void createSchemaVersionTable() throws SQLException
    {
        // IF NOT EXISTS makes this a no-op on every start after the first.
        String sql = """
            CREATE TABLE IF NOT EXISTS schema_version (
                version    INTEGER PRIMARY KEY,
                applied_at TEXT    NOT NULL
            )
            """;

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }

        logger.fine("schema_version table verified.");
    }

    /**
     * Records a new schema version.
     *
     * @param version the version to record
     * @throws SQLException if the insert fails
     */
    private void setVersion(int version) throws SQLException
    {
        // version is the primary key, so recording a version already present fails; migrate() only
        // records versions above the current one. datetime('now') is SQLite's UTC time as text.
        String sql = "INSERT INTO schema_version (version, applied_at) VALUES (?, datetime('now'))";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, version);
            ps.executeUpdate();
        }
        logger.info("Schema version set to " + version + ".");
    }

    // ---- Version Migration Methods ----

    /**
     * Migration to version 1 – creates all core tables.
     *
     * @throws SQLException if any statement fails
     */
    private void migrateToV1() throws SQLException
    {
        logger.info("Running migration 1: creating scan_reports and performance_snapshots tables...");

        // Scan reports table – completed scan metadata + key stats
        String createScanReports = """
            CREATE TABLE IF NOT EXISTS scan_reports (
                id              TEXT PRIMARY KEY,
                scan_type       TEXT    NOT NULL,
                scan_timestamp  TEXT    NOT NULL,
                server_version  TEXT    NOT NULL,
                plugin_count    INTEGER NOT NULL,
                health_score    INTEGER NOT NULL,
                stability_score INTEGER NOT NULL,
                perf_score      INTEGER NOT NULL,
                compat_score    INTEGER NOT NULL,
                security_score  INTEGER NOT NULL,
                critical_count  INTEGER NOT NULL DEFAULT 0,
                high_count      INTEGER NOT NULL DEFAULT 0,
                medium_count    INTEGER NOT NULL DEFAULT 0,
                low_count       INTEGER NOT NULL DEFAULT 0,
                info_count      INTEGER NOT NULL DEFAULT 0,
                scan_duration_ms INTEGER NOT NULL,
                initiated_by    TEXT,
                report_data     TEXT
            )
            """;

        // Performance snapshots table
        String createPerfSnapshots = """
            CREATE TABLE IF NOT EXISTS performance_snapshots (
                id              INTEGER PRIMARY KEY AUTOINCREMENT,
                timestamp       TEXT    NOT NULL,
                tps_1m          REAL    NOT NULL,
                tps_5m          REAL    NOT NULL,
                tps_15m         REAL    NOT NULL,
                memory_used_mb  INTEGER NOT NULL,
                memory_max_mb   INTEGER NOT NULL,
                entity_count    INTEGER NOT NULL,
                chunk_count     INTEGER NOT NULL,
                player_count    INTEGER NOT NULL,
                world_data      TEXT    NOT NULL
            )
            """;

        // Timestamp indices for ordered lookups
        String idxReports  = "CREATE INDEX IF NOT EXISTS idx_reports_timestamp ON scan_reports(scan_timestamp)";
        // Both timestamp columns hold ISO-8601 text, so these indices order rows by string
        // comparison.
        String idxPerf     = "CREATE INDEX IF NOT EXISTS idx_perf_timestamp ON performance_snapshots(timestamp)";

        // Each table must be created before the index that references it.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createScanReports);
            logger.info("  Created table: scan_reports");

            stmt.execute(createPerfSnapshots);
            logger.info("  Created table: performance_snapshots");

            stmt.execute(idxReports);
            logger.info("  Created index: idx_reports_timestamp");

            stmt.execute(idxPerf);
            logger.info("  Created index: idx_perf_timestamp");
        }

        logger.info("Migration 1 completed successfully.");
    }
}
