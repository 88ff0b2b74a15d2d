// Stand-in for the host's Projectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public class Projectile extends Entity implements TraceableEntity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Override
    public Entity getOwner() {
        // Only the entity passed to setOwner comes back; the game also finds the owner by its
        // saved UUID, so here a reloaded projectile has none.
        return cachedOwner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(dir);
        double h = dir.horizontalDistance();
        setYRot((float) (Math.atan2(dir.x, dir.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(dir.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        float f = -(float) Math.sin(yRot * Math.PI / 180.0) * (float) Math.cos(xRot * Math.PI / 180.0);
        float g = -(float) Math.sin((xRot + zOffset) * Math.PI / 180.0);
        float h = (float) Math.cos(yRot * Math.PI / 180.0) * (float) Math.cos(xRot * Math.PI / 180.0);
        shoot(f, g, h, velocity, inaccuracy);
        setDeltaMovement(getDeltaMovement().add(shooter.getKnownMovement().x, shooter.onGround() ? 0.0 : shooter.getKnownMovement().y,
                shooter.getKnownMovement().z));
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target);
    }

    protected void onHit(HitResult result) {
        // Unlike the game, a block hit sends no landing game event.
        if (result instanceof EntityHitResult e) onHitEntity(e);
        else if (result instanceof BlockHitResult b) onHitBlock(b);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    /** Moves by the current motion and reports what the step ran into: an entity first, then a block. */
    protected void stepAndHit() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = null;
        if (level() != null) {
            BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (block != null && block.getType() != HitResult.Type.MISS) to = block.getLocation();
            EntityHitResult entity = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                    getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
            hit = entity != null ? entity : block != null && block.getType() != HitResult.Type.MISS ? block : null;
        }
        Entity owner = getOwner();
        // The owner counts as left once its inflated box stops overlapping this one; the game
        // instead looks for any entity along the motion that shares the owner's root vehicle.
        if (!leftOwner && (owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox()))) leftOwner = true;
        if (hit != null && !level().isClientSide() && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit);
        if (!isRemoved()) move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (leftOwner) tag.putBoolean("LeftOwner", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        leftOwner = tag.getBoolean("LeftOwner");
    }
}
