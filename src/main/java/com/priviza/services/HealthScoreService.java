package com.priviza.services;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Calculates weighted health scores from diagnostic issues.
 * Scores range from 0-100 with sub-scores for stability, performance,
 * compatibility, and security. The overall score is a weighted sum of
 * the sub-scores using the configured weights.
 *
 * <p>Score calculation:
 * <ul>
 *   <li>Each sub-score starts at 100</li>
 *   <li>Each issue in the category deducts the configured points for its severity
 *       (INFO deducts nothing)</li>
 *   <li>Sub-scores are clamped at 0; the overall score is clamped to 0-100</li>
 * </ul>
 */
public final class HealthScoreService {

    private final PluginConfig config;
    private final Logger logger;

    public HealthScoreService(PluginConfig config, Logger logger) {
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Calculates a health score from a list of diagnostic issues.
     *
     * @param issues all discovered issues
     * @return calculated health score
     */
    public HealthScore calculate(List<DiagnosticIssue> issues) {
        int critical = 0, high = 0, medium = 0, low = 0, info = 0;
        for (DiagnosticIssue issue : issues) {
            // Counts cover issues of every category.
            switch (issue.severity()) {
                case CRITICAL -> critical++;
                case HIGH -> high++;
                case MEDIUM -> medium++;
                case LOW -> low++;
                case INFO -> info++;
            }
        }

        // Issues in any other category are counted in the totals above but deduct from no
        // sub-score.
        int stabilityScore = calculateSubScore(issues, DiagnosticModule.Category.STABILITY);
        int performanceScore = calculateSubScore(issues, DiagnosticModule.Category.PERFORMANCE);
        int compatibilityScore = calculateSubScore(issues, DiagnosticModule.Category.COMPATIBILITY);
        int securityScore = calculateSubScore(issues, DiagnosticModule.Category.SECURITY);

        // The weights are not normalized. For example, weights 0.4, 0.3, 0.2 and 0.1 with
        // sub-scores 80, 100, 90 and 50 give 32 + 30 + 18 + 5 = 85. If the weights sum above 1,
        // the clamp below caps the result at 100.
        double overall = (stabilityScore * config.getStabilityWeight())
                + (performanceScore * config.getPerformanceWeight())
                + (compatibilityScore * config.getCompatibilityWeight())
                + (securityScore * config.getSecurityWeight());

        // The value is rounded half up before clamping to 0-100.
        int overallScore = Math.max(0, Math.min(100, (int) Math.round(overall)));

        HealthScore score = new HealthScore(
                overallScore,
                stabilityScore,
                performanceScore,
                compatibilityScore,
                securityScore,
                critical, high, medium, low, info,
                Instant.now()
        );

        // The INFO count is left out of this log line.
        logger.info(String.format("Health score: %d/100 (Grade: %s) — %d critical, %d high, %d medium, %d low",
                overallScore, score.grade(), critical, high, medium, low));

        return score;
    }

    /**
     * Calculates a sub-score for a specific category.
     */
    private int calculateSubScore(List<DiagnosticIssue> issues, DiagnosticModule.Category category) {
        // For example, with a deduction of 15 for HIGH and 5 for MEDIUM, two HIGH and one MEDIUM
        // issue leave 65. Only the lower bound is clamped, so a negative configured deduction can
        // push a sub-score above 100.
        int score = 100;
        for (DiagnosticIssue issue : issues) {
            if (issue.category() == category) {
                score -= getDeduction(issue.severity());
            }
        }
        return Math.max(0, score);
    }

    /**
     * Returns the point deduction for a given severity level.
     */
    private int getDeduction(Severity severity) {
        return switch (severity) {
            case CRITICAL -> config.getCriticalDeduction();
            case HIGH -> config.getHighDeduction();
            case MEDIUM -> config.getMediumDeduction();
            case LOW -> config.getLowDeduction();
            // INFO never deducts, whatever the configuration.
            case INFO -> 0;
        };
    }
}
