package com.melmelix.world.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nidavellir: a barrier-shelled star at the centre and, around it, a ring of
 * forge bays with one long hall on the +x axis.
 *
 * This is a pure geometric function of block position, overlaid with the
 * placed fixtures in DECOR. Void is null. js is block y minus FLOOR.
 */
public final class NidavellirShape {

    private NidavellirShape() {}

    public static final int FLOOR = 158;          // the floor level of the ring
    public static final double SX = 0.5, SY = 164.5, SZ = 0.5;   // the sphere's centre
    public static final double STAR_R = 150;
    public static final double RI = 300, RO = 346;
    public static final int HEIGHT = 40;
    static final double DEPTH = 46;
    static final double RM = 323;                 // wall mid-radius, where bays are spaced
    public static final double BEAM_Y = 164.5;   // height of the hall's axis
    public static final double TARGET_X = 305.5;   // the target, on the hall's axis
    public static final double TARGET_Z = 0.5;
    public static final double STAND_RING_R = 6.2;   // radius of the ring around the target

    /** x of the pedestal's centre. */
    public static final int PEDESTAL_X = 311;

    /**
     * Centre of the crucible. Its base stands below CRUCIBLE_H0 and its bowl
     * spans CRUCIBLE_H0 to CRUCIBLE_H1.
     */
    public static final double CRUCIBLE_X = 329.5, CRUCIBLE_Z = 0.5;
    static final int CRUCIBLE_H0 = 14, CRUCIBLE_H1 = 20;

    /**
     * The stepped slide runs along x from SLIDE_X0 to SLIDE_X1; slideTop gives
     * the height of its rim at each x.
     */
    public static final int SLIDE_X0 = 313, SLIDE_X1 = 323;

    /** Chutes, each as a start point and an end point. */
    public static final double[][] CHUTES = {{324.6, 178.4, 0.5, 313.0, 162.1, 0.5}};
    public static final double EITRI_X = 308.5, EITRI_Z = -6.5;
    public static final int LAND_X = 304, LAND_Z = 9;

    /**
     * The rim rises 1.5 per block of x. At SLIDE_X0 (313) it is 4, and at SLIDE_X1 (323) it is 4 +
     * 15 = 19.
     */
    public static int slideTop(int x) { return 4 + (int) Math.round((x - SLIDE_X0) * 1.5); }

    /**
     * The slide: five blocks wide, its tread rising with x, walled on both
     * sides up to the rim.
     */
    private static String slide(int x, int h, int z) {
        if (x < SLIDE_X0 || x > SLIDE_X1 || z < -2 || z > 2) return null;
        int top = slideTop(x);
        // The bottom reaches down to just under the previous step's rim, so each step meets the
        // one before without a gap even where the rim jumps by two.
        int lo = x == SLIDE_X0 ? top - 2 : Math.min(slideTop(x - 1) - 1, top - 2);
        if (Math.abs(z) == 2) {                   // the side walls, capped at the rim
            if (h < lo || h > top) return null;
            return h == top ? ((x % 3 == 0) ? "gold_block" : "waxed_cut_copper")
                    : "waxed_cut_copper";
        }
        if (h < lo || h > top - 1) return null;
        return h == top - 1
                ? (z == 0 ? "polished_blackstone" : "polished_blackstone_bricks")
                : "netherite_block";              // the solid core under the tread
    }

    public static String at(int x, int y, int z) {
        double cy = y + 0.5 - SY;
        // This is the squared distance from the sphere's centre. y is taken at the block's middle
        // (y + 0.5 - SY), while x and z are the raw block coordinates.
        double d2 = (double) x * x + cy * cy + (double) z * z;
        // 22201 is 149 squared and 21550.24 is 146.8 squared, so the star is a ball of radius 149
        // whose outer 2.2 blocks are shell and whose core is void. This test comes first, so
        // nothing of the ring can ever appear inside that ball.
        if (d2 <= 22201.0) {
            // Inside the star: a thin barrier shell around an empty core.
            return d2 > 21550.24 ? STAR_SHELL : null;
        }
        double r = Math.hypot(x, z);
        // Only horizontal radii from 299.5 to 346.6 belong to the ring; anything nearer or farther
        // is void before any other test runs.
        if (r < RI - 0.5 || r > RO + 0.6) return null;
        int js = y - FLOOR;
        // Levels run from nine below the floor (js = -9) up to the roof (js = HEIGHT = 40); every
        // other level is void.
        if (js < -9 || js > HEIGHT) return null;

        // Placed fixtures override the generated shape.
        String d = DECOR.get(key(x, y, z));
        if (d != null) return d;

        double ang = Math.atan2(z, x);
        String s = station(x, y, z, js, r, ang);
        // Only specs that carry a '%' placeholder are rotated to the block's radial angle; every
        // other spec is returned unchanged.
        return (s != null && s.indexOf('%') >= 0) ? face(s, ang) : s;
    }

    /** Whether a spec is a block that can back a frame: not air and not a thin fitting such as a chain, lantern, rod, plate or redstone part. */
    public static boolean solid(String s) {
        if (s == null) return false;
        // Thin fittings and air are treated as unable to back a frame. Any other non-null spec
        // counts as solid.
        return !s.startsWith("chain") && !s.contains("lantern[hanging") && !s.startsWith("lightning_rod")
                && !s.startsWith("end_rod") && !s.contains("pressure_plate") && !s.startsWith("lever")
                && !s.startsWith("repeater") && !s.startsWith("comparator") && !s.equals("air");
    }

    /** Half-width of the hall and width of each bay, in degrees. */
    static final double HALL_DEG = 8, BAY_DEG = 8;
    static final int BAYS = 43;                  // the bays filling the ring outside the hall
    /**
     * This is 4 degrees at radius 323, about 22.55 arc-metres, so a bay spans s from about -22.55
     * to +22.55.
     */
    static final double HALF_BAY = Math.toRadians(BAY_DEG / 2) * RM;   // half a bay's width in arc-metres at RM
    static final int WALK1 = 14, WALK2 = 27;     // walkway levels along the back wall
    static final double ALCOVE = 37;             // depth where the back-wall works begin
    static final int X0 = 300;
    public static final String STAR_SHELL = "barrier";

    private static String station(int x, int y, int z, int js, double r, double ang) {
        double u = r - RI;                        // metres from the inner shell
        double deg = Math.toDegrees(ang);
        boolean hall = Math.abs(deg) < HALL_DEG;

        double s;                                  // arc-metres from the centre of the hall or bay
        int bay;
        if (hall) {
            // Inside the hall, s is the arc length at RM from the +x axis. At deg = 4 that is
            // about 22.5 arc-metres.
            s = ang * RM;
            bay = -1;
        } else {
            double d360 = deg < 0 ? deg + 360 : deg;
            // The bays cover 8 to 352 degrees, 43 of them at 8 degrees each. For example, deg = 20
            // gives bay floor((20 - 8) / 8) = 1, centred at 20 degrees, so s = 0. The clamp keeps
            // exactly 352 degrees inside bay 42.
            bay = Math.max(0, Math.min(BAYS - 1, (int) Math.floor((d360 - HALL_DEG) / BAY_DEG)));
            double centre = HALL_DEG + BAY_DEG * (bay + 0.5);
            s = Math.toRadians(d360 - centre) * RM;
        }

        // The order of these tests decides ownership. Below the floor comes first, then the roof,
        // the inner and outer walls, the floor, and only then the interior fittings, so an earlier
        // match hides everything after it.
        if (js < 0) return under(x, z, js, u, s, bay, hall);
        if (js == HEIGHT) return roof(x, z, u, s, hall);
        if (u < 0.6) return innerWall(x, z, js, s, hall);            // the inner wall
        if (u > DEPTH - 2) return outerWall(js, u, s, hall);         // the outer wall
        if (js == 0) return hall ? hallFloor(x, z, u) : bayFloor(u, s, bay);

        // Cross walls at the hall's two ends.
        double hallEdge = Math.toRadians(HALL_DEG) * RM;
        // This catches blocks on the bay side that lie within 1.2 arc-metres of a hall boundary at
        // ±8 degrees, so that the end walls get thickness on both sides of the line.
        if (!hall && Math.abs(Math.abs(deg) - HALL_DEG) * Math.PI / 180 * RM < 1.2) {
            String w = hallEnd(js, u); if (w != null) return w;
        }
        if (hall && Math.abs(s) > hallEdge - 1.2) {
            String w = hallEnd(js, u); if (w != null) return w;
        }

        // The arches over each bay boundary.
        if (!hall) {
            String a = bayArch(js, u, s);
            // An empty string from bayArch means "void here, stop looking", which is different
            // from null, which lets the later tests run.
            if (a != null) return a.isEmpty() ? null : a;
        }

        // Roof beams and gantries.
        String o = overhead(js, u, s, hall, x, z, bay);
        if (o != null) return o;

        String w = hall ? hall(x, y, z, js, u, s) : wallworks(js, u, s, bay);
        if (w == null && !hall) w = bayWorks(js, u, s, bay);
        // The coffer ribs and glass only fill the level under the roof where nothing else has
        // claimed the block. The hall uses x and z, the bays use u and s.
        if (w == null && js == HEIGHT - 1) return hall ? coffer(x + 0.5 - RI, z + 0.5) : coffer(u, s);
        return w;
    }

