package com.melmelix.lostintime;

import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.Phases;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.flashback.sets.hydra.plan.TonsbergPlan;
import com.melmelix.flashback.sets.war.WarSpots;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.tonsberg.OldManEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The attack on Tonsberg: the base briefing, the flight out, the church cellar scene,
 * the fight against the soldiers and the flight home.
 */
final class AttackOnTonsberg {

    private AttackOnTonsberg() {
    }

    static void register() {
        Phases.register(SessionStep.BASE_GENERAL, new General());
        Phases.register(SessionStep.BASE_PLANE, new Plane());
        Phases.register(SessionStep.TONSBERG_ARRIVE, new Arrive());
        Phases.register(SessionStep.CELLAR_SCENE, new Cellar());
        Phases.register(SessionStep.CELLAR_FIGHT, new Fight());
        Phases.register(SessionStep.TONSBERG_PLANE, new PlaneHome());
    }

    // =====================================================================
    // Shared dressing: the base
    // =====================================================================

    /** How many of the base soldiers wander between the roam points. */
    private static final int ROAMERS = WarSpots.BASE_ROAM.length;

    /** Spawn the base soldiers and parked vehicles once per session. */
    static void dressBase(StorySession s) {
        // The first soldier's name marks the whole base as dressed, so the soldiers and roamers
        // are only spawned once per session.
        if (Story.get(s, "base_soldier_0") != null) return; // already dressed
        ServerLevel level = s.level();
        Vec3[] posts = WarSpots.BASE_SOLDIER_POSTS;
        for (int i = 0; i < posts.length; i++) {
            // A post with no matching yaw entry faces yaw 0 instead of indexing past the array.
            float yaw = i < WarSpots.BASE_SOLDIER_YAWS.length ? WarSpots.BASE_SOLDIER_YAWS[i] : 0;
            CastEntity c = Story.spawnCast(s, "base_soldier_" + i,
                    CastRole.SOLDIER_1943, i, posts[i], yaw, false);
            c.setPost(c.getX(), c.getY(), c.getZ(), c.getYRot());
        }
        // The roamers start at their roam point, facing the next one.
        for (int i = 0; i < ROAMERS; i++) {
            Vec3 at = WarSpots.BASE_ROAM[i];
            Vec3 next = WarSpots.BASE_ROAM[(i + 1) % ROAMERS];
            // The cast index continues after the posts (posts.length + i), so roamers never reuse
            // a post soldier's index.
            Story.spawnCast(s, "base_roamer_" + i, CastRole.SOLDIER_1943,
                    posts.length + i, at, Story.yawTo(at, next), false);
        }
        parked(s, level, "base_tank_", SetVehicleKind.ALLIED_TANK,
                WarSpots.BASE_TANKS, WarSpots.BASE_TANK_YAWS);
        parked(s, level, "base_fighter_", SetVehicleKind.ALLIED_FIGHTER,
                WarSpots.BASE_JETS, WarSpots.BASE_JET_YAWS);
        parked(s, level, "base_truck_", SetVehicleKind.ARMY_TRUCK,
                WarSpots.BASE_TRUCKS, WarSpots.BASE_TRUCK_YAWS);
    }

    /** Idempotent: park what is missing, keep what is here. */
    private static void parked(StorySession s, ServerLevel level, String name,
            SetVehicleKind kind, Vec3[] at, float[] yaws) {
        for (int i = 0; i < at.length; i++) {
            // A vehicle already stored under its name is kept, so calling this again only fills
            // gaps.
            if (Story.get(s, name + i) != null) continue;
            float yaw = i < yaws.length ? yaws[i] : 0;
            Story.put(s, name + i, SetVehicleEntity.create(level, kind,
                    s.at(at[i].x, at[i].y, at[i].z), yaw, ""));
        }
    }

    /** Idle roamers now and then walk to another roam point. */
    static void baseLife(StorySession s) {
        for (int i = 0; i < ROAMERS; i++) {
            CastEntity c = Story.cast(s, "base_roamer_" + i);
            if (c == null || !c.getNavigation().isDone()) continue;
            // Each idle roamer has a 1 in 8 chance per tick to pick a new point. Otherwise it
            // stays where it is.
            if (c.getRandom().nextInt(8) != 0) continue; // lingering is also allowed
            // The offset 1 + nextInt(ROAMERS - 1) runs from 1 to ROAMERS - 1, so the target is
            // always a different roam point. With 4 points, roamer 2 can pick 3, 0 or 1. This
            // needs at least two roam points, since nextInt(0) throws.
            Vec3 to = WarSpots.BASE_ROAM[(i + 1 + c.getRandom().nextInt(ROAMERS - 1))
                    % ROAMERS];
            // The target is jittered by -2 to +2 blocks on X and Z, so roamers do not all stack on
            // the exact point.
            Vec3 w = s.at(to.x + c.getRandom().nextInt(5) - 2,
                    to.y, to.z + c.getRandom().nextInt(5) - 2);
            c.walkTo(w.x, w.y, w.z, 0.6);
        }
    }

