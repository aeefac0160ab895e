/*
 * Read-only view of a plugin's descriptor data and state. fromPlugin reads a Bukkit plugin's
 * PluginDescriptionFile, enabled flag and data folder and passes them to the canonical
 * constructor, which requires name and version, turns absent text into empty strings and copies
 * the three name lists.
 */
package com.priviza.models;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public record PluginInfo(
        String name,
        String version,
        String description,
        List<String> authors,
        List<String> dependencies,
        List<String> softDependencies,
        boolean enabled,
        String mainClass,
        String apiVersion,
        Path dataFolder
) {
    public PluginInfo {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(version, "version must not be null");
        description = description == null ? "" : description;
        // Each list is copied so the record does not share the caller's list; null gives an empty
        // list.
        authors = authors == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(authors));
        dependencies = dependencies == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(dependencies));
        softDependencies = softDependencies == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(softDependencies));
        mainClass = mainClass == null ? "" : mainClass;
        apiVersion = apiVersion == null ? "" : apiVersion;
    }

    /**
     * Creates a PluginInfo from a Bukkit Plugin instance.
     *
     * @param plugin the Bukkit plugin
     * @return populated PluginInfo
     */
    public static PluginInfo fromPlugin(Plugin plugin) {
        // Fails with a clear message before any descriptor call is made.
        Objects.requireNonNull(plugin, "plugin must not be null");
        PluginDescriptionFile desc = plugin.getDescription();
        // Arguments must follow the record component order; a null name or version in the
        // descriptor makes this throw NullPointerException.
        return new PluginInfo(
                desc.getName(),
                desc.getVersion(),
                desc.getDescription() != null ? desc.getDescription() : "",
                desc.getAuthors(),
                desc.getDepend(),
                desc.getSoftDepend(),
                plugin.isEnabled(),
                desc.getMain(),
                desc.getAPIVersion() != null ? desc.getAPIVersion() : "",
                plugin.getDataFolder().toPath()
        );
    }
}
