/*
 * A guard mob that picks as its target the nearest player the outpost has marked hostile, provided
 * that player is within 40 blocks of the agent and, when a post is set, within LEASH of that post.
 * Each server AI tick either drifts it back around its post or moves and shoots at the target.
 * Hits from players extend their hostility through ShieldOutpost, which feeds the next target
 * search. The post is saved with the entity, and the synced aiming flag lets clients see combat
 * state.
 */
package com.melmelix.shield;

import com.melmelix.hydra.BulletEntity;
import com.melmelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A Shield agent guarding the outpost.
 *
 * <p>Hostile to players the outpost has marked hostile. It stands its post, aims at
 * the nearest such player, keeps its distance and shoots on a beat. Targets farther
 * than {@link #LEASH} from the post are ignored.
 */
public class ShieldAgentEntity extends PathfinderMob {

    /**
     * Synced to clients so aiming() also works client-side; it is true only while a target is
     * being engaged.
     */
    private static final EntityDataAccessor<Boolean> AIMING =
            SynchedEntityData.defineId(ShieldAgentEntity.class, EntityDataSerializers.BOOLEAN);

    /** Targets farther than this from the post, in blocks, are ignored. */
    private static final double LEASH = 30.0;

    /**
     * Null until setPost or a saved "Post" tag; with no post, both the leash check and the idle
     * return-home movement are skipped.
     */
    private BlockPos post;
    /**
     * Tick count at or after which the next shot may fire, so the first shot comes no earlier than
     * tick 30.
     */
    private int nextShot = 30;

    public ShieldAgentEntity(EntityType<? extends ShieldAgentEntity> type, Level level) {
        super(type, level);
        // The rifle never drops.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.SHIELD_RIFLE.get()));
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        // Together with removeWhenFarAway returning false, this keeps the agent from despawning.
        setPersistenceRequired();
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AIMING, false);
    }

    /** True while a target is being aimed at. */
    public boolean aiming() {
        return this.entityData.get(AIMING);
    }

    /** The post this agent stands. */
    public void setPost(final BlockPos at) {
        // The immutable copy keeps later changes to a mutable position passed in from moving the
        // post.
        this.post = at.immutable();
    }

    /** The nearest hostile, alive, non-creative player within 40 blocks, if any. */
    private Player threat() {
        if (this.level().getDifficulty() == Difficulty.PEACEFUL) return null;
        Player best = null;
        // The limit is squared and the comparison strict, so players at exactly 40 blocks are
        // skipped; each closer match narrows the limit further.
        double bd = 40.0 * 40.0;
        for (var p : this.level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && p instanceof ServerPlayer sp && ShieldOutpost.hostile(sp)) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        var target = threat();
        var home = this.post == null ? null : Vec3.atBottomCenterOf(this.post);

        var eff = target;
        // The leash is measured from the target to the post, not from the agent; 30 blocks squared
        // is 900.
        if (eff != null && home != null && eff.position().distanceToSqr(home) > LEASH * LEASH) {
            eff = null;
        }

        if (eff == null) {
            setTarget(null);
            this.entityData.set(AIMING, false);
            // Idle movement is reconsidered only once every 20 ticks.
            if (home != null && this.tickCount % 20 == 0) {
                double d = position().distanceToSqr(home);
                // d is a squared distance, so 6.0 means roughly 2.45 blocks from the post.
                if (d > 6.0) {
                    getNavigation().moveTo(home.x, home.y, home.z, 1.0);
                } else if (this.random.nextInt(12) == 0) {
                    // Each offset from nextInt(7) minus 3 lies in -3..3, giving a slow wander
                    // within a 7x7 square, picked on about 1 in 12 checks.
                    getNavigation().moveTo(home.x + this.random.nextInt(7) - 3.0, home.y,
                            home.z + this.random.nextInt(7) - 3.0, 0.6);
                }
            }
            return;
        }

        setTarget(eff);
        getLookControl().setLookAt(eff, 30.0f, 30.0f);
        this.entityData.set(AIMING, true);
        // Unlike the squared distances above, d here is in blocks.
        double d = distanceTo(eff);
        boolean sees = hasLineOfSight(eff);

        // Close in when far or out of sight, back off when too close, otherwise strafe or hold.
        if (this.tickCount % 15 == 0) {
            if (d > 14.0 || !sees) {
                getNavigation().moveTo(eff, 1.1);
            } else if (d < 5.0) {
                // Heads 5 blocks straight away from the target on the horizontal plane, keeping
                // the current Y.
                var away = position().subtract(eff.position()).normalize().scale(5.0);
                getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 1.1);
            } else if (this.random.nextInt(3) == 0) {
                var angle = this.random.nextDouble() * Math.PI * 2.0;
                getNavigation().moveTo(getX() + Math.cos(angle) * 3.0, getY(),
                        getZ() + Math.sin(angle) * 3.0, 0.9);
            } else {
                getNavigation().stop();
            }
        }

        // Fire every 28-45 ticks while the target is visible and in range.
        if (sees && this.tickCount >= this.nextShot && d < 30.0) {
            // 28 plus nextInt(18) gives a gap of 28 to 45 ticks.
            this.nextShot = this.tickCount + 28 + this.random.nextInt(18);
            // The muzzle sits 0.9 blocks ahead of the eyes along the look direction and 0.25 below
            // them; the aim point is 60% up the target's height.
            var muzzle = getEyePosition().add(getLookAngle().scale(0.9)).subtract(0, 0.25, 0);
            BulletEntity.fire(this, muzzle, eff.position().add(0, eff.getBbHeight() * 0.6, 0),
                    0, 2.0f, 2.4, 2.0);
        }
    }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        // Agents never hurt each other.
        if (source.getEntity() instanceof ShieldAgentEntity) return false;
        // Non-creative players who hit an agent stay hostile for at least 1200 ticks, and merging
        // with max means a shorter hit never shortens an existing window.
        if (!this.level().isClientSide && source.getEntity() instanceof ServerPlayer p && !p.isCreative()) {
            ShieldOutpost.provoke(p, 1200);
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean removeWhenFarAway(final double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.post != null) tag.put("Post", NbtUtils.writeBlockPos(this.post));
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // With no "Post" tag the field keeps its value, which is null for a freshly loaded entity.
        NbtUtils.readBlockPos(tag, "Post").ifPresent(p -> this.post = p);
    }
}
