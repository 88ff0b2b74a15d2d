/*
 * Describes a gold palace cell by cell. Shared constants fix the floor level, the great hall, the
 * atrium drum with its spiral stair, and four side halls. Each nested Piece subclass answers at(x,
 * y, z) with a material, or null, for cells inside its box. Carve opens the rooms, passages and
 * corridors as air, while Furnish rebuilds floors, walls and furniture by trying the hall, then
 * the atrium, then each room footprint in turn; HallVault, Spire and GrandStairs add the hall's
 * gold shell, the spires and a two-flight stair. The openings that passage describes recur in
 * Carve's air volumes, in Furnish's passage floors and in timber's wall frames and banner gaps, so
 * a change to one must be matched in the others.
 */
package com.melmelix.world.asgard.gen;

/**
 * Has only static members and nested Piece classes; the private constructor further down stops
 * instances being made.
 */
public final class PalacePieces {

    /** World y of the palace's main floor level. */
    public static final int BASE = 115;
    static final int P = 2;
    /** Great hall half-width and z extent. */
    static final int HALL_HX = 24;
    /**
     * z of the end wall behind the throne: throneHall draws the rose windows only at z == -44,
     * while hallShell and HallVault reach three blocks further back, to -47.
     */
    static final int HALL_Z0 = -44;
    static final int HALL_Z1 = 208;
    /** Throne seat height. */
    public static final int SEAT_Y = BASE + 3;
    public static final int SEAT_Z = -37;
    public static final int KNIGHT_X = 5;
    /**
     * Nine z positions spaced 24 apart, from -12 to 180, all within the nave's z span.
     */
    public static final int[] KNIGHT_Z = {-12, 12, 36, 60, 84, 108, 132, 156, 180};
    /** ATRIUM CHAMBER: centre z (x = 0). */
    static final int ATRIUM_Z = -72;
    /**
     * Squared radius of the atrium cylinder, compared with x² + az² in Carve; its root, about
     * 22.9, is the ATRIUM_R used in the distance tests of stairAt and atrium.
     */
    static final int ATRIUM_R2 = 524;
    static final double ATRIUM_R = Math.sqrt(ATRIUM_R2);
    /** Gallery deck level: connecting corridors cross here. */
    public static final int GALLERY_Y = 461;
    /**
     * Carve clears the atrium cylinder up to 482; atrium puts the dome light at 483 and the gold
     * cap ring at 484.
     */
    static final int ATRIUM_TOP = 483;                     // dome underside
    /**
     * Bottom of the atrium void; the atrium floor lies one block below at 90, the same level as
     * VAULT_FLOOR.
     */
    static final int SPIRAL_Y0 = 91;
    /** Inner radius of the spiral stair; the open core lies inside it. */
    static final double STAIR_IN = 15.0;

    // --- STONE BANQUET HALL ----------------------------------------
    /** Room bounds: x0, x1, z0, z1, height above BASE. */
    static final int[] FEAST   = {44, 112, -28, 52, 34};
    /**
     * z of each table's first row. A table covers z = t and t + 1, and the benches sit at t - 1
     * and t + 2, where hallPeople seats the diners.
     */
    static final int[] FEAST_TABLES = {-18, -4, 28, 42};
    /** x span of the feast tables. */
    static final int FEAST_TX0 = 52, FEAST_TX1 = 100;

    // --- QUARTERS --------------------------------------------------
    /** Quarters wing bounds: x0, x1, z0, z1, height above BASE. */
    static final int[] QUARTERS = {-112, -44, -28, 52, 16};
    /** Width of one quarters room along x. */
    public static final int QROOM = 17;
    /**
     * Eave height k for the feast hall's gable; roofK climbs from here at the long walls to
     * FEAST[4] = 34 at the centre row.
     */
    static final int FEAST_EAVE = 14;
    /**
     * Sand rings of the training hall as {centre x, centre z, radius}; training lays sand within
     * the radius and a one-block log border just outside it.
     */
    static final int[][] RINGS = {
        {-78, -54, 7}, {-98, -82, 6}, {-58, -82, 6}
    };
    /** Training hall bounds: x0, x1, z0, z1, height above BASE. */
    static final int[] TRAINING = {-112, -44, -100, -40, 20};
    /** Eave in plank-shell k (world y = BASE+k). */
    static final int TRAIN_EAVE = 10;
    /** z row of the training dummies. */
    static final int DUMMY_Z = -68;

    // --- MAP + PLANNING ROOMS —— FURNISHINGS ------------------------
    static final int[] MAP_ROOM   = {44, 112, -100, -40, 38};
    /**
     * Board centre x, also the x of the map room's round table.
     */
    public static final double MAP_X   = 78.0;
    public static final double MAP_Y   = BASE + 19;
    /**
     * Evaluates to -98.98, 0.02 in front of the mount board's face at z = -99, so the map lies
     * within the depth of the gold frame.
     */
    public static final double MAP_Z  = MAP_ROOM[2] + 1 + 0.02;
    /** The map face: nearly the full wall under the gold display
     *  frame. */
    public static final double MAP_HX  = 19.2, MAP_HY = 16.0;
    /**
     * 111.98 sits 0.02 in front of the plan mount in wall column x = 112; PLAN_HW is the
     * half-width along z and PLAN_HH the half-height.
     */
    public static final double PLAN_X  = MAP_ROOM[1] - 0.02;
    public static final double PLAN_Y  = BASE + 17;
    public static final double PLAN_Z  = -70;
    public static final double PLAN_HW = 12, PLAN_HH = 9;

    /** Vault passage below the atrium. */
    static final int VAULT_FLOOR  = 90;
    /**
     * Vault passage spans z -100..-90 (az -28..-18), so it crosses the drum wall near az -23 and
     * opens into the atrium cylinder.
     */
    static final int VAULT_PASS_Z = -100;

    /** Spiral stair in the atrium: half a block of rise per HALF_DEG of
     *  travel, with one flat landing at FORGE_TOP. */
    static final double SIT_DROP = 0.28;
    /**
     * Each HALF_DEG of path angle is one tread that rises 0.5, so a full 360° turn has 96 treads
     * and climbs 48 blocks.
     */
    static final double HALF_DEG = 3.75;
    static final double LAND_DEG = 10.0;
    /**
     * Evaluates to 91.5, so the first tread is a slab in block 91 = SPIRAL_Y0, half a block above
     * the atrium floor.
     */
    static final double FIRST_TOP = BASE - 24 + 0.5;
    static final double FORGE_TOP = 308.0;
    static final double LAST_TOP = 462.0;
    /**
     * 1623.75 is 433 treads of 3.75°, so the last tread before the landing tops at 91.5 + 0.5 ×
     * 432 = 307.5 and the landing at FORGE_TOP 308 keeps the half-block rhythm.
     */
    static final double LAND_START = 1623.75;
    static final double LAND_END = LAND_START + LAND_DEG;
    /**
     * treadTop returns NaN at and beyond this path angle, which ends the stair after about 7.8
     * turns.
     */
    static final double STAIR_END = 2798.75;
    /** Angle offset of the stair's foot. */
    static final double FOOT_DEG = -1633.75;
    /**
     * ceil(2798.75 / 360) + 1 = 9, so stairAt's loop over base + 360·n for n = 0..8 reaches past
     * STAIR_END from any base in [0, 360).
     */
    static final int TURNS = (int) Math.ceil(STAIR_END / 360.0) + 1;
    static final int SHELL = 3;

    /**
     * True inside the three openings through the side-hall walls, mirrored in x through |x|: the
     * aisle at z 8..20 up to BASE + 12, and two lower openings at z -36..-30 and -40..-30 up to
     * BASE + 10. It is always false below BASE. Carve clears the same boxes, and timber and
     * hallPeople consult it to keep wall blocks, banners and shields out of the openings.
     */
    static boolean passage(int x, int y, int z) {
        int ax = Math.abs(x);
        if (y < BASE) return false;
        if (y <= BASE + 12 && ax >= 24 && ax <= 44 && z >= 8 && z <= 20) return true;
        if (y <= BASE + 10 && ax >= 24 && ax <= 50 && z >= -36 && z <= -30) return true;
        return y <= BASE + 10 && ax >= 44 && ax <= 50 && z >= -40 && z <= -30;
    }
    /** Bounding boxes of the great hall and the side halls (x0,y0,z0,x1,y1,z1). */
    public static int[][] hallBoxes() {
        int[][] out = new int[4][];
        // Great hall box widened to |x| ≤ 28 and started at z -47 so that it takes in the shell
        // and ribs; its top, BASE + 78 = 193, clears the shell's highest point, 192.
        out[0] = new int[]{-28, BASE - 1, -47, 28, BASE + 78, 208};
        int i = 1;
        for (int[] w : new int[][]{FEAST, TRAINING, MAP_ROOM}) {
            // Reorders a room array {x0, x1, z0, z1, h} into {x0, y0, z0, x1, y1, z1}, running
            // from one below BASE to BASE + h; FEAST becomes {44, 114, -28, 112, 149, 52}.
            // QUARTERS is not included.
            out[i++] = new int[]{w[0], BASE - 1, w[2], w[1], BASE + w[4], w[3]};
        }
        return out;
    }

    /**
     * Callback for one placement: a world position, a role string, a yaw (0 or 180 here), and an
     * int k that each caller fills with a running index or a number derived from coordinates.
     */
    public interface Put { void at(double x, double y, double z, String role, float yaw, int k); }

