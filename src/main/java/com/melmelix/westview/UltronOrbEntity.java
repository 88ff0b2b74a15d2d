package com.melmelix.westview;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossNames;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.npc.Summoned;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ultron pod that hangs off one shoulder of the {@link VisionEntity}.
 * It follows the Vision, charges a laser (telegraph, then a beam), has
 * its own boss bar, and vanishes when its parent is gone.
 */
public class UltronOrbEntity extends Monster {

    public static final float HEALTH = 130f;

    private static final EntityDataAccessor<Integer> LASER =
        SynchedEntityData.defineId(UltronOrbEntity.class, EntityDataSerializers.INT);
    /** Where the pod is looking/aiming — eased, so it never snaps. */
    private static final EntityDataAccessor<Vector3f> AIM =
        SynchedEntityData.defineId(UltronOrbEntity.class, EntityDataSerializers.VECTOR3);

    /** Charge ticks, then fire ticks; the beam hurts every HIT_EVERY ticks while firing. */
    public static final int CHARGE_T = 22;
    public static final int FIRE_T = 26;
    public static final int HIT_EVERY = 5;
    public static final float LASER_DAMAGE = 1.7f;
    public static final double LASER_RANGE = 96;
    /** Aim easing speed (blocks/tick) while firing — noticeably sluggish,
     *  tracking not teleport-aim. */
    public static final double TRACK = 0.38;

    private UUID owner;
    /** +1 right shoulder, -1 left. */
    private int side = 1;
    /**
     * Laser timer: -1 is idle, 0 to CHARGE_T-1 is charging, CHARGE_T to CHARGE_T+FIRE_T-1 is
     * firing. Mirrored into LASER each server tick so clients can draw the telegraph.
     */
    private int laserT = -1;
    /**
     * Tick count (not a delay) at which the next charge may start; compared against tickCount.
     */
    private int nextShot = 50;
    /**
     * Server-side aim point, lazily set on the first AI step and then only eased toward the
     * target, never jumped.
     */
    private Vec3 aim;
    private final TintedBossEvent bar;
    /** Standalone-mode anchor (no owner), null until summoned alone. */
    private Vec3 home;

    public UltronOrbEntity(EntityType<? extends UltronOrbEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true; // flies through blocks
        this.xpReward = 30;
        this.bar = new TintedBossEvent(
            Component.translatable("boss.melmelix.ultron_orb"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
        this.bar.palette(BossNames.P_ULTRON);
        this.bar.setName(Component.translatable("boss.melmelix.ultron_orb"));
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, HEALTH)
            .add(Attributes.ARMOR, 8)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1)
            .add(Attributes.FOLLOW_RANGE, LASER_RANGE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LASER, -1);
        builder.define(AIM, new Vector3f());
    }

    /** Ties the pod to a Vision shoulder and sets its health. */
    void bind(VisionEntity v, int side, float health) {
        this.owner = v.getUUID();
        this.side = side;
        var max = getAttribute(Attributes.MAX_HEALTH);
        if (max != null) max.setBaseValue(health);
        setHealth(health);
        // Staggers the two shoulder pods by 25 ticks so right fires at tick 40 and left at 65
        // instead of together.
        this.nextShot = 40 + (side > 0 ? 0 : 25);
    }

    /** Where shoulder pod {@code side} (+1 right / -1 left) hangs off
     *  the Vision at {@code age}. */
    public static Vec3 station(VisionEntity v, int side, float age) {
        Vec3 c = v.sweepCentre();
        Vec3 pos = v.position();
        float s = v.getScale();
        // Heading from the Vision toward its sweep centre; forward and right vectors are built
        // from it so the shoulders turn with that heading.
        double bearing = Math.atan2(c.z - pos.z, c.x - pos.x);
        double fx = Math.cos(bearing), fz = Math.sin(bearing);
        double rx = Math.cos(bearing + Math.PI / 2), rz = Math.sin(bearing + Math.PI / 2);
        // Example at scale 2: 3.6 blocks out to the side and 1.2 forward. The bob phase is offset
        // by side so the two pods move out of step.
        double out = 0.8 * s + 2.0, in = 0.6 * s;
        return new Vec3(
            pos.x + fx * in + rx * out * side,
            c.y + 2.5 + 0.25 * s + Math.sin(age * 0.06 + side) * 0.8,
            pos.z + fz * in + rz * out * side);
    }

    // --- telegraph readers ---