    /** Keep occupied bases dressed and animated. */
    static void tickBases() {
        for (StorySession s : Sessions.all()) {
            // Only base sessions that have a level and at least one present player are dressed and
            // animated.
            if (s.area() != FlashbackLayout.Area.BASE || s.level() == null
                    || s.present().isEmpty()) {
                continue;
            }
            dressBase(s);
            baseLife(s);
        }
    }

    // =====================================================================
    // 1. The general
    // =====================================================================

    /** The briefing with the general, started once everyone has entered his room. */
    static final class General implements Phase {

        private static final Story.Beat[] BEATS = {
                Story.b(0, "general", "general.1"),
                Story.b(80, "general", "general.2"),
                Story.b(150, "general", "general.3"),
                Story.b(250, "general", "general.4"),
                Story.b(340, "general", "general.5"),
                Story.b(430, "general", "general.6"),
        };
        private static final int END = 520;

        @Override
        public void enter(StorySession s) {
            s.markAll(262144L);
            Vec3 arrival = WarSpots.BASE_ARRIVAL;
            s.setRespawn(arrival.x, arrival.y, arrival.z, 180);
            dressBase(s);

            SetBox room = WarSpots.GENERAL_ROOM;
            Story.spawnCast(s, "general", CastRole.GENERAL, 0,
                    WarSpots.GENERAL_POST, Story.yawTo(WarSpots.GENERAL_POST, room.centre()), true);
            Story.hint(s, "see_general");
        }

        @Override
        public void tick(StorySession s) {
            // The briefing starts once everyone is in the general's room.
            if (!s.data().getBoolean("brief")) {
                if (Story.allIn(s, p -> Story.inFor(s, p, WarSpots.GENERAL_ROOM, "general"),
                        "see_general")) {
                    s.data().putBoolean("brief", true);
                    s.data().putInt("t", 0);
                    Story.face(Story.get(s, "general"), KidFromBrooklyn.centre(s));
                    // The skip condition is checked later, so skipping is only offered once the
                    // briefing has begun.
                    s.skippable(() -> s.data().getBoolean("brief"));
                }
                return;
            }
            scene(s);
        }

        private static void scene(StorySession s) {
            if (s.step() != SessionStep.BASE_GENERAL || !s.data().getBoolean("brief")) {
                return;
            }
            int t = Story.clock(s, BEATS, END);
            if (t < 0) {
                // A negative clock value means the scene is not running its beats this tick, so
                // nothing below should fire.
                return;
            }
            // The general turns back toward the group's centre every 40 ticks (0, 40, 80, ...), so
            // he keeps facing players who move about during the speech.
            if (t % 40 == 0) {
                Story.face(Story.get(s, "general"), KidFromBrooklyn.centre(s));
            }
            Story.beats(s, BEATS, t);

            // Reaching END is the only way out of this phase. The next hint and step are set
            // together here.
            if (t >= END) {
                s.markAll(524288L);
                Story.hint(s, "to_plane");
                s.advance(SessionStep.BASE_PLANE);
            }
        }
    }

    // =====================================================================
    // 2. The plane
    // =====================================================================

    /** Board the transport plane at the base to fly to Tonsberg. */
    static final class Plane implements Phase {

        @Override
        public void enter(StorySession s) {
            dressBase(s);
            SetVehicleEntity plane = Story.get(s, "plane") instanceof SetVehicleEntity p ? p : null;
            if (plane == null) {
                plane = Story.put(s, "plane", SetVehicleEntity.create(s.level(),
                        SetVehicleKind.TRANSPORT_PLANE,
                        s.at(WarSpots.PLANE.x, WarSpots.PLANE.y, WarSpots.PLANE.z),
                        -90, "ch3_plane_" + s.id));
            }
            s.vehicleGate(plane, FlashbackLayout.Area.TONSBERG, HydraSpots.TONSBERG_ARRIVAL,
                    180, SessionStep.TONSBERG_ARRIVE);
        }

