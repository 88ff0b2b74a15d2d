package com.melmelix.kolkata;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flight.Flight;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.kolkata.hunt.GasChambers;
import com.melmelix.npc.Dialogue;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Sun's Getting Real Low — the Kolkata wake-up scene.
 *
 * <p>Banner is rolled out on a gurney, the Director thanks the group, and
 * on the surface the gamma cell is lifted away by helicopter. A second
 * helicopter then lands on the pad, takes the players aboard and climbs
 * out, at which point they are flown home.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SunsGoingDown {

    private SunsGoingDown() {
    }

    // ------------------------------------------------------- the layout

    public static final int STRAPS = 1;

    public static final int LINE = 1;

    static final int ROTORS = 1;

    /** How far the lifting helicopter hangs above the cell. */
    public static final double CELL_HANG = 9.0;


    static final String TAG = "melmelix_sgd";

    /** Use key of the ride-home helicopter. */
    static final String USE = "kolkata_sgd_ride";

    private static final String M = "message.melmelix.kolkata.sgd.";
    private static final String D = "cast.melmelix.director.sgd.";
    private static final String A = "cast.melmelix.agent.sgd.";

    /** Ground height of the yard. */
    private static final double GROUND = 64.0;

    /** Where the group is put on the surface. */
    static final Vec3 GROUP_AT = new Vec3(-65.5, GROUND, -58.5);

    /** Facing south. */
    static final float GROUP_YAW = 0f;

    /** Where the Director stands on the surface. */
    static final Vec3 DIRECTOR_YARD = new Vec3(-61.5, GROUND, -57.5);

    /** Where the gamma cell sits in the yard. */
    static final Vec3 CELL_AT = new Vec3(-72.5, GROUND, -50.5);

    /** The yaw the cell turns to as it lifts. */
    static final float CELL_OUT_YAW = 90f;

    /** The helicopter pad. */
    static final Vec3 PAD = new Vec3(-64.5, GROUND, -52.5);

    /** The helicopter's yaw on the pad. */
    static final float PAD_YAW = -90f;

    /** Boxes (min x, min z, max x, max z) cleared of loose blocks before the surface scene. */
    private static final int[][] CLEAR = {
            {-73, -56, -58, -49},
            {-69, -61, -60, -57},
            {-75, -53, -70, -48},
    };

    /** {@code {x, z, yaw}} — the agents standing around the yard. */
    private static final double[][] YARD_AGENTS = {
            {-74.5, -52.5, -45},
            {-70.5, -48.5, 160},
            {-62.5, -60.5, 30},
            {-49.5, -60.5, 90},
    };

    // ------------------------------------------------------- the timings

    static final int WAKE_HOLD = 50;      // the opaque hold at the start
    static final int WAKE_IN = 90;        // the fade in

    static final int CAM_LOW = 100;       // rise from the ground
    static final int CAM_MOVE = 60;       // arc in close
    static final int CAM_HOLD = 90;       // the push in on Banner
    static final int CAM_BACK = 40;       // back to first person

    static final int T_TITLE = 115;       // the title card, over the roll-out
    static final int T_GURNEY = 100;      // the gurney rolls in to Banner

    static final int T_LIFT = 175;        // Banner onto the gurney
    static final int LIFT_LEN = 12;

    static final int T_DIRECTOR = 250;    // the Director walks in
    static final int T_TALK_LATEST = 400; // latest start of the thanks

    static final double GURNEY_SPEED = 0.075;    // the carry, node to node
    static final double GURNEY_IN_SPEED = 0.11;  // the rush in

    static final float GURNEY_TURN = 4f;  // °/tick

    static final int TALK_MIN = 60;
    static final int TALK_MAX = 900;

    static final int RISE = 70;
    static final int LIFT = 240;          // total lift duration
    static final int INBOUND = 170;
    static final int BOARD_WAIT = 600;

    static final int CLIMB = 150;
    static final int FLY_HOME_AT = 95;    // when the players are sent home

    // ------------------------------------------------------- seating

    /** Range within which stragglers are seated when boarding times out. */
    static final double AUTO_SEAT_RANGE = 24.0;

    // ------------------------------------------------------- state

    enum Phase {
        WAKE,        // waking up, Banner rolled out on the gurney
        THANKS,      // the Director's thanks
        TO_SURFACE,  // fading to the surface
        SURFACE,     // the Director's surface talk
        HOOK,        // the cell is chained on
        LIFT,        // the cell is lifted away
        INBOUND,     // the ride-home helicopter lands
        BOARD,       // waiting for players to board
        TAKEOFF,     // climb-out and release
        DONE
    }

    /** One run of The Sun's Getting Real Low. */
    static final class Scene {
        final ServerLevel level;
        Phase phase = Phase.WAKE;
        int t;
        int empty;

        /** Where Banner lies at the start. */
        final Vec3 bannerAt;
        final float bannerYaw;
        /** The path the gurney rolls out along; the last node is the door. */
        final List<Vec3> wayOut;

        /** Everything this scene spawns, for teardown. */
        final List<Entity> mine = new ArrayList<>();

        CastEntity banner;
        CastEntity director;
        CastEntity medicA, medicB;
        final List<CastEntity> agents = new ArrayList<>();

        SetVehicleEntity gurney;
        SetVehicleEntity cell;
        SetVehicleEntity cellHeli;
        SetVehicleEntity heli;

        /** Index of the leg the gurney is rolling to; {@code -1} until it moves. */
        int gurneyLeg = -1;
        boolean lifted;
        boolean strapped;
        boolean gurneyOut;
        boolean talked;
        float cellYaw0;

        /** Whether we are tearing down deliberately (a legitimate dismount). */
        boolean releasing;

        Scene(ServerLevel level, Vec3 bannerAt, float bannerYaw, List<Vec3> wayOut) {
            this.level = level;
            this.bannerAt = bannerAt;
            this.bannerYaw = bannerYaw;
            this.wayOut = wayOut;
        }

        void go(Phase p) {
            phase = p;
            t = 0;
        }
    }

    private static Scene scene;

    /** Our live vehicles, by UUID; tagged vehicles not in here are refused on join. */
    private static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();

    /** Players to tell they are home, by the server tick to tell them at. */
    private static final Map<UUID, Integer> TELL_AT = new ConcurrentHashMap<>();

    public static boolean running() {
        return scene != null;
    }

    // ------------------------------------------------------- wiring

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        SetVehicleEntity.onUse(USE, SunsGoingDown::useRide);
    }

    /**
     * Begin the opening for an already-staged group.
     *
     * @param bannerAt where Banner lies
     * @param bannerYaw Banner's facing
     * @param wayOut the gurney's path out; the last node is the door
     */
    public static void begin(ServerLevel level, List<ServerPlayer> group,
            Vec3 bannerAt, float bannerYaw, List<Vec3> wayOut) {
        if (level == null || !Kolkata.isLevel(level) || group.isEmpty()) {
            return;
        }
        // Only one scene runs at a time; a new begin tears down the old one first.
        if (scene != null) {
            abort();
        }
        // An empty or null path is replaced by Banner's own spot, so the door is bannerAt and the
        // roll-out has a single node; the copy keeps later changes by the caller out of the scene.
        List<Vec3> way = wayOut == null || wayOut.isEmpty() ? List.of(bannerAt) : List.copyOf(wayOut);
        Scene s = new Scene(level, bannerAt, bannerYaw, way);
        scene = s;

        GasChambers.clearGas();

        List<ServerPlayer> here = here(group);
        Fade.fade(here, 0, WAKE_HOLD, WAKE_IN, 0, null);
        for (ServerPlayer p : here) {
            CastTalk.stop(p);
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 260, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 320, 1, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 320, 0, false, false));
        }
        hear(here, LabSounds.RING, 0.7f, 0.9f);

        // Clear any Banner left over nearby before spawning ours.
        for (CastEntity old : level.getEntitiesOfClass(CastEntity.class,
                new AABB(bannerAt, bannerAt).inflate(6), x -> x.role() == CastRole.KOLKATA_BANNER)) {
            old.discard();
        }
        s.banner = actor(s, CastRole.KOLKATA_BANNER, 0, bannerAt, bannerYaw, "lie");
        s.banner.setCustomName(null);

        // Medics and agents come in from the door and gather round him.
        Vec3 door = way.get(way.size() - 1);
        Vec3 fwd = dir(bannerYaw);
        // side is fwd turned 90 degrees flat, so for yaw 0 (fwd 0,0,1) side is (-1,0,0).
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 mid = bannerAt.add(fwd.scale(0.9));
        s.medicA = actor(s, CastRole.MEDIC, 0, door, bannerYaw, "");
        s.medicB = actor(s, CastRole.MEDIC, 1, door.add(side.scale(0.8)), bannerYaw, "");
        walk(s.medicA, mid.add(side.scale(-0.95)), 1.15);
        walk(s.medicB, mid.add(fwd.scale(1.3)), 1.15);

        double[][] ring = {{2.6, 2.4}, {-2.8, 0.6}, {3.2, -1.6}, {-2.4, 3.6}};
        CastRole[] roles = {CastRole.AGENT, CastRole.AGENT_F, CastRole.AGENT, CastRole.AGENT_F};
        for (int i = 0; i < ring.length; i++) {
            // The agents start out alternating 0.7 blocks to either side of the door.
            CastEntity a = actor(s, roles[i], i, door.add(side.scale((i % 2 == 0 ? 1 : -1) * 0.7)), bannerYaw, "");
            walk(a, mid.add(side.scale(ring[i][0])).add(fwd.scale(ring[i][1])), 1.0 + i * 0.05);
            s.agents.add(a);
        }

        // The gurney waits at the first node of the way out.
        s.gurney = vehicle(s, SetVehicleKind.STRETCHER, way.get(0), KolkataTrip.yaw(way.get(0), bannerAt), "");

        // The wake-up camera, from the first player's position.
        ServerPlayer first = here.isEmpty() ? group.get(0) : here.get(0);
        Vec3 eye = first.position();
        Vec3 low = eye.add(0, 0.3, 0);
        Vec3 sit = eye.add(0, 0.95, 0);
        Vec3 close = mid.add(side.scale(2.6)).add(fwd.scale(0.4)).add(0, 1.55, 0);
        Vec3 onHim = mid.add(0, 0.5, 0);
        Vec3 back = eye.add(0, 1.62, 0);
        SceneCam.play(here, new SceneCam.Path(List.of(
                key(low, bannerAt.add(0, 2.4, 0), 0),             // at the ground
                key(sit, mid.add(0, 0.7, 0), CAM_LOW),            // rise to sitting height
                key(close, onHim, CAM_MOVE),                      // arc in, level
                key(close.add(side.scale(0.4)).add(0, 0.15, 0), onHim, CAM_HOLD),
                key(back, onHim, CAM_BACK)                        // back to first person
        ), -1, true, false));
    }

    // ------------------------------------------------------- ticking

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!TELL_AT.isEmpty()) {
            int now = server.getTickCount();
            // Each due entry is removed whether or not the player is found or on the Helicarrier
            // level, so the message is sent at most once.
            TELL_AT.entrySet().removeIf(e -> {
                if (now < e.getValue()) {
                    return false;
                }
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null && Helicarrier.isLevel(p.level())) {
                    p.displayClientMessage(Component.translatable(M + "home")
                            .withStyle(ChatFormatting.AQUA), true);
                    p.sendSystemMessage(Component.translatable(M + "home")
                            .withStyle(ChatFormatting.AQUA));
                }
                return true;
            });
        }

        Scene s = scene;
        if (s == null) {
            return;
        }
        try {
            // When the trip is no longer busy the scene aborts, so it never outlives the trip.
            if (!KolkataTrip.busy()) {
                // The trip ended under us.
                abort();
                return;
            }
            List<ServerPlayer> here = KolkataTrip.present();
            // TO_SURFACE and DONE keep ticking with nobody present, so the fade timeout and the
            // final teardown still run.
            if (here.isEmpty() && s.phase != Phase.TO_SURFACE && s.phase != Phase.DONE) {
                // Nobody here: wait a while for someone to come back, then
                // stand down.
                if (++s.empty > 100) {
                    abort();
                }
                return;
            }
            s.empty = 0;
            // The phase clock only advances on ticks that reach the phase code; empty ticks do not
            // count towards phase timings.
            s.t++;
            tick(s, here);
        } catch (RuntimeException e) {
            KolkataTrip.LOG.error("Infinity Bound: The Sun's Getting Real Low's tick failed", e);
            abort();
        }
    }

    private static void tick(Scene s, List<ServerPlayer> here) {
        switch (s.phase) {
            case WAKE -> wake(s, here);
            case THANKS -> thanks(s, here);
            case TO_SURFACE -> {
                if (s.t > 200) {
                    // The fade never handed over to the surface; give up
                    // rather than leave the scene stuck.
                    abort();
                }
            }
            case SURFACE -> surface(s, here);
            case HOOK -> hook(s, here);
            case LIFT -> lift(s, here);
            case INBOUND -> inbound(s, here);
            case BOARD -> board(s, here);
            case TAKEOFF -> takeoff(s, here);
            case DONE -> {
                if (s.t > 60) {
                    finish();
                }
            }
            default -> {
            }
        }
        rotors(s);
    }

    // --------------------------------------------------------------- wake

    private static void wake(Scene s, List<ServerPlayer> here) {
        int t = s.t;
        Vec3 fwd = dir(s.bannerYaw);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);

        // The title goes up over the roll-out.
        if (t == T_TITLE) {
            for (ServerPlayer p : here) {
                TitleCard.show(p, Component.translatable("title.melmelix.kolkata.sgd"),
                        Component.translatable("title.melmelix.kolkata.sgd.sub"), CAM_LOW + 10);
            }
        }

        // 62 ticks: the first agent line comes twelve ticks after the opaque hold ends.
        if (t == WAKE_HOLD + 12) {
            say(here, first(s.agents), A + "1");
        }
        if (t == 105) {
            say(here, s.medicA, A + "2");
            pose(s.medicA, "hold");
            pose(s.medicB, "hold");
        }
        if (t == 150) {
            say(here, s.agents.size() > 2 ? s.agents.get(2) : s.medicB, A + "3");
        }

        // Anyone standing still keeps facing Banner.
        if (t % 10 == 0 && t < 205) {
            Vec3 at = s.bannerAt.add(fwd.scale(0.9));
            for (CastEntity a : s.agents) {
                if (a != null && !a.walking() && !a.isRemoved()) {
                    a.face(at.x, at.y + 0.3, at.z);
                }
            }
            for (CastEntity m : new CastEntity[] {s.medicA, s.medicB}) {
                if (m != null && !m.walking() && !m.isRemoved()) {
                    m.face(at.x, at.y, at.z);
                }
            }
        }

        // The gurney comes up to him and eases alongside.
        Vec3 load = s.bannerAt.add(fwd.scale(0.95)).add(side.scale(1.15));
        // The gurney rolls to the load point each tick until Banner is lifted; roll settles it
        // onto Banner's yaw.
        if (t >= T_GURNEY && !s.lifted && s.gurney != null) {
            roll(s.gurney, load, s.bannerYaw, GURNEY_IN_SPEED, true);
        }

        // The lift: eased in and out, with a small rise along the way.
        if (t >= T_LIFT && t < T_LIFT + LIFT_LEN && s.banner != null && s.gurney != null) {
            // u runs from 1/12 to 1 over the lift, so the last step lands exactly on the seat.
            float u = (t - T_LIFT + 1) / (float) LIFT_LEN;
            // Smoothstep: for u = 0.5, e = 0.25 * 2 = 0.5, with zero speed at both ends.
            float e = u * u * (3 - 2 * u);
            Vec3 seat = seatOf(s.gurney);
            Vec3 at = s.bannerAt.add(seat.subtract(s.bannerAt).scale(e))
                    .add(0, Math.sin(u * Math.PI) * 0.35, 0);
            s.banner.setNoGravity(true);
            s.banner.moveTo(at.x, at.y, at.z, s.gurney.getYRot(), 0);
            face(s.banner, s.bannerYaw + Mth.wrapDegrees(s.gurney.getYRot() - s.bannerYaw) * e);
        }

        // Seat him on the gurney.
        if (t == T_LIFT + LIFT_LEN && s.banner != null && s.gurney != null) {
            s.lifted = true;
            // The gurney is made boardable only for this forced ride, then closed again.
            s.gurney.setBoardable(true);
            s.banner.startRiding(s.gurney, true);
            s.gurney.setBoardable(false);
            sound(s.level, s.gurney.position(), SoundEvents.IRON_TRAPDOOR_CLOSE, 0.6f, 1.4f);
        }

        // Strap him in: three buckle clicks, then the medic's line.
        if (s.lifted && !s.strapped && t >= 195 && s.gurney != null) {
            // Clicks at k = 0, 5 and 10 with pitch rising by 0.15; at k = 10 he is strapped and
            // the roll-out can begin.
            int k = t - 195;
            if (k % 5 == 0 && k <= 10) {
                s.level.playSound(null, s.gurney.getX(), s.gurney.getY() + 1.0, s.gurney.getZ(),
                        SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.NEUTRAL, 0.9f, 0.8f + k * 0.03f);
            }
            if (k == 10) {
                s.strapped = true;
                s.gurney.setState(1);
                say(here, s.medicB, A + "4");
            }
        }

        // Roll the gurney out, node to node, with the medics and two agents
        // walking alongside.
        carry(s);

        // The Director walks in from the door towards the group.
        if (t == T_DIRECTOR) {
            Vec3 door = s.wayOut.get(s.wayOut.size() - 1);
            s.director = actor(s, CastRole.DIRECTOR, 0, door, s.bannerYaw, "");
            Vec3 c = centre(here);
            // The Director stops 2.6 blocks from the group's centre, on the side facing the door,
            // at the group's height.
            Vec3 to = c.add(door.subtract(c).normalize().scale(2.6));
            walk(s.director, new Vec3(to.x, c.y, to.z), 0.75);
        }
        // The thanks start once the Director stops walking, and no later than tick 400, even if he
        // is still under way.
        if (t > T_DIRECTOR + 20 && s.director != null && (!s.director.walking() || t >= T_TALK_LATEST)) {
            s.go(Phase.THANKS);
            s.talked = false;
        }
    }

    /** Advance the roll-out by one tick and keep Banner aligned with the gurney. */
    private static void carry(Scene s) {
        // The roll-out starts only once Banner is strapped in, and stops when the gurney is
        // through the door.
        if (s.strapped && !s.gurneyOut) {
            rollOut(s);
        }
        if (s.banner != null && s.lifted && s.gurney != null) {
            face(s.banner, s.gurney.getYRot());
        }
    }

    private static void rollOut(Scene s) {
        if (s.gurney == null) {
            return;
        }
        // -1 marks the first tick of the roll-out; the medics are put into their hold pose once.
        if (s.gurneyLeg < 0) {
            s.gurneyLeg = 0;
            pose(s.medicA, "hold");
            pose(s.medicB, "hold");
        }
        if (s.gurneyLeg < s.wayOut.size()) {
            Vec3 to = s.wayOut.get(s.gurneyLeg);
            // NaN end yaw means no final turn at each node: the gurney only turns along its
            // heading.
            if (roll(s.gurney, to, Float.NaN, GURNEY_SPEED, false)) {
                s.gurneyLeg++;
            }
            // Escort targets are refreshed every fourth tick: medics just behind and ahead, the
            // first two agents further out.
            if (s.t % 4 == 0) {
                Vec3 f = dir(s.gurney.getYRot());
                Vec3 at = s.gurney.position();
                walk(s.medicA, at.subtract(f.scale(1.45)), 1.1);
                walk(s.medicB, at.add(f.scale(1.5)), 1.1);
                if (s.agents.size() > 1) {
                    walk(s.agents.get(0), at.add(f.scale(3.4)), 1.1);
                    walk(s.agents.get(1), at.subtract(f.scale(3.3)), 1.1);
                }
            }
            return;
        }
        // Out of the door: the gurney, Banner, the medics and their escort
        // are done.
        s.gurneyOut = true;
        // At the door the gurney, Banner and the medics are discarded; their entries stay in mine
        // and are skipped in teardown once removed.
        for (Entity e : new Entity[] {s.banner, s.gurney, s.medicA, s.medicB}) {
            if (e != null) {
                e.discard();
            }
        }
        s.banner = null;
        s.gurney = null;
        s.medicA = s.medicB = null;
        // The first two agents go with him, even though they stay in the agents list.
        if (s.agents.size() > 1) {
            s.agents.get(0).discard();
            s.agents.get(1).discard();
        }
    }

    // --------------------------------------------------------------- thanks

    private static void thanks(Scene s, List<ServerPlayer> here) {
        // The gurney finishes its roll while they listen.
        carry(s);

        // Start the Director's thanks for everyone, once.
        if (!s.talked) {
            s.talked = true;
            Vec3 c = centre(here);
            if (s.director != null) {
                s.director.face(c.x, c.y + 1.5, c.z);
            }
            List<CastTalk.Line> lines = lines(D + "thanks.", 4);
            for (ServerPlayer p : here) {
                if (s.director != null) {
                    CastTalk.play(p, s.director, lines, null);
                }
            }
            return;
        }
        if (!talkOver(s, here)) {
            return;
        }

        // The trip marker value 1 << 60 is set before the fade, so it is recorded even if the fade
        // callback never runs.
        KolkataTrip.markAll(1L << 60);
        s.go(Phase.TO_SURFACE);
        List<ServerPlayer> group = new ArrayList<>(here);
        // The lambda captures this copy of the scene so toSurface can check it is still current.
        Scene ss = s;
        // The fade calls toSurface when it hands over; TO_SURFACE gives up after 200 ticks if that
        // never happens.
        Fade.fade(group, 25, 40, 45, 0, () -> toSurface(ss));
    }

    private static boolean talkOver(Scene s, List<ServerPlayer> here) {
        // No talk ends before 60 ticks; after 900 it ends even while a player is still in
        // dialogue.
        if (s.t < TALK_MIN) {
            return false;
        }
        if (s.t >= TALK_MAX) {
            return true;
        }
        for (ServerPlayer p : here) {
            if (CastTalk.talking(p)) {
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------- the surface

    /** Tear down the opening, put everyone on the surface, set up the lift. */
    private static void toSurface(Scene s) {
        // The fade callback may arrive after an abort or a new begin; it does nothing unless this
        // is still the live scene.
        if (scene != s) {
            return;
        }
        ServerLevel level = s.level;
        discardAll(s);

        KolkataTrip.ensure(level, GROUP_AT, 3);
        clearYard(level);
        List<ServerPlayer> here = KolkataTrip.present();
        for (int i = 0; i < here.size(); i++) {
            ServerPlayer p = here.get(i);
            // Players are spread along x around GROUP_AT: index 0 at 0, then +1.3, -1.3, +2.6,
            // -2.6, and so on.
            double dx = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.3;
            KolkataTrip.put(p, level, GROUP_AT.add(dx, 0, 0), GROUP_YAW);
            CastTalk.stop(p);
        }
        // The fade stays held while everyone is moved onto the surface.
        Fade.holdThrough(here, 50);

        // The Director faces the group; the agents stand around the yard.
        s.director = actor(s, CastRole.DIRECTOR, 0, DIRECTOR_YARD,
                KolkataTrip.yaw(DIRECTOR_YARD, GROUP_AT), "");
        for (int i = 0; i < YARD_AGENTS.length; i++) {
            double[] a = YARD_AGENTS[i];
            s.agents.add(actor(s, i % 2 == 0 ? CastRole.AGENT : CastRole.AGENT_F, i + 2,
                    new Vec3(a[0], GROUND, a[1]), (float) a[2], ""));
        }

        // The gamma cell, facing the group.
        s.cellYaw0 = KolkataTrip.yaw(CELL_AT, GROUP_AT);
        s.cell = vehicle(s, SetVehicleKind.GAMMA_CELL, CELL_AT, s.cellYaw0, "");

        // The helicopter that will lift it, hovering above it.
        s.cellHeli = vehicle(s, SetVehicleKind.HUB_HELI, CELL_AT.add(0, CELL_HANG, 0), 90f, "");
        s.cellHeli.setState(1);

        s.go(Phase.SURFACE);
        s.talked = false;
    }

    private static void surface(Scene s, List<ServerPlayer> here) {
        if (s.t == 30) {
            s.talked = true;
            for (ServerPlayer p : here) {
                if (s.director != null) {
                    CastTalk.play(p, s.director, lines(D + "surface.", 3), null);
                }
            }
        }
        if (s.t % 20 == 0 && s.cell != null) {
            // The cell hums — a low beacon mutter and a glow.
            sound(s.level, s.cell.position().add(0, 1.5, 0), SoundEvents.BEACON_AMBIENT, 0.5f, 0.6f);
            s.level.sendParticles(ParticleTypes.GLOW, s.cell.getX(), s.cell.getY() + 1.5, s.cell.getZ(),
                    2, 0.7, 0.6, 0.7, 0.0);
        }
        // Moves on once the talk has started and 90 ticks have passed, and either the talk is over
        // or 930 ticks have gone by.
        if (s.talked && s.t > 90 && (talkOver(s, here) || s.t > TALK_MAX + 30)) {
            s.go(Phase.HOOK);
        }
    }

    // ---------------------------------------------------- the hook-out

    private static void hook(Scene s, List<ServerPlayer> here) {
        if (s.t == 1) {
            say(here, first(s.agents), A + "5");
            if (s.cell != null) {
                sound(s.level, s.cell.position().add(0, 3.5, 0), SoundEvents.CHAIN_PLACE, 1.2f, 0.7f);
                sound(s.level, s.cell.position().add(0, 3.5, 0), SoundEvents.ANVIL_LAND, 0.35f, 1.6f);
                // 32769 is 0x8001: low byte 1 with the top bit of the second byte set, the same
                // layout lift() writes with a zero lean (128 << 8 | 1).
                s.cell.setState(32769);
            }
        }
        if (s.t >= 30) {
            s.go(Phase.LIFT);
            if (s.cellHeli != null) {
                sound(s.level, s.cellHeli.position(), KolkataRegistry.HELI.get(), 2.0f, 0.95f);
            }
            liftCamera(s, here);
        }
    }

    // --------------------------------------------------------------- lift

    /**
     * The lifting helicopter's position as a pure function of the tick:
     * straight up at first, then swung away and climbing.
     */
    private static Vec3 liftPos(int t) {
        Vec3 h0 = CELL_AT.add(0, CELL_HANG, 0);
        // Ticks 0 to 70: a smoothstep rise of 10 blocks straight up from the hang point.
        if (t <= 70) {
            float u = t / 70f;
            return h0.add(0, 10.0 * u * u * (3 - 2 * u), 0);
        }
        // Ticks 70 to 240: out 100 blocks along yaw 90 with u squared, and 30 more blocks up with
        // u to the 1.5; after 240 the position stays still.
        float u = Math.min(1f, (t - 70) / 170f);
        Vec3 out = dir(90f);
        return h0.add(out.scale(100.0 * u * u)).add(0, 10.0 + 30.0 * u * Math.sqrt(u), 0);
    }

    private static void lift(Scene s, List<ServerPlayer> here) {
        int t = s.t;
        Vec3 h = liftPos(t);
        // Level while rising, nose down once it swings away.
        float pitch = t <= 70 ? 0 : 10 * Math.min(1f, (t - 70) / 40f);

        if (s.cellHeli != null) {
            s.cellHeli.place(h, 90f, pitch);
        }
        if (s.cell != null) {
            float u = Math.min(1f, t / 70f);
            float yaw = s.cellYaw0 + Mth.wrapDegrees(CELL_OUT_YAW - s.cellYaw0) * u * u * (3 - 2 * u);
            // The cell hangs plumb while rising, then leans once the swing
            // carries it; the lean goes into the state's second byte.
            float lean = t <= 70 ? 0 : 14 * Math.min(1f, (t - 70) / 50f);
            s.cell.place(h.subtract(0, CELL_HANG, 0), yaw, 0);
            // Low byte 1 is kept; the lean is offset by 128 into the second byte, so a lean of 14
            // is stored as 142 and the byte is never negative.
            s.cell.setState(1 | ((int) lean + 128 & 0xFF) << 8);
            // Dust kicked up where the cell leaves the ground.
            if (t < 30 && t % 3 == 0) {
                s.level.sendParticles(ParticleTypes.POOF, CELL_AT.x, CELL_AT.y + 0.1, CELL_AT.z,
                        8, 1.6, 0.05, 1.6, 0.05);
            }
        }
        if (t == 10) {
            for (ServerPlayer p : here) {
                ScreenFx.shake(p, 40, 0.12f);
            }
        }

        // The cell is gone: bring in the ride-home helicopter.
        if (t >= LIFT) {
            for (Entity e : new Entity[] {s.cell, s.cellHeli}) {
                if (e != null) {
                    e.discard();
                }
            }
            s.cell = null;
            s.cellHeli = null;
            s.go(Phase.INBOUND);
            s.heli = vehicle(s, SetVehicleKind.HUB_HELI, inboundPos(0), -90f, USE);
            s.heli.setState(1);
            sound(s.level, PAD.add(-40, 20, 0), KolkataRegistry.HELI.get(), 2.0f, 1.05f);
        }
    }

    /** A slow drift of the camera while it follows the lift. */
    private static void liftCamera(Scene s, List<ServerPlayer> here) {
        Vec3 c0 = new Vec3(-64.2, GROUND + 1.6, -60.4);
        Vec3 c1 = new Vec3(-66.0, GROUND + 1.3, -60.0);
        List<SceneCam.Key> keys = new ArrayList<>();
        int step = 20;
        // Keys every 20 ticks from 0 to 240: 13 keys, the first with no blend time.
        for (int t = 0; t <= LIFT; t += step) {
            float u = t / (float) LIFT;
            Vec3 cam = c0.add(c1.subtract(c0).scale(u));
            // Looks six ticks ahead of the helicopter, capped at the end of the lift, so the
            // camera leads the motion a little.
            Vec3 h = liftPos(Math.min(LIFT, t + 6));
            Vec3 look = h.subtract(0, CELL_HANG * (t <= 70 ? 0.8 : 0.55), 0);
            keys.add(key(cam, look, t == 0 ? 0 : step));
        }
        SceneCam.play(here, new SceneCam.Path(keys, -1, true, false));
    }

    // ------------------------------------------------------- the inbound

    /** In from the west, high, and down onto the pad. */
    private static Vec3 inboundPos(int t) {
        float u = Math.min(1f, t / (float) INBOUND);
        Vec3 start = PAD.add(-48, 34, 4);
        // 0→0.82: sweep in and descend to a hover over the pad; 0.82→1: settle onto it.
        float a = Math.min(1f, u / 0.82f);
        // Ease-out: for a = 0.5 the helicopter is already 75% of the way across.
        float horiz = 1 - (1 - a) * (1 - a);
        double x = Mth.lerp(horiz, start.x, PAD.x);
        double z = Mth.lerp(horiz, start.z, PAD.z);
        double y;
        // Up to 82% of the approach it descends smoothstep to 3 blocks above the pad; the last 18%
        // eases it down onto the pad itself.
        if (u < 0.82f) {
            float e = a * a * (3 - 2 * a);
            y = Mth.lerp(e, start.y, PAD.y + 3);
        } else {
            float b = (u - 0.82f) / 0.18f;
            y = PAD.y + 3.0 * (1 - b * b * (3 - 2 * b));
        }
        return new Vec3(x, y, z);
    }

    private static void inbound(Scene s, List<ServerPlayer> here) {
        int t = s.t;
        if (s.heli == null) {
            s.go(Phase.DONE);
            return;
        }
        float u = Math.min(1f, t / (float) INBOUND);
        // Lean through the approach, easing level at touchdown.
        float pitch = u < 0.45f ? 6f
                : u < 0.85f ? 6f - 18f * Mth.sin((u - 0.45f) / 0.4f * Mth.PI * 0.5f)
                : -12f * (1f - (u - 0.85f) / 0.15f);
        s.heli.place(inboundPos(t), -90f, pitch);

        if (u > 0.85f && t % 3 == 0) {
            s.level.sendParticles(ParticleTypes.POOF, PAD.x, PAD.y + 0.1, PAD.z,
                    10, 2.4, 0.05, 2.4, 0.08);
        }
        if (t == 40 && s.director != null) {
            say(here, s.director, D + "ride");
        }
        if (t >= INBOUND) {
            // On arrival it is set exactly on the pad and level, whatever the last interpolated
            // step was.
            s.heli.place(PAD, PAD_YAW, 0f);
            s.level.sendParticles(ParticleTypes.POOF, PAD.x, PAD.y + 0.1, PAD.z,
                    30, 2.0, 0.1, 2.0, 0.06);
            s.go(Phase.BOARD);
        }
    }

    // ----------------------------------------------------------- board

    private static void board(Scene s, List<ServerPlayer> here) {
        if (s.heli == null) {
            s.go(Phase.DONE);
            return;
        }
        int aboard = 0;
        for (ServerPlayer p : here) {
            if (p.getVehicle() == s.heli) {
                aboard++;
            }
        }
        int seats = SetVehicleKind.HUB_HELI.seats.length;
        // Waits until as many players as there are seats (or fewer) are aboard, for at most 600
        // ticks.
        if (aboard < Math.min(here.size(), seats) && s.t < BOARD_WAIT) {
            // Reminders go out every 40 ticks, starting at tick 1, only to players not yet aboard.
            if (s.t % 40 == 1) {
                for (ServerPlayer p : here) {
                    if (p.getVehicle() != s.heli) {
                        p.displayClientMessage(Component.translatable(
                                aboard > 0 ? M + "waiting" : M + "board", aboard, Math.min(here.size(), seats))
                                .withStyle(ChatFormatting.AQUA), true);
                    }
                }
            }
            return;
        }

        // Out of time: seat anyone still close to the helicopter.
        if (s.t >= BOARD_WAIT) {
            for (ServerPlayer p : here) {
                if (p.getVehicle() != s.heli && p.distanceToSqr(s.heli) < AUTO_SEAT_RANGE * AUTO_SEAT_RANGE) {
                    seat(s, p);
                }
            }
        }
        // Takeoff starts from here: the same tick switches to TAKEOFF and starts the ride-along
        // camera.
        takeoff(s, here, true);
    }

    private static InteractionResult useRide(ServerPlayer p, SetVehicleEntity v) {
        Scene s = scene;
        // Seating through use only happens while boarding, on this scene's helicopter, for trip
        // members not already aboard.
        if (s != null && s.phase == Phase.BOARD && v == s.heli && KolkataTrip.member(p)
                && p.getVehicle() != v) {
            seat(s, p);
        }
        // Success is returned even when nothing happens.
        return InteractionResult.SUCCESS;
    }

    /** Seat a player in the helicopter, if there is room. */
    private static void seat(Scene s, ServerPlayer p) {
        // A player is never seated over capacity; a full helicopter refuses further riders
        // silently.
        if (s.heli == null || s.heli.getPassengers().size() >= SetVehicleKind.HUB_HELI.seats.length) {
            return;
        }
        if (p.isPassenger()) {
            p.stopRiding();
        }
        Flight.stop(p);
        s.heli.setBoardable(true);
        p.startRiding(s.heli, true);
        s.heli.setBoardable(false);
        sound(s.level, s.heli.position(), SoundEvents.IRON_DOOR_CLOSE, 0.7f, 1.3f);
    }

    // ---------------------------------------------------------- takeoff

    /** The climb-out as a pure function of the tick: straight up, then forward and climbing. */
    private static Vec3 climbPos(int t) {
        // Ticks 0 to 40: smoothstep straight up 4 blocks; then over the next 110 ticks out 90
        // blocks along yaw -90 and up 30 more.
        if (t <= 40) {
            float u = t / 40f;
            return PAD.add(0, 4.0 * u * u * (3 - 2 * u), 0);
        }
        float u = Math.min(1f, (t - 40) / (float) (CLIMB - 40));
        return PAD.add(dir(-90f).scale(90.0 * u * u)).add(0, 4.0 + 30.0 * u, 0);
    }

    private static void takeoff(Scene s, List<ServerPlayer> here) {
        takeoff(s, here, false);
    }

    private static void takeoff(Scene s, List<ServerPlayer> here, boolean starting) {
        if (s.heli == null) {
            s.go(Phase.DONE);
            return;
        }
        if (starting) {
            s.go(Phase.TAKEOFF);
            sound(s.level, s.heli.position(), KolkataRegistry.HELI.get(), 2.0f, 1.0f);
            // The camera rides along with the helicopter.
            SceneCam.play(here, new SceneCam.Path(List.of(
                    new SceneCam.Key(new Vec3(-3, 1.2, -8), 0, 0, 0),
                    new SceneCam.Key(new Vec3(-9, -2, -7), 0, 0, 55),
                    new SceneCam.Key(new Vec3(-16, -9, -3), 0, 0, 50),
                    new SceneCam.Key(new Vec3(-10, -18, 4), 0, 0, 45)
            ), s.heli.getId(), true, false));
            return;
        }

        int t = s.t;
        float pitch = t <= 40 ? 0 : 9f * Math.min(1f, (t - 40) / 30f);
        s.heli.place(climbPos(t), -90f, pitch);

        for (ServerPlayer p : here) {
            if (p.getVehicle() == s.heli) {
                // Riders are held in the cutscene ten ticks at a time, renewed each tick.
                Cutscenes.hold(p, 10);
            }
        }
        if (t < 25 && t % 3 == 0) {
            s.level.sendParticles(ParticleTypes.POOF, PAD.x, PAD.y + 0.1, PAD.z,
                    10, 2.6, 0.05, 2.6, 0.08);
        }

        if (t == FLY_HOME_AT) {
            // Release: mark the trip, schedule the "home" message and fly
            // everyone home.
            s.releasing = true;
            // Set before flyHome, after releasing is true, so dismounts caused by the flight home
            // pass the onMount guard.
            KolkataTrip.markAll(3L << 60);
            // The home message is due 90 ticks after the flight home, checked against the server
            // tick count.
            int at = s.level.getServer().getTickCount() + 90;
            for (ServerPlayer p : here) {
                TELL_AT.put(p.getUUID(), at);
            }
            KolkataTrip.flyHome(new ArrayList<>(here), s.level);
        }
        if (t >= CLIMB) {
            s.go(Phase.DONE);
        }
    }

    // ----------------------------------------------------------- teardown

    private static void finish() {
        Scene s = scene;
        scene = null;
        if (s != null) {
            discardAll(s);
        }
        // LIVE is emptied on every teardown, so any tagged vehicle still in the world is refused
        // the next time it joins a level.
        LIVE.clear();
    }

    static void abort() {
        Scene s = scene;
        scene = null;
        if (s == null) {
            return;
        }
        s.releasing = true;
        discardAll(s);
        LIVE.clear();
    }

    private static void discardAll(Scene s) {
        for (Entity e : s.mine) {
            if (e != null && !e.isRemoved()) {
                // Passengers are ejected before a vehicle is discarded, so no player is left
                // riding a removed entity.
                if (e instanceof SetVehicleEntity) {
                    e.ejectPassengers();
                }
                e.discard();
            }
        }
        s.mine.clear();
        s.agents.clear();
        s.medicA = s.medicB = s.director = s.banner = null;
        s.heli = s.cellHeli = s.cell = s.gurney = null;
    }

    // ------------------------------------------------------ safety hooks

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        Scene s = scene;
        if (s == null || s.releasing || !event.isDismounting() || s.heli == null) {
            return;
        }
        if (event.getEntityBeingMounted() != s.heli || !(event.getEntityMounting() instanceof ServerPlayer p)) {
            return;
        }
        // A stray shift during the climb-out shouldn't drop someone out of
        // the helicopter mid-scene.
        if (p.isAlive() && p.isShiftKeyDown() && s.phase == Phase.TAKEOFF) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TELL_AT.remove(event.getEntity().getUUID());
        Scene s = scene;
        // Let a leaving player off our vehicles without the dismount guard
        // stopping it.
        if (s != null && event.getEntity() instanceof ServerPlayer p
                && p.getVehicle() instanceof SetVehicleEntity v && s.mine.contains(v)) {
            // The dismount guard is lifted only for this one stopRiding, then put back as it was,
            // so an abort already under way stays releasing.
            boolean was = s.releasing;
            s.releasing = true;
            // Without releasing set, onMount could cancel this dismount during the climb-out and
            // leave a logged-out player on a scene vehicle.
            p.stopRiding();
            s.releasing = was;
        }
    }

    /** Refuse stale copies of our vehicles, such as ones loaded back from a save. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Only vehicles carrying this scene's tag and missing from LIVE are refused, so a
        // helicopter reloaded from a save after teardown or restart never reappears, while live
        // ones join normally.
        if (event.getEntity() instanceof SetVehicleEntity v
                && v.getTags().contains(TAG) && !LIVE.contains(v.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        scene = null;
        LIVE.clear();
        TELL_AT.clear();
    }

    // ---------------------------------------------------------- admin

    /** Admin: jump the scene ahead. False if nothing is running or the jump isn't possible. */
    static boolean adminJump(String where) {
        Scene s = scene;
        if (s == null) {
            return false;
        }
        switch (where) {
            case "surface" -> {
                KolkataTrip.markAll(1L << 60);
                s.go(Phase.TO_SURFACE);
                Scene ss = s;
                Fade.fade(KolkataTrip.present(), 10, 20, 20, 0, () -> toSurface(ss));
            }
            case "ride" -> {
                // The ride jump needs the surface phase or later, because the ride-home helicopter
                // is spawned by the lift.
                if (s.phase.ordinal() < Phase.SURFACE.ordinal()) {
                    return false;
                }
                for (Entity e : new Entity[] {s.cell, s.cellHeli}) {
                    if (e != null) {
                        e.discard();
                    }
                }
                s.cellHeli = s.cell = null;
                s.go(Phase.LIFT);
                // The lift handler adds one to t on the next tick, reaching 240 and going straight
                // to the inbound.
                s.t = LIFT - 1;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Admin: where the scene is. */
    static String status() {
        Scene s = scene;
        return s == null ? "not running" : s.phase + " t=" + s.t + " entities=" + s.mine.size();
    }

    // ---------------------------------------------------------- helpers

    private static List<ServerPlayer> here(List<ServerPlayer> group) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : group) {
            if (p != null && !p.hasDisconnected() && Kolkata.isLevel(p.level())) {
                out.add(p);
            }
        }
        return out;
    }

    /** Spawn an actor and claim it for the trip. */
    private static CastEntity actor(Scene s, CastRole role, int variant, Vec3 at, float yaw, String pose) {
        CastEntity e = CastEntity.spawn(s.level, role, variant, at.x, at.y, at.z, yaw);
        e.addTag(KolkataTrip.tag());
        e.setActor(true);
        e.setPoseKey(pose);
        s.level.addFreshEntity(e);
        KolkataTrip.track(e);
        s.mine.add(e);
        return e;
    }

    private static SetVehicleEntity vehicle(Scene s, SetVehicleKind kind, Vec3 at, float yaw, String use) {
        SetVehicleEntity v = SetVehicleEntity.create(s.level, kind, at, yaw, use);
        v.addTag(TAG);
        // The UUID goes into LIVE before addFreshEntity, because onJoin fires during the add and
        // would otherwise cancel the vehicle's own spawn.
        LIVE.add(v.getUUID());
        s.level.addFreshEntity(v);
        KolkataTrip.track(v);
        s.mine.add(v);
        return v;
    }

    private static void walk(CastEntity e, Vec3 to, double speed) {
        if (e != null && !e.isRemoved()) {
            e.walkTo(to.x, to.y, to.z, speed);
        }
    }

    private static void pose(CastEntity e, String key) {
        if (e != null && !e.isRemoved()) {
            e.setPoseKey(key);
        }
    }

    private static void face(CastEntity e, float yaw) {
        if (e == null) {
            return;
        }
        e.setYRot(yaw);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
    }

    /**
     * Roll a vehicle toward a point, turning at most {@link #GURNEY_TURN}
     * degrees a tick. Returns whether it is there. With {@code settle}, it
     * also turns to {@code endYaw} on arrival before counting as there.
     */
    private static boolean roll(SetVehicleEntity v, Vec3 to, float endYaw, double speed, boolean settle) {
        Vec3 at = v.position();
        Vec3 d = new Vec3(to.x - at.x, 0, to.z - at.z);
        double left = d.length();
        float yaw = v.getYRot();
        if (left < 0.02) {
            if (!Float.isNaN(endYaw) && settle) {
                float turn = Mth.clamp(Mth.wrapDegrees(endYaw - yaw), -GURNEY_TURN, GURNEY_TURN);
                v.place(new Vec3(to.x, to.y, to.z), yaw + turn, 0f);
                // Counts as there only once the heading is within one degree of the end yaw; until
                // then it turns on the spot, at most four degrees a tick.
                return Math.abs(Mth.wrapDegrees(endYaw - yaw)) < 1f;
            }
            return true;
        }
        float want = left < 0.6 && !Float.isNaN(endYaw) ? endYaw
                : (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90);
        float turn = Mth.clamp(Mth.wrapDegrees(want - yaw), -GURNEY_TURN, GURNEY_TURN);
        // Slow down over the last block: a gurney arrives, it doesn't slam.
        double step = Math.min(left, speed * (left < 1.0 ? 0.5 + 0.5 * left : 1.0));
        Vec3 next = at.add(d.scale(step / left));
        v.place(new Vec3(next.x, to.y, next.z), yaw + turn, 0f);
        return false;
    }

    /** World position of a stretcher's first seat. */
    private static Vec3 seatOf(SetVehicleEntity v) {
        double[] seat = SetVehicleKind.STRETCHER.seats[0];
        // seat[2] is taken as an offset along the facing and seat[1] as a height.
        return v.position().add(dir(v.getYRot()).scale(seat[2])).add(0, seat[1], 0);
    }

    /** A yaw as a horizontal forward vector. */
    static Vec3 dir(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 points to +z and yaw 90 to -x.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    private static Vec3 centre(List<ServerPlayer> here) {
        if (here.isEmpty()) {
            // With no players the centre is the world origin.
            return Vec3.ZERO;
        }
        double x = 0;
        double y = 0;
        double z = 0;
        for (ServerPlayer p : here) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        return new Vec3(x / here.size(), y / here.size(), z / here.size());
    }

    private static SceneCam.Key key(Vec3 pos, Vec3 look, int ticks) {
        return new SceneCam.Key(pos, KolkataTrip.yaw(pos, look), KolkataTrip.pitch(pos, look), ticks);
    }

    private static List<CastTalk.Line> lines(String prefix, int n) {
        List<CastTalk.Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            out.add(CastTalk.Line.key(prefix + i));
        }
        return out;
    }

    private static CastEntity first(List<CastEntity> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** Have a cast member say a line to everyone present. */
    private static void say(List<ServerPlayer> here, CastEntity who, String key) {
        if (who == null || who.isRemoved()) {
            return;
        }
        Component line = Component.translatable(key);
        for (ServerPlayer p : here) {
            Dialogue.say(p, who, line, CastTalk.readTicks(line));
        }
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.AMBIENT, volume, pitch);
    }

    /** A sound only the given players hear, played at each one's own position. */
    private static void hear(List<ServerPlayer> who, Holder<SoundEvent> s,
            float volume, float pitch) {
        for (ServerPlayer p : who) {
            // Each packet gets its own random seed from the player, so every listener hears their
            // own variation.
            p.connection.send(new ClientboundSoundPacket(s, SoundSource.AMBIENT,
                    p.getX(), p.getEyeY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
        }
    }

    /** Rotor thump for each helicopter that is up, every six ticks. */
    private static void rotors(Scene s) {
        // Thumps play on every sixth tick of the current phase clock, which restarts at each phase
        // change.
        if (s.t % 6 != 0) {
            return;
        }
        for (SetVehicleEntity h : new SetVehicleEntity[] {s.cellHeli, s.heli}) {
            if (h != null && !h.isRemoved()) {
                s.level.playSound(null, h.getX(), h.getY() + 2.0, h.getZ(),
                        SoundEvents.PHANTOM_FLAP, SoundSource.NEUTRAL,
                        2.2f, 0.45f + s.level.getRandom().nextFloat() * 0.05f);
            }
        }
    }

    /** Clear loose blocks from the yard at ground level, sparing props and ghost blocks. */
    private static void clearYard(ServerLevel level) {
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int[] b : CLEAR) {
            for (int x = b[0]; x <= b[2]; x++) {
                for (int z = b[1]; z <= b[3]; z++) {
                    // Only the two block layers at y 64 and 65 are cleared; flag 2 sends the
                    // change to clients without updating neighbours.
                    for (int y = 64; y <= 65; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState st = level.getBlockState(pos);
                        Block blk = st.getBlock();
                        if (!st.isAir() && !(blk instanceof KolkataPropBlock) && !(blk instanceof GhostBlock)) {
                            level.setBlock(pos, air, 2);
                        }
                    }
                }
            }
        }
    }
}
