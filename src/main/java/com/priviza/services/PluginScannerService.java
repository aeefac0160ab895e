package com.priviza.services;

import com.priviza.models.PluginInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Scans all loaded plugins and extracts diagnostic metadata.
 * Caches results and refreshes on demand.
 */
public final class PluginScannerService {

    private final Logger logger;
    /**
     * Keys are plugin names lowercased with Locale.ROOT, giving case-insensitive lookups that do
     * not change with the system locale.
     */
    private final Map<String, PluginInfo> pluginCache = new ConcurrentHashMap<>();

    public PluginScannerService(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Scans all currently loaded plugins and returns their metadata.
     *
     * @return immutable list of plugin info records
     */
    public List<PluginInfo> scanAll() {
        // An empty cache triggers a scan, so if every plugin fails to scan, each call scans again.
        // Two concurrent callers may both scan; later puts replace earlier ones under the same
        // key.
        if (pluginCache.isEmpty()) {
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                try {
                    PluginInfo info = PluginInfo.fromPlugin(plugin);
                    // Names that differ only in case share one key, so the last one scanned wins.
                    pluginCache.put(info.name().toLowerCase(Locale.ROOT), info);
                } catch (Exception e) {
                    // A plugin that fails is logged and left out, and the scan goes on with the
                    // rest.
                    logger.warning("Failed to scan plugin: " + plugin.getName() + " — " + e.getMessage());
                }
            }
            logger.info("Scanned " + pluginCache.size() + " plugins.");
        }

        return List.copyOf(pluginCache.values());
    }

    /**
     * Retrieves metadata for a specific plugin by name.
     *
     * @param name the plugin name (case-insensitive)
     * @return optional plugin info
     */
    public Optional<PluginInfo> getPlugin(String name) {
        if (pluginCache.isEmpty()) {
            scanAll();
        }
        // name must be non-null.
        return Optional.ofNullable(pluginCache.get(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Gets all enabled plugin names.
     *
     * @return set of lowercase names of enabled plugins
     */
    public Set<String> getEnabledPluginNames() {
        if (pluginCache.isEmpty()) {
            scanAll();
        }
        Set<String> names = new HashSet<>();
        for (PluginInfo info : pluginCache.values()) {
            if (info.enabled()) {
                names.add(info.name().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(names);
    }

    /**
     * Gets the count of plugins.
     *
     * @return total number of cached plugins
     */
    public int getPluginCount() {
        if (pluginCache.isEmpty()) {
            scanAll();
        }
        return pluginCache.size();
    }

    /**
     * Clears the plugin cache, forcing a re-scan on next access.
     */
    public void invalidateCache() {
        pluginCache.clear();
    }
}
