package com.melmelix.chambers;

import com.melmelix.MelmeLixMod;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.bossfight.BossSuperJump;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.flight.Flight;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.party.PartyVote;
import com.melmelix.power.Forcefield;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModEntities;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.storm.Electric;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.svartalfheim.Convergence;
import com.melmelix.svartalfheim.DarkElfEntity;
import com.melmelix.westview.UltimateBlow;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Malekith, the boss of the chambers fight.
 *
 *   Stage 0 idle   - waits until a qualified player comes close.
 *   Stage 1 fight  - melee, blinks, a nova, a push/pull pulse and magic orbs. His health
 *                    cannot drop below half here; reaching it starts the pause.
 *   Stage 2 pause  - the players are held watching while he glides to the seal, draws on
 *                    it, the arena crumbles and he rises, growing.
 *   Stage 3 Aether - he flies, with crystals, hounds, ice, lightning, storms and two
 *                    ultimates that the crystals feed.
 *   Stage 4 fallen - he sinks to his knees, the arena is restored and he bursts.
 */
public class MalekithEntity extends Monster implements Talker, Slayable, CutsceneSkip.Skippable {

    /** Tag on anything the fight summons, so it can be told apart and swept up. */
    public static final String MINION_TAG = "melmelix_malekith_minion";

    public static final int CRIMSON = 0x8E0B1E;

    // ---- Stages ------------------------------------------------------------------------------

    public static final int STAGE_IDLE = 0;
    public static final int STAGE_FIGHT = 1;
    public static final int STAGE_PAUSE = 2;
    public static final int STAGE_AETHER = 3;
    public static final int STAGE_FALLEN = 4;

    // ---- Pause timings (ticks) ---------------------------------------------------------------

    public static final int P_SPEAK = 10;
    public static final int P_TOUCH = 55;
    public static final int P_CRUMBLE_FROM = 85;
    public static final int P_CRUMBLE_TO = 175;
    public static final int P_SKIN_FROM = 95;
    public static final int P_SKIN_TO = 165;
    public static final int P_RISE_FROM = 165;
    public static final int P_RISE_TO = 205;
    public static final int P_END = P_RISE_TO + 30;

    // ---- Fall timings (ticks) ----------------------------------------------------------------

    public static final int F_FLASH = 45;
    public static final int F_SPEAK = 60;
    public static final int F_SWELL = 120;
    public static final int F_BURST = 185;

    // ---- Phase 3 numbers ---------------------------------------------------------------------

    /** Ticks to rise to the ultimate spot, then the charge lengths of the first and second ultimate. */
    public static final int ULT_RISE = 40;
    public static final int ULT_CHARGE = 520;
    public static final int ULT2_CHARGE = 600;
    /** How long the stun lasts. */
    public static final int STUN_TICKS = 100;
    /** How long the blast pose holds. */
    public static final int BLAST_SHOW = 30;

    public static final float BLAST_DAMAGE = 10000f;

    /** Resting orb size. */
    public static final float ORB_SIZE = 3f;
    /** Orb size at full charge. */
    public static final float ORB_MAX = 20f;
    /** His size in the aether form. */
    public static final float AETHER_SCALE = 4f;
    /** The health fraction he is held at before the second ultimate. */
    public static final float LAST_STAND = .02f;

    // ---- Modes -------------------------------------------------------------------------------

    public static final int MODE_NONE = 0;
    /** Charging the ultimate. */
    public static final int MODE_CHARGE = 1;
    /** Stunned after the crystals broke. */
    public static final int MODE_STUNNED = 2;
    /** The pose after the ultimate went off. */
    public static final int MODE_BLAST = 3;

    // ---- The pulse ---------------------------------------------------------------------------

    public static final int PULSE_NONE = 0;
    /** Reaching out... */
    public static final int PULSE_GATHER = 1;
    /** ...and it lets go. */
    public static final int PULSE_LOOSE = 2;
    private static final double FIGHT_RANGE = 64;
    // ---- Fixed spots -------------------------------------------------------------------------

    /** Where he touches the seal in the pause. */
    public static final Vec3 TOUCH = new Vec3(2.8, 66, 0);

    /** Where he rises to at the end of the pause. */
    private static final Vec3 RISE = new Vec3(6, 70, .5);

    /** Where he kneels after the fall. */
    private static final Vec3 KNEEL = new Vec3(5.5, 66, .5);
    /** Where the ultimate is charged in the chamber fight. */
    private static final Vec3 ULT_SPOT = new Vec3(.5, 79, .5);

    /** The x of the line the players are set down on to watch. */
    private static final double WATCH_X = 13.5;
    // ---- Aether form -------------------------------------------------------------------------

    private static final ResourceLocation AETHER_ARMOR = MelmeLixMod.id("aether_armor");
    private static final ResourceLocation AETHER_TOUGH = MelmeLixMod.id("aether_toughness");
    private static final ResourceLocation AETHER_STRENGTH = MelmeLixMod.id("aether_strength");
    private static final ResourceLocation AETHER_HEALTH = MelmeLixMod.id("aether_health");
    private static final ResourceLocation AETHER_SCALE_ID = MelmeLixMod.id("aether_scale");

    // ---- Synced state ------------------------------------------------------------------------

    protected static final EntityDataAccessor<Integer> STAGE =
        SynchedEntityData.defineId(MalekithEntity.class, EntityDataSerializers.INT);
    /** Ticks into the current stage. */
    protected static final EntityDataAccessor<Integer> PHASE_T =
        SynchedEntityData.defineId(MalekithEntity.class, EntityDataSerializers.INT);
    /** Entity id of whoever the pulse is aimed at, or -1. */
    protected static final EntityDataAccessor<Integer> GRAB =
        SynchedEntityData.defineId(MalekithEntity.class, EntityDataSerializers.INT);
    /** The orb's size - see {@link #ORB_MAX}. */
    protected static final EntityDataAccessor<Float> ORB =
        SynchedEntityData.defineId(MalekithEntity.class, EntityDataSerializers.FLOAT);
    /** What he is doing - {@link #MODE_NONE} and friends. */
    protected static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(MalekithEntity.class,
        EntityDataSerializers.INT);
    /** Where his hand is on the pulse. */
    protected static final EntityDataAccessor<Integer> PULSE =
        SynchedEntityData.defineId(MalekithEntity.class, EntityDataSerializers.INT);
    /** Ticks of the casting pose left. */
    protected static final EntityDataAccessor<Integer> CAST =
        SynchedEntityData.defineId(MalekithEntity.class, EntityDataSerializers.INT);

    private final ServerBossEvent bossBar = new TintedBossEvent(
        Component.translatable("entity.melmelix.malekith"),
        BossEvent.BossBarColor.RED,
        BossEvent.BossBarOverlay.NOTCHED_10);

    /** Players held to watch a scene, and where each one stands. */
    private final Map<UUID, Vec3> held = new HashMap<>();

    // ---- Stage-1 timers ----------------------------------------------------------------------

    private int nextOrb = 40, nextGrab = 200, nextBlink = 160, nextNova = 80, meleeCd, modeUntil;
    /** Ticks the target has stood out of reach, and when that may be answered again. */
    private int perchT, nextUnperch;
    private static final int PERCH_TICKS = 30;
    /** When the pulse fires, and when it is over. */
    private int pulseAt = -1, pulseEnd = -1;
    private boolean pulsePull;
    /** Whether he is pressing in, or keeping his distance. */
    private boolean pressing;
    // ---- Stage-3 timers ----------------------------------------------------------------------

    private int nextShot, nextBig, nextBarrage, nextHounds, nextIce;
    private int nextLightning, nextStorm, nextTeleport, nextPulse;
    private int barrageLeft;
    /** Ticks the target has stayed close to him. */
    private int close;
    /** Ticks into the ultimate, or -1 when not charging. */
    private int ultT = -1;
    /** Ticks of stun left. */
    private int stunT;
    // ---- The two charges ---------------------------------------------------------------------

    /** How many ultimates were broken by the crystals. */
    private int ultsDone;
    /** Ticks the current charge takes - longer the second time. */
    private int ultCharge;
    private final boolean[] crystalGone = new boolean[4];
    private boolean mergedGone, mergedUsed;
    private int brokenFirst;
    /** Crystals feeding the current charge. */
    private final List<Integer> feeding = new ArrayList<>();
    /** Crystals that still have to break to stop the charge. */
    private int mustBreak;
    /** An ultimate is due; started on the next aether tick. */
    private boolean pendingUlt;
    /** Where the ultimate's rise starts. */
    private Vec3 ultFrom;
    /** His angle on the circle he flies. */
    private double circle;
    private final List<double[]> strikes = new ArrayList<>();  // x,y,z,fires
    private final List<double[]> storms = new ArrayList<>();  // x,y,z,ticks left

    // ---- Pause-phase scratch -----------------------------------------------------------------

    private Vec3 glideFrom;
    // A stage change that a hit asks for is carried out after the damage has been applied.
    private boolean pendingPause, pendingFall;
    // ---- Death -------------------------------------------------------------------------------

    /** Set once the fall has finished or he died. */
    private boolean fell;
    /** Slain before the aether form: the fall keeps him at normal size. */
    private boolean slainSmall;
    /** Lets health drop past the stage floors. */
    protected boolean mayDie;
    // ---- Summoned: not the chamber fight ------------------------------------------------------

    public boolean free() { return Summoned.free(this); }

    /** A summon: he fights from the moment he arrives. */
    public void summonFree(Vec3 at) {
        Summoned.markFree(this);
        freeHome = at;
        this.xpReward = 300;
        arm();
        begin();
    }

    /** Where he is fighting - the chamber for the real fight, the summoning spot for the free one. */
    private Vec3 centre() {
        return free() && freeHome != null ? freeHome : MalekithFight.CENTRE;
    }

    /** Ground below him, or just below where he is when there is none. */
    private Vec3 freeGround() {
        Vec3 g = ground(getX(), getY() - 1, getZ());
        // With no ground within reach below him, he just drops half a block.
        return g != null ? g.add(0, .5, 0) : position().add(0, -.5, 0);
    }

    private List<ServerPlayer> fighters() {
        return free() ? Summoned.fighters(this, FIGHT_RANGE)
            : MalekithFight.fighters(server());
    }

