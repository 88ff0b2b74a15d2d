/*
 * Builds the blocks of the village commons. Each Piece subclass turns a world cell into a Mat, or
 * null where it places nothing, by working in offsets from its centre. Ground level is y = 104,
 * and k counts blocks above it. The constructors pass a number and a bounding Box to the
 * superclass. House and Smithy share roofStair for their roof edges. Lane is a surface piece that
 * decides per column whether it covers a cell and what it lays there.
 */
package com.melmelix.world.asgard.gen;

/** Structure pieces for the commons: houses, farms, the smithy, the training yard, the market square, pastures and the lanes between them. */
final class CommonsPieces {
    private CommonsPieces() {}

    /** Stair facing for a graded roof slope running along X ({@code alongX}) or along Z. */
    static Mat roofStair(boolean alongX, int u) {
        if (alongX) return u > 0 ? Mat.ROOF_N : Mat.ROOF_S;
        return u > 0 ? Mat.ROOF_W : Mat.ROOF_E;
    }

    /**
     * Works in (u, v): v runs along the long axis, which is X when alongX is set, and u runs
     * across it. Walls sit at |u| = hw and |v| = hl.
     */
    static final class House extends Piece {
        final int cx, cz, hw, hl, wallH, doorSign; // doorSign: +1 = door on the positive side of the long axis
        final boolean alongX;
        final Mat wall;

        House(int cx, int cz, int hw, int hl, boolean alongX, int doorSign, Mat wall) {
            // The box reaches two blocks past the walls to take in the path apron and the roof
            // overhang. Its top, 108 + hw + 6, clears the chimney cap at 108 + hw + 3.
            super(32, alongX
                    ? new Box(cx - hl - 2, 104, cz - hw - 2, cx + hl + 2, 108 + hw + 6, cz + hw + 2)
                    : new Box(cx - hw - 2, 104, cz - hl - 2, cx + hw + 2, 108 + hw + 6, cz + hl + 2));
            this.cx = cx; this.cz = cz; this.hw = hw; this.hl = hl; this.alongX = alongX; this.doorSign = doorSign;
            this.wallH = 4;
            this.wall = wall;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int v = alongX ? x - cx : z - cz;
            int u = alongX ? z - cz : x - cx;
            int au = Math.abs(u), av = Math.abs(v);
            int top = 104 + wallH;
            // The chimney is the u = 0 cell of the back interior row, on the side away from the
            // door.
            boolean chimney = au <= 0 && v == -doorSign * (hl - 1);

            if (y == 104) {
                // Cobble edges the floor and planks fill it. On the door half only (v * doorSign >
                // 0), the ring one block outside becomes path.
                if (au <= hw && av <= hl) return (au == hw || av == hl) ? Mat.COBBLE : Mat.SPRUCE_PLANKS;
                return (au <= hw + 1 && av <= hl + 1 && v * doorSign > 0) ? Mat.PATH : null;
            }
            // This is checked before the wall and roof branches so the stack pierces the roof.
            // With hw = 3 and top = 108, it is cobble at y 110 to 113 with a campfire at 114.
            if (chimney && y > top + hw - 2 && y <= top + hw + 3)
                return y == top + hw + 3 ? Mat.CAMPFIRE : Mat.COBBLE;

            if (y <= top) {
                if (au > hw || av > hl) return null;
                int level = y - 104 - 1;
                boolean edge = (au == hw || av == hl);
                if (!edge) return inside(u, v, level);
                if (au == hw && av == hl) return Mat.SPRUCE_LOG;
                // Opens a two-high doorway at the centre of the front end wall.
                if (av == hl && au == 0 && level <= 1 && v * doorSign > 0) return Mat.AIR;
                if (level == 0) return Mat.COBBLE;
                if (y == top) return Mat.STRIPPED_LOG;
                // Side-wall windows sit on levels 1 and 2 wherever v mod 3 is 1. They are kept out
                // of the cells beside the corner logs.
                if (au == hw && level >= 1 && level <= 2 && Math.floorMod(v, 3) == 1 && av < hl - 1) return Mat.WINDOW;
                // Each end wall gets two windows on level 2, at u = ±(hw - 2).
                if (av == hl && au == hw - 2 && level == 2) return Mat.WINDOW;
                return wall;
            }
            int k = y - top;
            // Each layer k above the wall top pulls the planked half-width in by one. At k = 1 it
            // is hw, over the walls, with stairs one past them. With hw = 3, k = 4 gives roofU =
            // 0: a slab on the ridge and stairs at |u| = 1.
            int roofU = hw + 1 - k;
            if (roofU < 0 || av > hl + 1) return null;
            if (au == roofU + 1 && roofU >= 0) return CommonsPieces.roofStair(alongX, u);
            if (au == roofU) return roofU == 0 ? Mat.ROOF_SLAB : Mat.DARK_PLANKS;
            if (au < roofU) {
                // Fills the gable triangles at both ends with the wall material.
                if (av == hl) return wall;
                if (av < hl) return (k == 1 && au == 0 && v == 0) ? Mat.HANGING_LANTERN : Mat.AIR;
            }
            return null;
        }

