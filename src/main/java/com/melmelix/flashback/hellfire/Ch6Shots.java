package com.melmelix.flashback.hellfire;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * Chapter 6's authored camera work and paths: the shot lists of the depot and station scenes,
 * the tracks the stunt double drives (one point a tick), the body path and acts of the
 * transformation and the poses those acts hold (read by the client's BurnPose). Points are set
 * coordinates, lifted onto the stage with {@link Ch6#c}; shots marked {@code apt} are
 * apartment-relative ({@link Beats#apt}). Static-only.
 */
public final class Ch6Shots {

    private Ch6Shots() { }

    /** where the hell ride starts, {x, z}: on the apron, the player just beside it */
    public static final double[] HELL_FROM = {-49.5, -70};

    /** where the bike stood when the forced ride ended (the transformation starts here) */
    private static final double[] HOME = {-49.5, -39.5};

    /** ground height of the set */
    private static final double Y = 64;

    // ─── shots ──────────────────────────────────────────

    /**
     * One camera shot, played from tick {@code at} of its scene. Keys are
     * {eye x, y, z, look x, y, z, ticks}, each key's ticks the time to travel to it from the one
     * before (0 = a cut). {@code roll} tilts the screen for the shot, eased over
     * {@code rollEase}; {@code shake} shakes it.
     */
    public static final class Shot {
        public final int at;
        public final boolean apt;
        public final List<double[]> keys;
        public final float roll;
        public final int rollEase;
        public final float shake;

        Shot(int at, boolean apt, List<double[]> keys, float roll, int rollEase, float shake) {
            this.at = at;
            this.apt = apt;
            this.keys = keys;
            this.roll = roll;
            this.rollEase = rollEase;
            this.shake = shake;
        }

        /** Ticks from the first key to the last. */
        public int length() {
            int t = 0;
            for (double[] k : keys) t += Math.max(0, (int) k[6]);
            return t;
        }

        Shot roll(float degrees, int ease) { return new Shot(at, apt, keys, degrees, ease, shake); }

        Shot shake(float strength) { return new Shot(at, apt, keys, roll, rollEase, strength); }
    }

    /** a set-coordinate shot from eye/look pairs given as rows of 7 */
    private static Shot shot(int at, double[]... keys) {
        return new Shot(at, false, List.of(keys), 0, 0, 0);
    }

    /** an apartment-relative shot */
    private static Shot aptShot(int at, double[]... keys) {
        return new Shot(at, true, List.of(keys), 0, 0, 0);
    }

    private static double[] key(double ex, double ey, double ez, double lx, double ly, double lz, int ticks) {
        return new double[] {ex, ey, ez, lx, ly, lz, ticks};
    }

    /**
     * A shot riding with the bike along a track: a key every 10 ticks, the eye {@code back}
     * behind, {@code side} to the right and {@code up} above the bike, looking {@code ahead} in
     * front of it at {@code lookUp}.
     */
    private static Shot follow(Track tr, int at, int len, double back, double side, double up,
            double ahead, double lookUp) {
        List<double[]> keys = new ArrayList<>();
        int prev = 0;
        // a key every 10 ticks and one on the last tick of the shot
        for (int t = 0; ; t = Math.min(len, t + 10)) {
            int i = Math.min(tr.n - 1, at + t);
            double yaw = Math.toRadians(tr.yaw(i));
            // Minecraft yaw: forward is (-sin, cos), right is (-cos, -sin).
            double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = -Math.cos(yaw), rz = -Math.sin(yaw);
            double x = tr.x(i), z = tr.z(i);
            keys.add(key(x - fx * back + rx * side, Y + up, z - fz * back + rz * side,
                    x + fx * ahead, Y + lookUp, z + fz * ahead, t - prev));
            prev = t;
            if (t >= len) break;
        }
        return new Shot(at, false, keys, 0, 0, 0);
    }

    /** the compelling, in the apartment: Lucifer, the bike waking, the lift and the seat */
    static List<Shot> compelledShots() {
        return List.of(
                aptShot(0, key(3.5, 65.8, 4.5, 0.5, 65.6, -0.4, 0), key(2.8, 65.7, 3.4, 0.5, 65.6, -0.4, 34)),
                aptShot(34, key(5.5, 65.2, 3.5, 8.5, 64.8, 6.5, 0), key(6.3, 65.0, 4.4, 8.5, 64.7, 6.5, 36)),
                aptShot(70, key(-2.5, 66.5, 8.5, 6.0, 65.0, 4.0, 0), key(-1.5, 66.8, 8.0, 7.0, 65.0, 5.0, 28))
                        .roll(-4, 10),
                aptShot(98, key(11.5, 65.4, 4.5, 8.5, 65.0, 6.5, 0), key(11.0, 65.3, 5.0, 8.5, 65.0, 6.5, 12)),
                aptShot(110, key(2.5, 65.7, 2.5, 0.5, 65.7, -0.4, 0), key(2.2, 65.7, 2.0, 0.5, 65.7, -0.4, 18))
                        .shake(0.4f));
    }

    /** the forced ride: six framings along the track, ending on the skid into the depot */
    static List<Shot> forcedShots(Track tr) {
        int n = tr.n;
        int a = n / 7, b = 2 * n / 7, c = 3 * n / 7, d = 4 * n / 7, e = 5 * n / 7, f = 6 * n / 7;
        return List.of(
                follow(tr, 0, a, 6, 0, 2.2, 4, 65),
                follow(tr, a, b - a, 0.5, 4.5, 1.2, 0, 64.9),
                follow(tr, b, c - b, -5, 0.8, 0.5, -1, 64.8).shake(0.3f),
                follow(tr, c, d - c, 2.5, -1.8, 2.0, 8, 65.2).roll(6, 8),
                follow(tr, d, e - d, 7, 2, 3.5, 3, 64.8).shake(0.5f),
                follow(tr, e, f - e, -6, -2, 0.6, 0, 64.7),
                follow(tr, f, n - f, 4, 3, 1.6, 0, 64.8));
    }

    /** the transformation: wide on the fall, close on the burning, low on the roar, wide on the
     *  eruption */
    static List<Shot> transformShots() {
        double x = HOME[0], z0 = -43, z1 = -55;
        return List.of(
                shot(0, key(x + 4, Y + 2.5, z0 + 4, x, Y + 0.6, z0, 0), key(x + 3.5, Y + 2, z0 + 2.5, x, Y + 0.4, z0, 14)),
                shot(14, key(x - 1.6, Y + 0.5, z0 - 2.4, x, Y + 0.4, z0, 0), key(x - 1.2, Y + 0.45, z0 - 2, x, Y + 0.4, z0, 110))
                        .roll(-8, 20),
                shot(124, key(x + 2.5, Y + 1.2, z0 - 2.5, x, Y + 1.0, z0, 0), key(x + 2.2, Y + 1.6, z0 - 2.2, x, Y + 1.4, z0, 90)),
                shot(214, key(x, Y + 1.7, z1 - 3, x, Y + 1.5, z0, 0), key(x, Y + 1.7, z1 - 1.5, x, Y + 1.5, z1 + 2, 134)),
                shot(348, key(x + 1.2, Y + 1.7, z1 - 1.4, x, Y + 1.6, z1, 0), key(x + 0.9, Y + 1.7, z1 - 1.1, x, Y + 1.6, z1, 58))
                        .shake(0.3f),
                shot(406, key(x - 0.8, Y + 0.4, z1 - 2.2, x, Y + 1.9, z1, 0), key(x - 1.4, Y + 0.4, z1 - 2.6, x, Y + 1.9, z1, 160))
                        .roll(5, 30),
                shot(566, key(x + 3, Y + 1.2, z1, x, Y + 1.2, z1, 0), key(x, Y + 1.5, z1 - 3, x, Y + 1.3, z1, 58),
                        key(x - 3, Y + 1.8, z1, x, Y + 1.4, z1, 58)).shake(0.4f),
                shot(682, key(x + 6, Y + 4, z1 - 7, x, Y + 1.2, z1, 0), key(x + 8, Y + 5, z1 - 9, x, Y + 1.2, z1, 98))
                        .shake(0.8f),
                shot(780, key(x, Y + 1.6, z1 - 2.5, x, Y + 1.7, z1, 0), key(x, Y + 1.7, z1 - 2, x, Y + 1.7, z1, 72)),
                shot(852, key(x - 3, Y + 2.2, z1 - 4, x, Y + 1.4, z1, 0), key(x - 3.5, Y + 2.6, z1 - 5, x, Y + 1.4, z1, 68)));
    }

    /** the glimpse: behind you toward the arch, Blackheart, back on you, and wide as he goes */
    static List<Shot> glimpseShots() {
        double x = -49.5;
        return List.of(
                shot(0, key(x, 66.2, -64.5, x, 65.5, -103.5, 0), key(x, 66.0, -70, x, 65.5, -103.5, 60)),
                shot(60, key(x, 65.8, -97.5, x, 66.0, -103.5, 0), key(x, 65.9, -99, x, 66.0, -103.5, 44)),
                shot(104, key(x, 65.7, -74, x, 65.6, -68.5, 0), key(x, 65.7, -72.5, x, 65.6, -68.5, 46)),
                shot(150, key(-44, 68, -80, x, 65, -103.5, 0), key(-43, 68.5, -82, x, 65, -103.5, 54)));
    }

    /** the bike's change: in the warehouse, the turn, the drive out and the seat */
    static List<Shot> bikeShots() {
        double x = HOME[0], z = HOME[1], to = HELL_FROM[1];
        return List.of(
                shot(0, key(x + 3, 65.2, z - 4.5, x, 64.6, z, 0), key(x + 2.5, 65.0, z - 3.8, x, 64.6, z, 18)),
                shot(18, key(x + 2, 64.8, z - 3, x, 64.8, z, 0), key(x + 1.6, 64.8, z - 2.6, x, 64.9, z, 68))
                        .roll(-5, 10).shake(0.3f),
                shot(86, key(x - 1.5, 64.4, to + 4, x, 64.8, z - 10, 0), key(x - 1.5, 64.4, to + 4, x, 64.8, to + 3, 36)),
                shot(122, key(x + 4.5, 65.5, to - 3, x + 0.5, 64.8, to + 1, 0), key(x + 4, 65.5, to - 3.5, x + 0.5, 64.8, to + 0.5, 16)),
                shot(138, key(x, 66, to - 5, x, 65.2, to, 0), key(x, 66.2, to - 5.5, x, 65.2, to, 22)));
    }

    /** the hell ride: ten framings along the track */
    static List<Shot> hellShots(Track tr) {
        int n = tr.n;
        int[] at = new int[11];
        for (int k = 0; k <= 10; k++) at[k] = k * n / 10;
        double[][] look = {
                {6, 0, 2.2, 4, 65}, {0.5, 4.5, 1.0, 0, 64.9}, {-5, 1, 0.4, -1, 64.8},
                {3, -2, 2.4, 8, 65.2}, {8, 3, 4, 3, 64.8}, {-6, -2, 0.6, 0, 64.7},
                {1.5, 3, 1.2, 2, 65}, {10, 0, 6, 6, 64.6}, {2.5, -2.5, 1.4, 4, 65.1}, {-4, 2.5, 0.8, 0, 64.9}};
        List<Shot> out = new ArrayList<>();
        for (int k = 0; k < 10; k++) {
            double[] l = look[k];
            Shot s = follow(tr, at[k], at[k + 1] - at[k], l[0], l[1], l[2], l[3], l[4]);
            if (k % 3 == 1) s = s.roll(k % 2 == 0 ? 5 : -5, 8);
            if (k % 4 == 2) s = s.shake(0.4f);
            out.add(s);
        }
        return out;
    }

    /** Gressil's arrival at the station: wide on the hall, Blackheart, the arrival and the hook */
    static List<Shot> stationShots() {
        double x = Ch6Gressil.CX, cz = Ch6Gressil.CZ, start = Ch6Gressil.START_Z, far = Ch6Gressil.FAR_Z;
        return List.of(
                shot(0, key(x, 67, start + 6, x, 65, cz - 6, 0), key(x, 66.5, start + 3, x, 65, cz - 6, 74)),
                shot(74, key(x, 65.8, far + 8, x, 66, far, 0), key(x, 65.8, far + 6.5, x, 66, far, 96)),
                shot(170, key(x - 10, 66, cz, x, 65, cz, 0), key(x - 9, 66, cz + 2, x, 65, cz, 80)),
                shot(250, key(x + 4.5, 64.5, cz + 6.5, x, 66, cz - 1.5, 0), key(x + 4, 64.5, cz + 7, x, 66.5, cz - 1.5, 100))
                        .shake(0.5f),
                shot(350, key(x, 72, cz + 8.5, x, 64, cz - 3.5, 0), key(x + 2, 71, cz + 9.5, x, 64, cz - 3.5, 70)),
                shot(420, key(x - 12.5, 67, start - 4.5, x - 15, 66.6, start + 1, 0), key(x - 12, 67, start - 4, x - 15, 66.6, start + 1, 50)),
                shot(470, key(x, 66, cz + 7.5, x, 65.6, start, 0), key(x, 66, cz + 9, x, 65.6, start, 32)));
    }

    // ─── tracks ─────────────────────────────────────────

    /**
     * A driven path, one point a tick: position, heading (Minecraft yaw, degrees), speed (blocks a
     * tick) and whether that tick runs in slow motion.
     */
    public static final class Track {
        public final int n;
        private final double[] xs, zs, speeds;
        private final float[] yaws;
        private final boolean[] slows;

        private Track(List<double[]> pts) {
            n = pts.size();
            xs = new double[n]; zs = new double[n]; speeds = new double[n];
            yaws = new float[n]; slows = new boolean[n];
            for (int i = 0; i < n; i++) {
                double[] p = pts.get(i);
                xs[i] = p[0]; zs[i] = p[1]; yaws[i] = (float) p[2]; speeds[i] = p[3]; slows[i] = p[4] != 0;
            }
        }

        public double x(int i) { return xs[clamp(i)]; }
        public double z(int i) { return zs[clamp(i)]; }
        public float yaw(int i) { return yaws[clamp(i)]; }
        public double speed(int i) { return speeds[clamp(i)]; }
        boolean slow(int i) { return slows[clamp(i)]; }

        private int clamp(int i) { return Math.max(0, Math.min(n - 1, i)); }
    }

    /**
     * Drive a polyline of waypoints {x, z, speed, slow}: each leg is driven at the speed of the
     * waypoint it starts from, eased 0.04 a tick, braking to a stop at the last waypoint; the
     * heading turns at most 9° a tick, so corners come out round.
     */
    private static Track drive(double[][] way) {
        List<double[]> pts = new ArrayList<>();
        double x = way[0][0], z = way[0][1], v = way[0][2];
        float yaw = yawOf(way[1][0] - x, way[1][1] - z);
        int leg = 0;
        // total distance left, for braking
        double left = 0;
        for (int k = 0; k + 1 < way.length; k++) left += Math.hypot(way[k + 1][0] - way[k][0], way[k + 1][1] - way[k][1]);
        while (pts.size() < 4000) {
            pts.add(new double[] {x, z, yaw, v, way[leg][3]});
            if (left <= 1e-3) break;
            // the brake: the speed from which 0.04 a tick stops exactly at the end
            double target = Math.min(way[leg][2], Math.max(0.05, Math.sqrt(2 * 0.04 * left)));
            v += Mth.clamp(target - v, -0.04, 0.04);
            double step = Math.min(Math.max(v, 0.05), left);
            left -= step;
            // walk the step along the legs
            while (step > 1e-9 && leg + 1 < way.length) {
                double dx = way[leg + 1][0] - x, dz = way[leg + 1][1] - z, d = Math.hypot(dx, dz);
                if (d <= step) {
                    x = way[leg + 1][0]; z = way[leg + 1][1]; step -= d;
                    if (leg + 2 < way.length) leg++; else break;
                } else {
                    x += dx / d * step; z += dz / d * step; step = 0;
                }
            }
            double dx = way[Math.min(leg + 1, way.length - 1)][0] - x, dz = way[Math.min(leg + 1, way.length - 1)][1] - z;
            if (dx * dx + dz * dz > 1e-6) {
                yaw += Mth.clamp(Mth.wrapDegrees(yawOf(dx, dz) - yaw), -9f, 9f);
            }
        }
        return new Track(pts);
    }

    /** Minecraft yaw of a heading: 0 along +z, -90 along +x */
    private static float yawOf(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** the forced ride: along the street at z 0, round into the depot door and up the aisle */
    static Track forcedTrack() {
        return drive(new double[][] {
                {-200, 0, 0.95, 0},
                {-58, 0, 0.55, 0},
                {-49.5, -8.5, 0.7, 0},
                {HOME[0], HOME[1], 0, 0}});
    }

    /** the hell ride: up through the arch in slow motion, along the street north of the depot and
     *  down into the station */
    static Track hellTrack() {
        return drive(new double[][] {
                {HELL_FROM[0], HELL_FROM[1], 1.0, 0},
                {-49.5, -96, 0.35, 1},
                {-49.5, -108, 0.9, 0},
                {-43.5, -114, 1.1, 0},
                {44.5, -114, 0.9, 0},
                {50.5, -108, 0.8, 0},
                {50.5, -44, 0, 0}});
    }

    /**
     * How far the bike's tail swings out at point {@code i}, degrees: with the bend of the track
     * round it, and in the final skid as it stops.
     */
    static float skidYaw(Track tr, int i) {
        float bend = Math.abs(Mth.wrapDegrees(tr.yaw(i + 4) - tr.yaw(i - 4))) * 0.6f;
        // the last 12 points kick the tail out by up to 35°
        float stop = (float) smooth((i - (tr.n - 13)) / 12.0) * 35f;
        return Math.min(30f, bend) + stop;
    }

    /** whether point {@code i} runs in slow motion */
    static boolean slow(Track tr, int i) {
        return tr.slow(i);
    }

    /**
     * The bike's drive over to you in the bike's change, ticks 86 to 133: {x, z, yaw}, from its
     * parked spot up the aisle and out to just short of {@link #HELL_FROM}, turning from its
     * parked heading {@code yaw0} and kicking into a skid near the end.
     */
    static double[] wake(int t, double yaw0) {
        double k = smooth((t - 86) / 47.0);
        double z = Mth.lerp(k, HOME[1], HELL_FROM[1] + 2.5);
        double turn = Mth.rotLerp((float) Math.min(1, (t - 86) / 10.0), (float) yaw0, 180f);
        double skid = 35 * smooth((t - 116) / 12.0) * (1 - smooth((t - 128) / 6.0));
        return new double[] {HOME[0], z, turn + skid};
    }

    /** smoothstep on 0..1, clamped */
    static double smooth(double x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ─── the transformation's body ──────────────────────

    /** Acts: lifted by the carrier, thrown, prone, rising, staggering, clutching the head,
     *  roaring, the climb and the eruption. 0 is none. */
    static final int LIFTED = 1, THROWN = 2, PRONE = 3, RISING = 4, STAGGER = 5,
            CLUTCH = 6, ROAR = 7, CLIMB = 8, ERUPT = 9;

    /** where the walk starts and ends */
    private static final double FALL_Z = -43, WALK_Z = -55;

    /**
     * The body's path at tick {@code t} of the transformation: {x, y, z, yaw}. Thrown off the
     * bike over ticks 0–14, lying until 124, up by 214, walking on until 348, then standing.
     */
    static double[] rider(int t) {
        double x = HOME[0], y = Y, z;
        if (t < 14) {
            double k = t / 14.0;
            z = Mth.lerp(k, HOME[1], FALL_Z);
            y = Y + 0.6 * (1 - k) + 1.2 * Math.sin(Math.PI * k);
        } else if (t < 214) {
            z = FALL_Z;
        } else if (t < 348) {
            z = Mth.lerp((t - 214) / 134.0, FALL_Z, WALK_Z);
        } else {
            z = WALK_Z;
        }
        return new double[] {x, y, z, 180};
    }

    /** The act at tick {@code t} of the transformation and the ticks it blends in: {act, blend}. */
    static int[] act(int t) {
        if (t < 14) return new int[] {THROWN, 4};
        if (t < 124) return new int[] {PRONE, 6};
        if (t < 214) return new int[] {RISING, 20};
        if (t < 348) return new int[] {STAGGER, 12};
        if (t < 406) return new int[] {CLUTCH, 10};
        if (t < 566) return new int[] {ROAR, 8};
        if (t < 682) return new int[] {CLIMB, 16};
        return new int[] {ERUPT, 4};
    }

    /**
     * The pose an act holds, 19 values: head x, -, -, right arm x y z, left arm x y z, right leg
     * x, -, z, left leg x, -, z, the lean (radians, forward positive), the lift (blocks), the
     * tremor and the walking step. An unknown act is the rest pose.
     */
    public static float[] pose(int act) {
        return switch (act) {
            case LIFTED -> new float[] {0.2f, 0, 0, -0.2f, 0, 0.35f, -0.2f, 0, -0.35f,
                    0.1f, 0, 0.05f, -0.1f, 0, -0.05f, 0, 0.25f, 0.1f, 0};
            case THROWN -> new float[] {-0.3f, 0, 0, -2.6f, 0, 0.4f, -2.4f, 0, -0.4f,
                    0.4f, 0, 0.1f, -0.3f, 0, -0.1f, -0.6f, 0.3f, 0, 0};
            case PRONE -> new float[] {-0.9f, 0, 0, -2.8f, 0, 0.2f, -2.8f, 0, -0.2f,
                    0, 0, 0.05f, 0, 0, -0.05f, 1.45f, 0.1f, 0.3f, 0};
            case RISING -> new float[] {0.4f, 0, 0, -0.4f, 0, 0.2f, -0.4f, 0, -0.2f,
                    -1.4f, 0, 0.1f, 0.1f, 0, -0.1f, 0.35f, -0.35f, 0.4f, 0};
            case STAGGER -> new float[] {0.35f, 0, 0, -0.3f, 0, 0.15f, -0.3f, 0, -0.15f,
                    0, 0, 0.05f, 0, 0, -0.05f, 0.25f, 0, 0.5f, 0.6f};
            case CLUTCH -> new float[] {0.5f, 0, 0, -2.9f, 0.5f, -0.2f, -2.9f, -0.5f, 0.2f,
                    0, 0, 0.08f, 0, 0, -0.08f, 0.4f, 0, 0.8f, 0};
            case ROAR -> new float[] {-0.6f, 0, 0, -0.3f, 0, 1.2f, -0.3f, 0, -1.2f,
                    0, 0, 0.15f, 0, 0, -0.15f, -0.2f, 0, 0.6f, 0};
            case CLIMB -> new float[] {0.3f, 0, 0, -0.5f, 0, 0.3f, -0.5f, 0, -0.3f,
                    -0.6f, 0, 0.1f, -0.6f, 0, -0.1f, 0.5f, -0.25f, 1.0f, 0};
            case ERUPT -> new float[] {-0.35f, 0, 0, -0.2f, 0, 1.3f, -0.2f, 0, -1.3f,
                    0, 0, 0.2f, 0, 0, -0.2f, -0.1f, 0, 0.15f, 0};
            default -> new float[19];
        };
    }
}
