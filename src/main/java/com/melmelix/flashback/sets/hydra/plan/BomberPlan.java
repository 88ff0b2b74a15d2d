/*
 * Builds the bomber set one vertical column at a time. `column` picks the fuselage section by z
 * and |x|: aft cargo bay at z 3..31, cockpit at z -36..2, glazed nose at z -44..-37. It then adds
 * the wing for |x| of 15 and above, and calls `route` last for every column. Most parts use |x|
 * and so mirror across x = 0. The crawl route uses signed x, so it exists only on the +x side. The
 * station constants and the public leg and chamber tests are shared by all the drawing helpers.
 */
package com.melmelix.flashback.sets.hydra.plan;

/**
 * Column plan for the bomber: the cargo bay aft, the cockpit under its
 * glass vault, the glazed nose, the wings with three nacelles a side,
 * and the crawl route through the engine bays.
 */
public final class BomberPlan extends Plan {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final BomberPlan INSTANCE = new BomberPlan();
    private BomberPlan() {}

    /**
     * Vertical bounds of the set; every y written below stays inside 112..140 (lowest is PIT_F - 2
     * = 114, highest is vault(0) = 136).
     */
    private static final int MIN_Y = 112;
    private static final int MAX_Y = 140;
    @Override
    public int minY() {
        return MIN_Y;
    }

    @Override
    public int maxY() {
        return MAX_Y;
    }

    // —— stations ————————————————————————————————————————————
    public static final int BAY_F = 119;
    /**
     * Three floor levels three cells apart: cargo bay floor 119, lower cockpit floor 122, upper
     * deck 125.
     */
    public static final int LOW_F = 122;
    public static final int DECK_F = 125;
    /**
     * Negative z is forward: the bay sits aft at z 6..30, the lower cockpit runs up to z 2, and
     * the nose ends at z -44.
     */
    public static final int BAY_Z0 = 6, BAY_Z1 = 30;
    public static final int LOW_Z0 = -19, LOW_Z1 = 2;
    public static final int DECK_Z0 = -36, NOSE_Z0 = -44;
    public static final int TURRET_Z = -27;
    public static final double BARRIER_Z = -22.5;
    public static final int[] SEAT_X = {-2, 2};
    /**
     * Works out to z -40, which lies in the nose section rather than the cockpit.
     */
    public static final int SEAT_Z = DECK_Z0 - 4;
    /**
     * Nacelle centres by |x|, so each value yields one engine on each side.
     */
    static final int[] ENGINE_X = {26, 38, 50};
    public static final int RT_FLOOR = LOW_F, RT_ROOF = LOW_F + 5;
    /**
     * The engine-bay pit floor, six below the route floor: 116.
     */
    public static final int PIT_F = LOW_F - 6;
    /**
     * Leg A spans x 11..33 and z 12..15, because legA uses B_X1 as its far end. Leg B spans x
     * 30..33 and z -12..15, and leg C spans x 16..33 and z -12..-9.
     */
    public static final int A_X0 = 11, A_Z0 = 12, A_Z1 = 15;
    public static final int B_X0 = 30, B_X1 = 33;
    public static final int C_X0 = 16, C_Z0 = -12, C_Z1 = -9;
    /**
     * The chamber half-width covers x 23..29 around 26, which equals ENGINE_X[0], so the engine
     * bays sit inside the inner nacelle.
     */
    public static final int BAY_EX = 26, BAY_HALF = 3;
    /**
     * Both openings lie inside their legs' z ranges: the hatch in leg A, the door in leg C.
     */
    public static final int HATCH_Z0 = 13, HATCH_Z1 = 14;
    public static final int DOOR_Z0 = -11, DOOR_Z1 = -10;

    // —— evaluated form only ———————————————————————————————
    static int vault(int x) {              // round dome under the glass
        // Integer division truncates, so x = 0 gives 136, x = 14 gives 136 - 7 = 129, and x = 15
        // gives 128; squaring makes the dome symmetric.
        return DECK_F + 11 - x * x / 28;
    }