    private double floorY() {
        return free() && freeHome != null ? freeHome.y : 64;
    }

    private double arenaR() {
        return free() ? FREE_R : 23;
    }

    /** The free fight skips the pause and goes straight to the aether form. */
    private void freeAether() {
        release();
        getNavigation().stop();
        for (Entity e : level().getEntities((Entity) null, getBoundingBox().inflate(FIGHT_RANGE),
            e -> e instanceof MagicOrbEntity)) e.discard();
        setNoGravity(true);
        setPos(getX(), getY() + 2, getZ());
        startAether();
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3, .5f);
    }

    @Override
    public boolean shouldBeSaved() {
        // A free summon is not saved with the world.
        return !free() && super.shouldBeSaved();
    }

    public MalekithEntity(EntityType<? extends MalekithEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 0;
        bossBar.setVisible(false);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 1000.0)
            .add(Attributes.ATTACK_DAMAGE, 16.0)
            .add(Attributes.MOVEMENT_SPEED, 0.37)
            .add(Attributes.ARMOR, 16.0)
            .add(Attributes.ARMOR_TOUGHNESS, 8.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ATTACK_KNOCKBACK, 1.2)
            .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /** Gives him a sword that never drops. */
    public void arm() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    /** He, his hounds, his crystals and anything tagged as his minion. */
    public static boolean ally(Entity e) {
        return e instanceof MalekithEntity || e instanceof AetherHoundEntity || e instanceof AetherCrystalEntity
            || e.getTags().contains(MINION_TAG);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16f));
    }


    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(STAGE, STAGE_IDLE);
        b.define(PHASE_T, 0);
        b.define(GRAB, -1);
        b.define(CAST, 0);
        b.define(ORB, 0f);
        b.define(MODE, MODE_NONE);
        b.define(PULSE, PULSE_NONE);
    }

    public int stage() { return entityData.get(STAGE); }

    public int phaseTicks() { return entityData.get(PHASE_T); }

    public int grabbed() { return entityData.get(GRAB); }

    public float orb() { return entityData.get(ORB); }

    /** Where the orb hangs above him for a given orb size and body scale. */
    public static Vec3 orbOffset(float size, float scale) {
        // The height above his head grows with body scale and orb size. Example: orb 3 at scale 4
        // sits 1.95*4 + .8 + 1.86 = 10.46 up.
        return new Vec3(0, 1.95 * scale + .8 + .62 * size, 0);
    }

    /** How far the ultimate has charged - 0 just started, 1 full. */
    public float charge() {
        return Mth.clamp((orb() - ORB_SIZE) / (ORB_MAX - ORB_SIZE), 0, 1);
    }

    /** How open the wings are. 0 = folded/absent, 1 = spread. {@code tick} is the partial. */
    public float wings(float tick) {
        int s = stage();
        if (s == STAGE_AETHER) return 1;
        if (s == STAGE_PAUSE) {
            // They unfurl as he rises.
            return Mth.clamp((phaseTicks() + tick - P_RISE_FROM) / 70f, 0, 1);
        }
        if (s == STAGE_FALLEN) {
            // They fold away as he sinks.
            return 1 - Mth.clamp((phaseTicks() + tick) / 35f, 0, 1);
        }
        return 0;
    }


    /** True while he charges the ultimate. */
    public boolean shielded() { return channeling(); }

    /** What he's doing - {@link #MODE_NONE} and the rest. */
    public int mode() { return entityData.get(MODE); }

    /** Where his hand is on the pulse - {@link #PULSE_NONE} and the rest. */
    public int pulse() { return entityData.get(PULSE); }

    /** Charging the ultimate. */
    public boolean channeling() { return stage() == STAGE_AETHER && mode() == MODE_CHARGE; }

    /** Stunned after the crystals broke. */
    public boolean stunned() { return stage() == STAGE_AETHER && mode() == MODE_STUNNED; }

    /** The casting pose is holding. */
    public boolean casting() { return entityData.get(CAST) > 0; }

    /** True once the fight has begun. */
    public boolean engaged() { return stage() != STAGE_IDLE; }

    /** True while he touches the seal in the pause. */
    public boolean touching() {
        // He raises his hand 8 ticks before he reaches the seal.
        return stage() == STAGE_PAUSE && phaseTicks() >= P_TOUCH - 8
            && phaseTicks() < P_RISE_FROM;
    }

    /** His feet have left the ground - render him floating. */
    public boolean floating() {
        return stage() == STAGE_AETHER
            || (stage() == STAGE_PAUSE && phaseTicks() >= P_RISE_FROM)
            || (stage() == STAGE_FALLEN && phaseTicks() < 35);
    }
    /** Kneeling after the fall. */
    public boolean kneeling() {
        return stage() == STAGE_FALLEN && phaseTicks() >= 35;
    }

    /** How far his skin has turned: 0 normal, 1 the aether skin. */
    public float aetherSkin(float tick) {
        int s = stage();
        if (s == STAGE_AETHER || s == STAGE_FALLEN) return 1;
        if (s != STAGE_PAUSE) return 0;
        return Mth.clamp((phaseTicks() + tick - P_SKIN_FROM) / (float) (P_SKIN_TO - P_SKIN_FROM), 0, 1);
    }

    /** How far he has swollen before the burst, 0..1. */
    public float swell(float tick) {
        if (stage() != STAGE_FALLEN) return 0;
        return Mth.clamp((phaseTicks() + tick - F_SWELL) / (float) (F_BURST - F_SWELL), 0, 1);
    }

    /** Whether the body is still there - after the burst it is gone. */
    public boolean present() {
        return stage() != STAGE_FALLEN || phaseTicks() < F_BURST;
    }

    // ---- Dialogue ----------------------------------------------------------------------------

    @Override
    public Component speakerName() {
        return Component.translatable("entity.melmelix.malekith");
    }
    @Override
    public void choose(ServerPlayer player, int option) {}

    @Override
    public void skipDialogue(ServerPlayer player) {
        int stage = stage();
        Runnable turn = stage == STAGE_PAUSE ? this::pausing : stage == STAGE_FALLEN ? this::falling : null;
        if (turn != null) {
            // Fast-forwarding runs the stage tick only while this stage lasts and he is still
            // there, with up to 1200 steps.
            Dialogue.fastForward(this, () -> stage() == stage && !isRemoved(), turn, 1200);
        }
    }

    @Override
    public CutsceneSkip.Scene skippableScene() {
        int stage = stage();
        Runnable turn = stage == STAGE_PAUSE ? this::pausing : stage == STAGE_FALLEN ? this::falling : null;
        if (turn == null || level().isClientSide) return null;
        return CutsceneSkip.Scene.of(this, () -> stage() == stage, turn);
    }

    private ServerLevel server() {
        return (ServerLevel) level();
    }

    private static final double FREE_R = 22;
    private Vec3 freeHome;

    /** The nearest non-creative fighter within 50 blocks. */
    private Player target() {
        Player best = null;
        // 2500 is 50 squared.
        double bd = 2500;
        for (ServerPlayer p : fighters()) {
            if (p.isCreative()) continue;
            double d = p.distanceToSqr(this);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    private void say(String key, int ticks) {
        if (free()) return;
        for (ServerPlayer p : fighters()) {
            Dialogue.say(p, this, Component.translatable(key), ticks);
        }
    }

    private void face(Entity e) {
        face(e.getX(), e.getZ());
        getLookControl().setLookAt(e, 30, 30);
    }

    private void face(double x, double z) {
        float yaw = (float) (Mth.atan2(z - getZ(), x - getX()) * Mth.RAD_TO_DEG) - 90;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private void cast() {
        entityData.set(CAST, 10);
        swing(InteractionHand.OFF_HAND);
    }

    private static DustParticleOptions red(float size) {
        return new DustParticleOptions(new Vector3f(.85f, .05f, .1f), size);
    }

    /** The top of the first solid block, with two free blocks above, from two above {@code y} to ten below. */
    private Vec3 ground(double x, double y, double z) {
        ServerLevel level = server();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // The search runs from two above y down to ten below, so it can miss ground further down.
        for (int by = Mth.floor(y) + 2; by >= Mth.floor(y) - 10; by--) {
            BlockPos p = new BlockPos(bx, by, bz);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty()) {
                return new Vec3(bx + .5, by + 1, bz + .5);
            }
        }
        return null;
    }

    // ---- The tick ----------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        BossSuperJump.watch(this);

        if (entityData.get(CAST) > 0) entityData.set(CAST, entityData.get(CAST) - 1);

        // This runs before the stage tick, so a finished pulse is cleared even if the stage has
        // changed.
        if (pulseEnd >= 0 && tickCount >= pulseEnd) release();

        // Stage changes that a hit asked for.
        if (pendingPause && stage() == STAGE_FIGHT) {
            pendingPause = false;
            if (free()) freeAether(); else startPause();
        }
        if (pendingFall && stage() == STAGE_AETHER) {
            pendingFall = false;
            startFall();
        }
        switch (stage()) {
            case STAGE_IDLE -> idle();
            case STAGE_FIGHT -> fight();
            case STAGE_PAUSE -> pausing();
            case STAGE_AETHER -> aether();
            case STAGE_FALLEN -> falling();
            default -> { }
        }

        // While the ultimate charges, the bar shows the crystals instead.
        if ((stage() == STAGE_FIGHT || stage() == STAGE_AETHER) && ultT < 0) {
            bossBar.setProgress(getHealth() / getMaxHealth());
        }
    }

    private void idle() {
        // A pending change left over from a finished fight must not carry into a new one.
        pendingPause = pendingFall = pendingUlt = false;
        // He is fully healed and unboosted while waiting, so every fight starts fresh.
        if (getHealth() < getMaxHealth()) setHealth(getMaxHealth());
        unboost();
        setNoGravity(false);
        Player near = target();
        // 324 is 18 squared, so a player must come within 18 blocks.
        if (near != null && distanceToSqr(near) < 324
            && hasLineOfSight(near) && !Convergence.holdsFight()
            && (AetherQuest.stage(near) >= 5
                || StoryMode.off(level())
                || BossTest.test(level(), BossTest.Boss.REALITY))) {
            // The boss test starts the fight at once. Otherwise the party votes first, and the
            // callback checks he is still there before starting.
            if (near instanceof ServerPlayer sp
                && !BossTest.test(level(), BossTest.Boss.REALITY)) {
                PartyVote.gate(sp, PartyVote.MALEKITH, () -> {
                    if (isAlive() && !isRemoved()) begin();
                });
            } else {
                begin();
            }
        }
    }

    /** Starts the fight without anyone stepping close. */
    public void engageNow() { begin(); }

    /** The boss bar appears and he opens the fight in stage 1. */
    private void begin() {
        // Calling this again once the fight has begun does nothing. That guards the vote callback
        // and hits that arrive while he is idle.
        if (stage() != STAGE_IDLE) return;
        entityData.set(STAGE, STAGE_FIGHT);
        entityData.set(PHASE_T, 0);
        bossBar.setVisible(true);
        this.nextOrb = this.tickCount + 30;
        this.nextGrab = this.tickCount + 200;
        this.nextBlink = this.tickCount + 140;
        this.nextNova = this.tickCount + 60;
        say("dialogue.melmelix.malekith.begin", 90);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 1.5f, .6f);
    }

    // ---- Stage 1: melee brawl ----------------------------------------------------------------

    private void fight() {
        Player t = target();
        if (t == null) { getNavigation().stop(); return; }
        setTarget(t);
        // A running pulse holds everything else.
        if (pulseAt >= 0) { getNavigation().stop(); pulsing(); return; }
        // The super jump owns the move while it runs.
        if (BossSuperJump.tick(this, t)) return;

        getLookControl().setLookAt(t, 30, 30);
        double d = distanceTo(t);
        boolean sees = hasLineOfSight(t);
        if (meleeCd > 0) meleeCd--;

        // He switches between pressing in and keeping his distance.
        if (tickCount >= modeUntil) {
            pressing = !pressing;
            // A pressing spell lasts 90 to 139 ticks and a keeping-distance spell lasts 110 to
            // 159.
            modeUntil = tickCount + (pressing ? 90 : 110) + random.nextInt(50);
        }
        // The path is only recomputed every 8 ticks.
        if (tickCount % 8 == 0) {
            if (pressing || !sees) {
                getNavigation().moveTo(t, 1.25);
            } else if (d < 6) {                   // too close: back off
                Vec3 away = position().add(position().subtract(t.position()).normalize().scale(5));
                getNavigation().moveTo(away.x, away.y, away.z, 1.15);
            } else if (d > 11) {                  // too far: step back in
                getNavigation().moveTo(t, 1.0);
            } else {                              // step to the side
                Vec3 side = new Vec3(-(t.getZ() - getZ()), 0, t.getX() - getX()).normalize()
                    .scale(random.nextBoolean() ? 4 : -4);
                Vec3 to = position().add(side);
                getNavigation().moveTo(to.x, to.y, to.z, 1.0);
            }
        }

        // A target standing out of his reach gets its footing broken and is pulled down.
        if (perched(t)) perchT++;
        else perchT = Math.max(0, perchT - 2);
        // The unperch also moves nextGrab later, so no second pulse follows right behind it.
        if (perchT >= PERCH_TICKS && tickCount >= nextUnperch) {
            unperch(t);
            return;
        }

        if (inReach(t) && meleeCd <= 0) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(t);
            meleeCd = 18;
        }

        // At most one special move a tick.
        if (d < 3.5 && tickCount >= nextNova) {
            nextNova = tickCount + 180 + random.nextInt(60);
            nova(5, 8f);
        } else if (tickCount >= nextBlink && sees && d > 5) {
            nextBlink = tickCount + 180 + random.nextInt(80);
            blinkBehind(t);
        } else if (tickCount >= nextGrab && sees && d < 22) {
            nextGrab = tickCount + 170 + random.nextInt(80);
            startPulse(t, d > 7);             // pull when the gap's open, push otherwise
        } else if (tickCount >= nextOrb && sees) {
            nextOrb = tickCount + (pressing ? 70 : 34) + random.nextInt(24);
            cast();
            Vec3 aim = t.getEyePosition().subtract(0, .4, 0);
            // A target above him is shot at from higher up.
            if (t.getY() - getY() > 1.2) {
                MagicOrbEntity.shootFrom(this,
                    getEyePosition().add(0, 1.5, 0), aim, CRIMSON, .55f, 16f, 1.1);
            } else {
                MagicOrbEntity.shoot(this, aim, CRIMSON, .55f, 16f, 1.1);
            }
        }
    }

    /** Close enough to hit, or near horizontally and within a vertical band. */
    private boolean inReach(LivingEntity t) {
        if (distanceTo(t) < 3) return true;
        double up = t.getY() - getY();
        return Math.hypot(t.getX() - getX(), t.getZ() - getZ()) < 2.2 && up > -1.5 && up < 3.6;
    }

    /** Standing on ground well above him, close by, where his path can't reach. */
    private boolean perched(Player t) {
        double up = t.getY() - getY();
        if (up < 1.25 || Math.hypot(t.getX() - getX(), t.getZ() - getZ()) > 7 || !t.onGround()) return false;
        Path path = getNavigation().getPath();
        // If his path is finished or cannot reach the target, the perch counts as unreachable.
        return getNavigation().isDone() || path == null || !path.canReach();
    }

    /** Breaks the ground under them and pulls them in. */
    private void unperch(Player t) {
        perchT = 0;
        nextUnperch = tickCount + 60 + random.nextInt(30);
        shatterUnder(t);
        nextGrab = Math.max(nextGrab, tickCount + 120);
        startPulse(t, true);
    }

    /** Breaks the column under their feet, down to his level and at most six blocks. */
    private void shatterUnder(Player t) {
        ServerLevel level = server();
        if (!BossGriefing.allowed(level)) return;
        BlockPos on = t.getOnPos();
        int bottom = Mth.floor(getY());
        boolean broke = false;
        // Only blocks at or above his feet are broken, at most six, counting down from the one the
        // target stands on.
        for (int y = on.getY(); y >= bottom && y > on.getY() - 6; y--) {
            BlockPos p = new BlockPos(on.getX(), y, on.getZ());
            BlockState st = level.getBlockState(p);
            // Air, unbreakable blocks and protected blocks are skipped, but the loop keeps going
            // past them.
            if (st.isAir() || st.getDestroySpeed(level, p) < 0
                || StoryProtection.protectedAt(level, p)) continue;
            level.destroyBlock(p, true, this);
            broke = true;
        }
        if (broke) {
            level.sendParticles(red(1.6f), on.getX() + .5, on.getY() + .5, on.getZ() + .5,
                30, .4, .8, .4, .05);
        }
    }

    private void blinkBehind(Player t) {
        Vec3 back = t.getLookAngle().multiply(1, 0, 1);
        // A target looking straight up or down has no horizontal look, so he lands behind them on
        // +z instead.
        back = back.lengthSqr() < .0001 ? new Vec3(0, 0, 1) : back.normalize();
        // Only onto solid ground, and inside the chamber.
        Vec3 to = ground(t.getX() - back.x * 2.2, t.getY() + 1, t.getZ() - back.z * 2.2);
        // 529 is 23 squared: the chamber blink is limited to 23 blocks from the centre.
        if (to == null || (!free() && to.distanceToSqr(MalekithFight.CENTRE) > 529)) return;
        puff();
        teleportTo(to.x, to.y, to.z);
        getNavigation().stop();
        face(t);
        puff();
        swing(InteractionHand.MAIN_HAND);
        doHurtTarget(t);
        meleeCd = 18;
    }

    private void puff() {
        server().sendParticles(red(1.8f), getX(), getY() + 1, getZ(), 40, .4, .9, .4, .02);
        server().sendParticles(ParticleTypes.LARGE_SMOKE,
            getX(), getY() + 1, getZ(), 16, .3, .8, .3, .02);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.HOSTILE, 1.5f, .5f);
    }

    private void nova(double r, float dmg) {
        cast();
        ServerLevel level = server();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            getBoundingBox().inflate(r), e -> e.isAlive() && !ally(e))) {
            Vec3 away = e.position().subtract(position()).multiply(1, 0, 1);
            // An entity right on top of him is pushed along +x.
            away = away.lengthSqr() < .0001 ? new Vec3(1, 0, 0) : away.normalize();
            // invulnerableTime is reset so this damage lands even right after another hit.
            e.invulnerableTime = 0;
            e.hurt(damageSources().indirectMagic(this, this), dmg);
            e.setDeltaMovement(away.x * 1.8, .6, away.z * 1.8);
            e.hurtMarked = true;
        }
        // An outward ring of red at ground level.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            level.sendParticles(red(1.6f), getX() + Math.cos(a) * 1.5, getY() + .3, getZ() + Math.sin(a) * 1.5,
                2, Math.cos(a) * .3, .05, Math.sin(a) * .3, .3);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_CAST_SPELL,
            SoundSource.HOSTILE, 2, .5f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, .8f, .6f);
    }

    // ---- The pulse ---------------------------------------------------------------------------

    /** Winds up a pulse at them that pulls or pushes; a forcefield turns it away. */
    private void startPulse(LivingEntity t, boolean pull) {
        if (t instanceof Player p && Forcefield.shields(p)) {
            repelled(p);
            return;
        }
        pulseAt = tickCount + 12;
        pulsePull = pull;
        entityData.set(GRAB, t.getId());
        entityData.set(PULSE, PULSE_GATHER);
        entityData.set(CAST, 18);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK,
            SoundSource.HOSTILE, 2, pull ? .5f : .8f);
    }

    private void pulsing() {
        Entity e = level().getEntity(grabbed());
        if (!(e instanceof LivingEntity t) || !t.isAlive()) {
            release();
            return;
        }
        face(t);
        ServerLevel level = server();
        // The hand out front.
        Vec3 hand = position().add(getLookAngle().multiply(1, 0, 1).normalize().scale(.8))
            .add(0, 1.4, 0);
        if (tickCount < pulseAt) {
            level.sendParticles(red(1f), hand.x, hand.y, hand.z, 4, .2, .2, .2, .02);
            return;
        }
        pulseAt = -1;
        // The forcefield is checked again at release, so a shield raised during the wind-up still
        // turns the pulse away.
        if (t instanceof Player p && Forcefield.shields(p)) {
            repelled(p);
            release();
            return;
        }
        Vec3 away = t.position().subtract(position()).multiply(1, 0, 1);
        double dist = away.length();
        // A target standing right on top of him is pushed along +x instead of getting a zero
        // vector.
        away = dist < .001 ? new Vec3(1, 0, 0) : away.scale(1 / dist);
        if (pulsePull) {
            // The pull grows with distance, up to a cap.
            double k = Math.min(2.6, .3 + dist * .14);
            t.setDeltaMovement(-away.x * k, .45, -away.z * k);
        } else {
            t.setDeltaMovement(away.x * 2.3, .55, away.z * 2.3);
        }
        t.hurtMarked = true;
        t.fallDistance = 0;
        t.invulnerableTime = 0;
        t.hurt(damageSources().indirectMagic(this, this), stage() == STAGE_AETHER ? 8f : 6f);
        Vec3 to = t.position().add(0, t.getBbHeight() * .5, 0);
        for (int i = 0; i <= 16; i++) {
            Vec3 p = hand.lerp(to, i / 16.0);
            level.sendParticles(red(1.4f), p.x, p.y, p.z, 2, .08, .08, .08, 0);
        }
        level.sendParticles(red(2f), to.x, to.y, to.z, 24, .4, .5, .4, .05);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM,
            SoundSource.HOSTILE, .9f, pulsePull ? 1.2f : 1.6f);
        entityData.set(PULSE, PULSE_LOOSE);
        // PULSE_LOOSE holds for five ticks so the release pose shows. customServerAiStep then
        // clears it.
        pulseEnd = tickCount + 5;
    }

    /** A forcefield turned the pulse away. */
    private void repelled(Player target) {
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 1.4f);
        server().sendParticles(red(1.2f), target.getX(), target.getY() + 1, target.getZ(),
            30, .8, .9, .8, .02);
    }

    /** Ends any pulse. */
    public void release() {
        entityData.set(GRAB, -1);
        entityData.set(PULSE, PULSE_NONE);
        pulseAt = -1;
        pulseEnd = -1;
    }

    // ---- Holding the players for a scene -----------------------------------------------------

    /** Sets everyone down side by side on the watch line, looking at one point. */
    private void setDownToWatch(Vec3 lookAt) {
        // Old positions are dropped. A player who joins later is held wherever they first stand,
        // through computeIfAbsent in holdPlayers.
        held.clear();
        List<ServerPlayer> all = fighters();
        for (int i = 0; i < all.size(); i++) {
            ServerPlayer p = all.get(i);
            Flight.stop(p);
            // Players stand 2 apart, centred on z .5 and kept to ±8. Example: three players stand
            // at z -1.5, .5 and 2.5.
            double z = .5 + Mth.clamp((i - (all.size() - 1) / 2.0) * 2.0, -8, 8);
            Vec3 at = ground(WATCH_X, 67, z);
            if (at == null) at = new Vec3(WATCH_X, 65, z);
            double dx = lookAt.x - at.x, dz = lookAt.z - at.z;
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
            // The pitch is measured from eye height, 1.62 above the feet.
            float pitch = (float) -(Mth.atan2(lookAt.y - (at.y + 1.62), Math.hypot(dx, dz)) * Mth.RAD_TO_DEG);
            p.teleportTo(server(), at.x, at.y, at.z, Set.of(), yaw, pitch);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
            held.put(p.getUUID(), at);
            Cutscenes.hold(p, 5);
        }
    }

    /** Puts anyone who moved back where they were held. */
    private void holdPlayers() {
        for (ServerPlayer p : fighters()) {
            Vec3 at = held.computeIfAbsent(p.getUUID(), u -> p.position());
            // .04 is a 0.2-block drift allowed before the player is pulled back.
            if (p.position().distanceToSqr(at) > .04) {
                p.teleportTo(server(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            Cutscenes.hold(p, 5);
        }
    }

    // ---- Stage 2: the pause ------------------------------------------------------------------

    private void startPause() {
        entityData.set(STAGE, STAGE_PAUSE);
        entityData.set(PHASE_T, 0);
        release();
        getNavigation().stop();
        bossBar.setVisible(false);
        glideFrom = position();
        setNoGravity(true);
        for (Entity e : level().getEntities((Entity) null, getBoundingBox().inflate(FIGHT_RANGE),
            e -> e instanceof MagicOrbEntity)) e.discard();
        setDownToWatch(MalekithFight.CENTRE.add(0, 3, 0));
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_CURSE,
            SoundSource.HOSTILE, 2f, .5f);
    }

    private void pausing() {
        ServerLevel level = server();
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        holdPlayers();

        ChamberEntity chamber = MalekithFight.chamber(level);

        if (t == P_SPEAK) say("dialogue.melmelix.malekith.aether", 150);

        // He glides in an arc to the seal.
        if (t < P_TOUCH) {
            // The glide finishes at tick 47 of the 55 before the touch. The smoothstep eases it in
            // and out, and the sine arc lifts him up to 1.2 in the middle.
            double k = Mth.clamp(t / 47.0, 0, 1);
            k = k * k * (3 - 2 * k);
            Vec3 from = glideFrom == null ? position() : glideFrom;
            Vec3 at = from.lerp(TOUCH, k).add(0, Math.sin(k * Math.PI) * 1.2, 0);
            setPos(at);
            setDeltaMovement(Vec3.ZERO);
            face(MalekithFight.CENTRE.x, MalekithFight.CENTRE.z);
        } else if (t < P_SKIN_TO) {
            setPos(TOUCH);
            setDeltaMovement(Vec3.ZERO);
            face(MalekithFight.CENTRE.x - 5, getZ());
        }

        if (t == P_TOUCH) {
            if (chamber != null) chamber.surge(true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 3f, .4f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_EMERGE,
                SoundSource.HOSTILE, 2f, .7f);
        }
        // Red streams run into his hand while he draws on the seal.
        if (t >= P_TOUCH && t < P_SKIN_TO) {
            if (t % 2 == 0) {
                Vec3 hand = position().add(-.6, 1.4, 0);
                for (int i = 0; i < 3; i++) {
                    double y = 66 + random.nextDouble() * 10;
                    double z = (random.nextDouble() - .5) * 3;
                    Vec3 from2 = new Vec3(2.1, y, z);
                    Vec3 v = hand.subtract(from2).scale(.12);
                    level.sendParticles(red(1.3f), from2.x, from2.y, from2.z, 0, v.x, v.y, v.z, 1);
                }
            }
            if (t % 20 == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RESPAWN_ANCHOR_AMBIENT,
                    SoundSource.HOSTILE, 2f, .5f);
            }
        }

        if (t == P_CRUMBLE_FROM) MalekithFight.startCrumble(level);
        // The remaining tick count is passed in, so the crumble can spread its work over ticks 86
        // to 175.
        if (t > P_CRUMBLE_FROM && t <= P_CRUMBLE_TO) MalekithFight.crumbleTick(level,
            P_CRUMBLE_TO - t + 1);
        // The arena bound holds from the crumble onward, for the rest of the pause.
        if (t >= P_CRUMBLE_FROM) MalekithFight.bound(level);

        if (t == P_SKIN_FROM) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.5f, .6f);
        }

        // He rises and grows.
        if (t >= P_RISE_FROM) {
            // The rise starts from wherever he stands at that tick.
            if (t == P_RISE_FROM) {
                glideFrom = position();
                if (chamber != null) chamber.surge(false);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 3f, .5f);
            }
            double k = Mth.clamp((t - P_RISE_FROM) / (double) (P_RISE_TO - P_RISE_FROM), 0, 1);
            k = k * k * (3 - 2 * k);
            setPos(glideFrom.lerp(RISE, k));
            setDeltaMovement(Vec3.ZERO);
            face(WATCH_X, .5);                 // faces the watching players
            if (t % 3 == 0) {
                level.sendParticles(red(1.6f), getX(), getY() + 1, getZ(),
                    6, .5, .9, .5, .02);
            }
            // His growth spans the rise plus the 30-tick hold (165 to 235), so he only reaches
            // full size at P_END.
            float grow = (float) Mth.clamp((t - P_RISE_FROM) / (double) (P_END - P_RISE_FROM), 0, 1);
            entityData.set(ORB, ORB_SIZE * grow);
            scaleTo(1 + (AETHER_SCALE - 1) * grow);
        }

        if (t >= P_END) {
            startAether();
        }
    }

    /** Stage 3: the aether form. */
    private void startAether() {
        entityData.set(STAGE, STAGE_AETHER);
        entityData.set(PHASE_T, 0);
        held.clear();
        boost();
        scaleTo(AETHER_SCALE);
        // He is healed in full for the new stage, and the floors begin again from this full
        // health.
        setHealth(getMaxHealth());
        spawnCrystals();
        bossBar.setVisible(true);
        bossBar.setName(Component.translatable("entity.melmelix.malekith_aether"));
        // The circle angle starts from his position relative to the origin.
        circle = Math.atan2(getZ(), getX());
        this.nextShot = tickCount + 30;
        this.nextBig = tickCount + 50;
        this.nextBarrage = tickCount + 140;
        this.nextHounds = tickCount + 70;
        this.nextIce = tickCount + 90;
        this.nextLightning = tickCount + 140;
        this.nextStorm = tickCount + 260;
        this.nextTeleport = tickCount + 120;
        this.nextPulse = tickCount + 160;
        entityData.set(ORB, ORB_SIZE);
        entityData.set(MODE, MODE_NONE);
        server().sendParticles(ParticleTypes.FLASH,
            getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 4f, .6f);
    }

    // ---- Stage 3: the aether fight -----------------------------------------------------------

    /** More armour, toughness and attack damage. */
    private void boost() {
        modifier(Attributes.ARMOR, AETHER_ARMOR, 8);
        modifier(Attributes.ARMOR_TOUGHNESS, AETHER_TOUGH, 6);
        modifier(Attributes.ATTACK_DAMAGE, AETHER_STRENGTH, 10);
    }

    /** Sets his size through a scale modifier; at or below 1 the modifier is removed. */
    private void scaleTo(float scale) {
        AttributeInstance a = getAttribute(Attributes.SCALE);
        if (a == null) return;
        // At scale 1 or less, any modifier is removed. Otherwise scale adds scale - 1 on top of
        // the base size.
        if (scale <= 1.001f) {
            a.removeModifier(AETHER_SCALE_ID);
        } else {
            a.addOrUpdateTransientModifier(new AttributeModifier(AETHER_SCALE_ID, scale - 1.0,
                AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private void unboost() {
        for (Holder<Attribute> a : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.ATTACK_DAMAGE, Attributes.MAX_HEALTH, Attributes.SCALE)) {
            AttributeInstance i = getAttribute(a);
            if (i != null) {
                i.removeModifier(AETHER_ARMOR);
                i.removeModifier(AETHER_TOUGH);
                i.removeModifier(AETHER_STRENGTH);
                i.removeModifier(AETHER_HEALTH);
                i.removeModifier(AETHER_SCALE_ID);
            }
        }
        // Health is clamped after the health modifier comes off. This calls super so the floors
        // are skipped.
        if (getHealth() > getMaxHealth()) super.setHealth(getMaxHealth());
    }

    private void modifier(Holder<Attribute> attr, ResourceLocation id, double amount) {
        AttributeInstance i = getAttribute(attr);
        if (i != null) i.addOrUpdateTransientModifier(new AttributeModifier(id, amount,
            AttributeModifier.Operation.ADD_VALUE));
    }

    private void aether() {
        ServerLevel level = server();

        if (!free())
            MalekithFight.bound(level);
        tickStrikes();
        tickStorms();
        tickCrystals();

        // The ultimate and the stun each take over the whole tick. No attacks or flying happen
        // while either runs.
        if (ultT >= 0) {
            ultimate();
            return;
        }

        if (stunT > 0) {
            stunnedTick();
            return;
        }

        // The blast pose lasts BLAST_SHOW ticks.
        if (entityData.get(MODE) == MODE_BLAST) {
            int t = phaseTicks() + 1;
            entityData.set(PHASE_T, t);
            if (t >= BLAST_SHOW) entityData.set(MODE, MODE_NONE);
        }

        // The orb drifts back toward resting size by .1 each tick after a charge.
        orbTo(ORB_SIZE, .1f);

        if (pendingUlt) {
            pendingUlt = false;
            startUltimate();
            return;
        }

        Player t = target();
        fly(t);

        if (tickCount % 3 == 0) {
            level.sendParticles(red(1.1f), getX(), getY() + 2, getZ(), 2, 1.2, 2, 1.2, 0);
        }

        if (t == null) {
            release();
            return;
        }
        setTarget(t);
        face(t);

        // Idle hounds go for his target.
        for (Entity h : hounds()) {
            if (h instanceof AetherHoundEntity hh && hh.getTarget() == null) hh.setTarget(t);
        }

        if (pulseAt >= 0) {
            pulsing();
            return;
        }
        boolean sees = hasLineOfSight(t);

        // A barrage fires a shot every five ticks and holds everything else.
        if (barrageLeft > 0) {
            if (tickCount % 5 == 0 && sees) { strike(t, 12); barrageLeft--; }
            return;
        }

        // Too long too close and he teleports away.
        close = distanceToSqr(t) < 20.25 ? close + 1 : 0;
        if (close > 25) {
            close = 0;
            teleportAway(t);
            return;
        }

        // One big move at a time, picked at random from those that are ready.
        if (tickCount >= nextBig) {
            List<Runnable> can = new ArrayList<>();
            if (tickCount >= nextBarrage && sees) can.add(() -> {
                nextBarrage = tickCount + 200 + random.nextInt(60);
                barrageLeft = 6;
                cast();
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK,
                    SoundSource.HOSTILE, 3, .5f);
            });
            if (tickCount >= nextHounds && hounds().size() < 8) can.add(() -> hounds(t));
            if (tickCount >= nextIce && sees) can.add(() -> ice(t));
            if (tickCount >= nextLightning) can.add(() -> lightning(t));
            if (tickCount >= nextStorm && storms.isEmpty()) can.add(() -> storm(t));
            if (tickCount >= nextTeleport) can.add(() -> teleportAway(t));
            if (tickCount >= nextPulse && sees && distanceToSqr(t) < 900) can.add(() -> {
                nextPulse = tickCount + 150 + random.nextInt(70);
                startPulse(t, distanceToSqr(t) > 100 || random.nextBoolean());
            });
            if (!can.isEmpty()) {
                can.get(random.nextInt(can.size())).run();
                // The delay before the next big move is only reset when a move was actually used.
                nextBig = tickCount + 50 + random.nextInt(35);
                return;
            }
        }

        if (tickCount >= nextShot && sees) {
            nextShot = tickCount + 28 + random.nextInt(18);
            strike(t, 14);
        }
    }

    /** Circles his target (or the centre) in the air; in the chamber he stays within 18 blocks of it. */
    private void fly(Player t) {
        circle += .012;
        Vec3 c = t == null ? centre() : t.position();
        double r = 9 + Math.sin(tickCount * .02) * 3;
        double x = c.x + Math.cos(circle) * r;
        double z = c.z + Math.sin(circle) * r;
        double d = Math.hypot(x - MalekithFight.CENTRE.x, z - MalekithFight.CENTRE.z);
        double max = 18;
        // In the chamber the circle point is pulled back onto the 18-block ring around the centre.
        // The free fight has no limit here.
        if (d > max && !free()) {
            x = MalekithFight.CENTRE.x + (x - MalekithFight.CENTRE.x) * max / d;
            z = MalekithFight.CENTRE.z + (z - MalekithFight.CENTRE.z) * max / d;
        }
        double lift = Math.sin(tickCount * .12) * .9;
        double y = (free() ? c.y + 4 : Math.max(68, c.y + 4)) + lift;
        // Eases toward the wanted spot.
        Vec3 want = new Vec3(x, y, z).subtract(position());
        double len = want.length();
        // Speed grows with distance, from .08 up to a cap of .62 per tick, and is eased in at 12%
        // each tick so the turns stay smooth.
        Vec3 v = len < .001 ? Vec3.ZERO : want.scale(Math.min(.62, .08 + len * .1) / len);
        setDeltaMovement(getDeltaMovement().lerp(v, .12));
        if (tickCount % 26 == 0) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.HOSTILE, 2.5f, .5f);
        }
    }

    @Override
    public void travel(Vec3 input) {
        // In the aether form he moves by his own velocity only.
        if (stage() == STAGE_AETHER && isEffectiveAi()) {
            move(MoverType.SELF, getDeltaMovement());
            calculateEntityAnimation(false);
            return;
        }
        super.travel(input);
    }

    // ---- The crystals ------------------------------------------------------------------------

    private void spawnCrystals() {
        ServerLevel level = server();
        // Clear this fight's old crystals before spawning the ones not yet broken.
        for (Entity e : level.getEntities((Entity) null,
            new AABB(centre(), centre()).inflate(60),
            e -> e instanceof AetherCrystalEntity c && (!free() || c.bossId() == getId()))) e.discard();
        for (int i = 0; i < 4; i++) {
            // Broken slots stay broken for the rest of the fight.
            if (!crystalGone[i]) level.addFreshEntity(AetherCrystalEntity.create(level, this, i, false, drift(i)));
        }
    }

    /** Where a crystal drifts: on a slowly turning circle near the arena's edge, bobbing. */
    private Vec3 drift(int slot) {
        double a = slot * Math.PI / 2 + tickCount * .004;
        double r = arenaR() - 3;
        Vec3 c = centre();
        return new Vec3(c.x + Math.cos(a) * r,
            floorY() + 5 + Math.sin(tickCount * .05 + slot) * 1.2,
            c.z + Math.sin(a) * r);
    }

    /** Where a crystal stands during the ultimate: low, at the arena's edge. */
    private Vec3 post(int slot) {
        double a = slot * Math.PI / 2;
        double r = arenaR() - 2.5;
        Vec3 c = centre();
        return new Vec3(c.x + Math.cos(a) * r, floorY() + 1.5, c.z + Math.sin(a) * r);
    }

    private void tickCrystals() {
        boolean ult = ultT >= 0;
        for (AetherCrystalEntity c : crystals()) {
            if (ult) {
                // Fast while he rises, slower after.
                c.driftTo(post(c.slot()), ultT <= ULT_RISE ? .6 : .2);
            } else {
                c.driftTo(drift(c.slot()), .25);
            }
        }
    }

    /** His living crystals. */
    public List<AetherCrystalEntity> crystals() {
        return level().getEntitiesOfClass(AetherCrystalEntity.class,
            new AABB(centre(), centre()).inflate(60, 50, 60),
            c -> c.isAlive() && (!free() || c.bossId() == getId()));
    }

    /** Called when one of his crystals is broken. */
    protected void crystalBroken(AetherCrystalEntity c) {
        if (c.merged()) mergedGone = true;
        else crystalGone[Math.floorMod(c.slot(), 4)] = true;
        feeding.remove((Integer) c.getId());
        // Crystals broken during the first charge count toward the number needed the next time.
        if (ultT >= 0 && ultsDone == 0) brokenFirst++;
        if (ultT >= 0) {
            for (ServerPlayer p : fighters())
                p.displayClientMessage(Component.translatable("message.melmelix.chambers.crystal")
                    .withStyle(ChatFormatting.GOLD), true);
            // Each broken feeding crystal lowers the count. At zero the charge ends in a stun,
            // which counts the ultimate as broken.
            if (--mustBreak <= 0) stun();
        }
    }

    /** How much of the crystals that must still break is left, 0..1: the lowest healths, summed. */
    private float ultProgress() {
        // The bar tracks the weakest crystals among those that must still break. Example: with
        // mustBreak 2 and health fractions .3, .8 and 1, the bar shows (.3+.8)/2 = .55.
        if (mustBreak <= 0) return 0;
        List<Float> left = new ArrayList<>();
        for (Integer id : feeding) {
            if (level().getEntity(id) instanceof AetherCrystalEntity c && c.isAlive())
                left.add(c.getHealth() / c.getMaxHealth());
        }
        Collections.sort(left);
        float sum = 0;
        for (int i = 0; i < Math.min(mustBreak, left.size()); i++) sum += left.get(i);
        return Mth.clamp(sum / Math.max(1, ultTotal), 0, 1);
    }


    private int ultTotal;
    // ---- The ultimate ------------------------------------------------------------------------

    private void startUltimate() {
        ultT = 0;
        ultFrom = position();
        barrageLeft = 0;
        release();

        boolean last = ultsDone >= 1;
        ultCharge = last ? ULT2_CHARGE : ULT_CHARGE;
        feeding.clear();
        List<AetherCrystalEntity> standing = crystals();
        // The merged crystal is only offered once, so a later charge with no crystals left stuns
        // straight away.
        if (standing.isEmpty() && last && !mergedUsed) {
            // With no crystals left, the last ultimate gets one merged crystal, once.
            mergedUsed = true;
            AetherCrystalEntity m = AetherCrystalEntity.create(level(), this, 0, true,
                centre().add(0, 2, 0));
            level().addFreshEntity(m);
            standing = List.of(m);
            server().sendParticles(red(2.5f), m.getX(), m.getY() + 1.5, m.getZ(), 80,
                1, 1.5, 1, .1);
        }
        for (AetherCrystalEntity c : standing) {
            c.setHealth(c.getMaxHealth());
            c.setBeaming(true);
            feeding.add(c.getId());
            BossFights.Fight f = BossFights.of(this);
            if (f != null) f.boss(c);
        }
        // The first ultimate needs two breaks in total, so crystals broken during an earlier
        // charge count toward them. Example: with one broken before, one more must break. The last
        // ultimate needs every standing crystal broken.
        mustBreak = last ? standing.size() : Math.min(Math.max(0, 2 - brokenFirst), standing.size());
        // Kept at least 1 so ultProgress never divides by zero.
        ultTotal = Math.max(1, mustBreak);
        entityData.set(MODE, MODE_CHARGE);
        entityData.set(PHASE_T, 0);
        bossBar.setColor(BossEvent.BossBarColor.RED);
        bossBar.setName(Component.translatable(last
            ? "boss.melmelix.malekith_channel_last" : "boss.melmelix.malekith_channel"));
        bossBar.setProgress(1f);
        say(last ? "dialogue.melmelix.malekith.ultimate_last"
            : "dialogue.melmelix.malekith.ultimate", 110);
        for (ServerPlayer p : fighters()) {
            p.displayClientMessage(Component.translatable(last
                ? "message.melmelix.chambers.ultimate_last"
                : "message.melmelix.chambers.ultimate")
                .withStyle(ChatFormatting.RED), true);
        }
        // The last one brings hounds and soldiers too.
        if (last) {
            Player t = target();
            if (t != null) { hounds(t); soldiers(t); }
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN,
            SoundSource.HOSTILE, 3f, .5f);
        // If nothing has to break, for example when no crystals are left, the charge ends as
        // stunned right away.
        if (mustBreak <= 0) stun();
    }

    /** Rises to the ultimate spot, grows the orb, and blasts when the charge is full. */
    private void ultimate() {
        ServerLevel level = server();
        ultT++;
        entityData.set(PHASE_T, ultT);

        Vec3 spot = free() ? new Vec3(centre().x, floorY() + 9, centre().z) : ULT_SPOT;
        if (ultT <= ULT_RISE) {
            double k = ultT / (double) ULT_RISE;
            k = k * k * (3 - 2 * k);
            setPos(ultFrom.lerp(spot, k));
        } else {
            setPos(spot.add(0, Math.sin(ultT * .08) * .3, 0));
        }
        setDeltaMovement(Vec3.ZERO);
        Player facing = free() ? target() : null;
        if (facing != null) face(facing); else face(WATCH_X, .5);

        // The charge only starts filling after the rise. Example: at ultT 300 with a charge of
        // 520, k = 260/520 = .5 and the orb is 11.5.
        float k = Mth.clamp((float) (ultT - ULT_RISE) / ultCharge, 0, 1);
        entityData.set(ORB, ORB_SIZE + (ORB_MAX - ORB_SIZE) * k);
        bossBar.setProgress(ultProgress());

        Vec3 orb = orbAt();
        if (ultT > ULT_RISE) {
            Vec3 hand = position().add(0, 2.3 * getScale(), 0);
            level.sendParticles(red(1.6f), hand.x, hand.y, hand.z, 2, .3, .4, .3, .03);
            if (ultT % 10 == 0)
                level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.HOSTILE, 3f, .5f + k);
            // The heartbeat quickens as the charge builds.
            int beat = k > .85f ? 10 : k > .6f ? 20 : 40;
            if (ultT % beat == 0)
                level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.HOSTILE, 4f, .6f + k * .8f);
        }

        // If the charge runs out before enough crystals break, the ultimate is not counted as
        // broken and the floors stay where they are.
        if (ultT >= ULT_RISE + ultCharge) blast();
    }

    /** The ultimate goes off: {@link UltimateBlow} for players, {@link #BLAST_DAMAGE} for anything else in the arena. */
    private void blast() {
        ServerLevel level = server();
        Vec3 orb = orbAt();
        AABB arena = new AABB(centre(), centre())
            .inflate(arenaR() + 4, 60, arenaR() + 4);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            arena, e -> e.isAlive() && !ally(e))) {
            if (e instanceof ServerPlayer sp) {
                UltimateBlow.strike(sp, this);
            } else {
                e.invulnerableTime = 0;
                e.hurt(damageSources().indirectMagic(this, this), BLAST_DAMAGE);
            }
        }
        level.sendParticles(red(4f), orb.x, orb.y, orb.z,
            300, 8, 6, 8, .4);
        level.sendParticles(red(2f), orb.x, orb.y, orb.z,
            200, 16, 8, 16, .1);

        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
            orb.x, orb.y, orb.z, 8, 8, 4, 8, 0);
        level.sendParticles(ParticleTypes.FLASH,
            orb.x, orb.y, orb.z, 3, 2, 2, 2, 0);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 6f, .4f);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
            SoundSource.HOSTILE, 6f, .5f);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.WITHER_DEATH,
            SoundSource.HOSTILE, 3f, .4f);

        endUltimate(MODE_BLAST, false);

        // The blast pose is given time before the next big move.
        nextBig = tickCount + BLAST_SHOW + 50;
    }

    /** The crystals broke in time: the ultimate ends and he is stunned. */
    private void stun() {
        stunT = STUN_TICKS;
        endUltimate(MODE_STUNNED, true);
        server().sendParticles(red(2f), orbAt().x, orbAt().y, orbAt().z, 60, .8, .8, .8, .1);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
            SoundSource.HOSTILE, 3f, .6f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
            SoundSource.HOSTILE, 2f, .5f);
        for (ServerPlayer p : fighters()) {
            p.displayClientMessage(Component.translatable("message.melmelix.chambers.stunned")
                .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Ends the ultimate; {@code broken} counts it as broken by the crystals. */
    private void endUltimate(int mode, boolean broken) {
        ultT = -1;
        if (broken) ultsDone++;
        for (AetherCrystalEntity c : crystals()) c.setBeaming(false);
        feeding.clear();
        entityData.set(MODE, mode);
        entityData.set(PHASE_T, 0);
        bossBar.setColor(BossEvent.BossBarColor.RED);
        bossBar.setName(Component.translatable("entity.melmelix.malekith_aether"));
        bossBar.setProgress(getHealth() / getMaxHealth());
    }

    /** Adds a summon to the running boss fight, if there is one. */
    private void addToFight(Entity add) {
        BossFights.Fight f = BossFights.of(this);
        if (f != null) f.minion(add);
    }

    /** Dark elf soldiers around the arena, three plus one per extra fighter, up to six. */
    private void soldiers(Player t) {
        ServerLevel level = server();
        // With one fighter 3 soldiers come, and with four or more, 6.
        int n = 3 + Math.min(3, fighters().size() - 1);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2, d = 6 + random.nextDouble() * 8;
            Vec3 at = ground(centre().x + Math.cos(a) * d, floorY() + 3, centre().z + Math.sin(a) * d);
            if (at == null) continue;
            DarkElfEntity elf = DarkElfEntity.summoned(level, at, random.nextFloat() * 360);
            elf.addTag(MINION_TAG);
            elf.setPersistenceRequired();
            elf.setTarget(t);
            level.addFreshEntity(elf);
            addToFight(elf);
            level.sendParticles(red(2f), at.x, at.y + 1, at.z, 40, .4, .8, .4, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + .5, at.z, 10, .3, .4, .3, .02);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
            SoundSource.HOSTILE, 3, .4f);
    }

    /** Stunned: he sinks to the ground; when it ends he teleports away. */
    private void stunnedTick() {
        stunT--;
        orbTo(ORB_SIZE, .6f);
        Vec3 ground = free() ? freeGround()
            : new Vec3(8, 66, .5);
        Vec3 d = ground.subtract(position());
        double len = d.length();
        setPos(len < .3 ? ground : position().add(d.scale(Math.min(.45, len) / len)));
        setDeltaMovement(Vec3.ZERO);

        if (tickCount % 4 == 0)
            server().sendParticles(ParticleTypes.CRIT,
                getX(), getY() + 2 * getScale(), getZ(), 3, .6, .2, .6, .05);

        if (stunT <= 0) {
            entityData.set(MODE, MODE_NONE);
            Player t = target();
            if (t != null) teleportAway(t);
            nextBig = tickCount + 40;
        }
    }

    /** Where the orb is now. */
    private Vec3 orbAt() {
        return position().add(orbOffset(entityData.get(ORB), getScale()));
    }

    /** A magic orb from his orb, leading the target. */
    private void strike(Player t, float damage) {
        Vec3 at = t.getEyePosition().subtract(0, .4, 0)
            .add(t.getDeltaMovement().scale(4));
        MagicOrbEntity.shootFrom(this, orbAt(), at,
            CRIMSON, .4f, damage, 1.6);
        server().sendParticles(red(1.6f), orbAt().x, orbAt().y, orbAt().z,
            8, .25, .25, .25, .05);
    }

    private void orbTo(float size, float rate) {
        float now = entityData.get(ORB);
        if (now == size) return;
        entityData.set(ORB, now < size ? Math.min(size, now + rate) : Math.max(size, now - rate));
    }

    /** The living Aether Hounds around the arena. */
    public List<Entity> hounds() {
        return level().getEntities((Entity) null,
            new AABB(centre(), centre()).inflate(60, 40, 60),
            e -> e.isAlive() && e instanceof AetherHoundEntity);
    }

    private void hounds(Player t) {
        nextHounds = tickCount + 420 + random.nextInt(100);
        cast();
        ServerLevel level = server();
        // Hounds are capped at 8 alive. Each call brings 3 plus one per extra fighter, up to 5,
        // and fewer when spots fail.
        int n = Math.min(8 - hounds().size(), 3 + Math.min(2, fighters().size() - 1));
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2, d = 4 + random.nextDouble() * 4;
            Vec3 at = ground(t.getX() + Math.cos(a) * d, t.getY() + 2, t.getZ() + Math.sin(a) * d);
            // Only on ground, and within the chamber.
            if (at == null) continue;
            // 484 is 22 squared. The check uses only horizontal distance to the centre.
            if (!free() && at.distanceToSqr(MalekithFight.CENTRE.x, at.y, MalekithFight.CENTRE.z) > 484) continue;
            AetherHoundEntity hound = ModEntities.AETHER_HOUND.get().create(level);
            if (hound == null) continue;
            hound.moveTo(at.x, at.y, at.z, random.nextFloat() * 360, 0);
            hound.addTag(MINION_TAG);
            hound.setPersistenceRequired();
            hound.setTarget(t);
            level.addFreshEntity(hound);
            addToFight(hound);
            level.sendParticles(red(2f), at.x, at.y + .5, at.z, 40, .4, .5, .4, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + .3, at.z, 10, .3, .2, .3, .02);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 3, .5f);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.WOLF_GROWL, SoundSource.HOSTILE, 2, .5f);
    }

    /** A fan of seven frost shards, leading the target. */
    private void ice(Player t) {
        nextIce = tickCount + 100 + random.nextInt(50);
        cast();
        Vec3 start = getEyePosition().add(getLookAngle().scale(.9)).subtract(0, .3, 0);
        Vec3 aim = t.getEyePosition().subtract(0, .3, 0)
            .add(t.getDeltaMovement().scale(6));
        Vec3 dir = aim.subtract(start);
        int n = 7;
        for (int i = 0; i < n; i++) {
            // The shards spread .12 radians apart. Example: seven shards span -.36 to .36.
            double off = (i - (n - 1) / 2.0) * .12;
            Vec3 d = dir.yRot((float) off);
            FrostShardEntity.throwAt(this, start, start.add(d), 12f, 1.5);
        }
        server().sendParticles(ParticleTypes.SNOWFLAKE,
            start.x, start.y, start.z, 20, .4, .4, .4, .05);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
            SoundSource.HOSTILE, 1.5f, .6f);
    }

    // ---- Lightning: marked strikes around the target, falling one after another ---------------

    private void lightning(Player t) {
        nextLightning = tickCount + 200 + random.nextInt(60);
        cast();
        int n = 7 + random.nextInt(3);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // The first bolt always lands on the target's spot. The rest fall 7 ticks apart,
            // starting 22 ticks later.
            double d = i == 0 ? 0 : 1.5 + random.nextDouble() * 5.5;
            double x = t.getX() + Math.cos(a) * d, z = t.getZ() + Math.sin(a) * d;
            Vec3 g = ground(x, t.getY() + 1, z);
            // Spots with no ground get no bolt, so fewer may fall.
            if (g != null) strikes.add(new double[]{g.x, g.y, g.z, tickCount + 22 + i * 7});
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_THUNDER.value(),
            SoundSource.HOSTILE, 2, .6f);
    }

    private void tickStrikes() {
        if (strikes.isEmpty()) return;
        ServerLevel level = server();
        for (int i = strikes.size() - 1; i >= 0; i--) {
            double[] s = strikes.get(i);
            // s[3] holds the tick the bolt falls on, so left counts down to it.
            int left = (int) s[3] - tickCount;
            if (left > 0) {
                // A spinning warning ring before the hit.
                if (left <= 22 && tickCount % 2 == 0) {
                    double a = tickCount * .6;
                    for (int k = 0; k < 4; k++) {
                        double b = a + k * Math.PI / 2;
                        level.sendParticles(red(1f), s[0] + Math.cos(b) * 1.2, s[1] + .1, s[2] + Math.sin(b) * 1.2,
                            1, 0, 0, 0, 0);
                    }
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, s[0], s[1] + .2, s[2], 2, .4, .1, .4, .05);
                }
                continue;
            }
            strikes.remove(i);
            level.addFreshEntity(RedBoltEntity.create(level, new Vec3(s[0], s[1], s[2])));
            level.playSound(null, s[0], s[1], s[2], SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2, .8f);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(s[0], s[1], s[2], s[0], s[1], s[2]).inflate(2.4, 3, 2.4),
                e -> e.isAlive() && !ally(e))) {
                if (Electric.immune(e)) continue;
                e.invulnerableTime = 0;
                Electric.hurt(e, damageSources().indirectMagic(this, this), 13f);
                e.setDeltaMovement(e.getDeltaMovement().add(0, .5, 0));
                e.hurtMarked = true;
            }
            level.sendParticles(red(2f), s[0], s[1] + .5, s[2], 20, .5, .5, .5, .05);
        }
    }

    // ---- A storm on the ground that follows the target ---------------------------------------

    private void storm(Player t) {
        nextStorm = tickCount + 300 + random.nextInt(80);
        cast();
        // It starts a few blocks off the target, on his side.
        Vec3 g = ground(t.getX(), t.getY() + 1, t.getZ());
        Vec3 at = g == null ? t.position() : g;
        Vec3 off = at.subtract(position()).multiply(1, 0, 1);
        off = off.lengthSqr() < .0001 ? Vec3.ZERO : off.normalize().scale(-4);
        // The fourth value is the storm's remaining life in ticks.
        storms.add(new double[]{at.x + off.x, at.y, at.z + off.z, 110});
        level().playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 2, .5f);
    }

    private void tickStorms() {
        if (storms.isEmpty()) return;
        ServerLevel level = server();
        Player t = target();
        for (int i = storms.size() - 1; i >= 0; i--) {
            double[] s = storms.get(i);
            s[3]--;
            if (s[3] <= 0) {
                storms.remove(i);
                level.sendParticles(ParticleTypes.CLOUD,
                    s[0], s[1] + 1.5, s[2], 30, 1, 1.2, 1, .1);
                continue;
            }

            // The column slowly follows the target.
            if (t != null) {
                Vec3 to = t.position().subtract(s[0], s[1], s[2]).multiply(1, 0, 1);
                if (to.lengthSqr() > .01) {
                    to = to.normalize().scale(.055);
                    s[0] += to.x;
                    s[2] += to.z;
                }
            }
            // Six rising spiral arms.
            double t2 = tickCount * .5;
            for (int k = 0; k < 6; k++) {
                double h = (k + tickCount % 6 / 6.0) * .9;   // climbing, then renewed below
                double a = t2 + k * 1.1;
                double rr = .5 + h * .45;                    // wider as it rises
                level.sendParticles(k % 2 == 0 ? red(1.5f) : ParticleTypes.CLOUD,
                    s[0] + Math.cos(a) * rr, s[1] + h, s[2] + Math.sin(a) * rr,
                    1, 0, .02, 0, 0);
            }
            if (tickCount % 10 == 0) {
                level.playSound(null, s[0], s[1], s[2], SoundEvents.ELYTRA_FLYING,
                    SoundSource.HOSTILE, .8f, .4f);
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(s[0], s[1], s[2], s[0], s[1], s[2]).inflate(8, 5, 8),
                e -> e.isAlive() && !ally(e))) {
                Vec3 in = new Vec3(s[0] - e.getX(), 0, s[2] - e.getZ());
                double d = in.length();
                if (d > 8) continue;
                // Swirl around, pull in, lift near the core; the core hurts.
                Vec3 swirl = new Vec3(-in.z, 0, in.x).normalize().scale(.06);
                // The pull weakens with distance and falls to a small value at the 8-block edge.
                Vec3 pull = d < .01 ? Vec3.ZERO : in.scale(.05 * (1 - d / 9) / d * 2);
                e.setDeltaMovement(e.getDeltaMovement().add(pull).add(swirl)
                    .add(0, d < 2.5 ? .06 : 0, 0));
                e.hurtMarked = true;
                // The core does 4 damage every 10 ticks, and resets invulnerability so that damage
                // always lands.
                if (d < 2.5 && tickCount % 10 == 0) {
                    e.invulnerableTime = 0;
                    e.hurt(damageSources().indirectMagic(this, this), 4f);
                }
            }
        }
    }

    private void teleportAway(Player t) {
        nextTeleport = tickCount + 140 + random.nextInt(60);
        puff();
        double a = random.nextDouble() * Math.PI * 2, r = 7 + random.nextDouble() * 9;
        // In the chamber the spot is picked around the centre, which sits at the origin, at height
        // 70 to 73.
        Vec3 to = new Vec3(Math.cos(a) * r, 70 + random.nextDouble() * 3, Math.sin(a) * r);
        if (free()) {
            // Around and above the target; stays put if the spot is blocked.
            to = new Vec3(t.getX() + Math.cos(a) * r,
                t.getY() + 6 + random.nextDouble() * 3, t.getZ() + Math.sin(a) * r);
            if (!level().noCollision(this,
                getBoundingBox().move(to.subtract(position())))) to = position();
        } else if (to.distanceToSqr(t.position()) < 36) {
            // Mirroring through the centre moves the spot away when it is within 6 of the target.
            to = new Vec3(-to.x, to.y, -to.z);  // not on top of them
        }
        teleportTo(to.x, to.y, to.z);
        // The flight circle's angle is reset to the new spot, so he does not snap back along his
        // old path.
        circle = Math.atan2(to.z - t.getZ(), to.x - t.getX());
        setDeltaMovement(Vec3.ZERO);
        puff();
    }

    // ---- Death -------------------------------------------------------------------------------

    /** Ends the fight at once: the free one dies, the chamber one goes to the fall. */
    @Override
    public boolean slay() {
        int st = stage();
        // SoulForm instances and the idle, pause and fallen stages cannot be slain.
        if (level().isClientSide || !isAlive() || fell || this instanceof SoulForm
            || (st != STAGE_FIGHT && st != STAGE_AETHER)) return false;
        if (free()) { kill(); return true; }
        slainSmall = st != STAGE_AETHER;
        pendingPause = pendingFall = pendingUlt = false;
        // Setting ultsDone to 2 puts his floor at 1 during the fall, and no further ultimate gets
        // queued.
        ultsDone = 2;
        // The call goes to super so the health floors are skipped.
        super.setHealth(1);
        startFall();
        return true;
    }

    /** Stops everything he has going and starts the fall. */
    private void startFall() {
        entityData.set(MODE, MODE_NONE);
        ultT = -1;
        stunT = 0;
        bossBar.setColor(BossEvent.BossBarColor.RED);
        entityData.set(STAGE, STAGE_FALLEN);
        entityData.set(PHASE_T, 0);
        release();
        clearMagic();
        bossBar.setVisible(false);
        glideFrom = position();
        setNoGravity(true);
        setDownToWatch(KNEEL.add(0, 1.2, 0));
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
            SoundSource.HOSTILE, 3f, .5f);
    }

    public void clearMagic() {
        strikes.clear();
        storms.clear();
        barrageLeft = 0;
        if (level() instanceof ServerLevel sl) {
            for (Entity h : hounds()) {
                sl.sendParticles(red(1.6f), h.getX(), h.getY() + .5, h.getZ(), 20, .3, .4, .3, 0);
                h.discard();
            }
            for (Entity e : sl.getEntities((Entity) null, getBoundingBox().inflate(FIGHT_RANGE),
                e -> e instanceof FrostShardEntity
                    || e instanceof MagicOrbEntity)) e.discard();
            // His crystals and his soldiers go too.
            for (Entity e : sl.getEntities((Entity) null,
                new AABB(centre(), centre()).inflate(70, 60, 70),
                e -> e != this && ((e instanceof AetherCrystalEntity c && (!free() || c.bossId() == getId()))
                    || (e instanceof DarkElfEntity && e.getTags().contains(MINION_TAG))))) {
                sl.sendParticles(red(1.6f), e.getX(), e.getY() + 1, e.getZ(), 30, .4, .8, .4, 0);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    e.getX(), e.getY() + 1, e.getZ(), 10, .3, .6, .3, .02);
                e.discard();
            }
        }
    }

    private void falling() {
        ServerLevel level = server();
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        holdPlayers();

        // The orb shrinks to nothing over 30 ticks.
        entityData.set(ORB, Math.max(0, ORB_SIZE * (1 - t / 30f)));
        // He shrinks back to normal size; slain before the aether form he stays at 1.
        scaleTo(slainSmall ? 1 : 1 + (AETHER_SCALE - 1) * (1 - Mth.clamp(t / 35f, 0, 1)));

        // During the sink the arena bound still holds. At F_FLASH the arena is restored.
        if (t < F_FLASH) {
            MalekithFight.bound(level);
            double k = Mth.clamp(t / 35.0, 0, 1);
            k = k * k * (3 - 2 * k);
            setPos((glideFrom == null ? position() : glideFrom).lerp(KNEEL, k));
            setDeltaMovement(Vec3.ZERO);
        } else {
            setPos(KNEEL);
            setDeltaMovement(Vec3.ZERO);
        }
        face(WATCH_X, .5);

        if (t == F_FLASH) {
            MalekithFight.restore(level);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.HOSTILE, 3f, .6f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.DEEPSLATE_PLACE,
                SoundSource.HOSTILE, 4f, .5f);
        }
        if (t == F_SPEAK) {
            say("dialogue.melmelix.malekith.defeated", 120);
        }
        // Particles and heartbeats build up to the burst.
        if (t >= F_SWELL && t < F_BURST) {
            // 65 is F_BURST minus F_SWELL. k climbs from 0 toward 1, and the heartbeat speeds up
            // from every 20 ticks to every 4.
            float k = (t - F_SWELL) / 65f;
            int n = 2 + (int) (k * 10);
            level.sendParticles(red(1.2f + k), getX(), getY() + 1, getZ(),
                n, .3 + k * .4, .7, .3 + k * .4, .02 + k * .05);
            if (t % Math.max(4, (int) (20 - k * 16)) == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.HOSTILE, 2f, .6f + k * .6f);
            }
            if (t == F_SWELL) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 3f, .5f);
            }
        }

        if (t == F_BURST) {
            level.sendParticles(red(3f), getX(), getY() + 1, getZ(),
                220, 1.2, 1.4, 1.2, .25);
            level.sendParticles(red(1.5f), getX(), getY() + 1, getZ(),
                120, 2.5, 2, 2.5, .05);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.FLASH,
                getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4f, .5f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_DEATH,
                SoundSource.HOSTILE, 2f, .6f);
            ExperienceOrb.award(level, position().add(0, 1, 0), 300);
            held.clear();
        }
        // A few ticks after the burst, the win is counted and he is removed. The fell flag blocks
        // a second ending.
        if (t >= F_BURST + 6) {
            fell = true;
            MalekithFight.won(level);
            discard();
        }
    }

    // ---- Health floors -----------------------------------------------------------------------

    @Override
    public void setHealth(float health) {
        // Raising health, clientside calls, and damage that is allowed to kill all pass straight
        // through; only a drop on the server is held at the stage floor.
        if (mayDie || level() == null || level().isClientSide || health >= getHealth()) {
            super.setHealth(health);
            return;
        }
        // Each stage holds his health at a floor; crossing it moves the fight on.
        int st = stage();
        // The floor depends on stage and on how many ultimates were broken. In the aether form it
        // is half health before the first, LAST_STAND (2%, so 20 of 1000) before the second, and
        // then 1, or 0 in the free fight. In the pause the floor is his current health, so he
        // takes no loss at all.
        float floor = st == STAGE_AETHER
            ? (ultsDone == 0 ? getMaxHealth() / 2f
            : ultsDone == 1 ? getMaxHealth() * LAST_STAND : free() ? 0f : 1f)
            : st == STAGE_IDLE ? 0f
            : st == STAGE_FALLEN ? 1f
            : st == STAGE_PAUSE ? getHealth() : getMaxHealth() / 2f;
        // An ultimate is queued whenever a hit would cross the floor, even though the floor still
        // holds him. It fires on the next aether tick and only while fewer than two have been
        // broken.
        if (st == STAGE_AETHER && ultsDone < 2 && ultT < 0 && health < floor) pendingUlt = true;
        if (health < floor) {
            // This takes the smaller of his current health and the floor, so a hit never raises
            // him back up to the floor.
            health = Math.min(getHealth(), floor);
            // The stage change is only flagged here. It runs after super.hurt has finished
            // applying the damage, either in hurt or on the next AI tick.
            if (st == STAGE_FIGHT) pendingPause = true;
            else if (st == STAGE_AETHER && ultsDone >= 2) pendingFall = true;
        }
        super.setHealth(health);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability may go past the floors.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            mayDie = true;
            try {
                return super.hurt(source, amount);
            } finally {
                mayDie = false;
            }
        }
        if (level().isClientSide) return super.hurt(source, amount);
        int st = stage();
        // He cannot be hurt while a scene plays, or while a stage change is already pending.
        if (st == STAGE_PAUSE || st == STAGE_FALLEN || pendingPause || pendingFall) return false;
        // His own creatures never harm him.
        if (source.getEntity() != null && ally(source.getEntity())) return false;
        // Hitting him while idle starts the fight without the party vote. It does not start while
        // Convergence holds the fight.
        if (st == STAGE_IDLE) {
            if (Convergence.holdsFight()) return false;
            begin();
        }
        // Untouchable while charging the ultimate.
        if (ultT >= 0) {
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(red(1.2f), getX(), getY() + 2 * getScale() * .5, getZ(),
                    10, 1, 1.4, 1, .05);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.HOSTILE, 1.5f, .4f);
            }
            return false;
        }
        // The aether form takes a quarter of the damage; no hit counts for more than 80.
        float dealt = st == STAGE_AETHER ? amount * .25f : amount;
        boolean hit = super.hurt(source, Math.min(dealt, 80f));
        // This is the same handling as the start of customServerAiStep. Doing it here starts the
        // change on the same tick as the hit.
        if (pendingPause && stage() == STAGE_FIGHT) {
            pendingPause = false;
            if (free()) freeAether(); else startPause();
        }
        if (pendingFall && stage() == STAGE_AETHER) {
            pendingFall = false;
            startFall();
        }
        return hit;
    }

    @Override
    public void kill() {
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    @Override
    public void die(DamageSource source) {
        // The fell flag stops a second death, or a death after the fall, from cleaning up or
        // counting the win twice.
        if (fell) return;
        fell = true;
        release();
        super.die(source);
        if (level() instanceof ServerLevel level) diedOutright(level);
    }

    /** Cleans up after a real death; in the chamber fight it restores the arena and counts the win. */
    protected void diedOutright(ServerLevel level) {
        clearMagic();
        held.clear();
        if (free()) return;
        if (MalekithFight.torn(level)) MalekithFight.restore(level);
        MalekithFight.won(level);
    }

    protected ServerBossEvent bar() { return bossBar; }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide) release();
        super.remove(reason);
    }

    @Override
    public void tick() {
        super.tick();
        // Body turning is set directly by face, so the body follows the head in these stages.
        if (stage() == STAGE_PAUSE || stage() == STAGE_AETHER || stage() == STAGE_FALLEN) yBodyRot = yHeadRot;
        if (level().isClientSide) {
            MalekithClientState.seen(this);
            // Red motes around him once his skin has turned.
            if (present() && (stage() == STAGE_AETHER || aetherSkin(0) > .3f) && random.nextInt(2) == 0) {
                level().addParticle(new DustParticleOptions(new Vector3f(.8f, .04f, .1f), 1f),
                    getX() + (random.nextDouble() - .5) * 1.1, getY() + random.nextDouble() * 2,
                    getZ() + (random.nextDouble() - .5) * 1.1, 0, .03, 0);
            }
        }
    }
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }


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
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }
}
