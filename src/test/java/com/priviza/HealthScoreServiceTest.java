/*
 * Gets HealthScoreService from a TestServer started with the default config and checks its
 * arithmetic on small issue lists. The tests cover per-category deductions, clamping at zero, the
 * weighted overall score and the grade boundaries.
 */
package com.priviza;

import static com.priviza.TestData.issue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priviza.api.DiagnosticModule.Category;
import com.priviza.api.Severity;
import com.priviza.models.HealthScore;
import com.priviza.services.HealthScoreService;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The health score: deductions per category, clamping, weights (config.yml defaults) and grades. */
class HealthScoreServiceTest {

    @TempDir
    static Path folder;
    private static TestServer test;

    @BeforeAll
    static void start() {
        test = TestServer.start(folder, List.of());
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Fixed order: stability, performance, compatibility, security.
     */
    private static List<Integer> subScores(final HealthScore score) {
        return List.of(score.stabilityScore(), score.performanceScore(), score.compatibilityScore(), score.securityScore());
    }

    @Test
    void eachSeverityDeductsItsPointsFromItsOwnCategoryOnly() {
        final HealthScore score = test.service(HealthScoreService.class).calculate(List.of(
                issue(Severity.CRITICAL, Category.STABILITY, "a"), issue(Severity.HIGH, Category.PERFORMANCE, "b"),
                issue(Severity.MEDIUM, Category.COMPATIBILITY, "c"), issue(Severity.LOW, Category.SECURITY, "d"),
                issue(Severity.INFO, Category.STABILITY, "e")));
        // These results give deductions of 30 for CRITICAL, 15 for HIGH, 5 for MEDIUM, 1 for LOW
        // and none for INFO. Stability stays at 70 despite the extra INFO issue.
        assertEquals(List.of(70, 85, 95, 99), subScores(score));
        assertEquals(List.of(1, 1, 1, 1, 1), List.of(score.criticalCount(), score.highCount(), score.mediumCount(),
                score.lowCount(), score.infoCount()));
        assertEquals(84, score.overallScore()); // 70*.35 + 85*.30 + 95*.20 + 99*.15 = 83.85
    }

    @Test
    void subScoresStopAtZeroAndTheOverallScoreIsWeighted() {
        // Four criticals deduct 4×30 = 120, which clamps performance to 0. The overall score is
        // 100×.35 + 0×.30 + 100×.20 + 100×.15 = 70, which grades C.
        final HealthScore score = test.service(HealthScoreService.class)
                .calculate(Collections.nCopies(4, issue(Severity.CRITICAL, Category.PERFORMANCE, "lag")));
        assertEquals(List.of(100, 0, 100, 100), subScores(score));
        assertEquals(70, score.overallScore());
        assertEquals("C", score.grade());
    }

    @ParameterizedTest
    @CsvSource({"100, A", "90, A", "89, B", "75, B", "74, C", "60, C", "59, D", "40, D", "39, F", "0, F"})
    void gradeChangesAtItsBoundaries(final int overall, final String grade) {
        // All sub-scores are fixed at 100, so only the overall score decides the grade. The rows
        // show A from 90, B from 75 to 89, C from 60 to 74, D from 40 to 59 and F below 40.
        assertEquals(grade, new HealthScore(overall, 100, 100, 100, 100, 0, 0, 0, 0, 0, Instant.now()).grade());
    }
}
