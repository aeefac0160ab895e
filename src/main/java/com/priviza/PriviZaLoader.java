/*
 * Builds every PriviZa component in a fixed order, keeps each one in a field, registers most of
 * them in the shared ServiceRegistry and passes them to one another through constructors. enable()
 * must run once before reload() or the getters are used, since until then every field is null.
 * disable() releases the scheduler, storage, caches and registry, checking for null so it also
 * copes with an enable() that failed part way. reload() re-reads the four config objects in place
 * and clears caches and cooldowns without rebuilding any service.
 */
package com.priviza;

import com.priviza.api.ServiceRegistry;
import com.priviza.commands.CommandManager;
import com.priviza.config.KnownConflictsConfig;
import com.priviza.config.MessagesConfig;
import com.priviza.config.PerformanceConfig;
import com.priviza.config.PluginConfig;
import com.priviza.diagnostics.DiagnosticEngine;
import com.priviza.diagnostics.modules.ConflictDetectorModule;
import com.priviza.diagnostics.modules.DependencyCheckerModule;
import com.priviza.diagnostics.modules.PerformanceAnalysisModule;
import com.priviza.diagnostics.modules.VersionCompatibilityModule;
import com.priviza.gui.DoctorGui;
import com.priviza.gui.MainDashboardGui;
import com.priviza.listeners.JoinNotificationListener;
import com.priviza.report.ReportManager;
import com.priviza.services.CacheService;
import com.priviza.services.ConflictDetectionService;
import com.priviza.services.DependencyService;
import com.priviza.services.HealthScoreService;
import com.priviza.services.MessageService;
import com.priviza.services.PerformanceService;
import com.priviza.services.PluginScannerService;
import com.priviza.services.ServiceRegistryImpl;
import com.priviza.services.VersionCompatibilityService;
import com.priviza.storage.StorageFactory;
import com.priviza.storage.StorageProvider;
import com.priviza.util.TaskScheduler;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bootstrap orchestrator for PriviZa.
 * Initializes all services, sets up dependency injection, and wires components.
 *
 * Design decisions:
 * - Manual DI via constructor injection (no framework dependency)
 * - ServiceRegistry for runtime service lookup
 * - All services registered before any Bukkit event/command handling begins
 */
public final class PriviZaLoader {

    /**
     * Host plugin, used for its logger, data folder and server, and as the owner of the registered
     * listeners.
     */
    private final JavaPlugin plugin;
    /**
     * Registry shared with PriviZa; it is filled during enable() and emptied in disable().
     */
    private final ServiceRegistry registry;

    // Configs
    private PluginConfig pluginConfig;
    private MessagesConfig messagesConfig;
    private KnownConflictsConfig knownConflictsConfig;
    private PerformanceConfig performanceConfig;

    // Core infrastructure
    private TaskScheduler taskScheduler;
    private StorageProvider storageProvider;
    private CacheService cacheService;
    private MessageService messageService;

    // Services
    private PluginScannerService pluginScanner;
    private ConflictDetectionService conflictService;
    private DependencyService dependencyService;
    private VersionCompatibilityService versionCompatService;
    private PerformanceService performanceService;
    private HealthScoreService healthScoreService;
    private DiagnosticEngine diagnosticEngine;
    private ReportManager reportManager;

    // Commands and UI
    private CommandManager commandManager;

    /**
     * Both arguments are required up front, so a null fails here with NullPointerException rather
     * than later inside a phase.
     */
    public PriviZaLoader(JavaPlugin plugin, ServiceRegistry registry) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /**
     * Full initialization sequence — called from onEnable().
     * Order matters: configs → infrastructure → services → commands → listeners.
     */
    public void enable() {
        // Measures only the synchronous phases; storage initialization finishes asynchronously, so
        // its time is not part of the logged figure.
        long startTime = System.currentTimeMillis();

        // Phase 1: Configuration
        initConfigs();

        // Phase 2: Infrastructure
        initInfrastructure();

        // Phase 3: Services
        initServices();

        // Phase 4: Register all services in registry
        registerServices();

        // Phase 5: Storage (async init)
        initStorage();

        // Phase 6: Diagnostic engine + modules
        initDiagnostics();

        // Phase 7: Commands
        initCommands();

        // Phase 8: Listeners
        initListeners();

        // Phase 9: Startup scan (if configured)
        if (pluginConfig.isRunOnStartup()) {
            // Only schedules the scan; it runs after the configured delay, once commands and
            // listeners are already registered.
            scheduleStartupScan();
        }

        long elapsed = System.currentTimeMillis() - startTime;
        plugin.getLogger().info("Initialization completed in " + elapsed + "ms");
        plugin.getLogger().info("Loaded " + knownConflictsConfig.size() + " known conflict rules");
        // Counts the modules added in initDiagnostics, which registers four.
        plugin.getLogger().info("Registered " + diagnosticEngine.getModuleCount() + " diagnostic modules");

        if (pluginConfig.isDebug()) {
            // The size is read through ServiceRegistryImpl, the type PriviZa passes in.
            // Registrations made by this point are the fourteen in registerServices plus
            // StorageProvider and DiagnosticEngine.
            plugin.getLogger().info("[Debug] Services registered: " + ((ServiceRegistryImpl) registry).size());
        }
    }

