package com.melmelix.world.asgard.gen;

/**
 * Procedural 3D hero statues.
 *
 * Each figure is built from capsules and simple solids (limbs, torso, cloak, armour,
 * weapon); {@link #at} returns the material at a point, or null for air.
 *
 * UNITS: {@code scale} maps model units to blocks. The model is authored in model
 * units, so sample points are divided by {@code scale} before testing.
 */
public final class Statues {

    /** Nominal statue height, MODEL units. */
    public static final double H = 16.0;

    /** Weapon/pose silhouette. Weapons are drawn as their own capsule primitive. */
    public enum Pose { SWORD_REST, SWORD_ONE_HAND, SPEAR_SHIELD, BOW, SPEAR_RAISED,
        AXE, SWORD_RAISED, STAFF }

    /**
     * helm is read only as 1 (wing fins) and 2 (skullcap and ring). Any other value draws no
     * headgear.
     */
    public record Hero(String key, Pose pose, int helm) { } // helm: 0 none,1 wings,2 ring

    public static final Hero[] HEROES = {
        new Hero("tyr",      Pose.SWORD_ONE_HAND, 0),
        new Hero("sif",      Pose.SPEAR_SHIELD,   0),
        new Hero("ullr",     Pose.BOW,            0),
        new Hero("brynhild", Pose.SPEAR_RAISED,   1),
        new Hero("vidar",    Pose.AXE,            0),
        new Hero("hermod",   Pose.SWORD_RAISED,   1),
        new Hero("forseti",  Pose.STAFF,          0),
        new Hero("hodr",     Pose.SPEAR_SHIELD,   1),
    };
    /** The fallen hero. */
    public static final Hero BOR = new Hero("bor", Pose.SWORD_REST, 2);

    private Statues() { }

