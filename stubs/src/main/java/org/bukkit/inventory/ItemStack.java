// Stand-in for the Paper server's API (org.bukkit.inventory.ItemStack).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An item of a type, with its display name and lore.
 */
public final class ItemStack {

    private final Material type;
    private ItemMeta meta = new ItemMeta();

    /**
     * @param type the item's type
     */
    public ItemStack(final Material type) {
        this.type = type;
    }

    /** @return the item's type */
    public Material getType() {
        return type;
    }

    /** @return the item's meta, to be changed and set back */
    public ItemMeta getItemMeta() {
        // Returns the same object; Paper returns a copy.
        return meta;
    }

    /**
     * @param itemMeta the item's new meta
     * @return true
     */
    public boolean setItemMeta(final ItemMeta itemMeta) {
        this.meta = itemMeta;
        return true;
    }
}
