/*
 * A drop pod that is never saved. It flies in a straight line at a fixed speed to a marked point,
 * repainting rings at the mark while it falls. On the server, tick steps it toward the mark until
 * it is within one step; land then snaps it there, raises the synced LANDED flag, cracks ground
 * and shakes nearby players for the fight, and hurts and knocks back non-allied living things in
 * the blast circle. OPEN_AFTER ticks after landing it unloads the squad into the fight, and
 * GONE_AFTER ticks after landing it is discarded. On clients, the synced flag switches clientFx
 * from a flame trail to idle smoke and stamps landSeen.
 */
package com.melmelix.mischief.loki;

import com.melmelix.cinema.ScreenFx;

import javax.annotation.Nullable;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A drop pod flying to a marked spot. On landing it crushes and knocks back
 * whatever stands nearby, and a moment later opens to unload a squad into the
 * fight. It is never saved.
 */
public class LokiPodEntity extends Entity {

    /** Whether it has landed, synced to clients. */
    private static final EntityDataAccessor<Integer> LANDED =
            SynchedEntityData.defineId(LokiPodEntity.class, EntityDataSerializers.INT);

    /** Crush radius. Blocks, horizontal. */
    public static final double BLAST = 2.6;
    /** Blocks per tick. */
    public static final double SPEED = 1.35;
    /** Ticks between landing and the door opening. */
    public static final int OPEN_AFTER = 12;
    /** Ticks after landing before the husk is reclaimed. */
    public static final int GONE_AFTER = 120;

    /**
     * RGB components from 0 to 1, shared by the mark rings, the trail dust and the vanishing puff.
     */
    static final Vector3f VIOLET = new Vector3f(0.62f, 0.32f, 1.0f);

    /** Where it lands. */
    @Nullable Vec3 mark;
    /** The fight that launched it; without one nothing is unloaded. */
    @Nullable LokiBattle.Fight fight;
    /** Squad size unloaded when the door opens. */
    int squad = 2;
    /** Crush damage. */
    float damage = 6f;

    /** Server-side tick of landing, -1 while still in flight. */
    private int landedAt = -1;

    /** Client-side: the first tick a client saw it landed, for the impact FX. */
    public int landSeen = -1;

    public LokiPodEntity(EntityType<? extends LokiPodEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity, its position changes only through the setPos calls in
        // tick and land.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Starts at 0, meaning in flight. land sets it to 1, and nothing sets it back.
        builder.define(LANDED, 0);
    }

    public boolean landed() {
        return entityData.get(LANDED) > 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The key is checked first, so syncs of other values leave landSeen alone. The stamp is
        // taken once, when the flag turns on.
        if (LANDED.equals(key) && landed()) {
            landSeen = tickCount;
        }
    }

