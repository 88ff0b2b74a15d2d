package com.melmelix.flashback.hellfire.story.ch6;

/**
 * Chapter 6: the city blocks, in full 3-D.
 *
 * <p>A grid of avenues (running along z) and roads (running along x). The
 * lots inside each block are derived from the grid, not stored.
 *
 * <ul>
 *   <li>{@link #at} streets, sidewalks, kerbs, the promenade and the south bank</li>
 *   <li>{@link #lot} the derived lot geometry</li>
 *   <li>{@link #building} the shared 3-D walls and roof of every lot</li>
 * </ul>
 *
 * <p>The depot, the station and the tower keep their hand-built routines.
 */
public final class Ch6Plan {

    private Ch6Plan() {}

    // ---- ids -------------------------------------------------------------
    public static final int FLOOR = 63;
    public static final int[] CENTRE = {640, 0};
    public static final int[] REACH = {300, 300};
    public static final int MIN_Y = 55, MAX_Y = 236;

    static final int NONE = -1, AIR = 0;
    /** The liquid fill. */
    public static final int WATER = 300;
    public static final int BARS_X = 301;
    public static final int BARS_Z = 302;
    /** The channel floor. */
    public static final int MUD = 303;
    /** Drain grate, flush in the street. */
    public static final int GRATE = 304;
    public static final int BRICK_MOSS = 305;
    public static final int LAMP_BLUE = 306;
    /** The ring and marking on the tower's roof deck. */
    public static final int HELI_Y = 307;
    public static final int SOOT = 308;
    static final int HALF = 7;

    // ---- the grid: avenues (x) and roads (z) ------------------------------
    static final int[] AVE = {-200, -100, 0, 100, 200};
    static final int[] ROADS = {-120, 0, 120};
    /** How far out in x the roads run. */
    static final int EDGE = 292;

    public static boolean in(int ax, int az) {
        return Math.abs(ax - CENTRE[0]) <= REACH[0]
                && Math.abs(az - CENTRE[1]) <= REACH[1];
    }

    // ---- street / block / sidewalk / kerb / crossing ---------------------
    public static int at(int x, int y, int z) {
        // Anything outside the vertical range is left to other code by returning NONE.
        if (y < MIN_Y || y > MAX_Y) return NONE;
        // A 2-block margin inside REACH is left empty except for the river bed, which runs on to
        // the full reach.
        if (Math.abs(x) > REACH[0] - 2 || Math.abs(z) > REACH[1] - 2) {
            // Past the edge only the river bed keeps running.
            if (z >= RIVER_Z0 - 1 && z <= RIVER_Z1 + 1 && y <= FLOOR && Math.abs(x) <= REACH[0])
                return 4;
            return NONE;
        }

        // Everything from one row north of the river southward, at every height, is handled by
        // south.
        if (z >= RIVER_Z0 - 1) return south(x, y, z);
        // Below street level the ground is solid, with a distinct top layer one under the floor.
        if (y < FLOOR) return y == FLOOR - 1 ? 73 : 4;

        int a = aveOff(x), r = roadOff(z);
        // Avenues stop two short of the river so the promenade is not cut across except by the
        // bridge.
        boolean onAve = Math.abs(a) <= HALF && z <= RIVER_Z0 - 2;
        boolean onRoad = Math.abs(r) <= HALF && Math.abs(x) <= EDGE;
        if (onAve && z < -EDGE) onAve = false;
        // Within a street's half-width the street wins; only blocks off both are promenade, a
        // venue or a lot.
        if (!onAve && !onRoad) {
            // Past z 127 lies the strip between the last road and the river, given over to the
            // promenade.
            if (z > 127) return promenade(x, y, z);
            int s = special(x, y, z);
            // Integer.MIN_VALUE means no venue claims the point; it is never a real block id.
            if (s != Integer.MIN_VALUE) return s;
            return building(x, y, z);
        }

        return street(x, y, z, a, r, onAve, onRoad);
    }

    /**
     * Returns the signed offset to the nearest avenue; the starting 9999 only has to exceed any
     * reachable distance.
     */
    static int aveOff(int x) { int best = 9999; for (int a : AVE) if (Math.abs(x - a) < Math.abs(best)) best = x - a; return best; }
    static int roadOff(int z) { int best = 9999; for (int c : ROADS) if (Math.abs(z - c) < Math.abs(best)) best = z - c; return best; }

    static int hash(int x, int z) {
        // Mixing and folding spreads neighbouring coordinates into unrelated bits, so low-bit
        // masks below act as independent rolls.
        int h = x * 73856093 ^ z * 19349663; h ^= h >>> 13; h *= 0x5bd1e995; return h ^ (h >>> 15);
    }

