/*
 * Fills a three-row inventory with three information items in the middle row and three scan
 * buttons in the bottom row, then opens it for a player. open reads the report cached under
 * "latest" and hands it to show, which rebuilds all six items every time it runs. handleClick maps
 * a button slot to a scan type and starts that scan through the engine. When the scan's future
 * completes, the result goes back through taskScheduler.runSync, which either redraws with the new
 * report or tells the player why the scan was refused. Redraws replace the items in place in this
 * instance's single inventory.
 */
package com.priviza.gui;

import com.priviza.diagnostics.DiagnosticEngine;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;
import com.priviza.models.PerformanceSnapshot;
import com.priviza.models.ScanReport;
import com.priviza.services.CacheService;
import com.priviza.services.PerformanceService;
import com.priviza.util.TaskScheduler;
import com.priviza.util.TextUtil;
import com.priviza.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The dashboard of {@code /doctor gui}: the latest scan's health score and top issues, a live
 * performance snapshot, and buttons that run a quick, full or lag scan and show its result.
 */
public final class MainDashboardGui extends DoctorGui {

    /**
     * Indexes into the 27-slot (3×9) grid. 10, 13 and 16 sit in the middle row and 20, 22 and 24
     * in the bottom row, so every constant must stay below the size passed to super.
     */
    private static final int SCORE_SLOT = 10;
    private static final int PERFORMANCE_SLOT = 13;
    private static final int ISSUES_SLOT = 16;
    private static final int QUICK_SLOT = 20;
    private static final int FULL_SLOT = 22;
    private static final int LAG_SLOT = 24;
    /**
     * Caps the issue lore at five issue lines plus one "... and N more" line.
     */
    private static final int TOP_ISSUES = 5;

    private final CacheService cacheService;
    private final DiagnosticEngine engine;
    private final PerformanceService performanceService;
    private final TaskScheduler taskScheduler;

    public MainDashboardGui(final CacheService cacheService,
                            final DiagnosticEngine engine,
                            final PerformanceService performanceService,
                            final TaskScheduler taskScheduler) {
        super(27, Component.text("PriviZa Dashboard", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));
        this.cacheService = Objects.requireNonNull(cacheService, "cacheService");
        this.engine = Objects.requireNonNull(engine, "engine");
        this.performanceService = Objects.requireNonNull(performanceService, "performanceService");
        this.taskScheduler = Objects.requireNonNull(taskScheduler, "taskScheduler");
    }

    /**
     * Shows the dashboard with the latest cached scan to a player.
     *
     * @param player the player
     */
    public void open(final Player player) {
        // A missing cache entry becomes null, which scoreItem and issuesItem render as "No scan
        // yet" rather than failing.
        show(player, cacheService.getCachedScanResult("latest").orElse(null));
    }

    /**
     * Takes a fresh performance snapshot on each call, so the clock item shows the values at the
     * moment of opening or redrawing and does not change while the inventory stays open.
     */
    private void show(final Player player, final ScanReport report) {
        getInventory().setItem(SCORE_SLOT, scoreItem(report));
        getInventory().setItem(PERFORMANCE_SLOT, performanceItem(performanceService.takeSnapshot()));
        getInventory().setItem(ISSUES_SLOT, issuesItem(report));
        getInventory().setItem(QUICK_SLOT, item(Material.FEATHER, Component.text("Quick Scan", NamedTextColor.AQUA),
                List.of(line("Stability and compatibility checks"))));
        getInventory().setItem(FULL_SLOT, item(Material.COMPASS, Component.text("Full Scan", NamedTextColor.GREEN),
                List.of(line("All diagnostic modules"))));
        getInventory().setItem(LAG_SLOT, item(Material.REDSTONE, Component.text("Lag Scan", NamedTextColor.RED),
                List.of(line("TPS, memory, entities, chunks and tasks"))));
        // Opens only after every slot is set, so the player never sees a half-filled screen.
        player.openInventory(getInventory());
    }

