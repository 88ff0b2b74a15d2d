/*
 * A projectile entity that covers three kinds of shot: straight bolts, straight lasers and
 * gravity-pulled grenades. The static factories fire and lob spawn a shot with an owner, damage,
 * kind and velocity. Kind and velocity are synced, so the client only advances the position while
 * the server handles collision and fuse timing. Each server tick sweeps from the current position
 * to position plus velocity, clips against blocks, then picks the nearest padded entity before
 * that point. Entity hits go to strike; block hits go to a one-time grenade bounce, a bolt passing
 * through a pane, or impact. burst applies falloff damage and knockback, sparing whoever the
 * owner's side excludes.
 */
package com.melmelix.mischief.chitauri;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A bolt/laser/grenade: bolts and lasers fly straight, grenades arc; hits an entity or block and applies its payload. */
public class ChitauriShotEntity extends Entity {

    /**
     * Kind codes stored in the synced KIND value; tick, strike, impact and burst all branch on
     * them.
     */
    public static final int BOLT = 0;
    public static final int LASER = 1;
    public static final int GRENADE = 2;

    /**
     * Synced so the client can move the shot on its own; VEL is the displacement per tick in
     * blocks.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(ChitauriShotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> VEL =
            SynchedEntityData.defineId(ChitauriShotEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Taken off a grenade's vertical velocity each tick, before the 0.99 drag.
     */
    public static final double GRAVITY = 0.045;
    /**
     * Lifetimes in ticks; the server discards the shot once tickCount exceeds the value for its
     * kind.
     */
    public static final int LIFE = 50;          // bolts/laser beams
    public static final int GRENADE_FUSE = 70;  // detonates on impact, on fuse timeout, or on a foe
    public static final double LASER_BLAST = 2.6;   // blast radius of a laser hit
    public static final double GRENADE_BLAST = 3.6; // blast radius of a grenade

    /**
     * Server-side only, neither synced nor saved; when null, spares falls through to friendly(e)
     * and the damage sources carry no attacker.
     */
    @Nullable private Entity owner;
    private float damage;
    /**
     * Set by the first grenade block hit, so the next block hit detonates instead of bouncing.
     */
    private boolean bounced;

    public ChitauriShotEntity(EntityType<? extends ChitauriShotEntity> type, Level level) {
        super(type, level);
        // tick moves the shot itself with setPos, so vanilla movement and gravity are switched
        // off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Fire a straight bolt/laser from {@code start} toward {@code target}. */
    public static ChitauriShotEntity fire(Entity from, Vec3 start, Vec3 target, int kind,
                                          float damage, double speed, double spread) {
        Level level = from.level();
        ChitauriShotEntity s = new ChitauriShotEntity(ChitauriRegistry.SHOT.get(), level);
        Vec3 dir = target.subtract(start).normalize();
        RandomSource r = level.getRandom();
        // Each axis is nudged by up to ±0.05·spread before renormalizing; for example, spread 2
        // shifts each component of the unit direction by at most ±0.1.
        dir = dir.add((r.nextDouble() - 0.5) * spread * 0.1,
                      (r.nextDouble() - 0.5) * spread * 0.1,
                      (r.nextDouble() - 0.5) * spread * 0.1).normalize();
        s.moveTo(start.x, start.y, start.z, 0, 0);
        s.owner = from;
        s.damage = damage;
        s.entityData.set(KIND, kind);
        // Straight shots keep this velocity for their whole life, because only grenades rewrite
        // VEL in tick.
        s.entityData.set(VEL, dir.scale(speed).toVector3f());
        level.addFreshEntity(s);
        // A random factor from 0.9 to 1.1 that scales the pitch of both sounds.
        float pitch = 0.9F + r.nextFloat() * 0.2F;
        if (kind == BOLT) {
            level.playSound(null, start.x, start.y, start.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.7F, 1.9F * pitch);
            level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.2F, 0.6F * pitch);
        } else if (kind == LASER) {
            // a high whine over a deep beam crack, both loud
            level.playSound(null, start.x, start.y, start.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5F, 1.7F * pitch);
            level.playSound(null, start.x, start.y, start.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2.5F, 0.6F * pitch);
        }
        return s;
    }

