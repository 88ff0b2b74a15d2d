/*
 * Carves a fixed underground layout into a plan P one column at a time, then adds hand-placed
 * structures per chunk. column(p, x, z, u, v) rejects columns outside the near() footprint, then
 * runs the bore, each dome, the heart, the abyss and each tube in that order. Plan cells are
 * addressed by u, y, v through p, while x and z feed the noise and hash samples in DM. Interiors
 * write air and floors unconditionally, but the shell loops around each feature fill only cells
 * where p.get returns -1, so later features cut openings through earlier walls. props(p) places
 * fixed pieces where p.hit matches their rectangles, and THRESHOLDS and PATROLS give anchor points
 * in the same u, y, v space.
 */
package com.melmelix.world.wakanda.depths;

/**
 * Deterministic layout of the depths: a spiral bore, four geode domes, the
 * tubes joining them, an abyss crossed by a bridge and the heart chamber.
 *
 * <p>{@link #column} first checks the 2D footprint with {@link #near} and
 * returns at once for columns outside it. Every noise sample uses global
 * coordinates, so neighbouring chunks line up.</p>
 */
public final class DeepPlan {

    /**
     * Holds only static tables and methods, so it is never instantiated.
     */
    private DeepPlan() {}

    // ---- plan ----

    public static final int BORE_U = 0, BORE_V = 290;
    /**
     * The ramp falls 74 blocks, from BORE_TOP 30 down to BORE_BOT -44; the open chamber is the
     * disc of radius BORE_R around (BORE_U, BORE_V).
     */
    public static final int BORE_R = 22, BORE_TOP = 30, BORE_BOT = -44;
    public static final int RAMP_W = 5;

    /** Domes {u, v, half-width in u, half-depth in v, floorY, crown height}.
     *  Dome 1 holds the lake. */
    public static final int[][] DOMES = {
            {72, 282, 30, 26, -48, 22},
            {142, 250, 38, 32, -56, 28},
            {190, 330, 28, 30, -62, 20},
            {152, 410, 32, 28, -68, 24},
    };
    /**
     * Water surface for dome index 1 (the second row, floorY -56), one block below that dome's
     * flat floor level.
     */
    static final int LAKE_Y = -57;

    /** Tube centerlines {u1, v1, y1, u2, v2, y2, maxHalfWidth, style}.
     *  style: 0 = plain rock, 1 = geode, 2 = tuff gallery with rails, 3 = basalt and blackstone */
    public static final double[][] TUBES = {
            {14, 290, -44, 46, 285, -46, 4.5, 1},
            {98, 272, -48, 114, 262, -52, 4.5, 1},
            {168, 268, -56, 182, 302, -61, 4.5, 1},
            {186, 359, -62, 170, 384, -66, 4.5, 1},
            {128, 428, -68, 98, 452, -72, 4.5, 2},
            {98, 452, -72, -120, 456, -82, 4.5, 2},
            {-120, 456, -82, -150, 446, -84, 4.5, 2},
            {-150, 366, -84, -150, 274, -96, 4.5, 2},
            {-150, 274, -96, -104, 238, -99, 5.0, 3},
            {-20, 230, -99, 0, 259, -98, 5.0, 3},
    };

    /**
     * The pit is a noisy disc of radius ABYSS_R whose floor sits at ABYSS_FLOOR; the bridge
     * crosses its centre along v at BRIDGE_Y.
     */
    public static final int ABYSS_U = -150, ABYSS_V = 406, ABYSS_R = 30;
    public static final int BRIDGE_Y = -84;
    public static final int ABYSS_FLOOR = -168;
    public static final int HEART_U = -62, HEART_V = 222, HEART_A = 58, HEART_B = 40, HEART_Y = -100;
    public static final int HEART_TOP = -64;
    /**
     * MET_Y - MET_R is -100, equal to HEART_Y, so the sphere's lowest point meets the heart's flat
     * floor level.
     */
    public static final int MET_U = -96, MET_V = 194, MET_Y = -86, MET_R = 14;

    // ---- blocks ----

    static final short CALCITE = DM.id("calcite");
    /**
     * Block ids are resolved once at class load from block-state strings; the bracketed part
     * selects properties such as axis, facing or slab type.
     */
    static final short BASALT_P = DM.id("basalt[axis=y]");
    static final short MAGMA = DM.id("magma_block");
    static final short LAVA = DM.id("lava");
    static final short WATER = DM.id("water");
    static final short OBSIDIAN = DM.id("obsidian");
    static final short TUFF_BRICKS = DM.id("tuff_bricks");
    static final short CHISELED_TUFF = DM.id("chiseled_tuff");
    static final short CHISELED_TB = DM.id("chiseled_tuff_bricks");
    static final short POLISHED_TUFF = DM.id("polished_tuff");
    static final short MUD_BRICKS = DM.id("mud_bricks");
    static final short PACKED_MUD = DM.id("packed_mud");
    static final short LOG = DM.id("dark_oak_log[axis=y]");
    static final short LOG_X = DM.id("dark_oak_log[axis=x]");
    static final short LOG_Z = DM.id("dark_oak_log[axis=z]");
    static final short PLANKS = DM.id("dark_oak_planks");
    static final short LANTERN = DM.id("lantern[hanging=true]");
    static final short LANTERN_UP = DM.id("lantern[hanging=false]");
    static final short TUFF_SLAB = DM.id("tuff_brick_slab[type=bottom]");
    static final short ROCK_SLAB = DM.id("polished_deepslate_slab[type=bottom]");
    static final short TUFF_WALL = DM.id("tuff_brick_wall");
    static final short SHROOM = DM.id("glow_lichen[down=true]");
    static final short GEODE = DM.id("melmelix:depths_geode");
    static final short GLYPH = DM.id("melmelix:depths_glyph");
    static final short HEARTSTONE = DM.id("melmelix:depths_heartstone");
    static final short CRYSTAL_UP = DM.id("melmelix:depths_crystal[facing=up]");
    static final short CRYSTAL_DOWN = DM.id("melmelix:depths_crystal[facing=down]");
    static final short BLACKSTONE = DM.id("polished_blackstone");
    static final short BLACK_BRICKS = DM.id("polished_blackstone_bricks");
    static final short CRYING = DM.id("crying_obsidian");

