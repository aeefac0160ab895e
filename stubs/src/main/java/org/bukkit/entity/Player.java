// Stand-in for the Paper server's API (org.bukkit.entity.Player).
package org.bukkit.entity;

import java.util.UUID;

/**
 * A player on the server.
 */
public interface Player extends HumanEntity {

    /** @return the player's unique id */
    UUID getUniqueId();
}
