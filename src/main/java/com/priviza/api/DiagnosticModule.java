package com.priviza.api;

import com.priviza.models.DiagnosticIssue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Contract for diagnostic modules.
 * Each module produces a list of issues.
 */
public interface DiagnosticModule {

    /**
     * Unique identifier for this module.
     */
    String getId();

    /**
     * Human-readable name for display purposes.
     */
    String getDisplayName();

    /**
     * Whether this module is enabled based on configuration.
     */
    boolean isEnabled();

    /**
     * Runs the diagnostic analysis asynchronously.
     * 
     * @return future containing list of discovered issues
     */
    CompletableFuture<List<DiagnosticIssue>> analyze();

    /**
     * Returns the category of this module for grouping in reports.
     */
    Category getCategory();

    /**
     * Module categories for organizational purposes.
     */
    enum Category {
        /**
         * Each module reports exactly one of these through getCategory(); a new constant adds a
         * new report grouping.
         */
        STABILITY,
        PERFORMANCE,
        COMPATIBILITY,
        SECURITY
    }
}
