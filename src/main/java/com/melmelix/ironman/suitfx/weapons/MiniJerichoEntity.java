package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.ironman.suitfx.weapons.client.WeaponFlashes;
import com.melmelix.power.Shred;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A Mini Jericho pod. It pops out of the rack, lights after a few ticks, then
 * accelerates and steers toward its target (or aim point), exploding on
 * contact with an entity or block, or when its life runs out. A pod fired at
 * the owner's locked target flies faster, turns harder and lives longer.
 */
public class MiniJerichoEntity extends Entity {
    /**
     * Speeds are in blocks per tick.
     */
    public static final double TOP_SPEED = 1.7;
    public static final double START_SPEED = 0.35;  // a short pop-out speed
    /**
     * Blast geometry actually used in burst: splash reaches 3.5 blocks inside a 4-block search
     * box.
     */
    public static final double RADIUS = 3.0;
    /** Degrees turned toward the course per tick. */
    public static final float TURN = 7f;
    public static final int LIFE = 90;
    public static final int LIGHT_AT = 4; // a first "pop" kick, then the motor lights
    // Locked mode: top speed follows the target's own motion, within these bounds.
    public static final double LOCK_SPEED = 6.0;
    public static final double LOCK_SPEED_MAX = 8.0;
    /**
     * Amount the target's box is grown along its motion for the pass-through fuse check.
     */
    public static final double LOCK_FUSE = 1.5;
    public static final float LOCK_TURN = 16f;
    public static final int LOCK_LIFE = 200;

    private UUID owner;
    // Raw entity id of the target — not validated; the seek loop checks liveness.
    private int targetId = -1;
    /** Whether the target was the owner's locked target at launch. */
    private boolean locked;
    /** Where the missile steers when it has no live target. */
    private Vec3 aimAt;
    /** Damage tier; clamped to 1..2 on detonation. */
    private int tier = 1;
    /** Damage overrides. {@code < 0} means use the tier's default. */
    private float direct = -1f;
    private float splash = -1f;

    // Render-side only: recent flight positions, newest first.
    public final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    public static final int TRAIL_POINTS = 26;
    /** Entity event sent to the clients just before a burst discards the missile. */
    private static final byte BURST_EVENT = 3;
    /** Set on the client when the server reports a burst. */
    private boolean burstSeen;

