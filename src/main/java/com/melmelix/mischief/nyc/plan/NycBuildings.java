/*
 * Turns each lot of the city grid into a building, one block column at a time. configure, or setup
 * when the values are given, runs first and stores on the lot its style, floor count, variant,
 * use, decoration flags and tiers; each tier is a floor range with four wall insets. fill is then
 * called for each column and reads only that stored state. It finds the highest tier whose
 * footprint holds the column and writes every y as facade or interior, then adds the roof or
 * crown. Columns outside the base footprint become forecourt: stoop, fire escape or plaza.
 * Materials come from fixed tables indexed by slices of variant, unless the lot sets an override
 * material.
 */
package com.melmelix.mischief.nyc.plan;

import java.util.ArrayList;
import java.util.List;

public final class NycBuildings {

    /**
     * Ground level. The base layer sits at FLOOR - 1, the ground storey spans FLOOR to FLOOR + 5,
     * and every upper storey is three blocks tall starting at FLOOR + 6.
     */
    static final int FLOOR = 64;

    private NycBuildings() {}

    /**
     * Chooses style and floor count from three hashes of the lot's corners with salts 101 to 103.
     * Style numbers below: 0 glass tower, 1 tower that recedes from every street, 2 prewar with
     * setbacks, 3 loft, 4 tenement, 5 rowhouse. The order is fixed: floors must be known before
     * tiers, and tiers before the flags.
     */
    static void configure(NycGrid.Lot l) {
        double h = NycGrid.hash(l.x0, l.z0, 101);
        double h2 = NycGrid.hash(l.z1, l.x1, 102);
        double h3 = NycGrid.hash(l.x1, l.z0, 103);
        int w = l.width();
        int d = l.depth();
        int cx = (l.x0 + l.x1) / 2;
        int cz = (l.z0 + l.z1) / 2;

        // density falls off with distance from the centre; a few districts stay dense
        double dist = Math.sqrt((double) cx * cx + (cz + 80.0) * (cz + 80.0));
        // Example: a lot centred at cx = 0, cz = 150 gives dist = sqrt(230 * 230) = 230, so core =
        // 1 - 230 / 460 = 0.5. It reaches 0 at 460 blocks out.
        double core = Math.max(0.0, Math.min(1.0, 1.0 - dist / 460.0));
        // Times Square and the band north of cz = -300 keep at least 0.75 density, whatever their
        // distance.
        if (NycGrid.timesSquare(cx, cz) || (cz < -300 && cx > -600 && cx < -170)) {
            core = Math.max(core, 0.75);
        }

        boolean garment = cx < -392 && cz > 100;           // garment district: lofts
        boolean eastSide = cx > 192;
        boolean murray = cz > 60 && cx > -180 || eastSide && cz > -120; // grid blocks: brownstones
        // Bits 2 and 8 are sides 1 and 3 in BIT, so a street on the x1 or x0 edge counts as an
        // avenue front.
        boolean avenue = (l.fronts & 0xa) != 0;
        boolean third = cx > 150;                          // very east: tenements
        // Both dimensions must be at least 20 for a lot to count as big.
        boolean big = Math.min(w, d) >= 20;                // potential superblock

        // variant is read later by many tables through different divisors and moduli, so each
        // material choice uses a different slice of the same number.
        l.variant = (int) (h3 * 1000);

        int f;
        // The first matching branch wins. The garment district is tested before the grid blocks,
        // so a lot in both areas builds as garment.
        if (garment && !big) {
            l.style = h < 0.55 ? 3 : h < 0.85 ? 2 : 4;
            // Example: h2 = 0.5 gives a tenement 5 + 1 = 6 floors, and any other style 10 + 5 = 15
            // floors.
            f = l.style == 4 ? 5 + (int) (h2 * 2) : 10 + (int) (h2 * 10);
        } else if (garment) {
            // superblock in the garment district
            l.style = h < 0.5 ? 3 : h < 0.8 ? 2 : 0;
            f = 14 + (int) (h2 * 16);
        } else if (!avenue && murray && !big) {
            // grid blocks: a small lot is a rowhouse; bigger ones become walk-ups
            if (w <= 6 || (w <= 8 && h < 0.5)) {              // rowhouse
                l.style = 5;
                f = 4;
            } else if (w <= 12) {
                l.style = h < 0.6 ? 4 : 3;
                f = l.style == 4 ? 5 + (int) (h2 * 2) : 8 + (int) (h2 * 5);
            } else {
                l.style = h < 0.5 ? 3 : 2;
                f = 10 + (int) (h2 * 10);
            }
        } else if (!avenue && !big) {
            // interior infill blocks
            if (w <= 7) {
                l.style = h < 0.55 ? 4 : 3;
                f = l.style == 4 ? 5 + (int) (h2 * 2) : 7 + (int) (h2 * 6);
            } else if (w <= 14) {
                l.style = h < 0.45 ? 3 : h < 0.85 ? 2 : 0;
                // The core term stretches the range. With core = 0.5 and h2 = 0.5, f = 10 + (int)
                // (0.5 * 15) = 17.
                f = 10 + (int) (h2 * (8 + 14 * core));
            } else {
                l.style = h < 0.5 ? 2 : h < 0.8 ? 0 : 1;
                f = 16 + (int) (h2 * (12 + 22 * core));
            }
        } else if (big) {
            l.style = h < 0.38 ? 0 : h < 0.55 ? 1 : 2;
            // Example: core = 0.5 and h2 = 0.5 give 22 + 13 + 9 = 44 floors, or 36 inside the grid
            // blocks.
            f = 22 + (int) (core * 26) + (int) (h2 * 18);
            if (murray) f -= 8;   // grid-block towers stay modest
        } else {
            // A tenement can appear on an avenue or big-lot branch only east of cx = 150, and only
            // with h < 0.35.
            l.style = third && h < 0.35 ? 4
                    : h < 0.55 ? 2 : h < 0.8 ? 3 : 0;
            f = l.style == 4 ? 5 + (int) (h2 * 2) : 9 + (int) (h2 * (10 + 16 * core));
        }

        // glass towers get a minimum height
        if (l.style == 0 && f < 14) f = 14 + (int) (h2 * 6);

        // A glass tower below 14 floors has just been raised to 14 to 19. Every style is then held
        // to 3 to 70 floors.
        f = Math.max(3, Math.min(f, 70));
        l.floors = f;
        // tiers reads l.style and the final floor count, so it must run after both are set.
        l.tiers = tiers(l, f, h, h2);

        boolean tall = f >= 16;
        // Rowhouses always get use 5. Tall, big, non-loft lots get use 1, the office lobby.
        // Otherwise h3 selects a use: below 0.25 gives 2, below 0.35 gives 3, below 0.5 gives 6,
        // else 0.
        l.use = l.style == 5 ? 5
                : tall && big && l.style != 3 ? 1
                : h3 < 0.25 ? 2
                : h3 < 0.35 ? 3
                : h3 < 0.50 ? 6
                : 0;

        // Water towers need a lot at least 7 wide and a loft, tenement or prewar building under 26
        // floors. A fourth hash then keeps about 65 percent of them.
        l.waterTower = (l.style == 3 || l.style == 4
                || (l.style == 2 && f < 26))
                && w >= 7 && NycGrid.hash(l.x0, l.z1, 104) < 0.65;
        l.scaffold = l.fronts != 0 && l.style != 5 && NycGrid.hash(l.z0, l.x1, 105) < 0.08;
        l.crown = l.style == 2 && f >= 24 && NycGrid.hash(l.x1, l.z1, 106) < 0.22;
        // The crown is decided after the water tower, so a lot that qualifies for both keeps only
        // the crown.
        if (l.crown) l.waterTower = false;   // crowned towers carry no water tower
    }

