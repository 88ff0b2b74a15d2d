package com.melmelix.flashback.hellfire;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera planning for the jump past Lucifer: a timeline that slows the bike down through his
 * beats, and the camera keys for each view of the jump.
 */
public final class JumpShot {

    /** Beat lengths in ticks, measured from the luc tick: pan {@code [0,30)}, push
     * {@code [30,88)}, hold {@code [88,164)}, back {@code [164,180)}. */
    public static final int PAN = 30;
    /**
     * Beat ends are cumulative: push ends at 30+58=88, hold at 88+76=164, back at 164+16=180 ticks
     * after the luc tick.
     */
    public static final int PUSH = 58;
    public static final int HOLD = 76;
    public static final int BACK = 16;

    /** Timeline advance per tick while the camera pushes in. */
    static final double PUSH_RATE = 0.045;

    /** Rate through the hold: just above stopped, so the camera never freezes. */
    static final double HOLD_RATE = 0.02;

    /** The beats of the shot, in order. */
    public static final int PRE = 0, TURN = 1, IN = 2, CLOSE = 3, OUT = 4, POST = 5;

    private JumpShot() {
    }

    /** Which beat a tick is in, relative to the luc tick. */
    public static int beat(int tick, int lucAt) {
        int d = tick - lucAt;
        if (d < 0) return PRE;
        if (d < PAN) return TURN;
        if (d < PAN + PUSH) return IN;
        if (d < PAN + PUSH + HOLD) return CLOSE;
        if (d < PAN + PUSH + HOLD + BACK) return OUT;
        return POST;
    }

    /** The timeline tick where a beat starts. */
    public static int start(int beat, int lucAt) {
        return switch (beat) {
            case PRE -> 0;
            case TURN -> lucAt;
            case IN -> lucAt + PAN;
            case CLOSE -> lucAt + PAN + PUSH;
            case OUT -> lucAt + PAN + PUSH + HOLD;
            // POST starts where OUT ends.
            default -> lucAt + PAN + PUSH + HOLD + BACK;
        };
    }

    /**
     * How far the timeline advances on a tick: full speed before and after the beats, easing
     * down to the push rate across the turn, slowest through the hold, easing back up after it.
     */
    static double rate(int tick, int lucAt) {
        int b = beat(tick, lucAt);
        if (b == TURN) {
            // Eases from full speed at the luc tick to PUSH_RATE at the end of the pan, so the
            // rate meets IN's constant without a step.
            double s = smooth((tick - lucAt) / (double) PAN);
            return lerp(s, 1.0, PUSH_RATE);
        }
        if (b == IN) return PUSH_RATE;
        if (b == CLOSE) return HOLD_RATE;
        // Mirrors the turn: eases from HOLD_RATE up to full speed over the 16 back ticks, ending
        // at 1.0 just as POST takes over.
        if (b == OUT) return lerp(smooth((tick - start(OUT, lucAt)) / 16.0), HOLD_RATE, 1.0);
        return 1.0;
    }

    /** The (fractional) arc index for each tick, advancing at {@link #rate} until it reaches the
     * last of {@code n} points, capped at 4000 ticks. */
    public static double[] timeline(int n, int lucAt) {
        List<Double> out = new ArrayList<>();
        double i = 0;
        for (int t = 0; t < 4000; t++) {
            // Each entry is the arc index for tick t, clamped so the last entry sits exactly on
            // the final point even when the last step overshoots.
            out.add(Math.min(i, n - 1.0));
            // Stops once the end is reached, so the array length is the shot's length in ticks;
            // the 4000 cap only bounds a rate that never gets there.
            if (i >= n - 1) break;
            i += rate(t, lucAt);
        }
        double[] tl = new double[out.size()];
        for (int k = 0; k < tl.length; k++) tl[k] = out.get(k);
        return tl;
    }

