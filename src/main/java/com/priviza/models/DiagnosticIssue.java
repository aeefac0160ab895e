/*
 * One finding from a diagnostic module: its severity, description, affected plugins, guidance,
 * confidence, the module and category it came from, and a timestamp. The canonical constructor
 * enforces every rule, and the nested Builder only stores values and passes them all to that
 * constructor in build(), so an incomplete builder fails only when build() is called.
 */
package com.priviza.models;

import com.priviza.api.DiagnosticModule;
import com.priviza.api.Severity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record DiagnosticIssue(
        String id,
        Severity severity,
        String description,
        List<String> affectedPlugins,
        String impact,
        String recommendation,
        int confidencePercent,
        String moduleId,
        DiagnosticModule.Category category,
        Instant timestamp
) {
    public DiagnosticIssue {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(severity, "severity must not be null");
        Objects.requireNonNull(description, "description must not be null");
        Objects.requireNonNull(moduleId, "moduleId must not be null");
        Objects.requireNonNull(category, "category must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        // Null becomes an empty list; otherwise the list is copied and wrapped, so later changes
        // to the caller's list do not show through.
        affectedPlugins = affectedPlugins == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(affectedPlugins));
        // Both ends are allowed, so the builder's default of 0 passes.
        if (confidencePercent < 0 || confidencePercent > 100) {
            throw new IllegalArgumentException("confidencePercent must be between 0 and 100, got: " + confidencePercent);
        }
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String id;
        private Severity severity;
        private String description;
        /**
         * Starts empty so affectedPlugins may be left unset.
         */
        private List<String> affectedPlugins = List.of();
        /**
         * The constructor does not replace a null impact or recommendation, so these empty
         * defaults are what keep unset values from being null.
         */
        private String impact = "";
        private String recommendation = "";
        private int confidencePercent;
        private String moduleId;
        private DiagnosticModule.Category category;
        private Instant timestamp;

        private Builder() {}

        public Builder id(String id) { this.id = id; return this; }
        public Builder severity(Severity severity) { this.severity = severity; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder affectedPlugins(List<String> affectedPlugins) { this.affectedPlugins = affectedPlugins; return this; }
        public Builder impact(String impact) { this.impact = impact; return this; }
        public Builder recommendation(String recommendation) { this.recommendation = recommendation; return this; }
        public Builder confidencePercent(int confidencePercent) { this.confidencePercent = confidencePercent; return this; }
        public Builder moduleId(String moduleId) { this.moduleId = moduleId; return this; }
        public Builder category(DiagnosticModule.Category category) { this.category = category; return this; }
        public Builder timestamp(Instant timestamp) { this.timestamp = timestamp; return this; }

        /**
         * For example, a builder with no timestamp throws NullPointerException here, and
         * confidencePercent(150) throws IllegalArgumentException.
         */
        public DiagnosticIssue build() {
            return new DiagnosticIssue(id, severity, description, affectedPlugins, impact,
                    recommendation, confidencePercent, moduleId, category, timestamp);
        }
    }
}
