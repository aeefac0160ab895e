// Stand-in for the Paper server's API (org.bukkit.inventory.meta.ItemMeta).
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * An item's display name and lore.
 */
public final class ItemMeta {

    private Component displayName;
    private List<Component> lore = List.of();

    /** @param name the display name */
    public void displayName(final Component name) {
        this.displayName = name;
    }

    /** @return the display name, or null */
    public Component displayName() {
        return displayName;
    }

    /** @param lines the lore lines */
    public void lore(final List<Component> lines) {
        this.lore = lines == null ? List.of() : List.copyOf(lines);
    }

    /** @return the lore lines */
    public List<Component> lore() {
        // Empty list when none; Paper returns null.
        return lore;
    }
}
