package com.melmelix.copter;

import com.melmelix.bossfight.Slayable;
import com.melmelix.client.LowPerf;
import com.melmelix.power.Shred;
import com.melmelix.registry.ModEntities;

import java.util.UUID;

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
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The guided missile the copter launches. It first drops clear under a slow
 * fall, then lights and bends toward its locked target, or toward its aim point
 * once the lock is gone. It bursts on contact with a living body or a block, on
 * reaching the aim point, or when its life runs out.
 *
 * <p>Each burst deals a flat chunk plus a little of the struck body's own
 * max health, and scatters a splash that hurts every non-allied body nearby.
 * Where the copter may shred terrain it crumbles the blocks at the point of
 * detonation.
 */
public class CopterMissileEntity extends Entity {

    /** Flat damage on the primary hit. */
    static final float FLAT = 3.0f;
    /** Splash damage to anything caught in the blast radius. */
    static final float SPLASH = 2.0f;
    /** Fraction of the struck body's max health taken as the missile's bite. */
    static final float PERCENT = 0.06f;
    /** The same for bosses and {@link Slayable} bodies. */
    static final float BOSS_PERCENT = 0.02f;
    /** Ticks before the missile bursts where it is. */
    static final int LIFE = 120;
    /** Top airspeed. */
    static final double TOP_SPEED = 1.9;

    /** Extra ticks of unlit drop before the engine lights. */
    private static final EntityDataAccessor<Integer> DELAY =
            SynchedEntityData.defineId(CopterMissileEntity.class, EntityDataSerializers.INT);

    /**
     * UUID of the launching player, looked up by name each tick; if that player is offline, splash
     * and hits fall back to an unattributed explosion and no ally check is made.
     */
    private UUID owner;
    /** The body it was launched at, or -1 if none. */
    private int targetId = -1;
    /** The spot to streak toward when the target is gone. */
    private Vec3 aimAt;

    public CopterMissileEntity(EntityType<? extends CopterMissileEntity> type, Level level) {
        super(type, level);
        // Movement is driven entirely by tick() with its own clip and entity sweep, so vanilla
        // collision and gravity are switched off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Loosed from the copter. {@code delay} lengthens the unguided drop before
     * the engine lights.
     */
    static CopterMissileEntity create(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 velocity,
                                      LivingEntity target, Vec3 aimAt, int delay) {
        CopterMissileEntity m = new CopterMissileEntity(ModEntities.COPTER_MISSILE.get(), level);
        m.moveTo(at.x, at.y, at.z, 0f, 0f);
        m.setDeltaMovement(velocity);
        // Set the rotation from launch velocity so the first rendered frame already points along
        // the path.
        m.face(velocity);
        m.owner = owner.getUUID();
        m.targetId = target == null ? -1 : target.getId();
        m.aimAt = aimAt;
        // Synced so the client knows when lit() turns true and can start the exhaust trail at the
        // same tick the server begins guidance.
        m.entityData.set(DELAY, delay);
        return m;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DELAY, 0);
    }

    /** Past its launch hold; only then does the fuel light and the guidance bite. */
    public boolean lit() {
        // Four ticks of hold even with zero delay; with delay 3 the engine lights on tick 8.
        return this.tickCount > this.entityData.get(DELAY) + 4;
    }

    /** Point the nose along a velocity vector. */
    private void face(Vec3 v) {
        double h = v.horizontalDistance();
        this.setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        this.setXRot((float) (-Mth.atan2(v.y, h) * Mth.RAD_TO_DEG));
        // Copying into the previous-tick rotation stops the renderer from interpolating a spin
        // from the old heading.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        Level level = this.level();

        if (level.isClientSide) {
            if (lit()) {
                // A hot core down the back plus a drifting dark plume.
                Vec3 back = this.position().subtract(this.getLookAngle().scale(0.6));
                level.addParticle(ParticleTypes.SMOKE, back.x, back.y, back.z, 0.0, 0.02, 0.0);
                // On low performance the flame and plume appear only every third tick; the plain
                // smoke still shows every tick.
                if (!LowPerf.on() || this.tickCount % 3 == 0) {
                    level.addParticle(ParticleTypes.FLAME, back.x, back.y, back.z, 0.0, 0.0, 0.0);
                    level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, back.x, back.y, back.z, 0.0, 0.01, 0.0);
                }
            }
            // The client only draws particles; all motion, hits and damage are decided on the
            // server.
            return;
        }

        ServerLevel sl = (ServerLevel) level;
        Player shooter = owner == null ? null : sl.getServer().getPlayerList().getPlayer(owner);

        // Resolve the lock; a dead, missing or other-level target counts as none.
        Entity t = targetId < 0 ? null : sl.getEntity(targetId);
        // A missing, dead or cross-level lock falls through to aimAt, so the missile keeps flying
        // rather than stopping.
        LivingEntity target = t instanceof LivingEntity l && l.isAlive() && l.level() == sl ? l : null;

