/*
 * Renders and simulates half of a split meteor as a short-lived, unsaved entity. spawn fills the
 * synced size, style, side, normal and life fields, and both client and server use them. Each tick
 * moves the entity by hand with drag and a small downward pull. The client then draws smoke and
 * sparks, while the server checks for ground or an expired life and calls crumble. crumble sends
 * particles and sounds, then discards the entity, which is the only way it leaves the world.
 */
package com.melmelix.storm;

import com.melmelix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One half of a cleaved meteor. It drifts with drag and light gravity, trails
 * smoke and sparks on the client, and crumbles into a burst of debris when it
 * lands or its life runs out. It is never saved.
 */
public class MeteorHalfEntity extends Entity {
    /**
     * Only CELESTIAL changes anything in the shown code (basalt and blue dust); POWER, MOON and
     * any other value get blackstone and pink dust.
     */
    public static final int POWER = 0;
    public static final int CELESTIAL = 1;
    public static final int MOON = 2;

    /**
     * Size drives the life bonus, the ground probe depth, the particle spread and counts, the
     * crumble volume and the culling box.
     */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(MeteorHalfEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.defineId(MeteorHalfEntity.class, EntityDataSerializers.INT);
    /** +1 / -1 — which face of the cut this half shows. */
    private static final EntityDataAccessor<Integer> SIDE =
            SynchedEntityData.defineId(MeteorHalfEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<org.joml.Vector3f> NORMAL =
            SynchedEntityData.defineId(MeteorHalfEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Ticks until the server crumbles the half; whole() also reads it to fade the half over its
     * final 8 ticks.
     */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(MeteorHalfEntity.class, EntityDataSerializers.INT);

    private static final org.joml.Vector3f PINK = new org.joml.Vector3f(1.0f, 0.45f, 0.85f);
    /** Blue dust for the celestial style. */
    private static final org.joml.Vector3f STORM = new org.joml.Vector3f(0.55f, 0.8f, 1.0f);

    /**
     * Gravity and physics are off because tick() applies its own motion and moves the entity with
     * setPos.
     */
    public MeteorHalfEntity(EntityType<? extends MeteorHalfEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    public static void spawn(ServerLevel level, Vec3 at, Vec3 velocity, float size,
                             int style, int side, Vec3 normal) {
        MeteorHalfEntity half = new MeteorHalfEntity(ModEntities.METEOR_HALF.get(), level);
        half.entityData.set(SIZE, size);
        half.entityData.set(STYLE, style);
        // Any side value, including 0, is stored as exactly -1 or +1.
        half.entityData.set(SIDE, side < 0 ? -1 : 1);
        half.entityData.set(NORMAL, normal.normalize().toVector3f());
        // Life is 24 ticks, plus the whole part of the size capped at 16, plus 0 to 5 random
        // ticks; for example, size 3.7 gives 27 to 32 ticks and size 20 gives 40 to 45.
        half.entityData.set(LIFE, 24 + Math.min(16, (int) size) + level.random.nextInt(6));
        half.moveTo(at.x, at.y, at.z, 0, 0);
        half.setDeltaMovement(velocity);
        level.addFreshEntity(half);
    }

    public float size() { return this.entityData.get(SIZE); }
    public int style() { return this.entityData.get(STYLE); }
    public int side() { return this.entityData.get(SIDE); }
    public Vec3 normal() { return new Vec3(this.entityData.get(NORMAL)); }
    public int life() { return this.entityData.get(LIFE); }

    /** 1 while whole, falling to 0 over the last 8 ticks of its life. */
    public float whole(float partial) {
        // Example: with life 30, tickCount 26 and partial 0.5, the result is (30 - 26.5) / 8 =
        // 0.4375.
        float t = this.tickCount + partial;
        return Mth.clamp((life() - t) / 8.0F, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 vel = this.getDeltaMovement();
        // The next velocity is 93% of the current one plus a pull of -0.025; for example, an
        // upward 0.5 becomes 0.465 - 0.025 = 0.44.
        Vec3 next = vel.scale(0.93).add(0.0, -0.025, 0.0); // light gravity + drag
        this.setDeltaMovement(next);
        // The position advances by the velocity from before this tick's drag, so the first step
        // uses the full spawn velocity.
        Vec3 to = this.position().add(vel);
        this.setPos(to.x, to.y, to.z);

        // The client moves the half and draws effects but never removes it; removal comes only
        // from the server's discard.
        if (this.level().isClientSide) {
            fx();
            return;
        }
        // The probe block sits a quarter of the size below the centre, so a size-2 half tests the
        // block 0.5 below itself.
        BlockPos at = BlockPos.containing(to.x, to.y - size() * 0.25, to.z);
        boolean grounded = !this.level().getBlockState(at).getCollisionShape(this.level(), at).isEmpty();
        // Ground is ignored for the first 3 ticks, so a half spawned touching blocks still travels
        // briefly before it crumbles.
        if (this.tickCount >= life() || (grounded && this.tickCount > 3)) crumble((ServerLevel) this.level());
    }

    /** Smoke and sparks trailing off the cut face. */
    private void fx() {
        float s = size();
        if (this.random.nextInt(2) == 0) {
            this.level().addParticle(ParticleTypes.LARGE_SMOKE,
                    this.getX() + (this.random.nextDouble() - 0.5) * s * 0.5,
                    this.getY() + (this.random.nextDouble() - 0.5) * s * 0.5,
                    this.getZ() + (this.random.nextDouble() - 0.5) * s * 0.5,
                    0, 0.03, 0);
        }
        // n points out of the cut face; u and v span the face itself.
        Vec3 n = normal().scale(side());
        // The helper axis switches to X when n is nearly vertical, because crossing n with a
        // near-parallel Y axis would give a near-zero vector.
        Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = n.cross(u).normalize();
        int count = 2;
        for (int i = 0; i < count; i++) {
            double a = (this.random.nextDouble() - 0.5) * s;
            double b = (this.random.nextDouble() - 0.5) * s;
            // Each spark starts 5% of the size behind the centre along -n, spread across the face
            // by up to half the size on u and v, and drifts outward along n.
            Vec3 p = this.position().subtract(n.scale(s * 0.05)).add(u.scale(a)).add(v.scale(b));
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                    n.x * 0.05, n.y * 0.05, n.z * 0.05);
        }
    }

    /** The crumbling burst: rock, magma, smoke, lava, sparks and dust — then gone. */
    private void crumble(ServerLevel level) {
        float s = size();
        // The spread radius never drops below 0.4, and the base count is 14 per unit of size, held
        // between 12 and 160; for example, s = 2 gives r = 0.7 and n = 28.
        double r = Math.max(0.4, s * 0.35);
        int n = Mth.clamp((int) (s * 14), 12, 160);

        net.minecraft.world.level.block.Block stone = style() == CELESTIAL
                ? Blocks.BASALT : Blocks.BLACKSTONE;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stone.defaultBlockState()),
                this.getX(), this.getY(), this.getZ(), n, r, r, r, 0.15);
        // Each later burst scales off n with its own floor; for example, with n = 28 there are 9
        // magma, 9 smoke, 3 lava, 8 sparks and 6 dust particles.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()),
                this.getX(), this.getY(), this.getZ(), n / 3, r, r, r, 0.1);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                this.getX(), this.getY(), this.getZ(), Math.max(6, n / 3), r, r, r, 0.03);
        level.sendParticles(ParticleTypes.LAVA,
                this.getX(), this.getY(), this.getZ(), Math.max(3, n / 10), r, r, r, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(), this.getZ(), Math.max(8, n / 4), r, r, r, 0.4);
        level.sendParticles(new DustParticleOptions(style() == CELESTIAL ? STORM : PINK, 1.6F),
                this.getX(), this.getY(), this.getZ(), Math.max(6, n / 5), r, r, r, 0.0);

        // Example volume: s = 2 gives 1.1, while s = 20 would give 3.8 and is held to 3.0.
        float vol = Mth.clamp(0.8F + s * 0.15F, 0.8F, 3.0F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.BASALT_BREAK, SoundSource.PLAYERS, vol, 0.6F + this.random.nextFloat() * 0.2F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, vol * 0.5F, 0.8F);
        this.discard();
    }

    /**
     * These defaults apply only until spawn overwrites them, or to a half created without spawn.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, 1.5F);
        builder.define(STYLE, POWER);
        builder.define(SIDE, 1);
        builder.define(NORMAL, new org.joml.Vector3f(1, 0, 0));
        builder.define(LIFE, 30);
    }

    /**
     * Together, these overrides keep the half from being damaged, targeted, shot, pushed, moved by
     * explosions or fluids, carried across dimensions, or saved.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return true; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn out to 320 blocks, far beyond a normal entity.
        return distance < 320.0 * 320.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box reaches 0.75 of the size plus one block from the centre, for example 2.5
        // blocks for size 2, so large halves aren't culled while still partly on screen.
        double r = size() * 0.75 + 1.0;
        return new AABB(this.getX() - r, this.getY() - r, this.getZ() - r,
                this.getX() + r, this.getY() + r, this.getZ() + r);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Die on reload rather than persist as a phantom.
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Transient — don't save.
    }
}
