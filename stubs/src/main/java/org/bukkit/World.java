// Stand-in for the Paper server's API (org.bukkit.World): a world with entity and loaded-chunk counts.
package org.bukkit;

import java.util.Objects;

/**
 * A world of the server.
 */
public final class World {

    private final String name;
    private volatile int entityCount;
    private volatile Chunk[] loadedChunks = new Chunk[0];

    /**
     * Host side: creates an empty world.
     *
     * @param name the world's name
     */
    public World(final String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** @return the world's name */
    public String getName() {
        return name;
    }

    /** @return the number of entities in the world */
    public int getEntityCount() {
        return entityCount;
    }

    /** @return the loaded chunks */
    public Chunk[] getLoadedChunks() {
        return loadedChunks.clone();
    }

    /**
     * Host side: sets how many entities and loaded chunks the world has.
     *
     * @param entities the entity count
     * @param chunks   the loaded chunk count
     */
    public void setCounts(final int entities, final int chunks) {
        // Paper counts real entities and chunks; this stub keeps only these set numbers.
        this.entityCount = entities;
        final Chunk[] newChunks = new Chunk[chunks];
        for (int i = 0; i < chunks; i++) {
            newChunks[i] = new Chunk();
        }
        this.loadedChunks = newChunks;
    }
}
