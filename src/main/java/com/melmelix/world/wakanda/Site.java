/*
 * A placed site keeping inclusive x/z bounds, with tests for point containment, rectangle overlap
 * and flat distance from its center.
 */
package com.melmelix.world.wakanda;

/** One placed site: its identity, center, radius, bounds and ground level. */
public record Site(String id, String type, String owner,
                   int cx, int cz, int radius,
                   int x0, int z0, int x1, int z1,
                   int y,
                   boolean graded,
                   int minY)
{
    public boolean contains(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }

    /**
     * Inclusive on both sides, so a rectangle whose maxX equals x0 still touches.
     */
    public boolean touches(int minX, int minZ, int maxX, int maxZ)
    { return x1 >= minX && x0 <= maxX && z1 >= minZ && z0 <= maxZ; }

    public double dist(int x, int z) { return Math.hypot(x - cx, z - cz); }
}
