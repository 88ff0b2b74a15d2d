package com.melmelix.siege.plan;

/** The central hall: a walled, vaulted hall with a stepped lantern roof, a
 *  pillared central rotunda around a planted altar bed, a raised gallery and
 *  entry landing, stairs down from the landing, wall reliefs and a panther
 *  sculpture in the west alcove. Outside the walls lies a narrow trench band. */
public final class HallPlan {

    /** Half-extents of the footprint along x and z. */
    public static final int W = 26;
    public static final int D = 14;
    /** Interior floor level; top level of the roof. */
    public static final int FLOOR = -9;
    public static final int TOP = 21;
    /** Lowest level of the plan. */
    public static final int BOTTOM = -12;

    private HallPlan() {}

    /** Altar block. */
    public static final int[] ALTAR = {0, -5, 0};
    /** Points the generator stamps around (relative coords). */
    public static final double[] OUTSIDE       = {0.5, 1.0, D + 4.5};
    /** Where the entry landing is reached. */
    public static final double[] LANDING       = {0.5, HallPlan.FLOOR + 11.0, D - 3.5};
    public static final double[] BEFORE_ALTAR  = {0.5, -7.0, 3.5};
    public static final double[] ELDER         = {3.5, -7.0, -1.5};
    public static final double[] OFFICER       = {-2.5, HallPlan.FLOOR + 11.0, D - 2.5};

    /** Fixed so the scattered planting keeps its pattern rebuild to rebuild. */
    private static final long SEED = 19882843493L;