        private Mat inside(int u, int v, int level) {
            if (level != 0) return Mat.AIR;
            // Furniture is placed relative to the interior row next to the back wall. It goes on
            // level 0 only, since higher levels return air first.
            int back = -doorSign * (hl - 1);
            if (alongX) {
                int bx = back + doorSign; // interior cell toward the door from the back wall
                if (v == bx && u == -(hw - 1)) return Mat.BED_HEAD_N;
                if (v == bx && u == -(hw - 2)) return Mat.BED_FOOT_N;
            } else {
                // Across Z, the bed lies along v beside the u = hw - 1 wall. The offsets keep both
                // cells in the back rows for either door side. For example, hl = 5 and doorSign =
                // -1 give back = 4, head at v = 3 and foot at v = 4.
                if (u == hw - 1 && v == back + (doorSign > 0 ? 0 : -1)) return Mat.BED_HEAD_N;
                if (u == hw - 1 && v == back + (doorSign > 0 ? 1 : 0)) return Mat.BED_FOOT_N;
            }
            if (v == back && u == (hw - 1) && alongX) return Mat.BARREL;
            if (v == back && u == -(hw - 1) && !alongX) return Mat.BARREL;
            if (v == 0 && u == (alongX ? hw - 1 : -(hw - 1))) return Mat.CRAFTING;
            // The furnace at the centre of the back row shares the chimney column, which starts
            // higher up. Its facing variant is chosen from the axis and the door side.
            if (v == back && u == 0) return alongX ? (doorSign > 0 ? Mat.FURNACE_E : Mat.FURNACE_W) : (doorSign > 0 ? Mat.FURNACE_S : Mat.FURNACE);
            return Mat.AIR;
        }
    }

    static final class Farm extends Piece {
        final int cx, cz, hw, hl;
        final long seed;

        Farm(int cx, int cz, int hw, int hl, long seed) {
            // The outer ring at hw + 1 or hl + 1 is the fence line. The path border lies just
            // inside it.
            super(31, new Box(cx - hw - 1, 104, cz - hl - 1, cx + hw + 1, 107, cz + hl + 1));
            this.cx = cx; this.cz = cz; this.hw = hw; this.hl = hl; this.seed = seed;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dx = x - cx, dz = z - cz;
            int ax = Math.abs(dx), az = Math.abs(dz);
            if (ax > hw + 1 || az > hl + 1) return null;
            boolean border = ax >= hw || az >= hl;
            // Marks a three-wide gap at the middle of each side of the fence.
            boolean gate = (ax <= 1 && az >= hl) || (az <= 1 && ax >= hw);
            if (y == 104) {
                if (border) return Mat.PATH;
                // Ditches fall wherever dz mod 9 is 4, for example at dz = -5, 4 and 13.
                if (Math.floorMod(dz, 9) == 4) return Mat.WATER; // irrigation ditch
                return (ax <= 1 && az <= 1) ? Mat.GRASS : Mat.FARMLAND;
            }
            int k = y - 104;
            if (ax == hw + 1 || az == hl + 1) return (k == 1 && !gate) ? Mat.FENCE : null;
            // Hay and the composter stand in the +x, +z corner of the planted area. They are
            // checked before the border test.
            if (dx == hw - 1 && dz == hl - 1 || dx == hw - 1 && dz == hl - 2) return k == 1 ? Mat.HAY : null;
            if (dx == hw - 2 && dz == hl - 1 && k == 1) return Mat.COMPOSTER;
            if (border) {
                return null;
            }
            if (dx == 0 && dz == 0) return k == 1 ? Mat.FENCE : (k == 2 ? Mat.HAY : null);
            if (k != 1 || Math.floorMod(dz, 9) == 4 || (ax <= 1 && az <= 1)) return null;
            // Pick the crop once per strip, not per cell.
            int strip = Math.floorDiv(dz + 4, 9);
            int pick = (int) Math.floor(Noise.hash(strip, seed, 81L) * 4);
            return switch (pick) {
                case 0 -> Mat.CARROTS;
                case 1 -> Mat.POTATOES;
                case 2 -> Mat.BEETROOTS;
                default -> Mat.WHEAT;
            };
        }
    }

