package com.melmelix.mischief.nyc.plan;

/** Subway station: platform, tracks, a parked train and the stair wells that lead up from it. */
final class NycSubway {

    private NycSubway() {}

    static final int PLATFORM = 55;           // y of the platform floor

    static final int X0 = -200, X1 = 120;     // platform extent along x
    static final int HALF = 10;               // half-width in z (centre line z=0)
    static final int CEIL = 61;
    static final int TRENCH = 53;             // floor of the tracks

    // x, side (stairs sit on z=side*7..side*10), dir (+1 = descends toward +x)
    static final int[][] STAIRS = {
            {-165, +1, +1},
            {-112, -1, -1},
            { 102, +1, +1},
            { -24, +1, -1},
            {  60, -1, +1},
    };
    static final int STEPS = 8;
    static final int TRAIN_X0 = -150, TRAIN_X1 = -86; // parked train extent along x

    /**
     * Called once per column. The station fills only columns inside X0..X1 with |z| <= HALF, but
     * every stair entry is tried for every column and runs after the station, so stair wells cut
     * through the shell and roof.
     */
    static void overlay(NycPlan.Col c, final int x, final int z) {
        final int az = Math.abs(z);

        // station box
        if (x >= X0 && x <= X1 && az <= HALF) station(c, x, z);

        for (final int[] s : STAIRS) stairs(c, x, z, s);
    }

    private static void station(final NycPlan.Col c, final int x, final int z) {
        final int az = Math.abs(z);
        c.set(CEIL + 1, NycCodes.STONE);                     // roof slab

        // Perimeter columns become solid shell and return early, so the platform and track rules
        // below never touch them.
        final boolean end = (x == X0) || (x == X1) || (az == HALF);
        if (end) {
            // shell: walls with a dark band and a white stripe
            c.fill(TRENCH, CEIL, NycCodes.CALCITE);
            c.set(PLATFORM + 3, NycCodes.BRICK_DARK);
            c.set(PLATFORM + 1, NycCodes.C_WHITE);
            // Signs go only on the long walls, every 24 blocks. floorMod keeps negative x on the
            // same grid: floorMod(-24, 24) is 0, while -24 % 24 would not line up the same way for
            // other negatives.
            if (az == HALF && Math.floorMod(x, 24) == 0) {
                c.fill(PLATFORM + 2, PLATFORM + 4, NycCodes.C_BLACK);
                c.set(PLATFORM + 3, NycCodes.C_WHITE); // station sign
            }
            return;
        }

        c.set(CEIL, NycCodes.C_WHITE);
        if (az == 7 && Math.floorMod(x, 6) == 0) c.set(CEIL, NycCodes.LAMP_SEA); // ceiling lamps

        // |z| of 10 is already shell, so the platform covers |z| 5..9 and the tracks |z| 0..4.
        if (az >= 5) {                                        // platform band
            c.fill(TRENCH, TRENCH + 1, NycCodes.C_LIGHT);     // tile the side of the slab
            c.set(PLATFORM, az == 5 ? NycCodes.LINE_YELLOW    // safety band, track side
                                    : NycCodes.WALK);
            c.fill(PLATFORM + 1, PLATFORM + 5, NycCodes.NONE); // clear air above the walk

            if (az == 9 && Math.floorMod(x, 15) == 7)         // bench against the back wall
                c.set(PLATFORM + 1, NycCodes.face(NycCodes.SPRUCE_STAIRS, z > 0 ? 0 : 2));
        } else {                                              // the tracks
            c.set(TRENCH, NycCodes.GRAVEL);
            c.fill(TRENCH + 1, PLATFORM + 5, NycCodes.NONE);
            if (az == 2) c.set(TRENCH + 1, NycCodes.RAIL | 0x80000); // rail
            if (az == 0 && Math.floorMod(x, 8) == 0) c.fill(TRENCH + 1, PLATFORM + 5, NycCodes.C_BLUE); // pillars between the tracks

            // The train sits on the z < 0 track only, in rows -3..-1. Row -2 is the open interior
            // and the outer rows are walls.
            if (x >= TRAIN_X0 && x <= TRAIN_X1 && z <= -1 && z >= -3) train(c, x, z);
        }
    }

