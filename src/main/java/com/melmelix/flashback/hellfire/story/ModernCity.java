package com.melmelix.flashback.hellfire.story;

/**
 * The modern city of the VX release: avenues and cross streets, with the
 * blocks between them cut into building lots.
 *
 * <p>{@link #at} is a pure function of the block position. The shape comes from
 * seeded hashing, so it needs no stored table and is the same on every run.</p>
 */
public final class ModernCity {

    private ModernCity() {
    }

    /** Half-width in X of the inner area that lies outside the city. */
    public static final int IN_X = 113;

    /** Half-width in Z of the inner area that lies outside the city. */
    public static final int IN_Z = 233;

    /** Street-centre offsets from the map centre. */
    static final int[] AVE = {-262, -190, -120, 120, 190, 262};
    static final int[] CROSS = {-240, -160, -80, 0, 80, 160, 240};

    /** Half the street width. */
    static final int HALF = 7;

    /**
     * @return whether a column lies in the city, outside the inner area.
     */
    public static boolean in(int x, int z) {
        return Math.abs(x) >= IN_X || Math.abs(z) >= IN_Z;
    }

    /**
     * Returns the block id for a position. Below 63 the ground is fixed: 73 at y 62 and 4 deeper.
     * Streets win over lots wherever a column lies within HALF of a street centre.
     */
    public static int at(int x, int y, int z) {
        if (y < 63) return y == 62 ? 73 : 4;

        int ax = aveOff(x);      // signed distance to the nearest avenue centre, in X
        int cz = crossOff(x, z); // same, in Z
        boolean onAve = Math.abs(ax) <= HALF;
        boolean onCross = Math.abs(cz) <= HALF;

        if (!onAve && !onCross) return block(x, y, z);
        return street(x, y, z, ax, cz, onAve, onCross);
    }

    /** Signed X distance to the nearest avenue centre. */
    static int aveOff(int x) {
        // The start value 9999 is larger than any real distance, so the first street always
        // replaces it. Example: x = 100 gives 100 - 120 = -20.
        int best = 9999;
        for (int a : AVE) if (Math.abs(x - a) < Math.abs(best)) best = (x - a);
        return best;
    }

    /** Signed Z distance to the nearest cross street; the inner cross streets
     *  only count where |x| is at least 120. */
    static int crossOff(int x, int z) {
        int best = 9999;
        for (int c : CROSS) {
            boolean outer = Math.abs(c) == 240;
            // The inner cross streets only count outside the avenue span. Example: at x = 0, z =
            // 10 only ±240 count, so the result is 10 - 240 = -230.
            if (outer || Math.abs(x) >= 120) {
                if (Math.abs(z - c) < Math.abs(best)) best = (z - c);
            }
        }
        return best;
    }

    // -- streets ---------------------------------------------------------------