    // ---- liveness footprint ----

    /** True if (u,v) needs carving — columns outside this are skipped. */
    static boolean near(int u, int v) {
        // Each test is a cheap bounding shape: the bore disc gets 9 blocks of margin, each dome
        // rectangle and the abyss disc 6, the heart rectangle 8, and each tube the axis-aligned
        // box of its end points widened by its half-width plus 5.
        if (Math.hypot(u - BORE_U, v - BORE_V) <= BORE_R + 9) return true;
        for (int[] d : DOMES)
            if (Math.abs(u - d[0]) <= d[2] + 6 && Math.abs(v - d[1]) <= d[3] + 6) return true;
        if (Math.hypot(u - ABYSS_U, v - ABYSS_V) <= ABYSS_R + 6) return true;
        if (Math.abs(u - HEART_U) <= HEART_A + 8 && Math.abs(v - HEART_V) <= HEART_B + 8) return true;
        for (double[] t : TUBES)
            if (u >= Math.min(t[0], t[3]) - t[6] - 5 && u <= Math.max(t[0], t[3]) + t[6] + 5
                    && v >= Math.min(t[1], t[4]) - t[6] - 5 && v <= Math.max(t[1], t[4]) + t[6] + 5)
                return true;
        return false;
    }

    /** Place a floor block at floor(fy), plus a slab above it when the
     *  fraction is at least 0.5; returns the Y of the top block placed. */
    static int floor(DepthsPlan.P p, int u, int v, double fy, short solid, short slab) {
        // Math.floor instead of an int cast keeps negative heights right: fy = -47.3 gives y0 =
        // -48 and fraction 0.7, so a slab goes at -47 and -47 is returned; fy = -47.8 gives
        // fraction 0.2 and returns -48 with no slab.
        int y0 = (int) Math.floor(fy);
        p.set(u, y0, v, solid);
        if (fy - y0 >= 0.5) { p.set(u, y0 + 1, v, slab); return y0 + 1; }
        return y0;
    }

    /**
     * Fills y0 through y1 inclusive with noise rock, skipping any cell already set, so existing
     * blocks and openings are never overwritten.
     */
    static void rockIfKeep(DepthsPlan.P p, int x, int z, int u, int v,
                           int y0, int y1, double glitter) {
        for (int y = y0; y <= y1; y++)
            if (p.get(u, y, v) == -1)
                p.set(u, y, v, DM.rock(x, y, z, glitter));
    }

    /** Carve one column (all y). */
    static void column(DepthsPlan.P p, int x, int z, int u, int v) {
        if (!near(u, v)) return;
        // Order matters: interiors write air unconditionally while the surrounding shell loops
        // only fill unset cells, so a later tube interior opens a doorway through an earlier dome
        // or bore wall.
        bore(p, x, z, u, v);
        for (int i = 0; i < DOMES.length; i++) dome(p, x, z, u, v, i);
        heart(p, x, z, u, v);
        abyss(p, x, z, u, v);
        for (double[] t : TUBES) tube(p, x, z, u, v, t);
    }

    // ---- bore: the spiral shaft ----

    /** Continuous floor Y of the spiral ramp at angle th (th=0 due north). */
    static final double TURNS = 2.0;

    /**
     * th is an unwrapped angle covering 2 * TURNS * π for the full descent, clamped at both ends.
     * For th = π/2 the fraction is 0.125 and Y is 30 - 9.25 = 20.75; for th = 3.5π it is 0.875 and
     * Y is -34.75, the PATROLS ramp heights before their +1.
     */
    static double rampY(double th) {
        return BORE_TOP - 74 * Math.max(0, Math.min(1, th / (TURNS * 2 * Math.PI)));
    }

    static double boreAngle(int u, int v) {
        // atan2 of the u offset against the negated v offset puts 0 toward -v and increases toward
        // +u; a cell at u = 22, v = 290 gives π/2, or 90 degrees.
        double a = Math.atan2(u - BORE_U, -(v - BORE_V));  // 0 = north, +u = east
        // Shifts the (-π, π] result into [0, 2π) so the degree tests for the landing and brace
        // spacing see one continuous range.
        return a < 0 ? a + 2 * Math.PI : a;
    }

