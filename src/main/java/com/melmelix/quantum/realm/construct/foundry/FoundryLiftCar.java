package com.melmelix.quantum.realm.construct.foundry;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Invisible, unsaved entity that carries riders vertically between two heights. The altitude is a
 * pure function of elapsed ticks and the synced endpoints, so clients follow the same eased curve
 * after a single nearest-altitude resync.
 */
@EventBusSubscriber(modid = "melmelix")
public class FoundryLiftCar extends Entity {

    /** Cruise speed used to size the trip, blocks per tick. */
    static final double VMAX = 0.4;
    /** Upper bound on the ramp length, in ticks. */
    static final int RAMP = 28;
    /** Ticks after the travel time before the trip counts as done. */
    static final int HOLD = 8;

    /**
     * The endpoints are synced as floats, so both sides compute the curve from the same rounded
     * values.
     */
    private static final EntityDataAccessor<Float> FROM_Y = SynchedEntityData.defineId(FoundryLiftCar.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TO_Y = SynchedEntityData.defineId(FoundryLiftCar.class, EntityDataSerializers.FLOAT);

    private int elapsed;
    private boolean synced;
    private boolean releasing;

    public FoundryLiftCar(EntityType<? extends FoundryLiftCar> type, Level level) {
        super(type, level);
        // With no physics and no gravity, setPos in tick() is the only thing that moves the car.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Returns null if the entity cannot be created or added. The synced endpoints are set before
     * the entity is added, so its first sync already carries them.
     */
    static FoundryLiftCar launch(ServerLevel level, double x, double fromY, double toY, double z) {
        FoundryLiftCar car = FoundryRegistry.LIFT_CAR.get().create(level);
        if (car == null) return null;
        car.entityData.set(FROM_Y, (float) fromY);
        car.entityData.set(TO_Y, (float) toY);
        car.moveTo(x, fromY, z, 0, 0);
        return level.addFreshEntity(car) ? car : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FROM_Y, 0f);
        builder.define(TO_Y, 0f);
    }

    public double fromY() {
        return this.entityData.get(FROM_Y);
    }

    public double toY() {
        return this.entityData.get(TO_Y);
    }

    /** Total travel ticks, derived only from the endpoints so every side computes the same curve. */
    int duration() {
        double dist = Math.abs(toY() - fromY());
        int ramp = rampFor(dist);
        // The 2 * ramp floor lets short hauls fit both ramps. For example, a distance of 0.5 gives
        // a ramp of 4 and a duration of max(8, 2 + 4) = 8.
        return Math.max(2 * ramp, (int) Math.ceil(dist / VMAX) + ramp);
    }

    /** Ramp ticks scale with the haul distance, between 4 and {@link #RAMP}. */
    private static int rampFor(double dist) {
        // Even a near-zero haul gets 4 ramp ticks, so the divisor total - ramp in yAt is always at
        // least 4.
        return (int) Math.max(4, Math.min((double) RAMP, Math.ceil(dist / VMAX)));
    }

    /** Altitude at tick {@code t}: ease-in, cruise, ease-out, total exactly {@code dist}. */
    double yAt(double t) {
        double from = fromY(), to = toY();
        double dist = Math.abs(to - from);
        // Guards against dividing by near-zero work and returns the destination directly.
        if (dist < 1e-4) return to;
        int total = duration();
        double ramp = rampFor(dist);
        double tt = Mth.clamp(t, 0, total);
        // Cruise speed chosen so the whole profile covers exactly dist.
        double v = dist / (total - ramp);
        double s;
        // Sine easing: the speed rises from 0 to v over the ramp, and s reaches v * ramp / 2 when
        // tt = ramp.
        if (tt <= ramp)
            s = v * (tt / 2 - ramp / (2 * Math.PI) * Math.sin(Math.PI * tt / ramp));
        else if (tt >= total - ramp) {
            // The end ramp mirrors the start ramp, measured backward from the end.
            double u = total - tt;
            s = dist - v * (u / 2 - ramp / (2 * Math.PI) * Math.sin(Math.PI * u / ramp));
        } else
            s = v * (ramp / 2) + v * (tt - ramp);
        // Clamping s keeps rounding from overshooting either endpoint. The signum gives the
        // direction, so downward trips work too.
        return from + Math.signum(to - from) * Mth.clamp(s, 0, dist);
    }

    boolean done() {
        // The HOLD ticks keep the car at its destination briefly after arrival.
        return elapsed >= duration() + HOLD;
    }

    /** Block row half a block below the car's position. */
    int platformY() {
        // Example: a car at y = 64.0 gives row 63.
        return Mth.floor(getY() - 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        // A client picks up the car mid-trip with elapsed at 0. It picks the tick whose altitude
        // is closest to the position it was sent. The scan costs duration() + 1 evaluations.
        if (level().isClientSide && !synced) {
            // Adopt the server's clock with a single nearest-altitude scan.
            synced = true;
            double y = getY();
            double best = Double.MAX_VALUE;
            int at = 0;
            int n = duration();
            for (int t = 0; t <= n; t++) {
                double e = Math.abs(yAt(t) - y);
                if (e < best) {
                    best = e;
                    at = t;
                }
            }
            elapsed = at;
        }
        // Time advances on both sides, so the position is recomputed each tick rather than synced.
        elapsed++;
        setPos(getX(), yAt(elapsed), getZ());
        if (!level().isClientSide) {
            // Riders must not build up fall distance during the ride.
            for (Entity passenger : getPassengers()) passenger.resetFallDistance();
            // A fallback removal 200 ticks after done(), in case nothing else releases the car.
            if (elapsed > duration() + HOLD + 200) {
                release();
                discard();
            }
        }
    }

    /** Dismount every rider at the car's height and stop their motion. */
    void release() {
        // The flag lets onMount allow these dismounts, which it would otherwise cancel for
        // sneaking riders.
        releasing = true;
        try {
            // The list is copied because stopRiding changes the passenger list while it is
            // iterated.
            for (Entity passenger : List.copyOf(getPassengers())) {
                passenger.stopRiding();
                passenger.teleportTo(passenger.getX(), getY(), passenger.getZ());
                passenger.setDeltaMovement(Vec3.ZERO);
                passenger.resetFallDistance();
            }
        } finally {
            // The finally block clears the flag even if a teleport throws, so later sneak
            // dismounts are blocked again.
            releasing = false;
        }
    }

    /** Allows up to nine riders. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < 9;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    /** Riders keep their horizontal position and follow the car's height. */
    @Override
    protected void positionRider(Entity passenger, MoveFunction move) {
        move.accept(passenger, passenger.getX(), getY(), passenger.getZ());
    }

    /** Riders step off where they stand, at the car's height. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(passenger.getX(), getY(), passenger.getZ());
    }

    /** No interpolation: only jumps of more than three blocks are applied, and they force a resync. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Small corrections are ignored because the client computes its own curve. A large jump
        // means the clocks differ, so the next tick rescans.
        if (Math.abs(y - getY()) > 3) {
            setPos(x, y, z);
            synced = false;
        }
    }

    /** On the server, a live rider's sneak dismount is cancelled unless the car is releasing its riders. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only server-side dismounts by a live, sneaking rider are cancelled. Death, removal and
        // release() still dismount the rider.
        if (event.isDismounting() && event.getEntityBeingMounted() instanceof FoundryLiftCar car
                && !car.releasing && !event.getLevel().isClientSide()) {
            Entity rider = event.getEntityMounting();
            if (rider.isAlive() && !rider.isRemoved() && rider.isShiftKeyDown()) event.setCanceled(true);
        }
    }

    /** A rider who logs out is dismounted and placed at the car's destination height. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.getVehicle() instanceof FoundryLiftCar car)) return;
        // The flag is raised so onMount does not cancel this dismount.
        car.releasing = true;
        try {
            player.stopRiding();
        } finally {
            car.releasing = false;
        }
        // The rider is placed at the destination height rather than at the current mid-trip
        // height.
        player.teleportTo(player.getX(), car.toY(), player.getZ());
    }

    @Override
    public boolean shouldBeSaved() {
        // The car is never written to disk, so the elapsed time and endpoints need no saving.
        return false;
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
    public boolean canBeCollidedWith() {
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
    public void push(Entity other) {
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
