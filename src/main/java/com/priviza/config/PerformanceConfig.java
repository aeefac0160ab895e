/*
 * Reads warning and critical thresholds for TPS, memory, entities, chunks, tasks and tick time,
 * plus snapshot settings, from performance.yml into fields, copying the bundled file into the data
 * folder first if none exists. The constructor calls load once, and load may be called again to
 * refresh every field in place. The getters only return the values from the last load, and each
 * setting has a hard-coded fallback for when the file does not supply it.
 */
package com.priviza.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and provides access to performance.yml configuration.
 */
public final class PerformanceConfig {

    private final JavaPlugin plugin;
    private final File file;

    // Thresholds
    private double tpsWarning;
    private double tpsCritical;
    private int memoryWarningPercent;
    private int memoryCriticalPercent;
    private int entityWarning;
    private int entityCritical;
    private List<String> heavyEntityTypes;
    private int chunkWarning;
    private int chunkCritical;
    private int taskWarning;
    private int taskCritical;
    private int tickDurationWarningMs;
    private int tickDurationCriticalMs;

    // Snapshots
    private int snapshotInterval;
    private int maxRetainedSnapshots;
    private boolean trendAnalysis;

    public PerformanceConfig(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), "performance.yml");
        load();
    }

    public void load() {
        if (!file.exists()) {
            plugin.saveResource("performance.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        InputStream defaultStream = plugin.getResource("performance.yml");
        // Bundled defaults are attached only when the jar contains performance.yml; getStringList
        // consults them, so a file without the heavy-types key takes the bundled list.
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            config.setDefaults(defaults);
        }

        // Load thresholds
        tpsWarning = config.getDouble("tps.warning", 18.0);
        tpsCritical = config.getDouble("tps.critical", 15.0);
        memoryWarningPercent = config.getInt("memory.warning-percent", 75);
        memoryCriticalPercent = config.getInt("memory.critical-percent", 90);
        entityWarning = config.getInt("entities.warning", 1500);
        entityCritical = config.getInt("entities.critical", 3000);
        // getStringList returns an empty list, not null, when the key is missing, so the isEmpty
        // test covers both an absent key and an explicit empty list, and either case gets the five
        // built-in type names below.
        heavyEntityTypes = config.getStringList("entities.heavy-types");
        if (heavyEntityTypes.isEmpty()) {
            heavyEntityTypes = List.of("ITEM", "ARROW", "EXPERIENCE_ORB", "FALLING_BLOCK", "ARMOR_STAND");
        }
        chunkWarning = config.getInt("chunks.warning", 5000);
        chunkCritical = config.getInt("chunks.critical", 10000);
        taskWarning = config.getInt("tasks.warning", 100);
        taskCritical = config.getInt("tasks.critical", 200);
        tickDurationWarningMs = config.getInt("tick-duration.warning-ms", 55);
        tickDurationCriticalMs = config.getInt("tick-duration.critical-ms", 80);

        // Load snapshots
        snapshotInterval = config.getInt("snapshots.interval", 60);
        maxRetainedSnapshots = config.getInt("snapshots.max-retained", 1440);
        trendAnalysis = config.getBoolean("snapshots.trend-analysis", true);
    }

    // TPS
    public double getTpsWarning() { return tpsWarning; }
    public double getTpsCritical() { return tpsCritical; }

    // Memory
    public int getMemoryWarningPercent() { return memoryWarningPercent; }
    public int getMemoryCriticalPercent() { return memoryCriticalPercent; }

    // Entities
    public int getEntityWarning() { return entityWarning; }
    public int getEntityCritical() { return entityCritical; }
    /**
     * Wraps the current list on each call so callers cannot modify it; a later load replaces the
     * field, and a view taken earlier keeps showing the old list.
     */
    public List<String> getHeavyEntityTypes() { return Collections.unmodifiableList(heavyEntityTypes); }

    // Chunks
    public int getChunkWarning() { return chunkWarning; }
    public int getChunkCritical() { return chunkCritical; }

    // Tasks
    public int getTaskWarning() { return taskWarning; }
    public int getTaskCritical() { return taskCritical; }

    // Tick duration
    public int getTickDurationWarningMs() { return tickDurationWarningMs; }
    public int getTickDurationCriticalMs() { return tickDurationCriticalMs; }

    // Snapshots
    public int getSnapshotInterval() { return snapshotInterval; }
    public int getMaxRetainedSnapshots() { return maxRetainedSnapshots; }
    public boolean isTrendAnalysisEnabled() { return trendAnalysis; }
}
