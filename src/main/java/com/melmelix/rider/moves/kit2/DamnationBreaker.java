package com.melmelix.rider.moves.kit2;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.zarathos.ZarathosPalette;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * DAMNATION BREAKER.  A short crouch, a long leap that is forced down into a stomp,
 * then a shockwave ring that expands outward from the landing point, hitting each
 * target once.  Targets near the centre take bonus damage; small targets are
 * launched, while bosses and large targets are staggered instead.
 */
public final class DamnationBreaker extends RiderMove {

    /** Crouch before the leap. */
    public static final int CROUCH = 0;
    /** The leap, forced down into the slam on landing or after {@link #MAX_AIR} ticks. */
    public static final int LEAP = 1;
    /** Landing — the shockwave ring expands. */
    public static final int SLAM = 2;

    /**
     * Crouch length before hastening; the rider's palette may shorten it.
     */
    public static final int CROUCH_TICKS = 3;
    /**
     * Air ticks after which the slam fires even if the rider never lands.
     */
    public static final int MAX_AIR = 30;
    /** Ticks after the slam before the move counts as recovering. */
    public static final int RECOVER_TICKS = 5;

    /**
     * Forward push added on top of a running start; a standing start gets 0.55 instead.
     */
    public static final double LEAP_PUSH = 0.42;
    /**
     * Cap on horizontal leap speed, in blocks per tick; a sprint plus push is scaled back to this
     * length.
     */
    public static final double LEAP_MAX = 1.45;
    /**
     * Fixed upward speed of the leap, independent of the run speed.
     */
    public static final double LEAP_UP = 0.95;

    public DamnationBreaker() {
        super(GemAbility.DAMNATION_BREAKER);
    }

    @Override
    public int cooldown() {
        return RiderMovesConfig.cooldownScale(Kit2Config.get(Kit2Config.BREAKER_COOLDOWN));
    }

    @Override
    public boolean usableMounted() {
        return false;
    }

    @Override
    public RiderMove.Run start(ServerPlayer p) {
        return new BreakRun(this, p);
    }

    /** Crouch → leap → slam + expanding ring. */
    private static final class BreakRun extends RiderMove.Run {

        /**
         * Landing point, null until slam() runs; ring() does nothing before then.
         */
        Vec3 centre;
        /** The radius the wave has already swept. */
        double prevRadius;

        BreakRun(RiderMove move, ServerPlayer p) {
            super(move, p);
        }

        @Override
        protected boolean tick() {
            ServerLevel level = level();
            p.resetFallDistance();   // the leap and stomp cause no fall damage

            // ---- CROUCH ----------------------------------------------------------------------
            if (stage == CROUCH) {
                // Leaves the crouch on the first tick its age reaches the hastened crouch length.
                if (stageAge >= ZarathosPalette.hasten(p, CROUCH_TICKS)) {
                    stage(LEAP);
                    yaw = p.getYRot();   // the leap aims where the rider faces now
                    // Carry the horizontal run speed into the jump, plus a forward push, capped.
                    Vec3 run = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
                    // lengthSqr above 9 means more than 3 blocks moved in one tick, so the start
                    // counts as standing.
                    if (run.lengthSqr() > 9) run = Vec3.ZERO;   // a teleport-sized step is not a running start
                    // Threshold 0.01 is a speed of 0.1 blocks per tick; below it the larger 0.55
                    // push replaces the run.
                    Vec3 h = run.add(fwd().scale(run.lengthSqr() > 0.01 ? LEAP_PUSH : 0.55));
                    // Example: a run of 1.2 plus a push of 0.42 gives 1.62, which is scaled to
                    // 1.45 in the same direction.
                    if (h.length() > LEAP_MAX) h = h.normalize().scale(LEAP_MAX);
                    drive(new Vec3(h.x, LEAP_UP, h.z));
                    RiderFx.sound(level, p.position(), Kit2.LEAP.get(), 1.1F, 1.0F);
                    RiderFx.send(level, 4, p.getId(),
                            p.position().add(0, 0.1, 0), new Vec3(0, 0.08, 0), 2.0F);
                    RiderFx.send(level, 5, p.getId(), p.position(),
                            new Vec3(0, 0.04, 0), 1.5F);
                }
                return true;
            }

            // ---- LEAP — landing or the air limit triggers the slam -----------------------------
            if (stage == LEAP) {
                Vec3 v = p.getDeltaMovement();
                // The first 6 ticks always climb; after that, once upward speed falls below 0.25,
                // the rider is driven down.
                if (stageAge >= 6 && v.y < 0.25) {
                    // Keeps a steeper fall as it is and never slows one already past -1.1.
                    drive(new Vec3(v.x, Math.min(v.y, -1.1), v.z));   // force a fast descent past the apex
                }
                // The 4-tick guard keeps the still-grounded take-off tick from counting as a
                // landing.
                if ((stageAge >= 4 && p.onGround()) || stageAge >= MAX_AIR) slam();
                return true;
            }

            // ---- SLAM — the ring expands ---------------------------------------------------------
            ring();
            // The run lasts the ring ticks plus RECOVER_TICKS after the slam, counted from the
            // slam's stageAge.
            return stageAge < Kit2Config.get(Kit2Config.BREAKER_RING_TICKS) + RECOVER_TICKS;
        }

