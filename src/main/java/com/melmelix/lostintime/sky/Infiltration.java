/*
 * Runs chapter three from the base briefing through the fortress to the roof jets. It registers
 * one Phase per SessionStep, and the session enters and ticks each phase until it advances to the
 * next step. Per-session state lives in the SkyFight Run reached through run and fresh: entity ids
 * and marker keys, the story tick, the stage, the garrison and the cell records. Dialogue phases
 * speak rows from fixed line tables on exact story ticks, paced by timelines cached per table.
 * Several fortress phases call the same helpers every tick: garrison, prisoners, solitary and
 * quake. Clicking a prisoner or a roof jet frees a cell or boards the jet.
 */
package com.melmelix.lostintime.sky;

import static com.melmelix.lostintime.sky.SkyFight.*;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.FlashbackLayout.Area;
import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;
import com.melmelix.flashback.sets.hydra.FortressSet;
import com.melmelix.flashback.sets.hydra.HangarProps;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.flashback.sets.hydra.LitSpots;
import com.melmelix.flashback.sets.war.WarSpots;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.ironman.raid.vehicle.RaidVehicles;
import com.melmelix.lostintime.LitCues;
import com.melmelix.lostintime.Pacing;
import com.melmelix.lostintime.sky.SkyFight.Run;
import com.melmelix.registry.ModEntities;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Chapter 3 base and fortress phases: the briefing, the gear, the flight out,
 * the fortress approach, freeing the cells, the hangar scene, the collapse and
 * the roof escape.
 */
final class Infiltration {
    private Infiltration() {}

    /**
     * Prefix for dialogue translation keys built from the tables' short keys, so "general.q4.1"
     * becomes "dialogue.melmelix.ch3.general.q4.1".
     */
    static final String L = "dialogue.melmelix.ch3.";
    /**
     * Prefix for action-bar, title and chat message keys, such as M + "go" when a cell is opened.
     */
    static final String M = "message.melmelix.ch3.";

    /**
     * Binds each step to a new handler instance and adds two interaction hooks. The handlers keep
     * no fields of their own and read and write the session's Run.
     */
    static void register() {
        SkyFight.phase(SessionStep.BASE_REPORT, new Report());
        SkyFight.phase(SessionStep.BASE_GEAR, new Gear());
        SkyFight.phase(SessionStep.BASE_PLANE2, new Plane());
        SkyFight.phase(SessionStep.FORTRESS_OUTSIDE, new Outside());
        SkyFight.phase(SessionStep.CELLS, new CellsPhase());
        SkyFight.phase(SessionStep.HANGAR_SCENE, new Hangar());
        SkyFight.phase(SessionStep.COLLAPSE, new Collapse());
        SkyFight.phase(SessionStep.ROOF, new Roof());
        CastDialogues.register(CastRole.PRISONER, new CastDialogues.Handler() {
            @Override
            public void open(ServerPlayer player, CastEntity who) {
                var s = Sessions.of(player);
                // Talking to a prisoner does nothing outside the CELLS step or without a session.
                if (s == null || s.step() != SessionStep.CELLS) return;
                // Reads run(s).cells directly rather than calling cells(s), so a talk before any
                // prisoner has spawned creates no cell state. A null record or a prisoner not
                // found in cellOf is ignored.
                Cells c = run(s).cells;
                Integer cell = c == null ? null : c.cellOf.get(who.getUUID());
                if (cell != null) free(s, player, cell);
            }
        });
        // Any set vehicle created with the JET_USE key sends its use event to boardJet.
        SetVehicleEntity.onUse(JET_USE, Infiltration::boardJet);
    }

    /**
     * One random source shared by every session here. It drives spawn headings, the solitary
     * sounds and the random points around the hangar.
     */
    private static final net.minecraft.util.RandomSource RND =
            net.minecraft.util.RandomSource.create();

    // =====================================================================
    // Cast bookkeeping shared across phases here
    // =====================================================================

    private static void baseCast(StorySession s) {
        // Finds or spawns the general and the engineer and stores them under the ids "general" and
        // "engineer". Every base phase calls this on every tick, so a missing id is looked up
        // again, and spawned again only if no match is found near the room.
        var level = s.level();
        if (level == null) return;
        Vec3 room = at(s, WarSpots.GENERAL_ROOM.centre());
        // An NPC of the right role already within 16 blocks of the room centre is reused before a
        // new one is spawned, which keeps re-entry from duplicating the cast.
        if (get(s, "general") == null) {
            CastEntity g = findCast(level, room, CastRole.GENERAL, 16);
            // Spawns only once the post is ready. Otherwise g stays null, nothing is stored, and
            // the next tick tries again.
            if (g == null && ready(level, at(s, WarSpots.GENERAL_POST))) {
                Vec3 at = at(s, WarSpots.GENERAL_POST);
                g = CastEntity.spawn(level, CastRole.GENERAL, 0, at.x, at.y, at.z,
                        yawTo(at, room));
                // Tags the new NPC with the session id and the actor flag before it is added to
                // the level.
                g.setScene(s.id);
                g.setActor(true);
                level.addFreshEntity(g);
            }
            if (g != null) put(s, "general", g);
        }
        if (get(s, "engineer") == null) {
            CastEntity e = findCast(level, room, CastRole.ENGINEER, 16);
            if (e == null && ready(level, at(s, WarSpots.BASE_ENGINEER_POST))) {
                Vec3 at = at(s, WarSpots.BASE_ENGINEER_POST);
                e = CastEntity.spawn(level, CastRole.ENGINEER, 0, at.x, at.y, at.z,
                        yawTo(at, room));
                e.setScene(s.id);
                e.setActor(true);
                level.addFreshEntity(e);
            }
            if (e != null) put(s, "engineer", e);
        }
    }

    /** A living cast NPC of this role near the given point, or null. */
    private static CastEntity findCast(net.minecraft.server.level.ServerLevel level,
                                       Vec3 near, CastRole role, double r) {
        // The box is zero-sized, inflated by r, so it is a cube with sides of 2r rather than a
        // sphere. The first match in the order the level returns is used.
        for (CastEntity c : level.getEntitiesOfClass(CastEntity.class,
                new net.minecraft.world.phys.AABB(near, near).inflate(r),
                c -> c.isAlive() && c.role() == role)) {
            return c;
        }
        return null;
    }

    /**
     * get may hold any entity, so the pattern match turns a missing or non-cast entry into null.
     */
    private static CastEntity cast(StorySession s, String key) {
        return get(s, key) instanceof CastEntity c ? c : null;
    }

    /** Turn the general and the engineer to face the group. */
    private static void faceRoom(StorySession s) {
        // Uses the group centroid, with the room centre passed as the second argument to centroid.
        Vec3 c = centroid(s, at(s, WarSpots.GENERAL_ROOM.centre()));
        for (String k : new String[] {"general", "engineer"}) {
            CastEntity e = cast(s, k);
            if (e == null) continue;
            // The look target is raised 1.5 blocks from the centroid, about head height for a
            // player.
            e.getLookControl().setLookAt(c.x, c.y + 1.5, c.z);
            // Sets the entity rotation, head rotation and body rotation together so that all three
            // face the same way as the look target.
            float yaw = yawTo(e.position(), c);
            e.setYRot(yaw);
            e.setYHeadRot(yaw);
            e.yBodyRot = yaw;
        }
    }

    // =====================================================================
    // The base: report, gear, plane
    // =====================================================================

    static final class Report implements Phase {
        /** {tick, speakerIndex 0=general 1=engineer, key, minTicks} */
        private static final Object[][] LINES = {
            { 1,   0, "general.q4.1", 100 },
            { 100, 0, "general.q4.2", 100 },
            { 200, 1, "engineer.q4.1", 105 },
            { 305, 1, "engineer.q4.2", 115 },
            { 420, 0, "general.q4.3", 100 },
            { 520, 0, "general.q4.4", 100 },
        };

        /**
         * Sets the respawn point at the base arrival with yaw 180 and makes sure the cast exists
         * before the first tick.
         */
        @Override
        public void enter(StorySession s) {
            fresh(s);
            setRespawn(s, WarSpots.BASE_ARRIVAL, 180);
            baseCast(s);
        }

        @Override
        public void tick(StorySession s) {
            // Until the group has gathered, this only shows the hint. Once started, the story tick
            // r.t drives the lines.
            var r = fresh(s);
            baseCast(s);
            if (!r.started) {
                hint(s, r, "message.melmelix.ch3.report");
                CastEntity general = cast(s, "general");
                // The start needs every present player to pass inFor for the general's room, with
                // the general passed in as well. The null argument means no waiting message is
                // shown.
                if (s.allPresent(p -> inFor(s, p, WarSpots.GENERAL_ROOM, general), null)) {
                    r.started = true;
                    // Both counters restart at zero so the first row, at tick 1, is reached after
                    // the start.
                    r.t = 0;
                    r.real = 0;
                    faceRoom(s);
                    // Skippable until the last line has been read.
                    s.skippableUntil(s.stepTicks() + timeline(LINES, END).realEnd() + 2);
                }
                return;
            }
            // Keeps turning the cast toward the group every tick while the talk runs, since
            // players can move.
            faceRoom(s);
            // Everything below keys off r.t, so it runs only on ticks where pace reports progress
            // through the cached timeline.
            if (!pace(r, timeline(LINES, END))) return;
            lines(s, LINES, r.t, END);
            if (r.t >= END) {
                // The marks form a sequence of powers of two: 16777216 is 2^24 here, and Gear,
                // Outside, Cells, Hangar and the roof use 2^25 through 2^31.
                s.markAll(16777216L);
                s.advance(SessionStep.BASE_GEAR);
            }
        }

        /**
         * END sits after the last row's start at 520, so the final line is spoken before the step
         * advances to BASE_GEAR.
         */
        private static final int END = 615;
    }

