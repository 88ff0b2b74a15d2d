package com.melmelix.world.asgard.gen;

import java.util.ArrayList;
import java.util.List;

/**
 * The forge hall: a walled room with a glass dome, a furnace and chimney on
 * its east side, and a gilt passage west to the palace atrium.
 */
public final class ForgePieces {
    private ForgePieces() {}

    public static final int FLOOR  = 307; // mat top — the room's visible floor
    public static final int X0 = 30, X1 = 76, Z0 = -96, Z1 = -48; // outer walls
    public static final int CZ = -72; // dome center column

    static final int WALL_H  = 16;    // walls rise to y 323 (mat+16)
    static final int DOME_H  = 14;    // dome apex at mat 31
    static final double DOME_CX = 53, DOME_CZ = -72;
    static final double DOME_AX = 21.5;
    static final double DOME_AZ = 22.5;
    // Lowest wall course; the walls place nothing below it.
    static final int FOOTING = 115 + PalacePieces.MAP_ROOM[4] + 1;
    /** Nothing above this height is placed. */
    static final int CLEAR_TOP = 620;
    public static final int FURN_X0 = 64, FURN_X1 = 72, FURN_Z0 = -77, FURN_Z1 = -67;
    static final int FURN_CX = 68;
    static final double FURN_R = 4.6; // furnace body radius
    static final int CHIMNEY_TOP = 341; // last brick course of the chimney

    public static final int ANVIL_X = 52, ANVIL_Z = -72;
    public static final int CAST_X = 57, CAST_Z = -80;
    public static final int ALTAR_X = 57, ALTAR_Z = -64;
    /** The shrine behind the altar, two blocks deep. */
    static final int SHRINE_Z = -59;
    public static final int TABLE_X = 45, TABLE_Z = -66;
    // {x, z, yaw} standing spots at each station.
    public static final double[] AT_FURNACE = {FURN_CX - 5.5, CZ + 0.5, -90};
    public static final double[] AT_ANVIL   = {ANVIL_X + 0.5, CZ + 2.0, 180};
    public static final double[] AT_CAST    = {CAST_X + 0.5, CZ - 6.0, 180};
    public static final double[] AT_ALTAR   = {ALTAR_X + 0.5, CZ + 7.0, 0};
    public static final double[] AT_TABLE   = {TABLE_X + 0.5, CZ + 5.0, 0};

    /** The tool boards on the inner walls: {x0, x1, wall z, facing degrees}. */
    static final int[][] BOARDS = {{35, 49, Z1 - 1, 180}, {48, 60, Z0 + 1, 0}}; // x0, x1, wallZ, backFacing

    public static final String[] LABELS = {"forge_door", "forge_way_down", "wizard_door"};
    public static final String[] RETIRED_LABELS = {"forge_way_up", "forge_room"};
    /** {x, y, z} for each entry of LABELS, in the same order. */
    public static final double[][] LABEL_AT = {
        {X0 - 5.5, FLOOR + 4.5, CZ + 0.5},
        {X0 - 12.5, 464.2, CZ + 0.5},
        {X0 - 54.5, FLOOR + 4.5, CZ + 0.5}
    };

    /** The tool frames on the boards, two rows per board, as {x, y, z, facing, index}. */
    public static int[][] toolFrames() {
        List<int[]> out = new ArrayList<>();
        int tool = 0;
        for (int[] b : BOARDS) {
            // Boards facing 180 sit on the south wall, so their frames hang one block north of it
            // (z - 1); facing 0 boards sit on the north wall and hang at z + 1. For the first
            // board that is z = -49.
            int z = b[3] == 180 ? b[2] - 1 : b[2] + 1;
            // One frame every second block, skipping both log ends: the board at x 35..49 gives x
            // 36, 38 .. 48, seven columns.
            for (int x = b[0] + 1; x <= b[1] - 1; x += 2) {
                // Two rows at mat+3 and mat+4, matching the dark-plank rows inside the log frame
                // drawn by wall() at k 2..5. The index keeps counting across boards, so the boards
                // give 7 and 6 columns, 26 frames numbered 0..25.
                for (int y = FLOOR + 3; y <= FLOOR + 4; y++) out.add(new int[]{x, y, z, b[3], tool++});
            }
        }
        return out.toArray(new int[0][]);
    }

    static boolean inWalls(int x, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= Z1;
    }

    static boolean interior(int x, int z) {
        return x >= X0 + 2 && x <= X1 - 2 && z >= Z0 + 2 && z <= Z1 - 2;
    }

