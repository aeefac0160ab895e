// Stand-in for the Paper server's API (org.bukkit.Chunk): a loaded chunk (the plugin only counts them).
package org.bukkit;

/**
 * A loaded chunk of a world.
 */
public final class Chunk {
}
