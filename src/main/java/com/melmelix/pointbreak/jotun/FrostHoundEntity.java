/*
 * The hound is a server-driven boss mob. Its single hunt goal picks a bite, a freezing breath cone
 * or a leap by distance and cooldown, and otherwise chases a quarry set through hunt(). Each
 * attack runs in two phases: begin() starts a wind-up countdown and broadcasts an entity event,
 * perform() fires when the countdown reaches zero, and acting() ticks any lasting phase through
 * the act counter. customServerAiStep() runs each server tick and does several jobs: it counts
 * cooldowns down, holds the body still while emerging or staggered, smooths the quarry's velocity
 * for predict(), scores lack of progress for lost() and bounds a wedged hound free. hurt() applies
 * shared boss filtering and a health floor, then staggers on lightning or heavy hits, while
 * handleEntityEvent() copies the event bytes into client fields for animation.
 */
package com.melmelix.pointbreak.jotun;

import com.melmelix.bossfight.BossDefense;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Frost hound boss: bites at close range, breathes a freezing cone at
 * mid range and leaps at distant targets, hunting a single quarry.
 */
public class FrostHoundEntity extends Monster {

    /**
     * Body dimensions in blocks; the attack geometry below reads the live bounding box through
     * getBbWidth() and getBbHeight() rather than these constants.
     */
    public static final float WIDTH = 3.4F, HEIGHT = 5.2F, EYE = 4.3F;
    /**
     * Fed into the MAX_HEALTH attribute; the health-floor example in hurt() works from this 2400.
     */
    public static final double HEALTH = 2400;
    public static final float FLOOR = 0.12F;

    /**
     * Entity event ids sent with broadcastEntityEvent. handleEntityEvent treats the closed range
     * EV_BITE to EV_STAGGER (110 to 116) as animation cues, so a new cue must fall inside that
     * contiguous range or it goes to the vanilla handler.
     */
    public static final byte EV_BITE = 110, EV_LEAP = 111, EV_BREATH = 112,
            EV_SMASH = 113, EV_HOWL = 114, EV_EMERGE = 115, EV_STAGGER = 116;

    /**
     * Wind-up lengths in ticks. The goal counts windup down to 0 inclusive, so a wind-up of 8
     * fires on the ninth goal tick after begin().
     */
    public static final int BITE_WINDUP = 8, LEAP_WINDUP = 12, BREATH_WINDUP = 14,
            SMASH_WINDUP = 8;
    /**
     * BREATH_TICKS is the act length the breath gets in perform(); the other two are the rooted
     * spans of emergence and howl in ticks.
     */
    public static final int BREATH_TICKS = 36, EMERGE_TICKS = 70, HOWL_TICKS = 50;

    /**
     * Pale blue-white RGB colour, components in 0..1, shared by the breath, idle mist and stagger
     * dust particles.
     */
    static final Vector3f MIST = new Vector3f(0.82F, 0.95F, 1.0F);

    /** Trip this hound belongs to; -1 when none. Persisted. */
    public int trip = -1;

    // ---- anim sync ----------------------------------------------------
    public byte clientAction;
    /**
     * Starts far in the past so that tickCount minus clientActionAt is at least 1000 before any
     * event has arrived.
     */
    public int clientActionAt = -1000;

    /**
     * Action byte of the current wind-up or act phase. It keeps its value after the action ends,
     * so readers such as smashing() must also check windup or act.
     */
    private byte pending;
    /**
     * windup counts down to the strike and act counts down the active phase; -1 in either means
     * idle, and the goal, smash() and chase tracking treat any value of 0 or more as busy.
     */
    private int windup = -1, act = -1;
    /**
     * Cooldowns in ticks, decremented every server tick and allowed to run negative; an action is
     * ready once its value is 0 or less, so the first bite can come 20 ticks after spawn.
     */
    private int biteCd = 20, leapCd = 60, breathCd = 80, smashCd = 30;
    /**
     * While positive, the AI step returns early and the hunt goal cannot start.
     */
    private int stagger;
    private int emerging;      // >0 = emerging or howling: rooted and invulnerable
    /**
     * Counted only while the hound is grounded and idle and more than 5 blocks (distanceToSqr
     * above 25) from the quarry; past 10 it triggers a bound.
     */
    private int stuck;         // ticks wedged in one spot
    private boolean leaping;   // airborne toward the leap impact
    /**
     * Unit vector; aimed in perform() when the breath starts, then steered each tick in acting().
     */
    private Vec3 breathDir;
    /**
     * Position at the end of the previous AI step, compared with the current one to detect
     * movement for noHeadway and for stuck.
     */
    private Vec3 lastPos = Vec3.ZERO;

