/*
 * Runs a scripted boss fight as one server-side state machine. Each AI step counts down the
 * per-act cooldowns and sends control to one handler per act. Each handler times its beats from
 * the act-tick counter and calls done() to return to idle, where choose() draws the next act by
 * weighted random pick. hurt() forces the health-threshold turns (rise at half health, frenzy at
 * 20% in phase two, down at the end), and each goes through endSetPiece first. Synched fields
 * carry act, beam end, phase flags and scale to clientFx and the culling box. Copies share the
 * class but run copyTick, tied to their master by UUID.
 */
package com.melmelix.mischief.loki;

import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.ultron.UltronScaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Loki, the arena boss: a melee/ranged AI with a set of acts on cooldowns, a second phase at half health
 * and a frenzy below 20% health. Clones, the giant illusion and maze decoys are copies of this same entity.
 */
public class LokiBossEntity extends PathfinderMob implements Enemy, Slayable {

    /**
     * Marks a copy rather than the real boss. copy() sets it, and tick, customServerAiStep, hurt,
     * slay and grippable all test it before doing anything else.
     */
    private static final EntityDataAccessor<Boolean> CLONE = SynchedEntityData.defineId(LokiBossEntity.class, EntityDataSerializers.BOOLEAN);
    /** Current act (one of the A_ constants). */
    private static final EntityDataAccessor<Integer> ACT = SynchedEntityData.defineId(LokiBossEntity.class, EntityDataSerializers.INT);
    /** Sceptre beam endpoint, or the zero vector when dark — drives both the client line and the AABB cull. */
    private static final EntityDataAccessor<Vector3f> BEAM = SynchedEntityData.defineId(LokiBossEntity.class, EntityDataSerializers.VECTOR3);
    /** Phase two (half health) — every cooldown tightens. */
    private static final EntityDataAccessor<Boolean> PHASE2 = SynchedEntityData.defineId(LokiBossEntity.class, EntityDataSerializers.BOOLEAN);
    /** Render scale: 1 normally, {@link #GIANT_SCALE} for the giant illusion. */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(LokiBossEntity.class, EntityDataSerializers.FLOAT);
    /** Frenzy below {@link #FRENZY_AT} health — cooldowns halve. */
    private static final EntityDataAccessor<Boolean> FRENZY = SynchedEntityData.defineId(LokiBossEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Act ids double as indexes into the cooldown array, so every act id must stay below that
     * array's length of 24. ACT carries the current id to the client, and start() switches on
     * these ids to pick a cooldown and a taunt.
     */
    public static final int A_IDLE = 0, A_COMBO = 1, A_BLINK = 2, A_BOLTS = 3, A_FAN = 4, A_CLONES = 5,
            A_BEAM = 6, A_MAZE = 7, A_HEX = 8, A_FLOOR = 9, A_RAIN = 10, A_OVERLOAD = 11,
            A_STAGGER = 12, A_DOWN = 13, A_RISE = 14, A_INTRO = 15, A_GIANT = 16, A_CHAIN = 17,
            A_STORM = 18, A_SUPERBEAM = 19, A_THRALLS = 20, A_FRENZY = 21;

    // act 15 (INTRO)
    /** Intro length, and the tick he lands on. */
    public static final int INTRO_TICKS = 112, INTRO_LAND = 44;
    /** Starting altitude above home for the intro descent. */
    public static final double INTRO_HIGH = 9.0;
    // act 14 (RISE)
    public static final int RISE_TICKS = 100;
    // act 21 (FRENZY)
    public static final int FRENZY_TICKS = 56;
    /** Health fraction that triggers the frenzy (only after phase 2). */
    public static final float FRENZY_AT = 0.2f;
    // act 16 (GIANT)
    /** Render scale of the giant illusion. */
    public static final float GIANT_SCALE = 11.0f;
    /** Fraction of max health in player damage that breaks the giant illusion early. */
    public static final float GIANT_BREAK = 0.05f;
    /** Ticks before the giant illusion fades on its own. */
    public static final int GIANT_LIFE = 152;
    /**
     * Ticks of warning before each giant slam. The slam spots are sampled this many ticks ahead: t
     * runs one behind actT, so the 48 slam samples at act tick 19 and lands at act tick 49.
     */
    public static final int SLAM_WARN = 30;
    /** Act ticks (minus one) at which each giant slam lands. */
    public static final int[] GIANT_SLAMS = {48, 88, 128};
    /**
     * Radius in blocks of each giant slam. The warning rings, the floor crack and the horizontal
     * hit check in giantSlam all use it.
     */
    public static final double GIANT_R = 3.6;

    // act 19 (SUPERBEAM)
    /** Charge before the flat sky-line fires. */
    public static final int SB_CHARGE = 30;
    /** Sky-line duration once fired. */
    public static final int SB_SKY = 46;
    /** The turn-and-settle beat between the sky pass and the low beam. */
    public static final int SB_TURN = 16;
    /** Charge before the low beam starts its slow sweep. */
    public static final int SB_WARM = 12;
    /** Low sweep duration (one pass; frenzy runs two opposing passes). */
    public static final int SB_SWEEP = 50;
    /** The low beam's fixed length (blocks). */
    public static final double SB_REACH = 16.0;
    /** Height of the low beam's gem above his feet. */
    public static final double SB_LOW = 0.5;
    /** How far in front of him the low beam starts. */
    public static final double SB_FWD = 1.45;

    // act 17 (CHAIN)
    /** Ticks between consecutive teleport-strikes (frenzy uses 9). */
    public static final int CHAIN_GAP = 12;
    /** Ticks of warning before each strike lands. */
    public static final int CHAIN_LEAD = 14;
    /** Sceptre wind-up before the beam lights (also the client charge-FX window). */
    public static final int BEAM_CHARGE = 15;
    /** How long the beam burns. */
    public static final int BEAM_FIRE = 50;
    /** Sceptre channel before the overload burst (also the client charge-FX window). */
    public static final int OVERLOAD_CHARGE = 50;
    /** Radius of the overload burst. */
    public static final double OVERLOAD_REACH = 9.0;

    /**
     * Dust colours as red, green and blue floats between 0 and 1. ring, puff and the act effects
     * build their particle options from them.
     */
    static final Vector3f GREEN = new Vector3f(0.3f, 0.95f, 0.42f);
    static final Vector3f DEEP = new Vector3f(0.1f, 0.55f, 0.22f);
    static final Vector3f GOLD = new Vector3f(0.9f, 0.7f, 0.3f);
    static final Vector3f BLUE = new Vector3f(0.35f, 0.65f, 1.0f);
    static final Vector3f ICE = new Vector3f(0.75f, 0.9f, 1.0f);
    /**
     * Max health with one fighter. attributes() registers it, and scaleFor multiplies it by the
     * per-player health factor.
     */
    public static final double BASE_HEALTH = 640.0;

    /**
     * The battle this boss or copy belongs to. Null disables gripping, taunts and damage on the
     * real boss, and makes it discard itself on its next AI step. A copy with no fight bursts on
     * its next tick.
     */
    LokiBattle.Fight fight;
    /**
     * Server ticks spent in the current act. act() zeroes it and customServerAiStep adds one
     * before dispatching, so a handler first sees 1. That is why every set-up branch tests actT ==
     * 1.
     */
    private int actT;
    /**
     * Per-act cooldowns in ticks, indexed by the A_ constants and decremented every AI step. An
     * act is offered once its entry is zero or below, and start() writes the new span. Entries
     * keep falling below zero afterwards, since only the test against zero is used.
     */
    private final int[] cd = new int[24];
    /**
     * Countdown to the next choose() call while idle. done() resets it to a short random pause,
     * and an idle tick where nothing is chosen retries after 8 ticks.
     */
    private int decide = 40;
    /**
     * Countdown to the next path request. Idle movement and the copies' circling both use it, each
     * on its own entity.
     */
    private int repath;
    /**
     * Countdown to the next pickTarget call, reset to 30 to 49 ticks each time. A dead or invalid
     * target forces an earlier pick.
     */
    private int retarget;
    /**
     * Ticks before a player's hit may trigger another swap with a copy. swap() sets it to 120
     * after each successful swap.
     */
    private int swapCd = 100;
    /**
     * Ticks before an optional taunt may play. taunt() resets it to 160 whenever any line is sent,
     * forced or not.
     */
    private int tauntCd = 160;
    /**
     * Shared quiet window after a big move. While it is above zero, choose() offers none of the
     * phase-two spells or set pieces, though their own cooldowns may be done.
     */
    private int bigCd;
    /**
     * The giant copy raised by the current giant act. It is cleared when the giant is burst,
     * whether it breaks, fades or the set piece is cut short.
     */
    @Nullable
    private LokiBossEntity giant;
    /**
     * Reset at the start of each giant act. Each tick it is compared with GIANT_BREAK of max
     * health, e.g. 32 damage at 640 max health.
     */
    private float giantHurt; // player damage banked while the giant stands
    /**
     * Ground spots under the fighters, sampled at each slam's warning tick. The slam lands on
     * these fixed spots, not where the fighters have moved since.
     */
    private final List<Vec3> slamMarks = new ArrayList<>();
    /**
     * Strike count for the current chain act. At act tick 1, chainSpots and chainFoes are filled
     * with this many nulls, so set(k) is valid for every strike index.
     */
    private int chainN;
    /**
     * Ticks between chain strikes for the current run: CHAIN_GAP normally, 9 in frenzy. It is
     * fixed at act start, so a frenzy beginning mid-chain does not change it.
     */
    private int chainGap;
    /**
     * Landing spot per strike, filled 14 ticks before that strike. It stays null when no ground
     * was found, and the strike is then skipped.
     */
    private final List<Vec3> chainSpots = new ArrayList<>();
    /**
     * The fighter each strike turns toward, at the same index as chainSpots.
     */
    private final List<LivingEntity> chainFoes = new ArrayList<>();
    /**
     * Centre of the current storm wave, recomputed at each wave from the fighters' centroid.
     */
    private Vec3 stormCentre;
    /**
     * Radius of the current storm wave: the farthest fighter's distance from the centre plus 5,
     * kept between 8 and 15.
     */
    private double stormReach;
    /**
     * Seed drawn once per storm. Each wave derives its own seed and pattern from it and the wave
     * index.
     */
    private int stormSeed;
    /**
     * Number of storm waves in this cast: 4, or 5 in frenzy. The act length is derived from it.
     */
    private int stormWaves;
    /**
     * Heading in radians in the x/z plane, measured from +x. During the sky-line it is the bearing
     * the sweep centres on; after landing it becomes the start bearing of the low sweep.
     */
    private double sbYaw;
    /**
     * Plus or minus one: the side the low sweep starts from and the way it turns.
     */
    private double sbSign;
    /**
     * Low-sweep passes: one normally, two opposite passes in frenzy.
     */
    private int sbPasses;
    /**
     * Set on chain afterimages so that hitting one does not burn the attacker the way a maze decoy
     * does.
     */
    private boolean afterimage;
    /**
     * Current foe of the real boss. Copies read their master's field instead of choosing their
     * own.
     */
    @Nullable
    private LivingEntity target;
    /**
     * Sceptre beam heading as a unit vector. It aims straight at the target while charging, then
     * turns toward it by a capped angle each tick while firing.
     */
    private Vec3 beamDir;
    /**
     * Ground marks for the floor and rain acts. For rain, markTimes holds each mark's firing tick
     * at the same index, so the two lists are always appended together.
     */
    private final List<Vec3> marks = new ArrayList<>();
    private final List<Integer> markTimes = new ArrayList<>();
    /**
     * Where the maze ring is centred: the target's position at act tick 1, or his own position
     * with no target.
     */
    private Vec3 mazeCentre;
    /**
     * The decoys of the running maze, burst and cleared by endMaze or endSetPiece.
     */
    private final List<LokiBossEntity> maze = new ArrayList<>();
    /**
     * Set by a player's hit on the real boss during the maze, and by a grip. The maze tick checks
     * it each tick after the decoys appear.
     */
    private boolean mazeBroken;
    /**
     * Ground spot picked at the start of a blink. It may stay null, and he then reappears where he
     * vanished.
     */
    private Vec3 blinkTo;
    /**
     * Feet height saved when an act lifts him. The lift is applied as an offset from it, and he
     * can be set back onto it exactly.
     */
    private double floatBase;
    /**
     * UUID of the boss that made this copy. copies() and copyTick only accept copies whose master
     * matches.
     */
    private UUID master;
    /**
     * Remaining ticks for a copy. -1 on the real boss, which never reads it.
     */
    private int life = -1;
    /**
     * True for standing copies: maze decoys, the giant and chain afterimages. They skip circling
     * and shooting, and a hit bursts them with glass shards.
     */
    private boolean mazeCopy;
    /**
     * Ticks until a moving copy's next weak bolt. copy() starts it at 30 to 69, and copyTick then
     * rearms it at 50 to 79.
     */
    private int copyBolt = 60;

    /**
     * Boss bar tinted with the shared palette. Only the real boss updates its progress each server
     * tick; it is renamed at the rise and darkens the screen in frenzy.
     */
    final ServerBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.loki_boss"), BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.NOTCHED_10).palette(LokiRegistry.PALETTE);

    /**
     * Tick the current act began, kept on both sides: act() sets it on the server and
     * onSyncedDataUpdated on the client. clientFx times its charge effects as tickCount minus this
     * value.
     */
    public int actStart;
    /**
     * Gem position for client effects. clientFx falls back to 1.5 blocks above his feet while it
     * is null.
     */
    public Vec3 gemSeen;
    /**
     * Longest hold in ticks before a grip slips. gripHold compares tickCount against the hold
     * start plus this.
     */
    public static final int GRIP_MAX = 120;
    /**
     * Ticks after a grip ends before grippable() allows another.
     */
    public static final int GRIP_REST = 240;
    /**
     * Tick at which the current grip lapses, kept 3 ticks ahead by each gripHold. Zero means not
     * held.
     */
    private int heldUntil;
    /**
     * Last tick the current grip may be refreshed before it slips.
     */
    private int heldMax;
    /**
     * Tick before which grippable() refuses a new grip.
     */
    private int gripFreeAt;
    /**
     * Set when a grip outlasted GRIP_MAX. On release this snaps him home.
     */
    private boolean slipped;

    /**
     * Every Loki entity, copies included, is persistent so it is not despawned, and grants no
     * experience.
     */
    public LokiBossEntity(EntityType<? extends LokiBossEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * Default attributes for the entity type. MAX_HEALTH starts at the one-fighter value, and
     * scaleFor raises it later.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, BASE_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    /**
     * Registers the synched fields with their defaults: not a copy, idle act, a zero beam vector
     * (dark), phase one, scale 1 and no frenzy.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CLONE, false);
        builder.define(ACT, A_IDLE);
        builder.define(BEAM, new Vector3f());
        builder.define(PHASE2, false);
        builder.define(SCALE, 1f);
        builder.define(FRENZY, false);
    }

    /**
     * Only the float goal is registered, so he keeps his head above liquid. Targeting and movement
     * come from the AI step below.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // All combat runs from the manual server AI step.
    }

    // ── Client-facing read API ─────────────────────────────────────────────────────

    public boolean isClone() { return this.entityData.get(CLONE); }

    /**
     * Reads the synched act, so the client sees the same value the server last set.
     */
    public int act() { return this.entityData.get(ACT); }

    public boolean phase2() { return this.entityData.get(PHASE2); }

    public boolean down() { return act() == A_DOWN; }

    public float giantScale() { return this.entityData.get(SCALE); }

    /** True for the scaled-up giant illusion. */
    public boolean giantIllusion() { return giantScale() > 1.01f; }

    public boolean frenzy() { return this.entityData.get(FRENZY); }

    /** Server ticks into the current act. */
    int actTicks() { return actT; }

    /**
     * For the giant at scale 11, the box grows 9.9 blocks sideways and 23.1 blocks up. Otherwise,
     * with a lit beam, it is widened to reach one block past the beam end.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The giant illusion and a long beam both reach far past the hitbox; grow the cull box to match.
        AABB box = super.getBoundingBoxForCulling();
        if (giantIllusion()) {
            float s = giantScale();
            return box.inflate(s * 0.9, 0.0, s * 0.9).expandTowards(0, s * 2.1, 0);
        }
        var end = beamEnd();
        return end == null ? box : box.minmax(new AABB(end, end).inflate(1.0));
    }

    /** Live Sceptre ray endpoint, or null when dark. */
    @Nullable
    public Vec3 beamEnd() {
        // A squared length under 1e-6 counts as the zero vector, which beam(null) writes to mean
        // dark.
        var v = this.entityData.get(BEAM);
        return v.lengthSquared() < 1.0e-6f ? null : new Vec3(v.x, v.y, v.z);
    }

    /**
     * The server sets actStart inside act(). On the client, this hook is where a changed ACT value
     * restarts the act timer.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (ACT.equals(key)) this.actStart = this.tickCount; // the Sceptre windup reads THIS
    }

    /**
     * Every act change that should restart timing goes through here, resetting actT and actStart
     * together. Overload's hand-off and the grip release afterwards set actT to 1 and 30 instead
     * of 0.
     */
    private void act(int a) {
        this.entityData.set(ACT, a);
        this.actStart = this.tickCount;
        this.actT = 0;
    }

    /**
     * Grips are refused in acts that must run to the end, like the intro, rise, frenzy and down,
     * and in acts where he teleports. Also refused on the client, on copies, with no fight, while
     * invisible, and during GRIP_REST after a grip.
     */
    public boolean grippable() {
        // Not grippable on the client, as a copy, while invisible, shortly after a grip, or in acts that can't be interrupted.
        if (level().isClientSide || isClone() || fight == null || isInvisible() || tickCount < gripFreeAt) return false;
        int a = act();
        return a != A_DOWN && a != A_RISE && a != A_INTRO && a != A_FRENZY && a != A_BLINK && a != A_CHAIN;
    }

    public boolean gripTake(ServerPlayer by) {
        // endSetPiece runs before act(A_STAGGER) because it reads the old act to decide whether to
        // ground him. The first hold lasts 3 ticks and can be renewed up to GRIP_MAX ticks from
        // now.
        if (!(level() instanceof ServerLevel level) || !grippable()) return false;
        endSetPiece(level); // whatever he's doing is cut short
        this.mazeBroken = true;
        getNavigation().stop();
        act(A_STAGGER);
        this.heldUntil = this.tickCount + 3;
        this.heldMax = this.tickCount + GRIP_MAX;
        this.slipped = false;
        return true;
    }

    public boolean gripHold() {
        // Renews the hold by 3 ticks while still staggered. Past heldMax it sets slipped and stops
        // renewing, so heldUntil lapses and the next AI step releases him and blinks him home.
        if (this.heldUntil <= 0 || act() != A_STAGGER) return false;
        if (this.tickCount > this.heldMax) { this.slipped = true; return false; }
        this.heldUntil = this.tickCount + 3;
        return true;
    }

    /** Starts the scripted entrance instead of fighting straight away. */
    void beginIntro() {
        // Sets the act before gravity is turned off. intro() repeats setNoGravity at its first
        // tick, so the order matters little here.
        act(A_INTRO);
        setNoGravity(true); // the descent is scripted
    }

    private void beam(@Nullable Vec3 end) {
        // The endpoint is narrowed to floats for the synched vector. Null writes the zero vector
        // that beamEnd reads as dark.
        this.entityData.set(BEAM, end == null ? new Vector3f() : new Vector3f((float) end.x, (float) end.y, (float) end.z));
    }

    // ── Targeting ──────────────────────────────────────────────────────────────────

    /** Loki's side: any Loki entity (boss, clones, giant) and the Chitauri. */
    public static boolean allied(Entity e) {
        // The instanceof check comes first, so copies and the giant count as allies. Other types
        // match when their registry path begins with "chitauri"; null is never allied.
        if (e instanceof LokiBossEntity) return true;
        if (e == null) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return id != null && id.getPath().startsWith("chitauri");
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Adds Loki's side to the usual team check, so his own and allied attacks are filtered by
        // isAlliedTo as well.
        return allied(other) || super.isAlliedTo(other);
    }

    /** Base attack power × the fight's per-player damage scale. */
    private float dmg(float base) {
        // With no fight the base value is used as is. For example, base 8 with a scale of 1.5
        // deals 12.
        return base * (fight != null ? fight.damageScale : 1f);
    }

    /** Cooldowns shrink in phase two (×0.72) and more in frenzy (×0.5). */
    private int cooldown(int ticks) {
        // Frenzy is tested first, so it wins over phase two. Example: the beam's 320 becomes 230
        // in phase two (320 × 0.72 = 230.4, truncated) and 160 in frenzy.
        if (frenzy()) return (int) (ticks * 0.5f);
        return phase2() ? (int) (ticks * 0.72f) : ticks;
    }

    /**
     * Scales max health and damage to the number of fighters present (1..6, see {@link UltronScaling}),
     * keeping his current health fraction.
     */
    void scaleFor(int players) {
        // The 0.5 tolerance skips rewrites when the target barely changes. Health is rescaled by
        // its fraction: at 320 of 640, a new max of 960 gives 480. The damage scale is updated
        // even when health is not touched.
        players = Mth.clamp(players, 1, 6);
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        double want = BASE_HEALTH * UltronScaling.health(players);
        if (Math.abs(max.getBaseValue() - want) > 0.5) {
            float frac = getHealth() / getMaxHealth();
            max.setBaseValue(want);
            setHealth((float) (want * frac)); // grow into it; never re-fills a half-health boss on a roster change
        }
        if (fight != null) fight.damageScale = UltronScaling.damage(players);
    }

    // ── Body tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // The client only draws effects. On the server, copies skip the bar, so only the real boss
        // sets its progress, clamped to 0..1.
        super.tick();
        if (level().isClientSide) {
            clientFx();
            return;
        }
        if (isClone()) return;
        this.bossBar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f));
    }

    /**
     * t counts client ticks since the synched act changed. The giant returns after its own dust,
     * so no other effect is drawn on it.
     */
    private void clientFx() {
        if (isInvisible()) return;
        int a = act();
        int t = this.tickCount - this.actStart;
        if (giantIllusion()) {
            // Large green dust drifting up around the giant illusion.
            float s = giantScale();
            // Three particles a tick, spread over the giant's scaled width and about 1.9 times its
            // scale in height.
            for (int i = 0; i < 3; i++) {
                level().addParticle(new DustParticleOptions(GREEN, 2.5f),
                        getX() + (random.nextDouble() - 0.5) * s, getY() + random.nextDouble() * s * 1.9,
                        getZ() + (random.nextDouble() - 0.5) * s, 0, 0.05, 0);
            }
            return;
        }
        // Frenzy: a constant soul-fire flicker and green dust.
        if (frenzy() && !isClone() && a != A_DOWN) {
            level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, getX() + (random.nextDouble() - 0.5) * 0.9,
                    getY() + random.nextDouble() * 1.6, getZ() + (random.nextDouble() - 0.5) * 0.9, 0, 0.04, 0);
            if (tickCount % 2 == 0) level().addParticle(new DustParticleOptions(GREEN, 1.2f),
                    getX() + (random.nextDouble() - 0.5) * 1.2, getY() + 0.2 + random.nextDouble() * 1.8,
                    getZ() + (random.nextDouble() - 0.5) * 1.2, 0, 0.02, 0);
        }
        // Two dust motes orbit at radius 1.1 during the descent, at different heights, stepping
        // 0.55 rad a tick and offset from each other by 3 ticks.
        if (a == A_INTRO && t < INTRO_LAND) {
            for (int i = 0; i < 2; i++) {
                double ang = (tickCount + i * 3) * 0.55;
                double r = 1.1;
                level().addParticle(new DustParticleOptions(i == 0 ? GREEN : GOLD, 1.3f),
                        getX() + Math.cos(ang) * r, getY() + 0.2 + i * 0.9, getZ() + Math.sin(ang) * r, 0, 0.08, 0);
            }
        }
        // The charge windows of the superbeam and the thralls summon draw END_ROD particles
        // inward: each starts at a random offset of up to 2 blocks and moves by -0.1 of that
        // offset, toward the gem.
        if ((a == A_SUPERBEAM && t < SB_CHARGE) || (a == A_THRALLS && t < 20)) {
            Vec3 g = gemSeen != null ? gemSeen : position().add(0, 1.5, 0);
            for (int i = 0; i < 3; i++) {
                double ox = (random.nextDouble() - 0.5) * 4.0, oy = (random.nextDouble() - 0.5) * 4.0, oz = (random.nextDouble() - 0.5) * 4.0;
                level().addParticle(ParticleTypes.END_ROD, g.x + ox, g.y + oy, g.z + oz, -ox * 0.1, -oy * 0.1, -oz * 0.1);
            }
        }
        // Same inward stream for the beam and overload wind-ups, with a tighter 1.2-block spread
        // and a slightly faster pull.
        if ((a == A_BEAM && tickCount - actStart < BEAM_CHARGE) || (a == A_OVERLOAD && tickCount - actStart < OVERLOAD_CHARGE)) {
            Vec3 g = gemSeen != null ? gemSeen : position().add(0, 1.5, 0);
            for (int i = 0; i < 2; i++) {
                double ox = (random.nextDouble() - 0.5) * 2.4, oy = (random.nextDouble() - 0.5) * 2.4, oz = (random.nextDouble() - 0.5) * 2.4;
                level().addParticle(ParticleTypes.END_ROD, g.x + ox, g.y + oy, g.z + oz, -ox * 0.12, -oy * 0.12, -oz * 0.12);
            }
        }
    }

    // ── The fight ──────────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        // super runs first. The server branch then splits copies off to copyTick, before any
        // cooldown or act state of the real boss is touched.
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        if (isClone()) { copyTick(level); return; }
        // Only the entity the fight holds as its boss runs the AI. A second or stale one puffs and
        // is removed at once.
        if (fight == null || fight.boss != this) { puff(level, position()); discard(); return; } // not the fight's boss: vanish

        // All cooldowns tick down together before anything else, so a cooldown set this tick
        // counts from the next one.
        for (int i = 0; i < cd.length; i++) cd[i]--;
        swapCd--; tauntCd--; bigCd--; actT++;

        int a = act();
        // While gripped he hangs in place; once released he gets back to the fight.
        if (this.heldUntil > 0) {
            // While held and still staggered he stands still and actT stays 0, so the stagger
            // timer does not run while gripped. The return also skips targeting, the act handler
            // and the arena check.
            if (this.tickCount <= this.heldUntil && a == A_STAGGER) { getNavigation().stop(); this.actT = 0; return; }
            // Release: the grip is cleared and a cooldown of GRIP_REST ticks starts. It runs
            // whether the grip lapsed or another act took over.
            this.heldUntil = 0;
            this.gripFreeAt = this.tickCount + GRIP_REST;
            if (a == A_STAGGER) {
                // Stagger ends at 60, so starting from 30 leaves about 30 more ticks.
                this.actT = 30; // a shorter stagger after a grip
                setNoGravity(false);
                if (this.slipped && fight.home != null) blinkTo(level, fight.home, getYRot()); // held too long → snap home to reset spacing
            }
            this.slipped = false;
        }
        // Down and intro return before targeting, so neither changes target nor gets pulled back
        // by the arena check.
        if (a == A_DOWN) { downTick(level); return; }
        if (a == A_INTRO) { intro(level); return; }

        // The target is re-picked on the timer, when missing, or as soon as it stops being valid.
        if (--this.retarget <= 0 || this.target == null || !valid(this.target)) {
            this.target = pickTarget(level);
            this.retarget = 30 + random.nextInt(20);
        }

        // Each handler advances its own act by actT and calls done() or act() to leave it. The
        // default case covers A_IDLE and any act id without a handler.
        switch (a) {
            case A_COMBO -> combo(level);
            case A_BLINK -> blink(level);
            case A_BOLTS -> bolts(level);
            case A_FAN -> fan(level);
            case A_CLONES -> clones(level);
            case A_BEAM -> beamTick(level);
            case A_MAZE -> mazeTick(level);
            case A_HEX -> hex(level);
            case A_FLOOR -> floor(level);
            case A_RAIN -> rain(level);
            case A_OVERLOAD -> overload(level);
            case A_STAGGER -> stagger(level);
            case A_RISE -> rise(level);
            case A_GIANT -> giantTick(level);
            case A_CHAIN -> chain(level);
            case A_STORM -> storm(level);
            case A_SUPERBEAM -> superbeam(level);
            case A_THRALLS -> thralls(level);
            case A_FRENZY -> frenzyTick(level);
            default -> idle(level);
        }

        // Keep him inside the arena: outside it (except during blink, maze and chain) he blinks home.
        if (fight.arena != null && !fight.arena.inflate(1.0).contains(position())
                && a != A_BLINK && a != A_MAZE && a != A_CHAIN)
            blinkTo(level, fight.home, getYRot());
    }

    /**
     * A target must be alive, in his level, and not a spectator or creative player. With an arena,
     * it must be within the arena grown by 2 blocks.
     */
    private boolean valid(LivingEntity t) {
        return t.isAlive() && t.level() == level()
                && (!(t instanceof Player p) || (!p.isSpectator() && !p.isCreative()))
                && (fight == null || fight.arena == null || fight.arena.inflate(2).contains(t.position()));
    }

    /**
     * Returns null when the fight has no fighters, which drops him into the healing idle branch.
     */
    @Nullable
    private LivingEntity pickTarget(ServerLevel level) {
        List<ServerPlayer> all = fight.fighters(level);
        if (all.isEmpty()) return null;
        // Two times in five he turns on whoever hit him recently; otherwise the nearest fighter.
        var last = getLastHurtByMob();
        // The recent-attacker pick needs that player to still be a fighter and to have hit him
        // within the last 100 ticks. The nextInt(5) < 2 draw gives the two-in-five chance.
        if (last instanceof ServerPlayer sp && all.contains(sp) && tickCount - getLastHurtByMobTimestamp() < 100 && random.nextInt(5) < 2)
            return sp;
        return all.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    // ── Decision + positioning ──────────────────────────────────────────────────────

    private void idle(ServerLevel level) {
        // With no target he stands and heals 1% of max health every 20 ticks, 6.4 per second at
        // 640 max.
        if (this.target == null) {
            getNavigation().stop();
            if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) heal(getMaxHealth() * 0.01f);
            return;
        }
        getLookControl().setLookAt(target, 30.0f, 30.0f);
        double d = Math.sqrt(distanceToSqr(this.target));

        // While decide counts down he keeps moving. A tick that chooses nothing retries after 8
        // ticks instead of every tick.
        if (--this.decide <= 0) {
            int next = choose(level, d);
            if (next != A_IDLE) { start(level, next); return; }
            this.decide = 8;
        }

        // Paths are refreshed every 12 to 19 ticks, not every tick.
        if (--this.repath <= 0) {
            this.repath = 12 + random.nextInt(8);
            // Far away, or sometimes when the combo is ready, he walks straight in; otherwise he circles.
            if (d > 10.0 || (cd[A_COMBO] <= 0 && random.nextInt(3) == 0)) {
                // The ready-combo case gives a one-in-three chance per repath of closing in
                // instead of circling.
                getNavigation().moveTo(this.target, 1.15 * pace());
            } else {
                // Takes the bearing from the target to him and turns it ±0.7 rad (about 40°). A
                // point 5.5 to 8 blocks out on that bearing gives the circling step.
                double ang = Math.atan2(getZ() - target.getZ(), getX() - target.getX()) + (random.nextBoolean() ? 0.7 : -0.7);
                double r = 5.5 + random.nextDouble() * 2.5;
                // Circle on solid arena ground only.
                var ground = arenaGround(level, target.position().add(Math.cos(ang) * r, 0, Math.sin(ang) * r));
                // No ground found skips this repath, and he keeps his current path.
                if (ground != null) getNavigation().moveTo(ground.x, ground.y, ground.z, 1.05 * pace());
            }
        }
    }

    /** Movement tempo — frenzy closes and re-routes faster too. */
    private double pace() {
        return frenzy() ? 1.3 : 1.0;
    }

    private int choose(ServerLevel level, double d) {
        // Builds parallel arrays of candidate acts and weights from range, line of sight, phase
        // and cooldowns. Each act is added at most once, so 24 slots are always enough.
        boolean los = hasLineOfSight(this.target);
        boolean p2 = phase2();
        int[] acts = new int[24];
        float[] w = new float[24];
        int n = 0;

        if (d < 3.8 && cd[A_COMBO] <= 0) { acts[n] = A_COMBO; w[n++] = 7f; }
        if (d > 5.0 && d < 22.0 && cd[A_BLINK] <= 0) { acts[n] = A_BLINK; w[n++] = 3f; }
        if (d > 4.0 && los && cd[A_BOLTS] <= 0) { acts[n] = A_BOLTS; w[n++] = 3f; }
        if (d > 4.0 && d < 18.0 && los && cd[A_FAN] <= 0) { acts[n] = A_FAN; w[n++] = 3f; }
        if (cd[A_CLONES] <= 0 && copies(level).isEmpty()) { acts[n] = A_CLONES; w[n++] = 2.5f; }
        if (d > 6.0 && d < 26.0 && los && cd[A_BEAM] <= 0) { acts[n] = A_BEAM; w[n++] = 2.5f; }
        // The five phase-two spells are only offered while bigCd is done, as well as their own
        // cooldowns.
        if (p2) {
            for (int a : new int[]{A_MAZE, A_HEX, A_FLOOR, A_RAIN, A_OVERLOAD}) {
                // The maze never runs while copies are out; the big moves also wait out bigCd.
                if (cd[a] <= 0 && (a != A_MAZE || copies(level).isEmpty()) && bigCd <= 0) { acts[n] = a; w[n++] = a == A_OVERLOAD ? 1.8f : 2.4f; }
            }
        }
        // The set pieces share bigCd on top of their own cooldowns; frenzy weights them up.
        float big = frenzy() ? 1.5f : 1f;
        // Frenzy multiplies the set-piece weights by 1.5, so they win more often against the basic
        // moves.
        if (this.bigCd <= 0) {
            if (cd[A_CHAIN] <= 0 && d < 24.0) { acts[n] = A_CHAIN; w[n++] = 2.6f * big; }
            if (cd[A_THRALLS] <= 0 && LokiSetPieces.roomForThralls(level, fight)) { acts[n] = A_THRALLS; w[n++] = 2f * big; }
            if (p2 && cd[A_GIANT] <= 0 && copies(level).isEmpty()) { acts[n] = A_GIANT; w[n++] = 2.6f * big; }
            if (p2 && cd[A_STORM] <= 0) { acts[n] = A_STORM; w[n++] = 2.8f * big; }
            if (p2 && cd[A_SUPERBEAM] <= 0) { acts[n] = A_SUPERBEAM; w[n++] = 2.6f * big; }
        }
        // With no candidate the caller stays idle and retries in 8 ticks.
        if (n == 0) return A_IDLE;

        // Weighted draw: r falls in [0, sum) and each weight is subtracted in turn until r drops
        // to zero or below. With combo 7 and bolts 3, r = 6.5 picks combo and r = 8 picks bolts (8
        // − 7 = 1, then 1 − 3 < 0).
        float sum = 0;
        for (int i = 0; i < n; i++) sum += w[i];
        float r = random.nextFloat() * sum;
        for (int i = 0; i < n; i++) { if ((r -= w[i]) <= 0) return acts[i]; }
        // Only reached if float rounding leaves r a hair above zero after the last weight, so the
        // last candidate is taken.
        return acts[n - 1];
    }

    /**
     * Stops movement and switches act, then writes the act's cooldown. The cooldown starts
     * counting at once, so the act's own length comes out of it.
     */
    private void start(ServerLevel level, int a) {
        getNavigation().stop();
        act(a);
        // (cooldowns below are the PLANNED span — cooldown() shortens them for frenzy/phase 2 on top)
        int c = switch (a) {
            case A_COMBO -> 40;
            case A_BOLTS -> 80;
            case A_FAN -> 100;
            case A_BLINK -> 130;
            case A_CLONES -> 520;
            case A_BEAM -> 320;
            case A_MAZE -> 820;
            case A_HEX -> 620;
            case A_FLOOR -> 560;
            case A_RAIN -> 540;
            case A_OVERLOAD -> 900;
            case A_GIANT -> 1400;
            case A_SUPERBEAM -> 1150;
            case A_CHAIN -> 640;
            case A_THRALLS -> 1000;
            case A_STORM -> 1000;
            default -> 0;
        };
        // Acts with no listed span, such as idle, get 0 and are offered again at once.
        this.cd[a] = cooldown(c);
        // Big moves open a shared quiet window.
        if (a == A_MAZE || a == A_HEX || a == A_FLOOR || a == A_RAIN || a == A_OVERLOAD || a >= A_GIANT)
            this.bigCd = frenzy() ? 50 : (phase2() ? 110 : 150);
        // Not every opener talks.
        String line = switch (a) {
            case A_BEAM -> random.nextInt(2) == 0 ? "beam" : null;
            case A_CLONES -> random.nextInt(3) == 0 ? "clones" : null;
            case A_MAZE -> "maze";
            case A_HEX -> "hex";
            case A_FLOOR -> "floor";
            case A_RAIN -> "rain";
            case A_OVERLOAD -> "overload";
            case A_GIANT -> "giant";
            case A_CHAIN -> random.nextInt(2) == 0 ? "chain" : null;
            case A_STORM -> "storm";
            case A_SUPERBEAM -> "superbeam";
            case A_THRALLS -> "thralls";
            default -> null;
        };
        // Opening lines use always = true, so they skip tauntCd but still reset it.
        if (line != null) taunt(level, line, true);
    }

    /**
     * Clears the beam and gravity override that some acts leave set, so every exit to idle leaves
     * him grounded and dark. Example pause: 10 to 21 ticks in phase one, 6 to 14 in phase two, 3
     * to 8 in frenzy.
     */
    private void done() {
        act(A_IDLE);
        beam(null);
        // The pause before the next decision shrinks in phase two and more in frenzy.
        this.decide = frenzy() ? 3 + random.nextInt(6) : (phase2() ? 6 + random.nextInt(9) : 10 + random.nextInt(12));
        setNoGravity(false);
    }

    // ── Melee ───────────────────────────────────────────────────────────────────────

    private void combo(ServerLevel level) {
        // Closes in, then a sweep, a step-in, a reverse cut and a slam.
        if (this.target == null) { done(); return; }
        // Timeline: he closes for up to 5 ticks, sweeps at 6, lunges at 13, cuts at 15, slams at
        // 27 and finishes at 36. Without a target the act ends at once.
        getLookControl().setLookAt(target, 40.0f, 30.0f);
        face(target.position());
        double d = Math.sqrt(distanceToSqr(target));
        if (actT < 6 && d > 2.6) getNavigation().moveTo(target, 1.3); else getNavigation().stop();

        // A 130° arc with 3.6 reach. The reverse cut at 15 swaps to a 55° arc with 4.2 reach and
        // more damage.
        if (actT == 6) {                       // wide sweep
            swing(InteractionHand.MAIN_HAND);
            strike(level, 3.6, 130, dmg(8), 0.6, SoundEvents.PLAYER_ATTACK_SWEEP);
            sweepFx(level);
        } else if (actT == 13) {               // step-in
            // A forward push of 0.55 blocks per tick of velocity with a small hop, so the next cut
            // lands from closer.
            Vec3 f = forward();
            setDeltaMovement(getDeltaMovement().add(f.x * 0.55, 0.05, f.z * 0.55));
        } else if (actT == 15) {               // reverse cut
            swing(InteractionHand.MAIN_HAND);
            strike(level, 4.2, 55, dmg(9), 0.4, SoundEvents.PLAYER_ATTACK_STRONG);
        } else if (actT == 27) {               // finisher: a slam just in front of him
            // The slam centre is 1.8 blocks ahead of his feet, along his current facing.
            Vec3 at = position().add(forward().scale(1.8));
            slam(level, at, 3.2, dmg(12));
        } else if (actT >= 36) {
            done();
        }
    }

    /**
     * Hits every non-allied living entity within r blocks of the point, spectators and creative
     * players aside. Only hits that land get knockback and a 0.5 upward kick.
     */
    private void slam(ServerLevel level, Vec3 at, double r, float damage) {
        swing(InteractionHand.MAIN_HAND);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.7f, 1.5f);
        BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        // The dust is taken from the block under the slam point, and skipped over air.
        if (!under.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under), at.x, at.y + 0.1, at.z, 40, r * 0.4, 0.1, r * 0.4, 0.2);
        ring(level, at.add(0, 0.1, 0), r, BLUE, 1.3f, 26);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r, 2, r),
                e2 -> e2 != this && !allied(e2) && e2.isAlive())) {
            if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
            // The box query is square. This distance check trims it to a circle, measured in 3D
            // from the slam point.
            if (e.position().distanceTo(at) > r) continue;
            if (e.hurt(damageSources().mobAttack(this), damage)) {
                Vec3 away = e.position().subtract(at).multiply(1, 0, 1).normalize();
                // Passing the negated away vector makes knockback push the victim outward from the
                // slam centre.
                e.knockback(0.7, -away.x, -away.z);
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.5, 0));
                // Marks the velocity change so it is sent to the client at once.
                e.hurtMarked = true;
            }
        }
    }

    /**
     * Puts a sweep flash 1.6 blocks in front of him at chest height.
     */
    private void sweepFx(ServerLevel level) {
        Vec3 f = forward();
        Vec3 at = position().add(f.scale(1.6)).add(0, 1.1, 0);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(new DustParticleOptions(GOLD, 1.0f), at.x, at.y, at.z, 6, 0.6, 0.15, 0.6, 0);
    }

    // ── Blink ───────────────────────────────────────────────────────────────────────

    private void blink(ServerLevel level) {
        // Vanish, reappear behind the target, and strike.
        if (actT == 1) {
            // Target yaw 0 faces +z, so the spot 2 blocks behind is at offset (0, 0, −2). If that
            // has no arena ground, a spot 1.5 blocks east of the target is tried.
            if (this.target == null) { done(); return; }
            puff(level, position());
            setInvisible(true);
            getNavigation().stop();
            double yaw = Math.toRadians(target.getYRot());
            Vec3 behind = target.position().add(Math.sin(yaw) * 2.0, 0, -Math.cos(yaw) * 2.0);
            this.blinkTo = arenaGround(level, behind);
            if (this.blinkTo == null) this.blinkTo = arenaGround(level, target.position().add(1.5, 0, 0));
        } else if (actT == 9) {
            // While invisible for ticks 1 to 8, hurt() ignores him. Reappearing at 9 gives 4 ticks
            // of warning before the cut at 13.
            setInvisible(false);
            if (this.blinkTo != null) moveTo(this.blinkTo.x, this.blinkTo.y, this.blinkTo.z, getYRot(), 0);
            if (this.target != null) face(this.target.position());
            puff(level, position());
        } else if (actT == 13) {
            swing(InteractionHand.MAIN_HAND);
            strike(level, 3.6, 70, dmg(10), 0.5, SoundEvents.PLAYER_ATTACK_STRONG);
        } else if (actT >= 24) {
            done();
        }
    }

    // ── Ranged ──────────────────────────────────────────────────────────────────────

    private void bolts(ServerLevel level) {
        // Three aimed bolts from the off hand.
        if (this.target == null) { done(); return; }
        // Stands and tracks the target. Shots leave the off hand at ticks 8, 15 and 22, each aimed
        // at the target's position at that moment.
        getNavigation().stop();
        getLookControl().setLookAt(target, 40.0f, 30.0f);
        face(target.position());
        if (actT == 8 || actT == 15 || actT == 22) {
            swing(InteractionHand.OFF_HAND);
            LokiShotEntity.at(this, 1, hand(false), this.target, 1.25f, dmg(7), 0);
            level.playSound(null, getX(), getY(), getZ(), JotunRegistry.BOLT.get(), SoundSource.HOSTILE, 1f, 0.9f + random.nextFloat() * 0.2f);
        } else if (actT >= 30) {
            done();
        }
    }

    private void fan(ServerLevel level) {
        // Five shots in an 11° fan.
        if (this.target == null) { done(); return; }
        // One volley at tick 10, with angle offsets of −22, −11, 0, 11 and 22 degrees.
        getNavigation().stop();
        face(target.position());
        if (actT == 10) {
            swing(InteractionHand.OFF_HAND);
            for (int i = -2; i <= 2; i++)
                LokiShotEntity.at(this, 0, hand(false), this.target, 1.6f, dmg(5), i * 11f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1f, 1.4f);
        } else if (actT >= 20) {
            done();
        }
    }

    // ── Clones + swap ───────────────────────────────────────────────────────────────

    private void clones(ServerLevel level) {
        // Two copies (three in phase two) around the target; half the time he then swaps places with one.
        getNavigation().stop();
        // Each copy picks a random bearing, with separate random 4 to 7 block offsets for x and z,
        // so copies fall near the target but not on a true circle. Copies live 240 ticks and move.
        if (actT == 6) {
            swing(InteractionHand.OFF_HAND);
            puff(level, position());
            int n = phase2() ? 3 : 2;
            Vec3 round = this.target != null ? this.target.position() : position();
            for (int i = 0; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                Vec3 at = arenaGround(level, round.add(Math.cos(a) * (4 + random.nextDouble() * 3), 0, Math.sin(a) * (4 + random.nextDouble() * 3)));
                if (at != null) copy(level, at, 240, false);
            }
        } else if (actT == 14 && random.nextInt(2) == 0) {
            swap(level);
        } else if (actT >= 22) {
            done();
        }
    }

    // ── The Sceptre beam (act 6) ────────────────────────────────────────────────────

    /** Charges, then sweeps a 30-block beam after the target with a capped turn rate. */
    private void beamTick(ServerLevel level) {
        // Timeline: charge for ticks 1 to 15, fire for ticks 16 to 65, go dark at 66 and end at
        // 76. Damage lands at ticks 16, 26, 36, 46 and 56, five pulses at most.
        getNavigation().stop();
        if (actT == 1)
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.4f, 1.6f);
        Vec3 gem = gem();
        // While charging, the beam direction locks onto the target's eye level minus 0.3, so the
        // first firing tick starts on the target.
        if (actT <= BEAM_CHARGE) {
            if (this.target != null) {
                face(this.target.position());
                this.beamDir = this.target.getEyePosition().subtract(0, 0.3, 0).subtract(gem).normalize();
            }
            if (actT % 3 == 0) level.sendParticles(new DustParticleOptions(BLUE, 1.2f), gem.x, gem.y, gem.z, 4, 0.15, 0.15, 0.15, 0.01);
            if (actT == BEAM_CHARGE)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 1.4f, 1.7f);
            return;
        }
        // Turns the beam off first, then waits 10 quiet ticks before handing back to idle.
        if (actT > BEAM_CHARGE + BEAM_FIRE) { beam(null); if (actT > BEAM_CHARGE + BEAM_FIRE + 10) done(); return; }

        // Sweep: seek his target with a turn cap (2.2° a tick, 3° in phase two)
        if (this.beamDir == null) this.beamDir = forward();
        // turn() limits the change per tick. A strafing target outruns it once it moves faster
        // than 2.2° (3° in phase two) of arc per tick around him.
        if (this.target != null && this.target.isAlive()) {
            Vec3 want = this.target.getEyePosition().subtract(0, 0.35, 0).subtract(gem).normalize();
            this.beamDir = turn(this.beamDir, want, Math.toRadians(phase2() ? 3.0 : 2.2));
        }
        face(position().add(this.beamDir));
        // A 30-block ray stopped by the first solid block. On a miss the full length is used, so
        // the visible line and the damage line always match.
        Vec3 far = gem.add(this.beamDir.scale(30));
        var hit = level.clip(new ClipContext(gem, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        beam(end);
        // Damage every 10 ticks to anything within 0.7 + half its width of the beam line.
        if (actT % 10 == 6) {
            // Entities are found in the beam's box grown by 1, then tested by their centre's
            // distance to the segment. A target 1 block wide is hit within 1.2 blocks.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(gem, end).inflate(1), e2 -> e2 != this && !allied(e2) && e2.isAlive())) {
                if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                if (segDist(e.getBoundingBox().getCenter(), gem, end) < 0.7 + e.getBbWidth() * 0.5)
                    e.hurt(damageSources().indirectMagic(this, this), dmg(5));
            }
            level.playSound(null, end.x, end.y, end.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.8f, 0.5f);
        }
        if (actT % 2 == 0) {
            level.sendParticles(new DustParticleOptions(ICE, 1.5f), end.x, end.y, end.z, 3, 0.15, 0.15, 0.15, 0.02);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 2, 0.1, 0.1, 0.1, 0.1);
        }
    }

    // ── The Decoy Maze (act 7) ──────────────────────────────────────────────────────

    private void mazeTick(ServerLevel level) {
        // Timeline: vanish at 1, ring up at 10, wait until 109 for a hit on the real one, volley
        // at 110 if unfound, end at 118.
        getNavigation().stop();
        if (actT == 1) {
            this.mazeCentre = this.target != null ? this.target.position() : position();
            this.mazeBroken = false;
            puff(level, position());
            setInvisible(true);
        } else if (actT == 10) {                                   // the decoys appear
            List<Vec3> spots = new ArrayList<>();
            double a0 = random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < 8; i++) {                          // an 8-point ring, radius 6
                double a = a0 + i * Math.PI / 4;
                Vec3 s = arenaGround(level, this.mazeCentre.add(Math.cos(a) * 6, 0, Math.sin(a) * 6));
                if (s != null) spots.add(s);
            }
            // Fewer than three grounded spots ends the act with him visible. Nothing has spawned
            // yet, so there is nothing to clear.
            if (spots.size() < 3) { // no room for the maze — reappear and move on
                setInvisible(false);
                puff(level, position());
                done();
                return;
            }
            // The real one takes a random spot index, and every other spot gets a decoy that lives
            // 140 ticks. With 8 spots that is 7 decoys.
            int real = random.nextInt(spots.size());
            this.maze.clear();
            for (int i = 0; i < spots.size(); i++) {
                Vec3 s = spots.get(i);
                if (i == real) {
                    moveTo(s.x, s.y, s.z, getYRot(), 0);
                    face(this.mazeCentre);
                    setInvisible(false);                           // the real one takes one of the spots
                    puff(level, s);
                } else {
                    LokiBossEntity c = copy(level, s, 140, true);  // a 7-second standing decoy
                    c.face(this.mazeCentre);
                    this.maze.add(c);
                }
            }
            level.playSound(null, this.mazeCentre.x, this.mazeCentre.y, this.mazeCentre.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.6f, 0.8f);
        } else if (actT > 10 && actT < 110) {                      // the fighters pick one
            face(this.mazeCentre);
            if (actT % 7 == 0) level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.05, getZ(), 1, 0.15, 0, 0.15, 0);
            if (actT % 20 == 0)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 0.6f, 1.2f);
            // endMaze(false) bursts the decoys and switches to stagger. This branch stops running,
            // since the act is no longer maze.
            if (this.mazeBroken) endMaze(level, false);            // the real one was hit: maze broken
        } else if (actT == 110) {                                  // nobody found him: every copy fires
            LivingEntity t = this.target;
            if (t != null && t.isAlive()) {
                LokiShotEntity.at(this, 1, hand(false), t, 1.1f, dmg(4), 0);
                // Each surviving decoy fires, but the shot is credited to him and leaves from the
                // decoy's hand.
                for (LokiBossEntity c : this.maze) if (c.isAlive()) {
                    c.swing(InteractionHand.OFF_HAND);
                    LokiShotEntity.at(this, 1, c.hand(false), t, 1.1f, dmg(4), 0);
                }
                level.playSound(null, getX(), getY(), getZ(), JotunRegistry.BOLT.get(), SoundSource.HOSTILE, 1.4f, 0.7f);
            }
            taunt(level, "maze_late", true);
        } else if (actT >= 118) {
            endMaze(level, true);
        }
    }

    /**
     * Bursts the living decoys without shards and clears the list. The quiet path returns to idle,
     * while the broken path taunts and starts the stagger.
     */
    private void endMaze(ServerLevel level, boolean quietly) {
        for (LokiBossEntity c : this.maze) if (c.isAlive()) c.burst(level, false);
        this.maze.clear();
        if (quietly) { done(); return; }
        taunt(level, "maze_seen", true);
        act(A_STAGGER);                  // a beat to punish him
    }

    // ── The Hex (act 8) ─────────────────────────────────────────────────────────────

    private void hex(ServerLevel level) {
        // The warning ring grows 0.45 blocks a tick until it caps at 11. At tick 24 it is 10.8
        // blocks.
        getNavigation().stop();
        double r = Math.min(11.0, actT * 0.45);                    // the warning ring grows
        if (actT == 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, SoundSource.HOSTILE, 1.5f, 0.8f);
        if (actT <= 25 && actT % 2 == 0) {
            ring(level, position().add(0, 0.15, 0), r, BLUE, 1.4f, 28);
            Vec3 g = gem();
            level.sendParticles(new DustParticleOptions(BLUE, 1.6f), g.x, g.y, g.z, 3, 0.2, 0.2, 0.2, 0.02);
        }
        if (actT == 25) {                                          // sprung: every fighter caught is marked
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.6f, 0.6f);
            for (ServerPlayer p : fight.fighters(level)) {
                // The catch radius of 11.5 is a little wider than the ring's 11.
                if (p.distanceTo(this) > 11.5) continue;
                LokiNetwork.hex(p, 100);
                level.sendParticles(ParticleTypes.WITCH, p.getX(), p.getY() + 2.1, p.getZ(), 12, 0.3, 0.2, 0.3, 0.02);
                // the three nearest hostile mobs turn on the marked player
                List<Mob> near = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(24),
                        m -> m.isAlive() && !(m instanceof LokiBossEntity) && (allied(m) || m instanceof Enemy));
                // For each caught fighter, hostile mobs and Loki's allies within 24 blocks are
                // sorted by distance. The three nearest, or fewer if fewer are found, are
                // retargeted; Loki entities are never picked.
                near.sort(Comparator.comparingDouble(m -> m.distanceToSqr(p)));
                for (int i = 0; i < Math.min(3, near.size()); i++) near.get(i).setTarget(p);
            }
        }
        if (actT >= 40) done();
    }

    // ── Shatter the Floors (act 9) ──────────────────────────────────────────────────

    private void floor(ServerLevel level) {
        // Timeline: pick marks at 1, charge until 29, shatter at 30, end at 48. The marks stay
        // where they were picked.
        getNavigation().stop();
        if (actT == 1) {
            this.marks.clear();
            for (ServerPlayer p : fight.fighters(level)) {
                // Marks under fighters stop at 8. The two marks near him are added after the cap,
                // so there can be up to 10.
                Vec3 g = arenaGround(level, p.position());          // one under each fighter (up to 8)
                if (g != null && this.marks.size() < 8) this.marks.add(g);
            }
            for (int i = 0; i < 2; i++) {                           // plus two near him
                double a = random.nextDouble() * Math.PI * 2;
                Vec3 g = arenaGround(level, position().add(Math.cos(a) * 6, 0, Math.sin(a) * 6));
                if (g != null) this.marks.add(g);
            }
            swing(InteractionHand.OFF_HAND);
        }
        // A crack sound at each mark every 9 ticks, with pitch rising with the tick: 0.6 at 0,
        // 1.14 at 27.
        if (actT < 30 && actT % 3 == 0) {
            int time = actT;
            BlockParticleOption glass = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState());
            for (Vec3 m : this.marks) {
                ring(level, m.add(0, 0.08, 0), 2.5, ICE, 1.0f, 18);
                level.sendParticles(glass, m.x, m.y + 0.1, m.z, 3, 1.2, 0, 1.2, 0); // hairline cracks as it charges
                if (time % 9 == 0) level.playSound(null, m.x, m.y, m.z, SoundEvents.LARGE_AMETHYST_BUD_BREAK, SoundSource.HOSTILE, 0.8f, 0.6f + time * 0.02f);
            }
        }
        if (actT == 30) {                                          // the floor gives way
            BlockParticleOption glass = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState());
            for (Vec3 m : this.marks) {
                level.sendParticles(glass, m.x, m.y + 0.2, m.z, 40, 1.4, 0.2, 1.4, 0.2);
                level.playSound(null, m.x, m.y, m.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2f, 0.8f);
                for (ServerPlayer p : fight.fighters(level)) {
                    double dx = p.getX() - m.x, dz = p.getZ() - m.z;
                    // A hit needs horizontal distance under 2.5 (the 6.25 is 2.5 squared) and
                    // under 1.6 blocks vertical, so a fighter jumping well over the mark is
                    // missed.
                    if (dx * dx + dz * dz < 6.25 && Math.abs(p.getY() - m.y) < 1.6) {
                        p.hurt(damageSources().indirectMagic(this, this), dmg(9));
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 25, 0));
                        p.setDeltaMovement(p.getDeltaMovement().multiply(0.2, 1.0, 0.2).add(0, -0.5, 0)); // pulled down
                        p.hurtMarked = true;
                    }
                }
            }
        }
        if (actT >= 48) done();
    }

    // ── Rain (act 10) ───────────────────────────────────────────────────────────────

    private void rain(ServerLevel level) {
        // Timeline: place marks at 1, each fires at its own tick between 20 and 43, end at 66.
        // Every mark has fired before the end.
        getNavigation().stop();
        if (actT == 1) {
            this.marks.clear();
            this.markTimes.clear();
            for (ServerPlayer p : fight.fighters(level)) {          // four marks around each fighter, the first right under them
                for (int i = 0; i < 4; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    // The first of each fighter's four marks has radius 0, right under them. The
                    // others fall 1.5 to 4 blocks away.
                    double r = i == 0 ? 0 : 1.5 + random.nextDouble() * 2.5;
                    Vec3 g = arenaGround(level, p.position().add(Math.cos(a) * r, 0, Math.sin(a) * r));
                    if (g != null) {
                        this.marks.add(g);
                        this.markTimes.add(20 + random.nextInt(24));
                    }
                }
            }
            for (int i = 0; i < 6; i++) {                           // and six around him
                double a = random.nextDouble() * Math.PI * 2;
                double r = 2 + random.nextDouble() * 8;
                Vec3 g = arenaGround(level, position().add(Math.cos(a) * r, 0, Math.sin(a) * r));
                if (g != null) {
                    this.marks.add(g);
                    this.markTimes.add(20 + random.nextInt(24));
                }
            }
            swing(InteractionHand.OFF_HAND);
        }
        // Before its tick, a mark draws a small ring every 4 ticks. On its tick, a shot drops
        // straight down from the ceiling above it.
        for (int i = 0; i < this.marks.size(); i++) {
            Vec3 m = this.marks.get(i);
            int when = this.markTimes.get(i);
            if (actT < when && actT % 4 == 0) {
                ring(level, m.add(0, 0.1, 0), 0.8, BLUE, 0.9f, 10);
            } else if (actT == when) {
                // Shots start under any roof within 10 blocks, so covered spots are hit from just
                // below the ceiling.
                double top = ceiling(level, m, 10);
                LokiShotEntity.fire(this, 2, new Vec3(m.x, top, m.z), new Vec3(0, -1, 0), 1.3f, dmg(6), 0);
                if (i % 3 == 0)
                    level.playSound(null, m.x, top, m.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 0.6f, 1.7f);
            }
        }
        if (actT >= 66) done();
    }

    // ── Overload (act 11) ───────────────────────────────────────────────────────────

    private void overload(ServerLevel level) {
        // Timeline: lift and charge for ticks 1 to 50, burst at 50, drop into stagger at 51. The
        // 9-block ring matches OVERLOAD_REACH.
        getNavigation().stop();
        if (actT == 1) {
            this.floatBase = getY();
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 1.2f);
        }
        if (actT <= OVERLOAD_CHARGE) {
            // The lift grows 0.045 blocks a tick and stops at 0.9 from tick 20 on. Setting the
            // position each tick holds him against any push.
            double lift = Math.min(1.0, actT / 20.0) * 0.9;         // a visible climb out of the floor
            setPos(getX(), this.floatBase + lift, getZ());
            setDeltaMovement(Vec3.ZERO);                            // held in place
            if (actT % 3 == 0) ring(level, new Vec3(getX(), this.floatBase + 0.12, getZ()), 9, BLUE, 1.6f, 54);
            if (actT == 26) level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 1.5f);
            if (actT == OVERLOAD_CHARGE) {
                Vec3 g = gem();
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 1.1f);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 1.3f);
                level.sendParticles(ParticleTypes.FLASH, g.x, g.y, g.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.SONIC_BOOM, g.x, g.y, g.z, 1, 0, 0, 0, 0);
                for (int k = 0; k < 3; k++) ring(level, new Vec3(getX(), this.floatBase + 0.4 + k * 0.6, getZ()), 2.0 + k * 3.0, ICE, 2.0f, 40);
                // The 10-block box is cut to 9 blocks of distance. Then a ray from the gem to each
                // eye must reach without hitting a block.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(10.0),
                        e2 -> e2 != this && !allied(e2) && e2.isAlive())) {
                    if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                    if (e.distanceTo(this) > OVERLOAD_REACH) continue;
                    HitResult anchor = level.clip(new ClipContext(g, e.getEyePosition(), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, this));
                    if (anchor.getType() != HitResult.Type.MISS) continue;      // cover blocks the burst
                    e.hurt(damageSources().indirectMagic(this, this), dmg(18));
                    Vec3 away = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                    e.knockback(1.6, -away.x, -away.z);
                    e.setDeltaMovement(e.getDeltaMovement().add(0, 0.45, 0));
                    e.hurtMarked = true;
                }
            }
            return;
        }
        // The burst tick returns above, so this runs on the next tick. actT is set to 1 after
        // act() so the stagger counts from there and lasts until 60.
        if (actT == OVERLOAD_CHARGE + 1) {                          // spent: he drops into a stagger
            setNoGravity(false);
            act(A_STAGGER);
            actT = 1;
            taunt(level, "spent", true);
        }
    }

    // ── Stagger: the punishment window ──────────────────────────────────────────────

    private void stagger(ServerLevel level) {
        // Gravity is restored every tick, since stagger can begin while an act had him floating.
        // Taking 1.5× damage while staggered is handled in hurt().
        getNavigation().stop();
        setNoGravity(false);
        if (actT % 10 == 0) level.sendParticles(new DustParticleOptions(GREEN, 0.8f), getX(), getY() + 1.9, getZ(), 3, 0.25, 0.1, 0.25, 0);
        if (actT >= 60) done();
    }

    // ── Phase two at half health: the rise ─────────────────────────────────────────

    private void rise(ServerLevel level) {
        // Timeline: set up at 1, thunder at 12, phase two goes live at 20, glass shatters at 24,
        // floor cracks at 30, ends at 100.
        getNavigation().stop();
        if (actT == 1) {
            for (LokiBossEntity c : copies(level)) c.burst(level, false); // his copies vanish
            this.bossBar.setName(Component.translatable("boss.melmelix.loki_mischief"));
            taunt(level, "phase2", true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2f, 0.6f);
            LokiSetPieces.music(level, fight, 11);
            List<ServerPlayer> watch = fight.fighters(level);       // the camera swings onto him
            if (!watch.isEmpty()) SceneCam.play(watch, LokiSetPieces.risePath(this, LokiSetPieces.toward(watch, position())));
            this.floatBase = getY();
            setNoGravity(true);
        }
        setDeltaMovement(Vec3.ZERO);
        // The lift eases up to 2.5 blocks over ticks 0 to 30, holds until 70, and eases back to 0
        // by tick 86. At tick 15 it is 2.5 × ramp(0.5) = 1.25.
        double lift = actT <= 30 ? 2.5 * ramp(actT / 30.0) : (actT < 70 ? 2.5 : 2.5 * (1.0 - ramp((actT - 70) / 16.0)));
        setPos(getX(), this.floatBase + Math.max(0, lift), getZ());
        if (actT % 4 == 0 && actT < 30) {
            ring(level, position().add(0, 0.2, 0), 1.2 + actT * 0.12, GREEN, 1.6f, 24);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 1.0, getZ(), 6, 0.4, 0.8, 0.4, 0.02);
        }
        if (actT == 12) {                                           // thunder at the gem
            Vec3 g = gem();
            LokiSetPieces.thunder(level, g.add(0, 0.6, 0));
            level.sendParticles(ParticleTypes.FLASH, g.x, g.y, g.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, g.x, g.y, g.z, 30, 0.4, 0.4, 0.4, 0.4);
        }
        // PHASE2 is set here, not at the half-health hit, so cooldown tightening and phase-two
        // moves start 20 ticks into the rise.
        if (actT == 20) {                                           // phase two is live; close fighters are pushed away
            this.entityData.set(PHASE2, true);
            puff(level, position());
            for (ServerPlayer p : fight.fighters(level))
                if (p.distanceTo(this) < 6) {
                    Vec3 away = p.position().subtract(position()).multiply(1, 0, 1).normalize();
                    p.knockback(0.9, -away.x, -away.z);
                    p.hurtMarked = true;
                }
        }
        if (actT == 24) {                                           // and the glass shatters
            LokiSetPieces.shatter(level, fight);
            for (ServerPlayer p : fight.everyone(level))
                ScreenFx.shake(p, 40, 0.7f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, 0.5f);
        }
        if (actT == 30) {                                           // the floor cracks and the arena lurches
            LokiSetPieces.crack(level, fight, fight.home, 7.0, 7);
            LokiSetPieces.crack(level, fight, new Vec3(getX(), this.floatBase, getZ()), 4.0, 9);
            LokiSetPieces.lurch(level, fight, 44, random.nextBoolean() ? 4f : -4f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2f, 0.4f);
        }
        // Cooldowns are raised to at least these values, so each set piece waits after the rise
        // even if its cooldown had already run out.
        if (actT >= 100) {
            setPos(getX(), this.floatBase, getZ());
            setNoGravity(false);
            // the phase-two set pieces wait a while after the rise
            this.cd[A_GIANT] = Math.max(this.cd[A_GIANT], 240);
            this.cd[A_STORM] = Math.max(this.cd[A_STORM], 420);
            this.cd[A_SUPERBEAM] = Math.max(this.cd[A_SUPERBEAM], 620);
            this.bigCd = 60;
            done();
        }
    }

    /**
     * Smoothstep on a clamped input: 0 maps to 0, 1 to 1, 0.5 to 0.5, and 0.25 to 0.15625. Eases
     * every lift and descent.
     */
    private static double ramp(double k) {
        k = Mth.clamp(k, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /** The fighters' centroid, snapped to the arena floor when possible. */
    private Vec3 centroid(ServerLevel level, List<ServerPlayer> who) {
        // Mean of the fighters' positions, snapped to arena ground when found. With nobody present
        // it is his own position.
        if (who.isEmpty()) return position();
        Vec3 c = Vec3.ZERO;
        for (ServerPlayer p : who) c = c.add(p.position());
        c = c.scale(1.0 / who.size());
        var g = arenaGround(level, c);
        return g != null ? g : c;
    }

    /**
     * Position is set directly every tick during the descent, and velocity is zeroed each tick, so
     * physics never moves him off the script.
     */
    private void intro(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        Vec3 home = fight.home;
        List<ServerPlayer> watch = fight.fighters(level);
        if (actT == 1) {
            setNoGravity(true); // the descent is scripted
            if (!watch.isEmpty()) SceneCam.play(watch, LokiSetPieces.introPath(this, LokiSetPieces.toward(watch, home)));
            LokiSetPieces.music(level, fight, 10);
            LokiSetPieces.portalPulse(level, fight);
        }
        // With nobody watching the cutscene, skip ahead over the waiting stretches.
        boolean watched = false;
        // Watched means at least one fighter's camera path is still running.
        for (ServerPlayer p : watch) watched |= SceneCam.playing(p);
        // With nobody watching, ticks 13 to 41 jump to 42 and ticks 49 to 99 jump to 100. The jump
        // to 42 still lets the landing at 44 play.
        if (!watched && actT > 12 && actT < 42) actT = 42;
        else if (!watched && actT > 48 && actT < 100) actT = 100;

        // Thunder near the portal
        if (actT == 18 || actT == 34) {
            Vec3 p = LokiSetPieces.portal(level, fight);
            double a = random.nextDouble() * Math.PI * 2;
            // The bolt lands 6 blocks from the portal on a random bearing, at the higher of 6
            // below the arena top and 26 below the portal.
            LokiSetPieces.thunder(level, new Vec3(p.x + Math.cos(a) * 6, Math.max(fight.arena.maxY - 6, p.y - 26), p.z + Math.sin(a) * 6));
        }
        // Faces the fighters' side of home, not any single player.
        if (watch.size() > 0) face(LokiSetPieces.toward(watch, home).add(home)); // turned toward the fighters

        if (actT <= INTRO_LAND) {
            // eased descent onto home
            double y = home.y + INTRO_HIGH * (1.0 - ramp(actT / (double) INTRO_LAND));
            // Starts 9 blocks above home and eases down. At tick 22 he is 4.5 blocks up.
            setPos(home.x, y, home.z);
            if (actT % 3 == 0) level.sendParticles(new DustParticleOptions(GREEN, 1.4f), getX(), getY() + 0.5, getZ(), 6, 0.4, 0.4, 0.4, 0.02);
        }
        // The landing snaps him exactly to home and turns gravity back on, so ease rounding cannot
        // leave him hovering.
        if (actT == INTRO_LAND) {
            setPos(home.x, home.y, home.z);
            setNoGravity(false);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6f, 0.6f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2f, 0.7f);
            ring(level, position().add(0, 0.1, 0), 4, GREEN, 2.0f, 40);
            ring(level, position().add(0, 0.1, 0), 2.2, GOLD, 1.4f, 24);
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 2, 0.6, 0, 0.6, 0);
            LokiSetPieces.crack(level, fight, position(), 3.5, 6); // he cracks the floor he lands on
            for (ServerPlayer p : fight.everyone(level))
                ScreenFx.shake(p, 14, p.distanceTo(this) < 12 ? 0.7f : 0.3f);
        }
        // two flourishes
        if (actT == 62 || actT == 74) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2f, 0.7f);
            sweepFx(level);
        }
        if (actT == 84) {
            ring(level, position().add(0, 0.1, 0), 2.8, GOLD, 1.6f, 30);
            Vec3 g = gem();
            level.sendParticles(new DustParticleOptions(BLUE, 1.6f), g.x, g.y, g.z, 14, 0.2, 0.2, 0.2, 0.05);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2f, 0.6f);
            taunt(level, "start", true);
        }
        // Opening cooldowns are set outright, so the chain, thralls and beam wait a fixed span
        // after the intro.
        if (actT >= INTRO_TICKS) {
            setNoGravity(false);
            // Stagger the opening moves.
            this.cd[A_CHAIN] = 300;
            this.cd[A_THRALLS] = 520;
            this.cd[A_BEAM] = 120;
            // Also sets a delay on the fight's own pod effects.
            fight.fx.nextPods = 260;
            done();
        }
    }

    // ── Frenzy: below 20% health ────────────────────────────────────────────────────

    private void frenzyTick(ServerLevel level) {
        // Timeline: set up at 1, charge effects until 29, pulse at 28, end at 56. Horizontal
        // motion is zeroed each tick.
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
        if (actT == 1) {
            // FRENZY is already set by hurt(). Setting it again here covers any other entry into
            // this act.
            this.entityData.set(FRENZY, true);
            beam(null);
            for (LokiBossEntity c : copies(level)) c.burst(level, false);
            taunt(level, "frenzy", true);
            LokiSetPieces.music(level, fight, 13);
            this.bossBar.setDarkenScreen(true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 2f, 0.6f);
            for (ServerPlayer p : fight.everyone(level)) {
                ScreenFx.shake(p, 34, 0.6f);
                ScreenFx.flash(p, 0x4CD964, 6);                      // green flash
            }
        }
        if (actT < 30 && actT % 2 == 0) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 1.0, getZ(), 8, 0.5, 1.0, 0.5, 0.06);
            ring(level, position().add(0, 0.1 + actT * 0.06, 0), 0.8 + actT * 0.05, GREEN, 1.5f, 18);
        }
        if (actT == 28) {                                           // the release pulse shoves anyone close
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5f, 0.8f);
            for (int k = 0; k < 3; k++) ring(level, position().add(0, 0.3 + k * 0.5, 0), 2.0 + k * 2.5, GREEN, 2.0f, 36);
            for (ServerPlayer p : fight.fighters(level))
                if (p.distanceTo(this) < 7) {
                    Vec3 away = p.position().subtract(position()).multiply(1, 0, 1).normalize();
                    p.knockback(1.2, -away.x, -away.z);
                    p.hurtMarked = true;
                }
            LokiSetPieces.crack(level, fight, position(), 5.0, 8);
            LokiSetPieces.lurch(level, fight, 30, random.nextBoolean() ? 3f : -3f);
        }
        // Each cooldown becomes the smaller of its value and its own random 40 to 99, and bigCd is
        // cut to 20, so the frenzied moves come soon.
        if (actT >= FRENZY_TICKS) {
            // Every cooldown is cut to a short random wait so the frenzied assault starts soon.
            for (int i = 0; i < this.cd.length; i++) this.cd[i] = Math.min(this.cd[i], 40 + random.nextInt(60));
            this.bigCd = 20;
            done();
        }
    }

    // ── The giant illusion (act 16) ─────────────────────────────────────────────────

    /**
     * A giant copy rises beyond the arena and slams the spots the fighters stood on, each slam warned by
     * rings. Enough player damage to Loki meanwhile breaks it early and staggers him.
     */
    private void giantTick(ServerLevel level) {
        // The giant is sunk 9 below home, outside the arena, and lives 158 ticks. The act itself
        // ends by tick 152, or earlier if the giant breaks or disappears.
        getNavigation().stop();
        List<ServerPlayer> who = fight.fighters(level);
        Vec3 c = centroid(level, who);
        if (actT == 1) {
            this.giantHurt = 0;
            this.slamMarks.clear();
            puff(level, position());
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2f, 0.5f);
            // beyond() gives a point 9 blocks outside the arena, on the far side from the
            // fighters' centroid.
            Vec3 at = LokiSetPieces.beyond(fight.arena, c, 9.0); // outside the arena, away from the fighters
            Vec3 spot = new Vec3(at.x, fight.home.y - 9.0, at.z); // sunk below floor level
            LokiBossEntity g = copy(level, spot, 158, true, GIANT_SCALE);
            g.face(c);
            this.giant = g;
            for (ServerPlayer p : fight.everyone(level)) ScreenFx.shake(p, 30, 0.35f);
            level.playSound(null, spot.x, spot.y + 12, spot.z, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.4f, 0.5f);
        }
        // From the second tick on, a missing or dead giant, such as one burst by endSetPiece, ends
        // the act cleanly.
        LokiBossEntity g = this.giant;
        if (g == null || !g.isAlive()) { // giant gone: end the act
            beam(null);
            done();
            return;
        }
        face(c);
        g.face(c);
        // The beam links him to a point 13.75 blocks above the giant's feet (scale 11 × 1.25).
        beam(g.position().add(0, GIANT_SCALE * 1.25, 0)); // a beam links him to the giant
        // t lags actT by one, so each entry of GIANT_SLAMS is the last tick of its wait.
        int t = actT - 1;
        for (int slam : GIANT_SLAMS) {
            // Marks are resampled under every fighter at the warning tick, so each slam aims where
            // fighters stood 30 ticks earlier.
            if (t == slam - SLAM_WARN) {
                slamMarks.clear();
                for (ServerPlayer p : who) {
                    var gr = arenaGround(level, p.position());
                    if (gr != null) slamMarks.add(gr);
                }
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2f, 0.5f);
            }
            if (t > slam - SLAM_WARN && t < slam && t % 3 == 0) {
                // k falls from just under 1 to near 0, so the gold ring shrinks toward the mark as
                // the slam nears. At 15 ticks left k is 0.5.
                double k = (slam - t) / (double) SLAM_WARN;
                for (Vec3 m : slamMarks) {
                    ring(level, m.add(0, 0.1, 0), GIANT_R, GREEN, 1.6f, 34);
                    ring(level, m.add(0, 0.1, 0), GIANT_R * k, GOLD, 1.0f, 18);
                }
            }
            if (t == slam) {
                for (Vec3 m : slamMarks) giantSlam(level, m);
                for (ServerPlayer p : fight.everyone(level)) ScreenFx.shake(p, 12, 0.6f);
                slamMarks.clear();
            }
        }
        // Checked after the slams, so a slam landing on the same tick as the break still hits.
        if (this.giantHurt >= getMaxHealth() * GIANT_BREAK) { // broken by damage: he staggers
            giantBurst(level, g);
            this.giant = null;
            beam(null);
            taunt(level, "giant_broken", true);
            act(A_STAGGER);
            return;
        }
        // After the last slam the giant stands idle until tick 152, then bursts.
        if (actT >= GIANT_LIFE) { // time's up: the giant fades
            giantBurst(level, g);
            this.giant = null;
            beam(null);
            done();
        }
    }

    /**
     * The hit is tested by horizontal distance within GIANT_R, and in a box 2.5 blocks high each
     * way. Only hits that land get the upward kick.
     */
    private void giantSlam(ServerLevel level, Vec3 m) {
        level.playSound(null, m.x, m.y, m.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 0.6f);
        level.playSound(null, m.x, m.y, m.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1f, 0.4f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, m.x, m.y + 0.4, m.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, m.x, m.y + 0.3, m.z, 40, GIANT_R * 0.4, 0.2, GIANT_R * 0.4, 0.08);
        ring(level, m.add(0, 0.15, 0), GIANT_R, GREEN, 2.2f, 40);
        LokiSetPieces.crack(level, fight, m, GIANT_R, 7);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(m, m).inflate(GIANT_R, 2.5, GIANT_R),
                e2 -> e2 != this && !allied(e2) && e2.isAlive())) {
            if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
            Vec3 away = e.position().subtract(m).multiply(1, 0, 1);
            if (away.length() > GIANT_R) continue;
            if (e.hurt(damageSources().indirectMagic(this, this), dmg(13))) {
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.55, 0));
                e.hurtMarked = true;
            }
        }
    }

    /**
     * Eight layers of dust and glass up the giant's height, one every quarter of its scale, then
     * the giant is discarded.
     */
    private static void giantBurst(ServerLevel level, LokiBossEntity g) {
        float s = g.giantScale();
        BlockParticleOption glass = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState());
        for (int k = 0; k < 8; k++) { // dust and glass up the whole column
            double y = g.getY() + k * s * 0.25;
            level.sendParticles(new DustParticleOptions(GREEN, 3f), g.getX(), y, g.getZ(), 30, s * 0.25, s * 0.12, s * 0.25, 0.05);
            level.sendParticles(glass, g.getX(), y, g.getZ(), 20, s * 0.2, s * 0.1, s * 0.2, 0.3);
        }
        level.playSound(null, g.getX(), g.getY() + s, g.getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4f, 0.4f);
        level.playSound(null, g.getX(), g.getY() + s, g.getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 4f, 0.5f);
        g.discard();
    }

    // ── Teleport-strike chain (act 17) ──────────────────────────────────────────────

    /**
     * A run of teleport-strikes, each warned by rings at a spot beside one of the fighters in turn; more
     * strikes with more fighters and in frenzy.
     */
    private void chain(ServerLevel level) {
        // Strike k lands at 18 + k × gap and is warned 14 ticks earlier. The act ends 24 ticks
        // after the last strike.
        List<ServerPlayer> who = fight.fighters(level);
        getNavigation().stop();
        if (actT == 1) {
            // Example: 3 fighters without frenzy gives 5 + 4 = 9 strikes. 6 fighters in frenzy
            // gives 18, capped at 12.
            this.chainN = Math.min(12, 5 + 2 * (Math.max(1, who.size()) - 1) + (frenzy() ? 3 : 0));
            this.chainGap = frenzy() ? 9 : CHAIN_GAP;
            this.chainSpots.clear();
            this.chainFoes.clear();
            for (int k = 0; k < this.chainN; k++) {
                this.chainSpots.add(null);
                this.chainFoes.add(null);
            }
            puff(level, position());
            setInvisible(true);
        }
        final int first = 18;
        for (int k = 0; k < this.chainN; k++) {
            int strike = first + k * this.chainGap;
            // Fighters are taken in turn by strike index, so each gets strikes in rotation.
            if (actT == strike - 14) {                            // pick the spot and warn
                LivingEntity foe = who.isEmpty() ? null : who.get(k % who.size());
                Vec3 spot = null;
                if (foe != null) {
                    // Up to six random bearings at 2.4 blocks from the fighter. The spot stays
                    // null if none has ground.
                    for (int tries = 0; tries < 6 && spot == null; tries++) {
                        double a = random.nextDouble() * Math.PI * 2;
                        spot = arenaGround(level, foe.position().add(Math.cos(a) * 2.4, 0, Math.sin(a) * 2.4));
                    }
                }
                this.chainSpots.set(k, spot);
                this.chainFoes.set(k, foe);
                if (spot != null)
                    level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.4f, 1.6f);
            }
            // All strikes are checked every tick, so the warning of one can overlap the strike of
            // the one before.
            Vec3 spot = this.chainSpots.get(k);
            if (spot != null) {
                if (actT > strike - 14 && actT < strike && actT % 3 == 0) {
                    ring(level, spot.add(0, 0.08, 0), 1.3, GREEN, 1.3f, 16);
                    ring(level, spot.add(0, 0.08, 0), 0.5, GOLD, 1.0f, 8);
                    level.sendParticles(new DustParticleOptions(GREEN, 1.0f), spot.x, spot.y + 0.5, spot.z, 2, 0.2, 0.4, 0.2, 0);
                }
                if (actT == strike) {
                    LivingEntity foe = this.chainFoes.get(k);
                    moveTo(spot.x, spot.y, spot.z, getYRot(), 0);
                    setDeltaMovement(Vec3.ZERO);
                    face(foe != null ? foe.position() : spot.add(forward()));
                    setInvisible(false);
                    puff(level, position());
                    swing(InteractionHand.MAIN_HAND);
                    strike(level, 2.6, 360, dmg(7), 0.5, SoundEvents.PLAYER_ATTACK_SWEEP); // a full-circle cut
                    sweepFx(level);
                    // The afterimage is a standing copy that lasts 26 ticks, left behind at the
                    // strike spot.
                    LokiBossEntity ghost = copy(level, position(), 26, true, 1.0f); // a short-lived afterimage
                    ghost.afterimage = true;
                    ghost.face(foe != null ? foe.position() : spot.add(forward()));
                }
                // He stays visible after the last strike. For the others he vanishes 5 ticks after
                // striking, so he is hidden until the next spot.
                if (k < this.chainN - 1 && actT == strike + 5) {  // vanish until the next strike
                    puff(level, position());
                    setInvisible(true);
                }
            }
        }
        // With 9 strikes at gap 12, the act ends at 18 + 96 + 24 = 138.
        if (actT >= first + (this.chainN - 1) * this.chainGap + 24 || this.chainN == 0) {
            setInvisible(false);
            this.chainSpots.clear();
            this.chainFoes.clear();
            done();
        }
    }

    // ── Storm (act 18) ──────────────────────────────────────────────────────────────

    /**
     * He floats and casts storm waves centred on the fighters, sized to cover all of them; each wave's
     * pattern comes from a seed picked at the start.
     */
    private void storm(ServerLevel level) {
        // Wave k fires at act tick 8 + 34k. With 4 waves these are 8, 42, 76 and 110.
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        List<ServerPlayer> who = fight.fighters(level);
        if (actT == 1) {
            this.floatBase = getY();
            setNoGravity(true);
            this.stormWaves = frenzy() ? 5 : 4;   // one more wave in frenzy
            this.stormSeed = random.nextInt(1 << 20);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 2f, 0.7f);
        }
        // rise at the start, settle back down at the end
        double lift = 3.0 * ramp(actT / 14.0);
        // He rises 3 blocks over 14 ticks, and eases back down over the last 14 ticks. Four waves
        // make end = 8 + 136 + 18 = 162, so the descent starts at 148.
        int end = 8 + this.stormWaves * 34 + 18;
        if (actT > end - 14) lift = 3.0 * (1.0 - ramp((actT - (end - 14)) / 14.0));
        setPos(getX(), this.floatBase + lift, getZ());
        if (who.size() > 0) face(centroid(level, who));
        int k = actT - 8;
        // The k ≥ 0 test skips the first 7 ticks. Integer division turns k into the wave index.
        if (k >= 0 && k % 34 == 0 && k / 34 < this.stormWaves) {
            int wave = k / 34;
            this.stormCentre = centroid(level, who);
            double far = 0;
            for (ServerPlayer p : who) far = Math.max(far, p.position().distanceTo(this.stormCentre));
            // Example: a fighter 6 blocks from the centroid gives reach 11. Close groups still get
            // at least 8, and spread ones at most 15.
            this.stormReach = Mth.clamp(far + 5.0, 8.0, 15.0);   // reach all fighters, within limits
            swing(InteractionHand.MAIN_HAND);
            LokiSetPieces.stormWave(level, fight, this.stormCentre, this.stormReach, LokiStorm.waveSeed(this.stormSeed, wave), LokiStorm.pattern(this.stormSeed, wave));
        }
        if (actT >= end) {
            setPos(getX(), this.floatBase, getZ());
            setNoGravity(false);
            done();
        }
    }

    // ── Superbeam (act 19) ──────────────────────────────────────────────────────────

    Vec3 lowGem() { // the low beam starts in front of him at hip height
        // A point 1.45 blocks ahead along his facing and 0.5 up.
        return position().add(forward().scale(SB_FWD)).add(0, SB_LOW, 0);
    }

    private void superbeam(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        List<ServerPlayer> who = fight.fighters(level);
        Vec3 c = centroid(level, who);
        // Phase ticks: the sky-line charges until 29 and fires from 30 to 75. He turns from 76 to
        // 91, warms from 92 to 103, and sweeps from 104.
        final int s2 = SB_CHARGE + SB_SKY;
        final int s3 = s2 + SB_TURN;
        final int s4 = s3 + SB_WARM;
        if (actT == 1) {
            this.floatBase = getY();
            setNoGravity(true);
            this.sbPasses = frenzy() ? 2 : 1;
            // Points the sky-line away from the fighters. When he stands within half a block of
            // their centroid, his facing is used instead.
            Vec3 out = position().subtract(c).multiply(1, 0, 1);
            out = out.lengthSqr() < 0.25 ? forward() : out.normalize();
            this.sbYaw = Math.atan2(out.z, out.x);                  // the sky-line points away from the fighters
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 0.7f);
        }
        if (actT < s2) {                                            // the sky-line
            setPos(getX(), this.floatBase + 1.5 * ramp(actT / 20.0), getZ());
            // The sweep is held at −1 while charging, then rises toward +1 over the 46 fire ticks.
            // At actT 53 it is 0, pointing straight away from the fighters.
            double sweep = actT < SB_CHARGE ? -1.0 : -1.0 + 2.0 * (actT - SB_CHARGE) / (double) SB_SKY;
            double yaw = this.sbYaw + Math.toRadians(55) * sweep;   // sweeps 55° either side
            Vec3 flat = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            face(position().add(flat));
            if (actT < SB_CHARGE) {
                Vec3 g = gem();
                level.sendParticles(new DustParticleOptions(BLUE, 1.6f), g.x, g.y, g.z, 4, 0.25, 0.25, 0.25, 0.02);
                return;
            }
            final int t = actT - SB_CHARGE;
            if (t == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 0.9f);
                for (ServerPlayer p : fight.everyone(level)) {
                    ScreenFx.flash(p, 0x9FC8FF, 4);
                    ScreenFx.shake(p, 20, 0.4f);
                }
            }
            Vec3 g = gem();
            double pitch = Math.toRadians(-12);
            // A fixed 12° downward pitch with 240 blocks of reach, so the line strikes far-off
            // terrain instead of the fighters.
            Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            Vec3 far = g.add(dir.scale(240));
            HitResult hit = level.clip(new ClipContext(g, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
            beam(end);
            // Only far hits (over 20 blocks) get explosions. Forced particles are sent to each
            // player on its own so they show past the usual particle range.
            if (hit.getType() != HitResult.Type.MISS && actT % 3 == 0 && end.distanceTo(g) > 20) {
                // explosions where the far beam hits; forced particles so distant players see them
                for (ServerPlayer p : fight.everyone(level)) {
                    level.sendParticles(p, ParticleTypes.EXPLOSION_EMITTER, true, end.x, end.y, end.z, 1, 0, 0, 0, 0);
                    level.sendParticles(p, new DustParticleOptions(ICE, 3.0f), true, end.x, end.y, end.z, 8, 1.5, 1.5, 1.5, 0);
                }
                if (actT % 6 == 0)
                    level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 8.0f, 0.6f);
            }
            return;
        }
        if (actT == s2) {                                           // land, and turn to start the low sweep to one side of the fighters
            beam(null);
            setPos(getX(), this.floatBase, getZ());
            setNoGravity(false);
            // The low sweep starts 100° to one side of the fighters and turns 200°, so it ends
            // 100° past them on the other side.
            this.sbSign = random.nextBoolean() ? 1.0 : -1.0;
            Vec3 to = c.subtract(position()).multiply(1, 0, 1);
            // When he is within half a block of the centroid, the side opposite the sky-line is
            // used as the direction of the fighters.
            double toward = to.lengthSqr() < 0.25 ? this.sbYaw + Math.PI : Math.atan2(to.z, to.x);
            this.sbYaw = toward - this.sbSign * Math.toRadians(100);
            taunt(level, "superbeam_low", true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 2f, 0.6f);
        }
        double yaw = this.sbYaw;
        final int sweepT = actT - s4;
        final int total = SB_SWEEP * this.sbPasses;
        if (sweepT >= 0) {
            // Example with two passes: sweepT 70 gives pass 1 and u = 0.4. The odd pass reverses
            // it to 0.6, so the yaw is 120° from the start.
            int pass = Math.min(this.sbPasses - 1, sweepT / SB_SWEEP);
            double u = Mth.clamp((sweepT - pass * SB_SWEEP) / (double) SB_SWEEP, 0, 1);
            if (pass % 2 == 1) u = 1.0 - u;                          // the frenzy second pass runs back
            yaw = this.sbYaw + this.sbSign * Math.toRadians(200) * u; // two hundred degrees per pass
        }
        Vec3 flat = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        face(position().add(flat));
        // During the turn and settle (ticks 76 to 91) only the 16-block warning ring shows. The
        // beam lights from 92 but does no harm until the sweep starts at 104.
        if (actT < s3) {                                            // warning ring before the low beam
            if (actT % 3 == 0) ring(level, position().add(0, 0.1, 0), SB_REACH, BLUE, 1.4f, 90);
            return;
        }
        Vec3 g = lowGem();
        // The low beam has a fixed 16-block reach and is cut short by any solid block.
        Vec3 far = g.add(flat.scale(SB_REACH));
        HitResult hit = level.clip(new ClipContext(g, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        beam(end);
        if (actT % 4 == 0) ring(level, position().add(0, 0.1, 0), SB_REACH, BLUE, 1.2f, 70);
        if (actT % 2 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 3, 0.1, 0.1, 0.1, 0.1);
        if (sweepT >= 0 && sweepT < total) {
            if (sweepT % 8 == 0)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 2f, 1.6f);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(g, end).inflate(1, 1, 1), e2 -> e2 != this && !allied(e2) && e2.isAlive())) {
                if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                AABB b = e.getBoundingBox();
                // The hit band is 0.36 above and below the beam's height. Entities whose box lies
                // fully above or below it are skipped, so jumping over the low beam dodges it.
                if (b.minY > g.y + 0.36 || b.maxY < g.y - 0.36) continue;   // only where the body crosses the beam's height
                Vec3 mid = new Vec3(b.getCenter().x, g.y, b.getCenter().z);
                // Horizontal test: the body centre projected to beam height must lie within 0.36
                // plus half the body width of the segment. Only a landed hit pushes the victim
                // along the beam.
                if (segDist(mid, g, end) < 0.36 + e.getBbWidth() * 0.5 && e.hurt(damageSources().indirectMagic(this, this), dmg(9))) {
                    e.setDeltaMovement(e.getDeltaMovement().add(flat.scale(0.4)).add(0, 0.25, 0));
                    e.hurtMarked = true;
                }
            }
        }
        // Ten ticks after the last pass he goes dark and returns to idle: act tick 164 with one
        // pass, 214 with two.
        if (sweepT >= total + 10) {
            beam(null);
            done();
        }
    }

    // ── Thralls (act 20) ────────────────────────────────────────────────────────────

    /** A summoning flourish at the gem, then drop pods with Chitauri. */
    private void thralls(ServerLevel level) {
        // Timeline: sounds at 1, a column of dust rising above the gem until 19, pods at 12, end
        // at 26.
        getNavigation().stop();
        if (actT == 1) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2f, 0.9f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.6f, 0.6f);
        }
        if (actT < 20 && actT % 2 == 0) {
            Vec3 g = gem();
            for (int k = 0; k < 6; k++)
                level.sendParticles(new DustParticleOptions(LokiSetPieces.MIND, 1.5f), g.x, g.y + actT * 0.8 + k * 1.5, g.z, 1, 0.08, 0.2, 0.08, 0);
        }
        if (actT == 12) {
            int n = Math.max(1, fight.fighters(level).size());
            // Example: 1 fighter gives 1 pod, 2 or 3 give 2, and 4 or more give 3.
            LokiSetPieces.dropPods(level, fight, Math.min(3, 1 + n / 2));      // 1 pod solo, up to 3
        }
        if (actT >= 26) done();
    }

    /**
     * Keeps him in place with vertical motion only, and shows faint dust every 25 ticks while
     * down.
     */
    private void downTick(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
        if (actT % 25 == 0) level.sendParticles(new DustParticleOptions(GREEN, 0.7f), getX(), getY() + 1.0, getZ(), 2, 0.3, 0.4, 0.3, 0);
    }

    // ── Geometry and effects helpers ────────────────────────────────────────────────

    private Vec3 forward() {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (−1, 0, 0), the same facing rule face() uses.
        double yaw = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Hand position: staff hand on one side, off hand on the other. */
    Vec3 hand(boolean staff) {
        // Uses body yaw, not head yaw. The staff hand is offset 0.38 along r and the off hand 0.38
        // the other way, both 0.55 ahead at 1.35 height.
        double yaw = Math.toRadians(yBodyRot);
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 r = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return position().add(0, 1.35, 0).add(f.scale(0.55)).add(r.scale(staff ? 0.38 : -0.38));
    }

    /** Where the Sceptre's gem sits for the current act's pose. */
    Vec3 gem() {
        // Each pose group puts the gem at its own height: forward for beam and superbeam, raised
        // for the giant, overhead for the spell poses, and at the default hand otherwise. Effects
        // follow the current act's pose.
        int a = act();
        double yaw = Math.toRadians(yBodyRot);
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 r = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        if (a == A_BEAM || a == A_SUPERBEAM)
            return position().add(0, 1.5, 0).add(f.scale(1.45)).add(r.scale(0.3));
        if (a == A_GIANT)
            return position().add(0, 2.4, 0).add(f.scale(0.25)).add(r.scale(0.3));
        if (a == A_OVERLOAD || a == A_HEX || a == A_RAIN || a == A_STORM || a == A_THRALLS || a == A_RISE)
            return position().add(0, 2.85, 0).add(f.scale(0.2)).add(r.scale(0.3));
        return position().add(0, 1.7, 0).add(f.scale(0.3)).add(r.scale(0.33));
    }

    /**
     * Sets body, head and view yaw together so shots and strikes use the same facing. A point due
     * +z gives atan2 = 90°, minus 90 is yaw 0.
     */
    private void face(Vec3 at) {
        float yaw = (float) Mth.wrapDegrees(Math.toDegrees(Math.atan2(at.z - getZ(), at.x - getX())) - 90.0);
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
    }

    /** Melee arc in front of him. */
    private void strike(ServerLevel level, double reach, double arcDeg, float damage, double kb, SoundEvent sound) {
        // Targets must lie within reach plus half their width horizontally, and within half the
        // arc of his facing. A 360° arc accepts every angle. Knockback follows his facing.
        Vec3 f = forward();
        level.playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, 1f, 0.8f);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 1.5, reach),
                e2 -> e2 != this && !allied(e2) && e2.isAlive())) {
            if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            double d = to.length();
            if (d > reach + e.getBbWidth() * 0.5) continue;
            double ang = d < 0.01 ? 0 : Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(f), -1, 1)));
            if (ang <= arcDeg / 2 && e.hurt(damageSources().mobAttack(this), damage))
                e.knockback(kb, -f.x, -f.z);
        }
    }

    /**
     * Places n dust points evenly around a circle of radius r at height c.y. Example: n 4 puts
     * them at 0°, 90°, 180° and 270°.
     */
    static void ring(ServerLevel level, Vec3 c, double r, Vector3f col, float size, int n) {
        DustParticleOptions dust = new DustParticleOptions(col, size);
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            level.sendParticles(dust, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /** Green smoke and the blink sound. */
    static void puff(ServerLevel level, Vec3 at) {
        // Static so copies and other code can use it without a boss instance. Pitch varies
        // randomly between 0.9 and 1.1.
        level.sendParticles(new DustParticleOptions(GREEN, 1.4f), at.x, at.y + 1.0, at.z, 30, 0.35, 0.6, 0.35, 0.02);
        level.sendParticles(new DustParticleOptions(DEEP, 1.8f), at.x, at.y + 0.9, at.z, 16, 0.4, 0.5, 0.4, 0.02);
        level.sendParticles(new DustParticleOptions(GOLD, 0.7f), at.x, at.y + 1.0, at.z, 6, 0.3, 0.6, 0.3, 0.02);
        level.sendParticles(ParticleTypes.WITCH, at.x, at.y + 1.0, at.z, 10, 0.3, 0.5, 0.3, 0.05);
        level.playSound(null, at.x, at.y, at.z, JotunRegistry.BLINK.get(), SoundSource.HOSTILE, 0.9f,
                0.9f + level.random.nextFloat() * 0.2f);
    }

    /**
     * Teleports with a puff at both ends and stops all motion, so a path in progress does not drag
     * him back.
     */
    private void blinkTo(ServerLevel level, Vec3 at, float yaw) {
        puff(level, position());
        moveTo(at.x, at.y, at.z, yaw, 0);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        puff(level, at);
    }

    /** Turns {@code from} toward {@code to} by at most {@code max} radians. */
    private static Vec3 turn(Vec3 from, Vec3 to, double max) {
        // Returns the goal direction when it is already within max of the current one. Otherwise
        // it blends the two by max/ang and renormalises, so each step is close to max radians.
        double dot = Mth.clamp(from.dot(to), -1, 1);
        double ang = Math.acos(dot);
        if (ang <= max || ang < 0.0001) return to;
        double t = max / ang;
        return from.scale(1 - t).add(to.scale(t)).normalize();
    }

    /** Distance from point p to the segment a–b. */
    private static double segDist(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the line, clamps the projection to the segment, and measures to that
        // point. Example: p (0,1,0) to the segment from origin to (10,0,0) gives 1. Points past an
        // end measure to that end.
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        double k = len < 1.0e-6 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len, 0, 1);
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /** Ground under a point inside the arena; retries with the point clamped into the arena. */
    @Nullable
    Vec3 arenaGround(ServerLevel level, Vec3 at) {
        // If the point has no ground, it retries at the same height with x and z clamped to one
        // block inside the arena walls. With no arena there is no retry.
        AABB arena = fight != null ? fight.arena : null;
        Vec3 g = LokiBattle.ground(level, at, arena);
        if (g == null && arena != null) {
            Vec3 c = new Vec3(Mth.clamp(at.x, arena.minX + 1, arena.maxX - 1), at.y,
                    Mth.clamp(at.z, arena.minZ + 1, arena.maxZ - 1));
            g = LokiBattle.ground(level, c, arena);
        }
        return g;
    }

    /** Spawn height for a falling shot: just under the first solid block above, or {@code up} blocks up. */
    private static double ceiling(ServerLevel level, Vec3 m, double up) {
        // Scans from 2 to up blocks above the mark. The first block with collision sets the spawn
        // 0.6 below its base: a block at dy 4 gives 3.4 up.
        for (int dy = 2; dy <= (int) up; dy++) {
            BlockPos p = BlockPos.containing(m.x, m.y + dy, m.z);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return m.y + dy - 0.6;
        }
        return m.y + up;
    }

    /**
     * Searches the arena grown by 8 blocks, or 48 blocks around him without an arena. Copies
     * outside that box are not returned.
     */
    List<LokiBossEntity> copies(ServerLevel level) {
        AABB box = fight != null && fight.arena != null ? fight.arena.inflate(8) : getBoundingBox().inflate(48);
        return level.getEntitiesOfClass(LokiBossEntity.class, box,
                c -> c.isClone() && c.isAlive() && getUUID().equals(c.master));
    }

    private LokiBossEntity copy(ServerLevel level, Vec3 at, int ticks, boolean still) {
        return copy(level, at, ticks, still, 1.0f);
    }

    /**
     * Giant-sized copies float through blocks with physics off. Standing copies get the maze or
     * giant act so clients pose them. Copies take his phase, fight and a random yaw.
     */
    private LokiBossEntity copy(ServerLevel level, Vec3 at, int ticks, boolean still, float scale) {
        LokiBossEntity c = new LokiBossEntity(LokiRegistry.LOKI.get(), level);
        c.entityData.set(CLONE, true);
        c.entityData.set(SCALE, scale);
        if (scale > 1.01f) {
            c.setNoGravity(true);
            c.noPhysics = true;
        }
        c.entityData.set(PHASE2, phase2());
        c.master = getUUID();
        c.fight = fight;
        c.life = ticks;
        c.mazeCopy = still;
        c.copyBolt = 30 + random.nextInt(40);
        c.moveTo(at.x, at.y, at.z, random.nextFloat() * 360f, 0);
        if (still) c.entityData.set(ACT, scale > 1.01f ? A_GIANT : A_MAZE);
        level.addFreshEntity(c);
        if (scale <= 1.01f) puff(level, at);
        return c;
    }

    /** A copy's tick: it lives while its master fights; moving copies circle the target and shoot weak bolts. */
    private void copyTick(ServerLevel level) {
        // A copy bursts when its life runs out, or when the fight's boss is gone, dead, down or
        // not its master.
        LokiBossEntity m = fight != null ? fight.boss : null;
        if (--life <= 0 || m == null || !m.isAlive() || m.down() || !m.getUUID().equals(master)) {
            burst(level, false);
            return;
        }
        if (mazeCopy) {
            getNavigation().stop();
            return;
        }
        // Moving copies circle their master's target at 4.5 blocks, about 46° off the direct line,
        // and fire a weak fixed-damage bolt only with line of sight.
        LivingEntity t = m.target;
        if (t == null || !t.isAlive()) {
            getNavigation().stop();
            return;
        }
        getLookControl().setLookAt(t, 30.0f, 30.0f);
        if (--repath <= 0) {
            repath = 14 + random.nextInt(10);
            double ang = Math.atan2(getZ() - t.getZ(), getX() - t.getX()) + (random.nextBoolean() ? 0.8 : -0.8);
            Vec3 to = arenaGround(level, t.position().add(Math.cos(ang) * 4.5, 0, Math.sin(ang) * 4.5));
            if (to != null) getNavigation().moveTo(to.x, to.y, to.z, 1.1);
        }
        if (--copyBolt <= 0) {
            copyBolt = 50 + random.nextInt(30);
            if (hasLineOfSight(t)) {
                swing(InteractionHand.OFF_HAND);
                LokiShotEntity.at(this, 1, hand(false), t, 1.1f, 2.0f, 0);
            }
        }
        // Near the target, a random idle swing, about once per 30 ticks.
        if (distanceToSqr(t) < 6.0 && random.nextInt(30) == 0) swing(InteractionHand.MAIN_HAND);
    }

    /**
     * The shards flag adds the glass burst and sound; the entity is discarded in both cases.
     */
    private void burst(ServerLevel level, boolean shards) {
        puff(level, position());
        if (shards) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()), getX(),
                    getY() + 1.0, getZ(), 30, 0.3, 0.6, 0.3, 0.2);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1f, 1.2f);
        }
        discard();
    }

    // ── Entity defaults ─────────────────────────────────────────────────────────────

    @Override public boolean isPushable() { return false; }
    /** No entity-vs-entity shoving. */
    @Override protected void pushEntities() { }
    /**
     * Never despawned by distance and never saved, so copies and the boss do not outlive the
     * running fight in saved data.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }

    /**
     * Players who stop tracking him are dropped from the boss bar.
     */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    /**
     * The bar is emptied before removal, so no player is left showing it.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        this.bossBar.removeAllPlayers();
        super.remove(reason);
    }

    // ── Taking damage ──────────────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects damage from his own side, whether the attacker or the projectile is allied.
        // Copies are then handled, and only after that the real boss's act rules.
        if (!(level() instanceof ServerLevel level) || this.isRemoved()) return false;
        Entity by = source.getEntity();
        if (allied(by) || allied(source.getDirectEntity())) return false;

        // Copies never lose health. Every hit except on the giant bursts them, and returns false.
        if (isClone()) {
            // The giant ignores hits; any other copy bursts, and a maze decoy burns a close attacker.
            if (giantIllusion()) return false;
            // Only a decoy that is not an afterimage burns a living attacker within 5 blocks for 3
            // damage. The damage is credited to the fight's boss when there is one.
            if (by instanceof LivingEntity hitter && this.mazeCopy && !this.afterimage && hitter.distanceTo(this) < 5)
                hitter.hurt(damageSources().indirectMagic(this, this.fight != null ? this.fight.boss : this), 3f);
            burst(level, this.mazeCopy);
            return false;
        }

        int a = act();
        // Down, rise, intro, frenzy and invisible phases are immune.
        if (a == A_DOWN || a == A_RISE || a == A_INTRO || a == A_FRENZY || isInvisible() || this.fight == null) return false;

        // The maze break is set before filtering, so even a fully filtered player hit counts.
        // Stagger and maze hits both take 1.5× before BossDefense.filter.
        if (a == A_MAZE && by instanceof Player) { this.mazeBroken = true; amount *= 1.5f; } // hitting the real one breaks the maze
        if (a == A_STAGGER) amount *= 1.5f;
        amount = BossDefense.filter(this, source, amount);
        if (amount <= 0f) return false;
        // Only filtered player damage counts toward breaking the giant, and it is banked before
        // any threshold handling below.
        if (a == A_GIANT && by instanceof Player) this.giantHurt += amount;

        // Example: at 150 of 640 in phase two, a 40 hit would leave 110, under 128. The hit deals
        // 22 and health is set to exactly 128. Thresholds are checked after filtering.
        if (phase2() && !frenzy() && getHealth() - amount < getMaxHealth() * FRENZY_AT) {
            // clamp him to the frenzy line and start the frenzy
            boolean r = super.hurt(source, Math.max(0f, getHealth() - getMaxHealth() * FRENZY_AT));
            setHealth(getMaxHealth() * FRENZY_AT);
            endSetPiece(level);
            this.entityData.set(FRENZY, true);
            act(A_FRENZY);
            return r;
        }
        // A blow that would leave him at or below 1 health never kills him. In phase two it puts
        // him in the down act at 1 health, so the fight's finale and defeat run instead of vanilla death.
        if (phase2() && getHealth() - amount <= 1f) {
            // Checked after the frenzy clamp, so in practice it applies once the frenzy is
            // running. A killing blow then sets health to 1 without calling super.hurt.
            goDown(level);
            return true;
        }
        // Example: at 340 of 640, a 30 hit would leave 310. It deals 20, pins health at 320 and
        // starts the rise.
        if (!phase2() && getHealth() - amount < getMaxHealth() * 0.5f) {
            boolean r = super.hurt(source, getHealth() - getMaxHealth() * 0.5f);
            setHealth(getMaxHealth() * 0.5f);
            endSetPiece(level);
            act(A_RISE);
            return r;
        }

        // A player's hit may make him swap places with a copy.
        boolean r = super.hurt(source, amount);
        // Swaps need a landed player hit, the swap timer done, and not the beam or overload act;
        // then a one-in-three chance.
        if (r && by instanceof Player && this.swapCd <= 0 && a != A_BEAM && a != A_OVERLOAD && this.random.nextInt(3) == 0)
            swap(level);
        // Optional hurt taunts respect tauntCd and pass a one-in-six draw.
        if (r && this.tauntCd <= 0 && this.random.nextInt(6) == 0) taunt(level, "hurt", false);
        return r;
    }

    /** Finishes the real boss directly (never a copy or an already downed boss). */
    @Override
    public boolean slay() {
        // Skips the health rules and goes straight to the down sequence.
        if (!(level() instanceof ServerLevel level) || isClone() || down() || this.fight == null) return false;
        goDown(level);
        return true;
    }

    /**
     * Trades positions and yaws with a random copy. Both paths are stopped so neither walks back.
     * Nothing happens with no copies.
     */
    private void swap(ServerLevel level) {
        List<LokiBossEntity> cs = copies(level);
        if (cs.isEmpty()) return;
        LokiBossEntity c = cs.get(this.random.nextInt(cs.size()));
        Vec3 mine = position();
        Vec3 theirs = c.position();
        float y1 = getYRot();
        float y2 = c.getYRot();
        puff(level, mine);
        puff(level, theirs);
        moveTo(theirs.x, theirs.y, theirs.z, y2, 0);
        c.moveTo(mine.x, mine.y, mine.z, y1, 0);
        getNavigation().stop();
        c.getNavigation().stop();
        this.swapCd = 120;
    }

    /**
     * Must run before the act changes, since it reads act() to ground a lifted boss. Copies, the
     * giant, maze decoys and chain state are all cleared, so no set piece keeps running.
     */
    private void endSetPiece(ServerLevel level) {
        beam(null);
        setInvisible(false);
        setNoGravity(false);
        // Acts that lift him off the floor: put him back on the ground.
        if (act() == A_SUPERBEAM || act() == A_STORM || act() == A_RISE) { var g = LokiBattle.ground(level, position(), null); if (g != null) setPos(g.x, g.y, g.z); }
        for (LokiBossEntity c : copies(level)) c.burst(level, false);
        if (this.giant != null && this.giant.isAlive()) giantBurst(level, this.giant);
        this.giant = null;
        this.maze.clear();
        this.chainSpots.clear();
        this.chainFoes.clear();
    }

    /**
     * Health is pinned at 1 before the set piece is torn down and the act set. With a fight, the
     * finale and the fight's defeat handling run last.
     */
    private void goDown(ServerLevel level) {
        setHealth(1.0f);
        endSetPiece(level);
        act(A_DOWN);
        getNavigation().stop();
        this.bossBar.removeAllPlayers();
        puff(level, position());
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 0.6f, 1.6f);
        if (this.fight != null) {
            LokiSetPieces.finale(level, this.fight, this);
            this.fight.defeated(level, this);
        }
    }

    // ── Dialogue ────────────────────────────────────────────────────────────────────

    // Number of line variants per key, in KEYS order.
    private static final int[] LINES = {3, 3, 3, 2, 2, 2, 1, 1, 2, 2, 2, 2, 1, 2, 2, 2, 1, 2, 2, 2, 1, 2, 2};
    private static final List<String> KEYS = List.of("start", "phase2", "hurt", "clones", "beam", "maze", "maze_seen",
            "maze_late", "hex", "floor", "rain", "overload", "spent", "defeat", "fallen", "giant", "giant_broken",
            "chain", "storm", "superbeam", "superbeam_low", "thralls", "frenzy");

    /**
     * always bypasses tauntCd but still resets it. Unknown keys send nothing. The variant is 1 to
     * LINES[i]: "hex" has 2, so it picks .1 or .2.
     */
    void taunt(ServerLevel level, String key, boolean always) {
        if (!always && this.tauntCd > 0) return;
        if (this.fight == null) return;
        int i = KEYS.indexOf(key);
        if (i < 0) return;
        this.tauntCd = 160;
        // pick one of the key's line variants at random
        Component line = Component.translatable("message.melmelix.loki." + key + "." + (1 + random.nextInt(LINES[i])));
        Component msg = Component.translatable("message.melmelix.loki.say", getName(), line).withStyle(ChatFormatting.GREEN);
        for (ServerPlayer p : fight.everyone(level))
            p.sendSystemMessage(msg);
    }

    /**
     * Falls never hurt him, including the scripted drops after lifts.
     */
    @Override
    public boolean causeFallDamage(float f, float m, DamageSource s) { return false; }

}
