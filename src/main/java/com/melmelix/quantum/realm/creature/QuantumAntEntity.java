/*
 * Defines one creature class that serves as both the colony worker and the Queen, told apart only
 * by entity type in isQueen(). On the server, aiStep counts down anger, runs the Queen's brood
 * timer and the worker's forage roll, and writes synced flags that the goals and the client read.
 * mobInteract changes the TAME, OWNER, SITTING and SADDLED flags, and the goals then act on them.
 * A carrying worker's CarryHomeGoal ends in the Queen's fed(). While a player rides, onPlayerJump,
 * tickRidden, getRiddenInput and getRiddenSpeed share the jumpPending, run and jumpingNow scratch
 * fields, and the save methods restore the flags, brood timer and home.
 */
package com.melmelix.quantum.realm.creature;

import com.melmelix.rider.cycle.MountSpeed;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Quantum Ant — a colony creature.
 *
 * <h3>Workers</h3>
 * Armored roamers that now and then pick up a Prism Shard and carry it to the
 * nearest Queen. Hurting one makes it angry for {@link #ANGER_TICKS} ticks.
 *
 * <h3>Taming</h3>
 * An untamed worker that is not angry can be tamed by offering a Prism Shard
 * (1 in 3 takes; always in creative).
 * On taming:
 * <ul>
 *   <li>It becomes persistent (no despawn) and follows its owner.</li>
 *   <li>Shift-right-click with an empty hand toggles sit / follow.</li>
 *   <li>It never targets players.</li>
 *   <li>It attacks non-player mobs that recently hurt its owner or were hit by
 *       its owner.</li>
 * </ul>
 *
 * <h3>Mount mode</h3>
 * A tamed worker may be saddled and ridden. Plain right-click with an empty hand
 * mounts once saddled; shift-right-click with shears removes the saddle.
 *
 * <h3>Queen</h3>
 * The Queen stays near her home. She lays a worker on a timer while fewer than
 * {@value #QUEEN_BROOD} workers are nearby. A worker delivering a shard to her
 * shortens that timer.
 */
public class QuantumAntEntity extends PathfinderMob implements OwnableEntity, Saddleable, PlayerRideableJumping {

    // ───────────────────────── tuning ─────────────────────────
    public static final float WIDTH  = 1.6F;
    public static final float HEIGHT = 2.0F;
    public static final float EYE    = 1.5F;

    public static final float  QUEEN_FACTOR = 1.6F;
    /**
     * Sent by doHurtTarget before each attack; handleEntityEvent records it with the tick it
     * arrived.
     */
    public static final byte   EV_BITE      = 100;     // client: windup
    /**
     * Sent by hurt only when anger was 0, so a run of hits plays the alarm once per anger spell.
     */
    public static final byte   EV_ALARM     = 101;     // client: one-shot
    public static final int    BITE_WINDUP  = 5;
    /**
     * At 20 ticks per second this is 25 seconds; each qualifying hit resets the countdown to the
     * full value.
     */
    public static final int    ANGER_TICKS  = 500;
    /**
     * lay() runs only while workersNear() is below this, so with 6 or more workers nearby the
     * timer resets without a new worker.
     */
    public static final int    QUEEN_BROOD  = 6;       // nearby workers

    // Mount tuning.
    public static final float  CRUISE_SPEED = 0.95F;
    /**
     * getRiddenSpeed blends from CRUISE_SPEED to this by run; for a worker's 0.30 movement speed
     * that is 0.285 cruising and 0.465 at full run.
     */
    public static final float  RUN_SPEED    = 1.55F;
    /**
     * Multiplied by the jump charge (0.4 to 1.0) before it goes to getJumpPower.
     */
    public static final float  JUMP_K       = 1.85F;
    /**
     * Minimum upward speed per tick during a ridden wall climb; at run = 1 it becomes 0.30 × 1.5 =
     * 0.45.
     */
    public static final double CLIMB_SPEED  = 0.30D;

    // Follow tuning.
    public static final double FOLLOW_START    = 10.0D;      // 100 blocks²
    /**
     * Following starts beyond FOLLOW_START but only stops inside this, so an owner standing
     * between 3.5 and 10 blocks away neither starts nor stops the goal.
     */
    public static final double FOLLOW_STOP     = 3.5D;       // 12.25 blocks²
    /**
     * Beyond this the follow goal teleports the ant instead of pathing.
     */
    public static final double FOLLOW_TELEPORT = 24.0D;      // 576 blocks²

    // ───────────────────────── state ─────────────────────────
    private static final EntityDataAccessor<Boolean>  CARRYING = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Client-visible mirror of anger > 0; mobInteract reads it to turn away shards from an angry
     * untamed worker.
     */
    private static final EntityDataAccessor<Boolean>  ANGRY    = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean>  TAME     = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written by the server from horizontalCollision each tick so that onClimbable gives the same
     * answer on both sides when no player steers.
     */
    private static final EntityDataAccessor<Boolean>  CLIMBING = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Empty while untamed, and also for a tamed stray; answersTo lets anyone command such a stray,
     * and a shard offered to it claims it.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean>  SADDLED  = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean>  SITTING  = SynchedEntityData.defineId(QuantumAntEntity.class, EntityDataSerializers.BOOLEAN);

    /** Last client action, for animation. -1000 reads as "long ago". */
    public byte clientAction;
    /**
     * handleEntityEvent sets this to tickCount, so tickCount minus this value is the age in ticks
     * of the last bite or alarm.
     */
    public int  clientActionAt = -1000;

    /**
     * Server-only countdown in ticks; 0 means calm.
     */
    private int anger;
    /**
     * 1800 ticks before a Queen's first laying check; saved as "Brood".
     */
    private int broodTimer = 30 * 60;
    /**
     * 300 ticks before the first forage roll; it only counts down while an untamed worker is idle
     * and carries nothing.
     */
    private int forageTimer = 15 * 20;
    /**
     * Filled with the current block position on the first server aiStep when no save supplied one,
     * and passed on to laid workers.
     */
    private BlockPos home;

    // mount scratch (never synced)
    private float   jumpPending;
    private float   run;
    /**
     * True from a jump until landing; canJump reads it to refuse a new charge in mid-air.
     */
    private boolean jumpingNow;

    public QuantumAntEntity(EntityType<? extends QuantumAntEntity> type, Level level) {
        super(type, level);
        this.xpReward = 3;
    }

    /**
     * The queen argument picks the heavier stat set: 120 vs 30 health, 9 vs 5 damage, 8 vs 4
     * armor, and a slower 0.22 vs 0.30 movement speed.
     */
    public static AttributeSupplier.Builder attributes(boolean queen) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH,        queen ? 120.0D : 30.0D)
                .add(Attributes.ATTACK_DAMAGE,     queen ? 9.0D   : 5.0D)
                .add(Attributes.ARMOR,             queen ? 8.0D   : 4.0D)
                .add(Attributes.MOVEMENT_SPEED,    queen ? 0.22D  : 0.30D)
                .add(Attributes.FOLLOW_RANGE,      32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, queen ? 0.9D : 0.4D)
                .add(Attributes.STEP_HEIGHT,       1.1D);
    }

    // ───────────────────────── sync data ─────────────────────────

    public boolean isQueen()   { return getType() == CreatureRegistry.QUANTUM_ANT_QUEEN.get(); }
    public boolean carrying()  { return entityData.get(CARRYING); }
    public void setCarrying(boolean v) { entityData.set(CARRYING, v); }
    public boolean angry()     { return entityData.get(ANGRY); }
    public boolean tame()      { return entityData.get(TAME); }

    /**
     * Null when the OWNER slot is empty.
     */
    @Override public UUID getOwnerUUID() { return entityData.get(OWNER).orElse(null); }

    public boolean isOwnedBy(Entity e) {
        UUID id = getOwnerUUID();
        // False for a null entity or an ant with no owner.
        return e != null && id != null && id.equals(e.getUUID());
    }

    /** True if this player may command this (tamed) ant. Unowned strays answer anyone. */
    public boolean answersTo(Player p) {
        // Always false for an untamed ant.
        return tame() && (getOwnerUUID() == null || isOwnedBy(p));
    }

    public boolean sitting() { return entityData.get(SITTING); }
    /**
     * Sitting stops navigation and drops the target right away, instead of waiting for SitGoal to
     * take over movement.
     */
    public void setSitting(boolean v) {
        entityData.set(SITTING, v);
        if (v) {
            getNavigation().stop();
            setTarget(null);
        }
    }

    @Override
    public boolean isSaddleable() { return isAlive() && tame() && !isQueen(); }

    @Override
    public void equipSaddle(ItemStack stack, SoundSource src) {
        // The stack itself is not stored, only the flag; dropEquipment and shearing each hand back
        // a plain saddle.
        entityData.set(SADDLED, true);
        // A null source equips without a sound.
        if (src != null) {
            level().playSound(null, this, getSaddleSoundEvent(), src, 0.6F, 0.8F);
        }
    }

    @Override public boolean isSaddled() { return entityData.get(SADDLED); }

    /** A worn saddle drops as an item along with the rest of the equipment. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        if (isSaddled()) spawnAtLocation(net.minecraft.world.item.Items.SADDLE);
    }

    /** 0..1 smoothed "headlong break" intensity while ridden. */
    public float run() { return run; }

    // ───────────────────────── AI wiring ─────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Each accessor needs a default here before get or set can be used on it.
        super.defineSynchedData(b);
        b.define(CARRYING, false);
        b.define(ANGRY, false);
        b.define(TAME, false);
        b.define(CLIMBING, false);
        b.define(OWNER, Optional.empty());
        b.define(SADDLED, false);
        b.define(SITTING, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win shared flags, so while SitGoal holds MOVE, the bite, carry, follow and
        // stroll goals cannot start.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new SitGoal());
        goalSelector.addGoal(2, new BiteGoal());
        goalSelector.addGoal(3, new CarryHomeGoal());
        goalSelector.addGoal(4, new FollowOwnerGoal());
        // Never wander while ridden; the Queen only strolls within 8 blocks of home.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0D,
                isQueen() ? 0.002F : 0.01F) {
            @Override public boolean canUse() {
                // A Queen with no home strolls freely; beyond 8 blocks she starts no new stroll.
                return !isVehicle() && (!isQueen() || home == null
                        || distanceToSqr(Vec3.atCenterOf(home)) < 64.0D)
                        && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Colony instinct: strike back at whoever hurt the ant and alert nearby ants.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Runs after the retaliation goal, so revenge on the ant's own attacker takes precedence
        // over defending the owner.
        targetSelector.addGoal(2, new DefendOwnerGoal());
    }

    /** Tamed ants never target players. */
    @Override
    public void setTarget(LivingEntity t) {
        // Every path that sets a target goes through this method, including retaliation and the
        // alerts other ants receive, so a tamed ant hit by a player still never chases that
        // player.
        if (tame() && (t instanceof Player)) {
            return;
        }
        super.setTarget(t);
    }

    // ───────────────────────── ticking ─────────────────────────

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) {
            // About one tick in six while carrying.
            if (carrying() && random.nextInt(6) == 0) {
                level().addParticle(ParticleTypes.END_ROD, getRandomX(0.5), getY() + getBbHeight() * 1.1,
                        getRandomZ(0.5), 0, 0.01, 0);
            }
            return;
        }
        entityData.set(CLIMBING, horizontalCollision);
        if (home == null) home = blockPosition();

        // The tick that counts anger down from 1 to 0 drops the target and clears the flag.
        if (anger > 0 && --anger == 0) { setTarget(null); entityData.set(ANGRY, false); }
        // A target gained without damage (an alert or DefendOwnerGoal) still starts the 500-tick
        // timer, so every chase ends unless new hits refresh it.
        if (getTarget() != null && anger == 0) {
            // Acquired a target without being angry — re-arm the timer.
            anger = ANGER_TICKS;
            entityData.set(ANGRY, true);
        }

        if (isQueen()) {
            // After a check the timer resets to 2400 + 0..1199 ticks, 2 to just under 3 minutes;
            // the reset happens whether or not a worker is laid.
            if (--broodTimer <= 0) {
                broodTimer = 40 * 60 + random.nextInt(20 * 60);
                if (workersNear() < QUEEN_BROOD) lay();
            }
        } else if (!tame() && !carrying() && getTarget() == null) {
            // Occasionally pick up a crystal for the hill.
            if (--forageTimer <= 0) {
                // The next roll comes after 900 to 2099 ticks, and each roll has a 1 in 3 chance
                // of picking up a shard.
                forageTimer = 45 * 20 + random.nextInt(60 * 20);
                if (random.nextInt(3) == 0) entityData.set(CARRYING, true);
            }
        }
    }

    /**
     * Counts living non-Queen ants within 28 blocks of the bounding box, tamed ones and those of
     * other Queens included.
     */
    private int workersNear() {
        return level().getEntitiesOfClass(QuantumAntEntity.class,
                getBoundingBox().inflate(28), a -> !a.isQueen() && a.isAlive()).size();
    }

    /**
     * Places the worker at a Gaussian offset (standard deviation 2 blocks on each horizontal axis)
     * 0.2 above the Queen; if that spot collides, nothing is spawned and the chance waits for the
     * next timer.
     */
    private void lay() {
        if (!(level() instanceof ServerLevel sl)) return;
        QuantumAntEntity w = CreatureRegistry.QUANTUM_ANT.get().create(sl);
        if (w == null) return;
        Vec3 at = position().add(random.nextGaussian() * 2.0, 0, random.nextGaussian() * 2.0);
        w.moveTo(at.x, at.y + 0.2, at.z, random.nextFloat() * 360.0F, 0.0F);
        // The worker takes the Queen's home, which is saved with it.
        w.home = home;
        if (sl.noCollision(w)) {
            sl.addFreshEntity(w);
            sl.sendParticles(ParticleTypes.GLOW, at.x, at.y + 0.5, at.z, 12, 0.6, 0.3, 0.6, 0.02);
            playSound(CreatureRegistry.ANT_CHITTER.get(), 1.0F, 0.7F);
        }
    }

    /** A worker delivered a crystal to the Queen. */
    void fed() {
        // Pulls the timer down to 200..399 ticks unless it is already lower; for example, 2000
        // becomes, say, 310. Laying still depends on the worker count.
        broodTimer = Math.min(broodTimer, 200 + random.nextInt(200));
        heal(4.0F);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + getBbHeight(), getZ(), 6, 0.5, 0.3, 0.5, 0);
        }
    }

    /**
     * Returns the closest living Queen within 48 blocks of the bounding box by squared distance,
     * or null if none.
     */
    private QuantumAntEntity nearestQueen() {
        List<QuantumAntEntity> qs = level().getEntitiesOfClass(QuantumAntEntity.class,
                getBoundingBox().inflate(48), a -> a.isQueen() && a.isAlive());
        QuantumAntEntity best = null; double bd = Double.MAX_VALUE;
        for (QuantumAntEntity q : qs) {
            double d = distanceToSqr(q);
            if (d < bd) { bd = d; best = q; }
        }
        return best;
    }

    @Override
    public boolean hurt(DamageSource src, float dmg) {
        // Anger only follows damage that landed on the server from a living attacker.
        boolean did = super.hurt(src, dmg);
        if (did && !level().isClientSide && src.getEntity() instanceof LivingEntity attacker) {
            // A ridden ant never angers, and a tamed ant ignores hits from its owner or from any
            // player.
            if (!isVehicle() && !(tame() && isOwnedBy(attacker) || tame() && attacker instanceof Player)) {
                if (anger == 0) {
                    level().broadcastEntityEvent(this, EV_ALARM);
                    playSound(CreatureRegistry.ANT_ALARM.get(), 1.2F, isQueen() ? 0.7F : 1.0F);
                }
                // Refreshes the timer on every qualifying hit; the alarm above played only on the
                // first.
                anger = ANGER_TICKS;
                entityData.set(ANGRY, true);
            }
        }
        return did;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The bite event and sound go out before the damage roll, whether or not the hit lands.
        level().broadcastEntityEvent(this, EV_BITE);
        playSound(CreatureRegistry.ANT_BITE.get(), 1.0F, isQueen() ? 0.8F : 1.0F + random.nextFloat() * 0.2F);
        return super.doHurtTarget(target);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource src, boolean hit) {
        super.dropCustomDeathLoot(level, src, hit);
        // A carried shard is returned as an item on death.
        if (carrying()) spawnAtLocation(new ItemStack(CreatureRegistry.PRISM_SHARD.get()));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The Queen has no taming, sitting or riding; every click goes to the default handling.
        if (isQueen()) return super.mobInteract(player, hand);
        boolean client = level().isClientSide;

        // ── Taming: offer a Prism Shard ──
        if (held.is(CreatureRegistry.PRISM_SHARD.get()) && !(angry() && !tame())) {
            // A tamed ant that belongs to someone else refuses the shard and does not consume it.
            if (tame() && !answersTo(player)) return refuse(player);
            if (!client) {
                // The shard is used up even when the taming roll fails; in creative mode it is
                // kept and taming always succeeds.
                if (!player.getAbilities().instabuild) held.shrink(1);
                playSound(CreatureRegistry.ANT_CHITTER.get(), 1.0F, 1.3F);
                if (!tame()) {
                    if (random.nextInt(3) == 0 || player.getAbilities().instabuild) {
                        entityData.set(TAME, true);
                        entityData.set(OWNER, Optional.of(player.getUUID()));
                        // The carried shard is dropped from state, not spawned as an item.
                        entityData.set(CARRYING, false);
                        setPersistenceRequired();
                        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.3, getZ(), 7, 0.6, 0.3, 0.6, 0);
                        player.displayClientMessage(Component.translatable("message.melmelix.quantum_ant.tamed"), true);
                    } else {
                        ((ServerLevel) level()).sendParticles(ParticleTypes.SMOKE, getX(), getY() + getBbHeight() + 0.2, getZ(), 7, 0.5, 0.2, 0.5, 0.01);
                    }
                } else {
                    // Already tamed: a shard heals it and claims it if unowned.
                    if (getOwnerUUID() == null) entityData.set(OWNER, Optional.of(player.getUUID()));
                    heal(8.0F);
                    ((ServerLevel) level()).sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + getBbHeight(), getZ(), 5, 0.5, 0.3, 0.5, 0);
                }
                // Any accepted shard, successful or not, calms the ant and clears its target.
                setTarget(null);
                anger = 0;
                entityData.set(ANGRY, false);
            }
            return InteractionResult.sidedSuccess(client);
        }

        // An untamed worker has nothing else to offer, so the remaining branches assume a tamed
        // ant.
        if (!tame()) return super.mobInteract(player, hand);

        // ── Shift-right-click: sit/follow toggle, unsaddle with shears ──
        if (player.isSecondaryUseActive()) {
            if (!answersTo(player)) {
                // A non-owner's empty-hand shift-click is refused, while one with an item falls
                // through to the default handling.
                return held.isEmpty() ? refuse(player) : super.mobInteract(player, hand);
            }
            // Shears remove the saddle only while nobody rides, so a rider is never left on an
            // unsaddled mount.
            if (held.is(net.minecraft.world.item.Items.SHEARS) && isSaddled() && !isVehicle()) {
                if (!client) {
                    entityData.set(SADDLED, false);
                    spawnAtLocation(net.minecraft.world.item.Items.SADDLE);
                    playSound(SoundEvents.SHEEP_SHEAR, 0.8F, 1.0F);
                }
                return InteractionResult.sidedSuccess(client);
            }
            if (held.isEmpty()) {
                if (!client) {
                    boolean sit = !sitting();
                    setSitting(sit);
                    playSound(CreatureRegistry.ANT_CHITTER.get(), 0.8F, sit ? 0.8F : 1.2F);
                    player.displayClientMessage(Component.translatable(sit
                            ? "message.melmelix.quantum_ant.sit"
                            : "message.melmelix.quantum_ant.follow"), true);
                }
                return InteractionResult.sidedSuccess(client);
            }
            return super.mobInteract(player, hand);
        }

        // ── Plain right-click (empty hand): mount ──
        if (held.isEmpty() && !isVehicle()) {
            if (!answersTo(player)) return refuse(player);
            if (!isSaddled()) {
                if (!client) {
                    player.displayClientMessage(Component.translatable("message.melmelix.quantum_ant.needs_saddle"), true);
                }
                return InteractionResult.sidedSuccess(client);
            }
            if (!client) {
                // Clears sitting first, since SitGoal and the follow goal would otherwise act on
                // the ant once its rider leaves.
                setSitting(false);
                setTarget(null);
                getNavigation().stop();
                player.startRiding(this);
            }
            return InteractionResult.sidedSuccess(client);
        }

        return super.mobInteract(player, hand);
    }

    private InteractionResult refuse(Player player) {
        if (!level().isClientSide) {
            player.displayClientMessage(Component.translatable("message.melmelix.quantum_ant.not_yours"), true);
            playSound(CreatureRegistry.ANT_ALARM.get(), 0.5F, 1.4F);
        }
        // Success on both sides marks the click as handled, so no default interaction follows a
        // refusal.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ───────────────────────── riding ─────────────────────────

    @Override
    public net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        // A stray that happens to have a rider (untamed worker) should behave normally.
        return tame() && isSaddled() && getFirstPassenger() instanceof Player pl ? pl : super.getControllingPassenger();
    }

    /**
     * Turns the mount with the rider, smooths the "headlong break" intensity,
     * fires pending jumps on the ground and kicks up block particles while running.
     */
    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Yaw copies the rider, pitch is halved; setting body, head and previous yaw to the same
        // value stops the body swinging behind the rider's turn.
        setRot(rider.getYRot(), rider.getXRot() * 0.5F);
        yHeadRot = yBodyRot = getYRot();
        yRotO = getYRot();
        // Boost, jumps and dust run only on the side that controls this ant's movement.
        if (!isControlledByLocalInstance()) return;

        boolean wants = MountSpeed.wantsBoost(rider) && !horizontalCollision;
        // run rises by 0.06 per tick while a boost is wanted and nothing blocks the ant ahead, and
        // falls by 0.10 otherwise: 0 to 1 takes 17 ticks, 1 to 0 takes 10.
        run = Mth.approach(run, wants ? 1.0F : 0.0F, wants ? 0.06F : 0.10F);

        // jumpPending is only spent and cleared here, so a charge released in mid-air fires on
        // landing.
        if (onGround()) {
            jumpingNow = false;
            if (jumpPending > 0.0F) riderJump(jumpPending, input);
            jumpPending = 0.0F;
            // Dust only at more than half run and over 0.2 blocks per tick of horizontal speed
            // (0.04 squared), on about a third of ticks.
            if (run > 0.5F && level().isClientSide && random.nextInt(3) == 0 &&
                    getDeltaMovement().horizontalDistanceSqr() > 0.04D) {
                BlockState under = level().getBlockState(getBlockPosBelowThatAffectsMyMovement());
                if (!under.isAir()) {
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under),
                            getRandomX(0.6), getY() + 0.1, getRandomZ(0.6),
                            -getDeltaMovement().x, 0.15, -getDeltaMovement().z);
                }
            }
        }
    }

    /** Charged jump, with a forward lunge while moving forward. */
    private void riderJump(float charge, Vec3 input) {
        // The jump replaces the vertical speed and keeps the horizontal speed.
        double up = getJumpPower(JUMP_K * charge);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, up, v.z);
        hasImpulse = true;
        jumpingNow = true;

        // Forward input adds a lunge along the facing (−sin, cos of yaw), 0.45 blocks per tick at
        // full charge and 0.18 at the 0.4 minimum.
        if (input.z > 0.0D) {
            float rad = getYRot() * Mth.DEG_TO_RAD;
            float s = Mth.sin(rad);
            float c = Mth.cos(rad);
            setDeltaMovement(getDeltaMovement().add(-0.45F * s * charge, 0.0D, 0.45F * c * charge));
        }
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 travelDirection) {
        // Strafing is halved, and reversing is scaled to 40%, so full back input of −1 gives −0.4.
        float strafe = player.xxa * 0.5F;
        float forward = player.zza;
        if (forward <= 0.0F) forward *= 0.4F;   // backing up is slower
        return new Vec3(strafe, 0.0D, forward);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // Smoothstep of run: 0.5 stays 0.5, 0.25 becomes about 0.16, so the speed eases in and out
        // at the ends of a boost.
        float k = run * run * (3.0F - 2.0F * run);
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * Mth.lerp(k, CRUISE_SPEED, RUN_SPEED);
    }

    @Override
    public void onPlayerJump(int jumpAmount) {
        if (isSaddled() && jumpAmount > 0) {
            // A charge of 90 or more gives a full jump; below that the charge runs linearly from
            // 0.4 to about 0.8, so 45 gives 0.6.
            jumpPending = jumpAmount >= 90 ? 1.0F : 0.4F + 0.4F * jumpAmount / 90.0F;
        }
    }

    /**
     * False while airborne after a jump, so charging waits until tickRidden clears jumpingNow on
     * the ground.
     */
    @Override public boolean canJump() { return isSaddled() && !jumpingNow; }
    @Override public void handleStartJump(int jumpAmount) {
        playSound(CreatureRegistry.ANT_CHITTER.get(), 0.7F, 1.4F + random.nextFloat() * 0.2F);
    }
    @Override public void handleStopJump() {}

    /** Seat the rider on the back; a saddle raises the seat. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, net.minecraft.world.entity.EntityDimensions dims, float scale) {
        // Height multipliers of 1.23 saddled and 1.02 bare; the small backward offset scales with
        // the entity scale.
        return new Vec3(0.0D, dims.height() * (isSaddled() ? 1.23D : 1.02D), -0.05D * scale);
    }

    @Override
    public boolean onClimbable() {
        // While a player steers, climb only when pushing forward into a wall.
        if (getControllingPassenger() instanceof Player p) return horizontalCollision && p.zza > 0.05F;
        return entityData.get(CLIMBING);
    }

    @Override
    public Vec3 handleRelativeFrictionAndCalculateMovement(Vec3 scaled, float friction) {
        Vec3 v = super.handleRelativeFrictionAndCalculateMovement(scaled, friction);
        // Ridden wall climb: lift at least the climb speed, faster while running.
        if (horizontalCollision && getControllingPassenger() instanceof Player && onClimbable()) {
            // With run at 0 the lift is 0.30 per tick and at 1 it is 0.45; an already faster
            // upward speed is kept.
            v = new Vec3(v.x, Math.max(v.y, CLIMB_SPEED * (1.0D + 0.5D * run)), v.z);
        }
        return v;
    }

    /**
     * The ant never takes fall damage, which matters after ridden jumps and climbs.
     */
    @Override public boolean causeFallDamage(float distance, float mult, DamageSource src) { return false; }

    @Override
    public boolean isAlliedTo(Entity other) {
        // A tamed, owned ant counts its owner and every tamed ant of the same owner as allies;
        // DefendOwnerGoal skips allies.
        if (tame()) {
            UUID id = getOwnerUUID();
            if (id != null && (other.getUUID().equals(id)
                    || other instanceof QuantumAntEntity a && a.tame() && id.equals(a.getOwnerUUID()))) {
                return true;
            }
        }
        return super.isAlliedTo(other);
    }

    private Player owner() {
        // Null when getOwner yields no Player, for example when the owner is not in this level;
        // the follow and defend goals then stay idle.
        return getOwner() instanceof Player p ? p : null;
    }

    // ───────────────────────── sound ─────────────────────────

    @Override protected net.minecraft.sounds.SoundEvent getAmbientSound() { return CreatureRegistry.ANT_CHITTER.get(); }
    @Override protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource src) { return CreatureRegistry.ANT_HURT.get(); }
    @Override protected net.minecraft.sounds.SoundEvent getDeathSound() { return CreatureRegistry.ANT_HURT.get(); }
    /**
     * One ambient chitter attempt window every 200 ticks.
     */
    @Override public int getAmbientSoundInterval() { return 200; }
    @Override protected float getSoundVolume() { return isQueen() ? 1.4F : 0.9F; }

    /** Tamed ants stay; the Queen stays; untamed workers may despawn when far from players. */
    @Override public boolean removeWhenFarAway(double dist) { return !tame() && !isQueen() && super.removeWhenFarAway(dist); }

    // ───────────────────────── NBT ─────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Carrying", carrying());
        tag.putBoolean("Tame", tame());
        tag.putBoolean("Saddled", isSaddled());
        tag.putBoolean("Sitting", sitting());
        // An empty owner writes no key, and loading then restores an empty owner.
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        tag.putInt("Brood", broodTimer);
        // Home is packed into a single long.
        if (home != null) tag.putLong("Home", home.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(CARRYING, tag.getBoolean("Carrying"));
        entityData.set(TAME, tag.getBoolean("Tame"));
        // A tag without a Saddled key loads tamed ants as saddled and untamed ones as unsaddled.
        entityData.set(SADDLED, tag.contains("Saddled") ? tag.getBoolean("Saddled") : tag.getBoolean("Tame"));
        entityData.set(SITTING, tag.getBoolean("Sitting"));
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        // Without a Brood key the constructor's 1800 stays. anger and forageTimer are not stored,
        // so a loaded ant starts calm with a fresh forage delay.
        broodTimer = tag.contains("Brood") ? tag.getInt("Brood") : broodTimer;
        // A missing Home leaves null, which aiStep replaces with the current block on the next
        // server tick.
        home = tag.contains("Home") ? BlockPos.of(tag.getLong("Home")) : null;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Only the two custom ids are stored for animation; every other id keeps the default
        // handling.
        if (id == EV_BITE || id == EV_ALARM) {
            clientAction = id;
            clientActionAt = tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    // ───────────────────────── AI internals ─────────────────────────

    /**
     * Melee bite, off while ridden. Reach scales with the ant's and the target's
     * width; the client shows the jaw windup via {@link #EV_BITE}.
     */
    final class BiteGoal extends MeleeAttackGoal {
        /**
         * Chases at 1.25× speed and keeps following the target even when it is out of sight.
         */
        BiteGoal() { super(QuantumAntEntity.this, 1.25D, true); }

        @Override public boolean canUse() { return !isVehicle() && super.canUse(); }

        @Override
        protected boolean canPerformAttack(LivingEntity target) {
            // Reach is the ant's width × 1.3 plus the target's width; for example, widths 1.6 and
            // 0.6 give 2.68 blocks, compared as squares.
            return isTimeToAttack() && distanceToSqr(target) < Mth.square(getBbWidth() * 1.3D + target.getBbWidth())
                    && getSensing().hasLineOfSight(target);
        }
    }

    /**
     * A loose, crystal-carrying worker walks to the nearest Queen and feeds her.
     * Without a Queen nearby the goal does not start.
     */
    final class CarryHomeGoal extends Goal {
        private QuantumAntEntity queen;
        /**
         * Grows by 20 on each repath, so the goal gives up after ten repaths that fail to reach
         * the Queen.
         */
        private int stuck;

        CarryHomeGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() {
            // The 1 in 20 roll keeps the Queen search from running on every check.
            if (!carrying() || tame() || isVehicle() || getTarget() != null || random.nextInt(20) != 0) return false;
            queen = nearestQueen();
            return queen != null;
        }
        @Override public boolean canContinueToUse() {
            return carrying() && queen != null && queen.isAlive() && getTarget() == null && stuck < 200;
        }
        @Override public void start() { stuck = 0; }
        @Override public void tick() {
            // Delivery happens within 3 blocks (9 squared); the cleared flag ends the goal on its
            // next continue check, and the next forage roll waits 600 to 1499 ticks.
            if (distanceToSqr(queen) < 9.0D) {
                entityData.set(CARRYING, false);
                queen.fed();
                forageTimer = 30 * 20 + random.nextInt(45 * 20);
                return;
            }
            // A new path is requested only after the last one finishes, and each request counts
            // toward giving up.
            if (getNavigation().isDone()) { getNavigation().moveTo(queen, 1.1D); stuck += 20; }
        }
        @Override public void stop() { queen = null; getNavigation().stop(); }
    }

    /** Holds a tamed, sitting ant in place. */
    final class SitGoal extends Goal {
        /**
         * Holding MOVE and JUMP keeps lower-priority movement goals from running while the ant
         * sits.
         */
        SitGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP)); }
        @Override public boolean canUse() {
            // Starting needs solid footing out of water, but continuing ignores both, so a sitting
            // ant that gets moved keeps sitting.
            return tame() && sitting() && !isVehicle() && !isInWater() && onGround();
        }
        @Override public boolean canContinueToUse() { return tame() && sitting() && !isVehicle(); }
        @Override public void start() { getNavigation().stop(); }
    }

    /**
     * Walks or teleports a tamed, free ant back toward its owner, with separate start and stop
     * distances.
     */
    final class FollowOwnerGoal extends Goal {
        private int repath;

        FollowOwnerGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        private boolean able(Player o) {
            // Requires a present owner in the same level who is not a spectator, and an ant that
            // is tamed, standing, unridden, unleashed and without a target.
            return o != null && tame() && !sitting() && !isVehicle() && !isLeashed()
                    && getTarget() == null && !o.isSpectator() && o.level() == level();
        }

        @Override public boolean canUse() {
            Player o = owner();
            return able(o) && distanceToSqr(o) > FOLLOW_START * FOLLOW_START;
        }

        @Override public boolean canContinueToUse() {
            Player o = owner();
            return able(o) && distanceToSqr(o) > FOLLOW_STOP * FOLLOW_STOP;
        }

        @Override public void start() { repath = 0; }

        @Override
        public void tick() {
            Player o = owner();
            if (o == null) return;
            getLookControl().setLookAt(o, 10.0F, getMaxHeadXRot());
            double d = distanceToSqr(o);
            // Teleports only when the owner is more than 24 blocks away, standing on the ground
            // and not riding; otherwise it repaths every 10 goal ticks, at 1.35× speed beyond 14
            // blocks (196 squared).
            if (d > FOLLOW_TELEPORT * FOLLOW_TELEPORT && !o.isPassenger() && o.onGround()) {
                teleportNear(o);
            } else if (--repath <= 0) {
                repath = 10;
                getNavigation().moveTo(o, d > 196.0D ? 1.35D : 1.0D);
            }
        }

        @Override public void stop() { getNavigation().stop(); }
    }

    /** Tries a few spots around the owner and jumps to the first free one on solid ground. */
    private void teleportNear(Player o) {
        // Makes twelve random tries on a 3.5-block circle at the owner's height; each needs room
        // for the ant's box and a solid block below. If all fail, nothing moves and the follow
        // goal tries again on a later tick.
        for (int k = 0; k < 12; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            BlockPos p = BlockPos.containing(o.getX() + Math.cos(a) * 3.5, o.getY(), o.getZ() + Math.sin(a) * 3.5);
            net.minecraft.world.phys.AABB box = getDimensions(getPose()).makeBoundingBox(
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(p));
            if (level().noCollision(this, box) && level().getBlockState(p.below()).isSolid()) {
                if (level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 1, getZ(), 20, 0.6, 0.6, 0.6, 0.2);
                }
                moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, getYRot(), getXRot());
                getNavigation().stop();
                return;
            }
        }
    }

    /**
     * A tamed ant fights for its owner: it targets any non-player, non-allied mob
     * that recently hurt its owner or was hit by its owner.
     */
    final class DefendOwnerGoal extends TargetGoal {
        private LivingEntity pick;
        /**
         * Timestamps of the owner's last hurt and hit events already acted on, so the same event
         * does not retarget the ant twice.
         */
        private int seenHurtBy, seenHurt;

        /**
         * The target does not need to be in sight for this goal to run.
         */
        DefendOwnerGoal() { super(QuantumAntEntity.this, false); setFlags(EnumSet.of(Flag.TARGET)); }

        private boolean fair(LivingEntity t) {
            // Skips players, the ant's allies, and anything the default targeting conditions
            // reject.
            return t != null && !(t instanceof Player) && !isAlliedTo(t)
                    && canAttack(t, TargetingConditions.DEFAULT);
        }

        @Override public boolean canUse() {
            Player o = owner();
            if (o == null || !tame() || sitting() || isVehicle()) return false;
            // Whoever hurt the owner is checked before whatever the owner hit, so defence wins
            // over joining the owner's attack.
            LivingEntity by = o.getLastHurtByMob();
            if (by != null && o.getLastHurtByMobTimestamp() != seenHurtBy && fair(by)) {
                pick = by; seenHurtBy = o.getLastHurtByMobTimestamp(); return true;
            }
            LivingEntity hit = o.getLastHurtMob();
            if (hit != null && o.getLastHurtMobTimestamp() != seenHurt && fair(hit)) {
                pick = hit; seenHurt = o.getLastHurtMobTimestamp(); return true;
            }
            return false;
        }

        @Override public void start() {
            // Goes through the setTarget override, and the 500-tick anger timer then starts in
            // aiStep.
            mob.setTarget(pick);
            super.start();
        }
    }
}
