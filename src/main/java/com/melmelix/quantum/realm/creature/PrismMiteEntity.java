/*
 * A small melee mob that keeps stopping dead at random intervals. The server counts down
 * `stutter`, then sets the synced FROZEN flag and saves the current motion. While the flag is set,
 * `aiStep` zeroes movement and skips normal AI. When `freeze` runs out, the server clears the flag
 * and launches the mite along its saved motion, scaled up. Clients see the flag change and record
 * when the freeze began, spawn dust while it lasts, and note `EV_FLASH` events from hits and
 * damage for effects.
 */
package com.melmelix.quantum.realm.creature;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class PrismMiteEntity extends PathfinderMob {
    /**
     * Entity-event id broadcast when the mite attacks or takes damage; `handleEntityEvent`
     * intercepts it instead of passing it to the superclass.
     */
    public static final byte EV_FLASH = 100;

    /**
     * Synced so clients know when to hold still and spawn dust; only the server writes it, in
     * `aiStep`.
     */
    private static final EntityDataAccessor<Boolean> FROZEN =
            SynchedEntityData.defineId(PrismMiteEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * RGB colour of the dust particles shown while frozen.
     */
    static final Vector3f PRISM = new Vector3f(0.75f, 0.95f, 1.0f);

    // Flash FX state.
    public byte clientAction;
    /**
     * Starts far in the past so a tick-difference check sees no recent flash on a fresh entity.
     */
    public int clientActionAt = -1000;
    /**
     * Client-side `tickCount` at the moment FROZEN last turned true.
     */
    public float frozenAge;

    // Server AI state.
    private int stutter = 60;
    /**
     * Ticks left in the current freeze, counted down only on the server while frozen.
     */
    private int freeze;
    /**
     * Motion captured when the freeze starts, reused as the thaw launch direction.
     */
    private Vec3 frozenMotion = Vec3.ZERO;

    public PrismMiteEntity(EntityType<? extends PrismMiteEntity> type, Level level) {
        super(type, level);
        this.xpReward = 2;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.FOLLOW_RANGE, 12.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public boolean frozen() {
        return this.entityData.get(FROZEN);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FROZEN, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.8D));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.4D, true) {
            @Override
            public boolean canUse() {
                LivingEntity t = PrismMiteEntity.this.getTarget();
                // The squared distance below 6 limits attacks to targets within about 2.45 blocks;
                // beyond that the goal stays idle even with a target.
                return t != null && PrismMiteEntity.this.distanceToSqr(t) < 6.0 && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                LivingEntity t = PrismMiteEntity.this.getTarget();
                return t != null && PrismMiteEntity.this.distanceToSqr(t) < 6.0 && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0, 0.03f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On the client, remember the tick the freeze began.
        if (FROZEN.equals(key) && level().isClientSide && frozen()) {
            this.frozenAge = this.tickCount;
        }
    }

    @Override
    public void aiStep() {
        if (frozen()) {
            // Hold perfectly still. Thaw when the freeze timer elapses,
            // then bolt off in the direction it was moving before.
            setDeltaMovement(Vec3.ZERO);
            if (!level().isClientSide) {
                // A freeze of 12 runs for 12 frozen ticks before thawing; `hurt` forcing it to 0
                // thaws on the very next tick.
                if (--this.freeze <= 0) {
                    this.entityData.set(FROZEN, false);
                    // A saved motion of (0.2, 0, 0.1) becomes (0.32, 0, 0.16), so the mite darts
                    // off faster than it was moving.
                    setDeltaMovement(this.frozenMotion.scale(1.6));
                    // The next freeze comes 50 to 139 ticks after thawing.
                    this.stutter = 50 + this.random.nextInt(90);
                }
            } else if (this.random.nextInt(4) == 0) {
                level().addParticle(new DustParticleOptions(PRISM, 0.6f),
                        getRandomX(0.8), getY() + this.random.nextFloat() * 0.5, getRandomZ(0.8),
                        0, 0, 0);
            }
            // Skipping `super.aiStep()` on both sides is what keeps goals, travel and pushing from
            // moving the mite while frozen.
            return; // skip AI while frozen
        }

        super.aiStep();

        // The freeze timer only runs on the server, which owns the synced flag.
        if (level().isClientSide) return;

        // Time out to the next freeze.
        if (--this.stutter <= 0) {
            // `nextInt(18)` gives 0 to 17, so a freeze lasts 12 to 29 ticks.
            this.freeze = 12 + this.random.nextInt(18); // ~0.6–1.5s of stillness
            // Saved before the flag is set, because the next `aiStep` zeroes the motion.
            this.frozenMotion = getDeltaMovement();
            this.entityData.set(FROZEN, true);
            playSound(CreatureRegistry.MITE_CHIME.get(), 0.6f, 1.2f + this.random.nextFloat() * 0.4f);
        }
    }

    @Override
    public boolean isPushable() {
        // Don't shove a frozen mite around.
        return !frozen() && super.isPushable();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean did = super.hurt(source, amount);
        if (did && !level().isClientSide) {
            // Flash when hurt; end a freeze on the next tick.
            level().broadcastEntityEvent(this, EV_FLASH);
            // Only shortens an active freeze; a mite that is not frozen keeps its `stutter`
            // countdown.
            if (frozen()) this.freeze = 0;
        }
        return did;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Broadcast before the attack resolves, so the flash shows even if the hit fails.
        level().broadcastEntityEvent(this, EV_FLASH);
        return super.doHurtTarget(target);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EV_FLASH) {
            // Both fields are stored only for client-side effects; the superclass never sees this
            // id.
            this.clientAction = id;
            this.clientActionAt = this.tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    // --- sounds ------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return CreatureRegistry.MITE_SKITTER.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CreatureRegistry.MITE_CHIME.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return CreatureRegistry.MITE_CHIME.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5f;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Returning false means the mite takes no fall damage from any height.
        return false;
    }
}