        Vec3 v = this.getDeltaMovement();
        if (!lit()) {
            // Unlit: drag and a slow fall.
            v = v.scale(0.92).add(0.0, -0.025, 0.0);
        } else {
            // Exactly the first lit tick, so the launch sound plays once.
            if (this.tickCount == this.entityData.get(DELAY) + 5) {
                sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.9f,
                        0.8f + this.random.nextFloat() * 0.2f);
            }
            // Speeds up by 0.12 per tick until capped; from 0.5 it reaches 1.9 after 12 lit ticks.
            double speed = Math.min(TOP_SPEED, v.length() + 0.12);
            // If the velocity is zero this normalizes to zero, and without a mark the missile then
            // stays stopped until its life runs out.
            Vec3 want = v.normalize();
            // Bend toward the lock (or the aim point) instead of snapping, so the
            // flight carves an arc.
            Vec3 mark = target != null ? target.position().add(0.0, target.getBbHeight() * 0.5, 0.0) : aimAt;
            if (mark != null) {
                Vec3 to = mark.subtract(this.position());
                // Only the aim point triggers a proximity burst; a live target must be struck by
                // the sweep below.
                if (target == null && to.lengthSqr() < 1.5 * 1.5) {
                    burst(sl, shooter, mark, null);
                    return;
                }
                // Turn harder when close to the mark.
                double near = to.length();
                double turn = near < 8.0 ? 0.55 : 0.28;
                // Moves a fraction of the way from the current heading to the mark each tick, e.g.
                // 28% far out, 55% within 8 blocks, so it curves instead of snapping.
                want = want.add(to.normalize().subtract(want).scale(turn)).normalize();
            }
            v = want.scale(speed);
        }
        this.setDeltaMovement(v);
        face(v);

        Vec3 from = this.position();
        Vec3 to = from.add(v);

        // Stop the step at the first block in the way.
        BlockHitResult block = sl.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The entity sweep is cut at the block so nothing behind a wall can be hit.
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        }

        // Then any non-allied living body the step crosses.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(sl, this, from, to,
                new AABB(from, to).inflate(0.8),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator()
                        && (shooter == null || !CopterAttack.ally(shooter, e)));
        // A body takes priority over the block on the same step, so it gets the direct strike.
        if (hit != null) {
            burst(sl, shooter, hit.getLocation(), (LivingEntity) hit.getEntity());
            return;
        }

        if (block.getType() != HitResult.Type.MISS) {
            burst(sl, shooter, block.getLocation(), null);
            return;
        }

        // Past its life it bursts where it stands.
        if (this.tickCount > LIFE) {
            burst(sl, shooter, to, null);
            return;
        }

        this.setPos(to.x, to.y, to.z);
    }

    /** Detonate: the struck body takes a cut, every non-allied body close takes a splash. */
    private void burst(ServerLevel level, Player shooter, Vec3 at, LivingEntity struck) {
        if (struck != null) {
            strike(struck, shooter);
        }
        // The box is 3 blocks each way but the distance check keeps it to a 3-block sphere; the
        // struck body is left out so it does not also take splash.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(3.0),
                e -> e != struck && e.isAlive() && e.distanceToSqr(at) < 9.0
                        && (shooter == null || !CopterAttack.ally(shooter, e)))) {
            // Cleared so each missile of a salvo lands its splash even inside the usual hurt
            // cooldown.
            e.invulnerableTime = 0;
            e.hurt(source(shooter), SPLASH);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.4, 0.4, 0.4, 0.0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 14, 0.5, 0.5, 0.5, 0.06);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 8, 0.5, 0.5, 0.5, 0.03);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4f,
                1.0f + this.random.nextFloat() * 0.2f);
        if (CopterAttack.destructive(level)) {
            // The scope credits the shredded blocks to the shooter, who may be null.
            try (Shred.Scope by = Shred.by(shooter)) {
                Shred.blob(level, at, 2.2, 1.6, 1.8, 0.35, true);
            }
        }
        this.discard();
    }

    private DamageSource source(Player shooter) {
        return shooter != null
                ? this.damageSources().explosion(this, shooter)
                : this.damageSources().explosion(this, null);
    }

    private void strike(LivingEntity target, Player shooter) {
        boolean boss = target.getType().is(Tags.EntityTypes.BOSSES) || target instanceof Slayable;
        // E.g. a 20-health mob takes 3 + 1.2 = 4.2; a 300-health boss takes 3 + 6 = 9.
        float dmg = FLAT + target.getMaxHealth() * (boss ? BOSS_PERCENT : PERCENT);
        target.invulnerableTime = 0;
        target.hurt(source(shooter), dmg);
    }

    // ===== nothing to hit, nothing to keep =================

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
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
        // Not written to disk, so a missile in flight is gone after a reload; this is why the save
        // methods are left empty.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        return distSq < 128.0 * 128.0;
    }
}