    public MiniJerichoEntity(EntityType<? extends MiniJerichoEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static MiniJerichoEntity create(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 dir,
                                    int tier, LivingEntity target, Vec3 aimAt) {
        var m = new MiniJerichoEntity(WeaponsRegistry.MINI_JERICHO.get(), level);
        m.moveTo(at.x, at.y, at.z, 0, 0);
        Vec3 v = dir.normalize().scale(START_SPEED);
        m.setDeltaMovement(v);
        m.face(v);
        m.owner = owner.getUUID();
        m.tier = tier;
        m.targetId = target == null ? -1 : target.getId();
        // The locked flag is decided once at launch; it does not change if the owner later locks a
        // different target.
        m.locked = target != null && target == SuitWeapons.lockedTarget(owner);
        m.aimAt = aimAt;
        return m;
    }

    /** Like {@link #create} at tier 2, with explicit direct and splash damage. */
    static MiniJerichoEntity createWith(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 dir,
                                        LivingEntity target, Vec3 aimAt, float direct, float splash) {
        var m = create(level, owner, at, dir, 2, target, aimAt);
        m.direct = direct;
        m.splash = splash;
        return m;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {}

    private void face(Vec3 v) {
        setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(v.y, v.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    @Override
    public void tick() {
        super.tick();
        // Previous rotations are set equal to the current ones so the renderer does not
        // interpolate the turn between ticks.
        yRotO = getYRot();
        xRotO = getXRot();
        // The client only records visuals; movement, collisions and detonation happen on the
        // server.
        if (level().isClientSide) {
            // Client: record the trail and emit exhaust once lit.
            if (tickCount >= LIGHT_AT) {
                trail.addFirst(position());
                while (trail.size() > TRAIL_POINTS) trail.removeLast();
                if (tickCount % 2 == 0
                        && !LowPerf.on()) {
                    Vec3 tail = position().subtract(getLookAngle().scale(0.3));
                    level().addParticle(ParticleTypes.FLAME,
                            tail.x, tail.y, tail.z, 0, 0, 0);
                }
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // shooter is null if the owner is offline or unknown; targeting then falls back to any
        // live non-spectator entity, and terrain damage is skipped.
        ServerPlayer shooter = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        Vec3 v = getDeltaMovement();
        if (tickCount == LIGHT_AT) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                    SoundSource.PLAYERS, 0.8f, 1.3f + random.nextFloat() * 0.2f);
        }
        if (tickCount >= LIGHT_AT) {
            Entity t = targetId < 0 ? null : level.getEntity(targetId);
            double top = TOP_SPEED;
            if (locked && t instanceof LivingEntity living && living.isAlive()) {
                double targetSpeed = HaloTargeting.motion(living).length();
                // The target's speed times 1.6 is held within 6..8; for example, a target moving
                // at 4.5 gives 7.2.
                top = Math.max(LOCK_SPEED, Math.min(LOCK_SPEED_MAX, targetSpeed * 1.6));
            }
            // Ramp from START_SPEED: unlocked gains 0.18 per tick and reaches 1.7 after about 8
            // ticks; locked gains top/6 per tick, so it reaches top after about 6 ticks.
            double speed = Math.min(top, START_SPEED + (tickCount - LIGHT_AT)
                    * (top == TOP_SPEED ? 0.18 : top / 6.0));
            // Steer toward the intercept point (locked), the target's center,
            // or the aim point, turning at most a fixed angle per tick.
            Vec3 heading = v.lengthSqr() < 1.0e-6 ? getLookAngle() : v.normalize();
            Vec3 want = null;
            if (t instanceof LivingEntity living && living.isAlive() && !living.isSpectator()) {
                want = (locked ? HaloTargeting.intercept(position(), top, living)
                        : living.getBoundingBox().getCenter()).subtract(position());
            } else if (aimAt != null) {
                want = aimAt.subtract(position());
            }
            // Within 1 block of the goal the heading is held, which prevents jitter around the
            // point.
            if (want != null && want.lengthSqr() > 1.0) {
                heading = turnToward(heading, want.normalize(),
                        (locked ? LOCK_TURN : TURN) * (float) (Math.PI / 180.0));
            }
            v = heading.scale(speed);
            setDeltaMovement(v);
            face(v);
        } else {
            // Before lighting, the pod falls under its own slight gravity, because the entity has
            // no gravity.
            v = v.add(0, -0.02, 0);
            setDeltaMovement(v);
        }

        Vec3 from = position();
        Vec3 to = from.add(v);
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The path is cut at the block so entities behind a wall are not hit.
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, this, from, to,
                new AABB(from, to).inflate(0.4),
                e -> shooter == null
                        ? e instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                        : SuitWeapons.target(shooter, e));
        if (hit != null) {
            // The cast is safe because both filters accept only LivingEntity when shooter is null;
            // with a shooter it relies on SuitWeapons.target doing the same.
            burst(level, shooter, hit.getLocation(), (LivingEntity) hit.getEntity());
            return;
        }
        // Locked: also detonate when this tick's path crosses the target's
        // swept box, so a fast missile can't pass through a moving target.
        if (locked && tickCount >= LIGHT_AT && level.getEntity(targetId) instanceof LivingEntity lt
                && lt.isAlive() && (shooter == null || SuitWeapons.target(shooter, lt))
                && HaloTargeting.crosses(HaloTargeting.sweptBox(lt, LOCK_FUSE), from, to)) {
            burst(level, shooter, lt.getBoundingBox().getCenter(), lt);
            return;
        }

        // Life is checked after movement, so a pod that reaches its age limit bursts in the air at
        // the end of this tick's path.
        if (block.getType() == HitResult.Type.MISS && tickCount <= (locked ? LOCK_LIFE : LIFE)) {
            setPos(to.x, to.y, to.z);
        } else {
            burst(level, shooter, block.getType() != HitResult.Type.MISS
                    ? to.subtract(v.normalize().scale(0.2)) : to, null);
        }
    }

    /** Client: hands the flight trail to the burst effect when the missile bursts. */
    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        // burst sends BURST_EVENT before discard(), so only a real burst triggers the client
        // burst effect, and chunk unloads and similar removals stay silent.
        if (burstSeen) {
            WeaponFlashes.missileBurst(position().add(getDeltaMovement().scale(0.5)),
                    new ArrayList<>(trail));
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BURST_EVENT) {
            burstSeen = true;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Rotates {@code heading} toward {@code want} by at most {@code maxRad}
     *  (Rodrigues' rotation about the perpendicular axis). */
    private static Vec3 turnToward(Vec3 heading, Vec3 want, float maxRad) {
        double dot = Mth.clamp(heading.dot(want), -1.0, 1.0);
        double angle = Math.acos(dot);
        // Snapping to the goal when it is within the turn limit avoids overshooting it.
        if (angle <= maxRad) return want;
        Vec3 axis = heading.cross(want);
        // A near-zero cross product means the vectors are parallel and no rotation axis exists, so
        // an exactly reversed goal is never turned toward.
        if (axis.lengthSqr() < 1.0e-8) return heading; // dead ahead/behind: hold the heading
        axis = axis.normalize();
        double c = Math.cos(maxRad);
        double s = Math.sin(maxRad);
        return heading.scale(c).add(axis.cross(heading).scale(s))
                .add(axis.scale(axis.dot(heading) * (1 - c)))
                .normalize();
    }

    private void burst(ServerLevel level, ServerPlayer shooter, Vec3 at, LivingEntity struck) {
        int t = Mth.clamp(tier, 1, 2);
        DamageSource source = damageSources().explosion(this, shooter);
        if (struck != null) {
            // Invulnerability frames are cleared so that several pods in one volley each deal
            // damage.
            struck.invulnerableTime = 0;
            struck.hurt(source, direct >= 0f ? direct : MiniJericho.DIRECT[t]);
        }
        // Splash within 3.5 blocks, falling off with distance.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(4.0),
                e -> e != struck && e.isAlive() && !e.isSpectator()
                        && e.distanceToSqr(at) < 12.25
                        && (shooter == null || !SuitWeapons.spared(shooter, e)))) {
            // Damage falls off linearly but never below 30%; for example, at 2 blocks the factor
            // is 1 - 2/3.5 ≈ 0.43.
            float falloff = (float) Mth.clamp(1.0 - Math.sqrt(e.distanceToSqr(at)) / 3.5, 0.3, 1.0);
            e.invulnerableTime = 0;
            e.hurt(source, (splash >= 0f ? splash : MiniJericho.SPLASH[t]) * falloff);
            // An entity exactly at the burst point gives a zero vector, so it gets no horizontal
            // push.
            Vec3 away = e.position().subtract(at).normalize().scale(0.8 * falloff);
            e.push(away.x, 0.35 * falloff, away.z);
            e.hurtMarked = true;
        }
        if (struck != null) {
            Vec3 v = struck.position().subtract(at).add(getLookAngle().scale(0.5)).normalize()
                    .scale(0.9);
            struck.push(v.x, 0.4, v.z);
            struck.hurtMarked = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.FLAME,
                at.x, at.y, at.z, 24, 0.7, 0.7, 0.7, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.x, at.y, at.z, 16, 0.7, 0.7, 0.7, 0.04);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0f, 0.8f + random.nextFloat() * 0.2f);

        // Terrain damage, only where the shooter may break blocks.
        if (shooter != null && SuitWeapons.mayBreak(level, shooter, at)) {
            final int tt = t;
            Shred.as(shooter, () ->
                    Shred.blob(level, at,
                            1.6 + 0.4 * tt,
                            1.2, 1.5, 0.35, true));
        }
        level.broadcastEntityEvent(this, BURST_EVENT);
        discard();
    }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    /**
     * Pods are never written to disk, so the empty save methods below lose nothing.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 128 * 128; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
