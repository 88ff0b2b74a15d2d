package com.melmelix.svartalfheim;

import com.melmelix.registry.ModEntities;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A tear in the world that opens, stays while it is tracked as live, and
 * closes again. It is never saved and cannot be hurt.
 */
public class ConvergenceRiftEntity extends Entity {
    /** Radius of the tear's disc. */
    public static final float RADIUS = 1.8F * 2.0F;

    /** Ticks to open fully. */
    public static final int OPEN = 30;

    /** Ticks to close fully. */
    public static final int CLOSE = 25;

    private static final EntityDataAccessor<Boolean> CLOSING = SynchedEntityData.defineId(ConvergenceRiftEntity.class,
            EntityDataSerializers.BOOLEAN);

    private int closingAt = -1;

    /**
     * Tears that are still meant to be there. A tear that is not in this set
     * closes itself on its next server tick.
     */
    private static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();

    /**
     * Stop tracking a tear; it then closes itself on its next server tick.
     */
    public static void retire(UUID id) {
        if (id != null) LIVE.remove(id);
    }

    public static void retireAll() {
        LIVE.clear();
    }

    public ConvergenceRiftEntity(EntityType<? extends ConvergenceRiftEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * A new tear at {@code centre}, turned to {@code yaw}. On the server it
     * is marked live.
     */
    public static ConvergenceRiftEntity create(Level level, Vec3 centre, float yaw) {
        ConvergenceRiftEntity r = new ConvergenceRiftEntity(ModEntities.CONVERGENCE_RIFT.get(), level);

        r.moveTo(centre.x, centre.y, centre.z, yaw, 0);

        if (!level.isClientSide) LIVE.add(r.getUUID());

        return r;
    }

    /**
     * 0..1 through the opening, shrinking again while closing, eased with a
     * smoothstep curve.
     */
    public float open(float partial) {
        float elapsed = tickCount + partial;
        float raw = Mth.clamp(elapsed / OPEN, 0.0f, 1.0f);

        if (closingAt >= 0) {
            // Closing counts down from closingAt over CLOSE ticks and caps the opening, so a tear
            // shut half open shrinks from where it was rather than jumping to full.
            raw = Math.min(raw, 1.0f - Mth.clamp((tickCount - closingAt + partial) / CLOSE, 0.0f, 1.0f));
        }

        // Smoothstep 3r² - 2r³: 0.5 stays 0.5, 0.25 becomes about 0.16, so growth eases in and
        // out.
        return raw * raw * (3.0f - 2.0f * raw);
    }

    public boolean isOpen() {
        // Counts as open after half the opening time, 15 ticks, and stops the moment closing
        // starts.
        return !entityData.get(CLOSING) && tickCount >= OPEN / 2;
    }

    public void close() {
        // Removed from LIVE first so a repeated close still untracks it; the flag check keeps the
        // sound and closingAt to the first call.
        LIVE.remove(getUUID());

        if (!entityData.get(CLOSING)) {
            entityData.set(CLOSING, true);
            closingAt = tickCount;
            playSound(SoundEvents.BEACON_DEACTIVATE, 4.0f, 0.5f);
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            // Dust motes on the rim, once the tear is open past 0.2.
            if (open(0) > 0.2f && random.nextInt(2) == 0) {
                double t = random.nextDouble() * Math.PI * 2.0;

                // The disc stands upright, across the facing direction.
                Vec3 face = Vec3.directionFromRotation(0.0f, getYRot());
                // Perpendicular to the facing in the horizontal plane, so the disc spans sideways
                // and vertically.
                Vec3 side = new Vec3(-face.z, 0.0, face.x);

                Vec3 p = position().add(side.scale(Math.cos(t) * RADIUS)).add(0.0, Math.sin(t) * RADIUS, 0.0);

                level().addParticle(
                        new DustParticleOptions(new Vector3f(0.9f, 0.08f, 0.10f), 1.6f),
                        p.x, p.y, p.z,
                        0.0, 0.02, 0.0
                );
            }

            return;
        }

        // A tear nobody is tracking shuts by itself.
        if (closingAt < 0 && !LIVE.contains(getUUID())) close();

        // Discarded two ticks after the closing animation ends, so the last shrinking frames can
        // show.
        if (closingAt >= 0 && tickCount - closingAt > CLOSE + 2) {
            discard();
        }

        // Ambient sound every thirty ticks while not closing.
        if (tickCount % 30 == 0 && closingAt < 0) {
            playSound(SoundEvents.PORTAL_AMBIENT, 3.0f, 0.5f);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(CLOSING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);

        // Clients learn of closing only through the synced flag; this starts their own countdown
        // so the animation runs there too.
        if (CLOSING.equals(key) && entityData.get(CLOSING) && closingAt < 0) {
            closingAt = tickCount;
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved, so a tear cannot outlive a restart where LIVE starts empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Wide enough to cover the whole disc and its particles.
        return this.getBoundingBox().inflate(6.6F);
    }
}
