package com.melmelix.ironman.suitfx.weapons;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A smoke screen. Sits where it was placed, swells to its radius, then holds
 * and fades. Two jobs, both server-side:
 * <ul>
 *   <li><b>Blindness</b> — mobs inside the cloud are blinded.</li>
 *   <li><b>Sight blocking</b> — mobs lose their target when they are inside
 *       the cloud, the target is hidden in a cloud, or a cloud lies between
 *       them ({@link #blocks}).</li>
 * </ul>
 */
public class SmokeCloudEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(SmokeCloudEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(SmokeCloudEntity.class, EntityDataSerializers.INT);

    public static final int GROW = 16;
    public static final int FADE = 40;

    private UUID owner;

    public SmokeCloudEntity(EntityType<? extends SmokeCloudEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    static SmokeCloudEntity create(ServerLevel level, ServerPlayer owner, Vec3 at,
            float radius, int life) {
        SmokeCloudEntity e = new SmokeCloudEntity(WeaponsRegistry.SMOKE_CLOUD.get(), level);
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        e.entityData.set(RADIUS, radius);
        e.entityData.set(LIFE, life);
        e.owner = owner.getUUID();
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 3.5f);
        builder.define(LIFE, 160);
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    public int life() {
        return entityData.get(LIFE);
    }

    /** Bloom progress 0→1 (ease-out). */
    public float grown(float a) {
        // GROW is 16, so the bloom is t = 0.5 at tick 8, which eases out to 0.75.
        float t = Math.min(1f, (tickCount + a) / (float) GROW);
        return 1f - (1f - t) * (1f - t);
    }

    /** Fade progress 1→0 over the final stretch of life. */
    public float density(float a) {
        float left = life() - (tickCount + a);
        // The value stays at 1 until FADE ticks remain and then falls linearly. With a life of
        // 160, it reads 0.5 at tick 140.
        return Math.max(0f, Math.min(1f, left / (float) FADE));
    }

    /** The volume the cloud actually fills right now. */
    public float radiusNow(float a) {
        // The cloud starts at 40% of its radius, reaches full radius when grown, and billows up to
        // 15% wider as it fades.
        return radius() * (0.4f + 0.6f * grown(a)) * (1f + 0.15f * (1f - density(a)));
    }

    /**
     * Blinding and sight blocking wait 4 ticks and stop once density drops to 0.5 or below, which
     * happens in the last FADE/2 ticks of life.
     */
    public boolean thick() {
        return tickCount >= 4 && density(0f) > 0.5f;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount > life()) {
            discard();
            return;
        }
        // Mobs are checked every 5 ticks. The 30-tick blindness outlasts that gap, so the effect
        // stays on for as long as the mob remains inside.
        if (tickCount % 5 == 0 && thick()) {
            float r = radiusNow(1f);
            Vec3 c = position();
            for (Mob mob : level().getEntitiesOfClass(Mob.class,
                    getBoundingBox().inflate(r + 24.0))) {
                boolean inside = mob.getBoundingBox().getCenter().distanceToSqr(c) < r * r;
                if (inside) {
                    mob.addEffect(new MobEffectInstance(
                            MobEffects.BLINDNESS, 30, 0, false, false));
                }
                LivingEntity t = mob.getTarget();
                if (t != null && (inside || hides(t)
                        || blocks(level(), mob.getEyePosition(), t.getEyePosition()))) {
                    mob.setTarget(null); // lost them in the smoke
                }
            }
        }
    }

    /** Is this entity inside a thick smoke cloud right now? */
    public static boolean hides(Entity entity) {
        if (entity == null) return false;
        Vec3 c = entity.getBoundingBox().getCenter();
        for (SmokeCloudEntity cloud : entity.level().getEntitiesOfClass(SmokeCloudEntity.class,
                entity.getBoundingBox().inflate(8.0), SmokeCloudEntity::thick)) {
            float r = cloud.radiusNow(1f);
            if (c.distanceToSqr(cloud.position()) < r * r) return true;
        }
        return false;
    }

    /** Does a thick cloud interrupt the straight line between the two points?
     *  (A padded AABB selects the candidates, then each is tested against the
     *  true segment.) */
    public static boolean blocks(Level level, Vec3 from, Vec3 to) {
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(from, to).inflate(6.0);
        // A padded box over a long sightline could span a huge area. Past 160 blocks on x or z,
        // only clouds within 80 of the target end are considered.
        if (box.getXsize() > 160.0 || box.getZsize() > 160.0) {
            // A far-flung sightline: bound the candidate set with a
            // radius-80 box around the end point.
            box = new net.minecraft.world.phys.AABB(to, to).inflate(80.0);
        }
        Vec3 dir = to.subtract(from);
        double len2 = dir.lengthSqr();
        for (SmokeCloudEntity cloud : level.getEntitiesOfClass(SmokeCloudEntity.class, box,
                SmokeCloudEntity::thick)) {
            // The sightline test uses 85% of the radius, so lines grazing the edge of the cloud
            // still count as clear.
            float r = cloud.radiusNow(1f) * 0.85f;
            Vec3 c = cloud.position();
            double along = len2 < 1.0e-6 ? 0.0
                    : Math.max(0.0, Math.min(1.0, c.subtract(from).dot(dir) / len2));
            if (from.add(dir.scale(along)).distanceToSqr(c) < r * r) return true;
        }
        return false;
    }

    public UUID owner() {
        return owner;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Clouds are never saved, so they vanish on unload and owner stays null in any cloud not
        // made through create().
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 160.0 * 160.0;
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(radius() + 1.5);
    }
}
