package com.melmelix.space.fuel;

import com.melmelix.space.AsteroidBelt;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.GalaxyNav;
import com.melmelix.space.ship.ShipLanding;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCrew;
import com.melmelix.space.transfer.SpaceTransfer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One-command flight. Choose a destination and switch it on, and the ship does the rest:
 * it launches out of the stations, climbs out of the atmosphere, cruises toward the
 * destination and then orbits, lands or docks there.
 * <p>
 * The autopilot steers by feeding the ship a target point, a speed ceiling and an
 * optional yaw through {@code setAutopilotSteer}. Manual input on the controls always
 * overrides and hands the ship back to the pilot.
 */
public final class Autopilot {

    /** Where the ship is in its departure / arrival. {@link #OFF} is plain manual.
     *  {@link #GUIDED} is an external caller steering the ship point by point. */
    public enum Phase {
        OFF, LAUNCH, CLIMB, CRUISE, ORBIT, DESCEND, LANDING, DOCKING, GUIDED;

        public static Phase of(int ordinal) {
            Phase[] p = values();
            return ordinal < 0 || ordinal >= p.length ? OFF : p[ordinal];
        }

        public String langKey() {
            return "hud.melmelix.ship.ap." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Speeds and accelerations in blocks per tick. */
    public static final double ACCEL = 0.12;
    public static final double BRAKE = 0.07;
    public static final double CRUISE_MAX = 9.0;
    public static final double ORBIT_SPEED = 1.5;
    public static final double DESCEND_SPEED = 4.0;
    public static final double CLIMB_SPEED = 3.0;     // out through the air column

    /** Fuel burned per tick while the autopilot drives; see {@link #burn}. */
    public static final float BURN_IDLE = 0.15f;
    public static final float BURN_AIR = 0.30f;
    public static final float BURN_PER_DV = 28f;  // per block/tick of velocity change
    public static final float BURN_ORBIT = 0.020f; // a quiet station-keeping trickle

    /** The live state. Lives on the ship and saves to its data. */
    public static final class State {
        public Phase phase = Phase.OFF;
        /** The destination body, or null when targeting a station or galaxy. */
        public SpaceSystem.Body body;
        /** Descend to the surface and stop, or orbit the planet. */
        public boolean land;
        /** A station acting as the destination ({@link NavStations}), or
         *  {@code -1} when targeting is by body. */
        public int station = -1;
        /** A galaxy-chart destination, or {@code -1} when targeting is
         *  by body / station. */
        public int galaxy = -1;
        /** Orbit position along the circle (radians) and its altitude offset,
         *  carried between ticks and saved with the plan. */
        double orbitAngle;
        double orbitY;
        /** True once all manual input has been released after engaging. Only input
         *  after that disengages the autopilot. */
        boolean armed;
        /** The last GUIDED target, re-sent to the ship every tick. */
        Vec3 guidePoint = Vec3.ZERO;
        double guideSpeed;
        float guideYaw = Float.NaN;
        /** The phase to return to when GUIDED is released. */
        Phase resume = Phase.OFF;
        /** Consecutive ticks with nobody at the helm. */
        int noPilot;
        /** Tick counter while holding at or near the dock. */
        int holding;

        public boolean engaged() { return phase != Phase.OFF; }

        void clear() {
            phase = Phase.OFF;
            body = null;
            station = -1;
            galaxy = -1;
            land = false;
            resume = Phase.OFF;
        }

        /** Persist the running plan (destination + its current phase) into the ship's data. */
        public void save(CompoundTag tag) {
            if (phase == Phase.OFF) return;
            CompoundTag ap = new CompoundTag();
            // A guided ship persists the phase it will return to, not GUIDED.
            ap.putInt("Phase", phase == Phase.GUIDED ? resume.ordinal() : phase.ordinal());
            if (body != null) ap.putInt("Body", body.ordinal());
            if (station >= 0) ap.putInt("Station", station);
            if (galaxy >= 0) ap.putInt("Galaxy", galaxy);
            ap.putBoolean("Land", land);
            ap.putDouble("OrbitA", orbitAngle);
            ap.putDouble("OrbitY", orbitY);
            tag.put("Autopilot", ap);
        }

        /** Restore a persisted plan. */
        public void load(CompoundTag tag) {
            clear();
            if (!tag.contains("Autopilot")) return;
            CompoundTag ap = tag.getCompound("Autopilot");
            // An out-of-range saved ordinal loads as OFF.
            phase = Phase.of(ap.getInt("Phase"));
            SpaceSystem.Body[] bodies = SpaceSystem.Body.values();
            int b = ap.contains("Body") ? ap.getInt("Body") : -1;
            body = b >= 0 && b < bodies.length ? bodies[b] : null;
            station = ap.contains("Station") ? ap.getInt("Station") : -1;
            galaxy = ap.contains("Galaxy") ? ap.getInt("Galaxy") : -1;
            land = ap.getBoolean("Land");
            orbitAngle = ap.getDouble("OrbitA");
            orbitY = ap.getDouble("OrbitY");
            armed = false; // re-require a release across reloads — a held key must not steer us on load
            // A plan is only kept if at least one of body, station or galaxy is set.
            if (body == null && station < 0 && galaxy < 0) phase = Phase.OFF; // a stray phase with no destination means nothing
        }
    }

    private Autopilot() {}

    /** True while the autopilot drives this ship. Works on either side. */
    public static boolean engaged(SpaceshipEntity ship) {
        return ship.level().isClientSide ? ship.apPhase() != 0 : ship.autopilot.engaged();
    }

    public static Phase phase(SpaceshipEntity ship) {
        return ship.level().isClientSide ? Phase.of(ship.apPhase()) : ship.autopilot.phase;
    }

    /** Drop the autopilot and hand the ship back to the pilot. */
    public static void disengage(SpaceshipEntity ship) {
        ship.autopilot.clear();
        ship.setAutopilotSteer(0, Vec3.ZERO, 0f, Float.NaN);
    }

    /** Steer the ship toward a point at a capped speed and optional yaw, remembering
     *  the phase to resume afterwards. Kept up every tick until {@link #release}. */
    public static void guide(SpaceshipEntity ship, Vec3 point, double maxSpeed, float yaw) {
        State s = ship.autopilot;
        if (s.phase != Phase.GUIDED) {
            s.resume = s.phase;
            s.phase = Phase.GUIDED;
        }
        s.guidePoint = point;
        s.guideSpeed = maxSpeed;
        s.guideYaw = yaw;
        ship.setAutopilotSteer(Phase.GUIDED.ordinal(), point, (float) maxSpeed, yaw);
    }

    /** End GUIDED and return to the phase it interrupted; a launch that is already
     *  in space continues as a cruise. */
    public static void release(SpaceshipEntity ship) {
        State s = ship.autopilot;
        if (s.phase != Phase.GUIDED) return;
        // A resume of GUIDED would loop back into guidance, so it is treated as OFF.
        s.phase = s.resume == Phase.GUIDED ? Phase.OFF : s.resume;
        s.resume = Phase.OFF;
        if (s.phase == Phase.LAUNCH && ship.inSpace()) s.phase = Phase.CRUISE;
        s.armed = false; // the controls must be released again before input disengages
        if (s.phase == Phase.OFF) disengage(ship);
    }

    /** True while an external caller is driving this ship. */
    public static boolean guided(SpaceshipEntity ship) {
        return phase(ship) == Phase.GUIDED;
    }

    /** Called once the ship has launched from the stations: a plan waiting on the
     *  launch goes on to cruise toward its destination. */
    public static void onLaunched(SpaceshipEntity ship) {
        State s = ship.autopilot;
        if (s.phase == Phase.GUIDED) {
            // A launch interrupted by guidance resumes as a cruise only when there is a body or
            // station destination. A galaxy-only plan is handed back as OFF and disengages.
            s.resume = s.body != null || s.station >= 0 ? Phase.CRUISE : Phase.OFF;
            release(ship);
        } else if (s.phase == Phase.LAUNCH) {
            s.phase = Phase.CRUISE;
            s.armed = false;
        }
    }

    /** Called once the ship has docked: retires the autopilot and tells the pilot. */
    public static void onDocked(SpaceshipEntity ship) {
        boolean was = ship.autopilot.engaged();
        disengage(ship);
        if (was && ship.getControllingPassenger() instanceof net.minecraft.server.level.ServerPlayer p)
            say(p, "docked", net.minecraft.ChatFormatting.AQUA);
    }

    /** Engage the autopilot for a destination — a celestial body ({@code station <
     *  0}) or a station. Inside the stations the ship launches first (LAUNCH); in an
     *  atmosphere it climbs to open space (CLIMB); already in space it just goes (CRUISE). */
    public static boolean engage(net.minecraft.server.level.ServerPlayer pilot, SpaceshipEntity ship,
                                  SpaceSystem.Body body, boolean land, int station) {
        // Creative-mode pilots and reactor ships may engage without fuel, but never an unpowered
        // ship.
        if (!ship.powered() || (!ShipFuel.hasFuel(ship) && !ship.reactor() && !pilot.getAbilities().instabuild)) {
            say(pilot, "no_fuel", net.minecraft.ChatFormatting.RED);
            return false;
        }
        if (station < 0) {
            if (body == null || body.isSun() || !Discovery.known(pilot, body)) {
                say(pilot, "unknown", net.minecraft.ChatFormatting.RED);
                return false;
            }
            if (land && (!SpaceTransfer.landable(body)
                    || pilot.server.getLevel(body.dimension()) == null)) {
                say(pilot, "no_landing", net.minecraft.ChatFormatting.RED);
                return false;
            }
            if (land && ship.level().dimension().equals(body.dimension())) {
                // the ship is already in the world it would land on
                say(pilot, "already_here", net.minecraft.ChatFormatting.YELLOW);
                return false;
            }
        }
        // Refuse a destination in a galaxy this ship cannot reach.
        SpaceSystem.Body far = station >= 0 ? NavStations.body((net.minecraft.server.level.ServerLevel) ship.level(), station) : body;
        if (far != null && !GalaxyNav.reachable(ship, far.galaxy())) {
            pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.galaxy.no_jump")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }
        State s = ship.autopilot;
        s.clear();
        s.body = station >= 0 ? null : body;
        // Landing applies only to body destinations, so a station target never descends.
        s.land = land && station < 0;
        s.station = station;
        s.armed = false;
        if (NavStations.inStations(ship.level())) {
            s.phase = Phase.LAUNCH;
            // If the launch fails, the state is cleared and the steer intent is reset too, so no
            // LAUNCH hold remains.
            if (!NavStations.launch(pilot, ship)) { s.clear(); say(pilot, "no_launch", net.minecraft.ChatFormatting.RED); disengage(ship); return false; }
        } else {
            s.phase = ship.inSpace() ? Phase.CRUISE : Phase.CLIMB;
        }
        net.minecraft.network.chat.Component dest = station >= 0
                ? NavStations.name(pilot.server, station)
                : net.minecraft.network.chat.Component.translatable(body.langKey());
        pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                s.land ? "message.melmelix.nav.engaged_land" : "message.melmelix.nav.engaged", dest).withStyle(net.minecraft.ChatFormatting.AQUA), true);
        ship.playSound(net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.8f, 1.8f);
        return true;
    }

