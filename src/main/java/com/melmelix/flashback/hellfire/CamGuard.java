package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Moves camera keys out of solid blocks: a key inside collision is first pushed forward along its
 * view direction to the first clear spot, and failing that raised straight up; if neither finds
 * clear space within reach, the key is left as it was.
 */
final class CamGuard {

    /** Half-size of the camera's clearance box, in blocks. */
    private static final double NEAR = 0.15;

    /** How far along the view direction to search for clear space. */
    private static final double REACH = 8.0;
    /**
     * With a 0.2-block step, up to 40 points are tried along the view and then 20 points upward.
     */
    private static final double STEP = 0.2;

    private CamGuard() { }

    /** The keys, moved into free air where the current world blocks them. */
    static SceneCam.Key[] safe(ServerLevel level, SceneCam.Key... keys) {
        final SceneCam.Key[] out = new SceneCam.Key[keys.length];
        for (int i = 0; i < keys.length; i++) out[i] = safe(level, keys[i]);
        return out;
    }

    /** The keys, moved into free air, returned as a list. */
    static List<SceneCam.Key> safe(ServerLevel level, List<SceneCam.Key> keys) {
        final List<SceneCam.Key> out = new ArrayList<>(keys.size());
        for (SceneCam.Key k : keys) out.add(safe(level, k));
        return out;
    }

    /** One key, moved clear when free air exists within reach. */
    static SceneCam.Key safe(ServerLevel level, SceneCam.Key k) {
        if (level == null || k == null) return k;
        // Unloaded cells are skipped by the clearance check, so load the key's chunk first
        // (when the key is inside the world's bounds) to test it against real blocks.
        final int kcx = (int) Math.floor(k.pos().x) >> 4;
        final int kcz = (int) Math.floor(k.pos().z) >> 4;
        if (!level.hasChunk(kcx, kcz) && level.isInWorldBounds(BlockPos.containing(k.pos()))) {
            // getChunk loads the chunk if needed. Without it, the check would treat unloaded cells
            // as clear and pass the key unchanged.
            level.getChunk(kcx, kcz);
        }
        if (clear(level, k.pos())) return k;
        // First move the camera forward along the direction it looks, keeping the shot's framing.
        final Vec3 dir = Vec3.directionFromRotation(k.pitch(), k.yaw());
        for (double q = STEP; q <= REACH; q += STEP) {
            final Vec3 at = k.pos().add(dir.scale(q));
            if (clear(level, at)) {
                // The returned position lies 0.1 further along the view than the first clear point
                // tested.
                return new SceneCam.Key(at.add(dir.scale(0.1)), k.yaw(), k.pitch(), k.ticks());
            }
        }
        // Nothing clear along the view: climb up to 4 blocks.
        for (double q = STEP; q <= 4.0; q += STEP) {
            final Vec3 at = k.pos().add(0.0, q, 0.0);
            if (clear(level, at)) return new SceneCam.Key(at, k.yaw(), k.pitch(), k.ticks());
        }
        return k;
    }

    /** Whether the camera's small box at {@code at} touches no block collision. */
    static boolean clear(ServerLevel level, Vec3 at) {
        // The lens box is a 0.3-block cube, so it spans at most 2 cells per axis, or 8 blocks in
        // all.
        final AABB lens = new AABB(at.x - NEAR, at.y - NEAR, at.z - NEAR,
                                   at.x + NEAR, at.y + NEAR, at.z + NEAR);
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(lens.minX); x <= (int) Math.floor(lens.maxX); x++)
        for (int y = (int) Math.floor(lens.minY); y <= (int) Math.floor(lens.maxY); y++)
        for (int z = (int) Math.floor(lens.minZ); z <= (int) Math.floor(lens.maxZ); z++) {
            p.set(x, y, z);
            if (!level.isLoaded(p)) continue; // unloaded cells count as clear
            final BlockState st = level.getBlockState(p);
            // Air, barriers and light blocks never obstruct the camera.
            if (st.isAir() || st.is(Blocks.BARRIER) || st.is(Blocks.LIGHT)) continue;
            // Collision shape, not occlusion: blocks without collision count as clear.
            final VoxelShape shape = st.getCollisionShape(level, p);
            if (shape.isEmpty()) continue;
            // Collision boxes are block-relative and are moved to world coordinates before
            // testing.
            for (final AABB box : shape.toAabbs())
                if (box.move(x, y, z).intersects(lens)) return false;
        }
        return true;
    }
}