    private static void bore(DepthsPlan.P p, int x, int z, int u, int v) {
        double r = Math.hypot(u - BORE_U, v - BORE_V);
        // Beyond BORE_R + 8 the bore leaves the column alone; the wall ring itself reaches BORE_R
        // + 4, and the north deck band BORE_R + 6.
        if (r > BORE_R + 8) return;
        double ang = boreAngle(u, v);
        // Air extends 16 above BORE_TOP, leaving room for the tower cap at BORE_TOP + 15.
        int top = BORE_TOP + 16;
        if (r <= BORE_R) {
            // the open chamber
            p.col(u, v, BORE_BOT + 1, top, DM.AIR);
            p.col(u, v, BORE_BOT - 3, BORE_BOT - 1, DM.PLATE);   // base plates
            // u + v & 3 parses as (u + v) & 3 because + binds tighter than &, giving a plate on
            // every fourth diagonal; rings within 0.55 of r = 8 and r = 16 become channels.
            p.set(u, BORE_BOT, v, (Math.abs(r - 8) < 0.55 || Math.abs(r - 16) < 0.55)
                    ? DM.CHANNEL : ((u + v & 3) == 0 ? DM.PLATE : DM.FLOOR));
            // the spiral ramp along the outer ring, one pass per turn
            if (r >= BORE_R - 5)
                for (int k = 0; k < (int) Math.ceil(TURNS); k++) {
                    // ceil(TURNS) is 2, so each ramp column is visited at its angle and again one
                    // turn later, 37 blocks lower: at 90 degrees k = 0 gives Y 20.75 and k = 1
                    // gives -16.25.
                    double th = ang + k * 2 * Math.PI;
                    if (th > 12.716370614359173) continue;   // past the end of the ramp
                    double fy = rampY(th);
                    int y0 = (int) Math.floor(fy);
                    // Levels at or below the base floor are dropped so the ramp does not bury it;
                    // rampY bottoms out at -44, which floors to BORE_BOT and is skipped.
                    if (y0 <= BORE_BOT) continue;
                    p.col(u, v, y0 - 2, y0 - 1, DM.PLATE);   // under-ramp structure
                    // The ramp band spans r 17 to 22; its innermost ring (r under 18) is plate and
                    // the rest floor, and s is the top block floor() placed, slab or not.
                    int s = floor(p, u, v, fy, r < BORE_R - 4 ? DM.PLATE : DM.FLOOR, ROCK_SLAB);
                    // Only the inner edge, r from 17 to just under 17.9, gets the rail and its
                    // rods, one and two blocks above s.
                    if (r < 17.9) {
                        p.set(u, s + 1, v, DM.WALL);   // inner rail on the drop side
                        if (Math.floorMod((int) Math.round(Math.toDegrees(ang)), 15) == 0)
                            p.set(u, s + 2, v, DM.ROD);  // rods every 15 degrees on the rail
                    }
                    // braces under the ramp every 30 degrees
                    int deg = (int) Math.round(Math.toDegrees(ang));
                    // Rounded degrees 0 or 1 past each multiple of 30, on the outer band r > 19.5,
                    // get plates from y0 - 3 down to y0 - 8 (never at or below BORE_BOT),
                    // continuing the two plates already at y0 - 2 and y0 - 1.
                    if (Math.floorMod(deg, 30) <= 1 && r > BORE_R - 2.5)
                        for (int y = y0 - 3; y >= y0 - 8 && y > BORE_BOT; y--) p.set(u, y, v, DM.PLATE);
                }
            // landing at the top of the ramp
            if (r >= BORE_R - 5) {
                double degA = Math.toDegrees(ang);
                // The range wraps through 0 degrees, where rampY starts at BORE_TOP, so the first
                // turn begins from a level landing.
                if (degA > 300 || degA < 25) {
                    p.col(u, v, BORE_TOP - 2, BORE_TOP - 1, DM.PLATE);
                    p.set(u, BORE_TOP, v, r < BORE_R - 4 ? DM.CHANNEL : DM.FLOOR);
                }
            }
            // central shaft and gantries
            tower(p, u, v, r);
            gantries(p, u, v, r, ang);
            // Chamber columns return here, so the wall ring never touches them.
            return;
        }
        // wall ring around the bore
        for (int y = BORE_BOT - 4; y <= top + 3; y++) {
            // entry deck on the north side
            boolean deck = y <= BORE_TOP && y >= BORE_TOP - 2 && r <= BORE_R + 6 && (v - BORE_V) < -8;
            // On the north band the wall gives way to a three-block deck at Y 28 to 30 with six
            // air blocks above it, opening the ring at the ramp's top.
            if (deck) { p.set(u, y, v, y == BORE_TOP ? DM.FLOOR : DM.PLATE); continue; }
            if (y > BORE_TOP && y <= BORE_TOP + 6 && r <= BORE_R + 6 && (v - BORE_V) < -8) {
                p.set(u, y, v, DM.AIR); continue;   // headroom over the deck
            }
            // The inner ring, out to BORE_R + 1.6, is the visible wall: a light every 10 Y levels,
            // plate ribs where rounded degrees mod 20 is under 2, noise rock otherwise.
            if (r <= BORE_R + 1.6) {
                short s = Math.floorMod(y, 10) == 0 ? DM.LIGHT
                        : Math.floorMod(Math.round(Math.toDegrees(ang)), 20) < 2 ? DM.PLATE
                        : DM.rock(x, y, z, 0.05);
                // Above the base floor the wall overwrites whatever is set; at or below BORE_BOT
                // it only fills unset cells.
                if (p.get(u, y, v) == -1 || y > BORE_BOT) p.set(u, y, v, s);
            } else if (r <= BORE_R + 4) {
                // Backing rock out to BORE_R + 4, written only into unset cells.
                if (p.get(u, y, v) == -1) p.set(u, y, v, DM.rock(x, y, z, 0.08));
            }
        }
    }

    /** The central 7x7 shaft: wall corners, plate bands every 12 blocks,
     *  lights at the side midpoints, a chain down the middle and a
     *  machine block on the cap. */
    private static void tower(DepthsPlan.P p, int u, int v, double r) {
        int du = u - BORE_U, dv = v - BORE_V;
        // Only the 7x7 footprint with du and dv in -3..3 is written; cells in it not matched below
        // stay as chamber air.
        if (Math.abs(du) > 3 || Math.abs(dv) > 3) return;
        boolean corner = Math.abs(du) == 3 && Math.abs(dv) == 3;
        boolean side = Math.abs(du) == 3 || Math.abs(dv) == 3;
        for (int y = BORE_BOT + 1; y <= BORE_TOP + 14; y++) {
            // k counts from the base: with BORE_BOT -44, bands fall at Y -32, -20, -8, 4, 16, 28
            // and 40, and face lights at -38, -26, -14, -2, 10, 22 and 34.
            int k = Math.floorMod(y - BORE_BOT, 12);
            if (corner) p.set(u, y, v, DM.WALL);
            else if (side && k == 0) p.set(u, y, v, DM.PLATE);   // tier bands
            else if (side && k == 6 && (du == 0 || dv == 0))
                p.set(u, y, v, DM.LIGHT);                        // light on each face
            else if (du == 0 && dv == 0) p.set(u, y, v, DM.CHAIN);
            else if (Math.abs(du) <= 1 && Math.abs(dv) <= 1 && y >= -10 && y <= -6)
                p.set(u, y, v, y == -10 || y == -6
                        ? DM.PLATE : DM.BARS);                   // barred cage around the chain
        }
        // Caps the whole footprint one level above the loop's top, with the machine replacing the
        // plate at the centre.
        p.set(u, BORE_TOP + 15, v, DM.PLATE);
        if (du == 0 && dv == 0) p.set(u, BORE_TOP + 15, v, DM.MACHINE);
    }