    /** Lob a grenade in a high arc toward {@code target} (arrives in roughly {@code ticks}). */
    public static ChitauriShotEntity lob(Entity from, Vec3 start, Vec3 target, float damage, int ticks) {
        Level level = from.level();
        ChitauriShotEntity s = new ChitauriShotEntity(ChitauriRegistry.SHOT.get(), level);
        RandomSource r = level.getRandom();
        // Misses the target by up to ±1 block on each horizontal axis.
        Vec3 d = target.subtract(start).add((r.nextDouble() - 0.5) * 2.0, 0.0,
                                            (r.nextDouble() - 0.5) * 2.0);
        // Flight time is at least 8 ticks, which also keeps a zero or negative ticks from being a
        // divisor.
        double t = Math.max(8, ticks);
        // solve for an initial velocity that carries a gravity-pulled shell to the target
        Vec3 v = new Vec3(d.x / t, d.y / t + GRAVITY * t * 0.5, d.z / t);
        s.moveTo(start.x, start.y, start.z, 0, 0);
        s.owner = from;
        s.damage = damage;
        s.entityData.set(KIND, GRENADE);
        s.entityData.set(VEL, v.toVector3f());
        level.addFreshEntity(s);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.SNOWBALL_THROW, SoundSource.HOSTILE, 1.0F, 0.5F);
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults that fire and lob overwrite right after construction.
        builder.define(KIND, BOLT);
        builder.define(VEL, new Vector3f());
    }

    public int kind() { return entityData.get(KIND); }
    public Vec3 velocity() { return new Vec3(entityData.get(VEL)); }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = velocity();
        if (kind() == GRENADE) {
            // Gravity first, then 1% drag. Only the server stores the result; the client applies
            // the same step locally for this tick's move.
            v = v.add(0, -GRAVITY, 0).scale(0.99);
            if (!level().isClientSide) entityData.set(VEL, v.toVector3f());
        }
        Vec3 from = this.position();
        Vec3 to = from.add(v);

        if (level().isClientSide) {
            // the client just moves along the synced velocity
            this.setPos(to.x, to.y, to.z);
            if (kind() == GRENADE && this.tickCount % 2 == 0) {
                level().addParticle(new DustParticleOptions(new Vector3f(0.62F, 0.45F, 1.0F), 1.0F),
                        from.x, from.y, from.z, 0, 0, 0);
            }
            return;
        }

        // The lifetime check runs before any collision: an expired grenade bursts where it is,
        // while an expired bolt or laser vanishes silently.
        int life = kind() == GRENADE ? GRENADE_FUSE : LIFE;
        if (this.tickCount > life) {
            if (kind() == GRENADE) burst(from, GRENADE_BLAST);
            this.discard();
            return;
        }

        // block collision
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The sweep for entities is cut at the block hit, so entities behind a wall are ignored.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

        // entity: the nearest one whose padded box the sweep passes through
        Entity hit = null;
        double best = Double.MAX_VALUE;
        // Lasers catch entities within 0.5 of their path, other kinds within 0.25. The query box
        // adds a further 0.5 so no candidate is missed.
        double pad = kind() == LASER ? 0.5 : 0.25;
        List<Entity> near = level().getEntities(this, new AABB(from, end).inflate(pad + 0.5),
                e -> e.isPickable() && !spares(e));
        for (Entity e : near) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(pad).clip(from, end);
            if (clip.isPresent()) {
                // The squared distance to the entry point decides which entity is hit: the nearest
                // one along the path wins.
                double d = from.distanceToSqr(clip.get());
                if (d < best) { best = d; hit = e; }
            }
        }
        if (hit != null) {
            // Rebuilds the entry point on the sweep segment at distance √best.
            Vec3 at = from.add(end.subtract(from).normalize().scale(Math.sqrt(best)));
            strike(hit, at, v);
            return;
        }
        if (block.getType() != HitResult.Type.MISS) {
            Vec3 at = block.getLocation();
            if (kind() == GRENADE && !bounced) {
                // one bounce: reflect off the block face and lose speed; a second landing detonates
                bounced = true;
                Vec3 normal = Vec3.atLowerCornerOf(block.getDirection().getNormal());
                // Mirrors velocity off the face with v − 2(v·n)n and keeps 45% of it; for example,
                // v = (0.3, −0.5, 0) on a floor with n = (0, 1, 0) becomes (0.135, 0.225, 0).
                Vec3 reflected = v.subtract(normal.scale(2.0 * v.dot(normal))).scale(0.45);
                entityData.set(VEL, reflected.toVector3f());
                // Moved 0.1 off the face so the next clip does not start inside the block.
                setPos(at.x + normal.x * 0.1, at.y + normal.y * 0.1, at.z + normal.z * 0.1);
                level().playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 0.8F, 0.6F);
                return;
            }
            // Only bolts pass through, and only when CityDamage.pane returns true for the struck
            // block; the velocity is kept and flight resumes from the hit point.
            if (kind() == BOLT && level() instanceof ServerLevel server
                    && CityDamage.pane(server, block.getBlockPos())) {
                // a bolt shatters a pane and flies on
                this.setPos(at.x, at.y, at.z);
                return;
            }
            // Bolts, lasers and grenades that have already bounced end here.
            impact(at, block.getDirection().getNormal().getX(), block.getDirection().getNormal().getY(),
                    block.getDirection().getNormal().getZ());
        } else {
            this.setPos(to.x, to.y, to.z);
        }
    }

    /** On the invaders' side: chitauri (rogue ones excepted), the leviathan and its parts,
     *  and other shots. */
    public static boolean friendly(Entity e) {
        // Rogue chitauri count as outside the invaders' side.
        if (e instanceof ChitauriEntity c) return !c.rogue();
        return e instanceof LeviathanEntity || e instanceof ChitauriShotEntity
                || e instanceof LeviathanPart;
    }

    /** Whom this shot passes through and its blasts leave unhurt. A rogue chitauri's shots
     *  spare their owner, other shots, players and other rogues; a hostile owner's shots spare
     *  the owner and other shots; all others spare the invaders' side. */
    private boolean spares(Entity e) {
        // The rogue-owner check must come first, because a rogue chitauri is also not friendly and
        // would otherwise match the next branch.
        if (owner instanceof ChitauriEntity rogue && rogue.rogue()) {
            return e == owner || e instanceof ChitauriShotEntity
                    || e instanceof Player
                    || (e instanceof ChitauriEntity c && c.rogue());
        }
        // An owner that is not friendly, such as a player, gets shots that spare only itself and
        // other shots.
        if (owner != null && !friendly(owner))
            return e == owner || e instanceof ChitauriShotEntity;
        return friendly(e);
    }

    private DamageSource source() {
        // An owner that is not a LivingEntity, or a null owner, gives a source with no attacker.
        return damageSources().mobProjectile(this, owner instanceof LivingEntity l ? l : null);
    }

    private void strike(Entity hit, Vec3 at, Vec3 v) {
        if (kind() == BOLT) {
            // A bolt deals single-target damage with no blast.
            hit.hurt(source(), damage);
            if (level() instanceof ServerLevel server) {
                // the bolt ends on its target in a lilac spark
                server.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.55F, 1.0F), 1.0F),
                        at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.0);
            }
            this.discard();
        } else {
            // laser or grenade: direct hit, then burst
            hit.hurt(source(), damage);
            // A living target struck directly is not spared, so if it lies within the radius it
            // takes both the direct damage and the blast damage.
            burst(at, kind() == LASER ? LASER_BLAST : GRENADE_BLAST);
            this.discard();
        }
    }

    /**
     * Called only on the server, since the client returns early in tick. Bolts leave a spark and a
     * wisp of smoke offset 0.1 along the face normal; the other kinds burst.
     */
    private void impact(Vec3 at, int nx, int ny, int nz) {
        if (level() instanceof ServerLevel server) {
            if (kind() == BOLT) {
                server.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.55F, 1.0F), 1.1F),
                        at.x, at.y, at.z, 5, 0.08, 0.08, 0.08, 0.0);
                server.sendParticles(ParticleTypes.SMOKE, at.x + nx * 0.1, at.y + ny * 0.1, at.z + nz * 0.1,
                        2, 0.05, 0.05, 0.05, 0.01);
            } else {
                burst(at, kind() == LASER ? LASER_BLAST : GRENADE_BLAST);
            }
        }
        this.discard();
    }

    /** Blast damage + push within {@code radius}, and the visual/sonic shockwave. */
    private void burst(Vec3 at, double radius) {
        if (!(level() instanceof ServerLevel server)) return;
        // Grenades blast for their full damage, lasers for 60%.
        float dmg = kind() == GRENADE ? damage : damage * 0.6F;
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), e -> !spares(e) && e.isAlive())) {
            // Distance is measured to the entity's mid-height, and the radius check trims the
            // cube-shaped query down to a sphere.
            double d = e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(at);
            if (d > radius) continue;
            // Falloff runs from 1 at the centre to 0.4 at the edge; for example, a grenade with
            // radius 3.6 and d = 1.8 gives k = 0.7, so 10 damage becomes 7.
            float k = (float) (1.0 - 0.6 * d / radius);
            e.hurt(server.damageSources().explosion(this, owner), dmg * k);
            // The push is 0.6·k horizontally away from the blast plus a 0.25·k lift; an entity
            // standing exactly at the centre gets no horizontal push.
            Vec3 push = e.position().subtract(at).normalize().scale(0.6 * k);
            e.push(push.x, 0.25 * k, push.z);
            // Flags the entity so its new velocity is sent to clients.
            e.hurtMarked = true;
        }
        // the blast shatters what's nearby
        if (kind() == GRENADE)
            CityDamage.shatter(server, at, 2.0, 16, 2);
        else if (kind() == LASER)
            CityDamage.shatter(server, at, 2.4, 22, 3);
        server.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0.0);
        server.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.42F, 1.0F), 2.0F),
                at.x, at.y, at.z, 26, radius * 0.35, radius * 0.25, radius * 0.35, 0.0);
        server.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 8,
                radius * 0.25, 0.3, radius * 0.25, 0.02);
        // Lasers sound louder than grenades, with a slightly random pitch.
        server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, kind() == LASER ? 2.4F : 1.6F, 1.2F + random.nextFloat() * 0.2F);
    }

    /**
     * Not pickable, so tick's entity sweep, which requires isPickable, skips other shots; hurt
     * also ignores all damage.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Rendered only within 160 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 160 * 160; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    /**
     * Shots are never written to disk, so they disappear when their chunk unloads.
     */
    @Override public boolean shouldBeSaved() { return false; }
}
