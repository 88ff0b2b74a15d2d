/*
 * Flies a frost shard in a straight line at a fixed synced velocity, set once by throwAt. Each
 * tick the client moves the shard by the same vector and drops snowflakes, while the server tests
 * the tick's segment for living targets first, then terrain, and otherwise advances. A hit or a
 * wall ends in strike, which damages, slows and freezes a living target, then bursts the shard;
 * past 60 ticks it simply vanishes.
 */
package com.melmelix.chambers;

import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A thrown frost shard. Carries its flight in a synced vector so the client traces the same line
 * the server hit-tests: hits a living target (damage + slow + freeze), breaks on terrain in a burst
 * of packed ice, and dissolves after a few seconds.
 */
public class FrostShardEntity extends Entity {
    /**
     * Velocity in blocks per tick; syncing it lets clients move the shard without position
     * corrections.
     */
    private static final EntityDataAccessor<Vector3f> VEL = SynchedEntityData.defineId(FrostShardEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Thrower's UUID, used to skip the thrower when sweeping and to pick the damage source; it is
     * not saved.
     */
    private UUID owner;
    /**
     * Default used only when a shard is built without throwAt.
     */
    private float damage = 12f;

    public FrostShardEntity(EntityType<? extends FrostShardEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; //the server hit-tests the line itself
        this.setNoGravity(true);
    }

    public static FrostShardEntity throwAt(LivingEntity owner, Vec3 from, Vec3 toward, float damage, double speed) {
        FrostShardEntity shard = new FrostShardEntity(ModEntities.FROST_SHARD.get(), owner.level());
        // Direction only; speed is applied after, so speed 1.5 moves 1.5 blocks each tick.
        Vec3 dir = toward.subtract(from).normalize();
        shard.moveTo(from.x, from.y, from.z, 0, 0);
        shard.owner = owner.getUUID();
        shard.damage = damage;
        shard.entityData.set(VEL, dir.scale(speed).toVector3f());
        // Adds the shard to the level itself, so callers must not spawn it again.
        owner.level().addFreshEntity(shard);
        owner.level().playSound(null, from.x, from.y, from.z, SoundEvents.PLAYER_HURT_FREEZE,
                SoundSource.HOSTILE, 1.2f, 0.6f + owner.getRandom().nextFloat() * 0.3f);
        return shard;
    }

    public Vec3 velocity() {
        Vector3f v = entityData.get(VEL);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 getDeltaMovement() {
        // Reports the synced velocity as motion, since the shard never sets its own delta
        // movement.
        return velocity();
    }

    public UUID ownerId() {
        return owner;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 vel = velocity();
        Vec3 prev = this.position();
        Vec3 next = prev.add(vel);
        if (level().isClientSide) {
            if (this.random.nextInt(2) == 0) {
                this.level().addParticle(ParticleTypes.SNOWFLAKE, this.getX(), this.getY(), this.getZ(), 0, 0, 0);
            }
            // The client moves along the same vector but never hit-tests; the server's burst
            // removes the shard.
            this.setPos(next);
            return;
        }
        // Checked before any sweep, so at most 60 server moves happen.
        if (tickCount > 60) { //dissolve after 3s
            discard();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        //sweep this tick's path for living targets, skipping the boss's allies and the thrower
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(prev, next).inflate(0.5), e -> e.isAlive() && !MalekithEntity.ally(e)
                        && !e.getUUID().equals(this.owner))) {
            // A target counts as hit only if the segment crosses its box grown by 0.3; the shard
            // then jumps to the target's mid-height.
            if (hit.getBoundingBox().inflate(0.3).clip(prev, next).isPresent()) {
                this.setPos(hit.position().add(0, hit.getBbHeight() * 0.5, 0));
                strike(level, hit);
                return;
            }
        }
        // Terrain is tested only after no living target was found this tick, using collision
        // shapes and ignoring fluids.
        HitResult wall = level.clip(new ClipContext(prev, next,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (wall.getType() != HitResult.Type.MISS) {
            this.setPos(wall.getLocation());
            strike(level, null);
            return;
        }
        // Nothing hit: commit the move for the next tick's segment.
        this.setPos(next);
    }

    private void strike(ServerLevel level, LivingEntity hit) {
        // The thrower is resolved by UUID at impact; a missing or unloaded thrower yields plain
        // freeze damage.
        Entity thrower = owner == null ? null : level.getEntity(owner);
        if (hit != null) {
            DamageSource source = thrower instanceof LivingEntity le
                    ? damageSources().indirectMagic(this, le)
                    : damageSources().freeze();
            // Clearing invulnerability lets a shard land even right after another hit.
            hit.invulnerableTime = 0;
            hit.hurt(source, damage);
            //slow, and push the target past the freeze threshold
            hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, true));
            // Frozen ticks go to at least 40 past the freeze threshold; larger existing values are
            // kept.
            hit.setTicksFrozen(Math.max(hit.getTicksFrozen(), hit.getTicksRequiredToFreeze() + 40));
        }
        burstHere();
    }

    /** Burst into packed-ice chips and snowflakes, then go. */
    public void burstHere() {
        // The isRemoved guard makes a second call do nothing, so one shard bursts only once.
        if (level() instanceof ServerLevel level && !this.isRemoved()) {
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK,
                            Blocks.PACKED_ICE.defaultBlockState()),
                    this.getX(), this.getY(), this.getZ(), 14, 0.2, 0.2, 0.2, 0.1);
            level.sendParticles(ParticleTypes.SNOWFLAKE,
                    this.getX(), this.getY(), this.getZ(), 8, 0.3, 0.3, 0.3, 0.05);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.0f, 1.3f);
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VEL, new Vector3f());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Not saved, so shards in flight do not survive a reload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }
}
