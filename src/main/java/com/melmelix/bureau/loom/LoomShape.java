package com.melmelix.bureau.loom;

import com.melmelix.bureau.BureauCodes;
import com.melmelix.bureau.BureauLayout;

/**
 * The Reality Loom as data: one deterministic block-code function over world
 * coordinates, covering the gangway with its end platform and the loom body.
 *
 * The body is a solid of revolution about the world-X axis through
 * {@code (LX, LY, LZ)}. Its local frame is:
 *   lx = x - LX                       (station along the axis)
 *   r  = sqrt(ly^2 + lz^2)            (radius from the axis)
 *   a  = atan2(ly, lz)                (angle about the axis)
 * with ly = y - LY and lz = z - LZ. A wheel closes the -X end of the body and
 * a dish the +X end.
 */
public final class LoomShape {
    private LoomShape() {}

    // ----- Gangway origin and heights -----------------------------------------
    public static final int X0 = 0, Z0 = -81920, WALK_Y = 41, DECK_Y = 40, HALF_W = 3;

    // ----- Gangway ends, platform and light ring ------------------------------
    public static final int START_Z = BureauLayout.GANGWAY_START_Z, END_Z = BureauLayout.GANGWAY_END_Z;
    /**
     * The platform centre sits PLAT_R past END_Z, so its near rim touches the gangway end; with
     * END_Z = -82000 the centre would be -82010.
     */
    public static final int PLAT_R = 10, PLAT_Z = END_Z + PLAT_R;
    /**
     * The ring stands 5 blocks in from the gangway-side rim, i.e. PLAT_R - 5 = 5 blocks on the
     * gangway side of the platform centre.
     */
    public static final int RING_Z = PLAT_Z - (PLAT_R - 5);
    public static final int RING_CY = 47;
    /**
     * Inner light band from 5.8 to 6.8, copper band from 6.8 to 7.8, measured from the ring centre
     * at height RING_CY.
     */
    public static final float RING_IN = 5.8f, RING_MID = 6.8f, RING_OUT = 7.8f;
    public static final int POST_PITCH = 12, ARCH_PITCH = 96;

    // ----- Loom centre and body dimensions ------------------------------------
    public static final int LX = 0, LY = 76, LZ = -82620;
    public static final int R = 108, R_OUT = 84;
    public static final int WAIST = 26, HALF = 150;
    public static final int VANE_OUT = 24, WHEEL_W = 14, THROAT = 64, OUT_HOOP = 98, DISH_E = 4;
    public static final float HUB_R = 14f, AXIS_R = 2.4f;
    public static final int LONGERONS = 8, VANES = 16, SPOKES = 8, DISC_SPOKES = 12, BAY = 25;
    public static final float TRUSS_IN = 96f, TRUSS_OUT = 70f;
    /** Reach of the body from the loom centre, used for bounds. */
    public static final int REACH_X = 165, REACH_R = R + 25;

    /** Inside the round platform at the far end of the gangway. */
    private static boolean onPlatform(int u, int z) {
        double dz = z - PLAT_Z;
        return u * u + dz * dz <= (PLAT_R + 0.5) * (PLAT_R + 0.5);
    }
    private static double platR(int u, int z) {
        double dz = z - PLAT_Z;
        return Math.sqrt(u * u + dz * dz);
    }
    private static boolean onGangway(int u, int z) {
        return Math.abs(u) <= HALF_W && z <= START_Z && z > PLAT_Z;
    }
    /** On the platform's rim band, except where the gangway comes in. */
    private static boolean rimRail(int u, int z) {
        double r = platR(u, z);
        return (r >= 9.5 && r <= 10.5) && (Math.abs(u) > HALF_W - 1 || z <= PLAT_Z + 4);
    }

    // -------------------------------------------------------------------------
    // Whether a chunk can hold any part of the gangway or the loom body.
    // -------------------------------------------------------------------------
    public static boolean touches(int cx, int cz) {
        // Chunk bounds in blocks: chunk 2 spans x 32..47. The walkway box adds 8 blocks each side
        // for arch legs and rails.
        int x0 = cx << 4, z0 = cz << 4, x1 = x0 + 15, z1 = z0 + 15;
        // The second box is the body's bounding square: LZ -82620 plus or minus 133 (OUT_HOOP +
        // 35) gives -82753..-82487. Changing LZ or OUT_HOOP needs these literals changed too.
        return (x1 >= -HALF_W - 8 && x0 <= HALF_W + 8 && z1 >= END_Z - 1 && z0 <= START_Z)
                || (x1 >= -REACH_X && x0 <= REACH_X && z1 >= -82753 && z0 <= -82487);
    }

