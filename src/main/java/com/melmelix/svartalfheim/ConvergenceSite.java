package com.melmelix.svartalfheim;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where a rift may stand: a loaded, entity-ticking spot on solid ground,
 * clear of blocks over the rift's full size and open to the sky, searched
 * in rings around the player.
 */
final class ConvergenceSite {
    static final int ATTEMPTS = 220;

    /** Ordered nearest-first. */
    private static final int[] RINGS = { 6, 8, 10, 12, 15, 18, 22, 26, 30 };

    /** Horizontal reach and height of the space the rift needs clear. */
    private static final int REACH = Mth.ceil(ConvergenceRiftEntity.RADIUS);
    /**
     * A disc of radius 3.6 is 7.2 tall, so 8 blocks plus one spare: 9.
     */
    private static final int HEIGHT = Mth.ceil(ConvergenceRiftEntity.RADIUS * 2.0f) + 1;

    record Site(Vec3 centre, float yaw) {}

    private ConvergenceSite() {}

    /** Whether the player's eyes can see the sky. */
    static boolean inTheOpen(ServerPlayer p) {
        return p.serverLevel().canSeeSky(BlockPos.containing(p.getEyePosition()));
    }

    /** Null when no candidate within the rings is clear. */
    static Site find(ServerLevel level, ServerPlayer p) {
        // Horizontal look direction; straight up or down falls back to +Z.
        Vec3 look = p.getLookAngle().multiply(1.0, 0.0, 1.0);

        // Looking almost straight up or down leaves no usable horizontal direction.
        if (look.lengthSqr() < 1.0e-4) {
            look = new Vec3(0.0, 0.0, 1.0);
        } else {
            look = look.normalize();
        }

        double ahead = Math.atan2(look.z, look.x);

        int px = Mth.floor(p.getX());
        int pz = Mth.floor(p.getZ());

        /*
         * Height to compare sites against: the player's own feet, or the
         * ground surface above them when they are under a roof.
         */
        int refY = Mth.floor(p.getY());
        // Under a roof the feet height would favour sites inside caves, so the surface above is
        // used, but only when that chunk is loaded.
        if (!inTheOpen(p) && level.hasChunk(px >> 4, pz >> 4)) {
            refY = groundTop(level, px, pz) + 1;
        }

        Site best = null;
        double bestScore = Double.MAX_VALUE;
        int tries = 0;

        // Candidates stop after ATTEMPTS in total across all rings, so a crowded area costs
        // bounded work.
        search:
        for (int r = 0; r < RINGS.length; r++) {
            int d = RINGS[r];

            // Roughly one candidate every two and a half blocks round the ring.
            int steps = Mth.clamp(Math.round((float) (Math.PI * 2.0 * d / 2.5)), 12, 32);

            for (int i = 0; i < steps; i++) {
                if (tries++ >= ATTEMPTS) break search;

                // Start dead ahead, then alternate sides outward.
                int spiral = (i + 1) / 2 * (i % 2 == 0 ? -1 : 1);
                double off = spiral * Math.PI * 2.0 / steps;

                int x = Mth.floor(p.getX() + Math.cos(ahead + off) * d);
                int z = Mth.floor(p.getZ() + Math.sin(ahead + off) * d);

                int base = clearAt(level, x, z);
                if (base == Integer.MIN_VALUE) continue;

                // Distance out, difference in height, then angle off dead-ahead.
                double score =
                        Math.hypot(x + 0.5 - p.getX(), z + 0.5 - p.getZ())
                                + 1.5 * Math.abs(base - refY)
                                + 2.0 * Math.abs(off);

                if (score < bestScore) {
                    bestScore = score;

                    // The disc's lower edge sits slightly below the ground.
                    Vec3 centre = new Vec3(x + 0.5, base + ConvergenceRiftEntity.RADIUS - 0.3, z + 0.5);

                    // Face the player.
                    double fx = p.getX() - centre.x;
                    double fz = p.getZ() - centre.z;
                    // Negated x with atan2 matches the game's yaw, where 0 faces +Z.
                    float yaw = (float) (Mth.atan2(-fx, fz) * Mth.RAD_TO_DEG);

                    best = new Site(centre, yaw);
                }
            }

            // Sites on further rings score at least their ring distance
            // minus one, so they cannot beat a score already that low.
            int nearestLeft = Integer.MAX_VALUE;

            for (int j = r + 1; j < RINGS.length; j++) {
                nearestLeft = Math.min(nearestLeft, RINGS[j]);
            }

            // A candidate at ring distance d lies at least about d - 1 away, so once the best
            // score is that low no further ring can win.
            if (best != null && bestScore <= nearestLeft - 1) break;
        }

        return best;
    }

