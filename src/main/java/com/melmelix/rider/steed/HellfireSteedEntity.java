package com.melmelix.rider.steed;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderBar;
import com.melmelix.rider.cycle.MountSpeed;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.world.StoryProtection;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Summoned hellfire horse bound to its owner. Runs in speed gears, climbs walls and stands on
 * water and lava while ablaze, leaps, and stomps foes on command.
 */
public class HellfireSteedEntity extends AbstractHorse implements MountSpeed.Levelled {

    // footprint, eye height, seat offset, climb / push metrics
    public static final float WIDTH = 1.4f, HEIGHT = 1.9f, EYE = 1.80f, SEAT = 1.68f;
    public static final float WALL_LIFT = 0.60f, WALL_PUSH = 0.70f;

    // entity events; 73 starts the leap animation on clients
    public static final byte EVENT_STOMP = 70, EVENT_WHINNY = 71, EVENT_SNORT = 72, EVENT_JUMP = 73;

    // animation timings (ticks)
    public static final int PUSH_TICKS = 5, LAND_TICKS = 8, STOMP_TICKS = 16, STOMP_HIT = 9;
    public static final int LEAVE_TICKS = 24, TRANSFORM_TICKS = 30, SETTLE_TICKS = 12;

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(HellfireSteedEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> LEAVING =
            SynchedEntityData.defineId(HellfireSteedEntity.class, EntityDataSerializers.INT);
    /** Synced flame form, set server side from the owner's flame state. */
    private static final EntityDataAccessor<Boolean> HELL =
            SynchedEntityData.defineId(HellfireSteedEntity.class, EntityDataSerializers.BOOLEAN);
    /** Synced speed gear. */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(HellfireSteedEntity.class, EntityDataSerializers.INT);
    /** Tick of the last gear-change sound, to throttle rapid changes. */
    private int levelSoundTick = -100;
    /** Acceleration dynamics for the gears, see {@link MountSpeed.Boost}. */
    private final MountSpeed.Boost boost = new MountSpeed.Boost();
    private final MountSpeed.Boost shownBoost = new MountSpeed.Boost();

    // stomp
    private int stompCooldown;
    private int stompHitIn;
    private int stompTarget = -1;
    private int leaveTicks = -1;
    private UUID stompBy;

    /** Wall-run state. */
    private boolean climbing;
    private int climbHold;
    /** Airborne ticks of forward carry after leaving the ground. */
    private int bridgeTicks;
    private boolean bridging;
    private boolean leapt;
    private double runX, runZ;
    private double climbV;
    /** Eased 0..1 pace, builds while forward is held. */
    private float pace;
    private float chunkPace = 1f;
    /** Server: last tick's position, to derive motion while a player steers. */
    private Vec3 serverLast;
    private static final float PACE_UP = 0.025f, PACE_DOWN = 0.06f, PACE_START = 0.25f;
    private static final float HORSE_PACE_START = 0.55f;

    /** Eased form, 0 sheathed .. 1 ablaze. */
    private float hellK, hellKO;

    /** The first form update snaps the client to the synced form without a transition. */
    private boolean formSeen;

    /** Max ticks of forward carry while airborne. */
    public static final int BRIDGE_MAX = 10;

    /** Eased 0..1 wall-climb pose. */
    private float wallK, wallKO;

    private int stompStart = -1000, whinnyStart = -1000, snortStart = -1000;
    private int jumpStart = -1000, landStart = -1000;
    /** Ticks spent airborne. */
    private int airTicks;
    private float jumpCharge = 1f;
    private float landHard;
    private float riseK, riseKO;
    /** Eased airborne pose, lerped between ticks. */
    private float airK, airKO;
    private static final double GROUND_FRICTION = 0.6;

    public HellfireSteedEntity(EntityType<? extends HellfireSteedEntity> type, Level level) {
        super(type, level);
        setPathfindingMalus(PathType.WATER, 0.0f);
        setPathfindingMalus(PathType.LAVA, 0.0f);
        setPathfindingMalus(PathType.DANGER_FIRE, 0.0f);
        setPathfindingMalus(PathType.DAMAGE_FIRE, 0.0f);
        this.canGallop = true;
    }

    public static AttributeSupplier.Builder attributes() {
        return AbstractHorse.createBaseHorseAttributes()
                .add(Attributes.MAX_HEALTH, 160.0)
                .add(Attributes.ARMOR, 18.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.62)
                .add(Attributes.JUMP_STRENGTH, 1.38)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                // high falls never count as dangerous
                .add(Attributes.SAFE_FALL_DISTANCE, 1024.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(LEAVING, -1);
        builder.define(HELL, false);
        builder.define(LEVEL, 0);
    }

    /** Binds the owner and applies the configured stats. */
    void setup(ServerPlayer owner) {
        setOwnerUUID(owner.getUUID());
        setTamed(true);
        setPersistenceRequired();

        base(Attributes.MAX_HEALTH, SteedConfig.get(SteedConfig.HEALTH, 160.0));
        base(Attributes.ARMOR, SteedConfig.get(SteedConfig.ARMOR, 18.0));
        base(Attributes.MOVEMENT_SPEED, SteedConfig.get(SteedConfig.SPEED, 0.62));
        // each power tier beyond the summon threshold adds stomp damage
        int extra = Math.max(0, RiderMastery.powerTier(owner)
                - Math.max(4, RiderBar.tierOf(GemAbility.HELLFIRE_STEED)));
        base(Attributes.ATTACK_DAMAGE, SteedConfig.get(SteedConfig.STOMP_DAMAGE, 14.0)
                + extra * SteedConfig.get(SteedConfig.TIER_DAMAGE, 3.0));
        // Health is set after the max-health base, so the steed starts full at the configured
        // value.
        setHealth(getMaxHealth());
    }

    private void base(Holder<Attribute> attribute, double value) {
        AttributeInstance inst = getAttribute(attribute);
        if (inst != null) inst.setBaseValue(value);
    }

    // ---------------------------------------------------------------- flame form

    /** Flaming form, follows the owner's flame state. */
    public boolean hellForm() {
        return entityData.get(HELL);
    }

    /**
     * Switches the form server side. Speed and step height follow; unless leaving, the change
     * is announced with sound and particles.
     */
    public void setHell(boolean hell) {
        // Only the server changes the form. Setting the current form again only reapplies the
        // stats, so the sounds and particles play once per real change.
        if (level().isClientSide) return;
        boolean changed = hell != hellForm();
        entityData.set(HELL, hell);
        // sheathed it is capped to a plain horse's speed
        base(Attributes.MOVEMENT_SPEED, hell ? SteedConfig.get(SteedConfig.SPEED, 0.62)
                : Math.min(SteedConfig.get(SteedConfig.SPEED, 0.62), 0.36));
        base(Attributes.STEP_HEIGHT, hell ? 1.6 : 1.1);
        // While leaving, the stats still follow the form, but the announcement is skipped because
        // burnAway plays its own sound.
        if (!changed || leaving()) return;
        if (hell) {
            level().playSound(null, getX(), getY() + 0.9, getZ(), SteedRegistry.FIRE_ROAR.get(),
                    SoundSource.NEUTRAL, 0.9f, 1.0f);
            super.makeSound(SteedRegistry.WHINNY.get());
            level().broadcastEntityEvent(this, EVENT_WHINNY);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(paletteParticle(ParticleTypes.FLAME),
                        getX(), getY() + 0.9, getZ(), 40, 0.6, 0.7, 0.7, 0.06);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                        getX(), getY() + 1.0, getZ(), 12, 0.6, 0.6, 0.7, 0.02);
            }
        } else {
            level().playSound(null, getX(), getY() + 0.9, getZ(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.NEUTRAL, 0.7f, 0.7f);
            super.makeSound(SteedRegistry.SNORT.get());
            level().broadcastEntityEvent(this, EVENT_SNORT);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                        getX(), getY() + 1.0, getZ(), 26, 0.6, 0.7, 0.8, 0.03);
                sl.sendParticles(ParticleTypes.ASH,
                        getX(), getY() + 1.0, getZ(), 40, 0.7, 0.7, 0.8, 0.02);
            }
        }
    }

    /** Eases hellK toward the synced form over TRANSFORM_TICKS. */
    private void updateForm() {
        float target = hellForm() ? 1f : 0f;
        // The first call only snaps hellK on the client, so a freshly tracked steed appears in its
        // current form. The server still eases from 0.
        if (!formSeen) {
            formSeen = true;
            if (level().isClientSide) hellK = target;
        }
        hellKO = hellK;
        float step = 1f / TRANSFORM_TICKS;
        // The form moves by 1/30 per tick, so a full change takes TRANSFORM_TICKS (30 ticks) in
        // either direction and never overshoots.
        hellK = hellK < target ? Math.min(target, hellK + step) : Math.max(target, hellK - step);
    }

    public float hell(float partial) {
        return Mth.lerp(partial, hellKO, hellK);
    }

    /** Far enough into the flame form for its bonus behaviour. */
    public boolean empowered() {
        // Above 0.7 of the eased form it counts as ablaze. Wall running, fluid walking, fire
        // trail, the full stomp and the top-gear roar all depend on this, so they lag behind the
        // synced flag.
        return hellK > 0.7f;
    }

    // ---------------------------------------------------------------- ownership

    @Override
    public void setOwnerUUID(UUID id) {
        super.setOwnerUUID(id);
        // The owner is mirrored into synced data, because the base horse owner field does not
        // reach the client; getOwnerUUID reads only this copy.
        entityData.set(OWNER, Optional.ofNullable(id));
    }

    /** Resolved from synced data so the client can find its owner too. */
    @Override
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    public boolean isOwner(Entity e) {
        return e != null && e.getUUID().equals(getOwnerUUID());
    }

    public Player owner() {
        UUID id = getOwnerUUID();
        return id == null ? null : level().getPlayerByUUID(id);
    }

    /**
     * Always tamed and saddled, with no equipment slots, food, grazing or breeding.
     */
    @Override
    public boolean isTamed() {
        return true;
    }

    @Override
    public boolean isSaddled() {
        return true;
    }

    @Override
    public boolean isSaddleable() {
        return false;
    }

    @Override
    public boolean canUseSlot(EquipmentSlot slot) {
        return false;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean canEatGrass() {
        return false;
    }

    @Override
    public boolean canMate(Animal other) {
        return false;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    public void openCustomInventoryScreen(Player player) {
        // no inventory to open
    }

    @Override
    protected boolean canPerformRearing() {
        return false;    // no rearing
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    /** One rider only, and only the owner may climb aboard. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // The steed takes one passenger at a time, only the owner, and never while it is being
        // dismissed.
        return getPassengers().isEmpty() && isOwner(passenger) && !leaving();
    }

    // --------------------------------------------------------------- interaction

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (leaving() || isVehicle()) return InteractionResult.PASS;
        if (!isOwner(player)) {
            if (!level().isClientSide) {
                makeSound(SteedRegistry.SNORT.get());
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.rider.steed.not_yours"), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        doPlayerRide(player);   // mounts the owner
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ---------------------------------------------------------------- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (leaving()) return false;                    // already dismissed
        // the owner and the owner's pets never hurt it
        if (isOwner(source.getEntity()) || isOwner(source.getDirectEntity())) return false;
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.FALL) || source.is(DamageTypes.CRAMMING)) return false;
        // Damage caused by any ownable entity whose owner is the steed's owner is ignored.
        if (source.getEntity() instanceof OwnableEntity o && isOwner(o.getOwner())) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (isOwner(target)) return false;
        // never attack another steed of the same owner
        if (target instanceof HellfireSteedEntity s && s.isOwner(owner())) return false;
        if (target instanceof OwnableEntity o && isOwner(o.getOwner())) return false;
        return super.canAttack(target);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return isOwner(other) || super.isAlliedTo(other);
    }

    @Override
    protected int getBaseExperienceReward() {
        // drops no experience
        return 0;
    }

    @Override
    protected void dropEquipment() {
        // nothing to drop
    }

    // ---------------------------------------------------------------- brain

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.5, true) {
            @Override
            public boolean canUse() {
                // no attacking on its own while ridden
                return !isVehicle() && super.canUse();
            }
        });
        goalSelector.addGoal(2, new FollowOwner());
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new DefendOwner());
    }

    @Override
    protected void addBehaviourGoals() {
        // no wild-horse behaviour goals
    }

    private final class FollowOwner extends Goal {
        {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            Player o = owner();
            return o != null && !isVehicle() && getTarget() == null && !leaving()
                    && distanceToSqr(o) > 25.0;             // > 5 blocks: catch up
        }

        @Override
        public boolean canContinueToUse() {
            Player o = owner();
            return o != null && !isVehicle() && getTarget() == null && !leaving()
                    && distanceToSqr(o) > 9.0;              // stop within 3 blocks
        }

        @Override
        public void tick() {
            Player o = owner();
            if (o == null) return;
            getLookControl().setLookAt(o, 10.0f, getMaxHeadXRot());
            double d = distanceToSqr(o);
            // It teleports only past 28 blocks, and only while the owner stands on the ground and
            // is not riding, so it never lands mid-air or beside a vehicle.
            if (d > 28.0 * 28.0 && !o.isPassenger() && o.onGround()) {
                teleportNear(o);
            } else if (tickCount % 5 == 0) {
                getNavigation().moveTo(o, d > 12.0 * 12.0 ? 1.4 : 0.8);
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }

    /** Teleports to a clear spot on solid ground near the owner, trying ten random angles. */
    private void teleportNear(Player o) {
        // Up to ten random points on a 3-block circle are tried. If none is clear with a solid
        // block below, the steed stays where it is.
        for (int k = 0; k < 10; k++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            BlockPos p = BlockPos.containing(
                    o.getX() + Math.cos(angle) * 3.0, o.getY(), o.getZ() + Math.sin(angle) * 3.0);
            AABB box = getDimensions(getPose()).makeBoundingBox(Vec3.atBottomCenterOf(p));
            if (level().noCollision(this, box) && !level().getBlockState(p.below()).isAir()) {
                if (level() instanceof ServerLevel sl) {
                    sl.sendParticles(paletteParticle(ParticleTypes.FLAME),
                            getX(), getY() + 0.8, getZ(), 30, 0.5, 0.6, 0.5, 0.05);
                    sl.sendParticles(paletteParticle(ParticleTypes.FLAME),
                            p.getX() + 0.5, p.getY() + 0.8, p.getZ() + 0.5, 30, 0.5, 0.6, 0.5, 0.05);
                }
                moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, getYRot(), getXRot());
                getNavigation().stop();
                return;
            }
        }
    }

    /** Targets whatever last hurt the owner, or whatever the owner last hurt. */
    private final class DefendOwner extends TargetGoal {
        private LivingEntity pick;
        private int seenHurtBy;
        private int seenHurt;

        DefendOwner() {
            super(HellfireSteedEntity.this, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            Player o = owner();
            if (o == null || isVehicle() || leaving()) return false;

            // the timestamps keep the same event from being picked twice
            LivingEntity by = o.getLastHurtByMob();
            // An owner hurt is taken first. A timestamp equal to the last one handled means the
            // same event, so it is not picked again.
            if (by != null && o.getLastHurtByMobTimestamp() != seenHurtBy
                    && canAttack(by, TargetingConditions.DEFAULT)) {
                pick = by;
                seenHurtBy = o.getLastHurtByMobTimestamp();
                return true;
            }
            LivingEntity hit = o.getLastHurtMob();
            if (hit != null && o.getLastHurtMobTimestamp() != seenHurt
                    && canAttack(hit, TargetingConditions.DEFAULT)) {
                pick = hit;
                seenHurt = o.getLastHurtMobTimestamp();
                return true;
            }
            return false;
        }

        @Override
        public void start() {
            mob.setTarget(pick);
            super.start();
        }
    }

    // ---------------------------------------------------------------- dismissal

    public boolean leaving() {
        return entityData.get(LEAVING) >= 0;
    }

    /** Starts the dismissal: flames up, drops its rider and burns away. */
    public void burnAway() {
        if (level().isClientSide || leaving()) return;
        // LEAVING stores the start game time, so clients can work out progress. A value of -1 means
        // the steed is not leaving.
        entityData.set(LEAVING, (int) level().getGameTime());
        // setHell runs after LEAVING is set, so leaving() already holds and the form-change
        // announcement is skipped.
        setHell(true); // send off in flames
        leaveTicks = 0;
        ejectPassengers();
        setTarget(null);
        getNavigation().stop();
        // The summon is unregistered at once, not when the entity is discarded, so a new summon is
        // possible during the burn-out.
        SteedSummon.forget(this);
        level().playSound(null, getX(), getY(), getZ(), SteedRegistry.DISMISS.get(),
                SoundSource.NEUTRAL, 0.7f, 1.0f);
        level().broadcastEntityEvent(this, EVENT_WHINNY);
    }

    /**
     * Dismissal progress 0..1, {@code 0} while not leaving.
     */
    public float leaving(float partial) {
        int since = entityData.get(LEAVING);
        if (since < 0) return 0f;
        // Progress counts from the synced start tick, so it reads 0 on the start tick and 1 after
        // LEAVE_TICKS ticks.
        return Mth.clamp(((int) level().getGameTime() - since + partial) / (float) LEAVE_TICKS, 0f, 1f);
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void tick() {
        super.tick();
        updateForm();

        if (level().isClientSide) {
            clientTick();
            return;
        }

        if (leaveTicks >= 0) {
            // halts in place and burns away, then is gone
            setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(paletteParticle(ParticleTypes.FLAME), getX(), getY() + 0.9, getZ(),
                        6 + leaveTicks, 0.5, 0.6, 0.6, 0.03 + leaveTicks * 0.003);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(),
                        2, 0.5, 0.4, 0.6, 0.02);
                if (leaveTicks == LEAVE_TICKS - 2) {
                    sl.sendParticles(paletteParticle(ParticleTypes.LAVA), getX(), getY() + 0.5, getZ(),
                            20, 0.5, 0.3, 0.6, 0.0);
                    sl.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.4, getZ(),
                            60, 0.6, 0.3, 0.7, 0.02);
                }
            }
            // LEAVE_TICKS 24 ticks after burnAway the entity is discarded; the extra particle
            // burst at LEAVE_TICKS - 2 lands just before that.
            if (++leaveTicks >= LEAVE_TICKS) {
                discard();
            }
            return;
        }

        // A summon that is no longer valid is sent off through the same dismissal path as an
        // explicit dismiss.
        if (!SteedSummon.valid(this)) {
            burnAway();
            return;
        }

        // riding is the player's to command: no targets while ridden
        if (isVehicle()) setTarget(null);

        // while a player steers, the motion is the position change since the last tick
        Vec3 nowAt = position();
        // Motion is only rebuilt from the position delta while a player steers; on the first tick
        // serverLast is null, so nothing is overwritten.
        if (serverLast != null && getControllingPassenger() instanceof Player) {
            setDeltaMovement(nowAt.subtract(serverLast));
        }
        serverLast = nowAt;

        if (stompCooldown > 0) stompCooldown--;
        if (stompHitIn > 0 && --stompHitIn == 0) stompHit();

        // slow regeneration, and it never burns
        double regen = SteedConfig.get(SteedConfig.REGEN, 2.0);
        // Every 10 ticks it heals regen / 2, so the default 2.0 gives 1 health per 10 ticks. A
        // regen of 0 or below turns it off.
        if (regen > 0.0 && tickCount % 10 == 0 && getHealth() < getMaxHealth()) heal((float) (regen / 2.0));
        clearFire();

        // follow the owner's flame state once settled after spawning or loading
        if (tickCount >= SETTLE_TICKS && tickCount % 4 == 0) {
            Player o = owner();
            setHell(o != null && Rider.isFlameOn(o));
        }

        if (isVehicle() && random.nextInt(400) == 0) {
            makeSound(random.nextInt(3) == 0 ? SteedRegistry.WHINNY.get() : SteedRegistry.SNORT.get());
        }

        fireTrail();
        updateWall();
    }

    /** Unregisters the summon when removed for good. */
    @Override
    public void remove(RemovalReason reason) {
        // Only final removals unregister the summon. Unloading a chunk is not a destroying
        // removal, so it leaves the registration in place.
        if (!level().isClientSide && reason.shouldDestroy()) SteedSummon.forget(this);
        super.remove(reason);
    }

    /** Leaves fire behind while running ablaze, if enabled and mob griefing is on. */
    private void fireTrail() {
        // The trail runs every third tick, only when ablaze, only with the config flag on, and
        // only when mob griefing is allowed.
        if (tickCount % 3 != 0 || !empowered() || !SteedConfig.get(SteedConfig.FIRE_TRAIL, false)
                || !level().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        Vec3 v = position().subtract(xo, yo, zo);
        // Below 0.2 blocks per tick of horizontal movement, or while airborne, no fire is placed,
        // so the normalised vector below always has some length.
        if (v.horizontalDistanceSqr() < 0.04 || !onGround()) return;
        // Fire goes 1.2 blocks behind the direction of travel, not under the hooves.
        BlockPos p = BlockPos.containing(position().subtract(v.normalize().scale(1.2)));
        BlockState here = level().getBlockState(p);
        if (here.isAir() && BaseFireBlock.canBePlacedAt(level(), p, Direction.UP)
                && StoryProtection.canBreakByEffect(level(), p, owner())) {
            BlockState fire = BaseFireBlock.getState(level(), p);
            // The block change is recorded before it is placed, so the previous state can be
            // restored later.
            RestoreLog.raised(level(), p, here, fire);
            level().setBlock(p, fire, 11);
        }
    }

    // --------------------------------------------------------------- stomp

    /**
     * Starts a front-hoof stomp on cooldown. The hit is scheduled, so it lands when the
     * animation's hooves do.
     */
    public void stomp(ServerPlayer rider, int target) {
        if (stompCooldown > 0 || leaving()) return;
        // stompCooldown is set to 14 ticks, and a new stomp is refused until it reaches 0.
        stompCooldown = 14;       // 0.7 s
        // STOMP_HIT (9) of the STOMP_TICKS (16) animation ticks pass before stompHit runs.
        stompHitIn = STOMP_HIT;   // hit lands with the hooves
        stompTarget = target;
        stompBy = rider.getUUID();
        level().broadcastEntityEvent(this, EVENT_STOMP);
        makeSound(SteedRegistry.WHINNY.get());
    }

    private void stompHit() {
        Player rider = stompBy == null ? null : level().getPlayerByUUID(stompBy);

        // an area in front of the steed
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 c = position().add(fwd.scale(1.5));
        // The box centre sits 1.5 blocks ahead. It spans 3.8 by 3.8 blocks and 2 blocks high
        // around that centre, then reaches 1.5 blocks higher.
        AABB area = new AABB(c, c).inflate(1.9, 1.0, 1.9).expandTowards(0.0, 1.5, 0.0);

        // everything attackable in the area, plus the aimed target if it is close
        List<LivingEntity> hit = level().getEntitiesOfClass(LivingEntity.class, area, candidate ->
                candidate != this && candidate != rider && candidate.isAlive() && canAttack(candidate));
        // The aimed target is looked up by entity id at hit time, so it may have died or moved
        // away. It counts only within sqrt 30, about 5.5 blocks.
        Entity aimed = stompTarget >= 0 ? level().getEntity(stompTarget) : null;
        if (aimed instanceof LivingEntity le && !hit.contains(le)
                && le.isAlive() && le.distanceToSqr(this) < 30.0 && canAttack(le)) {
            hit.add(le);
        }

        // full damage and fire only when ablaze
        boolean fiery = empowered();
        // Sheathed, the stomp deals 60%, so 14 base damage becomes 8.4, before the unlock strength
        // multiplier.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (fiery ? 1.0f : 0.6f);
        damage *= RiderUnlocks.strength(rider != null ? rider : owner(),
                GemAbility.HELLFIRE_STEED);
        DamageSource src = new DamageSource(
                level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(DamageTypes.MOB_ATTACK), this, rider != null ? rider : this);
        for (LivingEntity e : hit) {
            if (e.hurt(src, damage)) {
                if (fiery) e.igniteForSeconds(4.0f);
                // knocked away from the steed, flat
                Vec3 push = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                // A target standing at the steed's centre has no direction, so it is pushed along
                // the facing.
                push = push.lengthSqr() < 1.0e-4 ? fwd : push.normalize();
                // knockback pushes opposite to the given vector, hence the negated direction.
                e.knockback(1.1, -push.x, -push.z);
            }
        }

        // impact particles, fiery only when ablaze
        if (level() instanceof ServerLevel sl) {
            if (fiery) {
                sl.sendParticles(paletteParticle(ParticleTypes.FLAME), c.x, c.y + 0.1, c.z,
                        60, 1.0, 0.1, 1.0, 0.08);
                sl.sendParticles(paletteParticle(ParticleTypes.LAVA), c.x, c.y + 0.2, c.z,
                        12, 0.8, 0.1, 0.8, 0.0);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.3, c.z,
                        14, 0.9, 0.2, 0.9, 0.03);
            } else {
                sl.sendParticles(ParticleTypes.POOF, c.x, c.y + 0.2, c.z,
                        10, 0.8, 0.1, 0.8, 0.02);
            }
            // debris from the block below
            BlockState under = level().getBlockState(BlockPos.containing(c).below());
            if (!under.isAir()) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        c.x, c.y + 0.1, c.z, 40, 1.0, 0.1, 1.0, 0.15);
            }
        }
        if (fiery) {
            level().playSound(null, c.x, c.y, c.z, SteedRegistry.STOMP.get(),
                    SoundSource.NEUTRAL, 1.6f, 0.9f + random.nextFloat() * 0.2f);
        }
        level().playSound(null, c.x, c.y, c.z, SteedRegistry.HOOF.get(),
                SoundSource.NEUTRAL, 1.4f, 0.75f);
    }

    // --------------------------------------------------------------- animation events

    /** Stomp animation progress (0..1) for the model, or -1 when idle. */
    public float stomp(float partial) {
        float t = (tickCount - stompStart + partial) / (float) STOMP_TICKS;
        return t >= 0f && t < 1f ? t : -1f;
    }

    /** Whinny pulse 0..1. */
    public float whinny(float partial) {
        float t = (tickCount - whinnyStart + partial) / 20f;
        return t >= 0f && t < 1f ? Mth.sin(t * Mth.PI) : 0f;
    }

    /** Snort pulse 0..1, fading. */
    public float snort(float partial) {
        float t = (tickCount - snortStart + partial) / 10f;
        return t >= 0f && t < 1f ? Mth.sin(t * Mth.PI) * (1f - t * 0.5f) : 0f;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_STOMP) {
            stompStart = tickCount;
        } else if (id == EVENT_WHINNY) {
            whinnyStart = tickCount;
        } else if (id == EVENT_SNORT) {
            snortStart = tickCount;
        } else if (id == EVENT_JUMP) {
            startJump(0.8f);
        } else {
            super.handleEntityEvent(id);
        }
    }

    // --------------------------------------------------------------- gears

    /**
     * Ridden top speed: a plain horse curve sheathed, the flame curve ablaze, blended by the eased
     * form and both scaled by the pace, then set by the gear.
     */
    @Override
    protected float getRiddenSpeed(Player rider) {
        double hellTop = MountSpeed.levelTop(rider, GemAbility.HELLFIRE_STEED, MountSpeed.horse()) * Mth.lerp(pace, PACE_START, 1f);
        double horseTop = MountSpeed.horse() * Mth.lerp(pace, HORSE_PACE_START, 1f);
        // smoothstep of the eased form
        float k = hellK * hellK * (3f - 2f * hellK);
        double cruise = MountSpeed.horseCruise() * Mth.lerp(pace, HORSE_PACE_START, 1f);
        double top = MountSpeed.atLevel(cruise, Mth.lerp(k, horseTop, hellTop),
                boost.tickTo(MountSpeed.levelFraction(speedLevel()), MountSpeed.levelEase()));
        // eased chunk-loading brake
        chunkPace += (MountSpeed.chunkPace(this, top) - chunkPace) * 0.25f;
        return MountSpeed.attribute(top) * chunkPace;
    }

    /** Movement goes through {@link MountSpeed#move}. */
    @Override public void move(MoverType type, Vec3 v) {
        MountSpeed.move(this, type, v, (moveType, delta) -> super.move(moveType, delta));
    }

    // --------------------------------------------------------------- position correction

    /**
     * On a position snap the locally controlled client halves its pace, drops its motion and
     * moves the riders with it.
     */
    @Override public void absMoveTo(double x, double y, double z, float yaw, float pitch) {
        super.absMoveTo(x, y, z, yaw, pitch);
        // These resets apply only on the client that steers the steed, where a server snap means
        // local prediction was wrong.
        if (level().isClientSide && isControlledByLocalInstance()) {
            pace *= 0.5f;
            runX = runZ = 0.0;
            setDeltaMovement(Vec3.ZERO);
        }
        if (!level().isClientSide || !isControlledByLocalInstance()) return;
        // reposition riders in the same frame, with no previous position to interpolate from
        for (Entity p : getPassengers()) {
            positionRider(p);
            // The previous positions are set to the new ones, so the rider does not interpolate
            // across the snap.
            p.xo = p.xOld = p.getX();
            p.yo = p.yOld = p.getY();
            p.zo = p.zOld = p.getZ();
        }
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
        // The steering client ignores motion sent by the server, so its own prediction is not
        // overwritten.
        if (!isControlledByLocalInstance()) {
            super.lerpMotion(x, y, z);
        }
    }

    public boolean canSprint() {
        return false;
    }

    // --------------------------------------------------------------- gears

    /** Current synced gear. */
    @Override public int speedLevel() {
        return MountSpeed.clampLevel(entityData.get(LEVEL));
    }

    @Override public void requestSpeedLevel(ServerPlayer rider, int level) {
        if (leaving() || getControllingPassenger() != rider) return;
        int was = speedLevel();
        int now = MountSpeed.clampLevel(level);
        if (now == was) return;
        entityData.set(LEVEL, now);
        // throttle the sound for rapid changes
        if (tickCount - levelSoundTick < 3) return;
        levelSoundTick = tickCount;
        float k = MountSpeed.levelFraction(now);
        if (now > was) {
            makeSound(SteedRegistry.SNORT.get());
            // reaching the top gear while ablaze also roars
            if (empowered() && now == MountSpeed.levels() - 1) {
                level().playSound(null, getX(), getY() + 1.0, getZ(),
                        SteedRegistry.FIRE_ROAR.get(), SoundSource.NEUTRAL, 0.8f, 1.1f);
            }
        } else {
            // shifting down: a hoof beat pitched by the gear
            level().playSound(null, getX(), getY(), getZ(), SteedRegistry.HOOF.get(),
                    SoundSource.NEUTRAL, 1.0f, 0.8f + 0.25f * k);
        }
    }

    /**
     * Client: particles trailing from the hooves while running in a raised gear, flames when
     * ablaze, puffs otherwise.
     */
    private void boostFx() {
        boolean moving = position().subtract(xo, yo, zo).horizontalDistanceSqr() > 0.0025;
        // The shown boost eases toward the gear fraction only while the steed moves more than 0.05
        // blocks per tick. Below 0.3 nothing is emitted.
        float b = shownBoost.tickTo(moving && !leaving() ? MountSpeed.levelFraction(speedLevel()) : 0f, 0.08f);
        if (b < 0.3f || tickCount % 2 != 0) return;
        Vec3 v = position().subtract(xo, yo, zo);
        if (v.horizontalDistanceSqr() < 0.01) return;
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        boolean fire = hellK > 0.5f;
        // fewer particles on low performance
        int n = SteedClientHooks.lowPerf.getAsBoolean() ? 1 : 3;
        for (int i = 0; i < n; i++) {
            double back = 0.4 + random.nextDouble() * 1.4;
            level().addParticle(fire ? (random.nextBoolean() ? paletteParticle(ParticleTypes.FLAME) : paletteParticle(ParticleTypes.SMALL_FLAME)) : ParticleTypes.POOF,
                    getX() - fx * back + (random.nextDouble() - 0.5) * 0.7, getY() + 0.1,
                    getZ() - fz * back + (random.nextDouble() - 0.5) * 0.7,
                    -fx * 0.08 * b, 0.04, -fz * 0.08 * b);
        }
    }

    // --------------------------------------------------------------- gait

    /**
     * Holding forward builds the pace, letting go sheds it faster. Strafing is damped until the
     * pace is up, and backing is slow.
     */
    @Override protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        float fwd = rider.zza;
        // Pace rises 0.025 per tick and falls 0.06 per tick, so it reaches full pace in 40 ticks
        // of forward and sheds it in about 17.
        pace = fwd > 0f ? Math.min(1f, pace + PACE_UP) : Math.max(0f, pace - PACE_DOWN);
        // side steps scale with the pace, starting higher when sheathed
        float start = Mth.lerp(hellK, HORSE_PACE_START, PACE_START);
        // At pace 0 sidestep is 0.6 * xxa. At full pace it shrinks to 0.6 * start, for example
        // 0.15 per unit ablaze where start is 0.25.
        float side = rider.xxa * 0.6f * start / Mth.lerp(pace, start, 1f);
        if (fwd <= 0f) fwd *= 0.35f;   // slow backwards
        return new Vec3(side, 0.0, fwd);
    }

    // --------------------------------------------------------------- wallclimb

    /**
     * Ridden and ablaze it runs up walls ahead. Otherwise it floats on fluids and, after leaving
     * the ground, carries on forward through the air for a few ticks.
     */
    @Override
    public void travel(Vec3 input) {
        double x0 = getX(), z0 = getZ();
        // Wall running and bridging are decided only where the steed is simulated locally under a
        // player.
        boolean ridden = isAlive() && !leaving() && isControlledByLocalInstance()
                && getControllingPassenger() instanceof Player;

        // wall running is for the flame form only
        if (ridden && empowered() && wallRun(input)) {
            // After a wall-run tick the stride is taken from the climb, and the airborne carry is
            // reset.
            runX = getX() - x0;
            runZ = getZ() - z0;
            bridgeTicks = 0;
            return;
        }

        floatOnFluid();

        bridging = ridden && bridge(input);
        if (bridging) stepAssist();

        super.travel(input);

        // damp the horizontal carry while bridging
        if (bridging) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x * 0.6, d.y, d.z * 0.6);
        }
        // The flag is cleared right after super.travel, so getFlyingSpeed only sees it during this
        // tick's own travel.
        bridging = false;

        // last stride, for stepAssist and the bridge hand-back
        runX = getX() - x0;
        runZ = getZ() - z0;
    }

    /**
     * Counts airborne ticks of forward carry. At the limit it hands back the last ground stride
     * once and stops; a leap or weak forward input ends it, landing resets it.
     */
    private boolean bridge(Vec3 input) {
        if (onGround() || isInWater() || isInLava()) {
            bridgeTicks = 0;
            leapt = false;
            return false;
        }
        // A leap or releasing forward pushes the counter past the limit, so no carry resumes
        // before landing.
        if (leapt || input.z <= 0.05) {
            bridgeTicks = BRIDGE_MAX + 1;
            return false;
        }
        // Exactly on the limit, the last ground stride is restored as velocity once. After that
        // the counter is above the limit and the carry stays off.
        if (bridgeTicks == BRIDGE_MAX) {
            // at the limit, keep the last ground stride as horizontal motion
            bridgeTicks++;
            Vec3 d = getDeltaMovement();
            setDeltaMovement(runX, d.y, runZ);
            return false;
        }
        if (bridgeTicks > BRIDGE_MAX) return false;
        bridgeTicks++;
        return true;
    }

    /**
     * Keeps ground speed in the air while bridging.
     */
    @Override protected float getFlyingSpeed() {
        return bridging ? getSpeed() : super.getFlyingSpeed();
    }

    /**
     * While bridging, lifts the body onto a block ahead, up to the step height.
     */
    private void stepAssist() {
        double hx = runX, hz = runZ;
        double h = Math.sqrt(hx * hx + hz * hz);
        // Strides below 0.15 blocks are ignored, so a slow walk does not trigger the lift.
        if (h < 0.15) return;
        // probe just past the last stride
        double probe = h + 0.1;
        double dx = hx / h * probe, dz = hz / h * probe;
        AABB box = getBoundingBox();
        if (level().noCollision(this, box.move(dx, Math.min(0, getDeltaMovement().y), dz))) return;
        double step = getAttributeValue(Attributes.STEP_HEIGHT);
        // It tries heights in 1/16 steps up to the step height, taking the lowest one where the
        // box is clear both in place and ahead.
        for (double dy = 0.0625; dy <= step + 1.0e-4; dy += 0.0625) {
            if (level().noCollision(this, box.move(0, dy, 0))
                    && level().noCollision(this, box.move(dx, dy, dz))) {
                setPos(getX(), getY() + dy, getZ());
                Vec3 d = getDeltaMovement();
                setDeltaMovement(d.x, Math.max(0, d.y), d.z);
                return;
            }
        }
    }

    /** Whether the body, moved {@code ahead} along the facing and up by {@code dy}, collides. */
    private boolean blockedAhead(double dy) {
        return blockedAhead(dy, 0.35);
    }

    private boolean blockedAhead(double dy, double ahead) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        AABB box = getBoundingBox().deflate(0.05, 0.0, 0.05).move(fx * ahead, dy + 0.01, fz * ahead);
        return !level().noCollision(this, box);
    }

    /**
     * Climbs a wall ahead while forward is held; at the top it hops forward over the edge.
     */
    private boolean wallRun(Vec3 input) {
        float stepUp = (float) getAttributeValue(Attributes.STEP_HEIGHT);
        // before climbing, look as far ahead as the last stride reaches
        double run = Math.sqrt(runX * runX + runZ * runZ);
        // Before a climb starts, the look-ahead follows the last stride, clamped 0.35 to 9.4
        // blocks, so a fast run still catches the wall before passing into it.
        double ahead = climbing ? 0.35 : Mth.clamp(run + 0.1, 0.35, 9.4);
        boolean low = blockedAhead(0.0, ahead);
        boolean high = blockedAhead(stepUp + 0.1, ahead);

        if (input.z <= 0.05) {
            climbing = false;
            return false;
        }
        // A climb starts only where both the feet and the space above step height are blocked; a
        // plain step is left to stepping.
        if (!climbing && !(low && high)) return false;

        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);

        // top reached: hop forward over the edge
        if (climbing && !low && !high) {
            // Clear at both heights while climbing means the top edge was passed. It hops forward
            // with at least 0.55 speed and a 0.42 lift.
            climbing = false;
            double fwd = Math.max(0.55, climbV * 0.75);
            setDeltaMovement(fx * fwd, 0.42, fz * fwd);
            hasImpulse = true;
            move(MoverType.SELF, getDeltaMovement());
            calculateEntityAnimation(true);
            return true;
        }
        // blocked overhead: give up the climb
        if (climbing && !low && !level().noCollision(this, getBoundingBox().move(0, 0.3, 0))) {
            climbing = false;
            return false;
        }

        double climbMax = 1.8;
        // climb speed follows the ridden speed, capped; entering keeps the run-up momentum
        double target = Math.min(getRiddenSpeed((Player) getControllingPassenger()) * 1.35, climbMax)
                * Mth.clamp(input.z, 0.0, 1.0);
        // On entry the climb speed keeps 85% of the run-up, clamped between the target and 2.52
        // (1.4 * climbMax). After that it eases toward the target by a quarter per tick.
        climbV = climbing ? Mth.lerp(0.25, climbV, target) : Mth.clamp(run * 0.85, target, climbMax * 1.4);
        boolean entering = !climbing;
        climbing = true;
        double speed = climbV;

        double sx = -fz * input.x * 0.25, sz = fx * input.x * 0.25;
        // on entering, close the distance to the wall
        double push = entering ? Math.max(0.08, ahead) : 0.08;
        Vec3 v = new Vec3(fx * push + sx, speed, fz * push + sz);
        move(MoverType.SELF, v);

        setDeltaMovement((fx * 0.08 + sx) * 0.5, speed * 0.6, (fz * 0.08 + sz) * 0.5);
        resetFallDistance();
        calculateEntityAnimation(true);
        return true;
    }

    /**
     * Lifts the body while submerged in water or lava.
     */
    private void floatOnFluid() {
        if (!isInWater() && !isInLava()) return;
        BlockPos at = blockPosition();
        FluidState here = level().getFluidState(at);
        FluidState above = level().getFluidState(at.above());
        double surface = at.getY() + here.getHeight(level(), at);
        // below the surface: rise
        if (!above.isEmpty() || getY() < surface - 0.45) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x, Math.max(d.y, 0.0) * 0.5 + 0.12, d.z);
        }
    }

    /** Ablaze it walks on water and lava. */
    @Override
    public boolean canStandOnFluid(FluidState fluid) {
        return empowered() && (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA));
    }

    @Override public boolean isPushedByFluid() {
        return false;
    }

    /**
     * Never treated as on a ladder.
     */
    @Override
    public boolean onClimbable() {
        return false;
    }

    /** Holds the wall pose while climbing up against a wall, eased in and out; only ablaze. */
    private void updateWall() {
        wallKO = wallK;
        double dy = getY() - yo;
        boolean ahead = blockedAhead(0.0);
        if (ahead && dy > 0.12 && !onGround()) {
            climbHold = 4;
        } else if (climbHold > 0 && (!ahead || !(dy > -0.05))) {
            climbHold--;
        }
        float target = climbHold > 0 && hellK > 0.5f ? 1f : 0f;
        wallK += (target - wallK) * 0.35f;
        if (Math.abs(wallK - target) < 0.01f) wallK = target;
    }

    public float wall(float partial) {
        return Mth.lerp(partial, wallKO, wallK);
    }

    /**
     * Moves the rider with the wall-climb pose and the stomp's rearing.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        Vec3 base = super.getPassengerAttachmentPoint(passenger, dims, scale);
        float k = wallK;
        float rear = rearOf(stomp(0f));
        if (k <= 0.001f && rear <= 0.001f) return base;
        // offset in the steed's local frame, rotated by its yaw
        Vec3 off = new Vec3(0.0, -1.0799999f * k + 0.25 * rear, -0.97999996f * k - 0.35 * rear);
        return base.add(off.yRot(-getYRot() * Mth.DEG_TO_RAD));
    }

    /** Rearing weight 0..1 over the stomp animation: rise, hold, settle. */
    static float rearOf(float sk) {
        if (sk < 0f || sk >= 1f) return 0f;
        // Rearing rises over the first 35% of the stomp, holds until 50%, settles by 62% and is 0
        // after that.
        if (sk < 0.35f) {
            float k = Mth.clamp(sk / 0.35f, 0f, 1f);
            return k * k * (3f - 2f * k);
        }
        if (sk < 0.5f) return 1f;
        if (sk < 0.62f) {
            float k = Mth.clamp((sk - 0.5f) / 0.12f, 0f, 1f);
            return 1f - k * k * (3f - 2f * k);
        }
        return 0f;
    }

    // --------------------------------------------------------------- client

    /** Client: poses and particles for form changes, hoof flames and leaving. */
    private void clientTick() {
        updateWall();
        updateJump();
        boostFx();
        float leave = leaving(0f);
        // mid-transition between forms
        if (hellK > 0f && hellK < 1f && leave <= 0f) {
            boolean up = hellForm();
            int count = SteedClientHooks.lowPerf.getAsBoolean() ? 2 : 5;
            for (int i = 0; i < count; i++) {
                double px = getRandomX(0.7);
                double py = getY() + 0.3 + random.nextDouble() * 1.7;
                double pz = getRandomZ(0.7);
                level().addParticle(up && random.nextInt(3) != 0 ? paletteParticle(ParticleTypes.FLAME)
                                : random.nextBoolean() ? ParticleTypes.SMOKE : ParticleTypes.LARGE_SMOKE,
                        px, py, pz, 0.0, 0.03 + random.nextDouble() * 0.05, 0.0);
            }
            if (up && random.nextInt(3) == 0) {
                level().addParticle(paletteParticle(ParticleTypes.LAVA),
                        getRandomX(0.5), getY() + 1.0, getRandomZ(0.5), 0.0, 0.0, 0.0);
            }
        }
        if (hellK < 0.5f && leave <= 0f) return;

        // burning hooves, more with speed
        Vec3 v = position().subtract(xo, yo, zo);
        double speed = v.length();
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -fz, rz = fx;
        int n = speed > 0.3 ? 3 : speed > 0.05 ? 1 : tickCount % 4 == 0 ? 1 : 0;
        boolean low = SteedClientHooks.lowPerf.getAsBoolean();
        if (low) n = (n + 1) / 2;
        for (int i = 0; i < n; i++) {
            double along = random.nextBoolean() ? 0.62 : -0.5;
            double across = random.nextBoolean() ? 0.25 : -0.25;
            double x = getX() + fx * along + rx * across;
            double z = getZ() + fz * along + rz * across;
            double y = getY() + 0.05;
            // on a wall the hooves are against its face
            if (wallK > 0.5) {
                x = getX() + fx * 0.7 + rx * across;
                z = getZ() + fz * 0.7 + rz * across;
                y = getY() + WALL_LIFT + along;
            }
            level().addParticle(paletteParticle(ParticleTypes.FLAME), x, y, z,
                    -v.x * 0.2 + (random.nextDouble() - 0.5) * 0.03, 0.03,
                    -v.z * 0.2 + (random.nextDouble() - 0.5) * 0.03);
            if (speed > 0.3 && random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.SMOKE, x, y + 0.1, z, 0.0, 0.04, 0.0);
            }
            if (speed > 0.5 && random.nextInt(6) == 0) {
                level().addParticle(paletteParticle(ParticleTypes.LAVA), x, y, z, 0.0, 0.0, 0.0);
            }
        }
        if (random.nextInt(low ? 12 : 5) == 0) {
            level().addParticle(paletteParticle(ParticleTypes.SMALL_FLAME), getRandomX(0.6),
                    getY() + 0.6 + random.nextDouble() * 0.9, getRandomZ(0.6), 0.0, 0.03, 0.0);
        }
        if (leave > 0f) {
            for (int i = 0; i < 4; i++) {
                level().addParticle(paletteParticle(ParticleTypes.FLAME), getRandomX(0.8),
                        getY() + random.nextDouble() * 1.6, getRandomZ(0.8), 0.0, 0.06 + leave * 0.1, 0.0);
            }
        }
    }

    // --------------------------------------------------------------- sounds

    @Override
    protected SoundEvent getAmbientSound() {
        return SteedRegistry.AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public void playAmbientSound() {
        if (level().isClientSide) return;
        int r = random.nextInt(10);
        makeSound(r < 5 ? SteedRegistry.SNORT.get()
                : r < 8 ? SteedRegistry.AMBIENT.get() : SteedRegistry.WHINNY.get());
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SteedRegistry.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SteedRegistry.DEATH.get();
    }

    @Override
    protected SoundEvent getAngrySound() {
        return SteedRegistry.WHINNY.get();
    }

    @Override
    protected SoundEvent getEatingSound() {
        return null;
    }

    /** Layers a fire sound over the horse sound, silent when sheathed, and syncs the whinny/snort pose. */
    @Override
    public void makeSound(SoundEvent sound) {
        super.makeSound(sound);
        if (sound == null || isSilent()) return;
        // Sheathed, the fire layer still plays, but at volume 0.
        float v = hellK > 0.5f ? getSoundVolume() : 0f;
        if (sound == SteedRegistry.WHINNY.get()) {
            playSound(SteedRegistry.FIRE_ROAR.get(), 0.5f * v, 0.95f + random.nextFloat() * 0.1f);
            // Only the server broadcasts the pose event. The client gets it from
            // handleEntityEvent.
            if (!level().isClientSide) level().broadcastEntityEvent(this, EVENT_WHINNY);
        } else if (sound == SteedRegistry.SNORT.get()) {
            playSound(SteedRegistry.FIRE_PUFF.get(), 0.55f * v, 0.9f + random.nextFloat() * 0.2f);
            if (!level().isClientSide) level().broadcastEntityEvent(this, EVENT_SNORT);
        } else if (sound == SteedRegistry.HURT.get()) {
            playSound(SteedRegistry.FIRE_PUFF.get(), 0.45f * v, 0.8f + random.nextFloat() * 0.2f);
        } else if (sound == SteedRegistry.DEATH.get()) {
            playSound(SteedRegistry.FIRE_ROAR.get(), 0.75f * v, 0.75f);
        } else if (sound == SteedRegistry.AMBIENT.get()) {
            playSound(SteedRegistry.CRACKLE.get(), 0.25f * v, 0.9f + random.nextFloat() * 0.2f);
        }
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        float fire = hellK > 0.5f ? 1f : 0f;
        if (state.liquid() && fire > 0f) {
            playSound(SoundEvents.FIRE_EXTINGUISH, 0.15f, 1.6f);
        }
        Vec3 v = position().subtract(xo, yo, zo);
        if (v.horizontalDistanceSqr() > 0.09) {
            // galloping
            gallopSoundCounter++;
            playSound(SteedRegistry.GALLOP.get(), 0.6f, 0.95f + random.nextFloat() * 0.1f);
            playSound(SteedRegistry.CRACKLE.get(), 0.3f * fire, 0.9f + random.nextFloat() * 0.2f);
            if (gallopSoundCounter % 5 == 0) {
                playSound(SteedRegistry.SNORT.get(), 0.35f, 1.0f + random.nextFloat() * 0.1f);
                playSound(SteedRegistry.FIRE_PUFF.get(), 0.25f * fire, 1.0f + random.nextFloat() * 0.2f);
            }
        } else {
            playSound(SteedRegistry.HOOF.get(), 0.45f, 0.9f + random.nextFloat() * 0.2f);
            playSound(SteedRegistry.CRACKLE.get(), 0.2f * fire, 0.9f + random.nextFloat() * 0.2f);
        }
    }

    // --------------------------------------------------------------- leap

    /**
     * Charged leap: height between the configured bounds, capped when sheathed; forward input adds
     * a forward push, weaker when sheathed.
     */
    @Override
    protected void executeRidersJump(float scale, Vec3 travel) {
        // charge below 0.4 gives the lowest leap
        float k = Mth.clamp((scale - 0.4f) / 0.6f, 0.0f, 1.0f);
        double lo = SteedConfig.get(SteedConfig.JUMP_MIN, 0.55);
        double hi = SteedConfig.get(SteedConfig.JUMP_MAX, 1.38);
        boolean fiery = empowered();
        // Sheathed, the top leap is capped at 0.92; Math.max keeps it from falling below the
        // configured minimum.
        if (!fiery) hi = Math.min(hi, 0.92);
        double power = Mth.lerp(Math.pow(k, 0.85), lo, Math.max(lo, hi)) * getBlockJumpFactor()
                + getJumpBoostPower();
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, power, v.z);
        setIsJumping(true);
        leapt = true;
        hasImpulse = true;
        if (travel.z > 0.0) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            double fwd = SteedConfig.get(SteedConfig.JUMP_FORWARD, 0.9)
                    * (0.45 + 0.55 * k) * (fiery ? 1.0 : 0.45);
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * fwd, 0.0, Mth.cos(yaw) * fwd));
        }
        if (level().isClientSide) startJump(k);
    }

    // --------------------------------------------------------------- leap animation

    /**
     * Server side, tells tracking clients to start the leap animation.
     */
    @Override
    public void handleStartJump(int power) {
        super.handleStartJump(power);
        if (!level().isClientSide) level().broadcastEntityEvent(this, EVENT_JUMP);
    }

    /** Starts the leap animation, ignoring repeats within 4 ticks. */
    private void startJump(float charge) {
        // A local jump and the server's EVENT_JUMP can both arrive. Within 4 ticks only the first
        // one starts the animation.
        if (tickCount - jumpStart > 4) {
            jumpStart = tickCount;
            jumpCharge = charge;
            airTicks = 0;
        }
    }

    /**
     * Tracks airborne time, landing impact and rise/fall for the leap animation.
     */
    private void updateJump() {
        riseKO = riseK;
        airKO = airK;
        // climbing and swimming do not count as airborne
        boolean air = !onGround() && wallK < 0.3f && !isInWater() && !isInLava();
        double vy = getY() - yo;
        if (air) {
            airTicks++;
        } else {
            // Only flights longer than 4 ticks give a landing, and at most one per LAND_TICKS.
            // Strength reaches its full value at 22 airborne ticks, with a floor of 0.35.
            if (airTicks > 4 && tickCount - landStart > LAND_TICKS) {
                landStart = tickCount;
                landHard = Mth.clamp(airTicks / 22.0f, 0.35f, 1.0f);
            }
            airTicks = 0;
        }
        float airTarget = air && (airTicks > 2 || tickCount - jumpStart < 3) ? 1.0f : 0.0f;
        airK += (airTarget - airK) * 0.4f;
        float riseTarget = vy > 0.05 ? 1.0f : vy < -0.05 ? -1.0f : riseK * 0.8f;
        riseK += (riseTarget - riseK) * 0.3f;
    }

    /** Leg-gather 0..1 while the leap is charged on the ground. */
    public float jumpGather(float partial) {
        if (!onGround()) return 0f;
        double charge = SteedClientHooks.jumpCharge.applyAsDouble(this);
        return charge > 0.0 ? (float) Math.min(1.0, SteedClientHooks.jumpCharge.applyAsDouble(this)) : 0f;
    }

    /** Push-off impulse 0..1 decaying at take-off. */
    public float jumpPush(float partial) {
        float t = (tickCount - jumpStart + partial) / (float) PUSH_TICKS;
        return t >= 0f && t < 1f ? (1f - t) * (0.6f + 0.4f * jumpCharge) : 0f;
    }

    /** Airborne pose 0..1. */
    public float jumpAir(float partial) {
        return Mth.lerp(partial, airKO, airK);
    }

    /** Rise/fall -1..1. */
    public float jumpRise(float partial) {
        return Mth.lerp(partial, riseKO, riseK);
    }

    /** Landing compression 0..1, stronger after longer flights. */
    public float jumpLand(float partial) {
        float t = (tickCount - landStart + partial) / (float) LAND_TICKS;
        return t >= 0f && t < 1f ? Mth.sin(Mth.sqrt(t) * Mth.PI) * landHard : 0f;
    }

    @Override
    protected void playJumpSound() {
        playSound(SteedRegistry.JUMP.get(), 0.6f, 1.0f);
        if (hellK > 0.5f) playSound(SteedRegistry.FIRE_PUFF.get(), 0.35f, 1.0f);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // ---------------------------------------------------------------- nbt

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("HellfireSteed", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // sync the loaded owner
        UUID id = super.getOwnerUUID();
        if (id != null) entityData.set(OWNER, Optional.of(id));
    }

    /** Tints the particle by the rider's palette, falling back to the owner's. */
    private ParticleOptions paletteParticle(ParticleOptions p) {
        Entity who = getFirstPassenger();
        // The rider's palette is used only when it is on; otherwise the owner is used, who may be
        // null if offline.
        if (who == null || !ZarathosPalette.on(who)) who = owner();
        return ZarathosPalette.particle(who, p);
    }
}
