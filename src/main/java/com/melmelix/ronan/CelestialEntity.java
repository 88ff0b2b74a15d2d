/*
 * Runs a giant boss mob as a server-side state machine, and publishes its state through synced
 * entity data so that the client can draw it. Each server tick, customServerAiStep decays the
 * screen shake, keeps grounded players out of flight, advances the lunge trail and any drop, then
 * dispatches by stage: the scripted rise, the fight with its chosen moves, a charging ultimate, or
 * the scripted fall. setHealth stops health at each threshold and queues the next ultimate or the
 * fall. hurt sends damage taken during an ultimate's charge into a break meter instead of health.
 * On the client, pose, staffHead, sink and lights turn the synced stage, action and tick counters
 * into joint angles and positions. A freely summoned instance differs from the home boss in who
 * hears announcements, which world edits it makes, and how it dies.
 */
package com.melmelix.ronan;

import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.flight.Flight;
import com.melmelix.npc.Summoned;
import com.melmelix.power.BeamCut;
import com.melmelix.power.Shred;
import com.melmelix.quest.Milestones;
import com.melmelix.registry.ModItems;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.stones.StoneAwards;
import com.melmelix.westview.UltimateBlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The celestial boss. He rises out of the ground and takes the orb onto his staff, then fights
 * in stages: the regular fight, the meteor and final ultimates at health thresholds, and the fall
 * that drops the rewards.
 */
public class CelestialEntity extends Monster implements Slayable {
    // ---- Stages ----
    public static final int STAGE_RISE = 0, STAGE_FIGHT = 1, STAGE_ULT = 2, STAGE_FALLEN = 3;

    // ---- Actions ----
    public static final int ACT_NONE = 0, ACT_RAISE = 1, ACT_SLAM = 2, ACT_AIM = 3,
            ACT_SKY = 4, ACT_STOMP = 5, ACT_SWING = 6, ACT_SPIKE = 7, ACT_LUNGE = 8;
    /**
     * Values stored in ULT_KIND while the stage is STAGE_ULT; the synced default of 0 means no
     * ultimate has been chosen.
     */
    public static final int ULT_METEOR = 1, ULT_FINAL = 2;

    /** Model scale. */
    public static final float SCALE = 16.0F;
    /** How deep he is sunk into the ground before rising. */
    public static final double DEPTH = 38.0;

    // ---- Rise timeline (phase ticks) ----
    public static final int R_RONAN_GONE = 74;
    /**
     * The rise constants are values of PHASE_T during STAGE_RISE, which rising advances by one
     * each server tick, so R_END at 440 is 22 seconds at the normal 20 ticks per second.
     */
    public static final int R_RISE_FROM = 80;     // starts rising
    public static final int R_RISE_TO = 250;      // fully risen
    /**
     * R_LIGHTS plays the activation sound and roar; lights() starts its glow ramp 30 ticks before
     * R_RISE_TO and reaches 0.75 after 46 more ticks.
     */
    public static final int R_LIGHTS = 266;
    public static final int R_ORB_OPEN = 280;
    public static final int R_STONE_FROM = 296;   // the orb flies to the staff head
    public static final int R_STONE_AT = 340;     // seated
    public static final int R_POWER_FROM = 354;   // gathering power
    public static final int R_SLAM_AT = 396;      // the planet slam
    /**
     * Reaching R_END switches the stage to STAGE_FIGHT, resets PHASE_T and shows the boss bar.
     */
    public static final int R_END = 440;          // the fight begins

    // ---- Swing and spike ----
    public static final int SWING_LEN = 34;
    /**
     * Action tick on which the sweep lands. swingTick deals damage from SWING_HIT - 3 through
     * SWING_HIT + SWING_WINDOW, so from tick 14 to tick 20 inclusive.
     */
    public static final int SWING_HIT = 17;
    /**
     * The fist comes down on action tick 5. While he is still falling after the strike, moving()
     * pins ACT_T at SPIKE_LEN - 16 = 54, which stretches the 70-tick move until he lands.
     */
    public static final int SPIKE_HIT = 5;
    public static final int SPIKE_LEN = 70;
    /**
     * Shoulder height in blocks at full scale. beamClimb multiplies it by getScale() / SCALE, so
     * it shrinks with the scale attribute.
     */
    public static final double SHOULDER_UP = 23.0;
    /**
     * Horizontal reach in blocks at full scale. inSwing measures it from his position to the near
     * edge of the target's box, not to its centre.
     */
    public static final double SWING_FAN_REACH = 44.0;
    /**
     * Vertical band of the fan, in blocks above his feet at full scale. An entity whose box
     * overlaps 0..46 passes the height test.
     */
    public static final double SWING_LOW = 0.0, SWING_HIGH = 46.0;
    /** Minimum cosine between his facing and a target for the swing to reach it. */
    public static final double SWING_FAN_COS = -0.58;
    /**
     * Extra ticks after SWING_HIT during which the sweep keeps checking for new victims. swingHit
     * keeps each entity from being hit twice.
     */
    public static final int SWING_WINDOW = 3;
    /** Ticks a player must stay airborne before he is treated as a flyer. */
    public static final int FLYER_TICKS = 40;
    /** Pursuit speed ramp beyond CHASE_FROM blocks. */
    public static final double CHASE_FROM = 24.0, CHASE_GAIN = 0.03, CHASE_MAX = 1.9;

    // ---- Ultimates ----
    public static final int ULT_CHARGE = 440;
    /**
     * Ultimate ticks counted in ULT_T. The meteor ultimate plants the staff at 30 and starts the
     * sky column at 50. The final ultimate slams at 34 and pulls fighters down.
     */
    public static final int U_PLANT = 30, U_RAISE = 50, U_SLAM = 34;
    /**
     * Ticks of stun after an ultimate is broken, 6 seconds; subclasses can change it through
     * ultBrokenStun.
     */
    public static final int ULT_STUN = 120;
    /**
     * Share of max health the break meter must reach; with 1536 max health a charge is broken by
     * 230.4 points of filtered damage.
     */
    public static final float ULT_STOP_SHARE = 0.15F;
    public static final int STRIKES = 5, STRIKE_GAP = 50, STRIKE_FALL = 100;
    /**
     * The meteor ultimate ends when ULT_T reaches this value, well after its fifth strike is
     * called at tick 640.
     */
    public static final int STRIKES_END = 786;
    /**
     * BLAST counts ticks in the synced BLAST field, and -1 means no blast. Fighters are struck on
     * tick 4, and the field resets once it reaches 70.
     */
    public static final int BLAST_SHOW = 70, BLAST_HIT = 4;

    // ---- Fall ----
    public static final int F_STONE_FROM = 50;   // the orb leaves his staff
    /**
     * The fall constants are values of PHASE_T during STAGE_FALLEN. The sink starts at 124 and
     * takes 136 ticks, so it is complete at 260, before the entity is discarded at F_END.
     */
    public static final int F_STONE_AT = 110;    // the orb lands
    public static final int F_DROP = 116;        // rewards drop
    public static final int F_SINK_FROM = 124;
    public static final int F_END = 280;

    public static final double TRACK_SCALE = 3.0;
    /** Beyond LEASH he walks home; he resumes once a target is within RETURN_NEAR. */
    public static final double LEASH = 480.0, RETURN_NEAR = 390.0;

    // ---- Model points (model pixels) ----
    public static final float GRIP_Y = 9.0F;
    /**
     * GRIP_Y and STAFF_Z give the grip's offset from the shoulder pivot in model pixels; staffHead
     * rotates this offset by the arm angle.
     */
    public static final float STAFF_Z = 0.0F;
    /**
     * Ground strike point in blocks at full scale: 20 ahead and 9.5 to his right, scaled by
     * getScale() / SCALE.
     */
    public static final double STRIKE_FWD = 20.0, STRIKE_RIGHT = 9.5;
    /**
     * Action tick on which both the slam and the quake start bring the staff down. The pose
     * switches to ACT_SLAM here.
     */
    public static final int SLAM_AT = 26;
    /**
     * Walked distance in blocks between footfalls. walkToward raises nextStep by this amount each
     * time strideDist passes it.
     */
    public static final double STEP = 7.0;
    public static final float FINAL_R = 150.0F;