    public static int at(int dx, int h, int dz) {
        int ax = Math.abs(dx), az = Math.abs(dz);
        // Returns SB.NONE for anything more than three blocks beyond the walls or outside
        // BOTTOM..TOP, so callers can scan a box larger than the plan; an example box is x
        // -29..29, z -17..17.
        if (ax > W + 3 || az > D + 3 || h < BOTTOM || h > TOP) return SB.NONE;
        // Trench band profile: floor of black bricks up to one block out, a stone brick lip at h 0
        // two blocks out, a stone brick course at h 1 one block out, and air above.
        if (ax > W || az > D) {                                   // the trench band outside the walls
            if (h > 1) return (ax <= W + 2 && az <= D + 2) ? SB.AIR : SB.NONE;
            if (h == 1) return (ax <= W + 1 && az <= D + 1) ? SB.STONE_BRICKS
                    : (ax <= W + 2 && az <= D + 2) ? SB.AIR : SB.NONE;
            if (h == 0) return (ax <= W + 2 && az <= D + 2) ? SB.STONE_BRICKS : SB.NONE;
            return (ax <= W + 1 && az <= D + 1) ? SB.BLACK_BRICKS : SB.NONE; // dark floor
        }
        // Horizontal distance from the hall's centre axis, shared by the roof, ceiling, floor
        // rings and rotunda.
        double cr = Math.hypot(dx, dz);

        // stepped lantern roof with a glazed central drum
        if (h >= FLOOR+25) {
            // Each roof level above FLOOR+24 pulls in by three blocks; at h = FLOOR+25 the course
            // spans |x| <= 23 and |z| <= 11.
            final int step = 3 * (h - (FLOOR+24));                   // each level is smaller
            // The drum is checked before the course extent, so the lantern opening stays glazed,
            // with a TRIM ring, even once the courses shrink past it.
            if (cr < 3.5) return h == TOP - 1 ? SB.GLASS_PURPLE
                    : (h < TOP-1 ? (cr > 2.5 ? SB.TRIM : SB.AIR) : SB.NONE);
            // Blocks outside the current course are cleared up to TOP-1; the top level itself is
            // left unset.
            if (ax > W-step || az > D-step)
                return h <= TOP-1 ? SB.AIR : SB.NONE;  // clear outside the current course
            boolean wall = ax > W-step-3 || az > D-step-3;            // outer band of each course
            if (wall) return (h % 2 == 0) ? SB.STONE_BRICKS : SB.CHISELED_SAND;
            return cr < 4.5 ? SB.TRIM : SB.DEEP_TILES;
        }
        // Walls come after the roof check, so at FLOOR+25 and above the outer ring belongs to the
        // roof courses.
        boolean wallB = (ax == W || az == D);                          // outer walls, with the door on the +z face
        if (wallB) {
            if (h <= 0) return SB.BLACK_BRICKS;
            // the doorway, framed in sand with a gold head
            if (dz == D) {
                // The opening is five blocks wide up to h 9, with narrower sides at |x| 3 up to h
                // 7, giving a stepped head.
                if ((ax <= 2 && h >= 2 && h <= 9) || (ax == 3 && h >= 2 && h <= 7)) return SB.AIR;
                if (ax <= 4 && h >= 2 && h <= 11) return h >= 10 ? SB.GOLD : SB.CHISELED_SAND;
            }
            if (h == FLOOR + 24) return SB.TRIM;          // upper band
            if (h == FLOOR + 23) return SB.GOLD;          // gold rule just below it
            // pilasters at regular intervals
            int along = (az == D) ? ax : az;
            // Pilasters take priority over window slits and fall at along = 0, 6, 12 and so on.
            if (along % 6 == 0) return SB.CHISELED_SAND;
            // window slits between the pilasters
            if (along % 6 == 3 && h >= 5 && h <= 11) return SB.PATTERN_GLASS;
            return (h == 1) ? SB.BLACK_BRICKS : (h == FLOOR + 22 ? SB.CHISELED_BLACK : SB.STONE_BRICKS);
        }
        // interior
        if (h < FLOOR) return SB.BLACK_BRICKS;         // foundation below the floor

        // Checked before the rotunda and floor, so the ceiling level is never overwritten by
        // interior features.
        if (h == FLOOR + 24) {                                   // coffered ceiling
            if (cr < 3.5) return cr > 2.5 ? SB.GOLD : SB.AIR;   // round opening into the lantern
            return (ax % 8 == 4) && (az % 6 == 3) ? SB.OCHRE      // disc in each coffer
                : ((ax % 4 == 0) || (az % 3 == 0) ? SB.TRIM           // coffer ribs
                : SB.DEEP_TILES);                                     // coffer recess
        }

        // gallery band along the walls
        boolean shelf = (ax > W-4) || (az > D-4);
        // The landing covers |x| <= 4 and dz from D-6 (8) to the door; it feeds the stairs at dz 8
        // and 9.
        boolean plat  = (ax <= 4) && dz >= D-6;                 // the landing just inside the door

        // The rotunda goes first, so its pillars and bed win over the floor pattern, the stairs
        // and the gallery.
        int sh = rotunda(dx, h, dz, cr); if (sh != SB.NONE) return sh;
        if (h == FLOOR) {
            // The outer ring is cut off where |z| > 10, so it stays clear of the gallery band.
            if (Math.abs(cr - 9.5) < 0.5 || (Math.abs(cr - 12.5) < 0.5 && az <= D-4)) return SB.GILDED; // gilded rings around the rotunda
            if (az == 0 && ax > D-5) return SB.GOLD;       // gold line along the x axis
            return ((ax + az) % 7 == 0) ? SB.CHISELED_BLACK : SB.BLACKSTONE;
        }
        // stairs down from the landing on both sides
        if ((dz == D-6 || dz == D-5) && ax >= 5 && ax <= W-13) {
            // Worked example: at ax 5, d = 1 and the tread sits at h 0; at ax 13 (W-13) it reaches
            // h -8, one level above FLOOR.
            int d = (ax - 4); int step = 1 - d;          // descends one level per block outward from the landing
            if (h == step) return dx > 0 ? SB.STAIR_W : SB.STAIR_E;
            // Fills from the tread down to FLOOR+1; the FLOOR level itself was already returned
            // above.
            if (h < step) return SB.BLACK_BRICKS;   // solid fill under the steps
            // Air up to h 4 keeps head room under the gallery floor at h 0.
            if (h <= FLOOR + 13) return SB.AIR;     // head clearance above the steps
        }
        
        if (h <= 0) {
            if (plat) return h == 0 ? SB.CHISELED_BLACK : SB.BLACK_BRICKS; // solid landing
            // The gallery floor at h 0 covers the shelf band plus its inner edge line at x = W-4
            // or z = D-4.
            if (h == 0 && (shelf || ax == W-4 && az <= D-4 || az == D-4 && ax <= W-4)) {
                return (ax % 4 == 2) && (az % 4 == 2) ? SB.OCHRE : SB.BLACK_SLAB_TOP; // gallery floor, a dot over each pillar
            }
            // pillars carrying the gallery, left out beside the stairs
            boolean pier = ((az == D-4 && (ax % 4 == 2) && ax <= W - 4) || (ax == W-4 && (az % 4 == 2) && az <= D - 4)) && (dz != D-4 || ax > W-12);
            if (pier) return h == FLOOR+8 ? SB.GOLD : (h == FLOOR+1 ? SB.CHISELED_BLACK : SB.CHISELED_SAND);

            // The reliefs and the apse run after the pillars and before the banners, so carved
            // walls override banners at the same spot.
            int kng = kings(dx, h, dz, ax, az);
            if (kng != SB.NONE) return kng;
            int alt = apse(dx, h, dz); if (alt != SB.NONE) return alt;
            // hanging banners between the pillars
            if ((h <= FLOOR + 8 && h >= FLOOR + 4) &&
                ((az == D-4 && ax % 4 == 0 && ax >= 16 && ax <= 20 && dz < 0) ||
                (dz == -(D-4) && ax % 4 == 0 && ax <= 20) ||
                (ax == W-4 && az % 4 == 0 && az <= 8)))
                return h == FLOOR + 4 ? SB.GOLD :
                       (h == FLOOR + 8 ? SB.WOOL_BLACK : SB.WOOL_PURPLE);
            // four fire bowls, campfire or soul fire by quadrant
            if (ax == 15 && az == 6) {
                // The fire type follows the quadrant: campfires where dx and dz share a sign, soul
                // fire otherwise.
                return h == FLOOR + 1 ? SB.CHISELED_BLACK
                        : h == FLOOR + 2 ? ((dx > 0 ? 1 : 0) == (dz > 0 ? 1 : 0) ? SB.CAMPFIRE : SB.SOUL_FIRE) : SB.AIR;
            }
            // carpet runner along the west half of the x axis
            if (h == FLOOR + 1 && az == 0 && ax > 9 && ax < 22 && dx < 0) return SB.CARPET_PURPLE;
            // lanterns hanging under the gallery floor
            if (h == FLOOR+8 && shelf && (ax + az) % 5 == 0 && ax < W-1 && az < D-1) return SB.LANTERN_HANG;
            return SB.AIR;
        }
        // Everything at h 1 and above outside the shelf or landing is air, except for the light
        // points at FLOOR+12.
        if (h == 1) {                                            // gallery and landing walking surface
            if (!shelf && !plat) return SB.AIR;
            boolean border = (ax == W-3 && az <= D-3) || (az == D-3 && ax <= W-3);
            if (plat && dz == D-6) return SB.CHISELED_BLACK;      // landing edge above the stairs
            return border ? SB.GILDED : (((ax + az) % 2 == 0) ? SB.BLACKSTONE : SB.DEEP_TILES);
        }
        if (h == 2) {                                            // railing along the gallery edge
            boolean border = (ax == W-3 && az <= D-3) || (az == D-3 && ax <= W-3);
            if (border && !plat) return (ax + az) % 4 == 0 ? SB.CHISELED_SAND : SB.SAND_SLAB;
            // The landing rail leaves |x| <= 1 open over the stair head, with a chiseled post at
            // each end.
            if (plat && dz == D-6 && ax <= 4) return ax == 4 ? SB.CHISELED_SAND : (ax >= 2 ? SB.SAND_SLAB : SB.AIR);   // landing rail, open in the middle
            if (plat && ax == 4 && dz > D-5 && dz < D-3) return SB.SAND_SLAB;
        }
        if (shelf) {                                             // inner face of the gallery walls
            if (ax == W-1 || az == D-1) {
                int along = (az == D-1) ? ax : az;
                if (h == FLOOR + 21) return (along & 1) == 0 ? SB.GOLD : SB.CHISELED_BLACK;
                // The window slits and the doorway are cut through the inner gallery face to line
                // up with the outer openings.
                if ((along % 6 == 3) && h >= 5 && h <= 11 || dz == D-1 && ax <= 4) return SB.AIR;
                if (h >= 3 && h <= 10 && along % 6 == 0) return h == 6 ? SB.LANTERN : SB.AIR;
            }
            if (h == FLOOR + 23 && (ax == W-2 || az == D-2) && (ax + az) % 6 == 0)
                return SB.LANTERN_HANG;
        }
        if (h == FLOOR + 12 && rimLight(ax, az)) return SB.LIGHT_DIM;  // dim light points above the floor
        return SB.AIR;
    }