    static int noseW(int z) {              // local nose half width
        // Narrows by 2 per cell forward; it is meaningful only for z in -43..-37, which noseInside
        // guards.
        return 14 - 2 * (-37 - z); // z=-37→14, z=-43→2
    }

    static int noseTop(int z) {
        // Drops one cell per step forward: 134 at z -37, 128 at z -43.
        return DECK_F + 9 - (-37 - z);
    }

    static boolean noseInside(int x, int z) {
        // The strict test means that at z -43 the width of 2 admits only |x| <= 1.
        return z <= -37 && z >= -43 && Math.abs(x) < noseW(z);
    }

    @Override
    protected void column(int x, int z, int[] col) {
        int ax = Math.abs(x);
        // The three fuselage branches are exclusive by z. The wing call is independent, so at |x|
        // 15 the cockpit or nose draws first and the wing writes afterwards.
        if (z >= 3 && z <= 31 && ax <= 14) {
            bay(x, z, ax, col);
        } else if (z >= DECK_Z0 && z <= LOW_Z1 && ax <= 15) {
            cockpit(x, z, ax, col);
        } else if (z < DECK_Z0 && z >= NOSE_Z0 && ax <= 15) {
            nose(x, z, ax, col);
        }
        if (ax >= 15) {
            wing(x, z, ax, col);
        }
        route(x, z, col);
    }

    // —— the cargo bay ————————————————————————————————————

    private void bay(int x, int z, int ax, int[] col) {
        // Side walls slope inward: top is 127 at |x| 11 down to 124 at |x| 14; the early return
        // skips the floor and roof rows.
        if (ax >= 11) {            // sloped side walls
            int top = RT_ROOF - (ax - 11);
            fill(col, BAY_F - 1, top, M.c(ax == 14 ? 30 : 40));
            return;
        }
        // Floor rows 118..119 and roof rows 128..129 are laid before the section-specific work.
        fill(col, BAY_F - 1, BAY_F, M.c(40));
        put(col, 129, M.c(30));
        put(col, 128, M.c(40));
        if (z == 31) {
            // ---- stern wall ----
            for (int y = BAY_F + 1; y <= BAY_F + 8; y++) {
                // Rows 122 and 125 (every third above the floor) and the whole |x| 10 column get
                // 42; the lamp for |x| <= 1 goes at 123.
                put(col, y, M.c(ax != 10 && (y - BAY_F) % 3 != 0 ? 44 : 42));
            }
            if (ax <= 1) {
                put(col, BAY_F + 4, M.c(81, 0, true, 0));
            }
        } else if (z <= 5) {
            // Only z 3..5 reach here, since the bay branch starts at z 3.
            bulkhead(x, z, ax, col);
        } else if (ax == 10) {        // inner wall, ribbed
            for (int y = BAY_F + 1; y <= BAY_F + 8; y++) {
                // Ribs fall on z multiples of 4; a pair of 85 cells at y 123..124 repeats where z
                // mod 6 is 3. For example, z 9 gives 30 with 85 at those two rows.
                int m = Math.floorMod(z, 4) == 0 ? 42 : 30;
                if (Math.floorMod(z, 6) == 3 && (y == BAY_F + 4
                        || y == BAY_F + 5)) {
                    m = 85;
                }
                put(col, y, M.c(m));
            }
        } else {
            // The interior is first filled with 1 from 120 to 127, then individual cells are
            // overwritten.
            fill(col, BAY_F + 1, 127, M.c(1));
            int fl = Math.floorMod(z, 4) == 0 ? 42 : 40;
            if (ax == 4 || ax == 5) {
                // At |x| 4 or 5, the z values 7, 13, 19 and 25 pass and get 85 in both floor rows
                // 118 and 119.
                if (Math.floorMod(z, 6) == 1 && z <= BAY_Z0 + 20) {
                    fl = 85;
                    put(col, BAY_F - 1, M.c(85));
                }
            }
            put(col, BAY_F, M.c(fl));
            if (ax == 3) {
                put(col, BAY_F + 1, M.c(107, 1));
            }
            // Every fourth z gets a rib at 127; on the centreline, every eighth z also hangs a
            // lamp at 126.
            if (Math.floorMod(z, 4) == 0) {
                put(col, 127, M.c(42));
                if (x == 0 && Math.floorMod(z, 8) == 0) {
                    put(col, 126, M.c(82, 0, true, 0));
                }
            }
            // Cargo only fills |x| 6..9 over z 8..28, inset two cells from each bay end.
            if (ax >= 6 && ax <= 9 && z >= BAY_Z0 + 2 && z <= BAY_Z1 - 2) {
                cargo(x, z, ax, col);
            }
        }
    }

