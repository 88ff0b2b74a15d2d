package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ironman.suitfx.hud.HaloTargeting;

import java.util.ArrayDeque;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One wrist flechette: a guided dart that steers toward its target and
 * bursts on first contact.
 *
 * This is a SERVER-SIMULATED entity. The server owns position, motion and impact.
 * The client only draws the position the entity sync gives it, plus a short trail.
 */
public class FlechetteEntity extends Entity {

    /** Blocks per tick. */
    public static final double SPEED = 1.7;

    /**
     * Radius of the splash sphere around an impact. The splash filter in burst uses the same 1.4
     * literally, so change both together.
     */
    public static final double RADIUS = 1.4;
    /** Guidance for an ordinary shot, degrees per tick. */
    public static final float TURN = 4.0f;
    /** Fuse of an ordinary shot, in ticks. */
    public static final int LIFE = 40;

    /** Recent positions, newest first. The trail renderer reads this on the client. */
    public final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    /** Shooter entity id, synced for the client. */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(FlechetteEntity.class, EntityDataSerializers.INT);

    /** Server-side owner UUID, for damage attribution and targeting. */
    private UUID owner;
    /** What it's currently steering at. -1 means none. */
    private int targetId = -1;
    /** Which tier fired this. Selects its damage. */
    private int tier = 1;
    /**
     * Set when fired at the shooter's locked target: such a round aims at the
     * intercept point, flies faster, turns harder and has a longer fuse.
     */
    private boolean locked;

    /**
     * Moves by setPos along the clipped path each tick rather than by physics, so collisions come
     * only from the clip and entity checks in tick.
     */
    public FlechetteEntity(EntityType<? extends FlechetteEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Builds a flechette at the given origin heading along dir, optionally steering at target.
     */

    static FlechetteEntity create(
            ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 dir,
            int tier, LivingEntity target) {
        FlechetteEntity f = new FlechetteEntity(WeaponsRegistry.FLECHETTE.get(), level);
        f.moveTo(at.x, at.y, at.z, 0, 0);
        f.setDeltaMovement(dir.normalize().scale(SPEED));
        f.owner = owner.getUUID();
        f.tier = tier;
        f.targetId = target == null ? -1 : target.getId();
        // Locked only when steering at the shooter's own locked target.
        f.locked = target != null && target == SuitWeapons.lockedTarget(owner);
        f.entityData.set(OWNER, owner.getId());
        return f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
    }

    public Player shooter() {
        return level().getEntity(entityData.get(OWNER)) instanceof Player p ? p : null;
    }

    // Not saved. The round is short-lived.
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    // You can't click these out of the sky

    @Override public boolean isPickable() {
        return false;
    }
    @Override public boolean shouldBeSaved() {
        return false;
    }
    @Override public boolean shouldRenderAtSqrDistance(double d) {
        return d < 128 * 128;
    }

    @Override
    public void tick() {
        super.tick();

        //Client: just a trail. The entity sync already moved it
        if (level().isClientSide) {
            trail.addFirst(position());
            while (trail.size() > 4) trail.removeLast();
            return;
        }

        ServerLevel level = (ServerLevel) level();
        ServerPlayer shooter = owner == null ? null
                : level.getServer().getPlayerList().getPlayer(owner);
        Vec3 v = getDeltaMovement();

        Entity lockedEntity = targetId < 0 ? null : level.getEntity(targetId);

        /** LOCKED: aim where the mark will be, and fly at least as fast as it moves. */
        double speed = SPEED;
        if (locked && lockedEntity instanceof LivingEntity mover
                && mover.isAlive()) {
            // The speed of a locked round is 1.35 times the mark's motion, never below SPEED and
            // never above 5 blocks per tick. A mark moving 2.0 per tick gives 2.7.
            speed = Math.max(SPEED, Math.min(5.0, HaloTargeting.motion(mover).length() * 1.35));
        }

        if (lockedEntity instanceof LivingEntity living && living.isAlive()
                && tickCount > 1) {
            Vec3 aim = locked
                    ? HaloTargeting.intercept(position(), speed, living)
                    : living.getBoundingBox().getCenter();
            Vec3 want = aim.subtract(position());
            // The round stops steering within 0.5 blocks of the aim point, where the direction to
            // it swings too sharply to follow.
            if (want.lengthSqr() > 0.25) {
                float turn = (locked ? 8.0f : TURN) * Mth.DEG_TO_RAD;
                // v is rebuilt at the new speed even when the turn is small, so the round changes
                // speed only on ticks when it steers.
                v = turnToward(v.normalize(), want.normalize(), turn).scale(speed);
                setDeltaMovement(v);
            }
        }

        Vec3 from = position();
        Vec3 to = from.add(v);

        // Walls shorten this tick's step.

        BlockHitResult block = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The step ends at the wall, so the entity and swept-box checks below only look at the
        // part of the path before it.
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();

        //Bodies along the path. FIRST ONE HIT ONLY
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                level, this, from, to,
                new AABB(from, to).inflate(0.3),
                e -> shooter == null
                        ? e instanceof LivingEntity other && other.isAlive() && !other.isSpectator()
                        : SuitWeapons.target(shooter, e));
        if (hit != null) {
            // The cast is safe only because both branches of the filter accept living entities
            // alone.
            burst(level, shooter, hit.getLocation(), (LivingEntity) hit.getEntity(), v);
            return;
        }

        // A locked round also bursts when its path crosses the mark's swept box.
        if (locked && lockedEntity instanceof LivingEntity lockedLiving
                && lockedLiving.isAlive()
                && (shooter == null || SuitWeapons.target(shooter, lockedLiving))
                && HaloTargeting.crosses(
                        HaloTargeting.sweptBox(lockedLiving, 0.6),
                        from, to)) {
            burst(level, shooter, lockedLiving.getBoundingBox().getCenter(), lockedLiving, v);
            return;
        }

        // Fuse: on a wall, or past its life, it bursts where it is.
        int life = locked ? (int) Math.ceil(105.41176470588235) : LIFE;
        // A wall hit and an expired fuse both end here with no struck body, so only splash damage
        // applies.
        if (block.getType() != HitResult.Type.MISS || tickCount > life) {
            burst(level, shooter, to, null, v);
            return;
        }

        // Without this the round would not move, because noPhysics rounds are not moved by
        // super.tick here.
        setPos(to.x, to.y, to.z);
    }

