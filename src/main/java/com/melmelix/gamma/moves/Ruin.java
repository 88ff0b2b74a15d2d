/*
 * Static server-side helpers that break blocks and time follow-up actions against a shared tick
 * clock. smash logs a block with RestoreLog. It then either flings it as tracked falling-block
 * debris, up to MAX_DEBRIS pieces, or destroys it without drops. crater scatters smashes over a
 * disc scaled by the player's ruin value, then shapes it with Shred.blob and adds particles and
 * sound. tick must run once per server tick to advance the clock, run due callbacks and retire
 * debris; clear drops all tracked debris and callbacks.
 */
package com.melmelix.gamma.moves;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.power.ModRules;
import com.melmelix.power.Shred;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class Ruin {

    /**
     * Once this many pieces are tracked, smash falls back to destroyBlock.
     */
    static final int MAX_DEBRIS = 320;
    /**
     * Base debris life in clock ticks; fling adds 0 to 19 more.
     */
    static final int DEBRIS_LIFE = 70;

    private static final List<Piece> DEBRIS = new ArrayList<>();
    private static final List<Later> LATER = new ArrayList<>();
    /**
     * Counts tick calls; clear leaves it unchanged.
     */
    private static int clock;

    private Ruin() {}

    static boolean allowed(ServerLevel level) {
        return ModRules.destructive(level);
    }

    /**
     * Returns false only if the position is unloaded or mayBreak refuses. Debris is flung only
     * when a fling vector is given, the cap is not reached, and the block has neither a block
     * entity nor a fluid.
     */
    static boolean smash(ServerLevel level, ServerPlayer p, BlockPos pos, Vec3 fling) {
        if (!level.isLoaded(pos) || !GammaMoves.mayBreak(level, p, pos)) return false;
        BlockState s = level.getBlockState(pos);
        RestoreLog.broken(level, pos, s);
        if (fling != null && DEBRIS.size() < MAX_DEBRIS
                && !s.hasBlockEntity() && s.getFluidState().isEmpty()) {
            level.levelEvent(2001, pos, Block.getId(s));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            fling(level, pos, s, fling);
            return true;
        }
        level.destroyBlock(pos, false, p);
        return true;
    }

    private static void fling(ServerLevel level, BlockPos pos, BlockState s, Vec3 v) {
        FallingBlockEntity f = FallingBlockEntity.fall(level, pos, s);
        f.disableDrop();
        f.dropItem = false;
        f.setDeltaMovement(v);
        f.hurtMarked = true;
        // E.g. clock 500 gives a removal deadline between 570 and 589.
        DEBRIS.add(new Piece(f, clock + DEBRIS_LIFE + level.getRandom().nextInt(20)));
    }

    static void crater(ServerLevel level, ServerPlayer p, Vec3 centre, double fullRadius,
                       double fullDepth, double up, int fullDebris, double speed, Vec3 push) {
        // Scale factor: 1 without a player, otherwise 0.55 + 0.45 * ruin; ruin 0 turns radius 4
        // into 2.2 and debris 20 into 11.
        double m = p == null ? 1.0 : 0.55 + 0.45 * GammaMoves.ruin(p);
        double radius = fullRadius * m;
        double depth = fullDepth * m;
        int debris = (int) Math.round(fullDebris * m);
        // The radius check uses the scaled radius, so weak casts can do nothing.
        if (!allowed(level) || radius < 0.8) return;
        RandomSource rnd = level.getRandom();
        // Allows three attempts per wanted piece, since misses without ground or refused smashes
        // do not count.
        int n = 0, tries = debris * 3;
        for (int i = 0; i < tries && n < debris; i++) {
            double a = rnd.nextDouble() * (float) (Math.PI * 2);
            // The square root spreads points evenly over the disc's area rather than bunching them
            // at the centre.
            double d = Math.sqrt(rnd.nextDouble()) * radius;
            double x = centre.x + Math.cos(a) * d;
            double z = centre.z + Math.sin(a) * d;
            BlockPos g = Shockwave.ground(level, x, centre.y, z);
            if (g == null) continue;
            // Outward speed factor runs from 0.25 at the centre to 1.0 at the rim; halfway out
            // gives 0.625.
            double out = 0.25 + 0.75 * (d / Math.max(0.5, radius));
            Vec3 v = new Vec3(Math.cos(a) * out * speed,
                (0.45 + rnd.nextDouble() * 0.55) * speed + 0.25,
                Math.sin(a) * out * speed);
            if (push != null) v = v.add(push.scale(0.5 + rnd.nextDouble() * 0.5));
            if (smash(level, p, g, v)) n++;
        }
        Shred.as(p, () -> Shred.blob(level, centre, radius, up, depth, 0.35, false));

        BlockPos g = Shockwave.ground(level, centre.x, centre.y, centre.z);
        BlockState gs = g == null ? null : level.getBlockState(g);
        if (gs != null && !gs.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, gs),
                centre.x, centre.y + 0.3, centre.z,
                (int) Math.min(160, 30 + radius * radius * 6), radius * 0.45, 0.3, radius * 0.45, 0.35);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
            centre.x, centre.y + 0.4, centre.z,
            (int) Math.min(30, 4 + radius * 3), radius * 0.4, 0.2, radius * 0.4, 0.03);
        GammaMoves.sound(level, centre, SoundEvents.GENERIC_EXPLODE,
            (float) Math.min(4.0, 1.0 + radius * 0.4), 0.55f + rnd.nextFloat() * 0.15f);
    }

    static void later(int ticks, Runnable run) {
        LATER.add(new Later(clock + Math.max(0, ticks), run));
    }

    /**
     * Due callbacks are collected first and run after the scan, so a callback may call later
     * without disturbing iteration; new entries run on a later tick.
     */
    static void tick(MinecraftServer server) {
        clock++;
        if (!LATER.isEmpty()) {
            List<Later> due = new ArrayList<>();
            Iterator<Later> it = LATER.iterator();
            while (it.hasNext()) {
                Later l = it.next();
                if (clock >= l.at) { it.remove(); due.add(l); }
            }
            for (Later l : due) l.run.run();
        }
        // Reverse order keeps index-based removal from skipping entries.
        for (int i = DEBRIS.size() - 1; i >= 0; i--) {
            Piece p = DEBRIS.get(i);
            FallingBlockEntity f = p.block;
            if (!f.isAlive()) {
                if (f.level() instanceof ServerLevel sl)
                    sl.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
                DEBRIS.remove(i);
            } else if (clock >= p.until) {
                if (f.level() instanceof ServerLevel sl)
                    sl.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
                f.discard();
                DEBRIS.remove(i);
            }
        }
    }

    static void clear() {
        for (Piece p : DEBRIS) if (p.block.isAlive()) p.block.discard();
        DEBRIS.clear();
        LATER.clear();
    }

    private record Piece(FallingBlockEntity block, int until) {}
    private record Later(int at, Runnable run) {}
}