    private static int street(int x, int y, int z, int ax, int cz, boolean onAve, boolean onCross) {
        boolean junction = onAve && onCross;
        int off = onAve ? ax : cz; // signed across-the-street distance
        int along = onAve ? z : x; // position along it
        int a = Math.abs(off);

        if (y == 63) { // the street surface
            // The two outer rows of a street, 6 and 7 off centre, are its edge rather than lane.
            // Junctions skip this so the crosswalks can be drawn there.
            if (a >= 6 && !junction) return a == 6 ? 266 : 79;
            if (junction) {
                // Crosswalk stripes where either street's edge runs through the junction.
                int o2 = onAve ? cz : ax;
                if (Math.abs(o2) >= 6 && Math.abs(o2) <= 7 || (a >= 6 && a <= 7))
                    return (Math.floorMod(onAve ? x : z, 2) == 0) ? 267 : 77;
                return 77;
            }
            if (a == 0) return 78; // the centre line
            if (a == 3 && Math.floorMod(along, 6) < 3) return 245;
            return 77;
        }

        // Street furniture above the surface: lamp posts and trees at the edges,
        // parked cars in the outer lanes.
        if (junction) { // nothing stands in a junction
            return 0;
        }
        int iy = y - 63;
        // Lamps stand every 18 blocks along the street. The +9 on the positive side staggers them
        // against the opposite side.
        if (a == HALF && Math.floorMod(along + (off > 0 ? 9 : 0), 18) == 0) {
            if (iy <= 7) return 80;                  // the pole
            if (iy == 8) return 82;                  // and its head
        }
        if (a == 6 && Math.floorMod(along + (off > 0 ? 9 : 0), 18) == 0 && iy == 8) {
            return 81;                               // the lamp, one step in
        }
        // Trees at the street edge, halfway between the lamps.
        if (a == 7 && Math.floorMod(along + (off > 0 ? 9 : 0), 18) == 9) {
            if (iy <= 3) return 233;
            if (iy <= 5) return 234;
        }
        // The leaf blocks that widen the crown beside the trunk.
        if ((a == 6 && Math.floorMod(along + (off > 0 ? 9 : 0), 18) == 9 && (iy == 4 || iy == 5))
                || (a == 7 && Math.abs(Math.floorMod(along + (off > 0 ? 9 : 0), 18) - 9) == 1 && iy == 4)) {
            return 234;
        }

        // Parked cars in stalls of six along the outer lanes; some stalls stay empty.
        if (a == 5 && iy <= 2) {
            int slot = Math.floorDiv(along, 6);
            int h = StoryPlan.hash(slot * 5 + (off > 0 ? 1 : 0), onAve ? 31 : 37);
            int u = Math.floorMod(along, 6);
            // The low two hash bits leave about one stall in four empty. A car fills u 1..4 of its
            // six-block stall. Layer 1 picks one of eight colours; layer 2 is only the middle two
            // blocks.
            if ((h & 3) != 0 && u >= 1 && u <= 4) {
                int colour = (h >>> 4) & 7;
                if (iy == 1) return 110 + colour;
                return (u == 2 || u == 3) ? 84 : 0;
            }
        }
        return 0;
    }

    // -- the blocks between the streets ------------------------------------------

    /** One lot of a city block: its bounds and its procedural form. */
    record Lot(int x0, int x1, int z0, int z1, int floors, int style, int seed) { }

