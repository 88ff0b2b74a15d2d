/*
 * Pours a tiered sixteen-sided citadel centred on x 5376, z -5936 into 16 × 16 column buffers, one
 * column at a time, and lists coarse solids and people for the same place. Citadel.build turns
 * each column into offsets u and v from the centre and calls the section routines in a fixed
 * order: mountain, portal, hall, levels, legs, the stair down, holding cells, deep works and lab.
 * Later routines overwrite or carve through earlier blocks, while legs, the gatehouse and the
 * upper glazing first read the buffer and only touch free or only solid cells. Heights are
 * absolute y with the base at 68; poly and profile turn a column's position into its tier height.
 * The floors 71, 119, 151, 183 and 215 and the deep floors 55, -41, -105 and -153 sit on
 * switchback landings spaced 16 blocks apart, which link them. Story objects appear only when
 * STORY_HERE holds.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.quantum.story.BeyondSite;

import java.util.Arrays;
import java.util.List;

/**
 * The citadel: a tiered sixteen-sided mountain centred on (5376, -5936), with
 * its gate and nave, the domed hall, the stacked inner levels, four diagonal
 * legs and the deep works below - poured by {@link Citadel}.
 */
final class ChronoCitadel {

    /**
     * Evaluated once when the class loads: true only when the two device arrays are equal element
     * by element. It gates the helmet in the hall, the lab coat with its blood and scorch, and the
     * signal device in the lab.
     */
    static final boolean STORY_HERE = Arrays.equals(BeyondSite.device(), ChronopolisSite.device());

    private ChronoCitadel() {}

    /** outer polygon radius of each tier */
    static final int[] TIER_R = {168, 138, 110, 84, 60, 40, 24, 12};
    /** height of each tier's top above the base */
    static final int[] TIER_T = {22, 50, 80, 108, 134, 156, 174, 186};
    /** horizontal run of each tier's slope */
    static final int[] TIER_RUN = {14, 14, 13, 12, 10, 8, 6, 4};
    /**
     * TIER_R, TIER_T and TIER_RUN are indexed together by tier, outermost first, so they must stay
     * the same length; profile, mountain and skin all walk them with the same k.
     */
    static final int SIDES = 16;
    /**
     * With sixteen sides one facet spans 22.5 degrees.
     */
    static final double SEG = 2 * Math.PI / SIDES; // angle of one facet
    /**
     * The gatehouse box spans |u| ≤ 22 and v from 148 to 176, with v 176 as its outer face.
     */
    static final int GATE_HALF = 22;
    static final int GATE_V0 = 148, GATE_V1 = 176;
    /**
     * Top row of the gatehouse, 46 blocks above the base at 68.
     */
    static final int GATE_TOP = 114;

    /** the enclosing regular polygon: rp of the facet the column faces */
    static double poly(double u, double v) {
        // Both r and a are measured from the centre in column units; callers pass u + 0.5 and v +
        // 0.5 so the block's middle is used.
        double r = Math.sqrt(u * u + v * v), a = Math.atan2(v, u);
        // d is the angle to the nearest multiple of SEG, so it always lies between -SEG/2 and
        // SEG/2.
        double d = a - Math.round(a / SEG) * SEG;
        // Dividing by cos(SEG/2) gives the circumradius of the 16-gon whose edge passes through
        // the point. At a = 0 a point at r 98.08 gives rp ≈ 100, while at a = SEG/2 rp equals r,
        // so comparing rp with a radius tests a polygon rather than a circle.
        return r * Math.cos(d) / Math.cos(SEG / 2);
    }

    /** surface height above the base: flat treads joined by linear slopes */
    static double profile(double rp) {
        // Outside the outermost tier the surface stays at the base, height 0.
        if (rp > TIER_R[0]) return 0;
        // k ends as the innermost tier whose radius still reaches rp.
        int k = 0;
        while (k + 1 < TIER_R.length && rp <= TIER_R[k + 1]) k++;
        // The tier rises from the previous tier's top, or from the base for tier 0.
        double base = k == 0 ? 0 : TIER_T[k - 1];
        // t is how far rp lies inside the tier's outer edge, as a fraction of the slope's run,
        // capped at 1 on the flat tread.
        double t = Math.min(1, (TIER_R[k] - rp) / (double) TIER_RUN[k]);
        // Example: rp 100 gives k 2, base 50 and t = 10/13, so the height is about 73.1; rp 90
        // gives t = 1 and the flat tread at 80; rp exactly 168 gives 0.
        return base + (TIER_T[k] - base) * t;
    }

    static double bladeY(double r) { return 8.0 + (176.0 - r) * 1.118421052631579; }

    /** ceiling height of the domed hall at radius r */
    static double hallCeil(double r) {
        // t reaches 1 at r 44.5 and stays there, so the ceiling flattens outside that radius.
        double t = Math.min(1.0, r / 44.5);
        // An elliptical profile: r 0 gives 113, r 22.25 about 111.1, and r 44 about 101.1, which
        // the hall wall uses for its height.
        return 99.0 + 14.0 * Math.sqrt(1.0 - t * t);
    }

    /** nave height across its width: an elliptical section */
    static int naveH(int u) {
        // Beyond |u| = 10 the square root is clamped to zero, so the height bottoms out at 8.
        double t = Math.abs(u) / 10.0;
        // Example values: u 0 gives 24, u 5 gives 22, u 8 gives 18, u 9 gives 15.
        return (int) Math.round(8 + 16 * Math.sqrt(Math.max(0, 1 - t * t)));
    }

    /**
     * The plan piece for the citadel: build pours blocks per buffer and solids lists coarse
     * shapes.
     */
    static final class Citadel extends ChronopolisPlan.Piece {

        Citadel() {
            // The bounds reach 238 blocks either side of the centre in x and z, enough for the leg
            // feet at r 236 plus their rail.
            bounds(5138, -6174, 5614, -5698);
        }

