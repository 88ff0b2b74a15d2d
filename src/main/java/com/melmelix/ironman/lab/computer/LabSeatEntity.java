package com.melmelix.ironman.lab.computer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Invisible anchor the player mounts while seated at the console.
 */
public class LabSeatEntity extends Entity {

    /** The console this seat belongs to; an unformed console discards the seat. */
    private BlockPos tower;

    public LabSeatEntity(EntityType<? extends LabSeatEntity> type, Level level) {
        super(type, level);
        // With no physics the seat stays put wherever create put it.
        this.noPhysics = true;
    }

    /** Spawn a seat anchored at {@code tower}, conformed to the desk's facing. */
    static LabSeatEntity create(ServerLevel level, BlockPos tower, BlockState towerState) {
        LabSeatEntity seat = new LabSeatEntity(LabComputerRegistry.SEAT.get(), level);
        seat.tower = tower.immutable();
        Vec3 at = LabComputers.seatPosition(level, tower, towerState);
        Direction facing = towerState.getValue(LabComputerBlock.FACING).getOpposite(); // toward player
        // The seat's yaw faces opposite the desk so the rider looks toward the screen.
        seat.moveTo(at.x, at.y, at.z, facing.toYRot(), 0f);
        return seat;
    }

    public BlockPos tower() {
        return tower;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Empty seat ⇒ gone. Console gone/unformed or a block put on the chair
        // spot ⇒ eject any rider & gone.
        if (getPassengers().isEmpty()) {
            discard();
            return;
        }
        BlockState s = tower == null ? null : serverLevel.getBlockState(tower);
        // The seat lasts only while the tower is still a formed LabComputerBlock with its chair
        // spot clear; a null tower counts as broken.
        boolean whole = (s != null && s.getBlock() instanceof LabComputerBlock
                && s.getValue(LabComputerBlock.FORMED)
                && LabComputers.chairSpotClear(serverLevel, tower, s));
        if (!whole) { ejectPassengers(); discard(); }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One rider at most.
        return getPassengers().isEmpty();
    }

    /** Dismount at the chair spot when it's free. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        if (tower != null && level() instanceof ServerLevel sl) {
            BlockState s = sl.getBlockState(tower);
            if (s.getBlock() instanceof LabComputerBlock) {
                BlockPos spot = LabComputers.chairSpot(sl, tower, s);
                Vec3 feet = Vec3.atBottomCenterOf(spot);
                AABB box = passenger.getDimensions(Pose.STANDING).makeBoundingBox(feet);
                // The chair spot is used only when a standing-sized box fits there; otherwise the
                // default dismount placement applies.
                if (sl.noCollision(passenger, box)) return feet;
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // never persists across restarts
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
