/*
 * Runs each player's scripted Jötun raid through a claimed slot of a shared realm copy, keeping
 * one Trip per player in a static map keyed by player id. Server tick events drive every trip:
 * tick() drains its timed cue queue, holds the player in place during scenes, then dispatches on
 * the stage. raid() steps the waves, the collapsing bridge, the lake beast, the gate and the king,
 * and chase() runs the hound chase back to the landing. The stages run ARRIVING, RAID, CHASE,
 * LEAVING, then either BANISH through PointbreakStory's hand-over or ASGARD and CAST_OUT in a mock
 * Asgard copy, and end() then removes the trip and releases its copies, bars and actors. Realm
 * positions are written as local coordinates mapped through the trip's slot, and block edits go
 * through MockJotunheim.set.
 */
package com.melmelix.pointbreak.jotun;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Stash;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.lostintime.StoryHold;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.pointbreak.BifrostGate;
import com.melmelix.pointbreak.MockAsgard;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.pointbreak.jotun.plan.JotunPlan;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.StoryErase;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.storm.StormBoltEntity;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.story.ChapterProgress;
import com.melmelix.story.StoryLock;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.asgard.gen.Terrain;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * One player's Jötun raid: the arrival in a claimed copy of Jotunheim, the
 * giant waves, the collapsing bridge, the lake beast, the gate, the king, the
 * hound chase back to the landing, and the return through the Bifrost gate's
 * scene or a mock Asgard.
 */
@EventBusSubscriber(modid = "melmelix")
public final class JotunheimTrip {
    /**
     * Static-only holder: every entry point is a static method or event handler, so the class is
     * never instantiated.
     */
    private JotunheimTrip() {
    }

    static final Logger LOG = LogUtils.getLogger();

    /** Wave groups. */
    static final int G_ICE = 0, G_GATE = 1, G_HALLS = 2, G_CREVASSE = 3, G_FAR = 4;
    /** Watchdog ticks without progress before a giant is moved or removed. */
    static final int STUCK_TICKS = 260;

    /**
     * Declaration order matters: thor() treats every stage whose ordinal is below CAST_OUT
     * (ARRIVING, RAID, SURROUND, LEAVING, ASGARD) as allowing the powers, so inserting or moving a
     * constant changes that check.
     */
    enum Stage {
        ARRIVING,   RAID,        SURROUND,
        LEAVING,    ASGARD,      CAST_OUT,
        DONE,       BANISH,      CHASE
    }

    /** One giant in a wave; {@code lx} is a local-map x coordinate. */
    record Spawn(FrostGiantEntity.Kind kind, int lx, int lz) {
    }

    /**
     * One spawn wave. {@code trigger} is the local x the player passes to wake
     * it; {@code lz} of a spawn is a hint resolved to open ground near it.
     */
    record Wave(int trigger, int group, List<Spawn> spawns) {
    }

    /**
     * Per-giant progress record kept in Trip.watch and updated by watchWave every 10 ticks. ref
     * starts at Double.MAX_VALUE, so the first distance check always counts as closing in and sets
     * a real baseline.
     */
    static final class Watch {
        /** Distance baseline the giant is measured against. */
        double ref = Double.MAX_VALUE;
        /** Ticks without closing in. */
        int stuck;
        /** Ticks since the baseline above was taken. */
        int sinceRef;
        /** Rescue teleports spent, and failed attempts to find a spot for one. */
        int moves, tries;
    }

    /**
     * Shorthands that keep the wave table below readable; each builds a Spawn of one giant kind.
     */
    private static Spawn spawnBrute(int lx, int lz) { return new Spawn(FrostGiantEntity.Kind.BRUTE, lx, lz); }
    private static Spawn spawnSpear(int lx, int lz) { return new Spawn(FrostGiantEntity.Kind.SPEAR, lx, lz); }
    private static Spawn spawnChampion(int lx, int lz) { return new Spawn(FrostGiantEntity.Kind.CHAMPION, lx, lz); }

    /**
     * Indices into this list are shared with Trip.triggered, Trip.cleared and Trip.waveGiants, and
     * some are special: index 0 gives the ambush lines, index 1 moves the checkpoint to the chasm
     * when cleared, and the last index gives the champions line. raid() checks every wave each
     * tick regardless of order, so the list need not be sorted by trigger. Crevasse spawns resolve
     * their z through JotunPlan.crevasseZ; ice-road and far-side spawns add the story route's z at
     * their x.
     */
    static final List<Wave> WAVES = List.of(
            // ---- the crevasse: the giants leap down at you
            new Wave(-258, G_CREVASSE, List.of(spawnBrute(-250, -1),  spawnBrute(-247, 1), spawnSpear(-242, -1),
                    spawnBrute(-238, 1), spawnSpear(-234, 1))),
            new Wave(-230, G_CREVASSE, List.of(spawnBrute(-222, -1),  spawnChampion(-218, 1), spawnBrute(-215, -1),
                    spawnSpear(-212, 1), spawnBrute(-210, -1))),

            // ---- the far side of the bridge
            new Wave(-190, G_FAR,      List.of(spawnSpear(-141, -7),  spawnSpear(-138, 6), spawnSpear(-135, -1))),

            // ---- the ice road
            new Wave(   24, G_ICE,     List.of(spawnBrute( 64, -6),   spawnBrute( 70, 5), spawnBrute( 78, -1),
                    spawnSpear( 84, 14),    spawnSpear( 88, -12))),
            new Wave(  150, G_ICE,     List.of(spawnBrute(172, -9),   spawnBrute(176, 8), spawnBrute(184, 1),
                    spawnSpear(188, -19),   spawnSpear(192, 18),    spawnChampion(196, 0))),

            // ---- the gate guard
            new Wave(  196, G_GATE,    List.of(spawnChampion(208, 0), spawnBrute(205, -11), spawnBrute(205, 11),
                    spawnSpear(209, -22),   spawnSpear(210, 22))),

            // ---- the halls
            new Wave(  232, G_HALLS,   List.of(spawnBrute(246, -22),  spawnBrute(246, 22),  spawnBrute(244, -24),
                    spawnSpear(250, -23))),
            new Wave(  256, G_HALLS,   List.of(spawnBrute(268, -22),  spawnBrute(268, 22),  spawnSpear(266, 24),
                    spawnSpear(270, -24),   spawnChampion(278, 0))),
            new Wave(  280, G_HALLS,   List.of(spawnChampion(290, -22), spawnChampion(290, 22),
                    spawnBrute(294, -8),   spawnBrute(294, 8),       spawnSpear(298, 0)))
    );

    /** Checkpoints, as local x. */
    static final int CP_START = -297, CP_CHASM = -198, CP_LAKE = -140, CP_ICE = -56, CP_GATE = 228, CP_TUNNEL = 300;
    /**
     * Damage per accepted hit, from the handlers below: lightning 34, a storm bolt 14, a thrown
     * hammer 9, a left click with the story hammer 7, any other left click 2. Four lightning hits
     * take 136 and open the gate.
     */
    static final float GATE_HP = 120f;

    /** One queued scene step; {@code line} marks a spoken line that may be skipped. */
    record Cue(Runnable run, int delay, boolean line) {
    }

    static final class Trip {
        /**
         * Copied onto the trip's giants, beast, hound and illusions; beastImpact and houndImpact
         * find the trip by matching an entity's trip field against this id.
         */
        final int id;
        /**
         * The claimed realm copy's slot; Trip.local and every Jotunheim.world call use it to turn
         * local map coordinates into this copy's world positions.
         */
        final int slot;
        final UUID player;
        Stage stage = Stage.ARRIVING;
        /**
         * ticks only counts up and paces the food refill and upkeep; clock is reset to 0 when the
         * raid starts, when the chase starts, at the landing and in Asgard, and every clock
         * deadline (holes, leaps, gateHitAt, mirrorAt) is measured against it.
         */
        int ticks;
        int clock;

        TricksterEntity trickster;
        AsgardianEntity odin;
        Display.ItemDisplay hammer;
        MockAsgard.Copy mock;
        /**
         * Every entity spawned for this run; discardCast removes all of them, and cleared waves
         * take their giants out of it.
         */
        final List<Entity> cast = new ArrayList<>();
        /**
         * Parallel to WAVES: triggered marks a wave as spawned, cleared marks all its giants gone.
         */
        final boolean[] triggered = new boolean[WAVES.size()];
        final boolean[] cleared = new boolean[WAVES.size()];
        /**
         * Wave index to the UUIDs of its giants; they are looked up again with level.getEntity, so
         * a giant that cannot be found counts as gone.
         */
        final Map<Integer, List<UUID>> waveGiants = new HashMap<>();
        final Map<UUID, Watch> watch = new HashMap<>();
        boolean gateOpen;
        boolean tunnelOpen;
        int checkpoint = CP_START;
        final List<FrostGiantEntity> horde = new ArrayList<>();
        /**
         * The shared giant-count bar, created by bar() while any triggered wave has giants alive
         * and removed when none do.
         */
        ServerBossEvent bar;

        /** The run's bond hammer, while one is owned. */
        UUID bond;

        // ── lines ──────────────────────────────────────────────────────────
        final Deque<Cue> cues = new ArrayDeque<>();
        /**
         * Ticks left before the next cue in the queue above is polled; after a cue runs it is set
         * to that cue's delay.
         */
        int cueWait;
        /**
         * Set by a line cue when it runs and cleared as soon as the next cue is polled; skipLine
         * only shortens the wait while it is set, so plain pauses cannot be skipped.
         */
        boolean lineUp;

        // ── staging ────────────────────────────────────────────────────────
        Vec3 holdAt;
        /**
         * While holdAt is non-null, tick() teleports the player back to it with this yaw whenever
         * they stray more than 1.5 blocks.
         */
        float holdYaw;
        /**
         * castT stays -1 until castOutBegin sets it to 0; castOut then counts it up each tick.
         * enchantAt and sendAt are castT values set by cues, and stay -1 until those cues run.
         */
        int castT = -1;
        int enchantAt = -1;
        int sendAt = -1;
        /**
         * Keeps the closing fade of the casting-out scene from being started more than once.
         */
        boolean fading;
        /**
         * -1 means no landing effect; begin sets it to 0 and landingFx advances it once per raid
         * tick until it switches itself off.
         */
        int landFx = -1;
        /**
         * NaN while the collapse has not started; otherwise the local x up to which the deck has
         * been removed. NaN also tells respawnAt and status that the bridge is standing.
         */
        double bridgeFront = Double.NaN;
        boolean bridgeDown;
        boolean crossed;
        boolean bridgeReady;
        /**
         * Crevasse giant id to the clock tick at which leaps() throws it at the player.
         */
        final Map<UUID, Integer> leaps = new HashMap<>();

        // ── the lake ───────────────────────────────────────────────────────
        FrostBeastEntity beast;
        /**
         * beastT is -1 until the player reaches the lake and then counts ticks of the lake
         * sequence; trickT is -1 before the Trickster's trick, 0 to 199 while it runs, and 200
         * once it is done or abandoned.
         */
        int beastT = -1;
        int trickT = -1;
        boolean beastDead;
        ServerBossEvent beastBar;
        /**
         * holes maps a lake block to the clock tick at which it refreezes; cracks maps a block to
         * the negative breaker id used for its crack overlay, so the overlay can be cleared with
         * that same id later.
         */
        final Map<BlockPos, Integer> holes = new HashMap<>();
        final Map<BlockPos, Integer> cracks = new HashMap<>();

        // ── the gate ───────────────────────────────────────────────────────
        float gateHp = GATE_HP;
        /**
         * Clock tick before which further gate hits are ignored; each accepted hit sets it 6 ticks
         * ahead.
         */
        int gateHitAt;
        ServerBossEvent gateBar;
        /**
         * Set once the illusion host has been raised in front of the gate, so it appears only once
         * per run.
         */
        boolean hostUp;

        // ── the king ───────────────────────────────────────────────────────
        FrostGiantEntity king;
        /**
         * 0 before the tunnel opens, 1 with the king seated, 2 during the held meeting scene, 3
         * during the fight, 4 during the held defeat scene. heldScene, respawnAt and raid() all
         * branch on these values.
         */
        int kingStage;
        ServerBossEvent kingBar;
        /**
         * Clock tick of the next ring of Trickster illusions during the fight.
         */
        int mirrorAt;
        /**
         * Last track sent; -1 before any, which lets crewJoined skip sending music.
         */
        int music = -1;
        /**
         * Set once the kit has been taken during banishment; thor() stops allowing the powers in
         * BANISH from then on.
         */
        boolean stripped;

        // ── the casket hound: the chase back down the road ─────────────────
        FrostHoundEntity hound;
        /**
         * houndBar shows chase progress; chaseCp counts how many CHASE_CPS entries the player has
         * passed; graspHinted and wallHinted make each spell hint show once.
         */
        ServerBossEvent houndBar;
        int chaseCp;
        boolean graspHinted;
        boolean wallHinted;
        /**
         * Set once the bridge has been rebuilt for the chase; until then houndBehind keeps the
         * hound off the chasm span.
         */
        boolean chaseBridge;

        /** Blocks the hound smashed, restored when the trip ends. */
        final Map<BlockPos, BlockState> smashed = new HashMap<>();

        /**
         * The claimed copy of the realm; end() releases it.
         */
        MockJotunheim.Instance inst;

        Trip(int id, int slot, UUID player) {
            this.id = id;
            this.slot = slot;
            this.player = player;
        }

        /**
         * Maps a local map position to the world position inside this trip's slot.
         */
        Vec3 local(double lx, double y, double lz) {
            return Jotunheim.world(slot, lx, y, lz);
        }
    }

    /**
     * One trip per player id. The tick handler iterates a copy, because abandon and end remove
     * entries while it loops.
     */
    private static final Map<UUID, Trip> TRIPS = new ConcurrentHashMap<>();
    /**
     * Starts from the low 16 bits of System.nanoTime, so the first id differs between server
     * starts; each new trip then takes the next number.
     */
    private static int nextId = (int) (System.nanoTime() & 0xFFFF);
    /**
     * Players being teleported by put(); moving() reports them so the teleport lock and guards let
     * those moves through.
     */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();
    /**
     * Scene actors carry this tag; onJoin cancels any tagged entity loaded back from disk.
     */
    static final String ACTOR_TAG = "melmelix_jotun_actor";
    /**
     * Length of the opening pause before the first line; it equals the arrival camera's key times
     * 0 + 30 + 40 + 50.
     */
    static final int ARRIVAL_SHOT = 120;
    /**
     * lake() spends beastT values 0 to 45 spreading cracks and breaks the beast out at 46; the
     * crack radius 2 + k * 0.35 reaches 17.75 at k = 45.
     */
    static final int BEAST_OUT = 46;
    /**
     * Only passBeast uses it, pushing beastT past the opening so lake() goes straight to its fight
     * branch, which returns at once because the beast is marked dead.
     */
    static final int BEAST_SHOT = 110;

    /** True while {@link JotunheimTrip} is moving {@code entity} on purpose. */
    public static boolean moving(Entity entity) {
        // A null entity is never treated as moving.
        if (entity == null) return false;
        if (MOVING.contains(entity.getUUID()) || BifrostGate.carrying(entity)) return true;
        // A player whose trip is in BANISH counts as moving for the whole banishment, so the lock
        // registered in onAboutToStart does not hold them while the gate's scene carries them
        // away.
        var t = TRIPS.get(entity.getUUID());
        return t != null && t.stage == Stage.BANISH;
    }

    /** True when {@code p} is a player riding a jotun trip. */
    public static boolean member(ServerPlayer p) {
        // Membership is just having an entry in TRIPS; crew members riding along on someone else's
        // trip are not members.
        return p != null && TRIPS.containsKey(p.getUUID());
    }

    /** Whether the trip currently lets {@code p} use Thor's powers. */
    public static boolean thor(ServerPlayer p) {
        // Allowed in every stage before CAST_OUT, during the chase, and during banishment until
        // the kit has been stripped.
        Trip t = p == null ? null : TRIPS.get(p.getUUID());
        return t != null && (t.stage.ordinal() < Stage.CAST_OUT.ordinal()
                || t.stage == Stage.CHASE
                || t.stage == Stage.BANISH && !t.stripped);
    }

    /** True while {@code p} is somewhere inside the mock-Asgard scene. */
    public static boolean inAsgardScene(ServerPlayer p) {
        var t = p == null ? null : TRIPS.get(p.getUUID());
        // True only in the two mock-Asgard stages; the teleport lock below uses this together with
        // presence in the realm.
        return t != null && (t.stage == Stage.ASGARD || t.stage == Stage.CAST_OUT);
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Registers a lock predicate that is true for a player inside the realm or the Asgard
        // scene, unless this class is moving them on purpose.
        TeleportLock.add(p -> (Jotunheim.here(p) || inAsgardScene(p)) && !JotunheimTrip.moving(p));
    }

    // ── the trip ───────────────────────────────────────────────────────────

    public static void start(ServerPlayer p) {
        // Same as begin, with its result dropped.
        begin(p);
    }

