package com.melmelix.space.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * The conveyor ride: a part's position and heading along a block path,
 * including vertical lift runs and a yaw ease at the ends.
 */
public final class ConveyorPath {

    /** blocks/tick along the belt. */
    public static final float SPEED = 0.1f;

    /** time to turn: the yaw ease at the start of the ride and past its end. */
    public static final float TURN = 2.0f;

    /** the default yaw at the end of the path. */
    public static final float DOCK_YAW = 0.0f;

    private ConveyorPath() {}

    private static double dist(int[] a, int[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double length(List<int[]> path) {
        double l = 0;
        for (int i = 1; i < path.size(); i++) l += dist(path.get(i - 1), path.get(i));
        return l;
    }

    /** the whole ride: the path plus the turn at each end. */
    public static double total(List<int[]> path) {
        return length(path) + 2 * TURN;
    }

    /**
     * The ride: for the first TURN the part turns in place at the path's start,
     * from yaw −90 to the first flat segment's heading; after that it follows
     * {@link #at(List, double, float)}.
     */
    public static double[] ride(List<int[]> path, double t, float endYaw) {
        // Once the opening turn is over, the belt distance is the ride time minus TURN; a path
        // with fewer than two points has no heading to turn toward.
        if (t >= TURN || path.size() < 2)
            return at(path, t - TURN, endYaw);
        int[] p = path.get(0);
        double first = firstFlatYaw(path, 0, endYaw);
        double k = Math.max(0, t) / TURN, s = k * k * (3 - 2 * k);
        // The turn goes the short way: wrap keeps the swing within ±180°.
        double yaw = -90.0 + wrap((first - -90.0)) * s;
        return new double[]{p[0] + 0.5, p[1], p[2] + 0.5, yaw};
    }

    /** the belt position for ride time t. */
    public static double belt(double t) {
        return t - TURN;
    }

    public static double[] at(List<int[]> path, double t) {
        return at(path, t, 0f);
    }

    /**
     * The part's pose {x, y, z, yaw} at distance t along the path. The yaw is
     * the current segment's heading (vertical runs keep the last heading);
     * past the path's end it eases to endYaw over TURN.
     */
    public static double[] at(List<int[]> path, double t, float endYaw) {
        if (path.isEmpty()) return new double[]{0, 0, 0, endYaw};
        if (path.size() == 1) {
            int[] p = path.get(0);
            return new double[]{p[0] + 0.5, p[1], p[2] + 0.5, endYaw};
        }
        // lastYaw starts as NaN so a path that opens with a lift borrows the heading of the first
        // flat segment after it.
        double left = Math.max(0, t), lastYaw = Double.NaN;
        for (int i = 1; i < path.size(); i++) {
            int[] a = path.get(i - 1), b = path.get(i);
            double seg = dist(a, b);
            double yaw = vertical(a, b) ? (Double.isNaN(lastYaw)
                    ? firstFlatYaw(path, i, endYaw) : lastYaw) : yaw(a, b);
            lastYaw = yaw;
            // The last segment also takes any distance past the end, so positions clamp to the
            // final point and the yaw eases to endYaw.
            if (left <= seg || i == path.size() - 1) {
                // A zero-length segment (a repeated point) counts as fully travelled, so there is
                // no division by zero.
                double k = seg <= 0 ? 1 : Math.min(1, left / seg);
                double x = a[0] + (b[0] - a[0]) * k + 0.5;
                double y = a[1] + (b[1] - a[1]) * k;
                double z = a[2] + (b[2] - a[2]) * k + 0.5;
                if (left > seg) {                        // past the end: turn to endYaw
                    double turn = Math.min(1, (left - seg) / TURN);
                    double s = turn * turn * (3 - 2 * turn);
                    yaw += wrap(endYaw - yaw) * s;
                }
                return new double[]{x, y, z, yaw};
            }
            left -= seg;
        }
        int[] p = path.get(path.size() - 1);
        return new double[]{p[0] + 0.5, p[1], p[2] + 0.5, endYaw};
    }

    /** the segment is a vertical run — the conveyor's lift to another level. */
    public static boolean vertical(int[] a, int[] b) {
        // Only a pure y change counts; a diagonal that also climbs is treated as a flat segment.
        return a[0] == b[0] && a[2] == b[2] && a[1] != b[1];
    }

    /** the heading of the first non-vertical segment after {@code from}, or
     *  {@code fallback} when there is none. */
    private static double firstFlatYaw(List<int[]> path, int from, float fallback) {
        for (int i = from + 1; i < path.size(); i++)
            if (!vertical(path.get(i - 1), path.get(i)))
                return yaw(path.get(i - 1), path.get(i));
        return fallback;
    }

    /**
     * The path's lifts: {x, z, y0, y1, t0, t1} per run of consecutive vertical
     * segments, with t0/t1 the distances along the path where the run starts
     * and ends.
     */
    public static List<double[]> lifts(List<int[]> path) {
        List<double[]> out = new ArrayList<>();
        double t = 0; double[] cur = null;
        for (int i = 1; i < path.size(); i++) {
            int[] a = path.get(i - 1), b = path.get(i);
            double seg = dist(a, b);
            if (vertical(a, b)) {
                // Consecutive vertical segments merge into a single lift, extending its top and
                // end time; any flat segment closes it.
                if (cur == null) out.add(cur =
                        new double[]{a[0], a[2], a[1], b[1], t, t + seg});
                else { cur[3] = b[1]; cur[5] = t + seg; }
            } else cur = null;
            t += seg;
        }
        return out;
    }

    /** the lift platform's height at time t: before t0 it moves from y1 back
     *  toward y0, between t0 and t1 it carries the part from y0 to y1, and
     *  otherwise it rests at y1. */
    public static double liftPlatform(double[] lift, double t) {
        double y0 = lift[2], y1 = lift[3], t0 = lift[4], t1 = lift[5];
        if (t < 0 || t >= t1) return y1;
        if (t >= t0) return y0 + (y1 - y0) * (t - t0) / Math.max(1e-6, t1 - t0);
        // Before its run, the platform returns from y1 to y0 over the same time the run takes,
        // measured from t = 0 and at least 1; it may not be back down by t0.
        double k = Math.min(1, t / Math.max(1, t1 - t0));
        return y1 + (y0 - y1) * k;
    }

    /** the yaw of the segment a → b. */
    public static double yaw(int[] a, int[] b) {
        // atan2(dz, dx) - 90 makes a segment toward +z have yaw 0 and one toward +x have yaw -90.
        return Math.toDegrees(Math.atan2(b[2] - a[2], b[0] - a[0])) - 90.0;
    }

    private static double wrap(double d) {
        // Java's % keeps the sign, so both ends are folded into [-180, 180); for example 270
        // becomes -90.
        d %= 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
}