    /** The cargo slots: 7-cell rows, 5 stowed and 2 left open as a lane;
     *  rows alternate between bomb racks and stacked crates, mirrored
     *  between the two sides. */
    private void cargo(int x, int z, int ax, int[] col) {
        // Rows are seven cells long from z 8: z 8..14 is row 0, 15..21 is row 1, 22..28 is row 2;
        // lz is the offset inside the row.
        int bay = Math.floorDiv(z - BAY_Z0 - 2, 7);
        int lz = Math.floorMod(z - (BAY_Z0 + 2), 7);
        if (lz >= 5) {
            return;                    // the walking lane is open
        }
        // The side flips the parity, so each row holds bombs on one side and crates on the other.
        boolean bombs = (bay + (x < 0 ? 1 : 0)) % 2 == 0;
        if (bombs) {
            if (ax == 6 || ax == 9) {
                fill(col, BAY_F + 1, BAY_F + 4, M.c(45, 1));
                put(col, BAY_F + 5, M.c(42));
            } else {
                put(col, BAY_F + 1, M.c(42));
                put(col, BAY_F + 2, M.c(lz == 0 ? 30 : 53));
                put(col, BAY_F + 3, M.c(42));
                put(col, BAY_F + 4, M.c(lz == 0 ? 30 : 53));
                put(col, BAY_F + 5, M.c(42));
            }
        } else {
            // The stack height depends only on row, |x| and side, so it stays constant along the
            // five stowed cells of a slot.
            int h = 1 + M.hash(bay, ax,
                    x < 0 ? 1 : 0, 91) % 3;
            for (int k = 1; k <= h; k++) {
                put(col, BAY_F + k, M.c(
                        (ax + lz + k) % 3 == 0 ? 101 : 102, 0));
            }
            if (ax == 6 && lz == 2) {
                put(col, BAY_F + h + 1, M.c(46, 0));
            }
        }
    }

    /** The forward bay bulkhead: a stair rises through the middle,
     *  solid wall to either side. */
    private void bulkhead(int x, int z, int ax, int[] col) {
        // Stair cells use k = 6 - z, so z 5, 4 and 3 put the tread at 120, 121 and 122, reaching
        // LOW_F at z 3.
        put(col, BAY_F, M.c(40));
        if (ax <= 4) {
            int k = 6 - z;
            int y = BAY_F + k;
            fill(col, BAY_F - 1, y - 1, M.c(40));
            put(col, y, M.c(60, 1));
            // Air from the tread up to DECK_F meets the three-tall opening (123..125) that the
            // cockpit's aft wall leaves for |x| <= 4.
            fill(col, y + 1, DECK_F, M.c(1));
            fill(col, DECK_F + 1, DECK_F + 3, M.c(42));
            if (x == 0 && z == 4) {
                put(col, DECK_F, M.c(81, 0, true, 0));
            }
            put(col, DECK_F + 4, M.c(30));
        } else {
            // Beside the stair the bulkhead is solid from 118 to 129, with |x| 5 as a 42 edge.
            fill(col, BAY_F - 1, DECK_F + 4, M.c(ax == 5 ? 42 : 30));
        }
    }

    // —— the cockpit ——————————————————————————————————————

