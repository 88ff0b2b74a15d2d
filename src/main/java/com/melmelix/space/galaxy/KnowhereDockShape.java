package com.melmelix.space.galaxy;

/**
 * The landing deck at KNOWHERE: a round pad, a walkway run out from it, and two
 * girders under it.
 *
 * <p>Everything here is a pure function of world position.
 */
public final class KnowhereDockShape {
    private KnowhereDockShape() {}

    // The deck: centre, top level and radius.
    public static final double CX = 74.5, CZ = -108.5;
    public static final int Y = 124;            // deck skin
    public static final double R = 21.0;

    // The walkway footprint, inclusive.
    static final int WALK_X0 = 37, WALK_X1 = 56, WALK_Z0 = -106, WALK_Z1 = -101;

    // Two girders under the deck. Seg = {x0,y0,z0, x1,y1,z1}.
    private static final double[][] STRUTS = {
        {  62, 121,  -96,   44, 110, -70},
        {  66, 121, -120,   46, 106, -76},
    };

    /** Loose bounding box {x0, y0, z0, x1, y1, z1}, so a caller can reject most of
     *  a chunk cheaply. */
    public static final int[] BOUNDS = {
        37, Y - 20, (int) Math.floor(CZ - R) - 1,
        (int) Math.ceil(CX + R) + 1, Y + 2, -66
    };

    /** True where a girder shows outside the deck disc and off the walkway. */
    public static boolean strutAt(int x, int y, int z) {
        // The same disc test as in at(), so a girder never counts where the pad would be drawn;
        // dx, dz measure from the block centre.
        double dx = x + 0.5 - CX, dz = z + 0.5 - CZ;
        return dx * dx + dz * dz > R * R && walk(x, y, z) == 0 && strut(x, y, z) != 0;
    }

    /** The block at world (x, y, z) for this deck, 0 for air. */
    public static byte at(int x, int y, int z) {
        // Anything outside BOUNDS is air before any trigonometry; BOUNDS must stay a superset of
        // the disc, walkway and girders or parts get clipped.
        if (x < BOUNDS[0] || x > BOUNDS[3] || y < BOUNDS[1] || y > BOUNDS[4]
                || z < BOUNDS[2] || z > BOUNDS[5]) return 0;
        double dx = x + 0.5 - CX, dz = z + 0.5 - CZ;
        double r = Math.sqrt(dx * dx + dz * dz);

        // The disc takes priority over the walkway and the girders.
        if (r <= R) return pad(x, y, z, dx, dz, r);

        byte w = walk(x, y, z);
        if (w != 0) return w;

        return strut(x, y, z);
    }

    // ---- deck ----