    static final class Smithy extends Piece {
        /**
         * HL is the half-length along X and HW the half-depth along Z.
         */
        static final int HW = 4, HL = 6;
        final int cx, cz, doorSign;

        Smithy(int cx, int cz, int doorSign) {
            super(32, new Box(cx - HL - 2, 104, cz - HW - 2, cx + HL + 2, 118, cz + HW + 2));
            this.cx = cx; this.cz = cz; this.doorSign = doorSign;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dx = x - cx;
            // Multiplying by doorSign mirrors the layout so the back wall, at dz = -HW, is always
            // on the side away from the door. The roof uses the raw z offset because it is
            // symmetric.
            int dz = (z - cz) * doorSign;
            int ax = Math.abs(dx), az = Math.abs(dz);
            int k = y - 104;
            int top = 5;
            // dx is along X, dz is depth. The forge + chimney sit against the back (dz = -HW) rear wall.
            boolean forge = dx >= -(HL - 1) && dx <= -(HL - 3) && dz >= -(HW - 1) && dz <= -(HW - 3);
            // The flue is the 2x2 corner of the 3x3 forge footprint. It rises to k = 10 with a
            // campfire on top and a magma block in one cell at k = 1.
            boolean flue = dx >= -(HL - 1) && dx <= -(HL - 2) && dz >= -(HW - 1) && dz <= -(HW - 2);

            if (k == 0) {
                if (ax > HL + 1 || az > HW + 1) return null;
                return (ax == HL + 1 || az == HW + 1) ? Mat.PATH : (ax <= HL && az <= HW ? Mat.STONE_BRICKS : Mat.COBBLE);
            }
            if (flue && k <= top + 5) {
                if (k == top + 5) return Mat.CAMPFIRE;
                if (k == 1 && dx == -(HL - 2) && dz == -(HW - 2)) return Mat.MAGMA;
                return k <= 1 ? Mat.STONE_BRICKS : Mat.STONE_BRICKS;
            }
            // The rest of the forge footprint is a one-high hearth.
            if (forge && k == 1) return Mat.STONE_BRICKS;
            if (k <= top) {
                if (ax > HL || az > HW) return null;
                boolean corner = ax == HL && az == HW;
                // Stone-brick posts stand at the corners and at the centre of both long walls.
                if (corner || (az == HW && ax == 0)) return Mat.STONE_BRICKS;
                if (k == top) return (ax == HL || az == HW) ? Mat.STRIPPED_LOG : null;
                // The back wall is solid cobble. The end walls stop at k = 2, and the front wall
                // is open apart from its posts.
                if (dz == -HW) return Mat.COBBLE;
                if (ax == HL) return k <= 2 ? Mat.COBBLE : null;
                if (k == 1) {
                    if (dx == 1 && dz == 0) return Mat.ANVIL;
                    if (dx == HL - 3 && dz == -(HW - 1))
                        return doorSign > 0 ? Mat.BLAST_FURNACE_S : Mat.BLAST_FURNACE;
                    if (dx == HL - 2 && dz == -(HW - 1)) return Mat.SMITHING;
                    if (dx == -1 && dz == -(HW - 1)) return Mat.CAULDRON;
                    if (dx == HW && dz == 1) return Mat.GRINDSTONE;
                    if ((dx == HL - 1 && dz == HW - 1) || (dx == HL - 1 && dz == HW - 2)) return Mat.BARREL;
                }
                if (k == top - 1 && dx == 1 && dz == 0) return Mat.HANGING_LANTERN;
                return null;
            }
            int r = k - top;
            // The roof pitches across Z. At r = 1 the planks lie over the walls at |u| = 4 with
            // stairs at 5, and at r = 5 a slab caps the ridge. From r = 6 roofU is negative and
            // nothing is placed.
            int roofU = HW + 1 - r;
            if (roofU < 0 || ax > HL + 1) return null;
            int u = z - cz;
            if (Math.abs(u) == roofU + 1) return CommonsPieces.roofStair(true, u);
            if (Math.abs(u) == roofU) return roofU == 0 ? Mat.ROOF_SLAB : Mat.DARK_PLANKS;
            return null;
        }
    }

