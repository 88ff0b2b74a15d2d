/*
 * Runs a boss mob entirely from customServerAiStep. The synced ACTION id picks a case, actionTicks
 * counts ticks since act() set it, and each attack moves through wind-up and strike states until
 * recover() returns to A_IDLE with a cooldown. choose() then picks the next move from queued
 * moves, group tactics, adaptive counters and a weighted pool. The synced MODE sends siege and
 * actor modes to their own ticks first. hurt() and setHealth() cap losses and stop health at each
 * phase floor, where threshold() advances the phase; internal health changes must be wrapped in
 * scripted.
 */
package com.melmelix.ultron;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.client.LowPerf;
import com.melmelix.npc.Dialogue;
import com.melmelix.power.PowerBeam;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.world.wakanda.SafeSpawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Ultron Prime boss. Runs as the arena boss, as a flashback opponent,
 * as a hovering siege turret, or as a scripted actor.
 */
public class UltronPrimeEntity extends Monster implements Slayable, UltronClash.Clasher {

    // ── geometry ─────────────────────────────────────────────────────────
    public static final float WIDTH = 1.3F, HEIGHT = 2.65F, EYE = 2.35F;
    /** Chest-core height above the feet, and how far forward it sits. */
    public static final double CHEST_Y = 1.71D, CHEST_OUT = 0.47D;
    /**
     * Base max health. scale() can raise the MAX_HEALTH attribute above it for larger groups, and
     * reset() puts the attribute back to this value.
     */
    public static final float MAX_HEALTH = 1400F;
    /** Largest slice of max health one blow may take. */
    public static final float BLOW_CAP = 0.035F;
    /** The baseline damage multiplier. */
    public static final float BASE_DAMAGE = 1.15F;

    /**
     * Values stored in the synced MODE field. customServerAiStep hands siege and actor modes to
     * siege() and actor() and returns before any fight logic, cooldown or hazard runs for them.
     */
    public static final int MODE_BOSS = 0, MODE_FLASHBACK = 1, MODE_SIEGE = 2, MODE_ACTOR = 3;

    /** The health fraction that ends each phase; the last one ends the fight. */
    public static final float[] FLOORS = { 0.84F, 0.68F, 0.52F, 0.38F, 0.25F };
    /**
     * Key under which BossFights keeps, looks up and ends this encounter; keep(), get() and end()
     * must all use the same string.
     */
    public static final String FIGHT = "ultron_prime";
    /**
     * Encounter tag given to every unit this boss spawns, so UltronForces.alive and clear and the
     * converge drone scan count only this fight's units.
     */
    public static final String UNITS = FIGHT + "_fight";

    /**
     * Action ids carried by the synced ACTION value. blades() tests a range, so A_BLADE_WIND
     * through A_BLADE_C must stay contiguous (40 to 43); airborne() lists its ids one by one.
     */
    public static final int A_IDLE = 0, A_INTRO = 1, A_TAUNT = 2, A_STAGGER = 3, A_STUN = 4,
            A_WAIT = 5, A_LAND = 6, A_HOVER = 7, A_FLINCH = 8, A_COMBO = 10, A_BACKHAND_WIND = 11, A_BACKHAND = 12,
            A_BURST_WIND = 13, A_BURST = 14, A_BEAM_WIND = 15, A_BEAM = 16, A_SLAM_WIND = 17, A_SLAM = 18, A_DASH = 19,
            A_SUMMON = 21, A_BOMBARD_CALL = 22, A_GRAB_WIND = 23, A_GRAB = 24, A_LIFT = 25, A_THROW = 26,
            A_FLY_WIND = 27, A_FLY = 28, A_SWEEP_WIND = 29, A_SWEEP = 30, A_RISE = 31, A_AIR_BOMBARD = 32,
            A_DIVE_WIND = 33, A_DIVE = 34, A_IMPACT = 35, A_TEAR = 36, A_HURL = 37, A_CAGE = 38,
            A_OVERLOAD = 39, A_BLADE_WIND = 40, A_BLADE_A = 41, A_BLADE_B = 42, A_BLADE_C = 43, A_LASERS_WIND = 44,
            A_LASERS = 45, A_CONVERGE = 46, A_CLASH = 50, A_CLASH_WIN = 51, A_CLASH_RUSH = 52, A_CLASH_BEAM = 53,
            A_ENOUGH = 60, A_ASCEND_IN = 61, A_ASCEND = 62, A_DEAD = 63, A_FB_RESTRAIN = 70, A_FB_COUNTER = 71,
            A_SIEGE = 72, A_SIEGE_AIM = 73, A_SIEGE_MOVE = 74, A_DEPART = 75;
    /**
     * Set by clashBeat for clash kind 8; act() keeps an active beam through this pose as well as
     * the other beam poses.
     */
    public static final int A_CLASH_STRUGGLE = 54;

    /**
     * Action ids for the adaptive moves (lance, volley, nova, strafe, deflect, counter beam,
     * blink) and for the scripted actor poses that actorState() maps names onto.
     */
    public static final int A_LANCE_WIND = 80, A_LANCE = 81, A_VOLLEY = 82, A_NOVA_WIND = 83,
            A_NOVA = 84, A_STRAFE = 85, A_DEFLECT = 86, A_COUNTER_WIND = 87,
            A_COUNTER_BEAM = 88, A_BLINK = 89, A_MENACE = 90, A_GESTURE_OPEN = 91, A_GESTURE_POINT = 92,
            A_LOOK_DOWN = 93, A_PULLED = 94, A_REACH_BACK = 95, A_ACTOR = 96, A_VENT = 97, A_DIVIDE = 98;

    /**
     * Values written to BEAMS through beam(); zero means no beam is drawn, and act() resets it to
     * zero for every action that is not a beam move.
     */
    public static final int BEAM_CHEST = 1, BEAM_LANCE = 2, BEAM_COUNTER = 3, BEAM_SPOKES = 4, BEAM_AIM = 6;
    /**
     * moves() writes these timings as literal tick counts (lance wind-up ends at 16, lance at 22,
     * deflect at 40, strafe at 8), so a change here must be matched there.
     */
    public static final int LANCE_WIND = 16, LANCE_TICKS = 22, DEFLECT_TICKS = 40, STRAFE_TICKS = 8;
    /**
     * Matches the 7.5 used both for the nova telegraph ring and as the largest radius of the
     * expanding nova shell in moves().
     */
    public static final float NOVA_R = 7.5F;