    static final int ARCH_HW = 4;     // passage half-width in z
    static final int ARCH_H = 8;      // passage wall height (mat+8)
    public static final int BANNER_X = X0 - 4, BANNER_K = 4;
    static final int TRAIL_STEP = 6;  // spacing of the lights down the atrium wall

    /** The hall: x 30–76, z -96..-48, mat 307. Union of the shell, the door
     *  passage to the atrium, and the dome. */
    static final class Forge extends Piece {
        Forge() {
            // The box reaches 12 blocks west of the outer wall so that passage() gets calls from x
            // 18 up to X0 - 1.
            super(55, new Box(X0 - 12, 115, Z0, X1, CLEAR_TOP, Z1));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            // Columns outside the outer walls belong to the passage; everything else in the box
            // comes from the hall rules below.
            if (!inWalls(x, z)) return passage(x, y, z);

            int k = y - FLOOR;
            if (y > CLEAR_TOP) return null;
            // The furnace and chimney take precedence over walls and interior.
            Mat f = furnace(x, y, z, k);
            if (f != null) return f;
            if (!interior(x, z)) return wall(x, y, z, k);

            // Two courses of cream below the mat fill the gap under the floor; anything deeper
            // stays untouched.
            if (k < -2) return null;
            if (k < 0) return Mat.CREAM; // fill under the floor
            if (k == 0) return floor(x, z);
            // Above the wall top only the dome is drawn; below it, interior cells default to air,
            // which carves the room.
            if (k > WALL_H) return dome(x, z, k);
            Mat m = furnish(x, z, k);
            return m != null ? m : Mat.AIR;
        }

        /** The passage west from x=18 to the hall door, cut back where the
         *  palace atrium owns its volume, with gilt arch walls along the
         *  atrium's rim and a column of lights down the atrium wall. */
        private static Mat passage(int x, int y, int z) {
            int dz = z - CZ;
            // The passage is 9 blocks wide (dz -4..4) and ends at the outer wall, where wall()
            // cuts the door opening.
            if (x < 18 || x >= X0 || Math.abs(dz) > 4) return null;
            double ad = dist(x, dz);
            int k = y - FLOOR;
            // Inside the atrium's radius the palace owns the volume, so the passage returns null
            // there and leaves it alone.
            if (ad <= PalacePieces.ATRIUM_R) return null;
            boolean atriumWall = ad <= PalacePieces.ATRIUM_R + 2.4;
            // Lights set into the atrium wall below the passage floor.
            if (atriumWall && dz == 0 && k < 0 && y >= 119 && ad < PalacePieces.ATRIUM_R + 1.2) {
                // One light every six courses, counting down from the mat: at y 303, 297, 291 and
                // so on, no lower than y 119.
                return Math.floorMod(FLOOR - y, TRAIL_STEP) == 4 ? Mat.LIGHT : null;
            }
            // Above mat+9 nothing is placed, so the passage never builds past the top of its
            // braziers.
            if (k < 0 || k > WALL_H - 7) return null;
            // The walkway is 5 wide (dz -2..2) and open from mat+1 to mat+6; this matches the door
            // cut in wall().
            if (Math.abs(dz) <= ARCH_HW - 2 && k >= 1 && k <= ARCH_H - 2) {
                // Banners hang at BANNER_X and BANNER_K, one on each side wall of the walkway, and
                // never inside the atrium's rim.
                if (!atriumWall && x == X0 - 4 && Math.abs(dz) == ARCH_HW - 2 && k == BANNER_K) {
                    return dz < 0 ? Mat.BANNER_RED : Mat.BANNER_RED_N;
                }
                if (!atriumWall && x == X0 - 2 && dz == 0 && k == ARCH_H - 2) return Mat.HANGING_LANTERN;
                return Mat.AIR;
            }
            // The gilt arch on the atrium rim.
            if (atriumWall) {
                if (k == 0) return Math.abs(dz) <= 2 ? Mat.GOLD : null;
                if (Math.abs(dz) == ARCH_HW) return k <= ARCH_H ? Mat.GOLD_FLUTED : Mat.GOLD_BLOCK;
                if (Math.abs(dz) == ARCH_HW - 1 || k == ARCH_H - 1) return Mat.GOLD_BLOCK;
                // Cells of the rim band not caught above are solid gold; the top course at k 8
                // holds the braziers.
                return k == ARCH_H ? Mat.FORGE_FIRE : Mat.GOLD_BLOCK; // braziers
            }
            if (Math.abs(dz) <= ARCH_HW - 1 && k <= ARCH_H - 1) {
                if (k == 0) return dz == 0 ? Mat.GOLD : Mat.QUARTZ; // runner down the middle
                // Ceiling lights sit on the centre line wherever x mod 4 is 2, so at x 18, 22 and
                // 26.
                if (k == ARCH_H - 1) return dz == 0 && (Math.floorMod(x, 4) == 2) ? Mat.LIGHT : Mat.GOLD;
                return k == 1 ? Mat.GOLD : Mat.CREAM; // runner edges
            }
            return null;
        }