    // -------------------------------------------------------------------------
    // Block code at a world position, or NONE.
    // -------------------------------------------------------------------------
    public static int code(int x, int y, int z) {
        int u = x - LX;
        // The walkway band is checked first; anything it leaves empty falls
        // through to the body of revolution.
        if (Math.abs(u) <= HALF_W + 8 && z >= END_Z - 1 && z <= START_Z
                && y >= DECK_Y - 8 && y <= DECK_Y + 10) {
            int c = walkway(u, y, z);
            if (c != BureauCodes.NONE) return c;
        }
        int lx = x - LX, ly = y - LY, lz = z - LZ;
        // Cheap box reject before body() takes a square root and atan2 per block.
        if (Math.abs(lx) > REACH_X || Math.abs(ly) > OUT_HOOP + 35 || Math.abs(lz) > OUT_HOOP + 35) {
            return BureauCodes.NONE;
        }
        return body(lx, ly, lz);
    }

    // ===================== Walkway ==============================================

    private static int walkway(int u, int y, int z) {
        boolean plat = onPlatform(u, z);
        // Platform takes priority; the gangway test excludes platform cells so the two branches
        // never overlap.
        boolean gang = !plat && onGangway(u, z);
        int au = Math.abs(u);

        if (plat || gang) {
            // ----- Platform: deck, light ring, rim rail and underside supports -----
            if (plat) {
                double r = platR(u, z);
                if (z == RING_Z) {
                    // Upright light ring over the platform; a low opening stays
                    // clear at the centre.
                    double ry = (y + 0.5) - RING_CY, rr = Math.hypot(u, ry);
                    // Three blocks wide (|u| <= 2) and three high above the deck stay open so the
                    // ring can be walked through.
                    boolean passage = y <= DECK_Y + 2 && au <= 2;
                    if (!passage && y >= DECK_Y) {
                        if (rr >= RING_IN && rr < RING_MID) return BureauCodes.WHITE_LIGHT;
                        if (rr >= RING_MID && rr < RING_OUT) {
                            double ang = Math.abs(Math.atan2(ry, u));
                            boolean seg = Math.abs(ang - Math.PI / 4) < 0.1
                                    || Math.abs(ang - 3 * Math.PI / 4) < 0.1;
                            // Oxidized bosses on the diagonals, plain copper elsewhere.
                            return seg && rr >= RING_MID ? BureauCodes.COPPER_OXI : BureauCodes.COPPER;
                        }
                    }
                }
                if (y == DECK_Y) {
                    if (r < 1.0) return BureauCodes.GOLD;
                    if (r < 2.2) return BureauCodes.COPPER;
                    if (r >= 7.0 && r < 8.0) return BureauCodes.AMBER_LIGHT;
                    if (r >= 9.5) return BureauCodes.DEEPSLATE;
                    return BureauCodes.ANVIL_GREY;
                }
                // Iron-bar rail round the rim; neighbour-connection bits join the
                // bars. Copper posts stand on the centreline and at the two sides.
                if (y == DECK_Y + 1 && rimRail(u, z)) {
                    int code = BureauCodes.IRON_BARS;
                    // The OR'd bits mark which neighbours also carry rail, so the bars join; they
                    // sit above the block id bits and must not collide with them.
                    if (rimRail(u, z - 1)) code |= 0x8000;
                    if (rimRail(u, z + 1)) code |= 0x20000;
                    if (rimRail(u + 1, z)) code |= 0x10000;
                    if (rimRail(u - 1, z)) code |= 0x40000;
                    // Posts only at the far point of the rim (u = 0 beyond the centre) and the two
                    // side points level with the centre; the gangway gap has none.
                    boolean post = (au == 0 && z < PLAT_Z) || (z == PLAT_Z && au >= PLAT_R - 1);
                    return post ? BureauCodes.COPPER : code;
                }
                if ((y == DECK_Y + 2 || y == DECK_Y + 3) && rimRail(u, z)) {
                    // Posts continue upward: a copper shaft capped by an end rod.
                    boolean post = (au == 0 && z < PLAT_Z) || (z == PLAT_Z && au >= PLAT_R - 1);
                    if (post) return y == DECK_Y + 2 ? BureauCodes.COPPER : BureauCodes.END_ROD;
                }
                // Underside: stepped supports tapering to a copper tip.
                if (y == DECK_Y - 1 && r <= 9.5) return BureauCodes.DEEPSLATE;
                if (y == DECK_Y - 2 && r <= 6.0) return BureauCodes.DEEPSLATE_TILE;
                if (y <= DECK_Y - 3 && y >= DECK_Y - 6 && r <= 2.2) return BureauCodes.DEEPSLATE_TILE;
                if (y == DECK_Y - 7 && r < 1.6) return BureauCodes.COPPER_EXP;
                return BureauCodes.NONE;
            }

            // ----- Gangway span between the start and the platform -----
            int pitch = Math.floorMod(z - START_Z, POST_PITCH), along = START_Z - z;
            if (y == DECK_Y) {
                // Grey centre strip with an amber light between posts, amber edge
                // lines, dark outer decking.
                if (au <= 1) return (pitch == POST_PITCH / 2 && au == 0) ? BureauCodes.AMBER_LIGHT : BureauCodes.ANVIL_GREY;
                if (au == 2) return BureauCodes.AMBER_LIGHT;
                return BureauCodes.DEEPSLATE;
            }
            // Side rails: iron bars with a copper post every POST_PITCH blocks.
            if (au == HALF_W) {
                // 0x28000 sets the -z and +z connection bits, so straight side rails join end to
                // end.
                if (y == DECK_Y + 1) return pitch == 0 ? BureauCodes.COPPER : BureauCodes.IRON_BARS | 0x28000;
                if (pitch == 0 && y == DECK_Y + 2) return BureauCodes.COPPER;
                if (pitch == 0 && y == DECK_Y + 3) return BureauCodes.END_ROD;
            }
            int c = arch(u, y, z);
            if (c != BureauCodes.NONE) return c;
            if (y == DECK_Y - 1 && (u == 0 || pitch == 0)) return BureauCodes.DEEPSLATE_TILE;
            // A pendant under the deck at every second post.
            boolean lantern = pitch == 0 && along % (POST_PITCH * 2) == 0;
            if (lantern && u == 0) {
                if (y <= DECK_Y - 2 && y >= DECK_Y - 4) return BureauCodes.DEEPSLATE_TILE;
                if (y == DECK_Y - 5) return BureauCodes.COPPER_EXP;
            }
            // Diagonal braces either side of each pendant.
            int p2 = Math.floorMod(along, POST_PITCH * 2);
            if (u == 0 && (p2 == 1 || p2 == POST_PITCH * 2 - 1) && y == DECK_Y - 3) return BureauCodes.DEEPSLATE;
            if (u == 0 && (p2 == 2 || p2 == POST_PITCH * 2 - 2) && y == DECK_Y - 2) return BureauCodes.DEEPSLATE;
            return BureauCodes.NONE;
        }

        // Arch legs at |u| = 4 fall outside the gangway deck, so they are drawn from here.
        return arch(u, y, z);
    }

