package com.melmelix.ironman.suit;

import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Mark 1 missile — a straight-flying rocket with no model, shown by fire/smoke particles;
 * it detonates on terrain, a living entity, or after {@link #LIFE} ticks.
 */
public class Mark1MissileEntity extends Entity {

    /** Flight speed (blocks per tick). */
    public static final double SPEED = 1.6;
    /**
     * Not read in this class; the splash in burst uses its own 2.5 radius.
     */
    public static final double RADIUS = 2.0;
    /** Damage to the directly struck entity (6 hearts). */
    public static final float DIRECT = 12.0f;
    /** Splash damage to others near the blast. */
    public static final float SPLASH = 7.5f;
    /** Ticks before the rocket gives up in the air and explodes. */
    public static final int LIFE = 60;

    private UUID owner;

    public Mark1MissileEntity(EntityType<? extends Mark1MissileEntity> type, Level level) {
        super(type, level);
        // The flight is moved by hand with setPos in tick, so built-in movement, collision and
        // gravity are switched off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static Mark1MissileEntity create(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 dir) {
        Mark1MissileEntity m = new Mark1MissileEntity(ModEntities.MARK1_MISSILE.get(), level);
        m.moveTo(at.x, at.y, at.z, 0, 0);
        Vec3 v = dir.normalize().scale(SPEED);
        m.setDeltaMovement(v);
        m.face(v);
        // Only the UUID is kept, so the shooter is looked up again each tick and may be null after
        // logout.
        m.owner = owner.getUUID();
        return m;
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    /** Point the nose along a velocity; the client trail is placed behind it. */
    private void face(Vec3 v) {
        setYRot((float) (net.minecraft.util.Mth.atan2(-v.x, v.z) * net.minecraft.util.Mth.RAD_TO_DEG));
        setXRot((float) (-net.minecraft.util.Mth.atan2(v.y, v.horizontalDistance()) * net.minecraft.util.Mth.RAD_TO_DEG));
        // Setting the previous rotation as well stops the first rendered frame from interpolating
        // from 0.
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    @Override
    public void tick() {
        super.tick();

        // The client only draws the trail; all hit detection and movement run on the server.
        if (level().isClientSide) {
            // Trail just behind the nose.
            Vec3 back = position().subtract(getLookAngle().scale(0.5));
            level().addParticle(ParticleTypes.FLAME, back.x, back.y, back.z, 0, 0, 0);
            // In low-performance mode the smoke is drawn on every 4th tick only, while the flame
            // is drawn every tick.
            if (!com.melmelix.client.LowPerf.on() || tickCount % 4 == 0) {
                level().addParticle(ParticleTypes.SMOKE, back.x, back.y, back.z, 0, 0.02, 0);
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, back.x, back.y, back.z, 0, 0.01, 0);
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        ServerPlayer shooter = owner == null ? null
                : level.getServer().getPlayerList().getPlayer(owner);
        Vec3 v = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(v);

        // Terrain ends the run at the hit face.
        net.minecraft.world.phys.BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The segment is shortened to the block face so entities behind a wall are not caught.
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) to = block.getLocation();

        // Living entities along the travelled segment — the direct hit. The shooter and anyone the shooter
        // spares are never struck.
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                level, this, from, to, new AABB(from, to).inflate(0.5),
                e -> e instanceof LivingEntity l
                && l.isAlive() && !l.isSpectator()
                && (shooter == null || (e != shooter && !Mark1Abilities.spared(shooter, l))));
        if (hit != null) {
            burst(level, shooter, hit.getLocation(), (LivingEntity) hit.getEntity());
            return;
        }
        // The missile flies for LIFE + 1 moves (ticks 1..60 pass tickCount <= LIFE), about 97
        // blocks at 1.6 per tick, before bursting mid-air.
        if (block.getType() == net.minecraft.world.phys.HitResult.Type.MISS && tickCount <= LIFE) {
            setPos(to.x, to.y, to.z);
            return;
        }
        // Out of life or died against terrain: stop just short so the blast doesn't sit inside the face.
        Vec3 at = block.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                ? to.subtract(v.normalize().scale(0.2)) : to;
        burst(level, shooter, at, null);
    }

    /** Explodes at {@code at}: full {@link #DIRECT} on the struck entity, falling-off {@link #SPLASH} on
     *  nearby living entities with a blast knockback, flame/smoke particles, then a discard. */
    private void burst(ServerLevel level, ServerPlayer shooter, Vec3 at, LivingEntity struck) {
        net.minecraft.world.damagesource.DamageSource source =
                damageSources().explosion(this, shooter);
        if (struck != null) {
            // Resetting invulnerableTime lets the damage land even if the target was hit moments
            // earlier.
            struck.invulnerableTime = 0;
            struck.hurt(source, DIRECT);
        }
        final double radius = 2.5;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                e -> e != struck && e.isAlive() && !e.isSpectator() && e.distanceToSqr(at) < radius * radius
                        && (shooter == null || (e != shooter && !Mark1Abilities.spared(shooter, e))))) {
            // Splash falls off linearly with distance but never below 30%: at 0 blocks k is 1 (7.5
            // damage), at 1.25 blocks it is 0.5, and from 1.75 blocks on it is 0.3 (2.25 damage).
            float k = (float) net.minecraft.util.Mth.clamp(1.0 - Math.sqrt(e.distanceToSqr(at)) / radius, 0.3, 1.0);
            e.invulnerableTime = 0;
            e.hurt(source, SPLASH * k);
            Vec3 push = e.position().subtract(at).normalize().scale(0.5 * k);
            e.push(push.x, 0.2 * k, push.z);
            // Marking hurtMarked makes the server send the knockback velocity to the client.
            e.hurtMarked = true;
        }

        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 12, 0.4, 0.4, 0.4, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 8, 0.4, 0.4, 0.4, 0.03);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2f, 1.1f + random.nextFloat() * 0.2f);
        discard();
        // Listeners run after the discard, so they see the final impact point but not a live
        // missile.
        Mark1Missile.impact(shooter, at);
    }

    @Override public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    /**
     * Missiles are never written to disk, so any in flight vanish on unload and the empty save
     * methods are enough.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128 * 128; }
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
}