    /**
     * Rotates heading toward want by at most maxRad radians.
     */

    private static Vec3 turnToward(Vec3 heading, Vec3 want, float maxRad) {
        // The clamp keeps acos defined when rounding pushes the dot product just outside -1..1.
        double angle = Math.acos(Mth.clamp(heading.dot(want), -1, 1));
        if (angle <= maxRad) return want;
        // Lerping between unit vectors and then renormalising turns by roughly, not exactly,
        // maxRad. That is close enough at 4 to 8 degrees.
        return heading.lerp(want, maxRad / angle).normalize();
    }

    //  Impact: damage by tier and knock back the struck body, splash anything
    //  close, spark and smoke, then discard.

    private void burst(ServerLevel level, ServerPlayer shooter, Vec3 at,
                       LivingEntity struck, Vec3 v) {
        // The tier is clamped to 1..2 to index the damage arrays, so tier 0 or 3+ never goes out
        // of range.
        int t = Mth.clamp(tier, 1, 2);
        DamageSource source = shooter != null
                ? WeaponDamage.source(level, WeaponDamage.ARC, shooter)
                : damageSources().magic();

        if (struck != null) {
            // Zeroing the i-frames lets several flechettes in the same volley each land their
            // damage.
            struck.invulnerableTime = 0;
            struck.hurt(source, WristFlechettes.DAMAGE[t]);
            double resist = Mth.clamp(struck.getAttributeValue(
                    Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            Vec3 push = v.normalize().scale(0.85 * (1.0 - resist * 0.6));
            struck.push(push.x, 0.3, push.z);
            // Forces a motion sync so the knockback shows on players at once.
            struck.hurtMarked = true;
        }

        // A little bit of splash for anything right next to the impact point.

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(2.4),
                other -> other != struck && other.isAlive() && !other.isSpectator()
                        && other.distanceToSqr(at) < 1.4 * 1.4
                        && (shooter == null || !SuitWeapons.spared(shooter, other)))) {
            e.invulnerableTime = 0;
            e.hurt(source, WristFlechettes.SPLASH[t]);
            Vec3 push = e.position().subtract(at).normalize().scale(0.35);
            e.push(push.x, 0.15, push.z);
            e.hurtMarked = true;
        }

        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.3);
        level.sendParticles(ParticleTypes.SMOKE,
                at.x, at.y, at.z, 2, 0.1, 0.1, 0.1, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.PLAYERS, 0.5f, 1.5f + random.nextFloat() * 0.3f);
        discard();
    }
}