        @Override
        public void tick(StorySession s) {
            // The hint repeats every 200 ticks, at ticks 100, 300, 500 and so on of the step.
            if (s.stepTicks() % 200 != 100) {
                return;
            }
            Story.hint(s, "to_plane");
        }
    }

    // =====================================================================
    // 3. Arrive and 4. the cellar
    // =====================================================================

    /** World Y of the cellar floor. */
    private static final double CELLAR_FLOOR_Y = 49;

    /** Session-local position to world position. */
    private static Vec3 toWorld(StorySession s, Vec3 local) {
        return s.at(local.x, local.y, local.z);
    }

    /** Is this player standing on the cellar's floor? */
    private static boolean onCellarFloor(StorySession s, ServerPlayer p) {
        // The player must be grounded and within 0.3 blocks of the floor height, and inside the
        // cellar box.
        return p.onGround()
                && Math.abs(p.getY()-CELLAR_FLOOR_Y)<0.3
                && HydraSpots.CELLAR.contains(s.local(p.position()));
    }

    /**
     * Where a player is held during the cellar scene: a player in the cellar but not on its
     * floor is moved down to the floor (or to the stair if no floor spot is found), anyone
     * else stays where they are.
     */
    private static Vec3 cellarPin(StorySession s, ServerPlayer p) {
        // Players outside the cellar are pinned where they already are.
        if (!HydraSpots.CELLAR.contains(s.local(p.position()))) return p.position();
        if (!p.onGround()||!(Math.abs(p.getY() - CELLAR_FLOOR_Y) < 0.3)) {
                // Look for a standable spot within 2 blocks at floor height. It is only accepted
                // if it really lies on the floor, within 0.01. Otherwise the player goes to the
                // stair.
                Vec3 at = Story.standable(s.level(),
                        new Vec3(p.getX(), CELLAR_FLOOR_Y, p.getZ()), 2);
                if (Math.abs(at.y - CELLAR_FLOOR_Y) < 0.01) {
                    return at;
                }
                return toWorld(s, HydraSpots.CELLAR_STAIR);
            }
        return p.position();
    }

    /** Respawn yaw on the church top, facing the cellar stair. */
    private static float churchYaw() {
        return Story.yawTo(HydraSpots.CHURCH_TOP, HydraSpots.CELLAR_STAIR);
    }

    /** Bring the skull with the cube, the old man and two soldiers up. */
    private static void cellarCast(StorySession s) {
        ServerLevel level = s.level();
        Vec3 face = HydraSpots.CELLAR_STAIR; float yaw = Story.yawTo(HydraSpots.SKULL_POST,
                face);
        // Once the skull has left ("skull_gone"), he is not spawned again when the cast is
        // rebuilt.
        if (Story.get(s, "skull") == null && !s.data().getBoolean("skull_gone")) {
            CastEntity skull = Story.spawnCast(s, "skull", CastRole.RED_SKULL,
                    0, HydraSpots.SKULL_POST, yaw, true);
            skull.setPoseKey("hold_cube");
            StoryPropEntity cube = StoryPropEntity.create(level, 1, skull.position());
            cube.setScale(0.8f);
            Story.put(s, "cube", cube);
        }
        if (Story.get(s, "old_man") == null) {
            Vec3 at = toWorld(s, HydraSpots.OLD_MAN);
            OldManEntity man = new OldManEntity(ModEntities.OLD_MAN.get(), level);
            float myaw = Story.yawTo(HydraSpots.OLD_MAN, HydraSpots.SKULL_POST);
            man.moveTo(at.x, at.y, at.z, myaw, 0);
            man.setYHeadRot(myaw);
            man.setYBodyRot(myaw);
            Story.put(s, "old_man", man);
        }
        // Two soldiers flank the skull, one on each side.
        double sx = -Mth.cos(yaw * Mth.DEG_TO_RAD), sz = -Mth.sin(yaw * Mth.DEG_TO_RAD);
        for (int i = 0; i < 2; i++) {
            // Each soldier is only created if missing, so cellarCast can be called again when the
            // cellar scene is entered.
            if (Story.get(s, "soldier_" + i) != null) continue;
            double side = (i == 0 ? 2 : -2);
            Vec3 at = HydraSpots.SKULL_POST.add(sx * side, 0, sz * side);
            soldier(s, "soldier_" + i, toWorld(s, at), toWorld(s, at), yaw);
        }
    }

