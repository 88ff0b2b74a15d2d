package com.melmelix.boss;

import com.melmelix.chambers.MalekithEntity;
import com.melmelix.npc.NpcEntity;
import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The bosses' magic projectile: a glowing orb that flies in a straight line,
 * bursts on contact with entities or terrain, and bursts on its own after
 * 100 ticks if it hits nothing. Its colour and size are set per shot.
 *
 * <p>Does its damage itself and never hits its caster.
 */
public class MagicOrbEntity extends Entity {

    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(MagicOrbEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(MagicOrbEntity.class, EntityDataSerializers.FLOAT);

    private UUID owner;
    private float damage = 10.0F;

    public MagicOrbEntity(EntityType<? extends MagicOrbEntity> type, Level level) {
        super(type, level);
        // The orb moves itself by setPos each tick; vanilla collision and gravity play no part.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Fire an orb from {@code from} toward {@code at}. */
    public static MagicOrbEntity shoot(LivingEntity from, Vec3 at, int rgb, float size, float damage,
                                       double speed) {
        // Starts 0.8 blocks ahead of the eyes and 0.3 lower, clear of the caster's own head.
        Vec3 start = from.getEyePosition().add(from.getLookAngle().scale(0.8))
                .subtract(0, 0.3, 0);
        return shootFrom(from, start, at, rgb, size, damage, speed);
    }

    /** Same, launched from an explicit point. Owned by {@code from}, so the
     *  caster is never hit by its own shot. */
    public static MagicOrbEntity shootFrom(LivingEntity from, Vec3 start, Vec3 at, int rgb, float size,
                                           float damage, double speed) {
        MagicOrbEntity orb = new MagicOrbEntity(ModEntities.MAGIC_ORB.get(), from.level());
        orb.moveTo(start.x, start.y, start.z, 0, 0);
        // Normalising makes speed the distance in blocks per tick, whatever the distance to the
        // aim point. If at equals start, the vector is zero and the orb sits still until it bursts
        // at 100 ticks.
        orb.setDeltaMovement(at.subtract(start).normalize().scale(speed));
        // Kept as a UUID and looked up each tick; if the caster is not loaded, caster is null.
        orb.owner = from.getUUID();
        orb.damage = damage;
        orb.entityData.set(COLOR, rgb);
        orb.entityData.set(SIZE, size);
        from.level().addFreshEntity(orb);
        from.level().playSound(null, start.x, start.y, start.z, SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 1.2F, 0.8F);
        return orb;
    }

    public int color() { return entityData.get(COLOR); }
    public float size() { return entityData.get(SIZE); }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());

        // The client only draws the trail and predicts movement; hits and damage happen only on
        // the server.
        if (level().isClientSide) {
            // A trail of its own colour: the glow follows the orb.
            int c = color();
            level().addParticle(
                    new DustParticleOptions(new Vector3f(((c >> 16) & 0xFF) / 255f,
                            ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.4F),
                    getX(), getY(), getZ(), 0, 0, 0);
            setPos(to);
            return;
        }

        // At 20 ticks per second, 100 ticks is 5 seconds.
        if (tickCount > 100) { burst((ServerLevel) level()); return; } // 5 seconds in flight.

        BlockHitResult block = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The box covers this tick's path up to any block hit, plus 0.4 blocks, so a fast orb
        // cannot pass through an entity between ticks.
        Vec3 reach = block.getType() != HitResult.Type.MISS
                ? block.getLocation().subtract(from) : getDeltaMovement();
        AABB sweep = getBoundingBox().expandTowards(reach).inflate(0.4);
        // A Malekith ally's orbs do not hurt his other allies.
        Entity caster = owner == null ? null : ((ServerLevel) level()).getEntity(owner);
        // With the caster unloaded, the ally exception does not apply.
        boolean ownerAllied = caster != null && MalekithEntity.ally(caster);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e.isAlive() && !e.isSpectator() && !e.getUUID().equals(owner)
                        && !(e instanceof NpcEntity)
                        && !(ownerAllied && MalekithEntity.ally(e)))) {
            DamageSource ds = damageSources().indirectMagic(this, caster);
            // Clears the hurt cooldown so each orb lands even right after another hit.
            e.invulnerableTime = 0;
            e.hurt(ds, damage);
            // Knock the target back along the orb's path.
            Vec3 push = getDeltaMovement().normalize();
            // knockback pushes away from the given direction, hence the negation: the target moves
            // along the orb's travel.
            e.knockback(1.0, -push.x, -push.z);
            // Only the first matching entity is hit; the orb bursts at once.
            burst((ServerLevel) level());
            return;
        }

        if (block.getType() != HitResult.Type.MISS) {
            // Moved to the hit point so the burst shows at the surface, not past it.
            setPos(block.getLocation());
            burst((ServerLevel) level());
            return;
        }

        setPos(to);
    }

    /** The UUID of the entity that fired it. */
    public UUID ownerId() {
        return owner;
    }

    /**
     * Burst in place, now, on the server, unless the orb is already removed.
     */
    public void burstHere() {
        if (level() instanceof ServerLevel level && !isRemoved()) {
            burst(level);
        }
    }

    private void burst(ServerLevel level) {
        int c = color();
        level.sendParticles(new DustParticleOptions(new Vector3f(((c >> 16) & 0xFF) / 255f,
                ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 2.0F), getX(), getY(), getZ(),
                30, 0.5, 0.5, 0.5, 0);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.HOSTILE, 1.0F, 0.6F);
        // Once discarded, isRemoved is true, so burstHere cannot burst it twice.
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Red and 0.5 until shootFrom sets the real values.
        builder.define(COLOR, 0xFF2030);
        builder.define(SIZE, 0.5F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Orbs are never saved: they vanish on unload, so owner, damage and tick count need no
        // save data.
        return false;
    }
}
