/*
 * Stores scan reports and performance snapshots in a SQLite file through a HikariCP pool that
 * holds one connection, and runs DatabaseMigrator once at startup to create the tables. Every
 * public operation runs its JDBC work inside CompletableFuture.supplyAsync with no executor, so it
 * runs on the common fork-join pool. initialize must finish before any other call, because only it
 * assigns dataSource. A report is written as summary columns plus its full Gson JSON and is read
 * back from that JSON alone. A snapshot's metrics go in their own columns, with only the per-world
 * map stored as JSON. Each SQL failure is logged and then rethrown as a CompletionException that
 * fails the returned future.
 */
package com.priviza.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.models.ScanReport;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLite-based implementation of {@link StorageProvider}.
 * <p>
 * Uses a HikariCP connection pool and
 * manages database migrations via {@link DatabaseMigrator}.
 * Gson is used to serialize/deserialize scan reports and
 * per-world performance data as JSON strings in the database.
 * </p>
 */
public final class SqliteStorage implements StorageProvider
{
    /** The path to the SQLite database file. */
    private final Path databasePath;
    /** The logger for status and error reporting. */
    private final Logger logger;
    /** The Gson instance for JSON serialization/deserialization. */
    private final Gson gson;
    /** The HikariCP data source for connection pooling. */
    private volatile HikariDataSource dataSource;

    /**
     * Creates a new SQLite storage instance.
     *
     * @param databasePath the path to the SQLite database file
     * @param logger       the logger for status output
     */
    public SqliteStorage(Path databasePath, Logger logger)
    {
        this.databasePath = databasePath;
        this.logger = logger;
        // Registers the Instant adapter so every Instant field inside a report or world map is
        // written as ISO-8601 text and parsed back with Instant.parse, rather than through Gson's
        // field reflection.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
                .create();
    }

