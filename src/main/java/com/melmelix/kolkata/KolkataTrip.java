package com.melmelix.kolkata;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.kolkata.plan.Spots;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.npc.Dialogue;
import com.melmelix.pointbreak.MockAsgard;
import com.melmelix.pointbreak.jotun.Jotunheim;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.melmelix.story.StoryLock;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.TeleportLock;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * The Kolkata trip: boarding at the Helicarrier pad, the city stage with the keypad door, the
 * facility stage, and the way home. At most one trip runs at a time.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KolkataTrip {

    private KolkataTrip() {
    }

    static final Logger LOG = LogUtils.getLogger();

    /** The door code. */
    public static final String CODE = "51962";

    /** The code's digits, in keypad order. */
    public static final int[] PRINT_KEYS = {5, 1, 9, 6, 2};

    /** Freshness of each digit's print, in {@link #PRINT_KEYS} order. */
    public static final float[] PRINT_FRESH = {0.32f, 0.47f, 0.63f, 0.8f, 1.0f};

    /** Where the trip stands. */
    enum Stage {
        /** In the open city; the facility door is locked until the code is entered. */
        CITY,
        /** Inside the facility. */
        FACILITY,
        /** Moving between stages, or counting down to the flight home. */
        ENDING
    }

    /** One running trip and everyone aboard it. */
    static final class Trip {

        final int id;
        /** The members, as UUIDs. */
        final Set<UUID> members = new LinkedHashSet<>();
        Stage stage = Stage.CITY;
        /** Ticks since the trip (or the current facility stage) began. */
        int ticks;
        /** The cast entities placed for this trip, cleared by {@link #discardCast}. */
        final List<Entity> cast = new ArrayList<>();
        /** Cast posts already populated this trip. */
        final Set<Integer> spawned = new HashSet<>();
        /** Who has the keypad open - one player at a time. */
        UUID keypadUser;
        /** Whether the code has been entered and the door stands open. */
        boolean unlocked;
        /** While ≥ 0, the tick at which everyone is flown home. */
        int endAt = -1;
        /** Tick of the next ambient growl. */
        int nextGrowl = 200;
        /** Whether the deep beat has fired this trip. */
        boolean deepDone;
        /** Players already told the door looks strange, so the message shows once. */
        final Set<UUID> told = new HashSet<>();

        Trip(int id) {
            this.id = id;
        }

        /** This trip's tag, marking the entities it owns. */
        String tag() {
            return "melmelix_kolkata_" + id;
        }
    }

    /**
     * Trip ids start from a value in 0 to 65535 taken from the clock, so tags differ from one
     * server run to the next.
     */
    private static int nextId = (int) (System.nanoTime() & 0xFFFF);

    private static Trip trip;

    /** Players ready at the pad, by UUID, with the tick they asked. */
    private static final Map<UUID, Integer> READY = new ConcurrentHashMap<>();

    /** Players currently being teleported by this class. */
    private static final Set<UUID> MOVING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Players whose flight home has begun. */
    private static final Set<UUID> HOMEWARD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Whether {@code player} is mid-teleport by this class. */
    public static boolean moving(Entity player) {
        return player != null && MOVING.contains(player.getUUID());
    }

    /** Whether a trip is running. */
    public static boolean busy() {
        return trip != null;
    }

    /** Whether {@code player} is aboard the running trip. */
    public static boolean member(ServerPlayer player) {
        return trip != null && player != null && trip.members.contains(player.getUUID());
    }

    /** The running trip's tag, or "" when there isn't one. */
    static String tag() {
        return trip == null ? "" : trip.tag();
    }

    /** Whether the trip has left the city stage. */
    static boolean inFacilityStage() {
        return trip != null && trip.stage != Stage.CITY;
    }

    /** The cast posts already populated this trip. */
    static Set<Integer> spawnedPosts() {
        return trip == null ? Set.of() : trip.spawned;
    }

    /** Take ownership of a cast entity for clearing at {@link #end}. */
    static void track(Entity e) {
        if (trip != null && e != null) {
            trip.cast.add(e);
        }
    }

    /** Lock teleports for players in Kolkata that this class isn't moving itself. */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Players in Kolkata cannot be teleported by anything else. The exceptions are moves made
        // through put or flyHome, which set MOVING, and players the Jotunheim, NycCity and
        // MockAsgard checks report as being in those areas.
        TeleportLock.add(player -> Kolkata.isLevel(player.level())
                && !moving(player)
                && !Jotunheim.here(player)
                && !NycCity.here(player) && !MockAsgard.here(player));
    }

    /** Mark this player ready at the pad; {@link #checkBoarding} starts the trip once all are ready. */
    public static void board(ServerPlayer player, CastEntity pilot) {
        if (!GammaTrail.canFly(player) || !Helicarrier.isLevel(player.level())) {
            return;
        }
        if (trip != null) {
            say(player, pilot, "cast.melmelix.pilot.kolkata_busy");
        } else if (StoryLock.blocksOtherGuy(player)) {
            say(player, pilot, "cast.melmelix.pilot.kolkata_story");
        } else {
            READY.put(player.getUUID(), player.server.getTickCount());
            say(player, pilot, "cast.melmelix.pilot.kolkata_go");
            checkBoarding(player.server);
        }
    }

    /** Speak a line through the pilot, or put it in the actionbar when there is no pilot. */
    private static void say(ServerPlayer p, CastEntity who, String key) {
        Component line = Component.translatable(key);
        if (who != null) {
            Dialogue.say(p, who, line, CastTalk.readTicks(line));
        } else {
            p.displayClientMessage(line.copy().withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * Start the trip once every eligible player near the pad is ready; otherwise show the ready
     * players the count and the others how to board.
     */
    private static void checkBoarding(MinecraftServer server) {
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        if (hub == null) {
            READY.clear();
            return;
        }
        // Drop stale readiness: offline, away from the pad, or no longer able to go.
        READY.keySet().removeIf(id -> {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            return online == null
                    || online.level() != hub
                    || !GammaTrail.canFly(online)
                    || nearPad(online) > 16
                    || StoryLock.blocksOtherGuy(online);
        });
        if (READY.isEmpty()) {
            return;
        }
        List<ServerPlayer> eligible = new ArrayList<>();
        for (ServerPlayer q : hub.players()) {
            if (GammaTrail.canFly(q) && nearPad(q) <= 16 && !q.isSpectator()
                    && !StoryLock.blocksOtherGuy(q)) {
                eligible.add(q);
            }
        }
        int ready = 0;
        for (ServerPlayer q : eligible) {
            if (READY.containsKey(q.getUUID())) {
                ready++;
            }
        }
        // The trip starts only when every eligible player near the pad is ready. The check ready >
        // 0 stops an empty pad from starting a trip. Ready players who are not eligible were
        // already removed above, so ready can never exceed eligible.size().
        if (ready >= eligible.size() && ready > 0) {
            List<ServerPlayer> group = new ArrayList<>();
            for (ServerPlayer q : eligible) {
                READY.remove(q.getUUID());
                group.add(q);
            }
            start(group);
        } else if (server.getTickCount() % 20 == 0) {
            for (ServerPlayer q : eligible) {
                if (READY.containsKey(q.getUUID())) {
                    q.displayClientMessage(Component.translatable("message.melmelix.kolkata.waiting",
                            ready, eligible.size()).withStyle(ChatFormatting.GRAY), true);
                } else {
                    q.displayClientMessage(Component.translatable("message.melmelix.kolkata.board")
                            .withStyle(ChatFormatting.AQUA), true);
                }
            }
        }
    }

    /** Distance to the Helicarrier pad. */
    private static double nearPad(ServerPlayer p) {
        return Math.sqrt(p.position().distanceToSqr(Helicarrier.HELI_PAD));
    }

    /**
     * Start the trip for the given players.
     *
     * @return whether the trip actually started
     */
    public static boolean start(List<ServerPlayer> asked) {
        // At most one trip exists at a time. The server is taken from the first player before that
        // player can be filtered out; the group's server is taken again below.
        if (asked.isEmpty() || trip != null || StoryMode.off(asked.get(0).server)) {
            return false;
        }
        List<ServerPlayer> group = new ArrayList<>(asked);
        // Players in a flashback are left behind. If the whole group is in a flashback, no trip
        // starts.
        group.removeIf(q -> StoryLock.inFlashback(q));
        if (group.isEmpty()) {
            return false;
        }
        MinecraftServer server = group.get(0).server;

        ServerLevel level = server.getLevel(Kolkata.KEY);
        if (level == null) {
            LOG.error("Infinity Bound: the Kolkata dimension is missing; the trip can't go");
            for (ServerPlayer p : group) {
                p.displayClientMessage(Component.translatable("message.melmelix.kolkata.missing")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        // The new trip's tag marks every cast entity it places. onJoin uses that tag to cancel
        // entities that belong to any other trip.
        Trip t = new Trip(nextId++);
        for (ServerPlayer p : group) {
            t.members.add(p.getUUID());
            CastTalk.stop(p);
        }
        // The trip is published before the fade, so busy() and member() report it at once. The
        // fade callback skips any member who logged out or was removed in the meantime.
        trip = t;

        // A group that has all reached the deep before goes straight back into the facility.
        if (group.stream().allMatch(q -> ChapterProgress.has(q, 72057594037927936L))) {
            startInFacility(t, level, group);
            return true;
        }

        Vec3 arrival = new Vec3(66.5, 64.0, 0.5);
        // The chunks around the arrival point are loaded to FULL before the fade, so the teleport
        // lands in terrain that already exists. With a radius of 3 this is a 7 by 7 square of
        // chunks.
        ensure(level, arrival, 3);
        MonsoonTrail.arrive(level);

        for (ServerPlayer p : group) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    KolkataRegistry.HELI.get(), SoundSource.AMBIENT, 1.0f, 1.0f);
        }

        Fade.fade(group, 30, 30, 35, 0, () -> {
            if (trip != t) return; // the trip was ended during the fade
            List<ServerPlayer> arrived = new ArrayList<>();
            for (int i = 0; i < group.size(); i++) {
                ServerPlayer p = group.get(i);
                if (p.hasDisconnected() || !t.members.contains(p.getUUID())) {
                    continue;
                }
                // Spread the group along z, alternating sides.
                double dz = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.2;
                TripStash.take(p);
                put(p, level, arrival.add(0.0, 0.0, dz), 90.0f);
                GammaDossierItem.give(p);
                ChapterProgress.mark(p, 4503599627370496L);
                MonsoonTrail.landed(p);
                arrived.add(p);
            }
            Fade.holdThrough(arrived, 40);
            // Chunks that are already loaded never fire ChunkEvent.Load, so the chunks around the
            // arrived players are queued here by hand for cast population.
            queueLoaded(level);
            SceneCam.play(arrived, flyover());
            for (ServerPlayer p : arrived) {
                TitleCard.show(p, Component.translatable("title.melmelix.kolkata.city"),
                        Component.empty(), 130);
                level.playSound(null, p.getX(), p.getY() + 20, p.getZ(),
                        KolkataRegistry.HELI.get(), SoundSource.AMBIENT, 0.8f, 1.1f);
            }
        });
        return true;
    }

    /** The arrival camera path: three keys looking at the city, then down into the players' eyes. */
    private static SceneCam.Path flyover() {
        Vec3 a = new Vec3(Spots.FLY_FROM[0], Spots.FLY_FROM[1], Spots.FLY_FROM[2]);
        Vec3 b = new Vec3(Spots.FLY_MID[0], Spots.FLY_MID[1], Spots.FLY_MID[2]);
        Vec3 c = new Vec3(Spots.FLY_TO[0], Spots.FLY_TO[1], Spots.FLY_TO[2]);
        // All three camera keys face this one point. The last key turns from the eye height at the
        // landing spot (64 + 1.62) toward a point 10 blocks along -x, which matches the 90-degree
        // arrival yaw.
        net.minecraft.world.phys.Vec3 look = new net.minecraft.world.phys.Vec3(-30, 66, 0);
        Vec3 eye = new Vec3(66.5, 65.62, 0.5);
        net.minecraft.world.phys.Vec3 ahead = eye.add(-10, 0, 0);
        return new SceneCam.Path(List.of(
                new SceneCam.Key(a, yaw(a, look), pitch(a, look), 0),
                new SceneCam.Key(b, yaw(b, look), pitch(b, look), 90),
                new SceneCam.Key(c, yaw(c, look), pitch(c, look), 60),
                new SceneCam.Key(eye, yaw(eye, ahead), pitch(eye, ahead), 30)
        ), -1, true, true);
    }

    /** The yaw that looks from {@code from} toward {@code to}. */
    static float yaw(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        // Minecraft yaw counts 0 as facing +z, so 90 degrees is subtracted from the atan2 angle,
        // which is measured from +x. For a target straight along +x, atan2 gives 0 and the yaw is
        // -90.
        return (float) (Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90);
    }

    /** The pitch that looks from {@code from} toward {@code to} (down is positive). */
    static float pitch(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // The pitch is the negated elevation angle, because Minecraft pitch is positive when
        // looking down. A target 10 blocks lower and 10 blocks away gives +45.
        return (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    static void put(ServerPlayer p, ServerLevel level, Vec3 at, float yaw) {
        put(p, level, at, yaw, 0f);
    }

    /**
     * MOVING must hold the player's UUID for the whole teleport. The TeleportLock predicate
     * registered in onAboutToStart allows the move only while moving() is true. onPlayerTick also
     * skips players that are moving. The finally block clears the flag even if the teleport
     * throws.
     */
    static void put(ServerPlayer p, ServerLevel level, Vec3 at, float yaw, float pitch) {
        MOVING.add(p.getUUID());
        try {
            RealmGuard.authorized(() -> p.teleportTo(level, at.x, at.y, at.z, yaw, pitch));
        } finally {
            MOVING.remove(p.getUUID());
        }
        // These reset after the teleport so that fall distance and velocity from before the move
        // don't carry into the new spot. Without this, a player respawned after falling below the
        // floor could take fall damage.
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
    }

    /** Load the square of chunks around {@code at} to full status. */
    static void ensure(ServerLevel level, Vec3 at, int radius) {
        // The coordinate is floored before the shift so that negative positions map to the right
        // chunk. For example, x = -0.5 gives block -1, which is chunk -1.
        int cx = (int) Math.floor(at.x) >> 4;
        int cz = (int) Math.floor(at.z) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
            }
        }
    }

    /** Chunks waiting to be populated with cast, drained a few per tick. */
    private static final ConcurrentLinkedQueue<Long> LOADED = new ConcurrentLinkedQueue<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Readiness is rechecked every 10 ticks, so players who leave or go offline are dropped
        // even when no one presses board again.
        if (!READY.isEmpty() && server.getTickCount() % 10 == 0) {
            checkBoarding(server);
        }
        Trip t = trip;
        if (t == null) {
            // A leftover queue is dropped whenever no trip is running, so its chunks are not
            // populated by the next trip.
            LOADED.clear();
            return;
        }
        ServerLevel level = server.getLevel(Kolkata.KEY);
        // If the dimension is missing, the trip is dropped without end() and without flying anyone
        // home.
        if (level == null) {
            trip = null;
            return;
        }

        // A failure in one tick is logged and swallowed, so the server tick goes on and the trip
        // keeps running on the next tick.
        try {
            tick(t, level);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the Kolkata trip's tick failed", e);
        }
    }

    /** Living members currently in Kolkata, resolved from the player list. */
    static List<ServerPlayer> present() {
        List<ServerPlayer> out = new ArrayList<>();
        Trip t = trip;
        if (t == null) {
            return out;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return out;
        }
        for (UUID id : t.members) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && Kolkata.isLevel(p.level()) && p.isAlive()) {
                out.add(p);
            }
        }
        return out;
    }

    /** Members of {@code t} among the players of {@code level}. */
    private static List<ServerPlayer> present(Trip t, ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        if (level != null) {
            for (ServerPlayer p : level.players()) {
                if (t.members.contains(p.getUUID())) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Mark a progress flag for every present member. */
    static void markAll(long flag) {
        for (ServerPlayer p : present()) {
            ChapterProgress.mark(p, flag);
        }
    }

    private static void tick(Trip t, ServerLevel level) {
        t.ticks++;
        List<ServerPlayer> here = present();
        if (here.isEmpty()) {
            // An empty trip waits 200 ticks and lets any teleport in progress finish before it
            // ends. This covers the fade before arrival, when no member is in Kolkata yet.
            if (t.ticks > 200 && !anyMoving(t)) {
                end(level);
            }
            return;
        }

        for (int n = 0; n < 8; n++) {
            Long key = LOADED.poll();
            if (key == null) {
                break;
            }
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            // A queued chunk may have unloaded before its turn, so it is populated only if it is
            // still loaded.
            if (level.getChunkSource().hasChunk(cx, cz)) {
                KolkataCast.populate(level, cx, cz, t.stage == Stage.CITY);
            }
        }

        switch (t.stage) {
            case CITY -> city(t, level, here);
            case FACILITY -> facility(t, level, here);
            case ENDING -> ending(t, level, here);
        }
    }

    private static boolean anyMoving(Trip t) {
        for (UUID id : t.members) {
            if (MOVING.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Where the group gathers in front of the facility door. */
    static final Vec3 DOOR_STAND = new Vec3(-65.5, 58, -73.5);
    /** The lit facility lamps, gathered lazily from the plan. */
    private static List<BlockPos> lamps;

    private static void city(Trip t, ServerLevel level, List<ServerPlayer> here) {
        MonsoonTrail.tick(level, here);
        // Close the keypad for a user who left or walked away from it.
        if (t.keypadUser != null) {
            ServerPlayer u = level.getServer().getPlayerList().getPlayer(t.keypadUser);
            if (u == null || !Kolkata.isLevel(u.level())
                    || u.position().distanceToSqr(Vec3.atCenterOf(keypadPos())) > 36) {
                if (u != null) {
                    KolkataNetwork.closeKeypad(u);
                }
                t.keypadUser = null;
            }
        }
        // The door checks and waypoints below run once every 20 trip ticks. The keypad check above
        // runs every tick.
        if (t.ticks % 20 != 0) {
            return;
        }
        CityHints.waypoints(here, t.unlocked);
        for (ServerPlayer p : here) {
            double d = p.position().distanceToSqr(DOOR_STAND);
            // This fires within 8 blocks of the door stand (64 is the squared distance).
            if (d < 64) {
                // The "door found" flag is marked for everyone present, but only when a player
                // holding the earlier flag and knowledge of the door arrives. After that the flag
                // check stops the block from firing again.
                if (ChapterProgress.has(p, 9007199254740992L)
                        && !ChapterProgress.has(p, 18014398509481984L)
                        && MonsoonTrail.doorKnown(p)) {
                    markAll(18014398509481984L);
                    for (ServerPlayer q : here) {
                        q.displayClientMessage(Component.translatable("message.melmelix.kolkata.door_found")
                                .withStyle(ChatFormatting.AQUA), true);
                    }
                } else if (!MonsoonTrail.doorKnown(p) && t.told.add(p.getUUID())) {
                    p.displayClientMessage(Component.translatable("message.melmelix.kolkata.door_strange")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            }
        }
        if (!t.unlocked) {
            return;
        }
        // The door is open: go in once everyone stands at it.
        int at = 0;
        for (ServerPlayer p : here) {
            // The group counts as being at the door within 9 blocks (81 is the squared distance),
            // a wider radius than the 8-block "found" check.
            if (p.position().distanceToSqr(DOOR_STAND) < 81) {
                at++;
            }
        }
        // The group goes in only when every present member is near the door. Members who are
        // offline or outside Kolkata are not counted.
        if (at >= here.size()) {
            enterFacility(t, level, here);
        } else {
            for (ServerPlayer p : here) {
                boolean near = p.position().distanceToSqr(DOOR_STAND) < 81;
                p.displayClientMessage(near
                        ? Component.translatable("message.melmelix.kolkata.waiting",
                        at, here.size()).withStyle(ChatFormatting.GRAY)
                        : Component.translatable("message.melmelix.kolkata.meet_door")
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    /** The keypad block beside the facility door. */
    static BlockPos keypadPos() {
        return new BlockPos(-63, 59, -76);
    }

    /**
     * The keypad's right-click: opens the keypad for a member on the city stage who has the
     * needed progress, one user at a time.
     */
    public static void useKeypad(ServerPlayer p, BlockPos pos) {
        Trip t = trip;
        if (t == null || !t.members.contains(p.getUUID()) || t.stage != Stage.CITY) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.keypad_dead")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (t.unlocked) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.meet_door")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        if (!ChapterProgress.has(p, 9007199254740992L)
                || !MonsoonTrail.doorKnown(p)) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.keypad_why")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Only one player can hold the keypad. The same player reopening it is allowed.
        if (t.keypadUser != null && !t.keypadUser.equals(p.getUUID())) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.keypad_busy")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        t.keypadUser = p.getUUID();
        KolkataNetwork.openKeypad(p, hasBlacklight(p));
    }

    /** Whether {@code p} carries the Blacklight. */
    public static boolean hasBlacklight(Player p) {
        return p.getInventory().contains(s -> s.is(KolkataRegistry.BLACKLIGHT.get()));
    }

    /**
     * An action from the open keypad, accepted only from its current user: 0 is a key press,
     * 1 submits {@code code}, anything else closes the keypad.
     */
    static void keypadAction(ServerPlayer p, int action, String code) {
        Trip t = trip;
        // Actions are ignored from anyone who is not the keypad's current user, and ignored once
        // the door is open. This also covers a close that arrives late.
        if (t == null || t.keypadUser == null || !t.keypadUser.equals(p.getUUID()) || t.unlocked) {
            return;
        }
        ServerLevel level = p.serverLevel();
        BlockPos at = keypadPos();
        switch (action) {
            case 0 -> level.playSound(null, at,
                    KolkataRegistry.KEY_PRESS.get(), SoundSource.BLOCKS, 0.6f,
                    0.9f + p.getRandom().nextFloat() * 0.2f);
            case 1 -> {
                // A null code counts as empty. Surrounding whitespace is trimmed before the code
                // is compared.
                String c = code == null ? "" : code.trim();
                if (CODE.equals(c)) {
                    t.unlocked = true;
                    // The keypad is freed on success. city() then sees unlocked and waits for the
                    // group at the door.
                    t.keypadUser = null;
                    level.playSound(null, at, KolkataRegistry.KEY_GRANTED.get(), SoundSource.BLOCKS, 0.9f, 1f);
                    level.playSound(null, at, KolkataRegistry.DOOR_OPEN.get(), SoundSource.BLOCKS, 1.4f, 1f);
                    KolkataNetwork.keypadResult(p, true, 5);
                    markAll(54043195528445952L);
                    CityHints.doorOpened();
                    for (ServerPlayer q : present()) {
                        q.displayClientMessage(Component.translatable("message.melmelix.kolkata.opened")
                                .withStyle(ChatFormatting.GREEN), true);
                    }
                } else {
                    // Report how many digits are right and in place, never which.
                    int inPlace = 0;
                    // Digits are compared position by position over the shorter of the two
                    // lengths. For example, entering "51000" gives an inPlace count of 2.
                    for (int i = 0; i < Math.min(c.length(), CODE.length()); i++) {
                        if (c.charAt(i) == CODE.charAt(i)) {
                            inPlace++;
                        }
                    }
                    level.playSound(null, at, KolkataRegistry.KEY_DENIED.get(), SoundSource.BLOCKS, 0.8f, 1f);
                    // A wrong-length entry reports -1.
                    KolkataNetwork.keypadResult(p, false, c.length() == CODE.length() ? inPlace : -1);
                }
            }
            default -> {
                t.keypadUser = null;
                CityHints.keypadClosed(p);
            }
        }
    }

    /** The arrival point inside the facility. */
    static Vec3 facilityArrival() {
        return new Vec3(6147.5, 41, 0.5);
    }

    /** The deep spot of the facility. */
    static Vec3 deep() {
        return new Vec3(6232.5, 36, 0.5);
    }

    /** Move the whole group from the door into the facility. */
    private static void enterFacility(Trip t, ServerLevel level, List<ServerPlayer> here) {
        // The stage goes to ENDING before the fade so that city() stops running while the fade
        // plays and cannot call enterFacility a second time. ending() does nothing while endAt is
        // below zero, so the trip idles until the callback sets FACILITY.
        t.stage = Stage.ENDING; // held here until the move is done
        Vec3 in = facilityArrival();
        ensure(level, in, 2);
        relight(level);
        Fade.fade(here, 25, 40, 40, 0, () -> {
            if (trip != t) return; // the trip was ended during the fade
            discardCast(t);
            BannerLab.begin(level);
            List<ServerPlayer> moved = new ArrayList<>();
            for (int i = 0; i < here.size(); i++) {
                ServerPlayer p = here.get(i);
                if (p.hasDisconnected() || !Kolkata.isLevel(p.level())) {
                    continue;
                }
                double dz = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.0;
                put(p, level, in.add(0.0, 0.0, dz), -90.0f);
                moved.add(p);
            }
            Fade.holdThrough(moved, 40);
            MonsoonTrail.leaveCity(moved);
            FacilityDread.enter(level, moved);
            // The stage is set only after the players are placed. Ticks restart at 0, so t.ticks
            // counts from facility entry from here on, and nextGrowl is measured against that new
            // count.
            t.stage = Stage.FACILITY;
            t.ticks = 0;
            t.nextGrowl = 160;
            queueLoaded(level);
            for (ServerPlayer p : moved) {
                p.displayClientMessage(Component.translatable("message.melmelix.kolkata.inside")
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
        });
    }

    /**
     * A trip for a group that has been to the deep before: straight into the facility, at the
     * hunt's resume point if there is one.
     */
    private static void startInFacility(Trip t, ServerLevel level, List<ServerPlayer> group) {
        // The trip is held in ENDING during the fade, as in enterFacility, so no stage logic runs
        // before the players are moved.
        t.stage = Stage.ENDING; // held here until the move is done
        t.unlocked = true;
        t.deepDone = true;
        Vec3 resume = BeastHunt.resumeAt(group);
        Vec3 in = resume != null ? resume : new Vec3(6235.5, 36, 0.5);
        ensure(level, in, 3);
        relight(level);
        for (ServerPlayer p : group) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    KolkataRegistry.HELI.get(), SoundSource.AMBIENT, 1.0f, 1.0f);
        }
        Fade.fade(group, 30, 40, 40, 0, () -> {
            if (trip != t) return; // the trip was ended during the fade
            BannerLab.begin(level);
            List<ServerPlayer> moved = new ArrayList<>();
            for (int i = 0; i < group.size(); i++) {
                ServerPlayer p = group.get(i);
                if (p.hasDisconnected() || !t.members.contains(p.getUUID())) {
                    continue;
                }
                double dz = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.2;
                TripStash.take(p);
                put(p, level, in.add(0.0, 0.0, dz), -90.0f);
                moved.add(p);
            }
            Fade.holdThrough(moved, 40);
            FacilityDread.enter(level, moved);
            t.stage = Stage.FACILITY;
            t.ticks = 0;
            t.nextGrowl = 300;
            queueLoaded(level);
            for (ServerPlayer p : moved) {
                TitleCard.show(p, Component.translatable("title.melmelix.kolkata.city"), Component.empty(), 100);
                p.displayClientMessage(Component.translatable(
                                resume != null ? "message.melmelix.kolkata.hunt.back"
                                        : "message.melmelix.kolkata.lab.back")
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
            if (resume != null) {
                BeastHunt.resumed(level, moved);
            }
        });
    }

    /** Turn off every facility lamp above y 30. */
    static void lampsOff(ServerLevel level) {
        for (BlockPos pos : lamps()) {
            if (pos.getY() > 30) {
                setLit(level, pos, false);
            }
        }
    }

    /** Schedule the flight home {@code delay} ticks from now, if the trip is in the facility. */
    static void finishSoon(int delay) {
        Trip t = trip;
        if (t != null && t.stage == Stage.FACILITY) {
            t.stage = Stage.ENDING;
            // The trip switches to ENDING so the facility logic stops. endAt is counted on the
            // trip's tick clock, and ending() shows the title card 90 ticks before it and flies
            // everyone home when it is reached.
            t.endAt = t.ticks + delay;
        }
    }

    /** The lit lamps of the facility plan, scanned once. */
    private static synchronized List<BlockPos> lamps() {
        if (lamps == null) {
            List<BlockPos> out = new ArrayList<>();
            for (int x = 6141; x <= 6360; x++) {
                // This evaluates to 47, the larger of the two reaches.
                int reach = Math.max(38, 47);
                for (int z = -reach; z <= reach; z++) {
                    for (int y = 4; y <= 72; y++) {
                        int c = FacilityPlan.at(x, y, z);
                        if (KolkataCodes.base(c) == KolkataCodes.LAMP && KolkataCodes.value(c) == 1) {
                            out.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
            lamps = out;
        }
        return lamps;
    }

    private static void relight(ServerLevel level) {
        for (BlockPos pos : lamps()) {
            setLit(level, pos, true);
        }
    }

    private static void setLit(ServerLevel level, BlockPos pos, boolean on) {
        // Only loaded chunks are touched, so switching the lamps never loads a chunk.
        if (!level.hasChunkAt(pos)) {
            return;
        }
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof StripLampBlock && s.getValue(StripLampBlock.LIT) != on) {
            // Flag 2 sends the change to clients without a block update to neighbors. The write is
            // skipped when the lamp is already in the wanted state.
            level.setBlock(pos, s.setValue(StripLampBlock.LIT, on), 2);
        }
    }

    private static void flick(ServerLevel level, BlockPos pos) {
        // Lamps held dark by the hunt or the dread stay as they are.
        if (HuntDark.isDark(pos) || FacilityDread.holdsDark(pos)) {
            return;
        }
        boolean on = level.getRandom().nextFloat() < 0.55f;
        setLit(level, pos, on);
        if (!on && level.getRandom().nextInt(6) == 0) {
            level.playSound(null, pos, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.BLOCKS, 0.15f,
                    1.6f + level.getRandom().nextFloat() * 0.3f);
        }
    }

    private static void facility(Trip t, ServerLevel level, List<ServerPlayer> here) {
        BannerLab.tick(level, here);
        // BannerLab.tick may have moved the stage to ENDING, for example through finishSoon, and
        // if so the rest of the facility logic is skipped this tick.
        if (t.stage != Stage.FACILITY) {
            return;
        }
        FacilityDread.tick(level, here);
        FacilityMood.tick(level, here);

        List<BlockPos> lamps = lamps();
        if (!lamps.isEmpty()) {
            // Flicker a few random lamps; with the lights out only the lower level flickers.
            for (int n = 0; n < 3; n++) {
                BlockPos pos = lamps.get(level.getRandom().nextInt(lamps.size()));
                if (BannerLab.lightsOut() && pos.getY() > 30) {
                    continue;
                }
                flick(level, pos);
            }
            // Flicker lamps in the room copies players are in, shifted by each copy's z offset.
            int rooms = FacilityMood.copyRooms(here);
            for (int r = 1; rooms != 0 && r < 8; r++) {
                // Each bit r (1 to 7) of the room mask marks a room copy that players occupy. Bit
                // 0 is never read.
                if ((rooms & (1 << r)) == 0) {
                    continue;
                }
                int dz = HuntRooms.dz(r);
                for (int n = 0; n < 3; n++) {
                    BlockPos pos = lamps.get(level.getRandom().nextInt(lamps.size()));
                    // A lamp picked from the base plan is flickered at its shifted position only
                    // when the position shifted by dz falls inside a hunt room copy.
                    if (HuntRooms.inCopy(pos.getX(), pos.getY(), pos.getZ() + dz)) {
                        flick(level, pos.offset(0, 0, dz));
                    }
                }
            }
        }

        // The ambient growl, sent to each player from a point 24 blocks toward the deep.
        if (t.ticks >= t.nextGrowl && !BannerLab.busy() && !SunsGoingDown.running()) {
            // The next growl comes 400 to 799 ticks later.
            t.nextGrowl = t.ticks + 400 + level.getRandom().nextInt(400);
            Vec3 d = deep().add(level.getRandom().nextInt(20), 0, level.getRandom().nextInt(16) - 8);
            for (ServerPlayer p : here) {
                // The sound is sent only to this player, from a point 24 blocks away in the
                // direction of a randomized spot near the deep. This makes the direction audible
                // whatever the real distance.
                Vec3 dir = d.subtract(p.position()).normalize().scale(24);
                p.connection.send(new ClientboundSoundPacket(
                        KolkataRegistry.GROWL, SoundSource.HOSTILE,
                        p.getX() + dir.x, p.getY() + 1, p.getZ() + dir.z, 0.9f,
                        0.85f + level.getRandom().nextFloat() * 0.2f, level.getRandom().nextLong()));
            }
        }

        if (t.ticks % 10 != 0) {
            return;
        }
        Vec3 deep = deep();
        for (ServerPlayer p : here) {
            // deepDone makes the deep beat fire once per trip. A group that returns to the
            // facility starts with it already set.
            if (!t.deepDone && (p.position().distanceToSqr(deep) < 25 || FacilityHeights.inHall(p))) {
                reachDeep(t, level, here);
                return;
            }
        }
    }

    /** The deep beat: a loud growl, a screen shake and a message for everyone present. */
    private static void reachDeep(Trip t, ServerLevel level, List<ServerPlayer> here) {
        t.deepDone = true;
        markAll(72057594037927936L);
        Vec3 d = deep().add(14, 1, -8);
        level.playSound(null, d.x, d.y, d.z, KolkataRegistry.GROWL.get(), SoundSource.HOSTILE, 3.0f, 0.7f);
        BannerLab.reachedDeep();
        for (ServerPlayer p : here) {
            ScreenFx.shake(p, 30, 0.4f);
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.deep")
                    .withStyle(ChatFormatting.DARK_GREEN), true);
        }
    }

    private static void ending(Trip t, ServerLevel level, List<ServerPlayer> here) {
        if (t.endAt < 0) {
            return;
        }
        // Exact equality is used, so each beat fires once. endAt is only set through finishSoon
        // while the trip stands in the facility, and the trip clock only moves forward.
        if (t.ticks == t.endAt - 90) {
            for (ServerPlayer p : here) {
                TitleCard.show(p, Component.translatable("title.melmelix.kolkata.continued"),
                        Component.translatable("title.melmelix.kolkata.continued.sub"), 80);
            }
        }
        if (t.ticks == t.endAt) {
            flyHome(here, level);
        }
        // Fallback in case the trip was not cleared by then.
        if (t.ticks > t.endAt + 120) {
            end(level);
        }
    }

    /**
     * Fly the players home behind a black fade: onto the Helicarrier deck, or to the overworld
     * spawn when there is no hub or story mode is off.
     */
    static void flyHome(List<ServerPlayer> players, ServerLevel from) {
        if (players.isEmpty()) {
            return;
        }
        for (ServerPlayer p : players) {
            // HOMEWARD stops sendHome from queueing a second flight for a player who is already
            // fading out. It is cleared after the callback runs.
            HOMEWARD.add(p.getUUID());
        }
        Fade.black(players, () -> {
            ServerLevel hub = from.getServer().getLevel(Helicarrier.KEY);
            for (int i = 0; i < players.size(); i++) {
                ServerPlayer p = players.get(i);
                // Players who disconnected, or who already left Kolkata during the fade, are
                // skipped.
                if (p.hasDisconnected() || !Kolkata.isLevel(p.level())) {
                    continue;
                }
                if (trip != null) {
                    trip.members.remove(p.getUUID());
                }
                // The player's index in the list is passed on as their deck slot.
                int n = i;
                MOVING.add(p.getUUID());
                try {
                    if (hub != null && !StoryMode.off(p.server)) {
                        HubArrival.placeOnDeck(p, n);
                    } else {
                        ServerLevel ow = p.server.overworld();
                        BlockPos s = ow.getSharedSpawnPos();
                        RealmGuard.authorized(() -> p.teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, 0f, 0f));
                    }
                } finally {
                    MOVING.remove(p.getUUID());
                }
            }
            for (ServerPlayer p : players) {
                HOMEWARD.remove(p.getUUID());
            }
        });
    }

    /** Send one player home, taking them off the trip and the keypad. */
    public static void sendHome(ServerPlayer p) {
        // This does nothing outside Kolkata or while this player's flight is already under way.
        if (p == null || !Kolkata.isLevel(p.level()) || HOMEWARD.contains(p.getUUID())) {
            return;
        }
        if (trip != null) {
            trip.members.remove(p.getUUID());
            if (p.getUUID().equals(trip.keypadUser)) {
                trip.keypadUser = null;
            }
        }
        flyHome(List.of(p), p.serverLevel());
    }

    /** Clear the running trip and send home any members still in Kolkata. */
    static void end(ServerLevel level) {
        Trip t = trip;
        if (t == null) {
            return;
        }
        // The cast is removed and the trip cleared before anyone is sent home. sendHome then only
        // flies players, and the onJoin filter sees no trip from this point on.
        discardCast(t);
        trip = null;
        LOADED.clear();
        MonsoonTrail.leaveCity(present(t, level));
        MonsoonTrail.end(level);
        BannerLab.end(level);
        if (level != null) {
            relight(level);
            // The list is copied because the teleports in sendHome move players out of
            // level.players().
            for (ServerPlayer p : new ArrayList<>(level.players())) {
                if (t.members.contains(p.getUUID())) {
                    sendHome(p);
                }
            }
        }
    }

    /** Fly everyone present home and end the trip now. */
    public static void endNow(MinecraftServer server) {
        ServerLevel level = server.getLevel(Kolkata.KEY);
        List<ServerPlayer> here = present();
        if (level != null) {
            // The players are flown first, while the trip still exists. end() then skips anyone
            // already in HOMEWARD.
            flyHome(here, level);
        }
        end(level);
    }

    /** Remove every tracked cast entity from the world. */
    private static void discardCast(Trip t) {
        for (Entity e : t.cast) {
            if (e != null && !e.isRemoved()) {
                e.discard();
            }
        }
        t.cast.clear();
        t.spawned.clear();
    }

    /** Move a member to a named stop of the trip: "door", "facility", "deep", or the landing square. */
    public static boolean adminGoto(ServerPlayer p, String where) {
        Trip t = trip;
        if (t == null || !t.members.contains(p.getUUID())) {
            return false;
        }
        ServerLevel level = p.serverLevel();
        switch (where) {
            case "facility" -> {
                t.unlocked = true;
                // The "facility" stop marks a progress flag for every present member, then enters
                // with the whole present group.
                markAll(36028797018963968L);
                enterFacility(t, level, present());
            }
            case "door" -> {
                t.unlocked = true;
                markAll(63050394783186944L);
                put(p, level, DOOR_STAND, 180.0f);
            }
            case "deep" -> {
                if (t.stage == Stage.CITY) {
                    return false;
                }
                put(p, level, deep().add(-3, 0, 0), -90.0f);
            }
            default -> put(p, level, new Vec3(66.5, 64.0, 0.5), 90.0f);
        }
        return true;
    }

    /** The trip's state in one line. */
    public static String status() {
        Trip t = trip;
        if (t == null) {
            return "no trip; " + READY.size() + " ready at the pad";
        }
        return "trip " + t.id + ", " + t.stage + ", " + t.ticks + " ticks, members " + t.members.size()
                + ", present " + present().size() + ", unlocked " + t.unlocked + ", cast " + t.cast.size();
    }

    /** Queue the loaded chunks around each player for population. */
    private static void queueLoaded(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            int cx = p.getBlockX() >> 4;
            int cz = p.getBlockZ() >> 4;
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    if (level.getChunkSource().hasChunk(cx + dx, cz + dz)) {
                        LOADED.add(ChunkPos.asLong(cx + dx, cz + dz));
                    }
                }
            }
        }
    }

    /** Queue chunks loaded in Kolkata during a trip for population. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (trip == null || !(event.getLevel() instanceof ServerLevel level)
                || !Kolkata.isLevel(level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        LOADED.add(chunk.getPos().toLong());
    }

    /** Cancel Kolkata cast entities tagged for a trip other than the running one. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !Kolkata.isLevel(event.getLevel())) {
            return;
        }
        if (!(event.getEntity() instanceof CastEntity c)) {
            return;
        }
        boolean ours = false;
        boolean any = false;
        for (String tag : c.getTags()) {
            if (tag.startsWith("melmelix_kolkata_")) {
                any = true;
                // An entity is kept only if one of its trip tags matches the running trip. Cast
                // left over from an earlier trip, or loaded from a saved chunk, is cancelled. Cast
                // without a trip tag always passes.
                ours |= trip != null && tag.equals(trip.tag());
            }
        }
        if (any && !ours) {
            event.setCanceled(true);
        }
    }

    /** Deaths in Kolkata are cancelled: the player is healed and respawned. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim) || !Kolkata.isLevel(victim.level())
                || Jotunheim.here(victim) || MockAsgard.here(victim) || NycCity.here(victim)) {
            return;
        }
        // The death is cancelled at the highest priority so that lower-priority death handlers see
        // it cancelled. The player is restored to full health, with effects, fire and air reset
        // and food set to 20.
        event.setCanceled(true);
        victim.setHealth(victim.getMaxHealth());
        victim.removeAllEffects();
        victim.clearFire();
        victim.setAirSupply(victim.getMaxAirSupply());
        victim.getFoodData().setFoodLevel(20);
        respawn(victim);
    }

    /**
     * Put a member back at the current respawn point: the landing square in the city; in the
     * facility the hunt's room, the lab's spot, the deep, the last checkpoint, or the arrival
     * point, in that order. Non-members are sent home.
     */
    static void respawn(ServerPlayer p) {
        if (!member(p)) {
            sendHome(p);
            return;
        }
        // The city always respawns at the landing square. In the facility the order is: hunt room,
        // then lab spot, then the deep once it is reached, then the last checkpoint, then the
        // arrival point.
        Vec3 at = trip.stage == Stage.CITY ? new Vec3(66.5, 64.0, 0.5) : facilityArrival();
        float yaw = trip.stage == Stage.CITY ? 90.0f : -90.0f;
        Vec3 low = trip.stage == Stage.CITY ? null : BannerLab.respawnSpot();
        Vec3 room = trip.stage == Stage.CITY ? null : BeastHunt.roomRespawn(p);
        if (room != null) {
            at = room;
            yaw = BeastHunt.respawnYaw();
        } else if (low != null) {
            at = low;
            yaw = BannerLab.respawnYaw();
        }
        else if (trip.stage != Stage.CITY && trip.deepDone) {
            at = new Vec3(6235.5, 36, 0.5);
            yaw = -90.0f;
        } else if (trip.stage != Stage.CITY) {
            double[] cp = FacilityHeights.checkpoint();
            if (cp != null) {
                at = new Vec3(cp[0], cp[1], cp[2]);
                yaw = (float) cp[3];
            }
        }
        Fade.fade(List.of(p), 0, 10, 20, 0, null);
        put(p, p.serverLevel(), at, yaw);
    }

    /**
     * Respawn players who fall below the floor, and send home players left in Kolkata when no
     * trip is running.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Kolkata.isLevel(p.level())
                || p.tickCount % 10 != 0
                || moving(p) || Jotunheim.here(p) || MockAsgard.here(p) || NycCity.here(p)) {
            return;
        }
        // The floor limit is y 3 inside the facility and y 20 elsewhere. Creative and spectator
        // players are exempt.
        if (p.getY() < (Kolkata.facility(p.getX()) ? 3 : 20) && !p.isCreative() && !p.isSpectator()) {
            respawn(p);
        } else if (trip == null && p.tickCount % 40 == 0 && (!p.isCreative() || !p.hasPermissions(2))) {
            sendHome(p);
        }
    }

    /** No tossing items in Kolkata outside creative: the stack goes back into the inventory. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onToss(ItemTossEvent event) {
        Player p = event.getPlayer();
        if (p.level().isClientSide || !Kolkata.isLevel(p.level()) || p.isCreative()) {
            return;
        }
        // The stack is copied before the toss is cancelled. If the inventory is full, the stack
        // goes to the selected slot if that slot is empty; otherwise what is left is tossed as usual.
        ItemStack stack = event.getEntity().getItem().copy();
        if (!stack.isEmpty() && !p.getInventory().add(stack)) {
            if (p.getInventory().getSelected().isEmpty()) {
                p.getInventory().setItem(p.getInventory().selected, stack);
            } else {
                event.getEntity().setItem(stack);
                p.inventoryMenu.broadcastChanges();
                return;
            }
        }
        event.setCanceled(true);
        p.inventoryMenu.broadcastChanges();
    }

    /** No PvP in Kolkata: damage to a player caused by another player is cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim) || !Kolkata.isLevel(victim.level())) {
            return;
        }
        Entity by = event.getSource().getEntity();
        // Only damage whose source entity is another player is blocked. Damage a player does to
        // themselves, and damage from mobs, still goes through.
        if (by instanceof Player && by != victim) {
            event.setCanceled(true);
        }
    }

    /** Drop a logged-out player from the pad, the trip and the keypad. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        READY.remove(id);
        if (trip != null) {
            trip.members.remove(id);
            if (id.equals(trip.keypadUser)) {
                trip.keypadUser = null;
            }
        }
    }

    /** A non-member logging in inside Kolkata is sent home, unless an operator in creative. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Kolkata.isLevel(p.level())
                || member(p)) {
            return;
        }
        if (p.isCreative() && p.hasPermissions(2)) {
            return;
        }
        if (Jotunheim.here(p) || MockAsgard.here(p) || NycCity.here(p)) {
            return;
        }
        sendHome(p);
    }

    /** Reset all trip state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        trip = null;
        READY.clear();
        MOVING.clear();
        LOADED.clear();
        HOMEWARD.clear();
    }
}