    /** Four radial gantries from the central shaft, each at its own
     *  height and angle. */
    private static void gantries(DepthsPlan.P p, int u, int v, double r, double ang) {
        // Rows are {Y, bearing in degrees}: Y 18, 2, -16 and -32 at bearings 0, 90, 200 and 300,
        // measured like boreAngle.
        int[][] g = {{BORE_TOP - 12, 0}, {BORE_TOP - 28, 90}, {BORE_TOP - 46, 200}, {BORE_TOP - 62, 300}};
        for (int[] q : g) {
            double a = Math.toRadians(q[1]);
            // (sin a, -cos a) is the unit direction for bearing a, so along is the signed distance
            // out from the axis and across the sideways offset.
            double cu = Math.sin(a), cv = -Math.cos(a);
            double along = (u - BORE_U) * cu + (v - BORE_V) * cv;
            double across = -(u - BORE_U) * cv + (v - BORE_V) * cu;
            // along from BORE_R - 19 = 3 to BORE_R - 5 = 17 runs from the tower face to the inner
            // edge of the ramp band.
            if (along < BORE_R - 19 || along > BORE_R - 5) continue;
            if (Math.abs(across) > 1.6) continue;
            // Three wide: grate where |across| < 0.6, plate out to 1.6, a railing wall past 1.0,
            // and beneath, a light every 4 blocks along.
            p.set(u, q[0], v, Math.abs(across) < 0.6 ? DM.GRATE : DM.PLATE);
            if (Math.abs(across) > 1.0) p.set(u, q[0] + 1, v, DM.WALL);
            p.set(u, q[0] - 1, v, Math.floorMod((int) Math.round(along), 4) == 0
                    ? DM.LIGHT : DM.PLATE);
        }
    }

    // ---- domes ----

    static double domeD(int x, int z, int u, int v, int[] d) {
        // Normalised by the half-widths, so 1 is the rim: a column 15 blocks out in u from dome 0
        // (half-width 30) scores 0.5 before the noise term.
        double du = (u - d[0]) / (double) d[2], dv = (v - d[1]) / (double) d[3];
        return Math.sqrt(du * du + dv * dv) + 0.06 * DM.N.fbm(x * 1.3, z * 1.3, 18, 2);
    }

    /** Dome floor height (continuous), rising toward the rim. */
    static double domeFloor(int x, int z, double d, int[] dm) {
        // Flat at floorY up to d = 0.7, then rising quadratically to +6 at d = 1; d = 0.85 adds 6
        // * 0.25 = 1.5 before the noise.
        return dm[4] + 6 * Math.pow(Math.max(0, d - 0.7) / 0.3, 2) + 1.2 * DM.N2.fbm(x, z, 14, 2);
    }

