package com.melmelix.quantum.turret;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chronopolis gun turret in two sizes (wall / citadel). The server picks targets and timing
 * (TurretDirector holds the locks); the client only animates the synced aim.
 * Hitscan, not a projectile.
 */
public class ChronoTurretEntity extends Entity {

    // ---- state machine: IDLE / CHARGE / FIRE / COOL ----
    public static final int IDLE = 0, CHARGE = 1, FIRE = 2, COOL = 3;

    // fire phase: one round every VOLLEY_EVERY ticks, at most VOLLEYS rounds, FIRE_TICKS in total.
    public static final int VOLLEYS = 5, VOLLEY_EVERY = 3, ROUNDS = 6, FIRE_TICKS = 14;

    // model offsets in model pixels at wall size. citadel = * 1.2.
    public static final float HEAD_Y = 29f, BARREL_Y = 12f, BARREL_Z = -13f, MUZZLE = 44f;
    /**
     * One model pixel is 1/8 block. Citadels scale it by 1.2 through px(), so a citadel pixel is
     * 0.15 blocks.
     */
    public static final float PX = 1f / 8f;  // one model pixel, in blocks

    // pitch limits: negative raises the barrel, positive lowers it below horizontal.
    public static final float PITCH_UP = -78f, PITCH_DOWN = 35f;

    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGE_LEN = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.INT);
    // idle scan centre: idle sweeps a slow arc around this resting bearing.
    private static final EntityDataAccessor<Float> REST_YAW = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.FLOAT);

    // aim rotations the client mirrors onto gimbal parts: x=yaw, y=pitch, z=unused
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.VECTOR3);
    // last beam end point in world space (blocks stop the ray).
    private static final EntityDataAccessor<Vector3f> BEAM_END = SynchedEntityData.defineId(ChronoTurretEntity.class, EntityDataSerializers.VECTOR3);

    // ---- server lock state ----
    private Entity target;
    private int stateTicks, unseen;
    private boolean knocked;

    // ---- client-only animation, timed by tickCount ----
    public int clientStateSince;
    /**
     * Starts far in the past so a fresh turret reads as long past its last shot until a FIRE state
     * actually arrives.
     */
    public int clientFireSince = -10000;
    /**
     * The C fields hold the current client gimbal angles. The O fields hold the previous tick's
     * angles, for interpolation.
     */
    public float yawC, yawO, pitchC, pitchO;
    private boolean aimSeeded;

    /**
     * The entity never moves, falls or takes damage. All behaviour comes from the server state
     * machine and client aim.
     */
    public ChronoTurretEntity(EntityType<? extends ChronoTurretEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(STATE, (byte) IDLE);
        b.define(KIND, (byte) 0);
        b.define(TARGET, -1);
        // Default of 20 matches the CHARGE_TICKS fallback used in acquire.
        b.define(CHARGE_LEN, 20);
        b.define(REST_YAW, 0f);
        // The starting pitch of -10 points the barrel slightly upward.
        b.define(AIM, new Vector3f(0, -10, 0));
        b.define(BEAM_END, new Vector3f());
    }

    // ===== accessors =====
    public int state() { return this.entityData.get(STATE); }
    public TurretAnchors.Kind kind() {
        return this.entityData.get(KIND) == 1 ? TurretAnchors.Kind.CITADEL : TurretAnchors.Kind.WALL;
    }

    public void setKind(TurretAnchors.Kind k) {
        this.entityData.set(KIND, (byte) (k == TurretAnchors.Kind.CITADEL ? 1 : 0));
        this.refreshDimensions();
    }

    /** Resting yaw the idle scan sweeps around (degrees, world). */
    public float restYaw() { return this.entityData.get(REST_YAW); }

    public void setRestYaw(float yaw) {
        // The stored rest yaw is wrapped to [-180, 180). The body yaw keeps the raw value.
        this.entityData.set(REST_YAW, Mth.wrapDegrees(yaw));
        this.setYRot(yaw);
        Vector3f v = this.entityData.get(AIM);
        // Aim yaw snaps to the rest bearing. Aim pitch is kept.
        this.entityData.set(AIM, new Vector3f(Mth.wrapDegrees(yaw), v.y, 0f));
    }

    public int targetId() { return this.entityData.get(TARGET); }
    /**
     * Floors at 1 so the charge can always complete and a zero length never divides anything.
     */
    public int chargeLength() { return Math.max(1, this.entityData.get(CHARGE_LEN)); }
    public float aimYaw() { return this.entityData.get(AIM).x; }
    public float aimPitch() { return this.entityData.get(AIM).y; }
    public Vec3 beamEnd() { Vector3f v = this.entityData.get(BEAM_END); return new Vec3(v.x, v.y, v.z); }

    public float px() { return PX * kind().scale; }

    @Override public EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(kind().scale);
    }

    /**
     * Runs on both sides. A size change must refresh the hitbox wherever it arrives.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (KIND.equals(key)) this.refreshDimensions();
        // Animation clocks restart on each synced state change, measured in client tickCount.
        if (STATE.equals(key) && this.level().isClientSide) {
            this.clientStateSince = this.tickCount;
            if (state() == FIRE) this.clientFireSince = this.tickCount;
        }
    }

    // ===== shared gimbal geometry (server and client) =====

    /** World point the barrel pitches around. `base` = turret feet, `yaw` = its body yaw. */
    public Vec3 barrelPivot(Vec3 base, float yaw) {
        // Wall example: the pivot sits (29 + 12) / 8 = 5.125 blocks above the feet. BARREL_Z is
        // -13, so the pivot is 13 / 8 = 1.625 blocks forward along the yaw.
        float px = px();
        Vec3 fwd = Vec3.directionFromRotation(0, yaw);
        return base.add(0, (HEAD_Y + BARREL_Y) * px, 0).add(fwd.scale(-BARREL_Z * px));
    }

    /** Muzzle tip for the barrel at `yaw`/`pitch`. */
    public Vec3 muzzle(Vec3 base, float yaw, float pitch) {
        // MUZZLE is 44 px, so the tip is 5.5 blocks from the pivot on a wall turret and 6.6 on a
        // citadel.
        return barrelPivot(base, yaw).add(Vec3.directionFromRotation(pitch, yaw).scale(MUZZLE * px()));
    }

    /** World yaw (MC convention: yaw 0 = +Z) + clamped pitch to point the barrel at `at`. */
    public float[] aimAt(Vec3 base, float yawNow, Vec3 at) {
        // The pivot depends on yaw, so the current yaw is used. The result is one step behind when
        // the yaw changes a lot.
        Vec3 d = at.subtract(barrelPivot(base, yawNow));
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // A target due +X gives atan2(-1, 0) = -90 degrees, matching MC yaw where 0 faces +Z.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // The 1e-4 floor keeps a target straight overhead defined. It yields -90, which the clamp
        // turns into PITCH_UP = -78.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.max(1e-4, h)));
        return new float[]{Mth.wrapDegrees(yaw), Mth.clamp(pitch, PITCH_UP, PITCH_DOWN)};
    }

    /** True if `at` lies within the barrel's pitch limits (plus 2 degrees of slack), so the
        turret may charge at it. */
    public boolean bears(Vec3 base, Vec3 at) {
        // Only pitch limits engagement. Yaw has no limit, because the head turns freely.
        Vec3 d = at.subtract(barrelPivot(base, aimYaw()));
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.max(1e-4, h)));
        return pitch >= PITCH_UP - 2f && pitch <= PITCH_DOWN + 2f;
    }

    /** Aim at the mob's bounding-box centre, which reads right at every size. */
    public static Vec3 aimPoint(Entity e) {
        return e.getBoundingBox().getCenter();
    }

    // ==================================================================
    // TICK
    // ==================================================================
    @Override public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel sl) serverTick(sl);
        else clientAim();
    }

    private void setState(int s, int len) {
        this.entityData.set(STATE, (byte) s);
        if (len > 0) this.entityData.set(CHARGE_LEN, len);
        this.stateTicks = 0;
    }

    private void serverTick(ServerLevel sl) {
        stateTicks++;

        // kill switch: parks every turret without despawning the entities.
        if (!TurretConfig.get(TurretConfig.ENABLED, true)) {
            if (state() != IDLE) {
                release();
                setState(IDLE, 0);
            }
            return;
        }
        switch (state()) {
            // Offsetting by entity id spreads the turrets' target scans over the five ticks
            // instead of all scanning at once.
            case IDLE -> { if ((tickCount + getId()) % 5 == 0) acquire(sl); }
            case CHARGE -> {
                if (!holds(sl)) { release(); setState(COOL, 0);
                    // This must come after setState, which zeroes stateTicks. With the default
                    // cooldown of 30, a lost lock waits only 10 ticks before idling again.
                    this.stateTicks = Math.max(0, TurretConfig.get(TurretConfig.COOLDOWN_TICKS, 30) - 10);
                    return; }
                track();
                TurretDirector.warnFor(target, sl.getGameTime());
                if (stateTicks >= chargeLength()) fire(sl);
            }
            case FIRE -> { // keep tracking a live target, one round per slot, then cool down
                if (target != null && target.isAlive()) track();
                // fire() fires round 0 and zeroes stateTicks. Rounds then follow at ticks 3, 6, 9
                // and 12, so 5 rounds in all. The phase ends at tick 14.
                if (stateTicks % VOLLEY_EVERY == 0 && stateTicks / VOLLEY_EVERY < VOLLEYS) volley(sl);
                if (stateTicks >= FIRE_TICKS) { release(); setState(COOL, 0); }
            }
            default -> { if (stateTicks >= TurretConfig.get(TurretConfig.COOLDOWN_TICKS, 30)) setState(IDLE, 0); }
        }
    }

    // ---- acquire: nearest bearable flier in range, under the lock cap, in clear sight -> charge ----
    private void acquire(ServerLevel sl) {
        double range = TurretConfig.get(TurretConfig.RANGE, 128.0);
        int cap = TurretConfig.get(TurretConfig.MAX_PER_TARGET, 3);
        Vec3 base = this.position();
        Vec3 pivot = barrelPivot(base, aimYaw());
        Entity best = null; double bestD = range * range;
        for (Entity e : TurretDirector.fliers(sl)) {
            Vec3 at = aimPoint(e);
            double d = at.distanceToSqr(pivot);
            // Cheap distance and pitch tests run before the lock count and the ray trace. The
            // strict >= keeps the first of two equally near candidates.
            if (d >= bestD || !bears(base, at)) continue;
            if (!TurretDirector.isFlier(e)) continue;
            if (TurretDirector.locksOn(e) >= cap) continue;
            // Line of sight is tested last because it is the most expensive check.
            if (!clear(sl, pivot, at, e)) continue;
            best = e; bestD = d;
        }
        if (best == null) return;

        target = best; unseen = 0;
        TurretDirector.lock(this, best);
        this.entityData.set(TARGET, best.getId());
        track();
        // The charge length is read once per lock and synced through CHARGE_LEN for the client
        // animation.
        int len = TurretConfig.get(TurretConfig.CHARGE_TICKS, 20);
        setState(CHARGE, len);
        Vec3 mz = muzzle(base, aimYaw(), aimPitch());
        sl.playSound(null, mz.x, mz.y, mz.z, TurretRegistry.CHARGE.get(), SoundSource.HOSTILE, 5f,
                Mth.clamp(20f / len, 0.6f, 1.6f)); // pitch paced by the charge length
        TurretDirector.warnFor(best, sl.getGameTime());
    }

    private boolean holds(ServerLevel sl) {
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != sl
                || !TurretDirector.isFlier(target)) return false;
        // Holding a lock allows 8 blocks beyond the acquire range, so a target at the edge does
        // not flicker in and out.
        double range = TurretConfig.get(TurretConfig.RANGE, 128.0) + 8; // a touch of hysteresis
        Vec3 pivot = barrelPivot(this.position(), aimYaw());
        Vec3 at = aimPoint(target);
        if (at.distanceToSqr(pivot) > range * range || !bears(this.position(), at)) return false;
        if (clear(sl, pivot, at, target)) { unseen = 0; return true; }
        // Eleven consecutive blocked checks drop the lock. Any clear check resets the count.
        if (++unseen > 10) return false;
        return true; // briefly occluded -> aim holds, drop only if it stays blocked
    }

    private void track() {
        float[] out = aimAt(this.position(), aimYaw(), aimPoint(target));
        this.entityData.set(AIM, new Vector3f(out[0], out[1], 0f));
    }

    private boolean clear(ServerLevel sl, Vec3 from, Vec3 to, Entity e) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Under one block apart there is nothing worth tracing.
        if (len < 1.0) return true;
        // The trace starts about one barrel length out, capped at 90% of the distance, so the
        // turret's own structure does not block its sight.
        Vec3 start = from.add(d.scale(Math.min(0.9, MUZZLE * px() / len)));
        HitResult hit = sl.clip(new ClipContext(start, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

    // ===== FIRE: start the salvo, spread the rounds across their slots =====
    private void fire(ServerLevel sl) {
        track();
        setState(FIRE, 0);
        knocked = false; // only this salvo's first hit knocks down
        // The first round lands on the same tick the charge ends, giving no gap after the warning.
        volley(sl); // first round lands this tick; the rest follow one per slot
    }

    /** One round: trace from the muzzle to the target (or the last beam end); blocks stop the
     *  beam. An unblocked round on a live target strikes it, knocking down only on the salvo's
     *  first hit. */
    private void volley(ServerLevel sl) {
        Vec3 base = this.position();
        Vec3 mz = muzzle(base, aimYaw(), aimPitch());
        boolean live = target != null && target.isAlive() && target.level() == sl;
        // A dead or departed target still draws fire, aimed at the last synced beam end.
        Vec3 at = live ? aimPoint(target) : beamEnd();

        HitResult hit = sl.clip(new ClipContext(mz, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        boolean blocked = hit.getType() != HitResult.Type.MISS;
        // A blocked round ends at the hit point. This is what the client sees as the beam end.
        Vec3 end = blocked ? hit.getLocation() : at;
        this.entityData.set(BEAM_END, new Vector3f((float) end.x, (float) end.y, (float) end.z));

        sl.playSound(null, mz.x, mz.y, mz.z, TurretRegistry.FIRE.get(), SoundSource.HOSTILE, 6f,
                0.9f + random.nextFloat() * 0.16f);
        Vec3 fwd = Vec3.directionFromRotation(aimPitch(), aimYaw());
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                mz.x + fwd.x * 0.6, mz.y + fwd.y * 0.6, mz.z + fwd.z * 0.6, 3, 0.25, 0.25, 0.25, 0.02);

        // A round only damages when the ray reaches the aim point unobstructed.
        if (!blocked && live) {
            strike(sl, target, 0.2f, !knocked);
            knocked = true;
        }
    }

    private void strike(ServerLevel sl, Entity e, float share, boolean knock) {
        DamageSource src = new DamageSource(
                sl.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(TurretRegistry.BEAM),
                this);
        double playerDmg = TurretConfig.get(TurretConfig.PLAYER_DAMAGE, 26.0);
        if (e instanceof ServerPlayer p) {
            // Clearing the hurt cooldown lets every round land, even when rounds come three ticks
            // apart.
            p.invulnerableTime = 0;
            // With share 0.2 over 5 rounds, a full salvo deals the whole configured damage. The
            // default is 26 × 0.2 = 5.2 per round.
            p.hurt(src, (float) playerDmg * share);
            if (knock) TurretDirector.knockDown(p, sl.getGameTime());
        } else if (e instanceof LivingEntity le) {
            // flat per-strike damage plus a slice of max health, scaled by this round's share.
            float dmg = (float) (TurretConfig.get(TurretConfig.MOB_DAMAGE, 60.0)
                    + TurretConfig.get(TurretConfig.MOB_HEALTH_SHARE, 0.15) * le.getMaxHealth());
            le.invulnerableTime = 0;
            le.hurt(src, dmg * share);
            // damp horizontal motion and push the mob down; player passengers take a share
            // of the player damage and can be knocked down too.
            Vec3 v = le.getDeltaMovement();
            // Upward motion is cancelled before the downward push, so a climbing flier still
            // drops.
            le.setDeltaMovement(v.x * 0.3, Math.min(v.y, 0.0) - 0.9, v.z * 0.3);
            le.hurtMarked = true;
            // Default rider damage is 26 × 0.5 × 0.2 = 2.6 per round. A RIDER_SHARE of 0 or less
            // skips the damage but still allows the knockdown.
            float rider = (float) (playerDmg * TurretConfig.get(TurretConfig.RIDER_SHARE, 0.5)) * share;
            for (Entity pass : le.getPassengers())
                if (pass instanceof ServerPlayer pp) {
                    if (rider > 0) { pp.invulnerableTime = 0; pp.hurt(src, rider); }
                    if (knock) TurretDirector.knockDown(pp, sl.getGameTime());
                }
        }
    }

    private void release() {
        // The synced TARGET goes to -1 so the client stops tracking the entity.
        target = null; unseen = 0;
        TurretDirector.unlock(this);
        this.entityData.set(TARGET, -1);
    }

    /** Drop this turret's lock when it is removed so no stale lock lingers. */
    @Override public void remove(RemovalReason reason) {
        // Locks exist only on the server, so the client has nothing to release.
        if (!this.level().isClientSide) TurretDirector.unlock(this);
        super.remove(reason);
    }

    // ==================================================================
    // CLIENT aim: step the barrel toward the wanted angles, capped per tick.
    // Engage slew is quick, idle is a lazy sweep. Yaw is independent of the body.
    // ==================================================================
    private void clientAim() {
        float rate = 7f; // deg/tick
        int s = state();
        // The id lookup can return null, for example when the target is unloaded on this client.
        // The synced aim covers that case.
        Entity tgt = s == IDLE ? null : level().getEntity(targetId());

        float wantYaw, wantPitch;
        if (s == IDLE) {
            // An id-based phase keeps neighbouring turrets from sweeping in step. One sweep cycle
            // is 2π × 70 ≈ 440 ticks.
            float v = (tickCount + getId() * 37) / 70f;
            wantYaw = restYaw() + 32f * Mth.sin(v); // sweep a slow arc about the resting bearing
            wantPitch = -12f + 6f * Mth.sin(v * 0.61f + 1.3f);
            rate = 1.6f; // lazy scan
        } else if (tgt != null) {
            float[] a = aimAt(position(), yawC, aimPoint(tgt));
            wantYaw = a[0]; wantPitch = a[1];
            rate = s == CHARGE ? 12f : 40f; // charge: quick traverse; fire: near-instant
        } else {
            wantYaw = aimYaw(); wantPitch = aimPitch(); rate = 12f; // synced fallback
        }

        // The first tick snaps straight to the wanted angles instead of swinging in from zero.
        if (!aimSeeded) { aimSeeded = true; yawC = wantYaw; pitchC = wantPitch; }
        yawO = yawC; pitchO = pitchC;
        // Wrapping the delta turns yaw the short way across ±180. Pitch stays inside its limits,
        // so it needs no wrap.
        yawC += Mth.clamp(Mth.wrapDegrees(wantYaw - yawC), -rate, rate);
        pitchC += Mth.clamp(wantPitch - pitchC, -rate, rate);
    }

    // ===== immovable and undamageable =====
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource source) { return true; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean isPickable() { return true; }
    @Override public boolean canBeCollidedWith() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity other) {}
    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }
    @Override public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return net.minecraft.world.level.material.PushReaction.IGNORE;
    }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    /**
     * Turrets render up to 320 blocks away.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distSqr) { return distSqr < 320.0 * 320.0; }
    /**
     * The inflated culling box keeps the barrel, which reaches beyond the hitbox, from popping out
     * of view.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(6.0D); }

    // ===== persistence =====
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing tags leave the defaults: a wall turret with rest yaw 0.
        if (tag.contains("TurretKind"))
            setKind(tag.getByte("TurretKind") == 1 ? TurretAnchors.Kind.CITADEL : TurretAnchors.Kind.WALL);
        if (tag.contains("TurretRest")) setRestYaw(tag.getFloat("TurretRest"));
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putByte("TurretKind", this.entityData.get(KIND));
        // Only the kind and rest yaw persist. Target and state start fresh, in IDLE, after
        // loading.
        tag.putFloat("TurretRest", restYaw());
    }
}