    /** Places diners, food, shields, weapons and dummies through put. */
    public static void hallPeople(Put put) {
        // --- feast tables: diners on both sides ---
        int n = 0;
        // Each table gets twelve diners, 48 in all. Six sit on the bench row t - 1 at x 54..94
        // with yaw 0, and six sit on row t + 2 at x 58..98 with yaw 180, both on the ROOF_SLAB
        // benches that feast lays. n runs across all tables, so every third diner (n % 3 == 1) is
        // a warrior.
        for (int t : FEAST_TABLES) {
            for (int x = 54; x <= 98; x += 8) {
                put.at(x + 0.5, BASE - SIT_DROP, t - 1 + 0.5,
                    n % 3 == 1 ? "hall_diner_warrior" : "hall_diner_knight", 0f, n); n++;
                if (x + 4 <= 98) {
                    put.at(x + 4.5, BASE - SIT_DROP, t + 2 + 0.5,
                        n % 3 == 1 ? "hall_diner_warrior" : "hall_diner_knight", 180f, n); n++;
                }
            }
            // food on the tables, staggered between the two halves
            for (int x = 52; x <= 100; x++) {
                // Dishes fall at x ≡ 4 and x ≡ 10 (mod 12), that is 52, 64, … on the first row and
                // 58, 70, … on the second. These sit between the candles and cakes that feast sets
                // at x ≡ 1 and 7 on the same rows.
                if (Math.floorMod(x, 12) == 4)  put.at(x + 0.5, BASE + 1.0, t + 0.5, "hall_food", 0f, x + t);
                if (Math.floorMod(x, 12) == 10) put.at(x + 0.5, BASE + 1.0, t + 1.5, "hall_food", 0f, x + t * 3);
            }
        }
        // --- shields along the walls ---
        for (int x = FEAST[0] + 4; x < FEAST[1]; x += 8) {
            // Shields at x 48..104 step 8 fall halfway between the banner centres 52, 60, … that
            // timber hangs one block inside the same walls.
            put.at(x + 0.5, BASE + 7, FEAST[2] + 1.5, "hall_shield", 0f, x);
            put.at(x + 0.5, BASE + 7, FEAST[3] - 0.5, "hall_shield", 180f, x + 1);
        }
        for (int x = TRAINING[0] + 4; x < TRAINING[1]; x += 8) {
            put.at(x + 0.5, BASE + 6, TRAINING[2] + 1.5, "hall_shield", 0f, x);
        }
        // Map-room shields hang on its high-z wall (z = -40) every 8 from x 46. Testing x ± 2
        // drops any shield within two blocks of an opening, which removes only x = 46, because x
        // 44..50 at z -40 is a passage.
        for (int x = MAP_ROOM[0] + 2; x < MAP_ROOM[1]; x += 8) {
            // no shield where a corridor door opens
            if (!passage(x - 2, BASE, MAP_ROOM[3]) && !passage(x + 2, BASE, MAP_ROOM[3]))
                put.at(x + 0.5, BASE + 8, MAP_ROOM[3] - 0.5, "hall_shield", 180f, x);
        }
        // weapons and dummies in the training hall
        for (int x = -106; x <= -58; x += 4)
            put.at(x + 0.5, BASE + 2, TRAINING[3] - 0.5, "hall_weapon", 180f, x);
        // The weapons above land in cells x ≡ 2 (mod 4) at k 2 of z -41, the empty gaps between
        // the rack posts that training builds. Seven dummies stand in the DUMMY_Z row.
        for (int x = -104; x <= -56; x += 8)
            put.at(x + 0.5, BASE, DUMMY_Z + 0.5, "hall_dummy", 0f, x);
    }

    private PalacePieces() {}

    /** The ceiling height of the great hall's nave at x. */
    static int naveCeiling(int x) {
        // Parabola with integer division: 189 at x = 0, 181 at |x| = 12 (144 × 32 / 576 = 8), and
        // 157 at the walls |x| = 24.
        return 189 - x * x * 32 / (HALL_HX * HALL_HX);
    }

    /**
     * Inclusive footprint test against a room array's x0, x1, z0 and z1; the height entry is
     * ignored.
     */
    static boolean in(int[] w, int x, int z) {
        return x >= w[0] && x <= w[1] && z >= w[2] && z <= w[3];
    }

    /** Copy of the quarters wing bounds. */
    public static int[] quarters() {
        // Hands out a copy so callers cannot alter the array that Carve and Furnish read.
        return QUARTERS.clone();
    }

    /** Tread top height at a path angle along the stair, NaN off the stair. */
    static double treadTop(double path) {
        // path is degrees travelled from the stair's foot; NaN marks angles before the foot or
        // from STAIR_END on, and stairAt skips those turns.
        if (path < 0 || path >= STAIR_END) return Double.NaN;
        // Example: path 10 gives floor(10 / 3.75) = 2 and a top of 91.5 + 1.0 = 92.5.
        if (path < LAND_START) return FIRST_TOP + 0.5 * Math.floor(path / HALF_DEG);
        if (path < LAND_END) return FORGE_TOP;
        // Resumes half a block above the landing: path 1637.5 gives 308.5 + 0.5 × 1 = 309.0.
        return FORGE_TOP + 0.5 + 0.5 * Math.floor((path - LAND_END) / HALF_DEG);
    }

    /**
     * Returns the material of a spiral-stair cell, AIR for headroom over a tread, or null if no
     * tread claims the cell. It turns the cell's angle into a path angle and then tests every turn
     * at that angle, because treads one turn apart are 48 blocks apart in height.
     */
    static Mat stairAt(int x, int y, int az, double ad) {
        // Treads fill only the ring from the core radius 15 out to the atrium wall.
        if (ad < STAIR_IN || ad > ATRIUM_R) return null;
        // Subtracting FOOT_DEG, which equals -LAND_END, puts the end of the landing at angle 0.
        double base = Math.toDegrees(Piece.angle(x, az)) - FOOT_DEG;
        // Normalises to [0, 360) for negative angles as well, since Java's % keeps the sign of the
        // dividend.
        base = ((base % 360) + 360) % 360;
        // The innermost ring, 15 ≤ ad < 16, is a gold curb with a rail above each tread.
        boolean curb = ad < STAIR_IN + 1;
        boolean open = false;
        for (int n = 0; n < TURNS; n++) {
            double t = treadTop(base + 360.0 * n);
            if (Double.isNaN(t)) continue;
            // Block that holds the tread's top: t = 91.5 gives 91 (a slab) and t = 92 also gives
            // 91 (a full step), so each pair of treads shares one block row and the stair rises
            // one block per 7.5°.
            int ty = (int) Math.ceil(t) - 1;
            if (y == ty) return curb ? Mat.GOLD
                : t == Math.floor(t) ? Mat.STEP : Mat.STEP_SLAB;
            // A CREAM block under every tread makes the underside of the stair.
            if (y == ty - 1) return Mat.CREAM;
            if (curb && y == ty + 1) return Mat.RAIL;
            // Cells up to two blocks above the tread top are headroom. The loop keeps going
            // because another turn may still claim this y as its tread.
            if (y > ty && y <= t + 2) open = true;
        }
        // AIR means headroom only; atrium lets it through just at the hall and gallery floor
        // levels, so those floors open above the stair.
        return open ? Mat.AIR : null;
    }

    /**
     * Solid section of the great hall's gold mass: a parabola 192 high, flat over |x| ≤ 3 and
     * falling to 160 at |x| = 27, from z -47 to 208 and from BASE - 1 up. Carve hollows the nave
     * out of it, so over the axis the shell is three blocks above the nave ceiling.
     */
    static boolean hallShell(int x, int y, int z) {
        int ax = Math.abs(x);
        if (z < HALL_Z0 - 3 || z > HALL_Z1 || y < BASE - 1 || ax > HALL_HX + 3) return false;
        int sx = Math.max(0, ax - 3);
        // Integer division: at |x| = 15, sx = 12 and 192 - 144 × 32 / 576 = 184.
        return y <= 192 - sx * sx * 32 / (HALL_HX * HALL_HX);
    }

    /** Tapering fluted gold spire with glass slits and a light or gold cap. */
    static final class Spire extends Piece {
        /**
         * Axis cx, cz; radius of the untapered shaft; top is the world y of the tip; flutes is the
         * number of angular sectors; beacon chooses the cap.
         */
        final int cx, cz, top, flutes;
        final double radius;
        final boolean beacon;

        Spire(int cx, int cz, double radius, int top, int flutes, boolean beacon) {
            // The box extends the radius, rounded up, by one more block in x and z, and runs from
            // BASE to top.
            super(30, new Box(cx - (int) Math.ceil(radius) - 1, BASE, cz - (int) Math.ceil(radius) - 1,
                               cx + (int) Math.ceil(radius) + 1, top, cz + (int) Math.ceil(radius) + 1));
            this.cx = cx;
            this.cz = cz;
            this.radius = radius;
            this.top = top;
            this.flutes = flutes;
            this.beacon = beacon;
        }
        protected Mat at(int x, int y, int z) {
            int dx = x - cx, dz = z - cz;
            double d = dist(dx, dz);
            // the upper part tapers to a point
            double taperStart = BASE + 0.72 * (top - BASE);
            // Below 72% of the height the radius is constant, and above that it shrinks linearly
            // toward the tip. For top = 215, taperStart is 187 and the radius halves at y = 201.
            // The 0.001 keeps the divisor non-zero when top equals BASE.
            double rr = y <= taperStart ? radius
                : radius * (1 - (y - taperStart) / (top - taperStart + 0.001));
            // The 0.45 floor keeps the centre column filled all the way to the tip.
            rr = Math.max(rr, 0.45);
            if (d > rr + 0.5) return null;
            // The top two blocks of the centre column form the cap: LIGHT when beacon is set,
            // GOLD_BLOCK otherwise.
            if (y >= top - 1 && d < 0.8) return beacon ? Mat.LIGHT : Mat.GOLD_BLOCK;
            // Cells at least 0.7 inside the surface are a solid GOLD core; only the outer band
            // gets flutes and glass.
            if (d <= rr - 0.7) return Mat.GOLD;
            // Shifts the angle by π and scales it so that a full turn spans flutes sectors.
            int sector = (int) Math.floor((angle(dx, dz) + Math.PI) / (2 * Math.PI) * flutes);
            // Sectors with index ≡ 1 (mod 4) carry glass slits in rows 3..17 of every 20-block
            // band, and only below the taper.
            if (sector % 4 == 1 && Math.floorMod(y, 20) >= 3 && Math.floorMod(y, 20) <= 17 && y < taperStart)
                return Mat.GLASS;
            // The other even sectors are fluted and the odd ones plain gold, giving alternating
            // vertical stripes.
            return sector % 2 == 0 ? Mat.GOLD_FLUTED : Mat.GOLD;
        }
    }

