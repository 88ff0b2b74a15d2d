/*
 * Runs the boss through five stages kept in synced entity data: intro cutscene, holding the alcove
 * while soldiers fight, the case cutscene, the cannon fight with a one-time ultimate, and the
 * defeat scene. Each server AI step dispatches on the stage, and every cutscene advances one tick
 * at a time by bumping PHASE_T. Damage never switches stage directly: setHealth clamps health to
 * per-stage floors and raises pendingCase, pendingUlt or pendingFall, which the next
 * customServerAiStep acts on. The client-side render queries read only the synced fields. The
 * static SUSPENDED set records whose gravity the ultimate turned off, so unsuspend can restore it
 * from anywhere.
 */
package com.melmelix.hydra;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.power.BeamCut;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.westview.UltimateBlow;
import com.melmelix.world.structure.IceCave;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Red Skull: an intro cutscene, a phase holding the alcove while his soldiers fight, a tesseract-cannon
 * phase with a charged ultimate, and a scripted defeat scene.
 */
public class RedSkullBoss extends Monster implements Talker, Slayable, CutsceneSkip.Skippable {

    /**
     * Stage values are ordered, and the code compares them as numbers: speakerName uses stage() >=
     * STAGE_CASE and die uses stage() < STAGE_FALLEN, so new stages must keep this order.
     */
    public static final int STAGE_INTRO = 0;
    public static final int STAGE_FIGHT = 1;
    public static final int STAGE_CASE = 2;
    public static final int STAGE_CANNON = 3;
    public static final int STAGE_FALLEN = 4;
    /**
     * Tick marks of the case scene, compared against phaseTicks(); the skull reveal starts at
     * C_OPEN and takes 70 ticks, so it is complete at tick 90.
     */
    public static final int C_CASE_AT = 10;
    public static final int C_OPEN = 20;
    public static final int C_LIFT = 40;
    public static final int C_LOAD_FROM = 55;
    /**
     * At this case tick HOLDS is cleared and the tesseract is loaded into the cannon.
     */
    public static final int C_LOAD_AT = 75;
    public static final int C_FACE_FROM = 20;
    public static final int C_FACE_TO = 90;
    /**
     * casing switches to STAGE_CANNON once its tick reaches this value.
     */
    public static final int C_END = 100;

    // the death scene
    public static final int F_STAND = 70;
    /**
     * F_RAISE plays the power sound; the crackle effects then run from tick 90 up to 204.
     */
    public static final int F_RAISE = 80;
    /**
     * rift() opens from this tick over 30 ticks, so the rift is fully open at tick 170.
     */
    public static final int F_RIFT = 140;
    /**
     * The cube is left behind at this tick, and he rises for the 120 ticks up to F_GONE.
     */
    public static final int F_BEAM = 175;
    /**
     * presence() fades him out over the 35 ticks before this, from 260 to 295.
     */
    public static final int F_GONE = 295;
    /**
     * The rift closes from F_SHUT over 22 ticks and reaches zero exactly at F_SHUT_END (322),
     * where the players are let go.
     */
    public static final int F_SHUT = 300;
    public static final int F_SHUT_END = 322;
    /**
     * From this tick the cube left at F_BEAM sinks 0.05 per tick until a solid block lies 0.3
     * below it.
     */
    public static final int F_LOWER = 315;
    /**
     * The rift hangs this far above the bottom centre of TAKEN_AT; he rises to 1.2 below it, which
     * is 5.3 above that point.
     */
    public static final double RIFT_UP = 6.5;
    /**
     * The defeat scene starts at PHASE_T = -WALK, so the walk to his mark lasts at most 240 ticks
     * before he is snapped onto it.
     */
    public static final int WALK = 240;
    public static final double WALK_SPEED = 1.35;

    /**
     * Closest squared horizontal distance to the mark so far. walkStill counts the ticks that
     * failed to improve on it by at least 0.04.
     */
    private double walkBest = Double.MAX_VALUE;
    private int walkStill;
    /**
     * Positions passed to IceCave.vec together with the cave centre: his mark for the defeat scene
     * and the line the players watch from.
     */
    private static final BlockPos FALL_SPOT = new BlockPos(-7, -24, -6);
    private static final BlockPos WATCH = new BlockPos(-7, -24, 2);

    public static final int ULT_RUN = 100; // ticks he gets to reach the middle before charging anyway
    /**
     * Charge particles and sounds start only after this many charge ticks.
     */
    public static final int ULT_RIP = 16;
    public static final int ULT_CHARGE = 440; //22.0s
    /**
     * Ticks he stands stunned after the ultimate is stopped.
     */
    public static final int ULT_STUN = 100;
    /**
     * Length of the ultimate's blast phase in ticks; the held players are struck at tick
     * ULT_BLAST_HIT of it.
     */
    public static final int ULT_BLAST = 40;
    public static final int ULT_BLAST_HIT = 6;
    public static final float ULT_STOP_SHARE = 0.15F; // (75/500)
    public static final float ULT_LEAVE_AT = 15.0F;
    /**
     * Height of the hanging cube above his feet. ultCubeOffset bobs it by up to 0.12 either way.
     */
    public static final double ULT_CUBE_UP = 3.4;

    /**
     * The free space above a player is tested in 0.5 steps, so a player is lifted 0, 0.5, 1.0 and
     * so on, up to 3.5.
     */
    public static final double ULT_LIFT = 3.5; // the most the charge lifts a player

    /**
     * Static, so it is shared by every instance. unsuspend only restores gravity for UUIDs found
     * here, which keeps it from clearing no-gravity that something else set on a player.
     */
    static final Set<UUID> SUSPENDED = new HashSet<>();

