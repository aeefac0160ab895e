/*
 * Holds the settings from the main config.yml as plain fields: general options, scan timing,
 * module switches, health-score weights and per-severity deductions, storage connection details,
 * report options and join notifications. load writes the bundled config.yml if none exists,
 * rereads it from disk and copies every value into a field, each with a hard-coded fallback. The
 * constructor runs load once, and later calls refresh all fields. Two lookup methods map strings
 * to fields: isModuleEnabled takes module ids and getDeduction takes severity names.
 */
package com.priviza.config;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and provides access to the main config.yml configuration.
 */
public final class PluginConfig {

    private final JavaPlugin plugin;

    // General
    private boolean debug;
    /**
     * Stored exactly as written, markup tags included; load does not parse or check it.
     */
    private String prefix;

    // Scan
    private boolean runOnStartup;
    private int startupDelay;
    private int cooldown;
    private int timeout;
    private int maxConcurrentScans;
    private int cacheDuration;

    // Modules
    private boolean pluginConflicts;
    private boolean performanceAnalysis;
    private boolean dependencyChecker;
    private boolean versionCompatibility;

    // Health weights
    private double stabilityWeight;
    private double performanceWeight;
    private double compatibilityWeight;
    private double securityWeight;

    // Deductions
    private int criticalDeduction;
    private int highDeduction;
    private int mediumDeduction;
    private int lowDeduction;

    // Storage
    private String storageType;
    private String sqliteFile;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private int mysqlPoolSize;

    // Reports
    private String reportsDirectory;
    private String defaultReportFormat;
    private int maxReports;
    private boolean includeRawData;

    // Notifications
    private boolean notifyOnJoin;
    private String joinNotifySeverity;

    public PluginConfig(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        load();
    }

    public void load() {
        // saveDefaultConfig writes the file only when it is absent, and reloadConfig then drops
        // the cached copy so edits made on disk since the last load are read; without it getConfig
        // would return the earlier cached values.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // General
        this.debug = config.getBoolean("general.debug", false);
        this.prefix = config.getString("general.prefix",
                "<gradient:#FF6B6B:#4ECDC4><bold>Doctor</bold></gradient> <dark_gray>»</dark_gray> ");

        // Scan
        this.runOnStartup = config.getBoolean("scan.run-on-startup", true);
        this.startupDelay = config.getInt("scan.startup-delay", 10);
        this.cooldown = config.getInt("scan.cooldown", 30);
        this.timeout = config.getInt("scan.timeout", 60);
        this.maxConcurrentScans = config.getInt("scan.max-concurrent-scans", 2);
        this.cacheDuration = config.getInt("scan.cache-duration", 300);

        // Modules
        this.pluginConflicts = config.getBoolean("modules.plugin-conflicts", true);
        this.performanceAnalysis = config.getBoolean("modules.performance-analysis", true);
        this.dependencyChecker = config.getBoolean("modules.dependency-checker", true);
        this.versionCompatibility = config.getBoolean("modules.version-compatibility", true);

        // Health weights
        this.stabilityWeight = config.getDouble("health-score.weights.stability", 0.35);
        this.performanceWeight = config.getDouble("health-score.weights.performance", 0.30);
        this.compatibilityWeight = config.getDouble("health-score.weights.compatibility", 0.20);
        this.securityWeight = config.getDouble("health-score.weights.security", 0.15);

        // Deductions
        this.criticalDeduction = config.getInt("health-score.deductions.critical", 30);
        this.highDeduction = config.getInt("health-score.deductions.high", 15);
        this.mediumDeduction = config.getInt("health-score.deductions.medium", 5);
        this.lowDeduction = config.getInt("health-score.deductions.low", 1);

        // Storage
        this.storageType = config.getString("storage.type", "sqlite");
        this.sqliteFile = config.getString("storage.sqlite.file", "data.db");
        this.mysqlHost = config.getString("storage.mysql.host", "localhost");
        this.mysqlPort = config.getInt("storage.mysql.port", 3306);
        this.mysqlDatabase = config.getString("storage.mysql.database", "priviza");
        this.mysqlUsername = config.getString("storage.mysql.username", "root");
        this.mysqlPassword = config.getString("storage.mysql.password", "");
        this.mysqlPoolSize = config.getInt("storage.mysql.pool-size", 5);

        // Reports
        this.reportsDirectory = config.getString("reports.directory", "reports");
        this.defaultReportFormat = config.getString("reports.default-format", "html");
        this.maxReports = config.getInt("reports.max-reports", 50);
        this.includeRawData = config.getBoolean("reports.include-raw-data", true);

        // Notifications
        this.notifyOnJoin = config.getBoolean("notifications.notify-on-join", true);
        // Kept as the raw string from the file; no case change or check against severity names
        // happens here.
        this.joinNotifySeverity = config.getString("notifications.join-notify-severity", "HIGH");
    }

