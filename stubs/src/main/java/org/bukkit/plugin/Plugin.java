// Stand-in for the Paper server's API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

import java.io.File;

/**
 * A plugin loaded by the server.
 */
public interface Plugin {

    /** @return the plugin's name */
    String getName();

    /** @return the plugin's description from its plugin.yml */
    PluginDescriptionFile getDescription();

    /** @return whether the plugin is enabled */
    boolean isEnabled();

    /** @return the plugin's data folder, plugins/NAME */
    File getDataFolder();
}
