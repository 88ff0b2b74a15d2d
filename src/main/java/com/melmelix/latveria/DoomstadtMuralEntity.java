package com.melmelix.latveria;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fixed, non-interactive entity marking the mural panel on the landing wall. It has no
 * physics, cannot be hurt and keeps no saved state.
 */
public class DoomstadtMuralEntity extends Entity {

    /**
     * No physics or gravity, and invulnerable, so the entity stays where it is spawned.
     */
    public DoomstadtMuralEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** World position of the mural: its face, centre line and bottom edge. */
    public static Vec3 spot() {
        // Face position on the wall, mapped through the layout rotation; y is the bottom edge.
        double[] w = DoomstadtLayout.worldPoint(DoomstadtLayout.MURAL_FACE_X, DoomstadtLayout.MURAL_Z);
        return new Vec3(w[0], DoomstadtLayout.ANCHOR_Y + DoomstadtLayout.MURAL_Y0, w[1]);
    }

    /** World box covering the mural panel, a thin slab around its face. */
    public static AABB panel() {
        double x = DoomstadtLayout.MURAL_FACE_X;
        double z0 = DoomstadtLayout.MURAL_Z - DoomstadtLayout.MURAL_W / 2.0;
        double z1 = DoomstadtLayout.MURAL_Z + DoomstadtLayout.MURAL_W / 2.0;
        // The slab is 0.2 deep around the face. Corners are re-sorted after rotation because
        // worldPoint can swap or flip the axes.
        double[] a = DoomstadtLayout.worldPoint(x - 0.1, z0);
        double[] b = DoomstadtLayout.worldPoint(x + 0.1, z1);
        double y0 = DoomstadtLayout.ANCHOR_Y + DoomstadtLayout.MURAL_Y0;
        return new AABB(Math.min(a[0], b[0]), y0, Math.min(a[1], b[1]),
                Math.max(a[0], b[0]), y0 + DoomstadtLayout.MURAL_H, Math.max(a[1], b[1]));
    }

    /**
     * No synced fields, and nothing is read or written to save data; the position comes from the
     * layout.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override public boolean isPickable() { return false; }
    /** Immovable by physics: nothing pushes, nothing collides. */
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return false; }

    /** Never moves. */
    @Override
    public void tick() {
        // Clears any velocity every tick, so the entity never drifts.
        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered only within 192 blocks; the argument is already squared.
        return distance < 192.0 * 192.0;
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Culling uses the whole panel rather than the entity's own box, so the mural is not
        // culled while any part of it is in view.
        return panel();
    }

}