    /**
     * Coordinated shutdown — called from onDisable().
     */
    public void disable() {
        plugin.getLogger().info("Shutting down...");

        // Cancel all running tasks
        if (taskScheduler != null) {
            // Runs before the storage close below; each step is guarded because enable() may have
            // failed before the field was set.
            taskScheduler.shutdown();
        }

        // Close storage
        if (storageProvider != null) {
            try {
                // A close failure is logged rather than rethrown, so cache invalidation and
                // registry cleanup still run.
                storageProvider.close();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error closing storage", e);
            }
        }

        // Invalidate caches
        if (cacheService != null) {
            cacheService.invalidateAll();
        }

        // Clear registry
        registry.unregisterAll();

        plugin.getLogger().info("Shutdown complete.");
    }

    /**
     * Reloads all configurations and resets caches.
     */
    public boolean reload() {
        // Returns true on success and false after logging any exception; CommandManager receives
        // this result through the this::reload reference.
        try {
            // Reload configs
            pluginConfig.load();
            // Configs are reloaded in place, so values copied at construction, such as the reports
            // directory and maximum count given to ReportManager or the storage chosen by
            // StorageFactory, keep their old settings until enable() runs again.
            messagesConfig.load();
            knownConflictsConfig.load();
            performanceConfig.load();

            // Invalidate caches so new config settings take effect
            if (cacheService != null) {
                // Caches and scanner results are dropped so the next scan recomputes with the new
                // settings; the null checks skip components not yet built.
                cacheService.invalidateAll();
            }
            if (pluginScanner != null) {
                pluginScanner.invalidateCache();
            }
            if (diagnosticEngine != null) {
                // Cooldowns are reset together with the caches so none carries over from before
                // the reload.
                diagnosticEngine.clearCooldowns();
            }

            plugin.getLogger().info("Configuration reloaded successfully.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload configuration", e);
            return false;
        }
    }

    // ── Phase Initializers ────────────────────────────────────────────────────

    private void initConfigs() {
        plugin.getLogger().info("Loading configurations...");
        // Each config is built from the plugin alone; later phases read them, so this phase must
        // come first.
        pluginConfig = new PluginConfig(plugin);
        messagesConfig = new MessagesConfig(plugin);
        knownConflictsConfig = new KnownConflictsConfig(plugin);
        performanceConfig = new PerformanceConfig(plugin);
    }

    private void initInfrastructure() {
        plugin.getLogger().info("Initializing infrastructure...");
        taskScheduler = new TaskScheduler(plugin);
        // The cache and message services take pluginConfig, which is why configs load before
        // infrastructure.
        cacheService = new CacheService(pluginConfig);
        messageService = new MessageService(pluginConfig, messagesConfig);
    }

    private void initServices() {
        plugin.getLogger().info("Initializing services...");
        // One scanner instance is shared by the conflict, dependency and version services, so
        // invalidating its cache in reload() affects all three.
        pluginScanner = new PluginScannerService(plugin.getLogger());
        conflictService = new ConflictDetectionService(pluginScanner, knownConflictsConfig, plugin.getLogger());
        dependencyService = new DependencyService(pluginScanner, plugin.getLogger());
        versionCompatService = new VersionCompatibilityService(pluginScanner, plugin.getLogger());
        performanceService = new PerformanceService(performanceConfig, plugin.getLogger());
        healthScoreService = new HealthScoreService(pluginConfig, plugin.getLogger());
        // The reports path is the data folder resolved against the configured directory. For
        // example, "reports" gives <dataFolder>/reports, while an absolute setting replaces the
        // data folder entirely, as Path.resolve does.
        reportManager = new ReportManager(
                plugin.getDataFolder().toPath().resolve(pluginConfig.getReportsDirectory()),
                pluginConfig.getMaxReports(),
                plugin.getLogger());
    }

    /**
     * StorageProvider and DiagnosticEngine are registered later in their own phases, so they are
     * absent from the registry until those phases finish.
     */
    private void registerServices() {
        plugin.getLogger().info("Registering services...");
        registry.register(PluginConfig.class, pluginConfig);
        registry.register(MessagesConfig.class, messagesConfig);
        registry.register(KnownConflictsConfig.class, knownConflictsConfig);
        registry.register(PerformanceConfig.class, performanceConfig);
        registry.register(TaskScheduler.class, taskScheduler);
        registry.register(CacheService.class, cacheService);
        registry.register(MessageService.class, messageService);
        registry.register(PluginScannerService.class, pluginScanner);
        registry.register(ConflictDetectionService.class, conflictService);
        registry.register(DependencyService.class, dependencyService);
        registry.register(VersionCompatibilityService.class, versionCompatService);
        registry.register(PerformanceService.class, performanceService);
        registry.register(HealthScoreService.class, healthScoreService);
        registry.register(ReportManager.class, reportManager);
    }

