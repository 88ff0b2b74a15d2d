package com.melmelix.flashback.hellfire.story;

import java.util.function.IntBinaryOperator;

/**
 * A stadium-shaped seating bowl around a stage line.
 *
 * <p>The stage line runs along z with half-length L; seats lie W and more
 * from it. Coordinates (x,z) are bowl-relative.
 */
public final class Bowl {

    public final int W, L;      // distance of the stage line's edge, half-length of the straight
    public final int wall;      // gap between the stage edge and the first seat row
    public final int rows;      // number of seat rows
    public final int back;      // extra depth past the last seat row
    public final int rise;      // y per row
    public final int firstStep; // height of the first row above the floor
    public final int floor;     // floor level
    public final int aisleEvery; // a 2-wide aisle every this many blocks along the bowl
    public final int tierRow, tierLift; // rows at/past tierRow sit tierLift higher

    public Bowl(int floor, int w, int l, int wall, int rows, int back, int rise, int firstStep, int aisleEvery) {
        this(floor, w, l, wall, rows, back, rise, firstStep, aisleEvery, Integer.MAX_VALUE, 0);
    }

    public Bowl(int floor, int w, int l, int wall, int rows, int back, int rise, int firstStep, int aisleEvery, int tierRow, int tierLift) {
        this.tierRow = tierRow; this.tierLift = tierLift;
        this.floor = floor;
        this.W = w;
        this.L = l;
        this.wall = wall;
        this.rows = rows;
        this.back = back;
        this.rise = rise;
        this.firstStep = firstStep;
        this.aisleEvery = aisleEvery;
    }

    /** Total radial depth seats+crowd need outside the stage line. */
    public int outer() { return wall + rows + back; }

    /** Radial distance from the stage line: <0 inside the bowl. */
    public double dist(double x, double z) {
        double az = Math.abs(z);
        // On the straight the distance is purely in x; past L the ends are half-circles of radius
        // W about (0,±L).
        if (az <= L) return Math.abs(x) - W;
        double dz = az - L;
        return Math.sqrt(x * x + dz * dz) - W;
    }

    /**
     * Position along the bowl's perimeter; the x < 0 side is offset by 1000
     * so the two sides never share a value.
     */
    public double along(double x, double z) {
        double az = Math.abs(z);
        if (az <= L) return z + (x < 0 ? 1000 : 0);
        double a = Math.atan2(az - L, Math.abs(x));
        // On the ends an arc angle times W gives arc length, so along stays continuous with the
        // straight at z = ±L.
        return Math.signum(z) * (L + a * W) + (x < 0 ? 1000 : 0);
    }

    /** Which side (0..3) a bowl-relative point faces away from the stage. */
    public int outward(double x, double z) {
        double az = Math.abs(z), nx, nz;
        if (az <= L) { nx = Math.signum(x); nz = 0; }
        else { nx = x; nz = Math.signum(z) * (az - L); }
        if (Math.abs(nx) >= Math.abs(nz)) return nx >= 0 ? 1 : 3;
        return nz >= 0 ? 2 : 0;
    }

    /** The seat row containing this floor cell, or -1 outside the seats. */
    public int seatRow(int x, int z) {
        double r = dist(x + 0.5, z + 0.5);
        if (r < wall || r >= wall + rows) return -1;
        return (int) Math.floor(r - wall);
    }

    public boolean aisle(int x, int z) {
        double s = along(x + 0.5, z + 0.5);
        // The first two blocks of every aisleEvery along the perimeter form the aisle; aisleEvery
        // must be positive.
        return Math.floorMod((int) Math.floor(s), aisleEvery) < 2;
    }

    /** Floor Y of a seat row's step. */
    public int stepY(int row) {
        return floor + firstStep + row * rise + (row >= tierRow ? tierLift : 0);
    }

    /** Cheap cell hash used to pick seated cells. */
    static int hash(int x, int z) {
        int h = x * 73856093 ^ z * 19349663;
        h ^= h >>> 13; h *= 0x5bd1e995; return h ^ h >>> 15;
    }

    /** Should this floor cell carry a crowd figure? */
    public boolean seated(int x, int z, int fill, IntBinaryOperator skip) {
        if (seatRow(x, z) < 0 || aisle(x, z)) return false;
        if (skip != null && skip.applyAsInt(x, z) != 0) return false;
        // fill 0..4 seats that many quarters of cells; 4 or more fills every seat.
        return (hash(x, z) & 3) < fill;
    }

    /**
     * Fills {@code out} with five floats per seated figure (x, y above the
     * floor, z, facing x, facing z) and {@code looks} with one value per
     * figure, at most {@code looks.length} figures; returns the count.
     * {@code skip} may be null; a non-zero result vetoes a cell.
     */
    public int crowd(float[] out, int[] looks, int fill, IntBinaryOperator skip) {
        // The scan box covers the whole bowl out to its outer edge, and stops adding figures once
        // looks is full.
        int r = W + outer(), rz = L + W + outer(), n = 0, cap = looks.length;
        for (int x = -r; x <= r; x++) for (int z = -rz; z <= rz; z++) {
            if (n >= cap || !seated(x, z, fill, skip)) continue;
            int row = seatRow(x, z);
            // facing: toward the stage line
            double nx, nz, cx = x + 0.5, cz = z + 0.5;
            if (Math.abs(cz) <= L) { nx = -Math.signum(cx); nz = 0; }
            else { nx = -cx; nz = -(cz - Math.signum(cz) * L);
                // On the curved ends the facing is normalised toward the arc's centre; lg is never
                // 0 there because |cz| > L.
                double lg = Math.sqrt(nx * nx + nz * nz); nx /= lg; nz /= lg; }
            // Each figure is nudged 0.22 toward the stage along its facing.
            out[n * 5] = (float) (cx + nx * 0.22);
            // y is given relative to floor+1, mid-block below the step top.
            out[n * 5 + 1] = stepY(row) + 1 - (floor + 1) - 0.5f;
            out[n * 5 + 2] = (float) (cz + nz * 0.22);
            out[n * 5 + 3] = (float) nx;
            out[n * 5 + 4] = (float) nz;
            int h = x * 73856093 ^ z * 19349663; // looks decorrelate from
            looks[n++] = h ^ h >>> 11;          // the seating pick above
        }
        return n;
    }
}
