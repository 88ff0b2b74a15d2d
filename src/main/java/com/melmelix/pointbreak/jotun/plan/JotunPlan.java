/*
 * Computes the block code of any realm-local position (lx, y, lz) straight from coordinates, with
 * no stored world. A query through at or base first takes a per-column summary from col. col
 * reuses one thread-local Col when the same column and layout are asked for again, so a walk over
 * y in one column computes ground, castle mass, roof and nearby feature candidates only once. at
 * then tries layers in a fixed order, and the first non-negative code wins: story overrides, the
 * castle mass with its carved halls and cave, the ground surface and fill, ice arches, pillars and
 * spires, shards, and last the play-area barrier. Each randomised feature draws from RealmNoise
 * with its own seed constant, and feet and open probe at to find standing height and walkable
 * columns.
 */
package com.melmelix.pointbreak.jotun.plan;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * The Jotun Reach layout as a pure function of realm-local coordinates. Every query returns one of
 * the block codes declared below ({@link #AIR} through {@link #WATER}).
 *
 * <p>{@link #at} answers for the story layout, which adds the western approach (crevasse, chasm
 * bridge, frozen lake, landing), and {@link #base} answers for the base layout without it.
 */
public final class JotunPlan {

    private JotunPlan() {}

    public static final int VERSION = 4;

    /**
     * Contiguous codes 0 to 22; CODES below is their count, so a table indexed by code needs 23
     * entries.
     */
    public static final int
        AIR = 0, ICE = 1, PACKED = 2, BLUE = 3, SNOW = 4, CRYSTAL = 5, GLOW = 6,
        BLACKSTONE = 7, BASALT = 8, SMOOTH_BASALT = 9, TILES = 10, PRISMARINE = 11,
        DARK_PRISMARINE = 12, CYAN_GLASS = 13, POLISHED = 14, DEEPSLATE = 15,
        CASKET = 16, PEDESTAL = 17, TUFF = 18, FROGLIGHT = 19, BARRIER = 20,
        CALCITE = 21, WATER = 22;

    /**
     * G is the walking level of the plain: ground tops sit at G - 1 before lift, heave or cracks,
     * and most features are placed relative to it.
     */
    public static final int CODES = 23, G = 80;

    /**
     * Vertical query window for the base layout; the story layout starts lower, at DEEP, so the
     * chasm and its walls can reach down.
     */
    public static final int FLOOR = 72, TOP = 236;

    /**
     * Play rectangle fenced by barrier(): walls stand one block outside these bounds, from G - 3
     * up to WALL_TOP.
     */
    public static final int PLAY_X0 = -24, PLAY_X1 = 394, PLAY_Z = 58, WALL_TOP = 150;
    /**
     * Outside these bounds col marks the column out and at returns AIR; the story layout swaps
     * REACH_X0 for S_REACH_X0 on the west.
     */
    public static final int REACH_X0 = -230, REACH_X1 = 610, REACH_Z = 270;

    /**
     * The hall runs from HALL_X1 - 80 (equal to WALL_X1, 222) to HALL_X1, and the gate passage is
     * the part of the mass west of that. MASS_X1 and MASS_Z bound the mass before its noise jag.
     */
    public static final int CASTLE_X0 = 214, WALL_X1 = 222, HALL_X1 = 302, TUNNEL_X1 = 318, MASS_X1 = 396, MASS_Z = 74;
    /**
     * These are half-widths measured from lz = 0, so each opening is symmetric across the route.
     */
    public static final int GATE_W = 6, GATE_H = 15, HALL_W = 15;
    /**
     * The cave centre sits at (CAVE_X, 0); within CAVE_HOLE of it the dome is open all the way up.
     */
    public static final int CAVE_X = 352, CAVE_R = 34, CAVE_HOLE = 12;

    /**
     * x positions of the ice arches that span the route; pillars in the base layout keep 9 blocks
     * clear of them.
     */
    public static final int[] ARCHES = {66, 128, 182};
    /**
     * Alcove centres along the hall, each mirrored on both walls because carve works with |lz|.
     */
    public static final int[] ALCOVES = {246, 268, 290};
    public static final int ALCOVE_W = 4, ALCOVE_D = 12, ALCOVE_H = 11;
    /**
     * Side tunnel headings in degrees from +x around the cave centre, so two open towards +z and
     * two towards -z.
     */
    public static final int[] SIDE_TUNNELS = {60, 120, -60, -120};
    /**
     * Matches the top of the pedestal stack that carve builds at the cave centre: polished at G,
     * pedestal at G + 1, casket at G + 2.
     */
    public static final int CASKET_X = 352, CASKET_Y = G + 2, CASKET_Z = 0;

    /**
     * Story-only west extension: the landing pad centre, the west play edge and the west reach
     * edge.
     */
    public static final int S_LAND = -300, S_PLAY_X0 = -324, S_REACH_X0 = -560;
    /**
     * Lowest y answered in the story layout; off the bridge the chasm is air all the way down to
     * it.
     */
    public static final int DEEP = 6;
    /**
     * CREV_FLOOR is the floor height inside the two crevasses.
     */
    public static final int CREV_X0 = -266, CREV_X1 = -206, CREV_FLOOR = G - 7;
    /**
     * Nominal chasm edges before per-row noise; BRIDGE_W is the half-width that feet treats as
     * walkable deck.
     */
    public static final int CH_X0 = -186, CH_X1 = -150, BRIDGE_W = 2;
    public static final int LAKE_X = -98, LAKE_R = 30;
    /**
     * 22 blocks east of the cave centre, so the throne, 8 deep in x, fits inside the cave rim.
     */
    public static final int THRONE_X = CAVE_X + 22;

    private static final int PILLAR_CELL = 26, SPIRE_CELL = 44, SHARD_CELL = 18;

    /**
     * Route centre line z in the story layout: east of 0 it is routeZ, and west of 0 it is a
     * damped sine. Each ramp factor pins the route. It is zero at lx = 0 and at the landing, and
     * zero within 26 of the chasm middle, so the route meets the bridge at lz = 0. Over the lake
     * it is small: at the lake centre the last factor is clamp(-8/30 + 0.35) ≈ 0.083. Example: lx
     * = -168 is the chasm middle, so ramp is 0 and z is 0.
     */
    public static double storyRouteZ(double lx) {
        if (lx >= 0) return routeZ(lx);
        double mid = (CH_X0 + CH_X1) / 2.0;
        double ramp = clamp(-lx / 24.0) * clamp((lx - S_LAND) / 30.0)
            * clamp((Math.abs(lx - mid) - 26) / 18.0)
            * clamp((Math.abs(lx - LAKE_X) - 8) / 30.0 + 0.35);
        return 7 * Math.sin(lx / 37.0) * ramp;
    }

    /**
     * West chasm edge for row lz: CH_X0 shifted by smooth noise scaled by 5, plus a hash shared by
     * pairs of rows scaled by 1.2, so the edge is jagged but continuous. chasmX1 mirrors it for
     * the east edge with other seeds.
     */
    static double chasmX0(int lz) {
        return CH_X0 + (RealmNoise.value(0, lz, 7, 801L) - 0.5) * 5.0
            + (hash(lz >> 1, 3, 802L) - 0.5) * 1.2;
    }

    static double chasmX1(int lz) {
        return CH_X1 + (RealmNoise.value(5, lz, 7, 803L) - 0.5) * 5.0
            + (hash(lz >> 1, 7, 804L) - 0.5) * 1.2;
    }

    /**
     * Strictly between the two edges of this row; there is no z limit, so the chasm cuts across
     * the whole reach.
     */
    public static boolean inChasm(int lx, int lz) {
        return lx > chasmX0(lz) && lx < chasmX1(lz);
    }

    /**
     * Distance from a column outside the chasm to the nearer edge, and 0 inside. With the west
     * edge left of the east edge, at most one of a and b is positive; a negative one becomes 1e9,
     * so the min picks the positive one. Example: x0 = -186, x1 = -150 and lx = -195 give a = 9, b
     * = -45, so the lip is 9.
     */
    static double chasmLip(int lx, int lz) {
        double a = chasmX0(lz) - lx, b = lx - chasmX1(lz);
        return Math.max(0, Math.max(a, b) < 0 ? 0 : Math.min(a < 0 ? 1e9 : a, b < 0 ? 1e9 : b));
    }

    /**
     * Deck surface y along the bridge: t runs from 0 at CH_X0 - 4 to 1 at 44 blocks east, and the
     * sine lifts the middle. Example: lx = -168 gives t = 0.5 and top G - 1 + 3 = 82; both ends
     * give G - 1.
     */
    public static int deckTop(int lx) {
        double t = clamp((lx - (CH_X0 - 4)) / 44.0);
        return G - 1 + (int) Math.round(3.0 * Math.sin(Math.PI * t));
    }

    /**
     * bridgeCode does not test the chasm itself, so the chasm test is added here.
     */
    public static boolean bridge(int lx, int y, int lz) {
        return inChasm(lx, lz) && bridgeCode(lx, y, lz) >= 0;
    }

    /**
     * Cross-section of the bridge by |lz|, with -1 meaning no bridge block. Rows 0 to 2 form the
     * deck and its underside, and row 3 holds the rails.
     */
    private static int bridgeCode(int lx, int y, int lz) {
        int a = Math.abs(lz);
        if (a > 3) return -1;
        int top = deckTop(lx);
        double t = clamp((lx - (CH_X0 - 4)) / 44.0);
        // Rail row: a post at top + 1 on every third x and an ice cap at top + 2 on every sixth x,
        // over a deck edge with gaps where the hash is 0.8 or more.
        if (a == 3) {
            if (y == top + 1 && Math.floorMod(lx, 3) == 0 || y == top + 2 && Math.floorMod(lx, 6) == 0) {
                return y == top + 2 ? ICE : PACKED;
            }
            if (y == top && hash(lx, 5, 805L) < 0.8) return PACKED;
            return -1;
        }
        // Deck: snow or packed ice in the middle three rows and ice in row 2, over two layers of
        // blue.
        if (y == top) return a <= 1 ? (hash(lx, lz, 806L) < 0.25 ? SNOW : PACKED) : ICE;
        if (y >= top - 2 && y < top) return BLUE;
        // Keel depth grows toward the ends. At t = 0.5 the sine is 1, so rib equals top - 2 and no
        // keel shows; at t = 0 or 1 rib is top - 9, which gives seven blocks of keel.
        int rib = top - 2 - (int) Math.round(7.0 * Math.pow(1.0 - Math.sin(Math.PI * t), 1.6));
        if (a <= 1 && y >= rib && y < top - 2) return a == 0 ? BLUE : PACKED;
        // Icicles under row 2 are int(hash * 5) long, 0 to 4 blocks below the blue layers, on
        // about half the x positions.
        if (a == 2 && y < top - 2 && y >= top - 2 - (int) (hash(lx, 9, 807L) * 5)
            && hash(lx, 11, 808L) < 0.5) return ICE;
        return -1;
    }

    /**
     * Two cracks run parallel to the story route, one on each side (s = -1 and +1), about 10.5
     * blocks off its centre line with a sine wobble. taper rises from 0 to 1 over the first and
     * last 10 blocks to narrow the ends, and past taper 0.3 a flat 0.6 is added to the half-width.
     */
    public static boolean inCrevasse(int lx, int lz) {
        if (lx < CREV_X0 || lx > CREV_X1) return false;
        double taper = Math.min(clamp((lx - CREV_X0) / 10.0), clamp((CREV_X1 - lx) / 10.0));
        double mid = storyRouteZ(lx);
        for (int s = -1; s <= 1; s += 2) {
            double c = mid + s * (10.5 + 1.6 * Math.sin(lx / 9.0 + s));
            double half = (1.2 + 0.9 * hash(lx >> 1, s, 811L)) * taper + (taper > 0.3 ? 0.6 : 0.0);
            if (Math.abs(lz - c) <= half) return true;
        }
        return false;
    }

    /**
     * Centre line of crevasse s, using the same expression inCrevasse computes inline, so the two
     * must change together.
     */
    public static double crevasseZ(double lx, int s) {
        return storyRouteZ(lx) + s * (10.5 + 1.6 * Math.sin(lx / 9.0 + s));
    }

    public static double lakeD(int lx, int lz) {
        return Math.hypot(lx - LAKE_X, lz);
    }

    /**
     * The lake edge wobbles around LAKE_R by noise scaled by 6.
     */
    public static boolean onLake(int lx, int lz) {
        return lakeD(lx, lz) < LAKE_R + (RealmNoise.value(lx, lz, 11, 821L) - 0.5) * 6.0;
    }

    /**
     * Lake surface pattern. k is the fractional position within one of 11 equal angular sectors;
     * adding 11 keeps the value positive before % 1.0, since atan2 returns -π to π. Pressure lines
     * (PACKED) show at the start of each sector beyond 4 blocks from the centre, plus a noisy ring
     * near radius 12. The rest is BLUE, ICE or SNOW by noise.
     */
    static int lakeFinish(int lx, int lz) {
        double d = lakeD(lx, lz);
        double ang = Math.atan2(lz, lx - LAKE_X);
        double k = ((ang / (2 * Math.PI) * 11.0) + 11.0
            + RealmNoise.value(lx, lz, 5, 822L) * 0.25) % 1.0;
        if (d > LAKE_R - 26) {
            if (k < 0.05 + 0.04 * hash(lx, lz, 823L)) return PACKED;
        }
        if (Math.abs(d - (LAKE_R - 18) - (RealmNoise.value(lx, lz, 6, 824L) - 0.5) * 3.0) < 0.5) {
            return PACKED;
        }
        double h = RealmNoise.value(lx, lz, 9, 825L);
        return h < 0.3 ? BLUE : (h < 0.82 ? ICE : SNOW);
    }

    /**
     * Base route centre line z: a sine of amplitude 9, faded to 0 at lx = 0 and faded again from
     * lx = 160 to CASTLE_X0 - 8 = 206. The route therefore starts and ends at lz = 0, in line with
     * the spawn and the gate; for example, lx = 206 gives ramp 0 and z 0.
     */
    public static double routeZ(double lx) {
        double ramp = clamp(lx / 30.0) * clamp((CASTLE_X0 - 8 - lx) / 46.0);
        return 9 * Math.sin(lx / 47.0) * ramp;
    }

    static double hash(long x, long z, long seed) {
        return RealmNoise.hash(x, z, seed);
    }

    /**
     * Clamps to [0, 1]; every ramp factor goes through it.
     */
    static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Candidate pillar or spire: centre, base radius, base y and height, an ice flag that selects
     * the taper and palette in column, and a seed for its ragged outline.
     */
    record Column(double x, double z, double r, int base, int height, boolean ice, long seed) {}

    /**
     * Crystal shard as a segment from (x0, y0, z0) along the unit vector (dx, dy, dz) for len
     * blocks, with radius r.
     */
    record Shard(double x0, double y0, double z0, double dx, double dy, double dz,
                 double len, double r, boolean glow) {}

    /**
     * One candidate per 26-block cell, kept when the hash is at most 0.55 and placed 4 to 22
     * blocks into the cell; returns null when rejected. Story pillars west of -12 must avoid the
     * route, chasm, lake, crevasse stretch and landing. Other pillars appear only between -12 and
     * 200, off the route, off the spawn and away from the arches.
     */
    private static Column pillar(int cx, int cz, boolean story) {
        if (hash(cx, cz, 101L) > 0.55) return null;
        double x = cx * 26 + 4 + hash(cx, cz, 102L) * 18;
        double z = cz * 26 + 4 + hash(cx, cz, 103L) * 18;
        if (story && x < -12) {
            if (x < S_PLAY_X0 + 10 || Math.abs(z - storyRouteZ(x)) < 15 || Math.abs(z) > 120) return null;
            if (x > CH_X0 - 16 && x < CH_X1 + 16) return null;
            if (lakeD((int) x, (int) z) < LAKE_R + 10) return null;
            if (x > S_PLAY_X0 + 52 && x < CREV_X1 + DEEP
                && Math.abs(z - storyRouteZ(x)) < 20) return null;
            if (near(x, z, S_LAND, 0, 20)) return null;
        } else {
            if (x < -12 || x > 200 || Math.abs(z - routeZ(x)) < 13
                || Math.abs(z) > 120 || near(x, z, 0, 0, 16)) return null;
            if (archNear(x, 9)) return null;
        }
        // Radius is 2.2 to 4.6 and height 18 to 45 for hashes in [0, 1); base G - 2 buries the
        // foot one block under the plain.
        double r = 2.2 + hash(cx, cz, 104L) * 2.4;
        int h = 18 + (int) (hash(cx, cz, 105L) * 28);
        return new Column(x, z, r, G - 2, h, true, cx * 31L + cz);
    }

    /**
     * Rock spires on a 44-block grid are kept when the hash is at most 0.62 and only 36 or more
     * blocks from the route. The route z is sampled at min(x, CASTLE_X0 - 8), where it is 0, so
     * east of the gate the route counts as lz = 0.
     */
    private static Column spire(int cx, int cz, boolean story) {
        if (hash(cx, cz, 201L) > 0.62) return null;
        double x = cx * 44 + 6 + hash(cx, cz, 202L) * 32;
        double z = cz * 44 + 6 + hash(cx, cz, 203L) * 32;
        if (story && (x > CH_X0 - 22 && x < CH_X1 + 22
            || near(x, z, S_LAND, 0, 44))) return null;
        double side = Math.abs(z - (story
            ? storyRouteZ(Math.min(x, CASTLE_X0 - 8)) : routeZ(Math.min(x, CASTLE_X0 - 8))));
        boolean byCastle = x > CASTLE_X0 - 30 && x < MASS_X1 + 20 && Math.abs(z) < 88;
        if (side < 36 || byCastle || near(x, z, 0, 0, 40)) return null;
        // far grows from 0 at 36 blocks off the route to 1 at 156, so distant spires are wider and
        // taller. Example: side = 96 gives far 0.5, which adds 1.5 to r and about 22 to the
        // height.
        double far = Math.min(1.0, (side - 36) / 120.0);
        double r = 3.0 + hash(cx, cz, 204L) * 4.0 + far * 3.0;
        int h = 30 + (int) (hash(cx, cz, 205L) * 50 + far * 45);
        return new Column(x, z, r, G - 3, h, false, cx * 57L + cz * 7L);
    }

    /**
     * A cluster of 3 to 6 shards on an 18-block grid, kept when the hash is at most 0.42, with
     * exclusions like the pillars' but tighter margins. Each shard has a heading a (about 2.1
     * radians apart, plus jitter) and a lean of 0.25 to 0.95 radians from vertical. The sin/cos
     * pair makes (dx, dy, dz) a unit vector. Only the first shard of a cluster can glow.
     */
    private static void shards(int cx, int cz, List<Shard> out, boolean story) {
        if (hash(cx, cz, 301L) > 0.42) return;
        double x = cx * 18 + 3 + hash(cx, cz, 302L) * 12;
        double z = cz * 18 + 3 + hash(cx, cz, 303L) * 12;
        boolean west = story && x < -16;
        if (west ? (x < S_PLAY_X0 + 4 || Math.abs(z - storyRouteZ(x)) < 6 || Math.abs(z) > 150
                || x > CH_X0 - 12 && x < CH_X1 + 12
                || lakeD((int) x, (int) z) < LAKE_R + 6
                || x > S_PLAY_X0 + 54 && x < CREV_X1 + 4 && Math.abs(z - storyRouteZ(x)) < 16
                || near(x, z, S_LAND, 0, 12))
                : (x < -16 || x > CASTLE_X0 - 6 || Math.abs(z - routeZ(x)) < 6
                || Math.abs(z) > 150 || near(x, z, 0, 0, 10))) return;
        int n = 3 + (int) (hash(cx, cz, 304L) * 4);
        double tilt0 = hash(cx, cz, 305L) * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = tilt0 + i * 2.1 + hash(cx * 7 + i, cz, 306L) * 0.9;
            double lean = 0.25 + hash(cx, cz * 7 + i, 307L) * 0.7;
            double dx = Math.cos(a) * Math.sin(lean);
            double dz = Math.sin(a) * Math.sin(lean);
            double dy = Math.cos(lean);
            double len = 4 + hash(cx + i, cz - i, 308L) * 8;
            double r = 0.9 + hash(cx - i, cz + i, 309L) * 0.8;
            double ox = x + Math.cos(a) * 1.2;
            double oz = z + Math.sin(a) * 1.2;
            out.add(new Shard(ox, G - 2, oz, dx, dy, dz, len, r, i == 0 && hash(cx, cz, 310L) < 0.6));
        }
    }

    /**
     * Strict circle test on squared distances, so no square root is needed.
     */
    private static boolean near(double x, double z, double cx, double cz, double r) {
        return (x - cx) * (x - cx) + (z - cz) * (z - cz) < r * r;
    }

    /**
     * True within pad of any arch x.
     */
    private static boolean archNear(double x, double pad) {
        for (int a : ARCHES) if (Math.abs(x - a) < pad) return true;
        return false;
    }

    /**
     * Per-column summary shared by every y query of one column. It holds the out-of-reach flag,
     * story terrain flags, surface top and finish, crack, whether the column is castle mass and
     * its roof height, and the columns and shards whose footprint may reach it.
     */
    static final class Col {
        int lx, lz;
        boolean valid, story, out, chasm, skirt, crevasse, lake;
        int top, finish;
        boolean crack, mass;
        int roof;
        final List<Column> cols = new ArrayList<>();
        final List<Shard> shards = new ArrayList<>();
    }

    /**
     * One Col per thread, overwritten whenever a different column or layout is asked for, so a Col
     * from col is valid only until the next col call on that thread for another column.
     */
    private static final ThreadLocal<Col> CACHE = ThreadLocal.withInitial(Col::new);

    /**
     * Fills the cached Col for (lx, lz, story) unless it already holds that column. The flags that
     * only storyGround sets are cleared first, because storyGround sets them but never clears
     * them.
     */
    static Col col(int lx, int lz, boolean story) {
        Col c = CACHE.get();
        if (c.valid && c.lx == lx && c.lz == lz && c.story == story) return c;
        c.valid = true;
        c.lx = lx;
        c.lz = lz;
        c.story = story;
        c.cols.clear();
        c.shards.clear();
        c.lake = false;
        c.crevasse = false;
        c.skirt = false;
        c.chasm = false;
        c.out = lx < (story ? S_REACH_X0 : REACH_X0) || lx > REACH_X1 || Math.abs(lz) > REACH_Z;
        // An out column returns before the other fields are recomputed, so they still hold the
        // previous column's values; at checks out before using them.
        if (c.out) return c;

        // Mass is settled first: castle answers every y of a mass column, so the feature search
        // below is skipped for it.
        c.mass = inMass(lx, lz);
        c.roof = c.mass ? massRoof(lx, lz) : 0;

        // ground always runs, and in the story layout storyGround then overrides the top and
        // finish for the western features.
        ground(c, lx, lz);
        if (story && lx < 0) storyGround(c, lx, lz);
        if (!c.mass) {
            // Features are jittered within their cells, so the 3 by 3 block of neighbouring cells
            // is searched; the +3 and +4 padding covers the ragged edge that column adds to the
            // radius.
            int pcx = Math.floorDiv(lx, 26), pcz = Math.floorDiv(lz, 26);
            for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
                Column p = pillar(pcx + i, pcz + j, story);
                if (p != null && near(lx, lz, p.x, p.z, p.r + 3)) c.cols.add(p);
            }
            int scx = Math.floorDiv(lx, 44), scz = Math.floorDiv(lz, 44);
            for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
                Column s = spire(scx + i, scz + j, story);
                if (s != null && near(lx, lz, s.x, s.z, s.r + 4)) c.cols.add(s);
            }
            int hcx = Math.floorDiv(lx, 18), hcz = Math.floorDiv(lz, 18);
            List<Shard> all = new ArrayList<>();
            for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++)
                shards(hcx + i, hcz + j, all, story);
            // A shard is kept only when this column lies in its x-z bounding box from origin to
            // tip, padded by the shard radius plus one.
            for (Shard s : all) {
                double ex = s.x0 + s.dx * s.len, ez = s.z0 + s.dz * s.len;
                double mx = Math.min(s.x0, ex) - s.r - 1, Mx = Math.max(s.x0, ex) + s.r + 1;
                double mz = Math.min(s.z0, ez) - s.r - 1, Mz = Math.max(s.z0, ez) + s.r + 1;
                if (lx >= mx && lx <= Mx && lz >= mz && lz <= Mz) c.shards.add(s);
            }
        }
        return c;
    }

    /**
     * Order matters. The chasm wins outright. The skirt sets a flat top but lets the checks below
     * override it. Then come the crevasse, lake, lake shore and landing pad, each setting the top
     * to its own height.
     */
    private static void storyGround(Col c, int lx, int lz) {
        if (inChasm(lx, lz)) { c.chasm = true; c.top = DEEP - 1; return; }
        double lip = chasmLip(lx, lz);
        // Skirt: up to 9 blocks outside either chasm edge, between the crevasse end and 20 blocks
        // past the east edge. at gives these columns layered cliff walls below G - 8, with snow on
        // the last 1.5 blocks of the lip.
        if (lip > 0 && lip < 9 && lx > CREV_X1 && lx < CH_X1 + 20) {
            c.skirt = true;
            c.crack = false;
            c.top = G - 1;
            if (lip < 1.5) c.finish = SNOW;
        }
        if (inCrevasse(lx, lz)) {
            c.crevasse = true;
            c.top = CREV_FLOOR;
            c.finish = BLUE;
            return;
        }
        if (onLake(lx, lz)) {
            c.lake = true;
            c.top = G - 1;
            c.crack = false;
            c.finish = lakeFinish(lx, lz);
            return;
        }
        // Shore ring of flat snow, reaching up to 7 blocks past LAKE_R from the centre.
        if (lakeD(lx, lz) < LAKE_R + 7) {
            c.top = G - 1;
            c.finish = SNOW;
            return;
        }
        if (near(lx, lz, S_LAND, 0, 10)) {
            c.top = G - 1;
            c.crack = false;
            c.finish = (lx + lz) % 3 == 0 ? SNOW : PACKED;
        }
    }

    /**
     * Sets the plain's surface from Voronoi-style slabs on an 8-block grid. Each cell has one
     * jittered point, and the nearest point picks the slab and its hashes. edge is half the gap
     * between the nearest and second-nearest distances, which approximates the distance to the
     * slab border.
     */
    private static void ground(Col c, int lx, int lz) {
        int cell = 8;
        long gx = Math.floorDiv(lx, cell), gz = Math.floorDiv(lz, cell);
        double best = 1e9, second = 1e9;
        long px = gx, pz = gz;
        double bx = 0, bz = 0;
        for (long i = gx - 1; i <= gx + 1; i++) for (long j = gz - 1; j <= gz + 1; j++) {
            double ox = i * cell + hash(i, j, 401L) * cell;
            double oz = j * cell + hash(i, j, 402L) * cell;
            double d = (lx + 0.5 - ox) * (lx + 0.5 - ox) + (lz + 0.5 - oz) * (lz + 0.5 - oz);
            if (d < best) { second = best; best = d; px = i; pz = j; bx = ox; bz = oz; }
            else if (d < second) second = d;
        }
        double edge = (Math.sqrt(second) - Math.sqrt(best)) * 0.5;
        double fx = lx + 0.5 - bx + cell * 0.5, fz = lz + 0.5 - bz + cell * 0.5;
        double id = hash(px, pz, 403L);
        // Distance off the route; east of the gate the route is taken at lz = 0, as in spire.
        double side = Math.abs(lz - routeZ(Math.min(lx, CASTLE_X0 - 8)));
        // Slabs lift 0, 1 or 2 blocks by their hash; within 8 of the route a would-be 2 is held to
        // 1 so the path stays low.
        int lift = id < 0.35 ? 0 : (id < 0.7 ? 1 : (side < 8 ? 1 : 2));
        double tilt = hash(px, pz, 404L);
        // A quarter of slabs get one extra step on their far side, away from the route. fx and fz
        // are offsets from the slab point plus half a cell, so slope > 4.4 means more than 0.4
        // blocks east of the point, or toward +z.
        if (tilt > 0.75) {
            double slope = tilt > 0.875 ? fx : fz;
            if (slope > cell * 0.55 && side > 6) lift += 1;
        }
        // Heave is 0 within 40 blocks of the route and reaches full strength at 100; at full
        // strength with fbm 0.5 it is round(2.5) = 3.
        double far = clamp((side - 40) / 60.0);
        int heave = (int) Math.round(far
            * (RealmNoise.fbm(lx, lz, 48, 3, 405L) * 9.0 - 2.0));

        // A crack lines each slab border narrower than 0.55, sinks one block and is finished BLUE.
        // The spawn stays uncracked within 9 and unlifted within 10.
        c.crack = edge < 0.55 && side > 3 && !near(lx, lz, 0, 0, 9);
        if (near(lx, lz, 0, 0, 10)) lift = 0;
        c.top = G - 1 + lift + heave - (c.crack ? 1 : 0);
        double f = hash(px, pz, 406L);
        c.finish = c.crack ? BLUE
            : (f < 0.24 ? SNOW : (f < 0.72 ? PACKED : (f < 0.88 ? ICE : BLUE)));
    }

    /**
     * Castle mass footprint. The front sits near CASTLE_X0 with noise, 6 blocks further west
     * beyond |lz| 30, and the east end is MASS_X1 plus jag. West of CAVE_X the mass is a band of
     * half-width MASS_Z + jag; east of it, a disc of radius 66 + jag around the cave centre.
     */
    static boolean inMass(int lx, int lz) {
        double jag = (RealmNoise.value(lx, lz, 9, 501L) - 0.5) * 8.0;
        double front = CASTLE_X0 + (RealmNoise.value(0, lz, 13, 502L) - 0.5) * 4.0;
        if (lx < front - (Math.abs(lz) > 30 ? 6 : 0)) return false;
        if (lx > MASS_X1 + jag) return false;
        if (lx > CAVE_X) {
            double d = Math.hypot(lx - CAVE_X, lz);
            return d < 44 + jag + 22;
        }
        return Math.abs(lz) <= MASS_Z + jag;
    }

    /**
     * Top of the mass is 110 plus fbm scaled by 14, plus pinnacles. On a 5-block grid, 28% of
     * cells carry a cone of radius 2.8 and height 10 to 44 at the cell centre. Near the front
     * wall, crenels up to 10 high are added on 2 by 2 patches.
     */
    static int massRoof(int lx, int lz) {
        double base = 110 + RealmNoise.fbm(lx, lz, 30, 2, 503L) * 14.0;
        long sx = Math.floorDiv(lx, 5), sz = Math.floorDiv(lz, 5);
        double s = hash(sx, sz, 504L);
        double extra = 0;
        if (s < 0.28) {
            double cx = sx * 5 + 2.5, cz = sz * 5 + 2.5;
            double d = Math.hypot(lx - cx, lz - cz);
            extra = Math.max(0, 1.0 - d / 2.8) * (10 + hash(sx, sz, 505L) * 34);
        }
        if (lx < WALL_X1 + 2) extra = Math.max(extra, hash(lx >> 1, lz >> 1, 506L) * 10);
        double dc = Math.hypot(lx - CAVE_X, lz);
        // Over the cave the roof is at least 120 at the rim and falls 2 per block out to CAVE_R +
        // 8. This keeps rock above the dome, whose crown is G - 1 + 38 = 117.
        if (dc < CAVE_R + 8) base = Math.max(base, 120 - Math.max(0, dc - CAVE_R) * 2.0);
        return (int) (base + extra);
    }

    static double caveD(int lx, int lz) {
        return Math.hypot(lx - CAVE_X, lz);
    }

    /**
     * Half-ellipse of radius 37 and height 38. Example: d = 0 gives 38; at the rim, d = CAVE_R =
     * 34 gives k ≈ 0.156, so the dome is about 15 high.
     */
    static double dome(double d) {
        double k = 1.0 - (d / 37.0) * (d / 37.0);
        return k <= 0 ? 0 : 38.0 * Math.sqrt(k);
    }

    /**
     * Within the alcove half-width of any alcove centre.
     */
    static boolean alcoveMouth(int lx) {
        for (int s : ALCOVES) if (Math.abs(lx - s) <= 4) return true;
        return false;
    }

    /**
     * Ice columns along each hall wall, with depth 0 at |lz| = HALL_W and up to 3 inward.
     * Neighbouring x pairs share a hash, and the sign of lz keeps the two walls apart. Height is
     * (4 - depth) * 4.5 plus up to 9, so 18 to 26 at the wall. The innermost row drops out where
     * the hash is below 0.5, because the 99 makes the height negative.
     */
    private static int hallColumn(int lx, int lz, int y) {
        int a = Math.abs(lz);
        int depth = HALL_W - a;
        if (depth < 0 || depth > 3) return -1;
        long cx = Math.floorDiv(lx, 2);
        double h = hash(cx, (lz < 0 ? -1 : 1) * (depth + 1), 601L);
        int height = (int) ((4 - depth) * 4.5 + h * 9.0)
            - (depth == 3 && h < 0.5 ? 99 : 0);
        return y <= G - 1 + height ? ICE : -1;
    }

    /**
     * Only mass columns get a code here, and for them a code is always returned, since carve
     * either gives one or falls through to the solid fill.
     */
    static int castle(Col c, int lx, int y, int lz) {
        if (!c.mass) return -1;
        // Foundation below the floor layer: BLACKSTONE from G - 4 to G - 2 and DEEPSLATE
        // underneath.
        if (y < G - 1) return y < G - 4 ? DEEPSLATE : BLACKSTONE;

        double dc = caveD(lx, lz);
        // Near the cave, and within 9 of the axis east of the hall, the fill uses the icy palette.
        boolean iceZone = dc < CAVE_R + 9 || (lx >= HALL_X1 && Math.abs(lz) <= 9);

        // Carving comes before the roof test, so carved shafts and the cave hole stay open above
        // the roof line.
        int carved = carve(c, lx, y, lz, dc);
        if (carved >= 0) return carved;

        if (y > c.roof) return AIR;

        // Mixes all three coordinates into one key, so each block gets its own draw.
        long h = lx * 341873128712L ^ y * 132897987541L ^ lz * 913L;
        double r = hash(h, y, 607L);
        if (iceZone) {
            if (r < 0.018) return GLOW;
            return r < 0.35 ? PACKED : r < 0.62 ? BLUE : r < 0.82 ? ICE : PACKED;
        }
        // Dark fill: 1% GLOW, 0.6% FROGLIGHT and about 7% prismarine of two kinds. The rest is
        // BASALT, or a BLACKSTONE and SMOOTH_BASALT mix, chosen per 2 by 2 column.
        if (r < 0.010) return GLOW;
        if (r < 0.016) return FROGLIGHT;
        if (r < 0.060) return DARK_PRISMARINE;
        if (r < 0.085) return PRISMARINE;
        long col = hash(lx >> 1, lz >> 1, 608L) < 0.5 ? 0 : 1;
        return col == 0 ? BASALT : (hash(lx, lz, 609L) < 0.5 ? BLACKSTONE : SMOOTH_BASALT);
    }

    /**
     * Returns the carved code for a mass block, or -1 to leave it to the solid fill. Areas are
     * tested by x in order: gate, hall, tunnel, cave, side tunnels. The gate vault drops by lz²/9
     * in integer steps, so at lz = 6 its top is G + 11, over a POLISHED floor.
     */
    private static int carve(Col c, int lx, int y, int lz, double dc) {
        int a = Math.abs(lz);

        // gate passage through the front wall
        if (lx < HALL_X1 - 80 && a <= GATE_W && y >= G && y <= G + GATE_H - lz * lz / 9)
            return AIR;
        if (lx < HALL_X1 - 80 && a <= GATE_W && y == G - 1) return POLISHED;

        // great hall with its side alcoves
        if (lx >= HALL_X1 - 80 && lx <= HALL_X1) {
            // The hall ceiling is 107 to 109 per 2 by 2 tile, and 16% of tiles hang 2 to 10 blocks
            // lower.
            int ceil = 107 + (int) (hash(lx >> 1, lz >> 1, 610L) * 3);
            double hang = hash(lx >> 1, lz >> 1, 611L);
            if (hang < 0.16) ceil -= 2 + (int) (hash(lx >> 1, lz >> 1, 612L) * 9);
            boolean shaft = false;
            // A 3 by 3 shaft, 11 blocks west of each alcove centre on the hall axis, is air at
            // every y from G up.
            for (int s : ALCOVES) if (Math.abs(lx - (s - 11)) <= 1 && a <= 1) shaft = true;
            if (a <= HALL_W) {
                if (y == G - 1) {
                    // Floor: a POLISHED centre strip five wide, and TILES elsewhere with
                    // CYAN_GLASS where lx + lz is a multiple of 7.
                    return a <= 2 ? POLISHED : ((lx + lz) % 7 == 0 ? CYAN_GLASS : TILES);
                }
                if (y >= G && (y <= ceil || shaft)) {
                    // Returning -1 leaves a hall column as solid fill; at an alcove mouth only the
                    // part above the alcove height remains.
                    if (hallColumn(lx, lz, y) > 0 && (!alcoveMouth(lx) || y > G + ALCOVE_H)) {
                        return -1;
                    }
                    return AIR;
                }
            }
            // Alcoves reach 12 blocks past the hall wall, and their ceiling drops one block per
            // block beyond 8 deep, so at the back it is G + 7.
            for (int s : ALCOVES) {
                if (Math.abs(lx - s) <= ALCOVE_W && a > HALL_W && a <= HALL_W + ALCOVE_D
                    && y >= G && y <= G + ALCOVE_H - Math.max(0, a - HALL_W - 8)) {
                    return AIR;
                }
                if (Math.abs(lx - s) <= ALCOVE_W && a > HALL_W && a <= HALL_W + ALCOVE_D
                    && y == G - 1) return TILES;
            }
            // Anything else in the hall's x range is solid, and the tunnel and cave tests are
            // never reached from it.
            return -1;
        }

        // tunnel from the hall into the cave
        if (lx > HALL_X1 && dc > CAVE_R - 1 && a <= 5 && lx <= CAVE_X) {
            // Tunnel vault: G + 9 on the axis and G + 5 at |lz| = 5, from the integer lz²/6.
            if (y >= G && y <= G + 9 - lz * lz / 6) return AIR;
            if (y == G - 1) return PACKED;
            return -1;
        }

        // domed cave with the casket on its pedestal at the centre
        if (dc <= CAVE_R) {
            if (y == G - 1) return caveFloor(lx, lz, dc);
            if (y >= G) {
                int px = lx - CAVE_X, pz = lz;
                if (Math.abs(px) <= 2 && Math.abs(pz) <= 2 && y == G) return POLISHED;
                if (Math.abs(px) <= 1 && Math.abs(pz) <= 1 && y == G + 1) return PEDESTAL;
                if (px == 0 && pz == 0 && y == G + 2) return CASKET;

                // A snow bank two high covers the outer 6 blocks of the cave floor but is left out
                // at tunnel mouths so they stay open.
                if (dc >= CAVE_R - 6 && y <= G + 1 && !tunnelMouth(lx, lz)) {
                    return y == G + 1 ? SNOW : PACKED;
                }

                double ceil = G - 1 + dome(dc);
                // Inside the hole the cave is open at any height. In a ring 6 wide outside the
                // hole, 35% of columns grow icicles reaching up to about 6 blocks below the dome
                // surface.
                if (dc <= CAVE_HOLE || y <= ceil) {
                    if (dc > CAVE_HOLE && dc < CAVE_HOLE + 6
                        && y > ceil - 1 - hash(lx, lz, 613L) * 5 && hash(lx, lz, 614L) < 0.35)
                        return ICE;
                    return AIR;
                }
                return -1;
            }
            return -1;
        }

        // side tunnels radiating out of the cave
        for (int deg : SIDE_TUNNELS) {
            // Each tunnel is tested in a frame rotated to its heading: along is the distance from
            // the cave centre along the heading, and across is the offset from its axis. Each
            // tunnel runs from 32 to 56 from the centre and is G + 7 high on the axis and G + 4 at
            // the sides.
            double t = Math.toRadians(deg);
            double ux = Math.cos(t), uz = Math.sin(t);
            double along = (lx - CAVE_X) * ux + lz * uz;
            double across = -(lx - CAVE_X) * uz + lz * ux;
            if (along > CAVE_R - 2 && along < CAVE_R + 22 && Math.abs(across) <= 3) {
                if (y >= G && y <= G + 7 - (int) (across * across / 3.0)) return AIR;
                if (y == G - 1) return PACKED;
            }
        }
        return -1;
    }

    /**
     * Columns where the cave's rim bank is left out: the west tunnel approach, and a band 4 wide
     * along each side tunnel heading.
     */
    private static boolean tunnelMouth(int lx, int lz) {
        if (lx < CAVE_X && Math.abs(lz) <= 5) return true;
        for (int deg : SIDE_TUNNELS) {
            double t = Math.toRadians(deg);
            double ux = Math.cos(t), uz = Math.sin(t);
            double along = (lx - CAVE_X) * ux + lz * uz;
            double across = -(lx - CAVE_X) * uz + lz * ux;
            if (along > 0 && Math.abs(across) <= 4) return true;
        }
        return false;
    }

    /**
     * Cave floor rings from the centre outward: blue rings near radii 8 and 11; calcite between
     * them, cut by 16 blue spokes and blue mid-sector marks inside radius 9.8; ice or packed ice
     * elsewhere. Example: CAVE_HOLE - 3.5 = 8.5 and CAVE_R - 23 = 11 bound the calcite band.
     */
    private static int caveFloor(int lx, int lz, double dc) {
        if ((dc >= CAVE_HOLE - 4.5 && dc < CAVE_HOLE - 3.5)
            || (dc >= CAVE_R - 23 && dc < CAVE_R - 22.3)) return BLUE;
        if (dc >= CAVE_HOLE - 3.5 && dc < CAVE_R - 23) {
            double ang = Math.atan2(lz, lx - CAVE_X);
            double k = ((ang / (2 * Math.PI) * 16.0) + 16.0) % 1.0;
            if (k < 0.18 || (k > 0.45 && k < 0.55 && dc < CAVE_R - 24.2)) return BLUE;
            return CALCITE;
        }
        return hash(lx, lz, 615L) < 0.3 ? ICE : PACKED;
    }

    /**
     * Ring arches over the route, centred on routeZ at each arch x and at y G - 6 so the feet are
     * buried. y is stretched by 1.15, so each ring is lower than it is wide. The dx test keeps
     * slabs within 3 of the arch x, because at dx = 4, half + 1 is only 3.4. Inner radius about 19
     * and outer about 24.5 are jittered per block, and the outer 1.2 blocks use their own mix.
     */
    private static int arch(int lx, int y, int lz) {
        for (int i = 0; i < ARCHES.length; i++) {
            int ax = ARCHES[i];
            double dx = lx - ax;
            if (Math.abs(dx) > 4) continue;
            double cz = routeZ(ax);
            double half = 3.2 - Math.abs(dx) * 0.2;
            double rz = lz - cz, ry = y - (G - 6);
            if (ry < 0) continue;
            double r = Math.hypot(rz, ry * 1.15);
            double rIn = 19.0 + (hash(lx, y, 701L) - 0.5) * 1.6;
            double rOut = 24.5 + (hash(lz, y, 702L) - 0.5) * 2.0;
            if (r < rIn || r > rOut || Math.abs(dx) > half + 1) continue;
            // The middle arch has a gap across its crown, and the three chunks below lie on the
            // ground beside it as spheres flattened in y by sqrt(1.6).
            if (i == 1 && rz > -4 && rz < 5 && ry > 12) continue;
            double h = hash(lx * 31 + y, lz, 703L);
            return r > rOut - 1.2 ? (h < 0.5 ? ICE : PACKED)
                : (h < 0.15 ? BLUE : h < 0.6 ? PACKED : ICE);
        }

        if (lx >= ARCHES[1] - 6 && lx <= ARCHES[1] + 8) {
            double cz = routeZ(ARCHES[1]);
            double[][] chunks = {
                {ARCHES[1] + 4, cz + 7, 2.6}, {ARCHES[1] - 3, cz - 9, 2.2},
                {ARCHES[1] + 6, cz - 4, 1.6}
            };
            for (double[] ch : chunks) {
                double d = Math.sqrt((lx - ch[0]) * (lx - ch[0]) + (lz - ch[1]) * (lz - ch[1])
                    + (y - (G - 1)) * (y - (G - 1)) * 1.6);
                if (d < ch[2] && y >= G) return hash(lx, y + lz, 704L) < 0.5 ? PACKED : ICE;
            }
        }
        return -1;
    }

    /**
     * Story layout, with the western approach.
     */
    public static int at(int lx, int y, int lz) {
        return at(lx, y, lz, true);
    }

    /**
     * Base layout, without the western approach.
     */
    public static int base(int lx, int y, int lz) {
        return at(lx, y, lz, false);
    }

    /**
     * Story queries start at DEEP and base queries at FLOOR. After storyAt, anything below FLOOR
     * is air, so story terrain under FLOOR comes only from storyAt. An AIR from castle still
     * becomes BARRIER on the play-area walls.
     */
    static int at(int lx, int y, int lz, boolean story) {
        if (y < (story ? DEEP : FLOOR) || y > TOP) return AIR;
        Col c = col(lx, lz, story);
        if (c.out) return AIR;
        if (story) {
            int s = storyAt(c, lx, y, lz);
            if (s >= 0) return s;
        }
        if (y < FLOOR) return AIR;

        int k = castle(c, lx, y, lz);
        if (k >= 0) return k == AIR && barrier(lx, y, lz, story) ? BARRIER : k;

        if (y <= c.top) {
            // Surface block: the spawn mark at the origin uses SMOOTH_BASALT, as does the landing
            // mark in the story layout; elsewhere the surface takes the column's finish. Below the
            // surface the fill is PACKED, and BLUE under G - 5.
            if (y == c.top) return arrivalMark(lx, lz) || (story && landingMark(lx, lz))
                ? SMOOTH_BASALT : c.finish;
            return y < G - 5 ? BLUE : (y == c.top - 1 && c.finish == SNOW ? PACKED : PACKED);
        }

        // Above ground the order is arches, then columns, then shards in list order; where they
        // overlap, the first hit wins.
        int ar = arch(lx, y, lz);
        if (ar >= 0) return ar;

        for (Column col : c.cols) {
            int v = column(col, lx, y, lz);
            if (v >= 0) return v;
        }

        for (Shard s : c.shards) {
            int v = shard(s, lx, y, lz);
            if (v >= 0) return v;
        }
        return barrier(lx, y, lz, story) ? BARRIER : AIR;
    }

    /**
     * Story-only answers; -1 defers to the shared layers. Chasm columns hold only the bridge, with
     * open air down to DEEP. Skirt columns give layered walls below G - 8. Crevasse and lake
     * columns replace the top layers with their floors or water, and in mass columns the throne is
     * checked before castle.
     */
    private static int storyAt(Col c, int lx, int y, int lz) {
        if (c.chasm) {
            int b = bridgeCode(lx, y, lz);
            return b >= 0 ? b : (barrier(lx, y, lz, true) && y >= G - 3 ? BARRIER : AIR);
        }
        if (c.skirt && y < G - 8) return wall(lx, y, lz);
        if (c.crevasse && y <= G + 1 && y >= G - 8) {
            if (y <= c.top) return y == c.top
                ? (hash(lx, lz, 812L) < 0.3 ? SNOW : BLUE) : PACKED;
            return AIR;
        }
        // Lake section: ice surface at G - 1, water from G - 5 to G - 2, and a blue bed from G - 8
        // to G - 6.
        if (c.lake && y >= G - 8 && y <= G - 1) {
            if (y == G - 1) return c.finish;
            return y >= G - 5 ? WATER : BLUE;
        }
        if (c.mass && y >= G && y <= G + 16) {
            int t = throne(lx, y, lz);
            if (t >= 0) return t;
        }
        return -1;
    }

    /**
     * Cliff strata: 4-block bands, shifted by noise, cycle through 5 palettes. Blocks above G - 14
     * are packed or blue ice, and rare GLOW appears only below that.
     */
    private static int wall(int lx, int y, int lz) {
        double h = hash(lx * 13L + y, lz, 831L);
        if (h < 0.012 && y < G - 14) return GLOW;
        int band = (y + (int) (RealmNoise.value(lx, lz, 6, 832L) * 5)) / 4;
        if (y > G - 14) return h < 0.55 ? PACKED : BLUE;
        return switch (Math.floorMod(band, 5)) {
            case 0 -> BLUE;
            case 1 -> h < 0.5 ? DEEPSLATE : TUFF;
            case 2 -> PACKED;
            case 3 -> h < 0.6 ? BLACKSTONE : DEEPSLATE;
            default -> h < 0.5 ? BLUE : PACKED;
        };
    }

    /**
     * Throne built from THRONE_X eastward over d 0 to 8 and |lz| up to 6, facing the cave centre.
     * The steps narrow going up: the dais at step 0, then steps from d 2 and from d 4. The seat is
     * at d 5 to 6, with side rests at |lz| 2. The back at d 7 peaks at the centre: top = 11 + (3 -
     * a) * 2, plus 2 at a = 0, which gives 19, 15, 13 and 11 for a = 0 to 3. A BLACKSTONE slab
     * stands behind it.
     */
    private static int throne(int lx, int y, int lz) {
        int a = Math.abs(lz), d = lx - THRONE_X;
        if (d < 0 || d > 8 || a > 6 || caveD(lx, lz) > CAVE_R - 1) return -1;
        int step = y - G;
        if (step == 0 && a <= 6) return a == 6 || d == 0 ? TILES : POLISHED;
        if (step == 1 && d >= 2 && a <= 5) return d == 2 ? TILES : POLISHED;
        if (step == 2 && d >= 4 && a <= 4) return d == 4 ? TILES : POLISHED;
        if (step == 3 && d >= 5 && d <= 6 && a <= 1) return BLUE;
        if (step == 4 && d >= 5 && d <= 6 && a == 2) return PACKED;
        if (d == 7 && a <= 3 && step >= 3) {
            int top = 11 + (3 - a) * 2 + (a == 0 ? 2 : 0);
            if (step <= top) return step > top - 2 ? ICE
                : (a == 3 || a == 1 ? BASALT : (a == 0 && step >= 8 && step <= 9 ? GLOW : BLUE));
        }
        if (d == 8 && a <= 3 && step >= 3 && step <= 11) return BLACKSTONE;
        return -1;
    }

    static boolean barrier(int lx, int y, int lz) {
        return barrier(lx, y, lz, false);
    }

    /**
     * Walls one block thick stand one block outside the play rectangle, on both x ends and both z
     * sides, from G - 3 to WALL_TOP. The story layout moves the west wall to S_PLAY_X0 - 1.
     */
    static boolean barrier(int lx, int y, int lz, boolean story) {
        if (y < G - 3 || y > WALL_TOP) return false;
        int x0 = story ? S_PLAY_X0 : PLAY_X0;
        boolean xWall = (lx == x0 - 1 || lx == PLAY_X1 + 1) && Math.abs(lz) <= PLAY_Z + 1;
        boolean zWall = Math.abs(lz) == PLAY_Z + 1 && lx >= x0 - 1 && lx <= PLAY_X1 + 1;
        return xWall || zWall;
    }

    /**
     * Arrival mark re-centred on the landing; the 9-block box only skips the trigonometry for far
     * columns.
     */
    static boolean landingMark(int lx, int lz) {
        return Math.abs(lx - S_LAND) < 9 && Math.abs(lz) < 9 && arrivalMark(lx - S_LAND, lz);
    }

    /**
     * Mark centred at the origin: a solid ring from 6.4 to 7.6; a band from 4.6 to 6.4 with 24
     * radial ticks and a thin ring at 5.3 to 5.7; a ring from 3.6 to 4.4; and a centre dot under
     * 1.2.
     */
    static boolean arrivalMark(int lx, int lz) {
        double d = Math.hypot(lx, lz);
        if (d > 7.6) return false;
        if (d >= 6.4) return true;
        double ang = Math.atan2(lz, lx);
        double k = ((ang / (2 * Math.PI) * 24.0) + 24.0) % 1.0;
        if (d >= 4.6 && d < 6.4) return k < 0.22 || (d > 5.3 && d < 5.7);
        if (d >= 3.6 && d < 4.4) return true;
        return d < 1.2;
    }

    /**
     * Distance test against a tapering, ragged cylinder. Ice pillars shrink linearly to 55% at the
     * top, and spires follow 1 - 0.85 t^0.8 down to 15%. rag varies by angular sector (ang * 4,
     * truncated) and by 3-block bands. In the top fifth, half the sectors are cut to 60%, which
     * makes a jagged crown. Ice pillars have a BLUE core inside 40% of the radius, and spires get
     * patchy snow on the outer block above rel 2.
     */
    private static int column(Column c, int lx, int y, int lz) {
        int rel = y - c.base;
        if (rel < 0 || rel > c.height) return -1;
        double t = rel / (double) c.height;
        double ang = Math.atan2(lz - c.z, lx - c.x);
        double rag = (hash((long) (ang * 4 + 8), rel / 3, c.seed) - 0.5) * (c.ice ? 0.9 : 1.6);
        double r = c.r * (c.ice ? (1.0 - 0.45 * t) : (1.0 - 0.85 * Math.pow(t, 0.8))) + rag;
        if (t > 0.8 && hash((long) (ang * 2 + 4), 0, c.seed + 9) < 0.5) r *= 0.6;
        double d = Math.hypot(lx - c.x, lz - c.z);
        if (d > r) return -1;
        double h = hash(lx * 7L + y, lz, c.seed);
        if (c.ice) {
            if (d < r * 0.4) return BLUE;
            return h < 0.4 ? ICE : PACKED;
        } else {
            if (d > r - 1 && h < 0.25 && rel > 2) return SNOW;
            return h < 0.4 ? BLACKSTONE : (h < 0.7 ? BASALT : (h < 0.9 ? DEEPSLATE : TUFF));
        }
    }

    /**
     * The block centre is projected onto the shard axis. t, the distance along the axis, must lie
     * between 0 and len, which gives flat ends. d is the distance from the axis and must stay
     * within a radius that narrows to 25% at the tip. A glow core sits between 20% and 45% of the
     * length.
     */
    private static int shard(Shard s, int lx, int y, int lz) {
        double px = lx + 0.5 - s.x0, py = y + 0.5 - s.y0, pz = lz + 0.5 - s.z0;
        double t = px * s.dx + py * s.dy + pz * s.dz;
        if (t < 0 || t > s.len) return -1;
        double qx = px - s.dx * t, qy = py - s.dy * t, qz = pz - s.dz * t;
        double r = s.r * (1.0 - 0.75 * t / s.len);
        double d = Math.sqrt(qx * qx + qy * qy + qz * qz);
        if (d > r) return -1;
        if (s.glow && t > s.len * 0.2 && t < s.len * 0.45 && d < 0.6) return GLOW;
        return d < r * 0.45 ? BLUE : CRYSTAL;
    }

    /**
     * Standing height in the story layout. Mass columns return G, the castle floor level. Chasm
     * columns return the deck plus one within BRIDGE_W of the axis, and DEEP otherwise. Other
     * columns are scanned up to 39 blocks above the surface for the first three-block air gap, so
     * a pillar over the column pushes the result above its top; with no gap the result is top + 1.
     */
    public static int feet(int lx, int lz) {
        Col c = col(lx, lz, true);
        if (c.mass) return G;
        if (c.chasm) return Math.abs(lz) <= BRIDGE_W ? deckTop(lx) + 1 : DEEP;
        int top = c.top;
        for (int y = top + 1; y < top + 40; y++) {
            if (at(lx, y, lz) == AIR && at(lx, y + 1, lz) == AIR && at(lx, y + 2, lz) == AIR) return y;
        }
        return top + 1;
    }

    /**
     * A column is open when its standing height is at most G + 3 and four blocks of air stand from
     * there up, one more than feet requires.
     */
    public static boolean open(int lx, int lz) {
        int f = feet(lx, lz);
        return f <= G + 3 && at(lx, f, lz) == AIR && at(lx, f + 1, lz) == AIR
            && at(lx, f + 2, lz) == AIR && at(lx, f + 3, lz) == AIR;
    }
}
