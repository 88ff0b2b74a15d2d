package com.melmelix.setpiece;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SetVehicleEntity extends Entity {
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SetVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(SetVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BOARDABLE =
            SynchedEntityData.defineId(SetVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    /** What right-clicking a given set piece does. */
    public interface Use {
        InteractionResult use(ServerPlayer player, SetVehicleEntity vehicle);
    }

    /** use key -> behaviour. */
    private static final Map<String, Use> USES = new ConcurrentHashMap<>();

    /** Registers the interaction for a use key. */
    public static void onUse(String key, Use use) {
        USES.put(key, use);
    }

    public SetVehicleEntity(EntityType<? extends SetVehicleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; // glide()/place() own the motion
    }

    /** Server spawn convenience. {@code yaw} follows MC rules (0 = south). */
    public static SetVehicleEntity spawn(ServerLevel level, SetVehicleKind kind, Vec3 at, float yaw,
                                          String useKey) {
        // create() sets kind and size before the entity is added, so the first spawn packet
        // already carries the right dimensions.
        SetVehicleEntity e = create(level, kind, at, yaw, useKey);
        level.addFreshEntity(e);
        return e;
    }

    /** Builds a set vehicle without adding it to the level. */
    public static SetVehicleEntity create(ServerLevel level, SetVehicleKind kind, Vec3 at, float yaw,
                                           String useKey) {
        SetVehicleEntity e = new SetVehicleEntity(SetPieceRegistry.SET_VEHICLE.get(), level);
        // The kind is synced by ordinal, so reordering SetVehicleKind changes which kind saved and
        // synced entities resolve to.
        e.entityData.set(SetVehicleEntity.KIND, kind.ordinal());
        e.useKey = useKey == null ? "" : useKey;
        e.refreshDimensions();
        e.moveTo(at.x, at.y, at.z, yaw, 0F);
        e.setYHeadRot(yaw);
        return e;
    }

    // ------------------------------------------------------------------
    // Synced state: the kind (by ordinal), a free state number and whether
    // passengers may board. All three are saved to NBT as well.
    // ------------------------------------------------------------------

    private String useKey = "";

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(STATE, 0);
        builder.define(BOARDABLE, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (KIND.equals(key)) {
            // Without this the client keeps the default 2x2 hitbox after the kind arrives.
            refreshDimensions(); // bbWidth/bbHeight are NOT auto-synced; resize must be explicit
        }
    }

    public SetVehicleKind kind() {
        SetVehicleKind[] all = SetVehicleKind.values();
        int k = this.entityData.get(KIND);
        // Out-of-range ordinals, e.g. from older saves or a shrunk enum, fall back to HUB_JET
        // rather than throwing.
        return k >= 0 && k < all.length ? all[k] : SetVehicleKind.HUB_JET;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        if (this.entityData == null) return super.getDimensions(pose); // called from AABB init before SynchedEntityData exists
        SetVehicleKind k = kind();
        return EntityDimensions.fixed(k.width, k.height);
    }

    public int state() {
        return this.entityData.get(STATE);
    }

    public void setState(int state) {
        this.entityData.set(STATE, state);
    }

    public boolean boardable() {
        return this.entityData.get(BOARDABLE);
    }

    public void setBoardable(boolean on) {
        this.entityData.set(BOARDABLE, on);
    }

    public String useKey() {
        return useKey;
    }

    /** Snaps to an exact pose, cancelling any glide. */
    public void place(Vec3 at, float yaw, float pitch) {
        this.glideTo = null;
        this.moveTo(at.x, at.y, at.z, yaw, pitch);
        this.setYHeadRot(yaw);
    }

    // ------------------------------------------------------------------
    // Glide engine. Runs on the server only; vanilla entity tracking
    // broadcasts the moves and clients ease between them (see lerpTo
    // below). Speed is blocks/tick, eased down to 12% near both ends.
    // ------------------------------------------------------------------

    private Vec3 glideFrom;
    private Vec3 glideTo;
    private double glideSpeed;
    private double glideTotal;

    public boolean gliding() {
        return glideTo != null;
    }

    // Client render interpolation: instead of vanilla's step handling,
    // ease toward each latest tracked target over 3 client ticks.
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        // Ignores the vanilla step count: every tracked update restarts a fixed 3-tick ease from
        // the current position.
        this.lerpSteps = 3;
    }

    /** Starts an eased glide to {@code to} at {@code speed} blocks/tick. */
    public void glide(Vec3 to, double speed) {
        this.glideFrom = position();
        this.glideTo = to;
        // The floor of 0.01 blocks/tick keeps a zero or negative speed from stalling the glide
        // forever.
        this.glideSpeed = Math.max(0.01, speed);
        this.glideTotal = glideFrom.distanceTo(to);
    }

    @Override
    public void tick() {
        super.tick();
        // Client side: ease toward the latest tracked update.
        if (level().isClientSide && lerpSteps > 0) {
            // Closes 1/3, then 1/2, then all of the remaining gap, so the target is reached
            // exactly after 3 ticks.
            double f = 1.0 / lerpSteps;
            setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
            setYRot(getYRot() + Mth.wrapDegrees(lerpYRot - getYRot()) * (float) f);
            setXRot(getXRot() + (lerpXRot - getXRot()) * (float) f);
            setYHeadRot(getYRot());
            lerpSteps--;
        }
        if (glideTo == null || level().isClientSide) return;
        Vec3 d = glideTo.subtract(position());
        double left = d.length();
        double done = glideTotal - left;
        // Ease length is a quarter of the trip, at most 30 ticks' worth of travel and at least 1
        // block; e.g. 20 blocks at 0.5/tick gives a 5-block ramp.
        double ramp = Math.max(1.0, Math.min(glideTotal * 0.25, glideSpeed * 30.0));
        // Speed factor is 0.12 at either end and 1.0 once a ramp length from both ends; e.g. 2.5
        // blocks into a 5-block ramp gives 0.56.
        double f = 0.12 + 0.88 * Mth.clamp(Math.min(done, left) / ramp, 0.0, 1.0);
        double step = Math.max(0.015, glideSpeed * f); // blocks per tick
        // Snaps onto the target instead of stepping past it, which also ends the glide.
        if (left <= step || left < 0.001) {
            setPos(glideTo.x, glideTo.y, glideTo.z);
            this.glideTo = null;
            this.glideFrom = null;
            return;
        }
        Vec3 s = d.scale(step / left);
        setPos(getX() + s.x, getY() + s.y, getZ() + s.z);
    }

    // ------------------------------------------------------------------
    // Seats: attachment points turn with the body's yaw, so crew and
    // drivers stay on the model as it turns and glides.
    // ------------------------------------------------------------------

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        double[][] seats = kind().seats;
        int i = getPassengers().indexOf(passenger);
        if (seats.length == 0 || i < 0) {
            return super.getPassengerAttachmentPoint(passenger, dimensions, partialTick);
        }
        // Extra passengers beyond the seat list share the last seat.
        double[] s = seats[Math.min(i, seats.length - 1)];
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // Minecraft yaw 0 faces +Z (south), so forward is (-sin, cos) and right is (-cos, -sin).
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);   // body forward
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);  // body right
        return new Vec3(rx * s[0] + fx * s[2], s[1], rz * s[0] + fz * s[2]);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Kinds with no seats never accept passengers, even while boardable.
        return boardable() && getPassengers().size() < kind().seats.length;
    }

    // ------------------------------------------------------------------
    // Interaction and protection.
    // ------------------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // An empty or unregistered use key leaves the click consumed but otherwise does
            // nothing.
            Use u = USES.get(useKey);
            if (u != null) {
                return u.use(sp, this);
            }
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return kind().solid() && !isRemoved();
    }

    // Set pieces can't be damaged.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    // Render distance grows with the kind's reach.
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Render radius is 96 blocks plus four per block of reach; e.g. BOMBER gives 96 + 192 =
        // 288.
        double d = 96.0 + kind().reach() * 4.0;
        return distance < d * d;
    }

    // -------------------------------------------------------------
    // NBT. The kind is stored by ordinal.
    // -------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as 0, so an untagged entity becomes HUB_JET, not boardable, with an
        // empty use key.
        this.entityData.set(KIND, tag.getInt("kind"));
        this.entityData.set(STATE, tag.getInt("state"));
        this.entityData.set(BOARDABLE, tag.getBoolean("boardable"));
        this.useKey = tag.getString("use");
        // Size depends on the loaded kind; without this a loaded entity keeps the hitbox it was
        // built with.
        this.refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("kind", this.entityData.get(KIND));
        tag.putInt("state", state());
        tag.putBoolean("boardable", boardable());
        tag.putString("use", useKey);
    }
}
