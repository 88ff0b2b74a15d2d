package com.melmelix.ironman.raid.vehicle;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A homing vehicle missile in two kinds, tank and jet. It speeds up to a top speed, turns a few
 * degrees per tick toward a lead point on its target, and explodes inside its proximity fuse
 * radius, on hitting an entity or a block, or when its life runs out.
 *
 * It moves without physics and tests its path each tick with a segment clip.
 */
public class RaidMissileEntity extends Entity {
    /**
     * Kind indexes every per-kind array below, so only 0 and 1 are valid.
     */
    public static final int TANK = 0;
    public static final int JET = 1;

    // ── Per-kind flight values, indexed by TANK / JET ──
    static final double[] TOP = {1.5, 4.0};        // max speed (blocks/tick)
    /**
     * Added to speed each tick until TOP is reached; a jet from rest reaches 4.0 after about 34
     * ticks.
     */
    static final double[] ACCEL = {0.05, 0.12};
    static final float[] TURN = {2.6f, 3.2f};      // deg/tick toward target
    static final int[] LIFE = {130, 90};           // self-destruct age (ticks)
    public static final float[] DIRECT = {9f, 7f};
    public static final float[] SPLASH = {4.5f, 3f};
    static final double[] RADIUS = {3f, 3f};
    static final double[] FUSE = {1.2, 2.4};       // proximity fuse radius

