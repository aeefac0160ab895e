/*
 * Registers the /doctor command tree through Paper's Brigadier lifecycle event and routes each
 * subcommand to a private execute method. Scan, history and report work is started through the
 * DiagnosticEngine, StorageProvider or TaskScheduler. It finishes in callbacks that go through
 * taskScheduler.runSync before messaging the sender. The score and report subcommands read the
 * cached result under the key latest instead of scanning, and score falls back to a quick scan
 * when nothing is cached. Execute methods return 0 when they turn a request away up front
 * (cooldown, running scan, no cached data, missing permission, non-player sender) and 1 otherwise,
 * even when later work fails.
 */
package com.priviza.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.priviza.diagnostics.DiagnosticEngine;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;
import com.priviza.models.ScanReport;
import com.priviza.report.ReportManager;
import com.priviza.services.CacheService;
import com.priviza.services.MessageService;
import com.priviza.storage.StorageProvider;
import com.priviza.util.TaskScheduler;
import com.priviza.util.TimeUtil;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * CommandManager — Paper command registration system.
 *
 * <p><strong>Architecture note:</strong> The {@code /doctor} command is registered via
 * {@link LifecycleEvents#COMMANDS}.
 *
 * <p>All subcommands live under a single <strong>literal node</strong> ({@code doctor} with a
 * {@code .then()} sub chain):
 * <pre>{@code
 * /doctor
 * /doctor quick
 * /doctor full
 * /doctor conflicts
 * /doctor lag
 * /doctor score
 * /doctor report [format]
 * /doctor history [page]
 * /doctor reload
 * /doctor gui
 * }</pre>
 *
 * <p>All command execution is synchronous at the Brigadier level. Expensive work is offloaded
 * to async scheduler tasks.
 */
public final class CommandManager {

    /**
     * All fields are set once in the constructor and never reassigned; the executor lambdas built
     * in buildDoctorCommand read them whenever a command runs.
     */
    private final JavaPlugin plugin;
    private final DiagnosticEngine engine;
    private final MessageService messageService;
    private final CacheService cacheService;
    private final StorageProvider storage;
    private final TaskScheduler taskScheduler;
    private final ReportManager reportManager;
    /**
     * Callbacks supplied by the caller: reloadAction runs inside executeReload's try block, and
     * guiOpener receives the player for /doctor gui.
     */
    private final Runnable reloadAction;
    private final Consumer<Player> guiOpener;

    public CommandManager(final @NotNull JavaPlugin plugin,
                           final @NotNull DiagnosticEngine engine,
                           final @NotNull MessageService messageService,
                           final @NotNull CacheService cacheService,
                           final @NotNull StorageProvider storage,
                           final @NotNull TaskScheduler taskScheduler,
                           final @NotNull ReportManager reportManager,
                           final @NotNull Runnable reloadAction,
                           final @NotNull Consumer<Player> guiOpener) {
        // Each dependency is checked for null up front, so a missing one throws a
        // NullPointerException naming the parameter at construction rather than later inside a
        // command callback.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.engine = Objects.requireNonNull(engine, "engine");
        this.messageService = Objects.requireNonNull(messageService, "messageService");
        this.cacheService = Objects.requireNonNull(cacheService, "cacheService");
        this.storage = Objects.requireNonNull(storage, "storage");
        this.taskScheduler = Objects.requireNonNull(taskScheduler, "taskScheduler");
        this.reportManager = Objects.requireNonNull(reportManager, "reportManager");
        this.reloadAction = Objects.requireNonNull(reloadAction, "reloadAction");
        this.guiOpener = Objects.requireNonNull(guiOpener, "guiOpener");
    }

    public void register() {
        // The tree is built inside the handler lambda, so every firing of the COMMANDS event
        // registers a freshly built doctor node rather than one shared instance.
        final LifecycleEventManager<Plugin> manager = plugin.getLifecycleManager();
        manager.registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands registrar = event.registrar();
            // Register ONE root node "doctor" with .then() subcommands.
            registrar.register(buildDoctorCommand());
        });
    }

    // ── Command Tree Builder ─────────────────────────────────

    private LiteralCommandNode<CommandSourceStack> buildDoctorCommand() {
        // Brigadier only lets a sender reach a child node when every node on the path passes its
        // requires check, so each subcommand needs priviza.use plus its own permission; for
        // example, /doctor lag needs both priviza.use and priviza.lag.
        return Commands.literal("doctor")
                .requires(source -> source.getSender().hasPermission("priviza.use"))
                // /doctor (a full scan, so it needs priviza.full as well)
                .executes(ctx -> {
                    // The bare root node is guarded only by priviza.use, so the full-scan
                    // permission has to be checked by hand here; returning 0 reports the command
                    // as failed.
                    if (!ctx.getSource().getSender().hasPermission("priviza.full")) {
                        messageService.sendPrefixed(ctx.getSource().getSender(),
                                Component.text("You do not have permission to run a full scan.", NamedTextColor.RED));
                        return 0;
                    }
                    // With permission, the bare command runs the same full scan as /doctor full.
                    return executeScan(ctx.getSource().getSender(), "full");
                })
                // /doctor quick
                .then(Commands.literal("quick")
                        .requires(source -> source.getSender().hasPermission("priviza.quick"))
                        .executes(ctx -> executeScan(ctx.getSource().getSender(), "quick")))
                // /doctor full
                .then(Commands.literal("full")
                        .requires(source -> source.getSender().hasPermission("priviza.full"))
                        .executes(ctx -> executeScan(ctx.getSource().getSender(), "full")))
                // /doctor conflicts
                .then(Commands.literal("conflicts")
                        .requires(source -> source.getSender().hasPermission("priviza.conflicts"))
                        .executes(ctx -> executeScan(ctx.getSource().getSender(), "conflicts")))
                // /doctor lag
                .then(Commands.literal("lag")
                        .requires(source -> source.getSender().hasPermission("priviza.lag"))
                        .executes(ctx -> executeScan(ctx.getSource().getSender(), "lag")))
                // /doctor score
                .then(Commands.literal("score")
                        .requires(source -> source.getSender().hasPermission("priviza.score"))
                        .executes(ctx -> executeScore(ctx.getSource().getSender())))
                // /doctor report [format]
                .then(Commands.literal("report")
                        .requires(source -> source.getSender().hasPermission("priviza.report"))
                        .executes(ctx -> executeReport(ctx.getSource().getSender(), "html"))
                        .then(Commands.argument("format", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions only offer the formats that ReportManager lists,
                                    // but StringArgumentType.word() still accepts any single word
                                    // without spaces, and that word is passed to executeReport
                                    // unchanged.
                                    for (final String fmt : reportManager.getAvailableFormats()) {
                                        builder.suggest(fmt);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> executeReport(
                                        ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "format"))
                                )))
                // /doctor history [page]
                .then(Commands.literal("history")
                        .requires(source -> source.getSender().hasPermission("priviza.history"))
                        .executes(ctx -> executeHistory(ctx.getSource().getSender(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> executeHistory(
                                        ctx.getSource().getSender(),
                                        IntegerArgumentType.getInteger(ctx, "page"))
                                )))
                // /doctor reload
                .then(Commands.literal("reload")
                        .requires(source -> source.getSender().hasPermission("priviza.reload"))
                        .executes(ctx -> executeReload(ctx.getSource().getSender())))
                // /doctor gui
                .then(Commands.literal("gui")
                        .requires(source -> source.getSender().hasPermission("priviza.gui"))
                        .executes(ctx -> executeGui(ctx.getSource().getSender())))
                .build();
    }

    // ── Command Execution ────────────────────────────────────

    private int executeScan(final @NotNull CommandSender sender, final @NotNull String scanType) {
        // Cooldowns and the initiator passed to runScan are keyed by the player's UUID string;
        // every non-player sender, such as the console, shares the single key CONSOLE.
        final String initiatedBy = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        plugin.getLogger().info("[CMD] /doctor " + scanType + " issued by: " + sender.getName());

        // Enforce cooldown via DiagnosticEngine
        final int cooldown = engine.getRemainingCooldown(initiatedBy);
        // The cooldown check comes before the running-scan check, so a sender who is still cooling
        // down gets the wait message even while another scan is in progress.
        if (cooldown > 0) {
            plugin.getLogger().info("[CMD-COOLDOWN] " + sender.getName() + " on cooldown — " + cooldown + "s remaining.");
            messageService.sendPrefixed(sender,
                    Component.text("Please wait " + cooldown + " seconds before scanning again.", NamedTextColor.YELLOW));
            return 0;
        }

        // A rejection here returns 0 without calling runScan, so no future or callback is created
        // for this request.
        if (engine.isScanning()) {
            plugin.getLogger().info("[CMD-BLOCKED] Scan already running — rejecting concurrent request.");
            messageService.send(sender, "general.scan-already-running");
            return 0;
        }

        messageService.send(sender, "scan.starting", "type", scanType);

        // Run scan async — results are delivered back on the main thread
        engine.runScan(scanType, initiatedBy).thenAccept(report -> {
            // Everything that messages the sender is wrapped in taskScheduler.runSync rather than
            // run directly on the thread that completed the scan future.
            taskScheduler.runSync(() -> {
                plugin.getLogger().info(String.format(
                        "[CMD-RESULT] scan=%s initiator=%s issues=%d score=%d grade=%s duration=%dms",
                        scanType, sender.getName(),
                        report.issues().size(),
                        report.healthScore().overallScore(),
                        report.healthScore().grade(),
                        report.scanDurationMs()
                ));

                // Send completion summary
                messageService.send(sender, "scan.complete",
                        "duration", TimeUtil.formatMillis(report.scanDurationMs()),
                        "count", String.valueOf(report.issues().size()));

                // Send health score
                messageService.sendHealthScore(sender, report.healthScore());

                // Send top issues
                final List<DiagnosticIssue> topIssues = report.issues().stream().limit(5).toList();
                // Only the first five issues, in the report's own order, are listed; with 12
                // issues, five are shown and the footer reads "... and 7 more."
                if (!topIssues.isEmpty()) {
                    sender.sendMessage(Component.empty());
                    messageService.sendIssueList(sender, topIssues);
                    if (report.issues().size() > 5) {
                        messageService.sendPrefixed(sender,
                                Component.text("... and " + (report.issues().size() - 5) + " more. Use /doctor report for full details.",
                                        NamedTextColor.GRAY));
                    }
                }

                // Persist report
                storage.saveReport(report).exceptionally(e -> {
                    // Saving is not awaited; a failed save is only logged as a warning, and
                    // returning null ends that chain normally, after the results have already been
                    // sent.
                    plugin.getLogger().log(Level.WARNING, "Failed to save report to storage", e);
                    return null;
                });
            });
        }).exceptionally(throwable -> {
            // Because exceptionally is attached after thenAccept, this catches both a failed
            // runScan future and an exception thrown by the thenAccept lambda itself.
            taskScheduler.runSync(() -> {
                // Failures from a dependent stage usually arrive wrapped in a CompletionException,
                // so the cause's message is preferred and the wrapper's own message is only a
                // fallback.
                final String msg = throwable.getCause() != null
                        ? throwable.getCause().getMessage()
                        : throwable.getMessage();
                plugin.getLogger().warning("[CMD-ERROR] Scan '" + scanType + "' failed: " + msg);

                // The message text picks the reply: one containing cooldown or concurrent is shown
                // to the sender verbatim in yellow, while anything else, including a null message,
                // gets the generic scan.error text.
                if (msg != null && msg.contains("cooldown")) {
                    messageService.sendPrefixed(sender, Component.text(msg, NamedTextColor.YELLOW));
                } else if (msg != null && msg.contains("concurrent")) {
                    messageService.sendPrefixed(sender, Component.text(msg, NamedTextColor.YELLOW));
                } else {
                    messageService.send(sender, "scan.error");
                }
            });
            // The full stack trace is logged straight away on the thread running this handler,
            // outside the runSync task; returning null completes the chain normally.
            plugin.getLogger().log(Level.SEVERE, "Scan failed", throwable);
            return null;
        });
        // Returning 1 means the scan was started, not that it succeeded; the outcome reaches the
        // sender later through the callbacks above.
        return 1;
    }

    private int executeScore(final @NotNull CommandSender sender) {
        plugin.getLogger().info("[CMD] /doctor score issued by: " + sender.getName());
        // Reads the last result stored under the cache key latest; executeScan never writes this
        // entry itself, so filling it is up to CacheService or its callers.
        final var cached = cacheService.getCachedScanResult("latest");
        if (cached.isPresent()) {
            plugin.getLogger().info("[CMD-RESULT] score=" + cached.get().healthScore().overallScore()
                    + " grade=" + cached.get().healthScore().grade()
                    + " issues=" + cached.get().issues().size());
            messageService.sendHealthScore(sender, cached.get().healthScore());
        } else {
            plugin.getLogger().info("[CMD-SCORE] No cache — triggering quick scan");
            messageService.sendPrefixed(sender,
                    Component.text("No recent scan. Running quick scan...", NamedTextColor.GRAY));
            // The fallback quick scan can still be turned away by cooldown or a running scan; its
            // return value is ignored, so score always reports 1.
            executeScan(sender, "quick");
        }
        return 1;
    }

    private int executeReport(final @NotNull CommandSender sender, final @NotNull String format) {
        plugin.getLogger().info("[CMD] /doctor report " + format + " issued by: " + sender.getName());
        // The report is built from the same latest cache entry, not from storage, so it needs a
        // cached scan even when saved history exists.
        final var cached = cacheService.getCachedScanResult("latest");
        if (cached.isEmpty()) {
            plugin.getLogger().warning("[CMD-REPORT] No scan data — cannot generate report");
            messageService.sendPrefixed(sender,
                    Component.text("No scan data available. Run /doctor first.", NamedTextColor.YELLOW));
            return 0;
        }

        // The generating notice is sent before the export task starts, so it reaches the sender
        // even if the export then fails.
        messageService.send(sender, "report.generating", "format", format);
        // The Optional was checked as present above, so get() inside the async task always has a
        // value; both the success and error replies go back through runSync.
        taskScheduler.runAsync(() -> {
            try {
                final Path path = reportManager.exportReport(cached.get(), format);
                plugin.getLogger().info("[CMD-REPORT] Report exported: format=" + format + " path=" + path);
                taskScheduler.runSync(() ->
                        messageService.send(sender, "report.saved", "path", path.toString()));
            } catch (final Exception e) {
                // Any Exception from exportReport is logged with its stack trace and the sender
                // gets report.error; nothing is rethrown out of the async task.
                plugin.getLogger().log(Level.SEVERE, "Failed to export report", e);
                taskScheduler.runSync(() -> messageService.send(sender, "report.error"));
            }
        });
        return 1;
    }

    private int executeHistory(final @NotNull CommandSender sender, final int page) {
        plugin.getLogger().info("[CMD] /doctor history page=" + page + " issued by: " + sender.getName());
        // Passes 50 to getReports; the paging below works over whatever list comes back, in that
        // list's order.
        storage.getReports(50).thenAccept(reports -> {
            taskScheduler.runSync(() -> {
                // An empty list returns early, which also keeps totalPages at least 1, so the page
                // arithmetic below never produces page 0 or a negative start.
                if (reports.isEmpty()) {
                    plugin.getLogger().info("[CMD-HISTORY] No scan history found in storage");
                    messageService.send(sender, "history.empty");
                    return;
                }
                final int pageSize = 8;
                // Pages hold 8 entries and the requested page is clamped to the last one: with 50
                // reports, totalPages is ceil(50 / 8) = 7, so a request for page 9 shows page 7
                // with start 48 and end 50, which are entries #49 and #50.
                final int totalPages = (int) Math.ceil((double) reports.size() / pageSize);
                final int safePage = Math.min(page, totalPages);
                final int start = (safePage - 1) * pageSize;
                final int end = Math.min(start + pageSize, reports.size());
                plugin.getLogger().info("[CMD-HISTORY] Showing " + reports.size() + " records, page " + safePage + "/" + totalPages);
                for (int i = start; i < end; i++) {
                    final ScanReport report = reports.get(i);
                    final HealthScore score = report.healthScore();
                    // i + 1 is the entry's 1-based position in the whole list, not its position
                    // within the page.
                    plugin.getLogger().info(String.format("[CMD-HISTORY-ENTRY] #%d time=%s type=%s score=%d issues=%d",
                            i + 1, report.timestamp(), report.scanType(), score.overallScore(), report.issues().size()));
                    // score_colored receives only the plain number as a string; no colour is
                    // applied here.
                    messageService.send(sender, "history.entry",
                            "time", TimeUtil.formatRelative(report.timestamp()),
                            "type", report.scanType(),
                            "score_colored", String.valueOf(score.overallScore()),
                            "count", String.valueOf(report.issues().size()));
                }
                // The footer shows the clamped page, so an out-of-range request reports the page
                // actually displayed.
                messageService.send(sender, "history.page",
                        "current", String.valueOf(safePage),
                        "total", String.valueOf(totalPages));
            });
        }).exceptionally(throwable -> {
            // Also reached when the thenAccept lambda throws; the failure is logged at once on the
            // completing thread, and only the sender's notice goes through runSync.
            plugin.getLogger().log(Level.SEVERE, "[CMD-HISTORY] Failed to load scan history", throwable);
            taskScheduler.runSync(() -> messageService.sendPrefixed(sender,
                    Component.text("The scan history could not be loaded. See the console.", NamedTextColor.RED)));
            return null;
        });
        return 1;
    }

    private int executeReload(final @NotNull CommandSender sender) {
        plugin.getLogger().info("[CMD] /doctor reload issued by: " + sender.getName());
        try {
            // reloadAction runs directly on the thread executing the command, not through the
            // scheduler; only Exception is caught, so an Error propagates out of the command.
            reloadAction.run();
            plugin.getLogger().info("[CMD-RELOAD] Configuration reloaded successfully");
            messageService.send(sender, "general.reload-success");
        } catch (final Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[CMD-RELOAD] Reload failed", e);
            messageService.send(sender, "general.reload-fail");
        }
        // Returns 1 even when the reload failed; the sender learns the outcome only from the
        // message.
        return 1;
    }

    private int executeGui(final @NotNull CommandSender sender) {
        // Only players can open the GUI; the console and any other sender get general.player-only
        // and a 0 result.
        if (sender instanceof Player player) {
            guiOpener.accept(player);
            return 1;
        }
        messageService.send(sender, "general.player-only");
        return 0;
    }
}