    /** A fenced sparring ring on a sand floor, with target posts, hay dummies and lanterns at the gaps. */
    static final class TrainingYard extends Piece {
        final int cx, cz, r;

        TrainingYard(int cx, int cz, int r) {
            super(31, new Box(cx - r - 1, 104, cz - r - 1, cx + r + 1, 108, cz + r + 1));
            this.cx = cx; this.cz = cz; this.r = r;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            // Every test uses the distance d from dist. Cells with d above r - 0.5 form the fence
            // ring.
            int dx = x - cx, dz = z - cz;
            double d = dist(dx, dz);
            if (d > r + 0.5) return null;
            int k = y - 104;
            // The gates are four three-wide openings where the ring crosses dx = 0 and dz = 0.
            boolean gate = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
            if (k == 0) {
                // Inlays a smooth-stone circle where d lies between 4 and 5.
                if (Math.abs(d - 4.5) < 0.5) return Mat.SMOOTH_STONE;
                return d > r - 0.5 ? Mat.PATH : Mat.SAND;
            }
            if (d > r - 0.5) {
                if (gate) return null;
                // Lanterns sit on the fence posts flanking each gate.
                if (k == 2 && (Math.abs(dx) == 2 || Math.abs(dz) == 2)) return Mat.LANTERN;
                return k == 1 ? Mat.FENCE : null;
            }
            // Target posts stand on the west side every four blocks. With r = 10 they are at dx =
            // -7, dz = -4 and 4, since dz = 0 is a gate.
            if (dx == -(r - 3) && Math.floorMod(dz, 4) == 0 && Math.abs(dz) < r - 4 && !gate)
                return k == 1 ? Mat.FENCE : (k == 2 ? Mat.TARGET : null);
            if (dx == (r - 3) && Math.floorMod(dz, 4) == 2 && Math.abs(dz) < r - 4)
                return k == 1 ? Mat.FENCE : (k == 2 ? Mat.HAY : null);
            // A bench near the north edge: logs at |dx| = 2 and 4 with a fence at 3.
            if (dz == -(r - 3) && Math.abs(dx) <= 4 && Math.abs(dx) >= 2)
                return k == 1 ? (Math.abs(dx) == 3 ? Mat.FENCE : Mat.SPRUCE_LOG) : null;
            return null;
        }
    }

    static final class Market extends Piece {
        static final int R = 13;
        final int cx, cz;
        final boolean golden;

        Market(int cx, int cz) {
            this(cx, cz, false);
        }

        // golden: gold grid lines and paving instead of stone.
        Market(int cx, int cz, boolean golden) {
            // The box starts at y = 101 because the fountain basin is dug three blocks below
            // ground.
            super(31, new Box(cx - R - 1, 101, cz - R - 1, cx + R + 1, 110, cz + R + 1));
            this.cx = cx; this.cz = cz; this.golden = golden;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dx = x - cx, dz = z - cz;
            int ax = Math.abs(dx), az = Math.abs(dz);
            if (ax > R || az > R) return null;
            int k = y - 104;

            // The 5x5 fountain is handled first and returns, so the paving and stalls never reach
            // it.
            if (ax <= 2 && az <= 2) { // fountain: basin, corner posts and a small roof
                boolean rim = ax == 2 || az == 2;
                if (k < 0) return rim ? Mat.STONE_BRICKS : Mat.WATER;
                if (k == 0) return rim ? Mat.STONE_BRICKS : Mat.WATER;
                if (k == 1) return rim ? Mat.COBBLE : null;
                if (ax == 2 && az == 2 && k <= 3) return Mat.FENCE;
                if (k == 4) return (ax <= 1 && az <= 1) ? Mat.DARK_PLANKS : Mat.ROOF_SLAB;
                if (k == 3 && ax == 0 && az == 0) return Mat.HANGING_LANTERN;
                return null;
            }
            if (k < 0) return null;
            if (k == 0) { // paving with a grid line every 4 blocks
                // Grid lines fall where dx or dz is a multiple of 4.
                boolean line = Math.floorMod(dx, 4) == 0 || Math.floorMod(dz, 4) == 0;
                return golden ? (line ? Mat.GOLD : Mat.PAVING)
                              : (line ? Mat.STONE_BRICKS : Mat.COBBLE);
            }
            // Lamp posts stand at the four corners (±12, ±12).
            if (ax == R - 1 && az == R - 1) return k <= 3 ? Mat.FENCE : (k == 4 ? Mat.LANTERN : null);
            for (int side = 0; side < 4; side++) { // the four stalls
                // Sides 0 and 1 put stalls at +z and -z; sides 2 and 3 put them at +x and -x. Each
                // stall covers depth o from 7 to 9 and |along| up to 3.
                int along = side < 2 ? dx : dz, out = side < 2 ? dz : dx;
                int sign = side % 2 == 0 ? 1 : -1;
                int o = out * sign; // depth away from the centre
                if (o < 7 || o > 9 || Math.abs(along) > 3) continue;
                // The awning stripes alternate with the parity of along: red and white on even
                // sides, blue and white on odd sides.
                Mat awning = Math.floorMod(along, 2) == 0
                        ? (side % 2 == 0 ? Mat.WOOL_RED : Mat.WOOL_BLUE) : Mat.WOOL_WHITE;
                if (k == 4) return awning;
                boolean post = Math.abs(along) == 3 && (o == 7 || o == 9);
                // The posts come after the awning check, so they fill k = 1 to 3 under it and
                // override the counter ends.
                if (post) return Mat.FENCE;
                if (k == 1 && o == 7)
                    return Math.abs(along) == 0 ? Mat.LANTERN : Mat.SPRUCE_PLANKS; // counter with a lantern in the middle
                if (k == 1 && o == 9)
                    return switch (Math.floorMod(along + side, 3)) { case 0 -> Mat.BARREL; case 1 -> Mat.HAY; default -> Mat.COMPOSTER; };
                return null;
            }
            return null;
        }
    }