    /** Arches over the gangway every ARCH_PITCH blocks, starting 48 blocks in
     * and stopping short of the platform: two copper legs and a cut-copper
     * lintel with an amber keystone. */
    private static int arch(int u, int y, int z) {
        int along = START_Z - z;
        // First arch at 48 blocks in, then at 144, 240 and so on.
        if (along < 48 || (along - 48) % ARCH_PITCH != 0) return BureauCodes.NONE;
        // No arch within 10 blocks of the platform centre.
        if (z <= PLAT_Z + 10) return BureauCodes.NONE;
        int au = Math.abs(u), h = y - WALK_Y;
        if (au == 4 && h >= -1 && h <= 5) return h == 5 ? BureauCodes.COPPER_CUT : BureauCodes.COPPER_EXP;
        if (h == 6 && au <= 4) return au == 0 ? BureauCodes.AMBER_LIGHT : BureauCodes.COPPER_CUT;
        return BureauCodes.NONE;
    }

    // ===================== Body of revolution ===================================

    /** Radius of the body as a function of axial station. */
    public static float profile(float u) {
        // Waist radius 26 at u = 0, reaching 96 at u = -150 (exponent 2.2) and 70 at u = +150
        // (exponent 2). Stations past HALF are clamped to the end radius.
        if (u < 0) { // toward the wheel
            float t = Math.min(1f, -u / HALF);
            return WAIST + (TRUSS_IN - WAIST) * (float) Math.pow(t, 2.2);
        } else { // toward the dish
            float t = Math.min(1f, u / HALF);
            return WAIST + (TRUSS_OUT - WAIST) * (float) Math.pow(t, 2.0);
        }
    }

    /** Arc distance at radius r from angle a to the nearest of n evenly spaced spokes. */
    private static double spokeDist(double a, int n, double offset, double r) {
        double period = Math.PI * 2 / n;
        // The double modulo maps negative angles into [0, period); period is 45 degrees for n = 8.
        double d = Math.abs((((a - offset) % period) + period) % period);
        d = Math.min(d, period - d);
        // Multiplying by r turns the angle into an arc length, so spokes keep a constant block
        // width at every radius.
        return d * r;
    }