        @Override
        protected boolean recovering() {
            // Only the slam stage recovers; crouch and leap never do.
            return stage == SLAM && stageAge >= RECOVER_TICKS;
        }

        // ---- THE LANDING — effects here; the damage ring expands via ring() ------------------
        private void slam() {
            ServerLevel level = level();
            // stage() precedes the rest so ring() sees the SLAM stage and a fresh stageAge.
            stage(SLAM);
            centre = p.position();
            point = centre;
            prevRadius = 0.0;
            // firstHit() then counts each target once across every ring tick.
            newWindow();   // one hit window for the whole shockwave

            double r = Kit2Config.get(Kit2Config.BREAKER_RADIUS);
            int rt = Kit2Config.get(Kit2Config.BREAKER_RING_TICKS);
            RiderFx.send(level, Kit2.FX_BREAKER_WAVE, p.getId(), centre,
                    new Vec3(r, rt, 3.6), 1.0F);
            RiderFx.send(level, 3, p.getId(), centre,
                    new Vec3(r * 0.9, rt * 1.7, 1.2), 1.0F);
            RiderFx.send(level, 1, p.getId(), centre.add(0, 0.6, 0),
                    ZarathosPalette.rgb(p, RiderFx.WHITE_HOT), 10.0F);
            RiderFx.send(level, 6, p.getId(), centre.add(0, 0.2, 0),
                    new Vec3(0, 1.0, 0), 1.6F);
            RiderFx.send(level, 4, p.getId(), centre.add(0, 0.3, 0),
                    new Vec3(0, 0.18, 0), 4.0F);
            float shake = Kit2Config.f(Kit2Config.BREAKER_SHAKE);
            // A shake of zero or less turns it off; its reach is 2.5 times the wave radius.
            if (shake > 0) RiderFx.shake(level, centre, r * 2.5, 14, shake);
            RiderFx.sound(level, centre, Kit2.SLAM.get(), 2.2F,
                    0.95F + level.random.nextFloat() * 0.08F);
            sync();
        }