    private static int street(int x, int y, int z, int ax, int cz, boolean onAve, boolean onRoad) {
        boolean junction = onAve && onRoad;
        int off = onAve ? ax : cz;          // distance from the street centreline
        int along = onAve ? z : x;          // position along the street
        int a = Math.abs(off);
        if (y == FLOOR) {
            // Sidewalk (6), kerb (7); junctions become crossings.
            if (a >= 6 && !junction) return a == 6 ? 266 : 79;
            if (junction) {
                // The outer frame of the crossing is striped across the street's direction.
                int o2 = onAve ? cz : ax;
                // The stripes alternate every other block along the crossing frame.
                if (Math.abs(o2) >= 6 && Math.abs(o2) <= 7 || a >= 6 && a <= 7)
                    return (Math.floorMod(onAve ? x : z, 2) == 0) ? 267 : 77;
                return (ax == 2 && cz == -2) ? GRATE : 77;
            }
            if (a == 0) return 78;                                   // centre line
            if (a == 3 && Math.floorMod(along, 6) < 3) return 245;   // lane marking
            int h = hash(x * 3 + 1, z * 5 + 2); int r6 = h & 127;
            // A drain every 128, soot every 32.
            return r6 == 3 ? GRATE : (h & 31) == 7 ? SOOT : 77;
        }

        // Junctions are kept clear above the floor so no furniture blocks a crossing.
        if (junction) return AIR;
        // Street furniture reaches no higher than 9 above the floor.
        int iy = y - FLOOR; if (iy > 9) return AIR;

        // Stretches kept free of street furniture.
        boolean clear = (onRoad && cz < 0 && z < 0 && Math.abs(z) < 9 && x >= 44 && x <= 56)
                || (onRoad && cz < 0 && z < 0 && Math.abs(z) < 9 && x >= -58 && x <= -42)
                || (onAve && ax < 0 && Math.abs(x) < 9 && z >= -89 && z <= -73)
                || (onRoad && cz > 0 && Math.abs(z) < 9 && Math.abs(x - STN_DOOR_X) <= 6)
                || (onRoad && cz < 0 && Math.abs(z) < 9 && x >= TWR[0] + 8 && x <= TWR[1] - 8)
                || (onAve && Math.abs(x - BRIDGE_X) <= 7 && z > RIVER_Z0 - 32);
        if (clear) return AIR;

        // Kerb posts and trees, phased every 18 blocks and mirrored across the street.
        int ph = Math.floorMod(along + (off > 0 ? 9 : 0), 18);
        if (a == 7 && ph == 0) {
            if (iy <= 7) return 80;
            return iy == 8 ? 82 : AIR;
        }
        if (a == 6 && ph == 0 && iy == 8) return 81;
        // A tree mid-way between posts, unless the hash skips it.
        if (a == 7 && ph == 9 && (hash(along, off) & 3) != 0) {
            if (iy <= 3) return 233;                               // trunk
            return iy <= 5 ? 234 : AIR;                            // crown
        }
        if (((a == 6 && ph == 9 && (iy == 4 || iy == 5))
                || (a == 7 && Math.abs(ph - 9) == 1 && iy == 4))
                && ((hash(along - (ph - 9), off + (a == 6 ? Integer.signum(off) : 0)) & 3) != 0)) return 234;
        if (a == 7 && iy == 1 && ph == 5 && (hash(along, off * 3) & 7) == 1) return 252;

        // Sidewalk stalls: some 6-block slots get a coloured awning row.
        if (a == 5 && iy <= 2) {
            int slot = Math.floorDiv(along, 6);
            // The hash seed includes which street and which side, so stalls on facing sidewalks
            // differ.
            int h = hash(slot * 5 + (off > 0 ? 1 : 0), (onAve ? 131 + ax : 137 + cz));
            int u4 = Math.floorMod(along, 6);
            if ((h & 3) == 1 && u4 >= 1 && u4 <= 4) {
                int colour = (h >>> 4) & 7;
                return iy == 1 ? 110 + colour
                    : (u4 == 2 || u4 == 3) ? 84
                    : AIR;
            }
        }
        return AIR;
    }

    /** Riverside promenade: paving, railings, posts, trees and flower beds. */
    private static int promenade(int x, int y, int z) {
        int iy = y - FLOOR;
        if (iy == 0) return ((x + z) & 3) == 0 ? 76 : 75;
        if (Math.abs(x - BRIDGE_X) <= 9) return AIR;     // the bridge approach stays open
        if (z == 150) {
            if (iy == 1) return Math.floorMod(x, 12) == 0 ? 264 : 276;
            if (Math.floorMod(x, 24) == 0) return iy <= 4 ? 80 : iy == 5 ? 82 : AIR;
            return AIR;
        }
        if (z == 138 && iy == 1 && Math.floorMod(x, 16) >= 6 && Math.floorMod(x, 16) <= 8)
            return 265;
        if (z == 134 && Math.floorMod(x, 16) == 0)
            return iy <= 3 ? 233 : iy <= 5 ? 234 : AIR;
        if (Math.abs(z - 134) <= 1
                && Math.abs(Math.floorMod(x + 1, 16) - 1) <= 1
                && (iy == 4 || iy == 5)
                && !(z == 134 && Math.floorMod(x, 16) == 0))
            return 234;
        return AIR;
    }