    public int laser() { return entityData.get(LASER); }
    /**
     * LASER is -1 when idle, so the >= 0 check keeps idle out of the charging window.
     */
    public boolean charging() { int l = laser(); return l >= 0 && l < CHARGE_T; }
    public boolean firing() { return laser() >= CHARGE_T; }

    public Vec3 aim() {
        Vector3f a = entityData.get(AIM);
        return new Vec3(a.x(), a.y(), a.z());
    }

    /** The body's core. */
    public Vec3 core() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    /** Where the beam actually stops — block-occluded, never further
     *  than {@link #LASER_RANGE}. */
    public Vec3 laserEnd(Vec3 from) {
        Vec3 d = aim().subtract(from);
        // A zero-length direction cannot be normalized; the beam then collapses to its start
        // point.
        if (d.lengthSqr() < 1.0e-4) return from;
        Vec3 to = from.add(d.normalize().scale(LASER_RANGE));
        var hit = level().clip(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    public Vec3 eye() {
        Vec3 c = core();
        Vec3 d = aim().subtract(c);
        // Same guard as laserEnd: with no direction the eye falls back to the core.
        return d.lengthSqr() < 1.0e-4 ? c
            : c.add(d.normalize().scale(getBbWidth() * 0.5));
    }

    private VisionEntity owner() {
        return owner != null && level() instanceof ServerLevel sl
            && sl.getEntity(owner) instanceof VisionEntity v ? v : null;
    }

    /** A pod with NO parent — hovers where it was placed and runs the
     *  laser cycle by itself. */
    public void summonAlone() {
        Summoned.mark(this, false);
        this.home = position();
        this.nextShot = 40;
    }

    /**
     * Standalone needs both no owner and a home; a bound pod or one never summoned alone is not
     * standalone.
     */
    private boolean alone() { return owner == null && home != null; }

    @Override
    protected void customServerAiStep() {
        VisionEntity v = owner(); // null in standalone
        // the parent is gone or no longer in the phase that uses the pods
        if (!alone() && (v == null || !v.isAlive() || v.variant() != 2
                || v.stage() != VisionEntity.STAGE_THIRD && !v.free())) {
            vanish();
            return;
        }
        // standalone: hover in place (bob), parent: keep to the shoulder station
        Vec3 want = v == null
            ? home.add(0, Math.sin(tickCount * 0.06) * 0.8, 0)
            : station(v, side, tickCount);
        Vec3 at = position();
        Vec3 step = want.subtract(at);
        double len = step.length();
        // Movement is driven by setPos, so velocity is cleared to stop vanilla motion from piling
        // on.
        setDeltaMovement(Vec3.ZERO);
        if (len > 0.01) {
            // close the gap at a speed that scales with the gap
            setPos(at.add(step.scale(
                Math.min(1, Math.max(0.6, len * 0.15) / len))));
        }
        Player target = target();
        // init aim once — straight ahead, or toward the Vision's sweep centre
        if (aim == null) {
            aim = v == null
                ? core().add(getLookAngle().scale(10))
                : core().add(v.sweepCentre().subtract(core()).normalize().scale(10));
        }

        if (target != null) {
            Vec3 goal = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // eased aim: quick while idle or charging, slow while firing
            Vec3 d = goal.subtract(aim);
            double dl = d.length();
            // The check uses laserT, the live server timer, not LASER, which is only written later
            // in this tick.
            double speed = laserT >= CHARGE_T ? TRACK : 1.6;
            // Within one step of the goal the aim snaps to it. At 0.38 per tick a moving player
            // can outrun the beam while it fires.
            aim = dl <= speed ? goal : aim.add(d.scale(speed / dl));
        }
        entityData.set(AIM, aim.toVector3f());
        // body follows the aim's yaw
        Vec3 look = aim.subtract(core());
        // Yaw from atan2 is measured from +X; Minecraft yaw 0 faces +Z, hence the -90.
        setYRot((float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90);
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();

        // the laser: telegraph → fire → cooldown before the next charge
        if (laserT < 0) {
            // no new charge while the Vision is sweeping
            if (target != null && tickCount >= nextShot
                    && (v == null || !v.sweeping())) {
                laserT = 0;
                level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3f, 1.8f);
            }
        } else {
            laserT++;
            if (laserT == CHARGE_T) {
                level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3f, 1.5f);
            }
            // Damage fires at ticks 0, 5, 10, 15, 20 and 25 of the fire window: six burns over
            // FIRE_T = 26.
            if (laserT >= CHARGE_T && (laserT - CHARGE_T) % HIT_EVERY == 0) {
                burn(v);
            }
            if (laserT >= CHARGE_T + FIRE_T) {
                laserT = -1;
                // Cooldown of 50 to 89 ticks, counted from the end of the beam.
                nextShot = tickCount + 50 + random.nextInt(40);
            }
        }
        entityData.set(LASER, laserT);

        // Clamped so a max-health change from bind cannot push progress outside 0 to 1.
        bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        // players within 112 blocks of the pod get its bar
        if (tickCount % 20 == 0 && level() instanceof ServerLevel sl) {
            for (ServerPlayer p : sl.players())
                if (p.distanceToSqr(this) < 112 * 112) bar.addPlayer(p);
        }
    }

    private void burn(VisionEntity v) {
        Vec3 from = eye();
        Vec3 to = laserEnd(from);
        var fight = v == null ? null : BossFights.of(v);
        float power = v == null ? 1 : v.power();
        for (Player p : level().getEntitiesOfClass(Player.class,
                new AABB(from, to).inflate(1.5),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative())) {
            Vec3 mid = p.position().add(0, p.getBbHeight() * 0.5, 0);
            double dst = distToSegment(mid, from, to);
            // Hit radius is 0.6 plus half the player's width, measured from the body centre to the
            // beam.
            if (dst < 0.6 + p.getBbWidth() * 0.5) {
                // ignore iframes so every burn tick lands
                p.invulnerableTime = 0;
                p.hurt(damageSources().indirectMagic(this, this),
                    LASER_DAMAGE * power * BossFights.offense(fight, p));
            }
        }
        // a whisper of danger dust at the tip so the beam isn't empty
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(
                    new Vector3f(1f, 0.15f, 0.1f), 1.5f),
                to.x, to.y, to.z, 6, 0.3, 0.3, 0.3, 0);
        }
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double l2 = ab.lengthSqr();
        // A degenerate segment (a == b) measures from a, avoiding a divide by zero.
        double k = l2 < 1.0e-6 ? 0
            : Mth.clamp(p.subtract(a).dot(ab) / l2, 0, 1);
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /** Nearest valid player within lock-on range (96). */
    private Player target() {
        Player best = null;
        double bestD = LASER_RANGE * LASER_RANGE;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bestD && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // --- combat / physics rules ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // Only player-caused damage or invulnerability-bypassing sources (such as /kill and the
        // void) can hurt the pod.
        if (!bypass && !(source.getEntity() instanceof Player)) return false;
        boolean hit = super.hurt(source, amount);
        if (hit && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + getBbHeight() * 0.5, getZ(), 10, 0.8, 0.8, 0.8, 0.3);
            sl.playSound(null, getX(), getY(), getZ(),
                SoundEvents.IRON_GOLEM_HURT, SoundSource.HOSTILE, 2f, 1.4f);
        }
        return hit;
    }

    @Override
    public boolean isPickable() { return isAlive(); }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    /** Its own short death: sparks, then an explosion and it is removed. */
    @Override
    protected void tickDeath() {
        deathTime++;
        bar.setProgress(0f);
        // deathTime counts up every tick. After 16 ticks the pod removes itself, and the isRemoved
        // check stops the tail from running twice.
        if (level() instanceof ServerLevel sl && !isRemoved()) {
            if (deathTime % 3 == 0) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 1.5, getZ(), 12, 1.0, 1.0, 1.0, 0.3);
            }
            if (deathTime >= 16) {
                sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    getX(), getY() + 1.5, getZ(), 1, 0, 0, 0, 0);
                sl.sendParticles(new DustParticleOptions(
                        new Vector3f(0.3f, 0.3f, 0.33f), 2f),
                    getX(), getY() + 1.5, getZ(), 40, 1.2, 1.2, 1.2, 0);
                sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 0.8f);
                remove(RemovalReason.KILLED);
            }
        }
    }

    /** Blinks out in a puff of red dust, no "death". */
    void vanish() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(
                    new Vector3f(1f, 0.15f, 0.1f), 2f),
                getX(), getY() + 1.5, getZ(), 30, 1.0, 1.0, 1.0, 0);
        }
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Every removal path (discard in vanish, kill, unload) goes through here, so no player
        // keeps a stale bar.
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The owner is in-memory only; surviving a save can only make
        // zombie pods.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Nothing extra is written: the owner and timers are not saved, since these pods are never
        // saved.
        super.addAdditionalSaveData(tag);
    }
}
