// Stand-in for the host's BlockGetter: only the members this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        @SuppressWarnings("unchecked")
        T t = be != null && be.getType() == type ? (T) be : null;
        return Optional.ofNullable(t);
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /** Walks the blocks on the line from the context's start to its end; the first shape hit wins. */
    default BlockHitResult clip(ClipContext context) {
        // When the start and end points are equal the game reports a miss at once, but this stub
        // still tests the block holding that point.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = delta.x > 0 ? 1 : delta.x < 0 ? -1 : 0;
        int stepY = delta.y > 0 ? 1 : delta.y < 0 ? -1 : 0;
        int stepZ = delta.z > 0 ? 1 : delta.z < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        int guard = 0;
        // Gives up after 16384 blocks and reports a miss, while the game's trace has no step cap
        // and runs to the end point.
        while (guard++ < 16384) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction side = nearestSide(from.x - to.x, from.y - to.y, from.z - to.z);
        return BlockHitResult.miss(to, side, BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB moved = box.move(pos);
            if (moved.contains(from)) {
                return new BlockHitResult(from, nearestSide(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
            }
            Optional<Vec3> at = moved.clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < bestDist) {
                bestDist = at.get().distanceToSqr(from);
                best = new BlockHitResult(at.get(), faceOf(moved, at.get()), pos, false);
            }
        }
        // Tests the fluid only when no block shape was hit; the game tests both and returns
        // whichever hit is nearer the start.
        if (best == null && context.fluid() == ClipContext.Fluid.ANY && !state.getFluidState().isEmpty()) {
            AABB water = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1,
                    pos.getY() + state.getFluidState().getHeight(this, pos), pos.getZ() + 1);
            Optional<Vec3> at = water.clip(from, to);
            if (at.isPresent()) {
                best = new BlockHitResult(at.get(), faceOf(water, at.get()), pos, false);
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 at) {
        double e = 1.0E-6;
        if (Math.abs(at.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(at.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(at.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(at.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    private static Direction nearestSide(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ay >= ax && ay >= az) return dy >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
