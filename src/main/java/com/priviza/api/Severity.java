package com.priviza.api;

import net.kyori.adventure.text.format.TextColor;

/**
 * Severity levels for diagnostic issues detected by PriviZa.
 * Used throughout the system for issue classification and prioritization.
 */
public enum Severity {
    /**
     * Per-issue weights: one CRITICAL (30) equals two HIGH (15) or six MEDIUM (5); INFO weighs 0.
     */
    CRITICAL("Critical", 30, TextColor.color(0xFF3333)),
    HIGH("High", 15, TextColor.color(0xFF6B6B)),
    MEDIUM("Medium", 5, TextColor.color(0xFFE66D)),
    LOW("Low", 1, TextColor.color(0x4ECDC4)),
    INFO("Info", 0, TextColor.color(0xAAAAAA));

    private final String displayName;
    private final int weight;
    private final TextColor color;

    Severity(String displayName, int weight, TextColor color) {
        this.displayName = displayName;
        this.weight = weight;
        this.color = color;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Returns the penalty weight this severity applies to the health score.
     * Higher weight = more significant impact on overall health.
     */
    public int weight() {
        return weight;
    }

    public TextColor color() {
        return color;
    }

    /**
     * Parses a severity from a case-insensitive string.
     * 
     * @param value the string representation (e.g. "critical", "HIGH")
     * @return the matching Severity constant
     * @throws IllegalArgumentException if no match is found
     */
    public static Severity fromString(String value) {
        // Null or blank input is an error, never a default severity.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Severity value must not be null or blank");
        }
        // Surrounding whitespace is ignored, so " high " gives HIGH.
        final String normalized = value.trim().toUpperCase();
        for (Severity s : values()) {
            // toUpperCase() uses the default locale. Under Turkish, "info" becomes "İNFO" and
            // misses INFO, but the case-insensitive display-name check still matches.
            if (s.name().equals(normalized) || s.displayName.equalsIgnoreCase(value.trim())) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown severity: " + value);
    }
}