    /** Hoop stations: every BAY blocks along the body, ends included. */
    static boolean hoopAt(int u) {
        // With HALF 150 and BAY 25, hoops sit at u = -150, -125, ..., 150: 13 stations including
        // both ends.
        return Math.floorMod(u + HALF, BAY) == 0 && Math.abs(u) <= HALF;
    }

    /** Every second inner hoop also carries a spoked disc. */
    static boolean discAt(int u) {
        int i = (u + HALF) / BAY;
        // Stations are indexed 0..12; discs go on even indices except the two end hoops, i.e. u =
        // -100, -50, 0, 50, 100.
        return hoopAt(u) && (i % 2 == 0) && i != 0 && i != (HALF / BAY) * 2;
    }

    private static int body(int u, int ly, int lz) {
        double r = Math.sqrt((double) ly * ly + (double) lz * lz);
        double a = Math.atan2(ly, lz);

        // central axle with a pearl light every 8 blocks
        if (r < AXIS_R && u >= -HALF - 4 && u <= HALF + 2)
            return Math.floorMod(u, 8) == 0 ? BureauCodes.PEARL_LIGHT : BureauCodes.DARK_STONE;

        // wheel at the -X end, dish at the +X end
        if (u < -HALF + 2) {
            int c = wheel(u, r, a);
            if (c != BureauCodes.NONE) return c;
        }
        // The dish starts at u = 138 (HALF - 12), inside the body range, so it can override hoops
        // near the +X end.
        if (u > 136) {
            int c = dish(u, r, a);
            if (c != BureauCodes.NONE) return c;
        }

        if (u < -HALF || u > HALF) return BureauCodes.NONE;
        double rp = profile(u);

        // Skin between hoops: longerons plus diagonal bracing across each bay.
        if (!hoopAt(u) && Math.abs(u) > 1) {
            if (Math.abs(r - rp) < 1.3) {
                if (spokeDist(a, SPOKES, 0, r) < 1.4) return BureauCodes.COPPER_EXP;
                double sector = Math.PI * 2 / SPOKES;
                // fa is the angular position within a spoke sector, fx the position along a bay,
                // both 0..1. Matching them draws an X brace across each bay and sector.
                double fa = ((a % sector) + sector) % sector / sector;
                double fx = Math.floorMod(u + HALF, BAY) / (double) BAY;
                // Scaling by the sector's arc length converts the fractional mismatch into roughly
                // blocks, so braces stay about two blocks thick.
                double grit = r * sector;
                if (Math.abs(fa - fx) * grit < 0.9 || Math.abs(fa - (1 - fx)) * grit < 0.9)
                    return BureauCodes.ANVIL_GREY;
            }
            return BureauCodes.NONE;
        }
        // Hoops, with a wider collar at the waist.
        boolean nearWaist = Math.abs(u) <= 1;
        // At the waist the collar runs from rp + 1 to rp + 5; other hoops run from rp - 0.5 to rp
        // + 2.5.
        double outer = rp + (nearWaist ? 5 : 2.5), inner = rp + (nearWaist ? 1 : -0.5);
        if (r >= inner && r < outer) {
            if (nearWaist && spokeDist(a, SPOKES, Math.PI / 8, r) < 2 && r >= outer - 2)
                return BureauCodes.COPPER_OXI;
            return spokeDist(a, SPOKES, 0, r) < 1.6 ? BureauCodes.AMBER_LIGHT : BureauCodes.COPPER;
        }
        if (discAt(u) && r < inner) {
            // Disc: copper hub, an inner rim and DISC_SPOKES spokes.
            if (r < 6) return BureauCodes.COPPER;
            if (Math.abs(r - rp * 0.55) < 1.0) return BureauCodes.COPPER_EXP;
            if (spokeDist(a, DISC_SPOKES, 0, r) < 0.8) return BureauCodes.ANVIL_GREY;
        }
        return BureauCodes.NONE;
    }

    // ===================== Wheel =================================================

