package com.melmelix.world.asgard.gen;

/** The Aerie: a walled square compound with a tower at each corner and an
 *  approach stair from the west. Inside are four areas: stables to the north,
 *  barracks to the south, the armory to the west and an open yard with a pad
 *  in the middle. This file defines its grid and exposes the positions of its
 *  beds, stalls and stands. */
public final class AeriePieces {

    /**
     * Half-width of the square in blocks; the outer walls sit at u or w equal to plus or minus
     * HALF, so the compound spans 73 blocks per side.
     */
    public static final int HALF = 36;
    /**
     * Pad centre relative to the compound centre: 10 blocks east, on the centre line.
     */
    public static final int PAD_U = 10, PAD_W = 0;

    /** World x of the compound centre. */
    public static final int CX = -348;
    /** World z of the compound centre. */
    public static final int CZ = 0;
    /** Floor level. */
    public static final int FLOOR = 114;
    /** Top of the outer walls and the wing roofs. */
    static final int WALL_TOP = 124;
    /** Roof level of the corner towers. */
    static final int TOWER_TOP = 136;

    /** Bed positions {u, w} relative to the centre, along the barracks' south wall. */
    public static final int[][] BEDS = {
        { 28, 34}, {-28, 34}, {-20, 34}, {-12, 34}, {-4, 34}, {4, 34}, {12, 34}, {20, 34},
    };

    // Relative coordinates (absolute = CX + u / CZ + w).
    /** Stable stall positions {u, w}, every 8 blocks along the stables. */
    public static final int[][] STALLS = {
        {-28, -29}, {-20, -29}, {-12, -29}, {-4, -29}, {4, -29}, {12, -29}, {20, -29}, {28, -29},
    };
    /** Stand positions {u, w} along the west wall. */
    public static final int[][] STANDS = {
        {-33, -9}, {-33, -6}, {-33, 6}, {-33, 9},
    };

    /** World x of a relative u, at the block centre. */
    public static double x(int u) { return CX + u + 0.5; }
    /** World z of a relative w, at the block centre. */
    public static double z(int w) { return CZ + w + 0.5; }

    private AeriePieces() {}

    static final class Aerie extends Piece {
        Aerie() {
            // Extends 12 blocks further west than east to take the approach stair (dx down to
            // -48), and reaches down to y 98, below the stair's lowest cream at 99.
            super(46, new Box(CX - HALF - 12, 98, CZ - HALF - 1, CX + HALF + 1, FLOOR + 26, CZ + HALF + 1));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            // Offsets from the centre; the whole plan is symmetric in adx and adz except where
            // signed dx or dz picks a wing.
            int dx = x - CX, dz = z - CZ;
            int adx = Math.abs(dx), adz = Math.abs(dz);

            // The western approach stairs: a cream causeway that climbs from
            // the ground up to the door in the west wall. Placed first so the
            // wall doesn't clip it.
            if (dx < -HALF && adz <= 3) {
                // At dx = -37 this is 1, and at the far end of the bounding box, dx = -48, it is
                // 12.
                int stepDown = -HALF - dx;            // 1 next to the wall, up to 12 at the far end
                int topHere = FLOOR + 1 - stepDown;   // stair top here (114 -> 103)
                // Where the terrain already reaches the step, the column is left to the terrain so
                // no stair floats inside a hill.
                if (topHere <= Terrain.heightAt(x, z)) return null; // column submerged
                return y == topHere ? Mat.STAIRS_E
                     : (y < topHere && y >= 99 ? Mat.CREAM
                     : (y > topHere && y <= topHere + 4 ? Mat.AIR : null));
            }

            // Nothing outside the walls.
            if (adx > HALF || adz > HALF) return null;
            // The foundation fills only down to 99, matching the box floor of 98 with one spare
            // layer.
            if (y < FLOOR) return y >= 99 ? Mat.CREAM : null; // foundation only
            if (y == FLOOR) return floor(dx, dz);
            int h = y - FLOOR;

            // A 5 by 5 footprint (adx and adz from 32 to 36) at each corner; checked before the
            // wall test so towers replace the walls there.
            boolean corner = adx >= HALF - 4 && adz >= HALF - 4;
            if (corner) return tower(dx, dz, y);

            boolean wall = adx == HALF || adz == HALF;
            if (wall) {
                // The doors: centred on the east and west walls.
                if (adx == HALF && adz <= 3 && h <= 7) return h == 7 ? Mat.GOLD_FLUTED : Mat.AIR;
                // Alternating gold blocks one layer above the wall top form crenellations;
                // anything higher is left untouched.
                if (y > FLOOR + 10) return y == FLOOR + 11 && (adx + adz) % 2 == 0 ? Mat.GOLD : null;
                if (h == 1 || y == FLOOR + 10) return Mat.GOLD;
                // Windows fall every 4 blocks along the wall; the coordinate used is the one
                // running along that wall.
                if (h >= 4 && h <= 7 && ((adx == HALF ? dz : dx) % 4 == 0)) return Mat.GLASS; // strip windows
                return Mat.CREAM;
            }

            // Interior: four areas split at the cardinal axes.
            if (dz <= -16) return stables(dx, dz, h, y);   // north: stables
            if (dz >= 16) return barracks(dx, dz, h, y);   // south: barracks
            if (dx <= -16) return armory(dx, dz, h, y);    // west: armory
            return yard(dx, dz, h);                        // the open yard
        }

