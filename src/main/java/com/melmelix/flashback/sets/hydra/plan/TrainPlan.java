package com.melmelix.flashback.sets.hydra.plan;

/**
 * HYDRA VS. THE TRAINS: a gorge crossed by a trestle bridge, a rail line
 * running the length of the map through arched tunnel portals at both ends,
 * and a lookout with a shed and posts on the west side.
 */
public final class TrainPlan extends Plan {

    public static final TrainPlan INSTANCE = new TrainPlan();

    private static final int MIN_Y = 4;
    private static final int MAX_Y = 220;
    private static final int REACH   = 326;

    // shared geometry for terrain, carving and props
    public static final int DECK = 63;               // bridge deck & track bed
    public static final int RAIL = 64;               // rail course
    public static final int RIVER = 16;              // water surface
    public static final int WEST_RIM = -58, EAST_RIM = 66;
    public static final int WEST_PORTAL = -82, EAST_PORTAL = 92;
    public static final int[] TOWERS = {-36, -12, 12, 36};
    public static final int REAR_X = -32, BLAST_X0 = 44, BLAST_X1 = 50;
    public static final int LOOKOUT_X = -78, LOOKOUT_Z = -30, LOOKOUT_Y = 84, LOOKOUT_R = 9;
    public static final int PLUNGER_X = -72, PLUNGER_Z = -27;
    public static final int[][] POSTS = {{-70, -24}, {-70, -34}};
    public static final int POST_TOP = 87;

    private TrainPlan() {}

    @Override public int minY() { return 4; }
    @Override public int maxY() { return 220; }

    // ------------------------------------------------------------- geometry --

    // gorge rims: straight near the crossing, wobbling with noise further out
    static double rimW(double z) {
        // k is 0 for |z| <= 14 and ramps to 1 at |z| = 44; at |z| = 29 it is 0.5, so the noise is
        // half strength and the rim is pulled 2 blocks outward.
        double k = Math.min(1, Math.max(0, (Math.abs(z) - 14) / 30.0));
        return WEST_RIM + (M.fbm(0, z, 70, 811) - 0.5) * 34 * k - k * 4;
    }
    static double rimE(double z) {
        double k = Math.min(1, Math.max(0, (Math.abs(z) - 14) / 30.0));
        return EAST_RIM + (M.fbm(0, z, 64, 812) - 0.5) * 30 * k + k * 4;
    }
    // distance from a point to the gorge band: negative inside the chasm
    static double outside(double x, double z) {
        double w = rimW(z), e = rimE(z);
        if (x < w) return w - x;
        if (x > e) return x - e;
        // Inside the band the result is minus the distance to the nearer rim, so it is most
        // negative mid-chasm and 0 on either rim.
        return -Math.min(x - w, e - x);
    }

    static int natural(int x, int z) {
        double d = outside(x, z);
        if (d < 0) {                                   // inside the chasm: steep walls down to the bed
            double depth = -d;
            // Each block of distance from the rim drops the wall 3.4 blocks below the deck, so 10
            // blocks in gives roughly 63 - 34 = 29 before noise.
            double wall = DECK - depth * 3.4 - M.fbm(x, z, 9, 821) * 6
                    + M.hash(x, 0, z, 822) % 3;
            // The chasm floor sits at about 15 to 17.5, so the wall formula never digs below the
            // river bed.
            return (int) Math.max(15 + M.fbm(x, z, 14, 823) * 2.5, wall);
        }
        // Noise is faded in over the first 24 blocks from the rim and the large hill term over 70,
        // so ground meets the deck height right at the rim.
        double h = DECK + d * 0.55
                + (M.fbm(x, z, 46, 831) - 0.42) * 30 * Math.min(1, d / 24)
                + Math.max(0, M.fbm(x, z, 120, 832) - 0.42) * 150 * Math.min(1, d / 70);
        // Capped at 208, below MAX_Y, so tree tops and props keep room above.
        return (int) Math.min(208, h);
    }