    /** Gold shell of the great hall with ribs every 12 blocks and a
        portal band at the far end. */
    static final class HallVault extends Piece {
        HallVault() {
            // The box runs one block past the shell's |x| = 27 so the ribs beside it at |x| = 28
            // are inside it.
            super(35, new Box(-HALL_HX - 4, BASE - 1, HALL_Z0 - 3,
                               HALL_HX + 4, BASE + 78, HALL_Z1));
        }
        protected Mat at(int x, int y, int z) {
            // Ribs fall on z = -36, -24, … , 204, and the portal band covers the last three rows,
            // 206..208.
            boolean rib = Math.floorMod(z, 12) == 0 && z > HALL_Z0;
            boolean portal = z >= HALL_Z1 - 2;
            // Inside the shell, rib and portal rows are plain GOLD and everything else is fluted.
            if (hallShell(x, y, z)) return rib || portal ? Mat.GOLD : Mat.GOLD_FLUTED;
            // ribs stand just inside the shell
            boolean show = rib || portal;
            // A rib or portal cell that is not shell, but has shell directly below it or beside it
            // in x, becomes a raised band one block thick on the shell's surface.
            if (show && (hallShell(x, y - 1, z)
                    || hallShell(x + 1, y, z) || hallShell(x - 1, y, z)))
                return portal ? Mat.GOLD_BLOCK : Mat.GOLD;
            return null;
        }
    }

    /** Structural void for every palace-interior room. */
    static final class Carve extends Piece {
        Carve() {
            // A single box covers all carved spaces: x ±120, from the vault level BASE - 25 = 90
            // to the dome underside, and z from -160 to the hall's far end.
            super(40, new Box(-120, BASE - 25, -160, 120, ATRIUM_TOP, HALL_Z1));
        }
        protected Mat at(int x, int y, int z) {
            int ax = Math.abs(x);
            int az = z - ATRIUM_Z;
            // Nave: full width from the end wall to HALL_Z1, from BASE up to the curved ceiling.
            if (ax <= HALL_HX && z >= HALL_Z0 && z <= HALL_Z1
                    && y >= BASE && y <= naveCeiling(x)) return Mat.AIR;
            // Atrium cylinder about (0, ATRIUM_Z), from the first tread level to just under the
            // dome.
            if (x * x + az * az <= ATRIUM_R2 && y >= SPIRAL_Y0 && y <= ATRIUM_TOP - 1)
                return Mat.AIR;
            // Stub joining the atrium to the hall: z -54..-45 spans the gap between the atrium
            // wall (near z -49 on the axis) and the nave's end at -44, as two openings at |x|
            // 6..12.
            if (y >= BASE && y <= BASE + 14 && z >= -54 && z < -44 && ax >= 6 && ax <= 12)
                return Mat.AIR;
            // Same three boxes as passage, so the side openings are air here and timber leaves
            // them free of wall blocks.
            if (y >= BASE && y <= BASE + 12 && ax >= 24 && ax <= 44 && z >= 8 && z <= 20)
                return Mat.AIR;
            if (y >= BASE && y <= BASE + 10 && ax >= 24 && ax <= 50 && z >= -36 && z <= -30)
                return Mat.AIR;
            if (y >= BASE && y <= BASE + 10 && ax >= 44 && ax <= 50 && z >= -40 && z <= -30)
                return Mat.AIR;
            // Each side room is hollow from BASE to BASE + its height over its whole footprint,
            // walls included; the Furnish room methods rebuild the walls.
            for (int[] w : new int[][]{FEAST, QUARTERS, TRAINING, MAP_ROOM})
                if (in(w, x, z) && y >= BASE && y <= BASE + w[4]) return Mat.AIR;
            // Vault passage: five wide, from z -100 to -90, with headroom from 91 to 97 above the
            // floor at 90.
            if (ax <= 3 && z >= VAULT_PASS_Z && z <= VAULT_PASS_Z + 10
                    && y > VAULT_FLOOR && y <= VAULT_FLOOR + 7) return Mat.AIR;
            // gallery corridors leaving the atrium in four directions
            if (y >= GALLERY_Y + 1 && y <= GALLERY_Y + 7) {
                // Corridors five wide run from 18 to 120 blocks from the atrium axis, along z and
                // along x. They start inside the cylinder so they join the open atrium.
                if (ax <= 2 && Math.abs(az) >= 18 && Math.abs(az) <= 120) return Mat.AIR;
                if (Math.abs(az) <= 2 && ax >= 18 && ax <= 120) return Mat.AIR;
            }
            return null;
        }
    }

    /**
     * Floors the world coordinates to the containing block before the inclusive test, so x = -43.5
     * falls in block -44, the wall column, and still counts.
     */
    public static boolean inTrainingHall(double x, double z) {
        return in(TRAINING, (int) Math.floor(x), (int) Math.floor(z));
    }

    /** Floors, furniture and decoration for every palace interior. */
    static final class Furnish extends Piece {
        Furnish() {
            // Same box as Carve but one block higher, so the dome cap at ATRIUM_TOP + 1 falls
            // inside it.
            super(50, new Box(-120, BASE - 25, -160, 120, ATRIUM_TOP + 1, HALL_Z1));
        }

        protected Mat at(int x, int y, int z) {
            int ax = Math.abs(x);
            int az = z - ATRIUM_Z;
            Mat m;
            // Order settles overlaps: the great hall is tried first, then the atrium, then each
            // side room. The first non-null result wins, and a null falls through to the next
            // test.
            if (ax <= HALL_HX && z >= HALL_Z0 && z <= HALL_Z1
                    && (m = throneHall(x, y, z)) != null) return m;
            double ad = dist(x, az);
            // Reaches 2.4 past the atrium radius so the drum wall around the carved cylinder is
            // drawn, and one block below SPIRAL_Y0 for the atrium floor.
            if (ad <= ATRIUM_R + 2.4 && y >= SPIRAL_Y0 - 1 && y <= ATRIUM_TOP + 1
                    && (m = atrium(x, y, z, az, ad)) != null) return m;
            if (in(FEAST, x, z) && (m = feast(x, y, z)) != null) return m;
            if (in(QUARTERS, x, z) && (m = quarters(x, y, z)) != null) return m;
            if (in(TRAINING, x, z) && (m = training(x, y, z)) != null) return m;
            if (in(MAP_ROOM, x, z) && (m = mapRoom(x, y, z)) != null) return m;
            // floors of the side passages off the hall
            if (y == BASE - 1 && ax > HALL_HX && ax <= 50
                    && ((z >= 8 && z <= 20) || (z >= -40 && z <= -30)))
                return Math.floorMod(x, 6) == 0 ? Mat.GOLD : Mat.QUARTZ;
            // Lanterns hang at BASE + 12 on the centre row z = 14 of the aisle openings, where x ≡
            // 3 (mod 6): |x| 27, 33 and 39 on each side.
            if (y == BASE + 12 && ax > 24 && ax < 44 && z == 14
                    && Math.floorMod(x, 6) == 3) return Mat.HANGING_LANTERN;
            // vault passage floor
            if (y == VAULT_FLOOR && ax <= 3 && z >= VAULT_PASS_Z && z <= VAULT_PASS_Z + 10)
                return Mat.QUARTZ;
            return null;
        }

        /**
         * Handles every cell within the nave footprint. The floor pattern, columns, rose windows,
         * banners, throne and hearths are tried in that order, and the first match returns.
         */
        private static Mat throneHall(int x, int y, int z) {
            int ax = Math.abs(x);
            if (y == BASE - 1) return hallFloor(x, z);
            // Nothing is placed above the nave ceiling, leaving those cells to other pieces.
            if (y < BASE || y > naveCeiling(x)) return null;
            // —— nave columns every 20 blocks, with lights in two rings ——
            int cz = Math.floorMod(z + 4, 20) - 1;
            if (cz > 10) cz -= 20;
            // Columns stand at |x| = 19, five in from each side wall.
            double cd = dist(ax - (HALL_HX - 5), cz);
            // Shaft radius 2.5, widened to 3.2 for the two plinth layers at BASE and BASE + 1. The
            // z ≥ -26 test drops the column that would stand at z -43 against the end wall.
            if (z >= -26 && (cd <= 2.5 || (y <= BASE + 1 && cd <= 3.2)))
            {
                // The shaft between plinth and capital is fluted, with LIGHT rings at y 137 and
                // 161. At |x| = 19 the ceiling is 169, so the gold-block capital fills 167..169.
                if (y > BASE + 1 && y < naveCeiling(x) - 2)
                    return y == 137 || y == 161 ? Mat.LIGHT : Mat.GOLD_FLUTED;
                return Mat.GOLD_BLOCK;
            }
            Mat m;
            // Rose windows appear only in the end-wall plane z = -44.
            if (z == -44 && (m = roseWindow(x, y)) != null) return m;
            // —— MASSIVE, EVENLY SPACED banners, every twenty ——
            if (ax == HALL_HX && z >= -20 && z <= HALL_Z1 - 8
                    && Math.floorMod(z + 4, 20) == 10 && y >= BASE + 8 && y <= BASE + 20)
                return bannerWall(z) ? y == BASE + 20 ? Mat.GOLD : Mat.WOOL_RED : null;
            // —— the throne itself ——
            if ((m = throne(x, y, z)) != null) return m;
            // —— hearths along the procession ——
            if (ax == 8 && Math.floorMod(z, 24) == 0 && z >= 0
                    && z <= HALL_Z1 - 16 && y >= BASE && y <= BASE + 2)
                return y == BASE + 2 ? Mat.CAMPFIRE
                    : y == BASE ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;
            return null;
        }

