package com.melmelix.knowhere.casino.bar;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An invisible point entity a patron rides while sitting on a bar
 *  stool. It takes a single passenger, is never saved, and discards
 *  itself once nobody sits on it. */
public class BarSeatEntity extends Entity {
    /** Where the passenger is put on dismount, if that spot is free. */
    private Vec3 standAt;

    public BarSeatEntity(EntityType<? extends BarSeatEntity> type, Level level) {
        super(type, level);
        // With noPhysics the seat is not pushed out of the stool block it sits inside.
        this.noPhysics = true;
    }

    public static BarSeatEntity at(Level level, Vec3 seat, float yaw, Vec3 standAt) {
        BarSeatEntity s = new BarSeatEntity(BarRegistry.SEAT.get(), level);
        // Pitch is always 0; only the yaw carries the stool's facing.
        s.moveTo(seat.x, seat.y, seat.z, yaw, 0);
        s.standAt = standAt;
        return s;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}

    @Override
    public void tick() {
        super.tick();
        // an empty seat is discarded after its first couple of ticks
        if (!level().isClientSide && getPassengers().isEmpty() && this.tickCount > 2) {
            discard();
        }
    }

    @Override protected boolean canAddPassenger(Entity passenger) {
        // This allows at most one passenger.
        return getPassengers().isEmpty();
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // standAt is null for seats made with the plain constructor rather than at(), and those
        // use the default dismount.
        if (standAt != null) {
            AABB box = passenger.getDimensions(Pose.STANDING)
                    .makeBoundingBox(standAt);
            // standAt is used only if the passenger's standing box fits there; otherwise the
            // default search picks a spot.
            if (level().noCollision(passenger, box)) return standAt;
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override public boolean isPickable() { return false; }

    @Override public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