    /** Underfoot: the foundations, lit, with ribs of stone under them. */
    private static String under(int x, int z, int js, double u, double s, int bay, boolean hall) {
        // The lights just under the floor line up with the grates above them. For the hall that is
        // hallGrate with the same x > 312.7 test that hallFloor uses.
        if (js == -1) {                           // lights under the inner edge and under the floor grates
            if (u >= 1.5 && u <= 6.5 && Math.floorMod((int) Math.floor(s), 3) == 0) return "sea_lantern";
            boolean lit = hall ? (hallGrate(x, z) && x > 312.7 && u > 1.6) : bayGrate(u, s);
            if (lit) return "sea_lantern";
        }
        if (js >= -3) return js == -3 ? "polished_blackstone_bricks" : "deepslate_bricks";
        // A rib every two degrees, deepest under the middle of the ring.
        double deg = Math.toDegrees(Math.atan2(z, x));
        // A rib falls on every even degree, where its arc distance at radius RI + u is under one
        // block.
        boolean rib = Math.abs(deg - Math.round(deg / 2) * 2) * Math.PI / 180 * (RI + u) < 1.0;
        // The rib depth follows a sine across the ring: 3 at the inner and outer edges, and 3 + 6
        // = 9 at u = 23, the middle.
        int depth = 3 + (int) Math.round(6 * Math.sin(Math.PI * Math.min(1, Math.max(0, u / DEPTH))));
        if (rib && js >= -depth) return js == -depth ? "polished_blackstone" : "polished_blackstone_bricks";
        if (Math.abs(u - DEPTH / 2) < 1 && js >= -8) {
            return js == -8 && Math.floorMod((int) Math.floor(s), 6) == 0
                    ? "sea_lantern" : "deepslate_tiles";
        }
        return null;
    }

    /** The roof: lit coffers over the floor, solid stone over the walls. */
    private static String roof(int x, int z, double u, double s, boolean hall) {
        if (u < 0.6 || u > DEPTH - 2) return "polished_blackstone_bricks";
        boolean light = hall ? cofferLight(x + 0.5 - RI, z + 0.5) : cofferLight(u, s);
        return light ? "sea_lantern" : "deepslate_tiles";
    }

    private static boolean cofferLight(double a, double b) {
        if (a < 3 || a > DEPTH - 4) return false;
        double ca = a - Math.floor(a / 6) * 6;
        // Adding 600 keeps the argument positive for any s above -600, so the remainder lies in
        // [0, 6). For example, b = -1 gives 599 mod 6 = 5, so the grid carries on without a break
        // across s = 0.
        double cb = b + 600 - Math.floor((b + 600) / 6) * 6;     // wraps cleanly around +-z
        return ca >= 2 && ca < 4 && cb >= 2 && cb < 4;
    }

    private static String coffer(double a, double b) {
        if (cofferLight(a, b)) return "light_blue_stained_glass";
        double ca = a - Math.floor(a / 6) * 6, cb = b + 600 - Math.floor((b + 600) / 6) * 6;
        if (ca < 1 || cb < 1) return "polished_blackstone";      // the ribs framing every coffer
        return null;
    }

    /**
     * The inner wall facing the star: glass between stone ribs, with a
     * heavier pier every twelve arc-metres, opened in the hall around the
     * aperture.
     */
    private static String innerWall(int x, int z, int js, double s, boolean hall) {
        // This opening lets the aperture rings on the hall side be seen through the inner wall. It
        // is 7 blocks either side of the axis, up to js 13.
        if (hall && Math.abs(z + 0.5 - TARGET_Z) <= 7 && js <= 13.5 && x > 0) return null;   // the opening behind the aperture rings
        if (js > 2 && js < HEIGHT - 2) {
            // This is the signed distance to the nearest multiple of 12, so the piers stand at s =
            // 0, ±12, ±24 and so on, each two arc-metres wide.
            double big = s - Math.round(s / 12) * 12;         // the piers
            if (Math.abs(big) < 1) {
                return js % 9 == 4 ? "netherite_block"
                    : js % 9 == 0 ? "chiseled_polished_blackstone" : "polished_deepslate";
            }
            double rib = s - Math.round(s / 4) * 4;
            if (Math.abs(rib) < 0.5) return "polished_blackstone";
            if (js % 9 == 0) return "polished_blackstone";
            if (js == 3 || js == HEIGHT - 3) return "light_blue_stained_glass";
            return "glass";
        }
        if (js == 2) return "chiseled_polished_blackstone";
        return "polished_blackstone_bricks";
    }

    /**
     * The outer wall: panelled stone with a band of lit slots near the top,
     * and piers over the bay boundaries.
     */
    private static String outerWall(int js, double u, double s, boolean hall) {
        if (js <= 0) return "polished_blackstone_bricks";
        double inBay = hall ? s : s;                              // arc-metres from the bay centre
        double fromEdge = (hall ? (HALF_BAY - Math.abs(inBay))
                                : (HALF_BAY - Math.abs(s)));      // the piers stand over the bay boundaries
        if (!hall && fromEdge < 1.6) {
            return js % 8 == 4 ? "gilded_blackstone" : "polished_blackstone_bricks";
        }
        if (js <= 2 || js >= HEIGHT - 2 || js == WALK1 || js == WALK2) return "polished_blackstone_bricks";
        if (js >= 31 && js <= 35) {                               // the band of lit slots
            double slot = s + 600 - Math.floor((s + 600) / 5) * 5;
            if (slot >= 1.5 && slot < 3.5) return u > DEPTH - 1 ? "sea_lantern" : "light_blue_stained_glass";
            return "polished_blackstone";
        }
        double ps = s + 600 - Math.floor((s + 600) / 6) * 6;      // rib posts and courses between the panels
        int ph = Math.floorMod(js - 3, 6);
        if (ps < 1 || ph == 0) return "polished_blackstone";
        // The panels vary in stone.
        int panel = Math.floorMod((int) Math.floor((s + 600) / 6) * 7 + (js - 3) / 6 * 3, 5);
        return panel == 0 ? "polished_deepslate" : panel == 3 ? "deepslate_bricks" : "deepslate_tiles";
    }

    /** The hall's end walls: an arched doorway, with openings onto the back walkways. */
    private static String hallEnd(int js, double u) {
        // The doorway top is an ellipse over u from 9 to 35. It reaches 26 at u = 22 and falls to
        // 20 at either end.
        int top = 20 + (int) Math.round(6 * Math.sqrt(Math.max(0, 1 - Math.pow((u - 22) / 13, 2))));
        boolean door = u > 9 && u < 35 && js <= top;
        if (door) return null;
        if (u > 8 && u < 36 && js == top + 1) return "gilded_blackstone";   // the arch's rim
        // Between ALCOVE and 42.6 the end wall is cut open for three levels above each walkway, so
        // the walkways pass through from the hall into the bay.
        if (u >= ALCOVE && u < 42.6) {                                    // openings onto the walkways
            for (int walk : new int[]{WALK1, WALK2}) {
                if (js == walk) return "polished_blackstone";
                if (js > walk && js <= walk + 3) return null;
            }
        }
        if (js == WALK1 && (u <= 9 || u >= 35)) return "polished_blackstone";
        if (js % 7 == 0) return "polished_blackstone";
        boolean edge = u < 3 || u > 42;
        if (edge && js % 7 == 3) return "chiseled_polished_blackstone";
        return edge ? "polished_blackstone_bricks" : "deepslate_bricks";
    }

    /** The lit grates in a bay floor: every fifth cell of a five-metre grid. */
    static boolean bayGrate(double u, double s) {
        if (u < 9 || u >= 36) return false;
        // The grate grid starts at u = 8, so each cell spans u from 8 + 5·cu to 13 + 5·cu. A
        // one-metre grid line is left at the low edge of each cell.
        int cu = (int) Math.floor((u - 8) / 5), cs = (int) Math.floor((s + 600) / 5);
        double iu = u - 8 - cu * 5, is = s + 600 - cs * 5;
        // The value 3·cu + 2·cs mod 5 equals 0 for exactly one cell in every five along each row
        // and column, which gives a diagonal scatter of lit cells.
        return iu >= 1 && is >= 1 && Math.floorMod(cu * 3 + cs * 2, 5) == 0;
    }

    private static String bayFloor(double u, double s, int bay) {
        if (u < 7) return Math.floorMod((int) Math.floor(s), 12) == 0 ? "polished_blackstone" : "waxed_oxidized_copper_grate";
        if (u < 8) return "chiseled_polished_blackstone";
        if (u >= ALCOVE) return Math.floorMod((int) Math.floor(s), 4) == 0 ? "polished_blackstone" : "polished_blackstone_bricks";
        int type = bay % 5;
        if (type == 2) {                          // the magma trough and its curb
            // Only type-2 bays get the trough: a magma line along u = 20 for |s| < 16, with a curb
            // one block wider around it.
            if (Math.abs(s) < 16 && Math.abs(u - 20) < 0.6) return "magma_block";
            if (Math.abs(s) < 16.5 && Math.abs(u - 20) < 1.6) return "polished_blackstone_bricks";
        }
        if (bayGrate(u, s)) return "iron_trapdoor[half=top,facing=north]";
        double gu = u - 8 - Math.floor((u - 8) / 5) * 5, gs = s + 600 - Math.floor((s + 600) / 5) * 5;
        if (gu < 1 || gs < 1) return "polished_blackstone";     // the grid lines
        int cell = (int) Math.floor((u - 8) / 5) + (int) Math.floor((s + 600) / 5);
        return Math.floorMod(cell, 2) == 0 ? "polished_deepslate" : "deepslate_tiles";
    }

    /** The arch over a bay boundary: two piers and an elliptic span between them. */
    private static String bayArch(int js, double u, double s) {
        // An arch is built only within 1.4 arc-metres of a bay edge. Since HALF_BAY is about
        // 22.55, that means |s| above about 21.15.
        if (HALF_BAY - Math.abs(s) >= 1.4) return null;
        boolean pillar = u >= 7 && u < 9.5 || u >= 34.5 && u < ALCOVE;
        if (pillar) {
            if (js <= 2) return "chiseled_polished_blackstone";
            if (js % 8 == 4) return "gilded_blackstone";
            return "polished_blackstone_bricks";
        }
        if (u >= 9.5 && u < 34.5) {
            double k = (u - 22) / 12.5;
            // The underside of the span is an ellipse, 35 at u = 22 and 28 at the piers (u = 9.5
            // and 34.5). Its lowest block is chiselled.
            double under = 28 + 7 * Math.sqrt(Math.max(0, 1 - k * k));
            if (js >= under) return js < under + 1 ? "chiseled_polished_blackstone" : "polished_blackstone_bricks";
            return null;
        }
        if (js >= 31) return js == 31 ? "polished_blackstone" : "polished_blackstone_bricks";
        return null;
    }

