/*
 * Builds the fortress scene one vertical column at a time. column(x, z, col) lays down terrain
 * from ground(). Within 7 blocks of the perimeter it then adds the yard surface, the underground
 * rooms, every building and finally FortressLights; further out it runs forest(). Every position
 * comes from the static tables in the class, which each builder reads directly after a footprint
 * test on (x, z). Builders write heights into col with put and fill, so where two write the same
 * height the later call wins, and the call order in column(), buildings() and hangar() decides
 * what stays.
 */
package com.melmelix.flashback.sets.hydra.plan;

/**
 * The fortress set: a walled compound in a forest clearing, with a hangar, an administration wing
 * over a cell block and a solitary gallery, barracks, garages, a boiler house with its stacks, and
 * the trail in from outside.
 */
public final class FortressPlan extends Plan {

    /**
     * The only instance, since the constructor is private.
     */
    public static final FortressPlan INSTANCE = new FortressPlan();
    private FortressPlan() {}

    /** Ground level of the compound. */
    public static final int G = 63;
    /**
     * 36. The column fill starts here, below the deepest cuts: the hangar wall footing at HF - 4 =
     * 39 and stair3's last step at G - 19 = 44.
     */
    private static final int MIN_Y = G - 27;
    /**
     * 200. The highest shown writes are STACK_TOP + 1 = 151 on the boiler stacks and G + 80 = 143
     * on the watchtower mast.
     */
    private static final int MAX_Y = G + 137;

    @Override public int minY() {
        return MIN_Y;
    }

    @Override public int maxY() {
        return MAX_Y;
    }

    // --- geometry: one table, read everywhere ---------------------------------

    /** Compound perimeter (outer): the wall and fence lines. */
    public static final int PX0 = -210, PX1 = 170, PZ0 = -440, PZ1 = 100;
    /** The east and south fence lines. */
    public static final int FENCE_E = 170, FENCE_S = 100;
    /** The breach in the east fence. */
    public static final int BREACH_Z0 = -6, BREACH_Z1 = -1;
    /** Half-width of the south gate. */
    public static final int GATE_X = 14;

    /** Hangar footprint. */
    public static final int BX0 = -110, BX1 = 110, BZ0 = -300, BZ1 = -79;
    /**
     * 43, twenty below G, so the bay is sunk. hangarWall starts walls at HF - 4, and the bay's
     * slab sits from HF - 3 to HF - 1.
     */
    public static final int HF = 43;         // floor
    /**
     * The roof slab spans RT - 3 to RT. The bay's open volume stops at RT - 4, and the cross
     * girders sit at RT - 7 to RT - 5.
     */
    public static final int RT = G + 36;     // 99: roof
    /** Bridge deck height across the hangar, and its z span. */
    public static final int BRIDGE_Y = RT - 26;
    /**
     * Three rows, z -190 to -188, at BRIDGE_Y = 73. That equals HF + ES_STEPS, so the east stair's
     * 30th step is level with the deck. BRIDGE_Y + WS_STEPS = 99 = RT, so the west stair tops out
     * at the roof.
     */
    public static final int BRIDGE_Z0 = -190, BRIDGE_Z1 = -188;
    /** The east stair's columns and step count. */
    public static final int ES_X0 = 106, ES_X1 = 108, ES_STEPS = 30;
    /** The west stair, from the bridge up to the roof hatch. */
    public static final int WS_X0 = -108, WS_X1 = -106, WS_STEPS = 26;
    /** The roof hatch over the west stair. */
    public static final int HATCH_Z0 = -215, HATCH_Z1 = -209;

    /** Administration wing. */
    public static final int WX0 = 24, WX1 = 62, WZ0 = -16, WZ1 = 10;
    /** Roof height of the wing. */
    public static final int WROOF = G + 15;
    /** The wing's east door along z. */
    public static final int DOOR_Z0 = -3, DOOR_Z1 = -2;

    /** Floor of the cell block below the wing. */
    public static final int CELL_FLOOR = G - 8;
    /**
     * Centres are 7 apart and each cell spans c - 2 to c + 2, which leaves two rock columns
     * between neighbours. cellBlock gives each centre a cell north of the corridor (z -10 to -6)
     * and one south (z 2 to 6).
     */
    public static final int[] CELL_X = { 43, 36, 29, 22, 15 }; // cell centrelines along x
    /** Floor and z span of the solitary gallery. */
    public static final int SOL_FLOOR = G - 14;
    /**
     * Gallery from z -72 to -11. stair2's lowest step at z -10 is just south of SOL_Z1, and stair3
     * begins at z -73, just north of SOL_Z0.
     */
    public static final int SOL_Z0 = -72, SOL_Z1 = -11;
    /** Doors along the solitary gallery, one pair per z. */
    public static final int[] SOL_DOORS = { -14, -19, -24, -29, -34, -39, -44, -49, -54, -59, -64, -69 };
    /** The one door left ajar. */
    public static final int AJAR_Z = -29;

    /** Lamp positions along the solitary gallery. */
    public static final int[] SOL_LAMPS = { -12, -17, -22, -27, -32, -37, -42, -47, -52, -57, -62, -67, -71 };
    /** Start of the trail outside the compound, and the trail's waypoints to the wing. */
    public static final int OUTSIDE_X = 215, OUTSIDE_Z = 150;
    /**
     * Polyline starting at the trail head (OUTSIDE_X, OUTSIDE_Z). The leg from (226, -3) to (169,
     * -3) crosses the east fence at x 170 inside the breach, z -6 to -1. The end (63, -3) is just
     * outside the wing's east wall at x 62, level with DOOR_Z.
     */
    public static final int[][] TRAIL = { { 215, 150 }, { 228, 80 }, { 226, -3 }, { 169, -3 }, { 63, -3 } };

    // --- hangar tableaux ------------------------------------------------------
    public static final int[] JET_X = { -42, -30, -18, -6, 6, 18, 30, 42 };
    /**
     * roofDeck draws a 7 by 9 outline on the roof around each JET_X entry at this z; the jets are
     * 12 apart.
     */
    public static final int JET_Z = -101;    // parked jets' row
    public static final int BOMBER_Z = -151;

    /** Posts in the yard. */
    public static final int[][] YARD_POSTS = {
        { 160,-12 }, { 160,8 }, { 140,-10 }, { 120,4 }, { 100,-12 }, { 85,6 }, { 70,-9 },
        { 66,-20 }, { 66,14 }, { 20,-20 }, { 20,14 }, { -10,92 }, { 10,92 }, { -20,70 },
        { 20,70 }, { 0,40 }, { -30,10 }, { 30,-40 }, { -60,0 }, { -90,34 }, { -150,20 },
        { -110,-20 }, { -80,-66 }, { -40,-66 }, { 40,-66 }, { 80,-66 }, { 130,-60 },
        { 150,-100 }, { 135,-180 }, { 165,-250 }, { -125,-100 }, { -125,-200 }, { -125,-300 },
        { -160,-110 }, { -60,-345 }, { 0,-320 }, { 60,-345 }, { 100,-360 }, { -100,-380 },
        { 0,-410 },
    };

    /**
     * Each route is a list of (x, z) points, two or four here. The second route circles the wing
     * five blocks outside its walls.
     */
    public static final int[][][] PATROLS = {
        { { 165,-3 }, { 70,-3 } }, { { 67,-21 }, { 67,15 }, { 19,15 }, { 19,-21 } },
        { { 0,90 }, { 0,-60 } }, { { -100,-68 }, { 100,-68 } }, { { -120,80 }, { -120,-400 } },
        { { 162,90 }, { 162,-430 } }, { { -200,23 }, { 160,23 } }, { { -200,-327 }, { 160,-327 } },
    };
    /**
     * Three numbers per entry, and nearTank reads only the first two as x and z. Only (215, 60)
     * and (200, -30) lie outside the perimeter.
     */
    public static final int[][] TANK_POSTS = {
        { 215,60,180 }, { 200,-30,90 }, { 148,-40,90 }, { 100,32,90 }, { 32,46,0 }, { -40,46,0 }, { 85,-50,90 }, { -70,-48,-90 },
    };
    /**
     * All fourteen points fall inside the hangar footprint.
     */
    public static final int[][] HANGAR_POSTS = {
        { 0,-100 }, { 30,-100 }, { -20,-130 }, { 70,-100 }, { 90,-140 }, { 80,-170 },
        { 20,-170 }, { -10,-200 }, { -60,-180 }, { -80,-176 }, { 60,-205 }, { 0,-260 }, { -10,-285 }, { 85,-205 },
    };
    public static final int[][] HANGAR_TANKS = { { 40,-130,180 }, { -20,-245,0 } };
    /** Parked planes in the hangar. */
    public static final int[][] PARKED_PLANES = { { -90,-112,180 }, { -70,-112,180 }, { -50,-112,180 }, { -90,-150,180 }, { -70,-150,180 }, { -50,-150,180 } };
    /** Grid spacing of the spruces. */
    private static final int CELL = 13;
    /** The compound's full play area. */
    public static final int PLAY_X0 = -240, PLAY_X1 = 255, PLAY_Z0 = -470, PLAY_Z1 = 185;
    /** Low cover blocks in the yard. */
    private static final int[][] COVER = { { 45,-46 }, { 118,-22 }, { -50,30 }, { -12,60 }, { 70,14 }, { 140,20 }, { -100,-40 }, { 110,-100 }, { -60,-300 }, { 60,-310 } };