    // ---- the river and the bascule bridge --------------------------------
    public static final int RIVER_Z0 = 152;
    public static final int RIVER_Z1 = 258;
    public static final int WATER_Y = 60;
    public static final int BRIDGE_X = 100;          // the bridge's axis
    public static final int LEAF_A0 = 176;           // the north leaf
    public static final int LEAF_A1 = 199;
    public static final int LEAF_B0 = 211;           // the south leaf
    public static final int LEAF_B1 = 234;
    public static final int LEAF_RISE = 9;           // height the leaves lift by

    /** Deck height above the floor: 0 on the fixed spans, up to 9 on the raised leaves, -1 in the gap. */
    public static double deck(int z) {
        if (z >= LEAF_A0 && z <= LEAF_A1)
            return (z - LEAF_A0 + 1) * LEAF_RISE / 24.0;
        if (z >= LEAF_B0 && z <= LEAF_B1)
            return (LEAF_B1 - z + 1) * LEAF_RISE / 24.0;
        if (z > LEAF_A1 && z < LEAF_B0) return -1; // the open gap between leaves
        return 0;                                  // the fixed spans
    }

    private static int south(int x, int y, int z) {
        // The bridge is checked first so it overrides the water below it.
        int bx = x - BRIDGE_X;
        int iy = y - FLOOR;
        boolean occPost = Math.abs(bx) <= 8 && z <= RIVER_Z1 + 1;
        // The bridge is tried before water and piers so its deck and towers override them; NONE
        // falls through.
        if (occPost && y >= FLOOR - 2) {
            int b = bridge(bx, iy, z);
            if (b != NONE) return b;
        }
        // This covers the channel and everything south of the bank row RIVER_Z1+1; that row itself
        // falls to the last lines.
        if (z > RIVER_Z0 - 1 && (z < RIVER_Z1 + 1 || z > RIVER_Z1 + 1)) {
            if (z <= RIVER_Z1) {
                if (y <= FLOOR - 7) return y == FLOOR - 7 ? MUD : 4;
                // The bridge piers stand in the channel.
                boolean pier = Math.abs(bx) <= 8 && Math.abs(bx) >= 6
                    && (Math.abs(z - RIVER_Z0 - 21) <= 2 || Math.abs(z - BRIDGE_X - 137) <= 2);
                if (pier && y <= FLOOR - 1) return 37;
                if (y <= WATER_Y) return WATER;
                return y <= FLOOR + 40 ? AIR : NONE;
            }
            if (y < FLOOR) return y == FLOOR - 1 ? 73 : 4;
            // South bank: the road off the bridge, a strip of paving, then a row of buildings.
            if (Math.abs(bx) <= 7) {
                if (iy == 0) return Math.abs(bx) >= 6 ? 79 : bx == 0 ? 78 : 77;
                return AIR;
            }
            // Paving fills the first 112 rows south of the channel edge before the building row
            // begins.
            if (z <= RIVER_Z0 + 112) return iy == 0 ? 75 : AIR;

            int u = Math.floorMod(x, 40);
            // Each 40-wide frontage has its own height of 7..10.
            int top = 7 + (hash(Math.floorDiv(x, 40), 77) & 3);
            if (u < 2 || iy > top + 1) return iy == 0 ? 75 : AIR;
            if (iy == 0) return 204;
            boolean wall = u == 2 || u == 39 || z == RIVER_Z0 + 113 || z >= RIVER_Z1 + 39;
            if (iy == top + 1) return 85;
            if (!wall) return AIR;
            if (iy >= 3 && iy <= 4 && Math.floorMod(x + z, 5) == 2)
                return (hash(x, z) & 3) == 0 ? 88 : 86;
            return (hash(x, y * 7 + z) & 15) == 0 ? 271 : 153;
        }
        if (y <= FLOOR) return y == FLOOR ? 266 : 37;
        return AIR;
    }