    /**
     * The block between the streets is cut into a few lots, and the lot containing
     * a position is returned, or {@code null} in the gap between two lots or
     * outside any block.
     */
    static Lot lot(int x, int z) {
        // Find the block's bounds from the nearest street edges on each side.
        int bx0 = -9999, bx1 = 9999, bz0 = -9999, bz1 = 9999;
        for (int a : AVE) {
            // The block starts one past the edge of the nearest avenue below x. Example: x = 150
            // gives bx0 = 128 and bx1 = 182.
            if (a + HALF < x && a + HALF + 1 > bx0) bx0 = a + HALF + 1;
            if (a - HALF > x && a - HALF - 1 < bx1) bx1 = a - HALF - 1;
        }
        for (int c : CROSS) {
            boolean outer = Math.abs(c) == 240;
            if (outer || Math.abs(x) >= 120) {
                if (c + HALF < z && c + HALF + 1 > bz0) bz0 = c + HALF + 1;
                if (c - HALF > z && c - HALF - 1 < bz1) bz1 = c - HALF - 1;
            }
        }
        // Within the inner X strip, keep lots inside that strip.
        if (Math.abs(x) < IN_X && Math.abs(z) >= IN_Z) { bx0 = Math.max(bx0, -(IN_X - 1)); bx1 = Math.min(bx1, IN_X - 1); }
        // These clamps bound the city, so the 9999 start values never leak out as block bounds.
        bx0 = Math.max(bx0, -298); bx1 = Math.min(bx1, 298);
        bz0 = Math.max(bz0, -274); bz1 = Math.min(bz1, 274);
        if (x < bx0 || x > bx1 || z < bz0 || z > bz1) return null;

        // Cut the block into lots along its longer axis. Lot boundaries are
        // deterministic from the block, so cost is one hash walk either way.
        boolean alongZ = (bz1 - bz0) >= (bx1 - bx0);
        int s0 = alongZ ? bz0 : bx0, s1 = alongZ ? bz1 : bx1;
        int v = alongZ ? z : x;               // position along the cut axis
        int a = s0, k = 0;                    // lot start, cut counter
        while (a <= s1) {
            int h = StoryPlan.hash(a * 3 + (alongZ ? 1 : 2), (alongZ ? bx0 : bz0) * 7);
            // h & 11 can only be 0-3 or 8-11, so lot lengths are 14-17 or 22-25.
            int len = 14 + (h & 11);          // lots run 14..25
            int b = Math.min(s1, a + len - 1);
            // A remainder under 12 is merged into this lot, so the last lot is never a sliver.
            if (s1 - b < 12) b = s1;          // don't leave a sliver
            if (v >= a && v <= b) {
                // The last two blocks before each cut are a gap with no lot. The final lot has no
                // gap.
                if (v > b - 2 && b != s1) return null; // inside the gap between lots
                b = (b == s1) ? b : b - 2;             // leave the gap before the cut
                int[] box = alongZ ? new int[] {bx0, bx1, a, b} : new int[] {a, b, bz0, bz1};
                int seed = StoryPlan.hash(a * 13 + 5, (alongZ ? bx0 : bz0) * 17 + k);
                // Buildings get taller toward the map edge.
                double far = Math.max(Math.abs(x) / 300.0, Math.abs(z) / 276.0);
                int base = far < 0.62 ? 3 : far < 0.85 ? 6 : 9;
                // Gives base plus 0..10 floors, capped at 16. Example: base 6 with seed bits 5 and
                // 2 gives 13.
                int floors = base + (seed & 7) + ((seed >>> 3) & 3);
                floors = (floors > 16) ? 16 : floors;
                // seed >>> 6 is non-negative, so the style is always 0..3.
                return new Lot(box[0], box[1], box[2], box[3], floors, ((seed >>> 6) % 4), seed);
            }
            a = b + 1; k++;
        }
        return null;
    }