        /** Outer gold-and-cream shell, inner deepslate lining with rune
         *  pilasters every seven blocks, tool boards, windows, the door
         *  opening, and a crenellated gold parapet above the roof line. */
        private static Mat wall(int x, int y, int z, int k) {
            // Walls stop at the footing course and place nothing below it, even though the box
            // reaches down to y 115.
            if (y < FOOTING) return null;
            if (k > WALL_H) {
                // The single parapet course: corners stay solid, and elsewhere every third block
                // is left open as a crenel.
                if (k == WALL_H + 1) {
                    boolean corner = (x <= X0 + 1 || x >= X1 - 1) && (z <= Z0 + 1 || z >= Z1 - 1);
                    // On the east and west walls the crenels count along z; on the north and south
                    // walls they count along x.
                    int along = x > X0 + 1 && x < X1 - 1 ? x : z;
                    return corner || Math.floorMod(along, 3) != 0 ? Mat.GOLD_BLOCK : Mat.AIR;
                }
                return Mat.AIR;
            }
            boolean outer = x == X0 || x == X1 || z == Z0 || z == Z1;
            boolean inner = !outer;
            int dz = z - CZ;
            // This is the door: the two west wall layers are cut open across the same width and
            // height as the passage walkway.
            if (x <= X0 + 1 && Math.abs(dz) <= ARCH_HW - 2 && k >= 1 && k <= ARCH_H - 2) return Mat.AIR;
            // A gold block frame lines the inner face of the door: jambs at dz ±3 and a lintel at
            // k 7.
            if (x == X0 + 1 && ((Math.abs(dz) == ARCH_HW - 1 && k >= 0 && k <= ARCH_H - 1)
                || (Math.abs(dz) <= ARCH_HW - 1 && k == ARCH_H - 1))) return Mat.GOLD_BLOCK;
            // The wall footing down to the mat is cream, with a gold band on every course where y
            // is a multiple of 20.
            if (k <= 0) return Math.floorMod(y, 20) == 0 ? Mat.GOLD : Mat.CREAM;
            // Tool boards: log frame around dark planks.
            if (inner) {
                for (int[] b : BOARDS) {
                    if (z == b[2] && x >= b[0] && x <= b[1] && k >= 2 && k <= 5) {
                        return x == b[0] || x == b[1] || k == 2 || k == 5 ? Mat.SPRUCE_LOG : Mat.DARK_PLANKS;
                    }
                }
            }
            Mat w = window(x, z, k, outer);
            if (w != null) return w;
            if (inner) {
                // Pilasters on the east and west linings step along z from Z0; on the north and
                // south linings they step along x from X0.
                int along = x == X0 + 1 || x == X1 - 1 ? z - Z0 : x - X0;
                if (Math.floorMod(along, 7) == 0) {
                    if (k == 1 || k == WALL_H) return Mat.POLISHED_DEEPSLATE;
                    return k == 2 || k == WALL_H - 1 ? Mat.CHISELED_DEEPSLATE : Mat.FORGE_RUNE;
                }
                if (k == 1 || k == WALL_H) return Mat.POLISHED_DEEPSLATE;
                return k == 9 ? Mat.DEEPSLATE_TILES : Mat.DEEPSLATE_BRICKS;
            }
            return k == 1 || k == WALL_H ? Mat.GOLD : Mat.CREAM;
        }