    private void cockpit(int x, int z, int ax, int[] col) {
        int top = vault(x);
        if (ax == 15) {    // the side walls with their window band
            // Solid 30 from 121 to 130; rows 123..129 are then rewritten as panel or window.
            fill(col, LOW_F - 1, vault(14) + 1, M.c(30));
            for (int y = LOW_F + 1; y <= vault(14); y++) {
                // The window band runs over z -34..-1 and y 125..131, but the loop stops at
                // vault(14) = 129. Frames fall on z multiples of 3 and row 128.
                boolean window = z >= DECK_Z0 + 2 && z <= -1
                        && y >= DECK_F && y <= DECK_F + 6;
                boolean frame = Math.floorMod(z, 3) == 0
                        || y == DECK_F + 3;
                put(col, y, M.c(
                        window
                                ? (frame ? 42 : 86)
                                : 40,
                        window && !frame ? 1 : 0));
            }
            return;
        }
        // forward of the stair the floor sits on the upper deck
        boolean deck = z <= -20;
        int floor = deck ? DECK_F : LOW_F;
        fill(col, LOW_F - 1, floor, M.c(40));
        // The floor gets 42 where z is a multiple of 4 or x a multiple of 6, and 40 elsewhere.
        int fl = Math.floorMod(z, 4) != 0
                        && Math.floorMod(x, 6) != 0
                ? 40
                : 42;
        // Floor lights sit in the lower cockpit only, at |x| 11..13 and z -16..-1, skipping every
        // third z.
        if (!deck && ax >= 11 && ax <= 13
                && z <= -1 && z >= -16
                && Math.floorMod(z, 3) != 0) {
            fl = 85;
            put(col, LOW_F - 1, M.c(85));
        }
        put(col, floor, M.c(fl));
        fill(col, floor + 1, top - 1, M.c(1));
        put(col, top, M.c(42));
        put(col, top + 1, M.c(30));
        if (z == LOW_Z1) {          // aft wall
            // For |x| <= 4 the wall starts at 126 and leaves 123..125 open onto the bulkhead
            // stair; wider columns are closed from 123.
            fill(col, ax <= 4 ? 126 : 123, top, M.c(40));
        }
        if (z == DECK_Z0) {
            // The front wall runs from the nose roof height at z -37 (134) up to the vault,
            // closing the step between the two roofs.
            fill(col, noseTop(DECK_Z0 - 1), top, M.c(40));
        }
        if (Math.floorMod(z, 6) == 0) {
            put(col, top - 1, M.c(42));
        }
        if (x == 0 && Math.floorMod(z, 6) == 3) {
            put(col, top, M.c(80));
        }
        if (ax == 8 && Math.floorMod(z, 6) == 3) {
            put(col, top, M.c(80));
        }
        if (z >= -22 && z <= -20) {
            if (ax <= 3) {             // stair up to the upper deck
                // k = -19 - z: z -20, -21 and -22 put treads at 123, 124 and 125. The air above
                // replaces the deck floor already laid at z -20.
                int k = LOW_Z0 - z;
                fill(col, LOW_F - 1, LOW_F + k - 1, M.c(40));
                put(col, LOW_F + k, M.c(60, 1));
                fill(col, LOW_F + k + 1, top - 1, M.c(1));
            } else if (z == -20) {
                // The cell at 126 beside the stair's top row is oriented differently at |x| 4 than
                // farther out.
                put(col, DECK_F + 1, M.c(45, ax == 4 ? 0 : 2));
            }
            if (z == -20 && ax > 3) {
                put(col, DECK_F, M.c(42));
            }
        }
        // the turret ring around TURRET_Z
        if (Math.abs(x) <= 1 && Math.abs(z - TURRET_Z) <= 1) {
            // A 3 by 3 ring on the deck around x 0, z -27, with a distinct centre cell.
            put(col, DECK_F, M.c(
                    x == 0 && z == TURRET_Z ? 127 : 52));
        }
        // A centreline strip forward of the ring, z -36..-29, sets both the deck row and the row
        // beneath it.
        if (x == 0 && z < TURRET_Z - 1 && z >= DECK_Z0) {
            put(col, DECK_F, M.c(88));
            put(col, DECK_F - 1, M.c(80));
        }
        if (ax >= 11 && ax <= 13 && z >= -34
                && z <= -32) {
            // Cabinets at |x| 11..13 and z -34..-32: the middle cell gets 80, corners get 45, and
            // edge cells get 93 oriented by which axis they lie on; all are capped at 130.
            boolean core = ax == 12 && z == -33;
            for (int y = DECK_F + 1; y <= DECK_F + 4; y++) {
                put(col, y, core ? M.c(80)
                        : ax != 12 && z != -33
                                ? M.c(45, 0)
                                : M.c(93, ax == 12 ? 2 : 1));
            }
            put(col, DECK_F + 5, M.c(42));
        }
        if (ax == 14 && !deck && z <= 0) {
            // side console, repeating every 5 cells
            int k = Math.floorMod(z, 5);
            put(col, DECK_F - 2, M.c(
                    k == 0 ? 117
                            : k == 2 ? 111
                                    : 42,
                    x < 0 ? 2 : 4));
            put(col, DECK_F - 1, M.c(
                    k == 1 ? 128
                            : k == 3 ? 129
                                    : k == 4 ? 42
                                            : 48,
                    x < 0 ? 2 : 4, false, 0));
            if (k == 4) {
                put(col, DECK_F, M.c(71, x < 0 ? 2 : 4));
            }
        }
        if (ax == 14 && z <= 0) {
            // The row at vault(14) - 2 = 127 along the lower side wall.
            put(col, vault(14) - 2, M.c(46, 1));
        }
    }