    /** The bike's position at a fractional arc index, on ARENA. */
    public static double[] bikeAt(double x, double[] arcZ, double idx) {
        return bikeAt(Course.ARENA, x, arcZ, idx);
    }

    /** {@link #bikeAt} on a given course: z is interpolated between the neighbouring arc points
     * and the height is the course's arc at that z. */
    public static double[] bikeAt(Course c, double x, double[] arcZ, double idx) {
        // Clamps the index into the array, so an index past either end gives the first or last
        // point instead of throwing.
        int i0 = (int) Math.floor(Math.max(0, Math.min(arcZ.length - 1, idx)));
        // On the last point i1 equals i0, so the interpolation collapses to that point.
        int i1 = Math.min(arcZ.length - 1, i0 + 1);
        double f = Math.max(0, Math.min(1, idx - i0));
        double z = arcZ[i0] + (arcZ[i1] - arcZ[i0]) * f;
        return new double[]{x, c.arc(z), z};
    }

    public static final double[] LUC = {45.5, 81, 6.5};

    /** Camera keys on ARENA. Each key is camera xyz, look xyz and its length in ticks. */
    public static List<double[]> keys(double x, double[] arcZ, double[] tl, int lucAt) {
        return keys(Course.ARENA, x, arcZ, tl, lucAt);
    }

    /** {@link #keys} on a given course: a key every two ticks during the beats, every four
     * before and after them. */
    public static List<double[]> keys(Course c, double x, double[] arcZ, double[] tl, int lucAt) {
        List<double[]> keys = new ArrayList<>();
        int n = tl.length;
        int last = -1;
        // The loop runs six ticks past the timeline so the last keys hold the bike at its end;
        // frame clamps t into the timeline for this.
        for (int t = 0; t <= n + 6; t += (beat(t, lucAt) == PRE || beat(t, lucAt) == POST) ? 4 : 2) {
            double[] k = frame(c, x, arcZ, tl, lucAt, t);
            // The seventh value is the gap since the previous key; the first key has length 0 so
            // the camera starts on it.
            keys.add(new double[]{k[0], k[1], k[2], k[3], k[4], k[5], last < 0 ? 0 : t - last});
            last = t;
        }
        return keys;
    }

    /** Camera and look for one tick, on ARENA. */
    public static double[] frame(double x, double[] arcZ, double[] tl, int lucAt, int t) {
        return frame(Course.ARENA, x, arcZ, tl, lucAt, t);
    }

