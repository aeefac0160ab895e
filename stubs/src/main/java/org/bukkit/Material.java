// Stand-in for the Paper server's API (org.bukkit.Material): the item types the dashboard shows.
package org.bukkit;

/**
 * Item types.
 */
public enum Material {
    /**
     * Only six of Bukkit's item types exist in this stub.
     */
    BEACON,
    CLOCK,
    BOOK,
    FEATHER,
    COMPASS,
    REDSTONE
}