        @Override void build(ChronoBuf b) {
            // Clips the piece's bounds to the buffer's 16 × 16 window starting at b.x0, b.z0, so
            // each call writes only columns this buffer owns.
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++) {
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    // u and v are integer offsets; the z line subtracts a negative centre, so v =
                    // z + 5936.
                    int u = x - 5376, v = z - -5936;
                    // r is measured to the block's middle, so the four blocks touching the centre
                    // all have r ≈ 0.71.
                    double r = Math.sqrt((u + 0.5) * (u + 0.5) + (v + 0.5) * (v + 0.5));
                    // Call order matters: later routines overwrite earlier ones, so the portal,
                    // hall and interior carving run after mountain has filled the solid.
                    if (r <= 180.5) {
                        mountain(b, x, z, u, v, r);
                        // portal runs before levels, so the doorways levels later cuts at |u| = 10
                        // open the nave walls drawn here.
                        portal(b, x, z, u, v);
                    }
                    // The hall wall reaches r 47.2, so 48.5 covers it with margin.
                    if (r <= 48.5) hall(b, x, z, u, v, r);
                    // levels cuts east and west doorways through the hall wall drawn just before
                    // it.
                    if (r <= 180.5) levels(b, x, z, u, v, r);
                    // The routines from here down do their own range tests and return early
                    // outside them.
                    legs(b, x, z, u, v, r);
                    stair1(b, x, z, u, v);
                    holding(b, x, z, u, v);
                    deep(b, x, z, u, v, r);
                    lab(b, x, z, u, v);
                }
            }
        }

        /**
         * Adds one solid per leg and one per tier, in the same absolute heights as build: base 68
         * plus the tier or leg height.
         */
        @Override void solids(List<ChronoMega.Solid> out) {
            // the four legs, each a tapering prism from its foot up to the centre
            for (int k = 0; k < 4; k++) {
                // The diagonals π/4, 3π/4, 5π/4 and 7π/4, the same spines legs() pours along.
                double a = Math.PI / 4 + k * Math.PI / 2;
                // Each leg runs from its foot at r 234 to r 16 near the centre; legY gives about
                // 1.67 at r 234 and 184 at r 16, each lowered by half a block.
                out.add(new ChronoMega.Solid(5,
                        5376.0 + Math.cos(a) * 234.0,
                        -5936.0 + Math.sin(a) * 234.0,
                        68.0 + legY(234.0) - 0.5,
                        68.0 + legY(16.0) - 0.5,
                        7.5, 9.0,
                        5376.0 + Math.cos(a) * 16.0, -5936.0 + Math.sin(a) * 16.0,
                        0, 0x5A5148, 0x8FE6FF, 5376.0, -5936.0));
            }
            // one polygonal frustum per tier
            double rot = SEG / 2;
            // rot = SEG/2 is passed with every tier, a half-facet turn applied to each 16-sided
            // frustum.
            for (int k = 0; k < TIER_R.length; k++) {
                // Tier k spans from the previous tier's top, or from the base for tier 0, up to
                // one block below its own top.
                double y0 = 68 + (k == 0 ? 0 : TIER_T[k - 1]);
                double y1 = 68 + TIER_T[k];
                // The radii shrink from TIER_R[k] - 2 to the tread edge TIER_R[k] - TIER_RUN[k] -
                // 2. For tier 2 that means y 118 to 147 with radii 108 down to 95.
                out.add(new ChronoMega.Solid(0, 5376.0, -5936.0, y0, y1 - 1.0,
                        TIER_R[k] - 2, TIER_R[k] - TIER_RUN[k] - 2, rot, 0.0,
                        SIDES, 0x363A42, 0xFFC46A, 5376.0, -5936.0));
            }
        }
    }

    /**
     * Used by the ground-to-war stairwell: east-facing steps on the up flight, west-facing on the
     * return flight.
     */
    static final short STEP_E = CM.stairs("polished_deepslate", "east", false);
    static final short STEP_W = CM.stairs("polished_deepslate", "west", false);

    // ---- the legs: four diagonal spines rising from r 236 to r 16 ----

    static final double LEG_HALF = 8.5;
    /**
     * The leg's height is 0 at r 236 and 184 above the base at r 16, rising linearly between them.
     */
    static final int LEG_R0 = 236, LEG_R1 = 16;
    /** depth of each leg below its top surface */
    static final int LEG_DEEP = 10;

    /** leg top height above the base at distance r along its spine */
    static double legY(double r) { return 184.0 * (LEG_R0 - r) / (LEG_R0 - LEG_R1); }

    static void legs(ChronoBuf b, int x, int z, int u, int v, double r) {
        // Only the ring 16 ≤ r ≤ 237 can hold a leg.
        if (r < LEG_R1 || r > LEG_R0 + 1) return;
        // The angle is taken to the block's middle, matching r in build.
        double a = Math.atan2(v + 0.5, u + 0.5);
        // off is the angle from the nearest diagonal π/4 + kπ/2, so one test serves all four legs.
        double off = a - (Math.PI / 4 + Math.round((a - Math.PI / 4) / (Math.PI / 2)) * (Math.PI / 2));
        // Leg columns lie within 8.5 blocks of the spine; lat > 7.2 marks its outer edge blocks.
        double lat = Math.abs(Math.sin(off)) * r;   // distance from the leg's centre spine
        if (lat > LEG_HALF || Math.cos(off) < 0) return;
        // along is the distance measured along the spine rather than the raw radius, so the leg's
        // height stays level across its width.
        double along = Math.cos(off) * r;           // distance along the spine
        // Example: along 126 gives legY 92, so top = 160 and lo = 150; top is capped at 254.
        int top = Math.min(254, 68 + (int) Math.floor(legY(along)));
        // lo never goes below 69, the first block above the base; a leg only ten blocks deep
        // floats above ground near the centre.
        int lo = Math.max(69, top - LEG_DEEP);
        for (int y = lo; y <= top; y++) {
            // The buffer is read first because the leg fills only free cells.
            short cur = b.get(x, y, z);
            // Any existing block is kept, while -1 and air both count as free and are filled,
            // including air carved by earlier routines.
            if (cur != -1 && cur != CM.AIR) continue;
            boolean edge = lat > 7.2;
            // The bottom row only gets its own pattern when it sits above 69, where the leg's
            // underside is exposed.
            boolean upper = y == top, lower = y == lo && lo > 69;
            // run counts whole blocks along the spine and drives every repeating pattern below.
            int run = (int) Math.floor(along);
            // The top row gets a channel down the centre with trim every fourth block, bronze
            // edges, trim stripes at lat ≈ 4.5 and road elsewhere. The underside gets trim with
            // amber every sixth block near the centre. The sides get hashed window rows every
            // fifth y, in groups of three along the spine, and the rest is dark.
            short m = upper ? lat < 1.0 ? (Math.floorMod(run, 4) == 3 ? CM.TRIM : CM.CHANNEL)
                            : edge ? CM.BRONZE : Math.abs(lat - 4.5) < 0.6 ? CM.TRIM : CM.ROAD2
                    : lower ? (Math.floorMod(run, 6) == 0 && lat < 5.0 ? CM.AMBER : CM.TRIM)
                            : edge ? (Math.floorMod(y, 5) == 2 ? (CM.h(run / 3, y, 451L) < 0.4 ? CM.WINDOW : CM.WINDOW_DARK)
                                      : Math.floorMod(run, 9) == 0 ? CM.TRIM : CM.HULL)
                            : CM.DARK;
            b.set(x, y, z, m);
        }
        // a rail along both edges of the leg's top
        if (lat > 7.2 && top < 254 && top > 70) {
            // A rail sits on each edge above the top surface, with a rim block every 8 along the
            // spine; it is skipped at the world limit and on the lowest part of the leg.
            b.set(x, top + 1, z, Math.floorMod((int) along, 8) == 0 ? CM.RIM : CM.TRIM);
        }
    }

    // ---- the level system ----

    /** one room column: floor (a light every 7 on road floors), air, ceiling */
    static void cell(ChronoBuf b, int x, int z, int floor, int h, short floorMat, short ceilMat) {
        // A light replaces the floor only where x and z are both multiples of 7 and the floor is
        // one of the two road materials; any other floor material is kept as given.
        b.set(x, floor, z,
                Math.floorMod(x, 7) == 0 && Math.floorMod(z, 7) == 0
                        && (floorMat == CM.ROAD || floorMat == CM.ROAD2)
                        ? CM.LIGHT : floorMat);
        // h is the clear height: for floor 71 with h 13, air fills 72 to 84.
        b.column(x, z, floor + 1, floor + h, CM.AIR);
        // The ceiling sits at floor + h + 1, for example 85 in that case.
        b.set(x, floor + h + 1, z, ceilMat);
    }

    /** ceiling material on a grid: lights at the cell centres, trim on the grid lines */
    static short ceil(int u, int v, int grid) {
        // With grid 8, lu holds where u mod 8 is 4, halfway between grid lines.
        boolean lu = Math.floorMod(u, grid) == grid / 2;
        boolean lv = Math.floorMod(v, grid) == grid / 2;
        // A block is a light where lu and lv both hold, for example (4, 12). && binds before ||,
        // so amber appears only where exactly one of lu and lv holds and u + v is a multiple of 3.
        return lu && lv ? CM.LIGHT
                : !lu && !lv || Math.floorMod(u + v, 3) != 0
                ? Math.floorMod(u, grid) != 0 && Math.floorMod(v, grid) != 0 ? CM.HULL : CM.TRIM : CM.AMBER;
    }

    /**
     * A two-flight switchback stair repeating every 32 blocks from y0 to y1:
     * t runs along the stairwell (0..19), s across it (-3..3) with a central
     * lit pillar; landings at both ends, up-flight on s &lt; 0, return flight on s &gt; 0.
     */
    static void switchback(ChronoBuf b, int x, int z, int t, int s, int y0, int y1, short upA, short upB) {
        // Outside the 20 × 7 stairwell footprint nothing is drawn.
        if (t < 0 || t > 19 || Math.abs(s) > 3) return;
        // The centre line s = 0 between the landings is a solid pillar from y0 to five blocks
        // above y1, lit every fourth block.
        if (s == 0 && t >= 2 && t <= 17) {
            for (int y = y0; y <= y1 + 5; y++) b.set(x, y, z, Math.floorMod(y, 4) == 2 ? CM.LIGHT : CM.TRIM);
            return;
        }
        // Example for the ground stairwell, with y0 71 and y1 119: bases 71 and 103 give landings
        // at 71, 87, 103 and 119. The second base draws only its up flight, so the stair ends on
        // the landing at y1.
        for (int base = y0; base <= y1; base += 32) {
            if (t <= 1) {
                // The landing at the t = 0 end is a cell five high on the base floor.
                cell(b, x, z, base, 5, CM.ROAD, Math.floorMod(x + z, 3) == 0 ? CM.AMBER : CM.HULL);
            } else if (t >= 18) {
                // The far landing sits 16 above the base and is skipped if it would overshoot y1.
                if (base + 16 <= y1) {
                    cell(b, x, z, base + 16, 5, CM.ROAD, Math.floorMod(x + z, 3) == 0 ? CM.AMBER : CM.HULL);
                }
            } else if (base < y1 && (s < 0 || base + 16 < y1)) {
                // The up flight climbs one block per step, from base + 1 at t = 2 to base + 16 at
                // t = 17. The return flight climbs back the other way, from base + 17 at t = 17 to
                // base + 32 at t = 2, which is the next base.
                int y = s < 0 ? base + 1 + (t - 2) : base + 17 + (17 - t);
                // Trim under each step and five blocks of headroom, with the ceiling at y + 6.
                b.set(x, y - 1, z, CM.TRIM);
                b.set(x, y, z, s < 0 ? upA : upB);
                b.column(x, z, y + 1, y + 5, CM.AIR);
                b.set(x, y + 6, z, Math.floorMod(t, 4) == 0 ? CM.AMBER : CM.HULL);
            }
        }
    }

    static void levels(ChronoBuf b, int x, int z, int u, int v, double r) {
        double a = Math.atan2(v + 0.5, u + 0.5);
        // rp uses the block's middle, like mountain, so the outer-wall tests line up with the
        // terrain.
        double rp = poly(u + 0.5, v + 0.5);
        // The ground floor lies only outside the hall wall (r > 47.2), inside the outer wall (rp ≤
        // 146) and outside the nave's band, where v > 40 and |u| ≤ 10.
        if (r > 47.2 && rp <= 146.0 && (v <= 40 || Math.abs(u) > 10)) ground(b, x, z, u, v, r, a, rp);
        // This runs after portal drew the nave walls at |u| = 10, so it opens a five-block doorway
        // at v 53 to 57 on each side into the ground floor.
        if (Math.abs(u) == 10 && v >= 53 && v <= 57) cell(b, x, z, 71, 4, CM.GOLD, CM.LIGHT);
        // a passage cut through the northern flank
        if (v < 0 && Math.abs(u) <= 22 && rp > 144.5 && rp <= 170.0) {
            // The passage runs north from the outer wall (rp 144.5) to rp 170, past the outermost
            // tier at 168; columns at |u| 21 and 22 are its side walls, with a channel every
            // fourth block.
            if (Math.abs(u) >= 21) {
                for (int y = 69; y <= 86; y++) b.set(x, y, z, (y - 68) % 4 == 0 ? CM.CHANNEL : CM.BRONZE);
            } else {
                // Inside the passage the floor is at 71 over a dark base, with a lit channel every
                // 8 in u.
                b.column(x, z, 69, 70, CM.DARK);
                b.set(x, 71, z, Math.abs(u) % 8 == 0 ? CM.CHANNEL : CM.ROAD2);
                // Headroom 72 to 84 is cleared, cutting through the outer wall that ground drew
                // just before.
                for (int y = 72; y <= 84; y++) b.set(x, y, z, CM.AIR);
                // The roof row at 85 is restyled only where a block already stands, so no roof is
                // added where the mountain is open.
                short over = b.get(x, 85, z);
                if (over != -1 && over != CM.AIR) b.set(x, 85, z, Math.abs(u) % 4 == 0 ? CM.AMBER : CM.BRONZE);
            }
        }
        // Opens doorways east and west through the hall wall, which spans r 44 to 47.2, for |v| ≤
        // 2.
        if (Math.abs(v) <= 2 && Math.abs(u) > 43 && Math.abs(u) <= 48) cell(b, x, z, 71, 4, CM.GOLD, CM.LIGHT);
        // The level routines nest inward, each with a smaller rp limit (90, 68, 60, 37), and each
        // draws its own outer wall near that limit.
        if (rp <= 90.0) war(b, x, z, u, v, r, a);
        // the stairwell from the ground floor up to the war level
        if (u >= 52 && u <= 71 && Math.abs(v) <= 4) {
            // The long walls at |v| = 4 run from 72 to 125.
            if (Math.abs(v) == 4) {
                for (int y = 72; y <= 125; y++) {
                    // The gaps in the wall are u 52 and 53 below y 76, beside the ground landing,
                    // and u 70 and 71 at y 120 to 123, beside the war-floor landing.
                    if ((u > 53 || y > 75) && (u < 70 || y <= 119 || y > 123))
                        b.set(x, y, z, Math.floorMod(y, 8) == 4 ? CM.GLYPH : CM.GOLD);
                }
            } else {
                // t = u - 52 runs east along the well and s = v across it, so the up flight is on
                // the north half.
                switchback(b, x, z, u - 52, v, 71, 119, STEP_E, STEP_W);
            }
        }
        // rp limit 68 keeps the armoury inside tier 3's slope.
        if (rp <= 68.0) armoury(b, x, z, u, v, r, a);
        if (rp <= 60.0) chambers(b, x, z, u, v, r, a, rp);
        if (rp <= 37.0) observe(b, x, z, u, v, r, a, rp);
        // the stairwell linking the upper levels, with a door on every level
        if (u >= 11 && u <= 19 && v >= -10 && v <= 11) {
            // Wall columns frame the 9 × 22 well; the inside is u 12 to 18 and v -9 to 10.
            boolean wall = u == 11 || u == 19 || v == -10 || v == 11;
            if (wall) {
                for (int y = 120; y <= 221; y++) {
                    // rel is the height above the nearest floor below, since the upper floors 119,
                    // 151, 183 and 215 are 32 apart.
                    int rel = Math.floorMod(y - 119, 32);
                    // The doorway at u 11, v 9 to 10 spans four blocks above each floor, for
                    // example y 152 to 155 on the armoury floor 151.
                    boolean door = u == 11 && (v == 9 || v == 10) && rel >= 1 && rel <= 4;
                    // Each wall carries a glyph band six above each floor; the other blocks
                    // alternate between azure and gold.
                    if (!door) b.set(x, y, z, rel == 6 ? CM.GLYPH : Math.floorMod(v + u, 5) == 0 ? CM.AZURE : CM.GOLD);
                }
            } else {
                // t = 10 - v makes t run 0 to 19 from v 10 down to v -9, and s = u - 15 spans u 12
                // to 18. Bases 119, 151, 183 and 215 put the t = 0 landings, next to the doorways,
                // on each floor.
                switchback(b, x, z, 10 - v, u - 15, 119, 215, STEP_N, STEP_S);
            }
        }
    }

    /** ground level (floor 71): ring corridor, northern hangar, western barracks, eastern stores */
    static void ground(ChronoBuf b, int x, int z, int u, int v, double r, double a, double rp) {
        // h 13 gives the ground floor air from 72 to 84 and its ceiling at 85.
        int h = 13;
        // The ring corridor lies between the hall wall and the ring wall at r 60.
        boolean corridor = r <= 58.0;
        // north is the angle from straight north (a = -π/2, negative v); the hangar takes about
        // ±34 degrees around it.
        double north = Math.abs(CM.wrap(a + Math.PI / 2));
        boolean hangar = !corridor && north < 0.6;
        // Outside the corridor and the hangar, u < 0 is the barracks; the rest falls through to
        // the eastern stores.
        boolean west = !corridor && !hangar && u < 0;
        // The ring wall is two blocks thick at r 59 to 61, with eight doorways reaching 3 blocks
        // of arc either side of each multiple of π/4.
        boolean ringWall = Math.abs(r - 60.0) < 1.0
                && Math.abs(CM.wrap(a - Math.round(a / (Math.PI / 4)) * (Math.PI / 4))) * r > 3.0;
        // The spokes wall off the hangar sector along its ±0.6 radian edges.
        boolean spoke = !corridor && Math.abs(north - 0.6) * r < 1.0;
        // The outer wall occupies rp 144.5 to 146, the band levels allows up to.
        boolean outer = rp > 144.5;
        // Corridor columns inside r 48.2 are left to the hall wall.
        if (corridor && r <= 48.2) return;
        if (ringWall || spoke || outer) {
            // Wall columns run from 71 to 85, with glyph bands at 75 and 81 and a light row at 78.
            for (int y = 71; y <= 71 + h + 1; y++) {
                int hy = y - 71;
                b.set(x, y, z, hy == 4 || hy == 10 ? CM.GLYPH : hy == 7 ? CM.LIGHT : outer ? CM.HULL : CM.GOLD);
            }
            return;
        }
        // arc is a signed arc length in two-block units and is negative for a < 0, so every
        // pattern on it uses floorMod.
        int arc = (int) Math.floor(a * r / 2.0);
        int ir = (int) Math.floor(r);
        // The corridor has a dashed channel line at r 55; elsewhere there is trim every 8 blocks
        // of radius, and the hangar has its own road.
        short floor = corridor
                ? Math.abs(r - 55.0) < 0.6 ? ChronopolisPlan.dash(a * r) ? CM.CHANNEL : CM.TRIM : CM.ROAD
                : ir % 8 == 0 ? CM.TRIM : hangar ? CM.ROAD2 : CM.ROAD;
        cell(b, x, z, 71, h, floor, ceil(u, v, 8));
        // The corridor needs nothing beyond floor, air and ceiling.
        if (corridor) return;
        if (hangar) {
            // three bays, each with a ring frame, a pad and a marked circle
            for (int k = -1; k <= 1; k++) {
                // The bays are centred at u -34, 0 and 34, all at v -104.
                int su = k * 34;
                int sv = -104;
                double du = u - su;
                double dv = v - sv;
                // The frame stands in the thin slice |dv| ≤ 1.5, a vertical ring around y 79
                // between radii 4.6 and 6.6: hull in the middle slice, trim on its sides, with a
                // light core within 1.8.
                if (Math.abs(dv) <= 1.5) {
                    for (int y = 73; y <= 84; y++) {
                        double q = Math.hypot(du, y - 79);
                        if (q < 6.6 && q > 4.6) b.set(x, y, z, Math.abs(dv) < 0.6 ? CM.HULL : CM.TRIM);
                        else if (q < 1.8 && Math.abs(dv) < 0.6) b.set(x, y, z, CM.LIGHT);
                    }
                }
                // A pad on either side of the ring, 17 blocks wide, laid at y 72 with bronze ends.
                if (Math.abs(du) <= 8.0 && Math.abs(dv) <= 3.0 && Math.abs(dv) > 1.5)
                    b.set(x, 72, z, Math.abs(du) > 6.0 ? CM.BRONZE : CM.TRIM);
                // A dashed circle of radius 12 drawn into the floor itself at 71.
                if (Math.hypot(du, dv) > 9.0 && Math.abs(Math.hypot(du, dv) - 12.0) < 0.6)
                    b.set(x, 71, z, ChronopolisPlan.dash(Math.atan2(dv, du) * 12.0) ? CM.CHANNEL : CM.TRIM);
            }
            // Amber posts near the outer wall, two of every six arc units.
            if (rp > 139.0 && Math.floorMod(arc, 6) < 2) {
                for (int y = 72; y <= 76; y++) b.set(x, y, z, y == 72 || y == 76 ? CM.BRONZE : CM.AMBER);
            }
            return;
        }
        if (west) {
            // bunks in rows, soldiers along the inner edge
            int lane = Math.floorMod(arc, 6);
            // Radii whose ir mod 8 is 2 to 5 form one bunk row, between r 70 and 138.
            if (ir % 8 >= 2 && ir % 8 <= 5 && r > 70.0 && r < 138.0 && lane != 0 && lane != 3) {
                // The first radius of each row gets a grille at 72 and the other three get slabs
                // at 72 and 74, two bunks high.
                b.set(x, 72, z, ir % 8 == 2 ? CM.GRILLE : CM.SLAB_BOT);
                if (ir % 8 != 2) b.set(x, 74, z, CM.SLAB_BOT);
            } else if (r > 62.0 && r < 68.0 && lane == 3 && Math.abs(v) > 6) {
                // Soldiers stand in lane 3 just inside the ring wall; the |v| > 6 test keeps the
                // west doorway on the axis free.
                CM.soldier(b, x, 72, z, ChronopolisPlan.soldierFacing(u, v));
            }
            return;
        }
        // Shelving in the eastern stores: every tenth radius from 76 to 136 has a trim block
        // topped by a slab, with low slabs two radii either side, skipping two of every twelve arc
        // units and |v| ≤ 8.
        if (ir % 10 == 4 && r > 76.0 && r < 136.0 && Math.floorMod(arc, 12) > 1 && Math.abs(v) > 8) {
            b.set(x, 72, z, CM.TRIM);
            b.set(x, 73, z, CM.SSLAB);
        } else if ((ir % 10 == 2 || ir % 10 == 6) && r > 76.0 && r < 136.0 && Math.floorMod(arc, 12) > 1
                && Math.abs(v) > 8) {
            b.set(x, 72, z, CM.SLAB_BOT);
        } else if (rp > 141.0 && Math.floorMod(arc, 5) == 0) {
            // Near the outer wall, one furnace every five arc units.
            b.set(x, 72, z, ChronoMega.DrumTower.FURNACE);
        }
    }

    /** the war level (floor 119): a walled round chamber with a lit core and tiered seats */
    static void war(ChronoBuf b, int x, int z, int u, int v, double r, double a) {
        int f = 119;
        int h = 14;
        int arc = (int) Math.floor(a * r / 2.0);
        int ir = (int) Math.floor(r);
        // Between r 88 and the rp 90 limit stands the war level's outer wall, 119 to 134, with a
        // glyph band every fifth row.
        if (r > 88.0) {
            for (int y = f; y <= f + h + 1; y++) b.set(x, y, z, (y - f) % 5 == 2 ? CM.GLYPH : CM.HULL);
            return;
        }
        // The inner wall at r 30 to 32 has four doorways on the axes, each 2.5 blocks of arc to
        // either side.
        boolean wall = Math.abs(r - 31.0) < 1.0
                && Math.abs(CM.wrap(a - Math.round(a / (Math.PI / 2)) * (Math.PI / 2))) * r > 2.5;
        if (wall) {
            for (int y = f; y <= f + h + 1; y++) {
                int hy = y - f;
                // Between rows 3 and 8 above the floor lies a glyph band edged with light rows,
                // broken by gold pillars every seventh arc unit.
                b.set(x, y, z, hy >= 3 && hy <= 8
                        ? Math.floorMod(arc, 7) == 0 ? CM.GOLD : hy == 3 || hy == 8 ? CM.LIGHT : CM.GLYPH
                        : CM.GOLD);
            }
            return;
        }
        boolean in = r < 30.0;
        // Inside, gold rings at r 9 and 22 and eight channels where |sin 4a|·r < 0.7, on the axes
        // and the diagonals; outside, trim every 6 blocks of radius.
        short floor = in
                ? Math.abs(r - 9.0) < 0.6 || Math.abs(r - 22.0) < 0.6 ? CM.GOLD
                : Math.abs(Math.sin(a * 4.0)) * r < 0.7 ? CM.CHANNEL : CM.ROAD
                : ir % 6 == 0 ? CM.TRIM : CM.ROAD;
        // A light ceiling sits directly over the core, within r 4.
        cell(b, x, z, f, h, floor, in && r < 4.0 ? CM.LIGHT : ceil(u, v, 8));
        if (in) {
            if (r <= 7.0) {
                // A pedestal two high with a bronze rim at r 6 to 7.
                b.set(x, f + 1, z, r > 6.0 ? CM.BRONZE : CM.DARK);
                b.set(x, f + 2, z, r > 6.0 ? CM.BRONZE : r > 5.0 ? CM.GLYPH : CM.CHANNEL);
                for (int y = f + 5; y <= f + 12; y++) {
                    // The sphere is centred at y 127.5, between blocks, and only y 124 to 131 is
                    // tested; glass forms the shell and light fills the inside within 1.6.
                    double q = Math.sqrt(r * r + Math.pow(y - (f + 8.5), 2.0));
                    if (q < 3.6) b.set(x, y, z, q < 1.6 ? CM.LIGHT : CM.DEEP_GLASS);
                }
            } else if ((Math.abs(r - 13.0) < 0.7 || Math.abs(r - 17.0) < 0.7 || Math.abs(r - 21.0) < 0.7)
                    && Math.abs(CM.wrap(a - Math.round(a / (Math.PI / 2)) * (Math.PI / 2))) * r > 2.5
                    && Math.floorMod(arc, 5) != 0) {
                // Three seat rows: at r 13 the seat is at 120 directly on the floor, at r 17 at
                // 121 on one trim block, at r 21 at 122 on two.
                int tier = r < 15.0 ? 0 : r < 19.0 ? 1 : 2;
                for (int y = f + 1; y <= f + tier; y++) b.set(x, y, z, CM.TRIM);
                b.set(x, f + tier + 1, z, CM.AZURE);
            }
            return;
        }
        // Display panels fill two of every eight arc units between r 38 and 84, skipping the top
        // of the ground stairwell (u 48 to 75, |v| ≤ 8).
        if (r > 38.0 && r < 84.0 && Math.floorMod(arc, 8) < 2 && (u < 48 || u > 75 || Math.abs(v) > 8)) {
            // The panels' ends at r < 40.5 and r > 81.5 are glass capped with bronze.
            boolean endCap = r > 81.5 || r < 40.5;
            for (int y = f + 1; y <= f + 9; y++) {
                b.set(x, y, z, endCap ? (y - f) % 3 == 0 ? CM.BRONZE : CM.DEEP_GLASS
                        : (y - f) % 3 == 0 ? CM.TRIM : Math.floorMod(ir + y, 4) == 0 ? CM.WINDOW : CM.GLYPH);
            }
        }
    }

    /** the armoury level (floor 151): weapon racks, soldiers and chests */
    static void armoury(ChronoBuf b, int x, int z, int u, int v, double r, double a) {
        int f = 151;
        int h = 12;
        int arc = (int) Math.floor(a * r / 2.0);
        int ir = (int) Math.floor(r);
        // Between r 66 and the rp 68 limit stands the armoury's wall, 151 to 164, with a light row
        // at 157.
        if (r > 66.0) {
            for (int y = f; y <= f + h + 1; y++)
                b.set(x, y, z, y - f == 6 ? CM.LIGHT : (y - f) % 4 == 1 ? CM.GRILLE : CM.HULL);
            return;
        }
        // The cell is drawn before the stairwell check, so the stairwell box also gets floor and
        // ceiling here; levels redraws the stairwell afterwards.
        cell(b, x, z, f, h, ir % 7 == 0 ? CM.BRONZE : CM.ROAD2, ceil(u, v, 8));
        // This box is wider than the stairwell walls (u 11 to 19, v -10 to 11), leaving a margin
        // clear of furniture.
        if (u >= 9 && u <= 21 && v >= -12 && v <= 13) return; // keep the stairwell clear
        // Six aisles 2.5 blocks of arc wide along the multiples of π/3.
        boolean aisle = Math.abs(CM.wrap(a - Math.round(a / (Math.PI / 3)) * (Math.PI / 3))) * r < 2.5;
        if (aisle) return;
        // Rack rings at r 30, 44 and 58: trim base and cap with rods and bars alternating every
        // arc unit.
        if (ir == 30 || ir == 44 || ir == 58) {
            b.set(x, f + 1, z, CM.TRIM);
            b.set(x, f + 2, z, Math.floorMod(arc, 2) == 0 ? CM.LROD : CM.BARS);
            b.set(x, f + 3, z, Math.floorMod(arc, 2) == 0 ? CM.LROD : CM.BARS);
            b.set(x, f + 4, z, CM.TRIM);
        } else if ((ir == 37 || ir == 51) && Math.floorMod(arc, 3) == 0) {
            // Soldiers on rings 37 and 51, one every third arc unit.
            CM.soldier(b, x, f + 1, z, ChronopolisPlan.soldierFacing(u, v));
        } else if (ir >= 62 && ir <= 63 && Math.floorMod(arc, 4) < 2) {
            // Lockers at r 62 to 63 fill two of every four arc units; one of them every 16 arc
            // units is a north-facing chest instead.
            if (ir == 63 && Math.floorMod(arc, 16) == 0) {
                b.chest(x, f + 1, z, "north");
            } else {
                b.set(x, f + 1, z, CM.GRILLE);
                // Lockers in two of every eight arc units are two high.
                if (Math.floorMod(arc, 8) < 2) b.set(x, f + 2, z, CM.GRILLE);
            }
        } else if (r < 9.0 && Math.abs(r - 5.0) < 0.8 && Math.floorMod(arc, 3) != 0) {
            // Amber posts with bronze ends on a small ring at r 5, two of every three arc units.
            for (int y = f + 1; y <= f + 5; y++) b.set(x, y, z, y == f + 1 || y == f + 5 ? CM.BRONZE : CM.AMBER);
        }
    }

    /** the chambers level (floor 183): panoramic windows, a round table and benches */
    static void chambers(ChronoBuf b, int x, int z, int u, int v, double r, double a, double rp) {
        int f = 183;
        int h = 12;
        // Columns between the chamber wall and the rp 60 limit are only glazed: within 30 degrees
        // of east or west, solid cells at 186 to 191 become glass with light sills, while air and
        // unset cells stay untouched.
        if (rp > 46.0) {
            boolean pano = Math.abs(Math.sin(a)) < 0.5;
            for (int y = f + 3; y <= f + 8; y++) {
                short cur = b.get(x, y, z);
                if (pano && cur != -1 && cur != CM.AIR) b.set(x, y, z, y == f + 3 || y == f + 8 ? CM.LIGHT : CM.GLASS);
            }
            return;
        }
        int ir = (int) Math.floor(r);
        // Gold rings at r 12 and 30; inside r 12 an azure floor with lights hashed on u·7 + v·13;
        // elsewhere gold every 5 blocks of radius.
        short floor = Math.abs(r - 12.0) < 0.6 || Math.abs(r - 30.0) < 0.6 ? CM.GOLD
                : r < 12.0 ? Math.floorMod(u * 7 + v * 13, 11) == 0 ? CM.LIGHT : CM.AZURE
                : ir % 5 == 0 ? CM.GOLD : CM.ROAD;
        // The ceiling has an amber ring at r 20 and a light ring at r 38 over gold.
        cell(b, x, z, f, h, floor, Math.abs(r - 20.0) < 0.7 ? CM.AMBER : Math.abs(r - 38.0) < 0.7 ? CM.LIGHT : CM.GOLD);
        // The wall is two blocks thick at rp 44 to 46; in the east and west window sector it is
        // open from 186 to 191, with light sills at those two rows.
        if (rp > 44.0) {
            for (int y = f + 1; y <= f + h; y++) {
                boolean pano = Math.abs(Math.sin(a)) < 0.5 && y >= f + 3 && y <= f + 8;
                b.set(x, y, z, pano ? y == f + 3 || y == f + 8 ? CM.LIGHT : CM.AIR
                        : (y - f) % 6 == 0 ? CM.AZURE : CM.GOLD);
            }
            return;
        }
        if (u >= 9 && u <= 21 && v >= -12 && v <= 13) return; // keep the stairwell clear
        // The table is centred at u -28, v 0.
        double bd = Math.hypot(u + 28, v);
        if (bd < 6.5) {
            // A gold screen five high on the ring 4.6 to 6.5 around it, only where u < -26, which
            // leaves its eastern side open.
            if (bd > 4.6 && u < -26) {
                for (int y = f + 1; y <= f + 5; y++) b.set(x, y, z, CM.GOLD);
            } else if (bd <= 4.6) {
                // The tabletop is one block high, rising to two for u < -30.
                b.set(x, f + 1, z, CM.AZURE);
                if (u < -30) b.set(x, f + 2, z, CM.AZURE);
            }
        } else if (v < -26 && v > -32 && Math.abs(u) < 9) {
            // A bench row along v = -29, with clear air in front and behind it.
            b.set(x, f + 1, z, v == -29 ? CM.GOLD : CM.AIR);
            // On the bench, a glyph in the middle and a channel every fourth block.
            if (v == -29) b.set(x, f + 2, z, Math.abs(u) < 2 ? CM.GLYPH : Math.abs(u) % 4 == 0 ? CM.CHANNEL : CM.AIR);
        } else if (v > 30 && v < 36 && Math.abs(u) < 12 && Math.floorMod(u, 3) != 0) {
            // Grille cabinets four high with gold tops, leaving every third u open.
            for (int y = f + 1; y <= f + 4; y++) b.set(x, y, z, y == f + 4 ? CM.GOLD : CM.GRILLE);
        }
    }

    /** the observatory (floor 215): a glazed ring with a small scope stand */
    static void observe(ChronoBuf b, int x, int z, int u, int v, double r, double a, double rp) {
        int f = 215;
        int h = 8;
        // Outside the room, solid cells from 216 to 221 become glass, with bronze mullions where
        // |sin 4a|·r < 1, on eight radial lines.
        if (rp > 26.0) {
            for (int y = f + 1; y <= f + 6; y++) {
                short cur = b.get(x, y, z);
                if (cur != -1 && cur != CM.AIR)
                    b.set(x, y, z, Math.abs(Math.sin(a * 4.0)) * r < 1.0 ? CM.BRONZE : CM.GLASS);
            }
            return;
        }
        // The floor has a channel ring at r 8 and gold every fourth whole radius; the ceiling has
        // an amber ring at r 14.
        cell(b, x, z, f, h, Math.abs(r - 8.0) < 0.6 ? CM.CHANNEL : (int) r % 4 == 0 ? CM.GOLD : CM.ROAD,
                Math.abs(r - 14.0) < 0.7 ? CM.AMBER : CM.GOLD);
        // This runs after cell, so the stairwell box still gets this floor and ceiling before
        // levels draws the stairwell.
        if (u >= 9 && u <= 21 && v >= -12 && v <= 13) return; // keep the stairwell clear
        if (rp > 24.5) {
            // A ring wall at rp 24.5 to 26, open to air up to 221 except on the mullion lines,
            // with bronze above.
            for (int y = f + 1; y <= f + h; y++)
                b.set(x, y, z, y <= f + 6 && Math.abs(Math.sin(a * 4.0)) * r >= 1.0 ? CM.AIR : CM.BRONZE);
        } else if (Math.abs(r - 21.0) < 0.7 && Math.floorMod((int) Math.floor(a * 21.0 / 2.0), 6) != 0) {
            // Seats on the r 21 ring, one gap every sixth arc unit.
            b.set(x, f + 1, z, CM.AZURE);
        } else if (Math.hypot(u + 8, v) < 2.2) {
            // A scope stand at u -8, v 0: a bronze base two high, then a trim post of radius 1.2
            // topped by dark glass at 220.
            for (int y = f + 1; y <= f + 5; y++) {
                b.set(x, y, z, y <= f + 2 ? CM.BRONZE
                        : Math.hypot(u + 8, v) < 1.2 ? y == f + 5 ? CM.DEEP_GLASS : CM.TRIM : CM.AIR);
            }
        }
    }

    static final short STEP_S = CM.stairs("polished_deepslate", "south", false);
    static final short STEP_N = CM.stairs("polished_deepslate", "north", false);

    // ---- the gate and the nave ----

    static void portal(ChronoBuf b, int x, int z, int u, int v) {
        int au = Math.abs(u);
        // Everything from v 42 out to the front steps at v 180, across |u| ≤ 22.
        if (v < 42 || v > GATE_V1 + 4 || au > GATE_HALF) return;
        // the gatehouse block: fills empty space, faces always
        if (v >= GATE_V0 && v <= GATE_V1) {
            // The gatehouse faces are the outer front v = 176 and the side walls |u| = 22.
            boolean lintel = v == GATE_V1 || au == GATE_HALF;
            for (int y = 69; y <= GATE_TOP; y++) {
                short cur = b.get(x, y, z);
                // Interior cells are filled only where free; faces and the top two rows, 113 and
                // 114, always overwrite.
                if (cur != -1 && cur != CM.AIR && !lintel && y < GATE_TOP - 1) continue;
                // hy is measured from the base at 68: a glyph band at 108 to 109 with trim at 106
                // and 111.
                int hy = y - 68;
                short m;
                // The roof row is road with a trim edge along the faces.
                if (y == GATE_TOP)
                    m = lintel ? CM.TRIM : CM.ROAD2;
                else if (lintel) m = hy == 40 || hy == 41 ? CM.GLYPH
                        : hy == 38 || hy == 43 ? CM.TRIM
                        : (v == GATE_V1 && (au == 12 || au == 20)) ? (hy % 6 < 2 ? CM.CHANNEL : CM.TRIM)
                        : hy % 8 == 0 ? CM.BRONZE : CM.HULL;
                else m = CM.DARK;
                b.set(x, y, z, m);
            }
            // Amber blocks on the roof edge wherever au + v is a multiple of 12.
            if (lintel && (au + v) % 12 == 0) b.set(x, GATE_TOP + 1, z, CM.AMBER);
        }
        if (v > 176 && v <= 179 && au <= 11) { // the steps down in front of the gate
            // The steps rise toward the gate: at v 179 a single stair at 69, at v 177 dark at 69
            // to 70 and a stair at 71, level with the nave floor.
            int step = 179 - v;
            for (int y = 69; y <= 68 + step; y++) b.set(x, y, z, CM.DARK);
            b.set(x, 68 + step + 1, z, STEP_N);
            return;
        }
        // Past the face only the steps exist.
        if (v > GATE_V1) return;
        // This runs after the gatehouse loop, so it carves the doorway through the face at v 176
        // and the nave through the gatehouse fill.
        if (au <= 9) {
            int h = naveH(u);
            b.column(x, z, 69, 70, CM.DARK);
            // The nave floor has a lit centre line with trim every fourth block, trim lines at |u|
            // 5 and gold at the walls.
            short f = au == 0 ? (Math.floorMod(v, 4) == 3 ? CM.TRIM : CM.LIGHT)
                    : au == 9 ? CM.GOLD
                    : au == 5 ? CM.TRIM : CM.BLACKSTONE;
            b.set(x, 71, z, f);
            b.column(x, z, 72, 71 + h, CM.AIR);
            // The ceiling is amber and gold along the middle three columns, azure every 12 blocks
            // elsewhere, with a dark cap above.
            b.set(x, 71 + h + 1, z,
                    au <= 1 ? (Math.floorMod(v, 6) < 3 ? CM.AMBER : CM.GOLD)
                            : (Math.floorMod(v, 12) == 0 ? CM.AZURE : CM.GOLD));
            b.set(x, 71 + h + 2, z, CM.DARK);
            // close the step between the outermost column and its neighbour
            if (au == 9) {
                // naveH(9) is 15 and naveH(8) is 18, so column 9's ceiling at 87 is extended up to
                // 90 to meet its neighbour's ceiling without a gap.
                for (int y = 71 + h + 1; y <= 71 + naveH(u > 0 ? u - 1 : u + 1) + 1; y++) b.set(x, y, z, CM.GOLD);
            }
        } else if (au == 10) {
            // the nave walls, with a lit rib every 12 blocks
            int h = naveH(u > 0 ? 9 : -9);
            // The walls use naveH(9) = 15 and run from 71 to 87; every twelfth v is a lit rib, and
            // other sections carry an azure band at 75 and a glyph strip at 76.
            for (int y = 71; y <= 71 + h + 1; y++) {
                int hy = y - 71;
                boolean bay = Math.floorMod(v, 12) == 0;
                b.set(x, y, z, bay
                        ? (hy == 0 ? CM.GOLD : hy % 4 == 0 ? CM.AZURE : CM.LIGHT)
                        : hy == 4 ? CM.AZURE
                        : (hy == 5 && Math.floorMod(v, 12) > 2 && Math.floorMod(v, 12) < 10) ? CM.GLYPH
                        : CM.GOLD);
            }
        }
    }

    // ---- the domed hall ----

    static short hallFloor(int x, int z, int u, int v, double r, double a) {
        // scorched floor around the helmet
        if (Math.hypot(u - ChronopolisSite.HELMET[0], v - ChronopolisSite.HELMET[2]) < 4.5 && CM.h(x, z, 345L) < 0.55)
            return CM.SCORCH;
        // Lit rings at r 9, 24 and 39, gold every fourth arc unit.
        if (Math.abs(r - 9) < 0.6 || Math.abs(r - 39) < 0.6 || Math.abs(r - 24) < 0.6)
            return Math.floorMod((int) Math.floor(a * r / 2), 4) == 3 ? CM.GOLD : CM.LIGHT;
        // Gold rings at r 16 and 31 and a gold border outside r 42.5.
        if (Math.abs(r - 16) < 0.6 || Math.abs(r - 31) < 0.6 || r > 42.5) return CM.GOLD;
        // Eight gold rays where |sin 4a|·r < 0.7, starting outside r 9.
        if (r > 9 && Math.abs(Math.sin(a * 4)) * r < 0.7) return CM.GOLD;
        if (r < 9) return CM.AZURE;
        // Plate between r 9 and 16; beyond that, bands 4 blocks wide alternate between road and
        // dark.
        return r < 16 ? CM.PLATE : ((int) (r / 4) % 2 == 0 ? CM.ROAD : CM.DARK);
    }

    static void hall(ChronoBuf b, int x, int z, int u, int v, double r) {
        // The angle is taken to the block's middle, like r.
        double a = Math.atan2(v + 0.5, u + 0.5);
        // The nave's width, where it meets the hall from the south.
        boolean door = v > 0 && Math.abs(u) <= 9;
        if (r > 44.0) {
            // the hall's wall, open where the nave comes in
            if (door || r > 47.2) return;
            // The inner 1.3 blocks of the wall carry the lining; the rest is plain outer wall.
            boolean lining = r <= 45.3;
            // 24 bays of 15 degrees; edge is the arc distance to the nearest bay boundary.
            double bay = (Math.toDegrees(a) + 360) / 15.0;
            double frac = bay - Math.floor(bay);
            double edge = Math.min(frac, 1 - frac) * Math.toRadians(15) * r;
            // Within about 38 degrees of east or west, |sin a| < 0.62 marks the window sectors.
            boolean pano = Math.abs(Math.sin(a)) < 0.62; // the two window bands east and west
            // panoEdge shrinks to zero at the window sector's border and is used to frame it.
            double panoEdge = (0.62 - Math.abs(Math.sin(a))) * r;
            // hallCeil(44) is about 101.1, so the wall runs from 72 to 102.
            for (int y = 72; y <= (int) hallCeil(44.0) + 1; y++) {
                int hy = y - 71;
                short m;
                if (!lining) {
                    // The outer wall is dark, with a lit band from 80 to 90 behind the windows.
                    m = pano && hy >= 9 && hy <= 19 ? CM.LIGHT : CM.DARK;
                } else if (hy >= 26) {
                    // The lining's top rows, from 97, are azure with a glyph band at 98 and 99.
                    m = hy == 27 || hy == 28 ? CM.GLYPH : CM.AZURE;
                } else if (pano && hy >= 8 && hy <= 20) {
                    // The windows run from 79 to 91 in dark glass, framed in light at the top, the
                    // bottom and near the sector edges.
                    m = hy == 8 || hy == 20 || panoEdge < 1.2 ? CM.LIGHT
                            : CM.DEEP_GLASS;
                } else if (!pano && edge < 0.8) {
                    // Bay lines outside the windows are azure, lit from 76 to 92 on every second
                    // bay.
                    m = hy >= 5 && hy <= 21 && Math.floorMod((int) Math.floor(bay + 0.5), 2) == 0 ? CM.LIGHT
                            : CM.AZURE;
                } else if (hy == 3 || hy == 23) {
                    // Lit rows at 74 and 94 with gold every fifth arc unit; azure at 72 and 95;
                    // gold elsewhere.
                    m = (Math.floorMod((int) Math.floor(a * r), 5) == 0 ? CM.GOLD : CM.LIGHT);
                } else m = hy == 1 || hy == 24 ? CM.AZURE : CM.GOLD;
                b.set(x, y, z, m);
            }
            return;
        }
        // ceil is the last air row: 113 at the centre, falling to 99 at r 44.5.
        int ceil = (int) Math.floor(hallCeil(r));
        b.column(x, z, 69, 70, CM.DARK);
        b.set(x, 71, z, hallFloor(x, z, u, v, r, a));
        b.column(x, z, 72, ceil, CM.AIR);
        // Dome rings in amber and gold at r 12 and 30, azure at r 21, a light at the crown, and
        // azure ribs on eight directions.
        short dome = (Math.abs(r - 12) < 0.7 || Math.abs(r - 30) < 0.7) ? (Math.floorMod((int) Math.floor(a * r / 2), 3) == 2 ? CM.GOLD : CM.AMBER)
                : Math.abs(r - 21) < 0.7 ? CM.AZURE
                : r < 3.5 ? CM.LIGHT
                : Math.abs(Math.sin(a * 4)) * r < 0.7 ? CM.AZURE : CM.GOLD;
        b.set(x, ceil + 1, z, dome);
        // A dark layer above the dome ceiling.
        b.set(x, ceil + 2, z, CM.DARK);
        // the central dais with a hollow sphere on top
        if (r <= 7) {
            // The dais steps up: a gold rim at r 6 to 7, an inner step to r 5.4, and a gold centre
            // at r 1.6.
            b.set(x, 72, z, r > 6 ? CM.GOLD : CM.AZURE);
            if (r <= 5.4) b.set(x, 73, z, r > 4.4 ? CM.GOLD : CM.AZURE);
            if (r <= 1.6) b.set(x, 74, z, CM.GOLD);
            for (int y = 75; y <= 85; y++) {
                // The sphere is centred at y 80 above the block corner at the centre, with heights
                // stretched by 1.05 so its vertical extent is slightly smaller.
                double q = Math.sqrt((u + 0.5) * (u + 0.5) + (v + 0.5) * (v + 0.5)
                        + Math.pow((y - 80) * 1.05, 2));
                // The mouth leaves the shell open on the south side, facing the nave.
                boolean mouth = v > 0 && Math.abs(u) <= 3 && y >= 77 && y <= 83;
                // A gold shell from 4.5 to 5.7 with lights at its equator, and an azure floor
                // inside up to 77, or up to 81 on its northern side.
                if (q < 5.7 && q > 4.5 && !mouth)
                    b.set(x, y, z, Math.abs(q - 5.1) < 0.3 && y == 80 ? CM.LIGHT : CM.GOLD);
                else if (q <= 4.5 && (y <= 77 || (v <= -2 && y <= 81)))
                    b.set(x, y, z, CM.AZURE);
            }
        }
        // twelve pillars on a ring of radius 34; one is broken with rubble around it
        for (int i = 0; i < 12; i++) {
            // Centres at 15 + 30i degrees on radius 34; the broken one, i = 7, sits at 225
            // degrees.
            double ca = i * Math.PI / 6 + Math.PI / 12;
            double cu = Math.cos(ca) * 34, cv = Math.sin(ca) * 34;
            double d = Math.hypot(u + 0.5 - cu, v + 0.5 - cv);
            boolean broken = i == 7;
            if (d <= 2.4) {
                // The broken pillar's height comes from a hash per column, starting at 77, so its
                // top is ragged.
                int top = broken ? 77 + (int) (CM.h(x, z, 341L) * 5.0) : ceil;
                for (int y = 72; y <= top; y++) {
                    int hy = y - 71;
                    // Between 74 and 95 a dark core within 1.2, azure bands every eighth row, and
                    // light stripes where the column's offsets from the pillar's centre are about
                    // equal in size; azure caps top and bottom.
                    b.set(x, y, z, hy > 2 && hy < 25
                            ? (d < 1.2 ? CM.DARK
                            : hy % 8 == 0 ? CM.AZURE
                            : Math.abs(Math.abs(u + 0.5 - cu) - Math.abs(v + 0.5 - cv)) < 0.6 ? CM.LIGHT
                            : CM.GOLD) : CM.AZURE);
                }
            } else if (broken && d < 7 && CM.h(x, z, 342L) < 0.4) {
                // Rubble scattered within 7 blocks of the broken pillar, chosen by separate hashes
                // per column.
                b.set(x, 72, z, CM.h(x, z, 343L) < 0.5
                        ? CM.GOLD : CM.RUBBLE);
                if (CM.h(x, z, 344L) < 0.3)
                    b.set(x, 73, z, CM.RUBBLE);
            }
        }
        // four lanterns hanging on chains from the dome
        if (Math.abs(r - 22) < 0.6 && Math.abs(Math.sin(a * 4)) * 22 < 0.6) {
            // |sin 4a| is zero on every multiple of π/4, so lanterns hang at r 22 on the four axes
            // and the four diagonals, each on a chain from 86 up to the dome.
            for (int y = 86; y <= ceil; y++) b.set(x, y, z, CM.CHAIN);
            // The lantern body is gold, amber, amber and gold from 85 down to 82.
            b.set(x, 85, z, CM.GOLD);
            b.set(x, 84, z, CM.AMBER);
            b.set(x, 83, z, CM.AMBER);
            b.set(x, 82, z, CM.GOLD);
        }
        // debris around the helmet; the helmet itself only where the story plays
        if (Math.abs(u - ChronopolisSite.HELMET[0]) <= 2 && Math.abs(v - ChronopolisSite.HELMET[2]) <= 2
                && (u != ChronopolisSite.HELMET[0] || v != ChronopolisSite.HELMET[2]) && r > 6.5
                && CM.h(x, z, 232L) < 0.3)
            b.set(x, 72, z, CM.h(x, z, 233L) < 0.5 ? CM.TRIM : CM.SSLAB);
        // HELMET's first and third entries are compared with u and v, and its second gives the
        // height.
        if (u == ChronopolisSite.HELMET[0] && v == ChronopolisSite.HELMET[2] && STORY_HERE)
            b.set(x, ChronopolisSite.HELMET[1], z, ChronoBuf.id("melmelix:ruined_helmet[facing=north]"));
    }

    // ---- below the hall: the stair down, the holding cells, the deep works and the lab ----

    /** the stair from the hall floor down to the holding level */
    static void stair1(ChronoBuf b, int x, int z, int u, int v) {
        // The stair lies in |u| ≤ 4 between v -13 and -31.
        if (Math.abs(u) > 4 || v > -13 || v < -31) return;
        // k counts steps from the hall edge: v -14 is k 0 and v -29 is k 15.
        int k = -14 - v;
        if (Math.abs(u) <= 2) {
            if (k >= 0 && k <= 15) {
                // Each step is one block lower: sy 70 at k 0 and 55 at k 15, the holding floor.
                int sy = 70 - k;
                b.set(x, sy, z, STEP_S);
                b.set(x, sy - 1, z, CM.DARK);
                // Air is cut up through the hall floor at 71 to 72, so the opening is visible from
                // above.
                for (int y = sy + 1; y <= 72; y++) b.set(x, y, z, CM.AIR);
            } else if (k == 16 || k == 17) {
                // The bottom landing at v -30 to -31 matches the holding level: floor 55, air 56
                // to 61, ceiling 62.
                b.set(x, 55, z, CM.DARK);
                column(b, x, z, 56, 61, CM.AIR);
                b.set(x, 62, z, CM.DARK);
            }
        } else if (Math.abs(u) == 3 && k >= -1 && k <= 15) {
            // The side walls at |u| = 3 start one step early, at v -13, and reach down to each
            // step's height, lit where y is a multiple of 4.
            int sy = 70 - Math.max(0, k);
            for (int y = sy; y < 71; y++) b.set(x, y, z, y % 4 == 0 ? CM.LIGHT : CM.DARK);
            // Bars at 72 on the hall floor rail both sides of the opening.
            b.set(x, 72, z, CM.BARS);
        }
        // A rail across the far end at v -30, where the hall floor stays intact.
        if (k == 16 && Math.abs(u) <= 3) b.set(x, 72, z, CM.BARS);
    }

    /** the holding level (floor 55): a central corridor with cells on both sides */
    static void holding(ChronoBuf b, int x, int z, int u, int v) {
        int outer = 11;
        // The level spans |u| ≤ 11 and v -30 to -93.
        if (Math.abs(u) > outer || v > -30 || v < -93) return;
        boolean end = v == -30 || v == -93;
        // The floor at 55: dark in the corridor, trim at its edges, road2 in the cells; the
        // ceiling is at 62.
        b.set(x, 55, z, Math.abs(u) <= 3 ? Math.abs(u) == 3 ? CM.TRIM : CM.DARK : CM.ROAD2);
        b.set(x, 62, z, CM.DARK);
        // At both ends only |u| = 3 is walled, leaving a 5-wide opening at |u| ≤ 2, matching the
        // stair at v -30 and the shaft doorway at v -93.
        if (end && Math.abs(u) <= 3 && (v != -30 || Math.abs(u) > 2) && (v != -93 || Math.abs(u) > 2)) {
            column(b, x, z, 56, 61, CM.DARK);
            return;
        }
        // Beyond the corridor the end rows are solid.
        if (end && Math.abs(u) > 3) {
            column(b, x, z, 56, 61, CM.DARK);
            return;
        }
        // The outer walls sit at |u| 11.
        if (Math.abs(u) == outer) {
            column(b, x, z, 56, 61, CM.DARK);
            return;
        }
        if (Math.abs(u) <= 3) {
            // the corridor
            column(b, x, z, 56, 61, CM.AIR);
            // A ceiling light every third v on the centre line, some of them off according to a
            // hash.
            if (u == 0 && Math.floorMod(v, 3) == 0) b.set(x, 61, z, CM.h(x, z, 251L) < 0.4 ? CM.LIGHT_OFF : CM.LIGHT);
            if (Math.abs(u) == 3 && CM.h(x, z, 252L) < 0.05) b.set(x, 56, z, CM.RUBBLE);
            // Every eighth block from v -41 southward (v -41, -49, ...) gets a bronze floor strip
            // and corner pieces at the ceiling edges.
            if (Math.floorMod(-34 - v, 8) == 7 && v < -34) {
                b.set(x, 55, z, CM.BRONZE);
                if (Math.abs(u) == 3) b.set(x, 61, z, u < 0 ? ChronoOuter.CORN_W : ChronoOuter.CORN_E);
            }
            return;
        }
        int side = u < 0 ? -1 : 1;
        // du counts outward from the corridor: 1 is the cell front at |u| 4, and 2 to 7 are the
        // inside of the cell.
        int du = Math.abs(u) - 3;
        int cell = -1;
        int dv = 0;
        // Each of the seven cells spans seven rows, from cellV0(i) down to cellV0(i) - 6; dv is
        // the row index from 0 to 6. If ranges overlapped, the last match would win.
        for (int i = 0; i < 7; i++) {
            int v0 = ChronopolisSite.cellV0(i);
            if (v <= v0 && v >= v0 - 7 + 1) {
                cell = i;
                dv = v0 - v;
            }
        }
        if (cell < 0) {
            // solid wall between cells
            column(b, x, z, 56, 61, CM.DARK);
            if (du == 1) b.set(x, 61, z, CM.TRIM);
            return;
        }
        // Cell 5 on the west side is the story cell; it is always forced open.
        boolean pym = side < 0 && cell == 5;
        // The hash is keyed on the cell and the side, not the column, so each cell front is either
        // intact or wrecked as a whole.
        boolean forced = pym || CM.h(cell, side, 253L) < 0.6; // cell front broken open
        column(b, x, z, 56, 61, CM.AIR);
        if (du == 1) {
            // the cell front: a force field in a frame, or its wreck
            boolean gap = dv >= 2 && dv <= 4;
            for (int y = 56; y <= 61; y++) {
                boolean edge = dv == 0 || dv == 6 || y == 56 || y == 61;
                // An intact front is a field inside a frame, with FRAME_Y posts at dv 0 and 6; a
                // wrecked front loses its field, opens the bottom gap, and has frame blocks
                // replaced by dark through a 3D hash.
                b.set(x, y, z,
                        !edge ? forced ? CM.AIR : ChronoOuter.FIELD
                        : forced && y == 56 && gap ? CM.AIR
                        : forced && CM.h3(x, y, z, 254L) < 0.25 ? CM.DARK
                        : dv != 0 && dv != 6 ? ChronoOuter.FRAME : ChronoOuter.FRAME_Y);
            }
            return;
        }
        // A bed slab along the back wall, from dv 1 to 4.
        if (du == 7 && dv >= 1 && dv <= 4) b.set(x, 56, z, CM.SLAB_BOT);
        // Chains at 59 to 61 in the back corner of some cells, again chosen per cell.
        if (du == 7 && dv == 6 && CM.h(cell, side, 257L) < 0.6) {
            b.set(x, 59, z, CM.CHAIN);
            b.set(x, 60, z, CM.CHAIN);
            b.set(x, 61, z, CM.CHAIN);
        }
        if (pym) {
            pymCell(b, x, z, du, dv);
        } else if (CM.h(x, z, 258 + cell) < 0.06) {
            // The cobweb seed is 258 + cell, so each cell gets a different scatter.
            b.set(x, 56, z, CM.COBWEB);
        }
    }

    /** the story cell: the lab coat with blood around it */
    static void pymCell(ChronoBuf b, int x, int z, int du, int dv) {
        // Without the story, the story cell stays an empty forced cell.
        if (!STORY_HERE) return;
        int mu = 4;
        int mv = 3;
        // The coat lies at du 4, dv 3 on the cell floor, three blocks into the cell on both axes.
        if (du == mu && dv == mv) {
            b.set(x, 56, z, ChronoBuf.id("melmelix:pym_lab_coat[facing=north]"));
            return;
        }
        double d = Math.hypot(du - mu, dv - mv);
        // smear raises the chance toward the cell front along the coat's row band, dv 2 to 4 with
        // du < 4.
        double smear = Math.abs(dv - mv) <= 1 && du < mu ? 0.5 : 0.0;
        // The blood chance falls with distance: at d 2 on the smear side the threshold is 0.55 -
        // 0.24 + 0.5 = 0.81, while outside d 3.2 there is no blood.
        if (d < 3.2 && CM.h(x, z, 261L) < 0.55 - d * 0.12 + smear) b.set(x, 56, z, CM.blood((int) (CM.h(x, z, 262L) * 4.0)));
        // A scorch mark on the front-corner column, three above the floor.
        if (du == 6 && dv == 0) b.set(x, 58, z, CM.SCORCH);
    }

    static void column(ChronoBuf b, int x, int z, int y0, int y1, short id) {
        // Both ends are inclusive.
        for (int y = y0; y <= y1; y++) b.set(x, y, z, id);
    }

    /** tunnel section: wall with a light every 4, or a floor/air/ceiling cell */
    static void tunnel(ChronoBuf b, int x, int z, int f, boolean wall, int along) {
        if (wall) {
            // The wall runs from f to f + 5, the same height as an open section, with a light
            // three up every fourth block.
            for (int y = f; y <= f + 5; y++) b.set(x, y, z, y == f + 3 && Math.floorMod(along, 4) == 0
                    ? CM.LIGHT : CM.HULL);
        } else {
            // An open section has floor f, air f + 1 to f + 4 and ceiling f + 5, with a channel in
            // the floor every 6 and amber in the ceiling every 5.
            cell(b, x, z, f, 4, Math.floorMod(along, 6) == 0 ? CM.CHANNEL : CM.ROAD,
                    Math.floorMod(along, 5) == 0 ? CM.AMBER : CM.HULL);
        }
    }

    /** the deep works: the shaft down to the lab, the tunnels, reactor and vault */
    static void deep(ChronoBuf b, int x, int z, int u, int v, double r) {
        // the shaft from the holding level down to the lab, doors at each level
        if (Math.abs(u) <= 4 && v <= -93 && v >= -114) {
            // The shaft spans |u| ≤ 4 and v -93 to -114, with walls on its rim.
            boolean wall = Math.abs(u) == 4 || v == -93 || v == -114;
            if (wall) {
                for (int y = -153; y <= 61; y++) {
                    // South doorways at v -93 open 56 to 59 (holding floor 55), -40 to -37 (upper
                    // tunnel at -41) and -104 to -101 (lower tunnel at -105).
                    boolean south = v == -93 && Math.abs(u) <= 2
                            && ((y > 55 && y <= 59) || (y > -41 && y <= -37) || (y > -105 && y <= -101));
                    // The north doorway, -152 to -149, opens into the lab at floor -153.
                    boolean north = v == -114 && Math.abs(u) <= 2 && y > -153 && y <= -149;
                    if (south || north) b.set(x, y, z, CM.AIR);
                    else b.set(x, y, z, Math.floorMod(y, 8) == 4 ? CM.GLYPH
                            : Math.floorMod(y, 16) == 0 ? CM.BRONZE : CM.HULL);
                }
                // Road under the holding doorway (55) and under the lab doorway (-153).
                if ((south(v) || v == -114) && Math.abs(u) <= 2) b.set(x, v == -114 ? -153 : 55, z, CM.ROAD);
            } else {
                // t = v + 113 runs 0 to 19 from v -113 to -94, with s = -u. Bases -153, -121, ...
                // 39 put the far landings, next to the south wall, at -137, -105, -73, -41, -9, 23
                // and 55, which include every south doorway; the first landing, at -153, is next
                // to the lab door.
                switchback(b, x, z, v - -113, -u, -153, 55, STEP_S, STEP_N);
            }
        }
        // tunnels from the shaft to the reactor and the vault
        if (Math.abs(u) <= 3 && v > -93) {
            // The upper tunnel at -41 runs from the shaft north wall at v -93 to v -43, just
            // inside the reactor's chamber.
            if (v <= -43) tunnel(b, x, z, -41, Math.abs(u) == 3, v);
            // The lower tunnel at -105 runs to v -34, just inside the vault wall at r 33.
            if (v <= -34) tunnel(b, x, z, -105, Math.abs(u) == 3, v);
        }
        if (r <= 47) reactor(b, x, z, u, v, r);
        // The vault is drawn after the reactor, so at r ≤ 36 it overwrites the reactor's blocks at
        // its own levels.
        if (r <= 36) vault(b, x, z, u, v, r);
    }

    /**
     * v -93 is the shaft's south wall row, where the holding level's doorway opens.
     */
    static boolean south(int v) { return v == -93; }

    /** the reactor chamber: a domed pit with a glowing core and four bridges */
    static void reactor(ChronoBuf b, int x, int z, int u, int v, double r) {
        int f = -41;                       // bridge level
        // The pit runs from floor -78 up to a crown at -6.
        int bottom = f - 37, top = f + 35;
        double a = Math.atan2(v + 0.5, u + 0.5);
        int arc = (int) Math.floor(a * r / 2);
        // Between r 44 and 47 lies the wall, from -79 to -5, with a lit rib every ten arc units
        // and bronze and glyph bands elsewhere.
        if (r > 44) {
            // the chamber wall, open where the tunnel comes in
            boolean mouth = Math.abs(u) <= 2 && v < 0;
            for (int y = bottom - 1; y <= top + 1; y++) {
                // A tunnel-sized hole at -40 to -37 on the south side of the wall.
                if (mouth && y > f && y <= f + 4) { b.set(x, y, z, CM.AIR); continue; }
                b.set(x, y, z, Math.floorMod(arc, 10) == 0
                        ? (Math.floorMod(y, 3) == 0 ? CM.TRIM : CM.LIGHT)
                        : (Math.floorMod(y, 12) == 0 ? CM.BRONZE
                                : Math.floorMod(y, 12) == 6 ? CM.GLYPH : CM.HULL));
            }
            return;
        }
        // A flattened dome: r 0 gives the crown at -6, and r 44 gives about -17.1, so ceil is -18.
        double dome = top - 14 * (1 - Math.sqrt(Math.max(0, 1 - (r / 45) * (r / 45))));
        int ceil = (int) Math.floor(dome);
        b.set(x, bottom - 1, z, CM.DARK);
        // The pit floor is lit under the core (r < 18); elsewhere it has a channel every 6 blocks
        // of radius.
        b.set(x, bottom, z, r < 18 ? CM.LIGHT
                : Math.floorMod((int) r, 6) == 0 ? CM.CHANNEL : CM.ROAD2);
        b.column(x, z, bottom + 1, ceil, CM.AIR);
        // The ceiling has amber rings at r 20 and 36 and a light at the crown.
        b.set(x, ceil + 1, z, (Math.abs(r - 20) < 0.7 || Math.abs(r - 36) < 0.7) ? CM.AMBER
                : r < 3 ? CM.LIGHT : CM.HULL);
        // an outer walkway ring plus four bridges along the axes
        boolean bridge = Math.min(Math.abs(u), Math.abs(v)) <= 1 && r > 14;
        // The walkway covers r ≥ 31 at the bridge level; the bridges are three wide on the axes
        // (min(|u|, |v|) ≤ 1) from r 14 inward to the walkway.
        if (r >= 31 || bridge) {
            // The bridges are bronze; the walkway is grille with a dashed channel line at r 37 and
            // trim below.
            b.set(x, f, z, bridge ? CM.BRONZE
                    : Math.abs(r - 37) < 0.6 ? (ChronopolisPlan.dash(a * r) ? CM.CHANNEL : CM.TRIM)
                    : CM.GRILLE);
            b.set(x, f - 1, z, CM.TRIM);
            // railings on the walkway's inner edge and the bridge sides
            if ((r < 32.2 && !bridge) || (bridge && r < 31 && Math.min(Math.abs(u), Math.abs(v)) == 1
                    && Math.max(Math.abs(u), Math.abs(v)) > 15))
                b.set(x, f + 1, z, CM.BARS);
        }
        // the core: a glowing sphere with a bronze cage
        for (int y = f - 14; y <= f + 14; y++) {
            // q is the distance from the core centre, which lies at bridge level above the block
            // corner at the centre.
            double q = Math.sqrt(r * r + (y - f) * (y - f) + 0.0);
            // A light sphere inside 8.6 and a glass shell out to 10.5; the cage at 13.2 to 14.5 is
            // drawn only on three great circles: the bridge plane and the planes u = 0 and v = 0.
            if (q < 10.5) b.set(x, y, z, q < 8.6 ? CM.LIGHT : CM.DEEP_GLASS);
            else if (q < 14.5 && q > 13.2 && (Math.abs(y - f) < 1 || Math.abs(u) < 1 || Math.abs(v) < 1))
                b.set(x, y, z, CM.BRONZE);
        }
        // the axle above and below the core
        if (r < 2.2) {
            // A pillar of radius 2.2 above and below the core, skipping the ten blocks either side
            // of the bridge level where the sphere is.
            for (int y = bottom + 1; y <= ceil; y++) if (Math.abs(y - f) > 10) b.set(x, y, z, Math.floorMod(y, 4) == 0 ? CM.GLYPH : CM.HULL);
        }
        // lit panels around the walkway
        if (Math.abs(r - 42) < 1.0 && Math.floorMod(arc, 10) > 6)
            for (int y = f + 1; y <= f + 7; y++) b.set(x, y, z, y == f + 1 || y == f + 7 ? CM.BRONZE : CM.AMBER);
    }

    /** the vault: a round room with twelve pylons and chests around the wall */
    static void vault(ChronoBuf b, int x, int z, int u, int v, double r) {
        // h 15 gives the vault air from -104 to -90 and its ceiling at -89.
        int f = -105;
        int h = 15;
        double a = Math.atan2(v + 0.5, u + 0.5);
        int arc = (int) Math.floor(a * r / 2);
        if (r > 33.0) {
            // Between r 33 and 36 lies the wall, from -106 to -89, with a tunnel-sized opening at
            // -104 to -101 on the south side.
            boolean mouth = Math.abs(u) <= 2 && v < 0;
            for (int y = f - 1; y <= f + h + 1; y++) {
                if (mouth && y > f && y <= f + 4) { b.set(x, y, z, CM.AIR); continue; }
                b.set(x, y, z, (y - f) % 5 == 3 ? CM.GLYPH
                        : Math.floorMod(arc, 8) == 0 ? CM.AZURE : CM.GOLD);
            }
            return;
        }
        // Gold rings at r 10 and 24, twelve channel rays where |sin 6a|·r < 0.7, and azure inside
        // r 10.
        short floor = (Math.abs(r - 10) < 0.6 || Math.abs(r - 24) < 0.6) ? CM.GOLD
                : Math.abs(Math.sin(a * 6)) * r < 0.7 ? CM.CHANNEL
                : r < 10 ? CM.AZURE : CM.ROAD;
        // The ceiling has an amber ring at r 17 and a light over the centre.
        cell(b, x, z, f, h, floor, Math.abs(r - 17) < 0.7 ? CM.AMBER
                : r < 3 ? CM.LIGHT : CM.GOLD);
        // A dark layer under the floor.
        b.set(x, f - 1, z, CM.DARK);
        // twelve pylons on the ring of radius 24
        double step = Math.PI / 6, ca = Math.round(a / step) * step;
        // dd is the distance to the pylon nearest in angle, each centred at radius 24 on a
        // multiple of 30 degrees.
        double dd = Math.hypot(u + 0.5 - Math.cos(ca) * 24, v + 0.5 - Math.sin(ca) * 24);
        // Columns with |u| ≤ 3 and v < 0, the tunnel's approach, get no pylon; that leaves out the
        // whole pylon centred at u 0, v -24.
        if (dd < 2.3 && (Math.abs(u) > 3 || v >= 0)) {
            // Pylons are bronze at the floor and top, glass around a core of radius 1.1 that
            // alternates glyph and light.
            for (int y = f + 1; y <= f + 9; y++) b.set(x, y, z, (y == f + 1 || y == f + 9) ? CM.BRONZE
                    : dd < 1.1 ? (y % 3 == 0 ? CM.GLYPH : CM.LIGHT) : CM.DEEP_GLASS);
        } else if (r < 4.5) {
            // the central plinth
            b.set(x, f + 1, z, r > 3.3 ? CM.GOLD : CM.AZURE);
            // The plinth has a glyph at its centre, topped by a light only within r 1.
            if (r < 2.2) { b.set(x, f + 2, z, CM.GLYPH); b.set(x, f + 3, z, r < 1.0 ? CM.LIGHT : CM.AIR); }
        } else if (Math.abs(r - 30) < 0.8) {
            // chests between the pylons
            double cb = (Math.floor(a / step) + 0.5) * step;
            // Chests sit midway in angle between pylons on radius 30, facing west when u > 0 and
            // east otherwise, again kept clear of the tunnel's approach.
            if (Math.hypot(u + 0.5 - Math.cos(cb) * 30, v + 0.5 - Math.sin(cb) * 30) < 0.9 && (Math.abs(u) > 4 || v >= 0))
                b.chest(x, f + 1, z, u > 0 ? "west" : "east");
        }
    }

    /** the lab at the bottom of the shaft (floor -153) */
    static void lab(ChronoBuf b, int x, int z, int u, int v) {
        // The lab spans |u| ≤ 31 and v -114 to -166.
        if (Math.abs(u) > 31 || v > -114 || v < -166) return;
        int ceil = -134;
        boolean wallU = Math.abs(u) == 31;
        boolean wallS = v == -114;
        boolean wallN = v == -166;
        // The floor and the dark layer below are laid in every lab column, walls included.
        b.set(x, -153, z, labFloor(x, z, u, v));
        b.set(x, -154, z, CM.DARK);
        if (wallU || wallS || wallN) {
            // The door in the south wall is five wide, matching the shaft's north doorway.
            boolean door = wallS && Math.abs(u) <= 2;
            for (int y = -152; y <= ceil; y++) {
                if (door && y <= -148) {
                    b.set(x, y, z, CM.AIR);
                } else {
                    // The walls are dark with trim every sixth row above the floor.
                    short m = (y - -153) % 6 == 0 ? CM.TRIM : CM.DARK;
                    int along = wallU ? v : u;
                    // A light every 8 blocks along each wall, between the floor and the ceiling,
                    // some of them off according to a hash.
                    if (Math.floorMod(along, 8) == 0 && y > -152 && y < ceil - 1)
                        m = CM.h3(x, y, z, 271L) < 0.2 ? CM.LIGHT_OFF : CM.LIGHT;
                    b.set(x, y, z, m);
                }
            }
            // Each wall is capped above the ceiling like the interior.
            b.set(x, ceil + 1, z, CM.DARK);
            return;
        }
        // The interior is air from -152 to -135, with the ceiling at -134.
        column(b, x, z, -152, ceil - 1, CM.AIR);
        boolean panel = Math.floorMod(u, 6) == 3 && Math.floorMod(v, 6) == 3;
        // The hole's centre is at u 0, v -136, inside the lab.
        double hd = Math.hypot(u, v - -136); // distance from the hole in the ceiling
        // The ceiling is open within 3.5 of the hole, with a trim rim out to 4.6 and lights on a
        // 6-block grid elsewhere.
        b.set(x, ceil, z, hd <= 3.5 ? CM.AIR : panel ? CM.LIGHT : CM.DARK);
        if (hd > 3.5 && hd < 4.6) b.set(x, ceil, z, CM.TRIM);
        b.set(x, ceil + 1, z, hd <= 3.5 ? CM.AIR : CM.DARK);
        // shaft continues the hole upward through the layers above the ceiling.
        shaft(b, x, z, u, v);
        // galleries along both long walls
        if (Math.abs(u) >= 27) {
            // Gallery decks at -144 along both long walls, from |u| 27 outward.
            b.set(x, -144, z, CM.SLAB_TOP);
            if (Math.abs(u) == 27) {
                // A railing of bars on the inner edge, with a post column every eighth v.
                b.set(x, -143, z, CM.BARS);
                if (Math.floorMod(v, 8) == 0) column(b, x, z, -152, -145, CM.WALL);
            }
        }
        // consoles under the galleries, some knocked over
        if (Math.abs(u) == 29 && Math.floorMod(v, 5) != 0 && v < -119 && v > -161) {
            // Consoles at |u| 29 under the galleries; a hash knocks about one in five over, if the
            // hash spreads evenly, leaving rubble.
            boolean knocked = CM.h(x, z, 272L) < 0.2;
            if (!knocked) {
                b.set(x, -152, z, CM.DARK);
                // A console is a dark base, a screen that is lit or off according to a hash, and a
                // tinted top.
                b.set(x, -151, z, CM.h(x, z, 273L) < 0.35 ? CM.LIGHT_OFF : CM.LIGHT);
                b.set(x, -150, z, CM.TINTED);
            } else {
                b.set(x, -152, z, CM.RUBBLE);
            }
        }
        // a ring frame on either side
        for (int side = -1; side <= 1; side += 2) {
            // The frames stand in the planes u = ±20.
            if (u == side * 20) {
                for (int y = -152; y <= -138; y++) {
                    // Each frame is a vertical circle of radius 6 around v -143, y -145; the atan2
                    // below uses the same centre, written another way.
                    double d = Math.hypot(v - -143, y - -145);
                    if (Math.abs(d - 6.0) < 0.6) {
                        // The lit and trim segments alternate around the ring in sixth-of-a-radian
                        // steps, one lit to every two trim.
                        b.set(x, y, z, Math.floorMod((int) (Math.atan2(y - -153 - 8, v - -149 - 6) * 6.0), 3) == 0
                                ? CM.LIGHT : CM.TRIM);
                    }
                }
            }
            // A small trim pad under each frame.
            if (Math.abs(u - side * 20) <= 1 && Math.abs(v - -143) <= 3) b.set(x, -152, z, CM.TRIM);
        }
        // six glass tanks along the north wall, two of them shattered
        for (int i = 0; i < 6; i++) {
            // The tanks sit at u -25, -15, -5, 5, 15 and 25 along v -161, each 2.5 blocks in
            // radius and running from -152 to -144.
            int tu = -25 + i * 10;
            int tv = -161;
            double d = Math.hypot(u - tu, v - tv);
            if (d <= 2.5) {
                boolean broken = i == 1 || i == 4;
                for (int y = -152; y <= -144; y++) {
                    short m;
                    if (y == -152 || y == -144) {
                        m = CM.TRIM;
                    } else if (d < 1.0) {
                        // Intact tanks have a light core on even rows; broken ones (i = 1 and 4)
                        // are hollow.
                        m = broken ? CM.AIR : y % 2 == 0 ? CM.LIGHT : CM.GLASS;
                    } else if (d > 1.6) {
                        // The glass wall of a broken tank is partly knocked out by a 3D hash.
                        m = broken && CM.h3(x, y, z, 274L) < 0.6 ? CM.AIR : CM.GLASS;
                    } else {
                        m = CM.AIR;
                    }
                    b.set(x, y, z, m);
                }
            } else if (d < 5.0 && (i == 1 || i == 4) && CM.h(x, z, 275L) < 0.25) {
                // Glass shards scattered within 5 of the two broken tanks.
                b.set(x, -152, z, CM.GLASS_PANE);
            }
        }
        // four support pillars
        for (int[] pc : new int[][]{{-24, -127}, {24, -127}, {-24, -151}, {24, -151}}) {
            // Pillars of radius 1.6 at u ±24 and v -127 and -151, reaching the ceiling, with
            // lights every sixth row.
            if (Math.hypot(u - pc[0], v - pc[1]) <= 1.6) {
                for (int y = -152; y < ceil; y++) b.set(x, y, z, (y - -153) % 6 == 3 ? CM.LIGHT : CM.PLATE);
            }
        }
        // the pedestal with the signal device
        if (Math.abs(u) <= 2 && Math.abs(v - -149) <= 1) {
            // A 5 × 3 pedestal at v -149 with a dark centre and a trim rim.
            b.set(x, -152, z, Math.abs(u) != 2 && Math.abs(v - -149) != 1 ? CM.DARK : CM.TRIM);
            if (u == 0 && v == -149 && STORY_HERE)
                b.set(x, -151, z, ChronoBuf.id("melmelix:pym_signal_device[facing=south]"));
        }
        // hanging lamps
        if (Math.floorMod(u, 12) == 6 && Math.floorMod(v - -115, 12) == 6 && Math.abs(u) < 26 && hd > 5.0) {
            // Lamps hang where u mod 12 and (v + 115) mod 12 are both 6, for example at u ±6 and
            // ±18 with v -121, -133, -145 and -157, kept 5 away from the hole. Each hangs on a
            // chain from -135 to -144, with a light at -145 and trim at -146.
            for (int y = ceil - 1; y > -145; y--) b.set(x, y, z, CM.CHAIN);
            b.set(x, -145, z, CM.LIGHT);
            b.set(x, -146, z, CM.TRIM);
        }
        // stray dangling chains
        if (CM.h(x, z, 276L) < 0.012 && Math.abs(u) < 25 && hd > 6.0) {
            // A few extra chains of 2 to 7 blocks from the ceiling, placed and sized by two
            // hashes.
            int len = 2 + (int) (CM.h(x, z, 277L) * 6.0);
            for (int y = ceil - 1; y >= ceil - len; y--) b.set(x, y, z, CM.CHAIN);
        }
        // rubble fallen through the ceiling hole
        if (hd < 7.0 && hd > 3.0 && CM.h(x, z, 278L) < 0.3) b.set(x, -152, z, CM.RUBBLE);
    }

    static short labFloor(int x, int z, int u, int v) {
        // dt is measured from the pedestal at u 0, v -149.
        double dt = Math.hypot(u, v - -149);
        // A trim ring at radius 9 and a ring of lights, some off according to a hash, at 10.5.
        if (Math.abs(dt - 9.0) < 0.6) return CM.TRIM;
        if (Math.abs(dt - 10.5) < 0.55) return CM.h(x, z, 281L) < 0.3 ? CM.LIGHT_OFF : CM.LIGHT;
        double hd = Math.hypot(u, v - -136);
        // The floor under the hole is scorched.
        if (hd < 4.0) return CM.h(x, z, 282L) < 0.6 ? CM.SCORCH : CM.BLACKSTONE;
        // 6-block tiles with trim on the grid lines. Integer division truncates toward zero, so u
        // from -5 to 5 all give 0, and the tiles on either side of the u = 0 line share a colour;
        // the same holds for v.
        if (Math.floorMod(u, 6) != 0 && Math.floorMod(v, 6) != 0)
            return Math.floorMod(u / 6 + v / 6, 2) == 0 ? CM.DARK : CM.ROAD;
        return CM.TRIM;
    }

    /** the people placed in the citadel */
    static void people(List<ChronopolisPlan.Person> out) {
        // guard is the value in the low bits of each hall guard's last argument.
        int guard = 3;
        // hall guards: offset u, offset v, yaw
        double[][] hall = {{-6.0, 12.0, 30.0}, {9.0, -4.0, 200.0}, {-14.0, -6.0, 95.0}, {12.0, 15.0, 300.0},
                {22.0, 4.0, 250.0}, {-8.0, -18.0, 170.0}};
        // Each row gives a u offset, a v offset and a yaw.
        for (double[] h : hall) {
            // The last argument is guard | ((|u| mod 4) << 4), since the cast applies to Math.abs
            // alone and % binds tighter than <<. For u -6 that gives 3 | 32 = 35, and for u 9 it
            // gives 3 | 16 = 19. The +0.5 centres each figure on its block, and 72 stands on the
            // hall floor.
            out.add(new ChronopolisPlan.Person(5376.0 + h[0] + 0.5, 72.0, -5936.0 + h[1] + 0.5, (float) h[2],
                    guard | (int) Math.abs(h[0]) % 4 << 4));
        }
        // A figure in the holding corridor at u 1.5, v -51.5, standing on the floor at 55.
        out.add(new ChronopolisPlan.Person(5377.5, 56.0, -5987.5, 120.0F, 18));
        // The two prisoners stand three rows into cells 1 (east) and 3 (west), at |u| 7, the same
        // du 4, dv 3 spot the lab coat uses in cell 5.
        int[] eastCell = {7, ChronopolisSite.cellV0(1) - 3};
        int[] westCell = {-7, ChronopolisSite.cellV0(3) - 3};
        out.add(new ChronopolisPlan.Person(5376 + eastCell[0] + 0.5, 56.0, -5936 + eastCell[1] + 0.5, 40.0F, 34));
        out.add(new ChronopolisPlan.Person(5376 + westCell[0] + 0.5, 56.0, -5936 + westCell[1] + 0.5, 260.0F, 50));
        // A figure in the lab at u -25.5, v -135.5, standing on the floor at -153.
        out.add(new ChronopolisPlan.Person(5350.5, -152.0, -6071.5, 70.0F, 2));
    }

    /** the short shaft above the lab's ceiling hole */
    static void shaft(ChronoBuf b, int x, int z, int u, int v) {
        // It uses the same hole centre as lab and labFloor, so all three must change together.
        double hd = Math.hypot(u, v - -136);
        if (hd > 4.6) return;
        int ceil = -134;
        // Seven rows above the ceiling: air inside 3.5 and a trim lining out to 4.6.
        for (int y = ceil + 1; y <= ceil + 7; y++) b.set(x, y, z, hd <= 3.5 ? CM.AIR : CM.TRIM);
        // The shaft is capped with a dark block eight above the lab ceiling.
        b.set(x, ceil + 8, z, CM.DARK);
    }

    // ---- the mountain ----

    static void mountain(ChronoBuf b, int x, int z, int u, int v, double r) {
        // The block's middle is used, as in build and levels.
        double uu = u + 0.5, vv = v + 0.5;
        double rp = poly(uu, vv);
        double a = Math.atan2(vv, uu);
        // top is the last solid row: the base at 68 plus the tier height.
        int top = 68 + (int) Math.floor(profile(rp));
        int k = 0;                          // the tier this column's rp falls in
        while (k + 1 < TIER_R.length && rp <= TIER_R[k + 1]) k++;
        // A slope column lies within its tier's run of the outer radius; for example rp 100 in
        // tier 2 is 10 inside 110, which is less than the run of 13.
        boolean slope = rp <= TIER_R[0] && TIER_R[k] - rp < TIER_RUN[k];
        double off = a - (SEG / 2 + Math.round((a - SEG / 2) / SEG) * SEG);
        double lat = Math.abs(Math.sin(off)) * r;
        int blade = 0;
        if (rp <= TIER_R[0]) {
            // Solid fill up to three rows below the surface.
            if (top > 68) b.column(x, z, 69, Math.max(69, top - 3), CM.FILL);
            // the outer three blocks carry the skin
            for (int y = Math.max(69, top - 2); y <= top; y++) {
                // Only the top three rows, never below 69, get the patterned skin, and the last of
                // them is marked as the top row.
                b.set(x, y, z, skin(x, y, z, a, r, rp, k, slope, y == top));
            }
            // a rim at the inner edge of each tread
            if (!slope && k + 1 < TIER_R.length) {
                // rim is the distance inward from the top of this tier's slope to the column; tier
                // 2, for example, gets its parapet for rp between 95.8 and 97.
                double rim = TIER_R[k] - TIER_RUN[k] - rp;
                // The innermost tier has no next tier and gets no rim.
                if (rim < 1.2 && top + 1 <= 254) {
                    b.set(x, top + 1, z, CM.TRIM);
                    // An amber block on the rim every 18 arc units, measured at the tier's outer
                    // radius so the spacing matches around each tier.
                    if (Math.floorMod((int) Math.floor(a * TIER_R[k] / 2), 18) == 0 && top + 2 <= 254)
                        b.set(x, top + 2, z, CM.AMBER);
                }
            }
        }
        if (blade > Math.max(top, 68)) {
            for (int y = Math.max(69, top + 1); y <= blade; y++) {
                boolean edge = y >= blade - 1;
                boolean side = lat > 1.4;
                short m = edge ? (lat < 0.8 && Math.floorMod((int) r, 4) == 0 ? CM.AMBER : CM.BRONZE)
                        : side && (y - 68) % 9 == 0 ? CM.TRIM
                        : CM.DARK;
                b.set(x, y, z, m);
            }
        }
    }

    /** skin material: treads with a window band, slopes with glyph belts and window rows */
    static short skin(int x, int y, int z, double a, double r, double rp, int k, boolean slope, boolean top) {
        // hy is the height above the base, the same scale as TIER_T.
        int hy = y - 68;
        if (!slope) {
            // mid is halfway across the tread, between the top of this tier's slope and the next
            // tier's radius; for tier 2 that is (97 + 84) / 2 = 90.5. The innermost tier uses 0 as
            // the inner radius, giving 4.
            double mid = (TIER_R[k] - TIER_RUN[k] + (k + 1 < TIER_R.length ? TIER_R[k + 1] : 0)) / 2.0;
            // Only the top row of a tread is patterned; the two rows beneath it are dark.
            if (!top) return CM.DARK;
            if (Math.abs(rp - mid) < 0.6) {
                int par = (int) Math.floor(a * mid / 2);
                // The window band alternates, one window to every three trim along its length.
                return Math.floorMod(par, 4) == 0 ? CM.WINDOW : CM.TRIM;
            }
            // Otherwise the tread has trim every 5 blocks of rp, over road2.
            return Math.floorMod((int) Math.floor(rp), 5) == 0 ? CM.TRIM : CM.ROAD2;
        }
        // under counts rows below the tread this slope climbs to; for tier 2, with a top of 80, hy
        // 76 and 77 are the glyph belt, and hy 75 and 78 are its bronze rails.
        int under = TIER_T[k] - hy;             // rows beneath this tier's tread
        // The signed arc length in two-block units, so floorMod is used below.
        int arc = (int) Math.floor(a * r / 2);  // cell columns along the perimeter
        if (under >= 3 && under <= 4) return CM.GLYPH;  // the glyph belt
        if (under == 2 || under == 5) return CM.BRONZE;  // its rails
        // ribs along the facet edges
        double face = a - Math.round(a / SEG) * SEG;
        // face is the offset from the nearest multiple of SEG, where poly's d is zero, so the ribs
        // run straight down the middle of each facet within one block; they alternate channel and
        // trim every eight rows.
        if (Math.abs(Math.sin(face)) * r < 1.0) return hy % 8 < 2 ? CM.CHANNEL : CM.TRIM;
        if (hy % 7 == 3) {                      // window rows
            // The window hash is keyed on arc / 3, so windows come lit or dark in runs of three
            // arc units.
            double h = CM.h(arc / 3, hy, 331L);
            // Each window row has a hull mullion every six arc units.
            return Math.floorMod(arc, 6) == 0 ? CM.HULL : h < 0.36
                    ? CM.WINDOW : CM.WINDOW_DARK;
        }
        // The remaining rows cycle every seven: bronze on row 0, trim on row 6, and a grille strip
        // on row 1 across three of every sixteen arc units, hull elsewhere.
        return hy % 7 == 0 ? CM.BRONZE : hy % 7 == 6 ? CM.TRIM
                : hy % 7 == 1 && Math.floorMod(arc, 16) < 3 ? CM.GRILLE : CM.HULL;
    }
}