    private static int block(int x, int y, int z) {
        Lot l = lot(x, z);
        if (y == 63) return (l == null) ? 75 : 204;
        if (l == null) {
            // Open ground: an occasional single block on the surface.
            int h = StoryPlan.hash(x * 5, z * 7);
            if (y == 64 && (h & 0x3f) == 5) return 263;
            return 0;
        }
        int iy = y - 63;
        // Each floor is four blocks tall over the ground layer. Example: 3 floors put the roof at
        // iy 13.
        int top = 1 + l.floors * 4;
        int dx = Math.min(x - l.x0, l.x1 - x), dz = Math.min(z - l.z0, l.z1 - z);
        // d is the distance in from the nearest lot edge. 0 is the facade and 1 the ring just
        // inside it.
        int d = Math.min(dx, dz);
        boolean corner = dx == 0 && dz == 0;

        if (iy > top + 6) return 0;
        if (iy > top) return roof(l, x, z, iy - top, d);
        if (iy == top) return d == 0 ? 181 : 85; // roof edge / roof slab

        // --- exterior skin: only the outer two rings are drawn ---------------
        if (d >= 2) return 0; // inside: air
        if (d == 1) return 260; // the inner ring behind the facade
        boolean bayEdge = (dx == 0);          // on an X-facing wall the bays run along Z
        int u = bayEdge ? z : x;              // position along the wall
        int h = StoryPlan.hash(x * 31 + iy, z * 17 + l.seed);
        if (iy <= 5) {
            if (iy == 5) { // a band over the ground floor, its material picked per lot
                int[] bands = {257, 258, 259, 16, 17};
                // The unsigned shift keeps the index non-negative for any seed.
                int b = bands[(l.seed >>> 9) % bands.length];
                return (Math.floorMod(u, 3) == 1 && (h & 1) == 0) ? 185 : b;
            }
            // ground floor: posts at the corners and every seventh block
            boolean post = corner || (Math.floorMod(u, 7) == 0);
            return post ? 181 : (iy == 1) ? 184 : ((l.seed >>> 4) & 1) == 0 ? 91 : 185;
        }
        // iy is at least 6 here, so fy is 0..3, and fy 0 is the floor line at iy 6, 10, 14 and so
        // on.
        int fy = (iy - 6) % 4;
        // Lots with 9 or more floors light 3 windows in 8; lower lots light 2 in 8.
        boolean lit = (h & 7) < (far(l) ? 3 : 2);
        int litBlock = (h & 8) == 0 ? 185 : 88; // lit windows
        switch (l.style) {
            case 0 -> { // piers every fourth block and floor lines
                boolean pier = corner || (Math.floorMod(u, 4) == 0);
                if (pier) return 181;
                if (fy == 0) return 261;
                return lit ? litBlock : ((l.seed >>> 11) & 1) == 0 ? 254 : 256;
            }
            case 1 -> { // columns every third block and floor lines
                boolean fold = corner || (Math.floorMod(u, 3) == 0);
                return fold ? 182 : (fy == 0) ? 182 : lit ? litBlock : 255;
            }
            case 2 -> { // corner columns and a dotted floor line
                if (corner) return 186;
                boolean line = (fy == 0 && Math.floorMod(u, 2) == 0);
                return line ? 184 : lit ? litBlock : 255;
            }
            default -> { // corner columns and floor lines alternating in material
                return corner ? 181 : (fy == 0) ? ((iy / 4) & 1) == 0 ? 261 : 184 : lit ? litBlock : 256;
            }
        }
    }

    private static boolean far(Lot l) { return l.floors >= 9; }

    private static int roof(Lot l, int x, int z, int ry, int d) {
        // ry counts up from the roof; roof structures reach at most six blocks above it.
        if (ry == 1 && d == 0) return 184; // the parapet
        int cx = (l.x0 + l.x1) / 2, cz = (l.z0 + l.z1) / 2;
        // A spire on tall lots, and a small rooftop structure near the middle.
        if (l.floors >= 11 && x == cx && z == cz) {
            if (ry <= 5) return 181;
            return ry == 6 ? 268 : 0;
        }
        if (ry <= 2 && Math.abs(x - cx) <= 1 && Math.abs(z - cz + 3) <= 1 && d >= 2) return 262;
        // Sign strips on the outward-facing edge of low lots in the first row.
        boolean firstRow = Math.max(Math.abs(cx) - 120, Math.abs(cz) - 240) < 80 && l.floors <= 9;
        if (firstRow && ry >= 2 && ry <= 5) {
            boolean faceX = Math.abs(cx) >= IN_X && (Math.abs(cx) - IN_X) > (Math.abs(cz) - IN_Z);
            int edge = faceX ? ((cx > 0) ? l.x0 + 1 : l.x1 - 1) : ((cz > 0) ? l.z0 + 1 : l.z1 - 1);
            int run = faceX ? z : x; // along the edge
            int lo = faceX ? l.z0 + 2 : l.x0 + 2, hi = faceX ? l.z1 - 2 : l.x1 - 2;
            if ((faceX ? x : z) == edge && run >= lo && run <= hi) {
                if (ry == 2) return 181;
                int h = StoryPlan.hash(run, ry * 11 + l.seed);
                int[] bg = {257, 258, 259};
                int b = bg[(l.seed >>> 13) % 3];
                return (h & 3) == 0 ? 185 : (h & 7) == 1 ? 187 : b;
            }
        }

        return 0;
    }
}