    static int withLookout(int x, int z, int h) {
        double dl = Math.hypot(x - LOOKOUT_X, z - LOOKOUT_Z);
        // The plateau top is one below LOOKOUT_Y, so lookout() lays its surface at 83 and the
        // platform at 84.
        int port = 83;
        if (dl <= LOOKOUT_R) return port;
        if (dl <= LOOKOUT_R + 16) {
            double k = (dl - LOOKOUT_R) / 16.0;
            // Smoothstep: the blend leaves the plateau and reaches natural ground with zero slope,
            // e.g. dl = 17 gives k = 0.5 and the height halfway between.
            k = k * k * (3 - 2 * k);
            double rough = (M.fbm(x, z, 6, 842) - 0.5) * 4 * k;
            return (int) Math.round(port + (h - port) * k + rough);
        }
        return h;
    }

    // final floor: lookout plateau, hill kept over the tunnels, flat track bed
    static int ground(int x, int z) {
        int h = withLookout(x, z, natural(x, z));

        // Tunnel and track-bed rules use the rim positions at z = 0, so the portals and bed stay
        // straight even where the rims wobble further along the gorge.
        double d = outside(x, 0);                      // measured against the rims at the crossing
        if (d >= 0) {
            int az = Math.abs(z);
            boolean tunnel = x < WEST_PORTAL || x > EAST_PORTAL;
            // over the tunnels the hill stays high enough to cover the bore
            if (tunnel && az <= 12) {
                // At least 92 on the tunnel centreline and 80 at |z| = 12, which stays above the
                // tunnel roof at DECK + 8 = 71.
                h = Math.max(h, 80 + (12 - az));
            } else if (!tunnel) {
                // flat track bed
                if (az <= 6) {
                    h = DECK;
                } else if (az <= 16) {
                    // banks rise from the bed with a little noise
                    h = Math.min(h, DECK + (az - 6) * 3 + (int) (M.fbm(x, z, 7, 841) * 3));
                    h = Math.max(h, DECK);
                }
            }
        }
        return h;
    }

    // ----------------------------------------------------------------- area --

    @Override
    protected void column(int x, int z, int[] col) {
        // Chebyshev distance, so the built area is a square of side 2 * REACH + 1 centred on the
        // origin.
        int m = Math.max(Math.abs(x), Math.abs(z));
        if (m > REACH) return;

        int h = ground(x, z);
        boolean gorge = outside(x, z) < 0;
        // Slope is the largest height step to the four neighbours; it decides grass, bare rock and
        // the tree filter.
        int slope = Math.max(
                Math.max(Math.abs(ground(x + 1, z) - h), Math.abs(ground(x - 1, z) - h)),
                Math.max(Math.abs(ground(x, z + 1) - h), Math.abs(ground(x, z - 1) - h)));

        // ---- rock: stratified, up to ground ----
        for (int y = MIN_Y; y <= h; y++) put(col, y, rock(x, y, z));

        // ---- the surface: river bed in the chasm ----
        if (gorge && h <= RIVER) {
            // Fills up to the water surface so the bed is submerged even where ground sits below
            // 14.
            fill(col, 14, RIVER, M.c(10));
            int f = M.hash(x, 0, z, 851) % 5 == 0 ? 12 : 11;
            put(col, RIVER, M.c(f));
            if (M.fbm(x, z, 8, 852) > 0.62)
                put(col, RIVER + 1, M.c(8, 0, false, 1 + M.hash(x, 1, z, 853) % 2));
        } else if (slope <= 2) {
            put(col, h, M.c(7));
            if (M.hash(x, 2, z, 854) % 3 != 0)
                put(col, h + 1, M.c(8, 0, false, 1 + M.hash(x, 3, z, 855) % 3));
        } else if (slope <= 3 && !gorge) {
            put(col, h, M.c(7));
        }

        // Gorge columns get only the bridge; the line, trees and lookout are drawn on land outside
        // the chasm.
        if (!gorge) {
            trees(x, z, h, slope, col);
            line(x, z, col);
            lookout(x, z, col);
        } else {
            bridge(x, z, col);
        }

        // Runs last on every column so it can replace air and the material codes 1 and 8 that
        // earlier steps left below the deck.
        abutment(x, z, col);
        Spruce.snowOnLeaves(col, x, z, 861);
    }

