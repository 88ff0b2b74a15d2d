package com.melmelix.storm.charge;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.world.StoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Grief-gated terrain destruction for the storm moves, so every move that breaks
 * ground goes through the same checks: the mob-griefing game rule and
 * {@link StoryProtection#canBreakByEffect}.
 */
public final class Terrain {

    private Terrain() {}

    /** The grief gate: terrain may only be broken while mob griefing is on. */
    public static boolean allowed(ServerLevel level) {
        // Every breaking helper returns 0 or false when the game rule is off.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * Destroy one block, unless it is air, a fluid, unbreakable, a block entity or
     * protected. The broken state is recorded in the {@link RestoreLog} first.
     *
     * @return whether the block actually came out
     */
    public static boolean rip(ServerLevel level, ServerPlayer owner, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(level, pos) < 0f || state.hasBlockEntity()) return false;
        if (!StoryProtection.canBreakByEffect(level, pos, owner)) return false;
        // The state is logged before removal, so the restore log always holds what was there.
        RestoreLog.broken(level, pos, state);
        // Flag 3 updates neighbours and notifies clients.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        return true;
    }

    /**
     * A bowl of {@code radius} scooped down to {@code depth} below {@code at},
     * breaking at most {@code budget} blocks.
     *
     * @return the number of blocks broken
     */
    public static int crater(ServerLevel level, ServerPlayer owner, Vec3 at,
                             double radius, double depth, int budget) {
        if (!allowed(level)) return 0;
        int broke = 0;
        // Sampled half a block down, so a point standing on the ground picks the surface block as
        // the centre.
        BlockPos centre = BlockPos.containing(at.x, at.y - 0.5, at.z);
        int ri = Mth.ceil(radius);
        for (int dy = 0; dy >= -Mth.ceil(depth); dy--) {
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double h2 = (double) (dx * dx + dz * dz) / (radius * radius);
                    // The depth shrinks toward the rim, giving a bowl. The 0.25 slack keeps the
                    // rim layer at dy 0. For example, with radius 3 and depth 2 at the centre, dy
                    // 0 to -2 are eligible, while at h2 = 1 only dy 0 is.
                    if (h2 > 1.0 || -dy > depth * (1.0 - h2) + 0.25) continue;
                    // The budget is checked before each attempt, and a failed rip does not use it
                    // up.
                    if (broke >= budget) return broke;
                    if (rip(level, owner, centre.offset(dx, dy, dz))) broke++;
                }
            }
        }
        return broke;
    }

    /**
     * A gouged trench along the ground from {@code start} to {@code end},
     * {@code width} to each side, from {@code deep} blocks below to {@code clear}
     * blocks above the start height, breaking at most {@code budget} blocks.
     *
     * @return the number of blocks broken
     */
    public static int sweep(ServerLevel level, ServerPlayer owner,
                            Vec3 start, Vec3 end, double width, int deep, int clear, int budget) {
        if (!allowed(level)) return 0;
        int broke = 0;
        Vec3 flat = new Vec3(end.x - start.x, 0, end.z - start.z);
        double len = flat.length();
        // A horizontal distance this close to 0 has no direction, so nothing breaks.
        if (len < 1.0E-3) return 0;
        Vec3 fwd = flat.scale(1.0 / len);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Steps of 0.8 along the trench and across it can sample the same block twice. The second
        // rip finds air and counts nothing.
        for (double t = 0; t <= len; t += 0.8) {
            for (double w = -width; w <= width; w += 0.8) {
                Vec3 p = start.add(fwd.scale(t)).add(side.scale(w));
                // The heights are taken from start.y for the whole length, so on sloping ground
                // the trench stays level.
                for (int dy = -deep; dy <= clear; dy++) {
                    if (broke >= budget) return broke;
                    if (rip(level, owner, BlockPos.containing(p.x, start.y + dy, p.z))) broke++;
                }
            }
        }
        return broke;
    }
}
