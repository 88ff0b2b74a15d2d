package com.melmelix.ironman.hulkbuster.containment;

/**
 * Geometry of the hexagonal containment field: six landing pylons at the
 * corners, a three-tier wall of hinged plates on each side, and a six-plate
 * hex dome on top.
 *
 * <p>Pure geometry: no Minecraft types. Vertical axis is field-local y = 0
 * (floor) to {@link #height}. Solid quads go to a {@link Sink}, glow lines to
 * a {@link Lines} sink; the host applies the pose.</p>
 */
public final class ContainmentShape {

    /* phases */
    public static final int DEPLOY = 0, SEALED = 1, RECALL = 2, FAILED = 3;

    public static final int SIDES = 6;   /* hex sides */
    public static final int TIERS = 3;   /* wall courses */
    public static final int LID   = 6;   /* side index of the dome */
    public static final int PYLONS = 6;
    public static final int SEGS = 8;           /* collision parts on a segmented side */
    public static final int LID_PARTS = 12;     /* dome collision slices */
    /** Total collision parts: tiers × parts per side, plus the dome slices. */
    public static final int PARTS;
    private static final int[] P_SIDE, P_TIER, P_SEG;
    static {
        int n = 0;
        // Sides 0 and 3 (the two on the x axis) contribute TIERS parts each and the other four
        // contribute TIERS × SEGS, so PARTS = 2·3 + 4·24 + 12 = 114.
        for (int s = 0; s < SIDES; s++) n += TIERS * segs(s);
        PARTS = n + LID_PARTS;
        P_SIDE = new int[PARTS]; P_TIER = new int[PARTS]; P_SEG = new int[PARTS];
        int p = 0;
        // The fill order is side, then tier, then segment, so part ids run through one side's
        // tiers before moving on to the next side. Anything that stores part ids relies on this
        // order.
        for (int s = 0; s < SIDES; s++)
            for (int t = 0; t < TIERS; t++)
                for (int k = 0; k < segs(s); k++) { P_SIDE[p] = s; P_TIER[p] = t; P_SEG[p++] = k; }
        // Dome slices get side SIDES and leave P_TIER at its default 0; they are filled after
        // every wall part, so dome ids are the last LID_PARTS of the range.
        for (int k = 0; k < LID_PARTS; k++) { P_SIDE[p] = SIDES; P_SEG[p++] = k; }
    }

    /** Landing time of each pylon (deploy seconds). */
    public static final int[] LAND = {14, 17, 15, 18, 16, 19};
    /** Last landing; seconds each pylon spends falling. */
    public static final int LAND_LAST = 19, FALL = 9;
    public static final double DROP_H = 90.0;
    /** Deploy seconds during which arcs jump between pylons. */
    public static final int ARC_FROM = 21, ARC_TO = 46;
    public static final int[] TIER_FROM = {26, 32, 38};
    public static final int TIER_LEN = 12, LID_FROM = 47, LID_LEN = 11, DEPLOY_LEN = 60;
    /** Recall timings (recall seconds). */
    public static final int R_LID_LEN = 10, R_TIER_LEN = 10, R_LIFT_FROM = 24, RECALL_LEN = 46;
    public static final int[] R_TIER_FROM = {12, 8, 4};
    /** Lift-off delay of each pylon after {@link #R_LIFT_FROM}. */
    public static final int[] R_LIFT = {0, 3, 1, 4, 2, 5};
    /** Length of the failure animation. */
    public static final int FAIL_LEN = 30;
    /** Wall plate thickness. */
    public static final double THICK = 0.42;

    /* wall and roof proportions */
    private static final double[] T0 = {0.0, 0.38, 0.7}, T1 = {0.42, 0.74, 1.0};
    private static final double INSET = 0.10;
    private static final double WIDEN = 1.55, WIDEN_ADD = 0.15, TAPER = 0.90;
    private static final double ROOF_SLOPE = 0.62, ROOF_T = 0.34, EAVE = 0.45;
    private static final double SPIKE_LEAN = 0.30;

    static final double COS30 = Math.sqrt(3.0) * 0.5, TAN30 = 1.0 / Math.sqrt(3.0);
    private static final double[] NX = new double[SIDES], NZ = new double[SIDES];
    private static final double[] CX = new double[SIDES], CZ = new double[SIDES];
    static {
        for (int s = 0; s < SIDES; s++) {
            // Side s faces outward at 60·s degrees, so side 0 faces +x and side 3 faces −x. That
            // is why segs() treats s % 3 == 0 as the x-axis sides.
            NX[s] = Math.cos(Math.toRadians(60 * s));
            NZ[s] = Math.sin(Math.toRadians(60 * s));
            // Corners lie at 30 + 60·s degrees, halfway between the normals of side s and side s +
            // 1, so corner i sits at the clockwise end of side i.
            CX[s] = Math.cos(Math.toRadians(30 + 60 * s));
            CZ[s] = Math.sin(Math.toRadians(30 + 60 * s));
        }
    }

    /** Containment atlas size in pixels. The host binds this texture. */
    public static final int ATLAS = 256;
    /* plate faces: outer / inner */
    static final int FACE_U = 0, FACE_V = 0, FACE_W = 96, FACE_H = 192;
    static final int IN_U = 96, IN_V = 0, IN_W = 48, IN_H = 96;
    /* thin edge strips */
    static final int EDGE_U = 144, EDGE_V = 0, EDGE_W = 16, EDGE_H = 64;
    /* pylon sides: outer / inner */
    static final int PYL_U = 160, PYL_V = 0, PYL_W = 16, PYL_H = 192, PYLIN_U = 176;
    /* dome plate faces */
    static final int LID_U = 192, LID_V = 0, LID_W = 64, LID_H = 64;
    /* crack overlays for damage stages 1..3, and the pylon feet */
    static final int CRACK_U = 0, CRACK_V = 192, CRACK_W = 32, CRACK_H = 64;
    static final int CLAW_U = 192, CLAW_V = 64, CLAW_W = 32, CLAW_H = 32;

    /* glow colours (r, g, b) */
    public static final float[] SEAM = {0.55f, 0.86f, 1.0f};
    public static final float[] SEAM_HOT = {0.92f, 0.97f, 1.0f};
    public static final float[] ALERT = {1.0f, 0.18f, 0.12f};
    public static final float[] FIRE = {1.0f, 0.62f, 0.22f};
    public static final float[] ARC = {0.7f, 0.85f, 1.0f};

    public final double half;     /* requested half size */
    public final double height;   /* wall height */
    public final double apo;      /* wall apothem at the floor */
    public final double top;      /* wall apothem at the top */

