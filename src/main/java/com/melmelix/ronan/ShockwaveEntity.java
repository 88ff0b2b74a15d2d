package com.melmelix.ronan;

import com.melmelix.client.LowPerf;
import com.melmelix.client.PowerBlastFx;
import com.melmelix.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Expanding shockwave front.
 *
 * <ul>
 *   <li>send(...) — a LINE or RING wave from a caster that damages and
 *       knocks back each living entity the front passes, once.</li>
 *   <li>burst(...) — a harmless RING with its own reach, life and screen
 *       shake, played as a visual effect on the client.</li>
 * </ul>
 *
 * LINE travels along the yaw; RING expands in the ground plane. Travel is
 * linear in ticks.
 */
public class ShockwaveEntity extends Entity {
    public static final int LINE = 0;
    public static final int RING = 1;

    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(ShockwaveEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(ShockwaveEntity.class, EntityDataSerializers.INT);
    // when set, the wave deals no damage and pushes nothing
    private static final EntityDataAccessor<Boolean> HARMLESS =
            SynchedEntityData.defineId(ShockwaveEntity.class, EntityDataSerializers.BOOLEAN);
    // set by burst(...); 0 speed/life means the mode's defaults are used (send)
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.defineId(ShockwaveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(ShockwaveEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SHAKE =
            SynchedEntityData.defineId(ShockwaveEntity.class, EntityDataSerializers.FLOAT);

    public static final int LINE_LIFE = 28;   // ticks: reach = 0.9 * 28 ≈ 25 blocks
    public static final int RING_LIFE = 22;   // ticks: radius = 0.85 * 22 ≈ 19 blocks
    public static final double LINE_SPEED = 0.9;
    public static final double RING_SPEED = 0.85;

    private UUID owner;
    private float damage;
    private final Set<UUID> struck = new HashSet<>();
    /** Client side: whether the burst effect has been started yet. */
    private boolean burst;

    public ShockwaveEntity(EntityType<? extends ShockwaveEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawn a shockwave at `at`, heading along `yaw`. */
    public static ShockwaveEntity send(LivingEntity from, Vec3 at, int mode, float yaw, float damage,
                                       int color, boolean harmless) {
        ShockwaveEntity w = new ShockwaveEntity(ModEntities.SHOCKWAVE.get(), from.level());
        w.moveTo(at.x, at.y, at.z, yaw, 0f);
        w.owner = from.getUUID();
        w.damage = damage;
        w.entityData.set(MODE, mode);
        w.entityData.set(COLOR, color);
        w.entityData.set(HARMLESS, harmless);
        from.level().addFreshEntity(w);
        return w;
    }

    /**
     * A harmless ring at `at` that grows to `reach` blocks over `life`
     * ticks (at least 4), with a screen shake strength clamped to 0..1.
     */
    public static ShockwaveEntity burst(ServerLevel level, Vec3 at, int color, float reach, int life,
                                        float shake) {
        ShockwaveEntity w = new ShockwaveEntity(ModEntities.SHOCKWAVE.get(), level);
        w.moveTo(at.x, at.y, at.z, 0f, 0f);
        w.entityData.set(MODE, RING);
        w.entityData.set(COLOR, color);
        w.entityData.set(HARMLESS, true);
        w.entityData.set(LIFE, Math.max(4, life));
        // Speed is reach spread over the clamped life, floored at 0.05 so a zero or negative reach
        // still moves. For example, reach 12 over life 10 gives 1.2 blocks per tick; life 2 is
        // treated as 4, so reach 12 gives 3.
        w.entityData.set(SPEED, Math.max(0.05f, reach / Math.max(4, life)));
        w.entityData.set(SHAKE, Mth.clamp(shake, 0f, 1f));
        level.addFreshEntity(w);
        return w;
    }

    /** True for a wave made by burst(...), false for one made by send(...). */
    public boolean isBurst() { return entityData.get(LIFE) > 0; }

    public int mode() { return entityData.get(MODE); }
    public int color() { return entityData.get(COLOR); }

    /** Front distance at the given partial tick. */
    public float reach(float partial) {
        float speed = entityData.get(SPEED);
        // A zero SPEED, as left by send(...), falls back to the mode's constant. A LINE at tick 10
        // with partial 0.5 reaches 10.5 * 0.9 = 9.45 blocks.
        return (tickCount + partial) * (speed > 0 ? speed : (float) (mode() == RING ? RING_SPEED : LINE_SPEED));
    }

    /** Line width, widening over time. */
    public float width(float partial) {
        // At tick 0 the width is 1.5 blocks; by LINE_LIFE (28) it is 1.5 + 28 * 0.22 ≈ 7.7 blocks.
        return 1.5f + (tickCount + partial) * 0.22f;
    }

    public int life() {
        int life = entityData.get(LIFE);
        return life > 0 ? life : (mode() == RING ? RING_LIFE : LINE_LIFE);
    }

    @Override
    public void tick() {
        super.tick();
        // This check runs before the client branch, so the client stops drawing once life is over.
        // Only the server discards the entity.
        if (tickCount > life()) {
            if (!level().isClientSide) discard();
            return;
        }

        if (level().isClientSide) {
            // The burst flag is per client instance, so the effect is started once per client even
            // though tick() runs every frame of the wave's life. Its reach is SPEED * life, which
            // is the reach passed to burst(...) unless the 0.05 floor applied.
            if (!burst && isBurst()) {
                burst = true;
                PowerBlastFx.burst(this, entityData.get(SPEED) * life(), entityData.get(SHAKE));
            }
            dust();
            return;
        }

        // Harmless waves, which include every burst, do no server-side work beyond ageing.
        if (entityData.get(HARMLESS)) {
            return;
        }

        ServerLevel level = (ServerLevel) level();
        float r = reach(0f);

        // damage the first time a (still living) entity meets the front
        AABB around = new AABB(position(), position()).inflate(r + 3, 3, r + 3);
        Vec3 dir = Vec3.directionFromRotation(0f, getYRot());
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around,
                e -> e.isAlive() && !e.getUUID().equals(owner) && !struck.contains(e.getUUID()))) {
            Vec3 rel = e.position().subtract(position());
            boolean hit;
            Vec3 push;
            double dy = rel.y;
            if (mode() == RING) {
                double d = Math.hypot(rel.x, rel.z);
                // The band runs from 1.2 blocks behind to 0.6 ahead of the front. Since the front
                // moves 0.85 blocks per tick by default, an entity standing still cannot slip
                // between two ticks.
                hit = d > r - 1.2 && d < r + 0.6 && dy > -0.6 && dy < 1.1;
                // An entity at the exact centre has no outward direction, so it is pushed along
                // the yaw instead of dividing by near zero.
                push = d < 0.001 ? dir : new Vec3(rel.x / d, 0, rel.z / d);
            } else {
                double along = rel.x * dir.x + rel.z * dir.z;
                // This is the perpendicular distance from the line's axis, taken with the
                // right-hand normal (-dir.z, dir.x).
                double across = Math.abs(rel.x * -dir.z + rel.z * dir.x);
                hit = along > r - 1.4 && along < r + 0.8
                        && across < width(0f) * 0.5 + 0.4 && dy > -0.8 && dy < 1.6;
                push = dir;
            }
            if (!hit) continue;

            // The entity is recorded before damage is applied, so each entity is hit at most once
            // per wave even if hurt() fails or kills it.
            struck.add(e.getUUID());
            // attributed to the owner as a mob attack while it is still loaded
            var src = owner == null ? null : level.getEntity(owner);
            DamageSource ds = src instanceof LivingEntity l
                    ? damageSources().mobAttack(l)
                    : damageSources().magic();
            // Invulnerability frames are cleared so the hit lands even right after other damage.
            e.invulnerableTime = 0;
            e.hurt(ds, damage);
            e.setDeltaMovement(e.getDeltaMovement().add(push.x * 1.4, 0.6, push.z * 1.4));
            // This makes the server send the new velocity to the client; for players, the
            // knockback would otherwise not show.
            e.hurtMarked = true;
        }
    }

    /** Dust, block debris and poofs along the front. */
    private void dust() {
        float r = reach(0f);
        int c = color();
        DustParticleOptions tint = new DustParticleOptions(new Vector3f(
                ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.6f);

        // Bursts scale the particle count with reach, up to 14, and pass it through LowPerf. Waves
        // from send(...) use a fixed 14 for RING or 5 for LINE.
        int n = isBurst() ? LowPerf.particles(Math.min(14, 4 + (int) r))
                : (mode() == RING ? 14 : 5);
        Vec3 dir = Vec3.directionFromRotation(0f, getYRot());
        for (int i = 0; i < n; i++) {
            Vec3 at;
            if (mode() == RING) {
                double a = random.nextDouble() * Math.PI * 2;
                at = position().add(Math.cos(a) * r, 0.1, Math.sin(a) * r);
            } else {
                double s = (random.nextDouble() - 0.5) * width(0f);
                at = position().add(dir.scale(r)).add(-dir.z * s, 0.1, dir.x * s);
            }
            level().addParticle(tint, at.x, at.y + random.nextDouble() * 0.6, at.z, 0, 0.05, 0);

            // rising terrain debris from the ground at the front
            BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
            BlockState ground = level().getBlockState(below);
            if (!ground.isAir() && random.nextInt(2) == 0) {
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        at.x, at.y + 0.1, at.z,
                        (random.nextDouble() - 0.5) * 0.3, 0.3 + random.nextDouble() * 0.2,
                        (random.nextDouble() - 0.5) * 0.3);
            }
            if (random.nextInt(4) == 0) {
                level().addParticle(ParticleTypes.POOF, at.x, at.y + 0.2, at.z, 0, 0.04, 0);
            }
        }
        // At spawn a ring also flashes an explosion at its centre.
        if (tickCount < 2 && mode() == RING) {
            level().addParticle(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(), 0, 0, 0);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, LINE);
        builder.define(COLOR, 0xD8D0E8);
        builder.define(HARMLESS, false);
        builder.define(SPEED, 0f);
        builder.define(LIFE, 0);
        builder.define(SHAKE, 0f);
    }

    /**
     * The wave is transient: it is never written to disk and keeps no saved data.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }

    /** The front moves away fast — never cull the wave early. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // A LINE reaches about 25 blocks and a ring about 19, so 24 blocks covers the default
        // fronts. A burst with a larger reach can still extend past it.
        return this.getBoundingBox().inflate(24, 2, 24);
    }
}
