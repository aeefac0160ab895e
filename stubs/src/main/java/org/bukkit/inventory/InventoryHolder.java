// Stand-in for the Paper server's API (org.bukkit.inventory.InventoryHolder).
package org.bukkit.inventory;

/**
 * The owner of an inventory.
 */
public interface InventoryHolder {

    /** @return the inventory it owns */
    Inventory getInventory();
}