    /** One block of the bridge over the channel, or NONE. */
    private static int bridge(int bx, int iy, int z) {
        int a = Math.abs(bx);
        if (z < RIVER_Z0 - 1 || z > RIVER_Z1 + 1) return NONE;
        double d = deck(z);
        // The two towers over the piers.
        boolean pier = Math.abs(z - RIVER_Z0 - 21) <= 1 || Math.abs(z - BRIDGE_X - 137) <= 1;
        if (pier && a == 8) return iy <= 14 ? 181 : iy == 15 ? 268 : NONE;
        if (pier && iy == 13 && a <= 7) return (z == RIVER_Z0 + 21 || z == BRIDGE_X + 137) ? 181 : NONE;
        if (pier && iy == 12 && a <= 7 && (z == RIVER_Z0 + 21 || z == BRIDGE_X + 137))
            return (a % 3 == 0) ? LAMP_BLUE : NONE; // lamps hung under the tower beam
        // In the gap between the leaves only the towers are drawn.
        if (d < 0) return NONE;
        int top = (int) Math.floor(d);                // deck surface
        // A fractional deck of .5 or more adds a slab on top, so the ramp steps in halves.
        boolean half = d - top >= 0.5;
        if (a <= 7) {
            if (iy == top) return d > 0
                ? (a == 0 ? 78 : a >= 6 ? 181 : 184)
                : (a >= 6 ? 79 : a == 0 ? 78 : 77);
            if (iy == top + 1 && half && d > 0) return 27;
            if (iy == top - 1 && (d > 0 || iy >= -1)) return 181;
            if (iy < top - 1 && d == 0 && iy >= -2) return (a % 4 == 0) ? 181 : NONE;
            return NONE;
        }
        // Outside the roadway: the edge beam, railing and posts.
        if (iy >= top - 1 && iy <= top) return 181;
        if (iy == top + 1 || (iy == top + 2 && Math.floorMod(z, 6) == 0))
            return iy == top + 1 ? 277 : (d == 0 ? 82 : NONE);
        return NONE;
    }

    // ---- the hand-built venues --------------------------------------------

    private static int special(int x, int y, int z) {
        if (x >= 24 && x <= 76 && z >= -84 && z <= -8)
            return DepotPlan.station(x, y, z);
        if (DepotPlan.inDepot(x, z)) return DepotPlan.depot(x, y, z);
        if (x >= -192 && x <= -108 && z >= 8 && z <= 60) return station(x, y, z);
        if (x >= 108 && x <= 192 && z >= -112 && z <= -8) return tower(x, y, z);
        return Integer.MIN_VALUE;
    }

    // ---- the yard ---------------------------------------------------------
    public static final int[] YARD = {34, 66, -72, -37};
    /** The alley from the yard out to the road. */
    public static final int ALLEY_X0 = 48, ALLEY_X1 = 52, ALLEY_Z1 = -8;
    public static final int YARD_WALL = 18;

    /** The yard's open area is the depot station's. */
    public static boolean yardOpen(int x, int z) {
        return DepotPlan.stationOpen(x, z);
    }

    static boolean oldYardOpen(int x, int z) {
        return x >= YARD[0] && x <= YARD[1] && z >= YARD[2] && z <= YARD[3]
                || (x >= ALLEY_X0 && x <= ALLEY_X1 && z > YARD[3] && z <= ALLEY_Z1);
    }

    public static final int[] STN = {-182, -138, 10, 44};
    /** The x of the station's front door. */
    public static final int STN_DOOR_X = -160;
    /** The cell block. */
    public static final int[] CELL = {-164, -156, 30, 42};
    public static final int BARS_ROW_Z = 29;   // the row of cell bars
    public static final int[] TWR = {128, 172, -84, -40};
    public static final int TOWER_H = 150;     // height of the tower's roof deck above the floor

    private static int station(int x, int y, int z) {
        int iy = y - FLOOR;
        int x0 = STN[0], x1 = STN[1], z0 = STN[2], z1 = STN[3];
        boolean inside = x > x0 && x < x1 && z > z0 && z < z1;
        boolean shell = x >= x0 && x <= x1 && z >= z0 && z <= z1;
        if (!shell) {
            // The grounds around the station.
            if (iy == 0) {
                if (z < z0) return Math.abs(x - STN_DOOR_X) <= 3 ? 261 : 75;
                boolean line = z >= 48 && z <= 54 && Math.floorMod(x, 5) == 0 && x >= -186 && x <= -114;
                return line ? 40 : 39;
            }
            if (z < z0) { // in front of the door: two lamp posts
                if (z == 9 && Math.abs(x - STN_DOOR_X) == 4)
                    return iy <= 3 ? 80 : iy == 4 ? LAMP_BLUE : AIR;
                return AIR;
            }
            // Fence around the back grounds, with a gap on the east side.
            boolean edge = z == 60 || x == -108 || x == -192;
            if (edge && iy <= 3 && !(x == -108 && z >= 49 && z <= 55))
                return iy == 3 ? 181 : (x == -108 || x == -192) ? BARS_Z : BARS_X;
            if (iy <= 6 && (x == -118 || x == -184) && z == 58)
                return iy <= 5 ? 80 : 83;
            return AIR;
        }
        int top = 11;                                  // wall top
        if (iy > top + 2) return AIR;
        // The floor under the cell block (z 29 on) is plain while the hall floor is chequered.
        if (iy == 0) return !inside ? 204
            : z >= 29 ? 204
            : ((x + z) & 1) == 0 ? 261 : 184;          // chequered hall floor
        if (iy > top) {
            if (!inside && iy == top + 1) return 184;
            if (x == x0 + 6 && z == z0 + 6) return 181;
            return AIR;
        }
        if (iy == top) return 85;
        if (!inside) return stationWall(x, iy, z, x0, x1, z0, z1);
        // Interior: the ceiling of the ground storey, then a mostly empty loft.
        if (iy == 6) return 221;
        if (iy > 6) return iy == 7 && (x + z) % 9 == 0 ? 231 : AIR;
        return stationInside(x, iy, z, x0, x1, z0, z1);
    }

