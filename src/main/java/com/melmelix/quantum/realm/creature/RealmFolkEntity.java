package com.melmelix.quantum.realm.creature;

import com.melmelix.quantum.realm.QuantumLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The folk of the Quantum Realm — one class, three flavours driven by a
 * {@link QuantumLayout.Faction} derived from the registered entity type.
 * Each can be bound to a home it stays near when not fighting.
 *
 * <ul>
 *   <li>{@link QuantumLayout.Faction#LUMARI Lumari}: small, peaceful folk.
 *       Panic when hurt and flee from Scrapjaw.</li>
 *   <li>{@link QuantumLayout.Faction#SPINDLE Spindlefolk}: tall, armored
 *       fighters that strike back when attacked and alert others.</li>
 *   <li>{@link QuantumLayout.Faction#SCRAPJAW Scrapjaw}: raider brutes that
 *       attack players and the other factions.</li>
 * </ul>
 */
public class RealmFolkEntity extends PathfinderMob {
    /** A bound radius — folk wander within this of their home so towns don't scatter. */
    public static final int HOME_R = 22;
    public static final float LUMARI_W = 0.6F;
    public static final float LUMARI_H = 1.4F;
    public static final float SPINDLE_W = 0.7F;
    public static final float SPINDLE_H = 2.55F;
    public static final float SCRAP_W = 0.9F;
    public static final float SCRAP_H = 1.95F;

    public RealmFolkEntity(EntityType<? extends RealmFolkEntity> type, Level level) {
        super(type, level);
        // getType() is already set by the super constructor, so faction() works here.
        this.xpReward = faction() == QuantumLayout.Faction.LUMARI ? 2 : 8;
    }

    /** Which faction this entity belongs to (derived from the registered type). */
    public QuantumLayout.Faction faction() {
        // Any type other than Spindlefolk or Scrapjaw, including Hostile variants under other
        // types, falls back to Lumari.
        EntityType<?> t = getType();
        if (t == CreatureRegistry.SPINDLEFOLK.get()) return QuantumLayout.Faction.SPINDLE;
        if (t == CreatureRegistry.SCRAPJAW.get()) return QuantumLayout.Faction.SCRAPJAW;
        return QuantumLayout.Faction.LUMARI;
    }

    /**
     * Each faction's type must register attributes from its own case, or the missing ones fall
     * back to defaults.
     */
    public static AttributeSupplier.Builder attributes(QuantumLayout.Faction f) {
        return switch (f) {
            case LUMARI -> Mob.createMobAttributes()
                    .add(Attributes.MAX_HEALTH, 14)
                    .add(Attributes.MOVEMENT_SPEED, 0.25)
                    .add(Attributes.FOLLOW_RANGE, 16);
            case SPINDLE -> Mob.createMobAttributes()
                    .add(Attributes.MAX_HEALTH, 30)
                    .add(Attributes.MOVEMENT_SPEED, 0.28)
                    .add(Attributes.ATTACK_DAMAGE, 6)
                    .add(Attributes.ARMOR, 4)
                    .add(Attributes.FOLLOW_RANGE, 24)
                    .add(Attributes.STEP_HEIGHT, 1.0);
            case SCRAPJAW -> Mob.createMobAttributes()
                    .add(Attributes.MAX_HEALTH, 34)
                    .add(Attributes.MOVEMENT_SPEED, 0.27)
                    .add(Attributes.ATTACK_DAMAGE, 7)
                    .add(Attributes.ARMOR, 6)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                    .add(Attributes.FOLLOW_RANGE, 28);
        };
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        switch (faction()) {
            case LUMARI -> {
                this.goalSelector.addGoal(1, new PanicGoal(this, 1.5D));
                // Flees only from Scrapjaw: it keeps away within 10 blocks, walking at 1.0 and
                // sprinting at 1.4 when close.
                this.goalSelector.addGoal(2, new AvoidEntityGoal<>(this, RealmFolkEntity.class, 10.0f, 1.0D, 1.4D,
                        e -> e instanceof RealmFolkEntity f && f.faction() == QuantumLayout.Faction.SCRAPJAW));
            }
            case SPINDLE -> {
                this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, false));
                // Fights only when hurt. The alert rallies only nearby folk of the same faction.
                this.targetSelector.addGoal(1, factionAlertGoal());
            }
            case SCRAPJAW -> {
                this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, false));
                this.targetSelector.addGoal(1, factionAlertGoal());
                // Hostile to everyone — players AND Lumari/Spindlefolk.
                this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
                // Checks every 10 ticks on average, needs line of sight, and skips other Scrapjaw.
                this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, RealmFolkEntity.class, 10, true, false,
                        e -> e instanceof RealmFolkEntity f && f.faction() != QuantumLayout.Faction.SCRAPJAW));
            }
        }
        // Stick to home when not engaged.
        this.goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.8D));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Hurt-by-target goal whose alert reaches only folk of this folk's own faction. */
    private HurtByTargetGoal factionAlertGoal() {
        return new HurtByTargetGoal(this) {
            @Override
            protected void alertOther(Mob other, LivingEntity target) {
                if (other instanceof RealmFolkEntity f && f.faction() == faction()) {
                    super.alertOther(other, target);
                }
            }
        }.setAlertOthers();
    }

    /** Sets this folk's home and rebinds its restriction. */
    public void home(BlockPos at) {
        // Unlike a load from save data, this also marks the entity persistent.
        this.restrictTo(at, HOME_R);
        setPersistenceRequired(); // keep it from despawning
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only folk with a home save one, so folk without a home reload unbound.
        if (hasRestriction()) {
            tag.put("Home", net.minecraft.nbt.NbtUtils.writeBlockPos(getRestrictCenter()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag leaves the entity unrestricted; persistence comes from the saved base
        // data, not from this.
        net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Home")
                .ifPresent(p -> this.restrictTo(p, HOME_R));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // An idle Lumari answers interaction with a note and a chime.
        if (faction() == QuantumLayout.Faction.LUMARI && getTarget() == null) {
            if (level() instanceof ServerLevel sl) {
                // Simple cheerful particle.
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.NOTE,
                        getX(), getY() + getBbHeight() + 0.3, getZ(),
                        1, 0, 0, 0, 0);
                playSound(net.minecraft.sounds.SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 1.0f, 1.3f + this.random.nextFloat() * 0.3f);
                getLookControl().setLookAt(player);
            }
            // Reports success on both sides, so the client swing matches the server.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Event 4 is also vanilla's attack animation id; it is handled here and not passed on.
        if (hit) level().broadcastEntityEvent(this, (byte) 4); // swing event
        return hit;
    }

    /** Client tick of the last swing, set by the swing event. */
    public int swingAt = -100;
    @Override
    public void handleEntityEvent(byte id) {
        // The renderer can compare swingAt with tickCount to time the swing; -100 means no recent
        // swing.
        if (id == 4) swingAt = this.tickCount; else super.handleEntityEvent(id);
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Combined with persistence from home(), folk stay put even when unbound.
        return false; // never despawn by distance
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return switch (faction()) {
            case LUMARI -> net.minecraft.sounds.SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
            case SPINDLE -> net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE;
            case SCRAPJAW -> net.minecraft.sounds.SoundEvents.PIGLIN_BRUTE_AMBIENT;
        };
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return switch (faction()) {
            case LUMARI -> net.minecraft.sounds.SoundEvents.ALLAY_HURT;
            case SPINDLE -> net.minecraft.sounds.SoundEvents.AMETHYST_CLUSTER_HIT;
            case SCRAPJAW -> net.minecraft.sounds.SoundEvents.PIGLIN_BRUTE_HURT;
        };
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return switch (faction()) {
            case LUMARI -> net.minecraft.sounds.SoundEvents.ALLAY_DEATH;
            case SPINDLE -> net.minecraft.sounds.SoundEvents.AMETHYST_CLUSTER_BREAK;
            case SCRAPJAW -> net.minecraft.sounds.SoundEvents.PIGLIN_BRUTE_DEATH;
        };
    }

    /** Voice pitch per faction. */
    public float getVoicePitch() {
        return switch (faction()) {
            // Pitch ranges: Lumari 1.2–1.5, Spindle 0.7–0.9, Scrapjaw 0.75–0.9.
            case LUMARI -> 1.2f + this.random.nextFloat() * 0.3f;
            case SPINDLE -> 0.7f + this.random.nextFloat() * 0.2f;
            case SCRAPJAW -> 0.75f + this.random.nextFloat() * 0.15f;
        };
    }

    /** Variant marked as an {@link Enemy}, removed in peaceful difficulty. */
    public static final class Hostile extends RealmFolkEntity implements Enemy {
        /**
         * The faction is still derived from the type, so the registry must pair this class with
         * the right type.
         */
        public Hostile(EntityType<? extends RealmFolkEntity> type, Level level) {
            super(type, level);
        }
        @Override
        public boolean shouldDespawnInPeaceful() {
            return true; // hostile — despawn in peaceful
        }
    }
}
