package com.melmelix.world.wakanda.region.gen;

/**
 * 3D shape helpers. Every helper writes through Out only.
 */
public final class B {
    private B() {}

    public static final Blk AIR = Blk.of("air");
    public static final Blk WATER = Blk.of("water");

    /**
     * Corners may be given in any order; each axis is normalised so the loops run low to high and
     * include both ends.
     */
    public static void fill(Out o, int x0, int y0, int z0, int x1, int y1, int z1, Blk b) {
        int ax = Math.min(x0, x1), bx = Math.max(x0, x1);
        int ay = Math.min(y0, y1), by = Math.max(y0, y1);
        int az = Math.min(z0, z1), bz = Math.max(z0, z1);
        for (int x = ax; x <= bx; x++)
            for (int z = az; z <= bz; z++)
                for (int y = ay; y <= by; y++)
                    o.set(x, y, z, b);
    }

    /**
     * Only the four vertical sides are written; no floor or roof, and corner columns are set
     * twice.
     */
    public static void walls(Out o, int x0, int y0, int z0, int x1, int y1, int z1, Blk b) {
        fill(o, x0, y0, z0, x1, y1, z0, b);
        fill(o, x0, y0, z1, x1, y1, z1, b);
        fill(o, x0, y0, z0, x0, y1, z1, b);
        fill(o, x1, y0, z0, x1, y1, z1, b);
    }

    public static boolean inDisc(int dx, int dz, double r) {
        // The r * 0.8 slack rounds the disc outward, so r = 2 accepts dx*dx + dz*dz up to 5.6,
        // which takes in (2, 1) and gives fuller edges than a plain r * r test.
        return dx * dx + dz * dz <= r * r + r * 0.8;
    }

    public static void disc(Out o, int cx, int y, int cz, double r, Blk b) {
        int ir = (int) Math.ceil(r);
        for (int dx = -ir; dx <= ir; dx++)
            for (int dz = -ir; dz <= ir; dz++)
                if (inDisc(dx, dz, r)) o.set(cx + dx, y, cz + dz, b);
    }

    /**
     * A cell is on the ring when it is inside the disc and at least one of its four side
     * neighbours is not, giving a one-block-wide outline with no diagonal gaps.
     */
    public static boolean onRing(int dx, int dz, double r) {
        if (!inDisc(dx, dz, r)) return false;
        return !inDisc(dx + 1, dz, r) || !inDisc(dx - 1, dz, r)
                || !inDisc(dx, dz + 1, r) || !inDisc(dx, dz - 1, r);
    }

    public static void ring(Out o, int cx, int y, int cz, double r, Blk b) {
        int ir = (int) Math.ceil(r);
        for (int dx = -ir; dx <= ir; dx++)
            for (int dz = -ir; dz <= ir; dz++)
                if (onRing(dx, dz, r)) o.set(cx + dx, y, cz + dz, b);
    }

    /** Hollow cone: each layer is a band whose radius shrinks toward a tip block at y + h. */
    public static void cone(Out o, int cx, int y, int cz, double r0, int h, Blk b) {
        for (int k = 0; k < h; k++) {
            // The outer radius falls linearly from r0 at k = 0 toward zero; with r0 = 6 and h = 3
            // the layers use 6, 4 and 2.
            double r = r0 * (1.0 - (double) k / h);
            // The inner cut uses the next layer's radius less 0.6, so each band overlaps the layer
            // above and the wall stays closed; a negative rIn means the layer is solid.
            double rIn = r0 * (1.0 - (double) (k + 1) / h) - 0.6;
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++)
                    if (inDisc(dx, dz, r) && (rIn < 0 || !inDisc(dx, dz, rIn)))
                        o.set(cx + dx, y + k, cz + dz, b);
        }
        // The loop stops below y + h, so the tip is placed on its own.
        o.set(cx, y + h, cz, b);
    }

    /** Vertical column from y down to the ground height, at most depth blocks below y (foundation). */
    public static void down(Out o, Ground g, int x, int y, int z, int depth, Blk b) {
        int h = g.height(x, z);
        // Stops at whichever is higher, the ground or depth below y; if the ground is above y only
        // the block at y is set.
        for (int yy = y; yy >= Math.max(h, y - depth); yy--)
            o.set(x, yy, z, b);
    }

    /**
     * Pad a rectangle at level y: top block at y, fill down to the ground (at most 24 below),
     * and air above up to y + clear or the ground height (at most 40 above).
     */
    public static void pad(Out o, Ground g, int x0, int z0, int x1, int z1, int y, Blk top, Blk fill, int clear) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int h = g.height(x, z);
                o.set(x, y, z, top);
                // Fill stops at the ground height h, which is left as is, and never goes more than
                // 24 below y.
                for (int yy = y - 1; yy > h - 1 && yy >= y - 24; yy--) o.set(x, yy, z, fill);
                // Air is cleared up to the ground when it rises above y + clear, so buried pads
                // get opened out, but never higher than 40 above y.
                for (int yy = y + 1; yy <= Math.max(h, y + clear) && yy <= y + 40; yy++) o.set(x, yy, z, AIR);
            }
        }
    }

    public static void clear(Out o, int x0, int y0, int z0, int x1, int y1, int z1) {
        fill(o, x0, y0, z0, x1, y1, z1, AIR);
    }

    /** Rotate a footprint-local offset by dir (0..3 = N,E,S,W quarter turns). */
    public static int rx(int dir, int u, int v) {
        // Masking with 3 maps any int, negatives included, into 0..3; the default label can never
        // be reached.
        switch (dir & 3) {
            default:
            // Direction 0 maps local v to -z, which matches north as -z in Blk.dx and Blk.dz.
            case 0: return u;
            case 1: return v;
            case 2: return -u;
            case 3: return -v;
        }
    }

    public static int rz(int dir, int u, int v) {
        switch (dir & 3) {
            default:
            case 0: return -v;
            case 1: return u;
            case 2: return v;
            case 3: return -u;
        }
    }
}
