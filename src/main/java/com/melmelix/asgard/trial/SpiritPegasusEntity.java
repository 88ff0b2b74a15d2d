/*
 * Runs a flying boss as a server-side state machine: each tick picks the handler for the current
 * State, and each handler steers her by setting her velocity, which travel() then applies with no
 * gravity or friction. stateT counts ticks since the last setState and drives every timer, while
 * home and floorY anchor all positions. The state and the enrage flag are synced entity data, and
 * one-off moves go to clients as entity event bytes. Marked bolt spots are shared by the storm and
 * the perch, and each damage query keeps only targets accepted by foe(), scaled by
 * BossFights.offense.
 */
package com.melmelix.asgard.trial;

import com.melmelix.asgard.trial.fx.ElementalTornadoEntity;
import com.melmelix.asgard.trial.fx.LightningWaves;
import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;
import com.melmelix.storm.BifrostAbility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The spirit pegasus boss of the trial. She circles over her home point and
 * picks a move: aimed dives, a lightning storm, a blink to a perch, a wing
 * sweep, a landing with a quake stomp and a gallop, or an elemental tornado.
 * All of it is scripted in {@link #tick()}; she has no AI goals.
 */
public class SpiritPegasusEntity extends Monster {

    /**
     * Size constants in blocks; EYE is one block below HEIGHT.
     */
    public static final float WIDTH = 9f;
    public static final float HEIGHT = 12.5f;
    public static final float EYE = 11f;

    /**
     * Fed into attributes() as the base health, armour and armour toughness.
     */
    public static final double MAX_HEALTH = 1600;
    public static final double ARMOR = 16;
    public static final double TOUGHNESS = 8;

    /**
     * Base damage per hit; the dive, bolt, quake, sweep and trample amounts are multiplied by
     * BossFights.offense for each target, while embers deal EMBER_DAMAGE unscaled.
     */
    public static final float DIVE_DAMAGE = 17, BOLT_DAMAGE = 11, QUAKE_DAMAGE = 15, EMBER_DAMAGE = 2;

    /** Radii of the dive impact, a bolt strike, the quake and the embers. */
    public static final double DIVE_R = 6, BOLT_R = 3, QUAKE_R = 22, EMBER_R = 9;

    /* ---- flight ------------------------------------------------------ */

    static final double CIRCLE_H = 19;
    /**
     * Height above floorY where she hangs for both the storm and the tornado, five blocks above
     * the patrol height.
     */
    static final double STORM_H = 24;
    /** How high above the floor she hangs while aiming. */
    static final double AIM_H = 16;
    /** Radius of her patrol orbit. */
    static final double CIRCLE_R = 15;

    /**
     * Timings in ticks, counted on stateT unless noted; EMBER_T is counted on tickCount and
     * DEATH_T on deathTime.
     */
    public static final int AIM_T = 30;
    /**
     * Upper bounds on a storm, calm and enraged; storm() gives up 30 ticks after the matching one
     * even if bolts are still pending.
     */
    public static final int STORM_T = 120, STORM_T2 = 160;
    /**
     * REAR_T is how long she shows the quake ring before stomping; LANDED_T is how long she stands
     * after the stomp before she gallops or takes off.
     */
    public static final int REAR_T = 28, LANDED_T = 55;
    public static final int EMBER_T = 120;
    public static final int PERCH_T = 70;
    public static final int DEATH_T = 90;

    /** Spirit waves per stomp, calm and enraged. */
    public static final int WAVES = 3, WAVES_RAGE = 4;
    /** The elemental tornado: its lifetime, and the tick of the hang it is spawned on. */
    public static final int TORNADO_T = 280, TORNADO_HANG = 60;
    public static final float WAVE_DAMAGE = 8f;

    /* ---- the gallop -------------------------------------------------- */

    public static final int GALLOP_T = 50;
    /**
     * Blocks per tick once the gallop has ramped up over its first 8 ticks.
     */
    public static final double GALLOP_SPEED = 0.55;
    /**
     * TRAMPLE_R is a horizontal radius checked with Math.hypot, and TRAMPLE_PUSH scales the shove
     * along her heading.
     */
    public static final double TRAMPLE_R = 5.5, TRAMPLE_PUSH = 1.7;
    public static final float TRAMPLE_DAMAGE = 13;

    /**
     * The sweep: a short wind-up beside the quarry, then one wing swat that
     * hits and throws whatever is in front of her.
     */
    public static final int SWEEP_WINDUP = 14;
    /**
     * SWEEP_R is the half-width of the hit box around her; SWEEP_PUSH scales the throw along her
     * heading.
     */
    public static final double SWEEP_R = 14, SWEEP_PUSH = 2.6;
    public static final float SWEEP_DAMAGE = 10;

    /**
     * Event bytes sent through broadcastEntityEvent; handleEntityEvent treats every byte from
     * EV_DIVE to EV_TORNADO as one of hers, so new ids must stay inside that contiguous range.
     */
    public static final byte EV_DIVE = 90, EV_STORM = 91, EV_REAR = 92, EV_STOMP = 93,
            EV_LAND = 94, EV_TAKEOFF = 95, EV_SHRIEK = 96, EV_BLINK = 97, EV_SWEEP = 98, EV_TORNADO = 99;

    /* ---- state ------------------------------------------------------- */

    public enum State { CIRCLE, AIM, DIVE, CLIMB, STORM, DESCEND, REAR, STOMP, LANDED, PERCH, SWEEP, GALLOP, TORNADO }

    /**
     * Stored as the enum ordinal, so state() must guard against values outside the enum.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(SpiritPegasusEntity.class, EntityDataSerializers.INT);
    /**
     * Set once when health first drops below half and never cleared, so the enraged variants last
     * for the rest of the fight.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.defineId(SpiritPegasusEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client-side record of the latest event byte in the 90 to 99 range and the tickCount it
     * arrived on; the -1000 starting values place both timestamps long before the first tick.
     */
    public byte clientAction;
    public int clientActionAt = -1000, clientStateAt = -1000;
    /**
     * Last state the client saw; compared each client tick so clientStateAt marks when the synced
     * state changed.
     */
    private State clientState;

    /**
     * Centre of her patrol; null until create() or ensureHome() sets it.
     */
    private Vec3 home;
    /**
     * NaN means unset; ensureHome() then measures the ground, and floorY() falls back to her own
     * Y.
     */
    private double floorY = Double.NaN;

    /**
     * stateT is reset to 0 by setState and raised once per server tick before the state handler
     * runs, so a handler first sees 1 on the tick after the change. cooldown counts down in CIRCLE
     * only while a quarry exists; its starting 80 delays her first move.
     */
    private int stateT, cooldown = 80;
    /**
     * divesLeft counts dives left in the current run, and perchBolts counts bolts marked during
     * one perch.
     */
    private int bolts, nextBolt, divesLeft, perchBolts;
    /**
     * Starts at 200 so the first storm needs about 200 more ticks to pass the 400 gate in
     * circle().
     */
    private int sinceStorm = 200;
    /**
     * Orbit phase in radians; climb() also uses it to offset her climb target.
     */
    private double angle;
    private Vec3 aim, perch;
    private Vec3 gallopDir;
    /**
     * Entity ids already hit during the current gallop, so each target is trampled at most once
     * per run.
     */
    private final Set<Integer> trampled = new HashSet<>();
    /**
     * Each entry is {x, z, stateT at marking}. Ages are taken from stateT, so the list is cleared
     * whenever a storm or a perch begins.
     */
    private final List<double[]> boltSpots = new ArrayList<>();   // x, z, stateT when marked

    /** Ember patches left by an enraged stomp, and the tick each one burns out. */
    private final List<Vec3> emberAt = new ArrayList<>();
    /**
     * Kept index-aligned with emberAt: tickEmbers removes both entries at the same index.
     */
    private final List<Integer> emberUntil = new ArrayList<>();

    /**
     * The storm effects object is ticked every server tick, asked to scorch bolt spots in Asgard,
     * and ended in remove().
     */
    final TrialStorm storm = new TrialStorm(this);
    /**
     * Wave helper given foe() as its target filter; slam() queues waves and tick() advances them.
     */
    final LightningWaves waves = new LightningWaves(this, this::foe);
    private ElementalTornadoEntity tornado;
    /**
     * Starts at 300 so the first tornado needs more than 200 ticks enraged, or 400 calm, to pass
     * the gate in circle().
     */
    private int sinceTornado = 300;

    /**
     * Players are added and removed as they start and stop tracking her; progress is refreshed
     * every server tick.
     */
    final ServerBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.spirit_pegasus"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_6);

    /**
     * Sets no XP, no gravity and required persistence; with gravity off, flight is whatever
     * velocity the state handlers set.
     */
    public SpiritPegasusEntity(EntityType<? extends SpiritPegasusEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.noCulling = true;
    }

    /**
     * Knockback resistance 1.0 keeps hits from shoving her off her scripted path; movement and
     * flying speed have no effect on her, since travel() ignores input.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, DIVE_DAMAGE)
                .add(Attributes.ARMOR, ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS, TOUGHNESS)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 1.0)
                .add(Attributes.FOLLOW_RANGE, 96)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Spawns her with the home point and floor height already known, so ensureHome() never has to
     * probe the ground; the body and head are turned to the given yaw.
     */
    public static SpiritPegasusEntity create(Level level, Vec3 centre, double floorTop, Vec3 at, float yaw) {
        SpiritPegasusEntity e = new SpiritPegasusEntity(TrialRegistry.PEGASUS.get(), level);
        e.home = centre;
        e.floorY = floorTop;
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.setHealth(e.getMaxHealth());
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every new pegasus starts in CIRCLE and calm.
        builder.define(STATE, State.CIRCLE.ordinal());
        builder.define(ENRAGED, false);
    }

    /**
     * Any out-of-range synced ordinal reads as CIRCLE instead of throwing.
     */
    public State state() {
        State[] all = State.values();
        int i = entityData.get(STATE);
        return i >= 0 && i < all.length ? all[i] : State.CIRCLE;
    }

    /**
     * Every state timer is measured from the stateT reset here, so a state must be entered through
     * this method for its timings to hold.
     */
    private void setState(State s) {
        entityData.set(STATE, s.ordinal());
        stateT = 0;
    }

    public boolean enraged() {
        return entityData.get(ENRAGED);
    }

    /**
     * REAR, STOMP, LANDED and GALLOP count as grounded; every other state counts as flying, which
     * sets the wingspark span and whether tick() sends them.
     */
    public boolean flying() {
        State s = state();
        return s != State.REAR && s != State.STOMP && s != State.LANDED && s != State.GALLOP;
    }

    /**
     * Safe fallbacks for tickDeath, which can run before ensureHome() has set the fields.
     */
    public Vec3 home() {
        return home == null ? position() : home;
    }

    public double floorY() {
        return Double.isNaN(floorY) ? getY() : floorY;
    }

    /* ------------------------------------------------------------------ */
    /*  driving her                                                        */
    /* ------------------------------------------------------------------ */

    // No goals: every move she makes is scripted in tick().
    @Override
    protected void registerGoals() {}

    /** Moves only by her own velocity, ignoring input. */
    @Override
    public void travel(Vec3 input) {
        // On the server her velocity is applied as-is each tick, with no drag, so a handler that
        // never sets velocity leaves her drifting on the last value.
        if (level().isClientSide) return;   // the server moves her; the client just shows her
        move(MoverType.SELF, getDeltaMovement());
    }

    /**
     * Runs at the start of each server tick, before any state handler, so circle() and the rest
     * can read home and floorY without null or NaN checks.
     */
    private void ensureHome() {
        if (home == null) home = position();
        if (Double.isNaN(floorY)) {
            // Not spawned through create(): take the ground below her as the floor.
            floorY = groundUnder(position());
        }
    }

    /**
     * Scans down from her block column, at most 59 blocks and not past the world's minimum build
     * height, and returns the top of the first block with a collision shape. Example: hovering at
     * Y 70.4 over stone at Y 64 returns 65; with nothing solid in range her own Y is returned.
     */
    private double groundUnder(Vec3 at) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Mth.floor(at.y); y > Mth.floor(at.y) - 60 && y > level().getMinBuildHeight(); y--) {
            p.set(Mth.floor(at.x), y, Mth.floor(at.z));
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) return y + 1;
        }
        return at.y;
    }

    /**
     * Picks the nearest living survival or adventure player strictly within 90 blocks, comparing
     * squared distances against 8100; on a tie the first player in the list is kept. Returns null
     * when there is none, and every handler copes with that.
     */
    private Player quarry() {
        Player best = null;
        double bd = 90 * 90;
        for (Player p : level().players()) {
            if (p.isCreative() || p.isSpectator() || !p.isAlive()) continue;
            double d = p.distanceToSqr(this);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /**
     * Runs the server script each tick: the boss bar, the storm, a one-time enrage at half health,
     * the timers, the state handler, then waves, the tornado reference, embers and wing sparks. On
     * the client it only notes state changes.
     */
    @Override
    public void tick() {
        super.tick();
        // Client side: record when the synced state changed, then skip all server logic.
        if (level().isClientSide) {
            State s = state();
            if (s != clientState) { clientState = s; clientStateAt = tickCount; }
            return;
        }
        ensureHome();
        // Once she is dying, tickDeath takes over and none of the fight logic runs.
        if (isDeadOrDying()) return;

        bossBar.setProgress(getHealth() / getMaxHealth());
        storm.tick((ServerLevel) level());

        // The enraged flag being false gates this, so the shriek and sounds play only on the tick
        // health first drops below 800 of 1600.
        if (!enraged() && getHealth() < getMaxHealth() * 0.5f) {
            entityData.set(ENRAGED, true);
            level().broadcastEntityEvent(this, EV_SHRIEK);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_DEATH, SoundSource.HOSTILE, 4f, 0.4f);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 3f, 1.2f);
        }

        // Incremented before dispatch: a handler that changes state on this tick sees the new
        // state at stateT 1 on the next tick.
        stateT++;
        sinceStorm++;
        Player q = quarry();
        switch (state()) {
            case CIRCLE -> circle(q);
            case AIM -> aim(q);
            case DIVE -> dive();
            case CLIMB -> climb();
            case STORM -> storm(q);
            case DESCEND -> descend(q);
            case REAR -> rear();
            case STOMP -> stomp();
            case LANDED -> landed();
            case PERCH -> perch(q);
            case SWEEP -> sweep(q);
            case GALLOP -> gallop(q);
            case TORNADO -> tornado(q);
        }
        waves.tick((ServerLevel) level());
        sinceTornado++;
        // Dropping the reference once the tornado dies lets circle() pick the tornado again after
        // the sinceTornado gate.
        if (tornado != null && !tornado.isAlive()) tornado = null;
        tickEmbers();

        if (tickCount % 2 == 0 && flying()) wingSparks((ServerLevel) level(), 2);
    }

    /** Sparks along her wingspan. */
    void wingSparks(ServerLevel level, int n) {
        // Unit vector along her lateral axis for this yaw, so the sparks spread across the wings
        // rather than along her length.
        Vec3 r = new Vec3(Math.cos(Math.toRadians(yBodyRot)), 0, Math.sin(Math.toRadians(yBodyRot)));
        double span = flying() ? 20 : 6;   // the WINGS, not the body
        for (int i = 0; i < n; i++) {
            double k = (random.nextDouble() * 2 - 1) * span;
            // Sparks rise toward the wingtips: k = 20 puts one 11 blocks up, k = 0 puts one 7
            // blocks up.
            Vec3 at = position().add(r.scale(k)).add(0, 7 + Math.abs(k) * 0.2, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 1, 0.5, 0.4, 0.5, 0.03);
        }
    }

    /** Steers toward a point by setting her velocity; true once she is within {@code near} of it. */
    private boolean flyTo(Vec3 to, double speed, double near) {
        Vec3 d = to.subtract(position());
        double len = d.length();
        if (len < 1.0E-3) {
            setDeltaMovement(Vec3.ZERO);
            return true;   // already there
        }
        // Velocity magnitude is min(speed, len), so she never overshoots. Example: a target 10
        // blocks away at speed 0.9 gives 0.9 blocks per tick; one 0.5 away gives exactly 0.5.
        Vec3 v = d.scale(Math.min(speed, len) / len);
        setDeltaMovement(v);
        if (v.horizontalDistanceSqr() > 1.0E-4) {
            // Converts the horizontal heading to a yaw, where a velocity along +Z gives 0. The yaw
            // is only updated when she moves sideways, so a purely vertical move keeps her facing.
            float yaw = (float) (Mth.atan2(v.z, v.x) * (180 / Math.PI)) - 90;
            // Turns 20 percent of the shortest angle toward the heading each tick, so turns are
            // smoothed over several ticks.
            setYRot(Mth.rotLerp(0.2f, getYRot(), yaw));
            setYBodyRot(getYRot());
            setYHeadRot(getYRot());
        }
        // Pitch is the negated climb angle: equal rise and horizontal speed gives -45, nose up.
        setXRot((float) -(Mth.atan2(v.y, Math.sqrt(v.horizontalDistanceSqr())) * (180 / Math.PI)));
        return len < near;
    }

    /* ------------------------------------------------------------------ */
    /*  the patrol                                                         */
    /* ------------------------------------------------------------------ */

    private void circle(Player q) {
        // 0.026 radians per tick is a full orbit in about 242 ticks; the 2.3 factor on the sine
        // bobs her up and down by 2 blocks at a different rate.
        angle += 0.026;
        Vec3 want = new Vec3(home.x + Math.cos(angle) * CIRCLE_R, floorY + CIRCLE_H + Math.sin(angle * 2.3) * 2,
                home.z + Math.sin(angle) * CIRCLE_R);
        flyTo(want, 0.9, 1.5);

        // With no quarry the cooldown is frozen and she only orbits.
        if (q == null) return;
        // Once the cooldown reaches zero one move is rolled, and every branch leaves CIRCLE.
        if (--cooldown <= 0) {
            // roll is 0 to 13. The tornado takes 0 to 6 when its gates pass; otherwise 12 to 13 is
            // the sweep within 20 blocks, 0 to 2 a storm after 400 ticks, 0 to 5 a dive run, 6 to
            // 8 a blink, and whatever remains lands her. Example: roll 13 with the quarry 30
            // blocks away falls through every test and descends.
            int roll = random.nextInt(14);
            // The tornado needs no live tornado and more than 500 ticks enraged, or 700 calm,
            // since the last one.
            if (tornado == null && sinceTornado > (enraged() ? 500 : 700) && roll < 7) {
                level().broadcastEntityEvent(this, EV_TORNADO);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_ANGRY, SoundSource.HOSTILE, 4f, 0.4f);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 4f, 0.5f);
                setState(State.TORNADO);
            } else if (roll >= 12 && q.distanceToSqr(this) < 400) {
                // Only at close range.
                level().broadcastEntityEvent(this, EV_SWEEP);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 3f, 0.5f);
                setState(State.SWEEP);
            } else if (roll < 3 && sinceStorm > 400) {
                level().broadcastEntityEvent(this, EV_STORM);
                bolts = 0;
                nextBolt = 20;
                boltSpots.clear();
                sinceStorm = 0;
                setState(State.STORM);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_ANGRY, SoundSource.HOSTILE, 4f, 0.45f);
            } else if (roll < 6) {
                divesLeft = enraged() ? 2 : 1;
                setState(State.AIM);
            } else if (roll < 9) {
                blinkToPerch();
            } else {
                // Rolls 9 to 11, and 12 to 13 when the quarry is 20 blocks or more away.
                setState(State.DESCEND);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  dive                                                               */
    /* ------------------------------------------------------------------ */

    private void aim(Player q) {
        // Losing the quarry cancels the dive run with a shorter cooldown than usual.
        if (q == null) { setState(State.CIRCLE); cooldown = 40; return; }
        // Hang over the quarry and mark the dive spot with a ring under them.
        Vec3 over = new Vec3(q.getX(), floorY + AIM_H, q.getZ());
        // Her target moves with the quarry each tick while the ring below marks where the dive
        // would hit.
        flyTo(over, 1.1, 1.0);
        ServerLevel level = (ServerLevel) level();
        if (stateT % 2 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.3f, 0.1f), 3f),
                    getX(), getY() + 3, getZ(), 10, 3.0, 2.0, 3.0, 0.02);
            ring(level, new Vec3(q.getX(), floorY + 0.1, q.getZ()), DIVE_R, 36,
                    new DustParticleOptions(new Vector3f(1f, 0.35f, 0.1f), 1.4f));
        }
        // At AIM_T the quarry's position is locked, so moving after this tick is how a player
        // dodges.
        if (stateT >= AIM_T) {
            // Half a block above the floor, within the 2.5 arrival distance used by dive().
            aim = new Vec3(q.getX(), floorY + 0.5, q.getZ());
            level().broadcastEntityEvent(this, EV_DIVE);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 4f, 0.4f);
            setState(State.DIVE);
        }
    }

    /**
     * Without a locked point, for example if the state was entered some other way, she just
     * climbs.
     */
    private void dive() {
        if (aim == null) { setState(State.CLIMB); return; }
        // Fast at 2 blocks per tick, counted as arrived within 2.5 blocks.
        boolean there = flyTo(aim, 2.0, 2.5);
        // Impact happens on arrival, after 40 ticks, or once she is within 0.8 blocks of the
        // floor, so a blocked or lagging dive still lands.
        if (!there && stateT <= 40 && getY() > floorY + 0.8) return;

        // Impact.
        ServerLevel level = (ServerLevel) level();
        // The impact centre is on the floor under her, not the locked aim point, so a dive cut
        // short by the 40-tick limit hits where she actually is.
        Vec3 at = new Vec3(getX(), floorY, getZ());
        // The hit area is a box, 6 blocks each way horizontally and 4 vertically, so corners reach
        // farther than the ring drawn during AIM.
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(DIVE_R, 4, DIVE_R), this::foe)) {
            v.hurt(damageSources().mobAttack(this),
                    DIVE_DAMAGE * BossFights.offense(BossFights.of(this), this, v));
            // Each foe is thrown straight away from the impact centre with 1.8 horizontal and 0.8
            // upward; hurtMarked makes the server send the new velocity to that entity.
            Vec3 away = v.position().subtract(at).normalize();
            v.push(away.x * 1.8, 0.8, away.z * 1.8);
            v.hurtMarked = true;
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 3f, 0.4f);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 5, 2, 0.3, 2, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1, at.z, 70, 3.5, 0.8, 3.5, 0.15);
        // Two waves from the impact; floorReach chooses how far they run.
        waves.slam(level, at, 2, floorReach(at), 8, 0x9CD8FF);   // waves travel out from the impact
        ring(level, at.add(0, 0.2, 0), DIVE_R, 40,
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE_TILES.defaultBlockState()));
        for (ServerPlayer p : level.players()) {
            // 900 is 30 blocks squared.
            if (p.distanceToSqr(at) < 900) ScreenFx.shake(p, 12, 0.6f);
        }

        aim = null;
        setState(State.CLIMB);
    }

    /**
     * Returns her to patrol height, offset 4 blocks along the orbit direction, and gives up after
     * 50 ticks.
     */
    private void climb() {
        Vec3 up = new Vec3(getX() + Math.cos(angle) * 4, floorY + CIRCLE_H, getZ() + Math.sin(angle) * 4);
        // Predecrement: a calm run starts with divesLeft 1, so this reaches 0 and she circles;
        // sweep, landing and gallop set 0, which goes to -1 and also circles.
        if (flyTo(up, 0.9, 1.5) || stateT > 50) {
            // Only an enraged run starting at 2 reaches AIM again here.
            if (--divesLeft > 0) setState(State.AIM);
            else {
                setState(State.CIRCLE);
                cooldown = 70 + random.nextInt(40);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  the storm                                                          */
    /* ------------------------------------------------------------------ */

    private void storm(Player q) {
        // Hangs above home at STORM_H while bolts are marked around the arena.
        Vec3 hang = new Vec3(home.x, floorY + STORM_H, home.z);
        flyTo(hang, 0.8, 1.0);
        if (q != null) lookAt(EntityAnchorArgument.Anchor.EYES, q.position());

        ServerLevel level = (ServerLevel) level();
        // Calm: 8 bolts, one every 12 ticks; enraged: 12, one every 9.
        int want = enraged() ? 12 : 8;
        int every = enraged() ? 9 : 12;
        if (stateT % 2 == 0) {
            // Storm cloud sparks above her.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 4, getZ(), 12, 14, 2, 14, 0.05);
        }
        // Calm marks fall at stateT 20, 32, up to 104 and land 20 ticks later, so the last strikes
        // at 124 and the storm ends that tick; enraged, the last mark is 119 and lands at 139.
        if (bolts < want && stateT >= nextBolt) {
            // Two bolts in three land near the quarry, the rest anywhere around home.
            Vec3 spot;
            // Two in three, when there is a quarry: within 3 blocks of them on each axis. The rest
            // fall anywhere within 26 blocks of home.
            if (q != null && random.nextInt(3) != 0) {
                spot = new Vec3(q.getX() + (random.nextDouble() - 0.5) * 6, floorY, q.getZ() + (random.nextDouble() - 0.5) * 6);
            } else {
                double a = random.nextDouble() * Math.PI * 2, r = random.nextDouble() * 26;
                spot = new Vec3(home.x + Math.cos(a) * r, floorY, home.z + Math.sin(a) * r);
            }
            // The mark tick is stored so tickBolts can age the spot.
            boltSpots.add(new double[] {spot.x, spot.z, stateT});
            bolts++;
            nextBolt = stateT + every;
        }
        tickBolts(level);
        // Leaves once every bolt is marked and has struck, or at the fail-safe of stateT 150 calm
        // or 190 enraged; clearing drops any spot left unstruck.
        if ((bolts >= want && boltSpots.isEmpty()) || stateT > (enraged() ? STORM_T2 : STORM_T) + 30) {
            boltSpots.clear();
            setState(State.CIRCLE);
            cooldown = 90 + random.nextInt(40);
        }
    }

    /**
     * Shows a warning ring under each marked spot for 20 ticks, then strikes it; storm() and
     * perch() both call this every tick of their states.
     */
    private void tickBolts(ServerLevel level) {
        for (int i = 0; i < boltSpots.size(); i++) {
            double[] b = boltSpots.get(i);
            Vec3 s = new Vec3(b[0], floorY, b[1]);
            // Age counts from the stateT stored at marking, so a spot marked at 32 strikes at
            // stateT 52.
            int age = stateT - (int) b[2];
            if (age < 20) {
                if (age % 2 == 0) ring(level, s.add(0, 0.1, 0), BOLT_R, 18,
                        new DustParticleOptions(new Vector3f(0.55f, 0.8f, 1f), 1.2f));
                continue;
            }
            strike(level, s);
            // Removed in place; the post-decrement keeps the loop from skipping the next entry.
            boltSpots.remove(i--);
        }
    }

    /** A marked bolt lands: visual lightning, damage and slowness around the spot. */
    void strike(ServerLevel level, Vec3 s) {
        // The bolt entity is only visual; any creation failure skips the effect but not the damage
        // below.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(s.x, s.y, s.z);
            bolt.setVisualOnly(true);   // the damage is dealt below, not by the bolt entity
            level.addFreshEntity(bolt);
        }
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(s, s).inflate(BOLT_R, 5, BOLT_R), this::foe)) {
            v.hurt(damageSources().lightningBolt(),
                    BOLT_DAMAGE * BossFights.offense(BossFights.of(this), this, v));
            // Slowness for 40 ticks at amplifier 2, the third level.
            v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, s.x, s.y + 0.5, s.z, 40, 1.5, 0.6, 1.5, 0.15);

        // Scorching only in Asgard.
        if (level.dimension() == BifrostAbility.ASGARD) storm.scorch(level, s);
    }

    /* ------------------------------------------------------------------ */
    /*  blink to a perch                                                   */
    /* ------------------------------------------------------------------ */

    private void blinkToPerch() {
        // Teleports her to one of 12 fixed perches, marking both ends with visual bolts and a
        // spark trail, then enters PERCH.
        ServerLevel level = (ServerLevel) level();
        // One of twelve perches on a ring around home.
        int k = random.nextInt(12);
        // The perches are 30 degrees apart. Example: k = 3 gives 90 degrees, so the perch sits 37
        // blocks from home along +Z.
        double a = k * Math.PI * 2 / 12;
        double pr = 37;
        // Evaluates to 22 blocks above the floor.
        double py = floorY + 72 - 46 - 4;
        perch = new Vec3(home.x + Math.cos(a) * pr, py, home.z + Math.sin(a) * pr);

        // Strike where she was and where she is.
        Vec3 from = position();
        level().broadcastEntityEvent(this, EV_BLINK);
        // Both bolts land 3 blocks below the point, under her body rather than at her feet height.
        for (Vec3 e : new Vec3[] {from, perch}) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(e.x, e.y - 3, e.z);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }
        // A spark trail, so you can see where she went.
        for (int i = 0; i <= 24; i++) {
            // 25 points from start to end inclusive, lifted 3 blocks.
            Vec3 at = from.add(perch.subtract(from).scale(i / 24.0)).add(0, 3, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 4, 0.6, 0.6, 0.6, 0.05);
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 4f, 0.9f);

        // The move is instant, and zeroing velocity stops any drift from the previous state.
        setPos(perch.x, perch.y, perch.z);
        setDeltaMovement(Vec3.ZERO);
        // Faces home using the same yaw formula as flyTo.
        float yaw = (float) (Mth.atan2(home.z - perch.z, home.x - perch.x) * (180 / Math.PI)) - 90;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        setXRot(0);
        // The first perch bolt is marked at stateT 15; the cleared list keeps ages measured from
        // this state's stateT.
        perchBolts = 0;
        nextBolt = 15;
        boltSpots.clear();
        setState(State.PERCH);
    }

    /**
     * Hovers at the perch facing the quarry and marks up to three bolts under them, then starts a
     * single dive.
     */
    private void perch(Player q) {
        // A tiny vertical velocity keeps her bobbing in place; without a velocity set she would
        // keep the zero from blinkToPerch.
        setDeltaMovement(new Vec3(0, Math.sin(stateT * 0.15) * 0.02, 0));   // hover, not fall
        ServerLevel level = (ServerLevel) level();
        if (q != null) {
            lookAt(EntityAnchorArgument.Anchor.EYES, q.position());
            setYBodyRot(getYRot());
        }
        if (stateT % 3 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 3, getZ(), 6, 6, 2, 6, 0.04);
        }
        // Marks fall at stateT 15, 29 and 43, within 2 blocks of the quarry on each axis, and
        // strike at 35, 49 and 63. With no quarry nothing is marked.
        if (q != null && perchBolts < 3 && stateT >= nextBolt) {
            boltSpots.add(new double[] {q.getX() + (random.nextDouble() - 0.5) * 4,
                    q.getZ() + (random.nextDouble() - 0.5) * 4, stateT});
            perchBolts++;
            nextBolt = stateT + 14;
        }
        tickBolts(level);
        // Leaves at PERCH_T, or later if a spot is still pending, straight into AIM with one dive.
        if (stateT >= PERCH_T && boltSpots.isEmpty()) {
            divesLeft = 1;
            setState(State.AIM);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  the sweep                                                          */
    /* ------------------------------------------------------------------ */

    private void sweep(Player q) {
        // Losing the quarry cancels the sweep back to the patrol.
        if (q == null) { setState(State.CIRCLE); cooldown = 40; return; }
        // Hold a spot 9 blocks short of the quarry, on her side of them.
        Vec3 off = q.position().subtract(position());
        // off is the flat unit direction from her to the quarry, with +Z as the fallback when they
        // share a column; the wind-up puffs, the gust and the hit cone all use it.
        off = off.horizontalDistanceSqr() < 0.01 ? new Vec3(0, 0, 1) : new Vec3(off.x, 0, off.z).normalize();
        // Holds 9 blocks short of the quarry and 4.5 above them, but never below 4 blocks over the
        // floor.
        Vec3 want = q.position().subtract(off.scale(9)).add(0, 4.5, 0);
        want = new Vec3(want.x, Math.max(want.y, floorY + 4), want.z);
        flyTo(want, 0.6, 0.8);
        lookAt(EntityAnchorArgument.Anchor.EYES, q.position());
        setYBodyRot(getYRot());

        ServerLevel level = (ServerLevel) level();
        // stateT runs from 1 to 13 in the wind-up; the strike happens exactly once, at 14.
        if (stateT < SWEEP_WINDUP) {
            // Wind-up tell: cloud puffs in front of her.
            if (stateT % 2 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, getX() + off.x * 4, getY() + 2,
                        getZ() + off.z * 4, 3, 2, 1, 2, 0.0);
            }
            return;
        }
        if (stateT == SWEEP_WINDUP) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 4f, 0.3f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.8f);
            // The gust of the wingbeat.
            for (int i = 0; i < 60; i++) {
                // The gust spreads 7 blocks to each side and up to 14 ahead.
                double side = (random.nextDouble() - 0.5) * 14;
                double ahead = random.nextDouble() * 14;
                // The side offset uses (-off.z, off.x), the horizontal perpendicular to her
                // heading.
                Vec3 at = position().add(off.scale(ahead)).add(-off.z * side, 1 + random.nextDouble() * 4, off.x * side);
                level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 0, off.x * 0.8, 0.05, off.z * 0.8, 1.0);
            }
            // Hits whoever is in front of her (or right under her) and throws
            // them along her heading.
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(position(), position()).inflate(SWEEP_R, 6, SWEEP_R), this::foe)) {
                Vec3 to = v.position().subtract(position());
                Vec3 flat = new Vec3(to.x, 0, to.z);
                // Hit when within half a block horizontally of her, or when the dot product with
                // her heading exceeds 0.3, roughly 72 degrees either side of straight ahead.
                if (flat.length() < 0.5 || off.dot(flat.normalize()) > 0.3) {
                    v.hurt(damageSources().mobAttack(this),
                            SWEEP_DAMAGE * BossFights.offense(BossFights.of(this), this, v));
                    v.push(off.x * SWEEP_PUSH, 0.6, off.z * SWEEP_PUSH);
                    v.hurtMarked = true;
                }
            }
        }
        // Holds 12 ticks after the strike, then climbs back; divesLeft 0 makes the climb end in
        // CIRCLE.
        if (stateT >= SWEEP_WINDUP + 12) {
            setState(State.CLIMB);
            divesLeft = 0;
            cooldown = 60;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  the ground                                                         */
    /* ------------------------------------------------------------------ */

    private void descend(Player q) {
        // Land 7 blocks short of the quarry, or at home when there is none.
        Vec3 to;
        // The landing spot is recomputed every tick from her current position, so it follows the
        // quarry while she descends.
        if (q != null) {
            Vec3 off = q.position().subtract(position());
            off = off.horizontalDistanceSqr() < 0.01 ? new Vec3(0, 0, 1) : new Vec3(off.x, 0, off.z).normalize();
            // Example: quarry 20 blocks east of her gives a landing spot 7 blocks west of the
            // quarry.
            to = q.position().subtract(off.scale(7));
            to = new Vec3(to.x, floorY, to.z);
        } else {
            to = new Vec3(home.x, floorY, home.z);
        }
        boolean there = flyTo(to, 0.8, 1.0);
        // Lands on arrival or after 90 ticks, snapping to the floor so the ground states start
        // level.
        if (there || stateT > 90) {
            setDeltaMovement(Vec3.ZERO);
            setPos(getX(), floorY, getZ());
            setXRot(0);
            level().broadcastEntityEvent(this, EV_LAND);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_STEP_WOOD, SoundSource.HOSTILE, 3f, 0.4f);
            setState(State.REAR);
            // EV_LAND and EV_REAR are sent on the same tick.
            level().broadcastEntityEvent(this, EV_REAR);
        }
    }

    /**
     * Calls quarry() itself, since rear() takes no parameter.
     */
    private void rear() {
        // Stands still facing the quarry while the quake ring is shown.
        setDeltaMovement(Vec3.ZERO);
        Player q = quarry();
        if (q != null) {
            lookAt(EntityAnchorArgument.Anchor.EYES, q.position());
            setYBodyRot(getYRot());
        }
        ServerLevel level = (ServerLevel) level();
        if (stateT % 3 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.4f, 0.1f), 2f),
                    getX(), getY() + 2, getZ(), 8, 3.0, 0.5, 3.0, 0.02);
            ring(level, new Vec3(getX(), floorY + 0.15, getZ()), QUAKE_R, 48,
                    new DustParticleOptions(new Vector3f(1f, 0.5f, 0.2f), 1f));
        }
        // At REAR_T the quake starts: waves go out, 3 calm or 4 enraged, and players within 50
        // blocks are shaken.
        if (stateT >= REAR_T) {
            level().broadcastEntityEvent(this, EV_STOMP);
            waves.slam(level, new Vec3(getX(), floorY, getZ()), enraged() ? 4 : 3, floorReach(position()), 8, 0x9CD8FF);
            setState(State.STOMP);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.5f, 0.4f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 3f, 0.3f);
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(this) < 50 * 50) ScreenFx.shake(p, 20, 1.0f);
            }
        }
    }

    /**
     * Expands a quake ring from her at 1.4 blocks per tick; the ring grows while r is at most
     * QUAKE_R, so for stateT 1 to 15 (21 blocks), and at stateT 16 she moves on to LANDED.
     */
    private void stomp() {
        setDeltaMovement(Vec3.ZERO);
        ServerLevel level = (ServerLevel) level();
        double r = stateT * 1.4;
        if (r <= QUAKE_R) {
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2 / 48;
                double x = getX() + Math.cos(a) * r, z = getZ() + Math.sin(a) * r;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE_TILES.defaultBlockState()),
                        x, floorY + 0.4, z, 2, 0.3, 0.3, 0.3, 0.0);
                if (enraged() && i % 3 == 0) level.sendParticles(ParticleTypes.FLAME, x, floorY + 0.2, z, 1, 0.1, 0.05, 0.1, 0.01);
            }
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(position(), position()).inflate(QUAKE_R + 1, 4, QUAKE_R + 1), this::foe)) {
                double d = Math.hypot(v.getX() - getX(), v.getZ() - getZ());
                // Only grounded foes at floor level, within 1.6 blocks of the front, are hit, so a
                // jump dodges it. A target standing still sits in the band on two or three
                // consecutive ticks; at 9.8 blocks it is inside for r = 8.4, 9.8 and 11.2.
                if (Math.abs(d - r) < 1.6 && v.getY() < floorY + 1.2 && v.onGround()) {
                    v.hurt(damageSources().mobAttack(this),
                            QUAKE_DAMAGE * BossFights.offense(BossFights.of(this), this, v));
                    Vec3 away = new Vec3(v.getX() - getX(), 0, v.getZ() - getZ()).normalize();
                    v.push(away.x * 0.7, 1.0, away.z * 0.7);
                    v.hurtMarked = true;
                }
            }
            return;
        }
        if (enraged()) {   // enraged, the spot she stomped keeps burning
            emberAt.add(new Vec3(getX(), floorY, getZ()));
            emberUntil.add(tickCount + EMBER_T);
        }
        // Reached on the first tick the front passes QUAKE_R, so an enraged stomp adds exactly one
        // ember patch.
        setState(State.LANDED);
    }

    /* ------------------------------------------------------------------ */
    /*  landed, and the gallop                                             */
    /* ------------------------------------------------------------------ */

    private void landed() {
        setDeltaMovement(Vec3.ZERO);

        // She stays put for LANDED_T ticks; hurt() multiplies damage taken in this state.
        if (stateT >= LANDED_T) {
            Player q = quarry();
            // Gallops only when the quarry is within 32 blocks of her, below 6 blocks above the
            // floor, and within 24 blocks of home horizontally; otherwise she takes off.
            if (q != null && q.distanceToSqr(this) < 32 * 32 && q.getY() < floorY + 6
                    && q.position().subtract(home).horizontalDistanceSqr() < 24 * 24) {
                // Clearing these makes gallop() take a fresh heading from her yaw and lets every
                // foe be trampled again.
                gallopDir = null;
                trampled.clear();
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_ANGRY, SoundSource.HOSTILE, 4f, 0.5f);
                setState(State.GALLOP);
                return;
            }
            level().broadcastEntityEvent(this, EV_TAKEOFF);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 4f, 0.3f);
            setState(State.CLIMB);
            divesLeft = 0;
        }
    }

    /**
     * Charges along the floor in a steerable straight line, trampling foes, until the time limit
     * or the arena wall, then takes off.
     */
    private void gallop(Player q) {
        ServerLevel level = (ServerLevel) level();
        // The first heading is her current facing, flattened.
        if (gallopDir == null) {
            gallopDir = Vec3.directionFromRotation(0, getYRot());
            gallopDir = new Vec3(gallopDir.x, 0, gallopDir.z).normalize();
        }
        // For the first 29 ticks the heading turns 10 percent of the way toward the quarry each
        // tick; after that it is fixed.
        if (q != null && stateT < 30) {
            Vec3 to = q.position().subtract(position());
            to = new Vec3(to.x, 0, to.z);
            if (to.lengthSqr() > 1) {
                gallopDir = gallopDir.add(to.normalize().subtract(gallopDir).scale(0.1)).normalize();
            }
        }
        // Ramps up over the first 8 ticks: stateT 4 gives 0.275 blocks per tick, half of full
        // speed.
        double speed = stateT < 8 ? GALLOP_SPEED * stateT / 8 : GALLOP_SPEED;
        setDeltaMovement(gallopDir.x * speed, 0, gallopDir.z * speed);
        // Pinned to the floor each tick so the gallop stays level.
        setPos(getX(), floorY, getZ());
        float yaw = (float) (Mth.atan2(gallopDir.z, gallopDir.x) * (180 / Math.PI)) - 90;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        setXRot(0);

        if (stateT % 2 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE_TILES.defaultBlockState()),
                    getX() - gallopDir.x * 3, floorY + 0.3, getZ() - gallopDir.z * 3, 6, 2, 0.3, 2, 0);
            level.sendParticles(ParticleTypes.FLAME, getX(), floorY + 0.4, getZ(), 4, 2.5, 0.2, 2.5, 0.02);
        }
        if (stateT % 7 == 0) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 3f, 0.45f);
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(this) < 40 * 40) ScreenFx.shake(p, 6, 0.25f);
            }
        }
        // The box gives a fast cull; the hypot check then makes the trample area a circle 5.5
        // blocks across and at most 5 blocks above the floor.
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(TRAMPLE_R, 6, TRAMPLE_R), this::foe)) {
            if (trampled.contains(v.getId())) continue;
            if (Math.hypot(v.getX() - getX(), v.getZ() - getZ()) > TRAMPLE_R) continue;
            if (v.getY() > floorY + 5) continue;
            trampled.add(v.getId());
            v.hurt(damageSources().mobAttack(this),
                    TRAMPLE_DAMAGE * BossFights.offense(BossFights.of(this), this, v));
            v.push(gallopDir.x * TRAMPLE_PUSH, 0.9, gallopDir.z * TRAMPLE_PUSH);
            v.hurtMarked = true;
            level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.7f);
        }

        // Stops when the point 8 blocks ahead would be more than 27 blocks from home horizontally,
        // before she reaches the arena's edge.
        boolean atWall = position().add(gallopDir.scale(8)).subtract(home).horizontalDistanceSqr() > 27 * 27;
        if (stateT >= GALLOP_T || atWall) {
            // A small hop forward and up carries into CLIMB, which then steers from her current
            // position.
            setDeltaMovement(gallopDir.x * 0.4, 0.6, gallopDir.z * 0.4);
            level().broadcastEntityEvent(this, EV_TAKEOFF);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 4f, 0.3f);
            setState(State.CLIMB);
            divesLeft = 0;
            cooldown = 60;
        }
    }

    /** How far her waves travel: in Asgard it depends on where they start in the arena; elsewhere a flat 30. */
    private double floorReach(Vec3 at) {
        // Outside Asgard every wave travels 30 blocks.
        if (level().dimension() != BifrostAbility.ASGARD) return 30;
        Vec3 c = TrialArena.centre();
        // In Asgard the reach is the distance from the arena centre plus 29. Example: a stomp 10
        // blocks from centre reaches 39.
        return Math.hypot(at.x - c.x, at.z - c.z) + 30 - 1;
    }

    /* ------------------------------------------------------------------ */
    /*  the tornado                                                        */
    /* ------------------------------------------------------------------ */

    private void tornado(Player q) {
        // Hangs over home like the storm; the tornado is spawned at stateT 60, after thunder at
        // 40.
        Vec3 hang = new Vec3(home.x, floorY + STORM_H, home.z);
        flyTo(hang, 0.9, 1.0);
        if (q != null) lookAt(EntityAnchorArgument.Anchor.EYES, q.position());

        ServerLevel level = (ServerLevel) level();
        if (stateT % 2 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 4,
                getZ(), 16, 12, 3, 12, 0.08);
        if (stateT == 40) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 5f, 0.6f);
        }
        // Runs once, since stateT passes 60 only once per visit to this state.
        if (stateT == TORNADO_HANG) {
            // Spawned on a ring around home, turned ahead of the quarry's
            // bearing from home (random without a quarry).
            double ang = q == null ? random.nextDouble() * Math.PI * 2
                    : Math.atan2(q.getZ() - home.z, q.getX() - home.x) + Math.PI * 0.6;
            // The spawn sits 15 blocks from home, turned 0.6 pi, about 108 degrees, past the
            // quarry's bearing from home.
            double r = 15;
            Vec3 at = new Vec3(home.x + Math.cos(ang) * r, floorY, home.z + Math.sin(ang) * r);
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(at.x, at.y, at.z);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            tornado = ElementalTornadoEntity.spawn(level, this, 0, at, TORNADO_T);
            // Keep the tornado within 28 blocks of home, on her floor.
            tornado.bounds(new Vec3(home.x, floorY, home.z), 28, true);
            // Restarts the gate that circle() checks before the next tornado.
            sinceTornado = 0;
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(at) < 80 * 80) {
                    ScreenFx.shake(p, 20, 0.8f);
                    ScreenFx.flash(p, 0xC8D8FF, 5);
                }
            }
        }
        // Leaves 20 ticks after the spawn, at stateT 80.
        if (stateT >= TORNADO_HANG + 20) {
            setState(State.CIRCLE);
            cooldown = 60;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  embers                                                             */
    /* ------------------------------------------------------------------ */

    private void tickEmbers() {
        // Ember patches burn out by absolute tickCount, so they keep going through any later
        // state.
        if (emberAt.isEmpty()) return;
        ServerLevel level = (ServerLevel) level();
        for (int i = 0; i < emberAt.size(); i++) {
            Vec3 c = emberAt.get(i);
            // Expired entries are removed from both lists at the same index, keeping them aligned;
            // the post-decrement keeps the loop from skipping the next entry.
            if (tickCount > emberUntil.get(i)) {
                emberAt.remove(i);
                emberUntil.remove(i--);
                continue;
            }
            if (tickCount % 2 == 0) {
                for (int k = 0; k < 8; k++) {
                    double a = random.nextDouble() * Math.PI * 2, r = random.nextDouble() * EMBER_R;
                    level.sendParticles(ParticleTypes.FLAME, c.x + Math.cos(a) * r, c.y + 0.2, c.z + Math.sin(a) * r,
                            1, 0.1, 0.1, 0.1, 0.01);
                    level.sendParticles(ParticleTypes.SMOKE, c.x + Math.cos(a) * r, c.y + 0.3, c.z + Math.sin(a) * r,
                            1, 0.1, 0.2, 0.1, 0.01);
                }
            }
            // Damage lands every 20 ticks, only on foes less than 1.2 blocks above the patch, and
            // sets them burning for 40 ticks.
            if (tickCount % 20 == 0) {
                for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(c, c).inflate(EMBER_R, 1.5, EMBER_R), this::foe)) {
                    if (v.getY() < c.y + 1.2) {
                        v.hurt(damageSources().onFire(), EMBER_DAMAGE);
                        v.setRemainingFireTicks(40);
                    }
                }
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  shared                                                             */
    /* ------------------------------------------------------------------ */

    static void ring(ServerLevel level, Vec3 c, double r, int n, ParticleOptions what) {
        // Places n particles evenly around a horizontal circle of radius r at height c.y.
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            level.sendParticles(what, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    /**
     * Target filter for every damage query here and for the waves: it leaves out herself, dead
     * entities, creative or spectator players, and the three listed entity classes.
     */
    boolean foe(LivingEntity o) {
        return o != this && o.isAlive() && !(o instanceof Player p && (p.isCreative() || p.isSpectator()))
                && !(o instanceof CerberusEntity) && !(o instanceof TrialWarriorEntity) && !(o instanceof FrostGiantEntity);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The server passes the damage through BossDefense.filter; an amount of zero or less
        // cancels the hit before any other handling.
        if (!level().isClientSide) {
            if (isDeadOrDying()) return false;
            // Example: a hit the filter leaves at 20 becomes 30 in LANDED.
            amount = BossDefense.filter(this, source, amount);
            if (amount <= 0f) return false;
            // She takes extra damage while landed.
            if (state() == State.LANDED) amount *= 1.5f;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune to falls, lightning, fire and freezing.
        return super.isInvulnerableTo(source) || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_LIGHTNING) || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FREEZING);
    }

    /**
     * Allies are Cerberus and trial warriors; frost giants are left out by foe() but are not
     * allies here.
     */
    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof CerberusEntity || other instanceof TrialWarriorEntity || super.isAlliedTo(other);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Together with isPushable, other entities cannot shove her off her scripted path.
     */
    @Override
    protected void doPush(Entity e) {}

    @Override
    public boolean causeFallDamage(float distance, float mul, DamageSource source) {
        return false;
    }

    /**
     * Tracking decides who sees the boss bar, so it appears and disappears with range.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        bossBar.removeAllPlayers();
        // Ends the storm effects on the server whenever she is removed, whether killed, discarded
        // or unloaded.
        if (!level().isClientSide && level() instanceof ServerLevel level) storm.end(level);
        super.remove(reason);
    }

    /**
     * Stops her, drops any live tornado and reports the kill to the trial; the farewell itself
     * plays out in tickDeath.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level) {
            bossBar.setProgress(0);
            setDeltaMovement(Vec3.ZERO);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_DEATH, SoundSource.HOSTILE, 4f, 0.35f);
            if (tornado != null) tornado.discard();
            // Called once, from the server, after the superclass death handling.
            TrialOfTheRelic.bossDown(this);
        }
    }

    /**
     * Plays a DEATH_T-tick farewell: a shrinking spiral over home with sparks and visual bolts,
     * then a final burst and removal.
     */
    @Override
    protected void tickDeath() {
        deathTime++;
        if (!(level() instanceof ServerLevel level)) return;
        // 0.16 radians per tick; the radius shrinks from 7 by 0.05 per tick, to 2.5 at tick 90.
        double ang = deathTime * 0.16;
        double rad = 7 - deathTime * 0.05;
        // Sinks 0.12 blocks per tick but never below 3 blocks over the floor.
        double y = Math.max(floorY() + 3, getY() - 0.12);
        Vec3 want = new Vec3(home().x + Math.cos(ang) * rad, y, home().z + Math.sin(ang) * rad);
        Vec3 d = want.subtract(position());
        // Speed is capped at 0.9; closer than 1 block she moves straight onto the point.
        setDeltaMovement(d.length() > 1 ? d.normalize().scale(0.9) : d);
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180 / Math.PI)) - 90;
        setYRot(yaw);
        setYBodyRot(yaw);
        wingSparks(level, 6);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 3, getZ(), 6, 3, 2.5, 3, 0.1);
        // A bolt every 12 ticks up to tick 72, six in all, 4 to 12 blocks from her.
        if (deathTime % 12 == 0 && deathTime < DEATH_T - 10) {
            double a = random.nextDouble() * Math.PI * 2, r = 4 + random.nextDouble() * 8;
            Vec3 s = new Vec3(getX() + Math.cos(a) * r, floorY(), getZ() + Math.sin(a) * r);
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) { bolt.moveTo(s.x, s.y, s.z); bolt.setVisualOnly(true); level.addFreshEntity(bolt); }
        }
        if (deathTime == DEATH_T - 10) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 5f, 0.7f);
        }
        // The isRemoved check keeps the burst from repeating if a tick arrives after removal.
        if (deathTime >= DEATH_T && !isRemoved()) {
            // The final burst: a ring of bolts around home, then she is gone.
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10, r = 6 + random.nextDouble() * 20;
                Vec3 s = new Vec3(home().x + Math.cos(a) * r, floorY(), home().z + Math.sin(a) * r);
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) { bolt.moveTo(s.x, s.y, s.z); bolt.setVisualOnly(true); level.addFreshEntity(bolt); }
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 3, getZ(), 300, 8, 4, 8, 0.4);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 3, getZ(), 120, 6, 3, 6, 0.05);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 3, getZ(), 4, 2, 2, 2, 0);
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(this) < 80 * 80) {
                    ScreenFx.flash(p, 0xFFFFFF, 10);
                    ScreenFx.shake(p, 24, 0.8f);
                }
            }
            // Byte 60 is outside her 90 to 99 range, so clients pass it to the superclass handler.
            level.broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Never saved, and never despawned for distance or peaceful difficulty, so she lasts exactly
     * as long as the fight.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        // No drops of her own.
    }

    /**
     * Bytes from EV_DIVE to EV_TORNADO are stored with the client tick they arrived on, so
     * client-side code can time from the event; other bytes go to the superclass.
     */
    @Override
    public void handleEntityEvent(byte id) {
        if (id >= EV_DIVE && id <= EV_TORNADO) {
            clientAction = id;
            clientActionAt = tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.HORSE_BREATHE;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.HORSE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.HORSE_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.4f;
    }
}