    private static void dome(DepthsPlan.P p, int x, int z, int u, int v, int i) {
        int[] dm = DOMES[i];
        // Rectangle test before the noisy distance; the shell band reaches d = 1.18.
        if (Math.abs(u - dm[0]) > dm[2] + 5 || Math.abs(v - dm[1]) > dm[3] + 5) return;
        double d = domeD(x, z, u, v, dm);
        if (d > 1.18) return;
        // d is clamped to 1 so columns beyond the ellipse keep the rim floor height.
        double fl = domeFloor(x, z, Math.min(d, 1), dm);
        // At the centre of dome 0 the roof is -48 + 22 + 3 = -23, falling to floorY + 3 at d = 1.
        double crown = dm[4] + dm[5] * Math.sqrt(Math.max(0, 1 - d * d)) + 3;
        int fy = (int) Math.floor(fl), roof = (int) Math.floor(crown);
        // Near the rim, where the roof comes within two blocks of the floor, the column becomes
        // shell even with d <= 1; t is then negative and the shell picks geode.
        if (d <= 1 && roof > fy + 2) {
            // ---- chamber interior ----
            boolean lake = i == 1 && d < 0.62;
            // The lake bed sinks from LAKE_Y - 3 = -60 at d = 0.62 to -63 at the centre; the int
            // cast truncates the 0 to 3 extra depth.
            int bed = lake ? LAKE_Y - 3 - (int) (3 * (0.62 - d) / 0.62) : fy;
            double pat = DM.N2.fbm(x + 40, z - 70, 6, 2);
            for (int y = bed - 2; y <= bed; y++)   // geode shell under the floor
                p.set(u, y, v, pat > 0.25 ? GEODE : pat > -0.1 ? CALCITE : DM.rock(x, y, z, 0.12));
            p.col(u, v, bed + 1, roof, DM.AIR);
            if (lake) {
                // Water fills from the bed to LAKE_Y; a deposit then replaces the lowest water
                // block.
                p.col(u, v, bed + 1, LAKE_Y, WATER);
                if (DM.h(x, z, 81) < 0.05)
                    p.set(u, bed + 1, v, DM.DEPOSIT);   // scattered deposits on the lake bed
            } else {
                // Same half-step rule as floor(), with the geode shell top at fy as the floor
                // block.
                if (fl - fy >= 0.5) p.set(u, fy + 1, v, ROCK_SLAB);   // half step
                double c = DM.h(x, z, 82);
                if (c < 0.035 && d > 0.25) p.set(u, fy + 1, v, CRYSTAL_UP);
                else if (c > 0.992 && d > 0.35 && d < 0.9) {
                    // Pillars are 3 + (int)(h * 7) tall; when roof - 2 cuts one short, its CORE
                    // block at fy + hgt is never placed.
                    int hgt = 3 + (int) (DM.h(x, z, 83) * 7);
                    for (int y = fy + 1; y <= Math.min(roof - 2, fy + hgt); y++)
                        p.set(u, y, v, y == fy + hgt ? DM.CORE : DM.DEPOSIT);
                }
            }
            for (int y = roof + 1; y <= roof + 3; y++)   // geode crown
                p.set(u, y, v, y == roof + 1 ? GEODE : y == roof + 2 ? CALCITE : DM.BASALT);
            if (DM.h(x, z, 84) < 0.06) p.set(u, roof, v, CRYSTAL_DOWN);
            else if (DM.h(x, z, 85) < 0.012) {
                int hang = 2 + (int) (DM.h(x, z, 86) * 5);
                // A hanging deposit of 2 + (int)(h * 5) blocks, stopped so it never reaches within
                // four blocks of the floor.
                for (int y = roof; y > roof - hang && y > fy + 4; y--)
                    p.set(u, y, v, DM.DEPOSIT);
            }
            if (i == 1) {
                int du = u - dm[0], dv = v - dm[1];
                // One walkway runs diagonally where dv is within 1 of du / 3 (integer division,
                // truncated toward zero), the other along du = -4 for |dv| < 26, both inside d =
                // 0.98.
                boolean ribs = (Math.abs(dv - du / 3) <= 1 || (Math.abs(du + 4) <= 1 && dv > -26 && dv < 26)) && d < 0.98;
                if (ribs) {                                    // walkways over the lake
                    int by = LAKE_Y + 1;
                    p.set(u, by, v, DM.PLATE);
                    // Below the deck the column is water, except every seventh diagonal, where
                    // wall blocks support it.
                    p.col(u, v, bed + 1, by - 1, Math.floorMod(du + dv, 7) == 0 ? DM.WALL : WATER);
                    if (Math.floorMod(du + dv, 9) == 0) p.set(u, by + 1, v, DM.ROD);
                }
            }
            return;
        }
        // ---- shell ----
        int y0 = dm[4] - 6;
        // Spans 6 below floorY to 8 above floorY plus crown height, filling only unset cells.
        int y1 = dm[4] + dm[5] + 8;
        for (int y = y0; y <= y1; y++) {
            if (p.get(u, y, v) != -1) continue;
            // t maps d 1..1.18 to 0..1: geode up to d ≈ 1.054, calcite to 1.108, basalt to 1.153,
            // noise rock beyond.
            double t = (d - 1) / 0.18;
            p.set(u, y, v, t < 0.3 ? GEODE : t < 0.6 ? CALCITE : t < 0.85 ? DM.BASALT
                    : DM.rock(x, y, z, 0.1));
        }
    }

    // ---- tubes ----

    private static void tube(DepthsPlan.P p, int x, int z, int u, int v, double[] t) {
        // ax, az, bx and bz hold the u, v end points; t[2] and t[5] are the end floor heights,
        // t[6] the clear half-width.
        double ax = t[0], az = t[1], bx = t[3], bz = t[4], hw = t[6];
        int style = (int) t[7];
        double vx = bx - ax, vz = bz - az;
        double len2 = vx * vx + vz * vz;
        // Projects the cell centre onto the segment and clamps to 0..1, so past either end d
        // measures to that end point; a zero-length segment uses s = 0.
        double s = len2 < 1e-9 ? 0 : ((u + 0.5 - ax) * vx + (v + 0.5 - az) * vz) / len2;
        s = Math.max(0, Math.min(1, s));
        double d = Math.hypot(u + 0.5 - (ax + vx * s), v + 0.5 - (az + vz * s));
        if (style != 2) d += 0.9 * DM.N.fbm(x * 1.7, z * 1.7, 9, 1);  // natural walls
        if (d > hw + 3) return;
        // Floor height follows s: tube 0 at s = 0.5 gives -44 + (-2 * 0.5) = -45.
        double fl = t[2] + (t[5] - t[2]) * s;
        int fy = (int) Math.floor(fl);
        int h = style == 2 ? 7 : 6;
        // Distance in blocks from the first end point, spacing lanterns, pillars and glyphs.
        double along = s * Math.sqrt(len2);
        if (d <= hw) {
            // Gallery ceilings drop one block in the outermost ring; other styles arch down by
            // round(2.5 (d/hw)^2), from 0 at the centre to 3 at the wall.
            int head = fy + h - (style == 2 ? (d > hw - 1 ? 1 : 0)
                    : (int) Math.round(2.5 * Math.pow(d / hw, 2)));
            short solid = style == 1 ? CALCITE : style == 2 ? MUD_BRICKS
                    : style == 3 ? BLACKSTONE : DM.FLOOR;
            short slab = style == 2 ? TUFF_SLAB : ROCK_SLAB;
            // Two-block foundation under the floor; the rock block is sampled once at fy for both.
            p.col(u, v, fy - 2, fy - 1, style == 3 ? DM.BASALT
                    : DM.rock(x, fy, z, 0.05));   // foundation
            int top = floor(p, u, v, fl, solid, slab);
            p.col(u, v, top + 1, head, DM.AIR);
            if (style == 2) {
                // Rail only on the centreline and only where no slab was placed (top == fy), so it
                // rests on a full block; its shape follows whichever of u or v changes more along
                // the tube.
                if (Math.abs(d) < 0.5 && top == fy)     // rail along the centerline
                    p.set(u, fy + 1, v, Math.abs(vx) > Math.abs(vz)
                            ? DM.id("rail[shape=east_west]") : DM.RAIL_Z);
                // Every 8 blocks along, at offset 4, the ceiling centre becomes planks with a
                // hanging lantern beneath.
                p.set(u, head + 1, v, d < 0.6 && Math.floorMod((int) along, 8) == 4
                        ? PLANKS : TUFF_BRICKS);
                if (d < 0.6 && Math.floorMod((int) along, 8) == 4) p.set(u, head, v, LANTERN);
            } else if (style == 3) {
                // Magma replaces the floor block at fy, which may still carry a slab above.
                if (DM.h(x, z, 91) < 0.04) p.set(u, fy, v, MAGMA);   // scattered magma in the floor
                p.set(u, head + 1, v, DM.BASALT);
            } else {
                p.set(u, head + 1, v, style == 1 ? GEODE : DM.rock(x, head + 1, z, 0.1));
                if (style == 1 && DM.h(x, z, 92) < 0.03) p.set(u, head, v, CRYSTAL_DOWN);
            }
            return;
        }
        // ---- shell beyond the clear width ----
        for (int y = fy - 1; y <= fy + h + 2; y++) {
            if (p.get(u, y, v) != -1) continue;
            short w;
            if (style == 2) {
                // pillars every 8 blocks, a glyph midway between them
                int seg = Math.floorMod((int) along, 8);
                boolean pillar = seg == 0;
                if (d <= hw + 1) {
                    w = pillar ? (y == fy + 1 || y == fy + h ? CHISELED_TB : POLISHED_TUFF)
                            : seg == 4 && y == fy + 3 ? GLYPH
                            : (y == fy + h ? CHISELED_TUFF : TUFF_BRICKS);
                } else w = DM.rock(x, y, z, 0.03);
            } else if (style == 1) w = d <= hw + 1 ? GEODE : d <= hw + 2 ? CALCITE : DM.BASALT;
            else if (style == 3) w = DM.h3(x, y, z, 93) < 0.08 ? HEARTSTONE
                    : DM.h3(x, y, z, 94) < 0.5 ? DM.BASALT : BLACKSTONE;
            else w = DM.rock(x, y, z, 0.08);
            p.set(u, y, v, w);
        }
    }