    /**
     * Fixes style, floors, variant and use directly and clears all three decoration flags. It does
     * not touch the material overrides.
     */
    static void setup(NycGrid.Lot l, int style, int floors, int variant, int use) {
        l.style = style;
        l.floors = floors;
        l.variant = variant;
        l.use = use;
        // Uses the same salts 101 and 102 as configure, so the tier shapes match what configure
        // would build for these floors.
        l.tiers = tiers(l, floors, NycGrid.hash(l.x0, l.z0, 101), NycGrid.hash(l.z1, l.x1, 102));
        l.crown = false;
        l.waterTower = false;
        l.scaffold = false;
    }

    /**
     * Vertical layout: {firstFloor, lastFloor, inset side 0, inset side 1,
     * inset side 2, inset side 3} per tier — how far each wall recedes from
     * the lot line.
     */
    private static int[][] tiers(NycGrid.Lot l, int f, double h, double h2) {
        int w = l.width();
        int d = l.depth();
        int fr = l.fronts;
        // Styles without a case, such as the loft, get one full-height tier with no insets.
        switch (l.style) {
            case 0 -> {
                // Only large glass lots with h2 < 0.45 get a plaza; those up to 0.8 fall through
                // to the podium test.
                if (Math.min(w, d) >= 26 && h2 < 0.45) {
                    // plaza: recede from every street
                    int p = 5;
                    // front() insets only the sides that carry a street bit, so party walls stay
                    // on the lot line and the plaza opens only toward streets.
                    return new int[][]{{0, f - 1, front(fr, 1, p), front(fr, 2, p), front(fr, 4, p), front(fr, 8, p)}};
                } else if (Math.min(w, d) >= 20 && h2 < 0.8) {
                    // podium with a recessed shaft above
                    int pod = 3 + (int) (h * 3);
                    // Example: h = 0.5 gives pod = 4. Floors 0 to 4 fill the lot, and floors 5 to
                    // f - 1 are inset 3 on every side.
                    return new int[][]{
                            {0, pod, 0, 0, 0, 0},
                            {pod + 1, f - 1, 3, 3, 3, 3}
                    };
                }
                return new int[][]{{0, f - 1, 0, 0, 0, 0}};
            }
            case 1 -> {
                // recede from every street
                if (Math.min(w, d) >= 24) {
                    int p = 4;
                    return new int[][]{{0, f - 1, front(fr, 1, p), front(fr, 2, p), front(fr, 4, p), front(fr, 8, p)}};
                }
                return new int[][]{{0, f - 1, 0, 0, 0, 0}};
            }
            case 2 -> {
                if (f >= 16 && Math.min(w, d) >= 16) {
                    // wedding-cake setbacks
                    List<int[]> out = new ArrayList<>();
                    // Example: f = 30 and h = 0.5 give a first tier covering floors 0 to 14.
                    int lo = 0, hi = Math.min(f - 1, 10 + (int) (h * 9));
                    int in = 0;
                    while (true) {
                        out.add(new int[]{lo, hi, in, in, in, in});
                        if (hi >= f - 1) break;
                        // The step varies with the floor where the tier ends. A hash of 0.7 gives
                        // 2 + 1 = 3.
                        int step = 2 + (int) (NycGrid.hash(l.x0 + hi, l.z0, 107) * 2);
                        // Example: on a 20-wide lot with in = 4, a step of 3 leaves 20 - 14 = 6 <
                        // 8, so no further setback is made.
                        if (Math.min(w, d) - 2 * (in + step) < 8) {   // too narrow: carry straight up
                            // Rather than add a narrow tier, the last tier is stretched to the top
                            // floor, so the tiers always end at f - 1.
                            out.get(out.size() - 1)[1] = f - 1;
                            break;
                        }
                        in += step;
                        lo = hi + 1;
                        // The next tier starts one floor above the last and is 4 to 13 floors tall
                        // before the clamp to f - 1.
                        hi = Math.min(f - 1, lo + 4 + (int) (NycGrid.hash(l.x0, l.z0 + hi, 108) * 10));
                    }
                    return out.toArray(new int[0][]);
                }
                return new int[][]{{0, f - 1, 0, 0, 0, 0}};
            }
            // The 2-block strip on street sides 0 and 2 is open ground, where forecourt builds the
            // fire escape.
            case 4 -> {
                // set back from the side 0 and side 2 streets for the fire escape
                return new int[][]{{0, f - 1, front(fr, 1, 2), 0, front(fr, 4, 2), 0}};
            }
            // The 3-block strip on street sides 0 and 2 holds the stoop, which forecourt draws.
            case 5 -> {
                // set back from the side 0 and side 2 streets for the stoop
                return new int[][]{{0, f - 1, front(fr, 1, 3), 0, front(fr, 4, 3), 0}};
            }
            default -> {
                return new int[][]{{0, f - 1, 0, 0, 0, 0}};
            }
        }
    }

    /**
     * Returns v only when the side's bit is set. For example, fronts = 5 (sides 0 and 2) gives 0
     * for bit 2.
     */
    private static int front(int fronts, int side, int v) {
        return (fronts & side) != 0 ? v : 0;
    }

    // ═══ materials ═══
    static final int[] GLASSES = {NycCodes.G_BLUE, NycCodes.G_CYAN, NycCodes.G_GREY, NycCodes.G_BLACK, NycCodes.G_DBLUE,
            NycCodes.G_GREEN, NycCodes.G_LIGHT, NycCodes.G_BLUE, NycCodes.G_GREY};
    /**
     * Tables are indexed by variant modulo their length. Entries listed twice, as in GLASSES and
     * PREWAR_WALL, are picked about twice as often.
     */
    static final int[] MULLIONS = {NycCodes.C_LIGHT, NycCodes.STEEL, NycCodes.DEEPSLATE_POLISHED,
            NycCodes.C_BLACK, NycCodes.C_WHITE, NycCodes.C_BROWN};
    static final int[] PREWAR_WALL = {NycCodes.BUFF, NycCodes.LIMESTONE, NycCodes.BRICK, NycCodes.BRICK_GREY,
            NycCodes.TAN, NycCodes.BRICK_ORANGE, NycCodes.CALCITE, NycCodes.BUFF, NycCodes.BRICK};
    static final int[] PREWAR_TRIM = {NycCodes.LIMESTONE_CUT, NycCodes.STONE_BRICKS, NycCodes.DIORITE,
            NycCodes.BRICK_DARK, NycCodes.LIMESTONE};
    static final int[] LOFT_WALL = {NycCodes.BRICK, NycCodes.BRICK_DARK, NycCodes.BRICK_ORANGE,
            NycCodes.BUFF, NycCodes.BRICK_MUD, NycCodes.BRICK};
    static final int[] TENEMENT_WALL = {NycCodes.BRICK, NycCodes.BRICK_DARK, NycCodes.BRICK_ORANGE,
            NycCodes.BRICK_BROWN, NycCodes.BUFF, NycCodes.BRICK};
    static final int[] BROWN_WALL = {NycCodes.BROWNSTONE, NycCodes.BRICK_BROWN, NycCodes.BRICK_ORANGE,
            NycCodes.GRANITE, NycCodes.BROWNSTONE};
    static final int[] WINDOWS = {NycCodes.G_GREY, NycCodes.G_TINT, NycCodes.G_BLACK, NycCodes.G_LIGHT,
            NycCodes.G_GREY};
    static final int[] SPANDREL = {NycCodes.C_WHITE, NycCodes.MARBLE, NycCodes.C_LIGHT, NycCodes.LIMESTONE,
            NycCodes.CALCITE};
    static final int[] ROOFS = {NycCodes.C_LIGHT, NycCodes.TUFF, NycCodes.ANDESITE, NycCodes.C_GREY,
            NycCodes.GRAVEL};
    static final int[] SIGNS = {NycCodes.C_RED, NycCodes.C_GREEN, NycCodes.C_BLUE, NycCodes.C_BLACK,
            NycCodes.C_WHITE, NycCodes.C_YELLOW, NycCodes.C_ORANGE, NycCodes.C_CYAN};

