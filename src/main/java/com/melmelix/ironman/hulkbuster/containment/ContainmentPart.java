package com.melmelix.ironman.hulkbuster.containment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A part of Veronica's containment. One per cell, positioned by the parent. Purely
 * positional: all state lives on the parent, and damage is forwarded to it.
 */
public class ContainmentPart extends PartEntity<VeronicaContainmentEntity> {

    /** Cell index — fixed for the part's lifetime. */
    public final int index;

    /** Whether this cell currently has a solid surface. */
    private boolean solid;

    /**
     * No physics, so the part never moves on its own and keeps the position the parent places it
     * at.
     */
    ContainmentPart(VeronicaContainmentEntity parent, int index) {
        super(parent);
        this.index = index;
        this.noPhysics = true;
    }

    /** Which parent box this cell belongs to (see {@link ContainmentShape#sideOf}). */
    public int side() {
        return ContainmentShape.sideOf(index);
    }

    public boolean solid() {
        return solid;
    }

    /** Placement set by the parent: box given = solid surface there, null = removed. */
    void place(AABB box) {
        // A null box marks the cell as removed; it stops colliding, being picked or taking damage.
        if (box == null) {
            this.solid = false;
            // park an empty cell as a zero-size box at the parent's position
            Entity p = getParent();
            setPosRaw(p.getX(), p.getY(), p.getZ());
            // A zero-size box at the parent keeps the bounds valid while the cell is empty.
            setBoundingBox(new AABB(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()));
        } else {
            this.solid = true;
            // position at the bottom center of the box; the bounding box carries the exact extent
            setPosRaw((box.minX + box.maxX) * 0.5, box.minY, (box.minZ + box.maxZ) * 0.5);
            setBoundingBox(box);
        }
        // Previous positions are set equal to the current one so a placement jumps at once instead
        // of being interpolated from the last spot.
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean canBeCollidedWith() {
        // A cell collides only while solid and while its parent is alive.
        return solid && getParent().isAlive();
    }

    @Override
    public boolean isPickable() {
        return solid && getParent().isAlive();
    }

    /** Never pushed; the parent drives position. */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // only solid cells take damage
        return solid && !isInvulnerableTo(source)
                && getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // The part also counts as its parent, so checks against the parent match hits on any cell.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never saved; the parent rebuilds them.
        return false;
    }
}