    /** Roof beams across the hall and bays, rails along them, and each bay's gantry. */
    private static String overhead(int js, double u, double s, boolean hall, int x, int z, int bay) {
        if (js < 32) return null;
        if (hall) {
            // This rounds z + 0.5 to the nearest multiple of 8, so hall beams fall every 8 blocks
            // in z.
            double gz = z + 0.5 - Math.round((z + 0.5) / 8) * 8;
            if (Math.abs(gz) < 0.75 && js >= 36 && u > 1) return js == 36 ? "chiseled_polished_blackstone" : "polished_blackstone_bricks";
            if ((Math.abs(u - 14) < 0.75 || Math.abs(u - 36) < 0.75) && js >= 37) return js == 37 ? "iron_block" : "polished_blackstone";
            return null;
        }
        if (Math.abs(s) < 0.75 && js >= 36 && u > 1) return js == 36 ? "chiseled_polished_blackstone" : "polished_blackstone_bricks";
        for (double ru : new double[]{13, 31})
            if (Math.abs(u - ru) < 0.75 && js >= 35) return js == 35 ? "iron_block" : "polished_blackstone";
        double gs = gantryS(bay);
        // The gantry is a two-level girder at js 33 and 34, two arc-metres wide, running across u
        // from 12 to 32 at the bay's gantryS. The hook point at gantryU is iron.
        if (Math.abs(s - gs) < 1 && u > 12 && u < 32 && (js == 33 || js == 34)) {
            if (js == 33 && Math.abs(u - gantryU(bay)) < 1) return "iron_block";
            return js == 34 ? "polished_deepslate" : "polished_blackstone_slab[type=top]";
        }
        return null;
    }

    /** Arc position and depth of each bay's gantry hook. */
    static double gantryS(int bay) { return bay % 5 == 1 ? 0 : -5 + Math.floorMod(bay * 7, 3) * 5; }
    /**
     * The hook depth is one of 16, 20, 24 or 28, chosen by (3·bay) mod 4.
     */
    static double gantryU(int bay)     { return 16 + Math.floorMod(bay * 3, 4) * 4; }

    /** The fittings on the back wall: copper pipes and bands, and the two walkways. */
    private static String wallworks(int js, double u, double s, int bay) {
        if (u < ALCOVE) return null;
        int type = bay % 5;
        // The pipes, bands and walkways are left off the chimney span (|s| < 6.5) in type-0 bays,
        // where hearth() builds the flue instead.
        boolean chimney = type == 0 && Math.abs(s) < 6.5;   // the hearth's chimney in type-0 bays
        // This region must match the stair built in bayWorks for type-1 bays (s from -21 to -6, up
        // to ALCOVE + 2), so the walkway does not cut across it.
        boolean stair = type == 1 && s > -21 && s < -6 && u < ALCOVE + 2;   // the stair in type-1 bays
        // copper pipes up the back wall, with collars on the step in front of them
        for (double pv : new double[]{-17, -9, 9, 17}) if (Math.abs(s - pv) < 0.7 && u > 42.6 && !(chimney && Math.abs(pv) < 7))
            return js % 6 == 0 ? "waxed_copper_grate" : "waxed_oxidized_copper";
        for (double pv : new double[]{-17, -9, 9, 17}) if (Math.abs(s - pv) < 0.7 && u > 41.6 && u <= 42.6 && js % 6 == 3) return "waxed_cut_copper";
        // copper bands along the back wall
        if (u > 42.6 && (js == 8 || js == 21) && !chimney) return "waxed_weathered_copper";
        if (u > 42.6 && js == 33 && !chimney) return "waxed_exposed_copper";
        // the walkways, railed at their front edge, with brackets below
        if (!chimney && !stair) for (int walk : new int[]{WALK1, WALK2}) {
            if (js == walk) return u < ALCOVE + 1 ? "polished_blackstone" : "waxed_weathered_copper_grate";
            if (js == walk + 1 && u < ALCOVE + 1) return "iron_bars";
            // Walkway brackets fall every 6 arc-metres under the front edge. Their facing is
            // resolved by face() to point inward.
            if (js == walk - 1 && u < ALCOVE + 1 && Math.abs(s - Math.round(s / 6) * 6) < 0.6)
                return "polished_blackstone_brick_stairs[facing=%in,half=top]";
        }
        return null;
    }

    private static String bayWorks(int js, double u, double s, int bay) {
        int type = bay % 5;                       // five bay types in rotation
        switch (type) {
            case 0: if (u >= ALCOVE - 1 && Math.abs(s) < 6.5) return hearth(js, u, s);
                if (js == 1 && u >= 16 && u < 18 && Math.abs(s) >= 4 && Math.abs(s) < 15) return "polished_deepslate_slab[type=top]"; // the bench tops
                for (double dv : new double[]{-17, 17}) {
                    String d = drum(u, s, js, 27, dv, 2.4, 13); if (d != null) return d;
                } break;
            case 1: // two tall drums joined by a copper bridge, and the stair up to the first walkway
                for (double dv : new double[]{-10, 10}) { String d = drum(u, s, js, 25, dv, 5, 31); if (d != null) return d; }
                if (js == 17 && Math.abs(u - 25) < 0.7 && Math.abs(s) < 5) return Math.abs(s) < 0.6 ? "waxed_copper_bulb[lit=true]" : "waxed_oxidized_copper";
                if (js == 9 && u > 30 && u < DEPTH - 3 && Math.abs(Math.abs(s) - 10) < 0.7) return "waxed_oxidized_copper";
                if (js == 1 && u >= 12 && u < 13.5 && Math.abs(s) < 4) return "polished_blackstone_bricks";
                if (u >= ALCOVE && u < ALCOVE + 2 && s > -21 && s < -6) {
                    // The stair rises one block per arc-metre. At s = -20.5 the tread is at js 1,
                    // and it reaches WALK1 = 14 near s = -8.
                    int top = (int) Math.floor(s + 21) + 1;
                    if (js < top && js < WALK1) return "polished_blackstone_bricks";
                    if (js == top && js < WALK1) return "polished_blackstone_brick_stairs[facing=%ccw,half=bottom]";
                    if (js == WALK1) return "polished_blackstone";
                } break;
            case 2: // a furnace niche in the back wall, two drums, and the curb round the magma trough
                if (u >= ALCOVE && u < ALCOVE + 3 && Math.abs(s) < 8 && js <= 7) {
                    // The niche is four blocks high and one deep at the front of the back wall.
                    // The blocks behind it and above it form the surround.
                    if (js <= 4 && u < ALCOVE + 1) return null;   // the niche itself
                    return js == 7 ? "chiseled_polished_blackstone" : "polished_blackstone_bricks";
                }
                for (double dv : new double[]{-13, 13}) { String d = drum(u, s, js, 31.5, dv, 2.6, 19); if (d != null) return d; }
                if (js == 1 && Math.abs(s) < 16.5 && Math.abs(u - 20) < 1.6 && Math.abs(u - 20) >= 0.6) return "polished_blackstone_brick_slab[type=bottom]";
                break;
            case 3: { // weapon tables and a ring of slabs
                if (js == 1 && Math.abs(Math.abs(s) - 7) < 0.9 && u >= 25 && u < 32) return "dark_oak_slab[type=top]";
                double dd = Math.hypot(u - 18, s);
                if (js == 1 && dd < 4 && dd >= 2.6) return "polished_blackstone_brick_slab[type=bottom]";   // the curb
                if (js == 1 && dd < 2.6) return "polished_blackstone_brick_slab[type=bottom]";               // and its field
                }
                break;
            default: for (double ru : new double[]{13, 21, 29}) {         // type 4: shelf racks
                String r = rack(js, u, s, ru); if (r != null) return r;
            } break;
        }
        return null;
    }

    /**
     * The hearth at the back of type-0 bays: a fire mouth under a stone hood,
     * with a copper flue rising above.
     */
    private static String hearth(int js, double u, double s) {
        double as = Math.abs(s);
        if (js <= 9) {                        // the mouth and the hood around it
            boolean mouth = as < 3 && u < ALCOVE + 3 && js <= 4;
            if (mouth) {                      // the fire on the mouth's floor
                if (js == 1 && u >= ALCOVE + 1) return u >= ALCOVE + 2 ? "magma_block" : "campfire[lit=true,signal_fire=false]";
                return null;
            }
            // Past |s| = 6 the hearth leaves the block to later tests. At |s| < 6.5, bayWorks
            // still routes the block here, so it returns null rather than claiming it.
            if (as >= 6) return null;
            if (js == 5 && u < ALCOVE) return "polished_blackstone_brick_stairs[facing=%out,half=top]"; // the hood's lip
            if (u < ALCOVE) return null;
            if (js == 9 || js == 5) return "chiseled_polished_blackstone"; // the mantel courses
            return as > 5 && js % 2 == 0 ? "gilded_blackstone" : "polished_blackstone_bricks";
        }
        // The copper flue is 5 wide and rises from js 10 to the roof, banded with cut copper every
        // fifth level.
        if (u >= ALCOVE + 2 && as < 2.5) return js % 5 == 0 ? "waxed_cut_copper" : "waxed_copper_block";
        if (js <= 12 && u >= ALCOVE + 1 && as < 4) return "polished_blackstone_bricks"; // the hood round the flue
        return null;
    }

    /** A shelf rack: wall posts every five arc-metres, shelves at heights 3 and 6. */
    private static String rack(int js, double u, double s, double ru) {
        // A rack is one metre deep at depth ru. It runs over 2 ≤ |s| ≤ 17, which leaves an aisle
        // at the centre, and stands no higher than js 7.
        if (Math.abs(u - ru) >= 1 || Math.abs(s) > 17 || Math.abs(s) < 2 || js > 7) return null;
        boolean upright = Math.abs(s - Math.round(s / 5) * 5) < 0.5;  // posts every five
        if (upright) return js == 7 ? "polished_blackstone_slab[type=bottom]" : "polished_blackstone_wall";
        if (js == 3 || js == 6) return "spruce_slab[type=top]";        // the shelves
        return null;
    }

