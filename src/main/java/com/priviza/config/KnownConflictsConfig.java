/*
 * Reads conflict rules from known-conflicts.yml in the plugin data folder and keeps them in memory
 * for lookup, copying the bundled file there first if none exists. The constructor runs load once,
 * and each later call rereads the file and replaces the whole list. parseConflict turns each YAML
 * map into a ConflictEntry, using the getString, getStringList and getInt helpers to pull loosely
 * typed values and filling gaps with fixed defaults. Callers get a read-only view of the list, a
 * filtered copy by category, or its size.
 */
package com.priviza.config;

import com.priviza.api.Severity;
import com.priviza.models.ConflictEntry;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads known conflict rules from known-conflicts.yml.
 * This file is designed to be fully editable by server owners.
 */
public final class KnownConflictsConfig {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Filled only by load; getAll returns a live read-only view of this list, so a reload is
     * visible through a view taken earlier.
     */
    private final List<ConflictEntry> conflicts = new ArrayList<>();

    public KnownConflictsConfig(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), "known-conflicts.yml");
        load();
    }

    public void load() {
        // Save default resource if not exists
        if (!file.exists()) {
            plugin.saveResource("known-conflicts.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Load defaults from JAR
        InputStream defaultStream = plugin.getResource("known-conflicts.yml");
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // With the bundled file attached as defaults, getList below falls back to the bundled
            // rules when the file on disk has no conflicts key.
            config.setDefaults(defaults);
        }

        // Cleared before the null check, so a reload that finds no list ends with zero rules
        // rather than keeping the old ones.
        conflicts.clear();

        List<?> conflictList = config.getList("conflicts");
        if (conflictList == null) {
            plugin.getLogger().warning("No conflicts found in known-conflicts.yml");
            return;
        }

        for (Object entry : conflictList) {
            // Items that are not maps are skipped without a log line; a map whose parsing throws
            // is logged and skipped, so one bad rule does not stop the rest.
            if (entry instanceof Map<?, ?> map) {
                try {
                    ConflictEntry conflict = parseConflict(map);
                    // Null means the entry had no id or no non-empty plugins list.
                    if (conflict != null) {
                        conflicts.add(conflict);
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                            "Failed to parse conflict entry: " + e.getMessage(), e);
                }
            }
        }

        plugin.getLogger().info("Loaded " + conflicts.size() + " known conflict rules.");
    }

    private ConflictEntry parseConflict(final Map<?, ?> map) {
        String id = getString(map, "id");
        String category = getString(map, "category");
        List<String> plugins = getStringList(map, "plugins");
        String severityStr = getString(map, "severity");
        String issue = getString(map, "issue");
        String impact = getString(map, "impact");
        String recommendation = getString(map, "recommendation");
        // Only real YAML numbers count: 80.9 becomes 80 through intValue, while a quoted "80" is a
        // String and yields the default.
        int confidence = getInt(map, "confidence", 75);
        int minMatch = getInt(map, "min-match", -1);

        if (id == null || plugins == null || plugins.isEmpty()) {
            return null;
        }

        Severity severity;
        try {
            // Upper-casing makes the match case-insensitive, so "high" selects HIGH; a missing
            // value gives MEDIUM, and an unknown name such as "severe" is caught and also gives
            // MEDIUM.
            severity = Severity.valueOf(severityStr != null ? severityStr.toUpperCase() : "MEDIUM");
        } catch (IllegalArgumentException e) {
            severity = Severity.MEDIUM;
        }

        return new ConflictEntry(
                id,
                category != null ? category : "unknown",
                Collections.unmodifiableList(plugins),
                severity,
                issue != null ? issue : "Unknown conflict",
                impact != null ? impact : "Unknown impact",
                recommendation != null ? recommendation : "Review plugin compatibility",
                confidence,
                minMatch
        );
    }

    private String getString(final Map<?, ?> map, final String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Returns null when the value is missing or is not a list, for example a plugins value written
     * as a single string, which makes parseConflict reject the entry; null items are dropped and
     * the rest become strings, so 123 becomes "123".
     */
    private List<String> getStringList(final Map<?, ?> map, final String key) {
        Object value = map.get(key);
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
            return result;
        }
        return null;
    }

    private int getInt(final Map<?, ?> map, final String key, final int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return defaultValue;
    }

    /**
     * Returns all loaded conflict entries.
     */
    public List<ConflictEntry> getAll() {
        return Collections.unmodifiableList(conflicts);
    }

    /**
     * Returns conflicts filtered by category.
     */
    public List<ConflictEntry> getByCategory(final String category) {
        // Stored categories are never null because parseConflict defaults them to "unknown"; a
        // null argument makes equalsIgnoreCase return false and gives an empty list.
        return conflicts.stream()
                .filter(c -> c.category().equalsIgnoreCase(category))
                .toList();
    }

    /**
     * Returns the total number of conflict rules.
     */
    public int size() {
        return conflicts.size();
    }
}