        /** Great hall floor pattern. */
        static Mat hallFloor(int x, int z) {
            int ax = Math.abs(x);
            // Two-block gold border along each wall, at |x| 23 and 24.
            if (ax >= HALL_HX - 1) return Mat.GOLD;
            // Floor lights at |x| = 10 where z ≡ 12 (mod 24), for example z = -12, 12, 36.
            if (ax == 10 && Math.floorMod(z, 24) == 12) return Mat.LIGHT;
            // PROCESSION: a band whose border follows a sine curve
            if (z >= -18 && z <= HALL_Z1 - 6) {
                // s runs 0..47 along each 48-block lobe of the band, starting from z = -18.
                int s = Math.floorMod(z + 18, 48);
                // The half-width swells from 0 to 15 and back. s = 24 (z = 6) gives 15; s = 12 (z
                // = -6) gives about 10.6, so border cells fall at |x| 10 and 11.
                double hw = 15 * Math.sin(Math.PI * s / 48.0);
                // Cells within 0.75 of the curve form the border. At s == 0 the lobe pinches shut,
                // and gold blocks at |x| ≤ 1 close the gap.
                if (Math.abs(ax - hw) < 0.75 || (s == 0 && ax <= 1))
                    return Mat.GOLD_BLOCK;
                if (ax < hw) {
                    // knotwork inside the band, gold along the axis
                    if (x == 0) return Mat.GOLD_BLOCK;
                    // Inside the band, knot picks gold strands over blackstone ground; the axis
                    // column stays solid gold.
                    return knot(x, z) ? Mat.GOLD : Mat.POLISHED_BLACKSTONE;
                }
            }
            // gold cross bands every 12 blocks
            if (Math.floorMod(z, 12) == 0) return Mat.GOLD;
            // diagonal lattice along the walls
            if (ax >= HALL_HX - 3) return Math.floorMod(x + z, 4) != 0
                    && Math.floorMod(x - z, 4) != 0
                    ? Mat.POLISHED_BLACKSTONE : Mat.GOLD;
            // Outside the band, a gold line at |x| = 20 edges the lattice strip at |x| 21..22; the
            // rest is blackstone.
            return ax == HALL_HX - 4 ? Mat.GOLD : Mat.POLISHED_BLACKSTONE;
        }

        /** Interlaced knot pattern on the diagonal x+z / x−z grid. */
        static boolean knot(int x, int z) {
            // Works on a diagonal grid of 8 × 8 cells in s = x + z and d = x - z. Strands are the
            // two-wide lines a ≤ 1 and b ≤ 1; a and b give the position within a cell, and i and j
            // index the cell.
            int s = x + z, d = x - z;
            int a = Math.floorMod(s, 8), b = Math.floorMod(d, 8);
            int i = Math.floorDiv(s, 8), j = Math.floorDiv(d, 8);
            // Where two strands cross, the cell is always gold.
            if (a <= 1 && b <= 1) return true;
            // Next to a crossing (a or b equal to 2 or 7), a strand is kept or broken by the
            // parity of its cell indices: strands along a ≤ 1 need an odd sum and strands along b
            // ≤ 1 an even one. This alternates which strand passes over at each crossing.
            if (b <= 1) return a == 2 || a == 7
                ? ((i + (a == 7 ? 1 : 0) + j) & 1) == 0 : true;
            if (a <= 1) return b == 2 || b == 7
                ? ((i + j + (b == 7 ? 1 : 0)) & 1) == 1 : true;
            return false;
        }

        /** The three round windows in the hall's end wall. */
        static Mat roseWindow(int x, int y) {
            // Central window of radius 12 at BASE + 28 and two side windows of radius 6 at BASE +
            // 25, |x| = 17. The first window in the list whose disc holds the cell decides it.
            int[][] wins = {{0, BASE + 28, 12}, {-17, BASE + 25, 6}, {17, BASE + 25, 6}};
            for (int[] w : wins) {
                double d = dist(x - w[0], y - w[1]);
                if (d > w[2] + 0.5) continue;
                // The rim (within 0.8 of the edge) and a hub of radius 1.5 are solid gold blocks.
                if (d > w[2] - 0.8 || d < 1.5) return Mat.GOLD_BLOCK;
                int dx = x - w[0], dy = y - w[1];
                // Tracery of diagonal bars every four cells plus a ring at half the radius; the
                // panes between are LIGHT.
                boolean strand = Math.floorMod(dx + dy, 4) == 0
                    || Math.floorMod(dx - dy, 4) == 0
                    || Math.abs(d - w[2] * 0.5) < 0.5;
                return strand ? Mat.GOLD : Mat.LIGHT;
            }
            return null;
        }

        /** Banners only where no passage opens and the wall behind is
         *  solid over the banner's full height. */
        private static boolean bannerWall(int z) {
            // z 7..21 brackets the aisle opening at z 8..20 with one spare row on each side.
            if (z >= 7 && z <= 21) return false;   // aisle doorway run
            // z -37..-29 likewise brackets the side opening at z -36..-30.
            if (z >= -37 && z <= -29) return false; // side passage
            // The block just outside the nave wall, |x| = 25, must be shell over all banner rows
            // BASE + 8..BASE + 20.
            for (int y = BASE + 8; y <= BASE + 20; y++)
                if (!hallShell(HALL_HX + 1, y, z)) return false;
            return true;
        }

        /**
         * Three stacked dais tiers, each one shorter toward the hall. BASE covers z -43..-19 at
         * |x| ≤ 16, BASE + 1 reaches z -25 at |x| ≤ 12, and BASE + 2 reaches z -33 at |x| ≤ 6.
         * Each front edge has a central run of stairs flanked by gold.
         */
        private static Mat throne(int x, int y, int z) {
            int ax = Math.abs(x);
            // stepped dais, stairs facing the hall
            if (y == BASE && z >= -43 && z <= -19 && ax <= 16) {
                if (z == -19 && ax <= 12) return Mat.STAIRS_N;       // step up from hall
                return ax == 16 || z == -19 ? Mat.GOLD : Mat.QUARTZ;
            }
            if (y == BASE + 1 && z >= -43 && z <= -25 && ax <= 12) {
                if (z == -25 && ax <= 9) return Mat.STAIRS_N;        // second rise
                return ax == 12 || z == -25 ? Mat.GOLD : Mat.QUARTZ;
            }
            if (y == BASE + 2 && z >= -43 && z <= -33 && ax <= 6) {
                return z == -33 && ax <= 4 ? Mat.STAIRS_N : Mat.GOLD;
            }
            // —— fires and lights flanking the dais ——
            if (ax == 10 && z == -29 && (y == BASE + 2 || y == BASE + 3))
                return y == BASE + 3 ? Mat.CAMPFIRE : Mat.GOLD_FLUTED;
            // Lights on posts rise from the first tier at |x| 14, z -22; the campfire posts above
            // them stand on the second tier at |x| 10, z -29.
            if (ax == 14 && z == -22 && (y == BASE + 1 || y == BASE + 2))
                return y == BASE + 2 ? Mat.LIGHT : Mat.GOLD_FLUTED;
            // the seat and its arms
            if (y == BASE + 3 && z >= -38 && z <= -37 && ax <= 1) return Mat.GOLD_BLOCK;
            // The arms at |x| = 2 run one row further toward the hall than the seat.
            if (ax == 2 && z >= -38 && z <= -36 && (y == BASE + 3 || y == BASE + 4))
                return Mat.GOLD_BLOCK;
            // tall back with a flared crest and a light on top
            int back = -39;
            // The back rises from the seat to BASE + 21 in row z -39, with a gold band wherever y
            // % 4 == 0.
            if (z == back && ax <= 2 && y >= BASE + 3 && y <= BASE + 21) return y % 4 == 0 ? Mat.GOLD : Mat.GOLD_BLOCK;
            if (z == back && y > BASE + 15) {
                int k = y - (BASE + 15);
                // Crest: k blocks above BASE + 15 it spans |x| from reach - 1 to reach = 3 + k,
                // two blocks thick, up to k = 9 (|x| 11..12 at y 139). For |x| ≤ 2 the back's own
                // test above wins.
                int reach = 3 + k;
                if (ax <= reach && ax >= reach - 1 && k <= 9) return Mat.GOLD_FLUTED;
            }
            // A fluted finial above the back ends in a LIGHT at BASE + 27 = 142.
            if (z == back && ax == 0 && y > BASE + 21 && y <= BASE + 27)
                return y == BASE + 27 ? Mat.LIGHT : Mat.GOLD_FLUTED;
            return null;
        }

