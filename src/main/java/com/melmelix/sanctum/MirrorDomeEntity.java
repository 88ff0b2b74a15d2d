/*
 * Runs a spherical wall around a fixed centre on the server, keeping trapped entities inside and
 * pushing untrapped players outside with a teleport plus a velocity kick. Trapping is tracked per
 * dome in a UUID set and globally in a static set shared by every dome, and that global set feeds
 * a teleport veto. Each tick grows the age counter, bounces entities near the wall and counts
 * ticks without a trapped player, and after more than 100 such ticks the dome collapses. Collapse
 * releases its entities, then the synced fall counter shrinks the dome over 20 ticks before it
 * discards itself.
 */
package com.melmelix.sanctum;

import com.melmelix.registry.ModEntities;
import com.melmelix.world.TeleportLock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The mirror dome: a sphere of shimmering glass. Trapped entities are kept
 * inside, untrapped players are pushed out. Walls bounce, not block.
 */
public class MirrorDomeEntity extends Entity {

    /**
     * The bounce checks in tick use this full radius even while the dome is still growing;
     * GROW_TICKS is how long size takes to reach 1.
     */
    public static final float RADIUS = 18f;
    public static final int GROW_TICKS = 24;

    /**
     * Synced so the client can compute size() for rendering without any other state.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(
            MirrorDomeEntity.class, EntityDataSerializers.INT);
    /** -1 standing; otherwise ticks since the dome began to collapse. */
    private static final EntityDataAccessor<Integer> FALLING = SynchedEntityData.defineId(
            MirrorDomeEntity.class, EntityDataSerializers.INT);

    // entities trapped by any dome; TeleportLock refuses to move them
    private static final Set<UUID> TRAPPED =
            ConcurrentHashMap.newKeySet();
    // domes currently holding at least one trapped entity
    private static final Set<MirrorDomeEntity> DOMES =
            ConcurrentHashMap.newKeySet();
    static {
        // Registered once when the class loads, so the veto consults the shared set for all domes
        // at once.
        TeleportLock.add(p -> TRAPPED.contains(p.getUUID()));
    }

    /**
     * This dome's own trapped UUIDs; other domes read it during release to decide whether an id is
     * still held.
     */
    private final Set<UUID> inside = new HashSet<>();
    /**
     * Consecutive server ticks in which this dome saw none of its trapped players.
     */
    private int empty;

