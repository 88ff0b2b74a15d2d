package com.melmelix.ironman.hulkbuster;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gantry's shape: seven wide, five deep, seven tall.
 *
 * Cells are given in local coordinates as (x, y, z, kind): x across, positive to the 
 * left of the facing; y up from the core; z along the facing, positive forward. The 
 * deck is at y0 with the core at its centre, solid uprights stand at |x| = 3, a beam 
 * runs across the top at y6, and a wall closes the back at z = -2.
 */
public final class HulkbusterGantryDesign {

    /**
     * The design spans seven across (x -3..3), seven up (y 0..6) and five along the facing (z
     * -2..2).
     */
    public static final int WIDTH = 7;
    public static final int DEPTH = 5;
    public static final int HEIGHT = 7;

    /** Height of the deck surface above the core block's base. */
    public static final double DECK = 0.375;

    public static final double COMPUTER_RANGE = 12.0;

    /** Part kinds, as stored in {@link HulkbusterGantryPartBlock#KIND}. */
    public static final int DECK_PLATE = 0;
    public static final int SOLID = 1;

    /** Every frame cell as (x, y, z, kind) in local coordinates. */
    public static final int[][] PARTS = build();

    private HulkbusterGantryDesign() {}

    private static int[][] build() {
        List<int[]> p = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // The core's own cell is left out of the deck.
                if (x == 0 && z == 0) continue;
                p.add(new int[]{x, 0, z, DECK_PLATE});
            }
        }

        /* The side uprights, from the deck up to under the top beam. */
        for (int side = -1; side <= 1; side += 2) {
            for (int z = -1; z <= 1; z++) {
                // Uprights stand only at z -1..1, from y0 to y5, directly under the beam.
                for (int y = 0; y <= 5; y++) p.add(new int[]{side * 3, y, z, SOLID});
            }
        }

        /* The top beam across the full width, then the back wall. */
        for (int x = -3; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) p.add(new int[]{x, 6, z, SOLID});
        }
        for (int x = -2; x <= 2; x++) {
            // The wall starts at y1 because its bottom row, z = -2 at y0, is already deck plate.
            for (int y = 1; y <= 5; y++) p.add(new int[]{x, y, -2, SOLID});
        }

        // Index 3 of each entry is the kind, either DECK_PLATE or SOLID.
        return p.toArray(new int[0][]);
    }

    /** Position of a structural cell at a local offset: {@code (x left, y up, z forward)}. */
    public static BlockPos cell(BlockPos core, Direction facing, int lx, int ly, int lz) {
        // Left is the counter-clockwise side of the facing. Facing NORTH, lx = 1 moves west and lz
        // = 1 moves north.
        return core.relative(facing.getCounterClockWise(), lx).relative(facing, lz).above(ly);
    }

    /** World position of a local point, measured from the centre of the core block. */
    public static Vec3 point(BlockPos core, Direction facing, double lx, double ly, double lz) {
        Direction l = facing.getCounterClockWise();
        // x and z are measured from the block centre (+0.5), but y from the block's base, so ly =
        // DECK is the deck surface.
        return new Vec3(
                core.getX() + 0.5 + l.getStepX() * lx + facing.getStepX() * lz,
                core.getY() + ly,
                core.getZ() + 0.5 + l.getStepZ() * lx + facing.getStepZ() * lz);
    }

    /**
     * Whether every cell of the 7x7x5 volume is replaceable and the ground under the deck 
     * is sturdy at its corners, edge midpoints and centre. With {@code skipCore} the 
     * core's own cell is not checked.
     */
    public static boolean clear(Level level, BlockPos core, Direction facing, boolean skipCore) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -2; z <= 2; z++) {
                // 7 x 5 x 7 = 245 cells are checked, including the corners the frame never fills.
                for (int y = 0; y <= HEIGHT - 1; y++) {
                    if (skipCore && x == 0 && y == 0 && z == 0) continue;
                    if (!level.getBlockState(cell(core, facing, x, y, z)).canBeReplaced()) return false;
                }
            }
        }
        // Nine support points, at x and z in {-2, 0, 2}, one block below the deck.
        for (int x = -2; x <= 2; x += 2) {
            for (int z = -2; z <= 2; z += 2) {
                BlockPos under = cell(core, facing, x, -1, z);
                if (!level.getBlockState(under).isFaceSturdy(level, under, Direction.UP)) return false;
            }
        }
        return true;
    }

    /** A box around the frame with room to spare. */
    public static AABB bounds(BlockPos core) {
        // Nine wide and deep around the core, from its base to nine blocks up. That leaves one
        // block spare beside the uprights and two above the beam.
        return new AABB(core).inflate(4.0, 0.0, 4.0).expandTowards(0, HEIGHT + 1, 0);
    }
}
