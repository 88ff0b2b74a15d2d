/*
 * A persistent pathfinding mob whose behaviour hangs off one synced variant int, decoded by
 * StragglerKinds into a pose and a look. setup writes the variant and applies the matching flags,
 * and loading calls it again; the other overrides read the pose each time. Standing ones panic,
 * stroll, get pushed and murmur; sitting ones are pinned each tick; dead and guard ones lose AI
 * and refuse most damage. Talking to a living one sends a rate-limited chat line on the server.
 */
package com.melmelix.quantum.realm.chronopolis;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Straggler: a persistent mob whose synced variant holds its pose and look
 * (see {@link StragglerKinds}). Standing ones wander and panic, sitting ones stay put,
 * and dead or guard ones have no AI and ignore ordinary damage. Talking to a living one
 * shows one of {@link #LINES} lines.
 */
public class StragglerEntity extends PathfinderMob {
    /**
     * Synced so client copies hold the same pose and look; the default 0 decodes to standing with
     * look 0.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(StragglerEntity.class, EntityDataSerializers.INT);

    /** How many lines a straggler can say. */
    public static final int LINES = 8;

    /**
     * Tick of the last spoken line, held in memory only. Starting at -1000 lets the first talk
     * pass the gap check: at tickCount 0, 0 - (-1000) = 1000 > 60.
     */
    private int toldAt = -1000;

    public StragglerEntity(EntityType<? extends StragglerEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.16);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
    }

    /** Applies a variant and the AI, invulnerability and silence that go with its pose. */
    public void setup(int variant) {
        entityData.set(VARIANT, variant);
        // Sitting, dead and guard are all still, but only dead and guard lose AI, so aiStep holds
        // a sitting one in place. A standing variant clears all three flags again. Example:
        // variant 0x13 is pose 3, guard, with look 1.
        boolean still = StragglerKinds.pose(variant) != StragglerKinds.STANDING;
        setNoAi(StragglerKinds.lifeless(variant));
        setInvulnerable(StragglerKinds.lifeless(variant));
        setSilent(StragglerKinds.lifeless(variant));
        if (still) getNavigation().stop();
    }

    public int variant() {
        return entityData.get(VARIANT);
    }

    public int pose() {
        return StragglerKinds.pose(variant());
    }

    public int look() {
        return StragglerKinds.look(variant());
    }

    @Override
    protected void registerGoals() {
        // Panic runs ahead of strolling because its priority number is lower. Both goals check the
        // pose each time, so a sitting straggler, which keeps its AI, never starts either.
        goalSelector.addGoal(1, new PanicGoal(this, 0.9) {
            @Override
            public boolean canUse() {
                return pose() == StragglerKinds.STANDING && super.canUse();
            }
        });
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.5, 0.004f) {
            @Override
            public boolean canUse() {
                return pose() == StragglerKinds.STANDING && super.canUse();
            }
        });
    }

    @Override
    public void aiStep() {
        // Cleared before super.aiStep moves the entity; vertical speed is kept so a sitting
        // straggler still falls.
        if (pose() == StragglerKinds.SITTING) {
            getNavigation().stop();
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
        super.aiStep();
        // Runs after super.aiStep so it overrides the rotations set by the look and body controls.
        if (pose() != StragglerKinds.STANDING) {
            // Non-standing poses keep head and body on the entity's rotation, looking level.
            yHeadRot = getYRot();
            yBodyRot = getYRot();
            setXRot(0.0f);
        } else if (getNavigation().isDone()) {
            // When idle, the head lines up with the body again.
            yHeadRot = yBodyRot;
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (StragglerKinds.lifeless(variant())) return InteractionResult.PASS;
        if (!level().isClientSide && tickCount - toldAt > 60) {
            toldAt = tickCount;
            // The starting line comes from the UUID and moves on by one every 200 ticks of age;
            // floorMod keeps negative sums in range. Example: low bits -3 at tickCount 450 give -3
            // + 2 = -1, and floorMod(-1, 8) = 7.
            int line = Math.floorMod(getUUID().getLeastSignificantBits() + tickCount / 200, LINES);
            player.displayClientMessage(
                    Component.translatable("entity.melmelix.chrono_straggler.name_said",
                            Component.translatable("message.melmelix.chrono.straggler." + line))
                            .withStyle(ChatFormatting.GRAY),
                    false);
            level().playSound(null, getX(), getEyeY(), getZ(), ChronoRegistry.MURMUR.get(),
                    SoundSource.NEUTRAL, 0.8F, 0.85F + random.nextFloat() * 0.2F);
        }
        // Returned even during the cooldown, so the interaction is taken on both sides.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (StragglerKinds.lifeless(variant()) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Lifeless poses only take damage that bypasses invulnerability.
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        // Only standing stragglers can be pushed, and doPush below stops the others from pushing.
        return pose() == StragglerKinds.STANDING;
    }

    @Override
    protected void doPush(Entity entity) {
        if (isPushable()) super.doPush(entity);
    }

    @Override
    public boolean isPickable() {
        return !StragglerKinds.lifeless(variant()) || super.isPickable();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // One in four ambient attempts murmurs, and only while standing; null plays nothing.
        return pose() == StragglerKinds.STANDING && random.nextInt(4) == 0
                ? ChronoRegistry.MURMUR.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 400;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", variant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Runs after super has read the base flags, so setup overrides them from the variant; a
        // missing key reads as 0, which is standing.
        setup(tag.getInt("Variant"));
    }
}