    /** Start the Jötun raid; false when it can't begin for {@code p}. */
    public static boolean begin(ServerPlayer p) {
        // A second trip for the same player, a disconnected player or a null player is refused
        // without any message.
        if (p == null || p.hasDisconnected() || TRIPS.containsKey(p.getUUID())) return false;
        if (StoryMode.off(p.server)) return false;
        if (StoryLock.inFlashback(p) || StoryLock.inKolkata(p)) {
            p.displayClientMessage(Component.translatable("message.melmelix.jotunheim.busy_story")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        // The realm copies live in the Kolkata dimension; without that level nothing can be
        // claimed.
        MinecraftServer server = p.server;
        ServerLevel level = server.getLevel(Kolkata.KEY);
        if (level == null) {
            LOG.error("Infinity Bound: the Kolkata dimension (Jotunheim's) is missing; the raid can't begin");
            return false;
        }

        // One copy of the realm is claimed for the whole run.
        MockJotunheim.Instance inst = MockJotunheim.claim(p, level);
        // Null means no free copy; nothing has been stored yet, so there is nothing to undo.
        if (inst == null) {
            p.displayClientMessage(Component.translatable("message.melmelix.jotunheim.full")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        // The trip is stored before the fade, so a second begin during the fade is refused by the
        // check above.
        Trip t = new Trip(nextId++, inst.slot, p.getUUID());
        t.inst = inst;
        TRIPS.put(p.getUUID(), t);

        // Stops any other cast talk the player has playing before the raid's own lines start.
        CastTalk.stop(p);

        // The checkpoint is still CP_START here, so this is the start pad at local x -297 on the
        // story route.
        Vec3 arrival = checkpoint(t);
        // Loads the 7 by 7 chunks around the pad before the slot is rebuilt and the player is put
        // there.
        ensure(level, arrival, 3);
        // Rebuilds casket, walls, bridge and lake so a reused slot starts whole.
        resetSlot(t, level);

        // The callback runs later, during the fade, so it checks that the player is still online
        // and that this trip is still the stored one; an abandoned trip does nothing here.
        Fade.fade(java.util.List.of(p), 12, 30, 45, 0xFFFFFF, () -> {
            if (p.hasDisconnected() || TRIPS.get(p.getUUID()) != t) return;

            // The player's own things are kept aside until the trip ends (see JotunStash).
            JotunStash.take(p);

            put(p, level, arrival, -90f);     // facing east

            // JotunKit.give returns the bond hammer's id, which is kept to strip or unbond that
            // hammer later.
            t.bond = JotunKit.give(p);
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);

            Fade.holdThrough(java.util.List.of(p), 30);
            SceneCam.play(List.of(p), arrivalCamera(arrival));
            landing(level, arrival, -90f);

            spawnTrickster(t, level, arrival.add(-1.5, 0, 2.0));
            t.landFx = 0;

            // Track 10 or above is always resent, even when it is already the current track.
            JotunheimTrip.music(t, p, 10);
            ChapterProgress.mark2(p, 16L);

            // RAID is set only inside the callback, so before it tick() runs no stage step while
            // the stage is still ARRIVING.
            t.stage = Stage.RAID;
            t.clock = 0;
            // An empty step that holds the following lines back for ARRIVAL_SHOT ticks.
            cue(t, ARRIVAL_SHOT, null);
            cue(t, 0, () -> TitleCard.show(p, Component.translatable("title.melmelix.jotunheim"),
                    Component.translatable("title.melmelix.jotunheim.sub"), 140));
            line(t, t.trickster, "arrive1", 30);
            line(t, t.trickster, "arrive2", 0);
            // A 20-tick pause between the second and fourth lines.
            cue(t, 20, () -> {});
            line(t, t.trickster, "arrive4", 0);
            cue(t, 0, () -> say(t, "hint_east", ChatFormatting.AQUA));

            // Lets others join this copy as crew; crewSpot and crewJoined then place them and give
            // them the music and bars.
            MockJotunheim.invite(t.inst, p);
        });
        return true;
    }

    private static SceneCam.Path arrivalCamera(Vec3 at) {
        // Four keys: a high sky shot, a small drift, a mid shot and a low shot that turns to look
        // 30 blocks east down the road. The last number of each key is 0, 30, 40 and 50.
        Vec3 sky = at.add(-14, 30, 10);
        Vec3 mid = at.add(-10, 9, 7);
        Vec3 low = at.add(-5.5, 2.6, 2.5);
        Vec3 look = at.add(0, 1.0, 0);
        Vec3 ahead = at.add(30, 4, 0);

        return new SceneCam.Path(List.of(
                new SceneCam.Key(sky, yaw(sky, look), pitch(sky, look), 0),
                new SceneCam.Key(sky.add(1, -2, -1), yaw(sky, look), pitch(sky, look), 30),
                new SceneCam.Key(mid, yaw(mid, look), pitch(mid, look), 40),
                new SceneCam.Key(low, yaw(low, ahead), pitch(low, ahead), 50)
        ), -1, true, true);
    }

    /**
     * The landing impact: a sound, flash and shake, then a ring of ice and
     * thrown shards spreading out from the pad over several ticks.
     */
    private static void landingFx(Trip t, ServerPlayer p, ServerLevel level) {
        // k counts calls from 0. The impact plays at k 6, and from k 6 to 30 the ring radius grows
        // 0.75 a tick, with max(24, r * 7) points: at k 30, r is 18 and there are 126 points.
        int k = t.landFx++;
        Vec3 c = t.local(-299.5, 80.1, 0.5);

        if (k == 6) {
            level.playSound(null, c.x, c.y, c.z, JotunRegistry.LANDING.get(), SoundSource.NEUTRAL, 4f, 1f);
            ScreenFx.flash(p, 0xFFFFFF, 10);
            ScreenFx.shake(p, 26, 0.7f);
        }

        if (k >= 6 && k <= 30) {
            double r = (k - 6) * 0.75;
            int n = (int) Math.max(24, r * 7);
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2.0 / n;
                level.sendParticles(ParticleTypes.END_ROD,
                        c.x + Math.cos(a) * r, c.y + 0.2, c.z + Math.sin(a) * r,
                        1, 0.05, 0.05, 0.05, 0.01);
                if (i % 4 == 0) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                    Blocks.PACKED_ICE.defaultBlockState()),
                            c.x + Math.cos(a) * r, c.y + 0.2, c.z + Math.sin(a) * r,
                            2, 0.2, 0.1, 0.2, 0.15);
                }
            }
            // Every third tick of the ring throws three ice props outward at random angles, with a
            // shatter sound whose pitch rises with k.
            if (k % 3 == 0) {
                for (int i = 0; i < 3; i++) {
                    double a = level.random.nextDouble() * Math.PI * 2.0;
                    Vec3 at = c.add(Math.cos(a) * r, -0.1, Math.sin(a) * r);
                    Vec3 v = new Vec3(Math.cos(a) * 0.12, 0.25 + level.random.nextDouble() * 0.2, Math.sin(a) * 0.12);
                    JotunProps.spawn(level, level.random.nextBoolean()
                                    ? Blocks.PACKED_ICE.defaultBlockState()
                                    : Blocks.BLUE_ICE.defaultBlockState(),
                            at, 0.9f, 0.25f, 0.9f, v, 0.05, 18);
                }
                level.playSound(null, c.x, c.y, c.z, JotunRegistry.SHATTER.get(),
                        SoundSource.NEUTRAL, 1.2f, 0.8f + k * 0.01f);
            }
        }

