/*
 * Inclusive integer cell boxes: intersect returns the cells two boxes share, or null if they share
 * none, and around centres a box on a column.
 */
package com.melmelix.world.asgard.gen;

/** Axis-aligned cell box (inclusive both ends). */
public record Box(int x0, int y0, int z0, int x1, int y1, int z1) {
    public Box intersect(Box o) {
        int ax = Math.max(x0, o.x0), ay = Math.max(y0, o.y0), az = Math.max(z0, o.z0);
        int bx = Math.min(x1, o.x1), by = Math.min(y1, o.y1), bz = Math.min(z1, o.z1);
        // Both ends are inclusive, so boxes that only touch still overlap: x 0..15 and 15..20 give
        // 15..15.
        if (ax > bx || ay > by || az > bz) return null;
        return new Box(ax, ay, az, bx, by, bz);
    }

    public static Box around(int cx, int cz, int halfX, int halfZ, int y0, int y1) {
        return new Box(cx - halfX, y0, cz - halfZ, cx + halfX, y1, cz + halfZ);
    }
}
