/*
 * Runs a three-headed boss: each server tick updates the boss bar, a watchdog on the hidden portal
 * state, head aim, the stagger bank, arena zones and phases, falling debris and tornado steering,
 * while FightGoal runs one Move at a time. A move's ordinal sits in synced data; moveT counts its
 * ticks, continueMove acts on set ticks, and done() returns to NONE with a shared cooldown.
 * Clients read the synced move, head angles, rage and hidden flags and event bytes, and blend them
 * into the client fields in clientTick. Heavy damage fills a stagger bank that breaks off moves,
 * and death plays out over tickDeath before removal.
 */
package com.melmelix.asgard.trial;

import com.melmelix.asgard.trial.fx.CerberusPhases;
import com.melmelix.asgard.trial.fx.ElementalCometEntity;
import com.melmelix.asgard.trial.fx.ElementalTornadoEntity;
import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;
import com.melmelix.pointbreak.jotun.IceShardEntity;
import com.melmelix.storm.BifrostAbility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cerberus, the three-headed boss of the trial arena.
 *
 * Each head is bound to an element: left lightning, middle frost, right fire.
 * She bites, breathes fire, pulls foes in and throws rime shards, calls
 * lightning, lashes chains around her, pounces, sweeps her tail, butts,
 * casts elemental tornadoes and comets, roars and jumps through portals.
 */
public class CerberusEntity extends Monster {

    public static final float WIDTH = 10f;
    /**
     * HEIGHT is also used at half height (6.5 blocks) as the centre of the portal effect in the
     * PORTAL move.
     */
    public static final float HEIGHT = 13f;
    public static final float EYE = 11f;
    /**
     * Fed into attributes(); MAX_HEALTH also sets the rage line through RAGE, 0.45 × 2200 = 990
     * health.
     */
    public static final double MAX_HEALTH = 2200.0;
    public static final double ARMOR = 16.0;
    public static final double TOUGHNESS = 6.0;
    public static final double SPEED = 0.34;
    /**
     * Base hits before scaling: each use multiplies them by BossFights.offense for the struck
     * target at the moment of the hit.
     */
    public static final float POUNCE_DAMAGE = 16f;
    public static final float TAIL_DAMAGE = 11f;
    public static final float BUTT_DAMAGE = 13f;
    /**
     * Horizontal half-widths of square hit boxes: POUNCE_R around her landing point, TAIL_R around
     * her feet, BUTT_R around a point in front of her jaws. The boxes are squares, so their
     * corners reach farther than the radius.
     */
    public static final double POUNCE_R = 7.0;
    public static final double TAIL_R = 11.0;
    public static final double BUTT_R = 7.0;
    /**
     * Windups count moveT ticks from the move's start until the strike tick, which each case tests
     * with ==.
     */
    public static final int POUNCE_WINDUP = 14;
    public static final int TAIL_WINDUP = 10;
    public static final int BUTT_WINDUP = 12;
    /** How long a stagger lasts, in ticks. */
    public static final int STAGGER_T = 45;
    /**
     * Total damage that must land while the bank stays fresh (each hit refreshes it to 40 ticks)
     * to stagger her; for example hits of 60, 50 and 45, each within 40 ticks of the last, reach
     * 155 and trigger stagger().
     */
    public static final float STAGGER_AT = 150f;
    public static final float BITE_DAMAGE = 15f;
    /**
     * A pulse lands every fifth breath tick, so a normal 40-tick breath gives 8 pulses (24 base)
     * and an enraged 60-tick breath 12 pulses (36 base).
     */
    public static final float FIRE_DAMAGE = 3f; // per pulse, ignited
    public static final float ARC_DAMAGE = 10f;
    public static final float LASH_DAMAGE = 12f;
    public static final float RING_DAMAGE = 9f;
    public static final float DEBRIS_DAMAGE = 6f;
    /**
     * FIRE_LEN is the reach of both the drawn cone and the hit test; FIRE_HALF_ANGLE is in
     * degrees, measured horizontally from her body's facing.
     */
    public static final double FIRE_LEN = 16.0;
    public static final double FIRE_HALF_ANGLE = 26;
    public static final double LASH_R = 12;
    public static final double PULL_R = 24;
    /**
     * fireRing searches a box of RING_R + 2.5 = 12.5 blocks, which covers the drawn flames out to
     * 12.
     */
    public static final double RING_R = 10;
    /**
     * Ticks of tickDeath before she is removed; head fires go out at 30, 55 and 80 inside this
     * span.
     */
    public static final int DEATH_T = 110;
    /**
     * Fraction of max health below which she enrages, once, in tick().
     */
    public static final float RAGE = 0.45f;
    /**
     * Entity-event bytes sent to clients; handleEntityEvent claims the whole range EV_BITE to
     * EV_ROAR2 (90 to 108), so new events must stay inside that range or the check must grow with
     * them.
     */
    public static final byte EV_BITE = 90, EV_FIRE = 91, EV_FROST = 92,
            EV_ARC = 93, EV_LASH = 94, EV_ROAR = 95, EV_SWEEP = 96,
            EV_SHARDS = 97, EV_POUNCE = 98, EV_TAIL = 99, EV_BUTT = 100,
            EV_STAGGER = 101, EV_SNAP_L = 102, EV_SNAP_M = 103, EV_SNAP_R = 104,
            EV_TORNADO = 105, EV_PORTAL = 106, EV_COMET = 107, EV_ROAR2 = 108;
    /**
     * TORNADO_T is the lifetime handed to ElementalTornadoEntity.spawn.
     */
    public static final int TORNADO_WINDUP = 24;
    public static final int TORNADO_T = 260;
    /** Elemental comet casting. */
    public static final int COMET_WINDUP = 16;
    /**
     * PORTAL_OUT is the tick she vanishes and PORTAL_IN the gap until she reappears, at 10 + 14 =
     * 24; the watchdog in tick() uses the same 24.
     */
    public static final int ROAR_WINDUP = 12, PORTAL_OUT = 10, PORTAL_IN = 14;
    public static final float ROAR_DAMAGE = 8f;
    public static final double ROAR_R = 13;
    /**
     * The FROST, ARC and LASH cases in continueMove test literal tick counts equal to these values
     * rather than the names, so both must change together.
     */
    public static final int BITE_WINDUP = 12, FIRE_WINDUP = 20, FROST_WINDUP = 18, ARC_WINDUP = 22,
            LASH_WINDUP = 18;
    /**
     * FIRE_T and FIRE_T2 equal the normal and enraged breath lengths written as literals in the
     * FIRE case; PULL_T equals the 30-tick pull span of FROST (ticks 18 to 47).
     */
    public static final int PULL_T = 30, FIRE_T = 40, FIRE_T2 = 60;

    /**
     * The ordinal is what travels in MOVE; NONE must stay first because MOVE's default is 0, and
     * reordering constants changes what stored ordinals mean.
     */
    public enum Move { NONE, BITE, FIRE, FROST, ARC, LASH, TRIAD, POUNCE, TAIL, BUTT, STAGGER, TORNADO, PORTAL, COMET, ROAR }