    /** Engage the autopilot for a galaxy-chart destination. Departs like
     *  {@link #engage}: launch from the stations, climb, or cruise. */
    public static boolean engageGalaxy(net.minecraft.server.level.ServerPlayer pilot, SpaceshipEntity ship, int galaxy) {
        if (!ship.powered() || (!ShipFuel.hasFuel(ship) && !ship.reactor() && !pilot.getAbilities().instabuild)) {
            say(pilot, "no_fuel", net.minecraft.ChatFormatting.RED);
            return false;
        }
        State s = ship.autopilot;
        s.clear();
        s.galaxy = galaxy;
        s.armed = false;
        if (NavStations.inStations(ship.level())) {
            s.phase = Phase.LAUNCH;
            if (!NavStations.launch(pilot, ship)) { s.clear(); say(pilot, "no_launch", net.minecraft.ChatFormatting.RED); disengage(ship); return false; }
        } else {
            s.phase = ship.inSpace() ? Phase.CRUISE : Phase.CLIMB;
        }
        ship.playSound(net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.8f, 1.8f);
        return true;
    }

    private static void say(net.minecraft.server.level.ServerPlayer p, String key, net.minecraft.ChatFormatting colour) {
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.melmelix.nav." + key).withStyle(colour), true);
    }

    /** How far from a body's centre the ship holds before orbiting or descending. */
    public static double holdRadius(SpaceSystem.Body b) {
        // Example: atmosphere 100 and size 400 hold at 100 + max(40, 120) = 220. Small bodies get
        // at least 40 beyond the atmosphere.
        return SpaceSystem.atmosphere(b) + Math.max(40, SpaceSystem.size(b) * 0.3);
    }

