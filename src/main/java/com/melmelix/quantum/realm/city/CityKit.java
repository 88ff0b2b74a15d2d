package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

/**
 * Drawing primitives for {@link CityPlan}: cylinders, rings, walkways,
 * railings and boxes written into a {@link ChronoBuf} chunk buffer.
 */
final class CityKit {
    private CityKit() {}

    static final int CX = 4150, CZ = -4900;

    // ---- bounds tests ------------------------------------------------

    /** Whether this chunk overlaps the square of half-size r around (x, z). */
    static boolean hits(ChronoBuf b, double x, double z, double r) {
        // Half-open on the high side: the chunk spans x0 to x0+15.
        return x + r >= b.x0 && x - r < b.x0 + 16 && z + r >= b.z0 && z - r < b.z0 + 16;
    }

    static boolean hitsBox(ChronoBuf b, int ax, int az, int bx, int bz) {
        return bx >= b.x0 && ax < b.x0 + 16 && bz >= b.z0 && az < b.z0 + 16;
    }

    static void cyl(ChronoBuf b, double cx, double cz, double r, int y0, int y1, short id) {
        if (!hits(b, cx, cz, r)) return;
        // Bounds are clamped to this chunk, so each call writes only the chunk's own columns.
        int ax = Math.max(b.x0, (int) Math.floor(cx - r));
        int bx = Math.min(b.x0 + 15, (int) Math.ceil(cx + r));
        int az = Math.max(b.z0, (int) Math.floor(cz - r));
        int bz = Math.min(b.z0 + 15, (int) Math.ceil(cz + r));
        for (int x = ax; x <= bx; x++) for (int z = az; z <= bz; z++) {
            double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
            // Tests the column centre (+0.5), so r = 0.5 at a block centre fills exactly that one
            // column.
            if (dx * dx + dz * dz <= r * r) b.column(x, z, y0, y1, id);
        }
    }

    static void ring(ChronoBuf b, double cx, double cz, double r0, double r1, int y0, int y1, short id) {
        if (!hits(b, cx, cz, r1)) return;
        int ax = Math.max(b.x0, (int) Math.floor(cx - r1));
        int bx = Math.min(b.x0 + 15, (int) Math.ceil(cx + r1));
        int az = Math.max(b.z0, (int) Math.floor(cz - r1));
        int bz = Math.min(b.z0 + 15, (int) Math.ceil(cz + r1));
        for (int x = ax; x <= bx; x++) for (int z = az; z <= bz; z++) {
            double dx = x + 0.5 - cx, dz = z + 0.5 - cz, d = dx * dx + dz * dz;
            // Inner radius inclusive and outer radius exclusive, so rings with touching radii
            // neither overlap nor leave gaps.
            if (d >= r0 * r0 && d < r1 * r1) b.column(x, z, y0, y1, id);
        }
    }

    // ---- paths -------------------------------------------------------

    /** Min distance from (px,pz) to the segment, and the clamped parameter
     *  [0,1] where it lands — the second is how {@link #walk} finds the
     *  centreline's height there without a second search. */
    static double segDist(double px, double pz, double ax, double az,
                          double bx, double bz, double[] outT) {
        double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
        // A zero-length segment degenerates to its start point, avoiding division by zero.
        double t = l2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / l2));
        if (outT != null) outT[0] = t;
        return Math.hypot(px - (ax + dx * t), pz - (az + dz * t));
    }

    static boolean hitsSeg(ChronoBuf b, double ax, double az, double bx, double bz, double pad) {
        return Math.max(ax, bx) + pad >= b.x0 && Math.min(ax, bx) - pad < b.x0 + 16
            && Math.max(az, bz) + pad >= b.z0 && Math.min(az, bz) - pad < b.z0 + 16;
    }

    /** A railing at (x, y, z), connected toward each neighbour (north,
     *  east, south, west) where {@code on} holds. */
    static void rail(ChronoBuf b, int x, int y, int z, boolean gold, Pred on) {
        if (!b.in(x, z)) return;
        b.set(x, y, z, XM.rail(gold, on.at(x, z - 1), on.at(x + 1, z), on.at(x, z + 1), on.at(x - 1, z)));
    }

    /** Whether column (x, z) carries a railing. */
    interface Pred { boolean at(int x, int z); }

    /** A walkway from (ax, az) at height ya to (bx, bz) at height yb:
     *  a deck of half-width {@code half}, cleared above, optionally edged
     *  with railings and lamp posts. */
    static void walk(ChronoBuf b, double ax, double az, int ya,
                     double bx, double bz, int yb, double half,
                     short deck, boolean rails, boolean lamps) {
        if (!hitsSeg(b, ax, az, bx, bz, half + 2)) return;
        double len = Math.hypot(bx - ax, bz - az);
        double[] t = new double[1];
        // Rail columns: the band just outside the deck.
        Pred on = (x, z) -> {
            double d = segDist(x + 0.5, z + 0.5, ax, az, bx, bz, null);
            // A band 1.2 wide just outside the deck. Neighbours are tested against this same band,
            // so railings connect along the edge.
            return d >= half && d < half + 1.2;
        };
        for (int x = b.x0; x < b.x0 + 16; x++) for (int z = b.z0; z < b.z0 + 16; z++) {
            double d = segDist(x + 0.5, z + 0.5, ax, az, bx, bz, t);
            // Past either end, only columns within 0.8 of the endpoint are kept. This gives a
            // small rounded cap instead of a full-width square end.
            if (d >= half + 1.2 || (t[0] <= 0 || t[0] >= 1) && d > 0.8) continue;
            double hy = ya + (yb - ya) * t[0];
            // The +0.25 bias rounds the height up a quarter early. Example: hy = 10.3 gives fy =
            // 10 with fraction 0.55, so a slab is laid.
            int fy = (int) Math.floor(hy + 0.25);
            // Flat walkways never get slabs.
            boolean halfStep = hy + 0.25 - fy >= 0.5 && ya != yb;
            if (d < half) {
                b.set(x, fy, z, deck);
                b.set(x, fy - 1, z, d < 1.2 ? XM.RIB : XM.DARK);
                b.column(x, z, fy + 1, fy + 5, XM.AIR);
                if (halfStep) b.set(x, fy + 1, z, XM.SLAB);
                if (d < 1.2 && XM.h(x, z, 71L) < 0.5) b.set(x, fy - 2, z, XM.PIPES);
            } else if (rails) {
                // Edge follows the deck height; a lamp post every nine blocks, else a railing.
                b.set(x, fy, z, XM.RIB);
                // Distance along the path in blocks. s % 9 == 4 places lamps at 4, 13 and 22, so
                // none sits at the very start.
                int s = (int) Math.floor(t[0] * len);
                if (lamps && s % 9 == 4 && d < half + 0.9) {
                    b.column(x, z, fy + 1, fy + 3, XM.WALL);
                    b.set(x, fy + 4, z, XM.LAMP);
                } else rail(b, x, fy + 1 + (halfStep ? 1 : 0), z, false, on);
            }
        }
    }

    static void box(ChronoBuf b, int ax, int ay, int az, int bx, int by, int bz, short id) {
        b.box(Math.min(ax, bx), ay, Math.min(az, bz), Math.max(ax, bx), by, Math.max(az, bz), id);
    }

    /** Angle of (u, v) in radians, in [0, 2π). */
    static double ang(double u, double v) {
        double a = Math.atan2(v, u);
        // Maps atan2's (-π, π] onto [0, 2π), so (0, -1) gives 3π/2.
        return a < 0 ? a + Math.PI * 2 : a;
    }

}
