/*
 * Runs a boss projectile that the server creates with throwAt, moves by hand each tick, and ends
 * with one area burst. throwAt sets the starting velocity by element: a straight launch at
 * constant speed for lightning, or, for every other element, an arc solved for a fixed flight
 * time, with a landing marker sent to nearby players. On the server, tick applies gravity or
 * homing, shocks nearby foes for lightning, and calls burst on ground contact or timeout. burst
 * hurts and knocks back foes, sends effects, tells a Cerberus owner where the comet landed, and
 * discards the comet. Only the element is synced; owner, quarry, life and floorY exist only on the
 * server and are never saved, while clients just record a trail.
 */
package com.melmelix.asgard.trial.fx;

import com.melmelix.asgard.trial.CerberusEntity;
import com.melmelix.asgard.trial.SpiritPegasusEntity;
import com.melmelix.asgard.trial.TrialNetwork;
import com.melmelix.asgard.trial.TrialRegistry;
import com.melmelix.asgard.trial.TrialWarriorEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cerberus's thrown elemental comet.
 *
 *    FIRE   — falls in an arc and bursts on landing, burning and throwing
 *             whoever stands near.
 *    FROST  — falls in an arc and bursts on landing, freezing and slowing
 *             whoever stands near.
 *    LIGHTNING — homes on its quarry, shocking foes close to it, until it
 *             reaches the floor or runs out of life, then bursts.
 *
 * Arcing throws send a landing marker to nearby players before they hit.
 */
public class ElementalCometEntity extends Entity {

    public static final double R = 1.6;
    /**
     * Horizontal radius of the burst: the search box uses this width and 4 blocks of height, then
     * foes are trimmed to a cylinder by horizontal distance.
     */
    public static final double BLAST_R = 6.0;
    public static final double GRAVITY = 0.04;
    /**
     * This weight is added to the current velocity, and the sum is rescaled to 0.32, so each tick
     * bends the heading only slightly.
     */
    public static final double HOME = 0.012;       // turn toward the quarry per tick
    /**
     * Half-width of the cube searched each zap, so a foe near a corner can be hit from farther
     * than 4.5 blocks.
     */
    public static final double ZAP_R = 4.5;
    public static final float BLAST_DAMAGE = 12F;
    public static final float ZAP_DAMAGE = 5F;
    /**
     * Tick limits counted by life: BALL_LIFE applies to lightning, and MAX_LIFE to arcing throws
     * that never meet ground.
     */
    public static final int BALL_LIFE = 160;
    public static final int MAX_LIFE = 200;

    /**
     * Holds one of ElementalTornadoEntity's element constants and is synced to clients.
     */
    private static final EntityDataAccessor<Integer> ELEMENT =
            SynchedEntityData.defineId(ElementalCometEntity.class, EntityDataSerializers.INT);

    /**
     * When null, offense returns 1.0 and foe excludes no owner.
     */
    private LivingEntity owner;
    /**
     * Read only for lightning homing, and only while it is alive.
     */
    private LivingEntity quarry;
    private int life;
    /**
     * NaN until throwAt sets it; while NaN, the floor-height test is off and burst uses the
     * comet's own height.
     */
    private double floorY = Double.NaN;