    // ---- hunt prediction ----------------------------------------------
    /** Smoothed horizontal velocity of the quarry, blocks/tick. */
    private Vec3 quarryVel = Vec3.ZERO;
    /**
     * Quarry position one tick ago; null means no sample yet, so the first tracking tick leaves
     * the velocity at zero.
     */
    private Vec3 quarryLast;
    /** Counts up while the gap is not closing; drives lost(). */
    private int noHeadway;
    /** Stuck-bound counter (drives the varied bound bearing). */
    private int bounds;
    /**
     * Distance to the quarry on the previous tick; -1 means none, which the tracking code counts
     * as progress.
     */
    private double lastDist = -1;

    /**
     * Read by the goal and the tracking code; hunt() sets it together with the vanilla target.
     */
    private LivingEntity quarry;

    public FrostHoundEntity(EntityType<? extends FrostHoundEntity> t, Level level) {
        super(t, level);
        // No experience on death, and persistence keeps the hound from despawning with distance.
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // ATTACK_DAMAGE matches the 14 that the bite hard-codes in perform(); knockback resistance
        // 1.0 cancels vanilla knockback taken by the hound.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.ARMOR, 16)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 96)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                // lets the large body climb walls a normal mob would stall against
                .add(Attributes.STEP_HEIGHT, 2.1);
    }

    public static FrostHoundEntity create(Level level, Vec3 at, float yaw, int trip) {
        // Builds the hound with the given yaw on entity, head and body and does not add it to the
        // level; the caller must spawn it.
        FrostHoundEntity e = new FrostHoundEntity(JotunRegistry.FROST_HOUND.get(), level);
        e.trip = trip;
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        // Sets health explicitly so it equals the max health from the registered attributes.
        e.setHealth(e.getMaxHealth());
        return e;
    }

    /**
     * FloatGoal at priority 0 keeps the large body afloat in water. HuntGoal claims MOVE and LOOK,
     * so no other goal can steer it.
     */
    @Override
    protected void registerGoals() {
        // Only floating and the hunt: no look or stroll goals.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new HuntGoal());
    }

    // ---- state handoff ------------------------------------------------

    /** Starts the 70-tick emergence; the hound is rooted and invulnerable meanwhile. */
    public void emerge() {
        // Any positive value makes customServerAiStep return early and isInvulnerableTo return
        // true until it counts back to 0.
        this.emerging = 70;
        level().broadcastEntityEvent(this, EV_EMERGE);
        playSound(JotunRegistry.HOUND_HOWL.get(), 4.0F, 1.0F);
    }

    public boolean emerging() {
        return emerging > 0;
    }

    /** Howl: roots the hound for 50 ticks and cancels any pending action. Deals no damage. */
    public void howl() {
        this.emerging = 50;          // reuses the rooted timer
        // Clearing windup and act drops a wound-up strike without firing it.
        this.windup = -1;
        this.act = -1;
        getNavigation().stop();
        level().broadcastEntityEvent(this, EV_HOWL);
        playSound(JotunRegistry.HOUND_HOWL.get(), 4.0F, 0.9F);
    }

    /** Staggers the hound for at least the given ticks, cancelling any action. */
    public void stagger(int ticks) {
        // Math.max keeps a longer stagger that is already running: 36 ticks left, then
        // stagger(18), stays at 36.
        this.stagger = Math.max(stagger, ticks);
        this.windup = -1;
        this.act = -1;
        // Clearing leaping means a hound staggered mid-air never reaches land() for that leap.
        this.leaping = false;
        getNavigation().stop();
        level().broadcastEntityEvent(this, EV_STAGGER);
    }

    public boolean staggered() {
        return stagger > 0;
    }

    /** Sets the quarry; prediction resets when it changes. */
    public void hunt(LivingEntity target) {
        // Compared by reference: re-hunting the same entity keeps the smoothed velocity, while a
        // new one restarts from zero, and its first tracking tick only records a position.
        if (target != quarry) {
            quarryLast = null;
            quarryVel = Vec3.ZERO;
        }
        quarry = target;
        setTarget(target);
    }

    // ---- the hunt goal ------------------------------------------------

    public boolean lost() {
        // Each tick without progress adds 1 and each good tick removes 2, so lost() turns true
        // after 61 straight bad ticks, or later when progress is mixed in.
        return noHeadway > 60;
    }

