package com.melmelix.quantum.realm.islands;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One solid box of a drifting island. The island places each part on its shape's boxes every
 * tick ({@link #place}); a part with a box is solid ground to stand on, one without is idle. Parts
 * have no physics, take no damage and are never saved.
 */
public class DriftIslandPart extends PartEntity<DriftIslandEntity> {

    /** Whether this part currently has a box of the island's shape. */
    private boolean solid;

    public DriftIslandPart(DriftIslandEntity parent) {
        super(parent);
        this.noPhysics = true;
    }

    /** Fits the part to {@code box}; null parks it, empty, on the island's position. */
    void place(AABB box) {
        solid = box != null;
        DriftIslandEntity island = getParent();
        if (box == null) box = new AABB(island.getX(), island.getY(), island.getZ(),
                island.getX(), island.getY(), island.getZ());
        // Position is the bottom centre of the box, and old positions follow so nothing
        // interpolates.
        setPos((box.minX + box.maxX) * 0.5, box.minY, (box.minZ + box.maxZ) * 0.5);
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        setBoundingBox(box);
    }

    /** True while the part stands for one of the island's boxes. */
    public boolean solid() {
        return solid;
    }

    @Override
    public boolean canBeCollidedWith() {
        // Solid parts are ground: entities collide with them and can stand on top.
        return solid;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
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
