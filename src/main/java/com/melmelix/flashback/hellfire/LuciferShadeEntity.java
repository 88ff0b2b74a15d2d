package com.melmelix.flashback.hellfire;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A still, smoke-wreathed figure. It never moves and cannot be hurt, pushed or picked; its synced
 * state only changes how it looks on the client.
 */
public class LuciferShadeEntity extends Entity {
    /** Synced to the client: 0 lurking, 1 focused, 2 fading. */
    private static final EntityDataAccessor<Integer> STATE =
        SynchedEntityData.defineId(LuciferShadeEntity.class, EntityDataSerializers.INT);

    public static final int LURK = 0, FOCUS = 1, FADE = 2;

    /** Render-side visibility (0..1) and focus (0..1), eased on the client so state changes are
     * never a cut. */
    public float vis, visO, focus, focusO;

    /** Maps a wanted particle count to the count actually spawned; identity by default. */
    public static IntUnaryOperator budget = n -> n;

    public LuciferShadeEntity(EntityType<? extends LuciferShadeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(STATE, LURK);
    }

    public int state() { return entityData.get(STATE); }

    public void setState(int s) { entityData.set(STATE, s); }

    public float vis(float partial) { return Mth.lerp(partial, visO, vis); }

    public float focus(float partial) { return Mth.lerp(partial, focusO, focus); }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(Vec3.ZERO); // it stands where it was placed, always
        // Everything below is visual only, so the server skips it; vis and focus are never set on
        // the server.
        if (!level().isClientSide) return;

        visO = vis;
        focusO = focus;
        int s = state();
        // Arriving is a slow gathering out of the dark, leaving is a quicker dissolve.
        float wantVis = s == FADE ? 0f : Math.min(1f, tickCount / 24f);
        // Eases a fraction of the remaining gap each tick; fading closes 12% per tick, arriving
        // 20%, on top of the 24-tick ramp.
        vis += (wantVis - vis) * (s == FADE ? 0.12f : 0.2f);
        float wantFocus = s == FOCUS ? 1f : 0f;
        // Focus eases slower still, 6% of the gap per tick, on every state change.
        focus += (wantFocus - focus) * 0.06f;

        RandomSource r = random;
        // Smoke drifting off the form: a light churn while it is there, heavier while fading.
        int n = budget.applyAsInt(s == FADE ? 5 : 2);
        for (int i = 0; i < n; i++) {
            // Outside fading about 45% of the wanted particles are skipped, so the churn stays
            // light.
            if (s != FADE && r.nextFloat() > 0.55f) continue;
            double a = r.nextDouble() * Mth.TWO_PI;
            double rad = 0.18 + r.nextDouble() * 0.32;
            double y = getY() + 0.15 + r.nextDouble() * (s == FADE ? 2.2 : 1.9);
            level().addParticle(r.nextInt(3) == 0 ? ParticleTypes.SMOKE : ParticleTypes.LARGE_SMOKE,
                getX() + Math.cos(a) * rad, y, getZ() + Math.sin(a) * rad,
                (r.nextDouble() - 0.5) * 0.01,
                0.012 + r.nextDouble() * (s == FADE ? 0.05 : 0.025),
                (r.nextDouble() - 0.5) * 0.01);
        }
        // Unless fading, a small flame at its feet every ninth tick.
        if (s != FADE && tickCount % 9 == 0 && budget.applyAsInt(1) > 0) {
            level().addParticle(ParticleTypes.SMALL_FLAME,
                getX() + (r.nextDouble() - 0.5) * 0.5, getY() + 0.05,
                getZ() + (r.nextDouble() - 0.5) * 0.5, 0, 0.006, 0);
        }
    }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }

    @Override public boolean isPickable() { return false; }

    @Override public boolean isPushable() { return false; }

    @Override public void push(Entity other) { }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 160 blocks; the argument is already squared.
        return distance < 160 * 160;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    /**
     * No state is saved: STATE goes back to LURK and the client eases from zero on load.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