        /** Windows every seven blocks along the walls: glazed on the outer
         *  face, open on the inner, with a pointed head. */
        private static Mat window(int x, int z, int k, boolean outer) {
            // A cell lies on exactly one wall face unless it is in a corner, where it counts as
            // both.
            boolean ew = x <= X0 + 1 || x >= X1 - 1, ns = z <= Z0 + 1 || z >= Z1 - 1;
            if (ew == ns) return null; // corners stay solid
            if (ew && x <= X0 + 1 && Math.abs(z - CZ) <= ARCH_HW + 1) return null; // around the door
            // Each seven-block bay has a window three wide at offsets 2..4, running from mat+5 to
            // mat+15.
            int off = Math.floorMod(ew ? z - Z0 : x - X0, 7);
            if (off < 2 || off > 4 || k < ARCH_H - 3 || k > WALL_H - 1) return null;
            // Open from mat+6 to mat+13; at k 14 only the middle column stays open, which gives
            // the pointed head.
            boolean open = k >= ARCH_H - 2 && k <= WALL_H - 3 || k == WALL_H - 2 && off == 3;
            if (open) return outer ? Mat.BLUE_GLASS : Mat.AIR;
            if (k == WALL_H - 1 && off != 3) return null;
            return outer ? Mat.GOLD_BLOCK : Mat.POLISHED_DEEPSLATE;
        }

        /** Inside the dome volume. The footprint uses a 4-norm, so the
         *  outline sits between an ellipse and a box. */
        static boolean domeIn(int x, int z, int k) {
            if (!interior(x, z)) return false;
            // h is the height above the parapet course; the dome starts at k 17 and rises DOME_H
            // above it.
            int h = k - (WALL_H + 1);
            if (h < 0) return false;
            double u = Math.abs(x - DOME_CX) / DOME_AX, v = Math.abs(z - DOME_CZ) / DOME_AZ;
            // This is the 4-norm (u^4 + v^4)^(1/4). The edge reaches the box corners further than
            // a circle would: at u = v the outline sits at about 0.84 instead of 0.71.
            double r = Math.sqrt(Math.sqrt(u * u * u * u + v * v * v * v));
            // Height follows a quarter-ellipse profile, DOME_H·√(1 - r²), so it is 14 at the
            // centre and 0 at r = 1.
            double top = r >= 1 ? 0 : DOME_H * Math.sqrt(1 - r * r);
            return h <= top;
        }

        /** Only the dome's shell is built: gold base ring and crown, gold ribs
         *  on the centre lines, black glass between. */
        private static Mat dome(int x, int z, int k) {
            if (!domeIn(x, z, k)) return Mat.AIR;
            // A cell is shell if any side neighbour or the cell above is outside the dome.
            // Checking the cell above gives the cap; the cell below is not checked, so the dome
            // stays open to the room.
            boolean shell = !domeIn(x + 1, z, k) || !domeIn(x - 1, z, k)
                || !domeIn(x, z + 1, k) || !domeIn(x, z - 1, k) || !domeIn(x, z, k + 1);
            if (!shell) return Mat.AIR;
            if (k == WALL_H + 1) return Mat.GOLD;
            // The apex course at k 31 is gold block, since WALL_H + 1 + DOME_H is 31.
            if (k == WALL_H + 1 + DOME_H) return Mat.GOLD_BLOCK;
            return (x == DOME_CX || z == DOME_CZ) ? Mat.GOLD : Mat.BLACK_GLASS;
        }

        private static Mat floor(int x, int z) {
            int dz = z - CZ;
            // The pad reaches from x 60 to the furnace's west edge, FURN_X0 = 64.
            if (x >= 60 && x < 64 && Math.abs(dz) <= 3) { // pad before the furnace mouth
                return (x == 60 || Math.abs(dz) == 3) ? Mat.GOLD : Mat.POLISHED_DEEPSLATE;
            }
            // Rune ring around the altar.
            double ad = dist(x - ALTAR_X, z - ALTAR_Z);
            if (ad < 3.5) return ad >= 2.5 ? Mat.FORGE_RUNE : Mat.POLISHED_DEEPSLATE;
            // Fire runners along the north and south walls, edged in polished deepslate.
            if ((z == Z0 + 3 || z == Z1 - 3) && x >= 34 && x <= 58) {
                return Mat.MYSTIC_FIRE;
            }
            if ((z == Z0 + 2 || z == Z0 + 4 || z == Z1 - 2 || z == Z1 - 4) && x >= 33 && x <= 59) {
                return Mat.POLISHED_DEEPSLATE;
            }
            // Gold grid lines across the tiled floor.
            if (Math.floorMod(x - X0, 8) == 0 || Math.floorMod(dz, 8) == 4) return Mat.GOLD;
            return Mat.DEEPSLATE_TILES;
        }