    /* ---- motion state written by the host ---- */
    public int phase;
    public double age;                                   /* seconds into the phase */
    public final float[] hp = {1, 1, 1, 1, 1, 1, 1};   /* sides 0..5 + dome */
    public int breach = -1;     /* broken side or dome, -1 for none */
    public int hitSide = -1;    /* side last struck 0..5 or dome 6 */
    public double hitAge = 99;
    public double failAge;
    public double clock;        /* global time */

    public ContainmentShape(double half, double height) {
        this.half = half;
        this.height = height;
        // Example: half = 1.0 gives apo = 1.55 + 0.15 = 1.70 and top = 1.70 × 0.90 = 1.53, so the
        // wall leans inward as it rises.
        apo = half * WIDEN + WIDEN_ADD;
        top = apo * TAPER;
    }

    /** Half size for a body of the given width, clamped to [min, max]. */
    public static double halfFor(double width, double margin, double min, double max) {
        return clamp(0.5 * width + margin, min, max);
    }

    /** Wall height for a body of height h, clamped to [min, max]. */
    public static double heightFor(double h, double min, double max) {
        // Example: a body of height 1.8 gives 1.5 × 1.8 + 2.2 = 4.9 before clamping.
        return clamp(1.5 * h + 2.2, min, max);
    }

    /** Collision parts per side: the two sides on the x axis are one part each. */
    private static int segs(int side) {
        return side % 3 == 0 ? 1 : SEGS;
    }

    /** Part id → side (0..5) or {@link #SIDES} for the dome. */
    public static int sideOf(int part) {
        return P_SIDE[part];
    }

    public static double[] normal(int s) { return new double[] {NX[s], NZ[s]}; }

    public static double[] cornerDir(int i) { return new double[] {CX[i], CZ[i]}; }

    /* ---- animation envelopes ---- */

    public double tierK(int t) {
        return switch (phase) {
            // With TIER_FROM {26, 32, 38} and TIER_LEN 12, the tiers overlap: tier 0 is fully
            // closed at 38, just as tier 2 starts, and tier 2 finishes at 50. The dome runs from
            // 47 to 58, which is inside DEPLOY_LEN 60.
            case DEPLOY -> smooth((age - TIER_FROM[t]) / TIER_LEN);
            // During recall the tiers open top-first: tier 2 starts at 4, tier 1 at 8 and tier 0
            // at 12, and each takes 10 s. Recall is therefore the deploy order played backwards.
            case RECALL -> 1 - smooth((age - R_TIER_FROM[t]) / R_TIER_LEN);
            default -> 1;
        };
    }

    public double lidK() {
        return switch (phase) {
            case DEPLOY -> smooth((age - LID_FROM) / LID_LEN);
            // The dome opens first in recall, over seconds 0 to 10, so the top tier (starting at
            // 4) begins moving while the lid is still opening.
            case RECALL -> 1 - smooth(age / R_LID_LEN);
            default -> 1;
        };
    }

    public double breachK() {
        if (breach < 0) return 0;
        // In FAILED the breach animates from age 0. In RECALL it starts at 30 + age, which is
        // already past the 7 s ramp, so the breach shows fully open at once. In every other phase
        // it is 0.
        double a = phase == FAILED ? age : phase == RECALL ? DEPLOY_LEN * 0.5 + age : 0;
        return smooth(a / 7.0);
    }

    /** Failure progress; a recall after a breach counts as fully failed. */
    public double failK() {
        return phase == FAILED ? smooth(age / FAIL_LEN)
                : phase == RECALL && breach >= 0 ? 1 : 0;
    }

    /** Pylon height offset: falls from DROP_H during deploy and settles with a
     *  damped bounce; rises away during recall. NaN = pylon not present. */
    public double pylonY(int i) {
        if (phase == DEPLOY) {
            // A pylon appears FALL = 9 s before its landing time; pylon 0, for example, starts
            // falling at 5 s and lands at 14 s. The fall is linear from DROP_H down to 0.
            double t = age - (LAND[i] - FALL);
            if (t < 0) return Double.NaN;
            if (t < FALL) return DROP_H * (1.0 - t / FALL);
            double d = age - LAND[i];
            // After touchdown the pylon settles with a damped bounce: it starts at −0.32 (sunk
            // into the ground) and decays with a 2.5 s time constant.
            return -0.32 * Math.exp(-d / 2.5) * Math.cos(d * 0.8);
        }
        if (phase == RECALL) {
            double d = age - (R_LIFT_FROM + R_LIFT[i]);
            if (d <= 0) return 0;
            // Example: 5 s after lift-off, y = 1.25 + 5 = 6.25. Once the climb passes DROP_H the
            // pylon returns NaN and is no longer drawn.
            double y = 0.25 * d + 0.20 * d * d;     /* accelerating climb */
            return y > DROP_H ? Double.NaN : y;
        }
        return 0;
    }

    /** Thruster strength during recall: ramps in over the four seconds before
     *  the pylon lifts off. */
    public double pylonBurn(int i) {
        if (phase != RECALL) return 0;
        // The ramp starts 4 s before lift-off and reaches full strength at lift-off. It stays at 1
        // for the rest of the climb.
        double d = age - (R_LIFT_FROM + R_LIFT[i]) + 4.0;
        return d < 0 ? 0 : Math.min(1.0, d / 4.0);
    }

    /** Sealed or failing. */
    public boolean sealed() { return phase == SEALED || phase == FAILED; }

    /* ---- damage stage: 0 clean .. 3 heavy, 4 breached ---- */
    public int stage(int side) {
        // The breached part always reports stage 4 regardless of its hp, and plate() and roof()
        // draw no cracks for stage 4.
        if (breach == side) return 4;
        float v = hp[side];
        // hp is expected to run from 1 (intact) down to 0. The thresholds are strict, so exactly
        // 0.75 already counts as stage 1.
        return v > 0.75 ? 0 : v > 0.50 ? 1 : v > 0.25 ? 2 : 3;
    }

    /* ---- ring math ---- */

    public double wallOff(double y) { return apo + 0.21 + (top - apo) * y / height; }

    /**
     * The distance from the centre to a corner is the apothem divided by cos 30°, which places the
     * pylons on the hex corners.
     */
    public double cornerOff(double y) { return wallOff(y) / COS30; }

    private static int tierAt(double y, double h) {
        return y < h * 0.40 ? 0 : y < h * 0.72 ? 1 : 2;
    }

    /**
     * The inner face steps inward by INSET per tier, matching the per-tier offset used in span(),
     * box() and plate(). The 0.21 here is half of THICK.
     */
    public double inner(double y) { return wallOff(y) - 0.21 - INSET * tierAt(y, height); }

    /** Pylon radius. */
    public double pylonR() { return 0.42 + 0.035 * height; }

    /** Spike length above the wall top. */
    public double spike() { return 0.17 * height + 0.8; }

