package com.melmelix.world.wakanda.region.gen;

import com.melmelix.world.wakanda.Region;

/**
 * Terrain queries used while planning a site.
 */
public interface Ground {
    /** Surface height (y of the top block) at a world column. */
    int height(int x, int z);

    /** Water surface y at a column, or {@link #NO_WATER} if dry land. */
    int water(int x, int z);

    /** Lowest world y. */
    int minY();

    /** The region at a column. */
    Region region(int x, int z);

    /** River data near a column, or {@code null}; none by default. */
    default double[] river(int x, int z) {
        return null;
    }

    /** Rail stop position for a site, or {@code null}; none by default. */
    default double[] railStop(String siteId) {
        return null;
    }

    /** True when this column is reserved and ordinary houses/roads must avoid it. */
    default boolean reserved(int x, int z) {
        return false;
    }

    /**
     * The sentinel is Integer.MIN_VALUE, so a dry column can never be confused with a real water
     * height; compare against it before using the value.
     */
    int NO_WATER = Integer.MIN_VALUE;
}
