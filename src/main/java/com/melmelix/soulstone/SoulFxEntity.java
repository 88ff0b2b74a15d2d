package com.melmelix.soulstone;

import com.melmelix.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Area attacks for the Soul Stone: trident rain, a sweeping blade and an
 * expanding wave.
 *
 * <p>One entity, three shapes. Spawned by {@link SoulStoneEntity}, which owns
 * it; it is discarded once that owner is gone.</p>
 */
public class SoulFxEntity extends Entity {

    // ---- Trident Rain -------------------------------------------------------

    public static final int RAIN = 0;
    /** Warning thunder, then it begins. */
    public static final int RAIN_WARN = 60;
    public static final int RAIN_TIME = 170;
    /** Radius the rain reaches. */
    public static final double RAIN_R = 400.0;

    // ---- Sweep --------------------------------------------------------------

    public static final int SWEEP = 1;
    public static final int SWEEP_TIME = 50;
    /** Reach of the sweep. */
    public static final double SWEEP_R = 250.0;
    public static final int SWEEP_FADE = 14;
    /** Height above the centre the sweep still hits, plus a block. */
    public static final double SWEEP_HALF = 5.0;

    // ---- Tide --------------------------------------------------------------

    public static final int WAVE = 2;
    public static final int WAVE_TIME = 150;
    /** Blocks per tick the wave front moves outward. */
    public static final double WAVE_SPEED = 2.2;
    /** Starting face height, blocks. */
    public static final double WAVE_H = 18.0;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SoulFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(SoulFxEntity.class, EntityDataSerializers.INT);
    /** Centre of the effect. */
    private static final EntityDataAccessor<Vector3f> CENTRE =
            SynchedEntityData.defineId(SoulFxEntity.class, EntityDataSerializers.VECTOR3);
    /** Per-kind scalar: the sweep's start angle. */
    private static final EntityDataAccessor<Float> PARAM =
            SynchedEntityData.defineId(SoulFxEntity.class, EntityDataSerializers.FLOAT);

    /** Set once on the server; clients see owner == null and only read synched data. */
    private SoulStoneEntity owner;

    /** Players already caught by this effect, so each is hit once. */
    private final Set<UUID> struck = new HashSet<>();

