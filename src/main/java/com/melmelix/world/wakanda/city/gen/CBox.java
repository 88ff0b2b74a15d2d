/*
 * Box with inclusive bounds. intersect clips two boxes on all three axes and returns null when any
 * axis is empty, while overlapsXZ tests only the horizontal footprint.
 */
package com.melmelix.world.wakanda.city.gen;

/**
 * Axis-aligned box in world block coordinates.
 */
public record CBox(int x0, int y0, int z0, int x1, int y1, int z1) {

    public CBox intersect(CBox o) {
        int ax = Math.max(x0, o.x0), ay = Math.max(y0, o.y0), az = Math.max(z0, o.z0);
        int bx = Math.min(x1, o.x1), by = Math.min(y1, o.y1), bz = Math.min(z1, o.z1);
        return (ax <= bx && ay <= by && az <= bz) ? new CBox(ax, ay, az, bx, by, bz) : null;
    }

    public boolean overlapsXZ(int ax0, int az0, int ax1, int az1) {
        return ax0 <= x1 && ax1 >= x0 && az0 <= z1 && az1 >= z0;
    }
}