    /**
     * One vertical drum with a copper pipe above it, at its own centre,
     * radius and height.
     */
    private static String drum(double u, double s, int h, double uc, double sc, double rad, int top) {
        double d = Math.hypot(u - uc, s - sc);
        // Above its top the drum carries a pipe 1.5 wide, with a grate every sixth level.
        if (h > top) return d < 0.75 ? (h % 6 == 0 ? "waxed_copper_grate" : "waxed_oxidized_copper") : null;
        if (h == 1 && d <= rad + 1) return d > rad ? "polished_blackstone_brick_slab[type=bottom]" : "polished_blackstone_bricks";
        boolean flange = h % 5 == 0 || h == top;
        double rr = flange ? rad + 0.5 : rad;
        if (d > rr) return null;
        // The core of a drum is hollow except for lit rows at levels 3, 4, 13, 14, 23, 24 and so
        // on. Those same levels show as glass on the shell.
        if (d < rad - 1.6 && h != top) return (h % 10 == 3 || h % 10 == 4) ? "sea_lantern" : null;
        if (h == top) return d < 1 ? "waxed_oxidized_copper" : "polished_blackstone";
        if (flange) return "waxed_cut_copper";
        // The shell bands change every five levels. For example, h = 7 gives 7 / 5 = 1, so exposed
        // copper; h = 12 gives 2, so weathered copper.
        return (h % 10 == 3 || h % 10 == 4) ? "light_blue_stained_glass"
            : (h / 5) % 3 == 0 ? "iron_block"
            : (h / 5) % 3 == 1 ? "waxed_exposed_copper" : "waxed_weathered_copper";   // bands of iron and copper
    }

    static boolean hallGrate(int x, int z) {
        // Within each 8 × 8 block tile, the 3 × 3 centre (offsets 2 to 4) is a grate.
        int gx = Math.floorMod(x, 8), gz = Math.floorMod(z, 8);
        return gx >= 2 && gx <= 4 && gz >= 2 && gz <= 4;
    }

    private static String hallFloor(int x, int z, double u) {
        double tx = x + 0.5 - TARGET_X, tz = z + 0.5 - TARGET_Z;
        double dt = Math.hypot(tx, tz);
        // This gold line is the floor's trace of the ring of radius 5.8 to 6.8 around the target.
        if (dt <= 6.8 && dt > 5.8) return "gold_block";   // the ring's line
        if (dt <= 5.8) return dt < 0.8 ? "magma_block" : "smooth_basalt"; // inside the ring, a magma mark at its centre
        if (Math.abs(z + 0.5 - TARGET_Z) < 0.6 && x > 311.7 && x < 310)
            return "gold_block";
        if (x >= PEDESTAL_X - 3 && x <= PEDESTAL_X + 3 && Math.abs(z) <= 3)   // the pedestal's platform, rimmed in gilded blackstone
            return (x == PEDESTAL_X - 3 || x == PEDESTAL_X + 3 || Math.abs(z) == 3) ? "gilded_blackstone"
                : "polished_blackstone_bricks";
        if (dt <= 8.7) return "polished_blackstone_bricks";   // a kerb around the ring
        if (u < 1.6) return "polished_blackstone_bricks";     // along the inner wall
        // The runway runs from past the pedestal to x < 335.5, five blocks wide, with chiselled
        // edges at |z| = 2.
        if (x > PEDESTAL_X + 3 && x < SLIDE_X0 + 12.5 && Math.abs(z) <= 2)
            return Math.abs(z) == 2 ? "chiseled_polished_blackstone" : "polished_blackstone_bricks";
        if (hallGrate(x, z) && x > 312.7)   // grates over the lights below
            return "iron_trapdoor[half=top,facing=north]";
        if (Math.floorMod(x, 8) == 0 || Math.floorMod(z, 8) == 0) return "polished_blackstone_bricks";
        // Java division rounds toward zero, so x / 8 and z / 8 use the same tile index for -7..7.
        // The checker pattern therefore repeats across z = 0.
        return Math.floorMod(x / 8 + z / 8, 2) == 0 ? "polished_blackstone" : "polished_deepslate";
    }

    private static String hall(int x, int y, int z, int js, double u, double s) {
        double fx = x + 0.5, fz = z + 0.5;
        // dx is the depth past the inner shell radius in whole blocks, so dx = 1 is the first
        // block behind the inner wall.
        int dx = x - (int) RI;
        int az = Math.abs(z);

        // A standing ring of radius STAND_RING_R around the target, gold at its sides.
        if (x == (int) Math.floor(TARGET_X)) {
            // The standing ring lies in the y-z plane at x = 305, centred on the beam height, with
            // a thickness of 1.1 about radius 6.2.
            double rr = Math.hypot(y + 0.5 - SY, fz - TARGET_Z);
            if (Math.abs(rr - STAND_RING_R) < 0.55) {
                double deg = Math.abs(Math.toDegrees(Math.atan2(y + 0.5 - SY, fz - TARGET_Z)));
                // The gold marks sit at the ring's two horizontal extremes, where the angle is
                // near 0 or 180 and |y offset| < 1.
                if (Math.abs(deg - 90) > 60 && Math.abs(y + 0.5 - SY) < 1) return "gold_block";
                return deg % 45 < 8 ? "gilded_blackstone" : "netherite_block";
            }
        }

        // The pedestal: a three-by-three plinth with a wall rail on its near edge.
        if (x == PEDESTAL_X - 1 && js == 3 && z >= -1 && z <= 1)
            return "polished_blackstone_brick_wall[up=true,north=" + (z > -1 ? "low" : "none")
                + ",south=" + (z < 1 ? "low" : "none") + "]";
        if (x >= PEDESTAL_X - 1 && x <= PEDESTAL_X + 1 && z >= -1 && z <= 1 && js <= 2)
            return js == 2 ? (x == PEDESTAL_X && z == 0 ? "crying_obsidian" : "polished_blackstone")
                : "polished_blackstone_bricks";

        // The rings framing the aperture in the inner wall.
        if (dx >= 1 && dx <= 3) {
            String a = aperture(dx, y, fz);
            if (a != null) return a;
        }

        String sl = slide(x, js, z);
        if (sl != null) return sl;

        String cr = crucible(js, fx, fz);
        if (cr != null) return cr;

        // The furnace bank on the back wall.
        if (u >= ALCOVE && Math.abs(fz - TARGET_Z) <= 12)
            return furnace(js, u, fz - TARGET_Z);

        // Drums on both sides of the hall.
        for (int side : new int[]{-1, 1}) {
            // Drum positions are in hall coordinates: fx - RI is the depth and fz is the side
            // offset. Each side has three drums, and the first match wins.
            String d = drum(fx - RI, fz, js, 26.5, side * 25.5 + 0.5, 4.6, 31);
            if (d == null) d = drum(fx - RI, fz, js, 17.5, side * 32.0 + 0.5, 2.6, 13);
            if (d == null) d = drum(fx - RI, fz, js, 33.5, side * 18.5 + 0.5, 3.0, 21);
            if (d != null) return d;
        }

        // Beams across the hall under the roof.
        for (int gz : new int[]{-33, -21, -9, 9, 21, 33})
            if (z == gz && (js == 33 || js == 34) && u > 1)
                return js == 33 ? "polished_blackstone_slab[type=top]" : "polished_blackstone_bricks";

        // The back-wall fittings, as in the bays.
        if (u >= ALCOVE) { String w = wallworks(js, u, s, -1); if (w != null) return w.isEmpty() ? null : w; }

        // Work tables along both sides.
        if (js == 1 && az >= HALL_DEG * 2 && az <= HALL_DEG * 2 + 1 && dx >= 5 && dx <= 11)
            return "polished_deepslate_slab[type=top]";
        if (js == 1 && az == HALL_DEG * 2 + 3 && dx >= 13 && dx <= 21)
            return "dark_oak_slab[type=top]";
        // Barrel stacks.
        if (js <= 2 && dx >= 11 && dx <= 14 && az >= HALL_DEG * 4 + 4 && az <= HALL_DEG * 4 + 6)
            return js == 1 ? (Math.floorMod(x + z, 2) == 0 ? "barrel[facing=up,open=false]" : "iron_block")
                : (Math.floorMod(x + z, 3) == 0 ? "barrel[facing=up,open=false]" : null);
        // A shelf rack.
        if (dx == HALL_DEG * 2 + 6 && az >= HALL_DEG * 3 + 6 && az <= 40 && js <= 7) {
            if (az % 5 == 0) return js == 7 ? "polished_blackstone_slab[type=bottom]" : "polished_blackstone_wall";
            if (js == 3 || js == 6) return "spruce_slab[type=top]";
        }
        return null;
    }

    /** Concentric rings around the aperture, by depth dx into the hall. */
    private static String aperture(int dx, int y, double fz) {
        double ar = Math.hypot(y + 0.5 - SY, fz - TARGET_Z);
        double aa = Math.toDegrees(Math.atan2(y + 0.5 - SY, fz - TARGET_Z));
        // The rings stop at the floor level, so their lower halves are cut off.
        if (y <= FLOOR) return null;

        // Innermost ring, banded in gold.
        if (dx == 1 && ar >= 8.5 && ar < 10.2) {
            return Math.floorMod((int) Math.floor(aa / 15), 3) == 0 ? "gilded_blackstone" : "polished_blackstone_bricks";
        }

        // A copper ring, notched every thirty degrees.
        if (dx <= 2 && ar >= 11 && ar < 13) {
            // A seam is within 5 degrees of a multiple of 30, so twelve notches in all. On the
            // front face (dx = 1) the seams are lit.
            boolean seam = Math.abs(aa - Math.round(aa / 30) * 30) < 5;
            return seam ? (dx == 1 ? "sea_lantern" : "waxed_cut_copper")
                        : "waxed_oxidized_cut_copper";
        }

        // A deepslate ring, notched every 22.5 degrees.
        if (dx == 1 && ar >= 14 && ar < 16.5) {
            boolean seam = Math.abs(aa - Math.round(aa / 22.5) * 22.5) < 3;
            return seam ? "crying_obsidian" : ar < 15.2 ? "deepslate_tiles" : "polished_deepslate";
        }

        // A deep ring of iron and alternating segments.
        if (dx >= 2 && ar >= 18 && ar < 21.5) {
            boolean seam = Math.abs(aa - Math.round(aa / 18) * 18) < 2;
            if (seam) return dx == 2 ? "gilded_blackstone" : "polished_blackstone";
            return ar < 19.2 ? "iron_block"
                : Math.floorMod((int) Math.floor((aa + 360) / 18), 2) == 0
                ? "netherite_block" : "polished_deepslate";
        }

        // The outermost ring, lit every ten degrees.
        if (dx == 1 && ar >= 23 && ar < 24.2) {
            return Math.abs(aa - Math.round(aa / 10) * 10) < 2 ? "sea_lantern" : "polished_blackstone";
        }
        return null;
    }