    /** {@link #frame} on a given course: distances scale with the gap from the lip to the
     * landing, and the camera works on whichever side Luc stands. */
    public static double[] frame(Course co, double x, double[] arcZ, double[] tl, int lucAt, int t) {
        // Ticks past the timeline reuse its last index, so the bike stays at the end of the arc.
        double[] b = bikeAt(co, x, arcZ, tl[Math.min(t, tl.length - 1)]);
        double[] bike = {b[0], b[1] + 0.7, b[2]};
        double fl = co.floor;
        // Scales camera distances with the lip-to-landing gap, a 36-block gap giving 1; e.g. an
        // 18-block gap gives 0.5, and anything under 16.2 is held at 0.45.
        double k = Math.max(0.45, (co.landZ0 - co.lipZ) / 36.0);
        double[] luc = {co.lucX, co.lucY, co.lucZ};
        double side = co.lucX >= x ? 1 : -1; // luc stands on whichever wall has him
        double[] chest = {luc[0], luc[1] + 1.25, luc[2]};
        double[] eyes = {luc[0], luc[1] + 1.62, luc[2]};
        double[] c0 = {x - 3 * side, fl + 7 * k, co.lipZ + 13 * k};         // rear on the lip
        double[] c1 = {x + 3 * side, fl + 12 * k, co.focusZ - 4 * k};       // up and in
        double[] c2 = {luc[0] - 2.5 * side, luc[1] + 1.56, luc[2] + 0.85};  // near him
        double[] c3 = {luc[0] - 1.6 * side, luc[1] + 1.64, luc[2] + 0.3};   // close on him
        double[] c4 = {x - 15 * k * side, fl + 5, co.landZ0 + 13 * k};      // over the landing

        int beat = beat(t, lucAt);
        double[] cam, at;
        switch (beat) {
            case PRE -> { // rear, low on the back wall
                // Goes from 0 at the start to 1 at the luc tick; the max avoids dividing by zero
                // when lucAt is 0.
                double s = t / (double) Math.max(1, lucAt);
                // At s=1 this lands on c0 (x-3·side, fl+7k, lipZ+13k), so TURN starts where PRE
                // ends.
                cam = mix(new double[]{x - 9 * k * side, fl + 3, co.lipZ + 5 * k}, c0, s);
                at = bike;
            }
            case TURN -> { // up and around, the look rising from the bike to his chest
                double s = smooth((t - lucAt) / (double) PAN);
                cam = mix(c0, c1, s);
                // Smoothing s a second time holds the look on the bike longer before it rises to
                // the chest.
                at = mix(bike, chest, smooth(s));
            }
            case IN -> { // dolly in on him
                double s = smooth((t - start(IN, lucAt)) / (double) PUSH);
                cam = mix(c1, c2, s);
                at = mix(chest, eyes, s);
            }
            case CLOSE -> { // the camera takes the last metres to his eyes
                double s = smooth((t - start(CLOSE, lucAt)) / (double) HOLD);
                cam = mix(c2, c3, s);
                at = eyes;
            }
            case OUT -> { // swing out over the landing, the look going back to the bike
                double s = smooth((t - start(OUT, lucAt)) / 16.0);
                cam = mix(c3, c4, s);
                // The look reaches the bike at s≈0.71, before the camera finishes its swing.
                at = mix(eyes, bike, Math.min(1, s * 1.4));
            }
            default -> { // over the landing, drifting back with the bike
                // Drifts for 12 ticks after POST starts, then holds.
                double s = Math.min(1, (t - start(POST, lucAt)) / 12.0);
                cam = new double[]{c4[0] - 1.0 * s * side, c4[1], c4[2] + 3.0 * s};
                at = bike;
            }
        }
        return new double[]{cam[0], cam[1], cam[2], at[0], at[1], at[2]};
    }

    /**
     * A side view that follows the bike along the whole arc at full speed, a key every two ticks.
     */
    public static List<double[]> sideKeys(Course co, double x, double[] arcZ) {
        List<double[]> keys = new ArrayList<>();
        int n = arcZ.length;
        int last = -1;
        // Side keys run at full speed, one tick per arc point, with no timeline; the six extra
        // ticks hold on the last point.
        for (int t = 0; t <= n + 6; t += 2) {
            double[] b = bikeAt(co, x, arcZ, Math.min(n - 1, t));
            // Fraction of the arc covered, 0 to 1; the max keeps a one-point arc from dividing by
            // zero.
            double u = Math.min(1, t / (double) Math.max(1, n - 1));
            double z = b[2];
            // Swing out and up mid-flight, with the look dropping below the bike.
            double lift = Math.sin(u * Math.PI);
            double camX = x - 10 - 6 * lift;
            double camY = b[1] - 0.5 + 1.5 * lift;
            double camZ = z - 6 + 10 * u;
            double[] at = {b[0], b[1] - 5.5 * lift, b[2] + 2};
            keys.add(new double[]{camX, camY, camZ, at[0], at[1], at[2], last < 0 ? 0 : t - last});
            last = t;
        }
        return keys;
    }

