/*
 * Computes an integer block code for any world position in a fixed built area. The area holds a
 * corridor with side rooms, a stairwell down to a hall with a machine, an office and a set east of
 * the hall, and a cavern and lower level beneath. at() first rejects positions outside a
 * y-dependent box. Above y 24 it lets FacilityUpper override, and at or below y 24 it hands off to
 * lower(). Otherwise it picks one region by an ordered series of bounds tests, and that region's
 * function decides by height above its own floor. All variation comes from a salted position hash,
 * so a position always maps to the same code; wallBehind calls back into at() for a neighbouring
 * block.
 */
package com.melmelix.kolkata.plan;

import com.melmelix.world.realm.RealmNoise;

import java.util.Arrays;

/**
 * Block plan of the facility realm: {@link #at} maps a world position to a block code.
 * <p>
 * World x is {@code OX + px}; the methods below take plan-local {@code px}.
 */
public final class FacilityPlan {

    /**
     * Holds only static tables and functions; it is never instantiated.
     */
    private FacilityPlan() {}

    /** World x of the plan's origin. */
    public static final int OX = 6144;
    /** Lowest y the plan covers. */
    public static final int MIN_Y = 4;
    /** Highest y the plan covers. */
    public static final int MAX_Y = 72;

    /** Standing level of the corridor and the rooms. */
    public static final int FLOOR = 41;
    /** Standing level of the hall, the office and the set. */
    public static final int HALL_FLOOR = 36;
    /** Standing level of the cavern. */
    public static final int LOWER = 9;

    // ---- the spine ---------------------------------------------------------

    static final int COR_X0 = 21, COR_X1 = 79, HALL_X0 = 86, HALL_X1 = 116, HALL_Z = 15;
    /** The stairwell between the corridor and the hall floors. */
    static final int STAIR_X0 = 80, STAIR_X1 = 85;
    /** The office east of the hall. */
    public static final int OFF_X0 = 118, OFF_X1 = 130, OFF_Z0 = -6, OFF_Z1 = 6;
    /** The terminal in the office. */
    public static final int TERMINAL_X = 129, TERMINAL_Y = 36, TERMINAL_Z = -1;
    /** The wall of monitors in the office. */
    public static final int MONITORS_X = 124, MONITORS_Y = 37, MONITORS_Z = -5;
    /**
     * SET_TOP is the set's ceiling layer; set() puts light concrete there and rock above it up to
     * y 52.
     */
    public static final int SET_X0 = 119, SET_X1 = 131, SET_Z0 = 12, SET_Z1 = 24, SET_TOP = 42;
    /** The glass cell inside the set. */
    static final int CELL_X0 = 123, CELL_X1 = 127, CELL_Z0 = 16, CELL_Z1 = 20;
    /**
     * Block-centre coordinates of (125, 18), the cell floor block where set() places prop 78; the
     * set's yellow floor ring and the DOCTORS positions are measured from here.
     */
    public static final double SUBJECT_X = 125.5, SUBJECT_Z = 18.5;
    public static final double CAM_X = 130.4, CAM_Y = 41.2, CAM_Z = 23.4;

    // ---- the doctors -------------------------------------------------------

    /** x, y, z, yaw of each doctor. */
    public static final double[][] DOCTORS = {
            {SUBJECT_X - 4.0, MONITORS_Y - 1, SUBJECT_Z - 3.0, 90},
            {SUBJECT_X - 4.0, MONITORS_Y - 1, SUBJECT_Z + 1.0, 90},
            {SUBJECT_X + 3.0, MONITORS_Y - 1, SUBJECT_Z - 4.0, 45},
    };

    // ---- the cavern --------------------------------------------------------

    static final int CAV_X0 = 72, CAV_X1 = 98, CAV_Z = 10, CAV_TOP = 20;

    public static final int GEN_TOP = 24;
    /** Eastern bound of the lower level. */
    public static final int LOWER_X1 = CAV_X1 + 118;
    public static final int FALL_X0 = 81, FALL_X1 = 90, FALL_Z = 2;
    public static final int BLOCK_X0 = 77, BLOCK_X1 = 79;
    public static final int RESTORE_X0 = 74, RESTORE_X1 = 92, RESTORE_Z = 4;
    public static final int RESTORE_Y0 = LOWER - 1, RESTORE_Y1 = 46;

    // ---- landing + spawn ---------------------------------------------------

    /** Safe feet spots on the lower floor: plan-local x, z and yaw. */
    public static final double[][] LANDING = {
            {85.5, -3.5, 20}, {88.5, 3.5, 200}, {82.5, 3.5, 160},
            {91.5, -3.5, 330}, {79.5, -0.5, 270}, {94.5, 0.5, 90},
    };

    /**
     * Plan-local x 3.5, z 0.5 falls inside the airlock row of ROOMS (x 0 to 8, z -3 to 3).
     */
    public static final double ARRIVAL_X = 3.5, ARRIVAL_Z = 0.5;
    public static final float ARRIVAL_YAW = -90;

    /**
     * x 88.5 lies inside the hall bounds (86 to 116), and y 36 equals HALL_FLOOR.
     */
    public static final double DEEP_X = 88.5, DEEP_Y = 36, DEEP_Z = 0.5;

    /** Room indices into {@link #ROOMS}. */
    static final int R_AIRLOCK = 0, R_CHECK = 1, R_OFFICE = 2, R_LAB_A = 3;
    /**
     * Each index is the row of that room in ROOMS and DOORS, and the case label used in dress().
     */
    static final int R_SERVER = 4, R_STORE = 5, R_LAB_B = 6;

    /** Appends the upper floors' bodies to this plan's own. */
    private static double[][] withUpper(double[][] base) {
        // Reading FacilityUpper.BODIES here makes that class initialise before this array is
        // built.
        double[][] up = FacilityUpper.BODIES;
        // Arrays.copyOf copies only the row references of base and pads with nulls, which
        // arraycopy then overwrites with the upper rows. The result shares its inner arrays with
        // both sources.
        double[][] out = Arrays.copyOf(base, base.length + up.length);
        System.arraycopy(up, 0, out, base.length, up.length);
        return out;
    }

    /** Bodies, plan-local x, y, z and yaw. */
    public static final double[][] BODIES = withUpper(new double[][] {
            {15.5, FLOOR, 1.5, 100},
            {33.5, FLOOR, 11.5, 270},
            {48.5, FLOOR, -1.0, 95},
            {66.5, FLOOR, -9.5, 300},
            {29.5, FLOOR, -7.5, 90},
            {96.5, HALL_FLOOR, 8.5, 45},
            {94.5, HALL_FLOOR, -6.5, 300},
    });

    // ---- room table --------------------------------------------------------
    // x0, z0, x1, z1 (plan-local), floor, top.

    static final int[][] ROOMS = {
            {0, -3, 8, 3, 41, 45},     // R_AIRLOCK
            {9, -6, 20, 6, 41, 45},    // R_CHECK
            {25, -14, 38, -3, 41, 45}, // R_OFFICE
            {25, 3, 38, 14, 41, 45},   // R_LAB_A
            {42, -16, 56, -3, 41, 45}, // R_SERVER
            {42, 3, 56, 16, 41, 45},   // R_STORE
            {60, -14, 76, -3, 41, 45}, // R_LAB_B
    };

    /** Doorway x on each room's corridor side, or -1 for none. */
    static final int[] DOORS = {
            -1, -1,
            30, 30, 48, 48, 66,
    };

    /** Centre of the machine in the hall. */
    public static final int MACH_X = 102, MACH_Y = 40, MACH_Z = 0;

