package com.melmelix.mischief.chitauri;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One hit box of a Chitauri Leviathan. Picking and damage are forwarded to the parent; the part
 * is never saved.
 */
public class LeviathanPart extends PartEntity<LeviathanEntity> {

    public final int index;
    /** The part's own cube size, independent of the parent's dimensions. */
    private final EntityDimensions size;

    public LeviathanPart(LeviathanEntity parent, int index, float radius) {
        super(parent);
        this.index = index;
        this.size = EntityDimensions.scalable(radius, radius);
        // Refreshing here applies the cube size, since the constructor-time lookup fell back to
        // the parent default.
        refreshDimensions();
        // The part does not collide with blocks.
        this.noPhysics = true;
    }

    /** Moves the part so its box is centred on {@code centre}, without interpolation. */
    void place(Vec3 centre) {
        // Entity position is the bottom of the box, so half the height is taken off to centre it.
        setPos(centre.x, centre.y - size.height() * 0.5, centre.z);
        xo = getX(); yo = getY(); zo = getZ();
        // Both previous-position fields are set so renderers see no motion between ticks.
        xOld = getX(); yOld = getY(); zOld = getZ();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    protected void addAdditionalSaveData(CompoundTag tag) {}

    public boolean isPickable() { return getParent().solid(); }

    public boolean hurt(DamageSource source, float amount) {
        // Damage is only taken if the parent accepts it; the part itself has no health.
        return !isInvulnerableTo(source) && getParent().hurtFromPart(this, source, amount);
    }

    /**
     * Treating the parent as equal lets identity checks match either the part or its owner.
     */
    public boolean is(Entity entity) { return this == entity || getParent() == entity; }

    public boolean shouldBeSaved() { return false; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Called from super's constructor, before `size` is assigned.
        return size == null ? super.getDimensions(pose) : size;
    }
}
