// Stand-in for the Paper server's API (org.bukkit.Server): what the plugin asks of the server.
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
 * The running server.
 */
public interface Server {

    /** @return the scheduler */
    BukkitScheduler getScheduler();

    /** @return the Minecraft version */
    String getMinecraftVersion();

    /** @return the plugin manager */
    PluginManager getPluginManager();

    /** @return the 1, 5 and 15 minute TPS averages, at most 20 */
    double[] getTPS();

    /** @return the loaded worlds */
    List<World> getWorlds();

    /** @return the players online */
    Collection<? extends Player> getOnlinePlayers();

    /**
     * Creates an inventory.
     *
     * @param holder its owner
     * @param size   its number of slots
     * @param title  its title
     * @return the inventory
     */
    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
