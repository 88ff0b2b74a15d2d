package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.client.LowPerf;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A flare: a small projectile that arcs under gravity and drag, stops where it lands and burns
 * there with sparks, flame and smoke until it burns out. Non-physical; it removes itself when its
 * life runs out, or soon after landing in water.
 */
public class FlareEntity extends Entity {

    public static final int LIFE = 70;
    /** Downward pull per tick. */
    public static final double GRAVITY = 0.045;
    /**
     * Each tick the velocity keeps 97.5% of itself after gravity is added.
     */
    public static final double DRAG = 0.975;

    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(FlareEntity.class, EntityDataSerializers.INT);

    private boolean landed;
    private int landedAt;

    public FlareEntity(EntityType<? extends FlareEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static FlareEntity create(ServerLevel level, ServerPlayer shooter, Vec3 at, Vec3 vel, int tier) {
        FlareEntity flare = new FlareEntity(WeaponsRegistry.FLARE.get(), level);
        flare.moveTo(at.x, at.y, at.z, 0f, 0f);
        flare.setDeltaMovement(vel);
        flare.entityData.set(TIER, tier);
        return flare;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TIER, 1);
    }

    /** Ticks the flare lives: a third longer from tier 2 up, otherwise {@link #LIFE}. */
    public int life() {
        // Integer maths: 70 × 4 / 3 = 93 ticks from tier 2 up.
        return entityData.get(TIER) >= 2 ? LIFE * 4 / 3 : LIFE;
    }

    /**
     * Normalized 0→1 heat of the flare: full until the last 20 ticks of {@link #life}, then
     * fading to 0.
     */
    public float heat(float partialTick) {
        float left = life() - (tickCount + partialTick);
        // With 10 ticks left the heat is 0.5. It is 1 while more than 20 ticks remain.
        return Math.max(0f, Math.min(1f, left / 20f));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 vel = getDeltaMovement();

        if (!landed) {
            // Gravity is added before drag, so drag also damps this tick's pull.
            vel = vel.add(0, -GRAVITY, 0).scale(DRAG);
            Vec3 from = position();
            Vec3 to = from.add(vel);

            // Fluid.ANY lets the flare stop on a water surface as well as on blocks.
            BlockHitResult hit = level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
            if (hit.getType() != HitResult.Type.MISS) {
                // The flare is pulled back 0.06 along its path so it rests just outside the
                // surface it hit.
                Vec3 at = hit.getLocation().subtract(vel.normalize().scale(0.06));
                vel = Vec3.ZERO;
                landed = true;
                landedAt = tickCount;
                to = at;
            }
            setDeltaMovement(vel);
            setPos(to.x, to.y, to.z);
        }

        // Motion above runs on both sides, so the client moves the flare the same way before
        // spawning its particles.
        if (level().isClientSide) {
            clientSparks();
            return;
        }
        // In water the flare burns for at least 10 ticks before going out. Otherwise it lives
        // until life() runs out.
        if (tickCount > life() || (landed && this.isInWater() && tickCount - landedAt > 10)) {
            discard();
        }
    }

    /** Hot spark core + embers + a thinning smoke trail, all fading as the flare burns out. */
    private void clientSparks() {
        float heat = heat(0f);
        if (heat <= 0f) return;

        // Hot core glow — every other tick in low-performance mode.
        boolean low = LowPerf.on();
        if (!low || tickCount % 2 == 0) {
            level().addParticle(
                    new DustParticleOptions(new Vector3f(1f, 0.12f, 0.08f), 1.2f + 0.6f * heat),
                    getX() + (random.nextDouble() - 0.5) * 0.1,
                    getY() + (random.nextDouble() - 0.5) * 0.1,
                    getZ() + (random.nextDouble() - 0.5) * 0.1,
                    0, 0, 0);
        }

        // Embers streaming off it; none in low-performance mode.
        if (!low && random.nextFloat() < 0.6f * heat) {
            level().addParticle(ParticleTypes.SMALL_FLAME,
                    getX(), getY(), getZ(),
                    (random.nextDouble() - 0.5) * 0.04, 0.02, (random.nextDouble() - 0.5) * 0.04);
        }

        // Smoke trail, thinner in low-performance mode.
        if (tickCount % (low ? 4 : 2) == 0) {
            level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0.03, 0);
        }
    }

    // ── non-physical entity ──────────────────────────────────────────────────────────

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }

    /** Rendered out to 128 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128.0 * 128.0; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
