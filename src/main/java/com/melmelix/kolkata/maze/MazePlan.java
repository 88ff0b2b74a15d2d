/*
 * Builds a fixed maze layout once, from a seeded Random, and answers pure block lookups against
 * it. build() fills the shared cell grids and object lists in a fixed order. It marks the rooms,
 * carves corridors with a depth-first backtracker from the west link cell, then adds room
 * openings, dead-end openings, loops and nailed doors. features() and dress() then add racks,
 * loaders, hazards, hidden spots and clutter. cell() maps a world position to a block code by
 * splitting it into a 6-block cell, made of a 2-block west/north wall band and a 4×4 interior, and
 * hands off to gap, wall, maintDoor or inside. Its only inputs besides position are the fed-loader
 * and knocked-clutter bit masks; mainCell and the lair boxes are separate coordinate overlays.
 */
package com.melmelix.kolkata.maze;

import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.KolkataCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Fixed, seeded layout of the maze region: a 26×26 grid of 6-block cells
 * with rooms, corridors, nailed doors, hazard cells and sealed lairs, and
 * the block code at every position of it.
 *
 * <p>Generation is a seeded perfect maze (backtracker) with extra openings
 * knocked in, then doors, features and dressing. Everything is computed
 * once; the block lookups are pure.</p>
 */
public final class MazePlan {

    /**
     * cell() places the version marker at marker() and picks it as VERSION_BLOCKS[1 %
     * VERSION_BLOCKS.length], which is CALCITE.
     */
    public static final int VERSION = 1;

    /**
     * All state is static; the class is never instantiated.
     */
    private MazePlan() {}

    /** Marker block per version. */
    private static final int[] VERSION_BLOCKS = {
            KolkataCodes.SMOOTH_BASALT, KolkataCodes.CALCITE,
            KolkataCodes.TUFF_BRICKS, KolkataCodes.POLISHED_BLACKSTONE };

    public static final int F = 9;

    // --- the grid ---
    public static final int P = 6;
    /**
     * With P = 6, cell i covers x X0+6i to X0+6i+5: the first two columns are its west wall band
     * and the last four its interior. The 26 cells end at x 371, so x 372–373 up to XE form the
     * outer east wall, drawn as rock.
     */
    public static final int NX = 26;
    /**
     * Likewise along z: cell j covers Z0+6j to Z0+6j+5, and z 77–78 up to ZE is the outer south
     * wall.
     */
    public static final int NZ = 26;
    public static final int X0 = 216;
    public static final int Z0 = -79;
    /**
     * Inclusive east edge of the region, equal to X0 + 6·NX + 1.
     */
    public static final int XE = 373;
    /**
     * Inclusive south edge, equal to Z0 + 6·NZ + 1.
     */
    public static final int ZE = 78;

    /** West link: the corridor rows that run out of the grid to the west. */
    public static final int LINK_X0 = 214;
    /**
     * Cells (0, 16) and (0, 19) get a gap instead of a west wall, and the two columns x 214–215
     * between LINK_X0 and X0 carry their floor, air and ceiling. The backtracker starts from (0,
     * 16).
     */
    public static final int[] LINK_J = {16, 19};

    /** Shell heights: corridors lower, rooms taller. */
    public static final int CEIL = 14;
    /**
     * The floor is at y 8 and feet level at y 9 (the 80 − 72 and 80 − 71 used throughout).
     * Corridors have air at y 9–13 under a ceiling at 14; rooms have air at 9–15 under 16.
     */
    public static final int ROOM_CEIL = 16;
    /**
     * A breach shaft is air from above the ceiling up to y 18, capped with deepslate at this
     * height.
     */
    public static final int SHAFT_TOP = 19;
    /**
     * Outside y Y0..Y1, cell() returns NONE unless the position lies in a lair.
     */
    public static final int Y0 = 4;
    public static final int Y1 = 20;

    // --- the sealed lairs above the maze ---
    public static final int[][] LAIRS = {
            {255, -39}, {333, -39}, {255, 39}, {333, 39} };
    /**
     * Each lair box spans y 25 to 32 and ±3 blocks around its centre, above Y1, which is why
     * cell() tests lairs first.
     */
    public static final int LAIR_Y = 80 - 54;

    // --- rooms [i0, j0, i1, j1, kind] in cell indices ---
    public static final int R_LOADER = 0;     // service bay
    public static final int R_CANISTER = 1;   // canister racks
    public static final int R_OFFICE = 2;     // offices
    public static final int R_LOCKERS = 3;    // locker block
    public static final int R_SERVERS = 4;    // server room
    public static final int R_PUMPS = 5;      // pump gallery
    public static final int R_STORE = 6;      // storage
    public static final int R_CANTEEN = 7;    // break room
    /**
     * Bounds are inclusive cell indices [i0, j0, i1, j1] plus a kind. build() stamps each cell
     * with the room's index in this array. LOADER_ROOMS, CANISTER_ROOMS, the literal indices in
     * features() (7, 10, 11, 12) and the ROOM grid all refer to this order, so reordering entries
     * changes what they point at.
     */
    public static final int[][] ROOMS = {
            /*loader*/ {21, 1, 24, 3, R_LOADER}, {21, 22, 24, 24, R_LOADER},
            {1, 1, 4, 3, R_LOADER},
            /*canister*/ {23, 11, 25, 13, R_CANISTER}, {11, 0, 13, 2, R_CANISTER},
                {11, 23, 13, 25, R_CANISTER}, {12, 11, 14, 13, R_CANISTER},
            /*plain*/ {5, 7, 7, 9, R_OFFICE}, {16, 6, 18, 8, R_LOCKERS},
                {6, 20, 8, 22, R_SERVERS}, {17, 17, 19, 19, R_PUMPS},
                {2, 11, 3, 13, R_STORE}, {18, 11, 20, 13, R_CANTEEN},
                {7, 14, 9, 15, R_OFFICE},
    };

    /** Indices into ROOMS of the rooms holding loaders and canister racks. */
    public static final int[] LOADER_ROOMS = {0, 1, 2};
    /**
     * Loaders are appended in LOADER_ROOMS order, so bit n of cell()'s loaded mask refers to the
     * loader of the n-th room listed here.
     */
    public static final int[] CANISTER_ROOMS = {3, 4, 5, 6};

    // =========================================================
    //  THE GRID (computed once in build())
    // =========================================================

    private static final int[][] ROOM = new int[NX][NZ];
    /**
     * OPEN_E[i][j] is the wall between cells (i, j) and (i+1, j); OPEN_S[i][j] is the wall between
     * (i, j) and (i, j+1). A cell's north and west sides are read from its neighbour's entry, and
     * open() treats the grid's outer edges as closed.
     */
    private static final boolean[][] OPEN_E = new boolean[NX][NZ];
    private static final boolean[][] OPEN_S = new boolean[NX][NZ];
    /**
     * 0 means no door; otherwise the door's interior offset, 1 or 2, along that wall. Set only on
     * closed walls between two corridor cells.
     */
    private static final int[][] DOOR_E = new int[NX][NZ];
    private static final int[][] DOOR_S = new int[NX][NZ];

    /** Cell feature kinds. */
    public static final int X_NONE = 0, X_SHOCK = 1, X_STEAM = 2, X_BREACH = 3;
    /**
     * One of the X_* kinds per cell; FEAT_SIDE holds the wall side its panel stands on, stored as
     * 0 for breaches.
     */
    private static final int[][] FEAT = new int[NX][NZ];
    /** Facing side (0N 1E 2S 3W) of a panel, snapped to a wall at build. */
    private static final int[][] FEAT_SIDE = new int[NX][NZ];