        // ——— THE ATRIUM: floors, spiral stair, drum wall, upper corridors ———
        private static Mat atrium(int x, int y, int z, int az, double ad) {
            // Covers the atrium interior (ad ≤ ATRIUM_R) and the drum wall ring just beyond it.
            // Inside it returns floors, stair, rail and lights. In the wall ring it returns AIR
            // for the corridor stubs, so wall blocks do not fill them, and otherwise builds the
            // glazed drum.
            int ax = Math.abs(x);
            Mat m = null;
            // inside the atrium
            if (ad <= ATRIUM_R) {
                // Atrium floor at y 90, with a gold rim in the outer 1.2 blocks.
                if (y == SPIRAL_Y0 - 1) return ad > ATRIUM_R - 1.2 ? Mat.GOLD : Mat.QUARTZ;
                // spiral stair
                if (y >= SPIRAL_Y0 && y <= GALLERY_Y && (m = stairAt(x, y, az, ad)) != null
                    && (m != Mat.AIR || y == BASE - 1 || y == GALLERY_Y)) return m;
                // m still holds the stairAt result from the test above, which lets AIR through
                // only at BASE - 1 and GALLERY_Y so the stair cuts through those two floors. Here
                // m is null or AIR, and only null lets the curb rail stand, so the rail breaks
                // where the stair passes hall level.
                if (y == BASE && ad >= STAIR_IN && ad < STAIR_IN + 1 && m != Mat.AIR)
                    return Mat.RAIL;
                // Hall-level floor ring around the core; inside radius 15 the shaft stays open
                // down to the atrium floor.
                if (y == BASE - 1 && ad >= STAIR_IN) // hall-level floor around the core
                    return ad > ATRIUM_R - 1 ? Mat.GOLD : Mat.QUARTZ;
                // The gallery deck covers the whole disc, core included, wherever no stair cell
                // claimed the cell.
                if (y == GALLERY_Y) return Mat.QUARTZ;
                if (y == ATRIUM_TOP && ad < 2.5) return Mat.LIGHT;
                // Shaft lights on the axis at y 96, 120, … , 456.
                if (ad < 1 && y >= SPIRAL_Y0 && y < GALLERY_Y && Math.floorMod(y, 24) == 0)
                    return Mat.LIGHT;                  // lights down the central shaft
                return null;
            }
            // —— corridor stubs ——
            if (y >= BASE && y <= BASE + 14 && z >= -54 && z < -44 && ax >= 6 && ax <= 12)
                return Mat.AIR;
            // Vault stub through the wall on the negative-az side only, lining up with Carve's
            // passage at z -100..-90.
            if (y > VAULT_FLOOR && y <= VAULT_FLOOR + 7 && ax <= 3 && az < 0) return Mat.AIR;
            // gallery corridors
            if (y >= GALLERY_Y + 1 && y <= GALLERY_Y + 7 && (ax <= 2 || Math.abs(az) <= 2))
                return Mat.AIR;
            // —— the dome cap ——
            if (y == ATRIUM_TOP + 1) return Mat.GOLD;
            // Wall lights at the four points where x == 0 or az == 0, on rows y ≡ 12 (mod 24) from
            // 132 up.
            if (y >= BASE + 6 && y < ATRIUM_TOP && Math.floorMod(y, 24) == 12
                && (x == 0 || az == 0)) return Mat.LIGHT;
            // drum faceted glass between gold ribs
            int sector = (int) Math.floor((angle(x, az) + Math.PI) / (2 * Math.PI) * 36);
            if (sector % 3 == 0 && Math.floorMod(y, 20) >= 3 && Math.floorMod(y, 20) <= 17 && y > BASE)
                return Mat.GLASS;
            // Every 20th row is a gold band around the drum, below and between the panes.
            if (Math.floorMod(y, 20) == 0) return Mat.GOLD;
            return Mat.GOLD_FLUTED;
        }

        /** Roof height in k at z for a gable pitched across z. */
        static int roofK(int[] w, int z, int eave) {
            // Gable height at row z: eave at the long walls, rising linearly to the room height at
            // the centre. For FEAST, zc = 12.5 and half = 40.5. z = -8 gives 14 + round(20 × (1 -
            // 20 / 40.5)) = 24, and z = 12 gives 34.
            double zc = (w[2] + w[3] + 1) / 2.0, half = (w[3] - w[2] + 1) / 2.0;
            return eave + (int) Math.round(
                (w[4] - eave) * (1 - Math.abs(z + 0.5 - zc) / half));
        }
        /** A chain hanging down to an end block. */
        private static Mat hung(int x, int z, int k, int hx, int hz, int kEnd, int top, Mat end) {
            // Chain column at (hx, hz) from kEnd up to top - 1, with the end block at its bottom.
            // Callers pass the roof height there as top, so the chain reaches the ceiling.
            return x == hx && z == hz && k >= kEnd && k < top
                ? k == kEnd ? end : Mat.CHAIN : null;
        }

        private static Mat chandelier(int x, int z, int k, int cx, int cz, int kc, int top) {
            int dx = x - cx, dz = z - cz;
            // Occupies a 3 × 3 column from kc - 1 up to top - 1.
            if (Math.abs(dx) > 1 || Math.abs(dz) > 1 || k < kc - 1 || k >= top) return null;
            // The centre holds a lantern at kc - 1 with chain above it.
            if (dx == 0 && dz == 0) return k == kc - 1 ? Mat.HANGING_LANTERN : Mat.CHAIN;
            if (k == kc) return Mat.FENCE;
            // The eight cells around the chain form a fence ring at kc, with candles on the four
            // diagonal corners at kc + 1.
            return k == kc + 1 && dx != 0 && dz != 0 ? Mat.CANDLES : null;
        }

        // —— FEAST HALL: long tables, fire trench, high table, timber roof ——
        private static Mat feast(int x, int y, int z) {
            int[] w = FEAST;
            int k = y - BASE;
            // Wall cells are the room's perimeter columns; Carve cleared them and timber rebuilds
            // them.
            boolean wall = x == w[0] || x == w[1] || z == w[2] || z == w[3];
            // longFire returns 0 off the trench, 1 on its rim and 2 in the pit.
            int fire = longFire(x, z);
            // Floor: stone bricks under walls and the trench rim, cobble under the pit, a
            // checkered tuff strip around the trench, and planks elsewhere with a dark row every 5
            // z.
            if (y == BASE - 1) return wall || fire != 0
                ? fire == 2 ? Mat.COBBLE : Mat.STONE_BRICKS
                : z >= 9 && z <= 16  // tuff strip along the fire trench
                    ? Math.floorMod(x + z, 2) == 0 ? Mat.POLISHED_TUFF : Mat.TUFF_BRICKS
                    : Math.floorMod(z, 5) == 0 ? Mat.DARK_PLANKS : Mat.SPRUCE_PLANKS;
            if (k < 0 || k > w[4]) return wall ? timber(w, x, y, z, FEAST_EAVE, false, FEAST_POSTS, 3, 4, 12) : null;
            // The trench rim is a slab; the pit holds campfires at odd x and gaps at even x.
            if (k == 0 && fire != 0) return fire == 1 ? Mat.SMOOTH_SLAB
                : Math.floorMod(x, 2) == 1 ? Mat.CAMPFIRE : null;
            if (!wall) {
                for (int t : FEAST_TABLES) {
                    // Each table handles only its two rows, the bench rows on either side, and one
                    // block past each end.
                    if (x < FEAST_TX0 - 1 || x > FEAST_TX1 + 1
                            || z < t - 1 || z > t + 2) continue;
                    boolean table = z == t || z == t + 1;
                    if (x < FEAST_TX0 || x > FEAST_TX1) {
                        // table ends: a barrel with a candle on top
                        if (table && k <= 1) return k == 0 ? Mat.BARREL
                            : z == t ? Mat.CANDLES : null;
                        // A table-end cell is settled here. The break leaves the table loop so the
                        // later checks can handle the rest of this column.
                        break;
                    }
                    // At floor level: DARK_PLANKS tabletop on the two table rows and ROOF_SLAB
                    // benches on the rows either side.
                    if (k == 0) return table ? Mat.DARK_PLANKS : Mat.ROOF_SLAB;
                    if (k == 1 && table) {
                        // Settings repeat every 12 x: candles at x ≡ 1 and cake at x ≡ 7 on the
                        // first row, candles at x ≡ 7 on the second, plus a lantern where x ≡ 1
                        // (mod 24), such as x = 73.
                        int c = Math.floorMod(x, 12);
                        return z == t ? c == 1 ? Mat.CANDLES : c == 7 ? Mat.CAKE : null
                            : c == 7 ? Mat.CANDLES
                            : c == 1 && Math.floorMod(x, 24) == 1 ? Mat.LANTERN : null;
                    }
                }
                // high table on a carpet
                if (x >= FEAST_TX1 + 3 && x <= FEAST_TX1 + 10 && z >= 1 && z <= 24) {
                    // High table at x 106, z 4..21, with a post rail at x 108 every 3 z, on a blue
                    // carpet with a gold edge spanning x 103..110, z 1..24.
                    boolean tbl  = x == FEAST_TX1 + 6 && z >= 4 && z <= 21;
                    boolean rail = x == FEAST_TX1 + 8 && z >= 5 && z <= 20
                        && Math.floorMod(z, 3) == 0;
                    if (k == 0) return tbl ? Mat.DARK_PLANKS
                        : rail ? Mat.DARK_LOG
                        : x == FEAST_TX1 + 3 || x == FEAST_TX1 + 10 || z == 1 || z == 24
                            ? Mat.CARPET_GOLD : Mat.CARPET_BLUE;
                    if (k == 1 && tbl) return Math.floorMod(z, 4) == 0 ? Mat.CANDLES
                        : Math.floorMod(z, 4) == 2 ? Mat.CAKE : null;
                }
                // Corners within three blocks of both an x wall and a z wall get barrels at floor
                // level, stacked two high on a checkerboard.
                boolean corner = (x <= w[0] + 3 || x >= w[1] - 3)
                    && (z <= w[2] + 3 || z >= w[3] - 3);
                if (k == 0 && corner) return Mat.BARREL;
                if (k <= 1 && corner && Math.floorMod(x + z, 2) == 0) return Mat.BARREL;
                for (int t : FEAST_TABLES)
                    for (int cx = FEAST_TX0 + 8; cx <= FEAST_TX1; cx += 16) {
                        Mat m;
                        // Chandeliers at x 60, 76 and 92 over each table's first row, hanging from
                        // the roof height of that row.
                        if ((m = chandelier(x, z, k, cx, t, 7, roofK(w, t, FEAST_EAVE))) != null) return m;
                    }
                for (int pz : FEAST_POSTS)
                    for (int hx = FEAST_TX0; hx <= FEAST_TX1; hx += 16) {
                        Mat m;
                        // Lava cauldrons hang at k 8 on the post rows z -10 and 35, at x 52, 68,
                        // 84 and 100.
                        if ((m = hung(x, z, k, hx, pz, 8, roofK(w, pz, FEAST_EAVE), Mat.LAVA_CAULDRON)) != null) return m;
                    }
                // Every other room cell is left to timber for posts, trusses and banners.
                return timber(w, x, y, z, FEAST_EAVE, false, FEAST_POSTS, 3, 4, 12);
            }
            return timber(w, x, y, z, FEAST_EAVE, false, FEAST_POSTS, 3, 4, 12);
        }