        /** Floor: a paved pad with a gold ring in the yard, a smooth stone
         *  ring west of it, sand elsewhere in the yard. */
        private static Mat floor(int dx, int dz) {
            // Matches the interior split in at(): yard cells are those not claimed by a wing.
            if (dz > -16 && dz < 16 && dx > -16) {
                // The outdoor yard.
                double dd = dist(dx - PAD_U, dz - PAD_W);
                // Ring at radius 4.4 to 5.6 and a centre dot below 1.0 are gold; the rest of the
                // 5.5 disc is paving.
                if (dd <= 5.5) return Math.abs(dd - 5.0) < 0.6 || dd < 1.0 ? Mat.GOLD : Mat.PAVING;
                // A ring of radius about 4 centred 4 blocks west of the compound centre.
                if (Math.abs(dist(dx + 4, dz) - 4.0) < 0.5) return Mat.SMOOTH_STONE;
                return Mat.SAND;
            }
            // Spruce planks under the stables, quartz everywhere else.
            if (dz <= -16) return Mat.SPRUCE_PLANKS;   // stables
            return Mat.QUARTZ;
        }

        private static Mat tower(int dx, int dz, int y) {
            // Tower-local offsets: 0 at the tower centre (|d| = 34), -2 or +2 at its edges.
            int adx = Math.abs(dx) - (HALF - 2);
            int adz = Math.abs(dz) - (HALF - 2);
            // The shaft is the tower's outer ring; the 3 by 3 inside stays hollow.
            boolean shaft = Math.abs(adx) == 2 || Math.abs(adz) == 2;
            if (y > FLOOR + 22) { // crenellated roof
                // The centre light and the crenellations sit one layer above the gold roof slab at
                // FLOOR + 22.
                if (y == FLOOR + 23) return shaft && (adx + adz) % 2 == 0 ? Mat.GOLD : (adx == 0 && adz == 0 ? Mat.LIGHT : null);
                return adx == 0 && adz == 0 && y <= FLOOR + 25 ? Mat.GOLD_FLUTED : null;
            }
            if (!shaft) return y == FLOOR + 22 ? Mat.GOLD : Mat.AIR;
            if (Math.abs(adx) == 2 && Math.abs(adz) == 2) return Mat.GOLD_FLUTED; // corner buttress
            int h = y - FLOOR;
            // Glass for heights 2 to 4, 8 to 10 and so on, only on the middle column of each face.
            return (h % 6 >= 2 && h % 6 <= 4) && (adx == 0 || adz == 0) ? Mat.GLASS : Mat.CREAM;
        }

        /** North wing — the stables. An open south face with lit pillars every
         *  8 blocks, a row of stalls divided by log-and-fence posts every 8
         *  blocks, hay and a cauldron against the rear wall. */
        private static Mat stables(int dx, int dz, int h, int y) {
            if (y == FLOOR + 10) return Mat.GOLD;        // roof
            if (y > FLOOR + 10) return null;
            if (dz == -16) { // the south face: pillars with lights, open between them
                return Math.floorMod(dx, 8) == 4 ? (h == 6 ? Mat.LIGHT : Mat.GOLD_FLUTED)
                    : (h == 9 ? Mat.GOLD : Mat.AIR);
            }
            // The 4 rows just behind the open face (dz -19 to -17) are an open aisle; stalls start
            // at dz -20.
            if (dz >= -HALF + 13) return (h == 9 && Math.floorMod(dx, 8) == 0 && dz == -20 ? Mat.HANGING_LANTERN : Mat.AIR);
            // Stall dividers every 8 blocks.
            int mod = Math.floorMod(dx + HALF - 4, 8);
            // The strict bounds skip the outermost dividers, where the towers and side walls
            // already close the row.
            if (mod == 0 && dx > -HALF + 4 && dx < HALF - 4) return h <= 2 ? (h == 2 ? Mat.FENCE : Mat.SPRUCE_LOG) : Mat.AIR;
            if (dz == -(HALF - 2) && h == 1) { // rear wall: hay and a cauldron in each stall
                return mod == 1 ? Mat.HAY : mod == 7 ? Mat.CAULDRON : null;
            }
            if (dz == -(HALF - 2) && h == 2 && mod == 1) return Mat.HAY;
            return Mat.AIR;
        }

