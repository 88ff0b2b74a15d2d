/*
 * Defines a ground melee monster whose phase (IDLE, WIND, CHARGE or STUN) lives in one synced
 * byte, which clients can read through state() and isWinding(). The inner ChargeGoal makes every
 * phase change after spawn: once its cooldown has run down and a visible target stands 5 to 16
 * blocks away, it stops pathing and aims during a wind-up. It then forces a fixed horizontal
 * velocity each tick, damaging and flinging whatever it touches. Hitting a wall switches it to
 * STUN, and when the shared counter t runs out the goal stops and resets to IDLE, leaving the
 * melee, stroll and look goals in charge.
 */
package com.melmelix.quantum.realm.creature;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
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

/** Shardback — a charging brute. It winds up while facing its target, then
 *  charges in a straight line, hitting everything in its path. Running into
 *  a wall stuns it for a moment. */
public class ShardbackEntity extends Monster {
    /** Hit box size. */
    public static final float WIDTH  = 1.2f;
    public static final float HEIGHT = 1.3f;

    /**
     * Synced so clients see the current phase; holds one of the four byte constants below and
     * starts at IDLE.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(ShardbackEntity.class, EntityDataSerializers.BYTE);

    /**
     * Phase values stored in STATE; in this class only ChargeGoal changes between them.
     */
    public static final byte IDLE = 0, WIND = 1, CHARGE = 2, STUN = 3;

    public ShardbackEntity(EntityType<? extends ShardbackEntity> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.STEP_HEIGHT, 1.0);   // walks up one-block ledges
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // The super call keeps the base entity's own synced fields registered before this one is
        // added.
        b.define(STATE, IDLE);
    }

    public byte state() { return entityData.get(STATE); }
    public boolean isWinding() { return state() == WIND; }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 with MOVE, LOOK and JUMP flags, so while a charge runs it blocks the
        // lower-priority melee, stroll and look goals that share those flags.
        goalSelector.addGoal(1, new ChargeGoal());
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    protected SoundEvent getAmbientSound() { return SoundEvents.AMETHYST_BLOCK_RESONATE; }
    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    protected SoundEvent getDeathSound() { return SoundEvents.AMETHYST_BLOCK_BREAK; }
    @Override public float getVoicePitch() { return 0.6f + random.nextFloat() * 0.2f; }

    final class ChargeGoal extends Goal {
        /**
         * Remaining ticks of the current run; the goal continues while it is positive, and each
         * phase reuses it.
         */
        private int t;
        /**
         * Starts at 60, so a new entity waits before its first charge; it is counted down only in
         * canUse, so it drains only while the goal is idle.
         */
        private int cooldown = 60;
        /**
         * Horizontal unit vector of the charge, aimed during wind-up and held fixed afterwards;
         * null until some wind-up has seen a target.
         */
        private Vec3 dir;

        ChargeGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        @Override public boolean canUse() {
            // Each refused check uses up one step, so the wait is measured in canUse calls.
            if (cooldown > 0) { cooldown--; return false; }
            var tg = getTarget();
            if (tg == null || !tg.isAlive() || !onGround()) return false;
            double d = distanceTo(tg);
            // Both bounds are strict, so closer targets are left to the melee goal.
            return d > 5 && d < 16 && hasLineOfSight(tg);
        }

        @Override public boolean canContinueToUse() { return t > 0; }

        @Override public void start() {
            // 50 ticks in total: t falls from 50 to 34 during a 16-tick wind-up, leaving up to 34
            // ticks of charge.
            t = 50;
            getNavigation().stop();
            entityData.set(STATE, WIND);
            playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 1.4f);
        }

        @Override public void stop() {
            entityData.set(STATE, IDLE);
            // The next charge waits 80 to 139 canUse checks.
            cooldown = 80 + random.nextInt(60);
            // Cleared so an interrupted run leaves no stale count behind.
            t = 0;
        }

        /**
         * Ticking every game tick keeps t in real ticks, so the timings above hold.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void tick() {
            t--;
            var tg = getTarget();
            byte s = state();

            if (s == WIND) {
                if (tg != null) {
                    // Keep aiming during wind-up; the direction is fixed once the charge starts.
                    getLookControl().setLookAt(tg, 30f, 30f);
                    Vec3 to = tg.position().subtract(position());
                    // The vertical part is dropped so the charge stays level; dir is recomputed on
                    // every wind-up tick.
                    dir = new Vec3(to.x, 0, to.z).normalize();
                    // Yaw in the game's convention, where a direction of +z gives 0 degrees; the
                    // body turns with it so the model faces the charge line.
                    setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
                    yBodyRot = getYRot();
                }
                if (t % 4 == 0 && level() instanceof ServerLevel sl)
                    sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.1, getZ(),
                            3, 0.4, 0.0, 0.4, 0.1);
                // If dir is still null because no wind-up has seen a target, the state stays WIND
                // until t reaches 0 and the goal ends without charging.
                if (t <= 34 && dir != null) {
                    entityData.set(STATE, CHARGE);
                    playSound(SoundEvents.RAVAGER_STEP, 1.5f, 0.8f);
                }
            } else if (s == CHARGE) {
                Vec3 v = getDeltaMovement();
                // Overwrites horizontal speed to 0.75 blocks per tick while keeping vertical
                // speed, so gravity and ledges still act.
                setDeltaMovement(dir.x * 0.75, v.y, dir.z * 0.75);
                if (level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.0, getZ(),
                            1, 0.3, 0.3, 0.3, 0.0);
                    // Searches the hit box grown by 0.6 on each side, and other Shardbacks are
                    // excluded from the hits.
                    for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(0.6),
                            e -> e != ShardbackEntity.this && !(e instanceof ShardbackEntity))) {
                        e.hurt(damageSources().mobAttack(ShardbackEntity.this),
                                (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.6f);
                        e.push(dir.x * 1.4, 0.55, dir.z * 1.4);
                        // Marks the velocity change for sending, so the knockback shows up on the
                        // client.
                        e.hurtMarked = true;
                        playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, 0.7f);
                        t = Math.min(t, 6); // a hit cuts the charge short
                    }
                }
                // A wall resets t to 30 ticks of stun, replacing whatever charge time was left,
                // including the short count after a hit.
                if (horizontalCollision) {
                    entityData.set(STATE, STUN);
                    t = 30;
                    playSound(SoundEvents.ANVIL_LAND, 0.8f, 0.6f);
                } else if (t <= 0) t = 0;
            } else if (s == STUN) {
                // Keeps 30% of horizontal speed each tick, so leftover momentum dies off within a
                // few ticks, while vertical speed is untouched.
                setDeltaMovement(getDeltaMovement().multiply(0.3, 1.0, 0.3));
                if (t % 5 == 0 && level() instanceof ServerLevel sl)
                    sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.4, getZ(),
                            2, 0.3, 0.1, 0.3, 0.0);
            }
        }
    }
}