        /** z rows of the roof posts, between the tables. */
        static final int[] FEAST_POSTS = {-10, 35};

        /** Fire trench segments: 0 none, 1 rim, 2 fire. */
        static int longFire(int x, int z) {
            // The trench lies on z 11..14, between the tables at -4 and 28, in three 9-long
            // segments starting at x 56, 72 and 88. Edges are rim and the 7 × 2 interior is pit:
            // (60, 12) gives 2 and (56, 12) gives 1.
            if (z < 11 || z > 14) return 0;
            for (int sx = FEAST_TX0 + 4; sx <= FEAST_TX1; sx += 16)
                if (x >= sx && x <= sx + 8)
                {
                    boolean pit = x != sx && x != sx + 8 && z != 11 && z != 14;
                    return pit ? 2 : 1;
                }
            return 0;
        }

        // ——— QUARTERS: the warrior-housing wing ———
        // Rooms north and south of a central gallery.
        private static Mat qWall(int k, boolean post, boolean alongX) {
            // k 16 is the ceiling course of dark planks.
            if (k == QUARTERS[4]) return Mat.DARK_PLANKS;
            if (k <= 2) return k == 0 ? Mat.COBBLE : Mat.STONE_BRICKS;
            if (post) return Mat.Q_DARK_LOG;
            // Horizontal log courses at k 3 and 12 run along the wall; alongX picks the log axis.
            return k == 3 || k == 12 ? alongX ? Mat.Q_DARK_LOG_X : Mat.Q_DARK_LOG_Z
                : Mat.SPRUCE_PLANKS;
        }
        /**
         * Fills the gallery strip between the north and south rooms. It returns null for anything
         * it does not place, leaving Carve's air.
         */
        private static Mat quartersGallery(int x, int z, int k) {
            int[] w = QUARTERS;  // gallery strip z=12..16: dark floor under carpet runner
            // Ceiling at k 16 with a cross log every 5 blocks from x0.
            if (k == w[4]) return Math.floorMod(x - w[0], 5) == 0
                ? Mat.Q_SPRUCE_LOG_Z : Mat.DARK_PLANKS;
            // Lanterns every 10 blocks from x0 + 5 on the centre row, at k 11 with chain up to the
            // ceiling.
            if (z == 14 && Math.floorMod(x - w[0], 10) == 5 && k >= 11)
                return k == 11 ? Mat.HANGING_LANTERN : Mat.CHAIN;  // gallery lanterns
            if (k == 0 && z >= 13 && z <= 15)
                return z == 14 ? Mat.CARPET_BLUE : Mat.Q_CARPET_GREEN;
            // lx is the position within the 17-wide bay. Banners hang at lx 3 and 13 on both
            // gallery walls at k 8.
            int lx = Math.floorMod(x - w[0], 17);  // banners on the gallery walls
            if (k == 8 && (z == 12 || z == 16) && (lx == 3 || lx == 13)) {
                // The colour alternates along the gallery: bay index, plus 1 for the second banner
                // of a bay; an even sum gives blue.
                boolean blue = ((x - w[0]) / 17 + (lx == 3 ? 0 : 1)) % 2 == 0;
                return z == 12
                    ? blue ? Mat.Q_BANNER_BLUE_S : Mat.Q_BANNER_GREEN_S
                    : blue ? Mat.Q_BANNER_BLUE_N : Mat.Q_BANNER_GREEN_N;
            }
            return null;
        }
        /**
         * Rooms are 17-wide bays along x, four on each side. North rooms (z < 12) reach back to z0
         * and south rooms to z1, and dz counts inward from that outer wall so both sides share one
         * layout.
         */
        private static Mat quartersRoom(int x, int z, int k) {
            int[] w = QUARTERS;  // rooms 17 wide along x
            boolean north = z < 12;
            int lz = north ? 11 : 17;
            // The clamp keeps x - x0 = 68, the outer wall column at x = -44, in bay 3.
            int room = Math.min(3, (x - w[0]) / 17);
            int lx = x - w[0] - room * 17, dz = north ? z - w[2] : w[3] - z;
            // depth is 39 on the north side and 35 on the south.
            int depth = north ? lz - w[2] : w[3] - lz;
            // The gallery wall gets a door three wide at lx 7..9, four high, under a log lintel,
            // with posts at lx 0, 6 and 10.
            if (z == lz) {  // wall to the gallery: 3-wide door with posts
                if (lx >= 7 && lx <= 9 && k <= 3) return Mat.AIR;
                if (lx >= 6 && lx <= 10 && k == 4) return Mat.Q_DARK_LOG_X;  // lintel
                return qWall(k, lx == 0 || lx == 6 || lx == 10, true);
            }
            // lx == 0 is the dividing wall between bays, with a post every 5 dz.
            if (lx == 0) return qWall(k, dz % 5 == 0, false);  // dividing wall
            // e is the distance from the bay's centre pair lx 8/9. The roof falls from 16 at the
            // centre to 13 at lx 1 and 16, where e = 7 and 7 / 2 = 3.
            int e = lx <= 8 ? 8 - lx : lx - 9, roofK = QROOM - 1 - e / 2;  // roof pitched across x
            if (k >= roofK) {
                if (k == 16 && e == 0) return Mat.Q_SPRUCE_LOG_Z;  // ridge log
                // The lowest roof cell gets a cross log every 3 dz and planks elsewhere; the cells
                // above are dark planks.
                if (k == roofK) return dz % 3 == 0 ? Mat.Q_DARK_LOG_X : Mat.SPRUCE_PLANKS;
                return Mat.DARK_PLANKS;
            }
            boolean side = lx == 1 || lx == QROOM - 1;
            // Trusses at dz 5, 15, 25 and 35: a tie beam at k 10 and rafters that climb one block
            // per two lx from each side.
            if (dz % 10 == 5) {  // trusses: tie beam and rafters
                if (k == 10) return Mat.Q_SPRUCE_LOG_X;
                if (k > 10 && (k == 10 + (lx + 1) / 2 || k == 10 + (QROOM + 1 - lx) / 2))
                    return Mat.Q_STRIPPED_DARK;
            }
            if (side && k == 12) return Mat.Q_DARK_LOG_Z;  // eave beam
            if (side && dz % 5 == 0 && k < 12) return Mat.Q_DARK_LOG;  // posts between trusses
            // Lanterns on both centre columns every 10 dz, at k 8 under chains.
            if ((lx == 8 || lx == 9) && dz % 10 == 0) {  // hanging lanterns down the middle
                if (k == 8) return Mat.HANGING_LANTERN;
                if (k > 8) return Mat.CHAIN;
            }
            // Side-wall banners every 5 dz from dz 3 at k 9, stopping more than three short of the
            // gallery wall.
            if (side && dz % 5 == 3 && k == 9 && dz < depth - 3) {  // banners on the side walls
                boolean blue = (dz / 5 + room + (lx == 1 ? 0 : 1)) % 2 == 0;
                return lx == 1 ? blue ? Mat.Q_BANNER_BLUE_E : Mat.Q_BANNER_GREEN_E
                    : blue ? Mat.Q_BANNER_BLUE_W : Mat.Q_BANNER_GREEN_W;
            }
            // dz == 1 is the row against the outer end wall.
            if (dz == 1) {  // end wall: banners, chests and barrels, lanterns
                if (k == 9 && lx >= 6 && lx <= 11) {
                    boolean blue = lx % 2 == 0;
                    return north ? blue ? Mat.Q_BANNER_BLUE_S : Mat.Q_BANNER_GREEN_S
                        : blue ? Mat.Q_BANNER_BLUE_N : Mat.Q_BANNER_GREEN_N;
                }
                if (k == 0 && lx >= 4 && lx <= 13)
                    return lx % 2 == 0 ? north ? Mat.Q_CHEST_S : Mat.Q_CHEST_N : Mat.BARREL;
                return k == 1 && (lx == 5 || lx == 13) ? Mat.LANTERN : null;
            }
            // Storage rack at dz 26..29: a log shelf at k 3 over a slab on the lx 1 side, and
            // barrels with a lantern on the far side.
            boolean rack = dz >= 26 && dz <= 29;  // storage rack
            if (lx == 1 && rack && k == 3) return Mat.Q_SPRUCE_LOG_Z;
            if (lx == QROOM - 1 && dz >= 27 && dz <= 28 && k == 1) return Mat.BARREL;
            if (lx == QROOM - 1 && dz == 27 && k == 2) return Mat.LANTERN;
            if (k != 0) return null;
            if (lx == 1 && rack) return Mat.ROOF_SLAB;
            if (lx == QROOM - 1 && rack || lx == QROOM - 2 && dz >= 27 && dz <= 28)
                return Mat.BARREL;
            // beds along both side walls, chests at their feet
            if (dz % 5 == 2 && dz <= 17) switch (lx) {
                case 1:  return Mat.Q_BED_HEAD_W;
                case 2:  return Mat.Q_BED_FOOT_W;
                case 3:  return Mat.Q_CHEST_E;
                case QROOM - 3: return Mat.Q_CHEST_W;
                case QROOM - 2: return Mat.Q_BED_FOOT_E;
                case QROOM - 1: return Mat.Q_BED_HEAD_E;
            }
            // Carpet over lx 5..12, dz 3..18: blue field with a green border.
            if (lx >= 5 && lx <= 12 && dz >= 3 && dz <= 18)  // carpet: blue field + green border
                return lx == 5 || lx == 12 || dz == 3 || dz == 18
                    ? Mat.Q_CARPET_GREEN : Mat.CARPET_BLUE;
            // Hearth at dz 22..24 with two campfires in the middle; quarters lays stone bricks
            // beneath it, and ROOF_SLAB seats stand at lx 5 and 12.
            if (dz >= 22 && dz <= 24) {  // hearth
                if (lx >= 7 && lx <= 10)
                    return dz == 23 && (lx == 8 || lx == 9) ? Mat.CAMPFIRE : Mat.SMOOTH_SLAB;
                if (lx == 5 || lx == QROOM - 1 - 4) return Mat.ROOF_SLAB;
            }
            return null;
        }
        private static Mat quarters(int x, int y, int z) {
            int[] w = QUARTERS;
            int k = y - BASE;
            // k runs from -1 (the floor) up to the ceiling at 16.
            if (k < -1 || k > w[4]) return null;
            boolean gallery = z >= 12 && z <= 16;
            boolean outer = x == w[0] || x == w[1] || z == w[2] || z == w[3];
            if (k == -1) {  // floor: stone under walls and hearths, planks elsewhere
                if (outer || z == 11 || z == 17 || (gallery && (z == 12 || z == 16)))
                    return Mat.STONE_BRICKS;
                if (gallery) return Mat.DARK_PLANKS;  // gallery floor under carpet
                // Uses the same bay and dz arithmetic as quartersRoom to put stone under the
                // dividing walls and hearths.
                int room = Math.min(3, (x - w[0]) / 17), lx = x - w[0] - room * 17;
                int dz = z < 12 ? z - w[2] : w[3] - z;
                return lx == 0 || (dz >= 21 && dz <= 25 && lx >= 6 && lx <= 11)
                    ? Mat.STONE_BRICKS : Mat.SPRUCE_PLANKS;
            }
            if (outer) {
                // The gallery runs out through the outer wall at x = -44, up to k 12.
                if (x == w[1] && gallery && k <= 12) return Mat.AIR;  // gallery opening
                boolean alongX = z == w[2] || z == w[3];
                // Posts on the long outer walls at bay positions lx 0, 3 and 14, and every 5 z on
                // the short walls.
                int lxw = Math.floorMod(x - w[0], 17);
                return qWall(k, alongX ? lxw == 0 || lxw == 3 || lxw == QROOM - 3
                    : Math.floorMod(z - w[2], 5) == 0, alongX);
            }
            return gallery ? quartersGallery(x, z, k) : quartersRoom(x, z, k);
        }

