/*
 * Moves up to three set-piece vehicles along two fixed sampled paths in the Brooklyn area of a
 * story session, one step per server tick. tick looks up each car under its "traffic_" key, spawns
 * missing ones, and hands existing ones to drive. drive reads route, distance and speed back from
 * the car's persistent NBT, eases speed toward a target capped by the free room ahead, and places
 * the car at the interpolated path point. A car that passes its path end is discarded and
 * forgotten, then respawned after a random delay. Per-session State in a static map remembers
 * whether lanes were rebuilt, whether the first tick ran, and respawn deadlines.
 */
package com.melmelix.lostintime;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.StorySession;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One-way street traffic for the Brooklyn area.
 *
 * <p>Up to three city cars follow fixed server-side routes and slow down or
 * wait behind players, civilians and cars ahead on the same route. The two
 * routes run in opposite directions on separate lanes.</p>
 */
final class StreetTraffic {
    private StreetTraffic() {}

    /**
     * Speeds are path distance added per tick; BRAKE and ACCEL are the largest per-tick changes
     * toward the wanted speed.
     */
    private static final int CARS = 3;
    private static final double CRUISE = 0.40;
    private static final double TURN = 0.22;
    private static final double BRAKE = 0.035;
    private static final double ACCEL = 0.018;
    private static final double LOOK = 5.5;
    private static final double WIDE = 1.5;
    private static final double GAP = 7.5;
    private static final double HALF = 2.4;

    /**
     * NBT keys on the car's persistent data, so each car carries its own progress between ticks.
     */
    private static final String ROUTE = "ib_tr_route";
    private static final String DIST = "ib_tr_d";
    private static final String SPEED = "ib_tr_v";
    private static final String WAIT = "ib_tr_wait";

    private static final Path[] ROUTES = {east(), west()};
    private static final double EAST_LANE = 12.5;
    private static final double WEST_LANE = 7.5;
    private static final double R = 5.0;
    private static final double AVE_W_SOUTH = -77.5;
    private static final double AVE_W_NORTH = -72.5;
    private static final double AVE_E_SOUTH = 72.5;
    private static final double AVE_E_NORTH = 77.5;
    private static final double HIDDEN_N = -45.0;
    private static final double HIDDEN_S = 60.0;

    /**
     * Samples are meant to lie about STEP apart, because point and turnNear turn a distance into
     * an index by dividing by STEP.
     */
    private record Path(double[] x, double[] z, float[] yaw, boolean[] turn, double length) {
        static final double STEP = 0.5;

        int count() {
            return x.length;
        }
    }

    private static final class Builder {
        final List<double[]> pts = new ArrayList<>();
        final List<Boolean> turn = new ArrayList<>();

        Builder from(double x, double z) {
            pts.add(new double[]{x, z});
            turn.add(false);
            return this;
        }

        /**
         * Splits the segment into equal pieces no longer than STEP; a zero-length segment still
         * adds one point.
         */
        Builder line(double x, double z) {
            double[] from = pts.get(pts.size() - 1);
            double len = Math.hypot(x - from[0], z - from[1]);
            int steps = Math.max(1, (int)Math.ceil(len / Path.STEP));
            for (int i = 1; i <= steps; i++) {
                pts.add(new double[]{
                        Mth.lerp(i / (double)steps, from[0], x),
                        Mth.lerp(i / (double)steps, from[1], z)
                });
                turn.add(false);
            }
            return this;
        }

        /**
         * Sweeps a quarter circle around the centre, starting from the last point; sense -1 or 1
         * picks the direction. Example: from (-77.5, 7.5) around (-72.5, 7.5) with -1, the angle
         * runs from pi to pi/2 and ends at (-72.5, 12.5).
         */
        Builder arc(double cx, double cz, int sense) {
            double[] from = pts.get(pts.size() - 1);
            double radius = Math.hypot(from[0] - cx, from[1] - cz);
            double start = Math.atan2(from[1] - cz, from[0] - cx);
            int steps = Math.max(4, (int)Math.ceil(radius * Math.PI / 2.0 / Path.STEP));
            for (int i = 1; i <= steps; i++) {
                double a = start + sense * (Math.PI / 2.0) * i / steps;
                pts.add(new double[]{cx + Math.cos(a) * radius, cz + Math.sin(a) * radius});
                turn.add(true);
            }
            return this;
        }

