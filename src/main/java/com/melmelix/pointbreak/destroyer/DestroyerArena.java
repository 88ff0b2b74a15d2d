package com.melmelix.pointbreak.destroyer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The Destroyer arena, built around the centre marker: a round sand floor of
 * radius 38 with a shallow crater in the middle, a low wall ring at the rim,
 * four iron-bar posts with sea-lantern caps and scattered dead bushes.
 */
public final class DestroyerArena {

    /**
     * R is the floor radius in blocks; DEPTH is how far the fill reaches below the origin; CRATER
     * is the crater radius.
     */
    public static final int R = 38;
    public static final int DEPTH = 6;
    public static final int CRATER = 7;

    private DestroyerArena() {
    }

    public static BoundingBox box(BlockPos o) {
        // One block of margin around the radius, with the top two above DEPTH so the posts and
        // caps at dy 1..6 are included.
        return new BoundingBox(o.getX() - R - 1, o.getY() - DEPTH - 1, o.getZ() - R - 1,
                o.getX() + R + 1, o.getY() + DEPTH + 2, o.getZ() + R + 1);
    }

    /** The crater floor at its centre. */
    public static Vec3 centre(BlockPos o) {
        // craterDepth(0, 0) is 3, so the centre stands on the crater floor three blocks below the
        // rim level.
        return new Vec3(o.getX() + 0.5, o.getY() + 1 - craterDepth(0, 0), o.getZ() + 0.5);
    }

    /** A landing spot 14 blocks north of the centre, outside the crater. */
    public static Vec3 landing(BlockPos o) {
        return new Vec3(o.getX() + 0.5, o.getY() + 1, o.getZ() - 14 + 0.5);
    }

    private static int craterDepth(int dx, int dz) {
        double d = Math.sqrt(dx * dx + dz * dz);
        // A parabolic bowl: depth 3 at the centre, round(3*(1-0.25)) = 2 at d=3.5, and 0 from d=7
        // outward.
        return d >= CRATER ? 0 : (int) Math.round(3 * (1 - (d / CRATER) * (d / CRATER)));
    }

    private static long hash(int x, int z) {
        // Mixes the column coordinates into fixed bits, so block choice per column is the same on
        // every build and every clip.
        long h = x * 341873128712L + z * 132897987541L;
        h = (h ^ (h >>> 17)) * -7046029254386353131L;
        return h;
    }

    /** Block at offset (dx, dy, dz) from the origin, or null to leave the world as it is. */
    static BlockState at(int dx, int dy, int dz) {
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > R + 0.5) return null;
        int top = -craterDepth(dx, dz);
        long h = hash(dx, dz);

        if (dy <= top) {
            // Bit 8 of the hash lowers the fill's bottom by one block in about half the columns.
            if (dy < -DEPTH + (int) ((h >>> 8) & 1)) return null; // ragged bottom edge
            if (dy == top) {
                if (d < CRATER) {
                    // Inside the crater, 3 of 8 columns are coarse dirt, 2 gravel and 3 smooth
                    // sandstone.
                    return (h & 7) < 3 ? Blocks.COARSE_DIRT.defaultBlockState()
                            : (h & 7) < 5 ? Blocks.GRAVEL.defaultBlockState()
                            : Blocks.SMOOTH_SANDSTONE.defaultBlockState();
                }
                // One column in 16 on the outer floor is red sand.
                return (h & 15) == 0 ? Blocks.RED_SAND.defaultBlockState() : Blocks.SAND.defaultBlockState();
            }
            // Three layers of sandstone under the surface, then smooth sandstone down to the
            // bottom.
            return dy > top - 3 ? Blocks.SANDSTONE.defaultBlockState()
                    : Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        }

        // Low wall ring at the rim.
        if (d > R - 1 && dy == 1) return Blocks.SANDSTONE_WALL.defaultBlockState();
        // Four iron-bar posts with sea-lantern caps at the diagonal corners (±24, ±24).
        int ax = Math.abs(dx), az = Math.abs(dz);
        if ((ax == 24 && az == 24)) {
            if (dy >= 1 && dy <= 5) return Blocks.IRON_BARS.defaultBlockState();
            if (dy == 6) return Blocks.SEA_LANTERN.defaultBlockState();
        }
        // Scattered dead bushes between the crater and the rim.
        if (dy == 1 && d > CRATER + 2 && d < R - 3 && (h & 63) == 5) {
            return Blocks.DEAD_BUSH.defaultBlockState();
        }
        return null;
    }

    public static void build(ServerLevel level, BlockPos o, BoundingBox clip) {
        BoundingBox b = box(o);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only the overlap of the clip and the arena box is visited, so the arena can be built
        // piece by piece, for example chunk by chunk.
        for (int x = Math.max(clip.minX(), b.minX()); x <= Math.min(clip.maxX(), b.maxX()); x++) {
            for (int z = Math.max(clip.minZ(), b.minZ()); z <= Math.min(clip.maxZ(), b.maxZ()); z++) {
                for (int y = Math.max(clip.minY(), b.minY()); y <= Math.min(clip.maxY(), b.maxY()); y++) {
                    BlockState s = at(x - o.getX(), y - o.getY(), z - o.getZ());
                    if (s == null) continue;
                    // Blocks already in the wanted state are skipped, so rebuilding sends no
                    // updates for unchanged blocks.
                    if (level.getBlockState(p.set(x, y, z)) != s) {
                        // Neighbour-update flags are left out so placing many blocks does not
                        // trigger cascades of shape and physics updates.
                        level.setBlock(p, s, net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                                | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
    }
}
