package com.melmelix.ironman.raid.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** One hitbox piece of the jet; damage is passed on to the jet itself. */
public class FighterJetPart extends PartEntity<FighterJet> {

    final double ahead, right, up;
    private final EntityDimensions size;

    /**
     * Offsets are in blocks along the jet's forward, right and up axes, measured from the middle
     * of the jet's box.
     */
    FighterJetPart(FighterJet parent, double ahead, double right, double up, float w, float h) {
        super(parent);
        this.ahead = ahead; this.right = right; this.up = up;
        this.size = EntityDimensions.scalable(w, h);
        // size has to be set before this call, because getDimensions reads it.
        refreshDimensions();
        this.noPhysics = true;
    }

    /** Entity position is the feet, so place them half the height below the centre. Old positions are reset too,
     * so the box does not interpolate. */
    void place(Vec3 centre) {
        setPos(centre.x, centre.y - size.height() * 0.5, centre.z);
        // Setting the old positions equal to the new one stops the box from interpolating or
        // moving between frames.
        this.xo = getX(); this.yo = getY(); this.zo = getZ();
        this.xOld = getX(); this.yOld = getY(); this.zOld = getZ();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override public boolean isPickable() { return getParent().isAlive(); }
    /**
     * The part takes no damage itself; all damage goes to the jet, so a hit on any part counts
     * against the jet's one health pool.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source) && getParent().hurt(source, amount); }
    @Override public boolean is(Entity entity) { return this == entity || getParent() == entity; }
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * The null check covers the base constructor asking for dimensions before size is assigned.
     */
    @Override public EntityDimensions getDimensions(Pose pose) { return size == null ? super.getDimensions(pose) : size; }
}