    // —— the nose —————————————————————————————————————————

    private void nose(int x, int z, int ax, int[] col) {
        boolean inside = noseInside(x, z);
        // The shell is the ring of cells just outside noseInside in the four directions, plus the
        // whole z -37 row that meets the cockpit front.
        boolean shell = !inside && (noseInside(x + 1, z) || noseInside(x - 1, z)
                || noseInside(x, z + 1) || noseInside(x, z - 1)
                || z == -37 && ax <= 15);
        int top = noseTop(z);
        if (inside) {
            fill(col, LOW_F - 1, DECK_F, M.c(40));
            // The floor is 121..125, with a checker pattern in the deck row by the parity of x +
            // z.
            put(col, DECK_F, M.c(Math.floorMod(x + z, 2) == 0 ? 42 : 40));
            fill(col, DECK_F + 1, top - 1, M.c(1));
            put(col, top, M.c(
                    Math.floorMod(x, 3) != 0
                                    && Math.floorMod(z, 2) != 0
                            ? 87
                            : 42));
            // From z -40 forward, the roof pattern switches to 85 between bars on x multiples of
            // 3.
            if (z <= -40) {
                put(col, top, M.c(Math.floorMod(x, 3) == 0 ? 42 : 85));
            }
            nosePit(x, z, col);
        } else if (shell) {
            // glazed shell between the frame bars
            fill(col, LOW_F - 1, DECK_F, M.c(30));
            for (int y = DECK_F + 1; y <= top; y++) {
                boolean frame = Math.floorMod(x, 3) == 0 || Math.floorMod(y, 2) == 0;
                put(col, y, M.c(!frame && (z != -37 || ax < 13) ? 85 : 42));
            }
        }
    }

    private void nosePit(int x, int z, int[] col) {
        int f = DECK_F;
        // Only the row at z -42 with |x| <= 3 is set; noseW(-42) = 4, so each of these cells is
        // inside the nose.
        if (z == NOSE_Z0 + 2 && Math.abs(x) <= 3) {
            put(col, f + 1, M.c(
                    Math.abs(x) == 2 ? 111 : 42,
                    3));
            put(col, f + 2, Math.abs(x) == 2
                    ? M.c(71, 3, true, 0)
                    : M.c(128));
        }
    }

    // —— the wings ————————————————————————————————————————

    static int wingLead(int ax) { // leading-edge z(x)
        // Sweeps back toward the tip: |x| 15 gives -26, and |x| 60 gives -26 + round(18.9) = -7.
        return -26 + (int) Math.round((ax - 15) * 0.42);
    }

