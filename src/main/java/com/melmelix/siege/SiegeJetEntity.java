package com.melmelix.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Chapter 7's jet. It has no physics of its own: parked it sits where {@link #place} put it,
 * and in flight it is driven along a list of {@link Key}s by {@link #fly}. Landing gear, ramp,
 * thrust and roll are synced; the client eases its shown values toward them for the renderer.
 * Like the props, a jet may be private to one player ({@link #owner}) and gated by a quest
 * {@link #filter}.
 */
public class SiegeJetEntity extends Entity {

    /** Gear down (true) or stowed. */
    private static final EntityDataAccessor<Boolean> GEAR =
            SynchedEntityData.defineId(SiegeJetEntity.class, EntityDataSerializers.BOOLEAN);
    /** Ramp open (true) or shut. */
    private static final EntityDataAccessor<Boolean> RAMP =
            SynchedEntityData.defineId(SiegeJetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> THRUST =
            SynchedEntityData.defineId(SiegeJetEntity.class, EntityDataSerializers.FLOAT);
    /** Bank in degrees, from the flight keys. */
    private static final EntityDataAccessor<Float> ROLL =
            SynchedEntityData.defineId(SiegeJetEntity.class, EntityDataSerializers.FLOAT);
    /** 0 parked, 1 boarded and rolling, 2 flying. */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(SiegeJetEntity.class, EntityDataSerializers.INT);

    /**
     * One point of a flight: reach {@code pos} with the given yaw, pitch and roll (degrees)
     * {@code ticks} ticks after the previous point.
     */
    public record Key(Vec3 pos, float yaw, float pitch, float roll, int ticks) {}

    /** The visibility filter passed to {@link SiegeQuest#sees} ({@code 0}: always shown). */
    public int filter = 0;
    /** The one player this jet is private to ({@code null}: everyone). */
    public UUID owner;

    // Shown on the client, eased toward the synced values: gearK 0 = down, 1 = stowed;
    // rampK 1 = open.
    public float gearK, gearKO, rampK, rampKO, thrustShown, thrustShownO, rollShown, rollShownO;

    /** The flight in progress: the keys left, where the current leg began and how far it is. */
    private List<Key> path;
    private Runnable done;
    private Vec3 legFrom;
    private float yawFrom, pitchFrom, rollFrom;
    private int legT;

    public SiegeJetEntity(EntityType<? extends SiegeJetEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(GEAR, true);
        builder.define(RAMP, false);
        builder.define(THRUST, 0f);
        builder.define(ROLL, 0f);
        builder.define(STATE, 0);
    }

    /** Puts the jet at {@code at}, level, facing {@code yaw}, and drops any flight. */
    public void place(Vec3 at, float yaw) {
        path = null;
        done = null;
        moveTo(at.x, at.y, at.z, yaw, 0f);
        xRotO = 0f;
        yRotO = yaw;
        entityData.set(ROLL, 0f);
    }

    public void gear(boolean down) { entityData.set(GEAR, down); }

    public void ramp(boolean open) { entityData.set(RAMP, open); }

    public void thrust(float k) { entityData.set(THRUST, k); }

    public void state(int s) { entityData.set(STATE, s); }

    public int state() { return entityData.get(STATE); }

    /** Out of the parked state, or following a flight. */
    public boolean flying() {
        return path != null || state() != 0;
    }

    /** Flies along {@code keys} from where it is now; {@code done} (may be null) runs at the end. */
    public void fly(List<Key> keys, Runnable done) {
        this.path = keys.isEmpty() ? null : new ArrayList<>(keys);
        this.done = done;
        startLeg();
        if (path == null && done != null) done.run();
    }

    private void startLeg() {
        legFrom = position();
        yawFrom = getYRot();
        pitchFrom = getXRot();
        rollFrom = entityData.get(ROLL);
        legT = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            gearKO = gearK;
            rampKO = rampK;
            thrustShownO = thrustShown;
            rollShownO = rollShown;
            gearK = approach(gearK, entityData.get(GEAR) ? 0f : 1f, 0.04f);
            rampK = approach(rampK, entityData.get(RAMP) ? 1f : 0f, 0.05f);
            thrustShown += (entityData.get(THRUST) - thrustShown) * 0.15f;
            rollShown += (entityData.get(ROLL) - rollShown) * 0.3f;
            return;
        }
        if (path == null) return;
        Key k = path.getFirst();
        legT++;
        float t = k.ticks() <= 0 ? 1f : Math.min(1f, legT / (float) k.ticks());
        // Eased in and out along each leg.
        float s = t * t * (3f - 2f * t);
        Vec3 at = legFrom.lerp(k.pos(), s);
        float yaw = yawFrom + Mth.wrapDegrees(k.yaw() - yawFrom) * s;
        float pitch = Mth.lerp(s, pitchFrom, k.pitch());
        setPos(at.x, at.y, at.z);
        setYRot(yaw);
        setXRot(pitch);
        entityData.set(ROLL, Mth.lerp(s, rollFrom, k.roll()));
        if (t >= 1f) {
            path.removeFirst();
            if (path.isEmpty()) {
                path = null;
                Runnable d = done;
                done = null;
                if (d != null) d.run();
            } else {
                startLeg();
            }
        }
    }

    private static float approach(float v, float to, float step) {
        return v < to ? Math.min(to, v + step) : Math.max(to, v - step);
    }

    /** Main-hand clicks go to the quest, which boards the player. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            SiegeQuest.interact(sp, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** Only the owner (if any) sees the jet, and only while the quest filter allows it. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        return (this.owner == null || this.owner.equals(player.getUUID()))
                && SiegeQuest.sees(player, this.filter);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The wings and plumes reach well past the box.
        return getBoundingBox().inflate(9.0);
    }

    /** Nothing persisted: the jet is never saved (see SiegeRegistry.JET). */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
