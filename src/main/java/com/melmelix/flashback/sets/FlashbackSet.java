package com.melmelix.flashback.sets;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One area's authored block layout, addressed in set-local coordinates.
 * {@code (lx, lz) = (0, 0)} is the set's centre.
 */
public interface FlashbackSet {

    /** Lowest y the set authors. */
    int minY();

    /** Highest y the set authors. */
    int maxY();

    /** The block at a set-local position. */
    BlockState at(int lx, int y, int lz);

    /** Hook for extra placement in a generated chunk; does nothing by default. */
    default void populate(WorldGenLevel level, ChunkPos chunk) {}

    /**
     * Whether a set-local position falls inside this area's gameplay zone.
     * Defaults to a square of the given radius around the centre.
     */
    default boolean inPlay(int lx, int lz, int playRadius) {
        // Both bounds are inclusive, so a radius of r covers 2r+1 columns on each axis; a radius
        // of 0 keeps only the centre column, and a negative radius keeps nothing.
        return Math.abs(lx) <= playRadius && Math.abs(lz) <= playRadius;
    }
}
