// Stand-in for the Paper server's API (org.bukkit.plugin.java.JavaPlugin): the base class of a plugin.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin written in Java: the server creates it by its no-argument constructor, then
 * {@link #init}s it, and calls {@link #onLoad()}, {@link #onEnable()} and {@link #onDisable()}.
 */
public abstract class JavaPlugin implements Plugin {

    private final LifecycleEventManager<Plugin> lifecycleManager = new LifecycleEventManager<>();
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Host side: gives the plugin what it is run with.
     *
     * @param pluginDescription its plugin.yml
     * @param pluginDataFolder  its data folder
     * @param loader            the class loader that holds its classes and resources
     * @param pluginLogger      its logger
     */
    public final void init(final PluginDescriptionFile pluginDescription, final File pluginDataFolder,
                           final ClassLoader loader, final Logger pluginLogger) {
        this.description = pluginDescription;
        this.dataFolder = pluginDataFolder;
        this.classLoader = loader;
        this.logger = pluginLogger;
    }

    /** Called when the plugin is loaded, before any plugin is enabled. */
    public void onLoad() {
    }

    /** Called when the plugin is enabled. */
    public void onEnable() {
    }

    /** Called when the plugin is disabled. */
    public void onDisable() {
    }

    /**
     * Host side: enables or disables the plugin, calling onEnable or onDisable on a change.
     *
     * @param enable whether it is to be enabled
     */
    public final void setEnabled(final boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** @return the plugin's logger */
    public final Logger getLogger() {
        return logger;
    }

    /** @return the server */
    public final Server getServer() {
        return Bukkit.getServer();
    }

    /** @return the manager of the plugin's lifecycle event handlers */
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }

    /**
     * @param filename a resource in the plugin's jar
     * @return its content, or null if the jar has no such resource
     */
    public final InputStream getResource(final String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    /**
     * Copies a resource of the plugin's jar into its data folder.
     *
     * @param resourcePath the resource
     * @param replace      whether an existing file is overwritten
     */
    public final void saveResource(final String resourcePath, final boolean replace) {
        final File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            // An existing file with replace false is skipped silently; Bukkit logs a warning.
            if (replace || !target.exists()) {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException("Could not save " + resourcePath, e);
        }
    }

    /** Saves config.yml from the jar into the data folder when it is not there. */
    public final void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Reads config.yml from the data folder again, with the jar's copy as its defaults. */
    public final void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        final InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    /** @return config.yml, read on first use */
    public final FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
