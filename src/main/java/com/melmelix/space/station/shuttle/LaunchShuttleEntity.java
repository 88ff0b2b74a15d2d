package com.melmelix.space.station.shuttle;

import com.melmelix.client.LowPerf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The launch shuttle: a single-seat hull that is parked on the ground or flown along a scripted
 * path (launch, away, land, dock in, dock out). The server advances the mode clock and positions
 * the hull; clients follow the synced clock locally and spawn the exhaust particles.
 *
 * <p>Each player owns at most one shuttle, tracked in {@link ShuttleHangar}.
 */
public class LaunchShuttleEntity extends Entity {
    /** On the ground. */
    public static final byte PARKED = 0;
    /** Climbing from the ground. */
    public static final byte LAUNCH = 1;
    /** Climbing away with a shorter ignition delay. */
    public static final byte AWAY = 2;
    /** Descending onto the base position. */
    public static final byte LAND = 3;
    /** Docking into the station. */
    public static final byte DOCK_IN = 4;
    /** Departing from the station. */
    public static final byte DOCK_OUT = 5;
    /** Ticks before the climb of {@link #LAUNCH} starts. */
    public static final int IGNITE = 70;
    /** Ticks before the climb of {@link #AWAY} starts. */
    public static final int AWAY_IGNITE = 30;
    /** Length of the {@link #LAND} descent. */
    public static final int LAND_TICKS = 150;
    /** End of the landing run-out past touchdown. */
    public static final int LAND_END = 172;
    /** Length of the {@link #DOCK_IN} approach. */
    public static final int DOCK_IN_TICKS = 150;
    /** Length of the {@link #DOCK_OUT} departure. */
    public static final int DOCK_OUT_TICKS = 120;
    /** Acceleration of the climb. */
    public static final float CLIMB_ACCEL = 0.024F;

    /** How far above its own origin the rider sits. */
    private static final double SEAT = 3.0;