    /**
     * A non-negative wallMat on the lot replaces the table choice. trim and window follow the same
     * rule with their own fields.
     */
    static int wall(NycGrid.Lot l) {
        if (l.wallMat >= 0) return l.wallMat;
        int v = l.variant;
        return switch (l.style) {
            case 0 -> MULLIONS[v % MULLIONS.length];
            case 1 -> SPANDREL[v % SPANDREL.length];
            case 2 -> PREWAR_WALL[v % PREWAR_WALL.length];
            case 3 -> LOFT_WALL[v % LOFT_WALL.length];
            case 4 -> TENEMENT_WALL[v % TENEMENT_WALL.length];
            case 5 -> BROWN_WALL[v % BROWN_WALL.length];
            default -> NycCodes.BUFF;
        };
    }

    static int trim(NycGrid.Lot l) {
        if (l.trimMat >= 0) return l.trimMat;
        return switch (l.style) {
            // Dividing by 7 first keeps the trim pick from simply following the wall pick, which
            // uses variant directly.
            case 2 -> PREWAR_TRIM[(l.variant / 7) % PREWAR_TRIM.length];
            case 3 -> (l.variant / 7) % 2 == 0 ? NycCodes.DEEPSLATE_POLISHED : NycCodes.C_LIGHT;
            case 4 -> (l.variant / 7) % 2 == 0 ? NycCodes.LIMESTONE : NycCodes.C_LIGHT;
            case 5 -> NycCodes.BRICK_BROWN;
            default -> NycCodes.C_LIGHT;
        };
    }

    static int window(NycGrid.Lot l) {
        if (l.glassMat >= 0) return l.glassMat;
        // Glass divides by 3 and style 1 divides by 5, so the glass tint varies separately from
        // the mullion or spandrel colour.
        if (l.style == 0) return GLASSES[(l.variant / 3) % GLASSES.length];
        if (l.style == 1)
            return new int[]{NycCodes.G_GREY, NycCodes.G_BLUE, NycCodes.G_BLACK, NycCodes.G_CYAN}[(l.variant / 5) % 4];
        return WINDOWS[(l.variant / 11) % WINDOWS.length];
    }

    // ═══ per-column assembly ═══

    static void fill(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        // Writes one column of the lot. It needs configure or setup to have filled l.tiers.
        int[][] t = l.tiers;
        int top = -1;
        // Insets only grow going up, so a higher tier's footprint lies inside the lower ones. The
        // last tier that contains the column is therefore the topmost one standing over it.
        for (int i = 0; i < t.length; i++) if (inside(l, t[i], x, z)) top = i;
        // The base block is written first. The Broadway and forecourt branches then replace it
        // with sidewalk.
        c.set(FLOOR - 1, NycCodes.STONE);

        int bway = NycGrid.broadwayFace(x, z);

        // This test runs only for columns under the building, before the forecourt test, so the
        // Broadway cut wins over the building.
        if (top >= 0 && NycGrid.broadwayDist(x, z) >= 0 && NycGrid.broadwayPiece(l, x, z) < 6) {
            // Broadway cuts through this part of the lot: pave it as sidewalk
            c.set(FLOOR - 1, NycCodes.WALK);
            c.set(FLOOR, ((x + z) & 3) == 0 ? NycCodes.DIORITE_SLAB : NycCodes.WALK_SLAB);
            return;
        }
        // Outside even tier 0, the column is open ground of the lot.
        if (top < 0) {
            forecourt(c, l, x, z);
            return;
        }
        int lastFloor = t[top][1];
        // The roof sits above the last floor of the topmost tier covering this column, so columns
        // under setbacks stop at their own tier.
        int roofY = NycPlan.floorY(lastFloor + 1);
        for (int y = FLOOR; y < roofY; y++) {
            // Example: FLOOR + 5 gives floor 0, FLOOR + 6 to FLOOR + 8 give floor 1, and FLOOR + 9
            // gives floor 2.
            int fl = y < FLOOR + 6 ? 0 : (y - (FLOOR + 6)) / 3 + 1;
            int ti = 0;
            // Takes the last tier whose first floor is at or below fl. This depends on the tiers
            // being listed bottom-up, and ti never goes past top.
            for (int i = 0; i <= top; i++) if (fl >= t[i][0]) ti = i;

            // A Broadway face overrides the tier geometry, so the column is always facade there.
            int side = bway >= 0 ? bway : side(l, t[ti], x, z);
            if (side >= 0) c.set(y, facade(l, ti, side, x, z, y));
            else c.set(y, interior(l, t[ti], x, z, y, fl));
        }
        // The roof is drawn with the top tier found above, and may write crown, bulkhead, tank or
        // vent blocks above roofY.
        roof(c, l, t, top, x, z, roofY);
        // Broadway faces get a parapet
        if (bway >= 0 && !(top == t.length - 1 && l.crown)) {
            // Overwrites what roof() put at roofY and roofY + 1. It is skipped for a crowned top
            // tier so the crown stays whole.
            c.set(roofY, wall(l));
            c.set(roofY + 1, l.style == 0 ? NycCodes.G_LIGHT
                    : l.style == 1 ? wall(l) : trim(l));
        }
    }

    static boolean broadway(int x, int z) {
        return NycGrid.broadwayFace(x, z) >= 0;
    }

    /**
     * Insets by index: t[2] from the z0 edge (side 0), t[3] from x1 (side 1), t[4] from z1 (side
     * 2), t[5] from x0 (side 3). Bounds are inclusive.
     */
    static boolean inside(NycGrid.Lot l, int[] t, int x, int z) {
        return z >= l.z0 + t[2] && x <= l.x1 - t[3]
                && z <= l.z1 - t[4] && x >= l.x0 + t[5];
    }

