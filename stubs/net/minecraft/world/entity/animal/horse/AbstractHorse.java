// Stand-in for the host's AbstractHorse: only the members this mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractHorse extends Animal implements PlayerRideableJumping, Saddleable, OwnableEntity {
    /** Synced, so the client's copy of a saddled horse is steered by its rider there too. */
    private static final EntityDataAccessor<Boolean> SADDLED = SynchedEntityData.defineId(AbstractHorse.class, EntityDataSerializers.BOOLEAN);
    protected int gallopSoundCounter;
    protected boolean canGallop = true;
    protected boolean isJumping;
    protected float playerJumpPendingScale;
    private boolean tamed;
    private UUID ownerUUID;
    private float standAnim;
    private float mouthAnim;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SADDLED, false);
    }

    /** Its tameness, owner and saddle are saved and loaded (so they go along into another level). */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", isTamed());
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        if (isSaddled()) tag.put("SaddleItem", new ItemStack(Items.SADDLE).save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setTamed(tag.getBoolean("Tame"));
        if (tag.hasUUID("Owner")) setOwnerUUID(tag.getUUID("Owner"));
        entityData.set(SADDLED, tag.contains("SaddleItem"));
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return createMobAttributes().add(Attributes.JUMP_STRENGTH, 0.7).add(Attributes.MAX_HEALTH, 53.0).add(Attributes.MOVEMENT_SPEED, 0.225)
                .add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.SAFE_FALL_DISTANCE, 6.0).add(Attributes.FALL_DAMAGE_MULTIPLIER, 0.5);
    }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID id) { this.ownerUUID = id; }

    @Override
    public boolean isSaddleable() { return isAlive() && !isBaby() && isTamed(); }

    @Override
    public void equipSaddle(ItemStack stack, SoundSource source) { entityData.set(SADDLED, true); }

    @Override
    public boolean isSaddled() { return entityData.get(SADDLED); }

    /** A saddled horse is steered by the player riding it. */
    @Override
    public LivingEntity getControllingPassenger() {
        return isSaddled() && getFirstPassenger() instanceof Player p ? p : super.getControllingPassenger();
    }

    /** Ridden, it takes its rider's strafe at half and its forward input, a quarter when backwards. */
    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        return new Vec3(rider.xxa * 0.5F, 0.0, rider.zza <= 0.0F ? rider.zza * 0.25F : rider.zza);
    }

    /**
     * Ridden, it turns to its rider's yaw; on the side that moves it, on the ground it has landed from its jump and
     * jumps as its rider's charge says, a charge let go in the air being dropped.
     */
    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        setYRot(rider.getYRot());
        yBodyRot = yHeadRot = getYRot();
        if (!isControlledByLocalInstance()) return;
        if (onGround()) {
            setIsJumping(false);
            if (playerJumpPendingScale > 0.0F) executeRidersJump(playerJumpPendingScale, input);
        }
        // Cleared even in the air here; the game keeps the charge until the horse is on the
        // ground.
        playerJumpPendingScale = 0.0F;
    }

    @Override
    protected float getRiddenSpeed(Player rider) { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    /** An adult horse with no rider yet first lets the held item act on it (a saddle); if none does, it is ridden. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isBaby() || isVehicle()) return super.mobInteract(player, hand);
        ItemStack held = player.getItemInHand(hand);
        InteractionResult r = held.isEmpty() ? InteractionResult.PASS : held.getItem().interactLivingEntity(held, player, this, hand);
        if (r == InteractionResult.SUCCESS || r == InteractionResult.CONSUME) return r;
        doPlayerRide(player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public boolean isJumping() { return isJumping; }
    public void setIsJumping(boolean jumping) { this.isJumping = jumping; }

    protected boolean canPerformRearing() { return true; }

    protected void addBehaviourGoals() {
    }
    public void openCustomInventoryScreen(Player player) {
    }

    protected void doPlayerRide(Player player) {
        if (!level().isClientSide()) {
            player.setYRot(getYRot());
            player.setXRot(getXRot());
            player.startRiding(this);
        }
    }

    protected SoundEvent getAngrySound() { return null; }
    protected SoundEvent getEatingSound() { return null; }
    public SoundEvent getSaddleSoundEvent() { return SoundEvents.HORSE_SADDLE; }

    public void makeSound(SoundEvent sound) {
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    protected void playJumpSound() {
    }

    /**
     * The rider's forward input is ignored here; the game also pushes the horse ahead along its
     * facing when the rider moves forward as it jumps.
     */
    protected void executeRidersJump(float scale, Vec3 travel) {
        double jump = getJumpPower(scale);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, jump, v.z);
        setIsJumping(true);
        hasImpulse = true;
    }

    /**
     * Always 0 here, with the partial tick unused; the game blends the rearing animation between
     * ticks.
     */
    public float getStandAnim(float partial) { return standAnim; }
    public float getMouthAnim(float partial) { return mouthAnim; }

    @Override
    public void onPlayerJump(int power) {
        // A negative power is not raised to zero first, as the game does: power -45 gives 0.2
        // here, not 0.4; power 45 gives 0.6 in both. There is no saddle check and no rearing here
        // either.
        playerJumpPendingScale = power >= 90 ? 1.0F : 0.4F + 0.4F * power / 90.0F;
    }

    @Override
    public boolean canJump() { return isSaddled(); }

    /**
     * Does nothing here; the game rears the horse and plays its jump sound.
     */
    @Override
    public void handleStartJump(int power) {
    }

    @Override
    public void handleStopJump() {
    }
}
