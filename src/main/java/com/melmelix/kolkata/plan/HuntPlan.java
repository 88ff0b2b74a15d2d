/*
 * Turns any world cell (x, y, z) into an integer block code for a fixed level. The level has a
 * letter-art warehouse, a letter-art annex, a hall made of three runs and a vestibule, a corridor
 * with three trap lines, and a small den. The static initialiser first checks both letter grids.
 * It then scans the warehouse grid once to fill the public site lists and to derive two pool zones
 * and two generator centres. `cell` is the single entry point and takes the level state as
 * arguments. It tries obstacles first, then fixed cut-outs, then the vault and its swinging door,
 * and then hands off to one region painter, where NONE means the cell is not part of this layout.
 * Cell-to-cell variety comes from `hash` with a different salt per feature rather than from a
 * random generator.
 */
package com.melmelix.kolkata.plan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The block layout of The Hunt: the ARENA warehouse (55×37 letter art), the LAB annex (26×27),
 * the hall run leading to the vault, the trap corridor between arena and lab, and the beast den.
 * {@link #cell} decides the block code for any world cell at the current arena state.
 */
public final class HuntPlan {
    /**
     * Floor level: every painter computes h = y - F. So h = 0 is the first cell above the floor
     * layer at y = F - 1 = 8, and a cell at y = 12 has h = 3.
     */
    public static final int F = 9;
    /**
     * Equals the largest warehouse z (AR_Z1). `cell` writes its own |z| <= 47 test as a literal.
     */
    public static final int Z_REACH = 47;
    /**
     * Ceiling y of the hall runs. `hall` switches to VEST_TOP in the vestibule and in the cells
     * orthogonally next to it, so the ceiling there is three cells higher.
     */
    public static final int HALL_TOP = 15;
    public static final int VEST_TOP = 18;
    /**
     * The same bounds are written as literals in `hallInside` (x 26..71, z 32..36) and `vest` (x
     * 44..50, z 29..39), so a change has to be made in both places.
     */
    static final int RUN1_X0 = 26;
    static final int RUN1_X1 = 71;
    static final int RUN2_Z1 = 36;
    static final int RUN3_Z0 = 32;
    static final int RUN3_Z1 = 36;
    static final int VEST_X0 = 44;
    static final int VEST_X1 = 50;
    static final int VEST_Z0 = 29;
    static final int VEST_Z1 = 39;
    /**
     * Frame bounds x 51..53, z 27..42, top 18. These agree with VAULT_BOX's x0, z0, z1 and y1.
     */
    static final int FRAME_X0 = 51;
    static final int FRAME_X1 = 53;
    static final int FRAME_Z0 = 27;
    static final int FRAME_Z1 = 42;
    static final int FRAME_TOP = 18;
    /**
     * Den interior x 99..109, |z| <= 3, ceiling y 15. `den` repeats these numbers as literals.
     */
    static final int DEN_X0 = 99;
    static final int DEN_X1 = 109;
    static final int DEN_Z = 3;
    static final int DEN_TOP = 15;
    /**
     * Hinge of the vault door. `doorCell` measures every cell centre from (54.0, 30.0) before
     * rotating by the frame's angle.
     */
    public static final double HINGE_X = 54.0;
    public static final double HINGE_Z = 30.0;
    /**
     * Centre of the door disc and of the wall hole (z 34.5, y 12.5). The disc centre sits 4.5
     * cells from the hinge along the slab (30 + 4.5 = 34.5). DOOR_R, DOOR_T and HOLE_R match the
     * 4.4 radius, the 0..2 slab depth and the 3.5 open hole used in `doorCell` and `vault`.
     */
    public static final double DOOR_CZ = 34.5;
    public static final double DOOR_CY = 12.5;
    public static final double DOOR_R = 4.4;
    public static final double DOOR_T = 2.0;
    public static final double HOLE_R = 3.5;
    /**
     * Door frame numbers index DOOR_ANGLE: 0 is 90°, 6 is 0°, and 7 keeps 0° but adds the dent
     * cross in `doorCell`. `doorCell` clamps any frame to 0..7.
     */
    public static final int DOOR_OPEN = 0;
    public static final int DOOR_SHUT = 6;
    public static final int DOOR_DENTED = 7;
    public static final int DOOR_FRAMES = 7;

    private HuntPlan() {}

    /** Swing angle of the vault door per animation frame (0 = open, 6 = shut, 7 = dented). */
    private static final double[] DOOR_ANGLE = {90.0, 75.0, 60.0, 45.0, 30.0, 15.0, 0.0, 0.0};
    /**
     * Box laid out as {x0, y0, z0, x1, y1, z1}, as `cell` reads it: indices 0 and 3 for x, 1 and 4
     * for y, 2 and 5 for z.
     */
    public static final int[] VAULT_BOX = {51, 8, 27, 64, 18, 42};
    /**
     * Warehouse bounds. They match ARENA's 55 columns (x 53..107) and 37 rows (z 11..47), and `ar`
     * tests the same numbers. AR_TOP is the y where `arena` returns the ceiling.
     */
    public static final int AR_X0 = 53;
    public static final int AR_X1 = 107;
    public static final int AR_Z0 = 11;
    public static final int AR_Z1 = 47;
    public static final int AR_TOP = 20;
    public static final int LAB_DX = 80;
    /**
     * Annex bounds. They match LAB's 26 columns and 27 rows as tested in `lab`. At y = LAB_TOP,
     * `labCell` returns the ceiling.
     */
    public static final int LAB_X0 = 188;
    public static final int LAB_X1 = 213;
    public static final int LAB_Z0 = 16;
    public static final int LAB_Z1 = 42;
    public static final int LAB_TOP = 16;
    public static final int COR_X0 = 109;
    public static final int COR_X1 = 187;
    public static final int COR_Z0 = 27;
    public static final int COR_Z1 = 31;
    public static final int COR_MID = 29;
    public static final int COR_TOP = 16;
    /**
     * Trap lines as x columns. `trapAt` returns the index into this array, and `trapZone` widens
     * each line to x - 1..x + 1.
     */
    public static final int[] TRAP_X = {128, 146, 164};
    public static final int[] TRAP_HEIGHTS = {1, 3, 5};
    /** The three trap levers: {x, y, z, facing}. */
    public static final int[][] TRAP_LEVERS = {{135, 10, 27, 2}, {153, 10, 31, 0}, {171, 10, 27, 2}};
    public static final double[] COR_HEAD = {111.5, 29.5};
    public static final double[][] COR_START = {{124.5, 28.5}, {125.5, 30.5}, {123.0, 29.5}, {126.5, 27.8},
            {122.5, 31.0}, {127.5, 29.5}};
    public static final int X_END = 213;

    /** The warehouse as letters, rows z=11..47, cols x=53..107. */
    static final String[] ARENA = {
            "#####V#########################EEE######V##############",
            "#...........%.L...gggg......l.............%..L.L.L.L..#",
            "#.cc...bb...%..============...............%...........#",
            "#.c.........%..=~~~~~~~~~~=...............%...........#",
            "#...........D..=~~~~~~~~~~=...............D...........#",
            "#s..x.......D..=~~~~~~~~~~=...............D..........L#",
            "#s..........D..=~~~~~~~~~~=...............D...........#",
            "#.........c.%..=~~~~~~~~~~=...............%.........c.#",
            "#.c......cc.%..=~~~~~~~~~~=...............%.x......cc.#",
            "#...........%..============...............%...........#",
            "#%%%%%%%%%%%%.............................%%%%%DDD%%%%#",
            "#............................G.www......G.............#",
            "V.....................C4C............................b#",
            "#.............PP........................C..........x.b#",
            "#....wwww.....PP........................4....PP.......#",
            "#.......................................C....PP.......#",
            "#.......G.............................................Z",
            "#.....................................................Z",
            "#.................................T...................Z",
            "#........................PP...........................Z",
            "#........................PP...........................Z",
            "#.....................................................#",
            "#............................................PP.......#",
            "#.............PP.............................PP.......#",
            "#.............PP............G....................wwww.#",
            "#.................C..................C4C.........G....#",
            "#.................4...................................V",
            "#.................C...................................#",
            "#....................============...........%%%%%%%%%%#",
            "#O...................=~~~~~~~~~~=...........%...sss...#",
            "#%%%%%%%%%%%.........=~~~~~~~~~~=........G..%.........#",
            "#...k..k...%.G.......=~~~~~~~~~~=...........%.........#",
            "#.x........D.........=~~~~~~~~~~=...........I........B#",
            "#..........D.........=~~~~~~~~~~=...cc......%.........#",
            "#..........D.c.......=~~~~~~~~~~=...c.......%.........#",
            "#..K..K..K.%.c.......==gggg======..l.....bbb%.........#",
            "################V######################################",
    };

    /**
     * Read only through `lab`: row index is z - 16 and column index is x - 188. The static block
     * checks it is 26 wide and 27 tall. `labCell` treats '#' and 'Z' as wall, '=' and 'H' as
     * special floor, and every other letter as an interior cell.
     */
    static final String[] LAB = {   // rows z=16.., cols x=188..213
            "##########################",
            "#..SSSS..SSSS........f...#",
            "#.......................h#",
            "#R.......................D",
            "#R..........t............D",
            "#........................D",
            "#........................D",
            "#....nnNnnnn.............#",
            "#.....................c..#",
            "#..............=====...u.#",
            "#..............=HHH=.....#",
            "Z..............=HHH=.....#",
            "Z..............=HHH=....p#",
            "Z..............=====....q#",
            "Z..............=HHH=....p#",
            "Z..............=HHH=.....#",
            "#..............=HHH=.....#",
            "#..............=====...u.#",
            "#.....................cc.#",
            "#....nnnnNNn.............#",
            "#........................#",
            "#........................D",
            "#k.......................D",
            "#k.......................D",
            "#........................D",
            "#..SSSS..SSSS.........h..#",
            "##########################",
    };

    /**
     * `room` returns the first box containing a cell. These four boxes do not overlap. Inside a
     * room, `arena` puts a ceiling band at h >= 6 and hangs lamps at y 14 instead of 16.
     */
    public static final int[][] ROOMS = {           // x0,z0,x1,z1 inclusive
            {54, 12, 64, 20},   // store (0)
            {96, 12, 106, 20},  // lockers (1)
            {98, 40, 106, 46},  // gloves (2)
            {54, 42, 63, 46},   // control (3)
    };
    public static final int ROOM_STORE = 0, ROOM_LOCKERS = 1, ROOM_GLOVES = 2, ROOM_CONTROL = 3;
    static final int ROOM_TOP = 15, LAMP_H = 7;

    /** Obstacle ids, in the order of {@link #OBSTACLES}. */
    public static final int O_BURST = 0, O_CRATES = 1, O_PIPES = 2, O_GLASS = 3, O_PILLARS = 4,
            O_CEILING = 5, O_CART = 6, O_CATWALK = 7, O_SECDOOR = 8, O_DUCT = 9, O_COLUMN = 10,
            O_WINDOW = 11, O_BARRELS = 12, O_HUNT_DOOR = 13, O_LAB_WALL = 14, O_LAB_DOOR = 15;
    /**
     * Indexed by the O_* ids, like OBSTACLES and OBSTACLE_AT; all three hold sixteen entries. Bit
     * id of the `smashed` long passed to `cell` switches that obstacle between its intact and
     * smashed forms.
     */
    public static final String[] OBSTACLE_NAMES = {
            "burst_wall", "crates", "pipes", "glass_partition", "pillars", "ceiling_panels",
            "cart", "catwalk", "security_door", "duct", "column", "lab_window", "barrels",
            "hunt_door", "lab_wall", "lab_door",
    };

    /** Obstacle boxes {x0, y0, z0, x1, y1, z1}, first match wins. */
    public static final int[][] OBSTACLES = {
            {96, 9, -2, 98, 13, 2},
            {64, 9, -2, 68, 10, 2},
            {59, 9, -2, 61, 13, 2},
            {53, 9, -2, 55, 14, 2},
            {47, 9, -2, 49, 14, 2},
            {40, 9, -2, 43, 14, 2},
            {33, 9, -2, 37, 10, 2},
            {26, 9, 6, 30, 14, 11},
            {26, 9, 14, 30, 14, 19},
            {26, 9, 20, 30, 14, 23},
            {26, 9, 25, 30, 14, 29},
            {33, 9, 32, 36, 14, 36},
            {38, 9, 32, 41, 10, 36},
            {83, 9, 11, 87, 13, 15},
            {105, 9, 26, 110, 13, 32},
            {186, 9, 26, 195, 14, 34},
    };
    /** Each obstacle's reference point (x, z). */
    public static final double[][] OBSTACLE_AT = {
            {99.5, 0.5}, {69.5, 0.5}, {62.5, 0.5}, {56.5, 0.5}, {50.5, 0.5}, {44.5, 0.5},
            {38.5, 0.5}, {28.5, 5.5}, {28.5, 13.5}, {28.5, 19.5}, {28.5, 24.5}, {32.5, 34.5},
            {37.5, 34.5}, {85.5, 9.5}, {104.5, 29.5}, {185.5, 29.5},
    };

    /**
     * (x, z) points. The first matches BEAST_DEN's x and z. The points run along z 0.5 (hall run
     * 1), down x 28.5 (run 2), then along z 34.5 through the vestibule and the vault door plane
     * into the warehouse.
     */
    public static final double[][] CHASE_PATH = {
            {106.5, 0.5}, {97.5, 0.5}, {86.5, 0.5}, {72.5, 0.5}, {28.5, 0.5},
            {28.5, 34.5}, {48.5, 34.5}, {50.6, 34.5}, {56.5, 34.5}, {62.5, 34.5},
    };
    public static final double VAULT_TOO_LATE_X = 54.6;

    /**
     * WHEEL_NEW matches the single 'O' cell in ARENA (column 1 of the row for z 40), which the
     * static block also stores in WHEEL.
     */
    public static final int[] WHEEL_OLD = {54, 26};
    public static final int[] WHEEL_NEW = {54, 40};

    public static final double[] BEAST_DEN = {106.5, 0.5, 90};
    /**
     * x lies in the vestibule's last column range (vest ends at x 50), and z equals the door
     * centre DOOR_CZ.
     */
    public static final double[] DOOR_SLAM = {50.2, 34.5};
    /**
     * (x, z) points inside the warehouse. 67.0,16.5 and 66.5,44.0 each appear twice, so the
     * sequence goes out to 59.5,16.5 inside the store room and to 58.5,44.0 inside the control
     * room, then returns the way it came.
     */
    public static final double[][] PATROL = {
            {63.5, 23.5}, {67.0, 23.0}, {67.0, 16.5}, {59.5, 16.5}, {67.0, 16.5}, {82.5, 18.5},
            {85.5, 14.5}, {93.5, 16.5}, {100.5, 16.5}, {101.5, 23.5}, {103.5, 30.5}, {95.5, 30.5},
            {94.5, 38.5}, {86.5, 37.5}, {80.5, 41.5}, {69.5, 41.5}, {66.5, 44.0}, {58.5, 44.0},
            {66.5, 44.0}, {64.5, 32.5}, {74.5, 27.5}, {64.0, 27.5},
    };
    public static final double[] BEAST_DOOR = {85.5, 13.5, 0};
    public static final double[] ENTRANCE = {57.5, 34.5, -90};
    public static final double[] RESPAWN = {56.5, 35.5, -90};
    /**
     * Turbine centre and radius. `arena` uses the same 87.5, 29.5, 3.2 and h <= 6 as literals.
     */
    static final double TURB_X = 87.5, TURB_Z = 29.5, TURB_R = 3.2;
    static final int TURB_H = 6;

    /**
     * `labCell` builds a 3×3 chamber around each centre, and bit i of `broken` selects chamber i.
     * The centres are 4 apart in z, so the two 5×5 debris areas meet at z 29.
     */
    public static final int[][] CHAMBERS = {{205, 27}, {205, 31}};   // chamber centre cells
    /**
     * Matches the 'q' cell in LAB at x 212, z 29. y 11 is h = 2, where `labCell` places prop 80
     * for 'q'.
     */
    public static final int[] VALVE = {212, 11, 29};
    public static final double[][] LAB_LANDING = {
            {196.5, 27.5, 90}, {197.5, 30.5, 80}, {195.5, 32.5, 100}, {198.5, 25.5, 70},
            {199.5, 33.5, 110}, {194.5, 29.5, 90},
    };
    public static final double[] BEAST_LAB = {191.5, 29.5, -90};

    /* ===================================================================== sites */

    public static final List<int[]> SPOTS = new ArrayList<>();     // {x, y, z, kind, facing}
    /**
     * Kinds stored at index 3 of each SPOTS entry. GRATE spots sit in the floor layer (F - 1), and
     * `spotFront` gives them a shorter standoff (1.6) than the others (1.9).
     */
    public static final int GRATE = 0, VENT = 1, LOCKER = 2, CABINET = 3;
    /**
     * Filled by the static scan in z-major, then x order. A wall's index in C4_WALLS is the bit it
     * owns in the `caved` int read by `arena` and `c4Index`.
     */
    public static final List<int[]> C4_WALLS = new ArrayList<>();  // {x, y, z, facing}
    public static final List<int[]> BREAKERS = new ArrayList<>();  // {x, y, z, facing}
    public static final List<int[]> ZONES = new ArrayList<>();     // {x0, z0, x1, z1}
    public static final List<double[]> GENERATORS = new ArrayList<>();
    public static final List<int[]> C4_PICKUPS = new ArrayList<>();
    /**
     * Not final: each is set by the scan when its letter is found, a second copy of the letter
     * would overwrite the first, and each stays null if its letter is absent. ARENA holds one 'O',
     * one 'B' and one 'I'.
     */
    public static int[] WHEEL, BENCH, GLOVES_DOOR;
    /**
     * Assigned at the end of the static block. Its y values 5 and 21 equal the y window that
     * `cell` accepts.
     */
    public static final int[] REGION;
    static {
        // Size checks run before the scan. A mis-edited row then fails class initialisation with a
        // clear IllegalStateException, instead of a StringIndexOutOfBoundsException from `charAt`
        // partway through.
        check(ARENA, 55, 37);
        check(LAB, 26, 27);
        // The y stored per site matches where `arena` draws it: grates in the floor layer (F - 1),
        // vents, lockers, cabinets, bench and gloves door at F, and C4 walls, breakers and the
        // wheel at F + 1 (h = 1).
        for (int z = 11; z <= 47; z++) for (int px = 53; px <= 107; px++) {
            char c = ar(px, z);
            switch (c) {
                // Grates and vents face their most open non-wall side (`openSide`). Lockers,
                // cabinets, breakers, bench and wheel face away from the wall behind them
                // (`awayFromWall`). `spotFacing` repeats this split, so a drawn block faces the
                // same way as its SPOTS entry.
                case 'G' -> SPOTS.add(new int[]{px, F - 1, z, GRATE, openSide(px, z)});
                case 'V' -> SPOTS.add(new int[]{px, F, z, VENT, openSide(px, z)});
                case 'L' -> SPOTS.add(new int[]{px, F, z, LOCKER, awayFromWall(px, z)});
                case 'K' -> SPOTS.add(new int[]{px, F, z, CABINET, awayFromWall(px, z)});
                case '4' -> C4_WALLS.add(new int[]{px, F + 1, z, c4Facing(px, z)});
                case 'x' -> C4_PICKUPS.add(new int[]{px, z});
                case 'l' -> BREAKERS.add(new int[]{px, F + 1, z, awayFromWall(px, z)});
                case 'O' -> WHEEL = new int[]{px, F + 1, z, awayFromWall(px, z)};
                case 'B' -> BENCH = new int[]{px, F, z, awayFromWall(px, z)};
                case 'I' -> GLOVES_DOOR = new int[]{px, F, z};
                default -> { }
            }
        }
        // two zones: the water pool bounds and the generator centre of each half (z<=29, z>=29)
        for (int pass = 0; pass < 2; pass++) {
            // The two halves share row z 29, so a '~' or 'g' on that row would count in both
            // passes.
            int z0 = pass == 0 ? 11 : 29, z1 = pass == 0 ? 29 : 47;
            // Start values sit outside every real coordinate so the first '~' replaces them. A
            // half with no '~' keeps {999, 999, -999, -999}.
            int x0 = 999, x1 = -999, zz0 = 999, zz1 = -999;
            double gx = 0, gz = 0; int gn = 0;
            for (int z = z0; z <= z1; z++) for (int px = 53; px <= 107; px++) {
                char c = ar(px, z);
                // Upper half: '~' spans x 69..78 and z 14..19, giving zone {69, 14, 78, 19}. Lower
                // half gives {75, 40, 84, 45}.
                if (c == '~') { x0 = Math.min(x0, px); x1 = Math.max(x1, px); zz0 = Math.min(zz0, z); zz1 = Math.max(zz1, z); }
                else if (c == 'g') { gx += px + 0.5; gz += z + 0.5; gn++; }
            }
            // Zone layout is {x0, z0, x1, z1}, the same order as the ZONES declaration.
            ZONES.add(new int[]{x0, zz0, x1, zz1});
            // Averages the cell centres of the 'g' letters. Upper half: 'g' at x 71..74 on z 12
            // gives (73.0, 12.5); lower half: x 76..79 on z 46 gives (78.0, 46.5). Math.max(1, gn)
            // turns a half with no 'g' into (0, 0) rather than a division by zero.
            GENERATORS.add(new double[]{gx / Math.max(1, gn), gz / Math.max(1, gn)});
        }
        // List.sort is stable, so breakers on the same z keep their left-to-right scan order.
        BREAKERS.sort(Comparator.comparingInt(b -> b[2]));
        REGION = new int[]{24, 5, -12, 214, 21, 47};
    }

    /**
     * Throws on the first row count or row width that differs from the expected size.
     */
    private static void check(String[] map, int w, int h) {
        if (map.length != h) throw new IllegalStateException(
                "HuntPlan map: " + map.length + " rows, want " + h);
        for (String row : map) if (row.length() != w) throw new IllegalStateException(
                "HuntPlan map row: " + row.length() + " wide, want " + w);
    }

    /**
     * Returns '\0' outside the grid. `cell` reads '\0' as "not the warehouse", `wallChar` counts
     * it as wall, and `open` counts it as not floor, so lookups at the grid edge need no bounds
     * checks.
     */
    static char ar(int px, int z) {
        if (px >= 53 && px <= 107 && z >= 11 && z <= 47) return ARENA[z - 11].charAt(px - 53);
        return '\0';
    }

    /**
     * Same contract as `ar` for the annex grid: '\0' outside x 188..213, z 16..42.
     */
    static char lab(int px, int z) {
        if (px >= 188 && px <= 213 && z >= 16 && z <= 42) return LAB[z - 16].charAt(px - 188);
        return '\0';
    }

    /**
     * 'D' is left out, so door gaps read as passable. 'I' counts as wall because it is a closed
     * door. '\0' counts as wall so off-grid neighbours behave like the outer wall.
     */
    private static boolean wallChar(char c) {
        return c == '#' || c == '%' || c == 'V' || c == 'E' || c == 'Z' || c == 'I'
                 || c == '\0';
    }

    /**
     * Returns the index of the first ROOMS box holding the cell, or -1. The result picks the lamp
     * grid, lamp height and ceiling band in `arena`.
     */
    static int room(int px, int z) {
        for (int r = 0; r < ROOMS.length; r++) {
            int[] b = ROOMS[r];
            if (px >= b[0] && px <= b[2] && z >= b[1] && z <= b[3]) return r;
        }
        return -1;
    }

    /** C4 wall facing: toward the more open side. */
    private static int c4Facing(int px, int z) {
        // A 'C' beside the '4' along x means the wall runs along x, so it must face ±z. Otherwise
        // it runs along z and faces ±x.
        boolean alongX = ar(px - 1, z) == 'C' || ar(px + 1, z) == 'C';
        // Compares the 3×3 blocks two cells away on each side. Ties go to 0 (or 3 below), so 9
        // against 9 open cells returns 0, while 6 against 9 returns 2.
        if (alongX) return open(px, z - 2) >= open(px, z + 2) ? 0 : 2;
        return open(px - 2, z) >= open(px + 2, z) ? 3 : 1;
    }

    /** Number of floor cells in the 3×3 around (px, z). */
    private static int open(int px, int z) {
        // Counts '.' and '=' cells, from 0 to 9. Letters, walls and off-grid cells add nothing.
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            char c = ar(px + dx, z + dz); n += (c == '.' || c == '=') ? 1 : 0; }
        return n;
    }

    /** Facing away from the first wall found behind the cell. */
    private static int awayFromWall(int px, int z) {
        // Tries facings 0..3 and returns the first whose cell one step against the facing is wall,
        // so the returned facing points from that wall toward the cell. In a corner the lowest
        // facing index wins.
        for (int f = 0; f < 4; f++)
            if (wallChar(ar(px - KolkataCodes.dx(f), z - KolkataCodes.dz(f)))) return f;
        // No adjacent wall: defaults to 0.
        return 0;
    }

    /** The non-wall side whose cell two steps out is most open. */
    private static int openSide(int px, int z) {
        // `most` starts at -1, so the first non-wall side is always taken. If all four neighbours
        // are walls, the result stays 2.
        int best = 2, most = -1;
        for (int f = 0; f < 4; f++) {
            char c = ar(px + KolkataCodes.dx(f), z + KolkataCodes.dz(f));
            if (wallChar(c)) continue;
            int o = open(px + 2 * KolkataCodes.dx(f), z + 2 * KolkataCodes.dz(f));
            // Strictly greater, so among equally open sides the lowest facing index is kept.
            if (o > most) { most = o; best = f; }
        }
        return best;
    }

    /* ===================================================================== the rasteriser */

    /** The cell's code in the initial arena state. */
    public static int at(int px, int y, int z) { return cell(0, 0L, 0, 0, px, y, z); }

    /** The code for this world cell, given the door frame, smashed obstacle bits, caved C4 walls
     *  and broken chambers. */
    public static int cell(int door, long smashed, int caved, int broken,
                           int px, int y, int z) {
        // Outside y 5..21 or |z| <= 47, nothing in this layout applies. The checks below are
        // ordered, and the first one that returns something other than NONE decides the cell.
        if (y >= 5 && y <= 21 && Math.abs(z) <= 47) {
            for (int i = 0; i < OBSTACLES.length; i++) {
                int[] b = OBSTACLES[i];
                // The y test starts at b[1] - 1, so each box also covers the floor layer one below
                // its y0 of 9. Most obstacle cases still return NONE there, leaving the floor to
                // the region painter.
                if (px >= b[0] && px <= b[3] && y >= b[1] - 1 && y <= b[4] && z >= b[2] && z <= b[5]) {
                    // NONE from an obstacle does not stop the loop: a later box may still claim
                    // the cell, and if none does, the fixed layout below is used.
                    int c = obstacle(i, (smashed >> i & 1L) != 0L, px, y, z);
                    if (c != KolkataCodes.NONE) return c;
                }
            }
            // Column x 72 across hall run 1 gets floor at y 8, ceiling at 15 (HALL_TOP) and air
            // between. This carries the run one cell past x 71 before the empty block just below
            // takes over.
            if (px == 72 && Math.abs(z) <= 2 && y >= 8 && y <= 15)
                return y == 8 ? KolkataCodes.DEEPSLATE_TILES
                        : y == 15 ? KolkataCodes.C_GREY : KolkataCodes.AIR;
            // Passage cells at z 10 just outside the warehouse's 'E' gap (x 84..86, z 11): floor
            // at F - 1, cap at F + 5, and air between. This matches the five-high opening that 'E'
            // leaves in `arena`.
            if (z == 10 && px >= 84 && px <= 86 && y >= F - 1 && y <= F + 5)
                return y == F - 1 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                        : y == F + 5 ? KolkataCodes.C_GREY : KolkataCodes.AIR;
            // Marks x 72..98, |z| <= 10 as empty. It comes before the den test, so den cells at x
            // 98 with |z| <= 4 are claimed here and `den` only paints x 99..110.
            if (px >= 72 && px <= 98 && Math.abs(z) <= 10) return KolkataCodes.NONE;
            // Cells in the vault box go to `vault` first. NONE from it lets the warehouse or hall
            // paint the cell.
            if (px >= VAULT_BOX[0] && px <= VAULT_BOX[3] && z >= VAULT_BOX[2]
                    && z <= VAULT_BOX[5] && y >= VAULT_BOX[1] && y <= VAULT_BOX[4]) {
                int c = vault(door, px, y, z); if (c != KolkataCodes.NONE) return c;
            }
            // The warehouse grid comes before the corridor range. The corridor starts at x 108,
            // one past the grid's last column, so the two never compete.
            char a = ar(px, z);
            if (a != '\0') return arena(a, caved, px, y, z);
            if (px >= 108 && px <= 187 && z >= 26 && z <= 32)
                return corridor(px, y, z);
            char la = lab(px, z);
            if (la != '\0') return labCell(la, broken, px, y, z);
            // Den range x 98..110, |z| <= 4 covers the interior and a one-cell shell. The hall
            // test runs last, so it only gets cells no other region claimed.
            if (px >= 98 && px <= 110 && Math.abs(z) <= 4) return den(px, y, z);
            // Cells neither in the hall nor in its one-cell shell belong to no region.
            if (!hallInside(px, z) && !hallShell(px, z)) return KolkataCodes.NONE;
            return hall(px, y, z);
        }
        return KolkataCodes.NONE;
    }

    /**
     * Mixes this class's fixed salt with the caller's salt, so each feature (salts 1..79 here)
     * draws separate values from the same coordinates. Callers treat the result as a fraction,
     * comparing it with thresholds or multiplying by 4 to pick a rotation.
     */
    static double hash(long a, long b, long salt) {
        return FacilityPlan.hash(a, b, 0x68756e74L ^ salt);
    }

    /** The hall floor: run 1 along x, run 2 along z, run 3 back along x, and the vestibule. */
    static boolean hallInside(int px, int z) {
        // Run 1 is x 26..71, z -2..2; run 2 is x 26..30, z -2..36; run 3 is x 26..50, z 32..36.
        // Runs 1 and 3 each overlap run 2 in a 5×5 corner.
        boolean run1 = px >= 26 && px <= 71 && Math.abs(z) <= 2;
        boolean run2 = px >= 26 && px <= 30 && z >= -2 && z <= 36;
        boolean run3 = z >= 32 && z <= 36 && px >= 26 && px <= 50;
        return run1 || run2 || run3 || vest(px, z);
    }

    static boolean vest(int px, int z) { return px >= 44 && px <= 50 && z >= 29 && z <= 39; }

    /**
     * True for hall cells and for any cell touching one, including diagonally. This makes a wall
     * ring one cell thick around the hall.
     */
    private static boolean hallShell(int px, int z) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (hallInside(px + dx, z + dz)) return true;
        return false;
    }

    /**
     * Paints the hall between the floor layer (F - 1) and `top`. Shell cells become wall, inside
     * cells become floor, ceiling, lamps, pipes and scattered props.
     */
    private static int hall(int px, int y, int z) {
        boolean in = hallInside(px, z);
        // `v` also covers the ring of cells orthogonally next to the vestibule, so its walls and
        // ceiling rise to VEST_TOP with it.
        boolean v = vest(px, z) || vest(px - 1, z) || vest(px + 1, z)
                 || vest(px, z - 1) || vest(px, z + 1);
        int top = v ? VEST_TOP : HALL_TOP;
        int h = y - F;
        // A wall at h = 7 is only reachable where top is 18; `hall`'s vestibule wall branch paints
        // h >= 7 grey.
        if (y < F - 1 || y > top) return KolkataCodes.NONE;
        // Shell cells: the floor and ceiling rows are grey. The run walls get a cyan band at h = 1
        // with 12% cracked, and bricks above with 20% cracked. Walls beside the vestibule use a
        // separate pattern.
        if (!in) {
            if (y == F - 1 || y == top) return KolkataCodes.C_GREY;
            double c = hash(px * 3 + y, z, 1);
            if (!vest(px - 1, z) && !vest(px + 1, z) && !vest(px, z - 1) && !vest(px, z + 1))
                return h == 1 ? (c < 0.12 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS : KolkataCodes.C_CYAN)
                        : h == 0 ? KolkataCodes.C_GREY
                        : (c < 0.2 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS : KolkataCodes.DEEPSLATE_BRICKS);
            // Vestibule walls: iron on every third (x + z + y) diagonal, 10% cracked bricks, and a
            // grey band from h 7 up to the ceiling.
            return h == 1 ? KolkataCodes.C_CYAN
                    : h == 0 ? KolkataCodes.C_GREY
                    : h >= 7 ? KolkataCodes.C_GREY
                    : c < 0.1 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                    : Math.floorMod(px + z + y, 3) == 0 ? KolkataCodes.IRON_BLOCK
                    : KolkataCodes.POLISHED_DEEPSLATE;
        }
        if (y == F - 1) {
            if (vest(px, z)) {
                // The stripes cover x 49..50 and z 31..37, where z + 0.5 lies strictly within 4.0
                // of 34.5. Bands are two cells wide along the diagonal: (49, 31) gives 80 mod 4 =
                // 0, yellow; (49, 33) gives 82 mod 4 = 2, black.
                return px >= 49 && Math.abs(z + 0.5 - 34.5) < 4.0   // hazard stripes at the door's span
                   ? (Math.floorMod(px + z, 4) < 2 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK)
                   : KolkataCodes.POLISHED_DEEPSLATE;
            }
            // Run floors: 22% cracked tiles, 8% cobbled, the rest tiles.
            double w = hash(px, z, 2);
            return w < 0.22 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                    : w < 0.30 ? KolkataCodes.COBBLED_DEEPSLATE : KolkataCodes.DEEPSLATE_TILES;
        }
        // Ceiling: grey on every fifth (x + z) diagonal, bricks elsewhere.
        if (y == top) return Math.floorMod(px + z, 5) == 0 ? KolkataCodes.C_GREY : KolkataCodes.DEEPSLATE_BRICKS;

        // Classifies a run cell. alongX covers run 1 past x 30 and run 3 past x 30 outside the
        // vestibule; alongZ covers run 2 between the corners. Corner cells and the vestibule are
        // neither.
        boolean alongX = Math.abs(z) <= 2 && px > 30
                || z >= 32 && z <= 36 && px > 30 && !vest(px, z);
        boolean alongZ = px >= 26 && px <= 30 && z > 2 && z < 32;
        // Centre line per run: z 0 for run 1, z 34 for run 3, x 28 for run 2 and everything else.
        int mid = alongX ? (Math.abs(z) <= 2 ? 0 : 34) : 28;
        if (y == top - 1) {
            // Lamps sit one below the ceiling, on the run's centre line at every sixth cell
            // (coordinate mod 6 == 3, e.g. x 33, 39, 45). The vestibule gets four fixed lamps at x
            // 45 or 49 and z 31 or 37.
            boolean lampHere = alongX ? (z == mid && Math.floorMod(px, 6) == 3)
                    : alongZ ? (px == mid && Math.floorMod(z, 6) == 3)
                    : vest(px, z) ? ((px == 45 || px == 49) && (z == 31 || z == 37))
                    : (px == 28 && z == mid);
            if (lampHere) {
                double l = hash(px, z, 3);
                // Thresholds split the lamp modes 25% / 25% / 30% / 7% / 13% across 0, 3, 1, 4, 2.
                return KolkataCodes.lamp(l < 0.25 ? 0 : l < 0.5 ? 3 : l < 0.8 ? 1 : l < 0.87 ? 4 : 2, 0);
            }
        }
        // pipe run along one wall
        if ((h == 4 || h == 3) && (alongX && z == (Math.abs(z) <= 2 ? -2 : 32)
                || alongZ && px == 26)) {
            // The pipe run is drawn at h 3 and 4 against one wall of each run: z -2 for run 1, z
            // 32 for run 3, x 26 for run 2.
            return KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, alongX ? 1 : 2) | 0x4000;
        }
        // The vestibule gets props at h 6 on x 50 at both end walls, plus rare floor clutter. The
        // clutter requires x < 47, so x 47..50 next to the vault door stays clear.
        if (vest(px, z)) {
            if (h == 6 && px == 50 && (z == 29 || z == 39))
                return KolkataCodes.prop(65, 3);
            if (h == 0 && hash(px, z, 4) < 0.08 && px < 47)
                return KolkataCodes.prop(50, (int) (hash(px, z, 5) * 4));
            return KolkataCodes.AIR;
        }
        // Runs are 5 wide, so mid ± 2 are the cells against each wall. Every 11th cell there gets
        // a prop facing away from its wall.
        if (h == 3 && alongX && Math.abs(z - mid) == 2 && Math.floorMod(px, 11) == 5)
            return KolkataCodes.prop(65, z < mid ? 2 : 0);
        if (h == 3 && alongZ && Math.abs(px - mid) == 2 && Math.floorMod(z, 11) == 5)
            return KolkataCodes.prop(65, px < mid ? 1 : 3);
        // `Signs.at` returns NONE unless this cell belongs to that sign. The signs are checked
        // before the random props below so nothing replaces them.
        int ev = Signs.at(px, y, z, 63, 2, 1, 1, 26, 12, -1);
        if (ev != KolkataCodes.NONE) return ev;
        ev = Signs.at(px, y, z, 63, 2, 1, 0, 30, 12, 36);
        if (ev != KolkataCodes.NONE) return ev;
        // About 5% of h = 5 cells get prop 61.
        if (h == 5 && hash(px, z, 6) < 0.05) return KolkataCodes.prop(61, 0);
        // Wall-side cells at h 1..2 get a prop about 6% of the time. It faces toward the centre
        // line, worked out from which side of `mid` the cell is on.
        if (h >= 1 && h <= 2 && hash(px * 7 + y, z, 7) < 0.06) {
            int face = alongX ? (z < mid ? 2 : 0) : (px < mid ? 1 : 3);
            if (alongX ? Math.abs(z - mid) == 2 : Math.abs(px - mid) == 2)
                return KolkataCodes.prop(h == 1 ? 52 : 80, face);
        }
        // Floor clutter: 5% prop 50, 2.5% prop 79, 1.5% prop 67, each with a hashed rotation 0..3.
        if (h == 0) {
            double l = hash(px, z, 8);
            return l < 0.05 ? KolkataCodes.prop(50, (int) (hash(px, z, 9) * 4))
                    : l < 0.075 ? KolkataCodes.prop(79, (int) (hash(px, z, 10) * 4))
                    : l < 0.09 ? KolkataCodes.prop(67, (int) (hash(px, z, 11) * 4))
                    : KolkataCodes.AIR;
        }
        return KolkataCodes.AIR;
    }

    /** An obstacle's cell, intact or smashed; NONE defers to the layout behind it. */
    private static int obstacle(int id, boolean smashed, int px, int y, int z) {
        // Returns NONE wherever the obstacle leaves the underlying layout alone. `r` is a per-cell
        // value salted by the obstacle id, so each obstacle's debris pattern is fixed and differs
        // from the others.
        int h = y - F;
        double r = hash(px * 13 + y, z, 40 + id);
        switch (id) {
            // Box x 96..98, |z| <= 2. Intact, only the x 98 wall is drawn, up to h 3, so it
            // continues the hall wall pattern. Smashed, x 98 opens up to h 4, and half of the
            // floor cells at x 96..97 get debris with rotation (r * 8) & 3.
            case O_BURST -> {
                if (px != 98) {
                    if (smashed && y >= F) {
                        if (h != 0) return KolkataCodes.AIR;
                        return r < 0.5 ? KolkataCodes.prop(79, (int) (r * 8) & 3) : KolkataCodes.NONE;
                    }
                    return KolkataCodes.NONE;
                }
                if (y < F) return KolkataCodes.NONE;
                if (smashed) return h <= 4 ? KolkataCodes.AIR : KolkataCodes.NONE;
                return h <= 3 ? (r < 0.3 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                        : h == 1 ? KolkataCodes.C_CYAN : KolkataCodes.C_GREY)
                        : KolkataCodes.NONE;
            }
            // Box x 64..68, |z| <= 2, h 0..1. The stack is x 65..67, z -2..-1. Smashed, 30% of the
            // floor cells get debris (18% prop 57, 12% prop 51) and the rest of the stack becomes
            // air.
            case O_CRATES -> {
                if (y < F) return KolkataCodes.NONE;
                boolean stack = px >= 65 && px <= 67 && z <= -1;
                if (!smashed) return stack ? KolkataCodes.prop(10, (px + z) & 3) : KolkataCodes.NONE;
                return h == 0 && r < 0.3
                         ? KolkataCodes.prop(r < 0.18 ? 57 : 51, (int) (r * 20) & 3)
                         : stack ? KolkataCodes.AIR : KolkataCodes.NONE;
            }
            // A pipe crosses the run at x 60, h 3..4, with bars at h 2 where it meets the walls (z
            // ±2). Smashed, the pipe is cleared and pieces lie on half of the floor cells at x 59
            // and 61.
            case O_PIPES -> {
                if (y < F) return KolkataCodes.NONE;
                if (px == 60) {
                    if (h == 3 || h == 4)
                        return smashed ? KolkataCodes.AIR : KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, 0) | 0x4000;
                    if (h == 2 && Math.abs(z) == 2 && !smashed)
                        return KolkataCodes.IRON_BARS | 0x50000;
                }
                if (smashed && h == 0 && (px == 59 || px == 61) && r < 0.5)
                    return KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, r < 0.25 ? 0 : 1) | 0x4000;
                return KolkataCodes.NONE;
            }
            // Partition across run 1 at x 54: header at h 5, a doorway at z 0..1 up to h 2 with a
            // grey lintel at h 3, and glass everywhere else. Smashed, about half of the header
            // stays and 60% of the floor gets shards.
            case O_GLASS -> {
                if (y < F) return KolkataCodes.NONE;
                if (px == 54) {
                    boolean doorway = (z == 0 || z == 1) && h <= 2;
                    if (smashed) return h == 5 ? (r < 0.5 ? KolkataCodes.C_GREY : KolkataCodes.AIR)
                            : h == 0 && r < 0.6 ? KolkataCodes.prop(58, (int) (r * 8) & 3)
                            : KolkataCodes.AIR;
                    if (h == 5) return KolkataCodes.C_GREY;
                    if (doorway) return KolkataCodes.AIR;
                    if (h == 3 && (z == 0 || z == 1)) return KolkataCodes.C_GREY;
                    return KolkataCodes.GLASS_PANE | 0x28000;
                }
                return smashed && h == 0 && r < 0.4
                         ? KolkataCodes.prop(58, (int) (r * 8) & 3) : KolkataCodes.NONE;
            }
            // Two pillars at x 48, z ±2 (against the run walls). Smashed, a cracked base remains,
            // h 1 is 60% rubble, the h 5 cap stays, and debris spreads over the middle three z.
            case O_PILLARS -> {
                if (y < F) return KolkataCodes.NONE;
                if (px == 48 && Math.abs(z) == 2) {
                    if (!smashed) return h == 1 ? KolkataCodes.C_YELLOW : h == 0 ? KolkataCodes.C_GREY : KolkataCodes.C_LIGHT;
                    return h == 0 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                            : h == 1 && r < 0.6 ? KolkataCodes.COBBLED_DEEPSLATE
                            : h == 5 ? KolkataCodes.C_LIGHT : KolkataCodes.AIR;
                }
                return smashed && h == 0 && Math.abs(z) <= 1 && r < 0.35
                         ? KolkataCodes.prop(79, (int) (r * 8) & 3) : KolkataCodes.NONE;
            }
            // Hanging panels at h 5 over x 41..42, |z| <= 1. Smashed, every h 4..5 cell in the box
            // becomes air, which also removes the wall pipe that `hall` draws at h 4 on z -2 for x
            // 40..43.
            case O_CEILING -> {
                if (y < F) return KolkataCodes.NONE;
                if (!smashed) {
                    if (h == 5 && Math.abs(z) <= 1 && px >= 41 && px <= 42)
                        return KolkataCodes.prop(60, (px + z) & 3);
                    if (h == 4 && z == 0 && px == 41) return KolkataCodes.prop(61, 0);
                    return KolkataCodes.NONE;
                }
                return (h == 5 || h == 4)
                    ? KolkataCodes.AIR : (h == 0 && r < 0.45
                        ? KolkataCodes.prop(r < 0.25 ? 51 : 79, (int) (r * 16) & 3)
                        : KolkataCodes.NONE);
            }
            // Two props on the floor, at (35, 1) and (34, -1). Smashed, those cells clear and the
            // props reappear at (33, 2) and (33, -2) with other rotations.
            case O_CART -> {
                if (y >= F && h <= 0) {
                    if (!smashed) {
                        if (px == 35 && z == 1) return KolkataCodes.prop(44, 1);
                        if (px == 34 && z == -1) return KolkataCodes.prop(56, 0);
                        return KolkataCodes.NONE;
                    }
                    if (px == 35 && z == 1 || px == 34 && z == -1) return KolkataCodes.AIR;
                    return px == 33 && z == 2 ? KolkataCodes.prop(45, 3)
                         : px == 33 && z == -2 ? KolkataCodes.prop(56, 1) : KolkataCodes.NONE;
                }
                return KolkataCodes.NONE;
            }
            // Catwalk across run 2: deck at h 4 on z 8..9, rails at h 5 on z 7 and 10, posts at x
            // 26 and 30 on z 8. Smashed, all of it clears from h 1 up, and 55% of the floor cells
            // on z 8..10 get a fallen slab.
            case O_CATWALK -> {
                if (y < F) return KolkataCodes.NONE;
                boolean post = (px == 26 || px == 30) && z == 8;
                if (!smashed) {
                    if (h == 4 && (z == 8 || z == 9)) return KolkataCodes.OX_COPPER_SLAB | 0x1000;
                    if (h == 5 && (z == 7 || z == 10) && px >= 27 && px <= 29)
                        return KolkataCodes.IRON_BARS | 0x50000;
                    return post && h <= 3 ? KolkataCodes.IRON_BARS | 0x28000 : KolkataCodes.NONE;
                }
                if (h >= 4 && (z == 8 || z == 9) || h == 5 && (z == 7 || z == 10)
                        || post && h >= 1) return KolkataCodes.AIR;
                return h == 0 && (z == 8 || z == 9 || z == 10) && r < 0.55
                        ? KolkataCodes.OX_COPPER_SLAB : KolkataCodes.NONE;
            }
            // Door wall across run 2 at z 15: side jambs at x 26 and 30 up to h 4, a lintel at h
            // 3..4, two door cells at x 27 and 29 (h 0..1), and a clear gap at x 28. Smashed, z 15
            // clears up to h 4 with 40% floor debris, and a prop appears at (28, 18).
            case O_SECDOOR -> {
                if (y < F) return KolkataCodes.NONE;
                if (z == 15) {
                    if (smashed) return h <= 4 ? (h == 0 && r < 0.4
                            ? KolkataCodes.prop(79, (int) (r * 8) & 3) : KolkataCodes.AIR) : KolkataCodes.NONE;
                    if (px == 26 || px == 30)
                        return h <= 4 ? KolkataCodes.C_GREY : KolkataCodes.NONE;
                    if (h == 3 || h == 4) return KolkataCodes.C_GREY;
                    if (h <= 1 && (px == 27 || px == 29))   // the double iron door
                        return KolkataCodes.val(KolkataCodes.f(KolkataCodes.IRON_DOOR, 2) | 0x2000
                                | (h == 1 ? 4096 : 0), px == 29 ? 1 : 0);
                    return h <= 2 ? KolkataCodes.AIR : KolkataCodes.NONE;
                }
                if (smashed && h == 0 && z == 18 && px == 28)
                    return KolkataCodes.prop(53, 2);
                if (smashed && h == 0) {
                    // `Props.ghostAt` is asked about the same prop placed at (28, F, 18) facing 2.
                    // Any code it returns for this cell wins over the scattered debris.
                    int g = Props.ghostAt(53, 28, F, 18, 2, px, y, z);
                    if (g != KolkataCodes.NONE) return g;
                }
                return KolkataCodes.NONE;
            }
            // Duct across run 2 on z 21..22 at h 4..5, with grate cells on even x at h 4 of z 21.
            // Smashed, it clears to air, and debris falls on 55% of its floor cells and 30% of z
            // 20.
            case O_DUCT -> {
                if (y < F) return KolkataCodes.NONE;
                if (z == 21 || z == 22) {
                    if (h == 4 || h == 5)
                        return smashed ? KolkataCodes.AIR : (h == 4 && z == 21 && Math.floorMod(px, 2) == 0
                                ? KolkataCodes.OX_COPPER_GRATE : KolkataCodes.C_LIGHT);
                    if (smashed && h == 0 && r < 0.55)
                        return r < 0.3 ? KolkataCodes.OX_COPPER_SLAB
                                : KolkataCodes.prop(79, (int) (r * 8) & 3);
                }
                return smashed && h == 0 && z == 20 && r < 0.3
                    ? KolkataCodes.prop(79, (int) (r * 8) & 3) : KolkataCodes.NONE;
            }
            // A single column at (28, 27). Smashed, a stump prop stays at h 0 and the h 5 cap
            // stays, and debris spreads over x 26..30, z 26..29.
            case O_COLUMN -> {
                if (y < F) return KolkataCodes.NONE;
                if (px == 28 && z == 27) {
                    if (!smashed) return h == 1 ? KolkataCodes.C_YELLOW : h == 0 ? KolkataCodes.C_GREY : KolkataCodes.C_LIGHT;
                    return h == 5 ? KolkataCodes.C_LIGHT
                         : h == 0 ? KolkataCodes.prop(79, 0) : KolkataCodes.AIR;
                }
                return smashed && h == 0 && r < 0.4 && Math.abs(px - 28) <= 2 && z >= 26 && z <= 29
                    ? KolkataCodes.prop(79, (int) (r * 8) & 3) : KolkataCodes.NONE;
            }
            // Window wall across run 3 at x 35: a doorway at z 35..36 up to h 2 with a lintel at h
            // 3, a grey sill elsewhere at h 0, a header at h 5, and glass between. Smashed, only
            // the header remains, with 60% shards on the floor.
            case O_WINDOW -> {
                if (y < F) return KolkataCodes.NONE;
                if (px == 35) {
                    if (smashed) return h == 5 ? KolkataCodes.C_GREY
                            : h == 0 && r < 0.6
                            ? KolkataCodes.prop(58, (int) (r * 8) & 3) : KolkataCodes.AIR;
                    if (h == 5 || h == 0 && z != 35 && z != 36) return KolkataCodes.C_GREY;
                    if ((z == 35 || z == 36) && h <= 2) return KolkataCodes.AIR;
                    return h == 3 && z >= 35 ? KolkataCodes.C_GREY : KolkataCodes.GLASS_PANE | 0x28000;
                }
                return smashed && h == 0 && r < 0.4
                        ? KolkataCodes.prop(58, (int) (r * 8) & 3) : KolkataCodes.NONE;
            }
            // Barrels stacked at x 39..40, z 35..36. Intact, h 0 is full and h 1 keeps only the
            // cells with even x + z. Smashed, the stack clears with 30% floor debris, and 30% of
            // the other z 36 floor cells get a rolled-away barrel.
            case O_BARRELS -> {
                if (y < F) return KolkataCodes.NONE;
                boolean stack = px >= 39 && px <= 40 && z >= 35;
                if (!smashed) return stack ? (h != 0 && ((px + z) & 1) != 0
                        ? KolkataCodes.NONE : KolkataCodes.BARREL) : KolkataCodes.NONE;
                if (stack) return h == 0 && r < 0.3
                        ? KolkataCodes.prop(57, (int) (r * 8) & 3) : KolkataCodes.AIR;
                return h == 0 && r < 0.3 && z == 36 ? KolkataCodes.BARREL : KolkataCodes.NONE;
            }
            // Plate over the warehouse's 'E' gap (z 11, x 84..86). `arena` would leave it open up
            // to h 4, so the plate closes it while intact and smashing returns it to air. Smashed,
            // a prop appears at (85, 15), with debris on z 12..14.
            case O_HUNT_DOOR -> {
                if (y < F) return KolkataCodes.NONE;
                if (z == 11 && px >= 84 && px <= 86) {
                    if (smashed) return KolkataCodes.AIR;
                    if (h == 2) return KolkataCodes.C_YELLOW;
                    return (h != 0 && h != 4) ? KolkataCodes.IRON_BLOCK : KolkataCodes.C_GREY;
                }
                if (smashed && h == 0 && z == 15 && px == 85)
                    return KolkataCodes.prop(53, 2);
                if (smashed && h == 0) {
                    int g = Props.ghostAt(53, 85, F, 15, 2, px, y, z);
                    if (g != KolkataCodes.NONE) return g;
                    if (z >= 12 && z <= 14 && r < 0.35)
                        return KolkataCodes.prop(79, (int) (r * 8) & 3);
                }
                return KolkataCodes.NONE;
            }
            // The wall cells x 107..108, z 27..31 are the warehouse's 'Z' column and the
            // corridor's x 108 shell. Intact returns NONE so those walls draw themselves. Smashed
            // opens them up to h 4, the top of the box, making a passage from warehouse to
            // corridor.
            case O_LAB_WALL -> {
                if (y < F) return KolkataCodes.NONE;
                boolean wallCell = (px == 107 || px == 108) && z >= 27 && z <= 31;
                if (wallCell) {
                    if (smashed) return KolkataCodes.AIR;
                    return KolkataCodes.NONE;
                }
                return smashed && h == 0 && r < 0.4 && (px <= 106 || px >= 109) && Math.abs(z - 29) <= 3
                        ? KolkataCodes.prop(79, (int) (r * 8) & 3) : KolkataCodes.NONE;
            }
            // Plate over the annex's 'Z' column at x 188, z 27..31 up to h 4, with crates in front
            // at x 186..187 on z 27 and 31. Smashed, both clear, a prop appears at (193, 33), and
            // debris lands inside the annex over x 189..191.
            case O_LAB_DOOR -> {
                if (y < F) return KolkataCodes.NONE;
                boolean doorway = px == 188 && z >= 27 && z <= 31 && h <= 4;
                boolean crates = (px == 187 || px == 186) && (z == 27 || z == 31) && h <= 1;
                if (!smashed) {
                    if (doorway)
                        return z == 29 ? (h == 2 ? KolkataCodes.C_BLACK : KolkataCodes.POLISHED_BLACKSTONE)
                                : (h == 2 ? KolkataCodes.C_YELLOW : h == 0 ? KolkataCodes.C_GREY : KolkataCodes.IRON_BLOCK);
                    if (crates)
                        return h == 0 || r < 0.6
                                ? KolkataCodes.prop(10, (int) (r * 16) & 3) : KolkataCodes.NONE;
                    return KolkataCodes.NONE;
                }
                if (doorway || crates) return KolkataCodes.AIR;
                if (h == 0 && px == 193 && z == 33) return KolkataCodes.prop(53, 1);
                if (h == 0) {
                    int g = Props.ghostAt(53, 193, F, 33, 1, px, y, z);
                    if (g != KolkataCodes.NONE) return g;
                    if (px > 188 && px < 192 && Math.abs(z - 29) <= 3 && r < 0.4)
                        return KolkataCodes.prop(79, (int) (r * 8) & 3);
                }
                return KolkataCodes.NONE;
            }
            default -> { return KolkataCodes.NONE; }
        }
    }

    /* ===================================================================== the trap corridor */

    /** Index of the trap whose line is at this x, or -1. */
    public static int trapAt(int px) {
        for (int i = 0; i < TRAP_X.length; i++) {
            if (TRAP_X[i] == px) return i;
        }
        return -1;
    }

    /**
     * True within one cell of any trap line, so each line's zone is three cells wide: 127..129,
     * 145..147, 163..165.
     */
    private static boolean trapZone(int px) {
        for (int x : TRAP_X) {
            if (Math.abs(px - x) <= 1) return true;
        }
        return false;
    }

    /**
     * Exact (x, y, z) match against TRAP_LEVERS. `corridor` calls it with y fixed at 10 to find
     * the lever's column at any height.
     */
    public static int leverAt(int px, int y, int z) {
        for (int i = 0; i < TRAP_LEVERS.length; i++) {
            int[] l = TRAP_LEVERS[i];
            if (l[0] == px && l[1] == y && l[2] == z) return i;
        }
        return -1;
    }

    /** The lever whose panel covers this cell (±1 in x, on its wall or the cell in front). */
    private static int leverNear(int px, int z) {
        for (int i = 0; i < TRAP_LEVERS.length; i++) {
            int[] l = TRAP_LEVERS[i];
            // Covers x - 1..x + 1 on the lever's own row and on the row one step against its
            // facing. For a lever facing into the corridor, that is the wall behind it, which
            // `corridor` paints as a striped panel up to h 3.
            if (Math.abs(px - l[0]) <= 1 && (z == l[2] || z == l[2] - KolkataCodes.dz(l[3]))) return i;
        }
        return -1;
    }

    /**
     * Paints the corridor between the floor layer and COR_TOP. Side walls at z 26 and 32 carry
     * trap dispensers and striped panels, and the interior gets floor markings, levers, pipes,
     * lamps and clutter.
     */
    private static int corridor(int px, int y, int z) {
        int h = y - F;
        if (y < F - 1 || y > COR_TOP) return KolkataCodes.NONE;
        boolean in = px >= 109 && z >= 27 && z <= 31;
        double c = hash(px * 3 + y, z, 70);
        if (!in) {
            if (y == F - 1 || y == COR_TOP) return KolkataCodes.C_GREY;
            if (px >= 109 && (z == 26 || z == 32)) {
                int face = z < 27 ? 2 : 0;   // walls face the corridor
                // On a trap line the walls hold dispensers at h 1, 3 and 5, facing the corridor,
                // with iron between. For trap 0 at x 128 that puts dispensers at y 10, 12 and 14.
                if (trapAt(px) >= 0) return h != 1 && h != 3 && h != 5
                         ? KolkataCodes.IRON_BLOCK : KolkataCodes.f(KolkataCodes.DISPENSER, face) | 0x4000;
                // Yellow and black stripes alternate by (x + h) across each trap zone, across the
                // last two cells before the annex (x >= 186), and behind levers.
                if (trapZone(px) || px >= 186)
                    return Math.floorMod(px + h, 2) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
                if (leverNear(px, z) >= 0 && h <= 3)
                    return Math.floorMod(px + h, 2) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
                // Every eighth x (x mod 8 == 4) gets a pilaster from h 1 up, capped grey at h 6.
                if (Math.floorMod(px, 8) == 4 && h >= 1)
                    return h == 6 ? KolkataCodes.C_GREY : KolkataCodes.POLISHED_DEEPSLATE;
            }
            return h == 0 ? KolkataCodes.C_GREY
                    : h == 1 ? c < 0.12 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS : KolkataCodes.C_CYAN
                    : h == 6 ? KolkataCodes.C_GREY
                    : c < 0.22 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS : KolkataCodes.DEEPSLATE_BRICKS;
        }
        if (y == F - 1) {
            // Trap zones are checkerboarded on the floor so each trap line is marked underfoot.
            // The centre row z 29 gets a grate on every third x.
            if (trapZone(px))
                return Math.floorMod(px + z, 2) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
            if (z == 29) return Math.floorMod(px, 3) == 0 ? KolkataCodes.OX_COPPER_GRATE : KolkataCodes.POLISHED_DEEPSLATE;
            double w = hash(px, z, 71);
            return w < 0.2 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                    : w < 0.27 ? KolkataCodes.COBBLED_DEEPSLATE : KolkataCodes.DEEPSLATE_TILES;
        }
        if (y == COR_TOP) return Math.floorMod(px, 4) == 0 ? KolkataCodes.C_GREY : KolkataCodes.DEEPSLATE_BRICKS;
        int face = z == 27 ? 2 : 0;
        boolean edge = z == 27 || z == 31;
        // A lever column: lever at h 1, sign at h 2, prop at h 3, air at h 0. Above that it keeps
        // the normal pipe or chain of its row, using the lever's own facing.
        int lv = leverAt(px, 10, z);
        if (lv >= 0) {
            int fc = TRAP_LEVERS[lv][3];
            return h == 1 ? KolkataCodes.f(KolkataCodes.LEVER, fc)
                    : h == 2 ? KolkataCodes.sign(73, fc)
                    : h == 3 ? KolkataCodes.prop(65, fc)
                    : h == 0 ? KolkataCodes.AIR : pipeOrAir(px, h, z);
        }
        // The wall facing the annex door at x 187 gets signs at h 5 on z 28 and 30, and props at h
        // 3 on both edge rows.
        if (px == 187) {
            if (h == 5 && (z == 28 || z == 30))
                return KolkataCodes.sign(z < 29 ? 66 : 65, 3);
            if (h == 3 && edge)
                return KolkataCodes.prop(65, 3);
        }
        // Lamps sit at h 6 on the centre row every sixth x (x mod 6 == 3), with modes split 18% /
        // 24% / 24% / 16% / 18%.
        if (h == 6 && z == 29 && Math.floorMod(px, 6) == 3) {
            double l = hash(px, z, 72);
            return KolkataCodes.lamp(l < 0.18 ? 0 : l < 0.42 ? 3 : l < 0.66 ? 1 : l < 0.82 ? 4 : 2, 0);
        }
        // Trap lines and lever panels are kept free of pipes, fixtures, signs and wall props.
        if (trapAt(px) < 0 && leverNear(px, z) < 0) {
            int pipe = pipeOrAir(px, h, z);
            if (pipe != KolkataCodes.AIR) return pipe;
            if (h == 3 && edge && Math.floorMod(px, 11) == 5 && !trapZone(px))
                return KolkataCodes.prop(65, face);
            int ev = Signs.at(px, y, z, 63, 2, 1, 0, 117, 12, 31);
            if (ev != KolkataCodes.NONE) return ev;
            ev = Signs.at(px, y, z, 63, 2, 1, 2, 157, 12, 27);
            if (ev != KolkataCodes.NONE) return ev;
            if (h >= 1 && h <= 2 && edge && hash(px * 7 + y, z, 73) < 0.07 && !trapZone(px))
                return KolkataCodes.prop(h == 1 ? 52 : hash(px, y, 74) < 0.5 ? 80 : 91, face);
        }
        // About 6% of ceiling-height cells off the centre row get prop 61.
        if (h == 6 && z != 29 && hash(px, z, 75) < 0.06)
            return KolkataCodes.prop(61, 0);
        // Edge-row floor clutter only between x 112 and 184 and outside trap zones: 7% prop 50, 5%
        // prop 79, 4% prop 67.
        if (h == 0 && edge && px > 111 && px < 185 && !trapZone(px)) {
            double l = hash(px, z, 76);
            return l < 0.07 ? KolkataCodes.prop(50, (int) (hash(px, z, 77) * 4))
                 : l < 0.12 ? KolkataCodes.prop(79, (int) (hash(px, z, 78) * 4))
                 : l < 0.16 ? KolkataCodes.prop(67, (int) (hash(px, z, 79) * 4))
                 : KolkataCodes.AIR;
        }
        return KolkataCodes.AIR;
    }

    private static int pipeOrAir(int px, int h, int z) {
        // Pipes break at each trap line. AIR here means "nothing to draw", and `corridor` then
        // moves on to its next rule.
        if (trapAt(px) >= 0) return KolkataCodes.AIR;
        if (z == 27 && (h == 4 || h == 5))
            return KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, 1) | 0x4000;
        if (z == 31 && h == 5) return KolkataCodes.val(KolkataCodes.CHAIN, 1);
        return KolkataCodes.AIR;
    }

    /* ===================================================================== THE VAULT */

    private static int vault(int door, int px, int y, int z) {
        int d = doorCell(door, px, y, z);
        if (d != KolkataCodes.NONE) return d;
        // x 54..64: only (54, 29) gets a post (y 10..16), the cell just on the -z side of the
        // hinge line z 30. All other cells go back to `cell`.
        if (px > 53) {
            if (px == 54 && z == 29 && y >= 10 && y <= 16)
                return y != 10 && y != 16 ? KolkataCodes.IRON_BLOCK : KolkataCodes.POLISHED_BLACKSTONE;
            return KolkataCodes.NONE;
        }
        int h = y - F;
        // `r` is the distance from the hole axis at z 34.5, y 12.5. Example: z 30, y 12 gives dz =
        // -4, dy = 0, r = 4.
        double dz = z + 0.5 - 34.5;
        double dy = y + 0.5 - 12.5;
        double r = Math.sqrt(dz * dz + dy * dy);
        if (y == 8) return KolkataCodes.IRON_BLOCK;
        if (y == 18) return KolkataCodes.C_GREY;
        // The 3.5 hole is open through x 51..53. Cells up to 4.4 are also open at x 52..53, making
        // the recess that the shut door disc fills.
        if (r <= 3.5) return KolkataCodes.AIR;
        if (r <= 4.4 && px >= 52) return KolkataCodes.AIR;
        // The hall-side face x 51 has a striped ring out to 4.9, split into 16 sectors (π/8 each)
        // that alternate colour. For z 30, y 12: atan2(0, -4) = π, π/(π/8) = 8, and 8 is even, so
        // yellow. Iron fills out to 6.2, then the hall wall pattern.
        if (px == 51) {
            if (r <= 4.9) {
                double ang = Math.atan2(dy, dz);
                return Math.floorMod((int) Math.floor(ang / 0.39269908169872414), 2) == 0
                        ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
            }
            return r <= 6.2 ? KolkataCodes.IRON_BLOCK
                    : h == 1 ? KolkataCodes.C_CYAN : h == 0 ? KolkataCodes.C_GREY : KolkataCodes.POLISHED_DEEPSLATE;
        }
        // A blackstone collar on the warehouse face x 53 out to just over 5.3. Beyond it, x 53
        // gets the wall banding and x 52 is solid grey.
        if (px == 53 && r <= 5.300000000000001) return KolkataCodes.POLISHED_BLACKSTONE;
        if (px == 53) {
            return h == 1 ? KolkataCodes.C_CYAN
                    : h == 0 ? KolkataCodes.C_GREY
                    : h <= 5 ? KolkataCodes.C_LIGHT : h == 6 ? KolkataCodes.C_CYAN : KolkataCodes.C_GREY;
        }
        return KolkataCodes.C_GREY;
    }

    /** The round vault door at animation frame {@code door}, swung about its hinge. */
    static int doorCell(int door, int px, int y, int z) {
        if (y >= 9 && y <= 17) {
            // Frame numbers outside 0..7 are clamped, so a negative frame draws the open door and
            // a frame above 7 draws the dented one.
            double theta = Math.toRadians(DOOR_ANGLE[Math.max(0, Math.min(7, door))]);
            double cx = px + 0.5 - 54.0;
            double cz = z + 0.5 - 30.0;
            double c = Math.cos(theta);
            double s = Math.sin(theta);
            // Rotates the cell centre about the hinge. `n` is depth through the slab and `u` is
            // distance along it. At 0° (frames 6 and 7), n = -(x + 0.5 - 54) and u = z + 0.5 - 30.
            // So 0 <= n < 2 keeps x 52..53 and the centre u = 4.5 lands on z 34.5, filling the
            // recess `vault` leaves.
            double n = -(cx * c - cz * s);
            double u = cx * s + cz * c;
            double vy = y + 0.5 - 12.5;
            double du = u - 4.5;
            double r = Math.sqrt(du * du + vy * vy);
            // At 90° (frame 0), n = z + 0.5 - 30 and u = x + 0.5 - 54. The open door then lies
            // flat along z 30..31, spanning about x 54..62.
            boolean mid = door != 0 && door < 6;
            // During frames 1..5 the slab is thickened by 0.2 on each side so the rotated disc is
            // drawn without holes between sampled cell centres.
            double slack = mid ? 0.2 : 0.0;
            long iu = Math.round(du);
            long iv = Math.round(vy);
            // Frame 7 adds a plus of five cells around z 34, y 12. It bulges out on x 54
            // (blackstone centre, iron arms) and cuts into x 52.
            if (door == 7) {
                long bu = Math.round(z + 0.5 - 34.5);
                long bv = Math.round(y + 0.5 - 12.5);
                boolean cross = Math.abs(bu) + Math.abs(bv) <= 1L;
                if (px == 54 && cross)
                    return bu == 0L && bv == 0L ? KolkataCodes.POLISHED_BLACKSTONE : KolkataCodes.IRON_BLOCK;
                if (px == 52 && cross) return KolkataCodes.AIR;
            }
            // Inside the slab (0..2 deep) and within radius 4.4, widened by the slack during the
            // swing.
            if (!(n < -slack) && !(n >= 2.0 + slack) && !(r > 4.4 + slack)) {
                // `inner` is the half with n < 1, which at 0° is x 53 on the warehouse side. The x
                // 52 half faces the vestibule.
                boolean inner = n < 1.0;
                // Rim beyond about 3.6: solid blackstone on the inner half, and 12 alternating
                // sectors (π/6 each) on the outer half.
                if (r > 3.6000000000000005) {
                    if (inner) return KolkataCodes.POLISHED_BLACKSTONE;
                    double ang = Math.atan2(vy, du);
                    return Math.floorMod((int) Math.floor(ang / 0.5235987755982988), 2) == 0
                            ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
                }
                // Inner face: a yellow centre with blackstone at its four neighbours and at the
                // four points three cells out on each axis, iron elsewhere.
                if (inner) {
                    if (iu == 0L && iv == 0L) return KolkataCodes.C_YELLOW;
                    if (Math.abs(iu) + Math.abs(iv) != 1L && (Math.abs(iu) != 3L || iv != 0L)
                            && (iu != 0L || Math.abs(iv) != 3L))
                        return KolkataCodes.IRON_BLOCK;
                    return KolkataCodes.POLISHED_BLACKSTONE;
                }
                // Outer face: blackstone at the centre and the four (±2, ±2) diagonals, iron
                // elsewhere.
                return iu == 0L && iv == 0L || Math.abs(iu) == 2L && Math.abs(iv) == 2L
                        ? KolkataCodes.POLISHED_BLACKSTONE : KolkataCodes.IRON_BLOCK;
            }
            return KolkataCodes.NONE;
        }
        return KolkataCodes.NONE;
    }

    /* ===================================================================== ARENA cells */

    private static int floor(int px, int z) {
        // Warehouse floor: 12% cracked tiles, otherwise a checkerboard of tiles and polished stone
        // by x + z parity.
        double w = hash(px, z, 20);
        return w < 0.12 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                : ((px + z) & 1) == 0 ? KolkataCodes.DEEPSLATE_TILES : KolkataCodes.POLISHED_DEEPSLATE;
    }

    /**
     * Wall bands by height: grey base at h 0, cyan at h 1 and h 6 (8% cracked), light with white
     * on every fourth diagonal at h 2..5 (10% cracked), and grey from h 7 up (15% cracked).
     */
    private static int wallBlock(int px, int y, int z) {
        int h = y - F;
        double c = hash(px * 3 + y, z, 21);
        if (h == 0) return KolkataCodes.C_GREY;
        if (h != 1 && h != 6) {
            if (h <= 5)
                return c < 0.1 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                        : Math.floorMod(px + z, 4) == 0 ? KolkataCodes.C_WHITE : KolkataCodes.C_LIGHT;
            return c < 0.15 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS : KolkataCodes.C_GREY;
        }
        return c < 0.08 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS : KolkataCodes.C_CYAN;
    }

    /**
     * Paints one warehouse cell from its letter. Below y 8 only grate pits and the pool bed exist,
     * y 8 is the floor layer, y 20 is the ceiling, and between them walls, letter features and
     * then general decoration are tried in order.
     */
    private static int arena(char a, int caved, int px, int y, int z) {
        int h = y - F;
        int rm = room(px, z);
        if (y < 8) {
            // Under a grate: grey at y 5 and air at y 6..7, a two-deep pit under the floor-layer
            // grate. Under water: polished stone at y 7 beneath the y 8 water.
            if (a == 'G') return y == 5 ? KolkataCodes.C_GREY : y >= 6 ? KolkataCodes.AIR : KolkataCodes.NONE;
            if (a == '~' && y == 7) return KolkataCodes.POLISHED_DEEPSLATE;
            return KolkataCodes.NONE;
        }
        if (y == 8) {
            switch (a) {
                case '#': case '%': case 'D': case 'E': case 'I': case 'V': case 'Z':
                    return KolkataCodes.C_GREY;
                case '=':
                    return Math.floorMod(px + z, 2) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
                case 'G':
                    return KolkataCodes.f(KolkataCodes.HIDE_GRATE, spotFacing(px, z));
                case '~':
                    return KolkataCodes.WATER;
                default:
                    return floor(px, z);
            }
        }
        if (y == 20) return KolkataCodes.C_GREY;
        if (y > 20) return KolkataCodes.NONE;
        // Rooms have a ceiling band above h 5 regardless of letter. This includes their walls, so
        // room interiors are six cells high.
        if (rm >= 0 && h >= 6) return h == 6 ? KolkataCodes.C_LIGHT : KolkataCodes.C_GREY;
        switch (a) {
            case '#':
            case '%':
                return wallBlock(px, y, z);
            case 'D':
                // Door gaps 'D' and 'E' are open from h 0 to h 4, with wall above. Over 'E',
                // O_HUNT_DOOR can fill the gap while intact, because obstacles are checked first
                // in `cell`.
                return h <= 4 ? KolkataCodes.AIR : wallBlock(px, y, z);
            case 'E':
                return h <= 4 ? KolkataCodes.AIR : wallBlock(px, y, z);
            case 'I':
                // Door cells at h 0..1. The upper half adds 4096 to the code.
                if (h <= 1)
                    return KolkataCodes.val(KolkataCodes.f(KolkataCodes.IRON_DOOR, 1) | (h == 1 ? 4096 : 0), 0);
                return wallBlock(px, y, z);
            case 'V':
                if (h <= 1) {
                    // Vent cells at h 0..1 face the way `spotFacing` gives, which matches the
                    // SPOTS entry.
                    int code = KolkataCodes.f(KolkataCodes.HIDE_VENT, spotFacing(px, z));
                    return h == 1 ? code | 0x1000 : code;
                }
                return wallBlock(px, y, z);
            case 'Z':
                return wallBlock(px, y, z);
            default:
                break;
        }
        // the turbine housing
        double tr = Math.hypot(px + 0.5 - 87.5, z + 0.5 - 29.5);
        if (tr <= 3.2 && h <= 6) {
            if (tr > 2.2)
                return h != 2 && h != 5 ? (h == 6 ? KolkataCodes.OX_COPPER : KolkataCodes.WEATHERED_COPPER)
                        : KolkataCodes.IRON_BLOCK;
            return h == 6 ? KolkataCodes.OX_COPPER_GRATE
                    : h == 0 ? KolkataCodes.IRON_BLOCK : KolkataCodes.AIR;
        }
        // A ring out to about 4.1 on plain floor gets props on alternating (x + z) cells.
        if (tr <= 4.1000000000000005 && h == 0 && a == '.')
            return Math.floorMod(px + z, 2) == 0 ? KolkataCodes.prop(80, (int) (hash(px, z, 22) * 4))
                    : KolkataCodes.AIR;
        switch (a) {
            case '4':
            case 'C': {
                // `c4Index` matches the '4' and both of its 'C' flanks to the same wall index, so
                // one caved bit turns all three into rubble (50% cobbled or gravel at h 0) with
                // air above.
                int idx = c4Index(px, z);
                if (idx >= 0 && (caved >> idx & 1) != 0)
                    return h == 0 ? (hash(px, z, 23) < 0.5 ? KolkataCodes.COBBLED_DEEPSLATE : KolkataCodes.GRAVEL)
                            : KolkataCodes.AIR;
                // Intact walls are four cells high (h 0..3). The '4' cell holds the C4 block at h
                // 1, at the same y (F + 1) as its C4_WALLS entry.
                if (h > 3) return KolkataCodes.AIR;
                if (a == '4')
                    return h == 1 ? KolkataCodes.f(KolkataCodes.C4_WALL, c4Facing(px, z))
                            : h == 3 ? KolkataCodes.C_GREY : KolkataCodes.C_YELLOW;
                return h == 3 ? KolkataCodes.C_GREY
                        : h == 0 ? KolkataCodes.C_GREY : KolkataCodes.C_LIGHT;
            }
            case 'B': {
                int fc = awayFromWall(px, z);
                if (h == 0) return KolkataCodes.f(KolkataCodes.GLOVE_BENCH, fc);
                if (h == 2) return KolkataCodes.sign(65, fc);
                return KolkataCodes.AIR;
            }
            case 'K':
            case 'L':
                // Lockers and cabinets take h 0..1, with the upper half flagged by 0x1000. Higher
                // cells fall through to the lamp and prop rules below, unlike most letters, which
                // return.
                if (h <= 1) {
                    int code = KolkataCodes.f(a == 'L' ? KolkataCodes.HIDE_LOCKER
                            : KolkataCodes.HIDE_CABINET, awayFromWall(px, z));
                    return h == 1 ? code | 0x1000 : code;
                }
                break;
            case 'O': {
                int fc = awayFromWall(px, z);
                // The wheel sits at h 1 (y F + 1), matching WHEEL, with a sign at h 3 and a prop
                // at h 4, all facing away from the wall.
                if (h == 1) return KolkataCodes.f(KolkataCodes.VAULT_WHEEL, fc);
                if (h == 3) return KolkataCodes.sign(73, fc);
                if (h == 4) return KolkataCodes.prop(65, fc);
                return KolkataCodes.AIR;
            }
            case 'P':
                // Pillars run from h 0 up to h 10 (y 19), just below the ceiling at y 20. They
                // return for every height, so no lamp or chain can land in them.
                return h == 0 ? KolkataCodes.C_GREY
                        : h == 1
                        ? (Math.floorMod(px + z, 2) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK)
                        : h == 10 ? KolkataCodes.C_GREY : KolkataCodes.C_LIGHT;
            case 'b':
                // A barrel at h 0, and a second at h 1 in about 40% of columns. The hash ignores
                // y, so the choice is per column.
                return h != 0 && (h != 1 || !(hash(px, z, 27) < 0.4)) ? KolkataCodes.AIR
                        : KolkataCodes.BARREL;
            case 'c':
                // A crate at h 0 always and at h 1 in about 60% of columns, each with its own
                // hashed rotation.
                return h == 0 ? KolkataCodes.prop(10, (int) (hash(px, z, 24) * 4))
                        : h == 1 && hash(px, z, 25) < 0.6
                        ? KolkataCodes.prop(10, (int) (hash(px, z, 26) * 4)) : KolkataCodes.AIR;
            case 'g':
                // Generators are four high: iron, grate, copper, rod. Above h 3 they fall through
                // to decoration.
                if (h <= 3)
                    return h == 0 ? KolkataCodes.IRON_BLOCK
                            : h == 1 ? KolkataCodes.OX_COPPER_GRATE
                            : h == 2 ? KolkataCodes.WEATHERED_COPPER : KolkataCodes.LIGHTNING_ROD;
                break;
            case 'k':
                return h == 0 ? KolkataCodes.prop(46, awayFromWall(px, z)) : KolkataCodes.AIR;
            case 'l': {
                int fc = awayFromWall(px, z);
                // The breaker block sits at h 1 (F + 1), matching its BREAKERS entry, with a sign
                // above it.
                if (h == 1) return KolkataCodes.f(KolkataCodes.BREAKER, fc);
                if (h == 2) return KolkataCodes.sign(73, fc);
                if (h == 3) return KolkataCodes.prop(65, fc);
                return KolkataCodes.AIR;
            }
            case 's':
                return h <= 1 ? KolkataCodes.prop(30, awayFromWall(px, z)) : KolkataCodes.AIR;
            case 'w':
                return h == 0 ? KolkataCodes.C_GREY : h == 1 ? KolkataCodes.C_LIGHT : KolkataCodes.AIR;
            case 'x':
                return h == 0 ? KolkataCodes.prop(27, 0) : KolkataCodes.AIR;
            default:
                break;
        }
        // Rooms put lamps where x mod 4 == 1 and z mod 4 == 0, at y 14. The open floor uses a
        // 6-cell grid offset 3 from the warehouse corner (x 56, 62, ..., z 14, 20, ...) at y 16,
        // with chains above up to y 19. 'T' cells are skipped.
        boolean lampCol = rm >= 0 ? Math.floorMod(px, 4) == 1 && Math.floorMod(z, 4) == 0
                : Math.floorMod(px - 53, 6) == 3 && Math.floorMod(z - 11, 6) == 3;
        int lampY = rm >= 0 ? 14 : 16;
        if (lampCol && y == lampY && a != 'T') {
            double l = hash(px, z, 28);
            // The gloves room (index 2) always uses mode 0. Elsewhere the split is 22% / 23% / 27%
            // / 8% / 20%.
            int mode = rm == 2 ? 0 : l < 0.22 ? 0 : l < 0.45 ? 3 : l < 0.72 ? 1 : l < 0.8 ? 4 : 2;
            return KolkataCodes.lamp(mode, 0);
        }
        if (lampCol && rm < 0 && y > lampY && y < 20 && a != 'T')
            return KolkataCodes.val(KolkataCodes.CHAIN, 2);
        // A slab walkway at h 7 along z 12 for x 67..93, with bars at h 8 on z 13, outside rooms
        // only.
        if (rm < 0 && z == 12 && h == 7 && px > 66 && px < 94)
            return KolkataCodes.OX_COPPER_SLAB | 0x1000;
        if (rm < 0 && z == 13 && h == 8 && px > 66 && px < 94)
            return KolkataCodes.IRON_BARS | 0x50000;
        // At h 4 outside rooms, a prop is placed against a '#' wall where (3x + 5z) mod 13 == 0.
        // This gives a sparse fixed spacing that does not depend on the hash.
        if (h == 4 && rm < 0) {
            for (int fc = 0; fc < 4; fc++) {
                if (ar(px - KolkataCodes.dx(fc), z - KolkataCodes.dz(fc)) == '#'
                        && Math.floorMod(px * 3 + z * 5, 13) == 0)
                    return KolkataCodes.prop(65, fc);
            }
        }
        // About 7% of cells at h 1..2 with a '#' or '%' behind them get a wall prop facing away
        // from it.
        if (h >= 1 && h <= 2 && hash(px * 5 + y, z, 29) < 0.07) {
            for (int fc = 0; fc < 4; fc++) {
                char back = ar(px - KolkataCodes.dx(fc), z - KolkataCodes.dz(fc));
                if (back == '#' || back == '%')
                    return KolkataCodes.prop(h == 1 ? 52 : 80, fc);
            }
        }
        // At h 0, '=' pool-border cells get a chain only directly beside a 'g' cell in z. Other
        // border cells stay empty.
        if (h == 0 && a == '=') {
            if (ar(px, z - 1) != 'g' && ar(px, z + 1) != 'g') return KolkataCodes.AIR;
            return KolkataCodes.val(KolkataCodes.CHAIN, 3);
        }
        // rubble in front of a caved C4 wall
        if (h <= 1 && a == '.') {
            for (int i = 0; i < C4_WALLS.size(); i++) {
                int[] w = C4_WALLS.get(i);
                int fc = w[3];
                int along = (px - w[0]) * KolkataCodes.dx(fc) + (z - w[2]) * KolkataCodes.dz(fc);
                int across = Math.abs((px - w[0]) * KolkataCodes.dz(fc) - (z - w[2]) * KolkataCodes.dx(fc));
                if ((caved >> i & 1) != 0 && along >= 1 && along <= 3 && across <= 1 + (along > 1 ? 1 : 0)) {
                    double rr = hash(px * 7 + y, z, 34);
                    // At h 1 only the cell straight in front (along 1, across 0) can hold rubble,
                    // 50% of the time.
                    if (h == 1)
                        return along == 1 && across == 0 && rr < 0.5 ? KolkataCodes.COBBLED_DEEPSLATE
                                : KolkataCodes.AIR;
                    // At h 0 the first step is always cobbled. Farther out, 35% is cobbled, 45% is
                    // debris, and the rest stays clear.
                    return along != 1 && !(rr < 0.35)
                            ? (rr < 0.8 ? KolkataCodes.prop(79, (int) (rr * 9) & 3) : KolkataCodes.AIR)
                            : KolkataCodes.COBBLED_DEEPSLATE;
                }
            }
        }
        if (h == 0 && a == '.') {
            // No clutter around openings. Plain floor gets 3% prop 50, 1.5% prop 79 and 2.5% prop
            // 67.
            if (nearDoorway(px, z)) return KolkataCodes.AIR;
            double l = hash(px, z, 30);
            return l < 0.03 ? KolkataCodes.prop(50, (int) (hash(px, z, 31) * 4))
                    : l < 0.045 ? KolkataCodes.prop(79, (int) (hash(px, z, 32) * 4))
                    : l < 0.07 ? KolkataCodes.prop(67, (int) (hash(px, z, 33) * 4)) : KolkataCodes.AIR;
        }
        return KolkataCodes.AIR;
    }

    private static boolean nearDoorway(int px, int z) {
        // Covers x 54..64, z 28..40, which includes where the open vault door lies (x 54..62, z
        // 30..31, from `doorCell` at frame 0). It also covers x >= 100, z 25..33 near the east
        // wall that O_LAB_WALL opens, and any cell within one of a 'D', 'E' or 'I'.
        if (px >= 54 && px <= 64 && z >= 28 && z <= 40) return true;
        if (px >= 100 && z >= 25 && z <= 33) return true;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            char c = ar(px + dx, z + dz);
            if (c == 'D' || c == 'E' || c == 'I') return true;
        }
        return false;
    }

    private static int spotFacing(int px, int z) {
        char c = ar(px, z);
        // Uses the same split as the static scan, so the drawn grate, vent, locker or cabinet
        // faces the same way as its SPOTS entry.
        return c != 'L' && c != 'K' ? openSide(px, z) : awayFromWall(px, z);
    }

    /** Index of the C4 wall at or next to this cell, or -1. */
    static int c4Index(int px, int z) {
        // Returns the first wall within Manhattan distance 1, so a '4' and its two 'C' flanks
        // resolve to the same index. A 'C' touching no '4' gets -1 and never caves.
        for (int i = 0; i < C4_WALLS.size(); i++) {
            int[] w = C4_WALLS.get(i);
            if (Math.abs(w[0] - px) + Math.abs(w[2] - z) <= 1) return i;
        }
        return -1;
    }

    /* ===================================================================== LAB cells */

    private static int labCell(char a, int broken, int px, int y, int z) {
        int h = y - F;
        if (y < 8 || y > 16) return KolkataCodes.NONE;
        if (y == 16) return KolkataCodes.C_LIGHT;
        if (y == 8) {
            switch (a) {
                case '#': case 'Z':
                    return KolkataCodes.C_GREY;
                case '=':
                    return Math.floorMod(px + z, 2) == 0 ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
                case 'H':
                    return KolkataCodes.IRON_BLOCK;
                default:
                    // Interior floor is a white and calcite checkerboard by x + z parity. 'H'
                    // cells under the chambers are iron, and their '=' border is striped.
                    return ((px + z) & 1) == 0 ? KolkataCodes.C_WHITE : KolkataCodes.CALCITE;
            }
        }
        if (a != '#' && a != 'Z') {
            for (int i = 0; i < CHAMBERS.length; i++) {
                int[] ch = CHAMBERS[i];
                int dxc = px - ch[0];
                int dzc = z - ch[1];
                // 3×3 chamber up to h 4: iron corners, a froglight base under a glass core in the
                // middle, and glass on the edge cells. Broken removes the glass and drops shards
                // on the edge floor. For chamber 0, (204, 26) is a corner and (205, 27) is the
                // middle.
                if (Math.abs(dxc) <= 1 && Math.abs(dzc) <= 1) {
                    boolean br = (broken >> i & 1) != 0;
                    boolean corner = Math.abs(dxc) == 1 && Math.abs(dzc) == 1;
                    boolean middle = dxc == 0 && dzc == 0;
                    if (h <= 4) {
                        if (corner) return KolkataCodes.IRON_BLOCK;
                        if (middle)
                            return h == 0 ? KolkataCodes.VERDANT_FROGLIGHT
                                    : br ? KolkataCodes.AIR : KolkataCodes.YELLOW_GLASS;
                        return br ? (h == 0 ? KolkataCodes.prop(58, (dxc + 2 * dzc) & 3) : KolkataCodes.AIR)
                                : KolkataCodes.LIME_GLASS;
                    }
                    // Above the chamber: h 5 is a hopper in the middle under an iron cap, and h 6
                    // has a rod in the middle.
                    if (h == 5) return middle ? KolkataCodes.HOPPER : KolkataCodes.IRON_BLOCK;
                    return middle ? KolkataCodes.LIGHTNING_ROD : KolkataCodes.AIR;
                }
                // Two signs stacked at h 2 and 3, two cells on the -x side of each chamber centre.
                if (dxc == -2 && dzc == 0 && h == 2) return KolkataCodes.sign(66, 3);
                if (dxc == -2 && dzc == 0 && h == 3) return KolkataCodes.sign(65, 3);
                // A broken chamber scatters shards over 60% of the floor in its 5×5 area.
                if ((broken >> i & 1) != 0 && h == 0 && Math.abs(dxc) <= 2 && Math.abs(dzc) <= 2
                        && hash(px, z, 50) < 0.6)
                    return KolkataCodes.prop(58, (int) (hash(px, z, 51) * 4));
            }
            if (h == 6) {
                // Ceiling pipes at h 6 run from each chamber east along its z to x 211, then along
                // x 212 from z 27 to 31. Lamps sit on a 5-cell grid: x 191, 196, ..., 211 and z
                // 18, 23, ..., 38.
                for (int[] ch : CHAMBERS) {
                    if (z == ch[1] && px > ch[0] && px < 212)
                        return KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, 1) | 0x4000;
                }
                if (px == 212 && z >= CHAMBERS[0][1] && z <= CHAMBERS[1][1])
                    return KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, 2) | 0x4000;
                if (Math.floorMod(px - 188, 5) == 3 && Math.floorMod(z - 16, 5) == 2) {
                    double l = hash(px, z, 52);
                    return KolkataCodes.lamp(l < 0.6 ? 0 : 1, 0);
                }
            }
            switch (a) {
                case 'N':
                    return h == 0 ? KolkataCodes.prop(43, z < 29 ? 2 : 0) : KolkataCodes.AIR;
                case 'R':
                    return h == 0 ? KolkataCodes.prop(47, 1) : h == 1 ? KolkataCodes.ghost(16) : KolkataCodes.AIR;
                case 'S':
                    // 'S', 'N' and 'n' face 2 north of z 29 and 0 from z 29 on, so the rows along
                    // the north and south walls both face into the room.
                    return h <= 1 ? KolkataCodes.prop(34, labFacing(px, z)) : KolkataCodes.AIR;
                case 'c':
                    return h == 0 ? KolkataCodes.prop(10, (int) (hash(px, z, 54) * 4)) : KolkataCodes.AIR;
                case 'f':
                    return h == 0 ? KolkataCodes.prop(69, 2) : KolkataCodes.AIR;
                case 'h':
                    return h == 0 ? KolkataCodes.prop(68, 3) : KolkataCodes.AIR;
                case 'k':
                    return h == 0 ? KolkataCodes.prop(46, 1) : KolkataCodes.AIR;
                case 'n':
                    return h == 0 ? KolkataCodes.prop(42, z < 29 ? 2 : 0)
                            : h == 1 && hash(px, z, 53) < 0.4 ? KolkataCodes.BREWING : KolkataCodes.AIR;
                case 'p':
                    return h >= 1 && h <= 2 ? KolkataCodes.prop(80, 3) : KolkataCodes.AIR;
                case 'q':
                    return h == 2 ? KolkataCodes.prop(80, 3) : h == 3 ? KolkataCodes.prop(65, 3) : KolkataCodes.AIR;
                case 't':
                    return h == 0 ? KolkataCodes.prop(44, 0) : KolkataCodes.AIR;
                case 'u':
                    return h == 0 ? KolkataCodes.CAULDRON
                            : h >= 4 && h <= 5 ? KolkataCodes.LIGHTNING_ROD : KolkataCodes.AIR;
                default: {
                    int sg = Signs.at(px, y, z, 63, 2, 1, 2, 202, 13, 17);
                    if (sg != KolkataCodes.NONE) return sg;
                    if (h == 2 && px == 189 && (z == 22 || z == 36)) return KolkataCodes.sign(66, 1);
                    // Floor clutter only where |z - 29| > 4, keeping z 25..33 clear in front of
                    // the annex door.
                    if (h == 0 && (a == '.' || a == '=') && Math.abs(z - 29) > 4) {
                        double l = hash(px, z, 55);
                        return l < 0.06 ? KolkataCodes.prop(50, (int) (hash(px, z, 56) * 4))
                                : l < 0.08 ? KolkataCodes.prop(57, (int) (hash(px, z, 57) * 4))
                                : KolkataCodes.AIR;
                    }
                    return KolkataCodes.AIR;
                }
            }
        }
        // Annex walls: grey base, cyan band at h 1, light at h 6, and white with light on every
        // fourth diagonal between.
        return h == 0 ? KolkataCodes.C_GREY
                : h == 1 ? KolkataCodes.C_CYAN
                : h == 6 ? KolkataCodes.C_LIGHT
                : Math.floorMod(px + z, 4) == 0 ? KolkataCodes.C_LIGHT : KolkataCodes.C_WHITE;
    }

    private static int labFacing(int px, int z) {
        return z < 29 ? 2 : 0;
    }

    /* ===================================================================== the den */

    private static int den(int px, int y, int z) {
        int h = y - F;
        boolean in = px >= 99 && px <= 109 && Math.abs(z) <= 3;
        if (y < 8 || y > 15) return KolkataCodes.NONE;
        if (!in) {
            return px < 99 ? KolkataCodes.NONE
                    : y != 8 && y != 15
                    ? (hash(px, y * 3 + z, 60) < 0.3 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                    : KolkataCodes.DEEPSLATE_BRICKS) : KolkataCodes.C_GREY;
        }
        // Den floor: 40% cracked tiles, otherwise cobbled.
        if (y == 8)
            return hash(px, z, 61) < 0.4 ? KolkataCodes.CRACKED_DEEPSLATE_TILES : KolkataCodes.COBBLED_DEEPSLATE;
        if (y == 15) return KolkataCodes.DEEPSLATE_BRICKS;
        // Bars across x 107 for h 0..4 leave an opening at |z| <= 1 up to h 3, so the gap is three
        // wide and four high.
        if (px == 107 && Math.abs(z) <= 3 && h <= 4 && (Math.abs(z) > 1 || h > 3))
            return KolkataCodes.IRON_BARS | 0x28000;
        if (h == 4 && px == 109 && z == 0) return KolkataCodes.prop(65, 3);
        // Wall-side cells at |z| = 3 get props at h 1..3 about 35% of the time. The hash uses (x,
        // y), so it varies by height.
        if (h >= 1 && h <= 3 && Math.abs(z) == 3 && hash(px, y, 62) < 0.35)
            return KolkataCodes.prop(52, z < 0 ? 2 : 0);
        if (h == 0) {
            double l = hash(px, z, 63);
            // A fixed prop at (103, 2) facing 3. `Props.ghostAt` is asked about the same placement
            // for the cells around it, before the random floor litter.
            if (px == 103 && z == 2) return KolkataCodes.prop(53, 3);
            int g = Props.ghostAt(53, 103, F, 2, 3, px, y, z);
            if (g != KolkataCodes.NONE) return g;
            return l < 0.25 ? KolkataCodes.prop(67, (int) (hash(px, z, 64) * 4))
                    : l < 0.35 ? KolkataCodes.prop(79, (int) (hash(px, z, 65) * 4)) : KolkataCodes.AIR;
        }
        if (h == 5 && hash(px, z, 66) < 0.15) return KolkataCodes.val(KolkataCodes.CHAIN, 2);
        return KolkataCodes.AIR;
    }

    /* ===================================================================== helpers */

    public static int[] marker() {
        // A new array each call, holding the first trap lever's x, y and z (135, 10, 27).
        return new int[]{TRAP_LEVERS[0][0], TRAP_LEVERS[0][1], TRAP_LEVERS[0][2]};
    }

    /** The standing point in front of a hiding spot. */
    public static double[] spotFront(int[] spot) {
        // The cell centre pushed out along the spot's facing, 1.6 cells for grates and 1.9 for the
        // rest. A grate at (60, 20) whose facing has dx 0 and dz 1 gives (60.5, 22.1).
        int fc = spot[4];
        double d = spot[3] == GRATE ? 1.6 : 1.9;
        return new double[]{spot[0] + 0.5 + KolkataCodes.dx(fc) * d, spot[2] + 0.5 + KolkataCodes.dz(fc) * d};
    }

    public static double[] c4Front(int[] wall) {
        int fc = wall[3];
        // Same idea as `spotFront` with a 1.8 standoff, read from the facing in index 3 of a
        // C4_WALLS entry.
        return new double[]{wall[0] + 0.5 + KolkataCodes.dx(fc) * 1.8, wall[2] + 0.5 + KolkataCodes.dz(fc) * 1.8};
    }

    /** The box covering a C4 wall and its rubble spill: {x0, y0, z0, x1, y1, z1}. */
    public static int[] c4Box(int idx) {
        int[] w = C4_WALLS.get(idx);
        int fc = w[3];
        int x0 = w[0] - 2;
        int x1 = w[0] + 2;
        int z0 = w[2] - 2;
        int z1 = w[2] + 2;
        x0 = Math.min(x0, w[0] + KolkataCodes.dx(fc) * 3);
        x1 = Math.max(x1, w[0] + KolkataCodes.dx(fc) * 3);
        z0 = Math.min(z0, w[2] + KolkataCodes.dz(fc) * 3);
        z1 = Math.max(z1, w[2] + KolkataCodes.dz(fc) * 3);
        return new int[]{x0, 8, z0, x1, 12, z1};
    }
}
