// Stand-in for the Paper server's API (org.bukkit.inventory.Inventory): slots of items, with a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * An inventory of a fixed number of slots.
 */
public final class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    /**
     * Host side: creates an empty inventory (plugins call Bukkit.createInventory).
     *
     * @param holder its owner
     * @param size   its number of slots
     * @param title  its title
     */
    public Inventory(final InventoryHolder holder, final int size, final Component title) {
        this.holder = holder;
        // Any size is taken; Paper needs a multiple of 9, 9 to 54.
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** @return the owner */
    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * @param index a slot
     * @param item  the item put there, or null to empty it
     */
    public void setItem(final int index, final ItemStack item) {
        items[index] = item;
    }

    /**
     * @param index a slot
     * @return the item there, or null
     */
    public ItemStack getItem(final int index) {
        return items[index];
    }

    /** @return the number of slots */
    public int getSize() {
        return items.length;
    }

    /** @return host side: the title shown above the inventory */
    public Component title() {
        return title;
    }
}