    // ---- abyss and bridge ----

    private static void abyss(DepthsPlan.P p, int x, int z, int u, int v) {
        // The radius carries 2 * fbm noise so the pit edge is ragged; the bridge strip is handled
        // even outside that radius.
        double r = Math.hypot(u - ABYSS_U, v - ABYSS_V) + 2 * DM.N.fbm(x, z, 12, 2);
        boolean bridge = Math.abs(u - ABYSS_U) <= 2 && v >= ABYSS_V - 36 && v <= ABYSS_V + 36;
        if (r > ABYSS_R + 4 && !bridge) return;
        if (r <= ABYSS_R) {
            int roof = -62 - (int) Math.round(4 * Math.abs(DM.N.fbm(x + 300, z, 16, 2)));
            // The floor rises with (r/R)^2 from -168 at the centre to -163 at the rim.
            int flo = ABYSS_FLOOR + (int) Math.round(5 * (r / ABYSS_R) * (r / ABYSS_R));
            p.col(u, v, flo + 1, roof, DM.AIR);
            p.set(u, flo, v, DM.h(x, z, 95) < 0.3 ? HEARTSTONE
                    : DM.h(x, z, 96) < 0.2 ? MAGMA : DM.BASALT);
            p.col(u, v, flo - 3, flo - 1, DM.BASALT);
            // Lava pools keep at least 3 blocks from the rim.
            if (DM.h(x, z, 97) < 0.06 && r < ABYSS_R - 3) p.set(u, flo + 1, v, LAVA);
            for (int y = roof + 1; y <= roof + 3; y++)
                p.set(u, y, v, DM.rock(x, y, z, 0.15));
            // In the outermost 2.2 blocks of the pit, cells up to BRIDGE_Y - 5 get a 3% chance of
            // a deposit.
            if (r > ABYSS_R - 2.2)   // deposits in the outer ring of the walls
                for (int y = flo + 1; y < BRIDGE_Y - 4; y++)
                    if (DM.h3(x, y, z, 98) < 0.03) p.set(u, y, v, DM.DEPOSIT);
        } else if (!bridge && r <= ABYSS_R + 4) {
            // rock wall around the pit
            for (int y = ABYSS_FLOOR - 3; y <= -58; y++)
                if (p.get(u, y, v) == -1)
                    p.set(u, y, v, DM.rock(x, y, z, y < BRIDGE_Y - 40 ? 0.2 : 0.08));
        }
        if (bridge) {
            // 5-wide bridge with a wall and lantern posts along both edges;
            // the underside deepens toward the ends
            int a = Math.abs(u - ABYSS_U);
            double t = Math.abs(v - ABYSS_V) / 36.0;
            // The support under the deck is a single block at -85 in the middle and reaches -95 at
            // t = 1.
            int under = BRIDGE_Y - 1 - (int) Math.round(10 * t * t);
            p.col(u, v, under, BRIDGE_Y - 1, a == 2 ? CHISELED_TB : TUFF_BRICKS);
            p.set(u, BRIDGE_Y, v, a == 2 ? POLISHED_TUFF : MUD_BRICKS);
            p.col(u, v, BRIDGE_Y + 1, BRIDGE_Y + 6, DM.AIR);
            if (a == 2) {
                // Posts every 6 blocks in v from the centre carry a glyph and a standing lantern;
                // the rest of each edge is a low wall.
                boolean post = Math.floorMod(v - ABYSS_V, 6) == 0;
                p.set(u, BRIDGE_Y + 1, v, post ? GLYPH : TUFF_WALL);
                if (post) p.set(u, BRIDGE_Y + 2, v, LANTERN_UP);
            }
        }
    }

    // ---- the heart chamber ----