        /**
         * Each server tick the shockwave claims the newly swept annulus.  A target is hit
         * only if the line from the impact point to it is not blocked.
         */
        private void ring() {
            if (centre == null) return;
            ServerLevel level = level();
            double r = Kit2Config.get(Kit2Config.BREAKER_RADIUS);
            // Clamped to 1 so a zero setting cannot divide by zero.
            int rt = Math.max(1, Kit2Config.get(Kit2Config.BREAKER_RING_TICKS));
            // Ease-out expansion of the radius over the ring ticks.
            float k = Mth.clamp((stageAge + 1) / (float) rt, 0.0F, 1.0F);
            // Ease-out: with rt = 10, tick 0 gives k = 0.1 and 19% of r, tick 4 gives k = 0.5 and
            // 75%.
            double radius = r * (1.0 - (1.0 - k) * (1.0 - k));
            // Once the radius stops growing, later ticks add nothing; tick 0 always runs.
            if (radius <= prevRadius + 1.0E-3 && stageAge > 0) return;
            // The 0.75 overlap back into the swept band catches targets that stepped outward
            // between ticks.
            double inner = Math.max(0.0, prevRadius - 0.75);
            prevRadius = radius;

            float base = Kit2Config.f(Kit2Config.BREAKER_DAMAGE);
            double bonus = Kit2Config.get(Kit2Config.BREAKER_CENTRE_BONUS);
            double launch = Kit2Config.get(Kit2Config.BREAKER_LAUNCH);
            int stagger = Kit2Config.get(Kit2Config.BREAKER_STAGGER_TICKS);
            AABB box = new AABB(centre, centre).inflate(radius + 1.0, 3.5, radius + 1.0);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    t -> RiderDamage.valid(p, t))) {
                double dx = e.getX() - centre.x, dz = e.getZ() - centre.z;
                // Distance to the near side of the target's box, so wide targets are reached
                // sooner.
                double d = Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() * 0.5);
                if (d > radius || d < inner - e.getBbWidth()) continue;
                // firstHit comes before the height and line checks, so a target rejected by them
                // is still used up.
                if (!firstHit(e)) continue;   // one wave, one hit
                // Vertical window around the impact point.
                double dy = e.getY() - centre.y;
                if (dy < -2.5 || dy > 3.5) continue;
                // Blocks between the impact point and the target stop the wave.
                Vec3 mid = e.position().add(0, Math.min(1.0, e.getBbHeight() * 0.5), 0);
                if (level.clip(new ClipContext(centre.add(0, 0.6, 0), mid,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType()
                        != HitResult.Type.MISS) continue;
                // Bonus damage near the centre.
                double near = Math.max(0, 1.0 - d / (r * 0.5));
                // Example: bonus 1 and d = r/4 give near 0.5, so 1.25 times base damage.
                float dmg = (float) (base * (1.0 + bonus * near * near));
                RiderDamage.hurt(p, e, dmg, false, GemAbility.DAMNATION_BREAKER);
                // Bosses and large targets are staggered; everything else is launched.
                boolean big = RiderDamage.boss(e) || e.getBbWidth() >= 1.3F
                        || e.getBbHeight() >= 2.6F;
                // Push scale from 1 at the centre down to 0.45 at the edge.
                double f = 1.0 - 0.55 * d / r;
                net.minecraft.world.phys.Vec3 out = (dx * dx + dz * dz) < 1.0E-4
                        ? fwd() : new net.minecraft.world.phys.Vec3(dx, 0, dz).normalize();
                if (big) {
                    RiderDamage.push(e, new net.minecraft.world.phys.Vec3(
                            out.x * 0.20, 0.25 * f, out.z * 0.20));
                    if (stagger > 0) {
                        // Amplifiers 3 and 1 are levels IV and II.
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                                stagger, 3, false, false, true));
                        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                                stagger, 1, false, false, true));
                    }
                    if (e instanceof Mob m) {
                        m.getNavigation().stop();   // interrupt its pathing
                    }
                } else {
                    RiderDamage.push(e, new net.minecraft.world.phys.Vec3(
                            out.x * 0.45 * f, launch * f, out.z * 0.45 * f));
                }
                RiderFx.send(level, 4, e.getId(), mid, new Vec3(0, 0.12, 0), 1.0F);
            }
        }
    }
}