    private static int rock(int x, int y, int z) {
        // Strata repeat every 11 blocks, shifted by up to 9 with noise so the bands undulate
        // instead of lying flat.
        double band = (y + M.fbm(x, z, 30, 871) * 9) % 11;
        int r = M.hash(x, y, z, 872) % 100;
        if (band < 2.2) return M.c(r < 70 ? 15 : 6);
        if (band > 8.8) return M.c(r < 75 ? 25 : 6);
        if (y > 120 && r < 12) return M.c(26);
        return M.c(r < 6 ? 16 : 6);
    }

    private void trees(int x, int z, int h, int slope, int[] col) {
        int cell = 13;
        // floorDiv keeps cells aligned for negative coordinates; the 3x3 cell search lets a tree
        // centred in a neighbouring cell reach this column.
        int gi = Math.floorDiv(x, cell), gj = Math.floorDiv(z, cell);
        for (int i = gi - 1; i <= gi + 1; i++)
            for (int j = gj - 1; j <= gj + 1; j++) {
                if (M.rand(i, 0, j, 881) > 0.55) continue;
                // Offsets 2..10 in a 13-block cell keep two trees in adjacent cells at least 5
                // blocks apart.
                int tx = i * cell + 2 + M.hash(i, 1, j, 882) % 9;
                int tz = j * cell + 2 + M.hash(i, 2, j, 883) % 9;
                int base = ground(tx, tz);
                // Trees are kept off high peaks and out of the 14-block corridor around the track.
                if (base > 150 || Math.abs(tz) < 14) continue;             // off the tracks
                if (outside(tx, tz) < 6) continue;
                if (Math.hypot(tx - LOOKOUT_X, tz - LOOKOUT_Z) < LOOKOUT_R + 5) continue;
                // Tested with 2-block steps, so a tree needs a base that changes by at most 5 over
                // that distance.
                int s = Math.max(Math.abs(ground(tx + 2, tz) - base), Math.abs(ground(tx, tz + 2) - base));
                if (s <= 5) {
                    double q = M.rand(i, 3, j, 884);
                    int size = q < 0.25 ? 2 : 1;
                    int height = size == 2 ? 22 + M.hash(i, 4, j, 885) % 9
                            : 9 + M.hash(i, 4, j, 885) % 7;
                    double r = size == 2 ? 4.6 : 2.8 + M.rand(i, 5, j, 886) * 0.5;
                    // The seed i * 41 + j depends only on the cell, so every column touching a
                    // tree draws the same tree.
                    Spruce.draw(this, col, x, z, tx, tz, base + 1, size, height, r, i * 41 + j);
                }
            }
    }

    // ------------------------------------------------------------ the line --

    /** Track bed along the whole map, the tunnel bore and the portal faces. */
    private void line(int x, int z, int[] col) {
        int az = Math.abs(z);
        if (az > 7 || Math.abs(x) > REACH) return;

        boolean tunnel = x < WEST_PORTAL || x > EAST_PORTAL;
        if (az <= 5) {
            put(col, DECK, bed(x, z));
            put(col, DECK - 1, M.c(9));
            put(col, DECK - 2, M.c(6));
            // Clears the space above the rails: 6 blocks inside a tunnel, 36 in the open so
            // terrain can never cover the line.
            fill(col, RAIL, tunnel ? RAIL + 6 : RAIL + 36, M.c(1));

            if (az == 1) put(col, RAIL, M.c(107, 2));
            if (!tunnel && az >= 4) {
                // track edge: a curb along the bed
                put(col, DECK, M.c(z < 0 && az == 4 ? 24 : 9));
            }
            if (tunnel) {
                if (az == 5 && Math.floorMod(x, 12) == 0) put(col, RAIL + 4, M.c(82));
                // tunnel roof
                put(col, DECK + 8, M.c(36));
            }
        } else if (tunnel) {
            // tunnel side walls
            fill(col, RAIL, DECK + 8, M.c(36));
        }

        // portal faces around the arched opening
        int px = x == WEST_PORTAL || x == WEST_PORTAL - 1 ? WEST_PORTAL
                : (x == EAST_PORTAL || x == EAST_PORTAL + 1 ? EAST_PORTAL : 0);
        if (px != 0) {
            int face = x == px ? 0 : 1;                // 0 outer face toward the gorge, 1 inside the tunnel
            for (int y = RAIL; y <= RAIL + 12; y++) {
                // The arch opening is 5 wide up to RAIL + 5, then narrows to 3 and then 1 to round
                // its top.
                boolean arch = az <= 4 && (y <= RAIL + 5 || y == RAIL + 6 && az <= 3 || y == RAIL + 7 && az <= 2);
                if (!arch && az <= 7) {
                    put(col, y, M.c(face == 0 && y == RAIL + 8 && az == 0
                            ? 52 : (M.hash(x, y, z, 891) % 7 == 0
                            ? 37 : 36)));
                }
            }
            if (face == 0 && az == 5) put(col, RAIL + 3, M.c(82));
        }
    }