    /** Client-side tail. */
    public final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    /**
     * Engine gravity is off because tick adds its own gravity and moves the comet itself.
     */
    public ElementalCometEntity(EntityType<? extends ElementalCometEntity> type, Level level) {
        super(type, level);
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /** Throws a comet from {@code from} toward the floor beneath {@code target}.
     *  Lightning homes in; the other elements fly a fixed-time arc. */
    public static ElementalCometEntity throwAt(ServerLevel level, LivingEntity owner,
                                               int element, Vec3 from, LivingEntity target, double floorY) {
        ElementalCometEntity e = new ElementalCometEntity(TrialRegistry.COMET.get(), level);
        e.owner = owner;
        e.quarry = target;
        e.floorY = floorY;
        e.entityData.set(ELEMENT, element);
        e.setPos(from.x, from.y, from.z);

        // The aim point is fixed at the target's position when thrown; only lightning follows the
        // target after that.
        Vec3 to = new Vec3(target.getX(), floorY, target.getZ());

        if (element == ElementalTornadoEntity.LIGHTNING) {
            // Straight line toward a point a little above the floor; tick() steers it from there.
            Vec3 d = to.add(0, 2.5, 0).subtract(from);
            // 0.32 blocks per tick is the speed tick keeps constant while homing.
            e.setDeltaMovement(d.normalize().scale(0.32));
        } else {
            // Solve the arc once for a fixed flight time, and mark the landing
            // spot for nearby players.
            int flight = 46;
            Vec3 d = to.subtract(from);
            // With 0.04 gravity subtracted before each move, n ticks rise n*vy - 0.02*n*(n+1). For
            // dy = -10 this gives vy = (-10 + 42.32)/46 ≈ 0.703, which lands about 0.92 below the
            // target at tick 46, so the 0.6 floor margin in tick triggers the burst first.
            double vy = (d.y + 0.02 * flight * flight) / flight;
            e.setDeltaMovement(d.x / flight, vy, d.z / flight);
            // The marker lasts flight + 2 ticks, so it is still visible when the comet lands.
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(to) < 120 * 120)
                    TrialNetwork.send(p,
                            new TrialNetwork.Fx(
                                    10,
                                    to.x, to.y + 0.1, to.z, flight + 2, 6f, 0f,
                                    element == ElementalTornadoEntity.FIRE ? 0xFF8A30 : 0x9CDCFF));
        }

        level.addFreshEntity(e);
        level.playSound(null, from.x, from.y, from.z,
                element == ElementalTornadoEntity.FIRE ? SoundEvents.BLAZE_SHOOT
                        : element == ElementalTornadoEntity.FROST ? SoundEvents.GLASS_BREAK
                        : SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);
        return e;
    }

    public int element() { return entityData.get(ELEMENT); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ELEMENT, ElementalTornadoEntity.FIRE);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Positions are stored newest first and capped at 24 entries.
            trail.addFirst(position());
            while (trail.size() > 24) trail.removeLast();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // life counts server ticks only and, unlike tickCount, is not saved or synced.
        life++;
        int el = element();

