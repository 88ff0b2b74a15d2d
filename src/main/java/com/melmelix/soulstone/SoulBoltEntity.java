package com.melmelix.soulstone;

import com.melmelix.registry.ModEntities;

import java.util.ArrayDeque;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Soul Stone projectiles: falling meteors, homing bolts and straight blasts.
 *
 * <p>Owner-linked like every boss effect here: on the server the bolt is
 * tied to the {@link SoulStoneEntity} that created it and is discarded once
 * that owner is gone. Three kinds share the entity, handled one switch at a
 * time rather than as subclasses.</p>
 */
public class SoulBoltEntity extends Entity {

    /** Falls from the sky onto a fixed crater. */
    public static final int METEOR = 0;

    /** Steers toward its mark. */
    public static final int HOMING = 1;

    /** Flies straight along its direction. */
    public static final int BLAST = 2;

    /** Ticks a meteor takes to fall to its crater. */
    public static final int METEOR_FALL = 55;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SoulBoltEntity.class, EntityDataSerializers.INT);
    /** Crater; meteors only. Synced so clients know where it lands. */
    private static final EntityDataAccessor<Vector3f> TARGET =
            SynchedEntityData.defineId(SoulBoltEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Set only on the server, through make. Clients keep null and only draw.
     */
    private SoulStoneEntity owner;

    /** Homing only: whom to chase. */
    private LivingEntity mark;

    /** Velocity per tick. Homing and blast only. */
    private Vec3 vel = Vec3.ZERO;

    /** Start of the fall. Meteors only. */
    private Vec3 from = Vec3.ZERO;

    /**
     * Newest first: where the bolt has been, for the drawn trail. Not
     * synced: every client builds it from its own view of the bolt.
     */
    public final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    public SoulBoltEntity(EntityType<? extends SoulBoltEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    private static SoulBoltEntity make(SoulStoneEntity owner, int kind, Vec3 at) {
        SoulBoltEntity b = new SoulBoltEntity(ModEntities.SOUL_BOLT.get(), owner.level());
        b.owner = owner;
        b.entityData.set(KIND, kind);
        b.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        b.from = at;
        return b;
    }

    public static void meteor(SoulStoneEntity owner, Vec3 land) {
        // Starts 120 blocks up, offset at random within a 26-block square.
        Vec3 start = land.add(26.0 * (owner.getRandom().nextDouble() - 0.5),
                120.0, 26.0 * (owner.getRandom().nextDouble() - 0.5));
        SoulBoltEntity b = make(owner, METEOR, start);
        b.entityData.set(TARGET, new Vector3f((float) land.x, (float) land.y, (float) land.z));
        owner.level().addFreshEntity(b);
    }

    public static void homing(SoulStoneEntity owner, Vec3 at, Vec3 out, LivingEntity mark) {
        SoulBoltEntity b = make(owner, HOMING, at);
        b.vel = out;
        b.mark = mark;
        owner.level().addFreshEntity(b);
    }

    public static void blast(SoulStoneEntity owner, Vec3 at, Vec3 dir) {
        SoulBoltEntity b = make(owner, BLAST, at);
        b.vel = dir.scale(2.6);
        owner.level().addFreshEntity(b);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, METEOR);
        builder.define(TARGET, new Vector3f());
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public Vec3 target() {
        return new Vec3(this.entityData.get(TARGET));
    }

    /** Model scale, blocks. */
    public float size() {
        return switch (kind()) {
            case METEOR -> 3.0F;
            case HOMING -> 1.1F;
            default -> 1.4F;
        };
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // Short trail, longer for meteors, and one spark per tick.
            trail.addFirst(this.position());
            while (trail.size() > (kind() == METEOR ? 14 : 9)) trail.pollLast();

            this.level().addParticle(
                    new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.55F, 0.12F), size() * 0.8F),
                    this.getX() + (this.random.nextDouble() - 0.5) * size(),
                    this.getY() + (this.random.nextDouble() - 0.5) * size(),
                    this.getZ() + (this.random.nextDouble() - 0.5) * size(),
                    0.0, 0.0, 0.0);
            return;
        }

        // Linked to the stone: a bolt whose boss is gone, or loaded without
        // one, has nothing telling it where to land.
        if (owner == null || owner.isRemoved()) { this.discard(); return; }

        switch (kind()) {
            case METEOR -> {
                // Eases in over METEOR_FALL ticks, speeding up as it falls.
                float k = Math.min(1.0F, this.tickCount / (float) METEOR_FALL);
                // Squaring k eases the fall in: at tick 27, k is about 0.49 and the bolt has
                // covered about 24% of the path.
                Vec3 at = from.lerp(target(), k * k);
                this.setPos(at.x, at.y, at.z);
                // From tick 55 on, k stays at 1 and the meteor bursts on its crater. Burst
                // discards it, so this happens only once.
                if (k >= 1.0F) burst(target(), 6.0, 20.0F, true);
            }
            case HOMING -> {
                if (mark != null && mark.isAlive()) {
                    Vec3 to = mark.position().add(0.0, mark.getBbHeight() * 0.55, 0.0)
                            .subtract(this.position());
                    // Skips steering when the bolt sits on the aim point, where normalize would
                    // have no direction.
                    if (to.lengthSqr() > 1.0e-4) {
                        // Blends a little toward a 1.5 blocks/tick course at the mark each tick.
                        vel = vel.add(to.normalize().scale(1.5).subtract(vel).scale(0.07));
                    }
                }
                move();
                // A homing bolt that is still flying after 160 ticks bursts where it is.
                if (this.tickCount > 160) burst(this.position(), 2.5, 10.0F, false);
            }
            default -> {
                move();
                // A blast that hits nothing is discarded after 80 ticks without bursting.
                if (this.tickCount > 80) this.discard();
            }
        }
    }

    private void move() {
        Vec3 at = this.position().add(vel);
        this.setPos(at.x, at.y, at.z);

        // Below the deck: burst.
        if (at.y < 4.7) {
            burst(at, kind() == BLAST ? 3.5 : 2.5, kind() == BLAST ? 12.0F : 10.0F, false);
            return;
        }
        ServerPlayer p = owner.fighter();
        // Only the owner's fighter is tested for contact, with a margin of 0.4 plus half the model
        // size. The burst itself still damages every player within its radius.
        if (p != null && p.getBoundingBox().inflate(0.4 + size() * 0.5).contains(at)) {
            burst(at, kind() == BLAST ? 3.5 : 2.5, kind() == BLAST ? 12.0F : 10.0F, false);
        }
    }

    /**
     * Detonate: owner-sourced damage and outward knockback to every player
     * within the radius, then discard.
     */
    private void burst(Vec3 at, double radius, float base, boolean big) {
        // Burst can be reached twice in one tick, from move and again from the homing timeout.
        // This guard makes it run only once.
        if (this.isRemoved()) return;
        ServerLevel level = (ServerLevel) this.level();
        level.sendParticles(big ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                at.x, at.y + 0.5, at.z, big ? 1 : 2, 0.5, 0.5, 0.5, 0.0);
        level.sendParticles(new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.55F, 0.12F), 3.0F),
                at.x, at.y + 0.5, at.z, big ? 80 : 25, radius * 0.4, radius * 0.3, radius * 0.4, 0.0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, big ? 4.0F : 2.0F, big ? 0.5F : 0.9F);
        if (big) {
            level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.6, at.z,
                    60, radius * 0.5, 0.4, radius * 0.5, 0.3);
            owner.quake(0.5F);
        }

        for (ServerPlayer p : level.players()) {
            // Distance is measured from 0.9 blocks above the player's feet.
            if (p.isSpectator() || p.position().add(0.0, 0.9, 0.0).distanceTo(at) > radius) continue;
            p.hurt(owner.damageSources().indirectMagic(this, owner), base);
            if (!p.isCreative()) {
                Vec3 out = p.position().subtract(at).multiply(1.0, 0.0, 1.0);
                // A player standing on the burst point gets no sideways push, only the upward one,
                // so normalize never sees a zero vector.
                out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize();
                p.setDeltaMovement(p.getDeltaMovement().add(out.scale(big ? 1.6 : 0.8))
                        .add(0.0, big ? 0.8 : 0.4, 0.0));
                // Marks the player so the new velocity is sent to their client.
                p.hurtMarked = true;
            }
        }
        this.discard();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** Visible from far off. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 400 blocks, compared as a square.
        return distance < 400.0 * 400.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        if (kind() == METEOR) {
            Vec3 t = target();
            // A meteor's culling box stretches from the bolt to its crater, so the fall stays
            // drawn while the bolt is far above the view.
            return this.getBoundingBox().minmax(new AABB(t, t)).inflate(8.0);
        }
        return this.getBoundingBox().inflate(4.0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
