// Stand-in for the Paper server's API (org.bukkit.entity.HumanEntity): who clicks in an inventory.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/**
 * A human that can have an inventory open.
 */
public interface HumanEntity extends CommandSender {

    /**
     * Opens an inventory to this human, replacing the one open.
     *
     * @param inventory the inventory
     */
    void openInventory(Inventory inventory);

    /** Closes the inventory open to this human. */
    void closeInventory();
}