    /** Material at a sample point. (u,y,w) in BLOCK units; null = air. */
    public static Mat at(Hero h, double scale, double u0, double y0, double w0) {
        // scale must be non-zero; every shape below is tested in model units.
        double u = u0 / scale, y = y0 / scale, w = w0 / scale; // -> model units
        double au = Math.abs(u);

        // ---- 1) weapons --------------------------------------------------------------
        Mat wp = weapon(h.pose, u, y, w, scale);
        // Weapons are tested first, so a blade or shaft wins where it overlaps hands or body, such
        // as at the hilt both hands grip.
        if (wp != null) return wp;
        // a one-handed sword pose pulls the left hand back and drops its hand sphere
        boolean oneHanded = h.pose == Pose.SWORD_ONE_HAND;

        // ---- 2) HEAD: sphere, gold cap over the brow -------------------------------------
        double hy = 14.9;
        // The y term is weighted by 0.75, so the head is an ellipsoid taller than wide: about 1.87
        // vertical radius against 1.62 across.
        double hd = Math.sqrt(u * u + (y - hy) * (y - hy) * 0.75 + w * w);
        if (hd < 1.62) {
            // helm 2 gilds the whole upper half of the head. Other helms gild only above hy + 0.4.
            if (y > hy + 0.4 || (h.helm == 2 && y > hy)) return Mat.GOLD_HEAP; // crown/skullcap
            // brow strip + a glint line where a face would meet
            if (y > hy - 0.6 && y < hy + 0.4 && w > 0.5 && Math.abs(u) < 0.4) return Mat.GOLD_HEAP;
            return Mat.MARBLE; // the face: blank pale
        }
        // shoulder pauldrons (gold lumps at the shoulder caps)
        for (int s = -1; s <= 1; s += 2) {
            // Each pauldron is a sphere squashed in y, centred just above the shoulder joint at u
            // = ±2.6.
            if (Math.sqrt(sq(u - s * 2.6) + sq(y - 12.6) * 1.4 + w * w) < 1.45) return Mat.GOLD_HEAP;
        }
        if (helmetCrest(h.helm, u, y, w)) return Mat.GOLD_BLOCK;
        // a short neck between shoulders and head
        if (y > 13.0 && y < 13.8 && (u * u + w * w) < 0.8 * 1) return Mat.MARBLE;

        // ---- 3) ARMS (shoulder-->elbow-->hand capsules) -------------------------------
        double[][] arm = arms(h.pose);
        // side 0 is the right arm (+u) and uses arm[0..1]; side 1 is the left arm and uses
        // arm[2..3].
        for (int side = 0; side < 2; side++) {
            double[] sh = side == 0 ? new double[]{2.6, 12.4, 0} : new double[]{-2.6, 12.4, 0};
            double[] el = arm[side * 2], ha = arm[side * 2 + 1];
            // The one-handed pose stops the left hand at 75% of the forearm. For the sword arm,
            // elbow (-2.6,9.6,1.0) and hand (-0.6,8.6,2.0) give a hand at (-1.1,8.85,1.75).
            if (oneHanded && side == 1) ha = new double[]{el[0] + (ha[0] - el[0]) * 0.75, el[1] + (ha[1] - el[1]) * 0.75, el[2] + (ha[2] - el[2]) * 0.75};
            if (capsule(u, y, w, sh, el, 0.95) || capsule(u, y, w, el, ha, 0.85)) {
                // a gold band on the forearm, the rest of the arm in marble
                double t = proj(u, y, w, el, ha);
                // t is the position projected on the forearm. Upper-arm points mostly clamp near
                // 0, so they stay marble.
                return (t > 0.45 && t < 0.8) ? Mat.GOLD_HEAP : Mat.MARBLE;
            }
            if (Math.sqrt(sq(u - ha[0]) + sq(y - ha[1]) + sq(w - ha[2])) < 0.85
                    && !(oneHanded && side == 1)) return Mat.MARBLE; // hand
        }

        // ---- 4) CLOAK: a wavy marble slab behind the body, widening toward the hem -----
        if (y > 1.2 && y < 13.0) {
            // The cloak widens toward the hem. At y 1.2 its half-width is about 4.39, against 2.5
            // at the collar.
            double half = 2.5 + (13.0 - y) * 0.16;
            // The back plane leans further behind the body lower down, plus a 0.35 sine ripple
            // across u.
            double back = -1.9 - (13.0 - y) * 0.08 + 0.35 * Math.sin(u * 1.4); // the drape rolls in/out in U
            if (au < half && w < back + 0.7 && w > back - 0.7) {
                // gold bands at the collar and the hem
                boolean band = y > 12.2 || y < 2.2;
                return band ? Mat.GOLD_HEAP : Mat.MARBLE;
            }
        }
        // ---- 5) TORSO: a block tapering from the shoulders down to the belt ------------
        if (y >= 7.6 && y <= 13.0) {
            // t runs from 0 at the belt to 1 at the shoulders, so the half-width goes from 1.7 to
            // 2.4 and the depth from 1.15 to 1.4.
            double t = (y - 7.6) / 5.4;
            double hu = 1.7 + 0.7 * t, hw = 1.15 + 0.25 * t;
            if (au < hu && Math.abs(w) < hw) {
                if (y < 8.4) return Mat.GOLD_HEAP;                       // gold belt
                // gold breastplate on the front, open at the lower middle
                boolean flute = w > hw - 0.7 && y > 9.4 && y < 12.6 && au < hu - 0.4
                        && !(au < 0.5 && y < 10.6);
                return flute ? Mat.GOLD_HEAP : Mat.MARBLE;
            }
        }
        // pelvis/hip mass
        if (y >= 5.0 && y < 7.6) {
            double r = 2.0 + (7.6 - y) * 0.22;
            // The hip radius grows downward, from 2.0 at y 7.6 to about 2.57 at y 5.0. The weights
            // make the section wider in u than in w.
            if (Math.sqrt(u * u * 0.85 + w * w * 1.6) < r) return y < 5.6 ? Mat.GOLD_HEAP : Mat.MARBLE;
        }
        // ---- 6) LEGS: marble columns (two), with toe hints ------------------------------
        for (int side = -1; side <= 1; side += 2) {
            double lu = u - side * 1.05;
            if (y < 7.6 && y >= 0.0) {
                // The shin radius grows from 0.8 at y 1.2 to 1.04 at y 6 and above. Below 1.2 the
                // foot is a fixed 1.05.
                double r = (y < 1.2) ? 1.05 : 0.8 + 0.08 * Math.min(y, 6) / 2;
                // feet project forward (toes): widen w near the bottom
                double fw = (y < 1.0) ? (w - 0.5) : w;
                // Near the ground the w axis is shifted forward 0.5 and weighted by 0.45,
                // stretching the foot forward into toes.
                if (Math.sqrt(lu * lu + fw * fw * (y < 1.0 ? 0.45 : 1.0)) < r)
                    return y < 2.6 ? Mat.GOLD_HEAP : Mat.MARBLE; // gold boots then bare
            }
        }
        // Nothing matched, so the point is air.
        return null;
    }