    /** Light points on a regular grid inside the gallery. */
    private static boolean rimLight(int ax, int az) {
        // Example points: (0,0), (6,5), (18,10); ax stops at 18 and az at 10.
        return ax % 6 == 0 && az % 5 == 0 && ax <= W - 8 && az <= D - 4;
    }

    /** The central rotunda: eight pillars on a ring, a gold ring with candles on
     *  top, and a planted bed around the altar. */
    private static int rotunda(int dx, int h, int dz, double cr) {
        // The rotunda claims nothing beyond radius 8.6 or above FLOOR+17, so outside that range
        // the caller's own rules apply.
        if (cr > 8.6 || h > FLOOR + 17) return SB.NONE;
        // eight pillars, each centred in its 45 degree sector at radius 7
        double a = Math.atan2(dz, dx);
        // This snaps the angle to the middle of its 45 degree sector, so every block in a sector
        // tests against the same pillar centre.
        double pa = (Math.floor(a / (Math.PI/4)) + 0.5) * (Math.PI/4);
        double px = Math.cos(pa) * 7.0, pz = Math.sin(pa) * 7.0;
        // Pillars are about 1.5 blocks across; cells with dx or dz within 0.75 of the centre
        // belong to the pillar.
        if (Math.abs(dx - px) < 0.75 && Math.abs(dz - pz) < 0.75) {
            if (h > FLOOR + 16) return SB.NONE;
            if (h == FLOOR + 1 || h == FLOOR + 15) return SB.GOLD;   // gold base and upper band

            // This rule applies only when h is 0.
            if (h == 0) return SB.GILDED;
            if (h == FLOOR + 16) return SB.TRIM;           // pillar cap
            // With FLOOR at -9, the chiseled bands fall at h -8, -4, 0 and 4; the h 0 band is
            // superseded by the gilded rule above.
            if (h > FLOOR && ((h + 20) % 4 == 0)) return SB.CHISELED_DEEP;
            return SB.POLISHED_DEEP;
        }
        if (h == FLOOR + 16 && cr > 6.4 && cr < 7.7) return SB.GOLD;    // gold ring on the pillar caps
        // candles on every other 15 degree step of the ring
        if (h == FLOOR + 17 && cr > 6.4 && cr < 7.7) return ((int) Math.round(Math.toDegrees(a) / 15.0) & 1) == 0 ? SB.PURPLE_CANDLES : SB.NONE;
        // Below FLOOR+5 the bed and its rim are drawn; above it nothing but pillars, the ring and
        // candles.
        if (h > FLOOR+5) return SB.NONE;
        if (cr < 5.6) {
            // paths along both axes stay clear of planting
            boolean axis = Math.abs(dx) < 1 || Math.abs(dz) < 1;
            if (h == FLOOR) return SB.BLACK_BRICKS;
            if (h == FLOOR + 1) return cr < 1.5 ? SB.CHISELED_BLACK
                    : (axis || cr > 4.9 ? (cr > 4.9 ? SB.CHISELED_SAND : SB.CALCITE) : SB.MOSS);
            if (h == FLOOR + 2) {
                if (dx == 0 && dz == 0) return SB.GOLD;             // gold centre stone
                if (cr < 1.5) return SB.PURPLE_CANDLES;             // candles round the centre
                if (!axis && cr <= 4.9) {                                      // scattered planting on the moss
                    // A fixed seed gives a deterministic hash per column; about 62% of cells get
                    // herbs, 12% moss carpet, 6% azalea and 20% stay bare.
                    double r = SB.hash(dx, dz, SEED);
                    return r < 0.62 ? SB.HERB
                            : r < 0.74 ? SB.MOSS_CARPET
                            : r < 0.80 ? SB.AZALEA : SB.NONE;
                }
                return SB.NONE;
            }
            if (dx == 0 && dz == 0) return h == FLOOR + 3 ? SB.MOSS
                    : h == FLOOR + 4 ? SB.HERB : SB.NONE;
        } else if (h == FLOOR + 1 && cr < 6.4) {
            return SB.SAND_SLAB; // rim around the bed
        }
        return SB.NONE;
    }