    static final class Pasture extends Piece {
        final int cx, cz, hw, hl;

        Pasture(int cx, int cz, int hw, int hl) {
            super(31, new Box(cx - hw - 1, 104, cz - hl - 1, cx + hw + 1, 106, cz + hl + 1));
            this.cx = cx; this.cz = cz; this.hw = hw; this.hl = hl;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dx = x - cx, dz = z - cz;
            int ax = Math.abs(dx), az = Math.abs(dz);
            int k = y - 104;
            if (k == 0)
                return (ax <= hw + 1 && az <= hl + 1 && (ax == hw + 1 || az == hl + 1)) ? Mat.PATH : Mat.GRASS;
            if (ax == hw + 1 || az == hl + 1) {
                // The only gate is three wide, at the middle of the +z side.
                boolean gate = az == hl + 1 && dz > 0 && ax <= 1;
                return (k == 1 && !gate) ? Mat.FENCE : null;
            }
            if (k == 1) {
                // A three-cell cauldron trough stands on the west side. Short grass is sprinkled
                // where the hash is below 0.12.
                if (dx == -(hw - 1) && Math.abs(dz) <= 1) return Mat.CAULDRON;
                if (dx == hw - 1 && dz == -(hl - 1)) return Mat.HAY;
                if (Noise.hash(x, z, 131L) < 0.12) return Mat.SHORT_GRASS;
            }
            return null;
        }
    }

    /** A path lane along the straight segment between two points, speckled with cobble toward its edges. */
    static final class Lane extends Piece.Surface {
        final int x0, z0, x1, z1;

        Lane(int x0, int z0, int x1, int z1) {
            // The bounds are the segment's bounding rectangle padded by two blocks.
            super(21, Math.min(x0, x1) - 2, Math.min(z0, z1) - 2, Math.max(x0, x1) + 2, Math.max(z0, z1) + 2, 0);
            this.x0 = x0; this.z0 = z0; this.x1 = x1; this.z1 = z1;
        }

        private double off(int x, int z) {
            double vx = x1 - x0, vz = z1 - z0;
            double len2 = vx * vx + vz * vz;
            // Projects the cell onto the segment, with t clamped to [0, 1], so points past an end
            // measure to that endpoint. A zero-length segment uses (x0, z0). For (0,0)-(10,0) and
            // cell (4,1), t = 0.4 and the offset is (0,1) to (4,0).
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * vx + (z - z0) * vz) / len2));
            return dist(x - (x0 + vx * t), z - (z0 + vz * t));
        }

        @Override
        protected boolean covers(int x, int z) {
            // The lane is kept to within 1.5 of the segment and to city ground.
            return off(x, z) <= 1.5 && Terrain.isCityGround(x, z);
        }

        @Override
        protected Mat surface(int x, int z, int k) {
            // The central band with offset up to 1 is always path. The outer band turns to cobble
            // where the hash is below 0.4.
            return off(x, z) > 1.0 && Noise.hash(x, z, 91L) < 0.4 ? Mat.COBBLE : Mat.PATH;
        }
    }

}