    // ---------------------------------------- pose ----

    /** Arm points {right elbow, right hand, left elbow, left hand}, each (u, y, w).
     *  Right arm = +u, left = -u. */
    private static double[][] arms(Pose p) {
        // This switch covers every Pose. A new Pose needs a case here, or the switch no longer
        // compiles.
        return switch (p) {
            case SWORD_REST, SWORD_ONE_HAND -> new double[][]{
                {2.6, 9.6, 1.0}, {0.6, 8.6, 2.0},   // both hands meet at the hilt in front
                {-2.6, 9.6, 1.0}, {-0.6, 8.6, 2.0}};
            case SPEAR_SHIELD -> new double[][]{
                {3.5, 10.2, 0.6}, {3.6, 10.0, 2.0},  // right forward on the spear shaft
                {-3.3, 10.0, 0.8}, {-3.1, 9.6, 2.0}}; // left out on the shield
            case BOW -> new double[][]{
                {3.0, 9.7, 0}, {3.2, 7.4, 0.3},      // right hand low at the side
                {-4.2, 12.0, 1.4}, {-5.0, 11.8, 3.2}}; // left out holding the bow
            case SPEAR_RAISED -> new double[][]{
                {3.8, 14.4, 0.4}, {3.9, 16.6, 0.8},  // right thrown up to hold the long spear
                {-3.0, 9.8, 0.6}, {-2.6, 7.6, 1.0}}; // left low
            case AXE -> new double[][]{
                {3.0, 10.0, 1.2}, {1.4, 9.0, 2.4},  // both hands on the haft
                {-3.0, 11.0, 1.2}, {-1.8, 12.0, 2.4}};
            case SWORD_RAISED -> new double[][]{
                {3.4, 14.8, 0.2}, {3.0, 17.2, 0.6},  // right up and out to the raised blade
                {-3.0, 9.8, 0.6}, {-2.8, 7.6, 1.0}}; // left low
            case STAFF -> new double[][]{
                {3.5, 10.2, 0.6}, {3.6, 10.2, 2.0},  // right holding the staff shaft
                {-3.0, 9.8, 0.6}, {-2.6, 7.6, 1.0}}; // left low at the side
        };
    }

    // ---------------------------------------- weapons ----