    private void initStorage() {
        plugin.getLogger().info("Initializing storage...");
        // The factory selects the implementation from pluginConfig and receives the data folder
        // path.
        storageProvider = StorageFactory.create(pluginConfig, plugin.getDataFolder().toPath(), plugin.getLogger());
        // Registered before its asynchronous initialize() completes, so callers can obtain a
        // provider that is still starting or has failed.
        registry.register(StorageProvider.class, storageProvider);

        // Async initialization — don't block onEnable
        storageProvider.initialize().whenComplete((v, throwable) -> {
            // A failed initialization is only logged; enable() has already continued and the
            // plugin stays enabled.
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "Failed to initialize storage!", throwable);
            } else {
                plugin.getLogger().info("Storage initialized (" + storageProvider.getType() + ")");
            }
        });
    }

    private void initDiagnostics() {
        plugin.getLogger().info("Initializing diagnostic engine...");
        // The engine shares the same cache, scheduler and performance service that the commands
        // and dashboard GUI later receive.
        diagnosticEngine = new DiagnosticEngine(
                pluginConfig,
                healthScoreService,
                cacheService,
                taskScheduler,
                performanceService,
                plugin.getLogger());

        // Register diagnostic modules
        diagnosticEngine.registerModule(new ConflictDetectorModule(conflictService, pluginConfig));
        diagnosticEngine.registerModule(new DependencyCheckerModule(dependencyService, pluginConfig));
        diagnosticEngine.registerModule(new VersionCompatibilityModule(versionCompatService, pluginConfig));
        // The performance module also gets the scheduler, unlike the other three modules.
        diagnosticEngine.registerModule(new PerformanceAnalysisModule(
                performanceService, taskScheduler, pluginConfig));

        registry.register(DiagnosticEngine.class, diagnosticEngine);
    }

    private void initCommands() {
        plugin.getLogger().info("Registering commands...");
        // Commands get the engine, storage and report manager directly, plus reload as a callback
        // and a dashboard opener.
        commandManager = new CommandManager(
                plugin,
                diagnosticEngine,
                messageService,
                cacheService,
                storageProvider,
                taskScheduler,
                reportManager,
                this::reload,
                player -> {
                    // A fresh dashboard is built on every open, wired to the same shared engine,
                    // cache, performance service and scheduler.
                    MainDashboardGui gui = new MainDashboardGui(
                            cacheService, diagnosticEngine, performanceService, taskScheduler);
                    gui.open(player);
                });
        commandManager.register();
    }

    private void initListeners() {
        plugin.getLogger().info("Registering listeners...");
        // Join notifications use the config, the cache and the message service, so this phase
        // depends on infrastructure already existing.
        plugin.getServer().getPluginManager()
                .registerEvents(new JoinNotificationListener(pluginConfig, cacheService, messageService), plugin);
        // A single GuiListener instance is registered under this plugin to handle DoctorGui
        // events.
        plugin.getServer().getPluginManager().registerEvents(new DoctorGui.GuiListener(), plugin);
    }

    private void scheduleStartupScan() {
        // Config seconds become server ticks at 20 per second; for example, a delay of 5 gives 100
        // ticks.
        int delayTicks = pluginConfig.getStartupDelay() * 20; // Convert seconds to ticks

        taskScheduler.runLater(() -> {
            plugin.getLogger().info("Running startup diagnostics...");
            // Runs the "full" scan tagged "STARTUP"; the callbacks below handle its completion
            // asynchronously.
            diagnosticEngine.runScan("full", "STARTUP")
                    .thenAccept(report -> {
                        // With a score of 87 and three issues, this logs "Score: 87/100 (<grade>),
                        // 3 issues found".
                        plugin.getLogger().info(String.format(
                                "Startup scan complete — Score: %d/100 (%s), %d issues found",
                                report.healthScore().overallScore(),
                                report.healthScore().grade(),
                                report.issues().size()));

                        // Persist report
                        storageProvider.saveReport(report)
                                .exceptionally(e -> {
                                    // Save failures are logged only as a warning; the scan result
                                    // was already logged above.
                                    plugin.getLogger().log(Level.WARNING, "Failed to save startup report", e);
                                    return null;
                                });
                    })
                    .exceptionally(e -> {
                        // Attached after thenAccept, so it catches a failed scan and also any
                        // exception thrown while handling the report.
                        plugin.getLogger().log(Level.SEVERE, "Startup scan failed", e);
                        return null;
                    });
        }, delayTicks);
    }

    // ── Getters for other components ──────────────────────────────────────────

    public PluginConfig getPluginConfig() {
        // Like the other getters, returns null until enable() has reached the phase that sets the
        // field.
        return pluginConfig;
    }

    public MessagesConfig getMessagesConfig() {
        return messagesConfig;
    }

    public KnownConflictsConfig getKnownConflictsConfig() {
        return knownConflictsConfig;
    }

    public PerformanceConfig getPerformanceConfig() {
        return performanceConfig;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public CacheService getCacheService() {
        return cacheService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public DiagnosticEngine getDiagnosticEngine() {
        return diagnosticEngine;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }
}