        // ——— TRAINING HALL: sand rings, targets, weapon rack ———
        private static Mat training(int x, int y, int z) {
            int[] w = TRAINING;
            int k = y - BASE;
            boolean wall = x == w[0] || x == w[1] || z == w[2] || z == w[3];
            if (y == BASE - 1) {
                if (wall) return Mat.STONE_BRICKS;
                // Each ring lays sand within its radius and stripped log in the one-block band
                // outside it.
                for (int[] r : RINGS) {
                    double d = dist(x - r[0], z - r[1]);
                    if (d <= r[2] + 1.0) return d <= r[2] ? Mat.SAND : Mat.STRIPPED_LOG;
                }
                return Math.floorMod(x, 5) == 0 ? Mat.DARK_PLANKS : Mat.SPRUCE_PLANKS;
            }
            if (k < 0 || k > w[4]) return wall ? timber(w, x, y, z, TRAIN_EAVE, false, null, 3, 4, 8) : null;
            if (!wall) {
                for (int[] r : RINGS) {  // corner posts with lanterns around each ring
                    // Diagonal post offset c = round((r + 1) × 0.7071) is 6 for r = 7 and 5 for r
                    // = 6, so each post stands just outside its ring's log border.
                    int c = (int) Math.round((r[2] + 1) * 0.7071);
                    if (Math.abs(x - r[0]) == c && Math.abs(z - r[1]) == c && k <= 2)
                        return k == 2 ? Mat.LANTERN : Mat.DARK_LOG;
                    Mat m;  // chandelier over each ring
                    // A chandelier hangs over each ring centre at kc 8.
                    if ((m = chandelier(x, z, k, r[0], r[1], 8, roofK(w, r[1], TRAIN_EAVE))) != null) return m;
                }
                // Targets along the low-z wall where x ≡ 0 (mod 6): hay at k 0..1 and a target
                // block at k 2..3.
                if (z == w[2] + 1 && Math.floorMod(x, 6) == 0 && k <= 3)
                    return k >= 2 ? Mat.TARGET : Mat.HAY;
                // weapon rack along the far wall
                if (z == w[3] - 1 && k <= 3 && x >= -108 && x <= -56) {
                    // Rack posts at x ≡ 0 (mod 4) rise to k 3. Between them sit a beam at k 3, a
                    // fence at k 1 and barrels at x ≡ 6 (mod 8), and k 2 stays empty.
                    if (Math.floorMod(x, 4) == 0) return Mat.DARK_LOG;
                    if (k == 3) return Mat.BEAM_X;
                    if (k == 1) return Mat.FENCE;
                    return k == 0 && Math.floorMod(x, 8) == 6 ? Mat.BARREL : null;
                }
                // braziers hung down the middle
                Mat m;
                // Lava braziers hang at x -96, -80 and -64 on row z -70, ending at k 11.
                for (int hx = -96; hx <= -64; hx += 16)
                    if ((m = hung(x, z, k, hx, -70, 11, roofK(w, -70, TRAIN_EAVE), Mat.LAVA_CAULDRON)) != null) return m;
                return timber(w, x, y, z, TRAIN_EAVE, false, null, 3, 4, 8);
            }
            return timber(w, x, y, z, TRAIN_EAVE, false, null, 3, 4, 8);
        }

        // ——— MAP ROOM: map and plan boards, round table, flat timber ceiling ———
        private static Mat mapDisplays(int x, int y, int z) {
            // —— the map board on the low-z wall, framed in gold ——
            int[] w = MAP_ROOM;
            int k = y - BASE;
            // hx and hy are distances from the board centre to the cell centre; onMap covers the
            // face plus a one-block frame.
            double hx = Math.abs(x + 0.5 - MAP_X);
            double hy = Math.abs(y + 0.5 - MAP_Y);
            boolean onMap = hx <= MAP_HX + 1.0 && hy <= MAP_HY + 1.0;
            // The low-z wall cells behind the board become a dark mount.
            if (z == w[2] && onMap) return Mat.DARK_PLANKS;            // mount board
            if (z == w[2] + 1 && onMap && (hx > MAP_HX || hy > MAP_HY))
                return Mat.GOLD_BLOCK;                                 // display frame
            // A volume three deep in front of the board comes back as AIR, and mapRoom turns it
            // into null so nothing else, timber's braces included, is placed there.
            if (z > w[2] && z <= w[2] + 3 && hx <= MAP_HX + 2.5 && hy <= MAP_HY + 1.0 && k > 0)
                return Mat.AIR;                                        // clear the board
            // —— the plan board on the high-x wall ——
            double pz = Math.abs(z + 0.5 - PLAN_Z);
            double py = Math.abs(y + 0.5 - PLAN_Y);
            boolean onPlan = pz <= PLAN_HW + 1 && py <= PLAN_HH + 1;
            if (x == w[1] && onPlan) return Mat.DARK_PLANKS;
            if (x == w[1] - 1 && onPlan && (pz > PLAN_HW || py > PLAN_HH))
                return Mat.GOLD_BLOCK;
            // The same clearing in front of the plan board, three deep from the high-x wall.
            if (x < w[1] && x >= w[1] - 3 && pz <= PLAN_HW + 2.5 && py <= PLAN_HH + 2.5)
                return Mat.AIR;
            return null;
        }

        private static Mat mapRoom(int x, int y, int z) {
            int[] w = MAP_ROOM;
            int k = y - BASE;
            // Floor: stone bricks along the walls, planks inside with a dark row every 5 x.
            if (y == BASE - 1) return x == w[0] || x == w[1] || z == w[2] || z == w[3]
                ? Mat.STONE_BRICKS : Math.floorMod(x, 5) == 0 ? Mat.DARK_PLANKS : Mat.SPRUCE_PLANKS;
            if (k < 0 || k > w[4]) return null;
            Mat m;
            // Board results win over the rest of the room; AIR becomes null, which leaves Carve's
            // air in place.
            if ((m = mapDisplays(x, y, z)) != null) return m == Mat.AIR ? null : m;
            // round planning table
            double d = dist(x - 78, z + 62);
            // Round table centred at (78, -62): plank top with a stripped-log rim between radius
            // 4.5 and 5.5.
            if (k == 0 && d <= 5.5) return d > 4.5 ? Mat.STRIPPED_LOG : Mat.SPRUCE_PLANKS;
            if (k == 1 && d < 0.5) return Mat.LANTERN;
            // Candles on the ring of radius about 3 where x + z ≡ 0 (mod 3), around a central
            // lantern.
            if (k == 1 && Math.abs(d - 3) < 0.5 && Math.floorMod(x + z, 3) == 0) return Mat.CANDLES;
            // Seats on the ring at radius 7: cells whose rounded angle lies in the first 8° of
            // each 30° step, giving twelve short arcs.
            if (k == 0 && d > 6.5 && d <= 7.5
                && Math.floorMod((int) Math.round(Math.toDegrees(angle(x - 78, z + 62))), 30)
                    < 8) return Mat.ROOF_SLAB;
            // pendants over the table
            if ((m = chandelier(x, z, k, 78, -62, 14, w[4] - 1)) != null) return m;
            // braziers near the map wall
            if ((x == 55 || x == 101) && z == w[2] + 4 && k <= 1)
                return k == 1 ? Mat.LAVA_CAULDRON : Mat.DARK_LOG;
            // hanging braziers
            for (int hx = 62; hx <= 94; hx += 32)
                if ((m = hung(x, z, k, hx, -70, 16, w[4] - 1, Mat.LAVA_CAULDRON)) != null) return m;
            // bookshelves along the low-x wall
            if (x == w[0] + 1 && z >= w[2] + 2 && z <= w[3] - 4 && k <= 3) return Mat.BOOKSHELF;
            // Flat timber shell: the eave is the full height, bannerWalls 2 puts banners on the
            // high-z wall only, and they span k 20..32.
            return timber(w, x, y, z, w[4], true, null, 2, 20, 32);
        }