    /** Block code at world (x, y, z); NONE outside the plan. */
    public static int at(int x, int y, int z) {
        // Region bounds below are plan-local, so for example world x 6200 becomes px 56.
        int px = x - OX;
        // The box depends on y. At or below y 24, px runs from -3 to 216 (CAV_X1 + 118, the same
        // value as LOWER_X1) and |z| may reach 47. Above y 24, px runs only to 134 (HALL_X1 + 18)
        // and |z| to 38. Outside the box, or outside y 4 to 72, the result is NONE.
        if (px < -3 || px > (y <= 24 ? CAV_X1 + 118 : HALL_X1 + 18) || Math.abs(z) > (y <= 24 ? 47 : 38)
                || y < MIN_Y || y > MAX_Y) return KolkataCodes.NONE;
        // Above y 24 the upper floors take precedence wherever they place a block.
        if (y > 24) {
            // Only -1 counts as "nothing placed"; any other upper code, AIR included, is returned
            // unchanged.
            int u = FacilityUpper.at(px, y, z);
            if (u != -1) return u;
        }
        // Every position at or below y 24 belongs to lower(), whatever its x or z.
        if (y <= 24) return lower(px, y, z);
        // The first region whose bounds contain the position wins. The hall is tested before the
        // wall at x 117 and the office east of it.
        if (px >= HALL_X0 && px <= HALL_X1 && Math.abs(z) <= HALL_Z) return hall(px, y, z);
        if (px >= OFF_X0 && px <= OFF_X1 && z >= OFF_Z0 && z <= OFF_Z1) return office(px, y, z);
        // The wall between the hall and the office: a doorway and a glass window.
        if (px == HALL_X1 + 1 && z >= OFF_Z0 && z <= OFF_Z1 && y >= HALL_FLOOR - 1 && y <= HALL_FLOOR + 4) {
            // h is measured from the hall floor, so the dividing wall spans from the floor layer
            // (h -1) to h 4.
            int h = y - HALL_FLOOR;
            // The two-wide, three-high doorway and the three-wide glass strip use the same z
            // ranges as the openings hall() and office() cut at x 116 and x 118, so the wall is
            // open straight through.
            if ((z == 0 || z == 1) && h >= 0 && h <= 2) return KolkataCodes.AIR;
            if (z >= -5 && z <= -3 && h >= 1 && h <= 2) return KolkataCodes.GLASS;
            // h -1 is the floor layer, which continues the shared floor pattern under the wall.
            return h == -1 ? floorBlock(px, z, false) : KolkataCodes.C_GREY;
        }
        if (px >= SET_X0 && px <= SET_X1 && z >= SET_Z0 && z <= SET_Z1) return set(px, y, z);
        if (px >= STAIR_X0 && px <= STAIR_X1 && Math.abs(z) <= 2) return stair(px, y, z);
        if (px >= COR_X0 && px <= COR_X1 && Math.abs(z) <= 2) return corridor(px, y, z);
        // Rows are scanned in index order and the first containing room is used; as given, no two
        // rows overlap.
        for (int r = 0; r < ROOMS.length; r++) {
            int[] b = ROOMS[r];
            if (px >= b[0] && px <= b[2] && z >= b[1] && z <= b[3]) return room(r, b, px, y, z);
        }
        // A one-block shell around built ground becomes walls. It is deepslate below the corridor
        // floor west of the hall, and grey concrete elsewhere.
        if (near(px, z)) return y < FLOOR - 1 && px < HALL_X0 ? KolkataCodes.DEEPSLATE : KolkataCodes.C_GREY;
        // Positions beyond the shell are solid rock up to y 52, and NONE above.
        return y > 52 ? KolkataCodes.NONE : rock(px, y, z);
    }

    /** Within one block of built ground. */
    private static boolean near(int px, int z) {
        // The hall box grown by one block on each side.
        if (px >= HALL_X0 - 1 && px <= HALL_X1 + 1 && Math.abs(z) <= HALL_Z + 1) return true;
        // A band |z| <= 3 from x 20 to 86 wraps both the corridor (|z| <= 2) and the stairwell, so
        // their side walls come from here.
        if (px >= COR_X0 - 1 && px <= HALL_X0 && Math.abs(z) <= 3) return true;
        // Each room rectangle grown by one block.
        for (int[] b : ROOMS) if (px >= b[0] - 1 && px <= b[2] + 1 && z >= b[1] - 1 && z <= b[3] + 1) return true;
        return false;
    }

    /** Per-position hash, salted for this plan. */
    static double hash(long u, long v, long salt) {
        // The fixed constant is XORed into the caller's salt, so this plan's draws differ from raw
        // RealmNoise.hash calls with the same small salts. Every caller compares the result with
        // thresholds between 0 and 1, or scales it by 4 to pick a facing from 0 to 3.
        return RealmNoise.hash(u, v, 0x666163_6c6974L ^ salt);
    }

    /** Surrounding rock: deepslate with rare tuff. */
    static int rock(int px, int y, int z) {
        // The hash includes y on both axes, so about 6% of rock cells, scattered in three
        // dimensions, become tuff.
        double h = hash(px * 7 + y, z * 3 - y, 90);
        return h < 0.06 ? KolkataCodes.TUFF : KolkataCodes.DEEPSLATE;
    }

    // ---- shared helpers ----------------------------------------------------

    /** Whether a block code is a full solid block. */
    static boolean solid(int code) {
        // Compares the base code, so any extra bits packed into code do not affect the test.
        int b = KolkataCodes.base(code);
        return b == KolkataCodes.C_WHITE || b == KolkataCodes.C_LIGHT || b == KolkataCodes.C_GREY
                || b == KolkataCodes.C_CYAN || b == KolkataCodes.C_BLACK || b == KolkataCodes.C_YELLOW
                || b == KolkataCodes.DEEPSLATE
                || b == KolkataCodes.POLISHED_DEEPSLATE || b == KolkataCodes.DEEPSLATE_TILES
                || b == KolkataCodes.CALCITE || b == KolkataCodes.TUFF
                || b == KolkataCodes.CRACKED_BRICKS || b == KolkataCodes.TINTED
                || b == KolkataCodes.IRON_BLOCK || b == KolkataCodes.GLASS
                || b == KolkataCodes.COBBLED_DEEPSLATE || b == KolkataCodes.DEEPSLATE_BRICKS
                || b == KolkataCodes.CRACKED_DEEPSLATE_BRICKS || b == KolkataCodes.CRACKED_DEEPSLATE_TILES
                || b == KolkataCodes.WEATHERED_COPPER || b == KolkataCodes.CUT_COPPER
                || b == KolkataCodes.BOOKSHELF || b == KolkataCodes.DRIPSTONE || b == KolkataCodes.GRAVEL;
    }

    /** Whether a solid block other than glass backs a prop with this facing. */
    static boolean wallBehind(int px, int y, int z, int facing) {
        // at() takes world coordinates, so OX is added back before the neighbouring block is
        // looked up. The neighbour is px - dx(facing), z - dz(facing).
        int c = at(OX + px - KolkataCodes.dx(facing), y, z - KolkataCodes.dz(facing));
        // Glass and tinted glass count as solid in solid(), so they are excluded here explicitly;
        // props are never hung on windows or cell walls.
        return solid(c) && KolkataCodes.base(c) != KolkataCodes.GLASS
                && KolkataCodes.base(c) != KolkataCodes.TINTED;
    }

    /** Within a block and a half of a landing spot. */
    private static boolean landing(int px, int z) {
        // Compares block centres with each spot on both axes within 1.5, which gives a 3 by 3
        // square. For the spot (85.5, -3.5), px 84 to 86 and z -5 to -3 match.
        for (double[] l : LANDING) if (Math.abs(px + 0.5 - l[0]) <= 1.5 && Math.abs(z + 0.5 - l[1]) <= 1.5) return true;
        return false;
    }

    // ---- shared dressing ---------------------------------------------------

    /** Checkered floor with scattered grey and tuff; labs use diorite. */
    static int floorBlock(int px, int z, boolean lab) {
        // The salt is fixed and y is absent, so a given column gets the same floor wherever
        // floorBlock is used.
        double h = hash(px, z, 1);
        // 8% of cells are grey and 7% are tuff. The remaining 85% follow a checkerboard on the
        // parity of px + z.
        if (h < 0.08) return KolkataCodes.C_GREY;
        if (h < 0.15) return KolkataCodes.TUFF;
        if (lab) return ((px + z) & 1) == 0 ? KolkataCodes.DIORITE : KolkataCodes.PAVING;
        return ((px + z) & 1) == 0 ? KolkataCodes.PAVING : KolkataCodes.POLISHED_DEEPSLATE;
    }

    /** Ceiling lamp on a grid of {@code stepX} by 4, AIR between grid points. */
    static int lamp(int lx, int lz, int stepX, int facing, long salt) {
        // floorMod keeps the grid regular for negative local coordinates. With stepX 4 and lz 0,
        // lamps fall at x 1, 5, 9 and so on.
        if (Math.floorMod(lx, stepX) != 1 || Math.floorMod(lz, 4) != 0) return KolkataCodes.AIR;
        // The room or corridor salt is folded into the first hash coordinate, so rooms with the
        // same local layout get different lamp modes.
        return KolkataCodes.lamp(lampMode(hash(lx * 31 + salt, lz, 2)), facing);
    }

    /** Lamp mode picked from a hash value. */
    static int lampMode(double h) {
        // Shares by mode are 0 10%, 3 10%, 1 20%, 4 12%, 5 10%, 6 18% and 2 20%.
        return h < 0.10 ? 0 : h < 0.20 ? 3 : h < 0.40 ? 1 : h < 0.52 ? 4 : h < 0.62 ? 5 : h < 0.80 ? 6 : 2;
    }

