/*
 * Immutable description of a known plugin conflict, checked when it is built: the required text
 * fields must be present, optional text defaults to empty, the plugin list is copied, and
 * confidence and the match threshold are range checked. effectiveMinMatch turns the stored
 * threshold into a concrete count.
 */
package com.priviza.models;

import com.priviza.api.Severity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record ConflictEntry(
        String id,
        String category,
        List<String> pluginNames,
        Severity severity,
        String issue,
        String impact,
        String recommendation,
        int confidence,
        int minMatch
) {
    public ConflictEntry {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(category, "category must not be null");
        Objects.requireNonNull(severity, "severity must not be null");
        Objects.requireNonNull(issue, "issue must not be null");

        pluginNames = pluginNames == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(pluginNames));
        impact = impact == null ? "" : impact;
        recommendation = recommendation == null ? "" : recommendation;

        if (confidence < 0 || confidence > 100) {
            throw new IllegalArgumentException("confidence must be between 0 and 100, got: " + confidence);
        }
        // Zero is rejected as well as anything below -1, so minMatch is either the sentinel -1 or
        // a positive count.
        if (minMatch < -1 || minMatch == 0) {
            throw new IllegalArgumentException("minMatch must be -1 (all) or >= 1, got: " + minMatch);
        }
    }

    /**
     * Returns the effective minimum match count.
     * -1 means all plugins must match; otherwise the declared value.
     */
    public int effectiveMinMatch() {
        // For example, -1 with three plugin names gives 3, while 2 stays 2; with -1 and an empty
        // list the result is 0.
        return minMatch == -1 ? pluginNames.size() : minMatch;
    }
}
