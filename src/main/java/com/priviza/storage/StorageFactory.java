package com.priviza.storage;

import com.priviza.config.PluginConfig;

import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Factory for creating {@link StorageProvider} instances based on configuration.
 * <p>
 * Currently supports {@code "sqlite"} storage.
 * </p>
 */
public final class StorageFactory
{
    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private StorageFactory()
    {
    }

    /**
     * Creates a storage provider based on the configuration.
     *
     * @param config     the plugin configuration
     * @param dataFolder the plugin's data folder
     * @param logger     the logger
     * @return the storage provider
     */
    public static StorageProvider create(PluginConfig config, Path dataFolder, Logger logger)
    {
        // Lower-cased so "MySQL" or "SQLITE" match. Every type, known or not, ends in a
        // SqliteStorage.
        String type = config.getStorageType().toLowerCase();

        // MySQL is not yet implemented – fall back to SQLite
        if ("mysql".equals(type)) {
            logger.warning("MySQL storage is not yet implemented. Falling back to SQLite.");
        }

        // Path.resolve returns an absolute getSqliteFile() unchanged, ignoring the data folder.
        Path dbPath = dataFolder.resolve(config.getSqliteFile());
        logger.info("Using SQLite storage: " + dbPath);
        return new SqliteStorage(dbPath, logger);
    }
}
