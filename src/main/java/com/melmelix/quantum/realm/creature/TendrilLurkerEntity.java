/*
 * Defines a hostile creature that stays still and dormant until a non-spectator, non-creative
 * player comes within range or an entity damages it. Once awake it hunts with melee attacks and a
 * braced lunge, then folds back down after a long spell without a target. The synced hiding flag
 * gates the combat and strolling goals, targeting, pushing, despawning and ambient sound. On the
 * client, changes to that flag are timestamped so unfold can animate them. On the server, aiStep
 * records a rolling trail of positions and health and advances the lunge timer that LungeGoal
 * starts, and hurt can spend that trail on one rewind per waking.
 */
package com.melmelix.quantum.realm.creature;

import java.util.ArrayDeque;
import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tendril Lurker — lies dormant until a player comes near, then lunges with a
 * pounce that braces for a moment before striking.
 *
 * <p>Dormancy is tracked by the synced {@link #HIDING} flag, shared by server
 * and client.
 */
public class TendrilLurkerEntity extends Monster {

    public static final float WIDTH = 1.3f;
    public static final float HEIGHT = 2.9f;
    /** Eye level. */
    public static final float EYE = 2.4f;

    /**
     * Entity-event ids broadcast to clients; handleEntityEvent stores them in clientAction with a
     * timestamp instead of passing them to the base class.
     */
    public static final byte EV_LUNGE = 100;
    public static final byte EV_REWIND = 101;

    /** Ticks a lunge braces before launching. */
    public static final int LUNGE_WINDUP = 8;
    /**
     * Ticks the smoothstep unfold animation in unfold takes to reach fully standing.
     */
    public static final int UNFOLD_TICKS = 22;
    /** Length of the recorded position/health trail, in ticks. */
    public static final int REWIND_TICKS = 60;
    /**
     * Radius given to getNearestPlayer when a dormant lurker checks for players, which it does
     * every tenth tick.
     */
    public static final int WAKE_RANGE = 7;
    /** Ticks without a target before it folds back down. */
    public static final int FOLD_AFTER = 400;

    /**
     * Defaults to true in defineSynchedData, so a newly spawned lurker is dormant; it is also
     * saved under the key Hiding.
     */
    private static final EntityDataAccessor<Boolean> HIDING =
            SynchedEntityData.defineId(TendrilLurkerEntity.class, EntityDataSerializers.BOOLEAN);

    // Client-side motion triggers (read by the renderer).
    public byte clientAction;
    /**
     * Tick stamps start at -1000 so that age minus stamp is large and the animations they drive
     * read as long finished; clientHiding starts true to match the synced default.
     */
    public int clientActionAt = -1000;
    private int clientUnfoldAt = -1000;
    private int clientFoldAt = -1000;
    private boolean clientHiding = true;

    /**
     * lungeTimer is -1 when no lunge is active and otherwise counts ticks since LungeGoal started
     * it; lungeCd counts down once per server tick and blocks new lunges while positive.
     */
    private int lungeTimer = -1;
    private int lungeCd;

    /** Consecutive ticks with no target — drives folding back down. */
    private int idle;

    /**
     * Rewind bookkeeping: positions and health from the last few seconds, and
     * whether the single rewind has been spent since it last folded.
     */
    private boolean rewound;
    /**
     * Parallel queues kept the same length: each server tick appends to both and trims both from
     * the front, so their first elements are the oldest matching position and health.
     */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    private final ArrayDeque<Float> trailHp = new ArrayDeque<>();

    public TendrilLurkerEntity(EntityType<? extends TendrilLurkerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    public boolean hiding() {
        return this.entityData.get(HIDING);
    }

    /**
     * Unfold amount, 0 = packed, 1 = standing. Unfolding eases in and out;
     * folding is linear.
     */
    public float unfold(float age) {
        // Timing uses the client-side stamps from onSyncedDataUpdated, so each transition is
        // measured from the tick its change arrived.
        if (clientHiding) {
            // Folding is a linear ramp over 33 ticks, while unfolding takes UNFOLD_TICKS.
            return 1f - Mth.clamp((age - clientFoldAt) / 33f, 0f, 1f);
        }
        float t = Mth.clamp((age - clientUnfoldAt) / (float) UNFOLD_TICKS, 0f, 1f);
        // Example: halfway, t = 0.5 gives 0.25 * 2 = 0.5; a quarter in, t = 0.25 gives 0.0625 *
        // 2.5 ≈ 0.16, so the motion starts slowly.
        return t * t * (3f - 2f * t); // smoothstep
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HIDING, true);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only the client tracks transitions, and the stamp records the tick the new state began.
        if (HIDING.equals(key) && this.level().isClientSide) {
            boolean h = hiding();
            if (h != clientHiding) {
                clientHiding = h;
                if (h) {
                    clientFoldAt = this.tickCount;
                } else {
                    clientUnfoldAt = this.tickCount;
                }
            } else if (h) {
                // Already dormant: show it fully folded instead of playing a fold animation.
                clientFoldAt = -1000;
            }
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new LungeGoal());
        // Melee is suppressed while dormant and while a lunge is bracing or flying, so the two
        // attacks never drive movement at the same time.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.3, true) {
            @Override
            public boolean canUse() {
                return !hiding() && lungeTimer < 0 && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !hiding() && lungeTimer < 0 && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8, 0.004f) {
            @Override
            public boolean canUse() {
                return !hiding() && super.canUse();
            }
        });

        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Looks for a player target at random intervals tuned by 10 and requires line of sight;
        // the predicate refuses every target while dormant, so waking must come from aiStep or
        // hurt.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true,
                false, p -> !hiding()));
    }

    private void wake() {
        // Returning early when already awake makes the shriek and particles play once per waking;
        // resetting idle restarts the fold countdown.
        if (!hiding()) return;
        this.entityData.set(HIDING, false);
        this.idle = 0;
        this.playSound(CreatureRegistry.LURKER_SHRIEK.get(), 1.3f, 0.9f + this.random.nextFloat() * 0.2f);
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 1.5, this.getZ(), 14, 0.5, 0.8, 0.5, 0.1);
        }
    }

    private void fold() {
        // Clearing the target and stopping navigation end the chase, and resetting lungeTimer
        // cancels a lunge during its windup or its flight.
        this.entityData.set(HIDING, true);
        this.setTarget(null);
        this.getNavigation().stop();
        lungeTimer = -1;
        rewound = false; // folding re-arms the rewind
        this.heal(10f);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The trail, waking and lunge logic run only on the server; clients only react to synced
        // data and entity events.
        if (this.level().isClientSide) return;

        trail.addLast(this.position());
        trailHp.addLast(this.getHealth());
        // Trimming to REWIND_TICKS entries means that, once the queue is full, the front entry is
        // 60 ticks old.
        while (trail.size() > REWIND_TICKS) {
            trail.removeFirst();
            trailHp.removeFirst();
        }

        if (hiding()) {
            // Dormant: no horizontal drift.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0, 1, 0));
            // The scan runs every tenth tick, and neither spectators nor creative players wake it.
            if (this.tickCount % 10 == 0) {
                Player p = this.level().getNearestPlayer(this, WAKE_RANGE);
                if (p != null && !p.isSpectator() && !p.isCreative()) {
                    wake();
                    this.setTarget(p);
                }
            }
            return;
        }

        if (getTarget() == null) {
            // With the pre-increment, folding happens on the 401st consecutive tick without a
            // target; any tick with a target resets the count.
            if (++idle > FOLD_AFTER) fold();
        } else {
            idle = 0;
        }

        if (lungeCd > 0) lungeCd--;
        // LungeGoal.start sets the timer to 0 and this block advances it once per tick, launching
        // when it reaches LUNGE_WINDUP and trying to strike on every tick after that.
        if (lungeTimer >= 0) {
            lungeTimer++;
            if (lungeTimer == LUNGE_WINDUP) {
                LivingEntity t = getTarget();
                if (t != null) {
                    Vec3 dir = t.position().subtract(this.position());
                    // Flooring the distance at 1 keeps the direction from being scaled up when
                    // very close. Speed is 0.35 plus 0.12 per block, capped at 1.1: at 5 blocks it
                    // is 0.35 + 0.6 = 0.95, from about 6.25 blocks on it is 1.1, and 0.42 is added
                    // upward.
                    double d = Math.max(1.0, dir.horizontalDistance());
                    Vec3 v = new Vec3(dir.x / d, 0, dir.z / d)
                            .scale(Math.min(1.1, 0.35 + d * 0.12)).add(0, 0.42, 0);
                    this.setDeltaMovement(v);
                    this.hasImpulse = true;
                    this.playSound(CreatureRegistry.LURKER_HISS.get(), 1.1f, 1.0f);
                }
            } else if (lungeTimer > LUNGE_WINDUP) {
                // Strike the first living thing in contact that the hit actually lands on.
                for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(0.4),
                        e -> e != this && !(e instanceof TendrilLurkerEntity) && e.isAlive())) {
                    // When hurt returns false the blow was refused, and the loop moves on to the
                    // next entity in the box.
                    if (e.hurt(this.damageSources().mobAttack(this),
                            (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                        Vec3 push = e.position().subtract(this.position()).normalize().scale(0.9).add(0, 0.3, 0);
                        e.push(push.x, push.y, push.z);
                        lungeTimer = -1;
                        // A landed hit ends the lunge with a cooldown of 70 to 109 ticks.
                        lungeCd = 70 + this.random.nextInt(40);
                        break;
                    }
                }
                // Because && binds tighter than ||, the lunge ends once it has flown more than 4
                // ticks past the windup and is on the ground, or after 30 ticks regardless; a miss
                // gets a 60 to 99 tick cooldown.
                if (lungeTimer > LUNGE_WINDUP + 4 && this.onGround() || lungeTimer > LUNGE_WINDUP + 30) {
                    lungeTimer = -1;
                    lungeCd = 60 + this.random.nextInt(40);
                }
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Waking before super.hurt lets any blow that has a source entity rouse it, while damage
        // with no source entity leaves it dormant.
        if (hiding() && !this.level().isClientSide && source.getEntity() != null) {
            wake(); // it's awake now, regardless of whether the blow lands
            if (source.getEntity() instanceof LivingEntity le) setTarget(le);
        }
        boolean did = super.hurt(source, amount);
        // A rewind needs a landed hit that leaves it alive below 40% of max health (24 of the
        // default 60), the once-per-waking flag unset, and at least REWIND_TICKS / 2 = 30 trail
        // entries.
        if (did && !this.level().isClientSide && this.isAlive() && !rewound
                && this.getHealth() < this.getMaxHealth() * 0.4f && trail.size() >= REWIND_TICKS / 2) {
            rewind();
        }
        return did;
    }

    /**
     * Snaps back to the oldest recorded position and restores the health it had
     * then, if that was higher than its current health.
     */
    private void rewind() {
        rewound = true;
        Vec3 from = this.position();
        Vec3 to = trail.peekFirst();
        float hp = trailHp.peekFirst();
        if (to == null) return;
        if (this.level() instanceof ServerLevel sl) {
            int n = 10;
            // Eleven particle bursts, at i/10 for i = 0..10, trace the straight line from the
            // current position to the destination, both ends included.
            for (int i = 0; i <= n; i++) {
                Vec3 p = from.lerp(to, i / (double) n);
                sl.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y + 1.4, p.z, 4, 0.3, 0.6, 0.3, 0.02);
            }
            sl.broadcastEntityEvent(this, EV_REWIND);
        }
        this.playSound(CreatureRegistry.LURKER_REWIND.get(), 1.2f, 1.0f);
        this.teleportTo(to.x, to.y, to.z);
        // Health is never lowered and never exceeds max: at 20 current with 50 recorded it becomes
        // 50, and at 20 current with 15 recorded it stays 20.
        this.setHealth(Math.max(this.getHealth(), Math.min(hp, this.getMaxHealth())));
        this.clearFire();
        lungeTimer = -1;
        lungeCd = 20;
        this.getNavigation().stop();
        // Clearing both queues keeps them in step, so any later rewind needs 30 fresh ticks of
        // trail.
        trail.clear();
        trailHp.clear();
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean did = super.doHurtTarget(target);
        if (did) this.playSound(CreatureRegistry.LURKER_HISS.get(), 1.0f, 1.2f);
        return did;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // These custom ids stop here, so the base class never handles them.
        if (id == EV_LUNGE || id == EV_REWIND) {
            clientAction = id;
            clientActionAt = this.tickCount;
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    public boolean isPushable() {
        // A dormant lurker can't be shoved by collisions.
        return !hiding();
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // It takes no fall damage from any height, including when it lands after a lunge.
        return false;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        // Returning null silences ambient sound while dormant.
        return hiding() ? null : CreatureRegistry.LURKER_HISS.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return CreatureRegistry.LURKER_HURT.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return CreatureRegistry.LURKER_SHRIEK.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // A dormant lurker never despawns by distance, while an awake one follows the usual rule.
        return !hiding() && super.removeWhenFarAway(distance);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Hiding", hiding());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // When the key is missing, the synced default of dormant stays in place.
        if (tag.contains("Hiding")) this.entityData.set(HIDING, tag.getBoolean("Hiding"));
    }

    /** The windup goal: brace, signal the renderer, then let the AI step hurl it. */
    final class LungeGoal extends Goal {
        LungeGoal() {
            // The MOVE and LOOK flags make this goal compete with melee and strolling, and at
            // priority 2 it wins over both while bracing.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            if (t == null || hiding() || lungeCd > 0 || lungeTimer >= 0 || !onGround()) return false;
            double d = distanceToSqr(t);
            // A squared distance between 7 and 50 means roughly 2.65 to 7.07 blocks, and the
            // one-in-eight roll spreads lunges out over time.
            return d > 7.0 && d < 50.0 && getSensing().hasLineOfSight(t)
                    && random.nextInt(8) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal holds through the launch tick and then releases, leaving the flight and the
            // impact to aiStep.
            return lungeTimer >= 0 && lungeTimer <= LUNGE_WINDUP && getTarget() != null;
        }

        @Override
        public void start() {
            lungeTimer = 0;
            getNavigation().stop();
            // EV_LUNGE lets clients start the brace motion through handleEntityEvent.
            level().broadcastEntityEvent(TendrilLurkerEntity.this, EV_LUNGE);
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t != null) {
                // Keeps head and body facing the target while it braces.
                getLookControl().setLookAt(t, 30f, 30f);
                lookAt(t, 30f, 30f);
            }
        }
    }
}