    private static int wheel(int u, double r, double a) {
        int depth = -HALF - u; // 0 at the body's end hoop, growing away from the body
        // The hub centre sits 2 blocks beyond the end hoop (u = -152).
        int hu = u + HALF + 2; // axial offset from the hub centre
        double hd = Math.sqrt((double) hu * hu + r * r);
        // hub: a dark sphere with a banded outer shell
        if (hd <= HUB_R) {
            if (hd > HUB_R - 1.5) {
                // Light bands sit on the hub's equator and on its far cap (hu < -11).
                if (Math.abs(hu) < 1.5 || hu < -11) return BureauCodes.PEARL_LIGHT;
                return Math.abs(hu) < 5 ? BureauCodes.DEEPSLATE_TILE : BureauCodes.DARK_STONE;
            }
            return BureauCodes.DARK_STONE;
        }
        // The wheel occupies 15 blocks, depth 0..14, past the end hoop; the hub above may reach a
        // little further.
        if (depth < 0 || depth > 14) return BureauCodes.NONE;
        // outer rim band
        if (depth >= 3 && depth <= 6 && r >= OUT_HOOP + 5 && r < OUT_HOOP + 10)
            return r >= OUT_HOOP + 8 ? BureauCodes.COPPER : BureauCodes.DEEPSLATE_TILE;
        // inner hoop
        if (depth >= 4 && depth <= 5 && r >= OUT_HOOP - 4 && r < OUT_HOOP - 2) return BureauCodes.COPPER_EXP;
        // ties between the inner hoop and the rim
        if (depth >= 4 && depth <= 5 && r >= OUT_HOOP - 2 && r < OUT_HOOP + 5
                && spokeDist(a, VANES, 0, r) < 0.8) return BureauCodes.ANVIL_GREY;
        // vanes: banded in steps of three along the axis, copper at the far edge and tip
        if (depth <= 12 && r >= OUT_HOOP - 3 && r < OUT_HOOP + 34 && spokeDist(a, VANES, 0, r) < 0.75) {
            if (depth == 12 || r >= OUT_HOOP + 32) return BureauCodes.COPPER;
            // depth / 3 alternates grey and deepslate in 3-block bands.
            return (depth / 3) % 2 == 0 ? BureauCodes.ANVIL_GREY : BureauCodes.DEEPSLATE;
        }
        // spokes from the hub out to the inner hoop
        if (depth >= 4 && depth <= 5 && r < OUT_HOOP - 2 && spokeDist(a, SPOKES, 0, r) < 1.2)
            return r < 30 ? BureauCodes.DEEPSLATE_TILE : BureauCodes.ANVIL_GREY;
        if (depth <= 4 && r >= OUT_HOOP - 3 && r < OUT_HOOP - 2 && spokeDist(a, SPOKES, 0, r) < 1.4)
            return BureauCodes.COPPER_EXP;
        return BureauCodes.NONE;
    }

    // ===================== Dish ==================================================

    private static int dish(int u, double r, double a) {
        // depth is 0 at u = 138 and 12 at the body's end hoop u = 150.
        int depth = u - (HALF - 12);
        if (depth >= 0 && depth <= 16) {
            // open throat
            if (r < THROAT - 1.5) return BureauCodes.NONE;
            if (r < THROAT && depth <= 13) {
                return depth % 4 == 1 ? BureauCodes.COPPER : BureauCodes.DARK_STONE; // banded throat lining
            }
            if (depth <= 11) { // stepped bowl widening by 5 every 3 blocks
                int k = depth / 3;
                // Step k ends at radius THROAT + 5 + 5k: 69, 74, 79 and 84 for k = 0..3, the last
                // meeting R_OUT.
                double rk = THROAT + 5 + 5 * k;
                // Every third slice (depth 2, 5, 8, 11) is open except thin vane ribs.
                if (depth % 3 == 2) {
                    return (r < rk - 2 && spokeDist(a, VANES, 0, r) < 0.8) ? BureauCodes.DEEPSLATE : BureauCodes.NONE;
                }
                if (r < rk) {
                    return r >= rk - 2 ? BureauCodes.COPPER : ((int) ((r - THROAT) / 3) % 2 == 0 // concentric bands
                            ? BureauCodes.DEEPSLATE : BureauCodes.DEEPSLATE_TILE);
                }
                return BureauCodes.NONE;
            }
            if (depth <= 13 && r >= R_OUT - 3 && r < R_OUT + 1) return BureauCodes.COPPER;
            if (depth >= 12 && depth <= 13 && r >= OUT_HOOP - 1.5 && r < OUT_HOOP + 1.5)
                return BureauCodes.COPPER_EXP; // outer lip hoop
            // struts between the rim and the outer lip
            if (depth >= 12 && depth <= 13 && r >= R_OUT && r < OUT_HOOP
                    && spokeDist(a, 8, Math.PI / 8, r) < 1.0) return BureauCodes.ANVIL_GREY;
            return BureauCodes.NONE;
        }
        return BureauCodes.NONE;
    }
}
