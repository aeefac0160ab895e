// Stand-in for the Paper server's API (io.papermc.paper.command.brigadier.CommandSourceStack).
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/**
 * Who runs a Brigadier command.
 */
public interface CommandSourceStack {

    /** @return the sender of the command */
    CommandSender getSender();
}
