/*
 * Runs PriviZa's user-facing jobs end to end through TestServer. Each test starts a server in its
 * own temporary folder with the plugin descriptors it needs and any config overrides. It then
 * issues console commands, player commands or inventory clicks, and waits on console, log or
 * player output. Output is awaited before it is checked because scans finish on their own
 * schedule. storedReports polls the storage until the expected number of reports exists. Most
 * tests close the server through try-with-resources; the first closes it by hand so that it can
 * read the shutdown log.
 */
package com.priviza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.diagnostics.DiagnosticEngine;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.ScanReport;
import com.priviza.services.CacheService;
import com.priviza.storage.StorageProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** One test a job of PriviZa, run in the stand-in server as a user would. */
class JobsTest {

    /**
     * Essentials together with CMI matches a known conflict rule. Essentials' api-version 1.13 is
     * also far behind the server's 1.21.4, so these two descriptors yield two HIGH issues.
     */
    private static final String ESSENTIALS = "name: Essentials\nversion: 2.19.0\napi-version: '1.13'";
    private static final String CMI = "name: CMI\nversion: 9.7.0\napi-version: '1.21'";
    /**
     * No test installs Vault, so this hard dependency always produces exactly one HIGH issue. On
     * its own it gives a score of 95/100 [A].
     */
    private static final String NEEDS_VAULT = "name: ShopPlus\nversion: 1.0\napi-version: '1.21'\ndepend: [Vault]";

    /**
     * JUnit creates this folder fresh for each test method, so no data.db or config is carried
     * from one test to the next.
     */
    @TempDir
    Path folder;

    /** A plugin that adds its own check through PriviZa's API (J14). */
    public static final class ApiUserPlugin extends JavaPlugin {
        @Override
        public void onEnable() {
            // Declaring depend: [PriviZa] in its descriptor makes Bukkit enable PriviZa first, so
            // the instance and its registry exist when this runs.
            PriviZa.getInstance().getServiceRegistry().get(DiagnosticEngine.class).registerModule(new CustomModule());
        }
    }

    /**
     * Always reports one MEDIUM SECURITY issue with id CUSTOM. It is left non-final so the guards
     * test can subclass it with an analyze that blocks.
     */
    private static class CustomModule implements DiagnosticModule {
        @Override
        public String getId() {
            return "custom-check";
        }

        @Override
        public String getDisplayName() {
            return "Custom Check";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public CompletableFuture<List<DiagnosticIssue>> analyze() {
            // An already-completed future hands the engine its result at once. moduleId and
            // category come from this module's own getters, so they match what was registered.
            return CompletableFuture.completedFuture(List.of(DiagnosticIssue.builder().id("CUSTOM").severity(Severity.MEDIUM)
                    .description("Custom check found a problem").confidencePercent(70).moduleId(getId())
                    .category(getCategory()).timestamp(Instant.now()).build()));
        }

        @Override
        public Category getCategory() {
            return Category.SECURITY;
        }
    }

    /**
     * Reports can reach storage after the command's console output, so this polls until exactly
     * count reports are stored. The limit of 50 is above the largest count used here, which is 9.
     */
    private static List<ScanReport> storedReports(final TestServer test, final int count) {
        final StorageProvider storage = test.service(StorageProvider.class);
        TestServer.await(() -> storage.getReports(50).join().size() == count, count + " stored scans");
        return storage.getReports(50).join();
    }

    @Test
    void enableWritesItsFilesAndRegistersModulesAndDisableClosesStorage() {
        final TestServer test = TestServer.start(folder, List.of());
        // These five files must exist right after enable, before any command runs.
        for (final String file : List.of("config.yml", "messages.yml", "known-conflicts.yml", "performance.yml", "data.db")) {
            assertTrue(Files.exists(test.dataFolder().resolve(file)), file);
        }
        // Both lines are logged during enable: four built-in modules and the five default conflict
        // rules.
        assertTrue(test.awaitLog("Registered 4 diagnostic modules").contains("Loaded 5 known conflict rules"));
        // The server is closed by hand here, because the shutdown messages can only be read from
        // the output once it has closed.
        test.close();
        final String log = String.join("\n", test.server().output());
        assertTrue(log.contains("SQLite connection pool closed."));
        assertTrue(log.contains("Shutdown complete."));
    }