    /** Hidden spots: [x, y, z, type, facing]. */
    public static final List<int[]> SPOTS = new ArrayList<>();
    /**
     * Entries are [x, y, z, facing, room index], with x at the loader's middle column.
     */
    public static final List<int[]> LOADERS = new ArrayList<>();
    /**
     * Entries are [x, z] of the rack column.
     */
    public static final List<int[]> RACKS = new ArrayList<>();
    /**
     * Entries are [kind, i, j, x, y, z, facing], read through the I_HAZ_* indices.
     */
    public static final List<int[]> HAZARDS = new ArrayList<>();
    /** Breach cells: [i, j]. */
    public static final List<int[]> BREACHES = new ArrayList<>();
    /** Knockable clutter: [x, z, upright, toppled, face]. */
    public static final List<int[]> CLUTTER = new ArrayList<>();
    /** Nailed doors: [x, z, d] with d 1 (east wall) or 2 (south wall). */
    public static final List<int[]> DOORS = new ArrayList<>();
    /** Bounding box of the region: [x0, y0, z0, x1, y1, z1]. */
    public static final int[] BOX;

    /**
     * Colour of each wall's low band, indexed by sector(); index 4 is the centre.
     */
    private static final int[] BAND;

    /** States of the main valve housing. */
    public static final int MAIN_LOCKED = 0, MAIN_OPEN = 1, MAIN_FED = 2;
    /** Box of the main valve housing: [x0, y0, z0, x1, y1, z1]. */
    public static final int[] MAIN_BOX;

    static {
        // Static initialisers run in textual order, so build() relies on the grids and lists
        // declared above already existing. It does not use BAND or MAIN_BOX, which are assigned
        // after it.
        build(); // seeded, so the layout is the same every run
        // Covers the west link's two columns through XE, y 4 to Y1 and the full z span; the lairs
        // at y 25–32 lie above it.
        BOX = new int[]{LINK_X0, 4, Z0, XE, Y1,
                ZE};
        BAND = new int[]{KolkataCodes.C_YELLOW, KolkataCodes.C_CYAN,
                KolkataCodes.C_ORANGE, KolkataCodes.C_LIME, KolkataCodes.C_RED};
        // Spans from two columns west of the valve up to the valve's column, y 8 to 14, and two
        // blocks either side of it in z; mainCell() clips to it.
        MAIN_BOX = new int[]{HuntPlan.VALVE[0] - 2, 8, HuntPlan.VALVE[2] - 2,
                HuntPlan.VALVE[0], 14, HuntPlan.VALVE[2] + 2};
    }