    static int wingTrail(int ax) { // trailing-edge z(x)
        // |x| 15 gives 20, and |x| 60 gives 20 - round(5.4) = 15.
        return 20 - (int) Math.round((ax - 15) * 0.12);
    }

    private void wing(int x, int z, int ax, int[] col) {
        // Nothing beyond |x| 60, nacelles included; the outer engine reaches only 55.
        if (ax > 60) {
            return;
        }
        int le = wingLead(ax);
        int te = wingTrail(ax);
        if (z >= le && z <= te) {
            // Integer division thins the skin toward the tip: top is 121 up to |x| 36, 120 up to
            // 58, then 119; bot is 118 up to |x| 44, then 119.
            int top = 121 - (ax - 15) / 22;
            int bot = 118 + (ax - 15) / 30;
            if (ax > 15) {
                fill(col, bot, top, M.c(40));
                // The first two rows after the leading edge get 31 and the last three before the
                // trailing edge get 42; ribs on |x| multiples of 8 or z multiples of 9 get 40.
                int m = z == le || z == le + 1 ? 31
                        : z >= te - 2 ? 42
                                : Math.floorMod(ax, 8)
                                                == 0
                                        || Math.floorMod(z, 9)
                                                == 0
                                ? 40
                                : 30;
                put(col, top, M.c(m));
                if (ax == 60
                        && Math.floorMod(z, 6) == 0) {
                    put(col, top, M.c(80));
                }
            }
        }
        // Nacelles: three, each a cylinder along z
        for (int ex : ENGINE_X) {
            int dx = ax - ex;
            if (Math.abs(dx) <= 5) {
                // For ex 26: lead -21 and trail 19, so the nacelle runs z -26..21. The cap row at
                // -26 uses the smaller radius.
                int nle = wingLead(ex) - 5;
                int nte = wingTrail(ex) + 2;
                if (z >= nle && z <= nte) {
                    for (int y = PIT_F; y <= 124; y++) {
                        double dy = y - 120;
                        double r2 = dx * dx + dy * dy;
                        double rad = z == nle ? 1.6 : 2.6;
                        // The 0.3 slack makes the threshold 7.06 for the body and 2.86 for the
                        // cap, centred on y 120.
                        if (r2 <= rad * rad + 0.3) {
                            int m = z == nle
                                    ? r2 <= 1.2
                                            ? 32
                                            : 42
                                    : Math.floorMod(z, 5)
                                                    == 0
                                            ? 42
                                            : 30;
                            put(col, y, M.c(m));
                        }
                    }
                }
                // The row just behind the nacelle draws a disc: r2 <= 1.1 keeps the centre and its
                // four neighbours as shaft, and r2 up to 27 gives a radius of about 5.2. That is
                // why dx is allowed out to 5.
                if (z == nte + 1) {
                    for (int y = PIT_F - 2; y <= PIT_F + 10; y++) {
                        double dy = y - 120;
                        double r2 = dx * dx + dy * dy;
                        if (r2 <= 1.1) {
                            put(col, y, M.c(44)); // shaft
                        } else if (r2 <= 27.0) {
                            put(col, y, M.c(94, 2));
                        }
                    }
                }
            }
        }
    }

    // —— the route: three corridor legs and two engine bays ——

    public static boolean legA(int x, int z) {
        // A cell may satisfy several legs; legB overlaps A at z 12..15 and C at z -12..-9.
        return x >= A_X0 && x <= B_X1 && z >= A_Z0 && z <= A_Z1;
    }

    public static boolean legB(int x, int z) {
        return x >= B_X0 && x <= B_X1 && z >= C_Z0 && z <= A_Z1;
    }

    public static boolean legC(int x, int z) {
        return x >= C_X0 && x <= B_X1 && z >= C_Z0
                && z <= C_Z1;
    }

    static boolean corridor(int x, int z) {
        return legA(x, z) || legB(x, z) || legC(x, z);
    }