    /** Which facade side the column lies on, or -1; at corners a front side wins over a party wall. */
    static int side(NycGrid.Lot l, int[] t, int x, int z) {
        // Edges of the tier footprint, inclusive, as in inside().
        int fz0 = l.z0 + t[2];
        int fx1 = l.x1 - t[3];
        int fz1 = l.z1 - t[4];
        int fx0 = l.x0 + t[5];
        int best = -1;
        if (z == fz0) best = 0;
        // At a corner, side 0 is kept unless it is a party wall and the later side is a front.
        // Sides 3 and 1 can take over the same way.
        if (z == fz1 && (best < 0 || !front(l, t, best) && front(l, t, 2))) best = 2;
        if (x == fx0 && (best < 0 || !front(l, t, best) && front(l, t, 3))) best = 3;
        if (x == fx1 && (best < 0 || !front(l, t, best) && front(l, t, 1))) best = 1;
        return best;
    }

    /**
     * A corner lies on the footprint edge in both axes, meaning one of the four corner columns of
     * the tier.
     */
    static boolean corner(NycGrid.Lot l, int[] t, int x, int z) {
        int fz0 = l.z0 + t[2];
        int fx1 = l.x1 - t[3];
        int fz1 = l.z1 - t[4];
        int fx0 = l.x0 + t[5];
        return (z == fz0 || z == fz1) && (x == fx0 || x == fx1);
    }

    /**
     * Maps side index to its bit in fronts: side 0 is 1, side 1 is 2, side 2 is 4 and side 3 is 8.
     */
    private static final int[] BIT = {1, 2, 4, 8};

    /**
     * A facade has windows where a street runs, where the tier is set back
     * on that side, above a base tier, or on tall towers of styles 0 and 1.
     * Other walls are blank party walls.
     */
    static boolean front(NycGrid.Lot l, int[] t, int side) {
        // Any one condition makes the side open. An upper tier, where t[0] > 0, is windowed on all
        // four sides.
        return (l.fronts & BIT[side]) != 0 || t[2 + side] > 0
                || t[0] > 0                                        // upper tier
                || ((l.style == 0 || l.style == 1) && l.floors >= 20);
    }

    /** Where a street actually runs along this side. */
    static boolean streetSide(NycGrid.Lot l, int side) {
        return (l.fronts & BIT[side]) != 0;
    }

    /** Offset along the facade axis for the given side; 0 = axis origin. */
    static int u(NycGrid.Lot l, int[] t, int side, int x, int z) {
        // Runs along x for sides 0 and 2 and along z for sides 1 and 3, starting at the inset
        // footprint corner. It is 0 at x0 + t[5] or z0 + t[2].
        return side == 0 || side == 2 ? x - (l.x0 + t[5]) : z - (l.z0 + t[2]);
    }

    /**
     * Length of that facade in blocks, both ends included. Example: x0 = 10, x1 = 29 and insets of
     * 3 on sides 1 and 3 give 29 - 3 - 13 + 1 = 14.
     */
    static int len(NycGrid.Lot l, int[] t, int side) {
        return side == 0 || side == 2
                ? l.x1 - t[3] - (l.x0 + t[5]) + 1
                : l.z1 - t[4] - (l.z0 + t[2]) + 1;
    }

    // ═══ facades ═══

    static int facade(NycGrid.Lot l, int ti, int side, int x, int z, int y) {
        // Returns the block for one facade position. u and n place it along the wall, and y picks
        // the storey and the row within it.
        int[] t = l.tiers[ti];
        int u = u(l, t, side, x, z);
        int n = len(l, t, side);
        boolean bw = broadway(x, z);
        // Broadway faces never count as corners, so their corner columns get ordinary bays.
        boolean corner = !bw && corner(l, t, x, z);
        boolean open = bw || front(l, t, side);

        // Broadway: measure along the whole lot
        if (bw) {
            // Broadway cuts across the lot at an angle, so u and n are measured from the lot line
            // instead of the tier footprint.
            u = side == 0 || side == 2 ? x - l.x0 : z - l.z0;
            n = side == 0 || side == 2 ? l.width() : l.depth();
        }

        // Times Square: screens on the street faces
        if (NycGrid.timesSquare(x, z) && (bw || streetSide(l, side)) && y >= FLOOR + 2 && y <= FLOOR + 35) {
            // NONE from the screen lookup means no screen here, and the normal facade continues.
            int sc = NycScreens.at(l, side, u, n, y, l.floors);
            if (sc != NycCodes.NONE) return sc;
        }

        if (y < FLOOR + 6) {
            // Storefronts appear only on tier 0, where t[0] is 0, and only where a street runs,
            // Broadway passes, or the tier is set back on that side. Everything else gets a blank
            // ground wall.
            return ground(l, t, side, u, n, y, corner, open && t[0] == 0 && (bw || streetSide(l, side) || t[2 + side] > 0));
        }

        // upper floors
        int r = (y - (FLOOR + 6)) % 3;   // row within the storey
        // Example: y = FLOOR + 10 gives r = 1 and fl = 2. Row 0 is the floor-line band of each
        // storey.
        int fl = (y - (FLOOR + 6)) / 3 + 1;
        int wall = wall(l);
        int win = window(l);
        int trim = trim(l);
        // Marks the top band of the tier. Prewar, loft, tenement and rowhouse facades draw it in
        // trim as a cornice.
        boolean tierTop = fl == t[1] + 1 || (fl == t[1] && r == 2);

        // Party walls are blank, except prewar buildings over 14 floors, which get a window at
        // every seventh column, u % 7 == 3, outside row 0.
        if (!open) {
            // party wall, with a few light-well windows on tall prewar buildings
            if (l.style == 2 && l.floors > 14 && r != 0 && u % 7 == 3) return win;
            return l.style == 0 || l.style == 1
                    ? NycCodes.C_LIGHT : wall;
        }
        return switch (l.style) {
            case 0 -> {
                // variant % 4 selects one of four glass patterns: spandrel bands, punched windows,
                // black strips, or a plain curtain wall.
                int v = l.variant % 4;
                int spandrel = v == 0 ? darker(win) : wall;
                if (corner) yield v == 0 ? spandrel : wall;
                if (v == 0) yield r == 0 ? spandrel : win;           // spandrel bands
                if (v == 1) yield u % 3 == 0 || r == 0 ? wall : win; // punched windows
                if (v == 2) yield u % 2 == 0 ? wall : r == 0 ? NycCodes.G_BLACK : win; // black spandrel strips
                yield u % 2 == 0 ? wall : win;                       // curtain wall
            }
            case 1 -> {
                if (corner) yield wall;
                yield r == 0 ? wall : (u % 5 == 0 ? (l.variant % 2 == 0 ? NycCodes.STEEL : NycCodes.C_LIGHT) : win);
            }
            case 2 -> {
                if (corner) yield fl <= 2 ? NycCodes.LIMESTONE_CUT : wall; // cut stone at the base corners
                // The first two upper storeys of a prewar building form a stone base: cut stone
                // piers every third column and limestone on row 0.
                if (fl <= 2) yield u % 3 == 0 ? NycCodes.LIMESTONE_CUT : r == 0 ? NycCodes.LIMESTONE : win;
                if (tierTop && r != 1) yield trim;
                if (u % 3 == 0) yield wall;
                yield r == 0 ? ((l.variant / 13) % 2 == 0 ? wall : trim) : win;
            }
            case 3 -> {
                if (corner) yield wall;                    // no corner glazing in a loft
                if (fl == t[1] + 1 || (fl == t[1] && r == 2)) yield trim;
                yield u % 3 == 0 || r == 0 ? wall : win;   // factory bands
            }
            case 4 -> {
                if (corner) yield wall;
                if (fl == t[1] + 1 || (fl == t[1] && r == 2)) yield trim;
                // Sills are trim only on street sides. Other open sides, such as setbacks, keep
                // plain wall on row 0.
                if (r == 0) yield u % 3 == 0 || !streetSide(l, side) ? wall : trim; // sills on street sides
                yield u % 3 == 0 || u == n - 1 ? wall : win;
            }
            case 5 -> {
                // The end piers at u = 0 and u = n - 1 frame each rowhouse, so windows fall only
                // on odd interior columns.
                if (corner || u == 0 || u == n - 1) yield wall;
                if (fl == t[1] + 1 || (fl == t[1] && r == 2)) yield trim;
                yield r == 0 ? wall : (u % 2 == 1 ? win : wall); // alternating windows and piers
            }
            default -> wall;
        };
    }