    // ---------------------------------------------------------------- server tick

    public static void serverTick(SpaceshipEntity ship, LivingEntity rider, int input) {
        State s = ship.autopilot;
        if (s.phase == Phase.OFF) {
            // Defensive: never leave a stale intent streaming a dead plan.
            if (ship.apPhase() != 0) disengage(ship);
            return;
        }
        // A guided ship is fed its target every tick and skips the crew and input checks below.
        if (s.phase == Phase.GUIDED) {
            // The guided target is re-sent every tick because the client flies from the synced
            // steer values. This tick also skips the crew, input and fuel checks.
            ship.setAutopilotSteer(Phase.GUIDED.ordinal(), s.guidePoint, (float) s.guideSpeed, s.guideYaw);
            return;
        }
        // The pilot is the rider, or else any crew member aboard.
        ServerPlayer pilot = rider instanceof ServerPlayer rp ? rp : ShipCrew.aboard(ship);
        if (pilot == null || !(ship.level() instanceof ServerLevel level)) {
            // A moment without anyone at the helm keeps the plan; only abandon it
            // once nobody has been aboard for a while.
            if (++s.noPilot > 20) disengage(ship);
            return;
        }
        s.noPilot = 0;

        // Manual input hands the wheel back, but only once the controls have been
        // released after engaging, so input still held while engaging does not count.
        int manual = input & 0b11111;
        if (manual == 0) {
            s.armed = true;
        } else if (s.armed) {
            disengage(ship);
            say(pilot, "manual", net.minecraft.ChatFormatting.YELLOW);
            return;
        }
        if (!ship.powered()) { disengage(ship); say(pilot, "no_fuel", net.minecraft.ChatFormatting.RED); return; }

        double t = level.getGameTime();
        Vec3 pos = ship.position();
        boolean space = ship.inSpace();

        switch (s.phase) {
            case LAUNCH -> {
                // Hold the ship still until it has left the stations.
                if (space) s.phase = Phase.CRUISE;
                else if (!NavStations.inStations(level)) s.phase = Phase.CLIMB;
                ship.setAutopilotSteer(Phase.LAUNCH.ordinal(), pos, 0f, Float.NaN);
            }
            case CLIMB -> {
                if (space) {
                    s.phase = Phase.CRUISE;
                    steer(ship, s, pos, 0, Float.NaN);
                } else {
                    steer(ship, s, pos.add(0, 80, 0), CLIMB_SPEED, Float.NaN);
                }
            }
            case CRUISE -> {
                if (!space) { s.phase = Phase.CLIMB; return; }
                // When GalaxyNav names a gate, that is the point to steer for.
                Vec3 gate = GalaxyNav.cruiseGate(ship, s, level, pos, pilot);
                if (gate != null) {
                    // An equal gate and position is passed through directly so route() is not
                    // asked to plan a zero-length leg.
                    steer(ship, s, gate.equals(pos) ? pos : route(pos, gate, t, null, null), CRUISE_MAX, Float.NaN);
                    return;
                }
                if (!s.engaged()) return;      // GalaxyNav may have ended the plan
                if (s.station >= 0) {
                    // Cruise to the station's approach point, then switch to DOCKING once close.
                    Vec3 at = NavStations.approach(level, s.station, t, ship.tier());
                    if (at == null) { disengage(ship); say(pilot, "station_lost", net.minecraft.ChatFormatting.RED); return; }
                    // The phase switches here but this tick still steers for the approach point.
                    // DOCKING takes over from the next tick.
                    if (at.distanceTo(pos) < 48) {
                        s.phase = Phase.DOCKING; s.holding = 0;
                        say(pilot, "docking", net.minecraft.ChatFormatting.AQUA);
                    }
                    // route around bodies in the way, with a tighter clearance for the station's own body
                    steer(ship, s, route(pos, at, t, null, NavStations.body(level, s.station)),
                            SpaceSystem.cruiseSpeed(at.distanceTo(pos)), Float.NaN);
                } else {
                    Vec3 c = SpaceSystem.position(s.body, t);
                    Vec3 rel = pos.subtract(c);
                    // Hold at the hold radius on the side the ship is actually on, so
                    // it turns away from the planet rather than driving through it.
                    double r = holdRadius(s.body);
                    // A ship within one block of the centre has no usable direction, so it holds
                    // straight above.
                    Vec3 dir = rel.lengthSqr() < 1.0 ? new Vec3(0, 1, 0) : rel.normalize();
                    Vec3 hold = c.add(dir.scale(r));
                    // Within 30 blocks of the hold point the cruise hands over. Steering still
                    // runs this tick, toward the hold point, so the ship keeps moving smoothly
                    // through the phase change.
                    if (hold.distanceTo(pos) < 30) {
                        if (s.land) {
                            s.phase = Phase.DESCEND;
                            say(pilot, "descending", net.minecraft.ChatFormatting.AQUA);
                        } else {
                            // Seed the orbit from the current position so the handoff is seamless.
                            s.phase = Phase.ORBIT;
                            // atan2(z, x) matches the cos/sin-to-x/z mapping used in ORBIT, so the
                            // first orbit target is beside where the ship already is.
                            s.orbitAngle = Math.atan2(rel.z, rel.x);
                            s.orbitY = Mth.clamp(rel.y, -r * 0.6, r * 0.6);
                            pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                                    "message.melmelix.nav.orbit", net.minecraft.network.chat.Component.translatable(s.body.langKey()))
                                    .withStyle(net.minecraft.ChatFormatting.AQUA), true);
                            ship.playSound(net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.2f);
                        }
                    }
                    // Bend the straight line around any other body in the way.
                    steer(ship, s, route(pos, hold, t, s.body, null), SpaceSystem.cruiseSpeed(hold.distanceTo(pos)), Float.NaN);
                }
            }
            case ORBIT -> {
                // Circle the planet at the hold radius: advance the angle each tick
                // (w = ORBIT_SPEED / circle radius), then head slightly ahead on the circle.
                if (!space) { disengage(ship); return; }
                double r = holdRadius(s.body);
                // flat is the radius of the horizontal circle at height orbitY on a sphere of
                // radius r. The clamp to at least 1 keeps the sqrt real and the division below
                // nonzero. orbitY is seeded to at most 0.6·r, so normally flat ≥ 0.8·r.
                double flat = Math.sqrt(Math.max(1.0, r * r - s.orbitY * s.orbitY));
                // Advancing the arc by ORBIT_SPEED blocks per tick means the angular step is speed
                // over radius. For flat = 150 that is 0.01 rad per tick.
                s.orbitAngle += ORBIT_SPEED / flat;
                Vec3 c = SpaceSystem.position(s.body, t);
                // The target leads the current angle by 0.06 rad so the ship chases a point ahead
                // on the circle instead of sitting on it. The speed cap of 1.6× the orbit speed
                // lets it catch up.
                Vec3 p = c.add(Math.cos(s.orbitAngle + 0.06) * flat, s.orbitY, Math.sin(s.orbitAngle + 0.06) * flat);
                steer(ship, s, p, ORBIT_SPEED * 1.6, Float.NaN);
            }
            case DESCEND -> {
                if (!space) { s.phase = Phase.LANDING; return; }
                Vec3 c = SpaceSystem.position(s.body, t);
                steer(ship, s, c, DESCEND_SPEED, Float.NaN); // head for the body's centre until the ship leaves space
            }
            case LANDING -> {
                if (space) { s.phase = Phase.ORBIT; return; }
                // Let ShipLanding take over when it handles a pad; otherwise descend
                // straight down and stop on the ground.
                if (ShipLanding.autopilotPad(ship, pilot)) return;
                int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        net.minecraft.util.Mth.floor(pos.x), net.minecraft.util.Mth.floor(pos.z));
                double alt = pos.y - ground;
                // An altitude under one block counts as landed even when the ship is not reported
                // on the ground, so a hover just above the surface still finishes.
                if (ship.onGround() || alt < 1.0) {
                    disengage(ship);
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                            "message.melmelix.nav.landed", s.body == null ? net.minecraft.network.chat.Component.empty()
                                    : net.minecraft.network.chat.Component.translatable(s.body.langKey()))
                            .withStyle(net.minecraft.ChatFormatting.AQUA), true);
                } else {
                    // Landing speed scales with altitude: 50 blocks up gives 2.0, and it is
                    // clamped to 0.25 to 3.0 so the final metres still close. Aiming 0.2 above the
                    // heightmap lets the stopping rule in fly settle on the ground.
                    steer(ship, s, new Vec3(pos.x, ground + 0.2, pos.z), Mth.clamp(alt / 25.0, 0.25, 3.0), ship.getYRot());
                }
            }
            case DOCKING -> {
                if (!space) {
                    // Back inside the stations: hold still for a while, then stop.
                    if (NavStations.inStations(level) && ++s.holding < 100) steer(ship, s, pos, 0, Float.NaN);
                    else disengage(ship);
                    return;
                }
                // Fly to the dock point and disengage after holding there for a while.
                Vec3 at = s.station < 0 ? null : NavStations.dock(level, s.station, t, ship.tier());
                if (at == null) { disengage(ship); return; }
                if (at.distanceTo(pos) < 4) {
                    // More than 60 ticks within 4 blocks of the dock ends the plan. Drifting out
                    // resets the count below, so the hold has to be continuous.
                    if (++s.holding > 60) { disengage(ship); say(pilot, "holding", net.minecraft.ChatFormatting.AQUA); return; }
                } else {
                    s.holding = 0;
                }
                // Settle in facing the dock's yaw.
                steer(ship, s, at, 1.2, NavStations.dockYaw(level, s.station, ship.tier()));
            }
        }
    }

    /** Feed the ship its per-tick intent. */
    private static void steer(SpaceshipEntity ship, State s, Vec3 point, double speed, float yaw) {
        ship.setAutopilotSteer(s.phase.ordinal(), point, (float) speed, yaw);
    }

    // ----------------------------------------------------------------- route

    /** The point the cruise actually steers for. On the clear it is just {@code to}.
     *  When the straight line would hit a body it yields a point beside the first
     *  body in the way; when it would cross the asteroid belt it yields a point
     *  above or below the belt.
     *  {@code target} is not treated as an obstacle, and {@code near} gets a
     *  smaller clearance. */
    public static Vec3 route(Vec3 from, Vec3 to, double t, SpaceSystem.Body target, SpaceSystem.Body near) {
        Vec3 d = to.subtract(from);
        double len2 = d.lengthSqr();
        // Under one block to go there is nothing to route around, and it also keeps the divisions
        // by len2 below away from zero.
        if (len2 < 1) return to;
        SpaceSystem.Body worst = null; double worstU = 2; Vec3 worstP = null; Vec3 worstC = null;
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            if (b == target) continue;
            Vec3 c = SpaceSystem.position(b, t);
            double r = clearance(b, near);
            // u is the fraction along the leg of the closest approach to the body centre, clamped
            // to [0, 1]. A body behind the start or past the end is therefore tested against the
            // nearer endpoint, not the infinite line.
            double u = net.minecraft.util.Mth.clamp(c.subtract(from).dot(d) / len2, 0, 1);
            Vec3 p = from.add(d.scale(u));
            // the nearest strike along the leg, not the deepest one
            if (p.distanceToSqr(c) < r * r && u < worstU) { worst = b; worstU = u; worstP = p; worstC = c; }
        }
        if (worst != null) {
            // The detour point sits 80 blocks beyond the clearance that triggered it, so the new
            // leg does not graze the same body again.
            double r = clearance(worst, near) + 80;
            // swing out along the miss vector, perpendicular to the leg
            Vec3 perp = worstP.subtract(worstC);
            // Removes the component along the leg so the swing-out is at right angles to the
            // direction of travel. Without it the detour point could lie ahead of or behind the
            // body rather than beside it.
            perp = perp.subtract(d.scale(perp.dot(d) / len2));
            // A zero miss vector means the leg runs straight through the centre, so a sideways
            // axis is taken from the leg crossed with up. A vertical leg also crosses to zero,
            // which is why there is a fixed x-axis fallback. This keeps normalize() from ever
            // seeing a zero vector.
            if (perp.lengthSqr() < 1) { perp = d.cross(new Vec3(0, 1, 0)); if (perp.lengthSqr() < 1) perp = new Vec3(1, 0, 0); }
            return worstC.add(perp.normalize().scale(r));
        }
        // Keep clear of the asteroid belt.
        if (AsteroidBelt.inside(from, 150) || AsteroidBelt.inside(to, 150)) {
            // already inside and leaving — climb out first
            if (AsteroidBelt.inside(from, 150) && !AsteroidBelt.inside(to, 150)) {
                // The ship exits on the side of the belt plane it is already on, and y = 0 counts
                // as above.
                double side = from.y >= 0 ? 1 : -1;
                return new Vec3(from.x, side * 1840, from.z);
            }
            return to;
        }
        // The leg is sampled at 47 interior points. A belt crossing thinner than one sample step
        // could be missed. The wider 200 margin here, against 150 above, gives some slack.
        int n = 48;
        for (int i = 1; i < n; i++) {
            Vec3 p = from.add(d.scale((double) i / n));
            if (AsteroidBelt.inside(p, 200)) {
                // The exit side follows the midpoint height of the leg, so the detour goes over or
                // under the belt toward where the ship is going.
                double side = (from.y + to.y) >= 0 ? 1 : -1;
                return new Vec3(p.x, side * 1840, p.z);
            }
        }
        return to;
    }

    /** How far the ship keeps from a body when routing around it; {@code near}
     *  gets the smaller margin. */
    private static double clearance(SpaceSystem.Body b, SpaceSystem.Body near) {
        // Example: atmosphere 100, size 400 keeps 100 + 60 + 80 = 240 normally, but only 130 when
        // it is the body the destination belongs to.
        if (b == near) return SpaceSystem.atmosphere(b) + 30;
        return SpaceSystem.atmosphere(b) + 60 + SpaceSystem.size(b) * 0.2;
    }

    // ---------------------------------------------------------- client fly-through

    /** Applies the synced autopilot steering to the ship's motion and rotation.
     *  Returns true if it took over velocity. */
    public static boolean fly(SpaceshipEntity ship) {
        int ph = ship.apPhase();
        if (ph == 0) return false;
        Phase phase = Phase.of(ph);
        Vec3 v = ship.getDeltaMovement();
        // During launch the client only bleeds 20% of velocity per tick, holding the ship in place
        // while the stations launch it.
        if (phase == Phase.LAUNCH) { ship.setDeltaMovement(v.scale(0.8)); return true; }

        // Constant-deceleration kinematics, not proportional pursuit: the wanted
        // speed v = min(cap, sqrt(2·a·remaining)) falls as the target nears, so the
        // ship glides in and stops at the point instead of overshooting.
        boolean space = ship.inSpace();
        Vec3 to = ship.apPoint().subtract(ship.position());
        double dist = to.length();
        double max = ship.apSpeed();
        // Stopping-distance rule: with BRAKE 0.07, a point 20 blocks off allows sqrt(2·0.07·19.75)
        // ≈ 1.66 blocks/tick, so the ship brakes early enough to stop. The 0.25 is a dead zone so
        // the wanted speed reaches zero just short of the point rather than hunting across it.
        double want = Math.min(max, Math.sqrt(2.0 * BRAKE * Math.max(0, dist - 0.25)));
        Vec3 desired = dist > 0.001 ? to.scale(want / dist) : Vec3.ZERO;
        // close the gap to the desired velocity gradually rather than jumping to it
        Vec3 dv = desired.subtract(v);
        double m = dv.length();
        // guided ships change velocity more gently
        double acc = phase == Phase.GUIDED ? 0.072 : ACCEL;
        // The velocity change is clamped in length, not per axis, so a diagonal correction never
        // exceeds the cap. Asking for 1.0 blocks/tick more becomes a step of 0.12, or 0.072 when
        // guided.
        if (m > acc) dv = dv.scale(acc / m);
        ship.setDeltaMovement(v.add(dv));

        float yawTo = ship.getYRot(), pitchTo = 0f;
        float goalYaw = ship.apYaw();
        // The requested yaw is only adopted within 10 blocks of the target, or always while
        // landing. Far out the bow follows the travel direction.
        if (!Float.isNaN(goalYaw) && (dist < 10 || phase == Phase.LANDING)) {
            yawTo = goalYaw; // close in, adopt the requested heading
        } else if (desired.lengthSqr() > 0.01) {
            float[] yp = SpaceTransfer.angles(desired);
            // A near-vertical move must not snap the bow to an arbitrary yaw —
            // hold the heading and just pitch.
            boolean vertical = Math.abs(desired.y) > 0.9 * desired.length();
            if (!vertical) yawTo = yp[0];
            // Pitch limits are ±89° in space, ±35° for near-vertical moves in air, and ±60°
            // otherwise.
            pitchTo = space ? Mth.clamp(yp[1], -89f, 89f)
                    : (vertical ? Mth.clamp(yp[1], -35f, 35f) : Mth.clamp(yp[1], -60f, 60f));
        }
        // Level out when landing and when close to a guided target.
        if (phase == Phase.LANDING || (phase == Phase.GUIDED && dist < 6)) pitchTo = 0f;
        float yr = space ? 3.5f : 5f; // turn slower in space
        ship.setYRot(Mth.approachDegrees(ship.getYRot(), yawTo, yr));
        ship.setXRot(Mth.approach(ship.getXRot(), pitchTo, 3f));
        return true;
    }

    // ---------------------------------------------------------------- fuel burn

    /** Fuel burned this tick while the autopilot drives the ship; nothing while
     *  disengaged, guided or launching. {@code dv} is the velocity change this tick. */
    public static float burn(SpaceshipEntity ship, double dv) {
        // Guided and launching ships never burn fuel through the autopilot.
        if (!ship.autopilot.engaged() || ship.autopilot.phase == Phase.GUIDED) return 0f;
        if (ship.autopilot.phase == Phase.LAUNCH) return 0f;
        if (ship.autopilot.phase == Phase.ORBIT) return BURN_ORBIT;
        // A base trickle plus a capped share for the velocity change, scaled by the tier's cruise burn.
        return ((ship.inSpace() ? 0.15f : 0.30f) + (float) Math.min(4.0, dv * BURN_PER_DV))
                * ship.tier().handling().cruiseBurn();
    }
}