    /** Speak lines whose tick this is, each with its reading window. */
    private static void lines(StorySession s, Object[][] lines, int t, int end) {
        // Rows match by exact equality with t, so a row is spoken only on the tick r.t equals its
        // start. For example, at t = 200 in Report the row {200, 1, "engineer.q4.1", 105} picks
        // the engineer and the key L + "engineer.q4.1", and show gets 105 as its minimum.
        Pacing.Timeline tl = timeline(lines, end);
        for (Object[] l : lines) {
            if ((int) l[0] != t) continue;
            // Speaker 0 is the general and any other value is the engineer. A null cast entity is
            // still passed through to say.
            CastEntity who = cast(s, (int) l[1] == 0 ? "general" : "engineer");
            say(s, who, L + l[2], show(tl, t, L + l[2], (int) l[3]));
        }
    }

    /** Timelines cached per line table, keyed by identity. */
    private static final Map<Object, Pacing.Timeline> TIMELINES =
            new java.util.IdentityHashMap<>();

    /**
     * Keyed by array identity: each static table builds its timeline once, and later calls ignore
     * end. Two tables with equal contents would still get separate entries. The method is
     * synchronized because IdentityHashMap itself is not.
     */
    static synchronized Pacing.Timeline timeline(Object[][] lines, int end) {
        return TIMELINES.computeIfAbsent(lines, k -> {
            int[] at = new int[lines.length];
            String[] keys = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                at[i] = (int) lines[i][0];
                keys[i] = L + lines[i][2];
            }
            return SkyFight.timeline(end, at, keys);
        });
    }

    /**
     * Overload for int tables of {tick, line number, ...}. The key is prefix + number, so the
     * Hangar row {140, 2, 125} becomes L + "skull.hangar.2". As above, prefix and end only matter
     * on the first call for a given array.
     */
    static synchronized Pacing.Timeline timeline(int[][] lines, String prefix, int end) {
        return TIMELINES.computeIfAbsent(lines, k -> {
            int[] at = new int[lines.length];
            String[] keys = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                at[i] = lines[i][0];
                keys[i] = prefix + lines[i][1];
            }
            return SkyFight.timeline(end, at, keys);
        });
    }

    /**
     * Gear handout: the engineer's three lines, a swing, then gear for everyone present at GIVE,
     * ending at END and moving to BASE_TRAINING2.
     */
    static final class Gear implements Phase {
        /** {tick, speaker(1=engineer), key, minTicks} */
        private static final Object[][] LINES = {
            { 1, 1, "engineer.q4.3", 90 },
            { 90, 1, "engineer.q4.4", 115 },
            { 235, 1, "engineer.q4.5", 95 },
        };
        /**
         * GIVE falls between the second line at 90 and the third at 235, and the swing comes 30
         * ticks earlier, at 175.
         */
        private static final int GIVE = 205;
        private static final int END = 330;

        @Override
        public void enter(StorySession s) {
            fresh(s);
            setRespawn(s, WarSpots.BASE_ARRIVAL, 180);
            baseCast(s);
            // Makes the step skippable up to two ticks past the timeline's real end.
            s.skippableUntil(timeline(LINES, END).realEnd() + 2);
        }

        @Override
        public void tick(StorySession s) {
            var r = fresh(s);
            baseCast(s);
            faceRoom(s);
            if (!pace(r, timeline(LINES, END))) return;
            lines(s, LINES, r.t, END);
            CastEntity eng = cast(s, "engineer");
            // The engineer swings an arm shortly before the gear is handed out.
            if (r.t == GIVE - 30 && eng != null) {
                eng.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            if (r.t == GIVE) {
                // done records that the gear has gone out, so rejoin can give it to late joiners.
                r.done = true;
                for (ServerPlayer p : s.present()) gear(p);
                // Sets 2^25, the same value Plane.rejoin checks.
                s.markAll(33554432L);
            }
            if (r.t >= END) {
                s.advance(SessionStep.BASE_TRAINING2);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // Late joiners get the gear once it has been handed out.
            if (fresh(s).done) FlashbackPowers.giveGear(p);
        }
    }

    /**
     * Gives the gear, then plays two sounds at the player with a null source player so everyone
     * nearby hears them, sends 16 end-rod particles around the body, and shows the message on the
     * action bar.
     */
    private static void gear(ServerPlayer p) {
        FlashbackPowers.giveGear(p);
        var level = p.serverLevel();
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.SHIELD_BLOCK,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.3f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                p.getX(), p.getY() + 1, p.getZ(), 16, 0.4, 0.7, 0.4, 0.02);
        p.displayClientMessage(
                Component.translatable("message.melmelix.ch3.gear"), true);
    }

    static final class Plane implements Phase {
        @Override
        public void enter(StorySession s) {
            // Spawns a transport plane at the plane spot facing -90 in state 2 and stores its id
            // as "plane2". It is then set up as the gate that takes the group to Area.TRAIN at the
            // ridge spot with yaw -75 and step TRAIN_RIDGE.
            fresh(s);
            setRespawn(s, WarSpots.BASE_ARRIVAL, 180);
            var level = s.level();
            if (level == null) return;
            Vec3 at = at(s, WarSpots.PLANE);
            SetVehicleEntity plane = SetVehicleEntity.create(level,
                    SetVehicleKind.TRANSPORT_PLANE, at, -90f, "");
            plane.setState(2);
            s.spawn(plane);
            run(s).ids.put("plane2", plane.getUUID());
            s.vehicleGate(plane, FlashbackLayout.Area.TRAIN, LitSpots.RIDGE, -75f,
                    SessionStep.TRAIN_RIDGE);
        }

        @Override
        public void tick(StorySession s) {
            // No advance happens here. The only way on that this phase sets up is the vehicle gate
            // from enter.
            var r = fresh(s);
            baseCast(s);
            hint(s, r, "message.melmelix.ch3.plane");
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // A rejoining player whose progress lacks the Gear mark 33554432 gets the gear here.
            if (!ChapterProgress.has(p, 33554432L)) {
                FlashbackPowers.giveGear(p);
            }
        }
    }

    // =====================================================================
    // The fortress
    // =====================================================================

    /** Trail waypoints in set-local XZ, taken from HydraSpots.TRAIL when it has
     *  at least two points, else a built-in fallback. */
    private static final int[][] TRAIL = trailXz();

    /**
     * Floors each exported trail point to its block x and z, so (60.7, 64, 112.2) becomes {60,
     * 112}. With fewer than two points the built-in five-point route is used, so trail always has
     * at least one segment.
     */
    private static int[][] trailXz() {
        Vec3[] t = HydraSpots.TRAIL;
        if (t == null || t.length < 2) {
            return new int[][] { { 60, 112 }, { 98, 72 }, { 99, -3 }, { 83, -3 }, { 57, -3 } };
        }
        int[][] out = new int[t.length][];
        for (int i = 0; i < t.length; i++) {
            out[i] = new int[] { net.minecraft.util.Mth.floor(t[i].x), net.minecraft.util.Mth.floor(t[i].z) };
        }
        return out;
    }

    /** Fallback tank posts, set-local XZ. */
    private static final int[][] TANK_SPOTS = { { 92, 52 }, { 104, 22 }, { 72, 8 } };

    /** The exported fortress spots, with fallbacks where they are missing. */
    static final class GSpots {
        /**
         * Static holder only, with no instances.
         */
        private GSpots() {}

        static Vec3[][] patrols() {
            return SPOTS_PATROLS;
        }

        static Vec3[] outdoorPosts() {
            return SPOTS_OUTDOOR;
        }

        static Vec3[] tankPosts() {
            // When no tank posts are exported, the fallback builds block-centred points at y 64.
            // They are new objects, so yawOf finds no heading for them and the tanks get random
            // yaws.
            if (SPOTS_TANKS.length > 0) return SPOTS_TANKS;
            Vec3[] out = new Vec3[TANK_SPOTS.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = new Vec3(TANK_SPOTS[i][0] + 0.5, 64, TANK_SPOTS[i][1] + 0.5);
            }
            return out;
        }

        static Vec3[] hangarPosts() {
            return SPOTS_HANGAR;
        }

        static Vec3[] hangarTanks() {
            return SPOTS_HANGAR_TANKS;
        }

        /** Fallback patrols beside the trail: short two-point legs, spread
         *  along it and alternating sides. */
        static Vec3[][] trailPatrols(int count) {
            // Spreads count patrols over fractions 0.2 to 0.95 of the trail. With count 4, i = 0
            // gives f = 0.29375 and i = 3 gives 0.85625. Each leg starts beside the trail and runs
            // 7 blocks in the trail direction, measured toward a point 4% further on.
            Vec3[][] out = new Vec3[count][];
            for (int i = 0; i < count; i++) {
                double f = 0.2 + 0.75 * (i + 0.5) / count;
                Vec3 a = Garrison.trail(f);
                Vec3 next = Garrison.trail(Math.min(1.0, f + 0.04));
                Vec3 dir = next.subtract(a);
                // The side is the horizontal perpendicular (-z, x). If the two trail samples
                // coincide, +X is used instead of normalizing a zero vector.
                Vec3 side = dir.lengthSqr() < 1e-6
                        ? new Vec3(1, 0, 0) : new Vec3(-dir.z, 0, dir.x).normalize();
                // Sides alternate and the distance is 5 + (7i mod 5): i = 0 gives +5, 1 gives -7,
                // 2 gives +9, 3 gives -6.
                double off = (i % 2 == 0 ? 1 : -1) * (5 + (i * 7 % 5));
                Vec3 p = a.add(side.scale(off));
                out[i] = new Vec3[] { p, p.add(dir.normalize().scale(7)) };
            }
            return out;
        }
    }

    /**
     * Captures the exported arrays once at class initialization. yawOf compares against these same
     * Vec3 objects.
     */
    private static final Vec3[][] SPOTS_PATROLS =
            HydraSpots.PATROLS;

    private static final Vec3[] SPOTS_OUTDOOR =
            HydraSpots.YARD_POSTS;

    private static final Vec3[] SPOTS_TANKS =
            HydraSpots.TANK_POSTS;

    private static final Vec3[] SPOTS_HANGAR =
            HydraSpots.HANGAR_POSTS;

    private static final Vec3[] SPOTS_HANGAR_TANKS =
            HydraSpots.HANGAR_TANKS;

    /** The heading that goes with a posted spot, matched by identity against
     *  the spot array; NaN when there is none. */
    static float yawOf(float[] yaws, Vec3[] spots, Vec3 spot) {
        // Matches by reference with ==, not by value. This works because pick returns elements of
        // the original array. Entries past the shorter of the two arrays yield NaN.
        for (int i = 0; i < spots.length && i < yaws.length; i++) {
            if (spots[i] == spot) return yaws[i];
        }
        return Float.NaN;
    }

    /** The garrison: outdoor patrols and posts, outdoor tanks, hangar guards
     *  and hangar tanks, spawned as their spots load while under CAP alive. */
    static final class Garrison {
        /**
         * Ceiling on living Hydra soldiers and tanks as counted by hydraAlive, which includes any
         * in the fortress box, not only the garrison's.
         */
        static final int CAP = 45;

        static final int OUT_TROOPER = 0, OUT_TANK = 1, HANGAR_GUARD = 2, HANGAR_TANK = 3;

        /** Outdoor units farther than this from every player are removed once
         *  the group is inside. */
        static final double BEHIND = 72.0;

        static final class Unit {
            /**
             * One planned unit: its kind, its route in world space (a single point for posts) and
             * its spawn bookkeeping.
             */
            final int kind;
            final Vec3[] route;
            /** Sideways offset from the line of a multi-waypoint route. */
            final double side;
            /** Fixed heading for a tank; NaN picks one at spawn. */
            float yaw = Float.NaN;
            /**
             * Null until spawned, and null again once the entity is dead or not found. A done unit
             * with a null id is never spawned again.
             */
            java.util.UUID id;
            boolean done;        // spawned, or given up
            int waypoint;        // the waypoint the trooper walks toward
            /**
             * Game ticks spent heading to the current waypoint, raised by 10 per garrison poll.
             */
            int wpTicks;

            Unit(int kind, Vec3[] route, double side) {
                this.kind = kind;
                this.route = route;
                this.side = side;
            }

            Unit yaw(float y) {
                this.yaw = y;
                return this;
            }
        }

        final java.util.List<Unit> units = new java.util.ArrayList<>();
        boolean hangarLoose; // hangar guards have been alerted

        /** Outdoor troopers and hangar guards keep a share that grows with the
         *  party; tank counts grow with it as well. */
        Garrison(StorySession s) {
            // A party size under 1 counts as 1. share keeps 75% of the troopers and guards for one
            // player, 90% for two, and all of them for three or more.
            int n = Math.max(1, s.members().size());
            double share = n >= 3 ? 1.0 : n == 2 ? 0.9 : 0.75;
            Vec3[][] patrols = GSpots.patrols();
            Vec3[] posts = GSpots.outdoorPosts();
            if (patrols.length == 0 && posts.length == 0) {
                // No exported spots: fall back to patrols along the trail.
                patrols = GSpots.trailPatrols(Math.min(24, 10 + 3 * n));
                share = 1.0;
            }
            // Two troopers per route when there is company, offset across the lane.
            int perRoute = n >= 2 ? 2 : 1;
            // For example, with eight routes and one player, round(6.0) gives 6 routes with one
            // trooper each. With two players, round(7.2) gives 7 routes with two troopers each, so
            // 14.
            for (Vec3[] route : pick(patrols, share)) {
                if (route == null || route.length == 0) continue;
                for (int k = 0; k < perRoute; k++) {
                    units.add(new Unit(OUT_TROOPER, world(s, route), k * 1.6));
                }
            }
            for (Vec3 p : pick(posts, share)) {
                units.add(new Unit(OUT_TROOPER, world(s, new Vec3[] { p }), 0));
            }
            Vec3[] tanks = GSpots.tankPosts();
            // Three, four or five tanks by party size, capped at the posts available. The share
            // tankCount/length makes pick return exactly tankCount posts: for 7 posts and one
            // player, indices 0, 2 and 4.
            int tankCount = Math.min(tanks.length, n >= 3 ? 5 : n == 2 ? 4 : 3);
            for (Vec3 p : pick(tanks, (double) tankCount / Math.max(1, tanks.length))) {
                units.add(new Unit(OUT_TANK, world(s, new Vec3[] { p }), 0)
                        .yaw(yawOf(HydraSpots.TANK_YAWS, HydraSpots.TANK_POSTS, p)));
            }
            Vec3[] guards = GSpots.hangarPosts();
            for (Vec3 p : pick(guards, share)) {
                units.add(new Unit(HANGAR_GUARD, world(s, new Vec3[] { p }), 0));
            }
            Vec3[] bays = GSpots.hangarTanks();
            // Hangar tanks take the first bays in order, one solo or two with company, instead of
            // spreading. A heading index beyond HANGAR_TANK_YAWS gives NaN, which is resolved at
            // spawn.
            int bayCount = Math.min(bays.length, n >= 2 ? 2 : 1);
            for (int i = 0; i < bayCount; i++) {
                units.add(new Unit(HANGAR_TANK, world(s, new Vec3[] { bays[i] }), 0)
                        .yaw(i < HydraSpots.HANGAR_TANK_YAWS.length
                                ? HydraSpots.HANGAR_TANK_YAWS[i] : Float.NaN));
            }
        }

        /**
         * Converts set-local spots to world positions in the fortress area, one per point.
         */
        private static Vec3[] world(StorySession s, Vec3[] local) {
            Vec3[] out = new Vec3[local.length];
            for (int i = 0; i < local.length; i++) {
                out[i] = at(s, Area.FORTRESS, local[i]);
            }
            return out;
        }

        /** Keep an even fraction of a pool, spread across it. */
        private static <T> List<T> pick(T[] all, double share) {
            List<T> out = new java.util.ArrayList<>();
            // want is the rounded share of the pool. Indices are i·length/want in long arithmetic,
            // so the picks spread evenly: length 8 with share 0.75 gives want 6 and indices 0, 1,
            // 2, 4, 5, 6. An empty pool or a zero share gives an empty list.
            int want = (int) Math.round(all.length * net.minecraft.util.Mth.clamp(share, 0, 1));
            for (int i = 0; i < want; i++) {
                out.add(all[(int) ((long) i * all.length / want)]);
            }
            return out;
        }

        /** The point a fraction f along the trail, set-local, at y 64. */
        static Vec3 trail(double f) {
            // Sums the segment lengths, then walks them subtracting each until the remaining
            // distance falls inside one. On the fallback trail, about 55.2, 75.0, 16 and 26, the
            // total is about 172.2. f = 0.5 leaves about 30.9 into the second segment, which gives
            // x ≈ 98.9 and z ≈ 41.6.
            double total = 0;
            double[] len = new double[TRAIL.length - 1];
            for (int i = 0; i < len.length; i++) {
                len[i] = Math.hypot(TRAIL[i + 1][0] - TRAIL[i][0],
                        TRAIL[i + 1][1] - TRAIL[i][1]);
                total += len[i];
            }
            double want = net.minecraft.util.Mth.clamp(f, 0, 1) * total;
            for (int i = 0; i < len.length; i++) {
                // The last-segment test catches the case where rounding leaves want slightly above
                // the final length. k is capped at 1.
                if (want <= len[i] || i == len.length - 1) {
                    double k = len[i] < 1e-6 ? 0 : Math.min(1.0, want / len[i]);
                    return new Vec3(
                            net.minecraft.util.Mth.lerp(k, TRAIL[i][0], TRAIL[i + 1][0]) + 0.5,
                            64,
                            net.minecraft.util.Mth.lerp(k, TRAIL[i][1], TRAIL[i + 1][1]) + 0.5);
                }
                want -= len[i];
            }
            return new Vec3(TRAIL[0][0], 64, TRAIL[0][1]);
        }
    }

    /** Living Hydra troopers and Hydra tanks around the fortress. */
    static int hydraAlive(StorySession s, net.minecraft.server.level.ServerLevel level) {
        // Counts around the fortress origin at y 64 within ±320 horizontally and ±160 vertically.
        // It includes Hydra soldiers and only the RaidTanks whose hydra() is true.
        Vec3 c = at(s, Area.FORTRESS, new Vec3(0, 64, 0));
        int n = 0;
        for (Mob m : level.getEntitiesOfClass(Mob.class,
                new net.minecraft.world.phys.AABB(c, c).inflate(320, 160, 320),
                m -> m.isAlive() && (m instanceof HydraSoldierEntity
                        || m instanceof com.melmelix.ironman.raid.vehicle.RaidTank t && t.hydra()))) {
            n++;
        }
        return n;
    }

    /** Runs the garrison every ten ticks while the session is in the fortress:
     *  spawns units, alerts the hangar guards once the collapse starts, clears
     *  outdoor units left behind and walks calm troopers along their routes. */
    static void garrison(StorySession s) {
        var level = s.level();
        Run r = run(s);
        // The garrison exists only while the session is in the fortress area. It is built lazily
        // on the first such tick, so party size at that moment fixes the unit list for the run.
        if (level == null || s.area() != Area.FORTRESS) return;
        if (r.garrison == null) r.garrison = new Garrison(s);
        // The hangar props are checked every tick, before the ten-tick gate below.
        HangarProps.ensure(s);
        var g = r.garrison;
        // The rest runs only on game times divisible by 10, which is why wpTicks grows by 10 per
        // pass.
        if (level.getGameTime() % 10 != 0) return;

        SessionStep step = s.step();
        // Any step other than FORTRESS_OUTSIDE counts as inside, since this code only runs in the
        // fortress area.
        boolean inside = step != SessionStep.FORTRESS_OUTSIDE;
        boolean collapse = step == SessionStep.COLLAPSE || step == SessionStep.ROOF;
        // Counted once per pass and raised locally for each spawn, so a single pass cannot
        // overshoot CAP.
        int alive = hydraAlive(s, level);

        // Once the collapse starts, living hangar guards lose their calm.
        if (collapse && !g.hangarLoose) {
            g.hangarLoose = true;
            for (var u : g.units) {
                if (u.kind == Garrison.HANGAR_GUARD && u.id != null
                        && level.getEntity(u.id) instanceof HydraSoldierEntity e
                        && e.isAlive()) {
                    e.setCalm(false);
                }
            }
        }

        for (var u : g.units) {
            boolean outdoor = u.kind == Garrison.OUT_TROOPER
                    || u.kind == Garrison.OUT_TANK;
            if (!u.done) {
                // Hangar guards wait until the group is inside. Hangar tanks wait for COLLAPSE or
                // ROOF and, during COLLAPSE, for 40 step ticks. They are retried on later passes.
                boolean early = (u.kind == Garrison.HANGAR_GUARD && !inside)
                        || (u.kind == Garrison.HANGAR_TANK && (!collapse
                                // Hangar tanks wait out the first two seconds of the collapse.
                                || (step == SessionStep.COLLAPSE && s.stepTicks() < 40)));
                if ((outdoor && inside) || early) {
                    // Outdoor units still unspawned when the group goes inside are given up for
                    // good rather than retried.
                    if (outdoor && inside) u.done = true;
                    continue;
                }
                Vec3 want = u.route[0];
                // Spawn only under the cap and once the spot is loaded.
                if (alive >= Garrison.CAP || !ready(level, want)) continue;
                boolean tank = u.kind == Garrison.OUT_TANK || u.kind == Garrison.HANGAR_TANK;
                // Tanks get a wider ground search around the spot than troopers.
                Vec3 at = tank ? ground(level, want, 6, 8) : ground(level, want, 3, 8);
                // A hangar tank is never placed within 10 blocks of a player and is retried next
                // pass. A missing ground spot ends the unit for good.
                if (at == null || (u.kind == Garrison.HANGAR_TANK && nearPlayer(s, at, 10))) {
                    if (at == null) u.done = true;     // no ground found: give up on this unit
                    continue;
                }
                // The unit is marked done before the spawn call, so a failed spawn leaves it done
                // with a null id and it is not tried again.
                u.done = true;
                alive++;
                if (tank) {
                    // Posted heading if any; hangar tanks face the group, others face anywhere.
                    float yaw = !Float.isNaN(u.yaw) ? u.yaw
                            : u.kind == Garrison.HANGAR_TANK
                            ? yawTo(at, centroid(s, at))
                            : RND.nextFloat() * 360.0f - 180.0f;
                    var t = RaidVehicles.spawnHydraTank(level, at, yaw);
                    if (t != null) {
                        s.track(t);
                        u.id = t.getUUID();
                    }
                } else {
                    // Hangar guards spawned during the collapse come in alert.
                    var e = trooper(s, level, at, u.kind != Garrison.HANGAR_GUARD || !collapse);
                    u.id = e == null ? null : e.getUUID();
                }
                continue;
            }
            // Spawned: forget dead units, clear outdoor ones left behind.
            if (u.id == null) continue;
            // getEntity returns null once the entity is not found in the level, including after it
            // unloads, so such units are forgotten just like dead ones.
            Entity ent = level.getEntity(u.id);
            if (ent == null || !ent.isAlive()) {
                u.id = null;
                continue;
            }
            // After the group is inside, outdoor units more than 72 blocks from every present
            // player are discarded.
            if (outdoor && inside && !nearPlayer(s, ent.position(), Garrison.BEHIND)) {
                ent.discard();
                u.id = null;
                continue;
            }
            // Calm troopers: hangar guards hold their post, the rest walk their route.
            if (ent instanceof HydraSoldierEntity e && e.calm()) {
                if (u.kind == Garrison.HANGAR_GUARD) {
                    // A guard's post is reapplied on every pass, so it holds its spot until hurt
                    // or until the collapse switch.
                    e.post(u.route[0]);
                    // A hurt guard drops its calm.
                    if (e.getLastHurtByMob() != null) e.setCalm(false);
                    continue;
                }
                int len = u.route.length;
                // floorMod keeps the index in range even if waypoint were negative. With a
                // single-point route, to is the post itself.
                Vec3 to = u.route[net.minecraft.util.Mth.floorMod(u.waypoint, len)];
                if (len > 1) {
                    u.wpTicks += 10;
                    double dx = e.getX() - to.x;
                    double dz = e.getZ() - to.z;
                    // Next waypoint when close, or after twenty seconds.
                    if (dx * dx + dz * dz < 6.25 || u.wpTicks > 400) {
                        u.waypoint = (u.waypoint + 1) % len;
                        u.wpTicks = 0;
                        to = u.route[u.waypoint];
                    }
                    // Offset sideways from the route line.
                    if (u.side != 0) {
                        // The offset is perpendicular to the leg toward the following waypoint, so
                        // both troopers on a route walk parallel lanes.
                        Vec3 d = u.route[(u.waypoint + 1) % len].subtract(to);
                        Vec3 side = new Vec3(-d.z, 0, d.x);
                        if (side.lengthSqr() > 1e-6) to = to.add(side.normalize().scale(u.side));
                    }
                }
                // Keeps the trooper's own Y in the post target, so only the horizontal position is
                // steered.
                e.post(new Vec3(to.x, e.getY(), to.z));
                // Alerted by a hit or by seeing a player within 20 blocks; nearby
                // calm troopers other than hangar guards join in.
                boolean alert = e.getLastHurtByMob() != null;
                for (ServerPlayer p : s.present()) {
                    // 400 is 20 squared. Creative and spectator players, and players held in a
                    // cutscene, do not alert troopers.
                    if (!p.isCreative() && !p.isSpectator()
                            && p.distanceToSqr(e) < 400.0D
                            && e.hasLineOfSight(p)
                            && !com.melmelix.bossfight.Cutscenes.held(p)) {
                        alert = true;
                        break;
                    }
                }
                if (alert) {
                    e.setCalm(false);
                    for (HydraSoldierEntity m : level.getEntitiesOfClass(
                            HydraSoldierEntity.class, e.getBoundingBox().inflate(16),
                            q -> q.isAlive() && q.calm())) {
                        // Spreads the alert to calm troopers within 16 blocks of the trooper's
                        // box, except hangar guards, which stay calm until the collapse or a hit.
                        if (!isHangarGuard(g, m)) m.setCalm(false);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the units. A guard with a null id never matches.
     */
    private static boolean isHangarGuard(Garrison g, HydraSoldierEntity m) {
        for (var u : g.units) {
            if (u.kind == Garrison.HANGAR_GUARD && m.getUUID().equals(u.id)) return true;
        }
        return false;
    }

    private static HydraSoldierEntity trooper(StorySession s,
            net.minecraft.server.level.ServerLevel level, Vec3 at, boolean calm) {
        // create can return null, and callers then keep a null id.
        var e = ModEntities.HYDRA_SOLDIER.get().create(level);
        if (e == null) return null;
        e.moveTo(at.x, at.y, at.z, RND.nextFloat() * 360f, 0);
        e.addTag("melmelix_hydra");
        e.setCalm(calm);
        // A calm trooper is posted at its own spawn spot. A trooper spawned alert gets no post.
        if (calm) e.post(at);
        s.spawn(e);
        return e;
    }

    static final class Outside implements Phase {
        /**
         * Four set-local squad spots, offset behind and to either side of the fortress approach
         * spot.
         */
        private static final Vec3[] SQUAD = {
            HydraSpots.OUTSIDE.add(2, 0, 3), HydraSpots.OUTSIDE.add(-2, 0, 4),
            HydraSpots.OUTSIDE.add(3.5, 0, 6), HydraSpots.OUTSIDE.add(-3, 0, 7),
        };

        @Override
        public void enter(StorySession s) {
            fresh(s);
            // Sets 2^26 on entry, before the title card and the squad setup.
            s.markAll(67108864L);
            setRespawn(s, HydraSpots.OUTSIDE, -170);
            for (ServerPlayer p : s.present()) {
                TitleCard.show(p, Component.translatable(M + "fortress.title"),
                        Component.translatable(M + "fortress.sub"), 90);
            }
            // The squad forms up, facing the second trail point when there is one.
            Squad.ensure(s, SQUAD,
                    HydraSpots.TRAIL.length > 1 ? HydraSpots.TRAIL[1] : null, true);
            FortressWatch.lights(s, 1);
            LitCues.cue(s, 1);
            Squad.chatter(s, 0, L + "train.fortress");
        }

        @Override
        public void tick(StorySession s) {
            var r = fresh(s);
            // Order per tick: garrison, squad upkeep, walker, squad follow at 3.5, squad fire at
            // 28, fortress watch, hint, then the door check.
            garrison(s);
            Squad.ensure(s, SQUAD, null, false);
            walker(s);
            Squad.follow(s, 3.5);
            Squad.fire(s, 28);
            FortressWatch.tick(s, r);
            hint(s, r, "message.melmelix.ch3.side");
            // Anyone reaching the side entrance takes the group to the cells.
            if (SkyFight.anyIn(s, HydraSpots.SIDE_ENTRANCE) != null) {
                Squad.chatter(s, 0, L + "train.door");
                s.markAll(134217728L);
                s.advance(SessionStep.CELLS);
            }
        }

        /**
         * Spawns the walker once, west of its route between {@link #WALKER_A}
         * and {@link #WALKER_B}, and cues its fight and its end.
         */
        private static void walker(StorySession s) {
            // Markers in r.ids are random UUIDs whose only meaning is their key. Once
            // "walker_down" exists, this does nothing more.
            Run r = run(s);
            var level = s.level();
            if (level == null || r.ids.containsKey("walker_down")) return;
            Entity w = get(s, "walker");
            if (w instanceof HydraWalkerEntity hw) {
                // Death triggers light cue 12 and the walker-down line. The first engaged tick
                // triggers cue 2 and the fight line, guarded by "walker_fight" so it plays once.
                if (!hw.isAlive()) {
                    r.ids.put("walker_down", java.util.UUID.randomUUID());
                    LitCues.cue(s, 12);
                    Squad.chatter(s, 1, L + "train.walker_down");
                } else if (hw.engaged() && !r.ids.containsKey("walker_fight")) {
                    r.ids.put("walker_fight", java.util.UUID.randomUUID());
                    LitCues.cue(s, 2);
                    Squad.chatter(s, 0, L + "train.walker");
                }
                return;
            }
            if (r.ids.containsKey("walker")) {            // spawned before but gone while its spot is loaded: count it as down
                // Checked every 40 ticks. The walker counts as down without cues only if get
                // returns null while the block at WALKER_A is loaded.
                if (level.getGameTime() % 40 == 0 && w == null
                        && level.isLoaded(net.minecraft.core.BlockPos.containing(
                                at(s, WALKER_A)))) {
                    r.ids.put("walker_down", java.util.UUID.randomUUID());
                }
                return;
            }
            // Spawns 20 blocks west of WALKER_A, facing yaw 90, with the two route points
            // converted to world space, and only once that spot is ready.
            Vec3 at = at(s, WALKER_A.add(-20, 0, 0));
            if (!ready(level, at)) return;
            HydraWalkerEntity newWalker = HydraWalkerEntity.create(level, at, 90f,
                    at(s, WALKER_A), at(s, WALKER_B));
            s.spawn(newWalker);
            put(s, "walker", newWalker);
        }

        /** The walker's two route points. */
        static final Vec3 WALKER_A = new Vec3(150.5, 64, -2.5);
        /**
         * Both route points share z = -2.5 and are 62 blocks apart along x.
         */
        static final Vec3 WALKER_B = new Vec3(88.5, 64, -2.5);

        @Override
        public void exit(StorySession s) {
            // Turns the fortress lights and the light cue back to 0 when the step ends.
            FortressWatch.lights(s, 0);
            LitCues.cue(s, 0);
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // Only the rejoining player's lights are set, to 1.
            FortressWatch.lights(p, 1);
        }
    }

    // =====================================================================
    // The cells
    // =====================================================================

    /** Per-cell prisoner state for the cells phase. */
    static final class Cells {
        /**
         * n is fixed when the record is built, and both arrays are sized to it. CELL_INSIDES is
         * indexed in step with CELL_DOORS.
         */
        final int n = HydraSpots.CELL_DOORS.length;
        final boolean[] spawned = new boolean[n];
        final boolean[] freed = new boolean[n];
        final Map<java.util.UUID, Integer> cellOf = new HashMap<>();
        /** {uuid, tick to remove} for prisoners walking out. */
        final List<Object[]> leaving = new ArrayList<>();
        int freedCount;
    }

    /**
     * Creates the record lazily on the first call and keeps it on the Run.
     */
    static Cells cells(StorySession s) {
        Run r = run(s);
        if (r.cells == null) r.cells = new Cells();
        return r.cells;
    }

    private static void prisoners(StorySession s) {
        var level = s.level();
        Cells c = cells(s);
        // Every ten ticks: fill loaded cells with prisoners, and remove the
        // ones whose walk-out time has passed.
        if (level != null && level.getGameTime() % 10 == 0) {
            // A cell is filled once its inside point is ready and never again, even if its
            // prisoners later vanish. Freed cells are skipped.
            for (int i = 0; i < c.n; i++) {
                if (c.spawned[i] || c.freed[i]) continue;
                Vec3 in = at(s, Area.FORTRESS, HydraSpots.CELL_INSIDES[i]);
                if (!ready(level, in)) continue;
                c.spawned[i] = true;
                Vec3 door = at(s, Area.FORTRESS, HydraSpots.CELL_DOORS[i]);
                // Cells 1, 4, 7 and so on hold two prisoners, 0.8 blocks either side of the centre
                // on x, and the second one sits. Variants cycle as (3i + k) mod the variant count,
                // so cell 4's second prisoner takes 13 mod that count.
                int men = i % 3 == 1 ? 2 : 1;
                for (int k = 0; k < men; k++) {
                    Vec3 at = in.add(men == 1 ? 0 : (k == 0 ? -0.8 : 0.8), 0, 0);
                    var m = CastEntity.spawn(level, CastRole.PRISONER,
                            (i * 3 + k) % CastRole.PRISONER.variants(),
                            at.x, at.y, at.z, yawTo(at, door));
                    m.setScene(s.id);
                    m.setActor(true);
                    m.setPoseKey(k == 1 ? "sit" : "");
                    s.spawn(m);
                    c.cellOf.put(m.getUUID(), i);
                }
            }

            long now = level.getGameTime();
            // An entry is removed once its time has passed, even if the prisoner is not found, and
            // only found prisoners get the poof and are discarded.
            c.leaving.removeIf(leave -> {
                if (now < (long) leave[1]) return false;
                Entity found = level.getEntity((java.util.UUID) leave[0]);
                if (found instanceof CastEntity prisoner) {
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                            prisoner.getX(), prisoner.getY() + 0.8, prisoner.getZ(),
                            8, 0.3, 0.5, 0.3, 0.01);
                    prisoner.discard();
                }
                return true;
            });
        }
    }

    /** Fold any door click onto its cell; true when a cell handled it. */
    static boolean clickDoor(StorySession s, ServerPlayer p,
                             net.minecraft.core.BlockPos pos) {
        // Matches the door's x and z and either of its two block heights. It returns true even for
        // an already-freed cell, so that click is still counted as handled.
        Cells c = cells(s);
        for (int i = 0; i < c.n; i++) {
            var door = net.minecraft.core.BlockPos.containing(
                    at(s, Area.FORTRESS, HydraSpots.CELL_DOORS[i]));
            if (pos.getX() == door.getX() && pos.getZ() == door.getZ()
                    && (pos.getY() == door.getY() || pos.getY() == door.getY() + 1)) {
                if (!c.freed[i]) free(s, p, i);
                return true;
            }
        }
        return false;
    }

    static void free(StorySession s, ServerPlayer by, int i) {
        Cells c = cells(s);
        var level = s.level();
        // Repeated calls for the same cell return here, so freedCount counts each cell once.
        if (level == null || c.freed[i]) return;
        c.freed[i] = true;
        c.freedCount++;
        // The door is opened first. The touched box uses the set-local door position, while the
        // sound plays at the returned world position.
        var lower = FortressSet.cellDoor(level, s.slot, i, true);
        Vec3 door = at(s, Area.FORTRESS, HydraSpots.CELL_DOORS[i]);
        // Door opened: record the changed blocks and play the sound.
        if (lower != null) {
            Vec3 l = HydraSpots.CELL_DOORS[i];
            s.touched((int) Math.floor(l.x), (int) Math.floor(l.y), (int) Math.floor(l.z),
                    (int) Math.floor(l.x), (int) Math.floor(l.y) + 1, (int) Math.floor(l.z));
            level.playSound(null, lower, net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.8f);
        }
        by.displayClientMessage(Component.translatable(M + "go"), true);
        Vec3 in = at(s, Area.FORTRESS, HydraSpots.CELL_INSIDES[i]);
        // The exit point lies 5 blocks beyond the door, on the line from the cell inside through
        // the door. Inside (10, 64, 5) with door (10, 64, 8) gives (10, 64, 13).
        Vec3 out = door.add(door.subtract(in).normalize().scale(5));
        int k = 0;
        for (var e : c.cellOf.entrySet()) {
            if (e.getValue() != i) continue;
            if (!(level.getEntity(e.getKey()) instanceof CastEntity m)) continue;
            m.setPoseKey("");
            if (k == 0) {
                SkyFight.chatter(s, m, L + "prisoner." + (1 + i % 4),
                        Pacing.readTicks(L + "prisoner." + (1 + i % 4)));
            }
            m.setActor(false);
            // Prisoners walk out 0.8 blocks apart on x at speed 1.3 and are removed 60 ticks
            // later, plus 6 more for each one after the first.
            m.walkTo(out.x + k * 0.8, out.y, out.z, 1.3);
            c.leaving.add(new Object[] { m.getUUID(), level.getGameTime() + 60 + k * 6 });
            k++;
        }
        tell(s, M + "freed", c.freedCount, c.n);
    }

    /**
     * Pool for the moan branch of the solitary ambience, picked uniformly.
     */
    private static final SoundEvent[] MOANS = {
            SoundEvents.ZOMBIE_VILLAGER_AMBIENT, SoundEvents.VILLAGER_HURT,
            SoundEvents.ZOMBIE_VILLAGER_HURT, SoundEvents.PILLAGER_HURT,
            SoundEvents.WITCH_HURT,
    };

    /** Run id key set once the skull has been unmasked. */
    private static final String UNMASKED = "skull_unmasked";

    /** Use key of the roof jets. */
    static final String JET_USE = "melmelix_ch3_roof_jet";

    /** Roof bomber timeline in ticks: roll, lift, end of the camera shot, gone. */
    private static final int T_ROLL = 30;
    /**
     * Also used as the Hangar's first line tick (T_ROLL) and as camera key values. T_LIFT - T_ROLL
     * = 80 ticks of ground roll.
     */
    private static final int T_LIFT = 110;
    private static final int T_SCENE = 205;
    private static final int T_AWAY = 480;

    /** Solitary wing ambience while a player is within 40 blocks and it is on:
     *  flickering lights and random moans, door slams and chains. Otherwise the
     *  lights are reset every two seconds. */
    static void solitary(StorySession s, boolean on) {
        // 1600 is 40 squared. When no player is near or the effect is off, the lights are reset
        // with false on every 40th game tick.
        var level = s.level();
        if (level == null) return;
        Vec3 c = at(s, Area.FORTRESS, HydraSpots.SOLITARY.centre());
        boolean near = false;
        for (ServerPlayer p : s.present()) {
            if (p.distanceToSqr(c) < 1600.0) { near = true; break; }
        }
        if (!near || !on) {
            if (level.getGameTime() % 40 == 0) {
                FortressSet.flicker(level, s.slot, level.getGameTime(), false);
            }
            return;
        }
        // Flicker the lights every other tick.
        if (level.getGameTime() % 2 == 0) {
            FortressSet.flicker(level, s.slot, level.getGameTime(), true);
        }
        // About one tick in 45 plays a sound at a solitary door row, at set-local x 8.5 or 12.5,
        // one block above the wing floor.
        if (RND.nextInt(45) == 0) {
            int[] doors = com.melmelix.flashback.sets.hydra.plan.FortressPlan.SOL_DOORS;
            int z = doors[RND.nextInt(doors.length)];
            Vec3 at = at(s, Area.FORTRESS, new Vec3(
                    RND.nextBoolean() ? 8.5 : 12.5, HydraSpots.SOLITARY.y0() + 1, z + 0.5));
            int k = RND.nextInt(10);
            // k of 0 to 5 gives a moan (60%), 6 or 7 a door slam (20%), and 8 or 9 chains with
            // cave ambience (20%).
            if (k < 6) {
                level.playSound(null, at.x, at.y, at.z, MOANS[RND.nextInt(MOANS.length)],
                        net.minecraft.sounds.SoundSource.AMBIENT, 0.9f, 0.45f + RND.nextFloat() * 0.25f);
            } else if (k < 8) {
                level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE,
                        net.minecraft.sounds.SoundSource.AMBIENT, 1f, 0.5f + RND.nextFloat() * 0.2f);
            } else {
                level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.CHAIN_STEP,
                        net.minecraft.sounds.SoundSource.AMBIENT, 1f, 0.6f);
                level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.AMBIENT_CAVE.value(),
                        net.minecraft.sounds.SoundSource.AMBIENT, 0.8f, 0.6f);
            }
        }
    }

    static final class CellsPhase implements Phase {
        @Override
        public void enter(StorySession s) {
            fresh(s);
            // Respawn stays at the fortress approach with yaw -170 for the cells and the hangar
            // talk.
            setRespawn(s, HydraSpots.OUTSIDE, -170);
        }

        @Override
        public void tick(StorySession s) {
            var r = fresh(s);
            garrison(s);
            prisoners(s);
            solitary(s, true);
            var c = cells(s);
            hint(s, r, "message.melmelix.ch3.free", c.freedCount, c.n);
            // Advances once every cell is freed, with mark 2^28. With no cell doors at all, n is 0
            // and this passes on the first tick.
            if (c.freedCount >= c.n) {
                s.markAll(268435456L);
                s.advance(SessionStep.HANGAR_SCENE);
            }
        }
    }

    // =====================================================================
    // The hangar
    // =====================================================================

    private static SkullActorEntity skull(StorySession s) {
        // Counts only a living SkullActorEntity, so a dead skull reads as missing and ensureSkull
        // may spawn another.
        return get(s, "skull") instanceof SkullActorEntity k && k.isAlive() ? k : null;
    }

    /** The skull actor on the bridge, spawned once its spot is loaded; human
     *  until he has been unmasked. */
    private static SkullActorEntity ensureSkull(StorySession s) {
        SkullActorEntity k = skull(s);
        var level = s.level();
        Vec3 at = at(s, Area.FORTRESS, HydraSpots.BRIDGE_SKULL);
        if (k == null && level != null && ready(level, at)) {
            // A skull spawned after the unmask marker exists starts unmasked.
            k = put(s, "skull", SkullActorEntity.spawn(level, at, 0f));
            k.setHuman(!run(s).ids.containsKey(UNMASKED));
        }
        return k;
    }

    static final class Hangar implements Phase {
        /** {tick, line number, minTicks} */
        private static final int[][] LINES = {
            { T_ROLL, 1, 110 },
            { 140, 2, 125 },
            { 265, 3, 115 },
            { 380, 4, 130 },
            { 510, 5, 90 },
        };
        /** The tick the hangar blows. */
        private static final int BLAST = 600;
        /**
         * BLAST is 40 ticks before END. Lines start at T_ROLL (30), 140, 265, 380 and 510.
         */
        private static final int END = 640;
        /** The tick the skull unmasks. */
        private static final int UNMASK = 100;

        @Override
        public void enter(StorySession s) {
            fresh(s);
            setRespawn(s, HydraSpots.OUTSIDE, -170);
            // Tries to place the skull on entry. tick keeps calling ensureSkull in case its spot
            // was not yet loaded.
            ensureSkull(s);
        }

        @Override
        public void tick(StorySession s) {
            var r = fresh(s);
            garrison(s);
            // The solitary ambience runs only until the scene starts.
            solitary(s, !r.started);
            SkullActorEntity k = ensureSkull(s);
            if (!r.started) {
                hint(s, r, "message.melmelix.ch3.hangar");
                // Needs the skull present and every present player to pass inFor for the hangar
                // box with the skull passed in.
                if (k != null && s.allPresent(p -> inFor(s, p, HydraSpots.HANGAR, k), null)) {
                    r.started = true;
                    r.t = 0;
                    r.real = 0;
                    k.face(centroid(s, k.position()).add(0, 1.6, 0));
                    // Skippable until the last line has been read.
                    s.skippableUntil(s.stepTicks()
                            + timeline(LINES, L + "skull.hangar.", END).realEnd() + 2);
                    camera(s, k);
                }
                return;
            }
            // Hold everyone on the skull while he faces the group.
            Vec3 eye = k == null ? at(s, HydraSpots.BRIDGE_SKULL) : k.getEyePosition();
            holdAll(s, r, eye);
            if (k != null) k.face(centroid(s, k.position()).add(0, 1.6, 0));

            if (!pace(r, timeline(LINES, L + "skull.hangar.", END))) return;
            // A single witch cackle at story tick 10, low-pitched and loud.
            if (r.t == 10 && k != null) {
                s.level().playSound(null, k.getX(), k.getY(), k.getZ(),
                        SoundEvents.WITCH_CELEBRATE, SoundSource.HOSTILE, 1.6f, 0.5f);
            }
            // Unmask once; instantly when the cutscene is being fast-forwarded.
            if (r.t >= UNMASK && k != null && !r.ids.containsKey(UNMASKED)) {
                // The marker is stored before unmasking, so a skip or a later tick does not repeat
                // it.
                r.ids.put(UNMASKED, java.util.UUID.randomUUID());
                if (com.melmelix.bossfight.CutsceneSkip.fastForwarding()) {
                    k.unmaskedNow();
                } else {
                    k.unmask();
                }
            }
            for (int[] l : LINES) {
                if (l[0] == r.t) {
                    say(s, k, L + "skull.hangar." + l[1],
                            show(timeline(LINES, L + "skull.hangar.", END), r.t,
                                    L + "skull.hangar." + l[1], l[2]));
                }
            }
            // The blast needs the skull. Four explosion emitters go off at random points within 30
            // blocks of the group, clamped to the hangar, with one loud explosion at the skull and
            // a 40-tick shake for each player.
            if (r.t == BLAST && k != null) {
                k.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                var level = s.level();
                for (int i = 0; i < 4; i++) {
                    Vec3 b = randomIn(s, 30);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                            b.x, b.y, b.z, 1, 0, 0, 0, 0);
                }
                level.playSound(null, k.getX(), k.getY(), k.getZ(),
                        net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 6f, 0.5f);
                for (ServerPlayer p : s.present()) {
                    com.melmelix.cinema.ScreenFx.shake(p, 40, 1.0f);
                }
            }
            // END advances even if the skull vanished and the blast was skipped: the camera stops,
            // players are released, 2^29 is set, and the step moves to COLLAPSE.
            if (r.t >= END) {
                for (ServerPlayer p : s.present()) com.melmelix.cinema.SceneCam.stop(p);
                releaseAll(s, r);
                s.markAll(536870912L);
                s.advance(SessionStep.COLLAPSE);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            Run r = fresh(s);
            // Removes the rejoining player's entry from r.pins.
            r.pins.remove(p.getUUID());
        }

        /** Camera track: low on the skull, across to beside him looking at the
         *  group, and back low; key timings stretch with the dialogue pacing. */
        private static void camera(StorySession s, SkullActorEntity k) {
            // The low shot sits 60% of the way toward the group (at most 14 blocks), 6 below his
            // eyes and 3 to the side. The lower shot sits at 45% (at most 10), 5 below and 2.5 to
            // the other side. The beside shot is 1.6 toward the group, 2.2 to the side and 0.4 up.
            Vec3 them = centroid(s, k.position()).add(0, 1.6, 0);
            Vec3 him = k.getEyePosition();
            Vec3 toThem = them.subtract(him).multiply(1, 0, 1);
            Vec3 dir = toThem.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : toThem.normalize();
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            double d = Math.sqrt(toThem.lengthSqr());
            Vec3 low = him.add(dir.scale(Math.min(d * 0.6, 14))).add(0, -6, 0).add(side.scale(3));
            Vec3 lower = him.add(dir.scale(Math.min(d * 0.45, 10))).add(0, -5, 0).add(side.scale(-2.5));
            Vec3 beside = him.add(dir.scale(1.6)).add(side.scale(2.2)).add(0, 0.4, 0);
            // The key values 0, 250, 40, 250, 40 and 60 are scaled by the dialogue stretch. At
            // stretch 1 they sum to 640, the scene's END.
            double stretch = timeline(LINES, L + "skull.hangar.", END).stretch();

            java.util.List<com.melmelix.cinema.SceneCam.Key> keys = new java.util.ArrayList<>();
            keys.add(new com.melmelix.cinema.SceneCam.Key(low, yawTo(low, him), pitchTo(low, him), 0));
            keys.add(new com.melmelix.cinema.SceneCam.Key(lower, yawTo(lower, him), pitchTo(lower, him),
                    (int) Math.round(250 * stretch)));
            keys.add(new com.melmelix.cinema.SceneCam.Key(beside, yawTo(beside, them), pitchTo(beside, them),
                    (int) Math.round(40 * stretch)));
            keys.add(new com.melmelix.cinema.SceneCam.Key(beside.add(side.scale(0.8)),
                    yawTo(beside, them), pitchTo(beside, them), (int) Math.round(250 * stretch)));
            keys.add(new com.melmelix.cinema.SceneCam.Key(low, yawTo(low, him), pitchTo(low, him),
                    (int) Math.round(40 * stretch)));
            keys.add(new com.melmelix.cinema.SceneCam.Key(low.add(0, 0.5, 0), yawTo(low, him),
                    pitchTo(low, him), (int) Math.round(60 * stretch)));
            com.melmelix.cinema.SceneCam.play(s.present(),
                    new com.melmelix.cinema.SceneCam.Path(keys, -1, true, true));
        }
    }

    // =====================================================================
    // The collapse
    // =====================================================================

    private static Vec3 randomIn(StorySession s, double near) {
        // A random point around the group, clamped horizontally to the hangar box.
        Vec3 c = centroid(s, at(s, HydraSpots.HANGAR.centre()));
        // x and z are uniform within ±near of the group centroid, then clamped to the hangar box
        // shifted by the set origin o. y is uniform between the box's y0 and y1 values.
        SetBox b = HydraSpots.HANGAR;
        Vec3 o = at(s, new Vec3(0, 0, 0));
        double x = net.minecraft.util.Mth.clamp(c.x + (RND.nextDouble() - 0.5) * 2 * near,
                o.x + b.x0(), o.x + b.x1());
        double z = net.minecraft.util.Mth.clamp(c.z + (RND.nextDouble() - 0.5) * 2 * near,
                o.z + b.z0(), o.z + b.z1());
        double y = b.y0() + RND.nextDouble() * (b.y1() - b.y0());
        return new Vec3(x, y, z);
    }

    static final class Collapse implements Phase {
        @Override
        public void enter(StorySession s) {
            Run r = fresh(s);
            // From the collapse on, respawn is at the hangar start with yaw 180.
            setRespawn(s, HydraSpots.HANGAR_START, 180);
            // The skull, unmasked, walks off the bridge.
            SkullActorEntity k = skull(s);
            if (k != null) {
                // Sets the unmasked look and marker even if the hangar scene never reached the
                // unmask, then sends the skull walking to set-local x -40.5 along the bridge line
                // at speed 1.4.
                k.unmaskedNow();
                run(s).ids.put(UNMASKED, java.util.UUID.randomUUID());
                Vec3 away = at(s, new Vec3(-40.5, HydraSpots.BRIDGE_SKULL.y, HydraSpots.BRIDGE_SKULL.z));
                k.walkTo(away.x, away.y, away.z, 1.4);
            }
            r.stage = 0; // 0 zone-wait; 1 camera; 2 the roof
        }

        @Override
        public void tick(StorySession s) {
            Run r = fresh(s);
            garrison(s);
            var level = s.level();
            if (level == null) return;
            // Unlike the dialogue phases, this counts its own ticks directly, one per tick.
            r.t++;
            SkullActorEntity k = skull(s);
            // The skull is discarded after 90 ticks of walking.
            if (k != null && r.t > 90) k.discard();
            hint(s, r, "message.melmelix.ch3.roof");

            quake(s, level, r.t, 1.0f);
            // Uses present players, while the garrison sizing uses members.
            int n = Math.max(1, s.present().size());
            // At tick 20 and every 400 ticks, top the hangar up to 2 + 2 per
            // player troopers, while under the garrison cap.
            if ((r.t == 20 || r.t % 400 == 0)
                    && hydraAlive(s, level) < Garrison.CAP) {
                // Aims for 2 + 2 per player soldiers within 60/40/60 of the hangar centre: 8 with
                // three players. Any living soldier there counts toward want.
                int want = 2 + 2 * n;
                int i = 0;
                Vec3 c = at(s, HydraSpots.HANGAR.centre());
                for (var h : level.getEntitiesOfClass(HydraSoldierEntity.class,
                        new net.minecraft.world.phys.AABB(c, c).inflate(60, 40, 60),
                        LivingEntity::isAlive)) if (h != null) i++;
                // At most 24 attempts. Spots with no ground or within 9 blocks of a player are
                // skipped, and new troopers spawn alert.
                for (int tries = 0; i < want && tries < 24; tries++) {
                    Vec3 at = ground(level,
                            randomIn(s, 26).multiply(1, 0, 1).add(0, HydraSpots.HANGAR.y0(), 0), 2, 3);
                    if (at == null || nearPlayer(s, at, 9)) continue;
                    var e = trooper(s, level, at, false);
                    if (e != null) i++;
                }
            }
            // Any one player reaching the roof box moves the session to ROOF.
            if (SkyFight.anyIn(s, HydraSpots.ROOF) != null) {
                s.advance(SessionStep.ROOF);
            }
        }
    }

    /**
     * Compares squared distances against r², so r is in blocks.
     */
    private static boolean nearPlayer(StorySession s, Vec3 at, double r) {
        for (ServerPlayer p : s.present()) {
            if (p.distanceToSqr(at) < r * r) return true;
        }
        return false;
    }

    /** Random blasts, falling dust and periodic rumbles in the hangar;
     *  {@code k} scales the blast chance and the shake strength. */
    static void quake(StorySession s, net.minecraft.server.level.ServerLevel level, int t, float k) {
        // A 5%·k chance per tick: one in 20 at k = 1, 3.5% at the roof's 0.7. Blasts within 4
        // blocks of a player are dropped.
        if (RND.nextFloat() < 0.05f * k) {
            Vec3 b = randomIn(s, 24);
            if (!nearPlayer(s, b, 4)) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                        b.x, b.y, b.z, 1, 0, 0, 0, 0);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        b.x, b.y, b.z, 14, 1.2, 1.0, 1.2, 0.05);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        b.x, b.y, b.z, 10, 1.0, 0.8, 1.0, 0.03);
                level.playSound(null, b.x, b.y, b.z,
                        net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 4f, 0.6f + RND.nextFloat() * 0.3f);
                for (ServerPlayer p : s.present()) {
                    double d = Math.sqrt(p.distanceToSqr(b));
                    // Players within 30 blocks shake for 14 ticks at strength (0.9 - d/40)·k: 0.65
                    // at 10 blocks, 0.15 just under 30.
                    if (d < 30) com.melmelix.cinema.ScreenFx.shake(p, 14, (float) (0.9 - d / 40) * k);
                }
            }
        }
        // Dust falling from the hangar ceiling.
        if (t % 3 == 0) {
            Vec3 d = randomIn(s, 18);
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.FALLING_DUST,
                            net.minecraft.world.level.block.Blocks.GRAVEL.defaultBlockState()),
                    d.x, at(s, new Vec3(0, HydraSpots.HANGAR.y1(), 0)).y, d.z, 6, 3, 0.2, 3, 0);
        }
        // Every 70 ticks each player gets a 30-tick shake at 0.35·k and a low rumble played only
        // to themselves.
        if (t % 70 == 0) {
            for (ServerPlayer p : s.present()) {
                com.melmelix.cinema.ScreenFx.shake(p, 30, 0.35f * k);
                p.playNotifySound(SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(),
                        SoundSource.AMBIENT, 1f, 0.5f);
            }
        }
    }

    /**
     * Bomber position in set-local space at shot tick t: parked until T_ROLL,
     * accelerating along the ground until T_LIFT, then climbing away towards
     * BOMBER_AWAY, clamped at it.
     */
    private static Vec3 bomberAt(double t) {
        // Result is set-local. The caller converts it with at. Start and destination are the
        // exported bomber spots.
        Vec3 start = HydraSpots.BOMBER_START, away = HydraSpots.BOMBER_AWAY;
        Vec3 flat = new Vec3(away.x - start.x, 0, away.z - start.z).normalize();
        if (t <= T_ROLL) return start;           // parked
        if (t <= T_LIFT) {                       // accelerating along the ground
            double u = t - T_ROLL;
            // Position is 0.006·u² for u up to 80, so the roll covers 38.4 blocks by T_LIFT at a
            // speed of 0.96 per tick.
            return start.add(flat.scale(0.006 * u * u));
        }
        // Matches the end of the ground roll, so the path is continuous at T_LIFT, where k = 0.
        Vec3 lift = start.add(flat.scale(38.4)); // the position reached at T_LIFT
        double u = t - T_LIFT;
        // Continues at 0.96 per tick and keeps accelerating. k is the distance flown over the
        // horizontal distance to the destination, floored at 1 to avoid dividing by zero and
        // capped at 1 so the bomber holds at the destination.
        double along = 0.96 * u + 0.008 * u * u;
        Vec3 to = away.subtract(lift);
        double total = to.horizontalDistance();
        double k = Math.min(1.0, along / Math.max(1.0, total));
        // Height: mostly smoothstep, partly linear.
        return new Vec3(
            net.minecraft.util.Mth.lerp(k, lift.x, away.x),
            lift.y + (away.y - lift.y) * k * k * (3 - 2 * k) * 0.8
                    + (away.y - lift.y) * 0.2 * k,
            net.minecraft.util.Mth.lerp(k, lift.z, away.z));
    }

    /** The fixed heading from the bomber's start towards its destination. */
    private static float bomberYaw() {
        // Used while the bomber is parked, where no movement gives a heading.
        return yawTo(HydraSpots.BOMBER_START, HydraSpots.BOMBER_AWAY);
    }

    // ---- the roof -------------------------------------------------------

    static final class Roof implements Phase {
        /** Polls a jet may be missing while its spot is loaded before it is replaced. */
        private static final int JET_LOST = 60;

        @Override
        public void enter(StorySession s) {
            fresh(s);
            setRespawn(s, HydraSpots.HANGAR_START, 180);
        }

        /**
         * Misses are counted per jet UUID in a static map shared by every session. A count ends
         * once the jet reappears or is replaced.
         */
        private static final Map<java.util.UUID, Integer> JET_MISSING = new ConcurrentHashMap<>();

        /**
         * Below stage 2 this does nothing, so spawned jets keep state 1 until the bomber shot
         * ends.
         */
        private static void jetState(SetVehicleEntity j, int stage) {
            // From stage 2 the jets are boardable and in state 3; set only on change.
            if (stage >= 2) {
                if (!j.boardable()) j.setBoardable(true);
                if (j.state() != 3) j.setState(3);
            }
        }

        private static void ensure(StorySession s) {
            var level = s.level();
            if (level == null) return;
            int stage = run(s).stage;
            Vec3 b = at(s, HydraSpots.BOMBER_START);
            // The bomber is spawned once, when its start spot is ready. After that its id stays
            // set and it is not spawned again.
            if (run(s).ids.get("bomber") == null && ready(level, b)) {
                SetVehicleEntity v = SetVehicleEntity.create(level,
                        SetVehicleKind.BOMBER, b, bomberYaw(), "");
                v.setState(3);
                s.spawn(v);
                run(s).ids.put("bomber", v.getUUID());
            }
            // One jet per member, up to the spots available.
            int n = Math.min(HydraSpots.JETS.length, Math.max(1, s.members().size()));
            for (int i = 0; i < n; i++) {
                Vec3 at = at(s, HydraSpots.JETS[i]);
                java.util.UUID had = run(s).ids.get("jet" + i);
                // Misses count only while the jet's spot is loaded. Since ensure runs every tick,
                // more than 60 misses is about three seconds missing, after which the id is
                // dropped and a new jet spawns at once below.
                if (had != null && ready(level, at)) {
                    Entity e = level.getEntity(had);
                    if (e == null || e.isRemoved()) {
                        // Replace a jet that stays missing for too many polls.
                        if (JET_MISSING.merge(had, 1, Integer::sum) > JET_LOST) {
                            JET_MISSING.remove(had);
                            run(s).ids.remove("jet" + i);
                            had = null;
                        }
                    } else {
                        JET_MISSING.remove(had);
                    }
                }
                if (had == null && ready(level, at)) {
                    // New jets face 180, start in state 1, and are promoted right away if the shot
                    // is already over.
                    SetVehicleEntity j = SetVehicleEntity.create(level,
                            SetVehicleKind.HYDRA_JET, at, 180f, JET_USE);
                    j.setState(1);
                    jetState(j, stage);
                    s.spawn(j);
                    run(s).ids.put("jet" + i, j.getUUID());
                }
            }
        }

        @Override
        public void tick(StorySession s) {
            Run r = fresh(s);
            var level = s.level();
            if (level == null) return;
            ensure(s);
            garrison(s);
            SetVehicleEntity bomber = get(s, "bomber") instanceof SetVehicleEntity v ? v : null;

            // Stage 0: waiting for every present player on the roof. Stage 1: the bomber shot.
            // Stage 2: boarding.
            if (r.stage == 0) {
                hint(s, r, "message.melmelix.ch3.roof");
                // Keep the hangar rumbling while anyone is still in it.
                if (SkyFight.anyIn(s, HydraSpots.HANGAR) != null) {
                    // Uses step ticks as the quake clock, so dust and rumbles keep their rhythm
                    // across this phase.
                    quake(s, level, s.stepTicks(), 0.7f);
                }
                // The shot needs the bomber entity present, so an unloaded bomber delays it.
                // Starting sets 2^30 and skippability up to T_SCENE + 2.
                if (bomber != null && s.allPresent(p -> SkyFight.in(s, p, HydraSpots.ROOF), null)) {
                    r.stage = 1;
                    r.t = 0;
                    s.markAll(1073741824L);
                    s.skippableUntil(s.stepTicks() + T_SCENE + 2);
                    camera(s);
                }
                return;
            }

            r.t++;
            // Each tick the bomber is placed on the curve, heading toward the next tick's
            // position.
            if (bomber != null && r.t <= T_AWAY) {
                Vec3 at = at(s, bomberAt(r.t));
                Vec3 ahead = at(s, bomberAt(r.t + 1));
                // Nose up after T_LIFT.
                float pitch = r.t > T_LIFT
                        ? -net.minecraft.util.Mth.clamp((r.t - T_LIFT) * 0.3f, 0, 9) : 0f;
                // Fixed heading while parked, where there is no movement to face.
                bomber.place(at, ahead.distanceToSqr(at) > 1e-6 ? yawTo(at, ahead) : bomberYaw(), pitch);
                // State 2 at tick 135.
                if (r.t == T_LIFT + 25) bomber.setState(2);
                // Rolling sound at ticks 1 and 30, then flight sounds every 20 ticks up to 200.
                if (r.t == 1 || r.t == T_ROLL) {
                    level.playSound(null, at.x, at.y, at.z,
                            net.minecraft.sounds.SoundEvents.MINECART_RIDING,
                            net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.4f);
                }
                if (r.t % 20 == 0 && r.t < T_SCENE) {
                    level.playSound(null, at.x, at.y, at.z,
                            net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
                            net.minecraft.sounds.SoundSource.HOSTILE, 5f, 0.4f);
                }
            } else if (bomber != null && r.t > T_AWAY) {
                bomber.discard();
            }

            // During the shot, players are held with no look target. At T_SCENE every tracked jet
            // spot, not only those in use, is unlocked.
            if (r.stage == 1) {
                holdAll(s, r, null);
                if (r.t >= T_SCENE) {
                    for (ServerPlayer p : s.present()) com.melmelix.cinema.SceneCam.stop(p);
                    releaseAll(s, r);
                    r.stage = 2;
                    for (int i = 0; i < HydraSpots.JETS.length; i++) {
                        if (get(s, "jet" + i) instanceof SetVehicleEntity j) {
                            j.setBoardable(true);
                            j.setState(3);
                        }
                    }
                }
                return;
            }

            for (int i = 0; i < HydraSpots.JETS.length; i++) {
                // Reapplies the boardable state each tick, in case a jet was respawned or its
                // state reset.
                if (get(s, "jet" + i) instanceof SetVehicleEntity j) jetState(j, r.stage);
            }
            hint(s, r, "message.melmelix.ch3.jet");
            // Move on to the sky once every player is in a jet.
            if (!r.done && s.allPresent(p -> inJet(s, p), "message.melmelix.flashback.waiting_board")) {
                r.done = true;
                s.markAll(2147483648L);
                s.moveAll(Area.SKY, HydraSpots.SKY_ANCHOR, 180f, SessionStep.SKY_CHASE);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            Run r = fresh(s);
            if (r.stage >= 1) {
                // Put late joiners on the ground beside the first jet.
                Vec3 at = at(s, HydraSpots.JETS[0]).add(0, 0, 6);
                // Late joiners land 6 blocks along z from the first jet. If no ground is found
                // they stay where they are.
                Vec3 g = ground(s.level(), at, 4, 4);
                if (g != null) p.teleportTo(g.x, g.y, g.z);
            }
            r.pins.remove(p.getUUID());
        }

        /** Camera above the first jet following the bomber as it rolls, lifts
         *  and climbs away. */
        private static void camera(StorySession s) {
            // Camera sits 2.2 above the group centroid, falling back to the first jet. It moves up
            // 1.2 and back 3 along z for the climb, aiming 3 blocks above the bomber at ticks 0,
            // T_LIFT and T_SCENE. The key values 0, 110 and 95 sum to 205, T_SCENE.
            Vec3 c = centroid(s, at(s, HydraSpots.JETS[0]));
            Vec3 cam = c.add(0, 2.2, 0);
            Vec3 cam2 = cam.add(0, 1.2, -3);
            java.util.List<com.melmelix.cinema.SceneCam.Key> keys = new java.util.ArrayList<>();
            Vec3 b0 = at(s, bomberAt(0)).add(0, 3, 0);
            Vec3 b1 = at(s, bomberAt(T_LIFT)).add(0, 3, 0);
            Vec3 b2 = at(s, bomberAt(T_SCENE)).add(0, 3, 0);
            keys.add(new com.melmelix.cinema.SceneCam.Key(cam, yawTo(cam, b0), pitchTo(cam, b0), 0));
            keys.add(new com.melmelix.cinema.SceneCam.Key(cam.add(0.6, 0.3, 0),
                    yawTo(cam, b1), pitchTo(cam, b1), T_LIFT));
            keys.add(new com.melmelix.cinema.SceneCam.Key(cam2, yawTo(cam2, b2), pitchTo(cam2, b2),
                    T_SCENE - T_LIFT));
            com.melmelix.cinema.SceneCam.play(s.present(),
                    new com.melmelix.cinema.SceneCam.Path(keys, -1, true, true));
        }
    }

    /** Riding a Hydra jet, or standing near one when no jet is left free. */
    private static boolean inJet(StorySession s, ServerPlayer p) {
        // Riding any Hydra jet counts at once.
        if (p.getVehicle() instanceof SetVehicleEntity v
                && v.kind() == SetVehicleKind.HYDRA_JET) return true;
        // Otherwise a player counts as boarded only when no tracked jet has an empty seat and at
        // least one is within 6 blocks. With three players and two occupied jets, the third
        // waiting beside one passes. With no jets found, both flags stay false and the player does
        // not count.
        boolean free = false, near = false;
        for (int i = 0; i < HydraSpots.JETS.length; i++) {
            if (get(s, "jet" + i) instanceof SetVehicleEntity j) {
                free |= j.getPassengers().isEmpty();
                near |= p.distanceToSqr(j) < 36;  // within 6 blocks
            }
        }
        return !free && near;
    }

    /** Boards a free roof jet on use. */
    private static net.minecraft.world.InteractionResult boardJet(ServerPlayer p,
            SetVehicleEntity v) {
        // Before the normal checks, a roof jet of this session still locked in stage 2 or later is
        // unlocked on use, so it can be boarded at once. Any id value in the Run counts as a
        // match.
        var s = com.melmelix.flashback.Sessions.of(p);
        if (s != null && s.step() == SessionStep.ROOF
                && !v.boardable() && "melmelix_ch3_roof_jet".equals(v.useKey())
                && fresh(s).stage >= 2
                && run(s).ids.containsValue(v.getUUID())) {
            // One of this session's roof jets still locked after the shot: unlock it now.
            v.setBoardable(true);
            v.setState(3);
        }
        // PASS leaves the use to default handling when there is no session, the step is not ROOF,
        // the jet is locked, or the session is mid-transition.
        if (s == null || s.step() != SessionStep.ROOF || !v.boardable() || s.transitioning()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (p.getVehicle() == v) return net.minecraft.world.InteractionResult.CONSUME;
        // A taken jet shows a message and consumes the use, so a second player cannot share it.
        if (!v.getPassengers().isEmpty()) {
            p.displayClientMessage(Component.translatable(M + "jet_taken"), true);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // Leaves any current vehicle before mounting this jet.
        p.stopRiding();
        p.startRiding(v);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
}