    /** 0 = the chamber on leg A, 1 = the chamber on leg C, -1 = none. */
    public static int chamber(int x, int z) {
        // Uses signed x, so chambers exist only on the +x side. Each extends two rows past its leg
        // in z: z 10..17 for leg A, z -14..-7 for leg C.
        if (Math.abs(x - BAY_EX) > BAY_HALF) {
            return -1;
        }
        if (z >= A_Z0 - 2 && z <= A_Z1 + 2) {
            return 0;
        }
        if (z >= C_Z0 - 2 && z <= C_Z1 + 2) {
            return 1;
        }
        return -1;
    }

    static boolean routeInside(int x, int z) {
        return corridor(x, z) || chamber(x, z) >= 0;
    }

    static boolean nacelle(int x, int y) {
        int dx = x - BAY_EX;
        int dy = y - 120;
        // The threshold is the same 2.6 squared plus 0.3 used for the wing nacelle body, so the
        // gutted shell matches the outer one.
        return dx * dx + dy * dy <= 7.0600000000000005;
    }

    private void route(int x, int z, int[] col) {
        // The box is x 10..34 and z -15..18, one or three cells around the legs and chambers.
        if (x < A_X0 - 1 || x > B_X1 + 1 || z < C_Z0 - 3 || z > A_Z1 + 3) {
            return;
        }
        // opening from the cargo bay into leg A
        if (x == A_X0 - 1 && z >= HATCH_Z0 && z <= HATCH_Z1) {
            // At x 10 the bay wall is opened from 120 to 123; the leg A steps begin at x 11.
            fill(col, 120, 123, M.c(1));
            put(col, 124, M.c(42));
            return;
        }
        // opening from the cockpit into leg C
        if ((x == 14 || x == 15) && z >= DOOR_Z0 && z <= DOOR_Z1) {
            // This cuts through the cockpit side wall and console at x 14..15; it works because
            // route runs after cockpit and wing.
            fill(col, 123, 125, M.c(1));
            put(col, 126, M.c(42));
            return;
        }
        // leave the fuselage to the bay and cockpit
        if (x <= A_X0 - 1 || (x <= 15 && z < 0)) {
            return;
        }
        // Chambers are tested before corridors because they overlap leg A and leg C cells at x
        // 23..29.
        int ch = chamber(x, z);
        if (ch >= 0) {
            engineBay(x, z, ch, col);
            return;
        }
        if (corridor(x, z)) {
            corridorCol(x, z, col);
            return;
        }
        // Any of the eight neighbouring cells lying on the route makes this cell a wall.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (routeInside(x + dx, z + dz)) {
                    routeWall(x, z, col);
                    return;
                }
            }
        }
    }

    private void corridorCol(int x, int z, int[] col) {
        // Cells only on leg B run along z; everything else along x.
        boolean alongX = !legB(x, z) || legA(x, z) || legC(x, z);
        // Solid from 115 to 121 under the floor at 122, with air from 123 to 126.
        fill(col, PIT_F - 1, RT_FLOOR - 1, M.c(40));
        int stripe = alongX ? Math.floorMod(x, 4) : Math.floorMod(z, 4);
        put(col, RT_FLOOR, M.c(stripe == 0 ? 42 : 40));
        fill(col, RT_FLOOR + 1, RT_ROOF - 1, M.c(1));
        if (legA(x, z) && x <= A_X0 + 2) {
            // steps up from the bay opening
            int sy = 120 + (x - A_X0);
            fill(col, PIT_F - 1, sy - 1, M.c(40));
            put(col, sy, M.c(60, 2));
            fill(col, sy + 1, RT_ROOF - 1, M.c(1));
        }
        put(col, RT_ROOF, M.c(42));
        put(col, RT_ROOF + 1, M.c(30));
        boolean lamp;
        if (legB(x, z) && !legA(x, z) && !legC(x, z)) {
            // Leg B lamps sit at x 31 where z mod 6 is 2. Legs A and C put theirs on the hatch row
            // (z 13) or door row (z -11) where x mod 6 is 2.
            lamp = x == B_X0 + 1 && Math.floorMod(z, 6) == 2;
        } else {
            lamp = z == (legA(x, z) ? HATCH_Z0 : DOOR_Z0)
                    && Math.floorMod(x, 6) == 2;
        }
        if (lamp) {
            put(col, RT_ROOF, M.c(81, 0, true, 0));
        }
        // Leg A's first row past the steps and leg C's last row get 46 at 126; leg B's own cells
        // get it only at its outer x 33.
        if ((legA(x, z) && z == A_Z0 && x > A_X0 + 2) || (legC(x, z) && z == C_Z1)) {
            put(col, RT_ROOF - 1, M.c(46, 2));
        } else if (x == B_X1 && legB(x, z) && !legA(x, z) && !legC(x, z)) {
            put(col, RT_ROOF - 1, M.c(46, 1));
        }
    }

    private void routeWall(int x, int z, int[] col) {
        // A route cell directly fore or aft means the wall runs along x, so ribs and ports space
        // by x; otherwise they space by z.
        boolean alongX = routeInside(x, z - 1) || routeInside(x, z + 1);
        int along = alongX ? x : z;
        boolean rib = Math.floorMod(along, 4) == 0;
        fill(col, PIT_F - 1, RT_FLOOR - 1, M.c(40));
        for (int y = RT_FLOOR; y <= RT_ROOF; y++) {
            boolean port = !rib && Math.floorMod(along, 6) == 3
                    && (y == 124 || y == 125);
            put(col, y, port
                    ? M.c(86, alongX ? 2 : 1)
                    : M.c(rib || y == RT_FLOOR || y == RT_ROOF
                            ? 42
                            : 30));
        }
        put(col, RT_ROOF + 1, M.c(30));
    }

    private void engineBay(int x, int z, int ch, int[] col) {
        // za..zb is the leg's own z range: 12..15 for chamber 0 and -12..-9 for chamber 1.
        int za = ch == 0 ? A_Z0 : C_Z0, zb = ch == 0 ? A_Z1 : C_Z1;
        // The pit floor is 115..116, and above it 117..126 holds the nacelle cross-section in an
        // otherwise empty space.
        fill(col, PIT_F - 1, PIT_F, M.c(42));
        for (int y = PIT_F + 1; y < RT_ROOF; y++) { // the nacelle, gutted
            put(col, y, nacelle(x, y)
                    ? M.c(Math.floorMod(z, 5)
                                            == 0
                                    ? 42
                                    : 30)
                    : M.c(1));
        }
        if (z >= za && z <= zb) {
            // Across the leg's z range, a cell is put at RT_FLOOR level so the corridor continues
            // over the pit.
            put(col, RT_FLOOR, M.c(48, 1, true, 0));
        } else if (z == za - 1 || z == zb + 1) {
            // Rows just outside the crossing get 45 at 123, except at x 26..27 on the aft row.
            boolean torn = z == zb + 1
                    && (x == BAY_EX || x == BAY_EX + 1);
            if (!torn) {
                put(col, RT_FLOOR + 1, M.c(45, 2));
            }
        } else if (corridor(x + 1, z) || corridor(x - 1, z)) {
            put(col, RT_FLOOR + 1, M.c(45, 1));
        }
        // The outermost chamber corners, at x 23 or 29 and two rows past the leg, get a cell at
        // 117.
        boolean corner = Math.abs(x - BAY_EX) == BAY_HALF && (z == za - 2 || z == zb + 2);
        if (corner) {
            put(col, PIT_F + 1, M.c(106, 1, true, 0));
        }
        put(col, RT_ROOF + 1, M.c(30));
        put(col, RT_ROOF, M.c(
                x == BAY_EX && (z == za - 1 || z == zb + 1) ? 81
                        : 42,
                0, true, 0));
        // Along the first chamber row, x 24 and x 27 get 46 at 125..126.
        if (Math.floorMod(x, 3) == 0 && z == za - 2) {
            fill(col, RT_ROOF - 2, RT_ROOF - 1, M.c(46, 0));
        }
    }
}