    /** One calm soldier holding a post. */
    private static HydraSoldierEntity soldier(StorySession s, String name, Vec3 at,
            Vec3 post, float yaw) {
        ServerLevel level = s.level();
        // Both the spawn spot and the post are snapped to a standable spot within 2 blocks.
        Vec3 spot = Story.standable(level, at, 2);
        HydraSoldierEntity e = new HydraSoldierEntity(ModEntities.HYDRA_SOLDIER.get(), level);
        e.moveTo(spot.x, spot.y, spot.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setCalm(true);
        e.post(Story.standable(level, post, 2));
        e.addTag(CALM_TAG);
        return Story.put(s, name, e);
    }

    static final String CALM_TAG = "ib_lit_calm";

    /** Hold the cube: raised and bright during the cube beats, cradled otherwise. */
    private static void holdCube(StorySession s, boolean raised) {
        Entity skull = Story.get(s, "skull");
        Entity cube = Story.get(s, "cube");
        if (skull == null || cube == null) {
            return;
        }
        // The forward direction for a yaw is (-sin, cos). Raised, the cube sits 0.25 ahead and
        // 2.05 up. Cradled, it sits 0.5 ahead and 1.0 up.
        float yaw = skull.getYRot() * Mth.DEG_TO_RAD;
        double fwd = raised ? 0.25 : 0.5;
        double up = raised ? 2.05 : 1.0;
        cube.setPos(skull.getX() - Mth.sin(yaw) * fwd,
                skull.getY() + up,
                skull.getZ() + Mth.cos(yaw) * fwd);
        if (cube instanceof StoryPropEntity p) {
            p.setBright(raised);
        }
    }

    /** Arrival in Tonsberg: everyone has to get down onto the cellar floor. */
    static final class Arrive implements Phase {

        @Override
        public void enter(StorySession s) {
            s.markAll(1048576L);
            Vec3 top = HydraSpots.CHURCH_TOP;
            s.setRespawn(top.x, top.y, top.z, churchYaw());
            if (Story.get(s, "plane_t") == null) {
                Story.put(s, "plane_t", SetVehicleEntity.create(s.level(),
                        SetVehicleKind.TRANSPORT_PLANE, toWorld(s, HydraSpots.TONSBERG_PLANE),
                        90, "ch3_plane_t_" + s.id));
            }
            cellarCast(s);
            Story.hint(s, "investigate");
        }

        @Override
        public void tick(StorySession s) {
            holdCube(s, false);
            // The step only advances when every player is both inside the cellar box and standing
            // on its floor.
            if (Story.allIn(s, p -> Story.inFor(s, p, HydraSpots.CELLAR, "skull")
                    && onCellarFloor(s, p), "investigate")) {
                s.advance(SessionStep.CELLAR_SCENE);
            }
        }
    }

    static final class Cellar implements Phase {

        /** The cube is raised. */
        private static final int RAISE = 90;

        /** The cube is lowered again. */
        private static final int LOWER = 250;

        /** The men are called. */
        private static final int CALL = 270;

        /** The skull starts to walk out. */
        private static final int LEAVE = 345;

        /** Past this the scene ends even if the skull has not left. */
        private static final int GIVE_UP = 900;

        private static final Story.Beat[] BEATS = {
                Story.b(0, "skull", "skull.1"),
                Story.b(90, "skull", "skull.2"),
                Story.b(180, "skull", "skull.3"),
                Story.b(270, "skull", "skull.4"),
                Story.b(340, "skull", "skull.5"),
        };
        private static final int END = 420;

        private static final double FLOOR_PACE = 0.20;          // blocks per tick on the floor
        private static final double STAIR_PACE = 0.15;          // blocks per tick on the stair
        private static final double STAIR_X = 3;
        private static final double STAIR_FOOT_Z = 9.5;        // foot of the stair, church-local Z
        private static final double STAIR_TOP_Z = 25.5;
        private static final double CELLAR_FEET = -14;          // Y of his feet in the cellar, relative to the ground

        @Override
        public void enter(StorySession s) {
            cellarCast(s); // re-spawn the cast if missing
            s.data().putInt("t", 0);
            // Pins are kept in the session data by player UUID, so each player's held spot is
            // chosen only once for the whole scene.
            s.data().put("pin", new CompoundTag()); // per-player held positions, by UUID
            Story.timeline(BEATS, END);
            // Unlike the briefing, this scene can be skipped from its first tick.
            s.skippable(() -> true);
        }

        @Override
        public void tick(StorySession s) {
            scene(s);
        }

        private static void scene(StorySession s) {
            if (s.step() != SessionStep.CELLAR_SCENE) {
                return;
            }
            int t = Story.clock(s, BEATS, END);
            ServerLevel level = s.level();
            Entity skull = Story.get(s, "skull");
            Vec3 look = skull != null ? skull.position().add(0, 1.6, 0)
                    : toWorld(s, HydraSpots.SKULL_POST).add(0, 1.6, 0);

            // Each present player is pinned to a spot chosen once, facing the skull, and
            // pulled back there whenever they drift.
            CompoundTag pins = s.data().getCompound("pin");
            for (ServerPlayer p : s.present()) {
                // The hold is renewed every tick for 20 ticks, so it lapses shortly after this
                // phase stops ticking.
                Cutscenes.hold(p, 20);
                String id = p.getStringUUID();
                if (!pins.contains(id)) {
                    Vec3 pin = cellarPin(s, p);
                    CompoundTag at = new CompoundTag();
                    at.putDouble("x", pin.x);
                    at.putDouble("y", pin.y);
                    at.putDouble("z", pin.z);
                    pins.put(id, at);
                    // The compound is written back after each new pin is added.
                    s.data().put("pin", pins);
                    Vec3 eye = pin.add(0, p.getEyeHeight(), 0);
                    p.resetFallDistance();
                    p.teleportTo(level, pin.x, pin.y, pin.z, Set.of(),
                            Story.yawTo(eye, look), Story.pitchTo(eye, look));
                }
                CompoundTag at = pins.getCompound(id);
                Vec3 spot = new Vec3(at.getDouble("x"), at.getDouble("y"), at.getDouble("z"));
                var self = p.position();
                // 0.09 is 0.3 squared. A player who drifts more than 0.3 blocks from the pin is
                // put back, keeping their current view.
                if (self.distanceToSqr(spot) > 0.09) {
                    p.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), p.getYRot(), p.getXRot());
                }
                p.setDeltaMovement(Vec3.ZERO);
            }
            // Fast-forwarding while he walks out removes him at once.
            boolean ff = CutsceneSkip.fastForwarding();
            // While fast-forwarding, a walk already in progress ends at once, and the local skull
            // reference is cleared so nothing below uses the discarded entity.
            if (ff && s.data().getBoolean("skull_walk") && !s.data().getBoolean("skull_gone")) {
                gone(s);
                skull = null;
            }

            if (s.data().getBoolean("skull_walk") && !s.data().getBoolean("skull_gone")
                    && skull instanceof CastEntity walker) {
                walkOut(s, walker);
            }
            // Outside the beat clock, the cube pose still follows the scene time, so it stays
            // raised between RAISE and LOWER.
            if (t < 0) {
                holdCube(s, Story.now(s) >= RAISE && Story.now(s) < LOWER);
                return;
            }
            if (t == 0 && skull != null) {
                Story.face(skull, KidFromBrooklyn.centre(s));
                level.playSound(null, skull.getX(), skull.getY() + 1.5, skull.getZ(),
                        SoundEvents.WITCH_CELEBRATE, SoundSource.HOSTILE, 1.4f, 0.45f);
            }
            // The cube is raised: sound and a burst of blue dust above him.
            if (t == RAISE && skull != null) {
                Vec3 c = skull.position().add(0, 2.1, 0);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 1.5f, 0.8f);
                level.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.75f, 1.0f), 1.5f),
                        c.x, c.y, c.z, 30, 0.5, 0.5, 0.5, 0.0);
            }
            holdCube(s, t >= RAISE && t < LOWER);

            Story.beats(s, BEATS, t);

            if (t == CALL) {
                callMen(s);
            }
            // From LEAVE on, each tick either starts his walk or, when fast-forwarding, removes
            // him directly.
            if (t >= LEAVE && !s.data().getBoolean("skull_gone")) {
                if (ff) {
                    gone(s);
                } else {
                    leave(s, skull, t);
                }
            }
            // The scene ends only after END, and only once the skull is gone or GIVE_UP is
            // reached. In the GIVE_UP case he is removed first.
            if (t >= END && (s.data().getBoolean("skull_gone") || t >= GIVE_UP)) {
                if (!s.data().getBoolean("skull_gone")) {
                    gone(s);
                }
                s.markAll(2097152L);
                s.advance(SessionStep.CELLAR_FIGHT);
            }
        }

        /**
         * The squad answers the summons: two plus two per present player, coming from the
         * church top to posts in a ring around the players.
         */
        private static void callMen(StorySession s) {
            // At least one player is assumed, so the squad is 4 for one player, 6 for two and 8
            // for three.
            int n = 2 + 2 * Math.max(1, s.present().size());
            Vec3 middle = KidFromBrooklyn.centre(s);
            Vec3 lm = s.local(middle);
            SetBox box = HydraSpots.CELLAR;
            Vec3 top = toWorld(s, HydraSpots.CHURCH_TOP);
            for (int i = 0; i < n; i++) {
                double angle = 2 * Math.PI * i / n;
                // Each post lies 4 blocks from the group's centre, evenly spaced on a circle. It
                // is clamped inside the cellar box, 1.5 blocks in from the low edge and 0.5 from
                // the high edge.
                double x = Mth.clamp(lm.x + Math.cos(angle) * 4, box.x0() + 1.5, box.x1() - 0.5);
                double z = Mth.clamp(lm.z + Math.sin(angle) * 4, box.z0() + 1.5, box.z1() - 0.5);
                Vec3 post = s.at(x, HydraSpots.SKULL_POST.y, z); // on the floor
                // Arrivals are offset by -1, 0 or +1 on X (i % 3) and by 0 or 1 on Z for
                // alternating groups of three, so they do not all spawn in one block.
                Vec3 from = top.add((i % 3) - 1, 0, (i / 3 % 2) * 1.0);
                // Names start at soldier_2, so they never replace the two flanking soldiers.
                soldier(s, "soldier_" + (i + 2), from, post, Story.yawTo(from, middle));
            }
            s.level().playSound(null, top.x, top.y, top.z, SoundEvents.WOODEN_DOOR_OPEN,
                    SoundSource.HOSTILE, 1.2f, 0.7f);
        }

        /** Start his walk out, or mark him gone if he is not a cast entity. */
        private static void leave(StorySession s, Entity skull, int t) {
            // A skull that is not a cast entity cannot walk, so it only counts as gone and is
            // discarded later by gone().
            if (!(skull instanceof CastEntity)) {
                s.data().putBoolean("skull_gone", true);
                return;
            }
            if (!s.data().getBoolean("skull_walk")) {
                s.data().putBoolean("skull_walk", true);
                s.data().putDouble("walked", 0.0);
            }
        }

        /**
         * One tick of his walk along the fixed route (see {@link #route}), moved by hand with
         * gravity and collision off.
         */
        static void walkOut(StorySession s, CastEntity c) {
            // The route is rebuilt every tick, but its start is stored once, so the path stays
            // fixed.
            List<Vec3> way = route(s, c);
            double walked = s.data().getDouble("walked");
            double total = 0;
            for (int i = 1; i < way.size(); i++) {
                total += horizontal(way.get(i - 1), way.get(i));
            }
            // Slower on the stair.
            boolean onStair = walked >= total - stairLength();
            walked = Math.min(total, walked + (onStair ? STAIR_PACE : FLOOR_PACE));
            s.data().putDouble("walked", walked);
            // Find the segment this distance lands in.
            double left = walked;
            Vec3 at = way.get(way.size() - 1), from = at;
            boolean climbing = true;
            for (int i = 1; i < way.size(); i++) {
                double d = horizontal(way.get(i - 1), way.get(i));
                // The last segment is always taken, so distance beyond the route end clamps to the
                // final point. Zero-length segments use k = 1 to avoid dividing by zero.
                if (left <= d || i == way.size() - 1) {
                    double k = d < 1.0E-6 ? 1.0 : Math.min(1, left / d);
                    from = way.get(i - 1);
                    at = from.lerp(way.get(i), k);
                    // Only the final, stair segment follows the tread height. Every other segment
                    // stays at the cellar floor.
                    climbing = (i == way.size() - 1);
                    break;
                }
                left -= d;
            }
            Vec3 feet = s.at(at.x, climbing ? treadY(s, at) : CELLAR_FLOOR_Y, at.z);
            Vec3 ahead = feet.subtract(c.position());
            // Gravity and physics are off because the position is set directly each tick.
            // Collision or falling would fight the scripted path.
            c.setNoGravity(true);
            c.noPhysics = true;
            c.getNavigation().stop();
            c.setDeltaMovement(Vec3.ZERO);
            c.setPos(feet.x, feet.y, feet.z);
            c.setOnGround(true);
            c.hasImpulse=true;
            // The facing only changes when he actually moved, more than 0.01 blocks, so he does
            // not snap to yaw 0 when standing still.
            if (ahead.horizontalDistanceSqr() > 1.0E-4) {
                float yaw = Story.yawTo(Vec3.ZERO, new Vec3(ahead.x, 0, ahead.z));
                c.setYRot(yaw);
                c.setYHeadRot(yaw);
                c.yBodyRot = yaw;
            }
            holdCube(s, false);
            // Reaching the end of the route, within 1.0E-6, removes him.
            if (walked >= total - 1.0E-6) {
                gone(s);
            }
        }

        private static double horizontal(Vec3 a, Vec3 b) {
            double dx = b.x - a.x, dz = b.z - a.z;
            return Math.sqrt(dx * dx + dz * dz);
        }

        private static double stairLength() {
            return STAIR_TOP_Z - STAIR_FOOT_Z;
        }

        /**
         * His way out in session-local coordinates: the position where he started walking
         * ("wx"/"wz", stored once), then fixed church-local points, ending up the stair.
         **/
        private static List<Vec3> route(StorySession s, CastEntity c) {
            List<Vec3> way = new ArrayList<>();
            CompoundTag d = s.data();
            if (!d.contains("wx")) {
                Vec3 from = s.local(c.position());
                d.putDouble("wx", from.x);
                d.putDouble("wz", from.z);
            }
            way.add(new Vec3(d.getDouble("wx"), 0, d.getDouble("wz")));
            way.add(church(-0.5, 21.5));
            way.add(church(-0.5, 7.5));
            way.add(church(3.0, 7.5));
            way.add(church(3.0, 9.5));      // foot of the stair
            way.add(church(3.0, 25.5));     // top of the stair
            return way;
        }

        /** Church-local (x, z) to a session-local position, through the church's orientation. */
        private static Vec3 church(double lx, double lz) {
            int[] o = TonsbergPlan.church(0, 0, 0);
            int[] ax = TonsbergPlan.church(1, 0, 0);
            int[] az = TonsbergPlan.church(0, 0, 1);
            // The transformed unit points give the church's axis vectors. Subtracting 0.5 and
            // adding the origin's block centre keeps half-block coordinates centred. With no
            // rotation, (3.0, 9.5) maps to the origin + (2.5 + 0.5, 9.0 + 0.5).
            double ox = o[0] + 0.5, oz = o[2] + 0.5;
            double xx = ax[0] - o[0], xz = ax[2] - o[2];
            double zx = az[0] - o[0], zz = az[2] - o[2];
            return new Vec3(ox + xx * (lx - 0.5) + zx * (lz - 0.5), 0,
                    oz + xz * (lx - 0.5) + zz * (lz - 0.5));
        }

        /** The church-local Z coordinate of a session-local position. */
        private static double churchZ(Vec3 local) {
            int[] o = TonsbergPlan.church(0, 0, 0);
            int[] az = TonsbergPlan.church(0, 0, 1);
            double zx = az[0] - o[0], zz = az[2] - o[2];
            // This inverts church() along the Z axis only, adding back the 0.5 that church()
            // removed.
            return (local.x - (o[0] + 0.5)) * zx + (local.z - (o[2] + 0.5)) * zz + 0.5;
        }

        /** World Y of his feet on the stair: the cellar floor below it, ground level above. */
        private static double treadY(StorySession s, Vec3 local) {
            double lz = churchZ(local);
            // Worked values: below block 10 the feet sit at 63 - 14 = 49, which is CELLAR_FLOOR_Y.
            // Past block 24 they are at 64. At lz = 10.2, zc = 10 and y = -14, giving max(-13.5,
            // -13.55) = -13.5, so 49.5.
            int zc = Mth.floor(lz);
            int foot = 10;
            double ly;
            if (zc < foot) {
                ly = CELLAR_FEET;
            } else if (zc > 24) {
                ly = 0.0 + 1.0;
            } else {
                // Half a tread up in the first half of each block, a full tread in the second.
                double y = zc - 24;
                ly = (lz - zc < 0.5) ? y + 0.5 : y + 1.0;
                // The lower bound lz - 24 + 0.25 keeps him from sinking below the slope of the
                // stair.
                ly = Math.max(ly, lz - 24.0 + 0.25);
            }
            // The clamp bounds the feet between the cellar floor (49) and one block above ground
            // (64).
            return 63 + Mth.clamp(ly, CELLAR_FEET, 0.0 + 1.0);
        }

        /** The skull is gone: a door sound, then skull and cube are discarded. */
        private static void gone(StorySession s) {
            s.data().putBoolean("skull_gone", true);
            ServerLevel level = s.level();
            // The skull and the cube are both dropped from the session names even when already
            // absent, so later lookups find nothing.
            for (String name : new String[]{"skull", "cube"}) {
                Entity e = Story.get(s, name);
                if (e != null) {
                    if ("skull".equals(name)) {
                        level.playSound(null, e.getX(), e.getY(), e.getZ(),
                                SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.HOSTILE, 1.2f, 0.7f);
                    }
                    e.discard();
                }
                Story.forget(s, name);
            }
        }
    }

    // =====================================================================
    // 5. The fight
    // =====================================================================

    /** Release everyone and turn the soldiers hostile. */
    static final class Fight implements Phase {

        @Override
        public void enter(StorySession s) {
            for (ServerPlayer p : s.present()) {
                // Players held during the cellar scene are released before the fight starts.
                Cutscenes.release(p);
            }
            Vec3 top = HydraSpots.CHURCH_TOP;
            s.setRespawn(top.x, top.y, top.z, churchYaw());
            for (Entity e : Story.all(s, "soldier_")) {
                // Both the tag and the calm flag are cleared on every "soldier_" entity, including
                // the squad called in.
                e.removeTag(CALM_TAG);
                if (e instanceof HydraSoldierEntity h) {
                    h.setCalm(false);
                }
            }
            // The skull is not part of the fight; remove it if it is still here.
            for (String name : new String[]{"skull", "cube"}) {
                Entity e = Story.get(s, name);
                if (e != null) {
                    e.discard();
                }
            }
            Story.hint(s, "fight");
        }

        @Override
        public void tick(StorySession s) {
            List<Entity> left = Story.all(s, "soldier_");
            left.removeIf(e -> !e.isAlive());
            // The step only ends after its first five ticks, and only once no living soldier is
            // left.
            if (left.isEmpty() && s.stepTicks() > 5) {
                s.markAll(4194304L);
                Story.hint(s, "back_to_plane");
                s.advance(SessionStep.TONSBERG_PLANE);
                return;
            }
            // Every five seconds: show how many are left and bring strays back to the church.
            if (s.stepTicks() % 100 == 50) {
                Component c = Component.translatable(
                        "message.melmelix.lostintime.soldiers_left", left.size())
                        .withStyle(ChatFormatting.RED);
                for (ServerPlayer p : s.present()) {
                    p.displayClientMessage(c, true);
                }
                Vec3 cellar = toWorld(s, HydraSpots.CELLAR.centre());
                Vec3 top = toWorld(s, HydraSpots.CHURCH_TOP);
                for (Entity e : left) {
                    if (e.position().distanceToSqr(cellar) > 60 * 60) {
                        e.teleportTo(top.x, top.y, top.z);
                    }
                }
            }
        }
    }

    // =====================================================================
    // 6. The plane home
    // =====================================================================

    /** Board the plane in Tonsberg to fly back to the base. */
    static final class PlaneHome implements Phase {

        @Override
        public void enter(StorySession s) {
            SetVehicleEntity plane = Story.get(s, "plane_t") instanceof SetVehicleEntity p ? p : null;
            if (plane == null) {
                plane = Story.put(s, "plane_t", SetVehicleEntity.create(s.level(),
                        SetVehicleKind.TRANSPORT_PLANE, toWorld(s, HydraSpots.TONSBERG_PLANE),
                        90, "ch3_plane_t_" + s.id));
            }
            // Boarding here flies back to the base arrival point facing yaw 180 and moves on to
            // BASE_REPORT.
            s.vehicleGate(plane, FlashbackLayout.Area.BASE, WarSpots.BASE_ARRIVAL, 180,
                    SessionStep.BASE_REPORT);
        }

        @Override
        public void tick(StorySession s) {
            if (s.stepTicks() % 200 != 100) {
                return;
            }
            Story.hint(s, "back_to_plane");
        }

        @Override
        public void exit(StorySession s) {
            // This phase marks its flag on exit rather than on enter.
            s.markAll(8388608L);
        }
    }
}