    /** Tooth depth. */
    public double tooth() { return 0.866 * (wallOff(0) + 0.21) * TAN30 / 8.0 + (apo - top) * THICK + 0.08; }

    /* dome: base ring just inside the wall top, sloping up at ROOF_SLOPE to the apex */
    private double roofOff() { return wallOff(height) - 0.20; }

    private double roofIn() { return roofOff() - 0.21; }

    private double roofOut() { return roofOff() + 0.21 + EAVE; }

    public double rise() {
        // The first term, ROOF_T × √1.3844, is the same constant used as the dome slice height in
        // box(). The second term is the slope rise across the inner radius.
        return ROOF_T * Math.sqrt(1.3844) + ROOF_SLOPE * roofIn();
    }

    public double apexY() { return height + rise(); }

    /** Distance of a pylon axis from the centre; above the wall it leans inward. */
    private double axisOff(double y) {
        double off = cornerOff(y);
        return y > height ? off - (y - height) * SPIKE_LEAN : off;
    }

    /* half width of a plate at height y on tier t, leaving room for the pylons */
    double span(double y, int t) {
        // Plate half-width equals apothem × tan 30° (half the hex side) minus 35% of the pylon
        // radius, which leaves a gap for the pylon at each end.
        return (wallOff(y) - INSET * t) * TAN30 - pylonR() * 0.35;
    }

    /* face texture width for a plate, scaled from its span at mid height */
    private double faceU() {
        // Example: with a span of 1.0 at mid height and height 4.9, the result is 192 × 1.0 / 4.9
        // ≈ 39.2, which lies inside the clamp range [24, 48].
        return clamp(192 * span(height * 0.5, 1) / height, FACE_W * 0.25, FACE_W * 0.5);
    }

    /** Collision box {x0,y0,z0,x1,y1,z1} of part p, or null while that part
     *  is open or broken. */
    public double[] box(int p) {
        int side = P_SIDE[p];
        if (side == SIDES) {                       /* ---- dome slice ---- */
            // Dome collision switches off during recall after 2 s, which is well before the lid
            // has visibly opened (it takes 10 s), so bodies can leave early.
            if (lidK() < 0.92 || breach == SIDES || phase == RECALL && age > 2) return null;
            double a = roofOff() + 0.21;
            // Each dome slice shrinks in x linearly with its index. Slice 0 spans the full width
            // and slice 11 spans a/12, so together the boxes stack into a rough hexagon.
            double axO = a * (1 - P_SEG[p] / 12.0);
            double axI = (a - 0.5 * axO) / COS30;
            double rz = ROOF_T * Math.sqrt(1.3844);
            return new double[] {-axO, height - 0.15, -axI, axO, height + rz, axI};
        }
        int t = P_TIER[p], k = P_SEG[p];
        // A tier gets collision only at 92% closed. Below that threshold, and on the breached
        // side, the tier has no box.
        if (tierK(t) < 0.92 || breach == side) return null;
        double y0 = height * T0[t], y1 = height * T1[t];
        double in = wallOff(y1) - 0.21 - INSET * t, out = wallOff(y0) + 0.21 - INSET * t;
        int n = segs(side);
        double tMax = out * TAN30;
        // The side's tangential extent [−tMax, tMax] is split into n equal slices. On the x-axis
        // sides n = 1, so the single box covers the whole side.
        double ta = -tMax + 2 * tMax * k / n, tb = -tMax + 2 * tMax * (k + 1) / n;
        double nx = NX[side], nz = NZ[side];
        double tx = nz, tz = -nx;
        /* bounds of the slice's corners, including the hex corners it spans */
        double[] b = {Double.MAX_VALUE, y0, Double.MAX_VALUE, -Double.MAX_VALUE, y1, -Double.MAX_VALUE};
        double[][] pts = new double[6][];
        int c = 0;
        pts[c++] = new double[] {out, ta};
        // The inner point is pushed outward to where the slanted hex edge meets this tangent, so a
        // slice near a corner does not reach inside the neighbouring side's wall.
        pts[c++] = new double[] {Math.max(in, Math.abs(ta) / TAN30), ta};
        pts[c++] = new double[] {out, tb};
        pts[c++] = new double[] {Math.max(in, Math.abs(tb) / TAN30), tb};
        double ti = in * TAN30;                  /* inner corners at ±ti */
        // A slice that straddles an inner hex corner at ±ti also includes that corner, so the box
        // does not clip it.
        if (ta < -ti && -ti < tb) pts[c++] = new double[] {in, -ti};
        if (ta <  ti && ti < tb) pts[c++] = new double[] {in, ti};
        for (double[] q : java.util.Arrays.copyOf(pts, c)) {
            double x = nx * q[0] + tx * q[1], z = nz * q[0] + tz * q[1];
            // The 0.01 padding keeps boxes from having zero thickness when a slice's corners line
            // up along x or z.
            b[0] = Math.min(b[0], x - 1e-2); b[3] = Math.max(b[3], x + 1e-2);
            b[2] = Math.min(b[2], z - 1e-2); b[5] = Math.max(b[5], z + 1e-2);
        }
        return b;
    }

    /* ---- containment ---- */

    /** Whether (x, z) lies inside the hexagon of apothem r, shrunk by margin. */
    public static boolean within(double x, double z, double r, double margin) {
        for (int s = 0; s < SIDES; s++)
            if (x * NX[s] + z * NZ[s] + margin * (Math.abs(NX[s]) + Math.abs(NZ[s])) >= r)
                return false;
        return true;
    }

    /** Whether a point lies inside the wall's inner face, below the wall top. */
    public boolean inside(double x, double y, double z, double margin) {
        // The 0.6 slack below the floor counts a point dipped just under y = 0 as inside, and its
        // inner radius is measured at y = 0.
        if (y < -0.6 || y > height) return false;
        return within(x, z, inner(Math.max(0, y)), margin);
    }

    /** Side facing the given point; above the wall top it's the dome. */
    public int sideToward(double x, double y, double z) {
        // Anything within 1 of the wall top is assigned to the dome, even though the point is
        // still beside the wall.
        if (y > height - 1) return SIDES;
        int best = 0;
        double bd = -Double.MAX_VALUE;
        for (int s = 0; s < SIDES; s++) {
            double d = x * NX[s] + z * NZ[s];
            if (d > bd) { bd = d; best = s; }
        }
        return best;
    }

    /* ---- quads ---- */

    @FunctionalInterface public interface Sink {
        void quad(double[] xyz, float[] uv, float shade, int tint);
    }

    public void build(Sink s) {
        for (int i = 0; i < SIDES; i++) pylon(s, i);
        for (int side = 0; side < SIDES; side++)
            for (int t = 0; t < TIERS; t++) {
                plate(s, side, t, -1);                 /* both halves of each plate */
                plate(s, side, t, 1);
            }
        roof(s);
    }

