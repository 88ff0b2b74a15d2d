/*
 * Runs a ship-launched missile that sinks briefly after launch, then speeds up and steers toward a
 * target entity until it strikes something or runs out of time. launch sets the ship, pilot,
 * target, damage and tier on the server instance, and mirrors tier and target into synced entity
 * data so clients can read them. Each server tick works out a new velocity, turns the missile to
 * face it and sweeps the step for block and then entity hits. The result is either a burst or a
 * move. The client tick only draws exhaust. burst deals direct and splash damage, then discards
 * the missile.
 */
package com.melmelix.space.ship;

import com.melmelix.client.LowPerf;
import com.melmelix.space.combat.SpaceCombat;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A missile fired from a ship. It drops for a few ticks, then lights its motor and homes on its
 * target until it hits something or its life runs out, and bursts with splash damage.
 */
public class ShipMissileEntity extends Entity {
    /**
     * tick bursts once tickCount exceeds LIFE, so the last possible step is tick 161. The motor
     * lights when tickCount exceeds DROP, so ticks 1 to 5 fall unpowered.
     */
    static final int LIFE = 160;
    static final int DROP = 5;
    /**
     * Half-width of the splash search box; damage falloff reaches zero at SPLASH + 1 = 4.5 blocks.
     */
    static final double SPLASH = 3.5;

    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(ShipMissileEntity.class, EntityDataSerializers.INT);
    /**
     * Synced copy of targetId, so targetId() also answers on the client; -1 means no target.
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(ShipMissileEntity.class, EntityDataSerializers.INT);

    /**
     * Zero or negative means topSpeed uses the tier formula instead.
     */
    private double speed;
    private boolean decoyed;
    private int shipId = -1;
    private int targetId = -1;
    private UUID owner;
    private float damage;