        Path build() {
            int n = pts.size();
            double[] x = new double[n];
            double[] z = new double[n];
            float[] yaw = new float[n];
            boolean[] turned = new boolean[n];
            for (int i = 0; i < n; i++) {
                x[i] = pts.get(i)[0];
                z[i] = pts.get(i)[1];
                turned[i] = turn.get(i);
            }
            for (int i = 0; i < n; i++) {
                int a = Math.max(0, i - 1);
                int b = Math.min(n - 1, i + 1);
                // Heading uses the neighbouring points, or the point itself at either end; moving
                // along +x gives atan2(-1, 0), which is -90 degrees.
                yaw[i] = (float)(Mth.atan2(-(x[b] - x[a]), z[b] - z[a]) * Mth.RAD_TO_DEG);
            }
            double len = 0.0;
            for (int i = 1; i < n; i++) {
                len += Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
            }
            return new Path(x, z, yaw, turned, len);
        }
    }

    // East route: south along x=-77.5, east on z=12.5, then south along x=72.5.
    // West route: north along x=77.5, west on z=7.5, then north along x=-72.5.
    private static Path east() {
        return new Builder()
                .from(-77.5, -45.0)
                .line(-77.5, 7.5)
                .arc(-72.5, 7.5, -1)
                .line(67.5, EAST_LANE)
                .arc(67.5, 17.5, 1)
                .line(72.5, HIDDEN_S)
                .build();
    }

    private static Path west() {
        return new Builder()
                .from(77.5, 60.0)
                .line(77.5, 12.5)
                .arc(72.5, 12.5, -1)
                .line(-67.5, WEST_LANE)
                .arc(-67.5, 2.5, 1)
                .line(-72.5, HIDDEN_N)
                .build();
    }

    /**
     * Returns x, z and yaw at distance d. Example: d = 1.3 gives pos 2.6, so it mixes samples 2
     * and 3 at t = 0.6; idx is kept at count - 2 or below so idx + 1 stays in range.
     */
    private static double[] point(Path p, double d) {
        double pos = Mth.clamp(d / Path.STEP, 0.0, p.count() - 1.0);
        int idx = Math.min(p.count() - 2, (int)pos);
        double t = pos - idx;
        // wrapDegrees makes the yaw blend take the short way across the -180/180 seam.
        float yaw = p.yaw()[idx] + Mth.wrapDegrees(p.yaw()[idx + 1] - p.yaw()[idx]) * (float)t;
        return new double[]{
                Mth.lerp(t, p.x()[idx], p.x()[idx + 1]),
                Mth.lerp(t, p.z()[idx], p.z()[idx + 1]),
                yaw
        };
    }

    /**
     * Reports whether any sample between d and d + ahead lies on an arc; a negative d is clamped
     * to sample 0.
     */
    private static boolean turnNear(Path p, double d, double ahead) {
        int i1 = (int)(d / Path.STEP);
        int i2 = Math.min(p.count() - 1, (int)((d + ahead) / Path.STEP));
        for (int i = Math.max(0, i1); i <= i2; i++) {
            if (p.turn()[i]) return true;
        }
        return false;
    }

    /**
     * Counts distance as STEP per sample, matching point, rather than the summed length.
     */
    private static double end(Path p) {
        return (p.count() - 1) * Path.STEP;
    }

    private static final class State {
        boolean lanes;
        boolean started;
        final int[] due = new int[CARS];
        int seen;
    }

    private static final Map<String, State> STATES = new HashMap<>();

    /**
     * Prunes only once more than 16 sessions are tracked, dropping entries unseen for over 12000
     * ticks or stamped later than the current tick.
     */
    private static State state(StorySession s) {
        int now = s.server().getTickCount();
        if (STATES.size() > 16) {
            STATES.values().removeIf(old -> now - old.seen > 12000 || now < old.seen);
        }
        State st = STATES.computeIfAbsent(s.id, k -> new State());
        st.seen = now;
        return st;
    }