    @Override
    public CompletableFuture<Void> initialize()
    {
        // The supplier returns null because the future's type is Void; any exception thrown inside
        // it completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            // Load the SQLite JDBC driver
            try {
                // Loads the driver class before the pool opens its connection; if the class is
                // absent, the RuntimeException fails the returned future and dataSource stays
                // null.
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException e) {
                logger.severe("SQLite JDBC driver not found! Storage will not work.");
                throw new RuntimeException("Missing org.sqlite.JDBC", e);
            }

            try {
                // Configure HikariCP for SQLite
                HikariConfig config = new HikariConfig();
                // The URL is the path's toString appended to the sqlite prefix, so a relative path
                // resolves against the working directory.
                config.setJdbcUrl("jdbc:sqlite:" + databasePath);
                // With a single pooled connection, only one SQL operation runs at a time;
                // concurrent async calls wait in getConnection until the current borrower closes
                // its connection.
                config.setMaximumPoolSize(1);
                config.setConnectionTestQuery("SELECT 1");
                config.setPoolName("PriviZa-SQLite");

                // dataSource is volatile so tasks running on other threads see the pool assigned
                // here.
                dataSource = new HikariDataSource(config);

                // Run migrations
                try (Connection conn = dataSource.getConnection()) {
                    DatabaseMigrator migrator = new DatabaseMigrator(conn, logger);
                    migrator.migrate();
                }

                logger.info("SQLite storage initialised successfully.");
                return null;
            } catch (SQLException e) {
                throw new CompletionException("Failed to initialise SQLite storage", e);
            }
        });
    }

    @Override
    public void close()
    {
        // Guarded so that calling close before initialize, or a second time, does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("SQLite connection pool closed.");
        }
    }

    @Override
    public String getType()
    {
        return "sqlite";
    }

    // ---- Reports CRUD ----

    @Override
    public CompletableFuture<Void> saveReport(ScanReport report)
    {
        return CompletableFuture.supplyAsync(() -> {
            // INSERT OR REPLACE is keyed on the id primary key, so saving a report whose id
            // already exists overwrites that whole row.
            String sql = """
                INSERT OR REPLACE INTO scan_reports (
                    id, scan_type, scan_timestamp, server_version, plugin_count,
                    health_score, stability_score, perf_score, compat_score, security_score,
                    critical_count, high_count, medium_count, low_count, info_count,
                    scan_duration_ms, initiated_by, report_data
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setString(1, report.id());
                ps.setString(2, report.scanType());
                // Instant.toString gives ISO-8601 text, and the timestamp index and every ORDER BY
                // on this column compare that text.
                ps.setString(3, report.timestamp().toString());
                ps.setString(4, report.serverVersion());
                ps.setInt(5, report.pluginCount());
                ps.setInt(6, report.healthScore().overallScore());
                ps.setInt(7, report.healthScore().stabilityScore());
                ps.setInt(8, report.healthScore().performanceScore());
                ps.setInt(9, report.healthScore().compatibilityScore());
                ps.setInt(10, report.healthScore().securityScore());
                ps.setInt(11, report.healthScore().criticalCount());
                ps.setInt(12, report.healthScore().highCount());
                ps.setInt(13, report.healthScore().mediumCount());
                ps.setInt(14, report.healthScore().lowCount());
                ps.setInt(15, report.healthScore().infoCount());
                ps.setLong(16, report.scanDurationMs());
                ps.setString(17, report.initiatedBy());
                // The columns above are summary copies; getReports and getReport rebuild a report
                // from this JSON alone, so a field missing from the JSON is missing on read.
                ps.setString(18, gson.toJson(report)); // Full JSON serialisation

                ps.executeUpdate();
                return null;
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to save scan report " + report.id(), e);
                throw new CompletionException("Failed to save scan report", e);
            }
        });
    }

    @Override
    public CompletableFuture<List<ScanReport>> getReports(int limit)
    {
        return CompletableFuture.supplyAsync(() -> {
            // Newest first by stored timestamp text. In SQLite a limit of 0 returns no rows and a
            // negative limit returns all of them.
            String sql = "SELECT report_data FROM scan_reports ORDER BY scan_timestamp DESC LIMIT ?";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setInt(1, limit);

                try (ResultSet rs = ps.executeQuery()) {
                    List<ScanReport> reports = new ArrayList<>();

                    while (rs.next()) {
                        String json = rs.getString("report_data");
                        // Rows with a NULL report_data are skipped, so the list can be shorter
                        // than limit even when more rows exist.
                        if (json != null) {
                            reports.add(gson.fromJson(json, ScanReport.class));
                        }
                    }

                    // Callers get a read-only view; add or remove on it throws
                    // UnsupportedOperationException.
                    return Collections.unmodifiableList(reports);
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to retrieve scan reports", e);
                throw new CompletionException("Failed to retrieve scan reports", e);
            }
        });
    }

    @Override
    public CompletableFuture<Optional<ScanReport>> getReport(String id)
    {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT report_data FROM scan_reports WHERE id = ?";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setString(1, id);

                try (ResultSet rs = ps.executeQuery()) {
                    // id is the primary key, so at most one row matches; a missing row and a NULL
                    // report_data both give an empty Optional.
                    if (rs.next()) {
                        String json = rs.getString("report_data");
                        if (json != null) {
                            return Optional.of(gson.fromJson(json, ScanReport.class));
                        }
                    }

                    return Optional.empty();
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to retrieve scan report " + id, e);
                throw new CompletionException("Failed to retrieve scan report", e);
            }
        });
    }

    // ---- Performance CRUD ----

    @Override
    public CompletableFuture<Void> savePerformanceSnapshot(PerformanceSnapshot snapshot)
    {
        return CompletableFuture.supplyAsync(() -> {
            // No id is bound here; AUTOINCREMENT assigns it, and cleanup uses that id to choose
            // which rows survive.
            String sql = """
                INSERT INTO performance_snapshots (
                    timestamp, tps_1m, tps_5m, tps_15m,
                    memory_used_mb, memory_max_mb,
                    entity_count, chunk_count, player_count,
                    world_data
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setString(1, snapshot.timestamp().toString());
                ps.setDouble(2, snapshot.tps1m());
                ps.setDouble(3, snapshot.tps5m());
                ps.setDouble(4, snapshot.tps15m());
                ps.setLong(5, snapshot.memoryUsedMb());
                ps.setLong(6, snapshot.memoryMaxMb());
                ps.setInt(7, snapshot.totalEntityCount());
                ps.setInt(8, snapshot.totalChunkCount());
                ps.setInt(9, snapshot.playerCount());
                // The world map goes in as JSON. If the map is null, Gson writes the text null,
                // which satisfies NOT NULL; on read it parses back to null, and
                // snapshotFromResultSet turns that into an empty map.
                ps.setString(10, gson.toJson(snapshot.worldData()));

                ps.executeUpdate();
                return null;
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to save performance snapshot", e);
                throw new CompletionException("Failed to save performance snapshot", e);
            }
        });
    }

    @Override
    public CompletableFuture<List<PerformanceSnapshot>> getPerformanceHistory(int limit)
    {
        return CompletableFuture.supplyAsync(() -> {
            // Newest first by timestamp text; the limit behaves as in getReports.
            String sql = """
                SELECT timestamp, tps_1m, tps_5m, tps_15m,
                       memory_used_mb, memory_max_mb,
                       entity_count, chunk_count, player_count,
                       world_data
                FROM performance_snapshots
                ORDER BY timestamp DESC
                LIMIT ?
                """;

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setInt(1, limit);

                try (ResultSet rs = ps.executeQuery()) {
                    List<PerformanceSnapshot> snapshots = new ArrayList<>();

                    while (rs.next()) {
                        // Column-to-constructor mapping lives in snapshotFromResultSet, so a new
                        // column must be added to this SELECT and to that method.
                        snapshots.add(snapshotFromResultSet(rs));
                    }

                    return Collections.unmodifiableList(snapshots);
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to retrieve performance history", e);
                throw new CompletionException("Failed to retrieve performance history", e);
            }
        });
    }

    // ---- Maintenance ----

    @Override
    public CompletableFuture<Void> cleanup(int maxReports, int maxSnapshots)
    {
        // Each table keeps only its newest rows: the subquery picks the ids to keep and every
        // other row is deleted. Example: with 60 reports and maxReports 50, the 50 newest ids are
        // kept and 10 rows are deleted; maxReports 0 deletes every row.
        return CompletableFuture.supplyAsync(() -> {
            // Delete oldest reports beyond the limit
            String deleteReports = """
                DELETE FROM scan_reports
                WHERE id NOT IN (
                    SELECT id FROM scan_reports
                    ORDER BY scan_timestamp DESC
                    LIMIT ?
                )
                """;

            // Delete oldest snapshots beyond the limit
            String deleteSnapshots = """
                DELETE FROM performance_snapshots
                WHERE id NOT IN (
                    SELECT id FROM performance_snapshots
                    ORDER BY timestamp DESC
                    LIMIT ?
                )
                """;

            // Both deletes share one borrowed connection but run as separate statements, so if the
            // snapshot delete fails after the report delete, the report deletions stay in effect
            // when the connection auto-commits.
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement ps = conn.prepareStatement(deleteReports)) {
                    ps.setInt(1, maxReports);
                    int deleted = ps.executeUpdate();
                    // Logs only when rows were actually removed, so routine runs with nothing to
                    // prune stay quiet.
                    if (deleted > 0) {
                        logger.info("Cleaned up " + deleted + " old scan report(s).");
                    }
                }

                try (PreparedStatement ps = conn.prepareStatement(deleteSnapshots)) {
                    ps.setInt(1, maxSnapshots);
                    int deleted = ps.executeUpdate();
                    if (deleted > 0) {
                        logger.info("Cleaned up " + deleted + " old performance snapshot(s).");
                    }
                }

                return null;
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to clean up old storage entries", e);
                throw new CompletionException("Failed to clean up storage", e);
            }
        });
    }

    /**
     * Builds a PerformanceSnapshot from the current result set row.
     */
    private PerformanceSnapshot snapshotFromResultSet(ResultSet rs) throws SQLException
    {
        String worldDataJson = rs.getString("world_data");
        // The anonymous TypeToken subclass keeps the generic map type at runtime, so Gson builds
        // WorldData values rather than untyped maps.
        Type mapType = new TypeToken<Map<String, PerformanceSnapshot.WorldData>>() {}.getType();
        Map<String, PerformanceSnapshot.WorldData> worldData = gson.fromJson(worldDataJson, mapType);

        // The constructor takes the timestamp last, unlike the column order; Instant.parse throws
        // on text that is not ISO-8601, which is reported like any other failure of the read.
        return new PerformanceSnapshot(
                rs.getDouble("tps_1m"),
                rs.getDouble("tps_5m"),
                rs.getDouble("tps_15m"),
                rs.getLong("memory_used_mb"),
                rs.getLong("memory_max_mb"),
                rs.getInt("entity_count"),
                rs.getInt("chunk_count"),
                rs.getInt("player_count"),
                worldData != null ? worldData : Map.of(),
                Instant.parse(rs.getString("timestamp"))
        );
    }

    /**
     * Gson TypeAdapter that stores {@code java.time.Instant} as its
     * ISO-8601 string, using {@code toString()} and {@code parse()}.
     */
    private static final class InstantTypeAdapter
            extends com.google.gson.TypeAdapter<Instant>
    {
        @Override
        public void write(com.google.gson.stream.JsonWriter out, Instant value)
                throws java.io.IOException
        {
            // A null Instant becomes a JSON null rather than the text null, so read can tell the
            // two apart.
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toString());
            }
        }

        @Override
        public Instant read(com.google.gson.stream.JsonReader in)
                throws java.io.IOException
        {
            // A JSON null must be consumed with nextNull before returning; otherwise the reader
            // would be left on that token and the rest of the object would be misread.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            return text == null ? null : Instant.parse(text);
        }
    }
}
