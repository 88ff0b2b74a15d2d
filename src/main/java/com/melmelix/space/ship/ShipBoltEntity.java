package com.melmelix.space.ship;

import com.melmelix.space.combat.SpaceCombat;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import org.joml.Vector3f;

/**
 * A bolt fired by a spaceship. It spawns at the emitter and advances along a fixed
 * velocity, ray-casting each tick between its old and new position for blocks (it
 * stops on the first one) and for entities allowed by {@link SpaceCombat#canStrike}.
 * A bolt that hits nothing expires after its life runs out.
 */
public class ShipBoltEntity extends Entity {

    /** Default flight time, in ticks. */
    static final int LIFE = 30;

    /**
     * Velocity is synced so the client can move the bolt itself each tick.
     */
    private static final EntityDataAccessor<Vector3f> VEL =
            SynchedEntityData.defineId(ShipBoltEntity.class, EntityDataSerializers.VECTOR3);
    /** Bolt colour, synced for rendering. */
    private static final EntityDataAccessor<Integer> COLOUR =
            SynchedEntityData.defineId(ShipBoltEntity.class, EntityDataSerializers.INT);

    /** The firing ship's entity id, -1 before init. */
    private int shipId = -1;
    /**
     * The pilot's UUID, credited for damage when that player is still present.
     */
    private UUID owner;
    private float damage;
    /** Ticks this bolt flies before it expires. */
    private int life = LIFE;

    public ShipBoltEntity(EntityType<? extends ShipBoltEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;        // advanced by hand along the ray, not by physics
        this.setNoGravity(true);      // a beam has no drop
    }

    /** Fire a bolt from {@code from} flying at {@code velocity} in the given colour.
     *  Returns the spawned entity. */
    public static ShipBoltEntity shoot(ServerLevel level, Entity ship, ServerPlayer pilot, Vec3 from,
                                       Vec3 velocity, float damage, int colour) {
        ShipBoltEntity b = new ShipBoltEntity(Ships.SHIP_BOLT.get(), level);
        // Rotation is set afterwards by face() from the velocity.
        b.moveTo(from.x, from.y, from.z, 0, 0);
        b.shipId = ship.getId();
        b.owner = pilot == null ? null : pilot.getUUID();
        b.damage = damage;
        b.entityData.set(VEL, velocity.toVector3f());
        b.entityData.set(COLOUR, colour);
        b.setDeltaMovement(velocity);
        b.face(velocity);
        level.addFreshEntity(b);
        return b;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VEL, new Vector3f());
        // Default colour until shoot() sets one.
        builder.define(COLOUR, -38342);
    }

    public int colour() { return entityData.get(COLOUR); }

    public Vec3 velocity() {
        Vector3f v = entityData.get(VEL);
        return new Vec3(v.x, v.y, v.z);
    }

    /** Orient the entity along its direction of travel. */
    private void face(Vec3 v) {
        double h = v.horizontalDistance();
        // Yaw from atan2(-x, z) in degrees, e.g. velocity (0,0,1) gives yaw 0.
        this.setYRot((float) (Mth.atan2(-v.x, v.z) * (180F / (float) Math.PI)));
        this.setXRot((float) (-Mth.atan2(v.y, h) * (180F / (float) Math.PI)));
        // Previous rotation equals current so the first frame doesn't interpolate from zero.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { /* the client advances the bolt itself */ }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = velocity();
        if (level().isClientSide) {
            // Mirror the server's straight-line advance; expire a beat after the
            // server's own timeout so a missed bolt doesn't linger as a sliver.
            this.setPos(this.position().add(v));
            // Client lifetime fixed at LIFE + 35 ticks, independent of setLife().
            if (tickCount > LIFE + 35) this.discard();
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // The ship may be gone or unloaded; null is then passed to canStrike and as damage source.
        Entity ship = shipId < 0 ? null : level.getEntity(shipId);
        Vec3 from = this.position();
        Vec3 to = from.add(v);

        // Blocks stop the bolt.
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The entity sweep is shortened to the block hit so the bolt can't strike through walls.
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();

        // The first entity along the segment that the ship may strike.
        AABB sweep = new AABB(from, to).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, this, from, to, sweep,
                e -> SpaceCombat.canStrike(ship, e));
        // An entity hit beats the block hit on the same tick.
        if (hit != null) { strike(level, hit.getEntity(), hit.getLocation(), ship); return; }
        if (block.getType() != HitResult.Type.MISS) {
            Vec3 at = block.getLocation();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.15);
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.01);
            this.discard();
            return;
        }

        this.setPos(to);
        // Checked after moving, so the bolt covers life + 1 steps before expiring.
        if (tickCount > life) this.discard();   // out of range without hitting
    }

    /** Override this bolt's flight life, in ticks, clamped to 5..60. */
    public void setLife(int ticks) {
        // Example: 100 becomes 60 and 0 becomes 5.
        this.life = Math.max(5, Math.min(60, ticks));
    }

    private void strike(ServerLevel level, Entity e, Vec3 at, Entity ship) {
        Entity by = owner == null ? null : level.getPlayerByUUID(owner);
        // Credited to the pilot when online, otherwise the ship.
        e.hurt(level.damageSources().thrown(this, by != null ? by : ship), damage);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.2);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 0.5f, 1.8f);
        this.discard();
    }

    /**
     * Rendered within 256 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 256 * 256; }
    /**
     * Nothing is saved; velocity, owner and damage are lost when the bolt is reloaded.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