    // --- terrain: flat to 95 blocks past the walls, hills beyond ---------------

    static double outside(int x, int z) {
        // Overshoot past the nearer side of the perimeter box on each axis, 0 inside it. For
        // example, (300, 0) gives dx 130 and dz 0, so a distance of 130.
        double dx = Math.max(0, Math.max(PX0 - x, x - PX1));
        double dz = Math.max(0, Math.max(PZ0 - z, z - PZ1));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Returns G out to 95 blocks past the perimeter, then blends hills in over the next 260
     * blocks.
     */
    public static int ground(int x, int z) {
        double d = outside(x, z);
        double h = 0;
        if (d > 95) {
            // t ramps from 0 to 1 as d goes from 95 to 355, and s is its smoothstep. At d 130, t =
            // 35/260 ≈ 0.135 and s ≈ 0.05.
            double t = Math.min(1.0, (d - 95) / 260.0);
            double s = t * t * (3 - 2 * t);
            // Past d 355 s is 1, and the height is 22 plus 70 times the M.fbm value, plus 10 times
            // the M.noise value less 0.5.
            h = s * (22.0 + 70.0 * M.fbm(x, z, 120, 15))
                    + s * 10.0 * (M.noise(x, z, 27, 16) - 0.5);
        }
        // Inside the perimeter d is 0, so h stays 0 and this returns exactly G.
        return G + (int) Math.round(h);
    }

    // --- column composition ---------------------------------------------------

    static boolean compound(int x, int z, int margin) {
        // margin widens the box on all four sides. column() uses 7 for the ring outside the walls
        // and 0 for the yard; forest() uses larger margins to keep trees off the walls.
        return inBox(x, z, PX0 - margin, PZ0 - margin, PX1 + margin, PZ1 + margin);
    }

    static double trail(int x, int z) {
        // 1e9 means no leg measured yet. The loop keeps the minimum distance over the four legs
        // between consecutive TRAIL points.
        double best = 1e9;
        for (int i = 0; i + 1 < TRAIL.length; i++) {
            best = Math.min(best, segDist(x, z, TRAIL[i][0], TRAIL[i][1], TRAIL[i + 1][0], TRAIL[i + 1][1]));
        }
        return best;
    }

    @Override protected void column(int x, int z, int[] col) {
        int h = ground(x, z);
        // Base terrain goes in first: M.c(6) up to h - 4, M.c(3) in the three blocks under the
        // surface, M.c(7) at h. Anything later at these heights replaces it.
        fill(col, MIN_Y, h - 4, M.c(6));
        fill(col, h - 3, h - 1, M.c(3));
        put(col, h, M.c(7));

        if (compound(x, z, 7)) {                                       // compound footprint (yard incl.)
            if (compound(x, z, 0)) {
                yard(x, z, col);
            } else if (trail(x, z) < 2.2) {
                put(col, G, M.hash(x, 0, z, 81) % 4 == 0 ? M.c(9) : M.c(7));
            } else if (h == G) {
                put(col, G + 1, M.c(8, 0, false, 1));
            }
            // This box encloses both of underground()'s tighter boxes. It runs before buildings(),
            // so the wing's stairwell, which skips its floor, keeps stair1's top step at G.
            if (inBox(x, z, 2, -81, 50, 8)) underground(x, z, col);
            // buildings() also runs in the ring outside the walls, so gun towers centred on the
            // perimeter lines draw their outer halves. FortressLights.draw gets the column after
            // every structure.
            buildings(x, z, col);
            FortressLights.draw(this, col, x, z);
        } else {
            // Past the ring, forest() handles the column, including the trail there.
            forest(x, z, h, col);
        }
    }

    /** Whether the yard surface at (x, z) is road. */
    static boolean road(int x, int z) {
        // Five strips. The first is the central lane |x| ≤ 6 south of the hangar. Then come an
        // east-west band at z 20 to 26, the lane east of the wing at z -5 to -1 that the trail
        // follows in from the breach, a 7-wide lane around x -120, and a band at z -330 to -324.
        return (Math.abs(x) <= 6 && z > BZ1) || in(z, 20, 26) || (in(z, -5, -1) && x > 62)
                || (in(z, -420, 90) && Math.abs(x + 120) <= 3)   // west N-S lane
                || in(z, -330, -324);
    }

    private void yard(int x, int z, int[] col) {
        int top;
        // The apron is the 18 rows just south of the hangar, z -78 to -61, across the hangar's
        // width. It is tested before road, so the central lane takes apron surface where they
        // cross.
        boolean apron = inBox(x, z, BX0, BZ1 + 1, BX1, BZ1 + 18);
        boolean road = road(x, z);
        if (apron) {
            // Markings where |x| % 24 == 12, for example x 12, 36 and -12. Elsewhere it is M.c(35)
            // where M.hash % 4 == 0, otherwise M.c(30).
            top = Math.abs(x) % 24 == 12 ? M.c(34)
                : M.c(M.hash(x, 0, z, 13) % 4 == 0 ? 35 : 30);
        } else if (road) {
            // r 0 to 4 gives M.c(9), 5 to 7 gives M.c(7), and 8 or more gives M.c(15).
            int r = M.hash(x, 0, z, 11) % 10;
            top = r < 5 ? M.c(9) : r < 8 ? M.c(7)
                : M.c(15);
        } else {
            top = M.c(7);
        }
        put(col, G, top);
        // Only open yard gets the scattered layer at G + 1, where M.hash % 100 < 45; roads and the
        // apron stay bare.
        if (!road && !apron && M.hash(x, 1, z, 12) % 100 < 45) {
            put(col, G + 1, M.c(8, 0, false, 1));
        }
    }

    // --- structures -----------------------------------------------------------

    private void buildings(int x, int z, int[] col) {
        // The perimeter goes first. The footprint builders follow, then fuelTanks through cover
        // run for every column and do their own distance tests.
        perimeter(x, z, col);
        if (inBox(x, z, BX0, BZ0, BX1, BZ1)) hangar(x, z, col);
        if (inBox(x, z, WX0, WZ0, WX1, WZ1)) wing(x, z, col);
        if (inBox(x, z, TOWER[0], TOWER[1], TOWER[2], TOWER[3])) tower(x, z, col);
        if (inBox(x, z, BOILER[0], BOILER[1], BOILER[2], BOILER[3])) boilerHouse(x, z, col);
        for (int[] b : BARRACKS) if (inBox(x, z, b[0], b[1], b[2], b[3])) barracks(x, z, b, col);
        for (int[] g : GARAGES) if (inBox(x, z, g[0], g[1], g[2], g[3])) garage(x, z, g, col);
        fuelTanks(x, z, col);
        trucks(x, z, col);
        floodlights(x, z, col);
        cover(x, z, col);
    }

    // --- the perimeter: gun towers, walls, fences and the gate ------------------

    private static final int[] TOWER = { -180, -60, -144, -24 };
    /**
     * Same xmin, zmin, xmax, zmax order as TOWER, in the north-west corner inside the walls.
     */
    private static final int[] BOILER = { -200, -425, -130, -385 };
    /** Barracks: xmin, zmin, xmax, zmax; last = door side (+1 door at xmax, -1 door at xmin). */
    private static final int[][] BARRACKS = {
        { -200, -290, -135, -274, 1 }, { -200, -262, -135, -246, 1 }, { -200, -234, -135, -218, 1 },
        { -200, -206, -135, -190, 1 }, { -200, -178, -135, -162, 1 }, { -200, -150, -135, -134, 1 },
        { 120, -290, 160, -274, -1 }, { 120, -262, 160, -246, -1 }, { 120, -234, 160, -218, -1 },
    };
    /**
     * Same xmin, zmin, xmax, zmax order; garage() puts its bays on the zmin side.
     */
    private static final int[][] GARAGES = { { 70, 50, 160, 85 }, { -190, 50, -100, 85 } };

    private void perimeter(int x, int z, int[] col) {
        // gun towers along the walls
        for (int[] t : TOWERS) {
            // d2 ≤ 42 gives each tower a disc of radius about 6.5. The return keeps the gate, wall
            // and fence code off the tower's footprint.
            int dx = x - t[0], dz = z - t[1], d2 = dx * dx + dz * dz;
            if (d2 <= 42) {
                gunTower(d2, x, z, col);
                return;
            }
        }
        // gate posts either side of the south gate
        if (z >= FENCE_S - 2 && z <= FENCE_S + 2 && (in(x, -(GATE_X + 5), -(GATE_X + 1)) || in(x, GATE_X + 1, GATE_X + 5))) {   // west/east gate side posts
            // edge is the outer ring of each 5 by 5 post, z 98 to 102 and |x| 15 to 19. Interior
            // columns get M.c(40), edges M.c(30).
            boolean edge = z == FENCE_S - 2 || z == FENCE_S + 2 || x == -(GATE_X + 5) || x == -(GATE_X + 1)
                    || x == GATE_X + 1 || x == GATE_X + 5;
            fill(col, G + 1, G + 11, M.c(edge ? 30 : 40));
            // M.c(80) goes only on the south face z 102 at the post's middle, |x| = 17.
            if (edge) put(col, G + 8, M.c(z == FENCE_S + 2 && Math.abs(x) == GATE_X + 3 ? 80 : 90));
            put(col, G + 12, M.c(31));
            // Java's % can be negative for odd negative sums, but only == 0 is tested, so the top
            // blocks still alternate.
            if ((x + z) % 2 == 0 && edge) put(col, G + 13, M.c(31));
            return;
        }
        if (z == FENCE_S && Math.abs(x) <= GATE_X) {                   // the gate: paved lane under the bars
            put(col, G, M.c(35));
            fill(col, G + 1, G + 8, M.c(45, 2));
            // x % 4 == 0 picks x -12, -8, …, 12 in the gate's span of -14 to 14.
            if (x % 4 == 0) fill(col, G + 1, G + 8, M.c(44));
            fill(col, G + 9, G + 10, M.c(30));
            return;
        }
        // walls on the north and west, fences on the south and east
        boolean onEast = x == FENCE_E && in(z, PZ0, PZ1);
        boolean onSouth = z == FENCE_S && in(x, PX0, PX1);
        boolean onNorth = in(z, PZ0, PZ0 + 1) && in(x, PX0, FENCE_E);
        boolean onWest = in(x, PX0, PX0 + 1) && in(z, PZ0, PZ1);
        if (onNorth || onWest) {
            fill(col, G, G + 11, M.c(30));
            put(col, G + 1, M.c(40));
            put(col, G + 12, M.c(31));
            // outer is the outward row of the wall. It gets crenels where (x + z) % 3 != 0, while
            // the inner row gets M.c(80) at G + 7 every 20 blocks.
            boolean outer = (onNorth && z == PZ0) || (onWest && x == PX0);
            if (outer && (x + z) % 3 != 0) put(col, G + 13, M.c(31));
            if (!outer && (x + z) % 20 == 0) put(col, G + 7, M.c(80));
        } else if (onSouth || onEast) {
            // along runs down the fence line. floorMod keeps posts at every multiple of 6 across
            // negative values, for example z -6, 0 and 6.
            int along = onSouth ? x : z;
            put(col, G, M.c(35));
            int bars = onSouth ? M.c(45, 2) : M.c(45, 1);
            // Excluding the breach stops z -6, itself a multiple of 6, from getting a post inside
            // the gap.
            if (Math.floorMod(along, 6) == 0 && !(onEast && in(z, BREACH_Z0, BREACH_Z1))) {   // posts every 6
                fill(col, G + 1, G + 7, M.c(30));
                put(col, G + 8, M.c(46, 0));
            } else if (onEast && in(z, BREACH_Z0, BREACH_Z1)) {
                if (z == BREACH_Z0 || z == BREACH_Z1) {                // what is left of the fence either side of the breach
                    // Only the two ends, z -6 and -1, keep fragments at G + 1, G + 6 and G + 7.
                    put(col, G + 1, M.c(45, 0, false, z == BREACH_Z0 ? 1 : 4));
                    put(col, G + 7, bars);
                    put(col, G + 6, M.c(45, 0, false, z == BREACH_Z0 ? 1 : 4));
                }
                // Every breach column's base goes back to M.c(7), the surface the trail crosses at
                // z -3.
                put(col, G, M.c(7));
            } else {
                fill(col, G + 1, G + 7, bars);
            }
        }
    }

    private static final int[][] TOWERS = { { -210, -440 }, { 170, -440 }, { -210, 100 }, { 170, 100 },
        { -210, -170 }, { -210, -20 }, { -20, -440 }, { 170, -200 }, { 170, 50 }, { -100, 100 }, { 100, 100 } };

    private void gunTower(int d2, int x, int z, int[] col) {
        // Nested bands by d2: the shaft to G + 21 for d2 ≤ 12 (its ring 9 to 12 mixes in M.c(31)),
        // the platform for d2 ≤ 30, and the top ring for 24 < d2 ≤ 42. For example, d2 26 gets the
        // platform and the M.c(90) ring, but neither shaft nor G + 27.
        if (d2 <= 12) {                                                // shaft
            fill(col, G, G + 21, M.c(d2 >= 9 && (x + z) % 2 == 0 ? 31 : 30));
            put(col, G + 1, M.c(40));
        }
        if (d2 <= 30) put(col, G + 22, M.c(30));                       // platform
        // the top ring and its cap
        fill(col, G + 23, G + 25, M.c(d2 > 24 ? 90 : 30));
        if (d2 > 24 && (x * 7 + z * 3) % 5 == 0) fill(col, G + 23, G + 25, M.c(31));
        put(col, G + 26, M.c(31));
        // Beyond the platform edge, 30 < d2 ≤ 42, a lip block goes at G + 27; the centre post d2 ≤
        // 1 reaches G + 29.
        if (d2 > 30) put(col, G + 27, M.c(66));
        if (d2 <= 1) {
            put(col, G + 27, M.c(42));
            put(col, G + 28, M.c(80));
            put(col, G + 29, M.c(66));
        }
    }

    // --- the hangar -------------------------------------------------------------

    private void hangar(int x, int z, int[] col) {
        // wallX and wallZ cover the two-block walls. outer is the outermost row only, so
        // hangarWall can finish the outside face apart from the inside.
        boolean wallX = x <= BX0 + 1 || x >= BX1 - 1, wallZ = z <= BZ0 + 1 || z >= BZ1 - 1;
        boolean outer = x == BX0 || x == BX1 || z == BZ0 || z == BZ1;
        // Roof slab and deck are written before the branch, so wall and bay columns share them.
        // The west stair later cuts through the slab over the hatch.
        fill(col, RT - 3, RT, M.c(30));                                // roof slab
        put(col, RT, roofDeck(x, z));
        // Bay columns clear of the walls. The helpers run after the open-volume fill, so stairs,
        // crates and beams replace it where they match.
        if (!wallX && !wallZ) {                                        // the bay volume
            fill(col, HF - 3, HF - 1, M.c(30));                        // solid slab below the floor
            put(col, HF, floor(x, z));
            fill(col, HF + 1, RT - 4, M.c(1));
            girders(x, z, col);
            energyCells(x, z, col);
            crates(x, z, col);
            bridge(x, z, col);
            eastStair(x, z, col);
            westStair(x, z, col);
            hangarRails(x, z, col);
            return;
        }
        hangarWall(x, z, outer, wallX, col);
        // Parapet at RT + 1, with M.c(80) where floorMod(x + z, 8) == 0.
        if (outer) {
            put(col, RT + 1, M.c(31));
            if (Math.floorMod(x + z, 8) == 0) put(col, RT + 1, M.c(80));
        }
        // Runs after the wall, so its opening replaces wall blocks from HF to HF + 4.
        hangarDoorway(x, z, col);
    }

    private static int floor(int x, int z) {
        // seams every 8 blocks, pads around the parked planes, patched plates between
        if (Math.abs(x) == 40 && Math.floorMod(z, 4) != 0) return M.c(34);   // runway spines
        // landing at the east stair's foot
        int foot = -157;
        // A 4 by 4 landing, x 105 to 108 and z -157 to -154, just south of the east stair's first
        // step at z -158.
        if (in(x, 105, 108) && in(z, foot, foot + 3)) return M.c((x + z) % 2 == 0 ? 34 : 32);
        for (int[] p : PARKED_PLANES) {                                // plane pads
            int dx = x - p[0], dz = z - p[1];
            // An 11 by 11 outline around each parked plane: one offset is exactly 5, the other ≤
            // 5.
            if ((Math.abs(dx) == 5 && Math.abs(dz) <= 5) || (Math.abs(dz) == 5 && Math.abs(dx) <= 5)) return M.c(34);
        }
        // Seams lie on any x or z that is a multiple of 8 and fall through to M.c(40). The spines,
        // landing and pads are tested earlier, so they win over seams.
        if (Math.floorMod(x, 8) != 0 && Math.floorMod(z, 8) != 0) {
            return M.c(M.hash(x, 0, z, 21) % 5 == 0 ? 35 : 30);
        }
        return M.c(40);
    }

    /** Roof deck material: open over the west hatch, a centre seam, and markings over the parked jets. */
    private static int roofDeck(int x, int z) {
        // Open over x -108 to -106, z -215 to -209, where the west stair's top steps rise.
        if (in(x, WS_X0, WS_X1) && in(z, HATCH_Z0, HATCH_Z1)) return M.c(1);
        // Dashed seam on x 0 and 1, four rows on and four off, kept three rows inside the end
        // walls.
        if ((x == 0 || x == 1) && Math.floorMod(z, 8) < 4 && z > BZ0 + 3 && z < BZ1 - 3) return M.c(33);
        if (Math.abs(x) == 28) return M.c(34);
        if (Math.abs(x) == 32 && Math.floorMod(z, 8) == 0) return M.c(80);
        for (int jx : JET_X) {                                         // markings over the parked jets
            int dx = x - jx, dz = z - JET_Z;
            if ((Math.abs(dx) == 3 && Math.abs(dz) <= 4) || (Math.abs(dz) == 4 && Math.abs(dx) <= 3)) return M.c(34);
        }
        // && binds tighter than ||: a bar with |x| ≤ 8 at z -165, and a stem with |x| ≤ 1 from z
        // -165 to -155.
        if (Math.abs(x) <= 8 && z == -165 || (Math.abs(x) <= 1 && in(z, -165, -155))) return M.c(33);
        return M.c(M.hash(x, 0, z, 22) % 6 == 0 ? 35 : 31);
    }

    private void hangarWall(int x, int z, boolean outer, boolean wallX, int[] col) {
        // The whole wall height, HF - 4 to RT - 1, is made solid first; the face and window passes
        // overwrite parts of it.
        fill(col, HF - 4, RT - 1, M.c(30));
        // z on the east and west walls, x on the north and south; corners count as east or west.
        int along = wallX ? z : x;
        boolean rib = Math.floorMod(along, 8) == 0;                    // ribs every 8 blocks
        if (outer) {                                                   // outer face
            for (int y = G; y < RT; y++) {
                // The outer face is drawn only from G up, since the bay floor is sunk below the
                // ground.
                int m = rib ? 31 : (y <= G + 2 ? 40 : 30);
                if (y == G + 12 || y == RT - 1) m = 31;
                put(col, y, M.c(m));
            }
        } else {
            // Inside, ribs rise to RT - 4 and the other columns get a plinth to HF + 10.
            if (rib) fill(col, HF + 1, RT - 4, M.c(40));               // interior ribs
            else fill(col, HF + 1, HF + 10, M.c(40));                  // plinth
        }

        // --- north wall: a glazed grid ---
        if (z <= BZ0 + 1 && in(x, -100, 100)) {
            // North rows z -300 and -299: a grid from y 56 to 92 with frames where x or y - 56 is
            // a multiple of 4.
            for (int y = HF + 13; y <= RT - 7; y++) {
                boolean frame = Math.floorMod(x, 4) == 0 || Math.floorMod(y - (HF + 13), 4) == 0;
                if (frame) continue;
                if (outer) {
                    put(col, y, M.c(96, 2));
                } else { // scattered lights on the inside
                    put(col, y, M.hash(x, y, z, 23) % 3 == 0
                            ? M.c(91, 0, false, 12) : M.c(1));
                }
            }
            // Returns early, so the north wall gets no window band, rib lamps or big door.
            return;
        } else if (!rib && Math.floorMod(along, 8) != 1 && Math.floorMod(along, 8) != 7) {
            // high window band between ribs
            for (int y = G + 19; y <= RT - 6; y++) {
                // The band covers along % 8 of 2 to 6, five columns between ribs with one solid
                // column on each side. Rows G + 24 and G + 25 stay wall.
                if (y == G + 24 || y == G + 25) continue;
                if (outer) put(col, y, M.c(89, wallX ? 1 : 2));
                else put(col, y, M.c(91, 0, false, 9));
            }
        }
        // lights on the interior ribs, clear of the doorway
        if (!outer && rib && (z < BZ1 - 1 || !in(x, GATE_X - 8, GATE_X))) {
            // On the inner south row z -80, the lamps skip x 6 to 14 around the doorway at x 9 to
            // 11.
            put(col, HF + 12, M.c(80));
        }
        // --- big door (south wall) ---
        if (outer && z == BZ1 && in(x, -76, -36)) {
            // South face z -79, x -76 to -36, G + 1 to G + 15. Frames run at both ends, at x -56
            // and along the top row; elsewhere every third row is M.c(44).
            for (int y = G + 1; y <= G + 15; y++) {
                boolean frame = x == -76 || x == -36 || x == -56 || y == G + 15;
                put(col, y, M.c(frame ? 42 : (y - G) % 3 == 0 ? 44 : 41));
            }
            // Lamps where |x| % 4 == 2: x -74, -70, …, -38.
            put(col, G + 17, M.c(Math.abs(x) % 4 == 2 ? 80 : 31));   // lamps above the door
        }
    }

    private void hangarDoorway(int x, int z, int[] col) {
        // doorway through the south wall beside the road
        if (in(x, 9, 11) && (z == BZ1 || z == BZ1 - 1)) {
            // Opening through both south rows at floor level: sill at HF, clear from HF + 1 to HF
            // + 3, lintel at HF + 4. stair3's last step at z -78, y 44 = HF + 1, is one block
            // south of it.
            put(col, HF, M.c(40));
            fill(col, HF + 1, HF + 3, M.c(1));
            put(col, HF + 4, M.c(42));
        }
    }

    /** Cross girders every 12 blocks and lengthwise beams every 36. */
    private void girders(int x, int z, int[] col) {
        // Girders where floorMod(z + 79, 12) == 6: z -85, -97, …, -181, -193. Lanterns need |z +
        // 190| > 6, which drops only the row at -193.
        boolean cross = Math.floorMod(z - BZ1, 12) == 6;
        if (cross) {
            put(col, RT - 7, M.c(42));
            put(col, RT - 6, M.c(45, 2));
            put(col, RT - 5, M.c(42));
            if (Math.floorMod(x, 18) == 0 && Math.abs(x) <= BX1 - 20 && Math.abs(z - BRIDGE_Z0) > 6) {   // skip lanterns near the bridge
                fill(col, RT - 11, RT - 8, M.c(46, 0));                 // chains
                put(col, RT - 12, M.c(82, 0, true, 0));                 // the hanging lantern
            }
        }
        // Beams at x -72, -36, 0, 36 and 72, just under the slab.
        if (Math.floorMod(x, 36) == 0 && Math.abs(x) <= BX1 - 38) {
            put(col, RT - 4, M.c(42));                                  // lengthwise beam
        }
    }

    /** Charge cells in a row along the west side of the bay. */
    private void energyCells(int x, int z, int[] col) {
        // cz runs -110, -116, …, -170, eleven cells, each 3 by 3 around x -101.
        for (int cz = BZ1 - 31; cz >= BZ0 + 130; cz -= 6) {
            int dx = x + 101, dz = z - cz;
            if (Math.abs(dx) > 1 || Math.abs(dz) > 1) continue;
            put(col, HF + 1, M.c(42));                                  // base
            boolean corner = Math.abs(dx) == 1 && Math.abs(dz) == 1;
            boolean core = dx == 0 && dz == 0;
            for (int y = HF + 2; y <= HF + 4; y++) {
                // Core M.c(80), corners M.c(45, …), and side faces M.c(93, …) with 2 on the dx 0
                // faces and 1 on the others.
                put(col, y, core ? M.c(80)
                        : corner ? M.c(45, 0, false, 0)
                        : M.c(93, dx == 0 ? 2 : 1));
            }
            put(col, HF + 5, M.c(core ? 44 : 66));
            // Only the core gets the two blocks above its cap.
            if (core) fill(col, HF + 6, HF + 7, M.c(46, 0));
        }
    }

    /** Crate and barrel stacks in two storage areas at the north end. */
    private void crates(int x, int z, int[] col) {
        // Areas x -100 to -50, z -292 to -200 and x 40 to 98, z -292 to -215. Offsets start at the
        // first area's corner, and every 5 blocks a 3 by 3 stack leaves a two-block aisle.
        if (!inBox(x, z, -100, BZ0 + 8, -50, BZ0 + 100) && !inBox(x, z, 40, BZ0 + 8, 98, BZ0 + 85)) return;
        int gx = Math.floorDiv(x + 100, 5), gz = Math.floorDiv(z + 292, 5);
        if (Math.floorMod(x + 100, 5) > 2 || Math.floorMod(z + 292, 5) > 2) return;
        // Height comes from the grid square, so all nine columns of a stack match. A square where
        // M.hash % 5 == 0 is left empty.
        int h = 1 + M.hash(gx, 0, gz, 24) % 3;
        if (M.hash(gx, 1, gz, 25) % 5 == 0) return;                    // gaps
        for (int k = 1; k <= h; k++) {
            // Barrel or crate is chosen per square and level k. Crates alternate two values by the
            // parity of the in-stack offsets plus k.
            boolean barrel = M.hash(gx, k, gz, 26) % 3 == 0;
            put(col, HF + k, barrel ? M.c(101, 0)
                    : M.c((Math.floorMod(x + 100, 5) + Math.floorMod(z + 292, 5) + k) % 2 == 0 ? 102 : 103));
        }
    }

    /** The bridge across the hangar, its balcony on the north side, and its rails. */
    private void bridge(int x, int z, int[] col) {
        // |x| ≤ 4, z -194 to -191: four rows directly north of the deck.
        boolean balcony = Math.abs(x) <= 4 && in(z, BRIDGE_Z0 - 4, BRIDGE_Z0 - 1);
        if (in(z, BRIDGE_Z0, BRIDGE_Z1) || balcony) {
            put(col, BRIDGE_Y, M.c(61, 0, true, 0));                    // deck
            // Beams only under the deck's two edge rows, z -190 and -188.
            if (z == BRIDGE_Z0 || z == BRIDGE_Z1) put(col, BRIDGE_Y - 1, M.c(45, 2));   // edge beams under the deck
            if (balcony) {
                // Front row z -194: M.c(111, 1) on even x, M.c(128) on odd x.
                if (z == BRIDGE_Z0 - 4 && Math.abs(x) <= 3) put(col, BRIDGE_Y + 1, x % 2 == 0 ? M.c(111, 1) : M.c(128));
                if ((z == BRIDGE_Z0 - 4 && Math.abs(x) == 4) || (Math.abs(x) == 4 && z < BRIDGE_Z0)) put(col, BRIDGE_Y + 1, M.c(45, z == BRIDGE_Z0 - 4 && Math.abs(x) == 4 ? 0 : 1));   // corner posts and side rails
                if (z == BRIDGE_Z0 - 2 && x == 0) {                    // hanging light over the bay
                    // The chain runs from 78 to 91, just under the girders at RT - 7 = 92.
                    fill(col, BRIDGE_Y + 5, BRIDGE_Y + 18, M.c(46, 0));
                    put(col, BRIDGE_Y + 4, M.c(83, 0, true, 0));
                }
            }
        }
        // Rails on z -187 and z -191. Gaps are left at x 106 to 108, where the east stair's top
        // step arrives; at x -108 to -106, where the west stair leaves; and at |x| ≤ 4, the
        // balcony.
        if ((z == BRIDGE_Z1 + 1 && !in(x, ES_X0, ES_X1))
                || (z == BRIDGE_Z0 - 1 && !in(x, WS_X0, WS_X1) && Math.abs(x) > 4)) {   // rails, open where the stairs meet the deck
            put(col, BRIDGE_Y + 1, M.c(45, 2));
            // Chains at x ≡ 10 mod 20, rising from the rail to BRIDGE_Y + 18.
            if (Math.floorMod(x, 20) == 10) fill(col, BRIDGE_Y + 2, BRIDGE_Y + 18, M.c(46, 0));
        }
    }

    private void eastStair(int x, int z, int[] col) {
        // x 105 is the stringer, x 106 to 108 the treads.
        if (!in(x, ES_X0 - 1, ES_X1)) return;
        int k = -157 - z;                                              // the stair's foot is at z -157
        // Step k runs from 1 at z -158 to 30 at z -187, at height HF + k. Step 30 is at 73, on the
        // rail row beside the deck.
        if (k < 1 || k > ES_STEPS) return;
        int y = HF + k;
        if (x == ES_X0 - 1) {                                          // stringer
            put(col, y + 1, M.c(45, 1));
            // Every sixth step the stringer gets a post from the floor to its tread height.
            if (k % 6 == 0) fill(col, HF + 1, y, M.c(45, 0));
            return;
        }
        put(col, y, M.c(60, 1));                                       // the tread
        // Step 1 sits on the floor at HF, so it needs no block beneath.
        if (k > 1) put(col, y - 1, M.c(61, 0, true, 0));               // thickness under each tread
        fill(col, y + 1, y + 3, M.c(1));
    }

    /**
     * x -108 to -106 are treads, x -105 the stringer. Step k runs from 1 at z -191 to 26 at z -216
     * at height 73 + k, reaching RT = 99.
     */
    private void westStair(int x, int z, int[] col) {
        if (!in(x, WS_X0, WS_X1 + 1)) return;
        int k = BRIDGE_Z0 - z;
        if (k < 1 || k > WS_STEPS) return;
        int y = BRIDGE_Y + k;
        if (x == WS_X1 + 1) {
            // The stringer stays below the slab, y + 1 < 96, except across the hatch span z -215
            // to -209.
            if (y + 1 < RT - 3 || in(z, HATCH_Z0, HATCH_Z1)) put(col, Math.min(y + 1, RT + 1), M.c(45, 1));
            if (k % 6 == 0) fill(col, BRIDGE_Y + 1, y, M.c(45, 0));
            return;
        }
        put(col, y, M.c(60, 1));
        if (k > 1 && y - 1 > BRIDGE_Y) put(col, y - 1, M.c(61, 0, true, 0));
        // Capped at RT. From k 20 on, inside the hatch span, the headroom cuts into the slab
        // hangar() wrote.
        fill(col, y + 1, Math.min(y + 3, RT), M.c(1));
    }

    /** Railing around the roof hatch over the west stair. */
    private void hangarRails(int x, int z, int[] col) {
        // Rails at RT + 1 on the hatch's east side x -105 and south end z -208. The west side
        // meets the wall rows, and the north end stays open for the top step.
        if ((x == WS_X1 + 1 && in(z, HATCH_Z0, HATCH_Z1)) || (z == HATCH_Z1 + 1 && in(x, WS_X0, WS_X1))) {
            put(col, RT + 1, M.c(45, x == WS_X1 + 1 ? 1 : 2));
        }
    }

    // --- administration wing ----------------------------------------------------

    private void wing(int x, int z, int[] col) {
        // One-block shell at x 24 and 62, z -16 and 10.
        boolean wall = x == WX0 || x == WX1 || z == WZ0 || z == WZ1;
        // stairwell down to the cells; everywhere else keeps the floor
        boolean well = !wall && in(x, WX0 + 9, WX0 + 16) && in(z, -3, -1);
        if (!well) put(col, G, M.c(35));
        put(col, WROOF, M.c(30));
        if (wall) {
            for (int y = G + 1; y < WROOF; y++) {
                int m = y <= G + 2 ? 40 : (y == WROOF - 1 ? 31 : 30);
                boolean corner = (x == WX0 || x == WX1) && (z == WZ0 || z == WZ1);
                // window band, corners stay solid
                if (!corner && (y == G + 7 || y == G + 8)
                        && Math.floorMod(x == WX0 || x == WX1 ? z : x, 5) == 2) {
                    // Windows on rows G + 7 and G + 8 where the along coordinate is 2 mod 5, for
                    // example z -13 and -8 on the east and west walls.
                    put(col, y, M.c(45, x == WX0 || x == WX1 ? 1 : 2));
                } else {
                    put(col, y, M.c(m));
                }
            }
            put(col, WROOF + 1, M.c(31));
            if (x == WX1 && in(z, DOOR_Z0, DOOR_Z1)) {     // open doorway east
                for (int y = G + 1; y <= G + 3; y++) put(col, y, M.c(1));
                put(col, G + 4, M.c(42));
                put(col, G, M.c(40));   // step
            }
            if (x == WX1 && (z == DOOR_Z0 - 1 || z == DOOR_Z1 + 1)) {     // door posts and lamps
                fill(col, G + 1, G + 3, M.c(42));
                put(col, G + 5, M.c(80));
            }
            return;
        }
        // room interior
        fill(col, G + 1, WROOF - 1, M.c(1));
        // Stairwell columns keep only the open fill, with no rail or furniture.
        if (well) return;
        // rail around the stairwell
        if ((in(x, WX0 + 8, WX0 + 16) && (z == -4 || z == 0))
                || (x == WX0 + 8 && in(z, -3, -1))) {
            // Rails on z -4 and 0 across x 32 to 40 and on the west end x 32. The east end x 41 is
            // open beside the top step at x 40, height G.
            put(col, G + 1, M.c(45, x == WX0 + 8 && in(z, -3, -1) ? 1 : 2));
        }
        // Desk on z 5, x 52 to 55, with M.c(82) on x 53; the row z 6 gets M.c(67, 3) on even x.
        if (in(x, WX0 + 28, WX0 + 31) && z == WZ0 + 21) {      // desk
            put(col, G + 1, M.c(102));
            if (x == WX0 + 29) put(col, G + 2, M.c(82));
        }
        if (in(x, WX0 + 28, WX0 + 31) && z == WZ0 + 22) {
            if (x % 2 == 0) put(col, G + 1, M.c(67, 3));
        }
        if (z == WZ0 + 1 && in(x, WX0 + 18, WX0 + 36)) {       // shelves along the north wall
            // The shelf tops are G + 3 where x % 3 == 0, otherwise G + 2.
            fill(col, G + 1, G + (x % 3 == 0 ? 3 : 2), M.c(101, 3));
        }
        if (in(x, WX0 + 18, WX0 + 22) && in(z, WZ0 + 20, WZ0 + 22)) {   // cot corner
            put(col, G + 1, M.c(103));
            if (x == WX0 + 20 && z == WZ0 + 21) put(col, G + 2, M.c(132));
        }
        // && binds first: lamps on z -9 where floorMod(x, 6) == 1 (x 25, 31, …) and on z 4 where
        // floorMod(x, 8) == 1.
        if (z == WZ0 + 7 && Math.floorMod(x, 6) == 1 || (z == WZ0 + 20 && Math.floorMod(x, 8) == 1)) {   // pendant lamps
            put(col, WROOF - 1, M.c(46, 0));
            put(col, WROOF - 2, M.c(82, 0, true, 0));
        }
    }

    // --- underground: cell block, solitary gallery and the stairs between ------

    private void underground(int x, int z, int[] col) {
        // Cell block x 6 to 48, z -11 to 7; gallery, stairs and ajar cell x 2 to 14, z -79 to -5.
        // Other columns in column()'s box are untouched.
        boolean near = inBox(x, z, 6, -11, 48, 7) || inBox(x, z, 2, -79, 14, -5);
        if (!near) return;
        // rock mass the rooms are cut from
        fill(col, G - 16, G - 1, M.c(38));
        cellBlock(x, z, col);
        stair1(x, z, col);
        stair2(x, z, col);
        solitary(x, z, col);
        stair3(x, z, col);
    }

    private void stair1(int x, int z, int[] col) {    // stair 1: from the wing's stairwell down to the cell corridor
        if (!in(z, -3, -1) || !in(x, 33, 40)) return;
        int k = 41 - x;                               // one step down per block west
        // x 40 gives G and x 33 gives 56, one above the corridor floor at 55. Clearing to G opens
        // the corridor's slab at 61 above the stair.
        int y = G + 1 - k;
        put(col, y, M.c(60, 2));
        fill(col, y + 1, G, M.c(1));
    }

    private void cellBlock(int x, int z, int[] col) {
        int f = CELL_FLOOR;
        // Corridor x 8 to 47, z -4 to 0, floor 55, slab 61.
        if (in(x, 8, 47) && in(z, -4, 0)) {                            // corridor
            put(col, f, M.c(Math.floorMod(x, 4) == 0 ? 40 : 50));      // checker
            fill(col, f + 1, f + 5, M.c(1));
            put(col, f + 6, M.c(40));                                  // ceiling slab
            // floorMod(x - 10, 7) == 0 picks x 10, 17, 24, 31, 38 and 45; x 38 lies over stair1
            // and is dropped.
            if (z == -2 && Math.floorMod(x - 10, 7) == 0 && !in(x, 32, 41)) {   // ceiling lamps, none over the stair
                put(col, f + 5, M.c(82, 0, true, 0));
            }
            return;
        }
        // The x spans don't overlap, so at most one cell matches.
        for (int c : CELL_X) {
            if (!in(x, c - 2, c + 2)) continue;
            boolean north = in(z, -10, -6), south = in(z, 2, 6);
            if (north || south) {                                      // cell interior
                put(col, f, M.c(M.hash(x, 0, z, 31) % 3 == 0 ? 4 : 50));
                fill(col, f + 1, f + 3, M.c(1));
                // back is the far row, z -10 or 6. Beds take x from c - 2 to c on it.
                int back = north ? -10 : 6;
                if (z == back && x <= c) put(col, f + 1, M.c(68));       // bed blocks
                if (z == back && x == c + 2) put(col, f + 1, M.c(108));
                // Only cells where M.hash(c, 0, back, 32) % 2 == 0 get this, one row in from the
                // back.
                if (z == back + (north ? 1 : -1) && x == c - 2 && M.hash(c, 0, back, 32) % 2 == 0) put(col, f + 1, M.c(105));
                if (z == back && x == c + 1) put(col, f + 3, M.c(104));
                return;
            }
            // Front rows are z -5 and 1; 0 means neither, since no front row is at z 0.
            int front = z == -5 ? -5 : z == 1 ? 1 : 0;
            if (front != 0) {                                          // cell front: door and bars
                put(col, f, M.c(40));
                // facing is 1 for north cells and 3 for south. The door is at the centre x, with
                // bars on the other four columns.
                int facing = front < 0 ? 1 : 3;
                if (x == c) {                                          // the door in the middle
                    put(col, f + 1, M.c(47, facing, false, 0));
                    put(col, f + 2, M.c(47, facing, true, 0));
                    put(col, f + 3, M.c(45, 2));
                } else {
                    fill(col, f + 1, f + 3, M.c(45, 2));
                }
                return;
            }
        }
    }

    private void stair2(int x, int z, int[] col) {    // stair 2: from the cell corridor down toward solitary
        // Step k runs from 1 at z -5 to 6 at z -10, at height 56 - k, so 55 down to 50, one above
        // the gallery floor at 49.
        if (!in(x, 9, 11) || !in(z, -10, -5)) return;
        int k = -4 - z;                               // one step down per block north
        int y = CELL_FLOOR + 1 - k;
        put(col, y, M.c(60, 3));
        fill(col, y + 1, CELL_FLOOR + 5, M.c(1));
        // Ceiling at 61 to match the corridor slab.
        put(col, CELL_FLOOR + 6, M.c(40));
    }

    /** Every third solitary lamp is dark. */
    public static boolean lampDead(int i) {
        // Indices 2, 5, 8 and 11, the lamps at z -22, -37, -52 and -67.
        return i % 3 == 2;
    }

    private void solitary(int x, int z, int[] col) {
        int f = SOL_FLOOR;
        // Gallery x 9 to 11, z -72 to -11, floor 49, ceiling 53.
        if (in(x, 9, 11) && in(z, SOL_Z0, SOL_Z1)) {                   // the gallery
            int r = M.hash(x, 0, z, 41) % 100;
            // r below 40 gives M.c(50), 40 to 59 M.c(29), 60 to 71 M.c(4), the rest M.c(38).
            put(col, f, M.c(r < 40 ? 50 : r < 60 ? 29 : r < 72 ? 4 : 38));
            fill(col, f + 1, f + 3, M.c(1));
            put(col, f + 4, M.c(50));
            // Only the side columns x 9 and 11 get it, where M.hash % 100 < 9.
            if (x != 10 && M.hash(x, 3, z, 42) % 100 < 9) put(col, f + 3, M.c(104));
            for (int i = 0; i < SOL_LAMPS.length; i++) {               // lamps down the middle, every third dark
                if (x == 10 && z == SOL_LAMPS[i]) put(col, f + 4, M.c(81, 0, !lampDead(i), 0));
            }
            // Doors are 5 apart, so the zones d - 1 to d + 1 never touch.
            for (int d : SOL_DOORS) {
                if ((x == 9 || x == 11) && Math.abs(z - d) <= 1) put(col, f + 3, M.c(46, 1));
                if ((x == 9 || x == 11) && Math.abs(z - d) == 1) put(col, f + 2, M.c(72, x == 9 ? 2 : 4));
            }
            return;
        }
        if ((x == 8 || x == 12) && in(z, SOL_Z0, SOL_Z1)) {            // gallery walls with the cell doors
            for (int y = f + 1; y <= f + 3; y++) {
                // r 0 to 3 gives M.c(37), 4 and 5 M.c(51), 6 M.c(29), 7 to 9 M.c(36).
                int r = M.hash(x, y, z, 43) % 10;
                put(col, y, M.c(r < 4 ? 37 : r < 6 ? 51 : r < 7 ? 29 : 36));
            }
            for (int d : SOL_DOORS) {
                if (z == d) {
                    // facing is 4 on the west wall x 8 and 2 on the east; only the west door at z
                    // -29 is ajar.
                    int facing = x == 8 ? 4 : 2;
                    boolean ajar = x == 8 && d == AJAR_Z;
                    put(col, f + 1, M.c(47, facing, false, ajar ? 1 : 0));       // the ajar door
                    put(col, f + 2, M.c(47, facing, true, ajar ? 1 : 0));
                    put(col, f + 3, M.c(42));
                }
                if (Math.abs(z - d) == 1) {                            // door frames
                    put(col, f + 1, M.c(42));
                    put(col, f + 2, M.c(42));
                }
            }
            return;
        }
        if ((x == 7 || x == 13) && in(z, SOL_Z0, SOL_Z1)) {            // cell side of each door
            for (int d : SOL_DOORS) {
                if (z == d) fill(col, f + 1, f + 2, M.c(100));
            }
        }
        // Shell x 4 to 7, z -31 to -27, from f to f + 4, hollowed at x 5 and 6, z -30 to -28.
        if (in(x, 4, 7) && in(z, AJAR_Z - 2, AJAR_Z + 2)) {            // the cell behind the ajar door
            fill(col, f, f + 4, M.c(32));
            if (in(x, 5, 6) && Math.abs(z - AJAR_Z) <= 1) {
                put(col, f, M.c(109));
                fill(col, f + 1, f + 3, M.c(1));
                if (x == 5 && z == AJAR_Z) put(col, f + 3, M.c(46, 0));
            }
            // The shell overwrote x 7, z -29, so the door-side block is written again.
            if (x == 7 && z == AJAR_Z) fill(col, f + 1, f + 2, M.c(100));
        }
    }

    private void stair3(int x, int z, int[] col) {    // stair 3: from the gallery's north end, down
        // Step k runs from 1 at z -73 to 6 at z -78, at height 50 - k, down to 44 = HF + 1 beside
        // the hangar doorway at z -79.
        if (!in(x, 9, 11) || !in(z, SOL_Z0 - 6, SOL_Z0 - 1)) return;
        int k = SOL_Z0 - z;
        int y = (G - 13) - k;
        put(col, y, M.c(60, 3));
        // Ceiling at 53, the gallery's height.
        fill(col, y + 1, G - 11, M.c(1));
        put(col, G - 10, M.c(50));
    }

    // --- the watchtower: three stepped tiers -----------------------------------

    private void tower(int x, int z, int[] col) {
        // each tier is inset from the one below
        int x0 = TOWER[0], z0 = TOWER[1], x1 = TOWER[2], z1 = TOWER[3];
        int top = G;
        // Insets 0, 3 and 7 with tops G + 44, G + 56 and G + 64. top is the last tier containing
        // the column: x -177 gets G + 56, x -180 only G + 44.
        int[][] tiers = { { 0, G + 44 }, { 3, G + 56 }, { 7, G + 64 } };
        for (int[] t : tiers) if (inBox(x, z, x0 + t[0], z0 + t[0], x1 - t[0], z1 - t[0])) top = t[1];
        for (int y = G; y <= top; y++) {
            // The inset follows height, so x -177 at G + 50 sits on the second tier's face.
            int inset = y <= G + 44 ? 0 : (y <= G + 56 ? 3 : 7);
            boolean face = x == x0 + inset || x == x1 - inset || z == z0 + inset || z == z1 - inset;
            boolean corner = (x == x0 + inset || x == x1 - inset) && (z == z0 + inset || z == z1 - inset);
            int along = x == x0 + inset || x == x1 - inset ? z : x;
            int m = 30;
            if (corner || y == top || y == G + 44 || y == G + 56) m = 31;
            else if (face && y > G + 2 && Math.floorMod(along, 3) != 0 && Math.floorMod(y - G, 4) != 0) {
                // The hash uses y / 4, so the three window rows between solid rows share one
                // choice; for example 68, 69 and 70 all give 17.
                m = M.hash(x, y / 4, z, 51) % 100 < 30 ? 84 : 90;   // windows
            }
            put(col, y, M.c(m));
        }
        // centre mast with a light on top
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        // Centre at (-162, -42); the mast starts just above the top tier.
        if (x == cx && z == cz) {
            fill(col, G + 65, G + 78, M.c(45, 0));
            put(col, G + 79, M.c(81, 0, true, 0));
            put(col, G + 80, M.c(73, 0));
        }
    }

    // --- the boiler house + the big stacks ---------------------------------------

    public static final int[] STACK_X = { -185, -170, -155, -140 };
    /**
     * Inside the boiler house's z span of -425 to -385.
     */
    public static final int STACK_Z = -405;
    /**
     * 150.
     */
    public static final int STACK_TOP = G + 87;

    private void boilerHouse(int x, int z, int[] col) {
        boolean wall = x == BOILER[0] || x == BOILER[2] || z == BOILER[1] || z == BOILER[3];
        int roof = G + 18;
        for (int y = G + 1; y <= roof; y++) {
            int m;
            if (wall) {
                // pilasters every 6, window rows between
                boolean endWall = x == BOILER[0] || x == BOILER[2];
                // Pilasters every 6 along the wall. Window rows G + 9 and G + 15, under the roof
                // at G + 18.
                m = Math.floorMod(endWall ? z : x, 6) == 0 ? 31 : ((y - G) % 6 == 3 && y > G + 4 ? 90 : 43);
            } else {
                m = 30;
            }
            put(col, y, M.c(m));
        }
        // the roof and its vents
        put(col, roof + 1, M.c(66));
        // Vents replace the roof cap at G + 19 on interior columns only.
        if (Math.floorMod(x, 10) == 3 && Math.floorMod(z, 8) == 2 && !wall) {
            put(col, roof + 1, M.c(42));                               // vent rim
            put(col, roof + 2, M.c(48, 1, false, 0));
        }
        // the stacks, rising from the roof
        for (int sx : STACK_X) {
            int dx = x - sx, dz = z - STACK_Z, d2 = dx * dx + dz * dz;
            // The shaft is d2 ≤ 10 and the lip d2 ≤ 14, so the top five rows flare one ring wider.
            if (d2 > 14) continue;
            for (int y = roof + 1; y <= STACK_TOP; y++) {
                boolean lip = y >= STACK_TOP - 4;
                if (d2 <= 10 || lip) {
                    // Two rows of M.c(31) every 14 above the roof; elsewhere M.c(37) where M.hash
                    // % 7 == 0, else M.c(43).
                    int m = lip ? 42 : (y - roof) % 14 < 2 ? 31 : M.hash(x, y, z, 61) % 7 == 0 ? 37 : 43;
                    put(col, y, M.c(m));
                }
            }
            // The top of the d2 1 to 4 ring gets M.c(109).
            if (d2 == 0) {
                put(col, STACK_TOP, M.c(105));
                put(col, STACK_TOP + 1, M.c(106, 3, true, 0));
            } else if (d2 <= 4) {
                put(col, STACK_TOP, M.c(109));
            }
        }
    }

    private void barracks(int x, int z, int[] b, int[] col) {
        // Walls on the four edges of b, interior M.c(1), floor M.c(40), roof at G + 7.
        boolean wall = x == b[0] || x == b[2] || z == b[1] || z == b[3];
        put(col, G, M.c(40));
        int doorX = b[4] > 0 ? b[2] : b[0];
        // Doors where floorMod(z, 7) == 3, two rows clear of either end. For b z -290 to -274,
        // that gives -284 and -277.
        boolean door = x == doorX && Math.floorMod(z, 7) == 3 && z > b[1] + 1 && z < b[3] - 1;
        for (int y = G + 1; y <= G + 6; y++) {
            int m;
            if (!wall) {
                m = 1;
            } else if (y == G + 3 && Math.floorMod(x == b[0] || x == b[2] ? z : x, 4) == 2) {
                m = M.hash(x, y, z, 71) % 2 == 0 ? 84 : 90;         // windows
            } else {
                m = y <= G + 1 ? 40 : 30;
            }
            put(col, y, M.c(m));
        }
        if (door) {                                                    // doors along the door side
            // facing 4 for a door at xmax, 2 at xmin.
            int facing = b[4] > 0 ? 4 : 2;
            put(col, G + 1, M.c(47, facing, false, 0));
            put(col, G + 2, M.c(47, facing, true, 0));
            put(col, G + 3, M.c(42));
            put(col, G + 4, M.c(80));
        }
        if (!wall) {
            // bunks along the long walls, clear of the doors
            boolean bunkRow = z == b[1] + 1 || z == b[3] - 1;
            if (bunkRow && Math.floorMod(x, 4) != 0 && Math.abs(x - doorX) > 2) {
                put(col, G + 1, M.c(68));
                put(col, G + 3, M.c(68));
            }
            // ceiling lamps down the middle
            if (z == (b[1] + b[3]) / 2 && Math.floorMod(x, 9) == 4) {
                // Middle row (b[1] + b[3]) / 2, for example -282, at floorMod(x, 9) == 4.
                put(col, G + 6, M.c(82, 0, true, 0));
            }
        }
        put(col, G + 7, M.c(61)); // roof
    }

    private void garage(int x, int z, int[] g, int[] col) {
        boolean wall = x == g[0] || x == g[2] || z == g[1] || z == g[3];
        int roof = G + 11;
        put(col, G, M.c(35));
        // 12-wide bay openings along the front, one every 22 blocks
        int lx = Math.floorMod(x - g[0], 22);
        // Bays are where lx is 6 to 17 on the zmin row. x < xmax - 3 drops a partial bay; for x 70
        // to 160 that leaves 76 to 87, 98 to 109, 120 to 131 and 142 to 153.
        boolean bay = z == g[1] && lx >= 6 && lx <= 17 && x < g[2] - 3;
        for (int y = G + 1; y < roof; y++) {
            int m = !wall ? 1 : (y <= G + 1 ? 40 : (y == roof - 1 ? 31 : 30));
            // G + 10 in a bay stays M.c(31), like the wall's top row.
            if (bay && y <= G + 8) m = 1;                                 // open bay
            if (bay && y == G + 9) m = 42;                                // lintel
            put(col, y, M.c(m));
        }
        put(col, roof, M.c(30));                                      // flat roof
        if (wall && !bay) put(col, roof + 1, M.c(31));               // parapet
        // Lights one below the roof where floorMod(x - xmin, 11) == 5 and floorMod(z - zmin, 8) ==
        // 4.
        if (!wall && (Math.floorMod(x - g[0], 11) == 5) && Math.floorMod(z - g[1], 8) == 4) {
            put(col, roof - 1, M.c(80));                             // ceiling lights in rows
        }
        // lamp beside each bay
        if (z == g[1] && lx == 5 && !bay) put(col, G + 10, M.c(80));
    }

    private void fuelTanks(int x, int z, int[] col) {
        // Three discs of d2 ≤ 50, radius about 7.07, near the north-east corner.
        int[][] tanks = { { 110, -420 }, { 135, -420 }, { 122, -397 } };
        for (int[] t : tanks) {
            int dx = x - t[0], dz = z - t[1], d2 = dx * dx + dz * dz;
            if (d2 > 50) continue;
            // Centre d2 0 gives G + 15, d2 25 gives G + 14, and the rim d2 50 gives G + 12.
            int top = G + 12 + (int) Math.round(Math.sqrt(Math.max(0, 50 - d2)) * 0.4);   // domed cap
            for (int y = G + 1; y <= top; y++) {
                // Bands at G + 4, G + 8 and G + 12.
                int m = (y - G) % 4 == 0 ? 44 : 31;                  // plating bands
                put(col, y, M.c(m));
            }
            // Feet on the rim, 42 < d2 ≤ 50, where floorMod(dx + dz, 5) == 0, replacing the two
            // lowest plates.
            if (d2 > 42 && (Math.floorMod(dx + dz, 5) == 0)) { fill(col, G + 1, G + 2, M.c(42)); }   // feet around the rim
        }
    }

    /**
     * Each point is a truck's front centre; the truck spans x ± 1 and z to z + 7.
     */
    private static final int[][] TRUCKS = { { 20, 30 }, { 27, 31 }, { 81, 60 }, { 125, 62 }, { -179, 60 }, { -135, 61 } };

    private void trucks(int x, int z, int[] col) {
        for (int[] t : TRUCKS) {
            int dx = x - t[0], dz = z - t[1];
            // Rows dz 0 and 1 are the cab, 2 to 7 the trailer.
            if (dx < -1 || dx > 1 || dz < 0 || dz > 7) continue;
            if (dz <= 1) {                                             // cab
                fill(col, G + 1, G + 2, M.c(32));
                // The front row's glass overwrites the fill at G + 2, and the two outer front
                // columns get M.c(81, 0, true, 0) at G + 1.
                put(col, G + 2, dz == 0 ? M.c(90) : M.c(32)); // glass front
                put(col, G + 3, M.c(66));
                if (dz == 0 && dx != 0) put(col, G + 1, M.c(81, 0, true, 0));
            } else {                                                   // trailer
                // Rows dz 2 and 6 get M.c(109) at G + 1; the trailer top uses M.c(114) in the
                // middle and M.c(116) on its sides.
                put(col, G + 1, M.c(dz == 2 || dz == 6 ? 109 : 32));
                fill(col, G + 2, G + 3, M.c(114));
                put(col, G + 4, dx == 0 ? M.c(114) : M.c(116));
            }
        }
    }

    /**
     * floodlights() matches only these exact columns.
     */
    private static final int[][] FLOODS = { { -30, 40 }, { 30, 62 }, { -90, 62 }, { 90, 40 }, { 150, 15 }, { -150, 15 },
        { -60, -10 }, { 120, -40 }, { -90, -60 }, { 150, -150 }, { -150, -110 }, { 130, -320 }, { -60, -360 }, { 40, -380 },
        { -100, -415 }, { 160, -400 }, { -20, -70 }, { 60, -72 }, { 100, -160 }, { -122, -250 } };

    /** Floodlight poles around the yard. */
    private void floodlights(int x, int z, int[] col) {
        for (int[] f : FLOODS) if (x == f[0] && z == f[1]) {
            fill(col, G + 1, G + 10, M.c(123, 0));
            put(col, G + 11, M.c(80));
            put(col, G + 12, M.c(66));
        }
    }

    /** Low cover blocks scattered across the yard. */
    private void cover(int x, int z, int[] col) {
        for (int[] c : COVER) {
            int dx = x - c[0], dz = z - c[1];
            // A 5 by 3 block, dx -2 to 2 and dz -1 to 1.
            if (Math.abs(dx) > 2 || Math.abs(dz) > 1) continue;
            // 2 where dx + dz is even, including even negative sums whose remainder is 0,
            // otherwise 1.
            int hgt = (dx + dz) % 2 == 0 ? 2 : 1;
            for (int k = 1; k <= hgt; k++) put(col, G + k, M.c(k == 1 ? 4 : 102));
        }
    }

    // --- the forest outside the compound ----------------------------------------

    private void forest(int x, int z, int h, int[] col) {
        // A spruce's radius can reach 8, more than half a cell, so the scan covers the 3 by 3
        // neighbouring cells.
        int gi = Math.floorDiv(x, CELL), gj = Math.floorDiv(z, CELL);
        double tr = trail(x, z);
        boolean path = tr < 2.2 && !compound(x, z, 0);
        // The trail goes at this column's own ground h, so it follows the hills.
        if (path) put(col, h, M.hash(x, 0, z, 81) % 4 == 0 ? M.c(9) : M.c(7));   // the trail

        // pass 1: spruces on a 13-block grid
        for (int i = gi - 1; i <= gi + 1; i++) for (int j = gj - 1; j <= gj + 1; j++) {
            double edge = edgeBand(i * CELL + CELL / 2, j * CELL + CELL / 2);
            // One spruce per cell at most. It is skipped when M.rand exceeds 0.8 + 0.2 * edgeBand
            // at the cell centre.
            if (M.rand(i, 0, j, 401) > 0.8 + 0.2 * edge) continue;
            // The offset depends only on the cell, so every column scanning it finds the same
            // trunk.
            int tx = i * CELL + 2 + M.hash(i, 1, j, 402) % (CELL - 4);
            int tz = j * CELL + 2 + M.hash(i, 2, j, 403) % (CELL - 4);
            double q = M.rand(i, 3, j, 404);
            int size; double r; int height;
            if (q < 0.32)      { size = 3; height = 48 + M.hash(i, 4, j, 405) % 13; r = 7.2 + M.rand(i, 5, j, 406) * 0.8; }            // large
            else if (q < 0.78) { size = 2; height = 34 + M.hash(i, 4, j, 405) % 13; r = 5.6 + M.rand(i, 5, j, 406) * 0.8; }            // medium
            else               { size = 1; height = 13 + M.hash(i, 4, j, 405) % 9; r = 3.0 + M.rand(i, 5, j, 406) * 0.6; }               // small
            // Tests use the trunk, so a whole tree is kept or dropped: 4.5 + size from the trail,
            // ceil(r) + 3 off the compound, 12 from the trail head, r + 6 from outside tanks.
            if (trail(tx, tz) < 4.5 + size) continue;                  // trees keep clear of the trail
            if (compound(tx, tz, (int) Math.ceil(r) + 3)) continue;
            if (Math.hypot(tx - OUTSIDE_X, tz - OUTSIDE_Z) < 12) continue;   // clearing at the trail head
            if (nearTank(tx, tz, r + 6)) continue;
            // Rooted one above the ground at its trunk, not at this column's h.
            Spruce.draw(this, col, x, z, tx, tz, ground(tx, tz) + 1, size, height, r, i * 57 + j);
        }
        // pass 2: shrubs on a 23-block grid, denser in the band around the play area's edge
        int bi = Math.floorDiv(x, 23), bj = Math.floorDiv(z, 23);
        for (int i = bi - 1; i <= bi + 1; i++) for (int j = bj - 1; j <= bj + 1; j++) {
            // The keep threshold rises from 0.35 to 0.85 inside the edge band.
            if (M.rand(i, 0, j, 501) > 0.35 + 0.5 * edgeBand(i * 23 + 11, j * 23 + 11)) continue;
            double bx = i * 23 + 4 + M.hash(i, 1, j, 502) % 15;
            double bz = j * 23 + 4 + M.hash(i, 2, j, 503) % 15;
            double br = 1.6 + M.rand(i, 3, j, 504) * 2.2;
            double d = Math.hypot(x - bx, z - bz);
            // Skipped if this column lies outside br, or the centre is within 4 of the compound,
            // within 5 of the trail, within 10 of the trail head, or near an outside tank.
            if (d > br || compound((int) bx, (int) bz, 4) || trail((int) bx, (int) bz) < 5 || Math.hypot(bx - OUTSIDE_X, bz - OUTSIDE_Z) < 10 || nearTank((int) bx, (int) bz, br + 6)) continue;
            // For br 3, d 0 gives round(2.4) = 2, and d 2 gives round(1.79) = 2.
            int bh = (int) Math.round(Math.sqrt(br * br - d * d) * 0.8);
            int base = ground((int) bx, (int) bz);
            // Fills from this column's surface to the top, measured from the shrub centre's
            // ground. Where h is at or above base + bh, nothing is written.
            for (int y = h + 1; y <= base + bh; y++) {
                int m = M.hash(x, y, z, 505) % 10;
                put(col, y, M.c(y == base + bh ? 7 : (m < 5 ? 6 : m < 8 ? 15 : 16)));
            }
        }
        // Called after both passes, before the ground layer check below.
        Spruce.snowOnLeaves(col, x, z, 9);

        // Only where h + 1 still reads 0 after both passes, and off the trail; the last argument
        // is 1 or 2 by M.hash % 2.
        if (get(col, h + 1) == 0 && !path) {
            put(col, h + 1, M.c(8, 0, false, 1 + M.hash(x, 0, z, 82) % 2));
        }
    }

    private static boolean nearTank(int x, int z, double r) {
        for (int[] t : TANK_POSTS) {
            // Posts inside the perimeter are skipped, leaving only (215, 60) and (200, -30).
            if (compound(t[0], t[1], 0)) continue;
            if (Math.hypot(x - t[0], z - t[1]) < r) return true;
        }
        return false;
    }

    private static double edgeBand(int x, int z) {
        // inside is the play box grown by 22, deep is it shrunk by 18. For example (250, 0) is
        // inside but not deep, so it returns 1.
        boolean inside = x > -262 && x < 277 && z > -492 && z < 207;
        boolean deep = x > -222 && x < 237 && z > -452 && z < 167;
        return inside && !deep ? 1.0 : 0.0;   // 1 in the band around the play area's edge, else 0
    }
}
