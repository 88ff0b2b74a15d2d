/*
 * Runs a multi-stage flying boss on the server and exposes her synched state to the client for
 * rendering and particles. Lost health passes through setHealth, which clamps it at the current
 * stage's floor and raises pending flags; after each accepted hit, hurt calls phaseEnds, which
 * starts the next stage itself or hands it to the arena. The arena then drives the pause and fall
 * stages tick by tick through pausing(t) and falling(t). Each server tick, customServerAiStep
 * dispatches on the synched stage to the base fight, riseTick, zombieTick, or the Darkhold
 * ultimate, stun and attack loop. Query methods such as riftOpen, book, corruption and presence
 * turn the stage and phase ticks into 0-1 values for rendering. A free Wanda circles a moving home
 * point, turns into the zombie without the rise cutscene, and dies outright when slain.
 */
package com.melmelix.westview;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.boss.FlyingBoss;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.flight.Flight;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.power.Forcefield;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wanda, the Westview boss. Stages: 0 tether fight, 1 paused on the stage, 2 Darkhold,
 * 3 fallen, 4 the rise cutscene, 5 the zombie phase. A "free" Wanda (summoned outside the
 * realm) keeps her own home point instead of the Westview centre.
 */
public class WandaEntity extends FlyingBoss implements Talker, Slayable, CutsceneSkip.Skippable {

    /** Scarlet orb colour. */
    public static final int SCARLET = 0xE01530;
    /**
     * Entity tag put on every zombie or skeleton raised by summon; thralls() finds them by this
     * tag within 80 blocks of her arena, and clearMagic discards them.
     */
    public static final String THRALL_TAG = "melmelix_thrall";

    /**
     * Stage values are stored in the synched STAGE field and are only ever compared for equality,
     * so their numeric order has no meaning. Stages 1 and 3 advance only while the arena keeps
     * calling pausing(t) and falling(t) with its own tick count.
     */
    public static final int STAGE_FIGHT = 0;
    public static final int STAGE_PAUSE = 1;
    public static final int STAGE_DARK = 2;
    public static final int STAGE_FALLEN = 3;
    /** The rise cutscene: rifts open, the ground cracks, and she grows into the zombie form. */
    public static final int STAGE_RISE = 4;
    /** The zombie phase: scaled up, raising undead champions. */
    public static final int STAGE_ZOMBIE = 5;

    // rise timeline (ticks)
    public static final int R_RIFTS = 40;
    /**
     * Rise timeline, compared against riseT in riseTick: rift i opens at R_RIFTS + 7i (40, 47, 54,
     * 61, 68), beams run from 75 until the blast at 245, souls from 125, the cocoon from 185,
     * growth from 195 to 235, and startZombie fires at 285.
     */
    public static final int R_BEAMS = 75;
    public static final int R_SOULS = 125;
    public static final int R_COCOON = 185;
    public static final int R_GROW_FROM = 195;
    public static final int R_GROW_TO = 235;
    public static final int R_BLAST = 245;
    public static final int R_END = 285;
    /**
     * Number of rifts; riftPos spreads them evenly around the ring, and riftOpen and riseTick
     * index them from 0 to RIFTS - 1.
     */
    public static final int RIFTS = 5;

    /**
     * Applied as a scale modifier of ZOMBIE_SCALE - 1 = 3 added to the scale attribute. The health
     * bonus multiplies the base, so a base of 800 with no other modifiers becomes 800 + 1.5 × 800
     * = 2000.
     */
    public static final float ZOMBIE_SCALE = 4.0F;
    public static final double ZOMBIE_HEALTH_BONUS = 1.5;
    /** Damage taken multiplier in the zombie phase. */
    public static final float ZOMBIE_DAMAGE_TAKEN = 0.55F;
    /** Health shares at which the zombie raises her next champion. */
    public static final float[] SUMMON_AT = {0.66F, 0.33F, 0.05F};
    /**
     * Each champion is raised with her max health times its share: with a 2000 max, the first two
     * get 300 and the last one, which uses THANOS_SHARE, gets 400.
     */
    public static final float UNDEAD_SHARE = 0.15F;
    public static final float THANOS_SHARE = 0.2F;
    /**
     * Souls per fan, spread at -0.7, 0 and +0.7 radians around the direction to the target.
     */
    public static final int SOUL_GROUP = 3;
    /**
     * Ticks she spends casting before a champion appears.
     */
    public static final int SUMMON_CAST = 40;
    public static final Vec3 RISE_SPOT = WestviewRealm.CENTRE.add(0.0, 4.0, 0.0);

    // zombie fall timeline (ticks)
    public static final int D_LAND = 40;
    /**
     * Zombie fall timeline, compared against the phase tick in dragged: she reaches the spot above
     * the rift at 40, the rift sounds at 25, she shakes and souls stream from 45, she sinks from
     * 100 over 60 ticks, and the rift closes at 160.
     */
    public static final int D_RIFT = 25;
    public static final int D_SOULS = 45;
    public static final int D_PULL = 100;
    public static final int D_GONE = 160;
    /**
     * The rift the zombie is dragged into; it has the same coordinates as KNEEL, so both endings
     * happen at one spot.
     */
    public static final Vec3 DRAG_RIFT = new Vec3(0.5, 81.0, 4.5);

    // pause and fall timeline (ticks)
    public static final int SIT_AT = 25;
    /**
     * Pause and fall timeline: the book opens from tick 15 over 30 ticks, she counts as seated
     * from 25, and corruption builds from 50 to 160. In a plain fall she lands at 40 and fades
     * from 130 to 190.
     */
    public static final int BOOK_AT = 15;
    public static final int CORRUPT_FROM = 50;
    public static final int CORRUPT_TO = 160;
    public static final int FALL_LAND = 40;
    public static final int FADE_FROM = 130;
    public static final int FADE_END = 190;

    /**
     * Number of orb slots. The ultimate merges the orbs, and a volley can only be chosen when all
     * six are ready.
     */
    public static final int ORBS = 6;
    /**
     * The gather plus the charge gives 40 + 440 = 480 ticks from the start of the ultimate to the
     * burst. A warning message goes out at ultT == 440, 40 ticks before the burst.
     */
    public static final int ULT_GATHER = 40;
    public static final int ULT_CHARGE = 440;
    /** Stun after the charge is broken. */
    public static final int ULT_STUN = 100;
    /** Length of the post-burst flash the client renders (ticks). */
    public static final int BURST_SHOW = 30;
    /**
     * Largest orb size: after the gather the orb grows linearly from 1.5 to this value as
     * ultCharge goes from 0 to 1.
     */
    public static final float ULT_ORB_MAX = 9.0F;
    /** Share of her max health that must be dealt during the charge to break it. */
    public static final float ULT_STOP_SHARE = 0.15F;
    public static final Vec3 ULT_SPOT = WestviewRealm.CENTRE.add(0.0, 5.0, 0.0);
    /** Her seat on the stage. */
    public static final Vec3 LOTUS = WestviewArena.STAGE_SPOT.add(0.0, 1.0, 0.0);
    /**
     * Where a non-zombie Wanda kneels once her fall has landed.
     */
    private static final Vec3 KNEEL = new Vec3(0.5, 81.0, 4.5);