    // ---- Sync data ----
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    /**
     * PHASE_T counts ticks inside the rise and inside the fall, and is reset to 0 on each stage
     * change.
     */
    private static final EntityDataAccessor<Integer> PHASE_T = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    /**
     * ACT_T counts ticks of the current action. moving() raises it by one each tick, and the spike
     * and the lunge sometimes pin it to hold a pose.
     */
    private static final EntityDataAccessor<Integer> ACT_T = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ULT_KIND = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    /**
     * ULT_T is -1 outside an ultimate. ultCharge() returns -1 unless ULT_T is between 0 and
     * ULT_CHARGE.
     */
    private static final EntityDataAccessor<Integer> ULT_T = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BLAST = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BEAM_ON = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * BEAM_AT holds the synced aim point. It means nothing unless BEAM_ON is true, and beamAt()
     * returns null otherwise.
     */
    private static final EntityDataAccessor<Vector3f> BEAM_AT = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * ORB uses a y far below the world as a sentinel for "no orb shown"; orbAt() treats any y
     * under -1000 as absent.
     */
    private static final EntityDataAccessor<Vector3f> ORB = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Set at the final ultimate's slam to a point 4 blocks in front of him, for the client to read
     * through slamAt().
     */
    private static final EntityDataAccessor<Vector3f> DATA_SLAM_POS = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> HAS_STONE = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> STUNNED = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Screen shake strength from 0 to 1. quake(float) only raises it, and customServerAiStep
     * decays it each tick.
     */
    private static final EntityDataAccessor<Float> QUAKE = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Trail clock for the lunge. It is 0 at launch, rises each tick in lungeTrailTick, and is -1
     * when no trail is shown.
     */
    private static final EntityDataAccessor<Integer> LUNGE_T = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> LUNGE_FROM = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> LUNGE_TO = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Lunge aim pitch in degrees, positive upward; the client turns it into body lean and head
     * tilt.
     */
    private static final EntityDataAccessor<Float> LUNGE_PITCH = SynchedEntityData.defineId(CelestialEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Hidden until the rise ends or a free summon. Players are added and removed as they start and
     * stop seeing him.
     */
    private final ServerBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.celestial"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Client-side override for where the staff head is, when set. */
    public Vec3 clientOrb;
    /** Walk cycle phase; strideO is last tick's, for frame lerp. */
    public float stride, strideO;
    /** Walk blend 0..1; walkingO is last tick's, for frame lerp. */
    public float walking, walkingO;

    /**
     * The leash anchor and rise position. It is set by wake or awakeAt, or on the first rise tick
     * from the ground below him when unset.
     */
    private Vec3 home;
    /**
     * Server-side move kinds. start() maps each one to an ACT_ id for the renderer, with SLAM and
     * QUAKE sharing ACT_RAISE.
     */
    private enum Move { SLAM, QUAKE, BEAM, RAIN, STOMP, SWING, SPIKE, LUNGE }
    private Move move;
    /**
     * Length of the current move in action ticks. moving() ends the move once ACT_T reaches it.
     */
    private int moveLen;
    /**
     * Starts as where the target stood when the move began. The quake reuses it as the head of its
     * advancing line of raised ground.
     */
    private Vec3 mark;
    /**
     * Server tick before which no new move is picked. Several paths push it forward: rise end,
     * return from leash, end of a move or an ultimate.
     */
    private int nextMove = 80;
    /**
     * Tick at which raised ground is cleared; -1 means nothing is pending. Each new pillar of the
     * quake pushes it 100 ticks ahead.
     */
    private int pillarsUntil = -1;
    /**
     * Pillars the quake still has to raise, counted down one every two ticks.
     */
    private int quakeN;
    private Vec3 quakeDir;

    // ---- Gait ----
    private double strideDist;
    /**
     * Distance at which the next footfall plays. It starts at STEP and grows by STEP on each step,
     * while strideDist keeps growing with every block walked.
     */
    private double nextStep = STEP;
    /**
     * Flips on each footfall so the impact alternates 3.6 blocks left and right of his centre.
     */
    private boolean leftFoot;

    /**
     * True while he walks home after leashing, during which no moves start and he heals.
     */
    private boolean returning;

    /**
     * Server tick until which he is stunned. It is compared with tickCount each tick to set the
     * synced STUNNED flag.
     */
    private int stunUntil;
    /**
     * Break meter for the current ultimate's charge, reset to 0 in startUlt and compared against
     * ultStop().
     */
    private float meter;
    /**
     * done flags record which ultimates have fired or broken; pending flags are queued by
     * setHealth and consumed by customServerAiStep; mayDie lifts the health floors for a single
     * call.
     */
    private boolean meteorDone, finalDone, pendingMeteor, pendingFinal, pendingFall, mayDie;
    /**
     * Set by dropRewards so the rewards drop once, even if both the fall and die reach it.
     */
    private boolean dropped;
    private double fallBaseY;
    /** How long each fighter has been in the air. */
    private final Map<UUID, Integer> airTicks = new HashMap<>();
    /** Players kept out of flight, and the tick until which they are. */
    private final Map<UUID, Integer> grounded = new HashMap<>();
    /**
     * Downward speed in blocks per tick while airborne; dropTick adds 0.24 per tick, up to 3.6.
     */
    private double dropSpeed;
    /**
     * airborne means dropTick is pulling him down. hovering means the spike is holding him in the
     * air. settle leaves his height alone in both cases.
     */
    private boolean airborne;
    private boolean hovering;

    // ---- Spike ----
    /** Who the current spike follows. */
    private ServerPlayer spikeTarget;
    /**
     * Current walking speed in blocks per tick from chasePace. It also sets how fast he turns and
     * how far settle may move him each tick.
     */
    private double pace;
    /**
     * UUIDs already hit by the current swing or lunge dash, so each entity takes that hit once;
     * cleared at each move start and launch.
     */
    private final Set<UUID> swingHit = new HashSet<>();
    /** Tick before which no new spike starts. */
    private int nextSpike;
    /**
     * Fist offset from his feet in blocks at full scale, used both to place him for the spike and
     * to find the strike point.
     */
    private static final double SPIKE_FIST_UP = 14.5, SPIKE_FIST_FWD = 5.5;
    /**
     * The player the lunge aims at. lungeTick swaps it for the nearest fighter when it dies,
     * leaves the level or disconnects.
     */
    private ServerPlayer lungeTarget;

    // ---- Lunge ----
    private int nextLunge = 300;
    /**
     * True from launch until touchdown. While it holds, fighting() skips leash and move choice and
     * only advances the lunge.
     */
    private boolean lungeAir;
    /**
     * lungeDist and lungeLen are the distance covered and the planned path length. lungeFall is
     * the fall speed after the hang. lungeTopY is the highest point reached, which decides a hard
     * landing.
     */
    private double lungeDist, lungeLen, lungeFall, lungeTopY;
    /**
     * Unit direction of the dash, from his feet toward the target's adjusted feet.
     */
    private Vec3 lungeDir = Vec3.ZERO;
    /**
     * 0 dashing, 1 hanging at the end, 2 falling or climbing to the ground, 3 landed. lungeHung
     * counts the hang ticks.
     */
    private int lungeStage, lungeHung;
    /**
     * Packed column keys already torn this dash, which caps the trench at LUNGE_RIP_MAX columns.
     */
    private final Set<Long> lungeRipped = new HashSet<>();
    /** Body lean for the lunge and its charge, computed on the client; lungeLeanO is last
     *  tick's value, for frame lerp. */
    public float lungeLean, lungeLeanO;
    /**
     * Lean caps in degrees: a lower cap while charging, a higher one during the dash.
     */
    public static final float LUNGE_LEAN_CHARGE = 50.0F, LUNGE_LEAN_DASH = 80.0F;

    public CelestialEntity(EntityType<? extends CelestialEntity> type, Level level) {
        super(type, level);
        // He stays loaded and is moved by setPos each tick. noPhysics and no gravity keep vanilla
        // motion and collision from fighting the scripted positions.
        setPersistenceRequired();
        xpReward = 500;
        noPhysics = true;
        setNoGravity(true);
        bossBar.setVisible(false);
        bossBar.setDarkenScreen(true);
        // Applies the dimensions to the scale attribute at once, so the hitbox starts at 0.875 ×
        // 2.3 times the scale.
        refreshDimensions();
    }

    public static AttributeSupplier.Builder attributes() {
        // At SCALE 16, his hitbox is 14 blocks wide and 36.8 tall. Knockback resistance 1.0 stops
        // vanilla knockback, and the 768-block follow range covers the arena.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1536.0)
                .add(Attributes.ATTACK_DAMAGE, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.13)
                .add(Attributes.ARMOR, 30.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 768.0)
                .add(Attributes.SCALE, SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STAGE, STAGE_RISE);
        builder.define(PHASE_T, 0);
        builder.define(ACTION, ACT_NONE);
        builder.define(ACT_T, 0);
        builder.define(ULT_KIND, 0);
        builder.define(ULT_T, -1);
        builder.define(BLAST, -1);
        builder.define(BEAM_ON, false);
        builder.define(BEAM_AT, new Vector3f());
        // The orb starts at the hidden sentinel; wake replaces it with the hovering orb position
        // before the rise.
        builder.define(ORB, new Vector3f(0, -2000, 0));
        builder.define(DATA_SLAM_POS, new Vector3f());
        builder.define(HAS_STONE, false);
        builder.define(STUNNED, false);
        builder.define(QUAKE, 0.0F);
        builder.define(LUNGE_T, -1);
        builder.define(LUNGE_FROM, new Vector3f());
        builder.define(LUNGE_TO, new Vector3f());
        builder.define(LUNGE_PITCH, 0.0F);
    }

    // ---- Synced state, for the renderer and the bars ----
    public int stage() { return entityData.get(STAGE); }
    public int phaseTicks() { return entityData.get(PHASE_T); }
    public int action() { return entityData.get(ACTION); }
    public int actionTicks() { return entityData.get(ACT_T); }
    public int ultKind() { return entityData.get(ULT_KIND); }
    public int ultTicks() { return entityData.get(ULT_T); }
    public int blastTicks() { return entityData.get(BLAST); }
    /**
     * Returns a fresh Vec3 each call, or null while the beam is off, so callers must check for
     * null.
     */
    public Vec3 beamAt() { return entityData.get(BEAM_ON) ? new Vec3(entityData.get(BEAM_AT)) : null; }
    public Vec3 orbAt() {
        Vector3f v = entityData.get(ORB);
        return v.y < -1000.0F ? null : new Vec3(v);
    }
    public Vec3 slamAt() { return new Vec3(entityData.get(DATA_SLAM_POS)); }
    public boolean hasStone() { return entityData.get(HAS_STONE); }
    public boolean stunned() { return entityData.get(STUNNED); }
    public float quake() { return entityData.get(QUAKE); }
    /**
     * Shake only ever rises here and is capped at 1.0. A weaker call during a stronger shake does
     * nothing, and the decay happens elsewhere.
     */
    public void quake(float amount) {
        if (amount > quake()) entityData.set(QUAKE, Math.min(1.0F, amount));
    }
    /**
     * Charge fraction for the bar and the effects. For example, at ULT_T 220 with partial 0 it
     * returns 0.5, and it returns -1 outside a charge.
     */
    public float ultCharge(float partial) {
        int t = ultTicks();
        if (stage() != STAGE_ULT || t < 0 || t >= ULT_CHARGE) return -1.0F;
        return Mth.clamp((t + partial) / (float) ULT_CHARGE, 0.0F, 1.0F);
    }

    /** How far the body is sunk into the ground while rising and while falling. */
    public float sink(float partial) {
        // In the rise the depth blends linear and smoothstep progress. At t = 165, k = (165 - 80)
        // / 170 = 0.5, eased = 0.5, so the sink is 38 × 0.5 = 19 blocks; it is 38 before tick 80
        // and 0 after tick 250.
        float t = phaseTicks() + partial;
        if (stage() == STAGE_RISE) {
            float k = Mth.clamp((t - R_RISE_FROM) / (R_RISE_TO - R_RISE_FROM), 0.0F, 1.0F);
            float eased = k * k * (3.0F - 2.0F * k);
            return (float) (DEPTH * (1.0 - (0.5F * k + 0.5F * eased)));
        }
        if (stage() == STAGE_FALLEN && t >= F_SINK_FROM) {
            // In the fall the sink grows with the square of progress. At t = 192, k = 0.5 and the
            // sink is 38 × 0.25 = 9.5 blocks.
            float k = Mth.clamp((t - F_SINK_FROM) / 136.0F, 0.0F, 1.0F);
            return (float) (DEPTH * k * k);
        }
        return 0.0F;
    }

    /** Brightness of his glowing parts. */
    public float lights(float partial) {
        // Partial ticks make the brightness smooth between server ticks. The rise glow reaches
        // 0.75 by tick 266, and seating the orb adds the last 0.25.
        float t = phaseTicks() + partial;
        return switch (stage()) {
            case STAGE_RISE -> Mth.clamp((t - R_RISE_TO + 30) / 46.0F, 0.0F, 1.0F) * 0.75F
                    + (t >= R_STONE_AT ? 0.25F : 0.0F);
            // Flickers out after the orb leaves him.
            case STAGE_FALLEN -> {
                // Fades from full at F_STONE_FROM to zero 114 ticks later, at 164, with a fast
                // flicker on top.
                float k = Mth.clamp(1.0F - (t - F_STONE_FROM) / 114.0F, 0.0F, 1.0F);
                yield k * (0.7F + 0.3F * Mth.sin(t * 0.9F));
            }
            default -> stunned()
                    ? 0.4F + 0.4F * Math.abs(Mth.sin(t * 0.7F))
                    : 0.9F + 0.1F * Mth.sin(t * 0.15F);
        };
    }

    /** Joint angles and offsets for the renderer, in the order of the returned array. */
    public float[] pose(float partial) {
        // Each variable starts at its resting value; the branch for the stage or action blends
        // from rest toward target angles in radians, mostly with a smoothstep k * k * (3 - 2k).
        float armX = -0.8F, staffX = 1.05F; // resting staff hold
        float lower = 0.0F;                 // how far the body is lowered
        float lArmX = 0.0F, lArmY = 0.0F;   // free hand
        float bodyX = 0.0F;
        float headX = 0.0F;
        float rLeg = 0.0F, lLeg = 0.0F;
        float kneel = 0.0F;                 // 0 standing .. 1 kneeling
        float twist = 0.0F;
        float clasp = 0.0F;
        float rArmY = 0.0F, rArmZ = 0.0F, lArmZ = 0.0F;
        float lShX = 0.0F, lShY = 0.0F, lShZ = 0.0F;
        float rShX = 0.0F, rShY = 0.0F, rShZ = 0.0F;
        // Stage takes priority over stun, and stun over the action, so during an ultimate or the
        // fall the action is never posed.
        int st = stage();
        float t = phaseTicks() + partial;
        if (st == STAGE_RISE) {
            // He looks down while buried, easing the head up over the 20 ticks after R_RISE_TO.
            headX = 0.45F * (1.0F - Mth.clamp((t - R_RISE_TO) / 20.0F, 0.0F, 1.0F));
            if (t >= R_ORB_OPEN) {
                // Arms rise to receive the orb over 16 ticks from R_ORB_OPEN, then drop back over
                // 14 ticks once it is seated at R_STONE_AT.
                float k = Mth.clamp((t - R_ORB_OPEN) / 16.0F, 0.0F, 1.0F)
                        * (1.0F - Mth.clamp((t - R_STONE_AT) / 14.0F, 0.0F, 1.0F));
                armX = Mth.lerp(k, armX, -1.5F);
                staffX = Mth.lerp(k, staffX, 1.5F);
                headX = 0.3F * k;
            }
            if (t >= R_POWER_FROM) {
                float up = Mth.clamp((t - R_POWER_FROM) / 24.0F, 0.0F, 1.0F);
                up = up * up * (3.0F - 2.0F * up);
                // Raised while gathering, slammed down at R_SLAM_AT, then back to rest.
                float down = Mth.clamp((t - R_SLAM_AT + 3.0F) / 3.0F, 0.0F, 1.0F);
                // The return to rest starts 18 ticks after the slam and takes 22 ticks, ending at
                // 436, just before R_END hands over to the fight.
                float rest = Mth.clamp((t - R_SLAM_AT - 18.0F) / 22.0F, 0.0F, 1.0F);
                rest = rest * rest * (3.0F - 2.0F * rest);
                armX = Mth.lerp(down, Mth.lerp(up, armX, -2.75F), 0.02F);
                staffX = Mth.lerp(up, staffX, 2.15F);
                lArmX = Mth.lerp(down, -0.4F * up, 0.0F);
                bodyX = Mth.lerp(down, -0.1F * up, 0.28F);
                headX = Mth.lerp(down, -0.3F * up, 0.2F);
                armX = Mth.lerp(rest, armX, -0.8F);
                staffX = Mth.lerp(rest, staffX, 1.05F);
                bodyX = Mth.lerp(rest, bodyX, 0.0F);
                headX = Mth.lerp(rest, headX, 0.0F);
            }
        } else if (st == STAGE_FALLEN) {
            // Kneels over the first 20 ticks of the fall and stays kneeling.
            kneel = Mth.clamp(t / 20.0F, 0.0F, 1.0F);
            armX = Mth.lerp(kneel, armX, -0.9F);
            staffX = Mth.lerp(kneel, staffX, 1.05F);
            headX = 0.6F * kneel;
            bodyX = 0.25F * kneel;
        } else if (st == STAGE_ULT) {
            float u = ultTicks() + partial;
            // Both ultimates kneel over their first 12 ticks; the legs bend in the shared kneel
            // block below.
            kneel = Mth.clamp(u / 12.0F, 0.0F, 1.0F);
            if (ultKind() == ULT_METEOR) {
                // Plants the staff, then raises it to the sky.
                float plant = Mth.clamp(u / 12.0F, 0.0F, 1.0F);
                float sky = Mth.clamp((u - U_PLANT) / 20.0F, 0.0F, 1.0F);
                sky = sky * sky * (3.0F - 2.0F * sky);
                armX = Mth.lerp(sky, Mth.lerp(plant, armX, -0.85F), -2.25F);
                staffX = Mth.lerp(sky, Mth.lerp(plant, staffX, 1.2F), 2.25F);
                lArmX = -0.35F * sky;
                bodyX = -0.12F * sky;
                headX = -0.35F * sky;
            } else {
                // Lifts the staff, then slams it down at U_SLAM.
                float lift = Mth.clamp(u / 24.0F, 0.0F, 1.0F);
                // The slam snaps over the 4 ticks ending at U_SLAM, which is when ultTick pulls
                // the fighters down.
                float slam = Mth.clamp((u - U_SLAM + 4.0F) / 4.0F, 0.0F, 1.0F);
                armX = Mth.lerp(slam, Mth.lerp(lift, armX, -1.45F), -1.0F);
                staffX = Mth.lerp(slam, Mth.lerp(lift, staffX, 1.45F), 1.0F);
                lArmX = -0.75F * lift;
                lArmY = 0.55F * lift;
                bodyX = 0.15F * slam;
                headX = -0.2F * slam;
            }
        } else if (stunned()) {
            // A fixed slumped pose. The flickering glow while stunned comes from lights().
            kneel = 1.0F;
            armX = -0.9F;
            staffX = 1.05F;
            headX = 0.5F;
            bodyX = 0.3F;
        } else {
            int a = action();
            // Action ticks plus partial; every branch keys its timing off ACT_T.
            float at = actionTicks() + partial;
            switch (a) {
                case ACT_RAISE -> {
                    float k = Mth.clamp(at / 20.0F, 0.0F, 1.0F);
                    k = k * k * (3.0F - 2.0F * k);
                    armX = Mth.lerp(k, armX, -2.75F);
                    staffX = Mth.lerp(k, staffX, 2.15F);
                    lArmX = -0.4F * k;
                    bodyX = -0.1F * k;
                }
                case ACT_SLAM -> {
                    // The staff snaps down from tick 25 to tick 28, around SLAM_AT, when moving()
                    // calls smash.
                    float k = Mth.clamp((at - SLAM_AT + 1.0F) / 3.0F, 0.0F, 1.0F);
                    armX = Mth.lerp(k, -2.75F, 0.02F);
                    staffX = Mth.lerp(k, 2.15F, 2.15F);
                    bodyX = 0.28F * k;
                    headX = 0.2F * k;
                }
                case ACT_AIM -> {
                    // The arm follows the beam's elevation.
                    float k = Mth.clamp(at / 12.0F, 0.0F, 1.0F);
                    float climb = beamClimb(partial);
                    // With a level beam (climb 0) the arm sits at π/2 − 2.3 ≈ −0.73. Raising the
                    // beam lowers the value, and the clamp keeps it within −2.6 to −0.2.
                    float aimArm = Mth.clamp((float) Math.PI / 2.0F - climb - 2.3F, -2.6F, -0.2F);
                    armX = Mth.lerp(k, armX, aimArm);
                    staffX = Mth.lerp(k, staffX, 2.3F);
                    headX = -0.4F * Math.max(0.0F, climb) * k;
                }
                case ACT_SKY -> {
                    float k = Mth.clamp(at / 16.0F, 0.0F, 1.0F);
                    k = k * k * (3.0F - 2.0F * k);
                    armX = Mth.lerp(k, armX, -2.25F);
                    staffX = Mth.lerp(k, staffX, 2.25F);
                    lArmX = -0.5F * k;
                    headX = -0.3F * k;
                }
                case ACT_STOMP -> {
                    // Lifts the left leg, then stamps it down at tick 16.
                    float k = at < 16.0F ? Mth.clamp(at / 10.0F, 0.0F, 1.0F)
                            : Mth.clamp(1.0F - (at - 16.0F) / 3.0F, 0.0F, 1.0F);
                    lLeg = -0.75F * k;
                    bodyX = -0.08F * k;
                }
                case ACT_SWING -> {
                    // Windup, sweep at SWING_HIT, recovery at the end of the move.
                    float w = Mth.clamp(at / 12.0F, 0.0F, 1.0F);
                    w = w * w * (3.0F - 2.0F * w);
                    // The sweep runs from tick 15 to 19, around SWING_HIT. Recovery runs from tick
                    // 24 to SWING_LEN = 34.
                    float sw = Mth.clamp((at - SWING_HIT + 2.0F) / 4.0F, 0.0F, 1.0F);
                    float r = Mth.clamp((at - SWING_LEN + 10.0F) / 10.0F, 0.0F, 1.0F);
                    r = r * r * (3.0F - 2.0F * r);
                    float ax = Mth.lerp(sw, Mth.lerp(w, armX, -1.05F), -0.7F);
                    float f = Mth.lerp(sw, Mth.lerp(w, staffX, 1.95F), 2.27F);
                    float tw = Mth.lerp(sw, 1.15F * w, -1.4F);
                    armX = Mth.lerp(r, ax, armX);
                    staffX = Mth.lerp(r, f, staffX);
                    // Both hands follow the staff arm, and clasp brings them together for the
                    // two-handed swing.
                    lArmX = armX;
                    twist = Mth.lerp(r, tw, 0.0F);
                    clasp = Math.max(w, sw) * (1.0F - r);
                    bodyX = 0.12F * sw * (1.0F - r);
                    headX = 0.15F * w * (1.0F - r);
                }
                case ACT_SPIKE -> {
                    // Fist raised, punched down at SPIKE_HIT, recovered by SPIKE_LEN.
                    float down = Mth.clamp((at - SPIKE_HIT + 2.0F) / 3.0F, 0.0F, 1.0F);
                    float r = Mth.clamp((at - SPIKE_LEN + 14.0F) / 14.0F, 0.0F, 1.0F);
                    r = r * r * (3.0F - 2.0F * r);
                    float ax = Mth.lerp(down, -2.9F, -0.55F);
                    armX = Mth.lerp(r, ax, armX);
                    staffX = Mth.lerp(r, 1.6F, staffX);
                    lArmX = Mth.lerp(r, ax, 0.0F);
                    clasp = 1.0F - r;
                    bodyX = Mth.lerp(down, -0.12F, 0.35F) * (1.0F - r);
                    headX = Mth.lerp(down, -0.35F, 0.3F) * (1.0F - r);
                }
                case ACT_LUNGE -> {
                    // Crouched charge with the staff held back, the draw at LUNGE_CHARGE,
                    // then recovery after the dash.
                    float in = Mth.clamp(at / 14.0F, 0.0F, 1.0F);
                    in = in * in * (3.0F - 2.0F * in);
                    // The draw snaps from tick 59 to 62 around launch. Recovery starts at
                    // LUNGE_HOLD, 64, and takes 18 ticks. ACT_T is pinned at 64 while he is in the
                    // air, so he holds the dash pose until touchdown.
                    float draw = Mth.clamp((at - LUNGE_CHARGE + 1.0F) / 3.0F, 0.0F, 1.0F);
                    float r = Mth.clamp((at - LUNGE_HOLD) / 18.0F, 0.0F, 1.0F);
                    r = r * r * (3.0F - 2.0F * r);
                    // A tremble builds over the last second of the charge.
                    float shake = at < LUNGE_CHARGE
                            ? 0.03F * Mth.clamp((at - LUNGE_CHARGE + 24.0F) / 24.0F, 0.0F, 1.0F)
                                    * Mth.sin(at * 2.9F)
                            : 0.0F;
                    float ax = Mth.lerp(draw, Mth.lerp(in, armX, -1.07F + shake), -0.7F);
                    float f = Mth.lerp(draw, Mth.lerp(in, staffX, 1.0F), 2.27F);
                    armX = Mth.lerp(r, ax, armX);
                    staffX = Mth.lerp(r, f, staffX);
                    // held fades in with the charge and drops out at the draw, so the staff-back
                    // pose only shows while charging.
                    float held = Mth.lerp(draw, in, 0.0F) * (1.0F - r);
                    rArmY = 0.361F * held;
                    rArmZ = -1.922F * held;
                    lArmX = Mth.lerp(r, Mth.lerp(draw, -0.692F * in, -0.7F), 0.0F);
                    lArmY = 0.106F * held;
                    lArmZ = 1.255F * held;
                    lShX = 0.394F * held;
                    lShY = 1.317F * held;
                    lShZ = -3.744F * held;
                    rShX = 0.494F * held;
                    rShY = 3.906F * held;
                    rShZ = -1.638F * held;
                    twist = Mth.lerp(r, Mth.lerp(draw, 0.726F * in, -1.4F), 0.0F);
                    clasp = draw * (1.0F - r);
                    // The crouch eases in with the charge, settles at 0.6 on the draw, and clears
                    // during recovery.
                    float crouch = Mth.lerp(draw, in, 0.6F) * (1.0F - r);
                    lower = 4.0F * crouch;
                    lLeg = -0.84F * crouch;
                    rLeg = 0.84F * crouch;
                    bodyX = Mth.lerp(draw, 0.22F, 0.12F) * crouch;
                    // The head takes the part of the aim pitch the body lean does not.
                    float climb = lungePitch() * (float) (Math.PI / 180.0);
                    // During the charge the body leans up to 50 degrees of the pitch, and the head
                    // takes the rest, up to the clamp. After the charge the head no longer follows
                    // the pitch.
                    float rest = (at < LUNGE_CHARGE ? climb - leanFor(climb, true) * in : 0.0F);
                    headX = Mth.clamp(-rest, -0.7F, 0.5F) * (1.0F - r)
                            + 0.1F * crouch * (1.0F - draw);
                }
            }
        }
        // Kneeling bends the legs whatever drove it.
        if (kneel > 0.0F) {
            // Kneel overrides the lowering and blends both legs to a kneel, for the rise, the
            // fall, ultimates and stun alike.
            lower = 7.0F * kneel;
            lLeg = Mth.lerp(kneel, lLeg, -1.45F);
            rLeg = Mth.lerp(kneel, rLeg, 0.3F);
        }
        // Twenty-one values whose index order is fixed: staffHead reads indices 0 to 2, and any
        // reorder must match every reader.
        return new float[]{armX, staffX, lower, lArmX, lArmY, bodyX, headX,
                rLeg, lLeg, kneel, twist, clasp, rArmY, rArmZ, lArmZ,
                lShX, lShY, lShZ, rShX, rShY, rShZ};
    }

    /** The body lean for a pitch, capped tighter while charging than while dashing. */
    private static float leanFor(float climb, boolean charging) {
        // For example, a pitch of 1.2 radians while charging is capped at 50 degrees, about 0.87
        // radians; while dashing the cap is 80 degrees, about 1.40 radians.
        float max = (charging ? LUNGE_LEAN_CHARGE : LUNGE_LEAN_DASH) * (float) (Math.PI / 180.0);
        return Mth.clamp(climb, -max, max);
    }

    /** Elevation angle from his shoulder to the synced beam target, bounded. */
    private float beamClimb(float partial) {
        Vector3f at = entityData.get(BEAM_AT);
        // Uses his interpolated position and the current sink, so the aim angle stays smooth while
        // he moves or sinks.
        Vec3 pos = getPosition(partial);
        double h = Math.hypot(at.x - pos.x, at.z - pos.z);
        double up = at.y - (pos.y + SHOULDER_UP * (getScale() / SCALE) - sink(partial));
        // BEAM_AT defaults to the origin, so this guard only catches the case where his shoulder
        // sits exactly on the target.
        if (h < 1.0E-3 && Math.abs(up) < 1.0E-3) return 0.12F; // no beam target yet
        return Mth.clamp((float) Math.atan2(up, h), -0.7F, 1.45F);
    }

    /** World position of the head of his staff, from the current pose. */
    public Vec3 staffHead(float partial) {
        // The client may set clientOrb to override the computed point; on the server, and when it
        // is unset, the head comes from the pose.
        if (level().isClientSide && clientOrb != null) return clientOrb;
        float[] p = pose(partial);
        float armX = p[0], staffX = p[1];
        float lower = p[2];
        // Pivot height in model pixels, raised by the pose's lowering value.
        double py = 1.0 + lower;
        double gz = STAFF_Z, gy = GRIP_Y;
        // Rotates the grip offset about the shoulder by the arm angle to get the hand's y and z in
        // model space.
        double hy = py + gy * Math.cos(armX) - gz * Math.sin(armX);
        double hz = gy * Math.sin(armX) + gz * Math.cos(armX);
        double phi = armX + staffX;
        // The staff head is 25 model pixels from the hand along the combined arm and staff angle.
        double oy = hy - 25.0 * Math.cos(phi);
        double oz = hz - 25.0 * Math.sin(phi);
        float s = getScale() / SCALE;
        // Model y grows downward from the 24-pixel ground line, so up is 24 − oy; one model pixel
        // is one block at SCALE.
        double up = (24.0 - oy) * s, fwd = -oz * s, right = STRIKE_RIGHT * s;
        // Interpolates body yaw so the head point follows the turning body between ticks.
        float yaw = Mth.rotLerp(partial, yBodyRotO, yBodyRot) * (float) (Math.PI / 180.0);
        Vec3 f = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 r = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        return getPosition(partial).add(0.0, up - sink(partial), 0.0).add(f.scale(fwd)).add(r.scale(right));
    }

    /** Where the staff hits the ground in front of him. */
    private Vec3 strikePoint() {
        float s = getScale() / SCALE;
        // Scaled like the model, so a smaller instance strikes closer to itself.
        return position().add(forward().scale(STRIKE_FWD * s)).add(rightward().scale(STRIKE_RIGHT * s));
    }

    private Vec3 forward() {
        // Minecraft yaw: at yaw 0 he faces +Z and forward is (0, 0, 1).
        float yaw = yBodyRot * (float) (Math.PI / 180.0);
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    private Vec3 rightward() {
        // At yaw 0 this is (−1, 0, 0), his right-hand side when facing +Z.
        float yaw = yBodyRot * (float) (Math.PI / 180.0);
        return new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
    }

    // ---------------------------------------------------------------- rise

    /** Places him at {@code at}, ready to rise, with the orb hovering at {@code orb}. */
    void wake(Vec3 at, Vec3 orb) {
        // Entry point for the rise: sets the leash anchor, faces him to yaw 0, and restarts the
        // rise at PHASE_T 0.
        home = at;
        moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        setYHeadRot(0.0F);
        yBodyRot = 0.0F;
        entityData.set(STAGE, STAGE_RISE);
        entityData.set(PHASE_T, 0);
        entityData.set(ORB, orb.toVector3f());
    }

    /**
     * Only valid on the server; every caller runs from server-side ticks or server-only paths.
     */
    private ServerLevel server() { return (ServerLevel) level(); }

    /** Whether this is a freely summoned instance rather than the home boss. */
    public boolean free() {
        return Summoned.free(this);
    }

    /** Who hears his announcements: the fighters when summoned free, else the whole level. */
    private List<ServerPlayer> hearers(ServerLevel level) {
        // Free instances speak only to their fighters, so other players in the level are not
        // spammed.
        return free() ? fighters() : level.players();
    }

    public void summonFree(Vec3 at) {
        // Skips the rise entirely: awakeAt starts him in STAGE_FIGHT, already holding the orb.
        Summoned.markFree(this);
        awakeAt(at);
        bossBar.setVisible(true);
    }

    /** The players he fights: those near him when summoned, else the boss fight's fighters. */
    protected List<ServerPlayer> fighters() {
        if (free()) {
            // Free instances collect their fighters through Summoned, passing 160 blocks.
            return Summoned.fighters(this, 160.0);
        }
        BossFights.Fight fight = BossFights.get("ronan");
        // Home boss: living players that BossFights does not exempt; when there is no "ronan"
        // fight registered, every such player counts.
        return server().getPlayers(p -> p.isAlive() && !BossFights.exempt(p)
                && (fight == null || fight.isFighter(p)));
    }

    private void rising() {
        ServerLevel level = server();
        // Each server tick adds one to PHASE_T here; every timeline check below compares this new
        // value.
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        if (home == null) {
            // Fallback anchor one block above the ground under him, for when wake was never
            // called.
            home = new Vec3(getX(), CelestialFight.groundY(level, getX(), getZ()) + 1, getZ());
        }
        // Held in place; only the sink moves him.
        if (distanceToSqr(home) > 1.0E-4) setPos(home.x, home.y, home.z);
        // Keeps him still; sink() on the client makes him appear to rise.
        setDeltaMovement(Vec3.ZERO);
        setYRot(0.0F);
        yBodyRot = 0.0F;
        setYHeadRot(0.0F);
        // For example, at t = 40 the shake is 0.12 + 0.4 × 40/80 = 0.32. It is 0.75 while he rises
        // and 0.25 after.
        float shake = t < R_RISE_FROM ? 0.12F + 0.4F * t / (float) R_RISE_FROM
                : (t < R_RISE_TO ? 0.75F : 0.25F);
        // Shaking stops once the orb opens; later quakes come from discrete events.
        if (t < R_ORB_OPEN) {
            quake(shake);
            CelestialFight.rumble(level, shake, t);
        }
        // Announced two ticks after R_RONAN_GONE, at tick 76.
        if (t == R_RONAN_GONE + 2) {
            for (ServerPlayer p : level.players()) {
                p.sendSystemMessage(Component.translatable("message.melmelix.celestial.rise")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
        // Six debris bursts per tick on rings 3 to 9 blocks out, from tick 60 until he is fully
        // risen.
        if (t >= 60 && t < R_RISE_TO) {
            // Ground breaking around him as he rises.
            for (int i = 0; i < 6; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = 3.0 + random.nextDouble() * 6.0;
                double x = home.x + Math.cos(a) * r, z = home.z + Math.sin(a) * r;
                int y = CelestialFight.groundY(level, x, z);
                BlockState g = level.getBlockState(BlockPos.containing(x, y, z));
                // Air at the sampled ground would give an empty block particle, so stone is used
                // in its place.
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        g.isAir() ? Blocks.STONE.defaultBlockState() : g), x, y + 1.2, z, 6, 0.5, 0.3, 0.5, 0.4);
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 1.0, z, 1, 0.5, 0.3, 0.5, 0.03);
            }
            // Grinding sounds every 15 ticks during the rise.
            if (t % 15 == 0) {
                level.playSound(null, home.x, home.y, home.z, SoundEvents.GRINDSTONE_USE, SoundSource.HOSTILE, 6.0F, 0.3F);
                level.playSound(null, home.x, home.y, home.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 6.0F, 0.4F);
            }
        }
        if (t == R_LIGHTS) {
            level.playSound(null, getX(), getY() + 30.0, getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 8.0F, 0.4F);
            for (ServerPlayer p : level.players()) {
                p.playNotifySound(SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.5F, 0.45F);
            }
            quake(0.6F);
        }
        Vec3 orb = orbAt();
        // The orb sounds need an orb; when ORB is at the sentinel, orbAt() returns null and they
        // are skipped.
        if (t == R_ORB_OPEN && orb != null) {
            level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 4.0F, 0.5F);
            level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
        // Every other tick from 296 to 338. At t = 318, m = 22/44 = 0.5 and the smoothstep gives
        // 0.5, so the dust is halfway from the orb to the head.
        if (t >= R_STONE_FROM && t < R_STONE_AT && orb != null && t % 2 == 0) {
            // A trail from the orb to the staff head.
            Vec3 head = staffHead(0.0F);
            float m = (t - R_STONE_FROM) / (float) (R_STONE_AT - R_STONE_FROM);
            Vec3 at = orb.lerp(head, m * m * (3.0F - 2.0F * m));
            level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.25F, 1.0F), 2.5F),
                    at.x, at.y, at.z, 6, 0.3, 0.3, 0.3, 0.0);
        }
        if (t == R_STONE_AT) {
            // The orb is seated on the staff.
            entityData.set(HAS_STONE, true);
            // Hides the floating orb; from here hasStone() draws it on the staff instead.
            entityData.set(ORB, new Vector3f(0, -2000, 0));
            Vec3 head = staffHead(0.0F);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 3.0F),
                    head.x, head.y, head.z, 120, 1.5, 1.5, 1.5, 0.05);
            level.sendParticles(ParticleTypes.FLASH, head.x, head.y, head.z, 1, 0.0, 0.0, 0.0, 0.0);
            for (ServerPlayer p : level.players()) {
                p.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5F, 0.5F);
                p.sendSystemMessage(Component.translatable("message.melmelix.celestial.stone")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
            quake(0.8F);
        }
        if (t >= R_POWER_FROM && t < R_SLAM_AT) {
            // Runs for ticks 354 to 395, ending the tick before the slam.
            powerUp(level, t);
        }
        if (t == R_SLAM_AT) {
            slamPlanet(level);
        }
        if (t >= R_END) {
            entityData.set(STAGE, STAGE_FIGHT);
            entityData.set(PHASE_T, 0);
            bossBar.setVisible(true);
            // Gives 60 ticks of grace before the first move.
            nextMove = tickCount + 60;
        }
    }

    /** Energy drawn into the staff head before the slam. */
    private void powerUp(ServerLevel level, int t) {
        // k runs from 0 at tick 354 to about 0.98 at tick 395, scaling the shake, the rumble and
        // the particle counts.
        float k = (t - R_POWER_FROM) / (float) (R_SLAM_AT - R_POWER_FROM);
        quake(0.2F + 0.45F * k);
        CelestialFight.rumble(level, 0.25F + 0.5F * k, t);
        Vec3 head = staffHead(0.0F);
        // From 4 to 13 streaks per tick as k rises.
        int n = 4 + (int) (k * 10.0F);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double e = (random.nextDouble() - 0.3) * 1.4;
            double r = 10.0 + random.nextDouble() * 14.0;
            Vec3 from = head.add(Math.cos(a) * Math.cos(e) * r, Math.sin(e) * r, Math.sin(a) * Math.cos(e) * r);
            Vec3 v = head.subtract(from).scale(0.09);
            // Count 0 makes the offsets a velocity toward the head.
            level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 0,
                    v.x, v.y, v.z, 1.0);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.3F, 1.0F), 3.5F),
                head.x, head.y, head.z, 6 + (int) (k * 20.0F), 1.2 + k * 1.5, 1.2 + k * 1.5, 1.2 + k * 1.5, 0.0);
        if (t % 10 == 0) {
            level.playSound(null, head.x, head.y, head.z, SoundEvents.BEACON_AMBIENT,
                    SoundSource.HOSTILE, 8.0F, 0.5F + k);
        }
        // Every player hears the gathering cue once, two ticks in.
        if (t == R_POWER_FROM + 2) {
            for (ServerPlayer p : level.players()) {
                p.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0F, 0.4F);
            }
        }
    }

    /** The slam that ends the rise, starting the leveling of the arena on the home boss. */
    private void slamPlanet(ServerLevel level) {
        // The slam lands at the staff strike point, moved onto the ground.
        Vec3 at = strikePoint();
        at = new Vec3(at.x, CelestialFight.groundY(level, at.x, at.z) + 1, at.z);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 4, 3.0, 0.5, 3.0, 0.0);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 2.0, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 4.0F),
                at.x, at.y + 1.0, at.z, 200, 6.0, 2.0, 6.0, 0.0);
        // A very large wave whose timing comes from CelestialLeveling, matching the leveling
        // front.
        ShockwaveEntity.burst(level, at, 0x00A040FF, 640.0F, CelestialLeveling.frontTicks(), 1.0F);
        for (ServerPlayer p : level.players()) {
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.3F);
            p.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5F, 0.35F);
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.0F, 0.4F);
            p.sendSystemMessage(Component.translatable("message.melmelix.celestial.level")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        quake(1.0F);
        // Leveling starts only when RonanFight.isMorag holds for the level and feedsClientState is
        // true; subclasses can turn off the latter.
        if (RonanFight.isMorag(level) && feedsClientState()) CelestialLeveling.start(level, at);
    }

    // ------------------------------------------------------------- behaviour

    /** Whether he holds the orb and the rise has reached the slam. */
    public boolean skyTorn() {
        // True from the slam onward while he holds the orb, including ultimates and stun.
        return hasStone() && (stage() != STAGE_RISE || phaseTicks() >= R_SLAM_AT);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        server();
        float q = quake();
        // Decays the shake by 10% per tick and snaps it to 0 below 0.02; a full shake of 1.0 falls
        // to zero after about 38 ticks.
        if (q > 0.0F) entityData.set(QUAKE, q < 0.02F ? 0.0F : q * 0.9F);
        // These per-tick services run in every stage, before the stage dispatch, so grounding,
        // trails and falls continue during the rise, ultimates and stun.
        holdChunk();
        groundedTick();
        lungeTrailTick();
        // A drop in progress moves him before any stage logic, which sees his updated height.
        if (airborne) dropTick();

        int st = stage();
        if (st == STAGE_RISE) {
            rising();
            return;
        }
        if (st == STAGE_FALLEN) {
            fallingTick();
            return;
        }

        // Raised ground is cleared once its timer passes, even during a move, but not during the
        // rise or the fall.
        if (pillarsUntil >= 0 && tickCount >= pillarsUntil) {
            clearRaised();
            pillarsUntil = -1;
        }
        // The fall waits for this point of the next tick rather than starting inside setHealth.
        if (pendingFall) {
            startFall();
            return;
        }

        // The stun flag is synced each tick so the client pose and glow follow it.
        boolean stun = tickCount < stunUntil;
        entityData.set(STUNNED, stun);

        if (st == STAGE_ULT) {
            // The bar shows the ultimate's name during the ult stage; ultTick sets its progress.
            bossBar.setName(Component.translatable(ultKind() == ULT_METEOR
                    ? "boss.melmelix.celestial_meteor" : "boss.melmelix.celestial_final"));
            // Grounding runs before ultTick, so fighters are pinned before the slam and strikes
            // use their positions.
            ultGrounding();
            ultTick();
            settle();
            return;
        }

        bossBar.setName(Component.translatable("entity.melmelix.celestial"));
        // In the fight the bar shows health; the ult stage takes it over.
        bossBar.setProgress(getHealth() / getMaxHealth());

        // The final ultimate's blast outlives the ult stage. endUlt sets STAGE_FIGHT while BLAST
        // runs, and fighters stay grounded until it ends.
        if (blastTicks() >= 0) {
            ultGrounding();
            blastTick();
        }
        // Stun pre-empts both queued ultimates and moves.
        if (stun) {
            stunTick();
            settle();
            return;
        }
        // A pending ultimate waits for the blast and any lunge in the air to finish.
        if ((pendingMeteor || pendingFinal) && blastTicks() < 0
                && !(move == Move.LUNGE && lungeAir)) {
            // Meteor comes first if both are queued, though setHealth queues only one threshold at
            // a time.
            startUlt(pendingMeteor ? ULT_METEOR : ULT_FINAL);
            settle();
            return;
        }

        // The normal fight: target choice, leash and moves.
        fighting();
        settle();
    }

    private void settle() {
        // Spike hover, drop and lunge set his height themselves; settling here would undo them.
        if (airborne || hovering || lungeAir) return; // these move him themselves
        ServerLevel level = server();
        double g = CelestialFight.groundY(level, getX(), getZ()) + 1;
        // Follow the terrain gradually instead of snapping to it.
        double step = Math.max(0.4, pace * 0.8);
        double dy = Mth.clamp(g - getY(), -step, step);
        setPos(getX(), getY() + dy, getZ());
        setDeltaMovement(Vec3.ZERO);
    }

    private ServerPlayer nearest(List<ServerPlayer> players) {
        // Horizontal distance only; ties keep the first player in list order, and an empty list
        // gives null.
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            double d = horizontal(p.position());
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    private double horizontal(Vec3 at) {
        return Math.hypot(at.x - getX(), at.z - getZ());
    }

    /** Turns toward a point and, if {@code go}, walks toward it. */
    private void walkToward(Vec3 to, boolean go) {
        walkToward(to, go, 0.0F);
    }

    // Rate-limited turn; he only steps once roughly facing the point.
    private void walkToward(Vec3 to, boolean go, float minTurn) {
        // Converts atan2's angle to Minecraft yaw, where 0 faces +Z, hence the −90.
        float want = (float) (Mth.atan2(to.z - getZ(), to.x - getX()) * 57.2957763671875D) - 90.0F;
        float diff = Mth.wrapDegrees(want - getYRot());
        double base = getAttributeValue(Attributes.MOVEMENT_SPEED);
        double speed = Math.max(base, pace);
        // Turns faster the faster he is chasing.
        float turn = Math.max(minTurn, 2.0F + (float) Mth.clamp((speed - base) * 5.0, 0.0, 7.0));
        float yaw = getYRot() + Mth.clamp(diff, -turn, turn);
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
        // He only steps once within 45 degrees of the point, so a sharp turn means turning in
        // place first.
        if (!go || Math.abs(diff) > 45.0F) return;
        Vec3 f = forward();
        double nx = getX() + f.x * speed, nz = getZ() + f.z * speed;
        // Looks four blocks ahead along his facing; a blocked column stops the step without moving
        // him.
        if (!blockedColumn((int) Math.floor(nx + f.x * 4.0), (int) Math.floor(nz + f.z * 4.0))) {
            setPos(nx, getY(), nz);
            strideDist += speed;
            // A footfall every STEP blocks of walked distance; nextStep starts at STEP.
            if (strideDist >= nextStep) {
                // Adding to nextStep rather than resetting strideDist keeps steps evenly spaced,
                // and a long stride may pass one step without playing it twice.
                nextStep += STEP;
                footfall();
            }
        }
    }

    /** A footstep: dust, sound, and a shove for anything under the foot. */
    private void footfall() {
        ServerLevel level = server();
        // Flip before computing the foot so consecutive footfalls alternate sides.
        leftFoot = !leftFoot;
        float s = getScale() / SCALE;
        Vec3 foot = position().add(rightward().scale((leftFoot ? -3.6 : 3.6) * s))
                .add(forward().scale(2.0 * s));
        int gy = CelestialFight.groundY(level, foot.x, foot.z);
        foot = new Vec3(foot.x, gy + 1, foot.z);
        BlockState g = level.getBlockState(BlockPos.containing(foot.x, gy, foot.z));
        // Air under the foot would give an empty block particle; stone stands in.
        if (g.isAir()) g = Blocks.STONE.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                foot.x, foot.y + 0.3, foot.z, 70, 3.0, 0.3, 3.0, 0.3);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                foot.x, foot.y + 0.3, foot.z, 14, 3.0, 0.3, 3.0, 0.02);
        level.sendParticles(ParticleTypes.POOF,
                foot.x, foot.y + 0.3, foot.z, 20, 3.5, 0.2, 3.5, 0.08);
        level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4.0F, 0.35F);
        level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.IRON_GOLEM_STEP,
                SoundSource.HOSTILE, 5.0F, 0.3F);
        level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.5F, 0.3F);
        quake(0.45F);
        // Box 7 blocks out and 3 up and down; the later distance check makes the horizontal reach
        // a circle.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(foot, foot).inflate(7.0, 3.0, 7.0),
                e -> e != this && e.isAlive())) {
            if (e instanceof ServerPlayer sp && BossFights.exempt(sp)) continue;
            Vec3 away = e.position().subtract(foot).multiply(1.0, 0.0, 1.0);
            double d = away.length();
            if (d > 7.0) continue;
            // An entity exactly under the foot is shoved along his facing, since its offset has no
            // direction.
            away = d < 1.0E-3 ? forward() : away.scale(1.0 / d);
            e.setDeltaMovement(e.getDeltaMovement().add(away.x * 0.9, 0.45, away.z * 0.9));
            e.hurtMarked = true;
            // Only those right under the foot take damage.
            if (d < 3.5) {
                // Clears the hurt cooldown so repeated steps and hits land without waiting out the
                // vanilla invulnerability window.
                e.invulnerableTime = 0;
                e.hurt(damageSources().mobAttack(this), 8.0F);
            }
        }
    }

    private void fighting() {
        ServerLevel level = server();
        List<ServerPlayer> fs = fighters();
        // Air-time tracking runs before the target is picked, so flyer() sees this tick's state.
        trackFlyers(fs);
        ServerPlayer target = nearest(fs);
        double dist = target == null ? Double.MAX_VALUE : horizontal(target.position());
        // A lunge in the air always runs to its end.
        if (move == Move.LUNGE && lungeAir) {
            // ACT_T is advanced here because this early return skips moving(), which normally
            // advances it.
            int t = actionTicks() + 1;
            entityData.set(ACT_T, t);
            lungeTick(target, t);
            return;
        }
        // Pace follows the nearest fighter's distance even during a move, which sets how fast he
        // turns.
        pace = chasePace(dist);
        // Leash only while no move is running, or at once when nobody is left to fight.
        if (target == null || (move == null && dist > LEASH)) returning = true;
        else if (returning && target != null && dist < RETURN_NEAR) {
            returning = false;
            // A 40-tick pause before the first move after returning.
            nextMove = tickCount + 40;
        }

        if (returning) {
            // Cancels any running move so he does not keep attacking while walking home.
            if (move != null) endMove();
            pace = 0.0;
            if (home != null && horizontal(home) > 4.0) walkToward(home, true);
            // Heals while returning home.
            if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) {
                // Heals 2% of max health each second, 30.72 points at 1536.
                heal(getMaxHealth() * 0.02F);
                level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.4F), 2.5F),
                        getX(), getY() + getBbHeight() * 0.5, getZ(), 30, 3.0, 8.0, 3.0, 0.0);
            }
            return;
        }
        if (target == null) return;
        setTarget(target);

        // A running move steers itself; no new move is picked until it ends.
        if (move != null) {
            moving(target);
            return;
        }
        boolean flyer = flyer(target);
        // He closes in beyond 12 blocks against flyers and beyond 16 otherwise, and only turns
        // toward closer targets.
        walkToward(target.position(), dist > (flyer ? 12.0 : 16.0));
        if (tickCount < nextMove) return;

        List<Move> can = new ArrayList<>();
        Vec3 head = staffHead(0.0F);
        // Line of sight is from the staff head to the target's eyes; only then is the beam
        // offered.
        boolean sees = level.clip(new ClipContext(head, target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                == HitResult.Type.MISS;
        if (flyer) {
            boolean reach = inSwing(target);
            // Against flyers, duplicate entries weight the draw: a reachable swing counts twice,
            // and the lunge counts twice when the swing cannot reach.
            if (reach) { can.add(Move.SWING); can.add(Move.SWING); }
            if (sees && dist < 110.0) can.add(Move.BEAM);
            if (lungeReady(target)) { can.add(Move.LUNGE); if (!reach) can.add(Move.LUNGE); }
            // The spike replaces the other choices when picked.
            if (tickCount >= nextSpike && (can.isEmpty() ? random.nextInt(2) == 0 : random.nextInt(4) == 0)) {
                can.clear();
                can.add(Move.SPIKE);
            }
            // With no move possible he tries again in 15 ticks instead of waiting a full cooldown.
            if (can.isEmpty()) { nextMove = tickCount + 15; return; }
            start(can.get(random.nextInt(can.size())), target);
            return;
        }
        // Against ground targets the pool grows with closeness. At 20 blocks with sight and the
        // lunge ready it holds SLAM, QUAKE, BEAM, RAIN and LUNGE, each drawn with a chance of 1 in
        // 5.
        if (dist < 12.0) can.add(Move.STOMP);
        if (dist < 24.0) can.add(Move.SLAM);
        if (dist < 72.0) can.add(Move.QUAKE);
        if (sees && dist < 110.0) can.add(Move.BEAM);
        can.add(Move.RAIN); // needs no line of sight
        // The lunge is weighted up against far targets.
        if (lungeReady(target)) {
            can.add(Move.LUNGE);
            // Beyond 72 blocks the lunge counts twice, against BEAM and RAIN at most.
            if (dist > 72.0) can.add(Move.LUNGE);
        }
        start(can.get(random.nextInt(can.size())), target);
    }

    private void start(Move m, ServerPlayer target) {
        move = m;
        // ACT_T restarts at 0; moving() adds one before using it, so the first move tick sees 1.
        entityData.set(ACT_T, 0);
        mark = target.position(); // where the target stood when the move began
        moveLen = switch (m) {
            // The slam runs 52 ticks, its hit landing at SLAM_AT, tick 26.
            case SLAM -> SWING_LEN + 18;
            case QUAKE -> 90;
            case BEAM -> 110;
            case RAIN -> 96;
            case STOMP -> 36;
            case SWING -> SWING_LEN;
            case SPIKE -> SPIKE_LEN;
            // The lunge ends itself.
            case LUNGE -> Integer.MAX_VALUE;
        };
        entityData.set(ACTION, switch (m) {
            // SLAM and QUAKE both show the raise and switch to ACT_SLAM on the strike tick.
            case SLAM, QUAKE -> ACT_RAISE;
            case BEAM -> ACT_AIM;
            case RAIN -> ACT_SKY;
            case STOMP -> ACT_STOMP;
            case SWING -> ACT_SWING;
            case SPIKE -> ACT_SPIKE;
            case LUNGE -> ACT_LUNGE;
        });
        // Cleared for every move, so hit-once tracking is per move.
        swingHit.clear();
        if (m == Move.SPIKE) {
            spikeStart(target);
            return;
        }
        if (m == Move.LUNGE) {
            lungeStart(target);
            return;
        }
        if (m == Move.BEAM) {
            // Clears the velocity tracking so leading starts fresh instead of from the last beam's
            // target.
            beamLast = null;
            beamVel = Vec3.ZERO;
            // The warning aim is set at once, so the first synced beam point is already near the
            // target.
            beamWarn(target);
        }
        level().playSound(null, getX(), getY() + 20.0, getZ(),
                m == Move.BEAM ? SoundEvents.BEACON_ACTIVATE : SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE, 5.0F, 0.3F);
    }

    private void endMove() {
        // Read before move is cleared, to pick the shorter cooldown for moves used against flyers.
        boolean flyerMove = move == Move.SWING || move == Move.SPIKE || move == Move.LUNGE;
        // A hovering move ends in a fall.
        if (hovering) {
            hovering = false;
            airborne = true;
            // The drop starts from rest; dropTick builds speed from here.
            dropSpeed = 0.0;
        }
        // lungeEnd has to see lungeAir and lungeStage before the move is cleared.
        if (move == Move.LUNGE) lungeEnd();
        move = null;
        spikeTarget = null;
        entityData.set(ACTION, ACT_NONE);
        entityData.set(ACT_T, 0);
        // Always turns the beam off, whichever move ended.
        entityData.set(BEAM_ON, false);
        // Moves against flyers come around sooner.
        nextMove = tickCount + (flyerMove ? 30 + random.nextInt(30) : 60 + random.nextInt(45));
    }

    private void moving(ServerPlayer target) {
        ServerLevel level = server();
        // One tick per call; every case below times off this t.
        int t = actionTicks() + 1;
        entityData.set(ACT_T, t);
        // The spike and the lunge steer themselves.
        if (move != Move.SPIKE && move != Move.LUNGE) {
            // During the beam he turns at least BEAM_BODY_TURN degrees a tick, so the cone in
            // front of him keeps up with the target.
            walkToward(target.position(), false,
                    move == Move.BEAM ? BEAM_BODY_TURN : 0.0F);
        }
        switch (move) {
            case SLAM -> {
                if (t == SLAM_AT) {
                    entityData.set(ACTION, ACT_SLAM);
                    Vec3 at = strikePoint();
                    at = new Vec3(at.x, CelestialFight.groundY(level, at.x, at.z) + 1, at.z);
                    // The slam sends a wave along his facing and deals 34 damage within 5.5 blocks
                    // of the strike point.
                    ShockwaveEntity.send(this, at, 1, getYRot(), 26.0F, 0x00A040FF, false);
                    smash(at, 5.5, 34.0F);
                }
            }
            case QUAKE -> {
                if (t == SLAM_AT) {
                    entityData.set(ACTION, ACT_SLAM);
                    Vec3 at = strikePoint();
                    at = new Vec3(at.x, CelestialFight.groundY(level, at.x, at.z) + 1, at.z);
                    smash(at, 4.0, 24.0F);
                    // The line runs from the strike point toward where the target stood at the
                    // start. If that spot is the strike point itself, it runs along his facing.
                    Vec3 to = mark.subtract(at).multiply(1.0, 0.0, 1.0);
                    quakeDir = to.lengthSqr() < 1.0E-3 ? forward() : to.normalize();
                    // One pillar per 3.2 blocks plus three, from 4 to 24 pillars. A target 32
                    // blocks out gives 13 pillars, raised every two ticks from tick 28, covering
                    // 41.6 blocks.
                    quakeN = Mth.clamp((int) (to.length() / 3.2) + 3, 4, 24);
                    mark = at;
                }
                // A line of raised ground running out toward the target.
                if (t > SLAM_AT && (t - SLAM_AT) % 2 == 0 && quakeN > 0) {
                    quakeN--;
                    mark = mark.add(quakeDir.scale(3.2));
                    Vec3 at = new Vec3(mark.x, CelestialFight.groundY(level, mark.x, mark.z) + 1, mark.z);
                    // Blocked temple columns are skipped, but the line still advances through
                    // them.
                    if (!blockedColumn((int) Math.floor(at.x), (int) Math.floor(at.z)))
                        raiseGround(at, 22.0F);
                    quake(0.35F);
                    // Each pillar pushes the clearing back, so all are cleared 100 ticks after the
                    // last.
                    pillarsUntil = tickCount + 100;
                }
            }
            case BEAM -> {
                // Tracking runs every tick, including the warning, so the velocity estimate is
                // warm when firing begins.
                trackBeamTarget(target);
                // Warning aim first, the beam fires after BEAM_WARN.
                if (t > BEAM_WARN) beam(target);
                else beamWarn(target);
            }
            case RAIN -> {
                // Ten meteors, on ticks 24, 30 and so on up to 78, each aimed within 6 blocks of a
                // random fighter.
                if (t > 20 && t <= 80 && t % 6 == 0) {
                    List<ServerPlayer> fs = fighters();
                    ServerPlayer p = fs.isEmpty() ? target : fs.get(random.nextInt(fs.size()));
                    Vec3 aim = p.position().add((random.nextDouble() - 0.5) * 12.0, 0.0,
                            (random.nextDouble() - 0.5) * 12.0);
                    aim = new Vec3(aim.x, CelestialFight.groundY(level, aim.x, aim.z) + 1, aim.z);
                    CelestialMeteorEntity.call(level, this, aim, 0,
                            2.2F + random.nextFloat(), 34, 18.0F);
                    Vec3 head = staffHead(0.0F);
                    level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 3.0F),
                            head.x, head.y, head.z, 20, 1.0, 1.0, 1.0, 0.0);
                }
                if (t == 22) level.playSound(null, getX(), getY() + 40.0, getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 6.0F, 0.5F);
            }
            case STOMP -> {
                // The stamp on tick 16 matches the pose's foot-down. The foot is 3.6 scaled blocks
                // to his left and 4 unscaled blocks ahead.
                if (t == 16) {
                    Vec3 foot = position().add(rightward().scale(-3.6 * getScale() / SCALE))
                            .add(forward().scale(4.0));
                    foot = new Vec3(foot.x, CelestialFight.groundY(level, foot.x, foot.z) + 1, foot.z);
                    ShockwaveEntity.send(this, foot, 1, getYRot(), 22.0F, 0x00C8A060, false);
                    smash(foot, 5.0, 30.0F);
                }
            }
            case SWING -> swingTick(t);
            case SPIKE -> {
                if (t < SPIKE_HIT) {
                    // Follows the target until the strike.
                    if (spikeTarget != null && spikeTarget.isAlive()) {
                        Vec3 to = spikeSpot(spikeTarget);
                        setPos(to.x, to.y, to.z);
                    }
                } else if (t == SPIKE_HIT) {
                    spikeHit();
                } else if (airborne && t > SPIKE_LEN - 16) {
                    // Hold the move open until he has landed.
                    entityData.set(ACT_T, SPIKE_LEN - 16);
                }
            }
            case LUNGE -> lungeTick(target, t);
            default -> { }
        }
        // The lunge sets moveLen to Integer.MAX_VALUE, so it only ends through its own endMove
        // calls.
        if (actionTicks() >= moveLen) endMove();
    }

    // ---- Chase ----

    /** Walking pace: the base speed within CHASE_FROM, then rising with distance, scaled by
     *  the speed attribute. */
    private double chasePace(double dist) {
        // Example at base 0.13 (k = 1): at 44 blocks the pace is 0.13 + 20 × 0.03 = 0.73, and at
        // 100 blocks it would be 2.41 but stops at 1.9. Within 24 blocks, or with no target, it is
        // the base speed.
        double base = getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (dist == Double.MAX_VALUE || dist <= CHASE_FROM) return base;
        // k scales the ramp and the cap with the speed attribute, so a faster instance chases
        // proportionally faster.
        double k = base / 0.13;
        return Math.min(Math.max(base, CHASE_MAX * k), base + (dist - CHASE_FROM) * CHASE_GAIN * k);
    }

    // ---- Flyers ----

    /** Whether a player is flying: by any means of flight, or well above the ground. */
    private boolean flyingNow(ServerPlayer p) {
        // Standing, swimming or riding never counts as flight, whatever the altitude.
        if (p.onGround() || p.isInWater() || p.isPassenger()) return false;
        if (Flight.isFlying(p) || p.isFallFlying() || p.getAbilities().flying) return true;
        // Otherwise, being more than 10 blocks above the ground below counts as flight, which
        // covers jumps and falls from high places.
        return p.getY() - (CelestialFight.groundY(server(), p.getX(), p.getZ()) + 1) > 10.0;
    }

    private void trackFlyers(List<ServerPlayer> fs) {
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer p : fs) {
            seen.add(p.getUUID());
            // Air time counts up while flying. When in the air but not flying it drains by two per
            // tick, and touching the ground clears it.
            int n = airTicks.getOrDefault(p.getUUID(), 0);
            if (flyingNow(p)) n++;
            else n = p.onGround() ? 0 : Math.max(0, n - 2);
            // Capped at 10000 so the counter stays bounded during long flights.
            airTicks.put(p.getUUID(), Math.min(n, 10000));
        }
        // Drops entries for players who are no longer fighters.
        airTicks.keySet().retainAll(seen);
    }

    private boolean flyer(ServerPlayer p) {
        // Needs both 40 ticks of built-up air time and flight on this tick.
        return p != null && airTicks.getOrDefault(p.getUUID(), 0) >= FLYER_TICKS && flyingNow(p);
    }

    /** Whether an entity is inside the fan his swing covers. */
    private boolean inSwing(LivingEntity e) {
        float s = getScale() / SCALE;
        double half = e.getBbWidth() * 0.5;
        Vec3 out = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        // Distance to the near edge of the entity's box, so wider entities are reached from
        // farther out.
        double hd = Math.max(0.0, out.length() - half);
        double low = e.getY() - getY(), high = low + e.getBbHeight();
        if (hd > SWING_FAN_REACH * s || high < SWING_LOW * s || low > SWING_HIGH * s) return false;
        // Within 6 scaled blocks he hits even behind himself.
        if (hd < 6.0 * s) return true; // close enough counts whatever the facing
        // Otherwise the direction to the entity must be within the fan's cosine of his facing.
        return out.normalize().dot(forward()) >= SWING_FAN_COS;
    }

    /** The sweep: hits everything in the fan once, knocking it out and to his left. */
    private void swingTick(int t) {
        ServerLevel level = server();
        float s = getScale() / SCALE;
        // The whoosh plays three ticks early, as the first hits begin.
        if (t == SWING_HIT - 3) {
            level.playSound(null, getX(), getY() + 16.0F * s, getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 6.0F, 0.3F);
            level.playSound(null, getX(), getY() + 16.0F * s, getZ(),
                    SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 6.0F, 0.5F);
            level.playSound(null, getX(), getY() + 16.0F * s, getZ(),
                    SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 5.0F, 0.4F);
        }
        if (t < SWING_HIT - 3 || t > SWING_HIT + SWING_WINDOW) return;
        // Sweep particles spread across the fan.
        float yaw = yBodyRot * (float) (Math.PI / 180.0);
        // Half-angle of the fan in radians, about 2.19, from SWING_FAN_COS.
        double halfArc = Math.acos(SWING_FAN_COS);
        for (int i = 0; i < 9; i++) {
            double a = yaw + (random.nextDouble() * 2.0 - 1.0) * halfArc;
            double r = (10.0 + random.nextDouble() * (SWING_FAN_REACH - 12.0)) * s;
            double x = getX() - Math.sin(a) * r, z = getZ() + Math.cos(a) * r;
            double y = getY() + (6.0 + random.nextDouble() * (SWING_HIGH - 10.0)) * s;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.5, 0.5, 0.5, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, x, y, z, 2, 0.6, 0.3, 0.6, 0.05);
        }
        Vec3 f = forward(), left = rightward().scale(-1.0);
        // A cheap box around the whole fan. inSwing does the exact reach, height and angle test on
        // each candidate.
        AABB sweep = new AABB(getX() - SWING_FAN_REACH * s - 2, getY() + SWING_LOW * s - 3,
                getZ() - SWING_FAN_REACH * s - 2, getX() + SWING_FAN_REACH * s + 2,
                getY() + SWING_HIGH * s + 1, getZ() + SWING_FAN_REACH * s + 2);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e != this && e.isAlive() && !swingHit.contains(e.getUUID()))) {
            if (e instanceof ServerPlayer sp && BossFights.exempt(sp)) continue;
            if (!inSwing(e)) continue;
            Vec3 out = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            double d = out.length();
            out = d < 1.0E-3 ? f : out.scale(1.0 / d);
            swingHit.add(e.getUUID());
            e.invulnerableTime = 0;
            e.hurt(damageSources().mobAttack(this), 26.0F);
            if (e instanceof ServerPlayer sp) {
                // Cuts a flying player's boost.
                Flight.setBoost(sp, false);
                sp.playNotifySound(SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2F, 0.5F);
                sp.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0F, 0.7F);
            }
            // Replaces the victim's velocity: 2.6 outward from him, 1.6 to his left and 0.5 up.
            Vec3 knock = out.scale(2.6).add(left.scale(1.6)).add(0.0, 0.5, 0.0);
            e.setDeltaMovement(knock);
            e.hurtMarked = true;
            level.sendParticles(ParticleTypes.EXPLOSION, e.getX(), e.getY() + 1.0, e.getZ(), 2, 0.4, 0.4, 0.4, 0.0);
            level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 1.0, e.getZ(), 20, 0.5, 0.5, 0.5, 0.5);
            quake(0.35F);
        }
    }

    // ---- Spike ----

    /** Where he stands so that his fist is level with the top of the player, not below ground. */
    private Vec3 spikeSpot(ServerPlayer p) {
        float s = getScale() / SCALE;
        // Stands 5.5 scaled blocks behind the target along his facing, so the forward fist offset
        // brings the fist over it.
        Vec3 at = p.position().subtract(forward().scale(SPIKE_FIST_FWD * s));
        double y = p.getY() + p.getBbHeight() - SPIKE_FIST_UP * s;
        double ground = CelestialFight.groundY(server(), at.x, at.z) + 1;
        // Clamped to the ground, so against a target on the ground he stands on it rather than
        // below it.
        return new Vec3(at.x, Math.max(y, ground), at.z);
    }

    /** Teleports next to the target and hovers there until the strike. */
    private void spikeStart(ServerPlayer target) {
        ServerLevel level = server();
        spikeTarget = target;
        // The next spike is possible 360 to 559 ticks later.
        nextSpike = tickCount + 360 + random.nextInt(200);
        Vec3 was = position();
        // Faces the target at once instead of using the rate-limited walk turn.
        float want = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * 57.2957763671875D) - 90.0F;
        setYRot(want);
        yBodyRot = want;
        setYHeadRot(want);
        Vec3 to = spikeSpot(target);
        float s = getScale() / SCALE;
        for (Vec3 at : new Vec3[]{was, to}) {
            level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 4.0F),
                    at.x, at.y + 18.0F * s, at.z, 160, 5.0 * s, 14.0 * s, 5.0 * s, 0.0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y + 18.0F * s, at.z, 120, 5.0 * s, 14.0 * s, 5.0 * s, 0.6);
            level.playSound(null, at.x, at.y + 18.0F * s, at.z, SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 6.0F, 0.3F);
        }
        setPos(to.x, to.y, to.z);
        airborne = false;
        // Hovering keeps settle and dropTick from moving him until the strike.
        hovering = true;
        dropSpeed = 0.0;
        level.sendParticles(ParticleTypes.FLASH, target.getX(), target.getY() + 3.0, target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, to.x, to.y + 20.0F * s, to.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 5.0F, 0.6F);
        target.playNotifySound(SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1.5F, 1.4F);
    }

    /** The fist comes down: hit players are knocked out of flight, grounded and driven down.
     *  Then he falls or lands. */
    private void spikeHit() {
        ServerLevel level = server();
        float s = getScale() / SCALE;
        Vec3 fist = position().add(forward().scale(SPIKE_FIST_FWD * s)).add(0.0, SPIKE_FIST_UP * s, 0.0);
        List<ServerPlayer> hit = new ArrayList<>();
        // The main target is hit within 26 scaled blocks of the fist, which allows for it having
        // moved since the last follow.
        if (spikeTarget != null && spikeTarget.isAlive() && spikeTarget.level() == level
                && spikeTarget.position().distanceTo(fist) < 26.0 * s) {
            hit.add(spikeTarget);
        }
        for (ServerPlayer p : fighters()) {
            if (hit.contains(p)) continue;
            // Any other fighter within 7 scaled blocks of the fist, measured one block above its
            // feet, is caught too.
            if (p.position().add(0.0, 1.0, 0.0).distanceTo(fist) < 7.0 * s) hit.add(p);
        }
        for (ServerPlayer p : hit) {
            Flight.stop(p);
            p.stopFallFlying();
            // Grounded for 200 ticks; groundedTick shortens this once the player lands.
            grounded.put(p.getUUID(), tickCount + 200);
            // Clearing air time means the player is no longer a flyer until 40 more airborne
            // ticks.
            airTicks.remove(p.getUUID());
            p.invulnerableTime = 0;
            p.hurt(damageSources().mobAttack(this), 20.0F);
            // Replaces the player's velocity with a hard downward drive.
            p.setDeltaMovement(0.0, -3.4, 0.0);
            p.hurtMarked = true;
            p.playNotifySound(SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.4F);
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5F, 0.5F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.getX(), p.getY() + 1.5, p.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.25F, 1.0F), 4.0F),
                fist.x, fist.y, fist.z, 80, 2.5, 1.5, 2.5, 0.0);
        level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0F, 0.6F);
        level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6.0F, 0.5F);
        quake(0.9F);
        hovering = false;
        double ground = CelestialFight.groundY(level, getX(), getZ()) + 1;
        // More than one block above the ground means a fall, starting at 0.5 blocks per tick;
        // otherwise he lands at once.
        airborne = getY() > ground + 1.0;
        dropSpeed = 0.5;
        if (!airborne) land();
    }

    /** Falls with increasing speed until reaching the ground, then lands. */
    private void dropTick() {
        double ground = CelestialFight.groundY(server(), getX(), getZ()) + 1;
        // Speed grows by 0.24 a tick up to 3.6; from the spike's 0.5 start it reaches the cap in
        // 13 ticks.
        dropSpeed = Math.min(dropSpeed + 0.24, 3.6);
        double y = getY() - dropSpeed;
        setDeltaMovement(Vec3.ZERO);
        if (y <= ground) {
            // Snaps onto the ground instead of sinking below it, then lands.
            setPos(getX(), ground, getZ());
            airborne = false;
            land();
        } else {
            setPos(getX(), y, getZ());
        }
    }

    /** Landing impact. */
    private void land() {
        ServerLevel level = server();
        float s = getScale() / SCALE;
        Vec3 at = position();
        // A landing wave of 34 scaled blocks, and a smash of 22 damage within 9 scaled blocks just
        // ahead of him.
        ShockwaveEntity.burst(level, at, 0x00A040FF, 34.0F * s, 20, 0.9F);
        smash(at.add(forward().scale(SPIKE_FIST_FWD * s)), 9.0 * s, 22.0F);
        BlockState g = level.getBlockState(BlockPos.containing(at.x, at.y - 1.0, at.z));
        if (g.isAir()) g = Blocks.STONE.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                at.x, at.y + 0.3, at.z, 160, 7.0 * s, 0.5, 7.0 * s, 0.4);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                at.x, at.y + 0.3, at.z, 30, 6.0 * s, 0.4, 6.0 * s, 0.03);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 4.0F, 0.3F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 6.0F, 0.3F);
        // The area rumble is only for the home boss.
        if (!free()) CelestialFight.rumble(level, 0.8F, 0);
        quake(1.0F);
    }

    /** Keeps grounded players out of flight until their time runs out; touching the ground
     *  shortens what is left. */
    private void groundedTick() {
        if (grounded.isEmpty()) return;
        PlayerList list = server().getServer().getPlayerList();
        Iterator<Map.Entry<UUID, Integer>> it = grounded.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            ServerPlayer p = list.getPlayer(e.getKey());
            // Entries are dropped when the player is offline, dead, in another level or past its
            // deadline.
            if (p == null || !p.isAlive() || p.level() != level() || tickCount > e.getValue()) {
                it.remove();
                continue;
            }
            if (Flight.isFlying(p)) Flight.stop(p);
            if (p.isFallFlying()) p.stopFallFlying();
            // Caps the fall distance each tick, which limits the fall damage from being knocked
            // out of the sky.
            p.fallDistance = Math.min(p.fallDistance, 12.0F);
            // Landing cuts the remaining time to 40 ticks, so it ends 2 seconds after first
            // touching the ground.
            if (p.onGround() && e.getValue() > tickCount + 40) e.setValue(tickCount + 40);
        }
    }

    /** Damages and knocks up everything within {@code radius} of {@code at}. */
    private void smash(Vec3 at, double radius, float damage) {
        ServerLevel level = server();
        // A cylinder: within radius horizontally and 4 blocks up or down from the point.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius, 4.0, radius),
                e -> e != this && e.isAlive()
                        && Math.hypot(e.getX() - at.x, e.getZ() - at.z) < radius)) {
            if (e instanceof ServerPlayer sp && BossFights.exempt(sp)) continue;
            e.invulnerableTime = 0;
            e.hurt(damageSources().mobAttack(this), damage);
            // Adds 1.1 upward to the entity's velocity, keeping its horizontal motion.
            e.setDeltaMovement(e.getDeltaMovement().add(0.0, 1.1, 0.0));
            e.hurtMarked = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 3.0F),
                at.x, at.y + 1.0, at.z, 60, radius * 0.5, 1.0, radius * 0.5, 0.0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6.0F, 0.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.0F, 0.5F);
        quake(0.7F);
    }

    // ---- Beam ----

    public static final int BEAM_WARN = 18;
    /**
     * Bounds, in degrees per tick, on how fast the firing beam turns.
     */
    public static final float BEAM_TURN_MIN = 0.6F;
    public static final float BEAM_TURN_MAX = 6.0F;
    public static final double BEAM_LEAD_MAX = 6.0;
    /**
     * Minimum body turn per tick during the beam, passed to walkToward.
     */
    public static final float BEAM_BODY_TURN = 5.0F;
    /** Half-angle in degrees of the cone in front of him the beam is kept in. */
    public static final float BEAM_CONE = 60.0F;

    private static Vec3 centre(ServerPlayer p) {
        // The middle of the player's box, the point the beam aims at and measures against.
        return p.position().add(0.0, p.getBbHeight() * 0.5, 0.0);
    }

    /** Smoothed target velocity, for leading the beam. */
    private Vec3 beamVel = Vec3.ZERO, beamLast;

    private void trackBeamTarget(ServerPlayer target) {
        Vec3 c = centre(target);
        if (beamLast != null) {
            Vec3 d = c.subtract(beamLast);
            // A jump this large is a teleport, not movement.
            beamVel = d.lengthSqr() > 64.0 ? Vec3.ZERO
                    : beamVel.scale(0.5).add(d.scale(0.5));
        }
        beamLast = c;
    }

    /** Warning aim: a point short of the target, on his side of it. */
    private void beamWarn(ServerPlayer target) {
        // Places the warning aim short of the target by 14 blocks or 40% of the distance,
        // whichever is less; at 20 blocks it sits 8 blocks closer to him.
        Vec3 c = centre(target);
        Vec3 back = position().subtract(c).multiply(1.0, 0.0, 1.0);
        double d = back.length();
        Vec3 from = d < 1.0E-3 ? c : c.add(back.scale(Math.min(14.0, d * 0.4) / d));
        // The warning point is also kept inside his front cone.
        entityData.set(BEAM_AT, inFront(from).toVector3f());
    }

    /** Turns the beam toward where the target is heading, then damages players along it. */
    private void beam(ServerPlayer target) {
        ServerLevel level = server();
        Vec3 head = staffHead(0.0F);
        // The beam turns from where it last pointed, not from the target, so the player can outrun
        // it.
        Vec3 aim = new Vec3(entityData.get(BEAM_AT));
        Vec3 cur = aim.subtract(head);
        Vec3 c = centre(target);
        Vec3 to = c.subtract(head);
        // The 4-block floor keeps the crossing-speed and closeness terms from blowing up at
        // point-blank range.
        double dist = Math.max(4.0, to.length());
        if (cur.lengthSqr() < 1.0E-6) cur = to;
        cur = cur.normalize();
        Vec3 radial = to.normalize();
        // Angular speed of the target across the line of fire, in degrees per tick.
        Vec3 across = beamVel.subtract(radial.scale(beamVel.dot(radial)));
        float crossing = (float) (across.length() / dist) * 57.295776F;

        // Turn rate rises with the target's crossing speed and when it is close.
        float close = (float) Mth.clamp(1.0 - dist / 48.0, 0.0, 1.0);
        // Example with no crossing at 24 blocks: close is 0.5, so the rate is 0.6 + 0.8 = 1.4
        // degrees per tick.
        float rate = Mth.clamp(BEAM_TURN_MIN + crossing * 0.9F + close * 1.6F,
                BEAM_TURN_MIN, BEAM_TURN_MAX);
        double gap = Math.acos(Mth.clamp(cur.dot(radial), -1.0, 1.0)) * (180.0 / Math.PI);
        // Leads by the ticks the beam needs to close the gap, 0.5 to 6; a 14-degree gap at 1.4
        // degrees per tick is 10 ticks, clamped to 6.
        double lead = Mth.clamp(gap / rate, 0.5, 6.0);
        Vec3 want = c.add(beamVel.scale(lead)).subtract(head);
        if (want.lengthSqr() < 1.0E-6) want = to;
        Vec3 dir = inFrontDir(turnToward(cur, want.normalize(), rate * (Math.PI / 180.0)));

        // The synced aim stays at the target's distance, while damage uses the real end found by
        // the block clip and BeamCut.
        aim = head.add(dir.scale(dist));
        BlockHitResult hit = level.clip(new ClipContext(head, head.add(dir.scale(200.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getLocation();
        BeamCut.Cut cut = BeamCut.intercept(level, head, end, this);
        if (cut != null) end = cut.point();

        entityData.set(BEAM_AT, aim.toVector3f());
        entityData.set(BEAM_ON, true);
        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z, 2, 0.6, 0.2, 0.6, 0.0);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.25F, 1.0F), 2.5F),
                    end.x, end.y + 0.3, end.z, 8, 0.8, 0.4, 0.8, 0.0);
        }
        if (tickCount % 10 == 0) {
            level.playSound(null, end.x, end.y, end.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (tickCount % 2 != 0) return; // damage every other tick

        for (ServerPlayer p : fighters()) {
            Vec3 pc = centre(p);
            // Hits within 2 blocks of the beam line or 3 of its end, for 4 damage every other
            // tick.
            if (distToSegment(pc, head, end) < 2.0 || pc.distanceTo(end) < 3.0) {
                p.invulnerableTime = 0;
                p.hurt(damageSources().indirectMagic(this, this), 4.0F);
            }
        }
    }

    /** Clamps a point into the cone of ±BEAM_CONE degrees in front of him, keeping its distance. */
    private Vec3 inFront(Vec3 p) {
        double dx = p.x - getX(), dz = p.z - getZ(), dist = Math.hypot(dx, dz);
        if (dist < 1.0E-3) return p;
        // Converts his yaw to the atan2 angle of his facing so both angles are in the same frame.
        float facing = getYRot() + 90.0F;
        float diff = Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 57.2957763671875D) - facing);
        if (Math.abs(diff) <= BEAM_CONE) return p;
        // Pulls the point onto the nearest cone edge at the same horizontal distance and height.
        float a = (facing + Mth.clamp(diff, -BEAM_CONE, BEAM_CONE)) * (float) (Math.PI / 180.0);
        return new Vec3(getX() + Mth.cos(a) * dist, p.y, getZ() + Mth.sin(a) * dist);
    }

    /** {@link #inFront} for a direction: clamps its yaw into the cone and keeps its elevation. */
    private Vec3 inFrontDir(Vec3 dir) {
        double h = Math.hypot(dir.x, dir.z);
        // Almost vertical directions have no clear yaw and are returned as they are.
        if (h < 0.05) return dir;
        float facing = getYRot() + 90.0F;
        float diff = Mth.wrapDegrees((float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875D) - facing);
        if (Math.abs(diff) <= BEAM_CONE) return dir;
        float a = (facing + Mth.clamp(diff, -BEAM_CONE, BEAM_CONE)) * (float) (Math.PI / 180.0);
        return new Vec3(Mth.cos(a) * h, dir.y, Mth.sin(a) * h);
    }

    /** Rotates unit vector {@code from} toward {@code to} by at most {@code max} radians. */
    private static Vec3 turnToward(Vec3 from, Vec3 to, double max) {
        double cos = Mth.clamp(from.dot(to), -1.0, 1.0);
        double ang = Math.acos(cos);
        // Within one step it returns the goal exactly, so the beam settles without overshoot.
        if (ang <= max || ang < 1.0E-5) return to;
        double sin = Math.sin(ang);
        if (sin < 1.0E-4) { // opposite directions: turn about any perpendicular axis
            Vec3 axis = Math.abs(from.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = axis.cross(from).normalize();
            return from.scale(Math.cos(max)).add(side.scale(Math.sin(max))).normalize();
        }
        // Spherical interpolation: rotates by exactly max radians along the great circle from from
        // to to.
        return from.scale(Math.sin(ang - max) / sin).add(to.scale(Math.sin(max) / sin)).normalize();
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double l2 = ab.lengthSqr();
        // Projects onto the segment and clamps to its ends; a segment of near zero length falls
        // back to point a.
        double k = l2 < 1.0E-6 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / l2, 0.0, 1.0);
        return p.distanceTo(a.add(ab.scale(k)));
    }

    // ---------------------------------------------------------------- lunge

    public static final int LUNGE_CHARGE = 60;
    /**
     * Ticks he hangs at the end of the dash before falling.
     */
    public static final int LUNGE_HANG = 6;
    /**
     * Recovery after touchdown: the lunge ends at action tick LUNGE_HOLD + LUNGE_RISE = 82.
     */
    public static final int LUNGE_RISE = 18;
    /**
     * ACT_T is pinned here in the air and reset to it on landing, the tick at which the pose's
     * recovery starts.
     */
    public static final int LUNGE_HOLD = 64;
    /**
     * Ticks the trail lingers after the dash and hang, added in lungeTrailTick.
     */
    public static final int LUNGE_FADE = 50;
    public static final int LUNGE_TELL = 14;
    /**
     * The dash moves 24 blocks a tick, plans at most 500, and overshoots the target by 30 scaled
     * blocks; targets closer than 20 are not lunged at.
     */
    public static final double LUNGE_SPEED = 24.0, LUNGE_RANGE = 500.0, LUNGE_PAST = 30.0, LUNGE_MIN = 20.0;
    public static final float LUNGE_DAMAGE = 46.0F;
    /**
     * Radius in scaled blocks around his leaning centreline within which the dash hits.
     */
    public static final double LUNGE_REACH = 7.5;
    /**
     * Columns torn per dash at most, which caps block edits however long the path.
     */
    private static final int LUNGE_RIP_MAX = 6000;

    public int lungeTicks() { return entityData.get(LUNGE_T); }

    public Vec3 lungeFrom() { return new Vec3(entityData.get(LUNGE_FROM)); }

    public Vec3 lungeTo() { return new Vec3(entityData.get(LUNGE_TO)); }

    public float lungePitch() { return entityData.get(LUNGE_PITCH); }

    public boolean lungeCharging() {
        // True through the 60-tick charge, before the launch.
        return action() == ACT_LUNGE && actionTicks() < LUNGE_CHARGE;
    }

    /** Ticks the dash takes to cover its path. */
    public int lungeArrive() {
        // Ticks to cover the synced path at 24 blocks per tick; a 120-block dash takes 5, and it
        // is never less than 1.
        return Math.max(1, Mth.ceil(lungeFrom().distanceTo(lungeTo()) / LUNGE_SPEED));
    }

    public float lean(float partial) {
        return Mth.lerp(partial, lungeLeanO, lungeLean);
    }

    /** Height the lean pivots about: mid-body during the dash, the feet otherwise. */
    public double leanPivot() {
        // During the dash he leans about his middle so the body pivots on the path; otherwise
        // about the feet.
        return action() == ACT_LUNGE && actionTicks() >= LUNGE_CHARGE ? getBbHeight() * 0.5 : 0.0;
    }

    /**
     * Client-side smoothing, called from tick(). It eases 30% a tick while charging, snaps to the
     * dash lean, eases back at 18% afterward, and returns to zero outside the lunge.
     */
    private float lungeLeanNext() {
        float want = 0.0F;
        float ease = 0.3F;
        if (action() == ACT_LUNGE && stage() == STAGE_FIGHT) {
            int at = actionTicks();
            float climb = lungePitch() * (float) (Math.PI / 180.0);
            if (at < LUNGE_CHARGE) {
                want = leanFor(climb, true) * Mth.clamp(at / 14.0F, 0.0F, 1.0F);
            } else if (lungeTicks() >= 0 && lungeTicks() <= lungeArrive()) {
                want = leanFor(climb, false);
                ease = 1.0F;
            } else {
                ease = 0.18F;
            }
        }
        return lungeLean + (want - lungeLean) * ease;
    }

    private boolean lungeReady(ServerPlayer target) {
        // No lunge while on cooldown, returning home, or without a target.
        if (target == null || tickCount < nextLunge || returning) return false;
        double d = target.position().distanceTo(position());
        // Full 3D distance from 20 to 490 blocks, which keeps a 10-block margin inside
        // LUNGE_RANGE.
        return d >= LUNGE_MIN && d <= LUNGE_RANGE - 10.0;
    }

    private Vec3 middle(Vec3 feet) {
        return feet.add(0.0, getBbHeight() * 0.5, 0.0);
    }

    /** Begins the charge toward the target. */
    private void lungeStart(ServerPlayer target) {
        ServerLevel level = server();
        lungeTarget = target;
        // The next lunge is possible 560 to 879 ticks later.
        nextLunge = tickCount + 560 + random.nextInt(320);
        lungeAir = false;
        lungeStage = 0;
        lungeRipped.clear();
        // A 180-degree cap turns him fully onto the target at once; later aims during the charge
        // turn up to 24 degrees a tick.
        lungeAim(target, 180.0F);
        float s = getScale() / SCALE;
        level.playSound(null, getX(), getY() + 12.0F * s, getZ(), SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE, 6.0F, 0.3F);
        level.playSound(null, getX(), getY() + 12.0F * s, getZ(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE, 6.0F, 0.5F);
        level.playSound(null, getX(), getY() + 12.0F * s, getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                SoundSource.HOSTILE, 6.0F, 0.4F);
    }

    /** Turns toward the target by at most {@code maxTurn} degrees and syncs the aim. */
    private void lungeAim(ServerPlayer target, float maxTurn) {
        // The pitch is measured from his middle to the target's centre.
        Vec3 c = centre(target), head = middle(position());
        float want = (float) (Mth.atan2(c.z - getZ(), c.x - getX()) * 57.2957763671875D) - 90.0F;
        double h = Math.hypot(c.x - getX(), c.z - getZ());
        // Skips turning when the target is almost straight above or below, where yaw would jump.
        if (h > 0.5) {
            float yaw = getYRot() + Mth.clamp(Mth.wrapDegrees(want - getYRot()), -maxTurn, maxTurn);
            setYRot(yaw);
            yBodyRot = yaw;
            setYHeadRot(yaw);
        }
        entityData.set(LUNGE_PITCH, (float) (Mth.atan2(c.y - head.y, Math.max(h, 0.001)) * 57.2957763671875D));
        // LUNGE_TO holds the target during the charge; lungeLaunch replaces it with the real path
        // end.
        entityData.set(LUNGE_TO, c.toVector3f());
    }

    private void lungeTick(ServerPlayer nearest, int t) {
        ServerLevel level = server();
        // Retargets to the nearest fighter when the chosen target is gone, and the charge ends if
        // there is none.
        if (lungeTarget == null || !lungeTarget.isAlive() || lungeTarget.level() != level
                || lungeTarget.hasDisconnected()) lungeTarget = nearest;
        float s = getScale() / SCALE;
        if (t < LUNGE_CHARGE) {
            if (lungeTarget == null) { endMove(); return; }
            lungeAim(lungeTarget, 24.0F);
            lungeCharge(level, t, s);
            return;
        }
        // Launch happens on exactly tick 60; a failed launch ends the move at once.
        if (t == LUNGE_CHARGE && !lungeAir && lungeStage == 0) {
            if (lungeTarget == null || !lungeLaunch(level)) endMove();
            return;
        }
        if (lungeAir) {
            // Pins ACT_T while in the air, so the pose holds the dash and the end check cannot
            // fire.
            entityData.set(ACT_T, LUNGE_HOLD);
            lungeAirTick(level, s);
            return;
        }
        if (t >= LUNGE_HOLD + LUNGE_RISE) endMove();
    }

    /** Charge effects, building up over the charge, with a flash shortly before the dash. */
    private void lungeCharge(ServerLevel level, int t, float s) {
        // k grows from 0 to about 0.98 over the charge, scaling particle counts, sound pitch and
        // shake.
        float k = t / (float) LUNGE_CHARGE;
        // The charge gathers at a point 9.5 scaled blocks right, 15 up and 3 ahead of his feet.
        Vec3 hip = position().add(rightward().scale(9.5 * s))
                .add(0.0, 15.0 * s, 0.0).add(forward().scale(3.0 * s));
        int n = 2 + (int) (k * 6.0F);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double e = (random.nextDouble() - 0.4) * 1.2;
            double r = (8.0 + random.nextDouble() * 12.0) * s;
            Vec3 from = hip.add(Math.cos(a) * Math.cos(e) * r, Math.sin(e) * r, Math.sin(a) * Math.cos(e) * r);
            Vec3 v = hip.subtract(from).scale(0.10);
            level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 0, v.x, v.y, v.z, 1.0);
        }
        if (t % 2 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.3F, 1.0F), 3.0F),
                    hip.x, hip.y, hip.z, 4 + (int) (k * 10.0F), 1.5 * s, 1.5 * s, 1.5 * s, 0.0);
        }
        if (t % 4 == 0) {
            // Ground crumbling under both feet.
            for (int side = -1; side <= 1; side += 2) {
                // The feet sit 4 scaled blocks to each side and are offset 3 blocks forward or
                // back, so the dust covers a staggered stance.
                Vec3 foot = position().add(rightward().scale(side * 4.0 * s)).add(forward().scale(side * 3.0 * s));
                int gy = CelestialFight.groundY(level, foot.x, foot.z);
                BlockState g = level.getBlockState(BlockPos.containing(foot.x, gy, foot.z));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        g.isAir() ? Blocks.STONE.defaultBlockState() : g), foot.x, gy + 1.2, foot.z, 10, 2.0 * s, 0.2, 2.0 * s, 0.2);
            }
        }
        if (t % 10 == 0) {
            level.playSound(null, hip.x, hip.y, hip.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 6.0F, 0.5F + k);
        }
        if (t % 12 == 0) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GRINDSTONE_USE,
                    SoundSource.HOSTILE, 4.0F, 0.3F + 0.3F * k);
        }
        quake(0.1F + 0.25F * k);
        // The warning flash comes on tick 46, 14 ticks before the dash.
        if (t == LUNGE_CHARGE - 14) {
            level.sendParticles(ParticleTypes.FLASH, hip.x, hip.y, hip.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.playSound(null, hip.x, hip.y, hip.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 8.0F, 1.2F);
            for (ServerPlayer p : fighters()) {
                p.playNotifySound(SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1.6F, 0.7F);
            }
        }
    }

    /** Whether a point on the lunge path is within height bounds, inside the border, in a
     *  ticking chunk and not in a blocked column. */
    private boolean lungeSafe(ServerLevel level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        // Allows a margin of 8 blocks below the world floor and 64 above the build limit.
        if (at.y < level.getMinBuildHeight() - 8
                || at.y > level.getMaxBuildHeight() + 64) return false;
        if (!level.getWorldBorder().isWithinBounds(p)
                || !level.isPositionEntityTicking(p)) return false;
        return !blockedColumn(p.getX(), p.getZ());
    }

    /** Launches the dash at the target, past it by LUNGE_PAST, checking the path in 4-block
     *  steps; refuses if less than 8 blocks of it are safe. */
    private boolean lungeLaunch(ServerLevel level) {
        float s = getScale() / SCALE;
        Vec3 hip = position();
        Vec3 c = centre(lungeTarget);
        // Aims his feet so that his middle passes through the target's centre. The point is lifted
        // to the ground if that would bury him.
        Vec3 targetPos = new Vec3(c.x, c.y - getBbHeight() * 0.5, c.z);
        double g = CelestialFight.groundY(level, targetPos.x, targetPos.z) + 1;
        if (targetPos.y < g) targetPos = new Vec3(targetPos.x, g, targetPos.z);
        Vec3 d = targetPos.subtract(hip);
        double reach = d.length();
        if (reach < 4.0) return false;
        Vec3 dir = d.scale(1.0 / reach);
        // Path length: target distance plus the overshoot, capped at 500. With a target 100 blocks
        // away at full scale, that is 130.
        double total = Math.min(LUNGE_RANGE, reach + LUNGE_PAST * s);
        double ok = 0.0;
        // Samples every 4 blocks and always includes the exact end: 4, 8 and so on to 128, then
        // 130. The first unsafe sample cuts the path.
        for (double k = Math.min(4.0, total); k <= total; k = Math.min(total, k + 4.0)) {
            Vec3 q = hip.add(dir.scale(k));
            if (!lungeSafe(level, q)) break;
            // Past the target the path may not run into the ground.
            if (k > reach && q.y < CelestialFight.groundY(level, q.x, q.z) - 1) break;
            ok = k;
            if (k >= total) break;
        }
        // A safe path under 8 blocks cancels the lunge.
        if (ok < 8.0) return false;
        Vec3 end = hip.add(dir.scale(ok));
        lungeDir = dir;
        lungeLen = ok;
        lungeDist = 0.0;
        lungeStage = 0;
        lungeAir = true;
        // The climb height starts at his current y, and the dash raises it.
        lungeTopY = getY();
        swingHit.clear();
        double h = Math.hypot(dir.x, dir.z);
        if (h > 0.05) {
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875D) - 90.0F;
            setYRot(yaw);
            yBodyRot = yaw;
            setYHeadRot(yaw);
        }
        // The launch pitch is the path's own pitch, which may differ from the charge pitch after
        // the target was lifted to the ground.
        entityData.set(LUNGE_PITCH, (float) (Mth.atan2(dir.y, h) * 57.2957763671875D));
        entityData.set(LUNGE_FROM, hip.toVector3f());
        entityData.set(LUNGE_TO, end.toVector3f());
        // Starts the trail clock; lungeTrailTick advances it from here.
        entityData.set(LUNGE_T, 0);
        Vec3 m = middle(hip);
        level.sendParticles(ParticleTypes.FLASH, m.x, m.y, m.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hip.x, hip.y + 1.0, hip.z,
                2, 3.0 * s, 0.5, 3.0 * s, 0.0);
        ShockwaveEntity.burst(level, hip, 0x00A040FF, 30.0F * s, 16, 0.8F);
        level.playSound(null, m.x, m.y, m.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 8.0F, 0.5F);
        level.playSound(null, m.x, m.y, m.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 6.0F, 0.6F);
        level.playSound(null, m.x, m.y, m.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 8.0F, 0.4F);
        for (ServerPlayer p : fighters()) {
            p.playNotifySound(SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 1.6F, 0.5F);
        }
        quake(0.9F);
        return true;
    }

    /** The dash in the air: moves along the path, hangs briefly at the end, then falls to the
     *  ground or climbs up to it. */
    private void lungeAirTick(ServerLevel level, float s) {
        setDeltaMovement(Vec3.ZERO);
        if (lungeStage == 0) {
            Vec3 from = position();
            // Moves 24 blocks a tick, and the last step covers only what is left.
            double step = Math.min(LUNGE_SPEED, lungeLen - lungeDist);
            lungeDist += step;
            // Positions come from the synced start plus the distance covered, so server and trail
            // agree.
            Vec3 to = lungeFrom().add(lungeDir.scale(lungeDist));
            setPos(to.x, to.y, to.z);
            lungeTopY = Math.max(lungeTopY, to.y);
            // Hits, trench and wake cover the full segment crossed this tick, so a fast dash skips
            // nothing.
            lungeHits(level, from, to, s);
            lungeRip(level, from, to, s);
            lungeWake(level, from, to, s);
            if (lungeDist >= lungeLen - 0.001) {
                lungeStage = 1;
                lungeHung = 0;
                Vec3 m = middle(to);
                level.sendParticles(ParticleTypes.FLASH, m.x, m.y, m.z, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, m.x, m.y, m.z,
                        12, 8.0 * s, 8.0 * s, 8.0 * s, 0.0);
                level.playSound(null, m.x, m.y, m.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 8.0F, 0.3F);
                level.playSound(null, m.x, m.y, m.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6.0F, 0.5F);
                quake(0.7F);
            }
            return;
        }
        if (lungeStage == 1) {
            // Holds him at the end point for six ticks, then starts the fall from rest.
            if (++lungeHung >= LUNGE_HANG) { lungeStage = 2; lungeFall = 0.0; }
            return;
        }
        double ground = CelestialFight.groundY(level, getX(), getZ()) + 1;
        if (getY() < ground - 0.5) {
            // Ended below the ground: climb up onto it.
            setPos(getX(), Math.min(ground, getY() + 3.0), getZ());
            if (getY() >= ground) lungeDown(level, false);
            return;
        }
        // The fall speeds up by 0.6 a tick, up to 12.
        lungeFall = Math.min(lungeFall + 0.6, 12.0);
        double y = getY() - lungeFall;
        if (y <= ground) {
            setPos(getX(), ground, getZ());
            // A landing more than 8 blocks below the highest point is hard and uses the full
            // landing.
            lungeDown(level, lungeTopY - ground > 8.0);
        } else {
            setPos(getX(), y, getZ());
        }
    }

    /** Touchdown after the dash: a full landing after a high fall, a light one otherwise. */
    private void lungeDown(ServerLevel level, boolean hard) {
        lungeAir = false;
        lungeStage = 3;
        // Resets ACT_T so recovery runs 18 ticks from here before lungeTick ends the move.
        entityData.set(ACT_T, LUNGE_HOLD);
        if (hard) {
            land();
            return;
        }
        Vec3 at = position();
        BlockState g = level.getBlockState(BlockPos.containing(at.x, at.y - 1.0, at.z));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                g.isAir() ? Blocks.STONE.defaultBlockState() : g), at.x, at.y + 0.3, at.z, 80, 6.0, 0.4, 6.0, 0.3);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 5.0F, 0.3F);
        quake(0.5F);
    }

    /** Cleans up a lunge ended early: a body left in the air falls. */
    private void lungeEnd() {
        if (lungeAir) {
            lungeAir = false;
            // More than two blocks above the ground, he falls through dropTick from rest.
            airborne = getY() > CelestialFight.groundY(server(), getX(), getZ()) + 2.0;
            dropSpeed = 0.0;
            // The trail ends where he stopped.
            if (lungeStage == 0 && lungeTicks() >= 0) entityData.set(LUNGE_TO, position().toVector3f());
        }
        lungeStage = 0;
        lungeTarget = null;
    }

    /** Advances the trail clock; -1 means no trail. */
    private void lungeTrailTick() {
        int t = lungeTicks();
        if (t < 0) return;
        // Clears the trail once it passes arrive + fade + hang; for a 5-tick dash that is after
        // tick 61.
        if (t > lungeArrive() + LUNGE_FADE + LUNGE_HANG) entityData.set(LUNGE_T, -1);
        else entityData.set(LUNGE_T, t + 1);
    }

    /** Writes the two ends of his leaning body's centreline into {@code out}. */
    private void lungeBody(Vec3 feet, Vec3[] out) {
        float lean = leanFor(lungePitch() * (float) (Math.PI / 180.0), false);
        // Tilts the body axis forward from vertical by the dash lean.
        Vec3 up = new Vec3(0.0, 1.0, 0.0).scale(Math.cos(lean)).subtract(forward().scale(Math.sin(lean)));
        // Half the axis length, trimmed by 2 scaled blocks at each end.
        double half = getBbHeight() * 0.5 - 2.0 * getScale() / SCALE;
        Vec3 m = middle(feet);
        out[0] = m.subtract(up.scale(half));
        out[1] = m.add(up.scale(half));
    }

    /** Hits everything his body passes close to this tick, sampling the path every 3 blocks
     *  or less; each entity is hit once per dash. */
    private void lungeHits(ServerLevel level, Vec3 from, Vec3 to, float s) {
        double reach = LUNGE_REACH * s;
        // The box covers the path from his feet to his head height, with the reach and half his
        // height added on every side.
        AABB box = new AABB(from, to).expandTowards(0.0, getBbHeight(), 0.0)
                .inflate(reach + getBbHeight() * 0.5);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && e.isAlive() && !swingHit.contains(e.getUUID())
                        && !(e instanceof CelestialEntity));
        if (near.isEmpty()) return;
        // Samples at least every 3 blocks; a 24-block step gives 8 intervals, 9 body positions.
        int steps = Math.max(1, Mth.ceil(from.distanceTo(to) / 3.0));
        Vec3[] body = new Vec3[2];
        for (LivingEntity e : near) {
            if (e instanceof ServerPlayer sp && BossFights.exempt(sp)) continue;
            Vec3 ec = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
            // The allowed gap grows with the victim's half width and a quarter of its height, so
            // larger entities are hit from farther out.
            double give = reach + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25;
            boolean hit = false;
            for (int i = 0; i <= steps && !hit; i++) {
                lungeBody(from.lerp(to, i / (double) steps), body);
                hit = distToSegment(ec, body[0], body[1]) < give;
            }
            if (!hit) continue;
            swingHit.add(e.getUUID());
            e.invulnerableTime = 0;
            e.hurt(damageSources().mobAttack(this), LUNGE_DAMAGE);
            if (e instanceof ServerPlayer sp) {
                Flight.setBoost(sp, false);
                sp.playNotifySound(SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.4F);
                sp.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5F, 0.5F);
                sp.playNotifySound(SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.5F, 0.5F);
            }
            // Thrown along the dash.
            e.setDeltaMovement(lungeDir.scale(2.8).add(0.0, 0.9, 0.0));
            // Velocity is replaced, not added, so the throw is the same whatever the victim was
            // doing.
            e.hurtMarked = true;
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, ec.x, ec.y, ec.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, ec.x, ec.y, ec.z, 6, 1.5, 1.5, 1.5, 0.0);
            level.sendParticles(ParticleTypes.CRIT, ec.x, ec.y, ec.z, 30, 0.8, 0.8, 0.8, 0.6);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.8F, 0.35F, 1.0F), 3.0F),
                    ec.x, ec.y, ec.z, 40, 1.2, 1.2, 1.2, 0.0);
            quake(0.8F);
        }
    }

    /** Particles and sound along the dash. */
    private void lungeWake(ServerLevel level, Vec3 from, Vec3 to, float s) {
        // One cluster per 6 blocks crossed, each placed at a random point along its stretch.
        int n = Math.max(1, Mth.ceil(from.distanceTo(to) / 6.0));
        for (int i = 0; i < n; i++) {
            Vec3 m = middle(from.lerp(to, (i + random.nextDouble()) / n));
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, m.x, m.y, m.z, 1, 4.0 * s, 6.0 * s, 4.0 * s, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, m.x, m.y, m.z, 3, 3.0 * s, 6.0 * s, 3.0 * s, 0.08);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.3F, 1.0F), 4.0F),
                    m.x, m.y, m.z, 4, 3.0 * s, 6.0 * s, 3.0 * s, 0.0);
        }
        if (random.nextInt(2) == 0) {
            level.playSound(null, to.x, to.y + 12.0F * s, to.z, SoundEvents.PHANTOM_SWOOP,
                    SoundSource.HOSTILE, 6.0F, 0.3F);
        }
    }

    /** Tears a trench along the dash where griefing is allowed, deepest in the middle, up to
     *  LUNGE_RIP_MAX columns per dash. The home boss edits blocks directly; a free instance
     *  hands the columns to the shredder. */
    private void lungeRip(ServerLevel level, Vec3 from, Vec3 to, float s) {
        double h = Math.hypot(lungeDir.x, lungeDir.z);
        // A near-vertical dash tears nothing, since there is no ground track to cut across.
        if (h < 0.2) return;
        // Unit vector across the dash on the ground plane; the trench spreads along it.
        double px = -lungeDir.z / h, pz = lungeDir.x / h;
        // Block edits need griefing allowed, and SoulForm instances never edit.
        boolean blocks = BossGriefing.allowed(level)
                && !(this instanceof SoulForm);
        // The home boss edits blocks through CelestialFight only when RonanFight.isMorag holds for
        // the level; a free instance queues the columns for Shred instead.
        boolean logged = blocks && !free() && RonanFight.isMorag(level);
        boolean shred = blocks && free();
        // Half width of at least 3 columns; at full scale it is 6, 13 columns across.
        int half = Math.max(3, Mth.floor(6.0 * s));
        List<Integer> cols = new ArrayList<>(); // x, z, top, bottom per column
        double len = from.distanceTo(to);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Samples every 2 blocks along this tick's segment.
        for (double k = 0.0; k <= len; k += 2.0) {
            Vec3 q = len < 1.0E-3 ? to : from.lerp(to, k / len);
            int ground = CelestialFight.groundY(level, q.x, q.z);
            // Only where he passes close to the ground.
            if (q.y > ground + 4.0 || q.y < ground - 24.0) continue;
            // Dust shows at about a third of samples, and only where the ground there is not air.
            if (random.nextInt(3) == 0) {
                BlockState g = level.getBlockState(p.set(Mth.floor(q.x), ground, Mth.floor(q.z)));
                if (!g.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                            q.x, ground + 1.2, q.z, 18, 2.5 * s, 0.6, 2.5 * s, 0.35);
                    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            q.x, ground + 1.0, q.z, 2, 2.0 * s, 0.3, 2.0 * s, 0.03);
                }
            }
            // The cap is checked before and during the sweep, so a dash stops tearing as soon as
            // it reaches 6000 columns.
            if (!blocks || lungeRipped.size() >= LUNGE_RIP_MAX) continue;
            for (int o = -half; o <= half; o++) {
                int x = Mth.floor(q.x + px * o), z = Mth.floor(q.z + pz * o);
                // y is fixed at 0, so the key names a column and each column is torn once per
                // dash.
                long key = BlockPos.asLong(x, 0, z);
                if (lungeRipped.contains(key) || blockedColumn(x, z)) continue;
                if (lungeRipped.size() >= LUNGE_RIP_MAX) break;
                lungeRipped.add(key);
                int top = CelestialFight.groundY(level, x, z);
                // With half 6: columns within 2 of the centre lose 4 to 5 blocks, those within 4
                // lose 2 to 3, and outer ones 1 to 2.
                int depth = (Math.abs(o) <= half / 3 ? 4 : Math.abs(o) <= half * 2 / 3 ? 2 : 1)
                        + random.nextInt(2);
                if (logged) {
                    // Clears the two blocks above the surface first, then digs the trench down
                    // from it.
                    for (int dy = 1; dy <= 2; dy++)
                        if (!level.getBlockState(p.set(x, top + dy, z)).isAir())
                            CelestialFight.set(level, p, Blocks.AIR.defaultBlockState());
                    for (int dy = 0; dy < depth; dy++)
                        CelestialFight.set(level, p.set(x, top - dy, z), Blocks.AIR.defaultBlockState());
                    // Scorched floor under some columns.
                    if (!level.getBlockState(p.set(x, top - depth, z)).isAir() && random.nextInt(3) == 0)
                        CelestialFight.set(level, p, random.nextInt(4) == 0
                                ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState());
                } else if (shred) {
                    // Four ints per column: x, z, and the top and bottom y of the span to remove.
                    cols.add(x); cols.add(z); cols.add(top + 2); cols.add(top - depth + 1);
                }
            }
        }
        if (shred && !cols.isEmpty()) {
            int[] c = new int[cols.size()];
            for (int i = 0; i < c.length; i++) c[i] = cols.get(i);
            // The column array is handed to Shred in one call per tick.
            Shred.columns(level, c, new int[c.length / 4], true);
        }
    }

    // ---------------------------------------------------------------- stun

    private void stunTick() {
        // A stun cancels any running move, so its pose and beam stop at once.
        if (move != null) endMove();
        if (tickCount % 4 == 0) {
            server().sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight() * 0.6, getZ(),
                    12, 3.0, 4.0, 3.0, 0.4);
        }
    }

    // ------------------------------------------------------------- ultimate

    private void startUlt(int kind) {
        ServerLevel level = server();
        // Only the queue flag of this kind is cleared; the other stays queued.
        if (kind == ULT_METEOR) pendingMeteor = false;
        else pendingFinal = false;
        if (move != null) endMove();
        returning = false;
        // Resets the break meter so each charge starts from zero.
        meter = 0.0F;
        entityData.set(STAGE, STAGE_ULT);
        entityData.set(ULT_KIND, kind);
        entityData.set(ULT_T, 0);
        entityData.set(BEAM_ON, false);
        // The bar starts full: during the charge it shows how much of the break meter remains.
        bossBar.setProgress(1.0F);
        level.playSound(null, getX(), getY() + 30.0, getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 8.0F, 0.4F);
        for (ServerPlayer p : hearers(level)) {
            p.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.2F, 0.6F);
            p.displayClientMessage(Component.translatable(kind == ULT_METEOR
                    ? "message.melmelix.celestial.meteor" : "message.melmelix.celestial.final")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /** Damage needed to break a charging ultimate. */
    private float ultStop() {
        // 230.4 at 1536 max health; scales with max health.
        return getMaxHealth() * ULT_STOP_SHARE;
    }

    private void ultTick() {
        ServerLevel level = server();
        // ULT_T advances here each tick, from 0 on entry.
        int u = ultTicks() + 1;
        entityData.set(ULT_T, u);
        int kind = ultKind();

        // While charging, the bar shows how much is left to break it.
        if (u <= ULT_CHARGE) bossBar.setProgress(Mth.clamp(1.0F - meter / ultStop(), 0.0F, 1.0F));
        else bossBar.setProgress(getHealth() / getMaxHealth());

        List<ServerPlayer> fs = fighters();

        float k = Mth.clamp(u / (float) ULT_CHARGE, 0.0F, 1.0F);
        if (u < ULT_CHARGE) {
            // A heartbeat that quickens as the charge fills.
            int beat = k > 0.85F ? 8 : k > 0.6F ? 16 : 30;
            if (u % beat == 0) for (ServerPlayer p : hearers(level)) {
                p.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0F, 0.6F + k * 0.6F);
            }
            // Fighters are warned 60 ticks before the charge completes, at tick 380.
            if (u == ULT_CHARGE - 60) {
                for (ServerPlayer p : fs) p.displayClientMessage(
                        Component.translatable("message.melmelix.celestial.soon")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }

        if (kind == ULT_METEOR) {
            // The staff is planted in front of him.
            if (u == U_PLANT) {
                // The plant point is 9 blocks ahead, unscaled, at ground level.
                Vec3 at = position().add(forward().scale(9.0));
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x,
                        CelestialFight.groundY(level, at.x, at.z) + 1, at.z, 1, 0.0, 0.0, 0.0, 0.0);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 4.0F, 0.3F);
                quake(0.6F);
            }
            // The sky column runs from U_RAISE until the charge completes.
            if (u >= U_RAISE && u < ULT_CHARGE) {
                quake(0.15F + 0.25F * k);
                Vec3 head = staffHead(0.0F);
                // A column of dust rising from the staff into the sky.
                if (u % 3 == 0) {
                    for (int i = 0; i < 4; i++) {
                        double y = head.y + random.nextDouble() * 120.0;
                        level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 4.0F),
                                head.x, y, head.z, 2, 0.8, 1.0, 0.8, 0.0);
                    }
                }
                if (u % 20 == 0) {
                    level.playSound(null, head.x, head.y, head.z, SoundEvents.BEACON_AMBIENT,
                            SoundSource.HOSTILE, 8.0F, 0.5F + k);
                }
            }
            // Marks the meteor ultimate done at the moment it fires, so setHealth moves on to the
            // next threshold.
            if (u == ULT_CHARGE) {
                for (ServerPlayer p : hearers(level)) {
                    p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.0F, 0.4F);
                    p.displayClientMessage(Component.translatable("message.melmelix.celestial.meteor_fire")
                            .withStyle(ChatFormatting.RED), true);
                }
                meteorDone = true;
            }
            // Five strikes, one every 50 ticks, cycling through the fighters; the third and
            // fifth are the big ones.
            if (u >= ULT_CHARGE && (u - ULT_CHARGE) % 50 == 0 && (u - ULT_CHARGE) / 50 < 5) {
                // Strikes are called on ticks 440, 490, 540, 590 and 640, with i from 0 to 4. i
                // modulo the fighter count rotates the aim through the fighters.
                int i = (u - ULT_CHARGE) / 50;
                List<ServerPlayer> all = fs.isEmpty() ? List.of() : fs;
                // With no fighters, strikes land 30 blocks ahead of him.
                Vec3 aim = all.isEmpty() ? position().add(forward().scale(30.0))
                        : all.get(i % all.size()).position();
                // Scatters the aim by up to 4 blocks on each axis, then drops it to the ground.
                aim = aim.add((random.nextDouble() - 0.5) * 8.0, 0.0, (random.nextDouble() - 0.5) * 8.0);
                aim = new Vec3(aim.x, CelestialFight.groundY(level, aim.x, aim.z) + 1, aim.z);
                boolean moon = i == 2 || i == 4;
                CelestialMeteorEntity.call(level, this, aim, moon ? 2 : 1,
                        moon ? 22.0F : 13.0F + random.nextFloat() * 4.0F, 100, 0.0F);
            }
            // Ends unbroken, with no stun, once the strikes have had time to land.
            if (u >= STRIKES_END) endUlt(false);
            return;
        }

        // The staff slams down and drags flyers to the ground.
        if (u == U_SLAM) {
            Vec3 at = staffHead(0.0F);
            Vec3 ground = new Vec3(at.x, CelestialFight.groundY(level, at.x, at.z) + 1, at.z);
            // The synced slam point is 4 blocks ahead of his feet, while the explosion is under
            // the staff head.
            entityData.set(DATA_SLAM_POS, position().add(forward().scale(4.0)).toVector3f());
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, ground.x, ground.y, ground.z, 3, 2.0, 0.5, 2.0, 0.0);
            for (ServerPlayer p : hearers(level)) {
                p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F, 0.3F);
                p.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.0F, 0.4F);
            }
            for (ServerPlayer p : fs) {
                // Keeps 30% of horizontal speed, forces a hard fall, and clears fall distance so
                // the slam itself deals no fall damage.
                p.setDeltaMovement(p.getDeltaMovement().x * 0.3, -2.4, p.getDeltaMovement().z * 0.3);
                p.hurtMarked = true;
                p.fallDistance = 0.0F;
            }
            quake(1.0F);
        }
        // After the slam until the charge completes, the shake keeps rising.
        if (u > U_SLAM && u < ULT_CHARGE) {
            quake(0.25F + 0.3F * k);
            // Dust around each fighter, shown only to that fighter.
            if (u % 3 == 0) {
                for (ServerPlayer p : fs) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    double r = 6.0 + random.nextDouble() * 30.0;
                    double x = p.getX() + Math.cos(a) * r, z = p.getZ() + Math.sin(a) * r;
                    int y = CelestialFight.groundY(level, x, z) + 1;
                    // This overload sends the dust to one player only, with force set so it shows
                    // at long range.
                    level.sendParticles(p, new DustParticleOptions(new Vector3f(0.75F, 0.2F, 1.0F), 3.5F), true, x, y + 3.0, z, 12, 0.3, 3.0, 0.3, 0.0);
                }
            }
            if (u % 25 == 0) for (ServerPlayer p : hearers(level)) {
                p.playNotifySound(SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 2.0F, 0.4F + k);
            }
        }
        // The final ultimate fires when the charge completes: it starts the blast and returns to
        // the fight at once, while blastTick deals the hit.
        if (u >= ULT_CHARGE) {
            finalDone = true;
            entityData.set(BLAST, 0);
            for (ServerPlayer p : hearers(level)) {
                p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.5F, 0.4F);
                p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5F, 0.4F);
            }
            quake(1.0F);
            endUlt(false);
        }
    }

    /** Keeps fighters on the ground during an ultimate: no flight, no levitation or slow
     *  falling, and anyone in the air is pulled down. */
    private void ultGrounding() {
        ServerLevel level = server();
        // Refreshes a 40-tick ground lock every tick, so it lapses shortly after grounding stops
        // being called.
        long until = level.getGameTime() + 40;
        for (ServerPlayer p : fighters()) {
            Flight.ground(p, until);
            if (p.isFallFlying()) p.stopFallFlying();
            // Creative and spectator flight is left alone.
            if (p.getAbilities().flying && !p.isCreative() && !p.isSpectator()) {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }
            p.removeEffect(MobEffects.LEVITATION);
            p.removeEffect(MobEffects.SLOW_FALLING);
            p.fallDistance = 0.0F;
            if (!p.onGround() && !p.isInWater() && !p.isPassenger()) {
                Vec3 v = p.getDeltaMovement();
                // Drives airborne players down by 0.6 a tick, at least 1.4 and at most 4 blocks
                // per tick. A rising player at +0.2 is forced to −1.4; one at −3.0 goes to −3.6.
                p.setDeltaMovement(v.x * 0.6, Math.max(-4.0, Math.min(v.y - 0.6, -1.4)), v.z * 0.6);
                p.hurtMarked = true;
                if (tickCount % 2 == 0) {
                    level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.25F, 1.0F), 2.0F),
                            p.getX(), p.getY() + 1.5, p.getZ(), 6, 0.3, 1.2, 0.3, 0.0);
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                            p.getX(), p.getY() + 1.0, p.getZ(), 4, 0.3, 0.6, 0.3, 0.05);
                }
                if (tickCount % 20 == 0) {
                    p.playNotifySound(SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 0.7F, 0.4F);
                }
            }
        }
    }

    private void ultHit(float amount) {
        // Each hit adds at most 60 before toughening, so breaking the charge takes several hits.
        meter += BossFights.toughen(this, Math.min(amount, 60.0F));
        // Reaching the threshold breaks the ultimate at once, with stun.
        if (meter >= ultStop()) endUlt(true);
    }

    /** Stun after a broken ultimate; subclasses may override. */
    protected int ultBrokenStun() { return ULT_STUN; }

    private void endUlt(boolean broken) {
        ServerLevel level = server();
        // A broken ultimate also counts as done, so it never comes back.
        if (ultKind() == ULT_METEOR) meteorDone = true;
        else finalDone = true;
        entityData.set(STAGE, STAGE_FIGHT);
        entityData.set(ULT_T, -1);
        entityData.set(ACTION, ACT_NONE);
        // 80 ticks before the next move.
        nextMove = tickCount + 80;
        if (broken) {
            int stun = ultBrokenStun();
            // A stun of 0 or less skips the stun, and a different message is shown.
            if (stun > 0) {
                stunUntil = tickCount + stun;
                entityData.set(STUNNED, true);
            }
            Vec3 head = staffHead(0.0F);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.25F, 1.0F), 3.5F),
                    head.x, head.y, head.z, 150, 3.0, 3.0, 3.0, 0.0);
            level.sendParticles(ParticleTypes.FLASH, head.x, head.y, head.z, 1, 0.0, 0.0, 0.0, 0.0);
            for (ServerPlayer p : hearers(level)) {
                p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0F, 0.5F);
                p.playNotifySound(SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 1.5F, 0.4F);
                p.displayClientMessage(Component.translatable(stun > 0
                                ? "message.melmelix.celestial.stopped"
                                : "message.melmelix.soul_form.ult_broken")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            quake(0.8F);
        }
    }

    /** The final ultimate's blast: strikes every fighter at BLAST_HIT, shown until BLAST_SHOW. */
    private void blastTick() {
        int b = blastTicks() + 1;
        entityData.set(BLAST, b);
        // Every current fighter is struck once, on tick 4.
        if (b == BLAST_HIT) {
            for (ServerPlayer p : fighters()) {
                UltimateBlow.strike(p, this, 10.0F);
                server().sendParticles(new DustParticleOptions(new Vector3f(0.8F, 0.3F, 1.0F), 3.0F),
                        p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.6, 1.2, 0.6, 0.0);
            }
        }
        // Back to -1, which ends the blast and the grounding in customServerAiStep.
        if (b >= BLAST_SHOW) entityData.set(BLAST, -1);
    }

    /** Ends the fight at once: skips the ultimates and starts the fall. */
    @Override
    public boolean slay() {
        int st = stage();
        // Refuses on the client, when dead, for SoulForm, and outside the fight and ult stages.
        if (level().isClientSide || !isAlive() || (this instanceof SoulForm) || (st != STAGE_FIGHT && st != STAGE_ULT)) return false;
        meteorDone = true;
        finalDone = true;
        pendingMeteor = pendingFinal = false;
        entityData.set(BEAM_ON, false);
        entityData.set(ACTION, ACT_NONE);
        // Calls the parent setHealth, so the threshold floors in this class do not apply.
        super.setHealth(1.0F);
        startFall();
        return true;
    }

    protected void startFall() {
        // Free instances skip the scripted fall and are killed. kill sets mayDie so the health
        // floors let the death through.
        if (free()) {
            // A summoned instance just dies.
            pendingFall = false;
            clearRaised();
            kill();
            return;
        }
        ServerLevel level = server();
        pendingFall = false;
        if (move != null) endMove();
        entityData.set(STAGE, STAGE_FALLEN);
        entityData.set(PHASE_T, 0);
        entityData.set(ULT_T, -1);
        entityData.set(BLAST, -1);
        entityData.set(STUNNED, false);
        bossBar.setVisible(false);
        // Raised ground is cleared at once and its timer dropped, since the fall stage never
        // reaches the clearing check.
        clearRaised();
        pillarsUntil = -1;
        // The orb comes to rest on the ground in front of him.
        Vec3 spot = position().add(forward().scale(14.0));
        int gy = CelestialFight.groundY(level, spot.x, spot.z) + 1;
        entityData.set(ORB, new Vector3f((float) spot.x, gy + 0.6F, (float) spot.z));
        fallBaseY = getY();
        for (ServerPlayer p : level.players()) {
            p.playNotifySound(SoundEvents.WARDEN_DEATH, SoundSource.HOSTILE, 2.0F, 0.4F);
        }
        level.playSound(null, getX(), getY() + 30.0, getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 8.0F, 0.4F);
        quake(0.7F);
    }

    private void fallingTick() {
        ServerLevel level = server();
        // PHASE_T advances here each tick, from 0 at startFall.
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        setDeltaMovement(Vec3.ZERO);
        Vec3 spot = orbAt();
        if (t == F_STONE_FROM) {
            // The orb leaves the staff: lights() begins to fade, and the client stops drawing it
            // on the staff.
            entityData.set(HAS_STONE, false);
            level.playSound(null, getX(), getY() + 30.0, getZ(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 6.0F, 0.6F);
        }
        // Landing effects need the orb point; they are skipped when ORB is at its sentinel.
        if (t == F_STONE_AT && spot != null) {
            level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0F, 1.2F);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.2F, 0.95F), 2.0F),
                    spot.x, spot.y, spot.z, 60, 0.6, 0.6, 0.6, 0.05);
        }
        if (t == F_DROP) {
            // Rewards drop at the orb's resting spot, or at his feet when it is hidden, and then
            // the floating orb is hidden.
            dropRewards(spot != null ? spot : position());
            entityData.set(ORB, new Vector3f(0, -2000, 0));
        }
        if (t >= F_SINK_FROM) {
            float k = Mth.clamp((t - F_SINK_FROM) / 136.0F, 0.0F, 1.0F);
            // Rumble and smoke run only while the sink is under way, from tick 124 to 259.
            if (k < 1.0F) {
                // Sinking back into the ground.
                quake(0.4F);
                CelestialFight.rumble(level, 0.4F, t);
                for (int i = 0; i < 4; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    double r = 3.0 + random.nextDouble() * 5.0;
                    double x = getX() + Math.cos(a) * r, z = getZ() + Math.sin(a) * r;
                    int y = CelestialFight.groundY(level, x, z);
                    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 1.0, z, 1, 0.5, 0.3, 0.5, 0.03);
                }
            }
        }
        // The fight is declared won and the held chunk released before the entity is discarded.
        if (t >= F_END) {
            RonanFight.won(level, "message.melmelix.celestial.won");
            CelestialFight.releaseChunk(level);
            discard();
        }
    }

    private void dropRewards(Vec3 at) {
        // Runs once per entity, and only on a server level.
        if (dropped || !(level() instanceof ServerLevel level)) return;
        dropped = true;
        // In a POWER boss test the orb claim is released and nothing drops.
        if (BossTest.test(level, BossTest.Boss.POWER)) {
            RonanFight.data(level).orbTaken = false;
            return;
        }
        Milestones.bossDefeated(level.getServer(), Milestones.Artifact.ORB);
        // Only players StoneAwards finds eligible for the orb count; with none, nothing drops and
        // the claim is released.
        List<ServerPlayer> el = StoneAwards.eligible(Milestones.Artifact.ORB, level.players());
        if (el.isEmpty()) {
            // Nobody can receive the orb: release the claim.
            RonanFight.Data emptyData = RonanFight.data(level);
            emptyData.orbTaken = false;
            emptyData.setDirty();
            return;
        }
        // Eligible players other than the one who picks up the dropped orb are handled by
        // StoneAwards, with a fresh orb stack from the supplier.
        StoneAwards.handOthers(Milestones.Artifact.ORB, el,
                () -> new ItemStack(ModItems.ORB.get()));
        ItemEntity orb = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(ModItems.ORB.get()));
        // The orb and the rod never despawn, and the rod glows so it stands out.
        orb.setUnlimitedLifetime();
        orb.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(orb);
        ItemEntity rod = new ItemEntity(level, at.x + 1.5, at.y, at.z, new ItemStack(ModItems.COSMI_ROD.get()));
        rod.setUnlimitedLifetime();
        rod.setGlowingTag(true);
        rod.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(rod);
        RonanFight.Data data = RonanFight.data(level);
        // Clears the orb claim and marks the saved data dirty so the change is written.
        data.orbTaken = false;
        data.setDirty();
    }

    // -------------------------------------------------------------- barriers

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability may kill him outright.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // mayDie is set only for the duration of this call, so setHealth lets the lethal
            // damage through and then restores the floors.
            mayDie = true;
            try { return super.hurt(source, amount); } finally { mayDie = false; }
        }
        int st = stage();
        // He takes no damage during the rise or the fall, or while the fall is queued.
        if (st == STAGE_RISE || st == STAGE_FALLEN || pendingFall) return false;
        if (level().isClientSide) return super.hurt(source, amount);
        // Server-side damage passes BossDefense first; filtered-out damage is ignored.
        amount = BossDefense.filter(this, source, amount);
        if (amount <= 0.0F) return false;
        if (st == STAGE_ULT && ultTicks() < ULT_CHARGE) {
            // While charging, hits fill the break meter instead of costing health.
            if (amount <= 0.0F) return false;
            // invulnerableTime is set to 20 and hits over 10 are refused, so at most one meter hit
            // lands every 10 ticks.
            if (invulnerableTime > 10) return false;
            invulnerableTime = 20;
            ultHit(amount);
            ServerLevel sl = server();
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight() * 0.4, getZ(),
                    12, 2.5, 4.0, 2.5, 0.4);
            sl.playSound(null, getX(), getY() + 10.0, getZ(), SoundEvents.IRON_GOLEM_HURT,
                    SoundSource.HOSTILE, 4.0F, 0.4F);
            return true;
        }
        // Between queuing an ultimate and its start he is immune, so no damage is lost past the
        // threshold.
        if ((pendingMeteor || pendingFinal) && st == STAGE_FIGHT) return false; // an ultimate is about to start
        // Each hit is capped at 60 damage.
        return super.hurt(source, Math.min(amount, 60.0F));
    }

    @Override
    public void setHealth(float health) {
        // Health stops at each stage threshold and queues the next ultimate or the fall.
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth()) {
            int st = stage();
            // During the rise and the fall, health cannot go down.
            if (st == STAGE_RISE || st == STAGE_FALLEN) health = getHealth();
            else {
                float floor = !meteorDone ? getMaxHealth() * 0.5F
                        : (!finalDone ? getMaxHealth() * 0.02F : 1.0F);
                if (health < floor) {
                    // Never raises health: if he is already under the floor, his health stays
                    // where it is.
                    health = Math.min(getHealth(), floor);
                    // A threshold crossed during an ultimate's strikes queues the next step; the
                    // meteor is never queued while in the ult stage.
                    if (!meteorDone) pendingMeteor = st != STAGE_ULT;
                    else if (!finalDone) pendingFinal = st != STAGE_ULT || ultKind() == ULT_METEOR;
                    else pendingFall = true;
                }
            }
        }
        super.setHealth(health);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // His falls are scripted, so he never takes fall damage.
        return false;
    }

    @Override
    public boolean isInWall() {
        // His hitbox is often inside terrain while sunk or dashing, and this keeps him from taking
        // suffocation damage.
        return false;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Base size 0.875 × 2.3; the scale attribute multiplies it, to 14 × 36.8 at 16.
        return EntityDimensions.scalable(0.875F, 2.3F).withEyeHeight(2.0F);
    }

    // --------------------------------------------------------------- presence

    @Override
    public boolean isPickable() {
        // Not targetable while sunk in the ground.
        return super.isPickable() && sink(0.0F) < 2.0F;
    }

    /**
     * Nothing pushes him and he pushes nothing, so his scripted positions hold.
     */
    @Override
    public boolean isPushable() { return false; }

    protected void pushEntities() { }

    public void push(Entity entity) { }

    /**
     * Never despawns, even in peaceful; shouldBeSaved false keeps him out of saved chunk data.
     */
    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    public boolean shouldDespawnInPeaceful() { return false; }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn from up to 720 blocks away.
        return distance < 720.0 * 720.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened for the ultimates and the blast, tall while he holds the orb, and
        // stretched over the lunge trail.
        double r = stage() != STAGE_ULT && blastTicks() < 0 ? 40.0 : 150.0;
        AABB box = getBoundingBox().inflate(r, stage() != STAGE_ULT && !hasStone() ? 30.0 : 300.0, r);
        // Stretches the box over the lunge path so the trail is not culled when he is out of view.
        if (lungeTicks() >= 0 || action() == ACT_LUNGE) box = box.minmax(new AABB(lungeFrom(), lungeTo()).inflate(40));
        return box;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // No interpolation during the dash.
        super.lerpTo(x, y, z, yRot, xRot, action() == ACT_LUNGE && actionTicks() >= LUNGE_CHARGE ? 1 : steps);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar follows entity tracking: players see it while he is tracked for them.
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void kill() {
        // Lifts the health floors only during the kill call.
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    @Override
    public void tick() {
        // Refreshes the hitbox when its height drifts more than half a block from 2.3 × scale, for
        // example after the scale attribute changes.
        if (Math.abs(getBbHeight() - 2.3F * getScale()) > 0.5F) {
            refreshDimensions();
        }
        super.tick();
        // Body yaw is forced to head yaw each tick, so the body never lags behind.
        yBodyRot = getYRot();
        yBodyRotO = yRotO;
        if (level().isClientSide) {
            if (feedsClientState()) {
                CelestialClientState.seen(this);
            }
            double moved = Math.hypot(getX() - xo, getZ() - zo);
            strideO = stride;
            walkingO = walking;
            lungeLeanO = lungeLean;
            lungeLean = lungeLeanNext();
            if (stage() == STAGE_FIGHT && action() == ACT_LUNGE) {
                walking *= 0.6F;
            } else if (stage() == STAGE_FIGHT) {
                // stride grows by π per 7 blocks moved, a full cycle per two STEP-length steps,
                // matching the server's footfalls.
                stride += (float) (moved / 7.0 * Math.PI);
                // The walk blend eases 12% a tick toward full at 0.08 blocks of movement per tick.
                walking += (Mth.clamp((float) moved / 0.08F, 0.0F, 1.0F) - walking) * 0.12F;
            } else {
                walking *= 0.85F;
            }
            // Client-only sparkle around the staff head on about half the ticks while he holds the
            // orb.
            if (hasStone() && random.nextInt(2) == 0) {
                Vec3 head = staffHead(0.0F);
                level().addParticle(new DustParticleOptions(new Vector3f(0.7F, 0.25F, 1.0F), 1.5F),
                        head.x + (random.nextDouble() - 0.5) * 2.0, head.y + (random.nextDouble() - 0.5) * 2.0,
                        head.z + (random.nextDouble() - 0.5) * 2.0, 0.0, 0.03, 0.0);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cleanup runs only when killed or discarded, not when unloaded, so held chunks and raised
        // ground are released only at a real end.
        if (!level().isClientSide && (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)) {
            releaseChunk();
            clearRaised();
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level) {
            // After vanilla death handling, the home boss drops rewards and records the win.
            diedOutright(level);
        }
    }

    /** A death without the fall: the home boss still drops the rewards and counts as won. */
    protected void diedOutright(ServerLevel level) {
        if (free()) {
            return;
        }
        // The dropped flag keeps a death after the fall from dropping rewards twice.
        dropRewards(position().add(forward().scale(14.0)));
        RonanFight.won(level, "message.melmelix.celestial.won");
    }

    // ------------------------------------------------------------ boss shell

    protected void holdChunk() {
        if (!free()) {
            // Free instances never hold chunks; the home boss keeps its chunk through
            // CelestialFight.
            CelestialFight.holdChunk(server(), chunkPosition());
        }
    }

    protected void releaseChunk() {
        if (!free()) {
            CelestialFight.releaseChunk(server());
        }
    }

    protected void raiseGround(Vec3 at, float damage) {
        // Free instances heave ground through Summoned, the home boss through RonanFight.
        if (free()) {
            Summoned.heave(server(), at, this, damage);
            return;
        }
        RonanFight.raise(server(), at, this, damage);
    }

    protected void clearRaised() {
        if (!free()) {
            RonanFight.clearPillars(server());
        }
    }

    /** Columns he may not walk into or tear up: the temple, until the arena is leveled. */
    protected boolean blockedColumn(int x, int z) {
        // Free instances are never blocked; for the home boss the temple blocks him until the
        // arena is leveled.
        if (free()) {
            return false;
        }
        return CelestialFight.temple(x, z) && !CelestialFight.leveled(server());
    }

    protected boolean feedsClientState() {
        // Subclasses return false to stay out of the client state and the arena leveling.
        return true;
    }

    protected ServerBossEvent bar() { return bossBar; }

    /** Places him already risen, holding the orb and ready to fight. */
    protected void awakeAt(Vec3 at) {
        home = at;
        // Keeps his current yaw, unlike wake, which faces him to 0.
        moveTo(at.x, at.y, at.z, getYRot(), 0.0F);
        entityData.set(STAGE, STAGE_FIGHT);
        entityData.set(PHASE_T, 0);
        entityData.set(HAS_STONE, true);
        entityData.set(ORB, new Vector3f(0, -2000, 0));
        // 60 ticks before the first move.
        nextMove = tickCount + 60;
    }

    /**
     * Vanilla death loot is suppressed; rewards come only from dropRewards.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Rewards are dropped by dropRewards.
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