    /** Launch a pod from {@code from} towards {@code mark}. */
    static LokiPodEntity launch(ServerLevel level, LokiBattle.Fight fight, Vec3 from, Vec3 mark,
                                int squad, float damage) {
        // Builds the pod directly instead of spawning it by type, which the entity type forbids
        // with noSummon. Its fields are set before addFreshEntity, so the first tick already sees
        // the mark.
        LokiPodEntity pod = new LokiPodEntity(LokiRegistry.POD.get(), level);
        pod.fight = fight;
        pod.mark = mark;
        pod.squad = squad;
        pod.damage = damage;

        Vec3 to = mark.subtract(from);
        // If from equals mark, normalize returns the zero vector and the pod starts without
        // motion. The first server tick then finds a distance of 0, which is within SPEED, and
        // lands it.
        Vec3 dir = to.normalize();
        // Yaw is atan2(-dx, dz) turned into degrees by the 180/π factor, with yaw 0 facing +z. For
        // example, heading along +x gives atan2(-1, 0) = -90°. Pitch stays 0.
        pod.moveTo(from.x, from.y, from.z, (float) (Mth.atan2(-dir.x, dir.z) * 57.2957763671875), 0);
        // This initial motion serves only until the first tick, which replaces it with a fresh
        // step toward the mark.
        pod.setDeltaMovement(dir.scale(SPEED));
        level.addFreshEntity(pod);
        return pod;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientFx();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // A pod built without launch has no mark and is removed on its first server tick. The
        // 600-tick cap, thirty seconds at 20 ticks per second, counts from spawn rather than from
        // landing, so it also cuts short a pod that landed late in that window.
        if (mark == null || tickCount > 20 * 30) {
            discard();
            return;
        }
        if (landedAt < 0) {
            Vec3 to = mark.subtract(position());
            double d = to.length();
            // Every fourth tick redraws a wide ring at the crush radius and a small one at the
            // centre. Both sit 0.1 above the mark so they do not sink into the ground.
            if (tickCount % 4 == 0) {
                // The mark stays painted for the whole fall.
                LokiBossEntity.ring(level, mark.add(0, 0.1, 0), BLAST, VIOLET, 1.3f, 26);
                LokiBossEntity.ring(level, mark.add(0, 0.1, 0), 0.6, VIOLET, 1.0f, 8);
            }
            // Landing once within one step stops overshoot. At distance 1.0, the next 1.35-block
            // step would pass the mark, so land snaps to it instead.
            if (d <= SPEED) {
                land(level);
                return;
            }
            // Re-aims from the current position each tick, and scaling by SPEED / d makes every
            // step exactly 1.35 blocks. From 13.5 blocks out, the pod takes nine steps and lands
            // on the tenth tick.
            Vec3 step = to.scale(SPEED / d);
            setDeltaMovement(step);
            setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
            if (tickCount % 10 == 0) {
                level.playSound(null, getX(), getY(), getZ(),
                        SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 3f, 0.5f);
            }
            return;
        }

        // OPEN_AFTER is matched with ==, so the door opens and the squad unloads exactly once, on
        // the twelfth tick after landing.
        int since = tickCount - landedAt;
        if (since == OPEN_AFTER) {
            // The door opens and the squad comes out.
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 1.4f, 0.6f);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 1.0f, 0.7f);
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.0, getZ(),
                    18, 0.6, 0.4, 0.6, 0.06);
            // Without a fight there is nowhere to add the squad, so only the sounds and cloud
            // play.
            if (fight != null) {
                LokiSetPieces.unload(level, fight, position(), squad);
            }
        }
        // Uses >=, so the pod is removed even if a tick was missed at exactly 120.
        if (since >= GONE_AFTER) {
            level.sendParticles(new DustParticleOptions(VIOLET, 1.2f),
                    getX(), getY() + 1.0, getZ(), 16, 0.5, 0.8, 0.5, 0.02);
            discard();
        }
    }

    private void land(ServerLevel level) {
        setPos(mark.x, mark.y, mark.z);
        setDeltaMovement(Vec3.ZERO);
        // A landedAt of 0 or more sends every later tick down the post-landing branch. The LANDED
        // flag carries the same fact to clients.
        landedAt = tickCount;
        entityData.set(LANDED, 1);

        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.7f);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f, 0.5f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 0.5, getZ(),
                1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                30, 1.4, 0.3, 1.4, 0.05);
        LokiBossEntity.ring(level, position().add(0, 0.15, 0), BLAST, VIOLET, 1.8f, 34);

        if (fight != null) {
            // The ground cracks and the shake reach only fight members, so a pod without a fight
            // skips both but still deals damage.
            LokiSetPieces.crack(level, fight, position(), 2.5, 5);
            for (ServerPlayer p : fight.everyone(level)) {
                // Distances are squared to avoid a root: 24 * 24 is 576. Players inside 24 blocks
                // shake at 0.25 strength, and those inside 8 blocks at 0.6.
                if (p.distanceToSqr(this) < 24 * 24) {
                    ScreenFx.shake(p, 10, p.distanceToSqr(this) < 8 * 8 ? 0.6f : 0.25f);
                }
            }
        }

        LokiBossEntity boss = fight != null ? fight.boss : null;
        // Damage counts as magic credited to the boss when the fight has one, otherwise as an
        // explosion with no attacker.
        DamageSource src = boss != null
                ? damageSources().indirectMagic(this, boss)
                : damageSources().explosion(this, null);
        // The box reaches BLAST across and 2 blocks up and down. The circle test below trims its
        // corners, and allies of the boss are filtered out here.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(BLAST, 2, BLAST),
                e -> e.isAlive() && !LokiBossEntity.allied(e))) {
            if (e instanceof Player p && (p.isSpectator() || p.isCreative())) {
                continue;
            }
            // Only the horizontal offset counts toward the radius. A target 2 across and 1.9 up is
            // at 2.0 and is hit. The || order means hurt is only tried inside the circle, and a
            // target that refuses the damage also gets no knockback.
            Vec3 away = e.position().subtract(position()).multiply(1, 0, 1);
            if (away.length() > BLAST || !e.hurt(src, damage)) {
                continue;
            }
            // A target right on the centre gets a fixed +x push, so normalize is never fed a
            // near-zero vector. knockback moves against the direction it is given, so passing -a
            // pushes away from the pod.
            Vec3 a = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
            e.knockback(1.0, -a.x, -a.z);
            e.setDeltaMovement(e.getDeltaMovement().add(0, 0.4, 0));
            // Flags the velocity change so the server sends it to clients, and the upward 0.4 lift
            // shows at once.
            e.hurtMarked = true;
        }
    }

    private void clientFx() {
        if (!landed()) {
            // Nothing is drawn on the first tick alive.
            if (tickCount <= 1) {
                return;
            }
            // Trail particles sit behind the pod along its negative velocity. A random k between 0
            // and 1 spreads the three flames over one tick's travel, and the smoke trails 1.5
            // ticks back.
            Vec3 v = getDeltaMovement();
            for (int i = 0; i < 3; i++) {
                double k = random.nextDouble();
                level().addParticle(ParticleTypes.FLAME,
                        getX() - v.x * k, getY() + 1.6 - v.y * k, getZ() - v.z * k,
                        (random.nextDouble() - 0.5) * 0.05, 0.02, (random.nextDouble() - 0.5) * 0.05);
            }
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                    getX() - v.x * 1.5, getY() + 2.0 - v.y * 1.5, getZ() - v.z * 1.5,
                    0, 0.03, 0);
            level().addParticle(new DustParticleOptions(VIOLET, 1.5f),
                    getX(), getY() + 1.2, getZ(), 0, 0, 0);
        } else if (tickCount % 3 == 0) {
            level().addParticle(ParticleTypes.SMOKE,
                    getX() + (random.nextDouble() - 0.5) * 1.2, getY() + 0.4,
                    getZ() + (random.nextDouble() - 0.5) * 1.2,
                    0, 0.04, 0);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Refusing every hit keeps the pod alive until the fall cap or GONE_AFTER removes it.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The pod is never written to disk, so the save hooks below have nothing to read or write.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Renders out to 256 blocks; the comparison is on the squared distance, 65536.
        return d < 256.0 * 256.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
