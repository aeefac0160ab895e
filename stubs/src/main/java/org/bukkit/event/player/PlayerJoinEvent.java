// Stand-in for the Paper server's API (org.bukkit.event.player.PlayerJoinEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Fired when a player joins the server.
 */
public final class PlayerJoinEvent {

    private final Player player;

    /**
     * @param player the player who joined
     */
    public PlayerJoinEvent(final Player player) {
        this.player = player;
    }

    /** @return the player who joined */
    public Player getPlayer() {
        return player;
    }
}