    private static void heart(DepthsPlan.P p, int x, int z, int u, int v) {
        // Same normalised distance as the domes; mr is the plain 2D distance to the sphere centre,
        // and the early return keeps columns near the sphere even outside the chamber.
        double du = (u - HEART_U) / (double) HEART_A, dv = (v - HEART_V) / (double) HEART_B;
        double d = Math.sqrt(du * du + dv * dv) + 0.07 * DM.N.fbm(x * 1.2, z * 1.2, 20, 2);
        double mr = Math.hypot(u - MET_U, v - MET_V);
        if (d > 1.15 && mr > MET_R + 1) return;
        if (d <= 1) {
            // Flat at HEART_Y up to d = 0.75, rising to +1.5 at the rim, plus noise.
            double fl = HEART_Y + 1.5 * Math.pow(Math.max(0, d - 0.75) / 0.25, 2) + 0.8 * DM.N2.fbm(x, z, 12, 2);
            int fy = (int) Math.floor(fl);
            // HEART_Y + 36 + 4 gives a roof at -60 in the centre and -96 at d = 1.
            int roof = (int) Math.floor(HEART_Y + 36.0 * Math.sqrt(Math.max(0, 1 - d * d))) + 4;
            // thin winding lava channels where the noise crosses zero
            double ch = Math.abs(DM.N.fbm(x * 0.6 + 900, z * 0.6, 26, 2));
            // |fbm| below 0.035 picks thin lines along the noise's zero crossings; channels stop
            // at d = 0.95 so they do not cut the rim.
            boolean channel = ch < 0.035 && d < 0.95;
            p.col(u, v, fy - 3, fy - 1, DM.BASALT);
            if (channel) {
                p.set(u, fy - 1, v, MAGMA);
                // Lava goes straight at fy over magma, so channels never get a half-step slab.
                p.set(u, fy, v, LAVA);
                p.col(u, v, fy + 1, roof, DM.AIR);
            } else {
                short f = DM.h(x, z, 101) < 0.12 ? MAGMA : DM.h(x, z, 102) < 0.5
                        ? BLACKSTONE : DM.BASALT;
                int top = floor(p, u, v, fl, f, DM.id("polished_blackstone_slab[type=bottom]"));
                // Hashing x >> 1 and z >> 1 decides for 2x2 groups of columns, so pillars come out
                // two blocks wide; mr > 18 keeps them 4 blocks outside MET_R.
                p.col(u, v, top + 1, roof, DM.AIR);
                // basalt pillars, kept clear of the sphere
                if (DM.h(x >> 1, z >> 1, 103) < 0.022 && d < 0.85 && d > 0.2 && mr > 18)
                    p.col(u, v, top + 1, roof, BASALT_P);
            }
            for (int y = roof + 1; y <= roof + 3; y++)
                p.set(u, y, v, DM.h3(x, y, z, 104) < 0.1 ? HEARTSTONE : DM.BASALT);
            // Dripstone tips hang only above solid floor.
            if (DM.h(x, z, 105) < 0.02 && !channel)
                p.set(u, roof, v, DM.id("pointed_dripstone[vertical_direction=down,thickness=tip]"));
        } else if (d <= 1.15) {
            // shell around the chamber
            for (int y = HEART_Y - 4; y <= -56; y++)
                if (p.get(u, y, v) == -1)
                    p.set(u, y, v, DM.h3(x, y, z, 106) < 0.12 ? HEARTSTONE : DM.BASALT);
        }
        // the sphere: obsidian skin around a heartstone core
        if (mr <= MET_R + 1) {
            // The sphere is written after the chamber and replaces its air; the loop spans ±15
            // around MET_Y so negative noise can still pull in cells past MET_R.
            for (int y = MET_Y - 15; y <= MET_Y + 15; y++) {
                double rr = Math.sqrt(mr * mr + (y - MET_Y) * (y - MET_Y))
                        + 0.8 * DM.N.fbm(x + y, z - y, 6, 1);
                if (rr <= MET_R) {
                    // The outer 1.5 blocks form the skin: 35% crying obsidian, else obsidian, then
                    // 18% of skin cells become heartstone; the core is 25% CORE, else heartstone.
                    boolean skin = rr > MET_R - 1.5;
                    p.set(u, y, v, skin ? (DM.h3(x, y, z, 107) < 0.35 ? CRYING : OBSIDIAN)
                            : (DM.h3(x, y, z, 108) < 0.25 ? DM.CORE : HEARTSTONE));
                    if (skin && DM.h3(x, y, z, 109) < 0.18) p.set(u, y, v, HEARTSTONE);
                }
            }
        }
    }

    // ---- per-chunk prop placement ----