    /** Debris under a lamp in mode 6 or 2, else AIR. */
    static int fallen(int lampCode, int px, int z) {
        // lamp() returns AIR off its grid, so this returns AIR everywhere except directly under
        // grid points whose lamp is in mode 6 or 2.
        if (KolkataCodes.base(lampCode) != KolkataCodes.LAMP) return KolkataCodes.AIR;
        int mode = KolkataCodes.value(lampCode);
        double h = hash(px, z, 12);
        // Mode 6 drops debris on 70% of draws and mode 2 on 20%. Mode 2 only passes when h < 0.20,
        // so it always yields prop 90. Mode 6 yields prop 90 below 0.45 and prop 58 from 0.45 to
        // 0.70.
        if (mode == 6 && h < 0.70 || mode == 2 && h < 0.20) {
            return KolkataCodes.prop(h < 0.45 ? 90 : 58, (int) (hash(px, z, 13) * 4));
        }
        return KolkataCodes.AIR;
    }

    /** Random floor litter, or AIR. */
    static int litter(int px, int z, long salt) {
        // Bands are prop 50 22%, 51 7%, 58 3%, 67 2.5% and 57 1.5%; the other 64% stays AIR. Each
        // facing comes from its own salt.
        double h = hash(px, z, 3 + salt);
        if (h < 0.22) return KolkataCodes.prop(50, (int) (hash(px, z, 4) * 4));
        if (h < 0.29) return KolkataCodes.prop(51, (int) (hash(px, z, 5) * 4));
        if (h < 0.32) return KolkataCodes.prop(58, (int) (hash(px, z, 6) * 4));
        if (h < 0.345) return KolkataCodes.prop(67, (int) (hash(px, z, 7) * 4));
        if (h < 0.36) return KolkataCodes.prop(57, (int) (hash(px, z, 8) * 4));
        return KolkataCodes.AIR;
    }

    // ---- walls -------------------------------------------------------------

    /** Unworn wall: grey base, cyan band, white with light stripes. */
    private static int cleanWall(int px, int y, int z, int floor) {
        // Unlike wall(), no hash is used, so the set's walls repeat exactly: grey base, cyan band
        // one up, then white with a light stripe where px + z is a multiple of 4.
        int h = y - floor;
        if (h == 1) return KolkataCodes.C_CYAN;
        if (h == 0) return KolkataCodes.C_GREY;
        return Math.floorMod(px + z, 4) == 0 ? KolkataCodes.C_LIGHT : KolkataCodes.C_WHITE;
    }

    /** Worn wall: patchy band, stripes, stains. */
    static int wall(int px, int y, int z, int floor) {
        int h = y - floor;
        // One hash value g drives every choice for this block, so the thresholds below divide a
        // single draw.
        double g = hash(px * 5 + y, z * 3 + px, 14);
        // The band at h 1 is 12% light, 12% cyan and 76% teal.
        if (h == 1) return g < 0.12 ? KolkataCodes.C_LIGHT : g < 0.24 ? KolkataCodes.C_CYAN : KolkataCodes.P_TEAL;
        // The floor layer and anything under it take grey.
        if (h <= 0) return KolkataCodes.C_GREY;
        if (Math.floorMod(px + z, 4) == 0) return KolkataCodes.C_LIGHT;
        // Stains cover 30% of h 2 and 8% of h 3. At h 3, g is then below 0.08 and so always below
        // 0.12, which makes every h 3 stain grey rather than tuff.
        if (h == 2 && g < 0.30 || h == 3 && g < 0.08) return g < 0.12 ? KolkataCodes.P_GREY : KolkataCodes.TUFF;
        // Unstained blocks are 10% calcite (g above 0.90) and otherwise diorite.
        return g > 0.90 ? KolkataCodes.CALCITE : KolkataCodes.DIORITE;
    }

    /** A scratch on a wall, one or two blocks above the floor. */
    static int gouge(int px, int y, int z, int floor, int facing) {
        if (y - floor < 1 || y - floor > 2) return KolkataCodes.AIR;
        // About 12% of wall-adjacent cells at h 1 and 2 get a scratch, and only where wallBehind
        // finds an opaque solid to hang it on.
        if (hash(px * 3 + y, z, 9) < 0.12 && wallBehind(px, y, z, facing))
            return KolkataCodes.prop(52, facing);
        return KolkataCodes.AIR;
    }

    /** Whether the block lies under a body's outline, turned by its yaw. */
    static boolean underBody(int px, int y, int z) {
        // Only bodies whose stored y, truncated, equals this block's y are tested, so each body
        // dresses a single layer.
        for (double[] b : BODIES) {
            if ((int) b[1] != y) continue;
            // Turns yaw into the forward vector (-sin yaw, cos yaw).
            double fx = -Math.sin(Math.toRadians(b[3])), fz = Math.cos(Math.toRadians(b[3]));
            double cx = px + 0.5 - b[0], cz = z + 0.5 - b[2];
            // along is the block centre's distance along that vector and across its distance
            // sideways. The outline runs from 0.9 behind to 2.4 ahead and 1.1 to each side. For
            // the body at (33.5, 11.5) with yaw 270, forward is +x, so px 33 to 35 and z 10 to 12
            // are covered.
            double along = cx * fx + cz * fz, across = Math.abs(-cx * fz + cz * fx);
            if (along > -0.9 && along < 2.4 && across < 1.1) return true;
        }
        return false;
    }

    // ---- rooms -------------------------------------------------------------

    private static int corridor(int px, int y, int z) {
        // The corridor floor layer is y 40 and its ceiling is y 45.
        int top = FLOOR + 4;
        if (y < FLOOR - 1) return KolkataCodes.DEEPSLATE;
        if (y > top) return KolkataCodes.NONE;
        if (y == FLOOR - 1) return floorBlock(px, z, false);
        if (y == top) return KolkataCodes.C_LIGHT;
        // Lamps hang one layer under the ceiling on the centre line, at x positions that leave 1
        // when divided by 4.
        if (y == top - 1 && z == 0) {
            int l = lamp(px, 0, 4, 0, 0);
            if (l != KolkataCodes.AIR) return l;
        }
        // |z| == 2 are the rows just inside the side walls; the walls themselves come from near()
        // at |z| == 3. Rows with z < 0 use facing 2 and the others facing 0.
        if (Math.abs(z) == 2) {
            int side = z < 0 ? 2 : 0;
            // Wall props alternate sides along the corridor.
            if (y == FLOOR + 3 && Math.floorMod(px, 12) == 7
                    && (Math.floorMod(px, 24) == 7) == (z < 0) && wallBehind(px, y, z, side))
                return KolkataCodes.prop(65, side);
            // Same scheme with 17 and 34: z > 0 gets px 43 and 77, and z < 0 gets px 26 and 60.
            if (y == FLOOR + 1 && Math.floorMod(px, 17) == 9
                    && (Math.floorMod(px, 34) == 9) == (z > 0) && wallBehind(px, y, z, side))
                return KolkataCodes.prop(91, side);
            int c = gouge(px, y, z, FLOOR, side);
            if (c != KolkataCodes.AIR) return c;
        }
        if (y == FLOOR) {
            // The prop at (34, 0) is anchored here; ghostAt then returns a code only for the other
            // cells its footprint covers, and NONE elsewhere.
            if (px == 34 && z == 0) return KolkataCodes.prop(53, 1);
            int g = Props.ghostAt(53, 34, FLOOR, 0, 1, px, y, z);
            if (g != KolkataCodes.NONE) return g;
            // BODIES rows at FLOOR are drawn as prop 50 laid over their outline.
            if (underBody(px, y, z)) return KolkataCodes.prop(50, (int) (hash(px, z, 4) * 4));
            if (px == 52 && z == -1) return KolkataCodes.prop(45, 0);
            if (px == 61 && z == 1) return KolkataCodes.prop(44, 3);
            if (px == 71 && z == -1) return KolkataCodes.prop(49, 1);
            if (px == 44 && z == 2) return KolkataCodes.prop(56, 0);
            // Debris from a ceiling lamp lands on a hashed lane of the corridor.
            if (z == (int) (hash(px, 7, 15) * 3) - 1) {
                int fl = fallen(lamp(px, 0, 4, 0, 0), px, z);
                if (fl != KolkataCodes.AIR) return fl;
            }
            return litter(px, z, 0L);
        }
        // These only reach cells the lamp test above left empty: 5% get prop 61, and every ninth x
        // on the centre line gets prop 60.
        if (y == top - 1 && hash(px, z, 10) < 0.05) return KolkataCodes.prop(61, 0);
        if (y == top - 1 && px % 9 == 4 && z == 0) return KolkataCodes.prop(60, (int) (hash(px, 3, 11) * 4));
        return KolkataCodes.AIR;
    }

