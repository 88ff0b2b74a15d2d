package com.melmelix.mischief.chitauri;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A Chitauri foot soldier: one mob with three profiles ({@link Kind}) —
 * troopers fire bursts, grenadiers also lob grenades, brutes slash, leap
 * and slam.  The {@link #look} value picks one of {@link #LOOKS} looks.
 * All combat runs in {@link #customServerAiStep}; the only goal is floating.
 */
public class ChitauriEntity extends Monster {

    public enum Kind {
        TROOPER, BRUTE, GRENADIER;

        public static Kind of(int i) {
            // floorMod wraps any int into range, negatives included: -1 gives GRENADIER and 3
            // gives TROOPER, so a stale or out-of-range synced value still yields a kind.
            Kind[] v = values(); return v[Math.floorMod(i, v.length)];
        }
    }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(ChitauriEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(ChitauriEntity.class, EntityDataSerializers.INT);
    /** False = powered down: collapsed, AI off. */
    private static final EntityDataAccessor<Boolean> POWERED =
            SynchedEntityData.defineId(ChitauriEntity.class, EntityDataSerializers.BOOLEAN);
    /** Synced to the client: set while a gunner sees its target within range. */
    private static final EntityDataAccessor<Boolean> AIMING =
            SynchedEntityData.defineId(ChitauriEntity.class, EntityDataSerializers.BOOLEAN);

    /** Number of looks; {@code look} picks one per soldier. */
    public static final int LOOKS = 2;

    public static final byte EV_THROW = 70;
    public static final byte EV_LEAP  = 71;
    public static final byte EV_SLAM  = 72;

    public static final float BOLT_DAMAGE    = 6.0F;
    public static final float GRENADE_DAMAGE = 12.0F;
    public static final float SLASH_DAMAGE   = 11.0F;
    public static final float SLAM_DAMAGE    = 9.0F;
    public static final double BOLT_SPEED = 2.4;
    /** How far off true the bolt flies. */
    public static final double AIM_SPREAD = 1.1;
    /** Horizontal reach of the brute's slam. */
    public static final double SLAM_RADIUS = 3.5;
    /** Bolts per trooper burst. */
    public static final int BURST = 3;
    public static final int BURST_GAP = 4;
    public static final int BURST_WAIT = 30;
    /** Random extra ticks added to the wait after a burst. */
    public static final int BURST_SPREAD = 20;
    /** Base ticks between grenade lobs. */
    public static final int GRENADE_WAIT = 55;
    public static final int LEAP_WAIT = 45;
    public static final int SLASH_WAIT = 18;
    /** Shots allowed per dimension per second: a floor plus a share
     *  per nearby player. */
    public static final int RATION_BASE = 12;
    public static final int RATION_PER = 5;
    /** Beyond this distance from any player the AI only runs on some ticks. */
    public static final double LOD_FAR = 72.0;
    /** Powered down: the crumple beat lands at {@link #CRUMPLE} ticks,
     *  the body is discarded past {@link #LIE_TICKS}. */
    public static final int LIE_TICKS = 600, CRUMPLE = 26;

    // ---------------------------------------------- state

    /** Squad id; 0 = no squad. */
    public int squad;
    @Nullable public Vec3 objective;
    /** March steps taken since the last target. */
    public int idle;

    /** Outgoing damage multiplier, raised by squad size in {@link #setup}. */
    private float harm = 1.0F;
    private int nextShot = BURST_WAIT;
    /** Rounds left in the current burst. */
    private int burstLeft;
    /**
     * Spawn delays hold off the first grenade for 60 ticks and the first leap for 40.
     */
    private int nextGrenade = 60, nextLeap = 40, nextSlash;
    private boolean leaping;
    /** Falling after a drop; fall damage is skipped while set. */
    private boolean dropping;
    /** Set when the next grenade follows after a short gap. */
    private boolean grenadeTwice;
    private int leapAt;

    /** Rappel cable: the beast's entity id (-1 = none), the segment the
     *  cable hangs from, and the tick it lets go. */
    private int rappelBeast = -1, rappelSeg, rappelUntil;

    /** Distance to the nearest player, sampled every 10 ticks. */
    private double nearestPlayer = 0.0;

    /** Strafe direction (1 / -1) and the tick it flips next. */
    private int strafeSide = 1;
    /**
     * strafeFlip starts at 0, so the first flank step flips the side at once.
     */
    private int strafeFlip;

    /** Cover point that breaks line of sight to the target, held until {@link #coverUntil}. */
    private int coverUntil;

    /** Tick at which the power-down takes effect; -1 = none. */
    private int powerDownAt = -1;
    @Nullable private Vec3 cover;

    /** Target position last step and its smoothed velocity, for leading shots. */
    @Nullable private Vec3 lastTargetPos;
    /**
     * Starts at zero so the first lead uses no velocity until two positions are known.
     */
    private Vec3 targetVel = Vec3.ZERO;

    /** Forced target and the tick it lapses. */
    @Nullable private LivingEntity forced;
    private int forcedUntil;

    /** Ticks since powering down. */
    public int downTicks;

    /** Client: ticks since the last throw / slam event. */
    public int throwTicks = 99, slamTicks = 99;

    public ChitauriEntity(EntityType<? extends ChitauriEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        xpReward = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 36.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, 11.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(Attributes.SAFE_FALL_DISTANCE, 6.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public ChitauriEntity setup(Kind kind, int look, int fighters) {
        entityData.set(KIND, kind.ordinal());
        entityData.set(LOOK, Math.floorMod(look, LOOKS));
        // +30% life, +15% damage per fighter beyond the first.
        int mates = Math.max(0, fighters - 1);
        double hp = switch (kind) {
            case TROOPER -> 36.0;
            case BRUTE -> 72.0;
            case GRENADIER -> 40.0;
        };
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp * (1.0 + 0.3 * mates));
        getAttribute(Attributes.ARMOR).setBaseValue(kind == Kind.BRUTE ? 11.0 : 6.0);
        getAttribute(Attributes.SCALE).setBaseValue(kind == Kind.BRUTE ? 1.25 : 1.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(kind == Kind.BRUTE ? 0.33 : 0.30);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(kind == Kind.BRUTE ? 0.7 : 0.2);
        harm = 1.0F + 0.15F * mates;
        // Health is reset after max health changes, so the soldier starts full at its new maximum.
        setHealth(getMaxHealth());
        return this;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(KIND, 0);
        b.define(LOOK, 0);
        b.define(POWERED, true);
        b.define(AIMING, false);
    }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Combat runs in customServerAiStep — the only goal is floating.
    }

    public Kind kind() { return Kind.of(entityData.get(KIND)); }
    public int look() { return entityData.get(LOOK); }
    public boolean powered() { return entityData.get(POWERED); }
    public boolean aiming() { return entityData.get(AIMING); }

    /** Hangs this soldier on a cable from {@code beast}'s segment {@code k}
     *  for up to 70 ticks. */
    void rappel(LeviathanEntity beast, int k, int side) {
        rappelBeast = beast.getId(); rappelSeg = k;
        rappelUntil = tickCount + 70;
        playSound(SoundEvents.CHAIN_PLACE, 1.2F, 0.6F);
    }

    /** Slows the fall and draws the cable while it holds; lets go once
     *  landed, timed out, or too far from the anchor. */
    private void rappelTick() {
        if (rappelBeast < 0) return;
        net.minecraft.world.entity.Entity e = level().getEntity(rappelBeast);
        Vec3 anchor = e instanceof LeviathanEntity b && b.solid()
                && rappelSeg < b.seg.length ? b.seg[rappelSeg] : null;
        if (!dropping || onGround() || tickCount > rappelUntil || anchor == null
                || anchor.distanceToSqr(position()) > 900) {
            rappelBeast = -1;
            return;
        }
        Vec3 dv = getDeltaMovement();
        // Descent is capped at 0.45 blocks per tick, and horizontal drift loses 10% each tick.
        setDeltaMovement(dv.x * 0.9, Math.max(dv.y, -0.45), dv.z * 0.9);
        // Fall distance is cleared every tick on the cable so the landing deals no fall damage.
        fallDistance = 0;
        // The cable: a DUST line from the soldier's hand to the segment.
        if (tickCount % 2 == 0 && level() instanceof ServerLevel sl) {
            Vec3 top = position().add(0, getBbHeight() * 0.95, 0);
            Vec3 bot = anchor.subtract(0, 1.6, 0);
            DustParticleOptions dust = new DustParticleOptions(
                    new org.joml.Vector3f(0.16F, 0.14F, 0.2F), 0.8F);
            for (int i = 0; i <= 6; i++) {
                Vec3 p = bot.lerp(top, i / 6.0);
                sl.sendParticles(dust, p.x, p.y, p.z,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /** Marks the soldier as dropping. */
    public void dropped() {
        dropping = true;
    }

    /** Makes {@code who} the target for the next {@code ticks} ticks. */
    public void forceTarget(@Nullable LivingEntity who, int ticks) {
        forced = who;
        forcedUntil = tickCount + ticks;
    }

    /** Powers the soldier down after a short random delay. */
    public void powerDown() {
        if (!powered()) return;
        // The delay is 0 to 17 ticks, so a group powered down together collapses staggered. A
        // second call overwrites the pending tick.
        powerDownAt = tickCount + random.nextInt(18);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The switch happens once, because it requires POWERED still true.
        if (powerDownAt >= 0 && tickCount >= powerDownAt && powered()) {
            entityData.set(POWERED, false);
            entityData.set(AIMING, false);
            getNavigation().stop();
            setTarget(null);
            downTicks = 0;
            playSound(SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.7F + random.nextFloat() * 0.3F);
        }
        if (!powered()) {
            getNavigation().stop(); // collapsed: the AI goes quiet
            downTicks++;
            // The crumple beat: a spark going out and the body's settle.
            if (downTicks == CRUMPLE && level() instanceof ServerLevel sl) {
                sl.sendParticles(new DustParticleOptions(
                        new org.joml.Vector3f(0.45F, 0.35F, 0.8F), 1.0F),
                        getX(), getY() + 0.4, getZ(), 10, 0.4, 0.2, 0.4, 0.0);
                playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0F, 0.6F);
            }
            // The body lies for 600 ticks, then is removed with a puff of smoke.
            if (downTicks > LIE_TICKS) {
                if (level() instanceof ServerLevel sl) sl.sendParticles(
                        ParticleTypes.SMOKE, getX(), getY() + 0.3, getZ(),
                        12, 0.4, 0.15, 0.4, 0.01);
                discard();
            }
            return;
        }

        rappelTick();
        // rappelTick ran first and has already released the cable on landing.
        if (dropping && onGround()) {
            dropping = false;
            fallDistance = 0;
            // Landing dust and thud.
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.GRAY_CONCRETE.defaultBlockState()),
                        getX(), getY() + 0.1, getZ(), 12, 0.4, 0.05, 0.4, 0.1);
            }
            playSound(SoundEvents.NETHERITE_BLOCK_FALL, 1.2F, 0.7F);
        }
        // Nearest-player distance, sampled every 10 ticks with a per-soldier offset.
        if (tickCount % 10 == Math.floorMod(getId(), 10)) {
            Player np = level().getNearestPlayer(this, -1.0);
            // With no player in the level the distance becomes MAX_VALUE, which always counts as
            // far.
            nearestPlayer = np == null ? Double.MAX_VALUE : np.distanceTo(this);
        }

        // Far from players the AI only runs on some ticks.
        if (nearestPlayer > LOD_FAR && !leaping
                && (tickCount + getId()) % 4 != 0
                && tickCount % 20 != (getId() & 15)) return;
        LivingEntity t = pickTarget();
        // A leap rides out: no chasing mid-flight.
        if (leaping) {
            // A brute leaping into a wall breaks through it.
            if (kind() == Kind.BRUTE && horizontalCollision
                    && level() instanceof ServerLevel sl) {
                Vec3 ahead = position()
                        .add(getDeltaMovement().multiply(1, 0, 1).normalize().scale(1.2))
                        .add(0, 1.0, 0);
                if (CityDamage.shatter(sl, ahead, 1.7, 14, 2) > 0)
                    playSound(SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 1.0F, 0.7F);
            }
            // A grace of 5 ticks after take-off stops the take-off tick from counting as the
            // landing while the soldier is still on the ground.
            if (!onGround() || tickCount <= leapAt + 5) {
                // Give up on a leap after 60 ticks.
                if (tickCount - leapAt > 60) { leaping = false; }
                else return;
            } else {
                leaping = false;
                if (kind() == Kind.BRUTE) slam();
            }
        }
        if (t == null) {
            entityData.set(AIMING, false); // no target: arm off
            lastTargetPos = null;
            targetVel = Vec3.ZERO;
            march();
            return;
        }
        idle = 0;
        if (getTarget() != t) { lastTargetPos = null; targetVel = Vec3.ZERO; }
        setTarget(t);
        getLookControl().setLookAt(t, 40, 40);
        // Smoothed target velocity, for leading shots.
        Vec3 tp = t.position();
        if (lastTargetPos != null)
            targetVel = targetVel.scale(0.6).add(tp.subtract(lastTargetPos).scale(0.4));
        lastTargetPos = tp;

        switch (kind()) {
            case BRUTE -> brute(t);
            case GRENADIER -> gunner(t, 10.0, 20.0);
            default -> gunner(t, 6.0, 15.0);
        }
    }

    /** The forced target first, then a recent attacker within 40 blocks,
     *  then the nearest survival player within 40 blocks. */
    @Nullable protected LivingEntity pickTarget() {
        if (forced != null) {
            // A forced target is dropped on death, on timeout, or when it leaves the dimension.
            if (forced.isAlive() && tickCount < forcedUntil
                    && forced.level() == level()) return forced;
            forced = null;
        }
        LivingEntity h = getLastHurtByMob();
        // An attacker counts only within 200 ticks of its hit and within 40 blocks. It must not be
        // on the same side or a creative or spectator player.
        if (h != null && h.isAlive() && !ChitauriShotEntity.friendly(h)
                && tickCount - getLastHurtByMobTimestamp() < 200
                && h.distanceToSqr(this) < 40 * 40
                && !(h instanceof Player pl && (pl.isCreative() || pl.isSpectator())))
            return h;
        // Distances are compared squared, so this is a 40-block radius.
        Player best = null; double bd = 40 * 40;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                bd = d; best = p;
            }
        }
        return best;
    }

    /** No target: walk toward the objective, pulled toward the squad's
     *  centre so the column holds together. */
    private void march() {
        // id & 15 only yields 0 to 15, so march slots 16 to 19 are never used. Soldiers with
        // different low bits path on different ticks.
        if (tickCount % 20 != (getId() & 15)) return; // paths staggered, never the same tick
        idle++;
        Vec3 sq = squadCentre(18.0);
        Vec3 goal = objective;
        if (goal == null) {
            // No objective: stay close to the squad.
            if (sq != null && position().distanceToSqr(sq) > 49) {
                getNavigation().moveTo(sq.x, sq.y, sq.z, 1.0);
            }
            return;
        }
        Vec3 to = goal.subtract(position());
        double hd = to.horizontalDistance();
        // Within 4 blocks horizontally the objective counts as reached, and the soldier stops.
        if (hd < 4) { getNavigation().stop(); return; }
        // Step at most 20 blocks toward the goal.
        Vec3 step = position().add(to.scale(Math.min(1.0, 20.0 / hd)));
        // The waypoint is pulled 25% toward the squad centre so the column does not string out.
        if (sq != null) step = step.scale(0.75).add(sq.scale(0.25));
        // The goal's own Y is used because the blended step's Y is meaningless once mixed with the
        // squad centre.
        getNavigation().moveTo(step.x, goal.y, step.z, 1.05);
    }

    /** Ranged kinds: keep between {@code near} and {@code far}, strafe a
     *  flank, take cover when hurt, leap, then lob or shoot. */
    private void gunner(LivingEntity target, double near, double far) {
        boolean sees = hasLineOfSight(target);
        double d = distanceTo(target);
        // AIMING uses 36 blocks but firing stops at 34, so the arm can be raised just before shots
        // begin.
        entityData.set(AIMING, sees && d < 36.0);
        if (cover != null && tickCount < coverUntil) {
            if (position().distanceToSqr(cover) > 1.5 && tickCount % 10 == 0)
                getNavigation().moveTo(cover.x, cover.y, cover.z, 1.3);
        } else {
            cover = null;
            boolean hurting = getHealth() < getMaxHealth() * 0.5F
                    && tickCount - getLastHurtByMobTimestamp() < 60;
            // Cover is sought only below half health and within 60 ticks of being hit, and then
            // only with a 1 in 30 chance per AI step. This keeps soldiers from diving for cover
            // constantly.
            if (hurting && random.nextInt(30) == 0 && findCover(target)) {
                coverUntil = tickCount + 50 + random.nextInt(40);
            } else if (tickCount % 10 == 0) {
                if (d <= far && sees) {
                    if (d < near) {
                        // Too close: back off.
                        Vec3 away = position().subtract(target.position()).normalize().scale(6.0);
                        getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 1.2);
                    } else {
                        if (tickCount >= strafeFlip) {
                            strafeSide = -strafeSide;
                            strafeFlip = tickCount + 30 + random.nextInt(50);
                        }
                        // Circle to a flank; every third soldier pushes in close.
                        Vec3 from = position().subtract(target.position());
                        int flank = (getId() & 1) == 0 ? 1 : -1;
                        // Even ids flank one way and odd ids the other. The angle offset is 0.45 ±
                        // 0.25, giving 0.2 or 0.7 radians depending on the current strafe side.
                        double a = Math.atan2(from.z, from.x) + flank * (0.45 + 0.25 * strafeSide);
                        boolean pusher = getId() % 3 == 0;
                        // Pushers hold at near + 1. Others close 2 blocks per step but stay within
                        // [near + 1, far]. For a trooper at d = 12 that is 10.
                        double want = pusher ? near + 1.0 : Mth.clamp(d - 2.0, near + 1.0, far);
                        Vec3 go = target.position().add(Math.cos(a) * want, 0, Math.sin(a) * want);
                        getNavigation().moveTo(go.x, getY(), go.z, pusher ? 1.25 : 1.15);
                    }
                } else {
                    // Out of sight or range: close in alongside the squad.
                    Vec3 sq = squadCentre(16.0);
                    Vec3 go = sq == null ? target.position()
                            : target.position().scale(0.75).add(sq.scale(0.25));
                    getNavigation().moveTo(go.x, go.y, go.z, 1.25);
                }
            }
        }
        if (onGround() && tickCount >= nextLeap) {
            double up = target.getY() - getY();
            if (up > 2.5 && up < 9.0 && d < 16.0) {
                // Vault up to a target above.
                leap(target.position().subtract(position()).normalize(), 0.55, Math.min(1.25, 0.6 + up * 0.09));
            } else if (d < 5.0 && tickCount - getLastHurtByMobTimestamp() < 20) {
                // Just hit up close: hop back and aside.
                Vec3 away = position().subtract(target.position()).normalize();
                Vec3 side = new Vec3(-away.z, 0, away.x).scale(strafeSide);
                leap(away.add(side).normalize(), 0.8, 0.55);
            }
        }
        if (!sees || d > 34.0) return;
        if (kind() == Kind.GRENADIER && tickCount >= nextGrenade && d > 5.0 && d < 28.0) {
            // A double throw can never chain into a third, because the flag only turns on when it
            // was off. Each lob outside a pair has a 1 in 3 chance to queue a follow-up 10 ticks
            // later.
            grenadeTwice = !grenadeTwice && random.nextInt(3) == 0;
            nextGrenade = tickCount + (grenadeTwice ? 10 : GRENADE_WAIT + random.nextInt(35));
            // Bolts are held back at least 20 ticks after a lob so the throw is not covered by
            // gunfire.
            nextShot = Math.max(nextShot, tickCount + 20);
            level().broadcastEntityEvent(this, EV_THROW);
            Vec3 hand = position().add(0, getBbHeight() * 0.9, 0);
            // The lob aims at where the target will be 14 steps ahead at its smoothed velocity.
            Vec3 lead = target.position().add(targetVel.scale(14.0));
            // The last argument is d * 1.6 clamped to 14..34. For example, d = 10 gives 16 and d =
            // 25 gives 34.
            ChitauriShotEntity.lob(this, hand, lead, GRENADE_DAMAGE * harm, (int) Mth.clamp(d * 1.6, 14.0, 34.0));
            return;
        }
        if (tickCount >= nextShot && mayFire()) {
            Vec3 muzzle = getEyePosition().add(getLookAngle().scale(1.1)).subtract(0, 0.35, 0);
            // Lead time is the bolt's flight in ticks, capped at 20. At d = 24, lead is 24 / 2.4 =
            // 10 ticks. Only horizontal velocity is led.
            double flight = Math.min(20.0, d / BOLT_SPEED);
            Vec3 aim = target.position().add(targetVel.x * flight, 0, targetVel.z * flight)
                    .add(0, target.getBbHeight() * 0.6, 0);
            ChitauriShotEntity.fire(this, muzzle, aim, 0,
                    (kind() == Kind.GRENADIER ? 5.0F : BOLT_DAMAGE) * harm, BOLT_SPEED, AIM_SPREAD);
            // burstLeft starts at 0, so the first shot after spawn takes the else branch and loads
            // a full burst. Grenadiers always take the else branch and fire single shots.
            if (kind() == Kind.TROOPER && --burstLeft > 0) {
                nextShot = tickCount + BURST_GAP;
            } else {
                burstLeft = BURST;
                // The wait after a burst is 30 to 49 ticks.
                nextShot = tickCount + BURST_WAIT + random.nextInt(BURST_SPREAD);
            }
        }
    }

    /** Brute: slash in reach, leap in from mid range, otherwise close in. */
    private void brute(LivingEntity target) {
        double d = distanceTo(target);
        entityData.set(AIMING, false);
        // Reach grows with the brute's own width, so the scaled-up brute still slashes from its
        // edge.
        if (d < 2.6 + getBbWidth() * 0.5) {
            getNavigation().stop();
            if (tickCount >= nextSlash) {
                nextSlash = tickCount + SLASH_WAIT;
                swing(InteractionHand.MAIN_HAND);
                // Knockback is applied only when the hit actually landed. hurtMarked makes the
                // push reach the client.
                if (target.hurt(damageSources().mobAttack(this), SLASH_DAMAGE * harm)) {
                    Vec3 push = target.position().subtract(position()).normalize();
                    target.push(push.x * 0.7, 0.3, push.z * 0.7);
                    target.hurtMarked = true;
                }
                playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.7F);
            }
            return;
        }
        if (onGround() && tickCount >= nextLeap && d > 4.0 && d < 16.0 && hasLineOfSight(target)) {
            Vec3 to = target.position().add(targetVel.scale(8.0)).subtract(position());
            double h = to.horizontalDistance();
            // From 9 blocks out there is an even chance of the flat pounce. Closer in, the high
            // leap is always used.
            if (h >= 9.0 && !random.nextBoolean()) {
                // Long, flat pounce with a roar.
                leap(new Vec3(to.x, 0, to.z).normalize(), Math.min(1.5, h * 0.09),
                        0.32 + Math.max(0.0, to.y) * 0.08);
                playSound(SoundEvents.RAVAGER_ROAR, 1.2F, 1.3F);
            } else {
                leap(new Vec3(to.x, 0, to.z).normalize(), Math.min(1.6, h * 0.11),
                        0.75 + Math.max(0.0, to.y) * 0.08);
            }
            return;
        }
        if (tickCount % 5 == 0) getNavigation().moveTo(target, 1.5);
    }

    private void leap(Vec3 dir, double forward, double up) {
        // The next leap is 45 to 84 ticks away, whichever branch caused this one.
        nextLeap = tickCount + LEAP_WAIT + random.nextInt(40);
        leapAt = tickCount;
        leaping = true;
        getNavigation().stop();
        setDeltaMovement(dir.x * forward, up, dir.z * forward);
        hasImpulse = true;
        level().broadcastEntityEvent(this, EV_LEAP);
        playSound(SoundEvents.RAVAGER_STEP, 0.9F, 1.4F);
    }

    /** Brute landing: damage and shove everything nearby, weaker with distance. */
    private void slam() {
        if (!(level() instanceof ServerLevel sl)) return;
        level().broadcastEntityEvent(this, EV_SLAM);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SLAM_RADIUS, 1.5, SLAM_RADIUS),
                o -> !ChitauriShotEntity.friendly(o) && o.isAlive())) {
            double d = e.distanceTo(this);
            if (d > 4.0) continue;
            // Falloff runs from full damage at the centre to half at 4 blocks. At 2 blocks, k =
            // 0.75. The box reaches 3.5 blocks beyond the hitbox, but anything past 4 blocks from
            // the brute is skipped above.
            float k = (float) (1.0 - 0.5 * d / 4.0);
            e.hurt(damageSources().mobAttack(this), SLAM_DAMAGE * harm * k);
            Vec3 push = e.position().subtract(position()).normalize().scale(0.9 * k);
            e.push(push.x, 0.45 * k, push.z);
            e.hurtMarked = true;
        }
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, getBlockStateOn()),
                getX(), getY() + 0.1, getZ(), 40, 1.4000000000000001, 0.1, 1.4000000000000001, 0.2);
        sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 1, 0, 0, 0, 0);
        CityDamage.shatter(sl, position().add(0, 0.8, 0), 2.6, 28, 3);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.5F);
        playSound(SoundEvents.ANVIL_LAND, 0.7F, 0.6F);
    }

    /** Mean position of powered squadmates within {@code r}, or null. */
    @Nullable private Vec3 squadCentre(double r) {
        // Squad 0 means no squad, so there is no centre.
        if (squad == 0) return null;
        List<ChitauriEntity> mates = level().getEntitiesOfClass(ChitauriEntity.class,
                getBoundingBox().inflate(r),
                m -> m != this && m.isAlive() && m.squad == squad && m.powered());
        if (mates.isEmpty()) return null;
        Vec3 sum = Vec3.ZERO;
        for (ChitauriEntity m : mates) sum = sum.add(m.position());
        // The soldier itself is excluded, so the centre is the mean of its mates only.
        return sum.scale(1.0 / mates.size());
    }

    /** Tries random nearby spots whose view of the target is blocked and
     *  heads for the first reachable one. */
    private boolean findCover(LivingEntity target) {
        Vec3 eye = target.getEyePosition();
        for (int i = 0; i < 10; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = 3.0 + random.nextDouble() * 5.0;
            Vec3 at = new Vec3(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
            Vec3 head = at.add(0, getEyeHeight(), 0);
            BlockHitResult hit = level().clip(new ClipContext(head, eye,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // A spot counts only if the target's eye line is blocked and navigation accepts a
            // path. Up to 10 random spots 3 to 8 blocks away are tried.
            if (hit.getType() == HitResult.Type.BLOCK && getNavigation().moveTo(at.x, at.y, at.z, 1.35)) {
                cover = at;
                return true;
            }
        }
        return false;
    }

    /** Per-dimension shot window: [window start tick, shots fired in it]. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<Level>, long[]> RATION =
            new java.util.HashMap<>();

    /** Caps shots per dimension per second, scaled by players within 64 blocks. */
    private boolean mayFire() {
        long now = level().getGameTime();
        // One counter per dimension, shared by every soldier in it, so the cap bounds the whole
        // army rather than each soldier.
        long[] r = RATION.computeIfAbsent(level().dimension(), k -> new long[]{now, 0});
        // The window restarts 20 game ticks after it opened. The now < r[0] check also restarts it
        // if game time ever runs backwards, so the count cannot stay stuck.
        if (now - r[0] >= 20 || now < r[0]) { r[0] = now; r[1] = 0; }
        long near = level().players().stream()
                .filter(p -> p.isAlive() && !p.isSpectator()
                        && p.distanceToSqr(this) < 64 * 64).count();
        // The cap is counted per window. With two live players within 64 blocks, 12 + 5 * 2 = 22
        // shots are allowed per 20 ticks. With none, the floor of 12 still applies.
        if (r[1] >= RATION_BASE + RATION_PER * near) {
            // A refused shot is retried 3 to 8 ticks later instead of waiting for a full burst
            // cycle.
            nextShot = tickCount + 3 + random.nextInt(6);
            return false;
        }
        // The count goes up only when a shot is granted, so refusals do not use up the ration.
        r[1]++;
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // downTicks is not synced, so the client keeps its own count for the collapse
            // animation.
            if (!powered()) downTicks++; // client crumple clock
            throwTicks++;
            slamTicks++;
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EV_THROW) { throwTicks = 0; }
        else if (id == EV_LEAP) { slamTicks = 99; } // leaping ends the slam beat
        else if (id == EV_SLAM) { slamTicks = 0; } // brute: the impact slam
        else super.handleEntityEvent(id);
    }

    /** Allied to its own side (see {@link #sameSide}). */
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        return sameSide(other) || super.isAlliedTo(other);
    }

    /** Rogue soldiers side only with other rogues; none are rogue here. */
    public boolean rogue() { return false; }

    /** Same side as {@link ChitauriShotEntity#friendly}, or rogue with rogue. */
    protected boolean sameSide(net.minecraft.world.entity.Entity other) {
        // Rogues take only other rogues as allies. Normal soldiers use the shared friendly test.
        if (rogue()) return other instanceof ChitauriEntity c && c.rogue();
        return ChitauriShotEntity.friendly(other);
    }

    /** Hits from the same side do nothing. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        net.minecraft.world.entity.Entity by = source.getEntity();
        // Damage with no causing entity always goes through.
        if (by != null && sameSide(by)) return false;
        return super.hurt(source, amount);
    }

    /** No fall damage while dropping. */
    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier,
                                   net.minecraft.world.damagesource.DamageSource source) {
        if (dropping) return false;
        return super.causeFallDamage(distance, damageMultiplier, source);
    }

    /** Hoglin sounds, pitched per soldier; silent while powered down. */
    protected @Nullable net.minecraft.sounds.SoundEvent getAmbientSound() {
        return powered() ? net.minecraft.sounds.SoundEvents.HOGLIN_AMBIENT : null;
    }
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) {
        return net.minecraft.sounds.SoundEvents.HOGLIN_HURT;
    }
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return net.minecraft.sounds.SoundEvents.HOGLIN_DEATH;
    }
    /** Brutes lower, plus per-soldier spread so a wave doesn't sound as one voice. */
    public float getVoicePitch() {
        return (kind() == Kind.BRUTE ? 0.55F : 0.75F) + random.nextFloat() * 0.15F;
    }
    /** Sparse — a mutter now and then. */
    public int getAmbientSoundInterval() { return 160; }

    /** Never despawns. */
    protected boolean shouldDespawnInPeaceful() { return false; }
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    /** Not written to the world save. */
    @Override public boolean shouldBeSaved() { return false; }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ChitauriKind", entityData.get(KIND));
        tag.putInt("ChitauriLook", look());
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The raw ordinal is stored and read back. kind() wraps it, so an out-of-range value still
        // maps to a kind.
        entityData.set(KIND, tag.getInt("ChitauriKind"));
        entityData.set(LOOK, tag.getInt("ChitauriLook"));
    }

}
