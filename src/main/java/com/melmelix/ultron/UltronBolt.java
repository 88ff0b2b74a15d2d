/*
 * A hostile projectile entity that the server moves one velocity step per tick and destroys on its
 * first hit. launch sets owner, damage, radius, gravity, synced kind, position and velocity; home
 * and harmless optionally add a homing target or strip damage. Each server tick ages the bolt,
 * applies gravity, bends it toward a living target, then clips blocks and sweeps entities along
 * the step. Any hit calls burst, which plays effects, deals area damage with knockback and
 * discards the bolt. Clients only draw trails and, for most kinds, advance the position locally.
 */
package com.melmelix.ultron;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.client.LowPerf;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hostile projectile whose look is chosen by its synced kind.
 *
 * <p>Motion is driven by the server: optional gravity and homing, a block clip
 * and an entity sweep each tick, and a burst on the first hit. Clients draw
 * trail particles and extrapolate the light kinds between position syncs.</p>
 */
public class UltronBolt extends Entity {

    // ── render profiles ─────────────────────────────────────────────────────
    public static final int K_BOT = 0;
    public static final int K_DRONE = 1;
    public static final int K_SHELL = 2;
    public static final int K_REPULSOR = 3;
    public static final int K_BOMB = 4;
    public static final int K_DEBRIS = 5;
    public static final int K_PLASMA = 6;

    /**
     * Synced so clients can pick trail particles and decide whether to extrapolate; it reads 0
     * (K_BOT) until launch sets it.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(UltronBolt.class, EntityDataSerializers.INT);

    /**
     * Kept as an id and resolved only at burst time; if the owner is gone the damage source falls
     * back to plain magic.
     */
    private UUID owner;
    private float damage;
    private double radius;
    private double gravity;
    /**
     * Server ticks lived; the bolt is discarded on its 161st tick without bursting.
     */
    private int life;
    @Nullable private UUID homing;
    /**
     * Blend weight toward the target. For example, with turn 0.2 and the heading along +x while
     * the target lies along +z, the new direction is (0.8, 0, 0.2) normalised and rescaled to the
     * old speed.
     */
    private float turn;
    /** True for shots that deal no damage and ignore entities, bursting only on blocks. */
    private boolean harmless;

    public UltronBolt(EntityType<? extends UltronBolt> type, Level level) {
        super(type, level);
        // Vanilla collision is off because tick moves the bolt with setPos and does its own block
        // clip.
        this.noPhysics = true;
    }

    /** server */
    void launch(Entity from, Vec3 at, Vec3 vel, int kind, float damage, double radius, double gravity) {
        this.owner = from.getUUID();
        this.damage = damage;
        this.radius = radius;
        this.gravity = gravity;
        this.entityData.set(KIND, kind);
        this.moveTo(at.x, at.y, at.z, 0, 0);
        this.setDeltaMovement(vel);
    }

    /**
     * Homing only begins once life exceeds 3, so the first three server ticks fly straight.
     */
    void home(LivingEntity target, float turn) {
        this.homing = target.getUUID();
        this.turn = turn;
    }

    /** Make the shot purely visual: no damage, no radius, passes through entities. */
    void harmless() {
        // The flag alone blocks damage in burst, so a later launch that restores damage still does
        // no harm.
        this.harmless = true;
        this.damage = 0;
        this.radius = 0;
    }

    public int kind() { return entityData.get(KIND); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(KIND, 0); }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        int kind = kind();
        // Heavy kinds get a wider entity sweep, a smoke trail and the large burst.
        boolean heavy = kind == K_SHELL || kind == K_BOMB || kind == K_DEBRIS;