    /** Where the quarry will be after the given ticks, from its smoothed horizontal velocity. */
    Vec3 predict(LivingEntity t, double ticks) {
        // Only x and z are extrapolated and y stays at the quarry's feet: a velocity of (0.2, 0,
        // 0) over 10 ticks puts the point 2 blocks ahead.
        return t.position().add(quarryVel.x * ticks, 0, quarryVel.z * ticks);
    }

    /** True when the quarry is in sight, within 4.5 blocks vertically, and
     *  no block lies between the two bodies. */
    private boolean clearRun(LivingEntity t) {
        // Uses the per-tick sensing cache for sight and refuses height gaps over 4.5 blocks before
        // paying for a ray.
        if (!this.getSensing().hasLineOfSight(t)
                || Math.abs(t.getY() - getY()) > 4.5) return false;
        // The ray runs 2.4 blocks above the hound's feet to the quarry at 2.4 blocks or its full
        // height if shorter. It hits colliding blocks and ignores fluids.
        Vec3 from = position().add(0, 2.4, 0);
        Vec3 to = t.position().add(0, Math.min(2.4, t.getBbHeight()), 0);
        return level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /** Starts a scripted smash if the hound is free and off cooldown. */
    public boolean smash() {
        // Refuses while any wind-up, act phase, smash cooldown, stagger or emergence is running;
        // the return value tells the caller whether a smash began.
        if (windup >= 0 || act >= 0 || smashCd > 0 || stagger > 0 || emerging > 0) return false;
        begin(EV_SMASH, SMASH_WINDUP);
        // The cooldown starts at begin(), so its 50 ticks include the wind-up.
        smashCd = 50;
        return true;
    }

    public boolean smashing() {
        // True for the span between the goal tick that brings windup to 0 and the next goal tick,
        // on which perform() fires and windup becomes -1.
        return pending == EV_SMASH && windup == 0;
    }

    /**
     * Inner class so it reads and writes the hound's private action fields directly.
     */
    private final class HuntGoal extends Goal {
        private int repath;

        HuntGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The quarry is read from the field, so the goal starts only after hunt() has supplied
            // a living target.
            return emerging <= 0 && stagger <= 0 && quarry != null && quarry.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Lets a committed wind-up or act phase finish even after the quarry dies or is
            // cleared.
            return canUse() || windup >= 0 || act >= 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick keeps the windup and act countdowns in step with the tick
            // counts set in begin() and perform().
            return true;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = quarry;
            // Not during an act phase, because breath aims its own slower look in acting() and a
            // leap needs no head tracking.
            if (t != null && act < 0) getLookControl().setLookAt(t, 40, 40);

            // committed actions own the body until they resolve
            if (windup >= 0) {
                if (pending != EV_SMASH) getNavigation().stop();   // a smash may keep moving during its wind-up
                // Post-decrement: perform runs on the tick the count reads 0, with t possibly
                // null, which perform handles per action.
                if (windup-- == 0) perform(pending, t);
                return;
            }
            if (act >= 0) {
                acting(t);
                return;
            }
            if (t == null) return;

            double d = Math.sqrt(distanceToSqr(t));
            // Reach is counted between feet positions: a 3.4-wide hound against a 0.6-wide player
            // gets 2 + 1.7 + 0.3 = 4.0 blocks.
            double reach = 2.0 + getBbWidth() * 0.5 + t.getBbWidth() * 0.5;

            // Checked first, so at bite range a ready bite wins over breath and leap.
            if (d <= reach && biteCd <= 0) {
                begin(EV_BITE, BITE_WINDUP);
                biteCd = 24;
                return;
            }
            // The band 4 to 13 is exclusive at both ends; this check uses the mob's own
            // line-of-sight test rather than the sensing cache.
            if (breathCd <= 0 && d > 4 && d < 13 && hasLineOfSight(t)) {
                begin(EV_BREATH, BREATH_WINDUP);
                // Next breath in 150 to 209 ticks.
                breathCd = 150 + random.nextInt(60);
                return;
            }
            // Leap only from the ground at 7 to 26 blocks; a target at 10 blocks with both breath
            // and leap ready gets the breath.
            if (leapCd <= 0 && d > 7 && d < 26
                    && onGround() && getSensing().hasLineOfSight(t)) {
                begin(EV_LEAP, LEAP_WINDUP);
                // Next leap in 55 to 89 ticks.
                leapCd = 55 + random.nextInt(35);
                return;
            }

            // faster the farther away the quarry is
            double speed = d > 30 ? 2.1 : d > 18 ? 1.8 : d > 9 ? 1.6 : 1.45;
            if (clearRun(t)) {
                // open ground: steer straight at the predicted position, leading more at range
                getNavigation().stop();
                // d / 0.35 reaches the cap of 14 from about 4.9 blocks, so beyond that the lead is
                // a steady 8.4 ticks; at d = 3 it is 8.57 × 0.6 ≈ 5.1.
                double lead = Mth.clamp(d / 0.35, 0, 14) * 0.6;
                Vec3 to = predict(t, lead);
                // Aims at the quarry's current y, since predict() keeps that height anyway.
                getMoveControl().setWantedPosition(to.x, t.getY(), to.z, speed);
                // Reset to 0 so that when the clear run is lost, --repath triggers a path search
                // on the very next tick.
                repath = 0;
            } else {
                // blocked: path around, re-pathing every 10 ticks
                if (--repath <= 0) {
                    repath = 10;
                    net.minecraft.world.level.pathfinder.Path p =
                            getNavigation().createPath(t, 0);
                    if (p != null && p.canReach()) {
                        getNavigation().moveTo(p, speed);
                    } else {
                        getNavigation().stop();
                        repath = 8;
                    }
                }
                // isDone is also true just after stop(), so a failed search falls straight through
                // to the direct push.
                if (getNavigation().isDone()) {
                    // no path to follow: push toward the predicted position
                    Vec3 to = predict(t, 6.0);
                    getMoveControl().setWantedPosition(to.x, t.getY(), to.z, speed);
                }
            }
        }
    }