        // Past k 30 the effect switches itself off, and raid() stops calling it.
        if (k > 30) {
            t.landFx = -1;
        }
    }

    /**
     * Switch the run's music for the host and the crew. A repeat of the
     * current track is ignored unless it is track 10 or above.
     */
    static void music(Trip t, ServerPlayer host, int track) {
        if (t.music == track && track < 10) return;
        t.music = track;
        JotunNetwork.music(host, track);
        // Crew in the same copy hear the same track; the host is sent separately above.
        for (ServerPlayer crew : MockJotunheim.crewPlayers(t.inst, host.server)) {
            JotunNetwork.music(crew, track);
        }
    }

    private static void landing(ServerLevel level, Vec3 at, float yaw) {
        // Same beam as strike() but with the second setup argument true and without strikeOnly.
        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
        beam.moveTo(at.x, at.y, at.z, yaw, 0f);
        beam.setup(BifrostBeamEntity.skyOrigin(yaw), true, null, level.dimension(), at.x, at.y, at.z);
        level.addFreshEntity(beam);
    }

    /** A Bifrost beam that only strikes, for departures. */
    private static void strike(ServerLevel level, Vec3 at, float yaw) {
        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
        beam.moveTo(at.x, at.y, at.z, yaw, 0f);
        beam.setup(BifrostBeamEntity.skyOrigin(yaw), false, null, level.dimension(), at.x, at.y, at.z);
        beam.strikeOnly();
        level.addFreshEntity(beam);
    }

    private static void spawnTrickster(Trip t, ServerLevel level, Vec3 at) {
        // Stands it on the ground near the spot, facing -90 (east), and binds it to this player
        // and trip id.
        TricksterEntity k = TricksterEntity.create(level, ground(level, at), -90f, t.player, t.id);
        level.addFreshEntity(k);
        t.trickster = k;
        t.cast.add(k);
    }

    // ── resetting the world ────────────────────────────────────────────────

    /** Rebuild the slot for a fresh run: casket present, walls up, bridge and lake whole. */
    private static void resetSlot(Trip t, ServerLevel level) {
        // The casket sits at local (352, 82, 0); getChunk loads its chunk before the block is
        // read, and the block is set only when it is missing.
        BlockPos casket = Jotunheim.world(t.slot, 352, 82, 0);
        level.getChunk(casket);
        if (!level.getBlockState(casket).is(JotunRegistry.CASKET.get())) MockJotunheim.set(level, casket,
                JotunRegistry.CASKET.get().defaultBlockState(), 3);

        gateWall(t, level, true);
        tunnelWall(t, level, true);

        restoreBridge(t, level);
        restoreLake(t, level, true);
    }

    /**
     * The gate wall in the plan's open cells: {@code on} builds it, otherwise
     * it is knocked down with flying debris, particles and sound.
     */
    private static void gateWall(Trip t, ServerLevel level, boolean on) {
        // Covers local x 216 to 220, z -6 to 6 and y 80 to 95, but writes only cells the plan
        // marks as 0, so the surrounding plan blocks are never touched.
        final int x0 = 216, x1 = 220;
        for (int lx = x0; lx <= x1; lx++) {
            for (int lz = -6; lz <= 6; lz++) {
                for (int y = 80; y <= 95; y++) {
                    if (JotunPlan.at(lx, y, lz) != 0) continue;
                    BlockPos pos = Jotunheim.world(t.slot, lx, y, lz);
                    level.getChunk(pos);
                    BlockState want = on ? gateBlock(lx - x0, y - 80, lz)
                            : Blocks.AIR.defaultBlockState();
                    BlockState had = level.getBlockState(pos);
                    // Only blocks that differ are rewritten. When knocking down, about one in four
                    // non-air blocks, chosen by (lx + lz * 3 + y) % 4, becomes a loose prop thrown
                    // toward -x with a random lift.
                    if (had != want) {
                        MockJotunheim.set(level, pos, want, 3);
                        // Thrown away from the wall.
                        if (!on && !had.isAir() && (lx + lz * 3 + y) % 4 == 0) {
                            Vec3 v = new Vec3(-0.35 - level.random.nextDouble() * 0.45,
                                    0.15 + level.random.nextDouble() * 0.35,
                                    (level.random.nextDouble() - 0.5) * 0.6);
                            JotunProps.loose(level, had, pos, v, 0.045, 40);
                        }
                    }
                }
            }
        }
        // The burst effects play only on knockdown; building the wall is silent.
        if (!on) {
            Vec3 c = t.local((x0 + x1) / 2.0, 85.0, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                    c.x, c.y, c.z, 200, 2.0, 4.0, 5.0, 0.4);
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 120, 2.0, 4.0, 5.0, 0.5);
            level.playSound(null, c.x, c.y, c.z, JotunRegistry.GATE_BURST.get(), SoundSource.BLOCKS, 4f, 1f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.BLOCKS, 3f, 0.7f);
        }
    }

    /** One block of the gate wall: {@code d} depth into it, {@code h} height above the floor. */
    private static BlockState gateBlock(int d, int h, int lz) {
        // On the face (d 0): rows 3 and 8 get sea lanterns at |lz| 3 and blackstone elsewhere, row
        // 12 is all blackstone, the centre column is dark prismarine, the edge columns are framed
        // in blackstone, and the rest alternates packed and blue ice by (a + h) % 5. For example d
        // 0, h 3, lz -3 gives a sea lantern, and h 12, lz 3 gives blackstone. Deeper layers mix
        // blue ice and jötun ice by (d + a + h) % 3.
        int a = Math.abs(lz);
        if (d == 0) {                                  // the face
            if (h == 3 || h == 8 || h == 12) {
                return a == 3 && h != 12 ? Blocks.SEA_LANTERN.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            }
            if (lz == 0) return Blocks.DARK_PRISMARINE.defaultBlockState();
            if (a == 6 || (a == 5 && h > 10)) {
                return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            }
            return (a + h) % 5 == 0 ? Blocks.PACKED_ICE.defaultBlockState()
                    : Blocks.BLUE_ICE.defaultBlockState();
        }
        return (d + a + h) % 3 == 0 ? Blocks.BLUE_ICE.defaultBlockState()
                : JotunRegistry.JOTUN_ICE.get().defaultBlockState();
    }

    /** Put every loaded bridge block back as the plan has it. */
    static void restoreBridge(Trip t, ServerLevel level) {
        // Walks local x -192 to -144, z -3 to 3, from 12 below to 2 above the deck top of each
        // column, and rewrites only the plan's bridge cells that are loaded and differ. Unloaded
        // cells are skipped, so callers load the chunks first when the whole span must be rebuilt.
        for (int lx = -192; lx <= -144; lx++) {
            for (int lz = -3; lz <= 3; lz++) {
                int top = JotunPlan.deckTop(lx);
                for (int y = top - 12; y <= top + 2; y++) {
                    if (!JotunPlan.bridge(lx, y, lz)) continue;
                    BlockPos pos = Jotunheim.world(t.slot, lx, y, lz);
                    BlockState want = JotunPalette.state(JotunPlan.at(lx, y, lz));
                    if (want == null || !level.isLoaded(pos)) continue;
                    if (level.getBlockState(pos) != want) {
                        MockJotunheim.set(level, pos, want, 2);
                    }
                }
            }
        }
        // Resets the collapse state, but leaves crossed as it is.
        t.bridgeFront = Double.NaN;
        t.bridgeDown = false;
    }

    /**
     * One repair pass over the lake's surface.
     *
     * @param force repair every loaded lake block and clear all holes and
     *              cracks; otherwise only refreeze holes whose time is up
     */
    static void restoreLake(Trip t, ServerLevel level, boolean force) {
        if (force) {
            // Scans a 69 by 69 square around local x -98 at the surface layer y 79, filtered to
            // the plan's lake cells.
            int r = 34, y = 79;
            for (int lx = -98 - r; lx <= -98 + r; lx++) {
                for (int lz = -r; lz <= r; lz++) {
                    if (!JotunPlan.onLake(lx, lz)) continue;
                    BlockPos pos = Jotunheim.world(t.slot, lx, y, lz);
                    BlockState want = JotunPalette.state(JotunPlan.at(lx, y, lz));
                    if (want == null || !level.isLoaded(pos)) continue;
                    if (level.getBlockState(pos) != want) MockJotunheim.set(level, pos, want, 2);
                }
            }
            // Each crack overlay is cleared under its stored id with progress -1 before the maps
            // are emptied; without this the overlays would stay on the restored ice.
            for (var e : t.cracks.entrySet()) {
                level.destroyBlockProgress(e.getValue(), e.getKey(), -1);
            }
            t.holes.clear();
            t.cracks.clear();
            return;
        }

        // Iterates a copy because entries are removed or rescheduled inside the loop.
        for (var e : Map.copyOf(t.holes).entrySet()) {
            if (t.clock < e.getValue()) continue;
            BlockPos pos = e.getKey();
            // Something is standing in it: hold the hole a little longer.
            if (!level.getEntitiesOfClass(Entity.class,
                    new AABB(pos).inflate(0.2, 1.0, 0.2),
                    en -> en instanceof LivingEntity).isEmpty()) {
                // The next check comes 40 clock ticks later.
                t.holes.put(pos, t.clock + 40);
                continue;
            }
            // The plan is indexed by local coordinates, so the world position is mapped back
            // before looking up the block to restore.
            int lx = Jotunheim.localX(pos.getX()), lz = Jotunheim.localZ(pos.getZ());
            BlockState want = JotunPalette.state(JotunPlan.at(lx, pos.getY(), lz));
            if (want != null) {
                MockJotunheim.set(level, pos, want, 3);
                level.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5, pos.getY() + 1.0,
                        pos.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0.01);
            }
            t.holes.remove(pos);
            // A refrozen block also loses its crack overlay, if it had one.
            Integer id = t.cracks.remove(pos);
            if (id != null) level.destroyBlockProgress(id, pos, -1);
        }
    }

    static void beastImpact(FrostBeastEntity beast, ServerLevel level, Vec3 at, double r) {
        // Finds the beast's trip by id; with no match, or a beast outside the realm, the impact is
        // ignored.
        Trip t = null;
        for (var x : TRIPS.values()) if (x.id == beast.trip) t = x;
        if (t == null || !Jotunheim.here(beast)) return;
        breakIce(t, level, at, r, 0.45);
    }

    /**
     * Break the lake ice around {@code at}: within {@code r} blocks may turn
     * to water by {@code chance}, the rest of the ring only cracks. Both
     * refreeze later through {@link #restoreLake}.
     */
    static void breakIce(Trip t, ServerLevel level, Vec3 at, double r, double chance) {
        // y 79 is the lake's surface layer, the same one restoreLake repairs.
        final int y = 79;
        int cx = (int) Math.floor(Jotunheim.localX(at.x));
        int cz = (int) Math.floor(Jotunheim.localZ(at.z));
        // Scans a square large enough for the r + 2.5 circle tested below. Inside r, a block turns
        // to water with probability chance * (1.2 - d / r): with r 4 and chance 0.45 that is 0.54
        // at the centre and 0.09 at the edge, and with the beast's break (chance 1.4) it is at
        // least 1 out to d 0.8 and 0.98 at d 2.
        int R = (int) Math.ceil(r + 2.5);
        boolean any = false;
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
            int lx = cx + dx, lz = cz + dz;
            double d = Math.hypot(dx, dz);
            if (d > r + 2.5) continue;
            if (!JotunPlan.onLake(lx, lz)) continue;
            BlockPos pos = Jotunheim.world(t.slot, lx, y, lz);
            // Blocks already open, air or water, are left alone.
            if (level.getBlockState(pos).isAir() || level.getBlockState(pos).is(Blocks.WATER)) continue;
            double h = level.random.nextDouble();
            if (d <= r && h < chance * (1.2 - d / r)) {
                BlockState was = level.getBlockState(pos);
                MockJotunheim.set(level, pos, Blocks.WATER.defaultBlockState(), 3);
                // A hole refreezes 360 to 479 clock ticks later, through restoreLake.
                t.holes.put(pos, t.clock + 360 + level.random.nextInt(120));
                if (level.random.nextInt(3) == 0) {
                    JotunProps.loose(level, was, pos,
                            new Vec3((level.random.nextDouble() - 0.5) * 0.2,
                                    0.2 + level.random.nextDouble() * 0.2,
                                    (level.random.nextDouble() - 0.5) * 0.2),
                            0.05, 16);
                }
                level.sendParticles(ParticleTypes.SPLASH, pos.getX() + 0.5, pos.getY() + 1.0,
                        pos.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.1);
                any = true;
            } else if (!t.cracks.containsKey(pos)) {
                int id = -(0x4A0000 + (pos.hashCode() & 0xFFFF)); // negative crack-overlay id per block
                t.cracks.put(pos, id);
                // A cracked block also gets a deadline 420 ticks out so restoreLake clears its
                // overlay; putIfAbsent keeps an earlier hole deadline.
                t.holes.putIfAbsent(pos, t.clock + 420);
                level.destroyBlockProgress(id, pos, 3 + level.random.nextInt(6));
            }
        }
        Vec3 c = at;
        level.playSound(null, c.x, c.y, c.z, JotunRegistry.ICE_CRACK.get(),
                SoundSource.BLOCKS, 2.5f, 0.8f + level.random.nextFloat() * 0.3f);
        if (any) level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_SPLASH,
                SoundSource.BLOCKS, 1.5f, 0.6f);
    }

    /** The ice wall sealing the tunnel to the king's cave. */
    private static void tunnelWall(Trip t, ServerLevel level, boolean on) {
        // Local x 304 to 305, z -5 to 5, y 80 to 89.
        frost(t, level, 304, 305, 5, 80, 89, on);
    }

    /** A span of frost at local x in [{@code lx0..lx1}]; {@code on} builds it, else shatters. */
    private static void frost(Trip t, ServerLevel level, int lx0, int lx1, int half, int y0, int y1, boolean on) {
        // Same pattern as gateWall: only plan cells marked 0 are written and unchanged blocks are
        // skipped. Built ice mixes packed ice where (lx + lz * 3 + y * 7) % 5 is 0; shattering
        // sends particles from every third cell.
        BlockState ice = JotunRegistry.JOTUN_ICE.get().defaultBlockState();
        BlockState packed = Blocks.PACKED_ICE.defaultBlockState();
        for (int lx = lx0; lx <= lx1; lx++) {
            for (int lz = -half; lz <= half; lz++) {
                for (int y = y0; y <= y1; y++) {
                    if (JotunPlan.at(lx, y, lz) != 0) continue;
                    BlockPos pos = Jotunheim.world(t.slot, lx, y, lz);
                    level.getChunk(pos);
                    BlockState want = !on ? Blocks.AIR.defaultBlockState()
                            : ((lx + lz * 3 + y * 7) % 5 == 0 ? packed : ice);
                    if (level.getBlockState(pos) == want) continue;
                    MockJotunheim.set(level, pos, want, 3);
                    if (!on && (lx + lz + y) % 3 == 0) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, packed),
                                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.1);
                    }
                }
            }
        }
        if (!on) {
            Vec3 c = t.local((lx0 + lx1) / 2.0, y0 + 3, 0);
            level.playSound(null, c.x, c.y, c.z, JotunRegistry.SHATTER.get(), SoundSource.BLOCKS, 2.5f, 0.6f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2f, 0.5f);
        }
    }

    // ── teleport as authorised motion ──────────────────────────────────────

    /**
     * Put {@code p} at {@code at} past the realm guard, marked as moving only
     * while the teleport runs.
     */
    static void put(ServerPlayer p, ServerLevel level, Vec3 at, float yaw) {
        // The flag is removed in finally, so a teleport that throws does not leave the player
        // marked as moving.
        MOVING.add(p.getUUID());
        try {
            RealmGuard.authorized(() -> p.teleportTo(level, at.x, at.y, at.z, yaw, 0f));
        } finally {
            MOVING.remove(p.getUUID());
        }
        // Clears fall distance and velocity so no fall damage or momentum carries over from before
        // the teleport.
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Send {@code p} back to {@code to}, or to the overworld spawn when there
     * is no usable return place.
     */
    static void sendTo(ServerPlayer p, Stash.Return to) {
        // Falls back to the overworld's shared spawn when there is no return place, its level is
        // missing, it is a Kolkata dimension or it has been erased by the story; otherwise it uses
        // Stash.safeSpot near the saved position and the saved yaw.
        ServerLevel level = to == null ? null : p.server.getLevel(to.dimension());
        float yaw = p.getYRot();
        Vec3 at;
        if (level == null || Kolkata.isLevel(level.dimension())
                || StoryErase.erased(p.server, level.dimension())) {
            level = p.server.overworld();
            BlockPos s = level.getSharedSpawnPos();
            at = new Vec3(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
        } else {
            at = Stash.safeSpot(level, to.pos());
            yaw = to.yaw();
        }
        p.stopRiding();
        put(p, level, at, yaw);

        // Resistance at amplifier 4 for 40 ticks after arrival.
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 4, false, false));
    }

    /** Force the chunks around {@code at} to be generated and loaded. */
    static void ensure(ServerLevel level, Vec3 at, int radius) {
        // Chunk coordinates are block coordinates shifted right by 4; radius 3 loads a 7 by 7
        // square of 49 chunks, generated fully if needed.
        int cx = (int) Math.floor(at.x) >> 4, cz = (int) Math.floor(at.z) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
            }
        }
    }

    /** The standable surface at/near {@code at} (feet y). */
    static Vec3 ground(Level level, Vec3 at) {
        BlockPos base = BlockPos.containing(at);
        // Tries heights near the start first, alternating up and down, then further up: a spot
        // needs no collision at the feet and head and a colliding block below. When none fits the
        // input is returned unchanged.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, 5, -4, 6, 8}) {
            BlockPos f = base.above(dy);
            if (level.getBlockState(f).getCollisionShape(level, f).isEmpty()
                    && level.getBlockState(f.above()).getCollisionShape(level, f.above()).isEmpty()
                    && !level.getBlockState(f.below()).getCollisionShape(level, f.below()).isEmpty()) {
                return new Vec3(at.x, f.getY(), at.z);
            }
        }
        return at;
    }

    /**
     * A feet spot near {@code near} with clear room for a {@code w}x{@code h}
     * body, outside the chasm unless on the bridge. Prefers a spot at least
     * {@code away} from {@code from}.
     */
    static Vec3 clearFloor(Level level, Vec3 near, double w, double h, Vec3 from, double away) {
        // Samples rings of radius 0 to 12 with max(8, 6r) points (one at the centre), skipping
        // chasm cells unless a bridge block lies under near.y. In each column only the first
        // height with solid ground below and a collision-free box (the body widened by 0.2 each
        // side, from y + 0.05 to h + 0.3 above) is considered. That spot is returned if it is at
        // least away from from; otherwise the first such spot is kept as a fallback, and ground()
        // is the last resort.
        Vec3 fallback = null;
        for (int r = 0; r <= 12; r++) {
            int n = r == 0 ? 1 : Math.max(8, r * 6);
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2.0 / n;
                double x = near.x + Math.cos(a) * r, z = near.z + Math.sin(a) * r;
                if (JotunPlan.inChasm(Jotunheim.localX(Mth.floor(x)), Jotunheim.localZ(Mth.floor(z)))
                        && !JotunPlan.bridge(Jotunheim.localX(Mth.floor(x)),
                                Mth.floor(near.y) - 1, Jotunheim.localZ(Mth.floor(z)))) continue;
                for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4}) {
                    double y = Math.floor(near.y) + dy;
                    BlockPos under = BlockPos.containing(x, y - 0.5, z);
                    if (level.getBlockState(under).getCollisionShape(level, under).isEmpty()) continue;
                    AABB box = new AABB(
                            x - w * 0.5 - 0.2, y + 0.05, z - w * 0.5 - 0.2,
                            x + w * 0.5 + 0.2, y + h + 0.3, z + w * 0.5 + 0.2);
                    if (!level.noCollision(box)) continue;
                    Vec3 v = new Vec3(x, y, z);
                    if (from == null || v.distanceToSqr(from) >= away * away) return v;
                    if (fallback == null) fallback = v;
                    break;
                }
            }
        }
        return fallback != null ? fallback : ground(level, near);
    }

    /** {@link #clearFloor} sized for the hound. */
    static Vec3 houndFloor(Level level, Vec3 near, Vec3 from, double away) {
        // Box sized 3.4 wide and 5.2 tall.
        return clearFloor(level, near, 3.4f, 5.2f, from, away);
    }

    /** A clear floor {@code back} blocks up the road behind the player. */
    static Vec3 houndBehind(Trip t, ServerLevel level, ServerPlayer p, double back) {
        // The chase runs toward lower local x, so adding back puts the hound up the road behind
        // the player. Until the bridge is rebuilt for the chase, a spot over the span -190 to -146
        // is pushed to -144 on the cave side, and no spot goes past 348 near the cave centre.
        double lx = Jotunheim.localX(p.getX()) + back;
        // Not over the chasm while the bridge is still down.
        if (lx > -190.0 && lx < -146.0 && !t.chaseBridge) {
            lx = -144.0;
        }
        lx = Math.min(lx, 348.0);
        Vec3 near = t.local(lx + 0.5, p.getY(), JotunPlan.storyRouteZ(lx) + 0.5);
        // Prefers a spot at least 14 blocks from the player.
        return houndFloor(level, near, p.position(), 14.0);
    }

    /** A spot {@code d} blocks to the player's side and a little behind. */
    static Vec3 besidePlayer(ServerPlayer p, double d) {
        // Forward follows the entity yaw convention (yaw 0 is +z), and side is forward turned a
        // quarter turn. At yaw 0, forward is (0, 0, 1) and side is (-1, 0, 0), so with d 2.5 the
        // spot is 2.5 blocks toward -x and 1.5 toward -z, then grounded.
        double yaw = Math.toRadians(p.getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        return ground(p.level(), p.position().add(side.scale(d)).subtract(fwd.scale(1.5)));
    }

    // ── lines ──────────────────────────────────────────────────────────────

    private static Vec3 checkpoint(Trip t) {
        // Outdoors (x below 214) the z follows the story route and the feet height comes from the
        // plan; from the gate inward the spot is on the centre line at floor height 80.
        int lx = t.checkpoint;
        int lz = lx < 214 ? (int) Math.round(JotunPlan.storyRouteZ(lx)) : 0;
        int feet = lx < 214 ? JotunPlan.feet(lx, lz) : 80;
        return t.local(lx + 0.5, feet, lz + 0.5);
    }

    private static Component lineKey(String id) {
        return Component.translatable("dialogue.melmelix.jotunheim." + id);
    }

    /** Queue a spoken line; the queue waits its reading time plus {@code after}. */
    private static void line(Trip t, Talker who, String id, int after) {
        // The reading time is measured when the line is queued. When it runs, the line is spoken
        // only if the player is online and the speaker is a live entity, but its wait is kept
        // either way, so a missing speaker still takes up its time.
        Component text = lineKey(id);
        int ticks = CastTalk.readTicks(text);
        t.cues.add(new Cue(() -> {
            ServerPlayer p = online(t);
            Entity e = who instanceof Entity en ? en : null;
            if (p != null && e != null && !e.isRemoved()) {
                sayNow(p, who, text, ticks);
            }
            t.lineUp = true;
        }, ticks + after, true));
    }

    /**
     * The type bound lets Dialogue.say take the speaker both as an entity and as a Talker.
     */
    private static <T extends Entity & Talker> void sayNowTyped(ServerPlayer p, T who, Component text, int ticks) {
        Dialogue.say(p, who, text, ticks);
    }

    private static void sayNow(ServerPlayer p, Talker who, Component text, int ticks) {
        // Outside a held scene and with no camera playing, the line is shown with only the
        // speaker's name. Otherwise it is tied to the speaking entity, for the three speaker types
        // handled below; any other Talker says nothing in that branch.
        Trip trip = TRIPS.get(p.getUUID());
        if (!heldScene(trip) && !SceneCam.playing(p)) {
            Dialogue.line(p, who.speakerName(), text, ticks);
            return;
        }
        if (who instanceof TricksterEntity k) {
            sayNowTyped(p, k, text, ticks);
        } else if (who instanceof AsgardianEntity a) {
            sayNowTyped(p, a, text, ticks);
        } else if (who instanceof FrostGiantEntity g) {
            sayNowTyped(p, g, text, ticks);
        }
        // In a held scene the line's length is also passed to StoryHold.
        if (heldScene(TRIPS.get(p.getUUID()))) {
            StoryHold.line(p, ticks);
        }
    }

    private static void cue(Trip t, int wait, Runnable run) {
        // A null action becomes a no-op, and the line flag stays false so skipLine cannot cut
        // these pauses short.
        t.cues.add(new Cue(run == null ? (() -> {}) : run, wait, false));
    }

    /** Speak a line immediately, outside the queue. */
    private static void sayAt(Trip t, Talker who, String id) {
        // Runs at once and does not touch the cue queue or its wait.
        ServerPlayer p = online(t);
        Component text = lineKey(id);
        if (p != null && who instanceof Entity e && !e.isRemoved()) {
            sayNow(p, who, text, CastTalk.readTicks(text));
        }
    }

    private static void say(Trip t, String id, ChatFormatting style) {
        ServerPlayer p = online(t);
        if (p != null) {
            // Shown in the action bar (overlay true), not in chat.
            p.displayClientMessage(Component.translatable("message.melmelix.jotunheim." + id).withStyle(style),
                    true);
        }
    }

    static void skipLine(ServerPlayer p) {
        Trip t = p == null ? null : TRIPS.get(p.getUUID());
        // Setting the wait to 1 makes tick() decrement it to 0 and run the next cue on the
        // following tick; for example, a wait of 80 left on a line ends one tick later.
        if (t != null && t.lineUp && t.cueWait > 1) t.cueWait = 1;
    }

    /** Whether the trip is in a held cinematic beat. */
    private static boolean heldScene(Trip t) {
        // kingStage 2 counts in any stage; kingStage 4 counts only while the stage is still RAID,
        // because beginChase switches to CHASE.
        return t != null && (t.stage == Stage.LEAVING
                || t.stage == Stage.ASGARD || t.stage == Stage.CAST_OUT || t.stage == Stage.SURROUND
                || t.kingStage == 2
                        || (t.stage == Stage.RAID && t.kingStage == 4));
    }

    // ── the tick ───────────────────────────────────────────────────────────

    private static ServerPlayer online(Trip t) {
        // Null when there is no server, the player is not in the player list, or has disconnected.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(t.player);
        return p != null && !p.hasDisconnected() ? p : null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The slow-motion end is timed with System.nanoTime, so it is measured in real time and
        // not in the slowed ticks; stranded checks also run on every tick.
        MinecraftServer server = event.getServer();
        // These run even with no trips: the slow-motion timer and stranded returns.
        if (slowed && System.nanoTime() >= slowUntil) unslow(server);
        checkStranded(server);
        if (TRIPS.isEmpty()) return;

        boolean off = StoryMode.off(server);
        // Iterates a copy because abandon removes trips during the loop.
        for (Trip t : List.copyOf(TRIPS.values())) {
            ServerPlayer p = online(t);
            if (p == null) {
                // A player who cannot be found is treated as gone: the trip ends without moving
                // them.
                abandon(t, null, true);
                continue;
            }
            // With story mode off, every trip is abandoned with the player present, so they get
            // their things back and are sent home.
            if (off) {
                abandon(t, p);
                continue;
            }
            // A failing tick is logged and the other trips still run.
            try {
                tick(t, p);
            } catch (RuntimeException e) {
                LOG.error("Infinity Bound: the Jotunheim trip's tick failed", e);
            }
        }
    }

    private static void tick(Trip t, ServerPlayer p) {
        // Several zero-delay cues can run in the same tick. A cue with delay 60 sets the wait to
        // 60, and the next cue runs 60 ticks later, after 60 decrements.
        t.ticks++;
        t.clock++;
        if (t.cueWait > 0) t.cueWait--;
        while (t.cueWait <= 0 && !t.cues.isEmpty()) {
            var c = t.cues.poll();
            // Cleared before each cue so skipLine only applies while a line's own wait is running.
            t.lineUp = false;
            try {
                c.run().run();
            } catch (RuntimeException e) {
                LOG.error("Infinity Bound: a Jotunheim scene step failed", e);
            }
            t.cueWait = c.delay();
        }

        // Held through story beats.
        if (t.holdAt != null && p.position().distanceToSqr(t.holdAt) > 2.25 && !moving(p)
                && Kolkata.isLevel(p.level())) {
            put(p, p.serverLevel(), t.holdAt, t.holdYaw);
        }

        switch (t.stage) {
            case RAID -> raid(t, p);
            case CAST_OUT -> castOut(t, p);
            case CHASE -> chase(t, p);
            default -> {
            }
        }

        // Food is refilled every 200 ticks; every 20 ticks MockJotunheim.upkeep is passed whether
        // the run is in active play (arriving, raid or chase) and all five bars.
        if (t.ticks % 200 == 0) p.getFoodData().setFoodLevel(20);
        if (t.ticks % 20 == 0 && t.inst != null) {
            MockJotunheim.upkeep(t.inst, p,
                    t.stage == Stage.ARRIVING || t.stage == Stage.RAID || t.stage == Stage.CHASE,
                    t.bar, t.beastBar, t.gateBar, t.kingBar, t.houndBar);
        }
    }

    /** Where a crew member joining {@code lead} mid-run should be put, or null. */
    static Vec3 crewSpot(ServerPlayer lead) {
        Trip t = lead == null ? null : TRIPS.get(lead.getUUID());
        // Only offered while the copy is live, the lead is in the realm and the trip is in RAID or
        // CHASE; otherwise the caller gets null.
        if (t == null || t.inst == null || !t.inst.live || !Jotunheim.here(lead)) return null;
        if (t.stage != Stage.RAID && t.stage != Stage.CHASE) return null;
        // A spot beside the lead, then a 0.8 by 2.0 clear floor near it with no distance
        // preference.
        Vec3 at = besidePlayer(lead, 2.5);
        return clearFloor(lead.level(), at, 0.8, 2.0, null, 0.0);
    }

    /** A crew member joined: give them the current music and boss bars. */
    static void crewJoined(ServerPlayer lead, ServerPlayer who) {
        Trip t = TRIPS.get(lead.getUUID());
        if (t == null) return;
        // Music is sent only once a track has been chosen; each bar that exists is shared with the
        // newcomer.
        if (t.music >= 0) JotunNetwork.music(who, t.music);
        for (ServerBossEvent b : new ServerBossEvent[]{
                t.bar, t.beastBar, t.gateBar, t.kingBar, t.houndBar}) {
            if (b != null) b.addPlayer(who);
        }
    }

    /** A crew member left: take them off the boss bars. */
    static void crewLeft(UUID lead, ServerPlayer who) {
        Trip t = lead == null ? null : TRIPS.get(lead);
        if (t == null) return;
        for (ServerBossEvent b : new ServerBossEvent[]{
                t.bar, t.beastBar, t.gateBar, t.kingBar, t.houndBar}) {
            if (b != null) b.removePlayer(who);
        }
    }

    // ── the raid ───────────────────────────────────────────────────────────

    private static void raid(Trip t, ServerPlayer p) {
        // Does nothing while the player is outside the realm.
        if (!Jotunheim.here(p)) return;
        ServerLevel level = p.serverLevel();
        double lx = Jotunheim.localX(p.getX());
        double lz = Jotunheim.localZ(p.getZ());

        // A lost or removed Trickster is respawned beside the player.
        if (t.trickster == null || t.trickster.isRemoved()) spawnTrickster(t, level, besidePlayer(p, 2.5));

        if (t.landFx >= 0) landingFx(t, p, level);

        // Wake waves as the player passes their trigger.
        for (int i = 0; i < WAVES.size(); i++) {
            if (t.triggered[i] || lx < WAVES.get(i).trigger()) continue;
            if (!waveAllowed(t, i)) continue;
            spawnWave(t, level, i);
        }

        leaps(t, level, p);

        // Stuck-giant watchdog and clear detection.
        if (t.clock % 10 == 0) {
            int alive = 0, wave = -1;
            for (int i = 0; i < WAVES.size(); i++) {
                if (!t.triggered[i] || t.cleared[i]) continue;
                if (t.holdAt == null && p.isAlive() && !moving(p)
                        && (WAVES.get(i).group() != G_FAR || t.crossed)) {
                    watchWave(t, level, p, i);
                }
                int n = aliveIn(t, level, i);
                if (n == 0) {
                    waveCleared(t, level, p, i);
                } else {
                    alive += n;
                    wave = i;
                }
            }
            // alive is the total across all active waves and sets the shared bar.
            bar(t, p, alive, wave);
        }

        // ── the bridge ─────────────────────────────────────────────────────
        bridge(t, p, level, lx, lz);

        // ── the lake ───────────────────────────────────────────────────────
        lake(t, p, level, lx, lz);

        // ── the gate ───────────────────────────────────────────────────────
        gate(t, p, level, lx);

        // Due holes are refrozen every 20 ticks.
        if (t.clock % 20 == 0 && !t.holes.isEmpty()) restoreLake(t, level, false);

        // ── the halls ──────────────────────────────────────────────────────
        if (lx >= 222.0 && !ChapterProgress.has2(p, 32L)) {
            ChapterProgress.mark2(p, 32L);
            say(t, "halls", ChatFormatting.DARK_AQUA);
            line(t, t.trickster, "halls1", 0);
        }
        // ── the cave mouth ─────────────────────────────────────────────────
        if (lx >= 310.0 && t.tunnelOpen && t.clock % 20 == 0 && lx < 314.0 && t.kingStage < 3) {
            say(t, "hint_cave", ChatFormatting.AQUA);
        }

        // ── the king ───────────────────────────────────────────────────────
        king(t, p, level, lx, lz);

        // ── out of bounds ──────────────────────────────────────────────────
        if (p.tickCount % 5 == 0) {
            double dc = Math.hypot(lx - 352.0, lz);
            boolean caveEarly = dc < 36.0 && !t.tunnelOpen;
            boolean gateEarly = lx > 222.0 && !t.gateOpen;
            boolean lakeEarly = lx > -44.0 && t.beastT >= 0 && !t.beastDead;
            if (caveEarly || gateEarly) {
                respawnAt(t, p, "turned_back");
            } else if (lakeEarly) {
                // Running past the beast: it follows.
                if (t.beast != null && t.beast.isAlive() && t.beast.distanceTo(p) > 20) {
                    Vec3 behind = ground(level, p.position().add(-9, 0, 0));
                    frostPuff(level, t.beast.position(), t.beast.getBbHeight());
                    t.beast.teleportTo(behind.x, behind.y, behind.z);
                    t.beast.setTarget(p);
                    say(t, "beast_chase", ChatFormatting.GRAY);
                }
            } else if (p.getY() > 146.0) {
                // Above y 146 the player is put down at y 144; below y 68 they respawn, with the
                // chasm message only over the span -194 to -142.
                put(p, level, new Vec3(p.getX(), 144.0, p.getZ()), p.getYRot());
            } else if (p.getY() < 68.0) {
                respawnAt(t, p, lx > -194.0 && lx < -142.0 ? "fell_chasm" : null);
            }
        }
    }

    // ── the crevasse's trap ────────────────────────────────────────────────

    /** Crevasse giants leap at the player once their delay is up. */
    private static void leaps(Trip t, ServerLevel level, ServerPlayer p) {
        if (t.leaps.isEmpty()) return;
        // Iterates a copy because entries are removed; an entry is dropped when due even if its
        // giant is gone.
        for (var e : Map.copyOf(t.leaps).entrySet()) {
            if (t.clock < e.getValue()) continue;
            t.leaps.remove(e.getKey());
            if (!(level.getEntity(e.getKey()) instanceof FrostGiantEntity giant) || !giant.isAlive()) continue;
            // Horizontal direction to the player only; a zero vector when the giant is right under
            // them, so normalize is not called on a zero length.
            Vec3 to = p.position().subtract(giant.position()).multiply(1, 0, 1);
            Vec3 dir = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO : to.normalize();
            // 0.32 horizontal and 1.12 up; hurtMarked makes the server send the new velocity to
            // clients.
            giant.setDeltaMovement(dir.x * 0.32, 1.12, dir.z * 0.32);
            giant.hurtMarked = true;
            giant.setTarget(p);
            level.broadcastEntityEvent(giant, (byte) 93);
            Vec3 c = giant.position();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState()),
                    c.x, c.y + 5, c.z, 40, 0.9, 0.6, 0.9, 0.2);
            level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 6, c.z, 30, 1.0, 0.8, 1.0, 0.1);
            level.playSound(null, c.x, c.y, c.z, JotunRegistry.ROAR.get(),
                    SoundSource.HOSTILE, 2.5f, 0.7f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.POWDER_SNOW_BREAK,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
        }
    }

    // ── the bridge ─────────────────────────────────────────────────────────

    /** The bridge collapse that follows the player across the chasm. */
    private static void bridge(Trip t, ServerPlayer p, ServerLevel level, double lx, double lz) {
        // Nothing is left to do once the player has crossed and the whole deck is down.
        if (t.crossed && t.bridgeDown) return;

        // The first approach past x -226 rebuilds the deck, unless a collapse is already under
        // way.
        if (!t.bridgeReady && lx >= -226.0) {
            t.bridgeReady = true;
            if (Double.isNaN(t.bridgeFront)) restoreBridge(t, level);
        }
        // Reached the far side without starting the collapse: start it anyway.
        if (!t.crossed && Double.isNaN(t.bridgeFront) && lx >= -148.0) t.bridgeFront = -190.0;

        if (Double.isNaN(t.bridgeFront)) {
            // The collapse starts when the player is on the deck between x -182 and -150, within 4
            // blocks of the centre line and above y 76.
            if (!t.crossed && lx >= -182.0 && lx < -150.0
                    && Math.abs(lz) <= 4 && p.getY() > 76.0) {
                t.bridgeFront = -190.0;

                Vec3 c = t.local(-186.0, 80.0, 0.5);
                level.playSound(null, c.x, c.y, c.z, JotunRegistry.BRIDGE_COLLAPSE.get(),
                        SoundSource.BLOCKS, 4f, 1f);
                ScreenFx.shake(p, 40, 0.45f);

                say(t, "bridge_run", ChatFormatting.AQUA);

                trickBridge(t, p, level);
            }
            return;
        }

        // Reaching x -148 counts as crossing: the checkpoint moves to the lake and the Trickster
        // is released from its script.
        if (!t.crossed && lx >= -148.0) {
            t.crossed = true;
            t.checkpoint = CP_LAKE;
            if (t.trickster != null && !t.trickster.isRemoved()) t.trickster.scripted = false;
            line(t, t.trickster, "bridge2", 0);
        }

        if (t.bridgeDown) return;
        double was = t.bridgeFront;
        // Before crossing, the front moves 0.3 blocks a tick but stays at least 2.5 behind the
        // player; afterwards it moves 0.6 uncapped. With the player at x -170 and the front at
        // -172.4, the cap gives -172.5, which is not ahead, so the front waits.
        double speed = t.crossed ? 0.6 : 0.3;
        double front = was + speed;
        if (!t.crossed) front = Math.min(front, lx - 2.5);   // stays behind the player
        if (front <= was) return;
        t.bridgeFront = front;

        if (t.clock % 8 == 0) {
            ScreenFx.shake(p, 10, 0.20f);
            Vec3 c = t.local(front, 80.0, 0.5);
            level.playSound(null, c.x, c.y, c.z, JotunRegistry.ICE_CRACK.get(),
                    SoundSource.BLOCKS, 2f, 0.7f + level.random.nextFloat() * 0.4f);
        }

        // Remove the passed span from the world.
        for (int bx = (int) Math.floor(was); bx < (int) Math.floor(front); bx++) {
            if (bx < -192 || bx > -144) continue;
            int top = JotunPlan.deckTop(bx);
            for (int bz = -3; bz <= 3; bz++) {
                for (int y = top - 12; y <= top + 2; y++) {
                    if (!JotunPlan.bridge(bx, y, bz)) continue;
                    BlockPos pos = Jotunheim.world(t.slot, bx, y, bz);
                    BlockState had = level.getBlockState(pos);
                    if (!had.isAir()) {
                        MockJotunheim.set(level, pos, Blocks.AIR.defaultBlockState(), 2);
                        // About one block in three, chosen by (bx + bz * 3 + y) % 3, becomes a
                        // loose falling prop.
                        if ((bx + bz * 3 + y) % 3 == 0) {
                            JotunProps.loose(level, had, pos,
                                    new Vec3((level.random.nextDouble() - 0.5) * 0.08,
                                            -0.05 - level.random.nextDouble() * 0.1,
                                            (level.random.nextDouble() - 0.5) * 0.08),
                                    0.04, 50);
                        }
                    }
                }
            }
            Vec3 c = t.local(bx + 0.5, top + 0.5, 0.5);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    c.x, c.y, c.z, 30, 0.6, 0.8, 2.0, 0.15);
            level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 12, 0.6, 0.5, 2.0, 0.05);
        }

        // Once the front passes the bridge's east end the bridge is down and no more steps run.
        if (front > -144.0) t.bridgeDown = true;
    }

    /**
     * When the bridge starts to fall, the Trickster leaves a decoy behind the
     * player and vanishes to the far side.
     */
    private static void trickBridge(Trip t, ServerPlayer p, ServerLevel level) {
        TricksterEntity k = t.trickster;
        if (k == null || k.isRemoved()) return;

        // The decoy appears 3 blocks behind the player, but no further back than x -185.
        Vec3 behind = t.local(Math.max(-185.0, Jotunheim.localX(p.getX()) - 3), 80.0, 1);
        TricksterEntity decoy = TricksterEntity.illusion(level, ground(level, behind), -90f, t.id, 40);
        if (decoy != null) {
            t.cast.add(decoy);
        }

        // Scripted keeps the Trickster under the script while it vanishes to the far side at x
        // -144.5, whose chunk is loaded first.
        k.scripted = true;
        Vec3 far = t.local(-144.5, 80.0, 2.5);
        ensure(level, far, 0);
        k.vanish(ground(level, far), 50);
        line(t, t.trickster, "bridge1", 0);
    }

    // ── the beast in the lake ──────────────────────────────────────────────

    /** Hall waves wait for the gate, ice-road and gate waves for the beast. */
    private static boolean waveAllowed(Trip t, int i) {
        // Crevasse and far-side waves are always allowed; hall waves need the gate open, and gate
        // and ice-road waves need the beast dead.
        int g = WAVES.get(i).group();
        return (g != G_HALLS || t.gateOpen) && (g != G_GATE && g != G_ICE || t.beastDead);
    }

    /** The lake: cracking ice, the beast breaking out, and the fight with it. */
    private static void lake(Trip t, ServerPlayer p, ServerLevel level, double lx, double lz) {
        // The lake centre, where the beast breaks out.
        final Vec3 c = t.local(-97.5, 80.0, 0.5);

        if (t.beastT < 0) {
            // Starts once the bridge has been crossed and the player reaches x -122; the lake is
            // forced whole first.
            if (!t.crossed || lx < -122.0) return;
            t.beastT = 0;

            restoreLake(t, level, true);

            Vec3 eye = p.position().add(-4.0, 3.5, 3.0);
            Vec3 mid = c.add(-16.0, 6.0, 10.0);
            Vec3 look = c.add(0.0, 1.0, 0.0);
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    new SceneCam.Key(eye, yaw(eye, look), pitch(eye, look), 0),
                    new SceneCam.Key(mid, yaw(mid, look), pitch(mid, look), 40),
                    new SceneCam.Key(mid.add(4.0, -2.0, -3.0), yaw(mid, look.add(0, 3, 0)),
                            pitch(mid, look.add(0, 3, 0)), 40),
                    new SceneCam.Key(mid.add(5.0, -2.5, -4.0), yaw(mid, look.add(0, 3, 0)),
                            pitch(mid, look.add(0, 3, 0)), 30)
            ), -1, true, true));

            level.playSound(null, c.x, c.y, c.z, JotunRegistry.ICE_CRACK.get(),
                    SoundSource.BLOCKS, 4f, 0.6f);
            line(t, t.trickster, "lake1", 0);
            JotunheimTrip.music(t, p, 0);
            return;
        }

        // k is the tick within the lake sequence; beastT is advanced for the next call.
        final int k = t.beastT++;

        if (k < BEAST_OUT) {
            // Cracks spreading out from the centre.
            double r = 2.0 + k * 0.35;
            if (k % 4 == 0) {
                for (int i = 0; i < 10; i++) {
                    double a = level.random.nextDouble() * Math.PI * 2;
                    double rr = level.random.nextDouble() * r;
                    BlockPos pos = BlockPos.containing(c.x + Math.cos(a) * rr, 79.0, c.z + Math.sin(a) * rr);
                    if (!t.cracks.containsKey(pos)) {
                        int id = -(0x4A0000 + (pos.hashCode() & 0xFFFF));
                        t.cracks.put(pos, id);
                        t.holes.putIfAbsent(pos, t.clock + 600);
                    }
                    level.destroyBlockProgress(t.cracks.get(pos), pos, Math.min(9, 2 + k / 6));
                }
                level.playSound(null, c.x, c.y, c.z, JotunRegistry.ICE_CRACK.get(), SoundSource.BLOCKS, 3f, 0.6f + k * 0.01f);
                ScreenFx.shake(p, 6, 0.15f + k * 0.006f);
            }
            level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 0.3, c.z, 6, r * 0.4, 0.1, r * 0.4, 0.02);
            return;
        }

        if (k == BEAST_OUT) {
            // The break: the beast bursts out of the ice.
            ensure(level, c, 1);
            // Chance 1.4 opens nearly every block near the centre; see breakIce.
            breakIce(t, level, c, 4.0, 1.4);
            for (int i = 0; i < 14; i++) {
                double a = i * Math.PI * 2.0 / 14.0;
                Vec3 at = c.add(Math.cos(a) * 3.0, -0.2, Math.sin(a) * 3.0);
                JotunProps.spawn(level, i % 2 == 0 ? Blocks.PACKED_ICE.defaultBlockState()
                                : JotunRegistry.JOTUN_ICE.get().defaultBlockState(),
                        at, 1.6f, 0.4f, 1.4f,
                        new Vec3(Math.cos(a) * 0.25, 0.55 + level.random.nextDouble() * 0.3, Math.sin(a) * 0.25),
                        0.06, 30);
            }
            level.sendParticles(ParticleTypes.SPLASH, c.x, c.y + 0.5, c.z, 200, 2.5, 0.5, 2.5, 0.4);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    c.x, c.y + 1.0, c.z, 150, 2.0, 1.5, 2.0, 0.4);

            // Spawns facing the player.
            FrostBeastEntity b = FrostBeastEntity.create(level, c.add(0, 0.2, 0),
                    yaw(c, p.position()) + 0f, t.id);
            level.addFreshEntity(b);
            b.emerge();
            b.setTarget(p);
            t.beast = b;
            t.cast.add(b);

            level.playSound(null, c.x, c.y, c.z, JotunRegistry.BEAST_ROAR.get(), SoundSource.HOSTILE, 5f, 0.85f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.5f);
            ScreenFx.shake(p, 40, 0.9f);
            JotunheimTrip.music(t, p, 11);

            t.beastBar = new ServerBossEvent(Component.translatable("bar.melmelix.jotunheim.beast").withStyle(ChatFormatting.AQUA),
                    BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_12);
            t.beastBar.addPlayer(p);

            // A 64-tick pause before the next line.
            cue(t, 64, () -> {});
            line(t, t.trickster, "lake3", 0);
            return;
        }

        // --- the fight ------------------------------------------------------
        FrostBeastEntity b = t.beast;
        if (t.beastDead) return;
        // Null, dying, or removed as killed all count as slain, and beastSlain runs once because
        // beastDead is checked above.
        if (b == null || b.isDeadOrDying()
                || (b.isRemoved() && b.getRemovalReason() == Entity.RemovalReason.KILLED)) {
            beastSlain(t, p, level);
            return;
        }
        // The replacement keeps the old health and target, at the lake centre.
        if (b.isRemoved()) {
            // Removed without being killed: put it back.
            FrostBeastEntity nb = FrostBeastEntity.create(level, c.add(0, 0.2, 0), 0f, t.id);
            nb.setHealth(b.getHealth());
            level.addFreshEntity(nb);
            nb.setTarget(p);
            t.beast = nb;
            t.cast.add(nb);
            return;
        }
        if (t.beastBar != null) {
            t.beastBar.setProgress(Math.max(0f, b.getHealth() / b.getMaxHealth()));
        }

        // The Trickster's trick starts once the beast is below 62% health.
        if (t.trickT < 0 && b.getHealth() < b.getMaxHealth() * 0.62f && !b.emerging()) t.trickT = 0;
        // trickT runs from 0 to 199; trickBeast acts at 0, 22 and 60 and ends the trick at 60 by
        // setting 200.
        if (t.trickT >= 0 && t.trickT < 200) {
            trickBeast(t, p, level, b, t.trickT++);
        }
    }

    /** The Trickster baits the beast with a decoy, then strikes and stuns it. */
    private static void trickBeast(Trip t, ServerPlayer p, ServerLevel level, FrostBeastEntity b, int k) {
        TricksterEntity tk = t.trickster;
        // Without a Trickster the trick is given up for the run.
        if (tk == null || tk.isRemoved()) {
            t.trickT = 200;
            return;
        }

        // A decoy at the beast's mouth draws its snap while the real Trickster vanishes in place.
        if (k == 0) {
            Vec3 front = ground(level, b.mouth().add(0, -1.5, 0));
            TricksterEntity decoy = TricksterEntity.illusion(level, front,
                    b.getYRot() + 180f, t.id, 30);
            if (decoy != null) {
                t.cast.add(decoy);
                b.snapAt(decoy);
            }

            tk.scripted = true;
            tk.vanish(tk.position(), 24);
            sayAt(t, tk, "beast1");
        }

        // The flank point is 2.6 blocks along (cos, sin) of the body yaw. Under the entity
        // convention, where facing is (-sin, cos), that offset is perpendicular to the facing, so
        // the Trickster appears at the beast's side, deals 14 damage and stuns it for 80 ticks.
        if (k == 22) {
            double yaw = Math.toRadians(b.yBodyRot);
            Vec3 flank = ground(level, b.position().add(Math.cos(yaw) * 2.6, 0, Math.sin(yaw) * 2.6));
            float face = yaw(flank, b.position());
            tk.blinkTo(flank, face);
            tk.swing(InteractionHand.MAIN_HAND);
            b.hurt(tk.damageSources().mobAttack(tk), 14f);
            b.stun(80);

            level.playSound(null, b.getX(), b.getY(), b.getZ(), JotunRegistry.BEAST_ROAR.get(),
                    SoundSource.HOSTILE, 3f, 1.3f);

            sayAt(t, tk, "beast2");
            say(t, "beast_stunned", ChatFormatting.GREEN);
        }

        // 38 ticks after the strike the Trickster is released and the trick ends.
        if (k == 22 + 38) {
            tk.scripted = false;
            t.trickT = 200;
        }
    }

    private static void beastSlain(Trip t, ServerPlayer p, ServerLevel level) {
        // The ice-road and gate waves unlock through waveAllowed once this is set; the checkpoint
        // moves to x -56.
        t.beastDead = true;
        if (t.beastBar != null) {
            t.beastBar.removeAllPlayers();
            t.beastBar = null;
        }
        t.checkpoint = CP_ICE;

        JotunheimTrip.music(t, p, 14);

        say(t, "beast_dead", ChatFormatting.GREEN);
        line(t, t.trickster, "lake4", 0);
        line(t, t.trickster, "lake5k", 0);

        if (t.trickster != null) t.trickster.scripted = false;
    }

    // ── the gate ───────────────────────────────────────────────────────────

    /** Whether a local position is at the gate wall. */
    static boolean atGate(double lx, double y, double lz) {
        // Used for lightning, storm bolts and left clicks; thrown hammers are checked against
        // their own box in gate().
        return lx >= 206.0 && lx <= 223.0
                && Math.abs(lz) <= 10.0 && y <= 103.0;
    }

    /** The gate approach: its bar, the illusion host, and thrown hammers hitting it. */
    private static void gate(Trip t, ServerPlayer p, ServerLevel level, double lx) {
        // Starts at x 188 and stops once the gate is open.
        if (t.gateOpen || lx < 188.0) return;

        if (t.gateBar == null) {
            t.gateBar = new ServerBossEvent(Component.translatable("bar.melmelix.jotunheim.gate").withStyle(ChatFormatting.AQUA),
                    BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_6);
            t.gateBar.addPlayer(p);

            say(t, "gate_hint", ChatFormatting.AQUA);
            line(t, t.trickster, "gate_t1", 0);
            line(t, t.trickster, "gate_t2k", 0);
        }
        // Progress is the remaining share of GATE_HP, clamped at 0.
        t.gateBar.setProgress(Math.max(0f, t.gateHp / GATE_HP));

        // Once the gate guard wave has spawned, the Trickster's illusions draw its attention.
        if (!t.hostUp && t.triggered[gateWave()]) {
            t.hostUp = true;
            illusionHost(t, level);
        }

        // Thrown hammers near the gate hit it.
        if (t.clock % 5 == 0) {
            // Scans every 5 ticks, and each hammer in the box counts as a hit. With the 6-tick
            // cooldown in hitGate the scan right after a hit is refused, so a hammer lands 9
            // damage every 10 ticks: 14 hits, about 140 ticks, open the gate.
            for (Entity e : level.getEntitiesOfClass(ThrownStormbreaker.class, new AABB(
                    t.local(206.0, 78.0, -12.0),
                    t.local(223.0, 104.0, 12.0)))) {
                if (e.isAlive()) hitGate(t, level, 9f, e.position());
            }
        }
        // Repeats the hint every 100 ticks while the gate is untouched and the player is past x
        // 200.
        if (t.clock % 100 == 0 && t.gateHp >= GATE_HP && lx > 200.0) {
            say(t, "gate_hint", ChatFormatting.AQUA);
        }
    }

    private static int gateWave() {
        // The first gate-group wave; 0 is returned when there is none.
        for (int i = 0; i < WAVES.size(); i++) if (WAVES.get(i).group() == G_GATE) return i;
        return 0;
    }

    /**
     * One hit on the gate: {@code dmg} off its health, a crack overlay on the
     * face, and the gate opening when it reaches zero.
     */
    static void hitGate(Trip t, ServerLevel level, float dmg, Vec3 at) {
        // Hits inside the 6-tick cooldown are dropped entirely, with no effects.
        if (t.gateOpen || t.clock < t.gateHitAt) return;
        t.gateHitAt = t.clock + 6;
        t.gateHp -= dmg;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                at.x, at.y, at.z, 30, 0.8, 0.8, 0.8, 0.25);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 20, 0.6, 0.6, 0.6, 0.3);
        level.playSound(null, at.x, at.y, at.z, JotunRegistry.SHATTER.get(),
                SoundSource.BLOCKS, 1.8f, 0.6f);

        // Crack stage is (1 - hp / 120) * 10, clamped to 0..9; after 60 damage it is 5. It is
        // drawn on 24 face blocks at x 216: z -5 to 5 in steps of 2 and heights 1, 4, 7 and 10.
        int stage = (int) Math.min(9, Math.max(0, (1f - t.gateHp / GATE_HP) * 10));
        int x = 216;
        for (int lz = -5; lz <= 5; lz += 2) {
            for (int h = 1; h <= 12; h += 3) {
                BlockPos pos = Jotunheim.world(t.slot, x, 80 + h, lz);
                level.destroyBlockProgress(-(0x4B0000 + (pos.hashCode() & 0xFFFF)), pos, stage);
            }
        }

        // At zero the overlays are cleared with progress -1 under the same ids before the wall is
        // knocked down.
        if (t.gateHp <= 0) {
            for (int lz = -5; lz <= 5; lz += 2) {
                for (int h = 1; h <= 12; h += 3) {
                    BlockPos pos = Jotunheim.world(t.slot, x, 80 + h, lz);
                    level.destroyBlockProgress(-(0x4B0000 + (pos.hashCode() & 0xFFFF)), pos, -1);
                }
            }
            ServerPlayer p = online(t);
            openGate(t, level, p);
        }
    }

    /** The gate breaks open. */
    private static void openGate(Trip t, ServerLevel level, ServerPlayer p) {
        // Set first, so hitGate and gate() stop acting on this gate.
        t.gateOpen = true;

        gateWall(t, level, false);

        // Respawns now happen inside the gate at x 228.
        t.checkpoint = CP_GATE;
        if (t.gateBar != null) {
            t.gateBar.removeAllPlayers();
            t.gateBar = null;
        }
        if (p != null) {
            ScreenFx.flash(p, 0xE8F6FF, 12);
            ScreenFx.shake(p, 40, 1f);
            say(t, "gate_open", ChatFormatting.GREEN);
        }
        line(t, t.trickster, "wall2", 0);
    }

    /** Five Trickster illusions in front of the gate; nearby giants may turn on them. */
    private static void illusionHost(Trip t, ServerLevel level) {
        if (t.trickster == null || t.trickster.isRemoved()) return;
        // Five illusions at x 200 and 203 alternately, with z from -9.5 to 10.5 in steps of 5.
        // Each live giant within 24 blocks that is neither surrounding nor the king turns on an
        // illusion with a 50% roll; a giant near several gets several rolls.
        for (int i = 0; i < 5; i++) {
            Vec3 at = ground(level, t.local(200.0 + (i % 2) * 3.0, 80.0,
                    -10.0 + i * 5.0 + 0.5));
            TricksterEntity c = TricksterEntity.illusion(level, at, -90f, t.id, 260);
            if (c == null) continue;
            t.cast.add(c);
            for (FrostGiantEntity g : level.getEntitiesOfClass(FrostGiantEntity.class,
                    c.getBoundingBox().inflate(24), gg -> gg.isAlive() && !gg.surrounding() && !gg.isKing())) {
                if (level.random.nextInt(2) == 0) g.setTarget(c);
            }
        }
        sayAt(t, t.trickster, "host1");
    }

    // ── waves ──────────────────────────────────────────────────────────────

    private static void spawnWave(Trip t, ServerLevel level, int i) {
        // Marked first so the wave is never spawned twice.
        t.triggered[i] = true;
        Wave w = WAVES.get(i);
        List<UUID> ids = new ArrayList<>();
        boolean roared = false;
        int n = 0;
        for (Spawn s : w.spawns()) {
            int lx = s.lx();
            Vec3 pos;
            // Crevasse giants start at y 74 on the crevasse line; ice-road and far-side giants are
            // offset from the story route and moved to open outdoor ground; hall and gate giants
            // stand at floor level 80.
            if (w.group() == G_CREVASSE) {
                int lz = (int) Math.round(JotunPlan.crevasseZ(lx, s.lz()));
                pos = t.local(lx + 0.5, 74.0, lz + 0.5);
            } else {
                int lz = s.lz() + (w.group() == G_ICE || w.group() == G_FAR
                        ? (int) Math.round(JotunPlan.storyRouteZ(lx)) : 0);
                int[] at = openNear(lx, lz, w.group() == G_ICE || w.group() == G_FAR);
                pos = t.local(at[0] + 0.5, at[1], at[2] + 0.5);
            }
            ensure(level, pos, 0);
            if (w.group() != G_CREVASSE) pos = ground(level, pos);
            // Yaw 90 faces -x.
            float yaw = 90f;
            FrostGiantEntity g = FrostGiantEntity.create(level, s.kind(), pos, yaw, t.id);
            // Crevasse giants stay where they are until their leap; others get a spot with room.
            Vec3 fit = w.group() == G_CREVASSE ? null : standNear(level, g, pos, 4);
            if (fit != null) { pos = fit; g.moveTo(pos.x, pos.y, pos.z, yaw, 0f); }
            g.setPersistenceRequired();
            // Crew scaling is applied before the giant is added, so it enters at full scaled
            // health.
            crewScale(t, level, g);
            level.addFreshEntity(g);
            ids.add(g.getUUID());
            t.cast.add(g);
            // Crevasse giants leap at clock + 6 + 9n: for five giants that is +6, +15, +24, +33
            // and +42 ticks.
            if (w.group() == G_CREVASSE) t.leaps.put(g.getUUID(), t.clock + 6 + n * 9);

            n++;
            level.sendParticles(ParticleTypes.SNOWFLAKE, pos.x, pos.y + 1.5, pos.z, 40, 0.8, 1.2, 0.8, 0.08);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState()),
                    pos.x, pos.y + 0.2, pos.z, 30, 1.0, 0.2, 1.0, 0.1);
            // One roar per wave, at the first giant.
            if (!roared) {
                roared = true;
                level.playSound(null, pos.x, pos.y, pos.z, JotunRegistry.ROAR.get(),
                        SoundSource.HOSTILE, 3f, 0.75f);
            }
        }
        t.waveGiants.put(i, ids);

        // The first wave, the far side, the first ice-road wave (trigger below 100), the gate
        // guard and the last hall wave each get their own lines.
        if (i == 0) {
            say(t, "ambush", ChatFormatting.AQUA);
            line(t, t.trickster, "crevasse1", 0);
        } else if (w.group() == G_FAR) {
            say(t, "far_side", ChatFormatting.AQUA);
        } else if (w.group() == G_ICE && w.trigger() < 100) {
            line(t, t.trickster, "wave1", 0);
            line(t, t.trickster, "wave1k", 0);
        } else if (w.group() == G_GATE) {
            say(t, "gate_guard", ChatFormatting.AQUA);
            line(t, t.trickster, "wall1", 0);
        } else if (i == WAVES.size() - 1) line(t, t.trickster, "champions", 0);
    }

    /** Extra giant health per online crew member; a solo run is left unchanged. */
    private static void crewScale(Trip t, ServerLevel level, FrostGiantEntity g) {
        // Only online crew count. Health is multiplied by 1 + 0.5 per crew member, capped at 6:
        // two crew give double, six or more give four times.
        int crew = t.inst == null ? 0 : t.inst.crewOnline(level.getServer());
        AttributeInstance hp = crew <= 0 ? null : g.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null) return;

        hp.setBaseValue(hp.getBaseValue() * (1 + 0.5 * Math.min(crew, 6)));
        g.setHealth(g.getMaxHealth());
    }

    /** An open column near (lx, lz) outdoors, as {x, feet y, z}; indoors the spot itself at floor level. */
    private static int[] openNear(int lx, int lz, boolean outside) {
        // Indoors the spot is used as given at y 80. Outdoors it searches square rings of radius 0
        // to 6, skipping |z| of 55 or more, and takes the first cell the plan calls open;
        // otherwise it falls back to the hint itself.
        if (!outside) return new int[]{lx, 80, lz};
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                if (Math.abs(lz + dz) >= 55) continue;
                if (JotunPlan.open(lx + dx, lz + dz)) return new int[]{lx + dx, JotunPlan.feet(lx + dx, lz + dz), lz + dz};
            }
        }
        return new int[]{lx, JotunPlan.feet(lx, lz), lz};
    }

    private static int aliveIn(Trip t, ServerLevel level, int i) {
        // Counts only giants that level.getEntity finds alive; removed or unloaded ones count as
        // gone.
        int n = 0;
        for (UUID id : t.waveGiants.getOrDefault(i, List.of())) {
            Entity e = level.getEntity(id);
            if (e instanceof FrostGiantEntity g && g.isAlive()) n++;
        }
        return n;
    }

    private static void waveCleared(Trip t, ServerLevel level, ServerPlayer p, int i) {
        t.cleared[i] = true;
        Wave w = WAVES.get(i);
        if (w.group() == G_GATE && !t.gateOpen) {
            say(t, "gate_guard_down", ChatFormatting.AQUA);
        }
        // Clearing the second crevasse wave moves the checkpoint to x -198.
        if (w.group() == G_CREVASSE && i == 1) {
            t.checkpoint = CP_CHASM;
        }

        // Each clear re-checks whether every hall wave is clear; the tunnel opens once, moves the
        // checkpoint to x 300 and seats the king.
        boolean halls = true;
        for (int k = 0; k < WAVES.size(); k++)
            if (WAVES.get(k).group() == G_HALLS && !t.cleared[k]) halls = false;
        if (halls && !t.tunnelOpen) {
            t.tunnelOpen = true;
            tunnelWall(t, level, false);
            t.checkpoint = CP_TUNNEL;
            say(t, "tunnel_open", ChatFormatting.GREEN);
            line(t, t.trickster, "tunnel1", 0);
            enthrone(t, level);
        }

        // The wave's giants leave the cast and the watchdog.
        for (UUID id : t.waveGiants.getOrDefault(i, List.of())) {
            t.cast.removeIf(e -> e.getUUID().equals(id));
            t.watch.remove(id);
        }
    }

    /**
     * Watchdog for one wave: a giant that neither engages nor closes in for
     * {@link #STUCK_TICKS} is moved once to a spot beside the player, and
     * removed if that fails or it gets stuck again.
     */
    private static void watchWave(Trip t, ServerLevel level, ServerPlayer p, int i) {
        // Runs every 10 ticks, so counters step by 10. A giant outside the arena is marked stuck
        // at once; while the player is above y 86 nothing is counted. Engaging (within reach and
        // in sight) or closing in by more than 2 blocks resets the counters; otherwise stuck
        // grows, and the baseline distance is retaken every 100 ticks. A giant that does neither
        // is stuck after 260 ticks.
        for (UUID id : t.waveGiants.getOrDefault(i, List.of())) {
            if (!(level.getEntity(id) instanceof FrostGiantEntity g) || !g.isAlive()) {
                t.watch.remove(id);
                continue;
            }
            Watch w = t.watch.computeIfAbsent(id, k -> new Watch());
            double d = g.distanceTo(p);
            // An idle giant within 40 blocks is set on a player who is not in creative or
            // spectator mode.
            if (g.getTarget() == null && d <= 40 && !p.isCreative() && !p.isSpectator()) g.setTarget(p);

            // Spears count as engaged out to 24 blocks; others at 5 plus their width.
            double reach = g.kind() == FrostGiantEntity.Kind.SPEAR
                    ? 24.0 : 5.0 + g.getBbWidth();
            boolean engaged = d <= reach && g.hasLineOfSight(p);
            if (!inArena(g)) w.stuck = STUCK_TICKS;
            else if (p.getY() > 86.0) continue;
            else if (engaged || d < w.ref - 2) {
                w.ref = d;
                w.stuck = 0;
                w.sinceRef = 0;
            } else {
                w.stuck += 10;
                w.sinceRef += 10;
                if (w.sinceRef >= 100) { w.ref = d; w.sinceRef = 0; }
            }
            if (w.stuck < STUCK_TICKS) continue;

            // Only the first rescue gets a teleport. If no spot is found, four more tries follow,
            // 40 ticks apart, and the fifth failure shatters the giant. A giant that was already
            // moved once and gets stuck again is shattered at once.
            Vec3 to = w.moves == 0 ? playerSideSpot(level, g, p) : null;
            if (to != null) {
                frostPuff(level, g.position(), g.getBbHeight());
                g.getNavigation().stop();
                g.teleportTo(to.x, to.y, to.z);
                g.setDeltaMovement(Vec3.ZERO);
                g.setTarget(p);
                frostPuff(level, to, g.getBbHeight());
                w.moves++;
                w.stuck = 0;
                w.sinceRef = 0;
                w.ref = g.distanceTo(p);
                continue;
            }
            if (w.moves == 0 && ++w.tries < 5) {
                w.stuck = STUCK_TICKS - 40;     // try again shortly
                continue;
            }
            g.shatter(level);
            g.discard();
            t.watch.remove(id);
        }
    }

    /** Whether the entity is inside the playable area of the realm. */
    private static boolean inArena(Entity e) {
        if (!Jotunheim.here(e)) return false;
        double lx = Jotunheim.localX(e.getX());
        double lz = Jotunheim.localZ(e.getZ());
        // Local bounds: x -324 to 394, |z| up to 58, y 70 to 150.
        return lx >= -324.0 && lx <= 394.0
                && Math.abs(lz) <= 58.0
                && e.getY() >= 70.0 && e.getY() <= 150.0;
    }

    /**
     * A standing spot a few blocks from the player, on the giant's side first,
     * away from the chasm and the map edges, with a clear line from the
     * player's eyes. Null when there is none.
     */
    private static Vec3 playerSideSpot(ServerLevel level, FrostGiantEntity g, ServerPlayer p) {
        // Angles fan out from the direction toward the giant: 0, -30, +30, -60, +60 degrees and so
        // on to -180, for radii 10, 8, 13 and 6.5. Heights are capped at 82. Spots on the bridge
        // span, or within 2 blocks of the arena edges, are skipped.
        double base = Math.atan2(g.getZ() - p.getZ(), g.getX() - p.getX());
        Vec3 eye = p.getEyePosition();
        for (double r : new double[]{10.0, 8.0, 13.0, 6.5}) {
            for (int k = 0; k < 12; k++) {
                double a = base + (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * Math.toRadians(30.0);
                Vec3 at = new Vec3(p.getX() + Math.cos(a) * r,
                        Math.min(p.getY(), 82.0), p.getZ() + Math.sin(a) * r);
                Vec3 fit = standNear(level, g, at, 1);
                if (fit == null) continue;
                double lx = Jotunheim.localX(fit.x), lz = Jotunheim.localZ(fit.z);
                if (lx > -192.0 && lx < -144.0) continue;
                if (lx < -322.0 || lx > 392.0
                        || Math.abs(lz) > 56.0) continue;
                Vec3 mid = fit.add(0, Math.min(1.6, g.getBbHeight() * 0.5), 0);
                // The spot needs a clear block line from the player's eyes to the giant's middle
                // (at most 1.6 above its feet).
                if (level.clip(new ClipContext(eye, mid,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS) {
                    return fit;
                }
            }
        }
        return null;
    }

    /** A spot within {@code radius} of {@code at} where the giant can stand, or null. */
    static Vec3 standNear(Level level, FrostGiantEntity g, Vec3 at, int radius) {
        // Square rings outward from the start block, trying heights 0, +1, -1 and so on to ±3 in
        // each column; the first standable block centre wins.
        int bx = (int) Math.floor(at.x), by = (int) Math.floor(at.y), bz = (int) Math.floor(at.z);
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                    Vec3 c = new Vec3(bx + dx + 0.5, by + dy, bz + dz + 0.5);
                    if (standable(level, g, c)) return c;
                }
            }
        }
        return null;
    }

    static boolean standable(Level level, FrostGiantEntity g, Vec3 at) {
        // The giant's standing box at the spot must be free of collisions, and the block under its
        // feet must have a collision shape.
        AABB box = g.getDimensions(Pose.STANDING).makeBoundingBox(at);
        if (!level.noCollision(g, box)) return false;
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    private static void frostPuff(ServerLevel level, Vec3 at, double h) {
        // Snow and cloud puff with a step sound, scaled to the entity's height.
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + h * 0.5, at.z, 50, 0.9, h * 0.35, 0.9, 0.06);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.6, at.z, 18, 0.8, 0.4, 0.8, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.POWDER_SNOW_STEP, SoundSource.HOSTILE, 1.4f, 0.6f);
    }

    private static void bar(Trip t, ServerPlayer p, int alive, int wave) {
        if (alive <= 0) {
            if (t.bar != null) {
                t.bar.removeAllPlayers();
                t.bar = null;
            }
            return;
        }
        if (t.bar == null) {
            t.bar = new ServerBossEvent(Component.empty(), BossEvent.BossBarColor.BLUE,
                    BossEvent.BossBarOverlay.NOTCHED_10);
            t.bar.addPlayer(p);
        }
        // Progress is alive giants over all spawns of the active waves: two active waves of five
        // with seven alive give 0.7.
        int total = 0;
        for (int i = 0; i < WAVES.size(); i++)
            if (t.triggered[i] && !t.cleared[i]) total += WAVES.get(i).spawns().size();
        t.bar.setName(Component.translatable("bar.melmelix.jotunheim.giants", alive));
        t.bar.setProgress(Math.max(0f, Math.min(1f, alive / (float) Math.max(1, total))));
    }

    // ── the king ───────────────────────────────────────────────────────────

    private static Vec3 throneSeat(Trip t) {
        // The king's seat, at the back of the cave.
        return t.local(379.0, 84.0, 0.5);
    }

    /** Seat the king on his throne once the tunnel opens. */
    private static void enthrone(Trip t, ServerLevel level) {
        // Does nothing while a live king exists.
        if (t.king != null && !t.king.isRemoved()) return;
        Vec3 seat = throneSeat(t);
        ensure(level, seat, 1);
        FrostGiantEntity k = FrostGiantEntity.create(level, FrostGiantEntity.Kind.KING, seat, 90f, t.id);
        k.setPoseKind(1);                   // seated
        // The seat and an arena of radius 31 around the cave centre go into the king's state.
        k.king.home = seat;
        k.king.arenaCentre = t.local(352.5, 80.0, 0.5);
        k.king.arenaR = 31.0;
        level.addFreshEntity(k);
        t.king = k;
        t.cast.add(k);
        t.kingStage = 1;
    }

    private static void king(Trip t, ServerPlayer p, ServerLevel level, double lx, double lz) {
        if (t.kingStage == 0 || t.king == null) return;

        FrostGiantEntity k = t.king;

        // Removed by anything: bring him back with his health and state.
        if (k.isRemoved()) {
            FrostGiantEntity nk = FrostGiantEntity.create(level, FrostGiantEntity.Kind.KING,
                    t.kingStage >= 3 ? k.position() : throneSeat(t), 90f, t.id);
            nk.setHealth(k.getHealth());
            nk.king = k.king;
            nk.setPoseKind(k.pose());
            level.addFreshEntity(nk);
            t.cast.remove(k);
            t.cast.add(nk);
            t.king = nk;
            return;
        }

        double dc = Math.hypot(lx - 352.0, lz);
        // The meeting scene waits until the cue queue is empty, so pending lines finish before it
        // starts.
        if (t.kingStage == 1 && t.tunnelOpen && dc < 31.0 && t.cues.isEmpty()) {
            kingScene(t, p, level, k);
            return;
        }

        if (t.kingStage == 3) {
            JotunKing.State s = k.king;
            if (t.kingBar != null) {
                // The bar spans only the top 80% of health and is empty at 20%: with max 500 and
                // health 300 it shows (300 - 100) / 400 = 0.5.
                t.kingBar.setProgress(Math.max(0f,
                        (k.getHealth() - k.getMaxHealth() * 0.2f) / (k.getMaxHealth() * 0.8f)));
                t.kingBar.setColor(k.armoured() ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.BLUE);
            }

            // Each phase change is read once and then reset, so its line and flash play once.
            if (s.newPhase != 0) {
                int ph = s.newPhase;
                s.newPhase = 0;
                sayAt(t, k, ph == 2 ? "kphase2" : "kphase3");
                say(t, "king_armour", ChatFormatting.AQUA);
                ScreenFx.flash(p, 0xDDF4FF, 8);
            }
            if (s.wantsSummon) {
                s.wantsSummon = false;
                kingSummons(t, level, p, s.phase);
            }
            // Spells 6 and 7 each get one hint for the run.
            if (s.spell == 7 && !t.graspHinted) {
                t.graspHinted = true;
                say(t, "king_grasp", ChatFormatting.AQUA);
            } else if (s.spell == 6 && !t.wallHinted) {
                t.wallHinted = true;
                say(t, "king_wall", ChatFormatting.AQUA);
            }

            // Now and then the Trickster rings the king with illusions; the first becomes his decoy.
            if (t.clock >= t.mirrorAt && t.trickster != null && !t.trickster.isRemoved()) {
                // Rings recur every 380 to 499 ticks; the first comes 240 ticks after the fight
                // starts. The first illusion that spawns becomes the king's decoy for 90 ticks.
                t.mirrorAt = t.clock + 380 + level.random.nextInt(120);
                TricksterEntity first = null;
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0 + level.random.nextDouble() * 0.5;
                    Vec3 at = ground(level, k.position().add(Math.cos(a) * 7.0, 0, Math.sin(a) * 7.0));
                    TricksterEntity c = TricksterEntity.illusion(level, at, yaw(at, k.position()), t.id, 160);
                    if (c == null)
                        continue;
                    t.cast.add(c);
                    first = first == null ? c : first;
                }
                if (first != null) {
                    s.decoy = first;
                    s.decoyT = 90;
                    sayAt(t, t.trickster, level.random.nextBoolean() ? "mirror1" : "mirror2");
                }
            }

            if (s.beaten()) {
                kingFail(t, p, level, k);
            }
        }
    }

    /** The first approach to the seated king: a held scene, then the fight. */
    private static void kingScene(Trip t, ServerPlayer p, ServerLevel level, FrostGiantEntity k) {
        // Holds the player where they stand, removes the giant bar and discards every other giant
        // of this trip within 80 blocks of the king.
        t.kingStage = 2;
        t.holdAt = p.position();
        t.holdYaw = p.getYRot();
        if (t.bar != null) {
            t.bar.removeAllPlayers();
            t.bar = null;
        }
        for (FrostGiantEntity g : FrostGiantEntity.of(level, k.getBoundingBox().inflate(80), t.id)) {
            if (!g.isKing()) g.discard();
        }
        if (t.trickster != null && !t.trickster.isRemoved()) {
            t.trickster.scripted = true;
            t.trickster.blinkTo(besidePlayer(p, 2.5), p.getYRot());
        }

        Vec3 seat = k.position();
        Vec3 face = seat.add(0, 2.3, 0);

        Vec3 low = seat.add(-9, 0.8, 5);
        Vec3 close = seat.add(-4.5, 2.6, 1.5);
        Vec3 back = p.position().add(-3, 2.5, 2.5);

        // A low shot, a close shot on the face, then a wide shot from behind the player that holds
        // for 600.
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                new SceneCam.Key(low, yaw(low, face), pitch(low, face), 0),
                new SceneCam.Key(low.add(1.5, 0.3, -1), yaw(low, face), pitch(low, face), 60),
                new SceneCam.Key(close, yaw(close, face), pitch(close, face), 70),
                new SceneCam.Key(close.add(0.5, 0.2, -0.3), yaw(close, face), pitch(close, face), 160),
                new SceneCam.Key(back, yaw(back, face), pitch(back, face), 60),
                new SceneCam.Key(back, yaw(back, face), pitch(back, face), 600)
        ), -1, true, false));
        JotunheimTrip.music(t, p, 0);
        level.playSound(null, seat.x, seat.y, seat.z, JotunRegistry.KING_BOOM.get(),
                SoundSource.HOSTILE, 4f, 1f);

        ChapterProgress.mark2(p, 32L);
        cue(t, 50, () -> {});
        line(t, k, "king1", 0);
        line(t, t.trickster, "king2k", 0);
        line(t, k, "king3", 0);
        line(t, t.trickster, "king4", 0);
        // The king stands from his seat and the fight music starts.
        cue(t, 0, () -> {
            k.setPoseKind(0);
            level.broadcastEntityEvent(k, (byte) 93);
            level.playSound(null, seat.x, seat.y, seat.z, JotunRegistry.ROAR.get(),
                    SoundSource.HOSTILE, 5f, 0.45f);
            ScreenFx.shake(p, 30, 0.7f);
            JotunheimTrip.music(t, p, 12);
        });
        line(t, k, "king5", 10);
        // The fight starts only when the queue reaches this step.
        cue(t, 0, () -> kingFight(t, p, level, k));
    }

    private static void kingFight(Trip t, ServerPlayer p, ServerLevel level, FrostGiantEntity k) {
        // Releasing the camera and holds and moving to kingStage 3 ends the held scene.
        handBack(p);
        t.holdAt = null;
        t.kingStage = 3;
        t.mirrorAt = t.clock + 240;
        JotunKing.wake(k);
        k.setTarget(p);
        if (t.trickster != null && !t.trickster.isRemoved()) t.trickster.scripted = false;
        t.kingBar = new ServerBossEvent(Component.translatable("bar.melmelix.jotunheim.king")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_20);
        t.kingBar.setDarkenScreen(true);
        t.kingBar.addPlayer(p);
        say(t, "king_hint", ChatFormatting.AQUA);
    }

    /** Give the player back control after a scene. */
    private static void handBack(ServerPlayer p) {
        SceneCam.stop(p);
        Cutscenes.release(p);
        StoryHold.release(p);
    }

    private static void kingSummons(Trip t, ServerLevel level, ServerPlayer p, int phase) {
        Vec3 c = t.local(352.5, 80.0, 0.5);
        // Phase 2 summons two giants, others three. Each appears 32 blocks from the cave centre at
        // a side-tunnel angle, starting at index phase: phase 2 gives a brute and a spear; phase 3
        // a champion, a spear and a brute. These giants are not crew-scaled or part of any wave.
        int n = phase == 2 ? 2 : 3;
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(JotunPlan.SIDE_TUNNELS[(i + phase) % JotunPlan.SIDE_TUNNELS.length]);
            Vec3 at = ground(level, c.add(Math.cos(a) * 32.0, 0, Math.sin(a) * 32.0));
            FrostGiantEntity.Kind kind = phase == 3 && i == 0 ? FrostGiantEntity.Kind.CHAMPION
                    : i == 1 ? FrostGiantEntity.Kind.SPEAR : FrostGiantEntity.Kind.BRUTE;
            FrostGiantEntity g = FrostGiantEntity.create(level, kind, at, yaw(at, c), t.id);
            level.addFreshEntity(g);
            g.setTarget(p);
            t.cast.add(g);
            frostPuff(level, at, g.getBbHeight());
        }
        level.playSound(null, c.x, c.y, c.z, JotunRegistry.ROAR.get(), SoundSource.HOSTILE, 4f, 0.6f);
    }

    /** The king is beaten: a held scene that unleashes the hound and starts the chase. */
    private static void kingFail(Trip t, ServerPlayer p, ServerLevel level, FrostGiantEntity k) {
        // Stage 4 keeps the scene held while the stage is still RAID.
        t.kingStage = 4;
        if (t.kingBar != null) {
            t.kingBar.removeAllPlayers();
            t.kingBar = null;
        }
        // All other giants of this trip within 80 blocks are shattered.
        for (FrostGiantEntity g : FrostGiantEntity.of(level, k.getBoundingBox().inflate(80), t.id)) {
            if (!g.isKing()) {
                g.shatter(level); g.discard();
            }
        }
        ChapterProgress.mark2(p, 64L);
        QuestLog.slain(p, "laufey");

        JotunheimTrip.music(t, p, 0);
        ScreenFx.shake(p, 24, 0.6f);
        level.playSound(null, k.getX(), k.getY(), k.getZ(), JotunRegistry.KING_BOOM.get(),
                SoundSource.HOSTILE, 3f, 0.8f);

        t.holdAt = p.position();
        t.holdYaw = p.getYRot();
        if (t.trickster != null && !t.trickster.isRemoved()) {
            t.trickster.scripted = true;
            t.trickster.blinkTo(besidePlayer(p, 2.5), p.getYRot());
        }

        Vec3 face = k.position().add(0, 2.2, 0);
        Vec3 cam = k.position().add(-5, 2, 3);
        // deep is the back of the cave, where the hound breaks out.
        Vec3 deep = t.local(383.5, 81.0, 0.5);
        Vec3 wide = p.position().add(-4, 3.5, 3);
        Vec3 look = deep.add(0, 3, 0);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                new SceneCam.Key(cam, yaw(cam, face), pitch(cam, face), 0),
                new SceneCam.Key(cam.add(1, -0.3, -0.8), yaw(cam, face), pitch(cam, face), 150),
                new SceneCam.Key(wide, yaw(wide, look), pitch(wide, look), 40),
                new SceneCam.Key(wide.add(-0.5, 0.3, 0.3), yaw(wide, look), pitch(wide, look), 700)
        ), -1, true, false));

        line(t, k, "kfail1", 0);
        line(t, t.trickster, "kfail2k", 0);

        // The king stands, speaks, turns to look at the back wall; 22 ticks later the hound breaks
        // out, and after a 50-tick pause and two more lines the chase begins.
        cue(t, 0, () -> {
            k.setPoseKind(0);
            level.broadcastEntityEvent(k, (byte) 93);
            level.playSound(null, k.getX(), k.getY(), k.getZ(), JotunRegistry.ROAR.get(),
                    SoundSource.HOSTILE, 4f, 0.45f);
            ScreenFx.shake(p, 20, 0.5f);
        });
        line(t, k, "kfail3", 0);
        cue(t, 0, () -> {
            level.broadcastEntityEvent(k, (byte) 97);
            k.getLookControl().setLookAt(deep.x, deep.y + 2, deep.z);
        });
        cue(t, 22, () -> unleashHound(t, p, level, deep));
        cue(t, 50, () -> {});
        line(t, t.trickster, "kfail4k", 0);
        line(t, k, "kfail5", 0);

        cue(t, 0, () -> beginChase(t, p, level));
    }

    /** The hound bursts out of the ice at the back of the cave. */
    private static void unleashHound(Trip t, ServerPlayer p, ServerLevel level, Vec3 deep) {
        ensure(level, deep, 1);
        // Ice debris bursts from the back wall; the hound itself appears on clear floor near x
        // 368, preferably at least 9 blocks from the player.
        Vec3 at = ground(level, deep);

        BlockState ice = Blocks.BLUE_ICE.defaultBlockState();
        BlockState packed = Blocks.PACKED_ICE.defaultBlockState();
        for (int i = 0; i < 26; i++) {
            Vec3 v = new Vec3(-0.5 - level.random.nextDouble() * 0.6,
                    0.3 + level.random.nextDouble() * 0.6,
                    (level.random.nextDouble() - 0.5) * 1.0);
            JotunProps.spawn(level, i % 3 == 0 ? ice : packed,
                    at.add((level.random.nextDouble() - 0.5) * 3.0,
                            1 + level.random.nextDouble() * 5,
                            (level.random.nextDouble() - 0.5) * 3.0),
                    0.5f + level.random.nextFloat() * 0.6f, 0.5f + level.random.nextFloat() * 0.6f,
                    0.5f + level.random.nextFloat() * 0.6f,
                    v, 0.05, 44);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, packed),
                at.x, at.y + 3, at.z, 260, 2.5, 3.0, 2.5, 0.35);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 3, at.z, 120, 3.0, 3.0, 3.0, 0.2);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 3, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, JotunRegistry.GATE_BURST.get(), SoundSource.HOSTILE, 4f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, JotunRegistry.ICE_CRACK.get(), SoundSource.HOSTILE, 4f, 0.6f);
        Vec3 floor = houndFloor(level, t.local(368.0, 80.0, 0.5), p.position(), 9.0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, packed),
                floor.x, floor.y + 2, floor.z, 160, 2.0, 2.0, 2.0, 0.3);
        FrostHoundEntity h = FrostHoundEntity.create(level, floor, -90f, t.id);
        level.addFreshEntity(h);
        h.emerge();
        t.hound = h;
        t.cast.add(h);

        ScreenFx.shake(p, 40, 0.9f);
        ScreenFx.flash(p, 0xDDF4FF, 10);
        JotunheimTrip.music(t, p, 12);
        // Slows the server only when the conditions in slowMo allow it.
        slowMo(p.server, p);
    }

    /** World yaw from one point to another (entity yaw convention: 0 = +z). */
    static float yaw(Vec3 from, Vec3 to) {
        // atan2(dz, dx) minus 90: toward +z gives 0 and toward +x gives -90.
        return (float) (Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90);
    }

    static float pitch(Vec3 from, Vec3 to) {
        // Negative when looking up: 1 up over 1 across gives -45.
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        return (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    // ══ THE CHASE ══════════════════════════════════════════════════════════

    /** Chase checkpoints, as local x, in the order they are passed. */
    static final int[] CHASE_CPS = {CP_TUNNEL, CP_GATE, CP_ICE, CP_LAKE, CP_CHASM};
    /**
     * Order follows the chase, from the tunnel down to the chasm; chaseCp counts how many have
     * been passed.
     */
    static final int CHASE_END = 8;
    /**
     * Static and shared by all trips, so only one slow motion can run at a time.
     */
    private static long slowUntil;
    private static boolean slowed;
    /**
     * 6 ticks a second against the normal 20.
     */
    static final float SLOW_RATE = 6.0F;

    /** Persistent player flag set while they are in the Asgard scene. */
    static final String SCENE_TAG = "melmelix_jotun_scene";

    private static void beginChase(Trip t, ServerPlayer p, ServerLevel level) {
        // The queue and clock restart. The bridge and lake are rebuilt (the forced lake repair
        // also drops the old hole deadlines), and the Trickster is kept scripted to run ahead of
        // the player.
        t.stage = Stage.CHASE;
        t.clock = 0;
        t.cues.clear();
        t.cueWait = 0;
        t.chaseCp = 0;
        t.chaseBridge = false;
        handBack(p);
        t.holdAt = null;
        restoreBridge(t, level);
        restoreLake(t, level, true);
        if (t.king != null && !t.king.isRemoved()) {
            t.king.setPoseKind(0);
            t.king.getNavigation().stop();
        }
        if (t.trickster != null && !t.trickster.isRemoved()) t.trickster.scripted = true;
        if (t.hound != null && !t.hound.isRemoved()) t.hound.hunt(p);

        // The bar fills with the distance run back toward the landing.
        t.houndBar = new ServerBossEvent(Component.translatable("bar.melmelix.jotunheim.hound").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        t.houndBar.setProgress(0f);
        t.houndBar.addPlayer(p);
        music(t, p, 2);

        say(t, "chase_hint", ChatFormatting.RED);
    }

    private static void chase(Trip t, ServerPlayer p) {
        if (!Jotunheim.here(p)) return;
        ServerLevel level = p.serverLevel();
        double lx = Jotunheim.localX(p.getX());
        double lz = Jotunheim.localZ(p.getZ());

        // A lost Trickster is respawned scripted; a lost hound is respawned 26 blocks behind.
        if (t.trickster == null || t.trickster.isRemoved()) {
            spawnTrickster(t, level, besidePlayer(p, 2.5));
            t.trickster.scripted = true;
        }
        if (t.hound == null || t.hound.isRemoved()) {
            Vec3 at = houndBehind(t, level, p, 26.0);
            FrostHoundEntity h = FrostHoundEntity.create(level, at, -90f, t.id);
            level.addFreshEntity(h);
            frostPuff(level, at, h.getBbHeight());
            t.hound = h;
            t.cast.add(h);
        }
        FrostHoundEntity h = t.hound;
        h.hunt(p);

        // Every 40 ticks, offset by 5, the bond hammer is checked and its id kept.
        if (t.clock % 40 == 5) {
            t.bond = JotunKit.ensureHammer(p, t.bond);
        }

        // A hound too far off or lost is brought back behind the player.
        double behind = Jotunheim.localX(h.getX()) - lx;
        if ((behind > 60 || behind < -30 || h.distanceTo(p) > 70 || (h.lost() && h.distanceTo(p) > 14))
                && t.clock % 20 == 0) {
            Vec3 at = houndBehind(t, level, p, 24.0);
            frostPuff(level, h.position(), h.getBbHeight());
            h.teleportTo(at.x, at.y, at.z);
            h.setYRot(-90f);
            h.setYBodyRot(-90f);
            h.getNavigation().stop();
            frostPuff(level, at, h.getBbHeight());
            say(t, "hound_heels", ChatFormatting.GRAY);
        }

        // Keep the bridge whole while the player is near the chasm.
        if (lx <= -86.0 && lx >= -198.0 && (!t.chaseBridge || t.clock % 40 == 0)) {
            if (!t.chaseBridge) {
                ensure(level, t.local(-168.0, 80.0, 0.5), 2);
                t.chaseBridge = true;
            }
            restoreBridge(t, level);
        }

        TricksterEntity tr = t.trickster;
        if (tr != null && !tr.isRemoved()) {
            // A Trickster more than 18 blocks off blinks beside the player; otherwise it walks,
            // every 6 ticks, to a spot 6 blocks ahead and 2.5 off the route.
            if (tr.distanceTo(p) > 18) {
                tr.blinkTo(besidePlayer(p, 2.5), p.getYRot());
            } else if (t.clock % 6 == 0) {
                double ax = lx - 6;
                Vec3 ahead = ground(level, t.local(ax, p.getY(), JotunPlan.storyRouteZ(ax) + 2.5));
                tr.walkTo(ahead, 1.45);
            }

        }

        if (t.clock % 6 == 0) pillars(t, level, h);
        // Smashing is checked every 6 ticks and broken while the hound is smashing.
        if (h.smashing()) smashAt(t, level, h.paw(), p);

        if (t.clock % 10 == 0 && t.houndBar != null) {
            // (352 - lx) / 652, clamped: 0 at the cave centre, 1 at x -300, 0.5 at x 26.
            float prog = (float) Mth.clamp((352.0 - lx) / 652.0, 0, 1);
            t.houndBar.setProgress(prog);
        }

        // Counts forward only, and several checkpoints can be passed in one tick.
        for (int i = t.chaseCp; i < CHASE_CPS.length; i++) {
            if (lx <= CHASE_CPS[i]) t.chaseCp = i + 1;
        }

        if (t.clock % 20 == 0 && !t.holes.isEmpty()) restoreLake(t, level, false);

        if (p.tickCount % 5 == 0) {
            if (p.getY() > 146.0) {
                put(p, level, new Vec3(p.getX(), 144.0, p.getZ()), p.getYRot());
            } else if (p.getY() < 68.0) {
                respawnChase(t, p, lx > -194.0 && lx < -142.0
                        ? "fell_chasm" : "fell");
            }
        }

        // The landing is reached at x -292 or below, within 12 of the centre line.
        if (lx <= -292.0 && Math.abs(lz) < 12) chaseEnd(t, p, level);
    }

    /** Enough ice in front of the hound's paw makes it smash through. */
    private static void pillars(Trip t, ServerLevel level, FrostHoundEntity h) {
        // Counts ice blocks in a 5 by 5 by 3 box starting two blocks above the paw; four or more
        // make the hound smash.
        if (h.staggered() || h.emerging()) return;
        Vec3 paw = h.paw();
        BlockPos c = BlockPos.containing(paw.x, h.getY() + 2, paw.z);
        int hits = 0;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 0; dy <= 2; dy++) {
            BlockPos q = c.offset(dx, dy, dz);
            BlockState st = level.getBlockState(q);
            if (st.isAir()) continue;
            if (st.is(Blocks.PACKED_ICE) || st.is(Blocks.BLUE_ICE) || st.is(Blocks.ICE) || st.is(JotunRegistry.JOTUN_ICE.get())) hits++;
        }
        if (hits >= 4) h.smash();
    }

    /**
     * The hound's smash: ice in a column around {@code at} is broken and
     * remembered for restoring, sparing the bridge and the walkable ground
     * surface at and below y 79.
     */
    private static void smashAt(Trip t, ServerLevel level, Vec3 at, ServerPlayer p) {
        // The column covers dx² + dz² ≤ 6, so the four (±2, ±2) corners are left out, from one
        // below to seven above. It skips bridge cells and the plan's walkable ground top (a plan
        // block at or below y 79 with an empty plan cell above), and only ice kinds break.
        // putIfAbsent keeps the first recorded state for restoreSmashed; every third broken block
        // is thrown.
        BlockPos c = BlockPos.containing(at.x, at.y + 1, at.z);
        int n = 0;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 7; dy++) {
            if (dx * dx + dz * dz > 6) continue;
            BlockPos q = c.offset(dx, dy, dz);
            int lx = Jotunheim.localX(q.getX()), lz = Jotunheim.localZ(q.getZ());
            if (JotunPlan.bridge(lx, q.getY(), lz)
                    || q.getY() <= 79 && JotunPlan.at(lx, q.getY(), lz) != 0
                            && JotunPlan.at(lx, q.getY() + 1, lz) == 0) continue;
            BlockState st = level.getBlockState(q);
            if (st.isAir() || !(st.is(Blocks.PACKED_ICE) || st.is(Blocks.BLUE_ICE)
                    || st.is(Blocks.ICE) || st.is(JotunRegistry.JOTUN_ICE.get()))) continue;
            t.smashed.putIfAbsent(q, st);
            MockJotunheim.set(level, q, Blocks.AIR.defaultBlockState(), 3);
            if (n++ % 3 == 0) {
                Vec3 v = new Vec3(
                        (level.random.nextDouble() - 0.5) * 0.9 - 0.3,
                        0.2 + level.random.nextDouble() * 0.5,
                        (level.random.nextDouble() - 0.5) * 0.9);
                JotunProps.loose(level, st, q, v, 0.05, 40);
            }
        }
        if (n > 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    at.x, at.y + 2, at.z, 60 + n * 3, 1.5, 2.5, 1.5, 0.3);
            level.playSound(null, at.x, at.y, at.z, JotunRegistry.SHATTER.get(), SoundSource.HOSTILE, 3f, 0.5f);
            level.playSound(null, at.x, at.y, at.z, JotunRegistry.ICE_CRACK.get(), SoundSource.HOSTILE, 2.5f, 0.9f);
            // Shakes the screen only within 30 blocks.
            if (p.distanceToSqr(at) < 30 * 30.0) ScreenFx.shake(p, 10, 0.5f);
        }
    }

    /** Put back what the hound smashed. */
    static void restoreSmashed(Trip t, ServerLevel level) {
        // Only loaded positions still empty are restored; the map is cleared afterwards either
        // way.
        for (var e : t.smashed.entrySet()) {
            if (level.isLoaded(e.getKey()) && level.getBlockState(e.getKey()).isAir())
                MockJotunheim.set(level, e.getKey(), e.getValue(), 2);
        }
        t.smashed.clear();
    }

    /** The hound's landing breaks the lake ice. */
    static void houndImpact(FrostHoundEntity hound, ServerLevel level, Vec3 at) {
        Trip t = null;
        // Same lookup as beastImpact, with chance 0.4.
        for (var x : TRIPS.values()) if (x.id == hound.trip) t = x;
        if (t == null || !Jotunheim.here(hound)) return;
        breakIce(t, level, at, 4.0, 0.4);
    }

    /** Put the player back at the last chase checkpoint, with the hound behind. */
    private static void respawnChase(Trip t, ServerPlayer p, String why) {
        ServerLevel level = p.serverLevel();
        // The last passed chase checkpoint, or the tunnel before any: with chaseCp 3 that is
        // CHASE_CPS[2], CP_ICE at x -56. The player faces 90, down the road toward the landing.
        int cp = t.chaseCp <= 0 ? CP_TUNNEL : CHASE_CPS[Math.min(t.chaseCp, CHASE_CPS.length) - 1];
        Vec3 at = ground(level, t.local(cp + 0.5, 80.0,
                JotunPlan.storyRouteZ(cp) + 0.5));
        ensure(level, at, 2);
        Fade.fade(java.util.List.of(p), 0, 10, 20, 0, null);
        put(p, level, at, 90f);
        UUID b = JotunKit.refresh(p);
        if (b != null) t.bond = b;
        if (why != null) say(t, why, ChatFormatting.GRAY);
        if (t.trickster != null && !t.trickster.isRemoved())
            t.trickster.blinkTo(besidePlayer(p, 2.0), 90f);
        // The hound is moved 30 blocks behind and staggered for 30 ticks, and the lake is forced
        // whole.
        if (t.hound != null && !t.hound.isRemoved()) {
            Vec3 h = houndBehind(t, level, p, 30.0);
            frostPuff(level, t.hound.position(), t.hound.getBbHeight());
            t.hound.teleportTo(h.x, h.y, h.z);
            t.hound.setYRot(-90f);
            t.hound.setYBodyRot(-90f);
            t.hound.stagger(30);
        }
        restoreLake(t, level, true);
    }

    /** The player reached the landing: the hound stands down and the scene heads home. */
    private static void chaseEnd(Trip t, ServerPlayer p, ServerLevel level) {
        // LEAVING is a held stage; the clock restarts and the chase bar goes.
        t.stage = Stage.LEAVING;
        t.clock = 0;
        if (t.houndBar != null) {
            t.houndBar.removeAllPlayers();
            t.houndBar = null;
        }
        ChapterProgress.mark2(p, 128L);

        Vec3 c = t.local(-299.5, 80.0, 0.5);
        Vec3 stand = ground(level, c);
        put(p, level, stand, 90f);
        t.holdAt = stand;
        t.holdYaw = 90f;
        if (t.trickster != null && !t.trickster.isRemoved())
            t.trickster.blinkTo(ground(level, stand.add(0, 0, 2)), 90f);

        // The hound stops hunting and howls; the camera looks at it, or 20 blocks east when there
        // is none.
        if (t.hound != null && !t.hound.isRemoved()) {
            t.hound.hunt(null);
            t.hound.howl();
        }

        landing(level, c, 90f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 3f, 0.6f);
        ScreenFx.flash(p, 0xFFFFFF, 8);
        JotunheimTrip.music(t, p, 13);

        Vec3 look = t.hound != null ? t.hound.position().add(0, 3, 0) : c.add(20, 3, 0);
        Vec3 cam = stand.add(-6, 2.5, 4);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                new SceneCam.Key(cam, yaw(cam, look), pitch(cam, look), 0),
                new SceneCam.Key(cam.add(0.5, 0.5, -0.5), yaw(cam, look), pitch(cam, look), 400)
        ), -1, true, false));

        // Clears any pending cues, then queues one line, a 10-tick pause and the departure.
        t.cues.clear();
        t.cueWait = 0;
        line(t, t.trickster, "chase_end1k", 0);
        cue(t, 10, () -> {
        });
        cue(t, 0, () -> {
            SceneCam.stop(p);
            home(t, p, level);
        });
    }

    /** Casket interaction: held during a trip in Jotunheim, cold otherwise. */
    static void touchCasket(ServerPlayer p, BlockPos pos) {
        Trip t = TRIPS.get(p.getUUID());
        // Only a trip member inside the realm gets the held message.
        if (t != null && Jotunheim.here(p)) {
            p.displayClientMessage(Component.translatable("message.melmelix.jotunheim.casket_held")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        p.displayClientMessage(Component.translatable("message.melmelix.jotunheim.casket_cold")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * 1.7 seconds of real time.
     */
    private static final long SLOW_NANOS = 1_700_000_000L;

    /**
     * Slow the server to {@link #SLOW_RATE} for a moment when only one player
     * is online and the tick rate is normal; otherwise just flash the screen.
     */
    private static void slowMo(MinecraftServer server, ServerPlayer p) {
        ServerTickRateManager rate = server.tickRateManager();
        // Slows only with exactly one player online, no slow motion already running, a normal
        // 20-tick rate, normal running and no sprint; otherwise the screen flashes for 40 ticks.
        boolean baseline = Math.abs(rate.tickrate() - 20f) < 0.01f;
        if (server.getPlayerCount() > 1 || slowed || !baseline
                || !rate.runsNormally() || rate.isSprinting()) {
            ScreenFx.flash(p, 0xFFFFFF, 40);
            return;
        }
        slowed = true;
        slowUntil = System.nanoTime() + SLOW_NANOS;
        rate.setTickRate(SLOW_RATE);
    }

    private static void unslow(MinecraftServer server) {
        // Resets only when the rate is still SLOW_RATE, so a rate changed since is left alone.
        if (!slowed) return;
        slowed = false;
        ServerTickRateManager rate = server.tickRateManager();
        // Only undo our own rate.
        if (Math.abs(rate.tickrate() - SLOW_RATE) < 0.01f) {
            rate.setTickRate(20f);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Restores the tick rate when the server stops during slow motion.
        unslow(event.getServer());
    }

    // ── the return: Asgard ─────────────────────────────────────────────────

    /** The scene's Odin, tagged as an actor and invulnerable. */
    private static AsgardianEntity odin(ServerLevel level, Vec3 at, float yaw) {
        // onJoin keeps this tagged actor from being loaded back.
        AsgardianEntity o = AsgardianEntity.create(level, AsgardianEntity.Kind.ODIN, at, yaw, 0);
        o.markSummoned(false);
        o.addTag(ACTOR_TAG);
        o.setInvulnerable(true);
        level.addFreshEntity(o);
        return o;
    }

    /** Where the player stands in the Asgard scene. */
    private static Vec3 asgardSpot() {
        // Real Asgard coordinates; MockAsgard.Copy.at maps them into a copy, and stranded() uses
        // them unmapped.
        return new Vec3(0.5, 105.0, Terrain.HZ - 9.5);
    }

    /** Where Odin stands in the Asgard scene. */
    private static Vec3 asgardOdin() {
        return new Vec3(0.5, 108.0, Terrain.HZ - 1.5);
    }

    /**
     * Leave Jotunheim: hand over to the Bifrost gate's banishment scene, or
     * fall back to the mock Asgard scene when that is refused or fails.
     */
    private static void home(Trip t, ServerPlayer p, ServerLevel from) {
        boolean handed;
        // A refusal or an exception from the hand-over falls back to the mock Asgard scene.
        try {
            handed = PointbreakStory.banishment(p,
                    () -> banishStrip(t, p),
                    () -> banishDone(t, p));
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the hand-over to the Bifrost gate's scene failed", e);
            handed = false;
        }
        if (!handed) {
            toAsgard(t, p, from);
            return;
        }

        // Departure beams strike the player, the Trickster and Odin where they stand.
        strike(from, p.position(), p.getYRot());
        if (t.trickster != null && !t.trickster.isRemoved()) strike(from, t.trickster.position(), 0);
        if (t.odin != null && !t.odin.isRemoved()) strike(from, t.odin.position(), 0);

        // BANISH is set only from LEAVING. The hold, cues and music are released and the cast is
        // discarded, while the gate's scene calls banishStrip and banishDone later.
        if (t.stage == Stage.LEAVING) t.stage = Stage.BANISH;
        t.holdAt = null;
        t.cues.clear();
        t.cueWait = 0;
        JotunheimTrip.music(t, p, 0);

        discardCast(t);
    }

    /** Take the trip's kit back, once. */
    private static void banishStrip(Trip t, ServerPlayer p) {
        // Runs once; the flag is set even for a disconnected player, so a later call does nothing.
        if (t.stripped) return;
        t.stripped = true;
        if (p.hasDisconnected()) return;
        JotunKit.strip(p, t.bond);
        t.bond = null;
        JotunKit.unwear(p);
    }

    /** The banishment scene finished: give the player's things back and end the trip. */
    private static void banishDone(Trip t, ServerPlayer p) {
        // Strips first (a no-op after the first time), then returns the player's things. The trip
        // is ended only if it is still the stored one.
        banishStrip(t, p);

        if (!p.hasDisconnected()) {
            JotunStash.giveBack(p);
        }

        if (TRIPS.get(t.player) != t) return;

        ChapterProgress.mark2(p, 256L);
        p.getPersistentData().remove(SCENE_TAG);
        end(t);
        try {
            PointbreakStory.returnFromJotunheim(p);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the hand-back from Jotunheim failed", e);
        }
    }

    /**
     * The fallback return through a mock Asgard copy: Odin's scene, the
     * stripping of the kit and the hammer's enchantment. Without a free copy
     * the trip simply finishes.
     */
    private static void toAsgard(Trip t, ServerPlayer p, ServerLevel from) {
        strike(from, p.position(), p.getYRot());
        if (t.trickster != null && !t.trickster.isRemoved()) strike(from, t.trickster.position(), 0);
        if (t.odin != null && !t.odin.isRemoved()) strike(from, t.odin.position(), 0);

        // Without a free copy the trip finishes at once.
        MockAsgard.Copy set = MockAsgard.claim(p, MockAsgard.Area.KEEP);
        if (set == null) {
            LOG.warn("Infinity Bound: no copy of the mock Asgard free; the raid ends at the cave");
            finish(t, p);
            return;
        }
        t.mock = set;
        ServerLevel asgard = set.level;
        t.stage = Stage.ASGARD;

        // Inside the fade the realm cast is discarded, the copy is dressed with tagged actors
        // added to the cast (so end() discards them), and the scene flag is set before the player
        // is moved there.
        Fade.fade(java.util.List.of(p), 14, 30, 40, 0xFFFFFF, () -> {
            if (p.hasDisconnected() || TRIPS.get(p.getUUID()) != t) return;

            discardCast(t);
            Vec3 at = set.at(asgardSpot());
            ensure(asgard, at, 2);

            MockAsgard.dress(set, MockAsgard.Area.KEEP, e -> {
                e.addTag(ACTOR_TAG);
                t.cast.add(e);
            });

            p.getPersistentData().putBoolean(SCENE_TAG, true);
            put(p, asgard, at, 0f);
            Fade.holdThrough(java.util.List.of(p), 40);
            t.holdAt = at;
            t.holdYaw = 0f;

            landing(asgard, at, 0f);

            TricksterEntity k = TricksterEntity.create(asgard, at.add(-2.5, 0, -0.5), 0f,
                    t.player, t.id);
            k.scripted = true;
            k.addTag(ACTOR_TAG);
            asgard.addFreshEntity(k);
            t.trickster = k;
            t.cast.add(k);

            AsgardianEntity o = odin(asgard, set.at(asgardOdin()), 180f);
            t.odin = o;
            t.cast.add(o);

            // The scene's lines, with the strip after gate7s and the casting-out last.
            t.clock = 0;
            cue(t, 40, () -> {});
            line(t, o, "gate1", 0);
            cue(t, 30, () -> {});
            line(t, o, "gate3s", 0);
            line(t, k, "gate4", 0);
            line(t, o, "gate5", 0);

            cue(t, 40, () -> {});
            line(t, o, "gate7s", 0);

            cue(t, 30, () -> strip(t, p, asgard));
            line(t, o, "gate8", 0);
            line(t, o, "gate9", 10);
            cue(t, 0, () -> castOutBegin(t, p, asgard));
        });
    }

    /** Odin strips the player: the kit goes, their own things come back, and the hammer appears by Odin. */
    private static void strip(Trip t, ServerPlayer p, ServerLevel level) {
        Vec3 at = p.position();
        // The stage becomes CAST_OUT here, but castOut waits until castOutBegin sets castT.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.NEUTRAL, 2f, 0.7f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1, at.z, 60, 0.4, 0.9, 0.4, 0.4);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
        ScreenFx.flash(p, 0xD8F0FF, 14);
        ScreenFx.shake(p, 16, 0.5f);

        JotunKit.strip(p, t.bond);
        t.bond = null;
        JotunStash.giveBack(p);

        t.stage = Stage.CAST_OUT;
        if (t.odin != null) {
            // The hammer display sits 1.9 above and 1.8 toward -z from Odin; the casting-out scene
            // uses the same offset.
            t.hammer = hammerDisplay(level, t.odin.position().add(0, 1.9, -1.8));
            t.cast.add(t.hammer);
        }
    }

    /** A fully lit item display of an un-enchanted Mjölnir. */
    private static Display.ItemDisplay hammerDisplay(ServerLevel level, Vec3 at) {
        // Loaded from a tag: the item saved with the level's registries, fixed display, 3 ticks of
        // teleport interpolation and full sky and block light.
        Display.ItemDisplay d = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        CompoundTag tag = new CompoundTag();
        ItemStack h = new ItemStack(ModItems.MJOLNIR.get());
        h.set(ModComponents.MJOLNIR_ENCHANTED.get(), false);      // un-enchanted
        tag.put("item", h.save(level.registryAccess()));
        tag.putString("item_display", "fixed");
        tag.putInt("teleport_duration", 3);
        CompoundTag bright = new CompoundTag(); bright.putInt("sky", 15); bright.putInt("block", 15);
        tag.put("brightness", bright);
        d.load(tag);
        d.moveTo(at.x, at.y, at.z, 0f, 0f);
        d.addTag(ACTOR_TAG);
        level.addFreshEntity(d);
        return d;
    }

    /**
     * The casting-out scene: the player turns invisible, the camera moves to
     * the hammer, and Odin's lines lead to the enchantment and the sending.
     */
    private static void castOutBegin(Trip t, ServerPlayer p, ServerLevel level) {
        strike(level, p.position(), 0);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 2f, 0.5f);
        ScreenFx.flash(p, 0xFFFFFF, 20);
        // Length of the scene: the lead-in plus the reading time of Odin's lines.
        int words = 24;
        for (String id : new String[]{"hammer1", "hammer2", "hammer_enchant"}) {
            words += CastTalk.readTicks(lineKey(id));
        }
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, words + 300, 0, false, false));
        t.castT = 0;

        Vec3 o = t.odin != null ? t.odin.position() : mockAt(t, asgardOdin());
        Vec3 h0 = o.add(0, 1.9, -1.8);                  // the hammer
        Vec3 cam0 = o.add(5.5, 3.0, -6.5);
        Vec3 cam1 = o.add(3.0, 2.6, -5.0);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                new SceneCam.Key(cam0, yaw(cam0, h0), pitch(cam0, h0), 0),
                new SceneCam.Key(cam1, yaw(cam1, h0), pitch(cam1, h0), 140),
                new SceneCam.Key(cam1, yaw(cam1, h0), pitch(cam1, h0), Math.max(20, words - 140 + 10))
        ), -1, true, false));

        cue(t, 24, () -> {
        });
        line(t, t.odin, "hammer1", 0);
        line(t, t.odin, "hammer2", 0);
        cue(t, 0, () -> enchantHammer(t, level));
        line(t, t.odin, "hammer_enchant", 0);
        // Marks the sending for the tick after the last line.
        cue(t, 0, () -> t.sendAt = Math.max(0, t.castT) + 1);

    }

    /** Mark when the enchantment starts and play its sounds. */
    private static void enchantHammer(Trip t, ServerLevel level) {
        // Set even without a hammer, so castOut's timing still runs.
        t.enchantAt = Math.max(0, t.castT) + 1;
        if (t.hammer == null || t.hammer.isRemoved()) return;
        Vec3 at = t.hammer.position();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT,
                SoundSource.NEUTRAL, 1.5f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.NEUTRAL, 1.2f, 0.7f);
    }

    /**
     * Per-tick effects of the casting-out scene; once the hammer has been
     * sent and the cues are done, fade out and finish.
     */
    private static void castOut(Trip t, ServerPlayer p) {
        if (t.castT < 0) return;
        // s counts ticks since the sending and is negative before it, or -1 while no sending is
        // set.
        int k = ++t.castT;

        ServerLevel level = p.serverLevel();
        int s = t.sendAt < 0 ? -1 : k - t.sendAt;
        if (t.hammer != null && !t.hammer.isRemoved()) {
            Vec3 at = t.hammer.position();
            // Enchanting glyphs drawn in toward the hammer before it is sent.
            if (k > 20 && s < 0 && k % 2 == 0) {
                // With a count of 0, vanilla treats the three offsets as a direction and the last
                // argument as speed, so glyphs move from a ring 1.2 to 2.6 blocks away.
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = 1.2 + level.random.nextDouble() * 1.4;
                level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 0,
                        Math.cos(ang) * r, 0.3 + level.random.nextDouble(), Math.sin(ang) * r, 1);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 1,
                        0.25, 0.3, 0.25, 0.08);
            }

            // While enchanting: a spinning ring and rising chimes.
            if (t.enchantAt >= 0 && s < 0) {
                // Six points 60 degrees apart turn 0.09 radians a tick. A chime every 30 ticks
                // rises in pitch by e / 150, capped at +0.8: 0.8 at e 30, 1.4 from e 120.
                int e = k - t.enchantAt;
                if (k % 2 == 0) {
                    for (int i = 0; i < 6; i++) {
                        double a = e * 0.09 + i * Math.PI / 3.0;
                        double rr = 0.42 + 0.05 * Math.sin(e * 0.2 + i);
                        level.sendParticles(ParticleTypes.END_ROD,
                                at.x + Math.cos(a) * rr, at.y + 0.05 * Math.sin(e * 0.15 + i * 1.7),
                                at.z + Math.sin(a) * rr, 1, 0, 0, 0, 0);
                    }
                    level.sendParticles(ParticleTypes.GLOW, at.x, at.y, at.z, 1, 0.18, 0.18, 0.18, 0);
                }
                if (e > 0 && e % 30 == 0) {
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.NEUTRAL, 1f, 0.6f + Math.min(0.8f, e / 150f));
                }
            }

            if (s == 0) {
                // The sending: the camera pulls up and the hammer becomes enchanted.
                Vec3 o = t.odin != null ? t.odin.position() : mockAt(t, asgardOdin());
                Vec3 h0 = o.add(0, 1.9, -1.8);
                Vec3 up = h0.add(0, 6, 0);
                Vec3 cam1 = o.add(3.0, 2.6, -5.0);
                Vec3 cam2 = o.add(0, 9, -9.5);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        new SceneCam.Key(cam1, yaw(cam1, h0), pitch(cam1, h0), 0),
                        new SceneCam.Key(cam1, yaw(cam1, h0), pitch(cam1, h0), 20),
                        new SceneCam.Key(cam2, yaw(cam2, up), pitch(cam2, up), 60),
                        new SceneCam.Key(cam2, yaw(cam2, up), pitch(cam2, up), 60)
                ), -1, true, false));

                level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.NEUTRAL, 1f, 1.4f);
                level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                // The stack is copied, marked enchanted and set back into the display's slot.
                ItemStack h = t.hammer.getSlot(0).get().copy();
                if (!h.isEmpty()) {
                    h.set(ModComponents.MJOLNIR_ENCHANTED.get(), true);
                    t.hammer.getSlot(0).set(h);
                }
            }
            // Rising 0.02 a tick from s 21 to 69; the beam strikes below at s 42 and the hammer is
            // removed at s 56.
            if (s > 20 && s < 70) {
                Vec3 b = (t.odin != null ? t.odin.position() : mockAt(t, asgardOdin())).add(0, 1.9, -1.8);
                t.hammer.moveTo(b.x, b.y + 0.18 + (s - 20) * 0.02, b.z + 0.05, 0, 0);
            }
            if (s == 42) strike(level, at.add(0, -2.0, 0), 0);
            if (s == 56) {
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 40, 0.3, 0.6, 0.3, 0.3);
                t.hammer.discard();
            }
        }

        // Fades once after s 70 with the queue empty, then finishes.
        if (s >= 70 && t.cues.isEmpty() && t.cueWait <= 0 && !t.fading) {
            t.fading = true;
            Fade.fade(java.util.List.of(p), 20, 30, 40, 0xFFFFFF, () -> finish(t, p));
        }
    }

    /**
     * End the trip after the Asgard scene and hand back to the story; the
     * player is sent to their return place later if still stranded.
     */
    private static void finish(Trip t, ServerPlayer p) {
        // Only the stored trip is finished. The return place is read before the stash is handed
        // back.
        if (TRIPS.get(t.player) != t) return;
        ChapterProgress.mark2(p, 256L);
        p.getPersistentData().remove(SCENE_TAG);
        p.removeEffect(MobEffects.INVISIBILITY);
        SceneCam.stop(p);
        Stash.Return back = JotunStash.returnOf(p);
        JotunKit.strip(p, t.bond);
        JotunStash.giveBack(p);
        end(t);
        try {
            PointbreakStory.returnFromJotunheim(p);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the hand-back from Jotunheim failed", e);
        }
        // The return place is kept in STRANDED, keyed by player id with the due tick (200 ticks
        // later) and the place; checkStranded sends the player there only if they are still
        // somewhere only a trip should have them.
        STRANDED.put(p.getUUID(), new Object[]{p.server.getTickCount() + 200, back});
    }

    /** Player id to {due tick, return place}. */
    private static final Map<UUID, Object[]> STRANDED = new ConcurrentHashMap<>();

    /** {@code real} mapped into this trip's mock Asgard copy, or unchanged when there is none. */
    private static Vec3 mockAt(Trip t, Vec3 real) {
        // Without a copy the real position is used.
        return t.mock != null ? t.mock.at(real) : real;
    }

    /** Whether the player is somewhere only a trip should have them. */
    static boolean stranded(ServerPlayer p) {
        // In the realm, in a mock Asgard, or within 12 blocks of the scene spot in the real Asgard
        // dimension.
        return Jotunheim.here(p) || MockAsgard.here(p)
                || p.level().dimension().equals(BifrostAbility.ASGARD)
                        && p.position().distanceToSqr(asgardSpot()) < 12.0 * 12.0;
    }

    /** Send stranded players home once their time is due. */
    private static void checkStranded(MinecraftServer server) {
        if (STRANDED.isEmpty()) return;
        int now = server.getTickCount();
        for (var e : Map.copyOf(STRANDED).entrySet()) {
            // Entries are removed when due even for offline players, who then stay where they are.
            // Members and players no longer stranded are skipped.
            if (now < (Integer) e.getValue()[0]) continue;
            STRANDED.remove(e.getKey());
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null || member(p) || !stranded(p)) continue;
            sendTo(p, (Stash.Return) e.getValue()[1]);
        }
    }

    private static void abandon(Trip t, ServerPlayer p) {
        // The player is present, so they are given their things back and sent home when stranded.
        abandon(t, p, false);
    }

    /**
     * Abandon a trip, giving back what was taken.
     *
     * @param gone the player is logging out or offline; leave them where they are
     */
    private static void abandon(Trip t, ServerPlayer p, boolean gone) {
        // In banishment the trip is ended and the bond unbonded by player id; nothing else about
        // the player is touched.
        if (t.stage == Stage.BANISH) {
            end(t);
            if (t.bond != null) {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) JotunKit.unbond(server, t.player, t.bond);
                t.bond = null;
            }
            return;
        }
        // The king's walls are melted before the cast is discarded.
        if (t.king != null && t.king.king != null && t.king.level() instanceof ServerLevel kl) {
            JotunKing.meltWalls(kl, t.king.king, true);
        }
        end(t);
        // The id is kept because t.bond is cleared below, and strip still needs it.
        UUID bond = t.bond;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Clears chapter progress 240L for the player's id.
            ChapterProgress.clear2(server, t.player, 240L);
            if (t.bond != null) {
                JotunKit.unbond(server, t.player, t.bond);
                t.bond = null;
            }
        }
        // An offline or logging-out player is left where they are.
        if (p == null || gone) return;
        p.getPersistentData().remove(SCENE_TAG);
        SceneCam.stop(p);
        p.removeEffect(MobEffects.INVISIBILITY);

        JotunKit.strip(p, bond);
        Stash.Return back = JotunStash.returnOf(p);
        JotunStash.giveBack(p);

        // Sent home only when in the realm, a mock Asgard or Asgard.
        if (Jotunheim.here(p) || MockAsgard.here(p) || SpaceSites.inAsgard(p))
            sendTo(p, back);
    }

    private static void end(Trip t) {
        // remove(key, value) drops the entry only if it is still this trip. Everything owned by
        // the trip is then released: the mock copy, the cast, all bars, smashed blocks, the cues,
        // the music and the realm copy.
        TRIPS.remove(t.player, t);
        MockAsgard.release(t.mock);
        t.mock = null;
        t.stage = Stage.DONE;
        discardCast(t);
        for (var b : new ServerBossEvent[]{t.bar, t.beastBar, t.gateBar, t.kingBar, t.houndBar}) {
            if (b != null) b.removeAllPlayers();
        }
        t.houndBar = null;
        t.kingBar = null;
        t.gateBar = null;
        t.beastBar = null;
        t.bar = null;
        if (!t.smashed.isEmpty()) {
            var server = ServerLifecycleHooks.getCurrentServer();
            var level = server == null ? null : server.getLevel(Kolkata.KEY);
            if (level != null) restoreSmashed(t, level);
        }
        t.cues.clear();
        ServerPlayer p = online(t);
        if (p != null) JotunNetwork.music(p, 0);
        var srv = ServerLifecycleHooks.getCurrentServer();
        MockJotunheim.release(t.inst, srv == null ? null : srv.getLevel(Kolkata.KEY));
    }

    private static void discardCast(Trip t) {
        // Removes every remaining actor and clears all entity references, so later checks see them
        // as gone.
        for (Entity e : t.cast) {
            if (e != null && !e.isRemoved()) e.discard();
        }
        t.cast.clear();
        t.horde.clear();
        t.trickster = null;
        t.odin = null;
        t.hammer = null;
        t.beast = null;
        t.king = null;
        t.hound = null;
    }

    // ── events ─────────────────────────────────────────────────────────────

    /** Trip members and their crew do not die in Jotunheim; they are restored instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Crew (not members) dying in the realm are healed in place and handed to
        // MockJotunheim.fell. HIGHEST priority cancels the death before other handlers see it.
        if (event.getEntity() instanceof ServerPlayer c && !member(c) && MockJotunheim.crew(c) && Jotunheim.here(c)) {
            event.setCanceled(true);
            c.setHealth(c.getMaxHealth());
            c.removeAllEffects();
            c.clearFire();
            c.setTicksFrozen(0);
            c.getFoodData().setFoodLevel(20);
            MockJotunheim.fell(c);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer p) || !member(p)) return;

        // A member's death is cancelled anywhere. Only in RAID or CHASE inside the realm are they
        // also moved back to a checkpoint; in other stages they are healed where they stand.
        event.setCanceled(true);
        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        p.clearFire();
        p.setTicksFrozen(0);
        p.getFoodData().setFoodLevel(20);

        Trip t = TRIPS.get(p.getUUID());
        if (t != null && t.stage == Stage.RAID && Jotunheim.here(p)) {
            respawnAt(t, p, "fell");
        } else if (t != null && t.stage == Stage.CHASE && Jotunheim.here(p)) {
            respawnChase(t, p, "hound_caught");
        }
    }

    private static void respawnAt(Trip t, ServerPlayer p, String why) {
        // A collapse in progress is undone so the bridge can be tried again.
        if (!t.crossed && !Double.isNaN(t.bridgeFront)) {
            restoreBridge(t, p.serverLevel());
            if (t.trickster != null && !t.trickster.isRemoved()) t.trickster.scripted = false;
        }
        // During the king fight the respawn is at the tunnel, x 300.
        if (t.kingStage == 3 && t.king != null && !t.king.isRemoved()) t.checkpoint = CP_TUNNEL;
        Vec3 at = checkpoint(t);
        Fade.fade(java.util.List.of(p), 0, 10, 20, 0, null);
        // Faces -90, east, up the road.
        put(p, p.serverLevel(), at, -90f);

        // A refreshed bond hammer replaces the stored id.
        UUID b = JotunKit.refresh(p);
        if (b != null) t.bond = b;
        if (why != null) say(t, why, ChatFormatting.GRAY);
        if (t.trickster != null && !t.trickster.isRemoved())
            t.trickster.blinkTo(besidePlayer(p, 2.0), p.getYRot());
    }

    /** Players in Jotunheim without a trip or crew place are sent home. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Checked every 40 ticks for players in the realm who are not being moved and are neither
        // members nor crew.
        if (p.tickCount % 40 != 0 || moving(p) || !Jotunheim.here(p)) return;
        if (member(p) || MockJotunheim.crew(p)) return;

        // Creative operators may stay.
        if (p.isCreative() && p.hasPermissions(2)) return;

        if (MockJotunheim.strayCrew(p)) return;
        // Players with a stash get it back and go home through it; others are sent to the
        // overworld spawn.
        if (JotunStash.holds(p)) JotunStash.giveBackHome(p);
        else sendTo(p, null);
    }

    /** Lightning and storm bolts landing at a sealed gate damage it. */
    @SubscribeEvent
    public static void onStormJoin(EntityJoinLevelEvent event) {
        // Only lightning and storm bolts inside the gate box count.
        if (event.getLevel().isClientSide() || TRIPS.isEmpty()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();
        boolean bolt = e instanceof LightningBolt;
        if (!(bolt || e instanceof StormBoltEntity)) return;
        if (!Jotunheim.here(e)) return;
        double lx = Jotunheim.localX(e.getX()), lz = Jotunheim.localZ(e.getZ());
        if (!atGate(lx, e.getY(), lz)) return;
        // Only the trip whose slot this bolt landed in.
        int slotZ = Math.floorDiv((int) Math.floor(e.getZ()) + 2048, 4096);
        for (Trip t : TRIPS.values()) {
            if (t.stage != Stage.RAID || t.gateOpen) continue;
            if (Jotunheim.originZ(t.slot) / 4096 != slotZ) continue;
            // Lightning deals 34, a storm bolt 14, and only to sealed gates of raids in progress.
            hitGate(t, level, bolt ? 34f : 14f, e.position().add(0, 1, 0));
        }
    }

    /** Hitting the gate by hand chips it; the story hammer chips it more. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onGateBlow(PlayerInteractEvent.LeftClickBlock event) {
        // LOWEST priority with receiveCanceled, so the blow counts even when another handler
        // cancelled the click.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel level)) return;
        Trip t = TRIPS.get(p.getUUID());
        if (t == null || t.stage != Stage.RAID || t.gateOpen || !Jotunheim.here(p)) return;
        BlockPos pos = event.getPos();
        if (!atGate(Jotunheim.localX(pos.getX()), pos.getY(), Jotunheim.localZ(pos.getZ()))) return;

        boolean hammer = JotunKit.isStory(p.getMainHandItem());
        hitGate(t, level, hammer ? 7f : 2f, Vec3.atCenterOf(pos));
    }

    /** Scene actors loaded back from disk are not let back in. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are checked; freshly spawned actors are let in.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (event.getEntity().getTags().contains(ACTOR_TAG)) event.setCanceled(true);
    }

    /**
     * A player logging in still flagged for the Asgard scene without a trip is
     * cleaned up and, if stranded, sent home shortly after.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only a player still flagged but without a trip is cleaned up; if stranded they are sent
        // home 20 ticks later.
        if (!p.getPersistentData().getBoolean(SCENE_TAG) || member(p)) return;
        p.getPersistentData().remove(SCENE_TAG);
        p.removeEffect(MobEffects.INVISIBILITY);
        if (stranded(p))
            STRANDED.put(p.getUUID(), new Object[]{p.server.getTickCount() + 20, JotunStash.returnOf(p)});
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Trip t = TRIPS.get(event.getEntity().getUUID());
        // gone is true: the trip is abandoned without moving the player.
        if (t != null && event.getEntity() instanceof ServerPlayer p) abandon(t, p, true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all trips without ending them.
        TRIPS.clear();
        MOVING.clear();
    }

    // ── admin surface ──────────────────────────────────────────────────────

    /** Jump a running trip to a named point, marking earlier parts done. */
    public static boolean adminGoto(ServerPlayer p, String where) {
        Trip t = TRIPS.get(p.getUUID());
        if (t == null) return false;
        ServerLevel level = p.server.getLevel(Kolkata.KEY);
        if (level == null) return false;

        // Pending cues, the hold and the camera are dropped before the jump.
        t.cues.clear();
        t.cueWait = 0;
        t.holdAt = null;
        SceneCam.stop(p);

        switch (where) {
            case "bridge" -> {
                markGroups(t, G_CREVASSE);
                t.checkpoint = CP_CHASM;
                respawnAt(t, p, null);
            }
            case "lake" -> {
                markGroups(t, G_CREVASSE, G_FAR);
                passBridge(t, level);
                t.checkpoint = CP_LAKE;
                respawnAt(t, p, null);
            }
            case "gate" -> {
                markGroups(t, G_CREVASSE, G_FAR, G_ICE);
                passBridge(t, level);
                passBeast(t);
                // Local x 190 is past x 188, so gate() starts on arrival.
                t.checkpoint = 190;
                respawnAt(t, p, null);
            }
            case "halls" -> {
                markGroups(t, G_CREVASSE, G_FAR, G_ICE, G_GATE);
                passBridge(t, level);
                passBeast(t);
                if (!t.gateOpen) openGate(t, level, p);
                t.checkpoint = CP_GATE;
                respawnAt(t, p, null);
            }
            case "cave", "king", "casket", "chase" -> {
                markGroups(t, G_CREVASSE, G_FAR, G_ICE, G_GATE, G_HALLS);
                passBridge(t, level);
                passBeast(t);
                if (!t.gateOpen) openGate(t, level, p);
                t.tunnelOpen = true;
                tunnelWall(t, level, false);
                ChapterProgress.mark2(p, 32L);
                enthrone(t, level);
                t.checkpoint = CP_TUNNEL;
                respawnAt(t, p, null);
                // "king" starts the fight at once; "cave" leaves the king seated.
                if (!where.equals("cave") && t.kingStage < 3 && t.king != null)
                    kingFight(t, p, level, t.king);
                // Skip the king fight and its scene straight into the chase.
                if ((where.equals("casket") || where.equals("chase")) && t.king != null && t.king.king != null
                        && t.stage == Stage.RAID) {
                    // Deals damage equal to the king's current health, then runs the defeat scene.
                    // Its cues are cleared and the hound and chase start at once.
                    t.king.hurt(t.king.damageSources().generic(), t.king.getHealth());
                    kingFail(t, p, level, t.king);
                    t.cues.clear();
                    t.cueWait = 0;
                    SceneCam.stop(p);
                    Vec3 deep = t.local(383.5, 81.0, 0.5);
                    unleashHound(t, p, level, deep);
                    beginChase(t, p, level);
                }
            }
            case "asgard" -> {
                if (!Jotunheim.here(p)) return false;
                // Marks chapter progress 224L before the Asgard scene.
                ChapterProgress.mark2(p, 224L);
                toAsgard(t, p, p.serverLevel());
            }
            default -> {
                t.checkpoint = CP_START;
                respawnAt(t, p, null);
            }
        }
        return true;
    }

    /** Mark the waves of the given groups done and remove their giants. */
    private static void markGroups(Trip t, int... groups) {
        // Marks every wave of the given groups, then discards every non-king giant in the cast,
        // whatever its group, and drops pending leaps.
        for (int i = 0; i < WAVES.size(); i++) for (int g : groups) {
            if (WAVES.get(i).group() != g) continue;
            t.triggered[i] = true;
            t.cleared[i] = true;
        }
        for (Entity e : t.cast) if (e instanceof FrostGiantEntity g && !g.isRemoved() && !g.isKing()) g.discard();
        t.leaps.clear();
    }

    private static void passBridge(Trip t, ServerLevel level) {
        // With crossed set and the front at -190, the next bridge() calls run the collapse at the
        // crossed speed until the deck is gone.
        t.crossed = true;
        if (Double.isNaN(t.bridgeFront)) t.bridgeFront = -190.0;
    }

    private static void passBeast(Trip t) {
        // Puts lake() past the opening and into its fight branch, which returns because the beast
        // is marked dead.
        t.beastT = BEAST_SHOT + 1;
        t.beastDead = true;
        if (t.beast != null && !t.beast.isRemoved()) t.beast.discard();
        if (t.beastBar != null) {
            t.beastBar.removeAllPlayers();
            t.beastBar = null;
        }
    }

    /** End a trip immediately (admin). */
    public static boolean endNow(ServerPlayer p) {
        Trip t = TRIPS.get(p.getUUID());
        // Returns false when the player has no trip; otherwise the trip is abandoned with the
        // player present.
        if (t == null) return false;
        abandon(t, p);
        return true;
    }

    public static String status(ServerPlayer p) {
        // Bridge state reads crossed, standing (front NaN) or falling; the beast reads slain,
        // fighting (beastT started) or asleep.
        Trip t = p == null ? null : TRIPS.get(p.getUUID());
        if (t == null) return "no raid (" + TRIPS.size() + " running)";
        int waves = 0;
        for (boolean c : t.cleared) waves += c ? 1 : 0;
        return "raid " + t.id + " slot " + t.slot
                + ", " + t.stage + ", " + t.ticks + " ticks"
                + ", waves cleared " + waves + "/" + WAVES.size()
                + ", bridge " + (t.crossed ? "crossed" : Double.isNaN(t.bridgeFront) ? "standing" : "falling")
                + ", beast " + (t.beastDead ? "slain" : t.beastT >= 0 ? "fighting" : "asleep")
                + ", gate " + (t.gateOpen ? "open" : "sealed (" + (int) t.gateHp + ")")
                + ", tunnel " + (t.tunnelOpen ? "open" : "sealed")
                + ", king " + t.kingStage
                + ", chase cp " + t.chaseCp
                + ", cast " + t.cast.size()
                + ", crew " + (t.inst == null ? 0 : t.inst.crew.size());
    }
}