    private static int stationWall(int x, int iy, int z, int x0, int x1, int z0, int z1) {
        boolean front = z == z0;
        int u = (front || z == z1) ? x : z;            // position along the wall
        if (front) {
            // The door opening, its frame and the sign band above it.
            if ((x == STN_DOOR_X || x == STN_DOOR_X + 1) && iy <= 3) return AIR;
            if ((x == STN_DOOR_X - 1 || x == STN_DOOR_X + 2) && iy <= 4
                || (x == STN_DOOR_X || x == STN_DOOR_X + 1) && iy == 4)
                return 181;
            if (iy == 5 && Math.abs(x - STN_DOOR_X) <= 7)
                return Math.floorMod(x - STN_DOOR_X, 2) == 0 ? 185 : 258;
            if (iy == 4 && Math.abs(x - STN_DOOR_X) <= 7)
                return 258;
        }
        boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
        if (corner || iy == 6 || iy == 10) return 261;  // corners and storey bands
        boolean cells = z >= 29;                       // the cell block at the back
        int m = Math.floorMod(u, 5);
        if (!cells && (m == 2 || m == 3) && ((iy >= 2 && iy <= 4) || (iy >= 7 && iy <= 9)))
            return (hash(u, iy / 5 + (front ? 0 : 9)) & 3) == 0 ? 86 : 89;
        if (cells && z == z1 && Math.floorMod(x - CELL[0], 12) == 4 && iy == 4)
            return BARS_X;                             // barred cell windows
        if (cells && iy >= 7 && iy <= 9 && (m == 2 || m == 3)) return 86;
        return (hash(x * 5 + iy, z * 3 + iy * 7) & 15) == 0 ? 271 : 153;
    }

    private static int stationInside(int x, int iy, int z, int x0, int x1, int z0, int z1) {
        // Ceiling lights.
        if (iy == 5) {
            boolean lamp = ((z == 17 || z == 26) && Math.floorMod(x - STN_DOOR_X, 8) == 0)
                || (z == 36 && Math.floorMod(x - (CELL[0] + CELL[1]) / 2, 12) == 0);
            return lamp ? (z == 36 ? 243 : 165) : AIR;
        }
        if (z >= 29) {
            // The cells: barred fronts, a bench at the back, walls between them.
            int rel = Math.floorMod(x - (CELL[0] - 2), 12);
            boolean cellRange = x >= CELL[0] - 14 && x <= CELL[1] + 14;
            if (!cellRange) return 153;
            if (rel <= 1 || rel == 11) return 153;     // walls between cells
            if (z == 29) return BARS_X;                // the bars
            if (z == z1 - 1 && iy == 1 && rel >= 3 && rel <= 8) return 265;
            if (rel == 10 && z == 31 && iy == 1) return 163;
            return AIR;
        }
        if (z == 23) {                                 // the partition wall between hall and cells
            boolean door = x >= -154 && x <= -153 && iy <= 3;
            if (door) return AIR;
            if (iy >= 2 && iy <= 3 && x >= STN_DOOR_X - 8 && x <= STN_DOOR_X + 2)
                return 168;                            // a window in the partition
            return 182;
        }
        if (z < 23) {                                  // the front hall
            if (Math.abs(x - STN_DOOR_X) > 11) {
                return Math.abs(x - STN_DOOR_X) == 12
                    ? (iy >= 2 && iy <= 3 && (z == 14 || z == 15 || z == 19 || z == 20) ? 86 : 182)
                    : (iy == 1 && (x + z) % 7 == 0 ? 213 : AIR);
            }
            // The front desk.
            if (z == 18 && x >= -168 && x <= -156) {
                if (iy == 1) return 58;
                if (iy == 2 && (x == -166 || x == -158)) return 241;
                return AIR;
            }
            if (z == 12 && iy == 1 && (x <= -165 || x >= -155)) return 265;
            if (z == 22 && iy >= 2 && iy <= 3 && x >= -167 && x <= -164)
                return 220;
            return AIR;
        }
        if (iy == 1 && x >= CELL[0] - 10 && x <= CELL[0] - 7 && z == 24)
            return 265;
        return Math.abs(x - STN_DOOR_X) > 20
            ? 182
            : AIR;
    }