    /* ---- landing pylon ---- */

    private void pylon(Sink sink, int i) {
        double lift = pylonY(i);
        // pylonY returns NaN both before the drop and after the pylon climbs past DROP_H in
        // recall.
        if (Double.isNaN(lift)) return;        /* not dropped yet */
        double sx = CX[i], sz = CZ[i];         /* outward axis direction */
        double r = pylonR();
        double hTop = height + spike();
        /* cross-section frame: outward and sideways */
        double ox = sx, oz = sz;
        double px = -oz, pz = ox;
        double fail = failK();
        /* cross-section stations from foot to spike tip */
        double[] ys = {-0.35, 0.55, 0.95, height - 0.70, height - 0.35, height + .35, height + .75, hTop};
        double[] sc = {1.45, 1.45, 1.0, 1.0, 1.22, 1.22, 0.92, 0.0};
        double[][] ring = new double[ys.length][];
        for (int k = 0; k < ys.length; k++) {
            double y = ys[k], off = axisOff(y), cx = sx * off, cz = sz * off;
            double s = sc[k] * r;
            double ro = s * 1.0, ri = s * 0.60, rs = s * 0.62;
            // While failing, each station sinks by up to 0.15 in proportion to its height, so the
            // spike tip drops the most and the pylon slumps.
            double yy = y + lift - fail * 0.15 * (y / hTop);
            ring[k] = new double[] {
                cx + ox * ro, yy, cz + oz * ro,
                cx + px * rs, yy, cz + pz * rs,
                cx - ox * ri, yy, cz - oz * ri,
                cx - px * rs, yy, cz - pz * rs};
        }
        /* side faces between stations */
        for (int k = 0; k + 1 < ys.length; k++) {
            double[] a = ring[k], b = ring[k + 1];
            // PYL_STATION_V is declared after this method. Java initialises static fields in
            // textual order, but the array is filled before any instance exists, so the forward
            // reference is fine.
            float v0 = 0 + PYL_STATION_V[k], v1 = 0 + PYL_STATION_V[k + 1];
            for (int f = 0; f < 4; f++) {
                int f1 = (f + 1) % 4;
                boolean outer = f == 0 || f == 3;      /* outward-facing faces */
                float u0 = outer ? PYL_U : PYLIN_U, u1 = u0 + PYL_W;
                // Face 3 mirrors face 0 across the outward axis. Swapping u keeps the texture
                // symmetric on the two outer faces.
                if (f == 3) { float t = u0; u0 = u1; u1 = t; }  /* mirror u on the last face */
                sink.quad(new double[] {
                        a[f1 * 3], a[f1 * 3 + 1], a[f1 * 3 + 2],
                        a[f * 3], a[f * 3 + 1], a[f * 3 + 2],
                        b[f * 3], b[f * 3 + 1], b[f * 3 + 2],
                        b[f1 * 3], b[f1 * 3 + 1], b[f1 * 3 + 2]},
                    new float[] {u1, v0, u0, v0, u0, v1, u1, v1}, outer ? 1.0f : 0.82f, 0);
            }
        }
        /* bottom cap */
        double[] a = ring[0];
        // The vertices are taken in 0, 3, 2, 1 order to reverse the ring's winding, so the cap
        // faces downward.
        sink.quad(new double[] {a[0], a[1], a[2], a[9], a[10], a[11], a[6], a[7], a[8], a[3], a[4], a[5]},
            new float[] {CLAW_U, CLAW_V, CLAW_U + 16, CLAW_V,
                CLAW_U + 16, CLAW_V + 16, CLAW_U, CLAW_V + 16}, 0.6f, 0);

        /* three feet: a long one outward and two shorter ones at ±60° */
        double base = axisOff(0);
        double cx = sx * base, cz = sz * base;
        double c60 = 0.5, s60 = COS30, fr = 1.45 * r;
        claw(sink, cx, cz, ox, oz, r, fr, lift);
        // Rotating the outward direction by ±60° in the cross-section frame places the two short
        // feet. They are 0.53 as long as the main foot.
        claw(sink, cx, cz, ox * c60 - px * s60, oz * c60 - pz * s60, r, fr * 0.53, lift);
        claw(sink, cx, cz, ox * c60 + px * s60, oz * c60 + pz * s60, r, fr * 0.53, lift);
    }

    /* texture v of each pylon station */
    static final float[] PYL_STATION_V = {192, 176, 168, 64, 56, 40, 32, 0};

    /** One foot of a pylon: a tapering spur from the hub along (dx, dz). */
    private void claw(Sink s, double cx, double cz, double dx, double dz, double r, double reach, double lift) {
        double wx = -dz, wz = dx;
        // The last station reaches past the hub radius and drops below ground level (yc −0.28).
        // The spur tapers to a point because up, down and hw are all 0 there.
        double[] dist = {0.25 * r, reach + 0.32 * r, reach + 0.95 * r};
        double[] yc = {0.45, 0.36, -0.28};
        double[] up = {0.42, 0.30, 0}, down = {0.38, 0.22, 0};
        double[] hw = {0.46 * r, 0.34 * r, 0};
        double[][] ring = new double[3][];
        for (int k = 0; k < 3; k++) {
            double x = cx + dx * dist[k], z = cz + dz * dist[k], y = yc[k] + lift;
            ring[k] = new double[] {
                x, y + up[k], z, x + wx * hw[k], y, z + wz * hw[k],
                x, y - down[k], z, x - wx * hw[k], y, z - wz * hw[k]};
        }
        // The winding reference is the middle station, which sits inside the spur, so outward()
        // turns every face away from the spur's core.
        double[] mid = {cx + dx * dist[1], yc[1] + lift, cz + dz * dist[1]};
        for (int k = 0; k < 2; k++) {
            double[] a = ring[k], b = ring[k + 1];
            float v0 = CLAW_V + 16 * k, v1 = v0 + 16;
            for (int f = 0; f < 4; f++) {
                int f1 = (f + 1) % 4;
                boolean lit = f == 0 || f == 3;      /* brighter upper faces */
                float u0 = (f % 2 == 0 ? PYL_U + 48 : PYL_U + 64), u1 = (f % 2 == 0 ? PYL_U + 64 : PYL_U + 48);
                outward(s, new double[] {
                    a[f * 3], a[f * 3 + 1], a[f * 3 + 2],
                    a[f1 * 3], a[f1 * 3 + 1], a[f1 * 3 + 2],
                    b[f1 * 3], b[f1 * 3 + 1], b[f1 * 3 + 2],
                    b[f * 3], b[f * 3 + 1], b[f * 3 + 2]},
                    new float[] {u0, v0, u1, v0, u1, v1, u0, v1}, mid, lit ? 0.95f : 0.70f, 0);
            }
        }
    }