    /**
     * Maps a glass colour to a darker one. Any colour not listed becomes black glass.
     */
    private static int darker(int g) {
        return g == NycCodes.G_BLUE ? NycCodes.G_DBLUE
                : g == NycCodes.G_LIGHT ? NycCodes.G_GREY
                : g == NycCodes.G_CYAN ? NycCodes.G_GREEN
                : NycCodes.G_BLACK;
    }

    // ═══ ground floor ═══

    static int ground(NycGrid.Lot l, int[] t, int side, int u, int n, int y, boolean corner, boolean front) {
        int wall = wall(l);
        // Base course at y == FLOOR. Rowhouses use their own wall, so their front stays one
        // material.
        int base = l.style == 0 || l.style == 1 ? NycCodes.BLACK_GRANITE
                : l.style == 2 ? NycCodes.LIMESTONE_CUT
                : l.style == 5 ? wall : NycCodes.GRANITE;

        // Blank ground wall, with the base course on the bottom row.
        if (!front) {
            // blank party wall
            return y == FLOOR ? base
                    : l.style == 0 || l.style == 1
                    ? NycCodes.C_LIGHT : wall;
        }
        // Door columns u = 1 and 2 match the stoop's door columns. The oak sill at FLOOR + 2 meets
        // the top of the stoop, and FLOOR + 3 to 4 is left open.
        if (l.style == 5) {
            int door = 1;
            if (y == FLOOR) return base;
            if (u == door || u == door + 1) {
                return y == FLOOR + 3 || y == FLOOR + 4 ? NycCodes.NONE
                        : y == FLOOR + 2 ? NycCodes.OAK : wall;
            }
            if (u == 0 || u == n - 1) return wall;
            return y == FLOOR + 1 || y == FLOOR + 3 || y == FLOOR + 4 ? window(l) : wall;
        }
        // Corner columns are solid base up to the trim band at FLOOR + 5.
        if (corner) {
            return y == FLOOR + 5 ? trim(l) : base;
        }
        // Example: n = 20 gives mid = 10. Columns 9 to 11 have a marble sill and are open from
        // FLOOR + 1 to FLOOR + 3.
        if (l.use == 1) {
            // office lobby with a central entrance
            int mid = n / 2;
            if (y == FLOOR) return Math.abs(u - mid) <= 1 ? NycCodes.MARBLE : base;
            if (y >= FLOOR + 1 && y <= FLOOR + 3 && Math.abs(u - mid) <= 1) return NycCodes.NONE;
            if (y == FLOOR + 5) return l.style == 2 ? NycCodes.LIMESTONE_CARVED : NycCodes.STEEL;
            return u % 4 == 0 ? NycCodes.STEEL : NycCodes.GLASS;
        }
        // storefront story: bays inside the lot
        int sw = shopWidth(l);
        // floorMod keeps the bay index valid even if u were negative.
        int m = Math.floorMod(u, sw);
        // Each shop, numbered by u / sw, gets one sign colour for its whole width.
        if (y == FLOOR + 5) {
            // sign band, one colour per shop
            return SIGNS[(int) (NycGrid.hash(l.x0 + u / sw, l.z0, 121) * SIGNS.length)];
        }
        // Bay dividers fall every sw columns, but not at u = 0. A plain light trim is replaced by
        // wall so the dividers stand out.
        if (m == 0 && u > 0) {
            // party wall between shops
            return y == FLOOR ? base : trim(l) == NycCodes.C_LIGHT ? wall : trim(l);
        }
        int door = sw / 2;
        // Example: sw = 7 gives door = 3, so m = 3 and 4 are the doorway. It is open up to FLOOR +
        // 2, and use 4 puts steel in the transom at FLOOR + 3.
        if (m == door || m == door + 1) {
            return y == FLOOR ? floor(l)
                    : y <= FLOOR + 2 ? NycCodes.NONE
                    : y == FLOOR + 3 ? (l.use == 4 ? NycCodes.STEEL : NycCodes.GLASS)
                    : NycCodes.GLASS;
        }
        if (y == FLOOR) return base;
        return NycCodes.GLASS;   // window wall over the bulkhead
    }

    /**
     * Example: a longest side of 8 gives 8-wide shops, 4 gives 5, and any length over 9 gives 7.
     */
    static int shopWidth(NycGrid.Lot l) {
        int w = Math.max(l.width(), l.depth());
        return w <= 9 ? Math.max(5, w) : 7;
    }

    /**
     * Floor material by use. The default case spreads birch, diorite and oak by variant % 3.
     */
    static int floor(NycGrid.Lot l) {
        return switch (l.use) {
            case 1, 3 -> NycCodes.MARBLE;
            case 2 -> NycCodes.C_WHITE;
            case 5 -> NycCodes.OAK;
            case 6 -> NycCodes.SPRUCE;
            default -> l.variant % 3 == 0 ? NycCodes.BIRCH
                    : l.variant % 3 == 1 ? NycCodes.DIORITE : NycCodes.OAK;
        };
    }

    // ═══ interiors ═══

    static int interior(NycGrid.Lot l, int[] t, int x, int z, int y, int fl) {
        // Floor 0 is the six-block ground storey, handled separately. Upper floors are an empty
        // slab grid.
        if (fl == 0) return groundInside(l, t, x, z, y);
        int r = (y - (FLOOR + 6)) % 3;

        // elevator core
        if (core(l, t, x, z)) return NycCodes.C_LIGHT;

        // Row 0 of each storey is the slab. A lamp sits at every seventh x and z, on about 55
        // percent of floors.
        if (r == 0) {
            // ceiling slab with lights on a grid
            if (Math.floorMod(x, 7) == 3 && Math.floorMod(z, 7) == 3
                    && NycGrid.hash(l.x0 + fl, l.z0, 131) < 0.55) return NycCodes.LAMP_SEA;
            return NycCodes.C_LIGHT;
        }
        return NycCodes.NONE;   // open space between slabs
    }

