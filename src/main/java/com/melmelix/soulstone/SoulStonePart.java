package com.melmelix.soulstone;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One hittable segment of the Worm.
 *
 * Damage to a part is passed to {@link SoulStoneEntity#hurtFromPart}. Parts are positioned by
 * {@link #place}, have no physics and are never saved.
 */
public class SoulStonePart extends PartEntity<SoulStoneEntity> {
    public final int index;

    private EntityDimensions size;

    /**
     * The part is a cube of width by width; refreshDimensions applies that size at once.
     */
    public SoulStonePart(SoulStoneEntity parent, int index, float width) {
        super(parent);
        this.index = index;
        this.size = EntityDimensions.scalable(width, width);
        this.refreshDimensions();
        this.noPhysics = true;
    }

    /** Move so the part is centred on {@code centre}, with no interpolation from the old position. */
    void place(net.minecraft.world.phys.Vec3 centre) {
        // Entity position is the bottom centre, so half the height is taken off y to centre the
        // box on centre.
        this.setPos(centre.x, centre.y - this.size.height() * 0.5, centre.z);
        // Setting the old positions to the new one stops the renderer interpolating a sweep from
        // the old place.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.xOld = this.getX();
        this.yOld = this.getY();
        this.zOld = this.getZ();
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
    public EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
        // size is null while the super constructor runs, which may call getDimensions before the
        // field is set.
        return this.size == null ? super.getDimensions(pose) : this.size;
    }

    @Override
    public boolean isPickable() {
        // Only hittable while the parent allows it.
        return this.getParent().partsSolid();
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Invulnerability is checked against the part, before the damage reaches the parent.
        if (this.isInvulnerableTo(source)) {
            return false;
        }
        return this.getParent().hurtFromPart(this, source, amount);
    }

    @Override
    public boolean is(net.minecraft.world.entity.Entity entity) {
        // The part counts as its parent, so a hit on any part is treated as a hit on the Worm
        // itself.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are rebuilt with the parent and never written to disk.
        return false;
    }
}
