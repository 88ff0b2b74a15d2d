/*
 * Spawns a fixed semi-truck whose axis-aligned hull is rebuilt from the synced trailer bit and the
 * yaw, and which ignores gravity, pushes and damage. spawn sets the paint, flags and pose before
 * adding the truck to the level, and row repeats that sideways with cycling paint. The hull is
 * recomputed after setTrailer, whenever a FLAGS update arrives, and once a second in tick. Paint,
 * lights and running are synced, but nothing is written to save data.
 */
package com.melmelix.flashback.hellfire;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A semi-truck as a solid, immovable collision hull.
 * <p>
 * Synced state: paint (0=red 1=blue 2=white 3=black) and flag bits for trailer,
 * lights and running. The trailer bit decides the hull's length and height.
 */
public class SemiTruckEntity extends Entity {
    /** Full length with the trailer. */
    public static final float LENGTH = 17.0f;
    public static final float HEIGHT = 4.1f;
    public static final float WIDTH = 2.7f;
    /** Length without the trailer. */
    public static final float TRACTOR_LENGTH = 7.0f;
    public static final float TRACTOR_HEIGHT = 3.9f;

    public static final int PAINTS = 4;
    public static final int RED = 0, BLUE = 1, WHITE = 2, BLACK = 3;

    private static final EntityDataAccessor<Integer> PAINT =
            SynchedEntityData.defineId(SemiTruckEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(SemiTruckEntity.class, EntityDataSerializers.BYTE);
    /**
     * Each flag is its own bit (1, 2, 4) in the single FLAGS byte.
     */
    private static final int F_TRAILER = 1;
    private static final int F_LIGHTS = 1 << 1;
    private static final int F_RUNNING = 1 << 2;

    public SemiTruckEntity(EntityType<? extends SemiTruckEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity the truck stays exactly where moveTo put it.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.blocksBuilding = true;
    }

    public static SemiTruckEntity spawn(ServerLevel level, Vec3 at, float yawDeg, int paint, boolean trailer) {
        SemiTruckEntity truck = HellfireRegistry.SEMI_TRUCK.get().create(level);
        // The factory can return null; spawn then returns null and row skips that slot.
        if (truck == null) return null;
        // floorMod keeps paint within 0..3 for any input, e.g. -1 gives 3 and 5 gives 1.
        truck.entityData.set(PAINT, Math.floorMod(paint, PAINTS));
        truck.entityData.set(FLAGS, (byte) (trailer ? F_TRAILER : 0));
        truck.moveTo(at.x, at.y, at.z, yawDeg, 0f);
        // Rebuilds the hull from the trailer bit and yaw that were just set.
        truck.setBoundingBox(truck.makeBoundingBox());
        level.addFreshEntity(truck);
        return truck;
    }

    /** A ready-made traffic wall: trucks side by side, stepping across the travel axis. */
    public static List<SemiTruckEntity> row(ServerLevel level, Vec3 first, float yawDeg,
                                            int count, double spacing) {
        List<SemiTruckEntity> out = new ArrayList<>();
        float rad = yawDeg * Mth.DEG_TO_RAD;
        // Unit vector sideways to the truck: yaw 0 gives (-1, 0, 0) and yaw 90 gives (0, 0, -1),
        // so truck i sits spacing * i from first along that line.
        Vec3 across = new Vec3(-Mth.cos(rad), 0, -Mth.sin(rad));
        for (int i = 0; i < count; i++) {
            SemiTruckEntity t = spawn(level, first.add(across.scale(spacing * i)),
                    yawDeg, i % PAINTS, true);
            if (t != null) out.add(t);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Synced state
    // ------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults are also what a reloaded truck gets back, since nothing is saved.
        builder.define(PAINT, RED);
        builder.define(FLAGS, (byte) F_TRAILER);
    }

    public int paint() {
        return this.entityData.get(PAINT);
    }

    public void setPaint(int paint) {
        this.entityData.set(PAINT, Math.floorMod(paint, PAINTS));
    }

    private boolean flag(int bit) {
        return (this.entityData.get(FLAGS) & bit) != 0;
    }

    private void flag(int bit, boolean on) {
        byte f = this.entityData.get(FLAGS);
        // Sets or clears only the given bit, so the other flags are kept.
        this.entityData.set(FLAGS, (byte) (on ? (f | bit) : (f & ~bit)));
    }

    public boolean trailer() {
        return flag(F_TRAILER);
    }

    public void setTrailer(boolean trailer) {
        flag(F_TRAILER, trailer);
        this.setBoundingBox(this.makeBoundingBox());
    }

    public boolean lights() {
        return flag(F_LIGHTS);
    }

    public void setLights(boolean lights) {
        flag(F_LIGHTS, lights);
    }

    public boolean running() {
        return flag(F_RUNNING);
    }

    public void setRunning(boolean running) {
        flag(F_RUNNING, running);
    }

    public float length() {
        return trailer() ? LENGTH : TRACTOR_LENGTH;
    }

    // ------------------------------------------------------------------
    // Collision hull
    // ------------------------------------------------------------------

    @Override
    protected AABB makeBoundingBox() {
        // While entityData is still null, the full trailer hull is assumed.
        boolean trailer = this.entityData == null || trailer();
        double length = trailer ? LENGTH : TRACTOR_LENGTH;
        double halfL = length / 2.0;
        double halfW = WIDTH / 2.0;
        double h = trailer ? HEIGHT : TRACTOR_HEIGHT;
        // Expand along the dominant world axis.
        boolean alongZ = Math.abs(Mth.cos(this.getYRot() * Mth.DEG_TO_RAD)) >= 0.7071f;
        double dx = alongZ ? halfW : halfL;
        double dz = alongZ ? halfL : halfW;
        // Example: a trailer truck at yaw 0 spans x +-1.35, z +-8.5, and height 4.1 up from its
        // feet.
        return new AABB(getX() - dx, getY(), getZ() - dz,
                getX() + dx, getY() + h, getZ() + dz);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On clients the flag change arrives here, so their hull follows the server's trailer
        // setting.
        if (FLAGS.equals(key)) this.setBoundingBox(this.makeBoundingBox());
    }

    @Override
    public void tick() {
        super.tick();
        // Belt and braces: keep the hull in sync cheaply every second.
        if (this.tickCount % 20 == 1) this.setBoundingBox(this.makeBoundingBox());
    }

    // ------------------------------------------------------------------
    // Interaction: solid and dumb
    // ------------------------------------------------------------------

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Both push overloads do nothing, so collisions never move the truck.
     */
    @Override
    public void push(Entity entity) {
        // immovable
    }

    @Override
    public void push(double x, double y, double z) {
        // immovable
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false means no damage source ever affects it.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Draw from far out: up to 256 blocks.
        return distance < 256.0 * 256.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is one block larger on every side than the hull.
        return this.getBoundingBox().inflate(1.0);
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Returning false keeps the truck in its own dimension.
        return false;
    }

    /**
     * With nothing read or written, paint and flags return to red with a trailer after a reload.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Nothing is saved.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