    /**
     * Rebuilds two small boxes at local x 56..58 and -58..-56, z 5..17, y 64..66, which the lanes
     * cross near their turns.
     */
    private static void openLanes(StorySession s, State st) {
        ServerLevel level = s.level();
        Realm realm = Realm.of(Flashback.KEY);
        if (st.lanes || level == null || realm == null) return;
        // Set before rebuilding, so a failed rebuild is not retried; a missing level or realm
        // returns earlier and is retried next tick.
        st.lanes = true;
        for (int side = -1; side <= 1; side += 2) {
            int x0 = side * 56;
            int x1 = side * 58;
            Vec3 a = s.at(Math.min(x0, x1), 64.0, 5.0);
            Vec3 b = s.at(Math.max(x0, x1), 66.0, 17.0);
            try {
                realm.rebuild(level,
                (int)Math.floor(a.x), 64, (int)Math.floor(a.z),
                (int)Math.floor(b.x), 66, (int)Math.floor(b.z),
                false);
            } catch (RuntimeException ignored) {
                // A failed rebuild is ignored.
            }
        }
    }

    static void tick(StorySession s) {
        ServerLevel level = s.level();
        if (level == null || s.area() != FlashbackLayout.Area.BROOKLYN) return;
        State st = state(s);
        openLanes(s, st);
        int now = s.server().getTickCount();
        // Shared with room, so cars spawned earlier in this loop are seen by later ones and a
        // finished car stops blocking.
        List<SetVehicleEntity> cars = new ArrayList<>(CARS);
        SetVehicleEntity[] mine = new SetVehicleEntity[CARS];

        for (int i = 0; i < CARS; i++) {
            mine[i] = Story.get(s, "traffic_" + i) instanceof SetVehicleEntity c ? c : null;
            if (mine[i] != null) cars.add(mine[i]);
        }

        for (int i = 0; i < CARS; i++) {
            SetVehicleEntity c = mine[i];
            if (c == null) {
                // After the first tick a missing car gets a deadline 40 to 179 ticks ahead; 0
                // means no deadline is pending.
                if (st.started && st.due[i] == 0) {
                    st.due[i] = now + 40 + level.random.nextInt(140);
                }
                // On the very first tick every missing car spawns at once.
                if (!st.started || now >= st.due[i]) {
                    st.due[i] = 0;
                    c = spawn(s, i, st.started);
                    if (c != null) cars.add(c);
                }
            } else if (drive(s, c, cars)) {
                c.discard();
                Story.forget(s, "traffic_" + i);
                cars.remove(c);
            }
        }
        st.started = true;
    }

    /**
     * atStart receives st.started, so first-tick cars 0 and 1 appear part way along their paths at
     * cruise speed, while later respawns start at distance 0 at TURN speed.
     */
    private static SetVehicleEntity spawn(StorySession s, int i, boolean atStart) {
        ServerLevel level = s.level();
        // Cars 0 and 1 keep fixed routes; car 2 alternates every 600 ticks.
        int route = (i + (int)(s.server().getTickCount() / 600L)) % 2;
        if (i == 0) route = 0;
        else if (i == 1) route = 1;
        Path p = ROUTES[route];
        double d = atStart ? 0.0 : (i == 0 ? p.length() * 0.42
                : i == 1 ? p.length() * 0.62 : 0.0);
        SetVehicleKind[] kinds = {SetVehicleKind.CITY_SEDAN,
                SetVehicleKind.CITY_TAXI,
                SetVehicleKind.CITY_VAN};
        // Adding the car index to a random 0..2 still picks any of the three kinds.
        SetVehicleKind kind = kinds[(i + level.random.nextInt(3)) % kinds.length];
        double[] pos = point(p, d);
        Vec3 spawnAt = s.at(pos[0], 64.0, pos[1]);
        SetVehicleEntity c = SetVehicleEntity.create(level, kind, spawnAt, (float)pos[2], "");
        c.setState(level.random.nextInt(8));
        // Route, distance and speed stored here are what drive reads back on later ticks.
        CompoundTag tag = c.getPersistentData();
        tag.putInt(ROUTE, route);
        tag.putDouble(DIST, d);
        tag.putDouble(SPEED, atStart ? TURN : CRUISE);
        return Story.put(s, "traffic_" + i, c);
    }