    private static String crucibleDome(int h, double d) {
        int k = h - CRUCIBLE_H1;
        // Each dome layer k = 1, 2, 3 is the ring between DOME_R[k - 1] and DOME_R[k]. For
        // example, k = 1 covers 3.3 < d ≤ 4.4, and k = 3 is the full disc d ≤ 2.2.
        if (k >= 1 && k <= 3 && d <= DOME_R[k - 1] && (k == 3 || d > DOME_R[k]))
            return "tinted_glass";
        return null;
    }

    /**
     * The trailing 0 lets crucibleDome read DOME_R[k] for k = 3.
     */
    private static final double[] DOME_R = {4.4, 3.3, 2.2, 0};
    public static final int CRUCIBLE_BOTTOM = 15, CRUCIBLE_TOP = 22;

    /** True inside the crucible's open bowl and under its dome. */
    public static boolean crucibleHollow(int h, double dx, double dz) {
        double d = Math.hypot(dx, dz);
        // The hollow must agree with crucible(): the radius there is 3 + 0.42·(h - 14), and the
        // shell takes the outer 1.3. For example, at h = 20 the hollow radius is 5.52 - 1.3 =
        // 4.22.
        if (h > CRUCIBLE_H0 && h <= CRUCIBLE_H1) return d <= 3 + (h - CRUCIBLE_H0) * 0.42 - 1.3;
        int k = h - CRUCIBLE_H1;
        // Under the dome only the first two layers are hollow. The top layer (k = 3) is solid
        // glass.
        return (k == 1 || k == 2) && d <= DOME_R[k];
    }

    private static String crucible(int h, double fx, double fz) {
        double dx = fx - CRUCIBLE_X, dz = fz - CRUCIBLE_Z;
        double d = Math.hypot(dx, dz);
        if (h >= 1 && h < CRUCIBLE_H0 && Math.abs(dx) <= 4 && Math.abs(dz) <= 4) {
            int iz = (int) Math.floor(dz + 0.5);
            // The fire mouth opens on the -x face, toward the target. It is three blocks wide and
            // four high, and its fire sits one block inside.
            boolean mouth = dx < -2.5 && Math.abs(dz) <= 1.6 && h <= 4;
            if (mouth) {
                if (h == 1 && dx > -3.5) return "soul_campfire[lit=true,signal_fire=false,facing=west]";
                return null;
            }
            if (dx < -1.5 && Math.abs(dz) <= 1.6 && h <= 4) return "melmelix:mystic_fire";
            if (dx < -3.5 && Math.abs(dz) <= 2.6 && h <= 5)
                return (h == 5 && Math.abs(dz) > 1.6) ? "gold_block" : "crying_obsidian";
            boolean corner = Math.abs(dx) > 3 && Math.abs(dz) > 3;
            if (corner) return h % 4 == 0 ? "gold_block" : "netherite_block";
            return (h == 5 || h == 13) ? "chiseled_polished_blackstone" : "polished_blackstone_bricks";
        }
        if (h >= CRUCIBLE_H0 && h <= CRUCIBLE_H1) {
            // The bowl flares from radius 3 at CRUCIBLE_H0 to 5.52 at CRUCIBLE_H1.
            double rad = 3 + (h - CRUCIBLE_H0) * 0.42;
            if (d > rad) return null;
            if (h == CRUCIBLE_H0) return "netherite_block";
            boolean shell = d > rad - 1.3;
            // At the rim, one gap is left on the -x side at the axis, over the mouth.
            if (shell) return h == CRUCIBLE_H1 ? (dx < -3.5 && Math.abs(dz) < 0.6 ? null : "gold_block")
                    : h % 2 == 0 ? "iron_block" : "netherite_block";
            if (h == CRUCIBLE_H0 + 1 && Math.floorMod((int) Math.floor(fx) + (int) Math.floor(fz), 3) == 0)
                return "light[level=12]";                  // light blocks on the bowl's floor
            return null;                                   // the open bowl
        }
        // The glass dome over the bowl.
        String dome = crucibleDome(h, d); if (dome != null) return dome;
        // Chains from the roof at the four corners.
        if (h > CRUCIBLE_H1 && h < HEIGHT - 1 && Math.abs(Math.abs(dx) - 3.5) < 0.5 && Math.abs(Math.abs(dz) - 3.5) < 0.5)
            return "chain[axis=y]";
        return null;
    }

    /**
     * The furnace bank on the hall's back wall: fire bays between gilded
     * jambs, a glazed band above, and two copper flues over it.
     */
    private static String furnace(int js, double u, double dz) {
        double az = Math.abs(dz);
        // The two flues are round copper stacks of radius 2.6 centred at u = 41.5, 7 blocks either
        // side of the axis. They appear above js 24.
        boolean stack = Math.abs(az - 7) < 2.6 && u >= 39 && u < 44;   // the two flues
        if (js > 24) {
            if (stack) {
                double d = Math.hypot(u - 41.5, az - 7);
                if (d < 2.6) return js % 5 == 0 ? "waxed_cut_copper" : (d < 1.4 ? "waxed_copper_block" : "waxed_exposed_copper");
            }
            return null;
        }
        if (az > 11.5) return null;
        // The fire bays: campfires in front, forge fire behind them.
        if (az < 3.5 && js <= 7) {
            int iz = (int) Math.floor(dz + 0.5);
            if (u < 41) {
                // The campfires alternate soul and normal by z, on the front row at u from 40 to
                // 41.
                if (js == 1 && u >= 40) return Math.floorMod(iz, 2) == 0 ? "soul_campfire[lit=true,signal_fire=false]" : "campfire[lit=true,signal_fire=false]";
                return null;
            }
            return u < 42 ? (Math.floorMod(js + iz, 3) == 0 ? "melmelix:forge_fire" : "melmelix:mystic_fire") : "polished_blackstone_bricks";
        }
        if (az < 4.5 && js <= 8) return "gilded_blackstone";
        if (u < 38 && js <= 4 && az >= 5.5 && az < 11) return null;            // the recesses either side
        if (u < 38 && js == 5 && az >= 5.5 && az < 11) return "polished_blackstone_brick_slab[type=top]";
        if (js == 9 || js == 18 || js == 24) return js == 24 ? "chiseled_polished_blackstone" : "gilded_blackstone";
        if (az > 10.5) return js % 3 == 0 ? "netherite_block" : "polished_blackstone_bricks";
        // The glazed band between courses 9 and 18.
        if (js > 9 && js < 18 && u < 38 && az < 9) {
            double cz = az - Math.floor(az / 3) * 3;
            return cz >= 1 && cz < 2 && js % 3 == 1 ? "light_blue_stained_glass" : "polished_blackstone";
        }
        if (js > 9 && js < 18 && u < 39 && az < 9) return "sea_lantern";
        return "polished_blackstone_bricks";
    }

    /** Packs block coordinates into one key: 26 bits of x, 12 of y and 26 of z. */
    static long key(int x, int y, int z) {
        // Only the low 26 bits of x and z and 12 of y are kept, and negatives wrap through the
        // mask. Keys are therefore unique only while coordinates fit those widths: x and z within
        // ±2^25, y within 0..4095.
        return (long) (x & 0x3ffffff) << 38 | (long) (y & 0xfff) << 26 | z & 0x3ffffff;
    }

    static final Map<Long, String> DECOR = new HashMap<>();

    /** A placed item frame or armour stand, with its facing, yaw and items. */
    public record Fixture(boolean frame, int x, int y, int z, int facing, float yaw, String[] items) {}
    public static final List<Fixture> FIXTURES = new ArrayList<>();

