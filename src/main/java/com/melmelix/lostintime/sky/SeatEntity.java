/*
 * An invulnerable seat with no physics or gravity that players mount with a main-hand click while
 * it is open to them. Both openness and kind are synced, so clients can outline free, non-hidden
 * seats in OUTLINE colour through the glow and team colour hooks. It holds one rider, keeps the
 * rider's body turned with the seat, sets the riding height by kind and puts riders at standAt on
 * dismount when given. It is never saved.
 */
package com.melmelix.lostintime.sky;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SeatEntity extends Entity {

    /**
     * Gates mounting and targeting; can be switched later with setForPlayers.
     */
    private static final EntityDataAccessor<Boolean> FOR_PLAYERS =
            SynchedEntityData.defineId(SeatEntity.class, EntityDataSerializers.BOOLEAN);

    // seat kind; HIDDEN seats never show the waiting outline.
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SeatEntity.class, EntityDataSerializers.INT);
    /**
     * Kind values; besides the outline they choose the riding height.
     */
    public static final int HIDDEN = 0, PILOT = 1, COPILOT = 2, CREW = 3;

    // outline colour of a free seat that players may take.
    public static final int OUTLINE = 0xFFC24A;

    /**
     * Server-side only and not synced or saved; null falls back to the default dismount spot.
     */
    private Vec3 standAt;

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    public static SeatEntity spawn(ServerLevel level, Vec3 at, float yaw,
            boolean forPlayers, Vec3 standAt) {
        // This overload always makes a HIDDEN seat, which never shows the outline.
        return spawn(level, at, yaw, forPlayers, standAt, HIDDEN);
    }

    public static SeatEntity spawn(ServerLevel level, Vec3 at, float yaw,
            boolean forPlayers, Vec3 standAt, int kind) {
        SeatEntity seat = new SeatEntity(SkyFightRegistry.SEAT.get(), level);
        seat.entityData.set(FOR_PLAYERS, forPlayers);
        seat.entityData.set(KIND, kind);
        seat.standAt = standAt;
        seat.moveTo(at.x, at.y, at.z, yaw, 0f);
        // Unlike constructing it directly, spawn adds the seat to the level at once.
        level.addFreshEntity(seat);
        return seat;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FOR_PLAYERS, false);
        builder.define(KIND, HIDDEN);
    }

    public boolean forPlayers() {
        return entityData.get(FOR_PLAYERS);
    }

    public void setForPlayers(boolean open) {
        entityData.set(FOR_PLAYERS, open);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public boolean waiting() {
        // All four must hold: a visible kind, open to players, no rider and still present.
        return kind() != HIDDEN && forPlayers() && !isVehicle() && !isRemoved();
    }

    @Override
    public boolean isCurrentlyGlowing() {
        // The glow is forced only on the client, so the outline is drawn locally without touching
        // the server's glow flag.
        return (level().isClientSide() && waiting()) || super.isCurrentlyGlowing();
    }

    @Override
    public int getTeamColor() {
        return waiting() ? OUTLINE : super.getTeamColor();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        int k = kind();
        // HIDDEN seats put riders at 0.6, CREW at 0.621875, and PILOT, COPILOT or any other kind
        // at 0.6375.
        double y = k == HIDDEN ? 0.6 : k == CREW ? 0.621875 : 0.6375;
        return new Vec3(0, y, 0);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Off-hand clicks and occupied seats pass. The client answers SUCCESS without checking
        // FOR_PLAYERS and leaves the decision to the server.
        if (hand != InteractionHand.MAIN_HAND || isVehicle()) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        // A player already riding something is not moved to this seat.
        if (forPlayers() && player instanceof ServerPlayer sp && !sp.isPassenger()) {
            sp.startRiding(this);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Limits the seat to a single rider.
        return getPassengers().isEmpty();
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction fn) {
        // The rider sits at the attachment point. The attachment offset above sets the height, and body
        // yaw follows the seat.
        super.positionRider(passenger, fn);
        if (passenger instanceof LivingEntity le) le.setYBodyRot(getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return standAt != null ? standAt : super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public boolean isPickable() {
        // A closed seat cannot be picked, so clicks go past it.
        return forPlayers() && !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