        /** South wing — the barracks. Beds along the south wall with a barrel
         *  at each foot; east of a partition wall, a room with bookshelves,
         *  a crafting table and a carpet. */
        private static Mat barracks(int dx, int dz, int h, int y) {
            if (y == FLOOR + 10) return Mat.GOLD;
            if (y > FLOOR + 10) return null;
            if (dz == 16) { // north face: pillars with lights, open doorways between them
                if (Math.floorMod(dx, 8) == 4) return h == 6 ? Mat.LIGHT : Mat.GOLD_FLUTED;
                // Leaves 4-wide doorways (floorMod 6, 7, 0, 1) centred between the pillars at
                // floorMod 4.
                return (h <= 3 && Math.floorMod(dx, 8) >= 6) || (h <= 3 && Math.floorMod(dx, 8) <= 1) ? Mat.AIR
                    : (h == 9 ? Mat.GOLD : Mat.CREAM);
            }
            // The doorway here spans dz 24 to 26, the same rows where the east room's carpet
            // starts.
            if (dx == 21 && dz > 16) return h <= 3 && dz >= 24 && dz <= 26 ? Mat.AIR : (h == 1 || h == 9 ? Mat.GOLD : Mat.CREAM); // partition wall with a doorway
            if (h == 1) {
                for (int[] b : BEDS) {
                    if (dx == b[0] && dz == b[1]) return Mat.BED_HEAD_S;
                    if (dx == b[0] && dz == b[1] - 1) return Mat.BED_FOOT_S;
                    // The barrel stands one block past the bed foot; the bed at dx 28 lies east of
                    // the partition and gets none.
                    if (dx == b[0] && dz == b[1] - 2 && dx < 21) return Mat.BARREL; // west of the partition
                }
                if (dx > 21) {
                    if (dz == HALF - 2 && (dx == 25 || dx == 31)) return Mat.BOOKSHELF;
                    if (dx == HALF - 2 && dz == 26) return Mat.CRAFTING;
                    return Math.abs(dx - 28) <= 3 && dz >= 24 && dz <= 30 ? Mat.CARPET_BLUE : null;
                }
                return dz == 25 && dx > -(HALF - 2) && dx < 21 ? Mat.CARPET_BLUE : null; // carpet runner along the beds
            }
            if (h == 2 && dx > 21 && dz == HALF - 2 && (dx == 25 || dx == 31)) return Mat.BOOKSHELF;
            if (h == 9 && dz == 25 && Math.floorMod(dx, 8) == 4) return Mat.HANGING_LANTERN;
            return Mat.AIR;
        }

        /** West wing — the armory. Anvil, grindstone, smithing table and
         *  blast furnace along the north side; a log-and-fence rack with
         *  barrels in front of it along the south side. */
        private static Mat armory(int dx, int dz, int h, int y) {
            if (y == FLOOR + 10) return Mat.GOLD;
            if (y > FLOOR + 10) return null;
            if (dx == -16) { // east face: a doorway onto the yard
                return h <= 6 && Math.abs(dz) <= 3 ? Mat.AIR : (h == 1 || h == 9 ? Mat.GOLD : Mat.CREAM);
            }
            if (h == 1) {
                if (dx == -(HALF - 16) && dz == -(HALF - 23)) return Mat.ANVIL;
                if (dx == -(HALF - 14) && dz == -(HALF - 23)) return Mat.GRINDSTONE;
                if (dx == -(HALF - 12) && dz == -(HALF - 23)) return Mat.SMITHING;
                if (dx == -(HALF - 9) && dz == -(HALF - 23)) return Mat.BLAST_FURNACE_S;
            }
            // Rack runs along dz 14 for dx -33 to -18; logs fall every 3 blocks with fence between
            // at h 2.
            if (dz == HALF - 22 && dx > -(HALF - 2) && dx < -(HALF - 19) && h <= 2) {
                return Math.floorMod(dx, 3) == 0 ? Mat.SPRUCE_LOG : (h == 2 ? Mat.FENCE : null); // weapon rack
            }
            // One row in front of the rack, offset by one from the log positions.
            if (dz == HALF - 23 && dx > -(HALF - 2) && dx < -(HALF - 19) && h == 1 && Math.floorMod(dx, 3) == 1) return Mat.BARREL; // barrels in front of the rack
            if (h == 9 && dx == -(HALF - 11) && Math.floorMod(dz, 8) == 0) return Mat.HANGING_LANTERN;
            return Mat.AIR;
        }

        /** The open yard: a target line to the north, a straw dummy line to
         *  the south and lantern posts around the pad. */
        private static Mat yard(int dx, int dz, int h) {
            // North lane: targets on fence posts.
            if (dz == -(HALF - 23) && dx >= -12 && dx <= 2 && Math.floorMod(dx, 4) == 0) return h == 1 ? Mat.FENCE : (h == 2 ? Mat.TARGET : Mat.AIR);
            // South lane: hay dummies on fence posts.
            if (dz == HALF - 23 && dx >= -12 && dx <= 2 && Math.floorMod(dx, 4) == 2) return h == 1 ? Mat.FENCE : (h == 2 ? Mat.HAY : Mat.AIR);
            // Lantern posts at the four corners around the pad.
            if (Math.abs(dx - PAD_U) == 7 && Math.abs(dz) == 7 && h <= 4) {
                // The lantern sits on three fence posts.
                return h == 4 ? Mat.LANTERN : Mat.FENCE;
            }
            return Mat.AIR;
        }
    }

}