    /** One half (h = -1 or 1) of a wall plate: hinged at the end of the side
     *  and swinging shut toward the middle as its tier deploys. */
    private void plate(Sink s, int side, int t, int h) {
        double k = tierK(t);
        if (k <= 0.001) return;
        // Plate length saturates when the tier is 62.5% deployed (k × 1.6 = 1), so the plate
        // reaches full length before its swing finishes.
        double kLen = smooth(Math.min(1.0, k * 1.6));     /* plate grows out as it deploys */
        // A plate starts 70° open and swings shut as the tier closes, reaching 0° at k = 1.
        double theta = Math.toRadians(70) * (1 - smooth(k));
        int stage = stage(side);
        double bk = breach == side ? breachK() : 0;
        // The h = −1 half opens 78% as far as the h = 1 half, so a breach looks uneven rather than
        // mirrored. Higher tiers swing further.
        if (bk > 0) theta += Math.toRadians(40 + 24 * t) * bk * (h > 0 ? 1 : 0.78);
        /* a breached plate is also pushed outward */
        double push = bk * (0.20 + 0.35 * t);
        // Only the intact sides sag while failing. The breached side is already driven by breachK.
        theta += failK() * (breach == side ? 0 : Math.toRadians(4 + 3 * t)); /* failing plates sag open */
        double nx = NX[side], nz = NZ[side];
        double tx = nz, tz = -nx;                    /* along the side */
        double y0 = height * T0[t], y1 = height * T1[t];
        double drop = bk * (0.25 + 0.35 * t);        /* breached plates drop */
        // Inner and crack texture widths scale from the outer width in proportion to their atlas
        // widths. Example: fu = 40 gives iu = 20 and cw ≈ 13.3.
        double fu = faceU(), iu = fu * IN_W / FACE_W, cw = fu * CRACK_W / FACE_W;
        double[][] outerP = new double[4][], innerP = new double[4][];
        float[] uvOut = new float[8], uvIn = new float[8];
        double[] ys = {y0, y1};
        double nxp = 0, nzp = 0;
        for (int e = 0; e < 2; e++) {            /* bottom and top end */
            double y = ys[e];
            double off = wallOff(y) - INSET * t;
            double sp = span(y, t);
            double hx = nx * (off + push) + tx * h * sp;
            double hz = nz * (off + push) + tz * h * sp;       /* hinge point */
            double dx = -tx * h * Math.cos(theta) + nx * Math.sin(theta);
            double dz = -tz * h * Math.cos(theta) + nz * Math.sin(theta);
            double len = sp * kLen;
            double fx = hx + dx * len, fz = hz + dz * len;
            double pnx = nx * Math.cos(theta) + tx * h * Math.sin(theta);
            double pnz = nz * Math.cos(theta) + tz * h * Math.sin(theta);
            nxp = pnx;
            nzp = pnz;
            double hw = 0.21;           /* half thickness */
            double yy = y - drop * (e == 1 ? 1 : 0.4);   /* the top end drops further */
            // Corner indices run 0 hinge-bottom, 1 far-bottom, 2 far-top, 3 hinge-top. The edge
            // quads and the crack loop depend on this order.
            int ih = e == 0 ? 0 : 3, iff = e == 0 ? 1 : 2;
            outerP[ih] = new double[] {hx + pnx * hw, yy, hz + pnz * hw};
            outerP[iff] = new double[] {fx + pnx * hw, yy, fz + pnz * hw};
            innerP[ih] = new double[] {hx - pnx * hw, yy, hz - pnz * hw};
            innerP[iff] = new double[] {fx - pnx * hw, yy, fz - pnz * hw};
            float v = (float) (FACE_V + FACE_H * (1 - y / height));
            // The far end sits at the centre of the face texture, and the hinge end is offset by
            // fu scaled by plate growth, so a half-grown plate shows only part of the texture.
            float uHinge = (float) (FACE_U + FACE_W * 0.5 + h * fu * (len / sp));
            float uFar = FACE_U + FACE_W * 0.5f;
            uvOut[ih * 2] = uHinge; uvOut[ih * 2 + 1] = v;
            uvOut[iff * 2] = uFar; uvOut[iff * 2 + 1] = v;
            float vi = (float) (IN_V + IN_H * (1 - y / height));
            float uiH = (float) (IN_U + IN_W * 0.5 - h * iu * (len / sp));
            float uiF = IN_U + IN_W * 0.5f;
            uvIn[ih * 2] = uiH; uvIn[ih * 2 + 1] = vi;
            uvIn[iff * 2] = uiF; uvIn[iff * 2 + 1] = vi;
        }
        int tint = hitSide == side && hitAge < 4 ? 1 : 0;      /* hit flash */
        float shade = (float) (1 - 0.12 * failK());
        // Mirrored halves have their winding reversed, so both halves face outward. The inner face
        // uses the opposite flip so it faces inward.
        emit(s, outerP, uvOut, h > 0, shade, tint);
        emit(s, innerP, uvIn, h < 0, shade * 0.9f, tint);
        /* far edge, then top and bottom edges */
        double[] o0 = outerP[1], o1 = outerP[2], i0 = innerP[1], i1 = innerP[2];
        float[] ue = {EDGE_U, EDGE_V, EDGE_U + 4, EDGE_V, EDGE_U + 4, EDGE_V + 64, EDGE_U, EDGE_V + 64};
        s.quad(cat(o0, i0, i1, o1), ue, 0.85f * shade, tint);
        double[] oh0 = outerP[0], oh1 = outerP[3], ih0 = innerP[0], ih1 = innerP[3];
        float[] ut = {EDGE_U + 4, EDGE_V, EDGE_U + 16, EDGE_V, EDGE_U + 16, EDGE_V + 8, EDGE_U + 4, EDGE_V + 8};
        s.quad(cat(oh1, o1, i1, ih1), ut, 1.0f * shade, tint);   /* top */
        s.quad(cat(oh0, ih0, i0, o0), ut, 0.60f * shade, tint);  /* bottom */

        /* crack overlay on both faces for damage stages 1..3 */
        if (stage < 1 || stage > 3) return;
        float cu = CRACK_U + CRACK_W * (stage - 1);
        float[] cOut = new float[8], cIn = new float[8];
        double cWid = cw;
        for (int j = 0; j < 4; j++) {
            double yj = (j == 0 || j == 1) ? y0 : y1;
            boolean hinge = (j == 0 || j == 3);
            float fold = hinge ? (float) kLen : 0;
            float u = (float) (cu + CRACK_W * 0.5 + h * cWid * fold);
            float v = (float) (CRACK_V + CRACK_H * (1 - yj / height));
            cOut[j * 2] = u; cOut[j * 2 + 1] = v;
            cIn[j * 2] = (float) (cu + CRACK_W * 0.5 - h * cWid * fold);
            cIn[j * 2 + 1] = v;
        }
        /* lifted slightly off the faces so they don't z-fight */
        emit(s, offset(outerP, nxp, nzp, 0.012), cOut, h > 0, shade, 2);
        emit(s, offset(innerP, nxp, nzp, -0.012), cIn, h < 0, shade * 0.9f, 2);
    }

