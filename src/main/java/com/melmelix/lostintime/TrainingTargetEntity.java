/*
 * Keeps a range target fixed in place as a persistent, AI-less mob that never despawns, drops
 * nothing and takes no ordinary damage. Its synced INDEX identifies which target it is; create
 * sets it, and the save methods store it as "TargetIndex". In hurt, the synced HIT tick throttles
 * sound and particle feedback. Every thrown-shield hit from a server player is passed to
 * Training.onTargetHit, throttled or not.
 */
package com.melmelix.lostintime;

import com.melmelix.vibranium.ShieldDefence;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A stationary range target. It never moves, drops nothing and is never removed for distance. Only hits from
 * a thrown shield count toward training; other damage is ignored unless it bypasses invulnerability.
 */
public class TrainingTargetEntity extends Mob implements Enemy {
    /**
     * Synced to clients and saved with the entity, so the target keeps its number across reloads.
     */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.defineId(TrainingTargetEntity.class, EntityDataSerializers.INT);
    /** The tick of the last hit feedback, used to throttle sounds and particles. */
    private static final EntityDataAccessor<Integer> HIT =
            SynchedEntityData.defineId(TrainingTargetEntity.class, EntityDataSerializers.INT);

    public TrainingTargetEntity(final EntityType<? extends TrainingTargetEntity> type, final Level level) {
        super(type, level);
        // Persistence stops natural despawning, and no AI stops it moving or turning on its own.
        setPersistenceRequired();
        setNoAi(true);
    }

    /**
     * Head and body yaw are set to the same value so the model faces yaw from the first frame.
     * Pitch is always 0. The caller still has to add the entity to the level.
     */
    public static TrainingTargetEntity create(final ServerLevel level, final int index, final Vec3 at,
                                              final float yaw) {
        final TrainingTargetEntity e = new TrainingTargetEntity(LostInTimeRegistry.TRAINING_TARGET.get(), level);
        e.entityData.set(INDEX, index);
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.yBodyRot = yaw;
        return e;
    }

    public static AttributeSupplier.Builder attributes() {
        // Knockback resistance 1 is full resistance, and speed 0 keeps it from walking even if
        // moved.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.MOVEMENT_SPEED, 0);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(INDEX, 0);
        // Starting at -100 means the very first hit passes the six-tick throttle even at game time
        // 0.
        builder.define(HIT, -100);
    }

    public int index() { return entityData.get(INDEX); }

    /** The game time of the last hit feedback. */
    public int hitTick() { return entityData.get(HIT); }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        // damage that bypasses invulnerability still applies
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // This runs after the bypass check, so /kill-style damage still reaches the client and
        // removed entities, while ordinary hits there are ignored.
        if (level().isClientSide || isRemoved()) return false;
        // feedback plays at most once every 6 ticks
        final boolean shield = source.is(ShieldDefence.THROWN);
        // Game time is cast to int. Example: with the last feedback at 100, a hit at 106 gives 6,
        // which is not above 6, so it stays silent. A hit at 107 gives 7 and plays.
        if ((int) level().getGameTime() - hitTick() > 6) {
            entityData.set(HIT, (int) level().getGameTime());
            final ServerLevel level = (ServerLevel) level();
            // Effects are centred 1.15 blocks above the entity's feet.
            final Vec3 c = position().add(0, 1.15, 0);
            if (shield) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.PLAYERS, 0.9f, 1.6f);
                level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 14, 0.3, 0.3, 0.3, 0.35);
                level.sendParticles(ParticleTypes.WAX_OFF, c.x, c.y, c.z, 6, 0.25, 0.25, 0.25, 0.1);
            } else {
                // Hits other than a thrown shield get only a dull wool sound and no particles.
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.8f, 0.9f);
            }
        }
        // only thrown shield hits count toward the course
        if (shield && source.getEntity() instanceof ServerPlayer p) {
            // This sits outside the throttle, so a throttled shield hit still counts for the
            // course.
            Training.onTargetHit(this, p);
        }
        // Returning false reports no damage taken, so health never drops from ordinary hits.
        return false;
    }

    /**
     * This override, the push and knockback no-ops below and the leash refusal keep the target
     * exactly where create placed it.
     */
    @Override
    public boolean isPushable() { return false; }

    protected void doPush(final Entity entity) {}

    @Override
    public void knockback(final double strength, final double x, final double z) {}

    @Override
    public boolean canBeLeashed() { return false; }

    /**
     * Never removed for being far from players.
     */
    public boolean removeWhenFarAway(final double distance) { return false; }

    protected boolean shouldDropLoot() { return false; }

    public boolean shouldDropExperience() { return false; }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The key must match the one read in readAdditionalSaveData.
        tag.putInt("TargetIndex", index());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An absent tag reads as index 0.
        entityData.set(INDEX, tag.getInt("TargetIndex"));
    }
}