    /**
     * Synced because the client picks the trail particles by kind.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(RaidMissileEntity.class, EntityDataSerializers.INT);

    private java.util.UUID owner;
    private int targetId = -1;
    private boolean breakBlocks;
    private final RaidCombat.Track track = new RaidCombat.Track();

    public RaidMissileEntity(EntityType<? extends RaidMissileEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Launch from a muzzle with the given velocity. */
    public static RaidMissileEntity fire(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity shooter, net.minecraft.world.phys.Vec3 at,
            net.minecraft.world.phys.Vec3 velocity, net.minecraft.world.entity.Entity target,
            int kind, boolean breakBlocks) {
        RaidMissileEntity m = new RaidMissileEntity(RaidVehicles.RAID_MISSILE.get(), level);
        m.moveTo(at.x, at.y, at.z, 0, 0);
        m.setDeltaMovement(velocity);
        // Sets the previous rotations too, so the first rendered frame does not swing in from
        // zero.
        m.face(velocity);
        m.owner = shooter.getUUID();
        m.targetId = target == null ? -1 : target.getId();
        m.breakBlocks = breakBlocks;
        m.entityData.set(KIND, kind);
        level.addFreshEntity(m);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LAUNCH,
                net.minecraft.sounds.SoundSource.HOSTILE, kind == JET ? 2.0f : 1.6f, kind == JET ? 0.7f : 0.55f);
        return m;
    }

    public int kind() {
        return entityData.get(KIND);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, TANK);
    }

    private void face(net.minecraft.world.phys.Vec3 v) {
        this.setYRot(RaidCombat.yawOf(v));                        // +z south, 0 = south (MC convention)
        this.setXRot(-RaidCombat.climbOf(v));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // Exhaust trail from just behind the missile.
            net.minecraft.world.phys.Vec3 back = this.position().subtract(this.getLookAngle().scale(0.5));
            boolean low = com.melmelix.client.LowPerf.on();
            this.level().addParticle(kind() == TANK
                            ? net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE
                            : net.minecraft.core.particles.ParticleTypes.CLOUD,
                    back.x, back.y, back.z, 0, kind() == TANK ? 0.015 : 0, 0);
            if (!low || tickCount % 2 == 0) {
                this.level().addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE, back.x, back.y, back.z, 0, 0.02, 0);
                this.level().addParticle(net.minecraft.core.particles.ParticleTypes.FLAME, back.x, back.y, back.z, 0, 0, 0);
            } // LowPerf: smoke and flame every other tick only
            return;
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) this.level();
        int k = kind();
        net.minecraft.world.entity.Entity shooter = owner == null ? null : level.getEntity(owner);

        net.minecraft.world.entity.LivingEntity target = null;
        net.minecraft.world.entity.Entity t = targetId < 0 ? null : level.getEntity(targetId);
        // A target that changed dimension or died drops the lock for this tick, though targetId is
        // kept.
        if (t instanceof net.minecraft.world.entity.LivingEntity l && l.isAlive() && l.level() == level) {
            target = l;
        }
        // Flares break the lock.
        if (target != null && com.melmelix.ironman.suitfx.weapons.HipFlares.spoofed(target)) {
            targetId = -1; // the lock is not regained
            target = null;
        }
        // Track the target's velocity for leading.
        track.update(target);

        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        double speed = Math.min(TOP[k], v.length() + ACCEL[k]);
        // A zero velocity cannot be normalised, so the look direction is used instead.
        net.minecraft.world.phys.Vec3 heading = v.lengthSqr() < 1e-6 ? getLookAngle() : v.normalize();

        // The first few ticks fly straight so the missile clears the launcher before steering.
        if (target != null && tickCount > (k == TANK ? 6 : 3)) {
            net.minecraft.world.phys.Vec3 mark = RaidCombat.centre(target);
            // The fuse is checked before steering so a close pass bursts rather than overshoots.
            if (mark.distanceTo(position()) < FUSE[k]) {
                burst(level, shooter, position(), target);
                return;
            }
            net.minecraft.world.phys.Vec3 lead = RaidCombat.intercept(position(), mark,
                    track.velocity().scale(0.6), speed); // lead on only part of the tracked velocity
            heading = turnTowards(heading, lead.subtract(position()).normalize(), TURN[k]);
        }
        // Speed is applied after the turn, so the missile keeps its speed through turns.
        v = heading.scale(speed);
        setDeltaMovement(v);
        face(v);

        // Segment test: noPhysics skips collision, so this tick's path is checked by hand.
        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 to = from.add(v);
        net.minecraft.world.phys.HitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        net.minecraft.world.phys.Vec3 end = block.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                ? block.getLocation() : to;
        // The box is padded by a block so entities whose hitboxes only reach the path are still
        // found.
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(from, end).inflate(1.0),
                e -> e.isAlive() && !e.isSpectator() && !RaidCombat.spared(e))) {
            java.util.Optional<net.minecraft.world.phys.Vec3> at =
                    e.getBoundingBox().inflate(0.3).clip(from, end);
            // The first entity found is hit, not necessarily the nearest along the path.
            if (at.isPresent()) {
                burst(level, shooter, at.get(), e);
                return;
            }
        }
        // Bursts at end of life even with a clear path, so missiles never linger.
        if (block.getType() == net.minecraft.world.phys.HitResult.Type.MISS && tickCount <= LIFE[k]) {
            setPos(to);
            return;
        }
        burst(level, shooter, end, null); // hit terrain or ran out of life
    }

    /** Turn {@code from} towards {@code want} by at most {@code deg} — world space, spherical lerp. */
    static net.minecraft.world.phys.Vec3 turnTowards(net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 want, float deg) {
        double cos = net.minecraft.util.Mth.clamp(from.dot(want), -1, 1);
        double ang = Math.acos(cos);
        double max = Math.toRadians(deg);
        // Within one turn step, or already aligned, it snaps to the wanted direction; this also
        // avoids dividing by a zero sine.
        if (ang <= max || ang < 1e-6) {
            return want;
        }
        double f = max / ang;
        double s = Math.sin(ang);
        net.minecraft.world.phys.Vec3 r = from.scale(Math.sin((1 - f) * ang) / s)
                .add(want.scale(Math.sin(f * ang) / s));
        // Nearly opposite vectors can cancel to zero, so the old heading is kept.
        return r.lengthSqr() < 1e-9 ? from : r.normalize();
    }

    private void burst(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity shooter,
            net.minecraft.world.phys.Vec3 at, net.minecraft.world.entity.LivingEntity struck) {
        int k = kind();
        // Missiles use boom 1.0, so they never get the large explosion particle.
        RaidCombat.blast(level, this, shooter, at, struck, DIRECT[k], SPLASH[k], RADIUS[k], breakBlocks, 1.0f);
        discard();
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Rounds and missiles are not written to disk, which is why the save data methods stay
        // empty.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 192 * 192;
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }
}