    public SoulFxEntity(EntityType<? extends SoulFxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static SoulFxEntity spawn(SoulStoneEntity owner, int kind, Vec3 centre, float param) {
        SoulFxEntity e = new SoulFxEntity(ModEntities.SOUL_FX.get(), owner.level());
        e.owner = owner;
        e.entityData.set(KIND, kind);
        e.entityData.set(CENTRE, new Vector3f((float) centre.x, (float) centre.y, (float) centre.z));
        e.entityData.set(PARAM, param);
        // Placed on the fighter, not the stone; falls back to the centre.
        ServerPlayer p = owner.fighter();
        Vec3 at = p != null ? p.position() : centre;
        e.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        owner.level().addFreshEntity(e);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, RAIN);
        builder.define(AGE, 0);
        builder.define(CENTRE, new Vector3f());
        builder.define(PARAM, 0.0F);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public int age() {
        return this.entityData.get(AGE);
    }

    public Vec3 centre() {
        return new Vec3(this.entityData.get(CENTRE));
    }

    public float param() {
        return this.entityData.get(PARAM);
    }

    public int duration() {
        return switch (kind()) {
            case RAIN -> RAIN_WARN + RAIN_TIME;
            case SWEEP -> SWEEP_TIME + SWEEP_FADE;
            default -> WAVE_TIME;
        };
    }

    /** Current azimuth, given a starting angle and time. */
    public float sweepAngle(float age) {
        // Goes once round the full circle over SWEEP_TIME ticks, then stays at param + 2π while
        // the effect fades.
        return param() + Mth.TWO_PI * Mth.clamp(age / SWEEP_TIME, 0.0F, 1.0F);
    }

    /** Current reach, given time. */
    public double waveRadius(float age) {
        return 4.0 + age * WAVE_SPEED;
    }

    /** Current face height, given time. */
    public double waveHeight(float age) {
        return WAVE_H * (1.0 - 0.6 * Mth.clamp(age / WAVE_TIME, 0.0F, 1.0F));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;

        // Age counts up on the server and is synced, so clients can draw the effect's progress.
        int age = age() + 1;
        this.entityData.set(AGE, age);

        // Linked to the stone: a spectacle whose boss is gone has no reason to keep hurting anyone.
        if (owner == null || owner.isRemoved() || age > duration()) { this.discard(); return; }

        ServerLevel level = (ServerLevel) this.level();
        ServerPlayer p = owner.fighter();
        // Follow the fighter.
        if (p != null) this.setPos(p.getX(), p.getY(), p.getZ());
        Vec3 c = centre();
        switch (kind()) {
            case RAIN -> rain(level, p, c, age);
            case SWEEP -> sweep(level, p, c, age);
            case WAVE -> wave(level, p, c, age);
        }
    }

    // ---- Rain ---------------------------------------------------------------

    private void rain(ServerLevel level, ServerPlayer p, Vec3 c, int age) {
        if (age == RAIN_WARN) {
            // Thunder for every player in the level.
            for (ServerPlayer sp : level.players()) {
                sp.playNotifySound(SoundEvents.TRIDENT_THUNDER.value(),
                        SoundSource.HOSTILE, 2.0F, 0.5F);
            }
        }
        // The warning thunder plays at age 60, and strikes start on that same tick.
        if (age < RAIN_WARN || p == null) return;

        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        // Compared as squares, so no square root is taken for players outside the rain.
        if (dx * dx + dz * dz > RAIN_R * RAIN_R) return;

        // Strikes are more likely near the centre.
        double k = 1.0 - Math.sqrt(dx * dx + dz * dz) / RAIN_R;
        // Rolled every 8 ticks. The chance is 100% at the centre and falls to 30% at the rain's
        // edge.
        if (age % 8 == 0 && this.random.nextDouble() < 0.30 + 0.70 * k * k) {
            hurt(p, 9.0F, null);
            // Marks the player struck.
            level.sendParticles(new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.55F, 0.12F), 2.0F), p.getX(), p.getY() + 1.0, p.getZ(), 16, 0.6, 1.0, 0.6, 0.0);
        }
        if (age % 6 == 0) {
            p.playNotifySound(SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE,
                    1.0F, 0.5F + this.random.nextFloat() * 0.3F);
        }
    }

    // ---- The blade ----------------------------------------------------------

    private void sweep(ServerLevel level, ServerPlayer p, Vec3 c, int age) {
        // Once age passes SWEEP_TIME only the fade ticks are left, and they do no damage. The
        // struck set limits each player to one hit per sweep.
        if (age > SWEEP_TIME || p == null || struck.contains(p.getUUID())) return;
        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        double d = Math.hypot(dx, dz);
        // Inside 0.5 blocks the direction is unreliable and the knockback would divide by a
        // near-zero distance, so nobody is hit there.
        if (d > SWEEP_R || d < 0.5) return;
        // Anything above c.y + SWEEP_HALF + 1, here 6 blocks over the centre, is out of the
        // blade's reach.
        if (p.getY() > c.y + SWEEP_HALF + 1.0) return;

        // Hit if the player's azimuth lies in the arc swept this tick.
        double phi = Math.atan2(-dx, dz);
        double a0 = sweepAngle(age - 1);
        double a1 = sweepAngle(age);
        // Relative angle from the arc start, wrapped into [0, 2π) so crossing ±π works. The 0.02
        // slack lets a player right on the leading edge still be hit.
        double rel = Mth.positiveModulo(phi - a0, 2.0 * Math.PI);
        if (rel > a1 - a0 + 0.02) return;

        struck.add(p.getUUID());
        hurt(p, 60.0F, new Vec3(dx / d * 2.2, 0.9, dz / d * 2.2));

        level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 1.0, p.getZ(), 2, 0.5, 0.5, 0.5, 0.0);
        p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    // ---- The tide -----------------------------------------------------------

    private void wave(ServerLevel level, ServerPlayer p, Vec3 c, int age) {
        if (age % 10 == 0) {
            for (ServerPlayer sp : level.players()) {
                sp.playNotifySound(SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE,
                        1.5F, 0.4F);
            }
        }
        if (p == null || struck.contains(p.getUUID())) return;

        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        double d = Math.hypot(dx, dz);
        double r = waveRadius(age);
        // Hits only within 3.5 blocks of the front's radius and below the face height less 0.5. At
        // age 50 the front is at 114 blocks and the face is 14.4 high.
        if (Math.abs(d - r) >= 3.5 || p.getY() >= c.y + waveHeight(age) - 0.5) return;

        struck.add(p.getUUID());
        // A player within 0.5 blocks of the centre is pushed toward +X.
        double nx = d < 0.5 ? 1.0 : dx / d;
        double nz = d < 0.5 ? 0.0 : dz / d;
        hurt(p, 26.0F, new Vec3(nx * 2.4, 1.0, nz * 2.4));
        // Pushed outward with the wave.
        level.sendParticles(ParticleTypes.SPLASH, p.getX(), p.getY() + 1.0, p.getZ(), 60, 1.0, 1.0, 1.0, 0.3);
        p.playNotifySound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    // ---- Shared -----------------------------------------------------------

    private void hurt(ServerPlayer p, float amount, Vec3 push) {
        if (p.isSpectator()) return;
        // The owner must be set. tick reaches this only after checking owner is not null.
        p.hurt(owner.damageSources().indirectMagic(this, owner), amount);
        // Creative players are not pushed.
        if (push != null && !p.isCreative()) {
            p.setDeltaMovement(p.getDeltaMovement().add(push));
            p.hurtMarked = true;
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** Map-wide effect: distance must not cull it. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(500.0, 200.0, 500.0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
