/*
 * Bukkit entry point that creates the ServiceRegistry together with the plugin object and passes
 * it, with itself, to a PriviZaLoader that does all startup and shutdown work. The static instance
 * exists only between onLoad and onDisable, and getInstance throws outside that window.
 */
package com.priviza;

import com.priviza.api.ServiceRegistry;
import com.priviza.services.ServiceRegistryImpl;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for PriviZa.
 * Thin entry point — all initialization delegated to PriviZaLoader.
 *
 * Lifecycle:
 * 1. onLoad() — minimal setup, stores instance
 * 2. onEnable() — delegates to PriviZaLoader for full initialization
 * 3. onDisable() — coordinated shutdown, cleanup all resources
 */
public final class PriviZa extends JavaPlugin {

    private static PriviZa instance;

    private final ServiceRegistry serviceRegistry = new ServiceRegistryImpl();
    private PriviZaLoader loader;

    @Override
    public void onLoad() {
        instance = this;
        getLogger().info("PriviZa loading...");
    }

    @Override
    public void onEnable() {
        try {
            loader = new PriviZaLoader(this, serviceRegistry);
            loader.enable();
            getLogger().info("PriviZa enabled successfully.");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable PriviZa!", e);
            // Disabling here triggers onDisable, where loader may be null or only partly
            // initialized.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // loader stays null when the PriviZaLoader constructor failed. Shutdown errors are logged
        // rather than rethrown, so instance is still cleared.
        if (loader != null) {
            try {
                loader.disable();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Error during PriviZa shutdown", e);
            }
        }
        instance = null;
        getLogger().info("PriviZa disabled.");
    }

    // ── Static accessor ───────────────────────────────────────────────────────

    public static PriviZa getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PriviZa is not loaded!");
        }
        return instance;
    }

    /**
     * Returns the same registry the loader fills. The object stays reachable after disable, but
     * unregisterAll has emptied it.
     */
    public ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }
}