    /** The deck disc: the marked top skin at y == {@link #Y}, and the stepped
     *  underside below it. Air above the skin. */
    private static byte pad(int x, int y, int z, double dx, double dz, double r) {
        double a = Math.atan2(dz, dx);
        // Negative k means above the skin, which stays air.
        int k = Y - y;                              // 0 at the skin, 1.. under it
        if (k < 0) return 0;
        if (k == 0) {
            // Rim band: 32 alternating wedges.
            if (r > 19.5) {
                // Shifting atan2 from [-PI, PI] to [0, 2PI] maps the angle onto wedges 0..31; at
                // exactly a = PI the result is 32, which is even like wedge 0, so the colours
                // still alternate.
                int seg = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * 32);
                return (seg % 2 == 0) ? (byte) 37 : (byte) 20;
            }
            if (r > 18.5) {
                // Inner rim ring with a tick in the middle of each of 24 wedges.
                double s = Math.PI / 12;
                // The double modulo keeps nd in [0, s) even if the first remainder comes out
                // negative.
                double nd = ((a + Math.PI) % s + s) % s;
                double off = Math.abs(nd - s / 2);          // 0 mid-wedge, s/2 at a boundary
                // off * r turns the angle from mid-wedge into an arc length, so each tick is about
                // 1.5 blocks wide at any radius.
                return off * r < 0.75 ? (byte) 14 : (byte) 30;
            }
            if (r > 13.0 && r < 13.9) return 44;
            if (r > 6.0 && r < 7.0) return 37;
            if (r < 1.6) return 14;
            if (r < 3.0) return 29;
            // cross along the centre axes, outside the inner ring
            if ((Math.abs((x + 0.5) - CX) < 0.6 || Math.abs((z + 0.5) - CZ) < 0.6)
                    && r > 7.0) return 44;
            // alternating quadrants
            boolean left = dx > 0;
            boolean odd = dz > 0;
            return (left == odd) ? (byte) 36 : (byte) 97;
        }
        // Underside: a cone narrowing 2.6 blocks per layer, seven layers deep,
        // hollow except for the first and last layers.
        double rim = 20.0 - k * 2.6;
        if (k <= 7 && r <= rim + 1.0) {
            if (k == 1) return r > rim ? (byte) 30 : (byte) 29;
            if (r > rim) {                          // the flank
                double s = Math.PI / 6;             // 12 facets
                double nd = ((a + Math.PI) % s + s) % s;
                double off = Math.abs(nd - s / 2);
                // Ribs use the same arc-length test as the rim ticks, with 12 facets instead of
                // 24.
                return (k == 3 && off * r < 0.8)    // ribs on the third layer
                        ? (byte) 12 : (byte) 30;
            }
            // The bottom layer is filled across; layers 2 to 6 are air inside the rim.
            if (k == 7) return 29;
            return 0;
        }
        return 0;
    }

    // ---- walkway ----

    /** The walkway: plank floor with marked edges at {@link #Y}, a layer above it,
     *  and an underside at Y - 1 with gaps between the supports. */
    private static byte walk(int x, int y, int z) {
        if (x < WALK_X0 || x > WALK_X1 || z < WALK_Z0 || z > WALK_Z1) return 0;
        boolean edge = z == WALK_Z0 || z == WALK_Z1;
        if (y == Y) {
            // Every fourth column of the edge rows gets a marker block; floorMod keeps the pattern
            // even for negative x.
            if (edge) return (Math.floorMod(x, 4) == 0 ? (byte) 14 : (byte) 37);
            return 36;
        }
        // The edge rows above the floor take one block and the middle another.
        if (y == Y + 1) return edge ? (byte) 47 : (byte) 1;
        // underside: the edges and every fifth column are solid
        if (y == Y - 1) return (!edge && Math.floorMod(x, 5) != 0) ? (byte) 0
                : (byte) 30;
        return 0;
    }

    // ---- girders ----

    private static byte strut(int x, int y, int z) {
        for (double[] s : STRUTS) {
            // Girders are capsules of radius 1.4 around each segment, measured from block centres;
            // the first segment within range wins.
            if (capsule(x + .5, y + .5, z + .5, s) < 1.4)
                return (Math.floorMod(y, 6) == 0) ? (byte) 12
                        : (byte) 29;
        }
        return 0;
    }

    /** Distance from (x, y, z) to the segment s. */
    private static double capsule(double x, double y, double z, double[] s) {
        double vx = s[3] - s[0], vy = s[4] - s[1], vz = s[5] - s[2];
        double wx = x - s[0], wy = y - s[1], wz = z - s[2];
        // t is clamped to [0, 1] so the nearest point stays on the segment and never runs past its
        // ends.
        double t = Math.max(0.0, Math.min(1.0, (wx * vx + wy * vy + wz * vz)
                / (vx * vx + vy * vy + vz * vz)));
        double px = wx - vx * t, py = wy - vy * t, pz = wz - vz * t;
        return Math.sqrt(px * px + py * py + pz * pz);
    }

    /** Breathable air around the deck and the walkway, within a height band over
     *  the deck. */
    public static boolean breathable(double x, double y, double z) {
        // Takes continuous positions, so the band from two below to fourteen above the deck
        // applies to entities, not blocks.
        if (y < Y - 2 || y > Y + 14) return false;
        double dx = x - CX, dz = z - CZ;
        if (dx * dx + dz * dz <= (R + 2) * (R + 2)) return true;
        // The walkway box is one block wider than WALK_X and WALK_Z on the far side and runs two
        // more blocks to -99.
        return x >= 37.0 && x <= 57.0 && z >= -107.0 && z <= -99.0;
    }
}