        /** The furnace on the east side: a round uru-brick body tapering at
         *  the top, with a fire mouth facing west, and a chimney rising to
         *  CHIMNEY_TOP with a campfire on top. */
        private static Mat furnace(int x, int y, int z, int k) {
            // The furnace starts one course above the mat and stops one course above CHIMNEY_TOP,
            // where the campfire sits.
            if (k < 1 || y > CHIMNEY_TOP + 1) return null;
            int dz = z - CZ;
            double r = dist(x - FURN_CX, dz);
            // Chimney.
            if (k >= WALL_H - 4) {
                // The campfire goes only on the centre column at y 342; the rest of the top course
                // stays empty.
                if (r <= 1.5) return y == CHIMNEY_TOP + 1 ? (r == 0 ? Mat.CAMPFIRE : null) : (k % 6 == 0 ? Mat.GOLD : Mat.URU_BRICKS);
                return null;
            }
            // The base course flares to radius 5.2; courses 9..11 narrow to 4.1, 3.3 and 2.3 to
            // form the taper.
            double rad = k == 1 ? FURN_R + 0.6 : k == 9 ? 4.1 : k == 10 ? 3.3 : k == 11 ? 2.3 : FURN_R;
            if (r > rad) return null;
            if (k == 1) {
                if (x >= FURN_X0 && x <= FURN_CX - 1 && Math.abs(dz) <= 2) return Mat.SOUL_SOIL; // the coals
                return Mat.POLISHED_DEEPSLATE;
            }
            // The mouth is 5 wide up to k 4 and narrows to 3 wide at k 5..6, which gives a stepped
            // arch.
            boolean mouth = Math.abs(dz) <= 2 && k <= 4 || Math.abs(dz) <= 1 && k <= 6;
            if (x < FURN_CX && mouth) return k == 2 && x >= FURN_X0 + 1 ? Mat.SOUL_FIRE : Mat.AIR;
            if (x == FURN_CX && mouth) return Mat.MYSTIC_FIRE; // fire at the back of the mouth
            if (x <= FURN_X0 + 1) { // gold frame around the mouth
                if (Math.abs(dz) == 3 && k <= 4) return Mat.GOLD_BLOCK;
                if (Math.abs(dz) == 2 && (k == 5 || k == 6) || Math.abs(dz) <= 1 && k == 7) return Mat.GOLD_BLOCK;
            }
            // Vents of fire on the north and south faces of the body, at the centre x.
            if (x == FURN_CX && Math.abs(dz) >= 4 && (k == 4 || k == 5)) return Mat.MYSTIC_FIRE;
            return k == 2 || k == 8 || k == 11 ? Mat.GOLD : (k == 9 ? Mat.GOLD_FLUTED : Mat.URU_BRICKS);
        }

