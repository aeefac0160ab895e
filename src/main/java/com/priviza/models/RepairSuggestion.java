/*
 * Suggested repair for a problem, with a risk level, the affected plugins and an optional related
 * issue.
 */
package com.priviza.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record RepairSuggestion(
        String id,
        String problem,
        String suggestion,
        String risk,
        List<String> affectedPlugins,
        DiagnosticIssue relatedIssue
) {
    private static final List<String> VALID_RISKS = List.of("LOW", "MEDIUM", "HIGH");

    public RepairSuggestion {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(problem, "problem must not be null");
        Objects.requireNonNull(suggestion, "suggestion must not be null");
        Objects.requireNonNull(risk, "risk must not be null");
        // The check ignores case and the stored value is upper-cased, so "medium" is kept as
        // "MEDIUM" while "severe" is rejected.
        if (!VALID_RISKS.contains(risk.toUpperCase())) {
            throw new IllegalArgumentException("risk must be one of " + VALID_RISKS + ", got: " + risk);
        }
        risk = risk.toUpperCase();
        affectedPlugins = affectedPlugins == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(affectedPlugins));
    }
}