    private static int room(int r, int[] b, int px, int y, int z) {
        // Layers are deepslate below the floor layer, patterned floor at floor - 1, light concrete
        // at top, and walls on the outline between; the interior goes to dress().
        int floor = b[4], top = b[5];
        if (y < floor - 1) return KolkataCodes.DEEPSLATE;
        if (y > top) return KolkataCodes.NONE;
        boolean edgeX = px == b[0] || px == b[2];
        boolean edgeZ = z == b[1] || z == b[3];
        boolean lab = r == R_LAB_A || r == R_LAB_B;
        if (y == floor - 1) return floorBlock(px, z, lab);
        if (y == top) return KolkataCodes.C_LIGHT;
        int door = DOORS[r];
        // Rooms north of the corridor (z0 < 0) face it with their z1 row and the rest with their
        // z0 row. The office (z -14 to -3) opens at z -3, and lab A (z 3 to 14) at z 3.
        boolean corridorSide = b[1] < 0 ? z == b[3] : z == b[1];
        // The doorway is two wide (door and door + 1) and three high, with wall above. For the
        // server room this opens x 48 and 49 at z -3. Rows holding -1 keep a closed wall.
        if (door >= 0 && corridorSide && (px == door || px == door + 1))
            return y - floor <= 2 ? KolkataCodes.AIR : wall(px, y, z, floor);
        // Passages along the plan's axis through the airlock and the check room.
        if (r == R_AIRLOCK && px == b[2] && Math.abs(z) <= 1)
            return y - floor <= 2 ? KolkataCodes.AIR : KolkataCodes.C_GREY;
        if (r == R_CHECK && px == b[2] && Math.abs(z) <= 1)
            return y - floor <= 2 ? KolkataCodes.AIR : KolkataCodes.C_GREY;
        if (r == R_CHECK && px == b[0] && Math.abs(z) <= 1)
            return y - floor <= 2 ? KolkataCodes.AIR : KolkataCodes.C_GREY;
        if (!edgeX && !edgeZ) {
            int h = y - floor;
            // lx and lz are offsets from the room's x0 and z0 corner, where 0 is the wall. w and d
            // are the offsets of the far walls; for the office, w is 13 and d is 11.
            int lx = px - b[0], lz = z - b[1];
            int w = b[2] - b[0], d = b[3] - b[1];
            // Lamps take precedence over furnishing at h 3, one layer under the ceiling. The grid
            // uses a step of 3 in x and the room index as salt, so interior lamps fall at lx 1, 4,
            // 7 and so on, and lz 4, 8.
            if (h == 3) {
                int l = lamp(lx, lz, 3, 0, r);
                if (l != KolkataCodes.AIR) return l;
            }
            if (h == 0 && underBody(px, y, z)) return KolkataCodes.prop(50, (int) (hash(px, z, 33) * 4));
            // Every room except the airlock hangs prop 65 near one inner corner, provided a real
            // wall backs it.
            if (h == 3 && lx == 1 && lz == d - 1 && r != R_AIRLOCK && wallBehind(px, y, z, 1))
                return KolkataCodes.prop(65, 1);
            int c = dress(r, b, px, y, z, h, lx, lz, w, d, floor);
            // Debris from a broken lamp may replace empty floor or litter, but never furniture
            // placed by dress().
            if (h == 0 && (c == KolkataCodes.AIR || litterKind(c))) {
                int fl = fallen(lamp(lx, lz, 3, 0, r), px, z);
                if (fl != KolkataCodes.AIR) return fl;
            }
            return c;
        }
        return wall(px, y, z, floor);
    }

    /** Whether a code is one of the litter props. */
    static boolean litterKind(int c) {
        // Matches exactly the five prop kinds that litter() can return.
        if (KolkataCodes.base(c) != KolkataCodes.PROP) return false;
        int k = KolkataCodes.value(c);
        return k == 50 || k == 51 || k == 58 || k == 67 || k == 57;
    }

    /** Furnishing of a room's interior, by room index. */
    private static int dress(int r, int[] b, int px, int y, int z, int h, int lx, int lz, int w, int d, int floor) {
        // Rooms north of the corridor use facing 0 and the others facing 2; only the server racks
        // read this.
        int wallIn = b[1] < 0 ? 0 : 2;
        switch (r) {
            case R_AIRLOCK: {
                // A three-by-three column at x 1: the prop sits at h 1, z 0, and the remaining
                // cells are its ghost blocks.
                if (px == 1 && h <= 2 && Math.abs(z) <= 1)
                    return h == 1 && z == 0 ? KolkataCodes.prop(66, 1)
                            : Props.ghostAt(66, 1, floor + 1, 0, 1, px, y, z);
                // Signs.at returns NONE outside the sign it describes, so later rules apply there.
                int sg = Signs.at(px, y, z, 57, 2, 1, 1, 1, floor + 3, 1);
                if (sg != KolkataCodes.NONE) return sg;
                if (h == 3 && px == 1 && z == -2) return KolkataCodes.prop(65, 1);
                if (h == 0 && px == 6 && z == 2) return KolkataCodes.prop(53, 0);
                // Ghost cells for the prop anchored at (6, 2) are looked up one block toward z 1.
                if (h == 0 && px == 6 && z == 1) return Props.ghostAt(53, 6, floor, 2, 0, px, y, z);
                // At x 3, on the rows just inside each side wall, each prop faces away from its
                // own wall.
                if (h >= 1 && h <= 2 && (z == b[1] + 1 || z == b[3] - 1) && px == 3)
                    return KolkataCodes.prop(52, z < 0 ? 2 : 0);
                // Litter starts at x 3, keeping the west end near the column clear.
                return h == 0 && px > 2 ? litter(px, z, 20L) : KolkataCodes.AIR;
            }
            case R_CHECK: {
                // Three props across z -4 to -2 at x 12: prop 46 in the middle, prop 27 on each
                // side.
                if (h == 0 && px == 12 && z >= -4 && z <= -2)
                    return z == -3 ? KolkataCodes.prop(46, 2) : KolkataCodes.prop(27, 2);
                if (h == 0 && px == 17 && (z == -2 || z == 2)) return KolkataCodes.IRON_BARS | 0x50000;
                // A run along z 5 from x 11 to 16, with prop 63 at x 12 and 15 and prop 62
                // elsewhere; ghost(16) fills the layer above.
                if (h == 0 && z == b[3] - 1 && px >= 11 && px <= 16) return KolkataCodes.prop(px % 3 == 0 ? 63 : 62, 0);
                if (h == 1 && z == b[3] - 1 && px >= 11 && px <= 16) return KolkataCodes.ghost(16);
                if (h == 0 && px == 13 && z == 0) return KolkataCodes.prop(49, 3);
                if (h == 1 && px == b[0] + 1 && z == 3) return KolkataCodes.sign(69, 1);
                int sg = Signs.at(px, y, z, 61, 2, 1, 2, 15, floor + 2, b[1] + 1);
                if (sg != KolkataCodes.NONE) return sg;
                // Scratches appear only on the row beside the north wall.
                if (h >= 1 && h <= 2 && z == b[1] + 1) return gouge(px, y, z, floor, 2);
                return h == 0 ? litter(px, z, 21L) : KolkataCodes.AIR;
            }
            case R_OFFICE: {
                // Desk rows at lz 2, 5 and 8 skip every fourth lx, leaving gaps. Each desk cell is
                // 60% prop 46, 20% prop 49 and 20% empty.
                if (h == 0 && lz % 3 == 2 && lx >= 2 && lx <= w - 2 && lx % 4 != 0) {
                    double hh = hash(px, z, 30);
                    return hh < 0.6 ? KolkataCodes.prop(46, (int) (hash(px, z, 31) * 4))
                            : hh < 0.8 ? KolkataCodes.prop(49, (int) (hash(px, z, 32) * 4)) : KolkataCodes.AIR;
                }
                // Along the west wall, props alternate between 56 and 55 by lz.
                if (h == 0 && lx == 1 && lz >= 2 && lz <= d - 2)
                    return lz % 2 == 0 ? KolkataCodes.prop(55, 1) : KolkataCodes.prop(56, 1);
                if (h == 1 && lx == w - 1 && lz == d / 2) return KolkataCodes.sign(71, 3);
                if (h >= 1 && h <= 2 && lz == 1) return gouge(px, y, z, floor, 2);
                if (h != 0) return KolkataCodes.AIR;
                // Every remaining office floor cell gets litter, or prop 50 where litter draws
                // AIR, so the floor ends up fully covered.
                int lt = litter(px, z, 22L);
                return lt == KolkataCodes.AIR ? KolkataCodes.prop(50, (int) (hash(px, z, 33) * 4)) : lt;
            }
            case R_LAB_A:
            case R_LAB_B: {
                // Benches run along lz 2, 6 and 10. Facing alternates by row: lz 2 and 10 face 0,
                // and lz 6 faces 2.
                if (h == 0 && lz % 4 == 2 && lx >= 2 && lx <= w - 2) {
                    double hh = hash(px, z, 40);
                    return KolkataCodes.prop(hh < 0.55 ? 42 : 43, lz % 8 == 2 ? 0 : 2);
                }
                if (h == 0 && lx == w - 1 && lz == 1) return KolkataCodes.prop(69, 3);
                if (h == 0 && lx == w - 1 && lz == d - 1) return KolkataCodes.prop(68, 3);
                if (h == 0 && lx == 1 && lz % 5 == 3) return KolkataCodes.prop(hash(px, z, 41) < 0.5 ? 45 : 44, 1);
                if (h == 2 && lx == 1 && lz == 2) return KolkataCodes.sign(66, 1);
                if (h == 2 && lx == 1 && lz == 6) return KolkataCodes.sign(72, 1);
                if (h == 3 && lx == w / 2 && lz == d / 2) return KolkataCodes.prop(61, 0);
                if (h >= 1 && h <= 2 && lx == w - 1) return gouge(px, y, z, floor, 3);
                // Adding r to the salt gives the two labs different litter.
                return h == 0 ? litter(px, z, 23 + r) : KolkataCodes.AIR;
            }
            case R_SERVER: {
                // The anchor at local (5, 5) equals world (b[0] + 5, b[1] + 5), the same anchor
                // that ghostAt is given below.
                if (h == 0 && lx == 5 && lz == 5) return KolkataCodes.prop(48, 1);
                if (h == 0) {
                    int g = Props.ghostAt(48, b[0] + 5, floor, b[1] + 5, 1, px, y, z);
                    if (g != KolkataCodes.NONE) return g;
                }
                // Rows of racks, two blocks tall, with an aisle down the middle.
                if ((h == 0 || h == 1) && lz % 3 == 1 && lx >= 2 && lx <= w - 2 && lx != w / 2)
                    return h == 0 ? KolkataCodes.prop(47, wallIn) : KolkataCodes.ghost(16);
                if (h == 3 && lz % 3 == 2 && hash(px, z, 50) < 0.3) return KolkataCodes.prop(61, 0);
                if (h == 3 && lx == w / 2 && lz == 1) return KolkataCodes.prop(65, 2);
                return h == 0 ? litter(px, z, 24L) : KolkataCodes.AIR;
            }
            case R_STORE: {
                // A two-high rack along the east wall, 30% prop 63 and otherwise prop 62, with
                // ghost(16) above.
                if (h <= 1 && lx == w - 1 && lz >= 1 && lz <= d - 1)
                    return h == 0 ? KolkataCodes.prop(hash(px, z, 60) < 0.3 ? 63 : 62, 3) : KolkataCodes.ghost(16);
                // Floor props at even lz along the west wall, with a second layer at every fourth
                // lz.
                if (h == 0 && lx == 1 && lz % 2 == 0) return KolkataCodes.prop(10, 1);
                if (h == 1 && lx == 1 && lz % 4 == 0) return KolkataCodes.prop(10, 1);
                if (h == 0 && lx == w / 2 && lz == d / 2) return KolkataCodes.prop(59, 0);
                // The ghost cell one step toward lower z from the centre prop, whose anchor is
                // given as z + 1.
                if (h == 0 && lx == w / 2 && lz == d / 2 - 1) return Props.ghostAt(59, px, floor, z + 1, 0, px, y, z);
                // 25% of free floor gets prop 57 before litter is tried.
                if (h == 0 && hash(px, z, 61) < 0.25) return KolkataCodes.prop(57, (int) (hash(px, z, 62) * 4));
                return h == 0 ? litter(px, z, 25L) : KolkataCodes.AIR;
            }
            default:
                return KolkataCodes.AIR;
        }
    }