    /**
     * Every draw from r happens in a fixed order across build(), features() and dress(). Adding,
     * removing or reordering a draw, or changing any room, door or loop count, alters everything
     * generated after that point.
     */
    private static void build() {
        var r = new Random(10326377L);

        // walls
        for (var row : ROOM) {
            // -1 marks a corridor cell; the room cells are then overwritten with their ROOMS
            // index.
            Arrays.fill(row, -1);
        }
        for (int k = 0; k < ROOMS.length; k++) {
            int[] b = ROOMS[k];
            for (int i = b[0]; i <= b[2]; i++) {
                for (int j = b[1]; j <= b[3]; j++) {
                    ROOM[i][j] = k;
                    // Walls between two cells of the same room are opened so each room is one open
                    // space; only its border walls stay closed at this stage.
                    if (i < b[2]) OPEN_E[i][j] = true;
                    if (j < b[3]) OPEN_S[i][j] = true;
                }
            }
        }

        // perfect maze over the corridors (backtracker)
        boolean[][] seen = new boolean[NX][NZ];
        var stack = new ArrayList<int[]>();
        // Starting in the link's cell ties every corridor cell the backtracker reaches to the west
        // entrance.
        stack.add(new int[]{0, LINK_J[0]}); // the west link's cell
        seen[0][LINK_J[0]] = true;
        final int[] dI = {0, 1, 0, -1};
        // Direction d runs N, E, S, W as 0–3. The same numbering is used by open(), setOpen(),
        // doorAt(), FEAT_SIDE and the facings derived from them.
        final int[] dJ = {-1, 0, 1, 0}; // N E S W
        while (!stack.isEmpty()) {
            // Depth-first: the top of the stack extends to a random unvisited corridor neighbour,
            // or is popped when none is left. Room cells are never entered, so the corridors it
            // reaches form a tree before any extra openings are added.
            int[] c = stack.get(stack.size() - 1);
            var dirs = new ArrayList<Integer>();
            for (int d = 0; d < 4; d++) {
                int ni = c[0] + dI[d], nj = c[1] + dJ[d];
                if (in(ni, nj) && !seen[ni][nj] && ROOM[ni][nj] < 0) dirs.add(d);
            }
            if (dirs.isEmpty()) {
                stack.remove(stack.size() - 1);
                continue;
            }
            int d = dirs.get(r.nextInt(dirs.size()));
            int ni = c[0] + dI[d], nj = c[1] + dJ[d];
            // setOpen writes the wall shared with the neighbour, so the opening is seen from both
            // cells.
            setOpen(c[0], c[1], d, true);
            seen[ni][nj] = true;
            stack.add(new int[]{ni, nj});
        }
        // any corridor cell the backtracker missed opens to a neighbour
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NZ; j++) {
                // Only corridor cells the backtracker never reached, for example ones fenced in by
                // rooms. Each is opened on its first in-grid side in N, E, S, W order, which may
                // lead into a room or into another unreached cell.
                if (ROOM[i][j] >= 0 || seen[i][j]) continue;
                for (int d = 0; d < 4; d++) {
                    if (in(i + dI[d], j + dJ[d])) {
                        setOpen(i, j, d, true);
                        break;
                    }
                }
            }
        }
        // rooms: a few openings each, one more if they are big
        for (int k = 0; k < ROOMS.length; k++) {
            int[] b = ROOMS[k];
            // Candidates are one entry per (room cell, side) whose neighbour is an in-grid
            // corridor cell.
            var cand = new ArrayList<int[]>();
            for (int i = b[0]; i <= b[2]; i++) {
                for (int j = b[1]; j <= b[3]; j++) {
                    for (int d = 0; d < 4; d++) {
                        int ni = i + dI[d], nj = j + dJ[d];
                        if (in(ni, nj) && ROOM[ni][nj] < 0) {
                            cand.add(new int[]{i, j, d});
                        }
                    }
                }
            }
            Collections.shuffle(cand, r);
            // loader and canister rooms get one opening more
            int want = b[4] == R_LOADER || b[4] == R_CANISTER
                    ? 3 : 2;
            // Example: {21, 1, 24, 3} is a loader room of 4 × 3 = 12 cells, so want = 3 + 1 = 4.
            // The store {2, 11, 3, 13} has 2 × 3 = 6 cells, so want stays 2.
            if ((b[2] - b[0] + 1) * (b[3] - b[1] + 1) >= 12) want++;
            // openings spread across DIFFERENT walls before piling on one
            boolean[] sideUsed = new boolean[4];
            int made = 0;
            // Pass 0 takes at most one opening per room side; pass 1 fills the rest from any side.
            // If the candidates run out, the room ends with fewer than want openings.
            for (int pass = 0; pass < 2 && made < want; pass++) {
                for (var c : cand) {
                    if (made >= want) break;
                    if (pass == 0 && sideUsed[c[2]]) continue;
                    // An already-open side, such as one made by the missed-cell step, is passed
                    // over and does not count.
                    if (open(c[0], c[1], c[2])) continue;
                    setOpen(c[0], c[1], c[2], true);
                    sideUsed[c[2]] = true;
                    made++;
                }
            }
        }
        // most dead ends get opened further
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NZ; j++) {
                // A dead end is a corridor cell with exactly one open side. Degree is read as the
                // loop runs, so openings made for earlier cells can change whether a later cell
                // still counts.
                if (ROOM[i][j] >= 0 || degree(i, j) != 1) continue;
                // Roughly 62% of dead ends go on. The draw is made for every dead end, including
                // those left with no closed corridor side.
                if (r.nextFloat() > 0.62f) continue;
                var dirs = new ArrayList<Integer>();
                for (int d = 0; d < 4; d++) {
                    int ni = i + dI[d], nj = j + dJ[d];
                    // Only closed sides leading to an in-grid corridor cell qualify, so rooms gain
                    // no openings here.
                    if (in(ni, nj) && ROOM[ni][nj] < 0 && !open(i, j, d)) {
                        dirs.add(d);
                    }
                }
                if (!dirs.isEmpty()) {
                    setOpen(i, j, dirs.get(r.nextInt(dirs.size())), true);
                }
            }
        }
        // loops
        for (int n = 0; n < 46; n++) {
            int i = r.nextInt(NX), j = r.nextInt(NZ);
            int d = r.nextInt(4);
            int ni = i + dI[d], nj = j + dJ[d];
            if (in(ni, nj) && ROOM[i][j] < 0 && ROOM[ni][nj] < 0) {
                setOpen(i, j, d, true);
            }
        }
        // the nailed doors, kept apart from each other
        int doors = 0;
        // At most 30 doors within 4000 tries. Doors go only on east (d 1) or south (d 2) sides,
        // between two corridor cells across a still-closed wall, so a door never sits in an
        // opening the maze made.
        for (int tries = 0; tries < 4000 && doors < 30; tries++) {
            int i = r.nextInt(NX), j = r.nextInt(NZ);
            int d = r.nextBoolean() ? 1 : 2;
            int ni = i + dI[d], nj = j + dJ[d];
            if (!in(ni, nj) || ROOM[i][j] >= 0 || ROOM[ni][nj] >= 0
                    || open(i, j, d)) continue;
            var dd = d == 1 ? DOOR_E : DOOR_S;
            if (dd[i][j] != 0) continue;
            // Compares the candidate cell's centre with the stored door positions and rejects it
            // when both |dx| and |dz| are under 13 blocks, about two cells.
            if (near(DOORS, X0 + P * i + 4,
                    Z0 + P * j + 4, 13)) {
                continue;
            }
            // off picks one of the two middle interior rows or columns of the wall; cell() draws
            // the door where the wall's interior offset equals it.
            int off = 1 + r.nextInt(2);
            dd[i][j] = off;
            // For an east door, px is the first wall column of cell i+1 (i = 3 gives 216 + 24 =
            // 240) and pz = Z0 + 6j + 2 + off. A south door swaps the roles of x and z.
            int px = d == 1 ? X0 + P * (i + 1)
                    : X0 + P * i + 2 + off;
            int pz = d == 1 ? Z0 + P * j + 2 + off
                    : Z0 + P * (j + 1);
            DOORS.add(new int[]{px, pz, d});
            doors++;
        }

        // features() must come first: dress() skips shock cells and uses taken() to keep clear of
        // the loaders, racks and panels placed there.
        features(r);
        dress(r);
    }

    /**
     * A box test, not a circle: a match needs both axis distances under d.
     */
    private static boolean near(List<int[]> l, int px, int pz, int d) {
        for (var e : l) {
            if (Math.abs(e[0] - px) < d && Math.abs(e[1] - pz) < d) return true;
        }
        return false;
    }

    public static boolean in(int i, int j) {
        return i >= 0 && j >= 0 && i < NX && j < NZ;
    }

    /**
     * Sides 0 and 3 read the neighbour's south or east entry; any side across the grid's outer
     * edge returns false. A d outside 0–2 is handled as west.
     */
    public static boolean open(int i, int j, int d) {
        return switch (d) {
            case 1 -> i < NX - 1 && OPEN_E[i][j];
            case 2 -> j < NZ - 1 && OPEN_S[i][j];
            case 0 -> j > 0 && OPEN_S[i][j - 1];
            default -> i > 0 && OPEN_E[i - 1][j];
        };
    }

    /**
     * There is no bounds check, so callers pass only sides whose neighbour is in the grid; side 0
     * at j = 0 or side 3 at i = 0 would index -1.
     */
    private static void setOpen(int i, int j, int d, boolean v) {
        switch (d) {
            case 1 -> OPEN_E[i][j] = v;
            case 2 -> OPEN_S[i][j] = v;
            case 0 -> OPEN_S[i][j - 1] = v;
            default -> OPEN_E[i - 1][j] = v;
        }
    }

    /**
     * Counts open sides, 0 to 4; edge sides never count.
     */
    public static int degree(int i, int j) {
        int n = 0;
        for (int d = 0; d < 4; d++) if (open(i, j, d)) n++;
        return n;
    }

    /** Room index of a cell (-1 corridor). */
    public static int room(int i, int j) {
        // Out-of-grid cells read as corridor (-1).
        return in(i, j) ? ROOM[i][j] : -1;
    }

    /** Feature kind at a cell, or X_NONE. */
    public static int feature(int i, int j) {
        return in(i, j) ? FEAT[i][j] : X_NONE;
    }

    /**
     * Centre of cell i's 4-block interior as a continuous coordinate. The interior spans X0+6i+2
     * up to X0+6i+6, so the centre is +4; cell 0 gives 220.0.
     */
    public static double cx(int i) {
        return X0 + P * i + 4.0;
    }

    public static double cz(int j) {
        return Z0 + P * j + 4.0;
    }

    /** The cell containing a world position, or -1 out of the grid. */
    public static int ci(double px) {
        // Subtracting 1 before dividing makes each cell own [cx − 3, cx + 3), splitting each wall
        // band between the two cells. x 217.0 to just under 223 maps to cell 0, 223.0 to cell 1,
        // and 216.5 gives -1.
        int i = (int) Math.floor((px - X0 - 1) / P);
        return i < 0 || i >= NX ? -1 : i;
    }

    /**
     * The same mapping along z from Z0.
     */
    public static int cj(double pz) {
        int j = (int) Math.floor((pz - Z0 - 1) / P);
        return j < 0 || j >= NZ ? -1 : j;
    }

    // =========================================================
    //  PLACEMENT
    // =========================================================

    public static boolean region(int px, int z) {
        // There is no height test here; cell() applies Y0..Y1 separately. The x span starts at
        // LINK_X0 to take in the link's two columns.
        return px >= LINK_X0 && px <= XE
                && z >= Z0 && z <= ZE;
    }

    /**
     * The lairs lie outside region()'s height range, so they are added as a separate test.
     */
    public static boolean owns(int px, int y, int z) {
        return region(px, z) || inLair(px, y, z);
    }

    /**
     * x is offset by 6144 blocks: a chunk covers x chunkX·16 − 6144 to +15 and z chunkZ·16 to +15.
     * For example, chunkX 397 covers x 208–223 and overlaps the region from 214. The lairs fall
     * within the region's x/z span, so they need no separate test.
     */
    public static boolean touches(int chunkX, int chunkZ) {
        int x0 = chunkX * 16 - 6144, x1 = x0 + 15;
        int z0 = chunkZ * 16, z1 = z0 + 15;
        return x1 >= LINK_X0 && x0 <= XE
                && z1 >= Z0 && z0 <= ZE;
    }

    /**
     * A 7 × 8 × 7 box around the lair's centre, from LAIR_Y − 1 to LAIR_Y + 6 in height, built as
     * a new array on each call.
     */
    public static int[] lairBox(int k) {
        int[] l = LAIRS[k];
        return new int[]{l[0] - 3, LAIR_Y - 1, l[1] - 3,
                l[0] + 3, LAIR_Y + 6, l[1] + 3};
    }

    public static boolean inLair(int px, int y, int z) {
        return lairOf(px, y, z) >= 0;
    }

    /**
     * The height is checked first, so most lookups return before looping. The result is the first
     * lair whose box contains the point.
     */
    private static int lairOf(int px, int y, int z) {
        if (y < LAIR_Y - 1 || y > LAIR_Y + 6) return -1;
        for (int k = 0; k < LAIRS.length; k++) {
            int[] b = lairBox(k);
            if (px >= b[0] && px <= b[3] && z >= b[2] && z <= b[5]) return k;
        }
        return -1;
    }

    /** The hidden spot at a column, or null. */
    private static int[] spotAt(int px, int z) {
        // A linear scan matching x and z only, so the first spot in that column wins at any
        // height. Vents are stored at their wall column, which is how wall() finds them.
        for (var s : SPOTS) {
            if (s[0] == px && s[2] == z) return s;
        }
        return null;

    }

    /** Position of the version marker block. */
    public static int[] marker() {
        // The same position cell() tests for the version block, at the floor of the region's
        // south-east corner.
        return new int[]{XE, 4, ZE};
    }

    // =========================================================
    //  FEATURES — racks, loaders and hazard cells; then the dresser
    // =========================================================

    /** Places racks, loaders and hazard cells. */
    private static void features(Random r) {

        // a rack in the middle of each canister room
        for (int k : CANISTER_ROOMS) {
            // The room's middle cell, rounding down: {23, 11, 25, 13} gives cell (24, 12). The
            // rack stands at that cell's interior local (0, 0).
            int[] b = ROOMS[k];
            int i = (b[0] + b[2]) / 2;
            int j = (b[1] + b[3]) / 2;
            RACKS.add(new int[]{X0 + P * i + 2, Z0 + P * j + 2});
        }
        // and one in the far corner of a few plain rooms
        for (int k : new int[]{11, 10, 12, 7}) {
            // Indices 11, 10, 12 and 7 are the store, pump gallery, canteen and first office. The
            // +5 offset is local column and row 3 of the room's last cell, which is its south-east
            // interior corner.
            int[] b = ROOMS[k];
            RACKS.add(new int[]{X0 + P * b[2] + 5, Z0 + P * b[3] + 5});
        }
        // one loader per loader room, against its outer row
        for (int k : LOADER_ROOMS) {
            int[] b = ROOMS[k];
            // Rooms starting above the middle row (j0 < 13) put their loader on their north row;
            // the others use their south row.
            boolean north = b[1] < NZ / 2;
            int j = north ? b[1] : b[3];
            int i = (b[0] + b[2] + 1) / 2;
            // prefer a column whose outer wall is closed
            for (int n = 0; n <= b[2] - b[0]; n++) {
                // Columns are tried starting from (i0 + i1 + 1) / 2 and wrapping across the room:
                // for {21, 1, 24, 3} the order is 23, 24, 21, 22. The first column whose outer
                // wall is closed wins; if every one is open, the middle column stays.
                int t = b[0] + Math.floorMod(
                        (b[0] + b[2] + 1) / 2 - b[0] + n, b[2] - b[0] + 1);
                if (!open(t, j, north ? 0 : 2)) {
                    i = t;
                    break;
                }
            }
            // The loader sits at local row 0 against a north wall or row 3 against a south wall,
            // and at local column 1, so its three-wide body covers columns 0–2. It stands at y 10
            // and faces into the room: 2 on a north wall, 0 on a south wall.
            int pz = north ? Z0 + P * j + P / 2 - 1
                    : Z0 + P * j + P - 1;
            LOADERS.add(new int[]{X0 + P * i + P / 2,
                    80 - 70, pz, north ? 2 : 0, k});
        }
        // hazard cells on corridor crossings, spaced apart
        var cells = new ArrayList<int[]>();
        // Only inner cells (not on the grid edge) that are corridors with at least two open sides.
        // Cells with i ≤ 1 and j 15–20, around the two link rows, are excluded.
        for (int i = 1; i < NX - 1; i++) {
            for (int j = 1; j < NZ - 1; j++) {
                if (ROOM[i][j] < 0 && degree(i, j) >= 2
                        && !(i <= 1 && j >= 15 && j <= 20)) {
                    cells.add(new int[]{i, j});
                }
            }
        }
        Collections.shuffle(cells, r);
        int shock = 0, steam = 0, breach = 0;
        var taken = new ArrayList<int[]>();
        for (var c : cells) {
            // Kinds fill in order: the first 7 accepted cells become shock, the next 7 steam, then
            // 10 breaches. The loop stops once all 24 are placed, or when the shuffled cells run
            // out.
            int want = shock < 7 ? X_SHOCK : steam < 7 ? X_STEAM
                    : breach < 10 ? X_BREACH : -1;
            if (want < 0) break;
            // minimum spacing to features already placed
            int sp = want == X_BREACH ? 4 : 5;
            boolean close = false;
            for (var t : taken) {
                if (Math.abs(t[0] - c[0]) + Math.abs(t[1] - c[1]) < sp) {
                    close = true;
                    break;
                }
            }
            if (close) continue;
            int side = -1;
            if (want != X_BREACH) {
                // a panel needs a closed wall without a door
                for (int d = 0; d < 4; d++) {
                    // Takes the first side in N, E, S, W order that is closed and has no nailed
                    // door. A cell with none is skipped, and the next shuffled cell is tried for
                    // the same kind.
                    if (!open(c[0], c[1], d) && doorAt(c[0], c[1], d) == 0) {
                        side = d;
                        break;
                    }
                }
                if (side < 0) continue;
            }
            FEAT[c[0]][c[1]] = want;
            // A breach keeps side -1 here, so its FEAT_SIDE is stored as 0.
            FEAT_SIDE[c[0]][c[1]] = Math.max(0, side);
            taken.add(c);
            if (want == X_BREACH) {
                BREACHES.add(c);
                breach++;
            } else {
                // the panel stands against that wall
                int lx = side == 1 ? 3 : side == 3 ? 0 : 1;
                int lz = side == 2 ? 3 : side == 0 ? 0 : 1;
                // The stored facing is KolkataCodes.back of the wall side.
                HAZARDS.add(new int[]{want, c[0], c[1],
                        X0 + P * c[0] + 2 + lx,
                        80 - 70,
                        Z0 + P * c[1] + 2 + lz,
                        KolkataCodes.back(side)});
                if (want == X_SHOCK) shock++;
                else steam++;
            }
        }
        // a fixed shock panel in the pump gallery
        var pr = ROOMS[10];
        // Room 10 is {17, 17, 19, 19}, so the panel goes in cell (18, 18) at local (0, 0), with
        // its strip along the north row. It is added after the random ones and skips their spacing
        // and wall checks.
        int pi = (pr[0] + pr[2]) / 2, pj = (pr[1] + pr[3]) / 2;
        FEAT[pi][pj] = X_SHOCK;
        FEAT_SIDE[pi][pj] = 0;
        HAZARDS.add(new int[]{X_SHOCK, pi, pj,
                X0 + P * pi + 2, 80 - 70,
                Z0 + P * pj + 2, 2});
    }

    /** Offset of a nailed door in a cell's wall on side d, or 0. */
    static int doorAt(int i, int j, int d) {
        // Uses the same side convention as open() but reads DOOR_E/DOOR_S, giving 0 across the
        // grid edge.
        return switch (d) {
            case 1 -> i < NX - 1 ? DOOR_E[i][j] : 0;
            case 2 -> j < NZ - 1 ? DOOR_S[i][j] : 0;
            case 0 -> j > 0 ? DOOR_S[i][j - 1] : 0;
            default -> i > 0 ? DOOR_E[i - 1][j] : 0;
        };
    }

    /** Whether a local spot of a cell lies on a walking lane through it. */
    public static boolean lane(int i, int j, int lx, int lz) {
        // lx and lz run 0–3 across the interior. The central 2×2 is always a lane. An edge spot in
        // the middle band (1 or 2) is a lane only if the side it touches is open, e.g. (0, 1) when
        // the west side is open. A corner, with both values 0 or 3, is never a lane.
        boolean midX = lx == 1 || lx == 2, midZ = lz == 1 || lz == 2;
        if (midX && midZ) return true;
        if (midZ && ((lx == 0 && open(i, j, 3)) || (lx == 3 && open(i, j, 1)))) {
            return true;
        }
        return midX && ((lz == 0 && open(i, j, 0)) || (lz == 3 && open(i, j, 2)));
    }

    /** Places hidden spots and clutter in free cell corners. */
    private static void dress(Random r) {
        // Visits each non-shock cell's four interior corners in the order (0,0), (3,0), (0,3),
        // (3,3).
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NZ; j++) {
                int k = ROOM[i][j];
                // kind is -1 in corridor cells.
                int kind = k < 0 ? -1 : ROOMS[k][4];
                if (FEAT[i][j] == X_SHOCK) continue; // shock cells stay bare
                for (int corner = 0; corner < 4; corner++) {
                    int lx = (corner & 1) == 0 ? 0 : 3;
                    int lz = (corner & 2) == 0 ? 0 : 3;
                    if (lane(i, j, lx, lz) || taken(i, j, lx, lz)) {
                        continue;
                    }
                    int px = X0 + P * i + 2 + lx;
                    int pz = Z0 + P * j + 2 + lz;
                    // nearest solid wall, if any
                    int wallX = lx == 0 ? 3 : 1, wallZ = lz == 0 ? 0 : 2;
                    // Column 0's west side is not counted as solid, although open() reports it
                    // closed.
                    boolean solidX = !open(i, j, wallX)
                            && !(i == 0 && wallX == 3);
                    boolean solidZ = !open(i, j, wallZ);
                    // One draw per corner that gets this far, plus one more if clutter is made.
                    // The branches test the same h in order, so an earlier branch takes a value
                    // before a later one sees it. In corridors, a locker takes values below 0.022
                    // when a side is solid, and a grate takes what is left below 0.040 in a plain
                    // cell.
                    double h = r.nextDouble();
                    // Spot entries are [x, y, z, type, facing], with type 0 grate, 1 vent, 2
                    // locker, 3 cabinet. Lockers and cabinets stand at y 9 and grates sit in the
                    // floor at y 8. In the locker block, every corner on a closed north or south
                    // side gets a locker, whatever h is.
                    if (kind == R_LOCKERS && solidZ) {
                        SPOTS.add(new int[]{px, 80 - 71, pz, 2, KolkataCodes.back(wallZ)});
                    } else if (kind == R_OFFICE && h < 0.45) {
                        SPOTS.add(new int[]{px, 80 - 71, pz, 3,
                                solidZ ? KolkataCodes.back(wallZ)
                                        : solidX ? KolkataCodes.back(wallX)
                                        : lz == 0 ? 2 : 0});
                    } else if (k < 0 && h < 0.022 && (solidX || solidZ)) {
                        SPOTS.add(new int[]{px, 80 - 71, pz, 2,
                                solidX ? KolkataCodes.back(wallX)
                                        : KolkataCodes.back(wallZ)});
                    } else if (k < 0 && h < 0.040 && FEAT[i][j] == X_NONE) {
                        // A floor grate in a featureless corridor cell, facing east at lx 0 or
                        // west at lx 3.
                        SPOTS.add(new int[]{px, 80 - 72, pz, 0,
                                lx == 0 ? 1 : 3});
                    } else if ((kind == R_SERVERS || kind == R_STORE
                            || kind == R_CANISTER || kind == R_LOADER)
                            && h < 0.30 && solidX) {
                        // a vent in the wall beside the corner
                        int vx = lx == 0 ? px - 1 : px + 1;
                        SPOTS.add(new int[]{vx, 80 - 71, pz, 1,
                                KolkataCodes.back(wallX)});
                    } else if (h > 0.982 && FEAT[i][j] == 0) {
                        int[] kinds = {44, 55, 47};
                        // its toppled twin
                        int[] fallen = {45, 56, 48};
                        int t = r.nextInt(kinds.length);
                        CLUTTER.add(new int[]{px, pz, kinds[t], fallen[t],
                                lx == 0 ? 1 : 3});
                    }
                }
            }
        }
    }


    /**
     * Blocks a corner within 2 in x and 1 in z of a loader's middle column, which covers its
     * three-wide body. It also blocks corners within 1 of a rack, and any corner of a cell that
     * holds a panel or lies within 1 of one.
     */
    private static boolean taken(int i, int j, int lx, int lz) {
        int px = X0 + P * i + 2 + lx;
        int pz = Z0 + P * j + 2 + lz;
        for (var l : LOADERS) {
            if (Math.abs(l[0] - px) <= 2 && Math.abs(l[2] - pz) <= 1) return true;
        }
        for (var k : RACKS) {
            if (Math.abs(k[0] - px) <= 1 && Math.abs(k[1] - pz) <= 1) return true;
        }
        for (var f : HAZARDS) {
            if ((f[1] == i && f[2] == j)
                    || (Math.abs(f[3] - px) <= 1 && Math.abs(f[5] - pz) <= 1)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================
    //  THE BLOCK LOOKUP (pure)
    // =========================================================

    /** The block code at a position with no loader fed and nothing knocked. */
    public static int at(int px, int y, int z) {
        // All loaders empty (mask 0) and no clutter knocked.
        return cell(0, 0L, px, y, z);
    }

    /**
     * The block code at a world position, given the fed loaders and the
     * knocked clutter as bit masks; NONE outside the maze and its lairs.
     */
    public static int cell(int loaded, long knocked, int px, int y, int z) {
        // Lairs are tested before the region and height limits because they lie above Y1; each is
        // a deepslate shell with air inside.
        int lk = lairOf(px, y, z);
        if (lk >= 0) {
            int[] b = lairBox(lk);
            boolean shell = px == b[0] || px == b[3] || y == b[1] || y == b[4]
                    || z == b[2] || z == b[5];
            return shell ? KolkataCodes.DEEPSLATE : KolkataCodes.AIR;
        }
        // Outside the region or its height range there is no block to place.
        if (!region(px, z) || y < Y0 || y > Y1) {
            return KolkataCodes.NONE;
        }
        if (y == Y0 && px == XE && z == ZE) {
            return VERSION_BLOCKS[(1 % VERSION_BLOCKS.length)];
        }
        // the west link
        if (px < X0) {
            for (int lj : LINK_J) {
                int z0 = Z0 + P * lj + 2;
                if (z >= z0 && z <= z0 + 3) {
                    if (y == 80 - 72) return floorCode(px, z, -1);
                    if (y >= 80 - 71 && y < CEIL) {
                        if (y == 80 - 69 && (z == z0 || z == z0 + 3)
                                && px == LINK_X0) {
                            return KolkataCodes.sign(
                                    67, z == z0 ? 2 : 0);
                        }
                        return y == CEIL - 1 && z == z0 + 1 && px == LINK_X0 + 1
                                ? KolkataCodes.lamp(3, 0) : KolkataCodes.AIR;
                    }
                    if (y == CEIL) return KolkataCodes.C_GREY;
                }
            }
            return rock(px, y, z);
        }
        int lx = px - X0, lz = z - Z0;
        // The position is split into a cell and an offset. Offsets 0–1 are the west (x) or north
        // (z) wall band, and 2–5 the interior; e.g. x 241 gives lx 25, cell 4, offset 1, a wall
        // column.
        int i = lx / P, oi = lx % P;
        int j = lz / P, oj = lz % P;
        // Cell 26 means x 372–373 or z 77–78, the outer east and south walls.
        if (i >= NX || j >= NZ) return rock(px, y, z);
        if (oi >= 2 && oj >= 2) {
            // Interior offsets are shifted to local 0–3 before the lookup.
            return inside(loaded, knocked, i, j, oi - 2, oj - 2, px, y, z);
        }
        if (oi < 2 && oj >= 2) { // west wall
            // Column 0's west band opens only on the link rows; everywhere else it stays wall.
            if (i == 0) {
                for (int lj : LINK_J) {
                    if (j == lj) return gap(-1, i, j, px, y, z, false); // the link
                }
                return wall(i, j, px, y, z);
            }
            if (OPEN_E[i - 1][j]) {
                // An opening inside one room takes the room's taller ceiling. Between a room and a
                // corridor, or between two different rooms, roomK is -1 and the corridor height is
                // used.
                return gap(ROOM[i - 1][j] >= 0 && ROOM[i - 1][j] == ROOM[i][j]
                        ? ROOM[i][j] : -1, i, j, px, y, z, false);
            }
            int door = DOOR_E[i - 1][j];
            // The door fills the band only at the interior offset equal to the stored value (1 or
            // 2); the rest of the band stays wall.
            if (door != 0 && oj - 2 == door) {
                return maintDoor(oi, 1, px, y, z, i, j);
            }
            return wall(i, j, px, y, z);
        }
        if (oj < 2 && oi >= 2) { // north wall
            if (j == 0) return wall(i, j, px, y, z);
            if (OPEN_S[i][j - 1]) {
                return gap(ROOM[i][j - 1] >= 0 && ROOM[i][j - 1] == ROOM[i][j]
                        ? ROOM[i][j] : -1, i, j, px, y, z, true);
            }
            int door = DOOR_S[i][j - 1];
            if (door != 0 && oi - 2 == door) {
                return maintDoor(oj, 2, px, y, z, i, j);
            }
            return wall(i, j, px, y, z);
        }
        // Corner posts, where both offsets are under 2, are removed only when all four cells
        // around them belong to one room. Otherwise they stay wall even if the walls beside them
        // are open.
        if (i > 0 && j > 0) {
            int k = ROOM[i][j];
            if (k >= 0 && ROOM[i - 1][j] == k && ROOM[i][j - 1] == k
                    && ROOM[i - 1][j - 1] == k) {
                return gap(k, i, j, px, y, z, false);
            }
        }
        return wall(i, j, px, y, z);
    }

    private static int gap(int roomK, int i, int j, int px, int y, int z, boolean ns) {
        // Turns a wall band into passage: rock below the floor at y 8, floor, air up to the
        // ceiling, a grey ceiling block, then rock above.
        int top = roomK >= 0 ? ROOM_CEIL : CEIL;
        if (y < 80 - 72) return rock(px, y, z);
        if (y == 80 - 72) return floorCode(px, z, roomK);
        if (y < top) return KolkataCodes.AIR;
        if (y == top) return KolkataCodes.C_GREY;
        return rock(px, y, z);
    }

    /**
     * A nailed door in a wall: a copper door in the middle of the wall's
     * thickness, a sign above it on the other side.
     */
    private static int maintDoor(int o, int facing, int px, int y, int z,
            int i, int j) {
        // o is the offset within the 2-thick band. The door fills h 0 and 1 in the inner column o
        // = 1, with bit 4096 on its upper block, while column o = 0 stays open at those heights. A
        // sign at h 2 on column o = 0 faces the opposite way. The floor is grey, and everything
        // else falls back to wall().
        int h = y - (80 - 71);
        if (y == 80 - 72) return KolkataCodes.C_GREY;
        if (h == 0 || h == 1) {
            return o == 1
                    ? KolkataCodes.val(KolkataCodes.f(
                            KolkataCodes.COPPER_DOOR, facing)
                            | (h == 1 ? 4096 : 0), 0)
                    : KolkataCodes.AIR;
        }
        if (h == 2 && o == 0) return KolkataCodes.sign(73,
                KolkataCodes.back(facing));
        return wall(i, j, px, y, z);
    }

    // --- rendering blocks ---

    /** The colour sector of a cell: a quadrant (0..3), or 4 for the centre. */
    private static int sector(int i, int j) {
        // Cells 9–16 on both axes form the centre (4). The rest split at 13: 0 for i and j under
        // 13, +1 east, +2 south. So (20, 5) → 1 and (9, 16) → 4.
        if (i >= 9 && i <= 16 && j >= 9 && j <= 16) {
            return 4; // the central sector
        }
        return (i < NX / 2 ? 0 : 1) + (j < NZ / 2 ? 0 : 2);
    }

    private static int wall(int i, int j, int px, int y, int z) {
        // h counts from feet level, y 9.
        int h = y - (80 - 71);
        if (h == 0 || h == 1) {
            // a hidden vent set into the wall
            var sv = spotAt(px, z);
            if (sv != null && sv[3] == 1) {
                return KolkataCodes.f(KolkataCodes.HIDE_VENT, sv[4])
                        | (h == 1 ? 4096 : 0);
            }
        }
        // Courses run from y 8 to 15: grey at 8–9, the sector band at 10, mixed bricks at 11–13,
        // capping at 14–15; above and below is rock. The hash fixes the cracked-brick pattern per
        // position.
        if (h >= -1 && h <= 6) { // courses start one below the floor
            double c = hash(px * 3 + y, z, 21);
            if (h <= 0) return KolkataCodes.C_GREY; // dado
            if (h == 1) { // low band: the sector's colour
                return c < 0.08
                        ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                        : BAND[sector(i, j)];
            }
            if (h <= 4) return c < 0.10 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                    : c < 0.16 ? KolkataCodes.C_GREY
                    : Math.floorMod(px + z, 5) == 0 ? KolkataCodes.C_WHITE
                    : KolkataCodes.C_LIGHT; // structure bands
            return c < 0.20 ? KolkataCodes.CRACKED_DEEPSLATE_BRICKS
                    : KolkataCodes.C_GREY; // capping course
        }
        return rock(px, y, z); // solid rock outside the wall courses
    }

    private static int rock(int px, int y, int z) {
        // About 6% tuff, fixed per position by the hash.
        return hash(px * 7 + y, z * 3 - y, 90) < 0.06
                ? KolkataCodes.TUFF : KolkataCodes.DEEPSLATE;
    }

    private static int floorCode(int px, int z, int roomK) {
        // roomK -1, used for corridors, the link and cross-room gaps, falls to the last branch.
        double w = hash(px, z, 20);
        int kind = roomK < 0 ? -1 : ROOMS[roomK][4];
        if (kind == R_OFFICE || kind == R_CANTEEN) {
            return w < 0.08 ? KolkataCodes.C_GREY
                    : (((px + z) & 1) == 0 ? KolkataCodes.C_LIGHT
                    : KolkataCodes.CALCITE);
        }
        if (kind == R_LOADER || kind == R_CANISTER) {
            return w < 0.10 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                    : Math.floorMod(px, 3) == 0 ? KolkataCodes.POLISHED_DEEPSLATE
                    : KolkataCodes.IRON_BLOCK;
        }
        return w < 0.12 ? KolkataCodes.CRACKED_DEEPSLATE_TILES
                : (((px + z) & 1) == 0 ? KolkataCodes.DEEPSLATE_TILES
                : KolkataCodes.POLISHED_DEEPSLATE);
    }

    // indices into a HAZARDS entry
    private static final int I_HAZ_KIND = 0,
            I_HAZ_X = 3, I_HAZ_Z = 5, I_HAZ_SIDE = 6;

    // =========================================================
    //  THE CELL INTERIOR
    // =========================================================

    private static int inside(int loaded, long knocked, int i, int j, int lx, int lz,
            int px, int y, int z) {
        // lx and lz are local offsets 0–3. h counts from feet level y 9, so between floor and
        // ceiling it runs from 0 to top − 10.
        int k = ROOM[i][j];
        int kind = k < 0 ? -1 : ROOMS[k][4];
        int top = k >= 0 ? ROOM_CEIL : CEIL;
        int feat = FEAT[i][j];
        int h = y - (80 - 71);
        var spot = spotAt(px, z);
        // The breach hole is the central 2×2 of a breach cell.
        boolean breachHole = feat == X_BREACH && (lx == 1 || lx == 2)
                && (lz == 1 || lz == 2);

        // below the floor: the pit under a grate, the sump under a shock cell
        if (y < 80 - 72) {
            if (spot != null && spot[3] == 0) {
                return y == 80 - 75
                        ? KolkataCodes.C_GREY
                        : y >= 80 - 74 ? KolkataCodes.AIR : rock(px, y, z);
            }
            if (feat == X_SHOCK && y == 80 - 73) {
                return KolkataCodes.POLISHED_DEEPSLATE;
            }
            return rock(px, y, z);
        }
        if (y == 80 - 72) {
            // a grate spot overrides everything underfoot
            if (spot != null && spot[3] == 0) {
                return KolkataCodes.f(KolkataCodes.HIDE_GRATE, spot[4]);
            }
            // A shock cell floods its whole floor with water except the strip along its panel's
            // wall.
            if (feat == X_SHOCK && !ctrlStrip(i, j, lx, lz)) {
                return KolkataCodes.WATER; // the flood
            }
            // hazard stripes along the panel's wall
            if ((feat == X_SHOCK || feat == X_STEAM)
                    && (lx == 0 || lx == 3 || lz == 0 || lz == 3)
                    && ctrlStrip(i, j, lx, lz)) {
                // Strip tiles alternate yellow and black by the parity of px + z.
                return Math.floorMod(px + z, 2) == 0 ? KolkataCodes.C_YELLOW
                        : KolkataCodes.C_BLACK;
            }
            if (breachHole) return KolkataCodes.COBBLED_DEEPSLATE; // the rubble
            return floorCode(px, z, k);
        }
        // Above the ceiling only the breach hole continues, as air up to y 18 and a deepslate cap
        // at SHAFT_TOP.
        if (y > top) {
            if (breachHole && y <= SHAFT_TOP) {
                // the breach shaft up through the ceiling
                return y == SHAFT_TOP
                        ? KolkataCodes.DEEPSLATE : KolkataCodes.AIR;
            }
            return rock(px, y, z);
        }
        // The ceiling of a breach cell is open over the hole, and about half its edge blocks are
        // cracked.
        if (y == top) {
            if (breachHole) {
                return KolkataCodes.AIR;
            }
            if (feat == X_BREACH && (lx == 0 || lx == 3 || lz == 0 || lz == 3)
                    && hash(px, z, 31) < 0.50) {
                return KolkataCodes.CRACKED_DEEPSLATE_TILES;
            }
            return hash(px, z, 32) < 0.06 ? KolkataCodes.OX_COPPER_GRATE
                    : KolkataCodes.C_GREY;
        }

        // hidden lockers and cabinets, two blocks tall
        if (spot != null && spot[3] != 0 && h <= 1) {
            // Type 2 becomes a locker, anything else here a cabinet. Vents are stored on wall
            // columns, so they are not met in the interior. Bit 4096 marks the upper block.
            int base = spot[3] == 2 ? KolkataCodes.HIDE_LOCKER
                    : KolkataCodes.HIDE_CABINET;
            return KolkataCodes.f(base, spot[4]) | (h == 1 ? 4096 : 0);
        }

        // the loaders
        for (int n = 0; n < LOADERS.size(); n++) {
            // The checks from here on run in order and the first match wins. Bit n of loaded marks
            // loader n, in LOADERS order, as fed; loaderCell returns NONE away from that loader.
            int[] l = LOADERS.get(n);
            int code = loaderCell(l, ((loaded >> n) & 1) != 0, px, y, z);
            if (code != KolkataCodes.NONE) return code;
        }
        // the racks
        for (int[] rack : RACKS) {
            // A rack is a prop at feet level with a lamp one block under the ceiling.
            if (px == rack[0] && z == rack[1]) {
                if (h == 0) return KolkataCodes.prop(
                        27, 0);
                if (h == top - (80 - 71) - 1) {
                    return KolkataCodes.lamp(0, 0); // the light above it
                }
            }
        }
        // the hazard panels
        for (var f : HAZARDS) {
            // The panel column holds air at feet, a breaker at h 1, a sign at h 2 (65 for shock,
            // 73 for steam) and a prop at h 3, all with the entry's facing.
            if (px == f[I_HAZ_X] && z == f[I_HAZ_Z]) {
                if (h == 1) return KolkataCodes.f(KolkataCodes.BREAKER,
                        f[I_HAZ_SIDE]);
                if (h == 2) return KolkataCodes.sign(f[I_HAZ_KIND] == X_SHOCK
                        ? 65
                        : 73, f[I_HAZ_SIDE]);
                if (h == 3) {
                    return KolkataCodes.prop(65,
                            f[I_HAZ_SIDE]);
                }
                if (h == 0) return KolkataCodes.AIR;
            }
        }
        // dressing of shock and steam cells
        if (feat == X_SHOCK || feat == X_STEAM) {
            // Shock cells put a prop at feet level in each corner off the strip, facing inward:
            // east at lx 0, west at lx 3.
            if (feat == X_SHOCK && h == 0
                    && !ctrlStrip(i, j, lx, lz)
                    && (lx == 0 || lx == 3) && (lz == 0 || lz == 3)
                    && !lane(i, j, lx, lz)) {
                return KolkataCodes.prop(85,
                        lx == 0 ? 1 : 3);
            }
            // Steam cells hang lightning rods with bit 0x4000 one block under the ceiling along
            // columns 1–2. At h 3 they add a prop on x-edge spots in the middle band whose side is
            // closed, so those spots are not lanes.
            if (feat == X_STEAM && h == top - (80 - 71) - 1 && (lx == 1 || lx == 2)) {
                return KolkataCodes.f(KolkataCodes.LIGHTNING_ROD, 1)
                        | 0x4000;
            }
            if (feat == X_STEAM && h == 3 && (lx == 0 || lx == 3)
                    && (lz == 1 || lz == 2) && !lane(i, j, lx, lz)) {
                return KolkataCodes.prop(80, lx == 0 ? 1 : 3);
            }
        }
        // dressing of breach cells, clear of the hole
        if (feat == X_BREACH && h == 0 && (lx == 0 && lz == 0 || lx == 3 && lz == 3)
                && !lane(i, j, lx, lz)) {
            // Breach cells get props at feet in the north-west and south-east corners, and at the
            // two north corners one block below the ceiling.
            return KolkataCodes.prop(79,
                    (int) (hash(px, z, 33) * 4));
        }
        if (feat == X_BREACH && h == top - (80 - 71) - 1 && (lx == 0 || lx == 3)
                && lz == 0 && !lane(i, j, lx, lz)) {
            return KolkataCodes.prop(61, lx == 0 ? 1 : 3);
        }

        // knockable clutter, upright or toppled
        for (int n = 0; n < CLUTTER.size(); n++) {
            // Bit n of knocked selects the toppled form of clutter entry n.
            int[] c = CLUTTER.get(n);
            if (px == c[0] && z == c[1] && h == 0) {
                return KolkataCodes.prop(
                        ((knocked >> n) & 1L) != 0L ? c[3] : c[2], c[4]);
            }
        }
        // the ceiling lamp
        if (h == top - (80 - 71) - 1 && lx == 1 && lz == 1 && !breachHole) {
            // One lamp per cell, one block under the ceiling at local (1, 1); breach cells get
            // none because that spot is in the hole. The hash picks the mode by cell kind: a
            // corridor hash of 0.15 gives mode 1.
            double l = hash(px, z, 34);
            int mode;
            if (kind == R_LOADER || kind == R_CANISTER) mode = l < 0.5 ? 3
                    : l < 0.8 ? 1 : 4;
            else if (k >= 0) mode = l < 0.25 ? 3 : l < 0.45 ? 1
                    : l < 0.55 ? 4 : 2;
            else mode = l < 0.10 ? 3 : l < 0.20 ? 1 : l < 0.27 ? 4
                        : l < 0.32 ? 6 : 2;
            return KolkataCodes.lamp(mode, 0);
        }
        // corner props in rooms
        if (k >= 0 && !lane(i, j, lx, lz) && (lx == 0 || lx == 3)
                && (lz == 0 || lz == 3)) {
            // Room corners only. A per-position hash picks each kind's props; kinds and values
            // with no match fall through to the floor scatter.
            double d = hash(px, z, 35);
            int fc = lx == 0 ? 1 : 3; // inward
            switch (kind) {
                case R_LOADER, R_CANISTER -> {
                    if (h == 0 && d < 0.40) return KolkataCodes.prop(
                            40, fc);
                    if (h == 0 && d < 0.60) return KolkataCodes.prop(
                            10, (int) (d * 8) & 3);
                }
                case R_OFFICE -> {
                    if (h == 0 && d < 0.50) return KolkataCodes.prop(
                            d < 0.25 ? 81 : 46,
                            fc);
                }
                case R_SERVERS -> {
                    if (h == 0) return KolkataCodes.prop(
                            d < 0.85 ? 47 : 48, fc);
                    if (h == 1 && d < 0.85) return KolkataCodes.ghost(16);
                }
                case R_PUMPS -> {
                    // Pump gallery corners stack iron, grate and weathered copper over h 0–2 at
                    // about half the corners.
                    if (h <= 2 && d < 0.50) return h == 0 ? KolkataCodes.IRON_BLOCK
                            : h == 1 ? KolkataCodes.OX_COPPER_GRATE
                            : KolkataCodes.WEATHERED_COPPER;
                }
                case R_STORE -> {
                    if (h == 0) return d < 0.50 ? KolkataCodes.prop(10,
                                    (int) (d * 8) & 3)
                            : KolkataCodes.BARREL;
                    if (h == 1 && d < 0.30) return KolkataCodes.BARREL;
                }
                case R_CANTEEN -> {
                    if (h == 0 && d < 0.60) return KolkataCodes.prop(
                            d < 0.30 ? 27 : 26, fc);
                }
                default -> { }
            }
        }
        // loose scatter on the floor
        if (h == 0 && !lane(i, j, lx, lz)) {
            // Off the lanes, prop 50 appears below 0.04 anywhere, and prop 67 between 0.04 and
            // 0.06 only in corridors. Their facings come from separate hashes.
            double d = hash(px, z, 36);
            if (d < 0.04) {
                return KolkataCodes.prop(50,
                        (int) (hash(px, z, 37) * 4));
            }
            if (d < 0.06 && k < 0) {
                return KolkataCodes.prop(67,
                        (int) (hash(px, z, 38) * 4));
            }
        }
        return KolkataCodes.AIR;
    }

    /** Whether a local spot lies on the strip along the panel's wall. */
    private static boolean ctrlStrip(int i, int j, int lx, int lz) {
        // Returns the interior row or column along FEAT_SIDE: side 0 → lz 0, 2 → lz 3, 1 → lx 3, 3
        // → lx 0.
        int s = FEAT_SIDE[i][j];
        return s == 0 && lz == 0 || s == 2 && lz == 3
                || s == 1 && lx == 3 || s == 3 && lx == 0;
    }

    /**
     * Only the loader's row z and the three columns around its middle match. The middle column has
     * iron at h 0, a prop at h 1 only when fed, a prop at 2, froglight when fed or shroomlight
     * otherwise at 3, a sign at 4, and rods above. The side columns stack iron, grate, iron and a
     * sign, then rods.
     */
    private static int loaderCell(int[] l, boolean full, int px, int y, int z) {
        int fc = l[3]; // the loader faces into the room
        if (z != l[2] || Math.abs(px - l[0]) > 1) return KolkataCodes.NONE;
        int h = y - (80 - 71), side = px - l[0];
        if (side == 0) { // the middle column
            return switch (h) {
                case 0 -> KolkataCodes.IRON_BLOCK;
                case 1 -> full ? KolkataCodes.prop(40, fc)
                        : KolkataCodes.AIR;
                case 2 -> KolkataCodes.prop(84, fc);
                case 3 -> full ? KolkataCodes.VERDANT_FROGLIGHT
                        : KolkataCodes.SHROOMLIGHT;
                case 4 -> KolkataCodes.sign(65, fc);
                default -> KolkataCodes.LIGHTNING_ROD;
            };
        }
        // the side columns
        return switch (h) {
            case 0, 2 -> KolkataCodes.IRON_BLOCK;
            case 1 -> KolkataCodes.OX_COPPER_GRATE;
            case 3 -> KolkataCodes.sign(73, fc);
            default -> KolkataCodes.LIGHTNING_ROD;
        };
    }

    /** The main valve housing's block for a state (MAIN_*), or NONE. */
    public static int mainCell(int state, int px, int y, int z) {
        // HuntPlan.VALVE gives the valve's x and z. The housing covers x from vx − 2 to vx, z
        // within 2 of vz, and y 8 to 14.
        int vx = HuntPlan.VALVE[0], vz = HuntPlan.VALVE[2];
        int h = y - (80 - 71), side = z - vz;
        if (Math.abs(side) > 2 || px < MAIN_BOX[0] || px > MAIN_BOX[3]
                || y < MAIN_BOX[1] || y > MAIN_BOX[4]) {
            return KolkataCodes.NONE;
        }
        // the striped deck in front of the valve
        if (h == -1) {
            // At y 8 only the two columns west of the valve get the striped deck; the valve column
            // returns NONE there.
            return px >= vx ? KolkataCodes.NONE
                    : (((px + z) & 1) == 0 ? KolkataCodes.C_YELLOW
                    : KolkataCodes.C_BLACK);
        }
        if (px == vx) { // the valve column, its opening on z = vz
            // On the valve's column, z ± 2 hold two signs at h 2 and 3, z ± 1 are the side
            // columns, and the middle z is the valve itself.
            if (Math.abs(side) == 2) {
                return h == 2 ? KolkataCodes.sign(65, 3)
                        : h == 3 ? KolkataCodes.sign(66, 3)
                        : KolkataCodes.NONE;
            }
            if (side == 0) {
                return switch (h) {
                    case 0 -> KolkataCodes.IRON_BLOCK;
                    // h 1 shows a prop when fed, an iron trapdoor with bit 0x2000 when locked, and
                    // air when open. h 3 shows froglight when fed, shroomlight when open, and a
                    // prop when locked.
                    case 1 -> state == MAIN_FED ? KolkataCodes.prop(
                                    40, 3)
                            : state == MAIN_LOCKED
                                    ? KolkataCodes.f(KolkataCodes.IRON_TRAPDOOR,
                                    1) | 0x2000 : KolkataCodes.AIR;
                    case 2 -> KolkataCodes.prop(84, 3);
                    case 3 -> state == MAIN_FED ? KolkataCodes.VERDANT_FROGLIGHT
                            : state == MAIN_OPEN ? KolkataCodes.SHROOMLIGHT
                            : KolkataCodes.prop(65, 3);
                    case 4 -> KolkataCodes.sign(65, 3);
                    default -> KolkataCodes.LIGHTNING_ROD;
                };
            }
            return switch (h) {
                case 0 -> KolkataCodes.IRON_BLOCK;
                // The side columns show chains at h 1 while locked and grate otherwise.
                case 1 -> state == MAIN_LOCKED ? KolkataCodes.CHAIN
                        : KolkataCodes.OX_COPPER_GRATE;
                case 2 -> KolkataCodes.IRON_BLOCK;
                case 3 -> KolkataCodes.sign(73, 3);
                default -> KolkataCodes.LIGHTNING_ROD;
            };
        }
        // Columns west of the valve above the deck place nothing.
        return KolkataCodes.NONE;
    }

    // --- position hash in [0, 1) ---

    static double hash(long a, long b, long salt) {
        // Mixes both coordinates and the salt with odd multipliers, then runs three xor-shift and
        // multiply rounds. Keeping the top 53 bits and scaling by 2^-53 gives a double in [0, 1).
        // Equal inputs always give the same value, and different salts give unrelated patterns at
        // the same position.
        long h = a * -7046029254386353131L ^ b * -4417276706812531889L
                ^ (salt + 4935476L) * 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** The standing point in front of a hidden spot: [x, z]. */
    public static double[] spotFront(int[] s) {
        // Steps from the block centre along the spot's facing via KolkataCodes.dx/dz: 1.0 block
        // for a grate, 1.7 for the other types.
        double d = s[3] == 0 ? 1.0 : 1.7;
        return new double[]{s[0] + 0.5 + KolkataCodes.dx(s[4]) * d,
                s[2] + 0.5 + KolkataCodes.dz(s[4]) * d};
    }

}
