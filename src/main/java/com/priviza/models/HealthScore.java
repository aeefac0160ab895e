/*
 * Overall and per-area scores, each checked to lie between 0 and 100, plus issue counts by
 * severity and the time of calculation; grade() maps the overall score to a letter.
 */
package com.priviza.models;

import java.time.Instant;
import java.util.Objects;

public record HealthScore(
        int overallScore,
        int stabilityScore,
        int performanceScore,
        int compatibilityScore,
        int securityScore,
        int criticalCount,
        int highCount,
        int mediumCount,
        int lowCount,
        int infoCount,
        Instant calculatedAt
) {
    public HealthScore {
        validateScore(overallScore, "overallScore");
        validateScore(stabilityScore, "stabilityScore");
        validateScore(performanceScore, "performanceScore");
        validateScore(compatibilityScore, "compatibilityScore");
        validateScore(securityScore, "securityScore");
        Objects.requireNonNull(calculatedAt, "calculatedAt must not be null");
    }

    /**
     * Returns a letter grade based on the overall score.
     *
     * @return "A" (90+), "B" (75-89), "C" (60-74), "D" (40-59), "F" (<40)
     */
    public String grade() {
        // Bands are checked from the highest down, so the first threshold met wins: 82 fails 90
        // and passes 75, giving B, while 39 falls through to F.
        if (overallScore >= 90) return "A";
        if (overallScore >= 75) return "B";
        if (overallScore >= 60) return "C";
        if (overallScore >= 40) return "D";
        return "F";
    }

    /**
     * Shared range check that names the offending component in the exception message.
     */
    private static void validateScore(int score, String name) {
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException(name + " must be between 0 and 100, got: " + score);
        }
    }
}