    static void props(DepthsPlan.P p) {
        // props on the entry deck at the top of the bore
        if (p.hit(-10, 258, 10, 268)) {
            // Props use absolute u, y, v and are written only when p.hit returns true for the
            // given rectangle; Y 31 is one above BORE_TOP.
            p.box(-8, 31, 260, -6, 34, 262, DM.MACHINE);
            p.set(-7, 35, 261, DM.LIGHT);
            p.box(6, 31, 260, 8, 33, 262, DM.PLATE);
            p.set(7, 34, 261, DM.BARREL);
            p.box(-3, 31, 259, 3, 31, 259, DM.WALL);
        }
        // a gate at the foot of the bore with ore piles beside it
        if (p.hit(10, BORE_V - 9, 24, BORE_V + 9)) {
            // At u = 19 across v 285..295 the opening at Y -43 is cleared, posts at dz = ±5 run Y
            // -43 to -38 with a light at -40, and a lintel spans Y -37.
            for (int dz = -5; dz <= 5; dz++) {
                p.set(BORE_U + 19, BORE_BOT + 1, BORE_V + dz,
                        Math.abs(dz) == 5 ? DM.PLATE : DM.AIR);
                if (Math.abs(dz) == 5) { p.col(BORE_U + 19, BORE_V + dz, BORE_BOT + 1, BORE_BOT + 6, DM.PLATE); p.set(BORE_U + 19, BORE_BOT + 4, BORE_V + dz, DM.LIGHT); }
            }
            p.box(19, BORE_BOT + 7, BORE_V - 5, 19, BORE_BOT + 7, BORE_V + 5, DM.PLATE);
            p.box(12, BORE_BOT + 1, BORE_V + 7, 14, BORE_BOT + 2, BORE_V + 9, DM.RAW);
            p.box(12, BORE_BOT + 1, BORE_V - 9, 14, BORE_BOT + 1, BORE_V - 7, DM.VEIN);
        }
        // the first dome: a lit post, barrels and machines
        int[] g1 = DOMES[0];
        if (p.hit(g1[0] - 6, g1[1] - 6, g1[0] + 6, g1[1] + 6)) {
            // floorY + 1 = -47 puts the post (-47 to -43, light at -42) on dome 0's floor at its
            // centre.
            int y = g1[4] + 1;
            p.col(g1[0], g1[1], y, y + 4, DM.WALL);
            p.set(g1[0], y + 5, g1[1], DM.LIGHT);
            p.box(g1[0] + 3, y, g1[1] - 2, g1[0] + 4, y, g1[1] - 1, DM.BARREL);
            p.box(g1[0] - 4, y, g1[1] + 2, g1[0] - 3, y + 1, g1[1] + 3, DM.MACHINE);
        }
        // two timbered shafts off the rail gallery, with ore at the bottom
        for (int su : new int[] { 40, -60 }) {
            // sy follows tube 5's floor from -72 at u = 98 to -82 at u = -120: su = 40 gives
            // -74.66, floored to -75; su = -60 gives -80.
            int sv = 458, sy = (int) Math.floor(-72.0 + -10 * (98 - su) / 218.0);
            if (!p.hit(su - 3, sv - 1, su + 3, sv + 6)) continue;
            for (int du = -2; du <= 2; du++)
                for (int dv = 0; dv <= 5; dv++) {
                    // Frames line the two u sides and the dv = 5 end; the dv = 0 end is left open
                    // toward the gallery at lower v.
                    boolean frame = Math.abs(du) == 2 || dv == 5;
                    // Frame logs lie flat on every fourth Y (y % 4 is 0 for negative multiples
                    // too) and stand upright otherwise; inside is air with raw ore on the bottom
                    // layer.
                    for (int y = sy - 14; y <= sy + 5; y++)
                        p.set(su + du, y, sv + dv,
                                frame ? (y % 4 == 0 ? (Math.abs(du) == 2 ? LOG_Z : LOG_X) : LOG)
                                        : (y > sy ? DM.AIR
                                        : y == sy - 14 ? DM.RAW : DM.AIR));
                }
            p.col(su, sv + 2, sy - 13, sy + 4, DM.CHAIN);
            // Written after the chain, so this vein layer replaces the chain's lowest block.
            p.box(su - 1, sy - 13, sv + 1, su + 1, sy - 13, sv + 3, DM.VEIN);
        }
        // machines on the heart floor
        for (int[] dr : new int[][] { { -83, 203 }, { -92, 209 }, { -80, 192 } }) {
            if (!p.hit(dr[0] - 3, dr[1] - 3, dr[0] + 3, dr[1] + 3)) continue;
            // Each machine stands on -99: a 3x3x3 block, a conduit layer, then a hot block and a
            // core.
            int y = HEART_Y + 1;
            p.box(dr[0] - 1, y, dr[1] - 1, dr[0] + 1, y + 2, dr[1] + 1, DM.MACHINE);
            p.box(dr[0] - 1, y + 3, dr[1] - 1, dr[0] + 1, y + 3, dr[1] + 1, DM.CONDUIT);
            p.set(dr[0], y + 4, dr[1], DM.HOT);
            p.set(dr[0], y + 5, dr[1], DM.CORE);
        }
        // a conduit winding across the heart floor
        if (p.hit(-86, 198, -6, 210)) {
            for (int u = -82; u <= -8; u++) {
                // v swings ±6 around 204; at u = -82 the phase is 1, giving v = 204 + round(5.05)
                // = 209.
                int v = 204 + (int) Math.round(6 * Math.sin((u - MET_U) / 14.0));
                p.set(u, HEART_Y + 1, v, DM.CONDUIT);
                if (Math.floorMod(u, 6) == 0) p.set(u, HEART_Y + 2, v, DM.LIGHT);
            }
        }
    }

    // ---- encounter anchors ----

    /** {u, y, v} */
    public static final double[][] THRESHOLDS = { { 0, 30, 262 }, { 30, BORE_BOT, 288 },
            { 104, -72, 452 }, { -140, -98, 252 } };

    /** {u, baseY, v, r, count, tier, waiting(0/1)} */
    public static final double[][] PATROLS = {
            { 13, rampY(Math.PI / 2) + 1, 290, 3, 2, 1, 0 },     // the ramp at 90 degrees
            { -13, rampY(3.5 * Math.PI) + 1, 290, 3, 1, 2, 0 },  // the ramp at 630 degrees
            { DOMES[0][0], DOMES[0][4] + 1, DOMES[0][1], 7, 3, 1, 0 },
            { DOMES[1][0], DOMES[1][4] + 1, DOMES[1][1], 8, 1, 3, 0 },
            { DOMES[2][0], DOMES[2][4] + 1, DOMES[2][1], 7, 2, 1, 1 },
            { DOMES[3][0], DOMES[3][4] + 1, DOMES[3][1], 7, 3, 2, 0 },
            { 0, -75, 454, 3, 2, 0, 0 },                         // in the rail gallery
            { ABYSS_U, BRIDGE_Y + 1, ABYSS_V, 2, 1, 3, 0 },      // on the bridge
            { ABYSS_U, -90, 320, 3, 2, 0, 1 },
            { HEART_U, HEART_Y + 1, HEART_V, 9, 3, 2, 1 },
    };
}