        if (level().isClientSide) {
            // In low-performance mode the trail particle is drawn only on every other tick.
            if (!LowPerf.on() || tickCount % 2 == 0) {
                level().addParticle(kind == K_DEBRIS ? ParticleTypes.SMOKE : UltronUnitEntity.RED,
                        getX(), getY(), getZ(), 0, 0, 0);
            }
            if (heavy && tickCount % 2 == 0) {
                level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0.02, 0);
            }
            // Shells and debris are not extrapolated on the client; they follow
            // the server's position syncs.
            if (kind != K_SHELL && kind != K_DEBRIS) {
                setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();

        if (++life > 160) { discard(); return; }

        if (gravity != 0) {
            v = v.add(0, -gravity, 0);
            setDeltaMovement(v);
        }
        if (homing != null && turn > 0 && life > 3
                && level.getEntity(homing) instanceof LivingEntity t && t.isAlive()) {
            // Bend the heading toward the target without changing the speed.
            double sp = v.length();
            Vec3 want = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(position());
            if (sp > 1.0E-4 && want.lengthSqr() > 1.0E-4) {
                Vec3 nv = v.scale(1.0 / sp).scale(1.0 - turn).add(want.normalize().scale(turn));
                // If the blend cancels out, for example a target directly behind with turn 0.5,
                // the old velocity is kept.
                v = nv.lengthSqr() < 1.0E-6 ? v : nv.normalize().scale(sp);
                setDeltaMovement(v);
                // Forces the new velocity to be sent to clients so their extrapolation follows the
                // bend.
                hurtMarked = true;
            }
        }

        Vec3 from = position();
        Vec3 to = from.add(v);
        HitResult hr = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));

        LivingEntity hit = null;
        // The box is the bolt's box stretched along this tick's motion and padded. The first
        // qualifying entity in list order is taken, not the nearest.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox()
                .expandTowards(v).inflate(heavy ? 0.6 : 0.35))) {
            if (UltronUnitEntity.ours(e) || !e.isAlive() || e.isSpectator()) continue;
            hit = e;
            break;
        }
        // A harmless shot only cares about the wall — entities pass through it.
        if (harmless) hit = null;
        // Nothing in the way, so the bolt advances the full step.
        if (hit == null && hr.getType() == HitResult.Type.MISS) {
            setPos(to.x, to.y, to.z);
            return;
        }
        // An entity hit takes priority over a block hit even if the block is closer, and the burst
        // is centred on the entity's mid-body.
        burst(level, hit != null ? hit.position().add(0, hit.getBbHeight() * 0.5, 0) : hr.getLocation(), heavy);
    }

    private void burst(ServerLevel level, Vec3 at, boolean heavy) {
        Entity src = owner == null ? null : level.getEntity(owner);
        if (heavy) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.3, at.z,
                    1, 0, 0, 0, 0);
            level.sendParticles(UltronUnitEntity.RED_BIG, at.x, at.y + 0.4, at.z, 24,
                    radius * 0.4, 0.4, radius * 0.4, 0.02);
            level.playSound(null, at.x, at.y, at.z,
                    kind() == K_DEBRIS ? UltronRegistry.DEBRIS.get() : UltronRegistry.BOMBARD_HIT.get(),
                    SoundSource.HOSTILE, 2.0F, 0.95F + random.nextFloat() * 0.1F);
            // Shake the screens of players nearby.
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(at, at).inflate(14))) {
                ScreenFx.shake(p, 8, 0.4F);
            }
        } else {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(UltronUnitEntity.RED, at.x, at.y, at.z, 10, 0.4, 0.4, 0.4, 0.02);
            level.playSound(null, at.x, at.y, at.z, UltronRegistry.BOT_SHOT.get(),
                    SoundSource.HOSTILE, 0.7F, 1.7F);
        }
        if (kind() == K_PLASMA) UltronFx.send(level, 0, at, getDeltaMovement(), 1.0F, 9, 0);
        if (!harmless && !(damage <= 0)) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius, radius, radius))) {
                if (UltronUnitEntity.ours(e)) continue;
                // Measure from the middle of the body, not its feet.
                double reach = e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(at);
                // A target counts as reached if its centre is within radius plus half its width.
                // For example, with radius 3 and width 0.6, up to 3.3 blocks.
                if (reach > radius + e.getBbWidth() * 0.5) continue;
                // hurt returns true only if the damage landed, so blocked or immune targets get no
                // knockback.
                if (e.hurt(src instanceof LivingEntity l ? damageSources().indirectMagic(this, l)
                        : damageSources().magic(), damage)) {
                    Vec3 d = e.position().subtract(at).multiply(1, 0, 1);
                    // An entity straight above or below the burst gets no horizontal push, only
                    // the upward one.
                    d = d.lengthSqr() < 1.0E-4 ? Vec3.ZERO : d.normalize();
                    e.push(d.x * (heavy ? 0.9 : 0.4), heavy ? 0.45 : 0.2, d.z * (heavy ? 0.9 : 0.4));
                    e.hurtMarked = true;
                }
            }
        }
        // Discarded after one burst, so a bolt never hits twice.
        discard();
    }

    /**
     * Never saved, and the save hooks are empty, so bolts vanish rather than persist across
     * unloads.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean isPickable() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 128 * 128; }
}
