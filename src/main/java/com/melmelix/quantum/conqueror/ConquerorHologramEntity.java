/*
 * Keeps a motionless Conqueror display in the world whose height, facing and gesture live in
 * synced entity data, so the server's values reach clients. Every setter normalises its input
 * (height clamped, yaw wrapped, gesture reduced to two values), and both spawning and loading from
 * saved data go through those setters, so stored values stay in range. The display's height also
 * sets its culling box and render distance. The static helpers spawn a display or remove every
 * display in an area.
 */
package com.melmelix.quantum.conqueror;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A standing Conqueror display with a synced height, facing and gesture.
 * <p>
 * Non-interactive (no pick, push, attack or physics), invulnerable and ignores
 * pistons; its culling box and render distance grow with its height.
 */
public class ConquerorHologramEntity extends Entity {

    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_ADDRESS = 1;

    public static final float MIN_HEIGHT = 2.0f;
    public static final float MAX_HEIGHT = 96.0f;
    public static final float DEFAULT_HEIGHT = 24.0f;

    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(ConquerorHologramEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(ConquerorHologramEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> GESTURE =
            SynchedEntityData.defineId(ConquerorHologramEntity.class, EntityDataSerializers.BYTE);

    public ConquerorHologramEntity(EntityType<? extends ConquerorHologramEntity> type, Level level) {
        super(type, level);
        // Gravity and physics are off so the display stays where it is placed, and invulnerability
        // backs up the hurt override below.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Spawns a display at {@code feet} facing {@code yawDeg} at {@code heightBlocks}, or null if it could not be created or added. */
    public static ConquerorHologramEntity place(ServerLevel level, Vec3 feet,
                                                float yawDeg, float heightBlocks) {
        // create returns null when the type cannot be made in this level, so callers must handle a
        // null result.
        ConquerorHologramEntity h = ConquerorRegistry.CONQUEROR_HOLOGRAM.get().create(level);
        if (h == null) return null;
        // Position, facing and height are all set before addFreshEntity, so the entity joins the
        // level already configured; if adding fails, null is returned and the entity is never
        // tracked.
        h.moveTo(feet.x, feet.y, feet.z, yawDeg, 0f);
        h.setFacing(yawDeg);
        h.setHeightBlocks(heightBlocks);
        return level.addFreshEntity(h) ? h : null;
    }

    /** Discards every hologram inside {@code box}. */
    public static void clear(ServerLevel level, AABB box) {
        // Only entities of this class whose boxes meet the given box are found, so other entities
        // in the area are left alone.
        for (ConquerorHologramEntity h : level.getEntitiesOfClass(ConquerorHologramEntity.class, box)) {
            h.discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEIGHT, DEFAULT_HEIGHT);
        builder.define(YAW, 0f);
        // New displays start with the address gesture, not none, unless saved data or setGesture
        // changes it.
        builder.define(GESTURE, (byte) GESTURE_ADDRESS);
    }

    public float heightBlocks() {
        return this.entityData.get(HEIGHT);
    }

    public void setHeightBlocks(float h) {
        // Out-of-range heights are clamped rather than rejected, so 120 is stored as 96 and 0.5 as
        // 2.
        this.entityData.set(HEIGHT, Mth.clamp(h, MIN_HEIGHT, MAX_HEIGHT));
    }

    public float facing() {
        return this.entityData.get(YAW);
    }

    /** Also keeps the entity's own yaw in sync. */
    public void setFacing(float yawDeg) {
        // The synced yaw is wrapped into the -180 to 180 range, e.g. 270 becomes -90, while
        // setYRot gets the unwrapped value.
        this.entityData.set(YAW, Mth.wrapDegrees(yawDeg));
        this.setYRot(yawDeg);
    }

    public int gesture() {
        return this.entityData.get(GESTURE);
    }

    public void setGesture(int g) {
        // Any value other than the address gesture becomes none, e.g. 5 is stored as 0.
        this.entityData.set(GESTURE, (byte) (g == GESTURE_ADDRESS ? GESTURE_ADDRESS : GESTURE_NONE));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key keeps the default from defineSynchedData, and loaded values pass through
        // the setters, so out-of-range saved data is clamped, wrapped or reduced.
        if (tag.contains("HoloHeight")) setHeightBlocks(tag.getFloat("HoloHeight"));
        if (tag.contains("HoloYaw")) setFacing(tag.getFloat("HoloYaw"));
        if (tag.contains("HoloGesture")) setGesture(tag.getByte("HoloGesture"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // These keys must match the ones readAdditionalSaveData looks up.
        tag.putFloat("HoloHeight", heightBlocks());
        tag.putFloat("HoloYaw", facing());
        tag.putByte("HoloGesture", (byte) gesture());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    /** Culling box scales with height so tall holograms aren't frustum-dropped early. */
    @Override
    public AABB getBoundingBoxForCulling() {
        float h = heightBlocks();
        // With the default height of 24 the radius is 10.8 blocks and the box runs from half a
        // block below the feet to 25 blocks above them.
        float r = h * 0.45f;
        return new AABB(getX() - r, getY() - 0.5, getZ() - r,
                getX() + r, getY() + h + 1.0, getZ() + r);
    }

    /** Visible out to 16 blocks per block of height, and at least 96 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Distances are compared squared, so no square root is needed; height 24 gives 384 blocks,
        // while height 2 gives 32, which is raised to the 96-block floor.
        double d = Math.max(96.0, heightBlocks() * 16.0);
        return distSqr < d * d;
    }
}
