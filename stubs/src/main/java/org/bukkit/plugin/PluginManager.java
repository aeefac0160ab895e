// Stand-in for the Paper server's API (org.bukkit.plugin.PluginManager): plugins and event listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the loaded plugins and calls their listeners' {@link EventHandler} methods.
 */
public final class PluginManager {

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    /** @return the loaded plugins, in load order */
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /**
     * Host side: adds a loaded plugin.
     *
     * @param plugin the plugin
     */
    public void addPlugin(final Plugin plugin) {
        plugins.add(plugin);
    }

    /**
     * Enables a plugin; a failure is logged and leaves it disabled.
     *
     * @param plugin the plugin
     */
    public void enablePlugin(final Plugin plugin) {
        final JavaPlugin javaPlugin = (JavaPlugin) plugin;
        try {
            javaPlugin.setEnabled(true);
        } catch (final RuntimeException | LinkageError e) {
            javaPlugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /**
     * Disables a plugin: calls its onDisable, drops its listeners and cancels its tasks.
     *
     * @param plugin the plugin
     */
    public void disablePlugin(final Plugin plugin) {
        final JavaPlugin javaPlugin = (JavaPlugin) plugin;
        try {
            javaPlugin.setEnabled(false);
        } catch (final RuntimeException | LinkageError e) {
            javaPlugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        // Runs for a disabled plugin too; Bukkit skips one not enabled.
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    /**
     * Registers every method of the listener that carries {@link EventHandler}.
     *
     * @param listener the listener
     * @param plugin   the plugin it belongs to
     */
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Bukkit refuses a disabled plugin; this stub registers anyway.
        for (final Method method : listener.getClass().getDeclaredMethods()) {
            // Priority and ignoreCancelled are not read; handlers run in registration order.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /**
     * Host side: calls every handler whose parameter accepts the event.
     *
     * @param event the event
     */
    public void callEvent(final Object event) {
        for (final Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (final IllegalAccessException | InvocationTargetException e) {
                final Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                ((JavaPlugin) handler.plugin()).getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}
