package com.melmelix.quantum.realm.islands;

import com.melmelix.quantum.realm.QuantumIslands;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

/** One drifting island. Synced data is just its grid cell; the position, shape and parts are
 *  recomputed locally from it. Collision is carried by the part boxes. */
public class DriftIslandEntity extends Entity {

    /**
     * Only the grid cell is synced; drift, shape, position and parts are all rebuilt from it on
     * each side.
     */
    private static final EntityDataAccessor<Integer> CELL_X = SynchedEntityData.defineId(DriftIslandEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CELL_Z = SynchedEntityData.defineId(DriftIslandEntity.class, EntityDataSerializers.INT);
    /**
     * Sentinel for an unset cell; while either coordinate holds it, resolve() leaves drift and
     * shape null and the server tick discards the entity.
     */
    private static final int NONE = Integer.MIN_VALUE;
    /** Server part size = the visual minus this; the top is lowered by the full amount, the
     *  sides by half of it on each edge. */
    private static final double SERVER_SLACK = 0.06;

    private final DriftIslandPart[] parts;
    private QuantumIslands.Drift drift;
    private QuantumIslands.Shape shape;
    private final double[] position = new double[3];
    /** Client's eased view of world game time. See {@link #clock(float)}. */
    private double clock = Double.NaN;
    private double clockO;

    public DriftIslandEntity(EntityType<? extends DriftIslandEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        // Fixed at ten parts; shapes with fewer boxes leave the rest placed with a null box, and
        // boxes past ten are never placed.
        this.parts = new DriftIslandPart[10];
        for (int i = 0; i < parts.length; i++) this.parts[i] = new DriftIslandPart(this);
        // Re-running setId now that parts exist gives them ids; during super() the array was still
        // null and setId skipped them.
        this.setId(this.getId());
    }

    static DriftIslandEntity create(Level level, QuantumIslands.Drift d) {
        DriftIslandEntity e = DriftIslands.DRIFT_ISLAND.get().create(level);
        if (e == null) return null;
        e.entityData.set(CELL_X, d.gx);
        e.entityData.set(CELL_Z, d.gz);
        e.resolve();
        QuantumIslands.pos(d, level.getGameTime(), e.position);
        e.moveTo(e.position[0], e.position[1], e.position[2], 0, 0);
        e.placeParts();
        return e;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(CELL_X, NONE).define(CELL_Z, NONE);
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A cell change invalidates the cached drift and shape so the next resolve() recomputes
        // both from the new cell.
        if (CELL_X.equals(key) || CELL_Z.equals(key)) { drift = null; shape = null; }
    }

    public int cellX() { return entityData.get(CELL_X); }
    public int cellZ() { return entityData.get(CELL_Z); }
    public QuantumIslands.Drift drift() { resolve(); return drift; }
    public QuantumIslands.Shape shape() { resolve(); return shape; }

    private void resolve() {
        if (drift != null) return;
        int gx = cellX(), gz = cellZ();
        if (gx == NONE || gz == NONE) return;
        drift = QuantumIslands.driftOf(gx, gz);
        shape = drift == null ? null : DriftIslands.shape(drift);
        // The shape is known now, so the bounding box can take its real size.
        if (shape != null) setBoundingBox(makeBoundingBox());
    }

    /** Fractional world time for the render side. Before the client clock has started it falls
     *  back to the level's game time plus the partial tick; afterwards it interpolates between
     *  the previous and current eased clock values. */
    public double clock(float partial) {
        // NaN marks a clock that tick() has not started yet.
        return Double.isNaN(clock) ? level().getGameTime() + partial
             : clockO + (clock - clockO) * partial;
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }
    @Override public void setId(int id) {
        super.setId(id);
        // Parts take the ids right after the island's, so id 100 gives parts 101 to 110; the null
        // check covers the call made from the superclass constructor.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override public void tick() {
        resolve();
        Level level = level();
        // An unresolvable cell is removed on the server only; the client waits for the server's
        // removal or a later data update.
        if (drift == null || shape == null) { if (!level.isClientSide) discard(); return; }

        double time;
        if (level.isClientSide) {
            long world = level.getGameTime();
            // A gap of over 30 ticks, for example after lag or a time change, snaps the clock
            // instead of easing it back.
            if (Double.isNaN(clock) || Math.abs(world - clock) > 30) {
                clock = world; clockO = world - 1; // first tick or a large gap: snap, don't sweep
            } else {
                clockO = clock;
                // Advance one tick, nudged toward world time by at most a quarter tick per tick.
                double err = world - (clock + 1);
                // With the clock 5 ticks behind, err is 4 and the step is 1 + 0.25 (0.32 clamped),
                // so it catches up by at most a quarter tick per tick and never runs backwards.
                clock += 1 + Math.max(-0.25, Math.min(0.25, err * 0.08));
            }
            time = clock;
        } else {
            time = level.getGameTime();
            // Despawn check every 40 ticks.
            if (this.tickCount % 40 == 13 && !DriftIslands.wanted(this)) { discard(); return; }
        }
        double ox = getX(), oy = getY(), oz = getZ();
        QuantumIslands.pos(drift, time, position);
        double dx = position[0] - ox, dy = position[1] - oy, dz = position[2] - oz;
        // A move of more than two blocks is treated as a jump: riders are not carried along.
        boolean jump = dx * dx + dy * dy + dz * dz > 4.0;
        // Riders are gathered at the old position, before the island moves.
        List<Entity> riders = jump ? List.of() : riders();
        setOldPosAndRot();
        setPos(position[0], position[1], position[2]);
        // Calling it again after setPos makes old and new positions equal, so rendering shows no
        // sweep across the jump.
        if (jump) setOldPosAndRot(); // no interpolation across the jump
        placeParts();
        for (Entity e : riders) {
            if (level.isClientSide) {
                // Only the local player is moved on the client; everyone else follows the server.
                if (e instanceof Player p && p.isLocalPlayer()) e.setPos(e.getX() + dx, e.getY() + dy, e.getZ() + dz);
                continue;
            }
            // Server players are not moved here; only their fall distance and above-ground counter
            // are reset.
            if (e instanceof ServerPlayer sp) { DriftIslands.riding(sp); continue; }
            if (e.getControllingPassenger() instanceof Player) continue; // mounted → its controller moves it
            e.setPos(e.getX() + dx, e.getY() + dy, e.getZ() + dz);
            // Carried entities would otherwise build up fall distance while the island moves.
            e.resetFallDistance();
        }
    }

    /** Grounded riders: entities whose feet are at, or just above, the top of a solid island part
     *  and whose footprint overlaps it. */
    private List<Entity> riders() {
        // Searches a little beyond the hull so entities standing on the top or overhanging an edge
        // are found.
        AABB all = getBoundingBox().inflate(0.5, 1.0, 0.5);
        return level().getEntities(this, all, e -> {
            if (e instanceof DriftIslandPart || e instanceof DriftIslandEntity) return false;
            // Passengers are skipped; their vehicle is carried and takes them along.
            if (e.noPhysics || e.isPassenger() || e.isSpectator() || !e.isAlive()) return false;
            AABB b = e.getBoundingBox();
            for (DriftIslandPart part : parts) {
                if (!part.solid()) continue;
                AABB p = part.getBoundingBox();
                // Feet from 0.30 below to 0.35 above the part top count as standing on it; the
                // bounds on the other axes are strict, so touching edges don't count.
                if (b.minY >= p.maxY - 0.30 && b.minY <= p.maxY + 0.35
                        && b.maxX > p.minX && b.minX < p.maxX && b.maxZ > p.minZ && b.minZ < p.maxZ) {
                    return true;
                }
            }
            return false;
        });
    }

    private void placeParts() {
        double[][] boxes = shape == null ? null : shape.boxes;
        // Server hitboxes are inset from the visuals by SERVER_SLACK; the client uses them as-is.
        double k = level().isClientSide ? 0 : SERVER_SLACK;
        for (int i = 0; i < parts.length; i++) {
            if (boxes != null && i < boxes.length) {
                double[] b = boxes[i];
                parts[i].place(new AABB(
                        getX() + b[0] + k * 0.5, getY() + b[1], getZ() + b[2] + k * 0.5,
                        getX() + b[3] - k * 0.5, getY() + b[4] - k, getZ() + b[5] - k * 0.5));
            } else {
                parts[i].place(null);
            }
        }
    }

    // The hull for culling and range checks, taken from the shape's extents.
    @Override protected AABB makeBoundingBox() {
        QuantumIslands.Shape s = shape;
        // Before the shape resolves this falls back to the 1x1 size given at registration.
        if (s == null) return super.makeBoundingBox();
        return new AABB(getX() + s.ox(0), getY() + s.oy(0), getZ() + s.oz(0),
                getX() + s.ox(s.sx), getY() + s.oy(s.sy), getZ() + s.oz(s.sz));
    }

    // Position is reconstructed locally each tick; there's nothing to interpolate or snap.
    @Override public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {}

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource source) { return true; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean fireImmune() { return true; }
    @Override public boolean displayFireAnimation() { return false; }
    @Override public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }
    @Override public boolean canUsePortal(boolean allowPassengers) { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    /**
     * Islands are never saved; the manager spawns them again from player positions.
     */
    @Override public boolean shouldBeSaved() { return false; }
}