    /**
     * Entity id of the held player, or -1 when nobody is held. The client reads it through
     * grabbed(), and release() clears it.
     */
    private static final EntityDataAccessor<Integer> GRAB = SynchedEntityData.defineId(
            WandaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CRUSH = SynchedEntityData.defineId(
            WandaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stage and phase ticks are synched so that the client-side 0-1 queries match the server's
     * timeline.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(
            WandaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_T = SynchedEntityData.defineId(
            WandaEntity.class, EntityDataSerializers.INT);
    /**
     * Ultimate tick, -1 when the ultimate is idle; set every tick from ultT.
     */
    private static final EntityDataAccessor<Integer> ULT = SynchedEntityData
            .defineId(WandaEntity.class, EntityDataSerializers.INT);
    /** Current size of the charging orb, in blocks. */
    private static final EntityDataAccessor<Float> ULT_ORB = SynchedEntityData
            .defineId(WandaEntity.class, EntityDataSerializers.FLOAT);
    /** Ticks into the post-burst flash, -1 = none. */
    private static final EntityDataAccessor<Integer> BURST = SynchedEntityData
            .defineId(WandaEntity.class, EntityDataSerializers.INT);
    /**
     * Set while she is stunned, after a broken charge or while a raised champion lives.
     */
    private static final EntityDataAccessor<Boolean> STUNNED = SynchedEntityData
            .defineId(WandaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Tether data stored as a compound tag; it is only read and written through tethers() and
     * setTethers().
     */
    private static final EntityDataAccessor<net.minecraft.nbt.CompoundTag> TETHER = SynchedEntityData
            .defineId(WandaEntity.class, EntityDataSerializers.COMPOUND_TAG);

    public static final ResourceLocation DARK_HEALTH_ID =
            MelmeLixMod.id("wanda_darkhold_health");
    /**
     * Multiplies the base: a base of 800 becomes 800 × 1.6 = 1280 while the Darkhold modifier is
     * on.
     */
    public static final double DARK_HEALTH_BONUS = 0.6;
    /** Damage taken multiplier in the Darkhold phase. */
    public static final float DARK_DAMAGE_TAKEN = 0.65F;
    /**
     * Ids of the transient zombie modifiers. scaleTo replaces the scale modifier on each call
     * through addOrUpdate, so repeated growth steps never stack.
     */
    public static final ResourceLocation ZOMBIE_HEALTH_ID = MelmeLixMod.id("wanda_zombie_health");
    public static final ResourceLocation ZOMBIE_SCALE_ID = MelmeLixMod.id("wanda_zombie_scale");
    /**
     * Turned on at R_GROW_FROM, before the stage becomes zombie, so the client can show the zombie
     * form while she is still growing in the cutscene.
     */
    private static final EntityDataAccessor<Boolean> ZOMBIE = SynchedEntityData.defineId(
            WandaEntity.class, EntityDataSerializers.BOOLEAN);

    /** Levels currently running the rise cutscene. */
    private static final Set<ServerLevel> CUTSCENE = ConcurrentHashMap.newKeySet();

    /**
     * Tick of the rise cutscene; -1 outside it. riseTick increments it before use, so the first
     * rise tick is 1.
     */
    private int riseT = -1;
    /** Champions raised so far in the zombie phase. */
    private int summonsDone;
    /**
     * Ticks into a champion cast, -1 when no cast is running. nextSouls is the earliest tick for
     * the next fan of souls.
     */
    private int summonCastT = -1;
    private int nextSouls;
    /**
     * UUID of the champion currently alive. While it is set, zombieTick keeps her stunned above
     * the arena.
     */
    private UUID raised;
    /**
     * Phase changes set by setHealth and acted on by phaseEnds once the hit has landed.
     */
    private boolean pendingRise;
    private boolean pendingSummon;
    /** Where each watching player is held during the rise. */
    private final Map<UUID, net.minecraft.world.phys.Vec3> watching = new HashMap<>();

    /**
     * Stage 0 timers in tickCount units: the next orb shot, the next grab attempt, and the tick at
     * which the current grab ends.
     */
    private int nextOrb = 40;
    private int nextGrab = 160;
    private int grabUntil;

    /**
     * Kind of grip in the Darkhold and zombie loops; NONE means she is free to choose another
     * action.
     */
    private enum Hold {
        NONE,
        LIFT,
        CRUSH
    }

    /**
     * Orbs she owns. Dead entries are pruned in topUpOrbs, startUltimate and ultimate before use.
     */
    private final List<WitchOrbEntity> orbs = new ArrayList<>();
    /** The slot index each of her orbs was created with. */
    private final Map<WitchOrbEntity, Integer> orbSlots = new HashMap<>();
    /**
     * State of the current grip: how many ticks it has run, how long it lasts, and the point the
     * target is pinned to.
     */
    private Hold hold = Hold.NONE;
    private int holdT;
    private int holdFor;
    private Vec3 holdAt = Vec3.ZERO;
    /**
     * Earliest tickCount for each action of the Darkhold loop; nextBig gates all big moves at
     * once.
     */
    private int nextShot;
    private int nextVolley;
    private int nextLift;
    private int nextCrush;
    private int nextSummon;
    private int nextBig;
    /**
     * Tick at which charged orbs fire; -1 when no volley is pending. While it is set, dark does
     * nothing else.
     */
    private int volleyAt = -1;
    /**
     * Angle in radians of her position on the circle around the centre.
     */
    private double circle;
    /**
     * Set once the ultimate has burst or been broken, so it never starts again; it also lets
     * setHealth queue the rise at the 1 HP floor.
     */
    private boolean ultDone;
    private boolean pendingUlt;
    /**
     * Ultimate tick (-1 idle), stun ticks left, and post-burst flash tick (-1 none).
     */
    private int ultT = -1;
    private int stunT;
    private int burstT = -1;
    /**
     * Damage counted toward breaking the charge, and the amount needed to break it.
     */
    private float ultMeter;
    private float ultNeed;

    /**
     * Stage-based offense weights returned by offenseWeight.
     */
    public static final double OFFENSE_BASE = 2.7;
    public static final double OFFENSE_DARK = 3.8;
    public static final double OFFENSE_ZOMBIE = 4.6;
    public static final double OFFENSE_CAP = 9.0;

    /** Home point of a free Wanda; null for Westview's. */
    private net.minecraft.world.phys.Vec3 freeHome;
    /**
     * The pending flags are set by setHealth and cleared when phaseEnds or slay acts on them.
     */
    private boolean pendingPause;
    private boolean pendingFall;
    /**
     * Set during kill and during hits that bypass invulnerability, so that setHealth skips its
     * floors and she can actually die.
     */
    private boolean mayDie;
    /**
     * Set by die so that a second death call does nothing.
     */
    private boolean fell;

    // ==================== construction ====================

    public WandaEntity(EntityType<? extends WandaEntity> type, Level level) {
        // She registers with a red boss bar and the Wanda display name.
        super(type, level, Component.translatable("entity.melmelix.wanda"),
                BossEvent.BossBarColor.RED);
    }

    /**
     * Base stats; the phase modifiers scale the 800 max health as a multiple of this base.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 800.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FLYING_SPEED, 0.3)
                .add(Attributes.ARMOR, 18.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    // ==================== synched state ====================

    public int grabbed() { return entityData.get(GRAB); }
    public boolean crushing() { return entityData.get(CRUSH); }

    public int stage() { return entityData.get(STAGE); }
    public int phaseTicks() { return entityData.get(PHASE_T); }

    /** Sitting on the stage: late in the pause, and throughout the Darkhold phase. */
    public boolean seated() {
        // && binds tighter than ||, so this reads as (pause and phase tick at least 25) or
        // Darkhold.
        return stage() == STAGE_PAUSE && phaseTicks() >= SIT_AT || stage() == STAGE_DARK;
    }

    /** Kneeling once the (non-zombie) fall has landed. */
    public boolean kneeling() {
        // A zombie fall never counts as kneeling; dragged handles that fall instead.
        return stage() == STAGE_FALLEN && phaseTicks() >= FALL_LAND && !zombie();
    }

    public boolean zombie() { return entityData.get(ZOMBIE); }

    /** Outgoing offense weight per stage. */
    public double offenseWeight() {
        // The rise already counts as zombie weight; the fallen stage counts as Darkhold unless the
        // zombie flag is set, in which case the first test returns zombie weight.
        int st = stage();
        if (zombie() || st == STAGE_RISE || st == STAGE_ZOMBIE) return OFFENSE_ZOMBIE;
        return st == STAGE_DARK || st == STAGE_FALLEN ? OFFENSE_DARK : OFFENSE_BASE;
    }

    /** Whether the rise cutscene is running in this level. */
    public static boolean cutscene(Level level) {
        // Static set shared by all instances; only server levels can be in it, so on the client
        // this is always false.
        return level instanceof net.minecraft.server.level.ServerLevel sl
                && CUTSCENE.contains(sl);
    }

    /** The five rifts of the rise, spread in a ring around the centre. */
    public static net.minecraft.world.phys.Vec3 riftPos(int i) {
        // Angle offset by 0.35 rad. Odd rifts sit 4 blocks further out and the height steps by i %
        // 3: rift 0 is at radius 30 and 26 up, rift 1 at radius 34 and 30 up, rift 3 at radius 34
        // and 26 up.
        double a = i * Math.PI * 2 / RIFTS + 0.35;
        double r = 30 + (i % 2) * 4;
        return WestviewRealm.CENTRE.add(Math.cos(a) * r, 26 + (i % 3) * 4, Math.sin(a) * r);
    }

    /** How open rift {@code i} is, 0-1: each opens in turn and all close after the blast. */
    public float riftOpen(int i, float partial) {
        // Example for rift 2: it opens from t = 54 to 79, stays at 1, then closes linearly from t
        // = 250 to 280.
        if (stage() != STAGE_RISE) return 0;
        float t = phaseTicks() + partial;
        float open = net.minecraft.util.Mth.clamp((t - R_RIFTS - i * 7f) / 25f, 0f, 1f);
        float close = net.minecraft.util.Mth.clamp((t - R_BLAST - 5f) / 30f, 0f, 1f);
        return open * (1f - close);
    }

    /** How open the Darkhold book is, 0-1. */
    public float book(float partial) {
        // Full in Darkhold, closing over the first 30 ticks of the rise; during the pause it opens
        // over 30 ticks from BOOK_AT, reaching 0.5 at tick 30; 0 in every other stage.
        if (stage() == STAGE_DARK) return 1f;
        if (stage() == STAGE_RISE) {
            // closes over the first moments of the rise
            float t = phaseTicks() + partial;
            return net.minecraft.util.Mth.clamp(1f - t / 30f, 0f, 1f);
        }
        if (stage() != STAGE_PAUSE) return 0;
        return net.minecraft.util.Mth.clamp((phaseTicks() + partial - BOOK_AT) / 30f, 0f, 1f);
    }

    /** Corruption on her, 0-1: none in the first fight, creeping in over the pause, full after. */
    public float corruption(float partial) {
        // The numerator is a float, so the division by the int 110 is a float division: at tick
        // 105, (105 - 50) / 110 = 0.5.
        if (stage() == STAGE_FIGHT) return 0f;
        if (stage() != STAGE_PAUSE) return 1f;
        return net.minecraft.util.Mth.clamp((phaseTicks() + partial - CORRUPT_FROM) / (CORRUPT_TO - CORRUPT_FROM), 0f, 1f);
    }

    /** How present she is, 0-1: Wanda fades out late in the fall, the zombie vanishes at once. */
    public float presence(float partial) {
        // A plain fall fades linearly from 130 to 190, so tick 160 gives 0.5; the zombie drops
        // straight to 0 at tick 166.
        if (stage() != STAGE_FALLEN) return 1f;
        if (zombie()) return phaseTicks() + partial >= 166f ? 0f : 1f;
        return 1f - net.minecraft.util.Mth.clamp((phaseTicks() + partial - FADE_FROM) / (FADE_END - FADE_FROM), 0f, 1f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: nobody held, stage 0, no ultimate, no burst, an empty tether tag.
        builder.define(GRAB, -1);
        builder.define(CRUSH, false);
        builder.define(STAGE, STAGE_FIGHT);
        builder.define(PHASE_T, 0);
        builder.define(TETHER, new net.minecraft.nbt.CompoundTag());
        builder.define(ULT, -1);
        builder.define(ULT_ORB, 0f);
        builder.define(BURST, -1);
        builder.define(STUNNED, false);
        builder.define(ZOMBIE, false);
    }

    // ==================== the ultimate, synched view ====================

    public boolean ultActive() { return entityData.get(ULT) >= 0; }
    /** Ultimate tick, -1 when idle. */
    public int ultTicks() { return entityData.get(ULT); }
    public float ultOrbSize() { return entityData.get(ULT_ORB); }
    /** The charging orb above her. */
    public net.minecraft.world.phys.Vec3 ultOrbPos() {
        // The orb's height grows with its size, so a bigger orb rises above her head instead of
        // swallowing her.
        return position().add(0, 2.6 + ultOrbSize(), 0);
    }
    /** 0-1 progress of the charge after the gather. */
    public float ultCharge() {
        int t = ultTicks();
        // Example: at tick 260 the charge is (260 - 40) / 440 = 0.5; it is clamped to 0 during the
        // gather and to 1 after tick 480.
        return t < 0 ? 0 : net.minecraft.util.Mth.clamp((t - ULT_GATHER) / (float) ULT_CHARGE, 0, 1);
    }
    /** Ticks into the post-burst flash, -1 = none. */
    public int burstTicks() { return entityData.get(BURST); }
    public boolean ultStunned() { return entityData.get(STUNNED); }
    public net.minecraft.nbt.CompoundTag tethers() { return entityData.get(TETHER); }
    /**
     * Sets the synched tag so the client receives the new tether data.
     */
    public void setTethers(net.minecraft.nbt.CompoundTag tag) { entityData.set(TETHER, tag); }

    // ==================== dialogue and skipping ====================

    @Override public Component speakerName() { return Component.translatable("entity.melmelix.wanda"); }
    @Override public void choose(ServerPlayer player, int option) {}

    /** The rise cutscene can be skipped on the server. */
    @Override public CutsceneSkip.Scene skippableScene() {
        // Returns null on the client or outside the rise. The scene stays valid while the stage is
        // still rise and advances by calling riseTick.
        if (stage() != STAGE_RISE || level().isClientSide) return null;
        return CutsceneSkip.Scene.of(this, () -> stage() == STAGE_RISE, this::riseTick);
    }

    @Override public void skipDialogue(ServerPlayer player) {
        if (stage() == STAGE_RISE) {
            // During the rise, skipping hands Dialogue.fastForward a still-rising check, riseTick
            // as the step and 1200 as its limit; riseTick reaches startZombie at tick 285, which
            // ends the check.
            Dialogue.fastForward(this, () -> stage() == STAGE_RISE && !isRemoved(),
                    this::riseTick, 1200);
            return;
        }
        // Outside the rise, skipping is passed to the arena, if there is one.
        var arena = WestviewArena.find(level());
        if (arena != null) arena.skipScene(this);
    }

    @Override
    protected double preferredDistance() { return 9; }

    @Override
    protected double preferredHeight() { return 3.5; }

    // ==================== free Wanda ====================

    /** Starts a free Wanda fight anchored at {@code at}. */
    public void summonFree(net.minecraft.world.phys.Vec3 at) {
        // markFree comes first so that centre(), groundTop and fighters already treat her as free
        // before the fight starts.
        markFree();
        freeHome = at;
        setActive(true);
    }

    private net.minecraft.world.phys.Vec3 centre() {
        // A free Wanda without a home point still falls back to the Westview centre.
        return free() && freeHome != null ? freeHome : WestviewRealm.CENTRE;
    }

    /** Top of the ground scan: a little above her when free, the arena floor otherwise. */
    private int groundTop(double yNow) {
        // 84 is the top of the Westview arena floor scan; for a free Wanda the scan starts 4
        // blocks above the given height.
        return free() ? net.minecraft.util.Mth.floor(yNow) + 4 : 84;
    }

    /** A free Wanda drifts her home point toward the target. */
    private void followQuarry(Player target) {
        // Moves the home point 0.15 blocks a tick toward a target more than 6 blocks away
        // horizontally; within 6 blocks only the height follows, by at most 0.1 blocks a tick. A
        // target 20 blocks east pulls the home point 3 blocks east over 20 ticks.
        if (!free() || freeHome == null || target == null) return;
        net.minecraft.world.phys.Vec3 to = target.position().subtract(freeHome);
        double d = to.horizontalDistance();
        if (d > 6) freeHome = freeHome.add(to.x / d * 0.15, 0, to.z / d * 0.15);
        double dy = net.minecraft.util.Mth.clamp(target.getY() - freeHome.y, -0.1, 0.1);
        freeHome = new net.minecraft.world.phys.Vec3(freeHome.x, freeHome.y + dy, freeHome.z);
    }

    /** A free Wanda skips the rise cutscene and turns straight into the zombie. */
    private void freeZombie() {
        // Clearing pendingRise first stops phaseEnds from triggering again, and release drops any
        // held player before the zombie loop begins.
        pendingRise = false;
        release();
        volleyAt = -1;
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.75f, 0.03f, 0.08f), 3f),
                    getX(), getY() + 1, getZ(), 120, 1.5, 2.0, 1.5, 0);
            sl.playSound(null, getX(), getY(), getZ(),
                    net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
                    net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
        }
        startZombie();
    }

    // ==================== stage 0: the tether fight ====================

    @Override
    protected void fight(Player target) {
        // An active grab takes over the tick: a tethered target ends it silently, a shielded one
        // ends it with the repel effect, and otherwise the target is held and thrown one tick
        // before the grab ends, 49 ticks after it started.
        if (grabUntil > tickCount) {
            if (ArenaTether.carried(target)) { release(); return; }
            if (Forcefield.shields(target)) { release(); repelled(target); return; }
            holdUp(target);
            if (grabUntil - tickCount == 1) hurl(target, 10f);
            return;
        }
        // A shielded target in range and sight still uses up the grab cooldown (120-179 ticks), so
        // she does not retry every tick.
        if (tickCount >= nextGrab && distanceToSqr(target) < 22 * 22
                && hasLineOfSight(target) && Forcefield.shields(target)) {
            nextGrab = tickCount + 120 + random.nextInt(60);
            repelled(target);
            return;
        }
        // Starting a grab only sets state; holdUp runs from the next tick while grabUntil is ahead
        // of tickCount. Switching off the target's gravity stops them from falling away between
        // pins.
        if (tickCount >= nextGrab && distanceToSqr(target) < 22 * 22
                && hasLineOfSight(target) && !ArenaTether.carried(target)) {
            grabUntil = tickCount + 50;
            nextGrab = tickCount + 220 + random.nextInt(100);
            entityData.set(GRAB, target.getId());
            target.setNoGravity(true);
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 2f, 0.6f);
            return;
        }
        // Orb shots are checked only when no grab branch returned, aiming 0.4 below the eyes every
        // 40-64 ticks.
        if (tickCount >= nextOrb && hasLineOfSight(target)) {
            nextOrb = tickCount + 40 + random.nextInt(25);
            MagicOrbEntity.shoot(this, target.getEyePosition().subtract(0, 0.4, 0),
                    SCARLET, 0.6f, 24, 1.1);
        }
    }

    /** Holds the grabbed target in front of her. */
    private void holdUp(Player target) {
        net.minecraft.world.phys.Vec3 look = getLookAngle();
        // The target is held 4 blocks ahead along her horizontal look and 0.5 above her eyes.
        net.minecraft.world.phys.Vec3 spot = getEyePosition().add(look.x * 4, 0.5, look.z * 4);
        pin(target, spot);
        // Setting the wanted position to her own spot keeps her move control from flying her off
        // during the hold.
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.3);
    }