        Vec3 v = getDeltaMovement();
        if (el == ElementalTornadoEntity.LIGHTNING) {
            // Steer toward the quarry and shock foes close by every 8 ticks.
            if (quarry != null && quarry.isAlive()) {
                Vec3 d = quarry.position().add(0, 1.0, 0).subtract(position());
                // Within 1 block of the aim point, steering is skipped so the direction does not
                // flip back and forth around the target.
                if (d.lengthSqr() > 1.0)
                    v = v.add(d.normalize().scale(HOME)).normalize().scale(0.32);
            }
            // Shocks happen once every 8 ticks, so each foe in range takes one hit per interval.
            if (tickCount % 8 == 0) {
                for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(position(), position()).inflate(ZAP_R), this::foe)) {
                    t.hurt(damageSources().lightningBolt(), ZAP_DAMAGE * offense(t));
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1));
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, t.getX(), t.getY() + 1, t.getZ(),
                            10, 0.4, 0.6, 0.4, 0.1);
                    level.playSound(null, t.getX(), t.getY(), t.getZ(),
                            SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.2f, 1.6f);
                }
            }
        } else {
            // Gravity is applied before the move, which matches the 0.02*n*(n+1) drop used to
            // solve the arc in throwAt.
            v = v.add(0, -GRAVITY, 0);
        }
        setDeltaMovement(v);

        // setPos skips the engine's collision handling, so the comet passes through entities and
        // only the block check below stops it.
        Vec3 next = position().add(v);
        setPos(next.x, next.y, next.z);

        // Bursts on a solid block or on reaching the floor height.
        var st = level.getBlockState(BlockPos.containing(next));
        // Ground means either the block at the new position has a collision shape, or the comet is
        // within 0.3 (lightning) or 0.6 (arc) of floorY.
        boolean ground = !st.getCollisionShape(level, BlockPos.containing(next)).isEmpty()
                || (!Double.isNaN(floorY) && next.y <= floorY + (el == ElementalTornadoEntity.LIGHTNING ? 0.3 : 0.6));

        if (ground || life > (el == ElementalTornadoEntity.LIGHTNING ? BALL_LIFE : MAX_LIFE))
            burst(level);
    }

    private void burst(ServerLevel level) {
        int el = element();
        Vec3 at = position();
        // The burst is placed at floor height so effects and the damage cylinder sit on the arena
        // floor rather than at the comet's height.
        double y = Double.isNaN(floorY) ? at.y : floorY;
        at = new Vec3(at.x, y, at.z);

        int color = el == ElementalTornadoEntity.FIRE ? 0xFF8A30
                : el == ElementalTornadoEntity.FROST ? 0x9CDCFF : 0xC890FF;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(at) < 120 * 120) {
                TrialNetwork.send(p,
                        new TrialNetwork.Fx(
                                11,
                                at.x, at.y + 0.1, at.z, 18, 8f, 3f, color));
                if (el == ElementalTornadoEntity.FROST)
                    TrialNetwork.send(p,
                            new TrialNetwork.Fx(
                                    12,
                                    at.x, at.y + 0.1, at.z, 22, 9f, 0f, color));
                // Inside the 120-block effect range, only players within 40 blocks get a screen
                // shake.
                if (p.distanceToSqr(at) < 40 * 40)
                    ScreenFx.shake(p, 10, 0.5f);
            }
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, el == ElementalTornadoEntity.FROST ? 1.1f : 0.6f);

        // Element particles at the impact.
        switch (el) {
            case ElementalTornadoEntity.FIRE -> level.sendParticles(ParticleTypes.LAVA,
                    at.x, at.y + 0.5, at.z, 30, 2.0, 0.5, 2.0, 0);
            case ElementalTornadoEntity.FROST -> level.sendParticles(ParticleTypes.SNOWFLAKE,
                    at.x, at.y + 1, at.z, 60, 3.0, 1.0, 3.0, 0.2);
            default -> level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y + 1, at.z, 60, 3.0, 1.0, 3.0, 0.2);
        }

        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(BLAST_R, 4.0, BLAST_R), this::foe)) {
            double d = Math.hypot(t.getX() - at.x, t.getZ() - at.z);
            if (d > BLAST_R) continue;
            // Damage falls off linearly to 60% at the rim: with offense 1, d = 0 gives 12, d = 3
            // gives 9.6, and d = 6 gives 7.2.
            float dmg = BLAST_DAMAGE * offense(t) * (float) (1.0 - 0.4 * d / BLAST_R);
            // Below 0.5 blocks, the horizontal offset is too short to normalize reliably, so the
            // knockback points straight up.
            Vec3 away = (d < 0.5) ? new Vec3(0, 1, 0)
                    : new Vec3(t.getX() - at.x, 0, t.getZ() - at.z).normalize();
            switch (el) {
                case ElementalTornadoEntity.FIRE -> {
                    t.hurt(damageSources().onFire(), dmg);
                    t.setRemainingFireTicks(100);
                    t.push(away.x * 1.4, 0.8, away.z * 1.4);
                }
                case ElementalTornadoEntity.FROST -> {
                    t.hurt(damageSources().freeze(), dmg);
                    // Adds 100 frozen ticks but never goes past 80 above the freeze threshold.
                    t.setTicksFrozen(Math.min(t.getTicksRequiredToFreeze() + 80, t.getTicksFrozen() + 100));
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                    t.push(away.x * 0.6, 0.4, away.z * 0.6);
                }
                default -> {
                    t.hurt(damageSources().lightningBolt(), dmg);
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                    t.push(away.x * 1.0, 0.9, away.z * 1.0);
                }
            }
            // Marks the entity so its new velocity from push is sent to clients.
            t.hurtMarked = true;
        }

        // Let Cerberus react to where the comet landed.
        if (owner instanceof CerberusEntity dog)
            dog.cometLanded(level, el, at);
        discard();
    }

    private float offense(LivingEntity v) {
        // Scales every hit from this comet through the owner's boss-fight settings; without an
        // owner, damage is left as is.
        return owner == null ? 1.0f : BossFights.offense(BossFights.of(owner), owner, v);
    }

    private boolean foe(LivingEntity o) {
        // Skips dead entities, the owner, creative and spectator players, the trial's own
        // creatures, and frost giants.
        return o.isAlive() && o != owner
                && !(o instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                && !(o instanceof CerberusEntity) && !(o instanceof SpiritPegasusEntity)
                && !(o instanceof TrialWarriorEntity)
                && !(o instanceof FrostGiantEntity);
    }

    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 200 * 200; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Comets are never written to disk, so a chunk unload simply drops one in flight; the empty
     * save methods match this.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