    private static Mat weapon(Pose p, double u, double y, double w, double scale) {
        // The radius never drops below 0.42 model units. At scale 1 it is 0.62, and from about
        // scale 1.48 up the 0.42 floor applies.
        double thin = Math.max(0.42, 0.62 / scale); // shaft radius: thick enough to read at world scale
        // Arrow cases do not fall through. A pose whose shapes all miss drops to the null return
        // below.
        switch (p) {
            case SWORD_REST, SWORD_ONE_HAND -> {
                double[] top = {0, 8.9, 2}, guard = {0, 7.4, 2}, tip = {0, 0.4, 2};
                if (capsule(u, y, w, top, guard, thin)) return Mat.GOLD_BLOCK;          // hilt wrap
                if (Math.abs(y - 7.3) < 0.5 && Math.abs(u) < 1.6 && Math.abs(w - 2) < 0.5) return Mat.GOLD_HEAP; // guard bar
                if (capsule(u, y, w, guard, tip, thin + 0.08)) return Mat.MARBLE_PILLAR; // pale blade
            }
            case SPEAR_SHIELD -> { // upright spear in the right hand
                double[] lo = {3.6, 0.2, 2}, hi = {3.6, 19.5, 2};
                if (capsule(u, y, w, lo, hi, thin)) return y > 17.5 ? Mat.GOLD_BLOCK : Mat.GOLD_HEAP; // shaft, solid gold head
                // round shield, gold rim and boss + pale face close to the left arm
                double du = u + 3.4, dy = y - 9.6, dw = w - 2.5;
                if (Math.abs(dw) < 0.55 && (du * du + dy * dy) < 2.6 * 2.6) {
                    double d = Math.sqrt(du * du + dy * dy);
                    // Gold covers the rim (beyond 2.0) and the boss (inside 0.6). The ring between
                    // them is marble.
                    return d > 2.0 ? Mat.GOLD_HEAP : d < 0.6 ? Mat.GOLD_HEAP : Mat.MARBLE;
                }
            }
            case BOW -> { // bow held out in the left hand
                double bu = u + 5.0, by = y - 11.8, dw = w - 3.3;
                // a recurve C on a thin plane
                double arc = Math.abs(Math.sqrt((bu - 5) * (bu - 5) + by * by) - 5.4);
                if (Math.abs(dw) < 0.55 && arc < 0.5 && bu < 1.2 && Math.abs(by) < 5.0) return Mat.GOLD_HEAP;
            }
            case SPEAR_RAISED -> { // long spear held high
                double[] lo = {4.0, 7.0, 0.9}, hi = {4.0, 21.5, 1.1};
                if (capsule(u, y, w, lo, hi, thin)) return y > 19.5 ? Mat.GOLD_BLOCK : Mat.GOLD_HEAP;
            }
            case AXE -> { // raised axe: gold shaft, pale moon blade
                double[] lo = {2.6, 7.0, 2.4}, hi = {-3.0, 15.2, 2.4};
                if (capsule(u, y, w, lo, hi, thin)) return Mat.GOLD_HEAP;
                double du = u + 3.2, dy = y - 15.0, dw = w - 2.4;
                if (Math.abs(dw) < 0.55 && (du * du + dy * dy) < 4.2 && du < 0.6) return Mat.MARBLE_PILLAR; // blade
            }
            case SWORD_RAISED -> { // sword raised: gold hilt, pale blade pointing up
                double[] grip = {3.0, 16.4, 0.6}, guard = {3.0, 17.9, 0.6}, tip = {3.0, 22.5, 0.6};
                if (capsule(u, y, w, grip, guard, thin)) return Mat.GOLD_BLOCK;  // raised hilt
                if (Math.abs(y - 18.0) < 0.5 && Math.abs(u - 3.0) < 1.6 && Math.abs(w - 0.6) < 0.5) return Mat.GOLD_HEAP;
                if (capsule(u, y, w, guard, tip, thin + 0.08)) return Mat.MARBLE_PILLAR;
            }
            case STAFF -> { // tall staff topped with a glowing orb
                double[] lo = {3.6, 0.2, 2}, hi = {3.6, 18.0, 2};
                if (capsule(u, y, w, lo, hi, thin)) return Mat.GOLD_HEAP;
                if (Math.sqrt(sq(u - 3.6) + sq(y - 19.0) + sq(w - 2)) < 1.2) return Mat.LIGHT;     // orb
            }
        }
        return null;
    }

    private static boolean helmetCrest(int helm, double u, double y, double w) {
        // wings: two small gold fins rising from the crown
        if (helm == 1) {
            for (int s = -1; s <= 1; s += 2) {
                double du = u - s * 1.45, dy = y - 15.2, dw = w + 0.3;
                if (Math.abs(du) < 0.5 && dy > 0 && dy < 2.2 && dw < 0.4 && dw > -1.6 + dy * 0.2) return true;
            }
        }
        // a gilded band around the head: a broken torus ring
        if (helm == 2) {
            double r = Math.sqrt(u * u + w * w);
            if (y > 15.4 && y < 16.8 && Math.abs(r - 1.2) < 0.5) {
                double a = Math.atan2(w, u);
                // Java's % keeps the sign of a negative angle, so +60 and a second %60 bring it
                // into 0..59. Below 15.9 the ring is whole; above, only 25 of every 60 degrees
                // stay solid.
                return y < 15.9 || (((int) Math.round(Math.toDegrees(a)) % 60 + 60) % 60) < 25; // broken segments
            }
        }
        return false;
    }

    // ---------------------------------------- math ----

    static boolean capsule(double u, double y, double w, double[] a, double[] b, double r) {
        double t = proj(u, y, w, a, b);
        double px = a[0] + (b[0] - a[0]) * t, py = a[1] + (b[1] - a[1]) * t, pw = a[2] + (b[2] - a[2]) * t;
        return sq(u - px) + sq(y - py) + sq(w - pw) < r * r;
    }

    static double proj(double u, double y, double w, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dw = b[2] - a[2];
        double den = dx * dx + dy * dy + dw * dw;
        // A zero-length segment projects to its start, so the capsule becomes a sphere around a.
        if (den == 0) return 0;
        // t is clamped to 0..1 so distance is measured to the segment, not the infinite line. This
        // rounds the capsule ends.
        return Math.max(0, Math.min(1, ((u - a[0]) * dx + (y - a[1]) * dy + (w - a[2]) * dw) / den));
    }

    private static double sq(double v) { return v * v; }
}