    /**
     * Current move as an ordinal, so client animation can follow the server's choice.
     */
    private static final EntityDataAccessor<Integer> MOVE =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.INT);
    /**
     * Set true in tick() when health falls below the rage line; nothing in this class sets it back
     * to false.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Per-head yaw offsets from the body in radians, written each server tick by trackHeads and
     * smoothed again on the client.
     */
    private static final EntityDataAccessor<Float> HEAD_L =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEAD_M =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEAD_R =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Shared pitch of all heads in radians, clamped by trackHeads to −0.6..0.5.
     */
    private static final EntityDataAccessor<Float> HEAD_PITCH =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.FLOAT);
    /** Hidden during a portal jump: invulnerable and unseen. */
    private static final EntityDataAccessor<Boolean> HIDDEN =
            SynchedEntityData.defineId(CerberusEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Read on both sides: hurt() refuses damage while it is true and the watchdog in tick() checks
     * it.
     */
    public boolean hidden() { return entityData.get(HIDDEN); }
    /** Yaw each head is turning toward, radians from the body. */
    private final float[] headWant = new float[3];
    /** Ticks until each head next snaps at nothing (calm fidget). */
    private final int[] snapIn = {40, 70, 100};
    /** Recent damage on the stagger bank; falls away if left unpressed. */
    private float recentHurt;
    /**
     * Countdown for the stagger bank; every counted hit sets it to 40 and the bank empties when it
     * reaches zero.
     */
    private int recentHurtT;

    /** Client-side animation state. */
    public byte clientAction;
    /**
     * Starting far in the past makes the time since the last action large for a freshly spawned
     * entity.
     */
    public int clientActionAt = -1000;
    /**
     * Each field has an O twin holding last tick's value, copied first in clientTick, so a
     * renderer can interpolate between the two.
     */
    public float clientGallop, clientGallopO;     // gallop blend
    public float clientTurn, clientTurnO;         // standing-turn blend in
    public float clientTurnPhase, clientTurnPhaseO;
    /** Direction of the standing turn, +1 or -1. */
    public float clientTurnDir = 1;
    public float clientLagF, clientLagFO;         // body lag forward/back
    public float clientLagS, clientLagSO;         // body lag left/right
    public float clientHeadPitch, clientHeadPitchO;
    public final float[] clientHeadYaw = new float[3];
    public final float[] clientHeadYawO = new float[3];
    public Move clientMove = Move.NONE, clientPrevMove = Move.NONE;
    /** Tick the move began / the previous one ended, for blending. */
    public int clientMoveAt = -1000, clientPrevMoveAt = -1000, clientPrevMoveEndedAt = -1000;


    /**
     * Ticks since the current move began; setMove resets it and FightGoal adds one before each
     * continueMove, so the first tick a case sees is 1.
     */
    private int moveT;
    /**
     * Shared pause after a move ends, set by done(cd); it counts down only on idle ticks while a
     * target is held.
     */
    private int cooldown = 40;
    /**
     * Sweeps left in a LASH: 2 when enraged, else 1.
     */
    private int lashes;
    /**
     * Delay before the enraged TRIAD; enraging drops it to 60 and each TRIAD resets it to 500.
     */
    private int triadCd = 300;
    /**
     * Ticks spent hidden or invulnerable, counted by the watchdog in tick() to force a reveal
     * after 34.
     */
    private int hiddenT;

    /**
     * Per-move cooldowns; they fall once per idle tick and never while a move runs, may go below
     * zero, and are read as ready at zero or less. The starting values delay the first use after
     * spawn.
     */
    private int biteCd = 0;
    private int fireCd = 100;
    private int frostCd = 160;
    private int arcCd = 60;
    private int lashCd = 120;
    private int pounceCd = 120;
    private int tailCd = 60;
    private int buttCd = 80;

    /**
     * Target position at launch time.
     */
    private Vec3 pounceAt;
    /**
     * True from launch until the landing strike; stagger() clears it.
     */
    private boolean pouncing;

    /**
     * Takes this boss as its owner; ticked from tick() only while she is in the arena.
     */
    final CerberusPhases phases = new CerberusPhases(this);

    /** Moves queued by a phase start: roar, then portal. */
    private final ArrayDeque<Move> queued = new ArrayDeque<>();
    /** The element she casts from. */
    private TrialZones.Element casting = TrialZones.Element.FIRE;
    /**
     * Destination picked on PORTAL's first tick; reveal() teleports her here if she is still
     * hidden.
     */
    private Vec3 portalTo;

    /**
     * beginPhase caps these at 60 and 40 so a new phase brings a cast soon.
     */
    private int tornadoCd = 300;
    private int cometCd = 120;

    /** Boss HUD. */
    final ServerBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.cerberus"),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Ticked only in the arena; dominate() is called by beginPhase and by the FIRE, ARC and FROST
     * moves, and clear() on death and removal.
     */
    final TrialZones zones = new TrialZones(this);
    /** Falling stones: x, z and the tick they land. */
    private final List<double[]> debris = new ArrayList<>();

    /** The elemental tornado she cast, kept fed with her target's position.
     * Server-only. */
    private ElementalTornadoEntity tornadoOut;

    /**
     * No experience, persistence so she does not despawn, and noCulling so she still renders when
     * her box is off-screen.
     */
    public CerberusEntity(EntityType<? extends CerberusEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.noCulling = true;
    }

    /**
     * Knockback resistance 1.0 blocks knockback entirely; step height 2 lets her walk up two-block
     * ledges.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, 15.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.ARMOR, ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS, TOUGHNESS)
                .add(Attributes.MOVEMENT_SPEED, SPEED)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 2.0);
    }

    /** Builds a Cerberus at {@code at} facing {@code yaw}, at full health. */
    public static CerberusEntity create(Level level, Vec3 at, float yaw) {
        CerberusEntity e = new CerberusEntity(TrialRegistry.CERBERUS.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        // Head and body yaw are set along with the entity yaw so she does not swing round on the
        // first tick.
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.setHealth(e.getMaxHealth());
        return e;
    }

    /**
     * Defaults: MOVE 0 is NONE, not enraged, heads centred, not hidden.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MOVE, 0);
        builder.define(ENRAGED, false);
        builder.define(HEAD_L, 0f);
        builder.define(HEAD_M, 0f);
        builder.define(HEAD_R, 0f);
        builder.define(HEAD_PITCH, 0f);
        builder.define(HIDDEN, false);
    }

    /**
     * True only when idle, nothing is queued and a target is held, so a phase never cuts into a
     * running move or an unfinished roar and portal pair.
     */
    public boolean canBeginPhase() {
        return move() == Move.NONE && queued.isEmpty() && getTarget() != null;
    }

    /** Starts an elemental phase: the zones take the element, then she
     * roars and jumps through a portal. */
    public void beginPhase(TrialZones.Element e) {
        // casting picks the head and colour used later by ROAR, PORTAL, TORNADO and COMET.
        zones.dominate(e);
        casting = e;
        // Clearing first drops any leftover roar or portal before queueing the new pair.
        queued.clear();
        queued.add(Move.ROAR);
        queued.add(Move.PORTAL);
        // Only shortens: a cooldown of 300 becomes 60, while 20 stays 20.
        tornadoCd = Math.min(tornadoCd, 60);
        cometCd = Math.min(cometCd, 40);
    }

    public void cometLanded(ServerLevel level, int element, Vec3 at) {
        // Hands the landing on to the phase logic, which owns what a landed comet does.
        phases.cometLanded(level, element, at);
    }

    public boolean foeOf(LivingEntity o) {
        // Public wrapper around the package-private foe test.
        return foe(o);
    }

    /** The head bound to an element: 0 lightning, 1 frost, 2 fire. */
    static int headOf(TrialZones.Element e) {
        // Any element other than LIGHTNING or FROST maps to head 2, the fire head.
        return e == TrialZones.Element.LIGHTNING ? 0 : e == TrialZones.Element.FROST ? 1 : 2;
    }

    /** Element id passed to tornadoes and comets. */
    static int tornadoElement(TrialZones.Element e) {
        // FIRE gives 1, FROST 2, LIGHTNING 3; the same id goes to both tornadoes and comets.
        return e == TrialZones.Element.LIGHTNING ? 3 : e == TrialZones.Element.FROST ? 2 : 1;
    }

    /** Effect colour of an element. */
    static int colourOf(TrialZones.Element e) {
        // RGB values packed as 0xRRGGBB; FIRE and any other element share the orange.
        return e == TrialZones.Element.LIGHTNING ? 0xC890FF
                : e == TrialZones.Element.FROST ? 0x9CDCFF : 0xFF8A30;
    }

    public Move move() {
        Move[] all = Move.values();
        int i = entityData.get(MOVE);
        // An ordinal outside the enum reads as NONE instead of throwing.
        return i >= 0 && i < all.length ? all[i] : Move.NONE;
    }

    private void setMove(Move m) {
        // Starting any move but PORTAL brings her out first, so a stagger, done() or stop() during
        // a portal jump lands her at the destination rather than leaving her hidden.
        if (m != Move.PORTAL && (hidden() || isInvulnerable())) {
            reveal();
        }
        entityData.set(MOVE, m.ordinal());
        moveT = 0;
    }

    private void reveal() {
        // The teleport happens only on the server and only if she is still hidden with a
        // destination; otherwise just the flags are cleared.
        if (hidden() && portalTo != null && !level().isClientSide) {
            setPos(portalTo.x, portalTo.y, portalTo.z);
            setDeltaMovement(Vec3.ZERO);
        }
        // Invulnerability is cleared together with the hidden flag, so the vanilla invulnerable
        // flag always ends here too.
        entityData.set(HIDDEN, false);
        setInvulnerable(false);
        hiddenT = 0;
    }

    public boolean enraged() {
        return entityData.get(ENRAGED);
    }

    /** Yaw offset of head {@code h} from her body, radians. Client too. */
    public float headYaw(int h) {
        // Any index other than 0 or 1 reads the right head.
        return entityData.get(h == 0 ? HEAD_L : h == 1 ? HEAD_M : HEAD_R);
    }

    public float headPitch() {
        return entityData.get(HEAD_PITCH);
    }

    // ---------------------------------------------------------------------

    /**
     * Turns the heads toward the target: the side heads offset and swaying,
     * the middle head following fastest.
     */
    private void trackHeads() {
        // With no target, base and pitch stay 0 and the heads drift back to centre while the side
        // heads keep swaying.
        LivingEntity t = getTarget();
        float base = 0, pitch = 0;
        if (t != null) {
            double dx = t.getX() - getX(), dz = t.getZ() - getZ();
            // atan2 gives the world angle in degrees; subtracting 90 turns it into Minecraft yaw,
            // where 0 faces +Z. A target straight down +Z gives atan2(1, 0) = 90°, so yaw 0.
            float want = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0f;
            base = (float) Math.toRadians(Mth.wrapDegrees(want - yBodyRot));
            // Wrapped relative to the body and clamped to ±1.2 radians, about 69°, so the heads
            // cannot turn past her shoulders.
            base = Mth.clamp(base, -1.2f, 1.2f);
            // Measured from a point 6 blocks above her feet; the minus sign makes a target above
            // her give a negative pitch.
            pitch = (float) Mth.clamp(-Mth.atan2(t.getEyeY() - (getY() + 6.0), Math.hypot(dx, dz)),
                    -0.6, 0.5);
        }
        // Slow time base of 0.05 rad per tick; the side heads sit 0.45 rad out from the middle and
        // sway ±0.35 with different rates and phases, so they never move in step.
        float tt = tickCount * 0.05f;
        headWant[1] = base;
        headWant[0] = base + 0.45f + Mth.sin(tt * 1.3f) * 0.35f;
        headWant[2] = base - 0.45f + Mth.sin(tt * 1.1f + 2.0f) * 0.35f;

        for (int h = 0; h < 3; h++) {
            EntityDataAccessor<Float> key = h == 0 ? HEAD_L : h == 1 ? HEAD_M : HEAD_R;
            float have = entityData.get(key);
            // Each tick closes 25% of the gap for the middle head and 12% for the side heads,
            // which is why the middle one follows fastest.
            entityData.set(key, Mth.lerp(h == 1 ? 0.25f : 0.12f, have, headWant[h]));
            // Calm fidgets: a snap at nothing now and then.
            if (--snapIn[h] <= 0 && move() == Move.NONE) {
                // The counter keeps falling during moves, so a head that came due while busy snaps
                // on the first idle tick; the next snap then comes 60 to 179 ticks later.
                snapIn[h] = 60 + random.nextInt(120);
                // Bytes 102, 103 and 104 for heads 0, 1 and 2; the growl pitch rises 0.15 per
                // head.
                level().broadcastEntityEvent(this, (byte) (EV_SNAP_L + h));
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.WOLF_GROWL,
                        SoundSource.HOSTILE, 1.2f, 0.4f + h * 0.15f);
            }
        }
        entityData.set(HEAD_PITCH, Mth.lerp(0.2f, entityData.get(HEAD_PITCH), pitch));
    }

    // ---------------------------------------------------------------------
    // AI
    // ---------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // FightGoal holds both MOVE and LOOK, so LookAtPlayerGoal at the lower priority 7 only
        // looks at players while no target is held.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new FightGoal());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20.0f));
        // Random interval 10 and must-see true; creative and spectating players are skipped,
        // matching foe().
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator()));
    }

    /** A living foe: not herself, not a creative or spectating player, not an ally. */
    boolean foe(LivingEntity other) {
        // Used as the filter of every damage box in this class, so allies and non-combat players
        // are never hit by her moves.
        return other != this && other.isAlive()
                && (!(other instanceof Player p) || !p.isCreative() && !p.isSpectator())
                && !isAlliedTo(other);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Spirit pegasi, trial warriors and frost giants are allies on top of the vanilla team
        // check.
        return other instanceof SpiritPegasusEntity || other instanceof TrialWarriorEntity
                || other instanceof FrostGiantEntity || super.isAlliedTo(other);
    }

    @Override
    public void tick() {
        // The client side only animates; all fighting runs on the server.
        super.tick();
        if (level().isClientSide) {
            clientTick();
            return;
        }
        // Once dying, tickDeath drives everything and no move logic runs.
        if (isDeadOrDying()) {
            return;
        }
        bossBar.setProgress(getHealth() / getMaxHealth());
        // Come back out if the portal move was cut short or overran.
        if (!hidden() && !isInvulnerable()) {
            // Visible and vulnerable: the counter restarts so the next jump gets a full 34 ticks.
            hiddenT = 0;
        } else if (move() != Move.PORTAL || moveT > 24 || ++hiddenT > 34) {
            // Reveals as soon as the move is not PORTAL, the portal has run past tick 24, or she
            // has been hidden more than 34 ticks. The last case covers a portal whose moveT stops
            // advancing, for example when the goal's tick returns early because the target is
            // gone. hiddenT only counts when the first two tests fail.
            reveal();
        }
        trackHeads();
        // The bank empties after 40 ticks with no new counted damage.
        if (recentHurtT > 0 && --recentHurtT == 0) {
            recentHurt = 0;
        }
        // Zones and phases work only inside the arena; outside it she fights with her own moves
        // alone.
        if (inArena()) {
            zones.tick((ServerLevel) level());
            phases.tick((ServerLevel) level(), getTarget());
        }
        // Debris is ticked everywhere, because roars queue stones around the arena centre wherever
        // she is.
        tickDebris((ServerLevel) level());
        // The tornado reference is dropped once it dies; while it lives it is pointed at the
        // target every 10 ticks.
        if (tornadoOut != null) {
            if (!tornadoOut.isAlive()) {
                tornadoOut = null;
            } else if (getTarget() != null && tickCount % 10 == 0) {
                tornadoOut.mark(getTarget().position());
            }
        }
        // Happens once, since the flag is never cleared; the roar drops stones and triadCd 60
        // brings a TRIAD soon after.
        if (!enraged() && getHealth() < getMaxHealth() * RAGE) {
            entityData.set(ENRAGED, true);
            roar((ServerLevel) level());
            triadCd = 60;
        }
        // Every fourth tick each head gives off one spark in its element's style.
        if (tickCount % 4 == 0 && level() instanceof ServerLevel level) {
            for (int h = 0; h < 3; h++) {
                Vec3 at = headAt(h);
                level.sendParticles(headSpark(h), at.x, at.y, at.z, 1, 0.25, 0.2, 0.25, 0.01);
            }
        }
    }

    private void clientTick() {
        // Last tick's values are copied before any update so interpolation pairs stay one tick
        // apart.
        clientGallopO = clientGallop;
        clientTurnO = clientTurn;
        clientTurnPhaseO = clientTurnPhase;
        clientLagFO = clientLagF;
        clientLagSO = clientLagS;
        clientHeadPitchO = clientHeadPitch;
        System.arraycopy(clientHeadYaw, 0, clientHeadYawO, 0, 3);
        Vec3 v = getDeltaMovement();
        float speed = (float) v.horizontalDistance();
        // Gallop needs both a fast walk animation and over 0.2 blocks per tick of real horizontal
        // speed; the blend then moves 12% per tick toward 1 or 0.
        boolean gallop = walkAnimation.speed() > 0.35f && speed > 0.2f;
        clientGallop = Mth.lerp(0.12f, clientGallop, gallop ? 1.0f : 0.0f);
        // Body yaw change this tick in degrees, wrapped so crossing ±180 gives a small rate.
        float rate = Mth.wrapDegrees(yBodyRot - yBodyRotO);
        // A standing turn means more than 0.6° per tick, nearly no walking and no move running.
        boolean turning = Math.abs(rate) > 0.6f && walkAnimation.speed() < 0.15f && move() == Move.NONE;
        clientTurn = Mth.lerp(0.15f, clientTurn, turning ? 1.0f : 0.0f);
        if (turning) {
            clientTurnDir = rate > 0.0f ? 1.0f : -1.0f;
            // The step cycle advances with turn speed: 10° per tick adds 0.45 rad.
            clientTurnPhase += Math.abs(rate) * 0.045f;
        } else {
            // Settle the step cycle on the nearest rest pose.
            float rest = Mth.PI * Math.round(clientTurnPhase / Mth.PI);
            clientTurnPhase = Mth.lerp(0.2f, clientTurnPhase, rest);
        }
        double yaw = Math.toRadians(yBodyRot);
        // Yaw 0 gives fwd (0, 0, 1); left is fwd turned a quarter turn, (1, 0, 0) at yaw 0.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // Body lag follows velocity along fwd, clamped to ±0.5 and smoothed 18% per tick.
        clientLagF = Mth.lerp(0.18f, clientLagF, (float) Mth.clamp(v.dot(fwd), -0.5, 0.5));
        // The turn rate adds 0.01 per degree to the sideways lag, so turning leans the body.
        clientLagS = Mth.lerp(0.18f, clientLagS, (float) Mth.clamp(v.dot(left) + rate * 0.01, -0.5, 0.5));
        for (int h = 0; h < 3; h++) {
            // Second smoothing of the server's already smoothed head angles, 40% per tick.
            clientHeadYaw[h] = Mth.lerp(0.4f, clientHeadYaw[h], headYaw(h));
        }
        clientHeadPitch = Mth.lerp(0.4f, clientHeadPitch, headPitch());
        Move m = move();
        // On a change, the old move is remembered only if it was a real move, so clientPrevMove
        // keeps the last non-NONE move and the tick it ended through any NONE gap.
        if (m != clientMove) {
            if (clientMove != Move.NONE) {
                clientPrevMove = clientMove;
                clientPrevMoveAt = clientMoveAt;
                clientPrevMoveEndedAt = tickCount;
            }
            clientMove = m;
            clientMoveAt = tickCount;
        }
    }

    boolean inArena() {
        // Asgard dimension and within 42 blocks of the centre (42² = 1764), measured in 3D.
        return level().dimension() == BifrostAbility.ASGARD
                && position().distanceToSqr(TrialArena.centre()) < 1764.0;
    }

    /** World position of head {@code h}: 0 left, 1 middle, 2 right. */
    Vec3 headAt(int h) {
        // Same yaw-to-direction maths as clientTick: fwd (0, 0, 1) at yaw 0.
        double yaw = Math.toRadians(yBodyRot);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // Head 0 sits 4.5 blocks along −(cos, 0, sin) of the yaw, head 2 4.5 blocks along +, head
        // 1 on the centre line.
        double side = (h - 1) * 4.5;
        // The middle head reaches farther and higher, 9.5 ahead and 11.5 up, against 8.5 and 9.0
        // for the sides.
        return position().add(fwd.scale(h == 1 ? 9.5 : 8.5)).add(right.scale(side))
                .add(0, h == 1 ? 11.5 : 9.0, 0);
    }

    /**
     * Head 0 gives violet dust, head 1 pale blue dust, and any other index flame.
     */
    private ParticleOptions headSpark(int h) {
        ParticleOptions options;
        switch (h) {
        case 0:
            options = new DustParticleOptions(new Vector3f(0.7f, 0.3f, 1.0f), 1.1f);
            break;
        case 1:
            options = new DustParticleOptions(new Vector3f(0.4f, 0.75f, 1.0f), 1.1f);
            break;
        default:
            options = ParticleTypes.FLAME;
            break;
        }
        return options;
    }

    private void face(Vec3 at) {
        lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // Copying yaw into body yaw at once keeps headAt, facing and the breath cone aimed the
        // same way as the look.
        setYBodyRot(getYRot());
    }

    /**
     * Runs every tick while a target lives: it either advances the running move or stalks and
     * chooses the next one.
     */
    private final class FightGoal extends Goal {
        /**
         * Ticks until the next path request; starting at 0 makes the first stalking tick path at
         * once.
         */
        private int repath;

        FightGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // When this turns false, stop() ends any running move without a cooldown.
            return getTarget() != null && getTarget().isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            // NONE through setMove also reveals her if she was hidden mid-portal.
            getNavigation().stop();
            setMove(Move.NONE);
        }

        @Override
        public void tick() {
            // With no target nothing advances, moveT included; the watchdog in tick() still frees
            // her from a stuck portal.
            LivingEntity t = getTarget();
            if (t == null) {
                return;
            }
            ServerLevel level = (ServerLevel) level();
            // Horizontal distance only; height plays no part in picking moves.
            double d = Math.hypot(t.getX() - getX(), t.getZ() - getZ());
            Move m = move();

            // While a move runs, all cooldowns are frozen and only continueMove acts.
            if (m != Move.NONE) {
                moveT++;
                continueMove(level, t, d, m);
                return;
            }

            // Stalking.
            if (--repath <= 0) {
                // A new path every 20 ticks keeps her following a moving target without planning a
                // path every tick.
                repath = 20;
                getNavigation().moveTo(t, 1.0);
            }
            getLookControl().setLookAt(t, 30.0f, 30.0f);

            // Counters fall here only, once per idle tick.
            cooldown--;
            biteCd--;
            fireCd--;
            frostCd--;
            arcCd--;
            lashCd--;
            triadCd--;
            pounceCd--;
            tailCd--;
            buttCd--;
            tornadoCd--;
            cometCd--;
            // Queued moves come before the cooldown check: the phase roar starts on the next idle
            // tick, and the portal starts the tick after the roar ends even though done(4) set a
            // cooldown.
            if (!queued.isEmpty()) {
                Move q = queued.poll();
                // ROAR and PORTAL are the only moves ever queued, so anything that is not ROAR
                // gets the portal event, sound and pitch.
                begin(q, q == Move.ROAR ? EV_ROAR2 : EV_PORTAL,
                        q == Move.ROAR ? SoundEvents.RAVAGER_ROAR : SoundEvents.ENDERMAN_TELEPORT,
                        q == Move.ROAR ? 0.4f : 0.5f);
                return;
            }
            if (cooldown > 0) {
                return;
            }

            // Front means within 70° of her facing; later checks treat beyond 110° as behind.
            boolean front = facing(t, 70);
            // Choice order matters: tornado, comet, tail, pounce and butt are tried first, each
            // returning, and the rest form one else-if chain, so at most one move starts per tick.
            if (tornadoCd <= 0 && d > 6) {
                // Outside a phase the element is one of the first three constants of
                // TrialZones.Element, drawn at random; inside a phase casting keeps the phase
                // element.
                if (phases.phase() == null) casting = TrialZones.Element.values()[random.nextInt(3)];
                begin(Move.TORNADO, EV_TORNADO, SoundEvents.RAVAGER_ROAR, 0.55f);
                tornadoCd = enraged() ? 420 : 560;
                return;
            }
            if (cometCd <= 0 && d > 8 && front) {
                if (phases.phase() == null) casting = TrialZones.Element.values()[random.nextInt(3)];
                begin(Move.COMET, EV_COMET, SoundEvents.RAVAGER_ROAR, 0.8f);
                cometCd = enraged() ? 110 : 160;
                return;
            }
            // The 70° to 110° band is neither front nor behind, so no tail, pounce, bite, fire or
            // butt fires from there.
            boolean behind = !facing(t, 110);
            if (behind && d < 11 && tailCd <= 0) {
                begin(Move.TAIL, EV_TAIL, SoundEvents.RAVAGER_STEP, 0.6f);
                tailCd = 90;
                return;
            }
            // Only for a target between 9 and 22 blocks away in front.
            if (pounceCd <= 0 && d > 9 && d < 22 && front) {
                begin(Move.POUNCE, EV_POUNCE, SoundEvents.RAVAGER_ROAR, 0.7f);
                pounceCd = 200;
                return;
            }
            // Each eligible tick has a one-in-three chance; a failed roll falls through to the
            // later options in the same tick.
            if (buttCd <= 0 && d < 7 && front && random.nextInt(3) == 0) {
                begin(Move.BUTT, EV_BUTT, SoundEvents.RAVAGER_STEP, 0.5f);
                buttCd = 110;
                return;
            }
            // Inside this chain a failed random roll (lash 2 in 3, arc 1 in 2) falls through to
            // the next option, so frost can start on a tick when the arc roll failed.
            if (enraged() && triadCd <= 0) {
                begin(Move.TRIAD, EV_ROAR, SoundEvents.RAVAGER_ROAR, 0.45f);
                roar(level);
                triadCd = 500;
            } else if (d < 13 && front && biteCd <= 0) {
                begin(Move.BITE, EV_BITE, SoundEvents.WOLF_GROWL, 0.4f);
                biteCd = 30;
            } else if (d < LASH_R && lashCd <= 0 && random.nextInt(3) != 0) {
                begin(Move.LASH, EV_LASH, SoundEvents.CHAIN_BREAK, 0.6f);
                // Enraged lashes sweep twice.
                lashes = enraged() ? 2 : 1;
                lashCd = 160;
            } else if (d < 18 && front && fireCd <= 0) {
                begin(Move.FIRE, EV_FIRE, SoundEvents.BLAZE_AMBIENT, 0.5f);
                // The fire, lightning and frost moves also hand zone dominance to their element.
                zones.dominate(TrialZones.Element.FIRE);
                fireCd = 180;
            } else if (arcCd <= 0 && d < 18 && random.nextBoolean()) {
                begin(Move.ARC, EV_ARC, SoundEvents.BEACON_POWER_SELECT, 0.6f);
                zones.dominate(TrialZones.Element.LIGHTNING);
                arcCd = 140;
            } else if (frostCd <= 0 && d > 5) {
                begin(Move.FROST, EV_FROST, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f);
                zones.dominate(TrialZones.Element.FROST);
                frostCd = 240;
            }
        }

        private void begin(Move m, byte ev, SoundEvent s, float pitch) {
            getNavigation().stop();
            // setMove resets moveT to 0 and reveals her if needed before the event reaches
            // clients.
            setMove(m);
            // The event byte lets clients start the matching animation at once.
            level().broadcastEntityEvent(CerberusEntity.this, ev);
            level().playSound(null, getX(), getY(), getZ(), s, SoundSource.HOSTILE, 2.5f, pitch);
        }

        private boolean facing(LivingEntity t, double halfAngle) {
            // A target at her exact position gives a zero vector and a dot of 0, which fails the
            // 70° test but passes the 110° one, so it counts as neither front nor behind.
            Vec3 to = new Vec3(t.getX() - getX(), 0, t.getZ() - getZ()).normalize();
            double yaw = Math.toRadians(yBodyRot);
            Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // Compares the cosine: for 70°, cos ≈ 0.342, so fwd·to must exceed 0.342.
            return fwd.dot(to) > Math.cos(Math.toRadians(halfAngle));
        }

        private void continueMove(ServerLevel level, LivingEntity t, double d, Move m) {
            // Each case acts on fixed moveT values and ends with done(cd), where cd becomes the
            // shared cooldown.
            switch (m) {
            case BITE: {
                // A lunge toward the target, then the jaws close.
                if (moveT < BITE_WINDUP) {
                    // She turns toward the target every windup tick, ticks 1 to 11.
                    face(t.position());
                } else if (moveT == BITE_WINDUP) {
                    Vec3 to = new Vec3(t.getX() - getX(), 0, t.getZ() - getZ());
                    // No lunge when the target is within half a block, which also keeps normalize
                    // away from a zero vector.
                    if (to.length() > 0.5) {
                        to = to.normalize();
                        // 0.9 blocks per tick toward the target plus 0.25 up; hurtMarked sends the
                        // new velocity to clients.
                        setDeltaMovement(getDeltaMovement().add(to.x * 0.9, 0.25, to.z * 0.9));
                        hurtMarked = true;
                    }
                } else if (moveT == BITE_WINDUP + 6) {
                    // The jaws point is 4.5 blocks above her feet (11.5 − 7), in front of the
                    // middle head; the box spans ±7 across and ±6 in height, at tick 18.
                    Vec3 jaws = headAt(1).add(0, -7, 0);
                    for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(jaws, jaws).inflate(7, 6, 7), CerberusEntity.this::foe)) {
                        v.hurt(damageSources().mobAttack(CerberusEntity.this), BITE_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
                        // Knockback points away from her centre, not from the jaws.
                        Vec3 away = v.position().subtract(position()).normalize();
                        v.push(away.x * 1.6, 0.6, away.z * 1.6);
                        v.hurtMarked = true;
                    }
                    level.playSound(null, jaws.x, jaws.y, jaws.z, SoundEvents.WOLF_GROWL,
                            SoundSource.HOSTILE, 2f, 0.3f);
                } else if (moveT > BITE_WINDUP + 14) {
                    // Ends at tick 27 with a 14-tick cooldown.
                    done(14);
                }
                break;
            }
            case FIRE: {
                // Breath length after the windup: 40 ticks, or 60 when enraged.
                int len = enraged() ? 60 : 40;
                if (moveT < FIRE_WINDUP) {
                    face(t.position());
                    // Head 2 is the fire head; flames gather there through the 20-tick windup.
                    Vec3 h = headAt(2);
                    level.sendParticles(ParticleTypes.FLAME, h.x, h.y, h.z, 4, 0.3, 0.3, 0.3, 0.03);
                } else if (moveT < FIRE_WINDUP + len) {
                    // A slow turn after the target while the fire head breathes.
                    float want = (float) (Mth.atan2(t.getZ() - getZ(), t.getX() - getX())
                            * 57.29577951308232) - 90.0f;
                    // She turns 6% of the way toward the target each tick, so a target moving
                    // sideways fast can leave the cone.
                    setYRot(Mth.rotLerp(0.06f, getYRot(), want));
                    setYBodyRot(getYRot());
                    setYHeadRot(getYRot());
                    breathe(level, 2, ParticleTypes.FLAME);
                    if (moveT % 4 == 0) {
                        level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRE_AMBIENT,
                                SoundSource.HOSTILE, 2.0f, 0.6f);
                    }
                    // Pulses at breath ticks that are multiples of 5: 20, 25 … 55 normally, up to
                    // 75 enraged.
                    if (moveT % 5 == 0) {
                        for (LivingEntity v : inCone(level, 2)) {
                            v.hurt(damageSources().onFire(),
                                    FIRE_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
                            // Sets burning to 80 ticks on each pulse rather than adding to it.
                            v.setRemainingFireTicks(80);
                        }
                    }
                } else {
                    // Ends at tick 60, or 80 enraged, with a 30-tick cooldown.
                    done(30);
                }
                break;
            }
            case FROST: {
                // Charge on ticks 1 to 17, pull on 18 to 47, shards at 48, end after 64.
                if (moveT < 18) {
                    face(t.position());
                    Vec3 h = headAt(1);
                    level.sendParticles(ParticleTypes.END_ROD, h.x, h.y, h.z, 3, 0.4, 0.4, 0.4, 0.02);
                } else if (moveT < 48) {
                    // pull() runs every tick of the span, adding up speed toward the middle head.
                    pull(level);
                    if (moveT % 8 == 0) {
                        level.playSound(null, getX(), getY(), getZ(), SoundEvents.PORTAL_AMBIENT,
                                SoundSource.HOSTILE, 1.5f, 1.6f);
                    }
                } else if (moveT == 48) {
                    level().broadcastEntityEvent(CerberusEntity.this, EV_SHARDS);
                    Vec3 h = headAt(1);
                    // Five rime shards thrown in a fan.
                    for (int k = -2; k <= 2; k++) {
                        // k from −2 to 2 gives offsets −14, −7, 0, 7 and 14 to throwRime, a fan of
                        // five shards from the middle head.
                        IceShardEntity.throwRime(CerberusEntity.this, h, t, k * 7.0f);
                    }
                    level.playSound(null, h.x, h.y, h.z, SoundEvents.GLASS_BREAK,
                            SoundSource.HOSTILE, 2f, 0.7f);
                } else if (moveT > 64) {
                    // Ends at tick 65 with a 30-tick cooldown.
                    done(30);
                }
                break;
            }
            case ARC: {
                // Ticks 1 to 21 are a warning; the ring under the target follows them until the
                // strike.
                if (moveT < 22) {
                    face(t.position());
                    Vec3 h = headAt(0);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 4,
                            0.4, 0.4, 0.4, 0.08);
                    // The ring is redrawn every other tick at radius 2.4.
                    if (moveT % 2 == 0) {
                        SpiritPegasusEntity.ring(level, new Vec3(t.getX(), t.getY() + 0.1, t.getZ()),
                                2.4, 14, new DustParticleOptions(
                                        new Vector3f(0.75f, 0.35f, 1.0f), 1.1f));
                    }
                } else if (moveT == 22) {
                    // Strikes where the target stands at tick 22, so moving during the warning
                    // dodges it.
                    arc(level, t.position());
                } else if (moveT > 34) {
                    // Ends at tick 35 with a 20-tick cooldown.
                    done(20);
                }
                break;
            }
            case LASH: {
                // Warning ring at her own reach LASH_R, chains drawn once at tick 4, chain sounds
                // every fifth tick.
                if (moveT < 18) {
                    face(t.position());
                    if (moveT % 2 == 0) {
                        SpiritPegasusEntity.ring(level, position().add(0, 0.15, 0), LASH_R, 60,
                                new DustParticleOptions(new Vector3f(0.6f, 0.62f, 0.66f), 1.0f));
                    }
                    if (moveT == 4) {
                        anchorChains(level);
                    }
                    if (moveT % 5 == 0) {
                        level.playSound(null, getX(), getY(), getZ(),
                                SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 2.5f, 0.6f);
                    }
                } else if (moveT == 18) {
                    // First sweep at tick 18.
                    sweep(level);
                } else if (lashes > 1 && moveT == 32) {
                    sweep(level);
                    // Second sweep at tick 32 when enraged; resetting to 1 keeps it from firing
                    // again.
                    lashes = 1;
                } else if (moveT > 44) {
                    // Ends at tick 45 with a 24-tick cooldown.
                    done(24);
                }
                break;
            }
            case TRIAD: {
                // Ticks 1 to 29 charge all three heads at once.
                if (moveT < 30) {
                    face(t.position());
                    for (int h = 0; h < 3; h++) {
                        Vec3 at = headAt(h);
                        level.sendParticles(headSpark(h), at.x, at.y, at.z, 3, 0.4, 0.4, 0.4, 0.04);
                    }
                } else if (moveT == 30) {
                    // Fire ring at tick 30, pull on ticks 41 to 69, then bolts.
                    fireRing(level);
                } else if (moveT > 40 && moveT < 70) {
                    pull(level);
                } else if (moveT >= 80 && moveT < 120 && (moveT - 80) % 10 == 0) {
                    // Four bolts around the target, a quarter turn apart.
                    int k = (moveT - 80) / 10;
                    // k runs 0 to 3 for ticks 80, 90, 100 and 110; adding π/4 puts bolts at 45°,
                    // 135°, 225° and 315°. At k = 0 the bolt lands about 1.77 blocks off in both x
                    // and z.
                    double a = k * Math.PI / 2 + Math.PI / 4;
                    arc(level, new Vec3(t.getX() + Math.cos(a) * 2.5, t.getY(),
                            t.getZ() + Math.sin(a) * 2.5));
                } else if (moveT > 130) {
                    // Ends at tick 131 with a 40-tick cooldown.
                    done(40);
                }
                break;
            }
            case POUNCE: {
                // Ticks 1 to 13 show the landing ring around the target and keep her still.
                if (moveT < POUNCE_WINDUP) {
                    face(t.position());
                    getNavigation().stop();
                    if (moveT % 2 == 0) {
                        SpiritPegasusEntity.ring(level, new Vec3(t.getX(), t.getY() + 0.1, t.getZ()),
                                POUNCE_R, 36, new DustParticleOptions(
                                        new Vector3f(1.0f, 0.5f, 0.2f), 1.3f));
                    }
                } else if (moveT == POUNCE_WINDUP) {
                    // The launch aims where the target stood at tick 14.
                    pounceAt = t.position();
                    Vec3 to = pounceAt.subtract(position());
                    // Distance is floored at 1 so a near-zero gap cannot blow up the division.
                    double dist = Math.max(1, to.horizontalDistance());
                    // 1.4 blocks per tick toward the target; lift grows with distance, e.g. 15
                    // blocks gives 0.95 + 0.18 = 1.13.
                    setDeltaMovement(new Vec3(to.x / dist * 1.4, 0.95 + dist * 0.012, to.z / dist * 1.4));
                    hurtMarked = true;
                    // pouncing stays true until the landing below runs once.
                    pouncing = true;
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3f, 0.6f);
                } else if (pouncing && moveT > POUNCE_WINDUP + 6
                        && (onGround() || moveT > POUNCE_WINDUP + 50)) {
                    // Where she lands strikes.
                    pouncing = false;
                    // Landing needs tick 21 or later, so the ground she leaps from does not count,
                    // and lands by force after tick 64 if she never touches down.
                    Vec3 at = position();
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DEEPSLATE_TILES.defaultBlockState()), at.x, at.y + 0.5, at.z,
                            120, 4, 0.5, 4, 0.15);
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.HOSTILE, 3f, 0.5f);
                    for (ServerPlayer sp : level.players()) {
                        // Players within 50 blocks (2500 = 50²) get the shake.
                        if (sp.distanceToSqr(at) < 2500) ScreenFx.shake(sp, 16, 0.9f);
                    }
                    // Hit box ±7 across and ±4 in height around where she lands, not around
                    // pounceAt.
                    for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(at, at).inflate(POUNCE_R, 4, POUNCE_R), CerberusEntity.this::foe)) {
                        v.hurt(damageSources().mobAttack(CerberusEntity.this),
                                POUNCE_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
                        Vec3 away = new Vec3(v.getX() - at.x, 0, v.getZ() - at.z).normalize();
                        v.push(away.x * 1.5, 0.9, away.z * 1.5);
                        v.hurtMarked = true;
                    }
                    // A 24-tick cooldown after landing.
                    done(24);
                }
                break;
            }
            case TAIL: {
                if (moveT < TAIL_WINDUP) {
                    // She does not turn during the windup, so the swipe hits whoever stays behind
                    // her.
                    getNavigation().stop();
                } else if (moveT == TAIL_WINDUP) {
                    double yaw = Math.toRadians(yBodyRot);
                    // Opposite of her forward vector.
                    Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw)); // yaw 0 faces +Z
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 3f, 0.4f);
                    for (int i = 0; i < 24; i++) {
                        // 24 rays over −1.2 to +1.2 radians, about ±69° around straight back.
                        double a = -1.2 + i * 2.4 / 24;
                        Vec3 dir = new Vec3(back.x * Math.cos(a) - back.z * Math.sin(a), 0,
                                back.x * Math.sin(a) + back.z * Math.cos(a));
                        // Rows at 4, 6.5 and 9 blocks.
                        for (double r = 4; r < TAIL_R; r += 2.5) {
                            Vec3 q = position().add(dir.scale(r)).add(0, 1.5, 0);
                            level.sendParticles(ParticleTypes.SWEEP_ATTACK, q.x, q.y, q.z,
                                    1, 0.1, 0.1, 0.1, 0);
                        }
                    }
                    // The square ±11 box is narrowed by direction only, so its corners reach
                    // farther than TAIL_R.
                    for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(position(), position()).inflate(TAIL_R, 3, TAIL_R), CerberusEntity.this::foe)) {
                        Vec3 to = new Vec3(v.getX() - getX(), 0, v.getZ() - getZ());
                        // Hits foes more than half a block away whose bearing is within about
                        // 72.5° of straight back (dot above 0.3).
                        if (to.length() > 0.5 && back.dot(to.normalize()) > 0.3) {
                            v.hurt(damageSources().mobAttack(CerberusEntity.this),
                                    TAIL_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
                            Vec3 away = to.normalize();
                            v.push(away.x * 1.8, 0.5, away.z * 1.8);
                            v.hurtMarked = true;
                        }
                    }
                } else if (moveT > TAIL_WINDUP + 12) {
                    // Ends at tick 23 with a 16-tick cooldown.
                    done(16);
                }
                break;
            }
            case BUTT: {
                if (moveT < BUTT_WINDUP) {
                    face(t.position());
                    getNavigation().stop();
                } else if (moveT == BUTT_WINDUP) {
                    // Same jaws point as the bite, 4.5 blocks above her feet in front of the
                    // middle head.
                    Vec3 jaws = headAt(1).add(0, -7, 0);
                    double yaw = Math.toRadians(yBodyRot);
                    Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                    level.playSound(null, jaws.x, jaws.y, jaws.z, SoundEvents.ANVIL_LAND,
                            SoundSource.HOSTILE, 2f, 0.4f);
                    level.sendParticles(ParticleTypes.CRIT, jaws.x, jaws.y, jaws.z, 30, 2, 1.5, 2, 0.3);
                    for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(jaws, jaws).inflate(BUTT_R, 6, BUTT_R), CerberusEntity.this::foe)) {
                        v.hurt(damageSources().mobAttack(CerberusEntity.this),
                                BUTT_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
                        // Knockback follows her facing, not the line from her to the foe, so all
                        // hits fly the same way.
                        v.push(fwd.x * 2.4, 0.7, fwd.z * 2.4);
                        v.hurtMarked = true;
                    }
                } else if (moveT > BUTT_WINDUP + 12) {
                    // Ends at tick 25 with a 20-tick cooldown.
                    done(20);
                }
                break;
            }
            case STAGGER: {
                // Dazed: she stands still until it wears off.
                getNavigation().stop();
                // Daze sparks every fifth tick, 6 blocks above her feet.
                if (moveT % 5 == 0) {
                    level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 6.0,
                            getZ(), 6, 3, 2, 3, 0.1);
                }
                // Stands 45 ticks, then a 10-tick cooldown.
                if (moveT >= STAGGER_T) {
                    done(10);
                }
                break;
            }
            case TORNADO: {
                // The casting element picks the head the tornado comes from.
                int h = headOf(casting);
                if (moveT < TORNADO_WINDUP) {
                    face(t.position());
                    Vec3 at = headAt(h);
                    level.sendParticles(headSpark(h), at.x, at.y, at.z, 6, 0.6, 0.6, 0.6, 0.08);
                } else if (moveT == TORNADO_WINDUP) {
                    Vec3 h0 = headAt(h);
                    // The tornado starts halfway from that head to the target, at most 8 blocks
                    // out, and at her feet level.
                    Vec3 to = new Vec3(t.getX() - h0.x, 0, t.getZ() - h0.z);
                    to = to.length() < 0.5 ? Vec3.ZERO : to.normalize().scale(Math.min(8, to.length() * 0.5));
                    Vec3 at = new Vec3(h0.x + to.x, getY(), h0.z + to.z);
                    // Bounds are the arena centre with ZONE_R + 0.5 in the arena, else her own
                    // position with radius 40.
                    Vec3 c = inArena() ? TrialArena.centre() : position();
                    double r = inArena() ? TrialZones.ZONE_R + 0.5 : 40;
                    // A spawn point more than r − 4 from the centre is pulled in along the same
                    // bearing to r − 4.
                    if (Math.hypot(at.x - c.x, at.z - c.z) > r - 4) {
                        double ang = Math.atan2(at.z - c.z, at.x - c.x);
                        at = new Vec3(c.x + Math.cos(ang) * (r - 4), at.y, c.z + Math.sin(ang) * (r - 4));
                    }
                    // spawn's result is used at once without a null check.
                    ElementalTornadoEntity tornado = ElementalTornadoEntity.spawn(
                            level, CerberusEntity.this, tornadoElement(casting), at, TORNADO_T);
                    // The tornado gets the same centre and radius used for its spawn clamp.
                    tornado.bounds(c, r, false);
                    tornado.mark(t.position());
                    // Kept so tick() can feed it the target's position and die() can discard it.
                    tornadoOut = tornado;
                    // Players within 60 blocks (3600 = 60²) feel the cast.
                    for (ServerPlayer sp : level.players()) {
                        if (sp.distanceToSqr(at) < 3600) ScreenFx.shake(sp, 14, 0.5f);
                    }
                } else if (moveT > TORNADO_WINDUP + 16) {
                    // Ends at tick 41 with a 24-tick cooldown.
                    done(24);
                }
                break;
            }
            case PORTAL: {
                // She stays put the whole jump.
                getNavigation().stop();
                // Destination is chosen once, on the first tick, from the target's position at
                // that moment.
                if (moveT == 1) {
                    Vec3 c = inArena() ? TrialArena.centre() : position();
                    double r = inArena() ? TrialZones.ZONE_R - 6 : 20;
                    // The bearing points from the centre away from the target, plus up to ±0.8
                    // radians of random.
                    double ang = Math.atan2(t.getZ() - c.z, t.getX() - c.x) + Math.PI
                            + (random.nextDouble() - 0.5) * 1.6;
                    // Distance from the centre: at least 8, at most r; outside the arena r = 20,
                    // so 8 to 20 blocks.
                    double rr = Math.min(r, 8 + random.nextDouble() * (Math.max(1, r - 8)));
                    // Height is the centre's y, which outside the arena is her own feet.
                    portalTo = new Vec3(c.x + Math.cos(ang) * rr, c.y, c.z + Math.sin(ang) * rr);
                    portal(level, position().add(0, HEIGHT / 2, 0), colourOf(casting));
                } else if (moveT == PORTAL_OUT) {
                    // From tick 10 she is hidden and invulnerable; hurt() refuses all damage.
                    entityData.set(HIDDEN, true);
                    setInvulnerable(true);
                    level.sendParticles(headSpark(headOf(casting)), getX(),
                            getY() + 6.0, getZ(), 80, 4, 4, 4, 0.2);
                    // Exit effect appears at the destination 14 ticks before she does, as a
                    // warning.
                    portal(level, portalTo.add(0, HEIGHT / 2, 0), colourOf(casting));
                } else if (moveT == PORTAL_OUT + PORTAL_IN) {
                    // Tick 24 is where she appears; the watchdog in tick() reveals her past this
                    // point.
                    setPos(portalTo.x, portalTo.y, portalTo.z);
                    setDeltaMovement(Vec3.ZERO);
                    face(t.position());
                    // Flags are cleared here rather than through reveal(), since she is already in
                    // place.
                    entityData.set(HIDDEN, false);
                    setInvulnerable(false);
                    level.sendParticles(headSpark(headOf(casting)), getX(),
                            getY() + 6.0, getZ(), 80, 4, 4, 4, 0.2);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT,
                            SoundSource.HOSTILE, 3f, 0.4f);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                            SoundSource.HOSTILE, 3f, 0.5f);
                    for (ServerPlayer sp : level.players()) {
                        if (sp.distanceToSqr(CerberusEntity.this) < 3600) {
                            ScreenFx.shake(sp, 10, 0.5f);
                        }
                    }
                } else if (moveT > PORTAL_OUT + PORTAL_IN + 8) {
                    // Ends at tick 33 with a 10-tick cooldown.
                    done(10);
                }
                break;
            }
            case COMET: {
                // Thrown from the casting element's head at tick 16.
                int h = headOf(casting);
                if (moveT < COMET_WINDUP) {
                    face(t.position());
                    Vec3 at = headAt(h);
                    level.sendParticles(headSpark(h), at.x, at.y, at.z, 5, 0.5, 0.5, 0.5, 0.06);
                } else if (moveT == COMET_WINDUP) {
                    // The landing height is the arena floor's centre height in the arena, else the
                    // target's own height.
                    double floor = inArena() ? TrialArena.centre().y : t.getY();
                    ElementalCometEntity.throwAt(level,
                            CerberusEntity.this, tornadoElement(casting), headAt(h), t, floor);
                } else if (moveT > COMET_WINDUP + 10) {
                    // Ends at tick 27 with a 16-tick cooldown.
                    done(16);
                }
                break;
            }
            case ROAR: {
                if (moveT < ROAR_WINDUP) {
                    face(t.position());
                } else if (moveT == ROAR_WINDUP) {
                    // Shockwave in the casting element at tick 12.
                    roarShock(level, casting);
                } else if (moveT > ROAR_WINDUP + 20) {
                    // Ends at tick 33 with only a 4-tick cooldown; a queued portal starts on the
                    // next idle tick anyway.
                    done(4);
                }
                break;
            }
            // Any move without its own case ends at once with a 10-tick cooldown.
            default:
                done(10);
                break;
            }
        }

        /**
         * Through setMove, done also reveals her if she is hidden.
         */
        private void done(int cd) {
            setMove(Move.NONE);
            cooldown = cd;
        }
    }

    /** Portal effect at {@code at} in the element's colour, sent to nearby players. */
    private void portal(ServerLevel level, Vec3 at, int colour) {
        // Sent through TrialNetwork.fxNear to players near the point, turned to her body yaw plus
        // 90° in radians and tinted by element.
        TrialNetwork.fxNear(level, new TrialNetwork.Fx(19, at.x, at.y, at.z,
                34, 7.5f, (float) Math.toRadians(yBodyRot + 90), colour),
                at.x, at.z);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.HOSTILE, 3f, 0.5f);
    }

    /** Elemental shockwave around her: damage by element, then knockback. */
    void roarShock(ServerLevel level, TrialZones.Element e) {
        // Used by the ROAR move with the casting element.
        level().broadcastEntityEvent(CerberusEntity.this, EV_ROAR);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 5f, 0.35f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, 0.5f);
        Vec3 at = position();
        TrialNetwork.fxNear(level, new TrialNetwork.Fx(11, at.x, at.y + 0.1, at.z,
                24, 16, 6, colourOf(e)), at.x, at.z);
        // Players within 80 blocks (6400 = 80²) are shaken.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(CerberusEntity.this) < 6400) {
                ScreenFx.shake(p, 24, 0.9f);
            }
        }
        // The box is ±13 across and ±8 high; the distance check below trims its corners to a
        // circle.
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(ROAR_R, 8, ROAR_R), CerberusEntity.this::foe)) {
            double d = Math.hypot(v.getX() - at.x, v.getZ() - at.z);
            if (d > ROAR_R) {
                continue;
            }
            float off = BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v);
            // FIRE burns, FROST freezes, and LIGHTNING or any other element slows.
            switch (e) {
            case FIRE:
                v.hurt(damageSources().onFire(), ROAR_DAMAGE * off);
                v.setRemainingFireTicks(80);
                break;
            case FROST:
                v.hurt(damageSources().freeze(), ROAR_DAMAGE * off);
                // Adds 80 frozen ticks, capped 60 above the freeze threshold; with a threshold of
                // 140 and 100 ticks already, min(200, 180) = 180.
                v.setTicksFrozen(Math.min(v.getTicksRequiredToFreeze() + 60, v.getTicksFrozen() + 80));
                break;
            default:
                v.hurt(damageSources().lightningBolt(), ROAR_DAMAGE * off);
                // Slowness at amplifier 2 (level III) for 40 ticks.
                v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
                break;
            }
            // A foe within half a block gets x and z of 0, so only the 0.8 upward push applies.
            Vec3 away = d < 0.5 ? new Vec3(0, 1, 0)
                    : new Vec3(v.getX() - at.x, 0, v.getZ() - at.z).normalize();
            v.push(away.x * 2.2, 0.8, away.z * 2.2);
            v.hurtMarked = true;
        }
    }


    /** Dense flame cone ahead of head {@code h}. Server. */
    private void breathe(ServerLevel level, int head, ParticleOptions what) {
        // Called once per breath tick from FIRE, drawing six particles each time.
        Vec3 h = headAt(head);
        double yaw = Math.toRadians(yBodyRot);
        // The breath dips: a y of −0.5 before normalising tilts it about 27° down.
        Vec3 fwd = new Vec3(-Math.sin(yaw), -0.5, Math.cos(yaw)).normalize();
        for (int i = 0; i < 6; i++) {
            // Each particle sits at a random distance along the cone; its spread grows with
            // tan(26°) × distance, about 7.8 blocks across at 16.
            double k = random.nextDouble() * FIRE_LEN;
            double spread = Math.tan(Math.toRadians(FIRE_HALF_ANGLE)) * k;
            Vec3 at = h.add(fwd.scale(k))
                    .add((random.nextDouble() - 0.5) * spread,
                            (random.nextDouble() - 0.5) * spread * 0.5,
                            (random.nextDouble() - 0.5) * spread);
            level.sendParticles(what, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.02);
            // Only the first particle each call adds smoke.
            if (i == 0) {
                level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /** Foes in the breath cone from head {@code h}. */
    private List<LivingEntity> inCone(ServerLevel level, int head) {
        // The hit test is horizontal only, unlike the dipping particles; the box reaches 12 blocks
        // above and below the head.
        Vec3 h = headAt(head);
        double yaw = Math.toRadians(yBodyRot);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(h, h).inflate(FIRE_LEN, FIRE_LEN * 0.75, FIRE_LEN), CerberusEntity.this::foe)) {
            Vec3 to = new Vec3(v.getX() - h.x, 0, v.getZ() - h.z);
            double d = to.length();
            // Anything within 1.5 blocks of the head counts at once, which also keeps the 1/d
            // division from running near zero; beyond that, inside 16 blocks and 26° of her
            // facing.
            if (d < 1.5 || d <= FIRE_LEN
                    && fwd.dot(to.scale(1 / d)) > Math.cos(Math.toRadians(FIRE_HALF_ANGLE))) {
                out.add(v);
            }
        }
        return out;
    }

    /** Middle head's pull: drags foes toward its mouth. */
    private void pull(ServerLevel level) {
        // Pulls toward the middle head, used by FROST and TRIAD.
        Vec3 h = headAt(1);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(h, h).inflate(PULL_R, 14, PULL_R), CerberusEntity.this::foe)) {
            Vec3 to = h.subtract(v.position());
            double d = to.length();
            // Foes within 3 blocks of the mouth are left alone, which also avoids dividing by a
            // near-zero distance.
            if (d < 3) {
                continue;
            }
            // 0.09 blocks per tick of horizontal speed is added every tick toward the head, so it
            // builds up over the pull.
            Vec3 k = to.scale(0.09 / d);
            // The vertical part is replaced by a fixed 0.02 lift.
            v.setDeltaMovement(v.getDeltaMovement().add(k.x, 0.02, k.z));
            v.hurtMarked = true;
            // Particles mark pulled foes only every fourth tick.
            if (tickCount % 4 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, v.getX(), v.getY() + 1, v.getZ(),
                        2, 0.3, 0.3, 0.3, 0.02);
            }
        }
        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.PORTAL, h.x, h.y, h.z, 12, 2.5, 1.5, 2.5, 0.5);
        }
    }

    /** Lightning strike at {@code s}, traced from the left head. */
    private void arc(ServerLevel level, Vec3 s) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(s.x, s.y, s.z);
            // A visual-only bolt deals no damage or fire of its own; the damage comes from the box
            // below.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        Vec3 h = headAt(0);
        // 14 points from the left head toward one block above the strike, stopping one step short
        // of it.
        for (int i = 0; i < 14; i++) {
            Vec3 at = h.add(s.add(0, 1, 0).subtract(h).scale(i / 14.0));

            level.sendParticles(new DustParticleOptions(new Vector3f(0.75f, 0.4f, 1.0f), 1.3f),
                    at.x, at.y, at.z, 2, 0.2, 0.2, 0.2, 0);
        }
        // Hit box ±3 across and ±5 high around the strike point.
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(s, s).inflate(3, 5, 3), CerberusEntity.this::foe)) {
            v.hurt(damageSources().lightningBolt(),
                    ARC_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
            // Slowness amplifier 4 and weakness for 30 ticks each.
            v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 4));
            v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0));
        }
    }

    /** Chain lash: a full-circle sweep around her, passing over high foes. */
    private void sweep(ServerLevel level) {
        level().broadcastEntityEvent(CerberusEntity.this, EV_SWEEP);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_BREAK,
                SoundSource.HOSTILE, 3f, 0.5f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 3f, 0.5f);
        // 48 rays with rows every 2 blocks from 2 out to 10.
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2 / 48;
            for (double r = 2; r < LASH_R; r += 2) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, getX() + Math.cos(a) * r,
                        getY() + 0.8, getZ() + Math.sin(a) * r, 1, 0.1, 0.1, 0.1, 0);
            }
        }
        // Square ±12 box and only 2 blocks up or down.
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(LASH_R, 2, LASH_R), CerberusEntity.this::foe)) {
            // Foes more than 1.8 blocks above her feet are skipped, so a jump clears the chain.
            if (v.getY() > getY() + 1.8) {
                continue;
            }
            v.hurt(damageSources().mobAttack(CerberusEntity.this),
                    LASH_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
            Vec3 away = new Vec3(v.getX() - getX(), 0, v.getZ() - getZ()).normalize();
            v.push(away.x * 2, 0.5, away.z * 2);
            v.hurtMarked = true;
        }
    }

    /** Ring of flame around her, sparing foes within four blocks. */
    private void fireRing(ServerLevel level) {
        // Used only by TRIAD, at its tick 30.
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2f, 0.6f);
        for (int i = 0; i < 72; i++) {
            double a = i * Math.PI * 2 / 72;
            // Flames drawn from 4 to 12 blocks out, matching the spared inner circle.
            for (double r = 4; r <= 12; r += 1.5) {
                level.sendParticles(ParticleTypes.FLAME, getX() + Math.cos(a) * r, getY() + 0.3,
                        getZ() + Math.sin(a) * r, 2, 0.2, 0.3, 0.2, 0.03);
            }
        }
        // The outer edge is the square ±12.5 box, not a circle.
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(RING_R + 2.5, 3, RING_R + 2.5), CerberusEntity.this::foe)) {
            double d = Math.hypot(v.getX() - getX(), v.getZ() - getZ());
            // Foes within 4 blocks horizontally stand inside the ring and take nothing.
            if (d > 4) {
                v.hurt(damageSources().onFire(),
                        RING_DAMAGE * BossFights.offense(BossFights.of(CerberusEntity.this), CerberusEntity.this, v));
                v.setRemainingFireTicks(100);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Damage, death, debris
    // ---------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // On the client damage goes straight to super.
        if (!level().isClientSide) {
            // Dead or hidden: no damage and no stagger progress.
            if (isDeadOrDying() || hidden()) {
                return false;
            }
            // The bank counts only what BossDefense.filter lets through.
            amount = BossDefense.filter(this, source, amount);
            if (amount <= 0) {
                return false;
            }
            if (move() == Move.STAGGER) {
                // A dazed boss takes 60% more, and those hits do not fill the bank, so one stagger
                // cannot chain into another.
                amount *= 1.6f;
            } else {
                recentHurt += amount;
                recentHurtT = 40;
                // e.g. three hits of 60, 50 and 45 within 40 ticks of each other reach 155 and
                // stagger her before the third hit is applied.
                if (recentHurt >= STAGGER_AT) {
                    stagger();
                }
            }
        }
        return super.hurt(source, amount);
    }

    /** Breaks off her current move and stuns her. */
    void stagger() {
        // Emptied first so the damage that caused it does not count toward the next.
        recentHurt = 0;
        // setMove breaks off any running move and reveals her if she was mid-portal.
        setMove(Move.STAGGER);
        // A pounce cut off mid-air will not land its strike.
        pouncing = false;
        getNavigation().stop();
        level().broadcastEntityEvent(this, EV_STAGGER);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_STUNNED,
                SoundSource.HOSTILE, 3f, 0.5f);
    }

    /**
     * Immune to falling, lightning, fire and freezing, so her own flames, bolts and frost cannot
     * hurt her.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FREEZING);
    }

    /**
     * Entities cannot shove her.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * No fall damage after pounces.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    // ---------------------------------------------------------------------
    // Boss bar, removal and death
    // ---------------------------------------------------------------------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar shows for exactly the players who are tracking her.
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Clears the bar on any removal, including chunk unload, since she is not saved.
        bossBar.removeAllPlayers();
        // Zones are cleared here only inside the arena; die() clears them wherever she is.
        if (level() instanceof ServerLevel level && inArena()) {
            zones.clear(level);
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // super.die first; the rest runs on the server only.
        super.die(source);
        if (level() instanceof ServerLevel level) {
            bossBar.setProgress(0);
            getNavigation().stop();
            setMove(Move.NONE);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_DEATH,
                    SoundSource.HOSTILE, 4f, 0.3f);
            zones.clear(level);
            if (tornadoOut != null) {
                tornadoOut.discard();
            }
            // Unhidden so the death plays visibly even if she died mid-portal.
            entityData.set(HIDDEN, false);
            setInvulnerable(false);
            TrialOfTheRelic.bossDown(this);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death tick, which removes after 20 ticks, so her death lasts
        // DEATH_T; on the client only deathTime advances, which fireLeft reads.
        deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Held in place while dying.
        setDeltaMovement(Vec3.ZERO);
        // At tick 8: a crash, stone burst and a shake for players within 60 blocks.
        if (deathTime == 8) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 3f, 0.4f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.DEEPSLATE_TILES.defaultBlockState()), getX(), getY() + 0.5, getZ(),
                    120, 4, 0.5, 4, 0.1);
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(this) < 3600) {
                    ScreenFx.shake(p, 20, 0.9f);
                }
            }
        }
        // Her heads go out one after another.
        for (int h = 0; h < 3; h++) {
            // Heads go out at ticks 30, 55 and 80 for heads 0, 1 and 2.
            int when = 30 + h * 25;
            Vec3 at = headAt(h);
            // Sparks every third tick before a head goes out, a burst on the tick, then smoke
            // every fifth tick after.
            if (deathTime < when && deathTime % 3 == 0) {
                level.sendParticles(headSpark(h), at.x, at.y, at.z, 2, 0.6, 0.5, 0.6, 0.03);
            } else if (deathTime == when) {
                level.sendParticles(headSpark(h), at.x, at.y, at.z, 60, 1.2, 1.2, 1.2, 0.15);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 20, 1, 1, 1, 0.03);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.HOSTILE, 3f, 0.5f + h * 0.15f);
            } else if (deathTime > when && deathTime % 5 == 0) {
                level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 2, 0.6, 0.4, 0.6, 0.01);
            }
        }
        if (deathTime >= DEATH_T && !isRemoved()) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2.0, getZ(),
                    100, 4, 2, 4, 0.04);
            level.broadcastEntityEvent(this, (byte) 60);
            // The isRemoved check keeps this from running twice.
            remove(RemovalReason.KILLED);
        }
    }

    /** How much of her fire is left while she dies, from 1 down to 0. */
    public float fireLeft(float partial) {
        // Full fire while alive.
        if (deathTime <= 0) {
            return 1;
        }
        float t = deathTime + partial;
        // Stays 1 until tick 30, falls linearly to 0 by tick 85; at 57.5 it is 0.5.
        return Mth.clamp(1 - (t - 30) / 55f, 0, 1);
    }

    /** Roar that shakes stones loose over the arena. */
    void roar(ServerLevel level) {
        // Used on enraging and by TRIAD; roarShock is the elemental version.
        level().broadcastEntityEvent(CerberusEntity.this, EV_ROAR);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 5f, 0.4f);
        // Players within 80 blocks are shaken.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(CerberusEntity.this) < 6400) {
                ScreenFx.shake(p, 30, 1.0f);
            }
        }
        Vec3 c = TrialArena.centre();
        // 5 stones, 8 when enraged, at random points 5 to 27 blocks from the arena centre.
        int n = enraged() ? 8 : 5;
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 5 + random.nextDouble() * 22;
            // Each entry stores x, z and the landing tick; stones land 20 ticks out and 6 apart,
            // so five land at +20, +26, +32, +38 and +44.
            debris.add(new double[] {c.x + Math.cos(a) * r, c.z + Math.sin(a) * r,
                    tickCount + 20 + i * 6});
        }
    }

    /** Warns of the queued stones and drops each when its tick comes.
     * Server. */
    private void tickDebris(ServerLevel level) {
        // Runs every server tick, so stones fall in time even away from the arena.
        if (debris.isEmpty()) {
            return;
        }
        Vec3 c = TrialArena.centre();
        // Warning dust starts 36 blocks above the floor.
        double top = c.y + 42 - 6;
        for (int i = 0; i < debris.size(); i++) {
            double[] d = debris.get(i);
            Vec3 at = new Vec3(d[0], c.y, d[1]);
            // Ticks left until this stone lands; zero or less means it lands now.
            int left = (int) d[2] - tickCount;
            if (left > 0) {
                // Warning every other tick: a ring of radius 2 and dust that sinks from the top to
                // the floor over the last 20 ticks. At 10 ticks left it is halfway down, and above
                // 20 it stays at the top.
                if (left % 2 == 0) {
                    SpiritPegasusEntity.ring(level, at.add(0, 0.1, 0), 2, 12,
                            new DustParticleOptions(new Vector3f(0.5f, 0.5f, 0.55f), 1.1f));
                    level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.TUFF.defaultBlockState()), at.x,
                            top - (20 - Math.min(20, left)) * (top - c.y) / 20, at.z, 3, 0.5, 0.5, 0.5, 0);
                }
            } else {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.DEEPSLATE.defaultBlockState()), at.x, at.y + 0.5, at.z,
                        60, 1, 0.5, 1, 0.1);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK,
                        SoundSource.HOSTILE, 2.5f, 0.5f);
                // Box ±2.2 across and ±3 high; DEBRIS_DAMAGE is not scaled by BossFights.offense.
                for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(2.2, 3, 2.2), CerberusEntity.this::foe)) {
                    v.hurt(damageSources().fallingBlock(CerberusEntity.this), DEBRIS_DAMAGE);
                }
                // The index is stepped back after removal so the next stone is not skipped.
                debris.remove(i--);
            }
        }
    }

    /** Draws three chains from the heads out to the arena's edge. Server. */
    private void anchorChains(ServerLevel level) {
        Vec3 c = TrialArena.centre();
        for (int h = 0; h < 3; h++) {
            Vec3 from = headAt(h).add(0, -1, 0);
            // Three directions a third of a turn apart.
            double a = Math.toRadians(yBodyRot) + Math.PI / 2 + (h - 1) * (Math.PI * 2 / 3);
            // Chains aim a third of a turn apart, turned by her body yaw plus 90°, and anchor 30.5
            // blocks from the arena centre, 3.5 blocks up.
            Vec3 to = new Vec3(c.x + Math.cos(a) * 30.5, c.y + 3.5,
                    c.z + Math.sin(a) * 30.5);
            // 1.5 particles per block along each chain.
            int n = (int) (from.distanceTo(to) * 1.5);
            for (int i = 0; i <= n; i++) {
                Vec3 q = from.add(to.subtract(from).scale(i / (double) n));
                level.sendParticles(new DustParticleOptions(
                        new Vector3f(0.55f, 0.57f, 0.62f), 1.5f), q.x, q.y, q.z, 1,
                        0.05, 0.05, 0.05, 0);
            }
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState()), to.x, to.y, to.z, 25, 0.6, 0.6, 0.6, 0.1);
            level.playSound(null, to.x, to.y, to.z, SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 2f, 0.5f + h * 0.1f);
        }
    }

    // ---------------------------------------------------------------------
    // Persistence / misc
    // ---------------------------------------------------------------------

    @Override
    public boolean shouldBeSaved() {
        // Not written to saves, so she is gone after an unload or restart.
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns for distance.
        return false;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // No drops.
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Bytes 90 to 108 are her own actions and go into the animation state with the tick they
        // arrived; others, such as vanilla ones, go to super.
        if (id >= EV_BITE && id <= EV_ROAR2) {
            clientAction = id;
            clientActionAt = tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WOLF_GROWL;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // A fixed 0.5 in place of the random vanilla pitch, so every voiced sound plays low.
        return 0.5f;
    }
}
