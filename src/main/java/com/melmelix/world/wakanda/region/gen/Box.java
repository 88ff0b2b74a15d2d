package com.melmelix.world.wakanda.region.gen;

/**
 * Axis-aligned box in world block coordinates; bounds are inclusive on both ends.
 */
public record Box(int x0, int y0, int z0, int x1, int y1, int z1) {

    /** A box reaching {@code r} blocks either side of the column (cx, cz), from y0 to y1. */
    public static Box around(int cx, int cz, int r, int y0, int y1) {
        return new Box(cx - r, y0, cz - r, cx + r, y1, cz + r);
    }

    /** The smallest box holding both. */
    public Box union(Box o) {
        return new Box(Math.min(x0, o.x0), Math.min(y0, o.y0), Math.min(z0, o.z0),
                Math.max(x1, o.x1), Math.max(y1, o.y1), Math.max(z1, o.z1));
    }

    /** Whether the box shares a column with the inclusive area x0..x1, z0..z1; y is ignored. */
    public boolean touchesColumns(int ax0, int az0, int ax1, int az1) {
        return ax0 <= x1 && ax1 >= x0 && az0 <= z1 && az1 >= z0;
    }
}
