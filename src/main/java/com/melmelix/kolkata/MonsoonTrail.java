package com.melmelix.kolkata;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.plan.CityPlan;
import com.melmelix.kolkata.plan.CityRoofline;
import com.melmelix.story.ChapterProgress;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The monsoon trail in the Kolkata city: the Counter leads the players to a
 * find at the market, then to one on the roof, which sets off a chase of the
 * lookout along a fixed route until he is caught or cornered; the door follows.
 *
 * <p>The lookout is an actor with no gravity; this class steps him along the
 * route itself. Decals placed for the scene are remembered and put back when
 * the scene is taken up.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MonsoonTrail {

    /**
     * Static holder only. It is never instantiated.
     */
    private MonsoonTrail() {}

    // ---- timeline ----
    enum Phase { IDLE, MARKET, ROOF, CHASE, CAUGHT, DOOR, DONE }
    /**
     * Scene state is static, so there is one trail per server.
     */
    private static Phase phase = Phase.IDLE;
    private static int clock;
    private static int nextThunder = 200;
    private static int flashId;
    private static int examineTicks;
    private static int lastSentRain = -1;
    private static float rain = 0.35F;

    // ---- the chase ----
    /** The lookout actor while spawned. */
    private static CastEntity lookout;
    /** Route node the lookout is heading to. */
    private static int node;
    /** Airborne since this tick (-1 grounded). */
    private static int airFrom = -1;
    /** Progress toward {@link #node}, 0..1 along the segment. */
    private static double along;
    /** True while the lookout waits for the players (hysteresis). */
    private static boolean waiting;
    private static boolean toldWait;
    /**
     * Clock tick of the catch, used for the 600-tick fallback.
     */
    private static int caughtAt = -1;
    /** Tick at which the chase-start reveal ends (-1 none). */
    private static int holdUntil = -1;
    /** Counts callbacks from the caught talk. */
    private static int caughtTalk;

    // ---- decals: original states, put back on take-up ----
    private static final Map<BlockPos, BlockState> PLACED = new HashMap<>();

    /**
     * Per player examine ticks toward EXAMINE_TICKS.
     */
    private static final Map<UUID, Integer> EXAMINE = new HashMap<>();

    private static void clearState() {
        phase = Phase.IDLE;
        examineTicks = 0;
        clock = 0;
        nextThunder = 200;
        lastSentRain = -1;
        rain = RAIN_DRIZZLE;
        lookout = null;
        node = 0;
        along = 0;
        airFrom = -1;
        waiting = false;
        holdUntil = -1;
        caughtAt = -1;
        toldWait = false;
        EXAMINE.clear();
    }

    static Phase phase() { return phase; }

    /** Progress marks, written as each step of the trail is reached. */
    static final String MK_MARKET = "tog.market";
    static final String MK_ROOF = "tog.roof";
    static final String MK_CAUGHT = "tog.caught";

    /** True when every player here holds the mark. */
    private static boolean groupHas(List<ServerPlayer> here, String mark) {
        if (here.isEmpty()) return false;
        for (ServerPlayer p : here) {
            if (!ChapterProgress.hasMark(p, mark)) return false;
        }
        return true;
    }

    private static void markAll(String mark) {
        for (ServerPlayer p : KolkataTrip.present()) {
            ChapterProgress.setMark(p, mark);
        }
    }

    /** True when every player here has the progress flag. */
    private static boolean groupFlag(List<ServerPlayer> here, long flag) {
        if (here.isEmpty()) return false;
        for (ServerPlayer p : here) {
            if (!ChapterProgress.has(p, flag)) return false;
        }
        return true;
    }

    /** Whether the player has caught the lookout or already passed the door. */
    static boolean doorKnown(ServerPlayer p) {
        return ChapterProgress.hasMark(p, MK_CAUGHT)
                || ChapterProgress.has(p, 18014398509481984L);
    }

    // ---- world locations ----
    static final Vec3 MARKET = new Vec3(-23.5, 64, 22.5);
    static final Vec3 ROOF = new Vec3(-8.5, 86, 31.5);

    // ---- decals: {kind, dx, dz, 0} ----
    static final int[][] MARKET_DECALS = {
        {7, 0, 0, 0},
        {7, 1, -1, 0},
        {6, -1, 0, 0},
        {8, 1, 1, 0},
        {9, -2, 2, 0},
        {9, -3, 4, 0},
        {10, 2, -2, 0},
        {7, -1, -2, 0},
    };
    static final int[][] ROOF_DECALS = {
        {6, 0, 0, 0},
        {8, -1, 1, 0},
        {9, 1, -1, 0},
        {9, -2, 2, 0},
        {10, 2, 1, 0},
        {6, -3, 3, 0},
    };

    // ---- tuning ----
    /** Range for a find made by holding the Counter. */
    static final double EXAMINE_NEAR = 2.4;
    /** Range at which using the Counter starts the find at once. */
    static final double USE_NEAR = 3.4;
    static final int EXAMINE_TICKS = 16;

    // ---- the route ----
    // The lookout's course. Mode per node: RUN on the ground, HOP or LEAP
    // through the air into that node.
    static final int RUN = 0, HOP = 1, LEAP = 2;
    static final double[][] ROUTE = {
        // {x, y, z, mode}
        {-17.5, 86, 34.5, RUN},
        {-21.0, 86, 34.5, RUN},
        {-21.5, 87, 34.5, HOP},
        {-26.0, 87, 34.5, RUN},
        {-28.5, 82, 34.5, LEAP},
        {-30.8, 82, 34.5, RUN},
        {-31.5, 83, 34.5, HOP},
        {-32.5, 83, 34.5, RUN},
        {-34.0, 82, 34.5, HOP},
        {-41.8, 82, 34.5, RUN},
        {-42.5, 83, 34.5, HOP},
        {-43.5, 67, 33.8, LEAP},
        {-45.5, 65, 32.5, HOP},
        {-45.5, 64, 29.5, HOP},
        {-44.5, 64, 24.5, RUN},
        {-43.5, 64, 23.5, RUN},
        {-43.5, 64, 12.5, RUN},
        {-44.5, 64, -8.5, RUN},
        {-44.5, 64, -33.5, RUN},
        {-45.5, 64, -34.5, RUN},
        {-45.5, 64, -43.5, RUN},
        {-44.5, 64, -45.5, RUN},
        {-45.5, 64, -54.5, RUN},
        {-45.5, 64, -58.5, RUN},
        {-46.5, 64, -58.5, RUN},
        {-46.5, 64, -59.5, RUN},
        {-48.5, 64, -59.5, RUN},
        {-49.5, 64, -58.5, RUN},
        {-59.5, 64, -59.5, RUN},
        {-60.5, 64, -60.5, RUN},
        {-62.5, 64, -60.5, RUN},
        {-62.5, 64, -65.5, RUN},
        {-64.5, 64, -66.5, RUN},
    };

    // Ground pace in blocks per tick, chosen by the distance to the nearest player.
    static final double PACE_BURST = 0.31;
    static final double PACE_CLOSE = 0.265;
    static final double PACE_NEAR = 0.225;
    static final double PACE_FAR = 0.17;
    static final double D_BURST = 3.0;
    static final double D_CLOSE = 8.0;
    static final double D_NEAR = 16.0;
    /** Past here the lookout waits. */
    static final double D_FAR = 26.0;
    /** Closing within this ends the wait. */
    static final double D_RESUME = 18.0;
    static final int HOP_TICKS = 7;   // flight time of a hop
    static final int LEAP_TICKS = 18;

    /** Horizontal contact radius for a catch. */
    static final double CATCH = 1.45;
    /** At the route's end a player this close corners him. */
    static final double CORNERED = 3.2;

    /** Length of the camera reveal when the chase starts. */
    static final int REVEAL_TICKS = 74;

    static final float RAIN_DRIZZLE = 0.35F;
    static final float RAIN_POUR = 1.0F;
    static final float RAIN_EASE = 0.55F;

    // ---- beats ----
    private static final String MESSAGE_PREFIX = "message.melmelix.og.trail.";
    private static final String CAST_PREFIX = "cast.melmelix.og.lookout.";

    // ---- scene lifecycle ----

    /** Arrival: puts back any placed decals, resets the scene, lays the
     *  roofline if the world lacks it and sweeps leftover decals. */
    static void arrive(ServerLevel level) {
        // Placed decals are put back before the state is cleared, so they are restored with their
        // recorded blocks.
        takeUp(level);
        clearState();
        ensureRoofline(level);
        sweep(level);
    }

    /** Removes leftover decals around the two finds and along the ground part
     *  of the route, in loaded chunks only. */
    private static void sweep(ServerLevel level) {
        List<int[]> boxes = new java.util.ArrayList<>();
        for (Vec3 at : new Vec3[]{MARKET, ROOF}) {
            // An 11 by 11 box, from one block below to one block above each find.
            boxes.add(new int[]{Mth.floor(at.x) - 5, Mth.floor(at.y) - 1, Mth.floor(at.z) - 5,
                    Mth.floor(at.x) + 5, Mth.floor(at.y) + 1, Mth.floor(at.z) + 5});
        }
        // Street-level route segments from node 14 on, each boxed with a 2-block margin at y 64.
        // The first box is just node 14 itself.
        for (int i = 14; i < ROUTE.length; i++) {
            int x = Mth.floor(ROUTE[i][0]), z = Mth.floor(ROUTE[i][2]);
            int x2 = Mth.floor(ROUTE[Math.max(14, i - 1)][0]);
            int z2 = Mth.floor(ROUTE[Math.max(14, i - 1)][2]);
            boxes.add(new int[]{Math.min(x, x2) - 2, 64, Math.min(z, z2) - 2,
                    Math.max(x, x2) + 2, 64, Math.max(z, z2) + 2});
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int[] box : boxes) {
            for (int x = box[0]; x <= box[3]; x++) {
                for (int z = box[2]; z <= box[5]; z++) {
                    // Columns in chunks that are not loaded are skipped rather than loaded.
                    if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
                    for (int y = box[1]; y <= box[4]; y++) {
                        cursor.set(x, y, z);
                        if (level.getBlockState(cursor).is(KolkataRegistry.DECAL.get())) {
                            level.setBlock(cursor, Blocks.AIR.defaultBlockState(),
                                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        }
                    }
                }
            }
        }
    }

    /** Puts back the blocks under placed decals before the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        takeUp(event.getServer().getLevel(Kolkata.KEY));
    }

    /** The trail begins: heavy rain, the market decals and puddles, the Counter
     *  handed out. Does nothing unless idle. */
    static void begin(ServerLevel level) {
        // Only idle starts the trail, so repeated calls cannot re-dress the market or give the
        // Counter again.
        if (phase != Phase.IDLE) return;
        List<ServerPlayer> here = cityPresent();
        phase = Phase.MARKET;
        rain = RAIN_POUR;
        nextThunder = clock + 40;

        dress(level, MARKET, MARKET_DECALS);
        puddles(level);

        for (ServerPlayer p : here) {
            TrailGearItem.give(p, 3);
            p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "begin")
                    .withStyle(ChatFormatting.AQUA));
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "counter")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        sendWeather(here, true);
    }

    static void tick(ServerLevel level, List<ServerPlayer> here) {
        clock++;
        // The clock still advances with no one present, but nothing else runs.
        if (here.isEmpty()) return;

        // resume from the saved progress of the players present
        if (phase == Phase.IDLE && groupFlag(here, 9007199254740992L)) {
            if (groupFlag(here, 18014398509481984L)) {
                phase = Phase.DONE; rain = RAIN_EASE;
            } else if (groupHas(here, MK_CAUGHT)) {
                phase = Phase.DOOR; rain = RAIN_POUR;
                for (ServerPlayer p : here) TrailGearItem.give(p, 3);
            } else {
                begin(level);
                // Jumps straight to the step the whole group had reached, without repeating the
                // messages.
                if (groupHas(here, MK_MARKET)) toRoof(level, here, false);
                if (groupHas(here, MK_ROOF)) startChase(level, here, false);
            }
        }

        // once the door is passed the trail is done
        if (phase == Phase.DOOR && groupFlag(here, 18014398509481984L)) {
            phase = Phase.DONE;
            rain = RAIN_EASE;
            for (ServerPlayer p : here) {
                Waypoints.clear(p, "og_trail");
                TrailNetwork.reading(p, null, false);
            }
        }

        switch (phase) {
            case MARKET -> examine(level, here, MARKET, () -> foundMarket(level, here));
            case ROOF -> examine(level, here, ROOF, () -> foundRoof(level, here));
            case CHASE -> chase(level, here);
            case CAUGHT -> caught(level, here);
            default -> {}
        }

        weather(level, here);
        // Waypoints and readings are refreshed every 10 ticks rather than every tick.
        if (clock % 10 == 0) marks(here);
        // players without the trail's flag lose any trail marks they still hold
        if (clock % 100 == 0) {
            for (ServerPlayer p : here) {
                if (!ChapterProgress.has(p, 9007199254740992L)) {
                    for (String mark : new String[]{MK_MARKET, MK_ROOF, MK_CAUGHT}) {
                        ChapterProgress.clearMarks(p.server, p.getUUID(), mark);
                    }
                }
            }
        }
    }

    /** Trip members present on the city side, outside the facility. */
    private static List<ServerPlayer> cityPresent() {
        List<ServerPlayer> out = new java.util.ArrayList<>();
        for (ServerPlayer p : KolkataTrip.present()) {
            if (!Kolkata.facility(p.getX())) out.add(p);
        }
        return out;
    }

    /** Clears the trail's client state for players leaving the city and
     *  removes the lookout. */
    static void leaveCity(List<ServerPlayer> group) {
        for (ServerPlayer p : group) {
            TrailNetwork.weather(p, 0, 0);
            TrailNetwork.reading(p, null, false);
            TrailNetwork.mood(p, false, 0);
            Waypoints.clear(p, "og_trail");
            Waypoints.clear(p, "og_lookout");
        }
        // Leaving only removes the lookout. Phase and placed decals stay so the scene can go on.
        if (lookout != null && !lookout.isRemoved()) lookout.discard();
        lookout = null;
    }

    /** Ends the scene: puts back placed blocks, removes the lookout, resets. */
    static void end(ServerLevel level) {
        takeUp(level);
        if (lookout != null && !lookout.isRemoved()) lookout.discard();
        clearState();
    }

    // ---- THE COUNTER IN HAND ----

    /** Using the Counter: close to a find it starts the find at once, otherwise
     *  it shows a reading from 1 to 99 that rises as the target nears. */
    static void reading(ServerPlayer p) {
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                KolkataRegistry.COUNTER_CLICK.get(), SoundSource.PLAYERS, 0.7F, 1.4F);
        Vec3 target = target();
        if (target == null || !KolkataTrip.member(p)) {
            p.displayClientMessage(
                    Component.translatable(MESSAGE_PREFIX + "quiet").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        double d = p.position().distanceTo(target);
        // close to a find, a use completes the examine hold
        if ((phase == Phase.MARKET || phase == Phase.ROOF) && d < USE_NEAR) {
            // Setting the count to EXAMINE_TICKS lets the next examine pass make the find at once,
            // as long as the player is still in the list passed to it.
            EXAMINE.put(p.getUUID(), EXAMINE_TICKS);
            return;
        }
        // The reading falls off with distance as 100 / (1 + d/10). At d = 10 it is 50; at d = 0 it
        // would be 100 and is clamped to 99; beyond about 1000 blocks it is held at 1.
        int pct = (int) Mth.clamp(Math.round(100.0 / (1.0 + d / 10.0)), 1, 99);
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "reads", pct)
                .withStyle(ChatFormatting.GREEN), true);
    }

    /** The current target point of the Counter, or null. */
    private static Vec3 target() {
        return switch (phase) {
            case MARKET -> MARKET;
            case ROOF -> ROOF;
            case CHASE, CAUGHT, DOOR -> BEND;
            default -> null;
        };
    }

    /** The target after the roof find. */
    static final Vec3 BEND = new Vec3(-65.5, 58, -73.5);

    /** Per player: the Counter's reading target while carried, the trail
     *  waypoint, and the lookout waypoint during the chase. */
    private static void marks(List<ServerPlayer> here) {
        Vec3 aim = target();
        String labelKey = switch (phase) {
            case MARKET -> "waypoint.melmelix.og.market";
            case ROOF -> "waypoint.melmelix.og.roof";
            case DOOR -> "waypoint.melmelix.og.door";
            default -> null;
        };
        for (ServerPlayer p : here) {
            boolean counter = TrailGearItem.carries(p, 3);
            TrailNetwork.reading(p, counter && phase != Phase.DONE ? aim : null,
                    false);
            if (labelKey != null) {
                Waypoints.set(p, "og_trail", aim.add(0, 1.2, 0), labelKey);
            } else {
                Waypoints.clear(p, "og_trail");
            }
            if (phase == Phase.CHASE && lookout != null) {
                Waypoints.set(p, "og_lookout", lookout.position().add(0, 2.2, 0),
                        "waypoint.melmelix.og.lookout");
            } else {
                Waypoints.clear(p, "og_lookout");
            }
        }
    }

    // ---- the finds ----

    /** Holding the Counter near the spot builds up ticks, walking away drains
     *  them; the first player to reach EXAMINE_TICKS makes the find. */
    private static void examine(ServerLevel level, List<ServerPlayer> here, Vec3 at,
                                Runnable found) {
        for (ServerPlayer p : here) {
            boolean close = p.position().distanceTo(at) < EXAMINE_NEAR
                    && TrailGearItem.holding(p, 3);
            int ticks = EXAMINE.getOrDefault(p.getUUID(), 0);
            // Each tick near the spot with the Counter held adds 1; each tick away or not holding
            // it takes off 2, never below 0. With 16 needed, a player who steps away briefly loses
            // progress twice as fast as it was built.
            ticks = ticks >= EXAMINE_TICKS ? ticks : close ? ticks + 1 : Math.max(0, ticks - 2);
            EXAMINE.put(p.getUUID(), ticks);
            if (ticks >= EXAMINE_TICKS) {
                // All counts are cleared before the find runs, so the next find starts from zero
                // for everyone. The return stops the loop because found may change the phase.
                EXAMINE.clear();
                found.run();
                return;
            }
        }
        if (clock % 15 == 0) {
            level.sendParticles(ParticleTypes.GLOW, at.x, at.y + 0.15, at.z, 3, 0.8, 0.05, 0.8, 0.0);
        }
    }

    /** Plays the trace sting to every player and flashes the reading at the find. */
    private static void sting(List<ServerPlayer> here, Vec3 at) {
        for (ServerPlayer p : here) {
            p.connection.send(new ClientboundSoundPacket(KolkataRegistry.TRACE_STING,
                    SoundSource.MASTER, p.getX(), p.getEyeY(), p.getZ(), 0.9F, 1.0F, p.getRandom().nextLong()));
            TrailNetwork.reading(p, at, true);
        }
    }

    private static void foundMarket(ServerLevel level, List<ServerPlayer> here) {
        markAll(MK_MARKET);
        sting(here, MARKET);
        CastEntity vendor = null;
        for (CastEntity candidate : level.getEntitiesOfClass(CastEntity.class,
                new AABB(MARKET, MARKET).inflate(14))) {
            if (candidate.role() == CastRole.KOLKATA_VENDOR) {
                vendor = candidate;
                break;
            }
        }
        for (ServerPlayer p : here) {
            p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "market")
                    .withStyle(ChatFormatting.DARK_AQUA));
            if (vendor != null) {
                CastTalk.play(p, vendor, List.of(
                        CastTalk.Line.key(CAST_PREFIX + "vendor.1"),
                        CastTalk.Line.key(CAST_PREFIX + "vendor.2")), null);
            }
        }
        toRoof(level, here, true);
    }

    private static void toRoof(ServerLevel level, List<ServerPlayer> here, boolean tell) {
        phase = Phase.ROOF;
        dress(level, ROOF, ROOF_DECALS);
        spawnLookout(level);
        if (tell) {
            for (ServerPlayer p : here) {
                p.displayClientMessage(
                        Component.translatable(MESSAGE_PREFIX + "up").withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    private static void foundRoof(ServerLevel level, List<ServerPlayer> here) {
        markAll(MK_ROOF);
        sting(here, ROOF);
        for (ServerPlayer p : here) {
            p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "roof")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        startChase(level, here, true);
    }

    /** Spawns the lookout sitting at the first route node, facing the roof
     *  find, unless he is already there. */
    private static void spawnLookout(ServerLevel level) {
        // At most one lookout exists at a time.
        if (lookout != null && !lookout.isRemoved()) return;
        double[] start = ROUTE[0];
        // Makes sure the route's start is loaded before spawning him.
        KolkataTrip.ensure(level, new Vec3(start[0], start[1], start[2]), 1);
        CastEntity entity = CastEntity.spawn(level, CastRole.KOLKATA_MAN, 7,
                start[0], start[1], start[2], -90.0F);
        entity.addTag(KolkataTrip.tag());
        entity.addTag("melmelix_og_lookout");
        // moved only by this class along the route, never by AI or gravity
        entity.setActor(true);
        entity.setNoGravity(true);
        entity.setPoseKey("sit");
        level.addFreshEntity(entity);
        KolkataTrip.track(entity);
        lookout = entity;
        entity.face(ROOF.x, ROOF.y + 1, ROOF.z);
        node = 0;
        along = 0;
    }

    // ---- THE CHASE ----

    private static void startChase(ServerLevel level, List<ServerPlayer> here, boolean flash) {
        // A resumed chase may arrive with no lookout yet.
        if (lookout == null || lookout.isRemoved()) spawnLookout(level);
        phase = Phase.CHASE;
        // Node 0 is where he sits. The chase begins with the segment into node 1.
        node = 1;
        along = 0;
        airFrom = -1;
        waiting = false;
        if (flash) {
            flashId++;
            // lightning, a shake, and a camera move in toward him and back
            Vec3 him = lookout.position().add(0, 1.0, 0);
            for (ServerPlayer p : here) {
                TrailNetwork.weather(p, rain, flashId);
                ScreenFx.shake(p, 10, 0.2F);
                Vec3 eye = p.getEyePosition();
                Vec3 to = eye.subtract(him);
                // The camera stops halfway between the player and him, but never more than 5
                // blocks from him, and raised 0.6.
                Vec3 near = him.add(to.normalize()
                        .scale(Math.min(5.0, to.length() * 0.5))).add(0, 0.6, 0);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        new SceneCam.Key(eye, p.getYRot(), p.getXRot(), 0),
                        new SceneCam.Key(eye, KolkataTrip.yaw(eye, him),
                                KolkataTrip.pitch(eye, him), 8),
                        new SceneCam.Key(near, KolkataTrip.yaw(near, him),
                                KolkataTrip.pitch(near, him), 22),
                        // a slight yaw drift keeps the hold from reading as frozen
                        new SceneCam.Key(near, KolkataTrip.yaw(near, him) + 2.0F,
                                KolkataTrip.pitch(near, him), 30),
                        new SceneCam.Key(eye, KolkataTrip.yaw(eye, him),
                                KolkataTrip.pitch(eye, him), 14)), -1, true, true));
            }
            // He holds still for the 74-tick reveal.
            holdUntil = clock + REVEAL_TICKS;
            // Pushes the next random thunder past the reveal's own flashes.
            nextThunder = clock + 400;
        } else {
            // Without the reveal he stands at once.
            lookout.setPoseKey("");
        }
        for (ServerPlayer p : here) {
            CastTalk.play(p, lookout, List.of(
                    CastTalk.Line.key(CAST_PREFIX + "spotted")), null);
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "chase")
                    .withStyle(ChatFormatting.GOLD), true);
            TrailNetwork.mood(p, false, 1);
        }
    }

    /** Position along the route: grounded nodes lerp; airborne nodes ride an arc
     *  that peaks early and falls into the landing, so flights read as leaps. */
    private static Vec3 posAt(int index, double frac) {
        // For index 0 the previous node is the node itself, so the result is that node's position
        // for any frac.
        double[] prev = ROUTE[Math.max(0, index - 1)];
        double[] next = ROUTE[index];
        double x = Mth.lerp(frac, prev[0], next[0]);
        double z = Mth.lerp(frac, prev[2], next[2]);
        int mode = (int) next[3];
        double y;
        if (mode == RUN) {
            y = Mth.lerp(frac, prev[1], next[1]);
        } else {
            double peak = mode == LEAP ? 1.4 : 0.7;
            double rise = Math.max(prev[1], next[1]) + peak;
            // The arc rises over the first 35% of the flight with an ease-out and falls over the
            // remaining 65% with an ease-in. A hop from y 86 to 87 peaks at 87 + 0.7 = 87.7 when
            // frac is 0.35, then drops to 87.
            if (frac < 0.35) {
                double k = frac / 0.35;
                y = Mth.lerp(1 - (1 - k) * (1 - k), prev[1], rise); // launch
            } else {
                double k = (frac - 0.35) / 0.65;
                y = Mth.lerp(k * k, rise, next[1]); // fall
            }
        }
        return new Vec3(x, y, z);
    }

    /** Horizontal length of the segment entering {@code index}. */
    private static double segLen(int index) {
        // Needs index >= 1. The chase always sets node to at least 1 before calling this.
        double[] prev = ROUTE[index - 1];
        double[] next = ROUTE[index];
        return Math.max(0.05, Math.sqrt((next[0] - prev[0]) * (next[0] - prev[0])
                + (next[2] - prev[2]) * (next[2] - prev[2])));
    }

    private static void chase(ServerLevel level, List<ServerPlayer> here) {
        if (lookout == null || lookout.isRemoved()) {
            int reached = node;
            spawnLookout(level);
            // A lookout respawned mid-chase starts at the route start, but the node reached so far
            // is kept; past the route's end he takes up its last segment again.
            node = Math.max(1, Math.min(reached, ROUTE.length - 1));
            lookout.setPoseKey("");
            holdUntil = -1;
        }
        // during the reveal he holds still; a second flash, then he stands and turns
        if (holdUntil >= 0) {
            // Reveal timing: a second flash 34 ticks before the hold ends, then 16 ticks before
            // the end he stands and turns to the nearest player.
            if (clock == holdUntil - 34) {
                flashId++;
                for (ServerPlayer p : here) TrailNetwork.weather(p, rain, flashId);
            }
            if (clock == holdUntil - 16) {
                lookout.setPoseKey("");
                Vec3 nearest = nearestPos(here, lookout.position());
                lookout.face(nearest.x, nearest.y + 1.5, nearest.z);
            }
            // Until holdUntil he is neither moved nor catchable.
            if (clock < holdUntil) return;
            holdUntil = -1;
        }
        Vec3 me = lookout.position();
        double near = Double.MAX_VALUE;
        ServerPlayer catcher = null;
        for (ServerPlayer p : here) {
            double d = p.position().distanceTo(me);
            if (d < near) near = d;
            double dh = Math.sqrt((p.getX() - me.x) * (p.getX() - me.x)
                    + (p.getZ() - me.z) * (p.getZ() - me.z));
            // No catch is possible while he is airborne (airFrom set). A player must also be
            // within 2 blocks vertically, so someone standing under a roof he runs over does not
            // count.
            if (dh < CATCH && Math.abs(p.getY() - me.y) < 2.0 && airFrom < 0) {
                catcher = p;
            }
        }

        // node equals ROUTE.length once the last segment is done. posAt must not be called with
        // that index.
        boolean end = node >= ROUTE.length;
        // Once past the last node, coming within CORNERED of him (by full 3D distance) ends the
        // chase as a corner, with no catcher.
        if (catcher != null || (end && near < CORNERED)) {
            caughtBy(level, here, catcher);
            return;
        }
        if (end) {
            // at the route's end he stands, breathing, facing the nearest player
            lookout.face(nearestPos(here, me).x, me.y + 1.5, nearestPos(here, me).z);
            if (clock % 40 == 0) {
                lookout.level().playSound(null, me.x, me.y + 1, me.z,
                        SoundEvents.PLAYER_BREATH, SoundSource.NEUTRAL, 0.6F, 1.1F);
            }
            return;
        }

        int mode = (int) ROUTE[node][3];
        boolean air = mode != RUN;

        // flights have a fixed duration; on the ground the pace follows the
        // players, with a wait when they fall too far behind
        double pace;
        if (air) {
            // A flight takes the same number of ticks whatever its length: a hop 7, a leap 18.
            pace = 1.0 / (mode == LEAP ? LEAP_TICKS : HOP_TICKS);
        } else {
            // Hysteresis: he starts waiting past 26 blocks and only runs on once a player is
            // within 18, so a player hovering near one edge does not toggle him every tick.
            if (waiting && near < D_RESUME) waiting = false;
            if (!waiting && near > D_FAR) {
                waiting = true;
                // The taunt plays only on the first wait of a scene. clearState resets the flag.
                if (!toldWait) {
                    toldWait = true;
                    for (ServerPlayer p : here) {
                        CastTalk.play(p, lookout,
                                List.of(CastTalk.Line.key(CAST_PREFIX + "taunt")), null);
                    }
                }
            }
            double base = near < D_BURST ? PACE_BURST
                    : near < D_CLOSE ? PACE_CLOSE
                    : (near < D_NEAR ? PACE_NEAR : PACE_FAR);
            // Ground pace is a distance per tick, so it is divided by the segment length to get a
            // fraction per tick. For example, PACE_CLOSE on a 4-block segment gives 0.265 / 4 ≈
            // 0.066, about 15 ticks. The 0.05 floor in segLen caps this at 0.31 / 0.05 = 6.2.
            pace = waiting ? 0 : base / segLen(node);
        }

        // airFrom records the tick a flight began. It is cleared each time a node is passed.
        if (air && airFrom < 0) airFrom = clock;
        along += pace;
        // Carries any overshoot into the next segment. A flight always restarts its segment at 0.
        // A ground segment keeps the overshoot but caps it at 0.99, so a single tick on the ground
        // can never complete the next segment as well.
        while (along >= 1.0 && node < ROUTE.length) {
            along -= 1.0;
            // Only a LEAP node plays the landing effect, and it plays once, when that node is
            // reached.
            if (ROUTE[node][3] == LEAP) {
                landing(level, new Vec3(ROUTE[node][0], ROUTE[node][1], ROUTE[node][2]));
            }
            node++;
            airFrom = -1;
            // a flight starts its segment from the beginning
            if (node < ROUTE.length && ROUTE[node][3] != RUN) {
                along = 0;
            } else {
                along = Math.min(along, 0.99);
            }
        }
        // At the end he is pinned to the last node without turning, and the caller returns before
        // posAt could index past the array.
        if (node >= ROUTE.length) {
            double[] last = ROUTE[ROUTE.length - 1];
            place(new Vec3(last[0], last[1], last[2]), null);
            return;
        }

        Vec3 at = posAt(node, Math.min(1.0, along));
        // Looking 0.2 of a segment ahead makes him face along his path, including the arc of a
        // flight.
        Vec3 ahead = posAt(node, Math.min(1.0, along + 0.2));
        // while waiting he looks at the nearest player, otherwise ahead
        place(at, waiting ? nearestPos(here, at) : ahead);

        if (waiting && clock % 30 == 0) {
            level.playSound(null, at.x, at.y + 1, at.z, SoundEvents.PLAYER_BREATH,
                    SoundSource.NEUTRAL, 0.5F, 1.2F);
        }
        if (!air && !waiting && clock % 4 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.05, at.z, 4, 0.2, 0.0, 0.2, 0.0);
        }
    }

    /** Position of the nearest player, or a point beside {@code from} when none. */
    private static Vec3 nearestPos(List<ServerPlayer> players, Vec3 from) {
        // With no players this returns a point one block east of from, so callers always get a
        // non-null point to face.
        Vec3 best = from.add(1, 0, 0);
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            double d = p.position().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = p.position();
            }
        }
        return best;
    }

    /** Moves the lookout and clears his motion; turns him toward {@code look}
     *  unless it is null. */
    private static void place(Vec3 at, Vec3 look) {
        lookout.setPos(at.x, at.y, at.z);
        // Motion is zeroed so nothing carries him off his set position between ticks.
        lookout.setDeltaMovement(Vec3.ZERO);
        if (look != null) {
            float yaw = KolkataTrip.yaw(at, look);
            lookout.setYRot(yaw);
            lookout.setYHeadRot(yaw);
            lookout.setYBodyRot(yaw);
        }
    }

    /** Sound and splash of a leap's landing. */
    private static void landing(ServerLevel level, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GRASS_BREAK,
                SoundSource.NEUTRAL, 1.0F, 0.8F);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.1, at.z, 14, 0.5, 0.1, 0.5, 0.1);
    }

    // ---- THE CATCH ----

    private static void caughtBy(ServerLevel level, List<ServerPlayer> here, ServerPlayer catcher) {
        phase = Phase.CAUGHT;
        caughtAt = clock;
        Vec3 me = lookout.position();
        // he sits down; caught mid-air or just above the street, he is set
        // down on the block below
        lookout.setPoseKey("sit");
        Vec3 ground = me;
        // Caught mid-flight, or standing between 64.5 and 66 just above the street, he is floored
        // to a whole block so the seated pose rests on the ground.
        if (airFrom >= 0 || (me.y > 64.5 && me.y < 66)) {
            ground = new Vec3(me.x, Math.floor(me.y), me.z);
        }
        place(ground, catcher != null ? catcher.position() : nearestPos(here, me));
        level.playSound(null, me.x, me.y, me.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.NEUTRAL, 1.0F, 0.8F);
        level.sendParticles(ParticleTypes.SPLASH, me.x, me.y + 0.1, me.z, 20, 0.5, 0.1, 0.5, 0.1);

        String first = catcher != null ? "caught" : "cornered";
        List<CastTalk.Line> lines = List.of(
                CastTalk.Line.key(CAST_PREFIX + first),
                CastTalk.Line.key(CAST_PREFIX + "talk.1"),
                CastTalk.Line.key(CAST_PREFIX + "talk.2"),
                CastTalk.Line.key(CAST_PREFIX + "talk.3"),
                CastTalk.Line.key(CAST_PREFIX + "talk.4"));

        // camera for nearby players: from high on the catcher's side down to
        // a low view of his face, then a short hold
        caughtTalk = 0;
        Vec3 face = ground.add(0, 0.9, 0);
        Vec3 from = catcher != null ? catcher.position() : nearestPos(here, me);
        Vec3 side = from.subtract(ground).multiply(1, 0, 1);
        // If the catcher stands directly over him, the horizontal offset is near zero and cannot
        // be normalized, so +x is used as the side instead.
        side = (side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize());
        Vec3 low = ground.add(side.scale(2.4)).add(0, 1.1, 0);
        Vec3 high = ground.add(side.scale(3.2)).add(0, 2.4, 0);
        for (ServerPlayer p : here) {
            // Only players within 24 blocks get the camera move; everyone still gets the sound,
            // the talk and the mood change.
            if (p.distanceToSqr(ground) < 24 * 24) {
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        new SceneCam.Key(high, KolkataTrip.yaw(high, face),
                                KolkataTrip.pitch(high, face), 0),
                        new SceneCam.Key(low, KolkataTrip.yaw(low, face),
                                KolkataTrip.pitch(low, face), 40),
                        new SceneCam.Key(low, KolkataTrip.yaw(low, face) + 3.0F,
                                KolkataTrip.pitch(low, face), 50)), -1, true, true));
            }
            TrailNetwork.mood(p, false, 0);
            p.connection.send(new ClientboundSoundPacket(KolkataRegistry.CHASE_END,
                    SoundSource.MASTER, p.getX(), p.getEyeY(), p.getZ(), 0.9F, 1.0F, p.getRandom().nextLong()));
            Waypoints.clear(p, "og_lookout");
            // Each player's talk increments caughtTalk when it finishes, so the first finished
            // talk moves the scene on.
            CastTalk.play(p, lookout, lines, () -> caughtTalk++);
        }
    }

    private static void caught(ServerLevel level, List<ServerPlayer> here) {
        // he keeps facing the nearest player
        if (lookout != null && !lookout.isRemoved() && clock % 5 == 0) {
            Vec3 nearest = nearestPos(here, lookout.position());
            lookout.face(nearest.x, nearest.y + 1.5, nearest.z);
        }
        // on to the door once the talk's callback fired, or after 600 ticks
        if (caughtTalk > 0 || clock - caughtAt > 600) {
            markAll(MK_CAUGHT);
            phase = Phase.DOOR;
            for (ServerPlayer p : here) {
                p.sendSystemMessage(Component.translatable(MESSAGE_PREFIX + "door")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    // ---- weather and thunder flashes ----

    private static void weather(ServerLevel level, List<ServerPlayer> here) {
        if (rain >= 0.99F && clock >= nextThunder) {
            // Thunder only comes in a full pour, at a random gap of 260 to 779 ticks.
            nextThunder = clock + 260 + level.getRandom().nextInt(520);
            flashId++;
            sendWeather(here, true);
            return;
        }
        // Resends the rain every 100 ticks, even without thunder, so clients that missed a packet
        // catch up.
        if (clock % 100 == 0) sendWeather(here, false); // keepalive, no flash
    }

    /** Sends the current rain to a player arriving in the city. */
    static void landed(ServerPlayer p) {
        TrailNetwork.weather(p, rain, 0);
    }

    private static void sendWeather(List<ServerPlayer> here, boolean flash) {
        for (ServerPlayer p : here) {
            // no rain in the facility
            if (Kolkata.facility(p.getX())) continue;
            TrailNetwork.weather(p, rain, flash ? flashId : 0);
        }
    }

    // ---- decals + puddles ----

    private static void dress(ServerLevel level, Vec3 at, int[][] decals) {
        BlockPos center = BlockPos.containing(at);
        KolkataTrip.ensure(level, at, 1);
        for (int[] decal : decals) {
            BlockPos want = center.offset(decal[1], 0, decal[2]);
            BlockPos spot = FacilityDread.floorSpot(level, want, 1);
            // A spot already in PLACED is skipped. Recording it again would store the decal itself
            // as the "original" block and lose the real one.
            if (spot == null || PLACED.containsKey(spot)) continue;
            PLACED.put(spot, level.getBlockState(spot));
            BlockState plate = KolkataRegistry.DECAL.get().defaultBlockState()
                    .setValue(DecalBlock.FACING, Direction.UP)
                    .setValue(DecalBlock.KIND, decal[0]);
            level.setBlock(spot, plate, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Puddles along the ground part of the route. */
    private static void puddles(ServerLevel level) {
        // Only segments from node 14 onward are used, which is the street-level part of the route.
        for (int i = 14; i + 1 < ROUTE.length; i++) {
            double[] a = ROUTE[i];
            double[] b = ROUTE[i + 1];
            double len = Math.hypot(b[0] - a[0], b[2] - a[2]);
            // One puddle every 7 blocks, starting 2 blocks into each segment. Segments shorter
            // than 2 blocks get none.
            for (double d = 2; d < len; d += 7) {
                double frac = d / len;
                // offset to one side of the path, alternating
                int side = ((int) (a[2] + d)) % 2 == 0 ? 1 : -1;
                BlockPos want = BlockPos.containing(Mth.lerp(frac, a[0], b[0]) + side,
                        a[1], Mth.lerp(frac, a[2], b[2]));
                KolkataTrip.ensure(level, Vec3.atCenterOf(want), 0);
                BlockPos spot = FacilityDread.floorSpot(level, want, 1);
                if (spot == null || PLACED.containsKey(spot)) continue;
                PLACED.put(spot, level.getBlockState(spot));
                BlockState puddle = KolkataRegistry.DECAL.get().defaultBlockState()
                        .setValue(DecalBlock.FACING, Direction.UP)
                        .setValue(DecalBlock.KIND, 10);
                level.setBlock(spot, puddle, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    private static void takeUp(ServerLevel level) {
        if (level != null) {
            for (Map.Entry<BlockPos, BlockState> entry : PLACED.entrySet()) {
                // A block is put back only if it is loaded and still a decal. Anything that
                // replaced the decal since is left alone.
                if (level.isLoaded(entry.getKey())
                        && level.getBlockState(entry.getKey()).is(KolkataRegistry.DECAL.get())) {
                    level.setBlock(entry.getKey(), entry.getValue(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        // Cleared even when the level is null, so stale positions never carry over.
        PLACED.clear();
    }

    /** Whether the roofline check has run since the server started. */
    private static boolean roofChecked;

    /** Worlds built before the lookout's roofline get it laid: when the marker
     *  block doesn't match the city plan, the roofline boxes are rebuilt. */
    private static void ensureRoofline(ServerLevel level) {
        // Runs once per server run. onServerStopped resets the flag.
        if (roofChecked) return;
        roofChecked = true;
        Realm realm = Realm.of(Kolkata.KEY);
        if (realm == null) return;

        BlockPos marker = new BlockPos(-14, 86, 34);
        // Loads the marker's chunk so the block read below is the real one.
        level.getChunk(marker);
        BlockState want = KolkataPalette.state(
                CityPlan.at(marker.getX(), marker.getY(), marker.getZ()));
        // When the city plan has no block at the marker, or the world already matches, nothing is
        // rebuilt.
        if (want == null || level.getBlockState(marker) == want) return;

        KolkataTrip.LOG.info("Infinity Bound: Kolkata predates the lookout's roofline; "
                + "laying its boards");
        for (int[] box : CityRoofline.BOXES) {
            realm.rebuild(level, box[0], box[1], box[2], box[3], box[4], box[5], false);
        }
    }

    /** Trip members on the city side take no fall damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingIncomingDamageEvent event) {
        // Only players are affected. Fall damage is cancelled only for trip members on the city
        // side of the city level.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!Kolkata.isLevel(p.level()) || Kolkata.facility(p.getX())
                || !KolkataTrip.member(p)) return;
        if (event.getSource().is(DamageTypeTags.IS_FALL)) event.setCanceled(true);
    }

    /** Debug status line. */
    static String status() {
        return "phase " + phase + ", rain " + rain + ", node "
                + node + "/" + ROUTE.length + ", waiting " + waiting
                + ", lookout " + (lookout != null && !lookout.isRemoved());
    }

    /** Debug: jumps the scene to a phase. Returns false when no one is in the
     *  city, the name is unknown, or the phase doesn't allow it. */
    static boolean force(ServerLevel level, ServerPlayer caller, String what) {
        List<ServerPlayer> here = cityPresent();
        if (here.isEmpty()) return false;
        switch (what) {
            case "begin" -> {
                KolkataTrip.markAll(1017813515785732096L);
                begin(level);
            }
            case "roof" -> {
                // Each forced step first begins the trail if idle, so the rain and market decals
                // are in place.
                if (phase == Phase.IDLE) begin(level);
                markAll(MK_MARKET);
                toRoof(level, here, true);
                KolkataTrip.put(caller, level, ROOF.add(1.5, 0, 0), 90);
            }
            case "chase" -> {
                if (phase == Phase.IDLE) begin(level);
                markAll(MK_MARKET);
                toRoof(level, here, false);
                KolkataTrip.put(caller, level, ROOF, 90);
                foundRoof(level, here);
            }
            case "caught" -> {
                // A catch can only be forced during the chase.
                if (phase != Phase.CHASE) return false;
                caughtBy(level, here, caller);
            }
            default -> { return false; }
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Forgets placed decals without restoring them. onServerStopping has already put them
        // back.
        PLACED.clear();
        clearState();
        roofChecked = false;
    }
}