    /** Hex dome: six triangular plates hinged at the wall top, folding in as
     *  the lid deploys and thrown open on a dome breach. */
    private void roof(Sink s) {
        double k = lidK();
        if (k <= 0.001) return;
        double ai = roofIn(), ao = roofOut(), pivot = roofOff() + 0.21;
        double yap = apexY();
        double yo = yap - ROOF_SLOPE * ao;
        double yi = height + ROOF_SLOPE * ai;
        int st = stage(SIDES);
        int tint = hitSide == SIDES && hitAge < 4 ? 1 : 0;
        // The dome plates start 105° open, folded back past vertical, and close to 0°. A breach
        // adds up to 80° on top of that.
        double phi = Math.toRadians(105) * (1 - k);
        if (breach == SIDES) phi += Math.toRadians(80) * breachK();
        for (int p = 0; p < SIDES; p++) {
            double nx = NX[p], nz = NZ[p];
            double tx = nz, tz2 = -nx;        /* along the side */
            double[] ao_ = {nx * ao - tx * ao * TAN30, yo, nz * ao - tz2 * ao * TAN30};
            double[] bo = {nx * ao + tx * ao * TAN30, yo, nz * ao + tz2 * ao * TAN30};
            double[] ai_ = {nx * ai - tx * ai * TAN30, height, nz * ai - tz2 * ai * TAN30};
            double[] bi = {nx * ai + tx * ai * TAN30, height, nz * ai + tz2 * ai * TAN30};
            double[] po = {0, yap, 0}, pi = {0, yi, 0};
            if (phi > 1e-4) {                 /* swing about the hinge at the wall top */
                double[] pv = {nx * pivot, height, nz * pivot};
                double[] axis = {tx, 0, tz2};
                ao_ = rot(ao_, pv, axis, phi);
                bo = rot(bo, pv, axis, phi);
                ai_ = rot(ai_, pv, axis, phi);
                bi = rot(bi, pv, axis, phi);
                po = rot(po, pv, axis, phi);
                pi = rot(pi, pv, axis, phi);
            }
            double[] centre = new double[3];
            // The plate's own centroid serves as the winding reference, so each face of the plate
            // turns away from the plate's middle instead of the dome centre.
            for (double[] q : new double[][] {ao_, bo, po, ai_, bi, pi})
                for (int j = 0; j < 3; j++) centre[j] += q[j] / 6;
            float[] uv = {LID_U, LID_V + LID_H, LID_U + LID_W, LID_V + LID_H, LID_U + LID_W / 2f, LID_V, LID_U + LID_W / 2f, LID_V};
            // Repeating po gives a degenerate quad, which draws a triangle. This is why outward()
            // and faceNormal() fall back to the diagonal when the first cross product vanishes.
            outward(s, cat(ao_, bo, po, po), uv, centre, 1.0f, tint);
            outward(s, cat(bi, ai_, pi, pi), new float[] {IN_U + IN_W, IN_V + IN_H, IN_U, IN_V + IN_H,
                IN_U + IN_W / 2f, IN_V + IN_H * 0.4f, IN_U + IN_W / 2f, IN_V + IN_H * 0.4f}, centre, 0.75f, tint);
            /* rim strip */
            float[] ut = {EDGE_U + 4, EDGE_V, EDGE_U + 16, EDGE_V, EDGE_U + 16, EDGE_V + 8, EDGE_U + 4, EDGE_V + 8};
            outward(s, cat(ai_, bi, bo, ao_), ut, centre, 0.7f, tint);
            if (phi > 1e-4) {                 /* side edges show while open */
                outward(s, cat(ao_, po, pi, ai_), ut, centre, 0.8f, tint);
                outward(s, cat(bo, bi, pi, po), ut, centre, 0.8f, tint);
            }
            if (st >= 1 && st <= 3) {         /* dome cracks on the top face */
                float cu = CRACK_U + CRACK_W * (st - 1);
                double[] on = faceNormal(cat(ao_, bo, po, po), centre);
                double eps = 0.012;
                outward(s, cat(add(ao_, on[0] * eps, on[1] * eps, on[2] * eps),
                    add(bo, on[0] * eps, on[1] * eps, on[2] * eps),
                    add(po, on[0] * eps, on[1] * eps, on[2] * eps), add(po, on[0] * eps, on[1] * eps, on[2] * eps)),
                    new float[] {cu, CRACK_V + CRACK_H, cu + CRACK_W, CRACK_V + CRACK_H,
                        cu + CRACK_W * 0.5f, CRACK_V + 20, cu + CRACK_W * 0.5f, CRACK_V + 20}, centre, 1.0f, 2);
            }
        }
    }

