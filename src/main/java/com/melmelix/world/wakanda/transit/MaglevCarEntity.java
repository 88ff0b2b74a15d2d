package com.melmelix.world.wakanda.transit;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * One mag-lev car. Its placement (position, yaw and pitch) is computed on
 * each side from the synced (line, train, car) tuple and the route clock,
 * so motion stays smooth. Boarding is handled on the server.
 */
public class MaglevCarEntity extends Entity {
    /**
     * Line id, train index and car index are the only synced state; everything else about
     * placement is recomputed locally from them and the clock.
     */
    private static final EntityDataAccessor<String> LINE =
            SynchedEntityData.defineId(MaglevCarEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> TRAIN =
            SynchedEntityData.defineId(MaglevCarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAR =
            SynchedEntityData.defineId(MaglevCarEntity.class, EntityDataSerializers.INT);

    /** Passenger slots per car. */
    public static final int SEATS = 6;

    /**
     * Route state for the current tick; null until the first tick that finds a route, and
     * doorsOpen treats null as closed.
     */
    public Route.State state;
    /**
     * Cached route, reloaded by route() whenever its id no longer matches the synced line.
     */
    private Route route;
    /** True once a real placement has been computed; cancels vanilla interpolation. */
    public boolean placed;

    public MaglevCarEntity(EntityType<? extends MaglevCarEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /**
     * The synced fields are set before the entity is added, so clients receive the tuple with the
     * spawn data rather than the "" and 0 defaults.
     */
    public static MaglevCarEntity create(Level level, String line, int train, int car) {
        MaglevCarEntity e = new MaglevCarEntity(TransitRegistry.MAGLEV_CAR.get(), level);
        e.entityData.set(LINE, line);
        e.entityData.set(TRAIN, train);
        e.entityData.set(CAR, car);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Defaults stand until create() or a sync overwrites them; an unknown line id makes
        // route() return null and the server discards the car.
        b.define(LINE, "");
        b.define(TRAIN, 0);
        b.define(CAR, 0);
    }

    public String line() { return entityData.get(LINE); }
    public int train() { return entityData.get(TRAIN); }
    public int car() { return entityData.get(CAR); }

    public Route route() {
        // Reload when the cached route doesn't match the synced line id.
        if (route == null || !route.id.equals(line())) {
            route = level().isClientSide ? TransitRegistry.clientRoute(line()) : TransitServer.route(level(), line());
        }
        return route;
    }

    /**
     * Both sides must agree on this clock so client and server place the car at the same track
     * position.
     */
    public double clock(float partial) {
        return level().isClientSide ? TransitRegistry.clientClock(level(), partial)
                : (double) level().getGameTime() + partial;
    }

    /** {x,y,z,yaw,pitch} for the car's axle at an arbitrary clock value. */
    public double[] placeAt(Route r, double t) {
        // Every sample uses one clock value, so the state, car offset and heading come from a
        // single consistent moment.
        Route.State st = r.state(t, train());
        double s = r.carAt(st.s, car());
        // Sampling 4.2 either side of the axle gives an 8.4-long chord, which smooths yaw and
        // pitch over short track kinks.
        double h = 4.2; // half the sampling span along the track
        double[] back = r.place(s - h, st.dir);
        double[] fwd = r.place(s + h, st.dir);
        double[] axle = r.place(s, st.dir);

        // Yaw: travel direction (minecraft model yaw: [-sinY, 0, cosY]).
        double dx = fwd[0] - back[0], dy = fwd[1] - back[1], dz = fwd[2] - back[2];
        // atan2(-dx, dz) matches the model facing [-sinY, 0, cosY]; for example, travel toward +z
        // gives yaw 0 and travel toward -x gives yaw 90.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch: gradient over the sampled span.
        double pitch = Math.toDegrees(Math.atan2(dy, Math.max(1e-6, Math.hypot(dx, dz))));
        // Ride height above the track line.
        double rideH = 0.35;
        return new double[]{axle[0], axle[1] + rideH, axle[2], yaw, pitch};
    }

    @Override
    public void tick() {
        super.tick();
        Route r = route();
        if (r == null) {
            // No such line on this side: stay put, and on the server discard
            // the car after a short grace period.
            if (!level().isClientSide && tickCount > 40) discard();
            return;
        }
        // The clock is sampled at partial 0 so tick placement is whole-tick aligned; render code
        // can call placeAt with a fractional partial.
        double t = clock(0);
        state = r.state(t, train());
        double[] p = placeAt(r, t);
        this.setPos(p[0], p[1], p[2]);
        this.setYRot((float) p[3]);
        this.setXRot((float) -p[4]); // minecraft renders nose-down as negative xRot
        // Track a rotated car box for mount targeting: a static box loses the
        // car on curves.
        double yr = Math.toRadians(p[3]);
        // The absolute sin and cos give the axis-aligned extent of a rotated 2.8 by 10 footprint;
        // at yaw 0, hx = 1.4 and hz = 5, and at yaw 90 the values swap.
        double c = Math.abs(Math.cos(yr)), sn = Math.abs(Math.sin(yr));
        double hx = 1.4 * c + 10 * sn * 0.5, hz = 1.4 * sn + 10 * c * 0.5;
        this.setBoundingBox(new net.minecraft.world.phys.AABB(
                p[0] - hx, p[1], p[2] - hz, p[0] + hx, p[1] + 3.0, p[2] + hz));
        // Bypass vanilla lerp-interpolation once the car has been placed locally.
        this.placed = true;
        // The client hook runs only after position and state are set, so it sees this tick's
        // placement.
        if (level().isClientSide) TransitRegistry.clientCarTick(this);
    }

    /**
     * Doors count as open while stopped at a station with the door fraction
     * above one half.
     */
    public boolean doorsOpen() { return state != null && state.stop >= 0 && state.doors > 0.5; }

    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        // Only main-hand clicks by players not already riding count, so one click never boards
        // twice or switches cars.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND || player.isPassenger()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        // The client reports success without deciding anything; boarding is decided on the server.
        if (level().isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            if (!doorsOpen()) {
                sp.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "message.melmelix.maglev.doors_closed"), true);
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            // This seat check is repeated by canAddPassenger, which also guards other ways of
            // mounting.
            if (getPassengers().size() >= SEATS) {
                sp.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "message.melmelix.maglev.full"), true);
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            // The boarding hook fires only when startRiding actually succeeds.
            if (sp.startRiding(this)) TransitServer.boarded(sp, this);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(Entity p,
            net.minecraft.world.entity.EntityDimensions d, float partial) {
        // Two rows of three, down the car's long axis.
        int i = Math.max(0, getPassengers().indexOf(p));
        // Even indices sit on the left and odd on the right; the along offsets are -2.6, -2.6, 0,
        // 0, 2.6, 2.6 for seats 0 to 5. A rider not found in the list gets seat 0.
        double side = (i % 2 == 0) ? -0.62 : 0.62, along = (i / 2 - 1) * 2.6;
        return new net.minecraft.world.phys.Vec3(side, 0.55, along)
                .yRot(-getYRot() * 0.017453292F);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < SEATS; }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        super.positionRider(passenger, move);
        // Riders never accumulate fall distance inside a moving car.
        passenger.resetFallDistance();
    }

    @Override
    public net.minecraft.world.phys.Vec3 getDismountLocationForPassenger(
            net.minecraft.world.entity.LivingEntity passenger) {
        Route r = route();
        // Without a route or state there is no track frame, so the vanilla dismount spot is used.
        if (r == null || state == null) return super.getDismountLocationForPassenger(passenger);
        double s = r.carAt(state.s, car());
        double[] c = r.place(s, state.dir);
        double[] t = r.tangent(s); // flat [dx, dz]
        // Step out to whichever side has solid floor and room; otherwise
        // stay at the car's own position.
        for (int side : new int[]{1, -1}) {
            for (double out : new double[]{4.0, 4.6, 3.4}) {
                // (-t[1], t[0]) is the flat perpendicular to the tangent; side 1 tries one side
                // first, and offsets 4.0, 4.6, 3.4 try the nominal gap before nudging out and then
                // in.
                double x = c[0] - t[1] * out * side, z = c[2] + t[0] * out * side;
                // The block half a unit below the exit height must have a collision shape so the
                // rider lands on a floor.
                net.minecraft.core.BlockPos floor = net.minecraft.core.BlockPos.containing(x, c[1] - 0.5, z);
                if (!level().getBlockState(floor).getCollisionShape(level(), floor).isEmpty()
                        && level().noCollision(passenger, passenger.getBoundingBox().move(
                                x - passenger.getX(), c[1] - passenger.getY(), z - passenger.getZ()))) {
                    return new net.minecraft.world.phys.Vec3(x, c[1], z);
                }
            }
        }
        // The 0.1 lift keeps a rider who falls back to the car's position from spawning inside the
        // floor.
        return new net.minecraft.world.phys.Vec3(c[0], c[1] + 0.1, c[2]);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Once the tick loop has placed the car locally, server position
        // packets must not drag it around.
        if (!placed) super.lerpTo(x, y, z, yRot, xRot, steps);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) { return distSq < 256 * 256; }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // The culling box is padded by 6 horizontally because the mesh extends beyond the mount
        // box, with the nose tip at 80 and the bellows at 84.8 local units.
        return this.getBoundingBox().inflate(6, 1, 6);
    }

    // No physics contact, no damage, never persisted.
    @Override public boolean isPickable() { return !this.isRemoved(); }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    /**
     * Cars are never saved; the transit system is expected to respawn them, so the save hooks
     * below stay empty.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean canChangeDimensions(net.minecraft.world.level.Level from,
            net.minecraft.world.level.Level to) { return false; }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
}