    private static final EntityDataAccessor<Byte> MODE = SynchedEntityData.defineId(LaunchShuttleEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> MODE_T = SynchedEntityData.defineId(LaunchShuttleEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> BASE = SynchedEntityData.defineId(LaunchShuttleEntity.class,
            EntityDataSerializers.VECTOR3);
    /** Approach distance for landing and docking flights (see {@link #begin}). */
    private static final EntityDataAccessor<Float> DROP = SynchedEntityData.defineId(LaunchShuttleEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(LaunchShuttleEntity.class,
            EntityDataSerializers.OPTIONAL_UUID);

    /** Client-side mode clock, advanced (and resynced) in {@link #tick}. */
    private float clock;
    /** Flight origin; when unset, {@link #base()} falls back to the synced {@link #BASE}. */
    private Vec3 base;

    public LaunchShuttleEntity(EntityType<? extends LaunchShuttleEntity> type, Level level) {
        super(type, level);
        // Moves only along its scripted flight path.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, PARKED);
        builder.define(MODE_T, 0);
        builder.define(BASE, new Vector3f());
        builder.define(DROP, 0F);
        builder.define(OWNER, Optional.empty());
    }

    // ── Synced state ────────────────────────────────────────────────────────

    public byte mode() {
        return entityData.get(MODE);
    }

    /** True while in flight. */
    public boolean moving() {
        return mode() != PARKED;
    }

    public int modeTicks() {
        return entityData.get(MODE_T);
    }

    /** Sub-tick mode time: the client's interpolated clock, the server's whole ticks. */
    public float modeTime(float partial) {
        // The server ignores partial because its clock only moves in whole ticks.
        return level().isClientSide ? clock + partial : entityData.get(MODE_T);
    }

    /** Approach distance of the current flight. */
    public float drop() {
        return entityData.get(DROP);
    }

    public UUID owner() {
        return entityData.get(OWNER).orElse(null);
    }

    public void setOwner(UUID owner) {
        entityData.set(OWNER, Optional.ofNullable(owner));
    }

    /** The flight origin — the position offsets are measured from. */
    public Vec3 base() {
        // Clients never call begin or park, so they always read the synced BASE. That copy is
        // stored as floats, so far from the origin it is coarser than the server's doubles.
        if (base == null) {
            Vector3f b = entityData.get(BASE);
            return new Vec3(b.x, b.y, b.z);
        }
        return base;
    }

    // ── Where the ship is, mid-flight ───────────────────────────────────────

    /** Start a flight in {@code newMode} from origin {@code base} with approach distance {@code drop}. */
    public void begin(byte newMode, Vec3 base, float drop) {
        this.base = base;
        entityData.set(BASE, new Vector3f((float) base.x, (float) base.y, (float) base.z));
        entityData.set(DROP, drop);
        entityData.set(MODE, newMode);
        entityData.set(MODE_T, 0);
        // Places the hull at the time-0 point of the new path at once, so the first tick does not
        // jump.
        Vec3 at = base.add(offset(newMode, 0F, drop, getYRot()));
        this.setPos(at.x, at.y, at.z);
        this.setDeltaMovement(Vec3.ZERO);
    }

    /** Park the hull on {@code base}. */
    public void park(Vec3 base) {
        // Unlike begin, this leaves DROP unchanged; it is not read while parked.
        this.base = base;
        entityData.set(BASE, new Vector3f((float) base.x, (float) base.y, (float) base.z));
        entityData.set(MODE, PARKED);
        entityData.set(MODE_T, 0);
        this.setPos(base.x, base.y, base.z);
    }

    /** Horizontal unit vector pointing where the shuttle's nose is (entity yaw → direction; yaw 0 = +Z). */
    public static Vec3 heading(float yawDegrees) {
        double rad = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** The quadratic climb after the ignition delay, a function of mode and clock only — so the
     * server and its clients never disagree about how high the hull is. */
    public static float climb(byte mode, float time) {
        float from = mode == AWAY ? AWAY_IGNITE : IGNITE;
        float t = Math.max(0F, time - from);
        // Half of CLIMB_ACCEL times t squared, measured from ignition. For LAUNCH at time 80 (10
        // ticks after IGNITE) the climb is 0.012 × 100 = 1.2 blocks, and at time 170 it is 120
        // blocks. Before ignition the climb is 0.
        return 0.012F * t * t;
    }

    /** Offset of the hull's origin from {@link #base()} at {@code time} ticks into {@code mode},
     * for an approach distance of {@code drop} and heading {@code yaw}. */
    public static Vec3 offset(byte mode, float time, float drop, float yaw) {
        switch (mode) {
            case LAUNCH, AWAY -> {
                return new Vec3(0, climb(mode, time), 0);
            }
            case LAND -> {
                // Ease-out descent: fast down, soft into the floor.
                float u = 1F - Mth.clamp(time / LAND_TICKS, 0F, 1F);
                return new Vec3(0, drop * u * u * u, 0);
            }
            case DOCK_IN -> {
                float u = 1F - Mth.clamp(time / DOCK_IN_TICKS, 0F, 1F);
                // The hull starts drop blocks ahead along the heading and 0.3 × drop up, then
                // eases onto the base by DOCK_IN_TICKS.
                float ease = u * u * u; // ease-out: fast approach, soft final seat
                Vec3 fwd = heading(yaw).scale(drop * ease);
                return fwd.add(0, drop * 0.3 * ease, 0);
            }
            case DOCK_OUT -> {
                // Push clear of the bay, then accelerate forward and up.
                float push = Math.min(time, 20F);
                double out = push * 0.04;
                float speed = Math.max(0F, time - 20F);
                double up = 0.005 * speed * speed;
                return heading(yaw).scale(0.0175 * speed * speed + out).add(0, up, 0);
            }
            default -> {
                return Vec3.ZERO;
            }
        }
    }

    /** Direction of the nose while docking in or out; {@code null} in every other mode. */
    public Vec3 noseDirection() {
        byte mode = mode();
        if (mode == DOCK_IN) {
            Vec3 fwd = heading(getYRot());
            // Backward and tilted down. The particle trail is placed by subtracting this vector,
            // so its sign sets which end the trail comes from.
            return fwd.scale(-1).add(0, -0.3, 0).normalize();
        }
        if (mode == DOCK_OUT) {
            Vec3 fwd = heading(getYRot());
            return fwd.scale(0.035).add(0, 0.01, 0).normalize();
        }
        return null;
    }

    /** Engine thrust in [0, 1] for the current mode and time, used for the exhaust. */
    public float thrust(float partial) {
        float t = modeTime(partial);
        switch (mode()) {
            case LAUNCH -> {
                // Ramps from 0 at tick 58 to 0.6 at IGNITE (70), then to 1 at tick 82. For
                // example, at t = 64 the thrust is 0.3.
                float cut = 58F;
                return t < cut ? 0F
                        : t < IGNITE ? (t - cut) / 12F * 0.6F
                                : Math.min(1F, 0.6F + (t - IGNITE) / 30F);
            }
            case LAND -> {
                // Holds 0.35 until tick 60 and reaches 1 at tick 120. After touchdown at 150 it
                // fades to 0 by tick 158.
                return t >= LAND_TICKS ? Math.max(0F, 1F - (t - LAND_TICKS) / 8F)
                        : 0.35F + 0.65F * Mth.clamp((t - 60F) / 60F, 0F, 1F);
            }
            case AWAY -> {
                // Starts 8 ticks before AWAY_IGNITE (tick 22) and is full at tick 42.
                return t < AWAY_IGNITE - 8F ? 0F : Math.min(1F, (t - AWAY_IGNITE + 8F) / 20F);
            }
            case DOCK_IN -> {
                // held burn, then cut for the soft final seat.
                return t < 120F ? 0.45F : Math.max(0F, 0.45F - (t - 120F) / 20F);
            }
            case DOCK_OUT -> {
                return t < 16F ? 0F : Math.min(1F, (t - 16F) / 20F);
            }
            default -> {
                return 0F;
            }
        }
    }

    // ── Machine ─────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        byte mode = mode();
        if (level().isClientSide) {
            if (mode == PARKED) {
                clock = 0F;
                return;
            }
            // Follow the synced clock: snap when more than 4 ticks off, otherwise never run backwards.
            int lead = entityData.get(MODE_T);
            // With lead = 10, a clock of 20 snaps to 10. A clock of 7 steps to max(8, 10) = 10. A
            // clock of 12 keeps running ahead to 13 because it is within 4 ticks.
            clock = Math.abs(clock + 1F - lead) > 4F ? lead : Math.max(clock + 1F, lead);
            Vec3 at = base().add(offset(mode, clock, drop(), getYRot()));
            this.setPos(at.x, at.y, at.z);
            particles(mode);
            return;
        }

        if (mode == PARKED) {
            // Parked without a recorded base: take the current position.
            if (base == null) {
                base = position();
            }
            return;
        }

        // The count is raised before positioning, so the first flight tick uses time 1, and the
        // clients read the same synced value.
        int time = entityData.get(MODE_T) + 1;
        entityData.set(MODE_T, time);
        Vec3 at = base().add(offset(mode, time, drop(), getYRot()));
        this.setPos(at.x, at.y, at.z);
        // Runs after the hull is moved, so flight logic sees this tick's position and time.
        ShuttleFlights.tick((ServerLevel) level(), this, mode, time);
    }

    /** Client exhaust for the current mode and thrust: a flame plume, side jets and smoke, with a
     * dust ring near the ground; while docking, a trail behind the tail. */
    private void particles(byte mode) {
        float thrust = thrust(0F);
        // Docking modes never get the plume, side jets or smoke; they only get the occasional
        // trail, on about half of the ticks.
        if (thrust <= 0.05F || mode == DOCK_IN || mode == DOCK_OUT) {
            if ((mode == DOCK_IN || mode == DOCK_OUT) && thrust > 0.05F && random.nextInt(2) == 0) {
                // Trail out of the tail, opposite the nose.
                Vec3 aft = noseDirection();
                if (aft != null) {
                    Vec3 at = position().add(0, 2.4, 0).subtract(aft.scale(2.6));
                    level().addParticle(ParticleTypes.END_ROD,
                            at.x, at.y, at.z, -aft.x * 0.2, -aft.y * 0.2, -aft.z * 0.2);
                }
            }
            return;
        }
        boolean light = LowPerf.on();
        double x = getX();
        double y = getY();
        double z = getZ();
        int count = light ? 1 : 3;
        for (int i = 0; i < count; i++) {
            level().addParticle(ParticleTypes.FLAME,
                    x + (random.nextDouble() - 0.5) * 0.4,
                    y - 0.1,
                    z + (random.nextDouble() - 0.5) * 0.4,
                    (random.nextDouble() - 0.5) * 0.08,
                    -0.4 - thrust * 0.5 - random.nextDouble() * 0.2,
                    (random.nextDouble() - 0.5) * 0.08);
        }
        // A flame jet on each side of the hull.
        double hx = Math.cos(Math.toRadians(getYRot())) * 0.81;
        double hz = Math.sin(Math.toRadians(getYRot())) * 0.81;
        for (int side = -1; side <= 1; side += 2) {
            level().addParticle(ParticleTypes.FLAME,
                    x + hx * side, y + 0.3, z + hz * side,
                    0.0, -0.3 - thrust * 0.4, 0.0);
        }
        // Smoke under the hull, plus a ring of dust near the ground unless LowPerf is on.
        level().addParticle(ParticleTypes.LARGE_SMOKE,
                x, y - 0.8, z,
                (random.nextDouble() - 0.5) * 0.1,
                -0.2 - thrust * 0.2,
                (random.nextDouble() - 0.5) * 0.1);
        // The dust ring is only drawn within 8 blocks above the base, and it always lies at base
        // height, not under the moving hull.
        double alt = y - base().y;
        if (alt < 8.0 && !light) {
            for (int i = 0; i < 5; i++) {
                double ring = random.nextDouble() * Math.PI * 2;
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        x + Math.cos(ring) * 1.4,
                        base().y + 0.2,
                        z + Math.sin(ring) * 1.4,
                        Math.cos(ring) * 0.22 * thrust,
                        0.02,
                        Math.sin(ring) * 0.22 * thrust);
            }
        }
    }

    // ── Riders ──────────────────────────────────────────────────────────────

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float partialTick) {
        return new Vec3(0, SEAT, 0);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One seat, players only.
        return this.getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        // Step out in front of the nose, at the hull's height.
        Vec3 out = heading(getYRot()).scale(2.6);
        Vec3 at = position().add(out);
        return new Vec3(at.x, this.getY(), at.z);
    }

    // ── Arrested ────────────────────────────────────────────────────────────

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // In flight the client positions the hull itself every tick.
        if (!moving()) {
            super.lerpTo(x, y, z, yaw, pitch, steps);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Main hand only, so one click is handled once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only a parked shuttle responds.
        if (player instanceof ServerPlayer sp && !moving()) {
            ShuttleFlights.interact(sp, this);
        }
        // Reports success on both sides even when nothing was done, so the hand swings for any
        // main-hand click.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Indestructible.
        return false;
    }

    @Override
    public boolean isPickable() {
        // The hull cannot be targeted or bumped in flight, which also blocks interact until it
        // parks.
        return !isRemoved() && !moving();
    }

    @Override
    public boolean canBeCollidedWith() {
        return !moving();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** The model is much larger than the collision box and reaches below the origin, so the
     * culling box is widened and extended downward. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Extending downward by SEAT keeps the hull drawn when its origin is off screen.
        return super.getBoundingBoxForCulling().inflate(3.0, 2.0, 3.0).expandTowards(0, -SEAT, 0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible from far away: rendered within 512 blocks.
        return distance < 512.0 * 512.0;
    }

    @Override
    public boolean shouldBeSaved() {
        // Only parked or landing hulls are saved; on load they are parked at their base.
        byte mode = mode();
        // Hulls in LAUNCH, AWAY or either dock mode are not written at all. A landing hull is
        // saved and comes back parked at its base.
        return (mode == PARKED || mode == LAND) && super.shouldBeSaved();
    }

    // ── Data ────────────────────────────────────────────────────────────────

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID owner = owner();
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        Vec3 base = base();
        // Marks a hull that was saved while landing.
        if (mode() == LAND) {
            tag.putBoolean("Landed", true);
        }
        tag.putDouble("BaseX", base.x);
        tag.putDouble("BaseY", base.y);
        tag.putDouble("BaseZ", base.z);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            setOwner(tag.getUUID("Owner"));
        }
        if (tag.contains("BaseX")) {
            // Loading always parks, whatever mode was saved; the Landed flag is not read here.
            park(new Vec3(tag.getDouble("BaseX"), tag.getDouble("BaseY"), tag.getDouble("BaseZ")));
        }
    }
}