    /** Track bed: alternating blocks under the middle of the track. */
    private static int bed(int x, int z) {
        int az = Math.abs(z);
        if (az <= 2 && Math.floorMod(x, 2) == 0) return M.c(103);
        return M.c(9);
    }

    // --------------------------------------------------------------- bridge --

    private void bridge(int x, int z, int[] col) {
        int az = Math.abs(z);
        if (x < WEST_RIM - 2 || x > EAST_RIM + 2) return;

        if (az <= 5) {
            // deck surface: alternating boards in the middle, edging toward the parapet
            int deck;
            if (az <= 2) deck = Math.floorMod(x, 2) == 0 ? M.c(103) : M.c(42);
            else if (az <= 4) deck = az == 4 ? M.c(102) : M.c(42);
            else deck = M.c(41);
            put(col, DECK, deck);
            fill(col, DECK + 1, DECK + 9, M.c(1));
            if (az == 1) put(col, DECK + 1, M.c(107, 2));
            // parapet: posts every 8 blocks, rails between
            if (az == 5) {
                // Posts every 8 blocks along x; all other parapet columns get the rail block.
                boolean bar = Math.floorMod(x, 8) == 0;
                put(col, DECK + 1, bar ? M.c(123, 0) : M.c(45, 2));
                if (bar) put(col, DECK + 2, M.c(66));
            }
            // beams under the deck; the outer girder carries a lower rail and chain
            if ((az == 3 || az == 5)) {
                put(col, DECK - 1, M.c(42));
                put(col, DECK - 2, M.c(az == 5 ? 41 : 42));
                if (az == 5) {
                    put(col, DECK - 3, Math.floorMod(x, 4) == 0 ? M.c(42) : M.c(45, 2));
                    put(col, DECK - 4, M.c(66, 0, true, 0));
                }
            } else if (Math.floorMod(x, 4) == 0) {
                put(col, DECK - 1, M.c(42));
            }
        }

        // trestle towers from the river up to the deck
        for (int tx : TOWERS) {
            int dx = x - tx;
            if (Math.abs(dx) > 4 || az > 9) continue;
            for (int y = 14; y <= DECK - 5; y++) {
                // Half-width hz is about 8 at the river and falls to 4 just under the deck: 4 + 44
                // / 14 rounds to 7 at y = 14.
                int hz = (int) Math.round(4 + (DECK - 5 - y) / 14.0);  // legs batter inward toward the top
                // k is the position within each 8-block storey counted down from the top; k == 0
                // gives the cross beams.
                int k = (DECK - 5 - y) % 8;
                boolean legX = Math.abs(dx) == 3, legZ = az == hz;
                if (legX && legZ) put(col, y, M.c(123, 0));    // corner post
                if (k == 0) { // cross beams every 8 blocks
                    if ((legX && az < hz) || (legZ && Math.abs(dx) < 3)) put(col, y, M.c(42));
                    continue;
                }
                if (legZ && Math.abs(dx) < 3) {
                    // diagonal braces
                    int along = (int) Math.round(-3 + k * 6 / 8.0);
                    if (dx == along || dx == -along) put(col, y, M.c(45, 2));
                } else if (legX && az < hz) {
                    int along = (int) Math.round(-hz + k * 2.0 * hz / 8.0);
                    if (z == along || z == -along) put(col, y, M.c(45, 1));
                }
            }
            // cap under the deck
            if (Math.abs(dx) <= 3 && az <= 5) put(col, DECK - 4, M.c(42));
        }
    }