    /** The stairwell: steps descend east from the corridor to the hall floor. */
    private static int stair(int px, int y, int z) {
        // i counts from 0 to 5 across the stairwell, and the tread drops one block per step. i 0
        // keeps the corridor floor layer at y 40, and i 5 reaches y 35, the hall's floor layer.
        int i = px - STAIR_X0;
        int step = FLOOR - 1 - i;        // tread surface
        // The ceiling stays at y 45 across all steps, so headroom grows toward the hall.
        int ceilingY = FLOOR + 4;
        if (y > ceilingY) return KolkataCodes.NONE;
        if (y == ceilingY) return KolkataCodes.C_LIGHT;
        if (y < step) return KolkataCodes.DEEPSLATE;
        // Only the westernmost column keeps the corridor floor; every other tread is a stair block
        // with facing 3.
        if (y == step) return i == 0 ? floorBlock(px, z, false)
                : KolkataCodes.f(KolkataCodes.ANDESITE_STAIRS, 3);
        // Scratch height is measured from the layer above each tread, so gouges follow the
        // descent.
        if (Math.abs(z) == 2 && y - step >= 1 && y - step <= 2) return gouge(px, y, z, step + 1, z < 0 ? 2 : 0);
        return KolkataCodes.AIR;
    }

    /** The hall east of the stairs, with the machine in its middle. */
    private static int hall(int px, int y, int z) {
        // The ceiling sits at y 47, eleven layers above the standing level.
        int top = HALL_FLOOR + 11;                     // 47
        if (y < HALL_FLOOR - 1) return KolkataCodes.DEEPSLATE;
        if (y > top) return KolkataCodes.NONE;
        boolean edge = px == HALL_X0 || px == HALL_X1 || Math.abs(z) == HALL_Z;

        int h = y - HALL_FLOOR;
        if (y == HALL_FLOOR - 1) {
            // A floor disc under the machine, ringed in yellow and black segments.
            int dx = px - MACH_X, dz = z;
            // Distance from the machine centre's column, on the floor layer only.
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r < 5.5) {
                if (r < 4.5) return KolkataCodes.POLISHED_DEEPSLATE;
                // Dividing the atan2 angle by pi / 10 gives sector numbers from -10 to 9.
                // Alternating parity splits the ring band (radius 4.5 to 5.5) into 20 yellow and
                // black segments.
                return Math.floorMod((int) Math.floor(Math.atan2(dz, dx) / 0.3141592653589793), 2) == 0
                        ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
            }
            // Away from the disc, 10% grey scatter over a checkerboard of tiles and polished
            // deepslate.
            return hash(px, z, 70) < 0.10 ? KolkataCodes.C_GREY
                    : (((px + z) & 1) == 0 ? KolkataCodes.DEEPSLATE_TILES : KolkataCodes.POLISHED_DEEPSLATE);
        }
        if (y == top) return KolkataCodes.C_GREY;

        // Opening to the stairwell in the west wall.
        if (px == HALL_X0 && Math.abs(z) <= 2 && h >= 0 && h <= 4) {
            return h <= 4 && y <= HALL_FLOOR + 8 ? KolkataCodes.AIR : KolkataCodes.C_GREY;
        }
        // Doorway and window towards the office in the east wall.
        if (px == HALL_X1 && (z == 0 || z == 1) && h >= 0 && h <= 2) return KolkataCodes.AIR;
        if (px == HALL_X1 && z >= -5 && z <= -3 && h >= 1 && h <= 2) return KolkataCodes.GLASS;
        if (edge) {
            // 14% cracked bricks, only on the north and south walls at h 1 to 3.
            if (h >= 1 && h <= 3 && Math.abs(z) == HALL_Z && hash(px, y, 72) < 0.14)
                return KolkataCodes.CRACKED_BRICKS;
            // A teal band at h 5, plain grey above it, and the worn wall pattern below.
            return h == 5 ? KolkataCodes.P_TEAL : (h > 5 ? KolkataCodes.C_GREY : wall(px, y, z, HALL_FLOOR));
        }