    private static int tower(int x, int y, int z) {
        int iy = y - FLOOR;
        int x0 = TWR[0], x1 = TWR[1], z0 = TWR[2], z1 = TWR[3];
        boolean foot = x >= x0 && x <= x1 && z >= z0 && z <= z1;
        if (!foot) {
            // ---- the plaza around the tower ----
            if (z < z0 - 10) return backLot(x, y, z);  // the lot behind the tower
            if (iy == 0) return (Math.floorMod(x + z, 6) != 0 && Math.floorMod(x - z, 6) != 0) ? 75 : 76;
            boolean approach = Math.abs(x - (x0 + x1) / 2) <= 10 && z > z1;
            int px = Math.floorMod(x - 112, 12), pz = Math.floorMod(z + 30, 12);
            if (!approach && px <= 2 && pz <= 2 && (x < x0 - 3 || x > x1 + 3 || z > z1 + 5)
                && z > z0 - 8) {
                // Planters on a 12-block grid, clear of the tower and its approach.
                if (iy == 1) return px == 1 && pz == 1 ? 106 : 261;
                if (iy == 2 && px == 1 && pz == 1) return 263;
                return AIR;
            }
            // Lamp posts at the four plaza corners.
            if (iy <= 6 && (x == x0 - 6 || x == x1 + 6) && (z == z1 + 8 || z == z0 + 10))
                return iy <= 5 ? 80 : 83;
            return AIR;
        }
        // d is the distance in from the nearest face; the walls are the two outermost rings.
        int dx = Math.min(x - x0, x1 - x), dz = Math.min(z - z0, z1 - z);
        int d = Math.min(dx, dz);
        boolean corner = dx == 0 && dz == 0;
        if (iy > TOWER_H) return roof(x, iy - TOWER_H, z, x0, x1, z0, z1, d);
        if (iy == TOWER_H) {                           // roof deck with a helipad
            int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
            // The ring covers radii 8.5 up to 9.5 from the deck centre.
            double r = Math.hypot(x - cx, z - cz);
            if (r >= 8.5 && r < 9.5) return HELI_Y;    // the ring
            boolean hh = (Math.abs(x - cx) == 3 && Math.abs(z - cz) <= 4) || (z == cz && Math.abs(x - cx) <= 3);
            if (hh) return HELI_Y;                     // the H
            if (d == 0) return 181;                    // parapet
            return (d == 2 && (x + z) % 4 == 0) ? 186 : 85;
        }
        if (d >= 2) return iy == 0 ? 204 : AIR;        // hollow inside
        if (iy == 0) return 204;
        if (d == 1) return 260;                        // inner wall layer
        int u = dx == 0 ? z - z0 : x - x0;             // position along a wall
        if (corner) return 186;
        if (u == 1 || u == x1 - x0 - 1) return 181;    // edge columns
        // The two-storey base.
        if (iy <= 6) {
            if (iy == 6) return 181;
            return Math.floorMod(u, 6) == 1 ? 181 : (iy == 1 ? 184 : 185);
        }
        // Above the base: 4-high floors with a band, columns every 6, windows between.
        int fy = Math.floorMod(iy - 7, 4);
        if (fy == 0) return 261;
        if (Math.floorMod(u, 6) == 1) return 181;
        int floor = (iy - 7) / 4;
        // The hash changes every two columns and per floor, so window lighting comes in pairs.
        int h = hash(u / 2 * 31 + floor * 7, (dx == 0 ? 3 : 5) + (x < (x0 + x1) / 2 ? 0 : 11) + floor);
        boolean lit = (h & 15) < 3;
        return lit ? ((h & 16) == 0 ? 185 : 88) : glass(floor);
    }

    /** The window glass for a floor, repeating every 9 floors. */
    public static int glass(int floor) {
        // Bands of 5, 3 and 1 floors use different glass.
        int b = floor % 9;
        return b < 5 ? 255 : b < 8 ? 256 : 254;
    }

    private static int roof(int x, int ry, int z, int x0, int x1, int z0, int z1, int d) {
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        int ax = Math.abs(x - cx), az = Math.abs(z - cz);
        // A roof box in one corner quadrant ring, with a mast and a lamp.
        if (ax >= 14 && ax <= 18 && az >= 14 && az <= 18) {
            if (ry <= 3) {
                boolean rim = ax == 14 || ax == 18 || az == 14 || az == 18;
                return ry == 3 ? 184 : (rim ? 262 : 184);
            }
            if (x == cx + 16 && z == cz - 16) return ry <= 20 ? 181 : ry == 21 ? 268 : AIR;
            if (ry == 4 && ax == 16 && az == 16) return 198;
            return AIR;
        }
        // Posts sit on the inner wall ring where a centre axis crosses it, away from the middle.
        if (ry <= 2 && d == 1 && (ax == 8 || az == 8) && Math.max(ax, az) > 10)
            return ry == 2 ? 83 : 80;
        return AIR;
    }

