package com.melmelix.bossfight;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Lets a boss leap up to a target it cannot walk to.
 *
 * <p>When the target is well above the boss and the boss is stalled against
 * walls, it:
 *
 *   <ol>
 *     <li>stops and crouches for a short wind-up</li>
 *     <li>flies along an arc to a standable spot near the target</li>
 *   </ol>
 *
 * <p>It only fires when the boss is genuinely stuck (see {@link #stuck}).
 */

public final class BossSuperJump {
    private BossSuperJump() {}

    /** How much higher than the boss the target has to be before he'll jump. */
    private static final double RISE = 3.0;

    /** Horizontal distance past which the target is too far to jump to. */
    private static final double REACH = 24.0;

    /** Ticks without getting anywhere, before we consider ourselves stuck. */
    private static final int STALL = 60;

    /** How often to pay for a pathfind, to find out. */
    private static final int PATH_EVERY = 20;

    /** Failed pathfinds in a row, before we consider ourselves walled. */
    private static final int PATH_FAILS = 2;

    /** Ticks spent crouching before the leap. */
    private static final int WINDUP = 14;

    /** Ticks before a boss that's just jumped will jump again. */
    private static final int COOLDOWN = 100;

    /** Per-boss tracking. WeakHashMap: dead bosses clean themselves up. */
    private static final class State {
        Vec3 anchor;
        int anchorAt;
        int pathFails;
        int cooldownUntil;

        int windupAt = -1;   // crouching since this tick; -1 = not crouching

        int leapAt = -1;     // flying since this tick;    -1 = on the ground
        int leapTicks;
        Vec3 from;
        Vec3 to;
        double apex;
        boolean hadNoGravity;

        int lastTick = -1;   // last tick tick() was called; -1 = never
    }
    /**
     * Keyed by identity of the live Mob; entries go once the mob is unreferenced. WeakHashMap is
     * not synchronised, so it is meant to be touched only from the server thread.
     */
    private static final Map<Mob, State> STATES = new java.util.WeakHashMap<>();

    /** True while the boss is committed to the leap and must not be steered. */
    public static boolean active(Mob boss) {
        State s = STATES.get(boss);
        // A boss never ticked has no state and counts as inactive.
        return s != null && (s.windupAt >= 0 || s.leapAt >= 0);
    }

    /**
     * The boss calls this every tick. Returns {@code true} when it is
     * crouching or flying, and the caller should do nothing else.
     */
    public static boolean tick(Mob boss, LivingEntity target) {
        // Client-side copies never jump; the whole leap runs on the server.
        if (!(boss.level() instanceof ServerLevel level)) return false;
        State state = STATES.computeIfAbsent(boss, b -> new State());
        int now = boss.tickCount;
        // Recorded before any early return so watch() can tell that this tick ran.
        state.lastTick = now;

        // Committed to the leap: fly.
        if (state.leapAt >= 0) {
            flying(level, boss, state, now);
            return true;
        }

        // Crouching at the wall.
        if (state.windupAt >= 0) {
            // Target gone: drop the wind-up.
            if (target == null || !target.isAlive()) {
                // Only the crouch is undone here; no cooldown starts, so the boss can wind up
                // again once it has a target.
                boss.setPose(Pose.STANDING);
                state.windupAt = -1;
                return false;
            }
            crouching(level, boss, target, state, now);
            return true;
        }

        if (target == null || !target.isAlive()
                || boss.isPassenger() || !boss.isAlive()
                || now < state.cooldownUntil) {
            // Anchor is reset every tick while gated, so the stall timer only counts ticks spent
            // truly blocked.
            reset(state, boss, now);
            return false;
        }

        if (!stuck(level, boss, target, state, now)) return false;

        state.windupAt = now;
        boss.getNavigation().stop();
        boss.setPose(Pose.CROUCHING);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(),
                SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 1.6f, 0.5f);
        return true;
    }

    /**
     * Called every tick. If {@link #tick} was skipped while the boss was
     * crouching or flying, this releases it: pose and gravity are restored
     * and the cooldown starts.
     */
    public static void watch(Mob boss) {
        State state = STATES.get(boss);
        if (state == null || (state.windupAt < 0 && state.leapAt < 0)) return;
        // Tolerates one tick of lag: if tick() ran this tick or last tick, it still owns the leap.
        if (state.lastTick >= boss.tickCount - 1) return;

        // tick() wasn't called, so nobody is going to undo the pose
        // and restore the gravity.
        if (state.leapAt >= 0) {
            // Only a flying boss had gravity switched off; a crouching one never did.
            boss.setNoGravity(state.hadNoGravity);
            boss.fallDistance = 0f;
        }
        boss.setPose(Pose.STANDING);
        state.windupAt = -1;
        state.leapAt = -1;
        state.cooldownUntil = boss.tickCount + COOLDOWN;
    }

    /** Restarts the stall timer at the current position and forgets failed pathfinds. */
    private static void reset(State s, Mob boss, int now) {
        s.anchor = boss.position();
        s.anchorAt = now;
        s.pathFails = 0;
    }

    /**
     * The gate: target high enough and near enough, standing somewhere, and the
     * boss on the ground against walls. Then the boss counts as stuck once it
     * has stalled in place or its pathfinds keep failing.
     */
    private static boolean stuck(ServerLevel level, Mob boss, LivingEntity target, State s, int now) {
        double up = target.getY() - boss.getY();
        double flat = Math.hypot(target.getX() - boss.getX(), target.getZ() - boss.getZ());
        if (up < RISE || flat > REACH) { reset(s, boss, now); return false; }
        if (!boss.onGround()) { reset(s, boss, now); return false; }

        // The target has to be somewhere it can be landed next to.
        if (!standing(level, target)) { reset(s, boss, now); return false; }

        // It has to be next to an actual wall. No wall, no wind-up.
        if (walls(level, boss) < 2) { reset(s, boss, now); return false; }

        // 2.25 is 1.5 blocks squared; moving less than that, and not climbing 0.75 or more, counts
        // as no progress.
        if (s.anchor == null || boss.position().distanceToSqr(s.anchor) > 2.25
                || boss.getY() > s.anchor.y + 0.75) {
            // Made real progress, flat-out or uphill.
            s.anchor = boss.position();
            s.anchorAt = now;
        }
        boolean stalled = now - s.anchorAt >= STALL;

        // Pathfinding is costly, so it runs once per 20 ticks, on tickCount multiples, and
        // failures only count on those ticks. Two misses in a row take about 20 to 40 ticks,
        // sooner than the 60-tick stall.
        if (now % PATH_EVERY == 0) {
            Path path = boss.getNavigation().createPath(target, 1);
            if (path != null && path.canReach()) s.pathFails = 0;
            else s.pathFails++;
        }
        return stalled || s.pathFails >= PATH_FAILS;
    }

    /**
     * True when the target is on the ground, or has something solid within
     * two blocks below its feet.
     */
    private static boolean standing(ServerLevel level, LivingEntity t) {
        if (t.onGround()) return true;
        BlockPos at = t.blockPosition();
        for (int dy = 1; dy <= 2; dy++) {
            if (solid(level, at.below(dy))) return true;
        }
        return false;
    }

    /**
     * Number of horizontal directions with a solid block 1 to 3 blocks above
     * the boss's feet, within a few blocks past its half-width.
     */
    private static int walls(ServerLevel level, Mob boss) {
        BlockPos feet = boss.blockPosition();
        // Half the bounding width rounded up, never under 1, so probing begins just outside the
        // hitbox.
        int start = Math.max(1, Mth.ceil(boss.getBbWidth() * 0.5));
        int walls = 0;
        directions:
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Look a few blocks out past the boss's half-width, not just at
            // the edge of its collision box.
            for (int r = start; r <= start + 2; r++) {
                for (int h = 1; h <= 3; h++) {
                    // One solid block anywhere in the 3x3 band per direction counts that side
                    // once; the label skips to the next direction.
                    if (solid(level, feet.relative(d, r).above(h))) { walls++; continue directions; }
                }
            }
        }
        return walls;
    }

    private static boolean solid(ServerLevel level, BlockPos p) {
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private static void crouching(ServerLevel level, Mob boss, LivingEntity target, State s, int now) {
        int elapsed = now - s.windupAt;

        // Hold still, face the target and stay crouched during the wind-up.
        boss.getNavigation().stop();
        // Horizontal motion is cancelled but downward velocity is kept, so a boss on an edge still
        // settles.
        boss.setDeltaMovement(0, Math.min(0, boss.getDeltaMovement().y), 0);
        boss.getLookControl().setLookAt(target, 30f, 30f);
        boss.setPose(Pose.CROUCHING);

        BlockState under = level.getBlockState(boss.blockPosition().below());
        if (!under.isAir() && elapsed % 3 == 0) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, under),
                    boss.getX(), boss.getY() + 0.1, boss.getZ(),
                    8, boss.getBbWidth() * 0.6, 0.05, boss.getBbWidth() * 0.6, 0.1);
        }
        if (elapsed % 4 == 0) {
            level.sendParticles(ParticleTypes.CLOUD,
                    boss.getX(), boss.getY() + 0.2, boss.getZ(),
                    3, 0.4, 0.05, 0.4, 0.02);
        }

        if (elapsed < WINDUP) return;

        // GO.
        s.windupAt = -1;
        boss.setPose(Pose.STANDING);

        Vec3 land = landing(level, boss, target);
        s.from = boss.position();
        s.to = land;
        // Using the higher end keeps the arc from dipping below a landing spot that is above the
        // apex of the start.
        double peak = Math.max(s.from.y, land.y);
        // Peak above the higher of the two ends, not just above where we stand.
        s.apex = peak + 3.5;

        double flat = Math.hypot(land.x - s.from.x, land.z - s.from.z);
        // Duration grows with distance and climb: 10 flat and 5 up gives 14+9+3=26 ticks, always
        // between 16 and 34.
        s.leapTicks = Mth.clamp((int) (14 + flat * 0.9 + (land.y - s.from.y) * 0.6), 16, 34);
        s.leapAt = now;

        // The flight is driven by position, not physics: switch gravity off
        // for it and put it back however the leap ends.
        s.hadNoGravity = boss.isNoGravity();
        boss.setNoGravity(true);

        level.sendParticles(ParticleTypes.EXPLOSION,
                boss.getX(), boss.getY() + 0.2, boss.getZ(), 2, 0.6, 0.1, 0.6, 0.0);
        if (!under.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    boss.getX(), boss.getY() + 0.1, boss.getZ(), 40, boss.getBbWidth(), 0.1, boss.getBbWidth(), 0.25);
        }
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.4f, 1.3f);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    /**
     * A clear, standable block near the target.
     *
     * <p>Starts on the target's side facing the boss and tries a handful of
     * bearings and distances around it.
     */
    private static Vec3 landing(ServerLevel level, Mob boss, LivingEntity target) {
        Vec3 targetPos = target.position();
        Vec3 back = new Vec3(boss.getX() - targetPos.x, 0, boss.getZ() - targetPos.z);
        // If boss and target share a column the bearing is undefined, so the search just starts
        // from angle 0.
        double base = back.lengthSqr() < 1.0e-4
                ? 0
                : Math.atan2(back.z, back.x);

        // Headroom is at least two blocks, so even a short boss needs a clear column of two.
        int tall = Math.max(2, Mth.ceil(boss.getBbHeight()));

        double[] distances = {2.5, 3.5, 1.8};
        // Closest bearings to the boss side are tried first; Math.PI is the far side of the
        // target.
        double[] turns = {0, 0.6, -0.6, 1.2, -1.2, 1.9, -1.9, Math.PI};

        for (double dist : distances) {
            for (double turn : turns) {
                double angle = base + turn;
                int x = Mth.floor(targetPos.x + Math.cos(angle) * dist);
                int z = Mth.floor(targetPos.z + Math.sin(angle) * dist);
                int ty = Mth.floor(targetPos.y);

                // Standing block: a step up or down from the target, or level.
                for (int dy = 1; dy >= -2; dy--) {
                    BlockPos feet = new BlockPos(x, ty + dy, z);
                    if (!solid(level, feet.below())) continue;   // nothing to stand on
                    if (!clear(level, feet, tall)) continue;
                    // Rejects spots lower than the boss's Y plus 2.5, so a leap never lands on
                    // ground the boss could already walk to.
                    if (feet.getY() < boss.getY() + RISE - 0.5) continue;  // not high enough
                    return new Vec3(x + 0.5, feet.getY(), z + 0.5);
                }
            }
        }
        // Nowhere good enough: aim at the target itself.
        return targetPos;
    }

    private static boolean clear(ServerLevel level, BlockPos feet, int tall) {
        for (int h = 0; h < tall; h++) {
            if (solid(level, feet.above(h))) return false;
        }
        return true;
    }

    private static void flying(ServerLevel level, Mob boss, State s, int now) {
        int elapsed = now - s.leapAt;
        // Clamped so an overrun tick still lands exactly on the end point and triggers the
        // landing.
        float t = Mth.clamp((float) elapsed / s.leapTicks, 0f, 1f);

        Vec3 at = arc(s, t);
        // The previous-tick point is recomputed rather than stored, giving the heading for the
        // facing yaw.
        Vec3 last = arc(s, Mth.clamp((float) (elapsed - 1) / s.leapTicks, 0f, 1f));

        // It is lifted, not walking: no fall distance may build up in flight.
        boss.getNavigation().stop();
        boss.fallDistance = 0f;

        // Follow the arc exactly.
        boss.setPos(at.x, at.y, at.z);
        Vec3 step = at.subtract(last);

        // We are carried along this path, not walking — so kill whatever we had.
        boss.setDeltaMovement(Vec3.ZERO);

        // Skips turning while rising straight up in the first 30%, when there is no horizontal
        // step to face along.
        if (step.horizontalDistanceSqr() > 1.0e-4) {
            // atan2 gives the angle from +X; minus 90 converts it to the game's yaw, where 0 faces
            // +Z.
            float yaw = (float) (Mth.atan2(step.z, step.x) * Mth.RAD_TO_DEG) - 90f;
            boss.setYRot(yaw);
            boss.setYBodyRot(yaw);
            boss.setYHeadRot(yaw);
        }
        // Push the movement update to clients.
        boss.hurtMarked = true;

        if (elapsed % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD,
                    at.x, at.y + 0.3, at.z, 2, 0.25, 0.2, 0.25, 0.01);
            level.sendParticles(ParticleTypes.CRIT,
                    at.x, at.y + boss.getBbHeight() * 0.5, at.z, 3, 0.3, 0.4, 0.3, 0.05);
        }

        // The landing block runs once, on the tick t reaches 1.
        if (t < 1f) return;

        // Landed: start the cooldown, re-anchor and restore gravity.
        s.leapAt = -1;
        s.cooldownUntil = now + COOLDOWN;
        s.pathFails = 0;
        s.anchor = boss.position();
        s.anchorAt = now;
        boss.setNoGravity(s.hadNoGravity);
        boss.fallDistance = 0f;

        BlockState under = level.getBlockState(boss.blockPosition().below());
        level.sendParticles(ParticleTypes.EXPLOSION,
                at.x, at.y + 0.2, at.z, 3, 0.9, 0.1, 0.9, 0.0);
        if (!under.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    at.x, at.y + 0.1, at.z, 60, boss.getBbWidth() + 0.8, 0.1, boss.getBbWidth() + 0.8, 0.3);
        }
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 2.0f, 0.4f);
    }

    /** Position along the leap at progress {@code t} in [0, 1]. */
    private static Vec3 arc(State s, float t) {
        // Height eases up to the apex over the first half and back down over
        // the second. Horizontal travel only starts 30% in, so the boss rises
        // before it moves over.
        double y;
        // Ease-out to the apex then ease-in down: at t=0.25, u=0.5 so the boss is 75% of the way
        // up.
        if (t < 0.5f) {
            double u = 1.0 - t * 2.0;
            y = s.from.y + (s.apex - s.from.y) * (1.0 - u * u);
        } else {
            double u = t * 2.0 - 1.0;
            y = s.apex + (s.to.y - s.apex) * (u * u);
        }
        // At t=0.3 horizontal progress is 0; at t=0.65 it is 0.5 before smoothstep, which leaves
        // it at 0.5.
        double et = Mth.clamp((t - 0.3) / 0.7, 0, 1);
        et = et * et * (3.0 - 2.0 * et); // smoothstep

        return new Vec3(
                Mth.lerp(et, s.from.x, s.to.x),
                y,
                Mth.lerp(et, s.from.z, s.to.z));
    }
}