        /** Shared timber shell of the side halls: pitched or flat roof,
         *  post lattice, banners and a stone base course. */
        private static Mat timber(int[] w, int x, int y, int z, int eave, boolean flat,
                int[] posts, int bannerWalls, int bannerLow, int bannerTop)
        {
            // k counts from BASE; cells outside 0..top are left empty.
            int k = y - BASE, top = w[4];
            if (k < 0 || k > top) return null;
            double zc = (w[2] + w[3] + 1) / 2.0, half = (w[3] - w[2] + 1) / 2.0;
            // Lattice lines start 4 in from x0 and z0 under pitched roofs and 2 in under flat
            // ones, then repeat every 8.
            int off = flat ? 2 : 4;  // post lattice offset
            int roof = flat ? top : roofK(w, z, eave);
            // gx and gz mark lattice columns and rows strictly inside the walls, for example x =
            // 48, 56, … , 108 in FEAST.
            boolean gx = Math.floorMod(x - w[0] - off, 8) == 0 && x > w[0] && x < w[1];
            boolean gz = Math.floorMod(z - w[2] - off, 8) == 0 && z > w[2] && z < w[3];
            // Everything from the roof line up to top is solid roof.
            if (k >= roof) {
                int s = Math.floorMod(x - w[0], 16);
                // Pitched roofs get a three-row skylight along the ridge in x positions 7..9 of
                // every 16, WINDOW below and LIGHT in the top layer.
                if (!flat && Math.abs(z + 0.5 - zc) <= 1.5
                        && s >= 7 && s <= 9 && x > w[0] && x < w[1])
                    return k == top ? Mat.LIGHT : Mat.WINDOW;
                // Flat ceilings carry a LIGHT every 8 blocks each way. Pitched roofs show dark
                // logs on lattice lines and a BEAM_X ridge in the centre row.
                return flat ? Math.floorMod(x - w[0], 8) == 6
                        && Math.floorMod(z - w[2], 8) == 6
                        ? Mat.LIGHT : Mat.SPRUCE_PLANKS
                    : k == roof && gx ? Mat.DARK_LOG
                    : k == roof && Math.abs(z + 0.5 - zc) <= 0.5 ? Mat.BEAM_X
                    : Mat.SPRUCE_PLANKS;
            }
            // interior cells: posts, trusses, braces, banners
            boolean alongX = z == w[2] || z == w[3];
            // Interior cells, on neither an x wall nor a z wall.
            if (!alongX && x != w[0] && x != w[1]) {
                // free-standing posts on the given z rows
                if (posts != null && gx)
                    for (int pz : posts) if (z == pz) return Mat.DARK_LOG;
                // On a pitched roof each lattice line carries a frame: eave beam, rafters, a king
                // post on the centre row, and knee braces.
                if (!flat && gx) {
                    if (k == eave) return Mat.BEAM_Z;
                    if (k > eave) {
                        // rafters rising from the eave to the ridge
                        double rise = 0.7 * (top - eave) / half;
                        double fa = eave + rise * (z + 0.5 - w[2]);
                        double fb = eave + rise * (w[3] + 0.5 - z);
                        if (Math.abs(k + 0.5 - fa) <= 0.5
                            || Math.abs(k + 0.5 - fb) <= 0.5
                            || Math.abs(z + 0.5 - zc) <= 0.5) return Mat.DARK_LOG;
                    }
                    // knee braces under the eave
                    int dw = Math.min(z - w[2], w[3] - z);
                    // Knee braces step one block per row, from dw 1 at eave - 3 to dw 3 at eave -
                    // 1.
                    if (k >= eave - 3 && k < eave && dw == k - (eave - 4))
                        return Mat.DARK_LOG;
                }
                if (flat) {
                    // flat ceiling: beam grid with corner braces
                    boolean cx = Math.floorMod(x - w[0], 8) == 2;
                    boolean cz = Math.floorMod(z - w[2], 8) == 2;
                    if (k == top - 1 && (cx || cz))
                        return cx ? Mat.BEAM_Z : Mat.BEAM_X;
                    int d = k - (top - 5);
                    if (d >= 1 && d <= 3 && (cx && Math.min(z - w[2], w[3] - z) == d
                            || cz && Math.min(x - w[0], w[1] - x) == d))
                        return Mat.DARK_LOG;
                }
                // banners on the chosen long walls, skipped where a passage opens
                int wz = (bannerWalls & 1) != 0 && z == w[2] + 1 ? w[2]
                    : (bannerWalls & 2) != 0 && z == w[3] - 1 ? w[3] : Integer.MIN_VALUE;
                // bannerWalls is a bit set: bit 1 hangs banners one block inside the z0 wall and
                // bit 2 inside the z1 wall. wz records that wall, and MIN_VALUE means none.
                if (wz != Integer.MIN_VALUE && k >= bannerLow && k <= bannerTop) {
                    int c0 = w[0] + off + 4;
                    // dx is the offset from the nearest banner centre cx on the grid c0 + 8m,
                    // folded into -2..5; only -2..2 are banner cells. In FEAST, c0 = 52, so
                    // centres fall at 52, 60, … , 108.
                    int dx = Math.floorMod(x - c0 + 2, 8) - 2, cx = x - dx;
                    boolean clear = cx - 2 > w[0] && cx + 2 < w[1];
                    // A banner is dropped if any column within 3 of its centre has an opening in
                    // the wall or one block outside it. In the map room, c0 = 50 and the opening
                    // at x 44..50, z -40 removes the banner at 50.
                    for (int i = -3; i <= 3 && clear; i++)
                        clear = !passage(cx + i, BASE, wz)
                            && !passage(cx + i, BASE, wz + (wz == w[2] ? -1 : 1));
                    // The bottom edge rises with |dx|, so the banner hangs to a point at its
                    // centre. A yellow border frames the top, sides and bottom row, and the field
                    // alternates blue and green from banner to banner.
                    if (dx <= 2 && clear && k >= bannerLow + Math.abs(dx))
                        return k == bannerTop || Math.abs(dx) == 2 || k == bannerLow
                            ? Mat.WOOL_YELLOW
                            : Math.floorMod(Math.floorDiv(x - c0 + 2, 8), 2) == 0
                                ? Mat.WOOL_BLUE : Mat.WOOL_GREEN;
                }
                return null;
            }
            // Wall cells inside an opening stay empty, so the walls open onto the hall's passages.
            if (passage(x, y, z)) return null;
            // Cells beside or just above an opening become a log frame around it.
            if (passage(x, y - 1, z) || passage(x + 1, y, z)
                    || passage(x - 1, y, z) || passage(x, y, z + 1)
                    || passage(x, y, z - 1))
                return Mat.DARK_LOG;  // log frame around passages through the wall
            // corner and lattice posts
            if ((alongX && (x == w[0] || x == w[1])) || (alongX ? gx : gz)) return Mat.DARK_LOG;
            if (k <= 2)  // stone base course
            {
                // Stone mix from (7x + 13z + 5k) mod 9: one value in nine gives mossy cobble, two
                // give cobble and six give stone bricks.
                int r = Math.floorMod(x * 7 + z * 13 + k * 5, 9);
                return r == 0 ? Mat.MOSSY_COBBLE : r < 3 ? Mat.COBBLE : Mat.STONE_BRICKS;
            }
            // Horizontal beams at k 3 and just under the eave, laid along the wall's own axis.
            if (k == 3 || k == eave - 1) return alongX ? Mat.BEAM_X : Mat.BEAM_Z;
            return Mat.SPRUCE_PLANKS;
        }
    }

    /** Grand stair: two flights of broad steps between gold side rails. */
    static final class GrandStairs extends Piece {
        /**
         * Half-width of the flights; the gold side rails stand at |x| = 22.
         */
        static final int HALF = 22;
        /**
         * Each flight starts at the named z and drops one block for every two z toward +z.
         */
        static final int LOW_EDGE = 384, HIGH_EDGE = 316;
        GrandStairs() { super(45, new Box(-HALF, BASE - 11, HIGH_EDGE - 2,
            HALF, BASE, LOW_EDGE + 10)); }
        protected Mat at(int x, int y, int z) {
            int ax = Math.abs(x), top, floor; boolean front;
            // Lower flight, z 384..391: the top falls from BASE - 7 = 108 to 105, filled down to
            // 104.
            if (z >= LOW_EDGE && z <= LOW_EDGE + 7)        // lower flight
                { top = BASE - 7 - (z - LOW_EDGE) / 2; floor = BASE - 11;
                front = (z - LOW_EDGE) % 2 == 1; }
            else if (z >= HIGH_EDGE && z <= HIGH_EDGE + 11) // upper flight
                { top = BASE - 1 - (z - HIGH_EDGE) / 2; floor = BASE - 7;
                // Upper flight, z 316..327: from BASE - 1 = 114 down to 109, over a base at 108.
                // Odd z offsets are stair-block fronts and even ones quartz treads.
                front = (z - HIGH_EDGE) % 2 == 1; }
            else return null;
            // Rails rise from one above the flight's floor to one above the step top.
            if (ax == HALF) return y > floor && y <= top + 1 ? Mat.GOLD : null;
            // Below each step the flight is solid CREAM down to its floor.
            if (y >= floor && y <= top)
            {
                if (y == top) return front ? Mat.STAIRS_N
                    : Mat.QUARTZ;
                return Mat.CREAM;
            }
            return null;
        }
    }
}