    // ---- strikes -------------------------------------------------------

    /** Starts a wind-up; the client is told which action to animate. */
    private void begin(byte action, int ticks) {
        // Stores the action for perform() and starts the countdown; the broadcast reaches clients
        // at once, so animations begin with the wind-up.
        pending = action;
        windup = ticks;
        level().broadcastEntityEvent(this, action);
        if (action == EV_LEAP || action == EV_BREATH) {
            playSound(JotunRegistry.HOUND_GROWL.get(), 3.0F, 0.9F + random.nextFloat() * 0.2F);
        }
    }

    private void perform(byte action, LivingEntity t) {
        // On a client the wind-up has already ended at -1 and nothing fires.
        if (!(level() instanceof ServerLevel level)) return;
        switch (action) {
            case EV_BITE -> {
                // every foe in a box around the mouth
                Vec3 mouth = mouth();
                // The box is 5.2 × 4.8 × 5.2 blocks centred on mouth(), and it holds only what
                // foe() accepts.
                for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(mouth, mouth).inflate(2.6, 2.4, 2.6), this::foe)) {
                    if (o instanceof TricksterEntity) {
                        o.hurt(damageSources().mobAttack(this), 1.0F); // the trickster only takes a token nip
                        continue;
                    }
                    // Chill and knockback follow only an accepted hit; passing the negated
                    // direction pushes the victim away from the hound.
                    if (o.hurt(damageSources().mobAttack(this), 14)) {
                        FrostGiantEntity.chill(o, 40);
                        Vec3 dir = o.position().subtract(position()).normalize();
                        o.knockback(1.2, -dir.x, -dir.z);
                    }
                }
                playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2.0F, 0.4F);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                        mouth.x, mouth.y, mouth.z, 16, 0.6, 0.4, 0.6, 0.05);
            }
            case EV_LEAP -> {
                // launch toward where the quarry will be
                if (t == null || !t.isAlive()) return;
                // Aims 18 ticks of predicted motion ahead.
                Vec3 to = predict(t, 18).subtract(position());
                double h = Math.sqrt(to.x * to.x + to.z * to.z);
                double fly = Math.max(0, h - 2.5);           // stop a little short of the target
                // Target 20 blocks off: fly = 17.5 and speed ≈ 1.94; at 3 blocks fly is 0.5 and
                // speed clamps up to 0.5.
                double speed = Mth.clamp(fly / 9.0, 0.5, 2.4);
                // Vertical launch grows 0.05 per block of height gap: quarry 6 blocks higher gives
                // 1.1 (the cap), 2 blocks lower gives 0.7.
                double up = Mth.clamp(0.8 + (t.getY() - getY()) * 0.05, 0.7, 1.1);
                getNavigation().stop();                       // release the path so the impulse is not chased
                getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
                // Dividing by at least 1 normalises the horizontal direction; when h is under 1
                // the push shrinks instead of blowing up.
                setDeltaMovement((to.x / Math.max(1, h)) * speed, up,
                        (to.z / Math.max(1, h)) * speed);
                // Marks the velocity for sending, so clients see the launch on this tick.
                hurtMarked = true;
                leaping = true;
                // The long window covers the flight; acting() watches for touchdown and shortens
                // it on landing.
                act = 46;                 // hold up to ~46t for the ground to claim it
                pending = EV_LEAP;
                playSound(JotunRegistry.HOUND_HOWL.get(), 3.0F, 1.2F);
            }
            case EV_BREATH -> {
                act = BREATH_TICKS;
                pending = EV_BREATH;
                // Aimed once at the quarry's eyes; without a quarry it falls back to the body's
                // facing.
                breathDir = t != null
                        ? t.getEyePosition().subtract(mouth()).normalize()
                        : Vec3.directionFromRotation(0, yBodyRot);
                playSound(JotunRegistry.BEAST_BREATH.get(), 4.0F, 0.7F);
            }
            case EV_SMASH -> {
                // Six ticks of act with no smash branch in acting(), so the goal is held and then
                // freed.
                act = 6;
                pending = EV_SMASH;
                playSound(JotunRegistry.ICE_CRACK.get(), 3.0F, 0.8F);
            }
            default -> {}
        }
    }

    /** Ticks the active leap or breath. */
    private void acting(LivingEntity t) {
        // Clearing act on a client stops a client copy from holding state it cannot resolve.
        if (!(level() instanceof ServerLevel level)) {
            act = -1;
            return;
        }
        // left is the value before the decrement; act reaches -1 after the tick on which left is
        // 0.
        int left = act--;
        switch (pending) {
            case EV_LEAP -> {
                // touched down: land
                if (leaping && (onGround() || isInWater()) && left < 44) {
                    leaping = false;
                    // The brief recovery then just counts down, because leaping is now false.
                    act = 5;          // brief recovery after landing
                    land(level);
                } else if (leaping && left <= 1) {
                    leaping = false;        // timed out while airborne: drop the flag
                }
            }
            case EV_BREATH -> {
                if (t != null && t.isAlive()) {
                    Vec3 want = t.getEyePosition().subtract(mouth()).normalize();
                    // Each tick the cone turns 12% toward the target and keeps 88% of its old
                    // heading, so it lags a moving quarry.
                    breathDir = breathDir.scale(0.88).add(want.scale(0.12)).normalize();
                    getLookControl().setLookAt(t, 10, 10);
                }
                Vec3 m = mouth();
                for (int i = 0; i < 8; i++) {
                    // Each puff sits 1 to 14 blocks along the cone, with sideways spread growing
                    // with k to fill the cone shape.
                    double k = 1 + random.nextDouble() * 13;
                    Vec3 p = m.add(breathDir.scale(k)).add((random.nextDouble() - 0.5) * k * 0.5,
                            (random.nextDouble() - 0.5) * k * 0.35,
                            (random.nextDouble() - 0.5) * k * 0.5);
                    level.sendParticles(new DustParticleOptions(MIST, 2.6F),
                            p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0);
                    if (i % 2 == 0) level.sendParticles(
                            net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                            p.x, p.y, p.z, 1, 0.3, 0.3, 0.3, 0.05);
                }
                // left runs 36 down to 0, so damage lands at 35, 30, … , 0: eight pulses per
                // breath.
                if (left % 5 == 0) {
                    // every 5 ticks: hurt foes inside a 24-degree cone out to 15 blocks
                    for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(15), this::foe)) {
                        // Measured to the victim's mid-body; cos 24° ≈ 0.914 is the half-angle
                        // test against breathDir.
                        Vec3 to = o.position().add(0, o.getBbHeight() * 0.5, 0).subtract(m);
                        double dist = to.length();
                        // dist > 0.1 avoids normalising a near-zero vector.
                        if (dist < 15 && dist > 0.1
                                && to.normalize().dot(breathDir) > Math.cos(Math.toRadians(24))
                                && !(o instanceof TricksterEntity)) { // the trickster is spared
                            // players also freeze, capped at 140 ticks
                            o.hurt(damageSources().freeze(), 3);
                            if (o instanceof Player) o.setTicksFrozen(Math.min(
                                    140,
                                    o.getTicksFrozen() + 45));
                        }
                    }
                }
            }
            default -> {}
        }
    }

    /** Landing impact: ice ring, damage and shove for nearby foes, screen shake for watchers. */
    private void land(ServerLevel level) {
        // Captures the impact point once, so particles and the push direction share the same
        // centre.
        Vec3 c = position();

        playSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 2.2F, 0.5F);
        playSound(JotunRegistry.SHATTER.get(), 2.5F, 0.5F);
        // ring of ice particles around the impact
        net.minecraft.world.level.block.state.BlockState ice =
                net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState();
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI * 2 / 32;
            level.sendParticles(
                    new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, ice),
                    c.x + Math.cos(a) * 3.2, c.y + 0.2, c.z + Math.sin(a) * 3.2,
                    3, 0.3, 0.1, 0.3, 0.2);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                c.x, c.y + 0.6, c.z, 80, 3.0, 0.5, 3.0, 0.12);

        // Hit box is the hound's own bounds grown 2.6 sideways and 2.0 vertically.
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(2.6, 2.0, 2.6), this::foe)) {
            if (o instanceof TricksterEntity) continue;
            // A rejected hit, such as during invulnerability frames, skips the shove and chill as
            // well.
            if (!o.hurt(damageSources().mobAttack(this), 12)) continue;
            Vec3 dir = o.position().subtract(c).normalize();
            // push adds straight to velocity with a 0.6 lift, and hurtMarked sends that velocity
            // to clients.
            o.push(dir.x * 1.3, 0.6, dir.z * 1.3);
            o.hurtMarked = true;
            FrostGiantEntity.chill(o, 30);
        }
        // shake every player within 36 blocks
        for (net.minecraft.server.level.ServerPlayer p :
                level.getEntitiesOfClass(net.minecraft.server.level.ServerPlayer.class,
                        getBoundingBox().inflate(36))) {
            com.melmelix.cinema.ScreenFx.shake(p, 14, 0.7F);
        }
        JotunheimTrip.houndImpact(this, level, c);
    }

    // ---- geometry & identity -----------------------------------------

    public Vec3 mouth() {
        // directionFromRotation(0, yaw) is the flat forward vector; with width 3.4 the mouth is
        // 4.3 blocks ahead and 2.6 up.
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        return position().add(fwd.scale(getBbWidth() * 0.5 + 2.6)).add(0, 2.6, 0);
    }

    public Vec3 paw() {
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        // (-z, 0, x) is forward turned 90 degrees in the horizontal plane; the paw sits 2.2 blocks
        // forward and 2.2 to that side.
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        return position().add(fwd.scale(2.2)).add(right.scale(2.2));
    }

    boolean foe(LivingEntity o) {
        // Only survival or adventure players and the trickster qualify, so bite, breath and
        // landing never touch other mobs.
        return o.isAlive() && ((o instanceof Player p && !p.isCreative() && !p.isSpectator())
                // the trickster counts as a foe too
                || o instanceof TricksterEntity);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Giants and other hounds count as allies on top of any vanilla team rule.
        return other instanceof FrostGiantEntity || other instanceof FrostHoundEntity
                || super.isAlliedTo(other);
    }

    // ---- tick ---------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        // super first, so vanilla AI work for this tick runs before the hound's own bookkeeping.
        super.customServerAiStep();
        // Cooldowns keep falling through emergence and stagger, so actions can all be ready when
        // the hound is freed.
        biteCd--;
        leapCd--;
        breathCd--;
        smashCd--;

        if (emerging > 0) {
            emerging--;
            getNavigation().stop();
            // Zeroes only horizontal motion, so gravity still acts while the hound is rooted.
            setDeltaMovement(0, getDeltaMovement().y, 0);
            if (emerging % 4 == 0 && level() instanceof ServerLevel level) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                        getX(), getY() + 2.0, getZ(), 6, 1.8, 1.5, 1.8, 0.08);
            }
            // Returning here skips chase tracking and the stuck bound, so noHeadway and stuck do
            // not change while rooted.
            return;
        }

        if (stagger > 0) {
            stagger--;
            getNavigation().stop();
            if (stagger % 3 == 0 && level() instanceof ServerLevel level) {
                level.sendParticles(new DustParticleOptions(MIST, 1.4F),
                        getX(), getY() + 4.4, getZ(), 3, 1.0, 0.3, 1.0, 0);
            }
            return;
        }

        // ---- idle breath mist
        if (tickCount % 3 == 0 && level() instanceof ServerLevel level) {
            Vec3 m = mouth();
            level.sendParticles(new DustParticleOptions(MIST, 1.8F),
                    m.x, m.y - 0.6, m.z, 2, 0.6, 0.3, 0.6, 0);
            // kicked-up snow while moving
            if (getDeltaMovement().horizontalDistanceSqr() > 0.04) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                        getX(), getY() + 0.3, getZ(), 3, 1.4, 0.2, 1.4, 0.06);
            }
        }

        // ---- chase tracking -----------------------------------------
        if (quarry != null) {
            Vec3 q = quarry.position();
            // A jump of 3 blocks or more in one tick (squared 9) is treated as a teleport.
            if (quarryLast != null && q.distanceToSqr(quarryLast) < 9.0) {
                Vec3 v = q.subtract(quarryLast).multiply(1, 0, 1);
                // Exponential smoothing: a steady 0.3 blocks per tick from zero reads 0.09, then
                // 0.153, then ≈0.197, nearing 0.3.
                quarryVel = quarryVel.scale(0.7).add(v.scale(0.3));
            } else {
                quarryVel = Vec3.ZERO;     // teleport/knockback frame: no bogus leads
            }
            quarryLast = q;
            double dist = Math.sqrt(distanceToSqr(quarry));
            // 0.0025 squared is 0.05 blocks of movement.
            boolean moved = position().distanceToSqr(lastPos) > 0.0025;
            // Counts as progress: within 8 blocks, busy with an action, no previous sample, a gain
            // of over 0.02 blocks, or movement while losing less than 0.15.
            if (dist < 8.0 || act >= 0 || windup >= 0
                    // no previous distance yet
                    || lastDist < 0
                    || dist < lastDist - 0.02 || (moved && dist < lastDist + 0.15)) {
                // Decays twice as fast as it grows: 30 falls to 0 after 15 good ticks.
                noHeadway = Math.max(0, noHeadway - 2);   // earned back fast
            } else {
                noHeadway++;        // not gaining: the clock runs
            }
            lastDist = dist;
        } else {
            noHeadway = 0;
            lastDist = -1;
        }

        // Wedged on the ground far from the quarry: bound toward it, every third bound veering sideways
        if (quarry != null && act < 0 && windup < 0 && onGround()) {
            Vec3 p = position();
            // Horizontal movement under 0.05 blocks while more than 5 blocks from the quarry.
            if (p.multiply(1, 0, 1).distanceToSqr(lastPos.multiply(1, 0, 1)) < 0.0025
                    && distanceToSqr(quarry) > 25) {
                // Eleven still ticks trigger a bound, after which the count restarts.
                if (++stuck > 10) {
                    stuck = 0;
                    Vec3 to = quarry.position().subtract(p).multiply(1, 0, 1).normalize();
                    // Every third bound adds a 0.8 perpendicular push on a random side, about 39
                    // degrees off the direct bearing after normalising.
                    if (++bounds % 3 == 0) to = to.add(new Vec3(-to.z, 0, to.x)
                            .scale(random.nextBoolean() ? 0.8 : -0.8)).normalize();
                    // 0.9 horizontal and 1.0 up; hurtMarked sends the jump to clients right away.
                    setDeltaMovement(to.x * 0.9, 1.0, to.z * 0.9);
                    hurtMarked = true;
                    getNavigation().stop();
                    level().broadcastEntityEvent(this, EV_LEAP);      // plays the leap animation
                }
            } else {
                stuck = 0;
            }
        }
        // Updated last, after both tracking blocks have compared against the old value.
        lastPos = position();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // invulnerable while emerging or howling
        return emerging > 0 || super.isInvulnerableTo(source);
    }

    /** Fraction of max health that damage cannot push below. */
    protected float healthFloor() {
        return 0.12F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients pass straight to vanilla; the floor and stagger are decided only on the server.
        if (level().isClientSide) return super.hurt(source, amount);
        // shared boss damage rules first, then the hound's health floor
        amount = BossDefense.filter(this, source, amount);
        // A hit filtered down to nothing is reported as not taken.
        if (amount <= 0) return false;
        // Floor at 12% of max health: with 2400 that is 288, so at 300 health a 50 hit is cut to
        // 12 and the hound can never die from hurt(). A floor of 0 (the Trial's hound) cuts nothing:
        // a killing blow cut to the health left would, after armour, leave it alive.
        float floor = getMaxHealth() * healthFloor();
        if (floor > 0 && getHealth() - amount < floor) amount = Math.max(0, getHealth() - floor);

        // Lightning is recognised by damage type, by tag or by a LightningBolt as the direct
        // entity.
        boolean storm = source.is(DamageTypes.LIGHTNING_BOLT)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_LIGHTNING)
                || source.getDirectEntity()
                instanceof net.minecraft.world.entity.LightningBolt;
        boolean ok = super.hurt(source, amount);
        // Uses the amount after filtering and the floor: a 45 hit staggers for 18 ticks, and
        // lightning of any size staggers for 36.
        if (ok && (storm || amount >= 40) && stagger <= 0 && emerging <= 0) {
            // lightning or a heavy hit staggers it
            stagger(storm ? 36 : 18);
            if (level() instanceof ServerLevel level) {
                level.sendParticles(
                        new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK,
                                net.minecraft.world.level.block.Blocks.BLUE_ICE
                                        .defaultBlockState()),
                        getX(), getY() + 3, getZ(), 40, 1.5, 1.5, 1.5, 0.2);
                level.playSound(null, getX(), getY(), getZ(),
                        JotunRegistry.SHATTER.get(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.6F);
            }
        }
        return ok;
    }

    // ---- animation sync plumbing -------------------------------------

    @Override
    public void handleEntityEvent(byte id) {
        // Ids 110 to 116 only record the cue and tick for the client model; everything else keeps
        // vanilla handling.
        if (id >= EV_BITE && id <= EV_STAGGER) {
            clientAction = id;
            clientActionAt = tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Never takes fall damage. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- death --------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // Runs vanilla death handling first, then bursts the ice effects on the server.
        super.die(source);
        if (level() instanceof ServerLevel level) shatter(level);
    }

    /** Ice burst, sounds and flying ice chunks when the hound dies. */
    public void shatter(ServerLevel level) {
        double h = getBbHeight();
        double w = getBbWidth();
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState()),
                getX(), getY() + h * 0.5, getZ(), 220, w * 0.5, h * 0.4, w * 0.5, 0.3);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.BLUE_ICE.defaultBlockState()),
                getX(), getY() + h * 0.5, getZ(), 120, w * 0.5, h * 0.4, w * 0.5, 0.25);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                getX(), getY() + h * 0.5, getZ(), 120, w, h * 0.5, w, 0.1);
        level.playSound(null, getX(), getY(), getZ(), JotunRegistry.SHATTER.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 3.5F, 0.4F);
        level.playSound(null, getX(), getY(), getZ(), JotunRegistry.HOUND_HOWL.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 3.0F, 0.6F);
        // ice chunks thrown out as props
        for (int i = 0; i < 14; i++) {
            // Gaussian horizontal spread with an upward push of 0.35 to 0.75 per chunk.
            Vec3 v = new Vec3(random.nextGaussian() * 0.3, 0.35 + random.nextDouble() * 0.4,
                    random.nextGaussian() * 0.3);
            // i % 3 == 0 makes chunks 0, 3, 6, 9 and 12 blue ice, five of the fourteen.
            JotunProps.spawn(level, i % 3 == 0
                            ? net.minecraft.world.level.block.Blocks.BLUE_ICE.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState(),
                    position().add(0, h * 0.4, 0), 0.8F, 0.8F, 0.8F, v, 0.06, 34);
        }
    }

    // ---- mortality ---------------------------------------------------

    /** Removed three ticks into death. */
    @Override
    protected void tickDeath() {
        deathTime++;
        // Removed on the server at deathTime 3, well before the vanilla 20-tick death animation
        // would finish.
        if (deathTime >= 3 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return JotunRegistry.HOUND_GROWL.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // At most one ambient growl attempt per 140 ticks, as vanilla counts the interval.
        return 140;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOLF_HURT;
    }

    @Override
    public float getVoicePitch() {
        // Pitch 0.3 to 0.38 for all voice sounds.
        return 0.3F + random.nextFloat() * 0.08F;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return null; // shatter() plays the death sounds
    }

    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos,
                                 net.minecraft.world.level.block.state.BlockState state) {
        playSound(SoundEvents.RAVAGER_STEP, 1.2F, 0.55F);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns it, in line with persistence being required in the constructor.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the hound out of the entity data saved with its chunk.
        return false;
    }

    /** No loot. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written under the key "Trip".
        tag.putInt("Trip", trip);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without the key reads back as -1, the no-trip value.
        trip = tag.contains("Trip") ? tag.getInt("Trip") : -1;
    }

    /**
     * Clamps to the closed range 0..1.
     */
    static float clamp01(float v) { return Mth.clamp(v, 0, 1); }
}
