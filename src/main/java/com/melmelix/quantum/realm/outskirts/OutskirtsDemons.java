package com.melmelix.quantum.realm.outskirts;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The demon horde of the Outskirts trials: ash marauders (and their champions), cinder imps,
 * brimstone hounds, ash harpies and brimhorns. They rise from the ground in smoke and flame
 * ({@link #emerge}) and fight whoever the trial sets them on.
 */
public final class OutskirtsDemons {

    private OutskirtsDemons() {}

    /** Entity events: a swing, a harpy's dive, a brimhorn's charge and its slam. */
    static final byte EV_SWING = 4, EV_DIVE = 61, EV_CHARGE = 62, EV_SLAM = 63;

    /** The burst of smoke and flame a demon rises in. */
    public static void emerge(ServerLevel sl, Mob m) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, m.getX(), m.getY() + 0.2, m.getZ(), 20, 0.4, 0.3, 0.4, 0.03);
        sl.sendParticles(ParticleTypes.FLAME, m.getX(), m.getY() + 0.1, m.getZ(), 16, 0.5, 0.2, 0.5, 0.02);
        sl.sendParticles(ParticleTypes.LAVA, m.getX(), m.getY() + 0.1, m.getZ(), 4, 0.3, 0.1, 0.3, 0.0);
        sl.playSound(null, m.getX(), m.getY(), m.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.8f, 0.6f);
    }

    /** What every demon shares: melee AI, hunting players, and the synced swing for the models. */
    public abstract static class Demon extends Monster {
        /** Client side: tick at which the last swing started. */
        public int swingAt = -100;

        protected Demon(EntityType<? extends Demon> type, Level level) {
            super(type, level);
            this.xpReward = 8;
        }

        @Override
        protected void registerGoals() {
            this.goalSelector.addGoal(0, new FloatGoal(this));
            this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, true));
            this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.9D));
            this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
            this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
            this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
            this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        }

        @Override
        public boolean doHurtTarget(Entity target) {
            boolean hit = super.doHurtTarget(target);
            if (hit) level().broadcastEntityEvent(this, EV_SWING);
            return hit;
        }

        @Override
        public void handleEntityEvent(byte event) {
            if (event == EV_SWING) swingAt = tickCount;
            else super.handleEntityEvent(event);
        }
    }

    /** A demon that flies: no gravity, and it closes on its target through the air. */
    public abstract static class Flier extends Demon {
        protected Flier(EntityType<? extends Flier> type, Level level) {
            super(type, level);
            setNoGravity(true);
        }

        /** Flight speed, blocks per tick. */
        abstract double speed();

        @Override
        public void aiStep() {
            super.aiStep();
            if (level().isClientSide) return;
            LivingEntity t = getTarget();
            // With no target it hovers, sinking and rising a little.
            Vec3 want = t == null ? new Vec3(0, Math.sin(tickCount * 0.1) * 0.02, 0)
                    : t.getEyePosition().subtract(position()).normalize().scale(speed());
            setDeltaMovement(getDeltaMovement().scale(0.7).add(want.scale(0.3)));
            if (t != null) getLookControl().setLookAt(t);
        }

        @Override
        public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
            return false;
        }
    }

    /** The horde's foot soldier; a champion is bigger and much tougher. */
    public static class Marauder extends Demon {
        private static final EntityDataAccessor<Boolean> CHAMPION =
                SynchedEntityData.defineId(Marauder.class, EntityDataSerializers.BOOLEAN);

        public Marauder(EntityType<? extends Marauder> type, Level level) {
            super(type, level);
        }

        public static AttributeSupplier.Builder attributes() {
            return Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, 30.0)
                    .add(Attributes.ATTACK_DAMAGE, 6.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.28)
                    .add(Attributes.ARMOR, 4.0)
                    .add(Attributes.FOLLOW_RANGE, 32.0);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(CHAMPION, false);
        }

        public boolean isChampion() {
            return entityData.get(CHAMPION);
        }

        /** Turns this marauder into the champion: triple health, harder blows. */
        public void makeChampion() {
            entityData.set(CHAMPION, true);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(90.0);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10.0);
            getAttribute(Attributes.ARMOR).setBaseValue(10.0);
            setHealth(getMaxHealth());
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putBoolean("Champion", isChampion());
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            entityData.set(CHAMPION, tag.getBoolean("Champion"));
        }
    }

    /** A small winged fire imp that harries from the air. */
    public static class Imp extends Flier {
        public Imp(EntityType<? extends Imp> type, Level level) {
            super(type, level);
        }

        public static AttributeSupplier.Builder attributes() {
            return Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, 12.0)
                    .add(Attributes.ATTACK_DAMAGE, 3.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.3)
                    .add(Attributes.FLYING_SPEED, 0.4)
                    .add(Attributes.FOLLOW_RANGE, 32.0);
        }

        @Override
        double speed() {
            return 0.3;
        }

        @Override
        public boolean doHurtTarget(Entity target) {
            boolean hit = super.doHurtTarget(target);
            // Its claws are hot.
            if (hit) target.igniteForSeconds(3);
            return hit;
        }
    }

    /** A fast, low hunting dog of brimstone. */
    public static class Hound extends Demon {
        public Hound(EntityType<? extends Hound> type, Level level) {
            super(type, level);
        }

        public static AttributeSupplier.Builder attributes() {
            return Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, 20.0)
                    .add(Attributes.ATTACK_DAMAGE, 5.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.36)
                    .add(Attributes.FOLLOW_RANGE, 32.0);
        }
    }

    /** A winged harpy that circles high and dives on its prey. */
    public static class Harpy extends Flier {
        /** Client side: tick at which the last dive started. */
        public int diveAt = -100;
        private int diveCd = 60;

        public Harpy(EntityType<? extends Harpy> type, Level level) {
            super(type, level);
        }

        public static AttributeSupplier.Builder attributes() {
            return Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, 24.0)
                    .add(Attributes.ATTACK_DAMAGE, 5.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.3)
                    .add(Attributes.FLYING_SPEED, 0.5)
                    .add(Attributes.FOLLOW_RANGE, 40.0);
        }

        @Override
        double speed() {
            return 0.22;
        }

        @Override
        public void aiStep() {
            super.aiStep();
            if (level().isClientSide) return;
            LivingEntity t = getTarget();
            if (t == null || --diveCd > 0) return;
            // Within 16 blocks it folds its wings and stoops on the target.
            if (distanceToSqr(t) < 16 * 16) {
                diveCd = 100;
                level().broadcastEntityEvent(this, EV_DIVE);
                setDeltaMovement(t.getEyePosition().subtract(position()).normalize().scale(1.1));
            }
        }

        @Override
        public void handleEntityEvent(byte event) {
            if (event == EV_DIVE) diveAt = tickCount;
            else super.handleEntityEvent(event);
        }
    }

    /** The horde's brute: it lowers its horns and charges, then slams the ground. */
    public static class Brimhorn extends Demon {
        /** Client side: ticks at which the last charge and the last slam started. */
        public int chargeAt = -100, slamAt = -100;
        private int chargeCd = 80;
        private int charging;

        public Brimhorn(EntityType<? extends Brimhorn> type, Level level) {
            super(type, level);
            this.xpReward = 20;
        }

        public static AttributeSupplier.Builder attributes() {
            return Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, 80.0)
                    .add(Attributes.ATTACK_DAMAGE, 10.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.24)
                    .add(Attributes.ARMOR, 8.0)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                    .add(Attributes.FOLLOW_RANGE, 32.0);
        }

        @Override
        public void aiStep() {
            super.aiStep();
            if (!(level() instanceof ServerLevel sl)) return;
            LivingEntity t = getTarget();
            if (charging > 0) {
                // The charge runs straight on; at its end, or on reaching the target, it slams.
                charging--;
                if (t != null && (charging == 0 || distanceToSqr(t) < 4.0)) {
                    charging = 0;
                    slam(sl);
                } else if (t != null) {
                    Vec3 d = t.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.45);
                    setDeltaMovement(d.x, getDeltaMovement().y, d.z);
                }
                return;
            }
            if (t == null || --chargeCd > 0) return;
            double d2 = distanceToSqr(t);
            if (d2 > 5 * 5 && d2 < 20 * 20) {
                chargeCd = 160;
                charging = 30;
                sl.broadcastEntityEvent(this, EV_CHARGE);
            }
        }

        /** The slam: everyone within 4 blocks is hurt and thrown up and back. */
        private void slam(ServerLevel sl) {
            sl.broadcastEntityEvent(this, EV_SLAM);
            sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 3, 1.0, 0.1, 1.0, 0.0);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.7f);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0))) {
                if (e == this || e instanceof Demon) continue;
                e.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                Vec3 away = e.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.9);
                e.push(away.x, 0.5, away.z);
                e.hurtMarked = true;
            }
        }

        @Override
        public void handleEntityEvent(byte event) {
            if (event == EV_CHARGE) chargeAt = tickCount;
            else if (event == EV_SLAM) slamAt = tickCount;
            else super.handleEntityEvent(event);
        }
    }
}