    /* ---- glow lines: landing markers, exhausts, arcs, wall seams, dome
     * ribs and pylon warning lights ---- */
    public void lines(Lines out) {
        double r = pylonR();
        if (phase == DEPLOY && age < 22.0) {
            /* landing rings, fading out after the last pylon lands */
            double fade = clamp(age / 4, 0, 1) * (1 - smooth((age - LAND_LAST) / 3.0));
            double rr = cornerOff(0) + 0.4;
            circle(out, 0, 0.03, 0, rr, 48, 0.06f, ALERT, (float) (0.8 * fade), clock * 0.05);
            circle(out, 0, 0.03, 0, rr * 0.55, 30, 0.04f, ALERT, (float) (0.5 * fade), -clock * 0.08);
            /* per-pylon target circle, shrinking toward touchdown, and guide line */
            for (int i = 0; i < PYLONS; i++) {
                double toLand = LAND[i] - age;
                // A pylon's marker disappears 1 s after it lands. Before landing the marker circle
                // shrinks by 0.12 per second remaining.
                if (toLand < -1) continue;
                double off = axisOff(0);
                double mr = 0.35 + Math.max(0, toLand) * 0.12;
                circle(out, CX[i] * off, 0.04, CZ[i] * off, mr, 16, 0.05f, ALERT, (float) (0.9 * fade), 0);
                out.line(CX[i] * off, 0.05, CZ[i] * off, CX[i] * off, 40, CZ[i] * off, 0.05f, ALERT, (float) (0.25 * fade));
            }
        }
        for (int i = 0; i < PYLONS; i++) {          /* exhaust of falling pylons */
            double y = pylonY(i);
            if (Double.isNaN(y)) continue;
            double off = axisOff(0), x = CX[i] * off, z = CZ[i] * off;
            // Exhaust shows only while a pylon is more than 0.5 above its landing point, which
            // excludes the settling bounce.
            if (phase == DEPLOY && y > 0.5) {
                double tip = y - 0.3;
                out.line(x, tip, z, x, tip + 28, z, 0.55f, FIRE, 0.55f);
                out.line(x, tip, z, x, tip + 14, z, 0.22f, SEAM_HOT, 0.9f);
            }
            double burn = pylonBurn(i);
            if (burn > 0) {                          /* flickering lift thrusters */
                double flick = 0.85 + 0.15 * Math.sin(clock * 2.3 + i);
                out.line(x, y - 0.1, z, x, y - 0.1 - (1.2 + 2.6 * burn) * flick, z, 0.45f, SEAM, (float) (0.8 * burn));
                out.line(x, y - 0.1, z, x, y - 0.1 - (0.6 + 1.2 * burn) * flick, z, 0.18f, SEAM_HOT, (float) burn);
            }
        }

        /* arcs between neighbouring pylons; sparser while failing */
        boolean arcing = phase == DEPLOY && age >= ARC_FROM && age <= ARC_TO
                || phase == FAILED && age < FAIL_LEN;
        if (arcing) {
            // Arc endpoints change once per whole second of clock, because the hash is seeded by
            // the floored tick.
            long tick = (long) Math.floor(clock);
            for (int i = 0; i < PYLONS; i++) {
                int j = (i + 1) % PYLONS;
                // While failing, each pylon pair arcs on only one tick in three, with the pairs
                // staggered by i.
                if (phase == FAILED && (tick + i) % 3 != 0) continue;
                double yA = height * (0.35 + 0.25 * hash(tick, i, 7));
                double yB = height * (0.30 + 0.30 * hash(tick, j, 9));
                double[] a = axisAt(i, yA), b2 = axisAt(j, yB);
                arc(out, a, b2, tick * 31 + i, phase == FAILED ? 0.6f : 0.9f);
            }
        }

        double pulse = 0.55 + 0.25 * Math.sin(clock * 0.18);
        // During deploy the pulse brightens steadily from 26 s to 56 s instead of oscillating.
        if (phase == DEPLOY) pulse = 0.60 + 0.40 * smooth((age - TIER_FROM[0]) / 30.0);

        /* seams on fully closed tiers, coloured and flickering by damage */
        double dead = 1 - failK();
        for (int s = 0; s < SIDES; s++) {
            if (breach == s) continue;
            int stg = stage(s);
            // Stage 3 seams flicker: each whole second they are either full brightness or 0.25,
            // chosen by the hash.
            double flick = stg == 3 ? (hash((long) clock, s, 3) > 0.45 ? 1.0 : 0.25) : 1.0;
            float[] col = stg >= 2 ? (stg == 3 ? ALERT : FIRE) : SEAM;
            double nx = NX[s], nz = NZ[s];
            for (int t = 0; t < TIERS; t++) {
                double k = tierK(t);
                // Seams are drawn only at 97% closure, which is stricter than the 92% collision
                // threshold.
                if (k < 0.97) continue;
                double y0 = height * T0[t] + 0.15, y1 = height * T1[t] - 0.15;
                // The extra 0.03 moves the seam just outside the outer face so it is drawn over
                // the plate.
                double o0 = wallOff(y0) + 0.21 + 0.03 - INSET * t, o1 = wallOff(y1) + 0.21 + 0.03 - INSET * t;
                float a = (float) (0.75 * pulse * flick * dead);
                /* vertical seam where the plate halves meet */
                out.line(nx * o0, y0, nz * o0, nx * o1, y1, nz * o1, 0.07f, col, a);
                if (t < TIERS - 1) {     /* joint line at the top of the lower tiers */
                    double yj = height * T1[t] - 0.05;
                    double oj = wallOff(yj) + 0.21 + 0.03 - INSET * t;
                    double sp = span(yj, t) * 0.92;
                    double tx = nz, tz = -nx;
                    out.line(nx * oj - tx * sp, yj, nz * oj - tz * sp,
                             nx * oj + tx * sp, yj, nz * oj + tz * sp, 0.05f, col, a * 0.7f);
                }
            }
        }

        /* dome ribs from each corner to the apex */
        if (lidK() > 0.97 && breach != SIDES) {
            double ro = roofOut() / COS30, yap = apexY() + 0.04;
            double yo = yap - ROOF_SLOPE * roofOut();
            // The rib start moves up the slope by about 1.3 pylon radii from each corner, capped
            // at halfway. Example: r = 0.6 and ro = 3 give f0 = 0.26.
            double f0 = clamp(r * 1.3 / ro, 0, 0.5);
            for (int i = 0; i < SIDES; i++) {
                double x0 = CX[i] * ro * (1 - f0), z0 = CZ[i] * ro * (1 - f0);
                double y0 = yo + (yap - yo) * f0;
                out.line(x0, y0, z0, 0, yap, 0, 0.06f, SEAM, (float) (0.6 * pulse * dead));
            }
        }

        /* warning light at the top of each landed pylon */
        for (int i = 0; i < PYLONS; i++) {
            double y = pylonY(i);
            if (Double.isNaN(y)) continue;
            if (phase == DEPLOY && age < LAND[i]) continue;     /* not landed yet */
            double off = axisOff(height) + r * 1.3;
            double yy = height + y;
            float a = (float) ((phase == DEPLOY ? 0.6 + 0.4 * pulse : pulse) * (0.3 + 0.7 * dead));
            out.line(CX[i] * off, yy - 0.25, CZ[i] * off, CX[i] * off, yy + 0.25, CZ[i] * off, 0.09f, ALERT, a);
        }

    }

    /** Point on pylon i's axis at height y, following its current lift. */
    public double[] axisAt(int i, double y) {
        // Above the wall, the offset is taken at the wall top, so arcs ignore the spike's inward
        // lean. A pylon that has not arrived counts as unlifted.
        double off = axisOff(Math.min(y, height));
        double lift = pylonY(i);
        return new double[] {CX[i] * off, y + (Double.isNaN(lift) ? 0 : lift), CZ[i] * off};
    }