    private static void train(final NycPlan.Col c, final int x, final int z) {
        final int lx = x - TRAIN_X0;
        // lx runs 0..64. Seams fall at lx 0, 13, 26, 39 and 52, and doors at car offsets 3 and 9.
        final int car = Math.floorMod(lx, 13);                // cars are 12+1 long
        final boolean end = (x == TRAIN_X0) || (x == TRAIN_X1);
        c.set(TRENCH + 1, NycCodes.C_LIGHT);                  // floor plate under the car
        c.set(PLATFORM + 2, NycCodes.STEEL);                  // roof

        // End columns keep solid walls even in the middle row, closing the train off.
        if (z == -2 && !end) {                                // interior row: open
            c.fill(PLATFORM, PLATFORM + 1, NycCodes.NONE);
            if (car == 6) c.set(PLATFORM + 1, NycCodes.LAMP_SEA); // interior light
            return;
        }

        // walls; doors on the platform side, two per car
        final boolean door = (z == -3) && (car == 3 || car == 9);
        c.set(PLATFORM, door ? NycCodes.NONE : NycCodes.STEEL);
        c.set(PLATFORM + 1, door ? NycCodes.NONE
                : end ? (z == -2 ? NycCodes.G_GREY : NycCodes.STEEL)
                      : (car == 0 ? NycCodes.STEEL : NycCodes.G_GREY)); // the window line
        if (car == 0 && !end) c.set(PLATFORM, NycCodes.C_GREY);        // coupling seam
    }

    private static void stairs(final NycPlan.Col c, final int x, final int z, final int[] s) {
        final int sx = s[0], side = s[1], dir = s[2];
        // For the entry at -112 with dir -1, x = -115 gives i = 3. Steps run from i = 0 to STEPS -
        // 1, and i = STEPS is the far landing.
        final int i = (x - sx) * dir;                         // step index, descending along dir
        if (i < -1 || i > STEPS) return;
        // k is positive only on the stairs' own side. Rails sit at k 7 and 10, with treads at
        // 8..9.
        final int k = z * side;                               // distance from the centre line on the stairs' side
        if (k < 7 || k > 10) return;
        final int top = PLATFORM + 9;                         // 64
        final boolean rail = (k == 7 || k == 10);

        // Rails and the landing ends are walls and bars rather than steps. Column i = -1 is
        // admitted by the range check but changes nothing.
        if (rail || i == STEPS || i == -1) {
            if (i == -1) return;
            c.fill(top, top + 8, NycCodes.NONE);              // open the well at street level
            if (rail && i == 0) {                             // newel post + lamp
                c.fill(top, top + 1, NycCodes.DARK_OAK_FENCE);
                c.set(top + 2, NycCodes.LAMP_GREEN);
            } else if (!rail) {                               // landing end: gate
                c.set(top, NycCodes.STEEL_BARS | 0x28000);    // bars across the strip
            } else {
                c.set(top, NycCodes.STEEL_BARS | 0x50000);    // bars along the strip
            }
            // At i = STEPS this overwrites whatever the branch above set, so rails and gate both
            // get bars there.
            if (i == STEPS) c.set(top, NycCodes.STEEL_BARS | (rail ? 0x50000 : 0x28000));
            return;
        }

        // one step per block along the strip: tread on top, filled under, headroom above
        final int y = PLATFORM + 8 - i;                       // 63 .. 56
        final int up = (dir > 0) ? 3 : 1;
        c.fill(PLATFORM, y - 1, NycCodes.C_LIGHT);
        c.set(y, NycCodes.face(NycCodes.STONE_BRICK_STAIRS, up));
        c.fill(y + 1, top + 8, NycCodes.NONE);
    }
}
