package com.melmelix.world.wakanda.city.gen;

/**
 * Everything the city generator needs about where it stands.
 */
public interface CitySite {
    /**
     * Integer.MIN_VALUE cannot be a real surface height, so comparing against it marks a dry
     * column.
     */
    int NO_WATER = Integer.MIN_VALUE;  // waterSurface() value meaning "dry"

    long seed();

    /** Buildable area in world XZ (inclusive). Outside it is wilderness. */
    int minX();
    int maxX();
    int minZ();
    int maxZ();

    /**
     * Signed distance (blocks) from the buildable boundary: positive inside, zero at it,
     * negative outside. By default the distance to the nearest face of the rectangle.
     */
    default double edge(double x, double z) {
        // Example: with minX = 0 and maxX = 100, x = 10 gives 10 when z is well inside; x = -5
        // gives -5.
        return Math.min(Math.min(x - minX(), maxX() - x),
                        Math.min(z - minZ(), maxZ() - z));
    }

    /** Ground surface Y at the column, ignoring water. */
    int baseHeight(int x, int z);

    /** Water surface Y at the column, {@link #NO_WATER} if dry. */
    int waterSurface(int x, int z);

    /** Ground Y used for planning; the base height by default. */
    default int planHeight(int x, int z) {
        return baseHeight(x, z);
    }

    /** Water surface used for planning; {@link #NO_WATER} when dry. */
    default int planWater(int x, int z) {
        return waterSurface(x, z);
    }

    /** Road entry points as {x, z} pairs; none by default. */
    default int[][] roadEntries() {
        // An empty array rather than null, so callers can iterate without a check.
        return new int[0][];
    }
}
