// Stand-in for the host's TamableAnimal: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private UUID ownerUUID;
    private boolean orderedToSit;
    private boolean inSittingPose;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Tame", tame);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        // Tame has its own key here; the game sets it from whether an owner was read.
        tame = tag.getBoolean("Tame");
        orderedToSit = tag.getBoolean("Sitting");
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyBonuses) {
        // applyBonuses is ignored; the game applies taming side effects when it is true.
        this.tame = tame;
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID id) {
        this.ownerUUID = id;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && entity.getUUID().equals(ownerUUID);
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean sit) {
        this.orderedToSit = sit;
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        this.inSittingPose = sitting;
    }
}