    /** The lot behind the tower (x 112..188, z -110..-98): an open frame with
     *  floor bands every 4 and lanterns along its middle line. */
    private static int backLot(int x, int y, int z) {
        int iy = y - FLOOR;
        if (x >= 112 && x <= 188 && z >= -110 && z <= -98) {
            if (iy == 0) return 204;
            if (iy > 13) return AIR;
            boolean edge = x == 112 || x == 188 || z == -110 || z == -98;
            if (iy % 4 == 1 && iy > 1) return 205;     // floor bands
            if (edge)
                return iy % 4 == 2 ? 261
                    : ((x + z) % 8 == 0 ? 261 : AIR);
            return (iy % 4 == 0 && x % 12 == 0 && z == -104) ? 165 : AIR;
        }
        return iy == 0 ? 75 : AIR;
    }

    // ---- the lot plotter ---------------------------------------------------
    //
    // Each block between the streets is split into lots of varying width, some
    // with a one-block gap between them. Deep blocks are split in two by a
    // 3-wide path. Each lot gets a height and one of several facade styles from
    // a hash, so a long street front reads as several buildings.
    record Lot(int x0, int x1, int z0, int z1, int floors, int style, int seed) {}

    /** The first coordinate past the street edges below v, or min. */
    private static int lo(int[] lines, int v, int min) { int b = min; for (int l : lines) if (l + HALF < v && l + HALF + 1 > b) b = l + HALF + 1; return b; }
    /** The last coordinate before the street edges above v, or max. */
    private static int hi(int[] lines, int v, int max) { int b = max; for (int l : lines) if (l - HALF > v && l - HALF - 1 < b) b = l - HALF - 1; return b; }

    /** The lot owning (x,z), or null for paths and gaps. */
    static Lot lot(int x, int z) {
        // The block around (x,z) runs from one past the nearest street edge below to one before
        // the nearest above; a street half-width of 7 leaves 8 blocks between a centreline and the
        // first lot column, e.g. x=30 gives bx0=8, bx1=92.
        int bx0 = lo(AVE, x, -298), bx1 = hi(AVE, x, 298);
        int bz0 = lo(ROADS, z, -298), bz1 = hi(ROADS, z, 298);
        int midZ = (bz0 + bz1) / 2;
        boolean deep = bz1 - bz0 > 44;
        // A block is split only when it spans more than 44 in z; the 3-wide path sits on its
        // midpoint and returns null, so it is drawn as vacant ground.
        if (deep && z >= midZ - 1 && z <= midZ + 1) return null;         // the central path (3 wide)
        int rz0 = bz0, rz1 = bz1;
        if (deep) {
            // Each half stops or starts two short of midZ, leaving exactly the three rows
            // midZ-1..midZ+1 to the path.
            if (z < midZ) rz1 = midZ - 2; else rz0 = midZ + 2;
        }
        // Split the row into lots 15..30 wide.
        int a = bx0, k = 0;
        // Lots are laid out from the west edge every call, so the hash of each lot's start and its
        // row fixes the whole row without storing anything.
        while (a <= bx1) {
            int h = hash(a * 3 + 1, rz0 * 7 + 3);
            // len is 15..30; e.g. h&15 = 4 gives len 19, so a lot at a=8 ends at 26.
            int len = 15 + (h & 15), b = Math.min(bx1, a + len - 1);
            // A remainder under 13 is folded into this lot so no sliver lot is left at the block's
            // east end; this can make the last lot up to 42 wide.
            if (bx1 - b < 13) b = bx1;
            if (x >= a && x <= b) {
                // A gap is never left after the last lot, so blocks always reach their east street
                // edge; the gap column returns null and shows as vacant ground.
                boolean gap = b != bx1 && (h & 0x30) == 0;                // a gap after this lot
                if (gap && x == b) return null;
                int e = gap ? b - 1 : b;
                int seed = hash(a * 13 + 5, rz0 * 17 + k);
                boolean downtown = a > 40 && rz1 < 120;
                // Downtown lots get 7..17 floors and others 4..10; the outer-block bonus of 3 is
                // added after, and the result is capped at 18 below.
                int floors = (downtown ? 7 : 4) + (seed & 3) + ((seed >>> 3) & (downtown ? 7 : 3));
                if (Math.abs(a) > 200 || rz0 < -200) floors += 3;         // outer blocks stack taller
                // The shift keeps the result non-negative, so style is 0..5 downtown and 0..3
                // elsewhere; style 5 falls to the default case.
                int style = (seed >>> 6) % (downtown ? 6 : 4);
                return new Lot(a, e, rz0, rz1, Math.min(floors, 18), style, seed);
            }
            a = b + 1; k++;
        }
        return null;
    }