    public MirrorDomeEntity(EntityType<? extends MirrorDomeEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the dome fixed at its centre.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static MirrorDomeEntity create(Level level, Vec3 centre) {
        MirrorDomeEntity dome = new MirrorDomeEntity(ModEntities.MIRROR_DOME.get(), level);
        // Only positions the new entity with zero rotation; it is not added to the level here.
        dome.moveTo(centre.x, centre.y, centre.z, 0, 0);
        return dome;
    }

    /** trap an entity inside the dome's walls; only {@link #release} lets it out */
    public void trap(Entity entity) {
        // An entity may sit in several domes' inside sets at once, and the shared set holds it
        // until none of them does.
        inside.add(entity.getUUID());
        DOMES.add(this);
        TRAPPED.add(entity.getUUID());
    }

    /** whether any dome currently holds this entity */
    public static boolean isTrapped(Entity entity) {
        return TRAPPED.contains(entity.getUUID());
    }

    /** scale factor in [0,1], interpolated, for the grow/collapse animation */
    public float size(float partialTick) {
        int falling = entityData.get(FALLING);
        if (falling >= 0) {
            // Shrinks linearly over 20 ticks, e.g. falling 10 with partialTick 0.5 gives 1 -
            // 10.5/20 = 0.475, clamped at 0.
            return Math.max(0f, 1f - (falling + partialTick) / 20f);
        }
        // Grows linearly, e.g. AGE 12 gives 12/24 = 0.5, capped at 1 once 24 ticks have passed.
        return Math.min(1f, (entityData.get(AGE) + partialTick) / (float) GROW_TICKS);
    }

    public int age() {
        return entityData.get(AGE);
    }

    public boolean contains(Vec3 point) {
        // Uses the current animated size, so a growing dome at AGE 12 only contains points within
        // 9 blocks; the test is strictly less than.
        float scaled = RADIUS * size(0f);
        return point.distanceToSqr(position()) < scaled * scaled;
    }

    /** begin shattering */
    public void collapse() {
        // The guard makes sounds and release happen once, even if both collapse and the idle
        // timeout call this.
        if (entityData.get(FALLING) < 0) {
            entityData.set(FALLING, 0);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
            release();
        }
    }

    private void release() {
        // Removes only this dome's entities, keeping any that another dome still holds.
        DOMES.remove(this);
        // This dome has already left DOMES, so the inner loop only finds other domes that still
        // hold the id.
        for (UUID id : inside) {
            boolean held = false;
            for (MirrorDomeEntity other : DOMES) {
                if (other.inside.contains(id)) {
                    held = true;
                    break;
                }
            }
            if (!held) {
                TRAPPED.remove(id);
            }
        }
        // Clearing makes a second call, as when remove follows collapse, do nothing.
        inside.clear();
    }

    @Override
    public void tick() {
        super.tick();
        // All movement and timing run on the server; clients only read the synced values.
        if (level().isClientSide) return;

        entityData.set(AGE, age() + 1);

        int falling = entityData.get(FALLING);
        if (falling >= 0) {
            entityData.set(FALLING, falling + 1);
            // Collapse writes 0, and the tick that reads 20 writes 21 and discards, so the dome
            // lasts 21 ticks after collapse while size hits 0 at 20.
            if (falling >= 20) {
                discard();
            }
            return;
        }

        ServerLevel sl = (ServerLevel) level();
        boolean playerCaged = false;
        Vec3 centre = position();
        // look slightly beyond the wall so we can catch and bounce
        List<LivingEntity> nearby = sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(RADIUS + 8), LivingEntity::isAlive);

        for (LivingEntity entity : nearby) {
            // Distances are measured from the entity's mid-height, not its feet.
            Vec3 pos = entity.position().add(0, entity.getBbHeight() / 2, 0);
            Vec3 fromCentre = pos.subtract(centre);
            double dist = fromCentre.length();

            // This comes before the caged check, so an exempt trapped player also does not reset
            // the idle counter.
            if (TeleportLock.exempt(entity)) continue;

            // the wall bounces rather than blocking motion cold
            boolean caged = inside.contains(entity.getUUID());
            if (caged && entity instanceof ServerPlayer) {
                playerCaged = true;
            }
            // Past 16.5 blocks the entity is set back to 15.5, one block clear of the trigger so
            // it is not caught again on the next tick, and sent inward at 0.4 per tick.
            if (caged && dist > RADIUS - 1.5) {
                // inner wall: put the entity back inside and push it toward the centre
                Vec3 dir = fromCentre.normalize();
                Vec3 near = centre.add(dir.scale(RADIUS - 2.5));
                entity.teleportTo(near.x, near.y - entity.getBbHeight() / 2, near.z);
                entity.setDeltaMovement(dir.scale(-0.4));
                // Marks the entity so the server sends the new velocity to its client.
                entity.hurtMarked = true;
                ripple(sl, pos);
            } else if (!caged && entity instanceof ServerPlayer
                    && dist < RADIUS + 0.5) {
                // outer wall: put the player just outside, never lower than
                // they stood, and push them away
                Vec3 outward = dist < 0.01 ? new Vec3(1, 0, 0) : fromCentre.normalize();
                Vec3 far = centre.add(outward.scale(RADIUS + 1.5));
                // Placed at 19.5 blocks, one beyond the 18.5 trigger; the max keeps the feet from
                // being set lower than they stood.
                entity.teleportTo(far.x, Math.max(far.y - entity.getBbHeight() / 2, entity.getY()), far.z);
                entity.setDeltaMovement(outward.scale(0.5));
                entity.hurtMarked = true;
                ripple(sl, pos);
            }
        }

        if (playerCaged) {
            empty = 0;
        } else {
            empty++;
        }

        // no trapped player left for over 100 ticks: shatter
        if (empty > 100) {
            collapse();
        }

        // AGE has already been incremented, so the hum first plays at AGE 40 and then every 40
        // ticks.
        if (age() % 40 == 0) {
            sl.playSound(null, centre.x, centre.y, centre.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.HOSTILE, 1.5f, 0.5f);
        }
    }

    private void ripple(ServerLevel sl, Vec3 pos) {
        sl.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y, pos.z,
                20, 0.6, 0.8, 0.6, 0.05);
        sl.playSound(null, pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide) {
            // On the server this clears the dome's entities from the shared set whenever the dome
            // leaves the level for any reason.
            release();
        }
        super.remove(reason);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AGE, 0);
        builder.define(FALLING, -1);
    }

    @Override
    public boolean shouldBeSaved() {
        // Domes are never saved, so neither a dome nor its trap state survives a reload, and the
        // empty save methods below match that.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Every damage source is ignored.
        return false;
    }

    /**
     * An empty kill leaves the dome in place; it ends through collapse or removal.
     */
    @Override
    public void kill() {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered up to 128 blocks away.
        return distance < 128 * 128;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Grown by 19 blocks so the 18-block sphere drawn by the renderer is not culled when the
        // entity's own small box is off screen.
        return getBoundingBox().inflate(RADIUS + 1);
    }
}