        /** Floor furniture: anvil, casting stand and cauldron, fountain, altar
         *  shrine, worktables, campfires, coal, blast furnaces, railing, tool
         *  stations, corner barrels and hanging lanterns. */
        private static Mat furnish(int x, int z, int k) {
            int dz = z - CZ;

            if (x == ANVIL_X && z == CZ && k == 1) return Mat.URU_ANVIL;

            // Casting stand and cauldron.
            if (z == CZ - 8 && x >= CAST_X - 1 && x <= CAST_X + 1 && k == 1) {
                return x == CAST_X ? Mat.POLISHED_STONE : Mat.STONE_BRICKS;
            }
            if (z == CZ - 8 && x == CAST_X + 3 && k == 1) return Mat.CAULDRON;

            Mat f = fountain(x, z, k);
            if (f != null) return f;
            Mat m = magic(x, z, k);
            if (m != null) return m;

            if (x == TABLE_X && z == TABLE_Z && k == 1) return Mat.SMITHING;

            // Soul campfires flanking the furnace pad, and coal stacks beside the furnace.
            if (x == FURN_CX - 8 && Math.abs(dz) == 5 && k == 1) return Mat.SOUL_CAMPFIRE;
            if ((x == FURN_CX - 4 || x == FURN_CX - 3) && (z == FURN_Z0 - 2 || z == FURN_Z0 - 3 || z == FURN_Z1 + 2 || z == FURN_Z1 + 3)
                && (k == 1 || k == 2 && x == FURN_CX - 3 && (z == FURN_Z0 - 3 || z == FURN_Z1 + 3))) {
                return Mat.COAL_BLOCK;
            }

            // Blast furnaces along the north wall, a fenced rail along the south wall.
            if (z == Z0 + 2 && x >= X0 + 5 && x <= X0 + 15 && x % 2 == 1 && k == 1) return Mat.BLAST_FURNACE_S;
            // Posts fall where x is a multiple of 4, at x 52, 56 and 60, and run up to k 3.
            // Between them only k 2 gets a fence, so the rail is a single course.
            if (z == Z1 - 2 && x >= 52 && x <= 62 && k <= 3) {
                return Math.floorMod(x, 4) == 0 ? Mat.SPRUCE_LOG : (k == 2 ? Mat.FENCE : null);
            }

            // Tool stations west of the centre, one pair north and one south.
            if (k == 1 && (z == CZ + 12 || z == CZ - 12)) {
                if (x == 40) return Mat.ANVIL;
                if (x == 43) return z > CZ ? Mat.GRINDSTONE : Mat.SMITHING;
            }

            // Barrels in the four corners.
            boolean cornerX = x <= X0 + 3 || x >= X1 - 3;
            boolean cornerZ = z <= Z0 + 3 || z >= Z1 - 3;
            // Barrels fill 3×3 blocks in each corner. The x = X0 + 3 and x = X1 - 3 columns are
            // left out, which keeps them to x 32..33 and 71..72.
            if (cornerX && cornerZ && x != X0 + 3 && x != X1 - 3) {
                if (k == 1 || k == 2 && (x + z) % 2 == 0) return Mat.BARREL;
            }

            // Ceiling beams at x=42 and x=58 with lanterns hanging on chains.
            if ((x == 42 || x == 58) && k == WALL_H) return Mat.POLISHED_DEEPSLATE;
            // The lanterns hang at the same z rows as the gold floor grid, on seven-block chains
            // down to mat+9.
            if ((x == 42 || x == 58) && Math.floorMod(dz, 8) == 4 && k >= WALL_H - 7 && k < WALL_H) {
                return k == WALL_H - 7 ? Mat.SOUL_LANTERN : Mat.CHAIN;
            }
            return null;
        }

        /** A small fountain north of the casting stand: a back pillar with a
         *  spout over a rimmed basin of water. */
        private static Mat fountain(int x, int z, int k) {
            int dx = x - CAST_X, bz = z - CAST_Z;
            if (bz == -5 && Math.abs(dx) <= 1 && k >= 1 && k <= 4) {
                if (dx == 0 && k == 4) return Mat.CHISELED_DEEPSLATE;
                return dx == 0 && k == 3 ? Mat.FORGE_RUNE : Mat.DEEPSLATE_BRICKS;
            }
            if (bz == -4 && dx == 0 && k == 3) return Mat.SPOUT;
            if (k == 1 && Math.abs(dx) <= 2 && bz >= -4 && bz <= -1) {
                boolean rim = Math.abs(dx) == 2 || bz == -4 || bz == -1;
                // The middle of the south rim is left as water, just below the spout.
                if (rim && !(dx == 0 && bz == -1)) return Mat.POLISHED_DEEPSLATE;
                return Mat.WATER;
            }
            return null;
        }

        /** The altar with amethyst at its corners, and the shrine behind it:
         *  a glazed arch with a rune back, flanked by amethyst. */
        private static Mat magic(int x, int z, int k) {
            int dx = x - ALTAR_X, adx = Math.abs(dx);
            if (x == ALTAR_X && z == ALTAR_Z && k == 1) return Mat.CHISELED_DEEPSLATE;
            if (adx == 2 && Math.abs(z - ALTAR_Z) == 2 && k == 1) return Mat.AMETHYST_CLUSTER;

            if (z == SHRINE_Z || z == SHRINE_Z + 1) {
                boolean back = z == SHRINE_Z + 1;
                if (adx <= 2 && k == 1) return Mat.POLISHED_DEEPSLATE;
                boolean glass = (adx <= 1 && k >= 2 && k <= 5) || (adx == 0 && k == 6);
                if (glass) return back ? Mat.FORGE_RUNE : Mat.BLUE_GLASS;
                if ((adx == 2 && k >= 2 && k <= 5) || (adx == 1 && k == 6)) return Mat.DEEPSLATE_BRICKS;
                if (adx == 0 && k == 7) return Mat.CHISELED_DEEPSLATE;
                if (!back && adx == 3 && k <= 2) return Mat.AMETHYST;
                if (!back && ((adx == 3 && k == 3) || (adx == 4 && k == 1))) return Mat.AMETHYST_CLUSTER;
            }
            return null;
        }
    }
}
