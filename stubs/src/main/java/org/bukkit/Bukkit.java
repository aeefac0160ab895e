// Stand-in for the Paper server's API (org.bukkit.Bukkit): static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static facade over the one running {@link Server}.
 */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
        throw new AssertionError("No instances");
    }

    /**
     * Host side: sets the running server (null once it has stopped).
     *
     * @param newServer the server
     */
    public static void setServer(final Server newServer) {
        // Bukkit throws if a server is already set; this stub overwrites it and also takes null.
        server = newServer;
    }

    /** @return the running server */
    public static Server getServer() {
        return server;
    }

    /** @return the server's scheduler */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** @return the Minecraft version the server runs, such as "1.21.4" */
    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    /** @return the server's plugin manager */
    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** @return the 1, 5 and 15 minute TPS averages */
    public static double[] getTPS() {
        return server.getTPS();
    }

    /** @return the loaded worlds */
    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    /** @return the players online */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * Creates an inventory owned by a holder.
     *
     * @param holder the owner
     * @param size   the number of slots
     * @param title  the title shown above it
     * @return the new inventory
     */
    public static Inventory createInventory(final InventoryHolder holder, final int size, final Component title) {
        return server.createInventory(holder, size, title);
    }
}