    /** Central elevator core of tall buildings: a quarter of each footprint dimension. */
    static boolean core(NycGrid.Lot l, int[] t, int x, int z) {
        // Buildings under 12 floors, or with a footprint under 14 in either dimension, have no
        // core.
        if (l.floors < 12) return false;
        int fx0 = l.x0 + t[5];
        int fx1 = l.x1 - t[3];
        int fz0 = l.z0 + t[2];
        int fz1 = l.z1 - t[4];
        int w = fx1 - fx0 + 1;
        int d = fz1 - fz0 + 1;
        if (w < 14 || d < 14) return false;
        int cw = w / 4;
        int cd = d / 4;
        int cx = (fx0 + fx1) / 2;
        int cz = (fz0 + fz1) / 2;
        // Example: a 20 by 16 footprint gives cw = 5 and cd = 4, so the core spans centre plus or
        // minus 2 in both axes, 5 by 5 blocks.
        return Math.abs(x - cx) <= cw / 2 && Math.abs(z - cz) <= cd / 2;
    }

    static int groundInside(NycGrid.Lot l, int[] t, int x, int z, int y) {
        if (y == FLOOR) {
            // Uses 2 and 4 get a checkerboard floor built from the parity of x + z.
            if (l.use == 2 || l.use == 4)
                return (x + z & 1) == 0 ? NycCodes.C_WHITE : NycCodes.C_BLACK;
            return floor(l);
        }
        // Rowhouses get an oak floor at FLOOR + 2, matching the raised door, with solid wall
        // beneath it and warm lamps at the ceiling.
        if (l.style == 5) {
            return y == FLOOR + 5 && Math.floorMod(x + z, 5) == 0 ? NycCodes.LAMP_WARM
                    : y >= FLOOR + 3 ? NycCodes.NONE : y == FLOOR + 2 ? NycCodes.OAK : wall(l);
        }
        // ceiling lights
        if (y == FLOOR + 5) {
            return Math.floorMod(x, 5) == 2 && Math.floorMod(z, 5) == 2 ? NycCodes.LAMP_SEA : NycCodes.NONE;
        }
        // f: depth from the main front, u: offset along it
        int fz0 = l.z0 + t[2];
        int fx1 = l.x1 - t[3];
        int fz1 = l.z1 - t[4];
        int fx0 = l.x0 + t[5];
        // Rotates the coordinates so f counts depth in from the main front and u runs along it.
        // The same layouts then work for any street side.
        int side = mainFront(l);
        int f, u;
        switch (side) {
            case 0 -> { f = z - fz0; u = x - fx0; }
            case 1 -> { f = fx1 - x; u = z - fz0; }
            case 2 -> { f = fz1 - z; u = x - fx0; }
            default -> { f = x - fx0; u = z - fz0; }
        }
        // back is the distance from the rear wall; back = 0 is the last row.
        int depth = side == 0 || side == 2 ? fz1 - fz0 + 1 : fx1 - fx0 + 1;
        int back = depth - 1 - f;
        if (l.use == 1) {
            // A core block is a facing block when its neighbour toward the main front is not core.
            // Only that face gets doors.
            if (core(l, t, x, z)) {
                // elevator doors on the core face toward the entrance
                boolean face = !core(l, t, x + (side == 1 ? 1 : side == 3 ? -1 : 0),
                        z + (side == 2 ? 1 : side == 0 ? -1 : 0));
                // Doors go on every third column of the face, two blocks high. The FLOOR + 2 block
                // carries an extra flag, as the roof bulkhead door does.
                if (face && y <= FLOOR + 2 && Math.floorMod(u, 3) == 1) {
                    return NycCodes.face(NycCodes.STEEL_DOOR, side) | (y == FLOOR + 2 ? 0x1000 : 0);
                }
                return y <= FLOOR + 3 ? NycCodes.MARBLE : NycCodes.C_LIGHT;
            }
            // The desk is five wide, centred on the footprint, three rows in from the front.
            if (f == 3 && Math.abs(u - (side == 0 || side == 2 ? (fx1 - fx0) / 2 : (fz1 - fz0) / 2)) <= 2 && y == FLOOR + 1)
                return NycCodes.DARK_OAK;    // reception desk
            if ((f == 1 || back == 1) && y <= FLOOR + 2 && Math.floorMod(u, 6) == 3)
                return NycCodes.FLOWER_POT;
            return NycCodes.NONE;
        }
        int sw = shopWidth(l);
        int m = Math.floorMod(u, sw);
        // Bay dividers start two rows back (f > 1), which leaves a shared aisle behind the
        // storefront.
        if (m == 0 && u > 0 && f > 1) return NycCodes.BUFF; // bay party wall
        // The rear wall is solid in every shop layout.
        if (back <= 0) return NycCodes.BUFF;                   // rear wall
        switch (l.use) {
            case 2 -> {
                if (f == 4 && m != 1 && y == FLOOR + 1) return NycCodes.STEEL;   // counter
                if (f == 4 && m != 1 && y == FLOOR + 2) return NycCodes.GLASS;
                return back == 1 && y <= FLOOR + 3 ? (y == FLOOR + 3 ? NycCodes.C_WHITE : NycCodes.BARREL) : NycCodes.NONE;
            }
            // The counter runs across the middle of the depth, with a glass pane whose state
            // depends on the front's axis. It skips the m == 1 column as a passage.
            case 3 -> {
                if (f == depth / 2 && y <= FLOOR + 2 && m != 1)      // counter with a glass screen across the middle
                    return y == FLOOR + 1 ? NycCodes.MARBLE
                            : NycCodes.PANE_GREY | (side == 0 || side == 2 ? 327680 : 163840);
                return NycCodes.NONE;
            }
            case 6 -> {
                if (back == 1 && y == FLOOR + 1) return NycCodes.SPRUCE;       // back counter
                // Tables and seats sit in a 3 by 3 pattern from f = 2 up to four rows before the
                // back. Seats face the main front.
                if (f >= 2 && f < depth - 3 && m % 3 == 2 && f % 3 == 1 && y == FLOOR + 1) return NycCodes.DARK_OAK_SLAB | 0x1000;  // table
                if (f >= 2 && f < depth - 3 && m % 3 == 2 && f % 3 == 2 && y == FLOOR + 1) return NycCodes.face(NycCodes.SPRUCE_STAIRS, side); // seat
                return NycCodes.NONE;
            }
            default -> {
                // Default layout: back shelving, side shelves by the bay walls, and a counter
                // block three rows in.
                if (back == 1 && y <= FLOOR + 3) return NycCodes.BOOKSHELF;    // shelves along the back
                if ((m == 1 || m == sw - 1) && f > 2 && y <= FLOOR + 2)
                    return y == FLOOR + 1 ? NycCodes.BARREL : NycCodes.BOOKSHELF;
                return f == 3 && m == sw - 2 && y == FLOOR + 1 ? NycCodes.DARK_OAK : NycCodes.NONE;
            }
        }
    }

    /** Main street side, used to orient shop interiors. */
    static int mainFront(NycGrid.Lot l) {
        // Priority is side 0, then side 2, then side 1. A lot with no street bits faces side 3.
        int f = l.fronts;
        if ((f & 1) != 0) return 0;
        if ((f & 4) != 0) return 2;
        if ((f & 2) != 0) return 1;
        return 3;
    }

    // ═══ roof ═══

