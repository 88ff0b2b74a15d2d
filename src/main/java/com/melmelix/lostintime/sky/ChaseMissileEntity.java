/*
 * Flies a missile from a launch point toward a chase jet along a bowed path timed to arrive at a
 * fixed impact tick. On each server tick it takes the elapsed fraction of the flight and places
 * itself on the arc toward the jet's current rest position. At the impact tick it asks the jet
 * whether it evaded: if so it reports to the run and coasts straight on faster until it expires;
 * otherwise it explodes on the jet and reports a hit. Clients only interpolate and draw a smoke
 * and flame trail.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.client.LowPerf;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Missile that arcs in on a chase jet and detonates at its impact tick, unless the jet
 *  evaded in time; on a miss it keeps flying and expires shortly after. */
public class ChaseMissileEntity extends Entity {

    /**
     * Sets the launch heading and the speed after an evade; in guided flight the step is whatever
     * reaches the arc.
     */
    public static final double SPEED = 1.7;
    /** Ticks past the planned arrival that a missed missile keeps flying. */
    public static final int AFTER = 24;

    private UUID jet;
    private Vec3 vel = Vec3.ZERO;
    private Vec3 from = Vec3.ZERO;
    private Vec3 bend = Vec3.ZERO;
    /**
     * Planned flight time in ticks; impactAt is the absolute game tick of arrival.
     */
    private int flight = 40;
    private long impactAt;
    /** Arrived but the player out-flew it — no more strike resolution, just drift off. */
    private boolean missed;

    private ChaseRun run;

    public ChaseMissileEntity(EntityType<? extends ChaseMissileEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static ChaseMissileEntity fire(ServerLevel level, ChaseRun run, Vec3 from, ChaseJetEntity at,
                                   int flight) {
        ChaseMissileEntity m = new ChaseMissileEntity(SkyFightRegistry.CHASE_MISSILE.get(), level);
        m.run = run;
        m.jet = at.getUUID();
        m.from = from;
        // Flight is at least 4 ticks, and impact is that many ticks from now.
        m.flight = Math.max(4, flight);
        m.impactAt = level.getGameTime() + m.flight;
        double side = level.random.nextBoolean() ? 1 : -1;
        // Random bow of 3 to 6 blocks to either side on X and 2 to 4 blocks down, applied in world
        // axes.
        m.bend = new Vec3(side * (3 + level.random.nextDouble() * 3), -2 - level.random.nextDouble() * 2, 0);
        // Initial heading toward the jet's rest position, used for yaw and as a fallback velocity.
        Vec3 aim = at.restPos().subtract(from).normalize();
        m.vel = aim.scale(SPEED);
        m.moveTo(from.x, from.y, from.z,
                (float) (Mth.atan2(-aim.x, aim.z) * 57.2957763671875), 0f);
        level.addFreshEntity(m);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.HOSTILE, 4f, 0.6f);
        return m;
    }

    private Vec3 arc(double k, Vec3 target) {
        // Straight-line point at fraction k plus the bow scaled by sin(kπ): 0 at both ends and
        // full at k = 0.5, so it starts at the launch point and ends on the target.
        Vec3 line = from.add(target.subtract(from).scale(k));
        return line.add(bend.scale(Math.sin(k * Math.PI)));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            Lerp.step(this, lerp);
            // Low-performance mode draws the trail every other tick.
            if (tickCount % (LowPerf.on() ? 2 : 1) == 0) {
                // The puff sits 0.6 blocks behind along the motion, or on the missile when it is
                // almost still.
                Vec3 back = getDeltaMovement().lengthSqr() > 1.0E-4
                        ? getDeltaMovement().normalize().scale(-0.6) : Vec3.ZERO;
                // Trail particles that ignore the particle distance limit.
                level().addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, getX() + back.x, getY() + back.y, getZ() + back.z,
                        0, 0.01, 0);
                level().addAlwaysVisibleParticle(ParticleTypes.FLAME, true, getX() + back.x, getY() + back.y, getZ() + back.z,
                        0, 0, 0);
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        ChaseJetEntity target = jet == null ? null
                : level.getEntity(jet) instanceof ChaseJetEntity j ? j : null;
        if (run == null || run.over() || target == null
                || tickCount > flight + AFTER + 10) {
            discard();
            return;
        }
        Vec3 to;
        if (missed) {
            // Evaded: keep the last heading and drift off harmlessly.
            to = position().add(vel);
            // A missed missile ends once it is flight + AFTER ticks old.
            if (tickCount > flight + AFTER) {
                discard();
                return;
            }
        } else {
            long now = level.getGameTime();
            // Fraction of flight done: with flight 40 and 10 ticks left, k = 1 - 10/40 = 0.75;
            // clamped to 0..1.
            double k = Mth.clamp(1.0 - (double) (impactAt - now) / flight, 0, 1);
            // The arc ends half a block above the jet's rest position, so it follows the jet if
            // the lane moves.
            to = arc(k, target.restPos().add(0, 0.5, 0));
            if (now >= impactAt) {
                if (target.evaded(impactAt)) {
                    missed = true;
                    run.missileEvaded(target);
                    // Keep the current heading, a little faster.
                    vel = vel.lengthSqr() < 1.0E-6
                            ? new Vec3(0, 0, SPEED) : vel.normalize().scale(SPEED * 1.3);
                } else {
                    // Detonate at the end of the arc, on the jet.
                    this.setPos(to.x, to.y, to.z);
                    burst(level);
                    run.missileHit(target);
                    discard();
                    return;
                }
            } else {
                Vec3 step = to.subtract(position());
                // The last step becomes the velocity, so after an evade the missile continues
                // along the arc's final direction; tiny steps keep the previous one.
                if (step.lengthSqr() > 1.0E-6) vel = step;
            }
        }
        // The client trail reads delta movement to place smoke behind the missile.
        setDeltaMovement(vel);
        this.setPos(to.x, to.y, to.z);
        // Faces the direction of travel.
        setYRot((float) (Mth.atan2(-vel.x, vel.z) * 57.2957763671875));
    }

    private void burst(ServerLevel level) {
        // Visuals and sound only; the hit itself is reported through run.missileHit.
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(),
                2, 0.4, 0.4, 0.4, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(),
                10, 0.6, 0.6, 0.6, 0.05);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.5f, 1.1f);
    }

    private final Lerp lerp = new Lerp();

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerp.to(x, y, z, steps);
        // Unlike the jet, the missile takes its yaw from the server.
        setYRot(yRot);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 200 blocks.
        return distance < 200 * 200;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