    // General
    public boolean isDebug() { return debug; }
    public String getPrefix() { return prefix; }

    // Scan
    public boolean isRunOnStartup() { return runOnStartup; }
    public int getStartupDelay() { return startupDelay; }
    public int getCooldown() { return cooldown; }
    public int getTimeout() { return timeout; }
    public int getMaxConcurrentScans() { return maxConcurrentScans; }
    public int getCacheDuration() { return cacheDuration; }

    // Modules
    public boolean isPluginConflictsEnabled() { return pluginConflicts; }
    public boolean isPerformanceAnalysisEnabled() { return performanceAnalysis; }
    public boolean isDependencyCheckerEnabled() { return dependencyChecker; }
    public boolean isVersionCompatibilityEnabled() { return versionCompatibility; }

    /**
     * Ids must match exactly, including case and hyphens, so "plugin_conflicts" or
     * "Plugin-Conflicts" reports the module as disabled; moduleId must be non-null, because a
     * switch on a null String throws NullPointerException.
     */
    public boolean isModuleEnabled(final String moduleId) {
        return switch (moduleId) {
            case "plugin-conflicts" -> pluginConflicts;
            case "performance-analysis" -> performanceAnalysis;
            case "dependency-checker" -> dependencyChecker;
            case "version-compatibility" -> versionCompatibility;
            default -> false;
        };
    }

    // Health weights
    public double getStabilityWeight() { return stabilityWeight; }
    public double getPerformanceWeight() { return performanceWeight; }
    public double getCompatibilityWeight() { return compatibilityWeight; }
    public double getSecurityWeight() { return securityWeight; }

    // Deductions
    public int getCriticalDeduction() { return criticalDeduction; }
    public int getHighDeduction() { return highDeduction; }
    public int getMediumDeduction() { return mediumDeduction; }
    public int getLowDeduction() { return lowDeduction; }
    public int getDeduction(final String severity) {
        // Upper-casing first means "high" and "High" both give highDeduction (15 by default); any
        // other name gives 0, and a null severity throws NullPointerException at toUpperCase.
        return switch (severity.toUpperCase()) {
            case "CRITICAL" -> criticalDeduction;
            case "HIGH" -> highDeduction;
            case "MEDIUM" -> mediumDeduction;
            case "LOW" -> lowDeduction;
            default -> 0;
        };
    }

    // Storage
    public String getStorageType() { return storageType; }
    public String getSqliteFile() { return sqliteFile; }
    public String getMysqlHost() { return mysqlHost; }
    public int getMysqlPort() { return mysqlPort; }
    public String getMysqlDatabase() { return mysqlDatabase; }
    public String getMysqlUsername() { return mysqlUsername; }
    public String getMysqlPassword() { return mysqlPassword; }
    public int getMysqlPoolSize() { return mysqlPoolSize; }

    // Reports
    public String getReportsDirectory() { return reportsDirectory; }
    public String getDefaultReportFormat() { return defaultReportFormat; }
    public int getMaxReports() { return maxReports; }
    public boolean isIncludeRawData() { return includeRawData; }

    // Notifications
    public boolean isNotifyOnJoin() { return notifyOnJoin; }
    public String getJoinNotifySeverity() { return joinNotifySeverity; }
}
