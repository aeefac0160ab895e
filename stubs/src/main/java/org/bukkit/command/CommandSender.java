// Stand-in for the Paper server's API (org.bukkit.command.CommandSender).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Someone who types commands and receives messages: the console or a player.
 */
public interface CommandSender {

    /**
     * Sends a message to this sender.
     *
     * @param message the message
     */
    void sendMessage(Component message);

    /**
     * @param permission a permission node
     * @return whether this sender has it
     */
    boolean hasPermission(String permission);

    /** @return this sender's name */
    String getName();
}