    /** Wall reliefs along the long walls: pedestals with busts and candles
     *  between carved panels, left out near the door on the +z side. */
    private static int kings(int dx, int h, int dz, int ax, int az) {
        // Reliefs sit only on the long walls (|z| >= D-3) within |x| <= 22; on the +z side they
        // stop within |x| <= 14 to keep clear of the door and stairs.
        if (az < D - 3 || ax > D+8) return SB.NONE;
        boolean past = dz > 0;
        if (past && ax <= D) return SB.NONE;
        int k = h - FLOOR;
        // pedestal with bust
        if (ax % 6 == 3) {
            // Pedestals fall at |x| 3, 9, 15 and 21, halfway between the pilasters.
            if (az == D-1) return k == 1 ? SB.CHISELED_BLACK :
                (k == 2 || k == 3 ? SB.CHISELED_SAND :
                (k == 4 ? SB.CUT_SANDSTONE :
                (k == 5 ? SB.CHISELED_RED :
                (k == 6 ? SB.RAW_GOLD : SB.NONE))));
            if (az == D-2 && k == 1) return SB.CANDLES; // candles at the foot of the pedestal
            if (az == D-2 && k == 4) return SB.NONE;
        }
        // carved panel between the pedestals
        if (az == D-1 && ax % 6 == 0 && k >= 1 && k <= 7)
            return k == 4 ? SB.GILDED : SB.CHISELED_DEEP;
        return SB.NONE;
    }