    /**
     * Returns true once the car has passed its path end, telling tick to discard it.
     */
    private static boolean drive(StorySession s, SetVehicleEntity c, List<SetVehicleEntity> cars) {
        CompoundTag tag = c.getPersistentData();
        int route = Mth.clamp(tag.getInt(ROUTE), 0, ROUTES.length - 1);
        Path p = ROUTES[route];
        double d = tag.getDouble(DIST);
        double v = tag.getDouble(SPEED);
        // Checks for an arc from 2 behind to 7 ahead of the car, so it keeps turn speed until it
        // has cleared a bend.
        double want = turnNear(p, d - 2.0, 9.0) ? TURN : CRUISE;
        double room = room(s, c, p, d, route, cars);
        // Room under LOOK caps the target at (room - 1) * 0.08; room 3 gives 0.16 and room 1 or
        // less gives a stop.
        if (room < LOOK) {
            want = Math.min(want, Math.max(0.0, (room - 1.0) * 0.08));
        }
        // Moves v toward want without overshooting. Example: v 0.40, want 0.16 gives 0.365 this
        // tick.
        v = v > want ? Math.max(want, v - BRAKE) : Math.min(want, v + ACCEL);
        // WAIT counts ticks spent held at a standstill and is reset whenever the car may move.
        if (v < 0.004 && want == 0.0) {
            v = 0.0;
            tag.putInt(WAIT, tag.getInt(WAIT) + 1);
        } else {
            tag.putInt(WAIT, 0);
        }
        d += v;
        tag.putDouble(DIST, d);
        tag.putDouble(SPEED, v);

        if (d >= end(p)) return true;
        double[] pos = point(p, d);
        Vec3 world = s.at(pos[0], 64.0, pos[1]);
        c.place(world, (float)pos[2], 0.0f);
        // The car is placed directly each tick, so leftover motion is cleared.
        c.setDeltaMovement(Vec3.ZERO);
        return false;
    }

    /**
     * Returns the smallest free distance ahead, starting from LOOK, over players, civilians and
     * same-route cars.
     */
    private static double room(StorySession s, SetVehicleEntity c, Path p, double d, int route, List<SetVehicleEntity> cars) {
        double room = LOOK;
        float yaw = c.getYRot() * Mth.DEG_TO_RAD;
        // Forward vector for the yaw convention used in Builder.build: yaw 0 faces +z.
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        for (ServerPlayer player : s.present()) {
            room = Math.min(room, ahead(c, fx, fz, player));
        }
        for (Entity e : Story.all(s, "civ_")) {
            room = Math.min(room, ahead(c, fx, fz, e));
        }
        for (SetVehicleEntity other : cars) {
            if (other == c || other.isRemoved()) continue;
            CompoundTag od = other.getPersistentData();
            if (od.getInt(ROUTE) != route) continue;
            // Compares path distances, not world positions. Within 13 ahead the room is gap - 6.5,
            // so a gap of 10 gives 3.5 and a gap of 7.5 stops the car.
            double gap = od.getDouble(DIST) - d;
            if (gap > 0.0 && gap < LOOK + 7.5) {
                room = Math.min(room, gap - GAP + 1.0);
            }
        }
        return room;
    }

    /**
     * Targets more than 3 blocks higher or lower, behind, or more than WIDE to the side do not
     * limit the room.
     */
    private static double ahead(SetVehicleEntity c, double fx, double fz, Entity target) {
        double dx = target.getX() - c.getX();
        double dz = target.getZ() - c.getZ();
        if (Math.abs(target.getY() - c.getY()) > 3.0) return LOOK;
        double along = dx * fx + dz * fz;
        double across = Math.abs(dx * fz - dz * fx);
        // HALF is taken off the forward distance, clamped at 0. Example: a target 4 ahead and 1 to
        // the side leaves room 1.6.
        if (across > WIDE || along < 0.0) return LOOK;
        return Math.max(0.0, along - HALF);
    }
}
