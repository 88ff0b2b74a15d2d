/*
 * Moves one rider in a straight line between two synced endpoints, with the hanging rider carried
 * by this entity. All movement runs on the server tick. While ridden, the speed ramps up to a cap
 * and the travelled distance `along` sets the position. On reaching the end, each passenger is
 * dropped below the end point, and the now-empty cable snaps back to its start on the next tick.
 * The client only adds sparks. Nothing is written to the save, so a zipline lasts only while it
 * stays loaded.
 */
package com.melmelix.lostintime.sky;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * A point-to-point zip line. The rider hangs under the cable while the entity moves along the
 * straight path from the start point to the end point, where the rider is released.
 */
public class ZiplineEntity extends Entity {
    /**
     * The endpoints live in synced data so the client has them for the culling box and for
     * rendering, since they are never stored in the save.
     */
    private static final EntityDataAccessor<Vector3f> FROM =
            SynchedEntityData.defineId(ZiplineEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> TO =
            SynchedEntityData.defineId(ZiplineEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Distance travelled from the start, in blocks, kept between 0 and the cable length.
     */
    private double along;
    /**
     * Blocks advanced per ridden tick.
     */
    private double speed;
    /**
     * Ridden ticks since boarding; zero means the ride has not started yet.
     */
    private int riding;

    public ZiplineEntity(EntityType<? extends ZiplineEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, setPos moves the trolley straight through blocks along the cable.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Sets both endpoints and parks the trolley at the start; the caller still has to add it to
     * the level.
     */
    public static ZiplineEntity create(ServerLevel level, Vec3 from, Vec3 to) {
        ZiplineEntity zipline = new ZiplineEntity(SkyFightRegistry.ZIPLINE.get(), level);
        zipline.entityData.set(FROM, from.toVector3f());
        zipline.entityData.set(TO, to.toVector3f());
        zipline.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        return zipline;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FROM, new Vector3f());
        builder.define(TO, new Vector3f());
    }

    public Vec3 from() {
        return new Vec3(entityData.get(FROM));
    }

    public Vec3 to() {
        return new Vec3(entityData.get(TO));
    }

    /** Puts the rider on the cable if the cable is free and the rider is not riding anything. */
    public boolean carry(Entity rider) {
        // Short-circuiting means startRiding runs only when the cable is empty and the rider is
        // free.
        return !this.isVehicle() && !rider.isPassenger() && rider.startRiding(this, true);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Boarding by hand works only with the main hand, only on an empty cable and only while
        // the trolley is within 0.1 blocks of the start.
        if (hand != InteractionHand.MAIN_HAND || this.isVehicle() || this.along > 0.1D) {
            return InteractionResult.PASS;
        }
        // The client reports success for the hand swing, and the server does the mounting.
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp && !sp.isPassenger()) {
            sp.startRiding(this);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // Sparks appear on about half of the client ticks while someone rides.
            if (this.isVehicle() && this.random.nextInt(2) == 0) {
                this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, this.getX(),
                        this.getY() + 0.1D, this.getZ(), 0.0D, 0.05D, 0.0D);
            }
            return;
        }

        var from = from();
        var to = to();
        double len = from.distanceTo(to);

        // Once the cable is empty, a trolley that has moved is reset to the start once; zeroing
        // `along` stops the reset from repeating.
        if (!this.isVehicle()) {
            if (this.along > 0.0D) {
                this.along = 0.0D;
                this.speed = 0.0D;
                this.riding = 0;
                this.setPos(from.x, from.y, from.z);
            }
            return;
        }

        // Post-increment: only the first ridden tick sees 0 and gets the 0.25 kick-off and the
        // start sound, and `riding` is 1 afterwards.
        if (this.riding++ == 0) {
            this.speed = 0.25D;
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
        }
        // The first tick gives 0.25 + 0.035 = 0.285, and the speed reaches the 1.25 cap on the
        // 29th ridden tick.
        this.speed = Math.min(1.25D, this.speed + 0.035D);
        // Clamping to len means `along` never overshoots, which is what makes the arrival test
        // below fire.
        this.along = Math.min(len, this.along + this.speed);
        // Linear interpolation by the fraction travelled; for example len 20 and along 5 places
        // the trolley a quarter of the way. The length guard avoids dividing by zero on a
        // degenerate cable.
        var at = len < 0.001D ? to : from.add(to.subtract(from).scale(this.along / len));
        this.setPos(at.x, at.y, at.z);

        // The rattle plays every sixth ridden tick, and its pitch rises with speed, up to 1.4 +
        // 1.25 × 0.4 = 1.9 at the cap.
        if (this.riding % 6 == 0) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.8F,
                    1.4F + (float) this.speed * 0.4F);
        }

        // On arrival each passenger is dismounted first, then teleported 1.9 below the end, pushed
        // 0.2 blocks per tick along the cable and cleared of fall distance. The empty cable resets
        // on the next tick.
        if (this.along >= len) {
            for (Entity p : this.getPassengers()) {
                p.stopRiding();
                var down = to.add(0.0D, -1.9D, 0.0D);
                p.teleportTo(down.x, down.y, down.z);
                // small push in the cable's direction
                p.setDeltaMovement(to.subtract(from).normalize().scale(0.2D));
                p.resetFallDistance();
            }
            this.level().playSound(null, to.x, to.y, to.z,
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float partial) {
        // Riders hang two blocks below the trolley, under the cable.
        return new Vec3(0.0D, -2.0D, 0.0D);
    }

    /**
     * With a cable length of 20, a dismount at along ≥ 19.5 puts the rider under the end point;
     * any earlier dismount returns them under the start.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // near the end of the cable the rider is set down below the end point,
        // otherwise below the start point
        return this.along >= from().distanceTo(to()) - 0.5D
                ? to().add(0.0D, -1.9D, 0.0D)
                : from().add(0.0D, -2.0D, 0.0D);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only one passenger at a time.
        return this.getPassengers().isEmpty();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box spans the whole cable plus two blocks, so the line stays drawn while the
        // trolley itself is off screen.
        return new AABB(from(), to()).inflate(2.0D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Renders within 200 blocks.
        return distSqr < 200.0D * 200.0D;
    }

    @Override
    public boolean isPickable() {
        // Pickable while alive, so players can target it to interact.
        return !this.isRemoved();
    }

    /**
     * All damage is ignored.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Never saved, and the two save hooks below write and read nothing.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
