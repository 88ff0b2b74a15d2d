package com.melmelix.lostintime.sky;

import net.minecraft.core.particles.ParticleTypes;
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

/**
 * A train moving along x. Its position is a function of game time and a few synced values,
 * so every client computes the same position without integrating motion.
 *
 * The server sets the motion with {@link #run} and {@link #brake}; {@link #speed()} and
 * {@link #rearX(double)} derive everything from the synced data.
 */
public class TrainActorEntity extends Entity {

    public static final int STOPPED = 0;
    public static final int RUN = 1;
    public static final int BRAKE = 2;

    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(TrainActorEntity.class, EntityDataSerializers.INT);
    /** Rear x when the current mode began. */
    private static final EntityDataAccessor<Float> START_X =
            SynchedEntityData.defineId(TrainActorEntity.class, EntityDataSerializers.FLOAT);
    /** {@link Level#getGameTime()} low bits when the current mode began. */
    private static final EntityDataAccessor<Integer> START_TIME =
            SynchedEntityData.defineId(TrainActorEntity.class, EntityDataSerializers.INT);
    /** RUN: cruise speed, blocks/tick. BRAKE: the rear x it stops at. */
    private static final EntityDataAccessor<Float> ARG =
            SynchedEntityData.defineId(TrainActorEntity.class, EntityDataSerializers.FLOAT);
    /** BRAKE: duration of the stop in ticks. */
    private static final EntityDataAccessor<Integer> TICKS =
            SynchedEntityData.defineId(TrainActorEntity.class, EntityDataSerializers.INT);

    public TrainActorEntity(EntityType<? extends TrainActorEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** Creates a stopped train with its rear at the given position. */
    public static TrainActorEntity create(ServerLevel level, double rearX, double y, double z) {
        TrainActorEntity t = new TrainActorEntity(SkyFightRegistry.TRAIN_ACTOR.get(), level);
        // START_X must match the spawn x, because a STOPPED train's position is START_X and is
        // reapplied every tick.
        t.moveTo(rearX, y, z, 0f, 0f);
        t.entityData.set(START_X, (float) rearX);
        return t;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, STOPPED);
        builder.define(START_X, 0f);
        builder.define(START_TIME, 0);
        builder.define(ARG, 0f);
        // TICKS defaults to 1, so speed() and rearX() never divide by zero.
        builder.define(TICKS, 1);
    }

    private int now() {
        // The game time's low 31 bits, to fit the synced int.
        return (int) (level().getGameTime() & 0x7FFFFFFFL);
    }

    /** Cruise from the current position at the given speed. */
    public void run(float speedBlocksPerTick) {
        // The new motion starts from the current x, so switching modes causes no jump.
        entityData.set(START_X, (float) getX());
        entityData.set(START_TIME, now());
        entityData.set(ARG, speedBlocksPerTick);
        entityData.set(MODE, RUN);
    }

    /**
     * Decelerate to a stop at {@code stopRearX}. The duration comes from the current speed
     * (twice the distance over it), so the braking starts at that speed.
     */
    public void brake(double stopRearX) {
        double x0 = getX();
        // The speed floor of 0.05 keeps the duration finite from a standstill. Distance is at
        // least 0.5.
        float v0 = Math.max(0.05f, speed());
        double distance = Math.max(0.5, stopRearX - x0);
        entityData.set(START_X, (float) x0);
        entityData.set(START_TIME, now());
        entityData.set(ARG, (float) stopRearX);
        // Example: 30 blocks at 0.5 blocks/tick gives T = 120 ticks, and 2·30/120 = 0.5 restores
        // the start speed. T is never below 10.
        entityData.set(TICKS, Math.max(10, (int) Math.round(2 * distance / v0)));
        entityData.set(MODE, BRAKE);
    }

    public int mode() {
        return entityData.get(MODE);
    }

    public boolean stopped() {
        if (mode() == STOPPED) {
            return true;
        }
        // A brake counts as stopped once its T ticks have passed, even though the mode stays
        // BRAKE.
        return mode() == BRAKE && now() - entityData.get(START_TIME) >= entityData.get(TICKS);
    }

