// Stand-in for the Paper server's API (org.bukkit.event.inventory.InventoryClickEvent).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

/**
 * Fired when a player clicks a slot of an open inventory.
 */
public final class InventoryClickEvent {

    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private final int rawSlot;
    private boolean cancelled;

    /**
     * @param whoClicked who clicked
     * @param inventory  the inventory open to them
     * @param rawSlot    the slot clicked
     */
    public InventoryClickEvent(final HumanEntity whoClicked, final Inventory inventory, final int rawSlot) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
    }

    /** @return who clicked */
    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** @return the inventory clicked in */
    public Inventory getInventory() {
        // Bukkit returns the view's top inventory here, not the one passed in.
        return inventory;
    }

    /** @return the slot clicked */
    public int getRawSlot() {
        return rawSlot;
    }

    /** @param cancel whether the click is cancelled (the item stays where it is) */
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** @return whether the click is cancelled */
    public boolean isCancelled() {
        return cancelled;
    }
}