        // The machine is consulted before lamps, signs and floor clutter, so it wins in its box.
        // Its own lamps at x 97 and 102 on z 0 replace the hall grid lamps there.
        int mHall = machine(px, y, z);
        if (mHall != KolkataCodes.NONE) return mHall;
        // Grid lamps at h 10 use their own mode split: 5 12%, 4 12%, 1 12%, 6 26% and 2 38%.
        if (y == top - 1 && Math.floorMod(px, 5) == 2 && Math.floorMod(z, 5) == 0) {
            double l = hash(px, z, 71);
            return KolkataCodes.lamp(l < 0.12 ? 5 : l < 0.24 ? 4 : l < 0.36 ? 1 : l < 0.62 ? 6 : 2, 0);
        }
        int sg = Signs.at(px, y, z, 59, 2, 1, 3, HALL_X1 - 1, HALL_FLOOR + 3, 0);
        if (sg != KolkataCodes.NONE) return sg;
        // A tinted-glass cell with iron top edge and an open front.
        if (px >= 106 && px <= 112 && z >= -12 && z <= -6) {
            // Outline cells from h 0 to 4 are tinted glass with an iron top row. A three-wide,
            // four-high gap in the z -6 face holds prop 58 on its floor cell.
            boolean cellEdge = px == 106 || px == 112 || z == -12 || z == -6;
            if (h >= 0 && h <= 4 && cellEdge) {
                if (z == -6 && px >= 108 && px <= 110 && h <= 3)
                    return h == 0 ? KolkataCodes.prop(58, 2) : KolkataCodes.AIR;
                return h == 4 ? KolkataCodes.IRON_BLOCK : KolkataCodes.TINTED;
            }
            // Every interior floor cell of the cell gets prop 67.
            if (h == 0) return KolkataCodes.prop(67, (int) (hash(px, z, 73) * 4));
            return KolkataCodes.AIR;
        }
        // Wall props at h 6 on the rows beside the north and south walls, at x positions leaving 3
        // when divided by 8.
        if (h == 6 && Math.abs(z) == HALL_Z - 1 && Math.floorMod(px, 8) == 3)
            return KolkataCodes.prop(65, z < 0 ? 2 : 0);
        if (h >= 1 && h <= 3 && (Math.abs(z) == HALL_Z - 1 || px == HALL_X1 - 1)) {
            // North and south rows face away from their wall, and the row by the east wall faces
            // 3.
            int c = gouge(px, y, z, HALL_FLOOR, Math.abs(z) == HALL_Z - 1 ? (z < 0 ? 2 : 0) : 3);
            if (c != KolkataCodes.AIR) return c;
        }
        if (h == 0) {
            if (underBody(px, y, z)) return KolkataCodes.prop(50, (int) (hash(px, z, 77) * 4));
            if (px == HALL_X0 + 6 && z == HALL_Z - 5) return KolkataCodes.prop(53, 0);
            int gd = Props.ghostAt(53, HALL_X0 + 6, HALL_FLOOR, HALL_Z - 5, 0, px, y, z);
            if (gd != KolkataCodes.NONE) return gd;
            // Cells from x 114 east with z -1 to 2 stay empty around the doorway at z 0 and 1.
            if (px >= HALL_X1 - 2 && Math.abs(z - 0.5) < 2) return KolkataCodes.AIR; // keep the doorway clear
            // Bands are prop 67 8%, 58 4%, 50 8% and 45 1.5%.
            double hh = hash(px, z, 74);
            if (hh < 0.08) return KolkataCodes.prop(67, (int) (hash(px, z, 75) * 4));
            if (hh < 0.12) return KolkataCodes.prop(58, (int) (hash(px, z, 76) * 4));
            if (hh < 0.20) return KolkataCodes.prop(50, (int) (hash(px, z, 77) * 4));
            if (hh < 0.215) return KolkataCodes.prop(45, (int) (hash(px, z, 78) * 4));
        }
        if (h == 10 && hash(px, z, 79) < 0.03) return KolkataCodes.prop(61, 0);
        return KolkataCodes.AIR;
    }

    /** The machine in the hall, centred on {@link #MACH_X}, and the clutter around it; NONE elsewhere. */
    static int machine(int px, int y, int z) {
        int h = y - HALL_FLOOR;
        // Outside this box the result is NONE, so hall() carries on with its own rules.
        if (px < 93 || px > 112 || z < -8 || z > 7 || h < 0 || h > 10) return KolkataCodes.NONE;
        int m = MACH_X;
        if (px == m) {
            // The ring lies in the plane x = MACH_X.
            int ring = ringPiece(y - MACH_Y, z - MACH_Z);
            if (ring != KolkataCodes.NONE) return ring;
        }
        // The barrel running east from the ring.
        double cy = y + 0.5 - MACH_Y, cz = z + 0.5 - MACH_Z;
        double d2 = cy * cy + cz * cz;
        // d2 <= 2.5 takes twelve cells across y 39 to 41 and z -2 to 1 for x 104 to 107; the tip
        // at x 108 keeps only the four core cells, where d2 is 0.5.
        if (px >= m + 2 && px <= m + 6 && d2 <= (px == m + 6 ? 0.5 : 2.5))
            return switch (px - m - 2) {
                case 0, 2 -> KolkataCodes.POLISHED_DEEPSLATE;
                case 1 -> d2 > 2.0 ? KolkataCodes.OX_COPPER_GRATE : KolkataCodes.SMOOTH_BASALT;
                case 3 -> KolkataCodes.CHISELED_DEEPSLATE;
                default -> KolkataCodes.DEEPSLATE_TILES;
            };
        int lo = -2, hi = 1;
        // Floor stair blocks flank the ring at x 101 and 103 for z -2 to 1, with facing 1 on the
        // west and 3 on the east.
        if ((px == m - 1 || px == m + 1) && h == 0 && z >= lo && z <= hi)
            return KolkataCodes.f(KolkataCodes.POL_DS_STAIRS, px < m ? 1 : 3);
        // Supports under the barrel at x 105 and 107, two layers tall. The barrel only starts at y
        // 39, so they do not meet it.
        if ((px == m + 3 || px == m + 5) && (z == -1 || z == 0) && h <= 1)
            return h == 0 ? KolkataCodes.POLISHED_DEEPSLATE
                    : KolkataCodes.f(KolkataCodes.POL_DS_STAIRS, z < 0 ? 0 : 2) | 0x1000;
        boolean leg = z == 2 || z == -3;
        if (px == m && leg && h == 0) return KolkataCodes.DEEPSLATE_TILES;
        if ((px == m - 1 || px == m + 1) && leg && h == 0) return KolkataCodes.sign(73, px < m ? 3 : 1);
        if (px == m + 2 && leg && y == 39) return KolkataCodes.sign(65, z > 0 ? 2 : 0);
        if (px == m + 4 && leg && y == 40) return KolkataCodes.prop(65, z > 0 ? 2 : 0);
        // These props fill every layer from y 42 or y 45 up to h 10, the layer under the ceiling.
        if ((px == m + 3 && z == 0 || px == m + 5 && z == -1) && y >= 42) return KolkataCodes.prop(88, 0);
        if ((px == m + 1 && z == 1 || px == m - 1 && z == -2) && y >= 45) return KolkataCodes.prop(61, 0);
        if (h == 10 && z == 0 && (px == m || px == m - 5)) return KolkataCodes.lamp(px == m ? 5 : 1, 0);
        // At h 1 only the ghost blocks of floor props are placed; everything else falls through to
        // the hall.
        if (h == 1) {
            int g = deskGhost(px, y, z);
            if (g != KolkataCodes.NONE) return g;
            if (px == 95 && z == 4) return Props.ghostAt(98, 95, HALL_FLOOR, 4, 1, px, y, z);
            if ((z == 6 || z == -7) && px >= 100 && px <= 105 && !(px == 103 && z > 0))
                return Props.ghostAt(83, px, HALL_FLOOR, z, z < 0 ? 2 : 0, px, y, z);
            return KolkataCodes.NONE;
        }
        if (h != 0) return KolkataCodes.NONE;
        // Two rows of prop 83 at z 6 and -7, each facing away from the machine, except prop 79 at
        // (103, 6). The h 1 ghost rule skips that same cell.
        if ((z == 6 || z == -7) && px >= 100 && px <= 105) {
            if (px == 103 && z > 0) return KolkataCodes.prop(79, 1);
            return KolkataCodes.prop(83, z < 0 ? 2 : 0);
        }
        if (px == 103 && (z == 5 || z == 7)) return KolkataCodes.prop(89, z == 5 ? 0 : 2);
        if ((px == 100 || px == 105) && (z >= 2 && z <= 5 || z >= -6 && z <= -3)) return KolkataCodes.prop(85, 0);
        if (z == -3 && px >= 97 && px <= 99) return KolkataCodes.prop(85, 1);
        if (px == m + 7 && z >= -5 && z <= -1) return KolkataCodes.prop(85, 0);
        if (px == m + 7 && z == 0) return KolkataCodes.prop(86, 3);
        if (z == 2 && px >= m + 4 && px <= m + 10) return KolkataCodes.prop(87, 0);
        if (px == 96 && (z == -4 || z == -3)) return KolkataCodes.prop(84, 3);
        if (px == 96 && z == -5) return KolkataCodes.prop(46, 3);
        if (px == 94 && z == -3) return KolkataCodes.prop(49, 0);
        if (px == 95 && z == 4) return KolkataCodes.prop(98, 1);
        if (px == m - 1 && (z == 3 || z == 4) || px == m && z == 3) return KolkataCodes.prop(79, (px + z) & 3);
        // A scatter west of the machine that widens away from it.
        int k = (101 - px) / 3;
        if (px >= 93 && px <= 100 && z >= -1 - k && z <= k) {
            double s = hash(px, z, 120);
            // Scatter cells are 55% prop 89, 25% prop 58 and 20% empty.
            return s < 0.55 ? KolkataCodes.prop(89, (int) (hash(px, z, 121) * 4))
                    : s < 0.80 ? KolkataCodes.prop(58, (int) (hash(px, z, 122) * 4)) : KolkataCodes.AIR;
        }
        return KolkataCodes.NONE;
    }

    /** Props of the machine's ring, by offset from its centre; NONE off the ring. */
    private static int ringPiece(int dy, int dz) {
        // Offsets are relative to (MACH_Y, MACH_Z), so every piece mirrors across dy -0.5 and dz
        // -0.5: top and bottom at dy 3 and -4, sides at dz 3 and -4, corners at 2 and -3.
        if (dy == -1 && dz == 0) return KolkataCodes.prop(82, 3);
        if ((dy == 3 || dy == -4) && (dz == 0 || dz == -1))
            return KolkataCodes.prop(dy > 0 ? 92 : 93, dz == 0 ? 3 : 1);
        if ((dy == 0 || dy == -1) && (dz == 3 || dz == -4))
            return KolkataCodes.prop(dy == 0 ? 94 : 95, dz > 0 ? 3 : 1);
        if ((dy == 2 || dy == -3) && (dz == 2 || dz == -3)) {
            // Of the four corners, the one at dy 2, dz 2 is left open.
            if (dy == 2 && dz == 2) return KolkataCodes.AIR;
            return KolkataCodes.prop(dy > 0 ? 96 : 97, dz > 0 ? 3 : 1);
        }
        return KolkataCodes.NONE;
    }

    /** Ghost blocks above the desk at px 96. */
    private static int deskGhost(int px, int y, int z) {
        // Covers the ghost cells of the two prop 84 desks that machine() anchors at (96, -4) and
        // (96, -3).
        for (int dz = -4; dz <= -3; dz++) {
            int g = Props.ghostAt(84, 96, HALL_FLOOR, dz, 3, px, y, z);
            if (g != KolkataCodes.NONE) return g;
        }
        return KolkataCodes.NONE;
    }

    /** The office east of the hall: terminal, monitors, desks and notices. */
    private static int office(int px, int y, int z) {
        int floor = HALL_FLOOR, top = floor + 4;
        // The office is enclosed directly in rock above and below, with no shell from near().
        if (y < floor - 1) return rock(px, y, z);
        if (y > top) return y > 52 ? KolkataCodes.NONE : rock(px, y, z);
        int h = y - floor;
        // The floor is a plain checkerboard with no hashed scatter.
        if (y == floor - 1) return ((px + z) & 1) == 0 ? KolkataCodes.PAVING : KolkataCodes.POLISHED_DEEPSLATE;
        if (y == top) return KolkataCodes.C_LIGHT;
        boolean edge = px == OFF_X0 || px == OFF_X1 || z == OFF_Z0 || z == OFF_Z1;
        // This doorway and window repeat those at x 116 and 117, giving one straight opening.
        if (px == OFF_X0 && (z == 0 || z == 1) && h <= 2) return KolkataCodes.AIR;
        if (px == OFF_X0 && z >= -5 && z <= -3 && h >= 1 && h <= 2) return KolkataCodes.GLASS;
        if (edge) return wall(px, y, z, floor);
        if (h == 3) {
            // Ceiling lamps at x 120, 124 and 128 on z -3 and 3 use mode 0, except the one at
            // (124, 3), which uses mode 1.
            if (Math.floorMod(px - OFF_X0, 4) == 2 && (z == -3 || z == 3))
                return KolkataCodes.lamp(px == 124 && z == 3 ? 1 : 0, 0);
            return KolkataCodes.AIR;
        }
        // The monitor wall and its ghost blocks.
        if (px >= 123 && px <= 125 && z == MONITORS_Z && h <= 2)
            return px == MONITORS_X && y == MONITORS_Y ? KolkataCodes.prop(76, 2)
                : Props.ghostAt(76, MONITORS_X, MONITORS_Y, MONITORS_Z, 2, px, y, z);
        if (h == 0) {
            // TERMINAL_Y equals the office floor, so the terminal stands at h 0.
            if (px == TERMINAL_X && z == -1) return KolkataCodes.prop(75, 3);
            if (px == TERMINAL_X && z == 1) return KolkataCodes.prop(81, 3);
            if (px == TERMINAL_X && z == -3) return KolkataCodes.prop(55, 3);
            if (px == TERMINAL_X - 2 && z == 1) return KolkataCodes.prop(26, 1);
            if (px == OFF_X0 + 2 && z == OFF_Z1 - 1) return KolkataCodes.prop(77, 0);
            int gb = Props.ghostAt(77, OFF_X0 + 2, floor, OFF_Z1 - 1, 0, px, y, z);
            if (gb != KolkataCodes.NONE) return gb;
            if (px == OFF_X0 + 4 && z == OFF_Z1 - 1) return KolkataCodes.prop(10, 0);
            if (px == OFF_X0 + 1 && (z == 3 || z == 4)) return KolkataCodes.BOOKSHELF;
            if (px == TERMINAL_X && z == OFF_Z1 - 1) return KolkataCodes.prop(36, 0);
            // A rug in the middle of the room.
            if (px >= TERMINAL_X - 8 && px <= TERMINAL_X - 3 && z >= -2 && z <= 2)
                return hash(px, z, 80) < 0.18 ? KolkataCodes.prop(50, (int) (hash(px, z, 81) * 4))
                        : KolkataCodes.K_BROWN;
            return hash(px, z, 82) < 0.10 ? KolkataCodes.prop(50, (int) (hash(px, z, 83) * 4)) : KolkataCodes.AIR;
        }
        if (h == 1 && px == OFF_X0 + 1 && (z == 3 || z == 4)) return KolkataCodes.BOOKSHELF;
        // Three signs at h 1 along the wall row at z 5.
        if (h == 1 && z == OFF_Z1 - 1) {
            if (px == TERMINAL_X - 3) return KolkataCodes.sign(71, 0);
            if (px == TERMINAL_X - 2) return KolkataCodes.sign(50, 0);
            if (px == TERMINAL_X - 5) return KolkataCodes.sign(54, 0);
        }
        if (h == 2 && px == TERMINAL_X && z == -1)
            return KolkataCodes.sign(65, 3);
        return KolkataCodes.AIR;
    }

    /** The set: a clean room around the glass cell and the subject's mark. */
    private static int set(int px, int y, int z) {
        // The set shares the hall's standing level, with its ceiling at y 42.
        int floor = HALL_FLOOR;
        if (y < floor - 1) return rock(px, y, z);
        if (y > SET_TOP) return y > 52 ? KolkataCodes.NONE : rock(px, y, z);
        int h = y - floor;
        if (y == floor - 1) {
            // A yellow ring on the floor around the subject.
            double r = Math.hypot(px + 0.5 - SUBJECT_X, z + 0.5 - SUBJECT_Z);
            if (r > 3.6 && r < 4.6) return KolkataCodes.C_YELLOW;
            return ((px + z) & 1) == 0 ? KolkataCodes.C_WHITE : KolkataCodes.CALCITE;
        }
        if (y == SET_TOP) return KolkataCodes.C_LIGHT;
        boolean edge = px == SET_X0 || px == SET_X1 || z == SET_Z0 || z == SET_Z1;
        // Walls follow the fixed clean pattern up to h 3, then a cyan band at h 4 and white at h
        // 5.
        if (edge) return h <= 3 ? cleanWall(px, y, z, floor)
                : h == 4 ? KolkataCodes.C_CYAN
                : KolkataCodes.C_WHITE;
        // Lamps hang at h 5, just under the ceiling, at x 120, 123 and so on, and z 14, 18 and 22.
        // Above the cell they sit over its h 4 roof.
        if (h == SET_TOP - floor - 1 && Math.floorMod(px - SET_X0, 3) == 1
                && Math.floorMod(z - SET_Z0, 4) == 2) return KolkataCodes.lamp(0, 0);

        // The cell: glass walls and roof, iron roof edge.
        if (px >= CELL_X0 && px <= CELL_X1 && z >= CELL_Z0 && z <= CELL_Z1 && h <= 4) {
            boolean cellEdge = px == CELL_X0 || px == CELL_X1 || z == CELL_Z0 || z == CELL_Z1;
            if (h == 4) return cellEdge ? KolkataCodes.IRON_BLOCK : KolkataCodes.GLASS;
            if (cellEdge) return KolkataCodes.GLASS;
            if (h == 0 && px == 125 && z == 18) return KolkataCodes.prop(78, 2);
            return KolkataCodes.AIR;
        }

        if (h == 0) {
            // Props at x 120 on odd z from 15 to 21, four in all.
            if (px == SET_X0 + 1 && z >= CELL_Z0 - 2 && z <= CELL_Z1 + 1 && z % 2 == 1) {
                return KolkataCodes.prop(46, 1);
            }
            // A row of prop 42 along z 13 from x 124 to 129.
            if (z == SET_Z0 + 1 && px >= SET_X0 + 5 && px <= SET_X0 + 10)
                return KolkataCodes.prop(42, 2);
            if (px == SET_X1 - 2 && z == SET_Z1 - 5) return KolkataCodes.prop(44, 3);
            if (px == SET_X1 - 1 && z == SET_Z1 - 2) return KolkataCodes.prop(47, 3);
            return KolkataCodes.AIR;
        }
        // The ghost above prop 47 at (130, 22).
        if (h == 1 && px == SET_X1 - 1 && z == SET_Z1 - 2) return KolkataCodes.ghost(16);
        if (h == 2 && z == SET_Z0 + 1) {
            int sg = Signs.at(px, y, z, 59, 2, 1, 2, SET_X0 + 2,
                    floor + 2, SET_Z0 + 1);
            if (sg != KolkataCodes.NONE) return sg;
            if (px == CELL_X0) return KolkataCodes.sign(65, 2);
        }
        if (h == 3 && px == SET_X1 - 1 && z == SET_Z0 + 2) return KolkataCodes.prop(65, 3);
        return KolkataCodes.AIR;
    }

    /** Up to y 24: the hunt plan first, then the cavern, else rock. */
    private static int lower(int px, int y, int z) {
        // y 4 passes at()'s range check but still yields NONE here.
        if (y < 5) return KolkataCodes.NONE;
        // HuntPlan gets plan-local coordinates and overrides the cavern wherever it returns
        // anything but NONE.
        int hunt = HuntPlan.at(px, y, z);
        if (hunt != KolkataCodes.NONE) return hunt;
        // The cavern box runs from x 72 to 98, |z| <= 10 and y 8 to 20.
        if (px >= CAV_X0 && px <= CAV_X1 && Math.abs(z) <= CAV_Z && y >= LOWER - 1 && y <= CAV_TOP)
            return cavern(px, y, z);
        return rock(px, y, z);
    }

    /** Rubble height at (px, z): centres x, z and peak height of each mound. */
    private static int mound(int px, int z) {
        // The table is rebuilt on every call.
        int[][] at = {{75, -7, 4}, {78, 6, 3}, {94, -6, 3}, {96, 7, 4}, {90, 9, 2}, {74, 3, 2}};
        int best = 0;
        for (int[] m : at) {
            // One jitter draw per column is shared by all six mounds, which roughens their edges
            // together.
            double d = Math.hypot(px - m[0], z - m[1]) + hash(px, z, 101) * 1.2;
            // With jitter 0.6, the centre of the mound at (75, -7) with peak 4 gives round(3.4) =
            // 3. Two blocks away it gives round(1.4) = 1. Negative heights are floored at 0 by
            // best.
            best = Math.max(best, (int) Math.round(m[2] - d));   // height above LOWER
        }
        return best;
    }

    /** The cavern below the hall: pools, rubble mounds, dripstone and clutter. */
    private static int cavern(int px, int y, int z) {
        int h = y - LOWER;
        boolean edge = px == CAV_X0 || px == CAV_X1 || Math.abs(z) == CAV_Z;
        if (y == LOWER - 1) {
            double w = hash(px, z, 102);
            // About 7% of interior floor becomes water, only where |z| < 9, in the west (x below
            // 79) or east (x above 92) strips, and away from landing spots.
            if (!edge && w < 0.07 && Math.abs(z) < 9 && (px < 79 || px > CAV_X1 - 6)
                    && !landing(px, z))
                return KolkataCodes.WATER;
            // Cells that miss water fall back to cracked tiles 30%, cobbled 15%, gravel 5% and
            // tiles 50%.
            return w < 0.30 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                    : w < 0.45 ? KolkataCodes.COBBLED_DEEPSLATE
                    : w < 0.50 ? KolkataCodes.GRAVEL : KolkataCodes.DEEPSLATE_TILES;
        }
        if (y == CAV_TOP) return rock(px, y, z);
        // Openings in the west and south walls.
        if (px == CAV_X0 && Math.abs(z) <= 1 && h <= 3) return KolkataCodes.AIR;
        if (z == CAV_Z && px >= CAV_X1 - 14 && px <= CAV_X1 - 12 && h <= 3) return KolkataCodes.AIR;
        if (edge) {
            // The lowest four layers of the outline repeat the facility band in ruin: 15% cobbled,
            // 15% cracked bricks, cyan at h 1 and grey elsewhere. Rock fills the outline above.
            if (h <= 3) {
                double c = hash(px * 5 + y, z, 103);
                return c < 0.15 ? KolkataCodes.COBBLED_DEEPSLATE : c < 0.30 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                        : (h == 1 ? KolkataCodes.C_CYAN : KolkataCodes.C_GREY);
            }
            return rock(px, y, z);
        }
        // This column stays free of stalactites and mounds, and its standing layer is cleared
        // below.
        boolean underHole = px >= 80 && px <= 91 && Math.abs(z) <= 3;
        // Stalactites hanging from the ceiling, away from the hole.
        if (!underHole && y >= 17) {
            double r = hash(px, z, 104);
            // Each column gets a hang length from 0 to 3: 20% 3, 25% 2, 25% 1 and 30% 0. y >= 17
            // keeps the check within three layers of the ceiling.
            int hang = r < 0.20 ? 3 : r < 0.45 ? 2 : r < 0.70 ? 1 : 0;
            if (CAV_TOP - y <= hang) return hash(px, y, 105) < 0.20 ? KolkataCodes.DRIPSTONE : rock(px, y, z);
        }
        // Landing spots also get no mound, so their feet spots stay free.
        int m = underHole || landing(px, z) ? 0 : mound(px, z);
        // Layers below the mound height are rubble, 30% gravel.
        if (h < m) return hash(px, y * 7 + z, 106) < 0.30 ? KolkataCodes.GRAVEL : KolkataCodes.COBBLED_DEEPSLATE;
        if (h == m && m > 0) {
            if (hash(px, z, 107) < 0.35) return KolkataCodes.prop(79, (int) (hash(px, z, 108) * 4));
        }
        if (h == 0) {
            // Because && binds tighter than ||, the x 78 to 95 bound applies only to the |z| == 4
            // rows; every |z| == 3 cell is cleared.
            if (underHole || landing(px, z) || Math.abs(z) == 3 || Math.abs(z) == 4
                    && px >= 78 && px <= 95) return KolkataCodes.AIR;
            // Recomputes the floor layer of the same column; it uses the same hash, so this
            // matches whether water was placed there.
            if (KolkataCodes.base(cavern(px, LOWER - 1, z)) == KolkataCodes.WATER) return KolkataCodes.AIR;
            if (px == 80 && z == -8) return KolkataCodes.prop(48, 0);
            int g = Props.ghostAt(48, 80, LOWER, -8, 0, px, y, z);
            if (g != KolkataCodes.NONE) return g;
            if (px == 88 && z == -8) return KolkataCodes.prop(45, 1);
            // Free standing cells are prop 79 8%, prop 50 6% and prop 58 3%.
            double l = hash(px, z, 109);
            if (l < 0.08) return KolkataCodes.prop(79, (int) (hash(px, z, 110) * 4));
            if (l < 0.14) return KolkataCodes.prop(50, (int) (hash(px, z, 111) * 4));
            if (l < 0.17) return KolkataCodes.prop(58, (int) (hash(px, z, 112) * 4));
            return KolkataCodes.AIR;
        }
        // Chains hang from h 3 upward in three columns: (79, -5), (93, 4) and (76, 1). Stalactite
        // cells near the ceiling are resolved earlier and take precedence.
        if (!underHole && (px == 79 && z == -5 || px == CAV_X1 - 5 && z == 4
                || px == CAV_X0 + 4 && z == 1) && h >= 3)
            return KolkataCodes.val(KolkataCodes.CHAIN, 2);
        if (h == 2 && (px == CAV_X0 + 1 && (z == -6 || z == 6) || px == CAV_X1 - 1 && z == 0))
            return KolkataCodes.prop(65, px == CAV_X0 + 1 ? 1 : 3);
        if (h == 2 && z == -9 && (px == CAV_X0 + 10 || px == CAV_X1 - 6))
            return KolkataCodes.prop(65, 2);
        // 10% of cells at h 1 and 2 on the rows beside the north and south walls get prop 80, only
        // where an opaque wall backs it.
        if (h >= 1 && h <= 2 && Math.abs(z) == CAV_Z - 1 && hash(px, y, 113) < 0.10
                && wallBehind(px, y, z, z < 0 ? 2 : 0)) return KolkataCodes.prop(80, z < 0 ? 2 : 0);
        return KolkataCodes.AIR;
    }

}
