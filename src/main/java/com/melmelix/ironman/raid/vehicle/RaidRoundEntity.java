/*
 * A straight-flying vehicle round with a constant velocity that is synced to clients. Both sides
 * move it by that velocity each tick, and only the server tests for hits. On the server, each
 * tick's segment is clipped against blocks and then against padded entity boxes, and the nearest
 * hit is kept. A shell then goes to RaidCombat.blast, while a tracer deals direct damage. Either
 * way the round is discarded on impact or after 32 (tracer) or 50 (shell) ticks. Rounds should
 * come from fire, because a bare constructor leaves the velocity at zero and the round stays put.
 */
package com.melmelix.ironman.raid.vehicle;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A vehicle round: a tracer that deals direct damage, or a shell that explodes on impact.
 *
 * Straight line, no gravity. It hits the nearest entity or block along its path, or expires after
 * a short flight.
 */
public class RaidRoundEntity extends Entity {
    /**
     * Synced so the client knows whether to draw the shell smoke trail.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(RaidRoundEntity.class, EntityDataSerializers.INT);
    /** Velocity is synced so the client can move the round itself. */
    private static final EntityDataAccessor<org.joml.Vector3f> VEL =
            SynchedEntityData.defineId(RaidRoundEntity.class, EntityDataSerializers.VECTOR3);

    /** Round kinds. */
    public static final int TRACER = 0;
    public static final int SHELL = 1;

    /** Tracer direct damage. */
    public static final float TRACER_DAMAGE = 2.5f;
    /** Shell direct damage, splash damage and blast radius. */
    public static final float SHELL_DIRECT = 9f;
    public static final float SHELL_SPLASH = 4f;
    public static final double SHELL_RADIUS = 2.5;

    /**
     * Only the UUID is kept; the shooter is looked up each tick and may come back null, which
     * leaves the damage uncredited.
     */
    private java.util.UUID owner;
    private boolean breakBlocks;

    /** Spawns a round at {@code from} flying with {@code velocity}. */
    public static RaidRoundEntity fire(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity shooter, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 velocity, int kind, boolean breakBlocks) {
        // Kind, owner and velocity are all set before addFreshEntity, so the round joins the world
        // already carrying them.
        RaidRoundEntity r = new RaidRoundEntity(RaidVehicles.RAID_ROUND.get(), level);
        // Face along the velocity so the round renders pointing where it flies.
        r.moveTo(from.x, from.y, from.z,
                com.melmelix.ironman.raid.vehicle.RaidCombat.yawOf(velocity),
                -com.melmelix.ironman.raid.vehicle.RaidCombat.climbOf(velocity));
        r.owner = shooter.getUUID();
        r.breakBlocks = breakBlocks;
        r.entityData.set(KIND, kind);
        // Stored as a float vector, so the velocity loses some double precision.
        r.entityData.set(VEL, velocity.toVector3f());
        level.addFreshEntity(r);
        return r;
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public net.minecraft.world.phys.Vec3 velocity() {
        org.joml.Vector3f v = entityData.get(VEL);
        return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    /** Motion comes from the synced velocity. */
    @Override
    public net.minecraft.world.phys.Vec3 getDeltaMovement() {
        // Motion is fixed at fire time: this ignores the base motion field, so setDeltaMovement
        // has no effect on what is returned here.
        return velocity();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, TRACER);
        builder.define(VEL, new org.joml.Vector3f());
    }

    public RaidRoundEntity(EntityType<? extends RaidRoundEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    public void tick() {
        super.tick();
        net.minecraft.world.phys.Vec3 v = velocity();
        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 to = from.add(v);
        // The client only advances the round by the same step; the server's hit test and discard
        // decide where it really ends.
        if (level().isClientSide) {
            if (kind() == SHELL && tickCount > 1) {
                // Shells leave a smoke trail.
                level().addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        getX(), getY(), getZ(), 0, 0.01, 0);
            }
            setPos(to);
            return;
        }
        // Rounds expire after a short flight.
        if (tickCount > (kind() == SHELL ? 50 : 32)) {
            // Expiry is checked before the hit test, so the segment of the last tick is never
            // tested. For example, a tracer at 4 blocks/tick reaches 32 × 4 = 128 blocks at most.
            discard();
            return;
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        net.minecraft.world.entity.Entity shooter = owner == null ? null : level.getEntity(owner);
        // Fluid.NONE lets rounds pass through water and lava.
        net.minecraft.world.phys.HitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        net.minecraft.world.phys.Vec3 end = block.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                ? block.getLocation() : to;
        // Hitboxes are padded; the nearest entity along the segment is the one hit.
        double pad = kind() == RaidRoundEntity.SHELL ? 0.5 : 0.35;
        net.minecraft.world.entity.LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        // The search box is grown by pad + 1 so that any entity whose padded box can reach the
        // segment is among the candidates.
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(from, end).inflate(pad + 1.0),
                e -> e.isAlive() && !e.isSpectator() && !com.melmelix.ironman.raid.vehicle.RaidCombat.spared(e))) {
            java.util.Optional<net.minecraft.world.phys.Vec3> at =
                    e.getBoundingBox().inflate(pad).clip(from, end);
            // end moves to the closest entity hit, and the distance is always measured from the
            // segment start.
            if (at.isPresent() && at.get().distanceToSqr(from) < best) {
                best = at.get().distanceToSqr(from);
                hit = e;
                end = at.get();
            }
        }
        // Nothing was struck, so the round just advances by one full step.
        if (hit == null && block.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
            setPos(to);
            return;
        }
        // Backs off 0.2 blocks against the flight, so effects sit in front of the struck surface
        // rather than inside it.
        setPos(end.subtract(v.normalize().scale(0.2)));
        // The struck entity takes 9 direct damage; any others within 2.5 blocks take 4 × (1 −
        // 0.5·d/2.5), e.g. 3 at d = 1.25. A boom of 1.4 selects the small explosion particle.
        if (kind() == SHELL) {
            // Shells explode on impact.
            com.melmelix.ironman.raid.vehicle.RaidCombat.blast(level, this, shooter, position(),
                    hit, SHELL_DIRECT, SHELL_SPLASH, SHELL_RADIUS, breakBlocks, 1.4f);
            discard();
            return;
        }
        if (hit != null) {
            // mobProjectile needs a living attacker, so a non-living or missing shooter is passed
            // as null.
            net.minecraft.world.damagesource.DamageSource ds = damageSources().mobProjectile(this,
                    shooter instanceof net.minecraft.world.entity.LivingEntity l ? l : null);
            // Clearing the hurt cooldown lets rapid tracers land back to back.
            hit.invulnerableTime = 0;
            hit.hurt(ds, TRACER_DAMAGE);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                getX(), getY(), getZ(), 5, 0.1, 0.1, 0.1, 0.15);
        if (hit == null) {
            // Puff of smoke where the round hit a block.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    getX(), getY(), getZ(), 2, 0.05, 0.05, 0.05, 0.01);
        }
        discard();
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn only within 160 blocks.
        return distance < 160 * 160;
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }
}
