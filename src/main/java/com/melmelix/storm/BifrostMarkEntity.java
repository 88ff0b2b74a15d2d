package com.melmelix.storm;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The scorch mark a Bifröst arrival leaves behind.
 *
 * It burns hot for a while, cools, and fades out at the end of its lifetime. Age is taken
 * from the synced spawn game time so client and server agree.
 */
public class BifrostMarkEntity extends Entity {

    /** Ticks before the heat starts fading. */
    public static final int HOT_TICKS = 30;
    /**
     * This constant is not used by the heat curve below, which cools over its own 200 ticks.
     */
    public static final int COOL_TICKS = 230;
    /** Total lifetime, measured in synced game-time from spawn. */
    public static final int LIFETIME = 860;
    public static final int FADE_TICKS = 60;

    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(BifrostMarkEntity.class, EntityDataSerializers.LONG);

    public BifrostMarkEntity(EntityType<? extends BifrostMarkEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
        if (!level.isClientSide) {
            // The game time at spawn is recorded only on the server. The client sees 0 until the
            // synced value arrives.
            entityData.set(BORN, level.getGameTime());
        }
    }

    /** Ticks since spawn, partial-tick precise; falls back to tickCount until the spawn time is synced. */
    public float age(float partialTick) {
        long born = entityData.get(BORN);
        // A recorded spawn time of 0 is treated as unsynced, so the age falls back to tickCount.
        // The age is clamped at 0 in case the client's clock lags the recorded spawn time.
        return born == 0 ? tickCount + partialTick : Math.max(0, level().getGameTime() - born) + partialTick;
    }

    /** 1 while hot, then a squared fade. */
    public float heat(float partialTick) {
        float t = age(partialTick);
        if (t <= HOT_TICKS) return 1.0F;
        // Heat reaches 0 at 230 ticks, which is 30 + 200. For example, at age 130 k is 0.5, so
        // heat is 0.25.
        float k = Math.max(0, 1.0F - (t - HOT_TICKS) / 200.0F);
        return Math.max(0, k * k);
    }

    /** Full opacity until the last {@link #FADE_TICKS} ticks, then fades out. */
    public float opacity(float partialTick) {
        float left = LIFETIME - age(partialTick);
        // The mark is fully opaque until 800 ticks. At 830 it is 0.5, and it reaches 0 at 860.
        return Math.max(0, Math.min(1, left / (float) FADE_TICKS));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Smoke around the mark, thinning as it cools.
            if (age(0) < LIFETIME) {
                float heat = heat(0);
                // Smoke stops below heat 0.05. Above that, a puff appears on a share of ticks
                // equal to heat × 0.8, e.g. 80% of ticks while hot.
                if (heat > 0.05F && random.nextFloat() < heat * 0.8F) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * 3.2;
                    level().addParticle(ParticleTypes.SMOKE, getX() + Math.cos(a) * r, getY() + 0.1,
                            getZ() + Math.sin(a) * r, 0, 0.03, 0);
                }
            }
            return;
        }
        if (age(0) >= LIFETIME) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0L);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