    /** Keeps the target still at a world point, teleporting only when it has drifted. */
    private static void pin(Player target, net.minecraft.world.phys.Vec3 spot) {
        // Zeroing motion and fall distance each tick stops both drift and fall damage. A teleport
        // is sent only past 0.1 squared distance (about 0.32 blocks), so the hold does not
        // teleport every tick.
        target.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        target.fallDistance = 0;
        if (target instanceof ServerPlayer sp && sp.position().distanceToSqr(spot) > 0.1) {
            sp.teleportTo(spot.x, spot.y, spot.z);
        }
    }

    /** Throws the held target away from her and damages them. */
    private void hurl(Player target, float damage) {
        // The synched grab and crush flags are cleared before the throw, so the client stops
        // drawing the hold.
        entityData.set(GRAB, -1);
        entityData.set(CRUSH, false);
        target.setNoGravity(false);
        net.minecraft.world.phys.Vec3 away = target.position().subtract(position())
                .multiply(1, 0, 1);
        // When the target is directly above her the horizontal direction has no length, so +X is
        // used instead of normalising a zero vector.
        away = away.lengthSqr() < 1.0E-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : away.normalize();
        target.setDeltaMovement(away.x * 2.6, 0.9, away.z * 2.6);
        target.hurtMarked = true;
        // Clearing invulnerableTime lets the throw damage land even right after another hit.
        target.invulnerableTime = 0;
        target.hurt(damageSources().indirectMagic(this, this), damage);
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2f, 0.5f);
    }

    /** A grab bounced off a Forcefield: sound and particles at the target. */
    private void repelled(Player target) {
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 1.4f);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                            new Vector3f(0.9f, 0.1f, 0.15f), 1.2f),
                    target.getX(), target.getY() + 1.0, target.getZ(), 30, 0.8, 0.9, 0.8, 0.02);
        }
    }

    /** Lets go of whoever is held. */
    public void release() {
        // Gravity is restored only if the held entity still exists as a player. The synched
        // fields, the grab timer and the grip kind are reset either way, so this is safe to call
        // when nobody is held.
        int id = grabbed();
        if (id >= 0 && level().getEntity(id) instanceof Player p) p.setNoGravity(false);
        entityData.set(GRAB, -1);
        entityData.set(CRUSH, false);
        grabUntil = 0;
        hold = Hold.NONE;
    }

    // ==================== stage 1: the pause ====================

    /** Drives the pause at tick {@code t}: she glides to her seat and the book opens. */
    public void pausing(int t) {
        // The first call switches her into the pause and drops any held player; later calls only
        // update the phase tick.
        if (stage() != STAGE_PAUSE) {
            release();
            entityData.set(STAGE, STAGE_PAUSE);
        }
        entityData.set(PHASE_T, t);
        // The bar is hidden again every tick, since other code can show it.
        bossBar.setVisible(false);
        glide(LOTUS, 0.2);
        if (level() instanceof ServerLevel sl) {
            if (t == BOOK_AT) {
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN,
                        SoundSource.HOSTILE, 2f, 1.6f);
                sl.playSound(null, getX(), getY(), getZ(),
                        net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                        SoundSource.HOSTILE, 3f, 0.5f);
            }
            if (t >= CORRUPT_FROM && t < CORRUPT_TO) {
                // Shrieks every 20 ticks, with pitch rising from 0.5 at tick 50 to 1.0 at tick
                // 150.
                if (t % 20 == 0)
                    sl.playSound(null, getX(), getY(), getZ(),
                            net.minecraft.sounds.SoundEvents.SCULK_SHRIEKER_SHRIEK,
                            SoundSource.HOSTILE, 1.5f, 0.5f + (t - CORRUPT_FROM) / 200f);
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 0.02f, 0.08f), 1.6f),
                        getX(), getY() + 1, getZ(), 6, 0.5, 0.8, 0.5, 0);
            }
            if (t == CORRUPT_TO) {
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_AMBIENT,
                        SoundSource.HOSTILE, 3f, 0.6f);
                sl.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
            }
        }
    }

    // ==================== stage 2: Darkhold ====================

    public void startDark() {
        // The health modifier goes on before setHealth so she refills to the raised maximum, 1280
        // from a base of 800. Raising health passes the setHealth override unclamped, because the
        // floors apply only when health drops.
        entityData.set(STAGE, STAGE_DARK);
        entityData.set(PHASE_T, 0);
        darkholdStrength(true);
        setHealth(getMaxHealth());
        bossBar.setName(Component.translatable("boss.melmelix.scarlet_witch"));
        bossBar.setVisible(true);
        // She starts circling from her current angle around the centre, so her orbit does not
        // jump.
        circle = Math.atan2(getZ() - centre().z, getX() - centre().x);
        // Each cooldown is staggered from the start of the phase: a shot after 30 ticks, then big
        // moves from 60.
        nextShot = tickCount + 30;
        nextVolley = tickCount + 160;
        nextLift = tickCount + 120;
        nextCrush = tickCount + 220;
        nextSummon = tickCount + 80;
        nextBig = tickCount + 60;
        topUpOrbs();
    }

    /**
     * Removes the modifier only if it is present.
     */
    private void darkholdStrength(boolean on) {
        AttributeInstance inst = getAttribute(Attributes.MAX_HEALTH);
        if (inst == null) return;
        if (on)
            inst.addOrUpdateTransientModifier(new AttributeModifier(DARK_HEALTH_ID,
                    DARK_HEALTH_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        else if (inst.getModifier(DARK_HEALTH_ID) != null) inst.removeModifier(DARK_HEALTH_ID);
    }

    /** Flies toward a world point by setting her motion directly; snaps once close enough. */
    private void glide(net.minecraft.world.phys.Vec3 to, double speed) {
        // Motion is capped at the given speed per tick and never overshoots: a 0.1-block gap at
        // speed 0.2 gives a 0.1 step. Within 0.05 blocks she snaps onto the point. The wanted
        // position is set to her own spot so her move control does not steer against the glide.
        net.minecraft.world.phys.Vec3 d = to.subtract(position());
        double len = d.length();
        if (len < 0.05) {
            setPos(to);
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        } else {
            setDeltaMovement(d.scale(Math.min(speed, len) / len));
        }
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
    }

    @Override
    protected void customServerAiStep() {
        // Stage 0, or any inactive state, is left to the base boss logic; every other stage is
        // handled here with the bar kept in step with her health.
        if (!isActive() || stage() == STAGE_FIGHT) { super.customServerAiStep(); return; }
        bossBar.setProgress(getHealth() / getMaxHealth());
        // The rise needs no target, so it runs before findTarget is called.
        if (stage() == STAGE_RISE) { riseTick(); return; }
        Player target = findTarget();
        if (stage() == STAGE_ZOMBIE) { zombieTick(target); return; }
        if (stage() == STAGE_DARK) {
            // Counts the post-burst flash up to BURST_SHOW (30), publishing 0-29 and then -1 so
            // the client stops drawing it.
            if (burstT >= 0) {
                burstT++;
                entityData.set(BURST, burstT >= BURST_SHOW ? -1 : burstT);
                if (burstT >= BURST_SHOW) burstT = -1;
            }
            // the ultimate and the stun after it take over every other action
            if (ultT >= 0) { ultimate(target); return; }
            if (stunT > 0) { stunnedTick(target); return; }
            // A queued ultimate starts here and runs its first tick at once; ultDone keeps it from
            // starting twice.
            if (pendingUlt && !ultDone) { startUltimate(); ultimate(target); return; }
            dark(target);
            return;
        }
        // In the pause and fallen stages, whose movement comes from the arena, she only turns to
        // face the target.
        if (target != null) face(target);
    }

    /** Turns body, head and look toward the target. */
    private void face(Entity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // atan2 gives the angle from +X; subtracting 90 turns it into a Minecraft yaw, where 0
        // faces +Z. A target straight along +Z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30f, 30f);
    }

    /**
     * The Darkhold (and zombie) attack loop: she circles the centre with her orbs, and picks
     * one big move at a time (volley, lift, crush, thralls, souls); single orb shots fill the gaps.
     */
    private void dark(Player target) {
        // Both Darkhold and the zombie stage call this from the server tick, so the level cast
        // holds.
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        boolean zombie = stage() == STAGE_ZOMBIE;
        // the zombie acts faster and circles wider
        double pace = zombie ? 0.7 : 1.0;
        circle += zombie ? 0.006 : 0.004;
        double r = zombie ? 11.0 : 8.0;
        followQuarry(target);
        // Darkhold circles at radius 8, 4 blocks up; the zombie at radius 11, 1 block up. Both bob
        // by ±0.6, and a full Darkhold lap takes about 1571 ticks at 0.004 rad a tick.
        net.minecraft.world.phys.Vec3 want = centre().add(Math.cos(circle) * r,
                (zombie ? 1.0 : 4.0) + Math.sin(tickCount * 0.04) * 0.6, Math.sin(circle) * r);
        glide(want, zombie ? 0.16 : 0.12);

        // Lost orbs are replaced every 40 ticks, into their old slots.
        if (tickCount % 40 == 0) topUpOrbs();

        // marked thralls glow and hunt her target
        if (tickCount % 4 == 0)
            for (Mob thrall : thralls()) {
                level.sendParticles(new DustParticleOptions(new Vector3f(0.85f, 0.05f, 0.12f), 1.0f),
                        thrall.getX(), thrall.getY() + 1, thrall.getZ(), 2, 0.3, 0.6, 0.3, 0);
                if (thrall.getTarget() == null && target != null) thrall.setTarget(target);
            }

        if (!zombie && tickCount % 3 == 0) {
            net.minecraft.world.phys.Vec3 book = bookPos();
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.15f, 0.2f), 0.7f),
                    book.x, book.y + 0.2, book.z, 2, 0.15, 0.1, 0.15, 0);
        }

        // Without a target she lets go of any held player and does nothing else this tick.
        if (target == null) { if (hold != Hold.NONE) release(); return; }
        setTarget(target);
        face(target);

        // An active grip takes over the tick until holding releases it.
        if (hold != Hold.NONE) { holding(target); return; }

        // a volley is charging: fire every charged orb at the target when it is due
        if (volleyAt >= 0) {
            if (tickCount >= volleyAt) {
                volleyAt = -1;
                for (WitchOrbEntity orb : orbs)
                    if (orb.isAlive() && orb.mode() == 1) {
                        net.minecraft.world.phys.Vec3 at = target.getEyePosition().add(
                                (random.nextDouble() - 0.5) * 1.6, -0.4 + (random.nextDouble() - 0.5) * 1.2,
                                (random.nextDouble() - 0.5) * 1.6);
                        orb.fireAt(at, 0.95);
                    }
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_CAST_SPELL,
                        SoundSource.HOSTILE, 3f, 0.5f);
            }
            return;
        }

        // All big moves whose cooldowns and conditions are met are gathered and one is picked
        // uniformly. For example, with the volley and the summon both ready, each has a 1 in 2
        // chance.
        boolean sees = hasLineOfSight(target);
        boolean shielded = Forcefield.shields(target);
        if (tickCount >= nextBig) {
            List<Runnable> can = new ArrayList<>();
            if (tickCount >= nextVolley && readyOrbs().size() == ORBS && sees)
                can.add((Runnable) this::volley);
            if (tickCount >= nextLift && sees && distanceToSqr(target) < 30 * 30)
                can.add((Runnable) () -> seize(target, Hold.LIFT, shielded));
            if (tickCount >= nextCrush && sees && distanceToSqr(target) < 30 * 30)
                can.add((Runnable) () -> seize(target, Hold.CRUSH, shielded));
            if (tickCount >= nextSummon && thralls().size() < 6)
                can.add((Runnable) () -> summon(target));
            if (zombie && tickCount >= nextSouls && sees)
                can.add((Runnable) () -> souls(target));
            if (!can.isEmpty()) {
                can.get(random.nextInt(can.size())).run();
                nextBig = tickCount + (int) ((70 + random.nextInt(40)) * pace);
                // After each big move the zombie also cuts 40 ticks from the volley, lift and
                // crush cooldowns, so those come around sooner.
                if (zombie) { nextVolley -= 40; nextLift -= 40; nextCrush -= 40; }
                return;
            }
        }

        // Single shots fill the gaps, fired from a random ready orb, and only when no big move ran
        // this tick.
        if (tickCount >= nextShot && sees) {
            List<WitchOrbEntity> ready = readyOrbs();
            if (!ready.isEmpty()) {
                ready.get(random.nextInt(ready.size())).fireAt(target.getEyePosition()
                        .subtract(0, 0.4, 0), zombie ? 1.0 : 0.85);
                nextShot = tickCount + (int) ((28 + random.nextInt(22)) * pace);
            }
        }
    }

    // ==================== stage 4: the rise ====================

    /** Starts the rise cutscene: her magic is cleared and the fighters are frozen facing her. */
    private void startRise() {
        // Anything left from the Darkhold ultimate is reset in both the fields and the synched
        // data before the stage changes, so the client does not keep drawing an orb or a stun.
        pendingRise = false;
        release();
        clearMagic();
        ultT = -1;
        stunT = 0;
        burstT = -1;
        entityData.set(ULT, -1);
        entityData.set(ULT_ORB, 0f);
        entityData.set(BURST, -1);
        entityData.set(STUNNED, false);
        entityData.set(STAGE, STAGE_RISE);
        entityData.set(PHASE_T, 0);
        riseT = 0;
        bossBar.setVisible(false);
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        // Registering the level makes cutscene(level) true for anything else that checks it.
        CUTSCENE.add(level);
        ArenaTether.clear(level);
        watching.clear();
        // Each fighter is teleported in place only to turn them toward a point 2 blocks above the
        // rise spot, and their position is stored so holdWatchers can keep them there.
        for (ServerPlayer p : fighters()) {
            Flight.stop(p);
            net.minecraft.world.phys.Vec3 at = RISE_SPOT.add(0, 2, 0);
            double dx = at.x - p.getX();
            double dz = at.z - p.getZ();
            float yaw = (float) (Math.atan2(dz, dx) * (180 / Math.PI)) - 90f;
            float pitch = (float) -(Math.atan2(at.y - p.getEyeY(), Math.hypot(dx, dz))
                    * (180 / Math.PI));
            p.teleportTo(level, p.getX(), p.getY(), p.getZ(), java.util.Set.of(), yaw, pitch);
            watching.put(p.getUUID(), p.position());
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 3f, 0.5f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 4f, 0.4f);
    }

    /** Keeps the watching players where the rise started them. */
    private void holdWatchers() {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        for (ServerPlayer p : fighters()) {
            // A fighter who joins mid-cutscene is held wherever they were first seen.
            net.minecraft.world.phys.Vec3 at = watching.computeIfAbsent(p.getUUID(), id -> p.position());
            // A teleport is sent only past 0.04 squared distance (0.2 blocks); motion and fall
            // distance are zeroed every tick.
            if (p.position().distanceToSqr(at) > 0.04)
                p.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot());
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            Cutscenes.hold(p, 5);
        }
    }

    private void riseTick() {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        // The counter is incremented first, so that fast-forwarding by repeated riseTick calls
        // walks the same timeline.
        riseT++;
        int t = riseT;
        entityData.set(PHASE_T, t);
        bossBar.setVisible(false);
        holdWatchers();
        glide(RISE_SPOT.add(0, Math.sin(t * 0.05) * 0.15, 0), 0.3);
        Player near = findTarget();
        if (near != null) face(near);

        net.minecraft.world.phys.Vec3 chest = position().add(0, getBbHeight() * 0.55, 0);
        // the rifts open one after another, then stream light into her
        for (int i = 0; i < RIFTS; i++) {
            net.minecraft.world.phys.Vec3 rift = riftPos(i);
            // Each rift fires its opening sounds and burst exactly once, on its own tick.
            if (t == R_RIFTS + i * 7) {
                level.playSound(null, rift.x, rift.y, rift.z,
                        net.minecraft.sounds.SoundEvents.PORTAL_TRIGGER,
                        SoundSource.HOSTILE, 6f, 0.5f);
                level.playSound(null, rift.x, rift.y, rift.z,
                        net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                        SoundSource.HOSTILE, 6f, 0.4f);
                level.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.08f, 0.15f), 4f),
                        rift.x, rift.y, rift.z, 60, 2, 3, 2, 0);
            }
            if (t >= R_BEAMS && t < R_BLAST && t % 2 == 0)
                for (int k = 0; k < 3; k++) {
                    // Three particles per beam, a third of the way apart, slide toward her chest
                    // by 0.035 of the beam every tick; the phase offset per rift keeps the beams
                    // out of step.
                    double f = ((t * 0.035) + (k / 3.0) + i * 0.13) % 1.0;
                    net.minecraft.world.phys.Vec3 p = rift.lerp(chest, f);
                    level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.12f, 0.2f), 2.5f),
                            p.x, p.y, p.z, 1, 0.2, 0.2, 0.2, 0);
                }
        }
        if (t == R_BEAMS) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 5f, 0.5f);
            for (ServerPlayer p : fighters())
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.westview.wanda_rise").withStyle(
                        net.minecraft.ChatFormatting.RED), true);
        }
        if (t >= R_BEAMS && t < R_BLAST) {
            if (t % 16 == 0)
                level.playSound(null, getX(), getY(), getZ(),
                        SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 4f,
                        0.4f + (t - R_BEAMS) / 300f);
            if (t < R_COCOON) {
                level.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.12f), 1.5f),
                        chest.x, chest.y, chest.z, 4, 0.4, 0.6, 0.4, 0.02);
                if (t % 30 == 0)
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.WITCH_HURT, SoundSource.HOSTILE, 3f, 0.5f);
            }
        }
        // smoke and souls rise from the ground around the centre
        if (t >= R_SOULS && t < R_BLAST) {
            // Smoke and souls rise at a fixed floor height, in a ring 8-15 blocks from the centre.
            double ground = 81.2;
            for (int k = 0; k < 2; k++) {
                double a = random.nextDouble() * Math.PI * 2;
                double d = 8 + random.nextDouble() * 7;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        WestviewRealm.CENTRE.x + Math.cos(a) * d, ground,
                        WestviewRealm.CENTRE.z + Math.sin(a) * d, 2, 0.4, 0.1, 0.4, 0.03);
                level.sendParticles(ParticleTypes.SOUL,
                        WestviewRealm.CENTRE.x + Math.cos(a) * d, ground,
                        WestviewRealm.CENTRE.z + Math.sin(a) * d, 1, 0.3, 0.1, 0.3, 0.04);
            }
            if (t % 12 == 0)
                level.playSound(null, getX(), getY(), getZ(),
                        t % 24 == 0 ? SoundEvents.SOUL_ESCAPE.value()
                                : net.minecraft.sounds.SoundEvents.SCULK_SHRIEKER_SHRIEK,
                        SoundSource.HOSTILE, 3f, 0.4f);
        }
        if (t == R_SOULS)
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_EMERGE,
                    SoundSource.HOSTILE, 5f, 0.5f);
        // the cocoon: smoke wraps her
        if (t >= R_COCOON && t < R_BLAST) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    chest.x, chest.y, chest.z, 6, getBbWidth() * 0.8, getBbHeight() * 0.4,
                    getBbWidth() * 0.8, 0.04);
            if (t % 20 == 0)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.HOSTILE, 5f, 0.5f + (t - R_COCOON) / 120f);
        }
        // The zombie flag turns on as growth begins, before the stage changes.
        if (t == R_GROW_FROM) entityData.set(ZOMBIE, true);
        // smoothstep growth to four times her size
        if (t >= R_GROW_FROM && t <= R_GROW_TO) {
            // Smoothstep growth: at t = 215, k = 0.5, so the scale is 1 + 3 × 0.5 × 0.5 × 2 = 2.5;
            // at t = 235 it reaches 4.
            float k = (t - R_GROW_FROM) / (float) (R_GROW_TO - R_GROW_FROM);
            scaleTo(1f + 3f * k * k * (3f - 2f * k));
        }
        if (t >= R_GROW_TO - 15 && t < R_BLAST && t % 5 == 0)
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.1f, 0.15f), 3f),
                    chest.x, chest.y, chest.z, 10, getBbWidth(), getBbHeight() * 0.4,
                    getBbWidth(), 0);
        if (t == R_BLAST) {
            level.sendParticles(ParticleTypes.FLASH, chest.x, chest.y, chest.z, 2, 0.5, 0.5, 0.5, 0);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.05f, 0.15f), 4f),
                    chest.x, chest.y, chest.z, 300, 8.0, 5.0, 8.0, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    chest.x, chest.y, chest.z, 120, 6.0, 4.0, 6.0, 0.25);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 6f, 0.4f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN,
                    SoundSource.HOSTILE, 5f, 0.4f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED,
                    SoundSource.HOSTILE, 5f, 0.4f);
        }
        if (t == R_BLAST + 12) {
            for (ServerPlayer p : fighters())
                Dialogue.say(p, this, Component.translatable("dialogue.melmelix.wanda.zombie"), 120);
        }
        // >= lets a fast-forward that overshoots still end the rise.
        if (t >= R_END) startZombie();
    }

    /** Sets her size through the scale attribute. */
    private void scaleTo(float scale) {
        // The scale modifier adds scale - 1, so 4 adds 3. At or near 1 the modifier is removed
        // instead of leaving a zero modifier.
        AttributeInstance inst = getAttribute(Attributes.SCALE);
        if (inst == null) return;
        if (scale <= 1.001f) inst.removeModifier(ZOMBIE_SCALE_ID);
        else inst.addOrUpdateTransientModifier(new AttributeModifier(ZOMBIE_SCALE_ID,
                scale - 1.0, AttributeModifier.Operation.ADD_VALUE));
    }

    // ==================== stage 5: the zombie ====================

    private void startZombie() {
        // The cutscene registration and the held watchers are released first, so fighters can move
        // again.
        ServerLevel level = (ServerLevel) level();
        riseT = -1;
        CUTSCENE.remove(level);
        watching.clear();
        entityData.set(STAGE, STAGE_ZOMBIE);
        entityData.set(PHASE_T, 0);
        entityData.set(ZOMBIE, true);
        scaleTo(ZOMBIE_SCALE);
        // The Darkhold modifier comes off before the zombie one goes on, so from a base of 800 her
        // maximum is 2000, not 2480.
        darkholdStrength(false);
        AttributeInstance inst = getAttribute(Attributes.MAX_HEALTH);
        if (inst != null) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(ZOMBIE_HEALTH_ID,
                    ZOMBIE_HEALTH_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // She refills to the new maximum. Raising health passes setHealth unclamped.
        setHealth(getMaxHealth());
        // The champion counter restarts, so the summon thresholds begin again at 66% of the new
        // maximum.
        summonsDone = 0;
        raised = null;
        summonCastT = -1;
        bossBar.setName(Component.translatable("entity.melmelix.wanda_zombie"));
        bossBar.setColor(BossEvent.BossBarColor.RED);
        bossBar.setProgress(1f);
        bossBar.setVisible(true);
        circle = Math.atan2(getZ() - centre().z, getX() - centre().x);
        nextShot = tickCount + 30;
        nextVolley = tickCount + 140;
        nextLift = tickCount + 100;
        nextCrush = tickCount + 200;
        nextSummon = tickCount + 160;
        nextSouls = tickCount + 60;
        nextBig = tickCount + 50;
        topUpOrbs();
        for (ServerPlayer p : fighters())
            p.displayClientMessage(Component.translatable("message.melmelix.westview.wanda_zombie")
                    .withStyle(ChatFormatting.DARK_RED), true);
    }

    private void zombieTick(Player target) {
        // A running cast takes over the tick; then, while a raised champion lives, she hangs
        // stunned. Once it is gone, raisedFell restores her and the normal loop carries on this
        // same tick.
        if (summonCastT >= 0) { summonCasting(target); return; }
        // while a raised champion lives she hangs stunned above the arena
        if (raised != null) {
            if (raisedOne() != null) { stunnedAbove(); return; }
            raisedFell();
        }
        if (tickCount % 3 == 0 && level() instanceof ServerLevel sl) {
            double a = tickCount * 0.09;
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX() + Math.cos(a) * 2.5,
                    getY() + 1.0 + (tickCount % 40) * 0.15, getZ() + Math.sin(a) * 2.5, 1, 0.2, 0.2, 0.2, 0.01);
        }
        // Any stun left over from the Darkhold ultimate is dropped, since the zombie has no
        // ultimate to recover from.
        if (stunT > 0) {
            stunT = 0;
            entityData.set(STUNNED, false);
        }
        dark(target);
    }

    /** The champion she raised, if it is still alive. */
    private UndeadEntity raisedOne() {
        // Null when no champion is set, when it cannot be found in this level, or when it is dead.
        return raised != null && level() instanceof ServerLevel sl && sl.getEntity(raised) instanceof UndeadEntity u
                && u.isAlive() ? u : null;
    }

    /** Whether a champion is being cast, is alive, or is queued. */
    public boolean summoning() { return summonCastT >= 0 || raised != null || pendingSummon; }

    /**
     * The queued flag is cleared at once so phaseEnds does not start a second cast on the next
     * hit.
     */
    private void startSummon() {
        pendingSummon = false;
        release();
        volleyAt = -1;
        summonCastT = 0;
        entityData.set(STUNNED, false);
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 5f, 0.4f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 4f, 0.5f);
    }

    /**
     * Counts up to SUMMON_CAST (40) while hovering 16 above the centre; the champion appears on
     * the tick the count is reached.
     */
    private void summonCasting(Player target) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        summonCastT++;
        // hovers high above the centre while casting
        glide(centre().add(0, 16, 0).add(0, Math.sin(tickCount * 0.05) * 0.4, 0), 0.3);
        if (target != null) face(target);
        var chest = position().add(0, getBbHeight() * 0.6, 0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 0.02f, 0.08f), 2.5f),
                chest.x, chest.y, chest.z, 6, 1.5, 2.0, 1.5, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                chest.x, chest.y, chest.z, 2, 1.5, 2.0, 1.5, 0.05);
        if (summonCastT < SUMMON_CAST) return;
        summonCastT = -1;
        // one champion per cast: Malekith, the sorcerer, then Thanos
        int n = Math.min(summonsDone, SUMMON_AT.length - 1);
        summonsDone++;
        UndeadEntity u;
        switch (n) {
            case 0 -> u = new UndeadMalekithEntity(ModEntities.UNDEAD_MALEKITH.get(), level);
            case 1 -> u = new UndeadSorcererEntity(ModEntities.UNDEAD_SORCERER.get(), level);
            default -> u = new ZombieThanosEntity(ModEntities.ZOMBIE_THANOS.get(), level);
        }
        net.minecraft.world.phys.Vec3 at = summonSpot(target);
        float yaw = target == null ? 0f : (float) (Mth.atan2(target.getZ() - at.z,
                target.getX() - at.x) * Mth.RAD_TO_DEG) - 90f;
        u.setYRot(yaw);
        u.yBodyRot = yaw;
        u.setYHeadRot(yaw);
        // The last slot gets THANOS_SHARE and the others UNDEAD_SHARE, both times her max health.
        u.raise(this, getMaxHealth() * (n == SUMMON_AT.length - 1 ? THANOS_SHARE : UNDEAD_SHARE), at);
        level.addFreshEntity(u);
        raised = u.getUUID();
        // The champion is added to her boss fight, if there is one, before she hides her own bar.
        BossFights.Fight fight = BossFights.of(this);
        if (fight != null) fight.boss(u);
        entityData.set(STUNNED, true);
        bossBar.setVisible(false);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 4f, 0.6f);
        // Translation key suffixes, indexed by the same n as the champion chosen above.
        var kinds = new String[]{"malekith", "ancient_one", "thanos"};
        for (ServerPlayer p : fighters()) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.westview.raise_" + kinds[n]).withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
        }
    }

    /** Finds solid ground with three clear blocks above, about seven blocks from the target. */
    private net.minecraft.world.phys.Vec3 summonSpot(Player target) {
        // The search faces from the target toward the centre and tries up to 8 angles around that
        // direction: offsets of 0, 0, +0.6, -0.6, +1.2, -1.2, +1.8 and -1.8 rad, each 7 blocks
        // from the target.
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        net.minecraft.world.phys.Vec3 c = centre();
        net.minecraft.world.phys.Vec3 from = target == null ? c : target.position();
        net.minecraft.world.phys.Vec3 in = c.subtract(from).multiply(1, 0, 1);
        in = in.lengthSqr() < 1.0 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : in.normalize();
        for (int tries = 0; tries < 8; tries++) {
            double a = Math.atan2(in.z, in.x) + ((tries % 2 == 0) ? 1 : -1) * (tries / 2) * 0.6;
            int x = net.minecraft.util.Mth.floor(from.x + Math.cos(a) * 7.0);
            int z = net.minecraft.util.Mth.floor(from.z + Math.sin(a) * 7.0);
            int top = groundTop(from.y);
            // Scans 9 blocks down from groundTop for a solid block with three empty blocks above
            // it, and returns the centre of the block on top of it.
            for (int y = top; y >= top - 8; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                        && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                        && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty()
                        && level.getBlockState(p.above(3)).getCollisionShape(level, p.above(3)).isEmpty())
                    return new net.minecraft.world.phys.Vec3(x + 0.5, y + 1.0, z + 0.5);
            }
        }
        // With no spot found, a free Wanda uses the target's position; in Westview the champion
        // goes to the centre at y 81.
        return free() ? from : new net.minecraft.world.phys.Vec3(c.x, 81.0, c.z);
    }

    /** While a champion is up she hovers high, stunned, with the bar hidden. */
    private void stunnedAbove() {
        // The stun flag and the hidden bar are reasserted every tick for as long as the champion
        // lives.
        glide(centre().add(0, 16, 0).add(0, Math.sin(tickCount * 0.04) * 0.5, 0), 0.15);
        entityData.set(STUNNED, true);
        bossBar.setVisible(false);
        if (tickCount % 4 == 0 && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                    getX(), getY() + getBbHeight() * 0.85, getZ(), 4, 1.0, 0.6, 1.0, 0.05);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.5f, 0.02f, 0.08f), 2f),
                    getX(), getY() + getBbHeight() * 0.5, getZ(), 3, 1.0, 2.0, 1.0, 0);
        }
    }

    /** The champion fell: she recovers and the bar returns. */
    private void raisedFell() {
        // The bar comes back showing her current health, and big moves and shots resume after
        // short delays.
        raised = null;
        entityData.set(STUNNED, false);
        bossBar.setVisible(true);
        bossBar.setProgress(getHealth() / getMaxHealth());
        nextBig = tickCount + 60;
        nextShot = tickCount + 40;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 4f, 0.6f);
    }

    /** Looses a fan of damned souls at the target. */
    private void souls(Player target) {
        // The cooldown is set first, to 150-209 ticks.
        nextSouls = tickCount + 150 + random.nextInt(60);
        net.minecraft.world.phys.Vec3 chest = position().add(0, getBbHeight() * 0.6, 0);
        net.minecraft.world.phys.Vec3 to = target.position().subtract(chest).multiply(1, 0, 1);
        double base = Math.atan2(to.z, to.x);
        for (int i = 0; i < SOUL_GROUP; i++) {
            // Fan angles of -0.7, 0 and +0.7 rad around the target direction; each soul starts 2
            // blocks out along its launch vector.
            double a = base + (i - 1) * 0.7;
            net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(
                    Math.cos(a) * 0.7, 0.25 + random.nextDouble() * 0.2, Math.sin(a) * 0.7);
            DamnedSoulEntity.loose(this, chest.add(out.scale(2.0)), out, target);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 4f, 0.5f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.VEX_CHARGE, SoundSource.HOSTILE, 3f, 0.4f);
    }

    // ==================== the ultimate ====================

    /**
     * Starts the charge: her orbs merge into one that grows above her. It bursts on its own
     * unless enough damage is dealt during the charge, which breaks it and stuns her.
     */
    private void startUltimate() {
        // The break threshold is 15% of her max health, at least 1: with 1280 max, 192 damage must
        // be dealt during the charge.
        pendingUlt = false;
        release();
        volleyAt = -1;
        ultT = 0;
        ultMeter = 0;
        ultNeed = Math.max(1f, getMaxHealth() * ULT_STOP_SHARE);
        entityData.set(ULT, 0);
        entityData.set(ULT_ORB, 0.4f);
        // Dead orbs are pruned so that only living ones are merged.
        orbs.removeIf(o -> !o.isAlive());
        for (WitchOrbEntity o : orbs) o.merge();
        bossBar.setColor(BossEvent.BossBarColor.RED);
        bossBar.setName(Component.translatable("boss.melmelix.wanda_ult"));
        bossBar.setProgress(1f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 3f, 0.7f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 4f, 0.4f);
        for (ServerPlayer p : fighters())
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.westview.wanda_ult").withStyle(
                    net.minecraft.ChatFormatting.RED), true);
    }

    /** Players in the fight: alive, not spectating or creative, within 80 blocks, not spared. */
    private List<ServerPlayer> fighters() {
        // Within 80 blocks of her, for a free Wanda, or of the Westview centre otherwise, and
        // excluding players BoundEchoes spares.
        return ((net.minecraft.server.level.ServerLevel) level()).getPlayers(p ->
                p.isAlive() && !p.isSpectator() && !p.isCreative()
                        && p.position().distanceToSqr(free() ? position() : WestviewRealm.CENTRE) < 80 * 80
                        && !BoundEchoes.spares(this, p));
    }

    private void ultimate(Player target) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        // The tick is counted up before use, so the first tick is 1.
        ultT++;
        entityData.set(ULT, ultT);
        glide(centre().add(0, 5, 0).add(0, Math.sin(ultT * 0.06) * 0.25, 0), 0.35);
        if (target != null) face(target);

        orbs.removeIf(o -> !o.isAlive());

        // the orb grows quickly during the gather, then steadily with the charge
        float size;
        if (ultT <= ULT_GATHER) {
            // Example: at tick 20 the orb is 0.4 + 1.1 × 0.5 = 0.95; at tick 260, 1.5 + 7.5 × 0.5
            // = 5.25.
            size = 0.4f + 1.1f * (ultT / (float) ULT_GATHER);
        } else {
            size = 1.5f + (ULT_ORB_MAX - 1.5f) * ultCharge();
        }
        entityData.set(ULT_ORB, size);

        // the bar shows how much damage is still needed to break the charge
        bossBar.setColor(BossEvent.BossBarColor.RED);
        bossBar.setName(Component.translatable("boss.melmelix.wanda_ult"));
        // The bar shows how much of the break threshold is left: with a 192 need and 96 dealt, it
        // sits at half.
        bossBar.setProgress(net.minecraft.util.Mth.clamp(1f - (ultMeter / ultNeed), 0f, 1f));

        net.minecraft.world.phys.Vec3 orb = ultOrbPos();
        float k = ultCharge();
        if (ultT > 20) {
            // energy flowing from both hands into the orb
            for (int side : new int[]{-1, 1}) {
                net.minecraft.world.phys.Vec3 hand = hand(side);
                net.minecraft.world.phys.Vec3 d = orb.subtract(hand);
                double f = random.nextDouble();
                net.minecraft.world.phys.Vec3 at = hand.add(d.scale(f));
                level.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.05f, 0.15f), 1.4f),
                        at.x, at.y, at.z, 2, 0.15, 0.15, 0.15, 0);
            }
            if (ultT % 2 == 0)
                level.sendParticles(new DustParticleOptions(new Vector3f(0.8f, 0.02f, 0.1f), 2.5f),
                        orb.x, orb.y, orb.z, 3 + (int) (k * 10), size * 0.7, size * 0.7, size * 0.7, 0);
            if (ultT % 10 == 0)
                level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.HOSTILE, 4f, 0.5f + k);
            // the heartbeat quickens as the charge fills
            int beat = k > 0.85f ? 8 : k > 0.60f ? 16 : 32;
            if (ultT % beat == 0)
                level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.HOSTILE, 5f, 0.6f + k * 0.8f);
        }

        if (ultT == ULT_CHARGE)
            for (ServerPlayer p : fighters())
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.westview.wanda_ult_soon").withStyle(
                        net.minecraft.ChatFormatting.RED), true);

        // Reaches the burst at tick 480 unless ultHit broke the charge first.
        if (ultT >= ULT_GATHER + ULT_CHARGE) burst();
    }

    /** One of her hands ({@code side} -1 or 1), from her body yaw. */
    public net.minecraft.world.phys.Vec3 hand(int side) {
        // Forward from the body yaw in Minecraft's convention (yaw 0 faces +Z). Each hand sits
        // 0.45 to the side, 0.25 forward and 1.55 up.
        float yaw = yBodyRot * (float) (Math.PI / 180);
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(
                -net.minecraft.util.Mth.sin(yaw), 0, net.minecraft.util.Mth.cos(yaw));
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-fwd.z, 0, fwd.x);
        return position().add(right.scale(0.45 * side)).add(fwd.scale(0.25))
                .add(0, 1.55, 0);
    }

    /** Damage dealt during the charge fills the break meter instead of her health. */
    private void ultHit(float amount) {
        // Each hit counts for at most 160, so with a 192 need at least two hits are required to
        // break the charge.
        if (ultT < 0 || amount <= 0f) return;
        // each hit counts for at most 160
        ultMeter += Math.min(amount, 160f);
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.phys.Vec3 orb = ultOrbPos();
            sl.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.3f, 0.35f), 1.5f),
                    orb.x, orb.y, orb.z, 10, ultOrbSize() * 0.5, ultOrbSize() * 0.5,
                    ultOrbSize() * 0.5, 0);
        }
        if (ultMeter >= ultNeed) ultBroken();
    }

    /** The charge completed: every fighter is struck and knocked back. */
    private void burst() {
        // Each fighter takes UltimateBlow.strike and is pushed 1.2 outward and 0.6 up from the
        // orb; a player directly under it is pushed toward +X.
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        net.minecraft.world.phys.Vec3 orb = ultOrbPos();
        for (ServerPlayer p : fighters()) {
            UltimateBlow.strike(p, this);
            net.minecraft.world.phys.Vec3 away = p.position().subtract(orb).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : away.normalize();
            p.setDeltaMovement(away.x * 1.2, 0.6, away.z * 1.2);
            p.hurtMarked = true;
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.05f, 0.15f), 4f),
                orb.x, orb.y, orb.z, 300, 8.0, 6.0, 8.0, 0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0.02f, 0.1f), 3f),
                orb.x, orb.y, orb.z, 200, 20.0, 6.0, 20.0, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                orb.x, orb.y, orb.z, 8, 8.0, 4.0, 8.0, 0);
        level.sendParticles(ParticleTypes.FLASH, orb.x, orb.y, orb.z, 3, 2.0, 2.0, 2.0, 0);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 8f, 0.4f);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.HOSTILE, 8f, 0.5f);
        level.playSound(null, orb.x, orb.y, orb.z,
                net.minecraft.sounds.SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 3f, 0.6f);
        // Starts the 30-tick flash that customServerAiStep counts down.
        burstT = 0;
        entityData.set(BURST, 0);
        entityData.set(ULT_ORB, 0f);
        endUltimate();
        nextBig = tickCount + 80;
    }

    /** The charge was broken by damage: the orb shatters and she is stunned. */
    private void ultBroken() {
        // On a break she is stunned for ULT_STUN (100) ticks, and the orb is left at its current
        // size for stunnedTick to shrink.
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        net.minecraft.world.phys.Vec3 orb = ultOrbPos();
        level.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.08f, 0.18f), 2.5f),
                orb.x, orb.y, orb.z, 120, ultOrbSize() * 0.4, ultOrbSize() * 0.4,
                ultOrbSize() * 0.4, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                orb.x, orb.y, orb.z, 40, 1.5, 1.5, 1.5, 0.05);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 5f, 0.5f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITCH_HURT,
                SoundSource.HOSTILE, 3f, 0.6f);
        for (ServerPlayer p : fighters())
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.westview.wanda_ult_stopped").withStyle(
                    net.minecraft.ChatFormatting.GOLD), true);
        endUltimate();
        stunT = ULT_STUN;
        entityData.set(STUNNED, true);
    }

    /** Ends the ultimate for good and restores the normal bar. */
    private void endUltimate() {
        // ultDone is set by both the burst and the break, so after either one the next Darkhold
        // floor at 1 HP queues the rise. The volley is pushed back at least 200 ticks.
        ultT = -1;
        ultDone = true;
        entityData.set(ULT, -1);
        bossBar.setColor(BossEvent.BossBarColor.RED);
        bossBar.setName(Component.translatable(stage() == STAGE_DARK
                ? "boss.melmelix.scarlet_witch" : "entity.melmelix.wanda"));
        bossBar.setProgress(getHealth() / getMaxHealth());
        nextShot = tickCount + 40;
        nextVolley = Math.max(nextVolley, tickCount + 200);
    }

    /** Stunned after the broken charge: she sinks slowly while the orb shrinks away. */
    private void stunnedTick(Player target) {
        // The orb shrinks 0.6 a tick, so a full 9-block orb is gone in 15 ticks; she sinks 0.05 a
        // tick for the whole stun.
        stunT--;
        float size = ultOrbSize();
        if (size > 0f) {
            entityData.set(ULT_ORB, Math.max(0f, size - 0.6f));
        }
        glide(position().add(0, -0.05, 0), 0.05);
        if (tickCount % 4 == 0 && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.2, getZ(), 4, 0.4, 0.4, 0.4, 0.05);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.15f), 1f), getX(), getY() + 1,
                    getZ(), 4, 0.4, 0.6, 0.4, 0);
        }
        // On recovery she resumes circling from her current angle, gets her orbs refilled, and may
        // make a big move 40 ticks later.
        if (stunT <= 0) {
            entityData.set(STUNNED, false);
            entityData.set(ULT_ORB, 0f);
            circle = Math.atan2(getZ() - centre().z, getX() - centre().x);
            topUpOrbs();
            nextBig = tickCount + 40;
        }
    }

    /** Where the book floats in front of her. */
    public Vec3 bookPos() {
        // The book floats 0.85 ahead along her body yaw, 1.05 up.
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        return position().add(-Mth.sin(yaw) * 0.85, 1.05, Mth.cos(yaw) * 0.85);
    }

    // ==================== orbs, grips and thralls ====================

    /** Refills her orbs up to {@link #ORBS}. */
    private void topUpOrbs() {
        // Pruning both collections first frees the slots of dead orbs. Only free slot indices are
        // refilled: if the orbs in slots 2 and 4 died, new orbs are made for exactly 2 and 4.
        orbs.removeIf(o -> !o.isAlive());
        orbSlots.keySet().retainAll(orbs);
        for (int i = 0; i < ORBS && orbs.size() < ORBS; i++) {
            if (orbSlots.containsValue(i)) continue;
            WitchOrbEntity orb = WitchOrbEntity.create(this, i, ORBS);
            level().addFreshEntity(orb);
            orbs.add(orb);
            orbSlots.put(orb, i);
        }
    }

    /**
     * Lists only living orbs that report themselves ready.
     */
    private List<WitchOrbEntity> readyOrbs() {
        List<WitchOrbEntity> out = new ArrayList<>();
        for (WitchOrbEntity o : orbs) {
            if (o.isAlive() && o.ready()) out.add(o);
        }
        return out;
    }

    /** Charges every ready orb; they fire together shortly after. */
    private void volley() {
        // Ready orbs are charged now and fired 18 ticks later by the volley branch in dark.
        for (WitchOrbEntity orb : readyOrbs()) orb.charge();
        volleyAt = tickCount + 18;
        nextVolley = tickCount + 260 + random.nextInt(80);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 3f,
                0.5f);
    }

    /** Grips the target: LIFT raises and throws them, CRUSH holds and hurts them. */
    private void seize(Player target, Hold kind, boolean shielded) {
        // The cooldown is spent even when a shield repels the grip.
        if (kind == Hold.LIFT) {
            nextLift = tickCount + 240 + random.nextInt(80);
        } else {
            nextCrush = tickCount + 300 + random.nextInt(100);
        }
        if (shielded) {
            repelled(target);
            return;
        }
        hold = kind;
        holdT = 0;
        holdFor = kind == Hold.LIFT ? 45 : 80;
        // A crush is pinned 1.2 above where the target stood; a lift starts at their feet and
        // rises from there.
        holdAt = target.position().add(0, kind == Hold.LIFT ? 0 : 1.2, 0);
        entityData.set(GRAB, target.getId());
        entityData.set(CRUSH, kind == Hold.CRUSH);
        target.setNoGravity(true);
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
                kind == Hold.LIFT ? SoundEvents.EVOKER_PREPARE_ATTACK : SoundEvents.EVOKER_PREPARE_WOLOLO,
                SoundSource.HOSTILE, 2f, 0.5f);
    }

    /**
     * The grip ends if the held player is gone, dead or tethered, and ends with the repel effect
     * if they gain a shield.
     */
    private void holding(Player target) {
        int id = grabbed();
        Player held = id >= 0 && level().getEntity(id) instanceof Player p ? p : null;
        if (held != null && held.isAlive() && !ArenaTether.carried(held)) {
            if (Forcefield.shields(held)) {
                release();
                repelled(held);
                return;
            }
            holdT++;
            face(held);
            if (hold == Hold.LIFT) {
                // A lift raises them 6 blocks over 25 ticks, holds, then throws them at tick 45
                // for 10 damage, or 14 from the zombie.
                double up = Math.min(1.0, holdT / 25.0) * 6.0;
                pin(held, holdAt.add(0, up, 0));
                if (holdT >= holdFor) {
                    hold = Hold.NONE;
                    hurl(held, stage() == STAGE_ZOMBIE ? 14f : 10f);
                }
                return;
            }
            pin(held, holdAt);
            // A crush hurts every 10 ticks for 80 ticks: 8 hits, 24 damage in all, or 32 from the
            // zombie.
            if (holdT % 10 == 0) {
                held.invulnerableTime = 0;
                held.hurt(damageSources().indirectMagic(this, this), stage() == STAGE_ZOMBIE ? 4f : 3f);
                level().playSound(null, held.getX(), held.getY(), held.getZ(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                        SoundSource.HOSTILE, 1f, 0.6f);
            }
            if (holdT % 15 == 0) {
                level().playSound(null, held.getX(), held.getY(), held.getZ(), SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 0.6f, 0.5f);
            }
            if (holdT >= holdFor) release();
            return;
        }
        release();
    }

    /** Raises up to three buffed zombies or skeletons around the target, six at most alive. */
    private void summon(Player target) {
        // The cooldown is set first, to 400-519 ticks, even if no spot is found.
        nextSummon = tickCount + 400 + random.nextInt(120);
        ServerLevel level = (ServerLevel) level();
        int have = thralls().size();
        // Up to three tries, each stopping once six thralls are alive. A try with no ground, or
        // where the mob cannot be created, is skipped.
        for (int i = 0; i < 3 && have < 6; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 3 + random.nextDouble() * 4;
            int x = Mth.floor(target.getX() + Math.cos(a) * d);
            int z = Mth.floor(target.getZ() + Math.sin(a) * d);
            BlockPos ground = null;
            int top = groundTop(target.getY());
            // Scans 9 blocks down from groundTop for a solid block with two empty blocks above it;
            // the mob stands on that block.
            for (int y = top; y >= top - 8; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                        && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                        && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty()) {
                    ground = p.above();
                    break;
                }
            }
            if (ground == null) continue;
            // A skeleton one time in three, otherwise a zombie.
            boolean skeleton = random.nextInt(3) == 0;
            Mob mob = (Mob) (skeleton ? EntityType.SKELETON : EntityType.ZOMBIE).create(level);
            if (mob == null) continue;
            mob.moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, random.nextFloat() * 360f, 0f);
            // ZombieGroupData(false, false) keeps the zombie from spawning as a baby or a jockey.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(ground), MobSpawnType.MOB_SUMMONED,
                    skeleton ? null : new Zombie.ZombieGroupData(false, false));
            mob.addTag(THRALL_TAG);
            mob.setPersistenceRequired();
            // A duration of -1 makes the effects endless: Strength II, Speed I, Resistance II,
            // Fire Resistance and Health Boost III.
            mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, 1, false, false));
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 0, false, false));
            mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 1, false, false));
            mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
            mob.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, -1, 2, false, false));
            // Health is refilled after Health Boost has raised the maximum.
            mob.setHealth(mob.getMaxHealth());
            mob.setTarget(target);
            level.addFreshEntity(mob);
            have++;
            level.sendParticles(new DustParticleOptions(new Vector3f(0.85f, 0.05f, 0.12f), 2f), mob.getX(),
                    mob.getY() + 0.5, mob.getZ(), 40, 0.4, 0.9, 0.4, 0);
            level.sendParticles(ParticleTypes.SOUL, mob.getX(), mob.getY() + 0.2, mob.getZ(), 10, 0.4, 0.2, 0.4,
                    0.03);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 3f,
                0.5f);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED,
                SoundSource.HOSTILE, 2f, 0.5f);
    }

    /** Living thralls within 80 blocks of her arena. */
    public List<Mob> thralls() {
        // Centred on her own position when free, on the Westview centre otherwise.
        Vec3 c = free() ? position() : WestviewRealm.CENTRE;
        return level().getEntitiesOfClass(Mob.class, new AABB(c, c).inflate(80.0),
                m -> m.isAlive() && m.getTags().contains(THRALL_TAG));
    }

    /** Removes her orbs, thralls, raised undead and souls. */
    public void clearMagic() {
        // Her own orbs go through the list; thralls and the dead are found by searching the level.
        for (WitchOrbEntity o : orbs) o.discard();
        orbs.clear();
        if (level() instanceof ServerLevel sl) {
            for (Mob m : thralls()) {
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.85f, 0.05f, 0.12f), 1.6f), m.getX(),
                        m.getY() + 1, m.getZ(), 30, 0.3, 0.7, 0.3, 0);
                m.discard();
            }
            clearDead(sl);
        }
        volleyAt = -1;
    }

    /** Crumbles raised undead (only her own when free) and removes souls, and ends the cutscene. */
    private void clearDead(ServerLevel sl) {
        // A free Wanda removes only the undead she owns; in Westview every undead and damned soul
        // within 100 blocks is removed. Undead crumble rather than being discarded.
        Vec3 c = free() ? position() : WestviewRealm.CENTRE;
        for (Entity e : sl.getEntities((Entity) null, new AABB(c, c).inflate(100.0),
                e1 -> free() ? e1 instanceof UndeadEntity u1 && u1.ownedBy(this)
                        : e1 instanceof UndeadEntity || e1 instanceof DamnedSoulEntity)) {
            if (e instanceof UndeadEntity u) {
                u.crumble();
                continue;
            }
            e.discard();
        }
        raised = null;
        summonCastT = -1;
        // It also resets the champion and cast state and ends the cutscene registration, so
        // removing her never leaves players held.
        CUTSCENE.remove(sl);
        watching.clear();
    }

    // ==================== stage 3: the fall ====================

    @Override
    public boolean slay() {
        // Only acts on the server, once, while she is alive and active in the fight, Darkhold or
        // zombie stage.
        int st = stage();
        if (!level().isClientSide && isAlive() && isActive() && !fell
                && (st == STAGE_FIGHT || st == STAGE_DARK || st == STAGE_ZOMBIE)) {
            if (free()) {
                kill();
                return true;
            }
            WestviewArena arena = WestviewArena.find(level());
            if (arena != null && arena.wandaFallOpen()) {
                pendingPause = false;
                pendingFall = false;
                pendingRise = false;
                pendingSummon = false;
                pendingUlt = false;
                ultDone = true;
                // super.setHealth skips the floors in the override, setting her to 1 HP before the
                // arena runs the fall. Clearing every pending flag and setting ultDone stops any
                // queued phase from firing afterwards.
                super.setHealth(1f);
                arena.wandaFallNow(this);
                return true;
            }
        }
        return false;
    }

    /** Drives the fall at tick {@code t}: Wanda kneels and fades; the zombie is dragged into a rift. */
    public void falling(int t) {
        // The first call clears her magic and the ultimate state and switches the stage; later
        // calls only update the phase tick.
        if (stage() != STAGE_FALLEN) {
            release();
            clearMagic();
            ultT = -1;
            stunT = 0;
            pendingUlt = false;
            entityData.set(ULT, -1);
            entityData.set(ULT_ORB, 0f);
            entityData.set(STUNNED, false);
            entityData.set(STAGE, STAGE_FALLEN);
        }
        entityData.set(PHASE_T, t);
        bossBar.setVisible(false);
        if (zombie()) {
            dragged(t);
            return;
        }
        // Each tick she covers 1/(ticks left) of the remaining gap, so at t = 39 the last step
        // lands exactly on KNEEL; from t = 40 she is fixed there, facing yaw 180.
        if (t < FALL_LAND) {
            Vec3 to = KNEEL.subtract(position());
            double left = FALL_LAND - t;
            setPos(position().add(to.scale(1.0 / left)));
            setDeltaMovement(Vec3.ZERO);
        } else {
            setPos(KNEEL);
            setDeltaMovement(Vec3.ZERO);
            setYRot(180f);
            yBodyRot = 180f;
            yHeadRot = 180f;
        }
        if (level() instanceof ServerLevel sl && t >= FADE_FROM) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.06f, 0.15f), 1.4f), getX(), getY() + 0.8,
                    getZ(), 8, 0.35, 0.6, 0.35, 0.02);
            if (t % 12 == 0) {
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5f,
                        0.5f);
            }
        }
    }

    /**
     * noPhysics lets her pass through the ground as she sinks.
     */
    private void dragged(int t) {
        ServerLevel sl = (ServerLevel) level();
        noPhysics = true;
        Vec3 over = DRAG_RIFT.add(0, 1.5, 0);
        if (t < D_LAND) {
            Vec3 to = over.subtract(position());
            setPos(position().add(to.scale(1.0 / (D_LAND - t))));
        } else if (t < D_PULL) {
            double shake = t > D_SOULS ? 0.12 : 0;
            setPos(over.add((random.nextDouble() - 0.5) * shake, 0, (random.nextDouble() - 0.5) * shake));
        } else {
            // sinks through the rift
            float k = Mth.clamp((t - D_PULL) / 60f, 0f, 1f);
            setPos(over.add((random.nextDouble() - 0.5) * 0.2, -(getBbHeight() + 3.0) * k * k, 0));
        }
        setDeltaMovement(Vec3.ZERO);
        setYRot(180f);
        yBodyRot = 180f;
        yHeadRot = 180f;
        Vec3 rift = DRAG_RIFT;
        if (t == D_RIFT) {
            sl.playSound(null, rift.x, rift.y, rift.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 3f, 0.5f);
            sl.playSound(null, rift.x, rift.y, rift.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 4f, 0.5f);
        }
        // Rift particles run from tick 25 until 180, past D_GONE.
        if (t >= D_RIFT && t < 180) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.75f, 0.03f, 0.08f), 2.5f), rift.x, rift.y + 0.1,
                    rift.z, 4, 2.5, 0.05, 2.5, 0);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, rift.x, rift.y + 0.2, rift.z, 3, 2.0, 0.1, 2.0, 0.03);
        }
        if (t >= D_SOULS && t < D_GONE) {
            sl.sendParticles(ParticleTypes.SOUL, rift.x, rift.y + 0.5, rift.z, 3, 1.5, 0.3, 1.5, 0.08);
            if (t % 14 == 0) {
                sl.playSound(null, rift.x, rift.y, rift.z, SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 4f, 0.4f);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITCH_HURT, SoundSource.HOSTILE, 3f, 0.4f);
            }
        }
        if (t == D_PULL) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 3f, 0.6f);
        }
        if (t == D_GONE) {
            sl.playSound(null, rift.x, rift.y, rift.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4f, 0.4f);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.12f), 3f), rift.x, rift.y + 0.3,
                    rift.z, 80, 2.0, 0.3, 2.0, 0);
        }
    }

    /** How open the rift the zombie is dragged into is, 0-1. */
    public float dragRift(float partial) {
        // Opens from tick 25 to 50 and closes from 160 to 182; 0 outside a zombie fall.
        if (stage() == STAGE_FALLEN && zombie()) {
            float t = phaseTicks() + partial;
            return Mth.clamp((t - 25f) / 25f, 0f, 1f) * (1f - Mth.clamp((t - 160f) / 22f, 0f, 1f));
        }
        return 0f;
    }

    /** Removes her at the end of the fall, dropping the book. */
    public void vanish() {
        // A dragged zombie is moved up onto the rift first, so the particles and the book appear
        // there rather than underground.
        if (zombie()) setPos(DRAG_RIFT.add(0, 0.3, 0));
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.08f, 0.18f), 2f), getX(), getY() + 0.8,
                    getZ(), 80, 0.4, 0.8, 0.4, 0.05);
            dropBook();
        }
        release();
        clearMagic();
        discard();
    }

    /** Drops the Book of Vishanti, except for a free Wanda or the MIND boss test. */
    private void dropBook() {
        // A free Wanda and the MIND boss test drop nothing. The book never despawns and glows.
        if (free() || BossTest.test(level(), BossTest.Boss.MIND)) return;
        ItemEntity book = new ItemEntity(level(), getX(), getY() + 0.8, getZ(),
                new ItemStack(ModItems.BOOK_OF_VISHANTI.get()));
        book.setUnlimitedLifetime();
        book.setGlowingTag(true);
        level().addFreshEntity(book);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.HOSTILE,
                1.5f, 0.6f);
    }

    // ==================== health gates ====================

    /** Clamps incoming damage at each phase's floor and queues the next phase when it is reached. */
    @Override
    public void setHealth(float health) {
        // Only server-side drops in health while active are gated; raising health, mayDie and
        // inactive states pass straight through.
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth() && isActive()) {
            int st = stage();
            boolean arena = !free() && WestviewArena.find(level()) != null;
            // During the ultimate, the damage goes to the break meter and her health is left
            // untouched.
            if (st == STAGE_DARK && ultT >= 0) {
                ultHit(getHealth() - health);
                return;
            }
            if (st == STAGE_RISE || st == STAGE_ZOMBIE && summoning()) return;
            float floor;
            // Floors: half her max in the fight and pause, 1 in Darkhold or in the arena, 0 for a
            // free zombie. Example: 800 max in the fight gives a floor of 400.
            if (st == STAGE_FIGHT || st == STAGE_PAUSE) floor = getMaxHealth() / 2f;
            else floor = st == STAGE_DARK || arena ? 1f : 0f;
            // With 2000 max the zombie thresholds are 1320, 660 and 100; dropping below the next
            // one queues a champion.
            if (st == STAGE_ZOMBIE && summonsDone < SUMMON_AT.length) {
                floor = Math.max(floor, getMaxHealth() * SUMMON_AT[summonsDone]);
                if (health < floor) pendingSummon = true;
            }
            // Before the ultimate has run, Darkhold stops at half health (640 of 1280) and queues
            // it.
            if (st == STAGE_DARK && !ultDone) {
                floor = Math.max(floor, getMaxHealth() / 2f);
                if (health < floor) pendingUlt = true;
            }
            if (health < floor) {
                // The min keeps her from healing when she is already below the floor.
                health = Math.min(getHealth(), floor);
                // A fight floor queues the pause; Darkhold after the ultimate queues the rise at 1
                // HP; the zombie queues the fall only after all three champions.
                if (st == STAGE_FIGHT) {
                    pendingPause = true;
                } else if (st == STAGE_DARK && ultDone) {
                    pendingRise = true;
                } else if (st == STAGE_ZOMBIE && summonsDone >= SUMMON_AT.length) {
                    pendingFall = true;
                }
            }
        }
        super.setHealth(health);
    }

    @Override
    public void kill() {
        // mayDie lets kill's damage pass the floors in setHealth, and is reset once kill returns.
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    /** Acts on whatever phase change the last hit queued. */
    private void phaseEnds() {
        // Westview's fight pause goes to the arena; without an arena she goes straight to
        // Darkhold. The stage checks keep flags left over from an earlier stage from firing.
        WestviewArena arena = free() ? null : WestviewArena.find(level());
        if (pendingPause && stage() == STAGE_FIGHT) {
            pendingPause = false;
            if (arena != null) {
                arena.startWandaPause(this);
            } else {
                release();
                startDark();
            }
        }
        if (pendingRise && stage() == STAGE_DARK) {
            if (free()) freeZombie();
            else startRise();
        }
        // pendingSummon is cleared inside startSummon, and pendingRise inside startRise and
        // freeZombie.
        if (pendingSummon && stage() == STAGE_ZOMBIE) startSummon();
        if (pendingFall && stage() == STAGE_ZOMBIE) {
            pendingFall = false;
            if (arena != null) arena.startWandaFall(this);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability always reaches the base hurt with mayDie set, so
        // the floors cannot hold it back.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            mayDie = true;
            try {
                return super.hurt(source, amount);
            } finally {
                mayDie = false;
            }
        }
        int st = stage();
        // She takes no damage in the pause, fall or rise, while a phase change is queued, or while
        // a zombie champion is being cast or is alive.
        if (isActive() && st != STAGE_PAUSE && st != STAGE_FALLEN && st != STAGE_RISE
                && !pendingPause && !pendingFall && !pendingRise
                && (st != STAGE_ZOMBIE || !summoning())) {
            // Hits from her undead allies are refused.
            if (source.getEntity() != null && UndeadEntity.ally(source.getEntity())) return false;
            if (level().isClientSide) return super.hurt(source, amount);
            if (st == STAGE_DARK) {
                // On the server, Darkhold takes 65% and the zombie 55% of each hit: 20 becomes 13
                // or 11.
                amount *= DARK_DAMAGE_TAKEN;
            } else if (st == STAGE_ZOMBIE) {
                amount *= ZOMBIE_DAMAGE_TAKEN;
            }
            boolean hit = super.hurt(source, amount);
            // Runs after the base hurt, so any flag set by setHealth during this hit acts at once.
            if (pendingPause || pendingFall || pendingRise || pendingSummon) phaseEnds();
            return hit;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Outside stage 0 the body turns with the head.
        if (stage() != STAGE_FIGHT) yBodyRot = yHeadRot;
        // The rest of the tick is client-side visuals only.
        if (!level().isClientSide) return;
        if (!free()) WestviewClientState.seen(this);
        // Nothing is drawn once she has faded.
        if (presence(0f) <= 0f) return;
        if (zombie()) {
            float h = getBbHeight();
            float w = getBbWidth();
            for (int i = 0; i < 3; i++) {
                level().addParticle(i == 0 ? ParticleTypes.LARGE_SMOKE
                                : new DustParticleOptions(i == 1 ? new Vector3f(0.08f, 0.05f, 0.07f)
                                : new Vector3f(0.7f, 0.04f, 0.1f), 2.2f),
                        getX() + (random.nextDouble() - 0.5) * w * 1.6, getY() + random.nextDouble() * h,
                        getZ() + (random.nextDouble() - 0.5) * w * 1.6, 0, 0.03, 0);
            }
            return;
        }
        // Three dust particles a tick in Darkhold, two otherwise.
        for (int i = 0; i < (stage() == STAGE_DARK ? 3 : 2); i++) {
            level().addParticle(new DustParticleOptions(new Vector3f(0.9f, 0.08f, 0.15f), 1.1f),
                    getX() + (random.nextDouble() - 0.5) * 1.2, getY() + random.nextDouble() * 2.0,
                    getZ() + (random.nextDouble() - 0.5) * 1.2, 0, 0.02, 0);
        }
        // Spores and dust rise from the book about every other tick while it is more than half
        // open.
        if (book(0f) > 0.5f && random.nextInt(2) == 0) {
            Vec3 b = bookPos();
            level().addParticle(ParticleTypes.CRIMSON_SPORE, b.x, b.y + 0.15, b.z, 0, 0.02, 0);
            level().addParticle(new DustParticleOptions(new Vector3f(1f, 0.25f, 0.2f), 0.5f),
                    b.x + (random.nextDouble() - 0.5) * 0.5, b.y + 0.1, b.z + (random.nextDouble() - 0.5) * 0.5,
                    0, 0.05, 0);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // On the server, removal lets go of any held player and clears her orbs and the dead, so
        // no thralls of the cutscene or player holds outlive her.
        if (!level().isClientSide) {
            release();
            for (WitchOrbEntity o : orbs) o.discard();
            orbs.clear();
            if (level() instanceof ServerLevel sl) clearDead(sl);
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // The guard makes repeated death calls do nothing after the first.
        if (fell) return;
        fell = true;
        release();
        super.die(source);
        if (!level().isClientSide) {
            clearMagic();
            // The book is dropped only if she has not already been removed.
            if (!isRemoved()) dropBook();
            WestviewArena arena = free() ? null : WestviewArena.find(level());
            if (arena != null) arena.wandaFell();
        }
    }
}