    /** The end walls' rose windows and the panther on its plinth in the west
     *  alcove. */
    private static int apse(int dx, int h, int dz) {
        int k = h - FLOOR;
        // west end: round window of glass and pearl rings in a dark wall
        if (dx == -W+1 && Math.abs(dz) <= D-5 && k >= 1 && k <= 8) {
            // The window centre is at k = 5; the rings alternate glass and pearl with each whole
            // unit of radius.
            double gr = Math.hypot(dz, k - 5);
            return gr < 4.6 ? ((int) gr % 2 == 0 ? SB.GLASS_PURPLE : SB.PEARL) : SB.CHISELED_BLACK;

        }
        // east end: gold centre with two raw gold rings in a dark wall
        if (dx == W-1 && Math.abs(dz) <= D-5 && k >= 1 && k <= 8) {
            double r = Math.hypot(dz, k - 4.5);
            return r < 1.3 ? SB.GOLD
                    : !(Math.abs(r - 2.8) < 0.5) && !(Math.abs(r - 4.4) < 0.45) ? SB.CHISELED_BLACK : SB.RAW_GOLD;
        }
        // the alcove (dx = -24 .. -15)
        if (dx >= -W+2 && dx <= -W+11 && Math.abs(dz) <= 3) {
            // lx = dx + 20, so the alcove's lx range is -4..5, which fits the tail at -6 only
            // partly.
            int lx = dx + (W - 6);      // local x, centred at dx = -20
            int lz = dz;
            if (k == 1) {
                return Math.abs(lz) <= 3 ? SB.CHISELED_BLACK : SB.NONE;
            }
            // panther standing on the plinth
            return panther(lx, k-2, lz);
        }
        return SB.NONE;
    }
    /** The panther sculpture in local coordinates: body, legs, head with gold
     *  eyes, ears and tail, all in blackstone. */
    static int panther(int lx, int ly, int lz) {
        // ly < 0 is below the plinth; the caller passes k-2, so the figure starts one level above
        // the plinth top.
        if (ly < 0) return SB.NONE;
        // Body: ellipsoid centred at (0,2.2,0)
        double bx = lx / 3.6, bz = lz / 1.5, by = (ly - 2.2) / 1.4;
        if (bx * bx + bz * bz + by * by <= 1.0) return SB.BLACKSTONE;
        // Legs at x = ±2, z = ±1
        if (lx == -2 || lx == 2) {
            if (Math.abs(lz) != 1 || ly > 1) return SB.NONE;
            return SB.BLACKSTONE;
        }
        // Head: ellipsoid around (3.8,3.6,0), gold eyes at (5,4,±1)
        double hx = lx - 3.8, hz = lz, hy = ly - 3.6;
        boolean eye = lx == 5 && Math.abs(lz) == 1 && ly == 4;
        if (eye || hx * hx+ hz * hz * 1.2 + hy * hy <= 2.4) return eye
            ? SB.GOLD :SB.BLACKSTONE;
        // Ears at (3,5,±1)
        if (ly == 5 && lx == 3) {
            if (Math.abs(lz) != 1) return SB.NONE;
            return SB.BLACKSTONE;
        }
        // Tail: rises one block per block from x = -4 to -6
        if (lz == 0 && lx <= -4 && lx >= -6) {
            // Example: at lx = -4 the tail is at ly 2, and at lx = -6 it is at ly 4.
            int ty = 2 + ( -4 - lx);
            if (ly == ty) return SB.BLACKSTONE;
        } return SB.NONE;
    }
}