    @Override
    protected void handleClick(final Player player, final int slot) {
        // Only the three button slots map to a scan type. Clicks on the information items or empty
        // slots give null and do nothing; GuiListener has already cancelled them.
        final String scanType = switch (slot) {
            case QUICK_SLOT -> "quick";
            case FULL_SLOT -> "full";
            case LAG_SLOT -> "lag";
            default -> null;
        };
        if (scanType == null) {
            return;
        }
        player.sendMessage(Component.text("Running " + scanType + " scan...", NamedTextColor.GRAY));
        // The player's UUID string is the initiator the engine keys its per-initiator cooldown on.
        // The callback may run on whichever thread completes the future, so runSync moves the
        // redraw or the message onto the scheduler's sync thread.
        engine.runScan(scanType, player.getUniqueId().toString()).whenComplete((report, error) ->
                taskScheduler.runSync(() -> {
                    if (error == null) {
                        show(player, report);
                        return;
                    }
                    // A failure can arrive wrapped in a CompletionException, so the cause is
                    // unwrapped to reach the engine's own message. For example, a refused scan
                    // then shows "Scan refused: On cooldown…" instead of the wrapper's text.
                    final Throwable cause = error instanceof CompletionException && error.getCause() != null
                            ? error.getCause() : error;
                    player.sendMessage(Component.text("Scan refused: " + cause.getMessage(), NamedTextColor.YELLOW));
                }));
    }

    // ── Items ────────────────────────────────────────────────────────────────

    private ItemStack scoreItem(final ScanReport report) {
        if (report == null) {
            return item(Material.BEACON, Component.text("Health Score", NamedTextColor.GOLD),
                    List.of(line("No scan yet"), line("Click a scan button below")));
        }
        final HealthScore score = report.healthScore();
        // With an overall score of 84 the title reads "Health Score: 84/100 [B]". The lore holds
        // the overall bar, one bar per category on a 100 scale, the severity counts and a line
        // such as "full scan, 5m ago".
        return item(Material.BEACON,
                Component.text("Health Score: " + score.overallScore() + "/100 [" + score.grade() + "]", NamedTextColor.GOLD),
                List.of(TextUtil.healthBar(score.overallScore(), 100),
                        line("Stability ").append(TextUtil.healthBar(score.stabilityScore(), 100)),
                        line("Performance ").append(TextUtil.healthBar(score.performanceScore(), 100)),
                        line("Compatibility ").append(TextUtil.healthBar(score.compatibilityScore(), 100)),
                        line("Security ").append(TextUtil.healthBar(score.securityScore(), 100)),
                        line(score.criticalCount() + " critical, " + score.highCount() + " high, "
                                + score.mediumCount() + " medium, " + score.lowCount() + " low"),
                        line(report.scanType() + " scan, " + TimeUtil.formatRelative(report.timestamp()))));
    }

    private ItemStack performanceItem(final PerformanceSnapshot snapshot) {
        return item(Material.CLOCK, Component.text("Performance", NamedTextColor.YELLOW),
                List.of(line(String.format("TPS %.1f / %.1f / %.1f ", snapshot.tps1m(), snapshot.tps5m(), snapshot.tps15m()))
                                .append(TextUtil.progressBar(snapshot.tps1m(), 20.0, 10)),
                        line("Memory " + snapshot.memoryUsedMb() + " / " + snapshot.memoryMaxMb() + " MB"),
                        line("Entities " + snapshot.totalEntityCount()),
                        line("Chunks " + snapshot.totalChunkCount()),
                        line("Players " + snapshot.playerCount())));
    }

    /**
     * Lists issues in the report's own order. With 8 issues it shows the first five and then "...
     * and 3 more". An empty list and a null report get different single-line texts.
     */
    private ItemStack issuesItem(final ScanReport report) {
        final List<Component> lore = new ArrayList<>();
        if (report == null) {
            lore.add(line("No scan yet"));
        } else if (report.issues().isEmpty()) {
            lore.add(line("No issues found"));
        } else {
            for (final DiagnosticIssue issue : report.issues().stream().limit(TOP_ISSUES).toList()) {
                lore.add(TextUtil.severityTag(issue.severity()).append(line(" " + issue.description())));
            }
            if (report.issues().size() > TOP_ISSUES) {
                lore.add(line("... and " + (report.issues().size() - TOP_ISSUES) + " more"));
            }
        }
        return item(Material.BOOK, Component.text("Top Issues", NamedTextColor.RED), lore);
    }

    /**
     * Minecraft draws item names and lore in italics unless told otherwise, so italic is switched
     * off explicitly here and in item.
     */
    private static Component line(final String text) {
        return Component.text(text, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * The meta is edited on the object getItemMeta returns and then written back with setItemMeta;
     * without that step the name and lore would not reach the stack.
     */
    private static ItemStack item(final Material material, final Component name, final List<Component> lore) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