    @Test
    void startupScanRunsAfterItsDelayAndIsStored() {
        // Each extra string is a config override: the scan runs on startup after a one-unit delay.
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT), "run-on-startup: true", "startup-delay: 1")) {
            assertTrue(test.awaitLog("Startup scan complete").contains("1 issues found"));
            // A scan started by the startup timer is recorded with initiatedBy STARTUP rather than
            // a sender name.
            assertEquals("STARTUP", storedReports(test, 1).get(0).initiatedBy());
        }
    }

    @Test
    void fullScanShowsSummaryScoreAndIssuesAndIsStored() {
        try (TestServer test = TestServer.start(folder, List.of(ESSENTIALS, CMI, NEEDS_VAULT))) {
            test.run("doctor full");
            // "Confidence" is printed with the issue details, so waiting for it lets the whole
            // issue list print before the checks.
            final String console = test.awaitConsole("Confidence");
            assertTrue(console.contains("Starting full scan..."));
            assertTrue(console.contains("3 issue(s) found."));
            // Three HIGH issues give 87/100 [B], while the one HIGH issue in other tests gives 95.
            assertTrue(console.contains("Overall Score: 87/100 [B]"));
            assertTrue(console.contains("0 critical · 3 high · 0 medium · 0 low"));
            assertTrue(console.contains("[HIGH] Essentials and CMI both provide the core server commands"));
            assertTrue(console.contains("[HIGH] ShopPlus requires Vault but it is not installed"));
            assertTrue(console.contains("[HIGH] Essentials targets API version 1.13 but server is running 1.21.4"));
            assertEquals("full", storedReports(test, 1).get(0).scanType());
        }
    }

    @Test
    void quickScanRunsStabilityAndCompatibilityModulesOnly() {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT))) {
            // The lag test shows that 4000 entities in 'world' get reported. If quick never
            // mentions entities, the performance module did not run.
            test.run("world world 4000 0");
            test.run("doctor quick");
            final String console = test.awaitConsole("Scan complete");
            assertTrue(test.awaitConsole("Confidence").contains("ShopPlus requires Vault"));
            assertFalse(console.contains("entities"));
        }
    }

    @Test
    void conflictsScanReportsKnownConflictsAndDuplicateJarsOnly() {
        // Essentials beside EssentialsX triggers the duplicate-jar check, which adds a second
        // issue to the Essentials/CMI conflict.
        final String essentialsX = "name: EssentialsX\nversion: 2.20.1\napi-version: '1.21'";
        try (TestServer test = TestServer.start(folder, List.of(ESSENTIALS, essentialsX, CMI, NEEDS_VAULT))) {
            test.run("doctor conflicts");
            final String console = test.awaitConsole("2 issue(s) found.");
            assertTrue(test.awaitConsole("Possible duplicate plugins").contains("Essentials and CMI both provide"));
            // The missing Vault dependency is not looked at by this scan type.
            assertFalse(console.contains("Vault"));
        }
    }

    @Test
    void lagScanReportsWorldsOverThresholds() {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT))) {
            test.run("world world 4000 200");
            test.run("doctor lag");
            final String console = test.awaitConsole("Confidence");
            // 4000 exceeds the default critical entity threshold of 3000. The 200 given for chunks
            // stays below every chunk threshold, so no chunk issue is printed.
            assertTrue(console.contains("[HIGH] World 'world' has 4000 entities (critical threshold: 3000)"));
            assertFalse(console.contains("Vault"));
            assertFalse(console.contains("chunks"));
        }
    }

    @Test
    void scoreRunsAQuickScanWithoutACachedOneThenShowsTheCachedScore() {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT))) {
            test.run("doctor score");
            // With nothing cached, score first runs a quick scan, which finds the one Vault issue.
            assertTrue(test.awaitConsole("Overall Score: 95/100 [A]").contains("No recent scan. Running quick scan..."));
            test.run("doctor score");
            // The second call is checked through its log result line: the same score, grade and
            // single issue, with no new scan announced.
            assertTrue(test.awaitLog("[CMD-RESULT] score=95 grade=A issues=1").contains("[CMD] /doctor score"));
        }
    }

    @Test
    void reportExportsTheLatestScanInEachFormatAndRefusesOthers() throws Exception {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT))) {
            test.run("doctor report txt");
            // Before any scan has finished there is nothing to export.
            test.awaitConsole("No scan data available. Run /doctor first.");
            test.run("doctor full");
            test.awaitConsole("Scan complete");
            for (final String format : List.of("txt", "json", "html")) {
                test.run("doctor report " + format);
                // Each format is awaited through its file extension in the console before the next
                // one is requested.
                test.awaitConsole("." + format);
            }
            try (Stream<Path> files = Files.list(test.dataFolder().resolve("reports"))) {
                // Files are named report_<timestamp>_<scanType>.<ext>, so the one full scan gives
                // exactly three matching files.
                assertEquals(3, files.filter(file -> file.getFileName().toString().matches("report_.*_full\\.(txt|json|html)")).count());
            }
            test.run("doctor report pdf");
            test.awaitConsole("The report could not be exported.");
            // The trailing space makes this a tab-completion request for the argument after
            // "report", which offers the three formats.
            test.run("complete doctor report ");
            assertTrue(test.awaitLog("Suggestions: txt, json, html").contains("Suggestions: txt, json, html"));
        }
    }

    @Test
    void historyListsStoredScansEightAPageNewestFirst() {
        try (TestServer test = TestServer.start(folder, List.of())) {
            // Eight quick scans are followed by one lag scan, so the lag scan is the newest. Each
            // one is awaited in storage before the next, which keeps their order fixed.
            for (int scan = 1; scan <= 9; scan++) {
                test.run("doctor " + (scan == 9 ? "lag" : "quick"));
                storedReports(test, scan);
                // A reload comes between scans so that the next command starts a new scan. The
                // guards test shows a scan requested right after another being turned away.
                test.run("doctor reload");
            }
            test.run("doctor history");
            final String firstPage = test.awaitConsole("Page 1 of 2");
            // With no plugins installed every scan scores 100, so each history entry contains
            // "score 100".
            final List<String> entries = firstPage.lines().filter(line -> line.contains("score 100")).toList();
            assertEquals(8, entries.size());
            assertTrue(entries.get(0).contains("lag"));
            test.run("doctor history 2");
            // The console text returned here still holds page 1's eight entries, so the one entry
            // on page 2 brings the count to nine.
            assertEquals(9, test.awaitConsole("Page 2 of 2").lines().filter(line -> line.contains("score 100")).count());
            test.run("doctor history 0");
            test.awaitConsole("The number must be at least 1, got 0");
        }
    }

    @Test
    void reloadReadsEditedFilesAgain() throws Exception {
        try (TestServer test = TestServer.start(folder, List.of())) {
            final Path messages = test.dataFolder().resolve("messages.yml");
            // The first replacement changes the reload message. The multiline regex deletes the
            // two-space-indented player-only line outright.
            Files.writeString(messages, Files.readString(messages)
                    .replace("<green>Configuration reloaded.</green>", "<green>Reloaded with new text.</green>")
                    .replaceAll("(?m)^  player-only:.*\n", ""));
            test.run("doctor reload");
            test.awaitConsole("Reloaded with new text.");
            test.run("doctor gui"); // its key is gone from the file: the jar's text is shown
            test.awaitConsole("Only players can use this command.");
        }
    }

    @Test
    void dashboardShowsTheLatestScoreAfterItsFullScanButton() {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT))) {
            test.run("doctor gui");
            test.awaitConsole("Only players can use this command.");
            test.run("op Alex");
            test.run("join Alex");
            test.run("as Alex doctor gui");
            // Slot numbers as used below: 10 shows the score, 13 the server stats, 16 the issues,
            // 22 is the full-scan button, and 5 holds nothing.
            final Inventory dashboard = test.server().player("Alex").openInventory();
            assertTrue(itemText(dashboard, 10).contains("No scan yet"));
            assertTrue(itemText(dashboard, 13).contains("Players 1"));
            // A click on an empty slot must still be cancelled and must send the player nothing.
            final InventoryClickEvent emptySlot = new InventoryClickEvent(test.server().player("Alex"), dashboard, 5);
            test.server().getPluginManager().callEvent(emptySlot);
            assertTrue(emptySlot.isCancelled());
            assertTrue(test.server().player("Alex").received().isEmpty());
            test.run("click Alex 22");
            // The dashboard is read again on each poll, since the scan started by the button
            // updates it later.
            TestServer.await(() -> itemText(test.server().player("Alex").openInventory(), 10)
                    .contains("Health Score: 95/100 [A]"), "the dashboard with the scan's score");
            assertTrue(itemText(test.server().player("Alex").openInventory(), 16).contains("ShopPlus requires Vault"));
        }
    }

    /**
     * Returns the item's display name followed by each lore line, all as plain text and separated
     * by newlines. The slot must hold an item whose meta has both a display name and lore.
     */
    private static String itemText(final Inventory inventory, final int slot) {
        final PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        final StringBuilder text = new StringBuilder(plain.serialize(inventory.getItem(slot).getItemMeta().displayName()));
        inventory.getItem(slot).getItemMeta().lore().forEach(line -> text.append('\n').append(plain.serialize(line)));
        return text.toString();
    }

    @Test
    void joiningPlayerWithNotifyIsToldOfHighIssuesOthersAreNot() {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT))) {
            test.run("op Alex");
            test.run("join Alex");
            // Joining before any scan has run produces no message at all.
            assertTrue(test.server().player("Alex").received().isEmpty());
            test.run("doctor full");
            test.awaitConsole("Scan complete");
            test.run("join Alex");
            // The one HIGH issue meets the default notify severity, so the joining operator is
            // told the issue count and the score.
            test.awaitPlayer("Alex", "The latest scan found 1 issue(s) of High severity or above (score 95/100).");
            test.run("join Bob");
            test.run("as Bob doctor");
            test.awaitPlayer("Bob", "Unknown or incomplete command");
            // Bob's only message is the unknown-command reply, so players without permission get
            // no join notice.
            assertEquals(1, test.server().player("Bob").received().size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"join-notify-severity: CRITICAL", "notify-on-join: false"})
    void noJoinNotificationBelowTheSeverityOrWhenSwitchedOff(final String setting) {
        try (TestServer test = TestServer.start(folder, List.of(NEEDS_VAULT), setting)) {
            test.run("doctor full");
            test.awaitConsole("Scan complete");
            test.run("op Alex");
            test.run("join Alex");
            assertTrue(test.server().player("Alex").received().isEmpty());
        }
    }

    @Test
    void guardsRefuseWithoutPermissionOnCooldownAndWhileAScanRuns() {
        try (TestServer test = TestServer.start(folder, List.of())) {
            test.run("join Bob");
            test.run("as Bob doctor quick");
            // Without permission the command is hidden, so the reply is the server's
            // unknown-command text.
            test.awaitPlayer("Bob", "Unknown or incomplete command: doctor quick");
            test.run("perm Carol priviza.use");
            test.run("join Carol");
            test.run("as Carol doctor");
            // priviza.use alone does not cover a bare /doctor, which is a full scan, and no scan
            // starts.
            assertFalse(test.awaitPlayer("Carol", "You do not have permission to run a full scan.").contains("Starting"));
            test.run("op Alex");
            test.run("join Alex");
            test.run("as Alex doctor quick");
            test.awaitPlayer("Alex", "Scan complete");
            test.run("as Alex doctor full");
            // A full scan right after Alex's quick scan is refused with a wait message.
            test.awaitPlayer("Alex", "Please wait");

            final CountDownLatch release = new CountDownLatch(1);
            // This module's future stays unfinished until the latch opens, which keeps the next
            // full scan running while another command is tried.
            test.service(DiagnosticEngine.class).registerModule(new CustomModule() {
                @Override
                public CompletableFuture<List<DiagnosticIssue>> analyze() {
                    return CompletableFuture.supplyAsync(() -> {
                        try {
                            release.await();
                        } catch (final InterruptedException e) {
                            // The interrupt flag is set again so the interruption is not lost on
                            // the pool thread.
                            Thread.currentThread().interrupt();
                        }
                        return List.of();
                    });
                }
            });
            // Cached results are cleared so that the console's full scan runs its modules, the
            // blocking one included, instead of using a cached result.
            test.service(CacheService.class).invalidateAll();
            test.run("doctor full");
            // Five modules are counted: the four built-in ones plus the blocking one registered
            // above.
            test.awaitLog("Starting full scan with 5 modules");
            test.run("doctor conflicts");
            test.awaitConsole("A scan is already running.");
            // Opening the latch lets the blocked module and the whole scan finish.
            release.countDown();
            test.awaitConsole("Scan complete");
        }
    }

    @Test
    void anotherPluginsModuleCountsInFullScans() {
        // main points at ApiUserPlugin, so the server enables it and it registers CustomModule
        // during its enable.
        final String apiUser = "name: ApiUser\nversion: 1.0\ndepend: [PriviZa]\nmain: " + ApiUserPlugin.class.getName();
        try (TestServer test = TestServer.start(folder, List.of(apiUser))) {
            test.run("doctor full");
            assertTrue(test.awaitConsole("Confidence").contains("[MEDIUM] Custom check found a problem"));
        }
    }
}