    /** Jagged lightning from a to b in seven segments. */
    public static void arc(Lines out, double[] a, double[] b, long seed, float strength) {
        int n = 7;
        double px = a[0], py = a[1], pz = a[2];
        double len = Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2]));
        for (int k = 1; k <= n; k++) {
            double f = (double) k / n;
            // Example: for a 10-long arc each intermediate point may stray up to ±0.9 on each
            // axis.
            double j = k == n ? 0 : len * 0.09;    /* the last point lands exactly on b */
            double x = a[0] + (b[0] - a[0]) * f + (hash(seed, k, 1) - 0.5) * 2 * j;
            double y = a[1] + (b[1] - a[1]) * f + (hash(seed, k, 2) - 0.5) * 2 * j;
            double z = a[2] + (b[2] - a[2]) * f + (hash(seed, k, 3) - 0.5) * 2 * j;
            out.line(px, py, pz, x, y, z, 0.16f, ARC, 0.55f * strength);
            out.line(px, py, pz, x, y, z, 0.05f, SEAM_HOT, 1.0f * strength);
            px = x; py = y; pz = z;
        }
    }

    /* dashed horizontal circle: every fifth segment is left out */
    private static void circle(Lines out, double cx, double y, double cz,
                         double r, int n, float w, float[] c, float a, double spin) {
        if (a <= 0.01f) return;
        for (int i = 0; i < n; i++) {
            if (i % 5 == 4) continue;
            double t0 = spin + i * Math.PI * 2 / n, t1 = spin + (i + 1) * Math.PI * 2 / n;
            out.line(cx + Math.cos(t0) * r, y, cz + Math.sin(t0) * r,
                cx + Math.cos(t1) * r, y, cz + Math.sin(t1) * r, w, c, a);
        }
    }

    /* ---- helpers ---- */

    private static void emit(Sink s, double[][] p, float[] uv, boolean flip, float shade, int tint) {
        // Reversing the vertex order also swaps the uv of corners 1 and 3, so the texture stays
        // attached to the same corners.
        if (flip)
            s.quad(cat(p[0], p[3], p[2], p[1]),
                new float[] {uv[0], uv[1], uv[6], uv[7], uv[4], uv[5], uv[2], uv[3]}, shade, tint);
        else s.quad(cat(p[0], p[1], p[2], p[3]), uv, shade, tint);
    }

    /** Unit normal of a quad, flipped to point away from ref. */
    private static double[] faceNormal(double[] q, double[] ref) {
        double ax = q[3] - q[0], ay = q[4] - q[1], az = q[5] - q[2];
        double bx = q[9] - q[0], by = q[10] - q[1], bz = q[11] - q[2];
        double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        if (nx * nx + ny * ny + nz * nz < 1e-12) {   /* degenerate: use the diagonal */
            bx = q[6] - q[0]; by = q[7] - q[1]; bz = q[8] - q[2];
            nx = ay * bz - az * by; ny = az * bx - ax * bz; nz = ax * by - ay * bx;
        }
        double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A fully degenerate quad falls back to straight up.
        if (l < 1e-12) return new double[] {0, 1, 0};
        double cx = (q[0] + q[3] + q[6] + q[9]) * 0.25 - ref[0];
        double cy = (q[1] + q[4] + q[7] + q[10]) * 0.25 - ref[1];
        double cz = (q[2] + q[5] + q[8] + q[11]) * 0.25 - ref[2];
        double sgn = nx * cx + ny * cy + nz * cz < 0 ? -1 : 1;   /* outward from ref */
        return new double[] {nx / l * sgn, ny / l * sgn, nz / l * sgn};
    }

    /** Emits a quad wound to face away from ref. */
    private static void outward(Sink sink, double[] q, float[] uv, double[] ref,
                                float shade, int tint) {
        double ax = q[3] - q[0], ay = q[4] - q[1], az = q[5] - q[2];
        double bx = q[9] - q[0], by = q[10] - q[1], bz = q[11] - q[2];
        double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        if (nx * nx + ny * ny + nz * nz < 1e-12) {   /* degenerate: use the diagonal */
            bx = q[6] - q[0]; by = q[7] - q[1]; bz = q[8] - q[2];
            nx = ay * bz - az * by; ny = az * bx - ax * bz; nz = ax * by - ay * bx;
        }
        double cx = (q[0] + q[3] + q[6] + q[9]) * 0.25 - ref[0];
        double cy = (q[1] + q[4] + q[7] + q[10]) * 0.25 - ref[1];
        double cz = (q[2] + q[5] + q[8] + q[11]) * 0.25 - ref[2];
        // A quad whose normal already points away from ref is passed on unchanged. Otherwise it is
        // sent in reverse order with matching uv.
        if (nx * cx + ny * cy + nz * cz >= 0) { sink.quad(q, uv, shade, tint); return; }
        sink.quad(new double[] {q[0], q[1], q[2], q[9], q[10], q[11], q[6], q[7], q[8], q[3], q[4], q[5]},
            new float[] {uv[0], uv[1], uv[6], uv[7], uv[4], uv[5], uv[2], uv[3]}, shade, tint);
    }

    /**
     * Rodrigues rotation of p about the line through o along u. u must be a unit vector; the side
     * tangents used here are.
     */
    private static double[] rot(double[] p, double[] o, double[] u, double angle) {
        double vx = p[0] - o[0], vy = p[1] - o[1], vz = p[2] - o[2];
        double c = Math.cos(angle), s = Math.sin(angle);
        double cx = u[1] * vz - u[2] * vy, cy = u[2] * vx - u[0] * vz, cz = u[0] * vy - u[1] * vx;
        double d = (u[0] * vx + u[1] * vy + u[2] * vz) * (1 - c);
        return new double[] {o[0] + vx * c + cx * s + u[0] * d,
            o[1] + vy * c + cy * s + u[1] * d, o[2] + vz * c + cz * s + u[2] * d};
    }

    private static double[][] offset(double[][] p, double nx, double nz, double d) {
        double[][] o = new double[4][];
        // Only x and z are shifted, which is correct because plate normals are horizontal.
        for (int i = 0; i < 4; i++) o[i] = new double[] {p[i][0] + nx * d, p[i][1], p[i][2] + nz * d};
        return o;
    }

    private static double[] add(double[] a, double x, double y, double z) {
        return new double[] {a[0] + x, a[1] + y, a[2] + z};
    }

    private static double[] cat(double[] a, double[] b, double[] c, double[] d) {
        return new double[] {a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2]};
    }

    /** Deterministic hash in [0, 1). */
    public static double hash(long a, long b, long c) {
        // The three inputs are mixed with odd 64-bit multipliers and xor-shifts. Overflow wraps,
        // as Java long arithmetic does.
        long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + c * 0x165667B19E3779B9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The low 24 bits divided by 2^24 give a result in [0, 1) and never exactly 1.
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    private static double sq(double v) { return v * v; }

    public static double clamp(double v, double a, double b) { return v < a ? a : v > b ? b : v; }

    public static double smooth(double u) {
        u = clamp(u, 0, 1);
        // Smoothstep: clamped to [0, 1], with zero slope at both ends. Example: smooth(0.5) = 0.5
        // and smooth(0.25) = 0.15625.
        return u * u * (3 - 2 * u);
    }

    /** Glow-line sink: width, rgb colour and alpha. */
    @FunctionalInterface public interface Lines {
        void line(double x0, double y0, double z0, double x1, double y1, double z1,
                  float width, float[] color, float alpha);
    }
}