    static void roof(NycPlan.Col c, NycGrid.Lot l, int[][] t, int top, int x, int z, int roofY) {
        // The roof material uses variant / 17, separate from the wall and trim slices.
        int roof = ROOFS[(l.variant / 17) % ROOFS.length];
        // Columns on the tier's outer edge get a parapet; all others are roof surface.
        boolean edge = side(l, t[top], x, z) >= 0;
        boolean last = top == t.length - 1;
        // A crowned top tier is handed wholly to crown(), with no parapet or bulkhead.
        if (last && l.crown) {
            crown(c, l, t[top], x, z, roofY);
            return;
        }
        c.set(roofY, edge ? wall(l) : roof);
        if (edge) {
            // parapet
            int para = l.style == 0 ? NycCodes.G_LIGHT
                    : l.style == 1 ? wall(l) : trim(l);
            c.set(roofY + 1, para);
            if ((l.style == 0) && last) {
                c.set(roofY + 1, darker(window(l)));   // darker glass cap on the top tier
            }
            return;
        }
        // A lower tier's roof here is a setback terrace. About 4 percent of its columns get a
        // flower pot.
        if (!last) {
            // setback terrace of a lower tier: an occasional flower pot
            if (NycGrid.hash(x, z, 141) < 0.04) c.set(roofY + 1, NycCodes.FLOWER_POT);
            return;
        }
        // the top roof: stair bulkhead in the middle
        int[] tt = t[top];
        int fx0 = l.x0 + tt[5];
        int fx1 = l.x1 - tt[3];
        int fz0 = l.z0 + tt[2];
        int fz1 = l.z1 - tt[4];
        int w = fx1 - fx0 + 1;
        int d = fz1 - fz0 + 1;
        // Example: a 12 by 12 top gives a 4 by 4 bulkhead, with bx0 = fx0 + 4 and bz0 = fz0 + 3,
        // pulled back one row because d >= 12.
        int bw = Math.max(3, w / 3), bd = Math.max(3, d / 3);
        int bx0 = fx0 + (w - bw) / 2, bz0 = fz0 + (d - bd) / 2 + (d >= 12 ? -1 : 0);
        // Buildings of 30 floors or more get a taller bulkhead, 7 blocks instead of 4.
        int bh = l.floors >= 30 ? 7 : 4;
        // Roofs under 8 in either dimension have no bulkhead. The tank clearance check below
        // treats them as clear.
        if (w >= 8 && d >= 8 && x >= bx0 && x < bx0 + bw && z >= bz0 && z < bz0 + bd) {
            boolean bedge = x == bx0 || x == bx0 + bw - 1 || z == bz0 || z == bz0 + bd - 1;
            int mat = l.style == 0 ? NycCodes.C_LIGHT : wall(l);
            c.fill(roofY + 1, roofY + bh, bedge ? mat : NycCodes.NONE);
            // The door is in the middle of the bulkhead's z-max wall and faces side 2.
            if (bedge && z == bz0 + bd - 1 && x == bx0 + bw / 2) {
                c.set(roofY + 1, NycCodes.face(NycCodes.STEEL_DOOR, 2));
                c.set(roofY + 2, NycCodes.face(NycCodes.STEEL_DOOR, 2) | 0x1000);
            }
            c.set(roofY + bh + 1, bedge ? (trim(l) == NycCodes.C_LIGHT ? NycCodes.C_LIGHT : trim(l)) : roof);
            // Only buildings of 40 or more floors get the 14-block steel mast, topped by a lamp,
            // at the bulkhead centre.
            if (l.floors >= 40 && x == bx0 + bw / 2 && z == bz0 + bd / 2) {
                c.fill(roofY + bh + 1, roofY + bh + 14, NycCodes.STEEL_BARS);
                c.set(roofY + bh + 15, NycCodes.LAMP_SHROOM);
            }
            return;
        }
        // water tower, kept clear of the bulkhead
        if (l.waterTower && w >= 7 && d >= 7) {
            // The tank centre is kept at least 3 blocks inside the footprint, with the hash
            // spreading it over the rest.
            int tx = fx0 + 3 + (int) (NycGrid.hash(l.x0, l.z0, 142) * Math.max(1, w - 6));
            int tz = fz0 + 3 + (int) (NycGrid.hash(l.z0, l.x0, 143) * Math.max(1, d - 6));
            if (tx >= bx0 - 3 && tx < bx0 + bw + 3 && tz >= bz0 - 3 && tz < bz0 + bd + 3) {
                // Only tz moves. It goes to 4 before the bulkhead or 3 past it, so the 5-wide tank
                // clears it, but the clamp to the footprint can push it back in.
                tz = tz < bz0 ? Math.max(fz0 + 3, bz0 - 4) : Math.min(fz1 - 3, bz0 + bd + 3);
            }
            // A roof too small to hold the tank clear of the bulkhead gets no tank.
            boolean clear = w < 8 || d < 8 || tx + 2 < bx0 || tx - 2 >= bx0 + bw
                    || tz + 2 < bz0 || tz - 2 >= bz0 + bd;
            // Every column of the lot recomputes the same tank centre. waterTower returns true for
            // columns the tank covers, and those skip the vent.
            if (clear && waterTower(c, x - tx, z - tz, roofY)) return;
        }
        // Vents sit on a sparse lattice, (5x + 3z) mod 23 == 0, and about 15 percent of those
        // points get one.
        if (Math.floorMod(x * 5 + z * 3, 23) == 0 && NycGrid.hash(x, z, 144) < 0.15) {
            c.set(roofY + 1, NycCodes.STEEL);                          // roof vent
            c.set(roofY + 2, NycCodes.STEEL_TRAPDOOR | 0x1000);
        }
    }

    /** A New York water tower: wood staves, hoops, cap on legs. */
    static boolean waterTower(NycPlan.Col c, int dx, int dz, int roofY) {
        // Draws one column of a tank centred at the origin. It returns false when the column is
        // outside the 5 by 5 area or the round tank, so the caller can use the column for
        // something else.
        int ax = Math.abs(dx), az = Math.abs(dz);
        if (ax > 2 || az > 2) return false;
        double r = Math.sqrt(dx * dx + dz * dz);
        // The four corners, at distance about 2.83, are legs only. The tank body starts at roofY +
        // 4.
        if (ax == 2 && az == 2) {            // the four legs
            c.fill(roofY + 1, roofY + 3, NycCodes.SPRUCE_FENCE);
            return true;
        }
        // Example: offset (2, 1) gives r of about 2.24 and stays in the tank. (2, 2) is already
        // taken by a leg.
        if (r > 2.3) return false;
        c.set(roofY + 4, NycCodes.SPRUCE_SLAB | 0x1000);   // platform
        // The outer ring, r > 1.5, is logs with hoops at roofY + 6 and + 8. Inner columns are
        // solid planks.
        int ring = r > 1.5 ? NycCodes.SPRUCE_LOG | 0x100000 : NycCodes.SPRUCE;
        c.fill(roofY + 5, roofY + 9, ring);
        if (r > 1.5) {                       // hoop bands
            c.set(roofY + 6, NycCodes.DARK_OAK);
            c.set(roofY + 8, NycCodes.DARK_OAK);
        }
        // The centre column, r < 0.5, rises one block higher, which gives the cap a peak.
        c.set(roofY + 10, r < 0.5 ? NycCodes.SPRUCE : NycCodes.SPRUCE_SLAB);
        if (r < 0.5) c.set(roofY + 11, NycCodes.SPRUCE_SLAB);
        return true;
    }