    /**
     * Synced to clients. The render queries (stage, phaseTicks, skull, rift, presence) are all
     * derived from STAGE and PHASE_T.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_T = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> AIMING = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HOLDS = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.BOOLEAN);
    /**
     * Entity id of the player the cannon beam is drawn to; -1 means no beam.
     */
    private static final EntityDataAccessor<Integer> BEAM = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.INT);
    /**
     * Block he knelt on at F_STAND. The rift, the raised cube and his rise into the rift are all
     * positioned from it.
     */
    private static final EntityDataAccessor<BlockPos> TAKEN_AT = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Charge ticks of the ultimate, -1 when not charging. ULT_BEAM holds the blast ticks in the
     * same way, so tesseractOut is true during either phase.
     */
    private static final EntityDataAccessor<Integer> ULT = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ULT_BEAM = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.INT);
    /**
     * Holds an "ids" int array of the entity ids of the held players. Resetting it to an empty tag
     * clears the list for clients.
     */
    private static final EntityDataAccessor<CompoundTag> ULT_HELD = SynchedEntityData.defineId(RedSkullBoss.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Kept hidden until the fight stage begins, and hidden again during the case and defeat
     * scenes.
     */
    private final ServerBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.red_skull_boss"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    /** Centre of the ice cave the fight takes place in. */
    private BlockPos centre;
    /** Players pinned during cutscenes, and the spot each one is held at. */
    private final Map<UUID, Vec3> held = new HashMap<>();
    /** The tesseract container entity: the one he takes in the intro, later the one he leaves behind. */
    private UUID cube;
    /** Intro tick at which he took the tesseract; -1 until then. */
    private int takeT = -1;

    /**
     * nextShot, nextBurst, aimUntil, nextBeam and nextStrafe are absolute tickCount values, each
     * checked as tickCount >= value.
     */
    private int nextShot = 30;
    /**
     * Extra quick shots still due in the current burst.
     */
    private int burstLeft;
    private int nextBurst = 120;
    /**
     * AIMING stays true until this tick, which is 14 ticks after each shot.
     */
    private int aimUntil;
    /** Earliest tick the cannon may start another beam. */
    private int nextBeam = 180;
    /**
     * Tick at which the current cannon beam ends; -1 when no beam is running.
     */
    private int beamUntil = -1;
    /**
     * Ticks left before he may melee again; counted down once per fight() tick.
     */
    private int meleeCd;
    private int nextStrafe;
    /** The case phase starts on the next AI step. */
    private boolean pendingCase;
    /** The defeat scene starts on the next AI step. */
    private boolean pendingFall;
    /** While set, damage may take him below his health floors. */
    private boolean mayDie;
    /**
     * troopCount is the number of soldiers spawned and divides the soldier bar; it starts at 1 so
     * the bar never divides by zero. standAt is the tick he reached the alcove.
     */
    private int troopCount = 1, standAt = -1;
    private Vec3 floatFrom;
    /** The ultimate has been fired or stopped; it only happens once. */
    private boolean ultDone;
    /**
     * ultTick checks ultRunning and ultCharging first, and each transition clears one flag before
     * setting the next, so at most one of them is set at a time.
     */
    private boolean pendingUlt, ultRunning, ultCharging;
    /**
     * ultRunT counts the ticks of running to the middle; ultT counts the charge ticks mirrored
     * into ULT.
     */
    private int ultRunT, ultT;
    /**
     * Blast tick of the ultimate; -1 outside the blast.
     */
    private int ultBeamT = -1;
    private int stunT;
    /**
     * ultMeter collects damage taken during the run or charge, and ultNeed is its threshold.
     * ultNeed starts at 1 so the bar progress 1 - ultMeter/ultNeed never divides by zero.
     */
    private float ultMeter, ultNeed = 1;
    /**
     * UUID of each held player mapped to where they were lifted from and the spot they are lifted
     * to.
     */
    private final Map<UUID, Lift> lifted = new HashMap<>();

    private record Lift(Vec3 from, Vec3 to) {}

    public static final float PISTOL_DAMAGE = 6.0F;
    /** Damage of a cannon shot. */
    public static final float LASER_DAMAGE = 14.0F;
    /**
     * While the beam hurts, a hit lands every BEAM_EVERY ticks. The hurting part lasts 40 ticks,
     * so there are at most 10 hits of 4, or 40 in total, before any shielding.
     */
    public static final float BEAM_DAMAGE = 4.0F;
    public static final int BEAM_EVERY = 4;

    /** Ticks between his shots while he holds the alcove: a minimum plus a random spread. */
    public static final int HIDE_SHOT_MIN = 80, HIDE_SHOT_SPREAD = 50;
    /**
     * Distance in front of him at which placeWatchers lines the players up.
     */
    private static final double WATCH_OUT = 7.0;

    /**
     * Persistence keeps him from despawning. The boss bar is hidden until the fight stage starts.
     */
    public RedSkullBoss(EntityType<? extends RedSkullBoss> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        this.xpReward = 200;
        bossBar.setVisible(false);
        // he starts with the pistol, which never drops
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.MAUSER.get()));
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    /**
     * 500 health matters beyond the bar: setHealth uses half (250) and a quarter (125) of it as
     * floors, and the ultimate's stop meter is 15% of it (75).
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 500.0)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /**
     * If this is never called, intro looks the centre up through RedSkullFight.centre on its first
     * tick.
     */
    public void cave(BlockPos centre) { this.centre = centre; }

    /** Whether he was summoned outside the story fight. */
    public boolean free() { return Summoned.free(this); }

    /**
     * Skips the intro: he starts straight in the fight stage already holding the tesseract. The
     * shot timers are absolute ticks, so a copy whose tickCount already passed 30 or 120 may shoot
     * on the first tick it sees a target.
     */
    public void summonFree() {
        Summoned.markFree(this);
        entityData.set(STAGE, STAGE_FIGHT);
        entityData.set(PHASE_T, 0);
        entityData.set(HOLDS, true);
        bossBar.setVisible(true);
        nextShot = 30;
        nextBurst = 120;
    }

    /** Summoned variant: switch straight to the cannon phase without the case cutscene. */
    private void freeCannon() {
        // Puts him in the same state that casing sets when it ends, but without the cutscene:
        // cannon in hand, tesseract no longer held, speed 0.33, first shot in 20 ticks and first
        // beam in 120.
        entityData.set(STAGE, STAGE_CANNON);
        entityData.set(PHASE_T, 0);
        entityData.set(AIMING, false);
        entityData.set(BEAM, -1);
        entityData.set(HOLDS, false);
        getNavigation().stop();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.TESSERACT_CANNON.get()));
        var spd = getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.setBaseValue(0.33);
        nextShot = tickCount + 20;
        nextBeam = tickCount + 120;
        if (level() instanceof ServerLevel level) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 1.0F);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.4F, 0.8F, 1.0F), 2.0F),
                    getX(), getY() + 1.2, getZ(), 40, 0.5, 0.5, 0.5, 0);
        }
    }

    /**
     * The defaults are the idle state: intro stage, no beam, and -1 for ULT and ULT_BEAM so that
     * tesseractOut starts false.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STAGE, STAGE_INTRO);
        builder.define(PHASE_T, 0);
        builder.define(AIMING, false);
        builder.define(HOLDS, false);
        builder.define(BEAM, -1);
        builder.define(TAKEN_AT, BlockPos.ZERO);
        builder.define(ULT, -1);
        builder.define(ULT_BEAM, -1);
        builder.define(ULT_HELD, new CompoundTag());
    }

    /** How long he has been winding up; -1 when he is not charging. */
    public int ultTicks() { return entityData.get(ULT); }

    /** Charge 0-1 for the orb renderer; negative means nothing is coming. */
    public float ultCharge(float partial) {
        // Example: at 220 charge ticks with a partial tick of 0.5, the charge is 220.5 / 440,
        // about 0.501. It returns -1 whenever ULT is -1, including during the blast.
        int t = ultTicks();
        return t < 0 ? -1 : Mth.clamp((t + partial) / (float) ULT_CHARGE, 0, 1);
    }

    public int ultBeamTicks() { return entityData.get(ULT_BEAM); }
    /** Whether the tesseract floats out for the ultimate, charging or firing. */
    public boolean tesseractOut() { return ultTicks() >= 0 || ultBeamTicks() >= 0; }
    /** Who the Tesseract has hold of; their render rides this. */
    public int[] ultHeld() { return entityData.get(ULT_HELD).getIntArray("ids"); }
    /** Where the cube hangs, as an offset from his feet, bobbing gently. */
    public Vec3 ultCubeOffset(float partial) {
        // The bob is 0.12 * sin(0.1 per tick), one cycle about every 63 ticks, so the cube moves
        // between 3.28 and 3.52 above his feet.
        return new Vec3(0, ULT_CUBE_UP + 0.12 * Mth.sin((tickCount + partial) * 0.1F), 0);
    }

    /** Restores gravity to a player the ultimate suspended; does nothing for anyone else. */
    public static void unsuspend(ServerPlayer p) {
        // fallDistance is reset so that the drop after floating does not count as a fall from the
        // height gained.
        if (SUSPENDED.remove(p.getUUID())) {
            p.setNoGravity(false);
            p.fallDistance = 0;
        }
    }
    public int stage() { return entityData.get(STAGE); }
    public int phaseTicks() { return entityData.get(PHASE_T); }
    public boolean aiming() { return entityData.get(AIMING); }
    public boolean holdsTesseract() { return entityData.get(HOLDS); }
    public int beamTarget() { return entityData.get(BEAM); }
    /**
     * Only the item type is compared, so both the loaded cannon and the empty variant (custom
     * model data 1) count.
     */
    public boolean hasCannon() { return getMainHandItem().is(ModItems.TESSERACT_CANNON.get()); }

    /** Kneeling at the start of the defeat scene. */
    public boolean kneeling() { return stage() == STAGE_FALLEN && phaseTicks() >= 0 && phaseTicks() < 70; }

    /** Raising the tesseract during the defeat scene. */
    public boolean raising() { return stage() == STAGE_FALLEN && phaseTicks() >= 74 && phaseTicks() < 175; }

    /** How far the skull face is revealed, 0 to 1. */
    public float skull(float partial) {
        // Example: at case tick 55 the reveal is (55 - 20) / 70 = 0.5. Before tick 20 it is 0, and
        // from tick 90 it is 1.
        return switch (stage()) {
            case STAGE_CANNON, STAGE_FALLEN -> 1.0F;
            case STAGE_CASE -> Mth.clamp((phaseTicks() + partial - C_OPEN) / 70.0F, 0.0F, 1.0F);
            default -> 0.0F;
        };
    }

    /** How much of him is there: he fades out over the end of the defeat scene. */
    public float presence(float partial) {
        // Example: at tick 277 with a partial tick of 0.5, (277.5 - 260) / 35 = 0.5, so he is half
        // present. During the walk (negative ticks) the result is 1.
        if (stage() != STAGE_FALLEN) return 1.0F;
        return 1.0F - Mth.clamp((phaseTicks() + partial - (F_GONE - 35)) / 35.0F, 0.0F, 1.0F);
    }

    /** How open the rift is during the defeat scene, 0 to 1. */
    public float rift(float partial) {
        // Example: at tick 155 it is (155 - 140) / 30 = 0.5 while opening; at tick 311 it is 1 -
        // 11/22 = 0.5 while shutting.
        if (stage() != STAGE_FALLEN) return 0;
        float t = phaseTicks() + partial;
        if (t < F_RIFT) return 0;
        if (t < F_SHUT) return Mth.clamp((t - F_RIFT) / 30.0F, 0, 1);
        return Mth.clamp(1.0F - (t - F_SHUT) / 22.0F, 0, 1);
    }

    /** Centre of the rift, above the spot where he took the tesseract. */
    public Vec3 riftCentre() {
        // TAKEN_AT defaults to BlockPos.ZERO, so before F_STAND this points at the origin.
        return Vec3.atBottomCenterOf(entityData.get(TAKEN_AT)).add(0, RIFT_UP, 0);
    }

    // --- Talker ---

    @Override
    public Component speakerName() {
        // The name key changes once the skull is more than half shown, which is from case tick 55
        // onward, and it stays changed in the cannon and fallen stages because skull returns 1
        // there.
        return Component.translatable(stage() >= STAGE_CASE && skull(0) > 0.5F
                ? "entity.melmelix.red_skull_boss"
                : "entity.melmelix.schmidt");
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        // his lines are timed interjections, not branch points
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        // Chooses the step method of the current cutscene stage and passes it to
        // Dialogue.fastForward with a condition that holds while the stage is unchanged and he is
        // not removed, and a limit of 1200. Outside the three cutscene stages nothing happens.
        int st = stage();
        Runnable step = st == STAGE_INTRO ? this::intro
                : st == STAGE_CASE ? this::casing
                : st == STAGE_FALLEN ? this::falling : null;
        if (step != null) {
            Dialogue.fastForward(this, () -> stage() == st && !isRemoved(), step, 12 * 100);
        }
    }

    @Override
    public CutsceneSkip.Scene skippableScene() {
        // Returns null outside the three cutscene stages and on the client. The returned scene is
        // tied to the stage it was captured in.
        int st = stage();
        Runnable step = st == STAGE_INTRO ? this::intro
                : st == STAGE_CASE ? this::casing
                : st == STAGE_FALLEN ? this::falling : null;
        if (step == null || level().isClientSide) return null;
        return CutsceneSkip.Scene.of(this, () -> stage() == st, step);
    }

    // --- helpers ---

    private ServerLevel server() { return (ServerLevel) level(); }

    /** The players this fight answers to: nearby fighters of the story fight, or the summoned fight's players. */
    List<ServerPlayer> fighters() {
        // A summoned copy answers to Summoned.fighters. In the story fight it answers to survival
        // players within 70 blocks who are alive, and when no "red_skull" fight is registered,
        // every such player counts.
        if (free()) return Summoned.fighters(this, 70.0);
        BossFights.Fight fight = BossFights.get("red_skull");
        return server().getPlayers(p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
                && p.distanceToSqr(this) < 70.0 * 70.0
                && (fight == null || fight.isFighter(p)));
    }

    /**
     * Returns the closest fighter, or null when there is none; callers treat null as no target.
     */
    private ServerPlayer nearest() {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : fighters()) {
            double d = p.distanceToSqr(this);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /**
     * Counts every soldier within 80 blocks of his bounding box, not only the ones he spawned.
     */
    private List<HydraSoldierEntity> soldiers() {
        return level().getEntitiesOfClass(HydraSoldierEntity.class, getBoundingBox().inflate(80));
    }

    private void say(String key, int ticks) {
        // Messages go only to the current fighters, each shown for the given number of ticks.
        if (free()) return; // a summoned copy stays silent
        for (ServerPlayer p : fighters()) Dialogue.say(p, this, Component.translatable(key), ticks);
    }

    /** Pins the fighters where they stand during cutscenes, optionally turning them to face him. */
    private void hold(boolean face) {
        // The first call after held is cleared records each player's current position; later calls
        // keep them there. held is cleared at each stage change, so every scene pins players
        // afresh.
        for (ServerPlayer p : fighters()) {
            Vec3 at = held.computeIfAbsent(p.getUUID(), id -> p.position());
            float yaw = p.getYRot();
            float pitch = p.getXRot();
            if (face) {
                double dx = getX() - at.x;
                double dz = getZ() - at.z;
                // Turns the atan2 angle from radians to degrees and shifts it by 90 to Minecraft's
                // yaw. The pitch aims from an eye height of 1.62 above the held spot toward his
                // eyes.
                yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
                pitch = (float) -(Mth.atan2(getEyeY() - (at.y + 1.62), Math.hypot(dx, dz)) * 57.2957763671875);
            }
            // teleport only when turning them or when they drifted off their spot
            if (face || p.position().distanceToSqr(at) > 0.04) {
                p.teleportTo(server(), at.x, at.y, at.z, java.util.Set.of(), yaw, pitch);
            }
            // Zeroing velocity and setting hurtMarked sends the stop to the client, so the player
            // does not slide off between teleports.
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            Cutscenes.hold(p, 5);
        }
    }

    /**
     * Sets the yaw, body and head rotation together so he turns at once instead of easing round
     * over several ticks.
     */
    private void face(Entity e) {
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(e, 30, 30);
    }

    /** Where bolts leave from, in front of his right shoulder. */
    public Vec3 muzzle() {
        // The sideways vector is the horizontal look rotated 90 degrees. The muzzle sits 1.6 ahead
        // with the cannon or 1.1 with the pistol, 0.3 off to the side and 0.35 below eye level.
        Vec3 look = getLookAngle();
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        return getEyePosition().add(look.scale(hasCannon() ? 1.6 : 1.1))
                .add(right.scale(-0.3)).subtract(0, 0.35, 0);
    }

    // --- intro ---

    /** Intro cutscene: he calls in his troops, takes the tesseract, then opens the fight from the alcove. */
    private void intro() {
        // Each call moves the intro one tick forward. takeT records the tick at which he took the
        // tesseract and splits the intro into the fetch part and the aftermath.
        ServerLevel level = server();
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        if (centre == null) centre = RedSkullFight.centre(level);
        // Passing t == 15 turns everyone to face him on that one tick only; on every other tick
        // they are just pinned.
        hold(t == 15); // turn everyone toward him once
        if (t == 2) {
            say("dialogue.melmelix.red_skull_boss.stop", 70);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        if (t == 20) troops();

        // The cube is looked up by UUID each tick. It is searched for only at tick 2; if none is
        // found then, later ticks take the no-tesseract branch from tick 45.
        ContainerEntity tesseract = cube == null ? null
                : (level.getEntity(cube) instanceof ContainerEntity c ? c : null);
        if (tesseract == null && t == 2) {
            tesseract = RedSkullFight.tesseract(level);
            cube = tesseract == null ? null : tesseract.getUUID();
        }
        // Until he has the tesseract, every tick returns early here, so the facing and fight-start
        // steps below wait.
        if (takeT < 0) {
            // from tick 45 he walks to the tesseract and takes it on arrival, or at tick 170 regardless
            if (t >= 45 && tesseract != null) {
                getLookControl().setLookAt(tesseract, 30, 30);
                if (t % 10 == 5) getNavigation().moveTo(tesseract.getX(), tesseract.getY(), tesseract.getZ(), 0.9);
                // He takes the cube on coming within 2.4 of it, or by force at tick 170. If he is
                // still more than 3 away, he is teleported 1.5 blocks on the +z side of it first.
                if (distanceToSqr(tesseract) < 2.4 * 2.4 || t >= 170) {
                    if (distanceToSqr(tesseract) > 3.0 * 3.0)
                        moveTo(tesseract.getX(), tesseract.getY(), tesseract.getZ() + 1.5, getYRot(), 0);
                    takeT = t;
                    // The world cube is removed and the HOLDS flag stands in for it until the case
                    // scene loads it into the cannon.
                    tesseract.discard();
                    entityData.set(HOLDS, true);
                    swing(InteractionHand.OFF_HAND);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 1.2f);
                }
            } else if (t >= 45 && tesseract == null) {
                takeT = t; // no tesseract to fetch: he simply has it
                entityData.set(HOLDS, true);
            }
            if (t == 50) say("dialogue.melmelix.red_skull_boss.power", 130);
            return;
        }
        getNavigation().stop();
        ServerPlayer near = nearest();
        if (near != null) face(near);
        if (t == takeT + 40) say("dialogue.melmelix.red_skull_boss.attack", 50);
        // Example: if he took the tesseract at tick 90, his line plays at 130 and the fight starts
        // at 142, after he is moved to the alcove.
        if (t >= takeT + 52) {
            held.clear();
            if (centre != null) {
                Vec3 spot = IceCave.vec(centre, IceCave.ALCOVE);
                moveTo(spot.x, spot.y, spot.z, getYRot(), 0);
                RedSkullFight.alcove(level, centre, true);
            }
            // stand() waits 20 ticks after this before treating an empty soldier list as all dead.
            standAt = tickCount;
            entityData.set(STAGE, STAGE_FIGHT);
            entityData.set(PHASE_T, 0);
            bossBar.setVisible(true);
            // Releases the soldiers to fight; they were spawned during the intro and are made calm
            // again in the case scene.
            for (HydraSoldierEntity s : soldiers()) s.setCalm(false);
        }
    }

    /** Six soldiers, two more per extra player up to ten, marching in from the cave mouth. */
    private void troops() {
        ServerLevel level = server();
        List<ServerPlayer> all = fighters();
        // Example: 1 player gives 6 soldiers, 2 give 8, and 3 or more give 10. An empty list also
        // gives 6, because the extra count is floored at 0.
        int n = Math.min(10, 6 + 2 * Math.max(0, all.size() - 1));
        troopCount = n;
        Vec3 mid = Vec3.ZERO;
        for (ServerPlayer p : all) mid = mid.add(p.position());
        // Average position of the fighters, which is the centre of the ring of posts; with no
        // fighters his own position is used.
        mid = all.isEmpty() ? position() : mid.scale(1.0 / all.size());
        Vec3 door = centre == null ? position() : IceCave.vec(centre, IceCave.MOUTH);
        for (int i = 0; i < n; i++) {
            HydraSoldierEntity s = new HydraSoldierEntity(ModEntities.HYDRA_SOLDIER.get(), level);
            // Soldiers are scattered up to 2 blocks either side of the mouth on x and 2 to 4.5
            // blocks toward -z, facing yaw 180.
            s.moveTo(door.x + (random.nextDouble() - 0.5) * 4.0, door.y, door.z - 2.0 - random.nextDouble() * 2.5, 180, 0);
            s.addTag("melmelix_hydra");
            // posts form a ring around the players
            double a = 2 * Math.PI * i / n;
            Vec3 post = mid.add(Math.cos(a) * 5.5, 0, Math.sin(a) * 5.5);
            s.post(new Vec3(post.x, mid.y, post.z));
            level.addFreshEntity(s);
        }
        level.playSound(null, door.x, door.y, door.z, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 2, 0.7f);
    }

    // --- the fight ---

    @Override
    protected void customServerAiStep() {
        // Order matters: the bar is updated first, then pending stage changes raised by damage are
        // applied, then the ultimate may take over the tick, and only then does the stage step
        // run.
        super.customServerAiStep();
        // in the story fight's first phase stand() shows the soldiers left instead of his health
        if (stage() != STAGE_FIGHT || free()) bossBar.setProgress(getHealth() / getMaxHealth());
        // Pending flags are acted on only in the stage they were raised for. While pendingCase is
        // set, hurt also refuses all damage.
        if (pendingCase && stage() == STAGE_FIGHT) { // deferred from the damage handling
            pendingCase = false;
            if (free()) freeCannon();
            else startCase();
        }
        if (pendingFall && stage() == STAGE_CANNON) {
            pendingFall = false;
            startFall();
        }
        // while the ultimate runs it replaces the normal AI
        if (stage() == STAGE_CANNON && ultTick()) return;
        switch (stage()) {
            case STAGE_INTRO -> intro();
            case STAGE_CASE -> casing();
            case STAGE_FALLEN -> falling();
            // The default covers both STAGE_FIGHT and STAGE_CANNON.
            default -> fight();
        }
    }

    /** Story fight's first phase: he holds the alcove and shoots while his soldiers fight; once they are all dead the case phase follows. */
    private void stand() {
        List<HydraSoldierEntity> men = soldiers();
        // Example: with 10 soldiers spawned and 4 left, the bar shows 0.4. Every soldier in range
        // is counted, so it can stay above 0 while any nearby soldier lives.
        bossBar.setProgress(Mth.clamp((float) men.size() / Math.max(1, troopCount), 0, 1));
        getNavigation().stop();
        if (centre != null) {
            Vec3 spot = IceCave.vec(centre, IceCave.ALCOVE);
            // He is put back if pushed more than 1.5 blocks off the alcove spot, and his
            // horizontal motion is zeroed each tick.
            if (position().distanceToSqr(spot) > 1.5 * 1.5) moveTo(spot.x, spot.y, spot.z, getYRot(), getXRot());
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (men.isEmpty() && tickCount - standAt > 20) {
            if (centre != null) RedSkullFight.alcove(server(), centre, false);
            // The case starts on the next AI step through pendingCase, after the alcove is reset
            // here.
            pendingCase = true;
            return;
        }
        ServerPlayer target = nearest();
        if (target == null) {
            entityData.set(AIMING, false);
            return;
        }
        face(target);
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
        double d = distanceTo(target);
        // He may shoot only within 40 blocks and only when a block clip from his eyes to the
        // target's upper body hits nothing.
        boolean sees = d < 40 && level().clip(BulletEntity.pastBarriers(getEyePosition(), at, this)).getType() == HitResult.Type.MISS;
        if (sees && tickCount >= nextShot) {
            BulletEntity.fire(this, muzzle(), at, 0, PISTOL_DAMAGE, 2.6, 0.9);
            aimUntil = tickCount + 14;
            // After each alcove shot the next one comes 80 to 129 ticks later.
            nextShot = tickCount + HIDE_SHOT_MIN + random.nextInt(HIDE_SHOT_SPREAD);
        }
        entityData.set(AIMING, tickCount < aimUntil);
    }

    private void fight() {
        // In the story fight the fight stage always means holding the alcove. A summoned copy
        // fights in the open with the pistol until it reaches the cannon stage.
        if (stage() == STAGE_FIGHT && !free()) { stand(); return; }
        ServerPlayer target = nearest();
        boolean cannon = stage() == STAGE_CANNON;
        if (target == null) {
            getNavigation().stop();
            entityData.set(BEAM, -1);
            return;
        }
        setTarget(target);
        getLookControl().setLookAt(target, 30, 30);
        if (meleeCd > 0) meleeCd--;
        double d = distanceTo(target);
        boolean sees = hasLineOfSight(target);
        // keep near his preferred range: close in, back off, or sidestep
        double want = cannon ? 12.0 : 9.0;
        if (tickCount >= nextStrafe) {
            nextStrafe = tickCount + 20 + random.nextInt(20);
            Vec3 to;
            if (d > want + 4 || !sees) {
                to = target.position();
            } else if (d < want - 4) {
                to = position().add(position().subtract(target.position()).normalize().scale(6));
            } else {
                Vec3 side = new Vec3(-(target.getZ() - getZ()), 0, target.getX() - getX()).normalize()
                        .scale(random.nextBoolean() ? 4 : -4);
                to = position().add(side);
            }
            getNavigation().moveTo(to.x, to.y, to.z, cannon ? 1.0 : 1.1);
        }
        // Melee reach is under 2.6 blocks, with a cooldown of 30 ticks.
        if (d < 2.6 && meleeCd <= 0) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
            meleeCd = 30;
        }
        // the beam: he stands still, then for its last 40 ticks it hurts the target unless something cuts it
        if (beamUntil > tickCount) {
            getNavigation().stop();
            entityData.set(AIMING, true);
            if (beamUntil - tickCount < 40 && sees) {
                entityData.set(BEAM, target.getId());
                if (tickCount % BEAM_EVERY == 0) {
                    BeamCut.Cut cut = BeamCut.intercept(level(), muzzle(),
                            target.position().add(0, target.getBbHeight() * 0.55, 0), this);
                    if (cut == null) {
                        // invulnerableTime is zeroed so that each 4-tick hit lands despite the
                        // invulnerability left by the previous hit.
                        target.invulnerableTime = 0;
                        BulletEntity.shielded(target, damageSources().mobAttack(this), BEAM_DAMAGE, 3);
                    }
                }
            } else {
                entityData.set(BEAM, -1);
            }
            // While a beam runs, no shot or burst can start.
            return;
        }
        entityData.set(BEAM, -1);
        // A beam needs the cannon, sight and range under 30. The next one is allowed 260 to 339
        // ticks later.
        if (cannon && sees && tickCount >= nextBeam && d < 30) {
            nextBeam = tickCount + 260 + random.nextInt(80);
            beamUntil = tickCount + 52;
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2, 1.4f);
            return;
        }
        // sometimes he bursts: three shots in close order
        if (sees && tickCount >= nextBurst) {
            nextBurst = tickCount + (cannon ? 180 : 150) + random.nextInt(60);
            burstLeft = 2;
            nextShot = tickCount;
        }
        if (sees && tickCount >= nextShot && d < 36.0) {
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
            // The cannon aims at where the target's current velocity would carry it in 4 ticks;
            // the pistol aims at the target's position now.
            if (cannon) BulletEntity.fire(this, muzzle(), at.add(target.getDeltaMovement().scale(4)), 2, LASER_DAMAGE, 1.5, burstLeft > 0 ? 3 : 0.6);
            else BulletEntity.fire(this, muzzle(), at, 0, PISTOL_DAMAGE, 2.6, 0.8);
            aimUntil = tickCount + 14;
            // Shots within a burst are 10 ticks apart with the cannon and 8 with the pistol. After
            // a burst the gap is 38 to 53 or 30 to 43 ticks.
            if (burstLeft > 0) {
                burstLeft--;
                nextShot = tickCount + (cannon ? 10 : 8);
            } else {
                nextShot = tickCount + (cannon ? 38 + random.nextInt(16) : 30 + random.nextInt(14));
            }
        }
        entityData.set(AIMING, tickCount < aimUntil);
    }

    // --- the case ---

    private void startCase() {
        // Hides the bar, calms every soldier in range and posts each one where it stands, so they
        // wait through the cutscene.
        entityData.set(STAGE, STAGE_CASE);
        entityData.set(PHASE_T, 0);
        entityData.set(AIMING, false);
        entityData.set(BEAM, -1);
        getNavigation().stop();
        bossBar.setVisible(false);
        held.clear();
        for (HydraSoldierEntity s : soldiers()) { s.setCalm(true); s.post(s.position()); }
        // clear bullets still in flight
        for (Entity e : level().getEntitiesOfClass(BulletEntity.class, getBoundingBox().inflate(64))) e.discard();
    }

    /** Lines the players up side by side in front of him to watch the case scene. */
    private void placeWatchers() {
        // Lines are laid out along +z from him when the cave centre is known, otherwise along his
        // horizontal facing.
        ServerLevel level = server();
        List<ServerPlayer> all = fighters();
        Vec3 out = centre != null ? new Vec3(0, 0, 1)
                : new Vec3(getLookAngle().x, 0, getLookAngle().z).normalize();
        Vec3 side = new Vec3(-out.z, 0, out.x);
        Vec3 base = position().add(out.scale(WATCH_OUT));
        // on the cave floor
        if (centre != null) base = new Vec3(base.x, centre.getY() - 24, base.z);
        for (int i = 0; i < all.size(); i++) {
            ServerPlayer p = all.get(i);
            // Players stand 1.5 apart, centred on the line. Example: 3 players get offsets -1.5, 0
            // and 1.5. The clamp to ±4.5 stacks the eighth player and beyond at the ends.
            double off = Mth.clamp((i - (all.size() - 1) / 2.0) * 1.5, -4.5, 4.5);
            Vec3 at = base.add(side.scale(off));
            // A player is moved and recorded only if the spot is free. Otherwise the hold(true)
            // call that follows records wherever that player already stands.
            if (level.noCollision(p, p.getBoundingBox().move(at.subtract(p.position())))) {
                p.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot());
                held.put(p.getUUID(), at);
            }
        }
        if (!all.isEmpty()) face(all.get(0));
    }

    /** Case cutscene: he loads the tesseract into the cannon, then the cannon phase begins. */
    private void casing() {
        // Case timeline by tick: line at 5, sounds at 10, 20 and 30, cannon in hand at 40,
        // tesseract loaded at C_LOAD_AT (75), cannon stage at C_END (100).
        ServerLevel level = server();
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        if (t == 1) placeWatchers();
        hold(t == 1);
        if (t == 5) say("dialogue.melmelix.red_skull_boss.cannon", 90);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (t == 10) level.playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.HOSTILE, 1.5f, 0.6f);
        if (t == 20) level.playSound(null, getX(), getY(), getZ(), SoundEvents.CHEST_OPEN, SoundSource.HOSTILE, 1, 1.2f);
        if (t == 40) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.TESSERACT_CANNON.get()));
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        if (t == C_LOAD_AT) { // the tesseract goes into the cannon
            entityData.set(HOLDS, false);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2, 1.0f);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 2.0f), getX(), getY() + 1.2, getZ(), 40, 0.5, 0.5, 0.5, 0);
        }
        if (t == 30) level.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5f, 0.5f);
        // Sets the same cannon-phase timers and speed as freeCannon, and releases the soldiers to
        // fight again.
        if (t >= C_END) {
            held.clear();
            entityData.set(STAGE, STAGE_CANNON);
            entityData.set(PHASE_T, 0);
            bossBar.setVisible(true);
            nextShot = tickCount + 20;
            nextBeam = tickCount + 120;
            var spd = getAttribute(Attributes.MOVEMENT_SPEED);
            if (spd != null) spd.setBaseValue(0.33);
            for (HydraSoldierEntity s : soldiers()) s.setCalm(false);
        }
    }

    // --- the ultimate ---

    private static final Vector3f TESS_BLUE = new Vector3f(0.35f, 0.7f, 1.0f);
    private static final Vector3f TESS_PALE = new Vector3f(0.7f, 0.9f, 1.0f);

    /** Runs whichever ultimate step is active; true while it overrides the normal fight. */
    private boolean ultTick() {
        if (ultRunning) { runToMiddle(); return true; }
        if (ultCharging) { charging(); return true; }
        if (ultBeamT >= 0) { beamTick(); return true; }
        if (stunT > 0) { stunnedTick(); return true; }
        // Because ultDone is set when the ultimate ends, this start can happen only once per boss.
        if (pendingUlt && !ultDone) { startUltimate(); return true; }
        return false;
    }

    private void startUltimate() {
        pendingUlt = false;
        ultRunning = true;
        ultRunT = 0;
        ultMeter = 0;
        // Example: 500 max health times 0.15 gives 75 damage needed to stop it; the threshold is
        // never below 1.
        ultNeed = Math.max(1, getMaxHealth() * ULT_STOP_SHARE);
        // Any running cannon beam is cancelled so that it cannot hurt anyone during the ultimate.
        beamUntil = -1;
        entityData.set(BEAM, -1);
        entityData.set(AIMING, false);
        bossBar.setColor(BossEvent.BossBarColor.BLUE);
        bossBar.setName(Component.translatable("boss.melmelix.red_skull_ult"));
        bossBar.setProgress(1);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3, 0.5f);
        say("dialogue.melmelix.red_skull_boss.ult", 80);
    }

    private Vec3 middle() {
        // Without a cave centre, the middle is his own position, so he begins charging on the
        // first run tick.
        return centre == null ? position() : RedSkullFight.arenaCentre(centre);
    }

    private void runToMiddle() {
        ultRunT++;
        Vec3 spot = middle();
        bossBar.setProgress(Mth.clamp(1 - ultMeter / ultNeed, 0, 1));
        // Re-paths every 10 ticks, or whenever the path has finished, at speed 1.5.
        if (ultRunT % 10 == 1 || getNavigation().isDone()) getNavigation().moveTo(spot.x, spot.y, spot.z, 1.5);
        getLookControl().setLookAt(spot.x, getEyeY(), spot.z);
        // arrived, or out of time
        if (position().distanceToSqr(spot.x, getY(), spot.z) < 1.2 * 1.2 || ultRunT >= ULT_RUN) {
            getNavigation().stop();
            if (position().distanceToSqr(spot) > 2.5 * 2.5) moveTo(spot.x, spot.y, spot.z, getYRot(), 0);
            beginCharge();
        }
    }

    /** Swaps the cannon between its loaded and empty model. */
    private void cannonLoaded(boolean loaded) {
        if (!hasCannon()) return;
        ItemStack s = new ItemStack(ModItems.TESSERACT_CANNON.get());
        if (!loaded) s.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(1));
        setItemSlot(EquipmentSlot.MAINHAND, s);
    }

    /**
     * Switches from running to charging and lifts every current fighter. Players who join later
     * are not lifted.
     */
    private void beginCharge() {
        ServerLevel level = server();
        ultRunning = false;
        ultCharging = true;
        ultT = 0;
        entityData.set(ULT, 0);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        Vec3 gun = muzzle();
        cannonLoaded(false); // the tesseract leaves the cannon to hang above him
        level.sendParticles(new DustParticleOptions(TESS_BLUE, 2), gun.x, gun.y, gun.z, 30, 0.3, 0.3, 0.3, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, gun.x, gun.y, gun.z, 20, 0.2, 0.2, 0.2, 0.4);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 4, 0.6f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3, 0.6f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2, 1.4f);
        lifted.clear();
        int[] ids = new int[0];
        for (ServerPlayer p : fighters()) {
            // lift as high as the free space above allows, up to ULT_LIFT
            double up = 0;
            // Example: if a ceiling first blocks the bounding box at a height of 1.5, the loop
            // stops there and the player is lifted 1.0.
            for (double dy = 0.5; dy <= ULT_LIFT; dy += 0.5) {
                if (!level.noCollision(p, p.getBoundingBox().move(0, dy, 0))) break;
                up = dy;
            }
            lifted.put(p.getUUID(), new Lift(p.position(), p.position().add(0, up, 0)));
            SUSPENDED.add(p.getUUID());
            p.setNoGravity(true);
            // The id array grows by one per player, so ids lists exactly the players lifted here.
            ids = Arrays.copyOf(ids, ids.length + 1);
            ids[ids.length - 1] = p.getId();
            p.displayClientMessage(Component.translatable("message.melmelix.red_skull.ult")
                    .withStyle(ChatFormatting.AQUA), true);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("ids", ids);
        entityData.set(ULT_HELD, tag); // synced so clients know who is held
    }

    private Vec3 cubePos() {
        return position().add(ultCubeOffset(0));
    }

    /** Ease the hold IN over the first second instead of popping them up, then keep them steady while he charges. */
    private void pinLifted(boolean bob) {
        ServerLevel level = server();
        float ease = Mth.clamp(ultT / 20.0F, 0, 1);
        ease = ease * ease * (3 - 2 * ease);
        int i = 0;
        var it = lifted.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = level.getPlayerByUUID(e.getKey()) instanceof ServerPlayer sp ? sp : null;
            // Players who have left, died, gone spectator or creative, or changed level are
            // dropped and have their gravity restored. i still advances so the others keep their
            // bob phase.
            if (p == null || !p.isAlive() || p.isSpectator() || p.isCreative() || p.level() != level) {
                if (p != null) unsuspend(p);
                it.remove();
                i++;
                continue;
            }
            Lift l = e.getValue();
            Vec3 want = l.from().lerp(l.to(), ultBeamT >= 0 ? 1 : ease);
            // a slight bob while he charges
            if (bob) want = want.add(0, 0.15 * Math.sin((tickCount + i * 9) * 0.15), 0);
            p.setNoGravity(true);
            p.fallDistance = 0;
            // snap back when far off, otherwise pull gently toward the spot
            Vec3 d = want.subtract(p.position());
            // More than 0.3 off the spot, a player is teleported onto it. Closer than that, they
            // get half the gap as velocity, which closes the gap smoothly without snapping.
            if (d.lengthSqr() > 0.3 * 0.3) {
                p.teleportTo(level, want.x, want.y, want.z, java.util.Set.of(), p.getYRot(), p.getXRot());
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            } else {
                p.setDeltaMovement(d.scale(0.5));
            }
            p.hurtMarked = true;
            // Offsetting by i spreads the particle bursts of different players over different
            // ticks.
            if ((tickCount + i) % 3 == 0)
                level.sendParticles(new DustParticleOptions(TESS_BLUE, 1.1f),
                        p.getX(), p.getY() + 1.0, p.getZ(), 4, 0.4, 0.7, 0.4, 0);
            if ((tickCount + i) % 11 == 0)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1.0, p.getZ(), 3, 0.3, 0.6, 0.3, 0.15);
            i++;
        }
    }

    private void releaseLifted() {
        // Players found in this level get their gravity back and 40 ticks of slow falling. Anyone
        // not found is only removed from SUSPENDED.
        if (level() instanceof ServerLevel level) {
            for (UUID id : lifted.keySet()) {
                if (level.getPlayerByUUID(id) instanceof ServerPlayer p) {
                    unsuspend(p);
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
                } else {
                    SUSPENDED.remove(id); // players no longer in this level
                }
            }
        }
        lifted.clear();
        // Resetting the tag with no ids tells clients that no one is held any more.
        entityData.set(ULT_HELD, new CompoundTag());
    }

    /**
     * Each charge tick he stays still, faces the nearest player, keeps the held players pinned and
     * updates the stop-meter bar. The effects grow with k, the share of the 440 ticks done.
     */
    private void charging() {
        ServerLevel level = server();
        ultT++;
        entityData.set(ULT, ultT);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        entityData.set(AIMING, false);
        entityData.set(BEAM, -1);
        ServerPlayer near = nearest();
        if (near != null) face(near);
        bossBar.setColor(BossEvent.BossBarColor.BLUE);
        bossBar.setName(Component.translatable("boss.melmelix.red_skull_ult"));
        bossBar.setProgress(Mth.clamp(1 - ultMeter / ultNeed, 0, 1));
        pinLifted(true);
        float k = Mth.clamp(ultT / (float) ULT_CHARGE, 0, 1);
        Vec3 b = cubePos();
        if (ultT > ULT_RIP) {
            // Example: at k = 0.5 there are 1 + 2 = 3 inward streaks per tick. Each starts 4 to 10
            // blocks out and moves toward the cube at d/20.
            int n = 1 + (int) (k * 5);
            for (int i = 0; i < n; i++) {
                Vec3 dir = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5);
                dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : dir.normalize();
                double d = 4 + random.nextDouble() * 6;
                Vec3 from = b.add(dir.scale(d));
                level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 0, -dir.x, -dir.y, -dir.z, d / 20.0);
            }
            if (ultT % 3 == 0) {
                level.sendParticles(new DustParticleOptions(TESS_BLUE, 2), b.x, b.y, b.z,
                        2 + (int) (k * 8), 0.3 + k * 0.8, 0.3 + k * 0.8, 0.3 + k * 0.8, 0);
            }
            if (ultT % 10 == 0) level.playSound(null, b.x, b.y, b.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 4, 0.5f + k);
            // The heartbeat comes every 32 ticks, every 16 once past 60% charge, and every 8 past
            // 85%.
            int beat = k > 0.85F ? 8 : k > 0.6F ? 16 : 32;
            if (ultT % beat == 0) level.playSound(null, b.x, b.y, b.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4, 0.7f + k * 0.8f);
            if (ultT % 24 == 0) level.playSound(null, b.x, b.y, b.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2, 0.5f + k * 0.5f);
        }
        // warn two seconds before it fires
        if (ultT == ULT_CHARGE - 40) {
            for (ServerPlayer p : fighters()) {
                p.displayClientMessage(Component.translatable("message.melmelix.red_skull.ult_soon")
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
        if (ultT >= ULT_CHARGE) fireUltimate();
    }

    /** Damage taken while he runs or charges fills the meter that stops the ultimate. */
    private void ultHit(float amount) {
        if (amount <= 0) return;
        ultMeter += Math.min(amount, 60); // a single hit counts for at most 60
        if (ultCharging) {
            Vec3 b = cubePos();
            server().sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y, b.z, 8, 0.4, 0.4, 0.4, 0.3);
        }
        // ultBroken ends the ultimate and clears ultRunning and ultCharging, so later damage
        // lowers health again.
        if (ultMeter >= ultNeed) ultBroken();
    }

    /**
     * Charging ends and the blast phase begins. ULT goes to -1 while ULT_BEAM becomes 0, so
     * tesseractOut stays true.
     */
    private void fireUltimate() {
        ServerLevel level = server();
        ultCharging = false;
        entityData.set(ULT, -1);
        ultBeamT = 0;
        entityData.set(ULT_BEAM, 0);
        Vec3 b = cubePos();
        level.playSound(null, b.x, b.y, b.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6, 0.5f);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4, 0.6f);
        level.sendParticles(ParticleTypes.FLASH, b.x, b.y, b.z, 2, 0.5, 0.5, 0.5, 0);
    }

    /**
     * Blast timeline: players are pinned through tick 14 and struck at tick 6, released at tick
     * 15, and at tick 40 the ultimate ends.
     */
    private void beamTick() {
        ServerLevel level = server();
        ultBeamT++;
        entityData.set(ULT_BEAM, ultBeamT);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        bossBar.setProgress(0);
        Vec3 b = cubePos();
        // hold them until shortly after the blast lands, then let them drop
        if (ultBeamT <= 14) {
            pinLifted(false);
        } else if (!lifted.isEmpty()) {
            releaseLifted();
        }

        // Only players still in lifted at tick 6 are struck; pinLifted may have dropped some on
        // earlier ticks.
        if (ultBeamT == ULT_BLAST_HIT) {
            for (UUID id : lifted.keySet()) {
                if (level.getPlayerByUUID(id) instanceof ServerPlayer p) {
                    UltimateBlow.strike(p, this, 15.0F);
                    Vec3 at = p.position().add(0, 1, 0);
                    Vec3 d = at.subtract(b);
                    // Draws a trail of 12 points from the cube to each struck player.
                    for (int i = 1; i <= 12; i++) {
                        Vec3 q = b.add(d.scale(i / 12.0));
                        level.sendParticles(new DustParticleOptions(TESS_PALE, 3),
                                q.x, q.y, q.z, 3, 0.2, 0.2, 0.2, 0);
                    }
                    level.sendParticles(new DustParticleOptions(TESS_BLUE, 2.5f),
                            at.x, at.y, at.z, 40, 0.6, 0.9, 0.6, 0);
                    level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0);
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3, 0.6f);
                }
            }
            level.playSound(null, b.x, b.y, b.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 6, 0.7f);
        }
        if (ultBeamT >= ULT_BLAST) {
            ultBeamT = -1;
            entityData.set(ULT_BEAM, -1);
            endUltimate();
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2, 1.0f);
        }
    }

    /**
     * Can happen during the run, when no cube is out, or during the charge. Only the charge shows
     * the burst and the trail back to the cannon.
     */
    private void ultBroken() {
        ServerLevel level = server();
        Vec3 b = cubePos();
        Vec3 gun = muzzle();
        if (ultCharging) {
            // the cube bursts and a trail runs back to the cannon
            level.sendParticles(new DustParticleOptions(TESS_BLUE, 2.5f), b.x, b.y, b.z, 80, 1.2, 1.2, 1.2, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y, b.z, 40, 0.6, 0.6, 0.6, 0.5);
            Vec3 d = gun.subtract(b);
            for (int i = 0; i <= 8; i++) {
                Vec3 q = b.add(d.scale(i / 8.0));
                level.sendParticles(new DustParticleOptions(TESS_PALE, 1.5f),
                        q.x, q.y, q.z, 2, 0.05, 0.05, 0.05, 0);
            }
        }
        level.playSound(null, b.x, b.y, b.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 5, 0.5f);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3, 0.5f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 2, 0.6f);
        for (ServerPlayer p : fighters()) {
            p.displayClientMessage(Component.translatable("message.melmelix.red_skull.ult_stopped")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        endUltimate();
        // Set after endUltimate, so for the next 100 ticks ultTick returns true through the stun
        // branch and he does not attack.
        stunT = ULT_STUN;
    }

    /**
     * Marks the ultimate done for good, lets any held players go, reloads the cannon model and
     * puts the bar back on health. His next shot, burst and beam are pushed 40, 80 and 160 ticks
     * out.
     */
    private void endUltimate() {
        ultRunning = false;
        ultCharging = false;
        ultDone = true;
        entityData.set(ULT, -1);
        releaseLifted();
        cannonLoaded(true); // the cannon is loaded again
        getNavigation().stop();
        bossBar.setColor(BossEvent.BossBarColor.BLUE);
        bossBar.setName(Component.translatable("entity.melmelix.red_skull_boss"));
        bossBar.setProgress(getHealth() / getMaxHealth());
        nextShot = tickCount + 40;
        nextBeam = tickCount + 160;
        nextBurst = tickCount + 80;
    }

    private void stunnedTick() {
        stunT--;
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        entityData.set(AIMING, false);
        entityData.set(BEAM, -1);
        // While stunned he cannot move or aim, and nothing stops damage from reaching him:
        // setHealth applies its normal floors again.
        if (tickCount % 4 == 0) {
            ServerLevel level = server();
            level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.9, getZ(), 4, 0.3, 0.2, 0.3, 0.05);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.0, getZ(), 3, 0.4, 0.6, 0.4, 0.1);
        }
    }

    // --- slay ---

    @Override
    public boolean slay() {
        // Works only in the fight and cannon stages, and only on the server. A summoned copy is
        // released from any ultimate and killed outright.
        int st = stage();
        if (level().isClientSide || !isAlive() || (st != STAGE_FIGHT && st != STAGE_CANNON)) return false;
        if (free()) { // a summoned copy simply dies
            ultRunning = false;
            ultCharging = false;
            releaseLifted();
            kill();
            return true;
        }
        // Resets the alcove if the slay comes while he still holds it.
        if (st == STAGE_FIGHT && centre != null) RedSkullFight.alcove(server(), centre, false);
        pendingCase = false;
        pendingFall = false;
        pendingUlt = false;
        ultRunning = false;
        ultCharging = false;
        ultBeamT = -1;
        stunT = 0;
        // Every part of the ultimate is cleared and marked done, so ultTick does nothing in the
        // defeat scene.
        ultDone = true;
        entityData.set(ULT, -1);
        releaseLifted();
        // Calls the base setHealth directly, which skips the floors in this class's override.
        super.setHealth(1);
        startFall();
        return true;
    }

    /**
     * Starts the defeat scene at tick -WALK. Players are lined up along x at WATCH, facing his
     * mark with a pitch of 5. Soldiers vanish and bullets in flight are removed.
     */
    private void startFall() {
        ServerLevel level = server();
        entityData.set(STAGE, STAGE_FALLEN);
        // negative ticks are the walk to his mark; the scene proper starts at 0
        entityData.set(PHASE_T, -WALK);
        walkBest = Double.MAX_VALUE;
        walkStill = 0;
        held.clear();

        if (centre != null) {
            // line the players up to watch, facing his mark
            Vec3 watch = IceCave.vec(centre, WATCH);
            Vec3 spot = IceCave.vec(centre, FALL_SPOT);
            List<ServerPlayer> all = fighters();
            for (int i = 0; i < all.size(); i++) {
                ServerPlayer p = all.get(i);
                // Players stand 1.5 apart; clamping the offset to ±4 puts the seventh player and
                // beyond at the ends.
                double off = (i - (all.size() - 1) / 2.0) * 1.5;
                Vec3 at = watch.add(Mth.clamp(off, -4, 4), 0, 0);
                float yaw = (float) (Mth.atan2(spot.z - at.z, spot.x - at.x) * 57.2957763671875) - 90;
                p.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), yaw, 5);
                held.put(p.getUUID(), at);
            }
        }
        entityData.set(AIMING, false);
        entityData.set(BEAM, -1);
        getNavigation().stop();
        bossBar.setVisible(false);
        for (HydraSoldierEntity s : soldiers()) s.vanish();
        for (Entity e : level.getEntitiesOfClass(BulletEntity.class, getBoundingBox().inflate(64))) e.discard();
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2, 0.6f);
    }

    /** Defeat scene: he walks to his mark, kneels, takes up the tesseract and rises into the rift, leaving the cube behind. */
    private void falling() {
        // Players stay pinned until F_SHUT_END and are released after it. Ticks of zero and below
        // are the walk; the scene proper runs from tick 1.
        ServerLevel level = server();
        int t = phaseTicks() + 1;
        entityData.set(PHASE_T, t);
        if (t < F_SHUT_END) hold(false);
        else held.clear();
        if (t <= 0) {
            Vec3 spot = centre == null ? position() : IceCave.vec(centre, FALL_SPOT);
            if (t % 10 == 0 || getNavigation().isDone()) {
                getNavigation().moveTo(spot.x, spot.y, spot.z, WALK_SPEED);
            }
            getLookControl().setLookAt(spot.x, getEyeY(), spot.z);

            double dx = getX() - spot.x, dz = getZ() - spot.z;
            double d2 = dx * dx + dz * dz;
            // Progress counts only when the distance improves by more than 0.04; otherwise
            // walkStill goes up.
            if (d2 < walkBest - 0.04) { walkBest = d2; walkStill = 0; } else { walkStill++; }
            // He counts as there within 1.6, within 3.5 once the path is done, within 6 after 15
            // stalled ticks, or anywhere after 50 stalled ticks.
            boolean there = d2 < 1.6 * 1.6
                    || (getNavigation().isDone() && d2 < 3.5 * 3.5)
                    || (walkStill > 15 && d2 < 6 * 6)
                    || walkStill > 50;
            if (there || t == 0) {
                walkBest = Double.MAX_VALUE;
                walkStill = 0;
                getNavigation().stop();
                // snap onto the mark and start the scene
                moveTo(spot.x, spot.y, spot.z, 180, 0);
                setYHeadRot(180);
                yBodyRot = 180;
                // Setting the tick to 0 makes the next call tick 1, so the scene's timing does not
                // depend on how long the walk took.
                entityData.set(PHASE_T, 0);
            }
            return;
        }
        // stay put until the beam; face the nearest player while kneeling
        if (t < F_BEAM) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            ServerPlayer near = nearest();
            if (near != null && t < F_STAND) face(near);
        }
        if (t == 10) say("dialogue.melmelix.red_skull_boss.defeated", 110);

        // His hand is emptied and he holds the tesseract again. The block he stands on becomes the
        // anchor for the rift and the cube.
        if (t == F_STAND) {
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            entityData.set(HOLDS, true);
            entityData.set(TAKEN_AT, blockPosition());
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 1, getZ(), 12, 0.4, 0.4, 0.4, 0.02);
        }
        if (t == F_RAISE) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2, 0.6f);
        }
        // the raised tesseract crackles
        if (t >= F_RAISE + 10 && t < 205) {
            Vec3 cube = Vec3.atBottomCenterOf(entityData.get(TAKEN_AT)).add(0, 2.6, 0);
            if (t % 3 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, cube.x, cube.y, cube.z, 6, 0.3, 0.3, 0.3, 0.3);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1, getZ(), 4, 0.4, 0.8, 0.4, 0.2);
            }
            if (t % 9 == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEEHIVE_WORK, SoundSource.HOSTILE, 1.5f, 0.5f);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.HOSTILE, 1, 0.5f + random.nextFloat() * 0.4f);
            }
            if (t % 24 == 0) level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 0.7f, 1.6f);
        }
        if (t == F_RIFT) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 1.5f, 1.2f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.0f, 1.4f);
        }
        // The tesseract is placed in the world again, 2.6 above the anchor, tagged locked. Its
        // UUID goes into cube, which the lowering step below tracks.
        if (t == F_BEAM) {
            entityData.set(HOLDS, false);
            Vec3 hang = Vec3.atBottomCenterOf(entityData.get(TAKEN_AT)).add(0, 2.6, 0);
            // the tesseract stays behind, locked while it hangs
            ContainerEntity c = ContainerEntity.spawn(level, ContainerKind.TESSERACT, hang, true);
            c.addTag("melmelix_locked");
            level.addFreshEntity(c);
            this.cube = c.getUUID();
            floatFrom = hang;
            // he floats up into the rift from here on
            setNoGravity(true);
            noPhysics = true;
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2, 0.5f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.5f);
        }
        if (t > F_BEAM && t <= F_GONE) {
            Vec3 rift = riftCentre();
            // rise smoothly up to the rift, spinning faster as he goes
            double k = Math.min(1,(t - F_BEAM) / (double) (F_GONE - F_BEAM));
            Vec3 base = Vec3.atBottomCenterOf(entityData.get(TAKEN_AT));
            double e = k * k * (3 - 2 * k);
            setPos(base.x, Mth.lerp(e, base.y, rift.y - 1.2), base.z);
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            setYRot(getYRot() + 3f * (float) k);
            yBodyRot = getYRot();
            if (t % 4 == 0)
                level.sendParticles(new DustParticleOptions(new Vector3f(0.5f, 0.85f, 1f), 1.5f),
                        getX(), getY() + 1, getZ(), 10, 0.4, 0.8, 0.4, 0.02);
            if (t == 255) level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 1.5f, 0.4f);
        }
        if (t == F_GONE + 5) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.8f);
        // lower the cube until it rests on a block, then unlock it unless the space boss test is running
        if (t >= F_LOWER && cube != null && level.getEntity(cube) instanceof ContainerEntity c) {
            BlockPos below = BlockPos.containing(c.getX(), c.getY() - 0.3, c.getZ());
            boolean ground = !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
            if (!ground) {
                c.setPos(c.getX(), c.getY() - 0.05, c.getZ());
            } else {
                c.setNoGravity(false);
                if (!BossTest.test(level, BossTest.Boss.SPACE)) c.removeTag("melmelix_locked");
                cube = null;
                level.playSound(null, c.getX(), c.getY(), c.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2, 0.8f);
            }
        }
        // the rift has shut and the cube has landed
        if (t >= F_SHUT_END && cube == null) {
            RedSkullFight.won(level);
            discard();
        }
        if (t > 900) { // safety timeout
            RedSkullFight.won(level);
            discard();
        }
    }

    // --- combat plumbing ---

    @Override
    public void setHealth(float health) {
        // Only lowering health on the server is intercepted, and not while mayDie is set (kill and
        // damage that bypasses invulnerability).
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth()) {
            if (free()) {
                // summoned copy: half health moves him to the cannon, a quarter triggers the ultimate, after that he can die
                int st = stage();
                // During the run or charge, the damage goes into the stop meter and health is left
                // unchanged.
                if (st == STAGE_CANNON && (ultRunning || ultCharging)) {
                    ultHit(getHealth() - health);
                    return;
                }
                // Floors for a summoned copy: 250 in the fight stage, 125 in the cannon stage
                // before the ultimate, 0 after it. In any other stage the floor is the current
                // health, so no health is lost. Example: at 260, a hit of 30 in the fight stage
                // leaves 250 and starts the case.
                float floor = st == STAGE_FIGHT ? getMaxHealth() / 2
                        : st == STAGE_CANNON ? (ultDone ? 0 : getMaxHealth() / 4) : getHealth();
                if (health < floor) {
                    health = Math.min(getHealth(), floor);
                    if (st == STAGE_FIGHT) pendingCase = true;
                    else if (st == STAGE_CANNON && !ultDone) pendingUlt = true;
                }
                super.setHealth(health);
                return;
            }
            int st = stage();
            if (st == STAGE_CANNON && (ultRunning || ultCharging)) {
                ultHit(getHealth() - health);
                return;
            }
            // story fight: no damage before the cannon phase; in it, half health triggers the ultimate and afterwards the defeat scene
            float floor = st != STAGE_CANNON && st != STAGE_FALLEN ? getMaxHealth() : 1;
            // Example: at 260 in the cannon stage, a hit of 20 would leave 240, below 250, so
            // health stops at 250 and the ultimate is queued. After it, health cannot drop below
            // 1, and reaching that floor queues the defeat scene.
            if (st == STAGE_CANNON && !ultDone) {
                floor = Math.max(floor, getMaxHealth() / 2);
                if (health < floor) pendingUlt = true;
            }
            if (health < floor) {
                // Taking the minimum with the current health means clamping to a floor never
                // raises his health.
                health = Math.min(getHealth(), floor);
                if (st == STAGE_CANNON && ultDone) pendingFall = true;
            }
        }
        super.setHealth(health);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // damage that bypasses invulnerability may kill him outright
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // mayDie lets setHealth skip the floors for this one call, and finally clears it even
            // if the base hurt throws.
            mayDie = true;
            try { return super.hurt(source, amount); } finally { mayDie = false; }
        }
        // no damage during cutscenes or while he holds the alcove in the story fight
        int st = stage();
        // Damage is refused in the intro, the story alcove stage, the case and defeat scenes, and
        // while a case or defeat scene is pending.
        if (st == STAGE_INTRO || (st == STAGE_FIGHT && !free()) || st == STAGE_CASE || st == STAGE_FALLEN
                || pendingCase || pendingFall) {
            return false;
        }
        // Hits from an entity for which BulletEntity.hydra returns true are ignored.
        if (source.getEntity() != null && BulletEntity.hydra(source.getEntity())) return false;
        // a single hit is capped at 60
        return super.hurt(source, Math.min(amount, 60));
    }

    /**
     * kill goes through setHealth, so mayDie must be set around it or the floors would keep him
     * alive.
     */
    @Override
    public void kill() {
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    @Override
    public void die(DamageSource source) {
        // A summoned copy only lets held players go. The story boss also spawns the tesseract if
        // he still holds it, or if he dies before the defeat scene.
        super.die(source);
        if (free()) {
            releaseLifted();
            return;
        }
        if (level() instanceof ServerLevel level) {
            releaseLifted();
            // if he dies before leaving the tesseract behind, drop it here
            if (holdsTesseract() || stage() < STAGE_FALLEN) {
                ContainerEntity c = ContainerEntity.spawn(level, ContainerKind.TESSERACT, position().add(0, 0.5, 0), false);
                // The dropped tesseract is locked only while the SPACE boss test is running, the
                // reverse of the tag handling in falling().
                if (BossTest.test(level, BossTest.Boss.SPACE)) c.addTag("melmelix_locked");
                level.addFreshEntity(c);
            }
            RedSkullFight.won(level);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // While aiming, his body turns to match his head so the weapon points where he looks.
        if (aiming()) yBodyRot = yHeadRot;
        // The cosmetic particles around the held tesseract are drawn on the client only, on about
        // one tick in three.
        if (level().isClientSide && holdsTesseract() && random.nextInt(3) == 0) {
            level().addParticle(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 0.7f),
                    getX() + (random.nextDouble() - 0.5) * 0.8, getY() + 1 + random.nextDouble(),
                    getZ() + (random.nextDouble() - 0.5) * 0.8, 0, 0.02, 0);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // release anyone the ultimate still holds
        if (!level().isClientSide && !lifted.isEmpty()) releaseLifted();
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

    /**
     * Returning false keeps him out of the world save, so none of his fight state needs to be
     * written.
     */
    @Override
    public boolean shouldBeSaved() {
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
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // nothing: the tesseract is dropped in die() instead
    }

    /**
     * No fields of this class are written here.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