    /** Forward speed this tick, blocks/tick. */
    public float speed() {
        int m = mode();
        if (m == RUN) {
            return entityData.get(ARG);
        }
        if (m != BRAKE) {
            return 0f;
        }
        float u = Mth.clamp((float) (now() - entityData.get(START_TIME)) / entityData.get(TICKS), 0f, 1f);
        float x0 = entityData.get(START_X);
        float stop = entityData.get(ARG);
        // Speed falls linearly to zero. With 30 blocks over 120 ticks it is 0.5 at the start and
        // 0.25 halfway.
        return 2f * (stop - x0) / entityData.get(TICKS) * (1f - u);
    }

    /**
     * The train's rear x at game time {@code t}. Pure in {@code t} and the synced data, so
     * every client gets the same value.
     */
    public double rearX(double t) {
        double x0 = entityData.get(START_X);
        double dt = t - entityData.get(START_TIME);
        int m = mode();
        if (m == RUN) {
            // Before the start time (dt < 0) the train stays at x0.
            return x0 + entityData.get(ARG) * Math.max(0, dt);
        }
        if (m == BRAKE) {
            double u = Mth.clamp(dt / entityData.get(TICKS), 0, 1);
            // Closed form for speed = 2.(stop-x0)/T per tick (the same ease as speed()).
            return x0 + (entityData.get(ARG) - x0) * (1 - (1 - u) * (1 - u));
        }
        return x0;
    }

    /** Moves the entity to the current rear x right away, without waiting for its tick. */
    public void syncPos() {
        // This uses the same clock as tick(), so the result agrees with the next tick.
        double x = rearX(now());
        if (Math.abs(x - getX()) > 1e-3) {
            setPos(x, getY(), getZ());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Position is evaluated fresh from the synced data every tick.
        double x = rearX(now());
        // Both server and client compute this, and no velocity is integrated.
        setPos(x, getY(), getZ());
        if (level().isClientSide) {
            clientFx(speed());
        }
    }

    /** Smoke from the stack, exhaust clouds while moving, and sparks while braking. */
    private void clientFx(float v) {
        Level level = level();
        // Offsets are measured from the rear at getX(). The train is 67 blocks long and 8 high,
        // the same figures used by the sparks and the culling box.
        double front = getX() + 51.0;
        double stackX = front + 12.5;
        double stackY = getY() + 8.0 + 0.6;
        // Smoke becomes more likely with speed; at 0.65 blocks/tick or more it appears every tick.
        if (random.nextFloat() < 0.35f + v) {
            level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                    stackX, stackY, getZ() + 0.5, -v * 0.5, 0.06 + random.nextDouble() * 0.04, 0);
        }
        if (v > 0.05f && random.nextFloat() < 0.5f) {
            level.addParticle(ParticleTypes.CLOUD, front + 7.0, getY() + 0.6,
                    getZ() + (random.nextBoolean() ? 3.8 : -2.8), -v * 0.2, 0.02, 0);
        }
        // Braking: sparks along the length of the train.
        if (mode() == BRAKE && v > 0.04f) {
            for (int i = 0; i < 3; i++) {
                double sx = getX() + random.nextInt(67);
                double sz = getZ() + (random.nextBoolean() ? 1.5 : -0.5);
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, sx, getY() + 0.1, sz, -v * 0.6, 0.15, 0);
                if (random.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.LAVA, sx, getY() + 0.1, sz, 0, 0, 0);
                }
            }
        }
    }

    /** Culling box covering the whole train, not just the entity's own box. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return new AABB(getX() - 2, getY() - 1, getZ() - 4,
                getX() + 67.0 + 2, getY() + 8.0 + 3, getZ() + 5);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // The train renders up to 320 blocks away, beyond the usual entity distance, to match its
        // size.
        return distSq < 320d * 320d;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The train cannot be damaged, pushed or picked.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The train is never written to disk, so the save methods below have nothing to store.
        // Story code recreates it as needed.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