    /** Camera keys for the hero view, which stays on the bike and rider instead of Luc; spaced
     * like {@link #keys}. */
    public static List<double[]> heroKeys(Course c, double x, double[] arcZ, double[] tl, int lucAt) {
        List<double[]> keys = new ArrayList<>();
        int n = tl.length;
        int last = -1;
        for (int t = 0; t <= n + 6; t += (beat(t, lucAt) == PRE || beat(t, lucAt) == POST) ? 4 : 2) {
            double[] k = heroFrame(c, x, arcZ, tl, lucAt, t);
            keys.add(new double[]{k[0], k[1], k[2], k[3], k[4], k[5], last < 0 ? 0 : t - last});
            last = t;
        }
        return keys;
    }

    /** Camera and look for one tick of the hero view: orbits around the bike and the rider. */
    public static double[] heroFrame(Course co, double x, double[] arcZ, double[] tl, int lucAt, int t) {
        double[] b = bikeAt(co, x, arcZ, tl[Math.min(t, tl.length - 1)]);
        double[] bike = {b[0], b[1] + 0.7, b[2]};
        double[] rider = {b[0], b[1] + 1.55, b[2] + 0.1};
        double fl = co.floor;
        double k = Math.max(0.45, (co.landZ0 - co.lipZ) / 36.0);
        double[] c0 = {x - 3, fl + 7 * k, co.lipZ + 13 * k};
        double[] c4 = {x - 15 * k, fl + 5, co.landZ0 + 13 * k};
        double[] under = orbit(bike, 4.4, 0.55, -2.7);  // behind and below the bike
        double[] side = orbit(bike, 4.3, 1.45, 0.35);   // the bike's profile
        double[] close = orbit(rider, 2.5, 0.75, 0.05); // close on the rider

        int beat = beat(t, lucAt);
        double[] cam, at;
        switch (beat) {
            case PRE -> {
                double s = t / (double) Math.max(1, lucAt);
                cam = mix(new double[]{x - 9 * k, fl + 3, co.lipZ + 5 * k}, c0, s);
                at = bike;
            }
            case TURN -> {
                double s = smooth((t - lucAt) / (double) PAN);
                cam = mix(c0, under, s);
                // The look only goes halfway to the rider during the turn; IN starts from that
                // same midpoint.
                at = mix(bike, rider, s * 0.5);
            }
            case IN -> { // orbit from under the bike round to its profile
                double s = smooth((t - start(IN, lucAt)) / (double) PUSH);
                // Interpolates the orbit parameters rather than the points, so the camera sweeps
                // round the bike instead of cutting through it; at s=0 it equals under and at s=1
                // side.
                cam = orbit(bike, lerp(s, 4.4, 4.3), lerp(s, 0.55, 1.45), lerp(s, -2.7, 0.35));
                at = mix(mix(bike, rider, 0.5), rider, s);
            }
            case CLOSE -> {
                double s = smooth((t - start(CLOSE, lucAt)) / (double) HOLD);
                cam = mix(side, close, s);
                at = rider;
            }
            case OUT -> {
                double s = smooth((t - start(OUT, lucAt)) / 16.0);
                cam = mix(close, c4, s);
                at = mix(rider, bike, Math.min(1, s * 1.4));
            }
            default -> {
                double s = Math.min(1, (t - start(POST, lucAt)) / 12.0);
                cam = new double[]{c4[0] - 1.0 * s, c4[1], c4[2] + 3.0 * s};
                at = bike;
            }
        }
        return new double[]{cam[0], cam[1], cam[2], at[0], at[1], at[2]};
    }

    /** A point {@code r} out from {@code c} at angle {@code a} in the horizontal plane, raised by {@code dy}. */
    static double[] orbit(double[] c, double r, double a, double dy) {
        // An angle of 0 puts the point r ahead in +z; positive angles swing it towards -x.
        return new double[]{c[0] - r * Math.sin(a), c[1] + dy, c[2] + r * Math.cos(a)};
    }

    /** Smoothstep of {@code t} clamped to {@code [0,1]}. */
    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    static double[] mix(double[] a, double[] b, double t) {
        return new double[]{lerp(t, a[0], b[0]), lerp(t, a[1], b[1]), lerp(t, a[2], b[2])};
    }
}
