package com.priviza.storage;

import com.priviza.models.PerformanceSnapshot;
import com.priviza.models.ScanReport;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for storage providers that persist scan reports and
 * performance snapshots.
 * <p>
 * Implementations must handle database lifecycle (connect, migrate, close)
 * and provide async CRUD operations. The default implementation is
 * {@link SqliteStorage} which uses SQLite for local file storage.
 * </p>
 *
 * @see SqliteStorage
 * @see StorageFactory
 */
public interface StorageProvider extends AutoCloseable
{
    /**
     * Initialises the storage provider and runs any pending migrations.
     * This must be called once during startup before any other operations.
     *
     * @return a future that completes when initialisation is done
     */
    CompletableFuture<Void> initialize();

    /**
     * Persists a scan report to the storage backend.
     *
     * @param report the report to save
     * @return a future that completes when the save is done
     */
    CompletableFuture<Void> saveReport(ScanReport report);

    /**
     * Retrieves recent scan reports.
     *
     * @param limit maximum number of reports to return
     * @return a future containing the list of recent reports
     */
    CompletableFuture<List<ScanReport>> getReports(int limit);

    /**
     * Retrieves a specific scan report by its unique identifier.
     *
     * @param id the report ID
     * @return a future containing the report, or empty if not found
     */
    CompletableFuture<Optional<ScanReport>> getReport(String id);

    /**
     * Persists a performance snapshot to the storage backend.
     *
     * @param snapshot the snapshot to save
     * @return a future that completes when the save is done
     */
    CompletableFuture<Void> savePerformanceSnapshot(PerformanceSnapshot snapshot);

    /**
     * Retrieves recent performance snapshots.
     *
     * @param limit maximum number of snapshots to return
     * @return a future containing the list of snapshots
     */
    CompletableFuture<List<PerformanceSnapshot>> getPerformanceHistory(int limit);

    /**
     * Removes old scan reports and snapshots beyond the given limits.
     *
     * @param maxReports   number of reports to keep
     * @param maxSnapshots number of snapshots to keep
     * @return a future that completes when cleanup is done
     */
    CompletableFuture<Void> cleanup(int maxReports, int maxSnapshots);

    /**
     * Returns the identifier of the storage backend, e.g. {@code "sqlite"}.
     *
     * @return the storage backend type
     */
    String getType();
}