    private void abutment(int x, int z, int[] col) {
        int az = Math.abs(z);
        if (az > 7) return;
        for (int[] e : new int[][]{{WEST_RIM - 6, WEST_RIM + 1}, {EAST_RIM - 1, EAST_RIM + 6}}) {
            if (x < e[0] || x > e[1]) continue;
            // stone abutments fill empty space below the deck at each rim
            int bottom = Math.max(RIVER, natural(x, z) - 2);
            // Under the track the masonry stops below the deck; on the shoulders (|z| 6 and 7) it
            // reaches the deck level itself.
            for (int y = bottom; y < DECK - (az <= 5 ? 0 : -1); y++) {
                if (get(col, y) == 0 || M.code(get(col, y)) == 1 || M.code(get(col, y)) == 8)
                    put(col, y, M.c(M.hash(x, y, z, 901) % 9 == 0
                            ? 37 : (y % 4 == 0 ? 35 : 36)));
            }
            if (az == 6 || az == 7) {
                // shoulders beside the track
                put(col, DECK, M.c(36));
                put(col, DECK + 1, az == 6 ? M.c(64) : 0);
            }
        }
    }

    // ------------------------------------------------------------- lookout --

    private void lookout(int x, int z, int[] col) {
        double d = Math.hypot(x - LOOKOUT_X, z - LOOKOUT_Z);
        if (d > LOOKOUT_R + 1) return;
        int y = LOOKOUT_Y;
        // Clears 7 blocks so the plateau's grass and any tree overlap are removed before props are
        // placed.
        fill(col, y, y + 6, 0);                                 // clear the platform
        put(col, y - 1, M.c(7));
        if (M.hash(x, 0, z, 911) % 4 != 0) put(col, y, M.c(8, 0, false, 1));
        // low wall around the rim
        if (d > LOOKOUT_R - 1.3 && d <= LOOKOUT_R) {
            // left open toward the track side
            if (x < LOOKOUT_X + 3 || z < LOOKOUT_Z - 4) {
                put(col, y, M.c(114));
                if (M.hash(x, 1, z, 912) % 3 != 0) put(col, y + 1, M.c(116));
            }
        }
        // shed: four corner posts and a roof
        int nx = LOOKOUT_X - 2, nz = LOOKOUT_Z;
        // The shed is centred 2 blocks west of the lookout centre; posts sit at its corners (±4,
        // ±3).
        int ax = Math.abs(x - nx), az = Math.abs(z - nz);
        if (ax == 4 && az == 3) {
            fill(col, y, y + 2, M.c(122, 0));
        }
        if (ax <= 5 && az <= 4 && M.hash(x, 2, z, 913) % 5 != 0) put(col, y + 3, M.c(19));
        if (x == LOOKOUT_X - 5 && (z == LOOKOUT_Z - 1 || z == LOOKOUT_Z))
            put(col, y, M.c(101, 0));
        if (x == LOOKOUT_X - 5 && z == LOOKOUT_Z + 1) {
            put(col, y, M.c(102));
            put(col, y + 1, M.c(127));
        }
        if (x == LOOKOUT_X - 1 && z == LOOKOUT_Z + 2) {
            put(col, y, M.c(122, 0));
            put(col, y + 1, M.c(68, 0, false, 0));
        }
        // the plunger
        if (x == PLUNGER_X && z == PLUNGER_Z) {
            put(col, y, M.c(101, 0));
            put(col, y + 1, M.c(71, 1, true, 0));
        }
        // posts with caps, each with a ground patch beside it
        for (int[] p : POSTS) {
            if (x == p[0] && z == p[1]) {
                // Posts run from the platform up to one below POST_TOP, where the cap goes.
                fill(col, y, POST_TOP - 1, M.c(18, 0));
                put(col, POST_TOP, M.c(46, 0));
            }
            // Marks the three neighbours on the west and the two along z, never the east one.
            if (Math.abs(x - p[0]) + Math.abs(z - p[1]) == 1 && x <= p[0])
                put(col, y, M.c(16));
        }
    }
}