    /**
     * Top of the ground below the highest non-leaf motion-blocking block,
     * stepping down through replaceable blocks until reaching a solid,
     * fluid or fire block, or the build floor.
     */
    private static int groundTop(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                x,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1,
                z
        );

        // Stops at the build floor, which callers treat as no ground.
        while (at.getY() > level.getMinBuildHeight()) {
            BlockState s = level.getBlockState(at);

            if (!s.canBeReplaced() || !s.getFluidState().isEmpty() || s.is(BlockTags.FIRE)) {
                break;
            }

            at.move(0, -1, 0);
        }

        return at.getY();
    }

    private static int clearAt(ServerLevel level, int x, int z) {
        // Every chunk the rift's footprint touches must be loaded, so reading block states never
        // loads or generates a chunk.
        for (int cx = (x - REACH) >> 4; cx <= (x + REACH) >> 4; cx++) {
            for (int cz = (z - REACH) >> 4; cz <= (z + REACH) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return Integer.MIN_VALUE;
            }
        }

        int groundY = groundTop(level, x, z);

        int base = groundY + 1;
        int top = base + HEIGHT;

        // Rejects columns with no ground above the floor and rifts whose top would pass the build
        // ceiling.
        if (groundY <= level.getMinBuildHeight() || top >= level.getMaxBuildHeight()) {
            return Integer.MIN_VALUE;
        }

        // Only where entities are ticking.
        if (!level.isPositionEntityTicking(new BlockPos(x, base, z))) {
            return Integer.MIN_VALUE;
        }

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, groundY, z);
        BlockState ground = level.getBlockState(at);

        if (!ground.getFluidState().isEmpty()) return Integer.MIN_VALUE;
        if (ground.is(BlockTags.LEAVES)) return Integer.MIN_VALUE;
        // Ground must actually hold something up; collisionless blocks such as carpets of plants
        // do not count.
        if (ground.getCollisionShape(level, at).isEmpty()) return Integer.MIN_VALUE;

        // Half a block beyond the rift's radius.
        double reach = ConvergenceRiftEntity.RADIUS + 0.5;

        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                // Only the round footprint is checked, not the square corners.
                if (dx * dx + dz * dz > reach * reach) continue;

                int cx = x + dx;
                int cz = z + dz;

                // Reject ground within reach that rises more than one block
                // above the base.
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) > base + 1) {
                    return Integer.MIN_VALUE;
                }

                for (int y = base; y <= top; y++) {
                    at.set(cx, y, cz);

                    if (!empty(level, at)) return Integer.MIN_VALUE;
                }
            }
        }

        // The column above the rift must see the sky.
        return level.canSeeSky(new BlockPos(x, top + 1, z)) ? base : Integer.MIN_VALUE;
    }

    /** Air, or a replaceable or collisionless flower block with no fluid and no fire. */
    private static boolean empty(ServerLevel level, BlockPos at) {
        BlockState s = level.getBlockState(at);

        if (s.isAir()) return true;
        if (!s.getFluidState().isEmpty()) return false;
        if (s.is(BlockTags.FIRE)) return false;

        // && binds tighter than ||: any replaceable block passes, and a flower passes only without
        // collision.
        return s.canBeReplaced() || s.is(BlockTags.FLOWERS) && s.getCollisionShape(level, at).isEmpty();
    }

}