    private static int building(int x, int y, int z) {
        Lot l = lot(x, z);
        int iy = y - FLOOR;
        if (l == null) {
            if (iy == 0) return 96;
            // Vacant ground with the odd scrap lying on it.
            int h = hash(x * 5, z * 7);
            if (iy == 1 && (h & 127) == 5) return 99;
            return AIR;
        }
        if (iy == 0) return 204;
        // Floors are 4 high above a 1-block base, so e.g. 7 floors put the roof deck at iy 29.
        int top = l.floors * 4 + 1;                    // roof deck height
        int dx = Math.min(x - l.x0, l.x1 - x), dz = Math.min(z - l.z0, l.z1 - z);
        int d = Math.min(dx, dz);                      // distance to the nearest wall
        boolean corner = dx == 0 && dz == 0;
        if (iy > top + 5) return AIR;
        if (iy > top) return roofTop(l, x, z, iy - top, d);
        if (iy == top) return d == 0 ? 184 : 85;
        // Only the two outer rings of a lot are solid; the inside is hollow from the floor to the
        // roof deck.
        if (d >= 2) return AIR;
        if (d == 1) return 260;                        // inner wall layer
        int u = dx == 0 ? z : x;                       // position along the wall
        // The hash changes every 4 levels, so a window stays lit or dark for a whole floor.
        int h = hash(x * 31 + ((iy - 6) / 4) * 7, z * 17 + l.seed + (iy - 6) / 4);
        if (iy <= 5) {                                 // ground storey: shop fronts
            if (iy == 5) {                             // fascia band, some of it lit
                // Six slots but two are the plain band, so a third of lots have an unlit fascia.
                int[] bands = {257, 258, 259, 16, 260, 260};
                // seed>>>9 is non-negative, so the index is always within the table.
                int b = bands[(l.seed >>> 9) % bands.length];
                // Only the coloured bands can light; the plain 260 band never does.
                boolean lit = b != 260 && Math.floorMod(u, 3) == 1 && (hash(u, l.seed) & 1) == 0;
                return lit ? 185 : b;
            }
            if (corner || Math.floorMod(u, 7) == 0)
                return l.style <= 1 ? 271 : 181;       // piers
            if (iy == 1) return 184;                   // plinth
            int front = (l.seed >>> 4) & 3;
            return front == 0 ? 91 : front == 1 ? 87 : 86;
        }
        // Upper floors start at iy 6, so fy 0 is each floor's band or lintel row and fy 1..2 hold
        // windows.
        int fy = (iy - 6) % 4;                         // position within a 4-high floor
        boolean lit = (h & 15) < 3;
        int litBlock = (h & 16) == 0 ? 88 : (h & 32) == 0 ? 90 : 89;
        switch (l.style) {
            case 0:
                if (corner) return 271;
                int m = Math.floorMod(u, 4);
                if (fy >= 1 && fy <= 2 && (m == 1 || m == 2)) return lit ? litBlock : 86;
                if (fy == 0 && (m == 1 || m == 2)) return 205; // lintel
                return ((hash(x * 3 + y, z * 5 + y) & 7) == 0 ? 271 : 153);
            case 1:
                if (fy >= 1 && fy <= 2 && Math.floorMod(u, 3) == 1) return lit ? litBlock : 87;
                if (iy == top - 1) return 205;         // parapet course
                return ((hash(x * 3 + y, z * 5 + y) & 7) == 0 ? 153 : 271);
            case 2:
                if (corner || Math.floorMod(u, 3) == 0 || fy == 0) return ((l.seed & 1) == 0 ? 182 : 205);
                return lit ? litBlock : 255;
            case 3:
                if (corner) return 181;
                if (fy == 0) return (iy / 4 & 1) == 0 ? 261 : 184;
                if (Math.floorMod(u, 5) == 0) return 120 + (l.seed >>> 12) % 10;
                return lit ? litBlock : 86;
            case 4:
                if (corner || Math.floorMod(u, 4) == 0) return 181;
                if (fy == 0) return 261;
                int t = (l.seed >>> 11) & 1;
                return lit ? 185 : (t == 0 ? 254 : 256);
            default:
                if (corner) return 186;
                if (fy == 0 && Math.floorMod(u, 2) == 0) return 184;
                return lit ? 185 : 255;
        }
    }

    /** Roof features; ry = 1..5 above the deck. */
    private static int roofTop(Lot l, int x, int z, int ry, int d) {
        if (ry == 1 && d == 0) return l.style <= 1 ? 271 : 184;
        int cx = (l.x0 + l.x1) / 2, cz = (l.z0 + l.z1) / 2;
        // A chimney stack beside the centre.
        if (l.style <= 1 && Math.abs(x - cx - 2) <= 1 && Math.abs(z - cz) <= 1 && d >= 2)
            return ry == 1 ? 93 : (ry <= 4 ? 92 : 94);
        // A low roof box.
        if (l.style > 1 && ry <= 2 && Math.abs(x - cx) <= 1 && Math.abs(z - cz + 3) <= 1 && d >= 2)
            return 262;
        // A mast on tall buildings.
        if (l.floors >= 13 && x == cx && z == cz)
            return ry <= 4 ? 181 : (ry == 5 ? 268 : AIR);
        return AIR;
    }
}