    /** Stepped pyramid crown with a gold tip and lightning rod. */
    static void crown(NycPlan.Col c, NycGrid.Lot l, int[] t, int x, int z, int roofY) {
        int fx0 = l.x0 + t[5];
        int fx1 = l.x1 - t[3];
        int fz0 = l.z0 + t[2];
        int fz1 = l.z1 - t[4];
        // e is the column's distance to the nearest footprint edge. The crown's height rises by
        // one per block inward, which makes the steps.
        int e = Math.min(Math.min(x - fx0, fx1 - x), Math.min(z - fz0, fz1 - z));
        int half = Math.min(fx1 - fx0, fz1 - fz0) / 2;
        // A gold trim override gives a gold crown. Otherwise variant / 19 picks dark brick or
        // green copper.
        int mat = l.trimMat == NycCodes.GOLD ? NycCodes.GOLD
                : (l.variant / 19) % 4 == 1 ? NycCodes.BRICK_DARK : NycCodes.COPPER_GREEN;
        c.set(roofY, wall(l));
        // Example: footprint spans of 10 give half = 5. The centre column fills roofY + 1 to + 6,
        // then takes gold at + 7 and rods at + 8 and + 9.
        int h = Math.min(e, half);
        c.fill(roofY + 1, roofY + 1 + h, mat);
        if (e == half) {
            c.set(roofY + 2 + h, NycCodes.GOLD);
            c.fill(roofY + 3 + h, roofY + 4 + h, NycCodes.LIGHTNING_ROD);
        }
    }

    // ═══ open ground in front of the building ═══

    /**
     * Open ground of a lot outside its building: a stoop for brownstones,
     * a fire escape for tenements, otherwise a planted plaza.
     */
    static void forecourt(NycPlan.Col c, NycGrid.Lot l, int x, int z) {
        // Open ground is measured against tier 0, the building's base footprint.
        int[] t = l.tiers[0];
        int fz0 = l.z0 + t[2];
        int fz1 = l.z1 - t[4];
        int fx0 = l.x0 + t[5];
        int fx1 = l.x1 - t[3];
        int side, e, u;
        // z is tested first, so corner areas of the open ground belong to side 0 or 2. e counts in
        // from the lot line, where 0 is the street edge.
        if (z < fz0) { side = 0; e = z - l.z0; u = x - fx0; }
        else if (z > fz1) { side = 2; e = l.z1 - z; u = x - fx0; }
        else if (x < fx0) { side = 3; e = x - l.x0; u = z - fz0; }
        else { side = 1; e = l.x1 - x; u = z - fz0; }
        // inset is the depth of the open strip on this side.
        int inset = t[2 + side];

        c.set(FLOOR - 1, NycCodes.WALK);
        // Rowhouses and tenements get their own forecourt. Every other style falls through to the
        // plaza.
        if (l.style == 5) {
            stoop(c, l, side, e, u, inset);
            return;
        }
        if (l.style == 4) {
            c.set(FLOOR, NycCodes.WALK_SLAB);
            fireEscape(c, l, side, e, u, len(l, t, side));
            return;
        }
        // plaza paving with planters, trees and benches
        c.set(FLOOR, ((x + z) & 3) == 0 ? NycCodes.DIORITE_SLAB : NycCodes.WALK_SLAB);
        // A hedge planter sits at the street edge every 6 blocks.
        if (e == 1 && Math.floorMod(u, 6) == 0) {
            c.set(FLOOR, NycCodes.MARBLE);
            c.set(FLOOR + 1, NycCodes.HEDGE);
        } else if (e == inset - 2 && Math.floorMod(u, 9) == 4 && u > 1) {
            // tree trunk
            c.set(FLOOR - 1, NycCodes.COARSE_DIRT);
            c.fill(FLOOR, FLOOR + 3, NycCodes.OAK_LOG | 0x100000);
            c.fill(FLOOR + 4, FLOOR + 6, NycCodes.LEAVES_LIGHT);
        } else if (e == inset - 2 && Math.floorMod(u, 9) >= 3 && Math.floorMod(u, 9) <= 5 && u > 1) {
            c.fill(FLOOR + 4, FLOOR + 5, NycCodes.LEAVES_LIGHT);
        } else if (e == 2 && Math.floorMod(u, 6) == 3) {
            // Benches two rows in face the street side.
            c.set(FLOOR, NycCodes.face(NycCodes.OAK_STAIRS, side));
        }
    }

    /** Brownstone stoop with cheek walls, railings and a gravel areaway. */
    private static void stoop(NycPlan.Col c, NycGrid.Lot l, int side, int e, int u, int inset) {
        // The stairs face the opposite side, toward the building. Example: side 0 gives 2.
        int in = (side + 2) & 3;
        int door = 1;
        // The stairs run up from the street: a step at e = 0, a raised step at e = 1, and solid
        // brownstone to FLOOR + 2 beyond, meeting the door.
        if (u == door || u == door + 1) {
            if (e == 0) c.set(FLOOR, NycCodes.face(NycCodes.BRICK_STAIRS, in));
            else if (e == 1) {
                c.set(FLOOR, NycCodes.BROWNSTONE);
                c.set(FLOOR + 1, NycCodes.face(NycCodes.BRICK_STAIRS, in));
            } else {
                c.fill(FLOOR, FLOOR + 2, NycCodes.BROWNSTONE);
            }
            return;
        }
        // The cheek walls rise with the stairs, capped at 2, and the railing sits one block above
        // them.
        if (u == door - 1 || u == door + 2) {
            // stoop cheek wall with a railing
            c.fill(FLOOR, FLOOR + Math.min(2, e + 1), wall(l));
            c.set(FLOOR + Math.min(2, e + 1) + 1,
                    NycCodes.STEEL_BARS | (side == 0 || side == 2 ? 163840 : 327680));
            return;
        }
        // Other columns form the areaway: gravel with a railing at the street edge, and sometimes
        // a pot or composter.
        c.set(FLOOR - 1, NycCodes.GRAVEL);
        if (e == 0) c.set(FLOOR, NycCodes.STEEL_BARS | (side == 0 || side == 2 ? 327680 : 163840));
        else if (NycGrid.hash(l.x0 + u, l.z0 + e, 151) < 0.25)
            c.set(FLOOR, e == 1 ? NycCodes.FLOWER_POT : NycCodes.COMPOSTER);
    }

    /** Fire escape: a platform with railing at each floor and a ladder to the roof. */
    private static void fireEscape(NycPlan.Col c, NycGrid.Lot l, int side, int e, int u, int n) {
        // The ladder sits one column in from the far end. Columns 0 and n - 1 are kept clear.
        int ladderU = n - 2;
        boolean ns = side == 0 || side == 2;
        if (u < 1 || u > n - 2) return;
        // The lot computes the roof height itself, so the ladder reaches one block above it.
        int roofY = l.roofY();
        if (u == ladderU && e == 1) {
            // the ladder runs the whole height to the roof
            c.fill(FLOOR + 2, roofY + 1, NycCodes.face(NycCodes.LADDER, side));
            return;
        }
        // Platforms go at every floor from 1 up, not the ground floor. Only the street edge, e =
        // 0, gets railings.
        for (int k = 1; k < l.floors; k++) {
            int y = NycPlan.floorY(k);
            c.set(y, NycCodes.face(NycCodes.STEEL_TRAPDOOR, side) | 0x1000);
            if (e == 0) c.set(y + 1, NycCodes.STEEL_BARS | (ns ? 327680 : 163840));
        }
    }
}