    /**
     * Written only through act(), which also zeroes actionTicks; the client notices changes in
     * tick() to restart its animation clock.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /**
     * Phase number, 1 to 5. toPhase(), slay() and reset() write it; tier() folds it into the four
     * attack tiers.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /** 0 boss · 1 flashback · 2 siege · 3 actor — see the MODE_ constants. */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /** 0 none · 1 chest · 2 lance · 3 counter · 4 four spokes · 6 aim line. */
    private static final EntityDataAccessor<Integer> BEAMS =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /**
     * Beam yaw in degrees, using the same atan2-minus-90 convention as face(), so it can be fed to
     * Vec3.directionFromRotation.
     */
    private static final EntityDataAccessor<Float> BEAM_YAW =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Beam pitch in degrees; negative atan2 of the rise over horizontal distance, so a target
     * above the chest gives a negative pitch.
     */
    private static final EntityDataAccessor<Float> BEAM_PITCH =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Strafe side for the renderer: startStrafe writes 1 or -1 from the sign of the dodge vector
     * against the body's sideways axis.
     */
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /** Fight flags for the renderer: 1 aegis · 2 core exposed · 4 venting · 8 unstable. */
    private static final EntityDataAccessor<Integer> FLAGS =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /**
     * Written only by heat(int), which skips equal values so an unchanged number does not trigger
     * a resync every tick.
     */
    private static final EntityDataAccessor<Integer> HEAT =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);
    /** Clash state for the client: {@code beat * 1000 + meter * 999}. */
    private static final EntityDataAccessor<Integer> CLASHV =
            SynchedEntityData.defineId(UltronPrimeEntity.class, EntityDataSerializers.INT);

    /**
     * Dust colours sent as server particles: EMBER for trails and impacts, MARK for telegraph
     * rings and lines, BLUE for conduit zones and the cage.
     */
    static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(1F, 0.10F, 0.06F), 1.3F);
    static final DustParticleOptions MARK = new DustParticleOptions(new Vector3f(0.95F, 0.06F, 0.04F), 1.6F);
    static final DustParticleOptions BLUE = new DustParticleOptions(new Vector3f(0.25F, 0.6F, 1.0F), 1.6F);

    /**
     * Boss bar. updateBar() keeps its viewers equal to fighters() while shown; customServerAiStep
     * sets its progress each tick and phaseStart(), taunt() and reset() rename it.
     */
    private final TintedBossEvent bar = new TintedBossEvent(
            Component.translatable("boss.melmelix.ultron_prime.machine"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20)
            .palette(UltronRegistry.PALETTE);

    /**
     * Stays null until begin() supplies one; in boss mode customServerAiStep builds a simple
     * 26-block arena around home if none was given.
     */
    UltronArena arena;
    /**
     * Incremented once at the top of each server step, before the action switch, so a state set by
     * act() sees 1 on its first handled tick.
     */
    private int actionTicks;
    /**
     * Idle ticks before choose() runs; recover() sets it from the move's recovery time scaled by
     * speedK() and tempoK.
     */
    private int cooldown = 30;
    /**
     * Ticks spent without a target; past 200 in boss mode the fight is reset.
     */
    private int lonely;

    /** Move history: the picker forbids the last move and down-weights the one before. */
    private int moves, lastMove = -1, prevMove = -1;
    /**
     * Current victim; retarget() reconsiders it every 10 ticks and whenever it stops passing
     * valid().
     */
    private LivingEntity target;
    /** Telegraph data for whatever attack is winding. */
    Vec3 aim = Vec3.ZERO, flyDir = Vec3.ZERO;
    /** Where it was placed — resets return here. */
    Vec3 home;
    /**
     * For the sweep these are the start and end yaw; for the spinning lasers beamFrom is the
     * current spoke yaw and beamTo only holds the spin sign, 1 or -1.
     */
    private float beamFrom, beamTo;
    /**
     * Ids already struck by the current multi-tick hit (shockwave, flight, nova, blade thrust);
     * cleared when such a move starts so each entity is hit at most once per move.
     */
    private final Set<Integer> hitOnce = new HashSet<>();

    /**
     * Step timer fed by footfall() with the horizontal distance walked each tick.
     */
    private final UltronStride gait = new UltronStride();
    /**
     * Last sampled position for footstep distance; NaN means unsampled, so the first tick measures
     * zero.
     */
    private double gaitX = Double.NaN, gaitZ;

    /** Set while the fight itself changes health, bypassing the blow cap and floors. */
    boolean scripted;
    /** Set while out-of-world or kill damage is applied. */
    private boolean lethal;
    /**
     * parryReady lets the next close player hit while idle or in a combo be parried; clashNext
     * makes the next suitable wind-up try a clash; chain shortens wind-ups and is cleared by
     * recover().
     */
    private boolean parryReady, clashNext, chain;
    /**
     * Countdowns, lowered by one per fight tick in customServerAiStep; taunts is set to -1 for the
     * wake roar, and chainStep counts blade chain links.
     */
    private int clashCd = 200, summonCd, bombardCd, overloadCd, cageCd, taunts, chainStep;

    /**
     * Learns the players' tactics; hurt() feeds it hits, react() and choose() read its
     * suggestions.
     */
    final UltronAdaptive adaptive = new UltronAdaptive(this);
    /**
     * More countdowns. reactRoll makes react() roll only every sixth idle tick; queued is a move
     * forced on the next choose(), -1 for none; parryTicks ends parryReady when it reaches zero.
     */
    private int strafeCd = 40, deflectCd = 80, novaCd, lanceCd, volleyCd, blinkCd,
            counterBeamCd = 200, reflectCd, reactRoll, queued = -1, parryTicks;
    /**
     * Lance direction kept between ticks so the lance can turn toward the target by at most its
     * drift rate each tick.
     */
    private float lanceYaw, lancePitch;
    /**
     * Destination of the current strafe, already clamped inside the arena.
     */
    private Vec3 strafeTo = Vec3.ZERO;
    /**
     * Source the shield turns toward; A_DEFLECT falls back to target when it is null or dead.
     */
    @Nullable private LivingEntity deflecting;
    /**
     * Runs phase transitions and per-phase rules; customServerAiStep and hurt() defer to it in
     * boss mode.
     */
    final UltronPhases phases = new UltronPhases(this);
    /**
     * players and the scale factors come from the last scale(); punishCd, divideCd and surroundCd
     * gate the group tactics in many(); targetTicks is time spent on the current target.
     */
    private int players = 1, punishCd = 200, divideCd = 260, surroundCd = 60, targetTicks;
    /** The adaptive tactic from the last reduced hit, answered shortly after. */
    private int respondTactic = -1, respondAt, wardFxAt;
    /**
     * dmgK multiplies outgoing damage outside flashback mode, where a flat 0.7 is used instead;
     * tempoK stretches or shrinks cooldowns.
     */
    private float dmgK = BASE_DAMAGE, tempoK = 1f;
    /**
     * Highest scaled max health applied so far; scale() only raises the cap, never lowers it.
     */
    private float scaledMax = MAX_HEALTH;

    /** Who has been doing the damage, slowly forgotten. */
    private final Map<UUID, Float> threat = new HashMap<>();
    /**
     * Game time of each player's latest hit; focus() drops entries older than 60 ticks and counts
     * the rest.
     */
    private final Map<UUID, Long> lastHitBy = new HashMap<>();

    /**
     * Point the actor walks or flies to; actor() clears it on arrival.
     */
    @Nullable private Vec3 actorTo;
    /**
     * Actor speed in blocks per tick, never below zero.
     */
    private double actorSpeed;
    /**
     * Actor moves in all three axes with gravity off when this is set, otherwise horizontally.
     */
    private boolean actorFly;

    /**
     * Entity carried through the lift and throw; cleared by release(), throwHeld(), phase changes
     * and resets.
     */
    private LivingEntity held;
    /**
     * Each entry is x, y, z and due game time; hazards() drops a falling bolt 12 ticks before it
     * is due.
     */
    private final List<double[]> shells = new ArrayList<>();   // x,y,z,due time
    /**
     * Each entry is x, y, z, start time, end time and conduit index; hazards() damages inside
     * during the window and switches the conduit off at the end.
     */
    private final List<double[]> zones = new ArrayList<>();    // x,y,z,fromTime,toTime,node

    /**
     * Runs clash contests; this class answers through the Clasher callbacks below.
     */
    final UltronClash clash = new UltronClash(this);
    /**
     * Non-null once enough() starts the closing sequence; from then customServerAiStep only ticks
     * it, hurt() refuses damage and slay() does nothing.
     */
    @Nullable UltronAscension ascension;

    @Nullable ServerPlayer fbPlayer;
    @Nullable Runnable fbFall;
    int fbTicks;
    int fbFloored;

    /**
     * Hover point in siege mode; retreatTo() moves it and sets the fly-over action.
     */
    private Vec3 siegeAt;
    /**
     * In siege mode a passive boss only turns to face its target and never fires.
     */
    boolean passive;
    /** Health lost recently; limits how fast health can fall. */
    private float lostLately;

    /**
     * Last percent sent by progress(); a new one is sent on change or every 100 ticks.
     */
    private int lastProgress = -1;
    /**
     * Client-side: the action last seen and the tick it appeared, so actionTime() measures from
     * the client's own view of the change.
     */
    private int clientAction = -1, clientSince;

    /**
     * Bosses give no experience, are never despawned for distance, and register their adaptive
     * brain as soon as they exist.
     */
    public UltronPrimeEntity(EntityType<? extends UltronPrimeEntity> type, Level level) {
        super(type, level);
        xpReward = 0;
        setPersistenceRequired();
        UltronAdaptive.bind(this, adaptive);
    }

    public static AttributeSupplier.Builder attributes() {
        // Knockback resistance 1 pairs with the overrides below that turn off pushing; STEP_HEIGHT
        // 1.6 lets it walk up obstacles, and SAFE_FALL_DISTANCE 256 keeps fall damage off after
        // flights and dives.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH).add(Attributes.ARMOR, 14.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.STEP_HEIGHT, 1.6D).add(Attributes.ATTACK_DAMAGE, 12.0D)
                .add(Attributes.SAFE_FALL_DISTANCE, 256.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // New bosses sit in A_WAIT at phase 1 until a target comes within 40 blocks or begin()
        // starts the intro.
        b.define(ACTION, A_WAIT);
        b.define(PHASE, 1);
        b.define(MODE, MODE_BOSS);
        b.define(BEAMS, 0);
        b.define(BEAM_YAW, 0F);
        b.define(BEAM_PITCH, 0F);
        b.define(STYLE, 0);
        b.define(FLAGS, 0);
        b.define(HEAT, 0);
        b.define(CLASHV, 0);
    }

    /**
     * No AI goals: all movement and attacks come from the action switch in customServerAiStep.
     */
    @Override protected void registerGoals() { /* the fight is driven from customServerAiStep */ }

    public int action() { return entityData.get(ACTION); }
    public int phase() { return entityData.get(PHASE); }

    /** The drawn form: five phases map onto four tiers, 4 and 5 sharing one. */
    int tier() { int ph = phase(); return ph <= 2 ? ph : ph <= 4 ? 3 : 4; }
    public int mode() { return entityData.get(MODE); }
    void mode(int m) { entityData.set(MODE, m); }
    public int beams() { return entityData.get(BEAMS); }
    public float beamYaw() { return entityData.get(BEAM_YAW); }
    public float beamPitch() { return entityData.get(BEAM_PITCH); }
    public int flags() { return entityData.get(FLAGS); }
    /**
     * Writes only on change so the synced value is not marked dirty every tick.
     */
    void flags(int f) { if (f != entityData.get(FLAGS)) entityData.set(FLAGS, f); }
    public int heat() { return entityData.get(HEAT); }
    void heat(int h) { if (h != entityData.get(HEAT)) entityData.set(HEAT, h); }
    /**
     * Decodes CLASHV: integer division gives the beat and the remainder over 999 the meter; 3499
     * gives beat 3 and meter 499/999, about 0.5.
     */
    public int clashBeatNow() { return entityData.get(CLASHV) / 1000; }
    public float clashMeterNow() { return (entityData.get(CLASHV) % 1000) / 999F; }
    /**
     * Bit tests on the flags value: 1 aegis, 2 core exposed, 4 venting, 8 unstable.
     */
    public boolean aegis() { return (flags() & 1) != 0; }
    public boolean coreExposed() { return (flags() & 2) != 0; }
    public boolean venting() { return (flags() & 4) != 0; }
    public boolean unstable() { return (flags() & 8) != 0; }
    public int strafeSide() { return entityData.get(STYLE); }

    /**
     * Sets all three beam values together; callers pass yaw and pitch in the same degree
     * convention as face().
     */
    void beam(int n, float yaw, float pitch) {
        entityData.set(BEAMS, n); entityData.set(BEAM_YAW, yaw);
        entityData.set(BEAM_PITCH, pitch);
    }

    /**
     * Client animation clock: ticks since the client saw the action change, plus the partial tick
     * for smooth frames.
     */
    public float actionTime(float partial) { return tickCount - clientSince + partial; }

    /**
     * Every state change goes through here so actionTicks restarts at zero.
     */
    void act(int a) {
        entityData.set(ACTION, a);
        actionTicks = 0;
        // Beam moves keep their beam; every other action clears it.
        if (beams() != 0 && a != A_SWEEP && a != A_LASERS && a != A_CLASH_BEAM && a != A_CLASH_STRUGGLE
                && a != A_LANCE && a != A_COUNTER_BEAM) entityData.set(BEAMS, 0);
    }

    int actionTicks() { return actionTicks; }

    @Nullable LivingEntity target() { return target; }

    void target(LivingEntity t) { target = t; }

    /**
     * Flight actions: the server turns gravity off while one is running and the client trails
     * embers under the feet.
     */
    public static boolean airborne(int a) {
        return a == A_INTRO || a == A_DASH || a == A_FLY_WIND || a == A_FLY || a == A_RISE || a == A_AIR_BOMBARD
                || a == A_DIVE_WIND || a == A_DIVE || a == A_CLASH_RUSH || a == A_SIEGE || a == A_SIEGE_AIM
                || a == A_SIEGE_MOVE || a == A_DEPART || a == A_HOVER || a == A_MENACE || a == A_STRAFE
                || a == A_BLINK || a == A_PULLED;
    }

    public static boolean blades(int a) { return a >= A_BLADE_WIND && a <= A_BLADE_C; }

    /** Visual damage level, 0 at full health up to 1 at a quarter. */
    public float damage() {
        // Ranges 0 to 1 over the top three quarters of health: at 60% health 1-0.6 is 0.4, divided
        // by 0.75 gives about 0.53; at 25% or lower it is 1. Other modes always show 0.
        return mode() == MODE_BOSS ? Mth.clamp(1F - getHealth() / getMaxHealth(), 0F, 0.75F) / 0.75F : 0F;
    }

    public Vec3 chest() {
        // Uses only body yaw, not pitch, so the chest point sits CHEST_Y above the feet and
        // CHEST_OUT ahead in the horizontal facing.
        Vec3 f = Vec3.directionFromRotation(0F, yBodyRot);
        return position().add(0, CHEST_Y, 0).add(f.scale(CHEST_OUT));
    }

    Vec3 palm() {
        // Two blocks up, one forward and half a block along the negative sideways axis, the same
        // side hand(false) uses; beam and siege bolts leave from here.
        Vec3 f = Vec3.directionFromRotation(0F, yBodyRot);
        return position().add(0, 2.0, 0).add(f.scale(1.0)).add(new Vec3(-f.z, 0, f.x).scale(-0.5));
    }

    /**
     * Unit vector along the body's horizontal facing.
     */
    Vec3 forward() { return Vec3.directionFromRotation(0F, yBodyRot); }

    @Override
    public void tick() {
        super.tick();
        // The server part of the tick runs through customServerAiStep; the rest of this method
        // only draws client particles.
        if (!level().isClientSide) return;
        int a = action();
        // Restarts the client animation clock whenever the synced action changes.
        if (a != clientAction) { clientAction = a; clientSince = tickCount; }
        boolean low = LowPerf.on();
        float dmg = damage();
        // The dead pose only smokes and skips the damage effects.
        if (a == A_DEAD) {
            if (random.nextInt(5) == 0)
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.8, getZ(), 0, 0.04, 0);
            return;
        }
        // Spark odds rise with damage: at 0.5 damage the bound is 9 minus 3.5, truncated to 5, so
        // one tick in five; at full damage it bottoms out at 1 in 2. Low-performance mode uses a
        // flat 1 in 14.
        if (dmg > 0.25F && random.nextInt(low ? 14 : Math.max(2, (int) (9F - dmg * 7F))) == 0)
            level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX() + random.nextGaussian() * 0.5,
                    getY() + 0.8 + random.nextDouble() * 1.6, getZ() + random.nextGaussian() * 0.5,
                    random.nextGaussian() * 0.12, 0.12, random.nextGaussian() * 0.12);
        if (dmg > 0.6F && random.nextInt(low ? 20 : 8) == 0)
            level().addParticle(ParticleTypes.SMOKE, getX(), getY() + 2.0, getZ(), 0, 0.03, 0);
        // Airborne actions leave a downward ember trail under the feet.
        if (airborne(a) && !low)
            level().addParticle(EMBER, getX() + random.nextGaussian() * 0.2, getY() + 0.1,
                    getZ() + random.nextGaussian() * 0.2, 0, -0.1, 0);
        if (a == A_ASCEND && !low) {
            for (int i = 0; i < 2; ++i)
                level().addParticle(EMBER, getX() + random.nextGaussian() * 0.4,
                        getY() + 1.2 + random.nextDouble() * 1.2, getZ() + random.nextGaussian() * 0.4, 0, 0.25, 0);
        }
    }

    /** Footstep sounds follow the distance actually walked. */
    private void footfall() {
        // Measures horizontal distance since the last tick, so a teleport produces one large step.
        double x = getX(), z = getZ();
        if (Double.isNaN(gaitX)) { gaitX = x; gaitZ = z; }
        double dd = Math.sqrt((x - gaitX) * (x - gaitX) + (z - gaitZ) * (z - gaitZ));
        gaitX = x; gaitZ = z;
        int a = action();
        // Footsteps only while on the ground in a walking pose; other actions move it by velocity
        // without stepping sounds.
        boolean on = onGround() && (a == A_IDLE || a == A_ACTOR || a == A_GESTURE_OPEN || a == A_GESTURE_POINT);
        if (gait.step(dd, on, getScale()))
            level().playSound(null, getX(), getY() + 0.2, getZ(), UltronRegistry.STEP_STEEL.get(),
                    SoundSource.HOSTILE, 1.2F, 0.92F + random.nextFloat() * 0.1F);
    }

    /**
     * Plays at about head height to everyone in range; null as the player means no one is
     * excluded.
     */
    void sound(SoundEvent s, float vol, float pitch) {
        level().playSound(null, getX(), getY() + 1.5, getZ(), s, SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * Players qualify while alive, not spectating, not in creative and not held by a cutscene; any
     * other living entity qualifies only with the ib_ultron_prey tag.
     */
    static boolean valid(@Nullable Entity e) {
        if (e instanceof Player p) return p.isAlive() && !p.isSpectator() && !p.isCreative()
                && !(p instanceof ServerPlayer sp && Cutscenes.isHeld(sp));
        return e instanceof LivingEntity l && l.isAlive() && l.getTags().contains("ib_ultron_prey");
    }

    /**
     * Players within the arena radius plus 14 blocks horizontally and 70 vertically, or 44 blocks
     * from the boss with no arena. Creative players are included, so targeting callers check
     * valid() as well.
     */
    List<ServerPlayer> fighters() {
        List<ServerPlayer> out = new ArrayList<>();
        Vec3 c = arena != null ? arena.centre() : position();
        double r = (arena != null ? arena.radius() : 30) + 14;
        for (Player p : level().players()) {
            if (p instanceof ServerPlayer sp && sp.isAlive() && !sp.isSpectator()
                    && Math.hypot(p.getX() - c.x, p.getZ() - c.z) < r
                    && Math.abs(p.getY() - c.y) < 70) out.add(sp);
        }
        return out;
    }

    /**
     * Nearest valid fighter within 70 blocks, or null when none qualifies.
     */
    private LivingEntity pickTarget() {
        LivingEntity best = null; double bd = 70 * 70;
        for (ServerPlayer p : fighters()) {
            double d = p.distanceToSqr(this);
            if (d < bd && valid(p)) { bd = d; best = p; }
        }
        return best;
    }

    void face(Vec3 at, float max) {
        // Minecraft yaw is the atan2 angle minus 90 degrees; approachDegrees turns at most max
        // degrees per call, so 180 snaps straight round and small values give a slow turn.
        float want = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90F;
        float yaw = Mth.approachDegrees(getYRot(), want, max);
        setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw;
    }

    void say(String key, int ticks) {
        Component who = Component.translatable("entity.melmelix.ultron_prime");
        Component line = Component.translatable("dialogue.melmelix.ultron_prime." + key);
        // Sends the line to every fighter, including ones not currently valid targets.
        for (ServerPlayer p : fighters()) Dialogue.line(p, who, line, ticks);
    }

    void shake(double r, int ticks, float k) {
        // Shakes only players inside the boss box grown by r in every direction.
        for (ServerPlayer p : level().getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(r)))
            ScreenFx.shake(p, ticks, k);
    }

    boolean strike(LivingEntity e, float dmg, double push, double lift) {
        // Never hits itself, dead entities, its own units or players that fail valid(); returns
        // false so callers count real hits only.
        if (e == this || !e.isAlive() || UltronUnitEntity.ours(e)
                || (e instanceof Player p && !valid(p))) return false;
        // Flashback fights deal a flat 70%; otherwise the group scaling factor applies.
        if (mode() == MODE_FLASHBACK) dmg *= 0.7F; else dmg *= dmgK;
        // Knockback is applied only if the hit was accepted, so invulnerable or immune targets are
        // not pushed.
        if (!e.hurt(damageSources().mobAttack(this), dmg)) return false;
        Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
        // A target standing on the boss has no usable direction, so it is pushed along the facing
        // instead.
        d = d.lengthSqr() < 1e-4 ? forward() : d.normalize();
        e.push(d.x * push, lift, d.z * push);
        // Marks the velocity for syncing so a player's client applies the push.
        e.hurtMarked = true;
        return true;
    }

    /** Strikes everything within {@code r} whose bearing from the body is within {@code cos} of forward. */
    private int arc(ServerLevel level, double r, double cos, float dmg, double push, double lift) {
        // cos is the least dot product between the facing and the flat bearing to each entity:
        // 0.45 is about 63 degrees each side, and -0.15 about 99 each side. Anything within one
        // block is hit whatever its bearing.
        Vec3 f = forward();
        int n = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(r, 1.5, r))) {
            Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
            double len = d.length();
            // Reach counts half the entity's width, so wide mobs are caught at their edge.
            if (len > r + e.getBbWidth() * 0.5) continue;
            if (len < 1 || d.scale(1 / len).dot(f) >= cos)
                if (strike(e, dmg, push, lift)) ++n;
        }
        return n;
    }

    void ring(ServerLevel level, Vec3 c, double r, DustParticleOptions dust, int n) {
        for (int i = 0; i < n; ++i) {
            // The ring rotates 0.04 radians per tick so repeated telegraphs look like they spin.
            double a = i * Math.PI * 2 / n + tickCount * 0.04;
            level.sendParticles(dust, c.x + Math.cos(a) * r, c.y + 0.15, c.z + Math.sin(a) * r,
                    1, 0, 0, 0, 0);
        }
    }

    /** A telegraph line from a to b. */
    void line(ServerLevel level, Vec3 a, Vec3 b, DustParticleOptions dust, int n) {
        // Sends n+1 points including both ends; n must be above zero or the lerp divides by zero.
        for (int i = 0; i <= n; ++i) {
            Vec3 p = a.lerp(b, (double) i / n);
            level.sendParticles(dust, p.x, p.y + 0.15, p.z, 1, 0, 0, 0, 0);
        }
    }

    void floorDust(ServerLevel level, Vec3 c, double r, int n) {
        // Block particles of the floor under each sample point on the ring.
        for (int i = 0; i < n; ++i) {
            double a = i * Math.PI * 2 / n;
            double x = c.x + Math.cos(a) * r, z = c.z + Math.sin(a) * r;
            // Samples the block half a block under the given height; air gives no particle, so the
            // dust follows the real floor edge.
            BlockState s = level.getBlockState(BlockPos.containing(x, c.y - 0.5, z));
            if (!s.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                    x, c.y + 0.1, z, 1, 0.1, 0.2, 0.1, 0.15);
        }
    }

    /** The floor it fights on — the arena's, else home's. */
    double floorY() { return arena != null ? arena.floorY() : (home != null ? home.y : getY()); }

    /** Clamps a point to inside the arena edge. */
    Vec3 inArena(Vec3 p) {
        // With no arena, points pass unchanged.
        if (arena == null) return p;
        Vec3 c = arena.centre();
        double dx = p.x - c.x, dz = p.z - c.z, d = Math.hypot(dx, dz), r = arena.radius() - 2.0;
        // Points beyond two blocks inside the edge are pulled back along their bearing from the
        // centre: with radius 26 the limit is 24, so a point 30 blocks out lands 24 out on the
        // same line.
        return d <= r ? p : new Vec3(c.x + dx / d * r, p.y, c.z + dz / d * r);
    }

    /** Fire a bolt entity from {@code from} along {@code vel}. */
    @Nullable
    UltronBolt bolt(ServerLevel level, Vec3 from, Vec3 vel, int kind, float dmg, double radius, double gravity) {
        // The entity type may fail to create; callers must allow a null result.
        UltronBolt b = UltronRegistry.BOLT.get().create(level);
        if (b != null) {
            // Bolt damage is scaled here the same way strike() scales melee damage, so callers
            // pass base values.
            b.launch(this, from, vel, kind, mode() == MODE_FLASHBACK ? dmg * 0.7F : dmg * dmgK, radius, gravity);
            level.addFreshEntity(b);
        }
        return b;
    }

    void shell(ServerLevel level, Vec3 at, int delay) {
        // Stores the due game time; hazards() spawns the falling bolt later, so shells still land
        // after the calling move has recovered.
        shells.add(new double[]{at.x, at.y, at.z, level.getGameTime() + delay});
    }

    void marks(List<Vec3> at, float r, int ticks, int kind) {
        // One packet per fighter listing every marked spot, its radius, lifetime and kind.
        var m = new UltronNetwork.Marks(at, r, ticks, kind);
        for (ServerPlayer p : fighters()) UltronNetwork.send(p, m);
    }

    /** Attack tempo shortens across the tiers. */
    float speedK() { int ph = tier(); return ph >= 4 ? 0.55F : ph == 3 ? 0.75F : ph == 2 ? 0.9F : 1F; }

    void recover(int cd) {
        // Recovery cooldown: 24 base ticks at tier 3 with tempo 1 gives 24 times 0.75, 18, plus up
        // to 7 random ticks. Also resets gravity and the blade chain.
        act(A_IDLE); cooldown = (int) (cd * speedK() * tempoK) + random.nextInt(8);
        setNoGravity(false); chain = false; chainStep = 0;
    }

    /**
     * Stops pathing only; velocity set by a move still applies.
     */
    void stopMoving() { getNavigation().stop(); }

    // ── mind ─────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        // The only increment of actionTicks; every action case reads it after this step.
        actionTicks++;
        footfall();

        // The first server tick fixes home at the spawn point unless begin() has already set it.
        if (home == null) home = position();

        // The recent-loss budget drains over about one second: with 1400 max health the budget is
        // 73.5 and it drops by 3.675 per tick.
        if (lostLately > 0F) lostLately = Math.max(0F, lostLately - getMaxHealth() * BLOW_CAP * 1.5F / 20F);

        int mode = mode();
        // Siege and actor modes skip fight logic, cooldowns, hazards and the boss bar update.
        if (mode == MODE_SIEGE) { siege(level); return; }
        if (mode == MODE_ACTOR) { actor(level); return; }
        if (arena == null && mode == MODE_BOSS) arena = UltronArena.simple(home, 26, home.y);

        int a = action();
        boolean fighting = a != A_WAIT;
        // BossFights.keep is renewed every tick of a boss fight, with the bounds padded 8 blocks
        // beyond the arena and the floor-to-ceiling range.
        if (fighting && mode == MODE_BOSS) {
            BossFights.keep(FIGHT, level, arena.centre(), arena.radius() + 8)
                    .height(arena.floorY() - 6, arena.ceilingY() + 8)
                    .boss(this).selfScaled();
        }
        // The bar shows only health above the mode's lowest point: in boss mode 25%, so 62.5%
        // health fills half the bar; in flashback the bottom is 60%.
        float least = mode == MODE_FLASHBACK ? 0.6F : 0.25F;
        bar.setProgress(Mth.clamp((getHealth() / getMaxHealth() - least) / (1F - least), 0F, 1F));
        if (mode == MODE_FLASHBACK && tickCount == 1)
            bar.setName(Component.translatable("entity.melmelix.ultron_prime"));
        // The bar is hidden during the intro, flashback scripts, ascension and siege, and in
        // flashback mode only shown while UltronBoss reports the flashback live.
        updateBar(fighting && a != A_INTRO && a != A_FB_RESTRAIN && a != A_FB_COUNTER
                && mode != MODE_SIEGE && ascension == null
                && (mode == MODE_BOSS || UltronBoss.flashbackLive(this)));
        // Shells and conduit zones keep ticking even while a transition, clash or ascension holds
        // the boss still.
        hazards(level);
        if (mode == MODE_BOSS && fighting && ascension == null) {
            // Group scaling is recomputed every 40 ticks; phases.always runs every tick of the
            // fight.
            if (tickCount % 40 == 0) scale();
            phases.always(level);
        }

        // Once the ascension starts it replaces the whole action switch.
        if (ascension != null) {
            stopMoving();
            ascension.tick(level);
            return;
        }
        // In flashback mode UltronBoss may take the tick; when it does, nothing below runs.
        if (mode == MODE_FLASHBACK && UltronBoss.flashbackTick(this, level)) return;
        // During a phase transition the boss only keeps a target and lets phases drive it; gravity
        // follows whether the transition holds it in the air.
        if (phases.transitioning() && mode == MODE_BOSS) {
            stopMoving();
            if (target == null || !valid(target)) target = pickTarget();
            phases.transition(level);
            setNoGravity(phases.holdsAir());
            return;
        }
        if (clash.active()) {
            // A freezing clash takes over the tick; a non-freezing one only ticks its cage and the
            // fight carries on.
            if (clash.freezes()) { stopMoving(); clash.tick(level); return; }
            clash.cageTick(level);
        }
        // Progress is also resent on its own timer so late joiners receive it.
        if (tickCount % 20 == 0 && mode == MODE_BOSS) progress();

        // The countdowns only run when no earlier branch returned, so transitions, freezing
        // clashes and the ascension pause them.
        clashCd = Math.max(0, clashCd - 1); summonCd = Math.max(0, summonCd - 1);
        bombardCd = Math.max(0, bombardCd - 1); overloadCd = Math.max(0, overloadCd - 1);
        cageCd = Math.max(0, cageCd - 1); strafeCd = Math.max(0, strafeCd - 1);
        deflectCd = Math.max(0, deflectCd - 1); novaCd = Math.max(0, novaCd - 1);
        lanceCd = Math.max(0, lanceCd - 1); volleyCd = Math.max(0, volleyCd - 1);
        blinkCd = Math.max(0, blinkCd - 1); counterBeamCd = Math.max(0, counterBeamCd - 1);
        reflectCd = Math.max(0, reflectCd - 1);
        // Parry readiness lapses when its timer reaches zero; a zero timer leaves it as it is.
        if (parryTicks > 0 && --parryTicks == 0) parryReady = false;

        // Gravity is off for airborne actions and while phases holds it aloft; recover() and
        // crashes turn it back on.
        setNoGravity(airborne(a) || phases.holdsAir());

        punishCd = Math.max(0, punishCd - 1); divideCd = Math.max(0, divideCd - 1);
        surroundCd = Math.max(0, surroundCd - 1);

        switch (a) {
            case A_INTRO -> intro(level);
            case A_TAUNT -> taunt(level);
            // Stagger lasts 44 ticks and stun 50 before recovering with a short 12-tick cooldown.
            case A_STAGGER, A_STUN -> {
                stopMoving();
                if (actionTicks == 1) sound(ChronoRegistry.HURT.get(), 2.2F, 0.6F);
                if (actionTicks >= (a == A_STUN ? 50 : 44)) recover(12);
            }
            case A_LAND -> {
                stopMoving();
                if (actionTicks >= 18) recover(20);
            }
            case A_CLASH_WIN -> {
                stopMoving();
                if (actionTicks >= 16) recover(20);
            }
            default -> {
                targetTicks++;
                // Retargets every 10 ticks, and immediately when the target is missing or no
                // longer valid.
                if (tickCount % 10 == 0 || target == null || !valid(target)) retarget();
                if (target == null) {
                    // A waiting boss stays waiting with no target; only an active fight counts
                    // lonely ticks toward a reset.
                    if (a == A_WAIT) return;
                    if (++lonely > 200 && mode == MODE_BOSS) { reset(level); }
                    stopMoving(); if (a != A_IDLE && !airborne(a)) act(A_IDLE);
                    return;
                }
                lonely = 0;
                if (a == A_WAIT) {
                    // 1600 is 40 blocks squared: a target that close wakes the boss with a roar
                    // and starts the music.
                    if (distanceToSqr(target) < 1600) {
                        act(A_TAUNT);
                        // -1 tells taunt() this is the wake roar, which has no dialogue lines.
                        taunts = -1;
                        sound(ChronoRegistry.ROAR.get(), 3.0F, 0.9F);
                        musicAll(1);
                    }
                    return;
                }
                watch(level);
                // In boss mode phases.tick may start its own move and consume the tick before the
                // normal move logic.
                if (mode == MODE_BOSS && phases.tick(level, action())) return;
                moves(level, action());
            }
        }
    }

    @Override
    public Mob clashMob() { return this; }

    @Override
    public Vec3 clashChest() { return chest(); }

    /**
     * Clash pressure is simply the phase number, 1 to 5.
     */
    @Override
    public float clashPressure() { return phase(); }

    @Override
    public List<ServerPlayer> clashFighters() { return fighters(); }

    /**
     * Holds whatever entity is already carried; the player argument is not used to choose it.
     */
    @Override
    public void clashHold(ServerPlayer p) { if (held != null) hold(held); }

    @Override
    public void clashRelease() { release(); }

    @Override
    public void clashBeam(boolean on, float yaw, float pitch) { beam(on ? 1 : 0, yaw, pitch); }

    @Override
    public void clashBeat(int kind, int beat, float meter) {
        // Packs beat and meter into one int: beat 3 with meter 0.5 gives 3000 plus 499, 3499. The
        // beat is clamped to 0 to 9 and the meter to 0 to 999 so the parts cannot overlap.
        entityData.set(CLASHV, Mth.clamp(beat, 0, 9) * 1000 + Mth.clamp((int) (meter * 999F), 0, 999));
        // Clash kind picks the pose: kind 1 rushes on beat 1 and otherwise holds the clash pose;
        // unknown kinds give -1 and leave the pose unchanged.
        int pose = switch (kind) {
            case 1 -> beat == 1 ? A_CLASH_RUSH : A_CLASH;
            case 2 -> A_CLASH_BEAM;
            case 3, 4 -> A_CLASH_RUSH;
            case 8 -> A_CLASH_STRUGGLE;
            default -> -1;
        };
        int want = pose;
        // Beats 5 and 6 never change the pose.
        if (beat == 5 || beat == 6) want = -1;
        if (want >= 0 && action() != want) act(want);
    }

    @Override
    public void clashResult(@Nullable ServerPlayer p, int was, int result) {
        // Kind 7 results are ignored here.
        if (was == 7) return;
        // Kind 6 ends a grab contest: result 1 frees the player and staggers the boss with the
        // player shoved away; any other result goes straight to the throw.
        if (was == 6) {
            if (result == 1) {
                release();
                sound(UltronRegistry.CLASH_WIN.get(), 2.0F, 1.2F);
                act(A_STAGGER);
                if (p != null) {
                    Vec3 d = p.position().subtract(position()).multiply(1, 0, 1).normalize();
                    p.setDeltaMovement(d.x * 0.9, 0.4, d.z * 0.9);
                    p.hurtMarked = true;
                }
            } else {
                act(A_THROW);
                sound(UltronRegistry.CLASH_FAIL.get(), 2.0F, 1.0F);
            }
            return;
        }
        // No player: the clash ended without a contestant, so any clash or lift pose falls back to
        // idle.
        if (p == null) {
            int a = action();
            if (a == A_CLASH || a == A_CLASH_RUSH || a == A_CLASH_BEAM || a == A_LIFT || a == A_CLASH_STRUGGLE)
                act(A_IDLE);
            return;
        }
        Vec3 d = p.position().subtract(position()).multiply(1, 0, 1);
        // A player on top of the boss would give a zero vector, so the facing is used instead.
        d = d.lengthSqr() < 1e-3 ? forward() : d.normalize();
        if (result == 1) {
            sound(UltronRegistry.CLASH_WIN.get(), 2.8F, 1.0F);
            sound(ChronoRegistry.CLANG.get(), 2.4F, 0.8F);
            if (level() instanceof ServerLevel level)
                level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 1.6, getZ(), 3, 0.4, 0.4, 0.4, 0);
            for (ServerPlayer q : fighters()) ScreenFx.shake(q, 16, 0.7F);
            scripted = true;
            // The winning player's damage is applied straight to health but kept at least one
            // point above the phase floor, so a clash never ends a phase: at 1400 max in phase 1
            // the floor is 1176, and kind 5 takes 2.5%, 35 points.
            float floor = getMaxHealth() * FLOORS[Mth.clamp(phase() - 1, 0, FLOORS.length - 1)];
            setHealth(Math.max(floor + 1F,
                    getHealth() - getMaxHealth() * (was == 5 ? 0.025F : was == 8 ? 0.045F : 0.035F)));
            scripted = false;
            setNoGravity(false);
            // Knocked back 4 blocks after a kind 1 clash and 2 after others, clamped inside the
            // arena.
            Vec3 back = inArena(position().subtract(d.scale(was == 1 ? 4.0 : 2.0)));
            setPos(back.x, getY(), back.z);
            setDeltaMovement(-d.x * 0.8, 0.2, -d.z * 0.8);
            act(was == 3 ? A_STUN : A_STAGGER);
            say("clash_lost", 40);
        } else if (result == 2) {
            sound(UltronRegistry.BLADE_SWING.get(), 1.6F, 1.0F);
            setNoGravity(false);
            act(A_CLASH_WIN);
        } else {
            sound(UltronRegistry.CLASH_FAIL.get(), 2.8F, 1.0F);
            float dmg = was != 2 && was != 8 ? was == 1 ? 13F : 12F : 14F;
            UltronClash.punish(p, this, dmg * (mode() == MODE_FLASHBACK ? 0.7F : dmgK), d);
            setNoGravity(false);
            act(A_CLASH_WIN);
            say("clash_won", 40);
        }
    }

    /** Units that pin the other fighters while a clash runs; boss mode only. */
    @Nullable
    UltronClash.PinProvider clashPins() {
        // Flashback and other modes run clashes without pinning units.
        if (mode() != MODE_BOSS) return null;
        return new UltronClash.Pins((level, pinned, near) -> {
            // Each pin unit faces the fighter it pins, using the same yaw convention as face().
            float yaw = (float) (Mth.atan2(pinned.getZ() - near.z, pinned.getX() - near.x) * Mth.RAD_TO_DEG) - 90F;
            // Flying or airborne fighters get a drone, grounded ones a bot.
            boolean flyer = UltronClash.category(pinned) == 3 || !pinned.onGround();
            // The entity id's low three bits vary the search so several pins spread out.
            Vec3 at = SafeSpawn.find(level, new Vec3(near.x, pinned.getY(), near.z), 1.5, pinned.getId() & 7, flyer);
            UltronUnitEntity u = flyer ? UltronForces.drone(level, at, yaw, UNITS)
                    : UltronForces.bot(level, at, yaw, UNITS);
            if (u != null) {
                enlist(level, u);
                u.pin(pinned);
            }
            return u;
        }, UltronClash.Pins::dissolve);
    }

    /** Scales damage, tempo, defence and health to the number of fighters. */
    private void scale() {
        // Player count, damage, tempo, armour and toughness are reset every time; only max health
        // is one-way.
        int n = UltronScaling.count(fighters());
        this.players = n; dmgK = BASE_DAMAGE * UltronScaling.damage(n); tempoK = UltronScaling.tempo(n);
        UltronScaling.defend(this, UltronScaling.armor(n), UltronScaling.toughness(n));
        float want = MAX_HEALTH * UltronScaling.health(n);
        // The half-point margin stops float noise from rewriting max health each pass.
        if (want > scaledMax + 0.5F) {
            // Health only grows: keep the current fraction at the new cap.
            float frac = getHealth() / getMaxHealth();
            // Keeps the same health fraction at the new cap: half of 1400 becomes half of 2100,
            // 1050. scripted lets the raise pass the loss checks in setHealth.
            scaledMax = want;
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(want);
            scripted = true; setHealth(want * frac); scripted = false;
        }
    }

    int players() { return players; }
    float dmgK() { return dmgK; }
    float tempo() { return tempoK; }

    /** Picks the target by decaying threat plus closeness. */
    private void retarget() {
        // Runs every 10 ticks or more often, so threat decays by 3% per call and entries under 0.3
        // are forgotten.
        List<ServerPlayer> fs = fighters();
        threat.replaceAll((k, v) -> v * 0.97F);
        threat.values().removeIf(v -> v < 0.3F);
        LivingEntity best = null; double bs = -1;
        for (ServerPlayer p : fs) {
            if (!valid(p)) continue;
            double d = p.distanceTo(this);
            if (d > 70) continue;
            // Score is threat plus closeness: 24/(2+d) gives 6 at 2 blocks and 1 at 22, so damage
            // dealt soon outweighs distance.
            double sc = threat.getOrDefault(p.getUUID(), 0F) + (24 / (2.0 + d));
            if (best == null || sc > bs) { bs = sc; best = p; }
        }
        // A missing or invalid target is replaced by the best scorer at once, which may be null.
        if (target == null || !valid(target)) { target = best; targetTicks = 0; return; }
        int live = 0; for (ServerPlayer p : fs) if (valid(p)) ++live;
        float mine = threat.getOrDefault(target.getUUID(), 0F);
        // With several fighters it sometimes switches to someone else after holding one target a while.
        boolean bored = live >= 2 && targetTicks > (int) (220 * tempoK) && random.nextInt(4) == 0;
        // Switching needs a rival scoring over 1.6 times the current target and above 10, or
        // boredom after about 220 ticks scaled by tempo, with at least two live fighters and a 1
        // in 4 roll.
        if (best != null && best != target
                && (bs > 1.6 * (mine + 24 / (2.0 + target.distanceTo(this))) && bs > 10 || bored)) {
            // A bored switch picks a random other fighter rather than the best one.
            if (bored && best == target) return;
            target = bored ? other(fs, target) : best; targetTicks = 0;
        }
    }

    /** A different nearby fighter, or the current one if there is none. */
    @Nullable
    private LivingEntity other(List<ServerPlayer> fs, LivingEntity not) {
        List<ServerPlayer> c = new ArrayList<>();
        // Only valid players within 48 blocks other than the current one are candidates.
        for (ServerPlayer p : fs) if (valid(p) && p != not && p.distanceTo(this) < 48) c.add(p);
        return c.isEmpty() ? not : c.get(random.nextInt(c.size()));
    }

    @Nullable LivingEntity topThreat() {
        // Players with zero threat are never chosen, so this is null until someone has damaged it.
        LivingEntity best = null; float bv = 0;
        for (ServerPlayer p : fighters()) {
            float v = threat.getOrDefault(p.getUUID(), 0F);
            if (valid(p) && v > bv) { bv = v; best = p; }
        }
        return best;
    }

    /** How many different players hit it in the last three seconds. */
    private int focus() {
        long now = level().getGameTime();
        // 60 ticks is three seconds; older entries are removed for good.
        lastHitBy.values().removeIf(t -> now - t > 60);
        return lastHitBy.size();
    }

    /** Group tactics against two or more fighters; true if one was started. */
    private boolean many(ServerLevel level, double d) {
        List<ServerPlayer> fs = new ArrayList<>();
        for (ServerPlayer p : fighters()) if (valid(p)) fs.add(p);
        // Only boss mode with two or more valid fighters uses group tactics.
        if (fs.size() < 2 || mode() != MODE_BOSS) return false;
        List<ServerPlayer> close = new ArrayList<>();
        for (ServerPlayer p : fs) if (p.distanceTo(this) < 5.5) close.add(p);
        // Two fighters within 5.5 blocks with the surround cooldown ready trigger a pincer check.
        if (close.size() >= 2 && surroundCd <= 0) {
            surroundCd = (int) (200 * tempoK);
            Vec3 a = close.get(0).position().subtract(position()).multiply(1, 0, 1);
            Vec3 b = close.get(1).position().subtract(position()).multiply(1, 0, 1);
            // A dot product below -0.35 means the first two close fighters are more than about 110
            // degrees apart around the boss.
            boolean pincer = a.lengthSqr() > 1e-3 && b.lengthSqr() > 1e-3
                    && a.normalize().dot(b.normalize()) < -0.35;
            // A pincer against exactly two close fighters, or when the nova is cooling, strafes
            // sideways off the first one's line.
            if (pincer && strafeCd <= 0 && (close.size() == 2 || novaCd > 0)) {
                say("pincer", 30); startStrafe(new Vec3(-a.z, 0, a.x).normalize()); return true;
            }
            if (novaCd <= 0) { novaCd = (int) (180 * tempoK); say("surrounded", 30); pick(A_NOVA_WIND); return true; }
        }
        // Two or more players hitting in the last three seconds make the boss turn on the top
        // damage dealer, blinking to a distant one or chaining a backhand.
        if (focus() >= 2 && punishCd <= 0) {
            LivingEntity worst = topThreat();
            if (worst != null) {
                punishCd = (int) (320 * tempoK);
                target = worst; targetTicks = 0;
                say("retribution", 40); marks(List.of(worst.position()), 1.6F, 20, 0);
                if (worst.distanceTo(this) > 6 && blinkCd <= 0) startBlink(); else { chain = true; pick(A_BACKHAND_WIND); }
                return true;
            }
        }
        // Two fighters standing within 7 blocks of each other, with the boss under 18 blocks away,
        // set up the divide cut between them.
        if (divideCd <= 0 && d < 18) {
            for (int i = 0; i < fs.size(); ++i) for (int j = i + 1; j < fs.size(); ++j)
                if (fs.get(i).distanceTo(fs.get(j)) < 7) {
                    divideCd = (int) (420 * tempoK); divideA = fs.get(i).position();
                    divideB = fs.get(j).position(); pick(A_DIVIDE); return true;
                }
        }
        return false;
    }

    /**
     * Positions of the two players the divide cut separates, saved when the move is picked.
     */
    private Vec3 divideA = Vec3.ZERO, divideB = Vec3.ZERO;

    void hazardHit(LivingEntity p, float dmg, @Nullable Vec3 from) {
        // Knockback is applied only when the damage is accepted and a source point is given.
        if (!p.hurt(damageSources().indirectMagic(this, this), dmg)) return;
        if (from == null) return;
        Vec3 d = p.position().subtract(from).multiply(1, 0, 1);
        if (d.lengthSqr() > 1e-4) { d = d.normalize(); p.push(d.x * 0.6, 0.35, d.z * 0.6); p.hurtMarked = true; }
    }

    void marksAt(List<Vec3> at, float r, int ticks, int kind) { marks(at, r, ticks, kind); }

    void aimAt(Vec3 at) { aim = at; }

    void queue(int move) { queued = move; }

    /** Holds the boss in the air, cancelling vertical motion. */
    void heldUp() {
        // Keeps horizontal speed and cancels only the vertical part.
        setNoGravity(true);
        var v = getDeltaMovement();
        setDeltaMovement(v.x, 0, v.z);
    }

    void summonWave(ServerLevel level) { summon(level, 2); }

    /**
     * Called when a phase begins: renames the bar, resends progress and drops any pending shells,
     * clash or carried entity.
     */
    void phaseStart() {
        int ph = phase();
        sound(UltronRegistry.PHASE.get(), 3F, 1F);
        // Bar names are indexed by phase minus one, clamped to the array.
        bar.setName(Component.translatable("boss.melmelix.ultron_prime."
                + BAR[Mth.clamp(ph - 1, 0, BAR.length - 1)]));
        progress();
        shells.clear();
        clash.cancel(); held = null;
    }

    /** Answers the tactic of a recently reduced hit, within 12 ticks of it. */
    boolean respond(ServerLevel level) {
        // Only answers within 12 ticks of the reduced hit; a stale or absent tactic is cleared and
        // nothing happens.
        if (respondTactic < 0 || tickCount - respondAt > 12) { respondTactic = -1; return false; }
        int t = respondTactic; respondTactic = -1;
        LivingEntity by = target;
        UUID id = adaptive.lastAttacker();
        // Prefers the player adaptive last saw attacking, if still valid, over the current target.
        if (id != null && level.getPlayerByUUID(id) instanceof Player p && valid(p)) by = p;
        // Tactic numbers come from the adaptive brain. Several cases only arm a parry and return
        // false, so the idle logic continues that tick.
        switch (t) {
            case 0, 1 -> {
                if (deflectCd <= 0) { startDeflect(by); return true; }
                if (strafeCd <= 0) { startStrafe(adaptive.dodge()); return true; }
            }
            case 3, 5 -> {
                if (strafeCd <= 0) { startStrafe(adaptive.dodge()); return true; }
            }
            case 2 -> { parryReady = true; parryTicks = Math.max(parryTicks, 60); }
            case 6 -> {
                parryReady = true; parryTicks = Math.max(parryTicks, 40);
                if (strafeCd <= 0) { startStrafe(adaptive.dodge()); return true; }
            }
            default -> { }
        }
        return false;
    }

    private void watch(ServerLevel level) {
        // The adaptive brain ticks with the current target; a newly learned tactic is announced
        // once.
        adaptive.tick(level, target);
        int fresh = adaptive.takeFresh();
        if (fresh >= 0) announce(fresh, adaptive.level(fresh));
    }

    private void moves(ServerLevel level, int a) {
        // Distance and tier are read once; every case below uses these values.
        double d = distanceTo(target);
        int ph = tier();
        switch (a) {
            case A_IDLE -> {
                // Idle first tries a dodge or deflect, and only then walks and counts down toward
                // choose().
                if (react(level)) return;
                face(target.position(), 9F);
                getLookControl().setLookAt(target, 30, 30);
                // Walks to within 3.2 blocks, faster at higher tiers, then stands.
                if (d > 3.2) getNavigation().moveTo(target, ph >= 4 ? 1.5 : ph >= 3 ? 1.35 : 1.15);
                else stopMoving();
                if (--cooldown <= 0) choose(level, d);
            }
            // COMBO: two quick cuts, then a heavy third.
            case A_COMBO -> {
                // Lunges forward on ticks 3, 12 and 26; light cuts land on 5 and 14, the heavy
                // third on 28, and the move ends on 34.
                stopMoving();
                face(target.position(), 12F);
                int st = actionTicks;
                if (st == 3 || st == 12 || st == 26) {
                    Vec3 f = forward();
                    setDeltaMovement(f.x * 0.55, getDeltaMovement().y, f.z * 0.55);
                    sound(UltronRegistry.BOT_MELEE.get(), 1.4F, 0.7F);
                }
                if (st == 5 || st == 14) {
                    arc(level, 3.0, 0.45, 7, 0.5, 0.15);
                    Vec3 c = position().add(forward().scale(1.8)).add(0, 1.4, 0);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 1, 0, 0, 0, 0);
                }
                if (st == 28) {
                    arc(level, 3.4, 0.3, 11, 1.2, 0.5);
                    sound(ChronoRegistry.SLAM.get(), 1.8F, 1.2F);
                    floorDust(level, position().add(forward().scale(1.6)), 1.4, 10);
                    shake(12, 8, 0.4F);
                }
                if (st >= 34) {
                    // At tier 4 the combo can chain straight into a blade or backhand wind-up half
                    // the time when the target is close.
                    if (ph >= 4 && random.nextInt(2) == 0 && d < 7)
                    { chain = true; act(random.nextBoolean() ? A_BLADE_WIND : A_BACKHAND_WIND); }
                    else recover(24);
                }
            }
            case A_BACKHAND_WIND -> {
                stopMoving(); face(target.position(), 8F);
                if (actionTicks == 1) sound(ChronoRegistry.CHARGE.get(), 1.5F, 0.7F);
                // A chained backhand winds up in 8 ticks instead of 14.
                if (actionTicks >= (chain ? 8 : 14)) {
                    // A pending clash starts only within 5 blocks; a started clash consumes
                    // clashNext and skips the backhand.
                    if (clashNext && d < 5 && clash.begin(level, target, 0, clashPins()))
                        { clashNext = false; return; }
                    act(A_BACKHAND);
                }
            }
            case A_BACKHAND -> {
                stopMoving();
                if (actionTicks == 4) {
                    sound(UltronRegistry.BOT_MELEE.get(), 1.8F, 0.55F);
                    // A wide swing: cos -0.15 covers about 99 degrees either side of the facing,
                    // 4.4 blocks out.
                    arc(level, 4.4, -0.15, 12, 2.2, 0.45);
                    Vec3 c = position().add(forward().scale(2.2)).add(0, 1.5, 0);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 3, 0.8, 0.1, 0.8, 0);
                }
                if (actionTicks >= 14) recover(22);
            }
            case A_BURST_WIND -> {
                stopMoving();
                if (actionTicks == 1) sound(ChronoRegistry.BLAST_UP.get(), 1.8F, 1.3F);
                // Telegraph ring at the burst radius every other tick during the 16-tick wind-up.
                if (actionTicks % 2 == 0) ring(level, position(), 5.6, MARK, 26);
                if (actionTicks >= 16) act(A_BURST);
            }
            case A_BURST -> {
                stopMoving();
                if (actionTicks == 3) {
                    sound(UltronRegistry.BURST.get(), 2.6F, 1F);
                    // Rings at 1.5, 2.8, 4.1 and 5.4 blocks with six particles per block of
                    // radius.
                    for (double r = 1.5; r <= 5.6; r += 1.3) ring(level, position().add(0, 0.9, 0), r, EMBER, (int) (r * 6));
                    shake(18, 10, 0.5F);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(5.6, 2.5, 5.6)))
                        if (e.distanceTo(this) <= 5.9) strike(e, 9F, 1.7, 0.5);
                }
                if (actionTicks >= 14) recover(26);
            }
            case A_BEAM_WIND -> {
                stopMoving();
                if (actionTicks == 1) sound(ChronoRegistry.BLAST_UP.get(), 1.6F, 1.5F);
                // The aim is tracked for the first 10 ticks, then frozen for the last five so the
                // shot can be dodged.
                if (actionTicks <= 10) {
                    face(target.position(), 12F);
                    aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
                }
                if (actionTicks % 2 == 0) { Vec3 p = palm(); level.sendParticles(EMBER, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0); }
                if (actionTicks >= 15) act(A_BEAM);
            }
            case A_BEAM -> {
                stopMoving();
                // From tier 2 it fires three shots, the later two leading the target.
                int shots = ph >= 2 ? 3 : 1;
                // One shot at tick 1; from tier 2 two more at 7 and 13 that re-aim and lead the
                // target's horizontal velocity by five ticks.
                if (actionTicks == 1 || (shots > 1 && (actionTicks == 7 || actionTicks == 13))) {
                    if (actionTicks > 1) { face(target.position(), 30F);
                        aim = target.position().add(0, target.getBbHeight() * 0.5, 0).add(target.getDeltaMovement().multiply(5, 0, 5)); }
                    Vec3 from = palm();
                    bolt(level, from, aim.subtract(from).normalize().scale(1.5), 3, 8, 1.6, 0);
                    sound(ChronoRegistry.BLAST.get(), 1.8F, 1.4F);
                }
                // Recovers faster when tier 2 or higher and units are alive.
                if (actionTicks >= 20) recover(ph >= 2 && units(level) > 0 ? 16 : 26);
            }
            case A_SLAM_WIND -> {
                stopMoving(); face(target.position(), 4F);
                if (actionTicks == 1) sound(ChronoRegistry.CHARGE.get(), 1.5F, 0.6F);
                if (actionTicks % 2 == 0) ring(level, position(), 5.5, MARK, 24);
                // The slam clears hitOnce as it starts so the shockwave can hit everyone fresh.
                if (actionTicks >= 20) { act(A_SLAM); hitOnce.clear(); }
            }
            case A_SLAM, A_IMPACT -> {
                stopMoving();
                // The dive impact uses a 7-block burst, the plain slam 5.5.
                double r0 = a == A_IMPACT ? 7 : 5.5;
                if (actionTicks == 3) {
                    sound(ChronoRegistry.SLAM.get(), 3F, a == A_IMPACT ? 0.6F : 0.8F);
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 0.3, getZ(), 1, 0, 0, 0, 0);
                    // Dust rings every 1.5 blocks out to the burst radius.
                    for (double r = 1.5; r <= r0; r += 1.5) floorDust(level, position(), r, (int) (r * 5));
                    shake(26, 16, a == A_IMPACT ? 0.9F : 0.6F);
                    // The first burst only hits entities below 2.5 blocks above the boss's feet.
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(r0, 2, r0)))
                        if (e.distanceTo(this) <= r0 + 0.5 && e.getY() < getY() + 2.5)
                            strike(e, a == A_IMPACT ? 15F : 13F, 1.6, 0.7);
                }
                // An expanding shockwave ring that hits grounded entities once each.
                if ((ph >= 3 || a == A_IMPACT) && actionTicks > 3 && actionTicks <= 27) {
                    // The shockwave grows 0.42 blocks per tick: a slam starts at 5.5 and reaches
                    // 5.5 plus 24 times 0.42, about 15.6 blocks, at tick 27.
                    double r = r0 + (actionTicks - 3) * 0.42;
                    floorDust(level, position(), r, (int) (r * 3));
                    if (actionTicks % 2 == 0) ring(level, position(), r, EMBER, (int) (r * 3));
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(r + 1, 2, r + 1))) {
                        double ed = Math.hypot(e.getX() - getX(), e.getZ() - getZ());
                        // Only grounded entities within 0.9 of the wave front are hit, once each,
                        // so jumping over the ring avoids it.
                        if (Math.abs(ed - r) < 0.9 && e.onGround() && e.getY() < getY() + 1.2 && hitOnce.add(e.getId()))
                            strike(e, 8F, 0.5, 0.85);
                    }
                }
                // Without the shockwave the slam ends at tick 14; with it the move lasts 30 ticks.
                if (actionTicks >= (ph < 3 && a != A_IMPACT ? 14 : 30)) recover(a == A_IMPACT ? 34 : 24);
            }
            case A_DASH -> {
                Vec3 v = aim.subtract(position());
                if (actionTicks == 1) sound(UltronRegistry.FLIGHT.get(), 1.4F, 1.4F);
                // The dash stops near the aim point, after 12 ticks, or on hitting a wall after
                // its first two ticks.
                if (v.lengthSqr() < 2 || actionTicks >= 12 || (horizontalCollision && actionTicks > 2)) {
                    setDeltaMovement(getDeltaMovement().scale(0.2));
                    // A queued follow-up starts on the next idle tick; otherwise after 3.
                    act(A_IDLE); setNoGravity(false); cooldown = queued >= 0 ? 1 : 3;
                    face(target.position(), 180F);
                } else {
                    Vec3 n = v.normalize();
                    // Vertical speed follows 30% of the height gap, clamped to 0.4 either way.
                    setDeltaMovement(n.x * 1.25, Mth.clamp(v.y * 0.3, -0.4, 0.4), n.z * 1.25);
                    face(target.position(), 30F);
                }
            }
            case A_SUMMON -> {
                stopMoving(); face(target.position(), 6F);
                if (actionTicks == 4) {
                    sound(UltronRegistry.ALARM.get(), 2F, 1.1F);
                    say(ph >= 4 ? "summon2" : "summon", 50);
                }
                // Units arrive on tick 14, ten ticks after the alarm and dialogue.
                if (actionTicks == 14) summon(level, ph);
                if (actionTicks >= 30) recover(18);
            }
            case A_BOMBARD_CALL -> {
                stopMoving(); face(target.position(), 6F);
                // Shell positions are fixed on tick 6 and marked for the 44 ticks before the first
                // lands.
                if (actionTicks == 6) {
                    // One shell on every fighter plus a scatter around the target.
                    List<Vec3> at = new ArrayList<>();
                    for (ServerPlayer p : fighters()) if (valid(p))
                        at.add(inArena(new Vec3(p.getX(), floorY(), p.getZ())));
                    Vec3 t = new Vec3(target.getX(), floorY(), target.getZ());
                    // Three extra shells scatter 3.5 to 8 blocks around the target, five from tier
                    // 3.
                    int extra = ph >= 3 ? 5 : 3;
                    for (int i = 0; i < extra; ++i) {
                        double ang = random.nextDouble() * Math.PI * 2;
                        double r = 3.5 + random.nextDouble() * 4.5;
                        at.add(inArena(t.add(Math.cos(ang) * r, 0, Math.sin(ang) * r)));
                    }
                    marks(at, 3F, 44, 0);
                    // Each shell lands three ticks after the previous one, so the fighters' own
                    // spots land first.
                    for (int i = 0; i < at.size(); ++i) shell(level, at.get(i), 44 + i * 3);
                    sound(UltronRegistry.BOMBARD_MARK.get(), 2F, 1F);
                }
                // The boss recovers at tick 24 while the shells are still falling.
                if (actionTicks >= 24) recover(14);
            }
            case A_GRAB_WIND -> {
                stopMoving(); face(target.position(), 8F);
                if (actionTicks == 1) sound(ChronoRegistry.CHARGE.get(), 1.4F, 1.1F);
                if (actionTicks % 2 == 0) line(level, position(), position().add(forward().scale(6)), MARK, 8);
                // The charge direction is fixed as the wind-up ends.
                if (actionTicks >= 14) { act(A_GRAB); flyDir = forward(); }
            }
            case A_GRAB -> {
                // Charges along the fixed direction, keeping vertical motion.
                setDeltaMovement(flyDir.x * 0.9, getDeltaMovement().y, flyDir.z * 0.9);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(0.9, 0.3, 0.9))) {
                    // Only the current target can be grabbed; touching anyone else does nothing.
                    if (e == target && valid(e)) {
                        held = e; act(A_LIFT);
                        sound(ChronoRegistry.CLANG.get(), 1.6F, 1.3F);
                        setDeltaMovement(Vec3.ZERO);
                        // From tier 4, and always in flashback, a grab starts clash kind 3.
                        if (ph >= 4 || mode() == MODE_FLASHBACK) clash.begin(level, e, 3, clashPins());
                        return;
                    }
                }
                // An empty grab ends after 8 ticks with a long 34-tick recovery.
                if (actionTicks >= 8) recover(34);
            }
            case A_LIFT -> {
                stopMoving();
                // If the carried entity is gone or dead the lift ends early.
                if (held == null || !held.isAlive()) { held = null; recover(16); return; }
                hold(held);
                if (actionTicks >= 16) act(A_THROW);
            }
            case A_THROW -> {
                stopMoving();
                if (held != null && actionTicks < 7) hold(held);
                // The throw lands on tick 7; it does 16 base damage at tier 4, 12 otherwise.
                if (actionTicks == 7 && held != null) throwHeld(level, ph >= 4 ? 16 : 12);
                if (actionTicks >= 14) recover(26);
            }
            case A_FLY_WIND -> {
                // Rises for the first 8 ticks, then hangs.
                setDeltaMovement(0, actionTicks < 8 ? 0.12 : 0, 0);
                if (actionTicks == 1) sound(ChronoRegistry.CHARGE.get(), 2F, 0.9F);
                // The charge aim is tracked for 10 ticks and then held for the last four.
                if (actionTicks <= 10) { face(target.position(), 14F);
                    aim = target.position().add(0, target.getBbHeight() * 0.4, 0); }
                if (actionTicks % 2 == 0) line(level, position().add(0, 1.2, 0), aim, MARK, 12);
                if (actionTicks >= 14) {
                    Vec3 from = position().add(0, 1.2, 0);
                    Vec3 v = aim.subtract(from);
                    // A target at the launch point gives no direction, so the flight goes along
                    // the facing.
                    flyDir = v.lengthSqr() < 1e-3 ? forward() : v.normalize();
                    if (clashNext && clash.begin(level, target, 1, clashPins())) { clashNext = false; return; }
                    hitOnce.clear(); act(A_FLY);
                    sound(UltronRegistry.FLIGHT.get(), 2.4F, 1F);
                }
            }
            case A_FLY -> fly(level, ph);
            case A_SWEEP_WIND -> {
                stopMoving(); face(target.position(), 6F);
                if (actionTicks == 1) sound(ChronoRegistry.BLAST_UP.get(), 2.5F, 1F);
                // The sweep has a long 30-tick wind-up; a pending clash can replace it with clash
                // kind 2.
                if (actionTicks >= 30) {
                    if (clashNext && clash.begin(level, target, 2, clashPins()))
                    { clashNext = false; return; }
                    float yaw = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * Mth.RAD_TO_DEG) - 90F;
                    // The sweep spans 55 degrees either side of the target's bearing, starting on
                    // a random side.
                    beamFrom = yaw - 55; beamTo = yaw + 55;
                    if (random.nextBoolean()) { float t = beamFrom; beamFrom = beamTo; beamTo = t; }
                    Vec3 c = chest();
                    // Pitch from the chest to the target's middle; the horizontal distance is at
                    // least 1 so an adjacent target does not aim straight down.
                    double dy = target.getY() + 0.9 - c.y;
                    act(A_SWEEP);
                    beam(1, beamFrom, (float) (-Mth.atan2(dy, Math.max(1, d)) * Mth.RAD_TO_DEG));
                    sound(UltronRegistry.LASER.get(), 2.6F, 1F);
                }
            }
            // The chest beam sweeps a 110° arc at a fixed pitch.
            case A_SWEEP -> {
                stopMoving();
                // The beam crosses its 110-degree arc over 46 ticks and holds the last angle until
                // tick 50.
                float t = Mth.clamp(actionTicks / 46f, 0, 1);
                // rotLerp goes the short way round, so the sweep never spins through the back.
                float yaw = Mth.rotLerp(t, beamFrom, beamTo);
                beam(1, yaw, beamPitch());
                setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw;
                if (actionTicks == 24) sound(UltronRegistry.LASER.get(), 2.6F, 1.05F);
                // The beam reaches 40 blocks and deals 6 base damage.
                burn(level, chest(), Vec3.directionFromRotation(beamPitch(), yaw), 40, 6);
                if (actionTicks >= 50) recover(28);
            }
            case A_RISE -> {
                // Rises to 11 above the floor, but at least 3 under the ceiling, which is taken as
                // 20 above the floor without an arena.
                double top = Math.min(floorY() + 11, (arena != null ? arena.ceilingY() : floorY() + 20) - 3);
                setDeltaMovement(0, getY() < top ? 0.55 : 0, 0);
                face(target.position(), 10F);
                if (actionTicks == 1) sound(UltronRegistry.FLIGHT.get(), 2F, 0.8F);
                // The climb also ends after 30 ticks in case something blocks it.
                if (getY() >= top || actionTicks >= 30) act(A_AIR_BOMBARD);
            }
            case A_AIR_BOMBARD -> {
                // Circles above the centre, calling shells on the fighters, then dives.
                Vec3 c = arena != null ? arena.centre() : home;
                // Circles 4 blocks from the centre at 0.05 radians per tick, one loop about every
                // 126 ticks, keeping its height.
                Vec3 want = new Vec3(c.x + Math.cos(tickCount * 0.05) * 4, getY(),
                        c.z + Math.sin(tickCount * 0.05) * 4);
                Vec3 v = want.subtract(position());
                setDeltaMovement(v.x * 0.08, 0, v.z * 0.08);
                face(target.position(), 10F);
                // Shells fall on ticks 2, 10, 18 and so on up to 66, nine in all, each 26 ticks
                // after its mark.
                if (actionTicks % 8 == 2 && actionTicks < 72) {
                    LivingEntity who = target;
                    List<ServerPlayer> all = fighters();
                    // One shell in three targets a random fighter instead of the current target.
                    if (!all.isEmpty() && random.nextInt(3) == 0) who = all.get(random.nextInt(all.size()));
                    // The shell leads the chosen player's horizontal velocity by eight ticks and
                    // adds about 1.6 blocks of random spread.
                    Vec3 at = new Vec3(who.getX(), floorY(), who.getZ())
                            .add(who.getDeltaMovement().multiply(8, 0, 8))
                            .add(random.nextGaussian() * 1.6, 0, random.nextGaussian() * 1.6);
                    at = inArena(at);
                    marks(List.of(at), 3F, 26, 0);
                    shell(level, at, 26);
                    if (actionTicks % 16 == 2) sound(UltronRegistry.BOMBARD_MARK.get(), 2F, 1.2F);
                }
                // After 78 ticks it aims a dive at the target's floor position and shows a 7-block
                // warning ring.
                if (actionTicks >= 78) {
                    aim = inArena(new Vec3(target.getX(), floorY(), target.getZ()));
                    act(A_DIVE_WIND);
                    marks(List.of(aim), 7F, 20, 0);
                    sound(ChronoRegistry.CHARGE.get(), 2.4F, 0.6F);
                }
            }
            case A_DIVE_WIND -> {
                setDeltaMovement(Vec3.ZERO); face(aim, 20F);
                if (actionTicks % 2 == 0) ring(level, aim, 7.0, MARK, 30);
                if (actionTicks >= 18) { act(A_DIVE); sound(UltronRegistry.FLIGHT.get(), 2.4F, 1.3F); }
            }
            case A_DIVE -> {
                Vec3 v = aim.subtract(position());
                // The dive ends near the aim point, on touching ground or after 30 ticks,
                // whichever comes first.
                if (v.lengthSqr() < 3 || onGround() || actionTicks >= 30) {
                    setDeltaMovement(Vec3.ZERO); setNoGravity(false);
                    hitOnce.clear();
                    act(A_IMPACT);
                    // Set to 2 so the next increment makes it 3, the tick the impact case deals
                    // damage.
                    actionTicks = 2; // the impact lands on its next tick
                } else setDeltaMovement(v.normalize().scale(1.7));
            }
            case A_TEAR -> {
                stopMoving(); face(target.position(), 5F);
                if (actionTicks == 7) {
                    sound(UltronRegistry.DEBRIS.get(), 2F, 0.8F);
                    floorDust(level, position().add(forward().scale(1.2)), 1.2, 14);
                    shake(14, 12, 0.5F);
                }
                // The throw point follows the target, leading its velocity by six ticks, until
                // tick 16 when it is marked and frozen.
                if (actionTicks <= 16)
                    aim = inArena(new Vec3(target.getX(), floorY(), target.getZ())
                            .add(target.getDeltaMovement().multiply(6, 0, 6)));
                if (actionTicks == 16) marks(List.of(aim), 3.2F, 26, 0);
                if (actionTicks >= 24) act(A_HURL);
            }
            case A_HURL -> {
                stopMoving();
                if (actionTicks == 4) {
                    // Lobs a rock at the marked point; at tier 4 a second one lands 5 blocks back
                    // toward the boss.
                    lob(level, aim, 5, 14, 3.2);
                    if (ph >= 4) lob(level, inArena(aim.add(forward().scale(-5))), 5, 12, 3.0);
                    sound(UltronRegistry.BOT_MELEE.get(), 2F, 0.5F);
                }
                if (actionTicks >= 14) recover(24);
            }
            case A_CAGE -> {
                stopMoving(); face(target.position(), 8F);
                if (actionTicks == 1) {
                    aim = target.position();
                    sound(UltronRegistry.CAGE.get(), 2F, 1.2F);
                }
                // The cage ring is drawn around the spot the target stood on at tick 1.
                if (actionTicks % 2 == 0) ring(level, aim, 2.2, BLUE, 18);
                if (actionTicks == 22) {
                    // The cage only closes if the target is still within 2.4 blocks of that spot
                    // on tick 22; otherwise it fizzles with sparks.
                    if (valid(target) && target.position().distanceToSqr(aim) < 2.4 * 2.4)
                        clash.begin(level, target, 4, clashPins());
                    else level.sendParticles(ParticleTypes.ELECTRIC_SPARK, aim.x, aim.y + 1, aim.z, 12, 0.8, 0.8, 0.8, 0.1);
                }
                if (actionTicks >= 30) recover(10);
            }
            case A_OVERLOAD -> {
                stopMoving();
                if (actionTicks == 1) {
                    sound(ChronoRegistry.ROAR.get(), 2.6F, 1.1F);
                    sound(UltronRegistry.OVERLOAD.get(), 3F, 1F);
                    // Lights three conduits for 110 ticks, or four for 240 at tier 4, with a
                    // different mark kind.
                    overload(level, ph >= 4 ? 4 : 3, ph >= 4 ? 240 : 110, ph >= 4 ? 2 : 1);
                    shake(30, 20, 0.5F);
                }
                if (actionTicks >= 36) recover(14);
            }
            case A_BLADE_WIND -> {
                stopMoving(); face(target.position(), 10F);
                if (actionTicks == 1) sound(UltronRegistry.BLADE.get(), 2F, 1F);
                // Chained blades wind up in 7 ticks instead of 12.
                if (actionTicks >= (chain ? 7 : 12)) act(A_BLADE_A);
            }
            case A_BLADE_A, A_BLADE_B -> {
                stopMoving();
                if (actionTicks == 1) {
                    face(target.position(), 40F);
                    Vec3 f = forward();
                    setDeltaMovement(f.x * 0.7, getDeltaMovement().y, f.z * 0.7);
                    sound(UltronRegistry.BLADE_SWING.get(), 1.8F, a == A_BLADE_A ? 1F : 1.15F);
                }
                // The first cut lands on tick 3 and the second on tick 4, after the lunge.
                if (actionTicks == (a == A_BLADE_A ? 3 : 4)) {
                    arc(level, 3.8, 0.2, 12, 0.8, 0.2);
                    Vec3 c = position().add(forward().scale(2.2)).add(0, 1.5, 0);
                    level.sendParticles(EMBER, c.x, c.y, c.z, 10, 1.0, 0.3, 1.0, 0);
                }
                if (actionTicks >= 10) {
                    int r = random.nextInt(10);
                    chainStep++;
                    // After the first cut the second follows 60% of the time.
                    if (a == A_BLADE_A && r < 6) { act(A_BLADE_B); return; }
                    // Up to three chain links, 80% of the time when the target is within 9 blocks,
                    // dash behind the target's view and continue.
                    if (chainStep < 3 && r < 8 && d < 9) {
                        // Dash behind the target and continue the chain.
                        Vec3 behind = target.position().subtract(target.getLookAngle().multiply(3.2, 0, 3.2));
                        aim = inArena(new Vec3(behind.x, target.getY(), behind.z));
                        chain = true;
                        act(A_DASH);
                        cooldown = 0;
                        // Forgetting the last move and setting moves to 99 makes the next choose()
                        // pick the blade wind-up at once, so the chain resumes after the dash.
                        lastMove = -1;
                        clashNext = false;
                        parryReady = false;
                        moves = 99;
                        return;
                    }
                    // Otherwise the chain ends with the heavy thrust.
                    act(A_BLADE_C);
                }
            }
            case A_BLADE_C -> {
                stopMoving();
                if (actionTicks <= 6) face(target.position(), 14F);
                if (actionTicks == 6) sound(UltronRegistry.BLADE_SWING.get(), 2F, 0.8F);
                if (actionTicks == 9) {
                    Vec3 f = forward();
                    // Samples six points one block apart ahead of the boss; hitOnce keeps anyone
                    // in two samples from being struck twice.
                    for (int i = 1; i <= 6; ++i) {
                        Vec3 p = position().add(f.scale(i));
                        level.sendParticles(EMBER, p.x, p.y + 0.3, p.z, 6, 0.2, 0.3, 0.2, 0);
                        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(p, p).inflate(0.9, 1.6, 0.9)))
                            if (hitOnce.add(e.getId())) strike(e, 15F, 1.0, 0.4);
                    }
                    // Cleared right after so later moves are not blocked by these ids.
                    hitOnce.clear();
                    shake(12, 8, 0.4F);
                    sound(ChronoRegistry.SLAM.get(), 1.6F, 1.4F);
                }
                if (actionTicks >= 16) recover(30);
            }
            case A_LASERS_WIND -> {
                stopMoving();
                if (actionTicks == 1) sound(ChronoRegistry.BLAST_UP.get(), 2.5F, 0.8F);
                if (actionTicks % 2 == 0) {
                    for (int k = 0; k < 4; ++k) {
                        // Four telegraph lines at the spoke directions, 90 degrees apart, 16
                        // blocks long.
                        Vec3 dir = Vec3.directionFromRotation(0F, getYRot() + k * 90);
                        line(level, position(), position().add(dir.scale(16)), MARK, 10);
                    }
                }
                if (actionTicks >= 24) {
                    act(A_LASERS);
                    beamFrom = getYRot();
                    // beamTo holds the spin direction for the spokes.
                    beamTo = random.nextBoolean() ? 1F : -1F;
                    // Beam type 4 tells the client to draw four spokes from the yaw.
                    beam(4, beamFrom, 0F);
                    sound(UltronRegistry.LASER.get(), 2.8F, 0.9F);
                }
            }
            case A_LASERS -> {
                stopMoving();
                // Four spokes spin one way, pause, then spin back.
                float turn = (actionTicks < 44 ? 2.3F : -2.6F) * beamTo;
                // The spokes turn 2.3 degrees a tick until tick 39, pause for ticks 40 to 43, then
                // turn back at 2.6 degrees a tick until tick 84.
                beamFrom += actionTicks >= 40 && actionTicks < 44 ? 0F : turn;
                beam(4, beamFrom, 0F);
                if (actionTicks % 22 == 0) sound(UltronRegistry.LASER.get(), 2.8F, 0.9F);
                Vec3 from = position().add(0, 0.7, 0);
                // Each spoke burns 16 blocks out at 7 base damage.
                for (int k = 0; k < 4; ++k)
                    burn(level, from, Vec3.directionFromRotation(0F, beamFrom + k * 90), 16, 7);
                if (actionTicks >= 84) recover(30);
            }
            case A_CONVERGE -> {
                stopMoving(); face(target.position(), 8F);
                if (actionTicks == 4) {
                    say("converge", 50);
                    List<UltronDroneEntity> drones = new ArrayList<>();
                    // Counts living drones of this fight across the level.
                    for (Entity e : level.getAllEntities())
                        if (e instanceof UltronDroneEntity dr && dr.isAlive() && UNITS.equals(dr.encounter))
                            drones.add(dr);
                    // Tops up to four drones near the boss when fewer are alive.
                    for (int i = drones.size(); i < 4; ++i) {
                        Vec3 at = SafeSpawn.find(level,
                                position().add(random.nextGaussian() * 3, 0, random.nextGaussian() * 3), 3.0, i, true);
                        UltronDroneEntity dr = UltronForces.drone(level, at, getYRot(), UNITS);
                        if (dr != null) { enlist(level, dr); drones.add(dr); }
                    }
                    for (int i = 0; i < drones.size(); ++i) {
                        drones.get(i).target = target;
                        // Drones converge from angles spaced evenly round a circle: with four, a
                        // quarter turn apart.
                        drones.get(i).converge((float) (i * Math.PI * 2 / drones.size()), 46);
                    }
                    sound(UltronRegistry.BOMBARD_MARK.get(), 2F, 0.8F);
                }
                if (actionTicks >= 24) recover(10);
            }
            case A_LANCE_WIND -> {
                stopMoving();
                if (actionTicks == 1) sound(UltronRegistry.PLASMA_CHARGE.get(), 2F, 1F);
                if (actionTicks <= 12) {
                    face(target.position(), 14F);
                    // Tracks the target from the right hand for the first 12 ticks, then holds the
                    // angles.
                    Vec3 from = hand(true);
                    Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
                    Vec3 dd = at.subtract(from);
                    lanceYaw = (float) (Mth.atan2(dd.z, dd.x) * Mth.RAD_TO_DEG) - 90F;
                    lancePitch = (float) (-Mth.atan2(dd.y, dd.horizontalDistance()) * Mth.RAD_TO_DEG);
                }
                // Beam type 6 draws the aim line every wind-up tick.
                beam(6, lanceYaw, lancePitch);
                if (actionTicks >= 16) {
                    act(A_LANCE);
                    // Beam type 2 is the live lance, starting on the held aim.
                    beam(2, lanceYaw, lancePitch);
                    sound(UltronRegistry.PLASMA_LANCE.get(), 2.6F, 1F);
                }
            }
            case A_LANCE -> {
                // The lance drifts toward the target at a tier-dependent rate.
                stopMoving();
                Vec3 from = hand(true);
                Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
                Vec3 dd = at.subtract(from);
                float want = (float) (Mth.atan2(dd.z, dd.x) * Mth.RAD_TO_DEG) - 90F;
                float wantP = (float) (-Mth.atan2(dd.y, dd.horizontalDistance()) * Mth.RAD_TO_DEG);
                // The lance turns toward the target at most 0.6 degrees a tick at low tiers, 1.0
                // at tier 3 and 1.4 at tier 4.
                float drift = ph >= 4 ? 1.4F : ph >= 3 ? 1.0F : 0.6F;
                lanceYaw = Mth.approachDegrees(lanceYaw, want, drift);
                lancePitch = Mth.approach(lancePitch, wantP, drift);
                beam(2, lanceYaw, lancePitch);
                // The body faces along the lance, turning at most 6 degrees a tick.
                face(from.add(Vec3.directionFromRotation(0F, lanceYaw)), 6F);
                // The lance only burns until tick 18, reaching 48 blocks with a narrow 0.35 width,
                // then ends at 22.
                if (actionTicks < 19) burn(level, from, Vec3.directionFromRotation(lancePitch, lanceYaw), 48, 7, 0.35);
                if (actionTicks >= 22) { beam(0, 0F, 0F); recover(22); }
            }
            case A_VOLLEY -> {
                stopMoving(); face(target.position(), 14F);
                // Three shots, four from tier 2, five from tier 3.
                int shots = ph >= 3 ? 5 : ph >= 2 ? 4 : 3;
                int k = actionTicks - 4;
                // Shots leave every 5 ticks from tick 4, alternating hands: right, left, right.
                if (k >= 0 && k % 5 == 0 && k / 5 < shots) {
                    Vec3 from = hand(k / 5 % 2 == 0);
                    Vec3 lead = target.position().add(0, target.getBbHeight() * 0.5, 0)
                            .add(target.getDeltaMovement().multiply(4, 0, 4));
                    UltronBolt b = bolt(level, from, lead.subtract(from).normalize().scale(0.95), 6, 7, 1.5, 0);
                    // Homing grows with tier: 0.045 plus 0.012 per tier, so tier 3 gives 0.081.
                    if (b != null) b.home(target, 0.045F + 0.012F * ph);
                    sound(UltronRegistry.PLASMA_ORB.get(), 1.8F, 0.9F + random.nextFloat() * 0.2F);
                }
                // Ends 8 ticks after the last shot slot: five shots end at 4 plus 25 plus 8, tick
                // 37.
                if (actionTicks >= 4 + shots * 5 + 8) recover(20);
            }
            case A_NOVA_WIND -> {
                stopMoving(); face(target.position(), 6F);
                if (actionTicks == 1) sound(UltronRegistry.PLASMA_CHARGE.get(), 2.4F, 0.7F);
                if (actionTicks % 2 == 0) ring(level, position(), 7.5, MARK, 30);
                // hitOnce is cleared as the nova starts so its shell can hit everyone once.
                if (actionTicks >= 18) { hitOnce.clear(); act(A_NOVA); }
            }
            case A_NOVA -> {
                stopMoving();
                if (actionTicks == 2) {
                    sound(UltronRegistry.BURST.get(), 3F, 0.8F);
                    shake(20, 12, 0.6F);
                }
                // An expanding sphere around the chest that hits each entity once.
                double r = Math.min(7.5, Math.max(0, actionTicks - 2) * 0.75);
                // The radius grows 0.75 a tick from tick 3 and is clamped to 7.5 from tick 12, so
                // the full-size shell keeps catching anyone who reaches its edge, once each, until
                // tick 22.
                if (actionTicks > 2 && r < 7.51) for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(r + 1.2, r, r + 1.2))) {
                    // Distance is measured from the chest to each entity's middle, so the shell is
                    // a sphere rather than a floor ring.
                    double ed = e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(chest());
                    if (Math.abs(ed - r) < 1.0 && hitOnce.add(e.getId())) strike(e, 11F, 1.8, 0.5);
                }
                if (actionTicks >= 22) recover(26);
            }
            case A_STRAFE -> {
                Vec3 v = strafeTo.subtract(position());
                if (actionTicks == 1) sound(UltronRegistry.PHASE_STRAFE.get(), 2F, 0.95F + random.nextFloat() * 0.1F);
                // The strafe ends near its point, after 8 ticks, or on a wall after two ticks.
                if (v.horizontalDistanceSqr() < 0.6 || actionTicks >= 8 || (horizontalCollision && actionTicks > 2)) {
                    setDeltaMovement(getDeltaMovement().scale(0.15));
                    setNoGravity(false);
                    face(target.position(), 180F);
                    // With nothing queued it may follow up: 30% plus 15% per adaptive level 0,
                    // choosing a ranged move if the target is over 7 blocks away, else a backhand.
                    if (queued < 0 && random.nextFloat() < 0.30F + 0.15F * adaptive.level(0))
                        queued = d > 7 ? (random.nextBoolean() ? A_LANCE_WIND : A_VOLLEY) : A_BACKHAND_WIND;
                    // A follow-up starts on the next idle tick, otherwise after six.
                    act(A_IDLE); cooldown = queued >= 0 ? 1 : 6;
                } else {
                    Vec3 n = v.multiply(1, 0, 1).normalize();
                    setDeltaMovement(n.x * 1.15, 0.02, n.z * 1.15);
                    face(target.position(), 30F);
                }
            }
            case A_DEFLECT -> {
                stopMoving();
                // A dead or missing deflect source falls back to the current target.
                LivingEntity src = deflecting != null && deflecting.isAlive() ? deflecting : target;
                Vec3 c = chest();
                Vec3 dd = src.getEyePosition().subtract(c);
                face(src.position(), 20F);
                // The shield faces the source; the beam data carries its direction.
                beam(0, (float) (Mth.atan2(dd.z, dd.x) * Mth.RAD_TO_DEG) - 90F,
                        (float) (-Mth.atan2(dd.y, dd.horizontalDistance()) * Mth.RAD_TO_DEG));
                // Beam count stays 0 here; only the direction values are used to orient the
                // shield.
                if (actionTicks == 1) sound(UltronRegistry.SHIELD_UP.get(), 2F, 1F);
                Player beamer = adaptive.beamer(level);
                // When the deflected source is the active beamer, after 22 ticks, the counter
                // wind-up starts if its cooldown is ready and tier or adaptive level allows.
                if (beamer != null && beamer == src && actionTicks >= 22 && counterBeamCd <= 0
                        && (ph >= 2 || adaptive.level(0) >= 2)) {
                    act(A_COUNTER_WIND);
                    // Starting the wind-up at tick 6 cuts it to 12 ticks.
                    actionTicks = 6;
                    return;
                }
                // In boss mode, on ticks 6, 18 and 30, a homing bolt goes to the nearest other
                // fighter so allies of the shielded attacker are not safe.
                if (actionTicks % 12 == 6 && mode() == MODE_BOSS) {
                    LivingEntity o = null;
                    for (ServerPlayer p : fighters())
                        if (valid(p) && p != src && (o == null || p.distanceToSqr(this) < o.distanceToSqr(this))) o = p;
                    if (o != null) {
                        Vec3 from = hand(false);
                        UltronBolt b = bolt(level, from, o.getEyePosition().subtract(from).normalize().scale(0.9),
                                6, 6, 1.4, 0);
                        if (b != null) b.home(o, 0.05F);
                        sound(UltronRegistry.PLASMA_ORB.get(), 1.6F, 1.1F);
                    }
                }
                // The deflect lasts 40 ticks and clears the stored source.
                if (actionTicks >= 40) { deflecting = null; recover(14); }
            }
            case A_COUNTER_WIND -> {
                stopMoving(); face(target.position(), 10F);
                if (actionTicks == 1) sound(ChronoRegistry.BLAST_UP.get(), 2.6F, 0.85F);
                if (actionTicks % 3 == 0) {
                    Vec3 c = chest();
                    level.sendParticles(EMBER, c.x, c.y, c.z, 3, 0.25, 0.25, 0.25, 0.02);
                }
                if (actionTicks >= 18) {
                    // The counter beam cooldown is set as the wind-up ends, 200 at tier 4 and 280
                    // otherwise.
                    counterBeamCd = ph >= 4 ? 200 : 280;
                    Player beamer = adaptive.beamer(level);
                    // In boss mode, if the beamer is the target, clash kind 5 may replace the
                    // counter beam.
                    if (mode() == MODE_BOSS && beamer != null && beamer == target
                            && clash.begin(level, beamer, 5, clashPins())) return;
                    Vec3 c = chest();
                    Vec3 dd = target.getEyePosition().subtract(c);
                    act(A_COUNTER_BEAM);
                    beam(3, (float) (Mth.atan2(dd.z, dd.x) * Mth.RAD_TO_DEG) - 90F,
                            (float) (-Mth.atan2(dd.y, dd.horizontalDistance()) * Mth.RAD_TO_DEG));
                    sound(UltronRegistry.LASER.get(), 2.8F, 0.85F);
                    shake(16, 10, 0.4F);
                }
            }
            case A_COUNTER_BEAM -> {
                stopMoving();
                Vec3 c = chest();
                Vec3 dd = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(c);
                // The counter beam tracks the target's middle at up to 2.2 degrees a tick, 3 at
                // tier 4.
                float rate = ph >= 4 ? 3.0F : 2.2F;
                float yaw = Mth.approachDegrees(beamYaw(), (float) (Mth.atan2(dd.z, dd.x) * Mth.RAD_TO_DEG) - 90F, rate);
                float pitch = Mth.approach(beamPitch(),
                        (float) (-Mth.atan2(dd.y, dd.horizontalDistance()) * Mth.RAD_TO_DEG), rate);
                beam(3, yaw, pitch);
                setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw;
                // A wide 0.8 beam, 40 blocks long, at 7.5 base damage.
                burn(level, chest(), Vec3.directionFromRotation(pitch, yaw), 40, 7.5F, 0.8);
                if (actionTicks % 12 == 0) sound(UltronRegistry.LASER.get(), 2.6F, 0.9F);
                if (actionTicks >= 30) { beam(0, 0F, 0F); recover(26); }
            }
            case A_BLINK -> {
                Vec3 v = aim.subtract(position());
                if (actionTicks == 1) sound(UltronRegistry.PHASE_STRAFE.get(), 2.2F, 0.75F);
                // The blink ends near its point, after 12 ticks, or on a wall after two ticks.
                if (v.lengthSqr() < 2.2 || actionTicks >= 12 || (horizontalCollision && actionTicks > 2)) {
                    setDeltaMovement(getDeltaMovement().scale(0.1));
                    setNoGravity(false);
                    face(target.position(), 180F);
                    chain = true;
                    // Lands straight into a chained combo when close, else a chained backhand.
                    act(d < 4.5 ? A_COMBO : A_BACKHAND_WIND);
                } else {
                    Vec3 n = v.normalize();
                    setDeltaMovement(n.x * 1.6, Mth.clamp(v.y * 0.3, -0.4, 0.4), n.z * 1.6);
                    face(target.position(), 40F);
                }
            }
            case A_VENT -> {
                stopMoving();
                if (actionTicks % 3 == 0) {
                    Vec3 c = chest(), back = forward().scale(-0.6);
                    level.sendParticles(ParticleTypes.CLOUD, c.x + back.x, c.y + 0.4, c.z + back.z, 3, 0.2, 0.3, 0.2, 0.06);
                    level.sendParticles(EMBER, c.x, c.y, c.z, 4, 0.3, 0.3, 0.3, 0.02);
                }
                // After 70 ticks of venting phases is told the vent finished and the boss recovers
                // almost at once.
                if (actionTicks >= 70) { phases.vented(); recover(4); }
            }
            case A_DIVIDE -> {
                stopMoving();
                // The cut is telegraphed across the midpoint between the two saved players.
                Vec3 mid = divideA.add(divideB).scale(0.5);
                if (actionTicks <= 10) face(mid, 14F);
                if (actionTicks == 1) sound(UltronRegistry.BLADE.get(), 2F, 0.8F);
                // Telegraph the cut between the two players.
                if (actionTicks % 2 == 0 && actionTicks < 12) {
                    // Coincident players get a fixed x direction; the line runs sideways to the
                    // line joining them.
                    Vec3 dd = divideB.subtract(divideA).multiply(1, 0, 1);
                    dd = dd.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : dd.normalize();
                    Vec3 along = new Vec3(-dd.z, 0, dd.x);
                    line(level, mid.add(along.scale(-8)), mid.add(along.scale(8)), MARK, 16);
                }
                if (actionTicks == 12) {
                    sound(UltronRegistry.BLADE_SWING.get(), 2.2F, 0.7F);
                    sound(UltronRegistry.LASER.get(), 2.4F, 1.4F);
                    // The cut itself is dealt by phases on tick 12.
                    phases.divide(level, divideA, divideB);
                    say("divide", 40);
                    shake(16, 8, 0.4F);
                }
                if (actionTicks >= 22) recover(18);
            }
            // Any action without a case here drops back to idle.
            default -> act(A_IDLE);
        }
    }

    Vec3 hand(boolean right) {
        Vec3 f = forward();
        // The sideways axis is the facing turned by a quarter; true adds it and false subtracts
        // it.
        Vec3 side = new Vec3(-f.z, 0, f.x);
        return position().add(0, 1.75, 0).add(f.scale(0.95)).add(side.scale(right ? 0.55 : -0.55));
    }

    /** Dodges or deflects incoming fire the adaptive brain has learned about. */
    private boolean react(ServerLevel level) {
        // A pending response to a reduced hit takes priority over general dodging.
        if (respond(level)) return true;
        int mode = mode();
        // Only in boss or flashback mode, only while adaptive reports incoming fire, and only
        // every sixth call.
        if (!adaptive.incoming() || (mode != MODE_BOSS && mode != MODE_FLASHBACK) || --reactRoll > 0) return false;
        reactRoll = 6;
        int lv = Math.max(adaptive.level(0), adaptive.level(1));
        // Chance grows with phase and adaptive level: phase 2 with level 1 gives 0.06 plus 0.10
        // plus 0.22, 0.38.
        float chance = 0.06F + 0.05F * phase() + 0.22F * lv;
        if (random.nextFloat() >= chance) return false;
        Player beamer = adaptive.beamer(level);
        // Against an active beamer it prefers the shield two times in three once level or phase
        // allows it.
        if (beamer != null && deflectCd <= 0 && (lv >= 1 || phase() >= 2) && random.nextInt(3) != 0) {
            startDeflect(beamer); return true;
        }
        if (strafeCd <= 0) { startStrafe(adaptive.dodge()); return true; }
        // When strafing is on cooldown it can still deflect, toward the beamer if there is one.
        if (deflectCd <= 0 && lv >= 1) { startDeflect(beamer != null ? beamer : target); return true; }
        return false;
    }

    void startStrafe(Vec3 side) {
        // Strafe cooldown shortens with phase, 54 minus 8 per phase and never below 16: phase 3
        // gives 30 ticks.
        strafeCd = Math.max(16, 54 - 8 * phase());
        Vec3 to = inArena(position().add(side.scale(6)));
        HitResult hr = level().clip(new ClipContext(position().add(0, 1, 0), to.add(0, 1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // If a block is in the way at body height it strafes the other way instead.
        if (hr.getType() != HitResult.Type.MISS) {
            side = side.scale(-1);
            to = inArena(position().add(side.scale(6)));
        }
        strafeTo = to;
        Vec3 f = forward();
        // STYLE tells the client which side it dodges to, relative to its facing.
        entityData.set(STYLE, side.dot(new Vec3(-f.z, 0, f.x)) > 0 ? 1 : -1);
        act(A_STRAFE);
    }

    void startDeflect(@Nullable LivingEntity from) {
        deflecting = from;
        // Deflect cooldown shortens with phase, never below 60: phase 3 gives 170 minus 66, 104
        // ticks.
        deflectCd = Math.max(60, 170 - 22 * phase());
        act(A_DEFLECT);
    }

    void startBlink() {
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1e-3 ? forward().scale(-1) : away.normalize();
        // Lands 2.2 blocks from the target on the boss's own side, clamped inside the arena.
        aim = inArena(target.position().add(away.scale(2.2)));
        blinkCd = 150;
        act(A_BLINK);
    }

    private boolean shieldFaces(Entity att) {
        // Shield normal from the beam yaw and pitch set during A_DEFLECT.
        Vec3 n = Vec3.directionFromRotation(beamPitch(), beamYaw());
        Vec3 to = att.getEyePosition().subtract(chest());
        // A dot above 0.3 means the attacker is within about 72 degrees of the shield's facing.
        return to.lengthSqr() > 1e-4 && to.normalize().dot(n) > 0.3;
    }

    /** Sends a homing bolt back at an attacker who hit the shield. */
    private void reflect(ServerLevel level, LivingEntity att) {
        Vec3 n = Vec3.directionFromRotation(beamPitch(), beamYaw());
        Vec3 at = chest().add(n.scale(1.1));
        // At most one reflected bolt every 8 ticks; the shield flash shows every third tick.
        if (reflectCd <= 0) {
            reflectCd = 8;
            UltronBolt b = bolt(level, at, att.getEyePosition().add(0, -0.4, 0).subtract(at).normalize().scale(1.1),
                    6, 6, 1.4, 0);
            if (b != null) b.home(att, 0.05F);
            sound(UltronRegistry.SHIELD_HIT.get(), 1.8F, 0.9F + random.nextFloat() * 0.2F);
        }
        if (tickCount % 3 == 0) UltronFx.send(level, 5, at, n, 1.2F, 8, 0);
    }

    /** Starts the counter the adaptive brain chose; false if it is on cooldown. */
    private boolean counter(ServerLevel level, int c, double d) {
        // Counter numbers come from the adaptive brain; a false return lets choose() carry on with
        // other options.
        int ph = tier();
        switch (c) {
            case 1 -> {
                if (strafeCd > 0) return false;
                Vec3 to = target.position().subtract(position()).multiply(1, 0, 1);
                to = to.lengthSqr() < 1e-3 ? forward() : to.normalize();
                Vec3 side = new Vec3(-to.z, 0, to.x).scale(random.nextBoolean() ? 1 : -1);
                startStrafe(side);
                // A strafe queues a follow-up: lance when far, backhand when near.
                queued = d > 7 ? A_LANCE_WIND : A_BACKHAND_WIND;
                return true;
            }
            case 2 -> {
                if (deflectCd > 0) return false;
                startDeflect(target);
                return true;
            }
            case 3 -> {
                if (counterBeamCd > 0) return false;
                pick(A_COUNTER_WIND);
                return true;
            }
            case 4 -> {
                // Blink only when the target is 4.5 blocks or further away.
                if (blinkCd <= 0 && !(d < 4.5)) { startBlink(); return true; }
                return false;
            }
            case 5 -> {
                Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
                away = away.lengthSqr() < 1e-3 ? forward().scale(-1) : away.normalize();
                Vec3 side = new Vec3(-away.z, 0, away.x).scale(random.nextBoolean() ? 3 : -3);
                // Dashes 8 blocks away from the target with a 3-block sideways offset, then queues
                // a ranged move.
                aim = inArena(position().add(away.scale(8)).add(side));
                queued = random.nextBoolean() ? A_LANCE_WIND : A_VOLLEY;
                pick(A_DASH);
                return true;
            }
            case 6 -> {
                pick(random.nextInt(3) == 0 ? A_FLY_WIND : random.nextBoolean() ? A_LANCE_WIND : A_VOLLEY);
                return true;
            }
            case 7 -> {
                // In boss mode at tier 1 the bombard only goes ahead half the time.
                if (bombardCd <= 0 && (ph >= 2 || mode() != MODE_BOSS || !random.nextBoolean())) {
                    bombardCd = 200;
                    pick(ph >= 3 && random.nextBoolean() ? A_TEAR : A_BOMBARD_CALL);
                    return true;
                }
                return false;
            }
            case 8 -> {
                // Arms a long parry but returns false, so choose() still picks a move this tick.
                parryReady = true;
                parryTicks = 160;
                return false;
            }
            case 9 -> {
                if (novaCd > 0) return false;
                novaCd = 200;
                pick(A_NOVA_WIND);
                return true;
            }
            default -> { return false; }
        }
    }

    private void fly(ServerLevel level, int ph) {
        // Flight speed is fixed at 1.5 blocks per tick along the launch direction.
        setDeltaMovement(flyDir.scale(1.5));
        hurtMarked = true;
        face(position().add(flyDir), 60F);
        // Each entity can be hit once per flight; hits also get an extra push along the flight
        // line.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.8)))
            if (e != this && hitOnce.add(e.getId()) && strike(e, 13F, 2.6, 0.6))
                e.push(flyDir.x * 1.2, 0.2, flyDir.z * 1.2);
        // Passing a block beyond the arena radius counts as crashing.
        boolean out = arena != null
                && Math.hypot(getX() - arena.centre().x, getZ() - arena.centre().z) > arena.radius() + 1;
        // Flight continues while clear of walls, of floors when diving steeply, and of the arena
        // edge; the first three ticks never crash so it can leave the ground.
        if (!horizontalCollision && (!verticalCollision || !(flyDir.y < -0.3)) && !out || actionTicks <= 3) {
            if (actionTicks >= 26) {
                // At tier 4, half the time a finished flight turns into a dive with a shortened
                // 12-tick wind-up.
                if (ph >= 4 && target != null && valid(target) && random.nextInt(2) == 0) {
                    aim = inArena(new Vec3(target.getX(), floorY(), target.getZ()));
                    act(A_DIVE_WIND);
                    actionTicks = 6;
                    marks(List.of(aim), 7F, 14, 0);
                } else {
                    setDeltaMovement(getDeltaMovement().scale(0.3));
                    recover(24);
                }
            }
        } else {
            // Crashed into something: stunned, and hurt if it hit an overloaded conduit.
            setDeltaMovement(Vec3.ZERO);
            // A crash drops the boss and stuns it.
            setNoGravity(false);
            sound(ChronoRegistry.CLANG.get(), 3F, 0.7F);
            level.sendParticles(ParticleTypes.EXPLOSION, getX() + flyDir.x, getY() + 1.6, getZ() + flyDir.z, 2, 0.3,
                    0.3, 0.3, 0);
            shake(20, 14, 0.5F);
            // Crashing within 4.5 blocks of a live conduit zone hurts it for 2% of max health.
            if (inZone(position(), 4.5)) {
                scripted = true;
                // super.hurt skips this class's checks, and scripted lifts the loss limit in
                // setHealth.
                super.hurt(damageSources().magic(), getMaxHealth() * 0.02F);
                scripted = false;
                level.sendParticles(BLUE, getX(), getY() + 1.5, getZ(), 40, 0.8, 1.0, 0.8, 0.1);
                say("conduit", 50);
            }
            act(A_STUN);
        }
    }

    private void burn(ServerLevel level, Vec3 a, Vec3 dir, double reach, float dmg) {
        // Default beam width 0.45 blocks.
        burn(level, a, dir, reach, dmg, 0.45);
    }

    /** Damages and ignites everything along a beam that stops at the first block. */
    private void burn(ServerLevel level, Vec3 a, Vec3 dir, double reach, float dmg, double width) {
        Vec3 b = a.add(dir.scale(reach));
        HitResult hr = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The beam stops at the first solid block.
        Vec3 end = hr.getType() == HitResult.Type.MISS ? b : hr.getLocation();
        if (actionTicks % 2 == 0) level.sendParticles(EMBER, end.x, end.y, end.z, 3, 0.25, 0.25, 0.25, 0);
        // Damage only every third tick, while the end-point embers show every other tick.
        if (actionTicks % 3 != 0) return;
        Vec3 ab = end.subtract(a);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, end).inflate(1.0), x -> x != this)) {
            if (UltronUnitEntity.ours(e) || (e instanceof Player p && !valid(p))) continue;
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // t projects the entity's middle onto the beam segment, clamped to the ends, so q is
            // the closest beam point.
            double t = Mth.clamp(mid.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0, 1);
            Vec3 q = a.add(ab.scale(t));
            // Hits need the beam within half the entity's height plus 0.35 vertically and within
            // the width plus half its width sideways; only accepted hits set fire for two seconds.
            if (Math.abs(q.y - mid.y) < e.getBbHeight() * 0.5 + 0.35
                    && Math.hypot(q.x - mid.x, q.z - mid.z) < width + e.getBbWidth() * 0.5
                    && e.hurt(damageSources().indirectMagic(this, this), mode() == MODE_FLASHBACK ? dmg * 0.7F : dmg * dmgK))
                e.igniteForSeconds(2F);
        }
    }

    /** Throws a bolt in a ballistic arc that lands on {@code at}. */
    private void lob(ServerLevel level, Vec3 at, int kind, float dmg, double radius) {
        Vec3 from = position().add(0, 3.2, 0);
        Vec3 v = at.subtract(from);
        // Flight time is the horizontal distance over 0.95, at least 10 ticks; the vertical speed
        // adds half of g times t so a pull of g per tick brings it down at the target: 19 blocks
        // away and 3.2 below gives t 20 and vertical speed 0.24.
        int t = Math.max(10, (int) (Math.hypot(v.x, v.z) / 0.95));
        double g = 0.04;
        bolt(level, from, new Vec3(v.x / t, v.y / t + 0.5 * g * t, v.z / t), kind, dmg, radius, g);
    }

    void hold(LivingEntity e) {
        Vec3 f = forward();
        // Held 1.3 blocks ahead and 1.6 up; velocity and fall distance are cleared each tick so
        // the entity takes no fall damage on release.
        Vec3 at = position().add(f.scale(1.3)).add(0, 1.6, 0);
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0F;
        if (e instanceof ServerPlayer p) {
            // Players are teleported through their connection only when they drift more than 0.3
            // blocks, which keeps the client in step without resending every tick.
            if (p.position().distanceToSqr(at) > 0.09) p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
        } else e.setPos(at.x, at.y, at.z);
        e.hurtMarked = true;
    }

    void throwHeld(ServerLevel level, float dmg) {
        LivingEntity e = held;
        // Cleared before the hit so a death during it leaves nothing held.
        held = null;
        if (e != null && e.isAlive()) {
            Vec3 f = forward();
            e.hurt(damageSources().mobAttack(this), mode() == MODE_FLASHBACK ? dmg * 0.7F : dmg * dmgK);
            e.setDeltaMovement(f.x * 1.7, 0.75, f.z * 1.7);
            e.hurtMarked = true;
            sound(UltronRegistry.BOT_MELEE.get(), 2F, 0.5F);
            if (e instanceof ServerPlayer p) ScreenFx.shake(p, 14, 0.7F);
        }
    }

    void release() { held = null; }

    @Nullable LivingEntity heldNow() { return held; }

    void pick(int move) {
        // Keeps the last two moves for the pool's repeat penalty and tells phases an attack began.
        prevMove = lastMove;
        lastMove = move;
        moves++;
        act(move);
        phases.attacked();
    }

    private void choose(ServerLevel level, double d) {
        int ph = tier();
        boolean boss = mode() == MODE_BOSS;
        boolean high = target.getY() > getY() + 4;
        // When the clash cooldown runs out in boss mode the next wind-up tries a clash: 560 ticks,
        // 420 at tier 4.
        if (clashCd <= 0 && boss && !clashNext) {
            clashNext = true;
            clashCd = ph >= 4 ? 420 : 560;
        }
        // A moves count of 99 is the blade-chain signal from the dash.
        if (moves >= 99) {
            moves = 0;
            chain = true;
            pick(A_BLADE_WIND);
            return;
        }
        // A queued move comes first; strafe, deflect and blink need their setup methods rather
        // than pick().
        if (queued >= 0) {
            int q = queued;
            queued = -1;
            if (q == A_STRAFE) startStrafe(adaptive.dodge());
            else if (q == A_DEFLECT) startDeflect(target);
            else if (q == A_BLINK) startBlink();
            else { cooldowns(q); pick(q); }
            return;
        }
        // Then group tactics, then adaptive counters, then the high-target and clash choices, then
        // summons and overloads, and finally the weighted pool.
        if (boss && many(level, d)) return;
        if (boss || mode() == MODE_FLASHBACK) {
            int c = adaptive.counter(d, target.getUUID());
            if (c != 0 && counter(level, c, d)) { adaptive.used(c); return; }
        }
        // A target more than 4 blocks above gets a ranged or flying move, unless the last move
        // already was one.
        if (high && lastMove != A_FLY_WIND && lastMove != A_BEAM_WIND && lastMove != A_LANCE_WIND) {
            int r = random.nextInt(4);
            // One roll in four each; a lance or volley on cooldown falls through to the flight.
            int m = r == 0 ? A_BEAM_WIND : r == 1 && lanceCd <= 0 ? A_LANCE_WIND : r == 2 && volleyCd <= 0 ? A_VOLLEY : A_FLY_WIND;
            cooldowns(m);
            pick(m);
            return;
        }
        if (clashNext && boss) {
            int cat = UltronClash.category(target);
            // A pending clash chooses a wind-up by clash category and range: sweep for category 2
            // when far at tier 3, backhand when near and not category 3, otherwise flight.
            if (cat == 2 && ph >= 3 && d > 5) { pick(A_SWEEP_WIND); return; }
            if (!(d > 6) && cat != 3) { pick(A_BACKHAND_WIND); return; }
            pick(A_FLY_WIND);
            return;
        }
        // From tier 2, with fewer than two units alive and the summon ready, it summons before
        // anything else.
        if (boss && ph >= 2 && summonCd <= 0 && units(level) < 2) {
            summonCd = ph >= 4 ? 500 : 420;
            pick(A_SUMMON);
            return;
        }
        if (boss && ph >= 3 && overloadCd <= 0) {
            overloadCd = ph >= 4 ? 360 : 440;
            pick(A_OVERLOAD);
            return;
        }
        // Weighted pool of {move, weight} by range and tier.
        List<int[]> pool = new ArrayList<>();
        // The pool depends on range: under 4.2 blocks, under 9, or beyond.
        if (d < 4.2) {
            pool.add(new int[]{A_COMBO, 5});
            pool.add(new int[]{A_BACKHAND_WIND, 3});
            pool.add(new int[]{A_BURST_WIND, adaptive.level(2) > 0 ? 5 : 2});
            if (novaCd <= 0 && (ph >= 2 || !boss)) pool.add(new int[]{A_NOVA_WIND, adaptive.level(2) > 0 ? 4 : 2});
            if (ph >= 2 || !boss) pool.add(new int[]{A_GRAB_WIND, 3});
            if (ph >= 4) pool.add(new int[]{A_BLADE_WIND, 7});
        } else if (d < 9) {
            pool.add(new int[]{A_SLAM_WIND, 3});
            pool.add(new int[]{A_BACKHAND_WIND, 2});
            pool.add(new int[]{A_BEAM_WIND, 2});
            pool.add(new int[]{A_DASH, 3});
            if (lanceCd <= 0) pool.add(new int[]{A_LANCE_WIND, 2});
            if (volleyCd <= 0) pool.add(new int[]{A_VOLLEY, 2});
            if (ph >= 2 || !boss) {
                pool.add(new int[]{A_GRAB_WIND, 2});
                pool.add(new int[]{A_FLY_WIND, 2});
            }
            if (ph >= 4) {
                pool.add(new int[]{A_BLADE_WIND, 5});
                pool.add(new int[]{A_LASERS_WIND, 3});
            }
        } else {
            pool.add(new int[]{A_BEAM_WIND, 3});
            pool.add(new int[]{A_DASH, 3});
            if (lanceCd <= 0) pool.add(new int[]{A_LANCE_WIND, 4});
            if (volleyCd <= 0) pool.add(new int[]{A_VOLLEY, 3});
            if (ph >= 2 || !boss) pool.add(new int[]{A_FLY_WIND, 3});
            if (ph >= 2 && blinkCd <= 0) pool.add(new int[]{A_BLINK, 2});
        }
        // Extra entries by tier and state are added on top of the range pool.
        if (boss && ph >= 3 && counterBeamCd <= 0 && d > 6) pool.add(new int[]{A_COUNTER_WIND, 2});
        if (boss && ph >= 2 && bombardCd <= 0) pool.add(new int[]{A_BOMBARD_CALL, 3});
        if (boss && ph >= 2 && units(level) > 0 && d > 5) pool.add(new int[]{A_BEAM_WIND, 4});
        if (boss && ph >= 3) {
            pool.add(new int[]{A_SWEEP_WIND, 3});
            pool.add(new int[]{A_RISE, 3});
            pool.add(new int[]{A_TEAR, 3});
            if (cageCd <= 0 && d < 16) pool.add(new int[]{A_CAGE, 3});
        }
        if (boss && ph >= 4 && units(level) > 0) pool.add(new int[]{A_CONVERGE, 3});
        int total = 0;
        for (int[] p : pool) {
            // The last move is weighted out and the one before halved, never below 1.
            if (p[0] == lastMove) p[1] = 0;
            else if (p[0] == prevMove) p[1] = Math.max(1, p[1] / 2);
            total += p[1];
        }
        // If every weight is zero the beam wind-up is the fallback.
        int move = A_BEAM_WIND;
        int r = total <= 0 ? 0 : random.nextInt(total);
        for (int[] p : pool) {
            // Walks the pool subtracting weights until the roll goes negative.
            if (p[1] > 0 && (r -= p[1]) < 0) { move = p[0]; break; }
        }
        if (move == A_DASH) {
            // Dash to the side behind the target's facing.
            Vec3 look = target.getLookAngle().multiply(1, 0, 1);
            look = look.lengthSqr() < 1e-3 ? forward().scale(-1) : look.normalize();
            Vec3 side = new Vec3(-look.z, 0, look.x).scale(random.nextBoolean() ? 3 : -3);
            aim = inArena(target.position().subtract(look.scale(2.5)).add(side));
        }
        if (move == A_BOMBARD_CALL) bombardCd = ph >= 3 ? 240 : 320;
        if (move == A_CAGE) cageCd = 500;
        // Blink is recorded in the move history by hand because startBlink() sets the action
        // itself.
        if (move == A_BLINK) {
            startBlink();
            prevMove = lastMove;
            lastMove = A_BLINK;
            moves++;
            return;
        }
        cooldowns(move);
        pick(move);
    }

    private void cooldowns(int move) {
        // Only these moves have their own cooldowns set on pick; others rely on the idle cooldown.
        switch (move) {
            case A_LANCE_WIND -> lanceCd = phase() >= 3 ? 70 : 100;
            case A_VOLLEY -> volleyCd = phase() >= 3 ? 60 : 90;
            case A_NOVA_WIND -> novaCd = 200;
            case A_COUNTER_WIND -> counterBeamCd = 300;
            default -> { }
        }
    }

    /** Living units of this fight, recounted every five ticks. */
    int units(ServerLevel level) {
        // Recounted every fifth tick, or when marked stale with -1 after a summon.
        if (tickCount % 5 == 0 || unitsSeen < 0) unitsSeen = UltronForces.alive(level, UNITS);
        return unitsSeen;
    }

    /**
     * -1 forces a recount on the next call.
     */
    private int unitsSeen = -1;

    void enlist(ServerLevel level, UltronUnitEntity u) {
        u.temporary = true;
        // Units are scaled for at least the player count from the last scale().
        int n = Math.max(players, UltronScaling.count(fighters()));
        UltronScaling.unit(u, n);
        u.power = UltronScaling.unitPower(n);
        BossFights.Fight f = BossFights.get(FIGHT);
        if (f != null) f.minion(u);
    }

    void summon(ServerLevel level, int ph) {
        // Each extra fighter beyond the first adds a unit of each kind, up to three.
        int extra = Math.min(3, Math.max(0, fighters().size() - 1));
        int bots = (ph == 2 ? 3 : 2) + extra;
        int drones = (ph == 2 ? 2 : ph == 3 ? 2 : 3) + extra;
        int heavies = ph == 3 ? 1 : 0;
        // Room caps total units at 10 plus 2 per extra fighter, minus those alive: three fighters
        // allow 14.
        int room = 10 + extra * 2 - UltronForces.alive(level, UNITS);
        List<Vec3> doors = arena.doors();
        // Spawns start at a random door and cycle through the doors.
        int i = random.nextInt(Math.max(1, doors.size()));
        for (int k = 0; k < bots + drones + heavies && room > 0; k++, room--) {
            Vec3 door = doors.isEmpty() ? position() : doors.get((i + k) % doors.size());
            UltronUnitEntity u;
            Vec3 at;
            // Heavies spawn first, then bots, then drones.
            if (k < heavies) {
                List<Mob> one = SafeSpawn.squad(level, door, 1.6, 0, 0, 1, UNITS);
                u = !one.isEmpty() && one.get(0) instanceof UltronUnitEntity h ? h : null;
                at = u != null ? u.position() : door;
            } else {
                boolean flyer = k >= heavies + bots;
                at = SafeSpawn.find(level, door, 1.6, k, flyer);
                float yaw = (float) (Mth.atan2(arena.centre().z - at.z, arena.centre().x - at.x) * Mth.RAD_TO_DEG) - 90F;
                u = flyer ? UltronForces.drone(level, at, yaw, UNITS) : UltronForces.bot(level, at, yaw, UNITS);
            }
            if (u != null) {
                enlist(level, u);
                // Non-drone units are given act(4) as they arrive.
                if (!(u instanceof UltronDroneEntity)) u.act(4);
                level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 1, at.z, 8, 0.4, 0.6, 0.4, 0.02);
            }
        }
        // Forces the next units() call to recount.
        unitsSeen = -1;
    }

    /** Lights up conduits (always the one nearest the target) as damaging zones. */
    void overload(ServerLevel level, int n, int ticks, int kind) {
        List<Vec3> all = arena.conduits();
        if (all.isEmpty()) return;
        long now = level.getGameTime();
        List<Vec3> lit = new ArrayList<>();
        int start = random.nextInt(all.size());
        // The conduit nearest the target is always chosen; without a target it is index 0.
        int near = 0;
        for (int i = 1; i < all.size(); ++i)
            if (target != null
                    && all.get(i).distanceToSqr(target.position()) < all.get(near).distanceToSqr(target.position()))
                near = i;
        Set<Integer> chosen = new HashSet<>();
        chosen.add(near);
        // The rest take every second index from a random start until n are chosen: eight conduits
        // from start 3 give 3, 5, 7 and 1.
        for (int k = 0; chosen.size() < Math.min(n, all.size()) && k < all.size(); ++k)
            chosen.add((start + k * 2) % all.size());
        for (int i : chosen) {
            Vec3 c = all.get(i);
            // Zones become live 40 ticks later and last the given ticks; the marks cover warning
            // and duration.
            zones.add(new double[]{c.x, c.y, c.z, now + 40L, now + 40L + ticks, i});
            lit.add(c);
            arena.overload(level, i, true);
        }
        marks(lit, 3.2F, 40 + ticks, kind);
    }

    boolean inZone(Vec3 at, double r) {
        long now = level().getGameTime();
        for (double[] z : zones)
            if (now >= z[3] && now < z[4] && Math.hypot(at.x - z[0], at.z - z[2]) < r) return true;
        return false;
    }

    private void hazards(ServerLevel level) {
        long now = level.getGameTime();
        // Shells drop from 16 blocks up 12 ticks before they are due.
        for (int i = shells.size() - 1; i >= 0; --i) {
            // Iterates backwards so removal does not skip entries.
            double[] s = shells.get(i);
            if (now >= s[3] - 12) {
                // Falls 16 blocks in 12 ticks, arriving when the shell is due.
                bolt(level, new Vec3(s[0], s[1] + 16, s[2]), new Vec3(0, -16.0 / 12.0, 0), 4, 12, 3.0, 0);
                shells.remove(i);
            }
        }
        for (int i = zones.size() - 1; i >= 0; --i) {
            double[] z = zones.get(i);
            // An expired zone switches its conduit off and is dropped.
            if (now >= z[4]) {
                if (arena != null) arena.overload(level, (int) z[5], false);
                zones.remove(i);
            } else if (now >= z[3]) {
                if (now % 4 == 0) level.sendParticles(BLUE, z[0], z[1] + 1.5, z[2], 6, 1.4, 1.5, 1.4, 0.05);
                // Live zones hurt every 10 game ticks within 3.2 blocks, sparing own units and
                // invalid players.
                if (now % 10 == 0) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(z[0] - 3.2, z[1] - 1, z[2] - 3.2, z[0] + 3.2, z[1] + 7, z[2] + 3.2)))
                        if (!UltronUnitEntity.ours(e) && Math.hypot(e.getX() - z[0], e.getZ() - z[2]) < 3.2
                                && !(e instanceof Player p && !valid(p)))
                            e.hurt(damageSources().indirectMagic(this, this), 6F);
                }
            }
        }
    }

    void begin(UltronArena arena, Vec3 spawn) {
        this.arena = arena;
        home = spawn;
        // Starts 16 blocks above the spawn with gravity off; intro() lowers it.
        setPos(spawn.x, spawn.y + 16, spawn.z);
        setNoGravity(true);
        act(A_INTRO);
    }

    private void intro(ServerLevel level) {
        stopMoving();
        if (actionTicks == 1) {
            sound(UltronRegistry.FLIGHT.get(), 3F, 0.7F);
            UltronAscension.introCamera(this, level);
        }
        // Descends at 0.42 a tick until near home height, on the ground, or after 60 ticks.
        if (getY() > home.y + 0.2 && !onGround() && actionTicks < 60) {
            setDeltaMovement(0, -0.42, 0);
            return;
        }
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(false);
        sound(ChronoRegistry.SLAM.get(), 3F, 0.7F);
        floorDust(level, position(), 2.5, 20);
        floorDust(level, position(), 4.0, 26);
        shake(40, 24, 0.9F);
        for (ServerPlayer p : fighters())
            TitleCard.card(p, Component.translatable("boss.melmelix.ultron_prime.title"),
                    Component.translatable("boss.melmelix.ultron_prime.subtitle"), 90);
        musicAll(1);
        progress();
        // The landing hands over to A_LAND, which recovers after 18 ticks.
        act(A_LAND);
        cooldown = 30;
    }

    void musicAll(int cue) {
        for (ServerPlayer p : fighters()) UltronNetwork.send(p, new UltronNetwork.Music(cue));
    }

    /**
     * Bar name keys indexed by phase minus one.
     */
    private static final String[] BAR = {"machine", "legion", "overload", "depths", "desperation"};
    /**
     * Dialogue keys per phase; taunt() speaks them 44 ticks apart.
     */
    private static final String[][] LINES = {{"wake1"}, {"p2a", "p2b"}, {"ov_a", "ov_b"}, {"p3a", "p3b", "p3c"},
            {"p4a", "p4b"}};

    private void taunt(ServerLevel level) {
        stopMoving();
        if (target != null) face(target.position(), 6F);
        // The wake-up roar: no lines.
        if (taunts < 0) {
            // The wake roar lasts 30 ticks and has no lines.
            if (actionTicks >= 30) { taunts = 0; recover(10); }
            return;
        }
        int ph = phase();
        String[] lines = LINES[Mth.clamp(ph - 1, 0, LINES.length - 1)];
        for (int i = 0; i < lines.length; ++i)
            if (actionTicks == 6 + i * 44) say(lines[i], 42);
        if (actionTicks == 2) {
            sound(UltronRegistry.PHASE.get(), 3F, 1F);
            bar.setName(Component.translatable("boss.melmelix.ultron_prime."
                    + BAR[Mth.clamp(ph - 1, 0, BAR.length - 1)]));
            progress();
            shells.clear();
        }
        // The taunt lasts 12 plus 44 ticks per line: three lines give 144, with the phase event at
        // 124.
        int len = 12 + lines.length * 44;
        if (actionTicks == len - 20) {
            if (ph == 2) {
                sound(UltronRegistry.ALARM.get(), 2.5F, 1F);
            } else if (ph == 3) {
                // Phase 3 collapses part of the arena; phase 4 collapses more and throws nearby
                // fighters back.
                arena.collapse(level, 1);
                shake(40, 30, 0.8F);
                sound(ChronoRegistry.SLAM.get(), 3F, 0.5F);
            } else if (ph == 4) {
                arena.collapse(level, 3);
                sound(UltronRegistry.BURST.get(), 3F, 0.8F);
                for (ServerPlayer p : fighters()) {
                    if (valid(p) && p.distanceTo(this) < 14) {
                        Vec3 dd = p.position().subtract(position()).multiply(1, 0, 1);
                        dd = dd.lengthSqr() < 1e-3 ? forward() : dd.normalize();
                        p.setDeltaMovement(dd.x * 2.2, 0.8, dd.z * 2.2);
                        p.hurtMarked = true;
                        ScreenFx.shake(p, 20, 0.8F);
                    }
                }
            }
        }
        if (actionTicks >= len) {
            // After the taunt, phase 2 can summon at once and phase 3 can overload after 60 ticks.
            if (ph == 2) summonCd = 0;
            if (ph == 3) overloadCd = 60;
            recover(8);
        }
    }

    private void toPhase(int ph) {
        entityData.set(PHASE, ph);
        // Same mapping as tier(): phases 3 and 4 are tier 3 and phase 5 is tier 4.
        int tier = ph <= 2 ? ph : ph <= 4 ? 3 : 4;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(tier >= 4 ? 0.34 : tier >= 3 ? 0.3 : 0.28);
        setNoGravity(false);
        setDeltaMovement(Vec3.ZERO);
        clash.cancel();
        held = null;
        taunts = 0;
        entityData.set(BEAMS, 0);
        // Boss mode hands the phase start to phases; other modes taunt.
        if (mode() == MODE_BOSS) phases.begin(ph);
        else act(A_TAUNT);
    }

    void testPhase(int ph) {
        ph = Mth.clamp(ph, 1, FLOORS.length);
        scripted = true;
        // Sets health to the floor of the phase before, so phase 3 starts at 68%.
        setHealth(getMaxHealth() * (ph == 1 ? 1F : FLOORS[ph - 2]));
        scripted = false;
        if (action() == A_WAIT || action() == A_INTRO) act(A_IDLE);
        toPhase(ph);
    }

    void testMove(int a) {
        queued = a;
        // The move runs on the next idle tick.
        if (action() == A_IDLE) cooldown = 0;
    }

    /** Sends the fight-progress percentage to the fighters when it changes. */
    void progress() {
        int ph = phase();
        float frac = getHealth() / getMaxHealth();
        // The phase's range runs from the previous floor to its own: phase 2 spans 84% to 68%.
        float hi = ph == 1 ? 1F : FLOORS[Mth.clamp(ph - 2, 0, FLOORS.length - 1)];
        float lo = FLOORS[Mth.clamp(ph - 1, 0, FLOORS.length - 1)];
        float within = Mth.clamp((hi - frac) / Math.max(0.01F, hi - lo), 0F, 1F);
        // Each phase adds 16 percent: phase 2 halfway, at 76%, gives 12 plus 16 plus 6.5,
        // truncated to 34.
        int pct = ascension != null ? ascension.percent() : (int) (12 + (ph - 1) * 16 + within * 13F);
        if (pct != lastProgress || tickCount % 100 == 0) {
            lastProgress = pct;
            for (ServerPlayer p : fighters()) UltronNetwork.send(p, new UltronNetwork.Indicator(pct, true));
        }
    }

    private void announce(int tactic, int lv) {
        int mode = mode();
        // Announcements only in boss or flashback mode, and not during the ascension.
        if (mode != MODE_BOSS && mode != MODE_FLASHBACK || ascension != null) return;
        String key = UltronAdaptive.KEYS[Mth.clamp(tactic, 0, 7)];
        // A first learned level is spoken and messaged; higher levels only get the escalation
        // message.
        if (lv <= 1) say("adapt_" + key, 60);
        Component msg = Component.translatable(lv <= 1 ? "message.melmelix.ultron_prime.adapt." + key
                : "message.melmelix.ultron_prime.adapt.escalate");
        for (ServerPlayer p : fighters()) UltronNetwork.send(p, new UltronNetwork.Sys(msg, 80, 16734780, false));
        if (level() instanceof ServerLevel level)
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY() + 1.6, getZ(), 24, 0.6, 0.8, 0.6, 0.2);
        sound(ChronoRegistry.WAKE.get(), 1.6F, 1.5F);
        // Tactic 2 also arms a long parry.
        if (tactic == 2) {
            parryReady = true;
            parryTicks = 170;
        }
    }

    public float blowCap() {
        // With 1400 max health one blow may take 49; lethal or scripted damage is uncapped.
        return !lethal && !scripted ? getMaxHealth() * BLOW_CAP : Float.MAX_VALUE;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client keeps vanilla damage handling.
        if (level().isClientSide) return super.hurt(source, amount);
        // Void and kill damage pass straight through; the flag is saved and restored so nested
        // calls stay lethal.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL) || lethal) {
            boolean was = lethal;
            lethal = true;
            try {
                return super.hurt(source, amount);
            } finally {
                lethal = was;
            }
        }
        if (scripted) return super.hurt(source, amount);
        Entity by = source.getEntity();
        // Own units' hits, direct or indirect, are ignored.
        if (UltronUnitEntity.ours(by) || UltronUnitEntity.ours(source.getDirectEntity())) return false;
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)) return false;
        int a = action();
        int mode = mode();
        if (mode == MODE_ACTOR) return false;
        // Siege mode, leaving, and phase transitions spark and take no damage.
        if (mode == MODE_SIEGE || a == A_DEPART) { spark(); return false; }
        if (phases.transitioning()) { spark(); return false; }
        // Intro, wait, taunt, the closing sequence, flashback scripts and the ascension all take
        // no damage.
        if (a == A_INTRO || a == A_WAIT || a == A_TAUNT || a == A_ENOUGH || (a >= A_ASCEND_IN && a <= A_DEAD)
                || a == A_FB_RESTRAIN || a == A_FB_COUNTER || ascension != null) return false;
        // During a freezing clash the hit goes to the clash instead.
        if (clash.active() && clash.freezes()) {
            clash.struck(by);
            return false;
        }
        // Melee means a player hitting directly within 6 blocks, without an explosion and while
        // not firing a beam.
        boolean melee = by instanceof Player && source.getDirectEntity() == by
                && by.distanceToSqr(this) < 36 && !source.is(DamageTypeTags.IS_EXPLOSION)
                && !(by instanceof Player beamer && PowerBeam.firing(beamer));
        // Only boss mode keeps threat and recent hitters.
        if (by instanceof Player attacker && mode == MODE_BOSS) {
            threat.merge(attacker.getUUID(), Math.min(amount, 40F), Float::sum);
            lastHitBy.put(attacker.getUUID(), level().getGameTime());
        }
        // Strafing dodges all damage but still teaches the adaptive brain.
        if (a == A_STRAFE) {
            spark();
            if (by instanceof LivingEntity) adaptive.observe(source, amount);
            return false;
        }
        // A ranged hit on the front of the shield is reflected.
        if (a == A_DEFLECT && !melee && by instanceof LivingEntity att && shieldFaces(att)
                && level() instanceof ServerLevel sl) {
            adaptive.observe(source, amount);
            reflect(sl, att);
            return false;
        }
        if (a == A_BLINK && !melee) amount *= 0.5F;
        if (by instanceof Player pl) {
            // A ready parry turns a close player hit into a fast backhand that starts four ticks
            // in.
            if (parryReady && melee && (a == A_IDLE || a == A_COMBO)) {
                parryReady = false;
                spark();
                sound(ChronoRegistry.CLANG.get(), 2F, 1.3F);
                say("parry", 40);
                face(pl.position(), 180F);
                chain = true;
                act(A_BACKHAND_WIND);
                actionTicks = 4;
                return false;
            }
            // The adaptive brain reduces damage from tactics it has learned.
            float share = mode != MODE_BOSS && mode != MODE_FLASHBACK ? 1F : adaptive.observe(source, amount);
            // A reduced hit remembers its tactic for respond() within 12 ticks.
            if (share < 1F) {
                amount *= share;
                respondTactic = adaptive.lastTactic();
                respondAt = tickCount;
                if (tickCount - wardFxAt >= 6 && level() instanceof ServerLevel wardLevel) {
                    wardFxAt = tickCount;
                    Vec3 to = pl.getEyePosition().subtract(chest());
                    UltronFx.send(wardLevel, 5, chest().add(to.normalize().scale(1.1)), to,
                            1.1F + 0.3F * adaptive.level(respondTactic), 8, 0);
                }
                if (random.nextInt(3) == 0) spark();
            }
        }
        // Boss mode lets phases change damage; staggered or stunned bosses take 50% more.
        if (mode == MODE_BOSS) amount = phases.harm(source, by, amount);
        if (a == A_STUN || a == A_STAGGER) amount *= 1.5F;
        // The floor check uses the capped amount, so a blow that would pass the floor stops
        // exactly on it.
        float floor = mode == MODE_FLASHBACK ? 0.6F : FLOORS[Mth.clamp(phase() - 1, 0, FLOORS.length - 1)];
        float least = getMaxHealth() * floor;
        if (getHealth() - Math.min(amount, blowCap()) <= least) {
            // Stop at the phase floor and advance.
            if (getHealth() > least + 0.5F) super.hurt(source, Math.max(0F, getHealth() - least));
            // Health is forced onto the floor with scripted set, then threshold() moves on.
            scripted = true;
            setHealth(least);
            scripted = false;
            if (by instanceof Player p) setLastHurtByPlayer(p);
            threshold();
            return true;
        }
        boolean r = super.hurt(source, amount);
        if (r && random.nextInt(6) == 0)
            sound(ChronoRegistry.HURT.get(), 1.4F, 0.8F + random.nextFloat() * 0.3F);
        // One accepted hit in five from a valid attacker makes it switch target.
        if (r && by instanceof LivingEntity l && valid(l) && random.nextInt(5) == 0) target = l;
        return r;
    }

    private void threshold() {
        // In flashback the floor ends the scene through UltronBoss.
        if (mode() == MODE_FLASHBACK) {
            UltronBoss.flashbackClimax(this);
            return;
        }
        int ph = phase();
        // Past the last floor the ascension starts; otherwise the next phase begins.
        if (ph >= FLOORS.length) enough();
        else toPhase(ph + 1);
    }

    void enough() {
        // Only once, in boss mode: it clears beams, shells, zones and any clash or carry, then the
        // ascension takes over.
        if (ascension == null && mode() == MODE_BOSS) {
            clash.cancel();
            held = null;
            setNoGravity(false);
            setDeltaMovement(Vec3.ZERO);
            entityData.set(BEAMS, 0);
            shells.clear();
            zones.clear();
            ascension = new UltronAscension(this);
            act(A_ENOUGH);
        }
    }

    void spark() {
        if (level() instanceof ServerLevel level)
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.5, getZ(), 6, 0.5, 0.7, 0.5, 0.15);
    }

    @Override
    public void setHealth(float health) {
        // Outside scripted changes, health falls no faster than the recent-loss budget and not below the floor.
        if (!level().isClientSide && !lethal && !scripted && tickCount > 0 && mode() != MODE_SIEGE) {
            // Drops are capped by the recent-loss budget and the phase floor: at 1400 health
            // asking 1300 with nothing lost lately falls only 73.5, to 1326.5.
            float now = getHealth();
            if (health < now) {
                float most = getMaxHealth() * BLOW_CAP * 1.5F;
                float fall = Math.max(0F, Math.min(now - health, most - lostLately));
                lostLately += fall;
                float floor = getMaxHealth()
                        * (mode() == MODE_FLASHBACK ? 0.6F : FLOORS[Mth.clamp(phase() - 1, 0, FLOORS.length - 1)]);
                // Health never drops below the phase floor here, but a value already under it is
                // kept.
                health = Math.max(now - fall, Math.min(now, floor));
            }
        }
        super.setHealth(health);
    }

    @Override
    public void die(DamageSource source) {
        // Death only happens from lethal damage or at zero health.
        if (!level().isClientSide && !lethal && getHealth() > 0F) return;
        super.die(source);
    }

    @Override
    public boolean slay() {
        // Only in boss mode, outside wait and intro, and before the ascension.
        if (level().isClientSide || mode() != MODE_BOSS || ascension != null) return false;
        int a = action();
        if (a == A_WAIT || a == A_INTRO) return false;
        scripted = true;
        // Sets the last floor and phase, then starts the ascension.
        setHealth(getMaxHealth() * 0.25F);
        scripted = false;
        entityData.set(PHASE, FLOORS.length);
        enough();
        return true;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Only beneficial effects can apply.
        return effect.getEffect().value().isBeneficial() && super.canBeAffected(effect);
    }

    void reset(ServerLevel level) {
        // Health is refilled before and after max health is reset, so it ends at the base 1400.
        scripted = true;
        setHealth(getMaxHealth());
        scripted = false;
        entityData.set(PHASE, 1);
        entityData.set(BEAMS, 0);
        bar.setName(Component.translatable("boss.melmelix.ultron_prime.machine"));
        clash.cancel();
        held = null;
        shells.clear();
        zones.clear();
        adaptive.clear();
        phases.reset();
        threat.clear();
        lastHitBy.clear();
        scaledMax = MAX_HEALTH;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
        scripted = true;
        setHealth(MAX_HEALTH);
        scripted = false;
        queued = -1;
        parryReady = false;
        ascension = null;
        setNoGravity(false);
        stopMoving();
        // Returns home, clears this fight's units and restores the arena before waiting again.
        if (home != null) teleportTo(home.x, home.y, home.z);
        UltronForces.clear(level, UNITS);
        if (arena != null) arena.restore(level);
        act(A_WAIT);
        BossFights.end(FIGHT);
        bar.removeAllPlayers();
        for (ServerPlayer p : level.players()) {
            UltronNetwork.send(p, new UltronNetwork.Indicator(0, false));
            UltronNetwork.send(p, new UltronNetwork.Music(0));
        }
    }

    void close(ServerLevel level, boolean restore) {
        // Ends the fight, optionally restores the arena, clears client state for every player in
        // the level and discards the boss.
        clash.cancel();
        UltronForces.clear(level, UNITS);
        if (arena != null && restore) arena.restore(level);
        BossFights.end(FIGHT);
        bar.removeAllPlayers();
        for (ServerPlayer p : level.players()) {
            UltronNetwork.send(p, new UltronNetwork.Indicator(0, false));
            UltronNetwork.send(p, new UltronNetwork.Music(0));
            UltronNetwork.send(p, new UltronNetwork.Cage(0, 0));
        }
        discard();
    }

    public void retreatTo(Vec3 next) {
        siegeAt = next;
        // The move only starts in siege mode; otherwise the point is just stored.
        if (mode() == MODE_SIEGE) {
            act(A_SIEGE_MOVE);
            sound(UltronRegistry.FLIGHT.get(), 3F, 1F);
        }
    }

    void makeActor() {
        // Actor mode is invulnerable and hovers.
        mode(MODE_ACTOR);
        setInvulnerable(true);
        setNoGravity(true);
        act(A_HOVER);
    }

    public void actorPose(int action) {
        act(action);
        // Beam poses keep their beam; others clear it.
        if (action != A_SWEEP && action != A_CLASH_BEAM && action != A_COUNTER_BEAM) entityData.set(BEAMS, 0);
    }

    public void actorPose(String name) { actorPose(actorState(name)); }

    public static int actorState(String name) {
        // Unknown or null names give the hover pose.
        return switch (name == null ? "" : name) {
            case "menace" -> A_MENACE;
            case "aware", "startle", "reach_back" -> A_REACH_BACK;
            case "seized", "struggle", "pulled" -> A_PULLED;
            case "flinch" -> A_FLINCH;
            case "stagger" -> A_STAGGER;
            case "fall", "stun" -> A_STUN;
            case "blast_wind" -> A_COUNTER_WIND;
            case "blast" -> A_COUNTER_BEAM;
            case "hurl" -> A_HURL;
            case "fly" -> A_FLY;
            case "gesture_open" -> A_GESTURE_OPEN;
            case "gesture_point" -> A_GESTURE_POINT;
            case "look_down" -> A_LOOK_DOWN;
            case "taunt" -> A_TAUNT;
            case "ascend" -> A_ASCEND;
            case "stand" -> A_ACTOR;
            default -> A_HOVER;
        };
    }

    public void actorMove(@Nullable Vec3 to, double blocksPerTick, boolean fly) {
        actorTo = to;
        // Negative speeds become zero, which stops movement.
        actorSpeed = Math.max(0, blocksPerTick);
        actorFly = fly;
    }

    public void actorFace(Vec3 at) { face(at, 180F); }

    public void actorBeam(boolean on, @Nullable Vec3 at) {
        if (on && at != null) {
            Vec3 dd = at.subtract(chest());
            // Aims the chest beam at the point.
            beam(1, (float) (Mth.atan2(dd.z, dd.x) * Mth.RAD_TO_DEG) - 90F,
                    (float) (-Mth.atan2(dd.y, dd.horizontalDistance()) * Mth.RAD_TO_DEG));
            return;
        }
        entityData.set(BEAMS, 0);
    }

    public void actorFire(Vec3 at) {
        if (level() instanceof ServerLevel level) {
            Vec3 from = hand(true);
            UltronBolt b = bolt(level, from, at.subtract(from).normalize().scale(1.0), 6, 0F, 0, 0);
            // Actor bolts deal no damage.
            if (b != null) b.harmless();
            sound(UltronRegistry.PLASMA_ORB.get(), 1.8F, 1F);
        }
    }

    public void actorRemove() { discard(); }

    /** Actor mode: moves toward the commanded point at the commanded speed. */
    private void actor(ServerLevel level) {
        stopMoving();
        int a = action();
        boolean fly = actorFly || airborne(a);
        setNoGravity(fly);
        if (actorTo != null) {
            Vec3 v = actorTo.subtract(position());
            // A walking actor moves only horizontally.
            if (!fly) v = v.multiply(1, 0, 1);
            double len = v.length();
            // It stops within 0.12 blocks, or when speed is zero, and drops the target point.
            if (!(len < 0.12) && !(actorSpeed <= 0)) {
                Vec3 step = v.scale(Math.min(actorSpeed, len) / len);
                setDeltaMovement(fly ? step : new Vec3(step.x, getDeltaMovement().y, step.z));
                hurtMarked = true;
            } else {
                setDeltaMovement(fly ? Vec3.ZERO : new Vec3(0, getDeltaMovement().y, 0));
                actorTo = null;
            }
        } else if (fly) {
            // Flying with no target point slows to a stop.
            setDeltaMovement(getDeltaMovement().scale(0.6));
        }
    }

    public void depart() {
        act(A_DEPART);
        sound(UltronRegistry.FLIGHT.get(), 3F, 0.8F);
    }

    /** Siege mode: hovers at a point and takes aimed shots at nearby players. */
    private void siege(ServerLevel level) {
        setNoGravity(true);
        stopMoving();
        int a = action();
        if (siegeAt == null) siegeAt = position();
        // Leaving climbs faster each tick, up to 1.6, and despawns after 60 ticks.
        if (a == A_DEPART) {
            setDeltaMovement(0, Math.min(1.6, 0.2 + actionTicks * 0.06), 0);
            if (actionTicks >= 60) discard();
            return;
        }
        // Retargets every 10 ticks to the nearest valid player within 48 blocks.
        if (tickCount % 10 == 0) {
            LivingEntity best = null;
            double bd = 48 * 48;
            for (Player p : level.players()) {
                double dd = p.distanceToSqr(this);
                if (dd < bd && valid(p)) { bd = dd; best = p; }
            }
            target = best;
        }
        if (a == A_SIEGE_MOVE) {
            Vec3 v = siegeAt.subtract(position());
            if (v.lengthSqr() < 1.5) {
                setDeltaMovement(Vec3.ZERO);
                act(A_SIEGE);
                cooldown = 50;
                if (target != null) say("siege" + (1 + random.nextInt(3)), 60);
            } else {
                // Moves at 30% of the remaining distance each tick, at most 1.1.
                setDeltaMovement(v.normalize().scale(Math.min(1.1, v.length() * 0.3)));
                face(siegeAt, 20F);
            }
            return;
        }
        // Bobs 0.4 blocks around the hover point.
        Vec3 v = siegeAt.add(0, Math.sin(tickCount * 0.07) * 0.4, 0).subtract(position());
        setDeltaMovement(v.scale(0.15));
        if (passive) {
            if (target != null) face(target.position(), 6F);
            if (a != A_SIEGE) act(A_SIEGE);
            return;
        }
        if (target == null) {
            if (a != A_SIEGE) act(A_SIEGE);
            return;
        }
        face(target.position(), 8F);
        // Aims for 14 ticks, fires on tick 20 and waits 70 to 109 ticks after.
        if (a == A_SIEGE_AIM) {
            if (actionTicks <= 14) aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
            if (actionTicks % 2 == 0) {
                Vec3 p = palm();
                level.sendParticles(EMBER, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0);
                ring(level, new Vec3(aim.x, target.getY(), aim.z), 1.6, MARK, 10);
            }
            if (actionTicks == 20) {
                Vec3 from = palm();
                bolt(level, from, aim.subtract(from).normalize().scale(1.3), 3, 6F, 1.6, 0);
                sound(ChronoRegistry.BLAST.get(), 1.8F, 1.4F);
            }
            if (actionTicks >= 30) {
                act(A_SIEGE);
                cooldown = 70 + random.nextInt(40);
            }
            return;
        }
        if (a != A_SIEGE) act(A_SIEGE);
        // Fires only within 40 blocks with line of sight.
        if (--cooldown <= 0 && distanceToSqr(target) < 1600 && hasLineOfSight(target)) {
            act(A_SIEGE_AIM);
            sound(ChronoRegistry.BLAST_UP.get(), 1.6F, 1.5F);
        }
    }

    private void updateBar(boolean show) {
        // Hiding removes all viewers; showing syncs viewers to the fighters.
        if (!show) {
            bar.removeAllPlayers();
            return;
        }
        List<ServerPlayer> in = fighters();
        for (ServerPlayer p : in) if (!bar.getPlayers().contains(p)) bar.addPlayer(p);
        for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) if (!in.contains(p)) bar.removePlayer(p);
    }

    @Override
    protected void tickDeath() {
        // Removed two ticks after death.
        if (++deathTime >= 2 && !level().isClientSide()) remove(Entity.RemovalReason.KILLED);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p) {
        super.stopSeenByPlayer(p);
        bar.removePlayer(p);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        bar.removeAllPlayers();
        // Removing the boss ends the boss fight in boss mode.
        if (!level().isClientSide && mode() == MODE_BOSS) BossFights.end(FIGHT);
        super.remove(reason);
    }

    /**
     * Never despawns by distance.
     */
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * Does not push other entities.
     */
    @Override
    protected void doPush(Entity e) { }

    @Override
    public boolean canBeLeashed() { return false; }

    /**
     * Allied with its own units.
     */
    @Override
    public boolean isAlliedTo(Entity e) { return UltronUnitEntity.ours(e) || super.isAlliedTo(e); }

    /**
     * No vanilla hurt or death sounds.
     */
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Override
    protected SoundEvent getDeathSound() { return null; }

    /**
     * Not saved to disk.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
