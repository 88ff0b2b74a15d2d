package com.melmelix.pointbreak.destroyer;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.pointbreak.CraterHammer;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.quest.StoryMode;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Destroyer fight — everything it needs that is not the body itself:
 * who takes part, who is worthy, the boss bar, the music and the restore of
 * the wreck afterwards.
 *
 * <p>The boss itself is {@link DestroyerEntity}; the wreck is
 * {@link DestroyerWreck}; the cutscenes are {@link DestroyerScenes}; the
 * agents it fights beside are {@link DestroyerAgents}. This class is the seam
 * between them and the players.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DestroyerFight {

    private DestroyerFight() {}

    /** Run key of the story fight. */
    public static final String FIGHT = "destroyer";

    public static final String TEST_FIGHT = "destroyer_test";

    /** Arena radius around the centre. */
    public static final double RADIUS = 56;
    public static final double TEST_RADIUS = 40;

    /** How far from the centre the boss lands on arrival. */
    public static final double ARRIVE_DIST = 42;
    public static final double TEST_ARRIVE_DIST = 20;

    /** Damage to endure before worthiness, as a multiple of (capped) max health. */
    public static final float ENDURE = 3f;
    /** Endured share at which a spared lethal blow in phase two makes a player due. */
    public static final float LETHAL_ENDURE = 1.5f;
    /** Fight age before enduring {@code ENDURE} makes a player due. */
    public static final int MIN_TICKS = 1500;
    public static final int LETHAL_MIN_TICKS = 900;

    /** Where Wrath shows itself, as a fraction of what a player must endure. */
    public static final float WRATH_AT = 0.4f;
    public static final int WRATH_MIN = 500;

    /** Wrath starts by this fight age at the latest. */
    public static final int WRATH_LATEST = 1400;

    /** Each rescue, up to {@code RESCUE_MAX}, counts as this share of what a
     *  player must endure. */
    public static final float RESCUE_SHARE = 0.2f;
    public static final int RESCUE_MAX = 4;

    /** Max health above {@code HEALTH_CAP} does not raise what must be endured.
     *  After {@code LONGEST} ticks anyone who has endured anything is due. */
    public static final float HEALTH_CAP = 40f;
    public static final int LONGEST = 6000;

    /** Offense scaling handed to {@link BossFights}. */
    public static final double OFFENSE = 1.0;
    public static final double OFFENSE_CAP = 4.0;

    /** Ticks without fighters before the run is called off. */
    private static final int GIVE_UP = 60;

    /** Length of the Thor effect sent to clients. */
    static final int THOR_TICKS = 24000;

    /** Delay before the wreck is restored after a win, and after a call-off. */
    private static final int RESTORE_WON = 300;
    private static final int RESTORE_OFF = 100;

    // ---- state ----------------------------------------------------------

    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();

    /** Levels whose wreck is restored once the given server tick is reached. */
    private static final Map<ServerLevel, Integer> RESTORE = new HashMap<>();

    /** Scale on the damage the boss deals. */
    static final float HARM_SCALE = 0.8f;

    static {
        Cutscenes.addShownSource(p -> {
            // Cutscenes treats the focus player of any run's current scene as shown.
            for (Run r : RUNS.values()) if (p.getUUID().equals(r.fx.focus)) return true;
            return false;
        });
    }

    /** UUIDs that died while a Run held them, so the respawn knows a death
     *  inside the fight from one out of it. */
    private static final Set<UUID> FELL_IN_FIGHT = ConcurrentHashMap.newKeySet();

    // ---- entry points -----------------------------------------------------

    /** Starts the story fight at the crater, or adds the player to the one under way. */
    public static void begin(ServerPlayer player, BlockPos craterCentre) {
        if (player == null || craterCentre == null) return;
        ServerLevel level = player.serverLevel();
        Run run = RUNS.get(FIGHT);
        if (run != null && run.phase != Phase.DONE) {
            run.story.add(player.getUUID());
            if (hadMoment(player)) {
                run.worthy.add(player.getUUID());
                run.thor(player);
                PointbreakStory.ensureHammer(player);
                // A worthy player joining a fight in progress humbles the boss and moves it to
                // phase three, but only once.
                if (run.fighting() && run.boss != null && !run.boss.humbled()) {
                    run.boss.humble();
                    run.toThree();
                }
            }
            return;
        }
        run = new Run(FIGHT, false, level, Vec3.atBottomCenterOf(craterCentre), RADIUS);
        run.crater = craterCentre;
        run.story.add(player.getUUID());
        if (hadMoment(player)) run.worthy.add(player.getUUID());
        RUNS.put(FIGHT, run);
        // Any pending delayed restore for this level is dropped first, so it cannot run during the
        // new fight.
        RESTORE.remove(level);
        DestroyerWreck.restore(level, false);
        run.wreck.findVehicles(craterCentre);
        run.startArrival(player, ARRIVE_DIST);
    }

    public static boolean active(ServerPlayer player) {
        for (Run r : RUNS.values()) if (r.phase != Phase.DONE && r.story.contains(player.getUUID())) return true;
        return false;
    }

    public static boolean underWay() {
        Run r = RUNS.get(FIGHT);
        return r != null && r.phase != Phase.DONE;
    }

    public static boolean hadMoment(ServerPlayer player) {
        return ChapterProgress.has2(player, 2048L);
    }

    /** Drops everything the fight holds for a player. */
    public static void forget(MinecraftServer server, UUID player) {
        Data d = data(server);
        // Saved data is marked dirty only when something was actually removed.
        if (d.owed.remove(player)) d.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) DestroyerOutfit.giveBack(online);
        Run r = RUNS.get(FIGHT);
        if (r != null) {
            r.story.remove(player);
            r.worthy.remove(player);
            r.taken.remove(player);
            r.rescues.remove(player);
        }
    }

    public static void callOff(MinecraftServer server) {
        Run r = RUNS.get(FIGHT);
        if (r != null) r.callOff(false);
    }

    public static boolean testStart(ServerLevel level, BlockPos origin, ServerPlayer player) {
        // Only one test run exists at a time. The old one is torn down before it is replaced.
        Run was = RUNS.remove(TEST_FIGHT);
        if (was != null) { was.discardBoss(); was.agents.end(); was.music(0); was.unThor(40); }
        Run run = new Run(TEST_FIGHT, true, level, DestroyerArena.centre(origin), TEST_RADIUS);
        run.crater = BlockPos.containing(run.centre);
        run.story.add(player.getUUID());
        RUNS.put(TEST_FIGHT, run);
        run.startArrival(player, TEST_ARRIVE_DIST);
        return true;
    }

    public static void testEnd(MinecraftServer server) {
        Run r = RUNS.remove(TEST_FIGHT);
        if (r != null) {
            r.discardBoss();
            r.agents.end();
            DestroyerWreck.restore(r.level, false);
        }
        BossFights.end(TEST_FIGHT);
    }

    // ---- the run --------------------------------------------------------

    enum Phase { ARRIVE, ONE, TWO, THREE, FALL, DONE }
    enum Scene { NONE, WRATH, WORTHY, FINISH }

    public static final class Run {
        final String id;
        final boolean test;
        final ServerLevel level;
        final Vec3 centre;
        final double radius;
        BlockPos crater;
        Phase phase = Phase.ARRIVE;
        Scene scene = Scene.NONE;
        int t, fightAt, emptyFor, sceneAt;
        Vec3 arrive;
        Vec3 arriveDir;
        float arriveYaw;
        DestroyerEntity boss;
        final DestroyerWreck wreck;
        final DestroyerAgents agents;

        /** Players whose story this run is. */
        final Set<UUID> story = new LinkedHashSet<>();
        final Set<UUID> worthy = ConcurrentHashMap.newKeySet();
        /** Damage endured per player. */
        final Map<UUID, Float> taken = new HashMap<>();
        final Map<UUID, Integer> rescues = new HashMap<>();
        /** Players due the worthy scene; started from {@link #tick}. */
        final Set<UUID> pending = new LinkedHashSet<>();
        final Set<UUID> watching = new LinkedHashSet<>();
        /** Who has heard the half-way message, so it is said once. */
        final Set<UUID> toldHalf = new LinkedHashSet<>();
        /** Players the boss may not hurt. */
        final Set<UUID> sheltered = ConcurrentHashMap.newKeySet();
        /** Players currently shown as Thor. */
        final Set<UUID> thors = new LinkedHashSet<>();

        final DestroyerScenes.State fx = new DestroyerScenes.State();
        int music;

        /** Players who have been sent the current cue. */
        final Set<UUID> heard = new LinkedHashSet<>();

        /** Fused blocks waiting to be sent to clients. */
        private final List<BlockPos> trail = new ArrayList<>();

        Run(String id, boolean test, ServerLevel level, Vec3 centre, double radius) {
            this.id = id;
            this.test = test;
            this.level = level;
            this.centre = centre;
            this.radius = radius;
            wreck = new DestroyerWreck(level);
            agents = new DestroyerAgents(this);
        }

        // ---- state predicates -------------------------------------------

        DestroyerEntity boss() { return boss; }

        boolean fighting() {
            return phase == Phase.ONE || phase == Phase.TWO || phase == Phase.THREE;
        }

        boolean holdBoss() { return scene != Scene.NONE; }

        /** The player the current scene is about, if online. */
        ServerPlayer sceneFocus() {
            return fx.focus == null ? null : level.getServer().getPlayerList().getPlayer(fx.focus);
        }

        // ---- the arena --------------------------------------------------

        boolean inside(Vec3 p, double margin) {
            double dx = p.x - centre.x;
            double dz = p.z - centre.z;
            // A negative margin widens the circle. A margin of -4 on radius 56 accepts points
            // within 60 blocks. Height is ignored.
            return dx * dx + dz * dz < (radius - margin) * (radius - margin);
        }

        boolean validTarget(ServerPlayer p) {
            return p.isAlive() && !p.isRemoved() && p.level() == level
                    && !BossFights.exempt(p) && !Cutscenes.held(p)
                    && inside(p.position(), -4);
        }

        /** Where the agents come in and fallen players rejoin. */
        Vec3 gate() {
            return test ? centre.add(0, 0, radius - 8)
                        : centre.add(0, 0, 30);
        }

        // ---- arrival ----------------------------------------------------

        /** Works out where the boss lands and who watches it arrive. */
        void startArrival(ServerPlayer starter, double dist) {
            Vec3 away = starter.position().subtract(centre).multiply(1, 0, 1);
            // The boss lands on the side away from the starter. If the starter stands within 3
            // blocks of the centre, a fixed direction is used, since normalizing a near-zero
            // vector is not meaningful.
            Vec3 dir = away.lengthSqr() > 9 ? away.normalize().scale(-1) : new Vec3(0, 0, 1);
            // A test always arrives from the same side.
            if (test) dir = new Vec3(0, 0, 1);
            this.arriveDir = dir;
            // Lifted 4 blocks before grounding, so the search starts above the arena floor.
            arrive = DestroyerEntity.ground(level, centre.add(dir.scale(dist)).add(0, 4, 0));
            arriveYaw = yaw(arrive, centre);

            for (ServerPlayer p : level.players()) if (validTargetLoose(p)) watching.add(p.getUUID());
            watching.add(starter.getUUID());

            DestroyerScenes.arrivalShot(this, starter);
        }

        private boolean validTargetLoose(ServerPlayer p) {
            return p.isAlive() && p.level() == level && !p.isSpectator()
                    && inside(p.position(), -8);
        }

        /** Places the body; the stage is set after it has joined the level. */
        void spawn(Vec3 at, int stage) {
            DestroyerEntity e = DestroyerRegistry.DESTROYER.get().create(level);
            if (e == null) return;
            e.moveTo(at.x, at.y, at.z, arriveYaw, 0);
            e.yBodyRot = e.yHeadRot = arriveYaw;
            e.run = this;
            boss = e;
            level.addFreshEntity(e);
            // The stage is set after addFreshEntity, as the class comment requires.
            e.setStage(stage);
        }

        /** The arrival is over: the first phase begins. */
        void beginFight() {
            // The boss may already exist from the arrival scene. If creating it fails, the run is
            // called off instead of entering phase one.
            if (boss == null) spawn(arrive, DestroyerEntity.STAGE_FIGHT);
            if (boss == null) { callOff(false); return; }
            phase = Phase.ONE;
            fightAt = t;
            boss.setStage(DestroyerEntity.STAGE_FIGHT);
            boss.bossBar.setVisible(true);

            agents.spawnSquad(gate());

            // Anyone already worthy takes the fight straight to phase three.
            boolean any = false;
            for (ServerPlayer p : players(story)) {
                if (worthy.contains(p.getUUID())) {
                    any = true;
                    thor(p);
                    if (!test) PointbreakStory.ensureHammer(p);
                    tell(p, "message.melmelix.destroyer.again", ChatFormatting.GOLD);
                } else {
                    tell(p, "message.melmelix.destroyer.unbreakable", ChatFormatting.GRAY);
                    tell(p, "message.melmelix.destroyer.protect", ChatFormatting.YELLOW);
                }
            }
            // Worthy players present at the start send the fight straight to phase three.
            // Otherwise phase one begins with track 1.
            if (any) { boss.humble(); toThree(); }
            else music(1);
        }

        // ---- the fight --------------------------------------------------

        void tick() {
            // t still counts up after DONE. It is the clock for fightAt, the trail and latecomers.
            t++;
            if (phase == Phase.DONE) return;

            // Story mode switched off ends the story fight.
            if (!test && StoryMode.off(level.getServer())) { callOff(false); return; }

            BossFights.Fight fight = BossFights.keep(id, level, centre, radius).offense(OFFENSE, OFFENSE_CAP);
            if (boss != null) fight.boss(boss);

            // The boss disappearing during FALL counts as a win. At any other time it calls the
            // run off.
            if (boss != null && (boss.isRemoved() || !boss.isAlive()) && phase != Phase.DONE) {
                if (phase == Phase.FALL) finish(); else callOff(false);
                return;
            }

            bar(fight);

            // Latecomers are checked every 40 ticks, not every tick.
            if (t % 40 == 0) latecomers();

            wreck.burnTick(t);
            flushTrail();

            if (phase == Phase.ARRIVE) {
                DestroyerScenes.arriving(this);
                return;
            }
            if (scene != Scene.NONE) DestroyerScenes.tick(this);
            if (phase != Phase.FALL) agents.tick();

            // Wrath comes by WRATH_LATEST at the latest; after LONGEST anyone who
            // has endured anything is due; one due player is handled per tick.
            // With nobody fighting and nobody waiting to respawn, the run gives up.
            if (fighting() && scene == Scene.NONE) {
                int age = t - fightAt;
                // startWrath runs once the age limit is reached in phase one. Whether it runs
                // again is decided in DestroyerScenes.
                if (phase == Phase.ONE && age >= WRATH_LATEST) DestroyerScenes.startWrath(this);
                if (age >= LONGEST)
                    for (UUID id : story) if (!worthy.contains(id)
                            && taken.getOrDefault(id, 0f) > 0) pending.add(id);
                // Iterates over a copy because entries are removed inside the loop. The break
                // means at most one due player is handled per tick.
                for (UUID id : List.copyOf(pending)) {
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                    // Players who are offline or already worthy are dropped from the queue rather
                    // than kept waiting.
                    if (p == null || worthy.contains(id)) { pending.remove(id); continue; }
                    // ONE goes to Wrath first; later phases start the worthy scene.
                    if (phase == Phase.ONE) DestroyerScenes.startWrath(this);
                    else { pending.remove(id); DestroyerScenes.startWorthy(this, p); }
                    break;
                }
                // emptyFor only counts up while no one fights and no one is waiting to respawn.
                // The run is called off after GIVE_UP ticks, about three seconds at 20 ticks per
                // second.
                if (BossFights.fightsOn(id, null) || awaitingRespawn()) emptyFor = 0;
                else if (++emptyFor > GIVE_UP) callOff(true);
            }
        }

        /** Shows the bar to fighters and anyone near the arena, and drops those
         *  who left the level. */
        private void bar(BossFights.Fight fight) {
            if (boss == null) return;
            for (ServerPlayer p : level.players()) {
                boolean show = phase != Phase.ARRIVE
                        && (fight.isFighter(p) || inside(p.position(), -10));
                if (show) boss.bossBar.addPlayer(p);
                else boss.bossBar.removePlayer(p);
            }
            for (ServerPlayer p : List.copyOf(boss.bossBar.getPlayers()))
                if (p.level() != level || p.isRemoved()) boss.bossBar.removePlayer(p);
        }

        /** Shakes the screen of everyone within 40 blocks, weaker with distance. */
        void shake(Vec3 at, float strength) {
            for (ServerPlayer p : level.players())
                if (p.position().distanceTo(at) < 40)
                    ScreenFx.shake(p, 14, strength * (float) (1 - p.position().distanceTo(at) / 40));
        }

        // ---- the audience -----------------------------------------------

        /** Living players near the arena; they get the music and Thor packets. */
        List<ServerPlayer> audience() {
            List<ServerPlayer> out = new ArrayList<>();
            for (ServerPlayer p : level.players()) if (p.isAlive() && inside(p.position(), -24)) out.add(p);
            return out;
        }

        /** Living non-spectators inside the arena. */
        List<ServerPlayer> viewers() {
            List<ServerPlayer> out = new ArrayList<>();
            for (ServerPlayer p : level.players())
                if (p.isAlive() && !p.isSpectator() && inside(p.position(), -6)) out.add(p);
            return out;
        }

        /** Sends a cue to the audience. Cues 10 to 14 play once; {@code music}
         *  keeps the track that latecomers are sent instead. */
        void music(int cue) {
            // One-shot cues 10 to 14 are sent as they are, but music stores the track that follows
            // them. 13 and 14 store 0, so latecomers get no music afterwards.
            music = switch (cue) {
                case 10 -> 1;
                case 11 -> 2;
                case 12 -> 3;
                case 13, 14 -> 0;
                default -> cue;
            };
            // heard is reset, so audience members who join later are caught up by latecomers.
            heard.clear();
            for (ServerPlayer p : audience()) {
                DestroyerNetwork.send(p, new DestroyerNetwork.Music(cue));
                heard.add(p.getUUID());
            }
        }

        /** Sends the current music and any Thor to players new to the audience. */
        private void latecomers() {
            for (ServerPlayer p : audience()) {
                // add returns false for anyone already sent the current cue, so each player is
                // caught up only once.
                if (!heard.add(p.getUUID())) continue;
                if (music != 0) DestroyerNetwork.send(p, new DestroyerNetwork.Music(music));
                for (ServerPlayer th : players(thors))
                    DestroyerNetwork.send(p, new DestroyerNetwork.Thor(th.getId(), THOR_TICKS));
            }
        }

        // ---- Thor -------------------------------------------------------

        /** Shows the player as Thor to the audience. */
        void thor(ServerPlayer p) {
            thors.add(p.getUUID());
            DestroyerNetwork.send(audience(), new DestroyerNetwork.Thor(p.getId(), THOR_TICKS));
        }

        private void unThor(int fade) {
            List<ServerPlayer> aud = audience();
            for (ServerPlayer p : players(thors))
                DestroyerNetwork.send(aud, new DestroyerNetwork.Thor(p.getId(), fade));
            thors.clear();
        }

        // ---- the trail --------------------------------------------------

        /** Queues fused cells for the next trail packet, up to 256. */
        void fused(List<BlockPos> cells) {
            // The size is checked before adding, so one batch can still push the queue past 256.
            if (trail.size() < 256) trail.addAll(cells);
        }

        private void flushTrail() {
            // A trail packet goes out every third tick, or at once when more than 48 cells are
            // queued.
            if (trail.isEmpty() || t % 3 != 0 && trail.size() <= 48) return;
            CustomPacketPayload m = new DestroyerNetwork.Trail(List.copyOf(trail));
            trail.clear();
            DestroyerNetwork.send(audience(), m);
        }

        // ---- worthiness -------------------------------------------------

        /** What a player must endure: a multiple of max health, capped at
         *  {@link #HEALTH_CAP}. */
        private float need(ServerPlayer p) {
            // Example: 20 max health needs 60. 100 max health is capped at 40 and needs 120.
            return ENDURE * Math.min(p.getMaxHealth(), HEALTH_CAP);
        }

        /** Counts damage a story player endured during the fight. */
        void endured(ServerPlayer p, float amount) {
            UUID id = p.getUUID();
            if (!fighting() || !story.contains(id) || worthy.contains(id)) return;
            add(p, amount);
        }

        /** A rescue counts as a share of the need, up to {@link #RESCUE_MAX} times. */
        void rescued(ServerPlayer p) {
            UUID id = p.getUUID();
            // The count goes up before the checks. Rescues past RESCUE_MAX are still counted but
            // add nothing. Players outside the story also get an entry.
            int n = rescues.merge(id, 1, Integer::sum);
            if (!story.contains(id) || worthy.contains(id) || n > RESCUE_MAX) return;
            p.sendSystemMessage(Component.translatable("message.melmelix.destroyer.rescued", n)
                    .withStyle(ChatFormatting.AQUA));
            // With 20 max health the need is 60, so each rescue adds 12 and four rescues add at
            // most 48.
            add(p, RESCUE_SHARE * need(p));
        }

        /** The one place endured damage is counted. */
        private void add(ServerPlayer p, float amount) {
            UUID id = p.getUUID();
            float sum = taken.getOrDefault(id, 0f) + amount;
            taken.put(id, sum);
            float need = need(p);
            int age = t - fightAt;

            // Said once, at half the need, in phase two.
            if (sum >= need * 0.5f && phase == Phase.TWO && toldHalf.add(id))
                tell(p, "message.melmelix.destroyer.endure", ChatFormatting.GRAY);

            // Enough endured in phase one brings on Wrath.
            if (phase == Phase.ONE && scene == Scene.NONE
                    && sum >= need * WRATH_AT && age >= WRATH_MIN)
                DestroyerScenes.startWrath(this);

            // Due players are only queued here. tick starts their scene, so a scene never begins
            // from inside a damage callback.
            if (sum >= need && age >= MIN_TICKS) pending.add(id);
        }

        /**
         * Whether a lethal blow from the boss should leave this player alive.
         * In phase two, a player who has already endured enough and fought
         * long enough becomes due for the worthy scene as well.
         */
        boolean spare(ServerPlayer p) {
            UUID id = p.getUUID();
            // Only FALL and DONE let a lethal blow through. In ARRIVE and the fight phases, every
            // story player who is not yet worthy is spared.
            if (phase == Phase.DONE || phase == Phase.FALL) return false;
            if (!story.contains(id) || worthy.contains(id)) return false;
            // Spared lethal blows in phase two use the lower bar, LETHAL_ENDURE times capped max
            // health, after LETHAL_MIN_TICKS of fight age. With 20 max health that is 30 endured,
            // against 60 for the normal route. This check runs before the return, so a spared blow
            // can make a player due and still leave them alive.
            if (phase == Phase.TWO && taken.getOrDefault(id, 0f) >= LETHAL_ENDURE * Math.min(p.getMaxHealth(), HEALTH_CAP)
                    && t - fightAt >= LETHAL_MIN_TICKS) pending.add(id);
            return true;
        }

        void worthyCalls(ServerPlayer p, boolean staged) { if (!test) PointbreakStory.becomeWorthy(p, staged); }

        void toThree() {
            // Only ONE and TWO advance. Any later phase is left as it is.
            if (phase == Phase.ONE || phase == Phase.TWO) {
                phase = Phase.THREE;
                if (music != 3) music(3);
                if (boss != null) boss.bossBar.setName(Component.translatable("entity.melmelix.destroyer"));
            }
        }

        // ---- overload & the finish --------------------------------------

        void overload(DestroyerEntity e) {
            // Runs at most once per boss, only in phase three and only with no scene playing.
            if (e.overloaded() || scene != Scene.NONE || phase != Phase.THREE) return;
            e.markOverloaded();
            e.scripted(11);
            e.bossBar.setName(Component.translatable("boss.melmelix.destroyer_overload"));
            for (ServerPlayer p : players(story))
                tell(p, "message.melmelix.destroyer.overload", ChatFormatting.GOLD);
            for (ServerPlayer p : audience()) ScreenFx.flash(p, 0xFFE0B0, 10);
        }

        /** Starts the finish scene for a killing blow; returns whether the
         *  finish scene is running. */
        boolean beginFinish(DestroyerEntity e, Entity by) {
            // Calls during a finish already under way report true, so the killing blow is not
            // applied twice.
            if (phase == Phase.FALL || phase == Phase.DONE || scene == Scene.FINISH) return scene == Scene.FINISH;
            if (!fighting()) return false;
            DestroyerScenes.startFinish(this, by instanceof ServerPlayer sp ? sp : null);
            return true;
        }

        /** The boss has fallen: tells everyone in the story or on the bar. */
        void fallen(DestroyerEntity e) {
            if (phase == Phase.FALL || phase == Phase.DONE) return;
            phase = Phase.FALL;
            e.bossBar.setProgress(0);
            for (ServerPlayer p : players(watchingAll()))
                tell(p, "message.melmelix.destroyer.falls", ChatFormatting.GOLD);
        }

        void fell(DestroyerEntity e) { finish(); }

        private void finish() {
            if (phase == Phase.DONE) return;
            // DONE is set first, so a second call from the boss death, the tick or the exception
            // handler returns at once.
            phase = Phase.DONE;
            scene = Scene.NONE;
            // Removes the entry only while it still maps to this run, so a newer run under the
            // same key is left alone.
            RUNS.remove(id, this);
            BossFights.end(id);
            if (boss != null) boss.bossBar.removeAllPlayers();
            music(13);
            agents.end();
            unThor(200);
            release();

            if (!test) {
                // The wreck is restored RESTORE_WON server ticks later, and only once no fight
                // runs in this level.
                RESTORE.put(level, level.getServer().getTickCount() + RESTORE_WON);
                level.setWeatherParameters(12000, 0, false, false);
            }
            if (test) {
                for (ServerPlayer p : players(story))
                    tell(p, "message.melmelix.destroyer.test_won", ChatFormatting.LIGHT_PURPLE);
                return;
            }

            Data d = data(level.getServer());
            for (UUID id : story) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                // Offline story players are recorded in saved data, and onLogin completes the
                // chapter for them.
                if (p == null) { d.owed.add(id); d.setDirty(); continue; }
                // Story players still near the arena at the end become worthy.
                boolean here = p.level() == level
                        && p.position().distanceToSqr(centre) <= radius * radius * 4;
                if (!worthy.contains(id) && here) { worthy.add(id); worthyCalls(p, false); }
                PointbreakStory.complete(p);
            }
        }

        /** Ends the run without a win; the boss leaves if it still stands. */
        void callOff(boolean lost) {
            // DONE is set first so repeat calls do nothing and later ticks stop at the DONE check.
            if (phase == Phase.DONE) return;
            phase = Phase.DONE;
            scene = Scene.NONE;
            // Same guarded remove as in finish, so a replacement run is not dropped.
            RUNS.remove(id, this);
            BossFights.end(id);
            music(0);
            agents.end();
            unThor(40);
            release();

            if (!test) RESTORE.put(level, level.getServer().getTickCount() + RESTORE_OFF);
            if (boss != null) {
                boss.bossBar.removeAllPlayers();
                if (boss.isAlive() && !boss.isRemoved()) boss.leave();
            }
            if (lost) {
                for (ServerPlayer p : players(story))
                    tell(p, test ? "message.melmelix.destroyer.test_lost"
                                 : "message.melmelix.destroyer.withdraws", ChatFormatting.GRAY);
            }
        }

        // ---- the dead ---------------------------------------------------

        /** True while an online story player is dead or has yet to respawn
         *  from a death in the fight. */
        private boolean awaitingRespawn() {
            for (UUID id : story) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                // A player still marked in FELL_IN_FIGHT keeps the run alive until onRespawn
                // clears the mark.
                if (p != null && (!p.isAlive() || FELL_IN_FIGHT.contains(id))) return true;
            }
            return false;
        }

        /** Where a fallen player rejoins: the surface at the gate. */
        Vec3 checkpoint() { return surface(level, gate()); }

        void rejoin(ServerPlayer p) {
            Vec3 at = checkpoint();
            p.teleportTo(level, at.x, at.y, at.z, yaw(at, centre), 0);
            // A rejoining player comes back at full health, food and without fire, and emptyFor is
            // reset so the run does not give up meanwhile.
            p.setHealth(p.getMaxHealth());
            p.clearFire();
            p.getFoodData().setFoodLevel(20);
            emptyFor = 0;
            if (worthy.contains(p.getUUID())) {
                DestroyerOutfit.reLend(p);
                thor(p);
                if (!test) PointbreakStory.ensureHammer(p);
            }
            if (boss != null) boss.bossBar.addPlayer(p);
            tell(p, "message.melmelix.destroyer.rejoin", ChatFormatting.GRAY);
        }

        // ---- removal ----------------------------------------------------

        /** Shared teardown: scenes, shelter and lent outfits. */
        private void release() {
            DestroyerScenes.cleanUp(this);
            sheltered.clear();
            // Test runs lend no outfits, so only story players get theirs back.
            if (!test) for (ServerPlayer p : players(story)) DestroyerOutfit.giveBack(p);
        }

        /** Test teardown: removes the boss without a defeat. */
        void discardBoss() {
            // Set to DONE without removing the entry from RUNS. testStart and testEnd remove it
            // themselves.
            phase = Phase.DONE;
            release();
            if (boss != null) { boss.bossBar.removeAllPlayers(); boss.discard(); }
        }

        private Set<UUID> watchingAll() {
            Set<UUID> all = new LinkedHashSet<>(story);
            // The falling message also goes to anyone on the boss bar, not only story players.
            if (boss != null) for (ServerPlayer p : boss.bossBar.getPlayers()) all.add(p.getUUID());
            return all;
        }

        List<ServerPlayer> players(Set<UUID> ids) {
            List<ServerPlayer> out = new ArrayList<>();
            for (UUID id : ids) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                if (p != null) out.add(p);
            }
            return out;
        }
    }

    // ---- damage -----------------------------------------------------------

    /**
     * A blow from the boss: agents are downed rather than hurt, exempt,
     * protected and sheltered players are left alone, and what a player
     * takes is counted as endured.
     */
    static boolean strike(DestroyerEntity boss, LivingEntity victim, float base) {
        if (victim instanceof DestroyerEntity) return false;
        Run run = boss.run;
        if (victim instanceof ShieldAgentEntity agent) {
            // A downed agent is passed over. Any other agent is downed instead of hurt, and this
            // counts as a landed blow.
            if (run == null || run.agents.isDowned(agent)) return false;
            run.agents.down(agent, boss.position());
            return true;
        }
        ServerPlayer p = victim instanceof ServerPlayer sp ? sp : null;
        if (p != null && (BossFights.exempt(p) || Cutscenes.protectedNow(p)
                || run != null && run.sheltered.contains(p.getUUID()))) return false;
        boolean ok = victim.hurt(boss.damageSources().mobAttack(boss), base * HARM_SCALE);
        // Endured damage is based on base times the BossFights offense, not on the HARM_SCALE
        // amount actually dealt. On Peaceful it is counted even when hurt returns false, so
        // worthiness can still be reached.
        if (p != null && run != null && (ok || p.level().getDifficulty() == Difficulty.PEACEFUL))
            run.endured(p, base * BossFights.offense(BossFights.get(run.id), boss, p));
        return ok;
    }

    /** Lightning, a thrown Stormbreaker, or a melee blow with Stormbreaker in hand. */
    static boolean hammerBlow(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof LightningBolt || direct instanceof ThrownStormbreaker) return true;
        return source.getEntity() instanceof LivingEntity l && direct == l
                && l.getMainHandItem().getItem() instanceof StormbreakerItem;
    }

    /** A lethal boss blow on a spared player leaves them at one heart less
     *  than they had, but alive. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (RUNS.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(event.getSource().getEntity() instanceof DestroyerEntity boss) || boss.run == null) return;
        // A blow counts as lethal when it would leave less than half a heart. The new damage
        // leaves the player one health point lower, for example 6 health and 10 damage becomes 5.
        // At 1 health or less it becomes 0. LOWEST priority means this sees the amount after other
        // handlers have changed it.
        if (event.getNewDamage() >= p.getHealth() - 0.5f && boss.run.spare(p))
            event.setNewDamage(Math.max(0, p.getHealth() - 1f));
    }

    /** Sheltered players and downed agents take no damage. */
    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (RUNS.isEmpty()) return;
        LivingEntity e = event.getEntity();
        for (Run r : RUNS.values()) {
            boolean shelter = e instanceof ServerPlayer p
                    ? r.sheltered.contains(p.getUUID()) : r.agents.isDowned(e);
            if (shelter) { event.setCanceled(true); return; }
        }
    }

    // ---- the clock itself -----------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        DestroyerScenes.clock(server);

        // Restore wrecks whose delay has passed and whose level has no fight.
        if (!RESTORE.isEmpty()) {
            int now = server.getTickCount();
            // Iterates over a copy of the keys because entries are removed inside the loop.
            for (ServerLevel level : List.copyOf(RESTORE.keySet()))
                if (now >= RESTORE.get(level) && !fightIn(level)) {
                    RESTORE.remove(level);
                    DestroyerWreck.restore(level, true);
                }
        }
        // Without a fight, now and then restore any wreck left behind.
        if (server.getTickCount() % 200 == 37 && RUNS.isEmpty())
            for (ServerLevel level : server.getAllLevels())
                if (!RESTORE.containsKey(level) && DestroyerWreck.pending(level))
                    DestroyerWreck.restore(level, false);
        if (RUNS.isEmpty()) return;
        // Iterates over a copy because a tick can remove its own run. An exception calls that run
        // off, so the other runs keep ticking.
        for (Run r : List.copyOf(RUNS.values())) {
            try {
                r.tick();
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Infinity Bound: the Destroyer fight failed", e);
                r.callOff(false);
            }
        }
    }

    private static boolean fightIn(ServerLevel level) {
        for (Run r : RUNS.values()) if (r.level == level && r.phase != Phase.DONE) return true;
        return false;
    }

    // ---- agents, deaths and logins ----------------------------------------

    /**
     * An agent tagged as a defender that belongs to no fight is not let in;
     * a downed one that outlived its fight stands back up.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ShieldAgentEntity a)) return;
        boolean on = false;
        // An agent that belongs to any run, as a defender or downed, is let in unchanged.
        for (Run r : RUNS.values()) on |= r.agents.defenders.contains(a.getUUID()) || r.agents.isDowned(a);
        if (on) return;
        // A defender-tagged agent with no run is refused entry. A downed-tagged one is stood back
        // up instead.
        if (a.getTags().contains("melmelix_destroyer_defender")) event.setCanceled(true);
        else if (a.getTags().contains("melmelix_destroyer_downed")) DestroyerAgents.standUp(a);
    }

    /** Marks story players who died in a running story fight. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority and the cancel check mean only deaths no other handler prevented are
        // recorded. Test runs never mark a death.
        if (event.isCanceled() || RUNS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
        for (Run r : RUNS.values())
            if (r.phase != Phase.DONE && !r.test && r.story.contains(p.getUUID()))
                FELL_IN_FIGHT.add(p.getUUID());
    }

    /**
     * A player who died in the fight rejoins it. If the fight is gone but the
     * chapter is still open, they are taken back to the crater and the fight
     * begins again.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        // The death mark is used up here, so each death leads to at most one rejoin.
        if (!FELL_IN_FIGHT.remove(p.getUUID())) return;
        Run r = RUNS.get(FIGHT);
        if (r != null && r.phase != Phase.DONE && r.story.contains(p.getUUID())) {
            r.rejoin(p);
            return;
        }
        // Outside a running fight, the player is taken back only when the story is on, the chapter
        // is open, and the has2 flags read as shown.
        if (!StoryMode.off(p.server) && PointbreakStory.open(p)
                && !ChapterProgress.has2(p, 4096L)
                && ChapterProgress.has2(p, 1024L)) {
            BlockPos c = CraterHammer.centre(p.server);
            ServerLevel over = p.server.overworld();
            if (c != null && over != null) {
                // Lands 30 blocks along +z from the crater centre, the same offset as the story
                // gate, and faces 180.
                Vec3 at = DestroyerFight.surface(over, Vec3.atBottomCenterOf(c).add(0, 0, 30));
                p.teleportTo(over, at.x, at.y, at.z, 180, 0);
                DestroyerFight.tell(p, "message.melmelix.destroyer.rejoin", ChatFormatting.GRAY);
                begin(p, c);
            }
        }
    }

    /** Completes the chapter for players who were offline when the fight was won. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Data d = data(p.server);
        // Only a mark that was actually removed dirties the data and completes the chapter, so
        // this happens once per player.
        if (d.owed.remove(p.getUUID())) { d.setDirty(); PointbreakStory.complete(p); }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Agents are ended while the levels still exist. All static state is cleared only after
        // the server has stopped.
        for (Run r : List.copyOf(RUNS.values())) r.agents.end();
        DestroyerScenes.unslow(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This state is static and would otherwise carry over to the next server started in the
        // same process.
        RUNS.clear();
        FELL_IN_FIGHT.clear();
        RESTORE.clear();
    }

    // ---- shared plumbing --------------------------------------------------

    static Vec3 surface(ServerLevel level, Vec3 at) {
        int x = net.minecraft.util.Mth.floor(at.x);
        int z = net.minecraft.util.Mth.floor(at.z);
        // Returns the top of the motion-blocking heightmap, ignoring leaves, centred on the block.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    static void tell(ServerPlayer p, String key, ChatFormatting style) {
        p.sendSystemMessage(Component.translatable(key).withStyle(style));
    }

    static float yaw(Vec3 from, Vec3 to) {
        // Mth.atan2 gives the angle from the x axis. Subtracting 90 degrees matches Minecraft yaw,
        // where 0 faces +z, so facing +z gives 0.
        return (float) (net.minecraft.util.Mth.atan2(to.z - from.z, to.x - from.x) * (180F / (float) Math.PI)) - 90;
    }

    public static final class Data extends SavedData {
        final Set<UUID> owed = new LinkedHashSet<>();
        final Map<UUID, CompoundTag> loans = new HashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put("Owed", list(owed));
            CompoundTag l = new CompoundTag();
            for (Map.Entry<UUID, CompoundTag> e : loans.entrySet())
                l.put(e.getKey().toString(), e.getValue());
            tag.put("Loans", l);
            return tag;
        }

        private static ListTag list(Set<UUID> ids) {
            ListTag l = new ListTag();
            for (UUID id : ids) l.add(net.minecraft.nbt.NbtUtils.createUUID(id));
            return l;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // Tag type 11 is the NBT int array, which is how createUUID writes each id.
            for (net.minecraft.nbt.Tag t : tag.getList("Owed", 11))
                d.owed.add(net.minecraft.nbt.NbtUtils.loadUUID(t));
            CompoundTag l = tag.getCompound("Loans");
            for (String k : l.getAllKeys()) {
                // Keys that are not valid UUIDs are skipped instead of failing the whole load.
                try { d.loans.put(UUID.fromString(k), l.getCompound(k)); }
                catch (IllegalArgumentException ignored) {}
            }
            return d;
        }
    }

    static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "melmelix_destroyer");
    }
}