    /** Nearest horizontal direction for a vector in x and z. */
    private static String card(double dx, double dz) {
        return Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? "east" : "west") : (dz > 0 ? "south" : "north");
    }

    /**
     * Resolve the %in, %out, %ccw and %cw placeholders in a block spec to
     * compass directions for the radial angle a.
     */
    static String face(String spec, double a) {
        if (spec.indexOf('%') < 0) return spec;
        double c = Math.cos(a), s = Math.sin(a);
        // %in points toward the centre, %out away from it, %ccw and %cw along the ring. Each is
        // snapped by card() to the nearest compass direction.
        return spec.replace("%in", card(-c, -s))
            .replace("%out", card(c, s))
            .replace("%ccw", card(-s, c))
            .replace("%cw", card(s, -c));
    }
    private static void put(int dx, int h, int z, String spec) {
        if (spec == null) return;
        int x = (int) RI + dx;
        // put() takes hall coordinates: dx blocks past RI, a height above FLOOR, and a world z.
        DECOR.put(key(x, FLOOR + h, z), face(spec, Math.atan2(z, x)));
    }
    /** Block x and z of a point given in bay coordinates. */
    private static int[] bayXZ(int bay, double u, double s) {
        // A bay point lies at the bay-centre angle plus s / RM radians, at radius RI + u.
        // Arc-metres are therefore exact only at RM and stretch toward the outer wall.
        double a = Math.toRadians(HALL_DEG + BAY_DEG * (bay + 0.5)) + s / RM;
        double r = RI + u;
        return new int[]{(int) Math.round(r * Math.cos(a)), (int) Math.round(r * Math.sin(a))};
    }

    private static void bay(int bay, double u, double s, int h, String spec) {
        double a = Math.toRadians(HALL_DEG + BAY_DEG * (bay + 0.5)) + s / RM;
        int[] p = bayXZ(bay, u, s);
        DECOR.put(key(p[0], FLOOR + h, p[1]), face(spec, a));
    }

    /** Small items scattered over the bay floors. */
    private static final String[] SCATTER = {
        "heavy_weighted_pressure_plate", "light_weighted_pressure_plate", "chain[axis=x]",
        "chain[axis=z]", "heavy_weighted_pressure_plate", "lightning_rod[facing=east]",
        "lightning_rod[facing=north]", "iron_trapdoor[half=bottom,facing=east]" };
    /** Items for the wall frames. */
    private static final String[] TOOLS = {
        "iron_pickaxe", "iron_axe", "iron_sword", "iron_shovel", "iron_hoe", "shears",
        "iron_ingot", "gold_ingot", "copper_ingot", "netherite_scrap", "chain", "flint_and_steel",
        "netherite_ingot", "iron_nugget", "anvil", "tripwire_hook" };
    /** Items for the frames lying on work tables. */
    private static final String[] BENCH = {
        "iron_ingot", "gold_ingot", "iron_pickaxe", "shears", "chain", "netherite_scrap",
        "iron_sword", "copper_ingot", "iron_axe", "flint_and_steel", "raw_iron", "iron_nugget",
        "gold_nugget", "netherite_ingot", "iron_hoe", "clock" };
    /** Items for the weapon tables in type-3 bays. */
    private static final String[] WEAPONS = {
        "iron_sword", "iron_axe", "mace", "crossbow", "bow", "trident", "shield",
        "netherite_sword", "golden_axe", "iron_sword", "diamond_axe", "netherite_axe" };

    /**
     * Armour stand loadouts: boots, leggings, chestplate, helmet and held
     * item. An empty string leaves that slot bare.
     */
    private static final String[][] ARMOUR = {
        {"chainmail_boots", "chainmail_leggings", "chainmail_chestplate", "chainmail_helmet", "iron_axe"},
        {"iron_boots", "iron_leggings", "iron_chestplate", "iron_helmet", "iron_sword"},
        {"", "", "chainmail_chestplate", "iron_helmet", "mace"},
        {"iron_boots", "chainmail_leggings", "iron_chestplate", "", "iron_pickaxe"},
        {"netherite_boots", "", "netherite_chestplate", "netherite_helmet", "netherite_axe"},
    };
    static {
        // This runs during class initialisation and calls at(), which reads DECOR, DOME_R and the
        // spec arrays. Every static field it touches must be declared above this block.
        buildHall();
        // All the bays are built before the scatter pass, because scatter() uses at() to skip
        // tiles that already hold a fixture.
        for (int b = 0; b < BAYS; b++) buildBay(b);
        // small items scattered over each bay's floor
        for (int b = 0; b < BAYS; b++) {
            long seed = 0x9E3779B97F4A7C15L * (b + 11);   // a fixed seed, so every build places the same scatter
            for (int i = 0; i < 34; i++) {
                // The sequence is a fixed 64-bit linear congruential step, seeded per bay, so the
                // same bay always gets the same scatter.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // (seed >>> 33) % 2600 / 100.0 runs from 0 to 25.99, giving u from 9 up to 35.
                double u = 9 + (seed >>> 33) % 2600 / 100.0;          // metres onto the floor, [9, 35)
                // This gives s from -19 up to 19, clear of the arch piers at about ±21.
                double s = -19 + (seed >>> 13) % 3800 / 100.0;
                // The top 14 bits pick one of the eight SCATTER entries.
                int pick = (int) ((seed >>> 50) % SCATTER.length);
                scatter(b, u, s, SCATTER[pick]);
            }
        }
        // tool frames on the back wall, items on the tables, and armour stands
        for (int b = 0; b < BAYS; b++) {
            int type = b % 5;
            if (type == 3 || type == 0) {
                int k = 0;
                for (double s : new double[]{-14, -12, -4, 4, 12, 14}) {
                    // k runs on across the six positions and three heights, so each of the 18
                    // frames in a bay takes the next tool, starting from 7·b.
                    for (int h : new int[]{3, 5, 10}) wallFrame(b, s, h, TOOLS[Math.floorMod(b * 7 + k++, TOOLS.length)]);
                }
            }
            if (type == 0) {                              // items on the bench tops
                int k = b;
                for (double s : new double[]{-13, -10, -7, 7, 10, 13})
                    bayTableFrame(b, 17, s, BENCH[Math.floorMod(k++, BENCH.length)]);
            }
            if (type == 3) {
                int k = b;
                for (double s : new double[]{-12, -6, 6, 12})
                    bayStand(b, 13, s, ARMOUR[Math.floorMod(k++, ARMOUR.length)]);
                for (double s : new double[]{-9, 9})
                    bayStand(b, 33, s, ARMOUR[Math.floorMod(k++, ARMOUR.length)]);
                for (double s : new double[]{-7, 7})            // weapons on the tables
                    for (double u = 25.5; u < 32; u += 1.5) bayTableFrame(b, u, s, WEAPONS[Math.floorMod(k++, WEAPONS.length)]);
            }
        }
        // Armour stands down both sides of the hall.
        int k = 0;
        for (int side : new int[]{-1, 1}) {
            for (int az : new int[]{26, 31, 36})
                stand((int) RI + 6.5, 1, side * az + 0.5, side > 0 ? 180f : 0f, ARMOUR[k++ % ARMOUR.length]);
        }
        // Tool frames on the west face of the crucible's base.
        int t = 0;
        for (int dz : new int[]{-3, 3})
            for (int h : new int[]{7, 9, 11})
                FIXTURES.add(new Fixture(true, (int) Math.floor(CRUCIBLE_X) - 5, FLOOR + h, (int) Math.floor(TARGET_Z) + dz, 4, 0f, new String[]{TOOLS[t++ % TOOLS.length]}));
        // Items on the hall's side tables, where the spot is free.
        for (int side : new int[]{-1, 1}) {
            for (int dx = 6; dx <= 10; dx += 2)
                if (at((int) RI + dx, FLOOR + 2, side * 16) == null)
                    tableFrame((int) RI + dx, FLOOR + 2, side * 16, BENCH[t++ % BENCH.length]);
            for (int dx = 14; dx <= 20; dx += 2)
                if (at((int) RI + dx, FLOOR + 2, side * 19) == null)
                    tableFrame((int) RI + dx, FLOOR + 2, side * 19, BENCH[t++ % BENCH.length]);
        }
    }

    private static void tableFrame(int x, int y, int z, String item) {
        FIXTURES.add(new Fixture(true, x, y, z, 1, 0f, new String[]{item}));
    }

    /** An item frame lying on a top slab, placed in bay coordinates. */
    private static void bayTableFrame(int b, double u, double s, String item) {
        int[] p = bayXZ(b, u, s);
        String below = at(p[0], FLOOR + 1, p[1]);
        // A frame is placed only where the block above the slab is empty and the block below is a
        // top slab. Anything else is skipped silently.
        if (at(p[0], FLOOR + 2, p[1]) != null || below == null || !below.contains("slab[type=top]")) return;
        tableFrame(p[0], FLOOR + 2, p[1], item);
    }

    private static void stand(double x, int h, double z, float yaw, String... items) {
        // Coordinates are floored, so the 0.5 offsets passed in land the stand on one block.
        FIXTURES.add(new Fixture(false, (int) Math.floor(x), FLOOR + h, (int) Math.floor(z), 0, yaw, items));
    }

    /** An armour stand in bay coordinates, facing inward. */
    private static void bayStand(int bay, double u, double s, String... items) {
        double a = Math.toRadians(HALL_DEG + BAY_DEG * (bay + 0.5)) + s / RM;
        double r = RI + u;
        // This yaw turns the stand to face the ring's centre.
        float yaw = (float) Math.toDegrees(Math.atan2(Math.cos(a), -Math.sin(a)));
        stand(Math.round(r * Math.cos(a)) + 0.5, 1, Math.round(r * Math.sin(a)) + 0.5, yaw, items);
    }

    private static void buildHall() {
        for (int side : new int[]{-1, 1}) {
            int z1 = side * 12, z2 = side * 14;
            // Two rows of anvils, grindstones and cauldrons.
            put(14, 1, z1, "anvil[facing=east]");
            put(16, 1, z1, "grindstone[face=floor,facing=east]");
            put(18, 1, z1, "chipped_anvil[facing=east]");
            put(20, 1, z1, "smithing_table");
            put(22, 1, z1, "anvil[facing=east]");
            put(14, 1, z2, "lava_cauldron");
            put(16, 1, z2, "water_cauldron[level=3]");
            put(18, 1, z2, "lava_cauldron");
            put(20, 1, z2, "stonecutter[facing=east]");
            put(22, 1, z2, "lava_cauldron");

            // Work stations and what stands on the side tables.
            int zb = side * 16;
            put(4, 1, zb, "crafting_table");
            put(4, 1, side * 17, "fletching_table");
            put(5, 2, zb, "heavy_weighted_pressure_plate");
            put(7, 2, side * 17, "chain[axis=x]");
            put(9, 2, side * 17, "lantern[hanging=false]");
            put(11, 2, side * 17, "brewing_stand");
            put(11, 2, zb, "heavy_core");
            put(12, 1, zb, "smithing_table");
            put(12, 1, side * 17, "anvil[facing=south]");
            // Seats along the second row of tables.
            for (int dx = 13; dx <= 21; dx += 2) put(dx, 1, side * 20, "polished_deepslate_stairs[facing=" + (side < 0 ? "south" : "north") + "]");
            put(22, 1, side * 19, "crafting_table");
            put(12, 1, side * 19, "smithing_table");

            // Posts with rods along the inner wall.
            for (int az = 22; az <= 40; az += 2) {
                put(3, 1, side * az, "polished_blackstone_wall"); put(3, 2, side * az, az % 4 == 2 ? "lightning_rod[facing=up]" : "end_rod[facing=up]");
            }
            // Blast furnaces and smokers with a hopper between them.
            for (int dx : new int[]{20, 22}) { put(dx,1,side*22,"blast_furnace[facing=" + (side<0?"south":"north") + ",lit=true]"); put(dx,2,side*22,"smoker[facing=" + (side<0?"south":"north") + ",lit=true]"); }
            put(21,1,side*22,"polished_blackstone_bricks"); put(21,2,side*22,"hopper[facing=down]");
            // A furnace stack at the back wall.
            for (int az = 6; az <= 10; az++) {
                for (int h = 1; h <= 4; h++) put(37, h, side * az, h % 2 == 1 ? "blast_furnace[facing=west,lit=true]" : "smoker[facing=west,lit=true]");
            }
            // Lantern posts either side of the axis.
            for (int dx : new int[]{8, 14}) {
                put(dx, 1, side * 4, "polished_blackstone_wall"); put(dx, 2, side * 4, "polished_blackstone_wall"); put(dx, 3, side * 4, "soul_lantern[hanging=false]");
            }
            for (int dx = 16; dx <= 24; dx += 4) { put(dx, 1, side * 3, "polished_blackstone_wall"); put(dx, 2, side * 3, "soul_lantern[hanging=false]"); }

            // Fixtures hung from the roof beams.
            hang(6, side * 9, 26, "soul_lantern[hanging=true]");
            hang(24, side * 9, 28, "soul_lantern[hanging=true]");
            hang(12, side * 21, 20, "anvil[facing=east]");
            hang(16, side * 21, 17, "lava_cauldron");
            hang(8, side * 21, 25, "lightning_rod[facing=down]");
            hang(22, side * 21, 24, "soul_lantern[hanging=true]");
            hang(30, side * 9, 27, "soul_lantern[hanging=true]");
            hang(10, side * 33, 22, "lightning_rod[facing=down]");
            hang(18, side * 33, 26, "soul_lantern[hanging=true]");
            hang(28, side * 33, 21, "iron_block");
            hang(34, side * 33, 25, "soul_lantern[hanging=true]");
            hang(14, side * 9, 23, "lightning_rod[facing=down]");
            // The storage corner.
            put(15, 1, side * 38, "chest[facing=" + (side<0?"south":"north") + "]");
            put(11, 3, side * 36, "heavy_weighted_pressure_plate");
            put(13, 3, side * 38, "light_weighted_pressure_plate");
            put(10, 1, side * 39, "barrel[facing=east,open=false]");
            put(10, 2, side * 39, "barrel[facing=up,open=false]");
            put(10, 1, side * 38, "raw_iron_block");
            put(10, 1, side * 37, "raw_gold_block");
            put(10, 2, side * 37, "light_weighted_pressure_plate");

            // Stock on the shelf rack, between its posts.
            for (int az = 31; az <= 39; az++) {
                if (az % 5 == 0) continue;                 // a post
                put(22, 1, side * az, az % 3 == 0 ? "barrel[facing=up,open=false]"
                    : az % 3 == 1 ? "raw_iron_block" : "chain[axis=z]");
                put(22, 4, side * az, az % 2 == 0 ? "heavy_weighted_pressure_plate" : "raw_copper_block");
                // A null spec makes put() return early, so only the posts with az % 4 == 1 get a
                // top barrel.
                put(22, 7, side * az, az % 4 == 1 ? "barrel[facing=up,open=false]" : null);
            }
            // Campfires, and a grindstone corner.
            put(29, 1, side * 15, "soul_campfire[lit=true,signal_fire=false,facing=west]");
            put(7, 1, side * 28, "soul_campfire[lit=true,signal_fire=false,facing=east]");
            put(30, 1, side * 34, "soul_campfire[lit=true,signal_fire=false,facing=west]");
            put(27, 1, side * 31, "grindstone[face=floor,facing=" + (side<0?"south":"north") + "]");
            put(25, 1, side * 31, "damaged_anvil[facing=east]");
            put(29, 1, side * 31, "lava_cauldron");

        }
        // A few pieces on one side only.
        put(6, 1, -10, "anvil[facing=south]");
        put(8, 1, -10, "lava_cauldron");
        put(10, 1, -10, "grindstone[face=floor,facing=south]");
        put(7, 1, 6, "lectern[facing=west,has_book=false]");

        // This leaves no entry mapped to null, so in at() a non-null DECOR hit always means a
        // placed block.
        DECOR.values().removeIf(v -> v == null);
    }

    /** A fixture at height bottom, hung from a chain that runs up to the roof beams. */
    private static void hang(int dx, int z, int bottom, String thing) {
        // The chain runs from just above the fixture up to js 32 (WALK2 + 5), under the hall beams
        // at 33 and 34.
        for (int h = bottom + 1; h <= WALK2 + 5; h++) put(dx, h, z, "chain[axis=y]");
        put(dx, bottom, z, thing);
    }

    private static void bayHang(int b, double u, double s, int top, int bottom, String thing) {
        for (int h = bottom + 1; h <= top; h++) bay(b, u, s, h, "chain[axis=y]");
        bay(b, u, s, bottom, thing);
    }

    /**
     * Place a frame on the back wall: walk inward from the wall to the first
     * free block with solid, non-glass stone behind it, facing the inner wall.
     */
    private static void wallFrame(int bay, double s, int h, String item) {
        double a = Math.toRadians(HALL_DEG + BAY_DEG * (bay + 0.5)) + s / RM;
        double c = Math.cos(a), sn = Math.sin(a);
        String in = card(-c, -sn);                          // the direction toward the inner wall
        int fdx = in.equals("east") ? 1 : in.equals("west") ? -1 : 0;
        int fdz = in.equals("south") ? 1 : in.equals("north") ? -1 : 0;
        // The search steps inward in half-metres, from u = 44.5 to 37.5, so the frame lands on the
        // first open face of whatever stands in front of the back wall.
        for (double u = DEPTH - 1.5; u > ALCOVE; u -= 0.5) {
            int x = (int) Math.round((RI + u) * c), z = (int) Math.round((RI + u) * sn), y = FLOOR + h;
            String here = at(x, y, z);
            String behind = at(x - fdx, y, z - fdz);
            // Glass and thin fittings cannot back a frame, so those positions are passed over.
            if (here == null && behind != null && solid(behind) && !behind.contains("glass")) {
                FIXTURES.add(new Fixture(true, x, y, z, facingId(in), 0f, new String[]{item}));
                return;
            }
        }
    }

    private static int facingId(String dir) {
        // These are the frame facing ids used in Fixture: north 2, south 3, west 4, and everything
        // else, east, 5.
        switch (dir) { case "north": return 2; case "south": return 3; case "west": return 4; default: return 5; }
    }

    private static void buildBay(int b) {
        int type = b % 5;
        double gs = gantryS(b), gu = gantryU(b);
        // The gantry's hook, hung down to a height that varies from bay to bay.
        String[] hooks = {"lightning_rod[facing=down]", "iron_block", "lava_cauldron",
                          "anvil[facing=%in]", "lightning_rod[facing=down]"};
        // The hook bottom varies from 18 to 26 (WALK2 - 9 plus (5·b) mod 9), under a chain up to
        // js 32.
        bayHang(b, gu, gs, WALK2 + 5, WALK2 - 9 + Math.floorMod(b * 5, 9),
            hooks[Math.floorMod(b * 3, hooks.length)]);
        // Lanterns and a rod hung from the roof beams.
        bayHang(b, 13, -6, WALK2 + 7, WALK1 + 10 + b % 4, "soul_lantern[hanging=true]");
        bayHang(b, 31, 6, WALK2 + 7, WALK1 + 9 + b % 5, b % 2 == 0 ? "soul_lantern[hanging=true]" : "lantern[hanging=true]");
        bayHang(b, 13, 15, WALK2 + 7, 26, "soul_lantern[hanging=true]");
        bayHang(b, 31, -15, WALK2 + 7, 25, "lightning_rod[facing=down]");
        // lanterns on slabs beside the arch piers, at both ends of the bay
        for (double s : new double[]{-(HALF_BAY - 1.9), HALF_BAY - 1.9})
            for (double u : new double[]{8, 35.5})
                for (int h : new int[]{WALK1 - 9, WALK2 - 9}) {
                    bay(b, u, s, h - 1, "polished_blackstone_brick_slab[type=top]");
                    bay(b, u, s, h, "soul_lantern[hanging=false]");
                }
        for (double s : new double[]{-12, 0, 12}) {    // lanterns on the back walkways, clear of the chimney and the stair
            // The type tests mirror the chimney (|s| < 6.5) and the stair (s < -6) exclusions in
            // wallworks.
            if (!(type == 0 && Math.abs(s) < 7) && !(type == 1 && s < -5))
                bay(b, ALCOVE + 0.5, s, WALK2 - 11, "soul_lantern[hanging=false]");
            if (!(type == 0 && Math.abs(s) < 7)) bay(b, ALCOVE + 0.5, s, WALK2 + 2, "lantern[hanging=false]");
        }
        switch (type) {
            case 0: // the smithy: anvils and cauldrons, the bench, work stations
                for (double s : new double[]{-11, 0, 11}) {
                    bay(b, 31, s, 1, Math.abs(s) < 1 ? "anvil[facing=%cw]" : "chipped_anvil[facing=%cw]");
                    bay(b, 33, s - 1.5, 1, "lava_cauldron");
                    bay(b, 33, s + 1.5, 1, "water_cauldron[level=3]");
                    bay(b, 29, s + 2, 1, "grindstone[face=floor,facing=%in]");
                    bay(b, 29, s - 2, 1, "polished_blackstone_wall");
                    bay(b, 29, s - 2, 2, "lightning_rod[facing=up]");
                }
                // items on the bench, with seats in front of it
                for (double s : new double[]{-14, -11, -8, -5, 5, 8, 11, 14}) {
                    String[] w = {"heavy_weighted_pressure_plate", "lantern[hanging=false]",
                                  "chain[axis=x]", "brewing_stand", "heavy_core", "light_weighted_pressure_plate"};
                    // The item cycles by (int) s + b. For example, s = -14 with b = 0 gives (-14)
                    // mod 6 = 4, which is heavy_core.
                    bay(b, 16.5, s, 2, w[Math.floorMod((int) s + b, w.length)]);
                    bay(b, 15, s, 1, "polished_deepslate_stairs[facing=%out]");
                }
                bay(b, 17, -16, 1, "crafting_table");
                bay(b, 17, 16, 1, "smithing_table");
                bay(b, 17, -3, 1, "fletching_table");
                bay(b, 17, 3, 1, "stonecutter[facing=%in]");
                spears(b, 10);
                barrels(b);
                break;
            case 1: // the drum bay
                // a row of redstone parts on a ledge, with seats in front
                bay(b, 12.7, -3, 2, "daylight_detector"); bay(b, 12.7, -2, 2, "lever[face=floor,facing=%in,powered=false]");
                bay(b, 12.7, -1, 2, "comparator[facing=%out]"); bay(b, 12.7, 0, 2, "waxed_copper_bulb[lit=true]");
                bay(b, 12.7, 1, 2, "repeater[facing=%out,delay=3]"); bay(b, 12.7, 2, 2, "lever[face=floor,facing=%in,powered=true]");
                bay(b, 12.7, 3, 2, "daylight_detector");
                bay(b, 11, -1, 1, "polished_deepslate_stairs[facing=%out]"); bay(b, 11, 1, 1, "polished_deepslate_stairs[facing=%out]");
                // hoppers on plinths
                bay(b, 19, -10, 2, "hopper[facing=down]"); bay(b, 19, 10, 2, "hopper[facing=down]"); bay(b, 19, -10, 1, "polished_blackstone_bricks"); bay(b, 19, 10, 1, "polished_blackstone_bricks");
                // a corner of barrels
                bay(b, 14, 15, 1, "barrel[facing=up,open=false]");
                bay(b, 14, 16, 1, "raw_copper_block");
                bay(b, 15, 15.5, 1, "barrel[facing=%in,open=false]");
                bay(b, 14, 15, 2, "barrel[facing=up,open=false]");
                bay(b, 33, 16, 1, "soul_campfire[lit=true,signal_fire=false,facing=%in]");
                bay(b, 33, -2, 1, "grindstone[face=floor,facing=%in]");
                bay(b, 33, 2, 1, "anvil[facing=%cw]");
                spears(b, 10);
                break;
            case 2: // the cauldron bay: rows of cauldrons and metal blocks, the furnace niche
                for (double s = -14; s <= 14; s += 4) {
                    // Java's signed remainder matters here: s = -14 gives -14 / 4 = -3 and -3 % 2
                    // = -1, so the pattern alternates cauldron and lava across the bay, not
                    // mirrored about s = 0.
                    bay(b, 17, s, 1, Math.round(s) / 4 % 2 == 0 ? "cauldron" : "lava_cauldron");
                    bay(b, 23, s, 1, Math.round(s) / 4 % 2 == 0 ? "lava_cauldron" : "cauldron");
                    bay(b, 12, s + 2, 1, s > 0 ? "gold_block" : "iron_block");
                    bay(b, 12, s + 2, 2, s > 0 ? "light_weighted_pressure_plate" : "heavy_weighted_pressure_plate");
                    bay(b, 28, s + 2, 1, "iron_block");
                    bay(b, 28, s + 2, 2, "heavy_weighted_pressure_plate");
                }
                // cauldrons hung over the magma trough
                bayHang(b, 20, 4, WALK2 + 7, 13, "lava_cauldron");
                bayHang(b, 20, -9, WALK2 + 7, 15, "lava_cauldron");
                // furnaces stacked in the back-wall niche
                for (double s = -7; s <= 7; s += 1) for (int h = 1; h <= 4; h++) bay(b, 37.2, s, h, h % 2 == 1 ? "blast_furnace[facing=%in,lit=true]" : "smoker[facing=%in,lit=true]");
                bay(b, 32, -3, 1, "anvil[facing=%cw]");
                bay(b, 32, 3, 1, "grindstone[face=floor,facing=%in]");
                bay(b, 32, 0, 1, "water_cauldron[level=3]");
                barrels(b);
                break;
            case 3: // the armoury: rods, work stations, chests
                spears(b, 10); spears(b, 22);
                bay(b, 30, -16, 1, "crafting_table");
                bay(b, 30, -15, 1, "fletching_table");
                bay(b, 30, 15, 1, "smithing_table");
                bay(b, 30, 16, 1, "stonecutter[facing=%in]");
                // an anvil at the centre of the slab ring
                bay(b, WALK1 + 4, 0, 2, "anvil[facing=%in]");
                for (double s : new double[]{-4, 4}) {
                    bay(b, 25, s, 1, "chiseled_polished_blackstone");
                    bay(b, 25, s, 2, "heavy_core");
                }
                bay(b, WALK1 + 20, -12, 1, "chest[facing=%in]");
                bay(b, WALK1 + 20, 12, 1, "chest[facing=%in]");
                bay(b, WALK1 + 20, -5, 1, "grindstone[face=floor,facing=%in]");
                bay(b, WALK1 + 20, 5, 1, "anvil[facing=%cw]");
                barrels(b);
                break;
            default: { // the store: racks filled from a fixed seed
                long seed = 0x5DEECE66DL * (b + 3);
                String[] low = {"barrel[facing=up,open=false]", "raw_iron_block", "raw_copper_block",
                    "raw_gold_block", "barrel[facing=%in,open=false]", "iron_block", "chain[axis=x]", "coal_block"};
                String[] high = {"barrel[facing=up,open=false]", "heavy_weighted_pressure_plate", "chain[axis=x]", "light_weighted_pressure_plate", "raw_iron_block", "lantern[hanging=false]", "decorated_pot", "barrel[facing=%in,open=false]"};
                // stock on the floor and both shelves, skipping the posts and the centre aisle
                for (double ru : new double[]{13, 21, 29}) {
                    for (double s = -16.5; s <= 16.5; s += 1) {
                        // Skips the centre aisle (|s| < 2.5) and the rack posts, which lie within
                        // 0.6 of a multiple of 5 to match rack().
                        if (Math.abs(s) < 2.5 || Math.abs(s - Math.round(s / 5) * 5) < 0.6) continue;
                        seed = seed * 6364136223846793005L + 1442695040888963407L;
                        // p is 0..15. The floor is stocked when p < 11 (11 in 16), shelf 4 when p
                        // is not a multiple of 3, and shelf 7 when p % 4 == 1.
                        int p = (int) ((seed >>> 40) % 16);
                        if (p < 11) bay(b, ru, s, 1, low[p % low.length]);       // 11 in 16 on the floor
                        if (p % 3 != 0) bay(b, ru, s, 4, high[p * 5 % high.length]);
                        if (p % 4 == 1) bay(b, ru, s, 7, high[p * 3 % high.length]);
                    }
                }
                // barrel stacks at both ends
                for (double s : new double[]{-20, 20}) {
                    bay(b, 33, s, 1, "barrel[facing=up,open=false]");
                    bay(b, 33, s, 2, "barrel[facing=up,open=false]");
                    bay(b, 32, s, 1, "barrel[facing=%in,open=false]");
                    bay(b, 34, s, 1, "barrel[facing=up,open=false]");
                }
                bay(b, 33, 0, 1, "chest[facing=%in]");
                bay(b, 33, 1, 1, "chest[facing=%in]");
                break;
            }
        }

        DECOR.values().removeIf(v -> v == null);
    }

    /** Drop a small item on an open floor tile of a bay, where there is headroom. */
    private static void scatter(int b, double u, double s, String spec) {
        double a = Math.toRadians(HALL_DEG + BAY_DEG * (b + 0.5)) + s / RM;
        int[] p = bayXZ(b, u, s);
        String floor = at(p[0], FLOOR, p[1]);
        // An item needs two clear blocks above the floor, so nothing is dropped under a table top
        // or beside taller fixtures.
        if (at(p[0], FLOOR + 1, p[1]) != null || at(p[0], FLOOR + 2, p[1]) != null) return;
        if ("polished_deepslate".equals(floor) || "deepslate_tiles".equals(floor))       // only on the plain floor tiles
            DECOR.put(key(p[0], FLOOR + 1, p[1]), face(spec, a));
    }

    /** Rows of rods on wall posts near both sides of a bay. */
    private static void spears(int b, double u) {
        for (double s = -18; s <= -12; s += 1.5) {
            bay(b, u, s, 1, "polished_blackstone_wall");
            // (int) s truncates toward zero. For example, -16.5 gives -16, so that post gets a
            // lightning rod on this side and an end rod on the mirrored side.
            bay(b, u, s, 2, (int) s % 2 == 0 ? "lightning_rod[facing=up]" : "end_rod[facing=up]");
            bay(b, u, -s, 1, "polished_blackstone_wall");
            bay(b, u, -s, 2, (int) s % 2 == 0 ? "end_rod[facing=up]" : "lightning_rod[facing=up]");
        }
    }

    private static void barrels(int b) {
        // barrel stacks near both sides of the bay
        for (double s : new double[]{-18.5, 18.5}) {
            bay(b, 33, s, 1, "barrel[facing=up,open=false]");
            bay(b, 33, s, 2, "barrel[facing=up,open=false]");
            bay(b, 34, s, 1, "barrel[facing=%in,open=false]");
            // The extra barrel is one block toward the bay centre, since signum gives ±1.
            bay(b, 33, s - Math.signum(s), 1, "barrel[facing=%cw,open=false]");
            bay(b, 32, s, 1, "raw_iron_block");
            bay(b, 32, s, 2, "heavy_weighted_pressure_plate");
        }
    }
}