    public ShipMissileEntity(EntityType<? extends ShipMissileEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Build and spawn. The caller decides the velocity. */
    public static ShipMissileEntity launch(ServerLevel level, Entity ship,
                                           ServerPlayer pilot, Vec3 from, Vec3 velocity,
                                           Entity target, float damage, ShipTier tier) {
        // Everything is configured before addFreshEntity, so the missile enters the level with its
        // target, tier and heading already set.
        ShipMissileEntity m = new ShipMissileEntity(Ships.SHIP_MISSILE.get(), level);
        m.moveTo(from.x, from.y, from.z, 0, 0);
        m.shipId = ship.getId();
        m.owner = pilot == null ? null : pilot.getUUID();
        m.targetId = target == null ? -1 : target.getId();
        m.entityData.set(TARGET, m.targetId);
        m.damage = damage;
        m.entityData.set(TIER, tier.ordinal());
        m.setDeltaMovement(velocity);
        // Sets the initial rotation from the velocity; tick falls back on getLookAngle when the
        // velocity is near zero.
        m.face(velocity);
        level.addFreshEntity(m);
        return m;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Tier ordinal 2 and no target until launch overwrites them.
        builder.define(TIER, 2);
        builder.define(TARGET, -1);
    }

    /** The entity it is coming for, or -1 once it has been decoyed. */
    public int targetId() {
        return entityData.get(TARGET);
    }

    /** Overrides the tier's cruise speed when positive. */
    public void setSpeed(double blocksATick) {
        this.speed = blocksATick;
    }

    /** It stops hunting and goes where it was pointed. */
    public void decoy() {
        decoyed = true;
        targetId = -1;
        entityData.set(TARGET, -1);
    }

    public int shipId() {
        return shipId;
    }

    public ShipTier tier() {
        return ShipTier.byOrdinal(entityData.get(TIER));
    }

    /** Has the motor caught yet. */
    public boolean lit() {
        // super.tick() advances tickCount first, so this becomes true from the sixth tick.
        return tickCount > DROP;
    }

    double topSpeed() {
        // Example: tier ordinal 0 gives 4.9 blocks a tick and ordinal 2 gives 6.5.
        return speed > 0 ? speed : 4.9 + tier().ordinal() * 0.8;
    }

    /**
     * Yaw comes from atan2(-x, z), so (0,0,1) gives 0° and (1,0,0) gives -90°; pitch is the
     * negative elevation angle.
     */
    private void face(Vec3 v) {
        double h = v.horizontalDistance();
        setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(v.y, h) * Mth.RAD_TO_DEG));
        // Copying into the previous rotation stops render interpolation from swinging over from
        // the old angle.
        yRotO = this.getYRot();
        xRotO = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (lit()) {
                // The exhaust point is half a block behind the nose along the look direction; in
                // low-performance mode smoke is drawn only every third tick.
                Vec3 back = position().subtract(getLookAngle().scale(0.5));
                level().addParticle(ParticleTypes.FLAME, back.x, back.y, back.z, 0, 0, 0);
                if (!LowPerf.on() || tickCount % 3 == 0) {
                    level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, back.x, back.y, back.z,
                            0, 0.01, 0);
                }
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // The ship and target are looked up by id every tick; a target that is missing, dead or in
        // another level is treated as none.
        Entity ship = shipId < 0 ? null : level.getEntity(shipId);
        Entity t = targetId < 0 ? null : level.getEntity(targetId);
        Entity target = t != null && t.isAlive() && t.level() == level ? t : null;
        Vec3 v = getDeltaMovement();
        if (!lit()) {
            // Before ignition, speed decays 5% a tick while 0.02 a tick is added downward, so the
            // missile sags below its launch line.
            v = v.scale(0.95).add(0, -0.02, 0);
        } else {
            if (tickCount == DROP + 1) {
                level.playSound(null, getX(), getY(), getZ(),
                        SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 1.2f, 0.5f);
            }
            // Speed grows by at most 0.35 a tick up to topSpeed, for example 1.0 becomes 1.35.
            double speed = Math.min(topSpeed(), v.length() + 0.35);
            // Falls back on the look direction so a near-zero vector is never normalized.
            Vec3 want = v.lengthSqr() < 1.0e-6 ? getLookAngle() : v.normalize();
            if (target != null) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(position());
                // Turns hard on the final approach.
                double turn = to.length() < 12 ? 0.5 : 0.22;
                // Moves the heading a fraction of the way toward the target. For example, with
                // want (1,0,0), target direction (0,0,1) and turn 0.22, the result is
                // (0.78,0,0.22), normalized to about (0.962,0,0.271).
                want = want.add(to.normalize().subtract(want).scale(turn)).normalize();
            }
            v = want.scale(speed);
        }
        setDeltaMovement(v);
        face(v);

        // The sweep covers exactly this tick's step; a block hit shortens it so that entities
        // beyond the wall are not struck.
        Vec3 from = position();
        Vec3 to = from.add(v);
        BlockHitResult block = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, this, from, to,
                new AABB(from, to).inflate(1.2), e -> SpaceCombat.canStrike(ship, e));
        // An entity hit wins over a block hit. On a block hit or on expiry, the burst happens at
        // the end of the shortened segment.
        if (hit != null) {
            burst(level, hit.getLocation(), hit.getEntity(), ship);
        } else if (block.getType() != HitResult.Type.MISS || tickCount > LIFE) {
            burst(level, to, null, ship);
        } else {
            setPos(to);
        }
    }

    /** Damages what it struck and everything around it, then removes itself. */
    private void burst(ServerLevel level, Vec3 at, Entity struck, Entity ship) {
        // Damage is credited to the pilot if they can be found by UUID in this level, else to the
        // ship, which may be null if its lookup failed.
        Entity by = owner == null ? null : (Entity) level.getPlayerByUUID(owner);
        Entity credit = by != null ? by : ship;
        if (struck != null) {
            struck.hurt(level.damageSources().explosion(this, credit), damage);
        }
        // The struck entity is excluded here so it is not damaged twice.
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(SPLASH),
                e -> e != struck && SpaceCombat.canStrike(ship, e))) {
            double d = e.getBoundingBox().getCenter().distanceTo(at);
            // Linear falloff: with damage 10 and a centre 2.25 blocks away, f is 0.5 and the
            // splash deals 2.0. Box corners lie up to about 6 blocks away, where f clamps to 0 and
            // the entity is skipped.
            float f = (float) Math.max(0, 1 - d / (SPLASH + 1));
            if (f > 0) e.hurt(level.damageSources().explosion(this, credit), damage * 0.4f * f);
        }
        // Sent from the server so every nearby client sees the burst.
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 0.6, 0.6, 0.6, 0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 16, 0.4, 0.4, 0.4, 0.15);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.NEUTRAL, 1.4f, 1.1f);
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Compares squared distance, so it renders within 256 blocks.
        return d < 256 * 256;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
